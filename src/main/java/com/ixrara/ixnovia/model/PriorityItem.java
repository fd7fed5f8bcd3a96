package com.ixrara.ixnovia.model;

/**
 * Calls of one day or hour: how many (score) and how long in seconds (timestamp), with the
 * year (sortKey), zero-based month (group), day (position) and hour (count) they belong to.
 * The natural order puts the day or hour with most calls first.
 */
public class PriorityItem implements Comparable<PriorityItem> {
	private int score;
	private long timestamp;
	private int sortKey;
	private int group;
	private int position;
	private int count;

	public Integer getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * More calls come first; equal counts keep their order in a stable sort.
	 */
	public int compareTo(PriorityItem another) {
		return another.score < score ? -1 : (another.score == score ? 0 : 1);
	}
}

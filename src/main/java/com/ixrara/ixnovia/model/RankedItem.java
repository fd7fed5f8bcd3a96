package com.ixrara.ixnovia.model;

/**
 * Messages of one day or hour: how many (sortKey), with the year (startPos), zero-based month
 * (endPos), day (score) and hour (length) they belong to. The natural order puts the day or
 * hour with most messages first.
 */
public class RankedItem implements Comparable<RankedItem> {
	private int sortKey;
	private int startPos;
	private int endPos;
	private int score;
	private int length;

	public Integer getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * More messages come first; equal counts keep their order in a stable sort.
	 */
	public int compareTo(RankedItem another) {
		return another.sortKey < sortKey ? -1 : (another.sortKey == sortKey ? 0 : 1);
	}
}

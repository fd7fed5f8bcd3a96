package com.ixrara.ixnovia.model;

import java.util.Set;

/**
 * A timer task of the service: the task types it runs, whether it is on, and either an
 * interval in ms counted in ticks or the days of month (32 = last day)
 * and hours it runs at; runCount counts how often it ran.
 */
public class SyncState {
	private Set types;
	private boolean active;
	private long interval;
	private int ticks;
	private Set days;
	private Set hours;
	private int runCount;

	public Set getTypes() {
		return types;
	}

	public void setTypes(Set types) {
		this.types = types;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public int getTicks() {
		return ticks;
	}

	public void setTicks(int ticks) {
		this.ticks = ticks;
	}

	public Set getDays() {
		return days;
	}

	public void setDays(Set days) {
		this.days = days;
	}

	public Set getHours() {
		return hours;
	}

	public void setHours(Set hours) {
		this.hours = hours;
	}

	public int getRunCount() {
		return runCount;
	}

	public void setRunCount(int runCount) {
		this.runCount = runCount;
	}
}

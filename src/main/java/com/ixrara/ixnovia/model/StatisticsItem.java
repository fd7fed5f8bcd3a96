package com.ixrara.ixnovia.model;

import java.util.List;

/**
 * One free-resource summary from a carrier reply (data flow, WLAN, call minutes or SMS count):
 * its name, the quota, the used and the remaining amount, and the pack items it is made of.
 */
public class StatisticsItem {
	private String name;
	private String unit;
	private Number total;
	private Number used;
	private Number remaining;
	private List items;
	private Object attribute;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Number getTotal() {
		return total;
	}

	public void setTotal(Number total) {
		this.total = total;
	}

	public Number getUsed() {
		return used;
	}

	public void setUsed(Number used) {
		this.used = used;
	}

	public Number getRemaining() {
		return remaining;
	}

	public void setRemaining(Number remaining) {
		this.remaining = remaining;
	}

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public void setAttribute(Object attribute) {
		this.attribute = attribute;
	}
}

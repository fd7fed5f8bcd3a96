package com.ixrara.ixnovia.model;

/**
 * A city of the city chooser: its id (start), the id of its province (end), its name (label)
 * and its code (value).
 */
public class RangeInfo {
	private int start;
	private Integer end;
	private String label;
	private String value;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public Integer getEnd() {
		return end;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

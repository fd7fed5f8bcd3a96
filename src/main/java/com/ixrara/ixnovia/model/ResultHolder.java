package com.ixrara.ixnovia.model;

import java.util.List;

/**
 * A named value from a carrier reply (a fee, a balance, a business and its monthly price), with a
 * flag that marks it against an earlier list, and the entries it is made of.
 */
public class ResultHolder {
	private String name;
	private Object value;
	private Boolean flag;
	private List items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	public void setItems(List items) {
		this.items = items;
	}
}

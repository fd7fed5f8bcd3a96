package com.ixrara.ixnovia.model;

/**
 * A record of a sent message (such as a share SMS) kept in the record store: id, type, title,
 * text and the numbers it went to (extra).
 */
public class ContactEntry {
	private Integer id;
	private Integer type;
	private String title;
	private String content;
	private String extra;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}

package com.ixrara.ixnovia.model;

/**
 * The tariff suggested by the tariff-optimize list ("checkTariff"): its name, tip and tip text,
 * how many users chose it, and the command, sender, id and info it came with.
 */
public class ArticleInfo {
	private String name;
	private String tip;
	private String tipInfo;
	private Integer useCount;
	private int type;
	private String subtitle;
	private String summary;
	private String imageUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getTipInfo() {
		return tipInfo;
	}

	public void setTipInfo(String tipInfo) {
		this.tipInfo = tipInfo;
	}

	public Integer getUseCount() {
		return useCount;
	}

	public void setUseCount(Integer useCount) {
		this.useCount = useCount;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}

package com.ixrara.ixnovia.model;

import java.io.Serializable;

/**
 * The app's general item record: a carrier business, package or tariff entry, as listed by the
 * server, suggested by a province checker or being opened / cancelled by SMS. The field names
 * are the ones the screens use; what each one carries for a business:
 * <ul>
 * <li>title: the business name ("name" in the server's JSON)</li>
 * <li>name: the kind of suggestion, "net" for a data add-on pack</li>
 * <li>level: the business id ("id")</li>
 * <li>url: the SMS command that opens it ("instruction")</li>
 * <li>description: the number the command goes to ("accessNumber")</li>
 * <li>region: the keywords of a success reply ("matchWord"); failureKeywords: those of a
 * failure reply</li>
 * <li>email: the keyword of the carrier's confirm request ("confirmKeyword")</li>
 * <li>website: the other number replies may come from ("confirmNumber")</li>
 * <li>remark: the warning shown before cancelling ("exitWarning")</li>
 * <li>imagePath: the short tip ("summary"); content: the long text of a suggestion</li>
 * <li>address: the info line ("info"); amount: the monthly fee ("packageFee")</li>
 * <li>status: how it is opened ("proType"): 0 sends the command at once, 1 needs the user's
 * phone number, which is kept in phone</li>
 * <li>priority: the operation, 1 open, 2 cancel; total: where the order was started (0 the
 * business lists, 1 the offer screen, 2 a data-flow suggestion); weight: a further reference
 * kept with the order, -1 for none. These three go into the order record.</li>
 * <li>rank: the id of the order record; duration: the server's process id (bpId) of the
 * order, above 0 once the server took it</li>
 * <li>allLowTip / allLowDetail: the texts of a suggested pack when both normal and TD data
 * run short; normalLowTip / normalLowDetail: when only normal data runs short</li>
 * <li>enabled: the entry to preselect in a list of offers</li>
 * </ul>
 */
public class ContactInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String name;
	private int level;
	private String url;
	private String description;
	private String region;
	private String failureKeywords;
	private String email;
	private String website;
	private String remark;
	private String imagePath;
	private String content;
	private String address;
	private double amount;
	private int status;
	private String phone;
	private int priority;
	private int total;
	private int weight;
	private long rank;
	private int duration;
	private String allLowTip;
	private String allLowDetail;
	private String normalLowTip;
	private String normalLowDetail;
	private boolean enabled;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getFailureKeywords() {
		return failureKeywords;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getAmount() {
		return amount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getAllLowTip() {
		return allLowTip;
	}

	public String getAllLowDetail() {
		return allLowDetail;
	}

	public String getNormalLowTip() {
		return normalLowTip;
	}

	public String getNormalLowDetail() {
		return normalLowDetail;
	}

	public boolean isEnabled() {
		return enabled;
	}

}

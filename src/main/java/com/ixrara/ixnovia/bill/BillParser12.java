/*
 * Turns plain-text account query replies into JSONObject results, one public method per kind of
 * reply: open status, monthly bill, monthly value-added services, package usage, balance,
 * real-time cost, charge details and points. Each method finds fixed Chinese marker phrases with
 * indexOf, cuts out the text between them, and returns null when its leading marker is absent. The
 * methods do not call one another. They share only the brand list, the two-decimal format and the
 * number pattern set up in the constructor, and none of these is changed later, so the methods may
 * be called in any order. DownloadUtils supplies the regex lookups and the string-to-number
 * conversions.
 */
package com.ixrara.ixnovia.bill;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixrara.util.DownloadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * file_name: BillParser12.java
 * file_desc: 计费信息分析器
 * 
 */
public class BillParser12 {
	/**
	 * Brand names checked in array order; the first one found in the text before the first
	 * full-width comma becomes baseName.
	 */
	private String[] brandNames = null;
	/**
	 * Two-decimal format for computed remainders and sums, e.g. 100 - 37.5 is written as "62.50".
	 */
	private DecimalFormat amountFormat;
	/**
	 * Up to 20 digits, optionally followed by exactly two decimals, so "12.5" matches only "12"
	 * and "3.456" matches "3.45".
	 */
	private Pattern numberPattern = Pattern.compile("\\d{1,20}(\\.\\d{2}){0,1}");

	/**
	 * The order of the brand names matters, because parseOpenStatus stops at the first name it
	 * finds.
	 */
	public BillParser12() {
		brandNames = new String[] { "全球通", "动感地带", "神州行" };
		amountFormat = new DecimalFormat("0.00");
	}

	/**
	 * Returns the first numeric run in value, or null when value is null or holds no digits; for
	 * "国内通话费58.00元" it gives "58.00".
	 */
	private String extractNumber(String value) {
		String result = null;
		if (value != null) {
			Matcher matcher = numberPattern.matcher(value);
			if (matcher.find()) {
				result = matcher.group();
			}
		}
		return result;
	}

	//开通状态
	public JSONObject parseOpenStatus(String dataSource) {
		// Returns null unless the text holds "您已开通" and a full-width comma. The comma is searched
		// from the start of the whole text, not from the marker, and either output key may be
		// missing.
		int pos = 0;
		JSONObject result = null;
		pos = dataSource.indexOf("您已开通");
		int endpos = 0;
		Map openStatus = new HashMap();
		if (pos != -1) {
			pos = dataSource.indexOf("，", 0);
			if (pos != -1) {
				String firstPart = dataSource.substring(0, pos);
				if (firstPart != null) {
					for (String name : this.brandNames) {
						if (firstPart.indexOf(name) != -1) {
							openStatus.put("baseName", name);
							break;
						}
					}
				}
				// The tariff name is the text between the last "、" in the whole reply and the next
				// "，目前可使用", so "…、畅聊套餐，目前可使用…" gives "畅聊套餐". If nothing follows that last "、", the
				// key is left out.
				pos = dataSource.lastIndexOf("、");
				if (pos != -1) {
					endpos = dataSource.indexOf("，目前可使用", pos);
					if (endpos != -1) {
						openStatus.put("tariffName", dataSource.substring(pos + 1, endpos));
					}
				}
				result = new JSONObject(openStatus);
			}
		}
		return result;
	}

	//月账单查询
	public JSONObject parseMonthlyBill(String dataSource, int year, int month) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;

		// Returns null when year is zero or negative; month is not range-checked.
		if (year > 0) {

			Map monthly = new HashMap();
			StringBuffer buffer = new StringBuffer();

			buffer.append(year);
			buffer.append("年");
			// Pads single-digit months, so 5 becomes "05" and 11 stays "11".
			buffer.append(month < 10 ? ("0" + month) : month);
			buffer.append("月");

			monthly.put("month", buffer.toString());
			monthly.put("year_int", year);
			monthly.put("month_int", month);

			// A failure reply yields only the month fields plus a fixed errmsg. A reply with
			// neither this phrase nor a total returns null.
			pos = dataSource.indexOf("您此次操作失败");
			if (pos != -1) {
				monthly.put("errmsg", "对不起，您此次操作失败，可能是由于查询不到您该月的账单所致，请致电10086或稍候再试。");
				result = new JSONObject(monthly);

			} else {
				pos = dataSource.indexOf("话费总额为");
				if (pos != -1) {
					endpos = dataSource.indexOf("元", pos);
					if (endpos != -1) {
						// pos + 5 skips the five characters of "话费总额为".
						monthly.put("total", dataSource.substring(pos + 5, endpos).trim());
					}
					// If no "元" followed the total, endpos is -1, which indexOf treats as 0, so
					// "包含" is then searched from the start of the text.
					pos = dataSource.indexOf("包含", endpos);
					if (pos != -1) {
						endpos = dataSource.indexOf("，", pos);
						if (endpos != -1) {
							List items = new ArrayList();
							Map item = new HashMap();

							String text = dataSource.substring(pos + 2, endpos);
							String value = this.extractNumber(text);

							// Removes the number and "元" to leave the name, so "套餐及固定费58.00元"
							// gives name "套餐及固定费" and value "58.00", with no unit on the value
							// here.
							item.put("name", ((value != null) ? text.replace(value, "") : text).replace("元", "").trim());
							item.put("value", value);

							pos = dataSource.indexOf("其中：", endpos);
							if (pos != -1) {
								// This end marker is searched from the start of the text, not from
								// "其中：".
								endpos = dataSource.indexOf("。如需定制彩信账单");
								if (endpos != -1) {

									List details = new ArrayList();

									text = dataSource.substring(pos + 3, endpos);
									// Each "、" entry must end with its amount and "元", because the
									// pattern is anchored with $. The name is everything before
									// the last occurrence of that amount: "国内通话费12.30元" gives
									// "国内通话费" and "12.30元".
									for (String rec : text.split("、")) {
										Map detail = new HashMap();
										value = DownloadUtils.findFirstMatch(rec, "\\d{1,20}(\\.\\d{2}){0,1}元$");
										detail.put("name", (value != null) ? rec.substring(0, rec.lastIndexOf(value)) : rec);
										detail.put("value", value);
										details.add(new JSONObject(detail));
									}
									item.put("items", new JSONArray(details));
									// The item reaches items only when the detail section and its
									// end marker are both found; otherwise items is an empty
									// array.
									items.add(new JSONObject(item));
								}
							}
							monthly.put("items", new JSONArray(items));
						}
					}
					// Built as soon as the total phrase is found, even when later sections are
					// missing.
					result = new JSONObject(monthly);
				}
			}
		}
		return result;
	}

	//增值包月业务
	public JSONObject parseValueAddedServices(String dataSource) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;
		// Handles two reply shapes: a service list, or the "no other services" phrase, which
		// yields zero counts and null bizs. Any other text returns null.
		pos = dataSource.indexOf("您使用的包月类增值业务有：");
		if (pos != -1) {
			pos = dataSource.indexOf("业务：", pos);
			if (pos != -1) {
				Map data = new HashMap();
				// Items that end at or after the cancel-instruction phrase are still counted in
				// total but are left out of bizs.
				int limit = dataSource.indexOf("回复业务名称前数字取消对应业务");
				if (limit == -1) {
					limit = dataSource.length();
				}
				// Markers such as "1、" or "12、" are collected from the whole text. Each one is
				// then located from the end of the previous item, so the list must follow text
				// order.
				List nums = DownloadUtils.findAllMatches(dataSource, "\\d{1,2}、");
				if ((nums != null) && (nums.size() > 0)) {
					int idx = 0;
					String num = (String) nums.get(idx);

					// The first marker is searched from the "业务：" position, so a match earlier in
					// the text is skipped.
					pos = dataSource.indexOf(num, pos);

					List bizs = new ArrayList();

					int total = 0;
					int free = 0;

					while (pos != -1) {
						{
							// An item normally ends at "；". Only when none remains is "。" used as
							// its end, searched from the item's start, and the loop stops
							// when neither is found.
							endpos = dataSource.indexOf("；", pos);
							if (endpos != -1) {
								total++;
								if (endpos < limit) {
									// Skips the marker itself: "3、彩铃，5元/月；" gives "彩铃，5元/月".
									String text = dataSource.substring(pos + num.length(), endpos);

									String[] segs = text.split("，");
									Map item = new HashMap();
									item.put("index", total);

									// Only exactly two comma segments carry a price. "免费" becomes
									// "0"; otherwise the amount before "元/月" is kept, e.g.
									// "5.00元/月" gives "5.00", or null when that is absent.
									if (segs.length == 2) {
										if (segs[1].contains("免费")) {
											segs[1] = "0";
										} else {
											segs[1] = DownloadUtils.findFirstMatch(segs[1], "\\d+(\\.\\d+)*元/月");
											if (segs[1] != null) {
												segs[1] = segs[1].replace("元/月", "");
											}
										}
										item.put("name", segs[0]);
										item.put("value", segs[1]);

										// Only "0" and "0.00" count as free; "0.0" or a null price
										// does not.
										if ((segs[1] != null) && ((segs[1].equals("0")) || (segs[1].equals("0.00")))) {
											free++;
										}
									} else {
										// Entries without exactly two segments get an empty value
										// and are always counted as free.
										item.put("name", segs[0]);
										item.put("value", "");
										free++;
									}
									// The index is replaced with the number taken from the marker, so
									// the running count stored above never reaches the output.
									item.put("index", DownloadUtils.toInt(DownloadUtils.findFirstMatch((String) nums.get(idx), "\\d+")));
									bizs.add(new JSONObject(item));
								}
								// idx advances even for items skipped by the limit, which keeps
								// the marker list aligned with the text.
								idx++;
								if (idx < nums.size()) {
									num = (String) nums.get(idx);
									// A marker not found after this item's end sets pos to -1 and
									// ends the loop.
									pos = dataSource.indexOf(num, endpos);
								} else {
									pos = -1;
								}
							} else {
								endpos = dataSource.indexOf("。", pos);

								if (endpos != -1) {
									total++;

									if (endpos < limit) {
										// Same splitting, pricing and free-count rules as the "；"
										// branch above.
										String text = dataSource.substring(pos + num.length(), endpos);

										String[] segs = text.split("，");
										Map item = new HashMap();
										item.put("index", total);
										if (segs.length == 2) {
											if (segs[1].contains("免费")) {
												segs[1] = "0";
											} else {
												segs[1] = DownloadUtils.findFirstMatch(segs[1], "\\d+(\\.\\d+)*元/月");
												if (segs[1] != null) {
													segs[1] = segs[1].replace("元/月", "");
												}
											}
											item.put("name", segs[0]);
											item.put("value", segs[1]);

											if ((segs[1] != null) && ((segs[1].equals("0")) || (segs[1].equals("0.00")))) {
												free++;
											}
										} else {
											item.put("name", segs[0]);
											item.put("value", "");
											free++;
										}
										item.put("index", DownloadUtils.toInt(DownloadUtils.findFirstMatch((String) nums.get(idx), "\\d+")));
										bizs.add(new JSONObject(item));
									}
									idx++;
									if (idx < nums.size()) {
										num = (String) nums.get(idx);
										pos = dataSource.indexOf(num, endpos);
									} else {
										pos = -1;
									}
								} else {
									// 没有结束符，停止解析
									pos = -1;
								}
							}
						}
					}
					// total counts every item whose end was found; free counts only items written
					// to bizs.
					data.put("total", total);
					data.put("free", free);
					data.put("bizs", new JSONArray(bizs));
					result = new JSONObject(data);
				}
			}
		} else {
			pos = dataSource.indexOf("除套餐内业务外，您未订购其他增值业务");
			if (pos != -1) {
				Map data = new HashMap();
				data.put("total", Integer.valueOf(0));
				data.put("free", Integer.valueOf(0));
				data.put("bizs", null);
				result = new JSONObject(data);
			}
		}
		return result;
	}

	//套餐使用情况
	public JSONObject parseDataUsage(String dataSource) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;
		// Gives a usage object after "您已开通", an empty object for the no-usage phrase, and an
		// object whose errmsg is the whole text for the busy phrase. Otherwise it returns null.
		pos = dataSource.indexOf("您已开通");
		Map usage = new HashMap();
		if (pos != -1) {
			// pos + 4 skips "您已开通". Each "；" part looks like "<name>的使用情况为：…", and name is the
			// text before that phrase.
			String[] parts = dataSource.substring(pos + 4).split("；");
			List netRecs = new ArrayList();
			List wlanRecs = new ArrayList();
			List smsRecs = new ArrayList();
			List callRecs = new ArrayList();

			for (String part : parts) {
				pos = part.indexOf("的使用情况为：");
				if (pos != -1) {
					String name = part.substring(0, pos);
					// One map serves every comma record of a part, so a record added later also
					// carries keys set by earlier records. A record that matches several keywords
					// is added to several lists.
					Map rec = new HashMap();
					for (String record : part.split("，")) {
						if (record.indexOf("流量") != -1) {
							rec.put("name", name);
							// Data packages whose name contains "闲时" are tagged with attr "night".
							if (name.indexOf("闲时") != -1) {
								rec.put("attr", "night");
							}
							pos = record.indexOf("共有");
							if (pos != -1) {
								endpos = record.indexOf("M", pos);
								if (endpos != -1) {
									// pos + 2 skips "共有" and pos + 3 skips "已使用": "共有100M" with
									// "已使用37.5M" gives "100", "37.5" and a netLave of "62.50".
									rec.put("netTotal", record.substring(pos + 2, endpos));
								}
							}
							pos = record.indexOf("已使用");
							if (pos != -1) {
								endpos = record.indexOf("M", pos);
								if (endpos != -1) {
									rec.put("netUse", record.substring(pos + 3, endpos));
								}
							}
							if ((rec.get("netTotal") != null) && (rec.get("netUse") != null)) {
								rec.put("netLave", this.amountFormat.format(DownloadUtils.toDouble((String) rec.get("netTotal")) - DownloadUtils.toDouble((String) rec.get("netUse"))));
							}
							netRecs.add(new JSONObject(rec));
						}

						if (record.indexOf("短信") != -1) {
							rec.put("name", name);

							pos = record.indexOf("共有");
							if (pos != -1) {
								endpos = record.indexOf("条", pos);
								if (endpos != -1) {
									rec.put("smsTotal", record.substring(pos + 2, endpos));
								}
							}
							pos = record.indexOf("已使用");
							if (pos != -1) {
								endpos = record.indexOf("条", pos);
								if (endpos != -1) {
									rec.put("smsUse", record.substring(pos + 3, endpos));
								}
							}
							if ((rec.get("smsTotal") != null) && (rec.get("smsUse") != null)) {
								rec.put("smsLave", this.amountFormat.format(DownloadUtils.toDouble((String) rec.get("smsTotal")) - DownloadUtils.toDouble((String) rec.get("smsUse"))));
							}
							smsRecs.add(new JSONObject(rec));
						}

						// Voice records match either "通话" or "时长", and their amounts run up to
						// "分钟".
						if ((record.indexOf("通话") != -1) || (record.indexOf("时长") != -1)) {
							rec.put("name", name);
							pos = record.indexOf("共有");
							if (pos != -1) {
								endpos = record.indexOf("分钟", pos);
								if (endpos != -1) {
									rec.put("callTotal", record.substring(pos + 2, endpos));
								}
							}
							pos = record.indexOf("已使用");
							if (pos != -1) {
								endpos = record.indexOf("分钟", pos);
								if (endpos != -1) {
									rec.put("callUse", record.substring(pos + 3, endpos));
								}
							}
							if ((rec.get("callTotal") != null) && (rec.get("callUse") != null)) {
								rec.put("callLave", this.amountFormat.format(DownloadUtils.toDouble((String) rec.get("callTotal")) - DownloadUtils.toDouble((String) rec.get("callUse"))));
							}

							callRecs.add(new JSONObject(rec));
						}

						if (record.indexOf("WLAN") != -1) {
							// WLAN records store the name under wlanName with unit "M", yet read
							// their amounts up to "分钟".
							rec.put("wlanName", name);
							rec.put("wlanUnit", "M");
							pos = record.indexOf("共有");
							if (pos != -1) {
								endpos = record.indexOf("分钟", pos);
								if (endpos != -1) {
									rec.put("wlanTotal", record.substring(pos + 2, endpos));
								}
							}
							pos = record.indexOf("已使用");
							if (pos != -1) {
								endpos = record.indexOf("分钟", pos);
								if (endpos != -1) {
									rec.put("wlanUse", record.substring(pos + 3, endpos));
								}
							}
							if ((rec.get("wlanTotal") != null) && (rec.get("wlanUse") != null)) {
								rec.put("wlanLave", this.amountFormat.format(DownloadUtils.toDouble((String) rec.get("wlanTotal")) - DownloadUtils.toDouble((String) rec.get("wlanUse"))));
							}

							wlanRecs.add(new JSONObject(rec));
						}
					}
				}
			}
			// Sums every data record with optDouble, so a missing key adds 0, then formats each
			// sum to two decimals.
			if (netRecs.size() > 0) {
				double total = 0.0D;
				double use = 0.0D;
				double Lave = 0.0D;
				for (JSONObject rec : (List<JSONObject>) netRecs) {
					total += rec.optDouble("netTotal", 0.0D);
					use += rec.optDouble("netUse", 0.0D);
					Lave += rec.optDouble("netLave", 0.0D);
				}
				usage.put("netTotal", this.amountFormat.format(total));
				usage.put("netUse", this.amountFormat.format(use));
				usage.put("netLave", this.amountFormat.format(Lave));
				usage.put("netList", new JSONArray(netRecs));
			}

			// WLAN, SMS and call sums use optInt with a default of 0, and the summed values are
			// stored as Integers.
			if (wlanRecs.size() > 0) {
				int total = 0;
				int use = 0;
				int lave = 0;
				for (JSONObject rec : (List<JSONObject>) wlanRecs) {
					total += rec.optInt("wlanTotal", 0);
					use += rec.optInt("wlanUse", 0);
					lave += rec.optInt("wlanLave", 0);
				}
				usage.put("wlanTotal", Integer.valueOf(total));
				usage.put("wlanUse", Integer.valueOf(use));
				usage.put("wlanLave", Integer.valueOf(lave));
				usage.put("wlanList", new JSONArray(wlanRecs));
			}

			if (smsRecs.size() > 0) {
				int total = 0;
				int use = 0;
				int lave = 0;

				for (JSONObject rec : (List<JSONObject>) smsRecs) {
					total += rec.optInt("smsTotal", 0);
					use += rec.optInt("smsUse", 0);
					lave += rec.optInt("smsLave", 0);
				}
				usage.put("smsTotal", Integer.valueOf(total));
				usage.put("smsUse", Integer.valueOf(use));
				usage.put("smsLave", Integer.valueOf(lave));
				usage.put("smsList", new JSONArray(smsRecs));
			}

			if (callRecs.size() > 0) {
				int total = 0;
				int use = 0;
				int lave = 0;

				for (JSONObject rec : (List<JSONObject>) callRecs) {
					total += rec.optInt("callTotal", 0);
					use += rec.optInt("callUse", 0);
					lave += rec.optInt("callLave", 0);
				}
				usage.put("callTotal", Integer.valueOf(total));
				usage.put("callUse", Integer.valueOf(use));
				usage.put("callLave", Integer.valueOf(lave));
				usage.put("callList", new JSONArray(callRecs));
			}

			// Returned even when no part matched, which leaves an empty object.
			result = new JSONObject(usage);
		} else {
			pos = dataSource.indexOf("没有查到本月您的套餐使用情况");
			if (pos != -1) {
				result = new JSONObject();
			} else {
				pos = dataSource.indexOf("目前系统忙，请稍后再试");
				if (pos != -1) {
					usage.put("errmsg", dataSource);
					result = new JSONObject(usage);
				}
			}
		}
		return result;
	}

	//余额查询
	public JSONObject parseBalance(String dataSource) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;

		// pos + 10 skips the marker. The trimmed amount up to the next "元" is stored both as
		// balance and as one "当前余额" item; without that "元" the result is null.
		pos = dataSource.indexOf("您当前的帐户总余额为");
		if (pos != -1) {
			Map balance = new HashMap();
			List balances = new ArrayList();
			endpos = dataSource.indexOf("元", pos);
			if (endpos != -1) {
				String text = dataSource.substring(pos + 10, endpos).trim();

				balance.put("balance", text);

				Map value = new HashMap();
				value.put("name", "当前余额");
				value.put("value", text);
				balances.add(new JSONObject(value));

				balance.put("items", new JSONArray(balances));

				result = new JSONObject(balance);
			}
		}
		return result;
	}

	//实时话费查询
	public JSONObject parseRealtimeCost(String dataSource) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;

		// pos + 7 skips the marker; the trimmed amount up to the next "元" becomes use, or null is
		// returned when there is no "元".
		pos = dataSource.indexOf("您的实时话费为");
		if (pos != -1) {
			Map data = new HashMap();
			endpos = dataSource.indexOf("元", pos);
			if (endpos != -1) {
				data.put("use", dataSource.substring(pos + 7, endpos).trim());
				result = new JSONObject(data);
			}
		}
		return result;
	}

	//话费详查
	public JSONObject parseCallCharges(String dataSource) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;

		// Parses like the monthly bill but without month fields or a failure check. The top-level
		// value keeps a "元" suffix, e.g. "58.00元".
		pos = dataSource.indexOf("话费总额为");
		if (pos != -1) {
			Map data = new HashMap();
			endpos = dataSource.indexOf("元", pos);
			if (endpos != -1) {
				data.put("total", dataSource.substring(pos + 5, endpos).trim());
			}
			// A missing "元" leaves endpos at -1, which indexOf treats as 0, so "包含" is then
			// searched from the start.
			pos = dataSource.indexOf("包含", endpos);
			if (pos != -1) {
				endpos = dataSource.indexOf("，", pos);
				if (endpos != -1) {
					List items = new ArrayList();
					Map item = new HashMap();

					String text = dataSource.substring(pos + 2, endpos);
					String value = extractNumber(text);

					item.put("name", ((value != null) ? text.replace(value, "") : text).replace("元", "").trim());
					item.put("value", value == null ? null : value + "元");

					pos = dataSource.indexOf("其中：", endpos);
					if (pos != -1) {
						endpos = dataSource.indexOf("。如需定制彩信账单");
						if (endpos != -1) {
							List details = new ArrayList();
							text = dataSource.substring(pos + 3, endpos);

							for (String rec : text.split("、")) {
								Map detail = new HashMap();
								value = DownloadUtils.findFirstMatch(rec, "\\d{1,20}(\\.\\d{2}){0,1}元$");
								detail.put("name", (value != null) ? rec.substring(0, rec.lastIndexOf(value)) : rec);
								detail.put("value", value);
								details.add(new JSONObject(detail));
							}
							item.put("items", new JSONArray(details));
							items.add(new JSONObject(item));
						}
					}
					data.put("items", new JSONArray(items));
				}
			}
			// Returned whenever the total phrase exists, even if total or items could not be read.
			result = new JSONObject(data);
		}
		return result;
	}

	//积分查询
	public JSONObject parseScore(String dataSource) {
		int pos = 0;
		int endpos = 0;
		JSONObject result = null;
		Map data = new HashMap();
		String text = null;
		// The score is the untrimmed text between the seven-character marker and the next
		// full-width comma; without both, null is returned.
		pos = dataSource.indexOf("您的积分余额为");
		if (pos != -1) {
			endpos = dataSource.indexOf("，", pos);
			if (endpos != -1) {
				text = dataSource.substring(pos + 7, endpos);
				data.put("score", text);
				result = new JSONObject(data);
				return result;
			}
		}
		return result;
	}
}

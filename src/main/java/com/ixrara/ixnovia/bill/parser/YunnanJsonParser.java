/*
 * Turns free-text billing messages into org.json JSONObjects, with one public method per message
 * kind: tariff, monthly bill, balance, total consumption, package usage, value-added services and
 * points. Each method looks for fixed Chinese marker phrases with indexOf and cuts out the text
 * between them, using each marker's character length as the offset. The pieces are copied as
 * strings into a HashMap, which is then wrapped in a JSONObject. The only shared state is the
 * brand list, regex patterns and number format built in the constructor and never changed
 * afterwards, so the methods can be called in any order. Most methods return null when their
 * marker phrase is absent.
 */
package com.ixrara.ixnovia.bill.parser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixrara.util.DownloadUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-message state: each parse method works only on its argument and local variables, so
 * one instance can be reused for message after message.
 */
public class YunnanJsonParser {

	/**
	 * Brand names searched for inside a tariff name; parseTariff checks them in array order and
	 * the first one found wins.
	 */
	private String[] brandNames;
	/**
	 * Matches a money amount with one to five integer digits and one or two decimals. The limit on
	 * integer digits means a longer number is matched only by its last five digits before the
	 * point.
	 */
	private Pattern amountPattern;
	private Pattern decimalPattern;
	private Pattern integerPattern;
	/**
	 * Used only to format the summed data-traffic figures in parsePackageUsage, always with two
	 * decimals.
	 */
	private DecimalFormat moneyFormat ; 

	/**
	 * Builds every pattern once here, so the extract helpers do not recompile a regex on each
	 * call.
	 */
	public YunnanJsonParser() {
		brandNames = new String[] { "全球通", "动感地带", "神州行" };
		amountPattern = Pattern.compile("\\d{1,5}\\.\\d{1,2}");
		decimalPattern = Pattern.compile("\\d+\\.\\d{1,2}");
		integerPattern = Pattern.compile("\\d+");
		moneyFormat = new DecimalFormat("0.00");
	}

	/**
	 * Returns the first money-like substring, or null when there is none or str is null. For
	 * example, "月租费38.00元" gives "38.00". The bill parsers rely on the null to skip detail pieces
	 * that carry no amount. Because find() scans from the left, "12345678.5" yields "45678.5": no
	 * start position before that can fit five digits or fewer before the point.
	 */
	private String extractAmount(String str) {
		String val = null;
		if (str != null) {
			Matcher matcher = amountPattern.matcher(str);
			if (matcher.find()) {
				val = matcher.group();
			}
		}
		return val;
	}

	/**
	 * Like extractAmount, but with no cap on integer digits, and it falls back to "0" instead of
	 * null. A figure written without a decimal point, such as "500M", therefore yields "0", not
	 * 500.
	 */
	private String extractDecimal(String str) {
		String val = "0";
		if (str != null) {
			Matcher matcher = decimalPattern.matcher(str);
			if (matcher.find()) {
				val = matcher.group();
			}
		}
		return val;
	}

	/**
	 * Returns the first run of digits, or "0" when none is found or str is null. Only the first
	 * run counts, so in a name holding two numbers, the earlier number is taken as the total.
	 */
	private String extractInteger(String str) {
		String val = "0";
		if (str != null) {
			Matcher matcher = integerPattern.matcher(str);
			if (matcher.find()) {
				val = matcher.group();
			}
		}
		return val;
	}

	/**
	 * Reads the tariff name from one of two message layouts and, when a brand name appears inside
	 * it, adds it as baseName. Returns null when neither layout's marker is present. Throws if
	 * value is null, since replace is called on it first.
	 */
	public JSONObject parseTariff(String value) {
		JSONObject tariff = null;
		Map<String, Object> obj = null;
		int offset = 0;
		// Full-width commas are made ASCII so the single indexOf(",") below finds the end of the
		// tariff name whichever comma the message uses.
		value = value.replace("，", ",");
		offset = value.indexOf("您使用的是");
		if (offset != -1) {
			obj = new HashMap<String, Object>();
			int end = value.indexOf(",", offset);
			if (end != -1) {
				// The marker "您使用的是" is five characters long, so offset + 5 is the first character
				// of the name; the name runs up to the first comma after it.
				String tarff = value.substring(offset + 5, end);
				obj.put("tariffName", tarff);
				// The remainder starts at the comma itself, so tariffInfo always begins with ",".
				// When no comma follows the marker, no object is built and null is returned.
				obj.put("tariffInfo", value.substring(end));
				if (tarff != null) {
					for (String bn : brandNames) {
						if (tarff.indexOf(bn) != -1) {
							obj.put("baseName", bn);
							break ;
						}
					}
				}
				tariff = new JSONObject(obj);
			}
		} else {
			obj = new HashMap<String, Object>();
			// Second layout: the marker is ten characters long and the name runs to the end of the
			// message. Because the map is built before this check, a message matching neither
			// layout still returns null.
			offset = value.indexOf("您目前使用的产品为：");
			if (offset != -1) {
				String tarff = value.substring(offset + 10);
				// A remainder of 15 characters or more is not stored as tariffName. The brand
				// search below still runs on it, so such a message can produce an object holding
				// only baseName, or an empty object.
				if (tarff != null && tarff.length() < 15) {
					obj.put("tariffName", tarff);
				}
				if (tarff != null) {
					for (String bn : brandNames) {
						if (tarff.indexOf(bn) != -1) {
							obj.put("baseName", bn);
							break ;
						}
					}
				}
				tariff = new JSONObject(obj);
			}
		}
		return tariff;
	}

	/**
	 * Builds the bill summary for one month. A year of zero or less returns null without reading
	 * the text. The "no bill" notice is checked before the total, so a message containing both
	 * yields only errmsg.
	 */
	public JSONObject parseMonthlyBill(String value,int year,int month){
		JSONObject shortBill = null;
		Map<String, Object> obj = null;
		Map<String, Object> item = null;
		List<JSONObject> items = null;
		List<String> details = null;
		int offset = 0, end = 0;
		String tmp = null, key = null;
		StringBuffer month_str;
		if(year > 0){
			offset = value.indexOf("账单提醒：没有综合账单!");
			if (offset != -1) {
				obj = new HashMap<String, Object>();
				obj.put("errmsg", "账单提醒：没有综合账单!");
				shortBill = new JSONObject(obj);
			} else {
				offset = value.indexOf("消费合计");
				if (offset != -1) {
					obj = new HashMap<String, Object>();
					month_str = new StringBuffer();

					// The month is zero-padded to two digits, so month 3 becomes "03" and month 11
					// stays "11". The raw year and month are also stored as integers for numeric
					// use.
					month_str.append(year)
							.append("年")
							.append(month < 10 ? "0" + month : month)
							.append("月");
					obj.put("month", month_str.toString());
					obj.put("year_int", year);
					obj.put("month_int", month);
					key = "total";
					end = value.indexOf("元", offset);
					// The total is the text between the four-character "消费合计" and the next "元", so
					// the unit is left out. If no "元" follows, end is -1 and substring throws.
					tmp = value.substring(offset + 4, end);
					obj.put(key, tmp);

					// The detail list is searched only after the total's "元". It ends at the fixed
					// "回复0000…" sentence, which must be present, and its entries are separated by
					// the full-width semicolon "；".
					offset = value.indexOf("明细如下：", end);
					if (offset != -1) {
						end = value.indexOf("回复0000查询或退订已开通业务", offset);
						details = Arrays.asList(value.substring(offset + 5, end).split("；"));
						items = new ArrayList<JSONObject>();
						for (String detail : details) {
							String amount = extractAmount(detail);
							if (amount != null) {
								item = new HashMap<String, Object>();
								// The item name is everything before the first occurrence of the
								// amount. For "月租费38.00元" that gives name "月租费" and value "38.00";
								// entries without an amount are dropped.
								item.put("name",detail.substring(0, detail.indexOf(amount)));
								item.put("value", amount);
								items.add(new JSONObject(item));
							}
						}
						obj.put("items", new JSONArray(items));
					}
					shortBill = new JSONObject(obj);
				}
			}
		}
		return shortBill;
	}

	/**
	 * Reads the call-charge balance and, when present, the spent amount. Returns null when the
	 * five-character balance marker is missing. The same balance also becomes the single entry of
	 * items, named "普通话费余额", so callers get a list shape.
	 */
	public JSONObject parseBalance(String value) {
		JSONObject balance = null;
		Map<String, Object> obj = null;
		Map<String, Object> item = null;
		List<JSONObject> items = null;
		int end = 0;
		int offset = value.indexOf("话费余额：");
		if (offset != -1) {
			obj = new HashMap<String, Object>();
			end = value.indexOf("元", offset);
			String tmp = value.substring(offset + 5, end);
			obj.put("balance", tmp);

			items = new ArrayList<JSONObject>();
			item = new HashMap<String, Object>();
			item.put("name", "普通话费余额");
			item.put("value", tmp);
			items.add(new JSONObject(item));
			obj.put("items", new JSONArray(items));

			// The spent-amount search starts after the balance's "元", so a "已消费：" that appears
			// earlier in the text is not picked up. "use" is left out when that marker is missing.
			offset = value.indexOf("已消费：", end);
			if (offset != -1) {
				end = value.indexOf("元", offset);
				tmp = value.substring(offset + 4, end);
				obj.put("use", tmp);
			}
			balance = new JSONObject(obj);
		}
		return balance;
	}

	/**
	 * Same total and detail extraction as parseMonthlyBill, without the month fields. Here each
	 * item value gets "元" appended, so "38.00" becomes "38.00元". Unlike parseMonthlyBill, the
	 * total is tried first and the "no bill" notice only when no total exists.
	 */
	public JSONObject parseTotalConsumption(String value) {
		JSONObject consumption = null;
		Map<String, Object> obj = null;
		Map<String, Object> item = null;
		List<JSONObject> items = null;
		List<String> details = null;
		int offset = 0, end = 0;
		String tmp = null, key = null;
		offset = value.indexOf("消费合计");
		if (offset != -1) {
			obj = new HashMap<String, Object>();
			key = "total";
			end = value.indexOf("元", offset);
			tmp = value.substring(offset + 4, end);
			obj.put(key, tmp);
			offset = value.indexOf("明细如下：", end);
			if (offset != -1) {
				end = value.indexOf("回复0000查询或退订已开通业务", offset);
				details = Arrays.asList(value.substring(offset + 5, end).split("；"));
				items = new ArrayList<JSONObject>();
				for (String detail : details) {
					String amount = extractAmount(detail);
					if (amount != null) {
						item = new HashMap<String, Object>();
						item.put("name", detail.substring(0, detail.indexOf(amount)));
						item.put("value", amount + "元");
						items.add(new JSONObject(item));
					}
				}
				obj.put("items", new JSONArray(items));
			}
			consumption = new JSONObject(obj);
		} else {
			offset = value.indexOf("账单提醒：没有综合账单!");
			if (offset != -1) {
				obj = new HashMap<String, Object>();
				obj.put("errmsg", "账单提醒：没有综合账单!");
				consumption = new JSONObject(obj);
			}
		}
		return consumption;
	}

	/**
	 * Parses package allowances for data, WLAN, calls and SMS/MMS into four lists, then writes
	 * per-kind sums to the top level. Text from "套餐内" up to "同时，您还使用了" is scanned as segments that
	 * start with "包含" and end with "。". Text after that phrase, up to "【", is split on "。" with
	 * comma-separated fields. Without that phrase, the segment scan runs from "套餐内" to the end.
	 * Returns an empty object for the "no package" notice and null otherwise.
	 */
	public JSONObject parsePackageUsage(String value) {
		JSONObject pkgUsage = null;
		Map<String, Object> obj = null;
		Map<String, Object> item = null;
		List<JSONObject> netLst = null;
		List<JSONObject> wlanLst = null;
		List<JSONObject> callLst = null;
		List<JSONObject> smsLst = null;
		int offset = 0, offset2 = 0, start = 0, end = 0;
		int iTotal = 0, iUsage = 0, iLeft = 0;
		double dTotal = 0 , dUsage = 0.0,dLeft = 0.0;
		String name = null, unit = null;
		String tmp = null;
		String strTotal = null, strUsage = null, strLeft = null;
		String sub_line = null;
		String[] let_lines = null, let_line = null;
		// Every later section depends on this marker; without it only the "no package" notice is
		// checked.
		offset = value.indexOf("套餐内");
		if (offset != -1) {
			obj = new HashMap<String, Object>();
			netLst = new ArrayList<JSONObject>();
			wlanLst = new ArrayList<JSONObject>();
			callLst = new ArrayList<JSONObject>();
			smsLst = new ArrayList<JSONObject>();

			int offset_use = 0, offset_lft = 0;
			offset2 = value.indexOf("同时，您还使用了");
			if (offset2 != -1) {

				// 套餐内的各项以“包含”开头、以“。”结尾
				sub_line = value.substring(offset + 3, offset2);
				// tmp is the segment-start word. Its length, two characters, is skipped so each
				// segment's text begins right after "包含".
				tmp = "包含";
				start = sub_line.indexOf(tmp);
				offset_lft = offset2;
				offset_use = start;
				// Each pass handles one segment, then drops the text up to and including its "。"
				// and searches again. The loop ends when no "包含" remains, or when a "包含" has no
				// closing "。".
				while (start != -1) {
					end = sub_line.indexOf("。", start);
					if (end != -1) {
						String line = sub_line.substring(start + tmp.length(),
								end);
						// The classification order matters. A segment naming data traffic is
						// always data, even if it mentions minutes. A WLAN segment with "分钟" is
						// WLAN, because that test runs before the call test.
						if (line.indexOf("上网流量") != -1) {
							offset_lft = line.indexOf(",");
							if (offset_lft != -1) {
								name = line.substring(0, offset_lft);
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								// The total comes from the name part, before the first comma, as a
								// decimal. "100.00M" gives "100.00"; a whole number gives "0".
								strTotal = extractDecimal(name);
								obj.put("netTotal", strTotal);
								// Usage is the text after the four-character "已使用:" (ASCII colon)
								// and before the next "M". Remaining is the text after the
								// three-character "剩余:" and before the following "M". A segment
								// with no "已使用:" sets netTotal on the top-level object but adds no
								// list item.
								offset_use = line.indexOf("已使用:", offset_lft);
								if (offset_use != -1) {
									offset_lft = line.indexOf("M", offset_use + 4);
									if (offset_lft != -1) {
										strUsage = line.substring(offset_use + 4,offset_lft);
										obj.put("netUse", strUsage);
										offset_use = line.indexOf("剩余:", offset_lft);
										if (offset_use != -1) {
											offset_lft = line.indexOf("M", offset_use + 3);
											if (offset_lft != -1) {
												strLeft = line.substring(offset_use + 3, offset_lft);
												obj.put("netLave", strLeft);
											}
										}
									}
									item = new HashMap<String, Object>();
									item.put("name", name);
									item.put("netUse", strUsage);
									item.put("netLave", strLeft);
									item.put("netTotal", strTotal);
									// Only data items found in this first segment loop can be
									// tagged "night"; the later sections never set attr.
									if (name.indexOf("闲时流量包") != -1
											|| name.indexOf("随意玩") != -1)
										item.put("attr", "night");
									netLst.add(new JSONObject(item));
								}
							}
						} else if (line.indexOf("WLAN") != -1
								|| line.indexOf("wlan") != -1) {
							// A WLAN segment must split into exactly three comma parts: name with
							// total, usage and remaining. Any other count is skipped.
							String[] lines = line.split(",");
							if (lines != null && lines.length == 3) {
								name = lines[0];
								unit = "M";
								// The unit is minutes whenever "分钟" appears anywhere in the
								// segment, otherwise "M". It is copied into each item, and the
								// last item's unit becomes the top-level wlanUnit.
								if (line.contains("分钟")) {
									unit = "分钟";
								}
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractInteger(lines[0]);
								// Totals given in hours are turned into minutes: "2小时" gives "2"
								// from extractInteger and then "120".
								if (lines[0].indexOf("小时") != -1) {
									strTotal = Integer.toString(Integer.parseInt(strTotal) * 60);
								}
								obj.put("wlanTotal", strTotal);
								// The end of the number is the first of "M", "分" or "小时" found,
								// tested in that order; if none is present, the number runs to the
								// end of the part.
								if ((offset_use = lines[1].indexOf("已使用:")) != -1) {
									if (lines[1].contains("M")) {
										offset_lft = lines[1].indexOf("M", offset_use + 4);
									} else if (lines[1].contains("分")) {
										offset_lft = lines[1].indexOf("分", offset_use + 4);
									} else if (lines[1].contains("小时")) {
										offset_lft = lines[1].indexOf("小时", offset_use + 4);
									} else {
										offset_lft = lines[1].length();
									}
									if (offset_lft != -1) {
										// Hour values are turned into minutes. For "已使用:1小时20分",
										// the digits between "已使用:" and "小时" give 1 × 60. The
										// digits between "小时" (two characters) and "分" add 20, so
										// the result is "80". Without "分" only the hours count:
										// "3小时" gives "180".
										if (lines[1].indexOf("小时") != -1) {
											strUsage = Integer.toString(Integer
													.parseInt(lines[1].substring(
															offset_use + 4,
															lines[1].indexOf("小时"))) * 60 + (lines[1].indexOf("分") == -1 ? 0
															: Integer.parseInt(lines[1].substring(
																	lines[1].indexOf("小时") + 2,
																	lines[1].indexOf("分")))));

										} else {
											strUsage = lines[1].substring(offset_use + 4, offset_lft);
										}
										obj.put("wlanUse", strUsage);
										offset_use = lines[2].indexOf("剩余:");
										if (offset_use != -1) {
											if (lines[2].contains("M")) {
												offset_lft = lines[2].indexOf("M",offset_use + 3);
											} else if (lines[2]
													.contains("分")) {
												offset_lft = lines[2].indexOf("分", 
														offset_use + 3);
											} else if (lines[2].contains("小时")) {
												offset_lft = lines[2].indexOf("小时",offset_use + 3);
											} else {
												offset_lft = lines[2].length();
											}
											if (offset_lft != -1) {
												if (lines[2].indexOf("小时") != -1) {
													strLeft = Integer
															.toString(Integer
																	.parseInt(lines[2].substring(
																			offset_use + 3,
																			lines[2].indexOf("小时"))) * 60 + (lines[2]
																			.indexOf("分") == -1 ? 0
																			: Integer.parseInt(lines[2].substring(
																					lines[2].indexOf("小时") + 2,
																					lines[2].indexOf("分")))));

												} else {
													strLeft = lines[2].substring(offset_use + 3, offset_lft);
												}
												obj.put("wlanLave", strLeft);
											}
										}
									} else {
										// When no end of the usage number is found, both figures
										// stay "0" but the item is still added with its total.
										strLeft = "0";
										strUsage = "0";
									}
									item = new HashMap<String, Object>();
									item.put("wlanName", name);
									item.put("wlanUse", strUsage);
									item.put("wlanLave", strLeft);
									item.put("wlanTotal", strTotal);
									item.put("wlanUnit", unit);
									wlanLst.add(new JSONObject(item));
								} else {
									offset_lft = end;
								}
							} else {
								offset_lft = end;
							}
						} else if (line.indexOf("分钟") != -1
								&& line.indexOf("WLAN") == -1) {
							offset_lft = line.indexOf(",");
							if (offset_lft != -1) {
								name = line.substring(0, offset_lft);
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractInteger(name);

								offset_use = line.indexOf("已使用:", offset_lft);
								if (offset_use != -1) {
									// Unlike the data and SMS branches, this search starts at
									// "已使用:" itself, not four characters later. That makes no
									// difference because the marker holds no "分钟". Call figures
									// are not copied to the top level here; they only reach it
									// through the sums at the end.
									offset_lft = line.indexOf("分钟", offset_use);
									if (offset_lft != -1) {
										strUsage = line.substring(offset_use + 4,
												offset_lft);
										offset_use = line.indexOf("剩余:", offset_lft);
										if (offset_use != -1) {
											offset_lft = line.indexOf("分钟", offset_use + 3);
											if (offset_lft != -1) {
												strLeft = line.substring(
														offset_use + 3, offset_lft);
											}
										}
									}
									item = new HashMap<String, Object>();
									item.put("name", name);
									item.put("callUse", strUsage);
									item.put("callLave", strLeft);
									item.put("callTotal", strTotal);
									callLst.add(new JSONObject(item));
								}
							}
						} else if (line.indexOf("短信") != -1
								|| line.indexOf("彩信") != -1) {
							offset_lft = line.indexOf(",");
							if (offset_lft != -1) {
								name = line.substring(0, offset_lft);
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractInteger(name);
								obj.put("smsTotal", strTotal);
								offset_use = line.indexOf("已使用:", offset_lft);
								if (offset_use != -1) {
									// SMS and MMS counts end at "条". As with data, the top-level
									// sms keys are set per segment and replaced later by the sums
									// when the list is non-empty.
									offset_lft = line.indexOf("条", offset_use + 4);
									if (offset_lft != -1) {
										strUsage = line.substring(offset_use + 4,
												offset_lft);
										obj.put("smsUse", strUsage);
										offset_use = line.indexOf("剩余:", offset_lft);
										if (offset_use != -1) {
											offset_lft = line.indexOf("条", offset_use + 3);
											if (offset_lft != -1) {
												strLeft = line.substring(
														offset_use + 3, offset_lft);
												obj.put("smsLave", strLeft);
											}
										}
									}
									item = new HashMap<String, Object>();
									item.put("name", name);
									item.put("smsUse", strUsage);
									item.put("smsLave", strLeft);
									item.put("smsTotal", strTotal);
									smsLst.add(new JSONObject(item));
								}
							}
						} else {
							offset_lft = end;
						}
					} else {
						offset_lft = end;
					}
					// end is never -1 at this point, because the no-"。" case already set
					// offset_lft and falls through here only to break.
					if (end != -1) {
						sub_line = sub_line.substring(end + 1);
						start = sub_line.indexOf(tmp);
					} else {
						break;
					}
				}

				// “同时，您还使用了”之后到“【”之前的各项，以“。”分隔
				offset = value.indexOf("【");
				// The second section ends at the first "【" anywhere in the message, searched from
				// the start. It begins eight characters after "同时，您还使用了", the length of that
				// phrase. If there is no "【", this section is skipped.
				if (offset != -1) {
					sub_line = value.substring(offset2 + 8, offset);
					// Each "。"-separated sentence is one entry, classified with the same data,
					// WLAN, minutes and SMS order as the segment loop.
					let_lines = sub_line.split("。");
					for (String line : let_lines) {
						if (line.indexOf("上网流量") != -1) {
							let_line = line.split(",");
							if (let_line != null) {
								// With four fields the layout is name, total, usage, remaining.
								// With three, the total sits in the name field, and "包含" is
								// stripped from the stored name.
								if (let_line.length == 4) {
									name = let_line[0];
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									// The data total is read from its own field here, not from the
									// name, still as a decimal.
									strTotal = extractDecimal(let_line[1]);
									obj.put("netTotal", strTotal);
									if ((offset_use = let_line[2].indexOf("已使用:")) != -1) {
										offset_lft = let_line[2].indexOf("M",
												offset_use + 4);
										if (offset_lft != -1) {
											strUsage = let_line[2].substring(
													offset_use + 4, offset_lft);
											obj.put("netUse", strUsage);
											if ((offset_use = let_line[3]
													.indexOf("剩余:")) != -1) {
												offset_lft = let_line[3]
														.indexOf("M",
																offset_use + 3);
												if (offset_lft != -1) {
													strLeft = let_line[3]
															.substring(
																	offset_use + 3,
																	offset_lft);
													obj.put("netLave", strLeft);
												}
											}
										}
										item = new HashMap<String, Object>();
										item.put("name", name);
										item.put("netUse", strUsage);
										item.put("netLave", strLeft);
										item.put("netTotal", strTotal);
										netLst.add(new JSONObject(item));
									}
								} else if (let_line.length == 3) {
									// This is the three-field layout: "包含" is removed from the
									// displayed name, while the total is still read from the
									// unstripped field, which gives the same digits.
									name = let_line[0];
									name = name.replace("包含", "");
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									strTotal = extractDecimal(let_line[0]);
									obj.put("netTotal", strTotal);
									if ((offset_use = let_line[1].indexOf("已使用:")) != -1) {
										offset_lft = let_line[1].indexOf("M",
												offset_use + 4);
										if (offset_lft != -1) {
											strUsage = let_line[1].substring(
													offset_use + 4, offset_lft);
											obj.put("netUse", strUsage);
											if ((offset_use = let_line[2]
													.indexOf("剩余:")) != -1) {
												offset_lft = let_line[2]
														.indexOf("M",
																offset_use + 3);
												if (offset_lft != -1) {
													strLeft = let_line[2]
															.substring(
																	offset_use + 3,
																	offset_lft);
													obj.put("netLave", strLeft);
												}
											}
										}
										item = new HashMap<String, Object>();
										item.put("name", name);
										item.put("netUse", strUsage);
										item.put("netLave", strLeft);
										item.put("netTotal", strTotal);
										netLst.add(new JSONObject(item));
									}
								}
							}
						} else if (line.indexOf("WLAN") != -1
								|| line.indexOf("wlan") != -1) {
							let_line = line.split(",");
							if (let_line != null) {
								// Same WLAN layouts as the data entries, and the same
								// hour-to-minute conversion, applied to each field by position.
								if (let_line.length == 4) {
									name = let_line[0];
									unit = "M";
									if (line.contains("分钟")) {
										unit = "分钟";
									}
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									// In the four-field layout an hour total is spotted by "小时" in
									// the total field itself, not in the name.
									strTotal = extractInteger(let_line[1]);
									if (let_line[1].indexOf("小时") != -1) {
										strTotal = Integer.toString(Integer
												.parseInt(strTotal) * 60);
									}
									obj.put("wlanTotal", strTotal);
									if ((offset_use = let_line[2]
											.indexOf("已使用:")) != -1) {
										if (let_line[2].contains("M")) {
											offset_lft = let_line[2].indexOf(
													"M", offset_use + 4);
										} else if (let_line[2]
												.contains("分")) {
											offset_lft = let_line[2].indexOf(
													"分", offset_use + 4);
										} else if (let_line[2]
												.contains("小时")) {
											offset_lft = let_line[2].indexOf(
													"小时", offset_use + 4);
										} else {
											offset_lft = let_line[2].length();
										}
										if (offset_lft != -1) {
											// Same hour-and-minute arithmetic as in the segment
											// loop: "1小时5分" in the usage field yields "65".
											if (let_line[2].indexOf("小时") != -1) {
												strUsage = Integer
														.toString(Integer
																.parseInt(let_line[2].substring(
																		offset_use + 4,
																		let_line[2]
																				.indexOf("小时"))) * 60 + (let_line[2]
																				.indexOf("分") == -1 ? 0
																				: Integer.parseInt(let_line[2].substring(
																						let_line[2].indexOf("小时") + 2,
																						let_line[2].indexOf("分")))));

											} else {
												strUsage = let_line[2]
														.substring(
																offset_use + 4,
																offset_lft);
											}
											obj.put("wlanUse", strUsage);
											if ((offset_use = let_line[3]
													.indexOf("剩余:")) != -1) {
												if (let_line[3].contains("M")) {
													offset_lft = let_line[3]
															.indexOf("M",
																	offset_use + 3);
												} else if (let_line[3]
														.contains("分")) {
													offset_lft = let_line[3]
															.indexOf("分",
																	offset_use + 3);
												} else if (let_line[3]
														.contains("小时")) {
													offset_lft = let_line[3]
															.indexOf("小时",
																	offset_use + 3);
												} else {
													offset_lft = let_line[3].length();
												}
												if (offset_lft != -1) {
													if (let_line[3]
															.indexOf("小时") != -1) {
														strLeft = Integer
																.toString(Integer
																		.parseInt(let_line[3]
																				.substring(
																						offset_use + 3,
																						let_line[3]
																								.indexOf("小时"))) * 60 + (let_line[3]
																						.indexOf("分") == -1 ? 0
																						: Integer.parseInt(let_line[3]
																								.substring(
																										let_line[3].indexOf("小时") + 2,
																										let_line[3].indexOf("分")))));

													} else {
														strLeft = let_line[3]
																.substring(
																		offset_use + 3,
																		offset_lft);
													}
													obj.put("wlanLave", strLeft);
												}
											}
										} else {
											strUsage = "0";
											strLeft = "0";
										}
										item = new HashMap<String, Object>();
										item.put("wlanName", name);
										item.put("wlanUse", strUsage);
										item.put("wlanLave", strLeft);
										item.put("wlanTotal", strTotal);
										item.put("wlanUnit", unit);
										wlanLst.add(new JSONObject(item));
									}
								} else if (let_line.length == 3) {
									// Three-field WLAN entry: name and total share the first
									// field, so extractInteger and the hour check both read
									// let_line[0].
									name = let_line[0];
									name = name.replace("包含", "");
									unit = "M";
									if (line.contains("分钟")) {
										unit = "分钟";
									}
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									strTotal = extractInteger(let_line[0]);
									if (let_line[0].indexOf("小时") != -1) {
										strTotal = Integer.toString(Integer
												.parseInt(strTotal) * 60);
									}
									obj.put("wlanTotal", strTotal);
									if ((offset_use = let_line[1]
											.indexOf("已使用:")) != -1) {
										if (let_line[1].contains("M")) {
											offset_lft = let_line[1].indexOf(
													"M", offset_use + 4);
										} else if (let_line[1]
												.contains("分")) {
											offset_lft = let_line[1].indexOf(
													"分", offset_use + 4);
										} else if (let_line[1]
												.contains("小时")) {
											offset_lft = let_line[1].indexOf(
													"小时", offset_use + 4);
										} else {
											offset_lft = let_line[1].length();
										}
										if (offset_lft != -1) {
											if (let_line[1].indexOf("小时") != -1) {
												strUsage = Integer
														.toString(Integer
																.parseInt(let_line[1].substring(
																		offset_use + 4,
																		let_line[1]
																				.indexOf("小时"))) * 60 + (let_line[1]
																				.indexOf("分") == -1 ? 0
																				: Integer.parseInt(let_line[1].substring(
																						let_line[1].indexOf("小时") + 2,
																						let_line[1].indexOf("分")))));

											} else {
												strUsage = let_line[1]
														.substring(
																offset_use + 4,
																offset_lft);
											}
											obj.put("wlanUse", strUsage);
											if ((offset_use = let_line[2]
													.indexOf("剩余:")) != -1) {
												if (let_line[2].contains("M")) {
													offset_lft = let_line[2]
															.indexOf("M",
																	offset_use + 3);
												} else if (let_line[2]
														.contains("分")) {
													offset_lft = let_line[2]
															.indexOf("分",
																	offset_use + 3);
												} else if (let_line[2]
														.contains("小时")) {
													offset_lft = let_line[2]
															.indexOf("小时",
																	offset_use + 3);
												} else {
													offset_lft = let_line[2].length();
												}
												if (offset_lft != -1) {
													if (let_line[2]
															.indexOf("小时") != -1) {
														strLeft = Integer
																.toString(Integer
																		.parseInt(let_line[2]
																				.substring(
																						offset_use + 3,
																						let_line[2]
																								.indexOf("小时"))) * 60 + (let_line[2]
																						.indexOf("分") == -1 ? 0
																						: Integer.parseInt(let_line[2]
																								.substring(
																										let_line[2].indexOf("小时") + 2,
																										let_line[2].indexOf("分")))));

													} else {
														strLeft = let_line[2]
																.substring(
																		offset_use + 3,
																		offset_lft);
													}
													obj.put("wlanLave", strLeft);
												}
											}
										} else {
											strUsage = "0";
											strLeft = "0";
										}
										item = new HashMap<String, Object>();
										item.put("wlanName", name);
										item.put("wlanUse", strUsage);
										item.put("wlanLave", strLeft);
										item.put("wlanTotal", strTotal);
										item.put("wlanUnit", unit);
										wlanLst.add(new JSONObject(item));
									}
								}
							}
						} else if (line.indexOf("分钟") != -1
								&& line.indexOf("WLAN") == -1) {
							let_line = line.split(",");
							if (let_line != null) {
								// Call entries in this section also write callTotal, callUse and
								// callLave to the top level. The call sums at the end overwrite
								// them whenever an item was added.
								if (let_line.length == 4) {
									name = let_line[0];
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									strTotal = extractInteger(let_line[1]);
									// The call total is the first digit run in the total field, so
									// "300分钟" gives "300".
									obj.put("callTotal", strTotal);
									if ((offset_use = let_line[2]
											.indexOf("已使用:")) != -1) {
										offset_lft = let_line[2].indexOf("分钟",
												offset_use + 4);
										if (offset_lft != -1) {
											strUsage = let_line[2].substring(
													offset_use + 4, offset_lft);
											obj.put("callUse", strUsage);
											if ((offset_use = let_line[3]
													.indexOf("剩余:")) != -1) {
												offset_lft = let_line[3]
														.indexOf("分钟",
																offset_use + 3);
												if (offset_lft != -1) {
													strLeft = let_line[3]
															.substring(
																	offset_use + 3,
																	offset_lft);
													obj.put("callLave", strLeft);
												}
											}
										}
										item = new HashMap<String, Object>();
										item.put("name", name);
										item.put("callUse", strUsage);
										item.put("callLave", strLeft);
										item.put("callTotal", strTotal);
										callLst.add(new JSONObject(item));
									}
								} else if (let_line.length == 3) {
									name = let_line[0];
									name = name.replace("包含", "");
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									// The three-field call layout reads the total from the name
									// field after the same "包含" handling as data and WLAN.
									strTotal = extractInteger(let_line[0]);
									obj.put("callTotal", strTotal);
									if ((offset_use = let_line[1]
											.indexOf("已使用:")) != -1) {
										offset_lft = let_line[1].indexOf("分钟",
												offset_use + 4);
										if (offset_lft != -1) {
											strUsage = let_line[1].substring(
													offset_use + 4, offset_lft);
											obj.put("callUse", strUsage);
											if ((offset_use = let_line[2]
													.indexOf("剩余:")) != -1) {
												offset_lft = let_line[2]
														.indexOf("分钟",
																offset_use + 3);
												if (offset_lft != -1) {
													strLeft = let_line[2]
															.substring(
																	offset_use + 3,
																	offset_lft);
													obj.put("callLave", strLeft);
												}
											}
										}
										item = new HashMap<String, Object>();
										item.put("name", name);
										item.put("callUse", strUsage);
										item.put("callLave", strLeft);
										item.put("callTotal", strTotal);
										callLst.add(new JSONObject(item));
									}
								}
							}
						} else if (line.indexOf("短信") != -1
								|| line.indexOf("彩信") != -1) {
							let_line = line.split(",");
							// SMS entries are kept only when they have exactly four fields, so the
							// nested three-field branch below never runs.
							if (let_line != null && let_line.length == 4) {
								if (let_line.length == 4) {
									name = let_line[0];
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									strTotal = extractInteger(let_line[1]);
									obj.put("smsTotal", strTotal);
									if ((offset_use = let_line[2]
											.indexOf("已使用:")) != -1) {
										offset_lft = let_line[2].indexOf("条",
												offset_use + 4);
										if (offset_lft != -1) {
											strUsage = let_line[2].substring(
													offset_use + 4, offset_lft);
											obj.put("smsUse", strUsage);
											if ((offset_use = let_line[3]
													.indexOf("剩余:")) != -1) {
												offset_lft = let_line[3]
														.indexOf("条",
																offset_use + 3);
												if (offset_lft != -1) {
													strLeft = let_line[3]
															.substring(
																	offset_use + 3,
																	offset_lft);
													obj.put("smsLave", strLeft);
												}
											}
										}
										item = new HashMap<String, Object>();
										item.put("name", name);
										item.put("smsUse", strUsage);
										item.put("smsLave", strLeft);
										item.put("smsTotal", strTotal);
										smsLst.add(new JSONObject(item));
									}
								} else if (let_line.length == 3) {
									name = let_line[0];
									strTotal = "0";
									strUsage = "0";
									strLeft = "0";
									strTotal = extractInteger(let_line[0]);
									obj.put("smsTotal", strTotal);
									if ((offset_use = let_line[1]
											.indexOf("已使用:")) != -1) {
										offset_lft = let_line[1].indexOf("条",
												offset_use + 4);
										if (offset_lft != -1) {
											strUsage = let_line[1].substring(
													offset_use + 4, offset_lft);
											obj.put("smsUse", strUsage);
											if ((offset_use = let_line[2]
													.indexOf("剩余:")) != -1) {
												offset_lft = let_line[2]
														.indexOf("条",
																offset_use + 3);
												if (offset_lft != -1) {
													strLeft = let_line[2]
															.substring(
																	offset_use + 3,
																	offset_lft);
													obj.put("smsLave", strLeft);
												}
											}
										}
										item = new HashMap<String, Object>();
										item.put("name", name);
										item.put("smsUse", strUsage);
										item.put("smsLave", strLeft);
										item.put("smsTotal", strTotal);
										smsLst.add(new JSONObject(item));
									}
								}
							}
						}
					}
				}
			} else {
				// Without "同时，您还使用了", the segment scan covers everything from "套餐内" to the end of
				// the message. It works like the first loop but never tags night data.
				tmp = "包含";
				sub_line = value.substring(offset);
				start = sub_line.indexOf(tmp);
				offset_use = start;
				while (start != -1) {
					end = sub_line.indexOf("。", start);
					if (end != -1) {
						String line = sub_line.substring(start + tmp.length(), end);
						if (line.indexOf("上网流量") != -1) {
							offset_lft = line.indexOf(",");
							if (offset_lft != -1) {
								name = line.substring(0, offset_lft);
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractDecimal(name);
								obj.put("netTotal", strTotal);
								offset_use = line.indexOf("已使用:", offset_lft);
								if (offset_use != -1) {
									offset_lft = line.indexOf("M", offset_use + 4);
									if (offset_lft != -1) {
										strUsage = line.substring(offset_use + 4,
												offset_lft);
										obj.put("netUse", strUsage);
										offset_use = line.indexOf("剩余:", offset_lft);
										if (offset_use != -1) {
											offset_lft = line.indexOf("M", offset_use + 3);
											if (offset_lft != -1) {
												strLeft = line.substring(
														offset_use + 3, offset_lft);
												obj.put("netLave", strLeft);
											}
										}
									}
									item = new HashMap<String, Object>();
									item.put("name", name);
									item.put("netUse", strUsage);
									item.put("netLave", strLeft);
									item.put("netTotal", strTotal);
									netLst.add(new JSONObject(item));
								}
							}
						} else if (line.indexOf("WLAN") != -1
								|| line.indexOf("wlan") != -1) {
							let_line = line.split(",");
							// WLAN segments again need exactly three comma parts; the fields are
							// read through let_line in the same order as in the first loop.
							if (let_line != null && let_line.length == 3) {
								name = let_line[0];
								unit = "M";
								if (line.contains("分钟")) {
									unit = "分钟";
								}
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractInteger(let_line[0]);
								if (let_line[0].indexOf("小时") != -1) {
									strTotal = Integer.toString(Integer
											.parseInt(strTotal) * 60);
								}
								obj.put("wlanTotal", strTotal);
								if ((offset_use = let_line[1].indexOf("已使用:")) != -1) {
									if (let_line[1].contains("M")) {
										offset_lft = let_line[1].indexOf("M",
												offset_use + 4);
									} else if (let_line[1].contains("分")) {
										offset_lft = let_line[1].indexOf("分",
												offset_use + 4);
									} else if (let_line[1].contains("小时")) {
										offset_lft = let_line[1].indexOf("小时",
												offset_use + 4);
									} else {
										offset_lft = let_line[1].length();
									}
									if (offset_lft != -1) {
										if (let_line[1].indexOf("小时") != -1) {
											strUsage = Integer
													.toString(Integer.parseInt(let_line[1].substring(
															offset_use + 4,
															let_line[1].indexOf("小时"))) * 60 + (let_line[1].indexOf("分") == -1 ? 0
															: Integer.parseInt(let_line[1].substring(
																	let_line[1].indexOf("小时") + 2,
																	let_line[1].indexOf("分")))));

										} else {
											strUsage = let_line[1].substring(
													offset_use + 4, offset_lft);
										}
										obj.put("wlanUse", strUsage);
										if ((offset_use = let_line[2]
												.indexOf("剩余:")) != -1) {
											if (let_line[2].contains("M")) {
												offset_lft = let_line[2]
														.indexOf("M",
																offset_use + 3);
											} else if (let_line[2]
													.contains("分")) {
												offset_lft = let_line[2]
														.indexOf("分",
																offset_use + 3);
											} else if (let_line[2]
													.contains("小时")) {
												offset_lft = let_line[2]
														.indexOf("小时",
																offset_use + 3);
											} else {
												offset_lft = let_line[2].length();
											}
											if (offset_lft != -1) {
												if (let_line[2]
														.indexOf("小时") != -1) {
													strLeft = Integer
															.toString(Integer
																	.parseInt(let_line[2]
																			.substring(
																					offset_use + 3,
																					let_line[2]
																							.indexOf("小时"))) * 60 + (let_line[2]
																					.indexOf("分") == -1 ? 0
																					: Integer.parseInt(let_line[2]
																							.substring(
																									let_line[2].indexOf("小时") + 2,
																									let_line[2].indexOf("分")))));

												} else {
													strLeft = let_line[2]
															.substring(
																	offset_use + 3,
																	offset_lft);
												}
												obj.put("wlanLave", strLeft);
											}
										}
									} else {
										strUsage = "0";
										strLeft = "0";
									}
									item = new HashMap<String, Object>();
									item.put("wlanName", name);
									item.put("wlanUse", strUsage);
									item.put("wlanLave", strLeft);
									item.put("wlanTotal", strTotal);
									item.put("wlanUnit", unit);
									wlanLst.add(new JSONObject(item));
								}
							}
						} else if (line.indexOf("分钟") != -1
								&& line.indexOf("WLAN") == -1) {
							offset_lft = line.indexOf(",");
							if (offset_lft != -1) {
								name = line.substring(0, offset_lft);
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractInteger(name);
								offset_use = line.indexOf("已使用:", offset_lft);
								if (offset_use != -1) {
									// The search for "分钟" starts at "已使用:", so usage is the text
									// between the marker's end and that unit.
									offset_lft = line.indexOf("分钟", offset_use);
									if (offset_lft != -1) {
										strUsage = line.substring(offset_use + 4,
												offset_lft);
										offset_use = line.indexOf("剩余:", offset_lft);
										if (offset_use != -1) {
											offset_lft = line.indexOf("分钟", offset_use + 3);
											if (offset_lft != -1) {
												strLeft = line.substring(
														offset_use + 3, offset_lft);
											}
										}
									}
									item = new HashMap<String, Object>();
									item.put("name", name);
									item.put("callUse", strUsage);
									item.put("callLave", strLeft);
									item.put("callTotal", strTotal);
									callLst.add(new JSONObject(item));
								}
							}
						} else if (line.indexOf("短信") != -1
								|| line.indexOf("彩信") != -1) {
							offset_lft = line.indexOf(",");
							if (offset_lft != -1) {
								name = line.substring(0, offset_lft);
								strTotal = "0";
								strUsage = "0";
								strLeft = "0";
								strTotal = extractInteger(name);
								obj.put("smsTotal", strTotal);
								offset_use = line.indexOf("已使用:", offset_lft);
								if (offset_use != -1) {
									offset_lft = line.indexOf("条", offset_use + 4);
									if (offset_lft != -1) {
										strUsage = line.substring(offset_use + 4,
												offset_lft);
										obj.put("smsUse", strUsage);
										offset_use = line.indexOf("剩余:", offset_lft);
										if (offset_use != -1) {
											offset_lft = line.indexOf("条", offset_use + 3);
											if (offset_lft != -1) {
												strLeft = line.substring(
														offset_use + 3, offset_lft);
												obj.put("smsLave", strLeft);
											}
										}
									}
									item = new HashMap<String, Object>();
									item.put("name", name);
									item.put("smsUse", strUsage);
									item.put("smsLave", strLeft);
									item.put("smsTotal", strTotal);
									smsLst.add(new JSONObject(item));
								}
							}
						}
					}
					if (end != -1) {
						sub_line = sub_line.substring(end + 1);
						start = sub_line.indexOf(tmp);
					} else {
						break;
					}
				}
			}
			// WLAN figures are summed over all items with optInt, so an item whose value is not a
			// readable integer adds 0. The unit left at the top level is the last item's.
			if (wlanLst.size() > 0) {
				iTotal = 0;
				iUsage = 0;
				iLeft = 0;
				unit = "分钟";
				for (JSONObject wlan : wlanLst) {
					iTotal += wlan.optInt("wlanTotal", 0);
					iUsage += wlan.optInt("wlanUse", 0);
					iLeft += wlan.optInt("wlanLave", 0);
					unit = wlan.optString("wlanUnit", "分钟");
				}
				obj.put("wlanTotal", iTotal);
				obj.put("wlanUse", iUsage);
				obj.put("wlanLave", iLeft);
				obj.put("wlanUnit", unit);
				obj.put("wlanList", new JSONArray(wlanLst));
			}
			// Data figures are summed as doubles and formatted with two decimals: items of
			// "100.00" and "50.5" give netTotal "150.50". These sums overwrite any per-line values
			// stored earlier.
			if (netLst.size() > 0) {
				dTotal = 0;
				dUsage = 0;
				dLeft = 0;
				for (JSONObject net : netLst) {
					dTotal += net.optDouble("netTotal", 0);
					dUsage += net.optDouble("netUse", 0);
					dLeft += net.optDouble("netLave", 0);
				}
				obj.put("netTotal", moneyFormat.format(dTotal));
				obj.put("netUse", moneyFormat.format(dUsage));
				obj.put("netLave", moneyFormat.format(dLeft));
				obj.put("netList", new JSONArray(netLst));
			}
			// Call and SMS sums follow the same pattern as WLAN. When a list is empty, whatever
			// per-line values were stored earlier stay in place.
			if (callLst.size() > 0) {
				iTotal = 0;
				iUsage = 0;
				iLeft = 0;
				for (JSONObject call : callLst) {
					iTotal += call.optInt("callTotal", 0);
					iUsage += call.optInt("callUse", 0);
					iLeft += call.optInt("callLave", 0);
				}
				obj.put("callTotal", iTotal);
				obj.put("callUse", iUsage);
				obj.put("callLave", iLeft);
				obj.put("callList", new JSONArray(callLst));
			}
			if (smsLst.size() > 0) {
				iTotal = 0;
				iUsage = 0;
				iLeft = 0;
				for (JSONObject sms : smsLst) {
					iTotal += sms.optInt("smsTotal", 0);
					iUsage += sms.optInt("smsUse", 0);
					iLeft += sms.optInt("smsLave", 0);
				}
				obj.put("smsTotal", iTotal);
				obj.put("smsUse", iUsage);
				obj.put("smsLave", iLeft);
				obj.put("smsList", new JSONArray(smsLst));
			}
			pkgUsage = new JSONObject(obj);
		} else {
			// With no "套餐内", only the "no package" notice gives a result, an empty object; any
			// other text returns null.
			offset = value.indexOf("您目前没有套餐优惠记录");
			if (offset != -1) {
				pkgUsage = new JSONObject();
			}
		}
		return pkgUsage;
	}
	/**
	 * Lists value-added services from the in-package and the outside-package sections. Each
	 * "n、name,fee" entry becomes an item with index, name and value. total counts the items, and
	 * free counts items with fee "0" or with no fee field. Returns an object with zero counts for
	 * the "none used" notice and null when no known phrase appears.
	 */
	public JSONObject parseValueAddedBiz(String value) {
		String[] res = null;
		String[] smess = null;
		String[] line = null;
		// Normalising full-width commas lets a single split(",") separate each entry's name from
		// its fee.
		value = value.replace("，", ",");
		JSONObject valueAddedBiz = null;
		Map<String, Object> obj = null;
		Map<String, Object> item = null;
		List<JSONObject> items = null;
		String valcon = null;
		String start_line = null, end_line = null;
		int index_1 = 0, index_2 = 0, cout = 0, allcount = 0;
		if (value.indexOf("您套餐内包含的包月增值业务有：") != -1
				|| value.indexOf("您订购的套餐外包月增值业务有") != -1) {
			obj = new HashMap<String, Object>();
			items = new ArrayList<JSONObject>();
			// 增值业务
			smess = value.split("ynbiz");

			// The message is split on the literal "ynbiz". Each chunk is handled by whichever
			// section header it contains, so several chunks add to one shared items list and the
			// same counters.
			for (String smes : smess) {
				if (smes.indexOf("您套餐内包含的包月增值业务有：") != -1) {
					start_line = "您套餐内包含的包月增值业务有：";
					end_line = "回复“业务序号”可取消对应业务";
					// The in-package header is fifteen characters long, so index_1 + 15 is the
					// first character of the list. A chunk without the closing sentence
					// "回复“业务序号”可取消对应业务" contributes nothing.
					index_1 = smes.indexOf(start_line);
					index_2 = smes.indexOf(end_line);
					if (index_2 != -1) {
						// Entries are separated by the ASCII ";". Empty pieces, for example after
						// a trailing ";", are skipped by the trim check below.
						res = smes.substring(index_1 + 15, index_2).split(";");
						if (res == null || res.length <= 0) {
							continue;
						}
						for (String re : res) {
							if (re.trim().length() > 0) {
								line = re.trim().split(",");
								if (line == null || line.length <= 0) {
									continue;
								}
								// An entry without "、" is skipped and not counted. For "1、彩铃,5元/月"
								// the index is "1", the name "彩铃" and the value "5".
								index_1 = line[0].indexOf("、");
								if (index_1 != -1) {
									cout++;
									item = new HashMap<String, Object>();
									item.put("index", line[0].substring(0,index_1));
									// With exactly two fields the fee is the first "\d+元" match
									// with "元" removed, and only a fee of "0" counts as free. With
									// one field, or three or more, the value is "" and the entry
									// counts as free. If no match comes back, value stays null and
									// the entry is not counted as free.
									if (line.length == 2) {
										valcon = DownloadUtils
												.findFirstMatch(line[1],
														"\\d+元");
										if (valcon != null) {
											valcon = valcon.replace("元", "");
										}
										item.put("name", line[0]
												.substring(index_1 + 1));
										item.put("value", valcon);
										if (valcon != null && valcon.equals("0")) {
											allcount++;
										}
									} else {
										item.put("name", line[0]
												.substring(index_1 + 1));// 包含业务名与序号
										item.put("value", "");// 费用
										allcount++;// 免费数
									}
									items.add(new JSONObject(item));
								}
							}
						}
					}
				} else if (smes.indexOf("您订购的套餐外包月增值业务有") != -1) {
					// The outside-package header is matched here as a 22-character phrase. The
					// list starts after it and ends at "上述业务均为标准资费"; the entries are parsed the
					// same way as in the in-package section.
					start_line = "您订购的套餐外包月增值业务有:中国移动业务：";
					end_line = "上述业务均为标准资费";
					index_1 = smes.indexOf(start_line);
					index_2 = smes.indexOf(end_line);
					if (index_2 != -1) {
						res = smes.substring(index_1 + 22, index_2).split(";");
						if (res == null || res.length <= 0) {
							continue;
						}
						for (String re : res) {
							if (re.trim().length() > 0) {
								line = re.trim().split(",");
								if (line == null || line.length <= 0) {
									continue;
								}
								index_1 = line[0].indexOf("、");
								if (index_1 != -1) {
									cout++;
									item = new HashMap<String, Object>();
									item.put("index", line[0].substring(0,index_1));
									if (line.length == 2) {
										valcon = DownloadUtils
												.findFirstMatch(line[1],
														"\\d+元");
										if (valcon != null) {
											valcon = valcon.replace("元", "");
										}
										item.put("name", line[0]
												.substring(index_1 + 1));
										item.put("value", valcon);
										if (valcon != null && valcon.equals("0")) {
											allcount++;
										}
									} else {
										item.put("name", line[0]
												.substring(index_1 + 1));// 包含业务与序号
										item.put("value", "");// 费用
										allcount++;// 免费数
									}
									items.add(new JSONObject(item));
								}
							}
						}
					}
				}
			}
			// The counts span both sections: two chunks with three and two entries give total 5.
			obj.put("total", cout);
			obj.put("free", allcount);
			obj.put("bizs", new JSONArray(items));
			valueAddedBiz = new JSONObject(obj);
		} else if (value.indexOf("您未使用查询范围内业务") != -1) {
			// The "none used" reply gives zero counts, with bizs given as null instead of an empty
			// array.
			obj = new HashMap<String, Object>();
			obj.put("total", 0);
			obj.put("free", 0);
			obj.put("bizs", null);
			valueAddedBiz = new JSONObject(obj);
		}
		return valueAddedBiz;
	}

	/**
	 * Reads the redeemable points; unlike the other parsers it always returns an object, with
	 * score "0" when the marker or its end is missing.
	 */
	public JSONObject parseScore(String value) {
		Map<String, Object> obj = null;
		String tmp = "0";
		int offset = value.indexOf("可兑换积分/M值为");
		if (offset != -1) {
			// The marker is nine characters long, and the search for the closing "分" starts after
			// it, so the "分" inside "积分" in the marker is skipped. "可兑换积分/M值为1200分" gives "1200".
			int end = value.indexOf("分", offset + 9);
			if (end != -1) {
				tmp = value.substring(offset + 9, end);
			}
		}
		obj = new HashMap<String, Object>();
		obj.put("score", tmp);
		return new JSONObject(obj);
	}
}

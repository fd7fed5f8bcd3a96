/*
 * Parses Chinese phone-billing reply texts (tariff, monthly bill, instant charge, total charge,
 * plan usage, value-added services and points) into org.json JSONObjects. Each public parse method
 * works alone on one text: it finds fixed markers with indexOf, cuts fields out with substring and
 * split, and returns null when its leading marker is absent. The constructor builds the patterns
 * and the DecimalFormat once. The two private helpers and parseUsage read them, so no call order
 * is needed beyond construction.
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

public class BillParser11 {
	/**
	 * Tested in array order against the tariff name, and the first one contained in it wins, so an
	 * earlier entry takes precedence when a name contains two of them.
	 */
	private String[] baseNames = null;
	private Pattern usagePattern;
	private Pattern numberPattern;
	private DecimalFormat decimalFormat;
	
	public BillParser11() {
		baseNames = new String[] { "全球通", "动感地带", "神州行" };
		
		// Matches up to five digits, an optional fraction of exactly two digits, then one of four
		// units. extractValue takes the first match anywhere in the text.
		usagePattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}(G|M|分钟|条)"); 
		// Same number shape as usagePattern but with no unit required, used by extractNumber for
		// fee amounts.
		numberPattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}"); 
		
		// Always two decimals, e.g. 3 * 1024 is formatted as "3072.00".
		decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Returns the number of the first quantity-with-unit in the text, or null when the input is
	 * null or nothing matches.
	 */
	private String extractValue(String value) {
		String valueFinal = null;
		if (value != null) {
			Matcher m = usagePattern.matcher(value);
			if (m.find()) {
				value = m.group();
				// Only the unit is stripped; the number keeps its own scale, so "500M" gives "500"
				// and "1.50G" gives "1.50". Any G-to-M scaling is left to the caller.
				if (value.indexOf("G") != -1) {// 提取出一个数字
					valueFinal = value.replace("G", "");
				} else if (value.indexOf("M") != -1) {
					valueFinal = value.replace("M", "");
				} else if (value.indexOf("分钟") != -1) {
					valueFinal = value.replace("分钟", "");
				} else if (value.indexOf("条") != -1) {
					valueFinal = value.replace("条", "");
				}
			}
		}
		return valueFinal;
	}
	
	/**
	 * Returns the first number in the text, e.g. "5元/月" gives "5". It returns null for null input
	 * or when there are no digits.
	 */
	private String extractNumber(String value) {
		String valueFinal = null;
		if (value != null) {
			Matcher m = numberPattern.matcher(value);
			if (m.find()) {
				valueFinal = m.group();
			}
		}
		return valueFinal;
	}

	/**
	 * Returns null unless the text mentions 套餐费. Otherwise it returns an object that may hold
	 * tariffName, tariffInfo and baseName.
	 */
	public JSONObject parseTariff(String input) {
		// 取全角逗号之后的“套餐名称：套餐说明”
		if (input.indexOf("套餐费") != -1) {
			Map<String, Object> value = new HashMap<String, Object>();
			// The slice starts after the first full-width comma and drops the final character. For
			// example, "…套餐费，A：B。" gives "A：B". With no comma, indexOf is -1, so the slice starts
			// at 0.
			String tariff = input.substring(input.indexOf("，") + 1,
					input.length() - 1);
			String[] atag = tariff.split("：");
			String tname = null;
			// Exactly one full-width colon is required. Otherwise no name is set, baseName is not
			// searched, and the returned object has no keys.
			if (atag.length == 2) {
				tname = atag[0];
				value.put("tariffName", tname);
				value.put("tariffInfo", atag[1]);
			}
			if (tname != null) {
				for (String baseName : baseNames) {
					if (tname.indexOf(baseName) != -1) {
						value.put("baseName", baseName);
						break;
					}
				}
			}
			return new JSONObject(value);
		}
		return null;
	}

	/**
	 * Rejects a non-positive year with null. It always records the month fields before looking at
	 * the text, so even the no-bill reply carries them.
	 */
	public JSONObject parseMonthlyBill(String input, int year, int month) {
		if (year <= 0) {
			return null;
		}
		Map<String, Object> value = new HashMap<String, Object>();
		StringBuffer monthBuffer = new StringBuffer();
		// The month is zero-padded to two digits: 5 becomes "05" and 12 stays "12". The year is
		// written as given.
		monthBuffer.append(year).append("年")
				.append(month < 10 ? "0" + month : month).append("月");
		value.put("month", monthBuffer.toString());
		value.put("year_int", year);
		value.put("month_int", month);
		// For the no-bill reply, the result has the month fields and a fixed errmsg, and no total
		// or items.
		if (input.indexOf("没有您的帐单信息") != -1) {
			value.put("errmsg", "尊敬的客户，没有您的帐单信息。");
			return new JSONObject(value);
		}
		// 话费总额为0.00元。其中本地通话费0.00元。
		int posFirst = input.indexOf("话费总额为");
		if (posFirst == -1) {
			return null;
		}
		int posLast = input.indexOf("元", posFirst);
		if (posLast != -1) {
			// Offset 5 is the length of 话费总额为. The text up to the next 元 is trimmed, e.g. "话费总额为
			// 12.30元" gives "12.30".
			value.put("total", input.substring(posFirst + 5, posLast).trim());
		}
		// When no 元 was found, posLast is -1, so this search starts from the beginning of the
		// input.
		posFirst = input.indexOf("其中", posLast);
		if (posFirst == -1) {
			return new JSONObject(value);
		}
		posLast = input.indexOf("。", posFirst);
		if (posLast == -1) {
			return new JSONObject(value);
		}
		// The breakdown runs from after 其中 (two characters) to the next full stop and is split on
		// ASCII semicolons.
		String[] atag = input.substring(posFirst + 2, posLast).split(";");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String string : atag) {
			int posEnd = 0;
			// The name runs through the first 费 and the value lies between it and the next 元. For
			// example, "本地通话费0.00元" gives name "本地通话费" and value "0.00". Parts missing either
			// character are dropped without a trace.
			int offset = string.indexOf("费");
			if (offset != -1) {
				posEnd = string.indexOf("元", offset);
				if (posEnd != -1) {
					Map<String, String> fee = new HashMap<String, String>();
					fee.put("name", string.substring(0, offset + 1));
					fee.put("value", string.substring(offset + 1, posEnd));
					list.add(new JSONObject(fee));
				}
			}
		}
		value.put("items", new JSONArray(list));
		return new JSONObject(value);
	}

	/**
	 * Returns null without the instant-charge marker. Otherwise it returns use, and balance with a
	 * one-entry items list when a balance is present.
	 */
	public JSONObject parseInstantCharge(String input) {
		// 即时话费与话费余额
		int posFirst = input.indexOf("您的即时话费");
		if (posFirst == -1) {
			return null;
		}
		Map<String, Object> value = new HashMap<String, Object>();
		List<JSONObject> list = new ArrayList<JSONObject>();
		int posLast = input.indexOf("元", posFirst);
		if (posLast != -1) {
			// Offset 6 is the length of the marker. The amount is read up to the next 元.
			value.put("use", input.substring(posFirst + 6, posLast).trim());
		}
		// The balance marker is searched from the start of the input, independently of where the
		// charge was found.
		posFirst = input.indexOf("您的话费余额");
		if (posFirst != -1) {
			posLast = input.indexOf("元", posFirst);
			if (posLast != -1) {
				// Stored raw under balance but trimmed in the item, so the two values can differ
				// by surrounding whitespace.
				String balance = input.substring(posFirst + 6, posLast);
				value.put("balance", balance);
				Map<String, String> fee = new HashMap<String, String>();
				fee.put("name", "话费余额");
				fee.put("value", balance.trim());
				list.add(new JSONObject(fee));
			}
		}
		value.put("items", new JSONArray(list));
		return new JSONObject(value);
	}

	/**
	 * Same scan as parseMonthlyBill without the date fields and the no-bill case, except that each
	 * item value keeps a 元 suffix.
	 */
	public JSONObject parseTotalCharge(String input) {
		// 话费总额及“其中”后以";"分隔的各项费用
		int posFirst = input.indexOf("话费总额为");
		if (posFirst == -1) {
			return null;
		}
		Map<String, Object> value = new HashMap<String, Object>();
		int posLast = input.indexOf("元", posFirst);
		if (posLast != -1) {
			value.put("total", input.substring(posFirst + 5, posLast).trim());
		}
		posFirst = input.indexOf("其中", posLast);
		if (posFirst == -1) {
			return new JSONObject(value);
		}
		posLast = input.indexOf("。", posFirst);
		if (posLast == -1) {
			return new JSONObject(value);
		}
		String[] atag = input.substring(posFirst + 2, posLast).split(";");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String string : atag) {
			int posEnd = 0;
			int offset = string.indexOf("费");
			if (offset != -1) {
				posEnd = string.indexOf("元", offset);
				if (posEnd != -1) {
					Map<String, String> fee = new HashMap<String, String>();
					fee.put("name", string.substring(0, offset + 1));
					// 元 is re-appended, so "本地通话费0.00元" yields value "0.00元" here.
					fee.put("value", string.substring(offset + 1, posEnd) + "元");
					list.add(new JSONObject(fee));
				}
			}
		}
		value.put("items", new JSONArray(list));
		return new JSONObject(value);
	}

	/**
	 * Returns null when neither the usage marker nor the no-plan reply is present.
	 */
	public JSONObject parseUsage(String input) {
		// 本月剩余的流量、通话时间、短信条数，各项以";"分隔，总量与剩余以","分隔
		int posFirst = input.indexOf("您本月");
		Map<String, Object> mapFinal = null;
		if (posFirst != -1) {
			mapFinal = new HashMap<String, Object>();
			int posLast = input.indexOf("(", posFirst);
			if (posLast != -1) {
				// The text after 您本月 (three characters) up to the first ASCII "(" is split on
				// ASCII semicolons, one segment per allowance.
				String[] atag = input.substring(posFirst + 3, posLast).split(";");// 去掉后缀
				List<JSONObject> netList = new ArrayList<JSONObject>();
				List<JSONObject> wlanList = new ArrayList<JSONObject>();
				List<JSONObject> callList = new ArrayList<JSONObject>();
				List<JSONObject> smsList = new ArrayList<JSONObject>();
				// The three checks are independent ifs, so a segment containing both 流量 and 分钟
				// lands in two lists.
				for (String input2 : atag) {
					if (input2.indexOf("流量") != -1) {// 此条包含流量
						String[] value2 = input2.split(",");
						// Each segment needs exactly one ASCII comma, with the total before it and
						// the remaining amount after it. Other segments are ignored.
						if (value2 != null && value2.length == 2) {
							if (value2[0].indexOf("WLAN") == -1) {// 此为非wlan
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("name", input2.substring(0, input2.indexOf(",")));// 采取","
								// For a 随意玩 segment, the total is scaled by 1024 and tagged attr
								// night, e.g. "3G" → "3" → "3072.00". The remaining amount is not
								// scaled.
								if (input2.substring(0, input2.indexOf(","))
										.indexOf("随意玩") != -1) {// 以"随意玩"的方式
									String nightTotal = extractValue(value2[0]);
									map.put("netTotal", nightTotal == null ? null : decimalFormat
											.format(Double.parseDouble(nightTotal) * 1024));// "G"->"M"
									map.put("attr", "night");
								} else {
									map.put("netTotal", extractValue(value2[0]));
								}
								map.put("netLave", extractValue(value2[1]));
								map.put(
										"netUse",
										decimalFormat.format(DownloadUtils
												.toDouble((String) map
														.get("netTotal"))
												- DownloadUtils
														.toDouble((String) map
																.get("netLave"))));
								netList.add(new JSONObject(map));
							} else {// 写入wlan相关数据
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("wlanName",
										input2.substring(0, input2.indexOf(",")));// 采取","
								map.put("wlanTotal", extractValue(value2[0]));
								map.put("wlanLave", extractValue(value2[1]));
								map.put(
										"wlanUse",
										decimalFormat.format(DownloadUtils
												.toDouble((String) map
														.get("wlanTotal"))
												- DownloadUtils
														.toDouble((String) map
																.get("wlanLave"))));
								wlanList.add(new JSONObject(map));
							}
						}
					}
					if (input2.indexOf("分钟") != -1) {// 通话时长
						String[] value2 = input2.split(",");
						if (value2 != null && value2.length == 2) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name",
									input2.substring(0, input2.indexOf(",")));// 采取","
							map.put("callTotal", extractValue(value2[0]));
							map.put("callLave", extractValue(value2[1]));
							map.put(
									"callUse",
									decimalFormat.format(DownloadUtils
											.toDouble((String) map
													.get("callTotal"))
											- DownloadUtils
													.toDouble((String) map
															.get("callLave"))));
							callList.add(new JSONObject(map));
						}
					}
					if (input2.indexOf("条") != -1) {// 短信条数
						String[] value2 = input2.split(",");
						if (value2 != null && value2.length == 2) {
							Map<String, Object> map = new HashMap<String, Object>();
							if (input2.substring(0, input2.indexOf(","))
									.indexOf("彩信") != -1) {// 彩信去除
								// Skips the whole segment. Since the SMS check is the last one in
								// the loop, this only drops the 彩信 entry.
								continue;
							}
							map.put("name",
									input2.substring(0, input2.indexOf(",")));// 采取","
							map.put("smsTotal", extractValue(value2[0]));
							map.put("smsLave", extractValue(value2[1]));
							map.put(
									"smsUse",
									decimalFormat.format(DownloadUtils
											.toDouble((String) map
													.get("smsTotal"))
											- DownloadUtils
													.toDouble((String) map
															.get("smsLave"))));
							smsList.add(new JSONObject(map));
						}
					}
				}
				// Net totals are summed as doubles, with optDouble counting a missing or
				// non-numeric value as 0.0, then formatted. The WLAN, call and SMS totals below
				// are summed with optInt into ints instead.
				if (netList.size() > 0) {// 表示有流量条目
					double netTotal = 0;
					double netUse = 0;
					double netLave = 0;
					for (JSONObject jsonObject : netList) {
						netTotal += jsonObject.optDouble("netTotal", 0.0);
						netUse += jsonObject.optDouble("netUse", 0.0);
						netLave += jsonObject.optDouble("netLave", 0.0);
					}
					mapFinal.put("netTotal", decimalFormat.format(netTotal));// 保留两位小数
					mapFinal.put("netUse", decimalFormat.format(netUse));
					mapFinal.put("netLave", decimalFormat.format(netLave));
					mapFinal.put("netList", new JSONArray(netList));
				}
				// The unit is fixed as M; no per-item value is converted to produce it.
				if (wlanList.size() > 0) {
					int wlanTotal = 0;
					int wlanUse = 0;
					int wlanLave = 0;
					for (JSONObject jsonObject : wlanList) {
						wlanTotal += jsonObject.optInt("wlanTotal");
						wlanUse += jsonObject.optInt("wlanUse");
						wlanLave += jsonObject.optInt("wlanLave");
					}
					mapFinal.put("wlanTotal", wlanTotal);
					mapFinal.put("wlanUse", wlanUse);
					mapFinal.put("wlanLave", wlanLave);
					mapFinal.put("wlanUnit", "M");
					mapFinal.put("wlanList", new JSONArray(wlanList));
				}
				if (callList.size() > 0) {
					int callTotal = 0;
					int callUse = 0;
					int callLave = 0;
					for (JSONObject jsonObject : callList) {
						callTotal += jsonObject.optInt("callTotal");
						callUse += jsonObject.optInt("callUse");
						callLave += jsonObject.optInt("callLave");
					}
					mapFinal.put("callTotal", callTotal);
					mapFinal.put("callUse", callUse);
					mapFinal.put("callLave", callLave);
					mapFinal.put("callList", new JSONArray(callList));
				}
				if (smsList.size() > 0) {
					int smsTotal = 0;
					int smsUse = 0;
					int smsLave = 0;
					for (JSONObject jsonObject : smsList) {
						smsTotal += jsonObject.optInt("smsTotal");
						smsUse += jsonObject.optInt("smsUse");
						smsLave += jsonObject.optInt("smsLave");
					}
					mapFinal.put("smsTotal", smsTotal);
					mapFinal.put("smsUse", smsUse);
					mapFinal.put("smsLave", smsLave);
					mapFinal.put("smsList", new JSONArray(smsList));
				}
			}
			// When no "(" follows the marker, nothing was parsed and the object is empty.
			return new JSONObject(mapFinal);
		} else if (input.indexOf("您现在没有可用的") != -1) {
			return new JSONObject();
		}
		return null;
	}

	/**
	 * Returns null unless one of the two section headings or the no-service reply appears.
	 */
	public JSONObject parseValueAddedServices(String input) {
		if (input.indexOf("套餐内包含的包月增值业务有：") != -1
				|| input.indexOf("套餐外包月增值业务有") != -1) {
			// ASCII parentheses and 不可退订 are removed first, so they do not end up in names or
			// values.
			input=input.replace("(", "").replace(")", "").replace("不可退订", "");
			Map<String, Object> value = new HashMap<String, Object>();
			List<JSONObject> list = new ArrayList<JSONObject>();
			int totalCount = 0;
			int freeCount = 0;
			// 各条消息以"lnbiz"分隔，每项业务形如“序号、名称,费用”
			String[] sary = input.split("lnbiz");
			// Each lnbiz-separated message is parsed as one section only. A message containing
			// both headings is read as in-package because of the else-if.
			for (String string : sary) {
				if (string.indexOf("套餐内包含的包月增值业务有：") != -1) {
					if (string.indexOf("你暂时没有订购套餐外增值业务！") != -1) {
						string = string.replace("你暂时没有订购套餐外增值业务！", "");
					}
					// Skips the 14-character heading and ends at the cancel prompt. A message
					// lacking the prompt adds no entries.
					int begin = string.indexOf("套餐内包含的包月增值业务有：");
					int end = string.indexOf(";回复“业务序号”可取消对应业务");
					if (end != -1) {
						begin += 14;
						String data = string.substring(begin, end);
						if (data != null && data.length() > 0) {
							// The slice must contain exactly one more full-width colon, and only
							// the text after it is read.
							String[] subs = data.split("：");
							if (subs != null && subs.length == 2) {
								String data2 = subs[1];
								if (data2 != null && data2.length() > 0) {
									String[] bizs = data2.split(";");
									if (bizs != null && bizs.length > 0) {
										for (String string2 : bizs) {
											if (string2.trim().length() > 0) {
												string2 = string2.trim();
												String[] items = string2
														.split(",");
												if (items != null
														&& items.length > 0) {
													// Entries without 、 are skipped and not counted. The
													// text before it is the index and the text after it
													// is the name.
													int index = items[0]
															.indexOf("、");

													if (index != -1) {
														totalCount++;

														Map<String, String> map = new HashMap<String, String>();
														map.put("index",
																items[0]
																		.substring(
																				0,
																				index));
														// With exactly two comma parts, the value is
														// extracted by extractNumber and counts as free only
														// if it equals "0". For example, "2、X,0元/月" is free
														// but "0.00" is not. Any other part count sets the
														// value to "" and counts as free.
														if (items.length == 2) {
															// 有数值，提取其中的数字
															items[1] = extractNumber(items[1]);
															map.put("name",
																	items[0]
																			.substring(index + 1));
															map.put("value",
																	items[1]);
															if (items[1]!=null&&items[1].equals("0")) {
																freeCount++;
															}
														} else {
															map.put("name",
																	items[0]
																			.substring(index + 1));
															map.put("value", "");
															freeCount++;
														}
														list.add(new JSONObject(
																map));
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else if (string.indexOf("套餐外包月增值业务有") != -1) {
					// The 18-character heading includes a second full-width colon, so there is no
					// inner colon split here. Entries follow the same index, name and free rules
					// as in-package, but are split before trimming.
					int begin = string.indexOf("套餐外包月增值业务有：中国移动业务：");
					int end = string.indexOf(";回复“业务序号”取消对应业务");
					if (end != -1) {
						begin += 18;
						String data = string.substring(begin, end);
						if (data != null && data.length() > 0) {
							String[] bizs = data.split(";");
							if (bizs != null && bizs.length > 0) {
								for (String string2 : bizs) {
									if (string2.trim().length() > 0) {
										String[] items = string2.split(",");
										if (items != null && items.length > 0) {
											int index = items[0].indexOf("、");

											if (index != -1) {
												totalCount++;
												Map<String, String> map = new HashMap<String, String>();
												map.put("index",
														items[0].substring(0,
																index));
												if (items.length == 2) {
													// 有数值，提取其中的数字
													items[1] = extractNumber(items[1]);
													map.put("name",
															items[0].substring(index + 1));
													map.put("value", items[1]);
													if (items[1]!=null&&items[1].equals("0")) {
														freeCount++;
													}
												} else {
													map.put("name",
															items[0].substring(index + 1));
													map.put("value", "");
													freeCount++;
												}
												list.add(new JSONObject(map));
											}
										}
									}
								}
							}
						}
					}
				} 
			}
			// total counts every entry containing 、 in both sections, and free is a subset of
			// them.
			value.put("total", totalCount);
			value.put("free", freeCount);
			value.put("bizs", new JSONArray(list));
			return new JSONObject(value);
		} else if (input.indexOf("您未订购其他增值业务") != -1) {
			Map<String, Object> value = new HashMap<String, Object>();
			value.put("total", 0);
			value.put("free", 0);
			value.put("bizs", null);
			return new JSONObject(value);
		}
		return null;
	}

	/**
	 * Returns null when neither the real-name error nor the points marker appears.
	 */
	public JSONObject parseScore(String input) {
		Map<String, Object> value = new HashMap<String, Object>();
		if (input.indexOf("你还没有实名制不能查询积分") != -1) {
			value.put("errmsg",
					"尊敬的客户，你还没有实名制不能查询积分，请发“实名登记”到10086或到附近移动营业厅办理实名登记。");
			return new JSONObject(value);
		}
		int posFirst = input.indexOf("您的积分为");
		if (posFirst != -1) {
			// Offset 5 skips 您的积分为. The value ends at the next 积分, or at M值 if there is none, e.g.
			// "您的积分为120积分" gives "120", untrimmed. If neither is found, the object has no score
			// but is still returned.
			int posLast = input.indexOf("积分", posFirst + 5);
			if (posLast == -1) {
				posLast = input.indexOf("M值", posFirst + 5);
			}
			if (posLast != -1) {
				value.put("score", input.substring(posFirst + 5, posLast));
			}
			return new JSONObject(value);
		}
		return null;
	}
}

/*
 * Turns Chinese reply texts from an SMS service hall into org.json objects: tariff and base name,
 * monthly and summary charges, balance, realtime fee, per-plan data, call and message quotas,
 * monthly value-added services, and points. The parse methods do not depend on each other. They
 * share only the three fields the constructor fills, which extractQuota and parseFlowDetail read,
 * so an instance must come from the constructor before any parse call. Each method finds fixed
 * marker phrases with indexOf and cuts the text between them by the marker's character length.
 * Every method except parseBalance returns null when its leading marker is missing.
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

public class UsageTextParser {

	/**
	 * Formats amounts with exactly two decimals. The derived values in extractQuota and
	 * parseFlowDetail all pass through it, so they come out as strings such as "24.50".
	 */
	private DecimalFormat amountFormat = null;
	/**
	 * Base names tried in array order. The first one found as a substring wins, so the order
	 * decides the result when a text contains more than one.
	 */
	private String[] baseNames = null;
	/**
	 * Matches one to five digits, an optional two-digit fraction, and one unit. Only the first
	 * match is used.
	 */
	private Pattern usageQuotaPattern = null;

	/**
	 * Returns the first amount-with-unit in the text with its unit removed, e.g. "剩余45.50M" gives
	 * "45.50"; a gigabyte amount is given in megabytes, e.g. "1.50G" gives "1536.00". Returns null
	 * for null input or when nothing matches. Any fraction must have exactly two digits to be taken
	 * as part of the amount.
	 */
	private String extractQuota(final String usage) {
		// Stays null when the input is null or there is no match, and that null is what callers
		// store as the remaining amount.
		String quota = null;
		if (usage != null) {
			Matcher m = usageQuotaPattern.matcher(usage);
			if (m.find()) {
				quota = m.group();
				// Units are tested in this order; a matched string carries exactly one of them, so
				// at most one branch applies.
				if (quota.indexOf("G") != -1) {
					quota = amountFormat.format(Double.parseDouble(quota.replace("G", "")) * 1024); // "G"->"M"
				} else if (quota.indexOf("M") != -1) {
					quota = quota.replace("M", "");
				} else if (quota.indexOf("分钟") != -1) {
					quota = quota.replace("分钟", "");
				} else if (quota.indexOf("条") != -1) {
					quota = quota.replace("条", "");
				}
			}
		}
		return quota;
	}

	/**
	 * Fills all three fields. The parse methods dereference them without null checks, so they only
	 * work on an instance built here.
	 */
	public UsageTextParser() {
		baseNames = new String[] { "全球通", "动感地带", "神州行" };
		amountFormat = new DecimalFormat("0.00");
		usageQuotaPattern = Pattern
				.compile("\\d{1,5}(\\.\\d{2}){0,1}(G|M|分钟|条)");
	}

	/**
	 * Returns null when the delay marker is absent; otherwise it returns an object that may be
	 * empty if no tariff name or base name could be found.
	 */
	public JSONObject parseBaseInfo(String text) {
		JSONObject jsonObject = null;
		int start = text.indexOf("统计时间延迟24小时左右，");
		Map<String, String> jsonMap = new HashMap<String, String>();
		if (start != -1) {
			String tariffName = null;
			int end = text.indexOf("暂未能查到本月剩余短信套餐信息");
			if (end != -1) {
				// Adding 13 skips the delay marker itself, which is 13 characters long, so the
				// tariff name is exactly the text between the two markers.
				tariffName = text.substring(start + 13, end);
				jsonMap.put("tariffName", tariffName);
				if (tariffName != null) {
					for (String baseName : baseNames) {
						if (tariffName.indexOf(baseName) != -1) {
							jsonMap.put("baseName", baseName);
							break;
						}
					}
					// Fallback for a tariff name that holds only the two-character prefix of the
					// second base name; it still maps to the full second base name.
					if (jsonMap.get("baseName") == null) {
						if (tariffName.indexOf("动感") != -1) {
							jsonMap.put("baseName", "动感地带");
						}
					}
				}
			} else {
				// Without the no-SMS-info marker, the name is taken from after "正使用" (3
				// characters, hence +3) up to the next full-width comma.
				int begin = text.indexOf("正使用", start);
				if (begin != -1) {
					end = text.indexOf("，", begin);
					if (end != -1) {
						tariffName = text.substring(begin + 3, end);
						jsonMap.put("tariffName", tariffName);
						if (tariffName != null) {
							for (String baseName : baseNames) {
								if (tariffName.indexOf(baseName) != -1) {
									jsonMap.put("baseName", baseName);
									break;
								}
							}
							if (jsonMap.get("baseName") == null) {
								if (tariffName.indexOf("动感") != -1) {
									jsonMap.put("baseName", "动感地带");
								}
							}
						}
					}
				}
			}
			// When the tariff name yields no base name, the whole text is searched with the same
			// order and the same prefix fallback.
			if (jsonMap.get("baseName") == null) {
				for (String baseName : baseNames) {
					if (text.indexOf(baseName) != -1) {
						jsonMap.put("baseName", baseName);
						break;
					}
				}
				if (jsonMap.get("baseName") == null) {
					if (text.indexOf("动感") != -1) {
						jsonMap.put("baseName", "动感地带");
					}
				}
			}
			jsonObject = new JSONObject(jsonMap);
		}
		return jsonObject;
	}
	
	/**
	 * A year of zero or less, or a text with none of the three known markers, gives null. The
	 * error texts give an object with the period fields plus errmsg holding the whole text.
	 */
	public JSONObject parseMonthBill(String text, int year, int month) {
		if (year > 0) {
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			StringBuffer buff = new StringBuffer();
			// Pads the month to two digits, so month 3 gives "03"; the padded value is meant for a
			// single-digit month.
			buff.append(year).append("年").append(month < 10 ? ("0" + month) : month).append("月");
			jsonMap.put("month", buff.toString());
			jsonMap.put("year_int", year);
			jsonMap.put("month_int", month);
			// The two error texts are checked before the total. A busy or service-not-available
			// reply is reported even if it also contains a total.
			int posOne = text.indexOf("对不起，短信服务厅系统繁忙");
			if (posOne != -1) {
				jsonMap.put("errmsg", text);
				return new JSONObject(jsonMap);
			}
			int posTwo = text.indexOf("本服务仅对全球通客户提供");
			if (posTwo != -1) {
				jsonMap.put("errmsg", text);
				return new JSONObject(jsonMap);
			}
			int posMain = text.indexOf("总话费为");
			if (posMain != -1) {
				int posOther = text.indexOf("元", posMain);
				if (posOther != -1) {
					// The total starts 4 characters after its 4-character marker and ends before
					// the next "元".
					jsonMap.put("total", text.substring(posMain + 4, posOther).trim());
					posOther = text.indexOf("其中", posOther);
					if (posOther != -1) {
						posMain = text.indexOf("信息仅供参考", posOther);
						if (posMain != -1) {
							// Breakdown entries sit between "其中" and "信息仅供参考" and are separated by
							// the full-width semicolon. Entries without "费" followed later by "元"
							// are dropped.
							String[] costs = text.substring(posOther + 2, posMain).split("；");
							List<JSONObject> jsonList = new ArrayList<JSONObject>();
							for (String cost : costs) {
								posOther = cost.indexOf("费");
								if (posOther != -1) {
									posMain = cost.indexOf("元", posOther);
									if (posMain != -1) {
										Map<String, Object> jsonDetailMap = new HashMap<String, Object>();
										// The name runs up to and including the first "费", and the
										// value lies between it and the next "元". For example,
										// "月租费20.00元" gives name "月租费" and value "20.00".
										jsonDetailMap.put("name", cost.substring(0, posOther + 1));
										jsonDetailMap.put("value", cost.substring(posOther + 1, posMain));
										jsonList.add(new JSONObject(jsonDetailMap));
									}
								}
							}
							jsonMap.put("items", new JSONArray(jsonList));
						}
					}
				}
				// Returned even when the breakdown markers are missing, in which case only total,
				// or no charge fields at all, are present.
				return new JSONObject(jsonMap);
			}
		}
		return null;
	}

	/**
	 * Always returns an object. When neither balance marker is found, "items" holds one empty
	 * object and "balance" is absent.
	 */
	public JSONObject parseBalance(String text) {
		int start = text.indexOf("您当前帐户余额");
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		Map<String, Object> itemMap = new HashMap<String, Object>();
		if (start != -1) {
			int last = text.indexOf("元", start);
			if (last != -1) {
				// Adding 7 skips the 7-character marker. The total-balance variant below is one
				// character longer, hence its +8.
				String balance = text.substring(start + 7, last).trim();
				jsonMap.put("balance", balance);
				itemMap.put("name", "可用余额");
				itemMap.put("value", balance);
			}
		} else {
			start = text.indexOf("您当前帐户总余额");
			if (start != -1) {
				int last = text.indexOf("元", start);
				if (last != -1) {
					String balance = text.substring(start + 8, last).trim();
					jsonMap.put("balance", balance);
					itemMap.put("name", "可用余额");
					itemMap.put("value", balance);
				}
			}
		}
		jsonList.add(new JSONObject(itemMap));
		jsonMap.put("items", new JSONArray(jsonList));
		return new JSONObject(jsonMap);
	}

	/**
	 * Returns an object with "use" for a fee reply, an empty object for a wrong-instruction reply,
	 * and null for anything else. A fee marker without a following "元" also gives an empty object.
	 */
	public JSONObject parseRealtimeFee(String text) {
		JSONObject jsonObject = null;
		int start = text.indexOf("您的实时话费是：");
		Map<String, String> jsonMap = new HashMap<String, String>();
		if (start != -1) {
			int last = text.indexOf("元", start);
			if (last != -1) {
				String fee = text.substring(start + 8, last).trim();
				jsonMap.put("use", fee);
			}
			jsonObject = new JSONObject(jsonMap);
		} else {
			start = text.indexOf("您发送的指令有误");
			if (start != -1) {
				jsonObject = new JSONObject();
			}
		}
		return jsonObject;
	}

	/**
	 * 解析话费摘要信息
	 */
	public JSONObject parseChargeDetail(String text) {
		JSONObject jsonObject = null;
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		int startPos = text.indexOf("总话费为");
		if (startPos != -1) {
			int lastPos = text.indexOf("元", startPos);
			String total = null;
			if (lastPos != -1) {
				total = text.substring(startPos + 4, lastPos).trim();
				jsonMap.put("total", total);

				startPos = text.indexOf("其中", lastPos);
				if (startPos != -1) {
					lastPos = text.indexOf("信息仅供参考", startPos);
					if (lastPos != -1) {
						String itemsValue = text.substring(startPos + 2,
								lastPos);
						String[] items = itemsValue.split("；");
						List<JSONObject> jsonInnerList = new ArrayList<JSONObject>();
						Map<String, Object> mapInner = null;
						for (String item : items) {
							startPos = item.indexOf("费");
							if (startPos != -1) {
								lastPos = item.indexOf("元", startPos);
								if (lastPos != -1) {
									mapInner = new HashMap<String, Object>();
									mapInner.put("name",
											item.substring(0,
													startPos + 1));
									mapInner.put("value",
											item.substring(startPos + 1,
													lastPos));
									jsonInnerList.add(new JSONObject(
											mapInner));
								}
							}
						}
						jsonMap.put("items", new JSONArray(
								jsonInnerList));
					}
				}
			}
			jsonObject = new JSONObject(jsonMap);
		} else if (text.indexOf("对不起，短信服务厅系统繁忙") != -1) {
			jsonMap.put("errmsg", text);
			jsonObject = new JSONObject(jsonMap);
		} else if (text.indexOf("本服务仅对全球通客户提供") != -1) {
			jsonMap.put("errmsg", text);
			jsonObject = new JSONObject(jsonMap);
		}
		return jsonObject;
	}

	/**
	 * The no-package text is tested before the general marker because it begins with that marker;
	 * it yields an empty object rather than null.
	 */
	public JSONObject parseFlowDetail(String text) {
		int startPos = text.indexOf("【套餐小管家】提醒您：");
		if (text.indexOf("【套餐小管家】提醒您：暂未查到相关套餐信息") != -1) {
			return new JSONObject();
		} else if (startPos != -1) {
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			int lastPos = text.indexOf("以上信息仅供参考", startPos);
			if (lastPos != -1) {
				// Adding 11 skips the 11-character marker. Items are separated by full-width
				// semicolons.
				String[] items = text.substring(startPos + 11, lastPos).split(
						"；");
				List<JSONObject> netList = new ArrayList<JSONObject>();
				List<JSONObject> callList = new ArrayList<JSONObject>();
				List<JSONObject> smsList = new ArrayList<JSONObject>();
				Map<String, Object> netMap = null;
				String itemValue = null;
				// One item can land in several lists: it is tested for "MB", "分钟" and "条"
				// independently, and each match builds its own map.
				for (String item : items) {
					// 判断是流量信息
					if (item.indexOf("MB") != -1) {
						startPos = item.indexOf("正使用");
						if (startPos != -1) {
							lastPos = item.indexOf("，", startPos);
							if (lastPos != -1) {
								// The plan name runs from after "正使用" to the first full-width
								// comma. The text after that comma is where extractQuota looks for
								// the remaining amount.
								netMap = new HashMap<String, Object>();
								itemValue = item.substring(startPos + 3,
										lastPos);
								netMap.put("name", itemValue);
								// Known plan names map to a fixed total quota string. Most checks
								// need an exact name match, while the two "套餐" substring checks
								// further down accept any name containing them.
								if ("神州行手机流量0元30M季度包（三个月）".equals(itemValue)) {
									netMap.put("netTotal", "30");
								} else if ("省内1G闲时流量（12个月）"
										.equals(itemValue)) {
									netMap.put("netTotal", "1024");
								} else if ("30M省内2G/3G流量（手机流量10元叠加包加送）"
										.equals(itemValue)) {
									netMap.put("netTotal", "30");
								} else if ("预付费手机流量10元叠加包".equals(itemValue)) {
									netMap.put("netTotal", "70");
								} else if ("手机流量10元夜间套餐（闲时）".equals(itemValue)) {
									netMap.put("netTotal", "2048");
								} else if ("动感地带新网聊卡3G手机流量500M套餐"
										.equals(itemValue)) {
									netMap.put("netTotal", "500");
								} else if ("手机流量5元套餐".equals(itemValue)) {
									netMap.put("netTotal", "30");
								} else if ("手机流量10元套餐".equals(itemValue)) {
									netMap.put("netTotal", "70");
								} else if ("手机流量20元套餐".equals(itemValue)) {
									netMap.put("netTotal", "150");
								} else if ("动感3G网聊卡19元套餐".equals(itemValue)) {
									netMap.put("netTotal", "200");
								} else if ("动感3G网聊卡29元套餐".equals(itemValue)) {
									netMap.put("netTotal", "300");
								} else if ("动感3G网聊卡39元套餐".equals(itemValue)) {
									netMap.put("netTotal", "500");
								} else if ("动感3G网聊卡49元套餐".equals(itemValue)) {
									netMap.put("netTotal", "800");
								} else if ("神州行手机流量5元叠加包".equals(itemValue)) {
									netMap.put("netTotal", "30");
								} else if ("神州行手机流量10元叠加包".equals(itemValue)) {
									netMap.put("netTotal", "70");
								} else if ("神州行手机流量20元叠加包".equals(itemValue)) {
									netMap.put("netTotal", "150");
								} else if (itemValue.indexOf("商旅套餐") != -1) {
									netMap.put("netTotal", "30");
								} else if (itemValue.indexOf("本地套餐") != -1) {
									netMap.put("netTotal", "30");
								} else if ("全球通全网统一资费上网套餐58元"
										.equals(itemValue)) {
									netMap.put("netTotal", "200");
								} else if ("全球通全网统一资费上网套餐88元"
										.equals(itemValue)) {
									netMap.put("netTotal", "300");
								} else if ("全球通全网统一资费上网套餐128元"
										.equals(itemValue)) {
									netMap.put("netTotal", "400");
								} else if ("全球通全网统一资费上网套餐158元"
										.equals(itemValue)) {
									netMap.put("netTotal", "450");
								} else if ("全球通全网统一资费上网套餐188元"
										.equals(itemValue)) {
									netMap.put("netTotal", "500");
								} else if ("全球通全网统一资费上网套餐288元"
										.equals(itemValue)) {
									netMap.put("netTotal", "750");
								} else if ("全球通全网统一资费上网套餐388元"
										.equals(itemValue)) {
									netMap.put("netTotal", "1000");
								} else if ("全球通全网统一资费上网套餐588元"
										.equals(itemValue)) {
									netMap.put("netTotal", "2000");
								} else if ("全球通全网统一资费上网套餐888元"
										.equals(itemValue)) {
									netMap.put("netTotal", "3000");
								}
								// Items whose name has no total are skipped entirely. For a name
								// mapped to "70" and a remainder "剩余45.50MB", netLave is "45.50"
								// and netUse is "70 - 45.50" formatted as "24.50".
								if (netMap.get("netTotal") != null) {
									netMap.put("netLave", extractQuota(item
											.substring(lastPos + 1)));
									netMap.put(
											"netUse",
											amountFormat.format(DownloadUtils.toDouble((String) netMap.get("netTotal"))
													- DownloadUtils
															.toDouble((String) netMap
																	.get("netLave"))));
									netList.add(new JSONObject(netMap));
								}
							}
						}
					}
					// 判断是通话信息
					if (item.indexOf("分钟") != -1) {
						startPos = item.indexOf("正使用");
						if (startPos != -1) {
							lastPos = item.indexOf("，", startPos);
							if (lastPos != -1) {
								netMap = new HashMap<String, Object>();
								itemValue = item.substring(startPos + 3,
										lastPos);
								netMap.put("name", itemValue);
								// Substring tests are tried in order and the first match wins, so
								// a name containing several of these fragments takes the earliest
								// one.
								if (itemValue.indexOf("商旅套餐58元") != -1) {
									netMap.put("callTotal", "150");
								} else if (itemValue.indexOf("商旅套餐88元") != -1) {
									netMap.put("callTotal", "350");
								} else if (itemValue.indexOf("商旅套餐128元") != -1) {
									netMap.put("callTotal", "650");
								} else if (itemValue.indexOf("商旅套餐158元") != -1) {
									netMap.put("callTotal", "900");
								} else if (itemValue.indexOf("商旅套餐188元") != -1) {
									netMap.put("callTotal", "1200");
								} else if (itemValue.indexOf("商旅套餐288元") != -1) {
									netMap.put("callTotal", "1900");
								} else if (itemValue.indexOf("商旅套餐388元") != -1) {
									netMap.put("callTotal", "2600");
								} else if (itemValue.indexOf("商旅套餐588元") != -1) {
									netMap.put("callTotal", "4000");
								} else if (itemValue.indexOf("商旅套餐888元") != -1) {
									netMap.put("callTotal", "6000");
								} else if (itemValue.indexOf("上网套餐58元") != -1) {
									netMap.put("callTotal", "50");
								} else if (itemValue.indexOf("上网套餐88元") != -1) {
									netMap.put("callTotal", "200");
								} else if (itemValue.indexOf("上网套餐128元") != -1) {
									netMap.put("callTotal", "420");
								} else if (itemValue.indexOf("上网套餐158元") != -1) {
									netMap.put("callTotal", "510");
								} else if (itemValue.indexOf("上网套餐188元") != -1) {
									netMap.put("callTotal", "600");
								} else if (itemValue.indexOf("上网套餐288元") != -1) {
									netMap.put("callTotal", "1000");
								} else if (itemValue.indexOf("上网套餐388元") != -1) {
									netMap.put("callTotal", "1400");
								} else if (itemValue.indexOf("上网套餐588元") != -1) {
									netMap.put("callTotal", "2200");
								} else if (itemValue.indexOf("上网套餐888元") != -1) {
									netMap.put("callTotal", "3600");
								} else if (itemValue.indexOf("本地套餐58元") != -1) {
									netMap.put("callTotal", "260");
								} else if (itemValue.indexOf("本地套餐88元") != -1) {
									netMap.put("callTotal", "480");
								} else if (itemValue.indexOf("本地套餐128元") != -1) {
									netMap.put("callTotal", "750");
								}
								// Used minutes are derived the same way as data: total minus the
								// amount extractQuota reads after the comma, formatted with two
								// decimals.
								if (netMap.get("callTotal") != null) {
									netMap.put("callLave", extractQuota(item
											.substring(lastPos + 1)));
									netMap.put(
											"callUse",
											amountFormat.format(DownloadUtils.toDouble((String) netMap.get("callTotal"))
													- DownloadUtils
															.toDouble((String) netMap
																	.get("callLave"))));
									callList.add(new JSONObject(netMap));
								}
							}
						}
					}
					// 判断是短信信息
					if (item.indexOf("条") != -1) {
						startPos = item.indexOf("正使用");
						if (startPos != -1) {
							lastPos = item.indexOf("，", startPos);
							if (lastPos != -1) {
								netMap = new HashMap<String, Object>();
								itemValue = item.substring(startPos + 3,
										lastPos);
								netMap.put("name", itemValue);
								// Message plans are matched by substring in order, and the first
								// hit sets the total.
								if (itemValue.indexOf("5元/月短信套餐") != -1) {
									netMap.put("smsTotal", "50");
								} else if (itemValue.indexOf("10元/月短信套餐") != -1) {
									netMap.put("smsTotal", "130");
								} else if (itemValue.indexOf("20元/月短信套餐") != -1) {
									netMap.put("smsTotal", "300");
								} else if (itemValue.indexOf("动感3G网聊卡") != -1) {
									netMap.put("smsTotal", "100");
								} else if (itemValue.indexOf("广州动感地带音乐卡19元") != -1) {
									netMap.put("smsTotal", "200");
								}
								if (netMap.get("smsTotal") != null) {
									netMap.put("smsLave", extractQuota(item
											.substring(lastPos + 1)));
									netMap.put(
											"smsUse",
											amountFormat.format(DownloadUtils.toDouble((String) netMap
													.get("smsTotal"))
													- DownloadUtils
															.toDouble((String) netMap
																	.get("smsLave"))));
									smsList.add(new JSONObject(netMap));
								}
							}
						}
					}
				}
				// TAG 流量
				if (netList.size() > 0) {
					double total = 0;
					double real = 0;
					double left = 0;
					for (JSONObject json : netList) {
						total = total + json.optDouble("netTotal", 0);
						real = real + json.optDouble("netUse", 0);
						left = left + json.optDouble("netLave", 0);
					}
					jsonMap.put("netTotal", amountFormat.format(total));
					jsonMap.put("netUse", amountFormat.format(real));
					jsonMap.put("netLave", amountFormat.format(left));
					jsonMap.put("netList", new JSONArray(netList));
				}
				// TAG 通话
				if (callList.size() > 0) {
					// Call and message sums use optInt with a default of 0 and are stored as plain
					// integers, unlike the data sums.
					int total = 0;
					int real = 0;
					int left = 0;
					for (JSONObject json : callList) {
						total = total + json.optInt("callTotal", 0);
						real = real + json.optInt("callUse", 0);
						left = left + json.optInt("callLave", 0);
					}
					jsonMap.put("callTotal", total);
					jsonMap.put("callUse", real);
					jsonMap.put("callLave", left);
					jsonMap.put("callList", new JSONArray(callList));
				}
				// TAG 短信
				if (smsList.size() > 0) {
					int total = 0;
					int real = 0;
					int left = 0;
					for (JSONObject json : smsList) {
						total = total + json.optInt("smsTotal", 0);
						real = real + json.optInt("smsUse", 0);
						left = left + json.optInt("smsLave", 0);
					}
					jsonMap.put("smsTotal", total);
					jsonMap.put("smsUse", real);
					jsonMap.put("smsLave", left);
					jsonMap.put("smsList", new JSONArray(smsList));
				}
			}
			// With a marker present but no "以上信息仅供参考" after it, this is an empty object.
			return new JSONObject(jsonMap);
		}

		return null;
	}

	/**
	 * 解析包月类增值业务使用情况
	 */
	public JSONObject parseBizList(String text) {
		JSONObject jsonObject = null;
		// A fixed parenthesized suffix is removed first, so it cannot become part of a service
		// name or price.
		text = text.replace("(中国移动通信集团广东有限公司)", "");
		String needle = "除套餐内包含的业务外，您正在使用的包月类增值业务有：";
		int startPos = text.indexOf(needle);
		if (startPos != -1) {
			// The presence of "业务:" selects the format whose item markers are one or two digits
			// followed by a space. Otherwise markers end with "、" and the search below starts from
			// index -1, which indexOf treats as 0.
			int ind = text.indexOf("业务:", startPos);
			if (ind != -1) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Entries whose closing ";" lies at or past this end marker, or past the text's
				// end when the marker is missing, are not recorded.
				int over = text.indexOf("回复“业务序号”取消对应业务");
				if (over == -1) {
					over = text.length();
				}
				// Markers are collected from the whole text and then visited in order. Each next
				// marker is searched from the previous ";", so a marker that does not reappear
				// there ends the loop.
				List<String> items = DownloadUtils.findAllMatches(text, "\\d{1,2} ");
				if (items != null && items.size() > 0) {
					int count = 0;
					int free = 0;
					String item = items.get(count);
					int tempIndex = text.indexOf(item, ind);
					List<JSONObject> values = new ArrayList<JSONObject>();
					while (tempIndex != -1) {
						int tag = text.indexOf(";", tempIndex);
						if (tag != -1) {
							// The count still rises for a marker skipped here, so "total" counts
							// visited markers, not recorded entries.
							if (tag < over) {
								// The entry text lies between the end of the marker and the next
								// ASCII ";". A single comma splits it into name and price.
								String detail = text.substring(tempIndex + item.length(), tag);
								String[] values_ = detail.split(",");
								Map<String, Object> mapDetail = new HashMap<String, Object>();
								mapDetail.put("index", count + 1);
								if (values_.length == 2) {
									// "免费" counts as price 0. Otherwise the first "N元/月" amount is
									// kept without its unit, and the value becomes null when no
									// such amount exists.
									if (values_[1].contains("免费")) {
										values_[1] = "0";
									} else {
										values_[1] = DownloadUtils.findFirstMatch(values_[1], "\\d+(\\.\\d+)*元/月");
										if (values_[1] != null) {
											values_[1] = values_[1].replace("元/月", "");
										}
									}
									mapDetail.put("name", values_[0]);
									mapDetail.put("value", values_[1]);
									// An entry counts as free when its price is "0" or "0.00", or
									// when it is not exactly name-comma-price. For example, "1
									// A,5元/月;2 B,免费;" gives values "5" and "0", total 2 and free
									// 1.
									if (values_[1] != null && (values_[1].equals("0") || values_[1].equals("0.00"))) {
										free++;
									}
								} else {
									mapDetail.put("name", values_[0]);
									mapDetail.put("value", "");
									free++;
								}
								// This replaces the positional index with the number in the
								// marker.
								String index = DownloadUtils.findFirstMatch(items.get(count), "\\d+");
								mapDetail.put("index", DownloadUtils.toInt(index));
								values.add(new JSONObject(mapDetail));
							}
						} else {
							// With no further ";", the loop stops without counting the current
							// marker.
							break;
						}
						count++;
						if (count < items.size()) {
							item = items.get(count);
							// Searching from the previous ";" keeps each marker after the entry it
							// follows.
							tempIndex = text.indexOf(item, tag);
						} else {
							tempIndex = -1;
						}
					}
					map.put("total", count);
					map.put("free", free);
					map.put("bizs", new JSONArray(values));
					jsonObject = new JSONObject(map);
				}
			} else {
				// 序号以“、”分隔的格式
				Map<String, Object> map = new HashMap<String, Object>();
				// This format uses a shorter end marker, but it plays the same role as in the
				// space-marker branch.
				int over = text.indexOf("回复“业务序号”");
				if (over == -1) {
					over = text.length();
				}
				List<String> items = DownloadUtils.findAllMatches(text, "\\d{1,2}、");
				if (items != null && items.size() > 0) {
					int count = 0;
					int free = 0;
					String item = items.get(count);
					int tempIndex = text.indexOf(item, ind);
					List<JSONObject> values = new ArrayList<JSONObject>();
					while (tempIndex != -1) {
						int tag = text.indexOf(";", tempIndex);
						if (tag != -1) {
							if (tag < over) {
								String detail = text.substring(tempIndex + item.length(), tag);
								String[] values_ = detail.split(",");
								Map<String, Object> mapDetail = new HashMap<String, Object>();
								mapDetail.put("index", count + 1);
								if (values_.length == 2) {
									if (values_[1].contains("免费")) {
										values_[1] = "0";
									} else {
										values_[1] = DownloadUtils.findFirstMatch(values_[1], "\\d+(\\.\\d+)*元/月");
										if (values_[1] != null) {
											values_[1] = values_[1].replace("元/月", "");
										}
									}
									mapDetail.put("name", values_[0]);
									mapDetail.put("value", values_[1]);
									if (values_[1] != null && (values_[1].equals("0") || values_[1].equals("0.00"))) {
										free++;
									}
								} else {
									mapDetail.put("name", values_[0]);
									mapDetail.put("value", "");
									free++;
								}
								String index = DownloadUtils.findFirstMatch(items.get(count), "\\d+");
								mapDetail.put("index", DownloadUtils.toInt(index));
								values.add(new JSONObject(mapDetail));
							}
						} else {
							break;
						}
						count++;
						if (count < items.size()) {
							item = items.get(count);
							tempIndex = text.indexOf(item, tag);
						} else {
							tempIndex = -1;
						}
					}
					map.put("total", count);
					map.put("free", free);
					map.put("bizs", new JSONArray(values));
					jsonObject = new JSONObject(map);
				}
			}
		} else {
			// A no-services reply yields zero counts. A text with neither reply marker gives null.
			int ind = text.indexOf("您未使用包月类增值业务");
			if (ind != -1) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("total", 0);
				map.put("free", 0);
				map.put("bizs", null);
				jsonObject = new JSONObject(map);
			}
		}
		return jsonObject;
	}

	/**
	 * Reads the points total after either 12-character marker up to the next "。". The ordinary
	 * points marker is checked first, and a marker without a following "。" gives null.
	 */
	public JSONObject parseScore(String text) {
		JSONObject jsonObject = null;
		Map<String, String> jsonMap = new HashMap<String, String>();
		int startPos = text.indexOf("您当前可用积分累计总额为");
		if (startPos != -1) {
			int lastPos = text.indexOf("。", startPos);
			if (lastPos != -1) {
				jsonMap.put("score",
						text.substring(startPos + 12, lastPos));
				jsonObject = new JSONObject(jsonMap);
			}
		} else if (text.indexOf("您当前可用M值累计总额为") != -1) {
			startPos = text.indexOf("您当前可用M值累计总额为");
			int lastPos = text.indexOf("。", startPos);
			if (lastPos != -1) {
				jsonMap.put("score",
						text.substring(startPos + 12, lastPos));
				jsonObject = new JSONObject(jsonMap);
			}
		}
		return jsonObject;
	}
}

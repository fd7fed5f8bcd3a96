/*
 * Turns the Chinese text of account SMS replies into JSONObjects. Each public method looks for a
 * fixed marker phrase, cuts the labels and numbers after it with indexOf and substring, and
 * returns null when the marker is absent. The methods share no mutable state, so they can be
 * called in any order: the amount pattern, the brand list and the two-decimal formatter are set
 * when the object is built and are only read afterwards. findAmount serves the monthly and
 * settlement parsers, while the usage parser sorts each sentence into data, SMS, voice or WLAN and
 * sums each group.
 */
package com.ixrara.ixnovia.bill;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixrara.util.DownloadUtils;

public class BillParser7 {

	/**
	 * Type codes for parseUsageDetails; its switch matches the literals 1 to 4 rather than these
	 * fields, so their values must stay in step with those cases.
	 */
	private static int netType = 1;
	private static int smsType = 2;
	private static int callType = 3;
	private static int wlanType = 4;
	
	/**
	 * Checked in array order by parseTariff; the first name contained in the tariff name is the
	 * one stored.
	 */
	private String[] baseNames = null;
	/**
	 * Needs one to five integer digits, a dot, exactly two decimals and 元, so "语音费12.50元" yields
	 * "12.50元", while "12.5元" does not match.
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");//元获取匹配项
	
	/**
	 * Always prints two decimals, e.g. 200.5 becomes "200.50".
	 */
	private DecimalFormat decimalFormat = null;

	public BillParser7() {
		baseNames = new String[] { "全球通", "动感地带", "神州行" };
		decimalFormat = new DecimalFormat("0.00");
	}

	/**
	 * Returns the first amount with its 元 suffix, or null for null content or no match; callers
	 * use the returned text to find where the label before the amount ends.
	 */
	private String findAmount(String content) {
		String res = null;
		if (content != null) {
			Matcher matcher = amountPattern.matcher(content);
			if (matcher.find()) {
				res = matcher.group();
			}
		}
		return res;
	}

	/**
	 * The tariff name runs from the marker to the next full-width comma, and everything after that
	 * comma becomes tariffInfo; baseName is set only when a known brand appears in the name.
	 */
	public JSONObject parseTariff(String content) {
		JSONObject servFees = null;
		int index = content.indexOf("您的主套餐为");
		int end;
		if (index != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			end = content.indexOf("，", index);
			String tariffName = content.substring(index + 6, end);//6，不返回'您的主套餐为'
			bills.put("tariffName", tariffName);
			bills.put("tariffInfo", content.substring(end + 1));
			if (!DownloadUtils.isEmpty(tariffName)) {
				for (String baseName : baseNames) {
					if (tariffName.contains(baseName)) {
						bills.put("baseName", baseName);
						break;
					}
				}
			}
			servFees = new JSONObject(bills);
		}
		return servFees;
	}

	/**
	 * A year of zero or less returns null before the content is read, and the five-month-limit
	 * reply gives an object holding only errmsg.
	 */
	public JSONObject parseMonthlyBill(String content, int year, int month) {
		JSONObject servFees = null;
		if (year <= 0) {
			return servFees;
		}
		if (content.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			bills.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
			servFees = new JSONObject(bills);
			return servFees;
		}
		StringBuffer sbPrifix = new StringBuffer();
		// Months below 10 are zero-padded, e.g. 3 gives "03" and 11 stays "11", so the marker only
		// matches replies that use the padded form.
		sbPrifix.append(year).append("年")
				.append(month < 10 ? "0" + month : month).append("月账单总额为");
		String prefix = sbPrifix.toString();
		int index = content.indexOf(prefix);
		int end;
		if (index != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			StringBuffer sb = new StringBuffer();
			sb.append(year).append("年")
					.append(month < 10 ? "0" + month : month).append("月");
			bills.put("month", sb.toString());
			bills.put("year_int", year);
			bills.put("month_int", month);

			// The total is the raw text between the prefix and the first 元 after it.
			end = content.indexOf("元", index);
			bills.put("total", content.substring(index + prefix.length(), end));

			index = content.indexOf("其中", end);
			List<JSONObject> items = new ArrayList<JSONObject>();
			if (index != -1) {
				end = content.indexOf("。", index);
				// A clause with an amount becomes one item whose name is the text before the
				// amount and whose value has 元 removed, e.g. "套餐费38.00元" gives name "套餐费" and
				// value "38.00"; clauses without an amount are dropped.
				for (String s : content.substring(index + 3, end).split("，")) {
					String item = findAmount(s);
					if (!DownloadUtils.isEmpty(item)) {
						Map<String, String> bill = new HashMap<String, String>();
						bill.put("name", s.substring(0, s.indexOf(item)));
						bill.put("value", item.replace("元", ""));
						items.add(new JSONObject(bill));
					}
				}
			}
			// items is always written, as an empty array when no breakdown was found.
			bills.put("items", new JSONArray(items));
			servFees = new JSONObject(bills);
		}
		return servFees;
	}
	
	/**
	 * use always comes from the unbilled phrase; balance and items are added only when the
	 * total-deposit phrase follows, and the second item only when the dedicated-deposit phrase
	 * follows as well.
	 */
	public JSONObject parseUnbilled(String content) {
		JSONObject servFees = null;
		int index = content.indexOf("未出账话费为");
		int end;
		int startIndex;
		if (index != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			end = content.indexOf("元", index);
			bills.put("use", content.substring(index + "未出账话费为".length(), end));

			String preRemain = "可用预存款总额为";
			// Searching from end makes each phrase count only when it comes after the one before
			// it.
			int nextIndex = content.indexOf(preRemain, end);
			if (nextIndex != -1) {
				startIndex = nextIndex + preRemain.length();
				end = content.indexOf("元", nextIndex);
				bills.put("balance", content.substring(startIndex, end));

				preRemain = "普通预存款为";
				startIndex = content.indexOf(preRemain, end);
				end = content.indexOf("元", startIndex);
				List<JSONObject> items = new ArrayList<JSONObject>();
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("name", "普通话费余额");
				item.put("value", content.substring(startIndex + preRemain.length(), end));
				items.add(new JSONObject(item));
				
				preRemain = "专用预存款为";
				nextIndex = content.indexOf(preRemain, end);
				if (nextIndex != -1) {
					startIndex = nextIndex + preRemain.length();
					end = content.indexOf("元", nextIndex);
					Map<String, Object> item2 = new HashMap<String, Object>();
					item2.put("name", "专项预存可用余额");
					item2.put("value", content.substring(startIndex, end));
					items.add(new JSONObject(item2));
				}
				
				bills.put("items", new JSONArray(items));
			}
			servFees = new JSONObject(bills);
		}
		return servFees;
	}

	/**
	 * The marker uses the current calendar year and a month that is not padded (Calendar months
	 * start at 0, so index 2 gives "3月"), so only a reply for the current month is parsed.
	 */
	public JSONObject parseSettlementBill(String content) {
		JSONObject servFees = null;
		Calendar c = Calendar.getInstance();
		int index = content.indexOf("结算时间" + c.get(Calendar.YEAR) + "年"
				+ (c.get(Calendar.MONTH) + 1) + "月");
		if (index != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			int i = content.indexOf("您的话费为", index);
			int end = content.indexOf("元", i);
			bills.put("total", content.substring(i + "您的话费为".length(), end));

			i = content.indexOf("其中", end);
			if (i != -1) {
				end = content.indexOf("。", i);
				// Clauses here are split on the ASCII comma, the value keeps its 元 suffix, and
				// every 为 is stripped from the name.
				String[] items = content.substring(i + 2, end).split(",");
				if (items.length > 0) {
					List<JSONObject> views = new ArrayList<JSONObject>();
					for (String s : items) {
						String item = findAmount(s);
						if (item != null) {
							Map<String, Object> view = new HashMap<String, Object>();
							String name = s.substring(0, s.indexOf(item))
									.replace("为", "");
							view.put("name", name);
							view.put("value", item);
							views.add(new JSONObject(view));
						}
					}
					bills.put("items", new JSONArray(views));
				}
			}
			servFees = new JSONObject(bills);
		}
		return servFees;
	}

	/**
	 * The text after the marker is split on full-width periods, and each sentence of the form
	 * "title：parts" becomes one usage entry when the title keywords give it a type.
	 */
	public JSONObject parseUsageDetails(String content) {
		JSONObject servFees = null;
		int index = content.indexOf("您各项套餐的消费情况如下");
		if (index != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			String[] details = (content.substring(index + 13)).split("。");
			if (details != null && details.length > 0) {
				String total = null;
				String use = null;
				String lave = null;

				String unit = null;
				// The type comes from keywords in the title, and the unit chosen with it is the
				// suffix the number regex below must end with.
				int type;// 1-网络流量 2-短信 3-语音 4-WLAN
				List<JSONObject> netTypeList = new ArrayList<JSONObject>();
				List<JSONObject> wlanTypeList = new ArrayList<JSONObject>();
				List<JSONObject> callTypeList = new ArrayList<JSONObject>();
				List<JSONObject> smsTypeList = new ArrayList<JSONObject>();

				for (String detail : details) {
					if (DownloadUtils.isEmpty(detail) || !detail.contains("：")) {
						continue;
					}
					String[] titles = detail.split("：");
					if (titles == null || titles.length != 2) {
						continue;
					}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", titles[0]);
					String[] temp = titles[1].split("，");
					// The checks run in order, so a title that holds both a data keyword and 短信
					// counts as data; unmatched non-WLAN titles get type 0.
					if (titles[0].contains("上网") || titles[0].contains("流量")) {
						type = netType;
						unit = "兆";
					} else if (titles[0].contains("短信")) {
						type = smsType;
						unit = "条";
					} else if (titles[0].contains("语音") || titles[0].contains("通话")) {
						type = callType;
						unit = "分钟";
					} else {
						if (titles[0].toLowerCase().contains("wlan")) {
							type = wlanType;
							unit = "分钟";
						} else {
							type = 0;
							unit = "分钟";
						}
					}
					// use and lave start afresh for each sentence, and every branch below assigns
					// total too, so no value carries over from the previous entry.
					use = null;
					lave = null;
					if (temp == null || temp.length <= 0) {
						total = null;
						use = null;
						lave = null;
					} else {
						for (String s : temp) {
							if (DownloadUtils.isEmpty(s)) {
								continue;
							}
							if (s.contains("已使用")) {
								use = DownloadUtils.findFirstMatch(s, "\\d+(.\\d+)*" + unit);
							} else if (s.contains("剩余") || s.contains("未使用")) {
								lave = DownloadUtils.findFirstMatch(s, "\\d+(.\\d+)*+" + unit);
							}
						}
						// With both parts present, total is use plus remaining: data is summed as
						// doubles and formatted, e.g. "120.50兆" and "79.50兆" give "200.00", and
						// other units are summed as ints, e.g. 30 and 70 give "100". With only the
						// remaining amount, use becomes "0" and total equals it; otherwise total
						// is null.
						if (!DownloadUtils.isEmpty(lave) && !DownloadUtils.isEmpty(use)) {
							use = use.replace(unit, "");
							lave = lave.replace(unit, "");
							if (unit.equals("兆")) {
								total = decimalFormat.format(Double.parseDouble(use)+ Double.parseDouble(lave));
							} else {
								total = String.valueOf(Integer.parseInt(use.replace(unit, ""))
												+ Integer.parseInt(lave.replace(unit, "")));
							}
						} else if (DownloadUtils.isEmpty(use) && !DownloadUtils.isEmpty(lave)) {
							use = "0";
							lave = total = lave.replace(unit, "");
						} else {
							total = null;
						}
					}
					// Type 0 entries fall to default and are dropped.
					switch (type) {
					case 1:
						if (titles[0].contains("TD")) {
							map.put("attr", "TD");
						} else if (titles[0].contains("闲时")) {
							map.put("attr", "night");
						}
						map.put("netTotal", total);
						map.put("netLave", lave);
						map.put("netUse", use);
						netTypeList.add(new JSONObject(map));
						break;
					case 2:
						map.put("smsTotal", total);
						map.put("smsLave", lave);
						map.put("smsUse", use);
						smsTypeList.add(new JSONObject(map));
						break;
					case 3:
						map.put("callTotal", total);
						map.put("callLave", lave);
						map.put("callUse", use);
						callTypeList.add(new JSONObject(map));
						break;
					case 4:
						map.put("wlanTotal", total);
						map.put("wlanLave", lave);
						map.put("wlanUse", use);
						wlanTypeList.add(new JSONObject(map));
						break;
					default:
						break;
					}
				}
				// Each group's fields are summed into top-level totals; optInt and optDouble read
				// the stored strings and count missing or null values as 0, e.g. two voice entries
				// of "100" and "50" give callTotal 150.
				if (wlanTypeList.size() > 0) {
					int sumTotal = 0;
					int sumUse = 0;
					int sumLave = 0;
					String sumUnit = "分钟";
					for (JSONObject map : wlanTypeList) {
						sumTotal += map.optInt("wlanTotal", 0);
						sumUse += map.optInt("wlanUse", 0);
						sumLave += map.optInt("wlanLave", 0);
						sumUnit = map.optString("wlanUnit", "分钟");
					}
					bills.put("wlanTotal", sumTotal);
					bills.put("wlanUse", sumUse);
					bills.put("wlanLave", sumLave);
					bills.put("wlanUnit", sumUnit);
					bills.put("wlanList", new JSONArray(wlanTypeList));
				}
				if (netTypeList.size() > 0) {
					double sumTotal = 0;
					double sumUse = 0;
					double sumLave = 0;
					for (JSONObject map : netTypeList) {
						sumTotal += map.optDouble("netTotal", 0);
						sumUse += map.optDouble("netUse", 0);
						sumLave += map.optDouble("netLave", 0);
					}
					// Data sums keep decimals and are formatted to two places, unlike the integer
					// sums of the other groups.
					bills.put("netTotal",decimalFormat.format(sumTotal));
					bills.put("netUse", decimalFormat.format(sumUse));
					bills.put("netLave", decimalFormat.format(sumLave));
					bills.put("netList", new JSONArray(netTypeList));
				}
				if (callTypeList.size() > 0) {
					int sumTotal = 0;
					int sumUse = 0;
					int sumLave = 0;
					for (JSONObject map : callTypeList) {
						sumTotal += map.optInt("callTotal", 0);
						sumUse += map.optInt("callUse", 0);
						sumLave += map.optInt("callLave", 0);
					}
					bills.put("callTotal", sumTotal);
					bills.put("callUse", sumUse);
					bills.put("callLave", sumLave);
					bills.put("callList", new JSONArray(callTypeList));
				}
				if (smsTypeList.size() > 0) {
					int sumTotal = 0;
					int sumUse = 0;
					int sumLave = 0;
					for (JSONObject map : smsTypeList) {
						sumTotal += map.optInt("smsTotal", 0);
						sumUse += map.optInt("smsUse", 0);
						sumLave += map.optInt("smsLave", 0);
					}
					bills.put("smsTotal", sumTotal);
					bills.put("smsUse", sumUse);
					bills.put("smsLave", sumLave);
					bills.put("smsList", new JSONArray(smsTypeList));
				}
			}
			servFees = new JSONObject(bills);
		} else if (content.indexOf("您现在没有可用的短信") != -1) {
			servFees = new JSONObject();
		}
		return servFees;
	}

	/**
	 * Each item starts after a 、 and ends at the next ；. Once that ； lies at or past the
	 * unsubscribe hint (or the text end when the hint is absent), the last item is cut at 。
	 * instead and the loop stops. count numbers the items from 1, and free counts items whose
	 * value is "0" or "0.0".
	 */
	public JSONObject parsePackageServices(String content) {
		JSONObject servFees = null;
		if (content.indexOf("您正在使用的包月业务有") != -1
				|| content.indexOf("您订购的套餐外包月增值业务有") != -1) {
			int start = content.indexOf("您正在使用的包月业务有");
			int end = content.indexOf("如您需退订单个");
			Map<String, Object> bills = new HashMap<String, Object>();

			if (end == -1) {
				end = content.length();
			}
			int free = 0;
			int i = content.indexOf("、", start);
			int count = 0;
			List<JSONObject> list = new ArrayList<JSONObject>();

			while (i != -1) {
				int next = content.indexOf("；", i);
				if (next != -1) {
					count++;
					String item;
					Map<String, Object> view = null;
					if (next >= end) {
						// 已经到最后一条
						next = content.indexOf("。", i);
						if (next == -1) {
							break;
						}
						item = content.substring(i + 1, next);
						view = new HashMap<String, Object>();
						view.put("index", count);
						// The same extraction appears in both branches: the name is the text
						// before the amount, and the value is the amount without 元.
						String val = DownloadUtils.findFirstMatch(item, "\\d+(.\\d+)*元");
						if (!DownloadUtils.isEmpty(val)) {
							view.put("name", item.substring(0, item.indexOf(val)));
							val = val.replace("元", "");
							view.put("value", val);
							if (val.equals("0") || val.equals("0.0")) {
								free++;
							}
						}
						list.add(new JSONObject(view));
						break;
					} 
					item = content.substring(i + 1, next);
					view = new HashMap<String, Object>();
					view.put("index", count);
					String val = DownloadUtils.findFirstMatch(item, "\\d+(.\\d+)*元");
					if (!DownloadUtils.isEmpty(val)) {
						view.put("name", item.substring(0, item.indexOf(val)));
						val = val.replace("元", "");
						view.put("value", val);
						if (val.equals("0") || val.equals("0.0")) {
							free++;
						}
					}
					list.add(new JSONObject(view));
					i = content.indexOf("、", i + 1);
				} else {
					break;
				}
			}
			// total is the number of items found, including those with no amount.
			bills.put("total", count);
			bills.put("free", free);
			bills.put("bizs", new JSONArray(list));
			servFees = new JSONObject(bills);
		} else if (content.indexOf("未使用其他包月类增值业务") != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			bills.put("total", 0);
			bills.put("free", 0);
			bills.put("bizs", null);
			servFees = new JSONObject(bills);
		}
		return servFees;
	}
	
	/**
	 * The score is the raw text between the marker and the next full-width comma.
	 */
	public JSONObject parseScore(String content) {
		JSONObject servFees = null;
		int index = content.indexOf("当前可兑换积分为");
		if (index != -1) {
			Map<String, Object> bills = new HashMap<String, Object>();
			int end = content.indexOf("，", index);
			bills.put("score", content.substring(index + "当前可兑换积分为".length(), end));
			servFees = new JSONObject(bills);
		}
		return servFees;
	}
}

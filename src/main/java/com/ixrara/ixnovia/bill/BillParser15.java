/*
 * Extracts billing figures from the Chinese text replies of a phone-account query and returns each
 * set as an org.json JSONObject: tariff and brand, monthly bill, balance, fee summary, remaining
 * allowances, value-added services and points score. Each public parse method takes the whole
 * reply on its own. It finds fixed Chinese marker phrases with indexOf and cuts the values between
 * them with substring and DownloadUtils regex matches. The only shared state is the brand list and
 * the two-decimal format set up in the constructor, which the methods read but never change, so
 * they can be called in any order. Most methods return null when their marker phrase is absent.
 */
package com.ixrara.ixnovia.bill;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixrara.util.DownloadUtils;

/**
 * 解析手机客户端查询匹配的结果,包括:
 * <ol>
 * <li> 余额 <li>套餐余量 <li>套餐费用构成 <li>套餐资费 <li>增值业务
 * </ol>
 * 
 */
public class BillParser15 {
	private String[] brandNames = null;
	private Pattern amountPattern = null;
	private DecimalFormat decimalFormat = null;

	public BillParser15() {
		brandNames = new String[] { "全球通", "动感地带", "神州行" };
		amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
		// Two-decimal format used for converted and summed data amounts, e.g. 1748 becomes
		// "1748.00".
		decimalFormat = new DecimalFormat("0.00");
	}

	/**
	 * 解析套餐信息
	 */
	public JSONObject parseTariffInfo(String resultText) {
		JSONObject jsonObj = null;
		final String FLAG_TARIFF_PRE = "品牌资费及已开通业务如下";
		String tariffName = null;
		String tariffInfo = null;
		String baseName = null;

		// Always returns an object, which stays empty without the marker or without a fullwidth
		// comma after the "1." item. Example: "...如下：1.全球通88元套餐基础资费[必]:...，" gives tariffName
		// "全球通88元套餐" and baseName "全球通", while tariffInfo keeps all text from "1." to the end of
		// the reply.
		int startFlagIndex = resultText.indexOf(FLAG_TARIFF_PRE);
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (startFlagIndex != -1) {
			int startName = resultText.indexOf("1.", startFlagIndex);
			int endName = resultText.indexOf("，", startName);
			if (endName != -1) {
				tariffInfo = resultText.substring(startName);
				map.put("tariffInfo", tariffInfo);
				// +2 skips the "1." prefix; the name segment runs to the first fullwidth comma
				// after it.
				String name = resultText.substring(startName + 2, endName);
				if (!DownloadUtils.isEmpty(name)) {
					// The tariff name is cut before "基础资费", or before "[必]:" if that is absent;
					// with neither, the whole segment is used.
					int tmpStart = name.indexOf("基础资费");
					if (tmpStart == -1) {
						tmpStart = name.indexOf("[必]:");
					}
					if (tmpStart != -1) {
						tariffName = name.substring(0, tmpStart);
					} else {
						tariffName = name;
					}
					// 品牌名称
					for (String brandName : brandNames) {
						if (name.contains(brandName)) {
							baseName = brandName;
							map.put("baseName", baseName);
						}
					}
					map.put("tariffName", tariffName);
				}
			}
		}
		jsonObj = new JSONObject(map);
		return jsonObj;
	}

	/**
	 * 解析月度账单
	 */
	public JSONObject parseMonthlyBill(String resultText, int year, int month) {
		JSONObject jsonObj = null;
		String separator = ", ";
		String FLAG_NOT_FOUND = "没有查询到您的账单";
		int separatorLength = 2;
		String FLAG_ITEM_NAME = "其中";
		String FLAG_ITEM_VALUE = "元";
		String FLAGE_TOTAL = "费用合计";
		int totalFlagLength = 4;
		String[] resultArr = null;
		String newLine = "。";
		HashMap<String, Object> map = null;
		List<JSONObject> items = null;
		String monthlyStr = null;
		// Returns null for a non-positive year, and also when the reply lacks "期间费用合计"; the
		// not-found notice instead yields an object holding only errmsg.
		if (year <= 0) // 不合法的账期
			return jsonObj;
		int flagStart = resultText.indexOf(FLAG_NOT_FOUND);
		if (flagStart != -1) {
			// 未查询到账单
			map = new HashMap<String, Object>();
			StringBuffer unknownPhone = new StringBuffer();
			unknownPhone.append("尊敬的客户,没有查询到您的账单。");
			map.put("errmsg", unknownPhone.toString());
			jsonObj = new JSONObject(map);
			return jsonObj;
		}
		flagStart = resultText.indexOf("期间费用合计");
		if (flagStart == -1) {
			return jsonObj;
		}
		map = new HashMap<String, Object>();
		// 账期
		StringBuffer monthlyBuf = new StringBuffer();
		// Month is zero-padded: month 3 gives "03月" and month 11 gives "11月"; the raw year and
		// month are also stored as integers.
		monthlyBuf.append(year).append("年").append((month < 10 ? ("0" + month) : month)).append("月");
		monthlyStr = monthlyBuf.toString();
		map.put("month", monthlyStr);
		map.put("year_int", year);
		map.put("month_int", month);

		int origin = -1;
		String tmp = null;
		// 合计
		int flagTotalStart = resultText.indexOf(FLAGE_TOTAL);
		// Always true once "期间费用合计" was found, since that phrase contains "费用合计". The total is the
		// text between the 4-character marker and the next "元", e.g. "费用合计58.00元" gives "58.00".
		if (flagTotalStart != -1) {
			int end = resultText.indexOf(FLAG_ITEM_VALUE, flagTotalStart);
			String value = resultText.substring(flagTotalStart + totalFlagLength, end);
			map.put("total", value);
			// 账目细节
			origin = end;
			// Details follow "其中" after the total. The list ends at the first ", " (comma plus
			// space), or otherwise at the first "。", while items inside it are split on a bare
			// ",". Example: "其中月租费18.00元,通话费40.00元。" gives items 月租费/18.00 and 通话费/40.00.
			int start = resultText.indexOf(FLAG_ITEM_NAME, origin);
			if (start != -1) {
				// 以", "或者"。"作为结束标志分隔符
				int end1 = resultText.indexOf(separator, start);
				if ((end1 == -1)) {
					end1 = resultText.indexOf(newLine, start);
				}
				tmp = resultText.substring(start + separatorLength, end1);
				if (!DownloadUtils.isEmpty(tmp)) {
					items = new ArrayList<JSONObject>();
					resultArr = tmp.split(",");
					for (String str : resultArr) {
						// The amount is the first number followed by 元 (the regex dot matches any
						// character). The name is everything before it with asterisks removed, and
						// pieces without an amount are skipped.
						tmp = DownloadUtils.findFirstMatch(str, "\\d+(.\\d+)*元");
						if (!DownloadUtils.isEmpty(tmp)) {
							HashMap<String, Object> mapItem = new HashMap<String, Object>();
							JSONObject jsonItem;
							int count = str.indexOf(tmp);
							mapItem.put("name", str.substring(0, count).replace("*", ""));
							mapItem.put("value", tmp.replace(FLAG_ITEM_VALUE, ""));
							jsonItem = new JSONObject(mapItem);
							items.add(jsonItem);
						}
					}
					// items is written only when the text after "其中" is non-empty, and it may be
					// an empty array if no piece held an amount.
					map.put("items", new JSONArray(items));
				}
			}
			jsonObj = new JSONObject(map);
		}
		return jsonObj;
	}

	/**
	 * 解析余额
	 */
	public JSONObject parseBalance(String resultText) {
		JSONObject jsonObj = null;
		String FLAG = "您的话费余额是";
		String separator = "元";
		// 7 is the length of FLAG, so the value starts right after the marker.
		int separatorLength = 7;
		String resultStr = null;
		int flagStart = resultText.indexOf(FLAG);
		HashMap<String, Object> map = null;
		List<JSONObject> items = null;
		if (flagStart != -1) {
			map = new HashMap<String, Object>();
			int length = separatorLength;
			int end = resultText.indexOf(separator, flagStart);
			// Balance is the text up to the next "元": "您的话费余额是12.50元" gives "12.50", which is also
			// stored as a single item named 普通话费余额. An empty value leaves an object with no keys,
			// and a missing marker returns null.
			resultStr = resultText.substring(flagStart + length, end);
			if (!DownloadUtils.isEmpty(resultStr)) {
				map.put("balance", resultStr);
				items = new ArrayList<JSONObject>();
				HashMap<String, Object> mapItem = new HashMap<String, Object>();
				mapItem.put("name", "普通话费余额");
				mapItem.put("value", resultStr);
				JSONObject jsonItem = new JSONObject(mapItem);
				items.add(jsonItem);
				map.put("items", new JSONArray(items));
			}
			jsonObj = new JSONObject(map);
		}
		return jsonObj;
	}

	/**
	 * 解析账单概要
	 */
	public JSONObject parseFeeSummary(String resultText) {
		JSONObject jsonObj = null;
		String separator = ", ";
		String FLAG_ITEM_NAME = "其中";
		String FLAG_ITEM_VALUE = "元";
		String FLAGE_TOTAL = "费用合计";
		int totalFlagLength = 4;
		String[] resultArr = null;
		String newLine = "。";
		HashMap<String, Object> map = null;
		List<JSONObject> items = null;
		// Same total and item extraction as parseMonthlyBill, but without the period fields or the
		// not-found check; returns null only when "费用合计" is absent.
		int totalStart = resultText.indexOf(FLAGE_TOTAL);
		if (totalStart == -1) {
			return jsonObj;
		}
		map = new HashMap<String, Object>();
		// 合计
		int end = resultText.indexOf(FLAG_ITEM_VALUE, totalStart);
		String value = resultText.substring(totalStart + totalFlagLength, end);
		map.put("total", value);
		// 账目细节

		int origin = end;
		int start = resultText.indexOf(FLAG_ITEM_NAME, origin);
		String tmp = null;// 临时存储
		if (start != -1) {
			// 以", "或者"。"作为结束标志分隔符
			int end1 = resultText.indexOf(separator, start);
			if ((end1 == -1)) {
				end1 = resultText.indexOf(newLine, start);
			}
			// 2 is the length of "其中".
			tmp = resultText.substring(start + 2, end1);
			if (!DownloadUtils.isEmpty(tmp)) {
				items = new ArrayList<JSONObject>();
				resultArr = tmp.split(",");
				for (String str : resultArr) {
					tmp = DownloadUtils.findFirstMatch(str, "\\d+(.\\d+)*元");
					if (!DownloadUtils.isEmpty(tmp)) {
						HashMap<String, Object> mapItem = new HashMap<String, Object>();
						JSONObject jsonItem;
						int count = str.indexOf(tmp);
						mapItem.put("name", str.substring(0, count).replace("*", ""));
						mapItem.put("value", tmp.replace(FLAG_ITEM_VALUE, ""));
						jsonItem = new JSONObject(mapItem);
						items.add(jsonItem);
					}
				}
				map.put("items", new JSONArray(items));
			}
		}
		jsonObj = new JSONObject(map);
		return jsonObj;
	}

	/**
	 * 解析套餐内剩余使用情况
	 */
	public JSONObject parseRemainingUsage(String resultText) {
		JSONObject jsonResult = null;
		List<JSONObject> smsList = new ArrayList<JSONObject>();
		List<JSONObject> callList = new ArrayList<JSONObject>();
		List<JSONObject> netList = new ArrayList<JSONObject>();
		JSONObject jsonObjUsage = null;
		HashMap<String, Object> mapUsage = null;
		final int TYPE_WLAN = 1;
		final String TYPE_STR_WLAN = "WLAN";
		final int TYPE_SMS = 2;
		final String TYPE_STR_SMS = "短信";
		final int TYPE_CALL = 3;
		final int TYPE_GPRS = 4;
		final String TYPE_STR_GPRS1 = "流量";
		final String TYPE_STR_GPRS2 = "GPRS";
		final String TYPE_ATTR_NIGHT1 = "夜间";
		final String TYPE_ATTR_NIGHT2 = "闲时";

		int type = 0;

		final String FLAG_START = "您的";
		final String SPLITER = "。";
		final String SPLITER_LABEL1 = ":";
		final String SPLITER_LABEL2 = "M";
		final String SPLITER_LABEL3 = "G";
		final String SPLITER_LABEL4 = "分钟";
		final String SPLITER_LABEL5 = "条";
		final String ATTR_REMAIN = "剩余";
		String netTotal = null;// 总流量
		String netUse = null;// 使用流量
		String netLave = null;// 剩余
		double dNetUse = 0;// 计算使用流量，用小数表示，单位M
		double dNetTotal = 0;// 计算总量流量，用小数表示，单位M
		double dNetLave = 0;// 计算剩余流量，用小数表示，单位M

		String[] tmpResultText = null;
		String[] tmpArr = null;

		String unit = SPLITER_LABEL2;// 单位,默认以M为准
		String unit2 = SPLITER_LABEL4;// 默认分钟为准

		HashMap<String, Object> mapUsageWLAN = new HashMap<String, Object>();
		int wlanTotalInt = 0;
		int wlanUseInt = 0;
		int wlanLaveInt = 0;
		List<JSONObject> wlanUsages = new ArrayList<JSONObject>();

		int smsTotalInt = 0;
		int smsUseInt = 0;
		int smsLaveInt = 0;

		int callTotalInt = 0;
		int callUseInt = 0;
		int callLaveInt = 0;

		double netTotalDouble = 0.0;
		double netUseDouble = 0.0;
		double netLaveDouble = 0.0;

		// Parsing starts after the first "您的", and the rest is split into sentences on "。". A
		// sentence is used only if it contains "剩余" and splits into exactly two parts on an ASCII
		// ":". The label before the colon holds the total and the part after it holds the
		// remaining amount.
		int flagStart = resultText.indexOf(FLAG_START);
		if (flagStart != -1) {
			resultText = resultText.substring(flagStart + FLAG_START.length());
			tmpResultText = resultText.split(SPLITER);
			for (String str : tmpResultText) {
				if (DownloadUtils.isEmpty(str) || !str.contains(ATTR_REMAIN)) {
					continue;
				}
				mapUsage = new HashMap<String, Object>();
				tmpArr = str.split(SPLITER_LABEL1);
				if (tmpArr.length == 2) {
					// Quotes are removed and the label upper-cased, so lower-case "wlan" or "gprs"
					// also match. The checks run in order, so a WLAN label mentioning 短信 stays
					// WLAN. A call is recognised by 分钟 in the value part, not in the label.
					tmpArr[0] = tmpArr[0].replaceAll("\"", "").trim().toUpperCase();
					unit = SPLITER_LABEL2;// 默认以M为准。

					if (tmpArr[0].contains(TYPE_STR_WLAN)) {
						type = TYPE_WLAN;
						if (tmpArr[0].contains("分钟")) {
							unit = SPLITER_LABEL4;
						} else if (tmpArr[0].contains("G")) {
							unit = SPLITER_LABEL3;
						}
					} else if (tmpArr[0].contains(TYPE_STR_SMS)) {
						type = TYPE_SMS;
						unit = SPLITER_LABEL5;
					} else if (tmpArr[1].contains(SPLITER_LABEL4)) {
						type = TYPE_CALL;
						unit = SPLITER_LABEL4;
					} else if (tmpArr[0].contains(TYPE_STR_GPRS1) || tmpArr[0].contains(TYPE_STR_GPRS2)) {
						type = TYPE_GPRS;// 流量、GPRS
						if (tmpArr[0].contains(TYPE_ATTR_NIGHT1) || tmpArr[0].contains(TYPE_ATTR_NIGHT2)) {
							// 夜间流量、闲时流量
							mapUsage.put("attr", "night");
						}
					} else {
						// 无法识别的类型
						type = 0;
					}
					netUse = null;
					netLave = null;
					// Total is the first number followed by the unit in the label, e.g. "100M"
					// gives "100"; the remaining amount must carry the same unit in the value
					// part.
					netTotal = DownloadUtils.findFirstMatch(tmpArr[0], "\\d+(.\\d+)*" + unit);
					if (!DownloadUtils.isEmpty(netTotal)) {
						netTotal = netTotal.replace(unit, "");
						if (!DownloadUtils.isEmpty(tmpArr[1]) && tmpArr[1].contains(ATTR_REMAIN)) {
							netLave = DownloadUtils.findFirstMatch(tmpArr[1], "\\d+(.\\d+)*" + unit);
							// 总量以G为单位而剩余以M为单位时，换算成M
							if (DownloadUtils.isEmpty(netLave) && unit.equalsIgnoreCase("G")){
								unit =SPLITER_LABEL2;
								netLave = DownloadUtils.findFirstMatch(tmpArr[1],
										"\\d+(.\\d+)*" + unit);
								if (!DownloadUtils.isEmpty(netLave)){
									// Example: total "2G" with remaining "300M" turns the total
									// into "2048.00" and the unit into M, giving a use of
									// "1748.00" and an entry reported in M.
									netTotal = decimalFormat.format(Double.parseDouble(
											netTotal) * 1024);
								}
							}
							if (!DownloadUtils.isEmpty(netLave)) {
								netLave = netLave.replace(unit, "");
								// M and G amounts are decimals; minutes and 条 go through
								// Integer.parseInt as whole numbers.
								if (unit.equalsIgnoreCase("M") || unit.equalsIgnoreCase("G")) {
									dNetTotal = Double.parseDouble(netTotal);
									dNetLave = Double.parseDouble(netLave);
									dNetUse = dNetTotal - dNetLave;
									// A negative difference leaves netUse null, which drops the
									// entry below; a missing total or remaining amount drops it
									// the same way.
									if (dNetUse >= 0) {
										netUse = decimalFormat.format(dNetUse);
									}
								} else {
									Integer leaveInt;
									Integer useInt;
									Integer totalInt = Integer.parseInt(netTotal);
									leaveInt = Integer.parseInt(netLave);
									useInt = totalInt - leaveInt;

									if (useInt >= 0) {
										netUse = String.valueOf(useInt);
									}
								}
							}
						}
					}

					// Entries of unrecognised type 0 reach the default branch and are discarded.
					if (!DownloadUtils.isEmpty(netUse)) {
						mapUsage.put("name", tmpArr[0]);
						switch (type) {
						case TYPE_WLAN:
							mapUsage.put("wlanTotal", netTotal);
							mapUsage.put("wlanUse", netUse);
							mapUsage.put("wlanLave", netLave);
							mapUsage.put("wlanUnit", unit);
							jsonObjUsage = new JSONObject(mapUsage);
							wlanUsages.add(jsonObjUsage);
							break;

						case TYPE_SMS:
							mapUsage.put("smsTotal", netTotal);
							mapUsage.put("smsUse", netUse);
							mapUsage.put("smsLave", netLave);
							jsonObjUsage = new JSONObject(mapUsage);
							smsList.add(jsonObjUsage);
							break;

						case TYPE_CALL:
							mapUsage.put("callTotal", netTotal);
							mapUsage.put("callUse", netUse);
							mapUsage.put("callLave", netLave);
							jsonObjUsage = new JSONObject(mapUsage);
							callList.add(jsonObjUsage);
							break;
						case TYPE_GPRS:
							mapUsage.put("netTotal", netTotal);
							mapUsage.put("netUse", netUse);
							mapUsage.put("netLave", netLave);
							jsonObjUsage = new JSONObject(mapUsage);
							netList.add(jsonObjUsage);
							break;
						default:
							break;

						}
					}
				}
			}

			// Per-entry amounts are stored as strings and summed here with optInt or optDouble,
			// falling back to 0. SMS, call and WLAN sums are integers, while data sums are
			// doubles.
			if (smsList.size() > 0) {
				for (JSONObject item : smsList) {
					smsTotalInt += item.optInt("smsTotal", 0);
					smsUseInt += item.optInt("smsUse", 0);
					smsLaveInt += item.optInt("smsLave", 0);
				}
			}

			if (callList.size() > 0) {
				for (JSONObject item : callList) {
					callTotalInt += item.optInt("callTotal", 0);
					callUseInt += item.optInt("callUse", 0);
					callLaveInt += item.optInt("callLave", 0);
				}
			}

			if (netList.size() > 0) {
				for (JSONObject item : netList) {
					netTotalDouble += item.optDouble("netTotal", 0.0);
					netUseDouble += item.optDouble("netUse", 0.0);
					netLaveDouble += item.optDouble("netLave", 0.0);

				}
			}
			if (wlanUsages.size() > 0) {
				for (JSONObject item : wlanUsages) {
					wlanTotalInt += item.optInt("wlanTotal", 0);
					wlanUseInt += item.optInt("wlanUse", 0);
					wlanLaveInt += item.optInt("wlanLave", 0);
					// unit2 ends up as the unit of the last WLAN entry, while the WLAN sums add
					// all entries whatever their unit.
					unit2 = item.optString("wlanUnit", SPLITER_LABEL4);

				}
			}
			//短信类，包含多条，需要汇总
			if (smsList.size() > 0) {
				mapUsageWLAN.put("smsTotal",smsTotalInt);
				mapUsageWLAN.put("smsUse",smsUseInt);
				mapUsageWLAN.put("smsLave",smsLaveInt);
				mapUsageWLAN.put("smsList",new JSONArray(smsList));
			}
			//语音，包含多条，需要汇总
			if (callList.size() > 0) {
				mapUsageWLAN.put("callTotal",callTotalInt);
				mapUsageWLAN.put("callUse",callUseInt);
				mapUsageWLAN.put("callLave",callLaveInt);
				mapUsageWLAN.put("callList",new JSONArray(callList));
			}
			//流量，包含多条，需要汇总
			if (netList.size() > 0) {
				mapUsageWLAN.put("netTotal",decimalFormat.format(netTotalDouble));
				mapUsageWLAN.put("netUse",decimalFormat.format(netUseDouble));
				mapUsageWLAN.put("netLave",decimalFormat.format(netLaveDouble));
				mapUsageWLAN.put("netList",new JSONArray(netList));
			}
			//WLAN，包含多条，需要汇总
			if (wlanUsages.size() > 0) {
				mapUsageWLAN.put("wlanTotal",wlanTotalInt);
				mapUsageWLAN.put("wlanUse",wlanUseInt);
				mapUsageWLAN.put("wlanLave",wlanLaveInt);
				mapUsageWLAN.put("wlanUnit",unit2);
				mapUsageWLAN.put("wlanList",new JSONArray(wlanUsages));
			}
			// mapUsageWLAN gets each category's keys only if that category has entries, so a reply
			// with "您的" but no usable sentence yields an empty object.
			jsonResult = new JSONObject(mapUsageWLAN);
		} else {
			// 判断是否没有可用的短信
			if (resultText.indexOf("您现在没有可用的短信") != -1) {
				jsonResult = new JSONObject();
			}
		}
		return jsonResult;
	}

	/**
	 * 解析增值业务
	 */
	public JSONObject parseValueAddedServices(String resultText) {
		JSONObject jsonResult = null;
		final String FLAG_START_COMB = "您订购的增值业务有";
		final String FLAG_START_COMB2 = "您订购的套餐外包月增值业务有";
		final String FLAG_UNABLE_QUIT_START_COMB = "如您需退订单个";
		final String spliter = "；";
		final String spliter2 = "，";
		final String SPLITER_LABEL1 = "、";
		final String SPLITER_DESC = "。";
		String indexField = "index";
		String nameField = "name";
		String valueField = "value";

		int total = 0;
		int free = 0;// 免费业务的个数
		int flagStart = resultText.indexOf(FLAG_START_COMB);
		if ((flagStart != -1) || (resultText.indexOf(FLAG_START_COMB2) != -1)) {
			// The first marker is preferred when both are present.
			if (resultText.indexOf(FLAG_START_COMB) != -1) {
				flagStart = resultText.indexOf(FLAG_START_COMB);
			} else if (resultText.indexOf(FLAG_START_COMB2) != -1) {
				flagStart = resultText.indexOf(FLAG_START_COMB2);
			}
			HashMap<String, Object> mapUsage = null;
			int len = resultText.length();
			if (len > 0) {
				int spliterDescIndex = 0;
				// An item whose "；" falls at or after the unsubscribe notice is treated as the
				// final item, which ends at "。" instead. Without the notice, every item must end
				// with "；".
				int descEnd = resultText.indexOf(FLAG_UNABLE_QUIT_START_COMB);
				if (descEnd == -1) {
					descEnd = len;
				}
				// Each item starts at a "、" and runs to the next "；", and its text is split on the
				// fullwidth comma into name and price. Example: "1、彩铃，5元；2、来电显示，0元；" gives 彩铃 with
				// value "5" and 来电显示 with value "0".
				int start = resultText.indexOf(SPLITER_LABEL1, flagStart);
				List<JSONObject> jsonServices = new ArrayList<JSONObject>();
				int end = -1;
				String str = null;
				String[] tmpArr2 = null;
				while (start != -1) {
					end = resultText.indexOf(spliter, start);
					if (end == -1) {
						break;
					}
					// total counts every "；" reached, including the final one, before its entry is
					// built, and serves as the entry's 1-based index.
					total++;
					if (end >= descEnd) {// 该索引号已经在提示说明的范围
						spliterDescIndex = resultText.indexOf(SPLITER_DESC, start);
						if (spliterDescIndex != -1) {
							int descStart = start + SPLITER_LABEL1.length();
							str = resultText.substring(descStart, spliterDescIndex);
							tmpArr2 = str.split(spliter2);
							mapUsage = new HashMap<String, Object>();
							mapUsage.put(indexField, total);
							if (tmpArr2.length == 2) {
								tmpArr2[1] = DownloadUtils.findFirstMatch(tmpArr2[1], "\\d+(.\\d+)*元");
								if (tmpArr2[1] != null) {
									tmpArr2[1] = tmpArr2[1].replace("元", "");
								}
								mapUsage.put(nameField, tmpArr2[0]);
								mapUsage.put(valueField, tmpArr2[1]);
								// Only an exact "0" counts as free, so "0.00元" does not. An item
								// without exactly one fullwidth comma gets an empty value and is
								// counted free.
								if (tmpArr2[1] != null && tmpArr2[1].equals("0")) {
									free++;
								}
							} else {
								mapUsage.put(nameField, tmpArr2[0]);
								mapUsage.put(valueField, "");
								free++;
							}
							jsonResult = new JSONObject(mapUsage);
							jsonServices.add(jsonResult);
						}
						break;
					} else {
						// spliter and SPLITER_LABEL1 are both one character long, so this skips
						// the "、" that opens the item.
						str = resultText.substring(start + spliter.length(), end);
						tmpArr2 = str.split(spliter2);
						mapUsage = new HashMap<String, Object>();
						mapUsage.put(indexField, total);
						if (tmpArr2.length == 2) {
							tmpArr2[1] = DownloadUtils.findFirstMatch(tmpArr2[1], "\\d+(.\\d+)*元");
							if (tmpArr2[1] != null) {
								tmpArr2[1] = tmpArr2[1].replace("元", "");
							}

							mapUsage.put(nameField, tmpArr2[0]);
							mapUsage.put(valueField, tmpArr2[1]);
							if (tmpArr2[1] != null && tmpArr2[1].equals("0")) {
								free++;
							}
						} else {
							mapUsage.put(nameField, tmpArr2[0]);
							mapUsage.put(valueField, "");
							free++;
						}
						jsonResult = new JSONObject(mapUsage);
						jsonServices.add(jsonResult);
						// 从下一个位置再查找
						start = resultText.indexOf(SPLITER_LABEL1, start + 1);
					}
				}
				HashMap<String, Object> mapUsage2 = new HashMap<String, Object>();
				mapUsage2.put("total", total);
				mapUsage2.put("free", free);
				mapUsage2.put("bizs", new JSONArray(jsonServices));
				jsonResult = new JSONObject(mapUsage2);
			}
		} else {
			// 如果没有增值业务的查询
			if (resultText.indexOf("未订购其他增值业务") != -1) {
				HashMap<String, Object> mapUsage = new HashMap<String, Object>();
				mapUsage.put("total", 0);
				mapUsage.put("free", 0);
				mapUsage.put("bizs", null);
				jsonResult = new JSONObject(mapUsage);
			}
		}
		return jsonResult;
	}

	/**
	 * 解析积分
	 */
	public JSONObject parseScore(String resultText) {
		String FLAG_START = "当前积分为";
		String FLAG_END = "，";
		String score = null;
		JSONObject jsonResult = null;
		int length = FLAG_START.length();

		int flagStart = resultText.indexOf(FLAG_START);
		HashMap<String, Object> map = new HashMap<String, Object>();

		if (flagStart != -1) {
			// Score is the text between the marker and the next fullwidth comma, so "当前积分为1200，"
			// gives "1200". The "无法查询积分" notice returns the whole reply as errmsg, and any other
			// text returns null.
			int end = resultText.indexOf(FLAG_END, flagStart);
			score = resultText.substring(flagStart + length, end);
			map.put("score", score);
			jsonResult = new JSONObject(map);
		} else {
			if (resultText.indexOf("无法查询积分") != -1) {
				map.put("errmsg", resultText);
				jsonResult = new JSONObject(map);
			}
		}
		return jsonResult;
	}
}

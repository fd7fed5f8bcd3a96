/*
 * Turns account reply texts, such as plan, bill, balance, allowance usage, add-on services and
 * points, into JSONObjects. Each public parse method looks for a fixed marker phrase in the
 * content and cuts out the text between that marker and a closing delimiter (。, 元, 条, 分钟 or M). It
 * then splits that text on full-width commas or semicolons and fills a HashMap that is wrapped in
 * a JSONObject. Amounts are found through the regex helpers, which return the first match or null.
 * The methods keep no state between calls, so no call depends on an earlier one, and most of them
 * return null when their marker phrase is absent.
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
 * 报文解析器
 */
public class BillParser3 {
	
	// 用来判断是否为M模式的数据的
	private static Pattern mbPattern;
	/**
	 * Matches 1–5 digits, a dot, exactly two decimals and M, such as "20.00M", for used amounts;
	 * mbPattern matches whole-number amounts such as "500M".
	 */
	private static Pattern mbDecimalPattern;
	static {
		// With find(), the integer pattern also matches the "00M" tail of "20.00M", so callers
		// pick the pattern that fits the field.
		mbPattern = Pattern.compile("\\d{1,5}M");
		mbDecimalPattern = Pattern.compile("\\d{1,5}\\.\\d{2}M");
	}
	
	/**
	 * Checked in array order by parseBaseInfo; the first name contained in the plan name wins.
	 */
	private String[] baseNames;
	
	/** 用来匹配以元为单位的金额 */
	private Pattern yuanPattern;
	
	/**
	 * Always two decimals, e.g. 859.5 becomes "859.50"; used only for the summed data amounts in
	 * parseFlowUsage.
	 */
	private DecimalFormat moneyFormat;
	
	/**
	 * 默认构造器
	 */
	public BillParser3() {
		baseNames = null;
		// Requires two decimals before 元, so "5元" is not matched, but "58.00元" is.
		yuanPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
		baseNames = new String[]{"全球通", "动感地带", "神州行"};
		moneyFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Returns the first match with its 元 suffix, e.g. "套餐费58.00元" gives "58.00元"; returns null on
	 * null input or when nothing matches.
	 */
	private String findYuanAmount(String inputString) {
		String ret = null;
		if (inputString != null) {
			Matcher m = yuanPattern.matcher(inputString);
			if (m.find())
				ret = m.group();
		}
		return ret;
	}
	
	/**
	 * Accepts an optional sign, digits, then an optional dot and fraction, so "12" and "12.5" pass
	 * while ".5" and "" fail; it guards every parseDouble and parseInt below.
	 */
	private boolean isNumeric(String str) {
		if (str == null)
			return false;
		Pattern p = Pattern.compile("[+-]?\\d+\\.?\\d*");
		return p.matcher(str).matches();
    }
	
	/**
	 * First run of 1–5 digits directly followed by M, e.g. "500M" from "套餐流量500M"; null when none
	 * is found.
	 */
	private static String findMbAmount(String inputString) {
		String ret = null;
		if (inputString != null) {
			Matcher m = mbPattern.matcher(inputString);
			if (m.find())
				ret = m.group();
		}
		return ret;
	}
	
	/**
	 * Same contract as findMbAmount, but only two-decimal amounts such as "20.00M" match.
	 */
	private static String findMbDecimalAmount(String inputString) {
		String ret = null;
		if (inputString != null) {
			Matcher m = mbDecimalPattern.matcher(inputString);
			if (m.find())
				ret = m.group();
		}
		return ret;
	}

	/**
	 * 套餐解析
	 * 
	 * @param content 待解析的文本内容
	 * @return JSONObject	套餐解析后数据
	 */
	public JSONObject parseBaseInfo(String content) {
		JSONObject retObj = null;
		String keyword = "您本机套餐为";
		// content must not be null, because indexOf is called on it directly.
		int pos = content.indexOf(keyword);
		if (pos != -1) {
			Map<String, Object> retMap = new HashMap<String, Object>();
			// If no 。 follows the marker, the map stays empty and an empty JSONObject is returned
			// rather than null.
			int nextPos = content.indexOf("。", pos + keyword.length());
			if (nextPos != -1) {
				String name = content.substring(pos + keyword.length(), nextPos);
				retMap.put("tariffName", name);
				// tariffInfo starts at the 。 itself, so it keeps that leading full stop.
				retMap.put("tariffInfo", content.substring(nextPos));
				
				if (name != null) {
					// baseName is left out of the result when the plan name contains none of the
					// three base names.
					for (String base : baseNames) {
						if (name.indexOf(base) != -1) {
							retMap.put("baseName", base);
							break;
						}
					}
				}
				
			}
			retObj = new JSONObject(retMap);
		}
		
		return retObj;
	}

	/**
	 * 月度账单解析
	 * 
	 * @param content 待解析的文本内容
	 * @param year 年
	 * @param month 月
	 * @return JSONObject	月度账单解析后数据
	 */
	public JSONObject parseMonthBill(String content, int year, int month) {
		JSONObject retObj = null;
		// A year of zero or less returns null without looking at the content.
		if (year > 0) {
			// Both phrases of the out-of-range reply must be present; the result then holds only
			// errmsg with a fixed message.
			if (content.indexOf("输入的月份超出查询范围") != -1 && 
					content.indexOf("最近6个月的历史月份") != -1) {
				Map<String, Object> retMap = new HashMap<String, Object>();
				retMap.put("errmsg", "尊敬的用户，您输入的月份超出查询范围，请输入最近6个月的历史月份（不含当月）。");
				retObj = new JSONObject(retMap);
			} else {
				StringBuffer keyword = new StringBuffer();
				keyword.append("您").append(year).append("年");
				// Months below 10 are zero-padded to match the reply text, so month 3 becomes "03"
				// while month 11 stays "11".
				keyword.append(month < 10 ? "0" + month : month);
				keyword.append("月共消费");
				String keywordText = keyword.toString();
				int pos = content.indexOf(keywordText);
				if (pos != -1) {
					Map<String, Object> retMap = new HashMap<String, Object>();
					StringBuffer monthText = new StringBuffer();
					monthText.append(year).append("年");
					monthText.append(month < 10 ? "0" + month : month);
					monthText.append("月");
					retMap.put("month", monthText.toString());
					retMap.put("year_int", year);
					retMap.put("month_int", month);
					// total is the text between the keyword and the first 元 after it, e.g.
					// "…月共消费88.50元" gives "88.50".
					int nextPos = content.indexOf("元", pos);
					retMap.put("total", content.substring(pos + keywordText.length(), nextPos));
					
					// 解析费用明细数据
					String keyword2 = "费用明细为";
					// The detail search starts at the total's 元, so an earlier "费用明细为" in the
					// content is not used.
					int detailPos = content.indexOf(keyword2, nextPos);
					List<JSONObject> detailList = new ArrayList<JSONObject>();
					 if (detailPos != -1) {
						int lastPos = content.indexOf("。", detailPos + keyword2.length());
						if (lastPos != -1) {
							String detailText = content.substring(detailPos + keyword2.length(), lastPos);
							// Each full-width-comma segment with a two-decimal 元 amount becomes
							// {name: text before the amount, value: amount without 元}, e.g.
							// "套餐费58.00元" gives name "套餐费" and value "58.00"; other segments are
							// dropped.
							String[] segments = detailText.split("，");
							for (String seg : segments) {
								String temp = findYuanAmount(seg);
								if (temp != null) {
									temp = temp.replace("元", "");
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("name", seg.substring(0, seg.indexOf(temp)));
									item.put("value", temp.replace("元", ""));
					 				detailList.add(new JSONObject(item));
								}
							}
						}
					 }
					
					// items is always present on a successful parse, as an empty array when no
					// details were found.
					retMap.put("items", new JSONArray(detailList));
					
					retObj = new JSONObject(retMap);
				}
			}
		}
		return retObj;
	}

	/**
	 * 实时账单解析
	 * 
	 * @param content 待解析的文本内容
	 * @return JSONObject	实时账单解析后数据
	 */
	public JSONObject parseBalance(String content) {
		JSONObject retObj = null;
		
		String keyword = "本月截至当前的实时话费总额为";
		int pos = content.indexOf(keyword);
		if (pos != -1) {
			Map<String, Object> retMap = new HashMap<String, Object>();
			int nextPos = content.indexOf("元", pos);
			// Same cut as in parseMonthBill: the text after the keyword up to the first 元.
			retMap.put("total", content.substring(pos + keyword.length(), nextPos));
			
			// 取消息详情
			String keyword2 = "费用明细为";
			pos = content.indexOf(keyword2, nextPos);
			if (pos != -1) {
				nextPos = content.indexOf("。", pos);
				
				List<JSONObject> itemList = new ArrayList<JSONObject>();
				if (nextPos != -1) {
					// Unlike parseMonthBill, value here keeps its 元 suffix, e.g. "58.00元".
					String detailText = content.substring(pos + keyword2.length(), nextPos);
					String[] segments = detailText.split("，");
					for (String seg : segments) {
						String temp = findYuanAmount(seg);
						if (temp != null) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("name", seg.substring(0, seg.indexOf(temp)));
							item.put("value", temp);
							itemList.add(new JSONObject(item));
						}
					}
				}
				// items is added only when the "费用明细为" marker follows the total.
				retMap.put("items", new JSONArray(itemList));
			}
			
			// 当前余额解析
			keyword2 = "当前账户总余额为";
			// The balance block is searched from the start of the content, independent of the
			// positions used for the charges above.
			pos = content.indexOf(keyword2);
			if (pos != -1) {
				nextPos = content.indexOf("元", pos);
				retMap.put("balTotal", content.substring(pos + keyword2.length(), nextPos));
				
				keyword2 = "其中本月";
				// The breakdown after "其中本月" is searched only from the total balance's 元 onward.
				pos = content.indexOf(keyword2, nextPos);
				if (pos != -1) {
					nextPos = content.indexOf("。", pos);
					List<JSONObject> balItemList = new ArrayList<JSONObject>();
					
					if (nextPos != -1) {
						String detailText = content.substring(pos + keyword2.length(), nextPos);
						String[] segments = detailText.split("，");
						for (String seg : segments) {
							String temp = findYuanAmount(seg);
							if (temp != null) {
								temp = temp.replace("元", "");
								Map<String, Object> item = new HashMap<String, Object>();
								String name = seg.substring(0, seg.indexOf(temp));
								// Every 为 is removed from the name, so "通用余额为20.00元" gives name
								// "通用余额" and value "20.00".
								name = name.replace("为", "");
								item.put("name", name);
								item.put("value", temp);
								// Any item whose name contains 通用余额 sets the top-level balance;
								// when there are several, the last one wins.
								if (name.indexOf("通用余额") != -1) 
									retMap.put("balance", temp);
								balItemList.add(new JSONObject(item));
							}
						}
					}
					retMap.put("balItems", new JSONArray(balItemList));
				}
			}
			retObj = new JSONObject(retMap);
		}
		
		return retObj;
	}

	/**
	 * 未实现，始终返回 null
	 * 
	 * @param content 待解析的文本内容
	 * @return JSONObject	null
	 */
	public JSONObject parseMonthConsume(String content) {
		JSONObject retObj = null;
		return retObj;
	}


	/**
	 * 套餐使用情况解析
	 * 
	 * @param content 待解析的文本内容
	 * @return JSONObject	套餐使用情况解析后数据
	 */
	public JSONObject parseFlowUsage(String content) {
		JSONObject retObj = null;
		String keyword = "您当前套餐使用情况：";
		int pos = content.indexOf(keyword);
		if (pos != -1) {
			// 提取包含信息
			int nextPos = content.indexOf("。", pos + keyword.length());
			if (nextPos != -1) {
				
				Map<String, Object> retMap = new HashMap<String, Object>();
				
				List<JSONObject> wlanList = new ArrayList<JSONObject>();
				List<JSONObject> netList = new ArrayList<JSONObject>();
				List<JSONObject> callList = new ArrayList<JSONObject>();
				List<JSONObject> smsList = new ArrayList<JSONObject>();
				
				// The usage body runs to the first 。 and is split on full-width semicolons. A
				// segment containing 流量 goes to the data/WLAN loop. One without 语音 or 通话, and
				// either without 分钟 or naming WLAN, is parsed as SMS/MMS, but only if it contains
				// 短信 or 彩信. Every other segment is parsed as call minutes.
				String bizText = content.substring(pos + keyword.length(), nextPos);
				String[] bizSegments = bizText.split("；");
				for (String bizSeg : bizSegments) {
					if (bizSeg.indexOf("流量") != -1) {
						// 处理网流量数据
						int usePos = bizSeg.indexOf("已使用");
						while (usePos != -1) {
							int unitLen = 1;
							int lastUsePos = bizSeg.indexOf("M", usePos + 3);
							// The unit is M when an M sits at most 10 characters after the "已使用"
							// position, e.g. "已使用120.50M" has M at offset 9. Otherwise the unit is
							// 分钟 with length 2, and the loop stops when neither is found.
							if (lastUsePos == -1 || lastUsePos - usePos > 10) {
								unitLen = 2;
								lastUsePos = bizSeg.indexOf("分钟", usePos + 3);
							}
							if (lastUsePos != -1) {
								String text = bizSeg.substring(0, lastUsePos + unitLen).trim();
								// 处理特殊情况
								if (text.startsWith("，"))
									text = text.substring(1).trim();
								// 处理网流量数据，不处理无用数据
								if (text.indexOf("流量") != -1 && text.indexOf("动数据流量0.00M，") == -1) {
									// With 累计, the name is the first space-separated token before
									// 累计, the total runs up to the next M, and the used amount
									// runs from the following "已使用" to its M.
									int totalPos = text.indexOf("累计");
									if (totalPos != -1) {
										String focus = text.substring(0, totalPos).split(" ")[0];
										
										int unitPos = text.indexOf("M", totalPos + 2);
										if (unitPos != -1) {
											String netTotal = text.substring(totalPos + 2, unitPos);
											totalPos = text.indexOf("已使用", unitPos);
											if (totalPos != -1) {
												unitPos = text.indexOf("M", totalPos + 3);
												if (unitPos != -1) {
													String netUse = text.substring(totalPos + 3, unitPos);
													
													if (isNumeric(netTotal) && isNumeric(netUse)) {
														// Remaining is total minus used as a Double string,
														// e.g. 累计500M and 已使用120.50M give "379.5"; an item
														// whose name contains 夜间流量包 also gets attr "night".
														String leave = Double.toString(Double.parseDouble(netTotal) - Double.parseDouble(netUse));
														Map<String, Object> item = new HashMap<String, Object>();
														item.put("name", focus);
														item.put("netUse", netUse);
														item.put("netLave", leave);
														item.put("netTotal", netTotal);
														
														if (focus.indexOf("夜间流量包") != -1)
															item.put("attr", "night");
														
														netList.add(new JSONObject(item));
													}
												}
											}
										}
									} else {
										// Without 累计, the piece must split into exactly two parts.
										// The total is the integer M in the first token, the used
										// amount is a two-decimal M value, and the whole token is
										// the name, e.g. "套餐流量500M，已使用20.00M" gives 500, 20.00 and
										// "480.0".
										String[] segs = text.split("，");
										if (segs != null && segs.length == 2) {
											// 无累计字段时按逗号拆分解析
											String[] bizTotal = segs[0].split(" ");
											String tempTotal = findMbAmount(bizTotal[0]);
											if (tempTotal != null) {
												String totalString = tempTotal.replace("M", "");
												String tempUse = findMbDecimalAmount(segs[1]);
												if (tempUse != null) {
													String useString = tempUse.replace("M", "");
													if (isNumeric(totalString) && isNumeric(useString)) {
														String leave = Double.toString(Double.parseDouble(totalString) - Double.parseDouble(useString));
														Map<String, Object> item = new HashMap<String, Object>();
														item.put("name", bizTotal[0]);
														item.put("netUse", useString);
														item.put("netLave", leave);
														item.put("netTotal", totalString);
														if (bizTotal[0].indexOf("夜间流量包") != -1)
															item.put("attr", "night");
														
														netList.add(new JSONObject(item));
													}
												}
											}
										}
									}
								} else if (text.indexOf("分钟") != -1) {
									// 处理WLAN时长数据
									int totalPos = text.indexOf("累计");
									// WLAN time keeps all the text before 累计 as its name, with no
									// split on spaces; e.g. 累计300分钟 and 已使用45分钟 give remaining
									// "255.0".
									if (totalPos != -1) {
										String focus = text.substring(0, totalPos);
										int unitPos = text.indexOf("分钟", totalPos + 2);
										if (unitPos != -1) {
											String callTotal = text.substring(totalPos + 2, unitPos);
											totalPos = text.indexOf("已使用", unitPos);
											if (totalPos != -1) {
												unitPos = text.indexOf("分钟", totalPos + 3);
												if (unitPos != -1) {
													String callUse = text.substring(totalPos + 3, unitPos);
													
													if (isNumeric(callTotal) && isNumeric(callUse)) {
														String leave = Double.toString(Double.parseDouble(callTotal) - Double.parseDouble(callUse));
														Map<String, Object> item = new HashMap<String, Object>();
														item.put("name", focus);
														item.put("wlanUse", callUse);
														item.put("wlanLave", leave);
														item.put("wlanTotal", callTotal);
														
														wlanList.add(new JSONObject(item));
													}
												}
											}
										}
									}
								}
								
								
								// Without this cut the same "已使用" would be found again and the
								// loop would never end.
								bizSeg = bizSeg.substring(lastUsePos + unitLen);
								usePos = bizSeg.indexOf("已使用");
							} else {
								break;
							}
						}
						
						
					} else if (bizSeg.indexOf("语音") == -1 && bizSeg.indexOf("通话") == -1 &&
							(bizSeg.indexOf("分钟") == -1 || bizSeg.indexOf("WLAN") != -1 || bizSeg.indexOf("流量") != -1)) {
						if (bizSeg.indexOf("短信") != -1 || bizSeg.indexOf("彩信") != -1) {
							// 短信数据处理
							String smsUse = "0";
							String smsLave = "0";
							String focus;
							String smsTotal;
							
							String textToSearch = bizSeg;
							int unit;
							// The SMS total runs from two characters after 累计 up to the next 条,
							// and the name is the first space-separated token before 累计.
							int pos2 = textToSearch.indexOf("累计");
							if (pos2 != -1) {
								unit = bizSeg.indexOf("条", pos2 + 1);
								if (unit != -1) {
									focus = bizSeg.substring(0, pos2);
									String[] bizTotal = focus.split(" ");
									if (bizTotal != null && bizTotal.length > 0)
										focus = bizTotal[0];
									
									smsTotal = bizSeg.substring(pos2 + 2, unit);
									
									pos2 = bizSeg.indexOf("已使用", unit);
									if (pos2 != -1) {
										unit = bizSeg.indexOf("条", pos2 + 3);
										if (unit != -1) {
											smsUse = bizSeg.substring(pos2 + 3, unit);
											
											// Remaining stays "0" unless both numbers pass
											// isNumeric, e.g. 累计100条 and 已使用30条 give "70".
											if (isNumeric(smsTotal) && isNumeric(smsUse)) {
												Integer intTotal = Integer.parseInt(smsTotal);
												Integer intUse = Integer.parseInt(smsUse);
												smsLave = Integer.toString(intTotal - intUse);
											}
										}
										// The item is added once "已使用" is found, even without a
										// closing 条; smsUse then stays "0".
										Map<String, Object> item = new HashMap<String, Object>();
										item.put("name", focus);
										item.put("smsUse", smsUse);
										item.put("smsLave", smsLave);
										item.put("smsTotal", smsTotal);
										
										smsList.add(new JSONObject(item));
									}
								}
							}
						}
					} else {
						// 处理通话数据
						String callUse = "0";
						String callLave = "0";
						
						String focus;
						String callTotal;
						
						int pos2 = bizSeg.indexOf("累计");
						if (pos2 != -1) {
							focus = bizSeg.substring(0, pos2);
							String[] bizTotal = focus.split(" ");
							if (bizTotal != null && bizTotal.length > 0)
								focus = bizTotal[0];
							
							int unit = bizSeg.indexOf("分钟", pos2 + 2);
							if (unit != -1) {
								// The call total is cut at its decimal point, so "500.00" becomes
								// "500" before the integer subtraction.
								callTotal = bizSeg.substring(pos2 + 2, unit);
								
								pos2 = callTotal.indexOf(".");
								if (pos2 != -1)
									callTotal = callTotal.substring(0, pos2);
								
								pos2 = bizSeg.indexOf("已使用", pos2);
								if (pos2 != -1) {
									unit = bizSeg.indexOf("分钟", pos2 + 3);
									if (unit != -1) {
										// The used minutes are truncated the same way, e.g. total
										// 500 and used "120.50" give remaining "380".
										callUse = bizSeg.substring(pos2 + 3, unit);
										
										pos2 = callUse.indexOf(".");
										if (pos2 != -1)
											callUse = callUse.substring(0, pos2);
										
										if (isNumeric(callTotal) && isNumeric(callUse))
											callLave = Integer.toString(Integer.parseInt(callTotal) - Integer.parseInt(callUse));
										else
											callLave = "0";
									} else {
										callLave = "0";
									}
									
									// An item is added whenever "已使用" is found; callUse and
									// callLave stay "0" if the closing 分钟 is missing.
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("name", focus);
									item.put("callUse", callUse);
									item.put("callLave", callLave);
									item.put("callTotal", callTotal);
									
									callList.add(new JSONObject(item));
								}
							}
						}
						
					}
				}
				
				// 汇总各类数据
				if (wlanList.size() > 0) {
					int wlanTotal = 0;
					int wlanUse = 0;
					int wlanLave = 0;
					String wlanUnit = "分钟";
					for (JSONObject obj : wlanList) {
						wlanTotal += obj.optInt("wlanTotal", 0);
						wlanUse += obj.optInt("wlanUse", 0);
						wlanLave += obj.optInt("wlanLave", 0);
						// The unit reported is the last item's wlanUnit, or 分钟 when that key is
						// absent.
						wlanUnit = obj.optString("wlanUnit", "分钟");
					}
					retMap.put("wlanTotal", wlanTotal);
					retMap.put("wlanUse", wlanUse);
					retMap.put("wlanLave", wlanLave);
					retMap.put("wlanUnit", wlanUnit);
					
					retMap.put("wlanList", new JSONArray(wlanList));
				}
				
				// Data amounts are summed as doubles and formatted to two decimals, e.g. 379.5 +
				// 480.0 gives "859.50".
				if (netList.size() > 0) {
					double totalWlan = 0;
					double useWlan = 0;
					double lave = 0;
					for (JSONObject obj : netList) {
						totalWlan += obj.optDouble("netTotal", 0.0);
						useWlan += obj.optDouble("netUse", 0.0);
						lave += obj.optDouble("netLave", 0.0);
					}
					retMap.put("netTotal", moneyFormat.format(totalWlan));
					retMap.put("netUse", moneyFormat.format(useWlan));
					retMap.put("netLave", moneyFormat.format(lave));
					
					retMap.put("netList", new JSONArray(netList));
				}
				
				if (callList.size() > 0) {
					int totalWlan = 0;
					int useWlan = 0;
					int lave = 0;
					for (JSONObject obj : callList) {
						totalWlan += obj.optInt("callTotal", 0);
						useWlan += obj.optInt("callUse", 0);
						lave += obj.optInt("callLave", 0);
					}
					
					
					retMap.put("callTotal", totalWlan);
					retMap.put("callUse", useWlan);
					retMap.put("callLave", lave);
					
					retMap.put("callList", new JSONArray(callList));
				}
				
				if (smsList.size() > 0) {
					int totalWlan = 0;
					int useWlan = 0;
					int lave = 0;
					for (JSONObject obj : smsList) {
						totalWlan += obj.optInt("smsTotal", 0);
						useWlan += obj.optInt("smsUse", 0);
						lave += obj.optInt("smsLave", 0);
					}
					
					retMap.put("smsTotal", totalWlan);
					retMap.put("smsUse", useWlan);
					retMap.put("smsLave", lave);
					
					retMap.put("smsList", new JSONArray(smsList));
				}
				
				
				
				
				// If the marker and the 。 were found, an object is returned even when no segment
				// parsed, holding no keys in that case.
				retObj = new JSONObject(retMap);
			}
		}
		
		return retObj;
	}

	/**
	 * 增值业务解析
	 * 
	 * @param content 待解析的文本内容
	 * @return JSONObject	增值业务解析后数据
	 */
	public JSONObject parseBizList(String content) {
		JSONObject retObj = null;
		
		String keyword = "套餐内包含的包月增值业务有：";
		String keyword2 = "套餐外包月增值业务有";
		
		int pos = content.indexOf(keyword);
		
		// Entered when either the in-plan or the out-of-plan marker appears anywhere in the
		// content.
		if (pos != -1 || pos == -1 && content.indexOf(keyword2) != -1) {
			Map<String, Object> retMap = new HashMap<String, Object>();
			List<JSONObject> bizList = new ArrayList<JSONObject>();
			
			int total = 0;
			int free = 0;
			
			// The content is cut on the literal "fjbiz", so several joined replies are parsed
			// piece by piece; the in-plan marker is tested before the out-of-plan one.
			String[] files = content.split("fjbiz");
			for (String fl : files) {
				if (fl.indexOf(keyword) != -1) {
					int keyPos = fl.indexOf(keyword);
					int nextPos = fl.indexOf("。 回复“业务序号”可取消对应业务");
					if (nextPos != -1) {
						String bizText = fl.substring(keyPos + keyword.length(), nextPos);
						if (bizText != null && bizText.length() > 0) {
							// In-plan items are separated by "； " with its trailing space. Each
							// item must split on the full-width colon into exactly two parts, and
							// the second part is split on ASCII commas.
							String[] bizTexts = bizText.split("； ");
							if (bizTexts != null && bizTexts.length > 0) {
								for (String item : bizTexts) {
									if (item.trim().length() > 0) {
										String[] bizItem = item.trim().split("：");
										if (bizItem != null && bizItem.length == 2) {
											if (bizItem[1].trim().length() > 0) {
												String[] bizInfos = bizItem[1].trim().split(",");
												if (bizInfos != null && bizInfos.length > 0) {
													int repPos = bizInfos[0].indexOf("、");
													if (repPos != -1) {
														Map<String, Object> itemMap = new HashMap<String, Object>();
														// A first field such as "1、来电显示" gives index "1" and
														// name "来电显示"; fields without 、 are skipped.
														itemMap.put("index", bizInfos[0].substring(0, repPos));
														
														if (bizInfos.length == 2) {
															if (bizInfos[1].indexOf("免费") != -1)
																bizInfos[1] = "0";
															else {
																// A price containing 免费 becomes "0"; otherwise the
																// first digits-plus-元 run is kept without 元, e.g.
																// "10元/月" gives "10", and it may be null when none
																// is found.
																bizInfos[1] = DownloadUtils.findFirstMatch(bizInfos[1], "\\d+元");
																if (bizInfos[1] != null) {
																	bizInfos[1] = bizInfos[1].replace("元", "");
																}
															}
															itemMap.put("name", bizInfos[0].substring(repPos + 1));
															itemMap.put("value", bizInfos[1]);
															
															if (bizInfos[1] != null && bizInfos[1].equals("0"))
																free++;
													
														} else {
															itemMap.put("name", bizInfos[0].substring(repPos + 1));
															itemMap.put("value", "");
															// An item with no price field counts as free, as
															// does one whose value is "0"; total counts every
															// item added.
															free++;
														}
														total++;
														
														bizList.add(new JSONObject(itemMap));
														
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else if (fl.indexOf(keyword2) != -1) {
					// Out-of-plan items need the exact longer header that follows the marker and a
					// different closing phrase. Their items split on "；" with no space, and fields
					// split on the full-width comma, with no colon step.
					int keyPos = fl.indexOf("套餐外包月增值业务有： 中国移动业务：");
					int nextPos = fl.indexOf("。 回复“业务序号”取消对应业务");
					if (keyPos != -1 && nextPos != -1) {
						String bizText = fl.substring(keyPos + "套餐外包月增值业务有： 中国移动业务：".length(), nextPos);
						if (bizText != null && bizText.length() > 0) {
							String[] bizTexts = bizText.split("；");
							if (bizTexts != null && bizTexts.length > 0) {
								for (String item : bizTexts) {
									if (item.trim().length() > 0) {
										String[] bizItem = item.trim().split("，");
										if (bizItem != null && bizItem.length > 0) {
											int repPos = bizItem[0].indexOf("、");
											if (repPos != -1) {
												Map<String, Object> itemMap = new HashMap<String, Object>();
												itemMap.put("index", bizItem[0].substring(0, repPos));
												
												if (bizItem.length == 2) {
													if (bizItem[1].indexOf("免费") != -1)
														bizItem[1] = "0";
													else {
														bizItem[1] = DownloadUtils.findFirstMatch(bizItem[1], "\\d+元");
														if (bizItem[1] != null)
															bizItem[1] = bizItem[1].replace("元", "");
													}
													itemMap.put("name", bizItem[0].substring(repPos + 1));
													itemMap.put("value", bizItem[1]);
													
													if (bizItem[1] != null && bizItem[1].equals("0"))
														free++;
												} else {
													itemMap.put("name", bizItem[0].substring(repPos + 1));
													itemMap.put("value", "");
													free++;
												}
												total++;
												
												bizList.add(new JSONObject(itemMap));
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			retMap.put("total", total);
			retMap.put("free", free);
			
			retMap.put("bizs", new JSONArray(bizList));
			
			retObj = new JSONObject(retMap);
		} else {
			// 处理未订购增值业务的情况
			int keyPos = content.indexOf("您未订购其他增值业务");
			// When neither marker appears, only the no-subscription reply produces a result with
			// total 0 and free 0; any other content returns null.
			if (keyPos != -1) {
				Map<String, Object> retMap = new HashMap<String, Object>();
				retMap.put("total", 0);
				retMap.put("free", 0);
				retMap.put("bizs", null);
				
				retObj = new JSONObject(retMap);
				
			}
		}
		
		return retObj;
	}
	
	/**
	 * 积分信息解析
	 * 
	 * @param content 待解析的文本内容
	 * @return JSONObject	积分信息解析后数据
	 */
	public JSONObject parseScore(String content) {
		int pos = content.indexOf("兑换总积分");
		Map<String, Object> retMap = new HashMap<String, Object>();
		if (pos != -1) {
			// The offset 5 skips the five-character marker, so "兑换总积分1200。" gives score "1200".
			int nextPos = content.indexOf("。", pos + 5);
			
			retMap.put("score", content.substring(pos + 5, nextPos));
			
		} else {
			// As a fallback, the score is the text after "M值总额为" up to the next 分; when neither
			// marker appears, an empty JSONObject is returned, never null.
			pos = content.indexOf("M值总额为");
			if (pos != -1) {
				retMap.put("score", content.substring(pos + 5, content.indexOf("分", pos + 5)));
			}
		}
		
		return new JSONObject(retMap);
	}
}

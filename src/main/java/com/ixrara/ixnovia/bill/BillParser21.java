/*
 * Turns plain-text replies from a mobile account SMS service into JSON objects. Each method finds
 * fixed Chinese marker phrases with indexOf and cuts substrings at fixed character offsets past
 * them. Each public parse method takes one reply text on its own and shares no call order with the
 * others. All of them dereference the text, so a null text throws NullPointerException. Most of
 * them return null when their opening marker is missing, but parseScore always returns an object.
 * The shared state is built in the constructor and never changed afterwards: the base plan names,
 * the amount regex and a two-decimal formatter.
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

public class BillParser21 {   
	
	/**
	 * Plan families checked in array order by parsePackage; the first one contained in the plan
	 * name is the one reported.
	 */
	private String baseNames[] = null;
	/**
	 * One to five integer digits, a dot and exactly two decimals, so "38.00" matches and "5元" does
	 * not; find() inside "123456.78" returns "23456.78".
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}");
	/**
	 * Formats the data totals in parseFreeItems with two decimals, so a sum of 1.5 becomes "1.50".
	 */
	private DecimalFormat moneyFormat;
	
	public BillParser21() {
		baseNames = new String[] {"全球通", "动感地带", "神州行"};
		
		moneyFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Returns the first amount in the text, or null for null text or no match; callers skip any
	 * segment that yields null.
	 */
	private String firstAmount(String text) {
		String amount = null;
		
		if (text != null) {
			Matcher m = amountPattern.matcher(text);
			if(m.find()) {
				amount = m.group();
			}
		}
		
		return amount;
	}
	
	private boolean isNumeric(String str){ 
		if (str == null) {
			return false;
		} else {
			// Accepts an optional sign, digits, an optional dot and more digits: "12.5" and "12."
			// pass, ".5" and "" fail. It guards Double.parseDouble against non-numeric slices.
			Pattern pattern = Pattern.compile("[+-]?\\d+\\.?\\d*");
			return pattern.matcher(str).matches(); 
		}
	} 
	
	/**
	 * Returns null without the plan marker, and an empty object when the marker has no following
	 * "。". Otherwise it returns the plan name, the remaining text from "。" onward as tariffInfo,
	 * and a baseName key only when a known family is found in the name.
	 */
	public JSONObject parsePackage(String text) {
		int s1, s2;
		JSONObject tariff = null;
		
		s1 = text.indexOf("您本月的套餐类型为：");
		if(s1 != -1) {
			Map<String, Object> map = new HashMap<String,Object>();
			
			// The offset 10 is the length of the marker, so the plan name starts right after its
			// full-width colon.
			s2 = text.indexOf("。", s1 + 10);
			if(s2 != -1) {
				String tariffName = text.substring(s1 + 10, s2);
				map.put("tariffName", tariffName);
				map.put("tariffInfo", text.substring(s2));
				
				if (tariffName != null) {
					int i, len = baseNames.length;
					for(i=0;i<len;i++) {
						if (tariffName.indexOf(baseNames[i]) != -1) {
							map.put("baseName", baseNames[i]);
							break;
						}
					}
				}
			}
						
			tariff = new JSONObject(map);
		}
		
		return(tariff);
	}
	
	/**
	 * Returns null when yearInt is not positive or when none of the three markers is present.
	 * Otherwise every result carries the month label and the raw year and month numbers, plus
	 * either an errmsg or the itemised charges.
	 */
	public JSONObject parseMonthlyBill(String text, int yearInt, int monthInt) {
		int s1, s2;
		
		if (yearInt > 0) {
			Map<String, Object> map = new HashMap<String,Object>();
			
			StringBuffer month = new StringBuffer();
			// Pads single-digit months, so monthInt 3 gives "03月" and monthInt 12 stays "12月".
			month.append(yearInt).append("年").append((monthInt < 10) ? ("0"+monthInt) : monthInt).append("月");
			map.put("month", month.toString());
			map.put("year_int", yearInt);
			map.put("month_int", monthInt);
			
			// The two error checks come before the charge parsing and return early, so an error
			// reply never gets items or a total.
			s1 = text.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询");
			if(s1 != -1) {
				map.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
				
				return (new JSONObject(map));
			}
			
			s1 = text.indexOf("年月日至年月日消费明细");
			if(s1 != -1) {
				map.put("errmsg", "暂无账单");
				
				return (new JSONObject(map));
			}
			
			s1 = text.indexOf("个人实际消费含：");
			if(s1 != -1) {
				double total = 0;
				
				// The list ends at the last "元）". If that is missing or lies before the marker, s2
				// becomes length-2, so the substring end of s2+2 reaches exactly the end of the
				// text.
				s2 = text.lastIndexOf("元）");
				if (s2 < s1) s2 = text.length() - 2;
				List<JSONObject> items = new ArrayList<JSONObject>();
				
				// The offset 8 skips the 8-character marker. Segments are split on the full-width
				// comma, and segments without an amount are dropped.
				String[] mms = text.substring(s1 + 8, s2 + 2).split("，");
				for(String mm : mms) {
					String value0 = firstAmount(mm);
					
					if (value0 != null) {					
						double value_d = Double.parseDouble(value0);
						
						Map<String, Object> mo = new HashMap<String,Object>();
						// The item name is everything before the first occurrence of the amount
						// text in the segment.
						String item0 = mm.substring(0, mm.indexOf(value0));
						
						// Discount items subtract from the total but keep their unsigned value.
						// For example, 38.00 plus a discount of 10.00 gives a total of 28.0.
						if (item0.contains("优惠费")) {
							value_d = -value_d;
						}
						
						mo.put("name", item0);
						mo.put("value", value0);
						
						s1 = mm.indexOf("（其中含");
						if(s1 != -1) {
							List<JSONObject> subItems = new ArrayList<JSONObject>();
							
							// Reassigning mms does not disturb the outer loop, because the
							// enhanced for already holds the original array. The slice skips the
							// 4-character "（其中含" and drops the segment's last character, and
							// sub-items split on ASCII commas.
							mms = mm.substring(s1 + 4, mm.length() - 1).split(",");
							for(String mm2 : mms) {
								String value2 = firstAmount(mm2);
								
								if (value2 != null) {										
									Map<String, Object> mo2 = new HashMap<String,Object>();
									
									// Cutting at indexOf-1 drops one separator character before
									// the amount. This requires at least one character before the
									// amount, or substring throws.
									mo2.put("name", mm2.substring(0, mm2.indexOf(value2)-1));
									mo2.put("value", value2);
									
									subItems.add(new JSONObject(mo2));
								}
							}
							
							mo.put("items", new JSONArray(subItems));
						}
						
						items.add(new JSONObject(mo));
						total += value_d;
					}
				}
				
				map.put("items", new JSONArray(items));
				// The total is stored as Double.toString text, for example "28.0", while each item
				// value keeps the original two-decimal string.
				map.put("total", Double.toString(total));
				
				return (new JSONObject(map));
			}
		}
		
		return(null);
	}
	
	/**
	 * Returns null without the spending marker. The "use" value is the text between the
	 * 6-character marker and the next "元", so a missing "元" makes substring throw.
	 */
	public JSONObject parseBill(String text) {
		int s1;
		JSONObject balance = null;
		
		s1 = text.indexOf("个人实际消费");
		if(s1 != -1) {
			Map<String, Object> map = new HashMap<String,Object>();
			int s2 = text.indexOf("元", s1);
			map.put("use", text.substring(s1 + 6, s2));
			
			// The balance is searched only after the spending figure, so an earlier occurrence of
			// the balance marker is ignored.
			s1 = text.indexOf("实际可用余额", s2);
			String init = "0";
			
			if(s1 != -1) {
				s2 = text.indexOf("元", s1);
				
				init = text.substring(s1 + 6, s2);
				// Marks arrears as negative, so "已欠费12.50" becomes "-12.50".
				if(init.contains("已欠费")) {
					// 将“已欠费”替换为负号“-”
					init = init.replace("已欠费", "-");
				}
				
				map.put("balance", init);
			}
			
			// The single item always exists and holds "0" when no balance was found, while the
			// top-level "balance" key is then absent.
			List<JSONObject> items = new ArrayList<JSONObject>();
			
			Map<String, Object> mo = new HashMap<String,Object>();
			mo.put("name", "普通话费余额");
			mo.put("value", init);
			items.add(new JSONObject(mo));
			
			map.put("items", new JSONArray(items));
			
			balance = new JSONObject(map);
		}
		return(balance);
	}
	
	/**
	 * Works through the same charge list as parseMonthlyBill but has no month fields or error
	 * checks. It appends "元" to each value and stores the total as a double rather than a string.
	 */
	public JSONObject parseUsageDetail(String text) {
		int s1, s2;
		JSONObject consumption = null;
		
		s1 = text.indexOf("个人实际消费含：");
		if(s1 != -1) {
			double total = 0;
			
			Map<String, Object> map = new HashMap<String,Object>();
			s2 = text.lastIndexOf("元）");
			// When no "元）" follows the marker, the slice runs to the end of the text, as in
			// parseMonthlyBill.
			if (s2 < s1) s2 = text.length() - 2;
			
			List<JSONObject> items = new ArrayList<JSONObject>();
			String value_str;
			
			String[] mms = text.substring(s1 + 8, s2 + 2).split("，");
			for(String mm : mms) {
				String value0 = firstAmount(mm);
				
				if (value0 != null) {
					double value_d = Double.parseDouble(value0);
					String item0 = mm.substring(0, mm.indexOf(value0));
					
					if (item0.contains("优惠费")) {
						value_d = -value_d;
					}
					
					total += value_d;
					value_str = value0 + "元";
					
					Map<String, Object> mo = new HashMap<String,Object>();
					mo.put("name", item0);
					mo.put("value", value_str);
					
					s1 = mm.indexOf("（其中含");
					if(s1 != -1) {
						List<JSONObject> subItems = new ArrayList<JSONObject>();
						
						// Reassigning mms leaves the outer loop on its original array; the slice
						// skips "（其中含" and the segment's final character.
						mms = mm.substring(s1 + 4, mm.length() - 1).split(",");
						for(String mm2 : mms) {
							String value2 = firstAmount(mm2);
							
							if (value2 != null) {										
								Map<String, Object> mo2 = new HashMap<String,Object>();
								
								mo2.put("name", mm2.substring(0, mm2.indexOf(value2)-1));
								mo2.put("value", value2 + "元");
								
								subItems.add(new JSONObject(mo2));
							}
						}
						
						mo.put("items", new JSONArray(subItems));
					}
					
					items.add(new JSONObject(mo));
				}
			}
			
			map.put("items", new JSONArray(items));
			map.put("total", total);
			
			consumption = new JSONObject(map);
		}
		
		return(consumption);
	}
	
	/**
	 * Returns null without the 11-character marker, whose colon is ASCII. Each sentence after it
	 * goes to the first matching branch: data, then WLAN, then voice, then SMS. A sentence
	 * containing "分" without "WLAN" therefore counts as voice even if it mentions SMS. Each
	 * category gets summed totals and a list, and only when it has items.
	 */
	public JSONObject parseFreeItems(String text) {
		int s1, s2, s3 = 0;
		JSONObject usage = null;
		
		s1 = text.indexOf("您本月已使用免费项目:");
		if(s1 != -1) {		
			Map<String, Object> map = new HashMap<String,Object>();
			List<JSONObject> wlanItems = new ArrayList<JSONObject>();
			List<JSONObject> netItems = new ArrayList<JSONObject>();
			List<JSONObject> callItems = new ArrayList<JSONObject>();
			List<JSONObject> smsItems = new ArrayList<JSONObject>();
			
			String section = text.substring(s1 + 11);
			if (section != null && section.length() > 0) {
				String[] mms = section.split("。");
				if (mms != null && mms.length > 0) {
					for(String mm : mms) {
						// 流量
						if (mm.indexOf("流量") != -1 && mm.indexOf("WLAN") == -1) {
							String name = "";
							double netUse = 0;
							double netLave = 0;
							
							String netTotal_str = "";
							String netUse_str = "";
							String netLave_str = "";
							
							boolean netUse_kb = false;
							boolean netLave_kb = false;
							
							// 流量
							s2 = mm.indexOf("可享受");
							if(s2 != -1) {
								name = mm.substring(0, s2);
									
								// The total is the text between "可享受" and the next "M"; its
								// top-level value is later replaced by the formatted sum.
								s3 = mm.indexOf("M", s2 + 3);
								if (s3 != -1) {
									netTotal_str = mm.substring(s2 + 3, s3);
									
									map.put("netTotal", netTotal_str);
									
									// 已使用流量，去除可能存在的“KB”、“M”，统一采用“M”意义，并将KB换算为M。
									s2 = mm.indexOf("已使用", s3);
									if(s2 != -1) {												
										// A "K" after "已使用" marks kilobytes unless it sits in the
										// sentence's last two characters; then it is read as
										// trailing text and "M" is used.
										s3 = mm.indexOf("K", s2 + 3);
										if (s3 != -1) {
											// 非M数据，如果距末尾太少，则作为说明文本处理
											if (mm.length() - s3 < 3) {
												s3 = mm.indexOf("M", s2 + 3);
												netUse_kb = false;
											} else {
												netUse_kb = true;
											}
										} else {
											s3 = mm.indexOf("M", s2 + 3);
										}
										if (s3 != -1) {
											netUse_str = mm.substring(s2 + 3, s3);
											
											if (isNumeric(netUse_str)) {									
												netUse = Double.parseDouble(netUse_str);
											}
											if (netUse_kb) {
												// Converts KB to MB, truncated to two decimals: 1500
												// KB gives 1.4648, which becomes 1.46.
												netUse = (int)(netUse / 1024 * 100) / 100.0;
											}
											
											map.put("netUse", netUse);
											
											// 剩余可用流量，去除可能存在的“KB”、“M”，统一采用“M”意义，并将KB换算为M。
											s2 = mm.indexOf("剩余可用", s3);
											if(s2 != -1) {												
												// Unlike the used figure, any later "K" here is
												// taken as kilobytes, with no end-of-sentence check.
												s3 = mm.indexOf("K", s2 + 4);
												if (s3 != -1) {
													netLave_kb = true;
												} else {
													netLave_kb = false;
													s3 = mm.indexOf("M", s2 + 4);
												}
												if (s3 != -1) {
													netLave_str = mm.substring(s2 + 4, s3);
													
													if (isNumeric(netLave_str)) {									
														netLave = Double.parseDouble(netLave_str);
													}
													if (netLave_kb) {
														netLave = (int)(netLave / 1024 * 100) / 100.0;
													}
													
													map.put("netLave", netLave);
												}
											}
										}
															
										// An entry is added whenever "已使用" was found, even if a
										// unit was missing, with zeros for any figure that was not
										// parsed.
										Map<String, Object> mo = new HashMap<String,Object>();
										mo.put("name", name);
										mo.put("netUse", netUse);
										mo.put("netLave", netLave);
										mo.put("netTotal", netTotal_str);
										
										// Plans whose names contain these substrings are tagged
										// "night".
										if (name.indexOf("闲时流量包") != -1 || name.indexOf("随意玩") != -1) {
											mo.put("attr", "night");
										}
										
										netItems.add(new JSONObject(mo));
									}
								}
							}
						} else if (mm.indexOf("WLAN") != -1 || mm.indexOf("wlan") != -1) {					
							// WLAN
							String name = "";
							
							String wlanTotal_str = "0";
							String wlanUse_str = "0";
							String wlanLave_str = "0";
							
							String unit = "M";
							
							s2 = mm.indexOf("可享受");
							if(s2 != -1) {
								name = mm.substring(0, s2);
								
								s3 = -1;
								// The unit is "M" if the sentence contains "M" anywhere, otherwise
								// "分钟". The same test is repeated at each step, so one sentence
								// keeps one unit.
								if (mm.contains("M")) {
									s3 = mm.indexOf("M", s2 + 3);
								} else if (mm.contains("分钟")) {
									unit = "分钟";
									s3 = mm.indexOf("分钟", s2 + 3);
								}
								if (s3 != -1) {
									wlanTotal_str = mm.substring(s2 + 3, s3);
									map.put("wlanTotal", wlanTotal_str);
									
									s2 = mm.indexOf("已使用", s3);
									if(s2 != -1) {
										if (mm.contains("M")) {
											s3 = mm.indexOf("M", s2 + 3);
										} else if (mm.contains("分钟")) {
											unit = "分钟";
											s3 = mm.indexOf("分钟", s2 + 3);
										}
										if (s3 != -1) {
											wlanUse_str = mm.substring(s2 + 3, s3);
											map.put("wlanUse", wlanUse_str);
											
											s2 = mm.indexOf("剩余可用", s3);
											if(s2 != -1) {
												if (mm.contains("M")) {
													s3 = mm.indexOf("M", s2 + 4);
												} else if (mm.contains("分钟")) {
													unit = "分钟";
													s3 = mm.indexOf("分钟", s2 + 4);
												}
												if (s3 != -1) {
													wlanLave_str = mm.substring(s2 + 4, s3);
													map.put("wlanLave", wlanLave_str);
												}
											}
										}
										
										// The entry keeps "0" strings for any figure not found,
										// and the unit stays "M" unless minutes were detected.
										Map<String, Object> mo = new HashMap<String,Object>();								
										mo.put("wlanName", name);
										mo.put("wlanUse", wlanUse_str);
										mo.put("wlanLave", wlanLave_str);
										mo.put("wlanTotal", wlanTotal_str);
										
										mo.put("wlanUnit", unit);
										
										wlanItems.add(new JSONObject(mo));
									}								
								}
							}
						} else if (mm.indexOf("语音") != -1 || mm.indexOf("主叫") != -1 || mm.indexOf("通话") != -1 
							|| (mm.indexOf("分") != -1 && mm.indexOf("WLAN") == -1)) {
							String name = "";
							
							String callTotal_str = "0";
							String callUse_str = "0";
							String callLave_str = "0";
							
							// Voice figures sit between the 4-character "可享受为", "已使用" or "剩余可用"
							// and the next "分", and are stored as strings.
							s2 = mm.indexOf("可享受为");
							if(s2 != -1) {
								name = mm.substring(0, s2);
								
								s3 = mm.indexOf("分", s2 + 4);
								if (s3 != -1) {
									callTotal_str = mm.substring(s2 + 4, s3);
									
									s2 = mm.indexOf("已使用", s3);
									if (s2 != -1) {
										s3 = mm.indexOf("分", s2 + 3);
										if (s3 != -1) {
											callUse_str = mm.substring(s2 + 3, s3);
											
											// 剩余可用语音
											s2 = mm.indexOf("剩余可用", s3);
											if(s2 != -1) {	
												s3 = mm.indexOf("分", s2 + 4);
												if (s3 != -1) {
													callLave_str = mm.substring(s2 + 4, s3);
												}
											}
										}
										
										// Added once "已使用" is found; missing used or remaining
										// figures stay "0".
										Map<String, Object> mo = new HashMap<String,Object>();
										mo.put("name", name);
										mo.put("callUse", callUse_str);
										mo.put("callLave", callLave_str);
										mo.put("callTotal", callTotal_str);
										callItems.add(new JSONObject(mo));
									}
								}
							}
						} else if (mm.indexOf("短信") != -1 || mm.indexOf("彩信") != -1) {
							String name = "";
							
							String smsTotal_str = "0";
							String smsUse_str = "0";
							String smsLave_str = "0";
							
							// 免费短信、彩信
							s2 = mm.indexOf("可享受为");
							if(s2 != -1) {
								name = mm.substring(0, s2);
								
								// SMS figures end at "条" and follow the same three-step pattern as
								// voice, with "0" as the default.
								s3 = mm.indexOf("条", s2 + 4);
								if (s3 != -1) {
									smsTotal_str = mm.substring(s2 + 4, s3);
									
									// 已使用条数
									s2 = mm.indexOf("已使用", s3);
									if (s2 != -1) {
										s3 = mm.indexOf("条", s2 + 3);
										if (s3 != -1) {
											smsUse_str = mm.substring(s2 + 3, s3);
											
											// 剩余可用条数
											s2 = mm.indexOf("剩余可用", s3);
											if(s2 != -1) {	
												s3 = mm.indexOf("条", s2 + 4);
												if (s3 != -1) {
													smsLave_str = mm.substring(s2 + 4, s3);
												}
											}
										}
										
										Map<String, Object> mo = new HashMap<String,Object>();
										mo.put("name", name);
										mo.put("smsUse", smsUse_str);
										mo.put("smsLave", smsLave_str);
										mo.put("smsTotal", smsTotal_str);
										smsItems.add(new JSONObject(mo));
									}
								}
							}
						}
					}
				}
			}
			
			if (wlanItems.size() > 0) {
				int wlanTotal = 0;
				int wlanUse = 0;
				int wlanLave = 0;
				
				String wlanUnit = "分钟";
				
				// optInt reads the numeric strings stored per item, and values it cannot read
				// count as 0. The unit reported is the last item's unit.
				for(JSONObject i0 : wlanItems) {
					wlanTotal += (i0.optInt("wlanTotal"));
					wlanUse += (i0.optInt("wlanUse"));
					wlanLave += (i0.optInt("wlanLave"));
					
					wlanUnit = i0.optString("wlanUnit", "分钟");
				}
				
				map.put("wlanTotal", wlanTotal);
				map.put("wlanUse", wlanUse);
				map.put("wlanLave", wlanLave);
				
				map.put("wlanUnit", wlanUnit);
				
				map.put("wlanList", new JSONArray(wlanItems));
			}
			
			if (netItems.size() > 0) {
				double netTotal = 0;
				double netUse = 0;
				double netLave = 0;
				
				// The sums overwrite the per-sentence netTotal and netUse put earlier and are
				// stored as two-decimal strings.
				for(JSONObject i0 : netItems) {
					netTotal += (i0.optDouble("netTotal", 0.0));
					netUse += (i0.optDouble("netUse", 0.0));
					netLave += (i0.optDouble("netLave", 0.0));
				}
				
				map.put("netTotal", moneyFormat.format(netTotal));
				map.put("netUse", moneyFormat.format(netUse));			
				map.put("netLave", moneyFormat.format(netLave));
				
				map.put("netList", new JSONArray(netItems));
			}
			
			// Voice and SMS totals are integer sums of the per-item strings, and their top-level
			// keys are set only here.
			if (callItems.size() > 0) {
				int callTotal = 0;
				int callUse = 0;
				int callLave = 0;
				
				for(JSONObject i0 : callItems) {
					callTotal += (i0.optInt("callTotal"));
					callUse += (i0.optInt("callUse"));
					callLave += (i0.optInt("callLave"));			
				}
				
				map.put("callTotal", callTotal);
				map.put("callUse", callUse);
				
				map.put("callLave", callLave);
				map.put("callList", new JSONArray(callItems));
			}
			
			if (smsItems.size() > 0) {
				int smsTotal = 0;
				int smsUse = 0;
				int smsLave = 0;
				
				for(JSONObject i0 : smsItems) {
					smsTotal += (i0.optInt("smsTotal"));
					smsUse += (i0.optInt("smsUse"));
					smsLave += (i0.optInt("smsLave"));					
				}
				
				map.put("smsTotal", smsTotal);
				map.put("smsUse", smsUse);
				map.put("smsLave", smsLave);
				map.put("smsList", new JSONArray(smsItems));
			}
			
			usage = new JSONObject(map);
		}
		return(usage);
	}
	
	/**
	 * Returns null unless either the subscription marker or the no-subscription marker is present.
	 * Entries come from up to two headed sections, found in that order. Each entry is split on
	 * "；", then on "，", and its first part is split at the first "、" into index and name. Free
	 * counts entries priced "0" and entries with other than two parts.
	 */
	public JSONObject parseBizList(String text) {
		int s1, s2, i;
		JSONObject vas = null;
		
		s1 = text.indexOf("您订购的套餐外包月增值业务有：");
		if(s1 != -1) {
			s1 = text.indexOf("中国移动业务：");
			
			Map<String, Object> map = new HashMap<String,Object>();
			List<JSONObject> items = new ArrayList<JSONObject>();
			
			int total = 0;
			int free = 0;
			
			if (s1 != -1) {
				s2 = text.indexOf("由中国移动代收费的业务：", s1);
				// Without the second heading, the first section ends at the last "；". The 7
				// skipped characters are the first heading's length.
				if (s2 == -1) s2 = text.lastIndexOf("；");
				if(s2 != -1) {
					String section = text.substring(s1 + 7, s2);
					if (section != null && section.length() > 0) {
						String[] mms = section.split("；");
						if (mms != null && mms.length > 0) {
							for(String mm : mms) {
								if (mm.trim().length() > 0) {
									String[] mm2 = mm.trim().split("，");
									if (mm2 != null && mm2.length > 0) {
										total++;
										
										Map<String, Object> mo = new HashMap<String,Object>();
										
										i = mm2[0].indexOf("、");
										if(i != -1) {
											mo.put("index", mm2[0].substring(0, i));
											mo.put("name", mm2[0].substring(i+1));
										}
										
										if (mm2.length == 2) {
											// Only an entry of exactly two parts gets a price: the
											// digits of the first "N元" match with "元" removed, or
											// null.
											String value = DownloadUtils.findFirstMatch(mm2[1], "\\d+元");
											if(value != null) {
												value = value.replace("元", "");
											}
											
											mo.put("value", value);
											
											if (value != null && value.equals("0")) {
												free++;
											}
										} else {
											// Entries with one part or more than two parts get an
											// empty value and count as free.
											mo.put("value", "");
											free++;
										}
										
										items.add(new JSONObject(mo));
									}
								}
							}
						}
					}
					
					// The second section starts after the end of the first and runs to the last
					// "；", past the 12-character heading; it is skipped unless that "；" lies after
					// the heading.
					s1 = text.indexOf("由中国移动代收费的业务：", s2);
					if (s1 != -1) {
						s2 =text.lastIndexOf("；");
						if(s2 > s1) {
							section = text.substring(s1 + 12, s2);
							if (section != null && section.length() > 0) {
								String[] mms = section.split("；");
								if (mms != null && mms.length > 0) {
									for(String mm : mms) {
										if (mm.trim().length() > 0) {
											String[] mm2 = mm.trim().split("，");
											if (mm2 != null && mm2.length > 0) {
												total++;
												
												Map<String, Object> mo = new HashMap<String,Object>();
												
												i = mm2[0].indexOf("、");
												if(i != -1) {
													mo.put("index", mm2[0].substring(0, i));
													mo.put("name", mm2[0].substring(i+1));
												}
												
												if (mm2.length == 2) {
													String value = DownloadUtils.findFirstMatch(mm2[1], "\\d+元");
													if(value != null) {
														value = value.replace("元", "");
													}
													
													mo.put("value", value);
													
													if (value != null && value.equals("0")) {
														free++;
													}
												} else {
													mo.put("value", "");
													free++;
												}
												
												items.add(new JSONObject(mo));
											}
										}
									}
								}
							}								
						}
					}
				}
			} else {
				// With no first heading, only the second section is read, using the same entry
				// rules.
				s1 = text.indexOf("由中国移动代收费的业务：");
				if (s1 != -1) {
					s2 =text.lastIndexOf("；");
					if(s2 > s1) {
						String section = text.substring(s1 + 12, s2);
						if (section != null && section.length() > 0) {
							String[] mms = section.split("；");
							if (mms != null && mms.length > 0) {
								for(String mm : mms) {
									if (mm.trim().length() > 0) {
										String[] mm2 = mm.trim().split("，");
										if (mm2 != null && mm2.length > 0) {
											total++;
											
											Map<String, Object> mo = new HashMap<String,Object>();
											
											i = mm2[0].indexOf("、");
											if(i != -1) {
												mo.put("index", mm2[0].substring(0, i));
												mo.put("name", mm2[0].substring(i+1));
											}
											
											if (mm2.length == 2) {
												String value = DownloadUtils.findFirstMatch(mm2[1], "\\d+元");
												if(value != null) {
													value = value.replace("元", "");
												}
												
												mo.put("value", value);
												
												if (value != null && value.equals("0")) {
													free++;
												}
											} else {
												mo.put("value", "");
												free++;
											}
											
											items.add(new JSONObject(mo));
										}
									}
								}
							}
						}								
					}
				}
			}
			
			map.put("total", total);
			map.put("free", free);
			map.put("bizs", new JSONArray(items));
			
			vas = new JSONObject(map);
		} else {
			// The no-subscription marker yields zero counts and a null bizs value.
			s1 = text.indexOf("您未使用其他包月类增值业务");
			
			if (s1 != -1) {
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("total", 0);
				map.put("free", 0);
				map.put("bizs", null);
				
				vas = new JSONObject(map);
			}
		}
		
		return(vas);
	}
	
	/**
	 * Always returns an object. The score is the text between the 6-character marker and the next
	 * "分", or the string "0" when either one is missing.
	 */
	public JSONObject parseScore(String text) {
		String score = "0";
		
		int s1 = text.indexOf("可兑换积分为");
		if(s1 != -1) {
			int s2 =text.indexOf("分", s1+6);
			if(s2 != -1) {
				score = text.substring(s1+6, s2);
			}
		}
		
		Map<String, Object> map = new HashMap<String,Object>();
		map.put("score", score);
		
		return(new JSONObject(map));
	}
}

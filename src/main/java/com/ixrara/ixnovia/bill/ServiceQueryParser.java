/*
 * Turns free-text service replies into org.json objects: tariff name and base name, balance, call
 * charges, bundle usage, subscribed services and score, plus a month descriptor built from a year
 * and month. Each parser finds a fixed marker phrase, then cuts the value between that marker and
 * a following delimiter, skipping the marker by its character length. Where a reply comes in two
 * wordings, a method tries a second marker. Most methods return null when the leading marker is
 * absent. The instance fields are set once in the constructor and only read afterwards, so one
 * parser can be reused across calls.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from three helpers built in the constructor; each parse method reads only its
 * argument and these fields.
 */
public class ServiceQueryParser {
	/**
	 * Candidate base names, checked in array order by parseTariff; the first one contained in the
	 * tariff name wins, and the first entry is also the fallback.
	 */
	private String[] baseNames = null;
	/**
	 * Matches up to five integer digits with an optional one- or two-digit fraction, so "12.50"
	 * matches whole while "123456" yields only "12345".
	 */
	private Pattern numberPattern = null;
	/**
	 * Two fixed decimals, used only for the summed data-usage figures in parseDataUsage.
	 */
	private DecimalFormat decimalFormat = null;
	
	public ServiceQueryParser() {
		super();
		baseNames = new String[]{"全球通", "动感地带", "神州行"};
		numberPattern = Pattern.compile("\\d{1,5}(\\.\\d{1,2}){0,1}");
		decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Returns the first numeric run in the text, or null when the text is null or has no digits;
	 * for "通话费12.50元" it returns "12.50".
	 */
	private String extractNumber(String target) {
		String number =null;
		if (target!=null) {
			Matcher matcher = numberPattern.matcher(target);
			if (matcher.find())
				number = matcher.group(); 
		}
		return number;
	}

	/**
	 * 解析套餐信息
	 * @param msg
	 */
	public JSONObject parseTariff(String msg) {
		JSONObject json = null;
		// The marker is 7 characters long, hence the start + 7 below; the name runs to the first
		// ASCII comma after it.
		int start = msg.indexOf("您的主套餐为:");
		Map<String, String> map = new HashMap<String, String>();
		if (start != -1) {
			int end = msg.indexOf(",",start);
			if (end != -1) {
				String tariffName = msg.substring(start + 7, end); //套餐名称
				map.put("tariffName", tariffName);
				// This marker is 6 characters long; tariffInfo is added only when the later
				// reminder text is also found, otherwise the object holds just the name and base
				// name.
				start = msg.indexOf("套餐信息为：");
				if (start != -1) {
					end = msg.indexOf("友情提醒", start); 
					if (end != -1) {
						map.put("tariffInfo", msg.substring(start + 6, end));
					}
				}
				if (tariffName != null) {
					for (String base : baseNames) {
						if (tariffName.indexOf(base) != -1) {
							map.put("baseName", base);
							break;
						}
					}
					// When no base name matched but the name contains the business-travel phrase,
					// the first base name is used as the default.
					if ((tariffName.indexOf("商旅套餐") != -1) && (map.get("baseName") == null)) {
						map.put("baseName", "全球通"); //默认名称全球通
					}
				}
				// Reached only when both the marker and its closing comma exist; otherwise the
				// method returns null.
				json = new JSONObject(map);
			}
		}
		
		return json;
	}
	
	
	/**
	 * 查询月份
	 * @param msg
	 * @param from 年份
	 * @param to 月份
	 */
	public JSONObject buildMonthQuery(String msg, int from, int to) {
		JSONObject json = null;
		// A non-positive year gives null. The month is zero-padded below ten, so year 12 and month
		// 3 give "12年03月"; the month itself is not range-checked.
		if (from > 0) {
			Map<String, Object> params = new HashMap<String, Object>();
			StringBuffer month = new StringBuffer();
			month.append(from).append("年").append((to < 10 ? ("0" + to) :  to)).append("月");
			params.put("month", month.toString());
			params.put("year_int", from);
			params.put("month_int", to);
			// The error message is constant and is returned together with the month fields.
			params.put("errmsg", "暂不支持往月账单查询");
			json = new JSONObject(params);
		}
		
		return json;
	}
	
	/**
	 * 解析账户余额
	 * @param text
	 */
	public JSONObject parseBalance(String text) {
		// Handles two wordings: the prepaid-balance marker (7 characters) and the phone-balance
		// marker (6 characters), each followed by a consumption marker of the same length.
		int start = text.indexOf("您的预存款余额");
		Map<String, Object> params = new HashMap<String, Object>();
		List<JSONObject> items = new ArrayList<JSONObject>();
		if (start != -1) {
			//解析金额
			int end = text.indexOf("元", start);
			if (end != -1) {
				// The balance is the trimmed text between the marker and the next 元, and it is
				// mirrored into a single name/value item.
				String balance = text.substring(start + 7, end).trim();
				params.put("balance", balance);
				Map<String, String> item = new HashMap<String, String>();
				item.put("name", "预存款余额");
				item.put("value", balance);
				items.add(new JSONObject(item));
			}
			//解析使用情况
			start = text.indexOf("本账期累计消费", end);
			if (start != -1) {
				//解析金额
				end = text.indexOf("元", start);
				if (end != -1) {
					String use = text.substring(start + 7, end).trim();
					params.put("use", use);
				}
			}
			
		} else if (text.indexOf("您的话费余额") != -1) {
			start = text.indexOf("您的话费余额");
			int end = text.indexOf("元", start);
			if (end != -1) {
				String balance = text.substring(start + 6, end).trim();
				params.put("balance", balance);
				Map<String, String> item = new HashMap<String, String>();
				item.put("name", "普通话费余额");
				item.put("value", balance);
				items.add(new JSONObject(item));
			}
			//解析使用情况
			start = text.indexOf("当月累计消费", end);
			if (start != -1) {
				//解析金额
				end = text.indexOf("元", start);
				if (end != -1) {
					String use = text.substring(start + 6, end).trim();
					params.put("use", use);
				}
			}
		}
		
		// Always returns an object; with neither marker it holds only an empty items array.
		params.put("items", new JSONArray(items));
		
		return new JSONObject(params);
	}
	
	/**
	 * 解析话费
	 * @param text
	 */
	public JSONObject parseCallCharges(String text) {
		JSONObject json = null;
		//解析话费总额
		int start = text.indexOf("您该账期话费");
		if (start != -1) {
			Map<String, Object> params = new HashMap<String, Object>();
			int end = text.indexOf("元", start);
			if (end != -1) {
				params.put("total", text.substring(start + 6, end).trim());
			}
			
			//解析话费明细
			start = text.indexOf("其中：", end);
			if (start != -1) {
				end = text.indexOf("，月末余额", start);
				if (end != -1) {
					List<JSONObject> items = new ArrayList<JSONObject>();
					// Each piece is expected to end in a one-character unit: "通话费12.50元" drops its
					// last character and the number, giving name "通话费" and value "12.50元". Pieces
					// without digits are skipped.
					String[] arrays = text.substring(start + 3, end).split("，");
					Map<String, String> item = null;
					String value = null;
					for (String content : arrays) {
						item = new HashMap<String,String>();
						value = extractNumber(content);
						if (value == null) continue;
						item.put("name", content.substring(0, content.length() - 1).replace(value, ""));
						item.put("value", value + "元");
						
						items.add(new JSONObject(item));
					}
					params.put("items", new JSONArray(items));
				}
			}
			
			json = new JSONObject(params);
		} else if (text.indexOf("您消费") != -1) {
			start = text.indexOf("您消费");
			Map<String, Object> params = new HashMap<String, Object>();
			int end = text.indexOf("元", start);
			if (end != -1) {
				params.put("total", text.substring(start + 3, end).trim());
			}
			
			//解析话费明细
			start = text.indexOf("其中：", end);
			if (start != -1) {
				end = text.indexOf("。本期末余额", start);
				if (end != -1) {
					List<JSONObject> items = new ArrayList<JSONObject>();
					String[] arrays = text.substring(start + 3, end).split("，");
					Map<String, String> item = null;
					String value = null;
					for (String content : arrays) {
						item = new HashMap<String,String>();
						value = extractNumber(content);
						if (value == null) continue;
						item.put("name", content.substring(0, content.length() - 1).replace(value, ""));
						item.put("value", value + "元");
						
						items.add(new JSONObject(item));
					}
					params.put("items", new JSONArray(items));
				}
			}
			
			json = new JSONObject(params);
		}
		
		
		return json;
	}
		
	/**
	 * 解析流量
	 * @param msg
	 */
	public JSONObject parseDataUsage(String msg) {
		JSONObject json = null;
		int start = msg.indexOf("总计：");
		if (start != -1) {
			// Full-width semicolons are normalized so that a single split on ";" separates the
			// rows.
			msg = msg.replace("；", ";");
			Map<String, Object> params = new HashMap<String, Object>();
			
			// The block ends at the reminder text, or failing that at the first full stop after
			// "总计：".
			int end = msg.indexOf(";温馨提醒", start);
			if (end == -1) {
				end = msg.indexOf("。", start);
			}
			if (end != -1) {
				List<JSONObject> netList = new ArrayList<JSONObject>();
				List<JSONObject> wlanList = new ArrayList<JSONObject>();
				List<JSONObject> callList = new ArrayList<JSONObject>();
				List<JSONObject> smsList = new ArrayList<JSONObject>();
				// 解析组合包
				String[] arrays = msg.substring(0, end).replace("MB", "").replace("M", "").split(";");
				// One row can land in several lists, since the checks are independent: a row
				// mentioning both 流量 and 分钟 without WLAN is added to both the net and the call
				// lists.
				for (String row : arrays) {
					//流量包
					if ((row.indexOf("流量") != -1) && (row.indexOf("WLAN") == -1)) {
						int startBak;
						Map<String, Object> item = new HashMap<String, Object>();
						// Within a row, comma-separated fields are keyed by their 3-character
						// labels for total, used and remaining; the name is the text before the
						// total label.
						String[] m = row.split("，");
						for (String s : m) {
							startBak = s.indexOf("总计：");
							if (startBak != -1) {
								item.put("name", s.substring(0, startBak));
								if (s.indexOf("闲时") != -1) {
									item.put("attr", "night"); //夜间闲时流量
								}
								item.put("netTotal", s.substring(startBak + 3)); //总计
							}
							
							startBak = s.indexOf("使用：");
							if (startBak != -1) {
								item.put("netUse", s.substring(startBak + 3)); //使用
							}
							
							startBak = s.indexOf("剩余：");
							if (startBak != -1) {
								item.put("netLave", s.substring(startBak + 3)); //剩余
							}
						}
						netList.add(new JSONObject(item));
					}
					
					//WLAN
					if (row.indexOf("WLAN") != -1) {
						int startBak;
						Map<String, Object> item = new HashMap<String, Object>();
						String[] m = row.split("，");
						for (String s : m) {
							startBak = s.indexOf("总计：");
							if (startBak != -1) {
								item.put("wlanName", s.substring(0, startBak));
								item.put("wlanTotal", s.substring(startBak + 3)); //总计
								// The unit is minutes when the total field mentions 分钟, and
								// megabytes otherwise.
								if (s.indexOf("分钟") != -1) {
									item.put("wlanUnit", "分钟");
								} else {
									item.put("wlanUnit", "M");
								}
							}
							
							startBak = s.indexOf("使用：");
							if (startBak != -1) {
								item.put("wlanUse", s.substring(startBak + 3)); //使用
							}
							
							startBak = s.indexOf("剩余：");
							if (startBak != -1) {
								item.put("wlanLave", s.substring(startBak + 3)); //剩余
							}
						}
						wlanList.add(new JSONObject(item));
					}
					
					// 短信
					if (row.indexOf("短信") != -1) {
						int startBak;
						Map<String, Object> item = new HashMap<String, Object>();
						String[] m = row.split("，");
						for (String s : m) {
							startBak = s.indexOf("总计：");
							if (startBak != -1) {
								item.put("name", s.substring(0, startBak));
								item.put("smsTotal", s.substring(startBak + 3)); //总计
							}
							
							startBak = s.indexOf("使用：");
							if (startBak != -1) {
								item.put("smsUse", s.substring(startBak + 3)); //使用
							}
							
							startBak = s.indexOf("剩余：");
							if (startBak != -1) {
								item.put("smsLave", s.substring(startBak + 3)); //剩余
							}
						}
						smsList.add(new JSONObject(item));
					}
					
					// 通话分钟数
					if ((row.indexOf("分钟") != -1) && (row.indexOf("WLAN") == -1)) {
						int startBak;
						Map<String, Object> item = new HashMap<String, Object>();
						String[] m = row.split("，");
						for (String s : m) {
							startBak = s.indexOf("总计：");
							if (startBak != -1) {
								item.put("name", s.substring(0, startBak));
								item.put("callTotal", s.substring(startBak + 3)); //总计
							}
							
							startBak = s.indexOf("使用：");
							if (startBak != -1) {
								item.put("callUse", s.substring(startBak + 3)); //使用
							}
							
							startBak = s.indexOf("剩余：");
							if (startBak != -1) {
								item.put("callLave", s.substring(startBak + 3)); //剩余
							}
						}
						callList.add(new JSONObject(item));
					}
				}
					
				// 汇总解析数据
				if (netList.size() > 0) {
					double netTotal = 0.0;
					double netUse = 0.0;
					double netLave = 0.0;
					for (JSONObject json1 : netList) {
						netTotal += json1.optDouble("netTotal", 0.0);
						netUse += json1.optDouble("netUse", 0.0);
						netLave += json1.optDouble("netLave", 0.0);
					}
					params.put("netTotal", decimalFormat.format(netTotal));
					params.put("netUse", decimalFormat.format(netUse));
					params.put("netLave", decimalFormat.format(netLave));
					params.put("netList", new JSONArray(netList));
				}
				
				// WLAN, SMS and call figures are summed with optInt, so each value contributes as
				// an integer and missing fields count as 0.
				if (wlanList.size() > 0) {
					int wlanTotal = 0;
					int wlanUse = 0;
					int wlanLave = 0;
					for (JSONObject json2 : wlanList) {
						wlanTotal += json2.optInt("wlanTotal", 0);
						wlanUse += json2.optInt("wlanUse", 0);
						wlanLave += json2.optInt("wlanLave", 0);
					}
					params.put("wlanTotal", wlanTotal);
					params.put("wlanUse", wlanUse);
					params.put("wlanLave", wlanLave);
					params.put("wlanList", new JSONArray(wlanList));
				}
				
				if (smsList.size() > 0) {
					int smsTotal = 0;
					int smsUse = 0;
					int smsLave = 0;
					for (JSONObject json3 : smsList) {
						smsTotal += json3.optInt("smsTotal", 0);
						smsUse += json3.optInt("smsUse", 0);
						smsLave += json3.optInt("smsLave", 0);
					}
					params.put("smsTotal", smsTotal);
					params.put("smsUse", smsUse);
					params.put("smsLave", smsLave);
					params.put("smsList", new JSONArray(smsList));
				}
				
				if (callList.size() > 0) {
					int callTotal = 0;
					int callUse = 0;
					int callLave = 0;
					for (JSONObject json4 : callList) {
						callTotal += json4.optInt("callTotal", 0);
						callUse += json4.optInt("callUse", 0);
						callLave += json4.optInt("callLave", 0);
					}
					params.put("callTotal", callTotal);
					params.put("callUse", callUse);
					params.put("callLave", callLave);
					params.put("callList", new JSONArray(callList));
				}
			}
			
			// An object is returned whenever "总计：" exists, even when no end was found and it is
			// empty. The no-package message gives an empty object; any other text gives null.
			json = new JSONObject(params);
		} else if (msg.indexOf("您当前没有可以查询的套餐分钟数信息") != -1) {
			json = new JSONObject();
		}

		return json;
	}
	
	
	/**
	 * 解析功能列表，只取功能名称和功能费
	 * @param msg
	 */
	public JSONObject parseBizList(String msg) {
		JSONObject json = null;
		// After the intro, parsing starts at the next "业务:"; size marks the cancel instruction, or
		// the text end when it is absent.
		int start = msg.indexOf("除套餐内包含的业务外,您正在使用的业务有:");
		if (start != -1) {
			start = msg.indexOf("业务:", start);
			if (start != -1) {
				Map<String, Object> params = new HashMap<String, Object>();
				int end = msg.indexOf("回复业务名称前的数字序号取消对应业务");
				int size = end == -1 ? msg.length() : end;
				
				// 业务序号，如 "1."
				List<String> sequences = DownloadUtils.findAllMatches(msg, "(?<![\\d.])\\d{1,2}\\.(?!\\d)");
				if (sequences!=null&&sequences.size()>0) {
					String sequence = sequences.get(0);
				
					// Only the first label is searched from start; each later label is searched
					// from the previous entry's semicolon, walking the list in order.
					int site = msg.indexOf(sequence, start);
					List<JSONObject> items = new ArrayList<JSONObject>();
					
					int index = 0;
					int total = 0;
					int free = 0;
					// Each entry runs from its label to the next ";". total counts every such
					// entry, but only entries ending before size are added to items.
					while (site != -1) {
						end = msg.indexOf(";", site);
						if (end != -1) {
							total++;
							if (end < size) {
								String[] arrays = msg.substring(site + sequence.length(), end).split(",");
								
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("index", total);
								// For "彩铃,5元/月", the fee becomes "5"; a fee containing 免费 becomes
								// "0"; a fee without an amount becomes null. Fees "0" and "0.00"
								// count as free.
								if (arrays.length == 2) {
									if (arrays[1].contains("免费")) {
										arrays[1] = "0";
									} else {
										arrays[1] = DownloadUtils.findFirstMatch(arrays[1], "\\d+(\\.\\d+)*元");
										if (arrays[1] != null) {
											arrays[1] = arrays[1].replace("元", "");
										}
									}
									
									item.put("name", arrays[0]);
									item.put("value", arrays[1]);
									
									if ((arrays[1] != null) 
											&& (arrays[1].equals("0")
													|| arrays[1].equals("0.00"))) {
										free++;
									}
								} else {
									item.put("name", arrays[0]);
									item.put("value", "");
									
									free++;
								}
								
								// This replaces the running count stored under "index" with the
								// number in the entry's own label.
								item.put("index", DownloadUtils.toInt(DownloadUtils.findFirstMatch(sequences.get(index), "\\d+")));
								items.add(new JSONObject(item));
							}
							
							index++;
							if (index < sequences.size()) {
								sequence = sequences.get(index);
								site = msg.indexOf(sequence, end);
							} else {
								site = -1;
							}
							 
						} else {
							site = -1;
						}
					}
					
					params.put("total", total);
					params.put("free", free);
					params.put("bizs", new JSONArray(items));
					json = new JSONObject(params);
				}
			}

		} else if (msg.indexOf("除套餐外您没有订购任何业务") != -1) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("total", 0);
			params.put("free", 0);
			params.put("bizs", null);
			json = new JSONObject(params);
		}
		
		return json;
	}
	
	/**
	 * 解析积分
	 * @param msg
	 */
	public JSONObject parseScore(String msg) {
		JSONObject json = null;
		Map<String, Object> params = new HashMap<String, Object>();
		
		// The first marker is 5 characters. The second is tried only when the first is absent
		// entirely, and it is 8 characters long. Both read up to the next full-width comma, and
		// the result is null when that comma is missing.
		String start = "总积分为：", end = "，";
		int index = msg.indexOf(start);
		if (index != -1) {
			int endIndex = msg.indexOf(end, index);
			if (endIndex != -1) {
				params.put("score", msg.substring(index + 5, endIndex));
				json = new JSONObject(params);
			}
		} else {
			start = "当前可兑换积分：";
			index = msg.indexOf(start);
			if (index != -1) {
				int endIndex = msg.indexOf(end, index);
				if (endIndex != -1) {
					params.put("score", msg.substring(index + 8, endIndex));
					json = new JSONObject(params);
				}
			}
		}
		
		return json;
	}
}

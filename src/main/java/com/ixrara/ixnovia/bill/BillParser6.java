/*
 * Parses Chinese mobile-carrier SMS reply texts (monthly bills, current usage, package balances,
 * value-added subscriptions and points) into org.json objects. Each public method takes the raw
 * reply text, finds a fixed Chinese marker with indexOf, slices the text after it by full-width
 * punctuation, and returns null when no expected marker is present. The base plan names, the
 * amount regex and the two-decimal formatter are set once in the constructor and only read
 * afterwards, so methods can be called in any order on one instance.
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

public class BillParser6 {

	/**
	 * Plan brand names matched by substring in parseBaseName and parseBusinessBalance; their order
	 * decides which name wins.
	 */
	private String[] baseNames = null;
	/**
	 * Matches one to five integer digits, exactly two decimals and 元, e.g. "58.30元"; an amount
	 * written as "58元" is not matched, so its field is skipped by the bill parsers.
	 */
	private Pattern amountPattern = null;
	
	/**
	 * Gives data usage two decimals, e.g. 644.5 becomes "644.50".
	 */
	private DecimalFormat decimalFormat = null;
	
	public BillParser6() {
		baseNames = new String[]{"全球通","动感地带","神州行"};
		amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
		decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Returns the first amount including its 元 suffix, or null for null input or no match.
	 */
	private String findAmount(String src) {
		String value = null;
		if (src != null) {
			Matcher m = amountPattern.matcher(src);
			if (m.find()) {
				value = m.group();
			}
		}
		return value;
	}
	
	/**
	 * Every name is checked, and each hit overwrites baseName, so when several appear the last in
	 * baseNames order is kept; no hit gives an empty object.
	 */
	public JSONObject parseBaseName(String src) {
		Map<String, Object> pairs = new HashMap<String, Object>();
		
		for (String name : baseNames) {
			if (src.contains(name)) {
				pairs.put("baseName", name);
			}
		}
		
		return new JSONObject(pairs);
	}
	
	/**
	 * Error replies are checked before the bill key, so they return an object holding only errmsg.
	 * When no key for the month is found, the result is null.
	 */
	public JSONObject parseMonthlyBill(String src, int year, int month) {
		if (year <= 0) {
			return null;
		}
		
		if (src.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1) {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
			return new JSONObject(pairs);
		}
		
		if (src.indexOf("业务办理失败") != -1) {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("errmsg", "您好！业务办理失败，请稍候再试，谢谢您的理解。");
			return new JSONObject(pairs);
		}
		
		/*取某一指定月份的账单信息*/
		int month_tmp = month - 1;
		if( month_tmp == -1 ){
			month_tmp = 11;
		}
		int year_tmp = year;
		if( month == 0 ){
			year_tmp = year - 1;
		}

		int idx = src.indexOf("您" + year_tmp + ((month_tmp+1 < 10) ? ("0" + (month_tmp+1)) : (month_tmp+1)) + "月");
		if (idx != -1) {
			Map<String, Object> pairs = new HashMap<String, Object>();
			
			StringBuffer buffer = new StringBuffer();
			// The label and the int fields use year and month as passed, not the adjusted key
			// values, so month 0 gives "2018年00月".
			buffer.append(year).append("年").append((month < 10 ? ("0" + month) : (month))).append("月");
			pairs.put("month", buffer.toString());
			pairs.put("year_int", year);
			pairs.put("month_int", month);
			List<JSONObject> items = new ArrayList<JSONObject>();
			if (idx != -1) {
				int idx2 = src.indexOf("。", idx);
				
				// The prefix is skipped by the length of a sample key (8 characters), which fits
				// any key with a four-digit year and two-digit month. The text up to the next "。"
				// is split into "，" fields, and a missing "。" leaves no fields. Fields without an
				// amount are skipped.
				String[] array = idx2 == -1 ? new String[0] : src.substring(idx + "您201708月".length(), idx2).split("，");
				for (String str : array) {
					String value = findAmount(str);
					if (value == null) {
						continue;
					}
					// The total is not added as an item; "合计费用88.50元" stores total "88.50".
					if (str.contains("合计费用")) {
						String _v = findAmount(value);
						if (!DownloadUtils.isEmpty(_v)) {
							pairs.put("total", _v.replace("元", ""));
						}
					} else {
						Map<String, String> item = new HashMap<String, String>();
						// The name is the text before the amount: "套餐费58.00元" gives name "套餐费" and
						// value "58.00".
						item.put("name", str.substring(0, str.indexOf(value)));
						item.put("value", value.replaceAll("元", ""));
						
						items.add(new JSONObject(item));
					}
				}
			}
			
			// items is always present, empty when no field held an amount.
			pairs.put("items", new JSONArray(items));
			
			return new JSONObject(pairs);
		}
		
		return null;
	}
	
	/*返回短信息查询的余额*/
	public JSONObject parseMonthUsage(String src) {
		// use is the text between the marker and the first 元 after it, and the balance is searched
		// only after that 元. "您本月已消费35.20元，当前余额64.80元" gives use "35.20", balance "64.80" and one
		// item named 普通话费余额 with the same value. Without a balance, only use is set.
		JSONObject result = null;

		int idx = src.indexOf("您本月已消费");
		if (idx != -1) {
			Map<String, Object> pairs = new HashMap<String, Object>();

			int idx2 = src.indexOf("元", idx);
			pairs.put("use", src.substring(idx + "您本月已消费".length(), idx2));

			idx = src.indexOf("当前余额", idx2);
			if( idx != -1 )
			{
				idx2 = src.indexOf("元", idx);
				pairs.put("balance", src.substring(idx + "当前余额".length(), idx2));
				
				List<JSONObject> items = new ArrayList<JSONObject>();
				Map<String, String> item = new HashMap<String, String>();
				item.put("name", "普通话费余额");
				item.put("value", src.substring(idx + "当前余额".length(), idx2));
				items.add(new JSONObject(item));
				pairs.put("items", new JSONArray(items));
			}
			result = new JSONObject(pairs);
		}

		return result;
	}

	/**
	 * Calendar.MONTH is zero-based, so month < 9 means month + 1 needs a leading zero: May is 4
	 * and gives "05". Unlike parseMonthlyBill, there is no error-reply check, values keep their 元
	 * suffix, and a missing "。" still returns an object with empty items.
	 */
	public JSONObject parseCurrentMonthBill(String src) {
		JSONObject result = null;

		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int idx = src.indexOf("您" + year + ((month < 9) ? ("0" + (month + 1))
				: (month + 1)) + "月");
		if (idx != -1) {
			Map<String, Object> pairs = new HashMap<String, Object>();
			List<JSONObject> items = new ArrayList<JSONObject>();
			int idx2 = src.indexOf("。", idx);
			if (idx2 != -1) {
				String str = src.substring(idx + "您201705月".length(), idx2);
				String[] array = str.split("，");
				for (String _str : array) {
					String value = findAmount(_str);
					if (value != null) {
						if (_str.contains("合计费用")) {
							String _v = findAmount(value);
							if (!DownloadUtils.isEmpty(_v)) {
								pairs.put("total", _v.replace("元", ""));
							}
						} else {
							Map<String, String> item = new HashMap<String, String>();
							item.put("name", _str.substring(0, _str.indexOf(value)));
							item.put("value", value);

							items.add(new JSONObject(item));
						}
					}
				}
			}

			pairs.put("items", new JSONArray(items));

			result = new JSONObject(pairs);
		}

		return result;
	}

	/**
	 * Entries after the header are split by "；" and fields by "，". Only entries whose first field
	 * contains 总量 are read, and each is sorted into calls, data, WLAN or SMS, then summed per
	 * kind. A no-business reply gives an empty object; otherwise a missing header gives null.
	 */
	public JSONObject parseBusinessBalance(String src) {
		JSONObject result = null;
		int idx = src.indexOf("您本月业务余额如下");
//		3gds1000k包月，总量为1200分钟，已使用1000分钟，剩余200分钟；1000K包月套餐基础流量1000M，已使用11709.41MB，剩余3544.61MB；免费短信100条，剩余100条；
		Map<String, Object> pairs = new HashMap<String, Object>();
		if (idx != -1) {
			List<JSONObject> netLaveList = new ArrayList<JSONObject>();
			List<JSONObject> smsLaveList = new ArrayList<JSONObject>();
			List<JSONObject> callLaveList = new ArrayList<JSONObject>();
			List<JSONObject> wlanLaveList = new ArrayList<JSONObject>();
			
			// 用户的基础套餐名称类似 [3gds1000包月 套餐]
			//也可能是：2020套餐年费版
			String baseName = null;
			
			// The skipped length includes the full-width colon after the header.
			String _temp = src.substring(idx + "您本月业务余额如下：".length());
			String[] arr = _temp.split("；");
			if (arr != null && arr.length > 0) {
				for (String str : arr) {
					String[] _arr = str.split("，");
					if (_arr != null && _arr.length > 0) {
						
						// The entry name is the text before 总量.
						int _idx = _arr[0].indexOf("总量");
						if (_idx != -1) {
							Map<String, Object> temp = new HashMap<String, Object>();
							String name = _arr[0].substring(0, _idx);
							temp.put("name", name);
							// Only the first name containing a base plan name sets baseName and
							// tariffName; later matches are ignored once baseName is filled.
							if (DownloadUtils.isEmpty(baseName)) {
								for (String str1 : baseNames) {
									if (name.contains(str1)) {
										pairs.put("baseName", str1);
										pairs.put("tariffName", name);
										baseName = name;
										break;
									}
								}
							}
							
							// Branch order matters: any entry mentioning 分 without WLAN is read as
							// call minutes before MB is checked. Fields "语音总量300分钟" and "剩余120分钟"
							// give total "300", lave "120", use 180.
							if (str.contains("分") && !str.contains("WLAN")) {
								String total = DownloadUtils.findFirstMatch(_arr[0], "\\d+分").replace("分", "");
								String laved = DownloadUtils.findFirstMatch(_arr[1], "\\d+分").replace("分", "");
								int used = Integer.parseInt(total) - Integer.parseInt(laved);
								
								temp.put("callTotal", total);
								temp.put("callLave", laved);
								temp.put("callUse", used);
								
								callLaveList.add(new JSONObject(temp));
							} else if (str.contains("MB")) {
								// 45933.99MB
								int __idx = _arr[0].indexOf("MB");
								// The total is sliced between "总量：" and MB, so it needs the colon
								// form: "流量总量：1000MB" gives "1000".
								String total_mb = _arr[0].substring(_idx + "总量：".length(), __idx);

								int lave_idx = _arr[1].indexOf("剩余");
								__idx = _arr[1].indexOf("MB", lave_idx);
								String laved_mb = _arr[1].substring(lave_idx + "剩余".length(), __idx);
								
								// Despite its name, laved holds the used amount, total minus
								// remaining: 1000 − 355.5 stores netUse "644.50".
								double laved = Double.parseDouble(total_mb) - Double.parseDouble(laved_mb);
								temp.put("netTotal", total_mb);
								temp.put("netLave", laved_mb);
								temp.put("netUse", decimalFormat.format(laved));
								
								// TD is tested before 闲时, so a name with both gets "TD".
								if (name.contains("TD")) {
									temp.put("attr", "TD");
								} else if(name.contains("闲时")) {
									temp.put("attr", "night");
								}
								
								netLaveList.add(new JSONObject(temp));
							} else if (str.contains("WLAN")) {
								String total = DownloadUtils.findFirstMatch(_arr[0], "\\d+分").replace("分", "");
								String laved = DownloadUtils.findFirstMatch(_arr[1], "\\d+分").replace("分", "");
								int used = Integer.parseInt(total) - Integer.parseInt(laved);
								
								temp.put("wlanTotal", total);
								temp.put("wlanLave", laved);
								temp.put("wlanUse", used);
								
								wlanLaveList.add(new JSONObject(temp));
							} else {
								// Entries counted in 条 are taken as SMS unless the name has 彩信;
								// entries matching no branch are dropped.
								if (str.contains("条") && !name.contains("彩信")) {
									String total = DownloadUtils.findFirstMatch(_arr[0], "\\d+条").replace("条", "");
									String laved = DownloadUtils.findFirstMatch(_arr[1], "\\d+条").replace("条", "");
									int used = Integer.parseInt(total) - Integer.parseInt(laved);
									
									temp.put("smsTotal", total);
									temp.put("smsLave", laved);
									temp.put("smsUse", used);
									
									smsLaveList.add(new JSONObject(temp));
								}
							}
						}
					}
				}
			}
			

			
			// Each compound += on an int narrows the sum after every step, so 1000.5 then 200.7
			// gives 1000, then 1200. Missing values count as 0.
			if (netLaveList.size() > 0) {
				int total_4 = 0;
				int use_4 = 0;
				int laved_4 = 0;
				for (JSONObject obj : netLaveList) {
					total_4 += obj.optDouble("netTotal", 0);
					use_4 += obj.optDouble("netUse", 0);
					laved_4 += obj.optDouble("netLave", 0);
				}
				
				pairs.put("netTotal", total_4);
				pairs.put("netUse", use_4);
				pairs.put("netLave", laved_4);
				pairs.put("netList", new JSONArray(netLaveList));
			}
			
			// wlanUnit stays 分钟 because no WLAN entry is given a wlanUnit key.
			if (wlanLaveList.size() > 0) {
				int total_4 = 0;
				int use_4 = 0;
				int laved_4 = 0;
				String wlanUnit = "分钟";
				for (JSONObject obj : wlanLaveList) {
					total_4 += obj.optInt("wlanTotal", 0);
					use_4 += obj.optInt("wlanUse", 0);
					laved_4 += obj.optInt("wlanLave", 0);
					wlanUnit = obj.optString("wlanUnit", "分钟");
				}
				
				pairs.put("wlanTotal", total_4);
				pairs.put("wlanUse", use_4);
				pairs.put("wlanLave", laved_4);
				pairs.put("wlanUnit", wlanUnit);
				pairs.put("wlanList", new JSONArray(wlanLaveList));
			}
			
			if (callLaveList.size() > 0) {
				int total_2 = 0;
				int use_2 = 0;
				int laved_2 = 0;
				for (JSONObject obj : callLaveList) {
					total_2 += obj.optInt("callTotal", 0);
					use_2 += obj.optInt("callUse", 0);
					laved_2 += obj.optInt("callLave", 0);
				}
				
				pairs.put("callTotal", total_2);
				pairs.put("callUse", use_2);
				pairs.put("callLave", laved_2);
				pairs.put("callList", new JSONArray(callLaveList));
				
			}
			
			if (smsLaveList.size() > 0) {
				int total_3 = 0;
				int use_3 = 0;
				int laved_3 = 0;
				for (JSONObject obj : smsLaveList) {
					total_3 += obj.optInt("smsTotal", 0);
					use_3 += obj.optInt("smsUse", 0);
					laved_3 += obj.optInt("smsLave", 0);
				}
				
				pairs.put("smsTotal", total_3);
				pairs.put("smsUse", use_3);
				pairs.put("smsLave", laved_3);
				pairs.put("smsList", new JSONArray(smsLaveList));
			}
			
			result = new JSONObject(pairs);
		} else {
			// An empty object here tells "no business" apart from the null returned for
			// unrecognised text.
			idx = src.indexOf("您现在没有可用的业务");
			if (idx != -1) {
				result = new JSONObject();
			}
		}
		
		return result;
	}
	
	
	/**
	 * 解析增值业务
	 */
	public JSONObject parseValueAddedServices(String src) {
		// total counts the items reached, free counts items priced at zero or without a price, and
		// bizs lists name/value/index entries. The result is null when no known reply marker is
		// found.
		JSONObject result = null;

		int idx = src.indexOf("您订购的套餐外包月增值业务有");
//		您订购的套餐外包月增值业务有:1、全网通商旅版， 为企业用户和企业成员提供语音呼叫转移、随叫名片、免费提醒三项服务，并确认不通知对方是否关机。 4月1-30日费用：免费； 2、企业多媒体彩铃， 能够通过电话在互联网上向广大用户推介企业的相关产品，介绍企业和个人业务，让不同企业之间的广告资源形成互补，从而产生更大效益。 4月1-30日费用：免费； 3、有信会议版， 为用户提供超值的多媒体会议服务和特有的组网形式，为用户打造个人多媒体商务平台，有效降低用户为召开营业外会议付出的成本及多项通信管理费用。 4月1-30日费用：2.90元。 确认办理后生效。如您需退订单个业务，请发送“TDBL”退订指定业务，或拨打10086。
		if (idx == -1) {
			// 有彩铃 优悠视频 手机阅读
			idx = src.indexOf("您正在使用的包月类增值业务");
		}

		if (idx != -1) {
			Map<String, Object> pairs = new HashMap<String, Object>();
			
			// Items ending after the unsubscribe notice are the last read; with no notice, the
			// whole text is in range.
			int idx2 = src.indexOf("如您需退订单个");
			if (idx2 == -1) {
				idx2 = src.length();
			}
			
			// Parsing starts at the first "、" after whichever header was found.
			int idx1 = src.indexOf("、", idx);
			
			int index = 0;
			int free = 0;
			
			List<JSONObject> list = new ArrayList<JSONObject>();
			
			// Items start at "、" and end at ";" or "；" or, failing that, at "。". Items ending before the
			// unsubscribe notice are read and the loop moves on. The first item reaching past it
			// is read up to "。" and ends the loop.
			while (idx1 != -1) {
				// The ASCII ";" is searched first, so a later ";" is used even when a nearer "；"
				// exists.
				int temp = src.indexOf(";", idx1);
				if (temp == -1) {
					temp = src.indexOf("；", idx1);
				}
				if (temp == -1) {
					temp = src.indexOf("。", idx1);
				}
				
				if (temp != -1) {
					index ++;

					if (temp < idx2) {
						String[] arr = src.substring(idx1 + 1, temp).split("，");
						Map<String, Object> temp1 = new HashMap<String, Object>();
						temp1.put("index", index);
						// "1、彩铃，5元；" gives name "彩铃", value "5"; "2、阅读，免费；" gives value "0" and
						// adds to free. Items not splitting into exactly two fields get value ""
						// and count as free.
						if (arr.length == 2) {
							if (!DownloadUtils.isEmpty(arr[1])) {
								if (arr[1].contains("免费")) {
									arr[1] = "0";
								} else {
									arr[1] = DownloadUtils.findFirstMatch(arr[1], "\\d+(.\\d+)*元");
									if (arr[1] != null) {
										arr[1] = arr[1].replace("元", "");
									}
								}
							}
							temp1.put("name", arr[0]);
							temp1.put("value", arr[1]);
							
							if (arr[1] != null && (arr[1].equals("0") || arr[1].equals("0.0"))) {
								free++;
							}
						} else {
							temp1.put("name", arr[0]);
							temp1.put("value", "");
							free ++;
						}

						list.add(new JSONObject(temp1));
						// The next item starts at the next "、", so a "、" inside an item's text
						// also starts a new item.
						idx1 = src.indexOf("、", idx1 + 1);
					} else {
						// In the final item, 免费 is not mapped to "0", and only a value of exactly
						// "0" counts as free.
						int idx3 = src.indexOf("。", idx1);
						if (idx3 != -1) {
							
							String temp1 = src.substring(idx1 + 1, idx3);
							String[] arr = temp1.split("，");
							
							Map<String, Object> temp2 = new HashMap<String, Object>();
							temp2.put("index", index);
							if (arr.length == 2) {
								arr[1] = DownloadUtils.findFirstMatch(arr[1], "\\d+(.\\d+)*元");
								if (arr[1] != null) {
									arr[1] = arr[1].replace("元", "");
								}
								temp2.put("name", arr[0]);
								temp2.put("value", arr[1]);
								
								free = arr[1] != null && arr[1].equals("0") ? (free + 1) : free;
							} else {
								temp2.put("name", arr[0]);
								temp2.put("value", "");
								free ++;
							}
							
							list.add(new JSONObject(temp2));
						}
						break;
					}
				} else {
					break;
				}
			}
			
			// index was increased before the final item was read, so total includes it even when
			// no "。" let it be added to bizs.
			pairs.put("total", index);
			pairs.put("free", free);
			pairs.put("bizs", new JSONArray(list));
			
			result = new JSONObject(pairs);
		} else {
			// 您未订购其他增值业务
			idx = src.indexOf("您未订购其他增值业务");
			if (idx != -1) {
				Map<String, Object> pairs = new HashMap<String, Object>();
				
				pairs.put("total", 0);
				pairs.put("free", 0);
				pairs.put("bizs", null);
				
				result = new JSONObject(pairs);
			}
		}

		return result;
	}
	
	/**
	 * 解析积分
	 */
	public JSONObject parseScore(String src) {
		// score is the text between the marker and the next 分, so "可兑换积分余额为：4336分" gives "为：4336".
		JSONObject result = null;

		int idx = src.indexOf("可兑换积分余额");
//		尊敬的客户，您的可兑换积分余额为：4336分 9月到期积分余额为：674  [更多查询] [关闭]
		if (idx != -1) {
			Map<String, Object> pairs = new HashMap<String, Object>();
			
			int idx1 = src.indexOf("分", idx + "可兑换积分余额".length());
			pairs.put("score", src.substring(idx + "可兑换积分余额".length(), idx1));
			result = new JSONObject(pairs);
		}
		return result;
	}
	
}

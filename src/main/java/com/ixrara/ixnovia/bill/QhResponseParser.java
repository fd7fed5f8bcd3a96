/*
 * Turns the text of SMS service replies into JSONObjects. Each public parse method looks for a
 * fixed marker phrase, then cuts values out by index arithmetic between that marker and the next
 * delimiter, such as 元, ，, ； or 。. The methods share no state beyond the fixed brand list and
 * amount pattern, so they can be called in any order, and each call reads only its argument. A
 * method returns null when the reply lacks its expected marker, which lets callers tell an
 * unrecognized reply from an empty result.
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

public class QhResponseParser {

	/**
	 * Brand names are checked in this order against the plan name, and the first one contained in
	 * it becomes baseName.
	 */
	private String[] brandNames = null;
	/**
	 * Matches one to five integer digits, exactly two decimals and the 元 suffix, e.g. the 38.00元
	 * in 月租费38.00元; amounts without two decimals are not matched.
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
	private DecimalFormat moneyFormat;
	
	public QhResponseParser() {
		brandNames = new String[]{
			"全球通","动感地带","神州行"
		};
		moneyFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Returns the first matched amount with 元 included, or null when src is null or holds no
	 * amount.
	 */
	private String extractAmount(String src){
		String value = null;
		if(src!=null){
			Matcher m = this.amountPattern.matcher(src);
			if(m.find())
				value = m.group();
		}
		return value;
	}
	
	/**
	 * Requires the greeting 尊敬的. A reply that has it but lacks the service list still yields an
	 * empty object rather than null.
	 */
	public JSONObject parsePlan(String response){
		JSONObject json = null;
		if(response.indexOf("尊敬的")!=-1){
			Map<String,Object> jsonMap = new HashMap<String,Object>();
			int off = response.indexOf("您已开通的业务有");
			if(off!=-1){
				int off2 = response.indexOf("谢谢您的使用", off);
				// off+9 skips the eight-character marker and one following character. The slice
				// runs to the closing thanks phrase and is then cut at the first full-width comma,
				// so only the first listed service remains.
				String tariffName = response.substring(off+9,off2);
				int off3 = tariffName.indexOf("，");
				tariffName = tariffName.substring(0, off3);
				jsonMap.put("tariffName", tariffName);
				// Only the first brand contained in the name is kept; a name containing none gets
				// no baseName key.
				if(!DownloadUtils.isEmpty(tariffName))
					for(String brandName : brandNames)
						if(tariffName.contains(brandName)){
							jsonMap.put("baseName", brandName);
							break;
						}
			}
			json = new JSONObject(jsonMap);
		}
		return json;
	}
	
	/**
	 * Builds the bill for one month. The year must be positive, and the zero-padded heading
	 * 您<year>年MM月 must appear in the reply before the total and items are read after it.
	 */
	public JSONObject parseMonthBill(String response,int year,int month){
		JSONObject json = null;
		if(year>0){
			// A reply refusing months older than the supported window yields an errmsg object
			// instead of null, so callers can show the reason.
			if(response.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询")!=-1){
				Map<String,Object> jsonMap = new HashMap<String,Object>();
				jsonMap.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
				json = new JSONObject(jsonMap);
				return json;
			}
			StringBuffer sb = new StringBuffer("您");
			// Month 3 becomes 03 here, matching the two-digit month in the reply heading; months
			// from 10 on are appended as they are.
			sb.append(year).append("年").append(month<10?"0"+month:month).append("月");
			int off = response.indexOf(sb.toString());
			if(off!=-1){
				// A heading without a total is treated as unrecognized and yields null rather than
				// a partial object.
				off = response.indexOf("账单总额为", off);
				if(off==-1)
					return null;
				//账单总额
				Map<String,Object> jsonMap = new HashMap<String,Object>();
				int off2 = response.indexOf("元", off);
				sb = new StringBuffer();
				sb.append(year).append("年").append(month<10?"0"+month:month).append("月");
				jsonMap.put("month", sb.toString());
				jsonMap.put("year_int", year);
				jsonMap.put("month_int", month);
				// The total is the text between the five-character marker and the next 元, so it
				// stays a string without its unit.
				jsonMap.put("total", response.substring(off+5,off2));
				//具体费用明细
				List<JSONObject> items = new ArrayList<JSONObject>();
				// Item amounts follow 其中. off+3 skips it plus one following character, and the
				// list ends at the next full stop.
				off = response.indexOf("其中", off2);
				if(off!=-1){
					int off3 = response.indexOf("。", off);
					String items_arr = response.substring(off+3, off3);
					String [] temps = items_arr.split("，");
					if(temps!=null && temps.length>0)
						for(String temp : temps){
							String value = extractAmount(temp);
							// Each comma-separated part containing an amount gives an item: the
							// text before the amount is the name and the amount without 元 is the
							// value. For example, 月租费38.00元 gives name 月租费 and value 38.00; parts
							// without an amount are dropped.
							if(value!=null){
								Map<String,Object> item = new HashMap<String,Object>();
								item.put("name", temp.substring(0, temp.indexOf(value)));
								item.put("value", value.replace("元",""));
								items.add(new JSONObject(item));
							}
						}
				}
				jsonMap.put("items", new JSONArray(items));
				json = new JSONObject(jsonMap);
			}			
		}
		return json;
	}
	
	/**
	 * Reads yesterday's running charge total and, when present, the account balance. The balance
	 * is also reported as a single item, so the result has the same items shape as the bill
	 * parsers.
	 */
	public JSONObject parseBalance(String response){
		JSONObject json = null;
		int off = response.indexOf("截止昨日的实时话费总额为");
		if(off!=-1){
			//账单部分开销
			Map<String,Object> jsonMap = new HashMap<String,Object>();
			int off2 = response.indexOf("元", off);
			// off+12 is the marker's length, so use is the text up to the next 元.
			jsonMap.put("use", response.substring(off+12, off2));
			//账户余额
			off = response.indexOf("账户余额为", off2);
			if(off!=-1){
				int off3 = response.indexOf("元", off);
				jsonMap.put("balance", response.substring(off+5, off3));
				//具体余额构成
				List<JSONObject> items = new ArrayList<JSONObject>();
				Map<String,Object> item = new HashMap<String,Object>();
				item.put("name", "普通话费余额");
				item.put("value", response.substring(off+5, off3));				
				items.add(new JSONObject(item));
				jsonMap.put("items", new JSONArray(items));
			}
			json = new JSONObject(jsonMap);
		}
		return json;
	}
	
	/**
	 * Uses the same total-then-items layout as the monthly bill, but takes the first total in the
	 * reply, and item values keep their 元 suffix.
	 */
	public JSONObject parseTotalBill(String response){
		JSONObject json = null;
		int off = response.indexOf("账单总额为");
		if(off!=-1){
			Map<String,Object> jsonMap = new HashMap<String,Object>();
			//账单总额
			int off2 = response.indexOf("元", off);
			jsonMap.put("total", response.substring(off+5, off2));
			//具体费用明细
			off = response.indexOf("其中", off2);
			if(off!=-1){
				// Items normally stop before the payment hint 如需交费; off3-1 below drops the one
				// character in front of it.
				int off3 = response.indexOf("如需交费", off);				
				// When the hint is absent and the reply ends in 元, length+1 makes off3-1 equal the
				// length, so the items run to the end of the reply. Otherwise no items are read
				// and the list stays empty.
				if(off3==-1 && response.endsWith("元")){
					off3 = response.length() + 1;
				}
				List<JSONObject> items = new ArrayList<JSONObject>();
				if(off3!=-1){
					String items_arr = response.substring(off+3, off3-1);
					String [] temps = items_arr.split("，");
					for(String temp : temps){
						String value = extractAmount(temp);
						if(value!=null){
							Map<String,Object> item = new HashMap<String,Object>();
							item.put("name", temp.substring(0, temp.indexOf(value)));
							item.put("value", value);
							items.add(new JSONObject(item));
						}
					}
				}
				jsonMap.put("items", new JSONArray(items));
			}
			json = new JSONObject(jsonMap);
		}
		return json;
	}
	
	/**
	 * Collects per-package usage from the near-real-time usage reply. Each entry is sorted into
	 * data, call, SMS or WLAN by the wording of its second comma-separated part, then the category
	 * sums and lists are added to one object.
	 */
	public JSONObject parseUsageDetail(String response){
		JSONObject json = null;
		Map<String,Object> jsonMap = new HashMap<String,Object>();
		int off = response.indexOf("您各项套餐的准实时消费情况如下");
		if(off!=-1){
			List<JSONObject> netItems = new ArrayList<JSONObject>();
			List<JSONObject> callItems = new ArrayList<JSONObject>();
			List<JSONObject> smsItems = new ArrayList<JSONObject>();
			List<JSONObject> wlanItems = new ArrayList<JSONObject>();
			// Entries start after each 、 and end at the next ；, or at 。 for the last one. off2
			// carries the end of one entry into the search for the next 、.
			int off2 = response.indexOf("、", off);
			while(off2!=-1){				
				off = off2;
				off2 = response.indexOf("；", off);
				if(off2==-1)
					off2 = response.indexOf("。", off);
				if(off2!=-1){
					String items = response.substring(off+1, off2);
					String [] temps = items.split("，");
					// An entry needs at least three parts, and shorter ones are skipped. For
					// 套餐A，移动数据流量共500M，已使用120M，未使用380M the item gets name 套餐A, netUse 120, netLave
					// 380 and netTotal 500.0.
					if(temps!=null && temps.length>2){
						Map<String,Object> item = new HashMap<String,Object>();
						item.put("name", temps[0]);//名字
						if(temps[1].contains("移动数据流量")){							
							String useTraffic = null, laveTraffic = null;
							String numValue = null;
							for(String temp : temps){
								// Any part mentioning 闲时 marks the package as night-time data.
								if(temp.contains("闲时"))
									item.put("attr", "night");
								if(temp.indexOf("已使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+M");
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace("M", "");
										item.put("netUse", numValue);
									}
									useTraffic = numValue;
								}else if(temp.indexOf("未使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+M");
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace("M", "");
										item.put("netLave", numValue);
									}
									laveTraffic = numValue;
								}
							}
							// The total is derived as used plus remaining, both parsed as doubles;
							// if either figure is missing, the total is 0 rather than a partial
							// sum.
							if(!DownloadUtils.isEmpty(laveTraffic) && !DownloadUtils.isEmpty(useTraffic)){
								item.put("netTotal", Double.parseDouble(laveTraffic) + Double.parseDouble(useTraffic));
							}else{
								item.put("netTotal", 0);
							}
							netItems.add(new JSONObject(item));
						}else if(temps[1].contains("通话") || temps[1].contains("分钟数")){
							//呼叫能力
							String useTraffic = null, laveTraffic = null;
							String numValue = null;
							for(String temp : temps){
								if(temp.indexOf("已使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+分钟");
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace("分钟", "");
										item.put("callUse", numValue);
									}
									useTraffic = numValue;
								}else if(temp.indexOf("未使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+分钟");
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace("分钟", "");
										item.put("callLave", numValue);
									}
									laveTraffic = numValue;
								}
							}
							if(!DownloadUtils.isEmpty(laveTraffic) && !DownloadUtils.isEmpty(useTraffic)){
								item.put("callTotal", Double.parseDouble(laveTraffic) + Double.parseDouble(useTraffic));
							}else{
								item.put("callTotal", 0);
							}
							callItems.add(new JSONObject(item));
						}else if(temps[1].contains("短信")){
							//短信
							String useTraffic = null, laveTraffic = null;
							String numValue = null;
							for(String temp : temps){
								if(temp.indexOf("已使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+条");
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace("条", "");
										item.put("smsUse", numValue);
									}
									useTraffic = numValue;
								}else if(temp.indexOf("未使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+条");
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace("条", "");
										item.put("smsLave", numValue);
									}
									laveTraffic = numValue;
								}
							}
							if(!DownloadUtils.isEmpty(laveTraffic) && !DownloadUtils.isEmpty(useTraffic)){
								item.put("smsTotal", Double.parseDouble(laveTraffic) + Double.parseDouble(useTraffic));
							}else{
								item.put("smsTotal", 0);
							}
							smsItems.add(new JSONObject(item));
						}else if(temps[1].contains("WLAN")){
							//无线局域网
							item.put("wlanUnit", "分钟");
							String useTraffic = null, laveTraffic = null;
							String numValue = null;
							for(String temp : temps){
								if(temp.indexOf("已使用")!=-1){
									// The unit stored on the item is reused to build the pattern
									// and to strip it, so WLAN figures are read only in minutes.
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+"+item.get("wlanUnit"));
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace(item.get("wlanUnit").toString(), "");
										item.put("wlanUse", numValue);
									}
									useTraffic = numValue;
								}else if(temp.indexOf("未使用")!=-1){
									numValue = DownloadUtils.findFirstMatch(temp, "\\d+"+item.get("wlanUnit"));
									if(!DownloadUtils.isEmpty(numValue)){
										numValue = numValue.replace(item.get("wlanUnit").toString(), "");
										item.put("wlanLave", numValue);
									}
									laveTraffic = numValue;
								}
							}
							if(!DownloadUtils.isEmpty(laveTraffic) && !DownloadUtils.isEmpty(useTraffic)){
								item.put("wlanTotal", Double.parseDouble(laveTraffic) + Double.parseDouble(useTraffic));
							}else{
								item.put("wlanTotal", 0);
							}
							wlanItems.add(new JSONObject(item));
						}
					}
				}	
				// Continue from the end of this entry; when no terminator was found, the loop
				// stops.
				if(off2!=-1)
					off2 = response.indexOf("、", off2);
			}
			/*
			 * 移动网络流量
			 * 包含数据总量、已用数据流量、剩余数据流量(单位：M)
			 */
			if(netItems.size() > 0){
				// Data sums use optDouble because netTotal is a double and the used and remaining
				// figures are numeric strings. The running sum is cast to int after each addition,
				// so fractions are dropped.
				int temp0 = 0, temp1 = 0, temp2 = 0;
				for(JSONObject item : netItems){
					temp0 = (int)(temp0 + item.optDouble("netTotal",0));
					temp1 = (int)(temp1 + item.optDouble("netUse",0));
					temp2 = (int)(item.optDouble("netLave",0) + temp2);
				}
				jsonMap.put("netTotal", temp0);
				jsonMap.put("netUse", temp1);
				jsonMap.put("netLave", temp2);
				jsonMap.put("netList", new JSONArray(netItems));
			}
			/*
			 * 无线网络
			 * 包含总量、已使用、剩余(单位：分钟)
			 * { "wlanUnit" : "分钟" }
			 */
			if(wlanItems.size() > 0){
				int temp0 = 0, temp1 = 0, temp2 = 0;
				String wlanUnit = "分钟";
				for(JSONObject item : wlanItems){
					temp0 += item.optInt("wlanTotal",0);
					temp1 += item.optInt("wlanUse",0);
					temp2 += item.optInt("wlanLave",0);
					// The reported unit is the last item's, which is always 分钟 as set when the
					// items were built.
					wlanUnit = item.optString("wlanUnit", "分钟");
				}
				jsonMap.put("wlanTotal", temp0);
				jsonMap.put("wlanUse", temp1);
				jsonMap.put("wlanLave", temp2);
				jsonMap.put("wlanUnit", wlanUnit);
				jsonMap.put("wlanList", new JSONArray(wlanItems));
			}
			/*
			 * 通话时长
			 * 包含总量、已使用、剩余(单位：分钟)
			 */
			if(callItems.size() > 0){
				int temp0 = 0, temp1 = 0, temp2 = 0;
				for(JSONObject item : callItems){
					temp0 += item.optInt("callTotal",0);
					temp1 += item.optInt("callUse",0);
					temp2 += item.optInt("callLave",0);
				}
				jsonMap.put("callTotal", temp0);
				jsonMap.put("callUse", temp1);
				jsonMap.put("callLave", temp2);
				jsonMap.put("callList", new JSONArray(callItems));
			}
			/*
			 * 短信
			 * 包含总量、已使用、剩余(单位：条)
			 */
			if(smsItems.size() > 0){
				int temp0 = 0, temp1 = 0, temp2 = 0;
				for(JSONObject item : smsItems){
					temp0 += item.optInt("smsTotal",0);
					temp1 += item.optInt("smsUse",0);
					temp2 += item.optInt("smsLave",0);
				}
				jsonMap.put("smsTotal", temp0);
				jsonMap.put("smsUse", temp1);
				jsonMap.put("smsLave", temp2);
				jsonMap.put("smsList", new JSONArray(smsItems));
			}
			json = new JSONObject(jsonMap);
			System.out.println("json:" + json);
		}
		return json;
	}	
	
	/**
	 * Lists value-added services numbered 1., 2., and so on, counting all entries and those that
	 * cost nothing.
	 */
	public JSONObject parseValueAddedServices(String response){
		JSONObject json = null;
		if(response.indexOf("除套餐内包含的业务外")!=-1 || response.indexOf("您订购的增值业务有")!=-1){
			int off = response.indexOf("您订购的增值业务有");
			Map<String,Object> jsonMap = new HashMap<String,Object>();
			// This is the position of the unsubscribe hint, or the reply length when the hint is
			// absent. An entry whose ； lies at or past it is read as the last one.
			int offConcact = response.indexOf("如您需退订单个");
			if(offConcact==-1)
				offConcact = response.length();
			int freeCount = 0;//免费个数
			int totalCount = 0;//业务个数
			List<JSONObject> bizs = new ArrayList<JSONObject>();
			// The entries are the text between the nine-character marker and the reply
			// instruction; without that instruction no entries are read and both counts stay 0.
			int resultOff = response.indexOf("回复“业务序号”取消对应业务", off);
			if(resultOff!=-1){
				String result = response.substring(off+9, resultOff);
				if(!DownloadUtils.isEmpty(result)){
					int index = 1;
					// index names the next entry number to look for. It is incremented at the top
					// of the loop, so while entry n is read it already holds n+1.
					off = result.indexOf(""+index+".");
					while(off!=-1){
						index++;
						int off2 = result.indexOf("；", off);	
						totalCount++;
						if(off2!=-1){
							// Reaching the unsubscribe hint ends the list: this entry is cut at
							// the next 。 and the loop stops after adding it.
							if(off2 >= offConcact){
								off2 = response.indexOf("。", off);
								if(off2!=-1){
									String biz = null;
									if(index==2)
										biz = response.substring(off+2, off2);
									else biz = response.substring(off+2+(""+index).length(), off2);
									String [] bizItems = response.substring(off+2, off2).replaceAll("，", ",").split(",");
									Map<String,Object> bizItem = new HashMap<String,Object>();
									//index
									bizItem.put("index", totalCount);
									// Applies the same name and price rules as the ordinary
									// entries below.
									if(bizItems.length == 2){
										if(bizItems[1]!=null){
											if(bizItems[1].equals("免费")){
												freeCount++;
											}else{
												bizItems[1] = DownloadUtils.findFirstMatch(bizItems[1], "\\d+(.\\d+)*元");
												if(bizItems[1]!=null){
													if(bizItems[1].equals("0") || bizItems[1].equals("0.00")){
														freeCount++;
													}else{
														bizItems[1] = bizItems[1].replace("元", "");												
													}
												}else{
													freeCount++;
													bizItems[1] = "";
												}
											}
										}
										//name
										bizItem.put("name", bizItems[0]);
										//value
										bizItem.put("value", bizItems[1]);							
									}else{
										bizItem.put("name", bizItems[0]);
										bizItem.put("value", "");
										freeCount++;
									}
									bizs.add(new JSONObject(bizItem));
								}
								break;
							}else{
								// off+2 skips the entry number and its dot, so 1.彩铃，5元/月 splits
								// into 彩铃 and 5元/月, whose amount becomes the value.
								String [] bizItems = result.substring(off+2, off2).split("，");
								Map<String,Object> bizItem = new HashMap<String,Object>();
								//index
								bizItem.put("index", totalCount);
								// Exactly two parts means a name and a price. 免费 counts as free;
								// otherwise the matched amount is kept without 元, and a price with
								// no amount is counted as free with an empty value.
								if(bizItems.length == 2){
									if(bizItems[1]!=null){
										if(bizItems[1].equals("免费")){
											freeCount++;
										}else{
											bizItems[1] = DownloadUtils.findFirstMatch(bizItems[1], "\\d+(.\\d+)*元");
											if(bizItems[1]!=null){
												if(bizItems[1].equals("0") || bizItems[1].equals("0.00")){
													freeCount++;
												}else{
													bizItems[1] = bizItems[1].replace("元", "");												
												}
											}else{
												freeCount++;
												bizItems[1] = "";
											}
										}
									}
									
									//name
									bizItem.put("name", bizItems[0]);
									//value
									bizItem.put("value", bizItems[1]);							
								}else{
									// Any other part count keeps only the first part as the name
									// and counts the entry as free.
									bizItem.put("name", bizItems[0]);
									bizItem.put("value", "");
									freeCount++;
								}
								bizs.add(new JSONObject(bizItem));
							}
						}else{
							// The entry with no semicolon after it is split on ASCII and
							// full-width commas.
							String [] items = result.substring(off+2).replaceAll("，", ",").split(",");
							Map<String,Object> bizItem = new HashMap<String,Object>();
							//index
							bizItem.put("index", totalCount);
							if(items.length == 2){
								if(items[1]!=null){
									if(items[1].equals("免费")){
										freeCount++;
									}else{
										items[1] = DownloadUtils.findFirstMatch(items[1], "\\d+(.\\d+)*元");
										if(items[1]!=null){
											if(items[1].equals("0") || items[1].equals("0.00")){
												freeCount++;
											}else{
												items[1] = items[1].replace("元", "");												
											}
										}else{
											freeCount++;
											items[1] = "";
										}
									}
								}
								
								//name
								bizItem.put("name", items[0]);
								//value
								bizItem.put("value", items[1]);							
							}else{
								bizItem.put("name", items[0]);
								bizItem.put("value", "");
								freeCount++;
							}
							bizs.add(new JSONObject(bizItem));							
						}
						// Searches for the next entry number from this entry's ；; a negative start
						// makes String.indexOf search from the beginning.
						off = result.indexOf(""+index+".", off2);
					}
				}
			}
			jsonMap.put("total", totalCount);
			jsonMap.put("free", freeCount);
			jsonMap.put("bizs", new JSONArray(bizs));
			json = new JSONObject(jsonMap);
		}else if(response.indexOf("您未订购其他增值业务")!=-1){
			Map<String,Object> jsonMap = new HashMap<String,Object>();
			jsonMap.put("total", 0);
			jsonMap.put("free", 0);
			jsonMap.put("bizs", null);
			json = new JSONObject(jsonMap);
		}
		return json;
	}

	/**
	 * Reads the points or M-value balance. Both markers are seven characters, so off+7 works for
	 * either, and the value runs to the next full-width comma.
	 */
	public JSONObject parseScore(String response){
		JSONObject json = null;
		int off = response.indexOf("您目前的积分为");
		if(off==-1)
			off = response.indexOf("您目前的M值为");
		if(off!=-1){
			int off2 = response.indexOf("，", off);
			Map<String,Object> jsonMap = new HashMap<String,Object>();
			jsonMap.put("score", response.substring(off+7, off2));
			json = new JSONObject(jsonMap);
		}
		return json;
	}
	
}

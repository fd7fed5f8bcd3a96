/*
 * Turns the text of Chinese service replies (bills, charges, allowances, subscriptions, points,
 * balance) into JSONObject results, with one public method per kind of reply. Each method finds a
 * fixed marker phrase with indexOf and cuts the substrings between it and a later delimiter such
 * as "元", "，", "；" or "。". It puts the pieces into a HashMap and wraps that map in a JSONObject.
 * DownloadUtils.findFirstMatch and findAllMatches supply the regex lookups. A null return means
 * the method found none of its expected markers. No method changes any field, so the methods can
 * be called in any order on one instance.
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
 * Fields are set once in the constructor and only read afterwards, so one instance can parse any
 * number of replies.
 */
public class BillParser19 {

	/**
	 * parseBaseInfo tries these brands in array order and keeps the first one found.
	 */
	private String[] tariffBrands = null; // 套餐品牌信息
	/**
	 * Matches one to five digits, a dot, exactly two decimals and then "元", for example "128.50元".
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元"); //x.xx元
	/**
	 * Set to the "0.00" pattern, which always gives two decimals, so 5 would format as "5.00".
	 */
	private DecimalFormat amountFormat;

	public BillParser19() {
		tariffBrands = new String[] { "全球通", "动感地带", "神州行" };
		amountFormat = new DecimalFormat("0.00");
	}

	/*
	 * 当前使用产品查询
	 */
	public JSONObject parseBaseInfo(String content) {
		JSONObject result = null;
		String str = "您正在使用的产品是";

	    int startIndex = content.indexOf(str);
		if (startIndex != -1) {
			Map<String,Object> map = new HashMap<String, Object>();
			// The reply must have a full-width comma after the marker; the tariff name ends there
			// and the detail text starts after it.
			int currentIndex = content.indexOf("，", startIndex);
			// 跳过提示语后的分隔符
			String tariffName = content.substring(startIndex + str.length() + 1, currentIndex);
			map.put("tariffName", tariffName);  //合约计划名称
			
			String baseName = null;
			// The brand search covers only the text up to that comma, so brand names that appear
			// in the detail text cannot be picked.
			String baseNameZone = content.substring(0, currentIndex);
			
			// If no brand matches, the "baseName" key is left out of the result rather than stored
			// as null.
			for (String brand : tariffBrands) {
				baseName = DownloadUtils.findFirstMatch(baseNameZone, brand);
				if(baseName != null && baseName.length() > 0)
				{
					map.put("baseName", baseName);      //品牌名
					break;
				}
			}

			map.put("tariffInfo", content.substring(currentIndex + 1));  //合约计划明细
			
			result = new JSONObject(map);
		}
		
		return result;
	}
	
	/*
	 * 月账单查询
	 */
	public JSONObject parseMonthDetail(String content, int year, int month) {
		JSONObject result = null;
		
		int total = 0;
		String balance = null;
		String totalCost = null;
		String str = null;
		String errmsg = null;
		// A year of zero or less yields null, whatever the content is.
		if(year> 0){
			Map<String, Object> map = new HashMap<String, Object>();
			
			StringBuffer monthBuffer = new StringBuffer();
			// Months below 10 are zero-padded, so month 3 gives the year, "年", "03" and "月".
			monthBuffer.append(year).append("年").append(month < 10 ? "0" + month : month).append("月");
			
			map.put("month", monthBuffer.toString());
			map.put("year_int", year);
			map.put("month_int", month);
			
			str = "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询";
			total = content.indexOf(str);
			// Both refusal replies still return the month fields, with errmsg added, so callers
			// can tell which month failed.
			if(total != -1)
			{
				errmsg = "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。";
				
				map.put("errmsg", errmsg);
				return new JSONObject(map); 
			}
			else
			{
				str = "未查询到相应的记录";
				total = content.indexOf(str);
				if(total != -1)
				{
					errmsg = "未查询到相应的记录。";
					
					map.put("errmsg", errmsg);
					return new JSONObject(map); 
				}
				else
				{
					str = "话费总额为";
					total = content.indexOf(str);
					// Without the total-charge marker the result stays null, even though the month
					// fields were already filled in.
					if(total != -1)
					{
							// The total is the text between the marker and the next "元", so
							// "话费总额为58.30元" gives "58.30".
							int mIndex = content.indexOf("元", total);
							total += str.length();
							totalCost = content.substring(total, mIndex);
							map.put("total", totalCost);

							str = "账户当前话费余额为";
							
							// The balance search starts at the total's "元", so a balance phrase
							// before the total is ignored. If the balance is missing, the result
							// holds the total but no items.
							total = content.indexOf(str, mIndex);
							if(total != -1)
							{
								mIndex = content.indexOf("元", total);
								total += str.length();
								balance = content.substring(total, mIndex);
								map.put("balance", balance);
		
								// Only the text after the balance's "元" is scanned for item
								// headings.
								str = content.substring(mIndex + 1);
								// A heading is one or two digits, a dot and two non-digit
								// characters, as in "1.月租".
								List<String> timeList = DownloadUtils.findAllMatches(str, "\\d{1,2}\\.[^0-9]{2}");
								if(timeList != null && timeList.size() > 0)
								{
									String total2 = "其中";
	
									ArrayList<JSONObject> list = new ArrayList<JSONObject>();
									Map<String,Object> vmap = null;
									
									for(int i = 0; i < timeList.size(); i++)
									{
										vmap = new HashMap<String,Object>();
										
										// Each item's text runs from the first occurrence of its
										// heading in the whole content up to the first occurrence
										// of the next heading. The last item runs to the end of
										// the content.
										if(i < timeList.size() - 1)
											str = content.substring(content.indexOf(timeList.get(i)), content.indexOf(timeList.get(i+1)));
										else
											str = content.substring(content.indexOf(timeList.get(i)));
										
										if(!DownloadUtils.isEmpty(str))
										{
											// An item with "其中" is split into newline-separated
											// sub-lines, and each sub-line that holds an amount
											// adds its own name/value entry.
											int kl = str.indexOf(total2);
											if(kl != -1)
											{
												// 跳过“其中”及其后的分隔符
												kl += total2.length() + 1;
											
												String age = str.substring(kl);
												String[] ages = age.split("\n");
												if(ages != null && ages.length > 0)
												{
													for(int j = 0; j < ages.length; j++)
													{
														if(ages[j] != null && ages[j].trim().length() > 0)
														{
															// The amount regex is digits, any one character, one
															// or two digits and "元". For the line "国内通话费 12.50元"
															// the name is "国内通话费" and the value is "12.50".
															balance = DownloadUtils.findFirstMatch(ages[j], "\\d+(.\\d{1,2})元");
															if(!DownloadUtils.isEmpty(balance))
															{
																int bl = ages[j].indexOf(balance);
																vmap.put("name", ages[j].substring(0, bl).trim());
																vmap.put("value", balance.replace("元", ""));
																
																list.add(new JSONObject(vmap));
															}
														}
													}
												}										
											}
											else
											{
												// An item without sub-lines gives one entry, whose
												// name is the text before its first amount.
												balance = DownloadUtils.findFirstMatch(str, "\\d+(.\\d{1,2})元");
												if(!DownloadUtils.isEmpty(balance))
												{
													String rls = str.substring(0, str.indexOf(balance)).trim();
													// Removes the heading number: for "2.月租费 20.00元" the
													// match "2." is stripped, which leaves the name
													// "月租费".
													String nRls = DownloadUtils.findFirstMatch(rls, "\\d.");
													if(nRls != null)
														rls = rls.replace(nRls, "");
													vmap.put("name", rls);
													vmap.put("value", balance.replace("元", ""));
													
													list.add(new JSONObject(vmap));
												}
											}
										}
									}
									
									map.put("items", new JSONArray(list));
								}
							}
						result = new JSONObject(map);  
					}
				}
			}
		}

		return result;
	}
		

	/*
	 * 获取实时话费
	 */
	public JSONObject parseRealtimeBill(String content) {
		JSONObject result = null;
		
		int total = 0;
		
		String str = "实时话费总额为";
	    
	    total = content.indexOf(str);
	    Map<String, Object> map = new HashMap<String, Object>();
	    if(total != -1)
	    {

			// The used amount ends at the first "元" after the marker; the balance search starts
			// from that same position.
			int kk = content.indexOf("元", total);
			// 跳过提示语后的分隔符
			str = content.substring(total + str.length() + 1, kk);
			map.put("use", str);

			str = "账户当前话费余额为";
			total = content.indexOf(str, kk);
			// If there is no balance phrase, the arrears phrase is tried instead, and its amount
			// is stored under "balance" too.
			if(total == -1)
			{
				str = "当前话费累计欠费为";
				total = content.indexOf(str, kk);
			}
			
			if(total !=- 1)
			{
				kk = content.indexOf("元", total);
				str = content.substring(total + str.length(), kk);
				
				map.put("balance", str);
				
				// A realtime reply gives exactly one item, the balance with surrounding whitespace
				// trimmed.
				List<JSONObject> list = new ArrayList<JSONObject>();
				JSONObject jobj = null;
				Map<String, Object> vmap = new HashMap<String, Object>();
				vmap.put("name", "普通话费余额");
				vmap.put("value", str.trim());
				jobj = new JSONObject(vmap);
				list.add(jobj);
				
				map.put("items", new JSONArray(list));
			}
			
			result = new JSONObject(map);   
	    }
	    else
	    {
	    	// A "no record" reply gives an empty JSONObject rather than null, which tells it apart
	    	// from a reply that was not recognised.
	    	str = "未查询到相应的记录";
	    	total = content.indexOf(str);
	    	if(total != -1)
	    	{
	    		result = new JSONObject(map); 
	    	}
	    }
	    
		return result;
	}


	/*
	 * 账单查询
	 */
	public JSONObject parseMonthBill(String content) {
		JSONObject result = null;
		
		int total = 0;
		String balance = null;
		String totalCost = null;
		String str = null;

		str = "回复3101开通免费余额提醒";
		total = content.indexOf(str);
		if(total != -1)
		{
			// Everything from the reminder prompt onward is dropped, so the item scan below sees
			// only bill text.
			content = content.substring(0, total);
		}
		str = "话费总额为";
		total = content.indexOf(str);
		Map<String, Object> map = new HashMap<String, Object>();
		if(total != -1)
		{
			
				int mIndex = content.indexOf("元", total);
				total += str.length();
				totalCost = content.substring(total, mIndex);
				map.put("total", totalCost);
				
				str = "账户当前话费余额为";
				total = content.indexOf(str, mIndex);
				
				// Falls back to the arrears phrase as parseRealtimeBill does, and stores either
				// amount as "balance".
				if(total == -1)
				{
					str = "当前话费累计欠费为";
					total = content.indexOf(str, mIndex);
				}
				
				if(total != -1)
				{
					mIndex = content.indexOf("元", total);
					total += str.length();
					balance = content.substring(total, mIndex);
					map.put("balance", balance);
					
					str = content.substring(mIndex + 1);
					List<String> timeList = DownloadUtils.findAllMatches(str, "\\d{1,2}\\.[^0-9]{2}");
					if(timeList != null && timeList.size() > 0)
					{
						String total2 = "其中";

						ArrayList<JSONObject> list = new ArrayList<JSONObject>();
						Map<String,Object> vmap = null;
						
						for(int i = 0; i < timeList.size(); i++)
						{
							vmap = new HashMap<String,Object>();
							
							if(i < timeList.size() - 1)
								str = content.substring(content.indexOf(timeList.get(i)), content.indexOf(timeList.get(i+1)));
							else
								str = content.substring(content.indexOf(timeList.get(i)));
							
							if(!DownloadUtils.isEmpty(str))
							{
								int kl = str.indexOf(total2);
								if(kl != -1)
								{
									// 跳过“其中”及其后的分隔符
									kl += total2.length() + 1;
									
									String age = str.substring(kl);
									
									// Here sub-items are joined across newlines and split on
									// spaces, then read in pairs of name and value. For "月租 10元 通话
									// 5元" that gives (月租, 10) and (通话, 5). A trailing token with
									// no partner is skipped.
									String[] ages = age.replaceAll("\n", "").split(" ");
									if(ages != null && ages.length > 0)
									{
										for(int j = 0; j < ages.length; j++)
										{
											if(ages[j] != null && ages[j].trim().length() > 0)
											{
												if(j + 1 < ages.length && !DownloadUtils.isEmpty(ages[j + 1]))
												{
													vmap.put("name", ages[j]);
													vmap.put("value", ages[j + 1].replaceAll("元", ""));
													
													list.add(new JSONObject(vmap));
													// Skips the value token just used, so the next loop
													// pass starts at the next name.
													j++;
												}
											}
										}
									}
								}
								else
								{
									balance = DownloadUtils.findFirstMatch(str, "\\d+(.\\d{1,2})元");
									if(!DownloadUtils.isEmpty(balance))
									{
										String rls = str.substring(0, str.indexOf(balance)).trim();
										String nRls = DownloadUtils.findFirstMatch(rls, "\\d.");
										if(nRls != null)
										{
											rls = rls.replace(nRls, "");
										}
										vmap.put("name", rls);
										vmap.put("value", balance.replace("元", ""));
										
										list.add(new JSONObject(vmap));
									}
								}
							}
						}
						
						map.put("items", new JSONArray(list));
					}
				}
			
			// The result is built whenever the total was found, even if the balance or items are
			// missing.
			result = new JSONObject(map);
		}
		else
		{
			str = "未查询到相应的记录";
	    	total = content.indexOf(str);
	    	if(total != -1)
	    	{
	    		result = new JSONObject(map); 
	    	}
		}
		return result;
	}
	
	/*
	 * 已使用免费资源查询
	 */
	public JSONObject parseFreeResource(String content) {
		JSONObject result = null;
		int kk = 0;
		String total = null;
		String balance = null;
		String str = null;

		Map<String, Object> map = new HashMap<String, Object>();
	    // Tries the marker with "的" first, then falls back to the shorter wording.
	    str = "您当前已使用的";
	    kk = content.indexOf(str);
	    if(kk == -1)
	    {
	    	str = "您当前已使用";
	    	kk = content.indexOf(str);
	    }
		if(kk != -1)
		{
			content = content.substring(kk);
			// Each full-width-semicolon segment describes one allowance. Within it, the part
			// before the first full-width comma holds the used amount, and the next part holds the
			// remaining amount.
			String[] datas = content.split("；");
			ArrayList<JSONObject> arlist = new ArrayList<JSONObject>();
			
			ArrayList<JSONObject> smsList = new ArrayList<JSONObject>();
			ArrayList<JSONObject> callList = new ArrayList<JSONObject>();
			ArrayList<JSONObject> wlanList = new ArrayList<JSONObject>(); // WLAN可能不止一项
			if(datas != null && datas.length > 0)
			{
				JSONObject jobj = null;
				Map<String,Object> vmap = null;
				for(String data : datas)
				{
					if(data.contains("已使用") || data.contains("剩余")){
						
						String[] datas2 = data.split("，");
						
						vmap = new HashMap<String,Object>();
						// Stays 0.0 unless both the used and the remaining amounts are found.
						Double totalnumber = 0.0;

						if(datas2 != null && datas2.length > 1)
						{
							kk = datas2[0].indexOf("已使用");
							// The allowance name is the text before "已使用" in the first part; it is
							// empty if that word is absent.
							total = kk != -1 ? datas2[0].substring(0, kk) : "";
							// The branch order decides the category: data first, then WLAN, SMS
							// and voice. A WLAN segment measured in minutes is therefore caught
							// before the voice branch, which also tests for "分钟".
							if(datas2[0].contains("GPRS") || datas2[0].contains("流量"))
							{
								if(datas2[0].contains("闲时"))
									vmap.put("attr", "night");
								
								// The first segment still begins with the prompt phrase, so its
								// name, like an empty name, is replaced by a default label.
								if(total.contains("您当前") || DownloadUtils.isEmpty(total))
									total = "GPRS流量套餐";

								vmap.put("name", total);

								// For "已使用120.50M" and "剩余379.50M", netUse is "120.50", netLave is
								// "379.50" and netTotal is 500.0.
								total = DownloadUtils.findFirstMatch(datas2[0], "\\d+(.\\d+)+M");
								balance = DownloadUtils.findFirstMatch(datas2[1], "\\d+(.\\d+)+M");
								
								if(!DownloadUtils.isEmpty(total))
								{
									total = total.replace("M", "");
									vmap.put("netUse", total);
								}

								if(!DownloadUtils.isEmpty(balance))
								{
									balance = balance.replace("M", "");
									vmap.put("netLave", balance);
								}

								if(!DownloadUtils.isEmpty(total) && !DownloadUtils.isEmpty(balance))
								{
									double t1 = Double.parseDouble(total);
									double t2 = Double.parseDouble(balance);
									totalnumber = t1 + t2;
								}

								vmap.put("netTotal", totalnumber);
								jobj = new JSONObject(vmap);
								arlist.add(jobj);
							}
							else if(datas2[0].contains("WLAN"))
							{
								if(total.contains("您当前") || DownloadUtils.isEmpty(total))
									total = "WLAN套餐";

								vmap.put("name", total);

								total = DownloadUtils.findFirstMatch(datas2[0], "\\d+分钟");
								balance = DownloadUtils.findFirstMatch(datas2[1], "\\d+分钟");
								
								vmap.put("wlanUnit", "分钟");
								if(!DownloadUtils.isEmpty(total))
								{
									total = total.replace("分钟", "");
									vmap.put("wlanUse", total);
								}

								if(!DownloadUtils.isEmpty(balance))
								{
									balance = balance.replace("分钟", "");
									vmap.put("wlanLave", balance);
								}

								if(!DownloadUtils.isEmpty(total) && !DownloadUtils.isEmpty(balance))
								{
									double t1 = Double.parseDouble(total);
									double t2 = Double.parseDouble(balance);
									totalnumber = t1 + t2;
								}

								vmap.put("wlanTotal", totalnumber);
								jobj = new JSONObject(vmap);
								wlanList.add(jobj);
							}
							else if(datas2[0].contains("短信"))
							{
								if(total.contains("您当前") || DownloadUtils.isEmpty(total))
									total = "短信套餐";

								vmap.put("name", total);

								total = DownloadUtils.findFirstMatch(datas2[0], "\\d+条");
								balance = DownloadUtils.findFirstMatch(datas2[1], "\\d+条");

								if(!DownloadUtils.isEmpty(total))
								{
									total = total.replace("条", "");
									vmap.put("smsUse", total);
								}

								if(!DownloadUtils.isEmpty(balance))
								{
									balance = balance.replace("条", "");
									vmap.put("smsLave", balance);
								}

								if(!DownloadUtils.isEmpty(total) && !DownloadUtils.isEmpty(balance))
								{
									double t1 = Double.parseDouble(total);
									double t2 = Double.parseDouble(balance);
									totalnumber = t1 + t2;
								}

								vmap.put("smsTotal", totalnumber);
								jobj = new JSONObject(vmap);	
								smsList.add(jobj);
							}
							else if(datas2[0].contains("通话") || datas2[0].contains("分钟"))
							{
								if(total.contains("您当前") || DownloadUtils.isEmpty(total))
									total = "语音通话套餐";

								// The name is kept here because total is reused for the minute
								// count below.
								String callName = total;

								total = DownloadUtils.findFirstMatch(datas2[0], "\\d+分钟");
								balance = DownloadUtils.findFirstMatch(datas2[1], "\\d+分钟");

								if(!DownloadUtils.isEmpty(total))
								{
									total = total.replace("分钟", "");
									vmap.put("callUse", total);
								}

								if(!DownloadUtils.isEmpty(balance))
								{
									balance = balance.replace("分钟", "");
									vmap.put("callLave", balance);
								}

								if(!DownloadUtils.isEmpty(total) && !DownloadUtils.isEmpty(balance))
								{
									double t1 = Double.parseDouble(total);
									double t2 = Double.parseDouble(balance);
									totalnumber = t1 + t2;
								}

								vmap.put("callTotal", totalnumber);
								vmap.put("name", callName);
								jobj = new JSONObject(vmap);
								callList.add(jobj);
							}
						}
					}
				}
			}
			
			// The per-category sums use optInt with a default of 0, so a missing key counts as 0
			// and each sum is an int.
			if(wlanList.size()>0){
				int totalnumber = 0;
				int useint = 0;
				int balanceint = 0;
				String wlanUnit = "分钟";
				for(JSONObject js : wlanList)
				{
					totalnumber += js.optInt("wlanTotal", 0);
					useint += js.optInt("wlanUse", 0);
					balanceint += js.optInt("wlanLave", 0);
					// The stored unit is the one from the last WLAN entry.
					wlanUnit = js.optString("wlanUnit", "分钟");
				}
				
				map.put("wlanTotal", totalnumber);
				map.put("wlanUse", useint);
				map.put("wlanLave", balanceint);
				map.put("wlanUnit", wlanUnit);
				map.put("wlanList", new JSONArray(wlanList));
			}

			if(arlist.size() > 0)
			{
				int totalnumber = 0;
				int useint = 0;
				int balanceint = 0;
				for(JSONObject js : arlist)
				{
					totalnumber += js.optInt("netTotal", 0);
					useint += js.optInt("netUse", 0);
					balanceint += js.optInt("netLave", 0);
				}
				
				map.put("netTotal", totalnumber);
				map.put("netUse", useint);
				map.put("netLave", balanceint);
				
				map.put("netList", new JSONArray(arlist));
			}

			if(callList.size() > 0)
			{
				int totalnumber = 0;
				int useint = 0;
				int balanceint = 0;
				for(JSONObject js : callList)
				{
					totalnumber += js.optInt("callTotal", 0);
					useint += js.optInt("callUse", 0);
					balanceint += js.optInt("callLave", 0);
				}
				
				map.put("callTotal", totalnumber);
				map.put("callUse", useint);
				map.put("callLave", balanceint);
				
				map.put("callList", new JSONArray(callList));
			}

			if(smsList.size() > 0)
			{
				int totalnumber = 0;
				int useint = 0;
				int balanceint = 0;
				for(JSONObject js : smsList)
				{
					totalnumber += js.optInt("smsTotal", 0);
					useint += js.optInt("smsUse", 0);
					balanceint += js.optInt("smsLave", 0);
				}
				
				map.put("smsTotal", totalnumber);
				map.put("smsUse", useint);
				map.put("smsLave", balanceint);
				
				map.put("smsList", new JSONArray(smsList));
			}

			result = new JSONObject(map);
		}
		else
		{
			// A reply saying the gifted allowance is unused gives that phrase as errmsg instead of
			// usage figures.
			str = "您当前套餐赠送未使用";
	    	kk = content.indexOf(str);
	    	if(kk != -1)
	    	{
	    		map.put("errmsg", str);
	    		result = new JSONObject(map); 
	    	}
		}
		
		return result;
	}

	/*
	 * 包月增值业务查询
	 */
	public JSONObject parseBizList(String content) {
		JSONObject result = null;
		
		int total = 0;
		String str = "正在使用的包月业务";
		total = content.indexOf(str);
		if(total != -1)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			
			// Entries that start at or after the unsubscribe instructions (or the end of the
			// content, if there are none) are treated as the last entry.
			int min = content.indexOf("如您需退订单个");
			if(min == -1)
				min = content.length();
			
			int index = 1;
			int free = 0;
			// Entries are numbered "1，", "2，" and so on; each pass of the loop looks for the next
			// number after the previous entry.
			String total3 = new StringBuilder().append(index).append("，").toString();
			total = content.indexOf(total3, total);
			List<JSONObject> list = new ArrayList<JSONObject>();
			while (total != -1) {
				// Each entry normally ends at the next full-width semicolon. If there is none,
				// index does not advance, and the same number is searched for again further on.
				int dio = content.indexOf("；", total);
				// 跳过序号前缀
				total += total3.length();
				if(dio != -1)
				{
					index++;
					// When the semicolon lies past the instructions, this entry ends at the next
					// "。" instead, and the loop stops after it.
					if(dio >= min)
					{
						int kl = content.indexOf("。", total);
						if(kl != -1)
						{
							str = content.substring(total, kl);
							String[] ages = str.split("，");
							
							Map<String,Object> vmap = new HashMap<String,Object>();
							vmap.put("index", index - 1);
							
							if(ages.length == 2)
							{
								// The fee regex is digits, any character and optional digits.
								// "5元/月" matches "5元", which becomes "5", and "0元" becomes "0",
								// which counts as free.
								ages[1] = DownloadUtils.findFirstMatch(ages[1], "(\\d+(.\\d*))|\\d+元");
								if(ages[1] != null)
									ages[1] = ages[1].replace("元", "");
					    		
								vmap.put("name", ages[0]);
								vmap.put("value", ages[1]);

								if(ages[1] != null && ages[1].equals("0"))
									free++;
							}
							else
							{
								// An entry that has no fee part gets an empty value and is counted
								// as free.
								vmap.put("name", ages[0]);
								vmap.put("value", "");
								
								free++;
							}

							list.add(new JSONObject(vmap));
						}
						break;
					}
					else
					{
						str = content.substring(total, dio);
						String[] ages = str.split("，");
						Map<String,Object> vmap = new HashMap<String,Object>();
						vmap.put("index", index - 1);
						if(ages.length == 2)
						{
							ages[1] = DownloadUtils.findFirstMatch(ages[1], "(\\d+(.\\d*))|\\d+元");
							if(ages[1] != null)
								ages[1] = ages[1].replace("元", "");
				    		
							vmap.put("name", ages[0]);
							vmap.put("value", ages[1]);

							if(ages[1] != null && ages[1].equals("0"))
							{
								free++;
							}
						}
						else
						{
							vmap.put("name", ages[0]);
							vmap.put("value", "");
							
							free++;
						}
						
						list.add(new JSONObject(vmap));
					}
				}
				
				total3 = new StringBuilder().append(index).append("，").toString();
				total = content.indexOf(total3, total);
			}

			// index starts at 1 and is incremented once per entry that had a semicolon, so index -
			// 1 is that count.
			map.put("total", index - 1);
			map.put("free", free);
			map.put("bizs", new JSONArray(list));
			result = new JSONObject(map);
		}
		else
		{
			str = "您未订购其他增值业务";
			total = content.indexOf(str);
			if(total != -1)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				// Both "not subscribed" wordings give zero counts instead of null.
				map.put("total", 0);
				map.put("free", 0);
				map.put("bizs", null);
				
				result = new JSONObject(map);
			}
			else
			{
				str = "您未使用其他包月增值业务";
				total = content.indexOf(str);
				if(total != -1)
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("total", 0);
					map.put("free", 0);
					map.put("bizs", null);
					
					result = new JSONObject(map);
				}
			}
		}
		
		return result;
	}


	/*
	 * 可兑换积分查询
	 */
	public JSONObject parseIntegral(String content) {
		JSONObject result = null;
		
		// 12 is the character length of the first marker and 10 the length of the fallback, so the
		// score starts right after whichever one matched.
		int length = 12;
		String str = "目前的可兑换积分（M值）";
		int total = content.indexOf(str);
		if(total == -1)
		{
			length = 10;
			str = "您目前的可兑换积分为";
			total = content.indexOf(str);
		}
		if(total != -1)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			int index = content.indexOf("。", total);
			// The score runs up to the next "。", so "…为1520。" gives "1520".
			String score = content.substring(total + length, index);
			map.put("score", score);
			result = new JSONObject(map);
		}
		return result;
	}

	/*
	 * 账户余额查询
	 */
	public JSONObject parseBalance(String content) {
		JSONObject result = null;
		
		// The marker ends with an ASCII colon, and the balance is the text from there to the next
		// "元".
		String str = "您的帐户当前的余额为:";
		int index = content.indexOf(str);
		
		if(index != -1)
		{
			
			int ii = content.indexOf("元", index);
			
			// If no "元" follows the marker, the method returns null rather than a partial result.
			if(ii != -1)
			{
				
				Map<String, Object> map = new HashMap<String, Object>();
				index += str.length();
				String balance = content.substring(index, ii);
				map.put("balance", balance);

				result = new JSONObject(map);
			}
		}

		return result;
	}
}

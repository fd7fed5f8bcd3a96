/*
 * Turns the text of status SMS replies into JSON objects: plan and brand names, a month's bill,
 * the current balance, package allowance usage, subscribed monthly services and redeemable points.
 * Each public method takes the whole reply and finds fixed Chinese marker phrases with indexOf. It
 * then cuts the substring between a marker and the next terminator, such as 元, a full-width comma
 * or 。. Most values stay as the strings cut from the text; parseFreeUsage alone converts data
 * amounts to megabytes and sums each allowance category. No method keeps state between calls, and
 * every method except parseBaseInfo returns null when its key marker is missing.
 */
package com.ixrara.ixnovia.bill;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.ixrara.util.DownloadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillParser18
{
	/**
	 * Brand names checked in array order; the first one contained in the tariff text becomes
	 * baseName.
	 */
	private String[] baseNames = null;
	private Pattern amountPattern;
	private DecimalFormat decimalFormat;
	
	public BillParser18()
	{
		this.baseNames = new String[] { "全球通", "动感地带", "神州行" };
		// Matches one to five digits, a dot, exactly two digits and then 元, for example "128.50元".
		this.amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
		// Formats with exactly two decimals, so 3.5 becomes "3.50".
		this.decimalFormat = new DecimalFormat("0.00");
	}

	/**
	 * Always returns an object, which is empty when no marker is found; possible keys are
	 * tariffName, baseName and tariffInfo.
	 */
	public JSONObject parseBaseInfo(String statusText)
	{
		JSONObject result =  null;
		String templevel = "您当前使用的";
		int levelIndex1 = statusText.indexOf(templevel);
		
		Map map = new HashMap();
		String baseName = null;
		
		if (levelIndex1 != -1)
		{
			String temp = "：";
			// The tariff name ends at the first full-width colon after the marker, even if a
			// full-width comma comes earlier; the comma is used only when no colon follows at all.
			int levelIndex2 = statusText.indexOf(temp, levelIndex1);
		
			if (levelIndex2 != -1)
			{			
				String tariff = statusText.substring(levelIndex1 + templevel.length(), levelIndex2);
				if (tariff != null && tariff.length() > 0)
				{
					map.put("tariffName", tariff);
	
					// Stops at the first brand found, so a tariff containing two brand names gets
					// the one listed earlier.
					for (String s : this.baseNames)
					{
						if (tariff.indexOf(s) != -1)
						{
							map.put("baseName", s);
						
							baseName = s;
							break;
						}
					}
				}
			}
			else
			{
				temp = "，";
				levelIndex2 = statusText.indexOf(temp, levelIndex1);
			
				if (levelIndex2 != -1)
				{			
					String tariff = statusText.substring(levelIndex1 + templevel.length(), levelIndex2);
					if (tariff != null && tariff.length() > 0)
					{
						map.put("tariffName", tariff);
	
						for (String s : this.baseNames)
						{
							if (tariff.indexOf(s) != -1)
							{
								map.put("baseName", s);
							
								baseName = s;
								break;
							}
						}
					}
				}
			}

			// tariffInfo spans from just after the same marker up to this fixed trailing sentence,
			// so it holds the tariff name and anything after it; the key is absent if that
			// sentence is missing.
			String temp3 = "，回复3011可开通来电显示";
			levelIndex1 = statusText.indexOf(templevel);
			
			if (levelIndex1 != -1)
			{
				levelIndex2 = statusText.indexOf(temp3, levelIndex1);
				if (levelIndex2 != -1)
				{
					map.put("tariffInfo", statusText.substring(levelIndex1 + templevel.length(), levelIndex2));
				}
			}
		}
		
		// Fallback when no brand was matched: the text between 尊敬的 and 客户 becomes baseName. An
		// empty span, as in "尊敬的客户", is not stored.
		if (baseName == null)
		{
			templevel = "尊敬的";
			levelIndex1 = statusText.indexOf(templevel);
			if (levelIndex1 != -1)
			{
				String temp = "客户";
				int levelIndex2 = statusText.indexOf(temp, levelIndex1);
				String basename = levelIndex2 == -1 ? null : statusText.substring(levelIndex1 + templevel.length(), levelIndex2);
				if (basename != null && basename.length() > 0)
					map.put("baseName", basename);
			}
		}

		result = new JSONObject(map);

		return (JSONObject)result;
	}

	/**
	 * Returns null for a non-positive year or when the billing-period marker for this month is
	 * absent; month is matched as written in the text, so 3 looks for "计费周期3月".
	 */
	public JSONObject parseMonthBill(String statusText, int year, int month)
	{
		JSONObject result = null;
		
		if (year <= 0)
			return result;
		
		// A reply saying only recent months can be queried yields an object holding just errmsg,
		// with no bill fields.
		String txt = "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询";
		int levelIndex1 = statusText.indexOf(txt);
		
		if (levelIndex1 != -1)
		{
			Map map = new HashMap();
			
			map.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
			result = new JSONObject(map);
			
			return result;
		}

		String temp = "计费周期" + month + "月";
		levelIndex1 = statusText.indexOf(temp);
		if (levelIndex1 != -1)				
		{
			Map map = new HashMap();
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(month).append("月");
			// month holds the display form, such as "3月", and year_int and month_int keep the
			// caller's integers.
			map.put("month", buffer.toString());
			
			map.put("year_int", year);
			map.put("month_int", month);
			
			txt = "本期末结余";
			levelIndex1 = statusText.indexOf(txt);
			if (levelIndex1 != -1) 
			{ 
				// The balance is the raw text between the marker and the first 元 after it, so
				// "本期末结余12.30元" gives "12.30". If no 元 follows, indexOf returns -1 and substring
				// throws StringIndexOutOfBoundsException.
				int levelIndex2 = statusText.indexOf("元", levelIndex1);
				String balance = statusText.substring(levelIndex1 + txt.length(), levelIndex2);				
				map.put("balance", balance);
			}

			txt = "本期消费总额";
			levelIndex1 = statusText.indexOf(txt);
			if (levelIndex1 != -1)
			{
				int levelIndex2 = statusText.indexOf("元", levelIndex1);
				String total = statusText.substring(levelIndex1 + txt.length(), levelIndex2);
				map.put("total", total);
			}

			List list = new ArrayList();
			
			// The detail section runs from the heading to the first 。 after it. It is split on *
			// and then on newlines, and each line with a ￥ sign becomes one item.
			txt = "账单费用明细";
			levelIndex1 = statusText.indexOf(txt);
			if (levelIndex1 != -1) 
			{ 
				int levelIndex2 = statusText.indexOf("。", levelIndex1);
				
				// skips the separator that follows the heading
				String msgchange = statusText.substring(levelIndex1 + txt.length() + 1, levelIndex2);
				
				String[] msgarray = msgchange.split("\\*");
                if (msgarray != null && msgarray.length > 0)
                {
                	for (String msg : msgarray)
                	{
                		String[] messages = msg.split("\n");
                		if (messages != null)
                		{
                			for (String s : messages)
                			{
                				levelIndex1 = s.indexOf("￥");
                				// Lines containing 合计 are skipped so subtotals are not listed as
                				// items. "套餐费 ￥58.00" gives name "套餐费" and value "58.00"; only the
                				// name is trimmed.
                				if (levelIndex1 != -1 && !s.contains("合计"))
                				{
                					Map tempMap = new HashMap();
                					
                					String name = s.substring(0, levelIndex1).trim();
                					String value = s.substring(levelIndex1 + 1);
                					
                					tempMap.put("name", name);
                					tempMap.put("value", value);
                					
                					JSONObject jobj = new JSONObject(tempMap);
                					list.add(jobj);
                				}
                			}
                		}
                	}
                }         		
			}
			
			// items is always set, and it is an empty array when the detail heading is missing.
			map.put("items", new JSONArray(list));
			
			result = new JSONObject(map);				
		}
			
		return result;
	}

	/**
	 * Returns null without the monthly-charge marker; use is the text up to the next 元.
	 */
	public JSONObject parseBalance(String statusText)
	{
		JSONObject result = null;
		
		String temp = "您当月话费为";
		int levelIndex1 = statusText.indexOf(temp);
		
		if (levelIndex1 == -1)
			return result;
		
		Map map = new HashMap();
		
		int levelIndex2 = statusText.indexOf("元", levelIndex1);
		String use = statusText.substring(levelIndex1 + temp.length(), levelIndex2);
		map.put("use", use);				
		
		String txt = "当前账户余额为";
		levelIndex1 = statusText.indexOf(txt);
		
		List list = new ArrayList();
				
		// balance and a one-entry items array with a fixed name are added only when the balance
		// marker is present; otherwise the result holds just use.
		if (levelIndex1 != -1)
		{
			levelIndex2 = statusText.indexOf("元", levelIndex1);
			String balance = statusText.substring(levelIndex1 + txt.length(), levelIndex2);
			map.put("balance", balance);
			
			Map tempMap = new HashMap();
			
			tempMap.put("name", "普通话费余额");
			tempMap.put("value", balance);
			
			JSONObject obj = new JSONObject(tempMap);
			list.add(obj);
			
			map.put("items", new JSONArray(list));
		}
		result = new JSONObject(map);
		
		return result;
	}

	/**
	 * Works like parseMonthBill without the period check or the month keys, keyed on the
	 * end-of-period balance marker; items is always present when an object is returned.
	 */
	public JSONObject parseBill(String statusText)
	{
		JSONObject result = null;
		
		String temp = "本期末结余";
	
		int levelIndex1 = statusText.indexOf(temp);
		
		List list = new ArrayList();
		
		if (levelIndex1 != -1)
		{
			Map map = new HashMap();
			
			if (levelIndex1 != -1)				
			{
				int levelIndex2 = statusText.indexOf("元", levelIndex1);
				String balance = statusText.substring(levelIndex1 + temp.length(), levelIndex2);
				map.put("balance", balance);
			}		

			String txt = "本期消费总额";
			levelIndex1 = statusText.indexOf(txt);
			if (levelIndex1 != -1)
			{
				int levelIndex2 = statusText.indexOf("元", levelIndex1);
				String total = statusText.substring(levelIndex1 + txt.length(), levelIndex2);
				map.put("total", total);
			}			
			
			txt = "账单费用明细";
			levelIndex1 = statusText.indexOf(txt);
			if (levelIndex1 != -1) 
			{ 
				int levelIndex2 = statusText.indexOf("。", levelIndex1);
				
				// skips the separator that follows the heading
				String msgchange = statusText.substring(levelIndex1 + txt.length() + 1, levelIndex2);
				
				String[] msgarray = msgchange.split("\\*");
                if (msgarray != null && msgarray.length > 0)
                {
                	for (String msg : msgarray)
                	{
                		String[] messages = msg.split("\n");
                		if (messages != null)
                		{
                			for (String s : messages)
                			{
                				levelIndex1 = s.indexOf("￥");
                				if (levelIndex1 != -1 && !s.contains("合计"))
                				{
                					Map tempMap = new HashMap();
                					
                					String name = s.substring(0, levelIndex1).trim();
                					String value = s.substring(levelIndex1 + 1);
                					
                					tempMap.put("name", name);
                					tempMap.put("value", value);
                					
                					JSONObject jobj = new JSONObject(tempMap);
                					list.add(jobj);
                				}
                			}
                		}
                	}
                }         		
			}
			map.put("items", new JSONArray(list));
			result = new JSONObject(map);
			
			return result;
		}

		return result;
	}

	/**
	 * With the used-allowance marker, this builds totals per category. Without it, a reply saying
	 * nothing is available gives an empty object, and any other text gives null.
	 */
	public JSONObject parseFreeUsage(String statusText)
	{
		JSONObject JsonResult = null;
		
		String temp = "本月已使用的优惠为";
		int levelIndex1 = statusText.indexOf(temp);
		
		if (levelIndex1 != -1)
		{
			Map map = new HashMap();
			
			temp = "您当月话费为";
			levelIndex1 = statusText.indexOf(temp);
			
			if (levelIndex1 != -1)				
			{
				int levelIndex2 = statusText.indexOf("元", levelIndex1);
				String use = statusText.substring(levelIndex1 + temp.length(), levelIndex2);
				map.put("use", use);				
			}		

			temp = "当前余额为";
			levelIndex1 = statusText.indexOf(temp);
			if (levelIndex1 != -1)
			{
				int levelIndex2 = statusText.indexOf("元", levelIndex1);
				String balance = statusText.substring(levelIndex1 + temp.length(), levelIndex2);
				map.put("balance", balance);
			}			
			
			temp = "可兑换积分为";
			levelIndex1 = statusText.indexOf(temp);
			if (levelIndex1 != -1)
			{
				// The score runs up to the next full-width comma after the marker.
				int levelIndex2 = statusText.indexOf("，", levelIndex1);
				String score = statusText.substring(levelIndex1 + temp.length(), levelIndex2);
				map.put("score", score);
			}

				String temp1 = "本月已使用的优惠为";
				levelIndex1 = statusText.indexOf(temp1);
				int levelIndex2 = statusText.indexOf("。", levelIndex1);
				// skips the separator that follows the heading
				String discount = statusText.substring(levelIndex1 + temp1.length() + 1, levelIndex2);
	            
	            // Full-width semicolons are turned into ASCII ones so entries split on either
	            // form; each entry is then sorted as data, SMS, WLAN or call.
	            discount = discount.replaceAll("；", ";");
				String[] msgarray = discount.split(";");
				
				List wlan = new ArrayList();
				List breaklist = new ArrayList();
				List call = new ArrayList();
				List msgs = new ArrayList();
				
				Map tempMap = null;
				
	            if (msgarray != null)
	            {
	            	for (String m : msgarray)
	            	{
	            		if (m != null)
	            		{
	    					tempMap = new HashMap();
	            			String cap = "";
	            			String txt1 = "赠送";
	            			
	            			levelIndex1 = m.indexOf(txt1);
	            			
	            			// Data entries store total, use and lave as megabyte doubles, with two
	            			// exceptions: a missing used marker stores the string "0", and a
	            			// missing remainder stores the total text as a string.
	            			if (m.contains("数据流量"))
	            			{
	        					String txt = "已用数据流量为";
	        					levelIndex1 = m.indexOf(txt);
	        					
	        					if (levelIndex1 != -1)
	        					{
	        						int levelIndex3 = m.indexOf("，", levelIndex1);
	        						// skips the separator that follows the label
	        						String useName = m.substring(levelIndex1 + txt.length() + 1, levelIndex3);
	        						tempMap.put("name", useName);
	        					}
	        	            	
	        					txt = "共包含移动数据流量";
	        					levelIndex1 = m.indexOf(txt);

	        					if (levelIndex1 != -1)
	        					{
	        						int levelIndex3 = m.indexOf("，", levelIndex1);
	        						cap = m.substring(levelIndex1 + txt.length(), levelIndex3);
	        						String resultM = "";
	        						
	        						if (cap != null && cap.length() > 0)
	        						{
	        							// "2M512K" gives 2 + (int)(100 * 0.5) / 100.0 = 2.5, and
	        							// "300K" gives (int)(29.29...) / 100.0 = 0.29, so
	        							// kilobytes are truncated, not rounded.
	        							int kIndex = 0;
	        							double mIndex = 0;
	        							
	        							resultM = DownloadUtils.findFirstMatch(cap, "\\d+M");
	        		                	String newKIndex = DownloadUtils.findFirstMatch(cap, "\\d+K");
	        		                		
	        		                	if (newKIndex != null && newKIndex.length() > 0)
	        		                	{
	                        				newKIndex = newKIndex.replaceAll("K", "");
	                        				kIndex = Integer.parseInt(newKIndex);
	        		                	}
	        		                	
	        		                	if (resultM != null && resultM.length() > 0)
	        		                	{
	                      					resultM = resultM.replaceAll("M", "");
	                      					mIndex = Double.parseDouble(resultM);
	        		                	}
	        		                	
	        		                	// kilobytes converted to megabytes, cut to two decimals
	        		                	double result = mIndex + (int)(100 * (kIndex / 1024.0)) / 100.0;
	        							
	        	            			tempMap.put("total", result);
	        						}
	        					}
	        					
	        					txt = "已使用";
	        					levelIndex1 = m.indexOf(txt);
	        					if (levelIndex1 != -1)
	        					{
	        						int levelIndex3 = m.indexOf("，", levelIndex1);
	        						// The offset 3 is the length of 已使用, so the used amount runs
	        						// from right after it to the next full-width comma.
	        						String stotal = m.substring(levelIndex1 + 3, levelIndex3);

	        						String resultM = "";
	        						
	        						if (stotal != null && stotal.length() > 0)
	        						{
	        							int kIndex = 0;
	        							double mIndex = 0;
	        							
	        							resultM = DownloadUtils.findFirstMatch(stotal, "\\d+M");
	        		                	String newKIndex = DownloadUtils.findFirstMatch(stotal, "\\d+K");
	        		                		
	        		                	if (newKIndex != null && newKIndex.length() > 0)
	        		                	{
	                        				newKIndex = newKIndex.replaceAll("K", "");
	                        				kIndex = Integer.parseInt(newKIndex);
	        		                	}
	        		                	
	        		                	if (resultM != null && resultM.length() > 0)
	        		                	{
	                      					resultM = resultM.replaceAll("M", "");
	                      					mIndex = Double.parseDouble(resultM);
	        		                	}
	        		                	
	        		                	double result = mIndex + (int)(100 * (kIndex / 1024.0)) / 100.0;

	    	            				tempMap.put("use", result);
	        						}
	        					}
	        					else
	        					{
	        						tempMap.put("use", "0");
	        					}

	        					txt = "剩余";
	        					levelIndex1 = m.indexOf(txt);
	        					if (levelIndex1 != -1)
	        					{
	        						// The offset 2 is the length of 剩余; the remainder runs to the
	        						// end of the entry, with no terminator needed.
	        						String stotal = m.substring(levelIndex1 + 2);

	        						String resultM = "";
	        						
	        						if (stotal != null && stotal.length() > 0)
	        						{
	        							int kIndex = 0;
	        							double mIndex = 0;
	        							
	        							resultM = DownloadUtils.findFirstMatch(stotal, "\\d+M");
		                				String newKIndex = DownloadUtils.findFirstMatch(stotal, "\\d+K");
		                		
	        		                	if (newKIndex != null && newKIndex.length() > 0)
	        		                	{
	                        				newKIndex = newKIndex.replaceAll("K", "");
	                        				kIndex = Integer.parseInt(newKIndex);
	        		                	}
	        		                	
	        		                	if (resultM != null && resultM.length() > 0)
	        		                	{
	                      					resultM = resultM.replaceAll("M", "");
	                      					mIndex = Double.parseDouble(resultM);
	        		                	}
	        		                	
	        		                	double result = mIndex + (int)(100 * (kIndex / 1024.0)) / 100.0;

	    	            				tempMap.put("lave", result);		    	            				
	        						}
	        					}
	        					else
	        						tempMap.put("lave", cap.replaceAll("M", ""));
	        					
	        					// Each data entry is kept even if none of its fields were found.
	        					breaklist.add(new JSONObject(tempMap));
	            			}
	            			else
	            			{
	            				// Counts are read with the unit 分钟 by default, or 条 for SMS
	            				// entries.
	            				String flag = "分钟";
	            				
	            				if (m.contains("短信"))
	            					flag = "条";
	            				else if (m.contains("M") && m.contains("WLAN"))
	            				{
	            				}

	            				// Fields are split on ASCII commas. "赠送本地通话100分钟,已使用30分钟,剩余70分钟"
	            				// gives total "100", name "本地通话" (the text after 赠送 with the count
	            				// removed), use "30" and lave "70".
	            				String[] parms = m.split(",");
	            				int index = 0;
	            				
	            				String name = "";
	            				String total = "";
	            				String some = "";
	            				String total1 = "";
	            				
	            				for (String parm : parms)
	            				{
	            					index = parm.indexOf("赠送");
	            					if (index != -1)
	            					{	
	            						some = DownloadUtils.findFirstMatch(parm, "\\d+" + flag);
	            						name = parm.substring(index + 2).replace(some, "");
	            					}
	            					else
	            					{
	            						index = parm.indexOf("已使用");
	            						if (index != -1)
	            							total = DownloadUtils.findFirstMatch(parm, "\\d+" + flag);
	            						else
	            						{
	                						index = parm.indexOf("剩余");
	                						if (index != -1)
	                							total1 = DownloadUtils.findFirstMatch(parm, "\\d+" + flag);
	            						}
	            					}
	            				}
	            				
	            				tempMap.put("name", name);
	            				// Removing the unit leaves digit strings; a field that was not
	            				// found leaves an empty string.
	            				tempMap.put("use", total.replaceAll(flag, ""));
	            				tempMap.put("lave", total1.replaceAll(flag, ""));
	            				tempMap.put("total", some.replaceAll(flag, ""));
	            				
	            				// SMS is checked first, then WLAN, then the call keywords; an
	            				// entry matching none of them is dropped.
	            				if (flag.equals("条"))
	            				{
	            					msgs.add(new JSONObject(tempMap));
	            				}
	            				else if (m.contains("WLAN"))
	            				{
	            					wlan.add(new JSONObject(tempMap));
	            				}
	            				else if (m.contains("通话") || m.contains("本地") || m.contains("长途") || m.contains("主叫"))
	            				{
	            					call.add(new JSONObject(tempMap));
	            				}
	            			}
	            		}
	            	}
	            }

	            // Values are stored as digit strings and read back with optInt, so empty or
	            // non-numeric ones count as 0 in the sums.
	            if (wlan.size() > 0)
	            {
	            	int total = 0;
	            	int use = 0;
	            	int lave = 0;
	            	String unit = "分钟";
	            	
	            	for (JSONObject wjo : (List<JSONObject>) wlan)
	            	{
	            		total += wjo.optInt("total", 0);
	            		use += wjo.optInt("use", 0);
	            		lave += wjo.optInt("lave", 0);
	            		unit = wjo.optString("wlanUnit", "分钟");
	            	}
	            	
	            	map.put("wlanTotal", total);
	            	map.put("wlanUse", use);
	            	map.put("wlanLave", lave);
	            	map.put("wlanUnit", unit);
	            	map.put("wlanList", new JSONArray(wlan));
	            }	            	

	            // Data sums use optDouble, because the values are doubles or strings such as "0".
	            if (breaklist.size() > 0)
	            {
	            	double lave = 0;
	            	double total = 0;
	            	double use = 0;
	            	
	            	for (JSONObject wjo : (List<JSONObject>) breaklist)
	            	{
	            		total += wjo.optDouble("total", 0);
	            		use += wjo.optDouble("use", 0);
	            		lave += wjo.optDouble("lave", 0);
	            	}
	            	
	            	map.put("netTotal", total);
	            	map.put("netUse", use);
	            	map.put("netLave", lave);
	            	map.put("netList", new JSONArray(breaklist));
	            }
	            
	            if (call.size() > 0)
	            {
	            	int lave = 0;
	            	int total = 0;
	            	int use = 0;	            	
	            	
	            	for (JSONObject wjo : (List<JSONObject>) call)
	            	{
	            		total += wjo.optInt("total", 0);
	            		use += wjo.optInt("use", 0);
	            		lave += wjo.optInt("lave", 0);
	            	}
	            	
	            	map.put("callTotal", total);
	            	map.put("callUse", use);
	            	map.put("callLave", lave);
	            	map.put("callList", new JSONArray(call));
	            }

	            if (msgs.size() > 0)
	            {
	            	int lave = 0;
	            	int total = 0;
	            	int use = 0;	            	
	            	
	            	for (JSONObject wjo : (List<JSONObject>) msgs)
	            	{
	            		total += wjo.optInt("total", 0);
	            		use += wjo.optInt("use", 0);
	            		lave += wjo.optInt("lave", 0);
	            	}
	            	
	            	map.put("smsTotal", total);
	            	map.put("smsUse", use);
	            	map.put("smsLave", lave);
	            	map.put("smsList", new JSONArray(msgs));
	            }

				// The per-category keys appear only for categories that have at least one entry.
				JsonResult = new JSONObject(map);
		}
		else if (statusText.indexOf("您现在没有可用的短信") != -1)
		{
				JsonResult = new JSONObject();
		}
		return JsonResult;
	}

	/**
	 * Returns null when neither list marker nor the no-services message is present, a zero summary
	 * for that message, and otherwise the numbered list.
	 */
	public JSONObject parseBizList(String statusText)
	{
		JSONObject JsonResult = null;
		String temp = "";
		String temp2 = "";
		
		if (statusText.indexOf("您套餐内包含的包月增值业务有") == -1 
		 && statusText.indexOf("您订购的套餐外包月增值业务有") == -1)
		{
			if (statusText.indexOf("您未订购其他增值业务") != -1)
			{
				Map valueMap = new HashMap();
		
				valueMap.put("total", 0);
				valueMap.put("free", 0);
				valueMap.put("bizs", null);
				
				JsonResult = new JSONObject(valueMap);
			}
		}
		else
		{
			Map valueMap = new HashMap();
			int total = 0;
			int free = 0;
			
			temp = "您套餐内包含的包月增值业务有";
			if (statusText.indexOf(temp) == -1)
			{
				statusText.indexOf("您订购的套餐外包月增值业务有");
			}
			
			temp2 = "如您需退订单个";
			
			if (statusText.indexOf(temp2) == -1)
				statusText.length();
			
			// Entries are found by searching the whole text for "1，", "2，" and so on, and the loop
			// stops at the first number that is missing. Each entry must end with "；", or
			// substring throws.
			int p = 1;
			int position = statusText.indexOf(p + "，");
			
			List list = new ArrayList();
			Map checknames = new HashMap();
			while (position != -1)
            {
                Map tempMap = new HashMap();	                
                String m = statusText.substring(position, statusText.indexOf("；", position));
                String value = null;
                if (m != null)
                {
                	// Removes every occurrence of the number and comma in the entry, not only the
                	// leading one.
                	m = m.replaceAll(p + "，", "");
                	String[] datas = m.split("，");
                	String name = null;
                	if (datas != null)
                	{
                		// "1，彩铃，5元" gives name "彩铃" and value "5"; an entry without a comma keeps
                		// the whole text as its name and a null value.
                		if (datas.length > 1)
                		{
                			name = datas[0];
                			tempMap.put("name", name);
                			value = datas[1].replaceAll("元", "");
                			tempMap.put("value", value);
                		}
                		else
                		{
                			name = m;
                			tempMap.put("name", name);
                			tempMap.put("value", null);
                		}
                	}
                	
                	// A repeated name is skipped, but p still advances, so the index values can
                	// have gaps.
                	if (name != null && name.length() > 0 && checknames.get(name) == null)
                	{
	                	// Entries with an empty value, "0" or "0.0" count as free, as do those
	                	// with a null value.
	                	if (value == null || value.length() <= 0 || value.equals("0.0") || value.equals("0"))
	                		free++;
	                	
	                	total++;
	                	tempMap.put("index", p);
						JSONObject jobj = new JSONObject(tempMap);
	                	list.add(jobj);	
	                	
	                	checknames.put(name, 1);
                	}
                }
                
                p++;
                position = statusText.indexOf(p + "，");
            }

			valueMap.put("total", total);
			valueMap.put("free", free);
			valueMap.put("bizs", new JSONArray(list));
			
			JsonResult = new JSONObject(valueMap);
		}	
		
		return JsonResult;
	}

	/**
	 * Returns null without the marker; otherwise score is the text from after the marker to the
	 * next full-width comma.
	 */
	public JSONObject parseIntegral(String statusText)
	{
		JSONObject result = null;
		
		String txt = "您当前可兑换积分为";
		int index_1 = statusText.indexOf(txt);
		
		if (index_1 != -1)
		{
			Map map = new HashMap();
			
			int index_2 = statusText.indexOf("，", index_1 + 4);
			String score = statusText.substring(index_1 + txt.length(), index_2);
			
			map.put("score", score);			
			result = new JSONObject(map);
		}
		
		return result;
	}
}

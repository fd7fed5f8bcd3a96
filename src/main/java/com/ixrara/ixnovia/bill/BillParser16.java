/*
 * Turns text replies from a mobile-carrier service into org.json objects: tariff name and brand, a
 * month's bill with its sub-items, balance or amount owed, running monthly charge, quota usage for
 * data, WLAN, voice and messages, monthly value-added services, and points. Each public method is
 * independent and takes the whole reply as one string. Each finds fixed Chinese marker phrases
 * with indexOf and cuts values out by counting the marker's length. Several first replace
 * full-width comma, colon and semicolon with ASCII ones and drop newlines, so later searches for
 * ",", ":" and ";" match. A null return means no known marker was found; an object carrying
 * "errmsg" means a recognised failure reply.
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
 * 10086查询结果解析类
 * 可实现：资费信息 当月账单 当月资源使用量 增值业务使用情况 账户余额 当月累计话费 积分
 */
public class BillParser16 {

	/**
	 * Searched in array order by parseTariff, and the first brand contained in the tariff name
	 * wins.
	 */
	private String[] brandNames=null;
	private Pattern amountPattern=null;
	/**
	 * Two-decimal pattern used only to format the summed data amounts in parseResourceUsage, e.g.
	 * 1024.5 becomes "1024.50".
	 */
	private DecimalFormat df=null;
	
	public BillParser16()
	{
		brandNames=new String[]{"全球通","动感地带","神州行"};
		amountPattern=Pattern.compile("\\d{1,5}\\.\\d{2}元");
		df=new DecimalFormat("0.00");
	}
	
	/**
	 * Accepts an optional sign, digits and an optional fraction, so "12", "+3" and "12." match but
	 * "1.5M" and "" do not; guards Double.parseDouble in the data branch.
	 */
	private boolean isNumeric(String str){
		   if(str==null)
			   return false;
		   Pattern pattern = Pattern.compile("[+-]?\\d+\\.?\\d*");
		   Matcher isNum = pattern.matcher(str);
		   boolean rs=isNum.matches();
		   return rs;
	}
	
	/**
	 * 解析10086资费信息
	 */
	public JSONObject parseTariff(String body)
	{
		// Stays null when the marker phrase is absent.
		JSONObject obj=null;
		
		//您目前使用的是
		int pos1=body.indexOf("您目前使用的是");
		if(pos1!=-1)
		{
			Map<String,Object> map=new HashMap<String,Object>();
			
			// 7 is the length of "您目前使用的是"; only an ASCII comma ends the name because this method
			// does no full-width replacement.
			int pos2=body.indexOf(",", pos1+7);
			// Without a comma the result is an empty object rather than null.
			if(pos2!=-1)
			{
				// E.g. "您目前使用的是动感地带音乐套餐,..." gives tariffName "动感地带音乐套餐" and baseName "动感地带"; the
				// rest after the comma becomes tariffInfo.
				String tariffName=body.substring(pos1+7, pos2);
				map.put("tariffName", tariffName);

				String tariffInfo=body.substring(pos2+1);
				map.put("tariffInfo", tariffInfo);
				
				if(tariffName!=null){
					for (int i = 0; i < brandNames.length; i++) {
						if(tariffName.indexOf(brandNames[i])!=-1)
						{
							map.put("baseName", brandNames[i]);
							break;
						}
					}
				}
			}
			obj=new JSONObject(map);
		}
		
		return obj;
	}
	
	/**
	 * 解析10086当月账单
	 */
	public JSONObject parseMonthlyBill(String body, int year, int mon)
	{
		// Normalising first lets the ":" , "," and ";" searches below also match full-width
		// replies.
		body = body.replace("，",",");
		body = body.replace("：", ":");
		body = body.replace("\n", "");
		body = body.replace("；", ";");
		
		JSONObject obj=null;
		
		// A year of zero or below returns null without looking at the body.
		if(year>0)
		{
			//您本月总费用合计为40.00元，其中，通信费：30.00元；基本费：10.00元；基金：0.00元；增值业务费:0.00元。
			//您现在还不是我们的客户,请咨询10086。

			int pos1=body.indexOf("总费用合计");
			Map<String, Object> map = new HashMap<String, Object>();
			
			//1.获取总费用
			if(pos1!=-1)
			{
				StringBuffer month=new StringBuffer();
				// The month is zero-padded: mon 3 is written "03", mon 11 stays "11".
				month.append(year).append("年").append(mon<10?"0"+mon:mon).append("月");
				
				map.put("month", month.toString());
				map.put("year_int", year);
				map.put("month_int", mon);
				
				// 5 is the length of "总费用合计", so the total is the first number after it.
				// For "总费用合计为40.00元" this yields "40.00".
				int pos2=pos1+5;
				String totalStr="";
				Matcher totalMatcher=Pattern.compile("-?\\d+(\\.\\d+)?").matcher(body);
				if(totalMatcher.find(pos1+5))
				{
					totalStr=totalMatcher.group();
					pos2=totalMatcher.end();
				}
				map.put("total", totalStr);
				
				//2.获取二级类目
				pos1=body.indexOf("其中",pos2);
				List<JSONObject> itemList=new ArrayList<JSONObject>();
				if(pos1!=-1)
				{
					pos2=body.indexOf("。", pos1);
					if(pos2!=-1)
					{
						// Takes the text between "其中" and the first "。", drops the comma that
						// usually follows "其中", and splits on ";"; the sample above yields four
						// items.
						String[] items=body.substring(pos1+2, pos2).replaceFirst("^\\s*,", "").split(";");
						for (int i = 0; i < items.length; i++) {
							
							// "通信费:30.00元" loses 元 and splits into name "通信费" and value "30.00"; a
							// piece without exactly one colon is dropped.
							String[] itemInfo=items[i].replace("元","").split(":");
							if(itemInfo.length==2)
							{
								Map<String, Object> item=new HashMap<String, Object>();
								item.put("name", itemInfo[0].trim());
								item.put("value", itemInfo[1].trim());
								
								itemList.add(new JSONObject(item));
							}
						}
					}
				}
				
				// items is always present, possibly empty, whenever a total was found.
				map.put("items", new JSONArray(itemList));
				obj= new JSONObject(map);
			}
			else if(body.indexOf("仅提供最近5个月份的账单查询")!=-1)
			{
				map.put("errmsg", "仅提供最近5个月份的账单查询，请选择正确的月份重新查询。");
				obj= new JSONObject(map);
			}
			else if(body.indexOf("系统受理不成功")!=-1)
			{
				map.put("errmsg", "对不起，系统受理不成功，请稍后再试，详见10086。");
				obj= new JSONObject(map);
			}
		}
		
		return obj;
	}
	
	/**
	 * 解析10086余额信息
	 */
	public JSONObject parseBalance(String body)
	{
		JSONObject obj=null;
		
		// 5 is the length of "当前余额为"; a 元 must follow it for the substring below to have an end.
		int pos1=body.indexOf("当前余额为");
		if(pos1!=-1)
		{
			Map<String,Object> map=new HashMap<String,Object>();
			
			int pos2=body.indexOf("元",pos1);
			
			String balance=body.substring(pos1+5, pos2);
			map.put("balance", balance);
			
			List<JSONObject> itemList=new ArrayList<JSONObject>();
			Map<String,Object> item=new HashMap<String,Object>();
			item.put("name", "普通话费余额");
			item.put("value", balance);
			itemList.add(new JSONObject(item));
			
			map.put("items", new JSONArray(itemList));
			
			// Searched only after the balance; when present, the top-level balance becomes the
			// negated overdraft while the item keeps the first figure, e.g.
			// "当前余额为0.00元...话费已透支12.50元" gives balance "-12.50".
			pos1=body.indexOf("话费已透支",pos2);
			if(pos1!=-1)
			{
				pos2=body.indexOf("元", pos1);
				map.put("balance", "-"+body.substring(pos1+5, pos2));
			}

			obj=new JSONObject(map);
		}
		else
		{
			//当前应缴话费为$$元
			pos1=body.indexOf("当前应缴话费为");
			if(pos1!=-1)
			{
				Map<String,Object> map=new HashMap<String,Object>();
				
				int pos2=body.indexOf("元", pos1);
				String fee=body.substring(pos1+7, pos2);
				map.put("balance", "-"+fee);
				
				List<JSONObject> itemList=new ArrayList<JSONObject>();
				Map<String,Object> item=new HashMap<String,Object>();
				item.put("name", "话费已透支");
				item.put("value", fee);
				itemList.add(new JSONObject(item));
				
				map.put("items", new JSONArray(itemList));
				
				obj=new JSONObject(map);
			}
		}
		
		return obj;
	}
	
	/**
	 * 解析本月累积话费
	 */
	public JSONObject parseMonthlyCharge(String body)
	{
		JSONObject obj=null;
		
		//本月目前话费总额为40.00元
		int pos1=body.indexOf("本月目前话费总额为");
		if(pos1!=-1)
		{
			Map<String,Object> map=new HashMap<String,Object>();
			
			int pos2=body.indexOf("元", pos1);
			
			// 9 is the length of "本月目前话费总额为"; total is kept without 元 while the single item's
			// value gets 元 appended again, e.g. "40.00" and "40.00元".
			String total=body.substring(pos1+9, pos2);
			map.put("total", total);
			
			List<JSONObject> itemList=new ArrayList<JSONObject>();
			Map<String,Object> item=new HashMap<String,Object>();
			item.put("name", "本月基本消费");
			item.put("value", total+"元");
			
			itemList.add(new JSONObject(item));
			map.put("items", new JSONArray(itemList));
			
			obj=new JSONObject(map);
		}
		
		return obj;
	}
	
	/**
	 * 解析当月资源使用量
	 */
	public JSONObject parseResourceUsage(String body)
	{
		body = body.replace("，",",");
		body = body.replace("：", ":");
		body = body.replace("\n", "");
		body = body.replace("；", ";");
		// Removing this header keeps it from being read as part of the first usage segment.
		body = body.replace("您基础话费套餐内包含的业务有:", "");
		
		JSONObject obj=null;
		
		//您现在没有可用剩余资源
		//您尚未订购任何含免费资源的套餐和业务。
		int pos1=body.indexOf("本月您已使用的资源情况如下:");
		if(pos1!=-1)
		{
			Map<String,Object> map=new HashMap<String,Object>();
			
			List<JSONObject> wlanList=new ArrayList<JSONObject>();
			List<JSONObject> netList=new ArrayList<JSONObject>();
			List<JSONObject> callList=new ArrayList<JSONObject>();
			List<JSONObject> smsList=new ArrayList<JSONObject>();
			
			// Usage segments must lie between the header and this disclaimer; without it the
			// result is an object with no usage keys.
			int pos2=body.indexOf("已使用的资源情况可能小于您的实际使用量");
			if(pos2!=-1)
			{
				// 14 is the length of the header including its colon; each ";"-separated segment
				// describes one package.
				String[] infos=body.substring(pos1+14, pos2).split(";");
				if(infos!=null && infos.length>0)
				{
					for (int i = 0; i < infos.length; i++) {
						//流量信息解析
						if(infos[i].indexOf("流量")!=-1)
						{
							double netUseD=0d;
							double netLaveD=0d;
							
							boolean useKb=false;
							int tmpN=0;
							
							int wlanUse=infos[i].indexOf("共");
							if(wlanUse!=-1)
							{
								//名称
								String name=infos[i].substring(0, wlanUse);
								// Drops a list prefix ending in 、, e.g. "1、省内流量" becomes "省内流量".
								tmpN=name.indexOf("、");
								if(tmpN!=-1)
								{
									name=name.substring(tmpN+1);
								}
								
								//全部量数值
								tmpN=infos[i].indexOf("M", wlanUse+1);
								if(tmpN!=-1)
								{
									String netTotalStr=infos[i].substring(wlanUse+1, tmpN);
									// These per-segment values in map are replaced by the sums
									// below once netList has any entry.
									map.put("netTotal", netTotalStr);
									
									wlanUse=infos[i].indexOf("已使用", tmpN);
										
									if(wlanUse!=-1)
									{
										tmpN=infos[i].indexOf("K", wlanUse+3);
										if(tmpN!=-1){
											// A K within the last two characters of the segment is
											// ignored and the used amount is read up to M instead.
											if(infos[i].length()-tmpN<3){
												tmpN=infos[i].indexOf("M", wlanUse+3);
												useKb=false;
											}
											else
												useKb=true;
										}
										else
											tmpN=infos[i].indexOf("M", wlanUse+3);
										
										if(tmpN!=-1)
										{
											String netUse=infos[i].substring(wlanUse+3, tmpN);
											if(isNumeric(netUse))
												netUseD=Double.parseDouble(netUse);
											
											if(useKb){
												// Kilobytes become megabytes truncated to two
												// decimals: 1500 gives 1500/1024 = 1.4648, then
												// 146.48, truncated to 146, so 1.46.
												netUseD=(int)(netUseD/1024*100)/100d;
											}
											map.put("netUse", netUseD);
											
											boolean laveKb=false;
											wlanUse=infos[i].indexOf("还剩余", tmpN);
											if(wlanUse!=-1)
											{
												tmpN=infos[i].indexOf("K", wlanUse+3);
												if(tmpN==-1){
													tmpN=infos[i].indexOf("M", wlanUse+3);
													laveKb=false;													
												}
												else
													laveKb=true;
												
												if(tmpN!=-1)
												{
													String netLave=infos[i].substring(wlanUse+3, tmpN);
													if(isNumeric(netLave))
														netLaveD=Double.parseDouble(netLave);
													
													if(laveKb){
														netLaveD=(int)(netLaveD/1024*100)/100d;
													}
													map.put("netLave", netLaveD);
												}
											}
										}
										
										// An entry is added only when 已使用 was found; a missing or
										// non-numeric figure leaves 0.
										Map<String, Object> item=new HashMap<String, Object>();
										item.put("name", name);
										item.put("netUse", netUseD);
										item.put("netLave", netLaveD);
										item.put("netTotal", netTotalStr);
										if(name.indexOf("闲时流量包")!=-1)
											item.put("attr", "night");
										netList.add(new JSONObject(item));
									}
								}
							}
						}
						else if(infos[i].indexOf("WLAN")!=-1 || infos[i].indexOf("wlan")!=-1)
						{
							String wlanUse="0";
							String wlanLave="0";
							String wlanUnit="M";
							int wlanUse1=infos[i].indexOf("共");							
							if(wlanUse1!=-1)
							{
								String wlanName=infos[i].substring(0, wlanUse1);
								int tmpN=wlanName.indexOf("、");
								if(tmpN!=-1)
									wlanName=wlanName.substring(tmpN+1);
								
								// The unit is M if the segment contains M anywhere, otherwise 分钟;
								// the WLAN amounts stay strings.
								if(infos[i].contains("M")){
									wlanUnit="M";
									tmpN=infos[i].indexOf("M", wlanUse1+1);
								}
								else if(infos[i].contains("分钟")){
									wlanUnit="分钟";
									tmpN=infos[i].indexOf("分钟", wlanUse1+1);
								}
								if(tmpN!=-1)
								{
									String wlanTotal=infos[i].substring(wlanUse1+1, tmpN);
									map.put("wlanTotal", wlanTotal);
									
									wlanUse1=infos[i].indexOf("已使用", tmpN);
									if(wlanUse1!=-1)
									{										
										if(infos[i].contains("M"))
											tmpN=infos[i].indexOf("M", wlanUse1+3);
										else if(infos[i].contains("分钟")){
											wlanUnit="分钟";
											tmpN=infos[i].indexOf("分钟", wlanUse1+3);
										}
										
										if(tmpN!=-1)
										{
											wlanUse=infos[i].substring(wlanUse1+3, tmpN);
											map.put("wlanUse", wlanUse);
											wlanUse1=infos[i].indexOf("还剩余", tmpN);
											if(wlanUse1!=-1)
											{
												if(infos[i].contains("M"))
													tmpN=infos[i].indexOf("M", wlanUse1+3);
												else if(infos[i].contains("分钟")){
													wlanUnit="分钟";
													tmpN=infos[i].indexOf("分钟", wlanUse1+3);
												}
												if(tmpN!=-1)
												{
													wlanLave=infos[i].substring(wlanUse1+3, tmpN);
													map.put("wlanLave", wlanLave);
												}
											}
										}
										
										Map<String, Object> item=new HashMap<String, Object>();
										item.put("wlanName", wlanName);
										item.put("wlanUse", wlanUse);
										item.put("wlanLave", wlanLave);
										item.put("wlanTotal", wlanTotal);
										item.put("wlanUnit", wlanUnit);
										wlanList.add(new JSONObject(item));
									}
								}
							}
						}
						else if(infos[i].indexOf("语音")!=-1 || infos[i].indexOf("主叫")!=-1 || infos[i].indexOf("通话")!=-1|| (infos[i].indexOf("分钟")!=-1 && infos[i].indexOf("WLAN")==-1))
						{
							//用户通话信息解析
							String talkUse="0";
							String talkLave="0";
							
							// 3 is the length of "时长共", which is why the total is read from
							// talkUse1+3.
							int talkUse1=infos[i].indexOf("时长共");
							if(talkUse1!=-1)
							{
								String talkName=infos[i].substring(0, talkUse1);
								int tmpN=talkName.indexOf("、");
								if(tmpN!=-1)
									talkName=talkName.substring(tmpN+1);
								
								tmpN=infos[i].indexOf("分钟", talkUse1+3);
								if(tmpN!=-1)
								{
									String talkTotal=infos[i].substring(talkUse1+3, tmpN);
									
									talkUse1=infos[i].indexOf("已使用",tmpN);
									if(talkUse1!=-1)
									{
										tmpN=infos[i].indexOf("分钟", talkUse1+3);
										if(tmpN!=-1)
										{
											talkUse=infos[i].substring(talkUse1+3, tmpN);
											talkUse1=infos[i].indexOf("还剩余",tmpN);
											if(talkUse1!=-1)
											{
												tmpN=infos[i].indexOf("分钟", talkUse1+3);
												if(tmpN!=-1)
												{
													talkLave=infos[i].substring(talkUse1+3, tmpN);
												}
											}
										}
										
										Map<String, Object> item=new HashMap<String, Object>();
										item.put("name", talkName);
										item.put("callUse", talkUse);
										item.put("callLave", talkLave);
										item.put("callTotal", talkTotal);
										callList.add(new JSONObject(item));
									}
								}
							}
						}
						else if(infos[i].indexOf("短信")!=-1 || infos[i].indexOf("彩信")!=-1)
						{
							// MMS is checked before SMS, so a segment naming both is parsed once
							// as MMS; both use 条 as the unit and land in smsList.
							if(infos[i].indexOf("彩信")!=-1)
							{
								//用户彩信信息解析
								String multiTotal="0";
								String multiUse="0";
								String multiLave="0";						
								int multiUse1=infos[i].indexOf("共");
								
								if(multiUse1!=-1)
								{
									//名称
									String multiName=infos[i].substring(0, multiUse1);
									int tmpN=multiName.indexOf("、");
									if(tmpN!=-1)
										multiName=multiName.substring(tmpN+1);
									
									tmpN=infos[i].indexOf("条", multiUse1+1);
									if(tmpN!=-1)
									{
										multiTotal=infos[i].substring(multiUse1+1, tmpN);
										multiUse1=infos[i].indexOf("已使用",tmpN);
										if(multiUse1!=-1)
										{
											tmpN=infos[i].indexOf("条", multiUse1+3);
											if(tmpN!=-1)
											{
												multiUse=infos[i].substring(multiUse1+3, tmpN);
												multiUse1=infos[i].indexOf("还剩余",tmpN);
												if(multiUse1!=-1)
												{
													tmpN=infos[i].indexOf("条", multiUse1+3);
													if(tmpN!=-1)
													{
														multiLave=infos[i].substring(multiUse1+3, tmpN);
													}
												}
											}
										
											// Added only when 已使用 follows the total; a missing
											// remainder stays "0".
											Map<String, Object> item=new HashMap<String, Object>();
											item.put("name", multiName);
											item.put("smsUse", multiUse);
											item.put("smsLave", multiLave);
											item.put("smsTotal", multiTotal);
											smsList.add(new JSONObject(item));
										}
									}
								}
							}
							else if(infos[i].indexOf("短信")!=-1)
							{
								//用户短信信息解析
								String multiTotal="0";
								String multiUse="0";
								String multiLave="0";						
								int multiUse1=infos[i].indexOf("共");
								
								if(multiUse1!=-1)
								{
									//名称
									String multiName=infos[i].substring(0, multiUse1);
									int tmpN=multiName.indexOf("、");
									if(tmpN!=-1)
										multiName=multiName.substring(tmpN+1);
									
									tmpN=infos[i].indexOf("条", multiUse1+1);
									if(tmpN!=-1)
									{
										multiTotal=infos[i].substring(multiUse1+1, tmpN);
										multiUse1=infos[i].indexOf("已使用",tmpN);
										if(multiUse1!=-1)
										{
											tmpN=infos[i].indexOf("条", multiUse1+3);
											if(tmpN!=-1)
											{
												multiUse=infos[i].substring(multiUse1+3, tmpN);
												multiUse1=infos[i].indexOf("还剩余",tmpN);
												if(multiUse1!=-1)
												{
													tmpN=infos[i].indexOf("条", multiUse1+3);
													if(tmpN!=-1)
													{
														multiLave=infos[i].substring(multiUse1+3, tmpN);
													}
												}
											}
										
											Map<String, Object> item=new HashMap<String, Object>();
											item.put("name", multiName);
											item.put("smsUse", multiUse);
											item.put("smsLave", multiLave);
											item.put("smsTotal", multiTotal);
											smsList.add(new JSONObject(item));
										}
									}
								}
							}
						}
					}
				}
			}
			
			if(wlanList.size()>0)
			{
				// optInt converts the stored strings and counts an entry it cannot convert as 0;
				// wlanUnit reports the last entry's unit.
				int total=0,use=0,lave=0;
				String unit="分钟";
				for(JSONObject item : wlanList)
				{
					total+=item.optInt("wlanTotal", 0);
					use+=item.optInt("wlanUse", 0);
					lave+=item.optInt("wlanLave", 0);
					unit=item.optString("wlanUnit", "分钟");
				}
				map.put("wlanTotal", total);
				map.put("wlanUse", use);
				map.put("wlanLave", lave);
				map.put("wlanUnit", unit);
				map.put("wlanList", new JSONArray(wlanList));
			}
			
			if(netList.size()>0)
			{
				double netTotal=0,netUse=0,netLave=0;
				for(JSONObject item : netList)
				{
					// netTotal is summed from its string while netUse and netLave are already
					// doubles.
					netTotal+=item.optDouble("netTotal", 0d);
					netUse+=item.optDouble("netUse", 0d);
					netLave+=item.optDouble("netLave", 0d);
				}
				map.put("netTotal", df.format(netTotal));
				map.put("netUse", df.format(netUse));
				map.put("netLave", df.format(netLave));
				map.put("netList", new JSONArray(netList));
			}
			
			if(callList.size()>0)
			{
				int total=0,use=0,lave=0;
				for(JSONObject item : callList)
				{
					total+=item.optInt("callTotal", 0);
					use+=item.optInt("callUse", 0);
					lave+=item.optInt("callLave", 0);
				}
				map.put("callTotal", total);
				map.put("callUse", use);
				map.put("callLave", lave);
				map.put("callList", new JSONArray(callList));
			}
			
			if(smsList.size()>0)
			{
				int total=0,use=0,lave=0;
				for(JSONObject item : smsList)
				{
					total+=item.optInt("smsTotal", 0);
					use+=item.optInt("smsUse", 0);
					lave+=item.optInt("smsLave", 0);
				}
				map.put("smsTotal", total);
				map.put("smsUse", use);
				map.put("smsLave", lave);
				map.put("smsList", new JSONArray(smsList));
			}
			
			obj=new JSONObject(map);
		} 
		else if(((body.indexOf("您现在没有可用") !=-1 && body.indexOf("剩余资源")!=-1) || 
				body.indexOf("您尚未订购任何含免费资源的套餐和业务")!=-1))
		{
			obj=new JSONObject();
		}
		
		return obj;
	}
	
	/**
	 * 解析包月增值业务使用情况
	 */
	public JSONObject parseValueAddedServices(String body)
	{
		JSONObject obj=null;
    
		// Headers are stripped so the first business in the list is not prefixed by them.
		body=body.replace("，",",")
									.replace("：", ":")
									.replace("\n", "")
									.replace("；", ";")
									.replace("您基础话费套餐内包含的业务有:", "")
									.replace("套餐或营销活动包含的包月业务有:", "").replace("【中国移动业务】", "")
									  .replace("【基础话费套餐内包含】", "");
		//您未订购其他增值业务
		//您未使用其他包月类增值业务
		int pos1=body.indexOf("您本月在订的套餐外包月业务有");
		if(pos1==-1)  pos1=body.indexOf("您本月在订的包月业务有");
		if(pos1!=-1)
		{
			// 6 is the length of "包月业务有:"; list text runs from there to the unsubscribe hint.
			int pos2=body.indexOf("包月业务有:");
			Map<String,Object> map=new HashMap<String,Object>();
			
			pos1=body.indexOf("如需退订业务");
			List<JSONObject> bizList=new ArrayList<JSONObject>();
			int total=0,free=0;
			
			// Without the unsubscribe hint the result keeps total 0, free 0 and an empty bizs
			// array.
			if(pos1!=-1)
			{
				// A second header inside the list is removed before splitting on ";".
				String[] pros=body.substring(pos2+6, pos1).replace("套餐外包月业务有:", "").split(";");
				if(pros!=null && pros.length>0)
				{
					for (int i = 0; i < pros.length; i++) {
						//18947,动感地带彩信彩铃包,5元/月,已生效
						if(pros[i].trim().length()>0)
						{
							// E.g. "1、彩铃包,5元/月" gives index "1", name "彩铃包" and value "5".
							String[] valus=pros[i].trim().split(",");
							if(valus!=null && valus.length>0)
							{
								total++;
								Map<String,Object> biz=new HashMap<String,Object>();
								int sep=valus[0].indexOf("、");
								if(sep!=-1)
								{
									biz.put("index", valus[0].substring(0, sep));
									biz.put("name", valus[0].substring(sep+1));
								}
								if(valus.length==2)
								{
									// The second field is passed with the pattern \d+元 to
									// DownloadUtils.findFirstMatch; a non-null result has its 元
									// removed.
									valus[1]=DownloadUtils.findFirstMatch(valus[1], "\\d+元");
									if(valus[1]!=null){
										valus[1]=valus[1].replace("元", "");
									}
									biz.put("value", valus[1]);
									
									// A value of exactly "0" counts as free.
									if(valus[1]!=null && valus[1].equals("0"))
										  free++;
								}
								else
								{
									biz.put("value", "");
									free++;
								}
								
								bizList.add(new JSONObject(biz));
							}
						}
					}
				}
			}
				
			// total counts every non-blank piece, so free never exceeds total.
			map.put("total", total);
			map.put("free", free);
			map.put("bizs", new JSONArray(bizList));
			
			obj=new JSONObject(map);
		}
		else if(body.indexOf("您未订购其他增值业务")!=-1 || body.indexOf("您未使用其他包月类增值业务") != -1)
		{
			//您未订购其他增值业务   您未使用其他包月类增值业务
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("total", 0);
			map.put("free", 0);
			map.put("bizs", null);
			
			obj=new JSONObject(map);
		}
		return obj;
	}
	
	/**
	 * Reads the points figure from the reply; unlike the other methods it never returns null, and
	 * score stays "0" unless a number is cut out.
	 */
	public JSONObject parsePoints(String body)
	{
		// Only the comma is normalised because a comma ends the figure.
		body=body.replace("，", ",");
		int pos1=body.indexOf("您的积分为");
		String score="0";
		Map<String, Object> map=new HashMap<String, Object>();
		if(pos1!=-1)
		{
			// 5 is the length of "您的积分为"; without a following comma score stays "0".
			int pos2=body.indexOf(",", pos1+5);
			if(pos2!=-1)
				score=body.substring(pos1+5, pos2);
		}
		else if(body.indexOf("您当前可兑换积分为")!=-1)
		{
			pos1=body.indexOf("您当前可兑换积分为");
			// 9 is the length of "您当前可兑换积分为".
			int pos2=body.indexOf(",",pos1+9);
			
			if(pos2!=-1){
				score=body.substring(pos1+9, pos2);
			}
		}
		else if(body.indexOf("暂缓提供积分查询服务")!=-1){
			map.put("errmsg", "由于我公司正在进行出帐，暂缓提供积分查询服务");
		}
		map.put("score", score);
		
		return new JSONObject(map);
	}
	
}

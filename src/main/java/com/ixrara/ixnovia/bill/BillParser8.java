/*
 * Extracts tariff, bill, free-allowance, value-added-service and score figures from carrier reply
 * text and, for two kinds of reply, from a linked web page, returning them as JSONObjects built
 * from HashMaps. Each public parse method handles one message string on its own. It finds fixed
 * marker phrases with indexOf, cuts the text between a marker and a following unit or separator,
 * and stores the pieces under fixed keys. parseBill and parseFreeResource branch on an sms_content
 * or wap_json tag, and the SMS path may fetch a page through FileDownloader before parsing it. The
 * only shared state is the brand list set in the constructor.
 */
package com.ixrara.ixnovia.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixrara.util.DownloadUtils;
import com.ixrara.util.FileDownloader;

public class BillParser8 {

	/**
	 * Brand names searched, in array order, inside a parsed tariff name; the first one found
	 * becomes baseName, and none found means no baseName key.
	 */
	private String[] baseNames = null;
	
	public BillParser8(){
		baseNames = new String[]{"全球通","动感地带","神州行"};
	}
	
	/**
	 * Extracts the tariff name, its numbered description and the base brand from a tariff SMS.
	 */
	public JSONObject parseTariff(String data){
		
		JSONObject jobj = null;
		int index = -1,index1 = -1;
		String tariffName = null,tariffInfo="";
		// Normalising first lets the later searches for ':1' and ',1' and the split on ',' also
		// match full-width punctuation.
		data = normalizePunctuation(data);
		index = data.indexOf("您已开通");
		Map<String, Object> params = new HashMap<String, Object>();
		if(index!=-1){
			// The name ends where the numbered list begins, at a colon followed by item 1;
			// '您已开通XX套餐:1、...' gives the name 'XX套餐'.
			index1=data.indexOf(":1", index+5);
			if(index1!=-1){
				tariffName = data.substring(index+4, index1);
				// When the name holds a comma, the part after it wins if it contains 套餐 and is cut
				// before that word, else the part before the comma is used; 'A,B套餐X' gives 'B'.
				String[] data1 = tariffName.split(",");
				if(data1.length>1){
					int k = data1[1].indexOf("套餐");
					if(data1[1].contains("套餐")){
						tariffName = data1[1].substring(0, k);
					}else{
						tariffName = data1[0];
					}
				}
			}else{
				// Fallback layout where the list starts with ',1'; with neither separator the text
				// is not recognised and null is returned.
				index1 = data.indexOf(",1", index+1);
				if(index1==-1){
					return jobj;
				}
				tariffName = data.substring(index+4, index1);
			}
			params.put("tariffName", tariffName);
			// The remainder begins at the separator's '1', so the first sentence is list item 1.
			data = data.substring(index1+1);
			String[] names = data.split("。");
			// Sentences are kept while each contains a numbered marker such as '2、'; the first
			// sentence without one ends the description, and each kept sentence gets its full stop
			// back.
			for(String n: names){
				if(DownloadUtils.containsMatch(n, "\\d+、"))
				{
					tariffInfo+=n+"。";
				}else{
					break;
				}
			}
			params.put("tariffInfo", tariffInfo);
			if(tariffName!=null){
				for(int i = 0 ; i < baseNames.length; i++){
					int ii = tariffName.indexOf(baseNames[i]);
					if(ii!=-1){
						params.put("baseName", baseNames[i]);
						break;
					}
				}
			}
			// Null is returned when the opening marker is absent.
			jobj = new JSONObject(params);
		}
		return jobj;
	}
	
	public JSONObject parseMonthBill(String data,int year,int month){
		
		int index = -1;
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuffer sb = new StringBuffer();
		// The month is zero-padded, so month 3 gives a label ending in '03月'.
		sb.append(year).append("年").append(month<10?"0"+month:month).append("月");
		params.put("month", sb.toString());
		params.put("year_int", year);
		params.put("month_int", month);
		index = data.indexOf("话费总额");
		if(index!=-1){
			int index1 = data.indexOf("元", index);
			// The offset of 4 skips the four-character marker; '话费总额128.50元' gives total '128.50'.
			String total = data.substring(index+4, index1);
			params.put("total", total);
		}
		JSONObject jobj = new JSONObject(params);
		return jobj;
	}
	
	/**
	 * Parses a bill SMS; when it carries a link, the linked detail page is fetched and its items are read.
	 */
	public JSONObject parseBill(String data){
		
		JSONObject jobj = null;
		// SMS text is recognised by the sms_content tag; wap_json input is handled as raw JSON
		// further down, and any other input returns null.
		if(data.contains("sms_content")){
			int index = -1,index1=-1;
			Map<String, Object> params = new HashMap<String, Object>();
			List<JSONObject> items = new ArrayList<JSONObject>();
			 index = data.indexOf("当月费用合计");
			 // use and balance start empty so the no-link branch can test them with isEmpty.
			 String use = "",balance="",total=null;
			if(index!=-1){
				index1 = data.indexOf("元", index);
				// The offset of 6 skips the six-character monthly-total marker, leaving the amount
				// before 元.
				use = data.substring(index+6, index1);
				params.put("use", use);
			}
			
			index = data.indexOf("您的余额为");
			if(index!=-1){
				index1 = data.indexOf("元",index);
				// The offset of 5 skips the five-character balance marker.
				balance = data.substring(index+5, index1);
				params.put("balance", balance);
			}
			
			index = data.indexOf("直接点击链接");
			Map<String, Object> jitem = null;
			if(index!=-1){
				// The URL runs to the end of the message and starts one character past the
				// six-character link marker.
				String url = data.substring(index+7, data.length());
				url = url.replace(" ", "");
				FileDownloader downloader = new FileDownloader(url);
				downloader.setPost(false);
				downloader.setCharset("utf-8");
				downloader.execute();
				String bill = downloader.getResponseContent();
				// When no page content comes back, no jitems key is added and only use and balance
				// remain.
				if(bill!=null){
					// Tabs are removed so the look-ahead after each break and the colon splits see
					// the item text directly.
					bill = bill.replaceAll("\t", "");
					index = bill.indexOf("套餐外费用");
					String si = null;
					String val = null;
					String[] items1 = null;
					String[] item = null;
					if(index!=-1){
						// the section ends at the first line break that is directly followed by a tag
						int bi = bill.indexOf("<br />", index);
						// ei holds the previous break, so when no later break exists the section
						// ends at the last break seen, or at the final character if there was
						// none.
						int ei = bill.length()-1;
						while(true){
							if(bi==-1){
								bi = ei;
								break;
							}
							// Peeks at the four characters after the break: '<br />\n<p>' stops
							// the scan, while '<br />运费：3元' continues it.
							String m = bill.substring(bi+6, bi+10);
							if(m.contains("<")){
								break;
							}
							ei = bi;
							bi = bill.indexOf("<br />", bi+6);
						}
						index1 = bi;
						si = bill.substring(index, index1);
						if(si!=null&&si.length()>0){
							// Each line of the section is a candidate item; only lines with an
							// ASCII or full-width colon are used.
							items1 = si.split("<br />");
							if(items1!=null&&items1.length>0){
								for(String i11 : items1){
									if(i11.contains(":")||i11.contains("：")){
										item = i11.split("[:：]");
										if(item.length>1){
											si = item[0].replaceAll("\n", "");
											val = item[1].replaceAll(" ", "");
											// A bare number gets 元 appended, so every item value
											// carries the unit.
											if(!val.contains("元")){
												val = val + "元";
											}
											
											// A label containing 合计 is the section total: its
											// two-decimal amount is stored without 元 and the loop
											// ends, so later lines are not listed; '合计：12.30元'
											// gives total '12.30'.
											if(si.contains("合计")){
												total = DownloadUtils.findFirstMatch(val, "\\d{1,5}\\.\\d{2}元");
												if(total!=null){
													total = total.replace("元", "");
												}
												params.put("total", total);
												break;
											}
											jitem = new HashMap<String, Object>();
											jitem.put("name", si);
											jitem.put("value", val);
											items.add(new JSONObject(jitem));
										}
									}
								}
							}
						}
					}
					// The package-and-fixed-fee line runs to the next break and is split only on
					// the full-width colon, because the page text is not normalised.
					index = bill.indexOf("套餐及固定费");
					if(index!=-1){
						index1 = bill.indexOf("<br />", index);
						if(index1!=-1){
							si = bill.substring(index, index1);
							item = si.split("：");
							if(item.length>1){
								si = item[0].replaceAll("\n", "");
								val = item[1].replaceAll(" ", "");
								if(!val.contains("元")){
									val = val + "元";
								}
								jitem = new HashMap<String, Object>();
								jitem.put("name", si);
								jitem.put("value", val);
								items.add(new JSONObject(jitem));
							}
						}
					}
					// jitems is added whenever page content was read, even when no item matched.
					params.put("jitems", new JSONArray(items));
				}
			}else{
				
				// Without a link, each non-empty SMS figure is also given as a one-element list
				// under balanceItems or billItems.
				if(!DownloadUtils.isEmpty(balance))
				{
					items = new ArrayList<JSONObject>();
					jitem = new HashMap<String, Object>();
					jitem.put("name", "普通话费余额");
					jitem.put("value", balance);
					items.add(new JSONObject(jitem));
					
					params.put("balanceItems", new JSONArray(items));
				}
				
				if(!DownloadUtils.isEmpty(use))
				{
					items = new ArrayList<JSONObject>();
					jitem = new HashMap<String, Object>();
					jitem.put("name", "消费总额");
					jitem.put("value", use);
					items.add(new JSONObject(jitem));
					
					params.put("billItems", new JSONArray(items));
				}
			}
			jobj = new JSONObject(params);
		}else if(data.contains("wap_json")){
			// The tag is removed everywhere and the rest is parsed as JSON; a parse failure is
			// printed and leaves the result null.
			data = data.replaceAll("wap_json", "");
			try {
				jobj = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jobj;
	}
	
	/**
	 * Parses the remaining free resources (data, SMS, calls, WLAN) either from the SMS text
	 * or from the monthly usage page linked in it.
	 */
	public JSONObject parseFreeResource(String data)
	{
		JSONObject jobj = null;
		if(data.contains("sms_content")){
			int index = data.indexOf("免费资源剩余量为：");
			int index1 = -1;String callLave=null, longCall=null, longCallLave=null;
			if(index!=-1){
				Map<String, Object> params = new HashMap<String, Object>();
				// The offset of 9 skips the nine-character remaining-resources marker; the rest is
				// searched for call and long-distance figures.
				String sms = data.substring(index+9);
				index = sms.indexOf("通话费免费资源还剩余");
				if(index!=-1){
					index1 = sms.indexOf("元", index);
					// The value starts at the marker rather than after it, so callLave keeps the
					// marker phrase and only the trailing 元 is cut off.
					callLave = sms.substring(index, index1);
					
				}
				index = sms.indexOf("长途免费资源已使用");
				if(index!=-1){
					
					index1 = sms.indexOf("分钟", index);
					longCall = sms.substring(index, index1);
					
					// Remaining minutes are searched only after the used-minutes figure, so an
					// earlier 剩余 is not picked up.
					index = sms.indexOf("剩余", index1);
					if(index!=-1){
						index1 = sms.indexOf("分钟", index);
						longCallLave = sms.substring(index, index1);
					}
				}
				params.put("callLave", callLave);
				params.put("longCall", longCall);
				params.put("longCallLave", longCallLave);
				jobj = new JSONObject(params);
				
			}else{
				// With no inline figures, the message may instead carry a link to a monthly-usage
				// page.
				index = data.indexOf("查看包月使用明细请直接点击");
				Map<String, Object> params = new HashMap<String, Object>();
				if(index!=-1){
					String sms = data.replaceAll(" ", "");
					// Spaces are removed before the URL is cut, so the marker is located again in
					// the space-free copy; the URL is everything past a fixed 16-character offset.
					String url = sms.substring(sms.indexOf("查看包月使用明细请直接点击")+16, sms.length());
					FileDownloader downloader = new FileDownloader(url);
					downloader.setPost(false);
					downloader.setCharset("utf-8");
					downloader.execute();
					String bill = downloader.getResponseContent();
					if(bill!=null){
						index = bill.indexOf("您包月使用情况如下：");
						if(index!=-1){
							// Each data-allowance block is found by its label, searching from the
							// start of the page rather than from the usage-summary marker.
							index1 = bill.indexOf("免费流量");
							List<JSONObject> items = new ArrayList<JSONObject>();
							while(index1!=-1){
								// The walk back to the tag end before the label makes name the
								// text from there to just before the next tag.
								index1 = bill.lastIndexOf(">", index1);
								if(index1!=-1){
									String name = bill.substring(index1+1,bill.indexOf("<", index1)-1);
									index1 = bill.indexOf("<br />", index1);
									// The block's lines run from the first break after the name to
									// the paragraph end, and each 'label：value' line fills used,
									// remaining or total.
									int ei = bill.indexOf("</p>",index1);
									String item = bill.substring(index1,ei);
									if(item!=null&&item.length()>0){
										
										String[] vals = item.split("<br />");
										Map<String, Object> params1 = new HashMap<String, Object>();
										String[] vals1 = null;
										// The figures default to "0", so a block missing a line
										// still yields all three keys.
										String total = "0";
										String use = "0";
										String lave = "0";
										for(String val:vals){
											val = val.replaceAll("\t", "");
											val = val.replaceAll("\n", "");
											vals1 = val.split("：");
											if(vals1.length>1){
												String name1 = vals1[0].trim();
												// The M unit and the approximation mark 约 are
												// stripped, leaving the bare number: '约 120.5M'
												// becomes '120.5'.
												String val11 = vals1[1].replaceAll(" ", "")
														.replaceAll("M", "")
														.replaceAll("约", "");
												if(name1.equals("已用")){
													// The top-level net keys are overwritten by each
													// block and so hold the last block's figures, while
													// netList keeps every block.
													params.put("netUse", val11);
													use = val11;
												}else if(name1.equals("剩余")){
													params.put("netLave", val11);
													lave = val11;
												}else if(name1.equals("总量")){
													params.put("netTotal", val11);
													total = val11;
												}
											}
										}
										
										params1.put("name", name);
										params1.put("netUse", use);
										params1.put("netLave", lave);
										params1.put("netTotal", total);
										items.add(new JSONObject(params1));
										// The next search starts at this block's paragraph end,
										// moving the loop forward until no further label is found.
										index1 = bill.indexOf("免费流量",ei);
									}
									
								}
							}
							
							params.put("netList", new JSONArray(items));
							// SMS allowances are read the same way, with the 条 unit removed from
							// each figure.
							index1 = bill.indexOf("包月免费短信条数");
							items = new ArrayList<JSONObject>();
							while(index1!=-1){
								index1 = bill.lastIndexOf(">", index1);
								if(index1!=-1){
									String name = bill.substring(index1+1,bill.indexOf("<", index1)-1);
									index1 = bill.indexOf("<br />", index1);
									int ei = bill.indexOf("</p>",index1);
									String item = bill.substring(index1,ei);
									if(item!=null&&item.length()>0){
										Map<String, Object> params1 = new HashMap<String, Object>();
										String[] vals1 = null;
										String total = "0";										
										String use = "0";
										String lave = "0";
										String[] vals = item.split("<br />");
										for(String val:vals){
											
											vals1 = val.split("：");											
											if(vals1.length>1){
												String name1 = vals1[0].trim();
												String val11 = vals1[1].replace(" ", "")
														.replace("条", "")
														.replaceAll("\t", "")
														.replaceAll("\n", "");
												if(name1.equals("已用")){
													params.put("smsUse", val11);
													use = val11;
												}else if(name1.equals("剩余")){
													
													params.put("smsLave", val11);
													lave = val11;
												}else if(name1.equals("总量")){
													params.put("smsTotal", val11);
													total = val11;
												}
											}
										}
										
										params1.put("smsTotal", total);
										params1.put("smsUse", use);
										params1.put("smsLave", lave);
										params1.put("name", name);
										items.add(new JSONObject(params1));
										index1 = bill.indexOf("包月免费短信条数",ei);
									}
									
								}
								
							}
							
							params.put("smsList", new JSONArray(items));
							// Only the first free-call block is read, and its durations are turned
							// into minutes.
							index1 = bill.indexOf("免费通话时长");
							if(index1!=-1){
								
								index1 = bill.indexOf("<br />", index1);
								int ei = bill.indexOf("</p>",index1);
								String item = bill.substring(index1,ei);
								if(item!=null&&item.length()>0){
									items = new ArrayList<JSONObject>();
									Map<String, Object> params1 = new HashMap<String, Object>();
									String total = "0";
									String use = "0";
									String lave = "0";
									String[] vals = item.split("<br />");
									for (String val : vals) {
										String[] vals1 = val.split("：");
										
										if (vals1.length > 1) {
											String name1 = vals1[0].trim();
											String val11 = vals1[1]
													.replace(" ", "")
													.replaceAll("\t", "")
													.replaceAll("\n", "");
											
											// durations are converted to minutes
											int hour = 0;
											int min = 0;
											// '1小时30分钟' gives 1*60+30 = 90, '45分钟' gives '45', and
											// any other form, such as a bare number, becomes '0'.
											int hi = val11.indexOf("小时");
											int mi = -1;
											if (hi != -1) {
												hour = Integer.parseInt(val11.substring(0,hi));
												mi = val11.indexOf("分钟");
												if (mi != -1) {
													min = Integer.parseInt(val11.substring(hi+2, mi));
												}
												val11 = String.valueOf(min + hour * 60);
											}else if(val11.contains("分钟")){
												val11 = val11.replaceAll("分钟", "");
											}else{
												val11 = "0";
											}

											if (name1.equals("已用")) {
												params.put("callUse", val11);
												use = val11;
											} else if (name1.equals("剩余")) {
												
												params.put("callLave", val11);
												lave = val11;
											} else if (name1.equals("总量")) {
												params.put("callTotal", val11);
												total = val11;
											}
										}
									}
									
									params1.put("callTotal", total);
									params1.put("callUse", use);
									params1.put("callLave", lave);
									params1.put("name", "免费通话");
									items.add(new JSONObject(params1));
									params.put("callList", new JSONArray(items));
								}
							}
							// netUnit records which WLAN form was read and is written as the
							// top-level wlanUnit at the end, replacing the earlier put.
							String netUnit = "分钟";
							// A WLAN time allowance is read when present; only when it is absent
							// is the WLAN data allowance read, in megabytes.
							index1 = bill.indexOf("WLAN免费上网时长");
							if(index1!=-1){
								
								index1 = bill.indexOf("<br />", index1);
								int ei = bill.indexOf("</p>",index1);
								String item = bill.substring(index1,ei);
								if(item!=null&&item.length()>0){
									items = new ArrayList<JSONObject>();
									Map<String, Object> params1 = new HashMap<String, Object>();
									String total = "0";
									String use = "0";
									String lave = "0";
									String[] vals = item.split("<br />");
									for (String val : vals) {
										String[] vals1 = val.split("：");
										
										if (vals1.length > 1) {
											String name1 = vals1[0].trim();
											String val11 = vals1[1]
													.replace(" ", "")
													.replaceAll("\t", "")
													.replaceAll("\n", "");
											int hi = val11.indexOf("小时");
											int mi = -1;
											int hour = 0;
											int min = 0;
											if (hi != -1) {
												hour = Integer.parseInt(val11.substring(0,hi));
												mi = val11.indexOf("分钟");
												if (mi != -1) {
													min = Integer.parseInt(val11.substring(hi+2, mi));
												}
												val11 = String.valueOf(min + hour * 60);
											}else if(val11.contains("分钟")){
												val11 = val11.replaceAll("分钟", "");
											}else{
												val11 = "0";
											}

											if (name1.equals("已用")) {
												params.put("wlanUse", val11);
												use = val11;
											} else if (name1.equals("剩余")) {
												
												params.put("wlanLave", val11);
												lave = val11;
											} else if (name1.equals("总量")) {
												params.put("wlanTotal", val11);
												total = val11;
											}
										}
									}
									
									params1.put("wlanTotal", total);
									params1.put("wlanUse", use);
									params1.put("wlanLave", lave);
									params1.put("name", "WLAN免费上网时长");
									params1.put("wlanUnit", "分钟");
									items.add(new JSONObject(params1));
									params.put("wlanList", new JSONArray(items));
									
								}
							}else{
								index1 = bill.indexOf("WLAN上网免费流量");
								if(index1!=-1){
									
									index1 = bill.indexOf("<br />", index1);
									int ei = bill.indexOf("</p>",index1);
									String item = bill.substring(index1,ei);
									if(item!=null&&item.length()>0){
										items = new ArrayList<JSONObject>();
										Map<String, Object> params1 = new HashMap<String, Object>();
										String total = "0";
										String use = "0";
										String lave = "0";
										netUnit = "M";
										String[] vals = item.split("<br />");
										params.put("wlanUnit", "M");
										for (String val : vals) {
											String[] vals1 = val.split("：");
											
											if (vals1.length > 1) {
												String name1 = vals1[0].trim();
												String val11 = vals1[1]
														.replace(" ", "")
														.replaceAll("\t", "")
														.replaceAll("\n", "")
														.replaceAll("约", "")
														.replaceAll("M", "");

												if (name1.equals("已用")) {
													params.put("wlanUse", val11);
													use = val11;
												} else if (name1.equals("剩余")) {
													
													params.put("wlanLave", val11);
													lave = val11;
												} else if (name1.equals("总量")) {
													params.put("wlanTotal", val11);
													total = val11;
												}
											}
										}
										
										params1.put("wlanTotal", total);
										params1.put("wlanUse", use);
										params1.put("wlanLave", lave);
										// This branch labels its item with wlanName instead of
										// name.
										params1.put("wlanName", "WLAN上网免费流量");
										params1.put("wlanUnit", "M");
										items.add(new JSONObject(params1));
										params.put("wlanList", new JSONArray(items));
									}
								}
							}
							params.put("wlanUnit", netUnit);
							jobj = new JSONObject(params);
							
						}else{
							// When the usage summary is missing but the page's explanation text is
							// present, the result holds only noresult set to 0; otherwise null is
							// returned.
							index1 = bill.indexOf("包月使用查询是指您可以查询到");
							if(index1!=-1){
								params.put("noresult", 0);
								jobj = new JSONObject(params);
							}
						}
					}
					
				}else{
					// A no-free-resources reply yields an empty JSONObject, unlike the null
					// returned for unrecognised text.
					index1 = data.indexOf("未查询到您可用的免费资源");
					if(index1!=-1)
					{
						jobj = new JSONObject();
					}
				}
				
			}
		}else if(data.contains("wap_json")){
			data = data.replaceAll("wap_json", "");
			try {
				jobj = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jobj;
	}
	
	/**
	 * Lists the subscribed value-added services with their fees and counts the free ones.
	 */
	public JSONObject parseValueAddedServices(String data)
	{
		JSONObject jobj = null;
		int index = -1;
		// Normalising first lets the entries be split on ASCII ';' and ','.
		data = normalizePunctuation(data);
		if((index=data.indexOf("套餐外包月增值业务有"))!=-1)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			List<JSONObject> bizs = new ArrayList<JSONObject>();
			// Line breaks are removed so an entry that wraps across lines stays in one piece.
			data = data.replace("\n", "");
			data = data.replace("\r", "");
			index = data.indexOf("中国移动业务");
			if(index!=-1)
			{
				// The list starts one character past the six-character list marker.
				data = data.substring(index+7);
				String[] vals = data.split(";");
				String[] vals2 = null;
				Map<String, Object> box = null;
				String bizName = null,bizValue = null;
				int total = 0,free=0,count=0;
				for(int i = 0 ; i < vals.length; i++)
				{
					// Only pieces holding a numbered marker such as '3、' count as entries, and
					// count numbers them from 1 in order.
					if(DownloadUtils.containsMatch(vals[i], "\\d{1,3}+、"))
					{
						count++;
						vals2 = vals[i].split(",");
						box = new HashMap<String, Object>();
						box.put("index", count);
						if(vals2.length>1)
						{
							// The fee comes from the part after the first comma, preferring a
							// two-decimal amount and falling back to a whole one; '5元/月' gives
							// '5'.
							bizValue = DownloadUtils.findFirstMatch(vals2[1], "\\d{1,5}\\.\\d{2}元");
							if(bizValue!=null)
							{
								bizValue = bizValue.replace("元", "");	
							}else{
								bizValue = DownloadUtils.findFirstMatch(vals2[1], "\\d{1,5}元");
								if(bizValue!=null)
								{
									bizValue = bizValue.replace("元", "");
								}
							}
							// The numbering prefix is removed from the name, so '2、XX' is stored
							// as 'XX'.
							bizName = DownloadUtils.findFirstMatch(vals2[0], "\\d{1,3}+、");
							if(bizName!=null)
							{
								vals2[0] = vals2[0].replaceAll(bizName,"");
							}
							box.put("name", vals2[0]);
							
							
							box.put("value", bizValue);
							// A zero fee in any of the three spellings counts as free; an entry
							// with no fee found is not counted.
							if(bizValue!=null&&(bizValue.equals("0")||bizValue.equals("0.00")||bizValue.equals("0.0")))
							{
								free++;
							}
							
						}else{
							// An entry without a comma has no fee part and is counted as free.
							box.put("name", vals2[0]);
							box.put("value", "");
							free++;
						}
						bizs.add(new JSONObject(box));
					}
					
				}
				total = count;
				params.put("total", total);
				params.put("free", free);
				params.put("bizs", new JSONArray(bizs));
				jobj = new JSONObject(params);
			}
		}else{
			// Without the subscription marker the result reports zero services and null bizs; with
			// that marker but no list marker, null is returned instead.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("total", 0);
			params.put("free", 0);
			params.put("bizs",null);
			jobj = new JSONObject(params);
		}
		return jobj;
	}
	
	public JSONObject parseScore(String data)
	{
		JSONObject jobj = null;
		int index = -1;
		// The M-value wording is checked first; either phrase is seven characters, so the same
		// offset skips it.
		if(data.contains("M值"))
		{
			index = data.indexOf("您目前的M值为");
		}else if(data.contains("积分")){
			index = data.indexOf("您目前的积分为");
		}
		
		// If neither keyword or its full phrase is found, index stays -1 and null is returned.
		if(index!=-1)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			// The score ends at the next 分 after the phrase; '您目前的积分为350分' gives '350'.
			int i1 = data.indexOf("分",index+7);
			String score = data.substring(index+7, i1);
			params.put("score", score);
			jobj = new JSONObject(params);
		}
		
		return jobj;
	}
	
	/**
	 * Replaces full-width punctuation with its ASCII counterpart.
	 */
	public String normalizePunctuation(String data)
	{
		// replaceAll takes regular expressions, but none of these characters is special in a
		// regex, so each is replaced literally.
		data = data.replaceAll("，", ",");
		data = data.replaceAll("（", "(");
		data = data.replaceAll("）", ")");
		data = data.replaceAll("：", ":");
		data = data.replaceAll("；", ";");
		return data;
	}
}

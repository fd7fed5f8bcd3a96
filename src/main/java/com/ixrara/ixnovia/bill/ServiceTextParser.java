/*
 * Turns the text of carrier service SMS replies into JSON objects. Each public method looks for
 * its own fixed marker phrase, cuts the values that follow it by character offsets and end
 * characters such as '元', 'M', '，' or '；', and returns null when its marker is absent. The methods
 * share only the brand list set in the constructor, so they can be called in any order and on any
 * message. Amounts stay as the substrings found in the text; only the usage-details parser adds
 * numbers, summing per-package figures into per-category totals.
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

/**
 * 业务短信分析器
 */
public class ServiceTextParser {
	/**
	 * Read only by parseEnabledFeatures. When one piece holds several brands, the one later in
	 * this array wins, because the inner loop keeps overwriting the name.
	 */
	private String[] brandNames = null; //品牌名称
	private Pattern amountPattern; //套餐内容金额匹配
	private DecimalFormat decimalFormat; //保留两位小数
	
	public ServiceTextParser(){
		amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
		brandNames = new String[]{"全球通", "动感地带", "神州行"};
		decimalFormat = new DecimalFormat("0.00");
	}
	
	public JSONObject parseEnabledFeatures(String body){
		JSONObject json = null;
		int startIndex = body.indexOf("您已开通如下功能");
		if(startIndex != -1){
			Map<String, Object> item = new HashMap<String, Object>();
				//功能列表用分号隔开
			startIndex += 9;
			// Only ASCII ';' separates features here; full-width semicolons stay inside a piece.
			String[] infos = body.substring(startIndex).split(";");
			StringBuffer infoStr = new StringBuffer();
			String name = null;
			if(infos != null && infos.length > 0){
				for(String info : infos){
					// Empty pieces and pieces with the excluded regional phrase are left out of
					// both tariffInfo and the brand search.
					if(info != null && info.length() > 0 && !info.contains("湖北移动")){
						infoStr.append(info);
						// Once a brand is found, later pieces are no longer searched, so
						// tariffName is the first piece that names a brand.
						if(name == null){
							for(String brand : brandNames){
								if(info.indexOf(brand) != -1){
									name = brand; //记录匹配到的品牌名称
									item.put("tariffName", info);
								}
							}
						}
					}
				}
			}
			// baseName stays null and tariffName is never put when no piece names a brand.
			item.put("baseName", name == null ? null : name);
			// The kept pieces are joined with no separator between them.
			item.put("tariffInfo", infoStr);
			
			json = new JSONObject(item);
		}
		return json;
	}
	
	public JSONObject parseConsumption(String body){
		JSONObject api = null;
		// The marker is nine characters, so startIndex + 10 skips it and one more character; the
		// usage value runs to the first '元' after the marker.
		int startIndex = body.indexOf("扣除您已产生的消费");
		if(startIndex != -1){
			Map<String, Object> item = new HashMap<String, Object>();
			int endIndex = body.indexOf("元", startIndex);
			item.put("use", body.substring(startIndex + 10, endIndex));
			
			// Searching from endIndex means the balance is only taken when it comes after the
			// usage amount.
			startIndex = body.indexOf("您当前余额", endIndex);
			String curAmount = null;
			if(startIndex != -1){
				endIndex = body.indexOf("元", startIndex);
				curAmount = body.substring(startIndex + 5, endIndex);
				item.put("balance", curAmount);
			}
			// The one-entry items list is built only when a balance was found.
			if(curAmount != null){
				List<JSONObject> itemlist = new ArrayList<JSONObject>();
				Map<String, Object> itemObj = new HashMap<String, Object>();
				itemObj.put("name", "话费余额");
				itemObj.put("value", curAmount);
				itemlist.add(new JSONObject(itemObj));
				item.put("items", new JSONArray(itemlist));
			}
			api = new JSONObject(item);
		}
		return api;
	}
	
	public JSONObject parseMonthTotal(String body){
		JSONObject api = null;
		int startIndex = body.indexOf("截止目前您本月账单消费合计");
		if(startIndex != -1){
			Map<String, Object> item = new HashMap<String, Object>();
			int endIndex = body.indexOf("元", startIndex);
			// The marker is thirteen characters. total is kept without its unit, while the item
			// value below has '元' added back.
			String sumAmount = body.substring(startIndex + 13, endIndex);
			item.put("total", body.substring(startIndex + 13, endIndex));
			List<JSONObject> itemlist = new ArrayList<JSONObject>();
			Map<String, Object> itemObj = new HashMap<String, Object>();
			itemObj.put("name", "月总消费");
			itemObj.put("value", sumAmount + "元");
			itemlist.add(new JSONObject(itemObj));
			item.put("items", new JSONArray(itemlist));
			
			api = new JSONObject(item);
		}
		return api;
	}
	
	public JSONObject parseUsageDetails(String body){
		JSONObject api = null;
		int startIndex = body.indexOf("扣除您已产生的消费");
		if(startIndex != -1){
			Map<String, Object> item = new HashMap<String, Object>();
			int endIndex = body.indexOf("元", startIndex);
			String temp = body.substring(startIndex + 10, endIndex);
			// Arrears are turned into a negative figure, e.g. "欠费12.30" gives "-12.30".
			if(temp.contains("欠费")){
				item.put("use", "-" + temp.substring(temp.indexOf("欠费") + 2));
			}else{
				item.put("use", body.substring(startIndex + 10, endIndex));
			}
			
			// If no balance follows, endIndex stays at the usage '元', and the package section is
			// searched from there.
			startIndex = body.indexOf("您当前余额", endIndex);
			if(startIndex != -1){
				endIndex = body.indexOf("元", startIndex);
				item.put("balance", body.substring(startIndex + 5, endIndex));
			}
			startIndex = body.indexOf("您各项套餐的准实时消费情况如下", endIndex);
			if(startIndex != -1){
				List<JSONObject> netPacItems = new ArrayList<JSONObject>();
				List<JSONObject> smsPacItems = new ArrayList<JSONObject>();
				List<JSONObject> callPacItems = new ArrayList<JSONObject>();
				List<JSONObject> wlanPacItems = new ArrayList<JSONObject>();
				endIndex = body.indexOf("。", startIndex);
				// 16 skips the fifteen-character marker and one more character. The section ends
				// at the first '。', and full-width semicolons are normalised before splitting.
				String[] itemList = body.substring(startIndex + 16, endIndex).replace("；", ";").split(";");
				int index = 0;
				if(itemList != null && itemList.length > 0){
					for(String itemStr : itemList){
						if(itemStr == null || itemStr.length() <= 0) continue;
						// index counts only non-empty pieces and must equal the "n." prefix for it
						// to be stripped; Pattern.quote makes the dot literal.
						index++;
						String describe = itemStr.replaceFirst(Pattern.quote(index + "."), "");
						String itemname = null;
						String attr = null;
						String total = null;
						String use = null;
						String lave = null;
						// Data summary lines give their figures in M after "共有", the
						// used-this-month phrase and "剩余流量". The offsets 2, 12 and 4 are the
						// lengths of those markers.
						if(describe.contains("上网数据流量") && describe.contains("截止")){
							itemname = "数据流量套餐";
							if(describe.contains("闲时")){
								attr = "night";
							}
							startIndex = describe.indexOf("共有");
							if(startIndex != -1){
								endIndex = describe.indexOf("M", startIndex);
								total = describe.substring(startIndex + 2, endIndex); 
							}
								//本月使用的上网数据流量有657M
							startIndex = describe.indexOf("本月使用的上网数据流量有");
							if(startIndex != -1){
								endIndex = describe.indexOf("M", startIndex);
								use = describe.substring(startIndex + 12, endIndex); 
							}
							
							startIndex = describe.indexOf("剩余流量"); //剩余流量38436M
							if(startIndex != -1){
								endIndex = describe.indexOf("M", startIndex);
								lave = describe.substring(startIndex + 4, endIndex); 
							}
						}else{
							// The position of "包含" is taken before commas are normalised. This
							// still lines up because each '，' becomes one ','. Example:
							// "国内流量包含500M，已经使用120M，剩余380M" gives name "国内流量", total "500M", use
							// "120M" and lave "380M".
							startIndex = describe.indexOf("包含");
							describe = describe.replaceAll("，", ",");
							if(startIndex != -1){
								itemname = describe.substring(0, startIndex);
								endIndex = describe.indexOf(",", startIndex);
								total = describe.substring(startIndex + 2, endIndex);
							}
							
							startIndex = describe.indexOf("已经使用");
							if(startIndex != -1){
								endIndex = describe.indexOf(",", startIndex);
								use = describe.substring(startIndex + 4, endIndex);
							}
							// The first "剩余" is used, and lave runs to a ';' or to the end of the
							// piece.
							startIndex = describe.indexOf("剩余");
							if(startIndex != -1){
								endIndex = describe.indexOf(";", startIndex);
								if(endIndex != -1){
									lave = describe.substring(startIndex + 2, endIndex);
								}else{
									lave = describe.substring(startIndex + 2);
								}
							}
						}
						
						Map<String, Object> itemObj = new HashMap<String, Object>();
						// Checks run in the order WLAN, 短信, 流量, 分钟 and the first match decides the
						// bucket, so a WLAN line that mentions 流量 is filed as WLAN. A piece that
						// matches none of them is dropped.
						if(describe.contains("WLAN")){
							// The unit is taken from the first non-null of use, total and lave,
							// then stripped from all three. E.g. use "30分钟" sets 分钟, so total
							// "100分钟" becomes "100".
							String unit = null;
							if(use != null){
								if(unit == null){
									if(use.contains("分钟")){
										unit = "分钟";
									}else if(use.contains("M")){
										unit = "M";
									}
								}
								itemObj.put("wlanUse", unit == null ? use : use.replace(unit, ""));
							}
							if(total != null){
								if(unit == null){
									if(total.contains("分钟")){
										unit = "分钟";
									}else if(total.contains("M")){
										unit = "M";
									}
								}
								itemObj.put("wlanTotal", unit == null ? total : total.replace(unit, ""));
							}
							if(lave != null){
								if(unit == null){
									if(lave.contains("分钟")){
										unit = "分钟";
									}else if(lave.contains("M")){
										unit = "M";
									}
								}
								itemObj.put("wlanLave", unit == null ? lave : lave.replace(unit, ""));
							}
							if(itemname != null){
								itemObj.put("name", itemname);
							}
							wlanPacItems.add(new JSONObject(itemObj));
						}else if(describe.contains("短信")){
							if(use != null){
								itemObj.put("smsUse", use.replace("条", ""));
							}
							if(total != null){
								itemObj.put("smsTotal", total.replace("条", ""));
							}
							if(lave != null){
								itemObj.put("smsLave", lave.replace("条", ""));
							}
							if(itemname != null){
								itemObj.put("name", itemname);
							}
							smsPacItems.add(new JSONObject(itemObj));
						}else if(describe.contains("流量")){
							if(use != null){
								itemObj.put("netUse", use.replace("M", ""));
							}
							if(total != null){
								itemObj.put("netTotal", total.replace("M", ""));
							}
							if(lave != null){
								itemObj.put("netLave", lave.replace("M", ""));
							}
							if(itemname != null){
								// attr and name are only put when a name was parsed; the package
								// counts as night if the summary branch saw 闲时 or the name
								// contains it.
								if(attr != null || itemname.contains("闲时")){
									attr = "night";
								}
								itemObj.put("attr", attr);
								itemObj.put("name", itemname);
							}
							netPacItems.add(new JSONObject(itemObj));
						}else if(describe.contains("分钟")){
							if(use != null){
								itemObj.put("callUse", use.replace("分钟", ""));
							}
							if(total != null){
								itemObj.put("callTotal", total.replace("分钟", ""));
							}
							if(lave != null){
								itemObj.put("callLave", lave.replace("分钟", ""));
							}
							if(itemname != null){
								itemObj.put("name", itemname);
							}
							callPacItems.add(new JSONObject(itemObj));
						}
					}
					
					// Each optDouble value is added to an int through compound assignment, so the
					// running sum is truncated at every step: 1.5 then 1.5 gives 1, then 2.
					// Missing keys add 0.
					if(netPacItems.size() > 0){
						int netTotal = 0;
						int netUse = 0;
						int netLave = 0;
						for(JSONObject netPac : netPacItems){
							netTotal += netPac.optDouble("netTotal", 0);
							netUse += netPac.optDouble("netUse", 0);
							netLave += netPac.optDouble("netLave", 0);
						}
						item.put("netTotal", netTotal);
						item.put("netUse", netUse);
						item.put("netLave", netLave);
						item.put("netList", new JSONArray(netPacItems));
					}

					// SMS and call counts are read with optInt, so fractional parts are dropped
					// per package.
					if(smsPacItems.size() > 0){
						int smsTotal = 0;
						int smsUse = 0;
						int smsLave = 0;
						for(JSONObject smsPac : smsPacItems){
							smsTotal += smsPac.optInt("smsTotal", 0);
							smsUse += smsPac.optInt("smsUse", 0);
							smsLave += smsPac.optInt("smsLave", 0);
						}
						item.put("smsTotal", smsTotal);
						item.put("smsUse", smsUse);
						item.put("smsLave", smsLave);
						item.put("smsList", new JSONArray(smsPacItems));
					}
					if(callPacItems.size() > 0){
						int callTotal = 0;
						int callUse = 0;
						int callLave = 0;
						for(JSONObject callPac : callPacItems){
							callTotal += callPac.optInt("callTotal", 0);
							callUse += callPac.optInt("callUse", 0);
							callLave += callPac.optInt("callLave", 0);
						}
						item.put("callTotal", callTotal);
						item.put("callUse", callUse);
						item.put("callLave", callLave);
						item.put("callList", new JSONArray(callPacItems));
					}
					if(wlanPacItems.size() > 0){
						int wlanTotal = 0;
						int wlanUse = 0;
						int wlanLave = 0;
						for(JSONObject wlanPac : wlanPacItems){
							wlanUse += wlanPac.optDouble("wlanUse", 0);
							wlanLave += wlanPac.optDouble("wlanLave", 0);
							wlanTotal += wlanPac.optDouble("wlanTotal", 0);
						}
						item.put("wlanTotal", wlanTotal);
						item.put("wlanUse", wlanUse);
						item.put("wlanLave", wlanLave);
						item.put("wlanList", new JSONArray(wlanPacItems));
					}
					
				}
			}
			
			// The result is still built when the package section is missing; it then holds only
			// use and balance.
			api = new JSONObject(item);
		}
		return api;
	}
	
	public JSONObject parseValueAddedServices(String body){
		JSONObject api = null;
		// Entries start after whichever of the two headings is present, or are searched from the
		// start of the body when neither is found.
		if(body.indexOf("您正在使用的包月业务有") != -1){ // "中国移动业务", "您订购的套餐外包月增值业务有"
			int sIdx = 
					body.indexOf("中国移动业务") == -1 ? body.indexOf("您订购的套餐外包月增值业务有") : body.indexOf("中国移动业务");
			Map<String, Object> item = new HashMap<String, Object>();
			int index = 0;
			int freeNum = 0;
			
			// Entries whose '；' falls at or after the reply instruction (or after the end of the
			// body) are treated as the last entry.
			int eIdx = body.indexOf("回复“业务序号”取消对应业务");
			eIdx = eIdx == -1 ? body.length() : eIdx;
			
			int lIdx = body.indexOf(".", sIdx);
			List<JSONObject> items = new ArrayList<JSONObject>();
			String value = null;
			
			while(true){
				if(lIdx == -1) break;
				// Every '.' is counted in index. The last entry, with no '；' after it before the
				// reply instruction, runs to '。' and ends the loop.
				int fIdx = body.indexOf("；", lIdx);
				if(fIdx == -1) fIdx = body.length();
				if(fIdx != -1){
					index++;
					if(fIdx < eIdx){
						String[] itemPats = body.substring(lIdx + 1, fIdx).replaceAll("，", ",").split(",");
						Map<String, Object> itemObj = new HashMap<String, Object>();
						itemObj.put("index", index);
						// Exactly two comma-separated parts give a name and a price. The price is
						// the first digits-plus-元 match with 元 removed, or else the first
						// single-digit match. Example: "彩铃，5元/月" gives name "彩铃" and value "5".
						if(itemPats.length == 2){
							value = DownloadUtils.findFirstMatch(itemPats[1], "\\d+元");
							value = value == null ? DownloadUtils.findFirstMatch(itemPats[1], "\\d") : value.replace("元", "");
							itemObj.put("name", itemPats[0]);
							itemObj.put("value", value);
							
							// A price of "0" or "0.0" counts the service as free. Entries without
							// a price part are counted as free too, with an empty value.
							if((value != null && (value.equals("0") || value.equals("0.0")))){
								freeNum++;
							}
						}else{
							itemObj.put("name", itemPats[0]);
							itemObj.put("value", "");
							freeNum++;
						}
						items.add(new JSONObject(itemObj));
					}else{
						// The last entry runs from its '.' to the next '。'; if there is none, it
						// is not added, but index has already counted it.
						int eeIdx = body.indexOf("。", lIdx);
						if(eeIdx != -1){
							String[] itemPats = body.substring(lIdx + 1, eeIdx).replaceAll("，", ",").split(",");
							Map<String, Object> itemObj = new HashMap<String, Object>();
							itemObj.put("index", index);
							if(itemPats.length == 2){
								value = DownloadUtils.findFirstMatch(itemPats[1], "\\d+元");
								value = value == null ? DownloadUtils.findFirstMatch(itemPats[1], "\\d") : value.replace("元", "");
								itemObj.put("name", itemPats[0]);
								itemObj.put("value", value);
								
								if((value != null && (value.equals("0") || value.equals("0.0")))){
									freeNum++;
								}
							}else{
								itemObj.put("name", itemPats[0]);
								itemObj.put("value", "");
								freeNum++;
							}
							items.add(new JSONObject(itemObj));
						}
						
						break;
					}
				}
				lIdx++;
				lIdx = body.indexOf(".", lIdx);
			}
			
			// total is the number of '.'-started entries visited, and free is the count of
			// zero-priced or priceless ones.
			item.put("total", index);
			item.put("free", freeNum);
			item.put("bizs", new JSONArray(items));
			
			api = new JSONObject(item);
		}else if(body.indexOf("您未订购其他增值业务") != -1){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("total", 0);
			item.put("free", 0);
			item.put("bizs", null);
			api = new JSONObject(item);
		}
		
		return api;
	}
	
	public JSONObject parseScore(String body){
		JSONObject Server = null;
		int startIndex = body.indexOf("当前剩余可兑换积分");
		if(startIndex != -1){
			Map<String, Object> item = new HashMap<String, Object>();

			// Replacing '，' with ',' keeps every character position, so the index found in the
			// copy also cuts the original body; the marker is nine characters long.
			int endIndex = body.replaceAll("，", ",").indexOf(",", startIndex);
			item.put("score", body.substring(startIndex + 9, endIndex));

			Server = new JSONObject(item);
		}
		
		return Server;
	}
	
}

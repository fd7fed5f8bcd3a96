/*
 * Extracts billing data from Chinese plain-text replies. Each parser finds fixed marker phrases
 * with indexOf and cuts out the text between a marker and a closing marker, such as a currency
 * unit, a data unit or punctuation. Each public parse method takes one whole reply and returns a
 * JSONObject of the fields it found, or null when its leading marker is missing; parseFlow instead
 * returns an object that may be empty. The helpers extractNumber and toMegabytes normalize amounts
 * and data volumes. Instance fields are only set in the constructor, so the parse methods share no
 * changing state and can be called in any order.
 */
package com.ixrara.ixnovia.bill.parser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixrara.util.DownloadUtils;

public class ResponseParser {
	/**
	 * Brand names in priority order; parseBasicInfo stores the first one found inside the tariff
	 * name as baseName.
	 */
	private String[] brandNames = null;
	/**
	 * Matches 1 to 5 digits, optionally followed by a dot and exactly two digits, so "12.5" yields
	 * "12" and "123456" yields "12345".
	 */
	private Pattern numberPattern;
	/**
	 * Gives summed traffic values two decimals, e.g. 1724 becomes "1724.00".
	 */
	private DecimalFormat decimalFormat;
	
	/**
	 * Builds the shared pattern, brand list and number format once per instance.
	 */
	public ResponseParser() {
		numberPattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}");
		brandNames = new String[] {"全球通","动感地带","神州行"};
		decimalFormat = new DecimalFormat("0.00");
	}
	
	// Converts a value such as "1G200" into megabytes
	private String toMegabytes(String v) {
		// Values without "G" come back unchanged. For "1G200" the part before G is scaled, 1 *
		// 1024 = 1024, and the part after is added, giving 1224.0, returned as "1224.0". A value
		// ending in "G" or holding a non-numeric part throws NumberFormatException.
		if(!DownloadUtils.isEmpty(v)) {
			int pos = v.indexOf("G");
			if(pos!=-1) {
				double d = Double.parseDouble(v.substring(0, pos))*1024D;
				d = d + Double.parseDouble(v.substring(pos + 1));
				v  = String.valueOf(d);
			}
		}
		
		return v;
	}
	 
	/**
	 * Returns only the first match of numberPattern, or null when v is null or holds no digits.
	 * For example, "短信费5.00元" gives "5.00".
	 */
	private String extractNumber(String v) {
		String result = null;
		
		if(v!=null) {
			Matcher m = numberPattern.matcher(v);
			if(m.find()) {
				result = m.group();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null unless the main-plan marker is found and is followed by one of the two accepted
	 * end markers. The offset 7 is the marker's length, so the tariff name starts right after it.
	 * tariffInfo keeps everything after the marker, not just the name.
	 */
	public JSONObject parseBasicInfo(String response) {
		JSONObject result = null;
		int startPos = response.indexOf("您的主套餐为:");
		Map<String,Object> data = new HashMap<String,Object>();
		if(startPos!=-1) {
			// The preferred end is the first numbered clause "1、"; any full-width colon left in
			// the name is stripped afterwards.
			int endPos = response.indexOf("1、",startPos);
			if(endPos!=-1) {
				String tariffName = response.substring(startPos + 7,endPos);
				
				data.put("tariffName", tariffName.replace("：", ""));
				data.put("tariffInfo", response.substring(startPos + 7));
				
				if(tariffName!=null) {
					for(String s : brandNames) {
						if(tariffName.indexOf(s)!=-1) {
							data.put("baseName", s);
							break;
						}
					}
				}
				
				result = new JSONObject(data);
			}else {
				// Fallback form where the name ends at a full-width colon, so no colon needs
				// stripping.
				endPos = response.indexOf("：",startPos);
				if(endPos!=-1) {
					String tariffName = response.substring(startPos + 7,endPos);
					
					data.put("tariffName", tariffName);
					data.put("tariffInfo", response.substring(startPos + 7));
					
					if(tariffName!=null) {
						for(String s : brandNames) {
							if(tariffName.indexOf(s)!=-1) {
								data.put("baseName", s);
								break;
							}
						}
						
						// When no brand name appears, a name holding the "商旅套餐" phrase is still
						// mapped to the first entry of brandNames.
						if(data.get("baseName")==null && tariffName.indexOf("商旅套餐")!=-1) {
							data.put("baseName", "全球通");
						}
					}
					
					result = new JSONObject(data);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A year of 0 or less returns null. month, year_int and month_int are set before any other
	 * check, so even the no-bill error reply carries them. The month label pads single digits, so
	 * month 5 gives "05" and month 12 stays "12".
	 */
	public JSONObject parseMonthBill(String response,int year,int month) {
		JSONObject result = null;
		if(year>0) {
			Map<String,Object> data = new HashMap<String,Object>();
			StringBuffer buffer = new StringBuffer();
			buffer.append(year).append("年")
				  .append(month<10? "0" + month : month).append("月");
			
			data.put("month", buffer.toString());
			data.put("year_int", year);
			data.put("month_int", month);
			
			if(response.indexOf("获取帐期起止时间出错")!=-1) {
				data.put("errmsg", "尊敬的客户，没有您的帐单信息!");
				result = new JSONObject(data);
				return result;
			}
			
			int startPos;
			int endPos;
			
			// Without the total marker the method returns null, even though the month fields are
			// already filled. The total is the trimmed text between the 4-character marker and the
			// next "元".
			startPos = response.indexOf("费用合计");
			if(startPos!=-1) {
				endPos = response.indexOf("元",startPos);
				if(endPos!=-1) {
					data.put("total", response.substring(startPos + 4, endPos).trim());
				}
				
				// The itemised list follows "其中，" (3 characters). It is cut at the first of two
				// known closing sentences, and the second one is searched from the start of the
				// reply.
				startPos = response.indexOf("其中，",endPos);
				if(startPos!=-1) {
					endPos = response.indexOf("。详单请登陆安徽移动网上营业厅",startPos);
					if(endPos!=-1) {
						List<JSONObject> items = new ArrayList<JSONObject>();
						// Each comma-separated piece becomes one item. For "月租费18.00元", value is
						// "18.00" and name is "月租费", because the number and "元" are removed. A
						// piece with no number keeps its full text as name, and its value is null.
						String[] s = response.substring(startPos + 3, endPos).split("，");
						String price;
						for(String info : s) {
							price = extractNumber(info);
							Map<String,Object> item = new HashMap<String,Object>();
							item.put("name", (price==null ? info : info.replace(price, "")).replace("元", ""));
							item.put("value", price);
							items.add(new JSONObject(item));
						}
						data.put("items", new JSONArray(items));
					}else {
						endPos = response.indexOf("。直接回复JHF即可交费");
						if(endPos!=-1) {
							List<JSONObject> items = new ArrayList<JSONObject>();
							String[] s = response.substring(startPos + 3, endPos).split("，");
							String price;
							for(String info : s) {
								price = extractNumber(info);
								Map<String,Object> item = new HashMap<String,Object>();
								item.put("name", (price==null ? info : info.replace(price, "")).replace("元", ""));
								item.put("value", price);
								items.add(new JSONObject(item));
							}
							data.put("items", new JSONArray(items));
						}
					}
				}
				
				result = new JSONObject(data);
			}
		}
		return result;
	}
	
	/**
	 * Accepts either of two 7-character "used so far" markers. use, balance and the arrears item
	 * are each added only when their own marker and a following "元" are found. The balance and
	 * arrears markers are searched from the start of the reply. The items array is present even
	 * when empty.
	 */
	public JSONObject parseBalance(String response) {
		JSONObject result = null;
		int startPos, endPos;
		startPos = response.indexOf("您当前已用话费");
		if(startPos==-1) {
			startPos = response.indexOf("您当月已用话费");
		}
		if(startPos!=-1) {
			Map<String,Object> data = new HashMap<String,Object>();
			List<JSONObject> items = new ArrayList<JSONObject>();
			endPos = response.indexOf("元", startPos);
			if(endPos!=-1) {
				data.put("use", response.substring(startPos + 7,endPos).trim());
			}
			
			startPos = response.indexOf("余额");
			if(startPos!=-1) {
				endPos = response.indexOf("元",startPos);
				if(endPos!=-1) {
					// balance is stored untrimmed at the top level but trimmed in its item.
					String balance = response.substring(startPos + 2,endPos);
					data.put("balance", balance);
					
					Map<String,Object> item = new HashMap<String,Object>();
					item.put("name", "普通话费余额");
					item.put("value", balance.trim());
					items.add(new JSONObject(item));
				}
			}
			startPos = response.indexOf("历史欠费");
			if(startPos!=-1) {
				endPos = response.indexOf("元",startPos);
				if(endPos!=-1) {
					Map<String,Object> item = new HashMap<String,Object>();
					item.put("name", "历史欠费");
					item.put("value", response.substring(startPos + 4,endPos).trim());
					items.add(new JSONObject(item));
				}
			}
			data.put("items", new JSONArray(items));
			
			result = new JSONObject(data);
		}
		return result;
	}
	
	public JSONObject parseMonthConsume(String response) {
		return null;
	}
	
	/**
	 * The plan allowance (11-character marker) and the main-plan allowance (12-character marker)
	 * are exclusive, and the plan form wins. Off-peak traffic is read on its own. In every block
	 * "已使用" is searched after the allowance marker, and "剩余" is searched after the "已使用" position,
	 * so the order in the reply matters.
	 */
	public JSONObject parseFlow(String response) {
		int startPos, endPos;
		startPos = response.indexOf("您本月套餐包含数据流量");
		Map<String,Object> data = new HashMap<String,Object>();
		List<JSONObject> netList = new ArrayList<JSONObject>();
		//套餐内数据流量
		if(startPos!=-1) {
			Map<String,Object> net;
			endPos = response.indexOf("M",startPos);
			if(endPos!=-1) {
				net = new HashMap<String,Object>();
				net.put("name", "本月套餐包含数据流量");
				net.put("netTotal", response.substring(startPos + 11, endPos));
				
				startPos = response.indexOf("已使用",startPos);
				if(startPos!=-1) {
					endPos = response.indexOf("M",startPos);
					if(endPos!=-1) {
						net.put("netUse", response.substring(startPos + 3, endPos));
					}
				}
				
				startPos = response.indexOf("剩余",startPos);
				if(startPos!=-1) {
					endPos = response.indexOf("M",startPos);
					if(endPos!=-1) {
						net.put("netLave", response.substring(startPos + 2, endPos));
					}	
				}
				netList.add(new JSONObject(net));
			}
		//主套餐内数据流量
		}else if(response.indexOf("您本月主套餐包含数据流量")!=-1){
			startPos = response.indexOf("您本月主套餐包含数据流量");
			Map<String,Object> net;
			endPos = response.indexOf("M",startPos);
			if(endPos!=-1) {
				net = new HashMap<String,Object>();
				net.put("name", "本月主套餐包含数据流量");
				net.put("netTotal", response.substring(startPos + 12, endPos));
				
				startPos = response.indexOf("已使用",startPos);
				if(startPos!=-1) {
					endPos = response.indexOf("M",startPos);
					if(endPos!=-1) {
						net.put("netUse", response.substring(startPos + 3, endPos));
					}
				}
				
				startPos = response.indexOf("剩余",startPos);
				if(startPos!=-1) {
					endPos = response.indexOf("M",startPos);
					if(endPos!=-1) {
						net.put("netLave", response.substring(startPos + 2, endPos));
					}	
				}
				netList.add(new JSONObject(net));
			}
		}
		//闲时流量包含数据流量
		startPos = response.indexOf("闲时流量共包含数据流量");
		if(startPos!=-1) {
			Map<String,Object> net;
			net = new HashMap<String,Object>();
			endPos = response.indexOf("M",startPos);
			if(endPos!=-1) {
				net.put("name", "闲时流量共包含数据流量");
				// Only off-peak values go through toMegabytes, since they may be written as "xGy".
				net.put("netTotal", toMegabytes(response.substring(startPos + 11, endPos)));
				net.put("attr", "night");
			}
			
			startPos = response.indexOf("已使用",startPos);
			if(startPos!=-1) {
				endPos = response.indexOf("M",startPos);
				if(endPos!=-1) {
					net.put("netUse", toMegabytes(response.substring(startPos + 3, endPos)));
				}
			}
			
			startPos = response.indexOf("剩余",startPos);
			if(startPos!=-1) {
				endPos = response.indexOf("M",startPos);
				if(endPos!=-1) {
					net.put("netLave", toMegabytes(response.substring(startPos + 2, endPos)));
				}	
			}
			// The off-peak entry is added even when its first "M" is missing, in which case it
			// lacks name and netTotal.
			netList.add(new JSONObject(net));
		}
		// Totals add up each entry's numeric strings through optDouble, counting missing or
		// non-numeric fields as 0. For example, a plan entry of "500" plus an off-peak entry of
		// "1224.0" gives netTotal "1724.00". With no entries the result carries no fields.
		if(netList.size()>0) {
			double netTotal = 0, netUse = 0, netLave = 0;
			for(JSONObject n : netList) {
				netTotal = netTotal + n.optDouble("netTotal", 0);
				netUse =  netUse + n.optDouble("netUse", 0);
				netLave =  netLave + n.optDouble("netLave", 0);
			}
			data.put("netTotal", decimalFormat.format(netTotal));
			data.put("netUse", decimalFormat.format(netUse));
			data.put("netLave", decimalFormat.format(netLave));
			data.put("netList", new JSONArray(netList));
			
		}
		return new JSONObject(data);
	}
	
	/**
	 * Returns null unless one of the two section markers or the "nothing subscribed" text is
	 * present. total counts parsed services. free counts those with no price, a price of exactly
	 * "0", or a free-of-charge note in the third section.
	 */
	public JSONObject parseValueAddedServices(String response) {
		int startPos, endPos;
		JSONObject result = null;
		startPos = response.indexOf("您套餐内包含的包月增值业务有：");
		if(startPos==-1) {
			startPos = response.indexOf("您订购的套餐外包月增值业务有：");
		}
		if(startPos!=-1) {
			// Removes the provider note so it cannot end up in service names. The reply is then
			// split on "ahbiz" into segments, and each segment is handled by whichever marker it
			// contains.
			response = response.replace("(中国移动提供)", "");
			Map<String,Object> data = new HashMap<String,Object>();
			List<JSONObject> items = new ArrayList<JSONObject>();
			String[] bizs = response.split("ahbiz");
			int total = 0, used = 0;
			int index1,index2;
			String biz;
			for(String bi :bizs) {
				startPos = bi.indexOf("您套餐内包含的包月增值业务有：");
				if(startPos!=-1) {
					// In-plan services sit between "业务:" (3 characters) and the discount-activity
					// sentence. Each ";"-separated entry of the form "index、name" is counted as
					// free with an empty value.
					index1 = bi.indexOf("业务:", startPos);
					index2 = bi.indexOf(";您参加优惠活动订购的包月增值业务有：");
					if(index2!=-1) {
						biz = bi.substring(index1 + 3, index2);
						if(biz!=null && biz.length()>0) {
							String[] s = biz.split(";");
							for(String si : s) {
								index1 = si.indexOf("、");
								if(index1!=-1) {
									total++;
									Map<String,Object> item = new HashMap<String,Object>();
									item.put("index", si.substring(0, index1));
									item.put("name", si.substring(index1 + 1));
									item.put("value", "");
									used++;
									items.add(new JSONObject(item));
								}
							}
						}
					}
					index1 = bi.indexOf("业务有：",index2);
					if(index1!=-1) {
						index2 = bi.indexOf("套餐内和优惠活动包含的增值业务在套餐生效期和优惠活动协议期内不可退订");
						if(index2 !=-1) {
							index1 = index1 + 4;
							biz = bi.substring(index1,index2);
							if("无。".equals(biz)) {
								continue;
							}
						}
					}
					//套餐内包月增值业务处理完成
				}else if(bi.indexOf("您订购的套餐外包月增值业务有")!=-1){
					//套餐外业务
					index1 = bi.indexOf("您订购的套餐外包月增值业务有：中国移动业务:");
					index2 = bi.indexOf("由中国移动代收费的业务");
					if(index2!=-1) {
						biz = bi.substring(index1 + 22, index2);
						if(biz!=null && biz.length()>0 && !"无。".equals(biz)) {
							String[] s = biz.split(";");
							String[] d;
							for(String si : s) {
								if(si.trim().length()>0) {
									d = si.split("，");
									if(d!=null && d.length>0) {
										index1 = d[0].indexOf("、");
										if(index1!=-1) {
											total++;
											Map<String,Object> item = new HashMap<String,Object>();
											item.put("index", d[0].substring(0, index1));
											if(d.length==2) {
												d[1] = extractNumber(d[1]);
												item.put("name", d[0].substring(index1 + 1));
												item.put("value", d[1]);
												if(d[1]!=null && d[1].equals("0")) {
													used++;
												}
											}else {
												item.put("name", d[0].substring(index1 + 1));
												item.put("value", "");
												used++;
											}
											items.add(new JSONObject(item));
										}
									}
								}
							}
						}
					}
					// Third-party services run from "业务：" to the reply-to-cancel instruction. A
					// second part containing either free-of-charge phrase is treated like an
					// unpriced entry.
					index1 = bi.indexOf("业务：",index2);
					if(index1!=-1) {
						index2 = bi.indexOf("回复“业务序号”取消对应业务");
						if(index2!=-1) {
							index1 = index1 + 3;
							biz = bi.substring(index1,index2);
							if(biz!=null && biz.length()>0) {
								if("无。".equals(biz)) {
									continue;
								}
								String[] s = biz.split(";");
								String[] d;
								for(String si : s) {
									if(si.trim().length()>0) {
										d = si.split("，");
										if(d!=null && d.length>0) {
											index1 = d[0].indexOf("、");
											if(index1!=-1) {
												total++;
												Map<String,Object> item = new HashMap<String,Object>();
												item.put("index", d[0].substring(0, index1));
												if(d.length==2) {
													if(d[1].indexOf("免信息费")==-1 && d[1].indexOf("免费")==-1) {
														d[1] = extractNumber(d[1]);
														item.put("name", d[0].substring(index1 + 1));
														item.put("value", d[1]);
														if(d[1]!=null && d[1].equals("0")) {
															used++;
														}
													}else {
														item.put("name", d[0].substring(index1 + 1));
														item.put("value", "");
														used++;
													}
												}else {
													item.put("name", d[0].substring(index1 + 1));
													item.put("value", "");
													used++;
												}
												items.add(new JSONObject(item));
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			data.put("total", total);
			data.put("free",used);
			data.put("bizs", new JSONArray(items));
			result = new JSONObject(data);
		}else if(response.indexOf("您未订购其他增值业务")!=-1) {
			Map<String,Object> data = new HashMap<String,Object>();
			data.put("total", 0);
			data.put("free", 0);
			data.put("bizs", null);
			result = new JSONObject(data);
		}
		return result;
	}
	
	/**
	 * Tries three score formats in order: the 8-character points marker ending at "。", the
	 * 7-character remaining-points marker ending at "分。", and the 8-character m-value marker
	 * ending at ".". Null is returned when the matching form has no end marker or none of the
	 * three forms appears.
	 */
	public JSONObject parseScore(String response) {
		JSONObject result = null;
		Map<String,Object> data = new HashMap<String,Object>();
		int startPos = response.indexOf("您当前的积分为:");
		int endPos;
		if(startPos!=-1) {
			endPos = response.indexOf("。",startPos);
			if(endPos!=-1) {
				data.put("score", response.substring(startPos + 8, endPos));
				result = new JSONObject(data);
			}
		}else {
			startPos = response.indexOf("您目前剩余积分");
			if(startPos!=-1) {
				endPos = response.indexOf("分。",startPos);
				if(endPos!=-1) {
					data.put("score", response.substring(startPos + 7, endPos));
					result = new JSONObject(data);
				}
			}else {
				startPos = response.indexOf("您当前的m值为:");
				endPos = response.indexOf(".", startPos);
				if(startPos!=-1 && endPos!=-1) {
					data.put("score", response.substring(startPos + 8, endPos).trim());
					result = new JSONObject(data);
				}	
			}
			
		}
		return result;
	}
}

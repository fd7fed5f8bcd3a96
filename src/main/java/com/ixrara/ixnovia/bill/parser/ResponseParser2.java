/*
 * Turns plain-text billing replies into JSONObjects: tariff, monthly bill, current usage, daily
 * charges, package allowances, value-added services and points. Each public method takes the whole
 * reply, looks for a fixed marker phrase with indexOf, and returns null when its marker is absent.
 * Values are cut out as the substring between a label and the next unit character (元, M, 条, 分钟,
 * 分). The methods are independent of each other and share only the brand list, the amount regex
 * and the two-decimal formatter, which are set in the constructor and only read afterwards.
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

public class ResponseParser2 {
	/**
	 * Brand prefixes that parseTariff matches against the bracketed base name; the first one
	 * contained in it wins.
	 */
	private String[] brandNames = null;
	/**
	 * Matches 1 to 5 digits, a dot, exactly two decimals and 元, e.g. "12.50元"; used by findAmount
	 * for daily charge items.
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
	/**
	 * Formats derived doubles with exactly two decimals, e.g. 15.5 becomes "15.50".
	 */
	private DecimalFormat decimalFormat;
	
	public ResponseParser2() {
		brandNames = new String[] { "全球通", "动感地带", "神州行" };
		decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * Ignores its argument and returns a two-element list: an empty name at index 0 and a fallback
	 * package label at index 1, which callers use as tariffInfo.
	 */
	private List defaultTariffs(String text) {
		List tariffs = new ArrayList();
		tariffs.add("");
		tariffs.add("未知套餐");
		
		return tariffs;
	}
	
	/**
	 * Returns the first regex match including its 元 suffix, or null for null text or no match.
	 */
	private String findAmount(String text) {
		String amount = null;
		if(text != null) {
			Matcher matcher = amountPattern.matcher(text);
			if(matcher.find())
				amount = matcher.group();
		}
		
		return amount;
	}
	
	/**
	 * Collects baseName from "品牌基本资费:" up to the next "]", and tariffName from "资费套餐与优惠:" up to
	 * its "]". Returns null when the opening-package marker is missing, and an empty object when
	 * neither label is found.
	 */
	public JSONObject parseTariff(String text) {
		JSONObject json = null;
		if (text.indexOf("您已开通的套餐") != -1) {
			Map baseJson = new HashMap();
			
			String baseName = null;
			int brandIndex = text.indexOf("品牌基本资费:");
			if(brandIndex != -1) {
				// The prefix "品牌基本资费:" is 7 characters, so the base name starts right after it.
				int startIndex = text.indexOf("]", brandIndex + 7);
				if(startIndex != -1) {
					baseName = text.substring(brandIndex + 7, startIndex);
					baseJson.put("baseName", baseName);
				}
			}
			
			int tariffIndex = text.indexOf("资费套餐与优惠:");
			if(tariffIndex != -1) {
				int endIndex = text.indexOf("]", tariffIndex + 7);
				if(endIndex != -1) {
					baseJson.put("tariffName", text.substring(tariffIndex + 8, endIndex));
					baseJson.put("tariffInfo", defaultTariffs(text).get(1));
				}
			}
			else {
				List tariffs = defaultTariffs(text);
				if(((String)tariffs.get(0)).length() > 0) {
					baseJson.put("tariffName", tariffs.get(0));
					baseJson.put("tariffInfo", tariffs.get(1));
				}
			}
			
			// Falls back to the full base name as tariffName. This runs before brand
			// normalisation, so for a base name "动感地带X" tariffName keeps "动感地带X" while baseName
			// becomes "动感地带".
			if(baseName != null && baseJson.get("tariffName") == null) {
				baseJson.put("tariffName", baseName);
				baseJson.put("tariffInfo", defaultTariffs(text).get(1));
			}
			if(baseName != null) {
				for(String brandName : brandNames) {
					if(baseName.indexOf(brandName) != -1) {
						baseJson.put("baseName", brandName);
						break;
					}
				}
			}
			
			json = new JSONObject(baseJson);
		}
		
		return json;
	}
	
	/**
	 * targetMonth is zero-padded to two digits, so month 3 looks for "您<year>年03月的总话费为". Returns
	 * null for a non-positive year or when that sentence is absent.
	 */
	public JSONObject parseMonthlyBill(String text, int targetYear, int targetMonth) {
		if(targetYear <= 0)
			return null;
		
		// The five-month limit notice yields an object holding only errmsg, with no month or
		// total.
		if(text.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1) {
			Map json = new HashMap();
			json.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
			
			return new JSONObject(json);
		}
		else {
			StringBuffer yearAndMonthText = new StringBuffer("您");
			yearAndMonthText.append(targetYear).append("年")
				.append(targetMonth < 10 ? "0" + targetMonth : targetMonth)
				.append("月的总话费为");
			int totalIndex = text.indexOf(yearAndMonthText.toString());
			if(totalIndex != -1) {
				Map baseJson = new HashMap();
				
				StringBuffer yearAndMonthName = new StringBuffer();
				yearAndMonthName.append(targetYear).append("年")
					.append(targetMonth < 10 ? "0" + targetMonth : targetMonth)
					.append("月");
				baseJson.put("month", yearAndMonthName.toString());
				baseJson.put("year_int", targetYear);
				baseJson.put("month_int", targetMonth);
				
				int totalEndIndex = text.indexOf("元", totalIndex);
				// The total starts one character past the prefix (skipping one separator) and ends
				// at the first 元 after the prefix.
				baseJson.put("total", text.substring(totalIndex + yearAndMonthText.toString().length() + 1, totalEndIndex));
				
				// The breakdown after "其中" runs to the next "。". It is split on full-width commas,
				// and 元 is dropped from each piece.
				int otherfeesIndex = text.indexOf("其中", totalEndIndex);
				List tariffList = new ArrayList();
				if(otherfeesIndex != -1) {
					int otherfeesEndIndex = text.indexOf("。", otherfeesIndex);
					String otherfeesText = text.substring(otherfeesIndex + 2, otherfeesEndIndex);
					String[] otherfeesItems = otherfeesText.split("，");
					for(String otherfee : otherfeesItems) {
						otherfee = otherfee.replace("元", "");
						String[] items = otherfee.split(":");
						// Only "name:value" pieces with an ASCII colon and exactly two parts are
						// kept. For example, "月租:20元" gives {name 月租, value 20}; other pieces are
						// skipped silently.
						if(items.length == 2) {
							Map billItem = new HashMap();
							billItem.put("name", items[0]);
							billItem.put("value", items[1]);
							tariffList.add(new JSONObject(billItem));
						}
					}
				}
				
				// items is always present, and is an empty array when there is no "其中" section.
				baseJson.put("items", new JSONArray(tariffList));
				
				return new JSONObject(baseJson);
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the month's cumulative spend, then the balance or overdraft with its prepaid
	 * sub-items, then data traffic. Each search starts at endIndex, so the labels must appear in
	 * this order in the text. Returns null without the spend marker.
	 */
	public JSONObject parseUsage(String text) {
		JSONObject json = null;
		
		int cumuAllIndex = text.indexOf("本月累计消费");
		if(cumuAllIndex != -1) {
			Map allJson = new HashMap();
			
			// position of the last parsed amount; each later search starts from here
			int endIndex = text.indexOf("元", cumuAllIndex);
			allJson.put("use", text.substring(cumuAllIndex + "本月累计消费".length(), endIndex));
			
			// The normal-balance branch fills balance and an items list of up to three entries.
			// Each nested label is only looked for when the previous one was found.
			int balanceIndex = text.indexOf("普通话费余额", endIndex);
			if(balanceIndex != -1) {
				endIndex = text.indexOf("元", balanceIndex);
				allJson.put("balance", text.substring(balanceIndex + "普通话费余额".length(), endIndex));
				
				List items = new ArrayList();
				Map item = new HashMap();
				item.put("name", "普通话费余额");
				item.put("value", text.substring(balanceIndex + "普通话费余额".length(), endIndex));
				
				items.add(new JSONObject(item));
				
				int podkupkaIndex = text.indexOf("专项预存可用余额", endIndex);
				if(podkupkaIndex != -1) {
					endIndex = text.indexOf("元", podkupkaIndex);
					item = new HashMap();
					item.put("name", "专项预存可用余额");
					item.put("value", text.substring(podkupkaIndex + "专项预存可用余额".length(), endIndex));
					
					items.add(new JSONObject(item));
					
					int podkupkaCbackIndex = text.indexOf("专项预存待返还金额", endIndex);
					if(podkupkaCbackIndex != -1) {
						endIndex = text.indexOf("元", podkupkaCbackIndex);
						item = new HashMap();
						item.put("name", "专项预存待返还金额");
						item.put("value", text.substring(podkupkaCbackIndex + "专项预存待返还金额".length(), endIndex));
						
						items.add(new JSONObject(item));
					}
				}
				
				allJson.put("items", new JSONArray(items));
			}
			
			// The overdraft search starts after whatever the balance branch consumed. If both are
			// present, this branch overwrites balance and items.
			balanceIndex = text.indexOf("话费已透支", endIndex);
			if(balanceIndex != -1) {
				endIndex = text.indexOf("元", balanceIndex);
				// An overdraft is stored as a negative balance by prefixing "-", e.g. "-12.30".
				// The item value keeps the unsigned number.
				allJson.put("balance", "-" + text.substring(balanceIndex + "话费已透支".length(), endIndex));
				
				List items = new ArrayList();
				Map item = new HashMap();
				item.put("name", "话费已透支");
				item.put("value", text.substring(balanceIndex + "话费已透支".length(), endIndex));
				
				items.add(new JSONObject(item));
				
				int podkupkaIndex = text.indexOf("专项预存可用余额", endIndex);
				if(podkupkaIndex != -1) {
					endIndex = text.indexOf("元", podkupkaIndex);
					item = new HashMap();
					item.put("name", "专项预存可用余额");
					item.put("value", text.substring(podkupkaIndex + "专项预存可用余额".length(), endIndex));
					
					items.add(new JSONObject(item));
					
					int podkupkaCbackIndex = text.indexOf("专项预存待返还金额", endIndex);
					if(podkupkaCbackIndex != -1) {
						endIndex = text.indexOf("元", podkupkaCbackIndex);
						item = new HashMap();
						item.put("name", "专项预存待返还金额");
						item.put("value", text.substring(podkupkaCbackIndex + "专项预存待返还金额".length(), endIndex));
						
						items.add(new JSONObject(item));
					}
				}
				
				allJson.put("items", new JSONArray(items));
			}
			
			int netIndex = text.indexOf("累计使用国内上网流量", endIndex);
			if(netIndex != -1) {
				// Traffic values end at the first "M", so a unit such as "MB" leaves only the
				// number in netUse.
				int netEndIndex = text.indexOf("M", netIndex);
				allJson.put("netUse", text.substring(netIndex + "累计使用国内上网流量".length(), netEndIndex));
				
				int netBalaceIndex = text.indexOf("剩余免费流量", netEndIndex);
				if(netBalaceIndex != -1) {
					int netBalanceEndb = text.indexOf("M", netBalaceIndex);
					allJson.put("netLave", text.substring(netBalaceIndex + "剩余免费流量".length(), netBalanceEndb));
				}
				else {
					// The remaining traffic is taken from "剩余免费流量" when present, otherwise from
					// the shorter "剩余流量" label.
					int netBalaceIndex2 = text.indexOf("剩余流量", netEndIndex);
					if(netBalaceIndex2 != -1) {
						int netBalanceEndb = text.indexOf("M", netBalaceIndex2);
						allJson.put("netLave", text.substring(netBalaceIndex2 + "剩余流量".length(), netBalanceEndb));
					}
				}
			}
			json = new JSONObject(allJson);
		}
		
		return json;
	}
	
	/**
	 * total runs from the month-to-date prefix to the next 元. The optional items list is built
	 * from the "其中" section. Returns null without the prefix.
	 */
	public JSONObject parseDailyCharge(String text) {
		JSONObject json = null;
		
		int prefixIndex = text.indexOf("本月1日起您的话费为");
		if(prefixIndex != -1) {
			Map allJson = new HashMap();
			
			int totalEndIndex = text.indexOf("元", prefixIndex);
			allJson.put("total", text.substring(prefixIndex + "本月1日起您的话费为".length(), totalEndIndex));
			
			int perfixIndex = text.indexOf("其中", totalEndIndex);
			if(perfixIndex != -1) {
				int suffixIndex = text.indexOf("以上话费信息", perfixIndex);
				// With no trailing notice, the item section runs to the end of the text, but only
				// when the text ends in 元.
				if(suffixIndex == -1 && text.endsWith("元"))
					suffixIndex = text.length();
				
				List items = new ArrayList();
				if(suffixIndex != -1) {
					// skip the label together with the separator after it
					String ps = text.substring(perfixIndex + 3, suffixIndex);
					String[] itemList = ps.split(" ");
					for(String item : itemList) {
						// Space-separated pieces without a two-decimal 元 amount are dropped. For
						// "月租费12.50元", value is "12.50元" and name is "月租费".
						String value = findAmount(item);
						if(value != null) {
							Map itemJson = new HashMap();
							String name = item.substring(0, item.indexOf(value));
							// Rejects names of 18 or more characters or containing sentence
							// punctuation, so stray prose is not taken as an item name.
							if(name.length() < 18 && name.indexOf("。") == -1 && name.indexOf("，") == -1) {
								itemJson.put("name", name);
								itemJson.put("value", value);
								
								items.add(new JSONObject(itemJson));
							}
						}
					}
				}
				allJson.put("items",  new JSONArray(items));
			}
			
			json = new JSONObject(allJson);
		}
		
		return json;
	}
	
	/**
	 * Produces overall netUse/netLave, per-package netList, WLAN minutes, SMS, MMS and call
	 * allowances. Returns an empty object for the no-SMS notice, and null otherwise when the
	 * header is missing.
	 */
	public JSONObject parsePackageUsage(String text) {
		JSONObject json = null;
		int start = text.indexOf("本月套餐使用如下：");
		if(start != -1) {
			Map allJson = new HashMap();
			int end = 0;
			
			// Newlines and "*套餐" are removed before the header is searched again, because the
			// removals shift its position in the text.
			text = text.replace("\n", "");
			text = text.replace("*套餐", "");
			start = text.indexOf("本月套餐使用如下：");
			
			String packageText = text.substring(start + "本月套餐使用如下：".length());
			
			start = packageText.indexOf("上网类");
			if(start != -1) {
				// Overall traffic comes from "流量已使用" (5 characters, hence end + 5) up to the next
				// "M", then "剩余流量" up to its "M". When no remaining amount follows, the used-up
				// notice sets netLave to the number 0.
				end = packageText.indexOf("流量已使用", start + 1);
				if(end != -1) {
					start = packageText.indexOf("M", end + 1);
					if(start != -1) {
						allJson.put("netUse", packageText.substring(end + 5, start));
						
						end = packageText.indexOf("剩余流量", start + 1);
						if(end != -1) {
							start = packageText.indexOf("M", end + 1);
							if(start != -1) {
								allJson.put("netLave", packageText.substring(end + 4, start));
							}
						}
						else {
							if(packageText.indexOf("套餐流量已用完") != -1) {
								allJson.put("netLave",  0);
							}
						}
					}
				}
				else {
					// Here end is -1, so the search for "上网流量" runs from the start of packageText.
					end = packageText.indexOf("上网流量", end + 1);
					if(end != -1) {
						start = packageText.indexOf("M", end + 1);
						if(start != -1) {
							allJson.put("netUse", packageText.substring(end + 4, start));
							
							end = packageText.indexOf("剩余流量", start + 1);
							if(end != -1) {
								start = packageText.indexOf("M", end + 1);
								if(start != -1) {
									allJson.put("netLave", packageText.substring(end + 4, start));
								}
							}
							else {
								if(packageText.indexOf("套餐流量已用完") != -1) {
									allJson.put("netLave",  0);
								}
							}
						}
					}
				}
				
				start = packageText.indexOf("上网套餐情况如下：");
				if(start != -1) {
					end = packageText.indexOf("。", start);
					if(end != -1) {
						List netList = new ArrayList();
						List wlanList = new ArrayList();
						String netDetail = packageText.substring(start + "上网套餐情况如下：".length(), end);
						// Package entries are separated by semicolons. Full-width ones are
						// converted first, so both kinds split.
						netDetail = netDetail.replace("；", ";");
						String[] netItems = netDetail.split(";");
						
						for(String netItem : netItems) {
							// Entries mentioning WLAN go to wlanList as minutes; all others are
							// data packages measured in M.
							if(netItem.indexOf("WLAN") == -1) {
								Map item = new HashMap();
								int packageNameEnd = netItem.indexOf("包含");
								if(packageNameEnd != -1) {
									String packageName = netItem.substring(0, packageNameEnd);
									item.put("name", packageName);
									
									// netTotal defaults to "0". It is overwritten by the number
									// between "流量" and the next "M".
									int netItemStart = netItem.indexOf("流量", packageNameEnd);
									String netTotal = "0";
									if(netItemStart != -1) {
										int netItemEnd = netItem.indexOf("M", netItemStart);
										if(netItemEnd != -1) {
											netTotal = netItem.substring(netItemStart + 2, netItemEnd);
											item.put("netTotal", netTotal);
										}
										
										netItemStart = netItem.indexOf("剩余", netItemEnd + 1);
										if(netItemStart != -1) {
											double total = DownloadUtils.toDouble(netTotal);
											
											double lave = 0;
											// The remainder is either a percentage or an M amount
											// after "剩余". With total 100 and "30%", lave is 30.0,
											// netUse "70.00" and netLave "30.00"; with 50 and 33%,
											// lave is 16.5.
											int index = netItemEnd = netItem.indexOf("%", netItemStart + 2);
											if(index != -1) {
												String value = netItem.substring(netItemStart + 2, netItemEnd).trim();
												int percent = DownloadUtils.toInt(value);
												lave = total * percent / 100;
											}
											else {
												netItemEnd = netItem.indexOf("M", netItemStart + 2);
												if(netItemEnd != -1) {
													String value = netItem.substring(netItemStart + 2, netItemEnd).trim();
													lave = DownloadUtils.toDouble(value);
												}
											}
											
											item.put("netUse", decimalFormat.format(total - lave));
											item.put("netLave", decimalFormat.format(lave));
										}
										else {
											// Without a remainder figure, the whole allowance
											// counts as used.
											item.put("netUse", netTotal);
											item.put("netLave", "0");
										}
										
										// A package is tagged night or td by its name. Only
										// entries that reached the "流量" branch are added to
										// netList.
										if(packageName.indexOf("夜猫流量套餐") != -1)
											item.put("attr", "night");
										else if(packageName.indexOf("TD") != -1)
											item.put("attr", "td");
										
										netList.add(new JSONObject(item));
									}
								}
							}
							else {
								// The WLAN name is the text before "包含". wlanTotal and wlanLave
								// are minute counts, and wlanLave becomes "0" when no remainder is
								// stated.
								end = netItem.indexOf("包含");
								if(end != -1) {
									Map item = new HashMap();
									item.put("wlanName", netItem.substring(0, end));
									
									int netItemStart = netItem.indexOf("包含上网时长", end);
									if(netItemStart != -1) {
										end = netItem.indexOf("分钟", netItemStart);
										if(end != -1) {
											item.put("wlanTotal", netItem.substring(netItemStart + "包含上网时长".length(), end));
											
											netItemStart = netItem.indexOf("剩余", end);
											if(netItemStart != -1) {
												end = netItem.indexOf("分钟", netItemStart);
												if(end != -1) {
													item.put("wlanLave", netItem.substring(netItemStart + "剩余".length(), end));
												}
											}
											else {
												item.put("wlanLave", "0");
											}
											
											// wlanUse is total minus remaining and is omitted when
											// negative. For 300 total and 120 left, it is 180.
											int use = DownloadUtils.toInt((String)item.get("wlanTotal")) - DownloadUtils.toInt((String)item.get("wlanLave"));
											if(use >= 0)
												item.put("wlanUse", use);
										}
									}
									
									wlanList.add(new JSONObject(item));
								}
							}
						}
						
						if(netList.size() > 0) {
							allJson.put("netList", new JSONArray(netList));
							
							// Package sums fill the overall figures only when the 上网类 section did
							// not supply both. Packages with 10.00 and 5.50 used give "15.50".
							if(allJson.get("netUse") == null || allJson.get("netLave") == null) {
								double netUse = 0;
								double netLave = 0;
								
								for(int i = 0; i < netList.size(); i++) {
									JSONObject item = (JSONObject)netList.get(i);
									netUse += item.optDouble("netUse");
									netLave += item.optDouble("netLave");
								}
								
								allJson.put("netUse", decimalFormat.format(netUse));
								allJson.put("netLave", decimalFormat.format(netLave));
							}
						}
						
						if(wlanList.size() > 0) {
							allJson.put("wlanList", new JSONArray(wlanList));
							
							// A single WLAN entry is flattened into the top-level fields and its
							// list removed.
							if(wlanList.size() == 1) {
								JSONObject wlanJson = (JSONObject)wlanList.get(0);
								allJson.put("wlanName", wlanJson.optString("wlanName"));
								allJson.put("wlanTotal", wlanJson.optInt("wlanTotal"));
								allJson.put("wlanLave", wlanJson.optInt("wlanLave"));
								allJson.put("wlanUse", wlanJson.optInt("wlanUse"));
								
								allJson.remove("wlanList");
							}
							else {
								// Several WLAN entries keep wlanList and add summed totals under a
								// fixed combined label. Entries without wlanUse add 0.
								allJson.put("wlanName", "WLAN总分钟数");
								
								int wlanTotal = 0;
								int wlanLave = 0;
								int wlanUse = 0;
								
								for(int i = 0; i < wlanList.size(); i++) {
									JSONObject item = (JSONObject)wlanList.get(i);
									wlanTotal += item.optInt("wlanTotal");
									wlanLave += item.optInt("wlanLave");
									wlanUse += item.optInt("wlanUse");
								}
								
								allJson.put("wlanTotal", wlanTotal);
								allJson.put("wlanLave", wlanLave);
								allJson.put("wlanUse", wlanUse);
							}
						}
					}
				}
			}
			
			// Everything after "其他类" is split into semicolon-separated segments. Each segment is
			// checked separately for SMS, MMS and call allowances.
			start = packageText.indexOf("其他类");
			if(start != -1) {
				String otherText = packageText.substring(start + "其他类".length()).replace("；", ";");
				String[] others = otherText.split(";");
				
				List smsList = new ArrayList();
				List callList = new ArrayList();
				for(String other : others) {
					Map item = new HashMap();
					
					// SMS counts are in 条: the total sits between "包含短信" and 条, the remainder
					// after "剩余". A missing remainder means "0", and smsUse is left out when
					// negative.
					int i = other.indexOf("包含短信");
					if(i != -1) {
						String name = other.substring(0, i);
						item.put("name", name);
						
						int totalEnd = other.indexOf("条", i);
						if(totalEnd != -1) {
							item.put("smsTotal", other.substring(i + "包含短信".length(), totalEnd));
							
							int j = other.indexOf("剩余", totalEnd);
							if(j != -1) {
								int laveEnd = other.indexOf("条", j);
								if(laveEnd != -1) {
									item.put("smsLave", other.substring(j + "剩余".length(), laveEnd));
								}
							}
							else {
								item.put("smsLave", "0");
							}
							
							int use = DownloadUtils.toInt((String)item.get("smsTotal")) - DownloadUtils.toInt((String)item.get("smsLave"));
							if(use >= 0)
								item.put("smsUse", use);
							
							smsList.add(new JSONObject(item));
						}
					}
					
					// MMS figures go straight into the top-level object, so a later segment
					// overwrites an earlier one.
					i = other.indexOf("包含彩信");
					if(i != -1) {
						int totalEnd = other.indexOf("条", i);
						if(totalEnd != -1) {
							allJson.put("mmsTotal", other.substring(i + "包含彩信".length(), totalEnd));
							
							int j = other.indexOf("剩余", totalEnd);
							if(j != -1) {
								int laveEnd = other.indexOf("条", j);
								if(laveEnd != -1) {
									allJson.put("mmsLave", other.substring(j + "剩余".length(), laveEnd));
								}
							}
							else {
								allJson.put("mmsLave", "0");
							}
							
							int use = DownloadUtils.toInt((String)allJson.get("mmsTotal")) - DownloadUtils.toInt((String)allJson.get("mmsLave"));
							if(use >= 0)
								allJson.put("mmsUse", use);
						}
					}
					
					// Call time normally ends at 分钟. When it does not, "GSM语音免费时长" serves as the
					// terminator for both the total and the remainder.
					i = other.indexOf("包含通话时长");
					if(i != -1) {
						item.put("name", other.substring(0, i));
						
						int totalEnd = other.indexOf("分钟", i);
						if(totalEnd != -1) {
							item.put("callTotal", other.substring(i + "包含通话时长".length(), totalEnd));
							
							int j = other.indexOf("剩余", totalEnd);
							if(j != -1) {
								int laveEnd = other.indexOf("分钟", j);
								if(laveEnd != -1) {
									item.put("callLave", other.substring(j + "剩余".length(), laveEnd));
								}
							}
							else {
								item.put("callLave", "0");
							}
							
							int use = DownloadUtils.toInt((String)item.get("callTotal")) - DownloadUtils.toInt((String)item.get("callLave"));
							if(use >= 0)
								item.put("callUse", use);
							
							callList.add(new JSONObject(item));
						}
						else {
							totalEnd = other.indexOf("GSM语音免费时长", i);
							if(totalEnd != -1) {
								item.put("callTotal", other.substring(i + "包含通话时长".length(), totalEnd));
								
								int j = other.indexOf("剩余", totalEnd);
								if(j != -1) {
									int laveEnd = other.indexOf("GSM语音免费时长", j);
									if(laveEnd != -1) {
										item.put("callLave", other.substring(j + "剩余".length(), laveEnd));
									}
								}
								else {
									item.put("callLave", "0");
								}
							
								int use = DownloadUtils.toInt((String)item.get("callTotal")) - DownloadUtils.toInt((String)item.get("callLave"));
								if(use >= 0)
									item.put("callUse", use);
								
								callList.add(new JSONObject(item));
							}
						}
					}
				}
				
				// Summed SMS figures treat missing or non-numeric fields as 0. The per-package
				// list is kept alongside them.
				if(smsList.size() > 0) {
					int smsTotal = 0;
					int smsUse = 0;
					int smsLave = 0;
					
					for(JSONObject item : (List<JSONObject>)smsList) {
						smsTotal += item.optInt("smsTotal", 0);
						smsUse += item.optInt("smsUse", 0);
						smsLave += item.optInt("smsLave", 0);
					}
					
					allJson.put("smsTotal", smsTotal);
					allJson.put("smsUse", smsUse);
					allJson.put("smsLave", smsLave);
					
					allJson.put("smsList", new JSONArray(smsList));
				}
				
				if(callList.size() > 0) {
					int callTotal = 0;
					int callUse = 0;
					int callLave = 0;
					
					for(JSONObject item : (List<JSONObject>)callList) {
						callTotal += item.optInt("callTotal", 0);
						callUse += item.optInt("callUse", 0);
						callLave += item.optInt("callLave", 0);
					}
					
					allJson.put("callTotal", callTotal);
					allJson.put("callUse", callUse);
					allJson.put("callLave", callLave);
					
					allJson.put("callList", new JSONArray(callList));
				}
			}
			
			json = new JSONObject(allJson);
		}
		else {
			if(text.indexOf("您现在没有可用的短信") != -1)
				json = new JSONObject();
		}
		
		return json;
	}
	
	/**
	 * Walks each "、" after the subscription header and reads one service per item up to the next
	 * "；". An item whose "；" lies past the unsubscribe hint (or the text end) is read up to "。"
	 * and ends the loop. total counts items and free counts zero-priced or unpriced ones.
	 */
	public JSONObject parseValueAddedServices(String text) {
		JSONObject json = null;
		if(text.indexOf("您订购的增值业务有") != -1 || text.indexOf("您订购的套餐外包月增值业务有") != -1) {
			int start = text.indexOf("您订购的增值业务有");
			if(start == -1)
				start = text.indexOf("您订购的套餐外包月增值业务有");
			
			Map allJson = new HashMap();
			
			// end marks where the service list stops: at the unsubscribe hint, or at the text end
			// when the hint is absent.
			int end = text.indexOf("如您需退订单个");
			if(end == -1)
				end = text.length();
			
			int pos = text.indexOf("、", start);
			List bizList = new ArrayList();
			int total = 0;
			int free = 0;
			while(pos != -1) {
				// A "、" with no "；" anywhere after it adds nothing, and the loop moves on to the
				// next "、".
				if(text.indexOf("；", pos) != -1) {
					total++;
					if(text.indexOf("；", pos) >= end) {
						int posEnd = text.indexOf("。", pos);
						if(posEnd != -1) {
							String detail = text.substring(pos + 1, posEnd).replace("（", "(").replace("）", ")").replace("*", "");
							
							// Full-width parentheses are made ASCII and the first parenthesised
							// note is removed, so "A(说明)，3元/月" becomes "A，3元/月".
							if(detail.indexOf("(") != -1)
								detail = detail.replace(detail.substring(detail.indexOf("("), detail.indexOf(")") + 1), "");
							
							String[] items = detail.split("，");
							Map biz = new HashMap();
							biz.put("index", total);
							if(items.length == 2) {
								// The price is the first number followed by 元, with 元 removed,
								// e.g. "3元/月" gives "3". It is null when no such number exists.
								// Only "0" counts as free.
								items[1] = DownloadUtils.findFirstMatch(items[1], "\\d+(.\\d+)*元");
								if(items[1] != null)
									items[1] = items[1].replace("元", "");
								
								biz.put("name", items[0]);
								biz.put("value", items[1]);
								
								if(items[1] != null && items[1].equals("0"))
									free++;
							}
							else {
								// An item without exactly one full-width comma gets an empty value
								// and counts as free.
								biz.put("name", items[0]);
								biz.put("value", "");
								free++;
							}
							bizList.add(new JSONObject(biz));
						}
						
						break;
					}
					else {
						int posEnd = text.indexOf("；", pos);
						String detail = text.substring(pos + 1, posEnd).replace("（", "(").replace("）", ")").replace("*", "");
						if(detail.indexOf("(") != -1)
							detail = detail.replace(detail.substring(detail.indexOf("("), detail.indexOf(")") + 1), "");
						
						String[] items = detail.split("，");
						
						Map biz = new HashMap();
						biz.put("index", total);
						if(items.length == 2) {
							items[1] = DownloadUtils.findFirstMatch(items[1], "\\d+(.\\d+)*元");
							if(items[1] != null)
								items[1] = items[1].replace("元", "");
							
							biz.put("name", items[0]);
							biz.put("value", items[1]);
							
							if(items[1] != null && items[1].equals("0"))
								free++;
						}
						else {
							biz.put("name", items[0]);
							biz.put("value", "");
							free++;
						}
						bizList.add(new JSONObject(biz));
					}
				}
				
				// The next item starts at the following "、" after the current one. Each "、" is
				// visited once, so the loop ends.
				pos = text.indexOf("、", pos + 1);
			}
			allJson.put("total", total);
			allJson.put("free", free);
			allJson.put("bizs", new JSONArray(bizList));
			
			json = new JSONObject(allJson);
		}
		else if(text.indexOf("您未订购其他增值业务") != -1) {
			Map allJson = new HashMap();
			allJson.put("total", 0);
			allJson.put("free", 0);
			allJson.put("bizs", null);
			
			json = new JSONObject(allJson);
		}
		
		return json;
	}
	
	/**
	 * Returns an empty object for the no-points notice. Otherwise score is read after either
	 * 5-character prefix up to the next 分, and the result is null when neither prefix appears.
	 */
	public JSONObject parseScore(String text) {
		JSONObject json = null;
		if(text.indexOf("智能网客户没有积分") != -1)
			json = new JSONObject(new HashMap());
		else {
			int scoreIndex = text.indexOf("积分总额为");
			if(scoreIndex == -1) {
				scoreIndex = text.indexOf("M值总额为");
			}
			if(scoreIndex != -1) {
				Map obj = new HashMap();
				int scoreEndIndex = text.indexOf("分", scoreIndex + 4);
				obj.put("score", text.substring(scoreIndex + 5, scoreEndIndex));
				
				json = new JSONObject(obj);
			}
		}
		
		return json;
	}

}

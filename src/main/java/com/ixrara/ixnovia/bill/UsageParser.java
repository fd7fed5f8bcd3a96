/*
 * Pulls billing figures out of free-text account reply messages and returns them as JSON objects.
 * Each public parse method takes one message, finds fixed marker phrases with indexOf, and cuts
 * out the text between a marker and a closing unit or punctuation character. Character offsets
 * such as index + 9 equal the length of the marker just found, so they skip past it. A method
 * returns null when its marker is absent, and an empty or partial object when the message says
 * there is nothing to report. No state changes after construction, so call order does not matter.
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

public class UsageParser {
	/**
	 * Base plan names checked in order by parseTariff; the first one contained in the tariff name
	 * is recorded.
	 */
	private String[] baseNames = null;
	
	/**
	 * Matches an amount with an optional minus sign, one to five integer digits, one or two
	 * decimals and the yuan suffix, such as "-12.50元"; the suffix stays in the match.
	 */
	private Pattern moneyPattern =  Pattern.compile("(-){0,1}\\d{1,5}\\.\\d{1,2}元");
	/**
	 * Matches a run of digits at the start, after any spaces, plus any one following character, so
	 * a leading ordinal such as "2." or "2、" is matched whole. Callers cut that many characters
	 * from the front of a name.
	 */
	private Pattern numberPattern =  Pattern.compile("^\\s*\\d+.");
	
	public UsageParser(){
		baseNames = new String[]{"全球通","动感地带","神州行"};
	}
	
	/**
	 * Returns the first amount in the text, suffix included, or null for null input or no match;
	 * "话费12.5元" gives "12.5元".
	 */
	private String findMoney(String content){
		String value = null;
		
		if(content == null)
			return value;
		
		Matcher matcher  = moneyPattern.matcher(content);
		if(matcher.find())
			value = matcher.group();
		
		return value;		
	}
	
	/**
	 * Returns the leading ordinal matched by numberPattern, or null. "2、月租" gives "2、", whose
	 * length of 2 callers strip from the name.
	 */
	private String findNumber(String content){
		String value = null;
		
		if(content == null)
			return value;
		
		Matcher matcher  = numberPattern.matcher(content);
		if(matcher.find())
			value = matcher.group();
		
		return value;
	}
	
	/**
	 * Reads the plan name and its description from the text between the plan marker and the
	 * "目前可使用" marker. If the marker is found but the span is not, the result is an empty object,
	 * not null.
	 */
	public JSONObject parseTariff(String source){
		JSONObject usage = null;
		
		int index = source.indexOf("您正在使用的套餐是");
		if(index != -1){
			Map<String,Object> map = new HashMap<String, Object>();
		
			int next = source.indexOf("目前可使用", index);
			if(next != -1){
				String content = source.substring(index + 9, next);
				
				String name = null;
				String value = null;
				
				// Three layouts are tried in turn: a full-width colon with exactly two parts, a
				// monthly-fee sentence whose first full stop falls within 20 characters, or a
				// full-width parenthesis.
				if(content.indexOf("：") != -1){
					String[] items = content.split("：");
					
					if(items.length == 2){
						name = items[0];
						value = items[1];
					}
				}else if(content.indexOf("月租") != -1){
					index = content.indexOf("。");
					if(index != -1 && index < 20){
						name = content.substring(0, index);
						value = content.substring(index + 1);
					}
				}else if(content.indexOf("（") != -1){
					String[] items = content.split("（");
					
					if (items.length == 2) {
						name = items[0];
						value = items[1];
					}else if(items.length == 3){
						name = items[0] + "（" + items[1];
						value = items[2];
					}
				}
				
				
				if(name != null){
					map.put("tariffName", name);
					map.put("tariffInfo", value);
					
					if(name != null){
						for(String baseName : baseNames){
							if(name.indexOf(baseName) != -1){
								map.put("baseName", baseName);
								
								break;
							}
						}
					}
				}				
			}

			usage = new JSONObject(map);
		}
		
		return usage;
	}

	/**
	 * Needs both the billing-period marker and the available-balance marker, and the formatted
	 * year and month must appear somewhere in the text. Otherwise the result is null, unless the
	 * zero-fee sentence is present.
	 */
	public JSONObject parseMonthFee(String source, int year, int month){
		JSONObject usage = null;
		
		if ((source.indexOf("您在账期") != -1)
				&& (source.indexOf("当前可用余额") != -1)) {
			StringBuilder sb = new StringBuilder();
			sb.append(year).append("年");
			// Pads the month to two digits: month 3 gives "03" and month 11 gives "11".
			sb.append(month < 10 ? "0" + month : month);
			sb.append("月");
			int index = source.indexOf(sb.toString());
			
			if (index != -1) {
				Map<String,Object> map = new HashMap<String, Object>();

				// The fee marker is searched from the start of the text, not from the position of
				// the date.
				index = source.indexOf("的话费");
				if(index != -1){
					int next = source.indexOf("元", index);
					if(next != -1){
						String value = source.substring(index + 3, next);
						map.put("total", value);
					}
					
					// If no yuan suffix was found, next is -1, and String.indexOf treats a
					// negative start as 0.
					index = source.indexOf("其中", next);
					if(index != -1){
						next = source.indexOf("其中当前可用", index + 2);
						if (next != -1) {
							List<JSONObject> list = new ArrayList<JSONObject>();
							// The minus one drops the character just before the closing marker,
							// normally the separator that ends the list.
							String content = source.substring(index + 2, next - 1);
							String[] items = content.split("，");
							for (String item : items) {
								String value = findMoney(item);
								if(value != null){
									String name = item.substring(0,
											item.indexOf(value));
									
									// Entries naming the current balance are skipped. The value
									// keeps its yuan suffix here, unlike parseCycleFee.
									if(name.indexOf("当前余额") == -1){
										Map<String, Object> data = new HashMap<String, Object>();
										String number = this.findNumber(name);
										if(number != null){
											name = name.substring(number.length()).trim();
										}
										data.put("name", name.trim());
										data.put("value", value);
										
										list.add(new JSONObject(data));
									}
								}
							}
							map.put("items", new JSONArray(list));
						}
					}
				}

				usage = new JSONObject(map);
			}
		} else if (source.indexOf("您在本账期内实时话费为0元") != -1) {
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("total", "0.0");
			
			usage = new JSONObject(map);
		}
		
		return usage;
	}
	
	/**
	 * Returns the month's spending under "use", plus a single balance item. The balance comes from
	 * the real-time balance sentence, or from the arrears sentence as a negative amount.
	 */
	public JSONObject parseMonthTotal(String source){
		JSONObject usage = null;
		
		int index = source.indexOf("您本月累计话费");
		if(index != -1){
			Map<String,Object> map = new HashMap<String, Object>();	
			List<JSONObject> list = new ArrayList<JSONObject>();
			int next = source.indexOf("元", index);
			if(next != -1){
				String value = source.substring(index + 7, next);
				map.put("use", value);
			}
			
			index = source.indexOf("实时余额为");
			if(index != -1){
				next = source.indexOf("元", index);
				if(next != -1){
					String value = source.substring(index + 5, next);
					map.put("balance", value);
					
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("name", "普通余额");
					data.put("value", value);
					
					list.add(new JSONObject(data));
				}
			}else{
				index = source.indexOf("共有");
				if(index != -1){
					next = source.indexOf("元话费未交", index);
					if(next != -1){
						String value = source.substring(index + 2, next);
						// Arrears are stored negated: "共有12.3元话费未交" gives "-12.3".
						map.put("balance", "-" + value);
						
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("name", "普通余额");
						data.put("value", "-" + value);						
						list.add(new JSONObject(data));
					}
				}
			}
			
			
			
			map.put("items", new JSONArray(list));
			
			usage = new JSONObject(map);
		}
		
		return usage;
	}
	
	/**
	 * Works like parseMonthFee but needs a positive year and the period-end balance marker. It
	 * also records the month and year, and strips the yuan suffix from item values.
	 */
	public JSONObject parseCycleFee(String source,int year,int month){
		JSONObject usage = null;
		
		if(year <= 0)
			return usage;
			
		if ((source.indexOf("您在账期") != -1) && (source.indexOf("账期末余额") != -1)) {
			StringBuilder sb = new StringBuilder();
			sb.append(year).append("年");
			sb.append(month < 10 ? "0" + month : month);
			sb.append("月");
			int index = source.indexOf(sb.toString());
			
			if (index != -1) {
				Map<String,Object> map = new HashMap<String, Object>();
				
				index = source.indexOf("的话费");
				if(index != -1){
					// Drops the first four characters, so for a four-digit year the month text
					// keeps the year suffix, for example "年03月".
					map.put("month", sb.toString().substring(4));
					map.put("year_int", year);
					map.put("month_int", month);
					
					int next = source.indexOf("元", index);
					if(next != -1){
						String value = source.substring(index + 3, next);
						map.put("total", value);
					
						// The item list begins right after the total's yuan suffix.
						index = next + 1;
						if(index != -1){
							next = source.indexOf("其中账期末", index);
							if(next != -1){
								List<JSONObject> list = new ArrayList<JSONObject>();
								String content = source.substring(index, next - 1);
								String[] items = content.split("，");
								for (String item : items) {
									String itemValue = findMoney(item);
									if(itemValue != null){
										String name = item.substring(0,
												item.indexOf(itemValue)).trim();
										
										if(name.indexOf("账期末余额") == -1){
											Map<String, Object> data = new HashMap<String, Object>();
											
											String number = this.findNumber(name);
											if(number != null){
												name = name.substring(number.length()).trim();
											}
											data.put("name", name.trim());
											data.put("value", itemValue.replace("元", ""));
											
											list.add(new JSONObject(data));
										}
									}
								}
								
								map.put("items", new JSONArray(list));
							}
						}
					}
					
					usage = new JSONObject(map);
				}
			}
		} else if (source.indexOf("您在本账期内实时话费为0元") != -1) {
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("total", "0.0");
			
			usage = new JSONObject(map);
		}
		
		return usage;
	}

	/**
	 * Handles three message forms. A "no packages" notice gives an empty object even if usage
	 * figures are also present. A used-then-total form computes the remainder. A total-first form
	 * reads used and remaining traffic directly. Both filled forms mirror their figures into a
	 * single netList entry.
	 */
	public JSONObject parseTraffic(String source) {
		JSONObject usage = null;

		int index = source.indexOf("本月已使用的移动数据计费流量为");
		// This notice is checked before the usage marker, so it takes priority.
		if (source.indexOf("目前尚未开通流量套餐包和加油包") != -1) {
			usage = new JSONObject();
		} else if (index != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> item = new HashMap<String, Object>();
			
			int next = source.indexOf("M", index);
			if (next != -1) {
				// The offset 15 skips the usage marker. The end is the first "M" after the
				// marker.
				String value = source.substring(index + 15, next);
				map.put("netUse", value);
				item.put("netUse", value);

				index = source.indexOf("本月可使用的移动数据流量共", next);
				if (index != -1) {
					next = source.indexOf("M", index);
					if (next != -1) {
						// Offset 13 skips the total marker. The end is the first "M" after it.
						value = source.substring(index + 13, next);
						map.put("netTotal", value);
						item.put("netTotal", value);
						
						DecimalFormat format = new DecimalFormat("0.00");
						
						// The remainder is total minus used, formatted to two decimals: 500 minus
						// 123.4 gives "376.60".
						double sub = DownloadUtils.toDouble(value) - DownloadUtils.toDouble(map.get("netUse").toString());
						map.put("netLave", format.format(sub));						
						item.put("netLave", format.format(sub));
					}
				}

				String name = null;
				// Offset 10 skips the package-list marker including its colon, and next - 1 drops
				// the separator before the next sentence.
				index = source.indexOf("移动数据流量套餐有：");
				if (index != -1) {
					next = source.indexOf("您本月可使用", index);
					if (next != -1) {
						value = source.substring(index + 10, next - 1);
						String[] items = value.split("，");
						for (String temp : items) {
							// The standard package is left out of the name. The rest are joined
							// with "、", and the name stays null when none remain.
							if ("移动数据流量标准套餐".equals(temp)) {
								continue;
							}
							if (name == null) {
								name = temp;
							} else {
								name = name + "、" + temp;
							}
						}
					}
				}

				List<JSONObject> list = new ArrayList<JSONObject>();
				item.put("name", name);
				list.add(new JSONObject(item));

				map.put("netList", new JSONArray(list));

				usage = new JSONObject(map);
			}
		} else if (source.indexOf("您本月可使用的移动数据计费流量合计") != -1) {
			Map<String, Object> map = new HashMap<String, Object>();

			index = source.indexOf("您本月可使用的移动数据计费流量合计");
			if (index != -1) {
				int next = source.indexOf("M", index);
				if (next != -1) {
					String value = source.substring(index + 17, next);
					// A total of exactly "0.00" leaves the map empty, so the result is an empty
					// object.
					if(!"0.00".equals(value)){
						List<JSONObject> list = new ArrayList<JSONObject>();
						Map<String, Object> item = new HashMap<String, Object>();					
						map.put("netTotal", value);
						item.put("netTotal", value);
	
						index = source.indexOf("本月已使用流量");
						if (index != -1) {
							next = source.indexOf("M", index);
							if (next != -1) {
								value = source.substring(index + 7, next);
								map.put("netUse", value);
								item.put("netUse", value);
							}
						}
	
						index = source.indexOf("剩余流量");
						if (index != -1) {
							next = source.indexOf("M", index);
							if (next != -1) {
								value = source.substring(index + 4, next);
								map.put("netLave", value);
								item.put("netLave", value);
							}
						}
	
						item.put("name", "移动数据计费流量");
						list.add(new JSONObject(item));
	
						map.put("netList", new JSONArray(list));
					}
				}
			}

			usage = new JSONObject(map);
		}

		return usage;
	}
	
	/**
	 * Reads one SMS bundle from the first sentence after the "使用的" marker. That sentence must
	 * split on full-width commas into exactly three parts: name, used count and remaining count.
	 */
	public JSONObject parseSms(String source){
		JSONObject usage = null;
		int index = source.indexOf("使用的");
		
		if(source.indexOf("本月还没有优惠短信的使用记录") != -1){
			usage = new JSONObject();
		}else if(index != -1){
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> item = new HashMap<String, Object>();
		
			int next = source.indexOf("。", index);
			if(next != -1){
				String content = source.substring(index + 3, next);
				String[] items = content.split("，");
				if(items != null && items.length == 3){
					item.put("name", items[0]);
				
					int smsNuse = 0;
					index = items[1].indexOf("已使用短信类优惠条数");
					next = items[1].indexOf("条", index + 10);
					if(index != -1 && next != -1){
						String value = items[1].substring(index + 10,next);
						smsNuse = DownloadUtils.toInt(value);
						map.put("smsUse", value);
						item.put("smsUse", value);
					}
					
					index = items[2].indexOf("剩余短信类优惠条数");
					if(index != -1){
						next = items[2].indexOf("条", index + 9);
						// The remaining count is taken only if its "条" ends within 15 characters
						// of the marker.
						if(next != -1 && next - index < 15){
							String value = items[2].substring(index + 9,next);
							map.put("smsLave", value);
							item.put("smsLave", value);
							
							// The total is the sum of used and remaining, for example 30 plus 70
							// gives 100. It is stored as a number, while the counts are stored as
							// text.
							smsNuse += DownloadUtils.toInt(value);
						}
					}
					
					map.put("smsTotal", smsNuse);
					item.put("smsTotal", smsNuse);
					
					List<JSONObject> list = new ArrayList<JSONObject>();									
					list.add(new JSONObject(item));				
					map.put("smsList", new JSONArray(list));
					
					usage = new JSONObject(map);
				}
			}
		}
		
		return usage;
	}
	
	/**
	 * Collects every sentence that follows "已使用的" up to the next full stop, and sorts each
	 * three-part sentence into a call-minute bundle or a WLAN bundle. It sums used and remaining
	 * minutes across bundles. Sentences without exactly three parts are skipped.
	 */
	public JSONObject parseCallAndWlan(String source){
		JSONObject usage = null;
		
		if(source.indexOf("没有优惠分钟的使用记录") != -1){
			usage = new JSONObject();
		}else{
			List<String> infoList = new ArrayList<String>();
			Map<String, Object> map = new HashMap<String, Object>();
	
			int index = source.indexOf("已使用的");
			while (index != -1) {
				int next = source.indexOf("。", index);
				if (next != -1) {
					String value = source.substring(index + 4, next);
					infoList.add(value);
	
					// The next search starts at the full stop just found, so each sentence is read
					// once.
					index = source.indexOf("已使用的", next);
				} else {
					index = -1;
				}
			}
	
			List<JSONObject> callList = new ArrayList<JSONObject>();
			List<JSONObject> flowList = new ArrayList<JSONObject>();
			int callUseCount = 0;
			int callLaveCount = 0;
			int flowUseCount = 0;
			int flowLaveCount = 0;
			
	
			for (String item : infoList) {
				Map<String, Object> data = new HashMap<String, Object>();
				String[] items = item.split("，");
				if (items != null && items.length == 3) {
					data.put("name", items[0]);
	
					String callUse = "0";
					String callLave = "0";
					String wlanUse = "0";
					String wlanLave = "0";
	
					boolean isCall = false;
					// A sentence is a call bundle when its second part carries the used-minutes
					// marker. Any other three-part sentence is treated as WLAN.
					index = items[1].indexOf("已使用优惠分钟数");
					if (index != -1) {
						int next = items[1].indexOf("分钟", index + 8);
						callUse = items[1].substring(index + 8, next);
	
						index = items[2].indexOf("剩余优惠分钟数");
						if (index != -1) {
							next = items[2].indexOf("分钟", index + 7);
							callLave = items[2].substring(index + 7, next);
						}
						
						data.put("callUse", callUse);
						data.put("callLave", callLave);
						
						callUseCount += DownloadUtils.toInt(callUse);
						callLaveCount += DownloadUtils.toInt(callLave);

						// The per-bundle total is used plus remaining: 20 used and 80 left gives
						// 100.
						data.put("callTotal", DownloadUtils.toInt(callUse) + DownloadUtils.toInt(callLave));
						callList.add(new JSONObject(data));
						
						isCall = true;
					}
					
					if(!isCall){	
						index = items[1].indexOf("已使用WLAN时长");
						if (index != -1) {
							int next = items[1].indexOf("分钟");
							wlanUse = items[1].substring(index + 9, next);
						}
		
						index = items[2].indexOf("剩余WLAN时长");
						if (index != -1) {
							int next = items[2].indexOf("分钟", index + 8);
							wlanLave = items[2].substring(index + 8, next);
						}
						
						data.put("wlanUse", wlanUse);
						data.put("wlanLave", wlanLave);
						
						flowUseCount += DownloadUtils.toInt(wlanUse);
						flowLaveCount += DownloadUtils.toInt(wlanLave);

						data.put("wlanTotal", DownloadUtils.toInt(wlanUse) + DownloadUtils.toInt(wlanLave));
						flowList.add(new JSONObject(data));
					}
				}
			}
			
			// Summary keys appear only for kinds with at least one bundle, so a message with only
			// WLAN has no call keys.
			if(callList.size() > 0){
				map.put("callTotal", callUseCount + callLaveCount);
				map.put("callUse", callUseCount);
				map.put("callLave", callLaveCount);
				
				map.put("callList", new JSONArray(callList));
			}
			
			if(flowList.size() > 0){
				map.put("wlanTotal", flowUseCount + flowLaveCount);
				map.put("wlanUse", flowUseCount);
				map.put("wlanLave", flowLaveCount);
				
				map.put("wlanList", new JSONArray(flowList));
			}
	
			usage = new JSONObject(map);
		}
		
		return usage;
	}

	/**
	 * Lists monthly value-added services between the "业务：" marker and the "回复" prompt. Entries are
	 * found by their ordinal tokens and end at a full-width semicolon. count includes every entry
	 * found, even those past the prompt. Entries marked free, priced at zero, or without a price
	 * part add to freeCount.
	 */
	public JSONObject parseValueAddedServices(String source) {
		JSONObject usage = null;
		int index = source.indexOf("包月增值业务有：");
		if (index != -1) {
			int next = source.indexOf("业务：", index);
			if (next != -1) {
				Map<String, Object> info = new HashMap<String, Object>();
				List<JSONObject> list = new ArrayList<JSONObject>();

				// Entries ending at or after this position are counted but not listed, and the end
				// of the text is the limit when the prompt is absent.
				int maxValue = source.indexOf("回复“业务序号”");
				if (maxValue == -1) {
					maxValue = source.length();
				}

				// 找到所有业务序号
				List<String> indexs = DownloadUtils.findAllMatches(source,
						"\\d{1,2}，");
				if (indexs != null && indexs.size() > 0) {
					String findStr = indexs.get(0);

					// Each token is searched after the previous entry's end, so tokens and entries
					// advance together through indexInfo.
					int nextStr = source.indexOf(findStr, next);
					int count = 0, freeCount = 0;
					int indexInfo = 0;

					while (nextStr != -1) {
						int endStr = source.indexOf("；", nextStr);

						if (endStr != -1) {
							next = nextStr + findStr.length();
							count++;

							// 判断结束位置是否在回复提示之前
							if (endStr < maxValue) {
								String content = source.substring(next, endStr);

								String[] items = content.split("，");
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("index", count);
								if (items.length == 2) {
									// 判断是否免费
									if (items[1].contains("免费")) {
										// A free service gets value "0". Otherwise the first price
										// with the yuan suffix is kept without the suffix, so
										// "每月5元" gives "5".
										items[1] = "0";
									} else {
										items[1] = DownloadUtils
												.findFirstMatch(items[1],
														"\\d+(\\.\\d+)*元");

										if (items[1] != null) {
											items[1] = items[1].replace("元", "");
										}
									}

									item.put("name", items[0]);
									item.put("value", items[1]);

									if (items[1] != null
											&& (items[1].equals("0") || items[1]
													.equals("0.00"))) {
										freeCount++;
									}
								} else {
									item.put("name", items[0]);
									item.put("value", "");

									freeCount++;
								}
								
								// This overrides the count-based index set above with the number
								// from the matched token.
								String value = DownloadUtils.findFirstMatch(indexs.get(indexInfo), "\\d+");
								item.put("index",DownloadUtils.toInt(value));

								list.add(new JSONObject(item));
							}

							indexInfo++;
							if(indexInfo < indexs.size()){
								findStr = indexs.get(indexInfo);							
								nextStr = source.indexOf(findStr, endStr);
							}else{
								nextStr = -1;
							}
						} else {
							nextStr = -1;
						}
					}

					info.put("total", count);
					info.put("free", freeCount);
					info.put("bizs", new JSONArray(list));

					usage = new JSONObject(info);
				}
			}
		} else if (source.indexOf("您未使用其他包月类增值业务") != -1) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("total", 0);
			info.put("free", 0);
			info.put("bizs", null);

			usage = new JSONObject(info);
		}
		
		return usage;
	}

	/**
	 * Takes the score text between the marker and the next "分", or the next "M值" when "分" does not
	 * follow.
	 */
	public JSONObject parseScore(String source) {
		JSONObject usage = null;
		int index = source.indexOf("可兑换积分共");
		if (index != -1) {
			Map<String, Object> info = new HashMap<String, Object>();
			int next = source.indexOf("分", index + 6);
			if (next == -1) {
				next = source.indexOf("M值", index + 6);
			}
			
			String value = source.substring(index + 6, next);
			info.put("score", value);

			usage = new JSONObject(info);
		}
		
		return usage;
	}
}

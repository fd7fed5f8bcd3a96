/*
 * Turns the Chinese reply texts of a mobile carrier's SMS query service into org.json objects, one
 * public method per kind of reply: tariff, bill, monthly bill, balance, fee used so far, data
 * usage, call/SMS/WLAN packages, monthly value-added services and points. Each method finds fixed
 * keyword markers with indexOf and cuts out the text between them. Most methods return null when
 * their marker is missing, so callers can try each parser on a message in turn; parseScore instead
 * always returns an object. The constructor sets the only shared state, which no call changes.
 */
package com.ixrara.ixnovia.bill;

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

public class BillParser17 {

	/**
	 * Brand words looked for inside a tariff name; they are checked in this order and the first
	 * one found is used.
	 */
	private String[] brandNames = null;
	
	/**
	 * Matches 1-5 digits, a dot, 1-2 decimals and the unit 元, so "话费7.02元" yields "7.02元" with the
	 * unit, while a whole amount such as "7元" does not match.
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{1,2}元");
	
	/**
	 * Used only by parseDataUsage; it writes two decimals, so 3.5 becomes "3.50".
	 */
	private DecimalFormat decimalFormat = null;
	
	public BillParser17() {
		this.brandNames = new String[]{"全球通", "动感地带", "神州行"};
		this.decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * 从字符串中取出金额信息
	 * @param text
	 */
	private String extractAmount(String text) {
		// Returns the first regex match, including its 元, or null when text is null or has no
		// match.
		String amount = null;
		if (text != null) {
			Matcher matcher = this.amountPattern.matcher(text);
			if (matcher.find()) {
				amount = matcher.group();
			}
		}
		return amount;
	}
	
	/**
	 * 解释资费套餐
	 * @param text
	 * @return
	 */
	public JSONObject parseTariff(String text) {
		JSONObject result = null;

		// text must not be null, here and in every parse method, because indexOf is called on it
		// straight away.
		int posi_1 = text.indexOf("您正在使用的套餐(产品)是");
		if (posi_1 != -1) {
			String name = null;
			
			Map<String, Object> info = new HashMap<String, Object>();
			
			int posi_2 = text.indexOf(":", posi_1);
			if (posi_2 != -1) {
				// The marker is 13 characters long, so the name runs from just after it up to the
				// first ASCII ":" after it; a full-width colon does not end the name.
				name = text.substring(posi_1 + 13, posi_2);
				
				info.put("tariffName", name);
				
				// Everything after that colon, up to the end of the message, is kept as the tariff
				// description.
				info.put("tariffInfo", text.substring(posi_2 + 1));
				
				if (name != null) {
					// baseName is set only when a brand word is part of the name; otherwise the
					// key is absent.
					for (String brandName : this.brandNames) {
						if (name.indexOf(brandName) != -1) {
							info.put("baseName", brandName);
							break;
						}
					}
				}
			}

			// If there is no colon, an empty object is still returned, not null.
			result = new JSONObject(info);
		}
		
		return result;
	}
	
	/**
	 * 解释账单
	 * @param text
	 * @return
	 */
	public JSONObject parseBill(String text, int nowYear, int nowMonth) {
		JSONObject result = null;

		if (text.indexOf("本期短信账单如下") != -1) {
			StringBuilder beginText = new StringBuilder();
			// A month below 10 gets a leading zero, so month 3 builds the year followed by "年03月",
			// and the end text becomes "截止03月".
			beginText.append(nowYear).append("年").append(nowMonth < 10 ? "0" + nowMonth : nowMonth).append("月");
			StringBuilder endText = new StringBuilder("截止");
			endText.append(nowMonth < 10 ? "0" + nowMonth : nowMonth).append("月");
			
			// The bill for the current month must be present and the "截止MM月" phrase must be
			// absent; replies that contain it are left to parseMonthlyBill, which requires it.
			// Otherwise the result stays null.
			if (text.indexOf(beginText.toString()) != -1 && text.indexOf(endText.toString()) == -1) {
				Map<String, Object> info = new HashMap<String, Object>();
				
				// "费用合计" is 4 characters long, so the total is the text between it and the next 元;
				// in "费用合计7.02元" the total is "7.02".
				int beginPosi = text.indexOf("费用合计");
				if (beginPosi != -1) {
					String total = null;
					
					int endPosi = text.indexOf("元", beginPosi);
					if (endPosi != -1) {
						// <费用合计>7.02元。
						total = text.substring(beginPosi + 4, endPosi);
						
						info.put("total", total);
					}
					
					// If no 元 was found, endPosi is -1 and indexOf then searches from the start of
					// the text. The "。" must come within 3 characters after the 元, as in "7.02元。",
					// before any detail lines are read.
					int endPosi_1 = text.indexOf("。", endPosi);
					if (endPosi_1 != -1 && endPosi_1 - endPosi < 4) {
						int endPosi_2 = text.indexOf("查询余额请编辑", endPosi_1);
						// The detail section runs from after that "。" to "查询余额请编辑", or to the end
						// of the text when that phrase is missing.
						String subText = text.substring(endPosi_1 + 1, endPosi_2 == -1 ? text.length() : endPosi_2);
						
						subText = subText.replace("\n", "");
						// 去掉【】符号
						subText = subText.replace("【", "");
						subText = subText.replace("】", "");
						
						// Detail entries are separated by full-width commas.
						String[] subTexts = subText.split("，");
						
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						Map<String, Object> its = null;
						for (int i = 0; i < subTexts.length; i++) {
							// 记录明细格式为：名称<数字>元
							// 删除名称后面的空格
							subText = subTexts[i];
							
							String name = null;
							
							// In this method the value keeps its 元. The name is the text before
							// the amount, with spaces removed.
							String value = this.extractAmount(subText);
							
							if (value != null) {
								name = subText.substring(0, subText.indexOf(value));
								if (name != null) {
									name = name.replace(" ", "");
								}
								
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("name", name);
								item.put("value", value);

								// An entry whose name has an ASCII ":" becomes a child of the
								// latest top-level entry. For example, "通话费5.00元，本地:3.00元" gives
								// parent 通话费 with value "5.00元" and child 本地 with value "3.00元".
								// Children that come before any parent are dropped.
								if (name.indexOf(":") != -1) {
									if (its != null) {
										item.put("name", name.replace(":", "").replace("其中：", ""));
										
										@SuppressWarnings("unchecked")
										List<JSONObject> list_its = (List<JSONObject>)its.get("items");
										if (list_its == null) {
											list_its = new ArrayList<JSONObject>();
											its.put("items", list_its);
										}
										list_its.add(new JSONObject(item));
									}
								} else {
									// Every entry without a colon is a top-level item and the
									// parent of the colon entries that follow it.
									its = item;
									list.add(item);
								}
							}
						}

						List<JSONObject> items = new ArrayList<JSONObject>();
						JSONObject item = null;
						// Second pass: each parent's list of children is turned into a JSONArray
						// before the parent is wrapped.
						for (Map<String, Object> m : list) {
							@SuppressWarnings("unchecked")
							List<JSONObject> list_its = (List<JSONObject>)m.get("items");
							if (list_its != null) {
								JSONArray array = new JSONArray(list_its);
								
								m.put("items", array);
							}
							item = new JSONObject(m);
							items.add(item);
						}
						
						info.put("items", new JSONArray(items));
					}
				}
				
				// If "费用合计" is missing, info stays empty and an empty object is returned.
				result = new JSONObject(info);
			}
		} else if (text.indexOf("暂无账单信息") != -1) {
			// 暂无账单信息
			Map<String, Object> info = new HashMap<String, Object>();
			
			// The no-bill message gives a total of "0.0" and no items.
			info.put("total", "0.0");
			
			result = new JSONObject(info);
		}
		
		return result;
	}
	
	/**
	 * 解释余额
	 * @param text
	 * @return
	 */
	public JSONObject parseBalance(String text) {
		JSONObject result = null;

		/**
		 * 样例1-存在全部数据
		 */
		// 您的可用余额为0.12元。专用余额为10.12元。待返还余额为0.40元。 
		/**
		 * 样例2-存在部分数据
		 */
		// 您的可用余额为0.12元。欠费金额为0.10元。 
		

		int beginPosi = text.indexOf("可用余额为");
		// The label "可用余额为" is 5 characters long. The normal balance is required; every other
		// field is optional.
		if (beginPosi != -1) {
			// 符合标准定义
			String yueStr = null;
			
			Map<String, Object> info = new HashMap<String, Object>();
			
			List<JSONObject> list = new ArrayList<JSONObject>();
			Map<String, Object> item = null;
			
			int endPosi = text.indexOf("元", beginPosi);
			if (endPosi != -1) {
				// The value has no unit, so sample 1 gives "0.12".
				yueStr = text.substring(beginPosi + 5, endPosi);
				
				info.put("balance", yueStr);
				
				item = new HashMap<String, Object>();
				item.put("name", "普通余额");
				//<余额信息>0.12元<
				item.put("value", yueStr);
				list.add(new JSONObject(item));
			}
			
			// Each optional label is searched from the start of the whole text, so the order of
			// the sentences does not matter. The code assumes a 元 follows each label it finds.
			beginPosi = text.indexOf("专用余额为");
			if (beginPosi != -1) {
				endPosi = text.indexOf("元", beginPosi);
				//<专用余额>10.12元。
				item = new HashMap<String, Object>();
				item.put("name", "专用余额");
				item.put("value", text.substring(beginPosi + 5, endPosi));
				list.add(new JSONObject(item));
			}
			
			beginPosi = text.indexOf("待返还余额为");
			if (beginPosi != -1) {
				endPosi = text.indexOf("元", beginPosi);
				//<待返还余额>0.40元。
				item = new HashMap<String, Object>();
				item.put("name", "待返还余额");
				// "待返还余额为" is 6 characters long, hence the offset of 6.
				item.put("value", text.substring(beginPosi + 6, endPosi));
				list.add(new JSONObject(item));
			}
			
			beginPosi = text.indexOf("欠费金额为");
			if (beginPosi != -1) {
				endPosi = text.indexOf("元", beginPosi);
				//<欠费金额>0.10元。
				item = new HashMap<String, Object>();
				item.put("name", "欠费金额");
				item.put("value", text.substring(beginPosi + 5, endPosi));
				list.add(new JSONObject(item));
			}
			
			// Items come in a fixed order: normal, special, to-be-refunded, arrears, each only
			// when present. Sample 2 gives two items.
			JSONArray array = new JSONArray(list);
			
			info.put("items", array);
			
			result = new JSONObject(info);
		}
		
		return result;
	}
	
	/**
	 * 解释月账单
	 * @param text
	 * @return
	 */
	public JSONObject parseMonthlyBill(String text, int year, int month) {
		JSONObject result = null;
		
		// 账单包含日期
		if (year > 0) {
			if (text.indexOf("本期短信账单如下") != -1) {
				StringBuilder beginText = new StringBuilder();
				beginText.append(year).append("年").append(month < 10 ? "0" + month : month).append("月");
				StringBuilder endText = new StringBuilder("截止");
				endText.append(month < 10 ? "0" + month : month).append("月");
				
				// Both the bill heading and the "截止MM月" phrase are required, the opposite of
				// parseBill.
				if (text.indexOf(beginText.toString()) != -1 && text.indexOf(endText.toString()) != -1) {
					Map<String, Object> info = new HashMap<String, Object>();
										
					int beginPosi = text.indexOf("费用合计");
					if (beginPosi != -1) {
						// substring(4) removes the first four characters, so with a four-digit
						// year only "03月" is left.
						info.put("month", beginText.toString().substring(4));
						info.put("year_int", year);
						info.put("month_int", month);
						
						String total = null;
						
						int endPosi = text.indexOf("元", beginPosi);
						if (endPosi != -1) {
							total = text.substring(beginPosi + 4, endPosi);
							
							info.put("total", total);
						}
						
						// Starts searching at the total's "元". Unlike parseBill,
						// no result is built unless a "。" is found.
						int endPosi_1 = text.indexOf("。", endPosi);
						if (endPosi_1 != -1) {
							int endPosi_2 = text.indexOf("查询余额请编辑", endPosi_1);
							
							String subText = text.substring(endPosi_1 + 1, endPosi_2 == -1 ? text.length() : endPosi_2);
							
							subText = subText.replace("\n", "");
							// 去掉【】符号
							subText = subText.replace("【", "");
							subText = subText.replace("】", "");
							
							String[] subTexts = subText.split("，");
							
							Map<String, Object> its = null;

							List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < subTexts.length; i++) {
								// 记录明细格式为：名称<数字>元
								// 删除名称后面的空格
								subText = subTexts[i];
								
								String name = null, value = this.extractAmount(subText);
								
								if (value != null) {
									name = subText.substring(0, subText.indexOf(value));
									if (name != null) {
										name = name.replace(" ", "");
									}

									// 去掉元单位
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("name", name);
									// Unlike parseBill, the 元 unit is stripped here, so "3.00元" is
									// stored as "3.00".
									item.put("value", value.replace("元", ""));

									if (name.indexOf(":") != -1) {
										if (its != null) {
											item.put("name", name.replace(":", "").replace("其中：", ""));
											
											@SuppressWarnings("unchecked")
											List<JSONObject> list_its = (List<JSONObject>)its.get("items");
											if (list_its == null) {
												list_its = new ArrayList<JSONObject>();
												its.put("items", list_its);
											}
											list_its.add(new JSONObject(item));
										}
									} else {
										its = item;
										list.add(item);
									}
								}
							}

							List<JSONObject> items = new ArrayList<JSONObject>();
							JSONObject item = null;
							for (Map<String, Object> m : list) {
								@SuppressWarnings("unchecked")
								List<JSONObject> list_its = (List<JSONObject>)m.get("items");
								if (list_its != null) {
									JSONArray array = new JSONArray(list_its);
									
									m.put("items", array);
								}
								item = new JSONObject(m);
								items.add(item);
							}
							
							info.put("items", new JSONArray(items));

							result = new JSONObject(info);
						}
					}
				}
			} else if (text.indexOf("暂无账单信息") != -1) {
				// 暂无账单信息
				Map<String, Object> info = new HashMap<String, Object>();
				
				info.put("total", "0.0");
				
				result = new JSONObject(info);
			}
		}
		
		return result;
	}
	
	/**
	 * 本期话费
	 *
	 * @param text
	 * @return
	 */
	public JSONObject parseUsedFee(String text) {
		JSONObject result = null;

		int beginPosi = text.indexOf("本帐期累计话费为");
		// 关键字长度，用于定位金额起始位置
		int offset = 8;

		if (beginPosi == -1) {
			// Fallback wording for the running fee. For example, "已产生消费12.30元" gives use "12.30".
			beginPosi = text.indexOf("已产生消费");
			offset = 5;
		}

		if (beginPosi != -1) {
			int endPosi = text.indexOf("元", beginPosi);
			if (endPosi != -1) {
				Map<String, Object> item = new HashMap<String, Object>();
				
				item.put("use", text.substring(beginPosi + offset, endPosi));
				
				result = new JSONObject(item);
			}
		}

		return result;
	}
	
	/**
	 * 查询上网流量信息，返回流量信息
	 * @param text
	 * @return
	 */
	public JSONObject parseDataUsage(String text) {
		JSONObject result = null;
		
		int posi = text.indexOf("您本账期移动数据流量已使用");
		// The messages for no data package are checked first and win even if the usage marker is
		// also present; they give an empty object.
		if (text.indexOf("目前尚未开通流量套餐包和加油包") != -1 || text.indexOf("您目前没有申请套餐包的记录") != -1) {
			// 无流量套餐情况
			result = new JSONObject();
		} else if (posi != -1) {
			Map<String, Object> info = new HashMap<String, Object>();
			
			// Newlines are removed so that fields broken across lines join up. The section markers
			// are then looked up again in the new text.
			text = text.replace("\n", "");
			
			posi = text.indexOf("使用情况如下:");
			if (posi != -1) {
				int posi_end = text.indexOf("具体以月结账单为准");
				if (posi_end != -1) {
					List<JSONObject> list = new ArrayList<JSONObject>();
					
					// "使用情况如下:" is 7 characters long; the section up to "具体以月结账单为准" is split into
					// entries on full-width semicolons.
					String[] items = text.substring(posi + 7, posi_end).split("；");
					if (items != null && items.length > 0) {
						Map<String, Object> item = null;
						
						String nt = null;
						
						for (String itemX : items) {
							nt = itemX;
							
							// The for-each loop already holds the array it started with, so
							// reusing items here does not change which entries are visited. Only
							// entries with exactly one full-width colon are kept.
							items = nt.split("：");
							
							if (items != null && items.length == 2) {
								item = new HashMap<String, Object>();
								// The first two characters of the label are dropped to form the
								// name.
								item.put("name", items[0].substring(2));
								
								int posi_begin = items[1].indexOf("包含流量");
								if (posi_begin != -1) {
									int posi_end_x = items[1].indexOf("M", posi_begin);
									if (posi_end_x != -1) {
										item.put("netTotal", this.decimalFormat.format(DownloadUtils.toDouble(items[1].substring(posi_begin + 4, posi_end_x))));
									}
								}
								
								posi_begin = items[1].indexOf("已使用流量");
								if (posi_begin != -1) {
									int posi_end_x = items[1].indexOf("M", posi_begin);
									if (posi_end_x != -1) {
										item.put("netUse", this.decimalFormat.format(DownloadUtils.toDouble(items[1].substring(posi_begin + 5, posi_end_x))));
									}
								}
								
								posi_begin = items[1].indexOf("剩余流量");
								if (posi_begin != -1) {
									int posi_end_x = items[1].indexOf("M", posi_begin);
									if (posi_end_x != -1) {
										item.put("netLave", this.decimalFormat.format(DownloadUtils.toDouble(items[1].substring(posi_begin + 4, posi_end_x))));
									}
								}
								
								list.add(new JSONObject(item));
							}
						}
					}
					
					if (list.size() > 0) {
						// Each key is summed over all entries, with 0 for a missing key, and
						// written back under the same key. For example, netTotal values "100.00"
						// and "50.00" add up to "150.00".
						double total = 0, use = 0, lave = 0;
						
						for (JSONObject its : list) {
							use += its.optDouble("netTotal", 0);
							lave += its.optDouble("netUse", 0);
							total += its.optDouble("netLave", 0);
						}
						
						info.put("netTotal", this.decimalFormat.format(use));
						info.put("netUse", this.decimalFormat.format(lave));
						info.put("netLave", this.decimalFormat.format(total));
						
						info.put("netList", new JSONArray(list));
					}
				}
			}
			
			// If either section marker is missing, info stays empty and an empty object is
			// returned.
			result = new JSONObject(info);
		}

		return result;
	}
	
	/**
	 * 解释语音、短信、WLAN套餐
	 * @param text
	 * @return
	 */
	public JSONObject parseComboInfo(String text) {
		JSONObject result = null;

		int posi_1 = text.indexOf("条资费套餐信息:");
		if (posi_1 != -1) {
			Map<String, Object> item = new HashMap<String, Object>();
			
			List<JSONObject> smsList = new ArrayList<JSONObject>(), callList = new ArrayList<JSONObject>(), wlanList = new ArrayList<JSONObject>();
			int begin, end, posi;
			
			// Package entries are bracketed as "[...]". If no "[" follows the marker, begin is -1,
			// so the "、" search starts at the beginning of the text.
			begin = text.indexOf("[", posi_1);
			if (begin == -1) {
				begin = text.indexOf("、", begin);
			}
			while (begin != -1) {
				end = text.indexOf("]", begin);
				if (end != -1) {
					String tag = null;
					
					String subText = text.substring(begin + 1, end);
					
					// Type is decided in priority order: WLAN first, then 分钟 (calls), then 条
					// (SMS). Entries that match none of these are skipped.
					posi = subText.indexOf("WLAN");
					if (posi != -1) {
						tag = "wlan";
					} else {
						posi = subText.indexOf("分钟");
						if (posi != -1) {
							tag = "call";
						} else {
							posi = subText.indexOf("条");
							if (posi != -1) {
								tag = "sms";
							}
						}
					}
					
					if (tag != null) {
						Map<String, Object> info = new HashMap<String, Object>();
						
						// Only entries with 4 or 5 ASCII-comma fields are used. With 5 fields, the
						// name is the text after ":" in the first field; with 4, the first field
						// is the whole name.
						String[] subTexts = subText.split(",");
						if (subTexts != null && (subTexts.length == 5 || subTexts.length == 4)) {
							if (subTexts.length == 5) {
								posi = subTexts[0].indexOf(":");
								if (posi != -1) {
									info.put("name", subTexts[0].substring(posi + 1));
								}
							} else {
								info.put("name", subTexts[0]);
							}
							
							int total = 0, lave = 0;
							
							// The remaining fields are "label:amount". 套餐总量 sets total and 剩余 sets
							// lave; units are stripped and the int cast drops decimals, so an
							// amount read as 1.5 becomes 1.
							for (int i = 1; i < subTexts.length; i++) {
								String[] moreText = subTexts[i].split(":");
								
								if (moreText != null && moreText.length == 2) {
									String name = moreText[0];
									
									posi = name.indexOf("套餐总量");
									if (posi != -1) {
										String amount = moreText[1].replace("M", "").replace("G", "").replace("条", "").replace("分钟", "").replace("分", "");
										
										total = (int)DownloadUtils.toDouble(amount);
									} else {
										posi = name.indexOf("剩余");
										if (posi != -1) {
											String amount = moreText[1].replace("M", "").replace("G", "").replace("条", "").replace("分钟", "").replace("分", "");
											
											lave = (int)DownloadUtils.toDouble(amount);
										}
									}
								}
							}

							// 可用量字段定义
							info.put(tag + "Total", total);
							info.put(tag + "Lave", lave);
							
							// For example, total 100 and lave 30 give use 70. A negative result is
							// clamped to 0.
							int use = total - lave;
							if (use < 0) {
								// 防止出现计算异常
								use = 0;
							}
							
							info.put(tag + "Use", use);
							
							if (tag.equals("sms")) {
								smsList.add(new JSONObject(info));
							} else if (tag.equals("call")) {
								callList.add(new JSONObject(info));
							} else {
								wlanList.add(new JSONObject(info));
							}
							
							// The first package of a type gives its name; a second one of the same
							// type replaces the name with "总可用量".
							if (item.get(tag + "Name") == null) {
								item.put(tag + "Name", info.get("name"));
							} else {
								// 同类套餐有多个时显示为总可用量
								item.put(tag + "Name", "总可用量");
							}
							
							// The summary keeps running sums per type. Only Integer values are
							// ever stored under these keys, so the casts hold.
							Integer _total = (Integer)item.get(tag + "Total");
							if (_total == null) {
								_total = 0;
							}
							_total += total;
							item.put(tag + "Total", _total);
							
							Integer _lave = (Integer)item.get(tag + "Lave");
							if (_lave == null) {
								_lave = 0;
							}
							_lave += lave;
							item.put(tag + "Lave", _lave);
							
							Integer _use = (Integer)item.get(tag + "Use");
							if (_use == null) {
								_use = 0;
							}
							_use += use;
							// 已用量累加计算
							item.put(tag + "Use", _use);
						}
					}
				}
				
				// The next entry is searched from just after the current start, so every "[" is
				// visited once and the loop ends when none is left.
				begin = text.indexOf("[", begin + 1);
			}
			
			if (smsList.size() > 0) {
				item.put("smsList", new JSONArray(smsList));
			}
			
			if (callList.size() > 0) {
				item.put("callList", new JSONArray(callList));
			}
			
			// The unit key "M" is added only when at least one WLAN package was found.
			if (wlanList.size() > 0) {
				// 加M字段
				item.put("wlanUnit", "M");
				item.put("wlanList", new JSONArray(wlanList));
			}
			
			result = new JSONObject(item);
		} else if (text.indexOf("您目前没有申请套餐包的记录") != -1) {
			result = new JSONObject();
		}

		return result;
	}
	
	/**
	 * 解释增值业务服务包
	 * @param text
	 * @return
	 */
	public JSONObject parseValueAddedServices(String text) {
		JSONObject result = null;

		// 套餐外包月增值业务有：<周期>沟通类：校讯通___元/月(不可退订)报时台___元/月1、天猫购物概念版___／月回复“业务序号”取消对应业务
		int beginPosi = text.indexOf("套餐外包月增值业务有：");
		// count is the number of services that were parsed; free is how many of them cost exactly
		// "0" or "0.00".
		int count = 0, free = 0;
		
		if (beginPosi != -1) {
			// Newlines and the two notes in brackets are removed before the section is cut, so
			// they never reach names or values.
			text = text.replace("\n", "");
			text = text.replace("（注册提供）", "");
			text = text.replace("(不可退订)", "");
			
			Map<String, Object> item = new HashMap<String, Object>();
			List<JSONObject> bizs = new ArrayList<JSONObject>();
			
			int endPosi = text.indexOf("回复“业务序号”取消对应业务");
			if (endPosi != -1) {
				// The marker "套餐外包月增值业务有：" is 11 characters long; the section ends at the cancel
				// instruction and is split on full-width semicolons.
				String subText = text.substring(beginPosi + 11, endPosi);
				
				if (subText != null && subText.length() > 0) {
					String[] bis = subText.split("；");
					
					Map<String, Object> bizItem = null;
					
					for (String biz : bis) {
						if (biz.trim().length() > 0) {
							int noPosi = biz.indexOf("、");
							if (noPosi != -1) {
								bizItem = new HashMap<String, Object>();
								// Takes the run of digits before "、", so "12、" yields "12".
								int noStart = noPosi - 1;
								while (noStart > 0 && Character.isDigit(biz.charAt(noStart)) && Character.isDigit(biz.charAt(noStart - 1))) {
									noStart--;
								}
								bizItem.put("index", biz.substring(noStart, noPosi));
								
								// The name lies between "、" and the next ASCII comma. Entries
								// without a comma are neither counted nor listed.
								int posi = biz.indexOf(",", noPosi);
								if (posi != -1) {
									count++;
									
									bizItem.put("name", biz.substring(noPosi + 1, posi));
									
									// The price has "元/月" or "元" removed. Only the exact strings
									// "0" and "0.00" count as free, so "0.0" does not.
									String value = biz.substring(posi + 1).replace("元/月", "").replace("元", "");
									bizItem.put("value", value);
									
									if (value != null && (value.equals("0") || value.equals("0.00"))) {
										free++;
									}
									
									bizs.add(new JSONObject(bizItem));
								}
							}
						}
					}
				}
			}
			
			item.put("total", count);
			item.put("free", free);
			item.put("bizs", new JSONArray(bizs));
			
			result = new JSONObject(item);
		} else if (text.indexOf("套餐内没有捆绑包月类增值业务") != -1) {
			// 套餐内没有捆绑包月类增值业务
			Map<String, Object> item = new HashMap<String, Object>();
			
			// Both no-service messages give zero counts.
			item.put("total", 0);
			item.put("free", 0);
			item.put("bizs", null);
			
			result = new JSONObject(item);
		} else if (text.indexOf("您未使用其他包月类增值业务") != -1) {
			// 您未使用其他包月类增值业务
			Map<String, Object> item = new HashMap<String, Object>();
			
			item.put("total", 0);
			item.put("free", 0);
			item.put("bizs", null);
			
			result = new JSONObject(item);
		}

		return result;
	}

	/**
	 * 解释积分信息
	 * 处理积分的兑换信息，说明可兑换的积分数量
	 * @param text
	 * @return
	 */
	public JSONObject parseScore(String text) {
		int posi = text.indexOf("积分余额为");
		Map<String, Object> item = new HashMap<String, Object>();
		
		if (posi != -1){
			// The search for 分 starts at the last character of "积分余额为", which skips the 分 inside
			// the marker itself. The score is the text up to the next 分, so "积分余额为1200分" gives
			// "1200".
			int posi_d = text.indexOf("分", posi + 4);
			item.put("score", text.substring(posi + 5, posi_d));
		} else if (text.indexOf("可兑换积分为") != -1) {
			posi = text.indexOf("可兑换积分为");
			// "可兑换积分为" is 6 characters long. The code assumes a 分 follows the number here as well.
			item.put("score", text.substring(posi + 6, text.indexOf("分", posi + 6)));
		}
		// The result is never null; it is an empty object when neither phrase is present.
		return new JSONObject(item);
	}

}

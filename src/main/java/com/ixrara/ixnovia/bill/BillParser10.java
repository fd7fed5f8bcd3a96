/*
 * Turns the text of carrier reply SMS messages into JSONObject results, one public parse method
 * per kind of query: tariff plan, monthly bill, balance, fee detail, data packages, SMS quota,
 * monthly add-on services and points. Each method finds fixed Chinese marker phrases with indexOf
 * and cuts out the text between a marker and the next unit character such as 元, so a value's start
 * offset is the marker's index plus the marker's character length. Most return null when the
 * expected markers are absent and an empty object when the reply says there is nothing to report.
 * The only shared state is set in the constructor and never changed afterwards: the brand list,
 * two regex patterns and a two-decimal formatter.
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
 * 
 * 解析查询短信的回复内容
 *
 */
public class BillParser10{
	/**
	 * Brand names checked in this order by parseTariff; the first one contained in the plan name
	 * wins.
	 */
	private String[] baseNames = null;
	/**
	 * Matches 1 to 5 digits, an optional fraction of exactly two digits, then a unit: G, M,
	 * minutes or messages.
	 */
	private Pattern unitPattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}(G|M|分钟|条)");
	private Pattern numberPattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}");
	/**
	 * Formats to two decimals; used for G-to-M conversion and for the flow sums and differences.
	 */
	private DecimalFormat moneyFormat;
	
	public BillParser10() {
		super();
		this.baseNames = new String[] {"全球通", "动感地带", "神州行"};
		this.moneyFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * 从文本中抽取数量
	 */
	private String extractAmount(String text) {
		String ret = null;
		if(text == null) return ret;
		Matcher m = unitPattern.matcher(text);
		if(m.find()) {
			ret = m.group();
			if(ret.indexOf("G") != -1) {
				// Only G values go through the formatter, so they gain two decimals while M,
				// minute and message values keep their original digits.
				ret = moneyFormat.format(Double.parseDouble(ret.replace("G", "")) * 1024); // "G"->"M"
			} else if(ret.indexOf("M") != -1) {
				ret = ret.replace("M", "");
			} else if(ret.indexOf("分钟") != -1) {
				ret = ret.replace("分钟", "");
			} else if(ret.indexOf("条") != -1) {
				ret = ret.replace("条", "");
			}
		}
		return ret;
	}
	
	/**
	 * 从文本中找数字
	 */
	private String findNumber(String text) {
		String ret = null;
		if(text == null) return ret;
		Matcher m = numberPattern.matcher(text);
		if(m.find()) {
			ret = m.group();
		}
		return ret;
	}
	
	/**
	 * Returns the plan name and, when one matches, the base brand; an empty object means the reply
	 * says there is no bill, and null means an unrecognised reply or a bill without the plan
	 * marker.
	 */
	public JSONObject parseTariff(String sms) {
		JSONObject ret = null;
		if(sms.indexOf("帐单如下") != -1) { // 资费信息
			int tmpIdx1 = 0;
			int tmpIdx2 = 0;
			String tariffName = null;
			Map<String, Object> data = new HashMap<String, Object>();
			tmpIdx1 = sms.indexOf("资费套餐为:");
			if(tmpIdx1 != -1) {
				tmpIdx2 = sms.indexOf(",", tmpIdx1);
				if(tmpIdx2 != -1) {
					// The offset of 6 skips the marker "资费套餐为:"; the name runs up to the next
					// ASCII comma.
					tariffName = sms.substring(tmpIdx1 + 6, tmpIdx2);
					data.put("tariffName", tariffName);
					// 判断是什么套餐
					if(tariffName != null) {
						for(String base : baseNames) {
							if(tariffName.indexOf(base) != -1) {
								data.put("baseName", base);
								break;
							}
						}
					}
					ret = new JSONObject(data);
				}
			}
		} else if(sms.indexOf("没有您要查询的帐单信息") != -1) { // 无资费信息
			ret = new JSONObject();
		}
		return ret;
	}
	
	/**
	 * A month of 5 in 2013 is labelled "2013年05月"; the year and month are also stored as ints. A
	 * year of 0 or less, or a reply matching neither branch, gives null.
	 */
	public JSONObject parseMonthBill(String sms, int year, int month) {
		JSONObject ret = null;
		if(year > 0) {
			Map<String, Object> data = new HashMap<String, Object>();
			StringBuffer sb = new StringBuffer();
			String[] tmpAry = null;
			sb.append(year).append("年").append(month < 10 ? "0" + month : month).append("月");
			data.put("month", sb.toString());
			data.put("year_int", year);
			data.put("month_int", month);
			
			if(sms.indexOf("没有您要查询的帐单信息") != -1) {
				data.put("errmsg", sms);
				ret = new JSONObject(data);
			} else if(sms.indexOf("帐单如下") != - 1 && sms.indexOf("最低消费") != -1 
					&& sms.indexOf("代收费业务费用") != -1 && sms.indexOf("本月应收合计") != -1) {
				int tmpIdx1 = 0;
				int tmpIdx2 = 0;
				List<JSONObject> items = new ArrayList<JSONObject>();
				JSONObject item = null;
				Map<String, Object> tmpHash = null;
				// ASCII commas become full-width ones so that the item split further down uses a
				// single separator.
				sms = sms.replace(",", "，");
				sms = sms.replace("(2/4)", "").replace("(3/4)", ""); // 去掉分页标记
				// 按"jxbiz"分段
				String[] segs = sms.split("jxbiz");
				for(String seg : segs) {
					// The plan and fixed fees segment gives one item; the 7 skips the marker
					// itself, and the value runs up to the next 元.
					tmpIdx1 = seg.indexOf("套餐及固定费用");
					if(tmpIdx1 != - 1) {
						tmpIdx2 = seg.indexOf("元", tmpIdx1);
						if(tmpIdx2 != -1) {
							tmpHash = new HashMap<String, Object>();
							tmpHash.put("name", "套餐及固定费用");
							tmpIdx1 += 7;
							tmpHash.put("value", seg.substring(tmpIdx1, tmpIdx2));
							item = new JSONObject(tmpHash);
							items.add(item);
						}
						continue;
					}
					// The amount-due segment sets the top-level total, not an item; the 6 skips
					// the marker.
					tmpIdx1 = seg.indexOf("本月应收合计");
					if(tmpIdx1 != -1) {
						tmpIdx2 = seg.indexOf("元", tmpIdx1);
						if(tmpIdx2 != -1) {
							tmpIdx1 += 6;
							data.put("total", seg.substring(tmpIdx1, tmpIdx2).trim());
						}
						continue;
					}
					// Other segments yield one item per comma piece holding a number, "通话费12.30元"
					// giving name "通话费" and value "12.30"; the consumption subtotal piece is
					// skipped.
					tmpAry = seg.split("，");
					for(String tmp : tmpAry) {
						if(tmp.indexOf("本月消费合计") != -1) continue;
						String value = findNumber(tmp);
						if(value == null) continue;
						tmpHash = new HashMap<String, Object>();
						// replace removes every occurrence of the number, not just the first.
						tmpHash.put("name", tmp.replace(value, "").replace("元", ""));
						tmpHash.put("value", value);
						item = new JSONObject(tmpHash);
						items.add(item);
					}
				}
				data.put("items", new JSONArray(items));
				ret = new JSONObject(data);
			}
		}
		return ret;
	}
	
	/**
	 * Returns the charges so far under "use" and the signed-off balance or arrears under "balance"
	 * plus a one-item list; an object is returned once the charges marker is found, even if the
	 * amounts after it are missing.
	 */
	public JSONObject parseBalance(String sms) {
		JSONObject ret = null;
		int tmpIdx1 = 0;
		int tmpIdx2 = 0;
		// The 5 used further down skips "已产生话费", and the 4 skips either balance marker.
		if(sms.indexOf("您当前的费用信息为") != -1) {
			tmpIdx1 = sms.indexOf("已产生话费");
			if(tmpIdx1 != -1) {
				Map<String, Object> data = new HashMap<String, Object>();
				List<JSONObject> items = new ArrayList<JSONObject>();
				tmpIdx2 = sms.indexOf("元", tmpIdx1);
				if(tmpIdx2 != -1) {
					tmpIdx1 += 5;
					data.put("use", sms.substring(tmpIdx1, tmpIdx2).trim());
					// The credit balance is searched only after the charges amount, but the
					// arrears fallback searches from the start of the text.
					tmpIdx1 = sms.indexOf("当前结余", tmpIdx2);
					if(tmpIdx1 != -1) {
						tmpIdx2 = sms.indexOf("元", tmpIdx1);
						if(tmpIdx2 != -1) {
							tmpIdx1 += 4;
							String balance = sms.substring(tmpIdx1, tmpIdx2).trim();
							data.put("balance", balance);
							JSONObject item = null;
							Map<String, Object> tmpHash = new HashMap<String, Object>();
							tmpHash.put("name", "当前结余");
							tmpHash.put("value", balance);
							item = new JSONObject(tmpHash);
							items.add(item);
							
							data.put("items", new JSONArray(items));
						}
					} else {
						tmpIdx1 = sms.indexOf("当前欠费");
						if(tmpIdx1 != -1) {
							tmpIdx2 = sms.indexOf("元", tmpIdx1);
							if(tmpIdx2 != -1) {
								tmpIdx1 += 4;
								String balance = sms.substring(tmpIdx1, tmpIdx2).trim();
								data.put("balance", balance);
								// The arrears flag is only ever set to true; a credit balance
								// leaves it absent.
								data.put("arrearage", true);
								JSONObject item = null;
								Map<String, Object> tmpHash = new HashMap<String, Object>();
								tmpHash.put("name", "当前欠费");
								tmpHash.put("value", balance);
								item = new JSONObject(tmpHash);
								items.add(item);

								data.put("items", new JSONArray(items));
							}
						}
					}
				}
				ret = new JSONObject(data);
			}
		}
		return ret;
	}
	
	/**
	 * Same layout as parseBalance, but the charges go under "total", only the list carries the
	 * balance or arrears, and a prepayment item is appended; the result is null unless the charges
	 * amount ends in 元.
	 */
	public JSONObject parseFeeDetail(String sms) {
		JSONObject ret = null;
		int tmpIdx1 = 0;
		int tmpIdx2 = 0;
		if(sms.indexOf("您当前的费用信息为") != -1) {
			tmpIdx1 = sms.indexOf("已产生话费");
			if(tmpIdx1 != -1) {
				Map<String, Object> data = new HashMap<String, Object>();
				List<JSONObject> items = new ArrayList<JSONObject>();
				tmpIdx2 = sms.indexOf("元", tmpIdx1);
				if(tmpIdx2 != -1) {
					tmpIdx1 += 5;
					data.put("total", sms.substring(tmpIdx1, tmpIdx2).trim());
					
					tmpIdx1 = sms.indexOf("当前结余", tmpIdx2);
					if(tmpIdx1 != -1) {
						tmpIdx2 = sms.indexOf("元", tmpIdx1);
						if(tmpIdx2 != -1) {
							JSONObject item = null;
							Map<String, Object> tmpHash = new HashMap<String, Object>();
							tmpHash.put("name", "当前结余");
							tmpIdx1 += 4;
							tmpHash.put("value", sms.substring(tmpIdx1, tmpIdx2).trim());
							item = new JSONObject(tmpHash);
							items.add(item);
						}
					} else {
						tmpIdx1 = sms.indexOf("当前欠费");
						if(tmpIdx1 != -1) {
							tmpIdx2 = sms.indexOf("元", tmpIdx1);
							if(tmpIdx2 != -1) {
								JSONObject item = null;
								Map<String, Object> tmpHash = new HashMap<String, Object>();
								tmpHash.put("name", "当前欠费");
								tmpIdx1 += 4;
								tmpHash.put("value", sms.substring(tmpIdx1, tmpIdx2).trim());
								item = new JSONObject(tmpHash);
								items.add(item);
							}
						}
					}
					
					// 当月预存款
					tmpIdx1 = sms.indexOf("当月预存款");
					if(tmpIdx1 != -1) {
						tmpIdx2 = sms.indexOf("元", tmpIdx1);
						if(tmpIdx2 != -1) {
							JSONObject item = null;
							Map<String, Object> tmpHash = new HashMap<String, Object>();
							tmpHash.put("name", "当月预存款");
							tmpIdx1 += 5;
							tmpHash.put("value", sms.substring(tmpIdx1, tmpIdx2).trim());
							item = new JSONObject(tmpHash);
							items.add(item);
						}
					}
					
					data.put("items", new JSONArray(items));
					ret = new JSONObject(data);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Splits the package section between "其中:" and ";仅供参考" at semicolons and sorts each package
	 * into the WLAN or mobile-data list; an empty object is returned when that closing marker is
	 * missing or when the reply says no usage was found.
	 */
	public JSONObject parseFlow(String sms) {
		JSONObject ret = null;
		if(sms.indexOf("您订购的流量套餐包") != -1) { // 流量信息
			int tmpIdx = sms.indexOf("其中:");
			if(tmpIdx != -1) {
				Map<String, Object> data = new HashMap<String, Object>();
				int tmpIdx2 = sms.indexOf(";仅供参考", tmpIdx);
				if(tmpIdx2 != -1) {
					String text = sms.substring(tmpIdx, tmpIdx2);
					String[] flows = text.split(";");
					List<JSONObject> netList = new ArrayList<JSONObject>();
					List<JSONObject> wlanList = new ArrayList<JSONObject>();
					Map<String, String> tmpHash = null;
					String[] tmpAry = null;
					int tmpIdx3 = 0;
					for(String flow : flows) {
						tmpHash = new HashMap<String, String>();
						// Within a package, comma pieces carry the name after "、", the total after
						// "共" and the remainder after "剩余", all in M through extractAmount.
						tmpAry = flow.split(",");
						if(flow.indexOf("WLAN") != -1) {
							for(String item : tmpAry) {
								tmpIdx3 = item.indexOf("、");
								if(tmpIdx3 != -1) {
									tmpHash.put("wlanName", item.substring(tmpIdx3 + 1));
									tmpHash.put("wlanUnit", "M");
								}
								if(item.indexOf("共") != -1) {
									tmpHash.put("wlanTotal", extractAmount(item));
								}
								if(item.indexOf("剩余") != -1) {
									tmpHash.put("wlanLave", extractAmount(item));
								}
							}
							// Usage is total minus remainder, so "共1G" and "剩余300M" give "724.00";
							// it is omitted if either amount is missing.
							if(tmpHash.get("wlanTotal") != null && tmpHash.get("wlanLave") != null) {
								tmpHash.put("wlanUse", moneyFormat.format(DownloadUtils.toDouble(tmpHash.get("wlanTotal")) - DownloadUtils.toDouble(tmpHash.get("wlanLave"))));
							}
							wlanList.add(new JSONObject(tmpHash));
						} else {
							for(String item : tmpAry) {
								tmpIdx3 = item.indexOf("、");
								if(tmpIdx3 != -1) {
									String tmpVar = item.substring(tmpIdx3 + 1);
									tmpHash.put("name", tmpVar);
									// 标记闲时流量包
									if(tmpVar.indexOf("闲时") != -1 || tmpVar.indexOf("随意玩") != -1) {
										tmpHash.put("attr", "night");
									}
								}
								if(item.indexOf("共") != -1) {
									tmpHash.put("netTotal", extractAmount(item));
								}
								if(item.indexOf("剩余") != -1) {
									tmpHash.put("netLave", extractAmount(item));
								}
							}
							if(tmpHash.get("netTotal") != null && tmpHash.get("netLave") != null) {
								tmpHash.put("netUse", moneyFormat.format(DownloadUtils.toDouble(tmpHash.get("netTotal")) - DownloadUtils.toDouble(tmpHash.get("netLave"))));
							}
							netList.add(new JSONObject(tmpHash));
						}
					}
					
					// Mobile totals are summed as doubles with optDouble, a missing key counting
					// 0, and formatted to two decimals.
					if(netList.size() > 0) {
						double netTotal = 0.00;
						double netUse = 0.00;
						double netLave = 0.00;
						for(JSONObject item : netList) {
							netTotal += item.optDouble("netTotal", 0.00);
							netUse += item.optDouble("netUse", 0.00);
							netLave += item.optDouble("netLave", 0.00);
						}
						data.put("netTotal", moneyFormat.format(netTotal));
						data.put("netUse", moneyFormat.format(netUse));
						data.put("netLave", moneyFormat.format(netLave));
						data.put("netList", new JSONArray(netList));
					}
					
					// WLAN totals are summed as ints through optInt, so they carry no decimals,
					// unlike the mobile totals.
					if(wlanList.size() > 0) {
						int wlanTotal = 0;
						int wlanUse = 0;
						int wlanLave = 0;
						for(JSONObject item : wlanList) {
							wlanTotal += item.optInt("wlanTotal", 0);
							wlanUse += item.optInt("wlanUse", 0);
							wlanLave += item.optInt("wlanLave", 0);
						}
						data.put("wlanTotal", wlanTotal);
						data.put("wlanUse", wlanUse);
						data.put("wlanLave", wlanLave);
						data.put("wlanList", new JSONArray(wlanList));
					}
				}
				ret = new JSONObject(data);
			}
		} else if(sms.indexOf("未查到你的流量使用情况") != -1) {
			ret = new JSONObject();
		}
		return ret;
	}
	
	/**
	 * Returns the SMS quota, used and remaining counts; an empty object when the user's brand does
	 * not offer this service, null for any other reply.
	 */
	public JSONObject parseSms(String sms) {
		JSONObject ret = null;
		Map<String, Object> data = new HashMap<String, Object>();
		List<JSONObject> smsList = new ArrayList<JSONObject>();
		Map<String, Object> smsItem = new HashMap<String, Object>();
		int tmpIdx1 = 0;
		int tmpIdx2 = 0;
		tmpIdx1 = sms.indexOf("您的短信套餐可消费短信总条数为");
		if(tmpIdx1 != -1) {
			tmpIdx2 = sms.indexOf("条，", tmpIdx1);
			if(tmpIdx2 != -1) {
				smsItem.put("name", "短信套餐可消费短信");
				// The 15 skips the quota marker; the count ends at "条，" with a full-width comma.
				smsItem.put("smsTotal", sms.substring(tmpIdx1 + 15, tmpIdx2));
			}
			tmpIdx1 = sms.indexOf("已使用", tmpIdx1);
			if(tmpIdx1 != -1) {
				tmpIdx2 = sms.indexOf("条", tmpIdx1);
				if(tmpIdx2 != -1) {
					smsItem.put("smsUse", sms.substring(tmpIdx1 + 3, tmpIdx2));
				}
			}
			// This search starts from the result of the previous one, so the remaining count is
			// expected after the used count.
			tmpIdx1 = sms.indexOf("还可使用", tmpIdx1);
			if(tmpIdx1 != -1) {
				tmpIdx2 = sms.indexOf("条", tmpIdx1);
				if(tmpIdx2 != -1) {
					smsItem.put("smsLave", sms.substring(tmpIdx1 + 4, tmpIdx2));
				}
			}
			smsList.add(new JSONObject(smsItem));
		} else if(sms.indexOf("您不属于动感地带品牌用户，不用办理该业务") != -1) {
			return new JSONObject(data);
		} else {
			return ret;
		}
		
		// Only one item is ever added, so the sums equal that item's counts, with missing or
		// non-numeric values counting 0.
		if(smsList.size() > 0) {
			int smsTotal = 0;
			int smsUse = 0;
			int smsLave = 0;
			for(JSONObject item : smsList) {
				smsTotal += item.optInt("smsTotal", 0);
				smsUse += item.optInt("smsUse", 0);
				smsLave += item.optInt("smsLave", 0);
			}
			data.put("smsTotal", smsTotal);
			data.put("smsUse", smsUse);
			data.put("smsLave", smsLave);
			data.put("smsList", new JSONArray(smsList));
		}
		ret = new JSONObject(data);
		return ret;
	}
	
	/**
	 * Lists monthly add-on services numbered "N、" and ended by ";", with each entry's fee and the
	 * count of free ones; null when the header is present but the list cannot be located.
	 */
	public JSONObject parseBizs(String sms){
		JSONObject data = null;
		
		// A fixed provider tag is stripped before any marker search.
		String content = sms.replace("(中国移动？？和冲浪提供)", "");
		int startIndex = content.indexOf("除套餐内包含的业务外,您正在使用的包月业务有:");
		if(startIndex != -1){
			int endIndex = 0;
			int startIndexTmp = 0;
			Map<String, Object> tmpHash = null;
			List<JSONObject> bizList = new ArrayList<JSONObject>();
			JSONObject tmpBiz = null;
			int free = 0;
			int index = 0;
			
			startIndexTmp = content.indexOf("业务：", startIndex);
			if(startIndexTmp != -1){
				// Entries at or after the cancel instruction are counted but not listed; without
				// it every entry is listed.
				endIndex = content.indexOf("回复“业务序号”取消对应业务");
				if(endIndex == -1){
					endIndex = content.length();
				}
				List<String> bizNoList = DownloadUtils.findAllMatches(content, "\\d{1,2}\\、");
				if(bizNoList != null && bizNoList.size() > 0){
					// bizNo: 序号在列表中的位置, bizNoIndex: 序号在文本中的位置
					int bizNo = 0;
					int bizNoIndex = 0;
					// Labels are found in order, each search starting at the previous entry's
					// semicolon, so an entry whose label is absent ends the loop.
					bizNoIndex = content.indexOf(bizNoList.get(bizNo), startIndexTmp);
					while(bizNoIndex != -1){
						startIndexTmp = content.indexOf(";", bizNoIndex);
						if(startIndexTmp != -1){
							// Counts every entry that has a semicolon, including those past
							// endIndex, and becomes the reported total.
							index++;
							if(startIndexTmp < endIndex){
								String subContent = content.substring(bizNoIndex + bizNoList.get(bizNo).length(),startIndexTmp);
								String[] bizInfo = subContent.split("，");
								tmpHash = new HashMap<>();
								tmpHash.put("index", index);
								// A "name，fee" pair gives "0" for free services or the amount
								// before "元/月", which stays null if no such price appears.
								if(bizInfo.length == 2){
									if(bizInfo[1].contains("免费")){
										bizInfo[1] = "0";
									}else{
										bizInfo[1] = DownloadUtils.findFirstMatch(bizInfo[1], "\\d+(\\.\\d+)*元/月");
										if(bizInfo[1] != null){
											bizInfo[1] = bizInfo[1].replace("元/月", "");
										}
									}
									tmpHash.put("name", bizInfo[0]);
									tmpHash.put("value", bizInfo[1]);
									if(bizInfo[1] != null && (bizInfo[1].equals("0") || bizInfo[1].equals("0.00"))){
										free++;
									}
								}else{
									tmpHash.put("name", bizInfo[0]);
									tmpHash.put("value", "");
									free++;
								}
								// Overwrites the running count with the number printed in the
								// label, so "3、" gives index 3.
								tmpHash.put("index", DownloadUtils.toInt(DownloadUtils.findFirstMatch(bizNoList.get(bizNo), "\\d+")));
								tmpBiz = new JSONObject(tmpHash);
								bizList.add(tmpBiz);
							}
							bizNo++;
							if(bizNo < bizNoList.size()){
								bizNoIndex = content.indexOf(bizNoList.get(bizNo), startIndexTmp);
							}else{
								bizNoIndex = -1;
							}
						}else{
							bizNoIndex = -1;
						}
					}
					
					Map<String, Object> result = new HashMap<String, Object>();
					result.put("total", index);
					result.put("free", free);
					result.put("bizs", new JSONArray(bizList));
					data = new JSONObject(result);
				}
			}
			
		}else if(content.indexOf("除套餐内包含的业务外，您未使用其他包月增值业务") != -1){
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("total", 0);
			result.put("free", 0);
			result.put("bizs", null);
			data = new JSONObject(result);
		}
		
		return data;
	}
	
	/**
	 * Returns the redeemable points, "目前可兑换积分1200分," giving "1200"; the 7 skips the marker, and
	 * the result is null without it or without the closing "分,".
	 */
	public JSONObject parseScore(String sms){
		JSONObject ret = null;
		Map<String, Object> data = new HashMap<String, Object>();
		int tmpIdx1 = sms.indexOf("目前可兑换积分");
		if(tmpIdx1 != -1) {
			int tmpIdx2 = sms.indexOf("分,", tmpIdx1);
			if(tmpIdx2 != -1) {
				data.put("score", sms.substring(tmpIdx1 + 7, tmpIdx2));
				ret = new JSONObject(data);
			}
		}
		return ret;
	}
}

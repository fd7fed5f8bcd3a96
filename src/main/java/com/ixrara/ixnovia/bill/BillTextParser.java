/*
 * Parses the Chinese-language text replies of a phone bill service into org.json objects: tariff,
 * monthly spend, balance, total spend, package usage, monthly value-added services and redeemable
 * points. Each public method takes the whole reply text, finds a fixed label with indexOf and cuts
 * out the value that follows, usually up to the next "元". It returns a JSONObject, or null when
 * the text does not fit what it looks for. The methods share only the brand list and the number
 * format set in the constructor, so they need no call order. Numbered lists are read by searching
 * for "1.", "2.", … (or "1、", "2、", …) one after another.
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

public class BillTextParser {
	
	/**
	 * Checked in array order when naming a tariff's brand; the first name that the tariff name
	 * contains wins.
	 */
	private String[] brandNames = null;
	
	private Pattern amountPattern = Pattern.compile("￥+\\d{1,5}\\.\\d{1,2}元");
	
	/**
	 * Formats computed usage values with exactly two decimals, so 59.5 becomes "59.50" and an
	 * integer use of 180 becomes "180.00".
	 */
	private DecimalFormat decimalFormat;
	
	public BillTextParser(){
		this.brandNames = new String[] { "全球通", "动感地带", "神州行" };
		decimalFormat = new DecimalFormat("0.00");
	}
	
	/*
	 * 解析套餐信息：套餐全文、套餐名称及所属品牌
	 */
	public JSONObject parseTariff(String content){
		JSONObject json = null;
		// The label is eight characters long, so index+9 skips the label and one more character,
		// and everything after that is kept as the full tariff text.
		int index = content.indexOf("基础通讯业务如下");
		if(index != -1){
			Map<String,Object> data = new HashMap<String,Object>();
			String tariffInfo = content.substring(index+9);//套餐所有信息
			data.put("tariffInfo", tariffInfo);
			int iend = tariffInfo.indexOf("语音主产品");
			// Searches backward from "语音主产品" for the last ". " before it, so the name begins with
			// the space after that period. When "语音主产品" is absent, iend is -1, the backward search
			// also gives -1, and only tariffInfo is stored.
			int start = tariffInfo.lastIndexOf(". ", iend);
			if(start != -1){
				String tariffName = tariffInfo.substring(start+1, iend);//跳过分隔符中的句点
				data.put("tariffName", tariffName);
				for (String baseName : brandNames) {
					if(tariffName.contains(baseName)){
						data.put("baseName", baseName);
						break;
					}
				}
			}
			json = new JSONObject(data);
		}
		return json;
	}
	
	/*
	 * 解析指定年月的消费总额及明细费用
	 */
	public JSONObject parseMonthlyBill(String content, int year, int month){
		// A year of zero or less skips all parsing and yields null.
		if(year > 0){
			// The no-record message is checked before the total label, so such a reply always
			// gives an object holding only errmsg.
			if(content.indexOf("没有查询到该月的话单信息") != -1){
				Map<String,Object> data = new HashMap<String,Object>();
				data.put("errmsg", "尊敬的用户,没有查询到该月的话单信息。");
				JSONObject json = new JSONObject(data);
				return json;
			}
			StringBuffer sb = new StringBuffer();
			// The month is padded to two digits, so month 3 builds the label "您<year>年03月共计消费" and
			// month 11 builds "…年11月…".
			sb.append("您").append(year).append("年")
			.append(month < 10 ? "0"+month : month).append("月共计消费");
			String label = sb.toString();
			int start = content.indexOf(label);
			if(start != -1){
				Map<String,Object> data = new HashMap<String,Object>();
				StringBuffer dateStr = new StringBuffer();
				dateStr.append(year).append("年")
				.append(month < 10 ? "0"+month : month).append("月");
				data.put("month", dateStr.toString());
				data.put("year_int", year);
				data.put("month_int", month);
				int end = content.indexOf("元", start);
				// The total is the text between the end of the label and the first "元" after it.
				data.put("total", content.substring(label.length()+start, end));
				start = content.indexOf("明细费用信息为", end);
				List<JSONObject> packages = new ArrayList<JSONObject>();
				if (start != -1) {
					// 跳过标签及其后一个字符
					int beginWatch = start + "明细费用信息为".length() + 1;
					String items = content.substring(beginWatch);
					String[] packageStr = items.split("\n");
					for (String aPackage : packageStr) {
						if(DownloadUtils.isEmpty(aPackage)){
							continue;
						}
						// Each non-blank line after the detail label becomes an item. For
						// "1.月租费:58.00" the amount pattern first matches "58.00", because "1." is
						// followed by no digit; the prefix "1.月租费:" then loses its number and
						// colon, giving the name "月租费".
						String val = DownloadUtils.findFirstMatch(aPackage, "\\d{1,5}(.\\d{1,2})");
						if(val != null){
							Map<String,Object> pckage = new HashMap<String,Object>();
							int count = aPackage.indexOf(val);
							String tmp = aPackage.substring(0, count);
							// The key is the leading item number such as "1."; a line whose prefix
							// has no digit followed by another character is dropped.
							String key = DownloadUtils.findFirstMatch(tmp, "\\d+.");
							if(!DownloadUtils.isEmpty(key)){
								pckage.put("name", tmp.replace(key, "").replace(":", ""));
								pckage.put("value", val);
								packages.add(new JSONObject(pckage));
							}
						}
					}
				}
				// items is always set, as an empty array when the detail label is missing or no
				// line matched.
				data.put("items", new JSONArray(packages));
				JSONObject json = new JSONObject(data);
				return json;
			}
		}
		return null;
	}
	
	/*
	 * 解析账户余额；欠费时余额为负数
	 */
	public JSONObject parseBalance(String content){
		JSONObject json = null;
		// "账户总余额" is five characters, so start+6 skips the label and the one character after it.
		int start = content.indexOf("账户总余额");
		if(start != -1){
			Map<String,Object> balance = new HashMap<String,Object>(); 
			int end = content.indexOf("元", start);
			balance.put("balance", content.substring(start+6, end));
			
			// The detail accounts are looked for only after the total's "元", and the special
			// account only after the normal one. items is set only when the normal account is
			// found.
			start = content.indexOf("普通账户余额为", end);
			if(start != -1){
				end = content.indexOf("元", start);
				List<JSONObject> accounts = new ArrayList<JSONObject>();
				Map<String,Object> normal = new HashMap<String,Object>();
				normal.put("name", "普通话费余额");
				normal.put("value", content.substring(start+7, end));
				accounts.add(new JSONObject(normal));
				start = content.indexOf("专款账户余额为", end);
				if(start != -1){
					end = content.indexOf("元", start);
					Map<String,Object> spec = new HashMap<String,Object>();
					spec.put("name", "专项预存可用余额");
					spec.put("value", content.substring(start+7, end));
					accounts.add(new JSONObject(spec));
				}
				balance.put("items", new JSONArray(accounts));
			}
			json = new JSONObject(balance);
		}else{
			// When there is no balance, an arrears amount is stored as a negative balance. With
			// one character between the seven-character label and the amount, start+8 cuts out
			// "12.50", which is stored as "-12.50".
			start = content.indexOf("目前的账户欠费");
			if(start != -1){
				Map<String,Object> balance = new HashMap<String,Object>(); 
				int end = content.indexOf("元", start);
				balance.put("balance", "-"+content.substring(start+8, end));
				json = new JSONObject(balance);
			}			
		}
		return json;
	}
	
	/*
	 * 解析共计消费金额及明细费用
	 */
	public JSONObject parseTotalSpend(String content){
		JSONObject json = null;
		// Takes the first "共计消费" in the text, whatever its month; the four-character label is
		// skipped with start+4.
		int start = content.indexOf("共计消费");
		if(start == -1){
			return json;
		}
		int end = content.indexOf("元", start);
		Map<String,Object> total = new HashMap<String,Object>(); 
		total.put("total", content.substring(start+4, end));
		start = content.indexOf("明细费用信息为", end);
		List<JSONObject> items = new ArrayList<JSONObject>();
		if (start != -1) {
			// 跳过标签及其后一个字符
			int beginWatch = start + "明细费用信息为".length() + 1;
			String feeStr = content.substring(beginWatch);
			String[] packageStr = feeStr.split("\n");
			for (String aPackage : packageStr) {
				if(DownloadUtils.isEmpty(aPackage)){
					continue;
				}
				String val = DownloadUtils.findFirstMatch(aPackage, "\\d{1,5}(.\\d{1,2})");
				if(val != null){
					Map<String,Object> pckage = new HashMap<String,Object>();
					int count = aPackage.indexOf(val);
					String tmp = aPackage.substring(0, count);
					String key = DownloadUtils.findFirstMatch(tmp, "\\d+.");
					if(!DownloadUtils.isEmpty(key)){
						// Item lines are parsed as in parseMonthlyBill, but here "￥" is stripped
						// from the name instead of the colon.
						pckage.put("name", tmp.replace(key, "").replace("￥", ""));
						pckage.put("value", val);
						items.add(new JSONObject(pckage));
					}
				}
			}
			total.put("items", new JSONArray(items));
			// The result is built only when the detail label exists, so a text with a total but no
			// detail list gives null.
			json = new JSONObject(total);
		}
		return json;
	}
		
		/*
		 * 解析套餐使用情况：流量、WLAN、短信、通话的总量、已用与剩余
		 */
		public JSONObject parseComboUsage(String content){
			JSONObject json = null;
			int index = content.indexOf("各类套餐使用情况如下");
			List<JSONObject> netList = new ArrayList<JSONObject>();
			List<JSONObject> smsList = new ArrayList<JSONObject>();
			List<JSONObject> callList = new ArrayList<JSONObject>();
			List<JSONObject> wlanList = new ArrayList<JSONObject>();
			if(index != -1){
				Map<String, Object> comboUsage = new HashMap<>();
				int num = 1;
				// Items are read in order: each runs from its "n." marker up to the next ASCII ";"
				// or the end of the text. The search for "n+1." then starts from that point.
				int i = content.indexOf(num+".", index);
				while(i != -1){
					int j = i;
					i = content.indexOf(";", j);
					if(i == -1){
						i = content.length();
					}
					String item = content.substring(j, i);
					if(DownloadUtils.isEmpty(item)){
						num++;
						i = content.indexOf((num)+".", i);
						continue;
					}
					// An item must hold exactly one colon, with the name on the left and the
					// amounts on the right; any other item is skipped but still moves the number
					// on.
					String[] pairs = item.split(":");
					if(pairs.length != 2){
						num++;
						i = content.indexOf((num)+".", i);
						continue;
					}
					Map<String, Object> map = new HashMap<>();
					// The name is the left part with its own "n." marker removed.
					map.put("name", pairs[0].replace(num+".", ""));
					// The branches are tried in order: data (流量 with M but not WLAN), then WLAN,
					// then SMS (短信 with 条), then minutes (分钟). An item that fits none is ignored.
					if(pairs[0].contains("流量") && pairs[0].contains("M") && !pairs[0].contains("WLAN")){
						String total = DownloadUtils.findFirstMatch(pairs[1], "总+\\d+(.\\d+)*");
						String lave = DownloadUtils.findFirstMatch(pairs[1], "余+\\d+(.\\d+)*");
						
						if(!DownloadUtils.isEmpty(total)){
							total = total.replaceAll("总", "");
						}
						if(!DownloadUtils.isEmpty(lave)){
							lave = lave.replaceAll("余", "");
						}
						// Example: "总100，余40.5" gives total "100", remainder "40.5" and use
						// "59.50". Both the total and the remainder may have
						// decimals. Items without a total are skipped.
						if(DownloadUtils.isEmpty(total)){
							num++;
							i = content.indexOf((num)+".", i);
							continue;
						}
						Double use = Double.parseDouble(total)-Double.parseDouble(lave);
						map.put("netTotal", total);
						map.put("netUse", decimalFormat.format(use));
						map.put("netLave", lave);
						JSONObject json2 = new JSONObject(map);
						netList.add(json2);
					}else if(pairs[0].contains("WLAN")){
						String total = DownloadUtils.findFirstMatch(pairs[1], "总+\\d*");
						String lave = DownloadUtils.findFirstMatch(pairs[1], "余+\\d*");
						
						if(!DownloadUtils.isEmpty(total)){
							total = total.replaceAll("总", "");
						}
						if(!DownloadUtils.isEmpty(lave)){
							lave = lave.replaceAll("余", "");
						}
						// WLAN, SMS and minute amounts take digits only. "总300，余120" gives total
						// "300", remainder "120" and use "180.00".
						Integer use = Integer.parseInt(total)-Integer.parseInt(lave);
						map.put("wlanTotal", total);
						map.put("wlanUse", decimalFormat.format(use));
						map.put("wlanLave", lave);
						JSONObject json2 = new JSONObject(map);
						wlanList.add(json2);
					}else if(pairs[0].contains("短信") && pairs[0].contains("条")){
						String total = DownloadUtils.findFirstMatch(pairs[1], "总+\\d*");
						String lave = DownloadUtils.findFirstMatch(pairs[1], "余+\\d*");
						
						if(!DownloadUtils.isEmpty(total)){
							total = total.replaceAll("总", "");
						}
						if(!DownloadUtils.isEmpty(lave)){
							lave = lave.replaceAll("余", "");
						}
						Integer use = Integer.parseInt(total)-Integer.parseInt(lave);
						map.put("smsTotal", total);
						map.put("smsUse", decimalFormat.format(use));
						map.put("smsLave", lave);
						JSONObject json2 = new JSONObject(map);
						smsList.add(json2);
					}else if(pairs[0].contains("分钟")){
						String total = DownloadUtils.findFirstMatch(pairs[1], "总+\\d*");
						String lave = DownloadUtils.findFirstMatch(pairs[1], "余+\\d*");
						
						if(!DownloadUtils.isEmpty(total)){
							total = total.replaceAll("总", "");
						}
						if(!DownloadUtils.isEmpty(lave)){
							lave = lave.replaceAll("余", "");
						}
						Integer use = Integer.parseInt(total)-Integer.parseInt(lave);
						map.put("callTotal", total);
						map.put("callUse", decimalFormat.format(use));
						map.put("callLave", lave);
						JSONObject json2 = new JSONObject(map);
						callList.add(json2);
					}
					// Because the next marker is searched by exact number, a gap in the numbering
					// (a "3." with no "2.") ends the loop.
					num++;
					i = content.indexOf((num)+".", i);
				}
				// Totals for a category are summed over its items. Keys for a category appear only
				// when that category has at least one item.
				if(netList.size() > 0){
					double netTotal = 0;
					double netUse = 0;
					double netLave = 0;
					for (JSONObject jsonObject : netList) {
						// The sums are kept as doubles, so fractional megabytes are kept.
						netTotal += jsonObject.optDouble("netTotal", 0.0);
						netUse += jsonObject.optDouble("netUse", 0.0);
						netLave += jsonObject.optDouble("netLave", 0.0);
					}
					comboUsage.put("netTotal", netTotal);
					comboUsage.put("netUse", netUse);
					comboUsage.put("netLave", netLave);
					JSONArray jsonArray = new JSONArray(netList);
					comboUsage.put("netList", jsonArray);
				}
				if(wlanList.size() > 0){
					int wlanTotal = 0;
					int wlanUse = 0;
					int wlanLave = 0;
					String wlanUnit = "分钟";
					
					for (JSONObject jsonObject : wlanList) {
						wlanTotal += jsonObject.optInt("wlanTotal", 0);
						wlanUse += jsonObject.optInt("wlanUse", 0);
						wlanLave += jsonObject.optInt("wlanLave", 0);
						// The unit comes from the last WLAN item's wlanUnit value, or 分钟 when that
						// key is absent.
						wlanUnit = jsonObject.optString("wlanUnit", "分钟");
					}
					comboUsage.put("wlanTotal", wlanTotal);
					comboUsage.put("wlanUse", wlanUse);
					comboUsage.put("wlanLave", wlanLave);
					comboUsage.put("wlanUnit", wlanUnit);
					comboUsage.put("wlanList", new JSONArray(wlanList));
				}
				if(callList.size() > 0){
					int callTotal = 0;
					int callUse = 0;
					int callLave = 0;
					for (JSONObject jsonObject : callList) {
						callTotal += jsonObject.optInt("callTotal", 0);
						callUse += jsonObject.optInt("callUse", 0);
						callLave += jsonObject.optInt("callLave", 0);
					}
					comboUsage.put("callTotal", callTotal);
					comboUsage.put("callUse", callUse);
					comboUsage.put("callLave", callLave);
					comboUsage.put("callList", new JSONArray(callList));
				}
				if(smsList.size() > 0){
					int smsTotal = 0;
					int smsUse = 0;
					int smsLave = 0;
					for (JSONObject jsonObject : smsList) {
						smsTotal += jsonObject.optInt("smsTotal", 0);
						smsUse += jsonObject.optInt("smsUse", 0);
						smsLave += jsonObject.optInt("smsLave", 0);
					}
					comboUsage.put("smsTotal", smsTotal);
					comboUsage.put("smsUse", smsUse);
					comboUsage.put("smsLave", smsLave);
					comboUsage.put("smsList", new JSONArray(smsList));
				}
				json = new JSONObject(comboUsage);
			}else{
				// Without the usage header, the no-SMS message yields an empty object rather than
				// null, so a caller can tell "nothing to report" apart from text that was not
				// recognised.
				int j = content.indexOf("您现在没有可用的短信");
				if(j != -1){
					json = new JSONObject();
				}
			}
			return json;
		}
		
		/*
		 * 解析包月增值业务：业务总数、免费业务数及业务列表
		 */
		public JSONObject parseValueAddedServices(String content){
			JSONObject resultMap = null;
			// The header for services outside the package is tried first, then the header for
			// services inside it.
			int index = content.indexOf("您订购的套餐外包月增值业务有");
			if(index == -1){
				index = content.indexOf("您套餐内包含的包月增值业务有");
			}
			if(index != -1){
				Map<String,Object> pckage = new HashMap<String,Object>();
				// Items at or beyond "如您需退订单个" (or the end of the text) are treated as the last
				// item.
				int end = content.indexOf("如您需退订单个");
				if(end == -1){
					end = content.length();
				}
				int k = 1;
				int j = content.indexOf(k+"、", index);
				List<JSONObject> bizs = new ArrayList<JSONObject>();
				int nfree = 0;
				int ntotal = 0;
				while (j != -1) {
					// An item ends at the next full-width "；", or at "。" when no "；" follows.
					int i = content.indexOf("；", j);
					if(i == -1){
						i = content.indexOf("。", j);					
					}					
					if(i != -1){
						ntotal++;
						k++;
						// When the separator lies at or past the end marker, this is the last
						// item: it is cut at its own "。" and the loop stops.
						if(i >= end){
							int jend = content.indexOf("。", j);
							if(jend != -1){
								// k has already been advanced, so k-1 is the current item number.
								// The substring skips its digits plus "、", an offset of 3 for
								// "12、".
								String tmp = content.substring(j+String.valueOf(k-1).length()+1,jend);
								String[] tab = tmp.split("，");
								Map<String,Object> map = new HashMap<String,Object>();
								map.put("index", ntotal);
								if(tab.length == 2){
									// For "彩铃，5元/月" the price pattern finds "5元", which gives the
									// value "5"; a price with no "元" amount stays null and does
									// not count as free.
									tab[1] = DownloadUtils.findFirstMatch(tab[1], "\\d+(.\\d+)*元");
									if(tab[1] != null){
										tab[1] = tab[1].replace("元", "");
									}
									map.put("name", tab[0]);
									map.put("value", tab[1]);
									// In the last item prices "0" and "0.0" count as free.
									// Items that do not split into two parts also count as free.
									nfree = (tab[1] != null && (tab[1].equals("0") || tab[1].equals("0.0"))) ? nfree+1 : nfree;
								}else{
									map.put("name", tab[0]);
									map.put("value", "");
									nfree++;
								}
								bizs.add(new JSONObject(map));
							}
							break;
						}
						// A regular item is split on the full-width comma into name and price, the
						// same way as the last item.
						String tmp = content.substring(j + String.valueOf(k - 1).length() + 1, i);
						String[] tab = tmp.split("，");
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("index", ntotal);
						if(tab.length == 2){
							tab[1] = DownloadUtils.findFirstMatch(tab[1], "\\d+(.\\d+)*元");
							if(tab[1] != null){
								tab[1] = tab[1].replace("元", "");
							}
							map.put("name", tab[0]);
							map.put("value", tab[1]);
							if(tab[1] != null && (tab[1].equals("0") || tab[1].equals("0.0"))){
								nfree++;
							}
						}else{
							// An item without exactly one comma is stored with an empty value and
							// counted as free.
							map.put("name", tab[0]);
							map.put("value", "");
							nfree++;
						}
						bizs.add(new JSONObject(map));
					}else{
						// 没有结束符，无法继续解析
						break;
					}
					// The next marker "k、" is searched from the current separator, so items must
					// be numbered without gaps.
					j = content.indexOf(k + "、", i);
				}
				pckage.put("total", ntotal);
				pckage.put("free", nfree);
				pckage.put("bizs", new JSONArray(bizs));
				resultMap = new JSONObject(pckage);
			}else{
				// An explicit "none ordered" message gives zero counts instead of null.
				index = content.indexOf("您未订购其他增值业务");
				if(index != -1){
					Map<String,Object> pckage = new HashMap<String,Object>();
					pckage.put("total", 0);
					pckage.put("free", 0);
					pckage.put("bizs", null);
					resultMap = new JSONObject(pckage);
				}
			}
			return resultMap;
		}
		
		/*
		 * 解析可兑换的积分或M值
		 */
		public JSONObject parseScore(String content){
			JSONObject resultMap = null;
			// Both labels are seven characters, so index+7 skips either one. Searching for the
			// terminator from there keeps it from matching the "积分" inside the label itself:
			// "可兑换的积分为1200积分" gives "1200".
			int index = content.indexOf("可兑换的积分为");
			if(index == -1){
				index = content.indexOf("可兑换的M值为");
			}
			if(index != -1){
				Map<String,Object> score = new HashMap<String,Object>();
				int end = content.indexOf("积分",index+7);				
				if(end == -1){
					// When no "积分" follows the amount, the value runs up to the first "M值"
					// instead.
					end = content.indexOf("M值",index+7);
				}				
				score.put("score", content.substring(index+7, end));
				resultMap = new JSONObject(score);
			}
			return resultMap;
		}
}

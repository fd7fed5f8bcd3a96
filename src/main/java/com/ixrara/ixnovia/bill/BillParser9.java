/*
 * Turns mobile-operator SMS replies into org.json objects: tariff, monthly bill, balance, total
 * consumption, near-real-time usage, subscribed value-added services and points. The public parse
 * methods do not call each other and share only the brand list, amount pattern and number format
 * set in the constructor. Most of them first pass the message through normalizeText so they can
 * search for ASCII commas, semicolons and colons; parseRealtimeUsage and parseScore read the raw
 * message instead. Each parser finds fixed Chinese marker phrases with indexOf, cuts substrings at
 * fixed offsets past them, fills a HashMap and wraps it in a JSONObject.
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

public class BillParser9 {
	/**
	 * Checked in array order against the text before the tariff marker; the first brand found
	 * becomes baseName.
	 */
	private String brands[]=null;
	/**
	 * Needs one to five integer digits, exactly two decimals and the 元 suffix, so 38.00元 matches
	 * but 38.5元 does not.
	 */
	private Pattern amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
	private DecimalFormat decimalFormat;
	public BillParser9() {
		this.brands = new String[] { "全球通", "动感地带", "神州行" };
		this.decimalFormat = new DecimalFormat("0.00");

	}

	/**
	 * Returns the first match including its 元 suffix, or null when the text is null or holds no
	 * such amount.
	 */
	private String findAmount(String text) {
		String amount = null;
		if (text != null) {
			Matcher matcher = amountPattern.matcher(text);

			if (matcher.find()) {
				amount = matcher.group();
			}
		}
		return amount;
	}

	/**
	 * 解析已开通套餐短信，得到品牌、套餐信息和套餐名称
	 */
	public JSONObject parseTariff(String sms) {
		JSONObject json = null;
		// The message must be non-null, because normalizeText calls methods on it; without the
		// marker the method returns null.
		String text = normalizeText(sms);
		String flag = "您已开通的套餐有";
		String brand = null;
		int pos1 = text.indexOf(flag);
		if (pos1 != -1) {
			int stop;
			Map<String, String> tariff = new HashMap<String, String>();
			String head = text.substring(0, pos1);
			if (head != null) {
				// Only the part before the marker is searched, so a brand named later in the
				// message is ignored.
				for (int i = 0, len = this.brands.length; i < len; i++) {
					brand = this.brands[i];
					if (head.indexOf(brand) != -1) {
						tariff.put("baseName", brand);
						break;
					}
				}
			}
			String splitFlag = "。";
			// Only the first sentence after the marker is parsed, ending at the first 。.
			stop = text.indexOf(splitFlag, pos1);

			if (stop != -1) {
				// 跳过标志及其后的冒号
				int start = pos1 + 9;
				String tariffInfo = text.substring(start, stop);
				tariff.put("tariffInfo", tariffInfo);
				String tariffSplit = ";";
				// Entries are separated by ';', which also covers the fullwidth semicolon that
				// normalizeText converted.
				String[] tariffinfoStrArr = tariffInfo.split(tariffSplit);
				if (tariffinfoStrArr.length > 0) {
					String tariffStr;
					for (int i = 0, len = tariffinfoStrArr.length; i < len; i++) {
						tariffStr = tariffinfoStrArr[i];
						// Entries mentioning 免月租 are skipped, and the first remaining entry
						// becomes tariffName; for example, 1、A;2、B免月租 gives A.
						if (tariffStr.contains("免月租")) {
							continue;
						}
						String reg = "\\d+、";
						String seq = DownloadUtils.findFirstMatch(tariffStr, reg);
						// The list number such as 1、 is removed, and the loop stops after the
						// first name it keeps.
						tariff.put("tariffName", seq == null ? tariffStr : tariffStr.replaceAll(seq, ""));

						break;
					}

				}
			}
			// Without a closing 。 the result holds at most baseName.
			json = new JSONObject(tariff);
		}
		return json;
	}

	/**
	 * 解析指定年月的账单短信，得到总消费和各项费用
	 */
	public JSONObject parseMonthlyBill(String sms, int year, int month) {
		JSONObject json = null;
		// A year of zero or less returns null without reading the message.
		if (year > 0) {
			String monthStr = "" + month;

			// The month is zero-padded to match the marker, so 3 becomes 03 while 11 stays 11.
			monthStr = month < 10 ? "0" + month : monthStr;
			String text = normalizeText(sms);

			String flag = "您" + year + "年" + monthStr+ "月共消费了";

			int pos1 = text.indexOf(flag);
			Map<String, Object> map = new HashMap<String, Object>();

			if (pos1 != -1) {
				// The search moves from the full dated marker to the 共消费了 phrase inside it, and
				// the next 元 after that ends the total.
				flag = "共消费了";
				pos1 = text.indexOf(flag, pos1);
				int pos2 = text.indexOf("元", pos1);
				String reg = "\\d{1,5}\\.\\d{2}";

				// The total is the first two-decimal number between the phrase and 元, for example
				// 58.30 from 共消费了58.30.
				String total = text.substring(pos1, pos2);
				String total1 = DownloadUtils.findFirstMatch(total, reg);

				map.put("total", total1);
				String splitFlag = "当前话费余额";

				// The +2 skips 元 and the character after it; the item list runs up to 当前话费余额.
				String billetail = text.substring(pos2 + 2, text.indexOf(splitFlag, pos2));

				// Each comma-separated part that holds a findAmount match becomes an item. For
				// example, 套餐费38.00元 gives name 套餐费 and value 38.00; parts without such an amount
				// are dropped.
				String[] temp = billetail.split(",");
				String name = null;
				String value = null;
				List<JSONObject> items = new ArrayList<JSONObject>();
				Map<String, String> itemmap;
				JSONObject item = null;
				for (int i = 0, len = temp.length; i < len; i++) {
					value = temp[i];
					value = findAmount(value);

					if (value != null) {
						itemmap = new HashMap<String, String>();
						name = temp[i].substring(0, temp[i].indexOf(value));
						itemmap.put("name", name);
						itemmap.put("value", value.replaceAll("元", ""));
						item = new JSONObject(itemmap);
						items.add(item);
					}
				}

				map.put("items", new JSONArray(items));
			} else {
				String flag2 = "您当月没有此项消费";

				if (text.indexOf(flag2) != -1) {
					// 当月没有消费
					map.put("errmsg", "您当月没有此项消费");
					json = new JSONObject(map);

				} else {
					map.put("errmsg", "只提供半年内的话费信息");
					json = new JSONObject(map);
				}
			}

			// The result is always built from the map here, so when year is positive it holds
			// either total and items or an errmsg.
			json = new JSONObject(map);
		}
		return json;
	}

	/**
	 * 解析话费余额短信，得到话费余额和专有账户余额
	 */
	public JSONObject parseBalance(String sms) {

		// Returns null unless the message contains 您当前话费账户余额.
		String text = normalizeText(sms);
		JSONObject tmp = null;
		String flag = "您当前话费账户余额";
		int pos1 = text.indexOf(flag);

		if (pos1 != -1) {
			List<JSONObject> detail = new ArrayList<JSONObject>();
			String splitFlag = "元";
			Map<String, String> map = new HashMap<String, String>();
			Map<String, Object> tmpmap = new HashMap<String, Object>();
			int pos2 = 0;
			String amount = null;

			pos2 = text.indexOf(splitFlag, pos1);
			// The marker is nine characters long, so the balance is the text straight after it up
			// to the first 元.
			amount = text.substring(pos1 + 9, pos2);
			tmpmap.put("balance", amount);

			map.put("name", "话费余额");

			map.put("value", amount);

			flag = "专有账户余额为";
			// The search for the exclusive-account marker starts at the main balance marker.
			pos1 = text.indexOf(flag, pos1);

			if (pos1 != -1) {
				pos2 = text.indexOf(splitFlag, pos1);
				// The offset of 8 skips the seven-character marker plus one following character.
				pos1 += 8;

				amount = text.substring(pos1, pos2);
				tmpmap.put("otherBalance", amount);
				// The main balance item is added here only when a second item follows; otherwise
				// the add after this block adds it.
				detail.add(new JSONObject(map));
				map = new HashMap<String, String>();
				map.put("name", "专有账户余额");
				map.put("value", amount);
			}
			// This adds the last map built, so items holds either the balance alone or the balance
			// followed by the exclusive-account balance.
			detail.add(new JSONObject(map));
			// 余额项列表
			tmpmap.put("items", new JSONArray(detail));
			tmp = new JSONObject(tmpmap);
		}

		return tmp;
	}

	/**
	 * 解析消费短信，得到总消费、各项费用和当前话费余额
	 */
	public JSONObject parseTotalConsumption(String sms) {
		String text = normalizeText(sms);
		String flag = "共消费了";
		int pos1 = text.indexOf(flag);
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject tmp = null;
		if (pos1 != -1) {
			int  pos2 = text.indexOf("元", pos1);
			// The offset of 4 skips 共消费了, so total is the raw text up to the first 元 and is not
			// checked against a number pattern.
			pos1  += 4;
			map.put("total", text.substring(pos1, pos2));

			String splitFlag = "。";
			// The detail runs from two characters past 元 up to the first 。 after it.
			String billetail = text.substring(pos2 + 2, text.indexOf(splitFlag, pos2));

			String[] temp = billetail.split(",");
			String name = null;
			String value = null;
			List<JSONObject> items = new ArrayList<JSONObject>();
			Map<String, String> itemmap;
			JSONObject item = null;
			for (int i = 0, len = temp.length; i < len; i++) {
				value = temp[i];
				value = findAmount(value);

				if (value != null) {
					itemmap = new HashMap<String, String>();
					name = temp[i].substring(0, temp[i].indexOf(value));
					itemmap.put("name", name);
					itemmap.put("value", value.replaceAll("元", ""));
					item = new JSONObject(itemmap);

					items.add(item);
				}
				// The list is stored again on every pass, so the final value holds all items, or
				// an empty array if no part had an amount.
				map.put("items", new JSONArray(items));

			}

			flag = "当前话费余额";
			// The balance is searched for from the start of the message and read as the text
			// between 当前话费余额 and the next 元.
			pos1 = text.indexOf(flag);
			String balance = null;
			if (pos1 != -1) {
				pos2 = text.indexOf("元", pos1);
				balance = text.substring(pos1 + 6, pos2);
				map.put("balance", balance);
			}
			tmp = new JSONObject(map);

		} else {
			flag = "您当月没有此项消费";

			if (text.indexOf(flag) != -1) {
				// A month with no usage reports total 0.0 instead of an error, unlike
				// parseMonthlyBill.
				map.put("total", "0.0");
				tmp = new JSONObject(map);
			} else {
				flag = "只提供半年内的话费信息";
				map.put("errmsg", flag);
				tmp = new JSONObject(map);
			}
		}

		return tmp;
	}

	/**
	 * 解析准实时消费短信，按流量、短信、WLAN、通话分类统计已用、剩余和总量
	 * 
	 * @param sms
	 * @return
	 */
	public JSONObject parseRealtimeUsage(String sms) {
		JSONObject json = null;
		int pos1, pos2;
		// The message is not normalized, so the separators searched for below are the fullwidth
		// 、，and ；.
		String text = sms;
		String flag = "准实时消费情况如下";
		pos1 = text.indexOf(flag);
		String splitFlag = "；";
		Map<String, Object> map = new HashMap<String, Object>();
		String parent = "";
		boolean isChild = false;
		Map<String, Object> detailmap;

		List<JSONObject> netList = null;
		List<JSONObject> smsList = null;
		List<JSONObject> wlanList = null;
		List<JSONObject> callList = null;

		String temp;
		String nameTmp;
		String detailStr = "，";
		String splitStr;
		String[] detailArr;
		if (pos1 != -1) {
			// 跳过标志及其后的一个字符
			pos2 = text.indexOf(splitFlag, pos1 + 10);

			netList = new ArrayList<JSONObject>();

			smsList = new ArrayList<JSONObject>();

			wlanList = new ArrayList<JSONObject>();

			callList = new ArrayList<JSONObject>();

			JSONObject jsonObject;
			// The +10 skips the nine-character marker and one following character.
			pos1 += 10;
			while (pos2 != -1) {
				jsonObject = null;
				// Each segment runs up to the next ；. Text after the last ； is never parsed.
				temp = text.substring(pos1, pos2);

				// The first piece holds the name and the used amount; the second piece, when
				// present, holds the remaining amount.
				detailArr = temp.split(detailStr);

				detailmap = new HashMap<String, Object>();

				// The list number, for example 1、, controls the naming of the rows that follow.
				splitStr = DownloadUtils.findFirstMatch(detailArr[0], "\\d+、");

				// 获得名字
				String usedFlag = "已使用";
				// The name is the text before 已使用, or before 已用 if the first is absent; line
				// breaks and the list number are removed.
				int pos = detailArr[0].indexOf(usedFlag);
				if (pos == -1) {
					usedFlag = "已用";
					pos = detailArr[0].indexOf(usedFlag);
				}
				if (pos != -1) {
					nameTmp = detailArr[0].substring(0, pos);
					if (nameTmp != null) {
						nameTmp = nameTmp.replaceAll("\r", "");
						nameTmp = nameTmp.replaceAll("\n", "");
					}
				} else {
					nameTmp = null;
				}

				if (splitStr != null) {
					if (nameTmp != null) {
						nameTmp = nameTmp.replaceAll(splitStr, "");
					}

					// Entry 1、 sets the parent name used by the following rows and marks them as
					// children; entry 2、 clears the flag.
					if (splitStr.equals("1、")) {

						if (nameTmp != null) {

							isChild = true;

							// 后续项以此为父名称
							parent = nameTmp;
							parent = parent.replaceAll("WLAN业务", "");
							parent = parent.replaceAll("语音通话", "");
						}
					} else if (splitStr.equals("2、")) {
						// 不再是子名字
						isChild = false;
					}

				}
				// Rows are sorted by the first keyword found, in this order: 流量, 短信, WLAN, 通话.
				// Rows with none of these are dropped, and a row naming both 流量 and 短信 counts as
				// traffic.
				if (detailArr[0].contains("流量")) {

					String useM, leftM;

					// ASCII commas are removed before matching, so a value written as 1,024.00M
					// matches as 1024.00M.
					useM = DownloadUtils.findFirstMatch(detailArr[0].replace(",", ""), "\\d{1,5}\\.\\d{2}M");
					if (useM != null) {
						useM = useM.replaceAll("M", "");
					}
					leftM = DownloadUtils.findFirstMatch(detailArr[1].replace(",", ""), "\\d{1,5}\\.\\d{2}M");
					if (leftM != null) {
						leftM = leftM.replaceAll("M", "");
					}

					// An unnamed or child row takes the parent name plus a category suffix, for
					// example parent 套餐 gives 套餐数据流量.
					if (nameTmp == null || nameTmp.length() == 0 || isChild) {
						nameTmp = parent + "数据流量";
					}

					// Rows containing 随意玩 are tagged with the attribute night.
					if (detailArr[0].contains("随意玩")) {
						detailmap.put("attr", "night");
					}
					detailmap.put("name", nameTmp);

					detailmap.put("netUse", useM);

					detailmap.put("netLave", leftM);
					double tmp = 0.0;
					detailmap.put("netTotal", decimalFormat.format(0.0));
					// The total is used plus remaining, for example 300.50 + 723.50 = 1024.0; if
					// either is missing, it stays 0.0.
					if (useM != null && leftM != null) {

						tmp = DownloadUtils.toDouble(useM) + DownloadUtils.toDouble(leftM);
					}

					detailmap.put("netTotal", tmp);
					jsonObject = new JSONObject(detailmap);
					netList.add(jsonObject);
				} else if (detailArr[0].contains("短信")) {
					// 短信
					if (nameTmp == null || nameTmp.length() == 0 || isChild) {
						nameTmp = parent + "短信条数";
					}
					
					String use = DownloadUtils.findFirstMatch(detailArr[0].replace(",", ""), "\\d{1,5}条");
					use = use.replaceAll("条", "");
					String left = DownloadUtils.findFirstMatch(detailArr[1].replace(",", ""), "\\d{1,5}条");
					left = left.replaceAll("条", "");

					detailmap.put("name", nameTmp);
					detailmap.put("smsUse", use);
					detailmap.put("smsLave", left);
					double tmp = 0.0;

					if (use != null && left != null) {

						tmp = DownloadUtils.toDouble(use) + DownloadUtils.toDouble(left);
					}

					detailmap.put("smsTotal", tmp);
					jsonObject = new JSONObject(detailmap);
					smsList.add(jsonObject);
				} else if (detailArr[0].contains("WLAN")) {
					if (nameTmp == null || nameTmp.length() == 0 || isChild) {
						nameTmp = parent + "wlan业务";
					}

					String wlanUse, wlanLave;
					// WLAN values are cut from the whole segment rather than from its pieces. pos
					// is the used-marker index from the first piece, which starts the segment, so
					// the same index works here.
					int i = temp.indexOf("分钟");
					if (temp.indexOf("分钟") != -1) {
						i = temp.indexOf("分钟");

						wlanUse = temp.substring(pos, i).replaceAll("已使用", "");
						wlanUse = wlanUse.replaceAll("已用", "");

						// The remaining amount lies between 剩余 and the next occurrence of the same
						// unit.
						pos = temp.indexOf("剩余", i);
						if (pos != -1) {
							int end = temp.indexOf("分钟", pos);
							wlanLave = temp.substring(pos + "剩余".length(), end);
							wlanLave = wlanLave.replace(",", "");
						} else {
							wlanLave = "0";
						}
						detailmap.put("wlanUnit", "分钟");

					} else if (temp.contains("M")) {
						i = temp.indexOf("M");

						wlanUse = temp.substring(pos, i).replaceAll("已使用", "");
						wlanUse = wlanUse.replaceAll("已用", "");

						pos = temp.indexOf("剩余", i);
						if (pos != -1) {
							int end = temp.indexOf("M", pos);
							wlanLave = temp.substring(pos + "剩余".length(), end);
							wlanLave = wlanLave.replace(",", "");
						} else {
							wlanLave = "0";
						}
						detailmap.put("wlanUnit", "M");
					} else {
						// With neither 分钟 nor M in the segment, used and remaining are both 0 and
						// no unit is stored.
						wlanUse = "0";
						wlanLave = "0";
					}
					double tmp = 0;

					if (wlanUse != null && wlanLave != null) {

						tmp = Double.parseDouble(wlanUse) + Double.parseDouble(wlanLave);
					}

					detailmap.put("name", nameTmp);
					detailmap.put("wlanUse", wlanUse);
					detailmap.put("wlanLave", wlanLave);
					detailmap.put("wlanTotal", tmp);

					jsonObject = new JSONObject(detailmap);
					wlanList.add(jsonObject);

				} else if (detailArr[0].contains("通话")) {
					if (nameTmp == null || nameTmp.length() == 0 || isChild) {
						nameTmp = parent + "通话时长";
					}
					String use = DownloadUtils.findFirstMatch(detailArr[0].replace(",", ""), "\\d+分钟");
					use = use.replaceAll("分钟", "");
					String left = DownloadUtils.findFirstMatch(detailArr[1].replace(",", ""), "\\d+分钟");
					left = left.replaceAll("分钟", "");

					detailmap.put("name", nameTmp);
					detailmap.put("callUse", use);
					detailmap.put("callLave", left);
					double tmp = 0;

					if (use != null && left != null) {

						tmp = DownloadUtils.toDouble(use) + DownloadUtils.toDouble(left);
					}

					detailmap.put("callTotal", tmp);
					jsonObject = new JSONObject(detailmap);
					callList.add(jsonObject);

				}
				// 当前的位置
				pos1 = pos2 + 1;
				// The search continues after the separator just consumed, and the loop ends when
				// no further ；is found.
				pos2 = text.indexOf(splitFlag, pos1);

			}
			// 结束，开始计算各类的总和

			if (netList.size() > 0) {

				// The running sums keep the fractions of each item: 1.6M plus 1.6M gives 3.2.
				double netUse = 0, netTotal = 0, netLave = 0;
				for (JSONObject item : netList) {
					netTotal = netTotal + item.optDouble("netTotal", 0);
					netUse = netUse + item.optDouble("netUse", 0);
					netLave = item.optDouble("netLave", 0) + netLave;
				}

				map.put("netTotal", netTotal);
				map.put("netUse", netUse);
				map.put("netLave", netLave);
				

				map.put("netList", new JSONArray(netList));

			}
			// Message and call counts are read back as ints from the item objects and summed
			// across all rows.
			if (smsList.size() > 0) {
				int smsSccess = 0, smsLave = 0, smsTotal = 0;

				for (JSONObject item : smsList) {
					smsTotal += item.optInt("smsTotal", 0);
					smsSccess += item.optInt("smsUse", 0);
					smsLave += item.optInt("smsLave", 0);
				}
				map.put("smsTotal", smsTotal);
				map.put("smsUse", smsSccess);
				map.put("smsLave", smsLave);

				map.put("smsList", new JSONArray(smsList));

			}
			if (callList.size() > 0) {
				int callTotal = 0, callUse = 0, callLave = 0;
				for (JSONObject item : callList) {
					callTotal += item.optInt("callTotal", 0);
					callUse += item.optInt("callUse", 0);
					callLave += item.optInt("callLave", 0);
				}
				map.put("callTotal", callTotal);
				map.put("callUse", callUse);
				map.put("callLave", callLave);
				map.put("callList", new JSONArray(callList));

			}
			if (wlanList.size() > 0) {
				int wlanTotal = 0, wlanUse = 0, wlanLave = 0;
				for (JSONObject item : wlanList) {
					wlanUse += item.optDouble("wlanUse", 0);
					wlanLave += item.optDouble("wlanLave", 0);
					wlanTotal += item.optDouble("wlanTotal", 0);
				}
				map.put("wlanTotal", wlanTotal);
				map.put("wlanUse", wlanUse);
				map.put("wlanLave", wlanLave);

				map.put("wlanList", new JSONArray(wlanList));
			}

			json = new JSONObject(map);
		}

		return json;
	}

	/**
	 * 解析已订购增值业务短信，得到业务总数、免费业务数和业务列表
	 * 
	 * @param sms
	 * @return
	 */
	public JSONObject parseValueAddedServices(String sms) {

		JSONObject json = null;

		// Returns null if neither the list markers nor any of the three no-subscription phrases
		// appear.
		String text = normalizeText(sms);
		String flag = "全部已定购增值业务列表如下";
		String splitFlag;

		// Either list marker starts parsing, but the list itself must lie between 中国移动业务 and the
		// reply instruction.
		if (text.indexOf(flag) != -1 || text.indexOf("套餐外包月增值业务有") != -1) {
			splitFlag = "中国移动业务";
			int pos1 = text.indexOf(splitFlag);
			int pos2 = -1;
			Map<String, Object> map = new HashMap<String, Object>();
			splitFlag = "回复“业务序号”取消对应业务";
			pos2 = text.indexOf(splitFlag);
			List<JSONObject> liebiaoYewu = new ArrayList<JSONObject>();
			int YesLiebiao = 0;
			int NoLiebiao = 0;

			String fenge = "。";
			// 业务列表部分，可能包括多段
			String conetnt = text.substring(pos1 + 7, pos2);

			// The content is walked sentence by sentence, split at 。; text after the last 。 is not
			// parsed.
			pos1 = 0;
			pos2 = conetnt.indexOf(fenge);
			String temp;
			String[] kuohaohanlderstr = null;
			Map<String, Object> subitem;

			while (pos2 != -1) {

				temp = conetnt.substring(pos1, pos2);

				if (temp != null && temp.length() > 0) {
					kuohaohanlderstr = temp.split(";");

					if (kuohaohanlderstr.length > 0) {
						for (int i = 0, len = kuohaohanlderstr.length; i < len; i++) {
							// total counts every entry, including ones that yield no name; index
							// is the running count across sentences.
							YesLiebiao += 1;
							subitem = new HashMap<>();

							subitem.put("index", YesLiebiao);

							String temp1 = kuohaohanlderstr[i];
							String[] kuohaoArr = temp1.split(",");

							// 获得开头数字
							String reg = "\\d+、";
							String yewuStr = DownloadUtils.findFirstMatch(kuohaoArr[0], reg);
							if (kuohaoArr.length > 1) {
								// The name is the first piece without its list number, and the
								// value is the first number in the second piece, for example
								// 2、彩铃,5元 gives name 彩铃 and value 5.
								subitem.put("name", yewuStr == null ? kuohaoArr[0] : kuohaoArr[0].replaceAll(yewuStr, ""));
								String moneyStr = DownloadUtils.findFirstMatch(kuohaoArr[1], "\\d+(\\.\\d+)?");
								subitem.put("value", moneyStr);

								// Values written as 0, 0.0 or 0.00 are counted as free.
								if (moneyStr.equals("0") || moneyStr.equals("0.00") || moneyStr.equals("0.0")) {
									NoLiebiao = NoLiebiao + 1;
								}

							} else if (kuohaoArr.length == 1) {

								// An entry with no comma takes its name from the list number
								// onward, with value 0, and counts as free.
								int index = kuohaoArr[0].indexOf(yewuStr);

								if (index != -1) {
									subitem.put("name", kuohaoArr[0].substring(index).replaceAll(yewuStr, ""));
									subitem.put("value", "0");
									NoLiebiao = NoLiebiao + 1;
								}

							}

							liebiaoYewu.add(new JSONObject(subitem));

						}
					}

				}
				pos1 = pos2 + 1;
				pos2 = conetnt.indexOf(fenge, pos1);
			}

			map.put("total", YesLiebiao);
			map.put("free", NoLiebiao);
			map.put("bizs", new JSONArray(liebiaoYewu));

			json = new JSONObject(map);

		} else {

			flag = "您未开通其他业务";
			if (text.indexOf(flag) != -1 || text.indexOf("未订购任何增值业务") != -1 || text.indexOf("未使用其它包月增值业务") != -1) {

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("total", 0);
				map.put("free", 0);
				// The no-subscription reply reports zero totals.
				map.put("bizs", null);
				json = new JSONObject(map);

			}
		}
		return json;
	}

	/**
	 * Reads the raw message and always returns an object: error 1 when the service is not
	 * supported, a score when a points marker is found, and otherwise an empty object, including
	 * when the service is not activated.
	 */
	public JSONObject parseScore(String sms) {
		
		
		Map<String, Object> map = new HashMap<String, Object>();

		if (sms.indexOf("该业务暂不支持") != -1) {
			map.put("error", 1);
		  
		} else {
			if (sms.indexOf("您还未开通") == -1) {
				// Both markers are eight characters long, so the same offset works for either.
				int pos1 = sms.indexOf("可兑换积分总额为");
				if (pos1 == -1) {
					pos1 = sms.indexOf("可兑换M值总额为");
				}
				
				if (pos1 != -1) {
					
					int pos2 = sms.indexOf("。", pos1+8);
					
					// The score runs to the next 。 with 分 removed, for example 可兑换积分总额为1200分。
					// gives 1200.
					String str = sms.substring(pos1+8, pos2);
					str = str.replaceAll("分","");
					
					map.put("score", str);
				
				}

			}
		}
		return new JSONObject(map);
	}


	/**
	 * Converts fullwidth commas, parentheses, colons and semicolons to ASCII and upper-cases the
	 * text, so markers such as WLAN match whatever letter case the message used.
	 */
	public String normalizeText(String text) {
		return text.replaceAll("，", ",").replaceAll("（", "(").replaceAll("）", ")").replaceAll("：", ":")
				.replaceAll("；", ";").toUpperCase();
	}

}

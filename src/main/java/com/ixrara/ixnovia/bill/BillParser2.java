/*
 * Turns carrier SMS replies into org.json objects: the current tariff, one month's itemized bill,
 * the latest bill, the phone balance, package allowance usage, monthly value-added services and
 * points. Each public parse method takes the raw message, finds fixed Chinese marker phrases with
 * indexOf, and cuts fields out with substring at fixed offsets past those markers. Most methods
 * first call normalizePunctuation so that ASCII ':' ';' ',' can serve as delimiters; amounts and
 * counts are then pulled out by regular expression through DownloadUtils.findFirstMatch. The only
 * shared state is the brand list that parseTariff reads. Methods return null, or an object without
 * the expected keys, when their marker is absent.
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
 * 解析运营商回复的短信：资费、月账单、话费余额、套餐使用情况、增值业务、积分
 */
public class BillParser2 {

	/**
	 * 创建类实例
	 */
	public BillParser2() {
		// Order matters: parseTariff takes the first of these names that the tariff name contains.
		brandNames = new String[]{"全球通", "动感地带", "神州行"};
		this.decimalFormat = new DecimalFormat("0.00");
	}
	
	/**
	 * 解析当前资费信息
	 */
	public JSONObject parseTariff(String bill) {

		// The "您目前的资费为" wording is tried first; when it is absent, the "您的资费为" form is parsed
		// instead. Delimiters here are full-width because this method does not normalize
		// punctuation.
		int currentTariffIdx = bill.indexOf("您目前的资费为");
		String tariffName = null;
		
		Map<String, Object> map = new HashMap<String, Object>();

		if(currentTariffIdx == -1) {

            int oldTariffStartIdx = bill.indexOf("您的资费为");
            if(oldTariffStartIdx != -1) {
                int oldTarriffEndIdx = bill.indexOf("。", oldTariffStartIdx);
                if(oldTarriffEndIdx != -1) {
                    // Offset 5 is the length of "您的资费为", so the name runs from just after the
                    // marker to the first "。".
                    tariffName = bill.substring(oldTariffStartIdx + 5, oldTarriffEndIdx);

                    map.put("tariffName", tariffName);

                    int comboTariffStartIdx = bill.indexOf("套餐资费为");
                    if(comboTariffStartIdx != -1) {
                        int comboTariffEndIdx = bill.indexOf("回复", comboTariffStartIdx);
                        if(comboTariffEndIdx != -1) {
                            // Moves past the five-character "套餐资费为" and the one character after
                            // it, so the description starts there and ends before "回复".
                            comboTariffStartIdx += 6;
                            map.put("tariffInfo", bill.substring(comboTariffStartIdx, comboTariffEndIdx));
                        }
                    }
                }
            }

        } else {
			// The name ends at the first full-width comma after the marker; without one, neither
			// tariffName nor tariffInfo is set and the result has no keys.
			int tariffEndIdx = bill.indexOf("，", currentTariffIdx);
			if(tariffEndIdx != -1) {
				// Offset 8 is the seven-character marker plus the one character after it.
				tariffName = bill.substring(currentTariffIdx + 8, tariffEndIdx);

				map.put("tariffName", tariffName);

	            // tariffInfo starts at the same offset as the name and runs to "回复", so it begins
	            // with the tariff name.
	            int tariffInfoEndIdx = bill.indexOf("回复", currentTariffIdx);
	            if(tariffInfoEndIdx != -1) {
	                currentTariffIdx += 8;
	                map.put("tariffInfo", bill.substring(currentTariffIdx, tariffInfoEndIdx));
	            }
			}
        }

        // brandNames is scanned in order and the first brand contained in the name wins; if none
        // matches, baseName is left unset.
        if(tariffName != null) {
            for (String brandName : this.brandNames) {

                if (tariffName.indexOf(brandName) != -1) {
                    map.put("baseName", brandName);
                    break;
                }
            }
        }

		return new JSONObject(map);
	}

	/**
	 * 解析月账单
	 */
	public JSONObject parseMonthlyBill(final String bill, final int year, final int month) {

		// Full-width punctuation becomes ASCII one character for one, so indexes below stay
		// aligned and ':' ';' ',' work as delimiters.
		final String _bill = normalizePunctuation(bill);

		// 下面的代码可能抛出异常
		if (year > 0) {

			// When the reply says only the last six months can be queried, an object carrying just
			// errmsg is returned instead of items.
			int errorIdx= _bill.indexOf("本查询仅提供最近六个月历史话费查询");
			if(errorIdx != -1) {

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("errmsg", "本查询仅提供最近六个月历史话费查询。");
				return new JSONObject(map);
			}

			// The header must match exactly, with months below 10 zero-padded: month 3 searches
			// for the year followed by "年03月".
			StringBuffer postfix = new StringBuffer("您结账日期为:");
			postfix.append(year).append("年").append(month < 10 ? "0" + month : month).append("月");

			int startIdx = _bill.indexOf(postfix.toString());

			// If that month's header is missing, the method falls through to null.
			if (startIdx != -1) {

				Map<String, Object> map = new HashMap<String, Object>();

				StringBuffer theMonth = new StringBuffer();
				theMonth.append(year).append("年").append(month < 10 ? "0" + month : month).append("月");
				map.put("month", theMonth.toString());
				map.put("year_int", year);
				map.put("month_int", month);

				// The total is the text between "总金额:" and the next "元". Both must appear after
				// the header, otherwise substring throws.
				int totalBillStartIdx = _bill.indexOf("总金额:", startIdx);

                map.put("total", _bill.substring(totalBillStartIdx + "总金额:".length(), _bill.indexOf("元",
			    		 totalBillStartIdx)));

				List<JSONObject> items = new ArrayList<JSONObject>();

				// Items are read only from the first sentence after "账单如下:", up to the first "。".
				int itemStartIdx = _bill.indexOf("账单如下:", totalBillStartIdx);

				if(itemStartIdx != -1) {

					int endIdx = _bill.indexOf("。", itemStartIdx);

					String mainItems = _bill.substring(itemStartIdx + "账单如下:".length(), endIdx);
					// Items are numbered "1、", "2、" and so on. Each item's text runs from its own
					// number to the next number, and the last item runs to the end of the
					// sentence, so a gap in the numbering ends the loop and leaves the remainder
					// in the final item.
					int currentItemIdx = 1;
					itemStartIdx = mainItems.indexOf(currentItemIdx + "、");

					while (itemStartIdx != -1) {

						String itemName = "";
						String tmp = null;
						String middleTmp = null;

						++currentItemIdx;
						// 下一项的序号前缀，如 "2、"
						String itemPrefix = currentItemIdx + "、";
						endIdx = mainItems.indexOf(itemPrefix, itemStartIdx);
						if (endIdx == -1) {
							// Skips the current item's number prefix, for example the two
							// characters of "1、".
							tmp = mainItems.substring(itemStartIdx + ((currentItemIdx - 1) + "、").length());
						} else {
							tmp = mainItems.substring(itemStartIdx + ((currentItemIdx - 1) + "、").length(), endIdx);
						}
						itemStartIdx = endIdx;

                        // An item containing "包括" is a package, and the text before "包括" is one
                        // "name:amount" entry. Without "包括", the item is a list of ';'-separated
                        // "name:amount" parts.
                        int minIdx = tmp.indexOf("包括");
                        if (minIdx != -1) {

                            itemName = tmp.substring(0, minIdx);

							String[] txts = itemName.split(":");
							if(txts.length == 2) {
								Map<String, Object> packFeeJsonObj = new HashMap<String, Object>();
								packFeeJsonObj.put("name", txts[0]);

								// The regex matches an optional minus, one to five digits, a dot,
								// one or two decimals, then 元, and the unit is stripped. For
								// example, "月租费:58.00元" gives name "月租费" and value "58.00"; when
								// nothing matches, the value is "0.0".
								String packValue = DownloadUtils.findFirstMatch(txts[1], "(-|)\\d{1,5}\\.\\d{1,2}元");
								packFeeJsonObj.put("value", packValue == null ? "0.0" : packValue.replaceAll("元", ""));
								items.add(new JSONObject(packFeeJsonObj));
							}

                            // Skips "包括" and the one character that follows it.
                            middleTmp = tmp.substring(minIdx + 3);

                            String[] feeItems = middleTmp.split(";");
                            List<JSONObject> feeItemsJson = new ArrayList<JSONObject>();
                            for (String feeItem : feeItems) {

                                String[] feeItemNamePart = feeItem.split(":");
                                if (feeItemNamePart.length == 2) {

                                    Map<String, Object> feeItemObj = new HashMap<String, Object>();
							        String value = DownloadUtils.findFirstMatch(feeItemNamePart[1], "(-|)\\d{1,5}\\.\\d{1,2}元");
							        if(value != null) {
                                        feeItemObj.put("name", feeItemNamePart[0]);
                                        feeItemObj.put("value", value.replaceAll("元", ""));
                                        feeItemsJson.add(new JSONObject(feeItemObj));
						        }
                                }
                            }

                        } else {
                            String[] feeItems = tmp.split(";");
                            if (feeItems.length > 0) {

                                for (String feeItem : feeItems) {

                                    // Parts that mention points are dropped so they do not appear
                                    // as money items.
                                    if(feeItem.length() > 0 && feeItem.contains("积分")) {
                                        // 丢弃积分信息
                                        continue;
                                    }
                                    // Only parts that split into exactly two pieces on ':' are
                                    // kept; "a:b:c" or "name:" is skipped.
                                    String[] feeItemNamePart = feeItem.split(":");
                                    if (feeItemNamePart.length == 2) {

                                        Map<String, Object> feeItemObj = new HashMap<String, Object>();
                                        feeItemObj.put("name", feeItemNamePart[0]);

                                        String value = DownloadUtils.findFirstMatch(feeItemNamePart[1], "(-|)\\d{1,5}\\.\\d{1,2}元");
                                        if (value == null) {
                                            value = "0.0";
                                        }
                                        feeItemObj.put("value", value.replaceAll("元", ""));
                                        items.add(new JSONObject(feeItemObj));
                                    }
                                }
                            }
                        }
					}

				}
				// items is empty when there is no "账单如下:" section or no "1、" entry.
				map.put("items", new JSONArray(items));
				return new JSONObject(map);
			}
		}
		return null;
	}

	/**
	 * 解析话费余额
	 */
	public JSONObject parseBalance(final String bill) {
		// The balance is the text from five characters past "话费余额" (the marker plus one character)
		// to the next "元"; without a later "元", substring throws. The same string is repeated as
		// the single item named "普通话费余额".
		int startIdx = bill.indexOf("话费余额");
		if (startIdx != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			int endIdx = bill.indexOf("元", startIdx);
			String balanceStr = bill.substring(startIdx + 5, endIdx);
			map.put("balance", balanceStr);

			List<JSONObject> items = new ArrayList<JSONObject>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", "普通话费余额");
			item.put("value", balanceStr);
			items.add(new JSONObject(item));

			map.put("items", new JSONArray(items));

			return new JSONObject(map);
		}
		return null;
	}

	/**
	 * 解析账户余额，并转换成月账单数据结构
	 */
	public JSONObject parseAccountBill(final String bill) {

		//用户结账日
		String accoutn_day_begin_tag = "您结账日期为";

		JSONObject returnJsonObj = null;

		// Same text preparation as parseMonthlyBill, so ':' ';' ',' are ASCII below.
		final String _bill = normalizePunctuation(bill);

		// 下面的代码可能抛出异常
		int startIdx = _bill.indexOf(accoutn_day_begin_tag);

		// Unlike parseMonthlyBill, there is no year/month check: the first closing-date header is
		// used, and null is returned when none exists.
		if (startIdx != -1) {

			Map<String, Object> map = new HashMap<String, Object>();

			int totalBillStartIdx = _bill.indexOf("总金额:", startIdx);

			// The total key is set only when "总金额:" appears.
			if(totalBillStartIdx != -1) {

				map.put("total", _bill.substring(totalBillStartIdx + "总金额:".length(), _bill.indexOf("元",
						 totalBillStartIdx)));
			}

			List<JSONObject> items = new ArrayList<JSONObject>();

			// When "总金额:" is missing, totalBillStartIdx is -1, so indexOf searches from the start
			// of the text.
			int itemStartIdx = _bill.indexOf("账单如下:", totalBillStartIdx);

			if(itemStartIdx != -1) {

				int endIdx = _bill.indexOf("。", itemStartIdx);

				String mainItems = _bill.substring(itemStartIdx + "账单如下:".length(), endIdx);
				int currentItemIdx = 1;
				itemStartIdx = mainItems.indexOf(currentItemIdx + "、");

				while (itemStartIdx != -1) {

					String itemName = "";
					String tmp = null;
					String middleTmp = null;

					++currentItemIdx;
					// 下一项的序号前缀，如 "2、"
					String itemPrefix = currentItemIdx + "、";
					endIdx = mainItems.indexOf(itemPrefix, itemStartIdx);
					if (endIdx == -1) {
						tmp = mainItems.substring(itemStartIdx + itemPrefix.length());
					} else {
						tmp = mainItems.substring(itemStartIdx + itemPrefix.length(), endIdx);
					}
					itemStartIdx = endIdx;

					// Item rules match parseMonthlyBill. A package line gives one entry from the
					// text before "包括". Other lines give one entry per ';' part, with points parts
					// skipped and missing amounts set to "0.0".
					int minIdx = tmp.indexOf("包括");
					if (minIdx != -1) {

						itemName = tmp.substring(0, minIdx);

						String[] txts = itemName.split(":");
						if(txts.length == 2) {
							Map<String, Object> packFeeJsonObj = new HashMap<String, Object>();
							packFeeJsonObj.put("name", txts[0]);

							packFeeJsonObj.put("value", DownloadUtils.findFirstMatch(txts[1], "(-|)\\d{1,5}\\.\\d{1,2}元")
									.replaceAll("元", ""));
							items.add(new JSONObject(packFeeJsonObj));
						}

						middleTmp = tmp.substring(minIdx + 3);

						String[] feeItems = middleTmp.split(";");
						List<JSONObject> feeItemsJson = new ArrayList<JSONObject>();
						for (String feeItem : feeItems) {

							String[] feeItemNamePart = feeItem.split(":");
							if (feeItemNamePart.length == 2) {

								Map<String, Object> feeItemObj = new HashMap<String, Object>();
								String value = DownloadUtils.findFirstMatch(feeItemNamePart[1], "(-|)\\d{1,5}\\.\\d{1,2}元");
								if(value != null) {
									feeItemObj.put("name", feeItemNamePart[0]);
									feeItemObj.put("value", value.replaceAll("元", ""));
									feeItemsJson.add(new JSONObject(feeItemObj));
								}
							}
						}

					} else {
						String[] feeItems = tmp.split(";");
						if (feeItems.length > 0) {

							for (String feeItem : feeItems) {

								if(feeItem.length() > 0 && feeItem.contains("积分")) {
									// 丢弃积分信息
									continue;
								}
								String[] feeItemNamePart = feeItem.split(":");
								if (feeItemNamePart.length == 2) {

									Map<String, Object> feeItemObj = new HashMap<String, Object>();
									feeItemObj.put("name", feeItemNamePart[0]);

									String value = DownloadUtils.findFirstMatch(feeItemNamePart[1], "(-|)\\d{1,5}\\.\\d{1,2}元");
									if (value == null) {
										value = "0.0";
									}
									feeItemObj.put("value", value.replaceAll("元", ""));
									items.add(new JSONObject(feeItemObj));
								}
							}
						}
					}
				}

			}
			map.put("items", new JSONArray(items));
			returnJsonObj = new JSONObject(map);
		}

		return returnJsonObj;
	}

	/**
	 * 解析包月套餐使用情况
	 */
	public JSONObject parsePackageUsage(final String bill) {

		JSONObject returnJsonObj = null;

		final String _bill = bill;

		// 下面的代码可能抛出异常
		int startIdx = _bill.indexOf("本月的套餐使用情况如下：");

		// The header is matched with its full-width colon because punctuation is normalized only
		// afterwards.
		if (startIdx != -1) {

			Map<String, Object> map = new HashMap<String, Object>();

			//去掉换行符后的短信内容
			String new_bill = _bill.replace("\n", "");

			new_bill = new_bill.substring(startIdx + 9);

			//centent
			String packageString = null;

			// 将中文标点符号替换为英文标点符号
			String billContentString = normalizePunctuation(new_bill);

			//end index
			int endIdx = 0;

			//get netflow info
			int netFlowRegexIdx = billContentString.indexOf("流量类");
			List<JSONObject> netFlowItems = new ArrayList<JSONObject>();
			//get min info
			int minRegexIdx = 0;
			List<JSONObject> minItems = new ArrayList<JSONObject>();
			//get sms info
			List<JSONObject> smsItems = new ArrayList<JSONObject>();
			//get wlan info
			int wlanStartIdx = 0;
			List<JSONObject> wlanItems = new ArrayList<JSONObject>();

			if (netFlowRegexIdx != -1) {

				endIdx = billContentString.indexOf("。", netFlowRegexIdx);

				if (endIdx != -1) {
					String[] txts = billContentString.substring(netFlowRegexIdx + 4, endIdx).split(";");

					if (txts.length > 0) {

						for (String txt : txts) {
							/**
							 * 网络流量形式有两种，一种是普通网络，另一种无上网套餐（WLAN套餐）
							 */
							if (txt.contains("MB") && txt.contains("KB")) {
								Map<String, Object> netFlowJsonObj = new HashMap<String, Object>();
								packageString = txt;
								startIdx = packageString.indexOf("上网流量");

								if (startIdx != -1) {
									// The package name is the text between the last '.' before
									// "应赠送" and "应赠送". For example, "2.夜间流量包应赠送" gives "夜间流量包",
									// and because the name contains 夜间 the entry also gets attr
									// "night".
									int tmpIdx = packageString.lastIndexOf("应赠送", startIdx);
									if (tmpIdx != -1) {
										tmpIdx = packageString.lastIndexOf(".", tmpIdx);
										if (tmpIdx != -1) {
											String packageName = packageString.substring(tmpIdx + 1, packageString.lastIndexOf("应赠送", startIdx));
											netFlowJsonObj.put(
													"name",
													packageName);

											if (packageName.contains("夜间")) {
												netFlowJsonObj
														.put("attr", "night");
											}
										}
									}

									// netTotal is the text after the four-character "上网流量" up to
									// the next ',', converted by convertTrafficToMb.
									int idx = packageString.indexOf(",", startIdx);
									if (idx != -1) {
										netFlowJsonObj.put("netTotal",
												convertTrafficToMb(packageString.substring(startIdx + 4, idx)));
									}
								}

								// The used and remaining values each run to the next ','; an entry
								// that has a marker but no later comma makes substring throw.
								int basicNetFlowStartIdx = packageString.indexOf("已使用");
								int basicNetFlowEndIdx = -1;
								if (basicNetFlowStartIdx != -1) {
									basicNetFlowEndIdx = packageString.indexOf(",", basicNetFlowStartIdx);

									netFlowJsonObj.put(
											"netUse",
											convertTrafficToMb(packageString
													.substring(
															basicNetFlowStartIdx + 3,
															basicNetFlowEndIdx)));

								}

								int remainingNetFlowStartIdx = packageString
										.indexOf("剩余");
								if (remainingNetFlowStartIdx != -1) {
									int remainingNetFlowEndIdx = packageString
											.indexOf(",", remainingNetFlowStartIdx);

									netFlowJsonObj
											.put("netLave",
													convertTrafficToMb(packageString
															.substring(
																	remainingNetFlowStartIdx + 2,
																	remainingNetFlowEndIdx)));
								}

								int netFlowUsedRate = packageString.indexOf("使用率");
								if (netFlowUsedRate != -1) {
									packageString.substring(netFlowUsedRate + 2);

								}

								netFlowItems.add(new JSONObject(netFlowJsonObj));

							} else if (txt.contains("WLAN")) {

								Map<String, Object> wlanJsonObj = new HashMap<String, Object>();

								packageString = txt;

								// The WLAN name starts at "上网套餐" itself and ends before "应赠送". The
								// total is the text after "应赠送" up to the comma, with "分钟"
								// removed, so WLAN values are minutes.
								wlanStartIdx = packageString.indexOf("上网套餐");
								if (wlanStartIdx != -1) {

									endIdx = packageString.indexOf("应赠送",
											wlanStartIdx);
									if (endIdx != -1) {

										wlanJsonObj.put("wlanName",
												packageString.substring(
														wlanStartIdx, endIdx));
									}
									int commaIdx = packageString.indexOf(",",
											wlanStartIdx);
									if (commaIdx != -1) {

										wlanJsonObj.put("wlanTotal",
												packageString.substring(
														endIdx + 3,
														commaIdx).replaceAll("分钟", ""));
									}
								}

								int idx = packageString.indexOf("已使用");
								if (idx != -1) {

									endIdx = packageString.indexOf(",",
											idx);
									wlanJsonObj.put("wlanUse",
											packageString.substring(
													idx + 3, endIdx)
													.replaceAll("分钟", ""));
								}

								idx = packageString.indexOf("剩余");
								if (idx != -1) {

									endIdx = packageString.indexOf(",",
											idx);
									wlanJsonObj.put("wlanLave",
											packageString.substring(
													idx + 2, endIdx)
													.replaceAll("分钟", ""));
								}

								wlanJsonObj.put("unit", "分钟");

								idx = packageString.indexOf("使用率");
								if (idx != -1) {

									packageString.substring(idx + 2);
								}

								wlanItems.add(new JSONObject(wlanJsonObj));
							}
						}
					}
				}

			}

			minRegexIdx = billContentString.indexOf("短信类");
			if (minRegexIdx != -1) {

				endIdx = billContentString.indexOf("。", minRegexIdx);

				if (endIdx != -1) {

					String[] txts = billContentString.substring(
							minRegexIdx + 4, endIdx).split(";");
					if (txts.length > 0) {

						for (String txt : txts) {

							// SMS entries count only when both "已使用" and "剩余" appear. Each value
							// is the first "\d+条" match with 条 removed, so "已使用20条" gives "20".
							if (txt.contains("已使用") && txt.contains("剩余")) {

								Map<String, Object> smsJsonObj = new HashMap<String, Object>();
								startIdx = txt.indexOf("应赠送");

								if (startIdx != -1) {
									int tmpIdx = txt.lastIndexOf(".", startIdx);
									if (tmpIdx != -1) {
										smsJsonObj.put("name",
												txt.substring(tmpIdx + 1,
														startIdx));
									}

									endIdx = txt.indexOf(",", startIdx);
									smsJsonObj.put(
											"smsTotal",
											DownloadUtils.findFirstMatch(txt.substring(startIdx + 3, endIdx), "\\d+条")
													.replaceAll("条", ""));
								}

								int idx = txt.indexOf("已使用");
								if (idx != -1) {

									endIdx = txt.indexOf(",", idx);
									smsJsonObj.put(
											"smsUse",
											DownloadUtils.findFirstMatch(txt.substring(idx + 3, endIdx),
													"\\d+条").replaceAll("条", ""));
								}

								idx = txt.indexOf("剩余");
								if (idx != -1) {

									endIdx = txt.indexOf(",", idx);
									smsJsonObj.put(
											"smsLave",
											DownloadUtils.findFirstMatch(txt.substring(idx + 2, endIdx),
													"\\d+条").replaceAll("条", ""));
								}

								idx = txt.indexOf("使用率");
								if (idx != -1) {

									txt.substring(idx + 2);
								}

								smsItems.add(new JSONObject(smsJsonObj));
							}
						}
					}
				}
			}

			minRegexIdx = billContentString.indexOf("通话类");
			if (minRegexIdx != -1) {

				endIdx = billContentString.indexOf("。", minRegexIdx);

				if (endIdx != -1) {

					String[] txts = billContentString.substring(
							minRegexIdx + 4, endIdx).split(";");
					if (txts.length > 0) {

						for (String txt : txts) {

							// Call entries need both "分钟" and "已使用", and each value is the digits
							// of the first "\d+分钟" match.
							if (txt.contains("分钟") && txt.contains("已使用")) {

								Map<String, Object> minJsonObj = new HashMap<String, Object>();

								startIdx = txt.indexOf("应赠送");

								if (startIdx != -1) {
									int tmpIdx = txt.lastIndexOf(".", startIdx);
									if (tmpIdx != -1) {
										minJsonObj.put("name",
												txt.substring(tmpIdx + 1,
														startIdx));
									}

									endIdx = txt.indexOf(",", startIdx);
									minJsonObj.put(
											"callTotal",
											DownloadUtils.findFirstMatch(
													txt.substring(startIdx + 3, endIdx),
													"\\d+分钟").replaceAll("分钟", ""));
								}

								int idx = txt.indexOf("已使用");
								if (idx != -1) {

									endIdx = txt.indexOf(",", idx);
									minJsonObj
											.put("callUse",
													DownloadUtils
															.findFirstMatch(
																	txt.substring(idx + 3, endIdx),
																	"\\d+分钟")
													.replaceAll("分钟", ""));
								}

								idx = txt.indexOf("剩余");
								if (idx != -1) {

									endIdx = txt.indexOf(",", idx);
									minJsonObj
											.put("callLave",
													DownloadUtils
															.findFirstMatch(
																	txt.substring(idx + 2, endIdx),
																	"\\d+分钟")
													.replaceAll("分钟", ""));
								}

								idx = txt.indexOf("使用率");
								if (idx != -1) {

									txt.substring(idx + 2);
								}

								minItems.add(new JSONObject(minJsonObj));

							}
						}
					}
				}
			}

			// Totals for a category are added only when it has entries, so a missing key means
			// that section was absent or had no matching entry.
			if (smsItems.size() > 0) {

				int summary = 0;
				int used = 0;
				int remaining = 0;

				for (JSONObject smsObj : smsItems) {
					// optInt parses the numeric strings stored above and uses 0 for a missing key.
					summary += smsObj.optInt("smsTotal", 0);
					used += smsObj.optInt("smsUse", 0);
					remaining += smsObj.optInt("smsLave", 0);
				}
				map.put("smsTotal", summary);
				map.put("smsUse", used);
				map.put("smsLave", remaining);
				map.put("smsList", new JSONArray(smsItems));
			}

			if (netFlowItems.size() > 0) {

				/*第二种计算流量的时候返回的不是整形字符串*/
				int summary = 0;
				int used = 0;
				int remaining = 0;

				for (JSONObject netFlowObj : netFlowItems) {
					// The cast to int after each addition drops the fraction at every step:
					// entries "12.300" and "5.700" give 12 and then 17.
					summary = (int) (summary + netFlowObj.optDouble("netTotal", 0));
					used = (int) (used + netFlowObj.optDouble("netUse", 0));
					remaining = (int) (netFlowObj.optDouble("netLave", 0) + remaining);
				}

				map.put("netTotal", summary);
				map.put("netUse", used);
				map.put("netLave", remaining);
				map.put("netList", new JSONArray(netFlowItems));
			}

			if (minItems.size() > 0) {

				int summary = 0;
				int used = 0;
				int remaining = 0;

				for (JSONObject smsObj : minItems) {
					summary = (int) (summary + smsObj.optDouble("callTotal", 0));
					used = (int) (used + smsObj.optDouble("callUse", 0));
					remaining = (int) (smsObj.optDouble("callLave", 0) + remaining);
				}

				map.put("callTotal", summary);
				map.put("callUse", used);
				map.put("callLave", remaining);
				map.put("callList", new JSONArray(minItems));

			}

			if (wlanItems.size() > 0) {

				int summary = 0;
				int used = 0;
				int remaining = 0;

				for (JSONObject smsObj : wlanItems) {
					summary = (int) (summary + smsObj.optDouble("wlanTotal", 0));
					used = (int) (used + smsObj.optDouble("wlanUse", 0));
					remaining = (int) (smsObj.optDouble("wlanLave", 0) + remaining);
				}

				// The WLAN total is given a fixed display name, while per-entry names stay in
				// wlanList.
				map.put("wlanName", "上网时长");
				map.put("wlanTotal", summary);
				map.put("wlanUse", used);
				map.put("wlanLave", remaining);
				map.put("wlanList", new JSONArray(wlanItems));

			}

			returnJsonObj = new JSONObject(map);
		} else if(_bill.indexOf("未办理任何套餐信息") != -1){//该用户未办理任何套餐

			returnJsonObj = new JSONObject();		
		}	
		return returnJsonObj;
	}

	/**
	 * 解析某个手机号码的增值服务
	 */
	public JSONObject parseValueAddedServices(final String bill) {

		String valueAddedServicesStartFlag = "您正在使用的包月类增值业务有";
		String valueAddedServicesUnSubFlag = "您未订购其他增值业务";
		String mobileFlag = "中国移动业务";

		JSONObject jsonReturnObj = null;

		int startIdx = bill.indexOf(valueAddedServicesStartFlag);
		int tmpIdx = 0;
		int endIdx = 0;
					// Only the "您正在使用的包月类增值业务有" reply is itemized; the "您未订购其他增值业务" reply gives
					// zero counts; any other text gives null.
					if(startIdx != -1) {

			int mobileFlagIdx = bill.indexOf(mobileFlag);
			//起始服务
			tmpIdx = bill.indexOf("、", mobileFlagIdx);
			List<JSONObject> valueAddedServices = new ArrayList<JSONObject>();
			int totalNum = 0;
			int freeNum = 0;
			
			while(tmpIdx != -1) {
				//解析每个具体服务的具体字段：增值业务名，费用等等
				endIdx = bill.replaceAll("；", ";").indexOf(";", tmpIdx);
				if(endIdx != -1) {
					
					// totalNum counts every entry that reaches a semicolon, including entries that
					// do not split into exactly two parts and so are left out of bizs. The index
					// field is this running count.
					totalNum++;
					// The text from after "、" to the semicolon is split on the full-width comma
					// into a name and a fee. The fee keeps the digits of the first "\d+元" match
					// and is null when there is none.
					String[] txt = bill.substring(tmpIdx + 1, endIdx).split("，");
					
					Map<String, Object> valueAddedServicesJsonObj = new HashMap<String, Object>();
					valueAddedServicesJsonObj.put("index", totalNum);
					if(txt.length == 2) {
						txt[1] = DownloadUtils.findFirstMatch(txt[1], "\\d+元");
						if(txt[1] != null) {
							txt[1] = txt[1].replace("元", "");
						}
						valueAddedServicesJsonObj.put("name", txt[0]);
						valueAddedServicesJsonObj.put("value", txt[1]);
						
						// Only a fee of exactly "0" counts as free.
						if(txt[1] != null && txt[1].equals("0")) {
							++ freeNum;
						}
						valueAddedServices.add(new JSONObject(valueAddedServicesJsonObj));
					}
				}
				// Each round moves past the current "、", so the loop ends after the last one.
				tmpIdx = tmpIdx + 1;
				tmpIdx = bill.indexOf("、", tmpIdx);
			}
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("total", totalNum);
			map.put("free", freeNum);
			map.put("bizs", new JSONArray(valueAddedServices));
			
			jsonReturnObj = new JSONObject(map);
			
		} else if(bill.indexOf(valueAddedServicesUnSubFlag) != -1){//第二种情况该用户未订购任何增值服务
			
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("total", 0);//总共订购的增值服务
			map.put("free", 0);
			map.put("bizs", null);
			
			jsonReturnObj = new JSONObject(map);
		}
		
		return jsonReturnObj;
	}
	
	/**
	 * 解析积分短信
	 */
	public JSONObject parseScore(final String txt) {

		// The three markers are tried in order. Each is five characters long, so startIdx + 5 is
		// where the value starts for all of them.
		int startIdx = txt.indexOf("您的福分为");
		if (startIdx == -1) {
			startIdx = txt.indexOf("您的积分为");
		}

		if (startIdx == -1) {
			startIdx = txt.indexOf("您的M值为");

		}

		Map<String, Object> map = new HashMap<String, Object>();
		if (startIdx != -1) {
			// The value ends at the next "分", or else at "】", so "您的积分为120分" gives "120". The
			// score is a string here but the integer 0 in the none-yet case.
			int endIdx = txt.indexOf("分", startIdx + 5);
			if (endIdx == -1) {
				endIdx = txt.indexOf("】", startIdx + 5);
			}
			map.put("score", txt.substring(startIdx + 5, endIdx));

		} else {
			// Text with neither a score marker nor a none-yet phrase gives an empty object.
			if(txt.indexOf("目前尚无福分") != -1 || txt.indexOf("目前尚无积分") != -1) {
				map.put("score", 0);
			}
		}
		return new JSONObject(map);
	}

    /**
     * Replaces five full-width marks with their ASCII counterparts. Each swap is one character for
     * one, so length and every index are unchanged; none of the patterns contains a regex
     * metacharacter.
     */
    public String normalizePunctuation(final String txt) {

		return txt.replaceAll("，", ",").replaceAll("（", "(").replaceAll("）", ")").replaceAll("：", ":").replaceAll("；", ";");
	}

	/**
	 * Returns "" unless the text contains both a "<digits>MB" and a "<digits>KB" match. Only the
	 * first match of each is used, and the result is the MB digits, a dot, then the KB number.
	 */
	public String convertTrafficToMb(String txt) {

		String mbString = DownloadUtils.findFirstMatch(txt, "\\d+MB");
		String kbString = DownloadUtils.findFirstMatch(txt, "\\d+KB");

		String result = "";
		if(kbString != null && mbString != null) {
			mbString = mbString.replaceAll("MB", "");
			Integer kbInt = Integer.parseInt(kbString.replaceAll("KB", ""));
			if(kbInt != null) {
				result = mbString + "." + (kbInt.intValue()*1024/1024);
			}
		}
		return result;
	}
	//私有变量
	private String[] brandNames = null;
	private Pattern amountPattern = Pattern.compile("(-|)\\d{1,5}\\.\\d{2}元");// 如 -12345.67元
	private DecimalFormat decimalFormat;
	

}

/*
 * Parses fixed-phrase Chinese text replies about an account (tariff, monthly bill, value-added
 * subscriptions, allowance usage, balance, real-time charge, bill detail and points) into org.json
 * JSONObjects. Each public parse method works on its own. It finds a marker phrase with indexOf,
 * cuts substrings between that marker and delimiters such as '元', '。', ';' or '|', and returns
 * null when none of its marker phrases is present. The private helpers parseQuantity and
 * extractNumber use patterns compiled once in the constructor to pull the first amount out of a
 * fragment. A shared one-decimal DecimalFormat renders derived figures. No field changes after
 * construction, so the parse methods can be called in any order.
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

public class BillTextParser3 {

    /**
     * Base package names checked in array order by parseTariff; the first one contained in the
     * tariff name wins, so reordering changes results for names that contain more than one.
     */
    private String[] basePackages = null;

    /**
     * flowPattern matches an amount followed by a unit (G, M, 分钟, 条 or K) for parseQuantity;
     * numberPattern matches a bare amount for extractNumber.
     */
    private Pattern flowPattern = null, numberPattern;

    /**
     * Pattern "0.0" always prints exactly one decimal place, so 9740 becomes "9740.0" and 1.95
     * becomes a one-digit rounded value.
     */
    private DecimalFormat decimalFormat = null;

    public BillTextParser3() {
        basePackages = new String[]{"全球通", "动感地带", "神州行"};
        // A fractional part is only taken when it has exactly two digits, so "19.00G" matches
        // whole while the amount must otherwise be an integer.
        flowPattern = Pattern.compile("\\d{1,20}(\\.\\d{2}){0,1}(G|M|分钟|条|K)");
        numberPattern = Pattern.compile("\\d{1,20}(\\.\\d{2}){0,1}");

        decimalFormat = new DecimalFormat("0.0");
    }

    /**
     * Returns the first amount-with-unit in content as a plain number string, or null when content
     * is null or holds no match. G, M, minute and message units are stripped without conversion. K
     * is converted to megabytes, for example "2048K" gives 2048 / 1024 = 2 and is formatted "2.0".
     * The G test runs before M, so the first unit found in that order decides the branch.
     */
    private String parseQuantity(String content) {
        String quantity = null;
        if (content != null) {
            Matcher m = flowPattern.matcher(content);
            if (m.find()) {
                quantity = m.group();

                if (quantity.indexOf("G") != -1) {
                    quantity = quantity.replace("G", "");

                } else if (quantity.indexOf("M") != -1) {
                    quantity = quantity.replace("M", "");

                } else if (quantity.indexOf("分钟") != -1) {
                    quantity = quantity.replace("分钟", "");

                } else if (quantity.indexOf("条") != -1) {
                    quantity = quantity.replace("条", "");

                } else if (quantity.indexOf("K") != -1) {
                    // Only the K branch parses the text as a double; the other branches keep the
                    // matched digits as written.
                    double KB = Double.parseDouble(quantity.replace("K", ""));
                    quantity = decimalFormat.format(KB / 1024);
                }
            }
        }

        return quantity;
    }

    /**
     * Returns the first bare amount in content, such as "19.00" from "基本费19.00", or null when
     * content is null or has no digits.
     */
    private String extractNumber(String content) {
        String number = null;
        if (content != null) {
            Matcher m = numberPattern.matcher(content);
            if (m.find()) {
                number = m.group();
            }
        }
        return number;
    }

    /**
     * Builds {tariffName, baseName} from the text between the "您已开通" marker and the first '|'. It
     * returns null when either delimiter is missing. baseName stays absent when no base package
     * matches and the name lacks the "流量套餐" phrase.
     */
    public JSONObject parseTariff(String result) {
        // G0.5M/月本地接入费
        // 您已开通神州行2000元版列表不存在

        int start = result.indexOf("您已开通");
        JSONObject jsonData = null;

        Map<String, Object> data = new HashMap<String, Object>();

        if (start != -1) {
            // The '|' is searched from index 0, not from the marker, so it must lie after the
            // marker or substring throws StringIndexOutOfBoundsException.
            int end = result.indexOf("|");

            if (end != -1) {
                String tariffName = result.substring(start + "您已开通".length(), end);

                data.put("tariffName", tariffName);

                if (tariffName != null) {
                    for (String basePackage : basePackages) {
                        if (tariffName.indexOf(basePackage) != -1) {
                            data.put("baseName", basePackage);
                            break;
                        }
                    }

                    // Falls back to the second basePackages entry only when the name contains
                    // "流量套餐" and no base package matched in the loop above.
                    if (tariffName.indexOf("流量套餐") != -1 && data.get("baseName") == null) {
                        data.put("baseName", "动感地带");
                    }
                }


                jsonData = new JSONObject(data);
            }
        }

        return jsonData;
    }

    /**
     * Returns null when year is 0 or negative, or when "总费用" is missing and the failure phrase is
     * absent. On the failure phrase it returns only the month fields plus errmsg. Otherwise it
     * adds total and, when the closing phrase is found, a list of name/value items.
     */
    public JSONObject parseMonthlyBill(String result, int year, int month) {
        if (year > 0) {
            Map<String, Object> data = new HashMap<String, Object>();

            StringBuffer buf = new StringBuffer();

            // Pads single-digit months, so year 2012 and month 4 give "2012年04月"; month is not
            // range-checked.
            buf.append(year).append("年").append(month < 10 ? "0" + month : month).append("月");

            data.put("month", buf.toString());
            data.put("year_int", year);
            data.put("month_int", month);

            // The failure check runs before any amount parsing, so a failed reply never carries
            // total or items.
            if (result.indexOf("您此次操作失败") != -1) {
                data.put("errmsg", "对不起，您此次操作失败，可能是由于查询不到您该月的账单所致，请致电10086或稍候再试。");

                return new JSONObject(data);
            }


            int start = result.indexOf("总费用");

            if (start != -1) {
                int stop = result.indexOf("元", start);

                if (stop != -1) {
                    // start + 3 skips the three characters of "总费用", so "总费用合计38.00元" gives
                    // "合计38.00" before trimming.
                    String value = result.substring(start + 3, stop);

                    data.put("total", value.trim());
                }

                // When no '元' was found, stop is -1 and Java's indexOf treats a negative start as
                // 0, so the search begins at the front of the text.
                start = result.indexOf("。", stop);

                if (start != -1) {
                    int end = result.indexOf("。以上信息仅供参考", start);

                    if (end != -1) {
                        List<JSONObject> monthly = new ArrayList<JSONObject>();

                        String text = result.substring(start + 1, end);

                        // Items are separated only by a full stop followed by a space. Unlike
                        // parseBillDetail, ';' does not split here.
                        String[] arr = text.split("。 ");

                        for (String str : arr) {
                            Map<String, String> item = new HashMap<String, String>();

                            String value = extractNumber(str);

                            // The name is the fragment with every occurrence of its number and of
                            // '元' removed, so "基本费19.00元" gives name "基本费" and value "19.00". A
                            // fragment without digits keeps its full text as name and a null
                            // value.
                            item.put("name", (value == null ? str : str.replace(value, "")).replace("元", "").trim());
                            item.put("value", value);

                            monthly.add(new JSONObject(item));
                        }


                        data.put("items", new JSONArray(monthly));
                    }
                }

                return new JSONObject(data);
            }
        }
        return null;
    }

    /**
     * Reads a numbered list of subscriptions such as "3、X,5元/月;" into {total, free, bizs}. total
     * counts entries that reach a ';'. free counts emitted entries priced 0 or not in name,price
     * form. Without the list marker it returns a zero summary when the "nothing subscribed" phrase
     * is present, else null.
     */
    public JSONObject parseValueAddedServices(String result) {
        int start = result.indexOf("除套餐内业务外，您订购的增值业务有");
        JSONObject jsonData = null;

        if (start != -1) {
            // The fixed parenthetical tag is removed first, so it never ends up inside a
            // subscription name or price.
            String content = result.replace("(中国移动提供)", "");

            int stop = content.indexOf("业务：", start);
            if (stop != -1) {
                Map<String, Object> data = new HashMap<String, Object>();

                // Entries whose ';' lies at or beyond this closing instruction are still counted
                // in total but are not emitted; without the phrase every entry is eligible.
                int boundary = content.indexOf("回复业务名称前的数字");
                if (boundary == -1) {
                    boundary = content.length();
                }

                // Collects every one- or two-digit "N、" marker in the text in order of appearance;
                // the loop walks them by index t, searching each one from the previous ';'.
                List<String> items = DownloadUtils.findAllMatches(content, "\\d{1,2}、");
                if (items != null && items.size() > 0) {
                    String item = items.get(0);
                    start = content.indexOf(item, stop);

                    int count = 0;
                    int n = 0, t = 0;

                    List<JSONObject> bizs = new ArrayList<JSONObject>();
                    // Each pass handles the entry from the current marker to the next ';'. The
                    // loop ends when a ';' is missing, the markers run out, or the next marker is
                    // not found after stop.
                    while (start != -1) {

                        stop = content.indexOf(";", start);

                        if (stop != -1) {
                            n++;
                            // n has already been incremented, so entries past the boundary still
                            // raise the reported total.
                            if (stop < boundary) {
                                String[] arr = content.substring(start + item.length(), stop).split(",");

                                Map<String, Object> atts = new HashMap<String, Object>();
                                atts.put("index", n);

                                // In name,price form the price is "免费" mapped to "0", or the first
                                // "N元/月" amount with its unit removed. "5元/月" gives "5"; a price
                                // text without that form gives null.
                                if (arr.length == 2) {

                                    if (arr[1].contains("免费")) {
                                        arr[1] = "0";
                                    } else {
                                        arr[1] = DownloadUtils.findFirstMatch(arr[1], "\\d+(\\.\\d+)*元/月");

                                        if (arr[1] != null) {
                                            arr[1] = arr[1].replace("元/月", "");
                                        }
                                    }

                                    atts.put("name", arr[0]);
                                    atts.put("value", arr[1]);

                                    // Only the exact strings "0" and "0.00" count as free; "0.0"
                                    // or null does not.
                                    if (arr[1] != null && (arr[1].equals("0") || arr[1].equals("0.00"))) {
                                        count++;
                                    }

                                } else {
                                    // An entry with no comma, or with more than one, keeps the
                                    // first comma part as its name, gets an empty value and is
                                    // counted as free.
                                    atts.put("name", arr[0]);
                                    atts.put("value", "");

                                    count++;
                                }

                                // The index set above is replaced here by the number found in
                                // the marker at position t. For example, "3、" gives 3. The value n
                                // counts only entries that reached a ';'.
                                atts.put("index", DownloadUtils.toInt(DownloadUtils.findFirstMatch(items.get(t), "\\d+")));
                                bizs.add(new JSONObject(atts));
                            }

                            // t advances even for skipped entries past the boundary, so it stays
                            // aligned with the marker list.
                            t++;
                            if (t < items.size()) {
                                item = items.get(t);

                                start = content.indexOf(item, stop);
                            } else {
                                start = -1;//已经遍历完！
                            }

                        } else {
                            start = -1;
                        }
                    }

                    // total is n, which can exceed the size of bizs when entries fall past the
                    // boundary.
                    data.put("total", n);
                    data.put("free", count);
                    data.put("bizs", new JSONArray(bizs));

                    jsonData = new JSONObject(data);
                }
            }
        } else if (result.indexOf("您未使用其他包月增值业务") != -1) {
            Map<String, Object> data = new HashMap<String, Object>();

            data.put("total", 0);
            data.put("free", 0);
            data.put("bizs", null);

            jsonData = new JSONObject(data);
        }

        return jsonData;
    }

    /**
     * Splits the text after the usage marker on ';' and sorts each segment into data, WLAN, call
     * or message lists. Each list entry holds name, total, remaining and used amounts, and each
     * non-empty list gets summed totals. It returns an empty object on the "nothing available"
     * phrase and null when neither phrase is present.
     */
    public JSONObject parseUsageDetail(String result) {
        // 您现在没有可用的国内漫游通讯费折扣优惠

        int start = result.indexOf("您本月通话优惠使用情况:");
        JSONObject jsonData = null;
        if (start != -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            String content = result.substring(start + "您本月通话优惠使用情况:".length());

            // Only ASCII ';' splits segments, so a full-width '；' keeps both parts in one segment.
            String[] arr = content.split(";");

            String name, value;
            int stop = 0, offset = 0;

            List<JSONObject> netList = new ArrayList<JSONObject>();
            List<JSONObject> wlanList = new ArrayList<JSONObject>();
            List<JSONObject> smsList = new ArrayList<JSONObject>();
            List<JSONObject> callList = new ArrayList<JSONObject>();

            // The four checks below are independent ifs, so one segment can enter several lists. A
            // segment containing both "流量" and "短信" is added to the data list and to the message
            // list.
            for (String text : arr) {
                offset = text.indexOf("流量");
                int index = text.indexOf("WLAN");

                // 1、流量(**M)：移动中心GPRS国内基本套餐(400M)可享受400M,现剩余400M; 2、公话、小灵通和IP：国内话费(12440.65元)
                // 1、流量(10240M)：移动中心GPRS国内基本套餐(10240M)可享受10240M,现剩余500M,QQ音乐包(QQ音乐包)可享受90M,现剩余90M,移动统一GPRS国内流量包(1000M)可享受1000M,现剩余1000M,手机看电视省内流量包(2000M)可享受2000M,现剩余2000M,移动中心GPRS国内基本套餐(1340M)可享受1340M,现剩余250M,手机炫铃功能包(40M)可享受40M,现剩余40M,手机炫铃功能包(13M)可享受13M,现剩余13M
                // 1、流量(**分钟)：移动梦网集团彩铃套餐B档（合约优惠）（20分钟）可享受20分钟，现剩余20分钟;移动梦网集团彩铃套餐A档（合约优惠）（20分钟）可享受20分钟，已使用0;，现剩余20分钟
                // 1、流量(***M)：移动集团随e行短信息套餐（合约优惠）（200条）可享受200条，已使用9条,现剩余191条；,手机看电视省内流量包(1000M)可享受1000M,现剩余606M,流量(1600M): 移动中心GPRS国内基本套餐(1600M)可享受1600M,现剩余132M,闲时流量(**分钟)：闲时流量(1000分钟)可享受1000分钟,现剩余997分钟 

                if (offset != -1 && index == -1) {//流量

                    // The name is the text between the first ASCII ':' and the following "可享受", or
                    // the text before "可享受" when there is no ':'. A full-width '：' is not treated
                    // as a separator.
                    Map<String, Object> atts = new HashMap<String, Object>();

                    start = text.indexOf(":");
                    if (start != -1) {
                        stop = text.indexOf("可享受", start);
                        if (stop != -1) {
                            name = text.substring(start + 1, stop);

                            atts.put("name", name);

                            if (name.indexOf("闲时") != -1) {
                                atts.put("attr", "night");
                            }
                        }

                    } else {//开始无":"， 移动梦网集团彩铃套餐 A档（合约优惠）（20分钟）可享受20分钟,现剩余20分钟
                        stop = text.indexOf("可享受");
                        if (stop != -1) {
                            name = text.substring(0, stop);

                            atts.put("name", name);

                            if (name.indexOf("闲时") != -1) {
                                atts.put("attr", "night");
                            }
                        }
                    }

                    // Reassigning arr does not disturb the outer loop, because the enhanced for
                    // already iterates the original segment array.
                    arr = text.split(",");

                    // Each comma piece is tested for both phrases; when several pieces match, the
                    // last one wins, so a segment listing several packs keeps only the final
                    // pack's figures.
                    for (String str : arr) {
                        if (str.indexOf("可享受") != -1) {
                            value = parseQuantity(str);

                            atts.put("netTotal", value);
                        }

                        if (str.indexOf("现剩余") != -1) {
                            value = parseQuantity(str);

                            atts.put("netLave", value);
                        }
                    }

                    // Used is derived as total minus remaining, for example 10240 and 500 give
                    // "9740.0"; it is left absent unless both figures parsed.
                    if (atts.get("netTotal") != null && atts.get("netLave") != null) {
                        atts.put("netUse", decimalFormat.format(DownloadUtils.toDouble((String) atts.get("netTotal")) - DownloadUtils.toDouble((String) atts.get("netLave"))));
                    }

                    netList.add(new JSONObject(atts));
                }


                // Any segment containing "WLAN" goes here and never into the data list, even if it
                // also mentions "流量".
                if (index != -1) {//WLAN

                    Map<String, Object> atts = new HashMap<String, Object>();

                    start = text.indexOf(":");
                    if (start != -1) {

                        stop = text.indexOf("可享受", start);
                        if (stop != -1) {
                            atts.put("wlanName", text.substring(start + 1, stop));
                        }

                    } else {//开始无":"，没有可享受字样如：WLAN不限量未 WLAN不限量
                        stop = text.indexOf("可享受");
                        if (stop != -1) {
                            name = text.substring(0, stop);
                            atts.put("wlanName", name);
                        }
                    }

                    arr = text.split(",");

                    for (String str : arr) {
                        if (str.indexOf("可享受") != -1) {
                            value = parseQuantity(str);

                            atts.put("wlanTotal", value);
                        }

                        if (str.indexOf("现剩余") != -1) {
                            value = parseQuantity(str);

                            atts.put("wlanLave", value);
                        }
                    }

                    if (atts.get("wlanTotal") != null && atts.get("wlanLave") != null) {

                        // The unit "M" is recorded only when both figures parsed; parseQuantity
                        // strips units, so a G or minute amount is still labelled M.
                        atts.put("wlanUnit", "M");

                        atts.put("wlanUse", decimalFormat.format(DownloadUtils.toDouble((String) atts.get("wlanTotal")) - DownloadUtils.toDouble((String) atts.get("wlanLave"))));
                    }

                    wlanList.add(new JSONObject(atts));
                }

                //通话
                offset = text.indexOf("通话");
                // 通话:180差异化剩余话费与全国亲情交易短信与其他先下载后付费共享(5条)可享受5条,现剩余5条
                // 通话:180挂机优惠本地互联网支持彩信按条通道包(网编)已使用,0条,现剩余0条
                // 通话:180移动账户通用账户交易短信与其他先下载后付费共享(5条)已使用5条,现剩余0条
                // 通话:自选套餐:[***]自选套餐(120分钟)可享受120分钟,现剩余5分钟
                if (offset != -1) {

                    // Call entries use the same name and figure rules as the data entries, under
                    // call-prefixed keys and without the night attribute.
                    Map<String, Object> atts = new HashMap<String, Object>();

                    start = text.indexOf(":");
                    if (start != -1) {

                        stop = text.indexOf("可享受", start);
                        if (stop != -1) {
                            atts.put("name", text.substring(start + 1, stop));
                        }

                    } else {//开始无":"，没有可享受字样如：挂机优惠本地互联网支持彩信按条通道包(网编)已使用,0条,现剩余0条
                        stop = text.indexOf("可享受");
                        if (stop != -1) {
                            name = text.substring(0, stop);
                            atts.put("name", name);
                        }
                    }

                    arr = text.split(",");
                    for (String str : arr) {
                        if (str.indexOf("可享受") != -1) {
                            value = parseQuantity(str);

                            atts.put("callTotal", value);
                        }

                        if (str.indexOf("现剩余") != -1) {
                            value = parseQuantity(str);

                            atts.put("callLave", value);
                        }
                    }

                    if (atts.get("callTotal") != null && atts.get("callLave") != null) {
                        atts.put("callUse", decimalFormat.format(DownloadUtils.toDouble((String) atts.get("callTotal")) - DownloadUtils.toDouble((String) atts.get("callLave"))));
                    }

                    callList.add(new JSONObject(atts));
                }

                //短信息
                offset = text.indexOf("短信");
                //与其他最多(75条)可享受75条,现剩余75条
                if (offset != -1) {

                    // Message entries follow the same rules under sms-prefixed keys.
                    Map<String, Object> atts = new HashMap<String, Object>();

                    start = text.indexOf(":");
                    if (start != -1) {

                        stop = text.indexOf("可享受", start);
                        if (stop != -1) {
                            atts.put("name", text.substring(start + 1, stop));
                        }

                    } else {//开始无":"， 手机炫铃(**条)可享受**条,现剩余**条
                        stop = text.indexOf("可享受");
                        if (stop != -1) {
                            name = text.substring(0, stop);
                            atts.put("name", name);
                        }
                    }
                    arr = text.split(",");
                    for (String str : arr) {
                        if (str.indexOf("可享受") != -1) {
                            value = parseQuantity(str);

                            atts.put("smsTotal", value);
                        }

                        if (str.indexOf("现剩余") != -1) {
                            value = parseQuantity(str);

                            atts.put("smsLave", value);
                        }
                    }

                    if (atts.get("smsTotal") != null && atts.get("smsLave") != null) {
                        atts.put("smsUse", decimalFormat.format(DownloadUtils.toDouble((String) atts.get("smsTotal")) - DownloadUtils.toDouble((String) atts.get("smsLave"))));
                    }

                    smsList.add(new JSONObject(atts));
                }
            }

            double tempTotal, tempUse, tempLave, sumTotal, sumUse, sumLave;

            // Data sums use optDouble, so string figures such as "400" and "9740.0" are parsed. An
            // entry missing a key adds 0, and the sums are formatted with one decimal.
            if (netList.size() > 0) {
                tempTotal = 0.0;
                tempUse = 0.0;
                tempLave = 0.0;
                sumTotal = 0.0;
                sumUse = 0.0;
                sumLave = 0.0;

                for (JSONObject obj : netList) {
                    tempTotal = obj.optDouble("netTotal", 0.0);
                    sumTotal = sumTotal + tempTotal;

                    tempUse = obj.optDouble("netUse", 0.0);
                    sumUse += tempUse;

                    tempLave = obj.optDouble("netLave", 0.0);
                    sumLave += tempLave;
                }

                data.put("netTotal", decimalFormat.format(sumTotal));
                data.put("netUse", decimalFormat.format(sumUse));
                data.put("netLave", decimalFormat.format(sumLave));

                data.put("netList", new JSONArray(netList));
            }


            // WLAN, message and call sums use optInt with a default of 0 and are stored as
            // integers, unlike the one-decimal strings used for data.
            if (wlanList.size() > 0) {
                int totalTemp = 0, useTemp = 0, lavaTemp = 0;
                int totalSum = 0, useSum = 0, lavaSum = 0;

                for (JSONObject obj : wlanList) {

                    totalTemp = obj.optInt("wlanTotal", 0);
                    totalSum += totalTemp;

                    useTemp = obj.optInt("wlanUse", 0);
                    useSum += useTemp;

                    lavaTemp = obj.optInt("wlanLave", 0);
                    lavaSum += lavaTemp;
                }

                data.put("wlanTotal", totalSum);
                data.put("wlanUse", useSum);
                data.put("wlanLave", lavaSum);

                data.put("wlanList", new JSONArray(wlanList));
            }


            if (smsList.size() > 0) {
                int totalTemp = 0, useTemp = 0, lavaTemp = 0;
                int totalSum = 0, useSum = 0, lavaSum = 0;

                for (JSONObject obj : smsList) {

                    totalTemp = obj.optInt("smsTotal", 0);
                    totalSum += totalTemp;

                    useTemp = obj.optInt("smsUse", 0);
                    useSum += useTemp;

                    lavaTemp = obj.optInt("smsLave", 0);
                    lavaSum += lavaTemp;
                }

                data.put("smsTotal", totalSum);
                data.put("smsUse", useSum);
                data.put("smsLave", lavaSum);

                data.put("smsList", new JSONArray(smsList));
            }

            if (callList.size() > 0) {
                int totalTemp = 0, useTemp = 0, lavaTemp = 0;
                int totalSum = 0, useSum = 0, lavaSum = 0;

                for (JSONObject obj : callList) {

                    totalTemp = obj.optInt("callTotal", 0);
                    totalSum += totalTemp;

                    useTemp = obj.optInt("callUse", 0);
                    useSum += useTemp;

                    lavaTemp = obj.optInt("callLave", 0);
                    lavaSum += lavaTemp;
                }

                data.put("callTotal", totalSum);
                data.put("callUse", useSum);
                data.put("callLave", lavaSum);

                data.put("callList", new JSONArray(callList));
            }


            // Only the lists that received entries add their keys, so a reply with just data
            // segments yields only the net fields.
            jsonData = new JSONObject(data);
        } else if (result.indexOf("您现在没有可用的") != -1) {
            jsonData = new JSONObject();
        }

        return jsonData;
    }

    /**
     * Returns {balance, items} where items holds one fixed-label entry with the same value, or
     * null when the marker or the following '元' is missing.
     */
    public JSONObject parseBalance(String result) {
        // 您当前余额为0.00元
        // 您当前余额为101.00元挂失日期：2012,04,15,17,22,32挂失时长：40106220小时4分44秒如有问题或需要更多信息,请拨打10086联系我们

        int start = result.indexOf("您当前余额为");
        JSONObject jsonData = null;

        if (start != -1) {
            Map<String, Object> data = new HashMap<String, Object>();

            List<JSONObject> items = new ArrayList<JSONObject>();

            int end = result.indexOf("元", start);

            if (end != -1) {
                // start + 6 skips the six characters of "您当前余额为", so "您当前余额为101.00元挂失…" gives
                // "101.00".
                String value = result.substring(start + 6, end).trim();

                data.put("balance", value);

                Map<String, Object> sub = new HashMap<String, Object>();
                sub.put("name", "普通话费余额");
                sub.put("value", value);

                items.add(new JSONObject(sub));

                data.put("items", new JSONArray(items));

                jsonData = new JSONObject(data);
            }
        }

        return jsonData;
    }

    /**
     * Returns {use} with the amount after the marker, or null when the marker or '元' is missing.
     */
    public JSONObject parseRealtimeCharge(String result) {
        // 您的实时话费为3.0元(3.0元的实时费用不足100元)，建议您请大额度充值后使用实时话费查询功能

        int start = result.indexOf("您的实时话费为");
        JSONObject jsonData = null;

        if (start != -1) {
            Map<String, Object> data = new HashMap<String, Object>();

            int end = result.indexOf("元", start);

            if (end != -1) {
                // start + 7 skips the seven-character marker, so "您的实时话费为3.0元(…" gives "3.0"; only
                // the first '元' after the marker ends the amount.
                data.put("use", result.substring(start + 7, end).trim());

                jsonData = new JSONObject(data);
            }
        }

        return jsonData;
    }

    /**
     * Returns an object whenever "总费用" is present. total is added when a '元' follows, and items
     * are added when both the full stop and the closing phrase are found. It returns null when
     * "总费用" is missing.
     */
    public JSONObject parseBillDetail(String result) {
        // 总费用合计38.00元。国内漫游费:5.00;国内长途费:8.00;基本费19.00;手机上网费3.00;增值业务费3.00。以上信息仅供参考，请以实际账单为准

        int start = result.indexOf("总费用");
        JSONObject jsonData = null;

        if (start != -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            int stop = result.indexOf("元", start);

            if (stop != -1) {
                data.put("total", result.substring(start + 3, stop).trim());
            }

            // If no '元' followed, stop is -1 and the full-stop search starts from the front of the
            // text.
            start = result.indexOf("。", stop);

            if (start != -1) {

                int end = result.indexOf("。以上信息仅供参考", start);

                if (end != -1) {

                    List<JSONObject> monthly = new ArrayList<JSONObject>();
                    // Fragments split on either "。 " or ';', so "国内漫游费:5.00;国内长途费:8.00" yields two
                    // items.
                    String[] arr = result.substring(start + 1, end).split("。 |;");
                    for (String str : arr) {
                        Map<String, String> item = new HashMap<String, String>();

                        String value = extractNumber(str);

                        // Only the number and '元' are removed, so "国内漫游费:5.00" gives name "国内漫游费:"
                        // with its colon and value "5.00".
                        item.put("name", (value == null ? str : str.replace(value, "")).replace("元", "").trim());
                        item.put("value", value);

                        monthly.add(new JSONObject(item));
                    }

                    data.put("items", new JSONArray(monthly));
                }
            }

            // Built even when no total or items were found, giving an empty object rather than
            // null.
            jsonData = new JSONObject(data);
        }

        return jsonData;
    }

    /**
     * Returns {score} as a string, or null when the marker or the following '。' is missing.
     */
    public JSONObject parseScore(String result) {
        // 您当前可兑换积分为2025。如需兑换，请发送“DHJF”至10086。

        JSONObject jsonData = null;

        Map<String, Object> data = new HashMap<String, Object>();

        int start = result.indexOf("您当前可兑换积分为");
        if (start != -1) {
            int end = result.indexOf("。", start);

            if (end != -1) {
                // start + 9 skips the nine-character marker, so "您当前可兑换积分为2025。" gives "2025"; the
                // text is not checked to be numeric.
                data.put("score", result.substring(start + 9, end));

                jsonData = new JSONObject(data);
            }
        }

        return jsonData;
    }
}

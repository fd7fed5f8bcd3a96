/*
 * Parses the text of SMS business-hall replies into org.json objects: the brand, one month's bill,
 * the plan usage and balance, the value-added services and the points score. Each public method
 * takes the whole reply body and finds fixed Chinese marker phrases with indexOf. It cuts the text
 * between those markers into substrings and fills HashMaps, which it then wraps as JSONObject and
 * JSONArray. The methods share only the brand list, amount pattern and "0.00" formatter that the
 * constructor sets, and none of them changes that state, so they can be called in any order on one
 * instance. All but parseScore return null when the reply lacks the markers they need; parseScore
 * returns an empty object instead.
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
 * 短信营业厅回复解析类（品牌、话费、套餐用量、增值业务、积分）
 */
public class BillParser14 {

    /**
     * Brand names are tried in array order by parseBrand, and the first one contained in the
     * tariff name becomes baseName, so the order decides which brand wins if a name holds more
     * than one.
     */
    private String[] brands = null;
    /**
     * Matches one to five digits, a dot, exactly two decimals and 元, such as 12.50元; it is
     * compiled once here rather than per call.
     */
    private Pattern amountPattern = null;
    /**
     * The "0.00" pattern always gives two decimals, so 0.5 becomes "0.50" and 1.234 becomes
     * "1.23". The usage methods use it for converted KB figures and for summed data totals.
     */
    private DecimalFormat decimalFormat = null;

    /**
     * Sets the lookup state that every parse method reads and none of them changes.
     */
    public BillParser14() {
        this.brands = new String[]{"全球通", "动感地带", "神州行"};
        this.amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元");
        decimalFormat = new DecimalFormat("0.00");
    }

    /**
     * Finds the brand marker, takes the text up to the next ASCII comma as tariffName, and sets
     * baseName to the first entry of brands contained in it. Returns null when the marker is
     * absent.
     */
    public JSONObject parseBrand(String body) {
        JSONObject res = null;
        int fromIndex = 0, toIndex = 0;
        String tariffName = "", baseName= null;

        // The marker is seven characters long including its ASCII colon, which is why the name
        // starts at fromIndex + 7.
        fromIndex = body.indexOf("您本月品牌为:");

        if (fromIndex != -1) {

            Map<String, Object> map = new HashMap<String, Object>();
            // Only an ASCII comma ends the name; if none follows the marker, indexOf gives -1 and
            // substring throws StringIndexOutOfBoundsException.
            toIndex = body.indexOf(",", fromIndex);

            tariffName = body.substring(fromIndex + 7, toIndex);

            // baseName stays null when tariffName is empty or contains none of the brand names.
            if (!DownloadUtils.isEmpty(tariffName)) {
                for (String brand : brands) {
                    if (tariffName.contains(brand)) {
                        baseName = brand;
                        break;
                    }
                }
            }
            map.put("tariffName", tariffName);
            map.put("baseName", baseName);

            res = new JSONObject(map);

        }
        return res;
    }


    /**
     * Pulls one month's total and line items out of a bill reply. Returns null when year is not
     * positive or the reply lacks that month's total phrase. When the reply says only the last
     * five months can be queried, it returns an object that holds just errmsg.
     */
    public JSONObject parseMonthlyFee(String body, int year, int month) {
        JSONObject res = null;


        if (year > 0) {

            // The refusal notice is checked first, so such a reply never reaches the fee-parsing
            // branch even if it also mentions a month.
            if (body.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("errmsg", "尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询。");
                res = new JSONObject(map);
            } else {
                StringBuffer sb = new StringBuffer();
                // The marker uses the unpadded month, e.g. month 3 gives "3月费用合计", so the reply
                // must not zero-pad the month in this phrase.
                sb.append(month).append("月费用合计");
                String tmp = sb.toString();

                int startIndex = body.indexOf(tmp);
                if (startIndex != -1) {

                    Map<String, Object> datas = new HashMap<String, Object>();
                    sb = new StringBuffer();
                    // Only the display label pads single-digit months, so month 3 appears as 03 in
                    // "month" while month_int keeps the plain 3.
                    sb.append(year).append("年")
                            .append(month < 10 ? "0" + month : month)
                            .append("月");
                    datas.put("month", sb.toString());
                    datas.put("year_int", year);
                    datas.put("month_int", month);

                    // The total runs from just after the marker to the first full-width full stop;
                    // e.g. "58.60元。" leaves "58.60" once 元 is stripped. A missing stop gives -1
                    // and substring throws.
                    int toIndex = body.indexOf("。", startIndex);
                    datas.put("total", body.substring(startIndex + tmp.length(), toIndex).replace("元", ""));// 本月话费

                    // The item list is searched only after the total sentence, so a 其中 earlier in
                    // the body is not taken.
                    int fromIndex = body.indexOf("其中", toIndex);
                    List<JSONObject> items = new ArrayList<JSONObject>();
                    if (fromIndex != -1) {
                        // Items end at the value-added query prompt; if that prompt is absent,
                        // toIndex is -1 and the substring below throws.
                        toIndex = body.indexOf("如需要查询增值业务费", fromIndex);
                        // Skips the two characters of 其中 so the first item starts right after it.
                        fromIndex += 2;
                        // Items are split on full-width commas, e.g. "套餐费38.00元，通话费20.60元" gives
                        // two entries.
                        String[] billItems = body.substring(fromIndex, toIndex).split("，");
                        for (String item : billItems) {
                            Map<String, Object> billItem = new HashMap<String, Object>();

                            // The first number in an entry is its amount, and the text before that
                            // number's first occurrence is its name, so "通话费20.60元" gives name 通话费
                            // and value 20.60. Entries without digits are dropped.
                            String amount = DownloadUtils.findFirstMatch(item, "\\d+(.\\d+)*");

                            if (!DownloadUtils.isEmpty(amount)) {
                                String name = item.substring(0, item.indexOf(amount));
                                billItem.put("value", amount);
                                billItem.put("name", name);
                                items.add(new JSONObject(billItem));

                            }
                        }
                    }
                    // items is always set, possibly as an empty array, once the total marker has
                    // been found.
                    datas.put("items", new JSONArray(items));
                    res = new JSONObject(datas);

                }
            }
        }
        return res;
    }

    /**
     * Builds a usage summary: spend so far under use, then the balance and per-category allowances
     * for data, WLAN, SMS and calls, with per-category sums and lists. Returns null without the
     * spend marker. Balance, items and the category fields appear only when a balance phrase
     * follows the spend figure.
     */
    public JSONObject parseUsage(String body) {
        JSONObject res = null;
        int fromIndex = 0, toIndex = 0;
        String tmp;

        fromIndex = body.indexOf("本月通信费");

        if (fromIndex != -1) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The spend is the text between the five-character marker and the next 元, so
            // "本月通信费23.45元" gives "23.45". A missing 元 makes substring throw.
            toIndex = body.indexOf("元", fromIndex);
            String costSum = body.substring(fromIndex + 5, toIndex); //本月通信费

            map.put("use", costSum);


            // billItems is added only for a non-empty spend, while use is stored even when it is
            // empty.
            if (!DownloadUtils.isEmpty(costSum)) {
                List<JSONObject> billItems = new ArrayList<JSONObject>();
                Map<String, String> item = new HashMap<String, String>();
                item.put("name", "消费总额");
                item.put("value", costSum);
                billItems.add(new JSONObject(item));

                map.put("billItems", new JSONArray(billItems));
            }

            // The balance is looked up only after the spend figure, so a balance phrase earlier in
            // the body is ignored.
            fromIndex = body.indexOf("当前余额", toIndex); //当前余额


            if (fromIndex != -1) {
                toIndex = body.indexOf("元", fromIndex);
                // Four characters skip the balance marker, and the balance ends at the next 元.
                String left = body.substring(fromIndex + 4, toIndex);
                map.put("balance", left);

                List<JSONObject> items = new ArrayList<JSONObject>();
                Map<String, String> balanceItem = new HashMap<String, String>();
                balanceItem.put("name", "普通话费余额");
                balanceItem.put("value", body.substring(fromIndex + 4, toIndex));
                items.add(new JSONObject(balanceItem));


                // The allowance text ends at the score phrase if one follows, else at the next
                // full-width stop, else at the end of the body.
                int endIndex = body.indexOf("当前积分", toIndex);
                if (endIndex == -1) {
                    endIndex = body.indexOf("。", toIndex);
                }

                if (endIndex != -1) {
                    // toIndex + 2 steps past the balance's 元 and one more character. If the stop
                    // comes directly after 元, the start passes the end and substring throws.
                    tmp = body.substring(toIndex + 2, endIndex);
                } else {
                    tmp = body.substring(toIndex + 2);

                }

                if (!DownloadUtils.isEmpty(tmp)) {
                    List<JSONObject> netItems = new ArrayList<JSONObject>();
                    List<JSONObject> wlanItems = new ArrayList<JSONObject>();
                    List<JSONObject> msgItems = new ArrayList<JSONObject>();
                    List<JSONObject> callItems = new ArrayList<JSONObject>();


                    // Entries come in threes: a name with 合计 and the total, an 已使用 used figure,
                    // and a 剩余 remaining figure, e.g. "国内流量合计1024MB，已使用512MB，剩余512MB" gives name
                    // 国内流量, total 1024, use 512 and remain 512 as data.
                    String[] bills = tmp.split("，");

                    if (bills != null && bills.length > 0) {
                        int step = 3;
                        for (int i = 0; i < bills.length; ) {
                            int type = 0;
                            Map<String, Object> map2 = new HashMap<String, Object>();
                            // A trailing group with fewer than three entries is dropped; e.g. 7
                            // entries give two groups and the seventh is ignored.
                            if (bills.length < i + step) {
                                break;
                            }

                            String name, total = "", use = "", remain = "";

                            // A group whose first entry lacks 合计 keeps type 0 and empty values, so
                            // the switch discards it, but the loop still moves on three entries.
                            if (bills[i].contains("合计") && !DownloadUtils.isEmpty(bills[i])) {
                                fromIndex = bills[i].indexOf("合计");
                                name = bills[i].substring(0, fromIndex);

                                // The parenthetical is removed first so that the 4 in 4G is not
                                // read as the total.
                                total = DownloadUtils.findFirstMatch(bills[i].replace("（含4G专用等）", ""), "\\d+(.\\d+)*");


                                map2.put("name", name);
                                // The order of tests matters. Data needs 流量 and no wlan in any
                                // letter case, WLAN is tested next, then SMS, and calls are
                                // recognised only by 分钟 in the used entry, not by their name. Data
                                // names containing 闲时 also get attr night.
                                if (name.contains("流量") && !name.toLowerCase().contains("wlan")) {
                                    if (name.contains("闲时")) {
                                        map2.put("attr", "night");
                                    }
                                    type = 1; //数据流量

                                } else if (name.toLowerCase().contains("wlan")) { //wlan流量
                                    type = 2;

                                } else if (name.contains("短信")) { //短信计费
                                    type = 3;

                                } else if (bills[i + 1].contains("分钟")) { //通话计费
                                    type = 4;
                                }
                            }

                            if (bills[i + 1].contains("已使用") && !DownloadUtils.isEmpty(bills[i + 1])) {
                                use = DownloadUtils.findFirstMatch(bills[i + 1], "\\d+(.\\d+)*");

                                if (bills[i + 1].contains("KB") && !DownloadUtils.isEmpty(use)) {
                                    // Used KB is divided by 1024 and formatted to two decimals, so
                                    // 1536 gives "1.50". parseInt needs an all-digit match, so a
                                    // decimal KB figure throws NumberFormatException.
                                    use = decimalFormat.format(Integer.parseInt(use) * 1.00f / 1024);
                                }
                            }

                            if (bills[i + 2].contains("剩余") && !DownloadUtils.isEmpty(bills[i + 2])) {
                                remain = DownloadUtils.findFirstMatch(bills[i + 2], "\\d+(.\\d+)*");

                                if (bills[i + 2].contains("KB") && !DownloadUtils.isEmpty(remain)) {
                                    // Remaining KB is divided the same way but printed with
                                    // String.valueOf of the float, so 1536 gives "1.5".
                                    remain = String.valueOf(Integer.parseInt(remain) * 1.00f / 1024);
                                }
                            }

                            // Each recognised group keeps its name and string values under keys
                            // prefixed by its category and is added to that category's list.
                            switch (type) {
                                case 1:
                                    map2.put("netTotal", total);
                                    map2.put("netUse", use);
                                    map2.put("netLave", remain);
                                    netItems.add(new JSONObject(map2));
                                    break;

                                case 2:
                                    map2.put("wlanTotal", total);
                                    map2.put("wlanUse", use);
                                    map2.put("wlanLave", remain);
                                    wlanItems.add(new JSONObject(map2));
                                    break;

                                case 3:
                                    map2.put("smsTotal", total);
                                    map2.put("smsUse", use);
                                    map2.put("smsLave", remain);
                                    msgItems.add(new JSONObject(map2));
                                    break;

                                case 4:
                                    map2.put("callTotal", total);
                                    map2.put("callUse", use);
                                    map2.put("callLave", remain);
                                    callItems.add(new JSONObject(map2));
                                    break;
                                default:
                                    break;
                            }
                            // The index always advances by three, whether or not the group was
                            // recognised.
                            i = i + step;

                        }
                    }


                    // The WLAN, call and SMS sums use optInt, which reads the stored strings as
                    // numbers and uses 0 for empty ones; a fractional value such as 1.5 adds only
                    // 1.
                    if (wlanItems.size() > 0) {
                        int wlanTotal = 0;
                        int wlanUse = 0;
                        int wlanLave = 0;
                        String wlanUnit = "分钟";

                        for (JSONObject item : wlanItems) {
                            wlanTotal += item.optInt("wlanTotal", 0);
                            wlanUse += item.optInt("wlanUse", 0);
                            wlanLave += item.optInt("wlanLave", 0);
                            // wlanUnit ends up as whatever the last WLAN item holds under that
                            // key, falling back to 分钟.
                            wlanUnit = item.optString("wlanUnit", "分钟");
                        }

                        map.put("wlanTotal", wlanTotal);
                        map.put("wlanUse", wlanUse);
                        map.put("wlanLave", wlanLave);
                        map.put("wlanUnit", wlanUnit);
                        map.put("wlanList", new JSONArray(wlanItems));
                    }

                    if (netItems.size() > 0) {
                        double netTotal = 0;
                        double netUse = 0;
                        double netLave = 0;

                        // Data sums use optDouble so fractions survive, e.g. 1.50 and 0.75 are
                        // written as "2.25".
                        for (JSONObject item : netItems) {
                            netTotal += item.optDouble("netTotal", 0);
                            netUse += item.optDouble("netUse", 0);
                            netLave += item.optDouble("netLave", 0);
                        }

                        map.put("netTotal", decimalFormat.format(netTotal));
                        map.put("netUse", decimalFormat.format(netUse));
                        map.put("netLave", decimalFormat.format(netLave));
                        map.put("netList", new JSONArray(netItems));
                    }

                    if (callItems.size() > 0) {
                        int callTotal = 0;
                        int callUse = 0;
                        int callLave = 0;

                        for (JSONObject item : callItems) {
                            callTotal += item.optInt("callTotal", 0);
                            callUse += item.optInt("callUse", 0);
                            callLave += item.optInt("callLave", 0);
                        }

                        map.put("callTotal", callTotal);
                        map.put("callUse", callUse);
                        map.put("callLave", callLave);
                        map.put("callList", new JSONArray(callItems));
                    }

                    if (msgItems.size() > 0) {
                        int smsTotal = 0;
                        int smsUse = 0;
                        int smsLave = 0;

                        for (JSONObject item : msgItems) {
                            smsTotal += item.optInt("smsTotal", 0);
                            smsUse += item.optInt("smsUse", 0);
                            smsLave += item.optInt("smsLave", 0);
                        }

                        map.put("smsTotal", smsTotal);
                        map.put("smsUse", smsUse);
                        map.put("smsLave", smsLave);
                        map.put("smsList", new JSONArray(msgItems));
                    }
                }
                // items holds only the balance entry and is set whenever the balance phrase was
                // found, even when no allowance text followed it.
                map.put("items", new JSONArray(items));
            }
            res = new JSONObject(map);
        }
        return res;
    }

    /**
     * Runs the same steps on the same markers as parseUsage and returns the same keys, so the two
     * give equal results for any body as long as both are changed together.
     */
    public JSONObject parseUsageAlt(String body) {
        JSONObject res = null;
        int fromIndex = 0, toIndex = 0;
        String tmp;

        // Without the spend marker nothing else is parsed, even if a balance or allowances appear
        // later in the body.
        fromIndex = body.indexOf("本月通信费");

        if (fromIndex != -1) {
            Map<String, Object> map = new HashMap<String, Object>();
            toIndex = body.indexOf("元", fromIndex);
            String costSum = body.substring(fromIndex + 5, toIndex); //本月通信费

            map.put("use", costSum);


            if (!DownloadUtils.isEmpty(costSum)) {
                List<JSONObject> billItems = new ArrayList<JSONObject>();
                Map<String, String> item = new HashMap<String, String>();
                item.put("name", "消费总额");
                item.put("value", costSum);
                billItems.add(new JSONObject(item));

                map.put("billItems", new JSONArray(billItems));
            }

            fromIndex = body.indexOf("当前余额", toIndex); //当前余额


            if (fromIndex != -1) {
                toIndex = body.indexOf("元", fromIndex);
                // The balance text is stored as found, e.g. "当前余额12.30元" gives "12.30", and the
                // same substring is used again for the item below.
                String left = body.substring(fromIndex + 4, toIndex);
                map.put("balance", left);

                List<JSONObject> items = new ArrayList<JSONObject>();
                Map<String, String> balanceItem = new HashMap<String, String>();
                balanceItem.put("name", "普通话费余额");
                balanceItem.put("value", body.substring(fromIndex + 4, toIndex));
                items.add(new JSONObject(balanceItem));


                int endIndex = body.indexOf("当前积分", toIndex);
                if (endIndex == -1) {
                    endIndex = body.indexOf("。", toIndex);
                }

                if (endIndex != -1) {
                    // The allowance text starts two characters past the balance's 元, and the score
                    // phrase or stop that ends it is searched from that 元.
                    tmp = body.substring(toIndex + 2, endIndex);
                } else {
                    tmp = body.substring(toIndex + 2);

                }

                if (!DownloadUtils.isEmpty(tmp)) {
                    List<JSONObject> netItems = new ArrayList<JSONObject>();
                    List<JSONObject> wlanItems = new ArrayList<JSONObject>();
                    List<JSONObject> msgItems = new ArrayList<JSONObject>();
                    List<JSONObject> callItems = new ArrayList<JSONObject>();


                    // Splitting uses only the full-width comma, so an ASCII comma inside an entry
                    // keeps that entry whole.
                    String[] bills = tmp.split("，");

                    if (bills != null && bills.length > 0) {
                        int step = 3;
                        for (int i = 0; i < bills.length; ) {
                            int type = 0;
                            Map<String, Object> map2 = new HashMap<String, Object>();
                            // Groups are read at indexes 0, 3, 6 and so on; e.g. 6 entries give
                            // exactly two groups.
                            if (bills.length < i + step) {
                                break;
                            }

                            String name, total = "", use = "", remain = "";

                            if (bills[i].contains("合计") && !DownloadUtils.isEmpty(bills[i])) {
                                fromIndex = bills[i].indexOf("合计");
                                name = bills[i].substring(0, fromIndex);

                                total = DownloadUtils.findFirstMatch(bills[i].replace("（含4G专用等）", ""), "\\d+(.\\d+)*");


                                map2.put("name", name);
                                // A name with both 流量 and WLAN goes to the WLAN list, because the
                                // data test excludes any name containing wlan.
                                if (name.contains("流量") && !name.toLowerCase().contains("wlan")) {
                                    if (name.contains("闲时")) {
                                        map2.put("attr", "night");
                                    }
                                    type = 1; //数据流量

                                } else if (name.toLowerCase().contains("wlan")) { //wlan流量
                                    type = 2;

                                } else if (name.contains("短信")) { //短信计费
                                    type = 3;

                                } else if (bills[i + 1].contains("分钟")) { //通话计费
                                    type = 4;
                                }
                            }

                            if (bills[i + 1].contains("已使用") && !DownloadUtils.isEmpty(bills[i + 1])) {
                                use = DownloadUtils.findFirstMatch(bills[i + 1], "\\d+(.\\d+)*");

                                if (bills[i + 1].contains("KB") && !DownloadUtils.isEmpty(use)) {
                                    // e.g. 2560 KB used gives 2560 / 1024 = 2.5, written as
                                    // "2.50".
                                    use = decimalFormat.format(Integer.parseInt(use) * 1.00f / 1024);
                                }
                            }

                            if (bills[i + 2].contains("剩余") && !DownloadUtils.isEmpty(bills[i + 2])) {
                                remain = DownloadUtils.findFirstMatch(bills[i + 2], "\\d+(.\\d+)*");

                                if (bills[i + 2].contains("KB") && !DownloadUtils.isEmpty(remain)) {
                                    // e.g. 512 KB remaining gives 0.5, written as "0.5".
                                    remain = String.valueOf(Integer.parseInt(remain) * 1.00f / 1024);
                                }
                            }

                            switch (type) {
                                case 1:
                                    map2.put("netTotal", total);
                                    map2.put("netUse", use);
                                    map2.put("netLave", remain);
                                    netItems.add(new JSONObject(map2));
                                    break;

                                case 2:
                                    map2.put("wlanTotal", total);
                                    map2.put("wlanUse", use);
                                    map2.put("wlanLave", remain);
                                    wlanItems.add(new JSONObject(map2));
                                    break;

                                case 3:
                                    map2.put("smsTotal", total);
                                    map2.put("smsUse", use);
                                    map2.put("smsLave", remain);
                                    msgItems.add(new JSONObject(map2));
                                    break;

                                case 4:
                                    map2.put("callTotal", total);
                                    map2.put("callUse", use);
                                    map2.put("callLave", remain);
                                    callItems.add(new JSONObject(map2));
                                    break;
                                default:
                                    break;
                            }
                            i = i + step;

                        }
                    }


                    if (wlanItems.size() > 0) {
                        int wlanTotal = 0;
                        int wlanUse = 0;
                        int wlanLave = 0;
                        String wlanUnit = "分钟";

                        for (JSONObject item : wlanItems) {
                            wlanTotal += item.optInt("wlanTotal", 0);
                            wlanUse += item.optInt("wlanUse", 0);
                            wlanLave += item.optInt("wlanLave", 0);
                            wlanUnit = item.optString("wlanUnit", "分钟");
                        }

                        map.put("wlanTotal", wlanTotal);
                        map.put("wlanUse", wlanUse);
                        map.put("wlanLave", wlanLave);
                        map.put("wlanUnit", wlanUnit);
                        map.put("wlanList", new JSONArray(wlanItems));
                    }

                    if (netItems.size() > 0) {
                        double netTotal = 0;
                        double netUse = 0;
                        double netLave = 0;

                        for (JSONObject item : netItems) {
                            // Empty strings from unmatched entries count as 0 in these sums.
                            netTotal += item.optDouble("netTotal", 0);
                            netUse += item.optDouble("netUse", 0);
                            netLave += item.optDouble("netLave", 0);
                        }

                        map.put("netTotal", decimalFormat.format(netTotal));
                        map.put("netUse", decimalFormat.format(netUse));
                        map.put("netLave", decimalFormat.format(netLave));
                        map.put("netList", new JSONArray(netItems));
                    }

                    if (callItems.size() > 0) {
                        int callTotal = 0;
                        int callUse = 0;
                        int callLave = 0;

                        for (JSONObject item : callItems) {
                            callTotal += item.optInt("callTotal", 0);
                            callUse += item.optInt("callUse", 0);
                            callLave += item.optInt("callLave", 0);
                        }

                        map.put("callTotal", callTotal);
                        map.put("callUse", callUse);
                        map.put("callLave", callLave);
                        map.put("callList", new JSONArray(callItems));
                    }

                    if (msgItems.size() > 0) {
                        int smsTotal = 0;
                        int smsUse = 0;
                        int smsLave = 0;

                        for (JSONObject item : msgItems) {
                            smsTotal += item.optInt("smsTotal", 0);
                            smsUse += item.optInt("smsUse", 0);
                            smsLave += item.optInt("smsLave", 0);
                        }

                        map.put("smsTotal", smsTotal);
                        map.put("smsUse", smsUse);
                        map.put("smsLave", smsLave);
                        map.put("smsList", new JSONArray(msgItems));
                    }
                }
                // Present only when the balance phrase was found; without it, the object holds
                // just use and possibly billItems.
                map.put("items", new JSONArray(items));
            }
            res = new JSONObject(map);
        }
        return res;
    }


    /**
     * Runs the same steps on the same markers as parseUsage and parseUsageAlt and returns the same
     * keys.
     */
    public JSONObject parseUsageAlt2(String body) {
        JSONObject res = null;
        int fromIndex = 0, toIndex = 0;
        String tmp;

        fromIndex = body.indexOf("本月通信费");

        if (fromIndex != -1) {
            Map<String, Object> map = new HashMap<String, Object>();
            toIndex = body.indexOf("元", fromIndex);
            // The spend figure sits between the marker and the next 元; e.g. "本月通信费0.00元" gives
            // "0.00", which still produces a billItems entry because it is not empty.
            String costSum = body.substring(fromIndex + 5, toIndex); //本月通信费

            map.put("use", costSum);


            if (!DownloadUtils.isEmpty(costSum)) {
                List<JSONObject> billItems = new ArrayList<JSONObject>();
                Map<String, String> item = new HashMap<String, String>();
                item.put("name", "消费总额");
                item.put("value", costSum);
                billItems.add(new JSONObject(item));

                map.put("billItems", new JSONArray(billItems));
            }

            fromIndex = body.indexOf("当前余额", toIndex); //当前余额


            if (fromIndex != -1) {
                toIndex = body.indexOf("元", fromIndex);
                String left = body.substring(fromIndex + 4, toIndex);
                map.put("balance", left);

                List<JSONObject> items = new ArrayList<JSONObject>();
                Map<String, String> balanceItem = new HashMap<String, String>();
                balanceItem.put("name", "普通话费余额");
                balanceItem.put("value", body.substring(fromIndex + 4, toIndex));
                items.add(new JSONObject(balanceItem));


                // The score phrase is tried first as the end of the allowance text, so a stop
                // inside the allowances does not cut it short when that phrase follows.
                int endIndex = body.indexOf("当前积分", toIndex);
                if (endIndex == -1) {
                    endIndex = body.indexOf("。", toIndex);
                }

                if (endIndex != -1) {
                    tmp = body.substring(toIndex + 2, endIndex);
                } else {
                    tmp = body.substring(toIndex + 2);
                }

                if (!DownloadUtils.isEmpty(tmp)) {
                    List<JSONObject> netItems = new ArrayList<JSONObject>();
                    List<JSONObject> wlanItems = new ArrayList<JSONObject>();
                    List<JSONObject> msgItems = new ArrayList<JSONObject>();
                    List<JSONObject> callItems = new ArrayList<JSONObject>();


                    String[] bills = tmp.split("，");

                    if (bills != null && bills.length > 0) {
                        int step = 3;
                        for (int i = 0; i < bills.length; ) {
                            int type = 0;
                            Map<String, Object> map2 = new HashMap<String, Object>();
                            if (bills.length < i + step) {
                                break;
                            }

                            String name, total = "", use = "", remain = "";

                            if (bills[i].contains("合计") && !DownloadUtils.isEmpty(bills[i])) {
                                fromIndex = bills[i].indexOf("合计");
                                name = bills[i].substring(0, fromIndex);

                                // The total is the first number left after the parenthetical is
                                // removed, so "流量合计（含4G专用等）2048MB" gives 2048.
                                total = DownloadUtils.findFirstMatch(bills[i].replace("（含4G专用等）", ""), "\\d+(.\\d+)*");


                                map2.put("name", name);
                                if (name.contains("流量") && !name.toLowerCase().contains("wlan")) {
                                    if (name.contains("闲时")) {
                                        map2.put("attr", "night");
                                    }
                                    type = 1; //数据流量

                                } else if (name.toLowerCase().contains("wlan")) { //wlan流量
                                    type = 2;

                                } else if (name.contains("短信")) { //短信计费
                                    type = 3;

                                } else if (bills[i + 1].contains("分钟")) { //通话计费
                                    type = 4;
                                }
                            }

                            if (bills[i + 1].contains("已使用") && !DownloadUtils.isEmpty(bills[i + 1])) {
                                use = DownloadUtils.findFirstMatch(bills[i + 1], "\\d+(.\\d+)*");

                                if (bills[i + 1].contains("KB") && !DownloadUtils.isEmpty(use)) {
                                    use = decimalFormat.format(Integer.parseInt(use) * 1.00f / 1024);
                                }
                            }

                            if (bills[i + 2].contains("剩余") && !DownloadUtils.isEmpty(bills[i + 2])) {
                                remain = DownloadUtils.findFirstMatch(bills[i + 2], "\\d+(.\\d+)*");

                                if (bills[i + 2].contains("KB") && !DownloadUtils.isEmpty(remain)) {
                                    remain = String.valueOf(Integer.parseInt(remain) * 1.00f / 1024);
                                }
                            }

                            switch (type) {
                                case 1:
                                    map2.put("netTotal", total);
                                    map2.put("netUse", use);
                                    map2.put("netLave", remain);
                                    netItems.add(new JSONObject(map2));
                                    break;

                                case 2:
                                    map2.put("wlanTotal", total);
                                    map2.put("wlanUse", use);
                                    map2.put("wlanLave", remain);
                                    wlanItems.add(new JSONObject(map2));
                                    break;

                                case 3:
                                    map2.put("smsTotal", total);
                                    map2.put("smsUse", use);
                                    map2.put("smsLave", remain);
                                    msgItems.add(new JSONObject(map2));
                                    break;

                                case 4:
                                    map2.put("callTotal", total);
                                    map2.put("callUse", use);
                                    map2.put("callLave", remain);
                                    callItems.add(new JSONObject(map2));
                                    break;
                                default:
                                    break;
                            }
                            // Fixed steps of three mean one missing entry shifts every later group
                            // by one position.
                            i = i + step;

                        }
                    }


                    if (wlanItems.size() > 0) {
                        int wlanTotal = 0;
                        int wlanUse = 0;
                        int wlanLave = 0;
                        String wlanUnit = "分钟";

                        for (JSONObject item : wlanItems) {
                            wlanTotal += item.optInt("wlanTotal", 0);
                            wlanUse += item.optInt("wlanUse", 0);
                            wlanLave += item.optInt("wlanLave", 0);
                            wlanUnit = item.optString("wlanUnit", "分钟");
                        }

                        map.put("wlanTotal", wlanTotal);
                        map.put("wlanUse", wlanUse);
                        map.put("wlanLave", wlanLave);
                        map.put("wlanUnit", wlanUnit);
                        map.put("wlanList", new JSONArray(wlanItems));
                    }

                    // The data list is written only when at least one data group was found; the
                    // other categories work the same way.
                    if (netItems.size() > 0) {
                        double netTotal = 0;
                        double netUse = 0;
                        double netLave = 0;

                        for (JSONObject item : netItems) {
                            netTotal += item.optDouble("netTotal", 0);
                            netUse += item.optDouble("netUse", 0);
                            netLave += item.optDouble("netLave", 0);
                        }

                        map.put("netTotal", decimalFormat.format(netTotal));
                        map.put("netUse", decimalFormat.format(netUse));
                        map.put("netLave", decimalFormat.format(netLave));
                        map.put("netList", new JSONArray(netItems));
                    }

                    if (callItems.size() > 0) {
                        int callTotal = 0;
                        int callUse = 0;
                        int callLave = 0;

                        for (JSONObject item : callItems) {
                            callTotal += item.optInt("callTotal", 0);
                            callUse += item.optInt("callUse", 0);
                            callLave += item.optInt("callLave", 0);
                        }

                        map.put("callTotal", callTotal);
                        map.put("callUse", callUse);
                        map.put("callLave", callLave);
                        map.put("callList", new JSONArray(callItems));
                    }

                    if (msgItems.size() > 0) {
                        int smsTotal = 0;
                        int smsUse = 0;
                        int smsLave = 0;

                        for (JSONObject item : msgItems) {
                            smsTotal += item.optInt("smsTotal", 0);
                            smsUse += item.optInt("smsUse", 0);
                            smsLave += item.optInt("smsLave", 0);
                        }

                        map.put("smsTotal", smsTotal);
                        map.put("smsUse", smsUse);
                        map.put("smsLave", smsLave);
                        map.put("smsList", new JSONArray(msgItems));
                    }
                }
                map.put("items", new JSONArray(items));
            }
            res = new JSONObject(map);
        }
        return res;
    }

    /**
     * Lists monthly value-added services with a count of entries (total) and a count of those
     * without a charge (free). It parses when either order phrase appears. It returns zero counts
     * with null bizs when a no-service phrase appears instead, and null when neither kind of
     * phrase is present. Entries come from a block numbered from 1 and then from a following block
     * numbered with 、 that continues the count.
     */
    public JSONObject parseValueAddedServices(String body) {
        JSONObject res = null;
        int fromIndex = 0, toIndex = 0;
        if (!(body.indexOf("您订购的增值业务有") == -1 && body.indexOf("套餐外包月增值业务有") == -1)) {

            if (!(body.indexOf("您订购的增值业务有") != -1 || body.indexOf("套餐内包含的包月增值业务有") != -1)) {

            }

            Map<String, Object> map = new HashMap<String, Object>();
            List<JSONObject> list = new ArrayList<JSONObject>();
            int total = 0;
            int free = 0;

            // The first block starts at item 1, written as "1." or, failing that, "1、".
            fromIndex = body.indexOf("1.");
            if (fromIndex == -1) {
                fromIndex = body.indexOf("1、");
            }

            if (fromIndex != -1) {
                // This block ends at the reply prompt with full-width curly quotes; the second
                // block below looks for the prompt with ASCII quotes.
                toIndex = body.indexOf("回复“业务序号”", fromIndex);

                if (toIndex != -1) {

                    String temp = body.substring(fromIndex, toIndex);

                    if (!DownloadUtils.isEmpty(temp)) {
                        // Services are separated by ASCII semicolons, and a name is separated from
                        // its fee by an ASCII comma, e.g. "1.彩铃,5元/月" gives index 1, name 彩铃 and
                        // value 5.
                        String[] subs = temp.split(";");
                        if (subs != null && subs.length > 0) {
                            for (String sub : subs) {

                                if (!DownloadUtils.isEmpty(sub)) {
                                    Map<String, Object> tmpMap = new HashMap<String, Object>();
                                    // total counts every non-empty entry, whether or not a fee was
                                    // found.
                                    total++;
                                    String[] ts = sub.split(",");
                                    String indexTmp = DownloadUtils.findFirstMatch(ts[0], "\\d+.");
                                    tmpMap.put("index", indexTmp.replace(".", ""));
                                    tmpMap.put("name", ts[0].replace(indexTmp, ""));

                                    String fee = "";
                                    // free grows when the entry does not split into exactly two
                                    // parts, when no number followed by 元 is found, or when the
                                    // fee is exactly 0 or 0.00; such entries keep an empty or zero
                                    // value.
                                    if (ts.length == 2) {
                                        fee = DownloadUtils.findFirstMatch(ts[1], "\\d+(.\\d+)*元");
                                        if (fee != null) {
                                            fee = fee.replace("元", "");
                                            if (fee.equals("0") || fee.equals("0.00")) {
                                                free++;
                                            }

                                        } else {
                                            free++;
                                        }

                                    } else {
                                        free++;
                                    }

                                    tmpMap.put("value", fee);

                                    list.add(new JSONObject(tmpMap));

                                }

                            }
                        }
                    }
                }
            }

            // The second block is found by the next number after those already counted, e.g. after
            // three entries it searches for "4、", so its numbering must carry on from the first
            // block.
            fromIndex = body.indexOf((total + 1) + "、");
            if (fromIndex != -1) {
                toIndex = body.indexOf("回复\"业务序号\"", fromIndex);

                if (toIndex != -1) {

                    String temp = body.substring(fromIndex, toIndex);

                    if (!DownloadUtils.isEmpty(temp)) {
                        String[] subs = temp.split(";");
                        if (subs != null && subs.length > 0) {
                            for (String sub : subs) {

                                if (!DownloadUtils.isEmpty(sub)) {
                                    Map<String, Object> tmpMap = new HashMap<String, Object>();
                                    total++;
                                    String[] ts = sub.split(",");
                                    // Here the index must end in 、, so "4、彩信,3元" gives index 4 and
                                    // name 彩信.
                                    String indexTmp = DownloadUtils.findFirstMatch(ts[0], "\\d+、");
                                    tmpMap.put("index", indexTmp.replace("、", ""));
                                    tmpMap.put("name", ts[0].replace(indexTmp, ""));

                                    String fee = "";
                                    if (ts.length == 2) {
                                        fee = DownloadUtils.findFirstMatch(ts[1], "\\d+(.\\d+)*元");
                                        if (fee != null) {
                                            fee = fee.replace("元", "");
                                            if (fee.equals("0") || fee.equals("0.00")) {
                                                free++;
                                            }
                                        } else {
                                            free++;
                                        }
                                    } else {
                                        free++;
                                    }

                                    tmpMap.put("value", fee);

                                    list.add(new JSONObject(tmpMap));
                                }

                            }
                        }
                    }
                }
            }

            // total and free include entries from both blocks.
            map.put("total", total);
            map.put("free", free);
            map.put("bizs", new JSONArray(list));

            res = new JSONObject(map);
        } else if (body.indexOf("未使用其他包月增值业务") != -1 || body.indexOf("您未使用包月增值业务") != -1) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("total", 0);
            map.put("free", 0);
            map.put("bizs", null);

            res = new JSONObject(map);
        }
        return res;
    }

    /**
     * Reads the score after one of two phrases and ends it at the next full-width stop. It never
     * returns null: it gives an empty object when no phrase matches and score 0 when the reply
     * says no points were applied for.
     */
    public JSONObject parseScore(String body) {
        Map<String, Object> map = new HashMap<String, Object>();
        int fromIndex = body.indexOf("您现在的积分为");
        if (fromIndex == -1) {
            fromIndex = body.indexOf("您目前的积分为：");
        }

        if (fromIndex != -1) {

            // The stop is searched from seven characters in, past the shorter phrase; a missing
            // stop gives -1 and substring throws.
            int toIndex = body.indexOf("。", fromIndex + 7);

            // Eight characters skip the second phrase, which ends in a full-width colon, exactly,
            // or the seven-character first phrase plus the one character after it. The score is a
            // string here but the integer 0 in the branch below.
            map.put("score", body.substring(fromIndex + 8, toIndex));

        } else if (body.indexOf("用户没有申请积分") != -1) {

            map.put("score", 0);

        }
        return new JSONObject(map);
    }


}

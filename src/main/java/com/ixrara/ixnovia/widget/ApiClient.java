/*
 * Turns carrier query replies into JSONObjects and sends the app's form requests to its server.
 * Each parser finds fixed Chinese marker phrases with indexOf and cuts the text between them,
 * using offsets equal to the marker lengths. Each parser fills a HashMap and wraps it in a
 * JSONObject at the end. The fields are set once in the constructor and only read afterwards, so
 * the parse methods can be called in any order on one instance. Every server method hands its
 * endpoint path and name / value pairs to request(), which reads the base URL from a system
 * property on each call.
 */
package com.ixrara.ixnovia.widget;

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
import com.ixrara.util.FileDownloader;

/**
 * Turns the text of carrier query replies into JSONObjects by locating fixed Chinese marker
 * phrases. Each parse method returns null when its markers are not found.
 *
 * It is also the app's client of its own server: each member after the parsers sends one request
 * (an HTTP form POST to getBaseUrl() plus the endpoint's path) and returns the reply text, or null
 * when the server could not be reached or did not answer 200. Callers parse the JSON.
 */
public class ApiClient {
    /**
     * Checked in this order by parseTariff, and the first brand found in the tariff name wins; the
     * first entry is also the brand parseTariff reports when no basic package is found.
     */
    private String[] brandNames = null;

    /**
     * One to five digits, an optional fraction of exactly two digits, then one unit; for "剩余512M"
     * find() returns "512M".
     */
    private Pattern valuePattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}(G|M|分钟|条)");
    /**
     * The same number shape without a unit, so find() returns the first such number in the text:
     * for "月租费20.00元" it gives "20.00".
     */
    private Pattern numberPattern = Pattern.compile("\\d{1,5}(\\.\\d{2}){0,1}");
    /**
     * Two fixed decimals for the summed data figures in parseServices: a sum of 1.5 is written
     * "1.50".
     */
    private DecimalFormat decimalFormat;

    public ApiClient() {
        this.brandNames = new String[]{"全球通", "动感地带", "神州行"};
        this.decimalFormat = new DecimalFormat("0.00");
    }

    /**
     * Returns the first number-with-unit in the line with its unit removed, or null when the line
     * is null or holds no such match; "剩余1.50G" gives "1.50".
     */
    private String extractValue(String line) {
        String value = null;
        if (line != null) {
            Matcher matcher = valuePattern.matcher(line);
            if (matcher.find()) {
                value = matcher.group();
                // A match ends in exactly one of the four units, so only one branch applies and
                // removing that unit leaves the bare number.
                if (value.indexOf("G") != -1) {
                    value = value.replace("G", "");
                } else if (value.indexOf("M") != -1) {
                    value = value.replace("M", "");
                } else if (value.indexOf("分钟") != -1) {
                    value = value.replace("分钟", "");
                } else if (value.indexOf("条") != -1) {
                    value = value.replace("条", "");
                }
            }
        }
        return value;
    }

    /**
     * Returns the first number in the line without looking for a unit, or null when the line is
     * null or has no digits.
     */
    private String extractNumber(String line) {
        String number = null;
        if (line != null) {
            Matcher matcher = numberPattern.matcher(line);
            if (matcher.find()) {
                number = matcher.group();
            }
        }
        return number;
    }

    /**
     * The response must not be null, since indexOf is called on it at once. A reply with "您办理的"
     * but without "品牌资费为" returns null, because the fallback check runs only when "您办理的" is
     * missing.
     */
    public JSONObject parseTariff(String response) {
        int tariff = response.indexOf("您办理的");
        Map<String, Object> data = new HashMap<String, Object>();
        if (tariff != -1) {
            int info = response.indexOf("品牌资费为");
            if (info != -1) {
                // The offset of 4 skips "您办理的", so the name is the text between the two markers.
                String tariffName = response.substring(tariff + 4, info);

                data.put("tariffName", tariffName);
                int end = response.indexOf("如需办理其他业务", info);
                // The offset of 5 skips "品牌资费为"; the info runs to "如需办理其他业务" when that follows,
                // else to the end of the reply.
                data.put("tariffInfo", response.substring(info + 5, end != -1 ? end : response.length()));
                if (tariffName != null) {
                    // baseName is added only when one of the brand names appears in the tariff
                    // name; otherwise the result has just tariffName and tariffInfo.
                    for (String brand : brandNames) {
                        if (tariffName.indexOf(brand) != -1) {
                            data.put("baseName", brand);
                            break;
                        }
                    }
                }
                return new JSONObject(data);
            }
        } else if (response.indexOf("暂未查询到基础套餐信息") != -1) {
            // A reply saying no basic package was found is reported as the first brand, with no
            // tariffName or tariffInfo.
            data.put("baseName", "全球通");
            return new JSONObject(data);
        }
        return null;
    }

    /**
     * A year of zero or less returns null without reading the response. Otherwise the result
     * always carries month, year_int and month_int. It also gets errmsg on the failure reply, or
     * total and items when "总话费为" is found. It is null when neither marker appears.
     */
    public JSONObject parseMonthlyBill(String response, int year, int month) {
        if (year > 0) {
            Map<String, Object> data = new HashMap<String, Object>();

            StringBuffer monthly = new StringBuffer();
            // A month below 10 gets a leading zero, so month 3 is written "03月" and month 11 stays
            // "11月".
            monthly.append(year).append("年")
                    .append((month < 10) ? ("0" + month) : month)
                    .append("月");

            data.put("month", monthly.toString());
            data.put("year_int", year);
            data.put("month_int", month);

            String reason = "对不起，您此次操作失败，可能是由于查询不到您该月的账单所致，请致电10086或稍候再试。";
            // The failure reply is checked first, and the result then carries a fixed error text
            // instead of any amounts.
            if (response.indexOf("您此次操作失败") != -1) {
                data.put("errmsg", reason);
                return new JSONObject(data);
            } else {
                int total = response.indexOf("总话费为");
                if (total != -1) {
                    int amount = response.indexOf("元", total);
                    if (amount != -1) {
                        // The offset of 4 skips "总话费为"; the total is the trimmed text up to the
                        // next "元".
                        data.put("total", response.substring(total + 4, amount).trim());
                    }

                    // The breakdown is searched for after the total's "元".
                    int bill = response.indexOf("其中：", amount);
                    if (bill != -1) {
                        // Two closing phrases are accepted, the month-period one first; without
                        // either, the result keeps total and gets no items.
                        int effect = response.indexOf("扣除本月（账期）费用后", bill);
                        if (effect == -1) {
                            effect = response.indexOf("扣除实时费用后", bill);
                        }
                        if (effect != -1) {
                            List<JSONObject> items = new ArrayList<JSONObject>();
                            // The offset of 3 skips "其中："; each "；"-separated piece is one charge
                            // such as "1、月租费20.00元".
                            String[] subs = response.substring(bill + 3, effect).split("；");
                            for (String sub : subs) {
                                // Pieces without a "、" carry no charge and are skipped.
                                int semicolon = sub.indexOf("、");
                                if (semicolon != -1) {
                                    Map<String, String> item = new HashMap<String, String>();

                                    String value = extractNumber(sub.substring(semicolon + 1, sub.length()));
                                    // For "1、月租费20.00元" the text after "、" is "月租费20.00元"; value
                                    // is "20.00", and dropping the last character and then
                                    // removing the number leaves the name "月租费". A piece without a
                                    // number keeps that text as its name and has no value.
                                    String piece = sub.substring(semicolon + 1, sub.length() - 1);
                                    String name = value == null ? piece : piece.replace(value, "");

                                    item.put("name", name);
                                    item.put("value", value);
                                    items.add(new JSONObject(item));
                                }
                            }
                            data.put("items", new JSONArray(items));
                        }
                    }
                    // Returned once "总话费为" is found, even when total or items could not be cut
                    // out.
                    return new JSONObject(data);
                }
            }
        }
        return null;
    }

    /**
     * Returns null unless "您本月产生话费" appears. Otherwise the result always has an items array,
     * possibly empty, plus use and balance when their pieces are found. The reply is cut at every
     * "；" and then at every "，", and each piece is read on its own.
     */
    public JSONObject parseBalance(String response) {
        JSONObject balance = null;
        int bill = response.indexOf("您本月产生话费");
        if (bill != -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            List<JSONObject> items = new ArrayList<JSONObject>();

            String[] subs = response.split("；");
            for (String sub : subs) {
                String[] subsubs = sub.split("，");
                for (String subsub : subsubs) {
                    // The offset of 7 skips "您本月产生话费"; use is the trimmed text up to the following
                    // "元".
                    int use = subsub.indexOf("您本月产生话费");
                    if (use != -1) {
                        int amount = subsub.indexOf("元", use);
                        if (amount != -1) {
                            data.put("use", subsub.substring(use + 7, amount).trim());
                        }
                    } else {
                        // "可用余额" is tested before the plain "余额" case, because that marker also
                        // contains "余额".
                        int balanceTxt = subsub.indexOf("可用余额");
                        if (balanceTxt != -1) {
                            int amount = subsub.indexOf("元", balanceTxt);
                            if (amount != -1) {
                                // The offset of 4 skips "可用余额"; the same value goes both to
                                // balance and to an item under a fixed name.
                                String value = subsub.substring(balanceTxt + 4, amount);
                                data.put("balance", value.trim());

                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put("name", "普通话费余额");
                                item.put("value", value.trim());
                                items.add(new JSONObject(item));
                            }
                        } else {
                            // Any other balance keeps its own name up to and including "余额":
                            // "专项余额10.00元" gives name "专项余额" and value "10.00".
                            int left = subsub.indexOf("余额");
                            if (left != -1) {
                                int amount = subsub.indexOf("元", left);
                                if (amount != -1) {
                                    Map<String, Object> item = new HashMap<String, Object>();
                                    item.put("name", subsub.substring(0, left + 2));
                                    item.put("value", subsub.substring(left + 2, amount).trim());

                                    items.add(new JSONObject(item));
                                }
                            }
                        }
                    }
                }
            }
            data.put("items", new JSONArray(items));
            balance = new JSONObject(data);
        }
        return balance;
    }

    /**
     * Returns null unless "总话费为" appears, else an object that may hold total and items. It cuts
     * the breakdown the same way parseMonthlyBill does, but it has no month fields or failure
     * check and accepts only "扣除实时费用后" as the closing phrase.
     */
    public JSONObject parseBillDetail(String response) {
        int bill = response.indexOf("总话费为");
        if (bill != -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            int amount = response.indexOf("元", bill);
            if (amount != -1) {
                data.put("total", response.substring(bill + 4, amount).trim());
            }

            // The breakdown is searched for after the total's "元".
            int split = response.indexOf("其中：", amount);
            if (split != -1) {
                int effect = response.indexOf("扣除实时费用后", split);
                if (effect != -1) {
                    List<JSONObject> items = new ArrayList<JSONObject>();
                    String[] subs = response.substring(split + 3, effect).split("；");
                    for (String sub : subs) {
                        int semicolon = sub.indexOf("、");
                        if (semicolon != -1) {
                            Map<String, String> item = new HashMap<String, String>();

                            // As in parseMonthlyBill, value is the first number after "、", and the
                            // name is that text without its last character and with the number
                            // removed.
                            String value = extractNumber(sub.substring(semicolon + 1, sub.length()));
                            String piece = sub.substring(semicolon + 1, sub.length() - 1);
                            String name = value == null ? piece : piece.replace(value, "");

                            item.put("name", name);
                            item.put("value", value);
                            items.add(new JSONObject(item));
                        }
                    }
                    data.put("items", new JSONArray(items));
                }
            }
            return new JSONObject(data);
        }
        return null;
    }

    /**
     * Returns null unless "您已开通" or "您现在没有可用的" appears; the second reply gives an empty object.
     * Data pieces and SMS pieces are gathered into separate lists, and the amounts in each list
     * are summed into top-level totals.
     */
    public JSONObject parseServices(String response) {
        int services = response.indexOf("您已开通");
        JSONObject service = null;
        if (services != -1) {
            Map<String, Object> data = new HashMap<String, Object>();

            // Without "；如需办理其他业务" after the marker, the result is an empty object.
            int blankServices = response.indexOf("；如需办理其他业务", services);
            if (blankServices != -1) {
                // The offset of 1 skips only "您", so the first piece still begins with "已开通" and
                // its name is found like the others; "（个人）" is removed from names first.
                String[] subs = response.substring(services + 1, blankServices)
                        .replace("（个人）", "").split("；");

                List<JSONObject> netJsons = new ArrayList<JSONObject>();
                List<JSONObject> wlanJsons = new ArrayList<JSONObject>();
                List<JSONObject> smsJsons = new ArrayList<JSONObject>();
                for (String sub : subs) {
                    //处理流量业务
                    if (sub.indexOf("流量") != -1) {
                        Map<String, Object> net = new HashMap<String, Object>();
                        String[] subsubs = sub.split("，");
                        for (String subsub : subsubs) {
                            int haveOpen = subsub.indexOf("已开通");
                            if (haveOpen != -1) {
                                // The name is whatever follows "已开通" in that part; a name
                                // containing "流量闲时包" is also tagged night.
                                String name = subsub.substring(haveOpen + 3);
                                net.put("name", name);
                                if (name.indexOf("流量闲时包") != -1) {
                                    net.put("attr", "night");
                                }
                            }

                            // Each of these three keys gets the first number-with-unit of the part
                            // that holds its phrase, so a part holding two of the phrases sets
                            // both keys to the same number.
                            if (subsub.indexOf("使用情况为") != -1) {
                                String value = extractValue(subsub);//total
                                net.put("netTotal", value);
                            }

                            if (subsub.indexOf("已优惠") != -1) {
                                String value = extractValue(subsub);
                                net.put("netUse", value);
                            }

                            if (subsub.indexOf("剩余") != -1) {
                                String value = extractValue(subsub);
                                net.put("netLave", value);
                            }
                        }
                        netJsons.add(new JSONObject(net));
                    }

                    //处理短信
                    int smsUnit = sub.indexOf("条");
                    int mms = sub.indexOf("彩信");
                    // A piece counts as SMS when it has the unit "条" and no "彩信"; a piece that
                    // also mentions "流量" goes into both lists.
                    if (smsUnit != -1 && mms == -1) {
                        Map<String, Object> sms = new HashMap<String, Object>();
                        String[] subsubs = sub.split("，");
                        for (String subsub : subsubs) {
                            int haveOpen = subsub.indexOf("已开通");
                            if (haveOpen != -1) {
                                String value = subsub.substring(haveOpen + 3);//name
                                sms.put("name", value);
                            }

                            if (subsub.indexOf("使用情况为") != -1) {
                                String value = extractValue(subsub);//total
                                sms.put("smsTotal", value);
                            }

                            if (subsub.indexOf("已优惠") != -1) {
                                String value = extractValue(subsub);
                                sms.put("smsUse", value);
                            }

                            if (subsub.indexOf("剩余") != -1) {
                                String value = extractValue(subsub);
                                sms.put("smsLave", value);
                            }
                        }
                        smsJsons.add(new JSONObject(sms));
                    }
                }

                // optDouble reads the stored number strings, and a missing key counts as 0, so an
                // entry whose figure failed to parse adds nothing to the sum.
                if (netJsons.size() > 0) {
                    double total = 0.0;
                    double use = 0.0;
                    double lave = 0.0;
                    for (JSONObject obj : netJsons) {
                        total += obj.optDouble("netTotal", 0.0);
                        use += obj.optDouble("netUse", 0.0);
                        lave += obj.optDouble("netLave", 0.0);
                    }
                    // Data sums are kept as two-decimal strings, while the SMS sums below stay
                    // plain ints.
                    data.put("netTotal", decimalFormat.format(total));
                    data.put("netUse", decimalFormat.format(use));
                    data.put("netLave", decimalFormat.format(lave));
                    data.put("netList", new JSONArray(netJsons));
                }

                if (wlanJsons.size() > 0) {
                    int total = 0;
                    int use = 0;
                    int lave = 0;
                    for (JSONObject obj : wlanJsons) {
                        total += obj.optInt("wlanTotal", 0);
                        use += obj.optInt("wlanUse", 0);
                        lave += obj.optInt("wlanLave", 0);
                    }
                    data.put("wlanTotal", total);
                    data.put("wlanUse", use);
                    data.put("wlanLave", lave);
                    data.put("wlanUnit", "M");
                    data.put("wlanList", new JSONArray(wlanJsons));
                }

                // SMS figures are summed with optInt, and a missing count adds 0.
                if (smsJsons.size() > 0) {
                    int total = 0;
                    int use = 0;
                    int lave = 0;
                    for (JSONObject obj : smsJsons) {
                        total += obj.optInt("smsTotal", 0);
                        use += obj.optInt("smsUse", 0);
                        lave += obj.optInt("smsLave", 0);
                    }
                    data.put("smsTotal", total);
                    data.put("smsUse", use);
                    data.put("smsLave", lave);
                    data.put("smsList", new JSONArray(smsJsons));
                }
            }
            service = new JSONObject(data);
        } else if (response.indexOf("您现在没有可用的") != -1) {
            service = new JSONObject();
        }
        return service;
    }

    /**
     * Returns null for an unrecognized reply. An opened package gives call totals plus a one-entry
     * callList, an empty object when only the comma after the marker is found, and no totals when
     * the closing "。" is missing. A reply limiting the service to one brand gives errmsg, and
     * "您暂未订购任何语音套餐" gives an empty object.
     */
    public JSONObject parseVoicePackage(String response) {
        int voiceService = response.indexOf("您本月开通的是");
        Map<String, Object> data = new HashMap<String, Object>();

        JSONObject voice = null;
        if (voiceService != -1) {
            // The package name ends at the first "，" after the marker.
            int blankVoice = response.indexOf("，", voiceService);
            if (blankVoice != -1) {
                List<JSONObject> jsons = new ArrayList<JSONObject>();
                Map<String, Object> map = new HashMap<String, Object>();
                // The offset of 7 skips "您本月开通的是", and the two characters before the comma are
                // dropped along with "（个人）".
                map.put("name", response.substring(voiceService + 7, blankVoice - 2).replace("（个人）", ""));

                int voiceEnd = response.indexOf("。", blankVoice);
                if (voiceEnd != -1) {
                    // The figures lie between that comma and the next "。", split at "、"; each part
                    // sets callTotal, callUse or callLave from its first number-with-unit,
                    // depending on its phrase.
                    String[] subs = response.substring(blankVoice + 1, voiceEnd).split("、");
                    for (String sub : subs) {
                        if (sub.indexOf("包月") != -1) {
                            String value = extractValue(sub);
                            map.put("callTotal", value);
                        }

                        if (sub.indexOf("已使用") != -1) {
                            String value = extractValue(sub);
                            map.put("callUse", value);
                        }

                        if (sub.indexOf("剩余") != -1) {
                            String value = extractValue(sub);
                            map.put("callLave", value);
                        }
                    }
                    jsons.add(new JSONObject(map));
                }

                // With a single entry in jsons, the totals equal that entry's figures read through
                // optInt, with a missing figure taken as 0.
                if (jsons.size() > 0) {
                    int total = 0;
                    int use = 0;
                    int lave = 0;
                    for (JSONObject obj : jsons) {
                        total += obj.optInt("callTotal", 0);
                        use += obj.optInt("callUse", 0);
                        lave += obj.optInt("callLave", 0);
                    }
                    data.put("callTotal", total);
                    data.put("callUse", use);
                    data.put("callLave", lave);
                    data.put("callList", new JSONArray(jsons));
                }
            }
            voice = new JSONObject(data);
        } else {
            int unsupporte = response.indexOf("此业务只对全球通套餐客户");
            if (unsupporte != -1) {
                // The whole reply text is passed on as the error message.
                data.put("errmsg", response);
                voice = new JSONObject(data);
            } else if (response.indexOf("您暂未订购任何语音套餐") != -1) {
                voice = new JSONObject();
            }
        }
        return voice;
    }

    /**
     * Returns null unless one of the two markers is found, and also when no "业务：" follows the
     * first marker or no numbered label is found. Each numbered block runs from its label to the
     * next "；". total counts the blocks walked, and free counts the listed blocks with no charge.
     */
    public JSONObject parseValueAddedServices(String response) {
        JSONObject valuates = null;

        int startIndex = response.indexOf("您订购的套餐外包月增值业务有");
        if (startIndex != -1) {
            int nameIndex = response.indexOf("业务：", startIndex);
            if (nameIndex != -1) {
                Map<String, Object> data = new HashMap<String, Object>();
                // Blocks whose closing "；" lies at or after the reply hint are counted but not
                // listed; without the hint, every block up to the end is listed.
                int endIndex = response.indexOf("回复“业务序号”");
                if (endIndex == -1) {
                    endIndex = response.length();
                }

                //匹配块标号[1, 2, 3,...,n]
                List<String> matchs = DownloadUtils.findAllMatches(response, "\\d{1,2}、");
                // Each entry of matchs is used as a label text such as "1、", and entries are
                // visited in list order.
                if (matchs != null && matchs.size() > 0) {
                    String block = matchs.get(0);
                    // The first label is searched for only after "业务：", so a number earlier in the
                    // reply is not taken as a block.
                    int blockIndex = response.indexOf(block, nameIndex);

                    List<JSONObject> valuateJsons = new ArrayList<JSONObject>();
                    int blockIndexInArray = 0;
                    int free = 0;
                    int total = 0;
                    while (true) {
                        if (blockIndex != -1) {
                            // The loop stops when a label or its closing "；" cannot be found, or
                            // when the labels run out.
                            int lineIndex = response.indexOf("；", blockIndex);
                            if (lineIndex != -1) {
                                total++;
                                // blocks ending after the reply hint are counted but not listed
                                if (lineIndex < endIndex) {
                                    // The block text is cut after the label, so "1、彩铃，5元/月" gives
                                    // "彩铃，5元/月", which splits at "，" into name and price.
                                    String sub = response.substring(blockIndex + block.length(), lineIndex);
                                    String[] subsub = sub.split("，");

                                    Map<String, Object> valuateItem = new HashMap<String, Object>();
                                    valuateItem.put("index", total);
                                    if (subsub.length == 2) {
                                        // A price saying "免费" becomes "0"; any other price keeps
                                        // only the first number before "元", so "5元/月" becomes "5",
                                        // or null when there is none.
                                        if (subsub[1].contains("免费")) {
                                            subsub[1] = "0";
                                        } else {
                                            subsub[1] = DownloadUtils.findFirstMatch(subsub[1], "\\d+(\\.\\d+)*元");
                                            if (subsub[1] != null) {
                                                subsub[1] = subsub[1].replace("元", "");
                                            }
                                        }

                                        valuateItem.put("name", subsub[0]);
                                        valuateItem.put("value", subsub[1]);
                                        if (subsub[1] != null) {
                                            // Only the exact texts "0" and "0.00" count as free; a
                                            // price that failed to parse is listed with a null
                                            // value and not counted.
                                            if (subsub[1].equals("0") || subsub[1].equals("0.00")) {
                                                free++;
                                            }
                                        }
                                    } else {
                                        // A block that does not split into exactly two parts is
                                        // listed with an empty value and counted as free.
                                        valuateItem.put("name", subsub[0]);
                                        valuateItem.put("value", "");
                                        free++;
                                    }

                                    //截取明细的块号
                                    int index = DownloadUtils.toInt(
                                            DownloadUtils.findFirstMatch(matchs.get(blockIndexInArray), "\\d+"));
                                    // The index first set to the running count is replaced by the
                                    // number in the block's own label, so labels that skip numbers
                                    // keep their shown numbers.
                                    valuateItem.put("index", index);

                                    valuateJsons.add(new JSONObject(valuateItem));
                                }

                                blockIndexInArray++;
                                //处理不连续的块号
                                if (blockIndexInArray < matchs.size()) {
                                    block = matchs.get(blockIndexInArray);
                                    // The next label is searched for after the current block's
                                    // "；", so each block is read only once and in order.
                                    blockIndex = response.indexOf(block, lineIndex);
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    data.put("total", total);
                    data.put("free", free);
                    data.put("bizs", new JSONArray(valuateJsons));

                    valuates = new JSONObject(data);
                }
            }
        } else if (response.indexOf("您未使用包月类增值业务") != -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("total", 0);
            data.put("free", 0);
            // A reply with no monthly services gives zero counts; bizs is put as null rather than
            // as an empty array.
            data.put("bizs", null);

            valuates = new JSONObject(data);
        }
        return valuates;
    }

    /**
     * Returns null unless a points or M-value amount can be cut out; either way the amount goes
     * under the key score as the raw text.
     */
    public JSONObject parseScore(String response) {
        JSONObject valuate = null;

        Map<String, Object> data = new HashMap<String, Object>();
        int score = response.indexOf("您的积分为");
        if (score != -1) {
            // The search starts after the five-character marker, because "您的积分为" itself contains
            // "分" and would otherwise end the amount at once.
            int endScore = response.indexOf("分", score + 5);
            if (endScore != -1) {
                data.put("score", response.substring(score + 5, endScore));

                valuate = new JSONObject(data);
            }
        } else {
            int valuation = response.indexOf("您的M值为");
            if (valuation != -1) {
                // An M value ends at the next "，" instead of at a unit.
                int endValuation = response.indexOf("，", valuation);
                if (endValuation != -1) {
                    data.put("score", response.substring(valuation + 5, endValuation));

                    valuate = new JSONObject(data);
                }
            }
        }
        return valuate;
    }

    // ---- the app's own server ----

    /**
     * Names the server's base URL. Unset, the client talks to this machine's loopback, where the
     * stand-in server (stubs/server) listens.
     */
    public static final String SERVER_PROPERTY = "ixnovia.server";
    /**
     * Used when the property is unset or blank; it already ends in "/", so getBaseUrl returns it
     * unchanged apart from trimming.
     */
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8321/";

    /**
     * The server's base URL, always ending in "/", so a relative path from a reply ("img/a.png")
     * can be appended as it is.
     */
    public String getBaseUrl() {
        // The property is read on every call, so setting it changes the server for the next
        // request without a new ApiClient.
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.trim().length() == 0) {
            base = DEFAULT_SERVER;
        }
        // Surrounding spaces are trimmed before the slash check, so a property value " host/api "
        // becomes "host/api/".
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Where VersionCheckThread posts vercode and subcode; the reply holds vercode, vername,
     * apkName and verinfo.
     */
    public String getUpdateUrl() {
        return getBaseUrl() + "update/check";
    }

    /**
     * Posts the name / value pairs (values that are null are left out) to the endpoint and returns
     * the reply text, or null without a 200 reply.
     */
    private String request(String path, Object... nameValues) {
        // A new downloader is made for each call, so no request state carries over between calls.
        FileDownloader downloader = new FileDownloader(getBaseUrl() + path);
        downloader.setCharset("UTF-8");
        // Arguments are read as name, value pairs; a trailing name without a value is ignored, and
        // each name must be a String or the cast fails.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            Object value = nameValues[i + 1];
            if (value != null) {
                // String.valueOf turns ints, longs, doubles and booleans into their decimal or
                // "true" / "false" text, so 1.5 is sent as "1.5".
                downloader.addParam((String) nameValues[i], String.valueOf(value));
            }
        }
        downloader.execute();
        // Any status other than 200 gives null, and the body of such a reply is not returned.
        if (downloader.getResponseCode() != 200) {
            return null;
        }
        return downloader.getResponseContent();
    }

    /**
     * Lists travel as JSON arrays; a null list is left out.
     */
    private String toJson(List<?> list) {
        // Returning null instead of "[]" makes request leave the parameter out of the request
        // entirely.
        return list == null ? null : new JSONArray(list).toString();
    }

    /**
     * Asks the server to open a business for the subscriber; the reply has success and, on
     * success, the order's bpId, else errmsg.
     */
    public String openBusiness(String province, int operatorId, String account, String businessKey,
            String title, int level) {
        // The int operator and level are sent as decimal text, and a null province, account, key
        // or title is left out of the request.
        return request("biz/open", "province", province, "operator", operatorId, "account", account,
                "key", businessKey, "title", title, "level", level);
    }

    /**
     * Tells the server the state an order (its bpId) reached, e.g. 4 for a timeout.
     */
    public String updateOrderStatus(int bpId, int status) {
        // Both values are sent as decimal text, so status 4 goes out as "4".
        return request("biz/orderStatus", "bpId", bpId, "status", status);
    }

    /**
     * Uploads the account's usage status for optimizing; a reply holding "success" means it was
     * taken.
     */
    public String submitOptimize(String account, String statusText, int days) {
        // The status text goes under the name status and the day count under days.
        return request("optimize/submit", "account", account, "status", statusText, "days", days);
    }

    /**
     * The optimizing advice for the account: {"result":{"items":[...], "checkTariff":{...},
     * "title2", "info2"}}.
     */
    public String fetchOptimizeResult(String account) {
        return request("optimize/result", "account", account);
    }

    /**
     * Registers the subscriber's push identifiers with the server; a null userId or channelId is
     * left out of the request.
     */
    public String bindPush(String imsi, String userId, String channelId) {
        return request("push/bind", "imsi", imsi, "userId", userId, "channelId", channelId);
    }

    /**
     * Acknowledges a pushed message: status 0 when it arrived, 1 when the user opened it.
     */
    public String ackPushMessage(String imsi, int messageId, int status) {
        // The message id is sent under the short name id.
        return request("push/ack", "imsi", imsi, "id", messageId, "status", status);
    }

    /**
     * Bulletins for the subscriber with an id above sinceId: {"rows":[...]}.
     */
    public String fetchBulletins(String imsi, int sinceId) {
        // The starting id goes under the name since.
        return request("push/bulletins", "imsi", imsi, "since", sinceId);
    }

    /**
     * Sends the device and subscriber details, renaming some on the way: provinceCode goes as
     * province, brandName as brand and deviceModel as model. Any null string is left out, while
     * the int frequency is always sent.
     */
    public String reportUserInfo(int frequency, String mobile, String imsi, String iccid,
            String deviceId, String provinceCode, String provinceName, String brandName,
            String deviceModel, String cpu, String memory, String version, String channel) {
        return request("user/report", "frequency", frequency, "mobile", mobile, "imsi", imsi,
                "iccid", iccid, "deviceId", deviceId, "province", provinceCode, "provinceName",
                provinceName, "brand", brandName, "model", deviceModel, "cpu", cpu, "memory",
                memory, "version", version, "channel", channel);
    }

    /**
     * Posts the subscriber's province code and an int upload type.
     */
    public String uploadData(String imsi, String provinceCode, int type) {
        return request("user/upload", "imsi", imsi, "province", provinceCode, "type", type);
    }

    /**
     * The subscriber's score: {"score":N}.
     */
    public String fetchScore(String imsi) {
        return request("user/score", "imsi", imsi);
    }

    /**
     * Uploads rows the app stored locally, of one kind ("dayStat", "biz", "diff", ...), as a JSON
     * array; the reply has success and the count of rows taken.
     */
    public String uploadRecords(String kind, String imsi, String rows) {
        // rows must already be JSON text; it is posted as one form value and not built here.
        return request("upload/records", "kind", kind, "imsi", imsi, "rows", rows);
    }

    /**
     * The timed jobs the server sets for the subscriber's province: {"timers":[{"types",
     * "interval" (ms) or "days" / "hours", "active", "province"}]}.
     */
    public String getTimerConfig(String imsi, String province) {
        return request("timer/config", "imsi", imsi, "province", province);
    }

    /**
     * The data warning of the province: {"threshold" (MB), "rows":[the add-on packs to suggest]}.
     */
    public String getNetTip(String province) {
        return request("tip/net", "province", province);
    }

    /**
     * Sends the subscriber's number, city, brand name and phone model when they changed.
     */
    public String updateUserInfo(String imsi, String deviceId, String mobile, int cityId,
            String brandName, String deviceModel) {
        // cityId is always sent; a null mobile, brand or model is left out, so the server receives
        // only the fields given.
        return request("user/update", "imsi", imsi, "deviceId", deviceId, "mobile", mobile,
                "cityId", cityId, "brand", brandName, "model", deviceModel);
    }

    /**
     * Posts install and upgrade details under short names such as vercode and lastVercode.
     * lastUpdateTime is a long and is sent as its decimal text. A null string, such as extraInfo,
     * is left out.
     */
    public String sendInstallInfo(String imei, String imsi, String channel, int os,
            String osVersion, int versionCode, String versionName, int lastVersionCode,
            String lastVersionName, String extraInfo, long lastUpdateTime) {
        return request("update/install", "imei", imei, "imsi", imsi, "channel", channel, "os", os,
                "osVersion", osVersion, "vercode", versionCode, "vername", versionName,
                "lastVercode", lastVersionCode, "lastVername", lastVersionName, "extra", extraInfo,
                "lastTime", lastUpdateTime);
    }

    /**
     * Sends the user's feedback; the reply has success and, on failure, msg.
     */
    public String submitFeedback(String content, String email, String phone, String source) {
        // Any of the four strings that is null is left out of the request.
        return request("feedback", "content", content, "email", email, "phone", phone, "source",
                source);
    }

    public String getUserInfo(String imsi) {
        // Asks for the server's record of the subscriber, keyed by IMSI.
        return request("user/info", "imsi", imsi);
    }

    public String getUserTags(String imsi) {
        // Asks for the tags the server offers the subscriber.
        return request("user/tags", "imsi", imsi);
    }

    public String submitUserTag(String imsi, Integer tagId) {
        // tagId is an Integer, so a null tag leaves out tagId and sends only imsi.
        return request("user/tag/submit", "imsi", imsi, "tagId", tagId);
    }

    /**
     * The tariff tag and the individuality tag of a number.
     */
    public String getTagJson(String number) {
        return request("user/tagInfo", "number", number);
    }

    /**
     * Asks for the timeline of a phone number, sent under the name phone.
     */
    public String queryTimeLine(String phone) {
        return request("user/timeline", "phone", phone);
    }

    /**
     * Asks for the area traffic data of the subscriber, keyed by IMSI.
     */
    public String queryAreaTraffic(String imsi) {
        return request("area/traffic", "imsi", imsi);
    }

    /**
     * Growth tasks with the subscriber's progress: {"rows":[...]}.
     */
    public String queryGrowthTasks(String imsi) {
        return request("growth/tasks", "imsi", imsi);
    }

    /**
     * Marks the growth task (its className) done once more for the subscriber; a reply holding
     * "success" means it counted.
     */
    public String submitGrowthTask(String imsi, String className) {
        return request("growth/finish", "imsi", imsi, "className", className);
    }

    /**
     * Uses the same endpoint as getGrowthZoneHelpJson; the two differ only in the category value
     * sent.
     */
    public String getHelpJson() {
        return request("help", "category", "help");
    }

    public String getGrowthZoneHelpJson() {
        return request("help", "category", "growth");
    }

    /**
     * Integral goods a holder of the given points can exchange: {"rows":[...]}; limit -1 means
     * all.
     */
    public String queryIntegralGoods(String number, int points, int limit) {
        // The limit is sent as given, so -1 goes out as "-1".
        return request("integral/goods", "number", number, "points", points, "limit", limit);
    }

    /**
     * The subscriber's points records: {"rows":[{"time" (ms), "operType", "operPoint",
     * "leftPoint"}]}.
     */
    public String queryIntegralRecords(String imsi) {
        return request("integral/records", "imsi", imsi);
    }

    /**
     * One page of integral goods: rank 0 lists goods of the type within points, rank 1 lists all
     * goods of the type by how often they were exchanged.
     */
    public String loadIntegralPage(int page, int pageSize, String type, int points, int rank) {
        // All five values are sent on every call; only a null type is left out.
        return request("integral/page", "page", page, "pageSize", pageSize, "type", type,
                "points", points, "rank", rank);
    }

    public String getIntegralDetail(int id) {
        return request("integral/detail", "id", id);
    }

    /**
     * Business recommendations (rows with the rules CallSmsListener applies).
     */
    public String fetchBizRecommend() {
        // Sends no parameters, only the endpoint path.
        return request("biz/recommendRules");
    }

    /**
     * A province's businesses: type -1 for all types, from start, at most limit of them.
     */
    public String queryBizList(String province, int type, int start, int limit) {
        // type, start and limit are always sent as decimal text, -1 included.
        return request("biz/list", "province", province, "type", type, "start", start, "limit",
                limit);
    }

    /**
     * The businesses recommended to users of the province in the city (a city code such as
     * "0731"): {"recommendBiz":[...]}.
     */
    public String getRecommendBiz(String province, String cityCode) {
        return request("biz/recommend", "province", province, "city", cityCode);
    }

    public String queryBizDetailById(int id) {
        // Shares the endpoint with queryBizDetailByName and sends only the id.
        return request("biz/detail", "id", id);
    }

    public String queryBizDetailByName(String province, String city, String name) {
        // Shares the endpoint with queryBizDetailById but names the business by province, city and
        // name instead of by id.
        return request("biz/detail", "province", province, "city", city, "name", name);
    }

    /**
     * A marketing activity by id for the user's province and city; the reply holds it under
     * "ma" (name, content, minEffectiveDate, maxEffectiveDate and its packs under "items").
     */
    public String queryMarketingActivity(String province, String city, int activityId) {
        return request("activity/detail", "province", province, "city", city, "id", activityId);
    }

    /**
     * Businesses to recommend for a package type (startIndex: 1 wlan, 2 net, 3 sms, 4 call,
     * 5 other; opened: whether the user holds one), those of that type first; none named in
     * blacks, nor the business requestCode.
     */
    public String queryRecommendBizs(String province, String city, int startIndex, boolean opened,
            List<String> blacks, Integer requestCode) {
        // opened is sent as "true" or "false"; blacks goes as JSON array text and is left out when
        // null, as is a null requestCode.
        return request("biz/recommendPackages", "province", province, "city", city, "start",
                startIndex, "opened", opened, "blacks", toJson(blacks), "requestCode", requestCode);
    }

    /**
     * Packages of a type (3 sms, 4 call, ...) to recommend for a monthly fee, leaving out those
     * the user holds (usage, as a JSON array) and the current one.
     */
    public String queryRecommendPackages(String number, String area, int type, double fee,
            List<?> usage, String current) {
        // fee is a double and is sent as its decimal text; usage goes as JSON array text and is
        // left out when null.
        return request("package/recommend", "number", number, "area", area, "type", type, "fee",
                fee, "usage", toJson(usage), "current", current);
    }

    /**
     * The packages of a kind ("net", "wlan") on offer in the area.
     */
    public String queryPackages(String number, String area, String kind) {
        return request("package/list", "number", number, "area", area, "kind", kind);
    }

    /**
     * A tariff's price information ({"pri":{...}}), found by code or name.
     */
    public String queryTariffInfo(String number, String area, String tariff) {
        return request("tariff/info", "number", number, "area", area, "tariff", tariff);
    }

    /**
     * The tariffs on offer in the area, grouped by brand ({"traiffs":{"qqt", "szx", "dgdd",
     * "four"}}).
     */
    public String fetchTariffs(String number, String area) {
        return request("tariff/list", "number", number, "area", area);
    }

    public String getTariffBrands(String number, String area) {
        return request("tariff/brands", "number", number, "area", area);
    }

    public String getCategoryList() {
        // Sends no parameters, only the endpoint path.
        return request("play/categories");
    }

    public String getDetailList(int categoryId) {
        // The category id goes under the name category.
        return request("play/list", "category", categoryId);
    }

    public String getDetail(int id) {
        return request("play/detail", "id", id);
    }

    /**
     * Discover items nearest to the location first.
     */
    public String fetchTariff(double latitude, double longitude) {
        // Both coordinates are sent as decimal text under lat and lon.
        return request("discover/list", "lat", latitude, "lon", longitude);
    }

    public String loadContent(int id) {
        return request("discover/content", "id", id);
    }

    /**
     * Analysis rules of a kind (0 net, 1 call, 2 sms): rows of wtype, value, msg, msg2, percent.
     */
    public String getAnalyseRules(int type) {
        return request("analyse/rules", "type", type);
    }

    /**
     * Apps to recommend to a user of the named apps.
     */
    public String getRecommendApps(List<?> appNames) {
        // A null list sends no apps parameter at all.
        return request("analyse/apps", "apps", toJson(appNames));
    }

    public String fetchBrandList(int limit) {
        return request("shop/brands", "limit", limit);
    }

    public String fetchRecommendList(int limit) {
        return request("shop/recommend", "limit", limit);
    }

    /**
     * Phones whose plan price is nearest to price.
     */
    public String fetchShopItems(Double price, int limit) {
        // price is a Double, so a null price sends only limit.
        return request("shop/items", "price", price, "limit", limit);
    }

    public String getShopList(Integer pageSize, Integer page, Integer sortType, Integer categoryId) {
        // All four are Integers, so any that are null are left out; sortType goes as sort and
        // categoryId as category.
        return request("shop/list", "pageSize", pageSize, "page", page, "sort", sortType,
                "category", categoryId);
    }

    public String getMobileDetail(int id) {
        return request("shop/detail", "id", id);
    }

    /**
     * Orders a phone: the price plan (priceId / priceName), colour, quantity, contract months
     * (phoneTime), phone type, the phone (mobileName / phoneId), price and where to deliver it.
     * The reply has success and msg.
     */
    public String postOrder(String imsi, Integer priceId, String priceName, Integer colorId,
            String colorName, Integer quantity, Integer phoneTime, String phoneType,
            String mobileName, Integer phoneId, Double price, String name, String phone,
            String address) {
        // Every boxed number and string that is null is left out, so the server receives only the
        // order fields that were given.
        return request("shop/order", "imsi", imsi, "priceId", priceId, "priceName", priceName,
                "colorId", colorId, "colorName", colorName, "quantity", quantity, "phoneTime",
                phoneTime, "phoneType", phoneType, "mobileName", mobileName, "phoneId", phoneId,
                "price", price, "name", name, "phone", phone, "address", address);
    }

    public String loadOrderDetail(int id) {
        return request("shop/orderDetail", "id", id);
    }

    public String queryRecords(String imsi) {
        return request("shop/records", "imsi", imsi);
    }

    /**
     * The subscriber's bill of a month (month 0-based, as Calendar gives it):
     * {"data":{"totalBill":...}}.
     */
    public String fetchBill(int year, int month, String imsi) {
        // year and month are passed on as given, with no shift of the month.
        return request("shop/bill", "year", year, "month", month, "imsi", imsi);
    }
}

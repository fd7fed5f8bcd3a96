/*
 * Queries a mobile account over SMS and handles the replies. Each query method first tries a reply
 * already stored for the current month, or an in-memory copy of a recent system-maintenance reply.
 * If neither can be used, it sends a command code to serviceNumber, and the pending request is
 * tracked in checkStartTimes by type. handleSms matches each incoming SMS by sender prefix and
 * marker phrases, parses it with BillTextParser, stores it through dataStore and pushes the result
 * to resultListeners. Subscribing, unsubscribing, point exchange and package change each keep one
 * pending request in a list plus timestamp maps, and have their own reply handler. startOptimize
 * runs a fixed queue of queries, and some completed replies advance it through continueOptimize.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnovia.MainActivity;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.QueryTimeoutTask;
import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.model.ApiResponse;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.NoticeInfo;
import com.ixrara.ixnovia.model.PagedItem;
import com.ixrara.ixnovia.model.RecordInfo;
import com.ixrara.ixnovia.model.ResultHolder;
import com.ixrara.ixnovia.model.ScheduleItem;
import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.TaskRecord;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsSmsChecker extends BaseSmsChecker {

    /**
     * Passed as the province tag to every dataStore.saveNotice call, so every reply saved here is
     * filed under the same tag that getProvinceCode returns.
     */
    private final String provinceTag = "gs";

    // 服务号码
    private final String serviceNumber = "10086";

    private final String operatorName = "甘肃移动";

    /**
     * True from startOptimize until continueOptimize runs out of steps or stopOptimize is called.
     * The parse branches in handleSms call continueOptimize only while it is set.
     */
    boolean optimizing;
    /**
     * Holds the optimization types still to run, with each key mapped to itself. SparseIntArray
     * keeps its keys sorted, so keyAt(0) is always the smallest remaining type, which gives the
     * order base, month bill, free usage, then business list.
     */
    SparseIntArray optimizeSteps;
    /**
     * Seeds optimizeSteps in startOptimize. Only these four values have a case in
     * continueOptimize's switch.
     */
    private int[] optimizeTypes = new int[]{0, 2, 4, 5};
    /**
     * The current ten-minute watchdog for an optimization run. startOptimize cancels it and
     * replaces it on every call.
     */
    private TimerTask optimizeTask = null;

    /**
     * The type constants serve as keys in checkStartTimes, serviceCodes, pendingPayloads and
     * outputCache, and as the notice type passed to dataStore. The literal 5 used in several
     * lookups below has the same value as TYPE_BIZ_LIST.
     */
    public final int TYPE_BASE = 0;
    public final int TYPE_ACCOUNT = 1;
    public final int TYPE_MONTH_BILL = 2;
    public final int TYPE_MONTH_SUMMARY = 3;
    public final int TYPE_FREE_USAGE = 4;
    public final int TYPE_BIZ_LIST = 5;
    public final int TYPE_SCORE = 6;
    public final int TYPE_CANCEL_BIZ = 7;
    public final int TYPE_EXCHANGE = 8;
    /**
     * Never used as a key in checkStartTimes. It only labels the subscription entry built by
     * getPendingChecks and the task status written by removeBizTask.
     */
    public final int TYPE_BIZ_TIMEOUT = 9;
    public final int TYPE_PLAN_CHANGE = 10;
    public final int TYPE_DETAIL_QUERY_EXIT = 11;

    // 查询指令 0基础信息 1帐户信息 2本月消费 3历史月账单 4套餐余量 5在用业务 6积分 11退出明细查询
    private SparseArray serviceCodes;

    /**
     * Unsubscribe timing is kept in two phases keyed by business title. unsubscribeTimes holds
     * when the list query was sent, and cancelTimes holds when the index reply was sent.
     * checkPendingUnsubscribe expires them after eleven and six minutes.
     */
    Map unsubscribeTimes;
    Map cancelTimes;
    /**
     * exchangeTimes maps an item title to its start time. exchangeNumbers maps the number the
     * exchange SMS went to, so that matchesExchangeNumber accepts replies from senders starting
     * with it.
     */
    Map exchangeTimes;
    Map exchangeNumbers;
    /**
     * bizTimes maps the key url_description_title to the time the subscription started. That same
     * time is the key of its timeout task in pendingMap. bizNumbers holds sender prefixes whose
     * replies go to handleSubscribeReply.
     */
    Map bizTimes;
    private Map bizNumbers;

    /**
     * Each list gains an entry only when it is empty, in unsubscribeBiz, subscribeBiz,
     * exchangeIntegral or changePackage. The reply handlers therefore look only at the first
     * element.
     */
    List cancelBizList = null;
    List subscribingBizList = null;
    List exchangeRecords;
    List ratePlanRecords;
    Map ratePlanTimes;

    /**
     * The last parsed balance reply and total-spend reply. The balance notification needs both, so
     * whichever branch of handleSms sees its reply second sends it.
     */
    private JSONObject accountInfo;
    private JSONObject monthBillInfo;
    private JSONObject bizInfo;
    /**
     * A business-list reply can arrive as two SMS. bizText holds the first segment and
     * bizSegmentCount counts the segments received, so the second can be parsed together with the
     * first. Both are reset when the list is complete and before every fresh list query.
     */
    int bizSegmentCount = 0;
    String bizText;

    private SparseArray tempSparse;
    private Map tempMap;
    private Boolean detailQueryExited;
    private BillTextParser parser = new BillTextParser();
    /**
     * Maps a type to "<year><month><day>#x<millis>#x<text>" for a billing-period maintenance
     * reply. tryCachedOutput replays it for a later query on the same day.
     */
    private SparseArray outputCache;

    /**
     * initCollections must run here, because every map, list and the command table stay null until
     * it does.
     */
    public GsSmsChecker(Context context) {
        super(context);
        initCollections();
    }

    /**
     * Returns the stored business records for the given level whose title does not appear in this
     * month's stored business-list reply. For example, records titled A and B against a reply
     * listing only B give [A]. When two records share a title, the later one replaces the earlier
     * in the map. The values come from a HashMap, so their order is not fixed. With no stored
     * reply, every record is returned.
     */
    @Override
    public List getUnsubscribableBizList(int level) {
        List localBizList = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        List storeList = dataStore.getBusinessRecords(imsi, level);
        Map bizMap = new HashMap();

        if(storeList!=null) {
            ContactInfo contactInfo = null;
            for(Iterator it = storeList.iterator(); it.hasNext(); ) {
                contactInfo = (ContactInfo)it.next();
                bizMap.put(contactInfo.getTitle(), contactInfo);
            }
        }

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);

        // The notice type 5 is the business-list reply type, so the names compared here come from
        // the same list that handleSms saves.
        NoticeInfo noticev = dataStore.getMonthNotice(year, month, 5, imsi);
        if(noticev!=null) {
            JSONObject bizInfo = parser.parseValueAddedServices(noticev.getContent());
            if(bizInfo!=null) {
                JSONArray bizArray = bizInfo.optJSONArray("bizs");
                if(bizArray!=null) {
                    for(int i = 0; i < bizArray.length(); i++) {
                        try {
                            JSONObject biz = (JSONObject) bizArray.getJSONObject(i);
                            String name = biz.optString("name");
                            // Only names that are present are removed, so a listed business with
                            // no matching record is ignored.
                            if(bizMap.get(name)!=null) {
                                bizMap.remove(biz.optString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        localBizList.addAll(bizMap.values());
        return localBizList;
    }

    /**
     * Fills the command table and creates every collection. Other methods dereference these
     * without null checks, so this must run before any of them.
     */
    private void initCollections() {
        serviceCodes = new SparseArray();
        serviceCodes.put(TYPE_BASE, "503001");
        serviceCodes.put(TYPE_MONTH_BILL, "HF");
        serviceCodes.put(TYPE_ACCOUNT, "102");
        serviceCodes.put(TYPE_FREE_USAGE, "105");
        serviceCodes.put(TYPE_BIZ_LIST, "0000");
        serviceCodes.put(TYPE_MONTH_SUMMARY, "HF");
        serviceCodes.put(TYPE_SCORE, "107001");
        serviceCodes.put(TYPE_DETAIL_QUERY_EXIT, "#");

        unsubscribeTimes = new HashMap();
        cancelTimes = new HashMap();
        exchangeTimes = new HashMap();
        exchangeNumbers = new HashMap();
        bizTimes = new HashMap();
        bizNumbers = new HashMap();

        subscribingBizList = new ArrayList();
        cancelBizList = new ArrayList();
        exchangeRecords = new ArrayList();
        tempSparse = new SparseArray();
        optimizeSteps = new SparseIntArray();
        ratePlanRecords = new ArrayList();
        ratePlanTimes = new HashMap();
        tempMap = new HashMap();

        outputCache = new SparseArray();
        // detailQueryExited starts as true and is set to true again when the exit reply arrives in
        // handleSms.
        detailQueryExited = true;
    }

    /**
     * Returns 2 when numberCityId is positive and differs from userCityId. For numbers starting
     * with "0", the same comparison is made. Returns 1 for 7-digit numbers or "12580", 1 for
     * positive numberCityId equal to userCityId, and 0 otherwise.
     */
    @Override
    public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
        int status = 1;
        if(numberCityId > 0) {
            if(numberCityId != userCityId) {
                status = 2;
            }
        } else if(number.startsWith("0")) {
            if(numberCityId != userCityId) {
                status = 2;
            }
        } else if(number.length() == 7 || number.equals("12580")) {
            status = 1;
        } else {
            status = 0;
        }
        return status;
    }

    @Override
    public String getProvinceCode() {
        return "gs";
    }

    /**
     * Rewrites a few known operator error texts into shorter display messages. Only levels 1, 5
     * and 6 with type 0 and a non-null message are affected, and any other input, null included,
     * is returned unchanged. Level 1 also replaces the month-start billing notice.
     */
    @Override
    public String normalizeError(int level, int type, String msg) {
        switch(level) {
            case 1:
                if(type == 0 && msg != null) {
                    if(msg.indexOf("很抱歉，目前系统正在出帐") != -1) {
                        msg = "已用话费及余额\n正进行月初出帐";
                    } else if(msg.indexOf("检查不到您的sim卡,") != -1) {
                        msg = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case 5:
                if(type == 0 && msg != null) {
                    if(msg.indexOf("检查不到您的sim卡,") != -1) {
                        msg = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case 6:
                if(type == 0 && msg != null) {
                    if(msg.indexOf("检查不到您的sim卡,") != -1) {
                        msg = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
        }
        return msg;
    }

    /**
     * Prefix match of the sender against every registered business number. An empty bizNumbers,
     * which is the state after finishTask or a timeout, never matches. For example, a key "123"
     * matches a sender "12345" but not "1234".
     */
    private boolean matchesBizNumber(String number) {
        boolean matched = false;

        for(String key : (Set<String>)bizNumbers.keySet()) {
            if(number.startsWith(key)) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     * Same prefix test as matchesBizNumber, applied to the numbers recorded by exchangeIntegral.
     * It lets exchange replies from a number other than serviceNumber through.
     */
    private boolean matchesExchangeNumber(String number) {
        boolean matched = false;

        for(String key : (Set<String>)exchangeNumbers.keySet()) {
            if(number.startsWith(key)) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     * Describes what this checker is still waiting for, as a list of maps with "type", "checkTime"
     * and an optional "param" holding the pending item's name. It returns null when the sender is
     * not a recognised operator, exchange or business sender. handleSms hands the list to
     * listeners for replies it could not parse.
     */
    @Override
    public List getPendingChecks(String number, String smsText) {
        List checks = null;

        // An operator or exchange number only counts while some query is pending. A registered
        // business number counts on its own, so subscription replies are recognised even when
        // checkStartTimes is empty.
        if((checkStartTimes.size() > 0 && (number.startsWith(serviceNumber)
                || matchesExchangeNumber(number)))
                || matchesBizNumber(number)) {
            checks = new ArrayList();
            int type;
            long checkTime;
            for(int i = 0; i < checkStartTimes.size(); i++) {
                Map check = new HashMap();
                type = checkStartTimes.keyAt(i);
                checkTime = (long)checkStartTimes.valueAt(i);
                check.put("type", type);
                check.put("checkTime", checkTime);
                switch(type) {
                    // The cancel, exchange and plan-change entries are added only when their
                    // record list is non-empty, and they carry the first record's name. Every
                    // other pending type is added without a parameter.
                    case TYPE_CANCEL_BIZ:
                        if(cancelBizList.size() > 0) {
                            ContactInfo bizInfo = (ContactInfo)cancelBizList.get(0);
                            check.put("param",bizInfo.getTitle());
                            checks.add(check);
                        }
                        break;

                    case TYPE_EXCHANGE:
                        if(exchangeRecords.size() > 0 && matchesExchangeNumber(number)) {
                            PagedItem exchangeRecord = (PagedItem)exchangeRecords.get(0);
                            check.put("param", exchangeRecord.getName());
                            checks.add(check);
                        }
                        break;
                    case TYPE_PLAN_CHANGE:
                        if(ratePlanRecords.size() > 0) {
                            RecordInfo rateRecord = (RecordInfo)ratePlanRecords.get(0);
                            check.put("param",rateRecord.getTitle());
                            checks.add(check);
                        }
                        break;

                    default:
                        checks.add(check);
                        break;
                }
            }

            // At most one subscription entry is emitted because of the break. It uses the first
            // subscribing business and whichever bizTimes value the iterator yields first.
            if(bizTimes.size() > 0 && matchesBizNumber(number)) {
                for(Iterator itv = bizTimes.values().iterator(); itv.hasNext(); ) {
                    checkTime = (long)itv.next();
                    Map check = new HashMap();
                    ContactInfo bizInfo = (ContactInfo)subscribingBizList.get(0);
                    check.put("type", TYPE_BIZ_TIMEOUT);
                    check.put("checkTime",checkTime);
                    check.put("param",bizInfo.getTitle());
                    checks.add(check);
                    break;
                }
            }
        }
        return checks;
    }

    /**
     * Dispatches one incoming SMS. The else-if chain lets only the first matching branch run, so
     * the order decides which pending request claims a reply that fits several. Each parse branch
     * saves the raw text, notifies listeners and clears the type from checkStartTimes. It clears
     * the type only on a non-null parse result, or on an exception together with reportError. A
     * null parse leaves the request pending. The return value tells the caller whether the SMS was
     * consumed.
     */
    @Override
    public boolean handleSms(String number, String text, int slotId) {
        boolean stored = false;
        boolean matchNumber = (checkStartTimes.size() > 0 && (number.startsWith(serviceNumber)
                || matchesExchangeNumber(number)))
                || matchesBizNumber(number);
        NoticeInfo notice = new NoticeInfo();
        notice.setContent(text);
        notice.setReceiveTime(new Date());

        // 短信来自于运营商发出
        if(matchNumber) {
            Log.e(MainActivity.TAG, "smsNumber=" + number + ",smsBody=" + text);
            Long timeout = -1L;
            Calendar calendar = Calendar.getInstance();
            int nowYear = calendar.get(Calendar.YEAR);
            int nowMonth = calendar.get(Calendar.MONTH);
            int nowDay = calendar.get(Calendar.DATE);

            // 判断总用费的标识
            StringBuffer startFlag = new StringBuffer("您");
            // Builds the marker that starts this month's total-spend reply. Calendar months are
            // zero-based, so month index 2 appends "03" and index 10 appends "11".
            startFlag.append(nowYear).append("年").
                    append(nowMonth < 9 ? "0" + (nowMonth + 1) : (nowMonth + 1)).
                    append("月共计消费");
            int type = 0;

            // 本月总消费
            if (((Long)checkStartTimes.get(TYPE_MONTH_BILL, Long.valueOf(-1L)))!= -1L
                    && text.indexOf(startFlag.toString()) != -1) {
                type = TYPE_MONTH_BILL;
                timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));
                // The request's start time, taken from checkStartTimes, goes to removeTask before
                // parsing, so this happens even when the parse then fails or returns null.
                removeTask(timeout, slotId);
                try {
                    monthBillInfo = parser.parseTotalSpend(text);
                    if(monthBillInfo != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, provinceTag, nowYear, nowMonth, nowDay,
                                type, text);
                        notifyFeeItems(monthBillInfo, new Date());
                        checkStartTimes.delete(type);
                        stored = true;
                        if(optimizing) {
                            continueOptimize(type);
                        }
                        outputCache.remove(type);

                        // The balance branch holds its notification back until a total spend is
                        // known. If the balance reply arrived first, its notification and its
                        // pending entry are finished here.
                        if(accountInfo != null) {
                            notifyAccountBalance(accountInfo, new Date());
                            checkStartTimes.delete(TYPE_ACCOUNT);
                            outputCache.remove(TYPE_ACCOUNT);
                        }
                    }

                } catch (Exception e) {
                    checkStartTimes.delete(type);
                    reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(), text);
                }
            } // 明细账单
            else if (((Long)checkStartTimes.get(TYPE_MONTH_SUMMARY, Long.valueOf(-1L))) != -1L
                    && ((text.indexOf("共计消费") != -1 && text.indexOf("明细费用信息为") != -1)
                    || text.indexOf("没有查询到该月的话单信息") != -1)) {
                type = TYPE_MONTH_SUMMARY;
                timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));

                removeTask(timeout, slotId);
                ApiResponse api = (ApiResponse) pendingPayloads.get(type);
                if(api != null) {
                    try {
                        // The payload month is zero-based, while the parser receives the one-based
                        // month. The notice is saved under the zero-based month with day 0.
                        JSONObject monthObject = parser.parseMonthlyBill(text, api.getYear(), api.getMonth() + 1);
                        if(monthObject != null) {
                            dataStore.saveNotice(iccid, imsi,
                                    deviceId, provinceTag,
                                    api.getYear(), api.getMonth(),
                                    0, type, text);
                            notifyMonthBill(monthObject, new Date());
                            checkStartTimes.delete(type);
                            pendingPayloads.delete(type);
                            stored = true;
                            outputCache.remove(type);

                        }
                    } catch (Exception e) {
                        checkStartTimes.delete(type);
                        reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(),
                                text, api.getYear(), api.getMonth() + 1);
                    }
                } else {
                    // Without the payload the reply cannot be dated, so the request is dropped
                    // without saving or notifying.
                    checkStartTimes.delete(type);
                }
            } // 账户余额
            else if (((Long)checkStartTimes.get(TYPE_ACCOUNT, Long.valueOf(-1L))) != -1L
                    && (text.indexOf("您目前的账户总余额") != -1 || text.indexOf("目前的账户欠费") != -1)) {
                type = TYPE_ACCOUNT;
                timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));

                removeTask(timeout, slotId);
                try {
                    // The balance reply is saved as soon as it parses. Sending the notification
                    // also needs a total spend, so without one TYPE_ACCOUNT stays pending and
                    // stored stays false until the month-bill branch runs.
                    accountInfo = parser.parseBalance(text);
                    if(accountInfo != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, provinceTag, nowYear, nowMonth,
                                nowDay, type, text);
                        // 如果没有总消费，从存储里取
                        if(monthBillInfo == null) {
                            // Falls back to this month's stored total-spend reply when none has
                            // been parsed in this session.
                            NoticeInfo billInfo = dataStore.getMonthNotice(nowYear, nowMonth,
                                    TYPE_MONTH_BILL, imsi);
                            if(billInfo != null) {
                                monthBillInfo = parser.parseTotalSpend(
                                        billInfo.getContent());
                            }
                        }
                        // 有总消费即可发通知
                        if(monthBillInfo != null) {
                            notifyAccountBalance(accountInfo, new Date());
                            checkStartTimes.delete(type);
                            stored = true;
                            outputCache.remove(type);

                        }
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(type);
                    reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(), text);
                }
            } // 账期基本信息
            else if(((Long)checkStartTimes.get(TYPE_BASE, Long.valueOf(-1L))) != -1L
                    && text.indexOf("订购的基础通讯业务如") != -1) {
                type = TYPE_BASE;
                timeout = (Long) checkStartTimes.get(type,Long.valueOf(-1L));
                removeTask(timeout, slotId);

                try {
                    JSONObject tariffInfo = parser.parseTariff(text);
                    if(tariffInfo != null) {
                        Log.e("base", "" + tariffInfo);
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceTag,
                                    nowYear, nowMonth, nowDay, type, text);
                        notifyTariff(tariffInfo, new Date());
                        checkStartTimes.delete(type);
                        stored = true;
                        if(optimizing) {
                            continueOptimize(type);
                        }
                    }

                } catch (Exception e) {
                    checkStartTimes.delete(type);
                    reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(), text);
                }
            } else if (((Long)checkStartTimes.get(TYPE_BIZ_LIST,
                    Long.valueOf(-1L))) != -1L && (text.indexOf("您未订购其他增值业务") != -1
                    || text.indexOf("您订购的套餐外包月增值业务有") != -1
                    || text.indexOf("您套餐内包含的包月增值业务有") != -1)) { // 已生效业务
                type = TYPE_BIZ_LIST;
                timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));

                removeTask(timeout, slotId);
                // 先累计
                bizSegmentCount++;
                String fullText;
                if(bizSegmentCount == 1 && TextUtils.isEmpty(bizText)) {
                    bizText = text;
                    fullText = text;
                } else if (bizSegmentCount == 2){
                    fullText = bizText + text;
                } else {
                    fullText = text;
                }

                try {
                    bizInfo = parser.parseValueAddedServices(fullText);
                    if(bizInfo != null) {
                        Log.e("biz", "" + bizInfo);
                        // handleBizList runs before saveNotice, so compareBizLists inside it reads
                        // the store before this reply has been written.
                        handleBizList(number, bizInfo, new Date());
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, provinceTag, nowYear, nowMonth,
                                nowDay, type, fullText);
                        stored = true;
                        // 第二段了，可以删除了；未订购其他增值业务的回复只有一段
                        if(bizSegmentCount == 2 || text.indexOf("您未订购其他增值业务") != -1) {
                            checkStartTimes.delete(type);
                            bizSegmentCount = 0;
                            bizText = null;
                            if(optimizing) {
                                continueOptimize(type);
                            }
                        }
                    }

                } catch (Exception e) {
                    checkStartTimes.delete(type);
                    reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(), fullText);
                }
                // Later steps in this call, including the unparsed-reply fallback, see the
                // combined text rather than only the last segment.
                text = fullText;
            } else if (((Long)checkStartTimes.get(TYPE_FREE_USAGE, // 套餐用量
                    Long.valueOf(-1L))) != -1L && (text.indexOf(
                    "截至目前您各类套餐使用情况如下") != -1 || text.indexOf(
                    "您现在没有可用") != -1 && text.indexOf("剩余资源") != -1)) {
                type = TYPE_FREE_USAGE;
                timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));

                removeTask(timeout, slotId);
                try {
                    JSONObject freeObject = parser.parseComboUsage(text);
                    if(freeObject != null) {
                        Log.e("free", "" + freeObject);
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, provinceTag, nowYear, nowMonth,
                                nowDay, type, text);
                        notifyFreeUsage(freeObject, new Date());
                        checkStartTimes.delete(type);
                        stored = true;
                        if(optimizing) {
                            continueOptimize(type);
                        }
                    }

                } catch (Exception e) {
                    checkStartTimes.delete(type);
                    reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(), text);
                }

            } // 积分
            else if (((Long)checkStartTimes.get(TYPE_SCORE, Long.valueOf(-1L)))
                    != -1L && (text.indexOf("可兑换的积分为") != -1 || text.indexOf("可兑换的M值为") != -1)) {
                type = TYPE_SCORE;
                timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));
                removeTask(timeout, slotId);
                try {
                    JSONObject scoreObject = parser.parseScore(text);
                    if(scoreObject != null) {
                        Log.e("integral", "" + scoreObject);
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, provinceTag, nowYear, nowMonth, nowDay,
                                type, text);
                        notifyScore(scoreObject, new Date());
                        checkStartTimes.delete(type);
                        stored = true;
                    }

                } catch (Exception e) {
                    checkStartTimes.delete(type);
                    reportError(e.fillInStackTrace(), type, timeout, new Date().getTime(), text);
                }
            } // 系统维护
            else if (checkStartTimes.size() > 0 && text.indexOf("很抱歉，目前系统") != -1) {
                type = -1;
                if(checkStartTimes.indexOfKey(TYPE_ACCOUNT) != -1) {
                    type = TYPE_ACCOUNT;
                } else if (checkStartTimes.indexOfKey(TYPE_MONTH_BILL) != -1) {
                    type = TYPE_MONTH_BILL;
                } else if (checkStartTimes.indexOfKey(TYPE_MONTH_SUMMARY) != -1) {
                    type = TYPE_MONTH_SUMMARY;
                    ApiResponse api = (ApiResponse) pendingPayloads.get(type);
                    if(api != null) {
                        // For a summary query the cache key uses the requested year and month plus
                        // one. queryMonthBill builds its lookup key the same way, by adding a
                        // month to the requested month.
                        nowYear = api.getYear();
                        nowMonth = api.getMonth() + 1;
                    }
                }

                if(type != -1) {
                    timeout = (Long) checkStartTimes.get(type, Long.valueOf(-1L));
                    removeTask(timeout, slotId);
                    checkStartTimes.delete(type);
                    stored = true;
                    notifyCallbacks(type, text);
                    // 出帐期间缓存该回复
                    if(text.indexOf("目前系统正在出帐") != -1) {
                        StringBuilder cached = new StringBuilder();
                        cached.append(nowYear).append(nowMonth).append(nowDay).
                                append("#x").append(System.currentTimeMillis()).
                                append("#x").append(text);
                        outputCache.put(type, cached.toString());
                    }
                }
            } // 明细通道
            else if(((Long)checkStartTimes.get(TYPE_DETAIL_QUERY_EXIT, Long.valueOf(-1L))) != -1L
                    && text.indexOf("现已退出明细费用查询功能") != -1 && text.indexOf("费用科目序号") != -1) {
                detailQueryExited = true;
                timeout = (Long) checkStartTimes.get(TYPE_DETAIL_QUERY_EXIT, Long.valueOf(-1L));
                removeTask(timeout, slotId);
                checkStartTimes.delete(TYPE_DETAIL_QUERY_EXIT);
                stored = true;
            } // 退订业务
            else if (((Long)checkStartTimes.get(TYPE_CANCEL_BIZ, Long.valueOf(-1L))) != -1L
                    && cancelBizList.size() > 0) {
                stored = handleCancelReply(number, text,
                        ((Long) checkStartTimes.get(TYPE_CANCEL_BIZ, Long.valueOf(-1L))),
                        slotId);
            } // 兑换回复
            else if (((Long) checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1L))) != -1L
                    && exchangeRecords.size() > 0 && matchesExchangeNumber(number)) {
                stored = handleExchangeReply(number, text,
                        ((Long) checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1L))),
                        slotId);
            } // 资费变更
            else if (((Long) checkStartTimes.get(TYPE_PLAN_CHANGE, Long.valueOf(-1L))) != -1L
                    && ratePlanRecords.size() > 0) {
                stored = handleRatePlanReply(number, text,
                        (Long) checkStartTimes.get(TYPE_PLAN_CHANGE, Long.valueOf(-1L)),
                        slotId);
            } // 业务订购回复
            else if (bizTimes.size() > 0 && (matchesBizNumber(number))
                    ) {
                stored = handleSubscribeReply(number, text, slotId);
            }

        }

        // 未处理且发送者是运营商时
        if(!stored && (number.startsWith(serviceNumber) || matchesExchangeNumber(number))) {
            long startTime = 0;
            for(int i = 0; i < sentTimes.size(); i++) {
                Long item = (Long) sentTimes.valueAt(i);
                if(item != null && item > startTime) {
                    startTime = item;
                }
            }

            // 最近3分钟内发起过
            if(startTime != 0 && (System.currentTimeMillis() - startTime) < 1000 * 60 * 3) {
                List checks = getPendingChecks(number, text);
                if(checks != null && checks.size() > 0 &&
                        resultListeners != null && resultListeners.size() > 0) {
                    for(ResultListener listener : (List<ResultListener>) resultListeners) {
                        listener.onSmsRecordsLoaded(number, text, checks);
                    }
                }

                stored = true;
            }
        }

        return stored;
    }

    /**
     * checkMonth is zero-based. A stored summary for that month is used whatever its age, and
     * otherwise the command prefix plus year and two-digit month is sent, followed by the
     * detail-exit code. For example, month index 8 appends "09". The ApiResponse payload is what
     * lets handleSms date the reply.
     */
    @Override
    public void queryMonthBill(int checkYear, int checkMonth, long cacheTimes) {
        boolean found = true;
        Calendar target = Calendar.getInstance();
        target.set(Calendar.YEAR, checkYear);
        target.set(Calendar.MONTH, checkMonth);
        // The cache lookup uses the month after the requested one, matching how the maintenance
        // branch of handleSms builds the key from the payload month plus one.
        target.add(Calendar.MONTH, 1);

        if(!tryCachedOutput(TYPE_MONTH_SUMMARY, target.get(Calendar.YEAR),
                target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH))) {

            NoticeInfo notice = dataStore.getMonthNotice(checkYear, checkMonth,
                    TYPE_MONTH_SUMMARY, imsi);
            if(notice != null) {
                JSONObject monthObject = parser.parseMonthlyBill(notice.getContent(), checkYear, checkMonth + 1);
                if(monthObject != null) {
                    notifyMonthBill(monthObject, notice.getReceiveTime());
                } else {
                    found = false;
                }

            } else {
                found = false;
            }

            if(!found) {
                StringBuilder sms = new StringBuilder((String)serviceCodes.get(TYPE_MONTH_SUMMARY));
                sms.append(checkYear).append(checkMonth + 1 < 10 ? "0" + (checkMonth + 1) : (checkMonth + 1));
                ApiResponse api = new ApiResponse();
                api.setYear(checkYear);
                api.setMonth(checkMonth);
                sendSms(serviceNumber, sms.toString(), TYPE_MONTH_SUMMARY, api, cacheTimes);
                sendSms(serviceNumber, (String)serviceCodes.get(TYPE_DETAIL_QUERY_EXIT), TYPE_DETAIL_QUERY_EXIT, null, cacheTimes);
            }
        }

    }

    /**
     * A period of 0 accepts any stored base reply from this month. Otherwise the reply must be
     * younger than period milliseconds.
     */
    @Override
    public void queryBaseInfo(long period, long timeoutMilles) {
        boolean found = true;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                TYPE_BASE, this.imsi);
        if(notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime()) < period || period == 0)) {
            JSONObject tariffInfo = parser.parseTariff(notice.getContent());
            if(tariffInfo != null) {
                notifyTariff(tariffInfo, notice.getReceiveTime());
                // When the answer comes from storage no SMS reply will arrive, so the optimization
                // step is advanced here instead of in handleSms.
                if(optimizing && optimizeSteps.indexOfKey(TYPE_BASE) >= 0) {
                    continueOptimize(TYPE_BASE);
                }
            } else {
                found = false;
            }
        } else {
            found = false;
        }

        if(!found) {
            sendSms(serviceNumber, (String)serviceCodes.get(TYPE_BASE), TYPE_BASE, null, timeoutMilles);
        }
    }

    /**
     * Sends the base plan fields to onBizUpdated. optString gives an empty string for any field
     * the parser did not fill.
     */
    private void notifyTariff(JSONObject tariffInfo, Date date) {
        if(tariffInfo != null && resultListeners != null && resultListeners.size() > 0) {
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onBizUpdated("甘肃移动", tariffInfo.optString("baseName"),
                        tariffInfo.optString("tariffName"), tariffInfo.optString("tariffInfo"), date);
            }
        }
    }

    /**
     * A period of 0 or over one minute first tries to replay a cached maintenance reply, and a
     * replay ends the call. A shorter, non-zero period skips that cache. Otherwise the stored
     * balance and total-spend replies are reused only when both exist and the balance reply is
     * younger than period, or period is 0.
     */
    @Override
    public void queryBalance(long period, long timeoutMilles) {
        boolean fromCache = false;
        Calendar target = Calendar.getInstance();
        int targetYear = target.get(Calendar.YEAR);
        int targetMonth = target.get(Calendar.MONTH);
        int day = target.get(Calendar.DAY_OF_MONTH);
        // 大于1分钟
        if(period > 1000 * 60 || period == 0) {
            fromCache = !tryCachedOutput(TYPE_ACCOUNT, targetYear, targetMonth, day);
        }else {
            fromCache = true;
        }
        long now = System.currentTimeMillis();

        if(fromCache) {
            NoticeInfo accountNotice = dataStore.getMonthNotice(
                    targetYear, targetMonth,
                    TYPE_ACCOUNT, imsi);
            NoticeInfo billNotice = dataStore.getMonthNotice(
                    targetYear, targetMonth,
                    TYPE_MONTH_BILL, imsi);
            if(accountNotice != null && billNotice != null && (
                    (now - accountNotice.getReceiveTime().getTime()) < period
                            || period == 0)) {
                accountInfo = parser.parseBalance(accountNotice.getContent());
                monthBillInfo = parser.parseTotalSpend(billNotice.getContent());
                if(accountInfo != null) {
                    if(monthBillInfo != null) {
                        notifyAccountBalance(accountInfo, accountNotice.getReceiveTime());
                    } else {
                        // The balance reply parsed but the total spend did not, so only the
                        // month-bill command and the detail-exit code are sent. The balance is
                        // notified once handleSms parses the bill.
                        StringBuilder sms = new StringBuilder((String)serviceCodes.get(TYPE_MONTH_BILL));
                        sms.append(targetYear).append(targetMonth + 1 < 10 ? "0" + (targetMonth + 1) : (targetMonth + 1));
                        sendSms(serviceNumber, sms.toString(),
                                TYPE_MONTH_BILL, null, timeoutMilles);
                        sendSms(serviceNumber, (String)serviceCodes.get(TYPE_DETAIL_QUERY_EXIT),
                                TYPE_DETAIL_QUERY_EXIT, null, timeoutMilles);
                    }

                } else {
                    sendSms(serviceNumber, (String)serviceCodes.get(TYPE_ACCOUNT), TYPE_ACCOUNT, null, timeoutMilles);
                }
            } else {
                // When the stored data cannot be used, the balance command is sent if the balance
                // reply is missing or if the bill reply exists. The bill command is sent if the
                // bill reply is missing. For example, a stale balance with a stored bill sends
                // only the balance command, and neither stored sends both.
                if(accountNotice == null || billNotice != null) {
                    sendSms(serviceNumber, (String)serviceCodes.get(TYPE_ACCOUNT), TYPE_ACCOUNT, null, timeoutMilles);
                }
                if(billNotice == null) {
                    StringBuilder sms = new StringBuilder((String)serviceCodes.get(TYPE_MONTH_BILL));
                    sms.append(targetYear).append(targetMonth + 1 < 10 ? "0" + (targetMonth + 1) : (targetMonth + 1));
                    sendSms(serviceNumber, sms.toString(),
                            TYPE_MONTH_BILL, null, timeoutMilles);
                    sendSms(serviceNumber, (String)serviceCodes.get(TYPE_DETAIL_QUERY_EXIT),
                            TYPE_DETAIL_QUERY_EXIT, null, timeoutMilles);
                }
            }
        }


    }

    /**
     * Turns the balance items into name and value holders and calls onNetUsageUpdated with the
     * month total and the balance. The total is read from the monthBillInfo field, not from a
     * parameter, and every caller checks that field for non-null first.
     */
    private void notifyAccountBalance(JSONObject accountInfo, Date date) {
        if(accountInfo != null && resultListeners != null && resultListeners.size() > 0) {
            List holderList = new ArrayList();
            JSONArray array = accountInfo.optJSONArray("items");
            if(array != null && array.length() > 0) {
                for(int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject itemObject = (JSONObject)array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(itemObject.optString("name"));
                        holder.setValue((Object) itemObject.optString("value"));
                        holderList.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onNetUsageUpdated(Double.valueOf(monthBillInfo.optDouble("total")).doubleValue(),
                    accountInfo.optDouble("balance"), holderList, date);
            }
        }
    }

    /**
     * Same cache rules as queryBalance, but for the total-spend reply alone. When nothing usable
     * is stored, the month-bill command with year and two-digit month is sent together with the
     * detail-exit code.
     */
    @Override
    public void queryBill(long period, long timeoutMilles) {
        boolean fromCache = false;
        Calendar target = Calendar.getInstance();
        int targetYear = target.get(Calendar.YEAR);
        int targetMonth = target.get(Calendar.MONTH);
        int day = target.get(Calendar.DAY_OF_MONTH);
        // 大于1分钟
        if(period > 1000 * 60 || period == 0) {
            fromCache = !tryCachedOutput(TYPE_MONTH_BILL, targetYear, targetMonth, day);
        } else {
            fromCache = true;
        }

        long now = System.currentTimeMillis();

        if(fromCache) {
            boolean found = false;

            NoticeInfo notice = dataStore.getMonthNotice(
                    targetYear, targetMonth,
                    TYPE_MONTH_BILL, imsi);
            if(notice != null && (
                    (now - notice.getReceiveTime().getTime()) < period
                            || period == 0)) {
                JSONObject monthObject = parser.parseTotalSpend(notice.getContent());
                if(monthObject != null) {
                    found = true;
                    notifyFeeItems(monthObject, notice.getReceiveTime());
                }
            }

            if(!found) {
                StringBuilder sms = new StringBuilder((String)serviceCodes.get(TYPE_MONTH_BILL));
                sms.append(targetYear).append(targetMonth + 1 < 10 ? "0" + (targetMonth + 1) : (targetMonth + 1));
                sendSms(serviceNumber, sms.toString(),
                        TYPE_MONTH_BILL, null, timeoutMilles);
                sendSms(serviceNumber, (String)serviceCodes.get(TYPE_DETAIL_QUERY_EXIT),
                        TYPE_DETAIL_QUERY_EXIT, null, timeoutMilles);
            }
        }
    }

    /**
     * Converts the total-spend items into holders and passes them, with the total, to
     * onAccountUpdated. Items that fail to read are skipped.
     */
    private void notifyFeeItems(JSONObject monthObject, Date date) {
        if(monthObject != null && resultListeners != null && resultListeners.size() > 0) {
            List holderList = new ArrayList();

            JSONArray array = monthObject.optJSONArray("items");
            if(array != null && array.length() > 0) {
                for(int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject itemObject = (JSONObject)array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(itemObject.optString("name"));
                        holder.setValue((Object) itemObject.optString("value"));
                        holderList.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onAccountUpdated(monthObject.optDouble("total"), holderList, date);
            }
        }
    }

    /**
     * The first holder always carries the month total, and the itemised fees follow. A non-empty
     * "errmsg" from the parser is sent to onBalanceUpdated with code 3 instead of the detail
     * callback.
     */
    private void notifyMonthBill(JSONObject monthObject, Date date) {
        if(monthObject != null && resultListeners != null && resultListeners.size() > 0) {
            List holderList = new ArrayList();

            ResultHolder holder = new ResultHolder();
            holder.setName("月总消费");
            holder.setValue(Double.valueOf(monthObject.optDouble("total")));
            holderList.add(holder);

            JSONArray array = monthObject.optJSONArray("items");
            if(array != null && array.length() > 0) {
                for(int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject itemObject = (JSONObject)array.getJSONObject(i);
                        holder = new ResultHolder();
                        holder.setName(itemObject.optString("name"));
                        holder.setValue((Object) itemObject.optString("value"));
                        holderList.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                String errmsg = monthObject.optString("errmsg");
                if(errmsg == null || errmsg.length() == 0) {
                    listener.onCallDetailsUpdated(monthObject.optInt("year_int"),
                            monthObject.optInt("month_int"), holderList, date);
                } else {
                    listener.onBalanceUpdated(3, monthObject.optString("errmsg"));
                }
            }
        }
    }

    /**
     * Unlike queryBaseInfo, a period of 0 never accepts the stored reply, because the elapsed time
     * is never below 0. That case always sends the command.
     */
    @Override
    public void queryFreeUsage(long period, long timeoutMilles) {
        boolean found = true;

        Calendar calendar = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                TYPE_FREE_USAGE, this.imsi);
        if(notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime()) < period) {
            JSONObject freeObject = parser.parseComboUsage(notice.getContent());
            if(freeObject != null) {
                notifyFreeUsage(freeObject, notice.getReceiveTime());
            } else {
                found = false;
            }
        } else {
            found = false;
        }

        if(!found) {
            sendSms(serviceNumber, (String)serviceCodes.get(TYPE_FREE_USAGE),
                    TYPE_FREE_USAGE, null, timeoutMilles);
        }
    }

    /**
     * Builds a map with up to four keys: "net", "wlan", "call" and "sms". Data is included when
     * its used or remaining amount is above zero. The other three are included only when their
     * total is above zero. Listeners receive the map through onIntegralUpdated even when it is
     * empty.
     */
    private void notifyFreeUsage(JSONObject freeObject, Date date) {
        if(freeObject != null && resultListeners != null && resultListeners.size() > 0) {
            Map comboMap = new HashMap();

            double netTotal = freeObject.optDouble("netUse");
            double netLeft = freeObject.optDouble("netLave");
            if(netTotal > 0 || netLeft > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("数据流量");
                statisticsItem.setUsed(Double.valueOf(netTotal));
                statisticsItem.setRemaining(Double.valueOf(netLeft));

                // 不为空
                JSONArray array = freeObject.optJSONArray("netList");
                if(array != null && array.length() > 0) {
                    List usageList = new ArrayList();
                    for(int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem itemUsage = new StatisticsItem();
                            itemUsage.setName(array.getJSONObject(i).optString("name"));
                            itemUsage.setTotal(Double.valueOf(array.getJSONObject(i).optDouble("netTotal")));
                            itemUsage.setUsed(Double.valueOf(array.getJSONObject(i).optDouble("netUse")));
                            itemUsage.setRemaining(Double.valueOf(array.getJSONObject(i).optDouble("netLave")));
                            itemUsage.setAttribute((Object) array.getJSONObject(i).optString("attr"));
                            usageList.add(itemUsage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(usageList);
                }
                comboMap.put("net", statisticsItem);
            }

            int wlanTotal = freeObject.optInt("wlanTotal");
            if(wlanTotal > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName(freeObject.optString("name"));
                statisticsItem.setTotal(Integer.valueOf(wlanTotal));
                statisticsItem.setUsed(Integer.valueOf(freeObject.optInt("wlanUse")));
                statisticsItem.setRemaining(Integer.valueOf(freeObject.optInt("wlanLave")));

                JSONArray array = freeObject.optJSONArray("wlanList");
                if(array != null && array.length() > 0) {
                    List usageList = new ArrayList();
                    for(int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem itemUsage = new StatisticsItem();
                            itemUsage.setName(array.getJSONObject(i).optString("name"));
                            itemUsage.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("wlanTotal")));
                            itemUsage.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("wlanUse")));
                            itemUsage.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("wlanLave")));
                            // Sub-items without a unit are reported in the default unit given
                            // here.
                            itemUsage.setUnit(array.getJSONObject(i).optString("wlanUnit", "分钟"));
                            usageList.add(itemUsage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(usageList);
                }
                comboMap.put("wlan", statisticsItem);
            }

            int callTotal = freeObject.optInt("callTotal");
            if(callTotal > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("总通话时长");
                statisticsItem.setTotal(Integer.valueOf(callTotal));
                statisticsItem.setUsed(Integer.valueOf(freeObject.optInt("callUse")));
                statisticsItem.setRemaining(Integer.valueOf(freeObject.optInt("callLave")));

                JSONArray array = freeObject.optJSONArray("callList");
                if(array != null && array.length() > 0) {
                    List usageList = new ArrayList();
                    for(int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem itemUsage = new StatisticsItem();
                            itemUsage.setName(array.getJSONObject(i).optString("name"));
                            itemUsage.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("callTotal")));
                            itemUsage.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("callUse")));
                            itemUsage.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("callLave")));
                            usageList.add(itemUsage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(usageList);
                }
                comboMap.put("call", statisticsItem);
            }

            int smsTotal = freeObject.optInt("smsTotal");
            if(smsTotal > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("免费短信条数");
                statisticsItem.setTotal(Integer.valueOf(smsTotal));
                statisticsItem.setUsed(Integer.valueOf(freeObject.optInt("smsUse")));
                statisticsItem.setRemaining(Integer.valueOf(freeObject.optInt("smsLave")));

                JSONArray array = freeObject.optJSONArray("smsList");
                if(array != null && array.length() > 0) {
                    List usageList = new ArrayList();
                    for(int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem itemUsage = new StatisticsItem();
                            itemUsage.setName(array.getJSONObject(i).optString("name"));
                            itemUsage.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("smsTotal")));
                            itemUsage.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("smsUse")));
                            itemUsage.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("smsLave")));
                            usageList.add(itemUsage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(usageList);
                }
                comboMap.put("sms", statisticsItem);
            }
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onIntegralUpdated(comboMap, date);
            }
        }
    }

    /**
     * The stored business list is reused only when younger than period, so 0 always queries.
     * Before sending, the segment state is reset so a stale first half cannot be joined to the new
     * reply. A QueryTimeoutTask is attached to the request.
     */
    @Override
    public void queryBizList(long period, long timeoutMilles) {
        boolean found = true;

        Calendar calendar = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                TYPE_BIZ_LIST, this.imsi);
        if(notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime()) < period) {
            JSONObject bizObject = parser.parseValueAddedServices(notice.getContent());
            if(bizObject != null) {
                handleBizList(null, bizObject, notice.getReceiveTime());
            } else {
                found = false;
            }
        } else {
            found = false;
        }

        if(!found) {
            bizSegmentCount = 0;
            bizText = null;
            sendSmsWithTask(serviceNumber, (String)serviceCodes.get(TYPE_BIZ_LIST),
                    TYPE_BIZ_LIST, null,
                    new QueryTimeoutTask(this, TYPE_BIZ_LIST), timeoutMilles);
        }
    }

    /**
     * Converts the parsed businesses to holders for onCallUsageUpdated, together with the added
     * and removed lists from compareBizLists. smsNumber is null for stored data, which keeps the
     * unsubscribe step below limited to live replies.
     */
    private void handleBizList(String smsNumber, JSONObject bizObject, Date date) {
        List bizList = new ArrayList();
        int total = bizObject.optInt("total");
        int free = bizObject.optInt("free");

        JSONArray array = bizObject.optJSONArray("bizs");
        if(array != null) {
            for(int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = (JSONObject)array.getJSONObject(i);
                    ResultHolder holder = new ResultHolder();
                    int index = object.optInt("index",0);
                    holder.setName(object.optString("name"));
                    holder.setValue(Double.valueOf(object.optDouble("value", 0)));
                    bizList.add(holder);
                    // The second phase of an unsubscribe. When a listed business matches the
                    // pending cancel target, its index is sent back to the same sender with a
                    // five-minute timeout. Names are compared with "*" removed on both sides, and
                    // the holder's name is changed in place.
                    if(smsNumber != null && cancelBizList.size() > 0 && index > 0) { // 目标退订业务序号
                        for(int j = 0; j < cancelBizList.size(); j++) {
                            ContactInfo ci = (ContactInfo)cancelBizList.get(j);
                            if(ci == null) {
                                continue;
                            }
                            String targetName = ci.getTitle().replace("*","");
                            if(holder.getName() != null) {
                                holder.setName(holder.getName().replace("*", ""));
                            }
                            // 同一业务，回复序号退订
                            if(targetName.equals(holder.getName()) && !cancelTimes.containsKey(ci.getTitle())) {
                                unsubscribeTimes.remove(ci.getTitle());
                                cancelTimes.put(ci.getTitle(), System.currentTimeMillis());
                                ci.setRank(dataStore.insertBusinessRecord(deviceId, imsi, ci.getTitle(),
                                        ci.getLevel(), 2, -1, -1, -1));
                                // 发业务取消指令
                                sendSmsWithTask(smsNumber, Integer.toString(index), TYPE_CANCEL_BIZ,
                                        null,
                                        new UnsubscribeTimeout(this,
                                                TYPE_CANCEL_BIZ,
                                                targetName),
                                        // 5分钟超时
                                        1000 * 60 * 5);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A reply with no business array clears both unsubscribe timing maps.
            if(!unsubscribeTimes.isEmpty()) {
                unsubscribeTimes.clear();
            }

            if(!cancelTimes.isEmpty()) {
                cancelTimes.clear();
            }
        }
        List tempCancels = new ArrayList();
        List tempAdds = new ArrayList();
        // 比对
        compareBizLists(bizList, tempCancels, tempAdds);
        for(ResultListener listener : (List<ResultListener>) resultListeners) {
            listener.onCallUsageUpdated(total, free, bizList, date,
                    tempCancels, tempAdds);
        }

    }

    /**
     * Fills removedBizList and addedBizList with single-key maps of name to the stored list's
     * value, and an added name the value it has in the new list. New
     * holders are flagged true. Nothing is filled when there is no stored list for this month.
     */
    private void compareBizLists(List localBizList, List removedBizList, List addedBizList) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);

        NoticeInfo notice = dataStore.getMonthNotice(year, month, 5, imsi);
        if(notice != null) {
            JSONObject bizJsonObj = parser.parseValueAddedServices(notice.getContent());
            if(bizJsonObj != null) {
                Map lastBizMap = new HashMap();
                JSONArray bizArray = bizJsonObj.optJSONArray("bizs");
                JSONObject biz;
                if(bizArray != null && bizArray.length() > 0) {
                    for(int i = 0; i < bizArray.length(); i++) {
                        try {
                            biz = (JSONObject)bizArray.getJSONObject(i);
                            lastBizMap.put(biz.optString("name"), biz.optString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Map localBizMap = new HashMap();
                Map newBizMap = new HashMap();
                if(localBizList != null && localBizList.size() > 0) {
                    for(Iterator it = localBizList.iterator(); it.hasNext(); ) {
                        ResultHolder holder = (ResultHolder)it.next();
                        String bizName = holder.getName();
                        if(bizName != null) {
                            // Values are stringified only to be reported. Whether a business
                            // counts as added or removed depends only on its name being present.
                            localBizMap.put(bizName, "" + holder.getValue());
                            if(lastBizMap.get(bizName) == null) {
                                holder.setFlag(Boolean.valueOf(true));
                                newBizMap.put(bizName, localBizMap.get(bizName));
                                addedBizList.add(newBizMap);
                                // A fresh map is started after each add, so every entry in the
                                // result lists is a single-key map.
                                newBizMap = new HashMap();
                            }
                        }
                    }
                }

                for(String bizName : (Set<String>)lastBizMap.keySet()) {
                    if(localBizMap.get(bizName) == null) {
                        newBizMap.put(bizName, lastBizMap.get(bizName));
                        removedBizList.add(newBizMap);
                        newBizMap = new HashMap();
                    }
                }
            }
        }
    }

    /**
     * A period of 0 accepts any stored score reply from this month. Otherwise the command is sent
     * whenever the stored reply is missing, too old or unparsable.
     */
    @Override
    public void queryIntegral(long period, long timeoutMilles) {
        boolean found = false;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                TYPE_SCORE, this.imsi);
        if(notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime()) < period || period == 0)) {
            JSONObject scoreObject = parser.parseScore(notice.getContent());
            if(scoreObject != null) {
                found = true;
                notifyScore(scoreObject, notice.getReceiveTime());
            }
        }

        if(!found) {
            sendSms(serviceNumber, (String)serviceCodes.get(TYPE_SCORE),
                    TYPE_SCORE, null, timeoutMilles);
        }
    }

    /**
     * Sends only the "score" value, which optInt reads as 0 when absent. Callers check scoreObject
     * for non-null before calling.
     */
    private void notifyScore(JSONObject scoreObject, Date date) {
        int score = scoreObject.optInt("score");
        if(resultListeners != null && resultListeners.size() > 0) {
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onMessageCountUpdated(score);
            }
        }
    }

    /**
     * Only one subscription at a time. The record key is url_description_title, and
     * rejectIfSubscribing and finishTask rebuild it the same way, so all three must agree.
     */
    @Override
    public synchronized void subscribeBiz(ContactInfo bizInfo, String smsNumber, long timeoutMilles) {
        Log.e("CheckSmsGsImpl", bizInfo.getTitle() + "," + bizInfo.getUrl() + "," + bizInfo.getDescription() + "," + bizInfo.getLevel());
        if(subscribingBizList.size() == 0) {
            subscribingBizList.add(bizInfo);
            StringBuffer buffer = new StringBuffer(bizInfo.getUrl());
            buffer.append("_").append(bizInfo.getDescription()).append("_").append(bizInfo.getTitle());

            long curTime = System.currentTimeMillis();
            // 业务发送记录
            String bizKey = buffer.toString();
            bizTimes.put(buffer.toString(), curTime);
            // The description and the website are recorded as sender prefixes, so replies from
            // those numbers are routed to handleSubscribeReply. finishTask clears them all.
            bizNumbers.put(bizInfo.getDescription(), curTime);
            if(bizInfo.getWebsite() != null && bizInfo.getWebsite().length()>0) {
                bizNumbers.put(bizInfo.getWebsite(), curTime);
            }
            // The timeout message is prepared now and handed to the timeout task. A status-1
            // request with a phone number gets the wording that names the number.
            StringBuilder result = new StringBuilder();
            if(bizInfo.getStatus() == 1 && bizInfo.getPhone() != null && bizInfo.getPhone().length() >0) {
                result.append("尊敬的").append(bizInfo.getPhone()).append("客户，您好！您申请开通")
                        .append(bizInfo.getTitle()).
                        append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            } else {
                result.append("尊敬的客户，您好！您申请开通").append(bizInfo.getTitle()).
                        append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }

            // The task is stored in pendingMap under curTime, the same value kept in bizTimes.
            // That is how removeBizTask finds and cancels it from the key alone.
            BusinessTimeoutTask task = new BusinessTimeoutTask(this, bizKey, bizInfo, result);
            pendingMap.put(curTime, task);
            timer.schedule(task, timeoutMilles);

            // The business record is inserted before sending, and its id is kept as rank.
            // finishTask and checkPendingBiz update the record's status through rank.
            bizInfo.setRank(dataStore.insertBusinessRecord(deviceId, this.imsi, bizInfo.getTitle(),
                    bizInfo.getLevel(), bizInfo.getPriority(),
                    -1, bizInfo.getTotal(), bizInfo.getWeight()));

            // Status 0 sends the business's url text directly to serviceNumber and tells listeners
            // the request is under way. Any other status hands the work to OpenServiceThread with
            // the caller's number.
            if(bizInfo.getStatus() == 0) {
                SmsManager.getDefault().sendTextMessage(serviceNumber,
                        null, bizInfo.getUrl(),
                        null, null);
                if(resultListeners != null && resultListeners.size() > 0) {
                    for(ResultListener listener : (List<ResultListener>) resultListeners) {
                        listener.onOrderResult(bizInfo, "温馨提示",
                                "尊敬的客户！系统已为您提交开通" + bizInfo.getTitle()+
                                        "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",
                                false);
                    }
                }
            } else {
                new OpenServiceThread(this, smsNumber, bizInfo).start();
            }

        } else {
            // 如果存在申请过的业务记录
            ContactInfo ci = (ContactInfo)subscribingBizList.get(0);
            if(resultListeners != null && resultListeners.size() > 0) {
                for(ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onOrderResult(bizInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + ci.getTitle() +
                                    "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }
    }

    /**
     * Compares the title, trimmed and without "*", against the names in this month's stored
     * business list, cleaned the same way. It returns false when there is no title, no stored list
     * or no match.
     */
    @Override
    public boolean isBizActive(String title) {
        boolean active = false;

        if (title != null) {
            title = title.trim().replace("*", "");
            // 查存储表
            Calendar calendar = Calendar.getInstance();
            NoticeInfo notice = dataStore.getMonthNotice(
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    TYPE_BIZ_LIST, this.imsi);
            if(notice != null) {
                JSONObject bizObject = parser.parseValueAddedServices(notice.getContent());
                if(bizObject != null) {
                    JSONArray array = bizObject.optJSONArray("bizs");
                    if(array != null) {
                        for(int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject object = (JSONObject)array.getJSONObject(i);
                                String target = object.optString("name").trim().replace("*", "");
                                if(title.equals(target)) {
                                    active = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return active;
    }

    /**
     * Returns this month's stored business names, trimmed and without "*", skipping empty names.
     * One unreadable entry ends the loop, because the try encloses all of it.
     */
    @Override
    public List getOpenedBizNames() {
        List provinceList = new ArrayList();
        // 查存储表
        Calendar calendar = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                TYPE_BIZ_LIST, this.imsi);
        if(notice != null) {
            JSONObject bizObject = parser.parseValueAddedServices(notice.getContent());
            if(bizObject != null) {
                JSONArray array = bizObject.optJSONArray("bizs");
                if(array != null && array.length() > 0) {
                    try {
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject biz = (JSONObject)array.getJSONObject(i);
                            if(biz != null) {
                                String name = biz.optString("name");
                                if(!DownloadUtils.isEmpty(name)) {
                                    provinceList.add(name.trim().replace("*", ""));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return provinceList;
    }

    /**
     * Decides whether to suggest a data top-up. The result is null when there is no stored usage
     * reply this month or when enough general data remains. paid starts as this device's counted
     * bytes for the month, including extra bytes, and is compared with the operator's megabyte
     * figures from calcNetUsage.
     */
    @Override
    public List getFlowSuggestions() {
        List usageList = null;
        Calendar target = Calendar.getInstance();
        int nowYear = target.get(Calendar.YEAR);
        int nowMonth = target.get(Calendar.MONTH);
        long paid = 0;
        UsageStatistics stat = getMonthStatistics(nowYear, nowMonth, true);
        if(stat != null) {
            paid = stat.getReceivedBytes() + stat.getSentBytes() + stat.getExtraBytes();
        }

        NoticeInfo notice = dataStore.getMonthNotice(nowYear, nowMonth, TYPE_FREE_USAGE, imsi);
        if(notice != null && notice.getContent() != null) {
            Map statMap = calcNetUsage(notice.getContent());
            double netTotal = (double)statMap.get("total");
            double dataApply = (double)statMap.get("use");
            double dataDay = (double)statMap.get("totalTd");
            double applyDay = (double)statMap.get("useTd");

            // 运营商已用流量与本机统计相差8M以上
            if(paid - (long)(dataApply * 1024 * 1024) > 1024 * 1024 * 8) {
                target.setTime(notice.getReceiveTime());
                stat = dataStore.getUsageSince(imsi, nowYear, nowMonth, target.get(Calendar.DAY_OF_MONTH),
                        target.get(Calendar.HOUR_OF_DAY));
                if(stat != null) {
                    stat.setExtraBytes(getFreeQuota(nowYear, nowMonth, 0));
                    paid = (long)(dataApply * 1024 * 1024) + stat.getReceivedBytes() + stat.getSentBytes() + stat.getExtraBytes();
                }
            }
            // Night and TD usage are taken off paid, because calcNetUsage already removed their
            // allowances from the general total.
            Double applyNight = (Double) statMap.get("useNight");
            if(applyNight > 0) {
                paid -= (long)(applyNight * 1024 * 1024);
            }

            if(applyDay > 0) {
                paid -= (long)(applyDay * 1024 * 1024);
            }

            // For a reply naming the night plan, bytes used between hours 0 and 7 on the day of
            // the reply are subtracted as well.
            if(notice.getContent().indexOf("夜猫") != -1) {
                // 夜猫套餐：扣除0点至7点的本机流量
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTime(notice.getReceiveTime());
                int year = tempCal.get(Calendar.YEAR);
                int month = tempCal.get(Calendar.MONTH);
                int day = tempCal.get(Calendar.DAY_OF_MONTH);

                UsageStatistics nblStat = dataStore.getUsageBetweenHours(imsi, year, month, day, 0, 7);
                if(nblStat != null) {
                    paid -= nblStat.getReceivedBytes() + nblStat.getSentBytes();
                }
            }

            // 加上本月新订购的加油包流量
            List<Map> items = dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime());
            for(Map item : items) {
                String name = (String) item.get("name");
                if(name != null) {
                    if(name.indexOf("3元") != -1 && name.indexOf("加油包") != -1) {
                        netTotal += 10;
                    } else if(name.indexOf("5元") != -1 &&
                            (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        netTotal += 30;
                    } else if(name.indexOf("10元") != -1 &&
                            (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        netTotal += 70;
                    } else if(name.indexOf("20元") != -1 &&
                            (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        netTotal += 150;
                    }
                }
            }

            // 剩余流量低于提醒阈值
            ScheduleItem scheduleItem = loadNetSettings();
            // Remaining general data is netTotal minus paid in MiB. For example, a total of 100
            // with 95 MiB paid leaves 5, which a threshold of 9 triggers.
            if((netTotal - (double)paid/1024/1024) <= scheduleItem.getThreshold()) {
                // Without any TD allowance, the configured recommendations are returned, or the
                // built-in 3-yuan pack when none are configured. Every suggested item gets
                // priority 1 and total 2.
                if(dataDay == 0) {
                    usageList = new ArrayList();
                    List scheduleItems = scheduleItem.getRecommendations();
                    if(scheduleItems != null && scheduleItems.size() != 0) {
                        for(Iterator it = scheduleItems.iterator(); it.hasNext(); ) {
                            Object item = it.next();
                            ContactInfo ci = (ContactInfo)item;
                            ci.setPriority(1);
                            ci.setTotal(2);
                            usageList.add(ci);
                        }
                    } else {
                        usageList = new ArrayList();
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setName("net");
                        contactInfo.setUrl("KTLLJYB3");
                        contactInfo.setDescription("10086");
                        contactInfo.setTitle("3元流量加油包");
                        contactInfo.setRegion("成功订购3元10M流量套餐加油包");
                        contactInfo.setImagePath("流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                        contactInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        contactInfo.setPriority(1);
                        contactInfo.setTotal(2);
                        usageList.add(contactInfo);
                    }
                } else if ((netTotal - (dataApply - applyNight - applyDay)) <= scheduleItem.getThreshold()) {
                    usageList = new ArrayList();
                    double leftDay = dataDay - applyDay;
                    target.setTime(notice.getReceiveTime());
                    stat = dataStore.getUsageSince(imsi, nowYear, nowMonth, target.get(Calendar.DAY_OF_MONTH), target.get(Calendar.HOUR_OF_DAY));

                    double usedDay = 0;
                    if(stat != null) {
                        usedDay = (stat.getReceivedBytes() + stat.getSentBytes()) / 1024L / 1024L;
                    }
                    ContactInfo contactInfo = null;
                    List scheduleItems = scheduleItem.getRecommendations();
                    if(scheduleItems == null || scheduleItems.size() == 0) {
                        contactInfo = new ContactInfo();
                        contactInfo.setName("net");
                        contactInfo.setUrl("KTLLJYB3");
                        contactInfo.setDescription("10086");
                        contactInfo.setTitle("3元流量加油包");
                        contactInfo.setRegion("成功订购3元10M流量套餐加油包");
                        contactInfo.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                        contactInfo.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        contactInfo.setPriority(1);
                        contactInfo.setTotal(2);
                        usageList.add(contactInfo);
                    }

                    if((leftDay - usedDay) <= scheduleItem.getThreshold()) {
                        if(scheduleItems != null && scheduleItems.size() > 0) {
                            for(Iterator it = scheduleItems.iterator(); it.hasNext(); ) {
                                Object item = it.next();
                                ContactInfo item1 = (ContactInfo)item;

                                if(!DownloadUtils.isEmpty(item1.getAllLowTip()) && !DownloadUtils.isEmpty(item1.getAllLowDetail())) {
                                    item1.setImagePath(item1.getAllLowTip());
                                    item1.setContent(item1.getAllLowDetail());
                                }
                                item1.setPriority(1);
                                item1.setTotal(2);
                                usageList.add(item1);
                            }
                        }
                    } else if(contactInfo != null) {
                                contactInfo.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                                contactInfo.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                    } else {
                        for(Iterator it = scheduleItems.iterator(); it.hasNext(); ) {
                            Object item = it.next();
                            ContactInfo item1 = (ContactInfo)item;

                            if(!DownloadUtils.isEmpty(item1.getNormalLowTip()) && !DownloadUtils.isEmpty(item1.getNormalLowDetail())) {
                                item1.setImagePath(item1.getNormalLowTip());
                                item1.setContent(item1.getNormalLowDetail());
                            }
                            item1.setPriority(1);
                            item1.setTotal(2);
                            usageList.add(item1);
                        }
                    }
                }

            }
        }
        return usageList;
    }

    /**
     * Returns megabyte figures from a usage reply. "total" is used plus remaining minus the totals
     * of the night and TD items. For example, 50 used and 150 left, with a TD item of 100 (20
     * used) and a night item of 30 (5 used), gives total 70, use 50, useTd 20, useNight 5. "use"
     * is only set when the reply parses.
     */
    private Map calcNetUsage(String text) {
        Map statMap = new HashMap();
        double netTotal = 0;
        double nightTotal = 0;
        double dataDay = 0;
        double applyNight = 0;
        double applyDay = 0;
        JSONObject freeObject = parser.parseComboUsage(text);
        if(freeObject != null) {
            double dataApply = freeObject.optDouble("netUse");
            netTotal = dataApply + freeObject.optDouble("netLave");
            applyNight = 0;
            // 不为空
            JSONArray array = freeObject.optJSONArray("netList");
            JSONObject arrayObject;
            if(array != null && array.length() > 0) {
                for(int i = 0; i < array.length(); i ++) {
                    arrayObject = array.optJSONObject(i);
                    String arrayAttr = arrayObject.optString("attr");
                    if(arrayAttr == null) {
                        continue;
                    }
                    // 夜间和TD流量不计入通用流量
                    if(arrayAttr.equals("night") || arrayAttr.equals("td")) {
                        if(arrayAttr.equals("night")) {
                            applyNight += arrayObject.optDouble("netUse");
                            nightTotal += arrayObject.optDouble("netTotal");
                        } else if(arrayAttr.equals("td")) {
                            applyDay += arrayObject.optDouble("netUse");
                            dataDay += arrayObject.optDouble("netTotal");
                        }
                        netTotal -= arrayObject.optDouble("netTotal");
                    }
                }
            }
            statMap.put("use", dataApply);
        }
        statMap.put("total", netTotal);
        statMap.put("totalTd", dataDay);
        statMap.put("totalNight", nightTotal);
        statMap.put("useTd", applyDay);
        statMap.put("useNight", applyNight);
        return statMap;
    }

    /**
     * Starts a point exchange when none is pending. The item is recorded, its number is registered
     * as a reply source, the request SMS is sent with an ExchangeGiftTimeoutTask, and listeners
     * are told to wait. While another exchange is pending, only the rejection message is sent.
     */
    @Override
    public void exchangeIntegral(String title, Integer level, String smsNumber, String smsText, long timeoutMillis) {
        if (exchangeRecords.size() == 0) {
            PagedItem item = new PagedItem();
            item.setScore(level.intValue());
            item.setName(title);
            item.setSmsBody(smsText);
            item.setSmsNumber(smsNumber);
            exchangeRecords.add(item);
            exchangeTimes.put(title, System.currentTimeMillis());
            exchangeNumbers.put(smsNumber, System.currentTimeMillis());
            item.setRecordId(dataStore.insertExchangeRecord(deviceId,
                    this.imsi, title, level.intValue(), -1));

            sendSmsWithTask(smsNumber, smsText, TYPE_EXCHANGE, null,
                    new ExchangeGiftTimeoutTask(this, TYPE_EXCHANGE, title, smsNumber, item),
                    timeoutMillis);
            if(resultListeners != null && resultListeners.size() > 0) {
                for(ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + title + "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        } else {
            if(resultListeners != null && resultListeners.size() > 0) {
                PagedItem actual = (PagedItem) exchangeRecords.get(0);
                for(ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + actual.getName() + "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }
    }

    /**
     * Looks only at the first pending exchange. A failure, an acceptance or a success removes it,
     * clears its timing and number, and stores status 1, 1 or 0. A confirmation prompt keeps it
     * and answers "是" with a new five-minute task. Any other text returns false.
     */
    private boolean handleExchangeReply(String smsNumber, String smsText, long timeout, int slotId) {
        boolean processed = false;

        if(exchangeRecords.size() > 0) {
            Iterator it = exchangeRecords.iterator();
            if(it.hasNext()) {
                PagedItem item = (PagedItem) it.next();

                if (smsText.indexOf("兑换不成功") != -1 || smsText.indexOf("兑换编码对应的礼品已经下线") != -1
                        || (smsText.indexOf("所需的基础功能") != -1 && smsText.indexOf("导致您无法兑换") != -1)
                        || (smsText.indexOf("您兑换的") != -1 && smsText.indexOf("月末不接受兑换") != -1)
                        || (smsText.indexOf("您本月已兑换") != -1 && smsText.indexOf("下月再进行兑换") != -1)) {
                    exchangeTimes.remove(item.getName());
                    exchangeNumbers.remove(item.getSmsNumber());
                    if(resultListeners != null && resultListeners.size() > 0) {
                        for(ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsConfirmed("兑换结果", smsText, false);
                        }
                    }

                    it.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if(item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(timeout, slotId);

                    processed = true;
                } else if(smsText.indexOf("回复任意内容确认兑换") != -1) {
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    removeTask(timeout, slotId);
                    sendSmsWithTask(smsNumber, "是", TYPE_EXCHANGE, null,
                            new ExchangeConfirmTimeoutTask(this, TYPE_EXCHANGE, item),
                            1000 * 60 * 5);

                    processed = true;
                } else if(smsText.indexOf("我们已受理") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeNumbers.remove(item.getSmsNumber());
                    if(resultListeners != null && resultListeners.size() > 0) {
                        for(ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsConfirmed("兑换结果", smsText, true);
                        }
                    }

                    it.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if(item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }

                    removeTask(timeout, slotId);

                    processed = true;
                } else if(smsText.indexOf("受理成功") != -1 || smsText.indexOf("您已成功通过短信兑换") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeNumbers.remove(item.getSmsNumber());
                    it.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    // 成功兑换
                    if(item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 0);
                    }
                    if(resultListeners != null && resultListeners.size() > 0) {
                        for(ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsConfirmed("兑换结果", smsText, true);
                        }
                    }

                    removeTask(timeout, slotId);

                    processed = true;
                }
            }

        }

        return processed;
    }

    /**
     * Returns the monthly fee of the first stored business whose name contains the keyword for the
     * channel, where 1, 2 and 3 select the WLAN, data-package and SMS-package keywords. Only
     * positive fees count. Any other channel, no stored list or no match returns 0.
     */
    @Override
    public double getFee(int channel) {
        JSONArray bizList = null;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);

        NoticeInfo notice = dataStore.getMonthNotice(year, month, 5, imsi);
        if(notice != null && notice.getContent() != null) {
            JSONObject bizInfo = parser.parseValueAddedServices(notice.getContent());
            if(bizInfo != null) {
                bizList = bizInfo.optJSONArray("bizs");
            }
        }
        String token = null;
        if (bizList != null && bizList.length() > 0) {
            switch (channel) {
                case 1:
                    token = "WLAN";
                    break;
                case 2:
                    token = "移动数据流量套餐";
                    break;
                case 3:
                    token = "短信套餐";
                    break;
            }

            if(token != null) {
                String title = null;
                double fee = 0;
                for(int i = 0; i < bizList.length(); i++) {
                    try {
                        JSONObject biz = (JSONObject)bizList.getJSONObject(i);
                        if(biz != null) {
                            title = biz.optString("name");
                            fee = biz.optDouble("value");
                            if(title.indexOf(token) != -1) {
                                if(fee > 0) {
                                    return fee;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return 0;
    }

    /**
     * Accepts only 11-character numbers matching the pattern: prefix 13 with any digit, 15 with
     * any digit but 4, or 18 with 0 or 5 to 9, followed by eight digits.
     */
    @Override
    public boolean isMobileNumber(String smsNumber) {
        boolean allowed = smsNumber != null && smsNumber.length() == 11;

        if(allowed) {
            allowed = DownloadUtils.containsMatch(smsNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
        }
        return allowed;
    }

    /**
     * First expires exchanges started more than eleven minutes ago, marking their records -2. It
     * then returns true, and tells listeners an exchange is busy, if one is still pending.
     */
    @Override
    public boolean checkPendingExchange(String smsNumber) {
        boolean rejected = false;
        if(exchangeRecords.size() > 0) {
            PagedItem item = null;
            for(int i = 0; i < exchangeRecords.size(); i++) {
                item = (PagedItem) exchangeRecords.get(i);
                if (item != null) {
                    String bizTitle = item.getName();
                    Long unsubscribeTime = (Long) exchangeTimes.get(bizTitle);
                    if(unsubscribeTime != null && ((System.currentTimeMillis() - unsubscribeTime) > 1000 * 60 * 11)) {
                        exchangeTimes.remove(bizTitle);
                        exchangeNumbers.remove(item.getSmsNumber());
                        exchangeRecords.remove(i);
                        // 超时，标记为异常
                        if(item.getRecordId() > 0) {
                            dataStore.updateExchangeStatus(item.getRecordId(), -2);
                        }
                    }
                }
            }
        }

        if (exchangeRecords.size() > 0) {
            PagedItem item = (PagedItem) exchangeRecords.get(0);
            rejected = true;
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + item.getName() + "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }

        return rejected;
    }

    /**
     * Expires a pending unsubscribe when its list-query phase is over eleven minutes old or its
     * index phase is over six, marking the record 4. It returns true, with a busy message to
     * listeners, while one remains. Otherwise it returns false.
     */
    @Override
    public boolean checkPendingUnsubscribe(String smsNumber) {
        boolean rejected = true;
        for(int i = 0; i < cancelBizList.size(); i++) {
            ContactInfo ci = (ContactInfo)cancelBizList.get(i);
            if(ci != null) {
                String bizTitle = ci.getTitle();
                boolean remove = false;
                Long unsubscribeTime = (Long) unsubscribeTimes.get(bizTitle);

                if(unsubscribeTime != null && ((System.currentTimeMillis() - unsubscribeTime) > 1000 * 60 * 11)) {
                    unsubscribeTimes.remove(bizTitle);
                    remove = true;
                }
                unsubscribeTime = (Long) cancelTimes.get(bizTitle);
                if(unsubscribeTime != null && ((System.currentTimeMillis() - unsubscribeTime) > 1000 * 60 * 6)) {
                    cancelTimes.remove(bizTitle);
                    remove = true;
                }
                if(remove) {
                    cancelBizList.remove(i);
                    // 超时，标记为异常
                    if(ci.getRank() > 0) {
                        dataStore.updateBusinessStatus(ci.getRank(), 4);
                    }
                }
            }
        }

        if (cancelBizList.size() > 0) {
            ContactInfo ci = (ContactInfo)cancelBizList.get(0);
            rejected = true;
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onCancelResult(ci, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + ci.getTitle() +
                                    "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        } else {
            rejected = false;
        }

        return rejected;
    }

    /**
     * Accepts replies only from senders starting with serviceNumber or "10658". A success phrase
     * stores status 0 and a failure phrase stores status 3. Both end the request and cancel its
     * task, and unmatched text leaves it pending.
     */
    private boolean handleCancelReply(String smsNumber, String smsText, long timeout, int slotId) {
        boolean processed = false;

        if(cancelBizList.size() > 0 && smsText != null &&
                (smsNumber.startsWith(serviceNumber) ||
                 smsNumber.startsWith("10658"))) {

            for(Iterator it = cancelBizList.iterator(); it.hasNext(); ) {
                ContactInfo ci = (ContactInfo) it.next();

                if(smsText.indexOf("成功退订") != -1 ||
                        smsText.indexOf("成功取消") != -1 ||
                        smsText.indexOf("下月不再收取费用") != -1) {
                    it.remove();
                    checkStartTimes.delete(TYPE_CANCEL_BIZ);
                    cancelTimes.remove(ci.getTitle());
                    if(ci.getRank() > 0) {
                        dataStore.updateBusinessStatus(ci.getRank(), 0);
                    }
                    if(resultListeners != null && resultListeners.size() > 0) {
                        for(ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onCancelResult(ci, "退订结果", smsText, true);
                        }
                    }
                    removeTask(timeout, slotId);
                    processed = true;
                } else if ((smsText.indexOf("您要退订的") != -1 && smsText.indexOf("退订失败") != -1) || smsText.indexOf("不可退订") != -1) {
                    it.remove();
                    checkStartTimes.delete(TYPE_CANCEL_BIZ);
                    cancelTimes.remove(ci.getTitle());
                    if(ci.getRank() > 0) {
                        dataStore.updateBusinessStatus(ci.getRank(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onCancelResult(ci, "退订失败", smsText, false);
                        }
                    }
                    removeTask(timeout, slotId);
                    processed = true;
                }
            }
        }

        return processed;
    }

    /**
     * Expires the pending subscription once its bizTimes entry is over six minutes old, marking
     * its record 4 and clearing every business sender number. It then rejects new requests while
     * one remains.
     */
    @Override
    public boolean checkPendingBiz(String smsNumber, String bizNumber, String bizText) {
        boolean rejected = false;

        for(int i = 0; i < subscribingBizList.size(); i++) {
            ContactInfo ci = (ContactInfo)subscribingBizList.get(i);
            if(ci != null) {
                StringBuffer buffer = new StringBuffer(ci.getUrl());
                buffer.append("_").append(ci.getDescription()).append("_").append(ci.getTitle());
                String key = buffer.toString();
                Long time = (Long) bizTimes.get(key);
                if((System.currentTimeMillis() - time) > 1000 * 60 * 6) {
                    subscribingBizList.remove(i);
                    bizTimes.remove(key);
                    bizNumbers.clear();
                    // 超时，标记为异常
                    if(ci.getRank() > 0) {
                        dataStore.updateBusinessStatus(ci.getRank(), 4);
                    }
                }
            }
        }

        if (subscribingBizList.size() > 0) {
            ContactInfo bizInfo = (ContactInfo) subscribingBizList.get(0);
            rejected = true;
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onOrderResult(bizInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + bizInfo.getTitle() +
                                    "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }

        return rejected;
    }

    /**
     * Classifies a reply to the first pending subscription. Each final outcome removes the
     * subscription and passes a status to finishTask: 1 for already opened, 0 for opened, 3 for
     * failure or system busy. A confirmation prompt instead answers "1" or "是" to the sender and
     * keeps waiting.
     */
    private synchronized boolean handleSubscribeReply(String smsNumber, String smsText, int slotId) {
        boolean processed = false;
        if(subscribingBizList != null && subscribingBizList.size() > 0) {

            Iterator it = subscribingBizList.iterator();
            if(it.hasNext()) {
                ContactInfo ci = (ContactInfo) it.next();
                // 不能重复开通 || 已经开通了 ＋ 无需重复开通
                if(smsText.indexOf("不能重复开通") != -1 ||
                        (smsText.indexOf("已经开通了") != -1 && smsText.indexOf("无需重复开通") != -1)) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 1, false, slotId);
                    processed = true;
                } else if(smsText.indexOf("您将订购") != -1 || smsText.indexOf("确认办理") != -1) {
                    String requirement = null;
                    // 如果要求回复确认
                    if(smsText.indexOf("回复“1”") != -1) {
                        requirement = "1";
                    } else if(smsText.indexOf("回复“是”") != -1) {
                        requirement = "是";
                    }
                    if(requirement != null) {
                        SmsManager.getDefault().sendTextMessage(smsNumber,
                                null, requirement,
                                null, null);
                    }
                    processed = true;
                } else if(smsText.indexOf("您申请开通的") != -1) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 0, true, slotId);
                    processed = true;
                } else if (smsText.indexOf("您已经成功订购") != -1
                        || smsText.indexOf("您已成功订购") != -1
                        || smsText.indexOf("您已成功办理") != -1
                        || smsText.indexOf("您已成功开通") != -1
                        || (smsText.indexOf("您的") != -1 && smsText.indexOf("已开通") != -1)
                        || (smsText.indexOf("您办理的") != -1 && smsText.indexOf("下月1日生效") != -1)
                        || (smsText.indexOf("您已开通") != -1 && smsText.indexOf("套餐已生效") != -1)) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 0, true, slotId);
                    // 要判断密码
                    processed = smsText.indexOf("WLAN") == -1 ||
                            smsText.indexOf("密码") == -1;
                    if(ci.getTitle() != null && ci.getTitle().indexOf("流量加油包") != -1) {
                        new TopUpThread(this).start();
                    }

                } else if (smsText.indexOf("已预约退订") != -1 &&
                        smsText.indexOf("当前仍有效且可正常使用") != -1) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 0, false, slotId);
                    processed = true;
                } else if ((smsText.indexOf("办理失败") != -1 &&
                        smsText.indexOf("不能叠加办理") != -1)
                        || (smsText.indexOf("办理失败") != -1 &&
                                smsText.indexOf("推荐的业务") != -1)
                        || smsText.indexOf("订购失败") != -1
                        || smsText.indexOf("现在无法为您办理") != -1) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 3, false, slotId);
                    processed = true;
                } else if(smsText.indexOf("对不起，系统忙，") != -1) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 3, false, slotId);
                    processed = true;
                } else if(containsAnyKeyword(smsText, ci.getRegion())) {
                    it.remove();
                    finishTask(ci, "办理结果", smsText, 0, true, slotId);
                    processed = true;
                }
            }
        }

        return processed;
    }

    /**
     * Splits the keywords on ASCII or full-width commas and checks each non-empty word against the
     * text. For example, "A，B" becomes "A" and "B". A null keyword list never matches.
     */
    private boolean containsAnyKeyword(String smsText, String keywordText) {
        boolean matched = false;
        if(keywordText != null) {
            keywordText = keywordText.replace("，", ",");
            String[] words = keywordText.split(",");
            for(String word : words) {
                if(word.length() > 0) {
                    if(smsText.indexOf(word) != -1) {
                        matched = true;
                        break;
                    }
                }
            }
        }
        return matched;
    }

    /**
     * Ends a subscription. The key is rebuilt as in subscribeBiz, and removeBizTask must run
     * before the bizTimes entry is removed, because it looks the time up there. The record gets
     * the final status, a ReportStatusThread starts when the business has a positive duration, and
     * listeners get onOrderResult.
     */
    @Override
    public void finishTask(ContactInfo ci, String title, String smsText,
                           int status, boolean pending, int slotId) {
        if (ci != null) {
            StringBuffer buffer = new StringBuffer(ci.getUrl());
            buffer.append("_").append(ci.getDescription()).append("_").append(ci.getTitle());
            String key = buffer.toString();
            Log.d("CheckSmsGsImpl", "removeTaskAndBizMap,key=" + key);
            removeBizTask(key, slotId);
            bizTimes.remove(key);
            bizNumbers.clear();

            if(ci.getRank() > 0) {
                dataStore.updateBusinessStatus(ci.getRank(), status);

                if(ci.getDuration() > 0) {
                    new ReportStatusThread(this, ci, status).start();
                }
            }


            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onOrderResult(ci, title, smsText, pending);
                }
            }
        }
    }

    /**
     * Uses the start time stored for the key to find the timeout task in pendingMap, cancels it,
     * and records the task status under TYPE_BIZ_TIMEOUT. Nothing happens when the key has no
     * start time.
     */
    private void removeBizTask(String bizKey, int slotId) {
        Long targetTime = (Long) bizTimes.get(bizKey);
        if(targetTime != null) {
            Log.d("CheckSmsGsImpl", "removeBizTask,key=" + bizKey + ",exitTime=" + targetTime);
            TimerTask task = (TimerTask) pendingMap.get(targetTime);
            if(task != null) {
                task.cancel();
            }
            dataStore.updateTaskStatus(targetTime.longValue(), TYPE_BIZ_TIMEOUT, slotId);
        }
    }

    /**
     * Starts a package change when none is pending. It records the request, inserts a change
     * record, sends the SMS with a five-minute ChangePackageTimeoutTask and tells listeners. While
     * another change is pending, listeners only get the busy message.
     */
    @Override
    public void changePackage(String name, Integer level, String smsNumber, String smsText) {
        if(ratePlanRecords.size() == 0) {
            RecordInfo recordInfo = new RecordInfo();
            recordInfo.setPackageId(level.intValue());
            recordInfo.setTitle(name);
            recordInfo.setSmsBody(smsText);
            recordInfo.setSmsNumber(smsNumber);
            ratePlanRecords.add(recordInfo);
            ratePlanTimes.put(name, System.currentTimeMillis());
            recordInfo.setRecordId(dataStore.insertPackageChangeRecord(deviceId,
                    imsi, name, level.intValue(), -1));
            sendSmsWithTask(smsNumber, smsText, TYPE_PLAN_CHANGE, null,
                    new ChangePackageTimeoutTask(this, TYPE_PLAN_CHANGE, name, recordInfo),
                    1000 * 60 * 5);

            if(resultListeners != null && resultListeners.size() > 0) {
                for(ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + name + "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        } else {
            if(resultListeners != null && resultListeners.size() > 0) {
                RecordInfo recordInfo = (RecordInfo) ratePlanRecords.get(0);
                for(ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + recordInfo.getTitle() + "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }
    }

    /**
     * Handles a reply for the first pending change only, since every path ends in a break. A
     * duplicate notice exits first with false. A confirmation prompt ends the wait and, when it
     * asks for "1" or "是", answers with a new task. Success stores 0, already accepted stores 4
     * and system busy stores 3, each removing the request.
     */
    private boolean handleRatePlanReply(String smsNumber, String smsText, long timeout, int slotId) {
        boolean processed = false;
        if(ratePlanRecords != null && ratePlanRecords.size() > 0) {
            RecordInfo item = null;
            for (Iterator it = ratePlanRecords.iterator(); it.hasNext(); ) {
                item = (RecordInfo) it.next();

                String target = "重复开通";
                if (smsText.indexOf(target) != -1) {
                    break;
                }

                target = "将开通";
                String requirement = null;
                if (smsText.indexOf(target) != -1
                        || smsText.indexOf("确认办理") != -1) {
                    if (smsText.indexOf("回复“1”") != -1) {
                        requirement = "1";
                    } else if (smsText.indexOf("回复“是”") != -1) {
                        requirement = "是";
                    }
                    checkStartTimes.delete(TYPE_PLAN_CHANGE);
                    removeTask(timeout, slotId);
                    if(requirement != null) {
                        sendSmsWithTask(smsNumber, requirement, TYPE_PLAN_CHANGE, null,
                                new ChangePackageTimeoutTask(this, TYPE_PLAN_CHANGE, item),
                                1000 * 60 * 5);
                    }
                    processed = true;
                    break;
                }

                target = "已成功转为";
                String target2 = "次月1日生效";
                if (smsText.indexOf(target) != -1
                        || smsText.indexOf(target2) != -1) {
                    it.remove();
                    checkStartTimes.delete(TYPE_PLAN_CHANGE);
                    ratePlanTimes.remove(item.getTitle());
                    if (item.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(item.getRecordId(), 0);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsSent("办理结果", smsText, true);
                        }
                    }
                    removeTask(timeout, slotId);
                    processed = true;
                    break;
                }

                target = "您要办理的新资费";
                target2 = "受理过且尚未生效";
                String target3 = "不能再次受理";
                if (smsText.indexOf(target) != -1
                        || smsText.indexOf(target2) != -1
                        || smsText.indexOf(target3) != -1) {
                    it.remove();
                    checkStartTimes.delete(TYPE_PLAN_CHANGE);
                    ratePlanTimes.remove(item.getTitle());
                    if (item.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(item.getRecordId(), 4);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsSent("办理结果", smsText, true);
                        }
                    }
                    removeTask(timeout, slotId);
                    processed = true;
                    break;
                }

                target = "对不起，系统忙，";
                if (smsText.indexOf(target) != -1) {
                    it.remove();
                    checkStartTimes.delete(TYPE_PLAN_CHANGE);
                    ratePlanTimes.remove(item.getTitle());
                    if (item.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(item.getRecordId(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsSent("办理结果", smsText, false);
                        }
                    }
                    removeTask(timeout, slotId);
                    processed = true;
                    break;
                }

                // 只处理第一条记录
                break;
            }
        }


        return processed;
    }

    /**
     * Expires a package change started more than eleven minutes ago, marking its record -2. It
     * returns true, with a busy message to listeners, while one remains.
     */
    @Override
    public boolean checkPendingPackageChange(String smsNumber) {
        boolean rejected = false;
        if(ratePlanRecords.size() > 0) {
            RecordInfo item = null;
            for(int i = 0; i < ratePlanRecords.size(); i++) {
                item = (RecordInfo) ratePlanRecords.get(i);
                if (item != null) {
                    String title = item.getTitle();
                    Long subscribeTime = (Long) ratePlanTimes.get(title);
                    if(subscribeTime != null && ((System.currentTimeMillis() - subscribeTime) > 1000 * 60 * 11)) {
                        ratePlanTimes.remove(title);
                        ratePlanRecords.remove(i);
                        // 超时，标记为异常
                        if(item.getRecordId() > 0) {
                            dataStore.updatePackageChangeStatus(item.getRecordId(), -2);
                        }
                    }
                }
            }
        }

        if(ratePlanRecords.size() > 0) {
            RecordInfo item = (RecordInfo) ratePlanRecords.get(0);
            rejected = true;
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + item.getTitle() +
                                    "，请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }

        return rejected;
    }

    /**
     * First phase of an unsubscribe: only the business-list command is sent. The returned list
     * goes through handleSms and handleBizList, which sends the target's index in the second
     * phase. The segment state is reset so the list is read from its first segment.
     */
    @Override
    public void unsubscribeBiz(String bizTitle, Integer level, long timeoutMillis) {
        if(cancelBizList.size() == 0) {
            unsubscribeTimes.put(bizTitle, System.currentTimeMillis());
            ContactInfo ci = new ContactInfo();
            ci.setTitle(bizTitle);
            ci.setPriority(2);
            ci.setLevel(level.intValue());
            cancelBizList.add(ci);
            bizSegmentCount = 0;
            bizText = null;
            for(ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onCancelResult(ci, "温馨提示",
                        "即将为您办理退订业务，本次退订的是" + bizTitle + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",
                        false);
            }

            sendSmsWithTask(serviceNumber, (String)serviceCodes.get(TYPE_BIZ_LIST),
                    TYPE_BIZ_LIST, null,
                    new UnsubscribeBusinessTimeout(this, TYPE_BIZ_LIST, bizTitle, ci),
                    timeoutMillis);
        } else {
            ContactInfo ciInfo = (ContactInfo)cancelBizList.get(0);
            if(resultListeners != null && resultListeners.size() > 0) {
                for(ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onCancelResult(ciInfo, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + ciInfo.getTitle() +
                        "，请您关闭“温馨提示”框耐心等候！",
                                false);
                }
            }
        }
    }

    /**
     * Seeds the queue only when no run is in progress and starts the first step. Passing -1
     * removes no step. Every call re-arms the ten-minute OptimizeTimeoutTask, cancelling the
     * previous one and purging the timer.
     */
    @Override
    public void startOptimize() {
        if(optimizeSteps.size() == 0) {
            for(int item : optimizeTypes) {
                optimizeSteps.put(item, item);
            }
            optimizing = true;
            // 检查优化项目
            continueOptimize(-1);
        }

        if(optimizeTask != null) {
            optimizeTask.cancel();
            timer.purge();
        }

        // 超过10分钟
        optimizeTask = new OptimizeTimeoutTask(this);
        timer.schedule(optimizeTask,
                1000 * 60 * 10);
    }

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

    /**
     * Compares operator-reported usage with local counts and returns up to three records. Type 1
     * is data in bytes, type 2 is SMS count and type 3 is call minutes. Each record appears only
     * when the reply has that figure, since -1 marks it absent.
     */
    @Override
    public List getDiffRecords() {
        List list = new ArrayList();
        Calendar now = Calendar.getInstance();
        int annual = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        NoticeInfo scStatNotice = dataStore.getMonthNotice(annual, month, TYPE_FREE_USAGE, imsi);
        if(scStatNotice != null && scStatNotice.getContent() != null) {
            JSONObject jo = parser.parseComboUsage(scStatNotice.getContent());
            if(jo != null) {
                double paid = jo.optDouble("netUse", -1);
                if(paid > -1) {
                    UsageStatistics stat = dataStore.getMonthlyTrafficSummary(imsi, annual, month);
                    if(stat != null) {
                        long startUse = stat.getReceivedBytes() + stat.getSentBytes();
                        TaskRecord data = new TaskRecord();
                        data.setType(1);
                        // The megabyte value is truncated before scaling. For example, 12.5
                        // becomes 12 and then 12582912 bytes.
                        data.setOperatorUsed((long)paid * 1024 * 1024);
                        data.setLocalUsed(startUse);
                        data.setProvince("gs");
                        data.setImsi(imsi);
                        data.setUpdateTime(scStatNotice.getReceiveTime());
                        data.setState(0);
                        list.add(data);
                    }
                }

                int paid2 = jo.optInt("smsUse", -1);
                if(paid2 != -1) {
                    int direct = (int)dataStore.sumUsage(4, -1, 0, imsi);
                    TaskRecord data = new TaskRecord();
                    data.setType(2);
                    data.setOperatorUsed((long) paid2);
                    data.setLocalUsed((long) direct);
                    data.setProvince("gs");
                    data.setImsi(imsi);
                    data.setUpdateTime(scStatNotice.getReceiveTime());
                    data.setState(0);
                    list.add(data);
                }

                int paid3 = jo.optInt("callUse", -1);
                if(paid3 != -1) {
                    // The summed call usage is divided by 60 to give whole minutes. For example,
                    // 150 becomes 2.
                    long intime = dataStore.sumUsage(2, -1, 0, imsi) / 60;
                    TaskRecord data = new TaskRecord();
                    data.setType(3);
                    data.setOperatorUsed((long) paid3);
                    data.setLocalUsed(intime);
                    data.setProvince("gs");
                    data.setImsi(imsi);
                    data.setUpdateTime(scStatNotice.getReceiveTime());
                    data.setState(0);
                    list.add(data);
                }
            }
        }
        return list;
    }

    /**
     * Removes the finished type and runs the query for the smallest remaining one. Each query gets
     * a twenty-second period, so a reply stored in the last twenty seconds is reused, and a
     * five-minute timeout. When no steps remain, listeners get onComplete, OptimizeThread starts
     * only if apiClient is set, and optimizing is cleared.
     */
    private void continueOptimize(int type) {
        if(optimizing) {
            if(type != -1) {
                optimizeSteps.delete(type);
            }

            if(optimizeSteps.size() > 0) {
                int exec = optimizeSteps.keyAt(0);
                switch(exec) {
                    case TYPE_BASE:
                        queryBaseInfo(1000 * 20, 1000 * 60 * 5);
                        if(syncListeners != null && syncListeners.size() > 0) {
                            for(SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查基础信息");
                            }
                        }
                        break;

                    case TYPE_MONTH_BILL:
                        queryBill(1000*20, 1000*60*5);
                        if(syncListeners != null && syncListeners.size() > 0) {
                            for(SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查本月消费");
                            }
                        }
                        break;

                    case TYPE_FREE_USAGE:
                        queryFreeUsage(1000 * 20, 1000 * 60 * 5);
                        if(syncListeners != null && syncListeners.size() > 0) {
                            for(SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查套餐余量");
                            }
                        }
                        break;
                    case TYPE_BIZ_LIST:
                        queryBizList(1000 * 20, 1000 * 60 * 5);
                        if(syncListeners != null && syncListeners.size() > 0) {
                            for(SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查在用业务");
                            }
                        }
                        break;
                }
            } else {
                if(syncListeners != null && syncListeners.size() > 0) {
                    for(SyncListener listener : (List<SyncListener>) syncListeners) {
                        listener.onComplete();
                    }
                }

                if(apiClient != null) {
                    // 开启更新
                    if(syncListeners != null && syncListeners.size() > 0) {
                        for(SyncListener listener : (List<SyncListener>) syncListeners) {
                            listener.onMessage("正在优化..");
                        }
                    }
                    new OptimizeThread(this).start();
                } else {
                    if(syncListeners != null && syncListeners.size() > 0) {
                        for(SyncListener listener : (List<SyncListener>) syncListeners) {
                            listener.onFailure(1, "系统错误，无法优化!");
                        }
                    }
                }
                optimizing = false;
            }

        }



    }

    /**
     * Replays a cached maintenance reply when its prefix matches the given year, month and day and
     * it is at most three hours old. The string splits on "#x" into prefix, timestamp and text. An
     * unreadable timestamp stays 0 and is always too old. The caller's thread sleeps 300 ms before
     * notifyCallbacks.
     */
    private boolean tryCachedOutput(int type, int year, int month, int day) {
        boolean cached = false;
        String cachedString = (String)outputCache.get(type);
        if(cachedString != null) {
            StringBuilder targetString = new StringBuilder();
            targetString.append(year).append(month).append(day);
            if(cachedString.startsWith(targetString.toString())) {
                String[] arrays = cachedString.split("#x");
                long currentTime = 0;
                try {
                    currentTime = Long.parseLong(arrays[1].trim());
                }catch(Exception e) {
                }
                if((System.currentTimeMillis() - currentTime) <= 1000 * 60 * 60 * 3) {
                    String outputText = arrays[2];
                    cached = true;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyCallbacks(type, outputText);
                }
            }

        }
        return cached;
    }

    /**
     * Removes one pending request's bookkeeping. For an exchange, text is the registered number.
     * Type -1 stands for a subscription and also clears all business sender numbers. A
     * business-list drop ends the first unsubscribe phase, and a cancel drop ends the second phase
     * and removes the first cancel entry.
     */
    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == TYPE_EXCHANGE) {
            exchangeTimes.remove(key);
            exchangeNumbers.remove(text);
            exchangeRecords.remove(item);
        } else if (type == TYPE_PLAN_CHANGE) {
            ratePlanTimes.remove(key);
            ratePlanRecords.remove(item);
        } else if (type == -1) {
            bizTimes.remove(key);
            bizNumbers.clear();
            subscribingBizList.remove(item);
        } else if (type == TYPE_BIZ_LIST) {
            unsubscribeTimes.remove(key);
            cancelBizList.remove(item);
        } else if (type == TYPE_CANCEL_BIZ) {
            cancelTimes.remove(key);
            // the first business of the list is the one being cancelled
            if (cancelBizList.size() > 0) {
                cancelBizList.remove(0);
            }
        }
    }

    /**
     * Clears the remaining steps and the running flag. It returns false when no steps were queued.
     */
    @Override
    public boolean stopOptimize() {
        if (optimizeSteps.size() == 0) {
            return false;
        }
        optimizeSteps.clear();
        optimizing = false;
        return true;
    }
}

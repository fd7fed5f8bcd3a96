/*
 * Drives account queries and service orders for one carrier by texting command codes to its
 * service number and reading the text replies. Each public query checks this month's stored reply
 * (or a short-lived cache of a billing-period notice) first and texts the service number only when
 * nothing fresh enough is stored. Incoming messages reach handleSms. It matches the sender and
 * keywords against the requests pending in checkStartTimes and the per-task lists and maps. It
 * then parses the reply with ServiceTextParser, saves it, and passes results to every
 * ResultListener. Subscribing, unsubscribing, package changes and point exchanges each allow one
 * request in flight; its list entry, time maps and timeout task are cleared together once a
 * matching reply or an expiry check ends it. startOptimize runs a fixed series of queries one
 * after another, then hands off to a background thread.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnovia.MainActivity;
import com.ixrara.ixnovia.data.BaseSmsChecker;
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
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckSmsHub extends BaseSmsChecker {
    /**
     * Returned by getProvinceCode and stored with every saved notice, so stored replies are tagged
     * with this handler's key.
     */
    private final String hubTag = "hub";
    private final String carrierName = "湖北移动";
    /**
     * Incoming sender numbers are matched with startsWith against this value, so longer numbers
     * that begin with it are accepted too.
     */
    private final String serviceNumber = "10086";  // 中国移动业务代码

    /*任务状态标识*/
    public final int typeBase = 0;//基础信息
    /**
     * These type values are the keys of checkStartTimes, serviceCodes, outputCache and
     * pendingChecks. getPendingChecks switches on the literals 7, 8, 9 and 10, so changing a value
     * here means changing that switch as well.
     */
    public final int typeBalance = 1; //剩余话费及流量查询
    public final int typeBill = 2; //月总消费查询
    public final int typeRetry = 3; //往月账单查询
    public final int typeFree = 4;//免费资源查询
    public final int typeBiz = 5;//在使用业务查询
    public final int typeIntegral = 6;//积分查询
    public final int typeUnsubscribe = 7;//取消业务
    public final int typeExchange = 8;//兑换礼品
    /**
     * Never sent as a query. It is only written as the task status in cancelBizTask, and it
     * appears as the literal 9 in the entries getPendingChecks builds for an in-flight
     * subscription.
     */
    public final int typeTimeout = 9;//业务办理超时
    public final int typePackage = 10;//资费套餐
    /*任务状态集合*/
    private SparseArray pendingQueries;
    /**
     * The query types still to run during optimization, with each key equal to its value.
     * runOptimize always takes keyAt(0), and SparseIntArray keeps its keys sorted, so the queries
     * run in ascending order: base 0, bill 2, free 4, biz 5.
     */
    SparseIntArray pendingChecks;
    /**
     * Maps a query type to the SMS body texted to serviceNumber. typeBalance and typeFree share
     * the same code, so a single reply can answer both, which is why handleSms clears both start
     * times together.
     */
    private SparseArray serviceCodes;
    /**
     * The query types startOptimize copies into pendingChecks. typeBalance and typeIntegral are
     * not included.
     */
    private int[] checkTypes;
    /**
     * Turns reply text into JSONObjects. It is used both for live replies and for notices re-read
     * from dataStore, so a cached notice is parsed exactly like a fresh one.
     */
    private ServiceTextParser jsonParser = new ServiceTextParser();
    /*系统出帐时的回复缓存*/
    private SparseArray outputCache;
    /**
     * A watchdog scheduled by startOptimize. A second call cancels it and schedules a new one, so
     * only the latest 10-minute task stays pending.
     */
    private TimerTask optimizeTask = null; //优化超时任务
    /**
     * Set by startOptimize and cleared when runOptimize finds no query left. handleSms and
     * queryBaseInfo advance the query series only while it is true.
     */
    boolean optimizing;//是否启动了优化

    /* 任务开始时间 */
    Map unsubscribeExitTimes;//退订业务开始时间
    /**
     * Key is the business title; value is when the unsubscribe index was texted.
     * checkPendingUnsubscribe drops the request 6 minutes after this time, or 11 minutes after the
     * time in unsubscribeExitTimes.
     */
    Map unsubscribeTimes;//退订短信发出时间
    /**
     * Key is the gift name; value is the request time. checkPendingExchange expires the request
     * after 11 minutes.
     */
    Map exchangeTimes;//兑换礼品
    /**
     * Key is the number the exchange command went to. startsWithExchangeName tests incoming
     * senders against these keys as prefixes, which admits that number's replies into handleSms.
     */
    Map exchangeNameTimes;//兑换短信号码
    /**
     * Key is "url_description_title", built the same way in subscribeBiz, finishBiz and
     * checkPendingBiz. The value is also the pendingMap key of the subscription's timeout task.
     */
    Map bizTimes;//业务办理
    Map packageTimes;//资费套餐
    /**
     * Keys are the item's description and website, used as sender-number prefixes by
     * startsWithBizName. They let replies from numbers other than serviceNumber reach handleSms.
     */
    Map bizNameTimes;//业务办理号码

    /*任务集合*/
    List subscribeList; //在线办理的业务
    /**
     * Holds at most one entry: unsubscribeBiz adds only when the list is empty. subscribeList,
     * packageList and exchangeList follow the same rule through their own start methods.
     */
    List unsubscribeList;//退订业务记录
    List packageList;//套餐(资费)
    List exchangeList;//兑换礼品


    /**
     * The base class is constructed first. The collections and service codes are then filled,
     * before any query or handleSms call can use them.
     */
    public CheckSmsHub(Context ctx) {
        super(ctx);
        checkTypes = new int[]{typeBase, typeBill, typeFree, typeBiz};
        initCollections();
    }

    /**
     * Ends the current subscription. It cancels and marks its timeout task, clears both time maps,
     * writes the outcome code to the stored business record and reports the result to listeners.
     * Callers pass 0 for opened, 1 for already open and 3 for refused or busy. val is passed on as
     * the task status code.
     */
    void finishBiz(ContactInfo item, String title, String body, int code, boolean success, int val) {
        if (item != null) {
            StringBuffer buffer = new StringBuffer(item.getUrl());
            buffer.append("_").append(item.getDescription()).append("_").append(item.getTitle());
            String key = buffer.toString();
            Log.d("CheckSmsHubImpl", "removeTaskAndBizMap,key=" + key);
            // Must run before bizTimes.remove, because cancelBizTask looks up the task's start
            // time in bizTimes by the same key.
            cancelBizTask(key, val);
            bizTimes.remove(key);
            bizNameTimes.remove(item.getDescription());
            bizNameTimes.remove(item.getWebsite());

            // rank holds the row id returned by insertBusinessRecord in subscribeBiz. A value of 0
            // or less means no stored record to update.
            if (item.getRank() > 0) {
                dataStore.updateBusinessStatus(item.getRank(), code);
                // A positive duration additionally starts SubmitBusinessThread with the outcome
                // code.
                if (item.getDuration() > 0)
                    new SubmitBusinessThread(this, item, code).start();
            }


            if (resultListeners != null && resultListeners.size() > 0) {
                ResultListener callback;
                for (Object obj : resultListeners) {
                    callback = (ResultListener) obj;
                    callback.onOrderResult(item, title, body, success);
                }
            }
        }
    }

    /*移除业务超时任务*/
    private void cancelBizTask(String key, int code) {
        Long exitTime = (Long) bizTimes.get(key);
        if (exitTime != null) {
            Log.d("CheckSmsHubImpl", "removeBizTask,key=" + key + ",exitTime=" + exitTime);
            TimerTask task = (TimerTask) pendingMap.get(exitTime);
            if (task != null)
                task.cancel();
            dataStore.updateTaskStatus(exitTime, typeTimeout, code);
        }
    }

    /**
     * Handles a services-in-use result, either live (smsNumber set) or re-read from storage
     * (queryBizList passes null). It builds a name/value list and, when an unsubscribe is pending,
     * texts back the index of the matching service. It then compares the list with this month's
     * stored reply and notifies listeners. For example, a pending "彩铃*" and an entry "彩铃" with
     * index 3 match after '*' is removed, so "3" is texted to smsNumber.
     */
    private void handleBizResponse(String smsNumber, JSONObject dict, Date time) {
        int total = dict.optInt("total");
        int free = dict.optInt("free");
        ResultListener callback;
        JSONArray list = dict.optJSONArray("bizs");
        List services = new ArrayList();
        ResultHolder entry;
        JSONObject service;
        String name;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    service = list.getJSONObject(i);
                    entry = new ResultHolder();
                    // index is the number the reply offers for cancelling that service. 0, or a
                    // missing value, means no cancel code, so no SMS can be sent for that entry.
                    int result = service.optInt("index", 0);
                    name = service.optString("name");
                    entry.setName(name);
                    entry.setValue(service.optInt("value", 0));
                    services.add(entry);

                    // A null smsNumber (cached path) keeps stored data from ever triggering an
                    // unsubscribe SMS.
                    if (smsNumber != null && unsubscribeList.size() > 0 && result > 0) {
                        ContactInfo item;
                        String target;
                        for (int x = 0; x < unsubscribeList.size(); x++) {
                            item = (ContactInfo) unsubscribeList.get(x);
                            if (item != null) {
                                target = item.getTitle().replace("*", "");
                                // Strips '*' from the entry's own name as well, so the stripped
                                // name is what goes into services and on to listeners.
                                if (entry.getName() != null)
                                    entry.setName(entry.getName().replace("*", ""));
                                if (target.equals(entry.getName())) {
                                    unsubscribeExitTimes.remove(item.getTitle());
                                    // Moves the request from the 11-minute wait-for-list window to
                                    // the 6-minute wait-for-result window that
                                    // checkPendingUnsubscribe checks.
                                    unsubscribeTimes.put(item.getTitle(), System.currentTimeMillis());
                                    // Records the unsubscribe as a business record with priority 2
                                    // (the same priority unsubscribeBiz sets). The new row id
                                    // replaces rank, so handleUnsubscribeResult updates this
                                    // record.
                                    item.setRank(dataStore.insertBusinessRecord(deviceId, imsi, item.getTitle(), item.getLevel(), 2, -1, -1, -1));
                                    // The cancel SMS gets its own 5-minute (300000 ms)
                                    // UnsubscribeTimeoutTask4, tagged typeUnsubscribe and carrying
                                    // the stripped target name.
                                    sendSmsWithTask(smsNumber, Integer.toString(result), typeUnsubscribe, null, new UnsubscribeTimeoutTask4(this, typeUnsubscribe, target), 300000);
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // With no "bizs" array there is nothing to match a cancel index against, so both
            // unsubscribe time maps are emptied.
            if (!unsubscribeExitTimes.isEmpty())
                unsubscribeExitTimes.clear();
            if (!unsubscribeTimes.isEmpty())
                unsubscribeTimes.clear();
        }
        // serviceDifferent receives services in the stored reply but missing now;
        // subscribeDifferent receives services present now but not stored. On the live path
        // handleSms saves the new reply only after this call, so the comparison is against the
        // previous stored reply.
        List serviceDifferent = new ArrayList();
        List subscribeDifferent = new ArrayList();
        buildBizDiff(services, serviceDifferent, subscribeDifferent);
        for (Object cb : resultListeners) {
            callback = (ResultListener) cb;
            callback.onCallUsageUpdated(total, free, services, time, serviceDifferent, subscribeDifferent);
        }
    }

    /*检查业务真实性,并取得异常业务*/
    private void buildBizDiff(List services, List serviceDiff, List bizDiff) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based. Every getMonthNotice and saveNotice call in this file uses
        // the same zero-based month, so reads and writes line up.
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBiz, imsi);
        String message;
        JSONObject dict;
        JSONArray list;
        ResultHolder item;
        if (notice != null) {
            message = notice.getContent();
            dict = jsonParser.parseValueAddedServices(message);
            if (dict != null) {
                Map bizMap = new HashMap();
                list = dict.optJSONArray("bizs");
                JSONObject service;
                if (list != null && list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            service = list.getJSONObject(i);
                            // Names are compared exactly as stored, '*' included. A later
                            // duplicate name overwrites the earlier value.
                            bizMap.put(service.optString("name"), service.optString("value"));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Object found;
                Map temp = new HashMap();
                String title;
                if (services != null && services.size() > 0) {
                    for (Iterator it = services.iterator(); it.hasNext(); ) {
                        item = (ResultHolder) it.next();
                        title = item.getName();
                        if (title != null) {
                            // temp collects every current name with its value as a string, so the
                            // second loop can find stored names that are gone.
                            temp.put(title, "" + item.getValue());
                            found = bizMap.get(title);
                            if (found == null) {
                                item.setFlag(true);
                                Map entry = new HashMap();
                                entry.put(title, temp.get(title));
                                bizDiff.add(entry);
                            }
                        }
                    }
                }

                for (Iterator it = bizMap.keySet().iterator(); it.hasNext(); ) {
                    title = (String) it.next();
                    found = temp.get(title);
                    if (found == null) {
                        Map entry = new HashMap();
                        entry.put(title, bizMap.get(title));
                        serviceDiff.add(entry);
                    }
                }
            }
        }
    }

    /*通知套餐资费信息*/
    private void notifyTariff(JSONObject base, Date time) {
        if (base != null && resultListeners != null && resultListeners.size() > 0) {
            ResultListener callback;
            for (Object cb : resultListeners) {
                callback = (ResultListener) cb;
                callback.onBizUpdated(carrierName, base.optString("baseName"), base.optString("tariffName"), base.optString("tariffInfo"), time);
            }
        }
    }

    /*处理套餐结果*/
    private boolean handlePackageResult(String smsNumber, String smsBody, long exitTime, int code) {
        boolean shouldRetry = false;
        if (packageList != null && packageList.size() > 0) {
            RecordInfo item;
            Iterator it = packageList.iterator();
            if (it.hasNext()) {
                item = (RecordInfo) it.next();
                // Tested first, so a body that also contains success words is still left for
                // another handler (false).
                if (smsBody.indexOf("重复开通") != -1) {
                    shouldRetry = false;
                } else if ((smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("确认办理") != -1 || (smsBody.indexOf("您将新增") != -1 && smsBody.indexOf("您将删除") != -1))) {
                    /*确认需要改变资费吗?*/
                    String reply = null;
                    shouldRetry = true;
                    // "回复“1”" is preferred. "回复“是”" and "回复任意信息" both answer with "是".
                    if (smsBody.indexOf("回复“1”") != -1)
                        reply = "1";
                    else if (smsBody.indexOf("回复“是”") != -1 || smsBody.indexOf("回复任意信息") != -1)
                        reply = "是";
                    // If the prompt names no known reply, nothing is sent, but the message still
                    // counts as handled and the original start time and task stay in place.
                    if (reply != null) {
                        // The start time and the current task are removed before the reply is
                        // sent. The reply goes out with a new ChangePackageTimeoutTaskB and a
                        // 300000 ms delay, and the item stays in packageList awaiting the final
                        // result.
                        checkStartTimes.delete(typePackage);
                        removeTask(exitTime, code);
                        sendSmsWithTask(smsNumber, reply, typePackage, null, new ChangePackageTimeoutTaskB(this, typePackage, item), 300000);
                    }
                } else if (smsBody.indexOf("您于") != -1 && smsBody.indexOf("取消了") != -1 && smsBody.indexOf("套餐") != -1) {
                    // A cancellation notice for a package is claimed so it is not treated as
                    // unhandled, but the request is left pending.
                    shouldRetry = true;
                } else if (smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("00时00分00秒开始生效") != -1 || (smsBody.indexOf("成功办理") != -1 && smsBody.indexOf("套餐") != -1)) {
                    shouldRetry = true;
                    it.remove();
                    checkStartTimes.delete(typePackage);
                    packageTimes.remove(item.getTitle());
                    if (item.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(item.getRecordId(), 0);

                    if (resultListeners != null && resultListeners.size() > 0) {
                        ResultListener callback;
                        for (Object cbs : resultListeners) {
                            callback = (ResultListener) cbs;
                            callback.onSmsSent("办理结果", smsBody, true);
                        }
                    }
                    removeTask(exitTime, code);
                } else if ((smsBody.indexOf("您要办理的新资费") != -1) ||
                        (smsBody.indexOf("受理过且尚未生效") != -1) ||
                        (smsBody.indexOf("不能再次受理") != -1)) {
                    shouldRetry = true;
                    it.remove();
                    checkStartTimes.delete(typePackage);
                    packageTimes.remove(item.getTitle());
                    if (item.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(item.getRecordId(), 4);

                    if (resultListeners != null && resultListeners.size() > 0) {
                        ResultListener callback;
                        for (Object cbs : resultListeners) {
                            callback = (ResultListener) cbs;
                            callback.onSmsSent("办理结果", smsBody, true);
                        }
                    }
                    removeTask(exitTime, code);
                } else if (smsBody.indexOf("对不起，系统忙，") != -1) {
                    shouldRetry = true;
                    it.remove();
                    checkStartTimes.delete(typePackage);
                    packageTimes.remove(item.getTitle());
                    if (item.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(item.getRecordId(), 3);

                    if (resultListeners != null && resultListeners.size() > 0) {
                        ResultListener callback;
                        for (Object cbs : resultListeners) {
                            callback = (ResultListener) cbs;
                            callback.onSmsSent("办理结果", smsBody, false);
                        }
                    }
                    removeTask(exitTime, code);
                }
            }
        }
        return shouldRetry;
    }

    /*通知话费余额*/
    private void notifyBalance(JSONObject dict, Date time) {
        if (dict != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            JSONArray list = dict.optJSONArray("items");
            if (list != null && list.length() > 0) {
                JSONObject item;
                ResultHolder entry;
                for (int i = 0; i < list.length(); i++) {
                    try {
                        item = list.getJSONObject(i);
                        entry = new ResultHolder();
                        entry.setName(item.optString("name"));
                        entry.setValue(item.optString("value"));
                        items.add(entry);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            ResultListener callback;
            for (Object cb : resultListeners) {
                callback = (ResultListener) cb;
                callback.onNetUsageUpdated(dict.optDouble("use"), dict.optDouble("balance"), items, time);
            }
        }
    }

    /*短信内容是否包含任一关键字(以逗号分隔)*/
    private boolean containsKeyword(String text, String keywords) {
        boolean result = false;
        if (keywords != null) {
            keywords = keywords.replace("，", ",");
            for (String word : keywords.split(",")) {
                if (word.length() > 0 && text.indexOf(word) != -1) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    /*处理业务办理结果*/
    private synchronized boolean handleSubscribeResult(String smsNumber, String smsBody, int serialNumber) {
        String reply = null;
        boolean result = false;
        if (subscribeList != null && subscribeList.size() > 0) {
            Iterator it = subscribeList.iterator();
            if (it.hasNext()) {
                ContactInfo item = (ContactInfo) it.next();
                // "您已开通" without "您已开通的套餐" means the service was already on: code 1, reported as
                // not successful.
                if (smsBody.indexOf("您已开通") != -1
                        && smsBody.indexOf("您已开通的套餐") == -1) {
                    it.remove();
                    finishBiz(item, "办理结果", smsBody, 1, false, serialNumber);
                    result = true;
                } else if (smsBody.indexOf("您将订购") == -1 && smsBody.indexOf("确认办理") == -1
                        && (smsBody.indexOf("即将开通") == -1 || smsBody.indexOf("确认开通") == -1)) {
                    if (smsBody.indexOf("您申请开通的") != -1) {
                        it.remove();
                        finishBiz(item, "办理结果", smsBody, 0, true, serialNumber);
                        result = true;
                    } else if (smsBody.indexOf("您已经成功订购") == -1
                            && smsBody.indexOf("您已成功订购") == -1
                            && smsBody.indexOf("您已成功办理") == -1
                            && smsBody.indexOf("您已成功开通") == -1
                            && (smsBody.indexOf("您的") == -1 || smsBody.indexOf("已开通") == -1)
                            && (smsBody.indexOf("您办理的") == -1
                            || smsBody.indexOf("下月1日生效") == -1)
                            && smsBody.indexOf("变更套餐成功") == -1
                            && smsBody.indexOf("您已开通") == -1) {
                        // && binds tighter than ||, so there are four failure cases: "办理失败" with
                        // "不能叠加办理"; "办理失败" with "推荐的业务"; "已办理该业务" with "无需重复开通"; or "暂无法办理" alone.
                        if (smsBody.indexOf("办理失败") != -1
                                && smsBody.indexOf("不能叠加办理") != -1
                                || smsBody.indexOf("办理失败") != -1
                                && smsBody.indexOf("推荐的业务") != -1
                                || smsBody.indexOf("已办理该业务") != -1
                                && smsBody.indexOf("无需重复开通") != -1
                                || smsBody.indexOf("暂无法办理") != -1) {
                            it.remove();
                            finishBiz(item, "办理结果", smsBody, 3, false, serialNumber);
                            result = true;
                        } else if (smsBody.indexOf("对不起，系统忙，") != -1) {
                            it.remove();
                            finishBiz(item, "办理结果", smsBody, 3, false, serialNumber);
                            result = true;
                        } else if (containsKeyword(smsBody, item.getRegion())) {
                            it.remove();
                            finishBiz(item, "办理结果", smsBody, 0, true, serialNumber);
                            result = true;
                        }
                    } else {
                        it.remove();
                        finishBiz(item, "办理结果", smsBody, 0, true, serialNumber);
                        // A successful order whose title contains "流量叠加包" also starts TopUpThread.
                        if (item.getTitle() != null && item.getTitle().indexOf("流量叠加包") != -1) {
                            new TopUpThread(this).start();
                        }
                        result = true;
                    }
                } else {
                    /*需要回复短信确认办理*/
                    if (smsBody.indexOf("回复“1”") != -1) {
                        reply = "1";
                    } else if (smsBody.indexOf("回复“是”") != -1) {
                        reply = "是";
                    } else if (smsBody.indexOf("回复任意信息") != -1) {
                        reply = "是";
                    }
                    if (reply != null)
                        SmsManager.getDefault().sendTextMessage(smsNumber, null, reply, null, null);
                    // The prompt is claimed even when no reply phrase was recognised and nothing
                    // was sent.
                    result = true;
                }
            }
        }
        return result;
    }

    /*处理兑换礼品结果*/
    private boolean handleExchangeResult(String smsNumber, String smsBody, long exitTime, int code) {
        if (exchangeList.size() > 0) {
            Iterator it = exchangeList.iterator();
            if (it.hasNext()) {
                PagedItem item = (PagedItem) it.next();
                ResultListener callback;
                // && binds tighter than ||: "兑换不成功" or "兑换编码对应的礼品已经下线" alone, or the pairs
                // ("所需的基础功能", "导致您无法兑换"), ("您兑换的", "月末不接受兑换"), ("您本月已兑换", "下月再进行兑换").
                if (smsBody.indexOf("兑换不成功") != -1
                        || smsBody.indexOf("兑换编码对应的礼品已经下线") != -1
                        || smsBody.indexOf("所需的基础功能") != -1
                        && smsBody.indexOf("导致您无法兑换") != -1
                        || smsBody.indexOf("您兑换的") != -1
                        && smsBody.indexOf("月末不接受兑换") != -1
                        || smsBody.indexOf("您本月已兑换") != -1
                        && smsBody.indexOf("下月再进行兑换") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeNameTimes.remove(item.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Object cb : resultListeners) {
                            callback = (ResultListener) cb;
                            callback.onSmsConfirmed("兑换结果", smsBody, false);
                        }
                    }
                    it.remove();
                    checkStartTimes.delete(typeExchange);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(exitTime, code);
                    return true;
                }
                // Answers the prompt with "是" to the same sender under a new 5-minute
                // ExchangeConfirmTimeoutTask. The entry and its time maps stay so the final result
                // can still be matched.
                if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
                    checkStartTimes.delete(typeExchange);
                    removeTask(exitTime, code);
                    sendSmsWithTask(smsNumber, "是", typeExchange, null, new ExchangeConfirmTimeoutTask(this, typeExchange, item), 300000);
                    return true;
                }
                if (smsBody.indexOf("我们已受理") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeNameTimes.remove(item.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Object cb : resultListeners) {
                            callback = (ResultListener) cb;
                            callback.onSmsConfirmed("兑换结果", smsBody, true);
                        }
                    }
                    it.remove();
                    checkStartTimes.delete(typeExchange);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(exitTime, code);
                    return true;
                }
                if (smsBody.indexOf("受理成功") != -1
                        || smsBody.indexOf("您已成功通过短信兑换") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeNameTimes.remove(item.getSmsNumber());
                    it.remove();
                    checkStartTimes.delete(typeExchange);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Object cb : resultListeners) {
                            callback = (ResultListener) cb;
                            callback.onSmsConfirmed("兑换结果", smsBody, true);
                        }
                    }
                    removeTask(exitTime, code);
                    return true;
                }
            }
        }
        return false;
    }

    /*通知本月总消费*/
    private void notifyTotal(JSONObject dict, Date time) {
        if (dict != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            JSONArray list = dict.optJSONArray("items");
            if (list != null && list.length() > 0) {
                JSONObject item;
                ResultHolder entry;
                for (int i = 0; i < list.length(); i++) {
                    try {
                        item = list.getJSONObject(i);
                        entry = new ResultHolder();
                        entry.setName(item.optString("name"));
                        System.out.println(item.optString("name"));
                        entry.setValue(item.optString("value"));
                        System.out.println(item.optString("value"));
                        items.add(entry);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            ResultListener callback;
            for (Object cb : resultListeners) {
                callback = (ResultListener) cb;
                callback.onAccountUpdated(dict.optDouble("total"), items, time);
            }
        }
    }

    /*处理退订结果*/
    private boolean handleUnsubscribeResult(String smsNumber, String smsBody, long exitTime, int code) {
        boolean result = false;
        // smsBody is checked for null before the keyword tests; smsNumber is used directly.
        if (unsubscribeList.size() > 0 && smsBody != null && (smsNumber.startsWith(serviceNumber) || smsNumber.startsWith("10658"))) {
            Iterator it = unsubscribeList.iterator();
            ResultListener callback;
            while (it.hasNext()) {
                ContactInfo item = (ContactInfo) it.next();
                // Success is "成功退订", "成功取消", "下月不再收取费用", or "取消了" together with "欢迎" and "使用".
                if (smsBody.indexOf("成功退订") != -1 || smsBody.indexOf("成功取消") != -1
                        || smsBody.indexOf("下月不再收取费用") != -1
                        || (smsBody.indexOf("取消了") != -1 && smsBody.indexOf("欢迎") != -1
                        && smsBody.indexOf("使用") != -1)) {
                    it.remove();
                    checkStartTimes.delete(typeUnsubscribe);
                    unsubscribeTimes.remove(item.getTitle());
                    if (item.getRank() > 0) {
                        dataStore.updateBusinessStatus(item.getRank(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Object cb : resultListeners) {
                            callback = (ResultListener) cb;
                            callback.onCancelResult(item, "退订结果", smsBody, true);
                        }
                    }
                    removeTask(exitTime, code);
                    result = true;
                } else if (smsBody.indexOf("您要退订的") != -1
                        && smsBody.indexOf("退订失败") != -1) {
                    it.remove();
                    checkStartTimes.delete(typeUnsubscribe);
                    unsubscribeTimes.remove(item.getTitle());
                    if (item.getRank() > 0) {
                        dataStore.updateBusinessStatus(item.getRank(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Object cb : resultListeners) {
                            callback = (ResultListener) cb;
                            callback.onCancelResult(item, "退订失败", smsBody, false);
                        }
                    }
                    removeTask(exitTime, code);
                    result = true;
                }
            }
        }
        return result;
    }

    /*通知月账单*/
    private void notifyMonthBill(JSONObject dict, Date time) {
        if (dict != null && resultListeners != null && resultListeners.size() > 0) {
            JSONArray list = null;
            JSONObject item;
            ResultHolder entry;
            List items = new ArrayList();
            entry = new ResultHolder();
            entry.setName("月总消费");
            entry.setValue(dict.optDouble("total"));
            items.add(entry);
            list = dict.optJSONArray("items");
            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    try {
                        item = list.getJSONObject(i);
                        entry = new ResultHolder();
                        entry.setName(item.optString("name"));
                        entry.setValue(item.optString("value"));
                        items.add(entry);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            ResultListener callback;
            for (Object callbacks : resultListeners) {
                callback = (ResultListener) callbacks;
                String errmsg = dict.optString("errmsg");
                if (errmsg != null && errmsg.length() != 0)
                    callback.onBalanceUpdated(3, dict.optString("errmsg"));
                else
                    callback.onCallDetailsUpdated(dict.optInt("year_int"), dict.optInt("month_int"), items, time);
            }
        }
    }


    /*通知套餐余量*/
    private void notifyTraffic(JSONObject dict, Date time) {
        ResultListener callback;
        if (dict != null && resultListeners != null && resultListeners.size() > 0) {
            Map traffics = new HashMap();
            StatisticsItem entry;
            double value = dict.optDouble("netUse");
            double total = dict.optDouble("netLave");
            // optDouble returns NaN for missing keys, and NaN > 0.0 is false, so a reply lacking
            // both netUse and netLave produces no "net" entry.
            if (value > 0.0 || total > 0.0) {
                entry = new StatisticsItem();
                entry.setName("数据流量");
                entry.setUsed(value);
                entry.setRemaining(total);
                JSONArray list = dict.optJSONArray("netList");
                if (list != null && list.length() > 0) {
                    StatisticsItem item = null;
                    List items = new ArrayList();
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            item = new StatisticsItem();
                            item.setName(list.getJSONObject(i).optString("name"));
                            item.setTotal(list.getJSONObject(i).optDouble("netTotal"));
                            item.setUsed(list.getJSONObject(i).optDouble("netUse"));
                            item.setRemaining(list.getJSONObject(i).optDouble("netLave"));
                            item.setAttribute(list.getJSONObject(i).optString("attr"));
                            items.add(item);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    entry.setItems(items);
                }
                traffics.put("net", entry);
            }

            int flag = dict.optInt("wlanTotal");
            if (flag > 0) {
                entry = new StatisticsItem();
                entry.setName(dict.optString("wlanName"));
                entry.setTotal(flag);
                entry.setUsed(dict.optInt("wlanUse"));
                entry.setRemaining(dict.optInt("wlanLave"));
                JSONArray wlans = dict.optJSONArray("wlanList");
                if (wlans != null && wlans.length() > 0) {
                    StatisticsItem item = null;
                    List items = new ArrayList();
                    for (int i = 0; i < wlans.length(); i++) {
                        try {
                            item = new StatisticsItem();
                            item.setName(wlans.getJSONObject(i).optString("name"));
                            item.setTotal(wlans.getJSONObject(i).optInt("wlanTotal"));
                            item.setUsed(wlans.getJSONObject(i).optInt("wlanUse"));
                            item.setRemaining(wlans.getJSONObject(i).optInt("wlanLave"));
                            // WLAN sub-items default to the unit "分钟" when "wlanUnit" is absent.
                            // Other entries set no unit.
                            item.setUnit(wlans.getJSONObject(i).optString("wlanUnit", "分钟"));
                            items.add(item);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    entry.setItems(items);
                }
                traffics.put("wlan", entry);
            }
            flag = dict.optInt("callTotal");
            if (flag > 0) {
                entry = new StatisticsItem();
                entry.setName("总通话时长");
                entry.setTotal(flag);
                entry.setUsed(dict.optInt("callUse"));
                entry.setRemaining(dict.optInt("callLave"));
                JSONArray calls = dict.optJSONArray("callList");
                if (calls != null && calls.length() > 0) {
                    StatisticsItem item = null;
                    List items = new ArrayList();
                    for (int i = 0; i < calls.length(); i++) {
                        try {
                            item = new StatisticsItem();
                            item.setName(calls.getJSONObject(i).optString("name"));
                            item.setTotal(calls.getJSONObject(i).optInt("callTotal"));
                            item.setUsed(calls.getJSONObject(i).optInt("callUse"));
                            item.setRemaining(calls.getJSONObject(i).optInt("callLave"));
                            items.add(item);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    entry.setItems(items);
                }
                traffics.put("call", entry);
            }

            int sms = dict.optInt("smsTotal");
            if (sms > 0) {
                entry = new StatisticsItem();
                entry.setName("免费短信条数");
                entry.setTotal(sms);
                entry.setUsed(dict.optInt("smsUse"));
                entry.setRemaining(dict.optInt("smsLave"));
                JSONArray smss = dict.optJSONArray("smsList");
                if (smss != null && smss.length() > 0) {
                    StatisticsItem item = null;
                    List items = new ArrayList();
                    for (int i = 0; i < smss.length(); i++) {
                        try {
                            item = new StatisticsItem();
                            item.setName(smss.getJSONObject(i).optString("name"));
                            item.setTotal(smss.getJSONObject(i).optInt("smsTotal"));
                            item.setUsed(smss.getJSONObject(i).optInt("smsUse"));
                            item.setRemaining(smss.getJSONObject(i).optInt("smsLave"));
                            items.add(item);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    entry.setItems(items);
                }
                traffics.put("sms", entry);
            }

            for (Object callbacks : resultListeners) {
                callback = (ResultListener) callbacks;
                callback.onIntegralUpdated(traffics, time);
            }
        }
    }

    /*通知积分*/
    private void notifyScore(JSONObject dict, Date time) {
        int score = dict.optInt("score");
        ResultListener callback;
        if (resultListeners != null && resultListeners.size() > 0) {
            for (Object callbacks : resultListeners) {
                callback = (ResultListener) callbacks;
                callback.onMessageCountUpdated(score);
            }
        }
    }

    /**
     * Replays a cached billing-period notice for type instead of sending a query. The cache must
     * start with today's year, month and day digits and be at most 10800000 ms (3 hours) old. When
     * used, the body is passed to notifyCallbacks after a 300 ms pause, and true tells the caller
     * to stop. For example a value built two hours ago today is replayed, while a value from
     * yesterday or four hours ago is ignored.
     */
    private boolean tryCachedResult(int type, int year, int month, int day) {
        Object value = outputCache.get(type);
        String caches = value != null ? (String) value : null;
        boolean shouldStop = false;
        if (caches != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(year).append(month).append(day);
            if (caches.startsWith(sb.toString())) {
                // The stored format is "<date>#x<millis>#x<body>", so index 1 is the save time and
                // index 2 the body.
                String[] outputs = caches.split("#x");
                long timestamp = 0;
                try {
                    // A missing or unparsable time leaves timestamp at 0. The age then far exceeds
                    // three hours and the cache is not used.
                    timestamp = Long.parseLong(outputs[1].trim());
                } catch (Exception e) {
                }
                long seconds = System.currentTimeMillis() - timestamp;
                if (seconds <= 10800000) {
                    shouldStop = true;
                    caches = outputs[2];
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    notifyCallbacks(type, caches);
                }
            }
        }
        return shouldStop;
    }

    /**
     * True when the sender starts with any key of bizNameTimes, the description or website of the
     * pending subscription. An empty map gives false.
     */
    private boolean startsWithBizName(String smsNumber) {
        for (Object key : bizNameTimes.keySet()) {
            String var = (String) key;
            if (smsNumber.startsWith(var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same prefix test against the numbers exchange commands were sent to.
     */
    private boolean startsWithExchangeName(String smsNumber) {
        for (Object key : exchangeNameTimes.keySet()) {
            String var = (String) key;
            if (smsNumber.startsWith(var)) {
                return true;
            }
        }
        return false;
    }

    /*解析流量详单
    * 计算普通流量、闲时流量和TD流量*/
    private Map parseTraffic(String message) {
        Map result = new HashMap();
        double totalAll = 0, totalNight = 0, totalTD = 0, useNight = 0, useTD = 0;
        JSONObject dict = jsonParser.parseUsageDetails(message);
        if (dict != null) {
            double useAll = dict.optDouble("netUse");
            double totalRestOrPulse = dict.optDouble("netLave");
            totalAll = useAll + totalRestOrPulse;
            JSONArray netList = dict.optJSONArray("netList");

            JSONObject netItem = null;
            if (netList != null && netList.length() > 0) {
                String attr;
                for (int i = 0; i < netList.length(); i++) {
                    netItem = netList.optJSONObject(i);
                    attr = netItem.optString("attr");
                    if (attr != null && (attr.equals("night") || attr.equals("td"))) {
                        if (attr.equals("night")) {
                            useNight += netItem.optDouble("netUse");
                            totalNight += netItem.optDouble("netTotal");
                        } else if (attr.equals("td")) {
                            useTD += netItem.optDouble("netUse");
                            totalTD += netItem.optDouble("netTotal");
                        }
                        totalAll -= netItem.optDouble("netTotal");
                    }
                }
            }
            result.put("use", useAll);
        }
        result.put("total", totalAll);
        result.put("totalTd", totalTD);
        result.put("totalNight", totalNight);
        result.put("useTd", useTD);
        result.put("useNight", useNight);
        return result;
    }

    /**
     * Creates every collection. Only types 0, 1, 2, 4, 5 and 6 get a query code. Package changes,
     * exchanges and the first step of a subscription send bodies supplied by the caller or by the
     * item.
     */
    private void initCollections() {
        /*初始化任务*/
        serviceCodes = new SparseArray();
        serviceCodes.put(0, "406001");//基础信息查询
        serviceCodes.put(2, "103002");//总消费查询
        serviceCodes.put(1, "101");//话费及流量查询
        serviceCodes.put(4, "101");//话费及流量查询
        serviceCodes.put(5, "0000");//在用业务查询
        serviceCodes.put(6, "106001");//积分查询

        unsubscribeExitTimes = new HashMap();
        unsubscribeTimes = new HashMap();
        exchangeTimes = new HashMap();
        exchangeNameTimes = new HashMap();
        bizTimes = new HashMap();
        bizNameTimes = new HashMap();
        subscribeList = new ArrayList();
        unsubscribeList = new ArrayList();
        exchangeList = new ArrayList();
        pendingQueries = new SparseArray();
        pendingChecks = new SparseIntArray();
        packageList = new ArrayList();
        packageTimes = new HashMap();
        outputCache = new SparseArray();
    }

    /**
     * Returns 2 when the number's city is known (positive) and differs from the user's city,
     * otherwise 1. For example 27 against 10 gives 2, and 0 against 10 gives 1.
     */
    @Override
    public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
        if (numberCityId > 0 && numberCityId != userCityId) {
            return 2;
        }
        return 1;
    }

    @Override
    public String getProvinceCode() {
        return hubTag;
    }

    /**
     * For sequences 1, 5 and 6 with success 0, replaces known system messages with short two-line
     * texts. Any other sequence, a nonzero success or a null body is returned unchanged.
     */
    @Override
    public String normalizeError(int sequence, int success, String body) {
        switch (sequence) {
            case 1:
                if (success == 0 && body != null) {
                    if (body.indexOf("很抱歉，目前系统正在出帐") != -1) {
                        body = "已用话费及余额\n正进行月初出帐";
                    } else if (body.indexOf("检查不到您的sim卡,") != -1) {
                        body = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case 5:
                if (success == 0 && body != null) {
                    if (body.indexOf("检查不到您的sim卡,") != -1) {
                        body = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case 6:
                if (success == 0 && body != null) {
                    if (body.indexOf("检查不到您的sim卡,") != -1) {
                        body = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
        }
        return body;
    }

    /**
     * Returns stored business records (matched by title) whose title no longer appears in this
     * month's stored services reply. With no stored reply every record is returned. Titles are
     * compared exactly, so a '*' difference keeps the record. Duplicate titles keep the last
     * record read.
     */
    @Override
    public List getUnsubscribableBizList(int filter) {
        List pendBizList = new ArrayList();
        ContactInfo item;
        Calendar.getInstance().add(Calendar.MONTH, -3);
        List bizList = dataStore.getBusinessRecords(imsi, filter);
        Map services = new HashMap();
        if (bizList != null) {
            for (Object obj : bizList) {
                item = (ContactInfo) obj;
                services.put(item.getTitle(), item);
            }
        }
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBiz, imsi);
        String message;
        JSONArray bizs = null;
        JSONObject dict;
        if (notice != null) {
            message = notice.getContent();
            dict = jsonParser.parseValueAddedServices(message);
        } else {
            dict = null;
        }

        if (dict != null) {
            bizs = dict.optJSONArray("bizs");
            JSONObject validItem;
            if (bizs != null) {
                for (int i = 0; i < bizs.length(); i++) {
                    try {
                        validItem = bizs.getJSONObject(i);
                        if (services.get(validItem.optString("name")) != null)
                            services.remove(validItem.optString("name"));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        pendBizList.addAll(services.values());
        return pendBizList;
    }

    /**
     * Describes the pending requests a message may belong to, as maps with "type", "checkTime"
     * and, for some types, "param". Types 7 and 10 are listed only while their list has an entry;
     * type 8 also needs the sender to be an exchange number. At most one type-9 entry follows,
     * using the first subscription's title. Returns null when the sender gate fails.
     */
    @Override
    public List getPendingChecks(String smsNumber, String smsBody) {
        List result = null;
        // && binds tighter than ||: either a query is pending and the sender is the service or an
        // exchange number, or the sender is a subscription number regardless of pending queries.
        if (checkStartTimes.size() > 0 &&
                (smsNumber.startsWith(serviceNumber) || startsWithExchangeName(smsNumber)) ||
                startsWithBizName(smsNumber)) {
            result = new ArrayList();
            int type;
            long entry;
            Map item ;
            for (int i = 0; i < checkStartTimes.size(); i++) {
                item = new HashMap();
                type = checkStartTimes.keyAt(i);
                entry = (Long) checkStartTimes.valueAt(i);
                item.put("type", type);
                item.put("checkTime", entry);
                switch (type) {
                    case 7:/*退订业务*/
                        if (unsubscribeList.size() > 0) {
                            item.put("param", ((ContactInfo) unsubscribeList.get(0)).getTitle());
                            result.add(item);
                        }
                        break;
                    case 8:/*兑换礼品*/
                        if (exchangeList.size() > 0 && startsWithExchangeName(smsNumber)) {
                            item.put("param", ((PagedItem) exchangeList.get(0)).getName());
                            result.add(item);
                        }
                        break;
                    case 10: /*套餐(资费)*/
                        if (packageList.size() > 0) {
                            item.put("param", ((RecordInfo) packageList.get(0)).getTitle());
                            result.add(item);
                        }
                        break;
                    default:
                        result.add(item);
                }
            }


            if (bizTimes.size() > 0 && startsWithBizName(smsNumber)) {

                // The loop exits after its first value, so at most one subscription entry is added
                // even if bizTimes held more.
                for (Object exitTime : bizTimes.values()) {
                    long entry1 = (Long) exitTime;
                    item = new HashMap();
                    ContactInfo bizItem = (ContactInfo) subscribeList.get(0);
                    item.put("type", 9);
                    item.put("checkTime", entry1);
                    item.put("param", bizItem.getTitle());
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sends no SMS. Listeners always receive the fixed "暂时无法查询往月账单" message through
     * notifyMonthBill's error path.
     */
    @Override
    public void queryMonthBill(int year, int month, long time) {
        JSONObject output = new JSONObject();
        try {
            output.put("errmsg", "暂时无法查询往月账单");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        notifyMonthBill(output, new Date());
    }

    /**
     * Uses this month's stored base-info reply if it is younger than aMaxDuration, or any stored
     * one when aMaxDuration is 0; otherwise it texts the base-info code. For example with
     * aMaxDuration 20000 a notice 30 seconds old is too old, so a query is sent.
     */
    @Override
    public void queryBaseInfo(long aMaxDuration, long aTimeout) {
        boolean direct = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBase, imsi);
        JSONObject dict;
        if (notice != null) {
            long durationSinceUpdate = System.currentTimeMillis() - notice.getReceiveTime().getTime();
            if (durationSinceUpdate < aMaxDuration || aMaxDuration == 0) {
                String message = notice.getContent();
                dict = jsonParser.parseEnabledFeatures(message);
                if (dict != null) {
                    direct = true;
                    notifyTariff(dict, notice.getReceiveTime());
                    // No reply will arrive for a stored answer, so the optimization series is
                    // advanced here, but only if base info is still in pendingChecks.
                    if (optimizing && pendingChecks.indexOfKey(typeBase) >= 0) runOptimize(typeBase);
                }
            }
        }
        if (!direct) {
            sendSms(serviceNumber, (String) serviceCodes.get(typeBase), typeBase, null, aTimeout);
        }
    }

    @Override
    public synchronized void subscribeBiz(ContactInfo item, String body, long aTimeout) {
        Log.e("CheckSmsHubImpl", (item.getTitle() + "," + item.getUrl() + "," + item.getDescription() + "," + item.getLevel()));

        if (subscribeList.size() == 0) {// 同一时刻只进行一个业务办理
            subscribeList.add(item);
            StringBuffer buffer = new StringBuffer(item.getUrl());
            buffer.append("_").append(item.getDescription()).append("_").append(item.getTitle());
            long exitTime = System.currentTimeMillis();
            String key = buffer.toString();
            // From now on, replies from numbers starting with the description or website pass the
            // sender gate in handleSms and reach handleSubscribeResult.
            bizTimes.put(buffer.toString(), exitTime);
            bizNameTimes.put(item.getDescription(), exitTime);
            if (item.getWebsite() != null && item.getWebsite().length() > 0) {
                bizNameTimes.put(item.getWebsite(), exitTime);
            }
            StringBuilder sb = new StringBuilder();
            // Status 1 with a known phone gets the timeout text that names that phone. Otherwise a
            // generic retry hint is used.
            if (item.getStatus() == 1 && item.getPhone() != null && item.getPhone().length() > 0) {
                sb.append("尊敬的").append(item.getPhone()).append("客户，您好！您申请开通").append(item.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            } else {
                sb.append("尊敬的客户，您好！您申请开通").append(item.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }
            HandleBusinessTimeoutTask2 timeoutTask = new HandleBusinessTimeoutTask2(this, key, item, sb);
            // The start time keys the task in pendingMap. cancelBizTask later reads the same time
            // from bizTimes to find and cancel it.
            pendingMap.put(exitTime, timeoutTask);
            timer.schedule(timeoutTask, aTimeout);

            // The returned row id becomes rank. finishBiz and checkPendingBiz update the record
            // only when rank is positive.
            item.setRank(dataStore.insertBusinessRecord(deviceId, imsi, item.getTitle(), item.getLevel(), item.getPriority(), -1, item.getTotal(), item.getWeight()));
            if (item.getStatus() == 0) {
                SmsManager manager = SmsManager.getDefault();
                ResultListener callback;
                manager.sendTextMessage(serviceNumber, null, item.getUrl(), null, null);

                if (resultListeners != null && resultListeners.size() > 0) {
                    for (Object callbacks : resultListeners) {
                        callback = (ResultListener) callbacks;
                        callback.onOrderResult(item, "温馨提示", "尊敬的客户！系统已为您提交开通" + item.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            } else {
                new OpenBusinessThread4(this, body, item).start();
            }
        } else {
            ContactInfo biz = (ContactInfo) subscribeList.get(0);
            ResultListener callback;
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onOrderResult(item, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + biz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    @Override
    public void unsubscribeBiz(String biz, Integer serial, long aTimeout) {
        ResultListener callback;
        if (unsubscribeList.size() == 0) {
            String target = biz;
            unsubscribeExitTimes.put(target, System.currentTimeMillis());
            ContactInfo bizItem = new ContactInfo();
            bizItem.setTitle(target);
            bizItem.setPriority(2);
            bizItem.setLevel(serial);
            unsubscribeList.add(bizItem);
            for (Object callbacks : resultListeners) {
                callback = (ResultListener) callbacks;
                callback.onCancelResult(bizItem, "温馨提示", "即将为您办理退订业务，本次退订的是" + target + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
            }
            UnsubscribeTimeoutWithBusinessTask timer = new UnsubscribeTimeoutWithBusinessTask(this, typeBiz, target, bizItem);
            sendSmsWithTask(serviceNumber, (String) serviceCodes.get(typeBiz), typeBiz, null, timer, aTimeout);
        } else {
            ContactInfo registeredBiz = (ContactInfo) unsubscribeList.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onCancelResult(registeredBiz, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + registeredBiz.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
                }
            }
        }
    }

    @Override
    public void changePackage(String biz, Integer pos, String phone, String command) {
        ResultListener callback;
        if (packageList.size() == 0) {
            RecordInfo item = new RecordInfo();
            item.setPackageId(pos);
            item.setTitle(biz);
            item.setSmsBody(command);
            item.setSmsNumber(phone);
            packageList.add(item);
            packageTimes.put(biz, System.currentTimeMillis());
            int count = dataStore.insertPackageChangeRecord(deviceId, imsi, biz, pos, -1);
            item.setRecordId(count);
            ChangePackageTimeoutTaskD timer = new ChangePackageTimeoutTaskD(this, typePackage, biz, item);
            sendSmsWithTask(phone, command, typePackage, null, timer, 300000);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + biz + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                RecordInfo pack = (RecordInfo) packageList.get(0);
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + pack.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    @Override
    public void exchangeIntegral(String biz, Integer sequence, String phone, String command, long aTimeout) {
        ResultListener callback;
        if (exchangeList.size() == 0) {
            PagedItem exchange = new PagedItem();
            exchange.setScore(sequence);
            exchange.setName(biz);
            exchange.setSmsBody(command);
            exchange.setSmsNumber(phone);
            exchangeList.add(exchange);
            exchangeTimes.put(biz, System.currentTimeMillis());
            exchangeNameTimes.put(phone, System.currentTimeMillis());
            int page = dataStore.insertExchangeRecord(deviceId, imsi, biz, sequence, -1);
            exchange.setRecordId(page);
            ExchangeGiftTimeoutTask7 timer = new ExchangeGiftTimeoutTask7(this, typeExchange, biz, phone, exchange);
            sendSmsWithTask(phone, command, typeExchange, null, timer, aTimeout);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + biz + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                PagedItem item = (PagedItem) exchangeList.get(0);
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + item.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    @Override
    public boolean isBizActive(String name) {
        boolean result = false;
        if (name == null) return false;

        String bizName = name.trim().replace("*", "");
        String message;
        JSONArray bizs = null;
        JSONObject dict;
        Calendar cal = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeBiz, imsi);
        if (notice != null) {
            message = notice.getContent();
            dict = jsonParser.parseValueAddedServices(message);
        } else {
            dict = null;
        }

        if (dict != null) {
            bizs = dict.optJSONArray("bizs");
            JSONObject service = null;
            if (bizs != null) {
                for (int i = 0; i < bizs.length(); i++) {
                    try {
                        service = bizs.getJSONObject(i);
                        if (bizName.equals(service.optString("name").trim().replace("*", ""))) {
                            result = true;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean handleSms(String smsNumber, String smsBody, int serialNumber) {
        boolean result = false;
        NoticeInfo notice = new NoticeInfo();

        notice.setContent(smsBody);
        notice.setReceiveTime(new Date());
        ResultListener callback;
        if (checkStartTimes.size() > 0 && (smsNumber.startsWith(serviceNumber) || startsWithExchangeName(smsNumber)) ||
                startsWithBizName(smsNumber)) {
            Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
            Calendar cal = Calendar.getInstance();
            long timestamp, exitTime;
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            int code = -1;
            JSONObject dict;
            // checkStartTimes.get(type, -1L) gives -1 when that query is not pending. The
            // assignment inside the condition also keeps exitTime for the branch.
            if ((exitTime = (Long) checkStartTimes.get(typeBill, -1L)) != -1 && /*总消费查询*/smsBody.indexOf("您本月账单消费合计") != -1) {
                timestamp = exitTime;
                // The pending task is removed before parsing, so it is removed even when parsing
                // throws and the catch only clears the start time.
                removeTask(timestamp, serialNumber);
                try {
                    dict = jsonParser.parseMonthTotal(smsBody);
                    if (dict != null) {
                        Log.e("bill", dict.toString());
                        // Saved under typeBill with today's zero-based month, so queryBill can
                        // serve it later without texting.
                        dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day, typeBill, smsBody);
                        notifyTotal(dict, new Date());
                        result = true;
                        checkStartTimes.delete(typeBill);
                        if (this.optimizing) runOptimize(typeBill);
                        // A real reply supersedes any cached billing-period notice, so
                        // tryCachedResult stops replaying it.
                        outputCache.remove(typeBill);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(typeBill);
                    Throwable error = ex.fillInStackTrace();
                    reportError(error, typeBill, timestamp, new Date().getTime(), smsBody);
                }
            } else if ((exitTime = (Long) checkStartTimes.get(typeRetry, -1L)) != -1) {
                // Any message passing the gate while a month-bill query is pending yields an empty
                // result: errmsg is "" so listeners get onCallDetailsUpdated with year 0, month 0
                // and a NaN total. result stays false, so the fallback below still runs.
                notifyMonthBill(new JSONObject(), new Date());
                checkStartTimes.delete(typeRetry);
                result = false;
            } else if ((exitTime = (Long) checkStartTimes.get(typeBalance, -1L)) != -1 &&
                    /*话费查询*/smsBody.indexOf("扣除您已产生的消费") != -1) {
                timestamp = exitTime;
                removeTask(timestamp, serialNumber);
                try {
                    dict = jsonParser.parseConsumption(smsBody);
                    if (dict != null) {
                        Log.e("balance", dict.toString());
                        // The balance code also serves free usage, so this reply feeds both
                        // notifyBalance and notifyTraffic and clears both start times.
                        dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day, typeBalance, smsBody);
                        notifyBalance(dict, new Date());
                        notifyTraffic(dict, new Date());
                        result = true;
                        checkStartTimes.delete(typeBalance);
                        checkStartTimes.delete(typeFree);
                        outputCache.remove(typeBalance);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(typeBalance);
                    Throwable error = ex.fillInStackTrace();
                    reportError(error, typeBalance, timestamp, new Date().getTime(), smsBody);
                }
            } else if ((exitTime = (Long) checkStartTimes.get(typeBase, -1L)) != -1 &&
                    /*号码基础信息查询*/smsBody.indexOf("您已开通如下功能") != -1) {
                timestamp = exitTime;
                removeTask(timestamp, serialNumber);
                try {
                    dict = jsonParser.parseEnabledFeatures(smsBody);
                    if (dict != null) {
                        Log.e("base", dict.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day, typeBase, smsBody);
                        notifyTariff(dict, new Date());
                        result = true;
                        checkStartTimes.delete(typeBase);
                        if (optimizing) runOptimize(typeBase);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(typeBase);
                    Throwable error = ex.fillInStackTrace();
                    reportError(error, typeBase, timestamp, new Date().getTime(), smsBody);
                }
            } else if ((exitTime = (Long) checkStartTimes.get(typeBiz, -1L)) != -1 &&
                    /*业务查询*/(smsBody.indexOf("您正在使用的包月业务有") != -1 || smsBody.indexOf("您未订购其他增值业务") != -1)) {
                timestamp = exitTime;
                removeTask(timestamp, serialNumber);
                try {
                    dict = jsonParser.parseValueAddedServices(smsBody);
                    if (dict != null) {
                        Log.e("biz", dict.toString());
                        // The services list is compared and acted on before saving, so
                        // buildBizDiff sees the previous stored reply, not this one.
                        handleBizResponse(smsNumber, dict, new Date());
                        dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day, typeBiz, smsBody);
                        result = true;
                        checkStartTimes.delete(typeBiz);
                        if (optimizing) runOptimize(typeBiz);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(typeBiz);
                    Throwable error = ex.fillInStackTrace();
                    reportError(error, typeBiz, timestamp, new Date().getTime(), smsBody);
                }
            } else if ((exitTime = (Long) checkStartTimes.get(typeFree, -1L)) != -1 &&
                    /*免费资源查询*/(smsBody.indexOf("您各项套餐的准实时消费情况如下") != -1 || smsBody.indexOf("您现在没有可用") != -1 && smsBody.indexOf("剩余资源") != -1)) {
                timestamp = exitTime;
                removeTask(timestamp, serialNumber);
                try {
                    dict = jsonParser.parseUsageDetails(smsBody);
                    if (dict != null) {
                        Log.e("free", dict.toString());
                        // Stored under typeBalance rather than typeFree, the key queryBalance and
                        // queryFreeUsage read first.
                        dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day, typeBalance, smsBody);
                        notifyTraffic(dict, new Date());
                        notifyBalance(dict, new Date());
                        result = true;
                        checkStartTimes.delete(typeFree);
                        checkStartTimes.delete(typeBalance);
                        if (this.optimizing) runOptimize(typeFree);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(typeFree);
                    Throwable error = ex.fillInStackTrace();
                    reportError(error, typeFree, timestamp, new Date().getTime(), smsBody);
                }
            } else if ((exitTime = (Long) checkStartTimes.get(typeIntegral, -1L)) != -1 &&
                    /*积分查询*/(smsBody.indexOf("可兑换积分") != -1 && smsBody.indexOf("已兑换积") != -1)) {
                timestamp = exitTime;
                removeTask(timestamp, serialNumber);
                try {
                    dict = jsonParser.parseScore(smsBody);
                    if (dict != null) {
                        Log.e("integral", dict.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day, typeIntegral, smsBody);
                        notifyScore(dict, new Date());
                        result = true;
                        checkStartTimes.delete(typeIntegral);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(typeIntegral);
                    Throwable error = ex.fillInStackTrace();
                    reportError(error, typeIntegral, timestamp, new Date().getTime(), smsBody);
                }
            } else if (checkStartTimes.size() > 0 &&
                    /*系统繁忙或出帐消息*/smsBody.indexOf("很抱歉，目前系统") != -1) {
                ApiResponse response;
                if (checkStartTimes.indexOfKey(typeBalance) != -1) {
                    code = typeBalance;
                } else if (checkStartTimes.indexOfKey(typeBill) != -1) {
                    code = typeBill;
                } else if (checkStartTimes.indexOfKey(typeRetry) != -1) {
                    code = typeRetry;
                    response = (ApiResponse) pendingPayloads.get(typeRetry);
                    if (response != null) {
                        year = response.getYear();
                        month = response.getMonth() + 1;
                    }
                }
                // If none of those three queries is pending, code stays -1 and the notice is left
                // unclaimed.
                if (code != -1) {
                    removeTask((Long) checkStartTimes.get(code, -1L), serialNumber);
                    result = true;
                    checkStartTimes.delete(code);
                    notifyCallbacks(code, smsBody);
                    if (smsBody.indexOf("目前系统正在出帐") != -1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(year).append(month).append(day).append("#x").append(System.currentTimeMillis()).append("#x").append(smsBody);
                        outputCache.put(code, sb.toString());
                    }
                }
            } else if ((exitTime = (Long) checkStartTimes.get(typeUnsubscribe, -1L)) != -1 && unsubscribeList.size() > 0) {
                /*业务退订*/
                timestamp = exitTime;
                // Reached only when no query branch above matched. The result depends on the
                // sender and keyword checks inside handleUnsubscribeResult.
                result = handleUnsubscribeResult(smsNumber, smsBody, timestamp, serialNumber);
            } else if ((exitTime = (Long) checkStartTimes.get(typeExchange, -1L)) != -1 &&
                    /*兑换礼品*/exchangeList.size() > 0 && startsWithExchangeName(smsNumber)) {
                timestamp = exitTime;
                result = handleExchangeResult(smsNumber, smsBody, timestamp, serialNumber);
            } else if ((exitTime = (Long) checkStartTimes.get(typePackage, -1L)) != -1 &&
                    /*套餐(资费)办理*/packageList.size() > 0) {
                timestamp = exitTime;
                result = handlePackageResult(smsNumber, smsBody, timestamp, serialNumber);
            } else if (bizTimes.size() > 0 && startsWithBizName(smsNumber)) {
                /*办理业务*/
                result = handleSubscribeResult(smsNumber, smsBody, serialNumber);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        if (!result) {
            // Fallback for unclaimed messages from the service or an exchange number. sentTimes is
            // scanned for the most recent send time.
            if (smsNumber.startsWith(serviceNumber) || startsWithExchangeName(smsNumber)) {
                long newest = 0l;
                for (int i = 0; i < sentTimes.size(); i++) {
                    Long time = (Long) sentTimes.valueAt(i);
                    if (time != null && time > newest) {
                        newest = time;
                    }
                }

                // Claimed only if some SMS went out within the last 180000 ms (3 minutes).
                // Listeners then get the message plus the pending checks, if any, and the result
                // is true even when that list is empty.
                if (newest != 0 && System.currentTimeMillis() - newest < 180000) {
                    List items = getPendingChecks(smsNumber, smsBody);
                    if (items != null && items.size() > 0) {
                        if (resultListeners != null && resultListeners.size() > 0) {
                            for (Object cb : resultListeners) {
                                callback = (ResultListener) cb;
                                callback.onSmsRecordsLoaded(smsNumber, smsBody, items);
                            }
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean checkPendingBiz(String smsNumber, String smsBody, String extra) {
        boolean result = false;
        for (int i = 0; i < subscribeList.size(); i++) {
            ContactInfo item = (ContactInfo) subscribeList.get(i);
            if (item != null) {
                StringBuffer buffer = new StringBuffer(item.getUrl());
                buffer.append("_").append(item.getDescription()).append("_").append(item.getTitle());
                String key = buffer.toString();
                Long exitTime = (Long) bizTimes.get(key);

                if ((System.currentTimeMillis() - exitTime) > 360000) {
                    subscribeList.remove(i);
                    bizTimes.remove(key);
                    bizNameTimes.remove(item.getDescription());
                    bizNameTimes.remove(item.getWebsite());
                    if (item.getRank() > 0) {
                        dataStore.updateBusinessStatus(item.getRank(), 4);
                    }
                }
            }
        }
        if (subscribeList.size() > 0) {
            ResultListener callback;
            ContactInfo biz = (ContactInfo) subscribeList.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object c : resultListeners) {
                    callback = (ResultListener) c;
                    callback.onOrderResult(biz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + biz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public double getFee(int code) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBiz, imsi);
        String message;
        JSONArray bizs;
        JSONObject dict;
        if (notice != null && (message = notice.getContent()) != null &&
                (dict = jsonParser.parseValueAddedServices(message)) != null) {
            bizs = dict.optJSONArray("bizs");
        } else
            bizs = null;

        JSONObject service;
        String name;
        String key = null;
        switch (code) {
            case 1:
                key = "WLAN";
                break;
            case 2:
                key = "流量套餐";
                break;
            case 3:
                key = "短信套餐";
                break;
        }
        if (bizs != null && bizs.length() > 0 && key != null) {
            for (int i = 0; i < bizs.length(); i++) {
                try {
                    service = bizs.getJSONObject(i);
                    if (service != null) {
                        name = service.optString("name");
                        double fee = service.optDouble("value");
                        if (name.indexOf(key) != -1 && fee > 0.0) {
                            return fee;
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public void queryBalance(long aMaxDuration, long aTimeout) {
        boolean direct = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        boolean shouldReturn = aMaxDuration <= 60000 && aMaxDuration != 0;
        // When tryCachedResult replays a notice it returns true and the whole block is skipped, so
        // no query SMS is sent.
        if (shouldReturn || !tryCachedResult(typeBalance, year, month, day)) {
            NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBalance, imsi);
            if (notice == null) {
                notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeFree, imsi);
            }
            if (notice != null) {
                long durationSinceUpdate = System.currentTimeMillis() - notice.getReceiveTime().getTime();
                if (durationSinceUpdate < aMaxDuration || aMaxDuration == 0) {
                    String message = notice.getContent();
                    JSONObject dict = jsonParser.parseConsumption(message);
                    if (dict != null) {
                        direct = true;
                        notifyBalance(dict, notice.getReceiveTime());
                    }
                }
            }
            if (!direct) {
                sendSms(serviceNumber, (String) serviceCodes.get(typeBalance), typeBalance, null, aTimeout);
            }
        }
    }

    @Override
    public boolean checkPendingUnsubscribe(String smsNumber) {
        /* 处理退订业务 */
        boolean result = false;
        String target;
        Long exitTime;
        ResultListener callback;
        for (int i = 0; i < unsubscribeList.size(); i++) {
            boolean shouldRemove = false;
            ContactInfo biz = (ContactInfo) unsubscribeList.get(i);
            if (biz != null) {
                target = biz.getTitle();
                exitTime = (Long) unsubscribeExitTimes.get(target);
                if (exitTime != null && (System.currentTimeMillis() - exitTime) > 660000) {
                    unsubscribeExitTimes.remove(target);
                    shouldRemove = true;
                }

                exitTime = (Long) unsubscribeTimes.get(target);
                if (exitTime != null && (System.currentTimeMillis() - exitTime) > 360000) {
                    unsubscribeTimes.remove(target);
                    shouldRemove = true;
                }
                if (shouldRemove) {
                    unsubscribeList.remove(i);
                    if (biz.getRank() > 0) {
                        dataStore.updateBusinessStatus(biz.getRank(), 4);
                    }
                }
            }
        }

        if (unsubscribeList.size() > 0) {
            ContactInfo biz = (ContactInfo) unsubscribeList.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object c : resultListeners) {
                    callback = (ResultListener) c;
                    callback.onCancelResult(biz, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + biz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void queryBill(long aMaxDuration, long aTimeout) {
        boolean direct = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        boolean shouldReturn = aMaxDuration <= 60000 && aMaxDuration != 0;
        if (shouldReturn || !tryCachedResult(typeBill, year, month, day)) {
            NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBill, imsi);
            if (notice != null) {
                long durationSinceUpdate = System.currentTimeMillis() - notice.getReceiveTime().getTime();
                if (durationSinceUpdate < aMaxDuration || aMaxDuration == 0) {
                    JSONObject dict = jsonParser.parseMonthTotal(notice.getContent());
                    if (dict != null) {
                        direct = true;
                        notifyTotal(dict, notice.getReceiveTime());
                    }
                }
            }
            if (!direct) {
                sendSms(serviceNumber, (String) serviceCodes.get(typeBill), typeBill, null, aTimeout);
            }
        }
    }

    @Override
    public boolean checkPendingExchange(String smsNumber) {
        boolean result = false;
        if (exchangeList.size() > 0) {
            Long exitTime;
            String name;
            PagedItem exchange;
            for (int i = 0; i < exchangeList.size(); i++) {
                exchange = (PagedItem) exchangeList.get(i);
                if (exchange != null) {
                    name = exchange.getName();
                    exitTime = (Long) exchangeTimes.get(name);
                    if (exitTime != null && (System.currentTimeMillis() - exitTime) > 660000) {
                        exchangeTimes.remove(name);
                        exchangeNameTimes.remove(exchange.getSmsNumber());
                        exchangeList.remove(i);
                        if (exchange.getRecordId() > 0) {
                            dataStore.updateExchangeStatus(exchange.getRecordId(), -2);
                        }
                    }
                }
            }
        }
        if (exchangeList.size() > 0) {
            ResultListener callback;
            PagedItem exchange = (PagedItem) exchangeList.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object obj : resultListeners) {
                    callback = (ResultListener) obj;
                    callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + exchange.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void queryFreeUsage(long aMaxDuration, long aTimeout) {
        boolean direct = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBalance, imsi);
        if (notice != null) {
            long durationSinceUpdate = System.currentTimeMillis() - notice.getReceiveTime().getTime();
            if (durationSinceUpdate < aMaxDuration) {
                String message = notice.getContent();
                JSONObject dict = jsonParser.parseUsageDetails(message);
                if (dict != null) {
                    direct = true;
                    notifyTraffic(dict, notice.getReceiveTime());
                }
            }
        }
        if (!direct) {
            sendSms(serviceNumber, (String) serviceCodes.get(typeFree), typeFree, null, aTimeout);
        }
    }

    @Override
    public void queryBizList(long aMaxDuration, long aTimeout) {
        boolean direct = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBiz, imsi);
        if (notice != null) {
            long durationSinceUpdate = System.currentTimeMillis() - notice.getReceiveTime().getTime();
            if (durationSinceUpdate < aMaxDuration) {
                String message = notice.getContent();
                JSONObject dict = jsonParser.parseValueAddedServices(message);
                if (dict != null) {
                    direct = true;
                    handleBizResponse(null, dict, notice.getReceiveTime());
                }
            }
        }
        if (!direct) {
            sendSms(serviceNumber, (String) serviceCodes.get(typeBiz), typeBiz, null, aTimeout);
        }
    }

    @Override
    public boolean checkPendingPackageChange(String smsNumber) {
        boolean result = false;
        if (packageList.size() > 0) {
            for (int i = 0; i < packageList.size(); i++) {
                RecordInfo exchange = (RecordInfo) packageList.get(i);
                if (exchange != null) {
                    String name = exchange.getTitle();
                    Long exitTime = (Long) packageTimes.get(name);
                    if (exitTime != null && (System.currentTimeMillis() - exitTime) > 660000) {
                        packageTimes.remove(name);
                        packageList.remove(i);
                        if (exchange.getRecordId() > 0) {
                            dataStore.updatePackageChangeStatus(exchange.getRecordId(), -2);
                        }
                    }
                }
            }

        }
        if (packageList.size() > 0) {
            ResultListener callback;
            RecordInfo exchange = (RecordInfo) packageList.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Object callbacks : resultListeners) {
                    callback = (ResultListener) callbacks;
                    callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + exchange.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public List getFlowSuggestions() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        UsageStatistics record = getMonthStatistics(year, month, true);
        long actualUse = 0;
        if (record != null) {
            actualUse = record.getReceivedBytes() + record.getSentBytes() + record.getExtraBytes();

        }
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeFree, imsi);
        if (notice != null) {
            String message = notice.getContent();
            if (message != null) {
                Map maps = parseTraffic(message);
                double totalKB = (Double) maps.get("total");
                double useMB = (Double) maps.get("use");
                double totalMdKB = (Double) maps.get("totalTd");
                double useMdKB = (Double) maps.get("useTd");
                // How far the device counters run ahead of the carrier's figure, in bytes. For
                // example 60 MB counted against 50 MB reported is about 10 MB, above the
                // 8388608-byte (8 MiB) allowance.
                long deviation = actualUse - (long) (useMB * 1024 * 1024);
                long diff = 8388608; //8M
                UsageStatistics item;
                if (deviation > diff) {
                    cal.setTime(notice.getReceiveTime());
                    item = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY));
                    if (item != null) {
                        item.setExtraBytes(getFreeQuota(year, month, 0));
                        // The estimate is rebuilt as the carrier-reported usage plus what the
                        // device counted after the notice's day and hour, plus the free quota.
                        actualUse = (long) (useMB * 1024L * 1024L) + item.getReceivedBytes() + item.getSentBytes() + item.getExtraBytes();
                    }
                }
                double useNightKB = (Double) maps.get("useNight");
                if (useNightKB > 0) {
                    // Night and TD usage are subtracted because they draw on separate quotas and
                    // must not count against the ordinary remainder.
                    actualUse -= (long) (useNightKB * 1024 * 1024);
                }
                if (useMdKB > 0) {
                    actualUse -= (long) (useMdKB * 1024 * 1024);
                }
                // When the reply mentions "闲时", traffic between hours 23 and 7 on the notice's day
                // is also taken out of the estimate.
                if (notice.getContent().indexOf("闲时") != -1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(notice.getReceiveTime());
                    int noticeYear = calendar.get(Calendar.YEAR);
                    int noticeMonth = calendar.get(Calendar.MONTH);
                    int noticeDay = calendar.get(Calendar.DATE);
                    item = dataStore.getUsageBetweenHours(imsi, noticeYear, noticeMonth, noticeDay, 23, 7);
                    if (item != null) { //将闲时流量减去
                        actualUse -= item.getReceivedBytes() + item.getSentBytes();
                    }
                }
                List pack = dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime());
                Map pg;
                for (Object aPack : pack) {
                    pg = (Map) aPack;
                    String name = (String) pg.get("name");
                    // Each opened business since the notice whose name contains both "3元" and
                    // "叠加包" adds 10 to the total, matching the 10M in the 3元 offer below.
                    if (name != null && name.indexOf("3元") != -1 && name.indexOf("叠加包") != -1) {
                        totalKB += 10.0;
                    }
                }
                List result;
                ScheduleItem scheduleItem = loadNetSettings();
                if (totalKB - actualUse / 1024.0 / 1024.0 <= scheduleItem.getThreshold()) {
                    ContactInfo service;
                    if (totalMdKB == 0) {
                        result = new ArrayList();
                        List list = scheduleItem.getRecommendations();
                        // Configured recommendations win when present. Each is marked priority 1
                        // and total 2, as the fixed offers are.
                        if (list != null && list.size() != 0) {
                            for (Object object : list) {
                                service = (ContactInfo) object;
                                service.setPriority(1);
                                service.setTotal(2);
                                result.add(service);
                            }
                            return result;
                        }
                        /*取得当前日期*/
                        int dayInMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                        // After the 14th day of the month the smaller 3元/10M pack is offered;
                        // earlier the 5元/30M pack.
                        if (dayInMonth > 14) {
                            result = new ArrayList();
                            ContactInfo item1 = new ContactInfo();
                            item1.setName("net");
                            item1.setUrl("KTLLJYB3");
                            item1.setDescription("10086");
                            item1.setTitle("3元流量加油包");
                            item1.setRegion("成功订购3元10M流量套餐加油包");
                            item1.setImagePath("流量已不足3M，建议开通3元加油包\n优化后可省7元。");
                            item1.setContent("您目前的流量剩余已不足3M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            item1.setPriority(1);
                            item1.setTotal(2);
                            result.add(item1);
                            return result;
                        }
                        result = new ArrayList();
                        ContactInfo item1 = new ContactInfo();
                        item1.setName("net");
                        item1.setUrl("KTLLJYB5");
                        item1.setDescription("10086");
                        item1.setTitle("5元流量加油包");
                        item1.setRegion("成功订购5元30M流量套餐加油包");
                        item1.setImagePath("流量已不足3M，建议开通5元加油包\n优化后可省10元。");
                        item1.setContent("您目前的流量剩余已不足3M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
                        item1.setPriority(1);
                        item1.setTotal(2);
                        result.add(item1);
                        return result;
                    }
                    // This test uses only the carrier's own figures: total minus (use − night −
                    // TD). Device counters play no part here.
                    if (totalKB - (useMB - useNightKB - useMdKB) <= 3) {
                        result = new ArrayList();
                        ContactInfo item1 = new ContactInfo();
                        item1.setName("net");
                        item1.setUrl("KTLLJYB3");
                        item1.setDescription("10086");
                        item1.setTitle("3元流量加油包");
                        item1.setRegion("成功订购3元10M流量套餐加油包");
                        item1.setPriority(1);
                        item1.setTotal(2);
                        result.add(item1);

                        cal.setTime(notice.getReceiveTime());
                        item = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY));
                        // TD remainder minus the device traffic since the notice (in MB). When
                        // that is 3 or less too, the text advises the pack outright; otherwise it
                        // suggests switching to TD first.
                        if (totalMdKB - useMdKB - (item != null ? (item.getReceivedBytes() + item.getSentBytes()) / 1024L / 1024L : 0.0) <= 3) {
                            item1.setImagePath("普通流量已不足3M，建议开通3元加油包\n优化后可省7元。");
                            item1.setContent("您目前的流量剩余已不足3M，且TD流量也不足3M,建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            return result;
                        }
                        item1.setImagePath("普通流量已不足3M，建议开通3元加油包\n优化后可省7元。");
                        item1.setContent("您目前的普通流量剩余已不足3M，建议您切换到TD网络使用TD流量或者立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        return result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void queryIntegral(long aMaxDuration, long aTimeout) {
        boolean direct = false;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeIntegral, imsi);
        if (notice != null) {
            long durationSinceUpdate = System.currentTimeMillis() - notice.getReceiveTime().getTime();
            if (durationSinceUpdate < aMaxDuration || aMaxDuration == 0) {
                String message = notice.getContent();
                JSONObject dict = jsonParser.parseScore(message);
                if (dict != null) {
                    direct = true;
                    notifyScore(dict, notice.getReceiveTime());
                }
            }
        }
        if (!direct) {
            sendSms(serviceNumber, (String) serviceCodes.get(typeIntegral), typeIntegral, null, aTimeout);
        }
    }

    @Override
    public boolean isMobileNumber(String simId) {
        return simId != null && simId.length() == 11
                && DownloadUtils.containsMatch(simId, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
    }

    @Override
    public void startOptimize() {

        if (pendingChecks.size() == 0) {
            for (int service : checkTypes) {
                pendingChecks.put(service, service);
            }
            optimizing = true;
            runOptimize(-1);
        }

        if (optimizeTask != null) {
            optimizeTask.cancel();
            timer.purge();
        }
        optimizeTask = new BodyCheckTimeoutTaskB(this);
        timer.schedule(optimizeTask, 600000);
    }

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

    /*依次执行优化所需的查询*/
    private void runOptimize(int serial) {
        int type;
        if (optimizing) {
            if (serial != -1) {
                pendingChecks.delete(serial);
            }
            if (pendingChecks.size() > 0) {
                type = pendingChecks.keyAt(0);
                switch (type) {
                    case typeBase:
                        queryBaseInfo(20000, 300000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            SyncListener observer;
                            for (Object ob : syncListeners) {
                                observer = (SyncListener) ob;
                                observer.onMessage("检查基础信息");
                            }
                        }
                        break;
                    case typeFree:
                        queryFreeUsage(20000, 300000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            SyncListener observer;
                            for (Object ob : syncListeners) {
                                observer = (SyncListener) ob;
                                observer.onMessage("检查套餐余量");
                            }
                        }
                        break;
                    case typeBiz:
                        queryBizList(20000, 300000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            SyncListener observer;
                            for (Object ob : syncListeners) {
                                observer = (SyncListener) ob;
                                observer.onMessage("检查在用业务");
                            }
                        }
                        break;
                    case typeBill:
                        queryBill(20000, 300000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            SyncListener observer;
                            for (Object ob : syncListeners) {
                                observer = (SyncListener) ob;
                                observer.onMessage("检查本月消费");
                            }
                        }
                        break;
                }
            } else {
                SyncListener observer;
                if (syncListeners != null && syncListeners.size() > 0) {
                    for (Object observer1 : syncListeners) {
                        observer = (SyncListener) observer1;
                        observer.onComplete();
                    }
                }

                if (apiClient != null) {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (Object ob : syncListeners) {
                            observer = (SyncListener) ob;
                            observer.onMessage("正在优化..");
                        }
                    }
                    // Runs only after all queries have finished, so the thread can use their
                    // stored replies.
                    new OptimizeThreadB(this).start();
                } else {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (Object observer2 : syncListeners) {
                            observer = (SyncListener) observer2;
                            observer.onFailure(1, "系统错误，无法优化!");
                        }
                    }
                }
                optimizing = false;
            }
        }
    }

    @Override
    public List getOpenedBizNames() {
        List regions = new ArrayList();
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBiz, imsi);
        if (notice != null) {
            String message = notice.getContent();
            JSONArray arr = null;
            JSONObject dict = jsonParser.parseValueAddedServices(message);
            if (dict != null) {
                arr = dict.optJSONArray("bizs");
                JSONObject validItem = null;
                if (arr != null && arr.length() > 0) {
                    try {
                        for (int i = 0; i < arr.length(); i++) {
                            validItem = arr.getJSONObject(i);
                            if (validItem != null) {
                                String name = validItem.optString("name");
                                if (!DownloadUtils.isEmpty(name)) {
                                    String var = name.trim().replace("*", "");
                                    regions.add(var);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return regions;
    }

    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == typeExchange) {
            exchangeTimes.remove(key);
            exchangeNameTimes.remove(text);
            exchangeList.remove(item);
        }
    }
}

/*
 * Sends balance, bill, usage and points queries, and subscription, unsubscription, package-change
 * and points-exchange requests, as SMS to the carrier service number, then reads the replies. Each
 * query method first tries a billing-period reply cached in cachedResults or this month's notice
 * in dataStore, and sends the query code only when neither serves. handleSms matches each incoming
 * message against the query types pending in checkStartTimes and fixed keyword phrases, saves the
 * body as a notice and passes parsed JSON to resultListeners. Action requests keep one task per
 * kind with start times, and reply handlers or the checkPending methods advance, finish or expire
 * them. startOptimize runs four queries in turn through optimizeQueue and continueOptimize before
 * starting OptimizeThread.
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
import com.ixrara.ixnovia.model.TaskRecord;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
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

/**
 * Leans on state from BaseSmsChecker: checkStartTimes maps each pending query type to its send
 * time, pendingMap holds timeout tasks by creation time, and pendingPayloads, sentTimes, timer,
 * dataStore and the listener lists are read and written here.
 */
public class QhSmsChecker extends BaseSmsChecker {

    /**
     * Written as the province field by saveNotice and by getDiffRecords' TaskRecords;
     * getProvinceCode returns the same literal on its own.
     */
    private final String providerCode = "qh";
    /**
     * Destination for every query code and for direct subscriptions, and the prefix that handleSms
     * and getPendingChecks need before they accept a message as a service reply.
     */
    private final String serviceNumber = "10086";
    /**
     * Read only as the first argument of onBizUpdated in handleTariffInfo.
     */
    private final String providerName = "青海移动";

    /**
     * Each type number keys that kind of request in checkStartTimes, queryCodes, cachedResults and
     * optimizeQueue. typeValueAdded is 5, the literal that collectBizDiff,
     * getUnsubscribableBizList, isBizActive and getOpenedBizNames pass to getMonthNotice, so those
     * all read the stored value-added reply.
     */
    public final int typeUsedBizs = 0; // 已开通的业务
    public final int typeRealtimeFee = 1; // 查询实时话费
    public final int typeBillTotal = 2; // 查询已出帐单总额
    public final int typeMonthBill = 3; // 查询指定月份账单
    public final int typeFlowDetail = 4; // 实时查询流量使用详情
    public final int typeValueAdded = 5; // 查询已订购的增值业务
    public final int typeScore = 6; // 查询话费积分
    public final int typeUnsubscribe = 7; // 退订增值业务
    public final int typeExchange = 8; // 话费积分兑换礼品
    /**
     * No query code exists for this type; it is the task type for cancelBizTask's updateTaskStatus
     * and the type of the entry getPendingChecks adds for a running subscription.
     */
    public final int typeBizTimeout = 9; // 增值业务办理
    public final int typePackageChange = 10; // 套餐变更
    /**
     * initCollections fills it for types 0 to 6 only. Types 7 to 10 send caller-supplied text or a
     * reply to a prompt, so a lookup for them gives null.
     */
    private SparseArray queryCodes; // 查询指令代码

    /**
     * Each value has the form year, month index and day run together, then '#x', the save time in
     * milliseconds, '#x' and the refusal text. handleSms writes it and tryCachedResult replays it
     * for three hours.
     */
    private SparseArray cachedResults; // 系统出帐期间的回复缓存

    /**
     * Keyed by the task's original title, '*' included. handleUsedBizs moves an entry from here to
     * unsubscribeDoneTimes once it has sent the index, and checkPendingUnsubscribe expires entries
     * after 11 minutes.
     */
    Map unsubscribeStartTimes; // 记录当前退订业务开始执行退订的时间-->按时间判断退订是否超时
    /**
     * Same keys as unsubscribeStartTimes; checkPendingUnsubscribe drops a task once its entry here
     * is more than 6 minutes old.
     */
    Map unsubscribeDoneTimes; // 已发送退订指令的时间

    /**
     * Keyed by item name; checkPendingExchange drops the task after 11 minutes.
     */
    Map exchangeTimes; // 记录当前兑换积分商品开始执行兑换的时间
    /**
     * Keyed by the destination number. Only the keys are read, as sender prefixes by
     * startsWithExchangeKey, which decides whether handleSms and getPendingChecks look at a
     * message from that number.
     */
    Map exchangeKeys; // 兑换积分商品的短信号码

    /**
     * Key is url, description and title joined with '_'. The value, the creation time, is also the
     * pendingMap key of the task's BusinessTimeoutTask.
     */
    Map bizTaskTimes; // 记录当前增值业务开始办理的时间

    /**
     * Each add in this class happens only while the list is empty, so within this class each of
     * these four lists holds at most one task. Reply handlers read only the first element.
     */
    List bizTasks; // 当前的增值业务办理任务列表
    List unsubscribeTasks; // 当前的可退订业务办理任务列表-->业务退订
    List packageTasks; // 当前的套餐变更任务列表
    List exchangeTasks; // 当前的积分兑换任务列表

    /**
     * handleSms reads valueAt(0) as the list of ApiResponse bills for a multi-month query, and
     * handleMonthBill deletes the entry by its year, month and count key.
     */
    private SparseArray pendingMonthBills; // 多月账单查询中待处理的账单列表

    /**
     * SparseIntArray keeps keys sorted, so keyAt(0) in continueOptimize always gives the smallest
     * pending type. Key and value are both the type.
     */
    SparseIntArray optimizeQueue;
    /**
     * Set by startOptimize and cleared when the queue runs out or stopOptimize is called.
     * handleSms and queryBaseInfo test it before advancing the queue.
     */
    boolean optimizing;
    /**
     * Sorted order 0, 2, 4, 5 runs base info, bill total, flow detail and then the value-added
     * list.
     */
    private int[] optimizeTypes = new int[]{typeUsedBizs, typeBillTotal, typeFlowDetail, typeValueAdded};

    /**
     * Keyed by package title; checkPendingPackageChange drops the task after 11 minutes.
     */
    Map packageTimes; // 记录当前套餐变更开始执行变更的时间-->按时间判断套餐变更是否超时

    /**
     * Keys are the running subscription's description and, if set, its website, used as sender
     * prefixes by startsWithBizKey. The whole map is cleared when a subscription ends, since only
     * one can run.
     */
    private Map bizKeys; // 增值业务办理相关的短信号码
    /**
     * Kept so a repeat startOptimize call can cancel the earlier timeout before scheduling a new
     * one.
     */
    private TimerTask pollingTask = null;
    /**
     * Turns reply bodies into JSONObjects. A null result makes the query methods send a fresh
     * query, and makes handleSms leave the query pending.
     */
    private QhResponseParser responseParser = new QhResponseParser();

    /**
     * initCollections must run before any other call, because every collection field starts out
     * null.
     */
    public QhSmsChecker(Context context) {
        super(context);
        initCollections();
    }

    /**
     * Ends the single running subscription. It rebuilds the url_description_title key from
     * subscribeBiz, cancels the timeout, records the task status and tells listeners. code is the
     * business status written to the store: handleBizResult passes 0 on success, 1 when already
     * registered and 3 on failure. statusCode goes to the task status update. A null contactInfo
     * does nothing at all.
     */
    public void finishTask(ContactInfo contactInfo, String title, String text,
        int code, boolean success, int statusCode) {
        if (contactInfo != null) {
            // Must match the key built in subscribeBiz character for character. Otherwise the
            // bizTaskTimes lookup misses and the timeout is left running.
            StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
            buffer.append("_").append(contactInfo.getDescription())
                .append("_").append(contactInfo.getTitle());
            String key = buffer.toString();
            Log.d("CheckSmsQhImpl", "removeTaskAndBizMap,key=" + key);
            cancelBizTask(key, statusCode);

            bizTaskTimes.remove(key);
            // Cleared rather than trimmed, because subscribeBiz accepts a task only when none is
            // running, so every key belongs to the task being finished.
            bizKeys.clear();

            // rank holds the row id from insertBusinessRecord. Zero or less means no row was
            // stored, so there is no status update and no submit thread.
            if (contactInfo.getRank() > 0) {
                dataStore.updateBusinessStatus(contactInfo.getRank(), code);

                if (contactInfo.getDuration() > 0) {
                    new BusinessSubmitThread2(this, contactInfo, code).start();
                }
            }

            // 通知监听者办理结果
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onOrderResult(contactInfo, title, text, success);
                }
            }
        }
    }

    /**
     * subscribeBiz stored the BusinessTimeoutTask in pendingMap under this creation time.
     * Cancelling it stops the timeout firing after a reply has already settled the task. If no
     * time is recorded, nothing happens.
     */
    private void cancelBizTask(String key, int statusCode) {
        Long createdAt = (Long) bizTaskTimes.get(key);
        if (createdAt != null) {
            Log.d("CheckSmsQhImpl", "removeBizTask,key=" + key + ",exitTime=" + createdAt);
            TimerTask task = (TimerTask) pendingMap.get(createdAt);
            if (task != null) {
                task.cancel();
            }
            dataStore.updateTaskStatus(createdAt, typeBizTimeout, statusCode);
        }
    }

    /**
     * Turns a parsed value-added list into holders for listeners. When given a sender, it also
     * performs the second step of unsubscribeBiz: it finds the pending title in the list and
     * replies with that item's index. queryBizList passes null for a stored notice, so only a live
     * reply sends anything.
     */
    private void handleUsedBizs(String senderNumber, JSONObject json, Date createdAt) {
        List items = new ArrayList();
        // optInt gives 0 when 'total' or 'free' is missing, and these go to onCallUsageUpdated as
        // they are.
        int total = json.optInt("total");
        int count = json.optInt("free");
        JSONArray bizs = json.optJSONArray("bizs");
        if (bizs != null) {
            for (int i = 0; i < bizs.length(); i++) {
                try {
                    JSONObject data = bizs.getJSONObject(i);
                    ResultHolder item = new ResultHolder();
                    int item_index = data.optInt("index", 0);
                    item.setName(data.optString("name"));
                    item.setValue(data.optInt("value", 0));
                    items.add(item);
                    // 收到的短信带有业务序号，且有待退订的业务
                    if (senderNumber != null && unsubscribeTasks.size() > 0 && item_index > 0) {
                        for (int k = 0; k < unsubscribeTasks.size(); k++) {
                            ContactInfo contactInfo = (ContactInfo) unsubscribeTasks.get(k);
                            if (contactInfo != null) {
                                // '*' is stripped from both the task title and the item name, so a
                                // masked title still matches the listed name. The stripped name
                                // stays on the holder, so listeners see names without '*' only
                                // when a task was pending.
                                String title = contactInfo.getTitle().replace("*", "");
                                if (item.getName() != null) {
                                    item.setName(item.getName().replace("*", ""));
                                }
                                // 待退订业务与已开通业务名称一致，说明要退订的业务尚未退订，按序号发送退订短信
                                if (title.equals(item.getName())) {
                                    // Moving the title from start times to done times switches
                                    // checkPendingUnsubscribe from the 11-minute limit to the
                                    // 6-minute one.
                                    unsubscribeStartTimes.remove(contactInfo.getTitle());
                                    unsubscribeDoneTimes.put(contactInfo.getTitle(),
                                        System.currentTimeMillis());
                                    // Stores a record with the literal 2 where subscribeBiz passes
                                    // the task priority. The returned id becomes rank, which
                                    // handleUnsubscribeResult later updates with the outcome.
                                    contactInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(),
                                        contactInfo.getLevel(), 2, -1, -1, -1));

                                    // The reply is the bare index, for example '3' for the item
                                    // numbered 3, sent back to the number the list came from. The
                                    // timeout task fires after 300000 ms, 5 minutes, if no result
                                    // arrives first.
                                    sendSmsWithTask(senderNumber, Integer.toString(item_index), typeUnsubscribe,
                                        null,
                                        new ServiceUnsubscribeTimeoutTask(this, typeUnsubscribe, title),
                                        300000);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A reply without a 'bizs' array clears all unsubscribe timing, even for tasks still
            // queued in unsubscribeTasks.
            if (!unsubscribeStartTimes.isEmpty()) {
                unsubscribeStartTimes.clear();
            }
            if (!unsubscribeDoneTimes.isEmpty()) {
                unsubscribeDoneTimes.clear();
            }
        }
        // collectBizDiff compares against the value-added notice already stored. In handleSms this
        // call runs before the new reply is saved.
        List removed = new ArrayList(), added = new ArrayList();
        collectBizDiff(items, removed, added);
        for (ResultListener l : (List<ResultListener>) resultListeners) {
            l.onCallUsageUpdated(total, count, items, createdAt, removed, added);
        }
    }

    /**
     * Merges the bills of a multi-month query into per-name averages, plus a map of each month's
     * items, then removes the pending entry and notifies listeners. Nothing happens for a null or
     * empty list or when no listener is registered.
     */
    private void handleMonthBill(List holderList, Date createdAt) {
        if (holderList != null && holderList.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
            List result = new ArrayList();
            Map typed = new HashMap();
            // Keyed by the integer formed from the year digits followed by the month index. Its
            // size, the number of bills that carried data, is the divisor for the averages.
            SparseArray map = new SparseArray();
            for (int i = 0, j = holderList.size(); i < j; i++) {
                ApiResponse bill = (ApiResponse) holderList.get(i);
                JSONObject json = bill.getBill();
                if (json != null) {
                    List items = new ArrayList();
                    ResultHolder total = new ResultHolder();
                    total.setName("月总消费");
                    total.setValue(json.optDouble("total"));
                    items.add(total);
                    // typed keeps one running sum per item name across months. The first month
                    // creates the sum and later months add to it.
                    ResultHolder item = (ResultHolder) typed.get(total.getName());
                    if (item == null) {
                        item = new ResultHolder();
                        item.setName(total.getName());
                        item.setValue(total.getValue());
                        result.add(item);
                        typed.put(item.getName(), item);
                    } else {
                        item.setValue(((Double) item.getValue()) + (Double) total.getValue());
                    }
                    // Item values are parsed as doubles here, defaulting to 0, unlike
                    // handleMonthStatement, which keeps them as text.
                    JSONArray itemArray = json.optJSONArray("items");
                    if (itemArray != null && itemArray.length() > 0) {
                        for (int k = 0; k < itemArray.length(); k++) {
                            try {
                                JSONObject itemJson = itemArray.getJSONObject(k);
                                ResultHolder holder = new ResultHolder();
                                holder.setName(itemJson.optString("name"));
                                holder.setValue(itemJson.optDouble("value", 0));
                                items.add(holder);
                                ResultHolder sum = (ResultHolder) typed.get(holder.getName());
                                if (sum == null) {
                                    sum = new ResultHolder();
                                    sum.setName(holder.getName());
                                    sum.setValue(holder.getValue());
                                    result.add(sum);
                                    typed.put(holder.getName(), sum);
                                } else {
                                    sum.setValue(
                                        ((Double) sum.getValue()) + (Double) holder.getValue());
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A bill with no JSON adds nothing to the map, so it does not count toward the
                    // divisor.
                    StringBuilder builder = new StringBuilder();
                    builder.append(bill.getYear()).append(bill.getMonth());
                    map.put(DownloadUtils.toInt(builder.toString()), items);
                }
            }
            // Example: month totals 100.0 and 50.5 over two months sum to 150.5, then 150.5 / 2 =
            // 75.25 is formatted as '75.25' and parsed back into a double.
            DecimalFormat format = new DecimalFormat("0.00");
            for (ResultHolder holder : (List<ResultHolder>) result) {
                if (holder.getValue() != null) {
                    holder.setValue(DownloadUtils.toDouble(
                        format.format((Double) holder.getValue() / map.size())));
                }
            }
            // Rebuilds the pendingMonthBills key from the first bill's year, then its month index,
            // then the list size. For month index 4 and three bills, '4' and then '3' follow the
            // year digits. The delete finds the entry only if it was stored under the same digits.
            StringBuilder builder = new StringBuilder();
            builder.append((( ApiResponse) holderList.get(0)).getYear())
                .append((( ApiResponse) holderList.get(0)).getMonth())
                .append(holderList.size());
            int key = Integer.parseInt(builder.toString());
            pendingMonthBills.delete(key);
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onTariffUpdated((( ApiResponse) holderList.get(0)).getYear(),
                    (( ApiResponse) holderList.get(0)).getMonth(), holderList.size(), result, map,
                    createdAt);
            }
        }
    }

    /**
     * Fills removed and added by comparing the fresh list with this month's stored value-added
     * reply. Each output element is a one-entry map from name to value text. Example: stored names
     * A and B and fresh names B and C give added [{C=…}], with C's holder flagged, and removed
     * [{A=…}]. With no stored notice, or one that does not parse, both lists stay empty.
     */
    private void collectBizDiff(List total, List removed, List added) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, the same index every getMonthNotice call here passes.
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, 5, imsi);
        if (notice != null) {
            JSONObject json = responseParser.parseValueAddedServices(notice.getContent());
            if (json != null) {
                Map before = new HashMap();
                JSONArray array = json.optJSONArray("bizs");
                if (array != null && array.length() > 0) {
                    for (int p = 0; p < array.length(); p++) {
                        try {
                            JSONObject item = array.getJSONObject(p);
                            before.put(item.optString("name"), item.optString("value"));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Map typed = new HashMap();
                if (total != null && total.size() > 0) {
                    for (int p = 0; p < total.size(); p++) {
                        ResultHolder holder = (ResultHolder) total.get(p);
                        String key = holder.getName();
                        if (key != null) {
                            // '"" + value' turns the holder's value into text, so both maps hold
                            // strings and the stored and fresh sides are compared by name only.
                            typed.put(key, "" + holder.getValue());
                            if (before.get(key) == null) {
                                holder.setFlag(true);
                                Map item = new HashMap();
                                item.put(key, typed.get(key));
                                added.add(item);
                            }
                        }
                    }
                }
                for (Object key : before.keySet()) {
                    if (typed.get(key) == null) {
                        Map item = new HashMap();
                        item.put(key, before.get(key));
                        removed.add(item);
                    }
                }
            }
        }
    }

    /**
     * Passes providerName and three plan fields from a parsed base-info reply to every listener.
     * optString gives an empty string for a missing field.
     */
    private void handleTariffInfo(JSONObject tariff, Date createdAt) {
        if (tariff != null && resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onBizUpdated(
                    providerName, tariff.optString("baseName"), tariff.optString("tariffName"),
                    tariff.optString("tariffInfo"), createdAt);
            }
        }
    }

    /**
     * Reads replies to changePackage for the first queued task only. It returns false when nothing
     * is queued, when the duplicate-opening phrase appears, or when no phrase matches, which
     * leaves handleSms to its fallback. Store status is 0 on success, 4 on the rejection phrases
     * and 3 on system busy. createdAt is the pending send time handed to removeTask.
     */
    private boolean handlePackageChangeResult(String senderNumber, String smsText,
        long createdAt, int code) {
        if (packageTasks != null && packageTasks.size() > 0) {
            Iterator iterator = packageTasks.iterator();
            if (iterator.hasNext()) {
                RecordInfo task = (RecordInfo) iterator.next();
                // Checked before every other phrase, so a text with both this and a confirmation
                // phrase stays unhandled.
                if (smsText.indexOf("重复开通") != -1) {
                    return false;
                }
                // A confirmation prompt. The reply token follows the phrase the prompt quotes,
                // trying '1', then '是', then 'Y'. The pending entry is cleared and the reply goes
                // out with a fresh 5-minute ChangePackageTimeoutTask, while the task stays queued
                // for the final result. The text counts as handled even when no token is found.
                if (smsText.indexOf("您将办理") != -1 || smsText.indexOf("确认开通") != -1) {
                    String action = null;
                    if (smsText.indexOf("回复“1”") != -1) {
                        action = "1";
                    } else if (smsText.indexOf("回复“是”") != -1) {
                        action = "是";
                    } else if (smsText.indexOf("回复Y") != -1) {
                        action = "Y";
                    }
                    checkStartTimes.delete(typePackageChange);
                    removeTask(createdAt, code);
                    if (action != null) {
                        sendSmsWithTask(senderNumber, action, typePackageChange, null,
                            new ChangePackageTimeoutTask(this, typePackageChange, task), 300000);
                    }
                    return true;
                } else if (smsText.indexOf("成功办理产品变更") != -1) {
                    return true;
                } else if ((smsText.indexOf("已成功为您办理") != -1 || smsText.indexOf("00:00:00生效") != -1)
                    ) {
                    // Success: the task, its pending entry and its start time go, and the record
                    // gets status 0 before listeners see the text with true.
                    iterator.remove();

                    checkStartTimes.delete(typePackageChange);
                    packageTimes.remove(task.getTitle());

                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
                    }

                    // 提醒用户办理结果
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsSent("办理结果", smsText, true);
                        }
                    }

                    removeTask(createdAt, code);

                    return true;
                } else if (smsText.indexOf("您要办理的新资费") != -1 || smsText.indexOf("受理过且尚未生效") != -1
                    || smsText.indexOf("不能再次受理") != -1
                    || (smsText.indexOf("业务限制") != -1 && smsText.indexOf("不能再做主产品变更") != -1)
                    ) {
                    // Rejection phrases, for example a change already accepted but not yet in
                    // effect: status 4, and listeners still get true.
                    iterator.remove();
                    checkStartTimes.delete(typePackageChange);
                    packageTimes.remove(task.getTitle());

                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 4);
                    }

                    // 提醒用户办理结果
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsSent("办理结果", smsText, true);
                        }

                    }
                    removeTask(createdAt, code);

                    return true;
                } else if (smsText.indexOf("对不起，系统繁忙，") != -1) {
                    // System busy: status 3, and this is the only branch here that reports false
                    // to listeners.
                    iterator.remove();
                    checkStartTimes.delete(typePackageChange);
                    packageTimes.remove(task.getTitle());

                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
                    }

                    // 提醒用户办理结果
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsSent("办理结果", smsText, false);
                        }
                    }
                    removeTask(createdAt, code);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds name/value text holders from a realtime fee reply and passes 'use' and 'balance' to
     * onNetUsageUpdated. optDouble gives NaN for a missing field.
     */
    private void handleBalance(JSONObject fee, Date createdAt) {
        if (fee != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            JSONArray array = fee.optJSONArray("items");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(item.optString("name"));
                        holder.setValue(item.optString("value"));
                        items.add(holder);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onNetUsageUpdated(fee.optDouble("use"), fee.optDouble("balance"), items, createdAt);
            }
        }
    }

    /**
     * Tells whether text contains any non-empty entry of a comma list, accepting full-width commas
     * as well. Example: 'a，b' becomes 'a,b', splits into a and b, and matches any text containing
     * either. Null keywords give false. Empty entries, for example from ',,', are skipped because
     * indexOf("") always finds a match.
     */
    private boolean containsAnyKeyword(String text, String keywords) {
        boolean result = false;
        if (keywords != null) {
            keywords = keywords.replace("，", ",");
            String[] array = keywords.split(",");
            for (String keyword : array) {
                if (keyword.length() > 0 && text.indexOf(keyword) != -1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sorts a reply to the running subscription by phrase, in a fixed order where the first match
     * wins. Terminal branches remove the task and call finishTask with business status 1 (already
     * registered), 0 (success) or 3 (failure or busy). Confirmation prompts and the '您已申请' notice
     * are handled but keep the task. It is synchronized with subscribeBiz, which also changes
     * bizTasks.
     */
    private synchronized boolean handleBizResult(String senderNumber, String smsText, int code) {
        boolean result = false;
        if (bizTasks != null && bizTasks.size() != 0) {
            Iterator iterator = bizTasks.iterator();
            if (iterator.hasNext()) {
                ContactInfo contactInfo = (ContactInfo) iterator.next();
                // 已登记，不需要办理
                if ((smsText.indexOf("您已登记过") != -1 && smsText.indexOf("您已订购") == -1)
                    || smsText.indexOf("不需重复登记") != -1 || smsText.indexOf("无需重复办理") != -1) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", smsText, 1,
                        false, code);
                    result = true;
                } else if (smsText.indexOf("您将开通") != -1 || smsText.indexOf("您是否要开通") != -1) {
                    String action = null;
                    if (smsText.indexOf("回复“1”") != -1) {
                        action = "1";
                    } else if (smsText.indexOf("回复“是”") != -1) {
                        action = "是";
                    } else if (smsText.indexOf("同意回复Y") != -1 || smsText.indexOf("回复Y确认开通") != -1
                        || smsText.indexOf("回复Y确认") != -1) {
                        action = "Y";
                    }
                    if (action != null) {
                        SmsManager.getDefault().sendTextMessage(senderNumber, null, action, null, null);
                    }
                    result = true;
                } else if (smsText.indexOf("您申请开通的") != -1) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", smsText, 0, true,
                        code);
                    result = true;
                } else if (smsText.indexOf("您已申请") != -1) {
                    result = true;
                } else if (smsText.indexOf("您已经成功订购") != -1 || smsText.indexOf("您已成功订购") != -1
                    || smsText.indexOf("您已成功办理") != -1 || smsText.indexOf("您已成功开通") != -1
                    || (smsText.indexOf("您的") != -1 && smsText.indexOf("已开通") != -1)
                    || (smsText.indexOf("您办理的") != -1 && smsText.indexOf("下月1日生效") != -1)
                    || smsText.indexOf("变更套餐成功") != -1 || smsText.indexOf("已被成功受理") != -1
                    || smsText.indexOf("将在24小时内生效") !=
                    -1) {

                    iterator.remove();
                    finishTask(contactInfo, "办理结果", smsText, 0, true,
                        code);
                    // After a successful top-up pack, with '流量加油包' in the title, FlowTopUpThread
                    // is started in addition to finishTask.
                    if (contactInfo.getTitle() != null &&
                        contactInfo.getTitle().indexOf("流量加油包") != -1) {
                        new FlowTopUpThread(this).start();
                    }
                    result = true;
                } else if ((smsText.indexOf("办理失败") != -1 && smsText.indexOf("不能叠加办理") != -1) ||
                    (smsText.indexOf("办理失败") != -1 && smsText.indexOf("推荐的业务") != -1)
                    || (smsText.indexOf("办理开通") != -1 && smsText.indexOf("业务失败") != -1)
                    || (smsText.indexOf("套餐变更不成功") != -1)) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", smsText, 3,
                        false, code);
                    result = true;
                } else if (smsText.indexOf("对不起，系统忙，") != -1) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", smsText, 3,
                        false, code);
                    result = true;
                } else if (containsAnyKeyword(smsText, contactInfo.getRegion())) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", smsText, 0, true,
                        code);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Reads replies for the first queued points exchange. The failure phrases and '我们已受理' both
     * write store status 1, and a confirmed success writes 0. Listeners get false only for the
     * failures. A prompt to reply with anything to confirm is answered with '是' under a new
     * 5-minute timeout, and the task is kept. Returns false when no phrase matches.
     */
    private boolean handleExchangeResult(String senderNumber, String smsText, long dispatchedAt, int code) {
        if (exchangeTasks.size() > 0) {
            Iterator iterator = exchangeTasks.iterator();
            if (iterator.hasNext()) {
                PagedItem task = (PagedItem) iterator.next();
                if (smsText.indexOf("兑换不成功") != -1
                    || smsText.indexOf("兑换编码对应的礼品已经下线") != -1
                    || (smsText.indexOf("所需的基础功能") != -1 && smsText.indexOf("导致您无法兑换") != -1)
                    || (smsText.indexOf("您兑换的") != -1 && smsText.indexOf("月末不接受兑换") != -1)
                    || (smsText.indexOf("您本月已兑换") != -1 && smsText.indexOf("下月再进行兑换")
                    != -1)) {
                    // Dropping the number from exchangeKeys stops startsWithExchangeKey from
                    // routing further messages from it to handleSms.
                    exchangeTimes.remove(task.getName());
                    exchangeKeys.remove(task.getSmsNumber());
                    // 提醒用户办理结果
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsConfirmed("兑换结果", smsText, false);
                        }
                    }
                    iterator.remove();
                    checkStartTimes.delete(typeExchange);
                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), 1);
                    }
                    removeTask(dispatchedAt, code);
                    return true;
                } else if (smsText.indexOf("回复任意内容确认兑换") != -1) {
                    checkStartTimes.delete(typeExchange);
                    removeTask(dispatchedAt, code);
                    sendSmsWithTask(senderNumber, "是", typeExchange, null,
                        new ExchangeGiftTimeoutTask(this, typeExchange, task), 300000);
                    return true;
                } else if (smsText.indexOf("我们已受理") != -1) {
                    exchangeTimes.remove(task.getName());
                    exchangeKeys.remove(task.getSmsNumber());

                    // 提醒用户办理结果
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsConfirmed("兑换结果", smsText, true);
                        }
                    }

                    iterator.remove();

                    checkStartTimes.delete(typeExchange);

                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), 1);
                    }
                    removeTask(dispatchedAt, code);
                    return true;
                } else if (smsText.indexOf("受理成功") != -1
                    || smsText.indexOf("您已成功通过短信兑换") != -1) {
                    exchangeTimes.remove(task.getName());
                    exchangeKeys.remove(task.getSmsNumber());

                    iterator.remove();

                    checkStartTimes.delete(typeExchange);

                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), 0);
                    }

                    // 提醒用户办理结果
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener listener : (List<ResultListener>) resultListeners) {
                            listener.onSmsConfirmed("兑换结果", smsText, true);
                        }
                    }

                    removeTask(dispatchedAt, code);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds text holders from a bill-total reply and passes 'total' (NaN when missing) and the
     * items to onAccountUpdated.
     */
    private void handleTotalFee(JSONObject fee, Date createdAt) {
        if (fee != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            JSONArray array = fee.optJSONArray("items");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(item.optString("name"));
                        holder.setValue(item.optString("value"));
                        items.add(holder);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onAccountUpdated(fee.optDouble("total"), items, createdAt);
            }
        }
    }

    /**
     * Counts only senders starting with serviceNumber or '10658'. Each queued task is tested
     * against the same text, so all of them get the same outcome, and unsubscribeBiz keeps that to
     * one task. Success writes status 0 and failure 3. An in-progress notice only informs
     * listeners and keeps the task.
     */
    private boolean handleUnsubscribeResult(String senderNumber, String smsText, long dispatchedAt,
        int code) {
        boolean result = false;
        if (unsubscribeTasks.size() > 0 && smsText != null && (senderNumber.startsWith(serviceNumber)
            || senderNumber.startsWith("10658"))) {
            for (Iterator iterator = unsubscribeTasks.iterator(); iterator.hasNext(); ) {
                ContactInfo task = (ContactInfo) iterator.next();
                if (smsText.indexOf("成功退订") != -1 || smsText.indexOf("成功取消") != -1
                    || smsText.indexOf("下月不再收取费用") != -1
                    || smsText.indexOf("服务变更业务已经完成") != -1) {
                    iterator.remove();
                    // Clearing typeUnsubscribe from checkStartTimes ends handleSms routing for
                    // this unsubscribe, and removing the done time stops checkPendingUnsubscribe
                    // from expiring it later.
                    checkStartTimes.delete(typeUnsubscribe);
                    unsubscribeDoneTimes.remove(task.getTitle());
                    if (task.getRank() > 0) {
                        dataStore.updateBusinessStatus(task.getRank(), 0);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onCancelResult(task, "退订结果", smsText, true);
                        }
                    }

                    removeTask(dispatchedAt, code);
                    result = true;
                } else if (smsText.indexOf("您取消的") != -1 && smsText.indexOf("正在受理") != -1) {
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onCancelResult(task, "退订结果", smsText, true);
                        }
                    }
                    result = true;
                } else if (smsText.indexOf("您要退订的") != -1 && smsText.indexOf("退订失败") != -1) {
                    iterator.remove();
                    checkStartTimes.delete(typeUnsubscribe);
                    unsubscribeDoneTimes.remove(task.getTitle());
                    if (task.getRank() > 0) {
                        dataStore.updateBusinessStatus(task.getRank(), 3);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onCancelResult(task, "退订失败", smsText, false);
                        }
                    }

                    removeTask(dispatchedAt, code);
                    result = true;
                }
            }
        }
        return result;
    }

    // 一键优化：依次执行队列中的查询，全部完成后开始优化
    private void continueOptimize(int finishedType) {
        // Does nothing after stopOptimize or once the run has ended, so late replies cannot
        // restart it.
        if (optimizing) {
            if (finishedType != -1) {
                optimizeQueue.delete(finishedType);
            }
            if (optimizeQueue.size() > 0) {
                // Each query gets timestamp 20000 and checkTime 300000. A stored notice is reused
                // only if it arrived within the last 20 seconds. For queryBill, 20000 is also at
                // most 60000, so its billing cache is skipped.
                switch (optimizeQueue.keyAt(0)) {
                    case typeUsedBizs:
                        queryBaseInfo(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查基础信息");
                            }
                        }
                        break;
                    case typeBillTotal:
                        queryBill(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查本月消费");
                            }
                        }
                        break;
                    case typeFlowDetail:
                        queryFreeUsage(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查套餐余量");
                            }
                        }
                        break;
                    case typeValueAdded:
                        queryBizList(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查在用业务");
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (syncListeners != null && syncListeners.size() > 0) {
                    for (SyncListener listener : (List<SyncListener>) syncListeners) {
                        listener.onComplete();
                    }
                }
                // Sync listeners have already had onComplete for the queries before the optimize
                // step itself starts or fails.
                if (apiClient != null) {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener listener : (List<SyncListener>) syncListeners) {
                            listener.onMessage("正在优化..");
                        }
                    }
                    new OptimizeThread(this).start();
                } else if (syncListeners != null && syncListeners.size() > 0) {
                    for (SyncListener listener : (List<SyncListener>) syncListeners) {
                        listener.onFailure(1, "系统错误，无法优化!");
                    }
                }
                // Cleared on both paths, so a later startOptimize can fill the queue again.
                optimizing = false;
            }
        }
    }

    /**
     * Sends one month's bill to listeners: a '月总消费' holder with the total comes first, then the
     * named items as text values. The year and month come from the parsed 'year_int' and
     * 'month_int', not from the caller.
     */
    private void handleMonthStatement(JSONObject statement, Date createdAt) {
        if (statement != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            ResultHolder total = new ResultHolder();
            total.setName("月总消费");
            total.setValue(statement.optDouble("total"));
            items.add(total);
            JSONArray array = statement.optJSONArray("items");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(item.optString("name"));
                        holder.setValue(item.optString("value"));
                        items.add(holder);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                String err = statement.optString("errmsg");
                // optString returns an empty string for a missing 'errmsg', so the length test
                // decides. A non-empty message goes to onBalanceUpdated with 3 instead of the
                // bill.
                if (err == null || err.length() == 0) {
                    l.onCallDetailsUpdated(statement.optInt("year_int"), statement.optInt("month_int"), items,
                        createdAt);
                } else {
                    l.onBalanceUpdated(3,
                        statement.optString("errmsg"));
                }
            }
        }
    }

    /**
     * Groups a parsed usage reply into up to four StatisticsItems under 'net', 'wlan', 'call' and
     * 'sms', each with children from the matching list. Data values are read as doubles and kept
     * when used or remaining is above zero. The other three are ints kept only when their total is
     * positive. Example: netUse 0 and netLave 0 leave out 'net' entirely. Listeners are told even
     * if the map is empty.
     */
    private void handleFlowDetail(JSONObject usage, Date createdAt) {
        if (usage != null && resultListeners != null && resultListeners.size() > 0) {
            Map map = new HashMap();
            double use = usage.optDouble("netUse");
            double left = usage.optDouble("netLave");
            if (use > 0 || left > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName("数据流量");
                item.setUsed(use);
                item.setRemaining(left);
                JSONArray array = usage.optJSONArray("netList");
                if (array != null && array.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem detail = new StatisticsItem();
                            detail.setName(array.getJSONObject(i).optString("name"));
                            detail.setTotal(array.getJSONObject(i).optDouble("netTotal"));
                            detail.setUsed(array.getJSONObject(i).optDouble("netUse"));
                            detail.setRemaining(array.getJSONObject(i).optDouble("netLave"));
                            // Only data children carry 'attr'; parseFlowUsage uses its 'night' and
                            // 'td' values to split those packages from the main total.
                            detail.setAttribute(array.getJSONObject(i).optString("attr"));
                            itemList.add(detail);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                map.put("net", item);
            }
            int wlanTotal = usage.optInt("wlanTotal");
            if (wlanTotal > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName(usage.optString("wlanName"));
                item.setTotal(wlanTotal);
                item.setUsed(usage.optInt("wlanUse"));
                item.setRemaining(usage.optInt("wlanLave"));
                JSONArray array = usage.optJSONArray("wlanList");
                if (array != null && array.length() > 0) {
                    List itemList = new ArrayList();

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem detail = new StatisticsItem();
                            detail.setName(array.getJSONObject(i).optString("name"));
                            detail.setTotal(array.getJSONObject(i).optInt("wlanTotal"));
                            detail.setUsed(array.getJSONObject(i).optInt("wlanUse"));
                            detail.setRemaining(array.getJSONObject(i).optInt("wlanLave"));
                            itemList.add(detail);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                map.put("wlan", item);
            }
            int callTotal = usage.optInt("callTotal");
            if (callTotal > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName("总通话时长");
                item.setTotal(callTotal);
                item.setUsed(usage.optInt("callUse"));
                item.setRemaining(usage.optInt("callLave"));
                JSONArray array = usage.optJSONArray("callList");
                if (array != null && array.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem detail = new StatisticsItem();
                            detail.setName(array.getJSONObject(i).optString("name"));
                            detail.setTotal(array.getJSONObject(i).optInt("callTotal"));
                            detail.setUsed(array.getJSONObject(i).optInt("callUse"));
                            detail.setRemaining(array.getJSONObject(i).optInt("callLave"));
                            itemList.add(detail);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                map.put("call", item);
            }
            int smsTotal = usage.optInt("smsTotal");
            if (smsTotal > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName("免费短信条数");
                item.setTotal(smsTotal);
                item.setUsed(usage.optInt("smsUse"));
                item.setRemaining(usage.optInt("smsLave"));
                JSONArray array = usage.optJSONArray("smsList");
                if (array != null && array.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            StatisticsItem detail = new StatisticsItem();
                            detail.setName(array.getJSONObject(i).optString("name"));
                            detail.setTotal(array.getJSONObject(i).optInt("smsTotal"));
                            detail.setUsed(array.getJSONObject(i).optInt("smsUse"));
                            detail.setRemaining(array.getJSONObject(i).optInt("smsLave"));
                            itemList.add(detail);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                map.put("sms", item);
            }
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onIntegralUpdated(map, createdAt);
            }
        }
    }

    /**
     * Reads 'score' as an int, 0 when missing, and passes it to onMessageCountUpdated.
     */
    private void handleScore(JSONObject score, Date createdAt) {
        int num = score.optInt("score");
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onMessageCountUpdated(num);
            }
        }
    }

    /**
     * Replays a reply cached during billing instead of sending the query again. The entry must
     * start with year, month index and day run together and be at most 10800000 ms, three hours,
     * old. The stored text then goes to notifyCallbacks after a 300 ms pause on the calling
     * thread. A save time that fails to parse stays 0, far older than three hours, so the entry is
     * rejected.
     */
    private boolean tryCachedResult(int type, int year, int month, int day) {
        boolean result = false;
        String value = (String) cachedResults.get(type);
        StringBuilder builder = new StringBuilder();
        builder.append(year).append(month).append(day);
        if (value != null && value.startsWith(builder.toString())) {
            // Splitting on '#x' gives the date prefix, the save time in milliseconds and the text,
            // in the layout handleSms writes.
            String[] period = value.split("#x");
            long timestamp = 0;
            try {
                timestamp = Long.parseLong(period[1].trim());
            }
            catch (Exception e) {}

            // 缓存结果在3小时内有效
            if (System.currentTimeMillis() - timestamp <= 3 * 60 * 60 * 1000) {
                String serialized = period[2];
                try {
                    Thread.sleep(300);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notifyCallbacks(type, serialized);
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the sender starts with the description or website of the running subscription. An
     * empty bizKeys gives false.
     */
    private boolean startsWithBizKey(String senderNumber) {
        boolean result = false;
        for (Object item : bizKeys.keySet()) {
            if (senderNumber.startsWith((String) item)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when the sender starts with the number of a queued exchange. An empty exchangeKeys
     * gives false.
     */
    private boolean startsWithExchangeKey(String senderNumber) {
        boolean result = false;
        for (Object item : exchangeKeys.keySet()) {
            if (senderNumber.startsWith((String) item)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Summarises a stored usage reply in its own units, which getFlowSuggestions treats as
     * megabytes. 'use' is netUse. 'total' is netUse plus netLave minus the netTotal of every
     * 'night' or 'td' package, which are kept apart. Example: netUse 50, netLave 150 and one night
     * package with netTotal 100 and netUse 20 give total 100, totalNight 100 and useNight 20.
     * 'use' is present only when parsing succeeds.
     */
    private Map parseFlowUsage(String text) {
        Map map = new HashMap();
        double total = 0, totalNight = 0, totalTd = 0, useNight = 0, useTd = 0;
        JSONObject statistics = responseParser.parseUsageDetail(text);
        if (statistics != null) {
            double use = statistics.optDouble("netUse");
            total = use + statistics.optDouble("netLave");
            useNight = 0;
            JSONArray array = statistics.optJSONArray("netList");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    String attribute = item.optString("attr");
                    if (attribute != null && (attribute.equals("night") || attribute.equals("td"))) {
                        if (attribute.equals("night")) {
                            useNight += item.optDouble("netUse");
                            totalNight += item.optDouble("netTotal");
                        } else if (attribute.equals("td")) {
                            useTd += item.optDouble("netUse");
                            totalTd += item.optDouble("netTotal");
                        }
                        total -= item.optDouble("netTotal");
                    }
                }
            }
            map.put("use", use);
        }
        map.put("total", total);
        map.put("totalTd", totalTd);
        map.put("totalNight", totalNight);
        map.put("useTd", useTd);
        map.put("useNight", useNight);
        return map;
    }

    /**
     * Creates every shared collection. The query codes are the message bodies sent to
     * serviceNumber for types 0 to 6.
     */
    private void initCollections() {
        queryCodes = new SparseArray();
        queryCodes.put(typeUsedBizs, "ZYYWCX");
        queryCodes.put(typeBillTotal, "1031");
        queryCodes.put(typeRealtimeFee, "107");
        queryCodes.put(typeFlowDetail, "cxpp");
        queryCodes.put(typeValueAdded, "0000");
        queryCodes.put(typeMonthBill, "103");
        queryCodes.put(typeScore, "CXJF");

        unsubscribeStartTimes = new HashMap();
        unsubscribeDoneTimes = new HashMap();
        exchangeTimes = new HashMap();
        exchangeKeys = new HashMap();
        bizTaskTimes = new HashMap();
        bizKeys = new HashMap();
        bizTasks = new ArrayList();
        unsubscribeTasks = new ArrayList();
        exchangeTasks = new ArrayList();
        pendingMonthBills = new SparseArray();
        optimizeQueue = new SparseIntArray();
        packageTasks = new ArrayList();
        packageTimes = new HashMap();
        cachedResults = new SparseArray();
    }

    /**
     * Returns 1, 2 or 0 from the expected type, the status and the sender. With expected above 0,
     * it returns 1 when status equals expected and 2 otherwise. With expected 0 or less: a sender
     * starting with '0' gives 2, a 7-character sender gives 1 or 2 by the same status test,
     * '12580' gives 1, and any other sender gives 0. Example: expected 0 and sender '12580' return
     * 1 whatever the status.
     */
    @Override
    public int getNumberType(int expected, String sender, int status, String body) {
        int code = 1;
        if (expected > 0) {
            if (expected != status) {
                code = 2;
            }
        } else {
            if (sender.startsWith("0")) {
                code = 2;
            } else if (sender.length() == 7) {
                if (expected != status) {
                    code = 2;
                }
            } else if (!sender.equals("12580")) {
                code = 0;
            }
        }
        return code;
    }

    @Override
    public String getProvinceCode() {
        return "qh";
    }

    /**
     * For realtime fee, value-added and score queries with status 0, replaces known service texts
     * with short two-line messages. The billing-in-progress text is recognised only for realtime
     * fee. Other types, other statuses and null or unmatched text come back unchanged.
     */
    @Override
    public String normalizeError(int expected, int status, String text) {
        switch (expected) {
            case typeRealtimeFee: {
                if (status == 0 && text != null) {
                    if (text.indexOf("很抱歉，目前系统正在出帐") != -1) {
                        text = "已用话费及余额\n正进行月初出帐";
                    } else if (text.indexOf("检查不到您的sim卡,") != -1) {
                        text = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            }
            case typeValueAdded: {
                if (status == 0 && text != null) {
                    if (text.indexOf("检查不到您的sim卡,") != -1) {
                        text = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            }
            case typeScore: {
                if (status == 0 && text != null) {
                    if (text.indexOf("检查不到您的sim卡,") != -1) {
                        text = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            }
        }
        return text;
    }

    /**
     * Returns the stored business records for code whose title is missing from this month's stored
     * value-added list. Records are keyed by title, so duplicates collapse to the last one read.
     * With no stored list, every record is returned.
     */
    @Override
    public List getUnsubscribableBizList(int code) {
        List data = new ArrayList();

        Calendar.getInstance().add(Calendar.MONTH, -3);

        List items = dataStore.getBusinessRecords(imsi, code);
        Map map = new HashMap();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ContactInfo info = (ContactInfo) items.get(i);
                map.put(info.getTitle(), info);
            }
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, 5, imsi);
        if (notice != null) {
            JSONObject json = responseParser.parseValueAddedServices(notice.getContent());
            if (json != null) {
                JSONArray array = json.optJSONArray("bizs");
                if (array != null) {
                    for (int p = 0; p < array.length(); p++) {
                        try {
                            JSONObject item = array.getJSONObject(p);
                            if (map.get(item.optString("name")) != null) {
                                map.remove(item.optString("name"));
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        data.addAll(map.values());
        return data;
    }

    /**
     * Lists the requests a message might belong to, for onSmsRecordsLoaded in handleSms. It uses
     * the same sender test as handleSms and returns null when that fails. Each entry maps 'type',
     * 'checkTime' and, for unsubscribe, exchange, package change and a running subscription, a
     * 'param' naming the task. Action types are listed only while their task exists; plain query
     * types are always listed.
     */
    @Override
    public List getPendingChecks(String senderNumber, String smsBody) {
        List items = null;
        if ((checkStartTimes.size() > 0 && (senderNumber.startsWith(serviceNumber) ||
            startsWithExchangeKey(senderNumber)))
            || startsWithBizKey(senderNumber)) {
            items = new ArrayList();
            for (int i = 0; i < checkStartTimes.size(); i++) {
                Map item = new HashMap();
                int code = checkStartTimes.keyAt(i);
                long checkTime = (Long) checkStartTimes.valueAt(i);
                item.put("type", code);
                item.put("checkTime", checkTime);
                switch (code) {
                    case typeUnsubscribe: {
                        if (unsubscribeTasks.size() > 0) {
                            item.put("param", (((ContactInfo) unsubscribeTasks.get(0))).getTitle());
                            items.add(item);
                        }
                        break;
                    }
                    case typeExchange: {
                        // An exchange entry also needs the sender to be the exchange number, which
                        // a service-number sender may not be.
                        if (exchangeTasks.size() > 0 && startsWithExchangeKey(senderNumber)) {
                            item.put("param", (((PagedItem) exchangeTasks.get(0))).getName());
                            items.add(item);
                        }
                        break;
                    }
                    case typePackageChange: {
                        if (packageTasks.size() > 0) {
                            item.put("param", (((RecordInfo) packageTasks.get(0))).getTitle());
                            items.add(item);
                        }
                        break;
                    }
                    default: {
                        items.add(item);
                    }
                }
            }
            // Adds at most one subscription entry: the loop takes the first stored time, pairs it
            // with bizTasks.get(0) and breaks.
            if (bizTaskTimes.size() > 0 && startsWithBizKey(senderNumber)) {
                for (Iterator iterator = bizTaskTimes.values().iterator(); iterator.hasNext(); ) {
                    long checkTime = (Long) iterator.next();
                    Map item = new HashMap();
                    ContactInfo dto = (ContactInfo) bizTasks.get(0);
                    item.put("type", typeBizTimeout);
                    item.put("checkTime", checkTime);
                    item.put("param", dto.getTitle());
                    items.add(item);
                    break;
                }
            }
        }
        return items;
    }

    /**
     * Asks for the bill of a 0-based month in year. A cached billing refusal is replayed first,
     * then this month-bill notice in the store is parsed. Only when both fail is the month-bill
     * code sent, followed by an offset counted back from the current month.
     */
    @Override
    public void queryMonthBill(int year, int month, long checkTime) {
        // The cache prefix uses the month after the one requested, with today's day of month.
        // handleSms caches a month-bill refusal under the requested bill's month index plus one.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.add(Calendar.MONTH, 1);
        if (!tryCachedResult(
            typeMonthBill, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE))) {
            boolean handled = false;

            NoticeInfo notice = dataStore.getMonthNotice(year, month, typeMonthBill, imsi);
            if (notice != null) {
                // 尝试从已保存的短信中获取该月账单
                String body = notice.getContent();
                // The parser takes a 1-based month, hence month + 1.
                JSONObject bill = responseParser.parseMonthBill(body, year, month + 1);
                if (bill != null) {
                    handleMonthStatement(bill, notice.getReceiveTime());
                    handled = true;
                }
            }

            if (!handled) {
                StringBuilder builder = new StringBuilder((String) queryCodes.get(typeMonthBill));
                Calendar calendar2 = Calendar.getInstance();
                // 跟当前月份比较
                if (calendar2.get(Calendar.YEAR) == year) {
                    // Offset example: current index 5 and requested index 3 in the same year
                    // append 5 - 3 + 1 = 3. For an earlier year 12 is added, so current index 1
                    // and requested index 10 append 1 + 12 - 10 + 1 = 4. A later year appends
                    // nothing.
                    builder.append(calendar2.get(Calendar.MONTH) - month + 1);
                } else if (calendar2.get(Calendar.YEAR) > year) {
                    builder.append(calendar2.get(Calendar.MONTH) + 12 - month + 1);
                }
                // The year and month travel with the request. handleSms reads them back from
                // pendingPayloads under typeMonthBill to parse the reply and to save the notice.
                ApiResponse billInfo = new ApiResponse();
                billInfo.setYear(year);
                billInfo.setMonth(month);
                sendSms(serviceNumber, builder.toString(), typeMonthBill, billInfo, checkTime);
            }
        }
    }

    /**
     * Reuses this month's stored base-info reply if it arrived less than timestamp ms ago, or at
     * any age when timestamp is 0; otherwise it sends the base-info code. A reused reply also
     * moves the optimize run on while that type is still queued, just as a live reply does through
     * handleSms.
     */
    @Override
    public void queryBaseInfo(long timestamp, long checkTime) {
        boolean handled = true;

        Calendar c = Calendar.getInstance();
        NoticeInfo n = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH), typeUsedBizs, imsi);
        if (n != null && (System.currentTimeMillis() - n.getReceiveTime().getTime() < timestamp
            || timestamp == 0)) {
            JSONObject sms = responseParser.parsePlan(n.getContent());
            if (sms != null) {
                handleTariffInfo(sms, n.getReceiveTime());
                if (optimizing && optimizeQueue.indexOfKey(typeUsedBizs) >= 0) {
                    continueOptimize(typeUsedBizs);
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            sendSms(serviceNumber, (String) queryCodes.get(typeUsedBizs), typeUsedBizs, null,
                checkTime);
        }
    }

    /**
     * Starts a subscription when none is running; otherwise it only tells listeners which one is
     * running. It records the start, registers the sender prefixes for replies, schedules a
     * BusinessTimeoutTask after checkTime ms and stores a business record. Then it either sends
     * the url text to serviceNumber itself (status 0) or passes the work to OpenServiceThread. It
     * is synchronized with handleBizResult.
     */
    @Override
    public synchronized void subscribeBiz(ContactInfo contactInfo, String smsText, long checkTime) {
        Log.e("CheckSmsQhImpl", contactInfo.getTitle() + "," + contactInfo.getUrl() + ","
            + contactInfo.getDescription() + "," + contactInfo.getLevel());

        if (bizTasks.size() == 0) {
            bizTasks.add(contactInfo);
            StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
            buffer.append("_").append(contactInfo.getDescription()).append("_")
                .append(contactInfo.getTitle());
            // 记录办理开始时间及相关短信号码
            long createdAt = System.currentTimeMillis();
            String key = buffer.toString();
            // createdAt is both this value and the pendingMap key, which is how cancelBizTask
            // later finds the timeout.
            bizTaskTimes.put(buffer.toString(), createdAt);
            // Replies may come from the description or the website number; both become keys so
            // startsWithBizKey accepts either.
            bizKeys.put(contactInfo.getDescription(), createdAt);
            if (contactInfo.getWebsite() != null && contactInfo.getWebsite().length() > 0) {
                bizKeys.put(contactInfo.getWebsite(), createdAt);
            }

            // The timeout text asks the user to check the phone number when status is 1 and a
            // phone is set, and otherwise suggests retrying or checking the used-business list.
            StringBuilder tips = new StringBuilder();
            if (contactInfo.getStatus() == 1 && contactInfo.getPhone() != null
                && contactInfo.getPhone().length() > 0) {
                tips.append("尊敬的").append(contactInfo.getPhone()).append("客户，您好！您申请开通")
                    .append(contactInfo.getTitle())
                    .append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            } else {
                tips.append("尊敬的客户，您好！您申请开通").append(contactInfo.getTitle())
                    .append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }
            // 增值业务办理超时
            BusinessTimeoutTask task = new BusinessTimeoutTask(this, key, contactInfo, tips);
            pendingMap.put(createdAt, task);
            timer.schedule(task, checkTime);

            // rank becomes the stored row id, which finishTask and checkPendingBiz update with the
            // outcome.
            contactInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(),
                contactInfo.getLevel(), contactInfo.getPriority(), -1, contactInfo.getTotal(),
                contactInfo.getWeight()));

            if (contactInfo.getStatus() == 0) {
                // 由本机直接发送开通短信
                SmsManager.getDefault().sendTextMessage(serviceNumber, null, contactInfo.getUrl(),
                    null, null);
                // Only the direct-send path tells listeners that the request was submitted. This
                // notice passes false as the success flag.
                if (resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener l : (List<ResultListener>) resultListeners) {
                        l.onOrderResult(contactInfo, "温馨提示", "尊敬的客户！系统已为您提交开通" + contactInfo.getTitle()
                            + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            } else {
                new OpenServiceThread(this, smsText, contactInfo).start();
            }
        } else {
            ContactInfo dto = (ContactInfo) bizTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onOrderResult(contactInfo, "温馨提示",
                        "同一时刻只能办理一个业务，正在办理的是： " + dto.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * Runs an unsubscribe in two steps. This call sends the value-added list query, and when that
     * reply arrives handleUsedBizs finds the title and replies with its index. Only one
     * unsubscribe runs at a time. The timeout scheduled here carries type typeValueAdded and the
     * title, and dropRequest's typeValueAdded branch undoes exactly this step.
     */
    @Override
    public void unsubscribeBiz(String packageName, Integer unsubscribeCode, long checkTime) {
        if (unsubscribeTasks.size() == 0) {
            unsubscribeStartTimes.put(packageName, System.currentTimeMillis());
            ContactInfo task = new ContactInfo();
            task.setTitle(packageName);
            task.setPriority(2);
            // level holds the caller's unsubscribeCode and is later passed to insertBusinessRecord
            // by handleUsedBizs.
            task.setLevel(unsubscribeCode.intValue());
            unsubscribeTasks.add(task);

            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onCancelResult(task, "温馨提示",
                    "即将为您办理退订业务，本次退订的是" + packageName + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
            }
            sendSmsWithTask(serviceNumber, (String) queryCodes.get(typeValueAdded), typeValueAdded,
                null, new ServiceUnsubscribeTimeoutTask(this, typeValueAdded, packageName, task),
                checkTime);
        } else {
            ContactInfo dto = (ContactInfo) unsubscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onCancelResult(dto, "温馨提示",
                        "同一时刻只能退订一个业务，正在退订的是：" + dto.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
                }
            }
        }
    }

    /**
     * Sends packageText to the number packageTitle2 and waits up to 300000 ms, 5 minutes, under
     * ChangePackageTimeoutTask; handlePackageChangeResult reads the replies. packageLevel becomes
     * the record's package id. A second call while a change is queued only reports the running
     * one.
     */
    @Override
    public void changePackage(String packageTitle, Integer packageLevel, String packageTitle2,
        String packageText) {
        if (packageTasks.size() == 0) {
            RecordInfo recordInfo = new RecordInfo();
            recordInfo.setPackageId(packageLevel.intValue());
            recordInfo.setTitle(packageTitle);
            recordInfo.setSmsBody(packageText);
            recordInfo.setSmsNumber(packageTitle2);
            packageTasks.add(recordInfo);
            packageTimes.put(packageTitle, System.currentTimeMillis());

            recordInfo.setRecordId(dataStore
                .insertPackageChangeRecord(deviceId, imsi, packageTitle, packageLevel.intValue(), -1));

            // 发送变更套餐短信，5分钟内等待办理结果
            sendSmsWithTask(packageTitle2, packageText, typePackageChange, null,
                new ChangePackageTimeoutTask(
                    this, typePackageChange, packageTitle, recordInfo), 300000);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + packageTitle + "，请您关闭“温馨提示”框等候！",
                        false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                RecordInfo recordInfo = (RecordInfo) packageTasks.get(0);
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsSent("温馨提示",
                        "同一时刻只能更换一个资费套餐，正在办理的是："
                            + recordInfo.getTitle() + "，请您关闭“温馨提示”框等候！",
                        false);
                }
            }
        }
    }

    /**
     * Sends packageText to the number packageTitle2 to exchange points for an item and waits
     * checkTime ms under ExchangeGiftTimeoutTask; handleExchangeResult reads the replies.
     * integralType is stored as the score. A second call while one is queued only reports the
     * running exchange.
     */
    @Override
    public void exchangeIntegral(String packageTitle, Integer integralType, String packageTitle2,
        String packageText, long checkTime) {
        if (exchangeTasks.size() == 0) {
            PagedItem pagedItem = new PagedItem();
            pagedItem.setScore(integralType.intValue());
            pagedItem.setName(packageTitle);
            pagedItem.setSmsBody(packageText);
            pagedItem.setSmsNumber(packageTitle2);
            exchangeTasks.add(pagedItem);
            exchangeTimes.put(packageTitle, System.currentTimeMillis());
            // Registering packageTitle2 is what lets handleSms and getPendingChecks accept
            // messages from that number.
            exchangeKeys.put(packageTitle2, System.currentTimeMillis());

            pagedItem.setRecordId(dataStore
                .insertExchangeRecord(deviceId, imsi, packageTitle, integralType.intValue(), -1));

            sendSmsWithTask(packageTitle2, packageText, typeExchange, null,
                new ExchangeGiftTimeoutTask(
                    this, typeExchange, packageTitle, packageTitle2, pagedItem), checkTime);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + packageTitle + "，请您关闭“温馨提示”框等候！",
                        false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                PagedItem pagedItem = (PagedItem) exchangeTasks.get(0);
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onSmsConfirmed("温馨提示",
                        "同一时刻只能兑换一个商品，正在兑换的是：" + pagedItem.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * True when the trimmed name, with '*' removed, equals a name in this month's stored
     * value-added list after the same cleanup. A null name, no stored list or a list that does not
     * parse gives false.
     */
    @Override
    public boolean isBizActive(String name) {
        boolean used = false;

        if (name != null) {
            name = name.trim().replace("*", "");
            Calendar calendar = Calendar.getInstance();
            NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(
                Calendar.MONTH), 5, imsi);
            if (notice != null) {
                JSONObject json = responseParser.parseValueAddedServices(notice.getContent());
                if (json != null) {
                    JSONArray array = json.optJSONArray("bizs");
                    if (array != null) {
                        for (int p = 0; p < array.length(); p++) {
                            try {
                                JSONObject item = array.getJSONObject(p);
                                if (name.equals(item.optString("name").trim().replace("*", ""))) {
                                    used = true;
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return used;
    }

    /**
     * Entry point for each incoming message. A message is examined only when a query or action is
     * pending and the sender starts with serviceNumber or an exchange number, or when the sender
     * starts with a subscription key. Branches are tried in a fixed order and the first whose
     * pending type and phrase both match takes the message. rack is passed on as the code for
     * removeTask and the reply helpers. Returns whether the message was consumed.
     */
    @Override
    public boolean handleSms(String senderNumber, String smsBody, int rack) {
        boolean handled = false;
        // 手机号码收到的短信
        NoticeInfo notice = new NoticeInfo();
        notice.setContent(smsBody);
        notice.setReceiveTime(new Date());
        if ((checkStartTimes.size() > 0 && (senderNumber.startsWith(serviceNumber) ||
            startsWithExchangeKey(senderNumber)))
            ||
            startsWithBizKey(senderNumber)) {
            Log.e(MainActivity.TAG, "smsNumber=" + senderNumber + ",smsBody=" + smsBody);

            // year, month and date are today's values and become the save date for notices; the
            // busy branch may replace year and month for the cache key.
            Calendar dateInstance = Calendar.getInstance();
            int year = dateInstance.get(Calendar.YEAR);
            int month = dateInstance.get(Calendar.MONTH);
            int date = dateInstance.get(Calendar.DATE);
            // Month index 2 gives '03' and index 10 gives '11', so the prefix reads '您', the year,
            // '年03月'. The bill-total branch needs this prefix, so a bill for another month is left
            // to the month-bill branch.
            String today = "您" + year + "年" + (month + 1 < 10 ? "0" + (month + 1) : (month + 1)) + "月";
            // 已出帐账单总额
            if (((Long) checkStartTimes.get(typeBillTotal, Long.valueOf(-1))) != -1 &&
                smsBody.indexOf(today) != -1
                && smsBody.indexOf("账单总额为") != -1) {
                // -1 is the not-pending default in every branch's lookup. The stored value is the
                // time the query was sent, passed to removeTask and reportError.
                long checkTime = ((Long) checkStartTimes.get(typeBillTotal, Long.valueOf(-1)));
                // removeTask runs before parsing, so it happens whether or not the parse succeeds.
                removeTask(checkTime, rack);
                try {
                    JSONObject fee = responseParser.parseTotalBill(smsBody);
                    if (fee != null) {
                        // Saved under today's date and the query type, which is where queryBill
                        // and the optimize queries look for it next time.
                        dataStore
                            .saveNotice(iccid, imsi, deviceId, providerCode, year,
                                month, date, typeBillTotal, smsBody);
                        handleTotalFee(fee, new Date());
                        handled = true;
                        checkStartTimes.delete(typeBillTotal);
                        if (optimizing) {
                            continueOptimize(typeBillTotal);
                        }
                        // Dropping the cached billing refusal stops tryCachedResult from replaying
                        // it now that a real bill has arrived.
                        cachedResults.remove(typeBillTotal);
                    }
                }
                catch (Exception e) {
                    // On an exception the query is no longer pending and the body goes to
                    // reportError. A null parse result instead leaves the query pending and the
                    // message unhandled.
                    checkStartTimes.delete(typeBillTotal);
                    reportError(e.fillInStackTrace(), typeBillTotal, checkTime, new Date().getTime(),
                        smsBody);
                }
            } else if (((Long) checkStartTimes.get(typeMonthBill, Long.valueOf(-1))) != -1
                && smsBody.indexOf("账单总额为") != -1) {
                // Any text with '账单总额为' that missed the current-month prefix reaches here when a
                // month bill is pending.
                long checkTime = ((Long) checkStartTimes.get(typeMonthBill, Long.valueOf(-1)));
                removeTask(checkTime, rack);

                // Without the payload the requested year and month are unknown, so the pending
                // entry is dropped without parsing.
                ApiResponse billInfo = (ApiResponse) pendingPayloads.get(typeMonthBill);
                if (billInfo != null) {
                    try {
                        JSONObject bill = responseParser.parseMonthBill(smsBody, billInfo.getYear(), billInfo
                            .getMonth() + 1);
                        if (bill != null) {
                            // Saved with the requested year and month and day 0, which is where
                            // queryMonthBill's store lookup finds it.
                            dataStore
                                .saveNotice(iccid, imsi, deviceId, providerCode, billInfo.getYear(),
                                    billInfo
                                        .getMonth(), 0, typeMonthBill,
                                    smsBody);
                            handleMonthStatement(bill, new Date());
                            handled = true;
                            checkStartTimes.delete(typeMonthBill);
                            pendingPayloads.delete(typeMonthBill);

                            // 多月账单查询：记录本月账单，全部收齐后一并回调
                            if (pendingMonthBills.size() > 0) {
                                // Multi-month query: counts bills that already have data and fills
                                // the one matching this reply's year and month. For the first
                                // still-waiting bill that has a command, it rebuilds the
                                // month-bill command with the offset from the current month. Once
                                // every bill has data, handleMonthBill averages them.
                                int complete = 0;
                                ApiResponse previous = null;
                                List pendingBills = (List) pendingMonthBills.valueAt(0);
                                for (Object obj : pendingBills) {
                                    ApiResponse pendingBill = (ApiResponse) obj;
                                    if (pendingBill.getBill() != null) {
                                        complete++;
                                    } else {
                                        if (pendingBill.getYear() == billInfo.getYear()
                                            && pendingBill.getMonth() == billInfo.getMonth()) {
                                            pendingBill.setBill(bill);
                                            pendingBill.setPendingCommand((String) null);
                                            complete++;
                                        } else if (pendingBill.getPendingCommand() != null && previous == null) {
                                            previous = pendingBill;
                                            StringBuilder message = new StringBuilder((String)
                                                queryCodes.get(typeMonthBill));
                                            Calendar c2 = Calendar.getInstance();
                                            // Offset example: current index 6 and pending index 3
                                            // give 6 - 3 + 1 = 4 after the code. A difference of 0
                                            // or less leaves the old command as it was.
                                            if (c2.get(Calendar.MONTH) - pendingBill.getMonth() > 0) {
                                                pendingBill.setPendingCommand(message.append(
                                                    c2.get(Calendar.MONTH) - pendingBill.getMonth() + 1).toString());
                                            }
                                        }
                                    }
                                }
                                if (complete == pendingBills.size()) {
                                    handleMonthBill(pendingBills, new Date());
                                }
                            }
                            cachedResults.remove(typeMonthBill);
                        }
                    }
                    catch (Exception e) {
                        checkStartTimes.delete(typeMonthBill);
                        reportError(e.fillInStackTrace(), typeMonthBill, checkTime,
                            new Date().getTime(),
                            smsBody, billInfo.getYear(), billInfo.getMonth() + 1);
                    }
                } else {
                    checkStartTimes.delete(typeMonthBill);
                }
            } else if (((Long) checkStartTimes.get(typeRealtimeFee, Long.valueOf(-1))) != -1
                && smsBody.indexOf("截止昨日的实时话费总额") != -1) {
                // Realtime fee replies are saved, sent to handleBalance and uncached on success,
                // but they are not part of the optimize queue.
                long checkTime = ((Long) checkStartTimes.get(typeRealtimeFee, Long.valueOf(-1)));
                removeTask(checkTime, rack);
                try {
                    JSONObject fee = responseParser.parseBalance(smsBody);
                    if (fee != null) {
                        dataStore
                            .saveNotice(iccid, imsi, deviceId, providerCode, year, month,
                            date, typeRealtimeFee,
                                smsBody);
                        handleBalance(fee, new Date());
                        handled = true;
                        checkStartTimes.delete(typeRealtimeFee);
                        cachedResults.remove(typeRealtimeFee);
                    }
                }
                catch (Exception e) {
                    checkStartTimes.delete(typeRealtimeFee);
                    reportError(e.fillInStackTrace(), typeRealtimeFee, checkTime,
                        new Date().getTime(),
                        smsBody);
                }
            } else if (((Long) checkStartTimes.get(typeUsedBizs, Long.valueOf(-1))) != -1
                && smsBody.indexOf("您已开通的业务有") != -1) {
                // Base-info replies follow the same save, dispatch and clear sequence, then move
                // the optimize run on to the next type.
                long checkTime = ((Long) checkStartTimes.get(typeUsedBizs, Long.valueOf(-1)));
                removeTask(checkTime, rack);
                try {
                    JSONObject fee = responseParser.parsePlan(smsBody);
                    if (fee != null) {
                        dataStore
                            .saveNotice(iccid, imsi, deviceId, providerCode, year, month,
                            date, typeUsedBizs,
                                smsBody);
                        handleTariffInfo(fee, new Date());
                        handled = true;
                        checkStartTimes.delete(typeUsedBizs);

                        if (optimizing) {
                            continueOptimize(typeUsedBizs);
                        }
                    }
                }
                catch (Exception e) {
                    checkStartTimes.delete(typeUsedBizs);
                    reportError(e.fillInStackTrace(), typeUsedBizs, checkTime, new Date().getTime(),
                        smsBody);
                }
            } else if (((Long) checkStartTimes.get(typeValueAdded, Long.valueOf(-1))) != -1
                && (smsBody.indexOf("您订购的增值业务有") != -1 || smsBody.indexOf("您未订购其他增值业务") != -1
                || smsBody.indexOf("您订购的套餐外包月增值业务") != -1)) {
                // Any of three phrases counts, including the one for a list with no other
                // value-added services.
                long checkTime = ((Long) checkStartTimes.get(typeValueAdded, Long.valueOf(-1)));
                removeTask(checkTime, rack);
                try {
                    JSONObject usedBizs = responseParser.parseValueAddedServices(smsBody);
                    if (usedBizs != null) {
                        // Runs before saveNotice, so collectBizDiff inside it loads the
                        // value-added notice stored before this reply. It also gets the sender, so
                        // a pending unsubscribe can reply with an index.
                        handleUsedBizs(senderNumber, usedBizs, new Date());
                        dataStore
                            .saveNotice(iccid, imsi, deviceId, providerCode, year, month,
                            date, typeValueAdded,
                                smsBody);
                        handled = true;
                        checkStartTimes.delete(typeValueAdded);
                        if (optimizing) {
                            continueOptimize(typeValueAdded);
                        }
                    }
                }
                catch (Exception e) {
                    checkStartTimes.delete(typeValueAdded);
                    reportError(e.fillInStackTrace(), typeValueAdded, checkTime, new Date().getTime(),
                        smsBody);
                }
            } else if (((Long) checkStartTimes.get(typeFlowDetail, Long.valueOf(-1))) != -1
                && smsBody.indexOf("您各项套餐的准实时消费情况如下") != -1) {
                // Flow usage replies go to handleFlowDetail and move the optimize run on.
                long checkTime = ((Long) checkStartTimes.get(typeFlowDetail, Long.valueOf(-1)));
                removeTask(checkTime, rack);
                try {
                    JSONObject sms = responseParser.parseUsageDetail(smsBody);
                    if (sms != null) {
                        dataStore
                            .saveNotice(iccid, imsi, deviceId, providerCode, year, month,
                            date, typeFlowDetail,
                                smsBody);
                        handleFlowDetail(sms, new Date());
                        handled = true;
                        checkStartTimes.delete(typeFlowDetail);
                        if (optimizing) {
                            continueOptimize(typeFlowDetail);
                        }
                    }
                }
                catch (Exception e) {
                    checkStartTimes.delete(typeFlowDetail);
                    reportError(e.fillInStackTrace(), typeFlowDetail, checkTime, new Date().getTime(),
                        smsBody);
                }
            } else if (((Long) checkStartTimes.get(typeScore, Long.valueOf(-1))) != -1
                && (smsBody.indexOf("您目前的积分为") != -1 || smsBody.indexOf("您目前的M值为") != -1)) {
                // Either of two score phrases counts. Score is not part of the optimize queue.
                long checkTime = ((Long) checkStartTimes.get(typeScore, Long.valueOf(-1)));
                removeTask(checkTime, rack);
                try {
                    JSONObject sms = responseParser.parseScore(smsBody);
                    if (sms != null) {
                        dataStore
                            .saveNotice(iccid, imsi, deviceId, providerCode, year, month,
                            date, typeScore,
                                smsBody);
                        handleScore(sms, new Date());
                        handled = true;
                        checkStartTimes.delete(typeScore);
                    }
                }
                catch (Exception e) {
                    checkStartTimes.delete(typeScore);
                    reportError(e.fillInStackTrace(), typeScore, checkTime, new Date().getTime(),
                        smsBody);
                }
            } else if (checkStartTimes.size() > 0
                && smsBody.indexOf("很抱歉，目前系统") != -1) {
                // A refusal applies to the first pending type among realtime fee, bill total and
                // month bill, in that order; other pending types are left alone.
                int target = -1;
                if (checkStartTimes.indexOfKey(typeRealtimeFee) != -1) {
                    target = typeRealtimeFee;
                } else if (checkStartTimes.indexOfKey(typeBillTotal) != -1) {
                    target = typeBillTotal;
                } else if (checkStartTimes.indexOfKey(typeMonthBill) != -1) {
                    target = typeMonthBill;
                    // For a month bill the cache key uses the requested bill's year and its month
                    // index plus one, matching the prefix queryMonthBill builds.
                    ApiResponse holder = (ApiResponse) pendingPayloads.get(typeMonthBill);
                    if (holder != null) {
                        year = holder.getYear();
                        month = holder.getMonth() + 1;
                    }
                }
                if (target != -1) {
                    removeTask(((Long) checkStartTimes.get(target, Long.valueOf(-1))), rack);
                    handled = true;
                    checkStartTimes.delete(target);
                    // Listeners get the raw refusal through notifyCallbacks.
                    notifyCallbacks(target, smsBody);

                    // Only the billing-period refusal is cached, in the form tryCachedResult
                    // expects, so repeat queries today replay it for three hours instead of
                    // sending again.
                    if (smsBody.indexOf("目前系统正在出帐") != -1) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(year).append(month).append(date).append("#x")
                            .append(System.currentTimeMillis())
                            .append("#x")
                            .append(smsBody);
                        cachedResults.put(target, builder.toString());
                    }
                }
            } else if (((Long) checkStartTimes.get(typeUnsubscribe, Long.valueOf(-1))) != -1
                && unsubscribeTasks.size() > 0) {
                // Action replies are tried only after every query phrase has failed, and each
                // helper decides for itself whether the message was handled.
                handled = handleUnsubscribeResult(senderNumber, smsBody,
                    (Long) checkStartTimes.get(typeUnsubscribe, Long.valueOf(-1)),
                    rack);
            } else if (((Long) checkStartTimes.get(typeExchange, Long.valueOf(-1))) != -1
                && exchangeTasks.size() > 0
                && startsWithExchangeKey(senderNumber)) {
                // Exchange replies also need the sender to be the exchange number, as
                // handleExchangeResult does not check it.
                handled = handleExchangeResult(senderNumber, smsBody,
                    (Long) checkStartTimes.get(typeExchange, Long.valueOf(-1)),
                    rack);
            } else if (((Long) checkStartTimes.get(typePackageChange, Long.valueOf(-1))) != -1
                && packageTasks.size() > 0) {
                handled = handlePackageChangeResult(senderNumber, smsBody,
                    (Long) checkStartTimes.get(typePackageChange, Long.valueOf(-1)), rack);
            } else if (bizTaskTimes.size() > 0 && startsWithBizKey(senderNumber)) {
                // Last in order: subscription replies from the registered description or website
                // number.
                handled = handleBizResult(senderNumber, smsBody, rack);
            }
        }
        // Unclaimed messages from the service or an exchange number still count as handled if any
        // send happened in the last 180000 ms. The newest value in sentTimes is compared with now:
        // a send 100 seconds ago qualifies, one 200 seconds ago does not.
        if (!handled && (senderNumber.startsWith(serviceNumber) || startsWithExchangeKey(
            senderNumber))) {
            long dispatchedAt = 0;
            for (int i = 0; i < sentTimes.size(); i++) {
                Long addedAt = (Long) sentTimes.valueAt(i);
                if (addedAt != null && addedAt > dispatchedAt) {
                    dispatchedAt = addedAt;
                }
            }
            if (dispatchedAt != 0 && System.currentTimeMillis() - dispatchedAt < 3 * 60 * 1000) {
                // Listeners get the message and the candidate requests, presumably for the user to
                // match them up; with no candidates nothing is sent.
                List params = getPendingChecks(senderNumber, smsBody);
                if (params != null && params.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener listener : (List<ResultListener>) resultListeners) {
                        listener.onSmsRecordsLoaded(senderNumber, smsBody, params);
                    }
                }

                // handled turns true here even when there is no listener or candidate.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Expires subscriptions older than 360000 ms, six minutes, writing store status 4 and clearing
     * bizKeys. If one is still running, listeners get the one-at-a-time notice and true is
     * returned; otherwise false.
     */
    @Override
    public boolean checkPendingBiz(String senderNumber, String smsText, String prompt) {
        boolean added = false;

        for (int i = 0; i < bizTasks.size(); i++) {
            ContactInfo contactInfo = (ContactInfo) bizTasks.get(i);
            if (contactInfo != null) {
                StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
                buffer.append("_").append(contactInfo.getDescription())
                    .append("_").append(contactInfo.getTitle());
                String key = buffer.toString();
                Long createdAt = (Long) bizTaskTimes.get(key);
                if (System.currentTimeMillis() - createdAt > 6 * 60 * 1000) { // 6分钟未结束则认为超时
                    bizTasks.remove(i);
                    bizTaskTimes.remove(key);
                    bizKeys.clear();
                    if (contactInfo.getRank() > 0) {
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
                    }
                }
            }
        }
        if (bizTasks.size() > 0) {
            ContactInfo dto = (ContactInfo) bizTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onOrderResult(dto, "温馨提示",
                        "同一时刻只能办理一个业务，正在办理的是： " + dto.getTitle() + "，请您关闭“温馨提示”框等候！",
                        false);
                }
            }
            added = true;
        }

        return added;
    }

    /**
     * Returns the value of the first entry in this month's stored value-added list whose name
     * contains the keyword for typeBiz (2 data package, 1 WLAN, 3 SMS package) and whose value is
     * above zero. Any other typeBiz, no stored list or no match gives 0.
     */
    @Override
    public double getFee(int typeBiz) {
        JSONArray array = null;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeValueAdded, imsi);
        if (notice != null && notice.getContent() != null) {
            JSONObject usedBiz = responseParser.parseValueAddedServices(notice.getContent());
            if (usedBiz != null) {
                array = usedBiz.optJSONArray("bizs");
            }
        }

        if (array != null && array.length() > 0) {
            String keyword = null;
            switch (typeBiz) {
                case 2:
                    keyword = "移动数据流量套餐";
                    break;
                case 1:
                    keyword = "WLAN";
                    break;
                case 3:
                    keyword = "短信套餐";
                    break;
                default:
                    break;
            }
            if (keyword != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        if (item != null) {
                            String name = item.optString("name");
                            double value = item.optDouble("value");
                            if (name.indexOf(keyword) != -1 && value > 0) {
                                return value;
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A timestamp from 1 to 60000 ms skips the billing cache; otherwise a cached refusal from
     * today is replayed and nothing more happens. Next, this month's stored fee reply is reused if
     * younger than timestamp, or at any age when it is 0; failing that, the fee code is sent.
     * Example: 30000 goes straight to the store; 0 tries the cache first, then accepts any stored
     * reply.
     */
    @Override
    public void queryBalance(long timestamp, long checkTime) {
        boolean handled = false;

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        if ((timestamp <= 60000L && timestamp != 0) || !tryCachedResult(
            typeRealtimeFee, year, month, day)) {
            NoticeInfo n = dataStore.getMonthNotice(year, month, typeRealtimeFee, imsi);
            if (n != null && (System.currentTimeMillis() - n.getReceiveTime().getTime() < timestamp
                || timestamp == 0)) {
                // 已保存的话费短信
                JSONObject sms = responseParser.parseBalance(n.getContent());
                if (sms != null) {
                    handleBalance(sms, n.getReceiveTime());
                    handled = true;
                }
            }

            if (!handled) {
                sendSms(serviceNumber, (String) queryCodes.get(typeRealtimeFee), typeRealtimeFee,
                    null,
                    checkTime);
            }
        }
    }

    /**
     * Expires a task 660000 ms, eleven minutes, after unsubscribeBiz or 360000 ms, six minutes,
     * after its index was sent, writing status 4 when it has a record. While a task remains, it
     * sends the busy notice and returns true. smsNumber is not read.
     */
    @Override
    public boolean checkPendingUnsubscribe(String smsNumber) {
        boolean continues = true;
        for (int i = 0; i < unsubscribeTasks.size(); i++) {
            ContactInfo dto = (ContactInfo) unsubscribeTasks.get(i);
            if (dto != null) {
                String packageName = dto.getTitle();
                boolean removed = false;
                Long createdAt = (Long) unsubscribeStartTimes.get(packageName);
                if (createdAt != null && System.currentTimeMillis() - createdAt > 11 * 60 * 1000) {
                    removed = true;
                    unsubscribeStartTimes.remove(packageName);
                }
                Long updated = (Long) unsubscribeDoneTimes.get(packageName);
                if (updated != null && System.currentTimeMillis() - updated > 6 * 60 * 1000) {
                    removed = true;
                    unsubscribeDoneTimes.remove(packageName);
                }
                if (removed) {
                    unsubscribeTasks.remove(i);
                    if (dto.getRank() > 0) {
                        dataStore.updateBusinessStatus(dto.getRank(), 4);
                    }
                }
            }
        }
        if (unsubscribeTasks.size() > 0) {
            ContactInfo dto = (ContactInfo) unsubscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onCancelResult(dto, "温馨提示",
                        "同一时刻只能退订一个业务，正在退订的是：" + dto.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            continues = false;
        }
        return continues;
    }

    /**
     * Same order as queryBalance for the bill total: a short timestamp skips the cache, a cached
     * refusal ends the call, then the stored bill-total reply is tried before the code is sent.
     */
    @Override
    public void queryBill(long timestamp, long checkTime) {
        boolean handled = false;

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        if ((timestamp <= 60000L && timestamp != 0) || !tryCachedResult(
            typeBillTotal, year, month, day)) {
            NoticeInfo n = dataStore.getMonthNotice(year, month, typeBillTotal, imsi);
            if (n != null && (System.currentTimeMillis() - n.getReceiveTime().getTime() < timestamp
                || timestamp == 0)) {
                // 已出帐
                JSONObject sms = responseParser.parseTotalBill(n.getContent());
                if (sms != null) {
                    handleTotalFee(sms, n.getReceiveTime());
                    handled = true;
                }
            }

            if (!handled) {
                sendSms(serviceNumber, (String) queryCodes.get(typeBillTotal), typeBillTotal,
                    null,
                    checkTime);
            }
        }
    }

    /**
     * Drops an exchange 660000 ms, eleven minutes, after it began, removing its number from
     * exchangeKeys and writing status -2. Returns true after the busy notice while one remains.
     * smsNumber is not read.
     */
    @Override
    public boolean checkPendingExchange(String smsNumber) {
        boolean continues = false;

        if (exchangeTasks.size() > 0) {
            for (int i = 0; i < exchangeTasks.size(); i++) {
                PagedItem dto = (PagedItem) exchangeTasks.get(i);
                if (dto != null) {
                    String packageName = dto.getName();
                    Long createdAt = (Long) exchangeTimes.get(packageName);
                    if (createdAt != null && System.currentTimeMillis() - createdAt > 11 * 60 * 1000) {
                        exchangeTimes.remove(packageName);
                        exchangeKeys.remove(dto.getSmsNumber());
                        exchangeTasks.remove(i);

                        if (dto.getRecordId() > 0) {
                            dataStore.updateExchangeStatus(dto.getRecordId(), -2);
                        }
                    }
                }
            }
        }

        if (exchangeTasks.size() > 0) {
            PagedItem dto = (PagedItem) exchangeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsConfirmed("温馨提示",
                        "同一时刻只能兑换一个商品，正在兑换的是：" + dto.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }

            continues = true;
        }

        return continues;
    }

    /**
     * Reuses this month's stored usage reply only when it is younger than timestamp ms. Unlike
     * queryBaseInfo, a timestamp of 0 never reuses, because every age is at least 0.
     */
    @Override
    public void queryFreeUsage(long timestamp, long checkTime) {
        boolean handled = true;

        Calendar c = Calendar.getInstance();
        NoticeInfo n = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH), typeFlowDetail, imsi);
        if (n == null || System.currentTimeMillis() - n.getReceiveTime().getTime() >= timestamp) {
            handled = false;
        } else {
            JSONObject detail = responseParser.parseUsageDetail(n.getContent());
            if (detail != null) {
                handleFlowDetail(detail, n.getReceiveTime());
            } else {
                handled = false;
            }
        }

        if (!handled) {
            sendSms(serviceNumber, (String) queryCodes.get(typeFlowDetail), typeFlowDetail, null,
                checkTime);
        }
    }

    /**
     * Same freshness rule as queryFreeUsage. It passes null as the sender to handleUsedBizs, so a
     * stored list never triggers an unsubscribe reply.
     */
    @Override
    public void queryBizList(long timestamp, long checkTime) {
        boolean handled = true;

        Calendar c = Calendar.getInstance();
        NoticeInfo n = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH), typeValueAdded, imsi);
        if (n == null || System.currentTimeMillis() - n.getReceiveTime().getTime() >= timestamp) {
            handled = false;
        } else {
            JSONObject detail = responseParser.parseValueAddedServices(n.getContent());
            if (detail != null) {
                handleUsedBizs(null, detail, n.getReceiveTime());
            } else {
                handled = false;
            }
        }

        if (!handled) {
            sendSms(serviceNumber, (String) queryCodes.get(typeValueAdded), typeValueAdded, null,
                checkTime);
        }
    }

    /**
     * Drops a package change 660000 ms, eleven minutes, after it began, writing status -2. Returns
     * true after the busy notice while one remains. smsNumber is not read.
     */
    @Override
    public boolean checkPendingPackageChange(String smsNumber) {
        boolean continues = false;

        if (packageTasks.size() > 0) {
            for (int i = 0; i < packageTasks.size(); i++) {
                RecordInfo dto = (RecordInfo) packageTasks.get(i);
                if (dto != null) {
                    String packageName = dto.getTitle();
                    Long createdAt = (Long) packageTimes.get(packageName);
                    if (createdAt != null && System.currentTimeMillis() - createdAt > 11 * 60 * 1000) {
                        packageTimes.remove(packageName);
                        packageTasks.remove(i);

                        if (dto.getRecordId() > 0) {
                            dataStore.updatePackageChangeStatus(dto.getRecordId(), -2);
                        }
                    }
                }
            }
        }

        if (packageTasks.size() > 0) {
            RecordInfo dto = (RecordInfo) packageTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsSent("温馨提示",
                        "同一时刻只能更换一个资费套餐，正在更换的是：" + dto.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            continues = true;
        }

        return continues;
    }

    /**
     * Decides whether to recommend a data top-up by estimating what is left. It starts from the
     * operator's last usage reply, corrects it with traffic counted on the device since then,
     * removes night and TD usage, and compares the result with the total plus any top-ups opened
     * since. At or below the configured threshold it returns recommendations, each set to priority
     * 1 and total 2; otherwise, or with no stored reply, it returns null.
     */
    @Override
    public List getFlowSuggestions() {
        List result = null;

        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        UsageStatistics statistics = getMonthStatistics(y, m, true);
        long usage = 0;
        if (statistics != null) {
            // Device usage in bytes: received plus sent plus extra for the month.
            usage = statistics.getReceivedBytes() + statistics.getSentBytes() + statistics.getExtraBytes();
        }
        NoticeInfo notice = dataStore.getMonthNotice(y, m, typeFlowDetail, imsi);
        if (notice != null && notice.getContent() != null) {
            Map map = parseFlowUsage(notice.getContent());
            double total = (Double) map.get("total");
            double use = (Double) map.get("use");
            double usedTd = (Double) map.get("totalTd");
            double usingTd = (Double) map.get("useTd");
            // Operator figures are in megabytes and device counts in bytes. If the device has
            // counted more than 8388608 bytes (8 MiB) beyond the operator figure, usage is rebuilt
            // as that figure plus device traffic since the reply's day and hour plus the free
            // quota.
            if (usage - (long) (use * 1024 * 1024) > 8 * 1024 * 1024) {
                calendar.setTime(notice.getReceiveTime());
                statistics = dataStore.getUsageSince(imsi, y, m, calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY));
                if (statistics != null) {
                    statistics.setExtraBytes(getFreeQuota(y, m, 0));
                    usage = (long) (use * 1024 * 1024) + statistics.getReceivedBytes() + statistics
                        .getSentBytes() +
                        statistics.getExtraBytes();
                }
            }
            // Night and TD usage is subtracted because parseFlowUsage already took those packages
            // out of total.
            double usedNight = (Double) map.get("useNight");
            if (usedNight > 0) {
                usage -= (long) (usedNight * 1024 * 1024);
            }
            if (usingTd > 0) {
                usage -= (long) (usingTd * 1024 * 1024);
            }
            // Replies mentioning '夜猫' also remove device traffic between hours 23 and 6 on the
            // reply's day.
            if (notice.getContent().indexOf("夜猫") != -1) {
                Calendar nightCalendar = Calendar.getInstance();
                nightCalendar.setTime(notice.getReceiveTime());
                int year = nightCalendar.get(Calendar.YEAR);
                int month = nightCalendar.get(Calendar.MONTH);
                int day = nightCalendar.get(Calendar.DATE);
                statistics = dataStore.getUsageBetweenHours(imsi, year, month, day, 23, 6);
                if (statistics != null) {
                    usage -= (statistics.getReceivedBytes() + statistics.getSentBytes());
                }
            }
            // Top-ups opened after the reply are not in it, so their size is added by name: 3元
            // adds 10, 5元 30, 10元 70, 20元 150 and 50元 600. Each needs '加油包' in the name, or, for
            // all but 3元, '流量专属可选包'.
            List subscribed = dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime());
            for (Object obj : subscribed) {
                Map item = (Map) obj;
                String name = (String) item.get("name");
                if (name != null) {
                    if (name.indexOf("3元") != -1 && name.indexOf("加油包") != -1) {
                        total += 10;
                    } else if (name.indexOf("5元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        total += 30;
                    } else if (name.indexOf("10元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        total += 70;
                    } else if (name.indexOf("20元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        total += 150;
                    } else if (name.indexOf("50元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
                        total += 600;
                    }
                }
            }
            ScheduleItem package12 = loadNetSettings();
            // Remaining is total minus usage in MiB. Example: total 100 and 99614720 bytes used
            // (95 MiB) leave 5, which triggers whenever the threshold is 5 or more.
            if (total - usage / 1024.0 / 1024.0 <= package12.getThreshold()) {
                // usedTd holds the 'totalTd' value, so 0 means there is no TD package. With
                // nothing configured, the built-in item is the 3元 pack after the 14th of the month
                // and the 10元 pack before then.
                if (usedTd == 0) { // 没有TD流量
                    result = new ArrayList();
                    List items = package12.getRecommendations();
                    if (items == null || items.size() == 0) {
                        if (Calendar.getInstance().get(Calendar.DATE) > 14) {
                            ContactInfo dto = new ContactInfo();
                            dto.setName("net");
                            dto.setUrl("KTLLJYB3");
                            dto.setDescription(serviceNumber);
                            dto.setTitle("3元流量加油包");
                            dto.setRegion("成功订购3元10M流量套餐加油包");
                            dto.setImagePath("流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                            dto.setContent(
                                "您目前的流量剩余已不足9M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            dto.setPriority(1);
                            dto.setTotal(2);
                            result.add(dto);
                        } else {
                            ContactInfo dto = new ContactInfo();
                            dto.setName("net");
                            dto.setUrl("KTLLJYB10");
                            dto.setDescription(serviceNumber);
                            dto.setTitle("10元流量加油包");
                            dto.setRegion("成功订购10元70M流量套餐加油包");
                            dto.setImagePath("流量已不足9M，建议开通10元加油包\n优化后可省25元。");
                            dto.setContent(
                                "您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
                            dto.setPriority(1);
                            dto.setTotal(2);
                            result.add(dto);
                        }
                    } else {
                        // Configured recommendations are used as they come, apart from the
                        // priority and total fields.
                        for (int p = 0; p < items.size(); p++) {
                            ContactInfo dto = (ContactInfo) items.get(p);
                            dto.setPriority(1);
                            dto.setTotal(2);
                            result.add(dto);
                        }
                    }
                } else if (total - (use - usedNight - usingTd) <=
                    package12.getThreshold()) {
                    // With a TD package the test is repeated on operator figures alone. left2 is
                    // TD quota minus TD used. usingTd holds 'useTd'.
                    result = new ArrayList();
                    double left2 = usedTd - usingTd;
                    // 查询短信之后本机统计的流量
                    calendar.setTime(notice.getReceiveTime());
                    statistics = dataStore.getUsageSince(imsi, y, m, calendar
                        .get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY));
                    double used2 = 0;
                    if (statistics != null) {
                        // Long division truncates to whole MiB, so 6186598 bytes (about 5.9 MiB)
                        // becomes 5.
                        used2 = (statistics.getReceivedBytes() + statistics.getSentBytes()) / 1024 / 1024;
                    }
                    List items = package12.getRecommendations();
                    ContactInfo dto2 = null;
                    // The built-in 3元 item is added only when nothing is configured, so dto2 is
                    // null exactly when items is non-empty.
                    if (items == null || items.size() == 0) {
                        dto2 = new ContactInfo();
                        dto2.setName("net");
                        dto2.setUrl("KTLLJYB3");
                        dto2.setDescription(serviceNumber);
                        dto2.setTitle("3元流量加油包");
                        dto2.setRegion("成功订购3元10M流量套餐加油包");
                        dto2.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                        dto2.setContent(
                            "您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        dto2.setPriority(1);
                        dto2.setTotal(2);
                        result.add(dto2);
                    }
                    // Both kinds of data are low: configured items take their all-low texts when
                    // both are set. Otherwise only ordinary data is low, and the built-in item
                    // gets text suggesting TD, or configured items take their normal-low texts.
                    // Because dto2 is null only with a non-empty items list, the loop below always
                    // has a list.
                    if (left2 - used2 <= package12.getThreshold()) {
                        if (items != null && items.size() > 0) {
                            for (int p = 0; p < items.size(); p++) {
                                ContactInfo dto3 = (ContactInfo) items.get(p);
                                if (!DownloadUtils.isEmpty(dto3.getAllLowTip()) && !DownloadUtils.isEmpty(dto3.getAllLowDetail())) {
                                    dto3.setImagePath(dto3.getAllLowTip());
                                    dto3.setContent(dto3.getAllLowDetail());
                                }
                                dto3.setPriority(1);
                                dto3.setTotal(2);
                                result.add(dto3);
                            }
                        }
                    } else {
                        if (dto2 != null) {
                            dto2.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                            dto2.setContent(
                                "您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        } else {
                            for (int p = 0; p < items.size(); p++) {
                                ContactInfo dto3 = (ContactInfo) items.get(p);
                                if (!DownloadUtils.isEmpty(dto3.getNormalLowTip()) &&
                                    !DownloadUtils.isEmpty(dto3.getNormalLowDetail())) {
                                    dto3.setImagePath(dto3.getNormalLowTip());
                                    dto3.setContent(dto3.getNormalLowDetail());
                                }
                                dto3.setPriority(1);
                                dto3.setTotal(2);
                                result.add(dto3);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reuses this month's stored score reply if younger than timestamp ms, or at any age when it
     * is 0; otherwise it sends the score code.
     */
    @Override
    public void queryIntegral(long timestamp, long checkTime) {
        boolean handled = false;

        Calendar c = Calendar.getInstance();
        NoticeInfo n = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH), typeScore, imsi);
        if (n != null && (System.currentTimeMillis() - n.getReceiveTime().getTime() < timestamp
            || timestamp == 0)) {
            // 已保存的积分短信
            JSONObject sms = responseParser.parseScore(n.getContent());
            if (sms != null) {
                handleScore(sms, n.getReceiveTime());
                handled = true;
            }
        }

        if (!handled) {
            sendSms(serviceNumber, (String) queryCodes.get(typeScore), typeScore, null, checkTime);
        }
    }

    /**
     * True for an 11-character string matching 13 plus any digit, 15 plus any digit but 4, or 18
     * plus a character from [0,5-9], then eight digits. Example: a number starting 150 passes, one
     * starting 154 fails. Null gives false.
     */
    @Override
    public boolean isMobileNumber(String smsNumber) {
        return smsNumber != null && smsNumber.length() == 11 &&
            DownloadUtils.containsMatch(smsNumber,
                "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
    }

    /**
     * Queues the four optimize types and starts the first query only when no run is queued; a call
     * during a run leaves the queue alone. Either way the OptimizeTimeoutTask is restarted for
     * 600000 ms, ten minutes, after the earlier one is cancelled and purged from the timer.
     */
    @Override
    public void startOptimize() {
        if (optimizeQueue.size() == 0) {
            for (int key : optimizeTypes) {
                optimizeQueue.put(key, key);
            }
            optimizing = true;
            continueOptimize(-1);
        }

        if (pollingTask != null) {
            pollingTask.cancel();
            timer.purge();
        }
        pollingTask = new OptimizeTimeoutTask(this);
        timer.schedule(pollingTask, 10 * 60 * 1000);
    }

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

    /**
     * Builds records comparing the operator's usage reply with usage counted locally: type 1 data,
     * type 2 SMS and type 3 calls, each only when the reply has that field. Every record gets
     * state 0 and the reply's receive time. With no stored reply, or one that does not parse, the
     * list is empty.
     */
    @Override
    public List getDiffRecords() {
        List routes = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, typeFlowDetail, imsi);
        JSONObject usage = null;
        if (notice != null) {
            if (notice.getContent() != null) {
                usage = responseParser.parseUsageDetail(notice.getContent());
            }
            if (usage != null) {
                double use = usage.optDouble("netUse", -1);
                // optDouble with default -1 makes a missing netUse skip the data record.
                if (use > -1) {
                    UsageStatistics statistics = dataStore.getMonthlyTrafficSummary(imsi, year, month);
                    if (statistics != null) {
                        long usage1 = statistics.getReceivedBytes();
                        // Local data is received plus sent bytes for the month.
                        long free = statistics.getSentBytes() + usage1;
                        TaskRecord record = new TaskRecord();
                        record.setType(1);
                        // The cast applies to use before the multiplication, so the fraction is
                        // dropped: 12.7 becomes 12, then 12582912 bytes.
                        record.setOperatorUsed((long) use * 1024 * 1024);
                        record.setLocalUsed(free);
                        record.setProvince(providerCode);
                        record.setImsi(imsi);
                        record.setUpdateTime(notice.getReceiveTime());
                        record.setState(0);
                        routes.add(record);
                    }
                }
                int use2 = usage.optInt("smsUse", -1);
                if (use2 != -1) {
                    // optInt with default -1 skips the SMS record when smsUse is missing. The
                    // local count is sumUsage with type 4, cast to int.
                    int free2 = (int) dataStore.sumUsage(4, -1, 0, imsi);
                    TaskRecord record2 = new TaskRecord();
                    record2.setType(2);
                    record2.setOperatorUsed((long) use2);
                    record2.setLocalUsed((long) free2);
                    record2.setProvince(providerCode);
                    record2.setImsi(imsi);
                    record2.setUpdateTime(notice.getReceiveTime());
                    record2.setState(0);
                    routes.add(record2);
                }
                int use3 = usage.optInt("callUse", -1);
                if (use3 != -1) {
                    long free3 = dataStore.sumUsage(2, -1, 0, imsi);
                    // The call sum is divided by 60 with integer division before it is compared
                    // with callUse, so 125 becomes 2.
                    free3 /= 60;
                    TaskRecord record3 = new TaskRecord();
                    record3.setType(3);
                    record3.setOperatorUsed((long) use3);
                    record3.setLocalUsed(free3);
                    record3.setProvince(providerCode);
                    record3.setImsi(imsi);
                    record3.setUpdateTime(notice.getReceiveTime());
                    record3.setState(0);
                    routes.add(record3);
                }
            }
        }
        return routes;
    }

    /**
     * Lists this month's stored value-added names, trimmed and with '*' removed; empty names are
     * skipped. The try wraps the whole loop, so a JSONException ends the scan and returns the
     * names gathered so far.
     */
    @Override
    public List getOpenedBizNames() {
        List result = new ArrayList();

        Calendar calendar = Calendar.getInstance();
        NoticeInfo n = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(
            Calendar.MONTH), 5, imsi);
        if (n != null) {
            JSONObject json = responseParser.parseValueAddedServices(n.getContent());
            if (json != null) {
                JSONArray array = json.optJSONArray("bizs");
                if (array != null && array.length() > 0) {
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            if (item != null) {
                                String code = item.optString("name");
                                if (!DownloadUtils.isEmpty(code)) {
                                    result.add(code.trim().replace("*", ""));
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Discards a request's bookkeeping by kind. -1 is a subscription, removed by key and item.
     * typeValueAdded is an unsubscribe still waiting for the list, typeUnsubscribe one whose index
     * was sent, and typePackageChange and typeExchange their tasks, where text is the exchange
     * number. Store records and checkStartTimes are not touched.
     */
    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == -1) {
            bizTaskTimes.remove(key);
            // Cleared whole for the same reason as in finishTask: only one subscription runs at a
            // time.
            bizKeys.clear();
            bizTasks.remove(item);
        } else if (type == typeValueAdded) {
            unsubscribeStartTimes.remove(key);
            unsubscribeTasks.remove(item);
        } else if (type == typeUnsubscribe) {
            // The index was sent for the listed name, which has no '*'.
            for (Iterator iterator = unsubscribeTasks.iterator(); iterator.hasNext(); ) {
                ContactInfo contactInfo = (ContactInfo) iterator.next();
                if (key.equals(contactInfo.getTitle().replace("*", ""))) {
                    unsubscribeDoneTimes.remove(contactInfo.getTitle());
                    iterator.remove();
                }
            }
        } else if (type == typePackageChange) {
            packageTimes.remove(key);
            packageTasks.remove(item);
        } else if (type == typeExchange) {
            exchangeTimes.remove(key);
            exchangeKeys.remove(text);
            exchangeTasks.remove(item);
        }
    }

    /**
     * Returns false when nothing is queued. Otherwise it empties the queue and clears optimizing,
     * so replies arriving later in handleSms no longer move the run on. pollingTask is not
     * cancelled.
     */
    @Override
    public boolean stopOptimize() {
        if (optimizeQueue.size() == 0) {
            return false;
        }
        optimizeQueue.clear();
        optimizing = false;
        return true;
    }
}

/*
 * Queries one mobile operator's account by texting short command codes to 10086, parses the
 * replies with BillParser19, stores them through dataStore and passes the results to every
 * ResultListener. It also runs subscribe, unsubscribe, package-change and points-exchange requests
 * over SMS. Each query method first reuses a stored reply that is recent enough, and texts only
 * when none parses. handleSms routes an incoming text by the types still open in checkStartTimes.
 * The request flows keep at most one item each, with start-time maps that the checkPending methods
 * expire, and startOptimize steps through base info, month bill and free resource via
 * nextOptimizeStep.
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
 * State not declared here (checkStartTimes, pendingMap, pendingPayloads, sentTimes, timer,
 * dataStore, the listener lists, imsi, iccid, deviceId and the sendSms helpers) is inherited from
 * BaseSmsChecker. The collections below are created by initCollections, which the constructor
 * calls, so code here reads them without null checks.
 */
public class CheckSmsXjImpl extends BaseSmsChecker {

    /**
     * 业务Url_手机号码_业务名称=开通任务开始时间
     */
    Map bizTaskTimes;

    /**
     * 业务退订时间
     */
    Map bizCancelTimes;

    /**
     * 退订任务开始时间
     */
    Map bizOrderTimes;

    /**
     * 礼品开始时间
     */
    Map exchangeStartTimes;

    /**
     * 兑换短信的发送号码
     */
    Map exchangeNumbers;

    /**
     * 资费业务开通业务
     */
    List subscribeTasks = null;

    /**
     * 积分兑换礼品
     */
    List exchangeTasks;

    /**
     * 退订业务
     */
    List cancelTasks = null;

    /**
     * 月账单查询列表
     */
    private SparseArray billMonthLists;

    /**
     * 查询类型对应的短信指令
     */
    private SparseArray serviceCodes;

    /**
     * 业务号码对应请求时间
     */
    Map bizNumberTimes;

    /**
     * Types seeded into optimizeSteps by startOptimize. The run order comes from the sorted keys
     * of optimizeSteps, not from the order of this array.
     */
    private int[] optimizeTypes;
    /**
     * True from startOptimize until nextOptimizeStep finds no step left or stopOptimize runs.
     * While it is false, nextOptimizeStep does nothing, so stray replies cannot advance a run.
     */
    boolean optimizing;
    /**
     * Key and value are both the type. Because SparseIntArray keeps keys sorted, keyAt(0) is
     * always the lowest pending type.
     */
    SparseIntArray optimizeSteps;

    /**
     * Returned by getProvinceCode and saved with every notice through dataStore.saveNotice, and
     * set as the province on each TaskRecord in getDiffRecords.
     */
    private final String serviceType = "xj";

    /**
     * These ids key checkStartTimes, serviceCodes, cachedResults, pendingPayloads, billResults and
     * the stored notices. TYPE_BALANCE is 11, out of sequence with the rest. TYPE_BIZ_ORDER is
     * used only as a label in getPendingChecks.
     */
    public final int TYPE_BASE_INFO = 0;
    public final int TYPE_REALTIME_BILL = 1;
    public final int TYPE_BALANCE = 11;
    public final int TYPE_MONTH_BILL = 2;
    public final int TYPE_MONTH_DETAIL = 3;
    public final int TYPE_FREE_RESOURCE = 4;
    public final int TYPE_BIZ_QUERY = 5;
    public final int TYPE_INTEGRAL = 6;
    public final int TYPE_BIZ_CANCEL = 7;
    public final int TYPE_EXCHANGE = 8;
    public final int TYPE_BIZ_ORDER = 9;
    public final int TYPE_PACKAGE_CHANGE = 10;

    /**
     * Destination of every query code and the prefix tested on incoming senders, so a sender such
     * as 1008611 also counts as a reply.
     */
    private final String serviceNumber = "10086";
    private final String operatorName = "新疆移动";
    /**
     * Holds at most one RecordInfo, because changePackage adds only when the list is empty.
     * packageTimes is keyed by the same title, and checkPendingPackageChange expires the entry
     * after 660000 ms.
     */
    List packageTasks;
    Map packageTimes;
    /**
     * Turns reply text into a JSONObject. Every caller here checks for a null result and treats it
     * as not parsed.
     */
    private BillParser19 replyParser;
    /**
     * Per query type, a string of the form year, month and day concatenated, then "#x", the
     * millis, "#x" and the reply body. handleSms writes it when the operator says it is busy
     * billing, and hasRecentCache replays it.
     */
    private SparseArray cachedResults;
    /**
     * Watchdog set by startOptimize. It is replaced on each call so only one is live, and the old
     * one is cancelled first.
     */
    private TimerTask optimizeTimer;

    /**
     * Used only by identity. queryBalance stores this one instance under both the realtime and
     * balance types, and handleSms compares with != to see whether each has since been replaced by
     * a parsed reply.
     */
    private final JSONObject emptyJson = new JSONObject();
    /**
     * Pairs the realtime bill reply with the balance reply. queryBalance seeds it with the
     * sentinel, and handleSms clears it once both real results are present, so a non-empty map
     * means a pair is still in flight.
     */
    SparseArray billResults;

    /**
     * Ends the current subscription. It cancels the timeout through removeBizTask, clears the
     * number prefixes, writes state into the business record when rank is positive, starts
     * CallReportThread when duration is positive, and tells every listener via onOrderResult. The
     * caller removes info from subscribeTasks first, and a null info does nothing at all.
     */
    public void finishTask(ContactInfo info, String title, String message, int state, boolean flag, int resultType) {
        if (info != null) {
            // The key is url, description and title joined by underscores, the same format
            // subscribeBiz used when it stored the task time.
            StringBuffer keyBuffer = new StringBuffer(info.getUrl());
            keyBuffer.append("_").append(info.getDescription()).append("_").append(info.getTitle());
            String key = keyBuffer.toString();
            Log.d("CheckSmsXjImpl", "removeTaskAndBizMap,key=" + key);
            // This has to run before bizTaskTimes.remove, because removeBizTask looks up the start
            // time under the same key to find the timer task.
            removeBizTask(key, resultType);
            bizTaskTimes.remove(key);
            // Clearing every prefix stops matchesBizNumber from routing further texts from the
            // service's numbers into handleSms once the task is done.
            bizNumberTimes.clear();
            if (info.getRank() > 0) {
                dataStore.updateBusinessStatus(info.getRank(), state);
                if (info.getDuration() > 0) {
                    new CallReportThread(this, info, state).start();
                }
            }
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener listener : (List<ResultListener>) resultListeners) {
                    listener.onOrderResult(info, title, message, flag);
                }
            }
        }
    }

    /**
     * The stored start time doubles as the pendingMap key of the timeout task, so it is used both
     * to cancel that task and to mark the task record with status 9 for the given type. An unknown
     * key does nothing.
     */
    private void removeBizTask(String s, int type) {
        Long exitTime = (Long) bizTaskTimes.get(s);
        if (exitTime != null) {
            Log.d("CheckSmsXjImpl", "removeBizTask,key=" + s + ",exitTime=" + exitTime);
            TimerTask timerTask = (TimerTask) pendingMap.get(exitTime);
            if (timerTask != null) {
                timerTask.cancel();
            }
            dataStore.updateTaskStatus(exitTime.longValue(), 9, type);
        }
    }

    /**
     * Turns a list-of-services reply into ResultHolder items and reports them with total, free and
     * the comparison lists from collectBizDiff. When a real reply arrives (smsNumber set) and a
     * cancel is pending, the matching entry's index is texted back to unsubscribe. For example, an
     * entry with index 3 named "*X*" and a pending cancel titled "X" both reduce to "X", so "3" is
     * sent to the sender with a 300000 ms timeout.
     */
    private void handleBizList(String smsNumber, JSONObject jsonObject, Date date) {
        List dataList = new ArrayList();
        int total = jsonObject.optInt("total");
        int free = jsonObject.optInt("free");
        JSONArray jsonArray = jsonObject.optJSONArray("bizs");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    ResultHolder item = new ResultHolder();
                    int index = object.optInt("index", 0);
                    item.setName(object.optString("name"));
                    item.setValue(object.optDouble("value", 0));
                    dataList.add(item);
                    // A null smsNumber means the data came from storage through queryBizList, so
                    // no cancel SMS is sent. An index of 0, which is the default when missing, is
                    // never texted.
                    if (smsNumber != null && cancelTasks.size() > 0 && index > 0) {
                        for (int j = 0; j < cancelTasks.size(); j++) {
                            ContactInfo info = (ContactInfo) cancelTasks.get(j);
                            if (info != null) {
                                String name = info.getTitle().replace("*", "");
                                if (item.getName() != null) {
                                    // Stars are stripped from the item itself, so listeners
                                    // receive the stripped name whenever a cancel is pending.
                                    item.setName(item.getName().replace("*", ""));
                                }
                                if (name.equals(item.getName())) {
                                    // Moving the title from bizOrderTimes to bizCancelTimes
                                    // restarts the expiry clock in checkPendingUnsubscribe, now
                                    // with the six-minute window counted from this send.
                                    bizOrderTimes.remove(info.getTitle());
                                    bizCancelTimes.put(info.getTitle(), System.currentTimeMillis());
                                    // A fresh business record is written here, and its rank
                                    // replaces the task's, so handleCancelReply later updates this
                                    // record.
                                    info.setRank(dataStore.insertBusinessRecord(deviceId, imsi, info.getTitle(), info.getLevel(), 2, -1, -1, -1));
                                    sendSmsWithTask(smsNumber, Integer.toString(index), TYPE_BIZ_CANCEL, null, new UnsubscribeTimeoutAlt(this, TYPE_BIZ_CANCEL, name), 300000);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no services array in the reply, both cancel time maps are emptied. cancelTasks
            // itself is left as it is.
            if (!bizOrderTimes.isEmpty()) {
                bizOrderTimes.clear();
            }
            if (!bizCancelTimes.isEmpty()) {
                bizCancelTimes.clear();
            }
        }
        ArrayList monitoredBizList = new ArrayList();
        ArrayList unlistedBizList = new ArrayList();
        // The second argument collects names only in the stored list and the third collects names
        // new in this reply. Each listener sees them as unlisted and monitored.
        collectBizDiff(dataList, unlistedBizList, monitoredBizList);
        for (ResultListener listener : (List<ResultListener>) resultListeners) {
            listener.onCallUsageUpdated(total, free, dataList, date, unlistedBizList, monitoredBizList);
        }
    }

    /**
     * Combines several months of detail into per-name averages. Each bill's total goes in as
     * "月总消费" followed by its items; values with the same name are summed across months and then
     * divided by the number of months. For example, totals of 100 and 80 over two months give 180
     * / 2 = 90.00. A name seen in only one month with 30 still gives 30 / 2 = 15.00. Nothing
     * happens when the list is empty or no listener is registered.
     */
    private void handleMonthBills(List billList, Date date) {
        if (billList != null && billList.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
            List totalBizList = new ArrayList();
            Map consumedBizMap = new HashMap();
            SparseArray itemSparseArray = new SparseArray();
            // Bills that are still null are skipped, so they add nothing to the sums and no month
            // key.
            for (Iterator iter = billList.iterator(); iter.hasNext(); ) {
                ApiResponse result = (ApiResponse) iter.next();
                JSONObject jsonobject = result.getBill();
                if (jsonobject != null) {
                    List bizList = new ArrayList();
                    ResultHolder item = new ResultHolder();
                    item.setName("月总消费");
                    item.setValue(jsonobject.optDouble("total"));
                    bizList.add(item);
                    ResultHolder totalItem = (ResultHolder) consumedBizMap.get(item.getName());
                    if (totalItem == null) {
                        totalItem = new ResultHolder();
                        totalItem.setName(item.getName());
                        totalItem.setValue(item.getValue());
                        totalBizList.add(totalItem);
                        consumedBizMap.put(item.getName(), totalItem);
                    } else {
                        // Values are taken from optDouble and autoboxed, so the Double casts hold
                        // for everything summed here.
                        totalItem.setValue(((Double) totalItem.getValue()).doubleValue() + ((Double) item.getValue())
                                .doubleValue());
                    }
                    JSONArray jsonarray = jsonobject.optJSONArray("items");
                    if (jsonarray != null && jsonarray.length() > 0) {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            try {
                                JSONObject object = jsonarray.getJSONObject(i);
                                ResultHolder bizItem = new ResultHolder();
                                bizItem.setName(object.optString("name"));
                                bizItem.setValue(object.optDouble("value", 0));
                                bizList.add(bizItem);
                                totalItem = (ResultHolder) consumedBizMap.get(bizItem.getName());
                                if (totalItem == null) {
                                    totalItem = new ResultHolder();
                                    totalItem.setName(bizItem.getName());
                                    totalItem.setValue(bizItem.getValue());
                                    totalBizList.add(totalItem);
                                    consumedBizMap.put(bizItem.getName(), totalItem);
                                } else {
                                    totalItem.setValue(((Double) totalItem.getValue()).doubleValue()
                                            + ((Double) bizItem.getValue()).doubleValue());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    StringBuilder keyBuilder = new StringBuilder();
                    // Year and 0-based month are joined without padding, and the result parsed as
                    // an int becomes the per-month key passed to listeners.
                    keyBuilder.append(result.getYear()).append(result.getMonth());
                    itemSparseArray.put(DownloadUtils.toInt(keyBuilder.toString()), bizList);
                }
            }
            // Each average is rounded to two decimals through the "0.00" pattern and parsed back
            // into a double.
            DecimalFormat fmt = new DecimalFormat("0.00");
            for (Iterator iter = totalBizList.iterator(); iter.hasNext(); ) {
                ResultHolder item = (ResultHolder) iter.next();
                if (item.getValue() != null) {
                    item.setValue(DownloadUtils.toDouble(fmt.format((Double) item.getValue() / itemSparseArray.size())));
                }
            }
            StringBuilder builder = new StringBuilder();
            builder.append(((ApiResponse) billList.get(0)).getYear())
                    .append(((ApiResponse) billList.get(0)).getMonth())
                    .append(billList.size());
            // The first bill's year and month followed by the list size rebuild the billMonthLists
            // key, so the completed request is removed before listeners are told.
            int key = Integer.parseInt(builder.toString());
            billMonthLists.delete(key);
            for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                ResultListener listener = (ResultListener) iterator.next();
                listener.onTariffUpdated(((ApiResponse) billList.get(0)).getYear(), ((ApiResponse) billList.get(0)).getMonth(),
                        billList.size(), totalBizList, itemSparseArray, date);
            }
        }
    }

    /**
     * Compares the current list of services with this month's stored list reply, notice type 5. A
     * name in the stored list but not in the current one goes to flagBizList as a one-entry map
     * from name to stored value. When there is no stored notice or it fails to parse, neither list
     * grows and nothing is flagged.
     */
    private void collectBizDiff(List bizList, List flagBizList, List durationBizList) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo details = dataStore.getMonthNotice(year, month, 5, imsi);
        if(details !=null){
        // handleSms calls handleBizList before saveNotice, so on a live reply this comparison runs
        // against the previous stored reply for the month, not the one just received.
        JSONObject fullList = replyParser.parseBizList(details.getContent());
        if (fullList != null) {
            Map specifiedList = new HashMap();
            JSONArray jsonarray = fullList.optJSONArray("bizs");
            if (jsonarray != null && jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    try {
                        JSONObject object = jsonarray.getJSONObject(i);
                        specifiedList.put(object.optString("name"), object.optString("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Map unlistedMap = new HashMap();
            if (bizList != null && bizList.size() > 0) {
                for (Iterator iter = bizList.iterator(); iter.hasNext(); ) {
                    ResultHolder item = (ResultHolder) iter.next();
                    String key = item.getName();
                    if (key != null) {
                        // Values are turned into strings, so a double 5 becomes "5.0", the same
                        // form that durationBizList receives.
                        unlistedMap.put(key, item.getValue() + "");
                        Object inValue = specifiedList.get(key);
                        // A name absent from the stored list is flagged and goes to
                        // durationBizList with its current value.
                        if (inValue == null) {
                            item.setFlag(true);
                            Map previousDiff = new HashMap();
                            previousDiff.put(key, unlistedMap.get(key));
                            durationBizList.add(previousDiff);
                        }
                    }
                }
            }
            String key;
            for (Iterator iter = specifiedList.keySet().iterator(); iter.hasNext(); ) {
                key = (String) iter.next();
                if (unlistedMap.get(key) == null) {
                    Map unlistedDiff = new HashMap();
                    unlistedDiff.put(key, specifiedList.get(key));
                    flagBizList.add(unlistedDiff);
                }
            }
        }
        }
    }

    /**
     * Passes the operator label with the package, tariff and tariff details from the parsed reply.
     * Missing fields arrive as empty strings from optString.
     */
    private void handleBaseInfo(JSONObject jsonObject, Date date) {
        if (jsonObject != null && resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onBizUpdated("新疆移动", jsonObject.optString("baseName"), jsonObject.optString("tariffName"),
                        jsonObject.optString("tariffInfo"), date);
            }
        }
    }

    /**
     * Reports realtime use and balance along with the item list. The balance comes from the
     * realtime reply if it holds one, otherwise from balanceJson, so balanceJson must be non-null.
     * A missing "use" arrives as NaN from optDouble.
     */
    private void handleBalanceInfo(JSONObject realtimeJson, JSONObject balanceJson, Date date) {
        if (realtimeJson != null && resultListeners != null && resultListeners.size() > 0) {
            List itemList = new ArrayList();
            JSONArray jsonarray = realtimeJson.optJSONArray("items");
            if (jsonarray != null && jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    try {
                        JSONObject object = jsonarray.getJSONObject(i);
                        ResultHolder item = new ResultHolder();
                        item.setName(object.optString("name"));
                        item.setValue(object.optString("value"));
                        itemList.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onNetUsageUpdated(realtimeJson.optDouble("use"), realtimeJson.optDouble("balance", balanceJson.optDouble("balance")), itemList, date);
            }
        }
    }

    /**
     * Works only on the first pending package change. A duplicate notice returns false so
     * handleSms falls back to its generic path. A confirmation prompt is answered with "1" or "是"
     * under a fresh 300000 ms timeout, and the task is kept. Accepted, already-pending and busy
     * replies drop the task and write status 0, 4 and 3 into the record. The return value tells
     * handleSms whether the text was used.
     */
    private boolean handlePackageReply(String s, String s1, long l, int type) {
        if (packageTasks != null && packageTasks.size() > 0) {
            Iterator iter = packageTasks.iterator();
            if (iter.hasNext()) {
                RecordInfo record = (RecordInfo) iter.next();
                if (s1.indexOf("重复开通") != -1) {
                    return false;
                }
                if (s1.indexOf("您将订购") != -1 || s1.indexOf("确认办理") != -1) {
                    String param = null;
                    if (s1.indexOf("回复“1”") != -1) {
                        param = "1";
                    } else if (s1.indexOf("回复“是”") != -1) {
                        param = "是";
                    }
                    if (param != null) {
                        // The open check and its timeout task are dropped before the answer is
                        // sent, so only the timeout created with the answer is left running.
                        checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                        removeTask(l, type);
                        sendSmsWithTask(s, param, TYPE_PACKAGE_CHANGE, null, new ChangePackageTimeout
                                (this, TYPE_PACKAGE_CHANGE, record), 300000);
                    }
                    // A prompt whose reply hint matches neither form is still reported as handled,
                    // but nothing is sent.
                    return true;
                }
                if (s1.indexOf("受理成功") != -1 || s1.indexOf("00时00分00秒开始生效") != -1) {
                    iter.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageTimes.remove(record.getTitle());
                    if (record.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(record.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                            ResultListener listener = (ResultListener) iterator.next();
                            listener.onSmsSent("办理结果", s1, true);
                        }
                    }
                    // removeTask takes the start time that handleSms read from checkStartTimes
                    // before the delete above, so the order of these two steps does not matter
                    // here.
                    removeTask(l, type);
                    return true;
                }
                if (s1.indexOf("您要办理的新资费") != -1 || s1.indexOf("受理过且尚未生效") != -1 || s1.indexOf
                        ("不能再次受理") != -1) {
                    iter.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageTimes.remove(record.getTitle());
                    if (record.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(record.getRecordId(), 4);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                            ResultListener listener = (ResultListener) iterator.next();
                            listener.onSmsSent("办理结果", s1, true);
                        }
                    }
                    removeTask(l, type);
                    return true;
                }
                if (s1.indexOf("对不起，系统忙，") != -1) {
                    iter.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageTimes.remove(record.getTitle());
                    if (record.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(record.getRecordId(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                            ResultListener listener = (ResultListener) iterator.next();
                            listener.onSmsSent("办理结果", s1, false);
                        }
                    }
                    removeTask(l, type);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the month total and its items, keeping each item value as a string. A missing
     * "total" arrives as NaN.
     */
    private void handleMonthTotal(JSONObject jsonObject, Date date) {
        if (jsonObject != null && resultListeners != null && resultListeners.size() > 0) {
            List itemList = new ArrayList();
            JSONArray jsonarray = jsonObject.optJSONArray("items");
            if (jsonarray != null && jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    try {
                        JSONObject object = jsonarray.getJSONObject(i);
                        ResultHolder bizItem = new ResultHolder();
                        bizItem.setName(object.optString("name"));
                        bizItem.setValue(object.optString("value"));
                        itemList.add(bizItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onAccountUpdated(jsonObject.optDouble("total"), itemList, date);
            }
        }
    }

    /**
     * Checks a comma-separated keyword list against the body. Full-width commas are turned into
     * ASCII commas first and empty pieces are skipped. For example, "A，B" matches any body
     * containing A or B. A null list returns false.
     */
    private boolean containsAnyKeyword(String smsBody, String s1) {
        if (s1 != null) {
            s1 = s1.replace("，", ",");
            String as[] = s1.split(",");
            String as1[] = as;
            int i = as1.length;
            for (int j = 0; j < i; j++) {
                String s2 = as1[j];
                if (s2.length() > 0 && smsBody.indexOf(s2) != -1) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Synchronized like subscribeBiz so a reply cannot race the setup of a task. Only the first
     * task is checked, and the phrase tests run in a fixed order: an already-ordered notice ends
     * with state 1; a confirmation prompt gets "1" or "是" and the task stays open; success phrases
     * end with state 0; failure and busy phrases end with state 3; and finally the task's own
     * keywords from getRegion end with state 0. Text that matches nothing returns false.
     */
    private synchronized boolean handleSubscribeReply(String smsNumber, String s1, int type) {
        boolean flag = false;
        if (subscribeTasks != null && subscribeTasks.size() > 0) {
            Iterator iter = subscribeTasks.iterator();
            if (iter.hasNext()) {
                ContactInfo info = (ContactInfo) iter.next();
                // An already-ordered notice that also says no repeat order is needed does not end
                // the task here. It falls through to the phrase checks below.
                if (s1.indexOf("已订购该套餐") != -1 && s1.indexOf("无需重复订购") == -1) {
                    iter.remove();
                    finishTask(info, "办理结果", s1, 1, false, type);
                    return true;
                }
                if (s1.indexOf("您将订购") != -1 || s1.indexOf("确认办理") != -1 || s1.indexOf("您是否要订购") != -1) {
                    String s2 = null;
                    if (s1.indexOf("回复“1”") != -1) {
                        s2 = "1";
                    } else if (s1.indexOf("回复“是”") != -1 || s1.indexOf("回复\" 是\" 确认") != -1) {
                        s2 = "是";
                    }
                    if (s2 != null) {
                        SmsManager smsmanager = SmsManager.getDefault();
                        // The answer goes out straight through SmsManager with no new timeout, so
                        // the one set in subscribeBiz keeps running.
                        smsmanager.sendTextMessage(smsNumber, null, s2, null, null);
                    }
                    return true;
                }
                if ((s1.indexOf("办理了优惠变更业务") != -1 && s1.indexOf("已经成功") != -1)
                        || (s1.indexOf("优惠将于") != -1 && s1.indexOf("生效") != -1)
                        || (s1.indexOf("您已成功取消") != -1 && s1.indexOf("当月仍可享受优惠") != -1)) {
                    iter.remove();
                    finishTask(info, "办理结果", s1, 0, true, type);
                    return true;
                }
                if (s1.indexOf("您已经成功订购") != -1 || s1.indexOf("您已成功订购") != -1
                        || s1.indexOf("您已成功办理") != -1 || s1.indexOf("您已成功开通") != -1
                        || (s1.indexOf("您的") != -1 && s1.indexOf("已开通") != -1)
                        || (s1.indexOf("您办理的") != -1 && s1.indexOf("下月1日生效") != -1)
                        || s1.indexOf("变更套餐成功") != -1
                        || s1.indexOf("已成功为您办理") != -1
                        || (s1.indexOf("您已开通") != -1 && s1.indexOf("已生效") != -1)
                        || (s1.indexOf("套餐立即生效") != -1 && s1.indexOf("欢迎使用") != -1)
                        || s1.indexOf("已成功为您办理") != -1) {
                    iter.remove();
                    finishTask(info, "办理结果", s1, 0, true, type);
                    // Only titles containing "流量加油包" start FlowTopUpThread after success.
                    if (info.getTitle() != null && info.getTitle().indexOf("流量加油包") != -1) {
                        new FlowTopUpThread(this).start();
                    }
                    return true;
                }
                if ((s1.indexOf("办理失败") != -1 && s1.indexOf("不能叠加办理") != -1) || (s1.indexOf
                        ("办理失败") != -1 && s1.indexOf("优惠变更") != -1) || (s1.indexOf("办理失败") != -1
                        && s1.indexOf("推荐的业务") != -1) ||
                        s1.indexOf("不能办理") != -1 || (s1.indexOf("办理开通") != -1 && s1.indexOf("业务失败") != -1)
                        || s1.indexOf("办理不成功") != -1) {
                    iter.remove();
                    finishTask(info, "办理结果", s1, 3, false, type);
                    return true;
                }
                if (s1.indexOf("对不起，系统忙，") != -1) {
                    iter.remove();
                    finishTask(info, "办理结果", s1, 3, false, type);
                    return true;
                }
                // getRegion holds success phrases for this service, for example "成功订购3元10M流量套餐加油包"
                // on the default suggestions built in getFlowSuggestions.
                if (containsAnyKeyword(s1, info.getRegion())) {
                    iter.remove();
                    finishTask(info, "办理结果", s1, 0, true, type);
                    return true;
                }
            }

        }
        return flag;
    }

    /**
     * Works only on the first pending exchange. Failure phrases and the accepted phrase both write
     * record status 1, and listeners hear false and true respectively. A confirm prompt is
     * answered with "是" under a new 300000 ms timeout while the task stays. A success phrase
     * writes status 0. On each ending the time and number entries are removed, so later texts from
     * that number no longer pass the handleSms gate.
     */
    private boolean handleExchangeReply(String smsNumber, String s1, long l, int type) {
        if (exchangeTasks.size() > 0) {
            Iterator iterator = exchangeTasks.iterator();
            if (iterator.hasNext()) {
                PagedItem item = (PagedItem) iterator.next();
                if (s1.indexOf("兑换不成功") != -1 || s1.indexOf("兑换编码对应的礼品已经下线") != -1 || (s1.indexOf("所需的基础功能") != -1
                        && s1.indexOf("导致您无法兑换") != -1) || (s1.indexOf("您兑换的") != -1 && s1.indexOf
                        ("月末不接受兑换") != -1) || (s1.indexOf("您本月已兑换") != -1 && s1.indexOf
                        ("下月再进行兑换") != -1)) {
                    exchangeStartTimes.remove(item.getName());
                    exchangeNumbers.remove(item.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        ResultListener listener;
                        // The notify call sits in the loop's update clause, which runs after the
                        // body has fetched the listener, so each listener is told exactly once.
                        for (Iterator iterator1 = resultListeners.iterator(); iterator1
                                .hasNext(); listener.onSmsConfirmed("兑换结果", s1, false)) {
                            listener = (ResultListener) iterator1.next();
                        }
                    }
                    iterator.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(l, type);
                    return true;
                }
                if (s1.indexOf("回复任意内容确认兑换") != -1) {
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    removeTask(l, type);
                    sendSmsWithTask(smsNumber, "是", TYPE_EXCHANGE, null, new ExchangeGiftTimeoutAlt(this,
                            TYPE_EXCHANGE, item), 300000);
                    return true;
                }
                if (s1.indexOf("我们已受理") != -1) {
                    exchangeStartTimes.remove(item.getName());
                    exchangeNumbers.remove(item.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Iterator iterator3 = resultListeners.iterator(); iterator3.hasNext(); ) {
                            ResultListener listener = (ResultListener) iterator3.next();
                            listener.onSmsConfirmed("兑换结果", s1, true);
                        }
                    }
                    iterator.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(l, type);
                    return true;
                }
                if (s1.indexOf("受理成功") != -1 || s1.indexOf("您已成功通过短信兑换") != -1) {
                    exchangeStartTimes.remove(item.getName());
                    exchangeNumbers.remove(item.getSmsNumber());
                    iterator.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        ResultListener listener;
                        for (Iterator iterator2 = resultListeners.iterator(); iterator2
                                .hasNext(); listener.onSmsConfirmed("兑换结果", s1, true)) {
                            listener = (ResultListener) iterator2.next();
                        }
                    }
                    removeTask(l, type);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports a single month's detail, with the total first as "月总消费". If the parsed reply holds a
     * non-empty "errmsg", each listener gets onBalanceUpdated with 3 and that message instead.
     * optString returns an empty string, not null, for a missing key.
     */
    private void handleMonthDetail(JSONObject jsonObject, Date date) {
        if (jsonObject != null && resultListeners != null && resultListeners.size() > 0) {
            List itemList = new ArrayList();
            ResultHolder item = new ResultHolder();
            item.setName("月总消费");
            item.setValue(jsonObject.optDouble("total"));
            itemList.add(item);
            JSONArray jsonarray = jsonObject.optJSONArray("items");
            if (jsonarray != null && jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    try {
                        JSONObject object = jsonarray.getJSONObject(i);
                        ResultHolder bizItem = new ResultHolder();
                        bizItem.setName(object.optString("name"));
                        bizItem.setValue(object.optString("value"));
                        itemList.add(bizItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener listener : (List<ResultListener>) resultListeners) {
                String errorStr = jsonObject.optString("errmsg");
                if (errorStr == null || errorStr.length() == 0) {
                    listener.onCallDetailsUpdated(jsonObject.optInt("year_int"), jsonObject.optInt("month_int"), itemList, date);
                } else {
                    listener.onBalanceUpdated(3, jsonObject.optString("errmsg"));
                }
            }
        }
    }

    private boolean handleCancelReply(String smsNumber, String smsBody, long time, int type) {
        boolean flag = false;
        // Only senders starting with 10086 or 10658 are considered, and the cancel list must be
        // non-empty.
        if (cancelTasks.size() > 0 && smsBody != null && (smsNumber.startsWith("10086") || smsNumber
                .startsWith("10658"))) {
            for (Iterator iter = cancelTasks.iterator(); iter.hasNext(); ) {
                ContactInfo info = (ContactInfo) iter.next();
                // && binds tighter than ||, so the last two phrases count only together. Each of
                // the first three phrases ends the cancel on its own.
                if (smsBody.indexOf("成功退订") != -1 || smsBody.indexOf("成功取消") != -1
                        || smsBody.indexOf("下月不再收取费用") != -1 ||
                        smsBody.indexOf("您已取消") != -1 && smsBody.indexOf("不再收取费用") != -1) {
                    iter.remove();
                    checkStartTimes.delete(TYPE_BIZ_CANCEL);
                    bizCancelTimes.remove(info.getTitle());
                    // A positive rank is the record that handleBizList inserted when the cancel
                    // code went out, so status 0 or 3 lands on that record.
                    if (info.getRank() > 0) {
                        dataStore.updateBusinessStatus(info.getRank(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                            ResultListener listener = (ResultListener) iterator.next();
                            listener.onCancelResult(info, "退订结果", smsBody, true);
                        }
                    }
                    removeTask(time, type);
                    flag = true;
                } else if (smsBody.indexOf("您要退订的") != -1 && smsBody.indexOf("退订失败") != -1 || smsBody.indexOf
                        ("对不起") != -1 && smsBody.indexOf("开通不成功") != -1) {
                    iter.remove();
                    checkStartTimes.delete(TYPE_BIZ_CANCEL);
                    bizCancelTimes.remove(info.getTitle());
                    if (info.getRank() > 0) {
                        dataStore.updateBusinessStatus(info.getRank(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                            ResultListener listener = (ResultListener) iterator.next();
                            listener.onCancelResult(info, "退订失败", smsBody, false);
                        }
                    }
                    removeTask(time, type);
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * optimizeSteps is a SparseIntArray kept sorted by key, so keyAt(0) is the smallest pending
     * type. With optimizeTypes the run goes base info (0), month bill (2), then free resource (4).
     * Passing -1 starts a run without removing a step. The run moves on when processSms consumes
     * a reply for a step, or queryBaseInfo uses a stored record, and calls back here.
     */
    private void nextOptimizeStep(int type) {
        if (optimizing) {
            if (type != -1) {
                optimizeSteps.delete(type);
            }
            // The run calls the query for the lowest pending type, with a 20000 ms freshness limit
            // and a 300000 ms timeout, and tells sync listeners what it is checking. The step is
            // removed only when the result arrives and this method is called again with its type.
            if (optimizeSteps.size() > 0) {
                int optimizeType = optimizeSteps.keyAt(0);
                switch (optimizeType) {
                    case TYPE_BASE_INFO:
                        queryBaseInfo(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                                SyncListener listener = (SyncListener) iterator.next();
                                listener.onMessage("检查基础信息");
                            }
                        }
                        break;
                    case TYPE_MONTH_BILL:
                        queryBill(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                                SyncListener listener = (SyncListener) iterator.next();
                                listener.onMessage("检查本月消费");
                            }
                        }
                        break;
                    case TYPE_BIZ_QUERY:
                        queryBizList(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                                SyncListener listener = (SyncListener) iterator.next();
                                listener.onMessage("检查在用业务");
                            }
                        }
                        break;
                    case TYPE_FREE_RESOURCE:
                        queryFreeUsage(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                                SyncListener listener = (SyncListener) iterator.next();
                                listener.onMessage("检查套餐余量");
                            }
                        }
                        break;
                }
            } else {
                // With no steps left, sync listeners get onComplete first, and then either the
                // optimize message with OptimizeThread or, without apiClient, a failure with code
                // 1.
                if (syncListeners != null && syncListeners.size() > 0) {
                    for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                        SyncListener listener = (SyncListener) iterator.next();
                        listener.onComplete();
                    }
                }
                if (apiClient != null) {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                            SyncListener listener = (SyncListener) iterator.next();
                            listener.onMessage("正在优化..");
                        }
                    }
                    new OptimizeThread(this).start();
                } else if (syncListeners != null && syncListeners.size() > 0) {
                    for (Iterator iterator = syncListeners.iterator(); iterator.hasNext(); ) {
                        SyncListener listener = (SyncListener) iterator.next();
                        listener.onFailure(1, "系统错误，无法优化!");
                    }
                }
                // Clearing the flag here means a late reply for any type will not call back into
                // this method.
                optimizing = false;
            }
        }
    }

    /**
     * Builds a map of up to four StatisticsItems keyed "net", "wlan", "call" and "sms". Data is
     * added when used or remaining is above 0; a missing value is NaN, which fails both tests.
     * Each other kind is added only when its total is above 0, and optInt gives 0 for a missing
     * key. For example, netUse 120.5 with netLave 0 still gives a "net" entry. The map reaches
     * listeners through onIntegralUpdated.
     */
    private void handleFreeInfo(JSONObject jsonObject, Date date) {
        if (jsonObject != null && resultListeners != null && resultListeners.size() > 0) {
            Object value = new HashMap();
            double total = jsonObject.optDouble("netUse");
            double surplus = jsonObject.optDouble("netLave");
            // The data item sets only used and remaining; its total is left unset, unlike the
            // other three kinds.
            if (total > 0 || surplus > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName("数据流量");
                item.setUsed(total);
                item.setRemaining(surplus);
                JSONArray jsonarray = jsonObject.optJSONArray("netList");
                if (jsonarray != null && jsonarray.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            StatisticsItem subItem = new StatisticsItem();
                            subItem.setName(jsonarray.getJSONObject(i).optString("name"));
                            subItem.setTotal(jsonarray.getJSONObject(i).optDouble("netTotal"));
                            subItem.setUsed(jsonarray.getJSONObject(i).optDouble("netUse"));
                            subItem.setRemaining(jsonarray.getJSONObject(i).optDouble("netLave"));
                            subItem.setAttribute(jsonarray.getJSONObject(i).optString("attr"));
                            itemList.add(subItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                ((Map) (value)).put("net", item);
            }
            // duration is reused for the WLAN, call and SMS totals in turn, and each block reads
            // its own keys.
            int duration = jsonObject.optInt("wlanTotal");
            if (duration > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName(jsonObject.optString("wlanName"));
                item.setTotal(duration);
                item.setUsed(jsonObject.optInt("wlanUse"));
                item.setRemaining(jsonObject.optInt("wlanLave"));
                JSONArray jsonarray = jsonObject.optJSONArray("wlanList");
                if (jsonarray != null && jsonarray.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            StatisticsItem subItem = new StatisticsItem();
                            subItem.setName(jsonarray.getJSONObject(i).optString("name"));
                            subItem.setTotal(jsonarray.getJSONObject(i).optInt("wlanTotal"));
                            subItem.setUsed(jsonarray.getJSONObject(i).optInt("wlanUse"));
                            subItem.setRemaining(jsonarray.getJSONObject(i).optInt("wlanLave"));
                            itemList.add(subItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                ((Map) (value)).put("wlan", item);
            }
            duration = jsonObject.optInt("callTotal");
            if (duration > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName("总通话时长");
                item.setTotal(duration);
                item.setUsed(jsonObject.optInt("callUse"));
                item.setRemaining(jsonObject.optInt("callLave"));
                JSONArray jsonarray = jsonObject.optJSONArray("callList");
                if (jsonarray != null && jsonarray.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            StatisticsItem subItem = new StatisticsItem();
                            subItem.setName(jsonarray.getJSONObject(i).optString("name"));
                            subItem.setTotal(jsonarray.getJSONObject(i).optInt("callTotal"));
                            subItem.setUsed(jsonarray.getJSONObject(i).optInt("callUse"));
                            subItem.setRemaining(jsonarray.getJSONObject(i).optInt("callLave"));
                            itemList.add(subItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                ((Map) (value)).put("call", item);
            }
            duration = jsonObject.optInt("smsTotal");
            if (duration > 0) {
                StatisticsItem item = new StatisticsItem();
                item.setName("免费短信条数");
                item.setTotal(duration);
                item.setUsed(jsonObject.optInt("smsUse"));
                item.setRemaining(jsonObject.optInt("smsLave"));
                JSONArray jsonarray = jsonObject.optJSONArray("smsList");
                if (jsonarray != null && jsonarray.length() > 0) {
                    List itemList = new ArrayList();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            StatisticsItem subItem = new StatisticsItem();
                            subItem.setName(jsonarray.getJSONObject(i).optString("name"));
                            subItem.setTotal(jsonarray.getJSONObject(i).optInt("smsTotal"));
                            subItem.setUsed(jsonarray.getJSONObject(i).optInt("smsUse"));
                            subItem.setRemaining(jsonarray.getJSONObject(i).optInt("smsLave"));
                            itemList.add(subItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item.setItems(itemList);
                }
                ((Map) (value)).put("sms", item);
            }
            for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                ResultListener listener = (ResultListener) iterator.next();
                listener.onIntegralUpdated((Map) value, date);
            }
        }
    }

    /**
     * jsonObject must be non-null; both callers check. A missing "score" reports 0 through
     * onMessageCountUpdated.
     */
    private void handleIntegral(JSONObject jsonObject, Date date) {
        int out = jsonObject.optInt("score");
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener listener : (List<ResultListener>) resultListeners) {
                listener.onMessageCountUpdated(out);
            }
        }
    }

    // 当天三小时内缓存的“出帐”提示直接回放，不再发送查询短信
    private boolean hasRecentCache(int type, int year, int month, int day) {
        // An entry exists only after a busy-billing reply for this type, and handleSms removes it
        // once a real reply for the type is parsed.
        String s = (String) cachedResults.get(type);
        if (s != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(year).append(month).append(day);
            // The date prefix is year, 0-based month and day concatenated without padding, as
            // handleSms writes it.
            if (s.startsWith(builder.toString())) {
                String arr[] = s.split("#x");
                long cacheTime = 0L;
                try {
                    // A malformed time leaves cacheTime at 0, so the age test below fails and
                    // nothing is replayed.
                    cacheTime = Long.parseLong(arr[1].trim());
                } catch (Exception e) {
                }
                // 10800000 ms is three hours. A replay returns true, and the caller then sends no
                // query.
                if (System.currentTimeMillis() - cacheTime <= 10800000L) {
                    s = arr[2];
                    try {
                        // The 300 ms sleep blocks the calling thread before the stored body is
                        // passed to notifyCallbacks.
                        Thread.sleep(300L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    notifyCallbacks(type, s);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefix match against every registered service number. For example, key "10086" matches
     * sender "1008611". An empty map returns false.
     */
    private boolean matchesBizNumber(String smsNumber) {
        boolean flag = false;
        Iterator iterator = bizNumberTimes.keySet().iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String number = (String) iterator.next();
            if (smsNumber.startsWith(number)) {
                flag = true;
                break;
            }
        } while (true);
        return flag;
    }

    /**
     * Same prefix test against the registered exchange numbers. An empty map returns false.
     */
    private boolean matchesExchangeNumber(String smsNumber) {
        boolean flag = false;
        Iterator iterator = exchangeNumbers.keySet().iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String number = (String) iterator.next();
            if (smsNumber.startsWith(number)) {
                flag = true;
                break;
            }
        } while (true);
        return flag;
    }

    /**
     * Reads the free-resource reply into plain megabyte totals, taking night and TD portions out
     * of the general allowance. For example, netUse 50 and netLave 150 give total 200; netList
     * entries night (netTotal 100, netUse 20) and td (netTotal 30, netUse 5) bring total down to
     * 200 - 100 - 30 = 70, with useNight 20 and useTd 5. "use" stays 50, since it is not reduced.
     * "use" is put only when parsing succeeds, while the other five keys are always present.
     */
    private Map parseFreeUsage(String smsBody) {
        Map freeMap = new HashMap();
        double totalFloat = 0.0D, totalNightFloat = 0.0D, totalTdFloat = 0.0D;
        double useNightFloat = 0.0D, useTdFloat = 0.0D;
        JSONObject freeJson = replyParser.parseFreeResource(smsBody);
        if (freeJson != null) {
            double useFloat = freeJson.optDouble("netUse");
            totalFloat = useFloat + freeJson.optDouble("netLave");
            JSONArray subJsons = freeJson.optJSONArray("netList");
            if (subJsons != null && subJsons.length() > 0) {
                for (int i = 0; i < subJsons.length(); i++) {
                    JSONObject subJson = subJsons.optJSONObject(i);
                    String attr = subJson.optString("attr");
                    // Sub-entries with any other attr are left out of all totals, and their
                    // allowance stays inside total.
                    if (attr != null && (attr.equals("night") || attr.equals("td"))) {
                        if (attr.equals("night")) {
                            useNightFloat += subJson.optDouble("netUse");
                            totalNightFloat += subJson.optDouble("netTotal");
                        } else if (attr.equals("td")) {
                            useTdFloat += subJson.optDouble("netUse");
                            totalTdFloat += subJson.optDouble("netTotal");
                        }
                        totalFloat -= subJson.optDouble("netTotal");
                    }
                }
            }
            freeMap.put("use", useFloat);
        }
        freeMap.put("total", totalFloat);
        freeMap.put("totalTd", totalTdFloat);
        freeMap.put("totalNight", totalNightFloat);
        freeMap.put("useTd", useTdFloat);
        freeMap.put("useNight", useNightFloat);
        return freeMap;
    }

    /**
     * Creates every collection this class uses and fills serviceCodes. It runs once from the
     * constructor.
     */
    private void initCollections() {
        serviceCodes = new SparseArray();
        serviceCodes.put(TYPE_BASE_INFO, "111");
        serviceCodes.put(TYPE_MONTH_BILL, "1031");
        serviceCodes.put(TYPE_REALTIME_BILL, "101");
        serviceCodes.put(TYPE_BALANCE, "102");
        serviceCodes.put(TYPE_FREE_RESOURCE, "104");
        serviceCodes.put(TYPE_BIZ_QUERY, "0000");
        serviceCodes.put(TYPE_MONTH_DETAIL, "103");
        serviceCodes.put(TYPE_INTEGRAL, "JF");
        bizOrderTimes = new HashMap();
        bizCancelTimes = new HashMap();
        exchangeStartTimes = new HashMap();
        exchangeNumbers = new HashMap();
        bizTaskTimes = new HashMap();
        bizNumberTimes = new HashMap();
        subscribeTasks = new ArrayList();
        cancelTasks = new ArrayList();
        exchangeTasks = new ArrayList();
        billMonthLists = new SparseArray();
        optimizeSteps = new SparseIntArray();
        packageTasks = new ArrayList();
        packageTimes = new HashMap();
        cachedResults = new SparseArray();
        billResults = new SparseArray();
    }

    @Override
    public int getNumberType(int simType, String operator, int code, String operatorCode) {
        int state = 1;
        if (simType > 0) {
            if (simType != code) {
                state = 2;
            }
        } else {
            if (operator.startsWith("0")) {
                state = 2;
            } else if (operator.length() != 7 && !operator.equals("12580")) {
                state = 0;
            }
        }
        return state;
    }

    @Override
    public String getProvinceCode() {
        return serviceType;
    }

    @Override
    public String normalizeError(int optimizeType, int level, String error) {
        switch (optimizeType) {
            case TYPE_BIZ_QUERY:
                if(level==0&&error!=null){
                if (error.indexOf("检查不到您的sim卡,") != -1) {
                    error = "检查不到您的sim卡\n无法执行操作!";
                }
                }
                break;
            case TYPE_REALTIME_BILL:
                if(level==0&&error!=null){
                if (error.indexOf("很抱歉，目前系统正在出帐") != -1) {
                    error = "已用话费及余额\n正进行月初出帐";
                } else if (error.indexOf("检查不到您的sim卡,") != -1) {
                    error = "检查不到您的sim卡\n无法执行操作!";
                }
                }
                break;
            case TYPE_INTEGRAL:
                if(level==0&&error!=null){
                if (error.indexOf("检查不到您的sim卡,") != -1) {
                    error = "检查不到您的sim卡\n无法执行操作!";
                }
                }
                break;
        }
        return error;
    }

    @Override
    public List getUnsubscribableBizList(int minduration) {
        List dataList = new ArrayList();
        Calendar today = Calendar.getInstance();
        today.add(Calendar.MONTH, -3);
        List billList = dataStore.getBusinessRecords(imsi, minduration);
        Map diffMap = new HashMap();
        if (billList != null) {
            for (Iterator iter = billList.iterator(); iter.hasNext(); ) {
                ContactInfo info = (ContactInfo) iter.next();
                diffMap.put(info.getTitle(), info);
            }
        }
        Calendar calendar = Calendar.getInstance();
        NoticeInfo details = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 5, imsi);
        if (details != null) {
            JSONObject jsonObject = replyParser.parseBizList(details.getContent());
            if (jsonObject != null) {
                JSONArray jsonarray = jsonObject.optJSONArray("bizs");
                if (jsonarray != null) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            JSONObject object = jsonarray.getJSONObject(i);
                            ContactInfo info = (ContactInfo) diffMap.get(object.optString("name"));
                            if (info != null) {
                                diffMap.remove(object.optString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        dataList.addAll(diffMap.values());
        return dataList;
    }

    @Override
    public List getPendingChecks(String smsNumber, String smsBody) {
        List tasks = null;
        if ((checkStartTimes.size() > 0 && (smsNumber.startsWith(serviceNumber) || matchesExchangeNumber
                (smsNumber))) || matchesBizNumber(smsNumber)) {
            tasks = new ArrayList();
            for (int i = 0; i < checkStartTimes.size(); i++) {
                Map map = new HashMap();
                int optimizeType = checkStartTimes.keyAt(i);
                long checkTime = ((Long) checkStartTimes.valueAt(i)).longValue();
                map.put("type", optimizeType);
                map.put("checkTime", checkTime);
                switch (optimizeType) {
                    case TYPE_BIZ_CANCEL:
                        if (cancelTasks.size() > 0) {
                            map.put("param", ((ContactInfo) cancelTasks.get(0)).getTitle());
                            tasks.add(map);
                        }
                        break;
                    case TYPE_EXCHANGE:
                        if (exchangeTasks.size() > 0 && matchesExchangeNumber(smsNumber)) {
                            map.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
                            tasks.add(map);
                        }
                        break;
                    case TYPE_PACKAGE_CHANGE:
                        if (packageTasks.size() > 0) {
                            map.put("param", ((RecordInfo) packageTasks.get(0)).getTitle());
                            tasks.add(map);
                        }
                        break;
                    default:
                        tasks.add(map);

                }
            }

            // A running subscription is reported as TYPE_BIZ_ORDER using its start time.
            // subscribeTasks.get(0) is safe because that list and bizTaskTimes are filled and
            // emptied together.
            if (bizTaskTimes.size() > 0 && matchesBizNumber(smsNumber)) {
                Iterator iterator1 = bizTaskTimes.values().iterator();
                if (iterator1.hasNext()) {
                    long taskTime = ((Long) iterator1.next()).longValue();
                    Map map = new HashMap();
                    ContactInfo info = (ContactInfo) subscribeTasks.get(0);
                    map.put("type", TYPE_BIZ_ORDER);
                    map.put("checkTime", taskTime);
                    map.put("param", info.getTitle());
                    tasks.add(map);
                }
            }
        }
        return tasks;
    }

    @Override
    public void queryMonthBill(int i, int j, long l) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, i);
        calendar.set(Calendar.MONTH, j);
        calendar.add(Calendar.MONTH, 1);
        boolean flag = hasRecentCache(TYPE_MONTH_DETAIL, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        boolean flag1 = false;
        if (!flag) {
            NoticeInfo details = dataStore.getMonthNotice(i, j, TYPE_MONTH_DETAIL, imsi);
            if (details != null) {
                JSONObject jsonobject = replyParser.parseMonthDetail(details.getContent(), i, j + 1);
                if (jsonobject != null) {
                    handleMonthDetail(jsonobject, details.getReceiveTime());
                    flag1 = true;
                }
            }
            if (!flag1) {
                StringBuilder headerBuilder = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_DETAIL));
                Calendar now = Calendar.getInstance();
                // The code is "103" followed by how many months back the target is, counting the
                // current month as 1. For example, now at month index 5 with j = 3 gives "1033",
                // and now at index 1 with j = 10 of the year before gives 1 + 12 - 10 + 1 = 4, so
                // "1034". An older year appends nothing.
                if (now.get(Calendar.YEAR) == i) {
                    headerBuilder.append(now.get(Calendar.MONTH) - j + 1);
                } else if (now.get(Calendar.YEAR) > i) {
                    headerBuilder.append(now.get(Calendar.MONTH) + 12 - j + 1);
                }
                // This payload carries the target year and month. handleSms reads it from
                // pendingPayloads to parse and store the reply under the right month.
                ApiResponse response = new ApiResponse();
                response.setYear(i);
                response.setMonth(j);
                sendSms(serviceNumber, headerBuilder.toString(), TYPE_MONTH_DETAIL, response, l);
            }
        }
    }

    @Override
    public void queryBaseInfo(long l, long l1) {
        boolean finished = false;
        Calendar now = Calendar.getInstance();
        NoticeInfo details = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 0, imsi);
        if (details != null && (System.currentTimeMillis() - details.getReceiveTime().getTime() < l
                || l == 0)) {
            JSONObject data = replyParser.parseBaseInfo(details.getContent());
            if (data != null) {
                handleBaseInfo(data, details.getReceiveTime());
                finished = true;
                if (optimizing && optimizeSteps.indexOfKey(TYPE_BASE_INFO) >= 0) {
                    nextOptimizeStep(TYPE_BASE_INFO);
                }
            }
        }
        if (!finished) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_BASE_INFO), 0, null, l1);
        }
    }

    @Override
    public synchronized void subscribeBiz(ContactInfo kind, String url, long key) {
        Log.e("CheckSmsXjImpl", kind.getTitle() + "," + kind.getUrl() + "," + kind.getDescription() + "," + kind.getLevel());
        if (subscribeTasks.size() == 0) {
            subscribeTasks.add(kind);
            StringBuffer keyBuffer = new StringBuffer(kind.getUrl());
            keyBuffer.append("_").append(kind.getDescription()).append("_").append(kind.getTitle());
            long timeout = System.currentTimeMillis();
            String key1 = keyBuffer.toString();
            bizTaskTimes.put(keyBuffer.toString(), timeout);
            // The description, and the website when set, are registered as sender prefixes so
            // replies from those numbers pass the handleSms gate.
            bizNumberTimes.put(kind.getDescription(), timeout);
            if (kind.getWebsite() != null && kind.getWebsite().length() > 0) {
                bizNumberTimes.put(kind.getWebsite(), timeout);
            }
            StringBuilder messageBuilder = new StringBuilder();
            if (kind.getStatus() == 1 && kind.getPhone() != null && kind.getPhone().length() > 0) {
                messageBuilder.append("尊敬的").append(kind.getPhone()).append("客户，您好！您申请开通").append(kind.getTitle())
                        .append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            } else {
                messageBuilder.append("尊敬的客户，您好！您申请开通").append(kind.getTitle())
                        .append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }
            ProcessTimeoutTask task = new ProcessTimeoutTask(this, key1, kind, messageBuilder);
            pendingMap.put(timeout, task);
            timer.schedule(task, key);
            kind.setRank(dataStore.insertBusinessRecord(deviceId, imsi, kind.getTitle(), kind.getLevel(), kind.getPriority(), -1, kind.getTotal(), kind.getWeight
                    ()));
            // Status 0 sends the url as the SMS body straight to 10086. Any other status hands the
            // request to OpenServiceThread.
            if (kind.getStatus() == 0) {
                SmsManager manager = SmsManager.getDefault();
                manager.sendTextMessage(serviceNumber, null, kind.getUrl(), null, null);
                if (resultListeners != null && resultListeners.size() > 0) {
                    for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                        ResultListener listener = (ResultListener) iterator.next();
                        listener.onOrderResult(kind, "温馨提示", "尊敬的客户！系统已为您提交开通" + kind.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            } else {
                new OpenServiceThread(this, url, kind).start();
            }
        } else {
            ContactInfo cancel = (ContactInfo) subscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator1.next();
                    listener.onOrderResult(kind, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + cancel.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }

            }
        }
    }

    @Override
    public void unsubscribeBiz(String taskId, Integer kind, long key) {
        if (cancelTasks.size() == 0) {
            bizOrderTimes.put(taskId, System.currentTimeMillis());
            ContactInfo item = new ContactInfo();
            item.setTitle(taskId);
            item.setPriority(2);
            item.setLevel(kind.intValue());
            cancelTasks.add(item);
            for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                ResultListener listener = (ResultListener) iterator.next();
                listener.onCancelResult(item, "温馨提示", "即将为您办理退订业务，本次退订的是" + taskId + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
            }
            sendSmsWithTask(serviceNumber, (String) serviceCodes.get(TYPE_BIZ_QUERY), TYPE_BIZ_QUERY, null, new UnsubscribeBusinessTimeout
                    (this, TYPE_BIZ_QUERY, taskId, item), key);
        } else {
            ContactInfo item = (ContactInfo) cancelTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator1.next();
                    listener.onCancelResult(item, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + item.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
                }
            }
        }
    }

    @Override
    public void changePackage(String text, Integer result, String number, String type) {
        if (packageTasks.size() == 0) {
            RecordInfo info = new RecordInfo();
            info.setPackageId(result.intValue());
            info.setTitle(text);
            info.setSmsBody(type);
            info.setSmsNumber(number);
            packageTasks.add(info);
            packageTimes.put(text, System.currentTimeMillis());
            int key = dataStore.insertPackageChangeRecord(deviceId, imsi, text, result.intValue(), -1);
            info.setRecordId(key);
            sendSmsWithTask(number, type, TYPE_PACKAGE_CHANGE, null, new ChangePackageTimeoutAlt(this, TYPE_PACKAGE_CHANGE, text,
                    info), 300000L);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + text + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else if (resultListeners != null && resultListeners.size() > 0) {
            RecordInfo info = (RecordInfo) packageTasks.get(0);
            for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); ) {
                ResultListener listener = (ResultListener) iterator1.next();
                listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            }
        }
    }

    @Override
    public void exchangeIntegral(String text, Integer type, String param, String s2, long l) {
        if (exchangeTasks.size() == 0) {
            PagedItem item = new PagedItem();
            item.setScore(type.intValue());
            item.setName(text);
            item.setSmsBody(s2);
            item.setSmsNumber(param);
            exchangeTasks.add(item);
            exchangeStartTimes.put(text, System.currentTimeMillis());
            exchangeNumbers.put(param, System.currentTimeMillis());
            int key = dataStore.insertExchangeRecord(deviceId, imsi, text, type.intValue(), -1);
            item.setRecordId(key);
            sendSmsWithTask(param, s2, TYPE_EXCHANGE, null, new ExchangeGiftTimeoutSecond(this, TYPE_EXCHANGE, text, param, item), l);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + text + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else if (resultListeners != null && resultListeners.size() > 0) {
            PagedItem item = (PagedItem) exchangeTasks.get(0);
            for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); ) {
                ResultListener listener = (ResultListener) iterator1.next();
                listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + item.getName() + "，请您关闭“温馨提示”框等候！", false);
            }

        }
    }

    @Override
    public boolean isBizActive(String kind) {
        if (kind != null) {
            kind = kind.trim();
            kind = kind.replace("*", "");
            Calendar calendar = Calendar.getInstance();
            NoticeInfo details = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 5, imsi);
            if (details != null) {
                JSONObject fullList = replyParser.parseBizList(details.getContent());
                if (fullList != null) {
                    JSONArray jsonarray = fullList.optJSONArray("bizs");
                    if (jsonarray != null) {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            try {
                                JSONObject object = jsonarray.getJSONObject(i);
                                String title = object.optString("name");
                                title = title.trim();
                                title = title.replace("*", "");
                                if (kind.equals(title)) {
                                    return true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleSms(String smsNumber, String smsBody, int type) {
        boolean flag = false;
        NoticeInfo details = new NoticeInfo();
        details.setContent(smsBody);
        details.setReceiveTime(new Date());
        if ((checkStartTimes.size() > 0 && (smsNumber.startsWith(serviceNumber) || matchesExchangeNumber(smsNumber))) || matchesBizNumber
                (smsNumber)) {
            Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            System.out.println("您" + year + "年" + ((month + 1) >= 10 ? Integer.valueOf(month + 1) : "0" + (month + 1)) + "月话费总额");
            // An absent key yields the default -1, which stands for no open check of that type.
            if (((Long) checkStartTimes.get(TYPE_MONTH_BILL, Long.valueOf(-1L))).longValue() != -1L &&
                    (smsBody.indexOf("您" + year + "年" + ((month + 1) >= 10 ? Integer.valueOf(month + 1) : "0" + (month + 1)) + "月话费总额") != -1 ||
                            smsBody.indexOf("未查询到相应的记录。回复3101开通免费余额提醒") != -1)) {
                long startTime = ((Long) checkStartTimes.get(TYPE_MONTH_BILL, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonObject = replyParser.parseMonthBill(smsBody);
                    if (jsonObject != null) {
                        Log.e("bill", jsonObject + "");
                        // Query replies are stored under today's year, 0-based month and day,
                        // which is what the query methods later read back through getMonthNotice.
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_MONTH_BILL, smsBody);
                        handleMonthTotal(jsonObject, new Date());
                        flag = true;
                        checkStartTimes.delete(TYPE_MONTH_BILL);
                        if (optimizing) {
                            nextOptimizeStep(TYPE_MONTH_BILL);
                        }
                        // A real answer replaces any stored busy-billing reply, so hasRecentCache
                        // will not replay it again.
                        cachedResults.remove(TYPE_MONTH_BILL);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_MONTH_BILL);
                    reportError(e.fillInStackTrace(), TYPE_MONTH_BILL, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_MONTH_DETAIL, Long.valueOf(-1L))).longValue() != -1L &&
                    (smsBody.indexOf("话费总额为") != -1 || smsBody.indexOf("未查询到相应的记录") != -1 ||
                            smsBody.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1)) {
                long startTime = ((Long) checkStartTimes.get(3, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                // Without this payload the reply cannot be placed in a month, so the check is just
                // closed at the else branch.
                ApiResponse response = (ApiResponse) pendingPayloads.get(TYPE_MONTH_DETAIL);
                if (response != null) {
                    try {
                        JSONObject jsonObject = replyParser.parseMonthDetail(smsBody, response.getYear(), response.getMonth() + 1);
                        if (jsonObject != null) {
                            Log.e("bill_month", jsonObject + "");
                            // Stored under the target year and month with day 0, so queryMonthBill
                            // finds it for that month.
                            dataStore.saveNotice(iccid, imsi, deviceId, serviceType, response.getYear(), response.getMonth(), 0, TYPE_MONTH_DETAIL, smsBody);
                            handleMonthDetail(jsonObject, new Date());
                            flag = true;
                            checkStartTimes.delete(TYPE_MONTH_DETAIL);
                            pendingPayloads.delete(TYPE_MONTH_DETAIL);
                            // Walks the first multi-month request. Entries that already hold a
                            // bill are counted, the entry for this month takes the parsed bill,
                            // and at most one other entry that still has a pending command gets
                            // its code texted, as "103#" plus year and two-digit month. For
                            // example, month index 8 appends "09".
                            if (billMonthLists.size() > 0) {
                                int flagCount = 0;
                                int availableCount = 0;
                                List firstMonthBills = (List) billMonthLists.valueAt(0);
                                Iterator iterator = firstMonthBills.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        break;
                                    }
                                    ApiResponse result = (ApiResponse) iterator.next();
                                    if (result.getBill() != null) {
                                        availableCount++;
                                    } else if (result.getYear() == response.getYear() && result.getMonth() == response.getMonth()) {
                                        result.setBill(jsonObject);
                                        result.setPendingCommand(null);
                                    } else if (result.getPendingCommand() != null && flagCount == 0) {
                                        flagCount++;
                                        StringBuilder buffer = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_DETAIL));
                                        buffer.append("#").append(result.getYear()).append((result.getMonth() + 1) < 10 ? "0" + (result.getMonth() + 1) : Integer.valueOf(result
                                                .getMonth() + 1));
                                        sendSms(serviceNumber, buffer.toString(), TYPE_MONTH_DETAIL, result, 300000L);
                                    }
                                } while (true);
                                // The averages are reported only when every entry in the list
                                // already held a bill when the walk reached it.
                                if (availableCount == firstMonthBills.size()) {
                                    handleMonthBills(firstMonthBills, new Date());
                                }
                            }
                            cachedResults.remove(TYPE_MONTH_DETAIL);
                        }
                    } catch (Exception e) {
                        checkStartTimes.delete(TYPE_MONTH_DETAIL);
                        reportError(e.fillInStackTrace(), TYPE_MONTH_DETAIL, startTime, (new Date()).getTime(), smsBody, response.getYear(),
                                response.getMonth() + 1);
                    }
                } else {
                    checkStartTimes.delete(TYPE_MONTH_DETAIL);
                }
            } else if (((Long) checkStartTimes.get(TYPE_REALTIME_BILL, Long.valueOf(-1L))).longValue() != -1L &&
                    (smsBody.indexOf("截止至今日的实时话费总额") != -1 || smsBody.indexOf("未查询到相应的记录。查询话费余额请发送102到10086") != -1)) {
                long startTime = ((Long) checkStartTimes.get(TYPE_REALTIME_BILL, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonObject = replyParser.parseRealtimeBill(smsBody);
                    if (jsonObject != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_REALTIME_BILL, smsBody);
                        flag = true;
                        checkStartTimes.delete(TYPE_REALTIME_BILL);
                        billResults.put(TYPE_REALTIME_BILL, jsonObject);
                    }
                    // For example, queryBalance seeds both slots with emptyJson. The realtime
                    // reply fills slot 1 while slot 11 is still the sentinel, so nothing is
                    // reported yet; the balance reply fills slot 11, and the pair is cleared and
                    // reported together.
                    if (billResults.get(TYPE_REALTIME_BILL) != emptyJson && billResults.get(TYPE_BALANCE) != emptyJson) {
                        JSONObject balance = (JSONObject) billResults.get(TYPE_BALANCE);
                        billResults.clear();
                        handleBalanceInfo(jsonObject, balance, new Date());
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_REALTIME_BILL);
                    reportError(e.fillInStackTrace(), TYPE_REALTIME_BILL, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_BALANCE, Long.valueOf(-1L))).longValue() != -1L &&
                    smsBody.indexOf("您的帐户当前的余额为") != -1) {
                long startTime = ((Long) checkStartTimes.get(TYPE_BALANCE, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonObject = replyParser.parseBalance(smsBody);
                    if (jsonObject != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_BALANCE, smsBody);
                        flag = true;
                        checkStartTimes.delete(TYPE_BALANCE);
                        billResults.put(TYPE_BALANCE, jsonObject);
                    }
                    if (billResults.get(TYPE_REALTIME_BILL) != emptyJson && billResults.get(TYPE_BALANCE) != emptyJson) {
                        JSONObject realTime = (JSONObject) billResults.get(TYPE_REALTIME_BILL);
                        billResults.clear();
                        handleBalanceInfo(realTime, jsonObject, new Date());
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_BALANCE);
                    reportError(e.fillInStackTrace(), TYPE_BALANCE, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_BASE_INFO, Long.valueOf(-1L))).longValue() != -1L &&
                    smsBody.indexOf("正在使用的产品是") != -1) {
                long startTime = ((Long) checkStartTimes.get(TYPE_BASE_INFO, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonObject = replyParser.parseBaseInfo(smsBody);
                    if (jsonObject != null) {
                        Log.e("base", jsonObject + "");
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_BASE_INFO, smsBody);
                        handleBaseInfo(jsonObject, new Date());
                        flag = true;
                        checkStartTimes.delete(TYPE_BASE_INFO);
                        if (optimizing) {
                            nextOptimizeStep(TYPE_BASE_INFO);
                        }
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_BASE_INFO);
                    reportError(e.fillInStackTrace(), TYPE_BASE_INFO, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_BIZ_QUERY, Long.valueOf(-1L))).longValue() != -1L &&
                    (smsBody.indexOf("除套餐内包含的业务外") != -1 || smsBody.indexOf("您未订购其他增值业务") != -1 ||
                            smsBody.indexOf("正在使用的包月业务") != -1 || smsBody.indexOf("您未使用其他包月增值业务") != -1)) {
                // 5 is TYPE_BIZ_QUERY. handleBizList runs before saveNotice so its comparison sees
                // the earlier stored list.
                long startTime = ((Long) checkStartTimes.get(5, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonObject = replyParser.parseBizList(smsBody);
                    if (jsonObject != null) {
                        Log.e("biz", jsonObject + "");
                        handleBizList(smsNumber, jsonObject, new Date());
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_BIZ_QUERY, smsBody);
                        flag = true;
                        checkStartTimes.delete(TYPE_BIZ_QUERY);
                        if (optimizing) {
                            nextOptimizeStep(TYPE_BIZ_QUERY);
                        }
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_BIZ_QUERY);
                    reportError(e.fillInStackTrace(), TYPE_BIZ_QUERY, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_FREE_RESOURCE, Long.valueOf(-1L))).longValue() != -1L && (
                    smsBody.indexOf("您当前已使用") != -1 && (smsBody.indexOf("GPRS") != -1 || smsBody.indexOf("WLAN免费分钟数") != -1 || smsBody
                            .indexOf("短信") != -1 || smsBody.indexOf("通话") != -1) || smsBody.indexOf("您现在没有可用") != -1 && smsBody.indexOf
                    ("剩余资源") != -1 ||
                    smsBody.indexOf("您当前套餐赠送未使用") != -1)) {
                long startTime = ((Long) checkStartTimes.get(TYPE_FREE_RESOURCE, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonObject = replyParser.parseFreeResource(smsBody);
                    if (jsonObject != null) {
                        Log.e("free", jsonObject + "");
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_FREE_RESOURCE, smsBody);
                        handleFreeInfo(jsonObject, new Date());
                        flag = true;
                        checkStartTimes.delete(TYPE_FREE_RESOURCE);
                        if (optimizing) {
                            nextOptimizeStep(TYPE_FREE_RESOURCE);
                        }
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_FREE_RESOURCE);
                    reportError(e.fillInStackTrace(), TYPE_FREE_RESOURCE, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_INTEGRAL, Long.valueOf(-1L))).longValue() != -1L &&
                    smsBody.indexOf("您目前的可兑换积分") != -1) {
                long startTime = ((Long) checkStartTimes.get(TYPE_INTEGRAL, Long.valueOf(-1L))).longValue();
                removeTask(startTime, type);
                try {
                    JSONObject jsonobject = replyParser.parseIntegral(smsBody);
                    if (jsonobject != null) {
                        Log.e("integral", jsonobject + "");
                        dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_INTEGRAL, smsBody);
                        handleIntegral(jsonobject, new Date());
                        flag = true;
                        checkStartTimes.delete(TYPE_INTEGRAL);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_INTEGRAL);
                    reportError(e.fillInStackTrace(), TYPE_INTEGRAL, startTime, (new Date()).getTime(), smsBody);
                }
            } else if (checkStartTimes.size() > 0 && smsBody.indexOf("很抱歉，目前系统") != -1) {
                int index = -1;
                if (checkStartTimes.indexOfKey(TYPE_REALTIME_BILL) != -1) {
                    index = TYPE_REALTIME_BILL;
                } else if (checkStartTimes.indexOfKey(TYPE_MONTH_BILL) != -1) {
                    index = TYPE_MONTH_BILL;
                } else if (checkStartTimes.indexOfKey(TYPE_MONTH_DETAIL) != -1) {
                    index = TYPE_MONTH_DETAIL;
                    ApiResponse response = (ApiResponse) pendingPayloads.get(TYPE_MONTH_DETAIL);
                    if (response != null) {
                        year = response.getYear();
                        month = response.getMonth() + 1;
                    }
                }
                if (index != -1) {
                    long startTime = ((Long) checkStartTimes.get(index, Long.valueOf(-1L))).longValue();
                    removeTask(startTime, type);
                    flag = true;
                    checkStartTimes.delete(index);
                    notifyCallbacks(index, smsBody);
                    if (smsBody.indexOf("目前系统正在出帐") != -1) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(year).append(month).append(day);
                        builder.append("#x").append((new Date()).getTime()).append("#x").append(smsBody);
                        cachedResults.put(index, builder.toString());
                    }
                }
            } else if (((Long) checkStartTimes.get(TYPE_BIZ_CANCEL, Long.valueOf(-1L))).longValue() != -1L && cancelTasks.size() > 0) {
                // The start time read with key 7, TYPE_BIZ_CANCEL, is the one handleCancelReply
                // passes to removeTask.
                flag = handleCancelReply(smsNumber, smsBody, ((Long) checkStartTimes.get(7, Long.valueOf(-1L))).longValue(), type);
            } else {
                if (((Long) checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1L))).longValue() != -1L && exchangeTasks.size() > 0 && matchesExchangeNumber
                        (smsNumber)) {
                    flag = handleExchangeReply(smsNumber, smsBody, ((Long) checkStartTimes.get(8, Long.valueOf(-1L))).longValue(), type);
                } else if (((Long) checkStartTimes.get(TYPE_PACKAGE_CHANGE, Long.valueOf(-1L))).longValue() != -1L && packageTasks.size() > 0) {
                    flag = handlePackageReply(smsNumber, smsBody, ((Long) checkStartTimes.get(10, Long.valueOf(-1L))).longValue(), type);
                } else if (bizTaskTimes.size() > 0 && matchesBizNumber(smsNumber)) {
                    flag = handleSubscribeReply(smsNumber, smsBody, type);
                }
            }
        }
        // A text from 10086 or an exchange number that no branch used is still reported with the
        // open checks, through onSmsRecordsLoaded, if the most recent send was under 180000 ms
        // (three minutes) ago, and it then counts as used.
        if (!flag && (smsNumber.startsWith(serviceNumber) || matchesExchangeNumber(smsNumber))) {
            long latestTime = 0L;
            for (int i = 0; i < sentTimes.size(); i++) {
                Long time = (Long) sentTimes.valueAt(i);
                if (time != null && time > latestTime) {
                    latestTime = time.longValue();
                }
            }
            // latestTime stays 0 when sentTimes is empty, so with nothing sent the text is not
            // claimed.
            if (latestTime != 0 && System.currentTimeMillis() - latestTime < 180000L) {
                List tasks = getPendingChecks(smsNumber, smsBody);
                if (tasks != null && tasks.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
                    for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); ) {
                        ResultListener listener = (ResultListener) iterator1.next();
                        listener.onSmsRecordsLoaded(smsNumber, smsBody, tasks);
                    }

                }
                flag = true;
            }
            return flag;
        } else {
            return flag;
        }
    }

    @Override
    public boolean checkPendingBiz(String s, String s1, String s2) {
        boolean flag = false;
        int i = 0;
        do {
            if (i >= subscribeTasks.size()) {
                break;
            }
            ContactInfo info = (ContactInfo) subscribeTasks.get(i);
            if (info != null) {
                StringBuffer keyBuffer = new StringBuffer(info.getUrl());
                keyBuffer.append("_").append(info.getDescription()).append("_").append(info.getTitle());
                String key = keyBuffer.toString();
                Long time = (Long) bizTaskTimes.get(key);
                if (System.currentTimeMillis() - time.longValue() > 360000L) {
                    subscribeTasks.remove(i);
                    bizTaskTimes.remove(key);
                    bizNumberTimes.clear();
                    if (info.getRank() > 0) {
                        dataStore.updateBusinessStatus(info.getRank(), 4);
                    }
                }
            }
            i++;
        } while (true);
        if (subscribeTasks.size() > 0) {
            ContactInfo info = (ContactInfo) subscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onOrderResult(info, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            flag = true;
        }
        return flag;
    }

    @Override
    public double getFee(int typeId) {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        NoticeInfo details = dataStore.getMonthNotice(year, month, 5, imsi);
        JSONArray itemList = null;
        if (details != null && details.getContent() != null) {
            JSONObject jsonObject = replyParser.parseBizList(details.getContent());
            if (jsonObject != null) {
                itemList = jsonObject.optJSONArray("bizs");
            }
        }
        if (itemList != null && itemList.length() > 0) {
            String type = null;
            switch (typeId) {
                case 1:
                    type = "WLAN";
                    break;
                case 2:
                    type = "GPRS流量套餐";
                    break;
                case 3:
                    type = "短信套餐";
                    break;
            }
            if (type != null) {
                for (int i = 0; i < itemList.length(); i++) {
                    try {
                        JSONObject obj = itemList.getJSONObject(i);
                        if (obj != null) {
                            String title = obj.optString("name");
                            double fee = obj.optDouble("value");
                            if (title.indexOf(type) != -1 && fee > 0) {
                                return fee;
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

    @Override
    public void queryBalance(long l, long l1) {
        boolean flag = false;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if ((l <= 60000 && l != 0 ? true : !hasRecentCache(1, year, month, day))) {
            NoticeInfo realtime = dataStore.getMonthNotice(year, month, TYPE_REALTIME_BILL, imsi);
            NoticeInfo pay = dataStore.getMonthNotice(year, month, TYPE_BALANCE, imsi);
            long timeLag;
            if (realtime != null && pay != null) {
                timeLag = realtime.getReceiveTime().getTime() - pay.getReceiveTime().getTime();
                if (timeLag > -300000L && timeLag < 300000L &&
                        (System.currentTimeMillis() - realtime.getReceiveTime().getTime() < l || l == 0)) {
                    JSONObject realtimeJson = replyParser.parseRealtimeBill(realtime.getContent());
                    JSONObject payJson = replyParser.parseBalance(pay.getContent());
                    if (realtimeJson != null && payJson != null) {
                        handleBalanceInfo(realtimeJson, payJson,
                                realtime.getReceiveTime());
                        flag = true;
                    }
                }
            }
            if (!flag && billResults.size() == 0) {
                // Seeding both sentinels before sending makes handleSms wait for both replies
                // before it reports.
                billResults.put(TYPE_REALTIME_BILL, emptyJson);
                billResults.put(TYPE_BALANCE, emptyJson);
                sendSmsWithTask(serviceNumber, (String) serviceCodes.get(TYPE_REALTIME_BILL), TYPE_REALTIME_BILL, null, new
                        PendingClearTask(this, TYPE_REALTIME_BILL), l1);
                sendSmsWithTask(serviceNumber, (String) serviceCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, new
                        PendingClearTaskAlt(this, TYPE_BALANCE), l1);
            }
        }
    }

    @Override
    public boolean checkPendingUnsubscribe(String s) {
        boolean flag = true;
        int j = 0;
        do {
            if (j >= cancelTasks.size()) {
                break;
            }
            ContactInfo info = (ContactInfo) cancelTasks.get(j);
            if (info != null) {
                String title = info.getTitle();
                Long order = (Long) bizOrderTimes.get(title);
                boolean flag2 = false;
                if (order != null && System.currentTimeMillis() - order.longValue() > 660000L) {
                    bizOrderTimes.remove(title);
                    flag2 = true;
                }
                Long cancel = (Long) bizCancelTimes.get(title);
                if (cancel != null && System.currentTimeMillis() - cancel.longValue() > 360000L) {
                    bizCancelTimes.remove(title);
                    flag2 = true;
                }
                if (flag2) {
                    cancelTasks.remove(j);
                    if (info.getRank() > 0) {
                        dataStore.updateBusinessStatus(info.getRank(), 4);
                    }
                }
            }
            j++;
        } while (true);
        if (cancelTasks.size() > 0) {
            ContactInfo info = (ContactInfo) cancelTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onCancelResult(info, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void queryBill(long l, long l1) {
        Calendar calendar = Calendar.getInstance();
        int i = calendar.get(Calendar.YEAR);
        int j = calendar.get(Calendar.MONTH);
        int k = calendar.get(Calendar.DAY_OF_MONTH);
        boolean flag1 = false;
        if (l <= 60000 && l != 0 ? true : !hasRecentCache(TYPE_MONTH_BILL, i, j, k)) {
            NoticeInfo details = dataStore.getMonthNotice(i, j, TYPE_MONTH_BILL, imsi);
            if (details != null && (System.currentTimeMillis() - details.getReceiveTime().getTime() < l || l == 0)) {
                JSONObject jsonobject = replyParser.parseMonthBill(details.getContent());
                if (jsonobject != null) {
                    handleMonthTotal(jsonobject, details.getReceiveTime());
                    flag1 = true;
                }
            }
            if (!flag1) {
                sendSms(serviceNumber, (String) serviceCodes.get(TYPE_MONTH_BILL), TYPE_MONTH_BILL, null, l1);
            }
        }
    }

    @Override
    public boolean checkPendingExchange(String smsNumber) {
        boolean result = false;
        if (exchangeTasks.size() > 0) {
            for (int i = 0; i < exchangeTasks.size(); i++) {
                PagedItem item = (PagedItem) exchangeTasks.get(i);
                if (item != null) {
                    String title = item.getName();
                    Long startTime = (Long) exchangeStartTimes.get(title);
                    if (startTime != null) {
                        if (System.currentTimeMillis() - startTime.longValue() > 660000L) {
                            exchangeStartTimes.remove(title);
                            exchangeNumbers.remove(item.getSmsNumber());
                            exchangeTasks.remove(i);
                            if (item.getRecordId() > 0) {
                                dataStore.updateExchangeStatus(item.getRecordId(), -2);
                            }
                        }
                    }
                }
            }
        }
        if (exchangeTasks.size() > 0) {
            PagedItem item = (PagedItem) exchangeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + item.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void queryFreeUsage(long l, long l1) {
        boolean flag = false;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo details = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), TYPE_FREE_RESOURCE, imsi);
        if (details != null && System.currentTimeMillis() - details.getReceiveTime().getTime() < l) {
            JSONObject jsonobject = replyParser.parseFreeResource(details.getContent());
            if (jsonobject != null) {
                handleFreeInfo(jsonobject, details.getReceiveTime());
                flag = true;
            }
        }
        if (!flag) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_FREE_RESOURCE), TYPE_FREE_RESOURCE, null, l1);
        }
    }

    @Override
    public void queryBizList(long l, long l1) {
        boolean flag = false;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo details = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), TYPE_BIZ_QUERY, imsi);
        if (details != null && System.currentTimeMillis() - details.getReceiveTime().getTime() < l) {
            JSONObject jsonobject = replyParser.parseBizList(details.getContent());
            if (jsonobject != null) {
                handleBizList(null, jsonobject, details.getReceiveTime());
                flag = true;
            }
        }
        if (!flag) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_BIZ_QUERY), TYPE_BIZ_QUERY, null, l1);
        }
    }

    @Override
    public boolean checkPendingPackageChange(String s) {
        boolean flag = false;
        int j = 0;
        do {
            if (j >= packageTasks.size()) {
                break;
            }
            RecordInfo info = (RecordInfo) packageTasks.get(j);
            if (info != null) {
                String title = info.getTitle();
                Long startTime = (Long) packageTimes.get(title);
                if (startTime != null && System.currentTimeMillis() - startTime.longValue() > 660000L) {
                    packageTimes.remove(title);
                    packageTasks.remove(j);
                    if (info.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(info.getRecordId(), -2);
                    }
                }
            }
            j++;
        } while (true);
        if (packageTasks.size() > 0) {
            RecordInfo info = (RecordInfo) packageTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ) {
                    ResultListener listener = (ResultListener) iterator.next();
                    listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            flag = true;
        }
        return flag;
    }

    @Override
    public List getFlowSuggestions() {
        Calendar calendar = Calendar.getInstance();
        int i = calendar.get(Calendar.YEAR);
        int j = calendar.get(Calendar.MONTH);
        long timeLong = 0L;
        UsageStatistics records = getMonthStatistics(i, j, true);
        if (records != null) {
            timeLong = records.getReceivedBytes() + records.getSentBytes() + records.getExtraBytes();
        }
        NoticeInfo details = dataStore.getMonthNotice(i, j, TYPE_FREE_RESOURCE, imsi);
        ScheduleItem items = null;
        if (details != null && details.getContent() != null) {
            Map freeMap = parseFreeUsage(details.getContent());
            double total = ((Double) freeMap.get("total")).doubleValue();
            double use = ((Double) freeMap.get("use")).doubleValue();
            double totalTd = ((Double) freeMap.get("totalTd")).doubleValue();
            double useTd = ((Double) freeMap.get("useTd")).doubleValue();
            // Operator figures are in MB and local counts in bytes, so for example use 50 becomes
            // 50 * 1024 * 1024 = 52428800 bytes.
            double record = 1024.0 * use * 1024.0;
            long recordTime = (long) record;
            if (timeLong - recordTime > 8388608L) {
                calendar.setTime(details.getReceiveTime());
                UsageStatistics midRecord = dataStore.getUsageSince(imsi, i, j, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
                if (midRecord != null) {
                    midRecord.setExtraBytes(getFreeQuota(i, j, 0));
                    timeLong = (long) (use * 1024L * 1024L) + midRecord.getReceivedBytes()
                            + midRecord.getSentBytes() + midRecord.getExtraBytes();
                }
            }
            double useNight = ((Double) freeMap.get("useNight")).doubleValue();
            if (useNight > 0) {
                timeLong -= (long) (1024.0 * useNight * 1024.0);
            }
            if (useTd > 0) {
                timeLong -= (long) (1024.0 * useTd * 1024.0);
            }
            // When the reply mentions "闲时", local bytes used from hour 0 to 7 on the reply's day
            // are taken off as well.
            if (details.getContent().indexOf("闲时") != -1) {
                Calendar createTime = Calendar.getInstance();
                createTime.setTime(details.getReceiveTime());
                int year = createTime.get(Calendar.YEAR);
                int month = createTime.get(Calendar.MONTH);
                int day = createTime.get(Calendar.DAY_OF_MONTH);
                UsageStatistics subRecord = dataStore.getUsageBetweenHours(imsi, year, month, day, 0, 7);
                if (subRecord != null) {
                    timeLong -= subRecord.getReceivedBytes() + subRecord.getSentBytes();
                }
            }
            List addBiz = dataStore.getOpenedBusinessesSince(imsi, details.getReceiveTime());
            // Packs opened after the stored reply are not in its totals, so their allowance in MB
            // is added by matching price and pack words in the name. For example, a name with
            // "20元" and "流量加油包" adds 150.
            for (Iterator iterator = addBiz.iterator(); iterator.hasNext(); ) {
                Map bizMap = (Map) iterator.next();
                String bizName = (String) bizMap.get("name");
                if (bizName != null) {
                    if (bizName.indexOf("3元") != -1 && bizName.indexOf("流量加油包") != -1) {
                        total += 10;
                    } else if (bizName.indexOf("5元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 30;
                    } else if (bizName.indexOf("10元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 70;
                    } else if (bizName.indexOf("20元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 150;
                    } else if (bizName.indexOf("30元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 280;
                    } else if (bizName.indexOf("50元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 500;
                    } else if (bizName.indexOf("100元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 2048;
                    } else if (bizName.indexOf("10元") != -1 && (bizName.indexOf("流量加油包") != -1 || bizName
                            .indexOf("流量专属可选包") != -1)) {
                        total += 1024;
                    }
                }
            }
            items = loadNetSettings();
            // For example, with total 70 and local use of 65 MiB the remainder is 5, so
            // suggestions follow if the threshold is 5 or more.
            if (total - ((double) timeLong / 1024 / 1024) <= items.getThreshold()) {
                List tasks = null;
                // Without a TD allowance, configured recommendations are used as they are. With
                // none configured, a default pack is built: the 3元 pack after the 14th of the
                // month and the 10元 pack up to it.
                if (totalTd == 0) {
                    tasks = new ArrayList();
                    List kinds = items.getRecommendations();
                    if (kinds == null || kinds.size() == 0) {
                        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 14) {
                            ContactInfo info = new ContactInfo();
                            info.setName("net");
                            info.setUrl("88400");
                            info.setDescription("10086");
                            info.setTitle("3元流量加油包");
                            info.setRegion("成功订购3元10M流量套餐加油包");
                            info.setImagePath("流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                            info.setContent("您目前的流量剩余已不足9M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            info.setPriority(1);
                            info.setTotal(2);
                            tasks.add(info);
                        } else {
                            ContactInfo info = new ContactInfo();
                            info.setName("net");
                            info.setUrl("88402");
                            info.setDescription("10086");
                            info.setTitle("10元流量加油包");
                            info.setRegion("成功订购10元70M流量套餐加油包");
                            info.setImagePath("流量已不足9M，建议开通10元加油包\n优化后可省25元。");
                            info.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
                            info.setPriority(1);
                            info.setTotal(2);
                            tasks.add(info);
                        }
                    } else {
                        for (Iterator iterator = kinds.iterator(); iterator.hasNext(); ) {
                            ContactInfo kind = (ContactInfo) iterator.next();
                            kind.setPriority(1);
                            kind.setTotal(2);
                            tasks.add(kind);
                        }
                    }
                } else {
                    // With TD allowance, the remainder is recomputed from the operator's own
                    // figures, leaving out night and TD use.
                    if (total - (use - useNight - useTd) <= items.getThreshold()) {
                        tasks = new ArrayList();
                        double totalReal = totalTd - useTd;
                        calendar.setTime(details.getReceiveTime());
                        UsageStatistics subRecord = dataStore.getUsageSince(imsi, i, j, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
                        double useReal = 0;
                        if (subRecord != null) {
                            // Integer division turns local bytes since the reply into whole MB
                            // before the TD remainder is taken.
                            useReal = ((subRecord.getReceivedBytes() + subRecord.getSentBytes()) / 1024) / 1024;
                        }
                        List kinds = items.getRecommendations();
                        ContactInfo info = null;
                        // The default suggestion is built only when no recommendations are
                        // configured, and in that case the loops below add nothing.
                        if (kinds == null || kinds.size() == 0) {
                            info = new ContactInfo();
                            info.setName("net");
                            info.setUrl("88400");
                            info.setDescription("10086");
                            info.setTitle("3元流量加油包");
                            info.setRegion("成功订购3元10M流量套餐加油包");
                            info.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                            info.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            info.setPriority(1);
                            info.setTotal(2);
                            tasks.add(info);
                        }
                        // When TD remaining is also at or below the threshold, configured
                        // suggestions use their all-low texts. Otherwise the default
                        // suggestion is reworded to point at TD, or configured ones use their
                        // normal-low texts.
                        if (totalReal - useReal <= items.getThreshold()) {
                            if (kinds != null && kinds.size() > 0) {
                                for (Iterator iterator = kinds.iterator(); iterator.hasNext(); ) {
                                    ContactInfo kind = (ContactInfo) iterator.next();
                                    if (!DownloadUtils.isEmpty(kind.getAllLowTip()) && !DownloadUtils.isEmpty(kind.getAllLowDetail())) {
                                        kind.setImagePath(kind.getAllLowTip());
                                        kind.setContent(kind.getAllLowDetail());
                                    }
                                    kind.setPriority(1);
                                    kind.setTotal(2);
                                    tasks.add(kind);
                                }
                            }
                        } else {
                            if (info != null) {
                                info.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                                info.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            } else {
                                for (Iterator iterator = kinds.iterator(); iterator.hasNext(); ) {
                                    ContactInfo kind = (ContactInfo) iterator.next();
                                    if (!DownloadUtils.isEmpty(kind.getNormalLowTip()) && !DownloadUtils.isEmpty(kind.getNormalLowDetail())) {
                                        kind.setImagePath(kind.getNormalLowTip());
                                        kind.setContent(kind.getNormalLowDetail());
                                    }
                                    kind.setPriority(1);
                                    kind.setTotal(2);
                                    tasks.add(kind);
                                }
                            }
                        }
                    }
                }
                return tasks;
            }
        }
        return null;
    }

    @Override
    public void queryIntegral(long l, long l1) {
        boolean finished = false;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo details = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), TYPE_INTEGRAL, imsi);
        if (details != null && (System.currentTimeMillis() - details.getReceiveTime().getTime() < l || l == 0)) {
            JSONObject jsonobject = replyParser.parseIntegral(details.getContent());
            if (jsonobject != null) {
                handleIntegral(jsonobject, details.getReceiveTime());
                finished = true;
            }
        }
        if (!finished) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_INTEGRAL), TYPE_INTEGRAL, null, l1);
        }
    }

    @Override
    public boolean isMobileNumber(String title) {
        if (title == null || title.length() != 11) {
            return false;
        }
        String regex = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
        return DownloadUtils.containsMatch(title, regex);
    }

    @Override
    public void startOptimize() {
        if (optimizeSteps.size() == 0) {
            for (int i = 0; i < optimizeTypes.length; i++) {
                int type = optimizeTypes[i];
                optimizeSteps.put(type, type);
            }
            optimizing = true;
            nextOptimizeStep(-1);
        }
        if (optimizeTimer != null) {
            optimizeTimer.cancel();
            timer.purge();
        }
        optimizeTimer = new OptimizeTimeoutTask(this);
        long delay = 600000L;
        timer.schedule(optimizeTimer, delay);
    }

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

    @Override
    public List getDiffRecords() {
        List kinds = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo details = dataStore.getMonthNotice(year, month, TYPE_FREE_RESOURCE, imsi);
        if (details != null && details.getContent() != null) {
            JSONObject jsonObject = replyParser.parseFreeResource(details.getContent());
            if (jsonObject != null) {
                double record = jsonObject.optDouble("netUse", -1);
                if (record > -1) {
                    UsageStatistics statisticsList = dataStore.getMonthlyTrafficSummary(imsi, year, month);
                    if (statisticsList != null) {
                        long timeLong = statisticsList.getReceivedBytes();
                        timeLong += statisticsList.getSentBytes();
                        TaskRecord item = new TaskRecord();
                        item.setType(1);
                        item.setOperatorUsed((long) (record * 1024L * 1024L));
                        item.setLocalUsed(timeLong);
                        item.setProvince(serviceType);
                        item.setImsi(imsi);
                        item.setUpdateTime(details.getReceiveTime());
                        item.setState(0);
                        kinds.add(item);
                    }
                }
                int recordInt = jsonObject.optInt("smsUse", -1);
                if (recordInt != -1) {
                    int smsCount = (int) dataStore.sumUsage(4, -1, 0, imsi);
                    TaskRecord item = new TaskRecord();
                    item.setType(2);
                    item.setOperatorUsed((long) recordInt);
                    item.setLocalUsed((long) smsCount);
                    item.setProvince(serviceType);
                    item.setImsi(imsi);
                    item.setUpdateTime(details.getReceiveTime());
                    item.setState(0);
                    kinds.add(item);
                }
                recordInt = jsonObject.optInt("callUse", -1);
                if (recordInt != -1) {
                    long timeLong = dataStore.sumUsage(2, -1, 0, imsi) / 60L;
                    TaskRecord item = new TaskRecord();
                    item.setType(3);
                    item.setOperatorUsed((long) recordInt);
                    item.setLocalUsed(timeLong);
                    item.setProvince(serviceType);
                    item.setImsi(imsi);
                    item.setUpdateTime(details.getReceiveTime());
                    item.setState(0);
                    kinds.add(item);
                }
            }
        }
        return kinds;
    }

    @Override
    public List getOpenedBizNames() {
        List provinceList = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        NoticeInfo details = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), TYPE_BIZ_QUERY, imsi);
        if (details != null) {
            JSONObject jsonObject = replyParser.parseBizList(details.getContent());
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.optJSONArray("bizs");
                if (jsonArray != null && jsonArray.length() > 0) {
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            if (jsonObject2 != null) {
                                String bizName = jsonObject2.optString("name");
                                if (!DownloadUtils.isEmpty(bizName)) {
                                    provinceList.add(bizName.trim().replace("*", ""));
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
     * optimizeTypes, the parser and the collections must all be set before any query or reply
     * handler runs, since none of them checks for null.
     */
    public CheckSmsXjImpl(Context context) {
        super(context);
        optimizeTypes = new int[]{TYPE_BASE_INFO, TYPE_MONTH_BILL, TYPE_FREE_RESOURCE};
        optimizeTimer = null;
        replyParser = new BillParser19();
        initCollections();
    }

    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == TYPE_PACKAGE_CHANGE) {
            packageTimes.remove(key);
            packageTasks.remove(item);
        } else if (type == TYPE_BIZ_QUERY) {
            bizOrderTimes.remove(key);
            cancelTasks.remove(item);
        } else if (type == -1) {
            bizTaskTimes.remove(key);
            subscribeTasks.remove(item);
        }
    }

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

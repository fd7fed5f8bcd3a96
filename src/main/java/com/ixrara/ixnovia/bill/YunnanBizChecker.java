/*
 * Drives a carrier's SMS self-service for one SIM: it sends query commands to serviceNumber for
 * tariff, balance, current and past bills, package usage, active value-added services and points,
 * and it sends commands to subscribe, unsubscribe, change package or exchange points. Each query
 * method first tries a same-day cached error reply, then a notice stored in dataStore that is
 * young enough, and only then sends an SMS. handleSms routes each incoming SMS by the pending
 * types in checkStartTimes and by keywords in its body, saves the notice, clears the pending state
 * and notifies resultListeners. Each operation kind runs one item at a time, held in a list with
 * start times in maps, and ends on a matching reply or when a checkPending method finds its time
 * limit passed. An optimize run walks through four queries one by one via optimizeSteps and then
 * starts OptimizeThread.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnovia.MainActivity;
import com.ixrara.ixnovia.bill.parser.YunnanJsonParser;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between the SMS handler, the query methods and the timer tasks built with this
 * instance; only subscribeBiz and handleBizReply synchronize on it.
 */
public class YunnanBizChecker extends BaseSmsChecker {
    /**
     * Returned by getProvinceCode; handleSms passes the literal "yn" to saveNotice rather than
     * reading this field.
     */
    private final String carrierCode = "yn";
    /**
     * Recipient of each query command and a sender prefix for accepting replies in handleSms,
     * getPendingChecks and handleUnsubscribeReply.
     */
    private final String serviceNumber = "10086";
    private final String carrierName = "云南移动";
    /**
     * SMS command text per query type, filled by initCollections; types without an entry
     * (TYPE_BILL, TYPE_UNSUBSCRIBE, TYPE_EXCHANGE and the later ones) give null from get.
     */
    private SparseArray queryCodes;
    /**
     * Commands for past month bills keyed by how many months back (1 to 5), as computed by
     * monthsBetween in queryMonthBill.
     */
    private SparseArray billMonthCodes;
    /**
     * Unsubscribe start times keyed by service title, set by unsubscribeBiz and removed once
     * parseBizList finds the service and sends its index; checkPendingUnsubscribe drops the entry
     * when this time is over 11 minutes old.
     */
    Map unsubscribeStartTimes;
    /**
     * Time the index command was sent for an unsubscribe, keyed by title; handleUnsubscribeReply
     * removes it on a result, and checkPendingUnsubscribe drops the entry after 6 minutes.
     */
    Map unsubscribeCheckTimes;
    /**
     * Start times of points exchanges keyed by item name, checked against an 11-minute limit in
     * checkPendingExchange.
     */
    Map exchangeTimes;
    /**
     * Code numbers of running exchanges as keys; matchesExchangeSender treats any sender starting
     * with a key as an exchange reply. The values are start times and play no part in the
     * matching.
     */
    Map exchangeSenderKeys;
    /**
     * Pending unsubscribes; unsubscribeBiz adds only when the list is empty, so that path leaves
     * at most one entry.
     */
    List unsubscribeBizs;
    /**
     * Pending points exchanges; exchangeIntegral adds only when empty, and the reply handler reads
     * the first entry.
     */
    List exchangeItems;
    /**
     * Subscribe start time keyed by url, description and title joined with "_"; the same time is
     * the pendingMap key of the subscribe timeout task.
     */
    Map bizTaskTimes;
    /**
     * Sender prefixes of the running subscription (its description and, if non-empty, its website)
     * mapped to the start time; matchesBizSender lets such senders past the handleSms gate.
     */
    Map bizSenderKeys;
    /**
     * The subscription in progress; subscribeBiz adds only when empty, and handleBizReply and
     * checkPendingBiz remove it.
     */
    List handlingBizs;
    /**
     * Today's date as "yyyy年MM月dd日", refreshed by each handleSms call; a bill reminder containing
     * it answers the current month query, one without it the past month query.
     */
    private String todayText = "";
    /**
     * Lists of ApiResponse months queued for a multi-month bill; handleSms fills the first list
     * reply by reply, and parseMonthlyBills deletes a finished list by its key.
     */
    private SparseArray pendingMonthlyBills;
    /**
     * True while an optimize run is in progress; set by startOptimize and cleared by
     * runOptimizeStep when no steps remain.
     */
    boolean optimizing;
    /**
     * Query types still to run in the optimize run, key and value both the type; SparseIntArray
     * keeps keys sorted, so keyAt(0) is the lowest remaining type.
     */
    SparseIntArray optimizeSteps;
    /**
     * Pending package changes; changePackage adds only when empty, and the reply handler reads the
     * first entry.
     */
    List changePackageItems;
    /**
     * Start times of package changes keyed by package name, used by the 11-minute limit in
     * checkPendingPackageChange.
     */
    Map changePackageTimes;
    /**
     * Turns reply text into JSONObject results; callers treat a null result from a parse method as
     * no answer.
     */
    private YunnanJsonParser jsonParser;
    // Error replies per query type, stored as "yyyyMd#x<time>#x<sms body>"
    private SparseArray cachedResults;
    /**
     * The type codes key queryCodes, checkStartTimes, cachedResults and optimizeSteps, and are
     * passed to sendSms and saveNotice.
     */
    public final int TYPE_INFO = 0;
    public final int TYPE_BALANCE = 1;
    public final int TYPE_MONTH_BILL = 2;
    /**
     * TYPE_BILL is a requested past month's bill; TYPE_MONTH_BILL is the current month's total
     * asked by queryBill.
     */
    public final int TYPE_BILL = 3;
    public final int TYPE_PACKAGE = 4;
    public final int TYPE_BIZ_LIST = 5;
    public final int TYPE_POINTS = 6;
    public final int TYPE_UNSUBSCRIBE = 7;
    public final int TYPE_EXCHANGE = 8;
    /**
     * Used only to label the running subscription in getPendingChecks.
     */
    public final int TYPE_BIZ_TASK = 9;
    public final int TYPE_CHANGE_PACKAGE = 10;
    /**
     * Timer used only for the biz-list wait, kept apart from the inherited timer that runs the
     * other timeout tasks.
     */
    private Timer timer7 = null;
    /**
     * The 60-second wait started by the first part of a biz list reply; handleSms cancels it once
     * a second part arrives.
     */
    private TimerTask pendingBillTask = null;
    /**
     * Delay in milliseconds for pendingBillTask.
     */
    private int pendingBillDelay = 60000;
    // The biz list may arrive in several SMS; parts are joined with "ynbiz"
    String pendingBillText = null;
    // The biz list stored before the parts in pendingBillText, which compareBizLists uses meanwhile
    private NoticeInfo bizListBefore = null;
    /**
     * Query types queued by startOptimize; sorted by SparseIntArray, they run as TYPE_INFO,
     * TYPE_MONTH_BILL, TYPE_PACKAGE, TYPE_BIZ_LIST.
     */
    private int[] optimizeTypes = new int[]{TYPE_INFO, TYPE_MONTH_BILL, TYPE_PACKAGE, TYPE_BIZ_LIST};
    /**
     * The HealthCheckTimeoutTask4 of the last startOptimize call, cancelled and replaced on the
     * next call.
     */
    private TimerTask optimizeTask = null;

    /**
     * Collections and timer7 must exist before any query or SMS handling, so initCollections runs
     * in the constructor.
     */
    public YunnanBizChecker(Context context) {
        super(context);
        this.jsonParser = new YunnanJsonParser();
        initCollections();
    }

    /**
     * Ends the running subscription for biz: the key is rebuilt exactly as subscribeBiz built it,
     * so its timeout task is cancelled and its map entries cleared. With a positive rank, taskType
     * is stored as the record status (handleBizReply passes 0 with suc true, 1 for a duplicate
     * order and 3 for other failures) and, with a positive duration, SubmitRequestThread submits
     * it. handleBizReply removes biz from handlingBizs before calling.
     */
    void onBizFinished(ContactInfo biz, String title, String content, int taskType, boolean suc, int slot) {
        if (biz != null) {
            StringBuffer sb = new StringBuffer(biz.getUrl());
            sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
            String key = sb.toString();
            Log.d("CheckSmsYnImpl", "removeTaskAndBizMap,key=" + key);
            // cancelBizTask reads the start time from bizTaskTimes, so it must run before the key
            // is removed on the next line.
            cancelBizTask(key, slot);
            bizTaskTimes.remove(key);
            // Both sender prefixes are dropped, so later SMS from those senders pass the handleSms
            // gate only while some other check is pending.
            bizSenderKeys.remove(biz.getDescription());
            bizSenderKeys.remove(biz.getWebsite());
            if (biz.getRank() > 0) {
                dataStore.updateBusinessStatus(biz.getRank(), taskType);
                if (biz.getDuration() > 0) {
                    SubmitRequestThread t = new SubmitRequestThread(this, biz, taskType);
                    t.start();
                }
            }
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onOrderResult(biz, title, content, suc);
                }
            }
        }
    }

    /**
     * The start time in bizTaskTimes is also the pendingMap key of the HandleBusinessTimeoutTask3
     * that subscribeBiz scheduled; that task is cancelled and the task record for that time is set
     * to status 9 on the slot. Without a stored time nothing is done.
     */
    private void cancelBizTask(String key, int slot) {
        Long ets = (Long) bizTaskTimes.get(key);
        if (ets != null) {
            Log.d("CheckSmsYnImpl", "removeBizTask,key=" + key + ",exitTime=" + ets);
            TimerTask task = (TimerTask) pendingMap.get(ets);
            if (task != null) {
                task.cancel();
            }
            dataStore.updateTaskStatus(ets.longValue(), 9, slot);
        }
    }

    /**
     * Turns a parsed biz list into ResultHolder rows for listeners, together with the gone and new
     * names from compareBizLists. A non-null senderNumber marks a live reply: only then is a
     * pending unsubscribe matched by name without asterisks, and the entry's index sent back to
     * the sender as the unsubscribe command with a 5-minute CancelBusinessTimeoutTask3.
     * queryBizList passes null, so stored notices never send commands.
     */
    private void parseBizList(String senderNumber, JSONObject jobj, Date date) {
        List list_unused_remove = new ArrayList();
        int total = jobj.optInt("total");
        int remained = jobj.optInt("free");
        JSONArray bizs = jobj.optJSONArray("bizs");
        if (bizs != null) {
            for (int i = 0; i < bizs.length(); i++) {
                try {
                    JSONObject obj = bizs.getJSONObject(i);
                    ResultHolder h = new ResultHolder();
                    int index = obj.optInt("index", 0);
                    h.setName(obj.optString("name"));
                    h.setValue(Integer.valueOf(obj.optInt("value", 0)));
                    list_unused_remove.add(h);
                    if (senderNumber != null) {
                        // Entries without an index (default 0) cannot be unsubscribed by number
                        // and are skipped.
                        if (unsubscribeBizs.size() > 0 && index > 0) {
                            for (int j = 0; j < unsubscribeBizs.size(); j++) {
                                ContactInfo bizTmp = (ContactInfo) unsubscribeBizs.get(j);
                                if (bizTmp != null) {
                                    final String name = bizTmp.getTitle().replace("*", "");
                                    if (h.getName() != null) {
                                        // The row's own name loses its asterisks here too, so
                                        // listeners and compareBizLists see the stripped name
                                        // whenever an unsubscribe is pending.
                                        h.setName(h.getName().replace("*", ""));
                                    }
                                    // Requiring the start time and then removing it sends the
                                    // index only once: handleSms reparses the whole joined text on
                                    // each further part, which would otherwise match the same
                                    // entry again. Example: title "A*" and list entry "A" with
                                    // index 3 send "3" to senderNumber once.
                                    if (name.equals(h.getName()) && unsubscribeStartTimes.containsKey(bizTmp.getTitle())) {
                                        unsubscribeStartTimes.remove(bizTmp.getTitle());
                                        unsubscribeCheckTimes.put(bizTmp.getTitle(), System.currentTimeMillis());
                                        // The unsubscribe is recorded with priority 2, and the
                                        // returned row id becomes the rank that
                                        // handleUnsubscribeReply later passes to
                                        // updateBusinessStatus.
                                        bizTmp.setRank(dataStore.insertBusinessRecord(deviceId, imsi, bizTmp.getTitle(), bizTmp.getLevel(), 2, -1, -1, -1));
                                        sendSmsWithTask(senderNumber, Integer.toString(index), TYPE_UNSUBSCRIBE, null, new CancelBusinessTimeoutTask3(this, TYPE_UNSUBSCRIBE, name), 300000L);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A reply without a "bizs" array clears both unsubscribe time maps.
            if (!unsubscribeStartTimes.isEmpty()) {
                unsubscribeStartTimes.clear();
            }

            if (!unsubscribeCheckTimes.isEmpty()) {
                unsubscribeCheckTimes.clear();
            }
        }
        // Receives the names gone since the stored list; list_unused_add receives the new ones.
        List size = new ArrayList();
        List list_unused_add = new ArrayList();
        compareBizLists(list_unused_remove, size, list_unused_add);

        for (ResultListener l : (List<ResultListener>) resultListeners) {
            l.onCallUsageUpdated(total, remained, list_unused_remove, date, size, list_unused_add);
        }
    }

    /**
     * Merges a multi-month bill: each ApiResponse with a bill becomes a list of rows ("月总消费" total
     * first, then its items) stored in bills under its year and month digits, while same-named
     * rows are summed across months in handles. The sums are divided by bills.size() and rounded
     * to two decimals, giving a per-month average. Listeners get the first month, the month count,
     * the averages and the per-month rows. Example: totals 50.5 and 49.5 over two months give
     * 100.0 / 2 = 50.00.
     */
    private void parseMonthlyBills(List list, Date date) {
        if (list != null && list.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
            List handles = new ArrayList();
            Map map = new HashMap();
            SparseArray bills = new SparseArray();
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                ApiResponse resp = (ApiResponse) iter.next();
                JSONObject jobj = resp.getBill();
                if (jobj != null) {
                    List list_tmp = new ArrayList();

                    ResultHolder item_total = new ResultHolder();
                    item_total.setName("月总消费");
                    item_total.setValue(Double.valueOf(jobj.optDouble("total")));
                    list_tmp.add(item_total);

                    // map keeps one accumulator per row name, so a name seen again adds to its sum
                    // instead of adding a second row.
                    ResultHolder item_tmp = (ResultHolder) map.get(item_total.getName());
                    if (item_tmp == null) {
                        item_tmp = new ResultHolder();
                        item_tmp.setName(item_total.getName());
                        item_tmp.setValue(item_total.getValue());
                        handles.add(item_tmp);
                        map.put(item_total.getName(), item_tmp);
                    } else {
                        item_tmp.setValue(Double.valueOf(((Double) item_tmp.getValue()).doubleValue()
                                + ((Double) item_total.getValue()).doubleValue()));
                    }

                    JSONArray items = jobj.optJSONArray("items");
                    if (items != null && items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                JSONObject obj = items.getJSONObject(i);
                                ResultHolder item = new ResultHolder();
                                item.setName(obj.optString("name"));
                                item.setValue(Double.valueOf(obj.optDouble("value", 0.0d)));
                                list_tmp.add(item);

                                item_tmp = (ResultHolder) map.get(item.getName());
                                if (item_tmp == null) {
                                    item_tmp = new ResultHolder();
                                    item_tmp.setName(item.getName());
                                    item_tmp.setValue(item.getValue());
                                    handles.add(item_tmp);
                                    map.put(item.getName(), item_tmp);
                                } else {
                                    item_tmp.setValue(Double.valueOf(((Double) item_tmp.getValue()).doubleValue()
                                            + ((Double) item.getValue()).doubleValue()));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    StringBuilder sbKey = new StringBuilder();
                    // Year and month digits are concatenated and read as an int, e.g. month 3
                    // gives the year's digits followed by "3".
                    sbKey.append(resp.getYear()).append(resp.getMonth());
                    bills.put(DownloadUtils.toInt(sbKey.toString()), list_tmp);
                }
            }

            DecimalFormat df = new DecimalFormat("0.00");
            Iterator ib = handles.iterator();
            while (ib.hasNext()) {
                ResultHolder rh = (ResultHolder) ib.next();
                if (rh.getValue() != null) {
                    // Formatting with "0.00" and reading back rounds the average, e.g. 100.0 / 3 =
                    // 33.333... becomes 33.33. Months without a bill are not in bills and do not
                    // count in the divisor.
                    rh.setValue(Double.valueOf(DownloadUtils.toDouble(
                            df.format(((Double) rh.getValue()).doubleValue() / bills.size()))));
                }
            }

            // The finished list is removed from pendingMonthlyBills under the first month's year
            // and month followed by the list size, so handleSms stops filling it.
            StringBuilder sbKey = new StringBuilder();
            sbKey.append(((ApiResponse) list.get(0)).getYear())
                    .append(((ApiResponse) list.get(0)).getMonth())
                    .append(list.size());

            int key = Integer.parseInt(sbKey.toString());
            pendingMonthlyBills.delete(key);
            Iterator ir = resultListeners.iterator();
            while (ir.hasNext()) {
                ResultListener l = (ResultListener) ir.next();
                l.onTariffUpdated(((ApiResponse) list.get(0)).getYear(), ((ApiResponse) list.get(0)).getMonth(), list.size(), handles, bills, date);
            }
        }
    }

    /**
     * Compares currList with the biz list stored for the current month, by name only; while list
     * parts are pending, with the list stored before their first part. Names new in
     * currList are flagged as added and put in incPartList with their value in currList. Names
     * found only in the stored list go to decPartList with their stored value.
     * Without a stored notice both lists stay empty and nothing is flagged.
     */
    private void compareBizLists(List currList, List decPartList, List incPartList) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        // While parts are pending, the stored notice may already hold the earlier parts of this
        // same list, since handleSms saves after each part, so the list stored before the first
        // part is used instead.
        NoticeInfo info = pendingBillText != null ? bizListBefore : dataStore.getMonthNotice(year, month, TYPE_BIZ_LIST, imsi);
        if (info != null) {
            JSONObject jobj = jsonParser.parseValueAddedBiz(info.getContent());
            if (jobj != null) {
                Map lastMap = new HashMap();
                JSONArray bizs = jobj.optJSONArray("bizs");
                if (bizs != null && bizs.length() > 0) {
                    for (int i = 0; i < bizs.length(); i++) {
                        try {
                            JSONObject obj = bizs.getJSONObject(i);
                            lastMap.put(obj.optString("name"), obj.optString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Map map = new HashMap();

                if (currList != null && currList.size() > 0) {
                    for (int i = 0; i < currList.size(); i++) {
                        ResultHolder h = (ResultHolder) currList.get(i);
                        String name = h.getName();
                        if (name != null) {
                            // Names are compared only by presence; the value is kept as text for
                            // the entry reported as added.
                            map.put(name, "" + h.getValue());
                            // lastMap values come from optString, so a stored name counts as
                            // present even when its value is empty.
                            if (lastMap.get(name) == null) {
                                h.setFlag(Boolean.valueOf(true));
                                Map m = new HashMap();
                                m.put(name, map.get(name));
                                incPartList.add(m);
                            }
                        }
                    }
                }

                Iterator ki = lastMap.keySet().iterator();
                while (ki.hasNext()) {
                    String key = (String) ki.next();
                    if (map.get(key) == null) {
                        Map m = new HashMap();
                        m.put(key, lastMap.get(key));
                        decPartList.add(m);
                    }
                }
            }
        }
    }

    /**
     * Passes the fixed carrier name and the three tariff fields; a null jobj or no listeners sends
     * nothing.
     */
    private void notifyTariffInfo(JSONObject jobj, Date date) {
        if (jobj != null) {
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onBizUpdated("云南移动", jobj.optString("baseName"), jobj.optString("tariffName"), jobj.optString("tariffInfo"), date);
                }
            }
        }
    }

    /**
     * Reads only the first pending change. "重复开通" returns false without clearing anything, so
     * handleSms treats the SMS as unhandled and may report it through its fallback. A confirmation
     * request is answered with the quoted reply word and waits again under a new 5-minute task;
     * the other known results end the change, store a status on its record (0 accepted, 4 already
     * pending, 3 busy or no reply word) and tell listeners. Returns true in these cases.
     */
    private boolean handlePackageChangeReply(String senderNumber, String smsBody, long ets, int slot) {
        if (changePackageItems != null && changePackageItems.size() > 0) {
            Iterator iter = changePackageItems.iterator();
            if (iter.hasNext()) {
                RecordInfo info = (RecordInfo) iter.next();
                if (smsBody.indexOf("重复开通") != -1) {
                    return false;
                } else if (smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("确认办理") != -1) {
                    String cmd = null;
                    // The carrier quotes the reply word in curly or straight quotes; "1" is tried
                    // before "是" and "Y", so a body naming several gets "1".
                    if (smsBody.indexOf("回复“1”") != -1 || smsBody.indexOf("回复\"1\"") != -1) {
                        cmd = "1";
                    } else if (smsBody.indexOf("回复“是”") != -1 || smsBody.indexOf("回复\"是\"") != -1) {
                        cmd = "是";
                    } else if (smsBody.indexOf("回复“Y”") != -1 || smsBody.indexOf("回复\"Y\"") != -1) {
                        cmd = "Y";
                    }

                    if (cmd == null) {
                        // With no reply word the change cannot be confirmed and ends as a failure
                        // with status 3.
                        iter.remove();
                        checkStartTimes.delete(TYPE_CHANGE_PACKAGE);
                        changePackageTimes.remove(info.getTitle());
                        if (info.getRecordId() > 0) {
                            dataStore.updatePackageChangeStatus(info.getRecordId(), 3);
                        }
                        if (resultListeners != null && resultListeners.size() > 0) {
                            for (ResultListener l : (List<ResultListener>) resultListeners) {
                                l.onSmsSent("办理结果", smsBody, false);
                            }
                        }
                        removeTask(ets, slot);
                        return true;
                    }

                    // The old wait is cleared before sending, so the new ChangePackageTimeoutTask
                    // is the only one; the item stays in changePackageItems for the result reply.
                    checkStartTimes.delete(TYPE_CHANGE_PACKAGE);
                    removeTask(ets, slot);

                    sendSmsWithTask(senderNumber, cmd, TYPE_CHANGE_PACKAGE, null, new ChangePackageTimeoutTask(this, TYPE_CHANGE_PACKAGE, info), 300000L);
                    return true;
                } else if (smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("00时00分00秒开始生效") != -1) {
                    iter.remove();
                    checkStartTimes.delete(TYPE_CHANGE_PACKAGE);
                    changePackageTimes.remove(info.getTitle());
                    if (info.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(info.getRecordId(), 0);
                    }
                    String result = smsBody;
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onSmsSent("办理结果", result, true);
                        }
                    }
                    removeTask(ets, slot);
                    return true;
                } else if (smsBody.indexOf("您要办理的新资费") != -1 || smsBody.indexOf("受理过且尚未生效") != -1
                        || smsBody.indexOf("不能再次受理") != -1) {
                    // This reply means a change is already accepted and not yet in force;
                    // listeners get it with true while the record gets status 4.
                    iter.remove();
                    checkStartTimes.delete(TYPE_CHANGE_PACKAGE);
                    changePackageTimes.remove(info.getTitle());
                    if (info.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(info.getRecordId(), 4);
                    }
                    String result = smsBody;
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onSmsSent("办理结果", result, true);
                        }
                    }
                    removeTask(ets, slot);
                    return true;
                } else if (smsBody.indexOf("对不起，系统忙，") != -1) {
                    // A busy system ends the change as a failure with status 3; the item is not
                    // retried.
                    iter.remove();
                    checkStartTimes.delete(TYPE_CHANGE_PACKAGE);
                    changePackageTimes.remove(info.getTitle());
                    if (info.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(info.getRecordId(), 3);
                    }
                    String result = smsBody;
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onSmsSent("办理结果", result, false);
                        }
                    }
                    removeTask(ets, slot);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Balance rows keep "value" as text; "use" and "balance" go to listeners as doubles, NaN when
     * missing as optDouble returns.
     */
    private void notifyBalance(JSONObject jobj, Date date) {
        if (jobj != null) {
            if (resultListeners != null && resultListeners.size() > 0) {
                List list = new ArrayList();
                JSONArray items = jobj.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject obj = items.getJSONObject(i);
                            ResultHolder item = new ResultHolder();
                            item.setName(obj.optString("name"));
                            item.setValue(obj.optString("value"));
                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onNetUsageUpdated(jobj.optDouble("use"), jobj.optDouble("balance"), list, date);
                }
            }
        }
    }

    /**
     * Splits keyword on commas, full-width ones included, and reports whether any non-empty piece
     * occurs in text. Example: "成功订购，已开通" gives two pieces, and a body containing "已开通" matches. A
     * null keyword never matches.
     */
    private boolean matchesKeyword(String text, String keyword) {
        boolean yes = false;
        if (keyword != null) {
            keyword = keyword.replace("，", ",");
            String[] keywords = keyword.split(",");
            for (String key : keywords) {
                if (key.length() > 0 && text.indexOf(key) != -1) {
                    yes = true;
                    break;
                }
            }
        }
        return yes;
    }

    /**
     * Synchronized with subscribeBiz so handlingBizs does not change while a reply is examined.
     * Only the first pending subscription is considered, with checks in a fixed order: duplicate
     * order, confirmation request, known success phrases, accepted-but-pending, failure, busy, and
     * last the subscription's own success phrases from getRegion. Results end the subscription
     * through onBizFinished; the confirmation and acceptance cases keep it queued.
     */
    private synchronized boolean handleBizReply(String senderNumber, String smsBody, int slot) {
        boolean handled = false;
        if (handlingBizs != null && handlingBizs.size() > 0) {
            Iterator iter = handlingBizs.iterator();
            if (iter.hasNext()) {
                ContactInfo info = (ContactInfo) iter.next();
                if (smsBody.indexOf("无需重复订购") != -1 || smsBody.indexOf("无需重复开通") != -1
                        || smsBody.indexOf("无需重复申请") != -1) {

                    iter.remove();
                    onBizFinished(info, "办理结果", smsBody, 1, false, slot);
                    handled = true;
                } else if (smsBody.indexOf("确认订购") != -1 || smsBody.indexOf("确认办理") != -1) {
                    String cmd = null;
                    if (smsBody.indexOf("回复“1”") != -1 || smsBody.indexOf("回复\"1\"") != -1) {
                        cmd = "1";
                    } else if (smsBody.indexOf("回复“是”") != -1 || smsBody.indexOf("回复\"是\"") != -1) {
                        cmd = "是";
                    } else if (smsBody.indexOf("回复“Y”") != -1 || smsBody.indexOf("回复\"Y\"") != -1) {
                        cmd = "Y";
                    }
                    if (cmd != null) {
                        // The reply word goes straight out through SmsManager with no new timeout,
                        // so the subscribe timeout task still bounds the wait. Without a reply
                        // word the subscription ends as failure type 3.
                        SmsManager.getDefault().sendTextMessage(senderNumber, null, cmd, null, null);
                    } else {
                        iter.remove();
                        onBizFinished(info, "办理结果", smsBody, 3, false, slot);
                    }
                    Log.d("CheckSmsYnImpl", "业务办理确认回复： send cmd=" + cmd + ",sender=" + senderNumber);
                    handled = true;
                } else if (smsBody.indexOf("您已经成功订购") != -1 || smsBody.indexOf("您已成功订购") != -1
                        || smsBody.indexOf("您已成功办理") != -1 || smsBody.indexOf("您已成功开通") != -1
                        || (smsBody.indexOf("您的") != -1 && smsBody.indexOf("已开通") != -1)
                        || (smsBody.indexOf("您的") != -1 && smsBody.indexOf("已生效") != -1)
                        || smsBody.indexOf("现已为您开通") != -1) {

                    iter.remove();
                    onBizFinished(info, "办理结果", smsBody, 0, true, slot);
                    handled = true;
                    // A top-up pack ("叠加包" or "加油包") starts FlowTopUpThread after success.
                    if (info.getTitle() != null && (info.getTitle().indexOf("叠加包") != -1 || info.getTitle().indexOf("加油包") != -1)) {
                        new FlowTopUpThread(this).start();
                    }
                } else if (smsBody.indexOf("您申请的业务已经受理") != -1) {
                    // An acceptance notice counts as handled but leaves the subscription waiting
                    // for its result.
                    handled = true;
                } else if (smsBody.indexOf("办理失败") != -1) {
                    iter.remove();
                    onBizFinished(info, "办理结果", smsBody, 3, false, slot);
                    handled = true;
                } else if (smsBody.indexOf("对不起，系统忙，") != -1) {
                    iter.remove();
                    onBizFinished(info, "办理结果", smsBody, 3, false, slot);
                    handled = true;
                } else {
                    // getRegion holds comma-separated success phrases for this item, as
                    // getFlowSuggestions fills it; a match counts as success with type 0.
                    final String keyword = info.getRegion();
                    if (matchesKeyword(smsBody, keyword)) {
                        iter.remove();
                        onBizFinished(info, "办理结果", smsBody, 0, true, slot);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Reads only the first pending exchange. A failure reply and "我们已受理" both end it with status
     * 1, "受理成功" or "兑换成功" with status 0; failure goes to listeners with false, the others with
     * true. Ending clears the name's time and the sender key, so that sender no longer passes the
     * handleSms gate through the exchange. Unknown bodies return false and leave it queued.
     */
    private boolean handleExchangeReply(String senderNumber, String smsBody, long ets, int slot) {
        if (exchangeItems.size() > 0) {
            Iterator ie = exchangeItems.iterator();
            if (ie.hasNext()) {
                PagedItem item = (PagedItem) ie.next();

                if (smsBody.indexOf("兑换不成功") != -1 || smsBody.indexOf("兑换编码对应的礼品已经下线") != -1
                        || (smsBody.indexOf("所需的基础功能") != -1 && smsBody.indexOf("导致您无法兑换") != -1)) {
                    exchangeTimes.remove(item.getName());
                    exchangeSenderKeys.remove(item.getSmsNumber());
                    String result = smsBody;
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onSmsConfirmed("兑换结果", result, false);
                        }
                    }
                    ie.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(ets, slot);
                    return true;
                } else if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
                    // The carrier asks for any reply, so "是" is sent. A new 5-minute
                    // ExchangeGiftTimeoutTask11 replaces the old wait, and the item stays queued.
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    removeTask(ets, slot);
                    sendSmsWithTask(senderNumber, "是", TYPE_EXCHANGE, null, new ExchangeGiftTimeoutTask11(this, TYPE_EXCHANGE, item), 300000L);
                    return true;
                } else if (smsBody.indexOf("我们已受理") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeSenderKeys.remove(item.getSmsNumber());
                    String result = smsBody;
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onSmsConfirmed("兑换结果", result, true);
                        }
                    }
                    ie.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 1);
                    }
                    removeTask(ets, slot);
                    return true;
                } else if (smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("兑换成功") != -1) {
                    exchangeTimes.remove(item.getName());
                    exchangeSenderKeys.remove(item.getSmsNumber());
                    ie.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (item.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(item.getRecordId(), 0);
                    }
                    String result = smsBody;
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener l : (List<ResultListener>) resultListeners) {
                            l.onSmsConfirmed("兑换结果", result, true);
                        }
                    }
                    removeTask(ets, slot);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Current month total with its rows; row values stay text and the total is read as a double.
     */
    private void notifyTotalBill(JSONObject jobj, Date date) {
        if (jobj != null) {
            if (resultListeners != null && resultListeners.size() > 0) {
                List list = new ArrayList();
                JSONArray items = jobj.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject obj = items.getJSONObject(i);
                            ResultHolder item = new ResultHolder();
                            item.setName(obj.optString("name"));
                            item.setValue(obj.optString("value"));
                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onAccountUpdated(jobj.optDouble("total"), list, date);
                }
            }
        }
    }

    /**
     * Only replies from numbers starting with serviceNumber or "10658" count. The body is not
     * matched to a service name, so every queued unsubscribe is ended by a success or failure
     * phrase; success stores status 0 and failure 3, and the pending check and its task are
     * cleared. Other bodies return false.
     */
    private boolean handleUnsubscribeReply(String senderNumber, String smsBody, long ets, int slot) {
        boolean handled = false;
        if (unsubscribeBizs.size() > 0 && smsBody != null) {
            if (senderNumber.startsWith(serviceNumber) || senderNumber.startsWith("10658")) {
                Iterator iu = unsubscribeBizs.iterator();
                while (iu.hasNext()) {
                    ContactInfo bizTmp = (ContactInfo) iu.next();
                    if (smsBody.indexOf("成功退订") != -1 || smsBody.indexOf("成功取消") != -1
                            || smsBody.indexOf("下月不再收取费用") != -1
                            || smsBody.indexOf("您已取消") != -1
                            || smsBody.indexOf("即日起不再收取费用") != -1) {

                        String content_new = smsBody;
                        iu.remove();
                        checkStartTimes.delete(TYPE_UNSUBSCRIBE);
                        unsubscribeCheckTimes.remove(bizTmp.getTitle());

                        if (bizTmp.getRank() > 0) {
                            dataStore.updateBusinessStatus(bizTmp.getRank(), 0);
                        }
                        if (resultListeners != null && resultListeners.size() > 0) {
                            for (ResultListener l : (List<ResultListener>) resultListeners) {
                                l.onCancelResult(bizTmp, "退订结果", content_new, true);
                            }
                        }
                        removeTask(ets, slot);
                        handled = true;
                    } else if (smsBody.indexOf("退订失败") != -1) {
                        String content_new = smsBody;
                        iu.remove();
                        checkStartTimes.delete(TYPE_UNSUBSCRIBE);
                        unsubscribeCheckTimes.remove(bizTmp.getTitle());
                        if (bizTmp.getRank() > 0) {
                            dataStore.updateBusinessStatus(bizTmp.getRank(), 3);
                        }
                        if (resultListeners != null && resultListeners.size() > 0) {
                            for (ResultListener l : (List<ResultListener>) resultListeners) {
                                l.onCancelResult(bizTmp, "退订失败", content_new, false);
                            }
                        }
                        removeTask(ets, slot);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Deletes the finished step (not for -1 from startOptimize), then starts the query for the
     * lowest remaining type with validity 20000 ms and delay 300000 ms and reports it to
     * syncListeners. A TYPE_INFO query answered from storage calls back in here at once. With no
     * steps left it signals completion, starts OptimizeThread when apiClient is set or reports a
     * failure, and clears optimizing.
     */
    private void runOptimizeStep(int step) {
        if (optimizing) {
            if (step != -1) {
                // Steps leave optimizeSteps only here. handleSms calls this after parsing a reply
                // for TYPE_INFO, TYPE_MONTH_BILL, TYPE_PACKAGE or TYPE_BIZ_LIST while optimizing
                // is set, and queryBaseInfo after using a stored TYPE_INFO notice.
                optimizeSteps.delete(step);
            }
            if (optimizeSteps.size() > 0) {
                switch (optimizeSteps.keyAt(0)) {
                    case TYPE_INFO:
                        queryBaseInfo(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener l : (List<SyncListener>) syncListeners) {
                                l.onMessage("检查基础信息");
                            }
                        }
                        break;
                    case TYPE_PACKAGE:
                        queryFreeUsage(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener l : (List<SyncListener>) syncListeners) {
                                l.onMessage("检查套餐余量");
                            }
                        }
                        break;
                    case TYPE_BIZ_LIST:
                        queryBizList(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener l : (List<SyncListener>) syncListeners) {
                                l.onMessage("检查在用业务");
                            }
                        }
                        break;
                    case TYPE_MONTH_BILL:
                        // The month-bill step asks for the current month total through queryBill.
                        queryBill(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener l : (List<SyncListener>) syncListeners) {
                                l.onMessage("检查本月消费");
                            }
                        }
                        break;
                }
            } else {
                if (syncListeners != null && syncListeners.size() > 0) {
                    for (SyncListener l : (List<SyncListener>) syncListeners) {
                        l.onComplete();
                    }
                }
                if (apiClient != null) {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener l : (List<SyncListener>) syncListeners) {
                            l.onMessage("正在优化..");
                        }
                    }
                    new OptimizeThread(this).start();
                } else {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener l : (List<SyncListener>) syncListeners) {
                            l.onFailure(1, "系统错误，无法优化!");
                        }
                    }
                }
                // Cleared after onComplete and the thread start, so isOptimizing still reads true
                // while listeners handle onComplete.
                optimizing = false;
            }
        }
    }

    /**
     * A past month's bill: the total comes first as "月总消费", then the items with values as text. A
     * non-empty "errmsg" replaces the bill with onBalanceUpdated(3, errmsg) for each listener.
     */
    private void notifyMonthBill(JSONObject jobj, Date date) {
        if (jobj != null) {
            if (resultListeners != null && resultListeners.size() > 0) {

                List list = new ArrayList();
                ResultHolder item_total = new ResultHolder();
                item_total.setName("月总消费");
                item_total.setValue(Double.valueOf(jobj.optDouble("total")));
                list.add(item_total);

                JSONArray items = jobj.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject obj = items.getJSONObject(i);
                            ResultHolder item = new ResultHolder();
                            item.setName(obj.optString("name"));
                            item.setValue(obj.optString("value"));
                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    String errorContent = jobj.optString("errmsg");
                    if (errorContent != null && errorContent.length() != 0) {
                        l.onBalanceUpdated(3, jobj.optString("errmsg"));
                    } else {
                        l.onCallDetailsUpdated(jobj.optInt("year_int"), jobj.optInt("month_int"), list, date);
                    }
                }
            }
        }
    }

    /**
     * Groups package allowances into a map under "net", "wlan", "call" and "sms". Data is added
     * when its used or remaining amount is positive, the others only when their total is positive,
     * so a package with no SMS allowance has no "sms" key. Each group may carry per-package rows
     * from its list.
     */
    private void notifyFlowDetail(JSONObject jobj, Date date) {
        if (jobj != null && resultListeners != null && resultListeners.size() > 0) {
            Map info = new HashMap();
            double net_used = jobj.optDouble("netUse");
            double net_remained = jobj.optDouble("netLave");
            if (net_used > 0 || net_remained > 0) {
                StatisticsItem item_net = new StatisticsItem();

                item_net.setName("数据流量");
                // The casts box the doubles into Double for the setters.
                item_net.setUsed((Double) net_used);
                item_net.setRemaining((Double) net_remained);

                JSONArray items = jobj.optJSONArray("netList");
                if (items != null && items.length() > 0) {
                    List list = new ArrayList();
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(items.getJSONObject(i).optString("name"));
                            item.setTotal((Double) items.getJSONObject(i).optDouble("netTotal"));
                            item.setUsed((Double) items.getJSONObject(i).optDouble("netUse"));
                            item.setRemaining((Double) items.getJSONObject(i).optDouble("netLave"));
                            item.setAttribute((Object) items.getJSONObject(i).optString("attr"));

                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item_net.setItems(list);
                }
                info.put("net", item_net);
            }
            int wlan_total = jobj.optInt("wlanTotal");
            if (wlan_total > 0) {
                StatisticsItem item_sms = new StatisticsItem();
                item_sms.setName(jobj.optString("wlanName"));
                item_sms.setTotal((Integer) wlan_total);
                item_sms.setUsed((Integer) jobj.optInt("wlanUse"));
                item_sms.setRemaining((Integer) jobj.optInt("wlanLave"));
                JSONArray items = jobj.optJSONArray("wlanList");
                if (items != null && items.length() > 0) {
                    List list = new ArrayList();
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(items.getJSONObject(i).optString("wlanName"));
                            item.setTotal((Integer) items.getJSONObject(i).optInt("wlanTotal"));
                            item.setUsed((Integer) items.getJSONObject(i).optInt("wlanUse"));
                            item.setRemaining((Integer) items.getJSONObject(i).optInt("wlanLave"));

                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item_sms.setItems(list);
                }
                info.put("wlan", item_sms);
            }
            int total_voice = jobj.optInt("callTotal");
            if (total_voice > 0) {
                StatisticsItem item_call = new StatisticsItem();
                item_call.setName("总通话时长");
                item_call.setTotal((Integer) total_voice);
                item_call.setUsed((Integer) jobj.optInt("callUse"));
                item_call.setRemaining((Integer) jobj.optInt("callLave"));
                JSONArray items = jobj.optJSONArray("callList");
                if (items != null && items.length() > 0) {
                    List list = new ArrayList();
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(items.getJSONObject(i).optString("name"));
                            item.setTotal((Integer) items.getJSONObject(i).optInt("callTotal"));
                            item.setUsed((Integer) items.getJSONObject(i).optInt("callUse"));
                            item.setRemaining((Integer) items.getJSONObject(i).optInt("callLave"));

                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item_call.setItems(list);
                }
                info.put("call", item_call);
            }
            int total_sms = jobj.optInt("smsTotal");
            if (total_sms > 0) {
                StatisticsItem item_sms = new StatisticsItem();
                item_sms.setName("免费短信条数");
                item_sms.setTotal((Integer) total_sms);
                item_sms.setUsed((Integer) jobj.optInt("smsUse"));
                item_sms.setRemaining((Integer) jobj.optInt("smsLave"));
                JSONArray items = jobj.optJSONArray("smsList");
                if (items != null && items.length() > 0) {
                    List list = new ArrayList();
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(items.getJSONObject(i).optString("name"));
                            item.setTotal((Integer) items.getJSONObject(i).optInt("smsTotal"));
                            item.setUsed((Integer) items.getJSONObject(i).optInt("smsUse"));
                            item.setRemaining((Integer) items.getJSONObject(i).optInt("smsLave"));
                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    item_sms.setItems(list);
                }
                info.put("sms", item_sms);
            }

            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onIntegralUpdated(info, date);
            }
        }
    }

    /**
     * jobj must be non-null; both callers check the parseScore result first. A missing "score"
     * gives 0.
     */
    private void notifyScore(JSONObject jobj, Date date) {
        int score = jobj.optInt("score");

        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener l : (List<ResultListener>) resultListeners) {
                l.onMessageCountUpdated(score);
            }
        }
    }

    /**
     * Replays an error reply that handleSms stored for key. It is used only when the entry starts
     * with today's year, 0-based month and day digits and its stored time is at most 3 hours
     * (10,800,000 ms) old; a stored time that fails to parse counts as 0 and fails the age test.
     * Example: an entry stored two hours ago today is replayed, one stored four hours ago is not.
     * The 300 ms sleep blocks the calling thread before notifyCallbacks.
     */
    private boolean tryUseCachedResult(int key, int year, int month, int day) {
        boolean categoryCached = false;

        String content_tmp = (String) cachedResults.get(key);
        if (content_tmp != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(year).append(month).append(day);
            if (content_tmp.startsWith(sb.toString())) {
                String[] ss = content_tmp.split("#x");
                long currentTime = 0L;
                try {
                    currentTime = Long.parseLong(ss[1].trim());
                } catch (Exception e) {
                }
                if (System.currentTimeMillis() - currentTime <= 3 * 60 * 60 * 1000) {
                    String content = ss[2];
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyCallbacks(key, content);
                    categoryCached = true;
                }
            }
        }
        return categoryCached;
    }

    /**
     * Prefix match: key "10086" matches sender "1008611". With no running subscription the map is
     * empty and nothing matches.
     */
    private boolean matchesBizSender(String senderNumber) {
        boolean yes = false;

        Iterator keys = bizSenderKeys.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (senderNumber.startsWith(key)) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    /**
     * Same prefix test against the code numbers of running exchanges.
     */
    private boolean matchesExchangeSender(String senderNumber) {
        boolean yes = false;

        Iterator keys = exchangeSenderKeys.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (senderNumber.startsWith(key)) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    /**
     * Splits data use from a stored package reply, in the reply's units, which getFlowSuggestions
     * treats as MB. total starts as netUse plus netLave, then packs with attr "night" or "td" add
     * to their own totals and uses and are taken out of total. Example: netUse 300, netLave 700
     * and a night pack with netTotal 200 and netUse 50 give total 800, totalNight 200, useNight
     * 50. "use" is put only when the text parses.
     */
    private Map parseFlowUsage(String content) {
        Map flowInfo = new HashMap();
        double total = 0.0d;
        double totalNight = 0.0d;
        double totalTd = 0.0d;
        double usedNight = 0.0d;
        double usedTd = 0.0d;
        JSONObject jobj = jsonParser.parsePackageUsage(content);
        if (jobj != null) {
            double used = jobj.optDouble("netUse");
            total = used + jobj.optDouble("netLave");
            usedNight = 0.0d;
            JSONArray pks = jobj.optJSONArray("netList");
            if (pks != null && pks.length() > 0) {
                for (int i = 0; i < pks.length(); i++) {
                    JSONObject pk = pks.optJSONObject(i);
                    String type = pk.optString("attr");
                    if (type != null && (type.equals("night") || type.equals("td"))) {
                        if (type.equals("night")) {
                            usedNight += pk.optDouble("netUse");
                            totalNight += pk.optDouble("netTotal");
                        } else if (type.equals("td")) {
                            usedTd += pk.optDouble("netUse");
                            totalTd += pk.optDouble("netTotal");
                        }
                        total -= pk.optDouble("netTotal");
                    }
                }
            }
            flowInfo.put("use", used);
        }
        flowInfo.put("total", total);
        flowInfo.put("totalTd", totalTd);
        flowInfo.put("totalNight", totalNight);
        flowInfo.put("useTd", usedTd);
        flowInfo.put("useNight", usedNight);

        return flowInfo;
    }

    /**
     * Fills queryCodes and billMonthCodes and creates each collection and timer7; the other
     * methods use these without null checks.
     */
    private void initCollections() {
        queryCodes = new SparseArray();
        queryCodes.put(TYPE_INFO, "404");
        queryCodes.put(TYPE_MONTH_BILL, "1021");
        queryCodes.put(TYPE_BALANCE, "101");
        queryCodes.put(TYPE_PACKAGE, "CXYHSY");
        queryCodes.put(TYPE_BIZ_LIST, "0000");
        queryCodes.put(TYPE_POINTS, "601");

        unsubscribeStartTimes = new HashMap();
        unsubscribeCheckTimes = new HashMap();
        exchangeTimes = new HashMap();
        exchangeSenderKeys = new HashMap();
        bizTaskTimes = new HashMap();
        bizSenderKeys = new HashMap();
        handlingBizs = new ArrayList();
        unsubscribeBizs = new ArrayList();
        exchangeItems = new ArrayList();
        pendingMonthlyBills = new SparseArray();
        optimizeSteps = new SparseIntArray();
        changePackageItems = new ArrayList();
        changePackageTimes = new HashMap();

        cachedResults = new SparseArray();
        billMonthCodes = new SparseArray();
        billMonthCodes.put(1, "1022");
        billMonthCodes.put(2, "1023");
        billMonthCodes.put(3, "1024");
        billMonthCodes.put(4, "1025");
        billMonthCodes.put(5, "1026");

        timer7 = new Timer();
    }

    /**
     * Returns 1, 2 or 0. A positive simState is compared with currentMnc, giving 2 when they
     * differ. Otherwise a number starting with "0" gives 2 unless its first four characters equal
     * carrierString, and any other number gives 1 only for length 7 or 8 or "12580", else 0.
     * Example: simState 0 and "12580" give 1; "123" gives 0.
     */
    @Override
    public int getNumberType(int simState, String number, int currentMnc, String carrierString) {
        int stateCode = 1;
        if (simState > 0) {
            if (simState != currentMnc) {
                stateCode = 2;
            }
        } else {
            if (number.startsWith("0")) {
                if (!number.substring(0, 4).equals(carrierString)) {
                    stateCode = 2;
                }
            } else {
                if (!(number.length() == 8 || number.length() == 7 || number.equals("12580"))) {
                    stateCode = 0;
                }
            }
        }
        return stateCode;
    }

    /**
     * Month difference from date to today, plus one when date's day of month is earlier than
     * today's. Example: date month 2 day 10 and today month 5 day 20 of the same year give 3 + 1 =
     * 4; with date day 20 the result is 3.
     */
    public int monthsBetween(Calendar date) {
        final Date today = new Date();
        int dYear = date.get(Calendar.YEAR);
        int dMonth = date.get(Calendar.MONTH);
        int dDay = date.get(Calendar.DAY_OF_MONTH);

        Calendar today_tmp = Calendar.getInstance();
        today_tmp.setTime(today);
        int todayYear = today_tmp.get(Calendar.YEAR);
        int todayMonth = today_tmp.get(Calendar.MONTH);
        int todayDay = today_tmp.get(Calendar.DAY_OF_MONTH);
        int months = (todayYear - dYear) * 12 + (todayMonth - dMonth);
        if (dDay < todayDay) {
            months++;
        }
        return months;
    }

    @Override
    public String getProvinceCode() {
        return carrierCode;
    }

    /**
     * Rewrites known carrier error texts into shorter messages for balance, biz list and points
     * when errType is 0; other types and texts come back unchanged.
     */
    @Override
    public String normalizeError(int callbackType, int errType, String errText) {
        switch (callbackType) {
            case TYPE_BALANCE: {
                if (errType == 0) {
                    if (errText != null) {
                        if (errText.indexOf("出账") != -1 || errText.indexOf("没有综合账单") != -1) {
                            errText = "已用话费及余额\n正进行月初出账";
                        } else if (errText.indexOf("检查不到您的sim卡,") != -1) {
                            errText = "检查不到您的sim卡\n无法执行操作!";
                        }
                    }
                }
                break;
            }
            case TYPE_BIZ_LIST:
                if (errType == 0) {
                    if (errText != null) {
                        if (errText.indexOf("检查不到您的sim卡,") != -1) {
                            errText = "检查不到您的sim卡\n无法执行操作!";
                        }
                    }
                }
                break;
            case TYPE_POINTS:
                if (errType == 0) {
                    if (errText != null) {
                        if (errText.indexOf("检查不到您的sim卡,") != -1) {
                            errText = "检查不到您的sim卡\n无法执行操作!";
                        }
                    }
                }
                break;
        }
        return errText;
    }

    /**
     * Starts from the stored business records of checkType keyed by title, then removes each title
     * that still appears by exact name in this month's stored biz list. Returns the records the
     * list does not show; with no stored list all records come back. Duplicate titles keep the
     * last record.
     */
    @Override
    public List getUnsubscribableBizList(int checkType) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, -3);
        List bizList = dataStore.getBusinessRecords(imsi, checkType);

        Map unusedBizs = new HashMap();
        if (bizList != null) {
            Iterator ib = bizList.iterator();
            while (ib.hasNext()) {
                ContactInfo biz = (ContactInfo) ib.next();
                unusedBizs.put(biz.getTitle(), biz);
            }
        }

        Calendar cal = Calendar.getInstance();
        final NoticeInfo bizInfo = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
        if (bizInfo != null) {
            final JSONObject jobj = jsonParser.parseValueAddedBiz(bizInfo.getContent());
            if (jobj != null) {
                JSONArray items = jobj.optJSONArray("bizs");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject obj = items.getJSONObject(i);
                            if (unusedBizs.get(obj.optString("name")) != null) {
                                unusedBizs.remove(obj.optString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        List outputList = new ArrayList();
        outputList.addAll(unusedBizs.values());
        return outputList;
    }

    /**
     * Uses the same gate as handleSms and returns null when it fails. Each pending type becomes a
     * map with "type" and "checkTime"; exchange, unsubscribe and package change also carry the
     * first item's name in "param" and are listed only when an item exists, exchange also only
     * when the sender matches. A running subscription adds a TYPE_BIZ_TASK entry with its start
     * time and title.
     */
    @Override
    public List getPendingChecks(String senderNumber, String smsBody) {
        List list = null;
        if ((checkStartTimes.size() > 0 && (senderNumber.startsWith(serviceNumber) || matchesExchangeSender(senderNumber)))
                || matchesBizSender(senderNumber)) {
            list = new ArrayList();
            for (int i = 0; i < checkStartTimes.size(); i++) {
                Map task = new HashMap();
                final int key = checkStartTimes.keyAt(i);
                long ts = (Long) checkStartTimes.valueAt(i);
                task.put("type", key);
                task.put("checkTime", ts);
                switch (key) {
                    case TYPE_EXCHANGE:
                        if (exchangeItems.size() > 0 && matchesExchangeSender(senderNumber)) {
                            task.put("param", ((PagedItem) exchangeItems.get(0)).getName());
                            list.add(task);
                        }
                        break;
                    case TYPE_UNSUBSCRIBE:
                        if (unsubscribeBizs.size() > 0) {
                            task.put("param", ((ContactInfo) unsubscribeBizs.get(0)).getTitle());
                            list.add(task);
                        }
                        break;
                    case TYPE_CHANGE_PACKAGE:
                        if (changePackageItems.size() > 0) {
                            task.put("param", ((RecordInfo) changePackageItems.get(0)).getTitle());
                            list.add(task);
                        }
                        break;
                    default:
                        list.add(task);
                        break;
                }
            }
            if (bizTaskTimes.size() > 0 && matchesBizSender(senderNumber)) {
                Iterator it = bizTaskTimes.values().iterator();
                while (it.hasNext()) {
                    long et = (Long) it.next();
                    Map itask = new HashMap();
                    ContactInfo bt = (ContactInfo) handlingBizs.get(0);
                    itask.put("type", TYPE_BIZ_TASK);
                    itask.put("checkTime", et);
                    itask.put("param", bt.getTitle());
                    list.add(itask);
                    // The break keeps it to one entry, the first start time the HashMap yields.
                    break;
                }
            }
        }
        return list;
    }

    @Override
    public void queryMonthBill(int year, int month, long delay) {
        boolean requestSent = false;
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        now.set(Calendar.YEAR, year);
        now.set(Calendar.MONTH, month);
        // now keeps today's day of month, so the day adjustment in monthsBetween normally does not
        // apply and dDays is the plain month distance; when a shorter month rolls into the next on
        // the 29th-31st, that adjustment adds the lost month back. It selects the command from
        // billMonthCodes, which holds only 1 to 5 months back; any other distance yields a null
        // command.
        int dDays = monthsBetween(now);
        // The cached-reply lookup uses the month following the requested one, from its first day so
        // it cannot roll over, and today's day.
        now.set(year, month, 1);
        now.add(Calendar.MONTH, 1);

        boolean answered = tryUseCachedResult(TYPE_BILL, now.get(Calendar.YEAR), now.get(Calendar.MONTH), today);
        if (!answered) {
            JSONObject jobj = null;
            // A stored notice for the requested month answers without SMS and without any age
            // limit; the parser gets the month 1-based (month + 1).
            NoticeInfo bill = dataStore.getMonthNotice(year, month, TYPE_BILL, imsi);
            if (bill != null && (jobj = jsonParser.parseMonthlyBill(bill.getContent(), year, month + 1)) != null) {
                notifyMonthBill(jobj, bill.getReceiveTime());
                requestSent = true;
            }
            if (!requestSent) {
                // The payload carries the requested year and month; handleSms reads a TYPE_BILL
                // payload from pendingPayloads to parse and save the reply under that month.
                ApiResponse payload = new ApiResponse();
                payload.setYear(year);
                payload.setMonth(month);
                sendSms(serviceNumber, (String) billMonthCodes.get(dDays), TYPE_BILL, payload, delay);
            }
        }
    }

    /**
     * Cached error replies are tried only when validity exceeds 60000 ms. This month's stored
     * notice is used when younger than validity, or at any age when validity is 0; otherwise the
     * TYPE_INFO command is sent after delay. Example: runOptimizeStep passes 20000, so the cache
     * is skipped and a stored notice must be under 20 s old.
     */
    @Override
    public void queryBaseInfo(long validity, long delay) {
        boolean isReady = false;

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        boolean answered = false;
        if (validity > 60000) {
            answered = tryUseCachedResult(TYPE_INFO, year, month, day);
        }
        if (!answered) {
            NoticeInfo bizInfo = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_INFO, imsi);
            if (bizInfo != null) {
                long et = System.currentTimeMillis() - bizInfo.getReceiveTime().getTime();
                if (et < validity || validity == 0L) {
                    JSONObject jobj = jsonParser.parseTariff(bizInfo.getContent());
                    if (jobj != null) {
                        notifyTariffInfo(jobj, bizInfo.getReceiveTime());
                        isReady = true;
                        // Answering from storage must advance the optimize run here, since no SMS
                        // reply will arrive to do it.
                        if (optimizing && optimizeSteps.indexOfKey(TYPE_INFO) >= 0) {
                            runOptimizeStep(TYPE_INFO);
                        }
                    }
                }
            }
            if (!isReady) {
                sendSms(serviceNumber, (String) queryCodes.get(TYPE_INFO), TYPE_INFO, null, delay);
            }
        }
    }

    /**
     * Runs one subscription at a time; a call while one runs only tells listeners which one it is.
     * It records the start time under the composite key and the sender prefixes, schedules
     * HandleBusinessTimeoutTask3 after delay with a timeout text, stores the business record and
     * sends the command or starts OpenServiceThreadAlt.
     */
    @Override
    public synchronized void subscribeBiz(ContactInfo biz, String comment, long delay) {
        Log.e("CheckSmsYnImpl", biz.getTitle() + "," + biz.getUrl() + "," + biz.getDescription() + "," + biz.getLevel());
        if (handlingBizs.size() == 0) {
            handlingBizs.add(biz);

            // The "url_description_title" key must match onBizFinished and checkPendingBiz, which
            // rebuild it the same way.
            StringBuffer sb = new StringBuffer(biz.getUrl());
            sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
            long ets = System.currentTimeMillis();
            String key = sb.toString();
            bizTaskTimes.put(sb.toString(), ets);
            bizSenderKeys.put(biz.getDescription(), ets);
            if (biz.getWebsite() != null && biz.getWebsite().length() > 0) {
                bizSenderKeys.put(biz.getWebsite(), ets);
            }

            StringBuilder sbContent = new StringBuilder();
            // Status 1 with a known phone number gets a timeout text naming that number; others
            // get a generic one.
            if (biz.getStatus() == 1 && biz.getPhone() != null && biz.getPhone().length() > 0) {
                sbContent.append("尊敬的").append(biz.getPhone()).append("客户，")
                        .append("您好！您申请开通").append(biz.getTitle())
                        .append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码")
                        .append("或检查是否有管家类APP拦截了办理短信。");
            } else {
                sbContent.append("尊敬的客户，您好！您申请开通").append(biz.getTitle())
                        .append("业务系统办理超时，未办理成功。请您稍候再试，")
                        .append("或重新查询在用业务查看是否已订购成功，")
                        .append("如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }

            HandleBusinessTimeoutTask3 task = new HandleBusinessTimeoutTask3(this, key, biz, sbContent);
            // Stored under the start time so cancelBizTask can find and cancel it.
            pendingMap.put(ets, task);
            timer.schedule(task, delay);

            // The returned id becomes the rank; onBizFinished and checkPendingBiz update the
            // record only when it is positive.
            biz.setRank(dataStore.insertBusinessRecord(deviceId, imsi, biz.getTitle(), biz.getLevel(), biz.getPriority(), -1, biz.getTotal(), biz.getWeight()));

            final int bizType = biz.getStatus();
            if (bizType == 0) {
                // Handle type 0 sends the command to serviceNumber rather than to
                // biz.getDescription(). Other types use OpenServiceThreadAlt.
                SmsManager.getDefault().sendTextMessage(serviceNumber, null, biz.getUrl(), null, null);

                if (resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener l : (List<ResultListener>) resultListeners) {
                        l.onOrderResult(biz, "温馨提示", "尊敬的客户！系统已为您提交开通" + biz.getTitle()
                                + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            } else {
                OpenServiceThreadAlt bizThread = new OpenServiceThreadAlt(this, comment, biz);
                bizThread.start();
            }
        } else {
            ContactInfo bizTmp = (ContactInfo) handlingBizs.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onOrderResult(biz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + bizTmp.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * Unsubscribing takes two steps: this sends the biz list query with
     * CancelBusinessRecordTimeoutTask2, and parseBizList then sends the matching entry's index.
     * Only one runs at a time, and id must be non-null. The entry gets priority 2 and id as level,
     * which parseBizList writes to the business record.
     */
    @Override
    public void unsubscribeBiz(String serviceName, Integer id, long delay) {
        if (unsubscribeBizs.size() == 0) {
            unsubscribeStartTimes.put(serviceName, System.currentTimeMillis());
            final ContactInfo biz = new ContactInfo();
            biz.setTitle(serviceName);
            biz.setPriority(2);
            biz.setLevel(id.intValue());
            unsubscribeBizs.add(biz);
            final String text = "即将为您办理退订业务，本次退订的是" + serviceName + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！";
            final Iterator iter = resultListeners.iterator();
            while (iter.hasNext()) {
                final ResultListener l = (ResultListener) iter.next();
                l.onCancelResult(biz, "温馨提示", text, false);
            }
            sendSmsWithTask(serviceNumber, (String) queryCodes.get(TYPE_BIZ_LIST), TYPE_BIZ_LIST, null, new CancelBusinessRecordTimeoutTask2(this, TYPE_BIZ_LIST, serviceName, biz), delay);
        } else {
            ContactInfo bizTmp = (ContactInfo) unsubscribeBizs.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                final String text = "同一时刻只能退订一个业务，正在退订的是：" + bizTmp.getTitle() + "，请您关闭“温馨提示”框耐心等候！";
                final Iterator iter = resultListeners.iterator();
                while (iter.hasNext()) {
                    final ResultListener l = (ResultListener) iter.next();
                    l.onCancelResult(bizTmp, "温馨提示", text, false);
                }
            }
        }
    }

    /**
     * Only one package change at a time. The command goes to recvNumber with a 5-minute
     * ChangePackageTimeoutTask. id must be non-null.
     */
    @Override
    public void changePackage(String name, Integer id, String recvNumber, String smsCmd) {
        if (changePackageItems.size() == 0) {
            RecordInfo info = new RecordInfo();
            info.setPackageId(id.intValue());
            info.setTitle(name);
            info.setSmsBody(smsCmd);
            info.setSmsNumber(recvNumber);
            changePackageItems.add(info);
            changePackageTimes.put(name, System.currentTimeMillis());
            // The record id is kept on the item so the reply handler and checkPendingPackageChange
            // can update its status.
            info.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, name, id.intValue(), -1));
            sendSmsWithTask(recvNumber, smsCmd, TYPE_CHANGE_PACKAGE, null, new ChangePackageTimeoutTask(this, TYPE_CHANGE_PACKAGE, name, info), 300000L);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + name + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                RecordInfo cpi = (RecordInfo) changePackageItems.get(0);
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + cpi.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * One exchange at a time: exchangeId is sent to codeNumber, which is also registered as an
     * accepted reply sender. The item keeps id as score, exchangeId as body and the record id for
     * status updates; ExchangeGiftCodeTimeoutTask3 waits for delay. id must be non-null.
     */
    @Override
    public void exchangeIntegral(String name, Integer id, String codeNumber, String exchangeId, long delay) {
        if (exchangeItems.size() == 0) {
            PagedItem item = new PagedItem();
            item.setScore(id.intValue());
            item.setName(name);
            item.setSmsBody(exchangeId);
            item.setSmsNumber(codeNumber);
            exchangeItems.add(item);
            exchangeTimes.put(name, System.currentTimeMillis());
            exchangeSenderKeys.put(codeNumber, System.currentTimeMillis());
            item.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, name, id.intValue(), -1));
            sendSmsWithTask(codeNumber, exchangeId, TYPE_EXCHANGE, null, new ExchangeGiftCodeTimeoutTask3(this, TYPE_EXCHANGE, name, codeNumber, item), delay);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + name + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                PagedItem ei = (PagedItem) exchangeItems.get(0);
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + ei.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * Compares the trimmed, asterisk-free name with each entry of this month's stored biz list;
     * false with no stored list or a null name.
     */
    @Override
    public boolean isBizActive(String bizName) {
        boolean cancellable = false;
        if (bizName != null) {
            String target = bizName.trim().replace("*", "");
            Calendar cal = Calendar.getInstance();
            final NoticeInfo bizInfo = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
            if (bizInfo != null) {
                final JSONObject jobj = jsonParser.parseValueAddedBiz(bizInfo.getContent());
                if (jobj != null) {
                    JSONArray items = jobj.optJSONArray("bizs");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                JSONObject obj = items.getJSONObject(i);
                                String bizTemp = obj.optString("name").trim().replace("*", "");
                                if (target.equals(bizTemp)) {
                                    cancellable = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return cancellable;
    }

    /**
     * The gate accepts an SMS only while a check is pending and the sender is serviceNumber or an
     * exchange code number, or when it comes from a running subscription's sender. Branches are
     * tried in order and the first match wins: query replies by type and keywords, then carrier
     * error replies, then unsubscribe, exchange, package change and subscribe replies. Query
     * branches remove the task first, then on a parsed result save the notice, notify and clear
     * the pending type and cached error; a null parse keeps the type pending, and an exception
     * clears it and reports the error.
     */
    @Override
    public boolean handleSms(String senderNumber, String smsBody, int slot) {
        boolean handled = false;

        NoticeInfo info = new NoticeInfo();
        info.setContent(smsBody);
        info.setReceiveTime(new Date());

        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        todayText = format.format(new Date());
        if ((checkStartTimes.size() > 0 && (senderNumber.startsWith(serviceNumber) || matchesExchangeSender(senderNumber)))
                || matchesBizSender(senderNumber)) {
            long ts = 0L;
            Log.e(MainActivity.TAG, "smsNumber=" + senderNumber + ",smsBody=" + smsBody);
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);

            // A bill reminder dated today answers the current month total; the next branch takes
            // reminders with any other date, or the no-bill text, as the past-month reply.
            if (((Long) checkStartTimes.get(TYPE_MONTH_BILL, -1L)) != -1L && smsBody.indexOf("账单提醒") != -1
                    && smsBody.indexOf(todayText) != -1) {
                ts = ((Long) checkStartTimes.get(TYPE_MONTH_BILL, -1L));
                removeTask(ts, slot);
                try {
                    JSONObject jobj = jsonParser.parseTotalConsumption(smsBody);
                    if (jobj != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, "yn", year, month, day, TYPE_MONTH_BILL, smsBody);
                        notifyTotalBill(jobj, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_MONTH_BILL);
                        cachedResults.remove(TYPE_MONTH_BILL);
                        if (optimizing) {
                            runOptimizeStep(TYPE_MONTH_BILL);
                        }
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_MONTH_BILL);
                    reportError(ex.fillInStackTrace(), TYPE_MONTH_BILL, ts, new Date().getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_BILL, -1L)) != -1L && ((smsBody.indexOf("账单提醒") != -1 && smsBody.indexOf(todayText) == -1)
                    || smsBody.indexOf("账单提醒：没有综合账单!") != -1)) {
                ts = ((Long) checkStartTimes.get(TYPE_BILL, -1L));
                removeTask(ts, slot);
                try {
                    final ApiResponse resp = (ApiResponse) pendingPayloads.get(TYPE_BILL);
                    if (resp != null) {
                        JSONObject jobj = jsonParser.parseMonthlyBill(smsBody, resp.getYear(), resp.getMonth() + 1);
                        if (jobj != null) {
                            // Past-month notices are saved with day 0 under the requested year and
                            // month, which is where queryMonthBill looks them up.
                            dataStore.saveNotice(iccid, imsi, deviceId, "yn", resp.getYear(), resp.getMonth(), 0, TYPE_BILL, smsBody);
                            notifyMonthBill(jobj, new Date());
                            handled = true;
                            checkStartTimes.delete(TYPE_BILL);
                            pendingPayloads.delete(TYPE_BILL);
                            cachedResults.remove(TYPE_BILL);
                            // Fills the first queued multi-month list: the entry for this month
                            // takes the bill, and only the first other entry still holding a
                            // command is sent, so one month is asked at a time. Example with
                            // months A, B, C: A's reply fills A and sends B's command while C
                            // waits. Once each entry has a bill, parseMonthlyBills merges them.
                            if (pendingMonthlyBills.size() > 0) {
                                int sendCount = 0;
                                int waitCount = 0;
                                final List pendingList = (List) pendingMonthlyBills.valueAt(0);
                                final Iterator iter = pendingList.iterator();
                                while (iter.hasNext()) {
                                    final ApiResponse payload = (ApiResponse) iter.next();
                                    if (payload.getBill() != null) {
                                        waitCount++;
                                    } else {
                                        if (payload.getYear() == resp.getYear() && payload.getMonth() == resp.getMonth()) {
                                            payload.setBill(jobj);
                                            payload.setPendingCommand((String) null);
                                            waitCount++;
                                        } else {
                                            if (payload.getPendingCommand() != null && sendCount == 0) {
                                                sendCount++;
                                                sendSms(serviceNumber, payload.getPendingCommand(), TYPE_BILL, payload, 300000L);
                                            }
                                        }
                                    }
                                }
                                if (waitCount == pendingList.size()) {
                                    parseMonthlyBills(pendingList, new Date());
                                }
                            }
                        }
                    } else {
                        // Without a payload the reply cannot be tied to a month, so the pending
                        // bill check is dropped.
                        checkStartTimes.delete(TYPE_BILL);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_BILL);
                    final ApiResponse resp = (ApiResponse) pendingPayloads.get(TYPE_BILL);
                    if (resp != null) {
                        reportError(ex.fillInStackTrace(), TYPE_BILL, ts, new Date().getTime(), smsBody, resp.getYear(), resp.getMonth() + 1);
                    }
                }
            } else if (((Long) checkStartTimes.get(TYPE_BALANCE, -1L)) != -1L && smsBody.indexOf("您的话费信息") != -1
                    && smsBody.indexOf("话费余额") != -1) {
                ts = ((Long) checkStartTimes.get(TYPE_BALANCE, -1L));
                removeTask(ts, slot);
                try {
                    JSONObject jobj = jsonParser.parseBalance(smsBody);
                    if (jobj != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, "yn", year, month, day, TYPE_BALANCE, smsBody);
                        notifyBalance(jobj, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_BALANCE);
                        cachedResults.remove(TYPE_BALANCE);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_BALANCE);
                    reportError(ex.fillInStackTrace(), TYPE_BALANCE, ts, new Date().getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_INFO, -1L)) != -1L
                    && (smsBody.indexOf("您使用的是") != -1 || smsBody.indexOf("目前使用的产品为：") != -1)) {
                ts = ((Long) checkStartTimes.get(TYPE_INFO, -1L));
                removeTask(ts, slot);
                try {
                    JSONObject jobj = jsonParser.parseTariff(smsBody);
                    if (jobj != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, "yn", year, month, day, TYPE_INFO, smsBody);
                        notifyTariffInfo(jobj, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_INFO);
                        cachedResults.remove(TYPE_INFO);
                        if (optimizing) {
                            runOptimizeStep(TYPE_INFO);
                        }
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_INFO);
                    reportError(ex.fillInStackTrace(), TYPE_INFO, ts, new Date().getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_BIZ_LIST, -1L)) != -1L
                    && (smsBody.indexOf("您套餐内包含的包月增值业务有") != -1
                    || smsBody.indexOf("您订购的套餐外包月增值业务有") != -1
                    || smsBody.indexOf("您未使用查询范围内业务") != -1)) {
                // The biz list can span several SMS. The first part starts a 60-second
                // BizListTimeoutTask on timer7, and later parts are appended after a "ynbiz"
                // separator.
                if (pendingBillText == null) {
                    bizListBefore = dataStore.getMonthNotice(year, month, TYPE_BIZ_LIST, imsi);
                    pendingBillText = smsBody;
                    Log.d("CheckSmsYnImpl", "------------设置任务-----------");
                    pendingBillTask = new BizListTimeoutTask(this, slot);
                    timer7.schedule(pendingBillTask, pendingBillDelay);
                } else {
                    pendingBillText += "ynbiz" + smsBody;
                }
                ts = ((Long) checkStartTimes.get(TYPE_BIZ_LIST, -1L));
                try {
                    // Each part reparses the joined text, so listeners get the list so far after
                    // every part and the notice is saved again.
                    JSONObject jobj = jsonParser.parseValueAddedBiz(pendingBillText);
                    if (jobj != null) {
                        handled = true;
                        parseBizList(senderNumber, jobj, new Date());
                        dataStore.saveNotice(iccid, imsi, deviceId, "yn", year, month, day, TYPE_BIZ_LIST, pendingBillText);
                        // The wait is cancelled and the query closed only once a second part has
                        // arrived, i.e. the text contains the separator. A single-part list leaves
                        // the pending check, its task and pendingBillText in place until
                        // BizListTimeoutTask runs.
                        if (pendingBillText.indexOf("ynbiz") != -1) {
                            if (pendingBillTask != null) {
                                pendingBillTask.cancel();
                                Log.d("CheckSmsYnImpl", "-------取消任务---------");
                            }
                            ts = ((Long) checkStartTimes.get(TYPE_BIZ_LIST, -1L));
                            removeTask(ts, slot);
                            checkStartTimes.delete(TYPE_BIZ_LIST);
                            pendingBillText = null;
                        }
                        if (optimizing) {
                            runOptimizeStep(TYPE_BIZ_LIST);
                        }
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_BIZ_LIST);
                    reportError(ex.fillInStackTrace(), TYPE_BIZ_LIST, ts, new Date().getTime(), pendingBillText);
                }
            } else if (((Long) checkStartTimes.get(TYPE_PACKAGE, -1L)) != -1L
                    && (smsBody.indexOf("您目前生效的资费套餐") != -1
                    || smsBody.indexOf("您目前没有套餐优惠记录") != -1)) {
                ts = ((Long) checkStartTimes.get(TYPE_PACKAGE, -1L));
                removeTask(ts, slot);
                try {
                    JSONObject jobj = jsonParser.parsePackageUsage(smsBody);
                    if (jobj != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, "yn", year, month, day, TYPE_PACKAGE, smsBody);
                        notifyFlowDetail(jobj, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_PACKAGE);
                        if (optimizing) {
                            runOptimizeStep(TYPE_PACKAGE);
                        }
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_PACKAGE);
                    reportError(ex.fillInStackTrace(), TYPE_PACKAGE, ts, new Date().getTime(), smsBody);
                }
            } else if (((Long) checkStartTimes.get(TYPE_POINTS, -1L)) != -1L
                    && (smsBody.indexOf("可兑换积分/M值为") != -1
                    || smsBody.indexOf("您目前没有积分") != -1)) {
                ts = ((Long) checkStartTimes.get(TYPE_POINTS, -1L));
                removeTask(ts, slot);
                try {
                    JSONObject jobj = jsonParser.parseScore(smsBody);
                    if (jobj != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, "yn", year, month, day, TYPE_POINTS, smsBody);
                        notifyScore(jobj, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_POINTS);
                    }
                } catch (Exception ex) {
                    checkStartTimes.delete(TYPE_POINTS);
                    reportError(ex.fillInStackTrace(), TYPE_POINTS, ts, new Date().getTime(), smsBody);
                }
            } else if (checkStartTimes.size() > 0
                    && (smsBody.indexOf("很抱歉，目前系统") != -1
                    || smsBody.indexOf("系统出账期") != -1
                    || smsBody.indexOf("没有综合账单") != -1)) {
                // The error goes to the first pending type in the order balance, current bill,
                // past bill, info. Billing-period and no-bill texts are cached so that
                // tryUseCachedResult replays them the same day within 3 hours instead of sending
                // again; "很抱歉，目前系统" alone is not cached.
                int type = -1;
                if (checkStartTimes.indexOfKey(TYPE_BALANCE) != -1) {
                    type = TYPE_BALANCE;
                } else if (checkStartTimes.indexOfKey(TYPE_MONTH_BILL) != -1) {
                    type = TYPE_MONTH_BILL;
                } else if (checkStartTimes.indexOfKey(TYPE_BILL) != -1) {
                    type = TYPE_BILL;
                } else if (checkStartTimes.indexOfKey(TYPE_INFO) != -1) {
                    type = TYPE_INFO;
                }
                if (type != -1) {
                    removeTask(((Long) checkStartTimes.get(type, -1L)), slot);
                    handled = true;
                    checkStartTimes.delete(type);
                    notifyCallbacks(type, smsBody);
                    if (smsBody.indexOf("系统出账期") != -1 || smsBody.indexOf("没有综合账单") != -1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(year).append(month).append(day).append("#x").append(System.currentTimeMillis()).append("#x").append(smsBody);
                        cachedResults.put(type, sb.toString());
                    }
                }
            } else if (((Long) checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L)) != -1L && unsubscribeBizs.size() > 0) {
                handled = handleUnsubscribeReply(senderNumber, smsBody, ((Long) checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L)), slot);
            } else if (((Long) checkStartTimes.get(TYPE_EXCHANGE, -1L)) != -1L && exchangeItems.size() > 0
                    && matchesExchangeSender(senderNumber)) {
                handled = handleExchangeReply(senderNumber, smsBody, ((Long) checkStartTimes.get(TYPE_EXCHANGE, -1L)), slot);
            } else if (((Long) checkStartTimes.get(TYPE_CHANGE_PACKAGE, -1L)) != -1L && changePackageItems.size() > 0) {
                handled = handlePackageChangeReply(senderNumber, smsBody, ((Long) checkStartTimes.get(TYPE_CHANGE_PACKAGE, -1L)), slot);
            } else if (bizTaskTimes.size() > 0 && matchesBizSender(senderNumber)) {
                handled = handleBizReply(senderNumber, smsBody, slot);
            }
        }
        // An unhandled SMS from the service or an exchange sender within 180 s of the latest time
        // in sentTimes is reported with the pending checks through onSmsRecordsLoaded and counted
        // as handled even when the list is empty. Example: a last send 120000 ms ago counts;
        // 200000 ms ago does not.
        if (!handled && (senderNumber.startsWith(serviceNumber) || matchesExchangeSender(senderNumber))) {
            long currentMax = 0L;
            for (int i = 0; i < sentTimes.size(); i++) {
                Long time = (Long) sentTimes.valueAt(i);
                if (time != null && time > currentMax) {
                    currentMax = time;
                }
            }
            if (currentMax != 0L && System.currentTimeMillis() - currentMax < 180000) {
                List list = getPendingChecks(senderNumber, smsBody);
                if (list != null && list.size() > 0) {
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener rl : (List<ResultListener>) resultListeners) {
                            rl.onSmsRecordsLoaded(senderNumber, smsBody, list);
                        }
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Drops subscriptions whose start is over 6 minutes (360,000 ms) old, clearing their keys and
     * setting status 4 when ranked. One still running blocks a new one: listeners are told and
     * true is returned.
     */
    @Override
    public boolean checkPendingBiz(String senderNumber, String smsNumber, String smsBody) {
        boolean blocked = false;

        for (int i = 0; i < handlingBizs.size(); i++) {
            final ContactInfo biz = (ContactInfo) handlingBizs.get(i);
            if (biz != null) {
                StringBuffer sb = new StringBuffer(biz.getUrl());
                sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
                String eKey = sb.toString();
                Long et = (Long) bizTaskTimes.get(eKey);
                long ets = System.currentTimeMillis() - et;
                if (ets > 6 * 60 * 1000) {
                    handlingBizs.remove(i);
                    bizTaskTimes.remove(eKey);
                    bizSenderKeys.remove(biz.getDescription());
                    bizSenderKeys.remove(biz.getWebsite());
                    if (biz.getRank() > 0) {
                        dataStore.updateBusinessStatus(biz.getRank(), 4);
                    }
                }
            }
        }
        if (handlingBizs.size() > 0) {
            blocked = true;
            ContactInfo bizTmp = (ContactInfo) handlingBizs.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onOrderResult(bizTmp, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + bizTmp.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
        return blocked;
    }

    /**
     * Categories 1, 2 and 3 pick the name keyword for WLAN, data and SMS; the first stored biz
     * whose name contains it and whose value is positive gives the fee. Any other category, no
     * stored list or no match returns 0.
     */
    @Override
    public double getFee(int category) {
        final Calendar now = Calendar.getInstance();
        final int year = now.get(Calendar.YEAR);
        final int month = now.get(Calendar.MONTH);
        final NoticeInfo bizInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ_LIST, imsi);
        JSONArray items = null;
        if (bizInfo != null) {
            if (bizInfo.getContent() != null) {
                final JSONObject jobj = jsonParser.parseValueAddedBiz(bizInfo.getContent());
                if (jobj != null) {
                    items = jobj.optJSONArray("bizs");
                }
            }
        }
        if (items != null && items.length() > 0) {
            String keyword = null;
            switch (category) {
                case 1:
                    keyword = "WLAN";
                    break;
                case 2:
                    keyword = "数据流量";
                    break;
                case 3:
                    keyword = "短信";
                    break;
            }
            if (keyword != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = null;
                    try {
                        item = items.getJSONObject(i);
                        if (item != null) {
                            String name = item.optString("name");
                            double price = item.optDouble("value");
                            if (name.indexOf(keyword) != -1) {
                                if (price > 0) {
                                    return price;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0.0d;
    }

    /**
     * Same order as queryBaseInfo: same-day cached error when validity exceeds 60000 ms, then this
     * month's stored notice if younger than validity or validity is 0, else the balance command.
     */
    @Override
    public void queryBalance(long validity, long delay) {
        boolean isReady = false;

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        boolean answered = false;
        if (validity > 60000) {
            answered = tryUseCachedResult(TYPE_BALANCE, year, month, day);
        }

        if (!answered) {
            final NoticeInfo bizInfo = dataStore.getMonthNotice(year, month, TYPE_BALANCE, imsi);
            if (bizInfo != null) {
                if (System.currentTimeMillis() - bizInfo.getReceiveTime().getTime() < validity || validity == 0L) {
                    final JSONObject jobj = jsonParser.parseBalance(bizInfo.getContent());
                    if (jobj != null) {
                        notifyBalance(jobj, bizInfo.getReceiveTime());
                        isReady = true;
                    }
                }
            }
            if (!isReady) {
                sendSms(serviceNumber, (String) queryCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, delay);
            }
        }
    }

    /**
     * An unsubscribe is dropped with status 4 when its start is over 11 minutes (660,000 ms) old
     * or its index was sent over 6 minutes ago. One still remaining blocks a new request:
     * listeners are told and true is returned.
     */
    @Override
    public boolean checkPendingUnsubscribe(String senderNumber) {
        boolean unsubscribing = false;

        for (int i = 0; i < unsubscribeBizs.size(); i++) {
            final ContactInfo biz = (ContactInfo) unsubscribeBizs.get(i);
            if (biz != null) {
                String key = biz.getTitle();
                Long st = (Long) unsubscribeStartTimes.get(key);
                boolean removable = false;
                if (st != null && System.currentTimeMillis() - st > 11 * 60 * 1000) {
                    removable = true;
                    unsubscribeStartTimes.remove(key);
                }
                Long et = (Long) unsubscribeCheckTimes.get(key);
                if (et != null && System.currentTimeMillis() - et > 6 * 60 * 1000) {
                    removable = true;
                    unsubscribeCheckTimes.remove(key);
                }
                if (removable) {
                    unsubscribeBizs.remove(i);
                    if (biz.getRank() > 0) {
                        dataStore.updateBusinessStatus(biz.getRank(), 4);
                    }
                }
            }
        }
        if (unsubscribeBizs.size() > 0) {
            unsubscribing = true;
            ContactInfo bizTmp = (ContactInfo) unsubscribeBizs.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onCancelResult(bizTmp, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + bizTmp.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
        return unsubscribing;
    }

    /**
     * The current month total, looked up like queryBalance; its reply is the bill reminder dated
     * today in handleSms.
     */
    @Override
    public void queryBill(long validity, long delay) {
        boolean isReady = false;

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        boolean answered = false;
        if (validity > 60000) {
            answered = tryUseCachedResult(TYPE_MONTH_BILL, year, month, day);
        }

        if (!answered) {
            NoticeInfo bizInfo = dataStore.getMonthNotice(year, month, TYPE_MONTH_BILL, imsi);
            if (bizInfo != null) {
                long td = System.currentTimeMillis() - bizInfo.getReceiveTime().getTime();
                if (td < validity || validity == 0L) {
                    JSONObject jobj = jsonParser.parseTotalConsumption(bizInfo.getContent());
                    if (jobj != null) {
                        notifyTotalBill(jobj, bizInfo.getReceiveTime());
                        isReady = true;
                    }
                }
            }
            if (!isReady) {
                sendSms(serviceNumber, (String) queryCodes.get(TYPE_MONTH_BILL), TYPE_MONTH_BILL, null, delay);
            }
        }
    }

    /**
     * Exchanges over 11 minutes old are dropped with status -2, their sender key removed too. One
     * still remaining blocks a new exchange and is reported to listeners.
     */
    @Override
    public boolean checkPendingExchange(String senderNumber) {
        boolean exchanging = false;

        if (exchangeItems.size() > 0) {
            for (int i = 0; i < exchangeItems.size(); i++) {
                PagedItem item = (PagedItem) exchangeItems.get(i);
                if (item != null) {
                    String key = item.getName();
                    Long st = (Long) exchangeTimes.get(key);
                    if (st != null && System.currentTimeMillis() - st > 11 * 60 * 1000) {
                        exchangeTimes.remove(key);
                        exchangeSenderKeys.remove(item.getSmsNumber());
                        exchangeItems.remove(i);
                        if (item.getRecordId() > 0) {
                            dataStore.updateExchangeStatus(item.getRecordId(), -2);
                        }
                    }
                }
            }
        }
        if (exchangeItems.size() > 0) {
            exchanging = true;
            PagedItem ei = (PagedItem) exchangeItems.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + ei.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
        return exchanging;
    }

    /**
     * No cached-error check here; the stored notice is used only when younger than validity, so a
     * validity of 0 always sends the package command.
     */
    @Override
    public void queryFreeUsage(long validity, long delay) {
        boolean isReady = false;

        Calendar now = Calendar.getInstance();
        final NoticeInfo bizInfo = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_PACKAGE, imsi);
        if (bizInfo != null) {
            long et = System.currentTimeMillis() - bizInfo.getReceiveTime().getTime();
            if (et < validity) {
                final JSONObject jobj = jsonParser.parsePackageUsage(bizInfo.getContent());
                if (jobj != null) {
                    notifyFlowDetail(jobj, bizInfo.getReceiveTime());
                    isReady = true;
                }
            }
        }
        if (!isReady) {
            sendSms(serviceNumber, (String) queryCodes.get(TYPE_PACKAGE), TYPE_PACKAGE, null, delay);
        }
    }

    /**
     * Looked up like queryFreeUsage. parseBizList gets a null sender, so a stored list never
     * triggers unsubscribe commands.
     */
    @Override
    public void queryBizList(long validity, long delay) {
        boolean isReady = false;

        Calendar now = Calendar.getInstance();
        final NoticeInfo info = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
        if (info != null) {
            long et = System.currentTimeMillis() - info.getReceiveTime().getTime();
            if (et < validity) {
                final JSONObject jobj = jsonParser.parseValueAddedBiz(info.getContent());
                if (jobj != null) {
                    parseBizList(null, jobj, info.getReceiveTime());
                    isReady = true;
                }
            }
        }
        if (!isReady) {
            sendSms(serviceNumber, (String) queryCodes.get(TYPE_BIZ_LIST), TYPE_BIZ_LIST, null, delay);
        }
    }

    /**
     * Changes over 11 minutes old are dropped with status -2; one still remaining blocks a new
     * change and is reported.
     */
    @Override
    public boolean checkPendingPackageChange(String senderNumber) {
        boolean changing = false;

        if (changePackageItems.size() > 0) {
            for (int i = 0; i < changePackageItems.size(); i++) {
                RecordInfo info = (RecordInfo) changePackageItems.get(i);
                if (info != null) {
                    String key = info.getTitle();
                    Long st = (Long) changePackageTimes.get(key);
                    if (st != null && System.currentTimeMillis() - st > 11 * 60 * 1000) {
                        changePackageTimes.remove(key);
                        changePackageItems.remove(i);
                        if (info.getRecordId() > 0) {
                            dataStore.updatePackageChangeStatus(info.getRecordId(), -2);
                        }
                    }
                }
            }
        }
        if (changePackageItems.size() > 0) {
            changing = true;
            RecordInfo cpi = (RecordInfo) changePackageItems.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener l : (List<ResultListener>) resultListeners) {
                    l.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + cpi.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
        return changing;
    }

    /**
     * Estimates this month's data left from the stored package reply, in MB, and local traffic
     * counters, in bytes, and returns top-up suggestions when the remainder is at or below the
     * alarm threshold. No stored package notice, or a remainder above the threshold, gives null.
     */
    @Override
    public List getFlowSuggestions() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        UsageStatistics stats = getMonthStatistics(year, month, true);
        long used = 0L;
        if (stats != null) {
            used = stats.getSentBytes() + stats.getReceivedBytes() + stats.getExtraBytes();
        }

        final NoticeInfo bizInfo = dataStore.getMonthNotice(year, month, TYPE_PACKAGE, imsi);
        if (bizInfo != null) {
            if (bizInfo.getContent() != null) {
                Map fi = parseFlowUsage(bizInfo.getContent());
                double total = (Double) fi.get("total");
                double usedInfo = (Double) fi.get("use");
                double totalTd = (Double) fi.get("totalTd");
                double useTd = (Double) fi.get("useTd");

                // If local counters exceed the carrier's used figure by more than 8 MB (8,388,608
                // bytes), used is rebuilt as the carrier figure plus traffic counted since the
                // notice's day and hour plus the free quota.
                long remained = used - (long) (1024.0d * usedInfo * 1024.0d);
                if (remained > 8 * 1024 * 1024) {
                    cal.setTime(bizInfo.getReceiveTime());
                    UsageStatistics recordTmp = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                    if (recordTmp != null) {
                        stats = recordTmp;
                        stats.setExtraBytes(getFreeQuota(year, month, 0));
                        used = (long) (usedInfo * 1024L * 1024L) + stats.getSentBytes() + stats.getReceivedBytes() + stats.getExtraBytes();
                    }
                }

                // Night and td use are kept out of the general allowance, so they are subtracted
                // from used after converting MB to bytes.
                double usedNight = (Double) fi.get("useNight");
                if (usedNight > 0d) {
                    used = used - (long) (1024.0d * usedNight * 1024.0d);
                }
                if (useTd > 0d) {
                    used = used - (long) (1024.0d * useTd * 1024.0d);
                }
                // For a "随意玩" package, traffic on the notice's day between hours 23 and 7, as
                // passed to getUsageBetweenHours, is taken out of used.
                if (bizInfo.getContent().indexOf("随意玩") != -1) {
                    Calendar bizCal = Calendar.getInstance();
                    bizCal.setTime(bizInfo.getReceiveTime());
                    int bYear = bizCal.get(Calendar.YEAR);
                    int bMonth = bizCal.get(Calendar.MONTH);
                    int bDay = bizCal.get(Calendar.DAY_OF_MONTH);

                    UsageStatistics drecord = dataStore.getUsageBetweenHours(imsi, bYear, bMonth, bDay, 23, 7);
                    if (drecord != null) {
                        long douse = (drecord.getSentBytes() + drecord.getReceivedBytes());
                        used -= douse;
                    }
                }

                // Top-up packs opened since the notice raise total: "2元" adds 30 × 512 / 1024 = 15
                // MB, "5元" 30 MB, "10元" 100 MB and "50元" 600 MB.
                List infos = dataStore.getOpenedBusinessesSince(imsi, bizInfo.getReceiveTime());
                Iterator iter = infos.iterator();
                while (iter.hasNext()) {
                    Map item = (Map) iter.next();
                    String itemName = (String) item.get("name");
                    if (itemName != null) {
                        if (itemName.indexOf("2元") != -1 && itemName.indexOf("加油包") != -1) {
                            total += 30 * 512 / 1024.0d;
                        } else if (itemName.indexOf("5元") != -1 && itemName.indexOf("加油包") != -1) {
                            total += 60 * 512 / 1024.0d;
                        } else if (itemName.indexOf("10元") != -1 && itemName.indexOf("加油包") != -1) {
                            total += 200 * 512 / 1024.0d;
                        } else if (itemName.indexOf("50元") != -1 && itemName.indexOf("加油包") != -1) {
                            total += 1200 * 512 / 1024.0d;
                        }
                    }
                }

                final ScheduleItem alarm = loadNetSettings();
                // Example: total 500 MB and used 495 × 1024 × 1024 bytes leave 5 MB; with a
                // threshold of 10 suggestions are built.
                if (total - used / 1024.0d / 1024.0d <= alarm.getThreshold()) {
                    List statsList = null;
                    // Without a td allowance the result is either one default top-up pack or the
                    // configured recommendations, marked priority 1 and total 2.
                    if (totalTd == 0) {
                        statsList = new ArrayList();
                        final List subscribes = alarm.getRecommendations();
                        if (subscribes == null || subscribes.size() == 0) {
                            final ContactInfo biz = new ContactInfo();
                            biz.setName("net");
                            biz.setDescription("10086");

                            // After the 15th the smaller 2元 pack ("G2") is proposed, before it the
                            // 10元 pack ("JY10"); setRegion holds the success phrase handleBizReply
                            // matches and setDescription the sender prefix matchesBizSender
                            // accepts.
                            if (day > 15) {
                                biz.setUrl("G2");
                                biz.setTitle("2元流量加油包");

                                biz.setRegion("成功订购2元15M流量加油包");
                                biz.setImagePath("流量已不足，建议开通2元流量加油包\n超流量费15元，优化后可省13元。");
                                biz.setContent("您目前的流量剩余已不足，建议您立即开通2元流量加油包，包含15M流量，开通后使用移动数据流量本月最高可节省13元流量费。");
                            } else {
                                biz.setUrl("JY10");
                                biz.setTitle("10元流量加油包");

                                biz.setRegion("成功订购10元100M流量加油包");
                                biz.setImagePath("流量已不足，建议开通10元流量加油包\n超流量费100元，优化后可省90元。");
                                biz.setContent("您目前的流量剩余已不足，建议您立即开通10元流量加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
                            }
                            statsList.add(biz);
                        } else {
                            Iterator si = subscribes.iterator();
                            while (si.hasNext()) {
                                ContactInfo biz = (ContactInfo) si.next();
                                biz.setPriority(1);
                                biz.setTotal(2);
                                statsList.add(biz);
                            }
                        }
                        return statsList;
                    } else {
                        // With a td allowance the check is repeated on the carrier figures alone:
                        // total minus use excluding night and td. Only at or below the threshold
                        // is a list returned; otherwise the method falls through to null.
                        double remaining = total - (usedInfo - usedNight - useTd);
                        if (remaining <= alarm.getThreshold()) {
                            statsList = new ArrayList();
                            double tRemaining = totalTd - useTd;
                            cal.setTime(bizInfo.getReceiveTime());
                            UsageStatistics trecord = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                            double tUsed = 0d;
                            if (trecord != null) {
                                // Local traffic since the notice becomes whole MB by integer
                                // division, e.g. 5,500,000 bytes give 5.
                                tUsed = (trecord.getSentBytes() + trecord.getReceivedBytes()) / 1024L / 1024L;
                            }
                            final List subscribes = alarm.getRecommendations();
                            ContactInfo rec = null;
                            if (subscribes == null || subscribes.size() == 0) {
                                rec = new ContactInfo();
                                rec.setName("net");
                                rec.setDescription("10086");

                                if (day > 15) {
                                    rec.setUrl("G2");
                                    rec.setTitle("2元流量加油包");

                                    rec.setRegion("成功订购2元15M流量加油包");
                                    rec.setImagePath("流量已不足，建议开通2元流量加油包\n超流量费15元，优化后可省13元。");
                                    rec.setContent("您目前的流量剩余已不足，建议您立即开通2元流量加油包，包含15M流量，开通后使用移动数据流量本月最高可节省13元流量费。");
                                } else {
                                    rec.setUrl("JY10");
                                    rec.setTitle("10元流量加油包");

                                    rec.setRegion("成功订购10元100M流量加油包");
                                    rec.setImagePath("流量已不足，建议开通10元流量加油包\n超流量费100元，优化后可省90元。");
                                    rec.setContent("您目前的流量剩余已不足，建议您立即开通10元流量加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
                                }
                            }

                            // When td data is also low, only configured recommendations are
                            // listed, with their all-low texts when both are set; with none
                            // configured the list stays empty. Otherwise the default pack gets the
                            // normal-low text, or configured ones their normal-low texts.
                            if (tRemaining - tUsed <= alarm.getThreshold()) {
                                if (subscribes != null && subscribes.size() > 0) {
                                    Iterator si = subscribes.iterator();
                                    while (si.hasNext()) {
                                        ContactInfo biz = (ContactInfo) si.next();
                                        if (!DownloadUtils.isEmpty(biz.getAllLowTip()) && !DownloadUtils.isEmpty(biz.getAllLowDetail())) {
                                            biz.setImagePath(biz.getAllLowTip());
                                            biz.setContent(biz.getAllLowDetail());
                                        }
                                        biz.setPriority(1);
                                        biz.setTotal(2);
                                        statsList.add(biz);
                                    }
                                }
                            } else {
                                if (rec != null) {
                                    if (day > 15) {
                                        rec.setImagePath("普通流量已不足9M，建议开通2元叠加包\n优化后可省13元。");
                                        rec.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通2元流量叠加包，包含15M流量，开通后使用移动数据流量本月最高可节省13元流量费。");
                                        statsList.add(rec);
                                    } else {
                                        rec.setImagePath("普通流量已不足9M，建议开通10元叠加包\n优化后可省90元。");
                                        rec.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量叠加包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
                                        statsList.add(rec);
                                    }
                                } else {
                                    Iterator si = subscribes.iterator();
                                    while (si.hasNext()) {
                                        ContactInfo biz = (ContactInfo) si.next();
                                        if (!DownloadUtils.isEmpty(biz.getNormalLowTip()) && !DownloadUtils.isEmpty(biz.getNormalLowDetail())) {
                                            biz.setImagePath(biz.getNormalLowTip());
                                            biz.setContent(biz.getNormalLowDetail());
                                        }
                                        biz.setPriority(1);
                                        biz.setTotal(2);
                                        statsList.add(biz);
                                    }
                                }
                            }
                            return statsList;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Points come from this month's stored notice when younger than validity or validity is 0,
     * else the points command is sent.
     */
    @Override
    public void queryIntegral(long validity, long delay) {
        boolean isReady = false;

        Calendar now = Calendar.getInstance();
        final NoticeInfo bizInfo = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_POINTS, imsi);
        if (bizInfo != null) {
            long et = System.currentTimeMillis() - bizInfo.getReceiveTime().getTime();
            if (et < validity || validity == 0L) {
                final JSONObject jobj = jsonParser.parseScore(bizInfo.getContent());
                if (jobj != null) {
                    notifyScore(jobj, bizInfo.getReceiveTime());
                    isReady = true;
                }
            }
        }
        if (!isReady) {
            sendSms(serviceNumber, (String) queryCodes.get(TYPE_POINTS), TYPE_POINTS, null, delay);
        }
    }

    /**
     * Accepts only 11-character numbers starting with 13 and any digit, 15 and a digit other than
     * 4, or 18 and 0 or 5 to 9, followed by eight digits.
     */
    @Override
    public boolean isMobileNumber(String phoneNumber) {
        boolean allowed = false;
        if (phoneNumber != null) {
            if (phoneNumber.length() == 11) {
                allowed = DownloadUtils.containsMatch(phoneNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
            }
        }
        return allowed;
    }

    /**
     * Starts a new optimize run only when none is in progress, i.e. no steps are left. In every
     * case it re-arms a 10-minute (600,000 ms) HealthCheckTimeoutTask4.
     */
    @Override
    public void startOptimize() {
        if (optimizeSteps.size() == 0) {
            // Steps come from optimizeTypes; -1 starts the first step without deleting one.
            for (int type : optimizeTypes) {
                optimizeSteps.put(type, type);
            }
            optimizing = true;
            runOptimizeStep(-1);
        }
        if (optimizeTask != null) {
            optimizeTask.cancel();
            // purge removes the cancelled task from the timer's queue.
            timer.purge();
        }
        optimizeTask = new HealthCheckTimeoutTask4(this);
        timer.schedule(optimizeTask, 10 * 60 * 1000);
    }

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

    /**
     * Names from this month's stored biz list, trimmed and without asterisks, skipping empty ones.
     * The try encloses the whole loop, so a JSONException stops collection and returns the names
     * read so far.
     */
    @Override
    public List getOpenedBizNames() {
        List list = new ArrayList();
        final Calendar now = Calendar.getInstance();
        final NoticeInfo bizInfo = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
        if (bizInfo != null) {
            final JSONObject jobj = jsonParser.parseValueAddedBiz(bizInfo.getContent());
            if (jobj != null) {
                JSONArray items = jobj.optJSONArray("bizs");
                if (items != null && items.length() > 0) {
                    try {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item != null) {
                                String name = item.optString("name");
                                if (!DownloadUtils.isEmpty(name)) {
                                    list.add(name.trim().replace("*", ""));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * For a package change the name's start time and the item are removed; types other than the
     * biz list and package change are ignored.
     */
    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == TYPE_BIZ_LIST) {
            // The list ends with the parts that came in time.
            pendingBillText = null;
        } else if (type == TYPE_CHANGE_PACKAGE) {
            changePackageTimes.remove(key);
            changePackageItems.remove(item);
        }
    }
}

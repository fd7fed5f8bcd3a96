/*
 * Queries a mobile account and handles service requests by exchanging text messages with the
 * carrier's service numbers. Each parsed reply is stored in the data store and pushed to
 * registered listeners. Query methods first try a recent stored notice or a replayable cached busy
 * reply, and only otherwise send a command code. handleSms routes each incoming message by sender
 * and keywords to the pending query or request type, parses it through ResponseParser2, saves it
 * and dispatches it. Orders, unsubscribes, point exchanges and package changes each keep a
 * one-item task list plus timestamp maps, and the checkPending methods expire stale entries. An
 * optimization run chains four queries one after another, then starts a separate worker.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnovia.MainActivity;
import com.ixrara.ixnovia.bill.parser.ResponseParser2;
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
 * Query and request types are small ints, from 0 for base info to 10 for a package change. They
 * are the keys of smsCodes and of the base class's checkStartTimes and pendingPayloads. Only
 * handleOrderResult and subscribeBiz are synchronized.
 */
public class CheckSmsGxImpl extends BaseSmsChecker {
    private final String providerCode = "gx";
    private final String carrierName = "广西移动";
    private final String serviceNumber = "10086";
    /**
     * Holds the command text sent for each query type 0–6, filled in initCollections. Types 1 and
     * 3 share one code; type 3 also appends "#" plus a year and a two-digit month.
     */
    private SparseArray smsCodes;
    /**
     * Maps an unsubscribe title to the time unsubscribeBiz started it. handleBizInfo removes it
     * once the service-list reply names the title; otherwise checkPendingUnsubscribe expires it
     * after 660000 ms (11 minutes).
     */
    Map pendingUnsubTimes;
    /**
     * Maps an unsubscribe title to the time handleBizInfo sent the index reply. It expires after
     * 360000 ms (6 minutes) in checkPendingUnsubscribe, or is removed when handleUnsubscribeResult
     * reads an outcome.
     */
    Map unsubDoneTimes;
    /**
     * Maps the running exchange's item name to its start time. checkPendingExchange drops the task
     * once it is older than 660000 ms.
     */
    Map exchangeTimes;
    /**
     * Maps the running exchange's destination number to its start time. matchesExchangeNumber uses
     * these keys as sender prefixes, which is how replies from that number get past the sender
     * gate in handleSms.
     */
    Map exchangeNumbers;
    /**
     * Maps the order key to the order's start time; the key is url, description and title joined
     * by "_". The same time is the key of the order's timeout task in pendingMap, which is how
     * removeBizTask finds and cancels it.
     */
    Map bizTaskTimes;
    /**
     * Holds the sender prefixes accepted for the running order: its description and an optional
     * website. Every path that ends an order clears the whole map, since only one order runs at a
     * time.
     */
    private Map bizPrefixTimes;
    /**
     * Holds at most one pending order. subscribeBiz adds only when the list is empty, and every
     * handler reads element 0.
     */
    List orderTasks;
    /**
     * Holds the pending unsubscribe as a ContactInfo built from its title. unsubscribeBiz adds
     * only when the list is empty.
     */
    List unsubscribeTasks;
    /**
     * Holds the pending point exchange. exchangeIntegral adds only when the list is empty.
     */
    List exchangeTasks;
    /**
     * Holds batches of multi-month bill requests. handleSms works only on the batch at index 0.
     * handleMonthlyBill deletes a batch by a key built from its first month and its size.
     */
    private SparseArray monthBillLists;
    /**
     * Holds the optimization steps still to run. SparseIntArray keeps keys sorted ascending, so
     * runOptimizeStep always takes the smallest remaining type next.
     */
    SparseIntArray optimizeSteps;
    /**
     * Lists the types startOptimize queues. The array order does not set the run order, because
     * the sorted keys of optimizeSteps do.
     */
    private int[] optimizeTypes;
    /**
     * Is true from the moment startOptimize seeds the steps until runOptimizeStep finishes them or
     * stopOptimize clears them. handleSms and queryBaseInfo advance the sequence only while it is
     * set.
     */
    boolean optimizing;
    /**
     * Is the timer task startOptimize schedules for 600000 ms (10 minutes). Each call cancels and
     * replaces it.
     */
    private TimerTask optimizeTask;
    /**
     * Holds at most one pending package change, added by changePackage.
     */
    List changeTasks;
    /**
     * Maps a package title to the start time of its change. checkPendingPackageChange expires it
     * after 660000 ms.
     */
    Map changeTimes;
    /**
     * Holds, per query type, a cached busy reply in the form
     * "<year><month><day>#x<millis>#x<body>". replayCachedResult hands it back for up to three
     * hours after it was cached.
     */
    private SparseArray pendingResults;
    private ResponseParser2 responseParser;
    /**
     * Names the type numbers. The rest of the class uses the literal numbers, so these values must
     * stay equal to them. Only dropRequest compares against the constants.
     */
    public final int TYPE_BASIC_INFO = 0;
    public final int TYPE_MONTH_USAGE = 1;
    public final int TYPE_MONTH_CHARGE = 2;
    public final int TYPE_BILL_DETAIL = 3;
    public final int TYPE_PACKAGE_REMAIN = 4;
    public final int TYPE_BIZ_LIST = 5;
    public final int TYPE_SCORE = 6;
    public final int TYPE_UNSUBSCRIBE = 7;
    public final int TYPE_EXCHANGE = 8;
    public final int TYPE_BIZ_REMOVE = 9;
    public final int TYPE_CHANGE_PACKAGE = 10;

    public CheckSmsGxImpl(Context context) {
        super(context);
        this.unsubscribeTasks = null;
        this.orderTasks = null;
        // Sets the optimization step types to base info, current bill, package remainder and
        // service list.
        this.optimizeTypes = new int[]{0, 2, 4, 5};
        this.optimizeTask = null;
        this.responseParser = new ResponseParser2();
        // Must come after the assignments above, because it creates every list and map that the
        // handlers read, including the task lists that were just set to null.
        this.initCollections();
    }

    @Override
    public int getNumberType(final int type, final String status, final int n2, final String s) {
        // Returns 1 unless a rule below changes it; 2 means a mismatch and 0 an unrecognised
        // status.
        int n3 = 1;
        // With a positive type, the two codes are compared. Equal codes keep 1, and so do two
        // codes that both lie in the set 218, 222, 223, 224, 231. For example, type 222 with n2
        // 231 gives 1, while type 222 with n2 100 gives 2.
        if (type > 0) {
            if (type != n2 && ((n2 != 218 && n2 != 222 && n2 != 223 && n2 != 224 && n2 != 231) || (type != 218 && type != 222 && type != 223 && type != 224 && type != 231))) {
                n3 = 2;
            }
        } else if (status.startsWith("0")) {
            // Requires a status of at least four characters here, since the first four are always
            // taken.
            final String substring = status.substring(0, 4);
            // Keeps 1 only if n2 is in the five-value set and the prefix is 0770, 0771, 0777 or
            // 0779. For example, "07711234567" with n2 218 gives 1, and the same status with n2
            // 100 gives 2.
            if ((n2 != 218 && n2 != 222 && n2 != 223 && n2 != 224 && n2 != 231) || (!substring.equals("0770") && !substring.equals("0771") && !substring.equals("0777") && !substring.equals("0779"))) {
                n3 = 2;
            }
        } else if (status.length() != 7 && !status.equals("12580")) {
            n3 = 0;
        }
        return n3;
    }

    @Override
    public String getProvinceCode() {
        return "gx";
    }

    /**
     * Ends the running order. It rebuilds the key subscribeBiz used, cancels the timeout via
     * removeBizTask, clears the order maps, stores status n and tells listeners with title s, text
     * s2 and flag b. Callers must remove the task from orderTasks themselves before calling.
     */
    void removeTaskAndBizMap(final ContactInfo contactInfo, final String s, final String s2, final int n, final boolean b, final int n2) {
        if (contactInfo != null) {
            final StringBuffer sb = new StringBuffer(contactInfo.getUrl());
            sb.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
            final String string = sb.toString();
            Log.d("CheckSmsGxImpl", "removeTaskAndBizMap,key=" + string);
            this.removeBizTask(string, n2);
            this.bizTaskTimes.remove(string);
            // Clears the whole prefix map, not just this order's entries, because it only ever
            // holds prefixes of the single running order.
            this.bizPrefixTimes.clear();
            // Rank holds the record id returned by insertBusinessRecord. Zero or less means no
            // record exists, so neither the status update nor the report thread runs.
            if (contactInfo.getRank() > 0) {
                this.dataStore.updateBusinessStatus(contactInfo.getRank(), n);
                if (contactInfo.getDuration() > 0) {
                    // Starts the status report thread only when the record also has a positive
                    // duration.
                    new ReportStatusThread(this, contactInfo, n).start();
                }
            }
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                final Iterator<ResultListener> iterator = this.resultListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onOrderResult(contactInfo, s, s2, b);
                }
            }
        }
    }

    private void removeBizTask(final String s, final int n) {
        // Reads the order's start time, which is also its pendingMap key. It cancels that timeout
        // task and stores status 9 with n on the task record. An unknown key does nothing.
        final Long n2 = (Long) this.bizTaskTimes.get(s);
        if (n2 != null) {
            Log.d("CheckSmsGxImpl", "removeBizTask,key=" + s + ",exitTime=" + n2);
            final TimerTask timerTask = (TimerTask) this.pendingMap.get(n2);
            if (timerTask != null) {
                timerTask.cancel();
            }
            this.dataStore.updateTaskStatus(n2.longValue(), 9, n);
        }
    }

    private void handleBizInfo(final String s, final JSONObject jsonObject, final Date date) {
        final ArrayList<ResultHolder> list = new ArrayList<ResultHolder>();
        // Reads "total" and "free", which default to 0 when absent and go straight to listeners.
        final int optInt = jsonObject.optInt("total");
        final int optInt2 = jsonObject.optInt("free");
        final JSONArray optJSONArray = jsonObject.optJSONArray("bizs");
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); ++i) {
                try {
                    final JSONObject jsonObject2 = optJSONArray.getJSONObject(i);
                    final ResultHolder e = new ResultHolder();
                    // Reads the index; a value of 0 or a missing index means the service cannot be
                    // targeted by an index reply, so it never triggers an unsubscribe.
                    final int optInt3 = jsonObject2.optInt("index", 0);
                    e.setName(jsonObject2.optString("name"));
                    e.setValue(Double.valueOf(jsonObject2.optDouble("value", 0.0)));
                    list.add(e);
                    // s is null when the list comes from a stored notice via queryBizList.
                    // Replaying stored data therefore never sends an unsubscribe message.
                    if (s != null && this.unsubscribeTasks.size() > 0 && optInt3 > 0) {
                        for (int j = 0; j < this.unsubscribeTasks.size(); ++j) {
                            final ContactInfo contactInfo = (ContactInfo) this.unsubscribeTasks.get(j);
                            if (contactInfo != null) {
                                // Compares names with every "*" removed on both sides, so title
                                // "AB*C" matches a reported "ABC". The holder passed to listeners
                                // also keeps the stripped name.
                                final String replace = contactInfo.getTitle().replace("*", "");
                                if (e.getName() != null) {
                                    e.setName(e.getName().replace("*", ""));
                                }
                                if (replace.equals(e.getName())) {
                                    // Moves the title from the pending map to the done map. From
                                    // now on checkPendingUnsubscribe applies the 360000 ms limit
                                    // counted from this moment, instead of 660000 ms counted from
                                    // the start.
                                    this.pendingUnsubTimes.remove(contactInfo.getTitle());
                                    this.unsubDoneTimes.put(contactInfo.getTitle(), System.currentTimeMillis());
                                    // Stores a new business record with priority 2 and keeps its
                                    // id as rank, so the later result updates this record.
                                    contactInfo.setRank(this.dataStore.insertBusinessRecord(this.deviceId, this.imsi, contactInfo.getTitle(), contactInfo.getLevel(), 2, -1, -1, -1));
                                    // Replies to the same sender with the service's index as the
                                    // message text, registered as type 7 with a 300000 ms timeout.
                                    // handleUnsubscribeResult then reads the outcome.
                                    this.sendSmsWithTask(s, Integer.toString(optInt3), 7, null, new CancelServiceRecordTimeoutTask(this, 7, replace), 300000L);
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            // When the reply has no "bizs" array at all, both unsubscribe timestamp maps are
            // emptied, but unsubscribeTasks is left as it is.
            if (!this.pendingUnsubTimes.isEmpty()) {
                this.pendingUnsubTimes.clear();
            }
            if (!this.unsubDoneTimes.isEmpty()) {
                this.unsubDoneTimes.clear();
            }
        }
        final ArrayList<Map<String, String>> list2 = new ArrayList<Map<String, String>>();
        final ArrayList<Map<String, String>> list3 = new ArrayList<Map<String, String>>();
        this.fillBizDiff(list, list2, list3);
        // Iterates resultListeners without a null check, so the list must exist whenever a service
        // list is handled.
        for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
            resultListener.onCallUsageUpdated(optInt, optInt2, list, date, list2, list3);
        }
    }

    private void handleMonthlyBill(final List list, final Date date) {
        // Runs only for a non-empty batch with listeners attached. list2 gets one entry per item
        // name, averaged over the months. sparseArray maps a per-month key to that month's own
        // items.
        if (list != null && list.size() > 0 && this.resultListeners != null && this.resultListeners.size() > 0) {
            final ArrayList<ResultHolder> list2 = new ArrayList<ResultHolder>();
            final HashMap<String, ResultHolder> hashMap = new HashMap<String, ResultHolder>();
            final SparseArray sparseArray = new SparseArray();
            for (final ApiResponse apiResponse : (List<ApiResponse>) list) {
                final JSONObject jsonObject = (JSONObject)apiResponse.getBill();
                if (jsonObject != null) {
                    final ArrayList<ResultHolder> list3 = new ArrayList<ResultHolder>();
                    final ResultHolder e = new ResultHolder();
                    // Each month's first entry is its total under a fixed name, so the totals are
                    // summed and averaged just like the items.
                    e.setName("\u6708\u603b\u6d88\u8d39");
                    e.setValue(Double.valueOf(jsonObject.optDouble("total")));
                    list3.add(e);
                    // The first occurrence of a name creates a separate accumulator holder, so the
                    // month's own entry in list3 keeps its unsummed value.
                    final ResultHolder resultHolder = hashMap.get(e.getName());
                    if (resultHolder == null) {
                        final ResultHolder resultHolder2 = new ResultHolder();
                        resultHolder2.setName(e.getName());
                        resultHolder2.setValue((Object)e.getValue());
                        list2.add(resultHolder2);
                        hashMap.put(e.getName(), resultHolder2);
                    }
                    else {
                        resultHolder.setValue(Double.valueOf(((Double) resultHolder.getValue()).doubleValue() + ((Double) e.getValue()).doubleValue()));
                    }
                    final JSONArray optJSONArray = jsonObject.optJSONArray("items");
                    if (optJSONArray != null && optJSONArray.length() > 0) {
                        for (int i = 0; i < optJSONArray.length(); ++i) {
                            try {
                                final JSONObject jsonObject2 = optJSONArray.getJSONObject(i);
                                final ResultHolder e2 = new ResultHolder();
                                e2.setName(jsonObject2.optString("name"));
                                e2.setValue(Double.valueOf(jsonObject2.optDouble("value", 0.0)));
                                list3.add(e2);
                                final ResultHolder resultHolder3 = hashMap.get(e2.getName());
                                if (resultHolder3 == null) {
                                    final ResultHolder resultHolder4 = new ResultHolder();
                                    resultHolder4.setName(e2.getName());
                                    resultHolder4.setValue((Object)e2.getValue());
                                    list2.add(resultHolder4);
                                    hashMap.put(e2.getName(), resultHolder4);
                                }
                                else {
                                    resultHolder3.setValue(Double.valueOf(((Double) resultHolder3.getValue()).doubleValue() + ((Double) e2.getValue()).doubleValue()));
                                }
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    final StringBuilder sb = new StringBuilder();
                    sb.append(apiResponse.getYear()).append(apiResponse.getMonth());
                    // Uses as key the year digits followed by the 0-based month index without
                    // padding; month index 1 and index 11 of the same year give keys ending in 1
                    // and 11.
                    sparseArray.put(DownloadUtils.toInt(sb.toString()), list3);
                }
            }
            // Average each item over the months that returned data
            final DecimalFormat decimalFormat = new DecimalFormat("0.00");
            for (final ResultHolder resultHolder5 : list2) {
                if (resultHolder5.getValue() == null) {
                    continue;
                }
                // Divides each sum by sparseArray.size(), the number of months that carried a bill
                // object, then rounds to two decimals via format and parse. For example, totals
                // 30, 40 and 50.5 over three months give 120.5 / 3 = 40.17.
                resultHolder5.setValue(Double.valueOf(DownloadUtils.toDouble(decimalFormat.format(((Double) resultHolder5.getValue()).doubleValue() / sparseArray.size()))));
            }
            final StringBuilder sb2 = new StringBuilder();
            // Builds the batch key from the first month's year and month index plus the batch
            // size. Month index 4 with three months gives the year digits followed by 43. The
            // batch is removed under this key before listeners hear the result.
            sb2.append(((ApiResponse)list.get(0)).getYear()).append(((ApiResponse)list.get(0)).getMonth()).append(list.size());
            final int int1 = Integer.parseInt(sb2.toString());
            this.monthBillLists.delete(int1);
            for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                resultListener.onTariffUpdated(((ApiResponse)list.get(0)).getYear(), ((ApiResponse)list.get(0)).getMonth(), list.size(), list2, sparseArray, date);
            }
        }
    }

    // Compares the reported services with the stored list: list2 gets dropped ones, list3 new ones
    private void fillBizDiff(final List list, final List list2, final List list3) {
        // Uses the current month's stored service list (notice type 5) as the baseline; get(1) and
        // get(2) are YEAR and the 0-based MONTH. Without a stored notice, or if it fails to parse,
        // list2 and list3 stay empty.
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 5, this.imsi);
        if (queryNotice != null) {
            final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(queryNotice.getContent());
            if (valueAddedServices != null) {
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                final JSONArray optJSONArray = valueAddedServices.optJSONArray("bizs");
                if (optJSONArray != null && optJSONArray.length() > 0) {
                    for (int i = 0; i < optJSONArray.length(); ++i) {
                        try {
                            final JSONObject jsonObject = optJSONArray.getJSONObject(i);
                            // Keys the baseline by name, so duplicate names collapse to the last
                            // value seen.
                            hashMap.put(jsonObject.optString("name"), jsonObject.optString("value"));
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                final HashMap<String, String> hashMap2 = new HashMap<String, String>();
                if (list != null && list.size() > 0) {
                    final Iterator<Object> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final ResultHolder resultHolder = (ResultHolder)iterator.next();
                        final String name = resultHolder.getName();
                        if (name != null) {
                            // Stores the value as a string, so a null value becomes "null".
                            hashMap2.put(name, "" + resultHolder.getValue());
                            if (hashMap.get(name) == null) {
                                // Marks a name missing from the baseline as new directly on the
                                // holder, so listeners see the flag in the same list they receive.
                                resultHolder.setFlag(Boolean.valueOf(true));
                                final HashMap<String, String> hashMap3 = new HashMap<String, String>();
                                hashMap3.put(name, hashMap2.get(name));
                                list3.add(hashMap3);
                            }
                        }
                    }
                }
                // Reports each baseline name absent from the new list as dropped, together with
                // its old value.
                for (final String s : hashMap.keySet()) {
                    if (hashMap2.get(s) == null) {
                        final HashMap<String, String> hashMap4 = new HashMap<String, String>();
                        hashMap4.put(s, hashMap.get(s));
                        list2.add(hashMap4);
                    }
                }
            }
        }
    }

    private void dispatchBaseInfo(final JSONObject jsonObject, final Date date) {
        // Sends a fixed carrier label plus three fields to each listener. Missing fields arrive as
        // empty strings, which optString returns by default.
        if (jsonObject != null && this.resultListeners != null && this.resultListeners.size() > 0) {
            final Iterator<ResultListener> iterator = this.resultListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onBizUpdated("\u5e7f\u897f\u79fb\u52a8", jsonObject.optString("baseName"), jsonObject.optString("tariffName"), jsonObject.optString("tariffInfo"), date);
            }
        }
    }

    private boolean handleChangeResult(final String s, final String s2, final long n, final int n2) {
        // Looks only at the first change task. It returns false when nothing matches, so handleSms
        // reports the message as unhandled.
        if (this.changeTasks != null && this.changeTasks.size() > 0) {
            final Iterator<Object> iterator = this.changeTasks.iterator();
            if (iterator.hasNext()) {
                final RecordInfo recordInfo = (RecordInfo)iterator.next();
                // Returns false at once for this keyword, leaving the task, its timestamp and its
                // timeout in place.
                if (s2.indexOf("\u91cd\u590d\u5f00\u901a") != -1) {
                    return false;
                }
                // Handles a confirmation prompt by choosing the reply token from the keywords,
                // with a default token when neither reply form appears. It swaps the current
                // timeout for a new 300000 ms one attached to the reply. The task stays queued for
                // the final result.
                if (s2.indexOf("\u60a8\u5c06\u8ba2\u8d2d") != -1 || s2.indexOf("\u786e\u8ba4\u529e\u7406") != -1) {
                    String s3 = "\u662f";
                    if (s2.indexOf("\u56de\u590d\u201c1\u201d") != -1) {
                        s3 = "1";
                    }
                    else if (s2.indexOf("\u56de\u590d\u201c\u662f\u201d") != -1) {
                        s3 = "\u662f";
                    }
                    this.checkStartTimes.delete(10);
                    this.removeTask(n, n2);
                    this.sendSmsWithTask(s, s3, 10, null, new ChangeTariffRecordTimeoutTask2(this, 10, recordInfo), 300000L);
                    return true;
                }
                // Handles this group by storing status 0 and reporting success to listeners. Every
                // ending branch removes the task and its timestamp and deletes pending type 10, so
                // later messages are no longer routed here.
                if ((s2.indexOf("\u6210\u529f\u8ba2\u8d2d") != -1 && s2.indexOf("\u6b21\u6708\u751f\u6548") != -1) || s2.indexOf("\u53d7\u7406\u6210\u529f") != -1 || s2.indexOf("00\u65f600\u520600\u79d2\u5f00\u59cb\u751f\u6548") != -1) {
                    iterator.remove();
                    this.checkStartTimes.delete(10);
                    this.changeTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0) {
                        this.dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 0);
                    }
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                            resultListener.onSmsSent("\u529e\u7406\u7ed3\u679c", s2, true);
                        }
                    }
                    this.removeTask(n, n2);
                    return true;
                }
                // Handles this group by storing status 4 while still reporting true to listeners.
                if (s2.indexOf("\u60a8\u8981\u529e\u7406\u7684\u65b0\u8d44\u8d39") != -1 || s2.indexOf("\u53d7\u7406\u8fc7\u4e14\u5c1a\u672a\u751f\u6548") != -1 || s2.indexOf("\u4e0d\u80fd\u518d\u6b21\u53d7\u7406") != -1) {
                    iterator.remove();
                    this.checkStartTimes.delete(10);
                    this.changeTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0) {
                        this.dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 4);
                    }
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener2 : (List<ResultListener>) this.resultListeners) {
                            resultListener2.onSmsSent("\u529e\u7406\u7ed3\u679c", s2, true);
                        }
                    }
                    this.removeTask(n, n2);
                    return true;
                }
                // Handles this group by storing status 3 and reporting false.
                if (s2.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u7cfb\u7edf\u5fd9\uff0c") != -1) {
                    iterator.remove();
                    this.checkStartTimes.delete(10);
                    this.changeTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0) {
                        this.dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 3);
                    }
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener3 : (List<ResultListener>) this.resultListeners) {
                            resultListener3.onSmsSent("\u529e\u7406\u7ed3\u679c", s2, false);
                        }
                    }
                    this.removeTask(n, n2);
                    return true;
                }
            }
        }
        return false;
    }

    private void dispatchConsumption(final JSONObject jsonObject, final Date date) {
        // Keeps item values as strings. "use" and "balance" arrive as NaN when absent, since
        // optDouble returns NaN for a missing key.
        if (jsonObject != null && this.resultListeners != null && this.resultListeners.size() > 0) {
            final ArrayList<ResultHolder> list = new ArrayList<ResultHolder>();
            final JSONArray optJSONArray = jsonObject.optJSONArray("items");
            if (optJSONArray != null && optJSONArray.length() > 0) {
                for (int i = 0; i < optJSONArray.length(); ++i) {
                    try {
                        final JSONObject jsonObject2 = optJSONArray.getJSONObject(i);
                        final ResultHolder e = new ResultHolder();
                        e.setName(jsonObject2.optString("name"));
                        e.setValue((Object)jsonObject2.optString("value"));
                        list.add(e);
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            final Iterator<ResultListener> iterator = this.resultListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onNetUsageUpdated(jsonObject.optDouble("use"), jsonObject.optDouble("balance"), list, date);
            }
        }
    }

    // Keywords are separated by ASCII or full-width commas
    private boolean containsAnyKeyword(final String s, final String s2) {
        // Returns true on the first non-empty keyword found anywhere in s. A null keyword list
        // gives false, and empty pieces such as those from ",," are skipped. For example, "A，B"
        // becomes "A,B" and matches s "xxBxx".
        boolean b = false;
        if (s2 != null) {
            final String keywords = s2.replace("\uff0c", ",");
            for (final String s3 : keywords.split(",")) {
                if (s3.length() > 0 && s.indexOf(s3) != -1) {
                    return true;
                }
            }
            b = false;
        }
        return b;
    }

    private synchronized boolean handleOrderResult(final String s, final String s2, final int n) {
        // Reads the outcome of the first order only, and branch order matters. The first test
        // skips messages where its phrase continues into a longer phrase, so those fall through to
        // later groups. Outcomes are stored as status 1, 0 or 3 through removeTaskAndBizMap.
        boolean b = false;
        if (this.orderTasks != null && this.orderTasks.size() > 0) {
            final Iterator<Object> iterator = this.orderTasks.iterator();
            if (iterator.hasNext()) {
                final ContactInfo contactInfo = (ContactInfo)iterator.next();
                if (s2.indexOf("\u60a8\u5df2\u5f00\u901a") != -1 && s2.indexOf("\u60a8\u5df2\u5f00\u901a\u7684\u5957\u9910") == -1) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 1, false, n);
                    b = true;
                }
                else if (s2.indexOf("\u901a\u8fc7\u521b\u5bcc\u5e73\u53f0\u63a8\u8350\u60a8\u4f7f\u7528") != -1) {
                    // Chooses the reply token from the keywords for this group. When neither reply
                    // form is found, the order ends with status 3. A reply goes straight through
                    // SmsManager with no new timeout, so the order's original timeout stays armed.
                    String s3 = null;
                    if (s2.indexOf("\u56de\u590d\"1\"") != -1) {
                        s3 = "1";
                    }
                    else if (s2.indexOf("\u56de\u590d\"\u662f\"") != -1) {
                        s3 = "\u662f";
                    }
                    if (s3 != null) {
                        SmsManager.getDefault().sendTextMessage(s, null, s3, null, null);
                    }
                    else {
                        iterator.remove();
                        this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 3, false, n);
                    }
                    Log.d("CheckSmsGxImpl", "chuangfu send cmd=" + s3 + ",sender=" + s);
                    b = true;
                }
                else if (s2.indexOf("\u60a8\u5c06\u8ba2\u8d2d") != -1 || s2.indexOf("\u786e\u8ba4\u529e\u7406") != -1 || this.containsAnyKeyword(s2, contactInfo.getEmail())) {
                    String s4;
                    if (s2.indexOf("\u56de\u590d\u201c1\u201d") != -1) {
                        s4 = "1";
                    }
                    else if (s2.indexOf("\u56de\u590d\u201c\u662f\u201d") != -1) {
                        s4 = "\u662f";
                    }
                    else {
                        s4 = "\u662f";
                    }
                    if (s4 != null) {
                        SmsManager.getDefault().sendTextMessage(s, null, s4, null, null);
                    }
                    b = true;
                }
                else if (s2.indexOf("\u60a8\u7533\u8bf7\u5f00\u901a\u7684") != -1) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 0, true, n);
                    b = true;
                }
                else if (s2.indexOf("\u60a8\u5df2\u7ecf\u6210\u529f\u8ba2\u8d2d") != -1 || s2.indexOf("\u60a8\u5df2\u6210\u529f\u8ba2\u8d2d") != -1 || s2.indexOf("\u60a8\u5df2\u6210\u529f\u529e\u7406") != -1 || s2.indexOf("\u60a8\u5df2\u6210\u529f\u5f00\u901a") != -1 || (s2.indexOf("\u60a8\u7684") != -1 && s2.indexOf("\u5df2\u5f00\u901a") != -1) || (s2.indexOf("\u60a8\u529e\u7406\u7684") != -1 && s2.indexOf("\u4e0b\u67081\u65e5\u751f\u6548") != -1) || s2.indexOf("\u53d8\u66f4\u5957\u9910\u6210\u529f") != -1) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 0, true, n);
                    // Starts TopUpThread after a successful order only when the title contains the
                    // given phrase; the order has already been removed either way.
                    if (contactInfo.getTitle() != null && contactInfo.getTitle().indexOf("\u6d41\u91cf\u53e0\u52a0\u5305") != -1) {
                        new TopUpThread(this).start();
                        b = true;
                    }
                    else {
                        b = true;
                    }
                }
                else if ((s2.indexOf("\u529e\u7406\u5931\u8d25") != -1 && s2.indexOf("\u4e0d\u80fd\u53e0\u52a0\u529e\u7406") != -1) || (s2.indexOf("\u529e\u7406\u5931\u8d25") != -1 && s2.indexOf("\u63a8\u8350\u7684\u4e1a\u52a1") != -1)) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 3, false, n);
                    b = true;
                }
                else if (s2.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u7cfb\u7edf\u5fd9\uff0c") != -1) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 3, false, n);
                    b = true;
                }
                else if (this.containsAnyKeyword(s2, contactInfo.getRegion())) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 0, true, n);
                    b = true;
                }
                else if (this.containsAnyKeyword(s2, contactInfo.getFailureKeywords())) {
                    iterator.remove();
                    this.removeTaskAndBizMap(contactInfo, "\u529e\u7406\u7ed3\u679c", s2, 3, true, n);
                    b = true;
                }
            }
        }
        return b;
    }

    private boolean handleExchangeResult(final String s, final String s2, final long n, final int n2) {
        boolean b = false;
        if (this.exchangeTasks.size() > 0) {
            final Iterator<Object> iterator = this.exchangeTasks.iterator();
            if (iterator.hasNext()) {
                // Processes a message only while pendingPayloads holds Boolean.FALSE for type 8,
                // the value passed by exchangeIntegral and the confirmation reply. It flips the
                // value to TRUE before matching, so a second message for the same step returns
                // false untouched.
                final Boolean b2 = (Boolean)this.pendingPayloads.get(8);
                if (b2 == null || b2) {
                    return b;
                }
                this.pendingPayloads.put(8, Boolean.TRUE);
                final PagedItem pagedItem = (PagedItem)iterator.next();
                // On a failure keyword, both exchange maps are cleared, listeners hear false, the
                // record gets status 1 and the timeout is removed.
                if (s2.indexOf("\u5151\u6362\u4e0d\u6210\u529f") != -1
                        || s2.indexOf("\u5151\u6362\u7f16\u7801\u5bf9\u5e94\u7684\u793c\u54c1\u5df2\u7ecf\u4e0b\u7ebf") != -1
                        || (s2.indexOf("\u6240\u9700\u7684\u57fa\u7840\u529f\u80fd") != -1 && s2.indexOf("\u5bfc\u81f4\u60a8\u65e0\u6cd5\u5151\u6362") != -1)
                        || (s2.indexOf("\u60a8\u5151\u6362\u7684") != -1 && s2.indexOf("\u6708\u672b\u4e0d\u63a5\u53d7\u5151\u6362") != -1)
                        || (s2.indexOf("\u60a8\u672c\u6708\u5df2\u5151\u6362") != -1 && s2.indexOf("\u4e0b\u6708\u518d\u8fdb\u884c\u5151\u6362") != -1)
                        || s2.indexOf("\u672c\u6b21\u5151\u6362\u6ca1\u6709\u6210\u529f") != -1) {
                    this.exchangeTimes.remove(pagedItem.getName());
                    this.exchangeNumbers.remove(pagedItem.getSmsNumber());
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                            resultListener.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", s2, false);
                        }
                    }
                    iterator.remove();
                    this.checkStartTimes.delete(8);
                    if (pagedItem.getRecordId() > 0) {
                        this.dataStore.updateExchangeStatus(pagedItem.getRecordId(), 1);
                    }
                    this.removeTask(n, n2);
                    return true;
                }
                // Answers a confirmation request with a token and passes FALSE again as the
                // payload, which reopens the gate above for the final reply. A new 300000 ms
                // timeout replaces the old one.
                if (s2.indexOf("\u56de\u590d\u4efb\u610f\u5185\u5bb9\u786e\u8ba4\u5151\u6362") != -1) {
                    this.checkStartTimes.delete(8);
                    this.removeTask(n, n2);
                    this.sendSmsWithTask(s, "\u662f", 8, Boolean.valueOf(false), new ExchangeGiftTimeout(this, 8, pagedItem), 300000L);
                    return true;
                }
                // Stores status 1 for this keyword while reporting true to listeners.
                if (s2.indexOf("\u6211\u4eec\u5df2\u53d7\u7406") != -1) {
                    this.exchangeTimes.remove(pagedItem.getName());
                    this.exchangeNumbers.remove(pagedItem.getSmsNumber());
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener2 : (List<ResultListener>) this.resultListeners) {
                            resultListener2.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", s2, true);
                        }
                    }
                    iterator.remove();
                    this.checkStartTimes.delete(8);
                    if (pagedItem.getRecordId() > 0) {
                        this.dataStore.updateExchangeStatus(pagedItem.getRecordId(), 1);
                    }
                    this.removeTask(n, n2);
                    return true;
                }
                // On success, stores status 0 and ends the exchange.
                if (s2.indexOf("\u53d7\u7406\u6210\u529f") != -1 || s2.indexOf("\u60a8\u5df2\u6210\u529f\u901a\u8fc7\u77ed\u4fe1\u5151\u6362") != -1) {
                    this.exchangeTimes.remove(pagedItem.getName());
                    this.exchangeNumbers.remove(pagedItem.getSmsNumber());
                    iterator.remove();
                    this.checkStartTimes.delete(8);
                    if (pagedItem.getRecordId() > 0) {
                        this.dataStore.updateExchangeStatus(pagedItem.getRecordId(), 0);
                    }
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener3 : (List<ResultListener>) this.resultListeners) {
                            resultListener3.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", s2, true);
                        }
                    }
                    this.removeTask(n, n2);
                    return true;
                }
            }
        }
        return b;
    }

    private void dispatchMonthTotal(final JSONObject jsonObject, final Date date) {
        // Keeps item values as strings; "total" arrives as NaN when absent.
        if (jsonObject != null && this.resultListeners != null && this.resultListeners.size() > 0) {
            final ArrayList<ResultHolder> list = new ArrayList<ResultHolder>();
            final JSONArray optJSONArray = jsonObject.optJSONArray("items");
            if (optJSONArray != null && optJSONArray.length() > 0) {
                for (int i = 0; i < optJSONArray.length(); ++i) {
                    try {
                        final JSONObject jsonObject2 = optJSONArray.getJSONObject(i);
                        final ResultHolder e = new ResultHolder();
                        e.setName(jsonObject2.optString("name"));
                        e.setValue((Object)jsonObject2.optString("value"));
                        list.add(e);
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            final Iterator<ResultListener> iterator = this.resultListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onAccountUpdated(jsonObject.optDouble("total"), list, date);
            }
        }
    }

    private boolean handleUnsubscribeResult(final String s, final String s2, final long n, final int n2) {
        boolean b = false;
        // Accepts only senders starting with "10086" or "10658" and a non-null body. The same
        // message is checked against every queued task, so with the usual single task it settles
        // that task.
        if (this.unsubscribeTasks.size() > 0 && s2 != null && (s.startsWith("10086") || s.startsWith("10658"))) {
            final Iterator<ContactInfo> iterator = this.unsubscribeTasks.iterator();
            while (iterator.hasNext()) {
                final ContactInfo contactInfo = iterator.next();
                // On success, stores status 0; each ending branch also deletes pending type 7 and
                // the done timestamp.
                if (s2.indexOf("\u6210\u529f\u9000\u8ba2") != -1 || s2.indexOf("\u6210\u529f\u53d6\u6d88") != -1 || s2.indexOf("\u4e0b\u6708\u4e0d\u518d\u6536\u53d6\u8d39\u7528") != -1) {
                    iterator.remove();
                    this.checkStartTimes.delete(7);
                    this.unsubDoneTimes.remove(contactInfo.getTitle());
                    if (contactInfo.getRank() > 0) {
                        this.dataStore.updateBusinessStatus(contactInfo.getRank(), 0);
                    }
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                            resultListener.onCancelResult(contactInfo, "\u9000\u8ba2\u7ed3\u679c", s2, true);
                        }
                    }
                    this.removeTask(n, n2);
                    b = true;
                }
                else {
                    // Reads a failure only when both phrases appear; that stores status 3. A
                    // message matching neither group leaves the task waiting for its timeout or
                    // checkPendingUnsubscribe.
                    if (s2.indexOf("\u60a8\u8981\u9000\u8ba2\u7684") == -1 || s2.indexOf("\u9000\u8ba2\u5931\u8d25") == -1) {
                        continue;
                    }
                    iterator.remove();
                    this.checkStartTimes.delete(7);
                    this.unsubDoneTimes.remove(contactInfo.getTitle());
                    if (contactInfo.getRank() > 0) {
                        this.dataStore.updateBusinessStatus(contactInfo.getRank(), 3);
                    }
                    if (this.resultListeners != null && this.resultListeners.size() > 0) {
                        for (final ResultListener resultListener2 : (List<ResultListener>) this.resultListeners) {
                            resultListener2.onCancelResult(contactInfo, "\u9000\u8ba2\u5931\u8d25", s2, false);
                        }
                    }
                    this.removeTask(n, n2);
                    b = true;
                }
            }
        }
        return b;
    }

    // Runs the next pending optimization query, or finishes when none are left
    private void runOptimizeStep(final int n) {
        // Does nothing while optimizing is false, so replies arriving after stopOptimize cannot
        // restart the run. It is called with -1 to start, or with the type just answered, which is
        // deleted before the next step is chosen.
        if (this.optimizing) {
            if (n != -1) {
                this.optimizeSteps.delete(n);
            }
            if (this.optimizeSteps.size() > 0) {
                // Takes the smallest remaining key, so steps run 0, 2, 4, 5 whatever the case
                // order below. For example, after type 0 is answered the keys left are {2, 4, 5},
                // so the bill query runs next. Each query accepts stored notices up to 20000 ms
                // old.
                switch (this.optimizeSteps.keyAt(0)) {
                    case 0: {
                        // Of these four queries, only queryBaseInfo advances the sequence when
                        // answered from a stored notice. The other steps advance when handleSms
                        // processes their reply.
                        this.queryBaseInfo(20000L, 300000L);
                        if (this.syncListeners != null && this.syncListeners.size() > 0) {
                            final Iterator<SyncListener> iterator = this.syncListeners.iterator();
                            while (iterator.hasNext()) {
                                iterator.next().onMessage("检查基础信息");
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.queryBill(20000L, 300000L);
                        if (this.syncListeners != null && this.syncListeners.size() > 0) {
                            final Iterator<SyncListener> iterator2 = this.syncListeners.iterator();
                            while (iterator2.hasNext()) {
                                iterator2.next().onMessage("检查本月消费");
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        this.queryBizList(20000L, 300000L);
                        if (this.syncListeners != null && this.syncListeners.size() > 0) {
                            final Iterator<SyncListener> iterator3 = this.syncListeners.iterator();
                            while (iterator3.hasNext()) {
                                iterator3.next().onMessage("检查在用业务");
                            }
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.queryFreeUsage(20000L, 300000L);
                        if (this.syncListeners != null && this.syncListeners.size() > 0) {
                            final Iterator<SyncListener> iterator4 = this.syncListeners.iterator();
                            while (iterator4.hasNext()) {
                                iterator4.next().onMessage("检查套餐余量");
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            else {
                // Runs when no steps remain. Listeners get onComplete, then OptimizeThread starts
                // only when apiClient exists; otherwise listeners get onFailure with code 1.
                // optimizing is reset in both cases.
                if (this.syncListeners != null && this.syncListeners.size() > 0) {
                    final Iterator<SyncListener> iterator5 = this.syncListeners.iterator();
                    while (iterator5.hasNext()) {
                        iterator5.next().onComplete();
                    }
                }
                if (this.apiClient != null) {
                    if (this.syncListeners != null && this.syncListeners.size() > 0) {
                        final Iterator<SyncListener> iterator6 = this.syncListeners.iterator();
                        while (iterator6.hasNext()) {
                            iterator6.next().onMessage("正在优化..");
                        }
                    }
                    new OptimizeThread(this).start();
                }
                else if (this.syncListeners != null && this.syncListeners.size() > 0) {
                    final Iterator<SyncListener> iterator7 = this.syncListeners.iterator();
                    while (iterator7.hasNext()) {
                        iterator7.next().onFailure(1, "\u7cfb\u7edf\u9519\u8bef\uff0c\u65e0\u6cd5\u4f18\u5316!");
                    }
                }
                this.optimizing = false;
            }
        }
    }

    private void dispatchMonthBillDetail(final JSONObject jsonObject, final Date date) {
        // Prepends a month-total entry to the items. year_int and month_int come from the parser
        // output.
        if (jsonObject != null && this.resultListeners != null && this.resultListeners.size() > 0) {
            final ArrayList<ResultHolder> list = new ArrayList<ResultHolder>();
            final ResultHolder e = new ResultHolder();
            e.setName("月总消费");
            e.setValue(Double.valueOf(jsonObject.optDouble("total")));
            list.add(e);
            final JSONArray optJSONArray = jsonObject.optJSONArray("items");
            if (optJSONArray != null && optJSONArray.length() > 0) {
                for (int i = 0; i < optJSONArray.length(); ++i) {
                    try {
                        final JSONObject jsonObject2 = optJSONArray.getJSONObject(i);
                        final ResultHolder e2 = new ResultHolder();
                        e2.setName(jsonObject2.optString("name"));
                        e2.setValue((Object)jsonObject2.optString("value"));
                        list.add(e2);
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            final Iterator<ResultListener> iterator = this.resultListeners.iterator();
            while (iterator.hasNext()) {
                // Reads "errmsg" separately for each listener. A non-empty value sends
                // onBalanceUpdated with code 3 instead of the details.
                final String optString = jsonObject.optString("errmsg");
                if (optString != null && optString.length() != 0) {
                    iterator.next().onBalanceUpdated(3, jsonObject.optString("errmsg"));
                }
                else {
                    iterator.next().onCallDetailsUpdated(jsonObject.optInt("year_int"), jsonObject.optInt("month_int"), list, date);
                }
            }
        }
    }

    private void dispatchTrafficPackages(final JSONObject jsonObject, final Date date) {
        // Builds up to four sections keyed "net", "wlan", "call" and "sms". Data figures are
        // Doubles and the others Integers.
        if (jsonObject != null && this.resultListeners != null && this.resultListeners.size() > 0) {
            final HashMap<String, StatisticsItem> hashMap = new HashMap<String, StatisticsItem>();
            final double optDouble = jsonObject.optDouble("netUse");
            final double optDouble2 = jsonObject.optDouble("netLave");
            // Includes the data section only if use or remaining is positive. Both missing gives
            // NaN, which fails both comparisons, so the section is left out.
            if (optDouble > 0.0 || optDouble2 > 0.0) {
                final StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("数据流量");
                statisticsItem.setUsed(Double.valueOf(optDouble));
                statisticsItem.setRemaining(Double.valueOf(optDouble2));
                final JSONArray optJSONArray = jsonObject.optJSONArray("netList");
                if (optJSONArray != null && optJSONArray.length() > 0) {
                    final ArrayList value = new ArrayList();
                    for (int i = 0; i < optJSONArray.length(); ++i) {
                        try {
                            final StatisticsItem statisticsItem2 = new StatisticsItem();
                            statisticsItem2.setName(optJSONArray.getJSONObject(i).optString("name"));
                            statisticsItem2.setTotal(Double.valueOf(optJSONArray.getJSONObject(i).optDouble("netTotal")));
                            statisticsItem2.setUsed(Double.valueOf(optJSONArray.getJSONObject(i).optDouble("netUse")));
                            statisticsItem2.setRemaining(Double.valueOf(optJSONArray.getJSONObject(i).optDouble("netLave")));
                            // Copies the "attr" field only for data entries; parseTrafficUsage
                            // uses the same field to pick out night and TD allowances.
                            statisticsItem2.setAttribute((Object)optJSONArray.getJSONObject(i).optString("attr"));
                            value.add(statisticsItem2);
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(value);
                }
                hashMap.put("net", statisticsItem);
            }
            final int optInt = jsonObject.optInt("wlanTotal");
            // Includes the WLAN, call and message sections only when their total is positive. WLAN
            // takes its display name from the reply, while the other two use fixed names.
            if (optInt > 0) {
                final StatisticsItem statisticsItem3 = new StatisticsItem();
                statisticsItem3.setName(jsonObject.optString("wlanName"));
                statisticsItem3.setTotal(Integer.valueOf(optInt));
                statisticsItem3.setUsed(Integer.valueOf(jsonObject.optInt("wlanUse")));
                statisticsItem3.setRemaining(Integer.valueOf(jsonObject.optInt("wlanLave")));
                final JSONArray optJSONArray2 = jsonObject.optJSONArray("wlanList");
                if (optJSONArray2 != null && optJSONArray2.length() > 0) {
                    final ArrayList value2 = new ArrayList();
                    for (int j = 0; j < optJSONArray2.length(); ++j) {
                        try {
                            final StatisticsItem statisticsItem4 = new StatisticsItem();
                            statisticsItem4.setName(optJSONArray2.getJSONObject(j).optString("wlanName"));
                            statisticsItem4.setTotal(Integer.valueOf(optJSONArray2.getJSONObject(j).optInt("wlanTotal")));
                            statisticsItem4.setUsed(Integer.valueOf(optJSONArray2.getJSONObject(j).optInt("wlanUse")));
                            statisticsItem4.setRemaining(Integer.valueOf(optJSONArray2.getJSONObject(j).optInt("wlanLave")));
                            value2.add(statisticsItem4);
                        }
                        catch (JSONException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    statisticsItem3.setItems(value2);
                }
                hashMap.put("wlan", statisticsItem3);
            }
            final int optInt2 = jsonObject.optInt("callTotal");
            if (optInt2 > 0) {
                final StatisticsItem statisticsItem5 = new StatisticsItem();
                statisticsItem5.setName("总通话时长");
                statisticsItem5.setTotal(Integer.valueOf(optInt2));
                statisticsItem5.setUsed(Integer.valueOf(jsonObject.optInt("callUse")));
                statisticsItem5.setRemaining(Integer.valueOf(jsonObject.optInt("callLave")));
                final JSONArray optJSONArray3 = jsonObject.optJSONArray("callList");
                if (optJSONArray3 != null && optJSONArray3.length() > 0) {
                    final ArrayList value3 = new ArrayList();
                    for (int k = 0; k < optJSONArray3.length(); ++k) {
                        try {
                            final StatisticsItem statisticsItem6 = new StatisticsItem();
                            statisticsItem6.setName(optJSONArray3.getJSONObject(k).optString("name"));
                            statisticsItem6.setTotal(Integer.valueOf(optJSONArray3.getJSONObject(k).optInt("callTotal")));
                            statisticsItem6.setUsed(Integer.valueOf(optJSONArray3.getJSONObject(k).optInt("callUse")));
                            statisticsItem6.setRemaining(Integer.valueOf(optJSONArray3.getJSONObject(k).optInt("callLave")));
                            value3.add(statisticsItem6);
                        }
                        catch (JSONException ex3) {
                            ex3.printStackTrace();
                        }
                    }
                    statisticsItem5.setItems(value3);
                }
                hashMap.put("call", statisticsItem5);
            }
            final int optInt3 = jsonObject.optInt("smsTotal");
            if (optInt3 > 0) {
                final StatisticsItem statisticsItem7 = new StatisticsItem();
                statisticsItem7.setName("免费短信条数");
                statisticsItem7.setTotal(Integer.valueOf(optInt3));
                statisticsItem7.setUsed(Integer.valueOf(jsonObject.optInt("smsUse")));
                statisticsItem7.setRemaining(Integer.valueOf(jsonObject.optInt("smsLave")));
                final JSONArray optJSONArray4 = jsonObject.optJSONArray("smsList");
                if (optJSONArray4 != null && optJSONArray4.length() > 0) {
                    final ArrayList value4 = new ArrayList();
                    for (int l = 0; l < optJSONArray4.length(); ++l) {
                        try {
                            final StatisticsItem statisticsItem8 = new StatisticsItem();
                            statisticsItem8.setName(optJSONArray4.getJSONObject(l).optString("name"));
                            statisticsItem8.setTotal(Integer.valueOf(optJSONArray4.getJSONObject(l).optInt("smsTotal")));
                            statisticsItem8.setUsed(Integer.valueOf(optJSONArray4.getJSONObject(l).optInt("smsUse")));
                            statisticsItem8.setRemaining(Integer.valueOf(optJSONArray4.getJSONObject(l).optInt("smsLave")));
                            value4.add(statisticsItem8);
                        }
                        catch (JSONException ex4) {
                            ex4.printStackTrace();
                        }
                    }
                    statisticsItem7.setItems(value4);
                }
                hashMap.put("sms", statisticsItem7);
            }
            final Iterator<ResultListener> iterator = this.resultListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onIntegralUpdated(hashMap, date);
            }
        }
    }

    private void dispatchScore(final JSONObject jsonObject, final Date date) {
        // Sends 0 when "score" is absent. Both callers pass only non-null parse results.
        final int optInt = jsonObject.optInt("score");
        if (this.resultListeners != null && this.resultListeners.size() > 0) {
            final Iterator<ResultListener> iterator = this.resultListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onMessageCountUpdated(optInt);
            }
        }
    }

    // Replays a cached "billing in progress" reply from the same day if it is less than three hours old
    private boolean replayCachedResult(final int n, final int n2, final int n3, final int n4) {
        // Looks up the cached busy reply for type n. n2, n3 and n4 are the caller's year, month
        // index and day, and the cache applies only if it starts with the same digits.
        final String s = (String) this.pendingResults.get(n);
        if (s != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append(n2).append(n3).append(n4);
            if (s.startsWith(sb.toString())) {
                final String[] split = s.split("#x");
                long long1;
                try {
                    // Treats an unreadable timestamp as 0, which makes the entry look older than
                    // three hours, so it is not replayed.
                    long1 = Long.parseLong(split[1].trim());
                }
                catch (Exception ex) {
                    long1 = 0L;
                }
                // Replays the entry only within 10800000 ms (3 hours) of when it was cached. The
                // body is split[2], so any "#x" inside the body cuts it short.
                if (System.currentTimeMillis() - long1 <= 10800000L) {
                    final String s2 = split[2];
                    try {
                        // Blocks the calling thread for 300 ms before notifyCallbacks reports the
                        // cached body as the result for type n.
                        Thread.sleep(300L);
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                    this.notifyCallbacks(n, s2);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesBizPrefix(final String s) {
        // Returns true when the sender starts with any prefix of the running order. An empty map
        // gives false.
        boolean b = false;
        final Iterator<String> iterator = this.bizPrefixTimes.keySet().iterator();
        while (iterator.hasNext()) {
            if (s.startsWith(iterator.next())) {
                b = true;
                break;
            }
        }
        return b;
    }

    private boolean matchesExchangeNumber(final String s) {
        // Applies the same prefix test against the running exchange's destination numbers.
        boolean b = false;
        final Iterator<String> iterator = this.exchangeNumbers.keySet().iterator();
        while (iterator.hasNext()) {
            if (s.startsWith(iterator.next())) {
                b = true;
                break;
            }
        }
        return b;
    }

    // Splits the reported data traffic into general, night and TD parts
    private Map parseTrafficUsage(final String s) {
        // Returns a map of allowance and use figures in the units of the parsed reply. For
        // example, netUse 60 and netLave 140 give 200; a night entry with netTotal 50 and netUse
        // 10 and a TD entry with netTotal 30 and netUse 5 leave total 120, totalNight 50, useNight
        // 10, totalTd 30 and useTd 5.
        final HashMap<String, Double> hashMap = new HashMap<String, Double>();
        double n = 0.0;
        double n2 = 0.0;
        double n3 = 0.0;
        double n4 = 0.0;
        double n5 = 0.0;
        final JSONObject packageUsage = this.responseParser.parsePackageUsage(s);
        if (packageUsage != null) {
            final double optDouble = packageUsage.optDouble("netUse");
            n = optDouble + packageUsage.optDouble("netLave");
            n2 = 0.0;
            final JSONArray optJSONArray = packageUsage.optJSONArray("netList");
            if (optJSONArray != null && optJSONArray.length() > 0) {
                for (int i = 0; i < optJSONArray.length(); ++i) {
                    final JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                    final String optString = optJSONObject.optString("attr");
                    if (optString != null && (optString.equals("night") || optString.equals("td"))) {
                        if (optString.equals("night")) {
                            n2 += optJSONObject.optDouble("netUse");
                            n4 += optJSONObject.optDouble("netTotal");
                        }
                        else if (optString.equals("td")) {
                            n3 += optJSONObject.optDouble("netUse");
                            n5 += optJSONObject.optDouble("netTotal");
                        }
                        n -= optJSONObject.optDouble("netTotal");
                    }
                }
            }
            // Stores "use" only when the reply parsed. The other five keys are always present and
            // default to 0.0.
            hashMap.put("use", optDouble);
        }
        hashMap.put("total", n);
        hashMap.put("totalTd", n5);
        hashMap.put("totalNight", n4);
        hashMap.put("useTd", n3);
        hashMap.put("useNight", n2);
        return hashMap;
    }

    @Override
    public List getUnsubscribableBizList(final int n) {
        final ArrayList<Object> list = new ArrayList<Object>();
        Calendar.getInstance().add(2, -3);
        // Collects stored business records for n, keyed by title so duplicate titles keep the last
        // one. Each title still listed in the current month's stored service list is then removed,
        // and the rest are returned in HashMap order.
        final List listBizRecords = this.dataStore.getBusinessRecords(this.imsi, n);
        final HashMap<String, ContactInfo> hashMap = new HashMap<String, ContactInfo>();
        if (listBizRecords != null) {
            for (final ContactInfo contactInfo : (List<ContactInfo>) listBizRecords) {
                hashMap.put(contactInfo.getTitle(), contactInfo);
            }
        }
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 5, this.imsi);
        if (queryNotice != null) {
            final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(queryNotice.getContent());
            if (valueAddedServices != null) {
                final JSONArray optJSONArray = valueAddedServices.optJSONArray("bizs");
                if (optJSONArray != null) {
                    for (int i = 0; i < optJSONArray.length(); ++i) {
                        try {
                            final JSONObject jsonObject = optJSONArray.getJSONObject(i);
                            if (hashMap.get(jsonObject.optString("name")) != null) {
                                hashMap.remove(jsonObject.optString("name"));
                            }
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        list.addAll(hashMap.values());
        return list;
    }

    @Override
    public List getPendingChecks(final String s, final String s2) {
        List list = null;
        // Applies the same sender gate as handleSms. The condition parses as (pending queries AND
        // (sender starts with "10086" OR is an exchange number)) OR sender matches an order
        // prefix. A sender failing it gets null rather than an empty list.
        if (this.checkStartTimes.size() > 0 && (s.startsWith("10086") || this.matchesExchangeNumber(s)) || this.matchesBizPrefix(s)) {
            list = new ArrayList();
            for (int i = 0; i < this.checkStartTimes.size(); ++i) {
                final Map map = new HashMap();
                final int keyAt = this.checkStartTimes.keyAt(i);
                final long longValue = (Long) this.checkStartTimes.valueAt(i);
                map.put("type", keyAt);
                map.put("checkTime", longValue);
                // Includes types 7, 8 and 10 only when their task exists, naming its title or name
                // as "param". Type 8 also requires an exchange-number sender. Any other pending
                // type is added with just "type" and "checkTime".
                switch (keyAt) {
                    case 7:
                        if (this.unsubscribeTasks.size() > 0) {
                            map.put("param", ((ContactInfo) this.unsubscribeTasks.get(0)).getTitle());
                            list.add(map);
                        }
                        break;
                    case 8:
                        if (this.exchangeTasks.size() > 0 && this.matchesExchangeNumber(s)) {
                            map.put("param", ((PagedItem) this.exchangeTasks.get(0)).getName());
                            list.add(map);
                        }
                        break;
                    case 10:
                        if (this.changeTasks.size() > 0) {
                            map.put("param", ((RecordInfo) this.changeTasks.get(0)).getTitle());
                            list.add(map);
                        }
                        break;
                    default:
                        list.add(map);
                        break;
                }
            }
            // Adds at most one order entry, as type 9, using the first bizTaskTimes value and the
            // first order's title.
            if (this.bizTaskTimes.size() > 0 && this.matchesBizPrefix(s)) {
                final Iterator iterator = this.bizTaskTimes.values().iterator();
                if (iterator.hasNext()) {
                    final long longValue = (Long) iterator.next();
                    final Map map = new HashMap();
                    final ContactInfo contactInfo = (ContactInfo) this.orderTasks.get(0);
                    map.put("type", 9);
                    map.put("checkTime", longValue);
                    map.put("param", contactInfo.getTitle());
                    list.add(map);
                }
            }
        }
        return list;
    }

    @Override
    public void queryMonthBill(final int year, final int month, final long delay) {
        // Takes month as a 0-based index. The replay check uses the following month index of the
        // same year and today's day; for example, index 4 is checked as index 5. This matches how
        // the busy branch of handleSms caches type 3.
        int found = 1;
        final Calendar instance = Calendar.getInstance();
        instance.set(1, year);
        instance.set(2, month);
        instance.add(2, 1);
        if (!this.replayCachedResult(3, instance.get(1), instance.get(2), instance.get(5))) {
            final NoticeInfo queryNotice = this.dataStore.getMonthNotice(year, month, 3, this.imsi);
            JSONObject monthlyBill;
            // Parses with the 1-based month. A stored type-3 notice saved by handleSms under the
            // same year and 0-based month answers without sending.
            if (queryNotice != null && (monthlyBill = this.responseParser.parseMonthlyBill(queryNotice.getContent(), year, month + 1)) != null) {
                this.dispatchMonthBillDetail(monthlyBill, queryNotice.getReceiveTime());
            }
            else {
                found = 0;
            }
            if (found == 0) {
                // Builds the command from the type-3 code, then "#", the year and a two-digit
                // month; month index 2 appends the year followed by 03. The ApiResponse payload
                // keeps the 0-based month, which handleSms reads back when parsing.
                final StringBuilder sb = new StringBuilder((String) this.smsCodes.get(3));
                sb.append("#").append(year)
                        .append(month + 1 < 10 ? (Object) ("0" + (month + 1)) : (Object) Integer.valueOf(month + 1));
                final ApiResponse apiResponse = new ApiResponse();
                apiResponse.setYear(year);
                apiResponse.setMonth(month);
                this.sendSms("10086", sb.toString(), 3, apiResponse, delay);
            }
        }
    }

    @Override
    public synchronized void subscribeBiz(final ContactInfo contactInfo, final String s, final long n) {
        Log.e("CheckSmsGxImpl", contactInfo.getTitle() + "," + contactInfo.getUrl() + "," + contactInfo.getDescription() + "," + contactInfo.getLevel());
        // Allows one order at a time; while one runs, listeners are told the running title and
        // nothing is sent.
        if (this.orderTasks.size() == 0) {
            this.orderTasks.add(contactInfo);
            final StringBuffer sb = new StringBuffer(contactInfo.getUrl());
            sb.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
            final long currentTimeMillis = System.currentTimeMillis();
            final String string = sb.toString();
            // Uses this start time both as the bizTaskTimes value and as the pendingMap key of the
            // timeout task.
            this.bizTaskTimes.put(sb.toString(), currentTimeMillis);
            // Registers the description, and the website when present, as accepted sender
            // prefixes, so handleSms routes replies from those senders to handleOrderResult.
            this.bizPrefixTimes.put(contactInfo.getDescription(), currentTimeMillis);
            if (contactInfo.getWebsite() != null && contactInfo.getWebsite().length() > 0) {
                this.bizPrefixTimes.put(contactInfo.getWebsite(), currentTimeMillis);
            }
            final StringBuilder sb2 = new StringBuilder();
            // Status 1 with a phone number chooses a timeout message naming that number. Either
            // text is handed to BusinessTimeoutTask, scheduled after n ms.
            if (contactInfo.getStatus() == 1 && contactInfo.getPhone() != null && contactInfo.getPhone().length() > 0) {
                sb2.append("\u5c0a\u656c\u7684").append(contactInfo.getPhone()).append("\u5ba2\u6237\uff0c\u60a8\u597d\uff01\u60a8\u7533\u8bf7\u5f00\u901a").append(contactInfo.getTitle()).append("\u4e1a\u52a1\u7cfb\u7edf\u529e\u7406\u8d85\u65f6\uff0c\u672a\u529e\u7406\u6210\u529f\u3002\u8bf7\u6838\u5b9e\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u7801\u662f\u5426\u4e3a\u672c\u624b\u673a\u7684\u624b\u673a\u53f7\u7801\u6216\u68c0\u67e5\u662f\u5426\u6709\u7ba1\u5bb6\u7c7bAPP\u62e6\u622a\u4e86\u529e\u7406\u77ed\u4fe1\u3002");
            }
            else {
                sb2.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u597d\uff01\u60a8\u7533\u8bf7\u5f00\u901a").append(contactInfo.getTitle()).append("\u4e1a\u52a1\u7cfb\u7edf\u529e\u7406\u8d85\u65f6\uff0c\u672a\u529e\u7406\u6210\u529f\u3002\u8bf7\u60a8\u7a0d\u5019\u518d\u8bd5\uff0c\u6216\u91cd\u65b0\u67e5\u8be2\u5728\u7528\u4e1a\u52a1\u67e5\u770b\u662f\u5426\u5df2\u8ba2\u8d2d\u6210\u529f\uff0c\u5982\u679c\u60a8\u8ba2\u8d2d\u7684\u662f\u6d41\u91cf\u53e0\u52a0\u5305(\u52a0\u6cb9\u5305)\uff0c\u8bf7\u5148\u5230\u6d41\u91cf\u6a21\u5757\u66f4\u65b0\u67e5\u770b\u5957\u9910\u6d41\u91cf\u662f\u5426\u5df2\u589e\u52a0\u3002");
            }
            final BusinessTimeoutTask businessRecordTimeoutTask = new BusinessTimeoutTask(this, string, contactInfo, sb2);
            this.pendingMap.put(currentTimeMillis, businessRecordTimeoutTask);
            this.timer.schedule(businessRecordTimeoutTask, n);
            // Keeps the inserted record id as rank, which removeTaskAndBizMap and checkPendingBiz
            // later use for status updates.
            contactInfo.setRank(this.dataStore.insertBusinessRecord(this.deviceId, this.imsi, contactInfo.getTitle(), contactInfo.getLevel(), contactInfo.getPriority(), -1, contactInfo.getTotal(), contactInfo.getWeight()));
            // With status 0, sends the url field as message text to "10086" and shows listeners a
            // waiting notice. Any other status starts OpenBusinessThread2 with s instead.
            if (contactInfo.getStatus() == 0) {
                SmsManager.getDefault().sendTextMessage("10086", null, contactInfo.getUrl(), null, null);
                if (this.resultListeners != null && this.resultListeners.size() > 0) {
                    final Iterator<ResultListener> iterator = this.resultListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onOrderResult(contactInfo, "\u6e29\u99a8\u63d0\u793a", "\u5c0a\u656c\u7684\u5ba2\u6237\uff01\u7cfb\u7edf\u5df2\u4e3a\u60a8\u63d0\u4ea4\u5f00\u901a" + contactInfo.getTitle() + "\u7684\u4e1a\u52a1\u7533\u8bf7\uff0c\u529e\u7406\u5f00\u901a\u97001\u81f35\u5206\u949f\uff0c\u7a0d\u540e\u4f1a\u6709\u529e\u7406\u7ed3\u679c\u63d0\u793a\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u8010\u5fc3\u7b49\u5019\uff01", false);
                    }
                }
            }
            else {
                new OpenBusinessThread2(this, s, contactInfo).start();
            }
        }
        else {
            final ContactInfo contactInfo2 = (ContactInfo) this.orderTasks.get(0);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                    resultListener.onOrderResult(contactInfo, "\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u529e\u7406\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a " + contactInfo2.getTitle() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
        }
    }

    @Override
    public boolean isMobileNumber(final String s) {
        // Accepts 11 digits starting with 13 plus any digit, 15 plus a digit other than 4, or 18
        // plus 0 or 2–9. For example, "13812345678" passes, while "15412345678" and "18112345678"
        // fail.
        return s != null && s.length() == 11 && DownloadUtils.containsMatch(s, "^((13[0-9])|(15[^4,\\D])|(18[0,2-9]))\\d{8}$");
    }

    @Override
    public void unsubscribeBiz(final String title, final Integer n, final long n2) {
        // Allows one unsubscribe at a time, and n must be non-null. Listeners are iterated without
        // a null check, so the list must exist.
        if (this.unsubscribeTasks.size() == 0) {
            this.pendingUnsubTimes.put(title, System.currentTimeMillis());
            final ContactInfo e = new ContactInfo();
            e.setTitle(title);
            e.setPriority(2);
            e.setLevel(n.intValue());
            this.unsubscribeTasks.add(e);
            for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                resultListener.onCancelResult(e, "\u6e29\u99a8\u63d0\u793a", "\u5373\u5c06\u4e3a\u60a8\u529e\u7406\u9000\u8ba2\u4e1a\u52a1\uff0c\u672c\u6b21\u9000\u8ba2\u7684\u662f" + title + "\uff0c\u53ef\u80fd\u9700\u89811\u81f35\u5206\u949f\uff0c\u7a0d\u540e\u4f1a\u6709\u529e\u7406\u7ed3\u679c\u63d0\u793a\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u8010\u5fc3\u7b49\u5019\uff01", false);
            }
            // Starts with a service-list query (type 5) and an n2 ms timeout. When the reply
            // arrives, handleBizInfo finds the title's index and sends it.
            this.sendSmsWithTask("10086", (String)this.smsCodes.get(5), 5, null, new ServiceUnsubscribeTimeoutTask(this, 5, title, e), n2);
        }
        else {
            final ContactInfo contactInfo = (ContactInfo) this.unsubscribeTasks.get(0);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener2 : (List<ResultListener>) this.resultListeners) {
                    resultListener2.onCancelResult(contactInfo, "\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u9000\u8ba2\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u9000\u8ba2\u7684\u662f\uff1a" + contactInfo.getTitle() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u8010\u5fc3\u7b49\u5019\uff01", false);
                }
            }
        }
    }

    @Override
    public void changePackage(final String title, final Integer n, final String description, final String extra) {
        // Uses description as the destination number and extra as the message body. The record
        // starts with status -1, and the timeout is fixed at 300000 ms whatever the arguments.
        if (this.changeTasks.size() == 0) {
            final RecordInfo e = new RecordInfo();
            e.setPackageId(n.intValue());
            e.setTitle(title);
            e.setSmsBody(extra);
            e.setSmsNumber(description);
            this.changeTasks.add(e);
            this.changeTimes.put(title, System.currentTimeMillis());
            e.setRecordId(this.dataStore.insertPackageChangeRecord(this.deviceId, this.imsi, title, n.intValue(), -1));
            this.sendSmsWithTask(description, extra, 10, null, new ChangeTariffRecordTimeoutTask2(this, 10, title, e), 300000L);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                    resultListener.onSmsSent("\u6e29\u99a8\u63d0\u793a", "\u5373\u5c06\u4e3a\u60a8\u66f4\u6362\u8d44\u8d39\u5957\u9910\uff0c\u60a8\u672c\u6b21\u529e\u7406\u7684\u662f" + title + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
        }
        else if (this.resultListeners != null && this.resultListeners.size() > 0) {
            final RecordInfo recordInfo = (RecordInfo) this.changeTasks.get(0);
            for (final ResultListener resultListener2 : (List<ResultListener>) this.resultListeners) {
                resultListener2.onSmsSent("\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u66f4\u6362\u4e00\u4e2a\u8d44\u8d39\u5957\u9910\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a" + recordInfo.getTitle() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
            }
        }
    }

    @Override
    public void exchangeIntegral(final String title, final Integer sequence, final String s, final String extra, final long n) {
        // Uses s as the destination number and extra as the body, with an n ms timeout. The record
        // starts with status -1, and registering s in exchangeNumbers lets its replies reach
        // handleExchangeResult.
        if (this.exchangeTasks.size() == 0) {
            final PagedItem pagedItem = new PagedItem();
            pagedItem.setScore(sequence.intValue());
            pagedItem.setName(title);
            pagedItem.setSmsNumber(s);
            pagedItem.setSmsBody(extra);
            this.exchangeTasks.add(pagedItem);
            this.exchangeTimes.put(title, System.currentTimeMillis());
            this.exchangeNumbers.put(s, System.currentTimeMillis());
            pagedItem.setRecordId(this.dataStore.insertExchangeRecord(this.deviceId, this.imsi, title, sequence.intValue(), -1));
            this.sendSmsWithTask(s, extra, 8, Boolean.valueOf(false), new ExchangeGiftTimeout(this, 8, title, s, pagedItem), n);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                    resultListener.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a", "\u5373\u5c06\u4e3a\u60a8\u5151\u6362\u79ef\u5206\u5546\u54c1\uff0c\u60a8\u672c\u6b21\u5151\u6362\u7684\u662f" + title + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
        }
        else if (this.resultListeners != null && this.resultListeners.size() > 0) {
            final PagedItem pagedItem2 = (PagedItem) this.exchangeTasks.get(0);
            for (final ResultListener resultListener2 : (List<ResultListener>) this.resultListeners) {
                resultListener2.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u5151\u6362\u4e00\u4e2a\u5546\u54c1\uff0c\u6b63\u5728\u5151\u6362\u7684\u662f\uff1a" + pagedItem2.getName() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
            }
        }
    }

    @Override
    public boolean isBizActive(final String s) {
        boolean b = false;
        if (s != null) {
            // Compares names ignoring surrounding spaces and every "*", so " AB* " matches a
            // listed "AB". A null name or a missing stored list gives false.
            final String replace = s.trim().replace("*", "");
            final Calendar instance = Calendar.getInstance();
            final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 5, this.imsi);
            if (queryNotice != null) {
                final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(queryNotice.getContent());
                if (valueAddedServices != null) {
                    final JSONArray optJSONArray = valueAddedServices.optJSONArray("bizs");
                    if (optJSONArray != null) {
                        for (int i = 0; i < optJSONArray.length(); ++i) {
                            try {
                                if (replace.equals(optJSONArray.getJSONObject(i).optString("name").trim().replace("*", ""))) {
                                    b = true;
                                }
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    @Override
    public boolean handleSms(final String s, final String s2, final int n) {
        boolean b = false;
        // Applies the sender gate: with queries pending, the sender must start with "10086" or be
        // an exchange number; a sender matching an order prefix passes regardless.
        if (this.checkStartTimes.size() > 0 && (s.startsWith("10086") || this.matchesExchangeNumber(s)) || this.matchesBizPrefix(s)) {
            Log.e(MainActivity.TAG, "smsNumber=" + s + ",smsBody=" + s2);
            final Calendar instance = Calendar.getInstance();
            // Holds the year, 0-based month and day, which serve as the stored-notice keys that
            // the query methods look up.
            int value = instance.get(1);
            int value2 = instance.get(2);
            final int value3 = instance.get(5);
            // Routes in a fixed order: types 2, 3, 1, 0, 5, 4, 6, then busy replies, unsubscribe,
            // exchange, package change and orders. Each branch needs a pending entry of its type
            // plus a keyword, so a message fitting two types goes to the earlier branch.
            if (((Long) this.checkStartTimes.get(2, Long.valueOf(-1L))).longValue() != -1L && s2.indexOf("本月1日起您的话费为") != -1) {
                final long longValue = (Long) this.checkStartTimes.get(2, Long.valueOf(-1L));
                // Removes the timeout before parsing, so it is gone even if parsing fails. A null
                // parse keeps the type 2 entry pending and returns false.
                this.removeTask(longValue, n);
                try {
                    final JSONObject dailyCharge = this.responseParser.parseDailyCharge(s2);
                    if (dailyCharge != null) {
                        this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, value, value2, value3, 2, s2);
                        this.dispatchMonthTotal(dailyCharge, new Date());
                        b = true;
                        this.checkStartTimes.delete(2);
                        // Advances the optimization run with the answered type.
                        if (this.optimizing) {
                            this.runOptimizeStep(2);
                        }
                        // Drops any cached busy reply for this type, since a real answer has
                        // arrived.
                        this.pendingResults.remove(2);
                    }
                    else {
                        b = false;
                    }
                }
                catch (Exception ex) {
                    // On a parsing exception, drops the pending entry and reports the error with
                    // the query's start time and the body.
                    this.checkStartTimes.delete(2);
                    this.reportError(ex.fillInStackTrace(), 2, longValue, new Date().getTime(), s2);
                }
            }
            else if (((Long) this.checkStartTimes.get(3, Long.valueOf(-1L))).longValue() != -1L && (s2.indexOf("的总话费为") != -1 || s2.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1)) {
                final long longValue2 = (Long) this.checkStartTimes.get(3, Long.valueOf(-1L));
                this.removeTask(longValue2, n);
                final ApiResponse apiResponse = (ApiResponse)this.pendingPayloads.get(3);
                if (apiResponse != null) {
                    try {
                        final JSONObject monthlyBill = this.responseParser.parseMonthlyBill(s2, apiResponse.getYear(), apiResponse.getMonth() + 1);
                        if (monthlyBill != null) {
                            // Saves the bill under the requested year and 0-based month with day
                            // 0, which is the notice queryMonthBill looks up.
                            this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, apiResponse.getYear(), apiResponse.getMonth(), 0, 3, s2);
                            this.dispatchMonthBillDetail(monthlyBill, new Date());
                            b = true;
                            this.checkStartTimes.delete(3);
                            this.pendingPayloads.delete(3);
                            // Advances the multi-month batch. The matching month gets this bill,
                            // months already billed count as done, and at most one still-pending
                            // month is requested per reply with a 300000 ms delay. For a
                            // three-month batch, each reply fills one month and requests the next,
                            // and the third triggers handleMonthlyBill.
                            if (this.monthBillLists.size() > 0) {
                                int sent = 0;
                                int done = 0;
                                final List list = (List)this.monthBillLists.valueAt(0);
                                for (final ApiResponse apiResponse2 : (List<ApiResponse>) list) {
                                    if (apiResponse2.getBill() != null) {
                                        ++done;
                                    }
                                    else if (apiResponse2.getYear() == apiResponse.getYear() && apiResponse2.getMonth() == apiResponse.getMonth()) {
                                        apiResponse2.setBill(monthlyBill);
                                        apiResponse2.setPendingCommand((String) null);
                                        ++done;
                                    }
                                    else if (apiResponse2.getPendingCommand() != null && sent == 0) {
                                        ++sent;
                                        final StringBuilder sb = new StringBuilder((String)this.smsCodes.get(3));
                                        sb.append("#").append(apiResponse2.getYear()).append((apiResponse2.getMonth() + 1 < 10) ? (Object) ("0" + (apiResponse2.getMonth() + 1)) : (Object) Integer.valueOf(apiResponse2.getMonth() + 1));
                                        this.sendSms("10086", sb.toString(), 3, apiResponse2, 300000L);
                                    }
                                }
                                if (done == list.size()) {
                                    this.handleMonthlyBill(list, new Date());
                                }
                            }
                            this.pendingResults.remove(3);
                        }
                    }
                    catch (Exception ex4) {
                        this.checkStartTimes.delete(3);
                        this.reportError(ex4.fillInStackTrace(), 3, longValue2, new Date().getTime(), s2, apiResponse.getYear(), apiResponse.getMonth() + 1);
                    }
                }
                else {
                    // Without a payload, the pending entry is dropped and nothing is parsed.
                    this.checkStartTimes.delete(3);
                }
            }
            else if (((Long) this.checkStartTimes.get(1, Long.valueOf(-1L))).longValue() != -1L && s2.indexOf("本月累计消费") != -1) {
                final long longValue3 = (Long) this.checkStartTimes.get(1, Long.valueOf(-1L));
                this.removeTask(longValue3, n);
                try {
                    final JSONObject usage = this.responseParser.parseUsage(s2);
                    if (usage != null) {
                        this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, value, value2, value3, 1, s2);
                        this.dispatchConsumption(usage, new Date());
                        b = true;
                        this.checkStartTimes.delete(1);
                        this.pendingResults.remove(1);
                    }
                }
                catch (Exception ex5) {
                    this.checkStartTimes.delete(1);
                    this.reportError(ex5.fillInStackTrace(), 1, longValue3, new Date().getTime(), s2);
                }
            }
            else if (((Long) this.checkStartTimes.get(0, Long.valueOf(-1L))).longValue() != -1L && s2.indexOf("您已开通的套餐") != -1) {
                final long longValue4 = (Long) this.checkStartTimes.get(0, Long.valueOf(-1L));
                this.removeTask(longValue4, n);
                try {
                    final JSONObject tariff = this.responseParser.parseTariff(s2);
                    if (tariff != null) {
                        this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, value, value2, value3, 0, s2);
                        this.dispatchBaseInfo(tariff, new Date());
                        b = true;
                        this.checkStartTimes.delete(0);
                        if (this.optimizing) {
                            this.runOptimizeStep(0);
                        }
                    }
                }
                catch (Exception ex6) {
                    this.checkStartTimes.delete(0);
                    this.reportError(ex6.fillInStackTrace(), 0, longValue4, new Date().getTime(), s2);
                }
            }
            else if (((Long) this.checkStartTimes.get(5, Long.valueOf(-1L))).longValue() != -1L && (s2.indexOf("您订购的增值业务有") != -1 || s2.indexOf("您未订购其他增值业务") != -1 || s2.indexOf("您订购的套餐外包月增值业务") != -1)) {
                final long longValue5 = (Long) this.checkStartTimes.get(5, Long.valueOf(-1L));
                this.removeTask(longValue5, n);
                try {
                    final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(s2);
                    if (valueAddedServices != null) {
                        // Runs handleBizInfo before saveNotice, so fillBizDiff compares the new
                        // reply with the previously stored list rather than with itself.
                        this.handleBizInfo(s, valueAddedServices, new Date());
                        this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, value, value2, value3, 5, s2);
                        b = true;
                        this.checkStartTimes.delete(5);
                        if (this.optimizing) {
                            this.runOptimizeStep(5);
                        }
                    }
                }
                catch (Exception ex7) {
                    this.checkStartTimes.delete(5);
                    this.reportError(ex7.fillInStackTrace(), 5, longValue5, new Date().getTime(), s2);
                }
            }
            else if (((Long) this.checkStartTimes.get(4, Long.valueOf(-1L))).longValue() != -1L && ((s2.indexOf("尊敬的客户，截止") != -1 && s2.indexOf("本月套餐使用如下：") != -1) || (s2.indexOf("您现在没有可用") != -1 && s2.indexOf("剩余资源") != -1))) {
                final long longValue6 = (Long) this.checkStartTimes.get(4, Long.valueOf(-1L));
                this.removeTask(longValue6, n);
                try {
                    final JSONObject packageUsage = this.responseParser.parsePackageUsage(s2);
                    if (packageUsage != null) {
                        this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, value, value2, value3, 4, s2);
                        this.dispatchTrafficPackages(packageUsage, new Date());
                        b = true;
                        this.checkStartTimes.delete(4);
                        if (this.optimizing) {
                            this.runOptimizeStep(4);
                        }
                    }
                }
                catch (Exception ex8) {
                    this.checkStartTimes.delete(4);
                    this.reportError(ex8.fillInStackTrace(), 4, longValue6, new Date().getTime(), s2);
                }
            }
            else if (((Long) this.checkStartTimes.get(6, Long.valueOf(-1L))).longValue() != -1L && (s2.indexOf("可兑换积分总额为") != -1 || s2.indexOf("可兑换M值总额为") != -1 | s2.indexOf("智能网客户没有积分") != -1)) {
                final long longValue7 = (Long) this.checkStartTimes.get(6, Long.valueOf(-1L));
                this.removeTask(longValue7, n);
                try {
                    final JSONObject score = this.responseParser.parseScore(s2);
                    if (score != null) {
                        this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.providerCode, value, value2, value3, 6, s2);
                        this.dispatchScore(score, new Date());
                        b = true;
                        this.checkStartTimes.delete(6);
                    }
                }
                catch (Exception ex9) {
                    this.checkStartTimes.delete(6);
                    this.reportError(ex9.fillInStackTrace(), 6, longValue7, new Date().getTime(), s2);
                }
            }
            else if (this.checkStartTimes.size() > 0 && s2.indexOf("很抱歉，目前系统") != -1) {
                // The system is busy: report it for the first pending query and cache the reply during billing
                int n3 = -1;
                // Checks types 1, 2 and 3 in that order and handles only the first one pending.
                // For type 3, the cache key switches to the request's year and 1-based month, so
                // queryMonthBill's next-month check finds it.
                if (this.checkStartTimes.indexOfKey(1) != -1) {
                    n3 = 1;
                }
                else if (this.checkStartTimes.indexOfKey(2) != -1) {
                    n3 = 2;
                }
                else if (this.checkStartTimes.indexOfKey(3) != -1) {
                    n3 = 3;
                    final ApiResponse apiResponse3 = (ApiResponse)this.pendingPayloads.get(3);
                    if (apiResponse3 != null) {
                        value = apiResponse3.getYear();
                        value2 = apiResponse3.getMonth() + 1;
                    }
                }
                if (n3 != -1) {
                    this.removeTask(((Long) this.checkStartTimes.get(n3, Long.valueOf(-1L))).longValue(), n);
                    b = true;
                    this.checkStartTimes.delete(n3);
                    this.notifyCallbacks(n3, s2);
                    if (s2.indexOf("目前系统正在出帐") != -1) {
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(value).append(value2).append(value3).append("#x").append(System.currentTimeMillis()).append("#x").append(s2);
                        this.pendingResults.put(n3, sb2.toString());
                    }
                }
            }
            else if (((Long) this.checkStartTimes.get(7, Long.valueOf(-1L))).longValue() != -1L && this.unsubscribeTasks.size() > 0) {
                // Lets the handler methods decide these four request kinds; their return value
                // becomes the result, so a false still reaches the fallback below.
                b = this.handleUnsubscribeResult(s, s2, ((Long) this.checkStartTimes.get(7, Long.valueOf(-1L))).longValue(), n);
            }
            else if (((Long) this.checkStartTimes.get(8, Long.valueOf(-1L))).longValue() != -1L && this.exchangeTasks.size() > 0 && this.matchesExchangeNumber(s)) {
                b = this.handleExchangeResult(s, s2, ((Long) this.checkStartTimes.get(8, Long.valueOf(-1L))).longValue(), n);
            }
            else if (((Long) this.checkStartTimes.get(10, Long.valueOf(-1L))).longValue() != -1L && this.changeTasks.size() > 0) {
                b = this.handleChangeResult(s, s2, ((Long) this.checkStartTimes.get(10, Long.valueOf(-1L))).longValue(), n);
            }
            else if (this.bizTaskTimes.size() > 0 && this.matchesBizPrefix(s)) {
                b = this.handleOrderResult(s, s2, n);
            }
            else {
                b = false;
            }
        }
        else {
            b = false;
        }
        // Unrecognised reply shortly after a query was sent: hand it over with the pending checks
        if (!b && (s.startsWith("10086") || this.matchesExchangeNumber(s))) {
            // Finds the latest time in sentTimes. Within 180000 ms (3 minutes) of it, the message
            // counts as handled even when there are no pending checks or no listeners.
            long longValue8 = 0L;
            for (int i = 0; i < this.sentTimes.size(); ++i) {
                final Long n4 = (Long)this.sentTimes.valueAt(i);
                if (n4 != null && n4 > longValue8) {
                    longValue8 = n4;
                }
            }
            if (longValue8 != 0L && System.currentTimeMillis() - longValue8 < 180000L) {
                final List pendingChecks = this.getPendingChecks(s, s2);
                if (pendingChecks != null && pendingChecks.size() > 0 && this.resultListeners != null && this.resultListeners.size() > 0) {
                    for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                        resultListener.onSmsRecordsLoaded(s, s2, pendingChecks);
                    }
                }
                b = true;
            }
        }
        return b;
    }

    @Override
    public boolean checkPendingBiz(final String s, final String title, final String s2) {
        boolean b = false;
        // Expires orders older than 360000 ms (6 minutes), storing status 4 and clearing the
        // prefixes. It returns true, after telling listeners, if an order is still running; every
        // queued order must have its key in bizTaskTimes.
        for (int i = 0; i < this.orderTasks.size(); ++i) {
            final ContactInfo contactInfo = (ContactInfo) this.orderTasks.get(i);
            if (contactInfo != null) {
                final StringBuffer sb = new StringBuffer(contactInfo.getUrl());
                sb.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
                final String string = sb.toString();
                final Long startTime = (Long) this.bizTaskTimes.get(string);
                if (System.currentTimeMillis() - startTime > 360000L) {
                    this.orderTasks.remove(i);
                    this.bizTaskTimes.remove(string);
                    this.bizPrefixTimes.clear();
                    if (contactInfo.getRank() > 0) {
                        this.dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
                    }
                }
            }
        }
        if (this.orderTasks.size() > 0) {
            final ContactInfo contactInfo2 = (ContactInfo) this.orderTasks.get(0);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                final Iterator<ResultListener> iterator2 = this.resultListeners.iterator();
                while (iterator2.hasNext()) {
                    iterator2.next().onOrderResult(contactInfo2, "\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u529e\u7406\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a " + contactInfo2.getTitle() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
            b = true;
        }
        return b;
    }

    @Override
    public double getFee(final int n) {
        // Reads the current month's stored service list.
        JSONArray optJSONArray = null;
        final Calendar instance = Calendar.getInstance();
        final int value = instance.get(1);
        final int value2 = instance.get(2);
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(value, value2, 5, this.imsi);
        if (queryNotice != null && queryNotice.getContent() != null) {
            final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(queryNotice.getContent());
            if (valueAddedServices != null) {
                optJSONArray = valueAddedServices.optJSONArray("bizs");
            }
        }
        if (optJSONArray != null && optJSONArray.length() > 0) {
            String s = null;
            // Maps type 1–3 to a name fragment and returns the first listed value that is positive
            // and whose name contains that fragment. Any other type, no match or no stored list
            // gives 0.0.
            switch (n) {
                case 1: {
                    s = "WLAN";
                    break;
                }
                case 2: {
                    s = "移动数据流量套餐";
                    break;
                }
                case 3: {
                    s = "短信套餐";
                    break;
                }
            }
            if (s != null) {
                for (int i = 0; i < optJSONArray.length(); ++i) {
                    try {
                        final JSONObject jsonObject = optJSONArray.getJSONObject(i);
                        if (jsonObject != null) {
                            final String optString = jsonObject.optString("name");
                            final double optDouble = jsonObject.optDouble("value");
                            if (optString.indexOf(s) != -1 && optDouble > 0.0) {
                                return optDouble;
                            }
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return 0.0;
    }

    @Override
    public void queryBaseInfo(final long n, final long delay) {
        // Treats n as the maximum notice age in ms, with 0 meaning any stored notice from this
        // month is used. With n 20000, a notice 10 s old is dispatched, while one 30 s old or
        // unparsable makes it send the type-0 code.
        int n2 = 1;
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 0, this.imsi);
        if (queryNotice == null || (System.currentTimeMillis() - queryNotice.getReceiveTime().getTime() >= n && n != 0L)) {
            n2 = 0;
        }
        else {
            final JSONObject tariff = this.responseParser.parseTariff(queryNotice.getContent());
            if (tariff == null) {
                n2 = 0;
            }
            else {
                this.dispatchBaseInfo(tariff, queryNotice.getReceiveTime());
                // Advances the optimization only while step 0 is still pending, so a standalone
                // call during a run cannot skip another step.
                if (this.optimizing && this.optimizeSteps.indexOfKey(0) >= 0) {
                    this.runOptimizeStep(0);
                }
            }
        }
        if (n2 == 0) {
            this.sendSms("10086", (String)this.smsCodes.get(0), 0, null, delay);
        }
    }

    @Override
    public void queryBalance(final long n, final long delay) {
        int n2 = 0;
        final Calendar instance = Calendar.getInstance();
        final int value = instance.get(1);
        final int value2 = instance.get(2);
        final int value3 = instance.get(5);
        // Skips the replay check when n is between 1 and 60000 ms. With n 0 or above 60000, a
        // same-day cached busy reply is replayed first, and nothing else happens. For example, n
        // 30000 goes straight to the stored notice.
        if ((n <= 60000L && n != 0L) || !this.replayCachedResult(1, value, value2, value3)) {
            final NoticeInfo queryNotice = this.dataStore.getMonthNotice(value, value2, 1, this.imsi);
            // Uses a stored notice that is fresher than n, or of any age when n is 0; otherwise
            // the type-1 code is sent.
            if (queryNotice != null && (System.currentTimeMillis() - queryNotice.getReceiveTime().getTime() < n || n == 0L)) {
                final JSONObject usage = this.responseParser.parseUsage(queryNotice.getContent());
                if (usage != null) {
                    this.dispatchConsumption(usage, queryNotice.getReceiveTime());
                    n2 = 1;
                }
            }
            if (n2 == 0) {
                this.sendSms("10086", (String)this.smsCodes.get(1), 1, null, delay);
            }
        }
    }

    @Override
    public boolean checkPendingUnsubscribe(final String s) {
        // Expires a task 660000 ms after start if its list reply never came, or 360000 ms after
        // the index was sent. An expired task gets status 4. The method returns true when a task
        // remains, after telling listeners, and false when the list is empty.
        boolean b = true;
        for (int i = 0; i < this.unsubscribeTasks.size(); ++i) {
            final ContactInfo contactInfo = (ContactInfo) this.unsubscribeTasks.get(i);
            if (contactInfo != null) {
                final String title = contactInfo.getTitle();
                boolean b2 = false;
                final Long value = (Long) this.pendingUnsubTimes.get(title);
                if (value != null && System.currentTimeMillis() - value > 660000L) {
                    this.pendingUnsubTimes.remove(title);
                    b2 = true;
                }
                final Long value2 = (Long) this.unsubDoneTimes.get(title);
                if (value2 != null && System.currentTimeMillis() - value2 > 360000L) {
                    this.unsubDoneTimes.remove(title);
                    b2 = true;
                }
                if (!b2) {
                    continue;
                }
                this.unsubscribeTasks.remove(i);
                if (contactInfo.getRank() <= 0) {
                    continue;
                }
                this.dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
            }
        }
        if (this.unsubscribeTasks.size() > 0) {
            final ContactInfo contactInfo2 = (ContactInfo) this.unsubscribeTasks.get(0);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                    resultListener.onCancelResult(contactInfo2, "\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u9000\u8ba2\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u9000\u8ba2\u7684\u662f\uff1a" + contactInfo2.getTitle() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
        }
        else {
            b = false;
        }
        return b;
    }

    @Override
    public void queryBill(final long n, final long delay) {
        // Follows the same replay and stored-notice rules as queryBalance, but for the type-2
        // daily charge.
        int n2 = 0;
        final Calendar instance = Calendar.getInstance();
        final int value = instance.get(1);
        final int value2 = instance.get(2);
        final int value3 = instance.get(5);
        if ((n <= 60000L && n != 0L) || !this.replayCachedResult(2, value, value2, value3)) {
            final NoticeInfo queryNotice = this.dataStore.getMonthNotice(value, value2, 2, this.imsi);
            if (queryNotice != null && (System.currentTimeMillis() - queryNotice.getReceiveTime().getTime() < n || n == 0L)) {
                final JSONObject dailyCharge = this.responseParser.parseDailyCharge(queryNotice.getContent());
                if (dailyCharge != null) {
                    this.dispatchMonthTotal(dailyCharge, queryNotice.getReceiveTime());
                    n2 = 1;
                }
            }
            if (n2 == 0) {
                this.sendSms("10086", (String)this.smsCodes.get(2), 2, null, delay);
            }
        }
    }

    @Override
    public boolean checkPendingExchange(final String s) {
        // Drops an exchange older than 660000 ms together with its number prefix and stores status
        // -2. It returns true when one is still running, after telling listeners.
        boolean b = false;
        if (this.exchangeTasks.size() > 0) {
            for (int i = 0; i < this.exchangeTasks.size(); ++i) {
                final PagedItem pagedItem = (PagedItem) this.exchangeTasks.get(i);
                if (pagedItem != null) {
                    final String name = pagedItem.getName();
                    final Long value = (Long) this.exchangeTimes.get(name);
                    if (value != null && System.currentTimeMillis() - value > 660000L) {
                        this.exchangeTimes.remove(name);
                        this.exchangeNumbers.remove(pagedItem.getSmsNumber());
                        this.exchangeTasks.remove(i);
                        if (pagedItem.getRecordId() > 0) {
                            this.dataStore.updateExchangeStatus(pagedItem.getRecordId(), -2);
                        }
                    }
                }
            }
        }
        if (this.exchangeTasks.size() > 0) {
            final PagedItem pagedItem2 = (PagedItem) this.exchangeTasks.get(0);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                    resultListener.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u5151\u6362\u4e00\u4e2a\u5546\u54c1\uff0c\u6b63\u5728\u5151\u6362\u7684\u662f\uff1a" + pagedItem2.getName() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
            b = true;
        }
        return b;
    }

    @Override
    public void queryFreeUsage(final long n, final long delay) {
        // Has no exemption for zero: elapsed time is never negative, so n 0 always sends the
        // type-4 code.
        int n2 = 1;
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 4, this.imsi);
        if (queryNotice == null || System.currentTimeMillis() - queryNotice.getReceiveTime().getTime() >= n) {
            n2 = 0;
        }
        else {
            final JSONObject packageUsage = this.responseParser.parsePackageUsage(queryNotice.getContent());
            if (packageUsage == null) {
                n2 = 0;
            }
            else {
                this.dispatchTrafficPackages(packageUsage, queryNotice.getReceiveTime());
            }
        }
        if (n2 == 0) {
            this.sendSms("10086", (String)this.smsCodes.get(4), 4, null, delay);
        }
    }

    @Override
    public void queryBizList(final long n, final long delay) {
        // Uses the same age rule as queryFreeUsage. Stored lists go to handleBizInfo with a null
        // sender, so no unsubscribe step is sent from cache.
        int n2 = 1;
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 5, this.imsi);
        if (queryNotice == null || System.currentTimeMillis() - queryNotice.getReceiveTime().getTime() >= n) {
            n2 = 0;
        }
        else {
            final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(queryNotice.getContent());
            if (valueAddedServices == null) {
                n2 = 0;
            }
            else {
                this.handleBizInfo(null, valueAddedServices, queryNotice.getReceiveTime());
            }
        }
        if (n2 == 0) {
            this.sendSms("10086", (String)this.smsCodes.get(5), 5, null, delay);
        }
    }

    @Override
    public boolean checkPendingPackageChange(final String s) {
        // Drops a package change older than 660000 ms and stores status -2. It returns true when
        // one is still running, after telling listeners.
        boolean b = false;
        if (this.changeTasks.size() > 0) {
            for (int i = 0; i < this.changeTasks.size(); ++i) {
                final RecordInfo recordInfo = (RecordInfo) this.changeTasks.get(i);
                if (recordInfo != null) {
                    final String title = recordInfo.getTitle();
                    final Long value = (Long) this.changeTimes.get(title);
                    if (value != null && System.currentTimeMillis() - value > 660000L) {
                        this.changeTimes.remove(title);
                        this.changeTasks.remove(i);
                        if (recordInfo.getRecordId() > 0) {
                            this.dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), -2);
                        }
                    }
                }
            }
        }
        if (this.changeTasks.size() > 0) {
            final RecordInfo recordInfo2 = (RecordInfo) this.changeTasks.get(0);
            if (this.resultListeners != null && this.resultListeners.size() > 0) {
                for (final ResultListener resultListener : (List<ResultListener>) this.resultListeners) {
                    resultListener.onSmsSent("\u6e29\u99a8\u63d0\u793a", "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u66f4\u6362\u4e00\u4e2a\u8d44\u8d39\u5957\u9910\uff0c\u6b63\u5728\u66f4\u6362\u7684\u662f\uff1a" + recordInfo2.getTitle() + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01", false);
                }
            }
            b = true;
        }
        return b;
    }

    @Override
    public void queryIntegral(final long n, final long delay) {
        // Never checks the busy-reply cache. A notice fresher than n, or any notice when n is 0,
        // answers without sending.
        int n2 = 0;
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 6, this.imsi);
        if (queryNotice != null && (System.currentTimeMillis() - queryNotice.getReceiveTime().getTime() < n || n == 0L)) {
            final JSONObject score = this.responseParser.parseScore(queryNotice.getContent());
            if (score != null) {
                this.dispatchScore(score, queryNotice.getReceiveTime());
                n2 = 1;
            }
        }
        if (n2 == 0) {
            this.sendSms("10086", (String)this.smsCodes.get(6), 6, null, delay);
        }
    }

    private void initCollections() {
        (this.smsCodes = new SparseArray()).put(0, "499");
        this.smsCodes.put(2, "1012");
        this.smsCodes.put(1, "1011");
        this.smsCodes.put(4, "103");
        this.smsCodes.put(5, "0000");
        this.smsCodes.put(3, "1011");
        this.smsCodes.put(6, "1021");
        this.pendingUnsubTimes = new HashMap();
        this.unsubDoneTimes = new HashMap();
        this.exchangeTimes = new HashMap();
        this.exchangeNumbers = new HashMap();
        this.bizTaskTimes = new HashMap();
        this.bizPrefixTimes = new HashMap();
        this.orderTasks = new ArrayList();
        this.unsubscribeTasks = new ArrayList();
        this.exchangeTasks = new ArrayList();
        this.monthBillLists = new SparseArray();
        this.optimizeSteps = new SparseIntArray();
        this.changeTasks = new ArrayList();
        this.changeTimes = new HashMap();
        this.pendingResults = new SparseArray();
    }

    @Override
    public String normalizeError(final int n, final int n2, String text) {
        // Rewrites text only when n2 is 0 and the type is 1, 5 or 6. Type 1 checks two keywords
        // and the others one. Any other combination, including null text, returns the input
        // unchanged.
        switch (n) {
            case 1: {
                if (n2 == 0 && text != null) {
                    if (text.indexOf("很抱歉，目前系统正在出帐") != -1) {
                        text = "\u5df2\u7528\u8bdd\u8d39\u53ca\u4f59\u989d\n正进行月初出帐";
                        break;
                    }
                    if (text.indexOf("检查不到您的sim卡,") != -1) {
                        text = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n无法执行操作!";
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 5: {
                if (n2 == 0 && text != null && text.indexOf("检查不到您的sim卡,") != -1) {
                    text = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n无法执行操作!";
                    break;
                }
                break;
            }
            case 6: {
                if (n2 == 0 && text != null && text.indexOf("检查不到您的sim卡,") != -1) {
                    text = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n无法执行操作!";
                    break;
                }
                break;
            }
        }
        return text;
    }

    @Override
    public void startOptimize() {
        // Seeds the steps only when none remain. A second call during a run leaves the steps as
        // they are but still restarts the 10-minute timeout.
        if (this.optimizeSteps.size() == 0) {
            for (final int i : this.optimizeTypes) {
                this.optimizeSteps.put(i, i);
            }
            this.optimizing = true;
            this.runOptimizeStep(-1);
        }
        if (this.optimizeTask != null) {
            this.optimizeTask.cancel();
            // Cancels the previous timeout, then purge drops cancelled tasks from the timer's
            // queue.
            this.timer.purge();
        }
        this.optimizeTask = new OptimizeTimeoutTask(this);
        this.timer.schedule(this.optimizeTask, 600000L);
    }

    @Override
    public boolean isOptimizing() {
        return this.optimizing;
    }

    @Override
    public List getDiffRecords() {
        // Returns up to three comparison records from the current month's package notice: type 1
        // for data, type 2 for messages and type 3 for calls.
        final ArrayList<Object> list = new ArrayList<Object>();
        final Calendar instance = Calendar.getInstance();
        final int value = instance.get(1);
        final int value2 = instance.get(2);
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(value, value2, 4, this.imsi);
        if (queryNotice != null && queryNotice.getContent() != null) {
            final JSONObject packageUsage = this.responseParser.parsePackageUsage(queryNotice.getContent());
            if (packageUsage != null) {
                // Uses -1 as the default so a missing figure skips its record; a stored traffic
                // summary is also required for data.
                final double optDouble = packageUsage.optDouble("netUse", -1.0);
                if (optDouble > -1.0) {
                    final UsageStatistics queryMonthTotal = this.dataStore.getMonthlyTrafficSummary(this.imsi, value, value2);
                    if (queryMonthTotal != null) {
                        final long n = queryMonthTotal.getSentBytes() + queryMonthTotal.getReceivedBytes();
                        final TaskRecord taskRecord = new TaskRecord();
                        taskRecord.setType(1);
                        // Converts the operator figure from MB to bytes to match the local byte
                        // count; 12.5 gives 13107200.
                        taskRecord.setOperatorUsed((long)(optDouble * 1024.0 * 1024.0));
                        taskRecord.setLocalUsed(n);
                        taskRecord.setProvince("gx");
                        taskRecord.setImsi(this.imsi);
                        taskRecord.setUpdateTime(queryNotice.getReceiveTime());
                        taskRecord.setState(0);
                        list.add(taskRecord);
                    }
                }
                final int optInt = packageUsage.optInt("smsUse", -1);
                if (optInt != -1) {
                    final int n2 = (int)this.dataStore.sumUsage(4, -1, 0, this.imsi);
                    final TaskRecord taskRecord2 = new TaskRecord();
                    taskRecord2.setType(2);
                    taskRecord2.setOperatorUsed((long) optInt);
                    taskRecord2.setLocalUsed((long) n2);
                    taskRecord2.setProvince("gx");
                    taskRecord2.setImsi(this.imsi);
                    taskRecord2.setUpdateTime(queryNotice.getReceiveTime());
                    taskRecord2.setState(0);
                    list.add(taskRecord2);
                }
                final int optInt2 = packageUsage.optInt("callUse", -1);
                if (optInt2 != -1) {
                    // Divides the summed call usage by 60 with integer division, so 125 gives 2.
                    final long n3 = this.dataStore.sumUsage(2, -1, 0, this.imsi) / 60L;
                    final TaskRecord taskRecord3 = new TaskRecord();
                    taskRecord3.setType(3);
                    taskRecord3.setOperatorUsed((long) optInt2);
                    taskRecord3.setLocalUsed(n3);
                    taskRecord3.setProvince("gx");
                    taskRecord3.setImsi(this.imsi);
                    taskRecord3.setUpdateTime(queryNotice.getReceiveTime());
                    taskRecord3.setState(0);
                    list.add(taskRecord3);
                }
            }
        }
        return list;
    }

    // Suggests traffic add-on packages when the remaining data falls under the configured threshold
    @Override
    public List getFlowSuggestions() {
        // Starts n as the local byte count for this month, including extra bytes.
        final Calendar instance = Calendar.getInstance();
        final int value = instance.get(1);
        final int value2 = instance.get(2);
        long n = 0L;
        final UsageStatistics monthTotal = this.getMonthStatistics(value, value2, true);
        if (monthTotal != null) {
            n = monthTotal.getReceivedBytes() + monthTotal.getSentBytes() + monthTotal.getExtraBytes();
        }
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(value, value2, 4, this.imsi);
        if (queryNotice != null && queryNotice.getContent() != null) {
            final Map trafficUsage = this.parseTrafficUsage(queryNotice.getContent());
            double n2 = (Double) trafficUsage.get("total");
            final double n3 = (Double) trafficUsage.get("use");
            final double n4 = (Double) trafficUsage.get("totalTd");
            final double n5 = (Double) trafficUsage.get("useTd");
            // 8388608 bytes is 8 MiB. If the local count exceeds the operator's reported use by
            // more than that, n is rebuilt as operator use plus local traffic since the notice's
            // hour plus the free quota. For example, use 50 MB against 70 MB counted locally
            // triggers the rebuild.
            if (n - (long) (1024.0 * n3 * 1024.0) > 8388608L) {
                instance.setTime(queryNotice.getReceiveTime());
                final UsageStatistics queryUsageByHour = this.dataStore.getUsageSince(this.imsi, value, value2, instance.get(5), instance.get(11));
                if (queryUsageByHour != null) {
                    queryUsageByHour.setExtraBytes(this.getFreeQuota(value, value2, 0));
                    n = (long) (n3 * 1024L * 1024L) + queryUsageByHour.getReceivedBytes() + queryUsageByHour.getSentBytes() + queryUsageByHour.getExtraBytes();
                }
            }
            final double n6 = (Double) trafficUsage.get("useNight");
            if (n6 > 0.0) {
                // Subtracts night and TD use as bytes, to match "total", which already excludes
                // those allowances.
                n -= (long) (1024.0 * n6 * 1024.0);
            }
            if (n5 > 0.0) {
                n -= (long) (1024.0 * n5 * 1024.0);
            }
            // For a notice containing "夜猫", also subtracts local traffic between hours 0 and 7 on
            // the notice day.
            if (queryNotice.getContent().indexOf("夜猫") != -1) {
                final Calendar instance2 = Calendar.getInstance();
                instance2.setTime(queryNotice.getReceiveTime());
                final int value3 = instance2.get(1);
                final int value4 = instance2.get(2);
                final int value5 = instance2.get(5);
                final UsageStatistics queryUsageRange = this.dataStore.getUsageBetweenHours(this.imsi, value3, value4, value5, 0, 7);
                if (queryUsageRange != null) {
                    n -= queryUsageRange.getReceivedBytes() + queryUsageRange.getSentBytes();
                }
            }
            // Adds allowance in MB for packages opened since the notice, according to the price in
            // the name: 2元 gives 10, 5元 30, 10元 70 and 20元 150. 2元 needs the first package phrase;
            // the others accept either phrase, and other names add nothing.
            final List queryPackages = this.dataStore.getOpenedBusinessesSince(this.imsi, queryNotice.getReceiveTime());
            for (final Map map : (List<Map>) queryPackages) {
                final String s = (String)map.get("name");
                if (s != null) {
                    if (s.indexOf("2元") != -1 && s.indexOf("叠加包") != -1) {
                        n2 += 10.0;
                    }
                    else if (s.indexOf("5元") != -1 && (s.indexOf("叠加包") != -1 || s.indexOf("流量专属可选包") != -1)) {
                        n2 += 30.0;
                    }
                    else if (s.indexOf("10元") != -1 && (s.indexOf("叠加包") != -1 || s.indexOf("流量专属可选包") != -1)) {
                        n2 += 70.0;
                    }
                    else {
                        if (s.indexOf("20元") == -1 || (s.indexOf("叠加包") == -1 && s.indexOf("流量专属可选包") == -1)) {
                            continue;
                        }
                        n2 += 150.0;
                    }
                }
            }
            final ScheduleItem recordSchedule = this.loadNetSettings();
            // Returns no suggestion while the remaining MB exceed the configured threshold. For
            // example, a total of 100 plus one 5元 package gives 130; 125 MB used leaves 5, which
            // passes a threshold of 9.
            if (n2 - n / 1024.0 / 1024.0 > recordSchedule.getThreshold()) {
                return null;
            }
            // With no TD allowance, returns the configured recommendations or a default item. The
            // default's url, description and region act as message text, sender prefix and success
            // keyword when passed to subscribeBiz and handleOrderResult.
            if (n4 == 0.0) {
                final ArrayList<ContactInfo> rows = new ArrayList<ContactInfo>();
                final List items = recordSchedule.getRecommendations();
                if (items == null || items.size() == 0) {
                    final ContactInfo e = new ContactInfo();
                    e.setName("net");
                    e.setUrl("6662");
                    e.setDescription("10086");
                    e.setTitle("2\u5143\u6d41\u91cf\u53e0\u52a0\u5305");
                    e.setRegion("成功订购2元10M流量套餐叠加包");
                    e.setImagePath("流量已不足9M，建议开通2元叠加包\n优化后可省8元。");
                    e.setContent("您目前的流量剩余已不足9M，建议您立即开通2元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省8元流量费。");
                    e.setPriority(1);
                    e.setTotal(2);
                    rows.add(e);
                }
                else {
                    for (final ContactInfo contactInfo : (List<ContactInfo>) items) {
                        contactInfo.setPriority(1);
                        contactInfo.setTotal(2);
                        rows.add(contactInfo);
                    }
                }
                return rows;
            }
            // Repeats the check with operator figures only: total minus (use minus night use minus
            // TD use).
            if (n2 - (n3 - n6 - n5) > recordSchedule.getThreshold()) {
                return null;
            }
            final ArrayList<ContactInfo> rows2 = new ArrayList<ContactInfo>();
            // Computes the TD allowance left; n8 is local MB since the notice, truncated to whole
            // MB by long division.
            final double n7 = n4 - n5;
            instance.setTime(queryNotice.getReceiveTime());
            final UsageStatistics queryUsageByHour2 = this.dataStore.getUsageSince(this.imsi, value, value2, instance.get(5), instance.get(11));
            double n8;
            if (queryUsageByHour2 != null) {
                n8 = (queryUsageByHour2.getReceivedBytes() + queryUsageByHour2.getSentBytes()) / 1024L / 1024L;
            }
            else {
                n8 = 0.0;
            }
            ContactInfo e2 = null;
            final List items2 = recordSchedule.getRecommendations();
            if (items2 == null || items2.size() == 0) {
                e2 = new ContactInfo();
                e2.setName("net");
                e2.setUrl("6662");
                e2.setDescription("10086");
                e2.setTitle("2\u5143\u6d41\u91cf\u53e0\u52a0\u5305");
                e2.setRegion("成功订购2元10M流量套餐叠加包");
                e2.setImagePath("\u666e\u901a\u6d41\u91cf\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u5f00\u901a2\u5143\u53e0\u52a0\u5305\n\u4f18\u5316\u540e\u53ef\u77018\u5143\u3002");
                e2.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db39M\uff0c\u4e14TD\u6d41\u91cf\u4e5f\u4e0d\u8db39M,\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a2\u5143\u6d41\u91cf\u53e0\u52a0\u5305\uff0c\u5305\u542b10M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u77018\u5143\u6d41\u91cf\u8d39\u3002");
                e2.setPriority(1);
                e2.setTotal(2);
                rows2.add(e2);
            }
            // If TD traffic still exceeds the threshold after local use, only general traffic is
            // low: the default item gets the general texts, and configured items use their
            // normalLow texts when both are set.
            if (n7 - n8 > recordSchedule.getThreshold()) {
                if (e2 != null) {
                    e2.setImagePath("普通流量已不足9M，建议开通2元叠加包\n优化后可省8元。");
                    e2.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通2元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省8元流量费。");
                    return rows2;
                }
                for (final ContactInfo contactInfo2 : (List<ContactInfo>) items2) {
                    if (!DownloadUtils.isEmpty(contactInfo2.getNormalLowTip()) && !DownloadUtils.isEmpty(contactInfo2.getNormalLowDetail())) {
                        contactInfo2.setImagePath(contactInfo2.getNormalLowTip());
                        contactInfo2.setContent(contactInfo2.getNormalLowDetail());
                    }
                    contactInfo2.setPriority(1);
                    contactInfo2.setTotal(2);
                    rows2.add(contactInfo2);
                }
                return rows2;
            }
            else {
                // Otherwise both allowances are low: configured items take their allLow texts when
                // both are set, and the default item keeps the texts it was built with.
                if (items2 != null && items2.size() > 0) {
                    for (final ContactInfo contactInfo3 : (List<ContactInfo>) items2) {
                        if (!DownloadUtils.isEmpty(contactInfo3.getAllLowTip()) && !DownloadUtils.isEmpty(contactInfo3.getAllLowDetail())) {
                            contactInfo3.setImagePath(contactInfo3.getAllLowTip());
                            contactInfo3.setContent(contactInfo3.getAllLowDetail());
                        }
                        contactInfo3.setPriority(1);
                        contactInfo3.setTotal(2);
                        rows2.add(contactInfo3);
                    }
                    return rows2;
                }
                return rows2;
            }
        }
        return null;
    }

    @Override
    public List getOpenedBizNames() {
        final ArrayList<String> list = new ArrayList<String>();
        final Calendar instance = Calendar.getInstance();
        final NoticeInfo queryNotice = this.dataStore.getMonthNotice(instance.get(1), instance.get(2), 5, this.imsi);
        if (queryNotice != null) {
            final JSONObject valueAddedServices = this.responseParser.parseValueAddedServices(queryNotice.getContent());
            if (valueAddedServices != null) {
                final JSONArray optJSONArray = valueAddedServices.optJSONArray("bizs");
                if (optJSONArray != null && optJSONArray.length() > 0) {
                    // Wraps the whole loop in the try, so a JSONException ends the scan and keeps
                    // the names gathered so far.
                    try {
                        for (int i = 0; i < optJSONArray.length(); ++i) {
                            final JSONObject jsonObject = optJSONArray.getJSONObject(i);
                            if (jsonObject != null) {
                                final String optString = jsonObject.optString("name");
                                if (!DownloadUtils.isEmpty(optString)) {
                                    list.add(optString.trim().replace("*", ""));
                                }
                            }
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * A request that timed out leaves its queue: a business order (-1), the first step of an
     * unsubscribe (the business-list query), an exchange or a package change.
     */
    @Override
    public void dropRequest(final int type, final String key, final String text, final Object item) {
        // Removes the item with List.remove, which compares by equals. Type -1 clears every order
        // prefix, and any type not listed is ignored.
        if (type == -1) {
            this.bizTaskTimes.remove(key);
            this.bizPrefixTimes.clear();
            this.orderTasks.remove(item);
        } else if (type == TYPE_BIZ_LIST) {
            this.pendingUnsubTimes.remove(key);
            this.unsubscribeTasks.remove(item);
        } else if (type == TYPE_EXCHANGE) {
            this.exchangeTimes.remove(key);
            this.exchangeNumbers.remove(text);
            this.exchangeTasks.remove(item);
        } else if (type == TYPE_CHANGE_PACKAGE) {
            this.changeTimes.remove(key);
            this.changeTasks.remove(item);
        }
    }

    @Override
    public boolean stopOptimize() {
        // Returns false when no steps remain. optimizeTask is left scheduled, and later replies
        // still reach handleSms, but runOptimizeStep does nothing once optimizing is false.
        if (this.optimizeSteps.size() == 0) {
            return false;
        }
        this.optimizeSteps.clear();
        this.optimizing = false;
        return true;
    }
}

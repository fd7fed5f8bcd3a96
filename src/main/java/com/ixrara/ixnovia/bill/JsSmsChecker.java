/*
 * Runs account queries and service orders for one carrier over SMS. Query methods first try a
 * reply cached in memory or a notice stored this month, and otherwise text a service code to the
 * service number. handleSms then matches the carrier's reply by which query type is pending in
 * checkStartTimes and by keywords, parses it with BillParser9, stores it and passes the result to
 * the listeners. Orders, unsubscribes, package changes and points exchanges each allow one task at
 * a time, each with its own list and start-time maps; those maps expire stale tasks in the
 * checkPending methods and supply sender prefixes that let handleSms accept replies from other
 * numbers. startOptimize chains the base, total-bill and free-usage queries through optimizeStep,
 * and getFlowSuggestions compares stored and locally counted data use with a threshold to offer
 * top-up packages.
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
 * Extends BaseSmsChecker, which supplies the dataStore, checkStartTimes, sentTimes, pendingMap,
 * pendingPayloads, timer, prefs and listener lists used throughout; none of them is declared here.
 */
public class JsSmsChecker extends BaseSmsChecker {

    /**
     * Maps a business title to the time its unsubscribe was requested. checkPendingUnsubscribe
     * drops the task once this is over eleven minutes old, and handleBizList moves the title from
     * here to cancelTimes when it sends the cancel reply.
     */
    Map orderTimes;
    /**
     * Maps a business title to the time the cancel index was texted back; an age over six minutes
     * here also expires the unsubscribe task. Both this map and orderTimes are cleared when a
     * service-list reply carries no bizs array.
     */
    Map cancelTimes;
    /**
     * Exchange name to start time; checkPendingExchange expires the exchange once this is over
     * eleven minutes old.
     */
    Map exchangeTimes;
    /**
     * Keys are the numbers exchange requests were sent to. isExchangeSender accepts any sender
     * starting with one of them, so each key must be removed when its exchange ends or later texts
     * from that number keep being routed here.
     */
    Map exchangeKeys;
    /**
     * Holds at most one PagedItem, because exchangeIntegral only adds when the list is empty; the
     * handlers read only the first entry.
     */
    List exchangeTasks;
    /**
     * Package title to start time; checkPendingPackageChange expires the change after eleven
     * minutes.
     */
    Map packageTimes;
    /**
     * At most one RecordInfo, for the same reason as exchangeTasks; handlePackageSms only looks at
     * the first.
     */
    List packageTasks;	
    /**
     * Key is url_description_title of the order in progress, value its start time. The same time
     * keys the timeout task in pendingMap, so removeBizTask can find and cancel that timeout from
     * the key alone.
     */
    Map taskTimes;
    /**
     * Sender prefixes for order replies: the task's description and, when non-empty, its website,
     * each mapped to the start time. isTrackedSender scans these keys, so a leftover entry keeps
     * routing that sender's texts into handleSms.
     */
    Map taskKeys;
    /**
     * The order in progress; subscribeBiz only adds when the list is empty, so handleOrderSms and
     * getPendingChecks read index 0.
     */
    List handleTasks;
    /**
     * The unsubscribe in progress, at most one; handleBizList matches its title against the
     * service list to find the cancel index.
     */
    List unsubscribeTasks;
    /**
     * Query text per TYPE_ constant, sent to the service number. The TYPE_SCORE entry can be
     * replaced at run time by handleScore or queryIntegral, and the replacement stays for later
     * queries.
     */
    private SparseArray serviceCodes;
    /**
     * Multi-month batches: each value is a list of ApiResponse, one per month. handleSms fills the
     * first batch reply by reply, and handleMonthBills deletes a batch by its year, month and
     * count key.
     */
    private SparseArray monthBills;
    /**
     * Types still to run in a full check, with key and value both the type. SparseIntArray keeps
     * its keys sorted, so keyAt(0) is the lowest pending type.
     */
    SparseIntArray optimizeSteps;
    /**
     * True while a full check is stepping; handleSms and queryBaseInfo call optimizeStep only when
     * it is set.
     */
    boolean optimizing;
    /**
     * Set once a total bill has parsed; handleBalance reports nothing until this, hasBalance and
     * totalFee are all set.
     */
    private boolean hasBill;
    private boolean hasBalance;
    /**
     * Month's total spending from the last total-bill parse, -1.0 when the parsed object has no
     * total; reused by every later balance report.
     */
    private Double totalFee;
    private Double balance;
    /**
     * Last parsed total-bill reply, kept across calls so whichever of the bill and balance replies
     * arrives second can be paired with the first.
     */
    private JSONObject billJson;
    /**
     * Last parsed balance reply; when null at bill time, this month's stored balance notice is
     * parsed instead.
     */
    private JSONObject balanceJson;
    // cached "billing period" replies, stored as "yyyyMd#x<time>#x<body>"
    private SparseArray pendingResults;

    /**
     * Returned by getProvinceCode; stored notices are saved with the same literal "js".
     */
    private final String channel = "js";
    /**
     * Destination of every query sent through sendSms. The reply checks use the same digits as a
     * prefix, so replies from longer numbers that begin with them are accepted too.
     */
    private final String servicePhone = "10086";
    /**
     * Province name passed to listeners in onBizUpdated together with the parsed base info.
     */
    private final String provinceName = "\u6c5f\u82cf\u79fb\u52a8";

    /**
     * The type codes key checkStartTimes, serviceCodes, pendingResults, pendingPayloads and the
     * stored notices, and optimizeStep switches on them. TYPE_ORDER is also the type that
     * removeBizTask writes for an order task.
     */
    public final int TYPE_BASE = 0;
    public final int TYPE_BALANCE = 1;
    public final int TYPE_TOTAL_BILL = 2;
    public final int TYPE_MONTH_BILL = 3;
    public final int TYPE_FREE = 4;
    public final int TYPE_BIZ = 5;
    public final int TYPE_SCORE = 6;
    public final int TYPE_CANCEL = 7;
    public final int TYPE_EXCHANGE = 8;
    public final int TYPE_ORDER = 9;
    public final int TYPE_PACKAGE = 10;
    private String brandName;

    /**
     * Types run by a full check. The run order comes from the sorted keys of optimizeSteps, not
     * from this array: base, then total bill, then free usage.
     */
    private int[] optimizeTypes = new int[] { TYPE_BASE, TYPE_TOTAL_BILL, TYPE_FREE };
	/**
	 * The pending ten-minute timeout of a full check; startOptimize cancels the old one before
	 * scheduling a new one.
	 */
	private TimerTask optimizeTask = null;
	/**
	 * Turns reply text into JSON for every query type; the same parser reads both fresh replies
	 * and stored notices.
	 */
	private BillParser9 parser = new BillParser9();

	/**
	 * initCollections must run before any handler, since every map and list used here is created
	 * there rather than at its declaration.
	 */
	public JsSmsChecker(Context context) {
		super(context);
		initCollections();
	}

	/**
	 * Ends an order task. It rebuilds the url_description_title key used by subscribeBiz, cancels
	 * the task's timeout and marks its entry through removeBizTask, and forgets the task's time
	 * and sender prefixes. It then writes the status to the stored business record when rank is
	 * positive and notifies the listeners. handleOrderSms passes 0 on success, 1 when the service
	 * was already open and 3 on failure. A null task does nothing, not even notify.
	 */
	public void finishTask(ContactInfo task, String title, String message, int status, boolean success, int smsType) {
		if (task != null) {
			StringBuffer taskKey = new StringBuffer(task.getUrl());
		     taskKey.append("_").append(task.getDescription())
		              .append("_").append(task.getTitle());
		     String key = taskKey.toString();
			Log.d("CheckSmsJsImpl", "removeTaskAndBizMap,key=" + key);
            // Must run before taskTimes.remove, because removeBizTask looks up the start time
            // under this key.
            removeBizTask(key, smsType);
            taskTimes.remove(key);
            // Removing both prefixes stops isTrackedSender, and with it handleSms, from treating
            // later texts from these senders as order replies.
            taskKeys.remove(task.getDescription());
            taskKeys.remove(task.getWebsite());
            if (task.getRank() > 0) {
            	this.dataStore.updateBusinessStatus(task.getRank(), status);
            	// A positive duration also reports the status on a background thread; the
            	// listeners are still notified right away below.
            	if (task.getDuration() > 0) {
            		new ReportStatusThread(this, task, status).start();
            	}
            }
            if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
            	for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
            		callback.onOrderResult(task, title, message, success);
                }
            }
        }
	}
	
	/**
	 * Looks up the order's start time. That time is the pendingMap key of the scheduled timeout,
	 * which is cancelled so it does not fire after the reply has come. The same time identifies
	 * the task entry updated with TYPE_ORDER and the reply's type. With no stored time there is
	 * nothing to cancel or update.
	 */
	private void removeBizTask(String key, int smsType) {
		Long exitTime = (Long) this.taskTimes.get(key);
		if (exitTime != null) {
			Log.d("CheckSmsJsImpl", "removeBizTask,key=" + key + ",exitTime=" + exitTime);
            TimerTask timerTask = (TimerTask) this.pendingMap.get(exitTime);
            if (timerTask != null) {
            	timerTask.cancel();
            }
            this.dataStore.updateTaskStatus(exitTime.longValue(), TYPE_ORDER, smsType);
        }
    }

	/**
	 * Turns a parsed service-list reply into ResultHolder entries. When a sender number is given
	 * and an unsubscribe is pending, it also texts back the list index of the matching service to
	 * cancel it. Last, it compares the list with this month's stored list and passes the counts,
	 * the entries and both differences to every listener.
	 */
	private void handleBizList(String smsNumber, JSONObject json, Date createdAt) {
        List valueAddeds = new ArrayList();
        int bizCount = json.optInt("total");
        int freeCount = json.optInt("free");
        JSONArray bizs = json.optJSONArray("bizs");
        if (bizs != null) {
            for (int i = 0; i < bizs.length(); ++i) {
                try {
                    JSONObject item = bizs.getJSONObject(i);
                    ResultHolder holder = new ResultHolder();
                    // index is the number that the reply gives each service; 0 or a missing index
                    // means no cancel can be sent for that entry.
                    int index = item.optInt("index", 0);
                    holder.setName(item.optString("name"));
                    holder.setValue(Integer.valueOf(item.optInt("value", 0)));
                    valueAddeds.add(holder);
                    // smsNumber is null when the list comes from a stored notice through
                    // queryBizList, so a cached list never triggers a cancel.
                    if ((smsNumber != null) && (this.unsubscribeTasks.size() > 0) && (index > 0)) {
                        for (int j = 0; j < this.unsubscribeTasks.size(); ++j) {
                               ContactInfo task = (ContactInfo) this.unsubscribeTasks.get(j);
                               if (task != null) {
                                   // Asterisks are stripped from both names before comparing, so a
                                   // listed "A*B" matches a task titled "AB". The holder's own
                                   // name is changed too, so listeners see the stripped name, but
                                   // only while an unsubscribe is pending.
                                   String name1 = task.getTitle().replace("*", "");
                                   if (holder.getName() != null) {
                                       holder.setName(((String) holder.getName()).replace("*", ""));
                                   }
                                    if (name1.equals(holder.getName())) {
                                       // Moves the title from the request-time map to the
                                       // cancel-time map, so checkPendingUnsubscribe now applies
                                       // the six-minute limit instead of eleven.
                                       this.orderTimes.remove(task.getTitle());
                                       this.cancelTimes.put(task.getTitle(), Long.valueOf(System.currentTimeMillis()));
                                       // Stores a new business record with priority 2 and keeps
                                       // its id as rank, which handleCancelSms later sets to 0 or
                                       // 3.
                                       task.setRank(this.dataStore.insertBusinessRecord(this.deviceId, this.imsi, task.getTitle(), task.getLevel(), 2, -1, -1, -1));
                                       // Replies with the bare index as text; the five-minute
                                       // UnsubscribeTimeoutTask5 covers the case where no result
                                       // arrives.
                                       sendSmsWithTask(smsNumber, Integer.toString(index), TYPE_CANCEL, null,
                                                new UnsubscribeTimeoutTask5(this, TYPE_CANCEL, name1), 300000L);
                                   }
                               }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a bizs array there is nothing to match a cancel against, so the unsubscribe
            // timing in these maps is reset.
            if (!this.orderTimes.isEmpty()) {
                this.orderTimes.clear();
            }
            if (!this.cancelTimes.isEmpty()) {
                this.cancelTimes.clear();
            }
        }
        List cancels = new ArrayList();
        List newValueAddeds = new ArrayList();
        // compareBizList fills both lists from the stored notice; the listeners get them after the
        // full entry list.
        compareBizList(valueAddeds, newValueAddeds, cancels);
        for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
            callback.onCallUsageUpdated(bizCount, freeCount, valueAddeds, createdAt, newValueAddeds, cancels);
        }
    }

	/**
	 * Combines a completed multi-month batch into per-name averages. Each month's total and items
	 * are summed by name into one holder per name, and each month's own list goes into logs. Each
	 * sum is then divided by the number of entries in logs and rounded to two decimals. Nothing
	 * happens for an empty batch or with no listeners.
	 */
	private void handleMonthBills(List bills, Date createdAt) {
        if ((bills != null) && (bills.size() > 0) && (this.resultListeners != null) && (this.resultListeners.size() > 0)) {
            List items = new ArrayList();
            Map maps = new HashMap();
            SparseArray logs = new SparseArray();
            for (Object obj : bills) {
                ApiResponse bill = (ApiResponse) obj;
                JSONObject json = bill.getBill();
                if (json != null) {
                    List item = new ArrayList();
                    ResultHolder total = new ResultHolder();
                    // The month total gets a fixed name so it sums across months like any other
                    // entry.
                    total.setName("月总消费");
                    total.setValue(Double.valueOf(json.optDouble("total")));
                    item.add(total);
                    ResultHolder cur = (ResultHolder) maps.get(total.getName());
                    if (cur == null) {
                        cur = new ResultHolder();
                        cur.setName(total.getName());
                        cur.setValue(total.getValue());
                        items.add(cur);
                        maps.put(total.getName(), cur);
                    } else {
                        cur.setValue(Double.valueOf(((Double) cur.getValue()).doubleValue()
                                + ((Double) total.getValue()).doubleValue()));
                    }
                    JSONArray array = json.optJSONArray("items");
                    if ((array != null) && (array.length() > 0)) {
                        for (int j = 0; j < array.length(); ++j) {
                            try {
                                JSONObject chnObj = array.getJSONObject(j);
                                ResultHolder holder = new ResultHolder();
                                holder.setName(chnObj.optString("name"));
                                holder.setValue(Double.valueOf(chnObj.optDouble("value", 0.0D)));
                                item.add(holder);
                                ResultHolder temp = (ResultHolder) maps.get(holder.getName());
                                if (temp == null) {
                                    temp = new ResultHolder();
                                    temp.setName(holder.getName());
                                    temp.setValue(holder.getValue());
                                    items.add(temp);
                                    maps.put(holder.getName(), temp);
                                } else {
                                    temp.setValue(Double.valueOf(((Double) temp.getValue()).doubleValue()
                                            + ((Double) holder.getValue()).doubleValue()));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    StringBuilder operation = new StringBuilder();
                    operation.append(bill.getYear()).append(bill.getMonth());
                    // The logs key is the year digits followed by the 0-based month without
                    // padding, so month index 4 appends "4"; logs.size() below counts these keys.
                    logs.put(DownloadUtils.toInt(operation.toString()), item);
                }
            }
            DecimalFormat fmt = new DecimalFormat("0.00");
            for (Object rec : items) {
                ResultHolder res = (ResultHolder) rec;
                if (res.getValue() != null) {
                    // For example, two months with totals 80 and 100 sum to 180 and become 90.00.
                    // A name present in only one of the two months is still divided by 2.
                    res.setValue(Double.valueOf(DownloadUtils.toDouble(fmt.format(((Double) res.getValue()).doubleValue()
                            / logs.size()))));
                }
            }
            StringBuilder sb1 = new StringBuilder();
            sb1.append(((ApiResponse) bills.get(0)).getYear()).append(((ApiResponse) bills.get(0)).getMonth())
                    .append(bills.size());
            // Rebuilds the batch key from the first month and the batch size: month index 4 in a
            // three-month batch appends "43" to the year digits. That batch is then removed from
            // monthBills.
            int key = Integer.parseInt(sb1.toString());
            this.monthBills.delete(key);
            for (Object obj : this.resultListeners) {
                ResultListener callback = (ResultListener) obj;
                callback.onTariffUpdated(((ApiResponse) bills.get(0)).getYear(), ((ApiResponse) bills.get(0)).getMonth(),
                           bills.size(), items, logs, createdAt);
            }
        }
    }

	
    /**
     * Compares the current list with this month's stored service-list notice by name. A name
     * present now but absent from the stored list gets its holder flagged and is added with its
     * value to cancelTotalList. A stored name absent now goes to newTotalList. Each entry is a
     * one-key map from name to value string. With no stored notice, or one that does not parse,
     * both lists stay empty.
     */
    private void compareBizList(List items, List newTotalList, List cancelTotalList) {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(1);
        int currentMonth = calendar.get(2);
        NoticeInfo notice = this.dataStore.getMonthNotice(currentYear, currentMonth,
                TYPE_BIZ, this.imsi);
        if (notice != null) {
            JSONObject json = this.parser.parseValueAddedServices(notice.getContent());
            if (json != null) {
                Map oldMaps = new HashMap();
                JSONArray array = json.optJSONArray("bizs");
                if ((array != null) && (array.length() > 0)) {
                    for (int i = 0; i < array.length(); ++i) {
                        try {
                            JSONObject chnObj = array.getJSONObject(i);
                            oldMaps.put(chnObj.optString("name"), chnObj.optString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Map maps = new HashMap();
                if ((items != null) && (items.size() > 0)) {
                    for (Object item : items) {
                        ResultHolder holder = (ResultHolder) item;
                        String key = (String) holder.getName();
                        if (key != null) {
                            // Values are kept as strings by concatenating with an empty string, so
                            // an Integer 0 becomes "0", the same form that optString gives for the
                            // stored values.
                            maps.put(key, ((ResultHolder) item).getValue() + "");
                            if ((oldMaps.get(key) == null)) {
                                holder.setFlag(Boolean.valueOf(true));
                                Map map = new HashMap();
                                map.put(key, maps.get(key));
                                cancelTotalList.add(map);
                            }
                        }
                    }
                }
                for (Iterator localIterator = oldMaps.keySet().iterator(); localIterator.hasNext(); ) {
                       String key =((String) localIterator.next());
                    if (maps.get(key) != null) {
                        continue;
                    }
                    Map map = new HashMap();
                    map.put(key, oldMaps.get(key));
                    newTotalList.add(map);
                }
            }
        }
    }

    /**
     * Reports the base tariff fields to every listener and keeps baseName in brandName, which
     * queryIntegral later reads to pick the points query code.
     */
    private void handleBaseInfo(JSONObject json, Date createdAt) {
        if ((json != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0)) {
            for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                this.brandName = json.optString("baseName");
                callback.onBizUpdated(provinceName, json.optString("baseName"),
                    json.optString("tariffName"), json.optString("tariffInfo"), createdAt);
            }
        }
    }
    
    
	/**
	 * Handles replies to the single pending package change, tested in this order. The
	 * repeated-opening text returns false. A confirmation prompt is answered with the reply word
	 * it names, and the task stays pending. The accepted texts store status 0, the new-tariff and
	 * already-accepted texts store 4, and the busy text stores 3 and reports failure. Each
	 * finishing case removes the task, its time and the pending check, and notifies listeners
	 * through onSmsSent. Returns false when no case matched.
	 */
	private boolean handlePackageSms(String smsNumber, String message, long sentTime, int smsType) {
        if ((this.packageTasks != null) && (this.packageTasks.size() > 0)) {
            Iterator iterator = this.packageTasks.iterator();
            if (iterator.hasNext()) {
                RecordInfo task =(RecordInfo) iterator.next();
                if (message.indexOf("重复开通") != -1) {
                    return false;
                }
                if ((message.indexOf("您将订购") != -1) || (message.indexOf("确认办理") != -1)) {
                    String command = null;
                    if (message.indexOf("回复“1”") != -1) {
                        command = "1";
                    } else if (message.indexOf("回复“是”") != -1) {
                        command = "是";
                    }
                    if (command != null) {
                        // The pending check and the sent record belong to the original request;
                        // the confirmation starts a new check with its own five-minute timeout,
                        // reusing the same task.
                        this.checkStartTimes.delete(TYPE_PACKAGE);
                        removeTask(sentTime, smsType);
                        sendSmsWithTask(smsNumber, command, TYPE_PACKAGE, null, new PackageChangeNameRecordTimeout(this, TYPE_PACKAGE, task), 300000L);
                    }
                    // Returns true even when the prompt names neither reply word; then nothing is
                    // sent and the pending check stays.
                    return true;
                }
                if ((message.indexOf("受理成功") != -1) || (message.indexOf("00时00分00秒开始生效") != -1)) {
                    iterator.remove();
                    this.checkStartTimes.delete(TYPE_PACKAGE);
                    this.packageTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        this.dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
                    }
                    if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                       for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                           callback.onSmsSent("办理结果", message, true);
                          }
                    }
                    removeTask(sentTime, smsType);
                    return true;
                }
                if ((message.indexOf("您要办理的新资费") != -1) || (message.indexOf("受理过且尚未生效") != -1)
                        || (message.indexOf("不能再次受理") != -1)) {
                    iterator.remove();
                    this.checkStartTimes.delete(TYPE_PACKAGE);
                    this.packageTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        this.dataStore.updatePackageChangeStatus(task.getRecordId(), 4);
                    }
                    if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                        for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                            callback.onSmsSent("办理结果", message, true);
                        }
                    }
                    removeTask(sentTime, smsType);
                    return true;
                }
                if (message.indexOf("对不起，系统忙，") != -1) {
                    iterator.remove();
                    this.checkStartTimes.delete(TYPE_PACKAGE);
                    this.packageTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        this.dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
                    }
                    if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                	    for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                            callback.onSmsSent("办理结果", message, false);
                        }
                    }
                    removeTask(sentTime, smsType);
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Builds name and value string entries from the balance reply and reports them with totalFee
	 * and the reply's balance. Listeners are skipped until a total bill and a balance have both
	 * been parsed and totalFee is set, so a balance reply reaches no listener before a total bill
	 * is known.
	 */
	private void handleBalance(JSONObject json, Date createdAt) {
        if ((json != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0)) {
            List items = new ArrayList();
            JSONArray array = json.optJSONArray("items");
            if ((array != null) && (array.length() > 0)) {
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        JSONObject chnObj = array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(chnObj.optString("name"));
                        holder.setValue(chnObj.optString("value"));
                        items.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (Object obj : this.resultListeners) {
                ResultListener callback = (ResultListener) obj;
                if ((!this.hasBill) || (!this.hasBalance) || (this.totalFee == null))
                    continue;
                callback.onNetUsageUpdated(this.totalFee.doubleValue(),
                        json.optDouble("balance"), items, createdAt);
            }
        }
    }

	
    /**
     * Treats keyword as a list split by ASCII or full-width commas, and returns true as soon as
     * the message contains any non-empty part: "ok，done" is split into "ok" and "done". A null
     * keyword never matches.
     */
    private boolean containsKeyword(String message, String keyword) {
        boolean success = false;
        if (keyword != null) {
            keyword = keyword.replace("，", ",");
            for (String word : keyword.split(",")) {
                if (word.length() <= 0)
                    continue;
                if (message.indexOf(word) != -1) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }
    
	/**
	 * Handles replies for the single pending order, tested in a fixed order so the more specific
	 * texts win. Already-open replies finish the task with status 1. Recommendation and order
	 * prompts are answered with the reply word they name. Acceptance and success texts finish with
	 * status 0, the known failure and busy texts with status 3, and last the task's region is
	 * tried as a success keyword list. Synchronized with subscribeBiz so a reply is not handled
	 * while a new order is being set up. Returns whether the text matched.
	 */
	synchronized private boolean handleOrderSms(String smsNumber, String message, int smsType) {
		boolean success = false;
		if ((this.handleTasks != null) && (this.handleTasks.size() > 0)) {
              Iterator iterator = this.handleTasks.iterator();
              if (iterator.hasNext()) {
                  ContactInfo task = (ContactInfo) iterator.next();
                  // The second indexOf keeps the base-info reply, which also lists opened
                  // packages, from being taken as an already-open answer.
                  if (((message.indexOf("您已开通") != -1) && (message.indexOf("您已开通的套餐") == -1))
                       || ((message.indexOf("已经办理了") != -1) && (message.indexOf("无需重复办理") != -1))) {
                      iterator.remove();
                      finishTask(task, "办理结果", message, 1, false, smsType);
                      success = true;
                  } else if (message.indexOf("通过创富平台推荐您使用") != -1) {
                      String command = null;
                      if (message.indexOf("回复\"1\"") != -1) {
                          command = "1";
                      } else if (message.indexOf("回复\"是\"") != -1) {
                          command = "是";
                      }
                      // Answered directly through SmsManager rather than sendSms, so no new
                      // pending check or timeout starts; the task stays open and waits for the
                      // result text.
                      if (command != null) {
                          SmsManager smsManager = SmsManager.getDefault();
                          smsManager.sendTextMessage(smsNumber, null, command, null, null);
                      } else {
                          // A recommendation prompt without a recognised reply word cannot be
                          // confirmed, so the task ends as failed with status 3.
                          iterator.remove();
                          finishTask(task, "办理结果", message, 3, false, smsType);
                      }
                      Log.d("CheckSmsJsImpl", "chuangfu send cmd=" + command + ",sender=" + smsNumber);
                      success = true;
                  } else if ((message.indexOf("您将订购") != -1) || (message.indexOf("确认办理") != -1)) {
                      String command = null;
                      if (message.indexOf("回复“1”") != -1) {
                          command = "1";
                      } else if (message.indexOf("回复“是”") != -1) {
                          command = "是";
                      }
                      SmsManager smsManager = SmsManager.getDefault();
                      if (command != null) {
                          smsManager.sendTextMessage(smsNumber, null, command, null, null);
                      }
                      // Counted as handled even when no reply word is found; in that case nothing
                      // is sent and the task waits for its timeout.
                      success = true;
                  } else if (message.indexOf("您申请开通的") != -1) {
                      iterator.remove();
                      finishTask(task, "办理结果", message, 0, true, smsType);
                      success = true;
                  } else if ((message.indexOf("您已经成功订购") != -1) || (message.indexOf("您已成功订购") != -1)
                          || (message.indexOf("您已成功办理") != -1) || (message.indexOf("您已成功开通") != -1)
                          || (((message.indexOf("您的") != -1) && (message.indexOf("已开通") != -1)))
                          || (((message.indexOf("您办理的") != -1) && (message.indexOf("下月1日生效") != -1)))
                          || (message.indexOf("您成功开通了") != -1)) {
                       iterator.remove();
                      finishTask(task, "办理结果", message, 0, true, smsType);
                       // A successful order whose title contains the data top-up phrase also
                       // starts TopUpThread.
                       if ((task.getTitle() != null) && (task.getTitle().indexOf("流量叠加包") != -1)) {
                         new TopUpThread(this).start();
                          success = true;
                       } else {
                          success = true;
                       }
                  } else if (((message.indexOf("办理失败") != -1) && (message.indexOf("不能叠加办理") != -1))
                          || ((message.indexOf("办理失败") != -1) && (message.indexOf("推荐的业务") != -1))
                          || (message.indexOf("不支持该业务") != -1)) {
                      iterator.remove();
                      finishTask(task, "办理结果", message, 3, false, smsType);
                      success = true;
                  } else if (message.indexOf("对不起，系统忙，") != -1) {
                      iterator.remove();
                      finishTask(task, "办理结果", message, 3, false, smsType);
                      success = true;
                  } else if (containsKeyword(message, task.getRegion())) {
                      iterator.remove();
                      finishTask(task, "办理结果", message, 0, true, smsType);
                      success = true;
                  }
                }
		}
		return success;
	}
	
	/**
	 * Handles replies for the single pending points exchange. Refusal texts store status 1 and
	 * report failure. A confirmation prompt is answered with "是" under a new five-minute timeout.
	 * Of the two acceptance texts, one stores 1 and the other 0, and both report success. The
	 * finishing cases remove the name, the sender prefix, the task and the pending check. Returns
	 * false when none match.
	 */
	private boolean handleExchangeSms(String smsNumber, String message, long sentTime, int smsType) {
        if (this.exchangeTasks.size() > 0) {
            Iterator iterator = this.exchangeTasks.iterator();
            if (iterator.hasNext()) {
                PagedItem task = (PagedItem) iterator.next();
                if ((message.indexOf("兑换不成功") != -1) || (message.indexOf("兑换编码对应的礼品已经下线") != -1)
                         || (((message.indexOf("所需的基础功能") != -1) && (message.indexOf("导致您无法兑换") != -1)))
                         || (message.indexOf("不接受兑换") != -1)) {
                   this.exchangeTimes.remove(task.getName());
                   this.exchangeKeys.remove(task.getSmsNumber());
                   if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                     for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                         callback.onSmsConfirmed("兑换结果", message, false);
                     }
                  }
                 iterator.remove();
                    this.checkStartTimes.delete(TYPE_EXCHANGE);
                     if (task.getRecordId() > 0) {
                        this.dataStore.updateExchangeStatus(task.getRecordId(), 1);
                    }
                    removeTask(sentTime, smsType);
                     return true;
                }
                // The prompt accepts any reply text. The original check ends here and
                // sendSmsWithTask starts a new one for the same task.
                if (message.indexOf("回复任意内容确认兑换") != -1) {
                      this.checkStartTimes.delete(TYPE_EXCHANGE);
                      removeTask(sentTime, smsType);
                      sendSmsWithTask(smsNumber, "是", TYPE_EXCHANGE, null, 
                              new ExchangeGiftTimeoutTask8(this, TYPE_EXCHANGE, task), 300000L);
                      return true;
                }
                if (message.indexOf("我们已受理") != -1) {
                      this.exchangeTimes.remove(task.getName());
                      this.exchangeKeys.remove(task.getSmsNumber());
                      if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                          for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                              callback.onSmsConfirmed("兑换结果", message, true);
                          }
                      }
                     iterator.remove();
                     this.checkStartTimes.delete(TYPE_EXCHANGE);
                     if (task.getRecordId() > 0) {
                        this.dataStore.updateExchangeStatus(task.getRecordId(), 1);
                     }
                     removeTask(sentTime, smsType);
                     return true;
                }
                if (message.indexOf("受理成功") != -1) {
                    this.exchangeTimes.remove(task.getName());
                    this.exchangeKeys.remove(task.getSmsNumber());
                    iterator.remove();
                    this.checkStartTimes.delete(TYPE_EXCHANGE);
                    if (task.getRecordId() > 0) {
                        this.dataStore.updateExchangeStatus(task.getRecordId(), 0);
                    }
                    if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                	    for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                             callback.onSmsConfirmed("兑换结果", message, true);
                         }
                    }
                    removeTask(sentTime, smsType);
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Builds name and value string entries from the total-bill reply and stores the total in
	 * totalFee (-1.0 when missing) for later balance reports. The total and entries then go to
	 * every listener.
	 */
	private void handleTotalBill(JSONObject json, Date createdAt) {
        if ((json != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0)) {
            List items = new ArrayList();
            JSONArray array = json.optJSONArray("items");
            if ((array != null) && (array.length() > 0)) {
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        JSONObject chnObj = array.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(chnObj.optString("name"));
                        holder.setValue(chnObj.optString("value"));
                        items.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.totalFee = Double.valueOf(json.optDouble("total", -1.0D));
            for (Object obj : this.resultListeners) {
                ResultListener callback = (ResultListener) obj;
                callback.onAccountUpdated(this.totalFee.doubleValue(),items, createdAt);
            }
        }
    }
	
	

	/**
	 * Handles unsubscribe replies only from senders starting with either of the two service
	 * prefixes, and only for a non-null message. Success texts store status 0 and report true
	 * through onCancelResult; failure texts store 3 and report false. Each match removes the task,
	 * its cancel time and the pending check. Returns whether any text matched.
	 */
	private boolean handleCancelSms(String smsNumber, String message, long sentTime, int smsType) {
        boolean success = false;
        if ((this.unsubscribeTasks.size() > 0) && (message != null)
                 && ((smsNumber.startsWith("10086")) || (smsNumber.startsWith("10658")))) {
           // Iterates every task, though unsubscribeBiz keeps at most one in the list.
           for (Iterator iterator = this.unsubscribeTasks.iterator(); iterator.hasNext(); ) {
                ContactInfo task = (ContactInfo) iterator.next();
                if ((message.indexOf("成功退订") != -1)
                        || (message.indexOf("成功取消") != -1)
                        || (message.indexOf("下月不再收取费用") != -1) || (message.indexOf("您已取消") != -1)
                        || (message.indexOf("您已成功关闭") != -1) || (message.indexOf("成功关闭了") != -1)) {
                    iterator.remove();
                    this.checkStartTimes.delete(TYPE_CANCEL);
                    this.cancelTimes.remove(task.getTitle());
                    if (task.getRank() > 0) {
                        this.dataStore.updateBusinessStatus(task.getRank(), 0);
                    }
                    if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                        for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                            callback.onCancelResult(task, "退订结果", message, true);
                        }
                    }
                    removeTask(sentTime, smsType);
                    success = true;
                }  else if (  (message.indexOf("您要退订的") != -1)
                    &&(message.indexOf("退订失败") != -1)
                    || (message.indexOf("取消失败") != -1)){
                    // As written, && binds tighter than ||, so the failed-cancel phrase alone
                    // counts as a failure, while the failed-unsubscribe phrase needs the
                    // unsubscribe-target phrase too.
                    iterator.remove();
                    this.checkStartTimes.delete(TYPE_CANCEL);
                    this.cancelTimes.remove(task.getTitle());
                    if (task.getRank() > 0) {
                        this.dataStore.updateBusinessStatus(task.getRank(), 3);
                    }
                    if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                        for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
                            callback.onCancelResult(task, "退订失败", message, false);
                        }
                    }
                    removeTask(sentTime, smsType);
                    success = true;
                }
            }
        }
        return success;
    }	
	
	
    /**
     * Advances a full check. It removes the type just finished (-1 when starting), then queries
     * the lowest type still pending and tells sync listeners which check is running. When none
     * remain, it reports completion, starts OptimizeThread2 if an API client exists or reports
     * failure otherwise, and clears optimizing. It does nothing unless optimizing is set.
     */
    private void optimizeStep(int currentType) {
        if (this.optimizing) {
            if (currentType != -1)
                this.optimizeSteps.delete(currentType);
            if (this.optimizeSteps.size() > 0) {
                int type = this.optimizeSteps.keyAt(0);
                switch (type) {
				case TYPE_BASE: 
					// Accepts a notice stored within 20 seconds, or else sends the query with a
					// five-minute timeout. A fresh notice makes queryBaseInfo call optimizeStep
					// itself, which moves on before the message below is sent.
					queryBaseInfo(20000L, 300000L);
					 if ((this.syncListeners != null) && (this.syncListeners.size() > 0)) {
						for (SyncListener observer : (List<SyncListener>) this.syncListeners) {
                             observer.onMessage("检查基础信息");
                        }
					}
					break;
				case TYPE_FREE:
					queryFreeUsage(20000L, 300000L);
					 if ((this.syncListeners != null) && (this.syncListeners.size() > 0)) {
						for (SyncListener observer : (List<SyncListener>) this.syncListeners) {
                             observer.onMessage("检查套餐余量");
                        }
					}
					break;
				case TYPE_TOTAL_BILL:
					// Completion of this step reaches optimizeStep only from the total-bill branch
					// of handleSms, not from queryBill's cached path.
					queryBill(20000L, 300000L);
					 if ((this.syncListeners != null) && (this.syncListeners.size() > 0)) {
						for (SyncListener observer : (List<SyncListener>) this.syncListeners) {
                             observer.onMessage("检查本月消费");
                        }
					}
					break;
				default:
					break;
				}
            } else {
                if ((this.syncListeners != null) && (this.syncListeners.size() > 0)) {
                     for (SyncListener observer : (List<SyncListener>) this.syncListeners) {
                         observer.onComplete();
                       }
                }
                if (this.apiClient != null) {
                     if ((this.syncListeners != null) && (this.syncListeners.size() > 0)) {
                         for (SyncListener observer : (List<SyncListener>) this.syncListeners) {
                             observer.onMessage("正在优化..");
                        }
                    }
                    // The thread runs after all three steps have finished; its work is not shown
                    // here.
                    new OptimizeThread2(this).start();
                 } else if ((this.syncListeners != null) && (this.syncListeners.size() > 0)) {
                     for (SyncListener observer : (List<SyncListener>) this.syncListeners) {
                         observer.onFailure(1, "系统错误，无法优化!");
                       }
                 }
                // Cleared right after the thread starts, so isOptimizing returns false while
                // OptimizeThread2 runs.
                this.optimizing = false;
            }
        }
    }	
	
	/**
	 * Reports one month's bill: a fixed total entry holding a Double, followed by item entries
	 * with string values. When the parsed object carries an errmsg, listeners get onBalanceUpdated
	 * with code 3 and that message instead of the entries.
	 */
	private void handleMonthBill(JSONObject json, Date createdAt) {
        if ((json != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0)) {
              List items = new ArrayList();
            ResultHolder holder = new ResultHolder();
            holder.setName("月总消费");
            holder.setValue(Double.valueOf(json.optDouble("total")));
            items.add(holder);
            JSONArray array = json.optJSONArray("items");
            if ((array != null) && (array.length() > 0)) {
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        JSONObject chnObj = array.getJSONObject(i);
                        ResultHolder element = new ResultHolder();
                        element.setName(chnObj.optString("name"));
                        element.setValue(chnObj.optString("value"));
                        items.add(element);
                    } catch (JSONException e) {
                          e.printStackTrace();
                    }
                 }
            }
            for (Object obj : this.resultListeners) {
                ResultListener callback = (ResultListener) obj;
                String message = json.optString("errmsg");
                if ((message != null) && (message.length() != 0)) {
                    callback.onBalanceUpdated(3, json.optString("errmsg"));
                 }else {
                      callback.onCallDetailsUpdated(json.optInt("year_int"), json.optInt("month_int"), items, createdAt);
                }
            }
         }
    }	
	
	
	
	/**
	 * Builds the remaining-allowance map from the usage reply under up to four keys. net is set
	 * when data used or remaining is positive; wlan, call and sms are set when their totals are
	 * positive. Each entry holds used, remaining and, where given, total, plus a sub-list from the
	 * matching array. The listeners always get the map, even when it is empty.
	 */
	private void handleFreeUsage(JSONObject json, Date createdAt) {
        if ((json != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0)) {
            Map maps = new HashMap();
            double split = json.optDouble("netUse");
            double freeRemind = json.optDouble("netLave");
            if ((split > 0.0D) || (freeRemind > 0.0D)) {
               StatisticsItem item = new StatisticsItem();
                 item.setName("数据流量");
                item.setUsed(Double.valueOf(split));
                item.setRemaining(Double.valueOf(freeRemind));
                   JSONArray array = json.optJSONArray("netList");
                 if ((array != null) && (array.length() > 0)) {
                     List items = new ArrayList();
                    for (int i = 0; i < array.length(); ++i) {
                           try {
                               StatisticsItem sub = new StatisticsItem();
                               sub.setName(array.getJSONObject(i).optString("name"));
                             sub.setTotal(Double.valueOf(array.getJSONObject(i).optDouble("netTotal")));
                               sub.setUsed(Double.valueOf(array.getJSONObject(i).optDouble("netUse")));
                              sub.setRemaining(Double.valueOf(array.getJSONObject(i).optDouble("netLave")));
                            sub.setAttribute(array.getJSONObject(i).optString("attr"));
                              items.add(sub);
                          } catch (JSONException e) {
                              e.printStackTrace();
                         }
                    }
                     item.setItems(items);
                 }
                 maps.put("net", item);
             }
              int timeTotal = json.optInt("wlanTotal");
             if (timeTotal > 0) {
                   StatisticsItem item = new StatisticsItem();
                // The WLAN entry takes its name from the reply; its totals are ints, while its
                // sub-items use doubles and carry a unit.
                item.setName(json.optString("wlanName"));
                 item.setTotal(Integer.valueOf(timeTotal));
                 item.setUsed(Integer.valueOf(json.optInt("wlanUse")));
                 item.setRemaining(Integer.valueOf(json.optInt("wlanLave")));
                   JSONArray array = json.optJSONArray("wlanList");
                  if ((array != null) && (array.length() > 0)) {
                      List items = new ArrayList();
                      for (int i = 0; i < array.length(); ++i) {
                          try {
                              StatisticsItem sub = new StatisticsItem();
                              sub.setName(array.getJSONObject(i).optString("name"));
                              sub.setTotal(Double.valueOf(array.getJSONObject(i).optDouble("wlanTotal")));
                                sub.setUsed(Double.valueOf(array.getJSONObject(i).optDouble("wlanUse")));
                              sub.setRemaining(Double.valueOf(array.getJSONObject(i).optDouble("wlanLave")));
                              sub.setUnit(array.getJSONObject(i).optString("wlanUnit"));
                              items.add(sub);
                          } catch (JSONException e) {
                            e.printStackTrace();
                          }
                    }
                    item.setItems(items);
                  }
                  maps.put("wlan", item);
              }
              int callTotal = json.optInt("callTotal");
              if (callTotal > 0) {
                  StatisticsItem item = new StatisticsItem();
                  item.setName("总通话时长");
                 item.setTotal(Integer.valueOf(callTotal));
                   item.setUsed(Integer.valueOf(json.optInt("callUse")));
                 item.setRemaining(Integer.valueOf(json.optInt("callLave")));
                  JSONArray array = json.optJSONArray("callList");
                  if ((array != null) && (array.length() > 0)) {
                      List items = new ArrayList();
                      for (int i = 0; i < array.length(); ++i) {
                         try {
                              StatisticsItem sub = new StatisticsItem();
                            sub.setName(array.getJSONObject(i).optString("name"));
                            sub.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("callTotal")));
                              sub.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("callUse")));
                             sub.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("callLave")));
                              items.add(sub);
                          } catch (JSONException e) {
                             e.printStackTrace();
                         }
                     }
                     item.setItems(items);
                  }
                  maps.put("call", item);
              }
              int smsTotal = json.optInt("smsTotal");
               if (smsTotal > 0) {
                  StatisticsItem item = new StatisticsItem();
                item.setName("免费短信条数");
                  item.setTotal(Integer.valueOf(smsTotal));
                  item.setUsed(Integer.valueOf(json.optInt("smsUse")));
                 item.setRemaining(Integer.valueOf(json.optInt("smsLave")));
                  JSONArray array = json.optJSONArray("smsList");
                  if ((array != null) && (array.length() > 0)) {
                      List items = new ArrayList();
                      for (int m = 0; m < array.length(); ++m) {
                          try {
                               StatisticsItem sub = new StatisticsItem();
                              sub.setName(array.getJSONObject(m).optString("name"));
                               sub.setTotal(Integer.valueOf(array.getJSONObject(m).optInt("smsTotal")));
                               sub.setUsed(Integer.valueOf(array.getJSONObject(m).optInt("smsUse")));
                              sub.setRemaining(Integer.valueOf(array.getJSONObject(m).optInt("smsLave")));
                              items.add(sub);
                         } catch (JSONException e) {
                              e.printStackTrace();
                      }
                    }
                    item.setItems(items);
                  }
                   maps.put("sms", item);
               }
            for (Object obj :this.resultListeners) {
                  ResultListener callback = (ResultListener) obj;
                 callback.onIntegralUpdated(maps, createdAt);
              }
          }
    }	
	/**
	 * An error value of 1 switches the TYPE_SCORE code to the alternate one and sends the query
	 * again at once with a five-minute timeout; the new code then stays for later queries.
	 * Otherwise the score goes to the listeners. json must be non-null, which both callers check.
	 */
	private void handleScore(JSONObject json, Date createdAt) {
        if (json.optInt("error") == 1) {
            this.serviceCodes.put(TYPE_SCORE, "106001");
             sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_SCORE), TYPE_SCORE, null, 300000L);
        } else {
               int total = json.optInt("score");
              System.out.println("total:" + total);
              if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
                  for (Object obj : this.resultListeners) {
                      ResultListener callback = (ResultListener) obj;
                       callback.onMessageCountUpdated(total);
                }
            }
        }
    }	
	
	
	/**
	 * Replays a billing-period reply kept in pendingResults. The entry is used only if it starts
	 * with the given year, month index and day concatenated (month index 4 and day 17 append "417"
	 * to the year digits) and if its stored time is at most three hours old. An unparsable time
	 * counts as 0 and so is too old. The body then goes to notifyCallbacks after a 300 ms pause,
	 * and the method returns true.
	 */
	private boolean restoreCachedResult(int smsType, int year, int month, int day) {
        String cachedResult = (String) this.pendingResults.get(smsType);
        if (cachedResult != null) {
            StringBuilder key = new StringBuilder();
            key.append(year).append(month).append(day);
            if (cachedResult.startsWith(key.toString())) {
                // parts[2] ends at any further "#x" inside the stored body.
                String[] parts = cachedResult.split("#x");
                long createdAt = 0L;
                try {
                    createdAt = Long.parseLong(parts[1].trim()); 
                } catch (Exception localException) {
                }
                // reuse the cached reply for up to three hours
                if (System.currentTimeMillis() - createdAt <= 10800000L) {
                    String bodyStr = parts[2];
                    try {
                        Thread.sleep(300L);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                     notifyCallbacks(smsType, bodyStr);
                  return true;
                }
            }
        }
        return false;
    }
	
	
   /**
    * True when sender starts with any key of taskKeys; with no order in progress the map is empty
    * and the result is false.
    */
   private boolean isTrackedSender(String sender) {
        Iterator iterator = this.taskKeys.keySet().iterator();
        while (iterator.hasNext()) {
            if (sender.startsWith((String) iterator.next()))
                return true;
        }
        return false;
    }    
	
	
    /**
     * True when sender starts with any number an exchange request was sent to; with no exchange
     * pending the result is false.
     */
    private boolean isExchangeSender(String sender) {
        Iterator iterator = this.exchangeKeys.keySet().iterator();
        while (iterator.hasNext()) {
            if (sender.startsWith((String) iterator.next()))
                return true;
        }
        return false;
    }	 
	
	
	/**
	 * Reduces the stored free-usage reply to the figures getFlowSuggestions treats as megabytes.
	 * The general total is used plus remaining minus the netTotal of every night or TD entry, and
	 * those entries are summed into their own totals and uses. Use 40, remaining 60 and one TD
	 * entry with total 30 and use 10 give total 70, totalTd 30 and useTd 10. "use" is the raw
	 * netUse and is set only when the reply parses; the other keys are always present, at 0
	 * otherwise.
	 */
	private Map parseNetUsage(String body) {
        Map maps = new HashMap();
        double totalNet = 0.0D;
        double splitNet = 0.0D;
        double totalTD = 0.0D;
        double splitTD = 0.0D;
        double totalNight = 0.0D;
        double splitNight = 0.0D;
        JSONObject json = this.parser.parseRealtimeUsage(body);
        if (json != null) {
            totalNet = json.optDouble("netUse");
            totalNet += json.optDouble("netLave");
            JSONArray array = json.optJSONArray("netList");
            if ((array != null) && (array.length() > 0)) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.optJSONObject(i);
                    String type = item.optString("attr");
                    if ((type == null) || ((!type.equals("night")) && (!type.equals("td")))) {
                         continue;
                    }
                     if (type.equals("night")) {
                         splitNight += item.optDouble("netUse");
                         totalNight += item.optDouble("netTotal");
                     } else if (type.equals("td")) {
                          splitTD += item.optDouble("netUse");
                          totalTD += item.optDouble("netTotal");
                     }
                     // night and TD quotas are not part of the general total
                     totalNet -= item.optDouble("netTotal");
              }
           }
             splitNet = json.optDouble("netUse");
             maps.put("use", Double.valueOf(splitNet));
         }
         maps.put("total", Double.valueOf(totalNet));
          maps.put("totalTd", Double.valueOf(totalTD));
          maps.put("totalNight", Double.valueOf(totalNight));
          maps.put("useTd", Double.valueOf(splitTD));
          maps.put("useNight", Double.valueOf(splitNight));
         return maps;
    }    
	

   /**
    * Creates every collection and the per-type query codes. TYPE_CANCEL, TYPE_EXCHANGE, TYPE_ORDER
    * and TYPE_PACKAGE have no code, because their texts come from the task or from a reply.
    */
   private void initCollections() {
		this.serviceCodes = new SparseArray();
		this.serviceCodes.put(TYPE_BASE, "001001");
		this.serviceCodes.put(TYPE_TOTAL_BILL, "10100101");
		this.serviceCodes.put(TYPE_BALANCE, "103001");
		this.serviceCodes.put(TYPE_FREE, "CXTCL");
		this.serviceCodes.put(TYPE_BIZ, "0000");
		this.serviceCodes.put(TYPE_MONTH_BILL, "CXHFZD");
		this.serviceCodes.put(TYPE_SCORE, "105001");
		this.orderTimes = new HashMap();
		this.cancelTimes = new HashMap();
		this.exchangeTimes = new HashMap();
		this.exchangeKeys = new HashMap();
		this.taskTimes = new HashMap();
		this.taskKeys = new HashMap();
		this.handleTasks = new ArrayList();
		this.unsubscribeTasks = new ArrayList();
		this.exchangeTasks = new ArrayList();
		this.monthBills = new SparseArray();
		this.optimizeSteps = new SparseIntArray();
		this.packageTasks = new ArrayList();
        this.packageTimes = new HashMap();
        this.pendingResults = new SparseArray();
	}

	@Override
	public String getProvinceCode() {
		return channel;
	}

	/**
	 * Returns 0 when the number's city is known (positive) and differs from the user's city, and 1
	 * otherwise, including when the number's city is 0.
	 */
	@Override
	public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
		int statusCode = 0;
		if (numberCityId > 0
				&& (numberCityId != userCityId)) {
			statusCode = 0;
		} else {
			statusCode = 1;
		}
		return statusCode;
	}

	/**
	 * With status 1, a billing-period error text is replaced by a fixed notice that bills are
	 * being prepared; any other message passes through unchanged, null included.
	 */
	@Override
	public String normalizeError(int statusCode, int errorCode, String errorMessage) {
		String message = errorMessage;
		if ((statusCode == 1) && (errorMessage != null)
				&& (errorMessage.indexOf("现为系统出账期") != -1)) {
			message = "已用话费及余额\n正进行月初出帐";
		}
		return message;
	}
	
	/**
	 * Returns the stored business records for this SIM and priority whose titles do not appear in
	 * this month's stored service list. Records are keyed by title, so only the last record of a
	 * repeated title survives. Names are compared exactly, without the asterisk stripping used by
	 * isBizActive. With no stored list, every record is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int priority) {
		List tasks = new ArrayList();
		Calendar currentDate = Calendar.getInstance();
		currentDate.add(Calendar.MONTH, -3);
		List items = this.dataStore.getBusinessRecords(this.imsi, priority);
		Map maps = new HashMap();
		if (items != null) {
			for (Object object : items) {
				ContactInfo item = (ContactInfo) object;
				maps.put(item.getTitle(), item);
			}
		}
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1), calendar.get(2),
				TYPE_BIZ, this.imsi);
		if (notice != null) {
			String message = notice.getContent();
			JSONObject json = this.parser.parseValueAddedServices(message);
			if (json != null) {
				JSONArray bizs = json.optJSONArray("bizs");
				if (bizs != null) {
					for (int i = 0; i < bizs.length(); ++i) {
						try {
							JSONObject item = bizs.getJSONObject(i);
							if (maps.get(item.optString("name")) != null) {
								maps.remove(item.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		tasks.addAll(maps.values());
		return tasks;
	}

	/**
	 * Describes what is being waited for, so an unmatched reply can be shown with it. There is one
	 * map per pending check with type, checkTime and, for cancel, exchange and package, the task
	 * name in param. Those three are left out when their task list is empty, and exchange also
	 * when the sender is not an exchange number. A tracked order sender adds one TYPE_ORDER entry.
	 * Returns null when the sender passes neither entry test.
	 */
	@Override
	public List getPendingChecks(String smsNumber, String message) {
		List list = null;
		// Grouped as (checks pending and sender is the service or an exchange number) or a tracked
		// order sender, the same entry test as handleSms.
		if ((this.checkStartTimes.size() > 0) && (smsNumber.startsWith("10086")
				|| isExchangeSender(smsNumber))
				|| (isTrackedSender(smsNumber))) {
			list = new ArrayList();
			for (int i = 0; i < this.checkStartTimes.size(); ++i) {
				Map item = new HashMap();
				int smsType = this.checkStartTimes.keyAt(i);
				long sentTime = (Long) this.checkStartTimes.valueAt(i);
				item.put("type", smsType);
				item.put("checkTime", sentTime);
				switch (smsType) {
				case TYPE_CANCEL: {
					if (this.unsubscribeTasks.size() > 0) {
						item.put("param", ((ContactInfo) this.unsubscribeTasks.get(0)).getTitle());
						list.add(item);
					}
					break;
				}
				case TYPE_EXCHANGE: {
					if ((this.exchangeTasks.size() > 0)
							&& (isExchangeSender(smsNumber))) {
						item.put("param", ((PagedItem) this.exchangeTasks.get(0)).getName());
						list.add(item);
					}
					break;
				}
				case TYPE_PACKAGE: {
					if (this.packageTasks.size() > 0) {
						item.put("param", ((RecordInfo) this.packageTasks.get(0)).getTitle());
						list.add(item);
					}
					break;
				}
				default: {
					list.add(item);
					break;
				}
				}
			}
			if ((this.taskTimes.size() > 0) && (isTrackedSender(smsNumber))) {
				Iterator iterator = this.taskTimes.values().iterator();
				if (iterator.hasNext()) {

					// Only the first start time is read; subscribeBiz keeps a single order, so the
					// map normally holds one entry.
					long sendTime2 = (Long) iterator.next();

					Map item = new HashMap();
					// The param is the title of the order in handleTasks, which holds the same
					// task whose start time was read above.
					ContactInfo task = (ContactInfo) this.handleTasks.get(0);
					item.put("type", Integer.valueOf(TYPE_ORDER));
					item.put("checkTime", sendTime2);
					item.put("param", task.getTitle());
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * Fetches one month's bill, month being 0-based like Calendar.MONTH. It first replays a
	 * billing-period reply cached for the month after the requested one with today's day, then
	 * tries a stored notice for that month. Only otherwise is the code texted as code#year plus a
	 * two-digit month: month index 4 appends "05". The ApiResponse payload keeps the 0-based month
	 * so handleSms can parse the reply for the right month.
	 */
	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		Calendar monthCalendar = Calendar.getInstance();
		monthCalendar.set(1, year);
		monthCalendar.set(2, month);
		monthCalendar.add(Calendar.MONTH, 1);
		if (!restoreCachedResult(TYPE_MONTH_BILL, monthCalendar.get(Calendar.YEAR),
				monthCalendar.get(Calendar.MONTH), monthCalendar.get(Calendar.DAY_OF_MONTH))) {
			NoticeInfo cacheNotice = this.dataStore.getMonthNotice(year, month,
					TYPE_MONTH_BILL, this.imsi);
			boolean hasNotice = false;
			if (cacheNotice != null) {
				JSONObject cacheJson = this.parser.parseMonthlyBill(cacheNotice.getContent(),
						year, month + 1);
				if (cacheJson != null) {
					hasNotice = true;
					handleMonthBill(cacheJson, cacheNotice.getReceiveTime());
				}
			}
			if (!hasNotice) {
				StringBuilder sms = new StringBuilder(
						(String) this.serviceCodes.get(TYPE_MONTH_BILL));
				sms.append("#").append(year)
						.append(month + 1 < 10 ? "0" + (month + 1) : Integer.valueOf(month + 1));
				ApiResponse response = new ApiResponse();
				response.setYear(year);
				response.setMonth(month);
				sendSms(servicePhone, sms.toString(), TYPE_MONTH_BILL,
						response, timeout);
			}
		}
	}

	/**
	 * Reuses this month's stored base notice when it is younger than cacheTime, or at any age when
	 * cacheTime is 0; otherwise the base code is texted. A reuse during a full check also advances
	 * optimizeStep here, since no reply will come through handleSms.
	 */
	@Override
	public void queryBaseInfo(long cacheTime, long timeout) {
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1), calendar.get(2),
				TYPE_BASE, this.imsi);
		boolean hasNotice = false;
		if ((notice != null)
				&& (((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) || (cacheTime == 0L)))) {
			JSONObject json = this.parser.parseTariff(notice.getContent());
			if (json != null) {
				hasNotice = true;
				handleBaseInfo(json, notice.getReceiveTime());
				if (this.optimizing && this.optimizeSteps.indexOfKey(TYPE_BASE) >= 0) {
					optimizeStep(TYPE_BASE);
				}
			}
		}
		if (!hasNotice) {
			sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_BASE),TYPE_BASE, null, timeout);
		}
	}

	/**
	 * Starts the single order allowed at a time. It records the key, start time and sender
	 * prefixes, schedules BusinessTimeoutTask6 with a prepared timeout text, and stores a business
	 * record whose id becomes rank. Then it sends the order directly or through
	 * OpenServiceThread3. handleOrderSms takes the replies and finishTask ends the task. A second
	 * order while one is pending only gets a busy notice.
	 */
	@Override
	synchronized public void subscribeBiz(ContactInfo task, String smsNumber, long timeout) {
		Log.e("CheckSmsJsImpl", task.getTitle() + "," + task.getUrl() + "," + task.getDescription() + "," + task.getLevel());
		if (this.handleTasks.size() == 0) {
			this.handleTasks.add(task);
			StringBuffer taskKey = new StringBuffer(task.getUrl());
			taskKey.append("_").append(task.getDescription())
					.append("_").append(task.getTitle());
			long curTime = System.currentTimeMillis();
			String key = taskKey.toString();
			// The same start time keys taskTimes, taskKeys and the pendingMap timeout below;
			// removeBizTask relies on this to find the timeout from the task key.
			this.taskTimes.put(taskKey.toString(), Long.valueOf(curTime));
			this.taskKeys.put(task.getDescription(), Long.valueOf(curTime));
			if (task.getWebsite() != null && task.getWebsite().length() > 0) {
				this.taskKeys.put(task.getWebsite(), Long.valueOf(curTime));
			}
			StringBuilder smsBody = new StringBuilder();
			// Status 1 with a phone number selects a timeout text that names the number and asks
			// the user to check it and whether another app blocked the texts; any other task gets
			// the general retry advice.
			if (! ((task.getStatus() == 1) && (task.getPhone() != null && task.getPhone().length() > 0))) {
				smsBody.append("尊敬的客户，您好！您申请开通")
				   .append(task.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			} else {
				smsBody.append("尊敬的").append(task.getPhone()).append("客户，您好！您申请开通").append(task.getTitle())
				   .append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			}
			BusinessTimeoutTask6 timeoutTask = new BusinessTimeoutTask6(this, key, task, smsBody);
			// Scheduled before anything is sent, so an order that never gets a reply still ends
			// through BusinessTimeoutTask6 after timeout milliseconds.
			this.pendingMap.put(Long.valueOf(curTime), timeoutTask);
			this.timer.schedule(timeoutTask, timeout);
			long rank = this.dataStore.insertBusinessRecord(this.deviceId,
					this.imsi, task.getTitle(), task.getLevel(),
					task.getPriority(), -1, task.getTotal(), task.getWeight());
			task.setRank(rank);
			// Status 0 sends the task's url straight to the service number and tells listeners to
			// wait; any other status hands the order to OpenServiceThread3 with smsNumber.
			if (task.getStatus() == 0) {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage("10086", null, task.getUrl() ,null, null);
				if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
					for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
						callback.onOrderResult(task,"温馨提示","尊敬的客户！系统已为您提交开通"+ task.getTitle()+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",false);
					}
				}
			} else {	
				new OpenServiceThread3(this, smsNumber, task).start();
			}
		} else {
			ContactInfo existTask = (ContactInfo) this.handleTasks.get(0);
			if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (ResultListener callback : (List<ResultListener>) this.resultListeners) {
					callback.onOrderResult(task,"温馨提示","同一时刻只能办理一个业务，正在办理的是： "+ existTask.getTitle()+ "，请您关闭“温馨提示”框等候！",false);
				}
			}
		}
	}

	/**
	 * Starts the single unsubscribe allowed at a time. The cancel needs the service's index from
	 * the current list, so this method only records the request time, stores the task, tells
	 * listeners and queries the service list; handleBizList then texts back the index of the
	 * matching title. A second request while one is pending only repeats the busy notice.
	 */
	@Override
	public void unsubscribeBiz(String title, final Integer level, long timeout) {
		if (this.unsubscribeTasks.size() == 0) {
			this.orderTimes.put(title, Long.valueOf(System.currentTimeMillis()));
			ContactInfo unsubsribeTask = new ContactInfo();
			unsubsribeTask.setTitle(title);
			unsubsribeTask.setPriority(2);
			unsubsribeTask.setLevel(level.intValue());
			this.unsubscribeTasks.add(unsubsribeTask);
			// Unlike the other loops, this one has no null check on resultListeners.
			for (Object obj : this.resultListeners) {
				 ResultListener callback = (ResultListener) obj;
				 callback.onCancelResult(unsubsribeTask,"温馨提示","即将为您办理退订业务，本次退订的是" +title+"，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",false);
		    }	
			sendSmsWithTask(servicePhone, (String) this.serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null,
					new UnsubscribeItemTimeoutTask(this, TYPE_BIZ, title,unsubsribeTask), timeout);
		} else {
			ContactInfo unsubsribeTask = (ContactInfo) this.unsubscribeTasks.get(0);
			if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (Object obj : this.resultListeners) {
					ResultListener callback = (ResultListener) obj;
					callback.onCancelResult(unsubsribeTask,"温馨提示","同一时刻只能退订一个业务，正在退订的是：" + unsubsribeTask.getTitle() +"，请您关闭“温馨提示”框耐心等候！",false);
				}
			}
		}
	}

	/**
	 * Starts the single allowed package change. It stores a task with the class code, message and
	 * target number, and inserts a record whose id later receives the outcome. It then sends the
	 * message with a five-minute PackageChangeNameRecordTimeout and tells listeners;
	 * handlePackageSms takes the replies. A second change while one is pending gets a busy notice,
	 * and only when listeners exist.
	 */
	@Override
	public void changePackage(String newFeeName, final Integer classCode, String smsNumber, String message) {
		if (this.packageTasks.size() == 0) {
			RecordInfo task = new RecordInfo();
			task.setPackageId(classCode.intValue());
			task.setTitle(newFeeName);
			task.setSmsBody(message);
			task.setSmsNumber(smsNumber);
			this.packageTasks.add(task);
			this.packageTimes.put(newFeeName, Long.valueOf(System.currentTimeMillis()));
			long rank = this.dataStore.insertPackageChangeRecord(this.deviceId, this.imsi,
					newFeeName, classCode.intValue(), -1);
			task.setRecordId(rank);
			sendSmsWithTask(smsNumber, message, TYPE_PACKAGE, null, new PackageChangeNameRecordTimeout(this, TYPE_PACKAGE,newFeeName, task), 300000L);
			if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (Object obj : this.resultListeners) {
					ResultListener callback = (ResultListener) obj;
					callback.onSmsSent("温馨提示","即将为您更换资费套餐，您本次办理的是"+newFeeName+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
			 RecordInfo existTask = (RecordInfo) this.packageTasks.get(0);
			 for (Object obj : this.resultListeners) {
				 ResultListener callback = (ResultListener) obj;
		         callback.onSmsSent("温馨提示","同一时刻只能更换一个资费套餐，正在办理的是："+ existTask.getTitle()+ "，请您关闭“温馨提示”框等候！", false);
		    }	
				
		}
	}

	/**
	 * Starts the single allowed points exchange. The page value is stored through setScore and in
	 * the record, the name and target number are timed, and the number becomes an exchange sender
	 * prefix. The message is then sent with ExchangeGiftTimeoutTask8 under the given timeout, and
	 * listeners are told. A second exchange while one is pending only gets a busy notice.
	 */
	@Override
	public void exchangeIntegral(String name, final Integer page,String smsNumber, String message, long timeout) {
		if (this.exchangeTasks.size() == 0) {
			PagedItem task = new PagedItem();
			task.setScore(page.intValue());
			task.setName(name);
			task.setSmsBody(message);
			task.setSmsNumber(smsNumber);
			this.exchangeTasks.add(task);
			this.exchangeTimes.put(name, Long.valueOf(System.currentTimeMillis()));
			this.exchangeKeys.put(smsNumber, Long.valueOf(System.currentTimeMillis()));
			long count = this.dataStore.insertExchangeRecord(this.deviceId, this.imsi, name, page.intValue(), -1);
			task.setRecordId(count);
			sendSmsWithTask(smsNumber, message, TYPE_EXCHANGE, null, new ExchangeGiftTimeoutTask8(this,
					TYPE_EXCHANGE, name, smsNumber, task), timeout);
			if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (Object obj : this.resultListeners) {
					ResultListener callback = (ResultListener) obj;
					callback.onSmsConfirmed("温馨提示","即将为您兑换积分商品，您本次兑换的是"+ name+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
			PagedItem existTask = (PagedItem) this.exchangeTasks.get(0);
			for (Object obj : this.resultListeners) {
				ResultListener callback = (ResultListener) obj;
				callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："+ existTask.getName() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	/**
	 * True when any name in this month's stored service list equals the given name after both are
	 * trimmed and stripped of asterisks, so " A*B " matches "AB". A null name or a missing or
	 * unparsable list gives false.
	 */
	@Override
	public boolean isBizActive(String name) {
		boolean result = false;
		if (name != null) {
			name = name.trim().replace("*", "");
			Calendar calendar = Calendar.getInstance();
			NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1),
					calendar.get(2), TYPE_BIZ, this.imsi);
			if (notice != null) {
				JSONObject json = this.parser.parseValueAddedServices(notice.getContent());
				if (json != null) {
					JSONArray biz = json.optJSONArray("bizs");
					if (biz != null) {
						for (int j = 0; j < biz.length(); ++j) {
							try {
								String key = biz.getJSONObject(j).optString("name").trim().replace("*", "");
								if (name.equals(key)) {
									result = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Entry point for incoming texts. A text is examined only when a query is pending and the
	 * sender is the service or an exchange number, or when the sender is a tracked order sender.
	 * The pending types are tried in a fixed order, and the first whose check is pending and whose
	 * keywords appear takes the text; a parsed reply is stored as a notice and reported, and a
	 * parse exception drops that check and reports the error. Unmatched texts from the service or
	 * exchange numbers within three minutes of the latest query go to listeners with
	 * getPendingChecks. Returns whether the text was taken.
	 */
	@Override
	public boolean handleSms(String smsNumber, String message, int smsId) {
		NoticeInfo noticeInfo = new NoticeInfo();
		noticeInfo.setContent(message);
		noticeInfo.setReceiveTime(new Date());
		boolean success = false;
		if (((this.checkStartTimes.size() > 0) && (smsNumber.startsWith("10086") || isExchangeSender(smsNumber)))
				|| isTrackedSender(smsNumber)) {
			Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + message);
			Calendar calendar = Calendar.getInstance();
			int currentYear = calendar.get(1);
			int currentMonth = calendar.get(2);
			int currentDay = calendar.get(5);
			// Two-digit month for the total-bill pattern: month index 3 gives "04" and index 9
			// gives "10".
			String currentMonthNum = String.valueOf(currentMonth + 1);
			if (currentMonth < 9){
				currentMonthNum = "0"+(currentMonth+1);
			}
			// Tried before the month-bill branch because both share the spending phrase; requiring
			// the current year and month here keeps a reply for a requested past month from being
			// taken as the current total.
			if (((Long) this.checkStartTimes.get(TYPE_TOTAL_BILL, Long.valueOf(-1L))).longValue() != -1L
					&& ((message.indexOf("您" + currentYear + "年" + currentMonthNum + "月共消费了") != -1
						&& message.indexOf("当前话费余额") != -1)
						|| message.indexOf("您当月没有此项消费") != -1)) {
				long sentTime = ((Long) this.checkStartTimes.get(TYPE_TOTAL_BILL, Long.valueOf(-1L))).longValue();
				// Runs before parsing, so it happens whether the parse succeeds or throws.
				removeTask(sentTime, smsId);
				try {
					this.billJson = this.parser.parseTotalConsumption(message);
					if (this.billJson != null) {
						this.hasBill = true;
						this.dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "js", currentYear, currentMonth,
								currentDay, TYPE_TOTAL_BILL, message);
						// If no balance reply has been parsed in this instance, this month's
						// stored balance notice supplies one, so the total and the balance can be
						// reported together.
						if (this.balanceJson == null) {
							NoticeInfo notice = this.dataStore.getMonthNotice(
									currentYear, currentMonth,
									TYPE_BALANCE, this.imsi);
							if (notice != null) {
								this.balanceJson = this.parser.parseBalance(notice.getContent());
							}
						}
						if (this.balanceJson != null) {
							this.hasBalance = true;
							try {
								this.balance = Double.valueOf(this.balanceJson.getDouble("balance"));
								this.totalFee = Double.valueOf(this.billJson.getDouble("total"));
								handleBalance(this.balanceJson, new Date());
								// Once paired, the balance check and any cached billing-period
								// reply for the balance are dropped as well.
								this.checkStartTimes.delete(TYPE_BALANCE);
								this.pendingResults.remove(TYPE_BALANCE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						handleTotalBill(this.billJson, new Date());
						success = true;
						this.checkStartTimes.delete(TYPE_TOTAL_BILL);
						// Completes the total-bill step of a full check and starts the next one.
						if (this.optimizing) {
							optimizeStep(TYPE_TOTAL_BILL);
						}
						// A real total bill replaces any cached billing-period reply, so later
						// queries no longer replay it.
						this.pendingResults.remove(TYPE_TOTAL_BILL);
					}
				} catch (Exception e) {
					this.checkStartTimes.delete(TYPE_TOTAL_BILL);
					reportError(e.fillInStackTrace(), TYPE_TOTAL_BILL, sentTime, new Date().getTime(), message);
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_MONTH_BILL, Long.valueOf(-1L))).longValue() != -1L
					&& (( (message.indexOf("月共消费了") != -1) && (message.indexOf("当前话费余额") != -1) )
						|| (message.indexOf("目前仅能查询近半年内的话费") != -1)
						|| (message.indexOf("您当月没有此项消费") != -1))) {
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_MONTH_BILL, Long.valueOf(-1L))).longValue();
				removeTask(sendTime, smsId);
				// The payload set by queryMonthBill or the batch loop below tells which month was
				// asked for; without it the reply cannot be dated, and the check is dropped
				// unhandled.
				ApiResponse response2 = (ApiResponse) this.pendingPayloads.get(TYPE_MONTH_BILL);
				if (response2 != null) {
					try {
						JSONObject json = this.parser.parseMonthlyBill(
								message, response2.getYear(),
								response2.getMonth() + 1);
						Log.e("BILL_MONTH", "json:" + json);
						if (json != null) {
							// Saved with day 0 under the requested year and 0-based month, which
							// is how queryMonthBill looks the notice up.
							this.dataStore.saveNotice(this.iccid,this.imsi, this.deviceId, "js",
									response2.getYear(),
									response2.getMonth(),
									0, TYPE_MONTH_BILL,
									message);
							handleMonthBill(json, new Date());
							success = true;
							this.checkStartTimes.delete(TYPE_MONTH_BILL);
							this.pendingPayloads.delete(TYPE_MONTH_BILL);
							// Only the first batch in monthBills is advanced by a reply.
							if (this.monthBills.size() > 0) {
								int count = 0;
								int bingoCount = 0;
								List monthCalendars = (List) this.monthBills.valueAt(0);
								for (Object obj : monthCalendars) {
									ApiResponse bean = (ApiResponse) obj;
									// bingoCount counts months that already held a bill when the
									// loop reached them; the month filled in this pass is not
									// counted until a later pass.
									if (bean.getBill() != null) {
										++bingoCount;
									} else if ((bean.getYear() == response2.getYear()) && (bean.getMonth() == response2.getMonth())) {
										bean.setBill(json);
										bean.setPendingCommand((String) null);
									} else if ((bean.getPendingCommand() != null) && (count == 0)) {
										++count;
										StringBuilder sms = new StringBuilder((String) this.serviceCodes.get(TYPE_MONTH_BILL));
										sms.append("#").append(bean.getYear())
												.append(bean.getMonth() + 1 < 10 ? "0"+ (bean.getMonth() + 1) :Integer.valueOf(bean.getMonth() + 1));
										sendSms(servicePhone, sms.toString(),
												TYPE_MONTH_BILL, bean, 300000L);
									}
								}
								if (bingoCount == monthCalendars.size()) {
									handleMonthBills(monthCalendars, new Date());
								}
							}
							this.pendingResults.remove(TYPE_MONTH_BILL);
						}
					} catch (Exception e) {
						this.checkStartTimes.delete(TYPE_MONTH_BILL);
						reportError(e.fillInStackTrace(), TYPE_MONTH_BILL, sendTime, new Date().getTime(), message, response2.getYear(), response2.getMonth() + 1);
					}
				} else {
					this.checkStartTimes.delete(TYPE_MONTH_BILL);
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_BALANCE, Long.valueOf(-1L))).longValue() != -1L
					&& message.indexOf("您当前话费账户余额") != -1) {
				// Balance reply: parsed, stored, then paired with the session's or this month's
				// stored total bill, mirroring the total-bill branch.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_BALANCE, Long.valueOf(-1L))).longValue();
				removeTask(sendTime, smsId);
				try {
					this.balanceJson = this.parser.parseBalance(message);
					Log.e("BALANCE", "json:" + this.balanceJson);
					if (this.balanceJson != null) {
						this.hasBalance = true;
						this.dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "js", currentYear,
								currentMonth, currentDay, TYPE_BALANCE,
								message);
						if (this.billJson == null) {
							NoticeInfo tmpBillNotice = this.dataStore.getMonthNotice(currentYear, currentMonth, TYPE_TOTAL_BILL, this.imsi);
							if (tmpBillNotice != null) {
								this.billJson = this.parser.parseTotalConsumption(tmpBillNotice.getContent());
							}
						}
						if (this.billJson != null) {
							this.hasBill = true;
							try {
								this.totalFee = Double.valueOf(this.billJson.getDouble("total"));
								handleBalance(this.balanceJson, new Date());
								this.checkStartTimes.delete(TYPE_BALANCE);
								this.pendingResults.remove(TYPE_BALANCE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Counts as handled even when no total bill is known yet; the balance is
						// then saved, its check stays pending and nothing is reported.
						success = true;
					}
				} catch (Exception e) {
					this.checkStartTimes.delete(TYPE_BALANCE);
					reportError(e.fillInStackTrace(), TYPE_BALANCE, sendTime, new Date().getTime(), message);
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_BASE, Long.valueOf(-1L))).longValue() != -1L
					&& message.indexOf("您已开通的套餐有") != -1) {
				// Base reply: the opened-packages phrase marks it; it is parsed as tariff data,
				// stored and reported, and it advances a full check.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_BASE, Long.valueOf(-1L))).longValue();
				removeTask(sendTime, smsId);
				try {
					JSONObject json = this.parser.parseTariff(message);
					Log.e("BASE", "json:" + json);
					if (json != null) {
						this.dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "js", currentYear,
								currentMonth, currentDay, TYPE_BASE, message);
						handleBaseInfo(json, new Date());
						success = true;
						this.checkStartTimes.delete(TYPE_BASE);
						if (this.optimizing) {
							optimizeStep(TYPE_BASE);
						}
					}
				} catch (Exception e) {
					this.checkStartTimes.delete(TYPE_BASE);
					reportError(e.fillInStackTrace(), TYPE_BASE, sendTime, new Date().getTime(), message);
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_BIZ, Long.valueOf(-1L))).longValue() != -1L
					&& ((message.indexOf("全部已定购增值业务列表如下") != -1)
						|| (message.indexOf("您未开通其他业务") != -1)
						|| (message.indexOf("未订购任何增值业务") != -1))) {
				// Service-list reply, matched by the list heading or by either of the two
				// nothing-subscribed texts.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_BIZ, Long.valueOf(-1L))).longValue();
				removeTask(sendTime, smsId);
				try {
					JSONObject json = this.parser.parseValueAddedServices(message);
					Log.e("BIZ", "json:" + json);
					if (json != null) {
						// Runs before saveNotice, so compareBizList compares against the
						// previously stored list rather than this one, and a pending unsubscribe
						// can send its cancel index.
						handleBizList(smsNumber, json, new Date());
						this.dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "js", currentYear, currentMonth, currentDay, TYPE_BIZ, message);
						success = true;
						this.checkStartTimes.delete(TYPE_BIZ);
					}
				} catch (Exception e) {
					this.checkStartTimes.delete(TYPE_BASE);
					reportError(e.fillInStackTrace(), TYPE_BASE, sendTime,new Date().getTime(), message );
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_FREE, Long.valueOf(-1L))).longValue() != -1L
					&& ((message.indexOf("套餐的准实时消费情况") != -1) || (message.indexOf("您现在没有可用") != -1)
						&& (message.indexOf("剩余资源") != -1))) {
				// The real-time usage phrase alone matches; the nothing-usable phrase also needs
				// the remaining-resources phrase, because && binds tighter than ||.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_FREE, Long.valueOf(-1L))).longValue();
				removeTask(sendTime, smsId);
				try {
					JSONObject json = this.parser.parseRealtimeUsage(message);
					Log.e("FREE", "json:" + json);
					if (json != null) {
						this.dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "js", currentYear, currentMonth, currentDay, TYPE_FREE, message);
						handleFreeUsage(json, new Date());
						success = true;
						this.checkStartTimes.delete(TYPE_FREE);
						if (this.optimizing) {
							optimizeStep(TYPE_FREE);
						}
					}
				} catch (Exception e) {
					this.checkStartTimes.delete(TYPE_FREE);
					reportError(e.fillInStackTrace(), TYPE_FREE, sendTime, new Date().getTime(), message);
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_SCORE, Long.valueOf(-1L))).longValue() != -1L
					&& ((message.indexOf("您目前可兑换M值总额为") != -1)
						|| (message.indexOf("您目前可兑换积分总额为") != -1)
						|| (message.indexOf("该业务暂不支持") != -1)
						|| (message.indexOf("您还未开通") != -1)
						&& (message.indexOf("积分计划") != -1))) {
				// The two score phrases or the not-supported phrase match alone; the
				// not-yet-opened phrase also needs the points-plan phrase.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_SCORE, Long.valueOf(-1L))).longValue();
				removeTask(sendTime, smsId);
				// The not-supported reply is taken but neither parsed nor stored, and the points
				// check stays pending.
				if (message.indexOf("该业务暂不支持") == -1) {
					try {
						JSONObject json = this.parser.parseScore(message);
						Log.e("INTEGRAL", "json:" + json);
						if (json != null) {
							this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "js", currentYear,
									currentMonth, currentDay, TYPE_SCORE, message);
							handleScore(json, new Date());
							success = true;
							this.checkStartTimes.delete(TYPE_SCORE);
						}
					} catch (Exception e) {
						this.checkStartTimes.delete(TYPE_SCORE);
						reportError(e.fillInStackTrace(), TYPE_SCORE, sendTime, new Date().getTime(), message);
					}
				} else {
					success = true;
				}
			} else if ((this.checkStartTimes.size() > 0)
					&& ((message.indexOf("为保证您能查询到") != -1)
							|| (message.indexOf("暂缓提供") != -1) || (message
							.indexOf("现为系统出账期") != -1)) || (message.indexOf("进行出帐") != -1)) {
				// Billing-period notices answer whichever of balance, total bill or month bill is
				// pending, tested in that order; only one check is answered per text.
				int type = -1;
				if (this.checkStartTimes.indexOfKey(TYPE_BALANCE) != -1) {
					type = TYPE_BALANCE;
				} else if (this.checkStartTimes.indexOfKey(TYPE_TOTAL_BILL) != -1) {
					type = TYPE_TOTAL_BILL;
				} else if (this.checkStartTimes.indexOfKey(TYPE_MONTH_BILL) != -1) {
					type = TYPE_MONTH_BILL;
				}
				if (type != -1) {
					long checkTime = ((Long) this.checkStartTimes.get(type, Long.valueOf(-1L))).longValue();
					removeTask(checkTime, smsId);
					success = true;
					this.checkStartTimes.delete(type);
					// Passes the raw notice to the listeners of the chosen type instead of a
					// parsed result.
					notifyCallbacks(type, message);
					// Only the two billing-period phrases are cached, so restoreCachedResult can
					// replay the notice for three hours without querying again.
					if ((message.indexOf("现为系统出账期") != -1) || (message.indexOf("正在进行出帐") != -1)) {
						StringBuilder builder = new StringBuilder();
						builder.append(currentYear).append(currentMonth)
								.append(currentDay).append("#x")
								.append(System.currentTimeMillis()).append("#x")
								.append(message);
						this.pendingResults.put(type, builder.toString());
					}
				}
			} else if (((Long) this.checkStartTimes.get(TYPE_CANCEL, Long.valueOf(-1L))).longValue() != -1L
					&& this.unsubscribeTasks.size() > 0) {
				// Cancel replies are tested only after all the query types above; handleCancelSms
				// applies its own sender prefixes.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_CANCEL, Long.valueOf(-1L))).longValue();
				success = handleCancelSms(smsNumber, message, sendTime, smsId);
			} else if (((Long) this.checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1L))).longValue() != -1L
					&& (this.exchangeTasks.size() > 0) && (isExchangeSender(smsNumber))) {
				// Exchange replies must also come from a number an exchange was sent to.
				long sendTime = ((Long) this.checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1L))).longValue();
				success = handleExchangeSms(smsNumber, message, sendTime, smsId);
			} else if (((Long) this.checkStartTimes.get(TYPE_PACKAGE, Long.valueOf(-1L))).longValue() != -1L
					&& this.packageTasks.size() > 0) {
				// Package replies are matched only by text; any sender that passed the entry test
				// can finish the change.
				success = handlePackageSms(smsNumber, message, ((Long) this.checkStartTimes.get(TYPE_PACKAGE, Long.valueOf(-1L))).longValue(),smsId);
			} else if ((this.taskTimes.size() > 0)
					&& (isTrackedSender(smsNumber))) {
				// Reached only when no query, cancel, exchange or package branch applied.
				success = handleOrderSms(smsNumber, message, smsId);
			}
		}
		if (!success && (smsNumber.startsWith("10086") || isExchangeSender(smsNumber))) {
				long sendTime = 0L;
				// Latest time across sentTimes, or 0 when nothing has been sent.
				for (int j = 0; j < this.sentTimes.size(); ++j) {
					Long long1 = (Long) this.sentTimes.valueAt(j);
					if (long1 != null && long1 > sendTime) {
						sendTime = long1.longValue();
					}
				}

				// an unmatched reply within three minutes of the last query is reported as a possible match
				if ((sendTime != 0L) && (System.currentTimeMillis() - sendTime < 180000L)) {
					List tasks = getPendingChecks(smsNumber, message);
					if ((tasks != null) && (tasks.size() > 0)) {
						if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
							for (Object callbackObj : this.resultListeners) {
								 ResultListener callback = (ResultListener) callbackObj;
								 callback.onSmsRecordsLoaded(smsNumber, message, tasks);
								}
						}
					}
					// Returns true inside the three-minute window even when getPendingChecks finds
					// nothing to show.
					success = true;
				}
		}
		return success;
	}

	/**
	 * Expires any order older than six minutes, storing status 4, and drops its time and sender
	 * prefixes. If an order still remains, listeners get the busy notice and true is returned,
	 * which tells the caller an order is already running.
	 */
	@Override
	public boolean checkPendingBiz(String smsNumber, String smsBody, String errorMessage) {
		boolean found = false;
		for (int i = 0; i < this.handleTasks.size(); ++i) {
			ContactInfo task = (ContactInfo) this.handleTasks.get(i);
			if (task != null) {
				StringBuffer taskKey = new StringBuffer(task.getUrl());
				taskKey.append("_").append(task.getDescription())
						.append("_").append(task.getTitle());
				String key = taskKey.toString();
				Long exitTime = (Long) this.taskTimes.get(key);
				// 360000 ms is six minutes from the order's start time.
				if (System.currentTimeMillis() - exitTime.longValue() > 360000L) {
					this.handleTasks.remove(i);
					this.taskTimes.remove(key);
					this.taskKeys.remove(task.getDescription());
					this.taskKeys.remove(task.getWebsite());
					if (task.getRank() > 0) {
						this.dataStore.updateBusinessStatus(task.getRank(), 4);
					}
				}
			}
		}
		if (this.handleTasks.size() > 0) {
			ContactInfo existTask = (ContactInfo) this.handleTasks.get(0);
			if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (Object callbackObj : this.resultListeners) {
					ResultListener callback = (ResultListener) callbackObj;
					callback.onOrderResult(existTask,"温馨提示","同一时刻只能办理一个业务，正在办理的是： "+ existTask.getTitle()+ "，请您关闭“温馨提示”框等候！",false);
				}
			}
			found = true;
		}
		return found;
	}

	/**
	 * Replays a cached billing-period reply only when cacheTime exceeds one minute. Otherwise both
	 * this month's stored balance and total-bill notices are used if both are younger than
	 * cacheTime, or at any age when cacheTime is 0. If either is missing or does not parse, both
	 * queries are sent.
	 */
	@Override
	public void queryBalance(long cacheTime, long timeout) {
		boolean hasResult = false;
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(1);
		int currentMonth = calendar.get(2);
		int currentDay = calendar.get(5);
		if ((cacheTime > 60000L) && 
				(restoreCachedResult(TYPE_BALANCE, currentYear, currentMonth, currentDay))) {
			// cached reply already delivered
		} else {
			NoticeInfo balanceNotice = this.dataStore.getMonthNotice(currentYear, currentMonth, TYPE_BALANCE, this.imsi);
			NoticeInfo billNotice = this.dataStore.getMonthNotice(currentYear, currentMonth, TYPE_TOTAL_BILL, this.imsi);
			if ((balanceNotice != null) && (billNotice != null)
					&& ((System.currentTimeMillis() - balanceNotice.getReceiveTime().getTime() < cacheTime && System.currentTimeMillis() - billNotice.getReceiveTime().getTime() < cacheTime) || (cacheTime == 0L))) {
				this.balanceJson = this.parser.parseBalance(balanceNotice.getContent());
				this.billJson = this.parser.parseTotalConsumption(billNotice.getContent());
				if (this.billJson != null) {
					this.hasBill = true;
					try {
						this.totalFee = Double.valueOf(this.billJson.getDouble("total"));
						if (this.balanceJson != null) {
							this.hasBalance = true;

							handleBalance(this.balanceJson, balanceNotice.getReceiveTime());
							hasResult = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (!hasResult) {
				// Both are sent so handleSms can pair them whichever reply arrives first.
				sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_TOTAL_BILL), TYPE_TOTAL_BILL, null, timeout);
				sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, timeout);
			}
		}
	}

	/**
	 * Expires the unsubscribe task when its request time is over eleven minutes old or its cancel
	 * time over six, storing status 4. If a task still remains, listeners get the busy notice and
	 * true is returned; otherwise false.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String smsNumber) {
		boolean found = true;
		for (int i = 0; i < this.unsubscribeTasks.size(); ++i) {
			ContactInfo task = (ContactInfo) this.unsubscribeTasks.get(i);
			if (task != null) {
				String key = task.getTitle();
				boolean isTimeOut = false;
				Long orderTime = (Long) this.orderTimes.get(key);
				if (orderTime != null && System.currentTimeMillis() - orderTime.longValue() > 660000L) {
					this.orderTimes.remove(key);
					isTimeOut = true;
				}
				Long cancelTime = (Long) this.cancelTimes.get(key);
				if (cancelTime != null && System.currentTimeMillis() - cancelTime.longValue() > 360000L) {
					this.cancelTimes.remove(key);
					isTimeOut = true;
				}
				if (isTimeOut) {
					this.unsubscribeTasks.remove(i);
					if (task.getRank() > 0) {
						this.dataStore.updateBusinessStatus(task.getRank(), 4);
					}
				}
			}
		}
		if (this.unsubscribeTasks.size() > 0) {
			ContactInfo existTask = (ContactInfo) this.unsubscribeTasks.get(0);
			if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (Object obj : this.resultListeners) {
					ResultListener callback = (ResultListener) obj;
					callback.onCancelResult(existTask,"温馨提示","同一时刻只能退订一个业务，正在退订的是："+ existTask.getTitle() + "，请您关闭“温馨提示”框等候！",false);
				}
			}
		} else {
			found = false;
		}
		return found;
	}

	/**
	 * Replays a cached billing-period reply only when cacheTime exceeds one minute, then tries
	 * this month's stored total-bill notice if it is younger than cacheTime or at any age when
	 * cacheTime is 0, and only otherwise texts the total-bill code.
	 */
	@Override
	public void queryBill(long cacheTime, long timeout) {
		boolean hasNotice = false;
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(1);
		int currentMonth = calendar.get(2);
		int currentDay = calendar.get(5);
		if (cacheTime > 60000L) {
			hasNotice = restoreCachedResult(TYPE_TOTAL_BILL, currentYear, currentMonth, currentDay);
		}
		if (!hasNotice) {
			NoticeInfo notice = this.dataStore.getMonthNotice(currentYear, currentMonth,TYPE_TOTAL_BILL, this.imsi);
			if (notice != null) {
				if ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime)||(cacheTime == 0L)) {
					JSONObject json = this.parser.parseTotalConsumption(notice.getContent());
					if (json != null) {
						hasNotice = true;
						handleTotalBill(json, notice.getReceiveTime());
					}
				}
			}
			if (!hasNotice) {
				sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_TOTAL_BILL), TYPE_TOTAL_BILL, null, timeout);
			}
		}
	}

	/**
	 * Expires an exchange whose start is over eleven minutes old, storing status -2 and dropping
	 * its sender prefix. If one still remains, listeners get the busy notice and true is returned.
	 */
	@Override
	public boolean checkPendingExchange(String smsNumber) {
		boolean result = false;
		if (this.exchangeTasks.size() > 0) {
		    for (int i = 0; i < this.exchangeTasks.size(); ++i) {
			     PagedItem task = (PagedItem) this.exchangeTasks.get(i);
			       if (task != null) {
			            String name = task.getName();
				      Long exitTime = (Long) this.exchangeTimes.get(name);
					if (exitTime != null && System.currentTimeMillis() - exitTime.longValue() > 660000L) {
					   this.exchangeTimes.remove(name);
					   this.exchangeKeys.remove(task.getSmsNumber());
					  this.exchangeTasks.remove(i);
					  if (task.getRecordId() > 0) {
						    this.dataStore.updateExchangeStatus(task.getRecordId(), -2);
					   }
				    }
			      }
		    }
	    }
		if (this.exchangeTasks.size() > 0) {
		      PagedItem existTask = (PagedItem) this.exchangeTasks.get(0);
		      if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
			         for (Object obj : this.resultListeners) {
				       ResultListener callback = (ResultListener) obj;
				      callback.onSmsConfirmed("温馨提示","同一时刻只能兑换一个商品，正在兑换的是："+ existTask.getName() + "，请您关闭“温馨提示”框等候！",false);
			     }
		    }
		      result = true;
	    }
		return result;
	}

	/**
	 * Reuses this month's stored usage notice only when it is younger than cacheTime; unlike
	 * queryBill, a cacheTime of 0 here always sends the query.
	 */
	@Override
	public void queryFreeUsage(long cacheTime, long timeout) {
		boolean hasResult = false;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1), calendar.get(2), TYPE_FREE, this.imsi);
		if (notice != null) {
			if (System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) {
				JSONObject json = this.parser.parseRealtimeUsage(notice.getContent());
				if (json != null) {
					hasResult = true;
					handleFreeUsage(json, notice.getReceiveTime());
				}
			}
		}
		if (!hasResult) {
			sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_FREE), TYPE_FREE, null, timeout);
		}
	}

	/**
	 * Reuses this month's stored service list only when it is younger than cacheTime. The null
	 * sender passed on means a cached list never sends a cancel; only a fresh reply through
	 * handleSms does.
	 */
	@Override
	public void queryBizList(long cacheTime, long timeout) {
		boolean hasResult = false;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1), calendar.get(2),TYPE_BIZ, this.imsi);
		if (notice != null) {
			if (System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) {
				JSONObject json = this.parser.parseValueAddedServices(notice.getContent());
				if (json != null) {
					hasResult = true;
					handleBizList(null, json, notice.getReceiveTime());
				}
			}
		}
		if (!hasResult) {
			sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_BIZ),TYPE_BIZ, null, timeout);
		}
	}


	/**
	 * Expires a package change whose start is over eleven minutes old, storing status -2. If one
	 * still remains, listeners get the busy notice and true is returned.
	 */
	@Override
	public boolean checkPendingPackageChange(String smsNumber) {
		boolean result = false;
		if (this.packageTasks.size() > 0) {
			for (int i = 0; i < this.packageTasks.size(); ++i) {
				RecordInfo task = (RecordInfo) this.packageTasks.get(i);
				if (task != null) {
					String name = task.getTitle();
					Long exitTime = (Long) this.packageTimes.get(name);
					if (exitTime != null && System.currentTimeMillis() - exitTime.longValue() > 660000L) {
						this.packageTimes.remove(name);
						this.packageTasks.remove(i);
						if (task.getRecordId() > 0) {
							this.dataStore.updatePackageChangeStatus(task.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (this.packageTasks.size() > 0) {
			RecordInfo existTask = (RecordInfo) this.packageTasks.get(0);
			 if ((this.resultListeners != null) && (this.resultListeners.size() > 0)) {
				for (Object obj : this.resultListeners) {
					ResultListener callback = (ResultListener) obj;
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + existTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			result = true;
		}
		return result;
	}

	
	/**
	 * Suggests data top-ups when the data left this month falls to the configured threshold. It
	 * starts from locally counted bytes and corrects them with the stored usage reply. It
	 * subtracts night and TD use, adds the data of top-ups bought since the reply, and compares
	 * what is left with the threshold from loadNetSettings. It returns the configured
	 * recommendations or a default package entry, and null when there is no stored reply or enough
	 * data is left.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(1);
		int currentMonth = calendar.get(2);

		long misLeft = 0L;
		UsageStatistics contactInfo = getMonthStatistics(currentYear, currentMonth, true);
		if (contactInfo != null) {
			// Bytes counted on the device this month, including the extra quota figure.
			misLeft = contactInfo.getReceivedBytes() + contactInfo.getSentBytes() + contactInfo.getExtraBytes();
		}

		NoticeInfo notice = this.dataStore.getMonthNotice(currentYear,currentMonth, TYPE_FREE, this.imsi);
		if ((notice != null) && (notice.getContent() != null)) {
			Map maps = parseNetUsage(notice.getContent());
			double valueX = ((Double) maps.get("total")).doubleValue();
			double valueY = ((Double) maps.get("use")).doubleValue();
			double valueZ = ((Double) maps.get("totalTd")).doubleValue();
			double valueV = ((Double) maps.get("useTd")).doubleValue();
			// When the local count exceeds the carrier's reported use by more than 10 MiB, for
			// example 60 MiB counted against 40 reported, the count is rebuilt from the reported
			// use plus local traffic since the reply's day and hour plus the free quota.
			if (misLeft
					- (long) (1024.0D * (valueY * 1024.0D)) > 10485760L) {
				calendar.setTime(notice.getReceiveTime());
				UsageStatistics statistics3g = this.dataStore.getUsageSince(
						this.imsi, currentYear, currentMonth,
						calendar.get(5), calendar.get(11));
				if (statistics3g != null) {
					statistics3g.setExtraBytes(getFreeQuota(currentYear,currentMonth, 0));
					misLeft = (long) (valueY * 1024L * 1024L)
							+ statistics3g.getReceivedBytes() + statistics3g.getSentBytes()
							+ statistics3g.getExtraBytes();
				}
			}
			// Night and TD use are taken out, since the general total from parseNetUsage excludes
			// their quotas; values are megabytes and are converted to bytes.
			double valueW = ((Double) maps.get("useNight")).doubleValue();
			if (valueW > 0.0D) {
				misLeft -= (long) (1024.0D * (valueW * 1024.0D));
			}
			if (valueV > 0.0D) {
				misLeft -= (long) (1024.0D * (valueV * 1024.0D));
			}
			// When the stored reply contains that phrase, local traffic between hours 23 and 8 on
			// the reply's day is also taken out.
			if (notice.getContent().indexOf("随意玩") != -1){
				Calendar cal = Calendar.getInstance();
				cal.setTime(notice.getReceiveTime());
				int noticeYear = cal.get(Calendar.YEAR);
				int noticeMonth = cal.get(Calendar.MONTH);
				int noticeDay = cal.get(Calendar.DAY_OF_MONTH);
				UsageStatistics contactInfo23_8 = dataStore.getUsageBetweenHours(this.imsi, noticeYear, noticeMonth, noticeDay, 23, 8);
				long misLeft23_8 = 0L;
				if (contactInfo23_8 != null){
					misLeft23_8 =misLeft23_8+contactInfo23_8.getReceivedBytes()+contactInfo23_8.getSentBytes();
				}
				misLeft = misLeft-misLeft23_8;
			}
			// Top-ups opened since the reply add their data to the total: 10, 30, 70 or 150 for
			// the 3, 5, 10 and 20 price tags.
			List listGrps = this.dataStore.getOpenedBusinessesSince(this.imsi, notice.getReceiveTime());
			for (Object obj : listGrps) {
				Map maps2 = (Map) obj;
				String pName = (String) maps2.get("name");
				if ((pName != null) && (pName.indexOf("叠加包") != -1)
						&& (pName.indexOf("3元") != -1)) {
					valueX += 10.0;
				} else if ((pName != null) && (pName.indexOf("叠加包") != -1)
						&& (pName.indexOf("5元") != -1)) {
					valueX += 30.0;
				} else if ((pName != null) && (pName.indexOf("叠加包") != -1)
						&& (pName.indexOf("10元") != -1)) {
					valueX += 70.0;
				} else if ((pName != null) && (pName.indexOf("叠加包") != -1)
						&& (pName.indexOf("20元") != -1)) {
					valueX += 150.0;
				}
			}
			ScheduleItem nsi = loadNetSettings();
			// Remaining is total minus used in megabytes: a total of 100 with 96 MiB used leaves
			// 4, which triggers a suggestion under a threshold of 5.
			if (valueX - misLeft / 1024.0D / 1024.0D <= nsi
					.getThreshold()) {
				List list;
				// Without a TD quota, the configured recommendations are returned, each set to
				// priority 1 and total 2, or the default package entry when none are configured.
				if (valueZ == 0.0D) {
					list = new ArrayList();
					List sysList = nsi.getRecommendations();
					if ((sysList != null) && (sysList.size() != 0)) {
						for (Object localObject : sysList) {
							ContactInfo ci2 = (ContactInfo) localObject;
							ci2.setPriority(1);
							ci2.setTotal(2);
							list.add(ci2);
						}
					} else {
						ContactInfo ci1 = new ContactInfo();
						ci1.setName("net");
						ci1.setUrl("KTSJLL3");
						ci1.setDescription("10086");
						ci1.setTitle("3元流量叠加包");
						ci1.setImagePath("流量已不足3M，建议开通3元叠加包\n超流量费10元，优化后可省7元。");
						ci1.setContent("您目前的流量剩余已不足3M，建议您立即开通3元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
						ci1.setPriority(1);
						ci1.setTotal(2);
						list.add(ci1);
					}
					return list;
				}
				// A second check on the carrier's own figures alone, with night and TD use
				// removed, before the TD quota is looked at.
				if (valueX - (valueY - valueW - valueV) <= nsi.getThreshold()) {
					list = new ArrayList();
					double valueT = valueZ - valueV;
					calendar.setTime(notice.getReceiveTime());
					UsageStatistics tdStatistics = this.dataStore.getUsageSince(this.imsi, currentYear, currentMonth,calendar.get(5), calendar.get(11));
					
					double dbAmount = 0.0D;
					if (tdStatistics != null) {
						// Long division truncates to whole megabytes before the conversion to
						// double, so 1.9 MiB of local traffic counts as 1.
						dbAmount = (tdStatistics.getReceivedBytes() + tdStatistics
								.getSentBytes()) / 1024L / 1024L;
					}
					List sysList = nsi.getRecommendations();
					ContactInfo ci1 = null;
					if ((sysList == null) || (sysList.size() == 0)) {
						ci1 = new ContactInfo();
						ci1.setName("net");
						ci1.setUrl("KTSJLL3");
						ci1.setDescription("10086");
						ci1.setTitle("3元流量叠加包");
						ci1.setImagePath("普通流量已不足3M，建议开通3元叠加包\n超流量费10元，优化后可省7元。");
						ci1.setContent("您目前的流量剩余已不足3M，且TD流量也不足3M,建议您立即开通3元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
						ci1.setPriority(1);
						ci1.setTotal(2);
						list.add(ci1);

					}
					// When the TD quota left, minus local use since the reply, is also at the
					// threshold, the configured recommendations get their all-low texts where both
					// texts are set.
					if (valueT - dbAmount <= nsi.getThreshold()) {
						if (sysList != null && sysList.size() > 0) {
							for (Object localObject : sysList) {
								ContactInfo ci2 = (ContactInfo) localObject;
								if ((!DownloadUtils.isEmpty(ci2.getAllLowTip()))
										&& (!DownloadUtils.isEmpty(ci2.getAllLowDetail()))) {
									ci2.setImagePath(ci2.getAllLowTip());
									ci2.setContent(ci2.getAllLowDetail());
								}
								ci2.setPriority(1);
								ci2.setTotal(2);
								list.add(ci2);
							}
							return list;
						}
					} else {
						// ci1 exists only when no recommendations are configured, so the default
						// entry is returned with texts that suggest switching to TD first.
						if (ci1 != null) {
							ci1
									.setImagePath("普通流量已不足3M，建议开通3元叠加包\n超流量费10元，优化后可省7元。");
							ci1
									.setContent("您目前的普通流量剩余已不足3M，建议您切换到TD网络使用TD流量或者立即开通3元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
							return list;
						}
						// Reached only when ci1 is null, which means sysList is non-empty; the
						// normal-low texts replace the defaults where both are set.
						for (Object localObject : sysList) {
							ContactInfo ci2 = (ContactInfo) localObject;
							if ((!DownloadUtils.isEmpty(ci2.getNormalLowTip()))
									&& (!DownloadUtils.isEmpty(ci2.getNormalLowDetail()))) {
								ci2.setImagePath(ci2.getNormalLowTip());
								ci2.setContent(ci2.getNormalLowDetail());
							}
							ci2.setPriority(1);
							ci2.setTotal(2);
							list.add(ci2);
						}
					}
					return list;
				}
			}
		}
		// No stored usage reply, or enough data left by either check.
		return null;
	}

	/**
	 * Reuses this month's stored points notice when it is younger than cacheTime, or at any age
	 * when cacheTime is 0. Otherwise it texts the points code, first switching to the alternate
	 * code for the brand checked below. The brand comes from the last base reply, or from
	 * preferences saved per SIM when none has been seen.
	 */
	@Override
	public void queryIntegral(long cacheTime, long timeout) {
		boolean hasResult = false;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1), calendar.get(2), TYPE_SCORE, this.imsi);
		if (notice != null) {
			if ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) || (cacheTime == 0L)) {
				JSONObject json = this.parser.parseScore(notice.getContent());
				if (json != null) {
					hasResult = true;
					handleScore(json, notice.getReceiveTime());
				}
			}
		}
		if (!hasResult) {
			if ((this.brandName == null) || (this.brandName.length() == 0)) {
				this.brandName = this.prefs.getString("setting_brands_name_" + this.imsi, null);
			}
			if ((this.brandName != null) && (this.brandName.equals("动感地带"))) {
				this.serviceCodes.put(TYPE_SCORE, "106001");
			}
			sendSms(servicePhone, (String) this.serviceCodes.get(TYPE_SCORE), TYPE_SCORE, null, timeout);
		}
	}
	
    /**
     * True for 11-digit numbers starting with 13 and any digit, 15 and any digit except 4, or 18
     * and 0 or 5 to 9, followed by eight more digits.
     */
    @Override
	public boolean isMobileNumber(String phoneNumber) {
		return ((phoneNumber != null) && (phoneNumber.length() == 11) &&
				(DownloadUtils.containsMatch(phoneNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$")));
	}

	/**
	 * Returns this month's stored service names, trimmed and stripped of asterisks, with empty
	 * names skipped. The try surrounds the whole loop, so a JSONException stops the remaining
	 * entries and returns those read so far.
	 */
	@Override
	public List getOpenedBizNames() {
		List provinceList = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(calendar.get(1), calendar.get(2), TYPE_BIZ, this.imsi);
		JSONObject json;
		if (notice != null) {
			json = this.parser.parseValueAddedServices(notice.getContent());
			if (json != null) {
				JSONArray bizs = json.optJSONArray("bizs");
				if ((bizs != null) && (bizs.length() > 0)) {
					try {
						for (int i = 0; i < bizs.length(); ++i) {
							JSONObject biz = bizs.getJSONObject(i);
							if (biz != null) {
								String value = biz.optString("name");
								if (!DownloadUtils.isEmpty(value)) {
									provinceList.add(value.trim().replace("*", ""));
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
     * False again as soon as optimizeStep has run out of steps, even while OptimizeThread2 is
     * still running.
     */
    @Override
	public boolean isOptimizing() {
		return this.optimizing;
	}
    
    /**
     * Seeds the three steps and starts the first one only when no full check is in progress. On
     * every call it also re-arms the overall ten-minute OptimizeTimeoutTask, cancelling and
     * purging the previous one first.
     */
    @Override
	public void startOptimize() {
		if (this.optimizeSteps.size() == 0) { 
			for (int type : this.optimizeTypes) {
				this.optimizeSteps.put(type, type);
			}
			this.optimizing = true;
			optimizeStep(-1);
		}

		if (this.optimizeTask != null) {
			this.optimizeTask.cancel();
			this.timer.purge();
		}

		this.optimizeTask = new OptimizeTimeoutTask(this);
		this.timer.schedule(this.optimizeTask, 600000L);
	}
	
	
	/**
	 * Ends an overrunning full check: drops the steps still to run and clears optimizing.
	 */
	@Override
	public boolean stopOptimize() {
		// Returns false and leaves optimizing unchanged when no steps remain, for example after
		// optimizeStep has already finished the check.
		if (optimizeSteps.size() == 0) {
			return false;
		}
		optimizeSteps.clear();
		optimizing = false;
		return true;
	}
}

/*
 * Sends SMS queries and service requests to the carrier's 10086 number and turns the text replies
 * into listener callbacks. Each query method first tries a short-lived in-memory cache or this
 * month's stored notice in dataStore. Only when that is missing, too old or cannot be parsed does
 * it send a service code by SMS. handleSms then matches each incoming reply by keyword against the
 * types that have a time in the inherited checkStartTimes, parses it with BillParser21, saves it
 * and notifies resultListeners. Service orders, unsubscribes, points exchanges and tariff changes
 * each keep a one-slot task list plus time maps, so only one of each kind runs at a time; the
 * reply handlers finish them and the checkPending methods expire them. An optimize pass walks
 * pendingChecks through a fixed series of queries, advancing after each handled reply, and then
 * starts OptimizeThread22.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseSmsChecker, whose fields checkStartTimes, pendingMap, pendingPayloads, sentTimes,
 * dataStore, timer, apiClient, the listener lists and the SIM and device ids are read and written
 * throughout this class. The type constants declared below are the int keys shared by those sparse
 * arrays, by the maps in this class and by the notices saved in dataStore, so a reply, its pending
 * check and its stored notice all meet under the same number.
 */
public class CheckSmsZjImpl extends BaseSmsChecker {

    /**
     * Maps a query type to the SMS body sent to serviceNumber for it; filled once in
     * initCollections. Only the seven query types have an entry. The task types (unsubscribe,
     * exchange, handling, tariff change) take their message text from the task itself, so get on
     * them returns null.
     */
    private SparseArray serviceCodes;

    /**
     * Per unsubscribe title, the time unsubscribeBiz queued it, which marks the list-query phase.
     * checkPendingUnsubscribe drops the task when this time is more than 11 minutes (660000 ms)
     * old, and handleBizList removes the entry once the title is found in a list reply.
     */
    Map unsubscribeStartTimes;
    /**
     * Per unsubscribe title, the time handleBizList found it in a list reply and sent its index
     * back, which marks the confirm phase. handleSms routes replies to handleUnsubscribeReply only
     * while this map is not empty, and checkPendingUnsubscribe expires the entry after 6 minutes
     * (360000 ms).
     */
    Map unsubscribeConfirmTimes;

    /**
     * Lists of ApiResponse for a request that spans several months, keyed by an int. handleSms
     * only reads the entry at index 0; handleBillBatch deletes the entry whose key is the first
     * response's year and month followed by the list size, joined as digits.
     */
    private SparseArray billBatches;

    /**
     * Per gift name, the start time of the exchange in progress; removed by every final branch of
     * handleExchangeReply.
     */
    Map exchangeTimes;
    /**
     * Per number the exchange SMS was sent to, its start time. checkExchangeNumber prefix-matches
     * senders against these keys, which is what lets replies from that number reach handleSms and
     * getPendingChecks.
     */
    Map exchangeNumbers;
    /**
     * Holds at most one PagedItem, since exchangeIntegral only adds when the list is empty;
     * handleExchangeReply acts on the first entry only.
     */
    List exchangeTasks;

    /**
     * Per url_description_title key of the service order in progress, its start time. The same
     * time is the pendingMap key of its timeout task and the value passed to updateTaskStatus, so
     * cancelBizTask needs this entry to find both.
     */
    Map handlingTimes;
    /**
     * Keys are the description number and, when set, the website number of the order in progress.
     * checkUnsubscribeNumber matches senders by prefix against these keys, so replies from either
     * number are let into handleSms even when no query check is pending.
     */
    Map handlingNumbers;

    /**
     * Holds at most one RecordInfo for the tariff change in progress; changePackage only adds when
     * it is empty.
     */
    List changeTasks;
    /**
     * Per tariff title, the time the change started; checkPendingPackageChange drops the task when
     * it is more than 11 minutes old.
     */
    Map changeTimes;

    /**
     * Per query type, a string of the form date#xmillis#xreply saved by handleSms for
     * billing-period replies. checkCachedResult replays it for the same day for up to three hours;
     * handleSms removes the usage and bill entries once a real reply for those types is parsed.
     */
    private SparseArray cachedResults;

    /**
     * True from startOptimize until runOptimizeStep finds pendingChecks empty. handleSms advances
     * the pass only while it is set, so replies outside a pass do not trigger further queries.
     */
    boolean optimizing;

    /**
     * Types still to query in the optimize pass; key and value are both the type. Because
     * SparseIntArray keeps its keys sorted ascending, keyAt(0) yields typeUsage, then
     * typeFreeItem, then typeBizList, whatever order idr lists them in.
     */
    SparseIntArray pendingChecks;

    /**
     * Returned by getProvinceCode and written with every notice saved in handleSms, tying the
     * stored replies to this checker.
     */
    private final String operatorKey = "zj";
    /**
     * Number every query SMS is sent to; handleSms and handleUnsubscribeReply test senders against
     * the same digits as a literal prefix.
     */
    private final String serviceNumber = "10086";
    /**
     * First argument of onBizUpdated, so listeners can label the package with the carrier region.
     */
    private final String provinceName = "浙江移动";

    /**
     * The type ids are instance final ints initialised with constants, which makes them constant
     * expressions in Java; that is why runOptimizeStep, normalizeError and getPendingChecks can
     * use them as case labels. Values 0 to 6 are queries answered by a single reply; 7 to 10 are
     * multi-step tasks.
     */
    public final  int typePackage = 0;
    public final  int typeBill = 1;
    public final  int typeUsage = 2;
    public final  int typeCallDetail = 3;
    public final  int typeFreeItem = 4;
    public final  int typeBizList = 5;
    public final  int typeScore = 6;
    public final  int typeUnsubscribe = 7;
    public final  int typeExchange = 8;
    public final  int typeHandling = 9;
    public final  int typeChangeTariff = 10;

     /**
      * At most one ContactInfo for the service order in progress, because subscribeBiz only adds
      * when it is empty. The null initialiser is replaced in initCollections, so the list is never
      * null once the constructor returns.
      */
     List handlingTasks = null;

     /**
      * Today's date formatted as yyyy年MM月dd日, refreshed on every SMS that passes the sender test
      * in handleSms. A usage-detail reply that contains it is today's usage; one without it is an
      * older month's call detail.
      */
     private String lastDate = "";

    List unsubscribeTasks = null;

    // 优化时依次查询的类型
    private int[] idr = new int[] {typeUsage, typeFreeItem, typeBizList};

    /**
     * The HealthCheckTimeoutTask22 scheduled by the last startOptimize call; each new call cancels
     * it before scheduling a replacement, so at most one is pending.
     */
    private TimerTask healthCheckTask = null;

    /**
     * Turns reply texts into JSONObjects for each type. Callers treat a null result as no usable
     * data: a stored notice is then ignored and a fresh SMS is sent, while in handleSms the check
     * stays pending.
     */
    private BillParser21 jsonParser;
    
    /**
     * Everything is created here, so every task list and map is non-null before any query method
     * or handleSms can run.
     */
    public CheckSmsZjImpl(Context context) {
        super(context);
        
        jsonParser = new BillParser21();

        initCollections();
    }

    /**
     * Ends the service order described by info: it cancels the order's timeout, writes the result
     * to the task row, drops the order's numbers so later SMS from them are no longer routed,
     * updates the business record and reports to listeners. The key must be built exactly as in
     * subscribeBiz and checkPendingBiz, or cancelBizTask finds no start time. It does not touch
     * handlingTasks, so callers remove info from that list themselves. A null info does nothing.
     */
    @Override
    public void finishTask(ContactInfo info, String title,
                                   String message, int state, boolean toast, int result) {
        if (info != null) {
            StringBuffer sbKey = new StringBuffer(info.getUrl());
            sbKey.append("_").append(info.getDescription())
                    .append("_").append(info.getTitle());

            String key = sbKey.toString();
            Log.d("CheckSmsZjImpl", "removeTaskAndBizMap,key=" + key);

            // Must run before handlingTimes.remove below, because cancelBizTask reads the order's
            // start time from that map to find the timeout task.
            cancelBizTask(key, result);

            handlingTimes.remove(key);
            // Both numbers go even if only one was set; removing an absent or null key from a
            // HashMap just returns null.
            handlingNumbers.remove(info.getDescription());
            handlingNumbers.remove(info.getWebsite());

            // Rank is the row id that insertBusinessRecord returned in subscribeBiz; a rank of 0
            // or less means no row to update, so neither the status nor the submit thread runs.
            if (info.getRank() > 0) {
                dataStore.updateBusinessStatus(info.getRank(), state);

                // Only items with a positive duration also post their result through
                // SubmitRequestThread2.
                if (info.getDuration() > 0) {
                   new SubmitRequestThread2(this, info, state).start();
                }
            }

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener.onOrderResult(info, title, message, toast);
                }
            }
        }
    }

    /**
     * Cancels the timeout of one service order. The order's start time, read from handlingTimes
     * under host, is also the pendingMap key of the HandleBusinessTimeoutTask22 scheduled in
     * subscribeBiz, so cancelling it stops the timeout from firing after a real reply. The same
     * time, typeHandling and the result code are then passed to updateTaskStatus. When the key has
     * no start time, nothing happens.
     */
    private void cancelBizTask(String host, int result) {
        Long handlingEnd = (Long) handlingTimes.get(host);
        if (handlingEnd != null) {
            Log.d("CheckSmsZjImpl", "removeBizTask,key=" + host
                    + ",exitTime=" + handlingEnd);

            TimerTask timeoutTask = (TimerTask) pendingMap.get(handlingEnd);
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }

            dataStore.updateTaskStatus(handlingEnd.longValue(), typeHandling, result);
        }
    }

    /**
     * Turns a parsed business list into name/value holders and, when called from handleSms with
     * the sender address, sends the unsubscribe reply for a pending unsubscribe whose title
     * appears in the list. It then compares the list with this month's stored one and reports
     * totals, list and differences to every listener. queryBizList passes a null address, so
     * replaying a stored list never sends an unsubscribe SMS.
     */
    private void handleBizList(String address, JSONObject json, Date date) {
        List bizList = new ArrayList();
        
        int totalItem = json.optInt("total");
        int freeItem = json.optInt("free");

        JSONArray jsonArray = json.optJSONArray("bizs");
        if (jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i ++) {
                JSONObject bizJson = null;
                try {
                    bizJson = jsonArray.getJSONObject(i);
                    ResultHolder holder = new ResultHolder();

                    // index is the number the reply assigns to an entry; 0 or a missing index
                    // means the entry cannot be unsubscribed by reply, so the check below skips
                    // it.
                    int elementIndex = bizJson.optInt("index", 0);

                    holder.setName(bizJson.optString("name"));
                    holder.setValue(Integer.valueOf(bizJson.optInt("value", 0)));

                    bizList.add(holder);

                    //尝试退订
                    if (address != null && unsubscribeTasks.size() > 0
                            && elementIndex > 0) {
                        // Second round of an unsubscribe: unsubscribeBiz sent the list query, and
                        // this reply supplies the index to send back. Every queued task is
                        // compared with every entry of the list.
                        for (int j = 0; j < unsubscribeTasks.size(); j ++) {
                            ContactInfo unsubscribeTask = (ContactInfo) unsubscribeTasks.get(j);
                            if (unsubscribeTask != null) {
                                // Stars are stripped from both sides before comparing, so a task
                                // title "ab*c" matches a listed "abc". The holder keeps its
                                // starless name, which is also what listeners and collectBizDiff
                                // then see.
                                String title = unsubscribeTask.getTitle().replace("*", "");
                                if (holder.getName() != null) {
                                    holder.setName(holder.getName().replace("*", ""));
                                }
                                if (title.equals(holder.getName())) {
                                    // Moves the task from the list phase to the confirm phase: the
                                    // start-time entry goes and a confirm time begins. That
                                    // confirm entry is what lets handleSms route later replies to
                                    // handleUnsubscribeReply, and it starts the 6-minute expiry in
                                    // checkPendingUnsubscribe.
                                    unsubscribeStartTimes.remove(unsubscribeTask.getTitle());
                                    unsubscribeConfirmTimes.put(unsubscribeTask.getTitle(), System.currentTimeMillis());

                                    // Records the unsubscribe with status 2 and keeps the row id
                                    // as rank, so handleUnsubscribeReply and
                                    // checkPendingUnsubscribe can later set it to 0, 3 or 4.
                                    unsubscribeTask.setRank(dataStore.insertBusinessRecord(deviceId, imsi, unsubscribeTask.getTitle(),
                                            unsubscribeTask.getLevel(), 2, -1, -1, -1));

                                    // The reply body is the entry's index as text, e.g. index 3
                                    // sends "3". A CancelBusinessTimeoutTask22 is attached with
                                    // 300000 ms (5 minutes) for the case that no answer arrives.
                                    sendSmsWithTask(address, Integer.toString(elementIndex), typeUnsubscribe,
                                            null, new CancelBusinessTimeoutTask22(this,
                                                    typeUnsubscribe, title), 300000L);
                                }
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

        } else {
            // A reply without a bizs array clears both phase maps, so handleSms stops routing SMS
            // to handleUnsubscribeReply; any entry left in unsubscribeTasks stays queued.
            if (!unsubscribeStartTimes.isEmpty()) {
                unsubscribeStartTimes.clear();
            }

            if (!unsubscribeConfirmTimes.isEmpty()) {
                unsubscribeConfirmTimes.clear();
            }
        }

        // collectBizDiff fills these two lists and flags newly seen entries on the holders in
        // bizList before listeners receive it.
        ArrayList missingList = new ArrayList();
        ArrayList mismatchList = new ArrayList();
        collectBizDiff(bizList, missingList, mismatchList);

        // Listeners are called even when bizs was missing; they then get an empty list and the
        // totals, which default to 0.
        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
            resultListener.onCallUsageUpdated(totalItem, freeItem, bizList,
                    date, missingList, mismatchList);
        }
    }

    /**
     * Summarises several months of bills. Each response's bill becomes a list (total first, then
     * items) stored in categoryMap under its year and month digits, while statisList keeps one
     * holder per item name summed across all months. The sums are then averaged over the months
     * and rounded to two decimals, and the batch entry is removed before listeners get the result.
     * Skipped when the list is empty or no listener is registered.
     */
    private void handleBillBatch(List resultList, Date date) {
        if (resultList != null && resultList.size() > 0 && resultListeners != null
                && resultListeners.size() > 0) {
            List statisList = new ArrayList();
            Map statisMap = new HashMap();

            SparseArray categoryMap = new SparseArray();

            for (int i = 0; i < resultList.size(); i ++) {
                ApiResponse apiResponse = (ApiResponse) resultList.get(i);
                JSONObject resultJson = apiResponse.getBill();

                if (resultJson != null) {
                    List billholderList = new ArrayList();
                    ResultHolder totalCharge = new ResultHolder();

                    totalCharge.setName("月总消费");
                    totalCharge.setValue(Double.valueOf(resultJson.optDouble("total")));

                    billholderList.add(totalCharge);

                    // statisMap indexes the holders of statisList by name, so a name seen again
                    // adds to the existing holder instead of creating a second row. A new holder
                    // copies the value rather than reusing the month's holder, so the per-month
                    // lists keep their own figures.
                    ResultHolder chargeHolder = (ResultHolder) statisMap.get(totalCharge.getName());
                    if (chargeHolder == null) {
                        chargeHolder = new ResultHolder();
                        chargeHolder.setName(totalCharge.getName());
                        chargeHolder.setValue(totalCharge.getValue());

                        statisList.add(chargeHolder);
                        statisMap.put(totalCharge.getName(), chargeHolder);
                    } else {
                        chargeHolder.setValue(Double.valueOf((Double) chargeHolder.getValue() +
                                (Double) totalCharge.getValue()));
                    }
                    
                    JSONArray jsonArray = resultJson.optJSONArray("items");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int j = 0; j < jsonArray.length(); j ++) {
                            JSONObject billJson = null;
                            try {
                                billJson = jsonArray.getJSONObject(j);
                                ResultHolder holder = new ResultHolder();

                                holder.setName(billJson.optString("name"));
                                holder.setValue(Double.valueOf(billJson.optDouble("value", 0.0)));

                                billholderList.add(holder);

                                // Items merge by name the same way as the total, so an item named
                                // 月总消费 would be added into the total's holder.
                                chargeHolder = (ResultHolder) statisMap.get(holder.getName());
                                if (chargeHolder == null) {
                                    chargeHolder = new ResultHolder();
                                    chargeHolder.setName(holder.getName());
                                    chargeHolder.setValue(holder.getValue());

                                    statisList.add(chargeHolder);
                                    statisMap.put(holder.getName(), chargeHolder);
                                } else {
                                    chargeHolder.setValue(Double.valueOf((Double) chargeHolder.getValue() +
                                            (Double) holder.getValue()));
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }

                    // Year and month are appended as plain decimal digits without padding, e.g.
                    // year 99 and month 10 give "9910", and that text becomes the categoryMap key;
                    // two months yielding the same digits would share one entry, the later list
                    // replacing the earlier.
                    StringBuilder keyBuilder = new StringBuilder();

                    keyBuilder.append(apiResponse.getYear()).append(apiResponse.getMonth());
                    categoryMap.put(DownloadUtils.toInt(keyBuilder.toString()), billholderList);
                }
            }

            // 按月份数求平均值
            DecimalFormat df = new DecimalFormat("0.00");

            // Divides by categoryMap.size(), the number of months that had a bill, not by
            // resultList.size(). E.g. totals of 50.0 and 70.0 over two months give 120.0 / 2 =
            // 60.00.
            Iterator avgIt = statisList.iterator();
            while (avgIt.hasNext()) {
                ResultHolder eh = (ResultHolder) avgIt.next();
                // DecimalFormat rounds to two places using half-even rounding by default, and the
                // formatted text is parsed back into a Double, so the stored value carries at most
                // two decimals.
                if (eh.getValue() != null) {
                    eh.setValue(Double.valueOf(DownloadUtils.toDouble(
                            df.format((Double) eh.getValue() / categoryMap.size()))));
                }
            }

             // The batch key is the first response's year and month followed by the list size,
             // e.g. a batch of 3 starting at month 4 ends in "43". It is the key deleted from
             // billBatches below.
             StringBuilder keyBuilder = new StringBuilder();

             keyBuilder.append(((ApiResponse) resultList.get(0)).getYear())
                     .append(((ApiResponse) resultList.get(0)).getMonth())
                     .append(resultList.size());

            int categoryCount = Integer.parseInt(keyBuilder.toString());

            billBatches.delete(categoryCount);
            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onTariffUpdated(((ApiResponse) resultList.get(0)).getYear(),
                        ((ApiResponse) resultList.get(0)).getMonth(),
                        resultList.size(), statisList, categoryMap, date);
            }
        }
    }

    /**
     * Compares the received business list with this month's stored list for the SIM. A received
     * name missing from the stored list is flagged on its holder and added to mismatchList. A
     * stored name missing from the received list goes to missingList. Each entry is a one-key map
     * from the name to its value in the list that holds it. Without a stored list, both lists stay
     * empty.
     */
    private void collectBizDiff(List list, List missingList, List mismatchList) {
        // Calendar months are 0-based, matching how every notice is saved and fetched in this
        // class.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        NoticeInfo info = dataStore.getMonthNotice(year, month, typeBizList, imsi);
        if (info != null) {
            JSONObject jsonObject = jsonParser.parseBizList(info.getContent());
            if (jsonObject != null) {
                Map standardMap = new HashMap();
                JSONArray standardArray = jsonObject.optJSONArray("bizs");
                if (standardArray != null && standardArray.length() > 0) {
                    for (int i = 0; i < standardArray.length(); i ++) {
                        try {
                            JSONObject standardItem = standardArray.getJSONObject(i);
                            // Stored values are kept as strings; only the presence of a name
                            // matters for the comparison, and duplicate names collapse to the last
                            // one read.
                            standardMap.put(standardItem.optString("name"),
                                    standardItem.optString("value"));
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

                Map actualMap = new HashMap();

                if (list != null && list.size() > 0) {
                    Iterator iter = list.iterator();
                    while (iter.hasNext()) {
                        ResultHolder holder = (ResultHolder) iter.next();
                        String name = holder.getName();
                        if (name != null) {
                            // The value is turned into text with "" +, so a null value becomes the
                            // string "null" and the name still counts as present in the
                            // missing-name check below.
                            actualMap.put(name, "" + holder.getValue());
                            if (standardMap.get(name) == null) {
                                holder.setFlag(Boolean.valueOf(true));
                                Map map = new HashMap();
                                map.put(name, actualMap.get(name));
                                mismatchList.add(map);
                            }
                        }
                    }
                }

                //缺失的业务
                Set keySet = standardMap.keySet();
                Iterator iter = keySet.iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    if (actualMap.get(name) == null) {
                        Map map = new HashMap();
                        map.put(name, standardMap.get(name));
                        missingList.add(map);
                    }
                }
            }
        }
    }

    /**
     * Reports the parsed package (base name, tariff name and tariff info) with the region label to
     * every listener. Used both for a fresh reply in handleSms and for the stored notice in
     * queryBaseInfo, so the date passed is either now or the notice's receive time.
     */
    private void handlePackageInfo(JSONObject jsonObject, Date date) {
        if (jsonObject != null && resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onBizUpdated(provinceName, jsonObject.optString("baseName"),
                        jsonObject.optString("tariffName"),
                        jsonObject.optString("tariffInfo"), date);
            }
        }
    }

    //false 不消耗短信
    private boolean handleExchangeReply(String address,
                         String body, long parsedIntervals, int result) {
        // handleSms returns this result as its own, so false lets the SMS fall through to the
        // recent-send check there. Only the first queued exchange is examined, and the reply is
        // sorted by keyword into failure, confirmation request, accepted and success. Every branch
        // taken clears the exchange check time and calls removeTask with the check value and the
        // SMS id.
        if (exchangeTasks.size() > 0) {
            Iterator iter = exchangeTasks.iterator();
            if (iter.hasNext()) {
                PagedItem exchangeItem = (PagedItem) iter.next();
                // Failure phrases: exchange unsuccessful, gift taken offline, a missing base
                // feature, no exchanges at month end, or already exchanged this month. The
                // exchange ends with record status 1 and listeners are told it failed.
                if (body.indexOf("兑换不成功") != -1
                        || body.indexOf("兑换编码对应的礼品已经下线") != -1
                        || (body.indexOf("所需的基础功能") != -1
                            && body.indexOf("导致您无法兑换") != -1)
                        || (body.indexOf("您兑换的") != -1
                            && body.indexOf("月末不接受兑换") != -1)
                        || (body.indexOf("您本月已兑换") != -1
                            && body.indexOf("下月再进行兑换") != -1)) {
                    // Dropping the number also stops checkExchangeNumber from letting further SMS
                    // from that sender into handleSms.
                    exchangeTimes.remove(exchangeItem.getName());
                    exchangeNumbers.remove(exchangeItem.getSmsNumber());

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsConfirmed("兑换结果", body, false);
                        }
                    }

                    iter.remove();
                    checkStartTimes.delete(typeExchange);

                    if (exchangeItem.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(exchangeItem.getRecordId(), 1);
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                } else if (body.indexOf("回复任意内容确认兑换") != -1) {
                    // Confirmation request: the current check and task are cleared, then 是 (yes)
                    // is sent with a fresh 5-minute ExchangeGiftRecordTimeoutTask2. The item stays
                    // queued, so the next reply reaches this method again.
                    checkStartTimes.delete(typeExchange);
                    removeTask(parsedIntervals, result);

                    sendSmsWithTask(address, "是", typeExchange,
                            null, new ExchangeGiftRecordTimeoutTask2(this,
                                    typeExchange, exchangeItem), 300000L);

                    return true;
                } else if (body.indexOf("我们已受理") != -1) {
                    // Accepted (我们已受理): listeners are told of success while the record gets status
                    // 1; only the 受理成功 branch below writes 0.
                    exchangeTimes.remove(exchangeItem.getName());
                    exchangeNumbers.remove(exchangeItem.getSmsNumber());

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsConfirmed("兑换结果", body, true);
                        }
                    }

                    iter.remove();
                    checkStartTimes.delete(typeExchange);
                    if (exchangeItem.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(exchangeItem.getRecordId(), 1);
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                } else if (body.indexOf("受理成功") != -1
                        || body.indexOf("您已成功通过短信兑换") != -1) {
                    // Success phrases: record status 0 and a success report to listeners.
                    exchangeTimes.remove(exchangeItem.getName());
                    exchangeNumbers.remove(exchangeItem.getSmsNumber());
                    iter.remove();

                    checkStartTimes.delete(typeExchange);
                    if (exchangeItem.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(exchangeItem.getRecordId(), 0);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsConfirmed("兑换结果", body, true);
                        }
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns the parsed bill into name/value holders, with the values kept as strings, and reports
     * used amount, balance and items to every listener. optDouble with no fallback returns NaN for
     * a missing use or balance key, and listeners receive that NaN unchanged.
     */
    private void handleBalance(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            List itemList = new ArrayList();
            JSONArray jsonArray = json.optJSONArray("items");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i ++) {
                    try {
                        JSONObject consumeJson = jsonArray.getJSONObject(i);
                        ResultHolder consumeItem = new ResultHolder();
                        consumeItem.setName(consumeJson.optString("name"));
                        consumeItem.setValue(consumeJson.optString("value"));

                        itemList.add(consumeItem);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onNetUsageUpdated(json.optDouble("use"),
                        json.optDouble("balance"), itemList, date);
            }
        }
    }

    /**
     * Returns true when body contains any non-empty entry of a comma-separated key list;
     * full-width commas count as separators too. E.g. keys "成功，已生效" become "成功,已生效" and match a
     * body containing 已生效. A null list never matches, and empty entries such as those from ",,"
     * are skipped so they cannot match every body.
     */
    private boolean containsAnyKey(String body, String keys) {
        boolean match = false;
        if (keys != null) {
            keys = keys.replace("，", ",");
            String[] keyArray = keys.split(",");
            for (String key : keyArray) {
                if (key.length() > 0) {
                    if (body.indexOf(key) != -1) {
                        match = true;
                        break;
                    }
                }
            }
        }
        return match;
    }

    /**
     * 返回true表示短信已被业务办理结果消耗
     */
    private synchronized boolean handleBizReply(String address,
                                      String body, int result) {
        // Stays null unless the reply asks for a confirmation code; a non-null value is sent back
        // below.
        String reply = null;
        boolean lastSms = false;

        // Only the first queued order is matched, and the branches are tried in order, so a body
        // matching an earlier phrase never reaches a later test. The method is synchronized with
        // subscribeBiz, so it cannot run while an order is being set up.
        if (handlingTasks != null && handlingTasks.size() > 0) {
            Iterator iterator = handlingTasks.iterator();
            if (iterator.hasNext()) {
                ContactInfo info = (ContactInfo) iterator.next();

                // Already subscribed, either as "handled, no need to repeat" or as 您已开通 outside a
                // package listing: the order ends with status 1 and no toast.
                if ((body.indexOf("已经办理了") != -1 && body.indexOf("无需重复办理") != -1)
                        || (body.indexOf("您已开通") != -1
                            && body.indexOf("您已开通的套餐") == -1)) {
                    iterator.remove();
                    finishTask(info, "办理结果", body, 1, false, result);
                    lastSms = true;
                } else if (body.indexOf("您将订购") != -1 || body.indexOf("确认办理") != -1) {
                    // Confirmation request: the reply text is 1 or 是 when the body quotes it. For
                    // the wording about replacing an existing business, the text between 回复 and
                    // the next comma is sent, e.g. "回复ABC，..." sends "ABC".
                    if (body.indexOf("回复“1”") != -1) {
                        reply = "1";
                    } else if (body.indexOf("回复“是”") != -1) {
                        reply = "是";
                    } else if (body.indexOf("取消现有业务") != -1 && body.indexOf("生效新业务") != -1) {
                        int index = body.indexOf("回复");
                        // The test is index > 0, so a body that starts with 回复 yields no reply
                        // text and the order ends as failed below.
                        if (index > 0) {
                            // Full-width commas are turned into ASCII first so the following
                            // search also finds them.
                            body = body.replace("，", ",");
                            int index2 = body.indexOf(",", index);
                            if (index2 > 0) {
                                // index + 2 skips the two characters of 回复 itself.
                                reply = body.substring(index + 2, index2);
                            }
                        }
                    }

                    // The confirmation is sent straight through SmsManager with no timeout task of
                    // its own; the order stays queued, so the timeout scheduled in subscribeBiz
                    // still covers it.
                    if (reply != null) {
                        SmsManager smsManager = SmsManager.getDefault();
                        smsManager.sendTextMessage(address, null, reply, null, null);
                    } else {
                        // No confirmation text could be found, so the order ends with status 3.
                        iterator.remove();
                        finishTask(info, "办理结果", body, 3, false, result);
                    }

                    Log.d("CheckSmsZjImpl", "业务办理确认回复： send cmd=" + reply
                            + ",sender=" + address);
                    lastSms = true;
                }
                else if (body.indexOf("您申请开通的") != -1)
                {
                    // "您申请开通的" (the business you applied for) counts as success: status 0 with a
                    // toast.
                    iterator.remove();
                    finishTask(info, "办理结果", body, 0, true, result);
                    lastSms = true;
                }
                else if ((body.indexOf("成功订购") != -1)
                         || (body.indexOf("已生效") != -1)
                         || (body.indexOf("成功办理") != -1)
                         || (body.indexOf("成功开通") != -1)
                         || ((body.indexOf("您的") != -1)
                             && (body.indexOf("已开通") != -1))
                         || ((body.indexOf("您办理的") != -1)
                             && (body.indexOf("下月1日生效") != -1))
                         || ((body.indexOf("成功办理") != -1)
                             && (body.indexOf("次月生效") != -1)))
                {
                    // Success phrases such as ordered, in effect, handled or opened end the order
                    // with status 0 and a toast.
                    iterator.remove();
                    finishTask(info, "办理结果", body, 0, true, result);

                    // A finished item whose title contains 加油包 starts TopUpThread.
                    if (info.getTitle() != null
                        && info.getTitle().indexOf("加油包") != -1) {
                       new TopUpThread(this).start();
                    }

                    lastSms = true;
                } else if ((body.indexOf("办理失败") != -1
                            && body.indexOf("不能叠加办理") != -1)
                           || (body.indexOf("办理失败") != -1
                               && body.indexOf("推荐的业务") != -1)
                           || body.indexOf("无法办理") != -1) {
                    // Failure phrases (cannot be stacked, a recommended business instead, cannot
                    // be handled) end the order with status 3 and no toast.
                    iterator.remove();
                    finishTask(info, "办理结果", body, 3, false, result);

                    lastSms = true;
                }
                else if (body.indexOf("对不起，系统忙，") != -1)
                {
                    // A system-busy reply also ends the order with status 3.
                    iterator.remove();
                    finishTask(info, "办理结果", body, 3, false, result);

                    lastSms = true;
                }
                //只要匹配到业务配置的关键字，则认为是办理成功
                else if (containsAnyKey(body, info.getRegion())) {
                    iterator.remove();
                    finishTask(info, "办理结果", body, 0, true, result);

                    lastSms = true;
                }
            }
        }

        // True means the reply was consumed; a reply that matches no phrase leaves the order
        // queued for the next SMS or its timeout.
        return lastSms;
    }

    //false 不消耗短信
    private boolean handleUnsubscribeReply(String address,
                      String body, long parsedIntervals, int result) {
        // Replies count only from senders starting with 10086 or 10658, and the body must be
        // non-null. Unlike the other reply handlers this loops over every queued task, though
        // unsubscribeBiz never queues more than one.
        boolean consumed = false;
        if (unsubscribeTasks.size() > 0 && body != null
            && (address.startsWith("10086") || address.startsWith("10658"))) {
            Iterator iter = unsubscribeTasks.iterator();
            while (iter.hasNext()) {
                ContactInfo info = (ContactInfo) iter.next();
                // Success phrases: unsubscribed, cancelled, or no charge from next month. The task
                // ends with record status 0 and listeners are told it succeeded.
                if (body.indexOf("成功退订") != -1 || body.indexOf("成功取消") != -1
                    || (body.indexOf("下月不再收取费用") != -1)) {
                    iter.remove();
                    checkStartTimes.delete(typeUnsubscribe);
                    unsubscribeConfirmTimes.remove(info.getTitle());
                    if (info.getRank() > 0) {
                        dataStore.updateBusinessStatus(info.getRank(), 0);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onCancelResult(info, "退订结果", body, true);
                        }
                    }

                    removeTask(parsedIntervals, result);

                    consumed = true;
                } else if (body.indexOf("您要退订的") != -1) {
                    // A 您要退订的 reply finishes the task only when it also says 退订失败 (failed); then
                    // the record gets status 3. Any other wording leaves the task queued and the
                    // SMS unconsumed.
                    if (body.indexOf("退订失败") != -1) {
                        iter.remove();
                        checkStartTimes.delete(typeUnsubscribe);
                        unsubscribeConfirmTimes.remove(info.getTitle());
                        if (info.getRank() > 0) {
                            dataStore.updateBusinessStatus(info.getRank(), 3);
                        }

                        if (resultListeners != null && resultListeners.size() > 0) {
                            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                                resultListener.onCancelResult(info, "退订失败", body, false);
                            }
                        }

                        removeTask(parsedIntervals, result);

                        consumed = true;
                    }
                }
            }
        }

        return consumed;
    }

    /**
     * Turns the parsed usage detail into holders with string values, each with an optional nested
     * items list, and reports the total and the list through onAccountUpdated. The item is added
     * before its details are read, so a JSONException inside the nested loop keeps the item but
     * drops all its details.
     */
    private void handleUsageDetail(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            List spendingList = new ArrayList();
            JSONArray jsonArray = json.optJSONArray("items");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i ++) {
                    try {
                        JSONObject spendingJson = jsonArray.getJSONObject(i);
                        ResultHolder spendingItem = new ResultHolder();
                        spendingItem.setName(spendingJson.optString("name"));
                        spendingItem.setValue(spendingJson.optString("value"));

                        spendingList.add(spendingItem);

                        if (spendingJson.optJSONArray("items") != null) {
                            List detailList = new ArrayList();
                            JSONArray tempJsonArray = spendingJson.optJSONArray("items");
                            for (int j = 0; j < tempJsonArray.length(); j ++) {
                                JSONObject detailJson = tempJsonArray.getJSONObject(j);
                                ResultHolder detailItem = new ResultHolder();
                                detailItem.setName(detailJson.optString("name"));
                                detailItem.setValue(detailJson.optString("value"));

                                detailList.add(detailItem);
                            }
                            spendingItem.setItems(detailList);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onAccountUpdated(json.optDouble("total"), spendingList, date);
            }
        }
    }

    /**
     * Handles replies for the one queued tariff change. Every final branch removes the task, its
     * check time and its changeTimes entry, updates the record (0 for success, 4 for already
     * accepted or not yet in effect, 3 for a restriction or a busy system), reports to listeners
     * and calls removeTask with the check value and SMS id. handleSms only calls this while a
     * tariff-change check time exists.
     */
    private boolean handleChangeReply(String address, String body,
                         long parsedIntervals, int result) {
        if (changeTasks != null && changeTasks.size() > 0) {
            Iterator iter = changeTasks.iterator();
            if (iter.hasNext()) {
                RecordInfo recordInfo = (RecordInfo) iter.next();

                // 重复开通 (opened twice) returns false without touching the task, so handleSms falls
                // through to its recent-send check.
                if (body.indexOf("重复开通") != -1) {
                    return false;
                } else if (body.indexOf("您将订购") != -1
                           || body.indexOf("确认办理") != -1) {
                    // Only 1 or 是 are recognised as confirmation texts here; the custom-reply form
                    // used in handleBizReply is not parsed.
                    String reply = null;

                    if (body.indexOf("回复“1”") != -1) {
                        reply = "1";
                    } else if (body.indexOf("回复“是”") != -1) {
                        reply = "是";
                    }

                    // The old check and its task are cleared before replying, so the 5-minute
                    // ChangePackageTimeout takes over while the task stays queued.
                    if (reply != null) {
                        checkStartTimes.delete(typeChangeTariff);

                        removeTask(parsedIntervals, result);

                        sendSmsWithTask(address, reply, typeChangeTariff, null,
                                        new ChangePackageTimeout(this,
                                                typeChangeTariff, recordInfo), 300000L);
                    }

                    // Returns true even when no confirmation text was found, so the SMS is
                    // consumed while the task stays queued until its timeout.
                    return true;
                } else if ((body.indexOf("受理成功") != -1)
                        || (body.indexOf("00时00分00秒开始生效") != -1)) {
                    // Success: accepted, or taking effect at midnight; record status 0.
                    iter.remove();
                    checkStartTimes.delete(typeChangeTariff);
                    changeTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 0);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsSent("办理结果", body, true);
                        }
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                } else if (body.indexOf("您要办理的新资费") != -1
                        || body.indexOf("受理过且尚未生效") != -1
                        || body.indexOf("不能再次受理") != -1) {
                    // Already accepted or not yet in effect: record status 4, reported to
                    // listeners with the third argument true.
                    iter.remove();
                    checkStartTimes.delete(typeChangeTariff);
                    changeTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 4);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsSent("办理结果", body, true);
                        }
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                } else if (body.indexOf("业务限制") != -1
                           && body.indexOf("失败") != -1) {
                    // A business restriction together with a failure: record status 3, reported as
                    // not successful.
                    iter.remove();
                    checkStartTimes.delete(typeChangeTariff);
                    changeTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 3);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsSent("办理结果", body, false);
                        }
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                } else if (body.indexOf("对不起，系统忙，") != -1) {
                    // A system-busy reply ends the change with record status 3 as well.
                    iter.remove();
                    checkStartTimes.delete(typeChangeTariff);
                    changeTimes.remove(recordInfo.getTitle());

                    if (recordInfo.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 3);
                    }

                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                            resultListener.onSmsSent("办理结果", body, false);
                        }
                    }

                    removeTask(parsedIntervals, result);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Advances the optimize pass. It drops the type that just finished (-1 on the first call from
     * startOptimize), then issues the query for the smallest type left, with maxAge 20000 ms and
     * delay 300000 ms, and tells syncListeners what is being checked. When nothing is left it
     * reports completion, starts OptimizeThread22 if apiClient is set or reports a failure
     * otherwise, and clears optimizing. handleSms calls this again with the type once a reply for
     * usage, package, business list or free items is parsed.
     */
    private void runOptimizeStep(int type) {
        if (optimizing) {
            if (type != -1) {
                pendingChecks.delete(type);
            }

            if (pendingChecks.size() > 0) {
                // keyAt(0) is the smallest remaining key because SparseIntArray keeps its keys
                // sorted.
                int infoId = pendingChecks.keyAt(0);
                switch (infoId) {
					// This case is reached only if typePackage was put into pendingChecks, and
					// startOptimize does not add it.
					case typePackage:
                    queryBalance(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
                            syncListener.onMessage("检查基础信息");
						}
					}
					break;
                // The usage step calls queryBill, whose check type is typeUsage, so the typeUsage
                // branch of handleSms is the one that advances it.
                case typeUsage:
                    queryBill(20000L, 300000L);
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
                            syncListener.onMessage("检查本月消费");
                        }
                    }
                    break;
					case typeFreeItem:
                    queryFreeUsage(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
                            syncListener.onMessage("检查套餐余量");
						}
					}
					break;
                case typeBizList:
                    queryBizList(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
                            syncListener.onMessage("检查在用业务");
						}
					}
					break;
				default:
					break;
				}
			} else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
						syncListener.onComplete();
					}
				}

                // apiClient is inherited from the base class; without it the pass ends with
                // failure code 1 and a system-error message instead of starting OptimizeThread22.
                if (apiClient != null) {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
                            syncListener.onMessage("正在优化..");
                        }
                    }

                    new OptimizeThread22(this).start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener syncListener : (List<SyncListener>) syncListeners) {
							syncListener.onFailure(1, "系统错误，无法优化!");
						}
					}
				}

                // Cleared in both outcomes, so a later startOptimize can begin a new pass once
                // pendingChecks is empty.
                optimizing = false;
			}
		}
	}

    /**
     * Builds one month's statement (total first, then items with optional nested details) and
     * reports it to each listener. When the parsed JSON carries a non-empty errmsg, listeners get
     * onBalanceUpdated with code 3 and that message instead of the statement. errmsg is read
     * inside the loop but does not change, so every listener gets the same outcome.
     */
    private void handleMonthlyBill(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            List statementList = new ArrayList();
            
            ResultHolder totalCharge = new ResultHolder();

            totalCharge.setName("月总消费");
            // optDouble with no fallback yields NaN when total is absent, and that NaN becomes the
            // total holder's value.
            totalCharge.setValue(Double.valueOf(json.optDouble("total")));

            statementList.add(totalCharge);

            JSONArray jsonArray = json.optJSONArray("items");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i ++) {
                    try {
                        JSONObject statementJson = jsonArray.getJSONObject(i);
                        ResultHolder statementItem = new ResultHolder();
                        statementItem.setName(statementJson.optString("name"));
                        statementItem.setValue(statementJson.optString("value"));

                        statementList.add(statementItem);

                        if (statementJson.optJSONArray("items") != null) {
                            List detailList = new ArrayList();
                            JSONArray tempJsonArray = statementJson.optJSONArray("items");
                            for (int j = 0; j < tempJsonArray.length(); j++) {
                                JSONObject detailJson = tempJsonArray.getJSONObject(j);
                                ResultHolder detailItem = new ResultHolder();
                                detailItem.setName(detailJson.optString("name"));
                                detailItem.setValue(detailJson.optString("value"));

                                detailList.add(detailItem);
                            }
                            statementItem.setItems(detailList);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                String errMsg = json.optString("errmsg");
                if (errMsg == null || errMsg.length() == 0) {
                    resultListener.onCallDetailsUpdated(json.optInt("year_int"),
                            json.optInt("month_int"), statementList, date);
                } else {
                    resultListener.onBalanceUpdated(3, json.optString("errmsg"));
                }
            }
        }
    }

    /**
     * Builds a map of StatisticsItem entries for onIntegralUpdated: net for data, wlan, call and
     * sms. Each entry is added only when the reply reports a positive amount, except call, which
     * is always present. Per-package sub-lists become the entry's items; a JSONException skips
     * just that package.
     */
    private void handleFreeItems(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            Map detailMap = new HashMap();

            double wcTotal = json.optDouble("netUse");
            double wcRemain = json.optDouble("netLave");

            // Data carries used and remaining rather than a total; either being positive adds the
            // entry. NaN from a missing key fails both tests, so the entry is left out.
            if (wcTotal > 0 || wcRemain > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("数据流量");
                statisticsItem.setUsed(Double.valueOf(wcTotal));
                statisticsItem.setRemaining(Double.valueOf(wcRemain));

                JSONArray jsonArray = json.optJSONArray("netList");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List nsList = new ArrayList();
                    
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        try {
                            StatisticsItem statisItem = new StatisticsItem();
                            statisItem.setName(jsonArray.getJSONObject(i)
                                    .optString("name"));
                            statisItem.setTotal(Double.valueOf(
                                    jsonArray.getJSONObject(i).optDouble("netTotal")));

                            statisItem.setUsed(Double.valueOf(
                                    jsonArray.getJSONObject(i).optDouble("netUse")));

                            statisItem.setRemaining(Double.valueOf(
                                    jsonArray.getJSONObject(i).optDouble("netLave")));
                            // attr keeps the package tag that parseFlowStats later tests for night
                            // and td.
                            statisItem.setAttribute((Object) jsonArray.getJSONObject(i).optString("attr"));

                            nsList.add(statisItem);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }

                    statisticsItem.setItems(nsList);
                }

                detailMap.put("net", statisticsItem);
            }

            int xaTotal = json.optInt("wlanTotal");
            if (xaTotal > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName(json.optString("wlanName"));
                statisticsItem.setTotal(Integer.valueOf(xaTotal));
                statisticsItem.setUsed(Integer.valueOf(json.optInt("wlanUse")));
                statisticsItem.setRemaining(Integer.valueOf(json.optInt("wlanLave")));
                // WLAN figures are labelled with the unit M; the other entries set no unit here.
                statisticsItem.setUnit("M");
                JSONArray jsonArray = json.optJSONArray("wlanList");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List xsList = new ArrayList();
                    
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        try {
                            StatisticsItem statisItem = new StatisticsItem();
                            statisItem.setName(jsonArray.getJSONObject(i).optString("wlanName"));
                            statisItem.setTotal(Integer.valueOf(jsonArray.getJSONObject(i).optInt("wlanTotal")));
                            statisItem.setUsed(Integer.valueOf(jsonArray.getJSONObject(i).optInt("wlanUse")));
                            statisItem.setRemaining(Integer.valueOf(jsonArray.getJSONObject(i).optInt("wlanLave")));
                            statisItem.setUnit("M");

                            xsList.add(statisItem);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }

                    statisticsItem.setItems(xsList);
                }

                detailMap.put("wlan", statisticsItem);
            }

            int hTotal = json.optInt("callTotal");
            if (hTotal > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("总通话时长");
                statisticsItem.setTotal(Integer.valueOf(hTotal));
                statisticsItem.setUsed(Integer.valueOf(json.optInt("callUse")));
                statisticsItem.setRemaining(Integer.valueOf(json.optInt("callLave")));
                JSONArray jsonArray = json.optJSONArray("callList");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List hsList = new ArrayList();
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        try {
                            StatisticsItem statisItem = new StatisticsItem();
                            statisItem.setName(jsonArray.getJSONObject(i).optString("name"));
                            statisItem.setTotal(Integer.valueOf(jsonArray.getJSONObject(i).optInt("callTotal")));
                            statisItem.setUsed(Integer.valueOf(jsonArray.getJSONObject(i).optInt("callUse")));
                            statisItem.setRemaining(Integer.valueOf(jsonArray.getJSONObject(i).optInt("callLave")));

                            hsList.add(statisItem);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(hsList);
                }

                detailMap.put("call", statisticsItem);
            } else {
                // No call allowance in the reply: used is taken from the local record,
                // dataStore.sumUsage(2, -1, 0, imsi) divided by 60 with long division, e.g. 250
                // gives 4, while total and remaining are 0.
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("总通话时长");
                statisticsItem.setTotal(Integer.valueOf(0));
                statisticsItem.setUsed(Long.valueOf(dataStore.sumUsage(2, -1, 0, imsi) / 60L));
                statisticsItem.setRemaining(Integer.valueOf(0));
                detailMap.put("call", statisticsItem);
            }

            int dxTotal = json.optInt("smsTotal");
            if (dxTotal > 0) {
                StatisticsItem statisticsItem = new StatisticsItem();
                statisticsItem.setName("免费短信条数");
                statisticsItem.setTotal(Integer.valueOf(dxTotal));
                statisticsItem.setUsed(Integer.valueOf(json.optInt("smsUse")));
                statisticsItem.setRemaining(Integer.valueOf(json.optInt("smsLave")));
                JSONArray jsonArray = json.optJSONArray("smsList");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List dsList = new ArrayList();
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        try {
                            StatisticsItem statisItem = new StatisticsItem();
                            statisItem.setName(jsonArray.getJSONObject(i).optString("name"));
                            statisItem.setTotal(Integer.valueOf(jsonArray.getJSONObject(i).optInt("smsTotal")));
                            statisItem.setUsed(Integer.valueOf(jsonArray.getJSONObject(i).optInt("smsUse")));
                            statisItem.setRemaining(Integer.valueOf(jsonArray.getJSONObject(i).optInt("smsLave")));

                            dsList.add(statisItem);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                    statisticsItem.setItems(dsList);
                }

                detailMap.put("sms", statisticsItem);
            }

            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onIntegralUpdated(detailMap, date);
            }
        }
    }

    /**
     * Reports the score field, 0 when absent, to every listener.
     */
    private void handleScore(JSONObject json, Date date) {
        int score = json.optInt("score", 0);
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onMessageCountUpdated(score);
            }
        }
    }

    /**
     * Replays a cached billing-period reply for infoId if it was stored today and no more than 3
     * hours (10800000 ms) ago, handing it to notifyCallbacks after a 300 ms sleep on the calling
     * thread. Returns true when replayed, so the query methods skip both the stored notice and the
     * SMS. The date prefix is year, 0-based month and day joined without separators, exactly as
     * handleSms builds it.
     */
    private boolean checkCachedResult(int infoId, int year, int month,
                                      int day) {
        String cachedContent = (String) cachedResults.get(infoId);
        if (cachedContent != null) {

            StringBuilder dateBuilder = new StringBuilder();
            dateBuilder.append(year).append(month).append(day);

            if (cachedContent.startsWith(dateBuilder.toString())) {

                // The cached entry is date#xmillis#xreply, so split yields the date, the save time
                // in milliseconds and the reply text at indexes 0, 1 and 2.
                String[] result = cachedContent.split("#x");
                long previousTime = 0;
                try {
                    previousTime = Long.parseLong(result[1].trim());
                } catch (Exception e) {
                    // 时间解析失败时按0处理
                }

                // 缓存3小时内有效
                if (System.currentTimeMillis() - previousTime <= 10800000L)
                {
                    String actualContent = result[2];
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyCallbacks(infoId, actualContent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the sender starts with any number stored in handlingNumbers by subscribeBiz, e.g.
     * a key 10086 matches sender 1008611. handleSms, getPendingChecks and their routing rely on
     * this prefix test to accept replies for a service order.
     */
    private boolean checkUnsubscribeNumber(String body) {
        Iterator iterator = handlingNumbers.keySet().iterator();
        while (iterator.hasNext()) {
            String number = (String) iterator.next();
            if (body.startsWith(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same prefix test against exchangeNumbers, the numbers an exchange SMS was sent to; false
     * whenever that map is empty.
     */
    private boolean checkExchangeNumber(String body) {
        Iterator iterator = exchangeNumbers.keySet().iterator();
        while (iterator.hasNext()) {
            String number = (String) iterator.next();
            if (body.startsWith(number)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Splits this month's data allowance from a free-item reply into general, night and td parts.
     * total is netUse plus netLave minus the total of every night or td package, while night and
     * td totals and usage are summed separately. E.g. netUse 30, netLave 70 and one night package
     * with total 20 and use 5 give total 80, totalNight 20, useNight 5. use is put in the map only
     * when parsing succeeds; the other keys are always present, 0 when it fails.
     */
    private Map parseFlowStats(String json) {

        Map statisMap = new HashMap();

        double totalFlow = 0;
        double nightFlow = 0;
        double tdFlow = 0;
        double usedTdFlow = 0;
        double usedNightFlow = 0;

        JSONObject jsonObject = jsonParser.parseFreeItems(json);
        if (jsonObject != null) {
            double usedFlow = jsonObject.optDouble("netUse");

            totalFlow = usedFlow + jsonObject.optDouble("netLave");

            usedNightFlow = 0;

            JSONArray jsonArray = null;

            jsonArray = jsonObject.optJSONArray("netList");

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i ++) {

                    JSONObject tempJson = jsonArray.optJSONObject(i);
                    String attr = tempJson.optString("attr");
                    if (attr != null && (attr.equals("night") || attr.equals("td"))) {
                        if (attr.equals("night")) {
                            usedNightFlow += tempJson.optDouble("netUse");
                            nightFlow += tempJson.optDouble("netTotal");

                        } else if (attr.equals("td")) {
                            usedTdFlow += tempJson.optDouble("netUse");
                            tdFlow += tempJson.optDouble("netTotal");

                        }
                        totalFlow -= tempJson.optDouble("netTotal");
                    }
                }
            }
            statisMap.put("use", usedFlow);
        }

        statisMap.put("total", totalFlow);
        statisMap.put("totalTd", tdFlow);
        statisMap.put("totalNight", nightFlow);

        statisMap.put("useTd", usedTdFlow);
        statisMap.put("useNight", usedNightFlow);

        return statisMap;
    }

    /**
     * Creates the service codes and every task list, map and sparse array; the constructor calls
     * it once, before any query or SMS can arrive.
     */
    private void initCollections() {
        serviceCodes = new SparseArray();
        serviceCodes.put(typeUsage, "18");
        serviceCodes.put(typeBill, "11");
        serviceCodes.put(typeFreeItem, "1581");
        serviceCodes.put(typeBizList, "0000");
        serviceCodes.put(typeCallDetail, "19");
        serviceCodes.put(typeScore, "13");
        serviceCodes.put(typePackage, "CXTC");

        unsubscribeStartTimes = new HashMap();
        unsubscribeConfirmTimes = new HashMap();
        exchangeTimes = new HashMap();
        exchangeNumbers = new HashMap();
        exchangeTasks = new ArrayList();
        handlingTimes = new HashMap();
        handlingNumbers = new HashMap();
        handlingTasks = new ArrayList();
        pendingChecks = new SparseIntArray();
        billBatches = new SparseArray();
        changeTasks = new ArrayList();
        changeTimes = new HashMap();
        cachedResults = new SparseArray();
        unsubscribeTasks = new ArrayList();
    }    
	
	/**
	 * Classifies a message for a query type: 1 by default, 2 when a positive type differs from
	 * serviceCode. With a type of 0 or less the body decides: starting with 0, it is 2 unless its
	 * first four characters equal seviceCodeMatch; otherwise it is 0 unless its length is 7 or 8
	 * or it is exactly 12580. E.g. type 0 and body 12345 give 0.
	 */
	@Override
	public int getNumberType(int type, String messageBody, int serviceCode, String seviceCodeMatch) {
		int result = 1;
		
		if (type > 0) {
            if (type != serviceCode) {
                result = 2;
			}

		} else {
            if (messageBody.startsWith("0")) {
				String prefix = messageBody.substring(0, 4);
				if (!prefix.equals(seviceCodeMatch)) {
                    result = 2;
				}

            } else if (messageBody.length() != 8 && messageBody.length() != 7 && !messageBody.equals("12580")) {
                result = 0;
            }
        }
		
		return result;
	}

	@Override
	public String getProvinceCode() {
		return operatorKey;
	}

	/**
	 * Replaces a few known reply texts for bill, business-list and score queries with short
	 * two-line messages; any other type or text is returned unchanged. For a business list with
	 * errorRaw 2 and a non-null text, the result always becomes 未查询到订购的免费业务 (no free business
	 * found).
	 */
	@Override
	public String normalizeError(int type, int errorRaw, String result) {
        switch (type) {
            case typeBill:
                if (errorRaw == 0 && result != null) {
                    // 月日至月日 with the numbers missing is the bill reply sent while the month is
                    // being billed; handleSms caches that same text for the billing-period branch.
                    if (result.indexOf("月手机账单：月日至月日") != -1) {
                        result = "已用话费及余额\n正进行月初出账";
                    } else if (result.indexOf("检查不到您的sim卡,") != -1) {
                        result = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case typeBizList:
                if (errorRaw == 0 && result != null) {
                    if (result.indexOf("检查不到您的sim卡,") != -1) {
                        result = "检查不到您的sim卡\n无法执行操作!";
                    }
                } else if (errorRaw == 2 && result != null) {
                    if (result.indexOf("未订购收费业务") != -1 || result.indexOf("未订购免费业务") == -1) {
                    }
                    result = "未查询到订购的免费业务";
                }
                break;
            case typeScore:
                if (errorRaw == 0 && result != null) {
                    if (result.indexOf("正在进行出帐") != -1 &&
                            result.indexOf("暂缓提供积分查询服务") != -1) {
                        result = "您的累计积分\n正进行月初出账";
                    } else if (result.indexOf("检查不到您的sim卡,") != -1) {
                        result = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            default:
               break;
        }

        return result;
	}

	/**
	 * Returns null here for every type.
	 */
	@Override
	public List getUnsubscribableBizList(int type) {	
		return null;
	}

	/**
	 * Lists the checks an SMS could answer, used by handleSms for SMS that no handler consumed. It
	 * is entered when a check is pending and the sender starts with 10086 or an exchange number,
	 * or when the sender matches an order number at any time; otherwise null is returned. Each
	 * entry is a map with type, checkTime and, for task types, param holding the task title or
	 * name.
	 */
	@Override
	public List getPendingChecks(String address, String content) {
		List items = null;

        if (this.checkStartTimes.size() > 0 &&
                (address.startsWith(serviceNumber) || checkExchangeNumber(address))
                || checkUnsubscribeNumber(address)) {

            items = new ArrayList();

            for (int i = 0; i < this.checkStartTimes.size(); i ++) {
				Map itemMap = new HashMap();
                int key = this.checkStartTimes.keyAt(i);
                long checkTime = (Long) this.checkStartTimes.valueAt(i);
				itemMap.put("type", key);
				itemMap.put("checkTime", checkTime);
				// Task types are listed only while their task is queued, an exchange only when the
				// SMS comes from its number; query types are always listed.
				switch (key) {
                    case typeUnsubscribe:
                        if (unsubscribeTasks.size() > 0) {
                            itemMap.put("param", ((ContactInfo) unsubscribeTasks.get(0))
									.getTitle());
                            items.add(itemMap);
						}
						break;
                    case typeExchange:
                        if (exchangeTasks.size() > 0 && checkExchangeNumber(address)) {
                            itemMap.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
							items.add(itemMap);
						}
						break;
                    case typeChangeTariff:
                        if (changeTasks.size() > 0) {
                            RecordInfo recordInfo = (RecordInfo) changeTasks.get(0);
                            itemMap.put("param", recordInfo.getTitle());
							items.add(itemMap);
						}
						break;
					default:
                        items.add(itemMap);
					break;
				}
            }

            // 业务办理
            if (handlingTimes.size() > 0 && checkUnsubscribeNumber(address)) {
                // The service order is added as typeHandling with the first start time in
                // handlingTimes and the title of the first queued order, which expects
                // handlingTasks to be non-empty whenever handlingTimes is.
                Iterator iterator = handlingTimes.values().iterator();
                if (iterator.hasNext()) {
					long checkTime = (Long) iterator.next();
					Map itemMap = new HashMap();
                    ContactInfo info = (ContactInfo) handlingTasks.get(0);
                    itemMap.put("type", typeHandling);
					itemMap.put("checkTime", checkTime);
					itemMap.put("param", info.getTitle());
					items.add(itemMap);
				}
			}
		}
		return items;
	}

	/**
	 * Shows one month's call detail from the stored notice when it parses; a stored notice is used
	 * whatever its age. Otherwise the call-detail code, # and the year plus a two-digit 1-based
	 * month are sent to 10086, e.g. month 3 becomes "04". An ApiResponse with the year and 0-based
	 * month is passed to sendSms; handleSms reads the typeCallDetail payload from pendingPayloads
	 * to parse and save the reply under that month.
	 */
	@Override
	public void queryMonthBill(int year, int month, long maxAge) {
	
		boolean found = false;
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month,
							typeCallDetail, imsi);
		
		if (noticeInfo != null) {
            // The parser takes a 1-based month, while dataStore and ApiResponse use Calendar's
            // 0-based month.
            JSONObject json = jsonParser
					.parseMonthlyBill(noticeInfo.getContent(), year, month + 1);
			if (json != null) {
                handleMonthlyBill(json, noticeInfo.getReceiveTime());
				found = true;
			}
		}

		if (!found) {
			StringBuilder smsBuffer = new StringBuilder((String) serviceCodes.get(typeCallDetail));
			smsBuffer.append("#").append(year)
					.append((month + 1) < 10 ? (Object) ("0" + (month + 1)) : (Object) Integer.valueOf(month + 1));

			ApiResponse result = new ApiResponse();
			result.setYear(year);
			result.setMonth(month);
			sendSms(serviceNumber, smsBuffer.toString(),
								typeCallDetail, result, maxAge);
		}
	}

	/**
	 * Uses this month's stored package notice when it is younger than maxAge, or any age when
	 * maxAge is 0, and parses; otherwise sends the package code to 10086 with the given delay. The
	 * parse runs only after the age test passes, so an old notice is never parsed.
	 */
	@Override
	public void queryBaseInfo(long maxAge, long delay) {
		boolean found = true;
		Calendar calendar = Calendar.getInstance();
        NoticeInfo noticeInfo = dataStore.getMonthNotice(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), typePackage, imsi);
		JSONObject json = null;
        if (noticeInfo != null
								&& (System.currentTimeMillis()
										- noticeInfo.getReceiveTime().getTime() < maxAge || maxAge == 0)
				&& (json = jsonParser.parsePackage(noticeInfo.getContent())) != null) {
            handlePackageInfo(json, noticeInfo.getReceiveTime());
		} else {
			found = false;
		}

		if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(typePackage),
								typePackage, null, delay);
		}
	}

	/**
	 * Starts a service order when none is running; otherwise tells listeners which order is in
	 * progress. It records the start time under the url_description_title key and under each reply
	 * number, schedules HandleBusinessTimeoutTask22 after cancelTime with that same time as its
	 * pendingMap key, inserts the business record, and then sends or opens the request.
	 * Synchronized with handleBizReply, so a reply cannot be processed while the order is half set
	 * up.
	 */
	@Override
    public synchronized void subscribeBiz(ContactInfo info,
										String simInfo, long cancelTime) {
        Log.e("CheckSmsZjImpl", "办理业务：" + info.getTitle() + "," + info.getUrl()
				+ "," + info.getDescription() + "," + info.getLevel());

        if (handlingTasks.size() == 0) {
            handlingTasks.add(info);

            StringBuffer sbKey = new StringBuffer(info.getUrl());
            sbKey.append("_").append(info.getDescription())
					.append("_").append(info.getTitle());

			long currentTime = System.currentTimeMillis();
			String key = sbKey.toString();

            // This is the same key that finishTask and hasPendingHandling build.
            handlingTimes.put(sbKey.toString(), currentTime);

            // Registering the numbers lets checkUnsubscribeNumber route replies from them into
            // handleSms; the website number is added only when it is non-empty.
            handlingNumbers.put(info.getDescription(), currentTime);

			if (info.getWebsite() != null && info.getWebsite().length() > 0) {
                handlingNumbers.put(info.getWebsite(), currentTime);
			}

			// Message text handed to the timeout task. Status 1 with a phone number gets the
			// wording that asks the user to check the number; everything else gets the general
			// "try again later" wording.
			StringBuilder smsContent = new StringBuilder();

			if (info.getStatus() == 1 && info.getPhone() != null
									&& info.getPhone().length() > 0) {
                smsContent.append("尊敬的").append(info.getPhone())
										.append("客户，您好！您申请开通").append(info.getTitle())
										.append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码。");
			} else {
                smsContent.append("尊敬的客户，您好！您申请开通")
						.append(info.getTitle())
						.append(
								"业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}

            HandleBusinessTimeoutTask22 handlingTask = new HandleBusinessTimeoutTask22(this,
					key, info, smsContent);

            // The start time doubles as the pendingMap key; cancelBizTask finds the task again by
            // reading that time back from handlingTimes.
            pendingMap.put(currentTime, handlingTask);

			timer.schedule(handlingTask, cancelTime);

			// The row id is kept as rank, so finishTask and checkPendingBiz can later set the
			// record's status.
			info.setRank(dataStore.insertBusinessRecord(deviceId, imsi,
									info.getTitle(), info.getLevel(),
									info.getPriority(), -1,
									info.getTotal(), info.getWeight()));

			// Status 0 sends the item's url as the SMS body straight to 10086. Any other status
			// opens the item on OpenServiceThread with simInfo.
			if (info.getStatus() == 0) {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage("10086", null, info.getUrl(), null, null);

                if (resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                        resultListener
										.onOrderResult(
                                                info,
												"温馨提示",
                                                "尊敬的客户！系统已为您提交开通"
                                                        + info.getTitle()
														+ "的业务申请，"
                                                        + "办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！请您关闭“温馨提示”框等候！",
												false);
					}
				}
			} else {
                new OpenServiceThread(this, simInfo, info).start();
			}
		} else {
            ContactInfo pendingTask = (ContactInfo) handlingTasks.get(0);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener
									.onOrderResult(
                                            info,
											"温馨提示",
											"同一时刻只能办理一个业务，正在办理的是： "
                                                    + pendingTask.getTitle()
                                                    + "，请您关闭“温馨提示”框等候！",
											false);
				}
			}
		}
	}

	/**
	 * Unsubscribing takes two SMS rounds: this sends the business-list query with a
	 * CancelBusinessRecordTimeoutTask22 after maxWait, and handleBizList, on the reply, sends the
	 * matching entry's index. Only one unsubscribe may run; a second call just reports the one in
	 * progress. level is unboxed, so it must be non-null.
	 */
	@Override
	public void unsubscribeBiz(String title, Integer level, long maxWait) {
		if (unsubscribeTasks.size() == 0) {
            // Starts the list-phase window that checkPendingUnsubscribe expires after 11 minutes.
            unsubscribeStartTimes.put(title, System.currentTimeMillis());

            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setTitle(title);
            contactInfo.setPriority(2);
            contactInfo.setLevel(level.intValue());
            unsubscribeTasks.add(contactInfo);

            for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                resultListener.onCancelResult(contactInfo, "温馨提示",
                        "即将为您办理退订业务，本次退订的是" + title
                        + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
            }

            sendSmsWithTask(serviceNumber, (String) serviceCodes.get(typeBizList),
                    typeBizList, null, new CancelBusinessRecordTimeoutTask22(this, typeBizList,
							title, contactInfo), maxWait);
		} else {
            ContactInfo pendingTask = (ContactInfo) unsubscribeTasks.get(0);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener.onCancelResult(pendingTask, "温馨提示",
                            "同一时刻只能退订一个业务，正在退订的是：" + pendingTask.getTitle()
                                    + "，请您关闭“温馨提示”框耐心等候！", false);
                }
            }
        }
	}

	/**
	 * Queues one tariff change: it sends trigger to the number in description with a 5-minute
	 * PackageChangeTimeoutTask, records the change with status -1 and tells listeners. Replies
	 * reach handleChangeReply through handleSms only while a typeChangeTariff check time exists
	 * and the sender starts with 10086. typeId is unboxed, so it must be non-null.
	 */
	@Override
	public void changePackage(String title, Integer typeId, String description, String trigger) {
		if (changeTasks.size() == 0) {
            RecordInfo recordInfo = new RecordInfo();
            recordInfo.setPackageId(typeId.intValue());
            recordInfo.setTitle(title);
            recordInfo.setSmsBody(trigger);
            recordInfo.setSmsNumber(description);
            changeTasks.add(recordInfo);

            changeTimes.put(title, System.currentTimeMillis());

            // The record is inserted before the SMS goes out, so the timeout task and
            // handleChangeReply can update it by record id.
            recordInfo.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, title, typeId.intValue(), -1));

            sendSmsWithTask(description, trigger, typeChangeTariff,
                    null, new PackageChangeTimeoutTask(this,
                            typeChangeTariff, title, recordInfo), 300000L);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener.onSmsSent("温馨提示",
                            "即将为您更换资费套餐，您本次办理的是" + title
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
            if (resultListeners != null && resultListeners.size() > 0) {
                RecordInfo recordInfo = (RecordInfo) changeTasks.get(0);
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener.onSmsSent("温馨提示",
                                    "同一时刻只能更换一个资费套餐，正在办理的是："
                                            + recordInfo.getTitle()
                                            + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Queues one points exchange: content is the number the SMS goes to and messageBody its text,
	 * with an ExchangeGiftCodeTimeoutTask22 after maxWait. code is unboxed, so it must be
	 * non-null. A second call while one is queued only reports the exchange in progress.
	 */
	@Override
    public void exchangeIntegral(String name, Integer code,
							  String content, String messageBody, long maxWait) {
		if (exchangeTasks.size() == 0) {
            PagedItem pi = new PagedItem();
            pi.setScore(code.intValue());
            pi.setName(name);
            pi.setSmsBody(messageBody);
            pi.setSmsNumber(content);
            exchangeTasks.add(pi);

            exchangeTimes.put(name, System.currentTimeMillis());
            // Registering the number lets checkExchangeNumber admit replies from it in handleSms
            // and getPendingChecks.
            exchangeNumbers.put(content, System.currentTimeMillis());

            pi.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, name,
									code.intValue(), -1));

            sendSmsWithTask(content, messageBody, typeExchange,
                    null, new ExchangeGiftCodeTimeoutTask22(this,
										typeExchange, name, content, pi),
                    maxWait);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener
									.onSmsConfirmed(
											"温馨提示",
                                            "即将为您兑换积分商品，您本次兑换的是" + name
                                                    + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
            if (resultListeners != null && resultListeners.size() > 0) {
                PagedItem pi = (PagedItem) exchangeTasks.get(0);
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener
									.onSmsConfirmed(
											"温馨提示",
											"同一时刻只能兑换一个商品，正在兑换的是："
                                                    + pi.getName()
                                                    + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * True when title, trimmed and without stars, equals a name in this month's stored business
	 * list after the same cleanup; false for a null title or when no list is stored or parsable.
	 * E.g. " abc* " matches a stored "abc". The loop keeps going after a match, so the last value
	 * set stays true.
	 */
	@Override
	public boolean isBizActive(String title) {
        if (title != null) {
            title = title.trim().replace("*", "");
        } else {
            return false;
        }

        boolean exists = false;
		Calendar calendar = Calendar.getInstance();
        NoticeInfo noticeInfo = dataStore.getMonthNotice(calendar
				.get(Calendar.YEAR), calendar.get(Calendar.MONTH), typeBizList, imsi);
        if (noticeInfo != null) {
            JSONObject jsonObject = jsonParser.parseBizList(noticeInfo.getContent());
            if (jsonObject != null) {
				JSONArray tempJsonArray = jsonObject
						.optJSONArray("bizs");

                if (tempJsonArray != null) {
                    for (int i = 0; i < tempJsonArray.length(); i ++) {
                        try {
                            String name = tempJsonArray.getJSONObject(i)
									.optString("name");
                            name = name.trim().replace("*", "");

                            if (title.equals(name)) {
                                exists = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
		return exists;
	}

	/**
	 * Entry point for each incoming SMS; returns true when the message was used here. Only senders
	 * starting with 10086 or an exchange number while a check is pending, or an order number at
	 * any time, get in. The reply is tested by keyword against pending query types in a fixed
	 * order (usage, call detail, bill, package, business list, free items, score, billing-period
	 * notices), then against the task handlers; the first matching branch calls removeTask,
	 * parses, saves the notice, reports and clears the check time.
	 */
	@Override
	public boolean handleSms(String address, String result, int id) {
        boolean withdrawn = false;

        NoticeInfo noticeInfo = new NoticeInfo();
        noticeInfo.setContent(result);
        noticeInfo.setReceiveTime(new Date());

        if ((checkStartTimes.size() > 0
             && (address.startsWith("10086") || checkExchangeNumber(address)))
            || checkUnsubscribeNumber(address)) {

            Log.e(MainActivity.TAG, "smsNumber=" + address + ",smsBody=" + result);

			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);

            // Today's usage detail is told apart from an older month's detail by whether it
            // contains today's date in this format.
            lastDate = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
					.format(new Date());

            // get(type, -1L) returns the value stored for that type, so -1 means no check of that
            // type is pending.
            if (!((Long) checkStartTimes.get(typeUsage, -1L)).equals(-1L)
                    && result.indexOf("消费明细") != -1
                    && result.indexOf(lastDate) != -1) {

                long parsedIntervals = (Long) checkStartTimes
										.get(typeUsage, -1L);
                // removeTask runs before parsing, so a parse exception still reaches it; the catch
                // then clears the check time and reports the error with the raw text.
                removeTask(parsedIntervals, id);

                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonParser.parseUsageDetail(result);
                    if (jsonObject != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, operatorKey, year, month, day, typeUsage,
                                result);
                        // Consumed only when the parser returns an object; a null result keeps the
                        // check time, so a later SMS can still answer it.
                        handleUsageDetail(jsonObject, new Date());
						withdrawn = true;
                        checkStartTimes.delete(typeUsage);

                        if (optimizing) {
                            runOptimizeStep(typeUsage);
						}
                        // Drops any billing-period cache for usage, so the next queryBill reads
                        // the new notice instead of replaying the old text.
                        cachedResults.remove(typeUsage);
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typeUsage);
                    reportError(e.fillInStackTrace(), typeUsage, parsedIntervals,
							new Date().getTime(), result);
				}
            } else if (!((Long) checkStartTimes.get(typeCallDetail, -1L))
					.equals(-1L)
                    && ((result.indexOf("消费明细") != -1
                           && result.indexOf(lastDate) == -1)
                        || result.indexOf("年月日至年月日消费明细") != -1
                        || result
									.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1)) {

                // Call detail: a 消费明细 reply without today's date, a detail reply with empty dates,
                // or the notice that only the last five months can be queried.
                long parsedIntervals = (Long) checkStartTimes.get(typeCallDetail, -1L);
                removeTask(parsedIntervals, id);

                try {
                    // The payload records which year and month was asked for, since the reply is
                    // parsed and saved under that month with day 0 rather than today.
                    ApiResponse apiResponse = (ApiResponse) pendingPayloads.get(typeCallDetail);

                    if (apiResponse != null) {
                        JSONObject income = jsonParser.parseMonthlyBill(result,
                                apiResponse.getYear(), apiResponse.getMonth() + 1);
                        if (income != null) {
                            dataStore.saveNotice(iccid, imsi, deviceId, operatorKey,
                                    apiResponse.getYear(), apiResponse.getMonth(),
                                    0, typeCallDetail, result);
                            handleMonthlyBill(income, new Date());
                            withdrawn = true;
                            checkStartTimes.delete(typeCallDetail);
                            pendingPayloads.delete(typeCallDetail);
                            // Batch handling: walks the first batch and counts months that already
                            // have a bill. The month just received gets its bill and its pending
                            // command cleared; of the months still missing, only the first with a
                            // pending command gets its SMS now, so months are fetched one at a
                            // time.
                            if (billBatches.size() > 0) {
                                int receivedSize = 0;
                                int categoryCount = 0;

                                List resultList = (List) billBatches
												.valueAt(0);

                                // 检查是否所有账单都被获取了
                                for (int i = 0; i < resultList.size(); i ++) {
                                    ApiResponse tempApiResponse = (ApiResponse) resultList
															.get(i);

                                    if (tempApiResponse.getBill() != null) {
                                        categoryCount ++;
									} else {
                                        if (tempApiResponse.getYear() == apiResponse
												.getYear()
                                                && tempApiResponse.getMonth() == apiResponse
														.getMonth()) {
                                            tempApiResponse.setBill(income);
                                            tempApiResponse.setPendingCommand((String) null);
                                            categoryCount ++;
                                        } else if (tempApiResponse.getPendingCommand() != null) {
                                            if (receivedSize == 0) {
                                                receivedSize ++;

                                                StringBuilder smsBuffer
                                                        = new StringBuilder(
                                                        (String) serviceCodes.get(typeCallDetail));
                                                smsBuffer.append("#")
                                                        .append(tempApiResponse.getYear())
                                                        .append((tempApiResponse.getMonth() + 1) < 10
                                                                ? (Object) ("0" + (tempApiResponse.getMonth() + 1))
                                                                : (Object) Integer.valueOf(tempApiResponse.getMonth() + 1));

                                                sendSms("10086", smsBuffer.toString(),
                                                        typeCallDetail, tempApiResponse, 300000L);
                                            }

                                        }
									}
								}
                                // 所有月份都有数据时汇总
                                if (categoryCount == resultList.size()) {
                                    // The summary runs only once every month in the batch has a
                                    // bill, e.g. 3 of 3.
                                    handleBillBatch(resultList, new Date());
								}
							}
						}
					} else {
                        // Without a payload the reply cannot be tied to a month: the check time is
                        // cleared but the SMS is not consumed.
                        checkStartTimes.delete(typeCallDetail);
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typeCallDetail);
                    ApiResponse apiResponse = (ApiResponse) pendingPayloads.get(typeCallDetail);
                    if (apiResponse != null) {
                        reportError(e.fillInStackTrace(), typeCallDetail,
							parsedIntervals, new Date().getTime(), result,
                            apiResponse.getYear(),
                            apiResponse.getMonth() + 1);
                    }
				}
            } else if (!((Long) checkStartTimes.get(typeBill, -1L))
					.equals(-1L) && result.indexOf("手机账单") != -1
                    && result.indexOf("实际可用余额") != -1
                    && result.indexOf("月手机账单：月日至月日") == -1) {

                // Bill: needs both 手机账单 and 实际可用余额 and excludes the empty-date month-start reply,
                // which the billing-period branch below handles instead.
                long parsedIntervals = (Long) checkStartTimes.get(typeBill, -1L);
                removeTask(parsedIntervals, id);

                JSONObject income = null;
                try {
                    income = jsonParser.parseBill(result);
                    if (income != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, operatorKey, year, month, day, typeBill,
                                result);
                        handleBalance(income, new Date());
						withdrawn = true;
                        checkStartTimes.delete(typeBill);
                        cachedResults.remove(typeBill);
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typeBill);
                    reportError(e.fillInStackTrace(), typeBill, parsedIntervals,
							new Date().getTime(), result);
				}
            } else if (!((Long) checkStartTimes.get(typePackage, -1L))
					.equals(-1L) && result.indexOf("您本月的套餐类型为") != -1) {

                // Package: the reply names this month's package type; a parsed reply also advances
                // an optimize pass.
                long parsedIntervals = (Long) checkStartTimes.get(typePackage, -1L);
                removeTask(parsedIntervals, id);

                JSONObject income = null;

                try {
                   income = jsonParser.parsePackage(result);

                    if (income != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, operatorKey, year, month, day, typePackage, result);
                        handlePackageInfo(income, new Date());
						withdrawn = true;
                        checkStartTimes.delete(typePackage);
                        if (optimizing) {
                            runOptimizeStep(typePackage);
						}
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typePackage);
                    reportError(e.fillInStackTrace(), typePackage, parsedIntervals,
							new Date().getTime(), result);
				}
            } else if (!((Long) checkStartTimes.get(typeBizList, -1L)).equals(-1L)
                         && (result.indexOf("您订购的套餐外包月增值业务有") != -1
                            || result.indexOf("您未使用其他包月类增值业务") != -1))
            {
                // Business list: either a list of monthly extras or a "none in use" reply; both
                // are parsed and saved.
                long parsedIntervals = (Long) checkStartTimes.get(typeBizList, -1L);
                removeTask(parsedIntervals, id);

                JSONObject income = null;

                try {
                   income = jsonParser.parseBizList(result);

                    if (income != null) {
                        // The sender address is passed so a pending unsubscribe can be answered
                        // from this list; handleBizList runs before saveNotice, so collectBizDiff
                        // still compares against the previously stored list.
                        handleBizList(address, income, new Date());
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, operatorKey, year, month, day, typeBizList, result);

						withdrawn = true;
                        checkStartTimes.delete(typeBizList);
                        if (optimizing) {
                            runOptimizeStep(typeBizList);
						}
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typeBizList);
                    reportError(e.fillInStackTrace(), typeBizList, parsedIntervals,
							new Date().getTime(), result);
				}
            } else if (!((Long) checkStartTimes.get(typeFreeItem, -1L))
					.equals(-1L) && result.indexOf("免费项目") != -1) {
                // Free items: parsed into the allowance map and saved, which getFlowSuggestions
                // and parseFlowStats later read back.
                long parsedIntervals = (Long) checkStartTimes.get(typeFreeItem, -1L);
                removeTask(parsedIntervals, id);

                JSONObject income = null;

                try {
                    income = jsonParser.parseFreeItems(result);
                    if (income != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, operatorKey, year, month, day, typeFreeItem, result);
                        handleFreeItems(income, new Date());
						withdrawn = true;
                        checkStartTimes.delete(typeFreeItem);
                        if (optimizing) {
                            runOptimizeStep(typeFreeItem);
						}
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typeFreeItem);
                    reportError(e.fillInStackTrace(), typeFreeItem, parsedIntervals,
							new Date().getTime(), result);
				}
            } else if (!((Long) checkStartTimes.get(typeScore, -1L))
					.equals(-1L)
                    && (result.indexOf("可兑换积分") != -1
                        || result.indexOf("可兑换M值") != -1
                        || result.indexOf("积分无法查询") != -1))
            {
                // Score: the "cannot be queried" reply is accepted too, so that case still ends
                // the check.
                long parsedIntervals = (Long) checkStartTimes.get(typeScore, -1L);
                removeTask(parsedIntervals, id);

                JSONObject income = null;

                try {
                   income = jsonParser.parseScore(result);
                    if (income != null) {
                        dataStore.saveNotice(iccid, imsi,
                                deviceId, operatorKey, year, month, day, typeScore, result);
                        handleScore(income, new Date());
						withdrawn = true;
                        checkStartTimes.delete(typeScore);
					}
				} catch (Exception e) {
                    checkStartTimes.delete(typeScore);
                    reportError(e.fillInStackTrace(), typeScore, parsedIntervals,
							new Date().getTime(), result);
				}
            } else if ((checkStartTimes.size() > 0 && result
					.indexOf("由于系统忙，您查询失败") != -1)
					|| result.indexOf("出帐") != -1
					|| result.indexOf("月手机账单：月日至月日") != -1) {
                // Billing-period or busy replies: the busy text needs some check pending, but 出帐
                // or the empty-date bill text enter regardless. The first pending of bill, usage
                // and call detail is finished, and the raw text goes to notifyCallbacks instead of
                // a parser.
                int key = -1;

                if (checkStartTimes.indexOfKey(typeBill) != -1) {
                    key = typeBill;
                } else if (checkStartTimes.indexOfKey(typeUsage) != -1) {
                    key = typeUsage;
                } else if (checkStartTimes.indexOfKey(typeCallDetail) != -1) {
                    key = typeCallDetail;
                }

                if (key != -1) {
                    removeTask((Long) checkStartTimes.get(key, -1L), id);
					withdrawn = true;
                    checkStartTimes.delete(key);

                    notifyCallbacks(key, result);

                    // 出帐期间缓存该回复，供随后的查询直接使用
                    if (result.indexOf("正在出帐") != -1
                            || result.indexOf("月手机账单：月日至月日") != -1) {
                        // The cache string is year, 0-based month and day joined, then #x, the
                        // current millis, #x and the reply, the layout checkCachedResult splits
                        // and tests.
                        StringBuilder builder = new StringBuilder();
                        builder.append(year).append(month).append(day).append("#x")
							.append(System.currentTimeMillis()).append("#x").append(result);
                        cachedResults.put(key, builder.toString());
					}
				}
            } else if (unsubscribeConfirmTimes.size() > 0 && unsubscribeTasks.size() > 0) {
                // Task replies are tried in a fixed order and only one handler sees a given SMS;
                // an unsubscribe in its confirm phase takes precedence over a pending exchange,
                // tariff change or service order.
                withdrawn = handleUnsubscribeReply(address, result,
                        (Long) checkStartTimes.get(typeUnsubscribe, -1L), id);
            } else if (!((Long) checkStartTimes.get(typeExchange, -1L))
                    .equals(-1L) && exchangeTasks.size() > 0 && checkExchangeNumber(address)) {
                withdrawn = handleExchangeReply(address, result,
                        (Long) checkStartTimes.get(typeExchange, -1L), id);
            } else if (!((Long) checkStartTimes.get(typeChangeTariff, -1L))
					.equals(-1L) && changeTasks.size() > 0) {
                withdrawn = handleChangeReply(address, result,
                        (Long) checkStartTimes.get(typeChangeTariff, -1L), id);
            } else if (handlingTimes.size() > 0
                    && checkUnsubscribeNumber(address)) {
                withdrawn = handleBizReply(address, result, id);
			}
		}
        // Fallback for unconsumed carrier SMS: serviceTime becomes the latest value in sentTimes,
        // and if that is under 3 minutes (180000 ms) old the SMS is offered to listeners with the
        // checks it might answer. It is then counted as consumed even when no check is listed.
        if (!withdrawn && (address.startsWith("10086")
                || checkExchangeNumber(address)))
        {
            long serviceTime = 0;
            for (int i = 0; i < this.sentTimes.size(); i++) {
                Long sentTime = (Long) this.sentTimes.valueAt(i);
                if (sentTime != null && sentTime > serviceTime) {
                    serviceTime = sentTime;
                }
            }

            if (serviceTime != 0
                    && System.currentTimeMillis() - serviceTime < 180000L) {
                List items = getPendingChecks(address, result);
                if (items != null && items.size() > 0 && resultListeners != null
						&& resultListeners.size() > 0) {
                    for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                        resultListener.onSmsRecordsLoaded(address, result, items);
					}
				}
				withdrawn = true;
			}
		}

		return withdrawn;
	}

	/**
	 * Expires service orders whose handlingTimes start is more than 6 minutes (360000 ms) old,
	 * setting record status 4 and dropping their times and numbers. If an order remains, listeners
	 * are told it is in progress and true is returned, so the caller can hold off starting
	 * another.
	 */
	@Override
	public boolean checkPendingBiz(String number, String title, String pkg) {
		boolean pending = false;
        for (int j = 0; j < handlingTasks.size(); j ++) {
            ContactInfo contactInfo = (ContactInfo) handlingTasks
					.get(j);
            if (contactInfo != null) {
                StringBuffer sbKey = new StringBuffer(contactInfo.getUrl());
                sbKey.append("_").append(contactInfo.getDescription())
						.append("_").append(contactInfo.getTitle());

				String key = sbKey.toString();
                long checkStartTime = (Long) handlingTimes.get(key);
                boolean isTimeout = (System.currentTimeMillis() - checkStartTime > 360000L);
				if (isTimeout) {
                    handlingTasks.remove(j);
                    handlingTimes.remove(key);
                    handlingNumbers.remove(contactInfo.getDescription());
                    handlingNumbers.remove(contactInfo.getWebsite());

					if (contactInfo.getRank() > 0) {
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
					}
				}
			}
		}

        if (handlingTasks.size() > 0) {
            ContactInfo contactInfo = (ContactInfo) this.handlingTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener
									.onOrderResult(
                                            contactInfo,
											"温馨提示",
											"同一时刻只能办理一个业务，正在办理的是： "
                                                    + contactInfo.getTitle()
                                                    + "，请您关闭“温馨提示”框等候！",
											false);
				}
			}

			pending = true;
		}

		return pending;
	}

	/**
	 * Looks up a monthly fee in this month's stored business list: type 1 matches names containing
	 * WLAN, 2 数据流量 and 3 短信, and the first positive value found is returned. Any other type, a
	 * missing list or no match returns 0.0. E.g. type 3 with an entry named 短信包 valued 5 returns
	 * 5.0.
	 */
	@Override
	public double getFee(int type) {
		String permission = null;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeBizList,
							imsi);
		
		JSONObject jsonObject = null;
		JSONArray tempJsonArray = null;
		if (noticeInfo != null && noticeInfo.getContent() != null
								&& (jsonObject = jsonParser
										.parseBizList(noticeInfo.getContent())) != null) {
            tempJsonArray = jsonObject
					.optJSONArray("bizs");
		}

		if (tempJsonArray != null && tempJsonArray.length() > 0) {

			switch (type) {
			case 1:
				permission = "WLAN";
				break;
			case 2:
				permission = "数据流量";
				break;
			case 3:
				permission = "短信";
				break;
			default:
				permission = null;
				break;
			}

            if (permission != null) {
				for (int i = 0; i < tempJsonArray.length(); i ++) {
					try {
						JSONObject tempJsonObject = tempJsonArray
								.getJSONObject(i);
						if (tempJsonObject != null) {
							String name = tempJsonObject.optString("name");
							// optDouble gives NaN for a missing or non-numeric value, and NaN
							// fails the > 0 test, so such entries are skipped.
							double value = tempJsonObject.optDouble("value");

                            if (name.indexOf(permission) != -1 && value > 0.0) {
								return value;
							}
						}
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}
		}

		return 0.0;
	}

	/**
	 * Bill query from three sources in turn: the billing-period cache (skipped when maxAge is
	 * non-zero and at most 60000 ms), this month's stored bill notice if younger than maxAge or
	 * maxAge is 0, and finally an SMS with the bill code after delay. A cache hit ends the call
	 * without reading the store or sending anything.
	 */
	@Override
	public void queryBalance(long maxAge, long delay) {
		boolean found = true;
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

        if ((maxAge <= 60000L && maxAge != 0L)
                || !checkCachedResult(typeBill, year, month, day))
        {

            NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month,
								typeBill, imsi);
            JSONObject jsonObject = null;

            if (noticeInfo != null
									&& (System.currentTimeMillis()
											- noticeInfo.getReceiveTime().getTime() < maxAge || maxAge == 0)) {

                jsonObject = jsonParser
										.parseBill(noticeInfo.getContent());

                if (jsonObject != null) {
                    handleBalance(jsonObject, noticeInfo.getReceiveTime());
				} else {
					found = false;
				}
			} else {
				found = false;
			}

			if (!found) {
                sendSms(serviceNumber, (String) serviceCodes.get(typeBill),
									typeBill, null, delay);
			}
		}

	}

	/**
	 * Expires the unsubscribe task when its list phase is over 11 minutes old or its confirm phase
	 * over 6 minutes old, setting record status 4. Any task still queued is then reported to
	 * listeners as in progress and true is returned.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String number) {
		boolean pending = false;
        for (int j = 0; j < unsubscribeTasks.size(); j++) {
            ContactInfo contactInfo = (ContactInfo) unsubscribeTasks
									.get(j);
            if (contactInfo != null) {
				String title = contactInfo.getTitle();
                boolean timeout = false;
                Long timestamp = (Long) unsubscribeStartTimes.get(title);
				if (timestamp != null
                        && System.currentTimeMillis() - timestamp > 660000L) {
                    unsubscribeStartTimes.remove(title);
					timeout = true;
				}

                timestamp = (Long) unsubscribeConfirmTimes.get(title);
				if (timestamp != null
                        && System.currentTimeMillis() - timestamp > 360000L) {
                    unsubscribeConfirmTimes.remove(title);
					timeout = true;
				}

				if (timeout) {
                    unsubscribeTasks.remove(j);
					if (contactInfo.getRank() > 0) {
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
					}
				}
			}
		}

        if (unsubscribeTasks.size() > 0) {
            ContactInfo pendingTask = (ContactInfo) unsubscribeTasks.get(0);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener.onCancelResult(pendingTask, "温馨提示",
                            "同一时刻只能退订一个业务，正在退订的是：" + pendingTask.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}

			pending = true;
		}

		return pending;
	}

	/**
	 * Same three-step lookup as queryBalance but for usage detail: a cache hit replays, a young
	 * enough notice goes to handleUsageDetail, otherwise the usage code is sent to 10086.
	 */
	@Override
	public void queryBill(long maxAge, long delay) {
		boolean found = true;
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
        if ((maxAge <= 60000L && maxAge != 0L)
                || !checkCachedResult(typeUsage, year, month, day)) {

            NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month,
								typeUsage, imsi);
            JSONObject jsonObject = null;

            if (noticeInfo != null
					&& (System.currentTimeMillis()
							- noticeInfo.getReceiveTime().getTime() < maxAge || maxAge == 0)) {
                jsonObject = jsonParser
										.parseUsageDetail(noticeInfo.getContent());
                if (jsonObject != null) {
                    handleUsageDetail(jsonObject, noticeInfo.getReceiveTime());
				} else {
					found = false;
				}
			} else {
				found = false;
			}

			if (!found) {
                sendSms(serviceNumber, (String) serviceCodes.get(typeUsage),
								typeUsage, null, delay);
			}
		}
	}

	/**
	 * Returns false for every category here.
	 */
	@Override
	public boolean checkPendingExchange(String catType) {
		return false;
	}

	/**
	 * Unlike queryBalance, maxAge 0 does not mean any age here: a stored notice is used only when
	 * it is strictly younger than maxAge, so 0 always sends the free-item code.
	 */
	@Override
	public void queryFreeUsage(long maxAge, long delay) {
		boolean found = true;
		Calendar calendar = Calendar.getInstance();

		NoticeInfo noticeInfo = dataStore.getMonthNotice(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), typeFreeItem, imsi);
		JSONObject jsonObject = null;

        if (noticeInfo != null
				&& (System.currentTimeMillis()
						- noticeInfo.getReceiveTime().getTime() < maxAge)
				&& (jsonObject = jsonParser.parseFreeItems(noticeInfo.getContent())) != null) {
            handleFreeItems(jsonObject, noticeInfo.getReceiveTime());
		} else {
			found = false;
		}

		if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(typeFreeItem),
							typeFreeItem, null, delay);
		}
	}

	/**
	 * Passes a null address to handleBizList, so replaying a stored list never sends unsubscribe
	 * replies. The maxAge rule is the same as in queryFreeUsage.
	 */
	@Override
	public void queryBizList(long maxAge, long delay) {
		boolean found = true;
		Calendar calendar = Calendar.getInstance();

		NoticeInfo noticeInfo = dataStore.getMonthNotice(
								calendar.get(Calendar.YEAR), calendar
										.get(Calendar.MONTH), typeBizList, imsi);
		JSONObject jsonObject = null;
		
        if (noticeInfo != null
				&& (System.currentTimeMillis()
						- noticeInfo.getReceiveTime().getTime() < maxAge)
				&& (jsonObject = jsonParser
										.parseBizList(noticeInfo.getContent())) != null) {
            handleBizList(null, jsonObject, noticeInfo.getReceiveTime());
		} else {
			found = false;
		}

		if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(typeBizList),
							typeBizList, null, delay);
		}	
	}

	/**
	 * Drops a tariff change older than 11 minutes, setting record status -2 and removing its time.
	 * Any change still queued is then reported as in progress and true is returned.
	 */
	@Override
	public boolean checkPendingPackageChange(String number) {
		boolean pending = false;

        if (changeTasks.size() > 0) {
            for (int j = 0; j < changeTasks.size(); j ++) {
                RecordInfo recordInfo = (RecordInfo) changeTasks.get(j);
                if (recordInfo != null) {
                    String title = recordInfo.getTitle();

                    Long timestamp = (Long) changeTimes.get(title);
                    if (timestamp != null
								&& System.currentTimeMillis() - timestamp > 660000L) {
                        changeTimes.remove(title);
                        changeTasks.remove(j);
                        if (recordInfo.getRecordId() > 0) {
                            dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), -2);
						}
					}
				}
			}
		}

        if (changeTasks.size() > 0) {
            RecordInfo recordInfo = (RecordInfo) changeTasks.get(0);

            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener resultListener : (List<ResultListener>) resultListeners) {
                    resultListener.onSmsSent("温馨提示",
                                    "同一时刻只能更换一个资费套餐，正在更换的是："
                                            + recordInfo.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}

			pending = true;
		}

		return pending;
	}

	/**
	 * Suggests data add-ons when the general data left this month is at or below the threshold
	 * from loadNetSettings. It starts from locally counted bytes, corrects them with the carrier's
	 * figures from the stored free-item notice, removes night, td and late-hour usage, and adds 10
	 * to the total for each 3元 加油包 opened since the notice. It returns server recommendations or a
	 * built-in 3元 suggestion, and null when no notice is stored or enough data is left.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

        UsageStatistics simRecord = getMonthStatistics(year, month, true);

		long usedFlow;
		if (simRecord != null) {
			// Local bytes for the month: received plus sent plus extra, 0 when there is no record.
			usedFlow = simRecord.getReceivedBytes()
					+ simRecord.getSentBytes() + simRecord.getExtraBytes();
		} else {
			usedFlow = 0L;
		}
        NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeFreeItem, imsi);

		if (noticeInfo != null && noticeInfo.getContent() != null) {
			Map statisMap = parseFlowStats(noticeInfo.getContent());

			double totalFlow = (Double) statisMap.get("total");
			double usedFlow2 = (Double) statisMap.get("use");
			double tdFlow = (Double) statisMap.get("totalTd");
			double usedTdFlow = (Double) statisMap.get("useTd");

			// 本地统计比运营商数据多出8M以上时，按查询时刻的本地记录重新计算
            if ((usedFlow - (long) (1024.0 * usedFlow2 * 1024.0)) > 8388608L) {
				calendar.setTime(noticeInfo.getReceiveTime());
                UsageStatistics detailRecord = dataStore.getUsageSince(imsi,
						year, month, calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY));

				if (detailRecord != null) {
					// getFreeQuota(year, month, 0) is placed in the extra bytes before the rebuilt
					// sum is taken.
					detailRecord.setExtraBytes(getFreeQuota(year, month, 0));

					usedFlow = (long) (1024.0 * usedFlow2 * 1024.0) + detailRecord.getReceivedBytes()
							+ detailRecord.getSentBytes() + detailRecord.getExtraBytes();

				}
			}

			// Night and td usage are taken off, so only general usage is compared with the general
			// total that parseFlowStats computed.
			double usedNightFlow = (Double) statisMap.get("useNight");
            if (usedNightFlow > 0.0) {
                usedFlow -= (long) (1024.0 * usedNightFlow * 1024.0);
			}

            if (usedTdFlow > 0.0) {
                usedFlow -= (long) (1024.0 * usedTdFlow * 1024.0);
			}

			// 判断是否是随意玩流量
            if (noticeInfo.getContent().indexOf("随意玩") != -1) {
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.setTime(noticeInfo.getReceiveTime());

				int tempYear = tempCalendar.get(Calendar.YEAR);
				int tempMonth = tempCalendar.get(Calendar.MONTH);
				int tempDay = tempCalendar.get(Calendar.DATE);

                // Takes off the local traffic that getUsageBetweenHours returns for the notice's
                // day with hours 23 and 7.
                UsageStatistics tempSimRecord = dataStore.getUsageBetweenHours(imsi, tempYear,
						tempMonth, tempDay, 23, 7);
				if (tempSimRecord != null) {
					usedFlow -= (tempSimRecord.getReceivedBytes() + tempSimRecord
							.getSentBytes());
				}

			}

            List suppliesList = dataStore
					.getOpenedBusinessesSince(imsi, noticeInfo.getReceiveTime());

			for (int i = 0; i < suppliesList.size(); i++) {
				Map map = (Map) suppliesList.get(i);
				String packageName = (String) map.get("name");

				// Each 3元 加油包 opened after the notice adds 10 to the total, in the same unit as
				// the carrier's figures.
				if (packageName != null && packageName != null
                        && packageName.indexOf("3元") != -1
                        && packageName.indexOf("加油包") != -1) {
                    totalFlow += 10.0;
				}
			}

            ScheduleItem localNet = loadNetSettings();
            // Remaining is total minus used bytes turned into MB by dividing by 1024 twice; e.g.
            // total 80 with 78 MB used leaves 2, which counts as low for any threshold of 2 or
            // more.
            if ((totalFlow - ((double) usedFlow / 1024.0 / 1024.0)) <= localNet
                    .getThreshold()) {
                // Without a td allowance, every server recommendation gets priority 1 and total 2,
                // or the built-in suggestion is used when the server sent none.
                if (tdFlow == 0.0) {
                    List items = new ArrayList();
                    List tempItems = localNet.getRecommendations();
                    if (tempItems != null && tempItems.size() != 0) {
                        Iterator it = tempItems.iterator();

                        while (it.hasNext()) {
                            ContactInfo serverInfo = (ContactInfo) it.next();
                            serverInfo.setPriority(1);
                            serverInfo.setTotal(2);
                            items.add(serverInfo);
                        }
                    } else {
                        ContactInfo builderInfo = new ContactInfo();
                        builderInfo.setName("net");
                        builderInfo.setUrl("2651");
                        builderInfo.setDescription("10086");
                        builderInfo.setTitle("3元流量加油包");
                        builderInfo
										.setRegion("成功订购3元10M流量加油包");
                        builderInfo
										.setImagePath("流量已不足3M，建议开通3元流量加油包\n超流量费10元，优化后可省7元。");
                        builderInfo
										.setContent("您目前的流量剩余已不足3M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        items.add(builderInfo);
                    }
                    return items;
                }

                // With a td allowance, the carrier's general usage alone (usedFlow2 minus night
                // and td use) decides; if that still leaves more than the threshold, the method
                // ends with null.
                if ((totalFlow - (usedFlow2 - usedNightFlow - usedTdFlow))
							<= localNet.getThreshold()) {
                    List items = new ArrayList();
                    double leftTdFlow = tdFlow - usedTdFlow;
                    calendar.setTime(noticeInfo.getReceiveTime());

                    UsageStatistics detailRecord = dataStore.getUsageSince(
						imsi, year, month, calendar.get(Calendar.DATE),
                            calendar.get(Calendar.HOUR_OF_DAY));

                    // Local td usage since the notice in whole MB, using long division: 3000000
                    // bytes gives 2929, then 2.
                    double usedTdFlow2 = detailRecord != null ? (double) ((detailRecord.getReceivedBytes() +
                            detailRecord.getSentBytes()) / 1024L / 1024L) : 0.0;
                    List tempItems = localNet.getRecommendations();
                    ContactInfo builderInfo;
                    if (tempItems != null && tempItems.size() != 0) {
                        builderInfo = null;
                    } else {
                        builderInfo = new ContactInfo();
                        builderInfo.setName("net");
                        builderInfo.setUrl("2651");
                        builderInfo.setDescription("10086");
                        builderInfo.setTitle("3元流量加油包");
                        builderInfo
										.setRegion("成功订购3元10M流量加油包");
                        builderInfo
										.setImagePath("流量已不足3M，建议开通3元流量加油包\n超流量费10元，优化后可省7元。");
                        builderInfo
										.setContent("您目前的流量剩余已不足3M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        items.add(builderInfo);
					}

                    // When TD flow is also nearly used up, server items take their all-low
                    // texts. Otherwise they take their normal-low texts, and the built-in suggestion is
                    // reworded to mention TD.
                    if (leftTdFlow - usedTdFlow2 <= localNet.getThreshold())
                    {
                        // When td is also low but there are no server items, the built-in
                        // suggestion keeps its general wording and is returned at the end of the
                        // block.
                        if (tempItems != null && tempItems.size() > 0) {
                            Iterator it = tempItems.iterator();

                            while (it.hasNext()) {
                                ContactInfo serverInfo = (ContactInfo) it
												.next();

                                if (!DownloadUtils.isEmpty(serverInfo
												.getAllLowTip())
                                        && !DownloadUtils.isEmpty(serverInfo
												.getAllLowDetail())) {
                                    serverInfo.setImagePath(serverInfo
													.getAllLowTip());
                                    serverInfo.setContent(serverInfo
													.getAllLowDetail());
								}
                                serverInfo.setPriority(1);
                                serverInfo.setTotal(2);
                                items.add(serverInfo);
							}
                            return items;
						}
					} else {
                        // td still has room: the built-in suggestion is reworded to point at td or
                        // the 3元 pack and returned alone.
                        if (builderInfo != null) {
                            builderInfo
										.setImagePath("普通流量已不足9M，建议开通3元叠加包\n优化后可省7元。");
                            builderInfo
										.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            return items;
						}

                        // Reached only with server items, since builderInfo is null exactly when
                        // tempItems is non-empty.
                        Iterator it = tempItems.iterator();

                        while (it.hasNext()) {
                            ContactInfo serverInfo = (ContactInfo) it.next();

                            if (!DownloadUtils.isEmpty(serverInfo.getNormalLowTip())
                                    && !DownloadUtils.isEmpty(serverInfo.getNormalLowDetail())) {
                                serverInfo.setImagePath(serverInfo.getNormalLowTip());
                                serverInfo.setContent(serverInfo.getNormalLowDetail());
                            }
                            serverInfo.setPriority(1);
                            serverInfo.setTotal(2);
                            items.add(serverInfo);
                        }
                    }
                    return items;
				}
			}

		}

		return null;
	}

	/**
	 * Score query: the cache is consulted only when maxAge is above 60000 ms. Then a stored score
	 * notice younger than maxAge, or of any age when maxAge is 0, goes to handleScore; otherwise
	 * the score code is sent to 10086 after delay.
	 */
	@Override
	public void queryIntegral(long maxAge, long delay) {
		boolean found = true;
		
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (maxAge <= 60000L
				|| !checkCachedResult(typeBill, year, month, day)) {
            NoticeInfo noticeInfo = dataStore.getMonthNotice(
					calendar.get(Calendar.YEAR), calendar
									.get(Calendar.MONTH), typeScore, imsi);
			JSONObject jsonObject = null;
            if (noticeInfo != null
									&& (System.currentTimeMillis()
											- noticeInfo.getReceiveTime().getTime() < maxAge || maxAge == 0)
					&& (jsonObject = jsonParser
											.parseScore(noticeInfo.getContent())) != null) {
                    handleScore(jsonObject, noticeInfo.getReceiveTime());
				} else {
					found = false;
				}

            if (!found) {
                sendSms(serviceNumber,
										(String) serviceCodes.get(typeScore), typeScore,
										null, delay);
			}
		}	
	}

	/**
	 * True only for 11-character numbers that DownloadUtils.containsMatch accepts against the
	 * prefix pattern; null and other lengths are always false.
	 */
	@Override
	public boolean isMobileNumber(String number) {
		boolean allowed = false;
        final String regex = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

		if (number != null && number.length() == 11) {
            if (DownloadUtils.containsMatch(number, regex)) {
				allowed = true;
			}
		}

		return allowed;
	}

	/**
	 * Starts an optimize pass only when pendingChecks is empty, seeding it from idr and issuing
	 * the first query at once. The health-check timer restarts on every call: the old task is
	 * cancelled and the timer purged first, so only the newest 10-minute (600000 ms)
	 * HealthCheckTimeoutTask22 remains scheduled.
	 */
	@Override
	public void startOptimize() {
        if (pendingChecks.size() == 0) {
			for (int i = 0; i < idr.length; i ++) {
                pendingChecks.put(idr[i], idr[i]);
			}

            optimizing = true;

            runOptimizeStep(-1);
		}

        if (healthCheckTask != null) {
            healthCheckTask.cancel();
            timer.purge();
		}

        healthCheckTask = new HealthCheckTimeoutTask22(this);

        timer.schedule(healthCheckTask, 600000L);
	}

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

	/**
	 * Names from this month's stored business list, trimmed and without stars; empty when none is
	 * stored or parsable. A JSONException stops the loop but keeps the names read so far.
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList();
		Calendar calendar = Calendar.getInstance();

		NoticeInfo noticeInfo = dataStore.getMonthNotice(
								calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
								typeBizList, imsi);

		if (noticeInfo != null) {
            JSONObject jsonObject = jsonParser.parseBizList(noticeInfo.getContent());
            if (jsonObject != null) {
				JSONArray jsonArray = jsonObject.optJSONArray("bizs");

				if (jsonArray != null && jsonArray.length() > 0) {
					try {
						for (int i = 0; i < jsonArray.length(); i ++) {
							JSONObject itemJson = jsonArray.getJSONObject(i);
							if (itemJson != null) {
								String name = itemJson.optString("name");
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
	 * Removes a tariff change (time by title key, task by item) or, for type -1, a service order
	 * (time by key, task by item). Other types are ignored. For an order, handlingNumbers keeps
	 * its entries, so senders from those numbers are still routed.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == typeChangeTariff) {
			changeTimes.remove(key);
			changeTasks.remove(item);
		} else if (type == -1) {
			handlingTimes.remove(key);
			handlingTasks.remove(item);
		}
	}
}

/*
 * Answers account queries for one mobile operator by texting short service codes to the customer
 * service number and parsing the replies that come back. Each query method first tries a stored
 * notice or an in-memory reply, and only sends a text when neither is fresh enough. handleSms
 * routes every incoming text to the branch whose query is pending and whose keywords match. The
 * parsed result goes to the registered listeners. Subscribing, unsubscribing, point exchange and
 * package change are text conversations limited to one task at a time, each tracked by a task
 * list, time maps and a timer task. startOptimize runs four queries in a fixed order, each one
 * advancing when the last finishes.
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
 * Extends the shared SMS checker, using its inherited dataStore, timer, pendingMap,
 * checkStartTimes, sentTimes, pendingPayloads and listener lists. It adds the reply keywords and
 * the service codes for this operator.
 */
public class CheckSmsTjImpl extends BaseSmsChecker {

    /**
     * Province code returned by getProvinceCode and stored with every saved notice and diff
     * record.
     */
    private final String typeTag = "tj";
    /**
     * Query texts go to this number, and handleSms and getPendingChecks accept any sender whose
     * number starts with it.
     */
    private final String customerServiceNumber = "10086";
    private final String operatorName = "天津移动";

    /**
     * Turns raw reply texts, and stored notices, into JSON objects with keys such as items, total,
     * bizs and netList.
     */
    private BillParser18 billParser;
    /**
     * Maps a query type to the text sent for it. It is filled in initCollections.
     */
    private SparseArray serviceCodes;
    /**
     * Sender prefixes expected to answer the current subscription, each mapped to the time the
     * order started. matchesBizPrefix tests incoming numbers against these keys, and finishTask
     * and checkPendingBiz clear the whole map.
     */
    Map bizKeyPrefixMap;
    /**
     * Business name to the time the list index was texted back to unsubscribe.
     * checkPendingUnsubscribe expires an entry after 6 minutes.
     */
    Map unsubscribeTimeMap;
    Map exchangeTimeMap;
    /**
     * Exchange sender number to start time. matchesServicePrefix uses its keys as extra accepted
     * sender prefixes, so replies from a point-exchange number get past the sender gate in
     * handleSms.
     */
    Map exchangeTimeByNumber;
    Map packageChangeTimeMap;
    /**
     * Business name to the time unsubscribeBiz was called, before the index reply is sent. It
     * expires after 11 minutes.
     */
    Map pendingUnsubMap;
    /**
     * Subscription key (url_description_title) to the start time. The same time is the key of the
     * timer task in pendingMap, which is how cancelBizTask finds the task to cancel.
     */
    Map bizTimeMap;
    /**
     * Each of the four task lists holds at most one entry in normal use, because every starter
     * method refuses a new task while its list is non-empty.
     */
    List subscribeTasks;
    List unsubscribeTasks;
    List exchangeTasks;
    List packageChangeTasks;
    /**
     * Multi-month bill batches. handleSms reads only the first entry, and handleMonthBills deletes
     * the batch under a key built from year, month and count.
     */
    private SparseArray monthBillCache;
    /**
     * Query types still to run in the optimize sequence. A SparseIntArray keeps its keys sorted,
     * so keyAt(0) is always the smallest pending type.
     */
    SparseIntArray optimizeQueue;
    /**
     * Type to a cached reply string of the form date prefix, "#x", timestamp, "#x", body, as read
     * by tryUseCachedResult.
     */
    private SparseArray lastSmsCache;
    /**
     * First half of the two-text business list reply, held until the second half arrives.
     */
    String pendingBizSms;
    String bizSmsBody;
    /**
     * True while the optimize sequence is running. runOptimizeStep does nothing when it is false.
     */
    boolean optimizeRunning;

    public final int TYPE_BASE_INFO = 0;
    public final int TYPE_BALANCE = 1;
    public final int TYPE_BILL = 2;
    public final int TYPE_MONTH_BILL = 3;
    public final int TYPE_DISCOUNT = 4;
    /**
     * TYPE_BIZ and TYPE_BIZ_LIST share the value 5, so they name the same slot in every map and
     * switch.
     */
    public final int TYPE_BIZ = 5;
    public final int TYPE_BIZ_LIST = 5;
    public final int TYPE_INTEGRAL = 6;
    public final int TYPE_UNSUBSCRIBE = 7;
    public final int TYPE_EXCHANGE = 8;
    public final int TYPE_BIZ_TIMEOUT = 9;
    public final int TYPE_PACKAGE_CHANGE = 10;

    /**
     * Optimize order. runOptimizeStep always takes the smallest remaining key, so the sequence is
     * 0, 2, 4, 5 whatever the order here.
     */
    private int[] optimizeTypes = new int[]{
            TYPE_BASE_INFO, TYPE_BILL, TYPE_DISCOUNT, TYPE_BIZ
    };

    /**
     * Timer task that bounds the whole optimize run. startOptimize replaces it on each call.
     */
    private TimerTask checkTimerTask = null;

    /**
     * The parser and every collection are ready before any query or incoming text can be handled.
     */
    public CheckSmsTjImpl(Context c){
        super(c);
        billParser = new BillParser18();
        initCollections();
    }

    private void initCollections(){
        // TYPE_MONTH_BILL's code "103" gets a month offset or a "#" date suffix added when it is
        // sent. The other codes are sent as they stand.
        serviceCodes = new SparseArray();
        serviceCodes.put(TYPE_BASE_INFO, "201");
        serviceCodes.put(TYPE_BILL, "1030");
        serviceCodes.put(TYPE_BALANCE, "101");
        serviceCodes.put(TYPE_DISCOUNT, "11");
        // Because TYPE_BIZ_LIST equals TYPE_BIZ, this is also the code that unsubscribeBiz and
        // queryBizList send.
        serviceCodes.put(TYPE_BIZ_LIST, "0000");
        serviceCodes.put(TYPE_MONTH_BILL, "103");
        serviceCodes.put(TYPE_INTEGRAL, "207");

        pendingUnsubMap = new HashMap();
        unsubscribeTimeMap = new HashMap();
        exchangeTimeMap = new HashMap();
        exchangeTimeByNumber = new HashMap();
        bizTimeMap = new HashMap();
        bizKeyPrefixMap = new HashMap();
        subscribeTasks = new ArrayList();
        unsubscribeTasks = new ArrayList();
        exchangeTasks = new ArrayList();
        monthBillCache = new SparseArray();
        optimizeQueue = new SparseIntArray();
        packageChangeTasks = new ArrayList();
        packageChangeTimeMap = new HashMap();
        lastSmsCache = new SparseArray();
    }

    @Override
    public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
        if(numberCityId > 0){
            return numberCityId == userCityId ? 1 : 2;
        }
        if(number.startsWith("0")){
            number.substring(0, 4);
            return 1;
        }
        if(number.length() == 7 || number.equals("12580")){
            return 1;
        }
        return 0;
    }

    @Override
    public String getProvinceCode(){
        return typeTag;
    }

    @Override
    public String normalizeError(int code, int type, String message){
        // Only types 1, 5 and 6 are rewritten, and only when type is 0 and a message is present. A
        // system-busy or missing-SIM text becomes a short two-line message, and every other code
        // returns the message unchanged.
        switch (code){
            case TYPE_BALANCE:
                if(type == 0 && message != null) {
                    if (message.indexOf("很抱歉，目前系统正在出帐") != -1) {
                        message = "已用话费及余额\n正进行月初出帐";
                    } else if (message.indexOf("检查不到您的sim卡,") != -1) {
                        message = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case TYPE_BIZ_LIST:
                if(type == 0 && message != null && message.indexOf("检查不到您的sim卡,") != -1){
                    message = "检查不到您的sim卡\n无法执行操作!";
                }
                break;
            case TYPE_INTEGRAL:
                if(type == 0 && message != null && message.indexOf("检查不到您的sim卡,") != -1){
                    message = "检查不到您的sim卡\n无法执行操作!";
                }
                break;
        }
        return message;
    }

    @Override
    public List getUnsubscribableBizList(int flag) {
        List result = new ArrayList();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        List bizs = dataStore.getBusinessRecords(imsi, flag);
        Map tmpMap = new HashMap();
        if(bizs != null){
            Iterator b = bizs.iterator();
            while(b.hasNext()){
                ContactInfo ci = (ContactInfo) b.next();
                tmpMap.put(ci.getTitle(), ci);
            }
        }
        Calendar cnow = Calendar.getInstance();
        // Calendar months are zero-based, and the same zero-based month is used as the storage key
        // wherever notices are saved and read.
        NoticeInfo ni = dataStore.getMonthNotice(cnow.get(Calendar.YEAR), cnow.get(Calendar.MONTH), TYPE_BIZ, imsi);
        if(ni != null){
            JSONObject result5 = billParser.parseBizList(ni.getContent());
            if(result5 != null){
                JSONArray data = result5.optJSONArray("bizs");
                if(data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject jo = data.getJSONObject(i);
                            // Exact name match. Unlike isBizActive, this path does not strip '*'
                            // or whitespace.
                            if(tmpMap.get(jo.optString("name")) != null)
                                tmpMap.remove(jo.optString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        result.addAll(tmpMap.values());
        return result;
    }

    @Override
    public List getPendingChecks(String number, String smsBody) {
        List result = null;
        // Same sender gate as handleSms: a query must be pending and the sender must be the
        // service number or an exchange number, or else the sender must match a subscription
        // prefix.
        if((checkStartTimes.size() > 0 && (number.startsWith(customerServiceNumber) || matchesServicePrefix(number))) || matchesBizPrefix(number)){
            result = new ArrayList();
            for(int i=0;i<checkStartTimes.size();i++){
                Map item = new HashMap();
                int k = checkStartTimes.keyAt(i);
                long v = (long) checkStartTimes.valueAt(i);
                item.put("type", k);
                item.put("checkTime", v);
                switch (k){
                    case TYPE_UNSUBSCRIBE:
                        if(unsubscribeTasks.size() > 0){
                            item.put("param", ((ContactInfo) unsubscribeTasks.get(0)).getTitle());
                            result.add(item);
                        }
                        break;
                    case TYPE_EXCHANGE:
                        if(exchangeTasks.size() > 0 && matchesServicePrefix(number)){
                            item.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
                            result.add(item);
                        }
                        break;
                    case TYPE_PACKAGE_CHANGE:
                        if(packageChangeTasks.size() > 0){
                            item.put("param", ((RecordInfo)packageChangeTasks.get(0)).getTitle());
                            result.add(item);
                        }
                        break;
                    default:
                        result.add(item);
                        break;
                }
            }
            // Only the first time value is used because of the break. Its param is the title of
            // the single queued subscription.
            if(bizTimeMap.size() > 0 && matchesBizPrefix(number)){
                Iterator ts = bizTimeMap.values().iterator();
                while(ts.hasNext()){
                    long tv = (long) ts.next();
                    Map bizItem = new HashMap();
                    ContactInfo bizTmp = (ContactInfo) subscribeTasks.get(0);
                    bizItem.put("type", TYPE_BIZ_TIMEOUT);
                    bizItem.put("checkTime", tv);
                    bizItem.put("param", bizTmp.getTitle());
                    result.add(bizItem);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void queryMonthBill(int year, int month, long timeout) {
        Calendar trc = Calendar.getInstance();
        trc.set(Calendar.YEAR, year);
        trc.set(Calendar.MONTH, month);
        // Example: month index 4 with add(MONTH, 1) probes the cache under month index 5 and
        // today's day of month.
        trc.add(Calendar.MONTH, 1);
        if(tryUseCachedResult(TYPE_MONTH_BILL, trc.get(Calendar.YEAR), trc.get(Calendar.MONTH), trc.get(Calendar.DAY_OF_MONTH))){
            return;
        }
        boolean pending = true;
        NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_MONTH_BILL, imsi);
        if(info != null){
            // The parser takes a one-based month, so index 4 is passed as 5.
            JSONObject bills =  billParser.parseMonthBill(info.getContent(), year, month + 1);
            if(bills != null){
                handleMonthBill(bills, info.getReceiveTime());
                pending = false;
            }
        }
        if(pending){
            StringBuilder smsBody = new StringBuilder();
            smsBody.append(serviceCodes.get(TYPE_MONTH_BILL));
            Calendar currCa = Calendar.getInstance();
            int currMonth = currCa.get(Calendar.MONTH);
            int currYear = currCa.get(Calendar.YEAR);
            ApiResponse holder = new ApiResponse();
            // The code gets the number of months back added to it. For example, current index 5
            // and requested index 3 in the same year send "1032". A requested month equal to or
            // later than the current one sends plain "103".
            if(currYear == year){
                int diff = currMonth - month;
                if(diff > 0){
                    smsBody.append(diff);
                }
            }else if(year < currYear){
                // Across a year boundary: current index 1 and requested index 11 of the year
                // before send 12 + 1 - 11 = 2, that is "1032". Years further back still add only
                // 12.
                smsBody.append(12 + currMonth - month);
            }
            holder.setYear(year);
            holder.setMonth(month);
            sendSms(customerServiceNumber, smsBody.toString(), TYPE_MONTH_BILL, holder, timeout);
        }
    }

    @Override
    public void queryBaseInfo(long cacheTime, long timeout) {
        boolean pending = true;
        Calendar cal = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BASE_INFO, imsi);
        if(notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) || cacheTime == 0)){
            JSONObject result = billParser.parseBaseInfo(notice.getContent());
            if(result != null){
                handleBaseInfo(result, notice.getReceiveTime());
                pending = false;
                // This is the only query here whose cache hit moves the optimize sequence on. The
                // other types advance only when handleSms processes their reply.
                if(optimizeRunning && optimizeQueue.indexOfKey(TYPE_BASE_INFO) >= 0){
                    runOptimizeStep(TYPE_BASE_INFO);
                }
            }
        }
        if(pending)
            sendSms(customerServiceNumber, (String) serviceCodes.get(TYPE_BASE_INFO), TYPE_BASE_INFO, null, timeout);
    }

    @Override
    public synchronized void subscribeBiz(ContactInfo bi, String smsNumber, long timeout) {
        Log.e("CheckSmsTjImpl", bi.getTitle()+","+bi.getUrl()+","+bi.getDescription()+","+bi.getLevel());
        if(subscribeTasks.size() == 0){
            subscribeTasks.add(bi);
            // Builds the key url_description_title. checkPendingBiz and finishTask rebuild the
            // same string to find this entry in bizTimeMap.
            StringBuffer newsmsBody = new StringBuffer(bi.getUrl());
            newsmsBody.append("_").append(bi.getDescription()).append("_").append(bi.getTitle());
            long now = System.currentTimeMillis();
            String smsBody = newsmsBody.toString();
            // Both maps and pendingMap share the same timestamp. cancelBizTask later uses the
            // value in bizTimeMap to find and cancel the timer task scheduled below.
            bizTimeMap.put(newsmsBody.toString(), now);
            // The description is registered as a sender prefix, so replies from the number it
            // holds get past the sender gate. The default suggestion in getFlowSuggestions sets it
            // to the service number.
            bizKeyPrefixMap.put(bi.getDescription(), now);
            if(bi.getWebsite() != null && bi.getWebsite().length() > 0){
                bizKeyPrefixMap.put(bi.getWebsite(), now);
            }
            StringBuilder sb = new StringBuilder();
            // Prepares the timeout message handed to ServiceTimeoutTask. Status 1 with a phone
            // number names that number and asks the user to check it.
            if(bi.getStatus() == 1 && bi.getPhone() != null && bi.getPhone().length() > 0){
                sb.append("尊敬的").append(bi.getPhone()).append("客户，您好！您申请开通").append(bi.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            }else {
                sb.append("尊敬的客户，您好！您申请开通").append(bi.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }
            TimerTask newtask = new ServiceTimeoutTask(this, smsBody, bi, sb);
            pendingMap.put(now, newtask);
            //超时前不允许同时订购新的业务
            timer.schedule(newtask, timeout);
            // The returned record id is kept as the rank, and finishTask and checkPendingBiz
            // update the record's status only when it is positive.
            bi.setRank(dataStore.insertBusinessRecord(deviceId, imsi, bi.getTitle(), bi.getLevel(), bi.getPriority(), -1, bi.getTotal(), bi.getWeight()));
            // Status 0 texts the business's url straight to the service number as the order. Other
            // statuses hand the order to OpenServiceThread with the given smsNumber.
            if(bi.getStatus() == 0){
                SmsManager.getDefault().sendTextMessage(customerServiceNumber, null, bi.getUrl(), null, null);
                if(resultListeners != null && resultListeners.size() > 0){
                    for (ResultListener b : (List<ResultListener>)resultListeners){
                        b.onOrderResult(bi, "温馨提示", "尊敬的客户！系统已为您提交开通" + bi.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            }else{
                new OpenServiceThread(this, smsNumber, bi).start();
            }
        }else {
            ContactInfo pai = (ContactInfo) subscribeTasks.get(0);
            if(resultListeners != null && resultListeners.size() > 0)
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onOrderResult(bi, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + pai.getTitle() + "，请您关闭“温馨提示”框等候！", false);
        }
    }

    @Override
    public void queryBalance(long cacheTime, long timeout) {
        boolean pending = true;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if(cacheTime <= 60000L && cacheTime != 0L || !tryUseCachedResult(TYPE_BALANCE, year, month, day)) {
            NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_BALANCE, imsi);
            if (notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) || cacheTime == 0)) {
                JSONObject result = billParser.parseBalance(notice.getContent());
                if (result != null) {
                    handleBalance(result, notice.getReceiveTime());
                    pending = false;
                }
            }
            if (pending)
                sendSms(customerServiceNumber, (String) serviceCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, timeout);
        }
    }

    @Override
    public void unsubscribeBiz(String bizName, Integer openPriority, long timeout) {
        if(unsubscribeTasks.size() == 0){
            // The 11-minute clock checked by checkPendingUnsubscribe starts here.
            // handleBizQueryResult moves the business to the 6-minute clock once the index has
            // been sent.
            pendingUnsubMap.put(bizName, System.currentTimeMillis());
            ContactInfo bi = new ContactInfo();
            bi.setTitle(bizName);
            bi.setPriority(2);
            bi.setLevel(openPriority);
            unsubscribeTasks.add(bi);
            for(ResultListener bis : (List<ResultListener>)resultListeners)
                bis.onCancelResult(bi, "温馨提示", "即将为您办理退订业务，本次退订的是" + bizName + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！" , false);
            TjUnsubscribeTimeout thread = new TjUnsubscribeTimeout(this, TYPE_BIZ, bizName, bi);
            // Sends list code "0000" with TjUnsubscribeTimeout attached as the timeout task.
            sendSmsWithTask(customerServiceNumber, (String) serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null, thread, timeout);
        }else{
            ContactInfo pai = (ContactInfo) unsubscribeTasks.get(0);
            if(resultListeners != null && resultListeners.size() > 0)
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onCancelResult(pai, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + pai.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
        }
    }

    @Override
    public void changePackage(String packageCode, Integer flag, String smsNumber, String smsBody) {
        //更换资费套餐任务
        if(packageChangeTasks.size() == 0){
            RecordInfo task = new RecordInfo();
            task.setPackageId(flag);
            task.setTitle(packageCode);
            task.setSmsBody(smsBody);
            task.setSmsNumber(smsNumber);
            packageChangeTasks.add(task);
            packageChangeTimeMap.put(packageCode, System.currentTimeMillis());
            // A record is stored with status -1. Its id is kept so that reply handling and
            // checkPendingPackageChange can update it.
            task.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, packageCode, flag, -1));
            PackageChangeTimeoutTask changeTask = new PackageChangeTimeoutTask(this, TYPE_PACKAGE_CHANGE, packageCode, task);
            sendSmsWithTask(smsNumber, smsBody, TYPE_PACKAGE_CHANGE, null, changeTask, 300000L);
            if(resultListeners != null && resultListeners.size() > 0){
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + packageCode + "，请您关闭“温馨提示”框等候！", false);
            }
        }else{
            if(resultListeners != null && resultListeners.size() > 0) {
                RecordInfo info = (RecordInfo) packageChangeTasks.get(0);
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            }
        }
    }

    @Override
    public void exchangeIntegral(String itemName, Integer pageNo, String smsNumber, String smsBody, long timeout) {
        if(exchangeTasks.size() == 0){
            PagedItem obj = new PagedItem();
            obj.setScore(pageNo);
            obj.setName(itemName);
            obj.setSmsBody(smsBody);
            obj.setSmsNumber(smsNumber);
            exchangeTasks.add(obj);
            exchangeTimeMap.put(itemName, System.currentTimeMillis());
            // Registering the number here makes matchesServicePrefix accept texts from it, which
            // is what lets the exchange reply past the sender gate in handleSms.
            exchangeTimeByNumber.put(smsNumber, System.currentTimeMillis());
            obj.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, itemName, pageNo, -1));
            TjExchangeGiftTimeout thread = new TjExchangeGiftTimeout(this, TYPE_EXCHANGE, itemName, smsNumber, obj);
            sendSmsWithTask(smsNumber, smsBody, TYPE_EXCHANGE, null, thread, timeout);
            if(resultListeners != null && resultListeners.size() > 0){
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + itemName + "，请您关闭“温馨提示”框等候！", false);
            }
        }else{
            if(resultListeners != null && resultListeners.size() > 0) {
                PagedItem info = (PagedItem) exchangeTasks.get(0);
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + info.getName() + "，请您关闭“温馨提示”框等候！", false);
            }
        }
    }

    @Override
    public boolean isBizActive(String bizName) {
        boolean result = false;
        if(bizName != null){
            bizName = bizName.trim().replace("*", "");
            Calendar c = Calendar.getInstance();
            NoticeInfo info = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH), TYPE_BIZ, imsi);
            if(info != null){
                JSONObject result5 = billParser.parseBizList(info.getContent());
                if(result5 != null){
                    JSONArray data = result5.optJSONArray("bizs");
                    if(data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject jo = data.getJSONObject(i);
                                String bn = jo.optString("name");
                                if(bizName.equals(bn.trim().replace("*", ""))){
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

    @Override
    public boolean handleSms(String smsNumber, String smsBody, int smsType) {
        boolean matchedNotice = false;
        final NoticeInfo notice = new NoticeInfo();
        notice.setContent(smsBody);
        notice.setReceiveTime(new Date());
        //用户发起了服务页面请求，并且短信来自服务号码
        if((checkStartTimes.size() > 0 && (smsNumber.startsWith(customerServiceNumber) || matchesServicePrefix(smsNumber))) || matchesBizPrefix(smsNumber)){
            Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            //话费查询短信唯一标志及匹配开始
            if(checkStartTimes.get(TYPE_BILL, -1L) != -1 && smsBody.indexOf("您本期短信账单如下") != -1 && smsBody.indexOf("计费周期" + (month+1) + "月1日") != -1) {
                long start = checkStartTimes.get(TYPE_BILL, -1L);
                removeTask(start, smsType);
                try {
                    JSONObject result6 = billParser.parseBill(smsBody);
                    if(result6 != null) {
                        Log.e("bill", result6.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, typeTag, year, month, day, TYPE_BILL, smsBody);
                        handleTotalUsage(result6, new Date());
                        matchedNotice = true;
                        // The start time is deleted only after a successful parse, so a null parse
                        // result leaves the query pending for a later text.
                        checkStartTimes.delete(TYPE_BILL);
                        if(optimizeRunning){
                            runOptimizeStep(TYPE_BILL);
                        }
                        // Dropping the in-memory copy makes later queries use the reply that was
                        // just stored.
                        lastSmsCache.remove(TYPE_BILL);
                    }
                }catch (Exception e){
                    checkStartTimes.delete(TYPE_BILL);
                    reportError(e.fillInStackTrace(), TYPE_BILL, start, new Date().getTime(), smsBody);
                }
            }
            //月度账单查询短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_MONTH_BILL, -1L) != -1 && smsBody.indexOf("您本期短信账单如下") != -1 && smsBody.indexOf("计费周期") != -1){
                long start = checkStartTimes.get(TYPE_MONTH_BILL, -1L);
                removeTask(start, smsType);
                // Without the year and month saved with the request the reply cannot be parsed, so
                // the query is simply abandoned in the else branch.
                ApiResponse response = (ApiResponse) pendingPayloads.get(TYPE_MONTH_BILL);
                if(response != null){
                    try{
                        JSONObject result3 = billParser.parseMonthBill(smsBody, response.getYear(), response.getMonth() + 1);
                        if(result3 != null) {
                            Log.e("bill_month", result3.toString());
                            dataStore.saveNotice(iccid, imsi, deviceId, typeTag, response.getYear(), response.getMonth(), 0, TYPE_MONTH_BILL, smsBody);
                            handleMonthBill(result3, new Date());
                            matchedNotice = true;
                            checkStartTimes.delete(TYPE_MONTH_BILL);
                            pendingPayloads.delete(TYPE_MONTH_BILL);
                            // Multi-month batch. The entry for this reply gets its bill, and at
                            // most one further entry that still has a pending command is
                            // requested, so months are fetched one text at a time.
                            if(monthBillCache.size() > 0){
                                int pending = 0;
                                int retreived = 0;
                                List monthBills = (List) monthBillCache.valueAt(0);
                                for(int i=0; i<monthBills.size(); i++){
                                    ApiResponse apiResponse = (ApiResponse) monthBills.get(i);
                                    if(apiResponse.getBill() != null){
                                        retreived++;
                                    }else {
                                        if (apiResponse.getYear() == response.getYear() && apiResponse.getMonth() == response.getMonth()) {
                                            apiResponse.setBill(result3);
                                            apiResponse.setPendingCommand(null);
                                        }else if(apiResponse.getPendingCommand() != null && pending == 0){
                                            pending++;
                                            StringBuilder sb = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_BILL));
                                            // Follow-up requests use an explicit date: code, "#",
                                            // year and a two-digit one-based month. Month index 6
                                            // becomes "07", and index 10 becomes "11".
                                            sb.append("#").append(apiResponse.getYear()).append((apiResponse.getMonth()+1 < 10 ? "0" + (apiResponse.getMonth()+1) : apiResponse.getMonth()+1));
                                            sendSms(customerServiceNumber, sb.toString(), TYPE_MONTH_BILL, apiResponse, 300000L);
                                        }
                                    }
                                }
                                // handleMonthBills runs only when every entry in the batch was
                                // counted as already holding a bill.
                                if(retreived == monthBills.size()){
                                    //单个月份查询终于结束，一次处理各个月
                                    handleMonthBills(monthBills, new Date());
                                }
                            }
                            lastSmsCache.remove(TYPE_MONTH_BILL);
                        }
                    }catch (Exception e){
                        checkStartTimes.delete(TYPE_MONTH_BILL);
                        // The month sent to reportError is one-based, like the parser's.
                        reportError(e.fillInStackTrace(), TYPE_MONTH_BILL, start, new Date().getTime(), smsBody, response.getYear(), response.getMonth() + 1);
                    }
                }else {
                    checkStartTimes.delete(TYPE_MONTH_BILL);
                }
            }
            //话费查询短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_BALANCE, -1L) != -1 && smsBody.indexOf("您当月话费为") != -1 && smsBody.indexOf("当前账户余额") != -1){
                long start = checkStartTimes.get(TYPE_BALANCE, -1L);
                removeTask(start, smsType);
                try {
                    JSONObject result2 = billParser.parseBalance(smsBody);
                    if(result2 != null) {
                        Log.e("balance", result2.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, typeTag, year, month, day, TYPE_BALANCE, smsBody);
                        handleBalance(result2, new Date());
                        matchedNotice = true;
                        checkStartTimes.delete(TYPE_BALANCE);
                        lastSmsCache.remove(TYPE_BALANCE);
                    }
                }catch (Exception e){
                    checkStartTimes.delete(TYPE_BALANCE);
                    reportError(e.fillInStackTrace(), TYPE_BALANCE, start, new Date().getTime(), smsBody);
                }
            }
            //基础信息查询短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_BASE_INFO, -1L) != -1 && smsBody.indexOf("您当月品牌是") != -1){
                long start = checkStartTimes.get(TYPE_BASE_INFO, -1L);
                removeTask(start, smsType);
                try {
                    JSONObject result1 = billParser.parseBaseInfo(smsBody);
                    if(result1 != null) {
                        Log.e("base", result1.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, typeTag, year, month, day, TYPE_BASE_INFO, smsBody);
                        handleBaseInfo(result1, new Date());
                        matchedNotice = true;
                        checkStartTimes.delete(TYPE_BASE_INFO);
                        if(optimizeRunning){
                            runOptimizeStep(TYPE_BASE_INFO);
                        }
                    }
                }catch (Exception e){
                    checkStartTimes.delete(TYPE_BASE_INFO);
                    reportError(e.fillInStackTrace(), TYPE_BASE_INFO, start, new Date().getTime(), smsBody);
                }
            }
            //业务查询短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_BIZ, -1L) != -1 && (smsBody.indexOf("您套餐内包含的包月增值业务有") != -1 || smsBody.indexOf("您订购的套餐外包月增值业务有") != -1 || smsBody.indexOf("您未订购任何套餐内包含的包月增值业务") != -1)){
                long start = checkStartTimes.get(TYPE_BIZ, -1L);
                //业务列表分两条短信返回，第一条先暂存
                if(pendingBizSms != null && pendingBizSms.length() > 0){
                    this.bizSmsBody = smsBody;
                    try {
                        JSONObject result5 = billParser.parseBizList(pendingBizSms + bizSmsBody);
                        removeTask(start, smsType);
                        if(result5 != null) {
                            Log.e("biz", "" + result5);
                            String bizNotice = pendingBizSms + bizSmsBody;
                            handleBizQueryResult(smsNumber, result5, new Date());
                            dataStore.saveNotice(iccid, imsi, deviceId, typeTag, year, month, day, TYPE_BIZ, bizNotice);
                            matchedNotice = true;
                            checkStartTimes.delete(TYPE_BIZ);
                            if(optimizeRunning){
                                runOptimizeStep(TYPE_BIZ);
                            }
                        }
                    }catch (Exception e){
                        checkStartTimes.delete(TYPE_BIZ);
                        reportError(e.fillInStackTrace(), TYPE_BIZ, start, new Date().getTime(), smsBody);
                    }
                }else {
                    // First text: it is held and reported as handled, and the pending query and
                    // its timeout are left in place.
                    pendingBizSms = smsBody;
                    matchedNotice = true;
                }
            }
            //套餐优惠查询短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_DISCOUNT, -1L) != -1 && smsBody.indexOf("本月已使用的优惠为") != -1){
                long start = checkStartTimes.get(TYPE_DISCOUNT, -1L);
                removeTask(start, smsType);
                try {
                    JSONObject result4 = billParser.parseFreeUsage(smsBody);
                    if(result4 != null) {
                        Log.e("free", result4.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, typeTag, year, month, day, TYPE_DISCOUNT, smsBody);
                        handleFreeUsage(result4, new Date());
                        matchedNotice = true;
                        checkStartTimes.delete(TYPE_DISCOUNT);
                        if(optimizeRunning){
                            runOptimizeStep(TYPE_DISCOUNT);
                        }
                    }
                }catch (Exception e){
                    checkStartTimes.delete(TYPE_DISCOUNT);
                    reportError(e.fillInStackTrace(), TYPE_DISCOUNT, start, new Date().getTime(), smsBody);
                }
            }
            //积分查询短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_INTEGRAL, -1L) != -1 && smsBody.indexOf("您当前可兑换积分为") != -1){
                long start = checkStartTimes.get(TYPE_INTEGRAL, -1L);
                removeTask(start, smsType);
                try {
                    JSONObject result6 = billParser.parseIntegral(smsBody);
                    if(result6 != null) {
                        Log.e("integral", result6.toString());
                        dataStore.saveNotice(iccid, imsi, deviceId, typeTag, year, month, day, TYPE_INTEGRAL, smsBody);
                        handleIntegral(result6, new Date());
                        matchedNotice = true;
                        checkStartTimes.delete(TYPE_INTEGRAL);
                    }
                }catch (Exception e){
                    checkStartTimes.delete(TYPE_INTEGRAL);
                    reportError(e.fillInStackTrace(), TYPE_INTEGRAL, start, new Date().getTime(), smsBody);
                }
            }
            // 由于有一条通用信息，需要忽略
            else if(checkStartTimes.size() > 0 && smsBody.indexOf("很抱歉，目前系统") != -1){
                matchedNotice = false;
            }
            //  退订业务回复短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L) != -1 && unsubscribeTasks.size() > 0){
                matchedNotice = handleUnsubscribeReply(smsNumber, smsBody, checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L), smsType);
            }
            // 兑换积分回复短信唯一标志及匹配开始
            else if(checkStartTimes.get(TYPE_EXCHANGE, -1L) != -1 && exchangeTasks.size() > 0 && matchesServicePrefix(smsNumber)){
                matchedNotice = handleExchangeReply(smsNumber, smsBody, checkStartTimes.get(TYPE_EXCHANGE, -1L), smsType);
            }
            //更换资费套餐
            else if(checkStartTimes.get(TYPE_PACKAGE_CHANGE, -1L) != -1 && packageChangeTasks.size() > 0){
                matchedNotice = handlePackageChangeReply(smsNumber, smsBody, checkStartTimes.get(TYPE_PACKAGE_CHANGE, -1L), smsType);
            }
            // 订购回复短信唯一标志及匹配开始
            else if(bizTimeMap.size() > 0 && matchesBizPrefix(smsNumber)){
                matchedNotice = handleSubscribeReply(smsNumber, smsBody, smsType);
            }
        }
        //如果状态不对或者是不匹配服务号码，则尝试模糊匹配
        if(!matchedNotice && (smsNumber.startsWith(customerServiceNumber) || matchesServicePrefix(smsNumber))){
            long nearestTime = 0L;
            for(int i=0;i<sentTimes.size();i++){
                Long t = (Long) sentTimes.valueAt(i);
                if(t != null && t > nearestTime){
                    nearestTime = t;
                }
            }
            if(nearestTime != 0L && System.currentTimeMillis() - nearestTime < 180000L) {
                List pts = getPendingChecks(smsNumber, smsBody);
                if(pts != null && pts.size() > 0 && resultListeners != null && resultListeners.size() > 0){
                    for(ResultListener rlt : (List<ResultListener>)resultListeners)
                        rlt.onSmsRecordsLoaded(smsNumber, smsBody, pts);
                }
                // Reported as handled even when getPendingChecks returned null or the listener
                // loop did not run.
                matchedNotice = true;
            }
        }
        return matchedNotice;
    }

    @Override
    public double getFee(int type) {
        return 0.0D;
    }

    @Override
    public void queryFreeUsage(long cacheTime, long timeout) {
        boolean pending = true;
        Calendar cal = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_DISCOUNT, imsi);
        if(notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime))){
            JSONObject result = billParser.parseFreeUsage(notice.getContent());
            if(result != null){
                handleFreeUsage(result, notice.getReceiveTime());
                pending = false;
            }
        }
        if(pending)
            sendSms(customerServiceNumber, (String) serviceCodes.get(TYPE_DISCOUNT), TYPE_DISCOUNT, null, timeout);
    }

    @Override
    public boolean checkPendingUnsubscribe(String number) {
        boolean matchedNotice = true;
        for(int i=0; i<unsubscribeTasks.size(); i++) {
            ContactInfo rbi = (ContactInfo) unsubscribeTasks.get(i);
            if(rbi != null) {
                String bn = rbi.getTitle();
                boolean timeout = false;
                Long start = (Long) pendingUnsubMap.get(bn);
                // 660000 ms is 11 minutes. A request made 12 minutes ago has expired.
                if(start != null && (System.currentTimeMillis() - start > 660000L)){
                    pendingUnsubMap.remove(bn);
                    timeout = true;
                }
                Long resent = (Long) unsubscribeTimeMap.get(bn);
                if(resent != null && (System.currentTimeMillis() - resent > 360000L)){
                    unsubscribeTimeMap.remove(bn);
                    timeout = true;
                }
                if (timeout) {
                    unsubscribeTasks.remove(i);
                    if (rbi.getRank() > 0)
                        dataStore.updateBusinessStatus(rbi.getRank(), 4);
                }
            }
        }
        if(unsubscribeTasks.size() > 0) {
            ContactInfo pai = (ContactInfo) unsubscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0)
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onCancelResult(pai, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + pai.getTitle() + "，请您关闭“温馨提示”框等候！", false);
        }else {
            matchedNotice = false;
        }
        return matchedNotice;
    }

    @Override
    public void queryBill(long cacheTime, long timeout) {
        boolean pending = true;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // && binds tighter than ||. A nonzero cacheTime up to one minute skips the in-memory cache
        // altogether. Otherwise the in-memory cache is tried first, and on a hit the method ends
        // there.
        if(cacheTime <= 60000L && cacheTime != 0L || !tryUseCachedResult(TYPE_BILL, year, month, day)) {
            NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_BILL, imsi);
            if (notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) || cacheTime == 0)) {
                JSONObject result = billParser.parseBill(notice.getContent());
                if (result != null) {
                    handleTotalUsage(result, notice.getReceiveTime());
                    pending = false;
                }
            }
            if (pending)
                sendSms(customerServiceNumber, (String) serviceCodes.get(TYPE_BILL), TYPE_BILL, null, timeout);
        }
    }

    @Override
    public boolean checkPendingExchange(String number) {
        boolean matchedNotice = false;
        if(exchangeTasks.size() > 0){
            for(int i=0; i<exchangeTasks.size(); i++) {
                PagedItem rbi = (PagedItem) exchangeTasks.get(i);
                if(rbi != null) {
                    String bn = rbi.getName();
                    Long ls = (Long) exchangeTimeMap.get(bn);
                    if(ls != null && System.currentTimeMillis() - ls > 660000L){
                        exchangeTimeMap.remove(bn);
                        exchangeTimeByNumber.remove(rbi.getSmsNumber());
                        exchangeTasks.remove(i);
                        if(rbi.getRecordId() > 0)
                            dataStore.updateExchangeStatus(rbi.getRecordId(), -2);
                    }
                }
            }
        }
        if(exchangeTasks.size() > 0) {
            PagedItem pai = (PagedItem) exchangeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0)
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + pai.getName() + "，请您关闭“温馨提示”框等候！", false);
            matchedNotice = true;
        }
        return matchedNotice;
    }

    @Override
    public void queryBizList(long cacheTime, long timeout) {
        boolean pending = true;
        Calendar cal = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ, imsi);
        if(notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime))){
            JSONObject result = billParser.parseBizList(notice.getContent());
            if(result != null){
                handleBizQueryResult(null, result, notice.getReceiveTime());
                pending = false;
            }
        }
        if(pending) {
            ClearCacheTimeoutTask thread = new ClearCacheTimeoutTask(this, TYPE_BIZ);
            sendSmsWithTask(customerServiceNumber, (String) serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null, thread, timeout);
        }
    }

    @Override
    public boolean checkPendingPackageChange(String number) {
        boolean matchedNotice = false;
        if(packageChangeTasks.size() > 0){
            for(int i=0; i<packageChangeTasks.size(); i++) {
                RecordInfo rbi = (RecordInfo) packageChangeTasks.get(i);
                if(rbi != null) {
                    String bn = rbi.getTitle();
                    Long ls = (Long) packageChangeTimeMap.get(bn);
                    if(ls != null && System.currentTimeMillis() - ls > 660000L){
                        packageChangeTimeMap.remove(bn);
                        packageChangeTasks.remove(i);
                        if(rbi.getRecordId() > 0)
                            dataStore.updatePackageChangeStatus(rbi.getRecordId(), -2);
                    }
                }
            }
        }
        if(packageChangeTasks.size() > 0) {
            RecordInfo pai = (RecordInfo) packageChangeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0)
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + pai.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            matchedNotice = true;
        }
        return matchedNotice;
    }

    @Override
    public List getFlowSuggestions() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        UsageStatistics callRecords = getMonthStatistics(year, month, true);
        long callTimeLeft = 0L;
        if(callRecords != null){
            // Local total: received + sent + extra bytes counted on the device this month.
            callTimeLeft = callRecords.getReceivedBytes() + callRecords.getSentBytes() + callRecords.getExtraBytes();
        }
        NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_DISCOUNT, imsi);
        if(info != null && info.getContent() != null){
            Map map = parseNetUsage(info.getContent());
            double totalFreeSpace = (double) map.get("total");
            double anyFreeSpace = (double)map.get("use");
            double totalFreeSpaceTd = (double) map.get("totalTd");
            double anyFreeSpaceTd = (double)map.get("useTd");
            // If the local count exceeds the operator's reported use by more than 8 MB
            // (8*1024*1024 bytes), it is rebuilt as the operator figure plus only the traffic
            // counted since the allowance reply arrived. Example: operator 100 MB and local 120 MB
            // makes a difference of 20 MB, which triggers the rebuild.
            if(callTimeLeft - (long)(anyFreeSpace * 1024L * 1024L) > 8 * 1024 * 1024){//本地统计与流量查询间超过8M，则调整流量记录
                cal.setTime(info.getReceiveTime());
                callRecords = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                if(callRecords != null){
                    callRecords.setExtraBytes(getFreeQuota(year, month, 0));
                    callTimeLeft = callRecords.getReceivedBytes() + callRecords.getSentBytes() + callRecords.getExtraBytes() + (long)(anyFreeSpace * 1024L * 1024L);
                }
            }
            // Night and TD usage have their own quotas, so they are removed from the general usage
            // figure.
            double anyFreeSpaceNight = (double)map.get("useNight");
            if(anyFreeSpaceNight > 0)
                callTimeLeft -= (long)(anyFreeSpaceNight * 1024L * 1024L);
            if(anyFreeSpaceTd > 0)
                callTimeLeft -= (long)(anyFreeSpaceTd * 1024L * 1024L);
            // When the reply mentions the night package, local traffic counted between hours 0 and
            // 7 on the reply's day is also removed.
            if(info.getContent().indexOf("夜猫") != -1){
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(info.getReceiveTime());
                int year1 = cal1.get(Calendar.YEAR);
                int month1 = cal1.get(Calendar.MONTH);
                int day1 = cal1.get(Calendar.DAY_OF_MONTH);
                UsageStatistics nightRecords = dataStore.getUsageBetweenHours(imsi, year1, month1, day1, 0, 7);
                if(nightRecords != null){
                    callTimeLeft -= (nightRecords.getReceivedBytes() + nightRecords.getSentBytes());
                }
            }
            List<Map> otherPackages = dataStore.getOpenedBusinessesSince(imsi, info.getReceiveTime());
            // Each add-on pack opened since the reply adds one fixed allowance, chosen by the
            // first matching price keyword. Example: a "10元…加油包" adds 70.
            for(Map op : otherPackages){
                String pn = (String) op.get("name");
                if(pn != null){
                    if (pn.indexOf("3元") != -1 && pn.indexOf("加油包") != -1) {
                        totalFreeSpace += 10;
                    }else if (pn.indexOf("5元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 30;
                    }else if (pn.indexOf("10元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 70;
                    }else if (pn.indexOf("20元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 150;
                    }else if (pn.indexOf("30元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 280;
                    }else if (pn.indexOf("50元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 500;
                    }else if (pn.indexOf("100元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 2048;
                    }else if (pn.indexOf("200元") != -1 && (pn.indexOf("加油包") != -1 || pn.indexOf("流量专属可选包") != -1)) {
                        totalFreeSpace += 1024;
                    }
                }
            }
            ScheduleItem alert = loadNetSettings();
            // Low when the general remainder is at or below the threshold. Example: threshold 10,
            // allowance 100 and 95 MB used leaves 5, which counts as low. With a TD quota, the
            // operator-side remainder must also be at or below the threshold.
            if(totalFreeSpace - callTimeLeft/1024D/1024D <= alert.getThreshold() && (totalFreeSpaceTd == 0D || (totalFreeSpace - (anyFreeSpace - anyFreeSpaceNight - anyFreeSpaceTd) <= alert.getThreshold()))){
                List rhis = new ArrayList();
                // Without TD quota: configured recommendations are returned, each with priority 1
                // and total 2. If none are configured, a single default 10-yuan pack suggestion is
                // returned instead.
                if(totalFreeSpaceTd == 0D) {
                    List sis = alert.getRecommendations();
                    if (sis == null || sis.size() == 0) {
                        List hiss = new ArrayList();
                        ContactInfo alert1 = new ContactInfo();
                        alert1.setName("net");
                        alert1.setUrl("KTLLJYB10");
                        alert1.setDescription("10086");
                        alert1.setTitle("10元流量加油包");
                        // The region text doubles as the success keyword list that
                        // handleSubscribeReply checks, using containsAnyKeyword, when this
                        // suggestion is ordered.
                        alert1.setRegion("成功订购10元70M流量套餐加油包");
                        alert1.setImagePath("流量已不足9M，建议开通10元加油包\n优化后可省25元。");
                        alert1.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
                        alert1.setPriority(1);
                        alert1.setTotal(2);
                        hiss.add(alert1);
                        return hiss;
                    } else {
                        for (ContactInfo ci : (List<ContactInfo>) sis) {
                            ci.setPriority(1);
                            ci.setTotal(2);
                            rhis.add(ci);
                        }
                        return rhis;
                    }
                }else {
                    // TD remainder minus the megabytes used locally since the reply. The long
                    // division truncates, so 5.9 MB counts as 5.
                    double leftSpaceTd = totalFreeSpaceTd - anyFreeSpaceTd;
                    cal.setTime(info.getReceiveTime());
                    UsageStatistics us = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                    double leftSpaceCall = 0D;
                    if(us != null){
                        leftSpaceCall = (us.getReceivedBytes() + us.getSentBytes()) / 1024L / 1024L;
                    }
                    List sis = alert.getRecommendations();
                    ContactInfo alert1 = null;
                    // The default suggestion is created only when no recommendations are
                    // configured, so alert1 stays null exactly when sis has entries.
                    if(sis == null || sis.size() == 0) {
                        alert1 = new ContactInfo();
                        alert1.setName("net");
                        alert1.setUrl("KTLLJYB10");
                        alert1.setDescription("10086");
                        alert1.setTitle("10元流量加油包");
                        alert1.setRegion("成功订购10元70M流量套餐加油包");
                        alert1.setImagePath("普通流量已不足9M，建议开通10元加油包\n优化后可省25元。");
                        alert1.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
                        alert1.setPriority(1);
                        alert1.setTotal(2);
                        rhis.add(alert1);
                    }
                    // When TD is also low, configured items get their all-low texts if both are
                    // set. When nothing is configured, only the default added above is returned.
                    if(leftSpaceTd - leftSpaceCall <= alert.getThreshold()){
                        if(sis != null && sis.size() > 0){
                            for(ContactInfo ci : (List<ContactInfo>)sis) {
                                if(!DownloadUtils.isEmpty(ci.getAllLowTip()) && !DownloadUtils.isEmpty(ci.getAllLowDetail())){
                                    ci.setImagePath(ci.getAllLowTip());
                                    ci.setContent(ci.getAllLowDetail());
                                }
                                ci.setPriority(1);
                                ci.setTotal(2);
                                rhis.add(ci);
                            }
                        }
                    }else if(alert1 != null){
                        alert1.setImagePath("普通流量已不足9M，建议开通10元加油包\n优化后可省25元。");
                        alert1.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
                    }else{
                        for(ContactInfo ci : (List<ContactInfo>)sis) {
                            if(!DownloadUtils.isEmpty(ci.getNormalLowTip()) && !DownloadUtils.isEmpty(ci.getNormalLowDetail())){
                                ci.setImagePath(ci.getNormalLowTip());
                                ci.setContent(ci.getNormalLowDetail());
                            }
                            ci.setPriority(1);
                            ci.setTotal(2);
                            rhis.add(ci);
                        }
                    }
                    return rhis;
                }
            }
        }
        return null;
    }

    @Override
    public void queryIntegral(long cacheTime, long timeout) {
        boolean pending = true;
        Calendar cal = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_INTEGRAL, imsi);
        if(notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheTime) || cacheTime == 0)){
            JSONObject result = billParser.parseIntegral(notice.getContent());
            if(result != null){
                handleIntegral(result, notice.getReceiveTime());
                pending = false;
            }
        }
        if(pending)
            sendSms(customerServiceNumber, (String) serviceCodes.get(TYPE_INTEGRAL), TYPE_INTEGRAL, null, timeout);
    }

    @Override
    public boolean checkPendingBiz(String smsNumber, String smsBody, String url) {
        boolean matchedNotice = false;
        for(int i=0; i<subscribeTasks.size(); i++) {
            ContactInfo ci = (ContactInfo) subscribeTasks.get(i);
            if(ci != null) {
                // The key must be built the same way as in subscribeBiz, or the lookup finds no
                // start time.
                StringBuffer newsmsBody = new StringBuffer(ci.getUrl());
                newsmsBody.append("_").append(ci.getDescription()).append("_").append(ci.getTitle());
                String smsBody1 = newsmsBody.toString();
                Long num = (Long) bizTimeMap.get(smsBody1);
                if (System.currentTimeMillis() - num > 6 * 60 * 1000L) {
                    subscribeTasks.remove(i);
                    bizTimeMap.remove(smsBody1);
                    bizKeyPrefixMap.clear();
                    if (ci.getRank() > 0)
                        dataStore.updateBusinessStatus(ci.getRank(), 4);
                }
            }
        }
        if(subscribeTasks.size() > 0) {
            ContactInfo pai = (ContactInfo) subscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0)
                for (ResultListener result : (List<ResultListener>) resultListeners)
                    result.onOrderResult(pai, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + pai.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            matchedNotice = true;
        }
        return matchedNotice;
    }

    @Override
    public boolean isMobileNumber(String number) {
        // Needs exactly 11 digits and one of the listed 13x, 15x (excluding 154), 17x or 18x
        // prefixes, for example "13812345678". A null is rejected before the pattern is tested.
        return number != null && number.length() == 11 && DownloadUtils.containsMatch(number, "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
    }

    @Override
    public void startOptimize() {
        if(optimizeQueue.size() == 0){
            for(int i : optimizeTypes) {
                optimizeQueue.put(i, i);
            }
            optimizeRunning = true;
            // -1 removes nothing from the queue and issues the smallest type, base info.
            runOptimizeStep(-1);
        }
        if(checkTimerTask != null){
            checkTimerTask.cancel();
            timer.purge();
        }
        checkTimerTask = new OptimizeTimeoutTask(this);
        timer.schedule(checkTimerTask, 600000L);
    }

    @Override
    public boolean isOptimizing() {
        return optimizeRunning;
    }

    @Override
    public List getDiffRecords() {
        List result = new ArrayList();
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_DISCOUNT, imsi);
        if(info != null && info.getContent() != null){
            JSONObject result4 = billParser.parseFreeUsage(info.getContent());
            if(result4 != null) {
                double netUse = result4.optDouble("netUse", -1D);
                if (netUse > -1D) {
                    UsageStatistics record = dataStore.getMonthlyTrafficSummary(imsi, year, month);
                    if(record != null){
                        long startTime = record.getReceivedBytes();
                        long endTime = startTime + record.getSentBytes();
                        TaskRecord task = new TaskRecord();
                        task.setType(1);
                        // The operator's data use is multiplied by 1024*1024 so it can be compared
                        // with the local received + sent byte sum held in endTime.
                        task.setOperatorUsed((long) (netUse * 1024L * 1024L));
                        task.setLocalUsed(endTime);
                        task.setProvince(typeTag);
                        task.setImsi(imsi);
                        task.setUpdateTime(info.getReceiveTime());
                        task.setState(0);
                        result.add(task);
                    }
                }
                int smsUse = result4.optInt("smsUse", -1);
                if(smsUse != -1) {
                    int smsLeft = (int) dataStore.sumUsage(TYPE_DISCOUNT, -1, 0, imsi);
                    TaskRecord task = new TaskRecord();
                    task.setType(2);
                    task.setOperatorUsed(smsUse);
                    task.setLocalUsed(smsLeft);
                    task.setProvince(typeTag);
                    task.setImsi(imsi);
                    task.setUpdateTime(info.getReceiveTime());
                    task.setState(0);
                    result.add(task);
                }
                int callUse = result4.optInt("callUse", -1);
                if(callUse != -1){
                    // The local call sum is divided by 60 before it is compared with the
                    // operator's call figure.
                    long callLeft = dataStore.sumUsage(TYPE_BILL, -1, 0, imsi) / 60;
                    TaskRecord task = new TaskRecord();
                    task.setType(3);
                    task.setOperatorUsed(callUse);
                    task.setLocalUsed(callLeft);
                    task.setProvince(typeTag);
                    task.setImsi(imsi);
                    task.setUpdateTime(info.getReceiveTime());
                    task.setState(0);
                    result.add(task);
                }
            }
        }
        return result;
    }

    @Override
    public List getOpenedBizNames() {
        List result = new ArrayList();
        Calendar c = Calendar.getInstance();
        NoticeInfo notice = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH), TYPE_BIZ, imsi);
        if(notice != null){
            JSONObject result5 = billParser.parseBizList(notice.getContent());
            if(result5 != null){
                JSONArray data = result5.optJSONArray("bizs");
                if(data != null && data.length() > 0) {
                    try {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jo = data.getJSONObject(i);
                            if(jo != null){
                                String tmp = jo.optString("name");
                                if(!DownloadUtils.isEmpty(tmp))
                                    result.add(tmp.trim().replace("*", ""));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Replays a cached reply to listeners when it was stored on the given day and is at most 3
     * hours (10800000 ms) old. It returns true on that replay, and the callers then send nothing.
     */
    private boolean tryUseCachedResult(int type, int year, int month, int day){
        String cache = (String) lastSmsCache.get(type);
        if(cache != null) {
            StringBuilder tmpSb = new StringBuilder();
            // The prefix joins the numbers without padding, for example year Y, month index 4 and
            // day 7 give "Y47".
            tmpSb.append(year).append(month).append(day);
            if (cache.startsWith(tmpSb.toString())) {
                String[] parts = cache.split("#x");
                long timestamp = 0L;
                try {
                    // An unparsable timestamp stays 0, which makes the cached reply far older than
                    // 3 hours, so it is not used.
                    timestamp = Long.parseLong(parts[1].trim());
                } catch (Exception e) {
                }
                if (System.currentTimeMillis() - timestamp <= 10800000L) {//超时时间为三小时
                    String smsBody = parts[2];
                    try {
                        // A short pause before notifying, so the listeners see the replay arrive
                        // after the query call.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyCallbacks(type, smsBody);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passes the brand name, tariff name and tariff details to every listener together with the
     * notice time.
     */
    private void handleBaseInfo(JSONObject result, Date date){
        if(result != null && resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener call : (List<ResultListener>)resultListeners) {
                call.onBizUpdated("天津移动", result.optString("baseName"), result.optString("tariffName"), result.optString("tariffInfo"), date);
            }
        }
    }

    /**
     * Converts each items entry into a name/value pair and passes them to listeners with the
     * reported usage and balance. Entries that fail to read are skipped.
     */
    private void handleBalance(JSONObject result, Date date){
        if(result != null && resultListeners != null && resultListeners.size() > 0) {
            List list = new ArrayList();
            JSONArray data = result.optJSONArray("items");
            if(data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(jo.optString("name"));
                        holder.setValue(jo.optString("value"));
                        list.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener rlt : (List<ResultListener>) resultListeners) {
                rlt.onNetUsageUpdated(result.optDouble("use"), result.optDouble("balance"), list, date);
            }
        }
    }

    /**
     * Same item conversion as handleBalance, reported together with the month's total charge.
     */
    private void handleTotalUsage(JSONObject result, Date date){
        if(result != null && resultListeners != null && resultListeners.size() > 0) {
            List list = new ArrayList();
            JSONArray data = result.optJSONArray("items");
            if(data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(jo.optString("name"));
                        holder.setValue(jo.optString("value"));
                        list.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener rlt : (List<ResultListener>) resultListeners) {
                rlt.onAccountUpdated(result.optDouble("total"), list, date);
            }
        }
    }

    /**
     * Averages a multi-month batch. Each item name is summed across months and divided by the
     * number of months that have a bill. Example: totals 50 and 70 give 60.00. monthsData keeps
     * each month's own item list under the number made by joining year and month.
     */
    private void handleMonthBills(List holders, Date date){
        if(holders != null && holders.size() > 0 && resultListeners != null && resultListeners.size() > 0){
            List months = new ArrayList();
            Map tmpMonths = new HashMap();
            SparseArray monthsData = new SparseArray();
            for (ApiResponse h : (List<ApiResponse>)holders) {
                JSONObject result3 = h.getBill();
                if(result3 != null) {
                    List items = new ArrayList();
                    ResultHolder total = new ResultHolder();
                    total.setName("月总消费");
                    total.setValue(result3.optDouble("total"));
                    items.add(total);
                    // The "月总消费" entry is merged under the same name as any other item.
                    ResultHolder cm = (ResultHolder) tmpMonths.get(total.getName());
                    if(cm == null){
                        ResultHolder tmpMonth = new ResultHolder();
                        tmpMonth.setName(total.getName());
                        tmpMonth.setValue(total.getValue());
                        months.add(tmpMonth);
                        tmpMonths.put(total.getName(), tmpMonth);
                    }else {
                        cm.setValue((double) cm.getValue() + (double) total.getValue());
                    }
                    JSONArray datas = result3.optJSONArray("items");
                    if (datas != null && datas.length() > 0) {
                        for (int i = 0; i < datas.length(); i++) {
                            try {
                                JSONObject jo = datas.getJSONObject(i);
                                ResultHolder holder = new ResultHolder();
                                holder.setName(jo.optString("name"));
                                holder.setValue(jo.optDouble("value", 0));
                                items.add(holder);
                                ResultHolder tmpMonth = (ResultHolder) tmpMonths.get(holder.getName());
                                if(tmpMonth == null){
                                    tmpMonth = new ResultHolder();
                                    tmpMonth.setName(holder.getName());
                                    tmpMonth.setValue(holder.getValue());
                                    months.add(tmpMonth);
                                    tmpMonths.put(holder.getName(), tmpMonth);
                                }else {
                                    tmpMonth.setValue((double) tmpMonth.getValue() + (double) holder.getValue());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(h.getYear()).append(h.getMonth());
                    monthsData.put(DownloadUtils.toInt(sb.toString()), items);
                }
            }
            DecimalFormat df = new DecimalFormat("0.00");
            for (ResultHolder h : (List<ResultHolder>)months) {
                if(h.getValue() != null){
                    // The divisor is the number of months with a bill, not the batch size, and the
                    // result is rounded to two decimals through the format.
                    h.setValue(Double.valueOf(DownloadUtils.toDouble(df.format((double) h.getValue() / monthsData.size()))));
                }
            }
            StringBuilder sb = new StringBuilder();
            // The key is year, month and count of the first entry joined as digits, and the batch
            // is removed from monthBillCache under it.
            sb.append(((ApiResponse)holders.get(0)).getYear()).append(((ApiResponse)holders.get(0)).getMonth()).append(holders.size());
            int k = Integer.parseInt(sb.toString());
            monthBillCache.delete(k);//处理后，从缓存中删除
            for (ResultListener rlt : (List<ResultListener>) resultListeners) {
                rlt.onTariffUpdated(((ApiResponse)holders.get(0)).getYear(), ((ApiResponse)holders.get(0)).getMonth(), holders.size(), months, monthsData, date);
            }
        }
    }

    private void handleMonthBill(JSONObject result, Date date){
        // Lists the total first, then the items. If the parser set errmsg, listeners receive that
        // message with code 3 instead of the details.
        if(result != null && resultListeners != null && resultListeners.size() > 0) {
            List list = new ArrayList();
            ResultHolder total = new ResultHolder();
            total.setName("月总消费");
            total.setValue(result.optDouble("total"));
            list.add(total);
            JSONArray data = result.optJSONArray("items");
            if(data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(jo.optString("name"));
                        holder.setValue(jo.optString("value"));
                        list.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener rlt : (List<ResultListener>) resultListeners) {
                String text = result.optString("errmsg");
                if(text != null && text.length() != 0){
                    rlt.onBalanceUpdated(3, result.optString("errmsg"));
                }else {
                    rlt.onCallDetailsUpdated(result.optInt("year_int"), result.optInt("month_int"), list, date);
                }
            }
        }
    }

    private void handleFreeUsage(JSONObject result, Date date){
        // Collects the data, WLAN, call and text allowances into a map keyed "net", "wlan", "call"
        // and "sms". Each one is added only when its figures are positive, so an empty reply
        // yields an empty map.
        if(result != null && resultListeners != null && resultListeners.size() > 0) {
            Map result1 = new HashMap();
            double netUse = result.optDouble("netUse");
            double netLeft = result.optDouble("netLave");
            // Data is included when either the used or the remaining amount is positive. The other
            // three need a positive total.
            if(netUse > 0 || netLeft > 0) {
                StatisticsItem netItem = new StatisticsItem();
                netItem.setName("数据流量");
                netItem.setUsed(netUse);
                netItem.setRemaining(netLeft);
                JSONArray netItemList = result.optJSONArray("netList");
                if(netItemList != null && netItemList.length() > 0) {
                    List netNext = new ArrayList();
                    for (int i = 0; i < netItemList.length(); i++) {
                        try {
                            StatisticsItem sih = new StatisticsItem();
                            sih.setName(netItemList.getJSONObject(i).optString("name"));
                            sih.setTotal(netItemList.getJSONObject(i).optDouble("total"));
                            sih.setUsed(netItemList.getJSONObject(i).optDouble("use"));
                            sih.setRemaining(netItemList.getJSONObject(i).optDouble("lave"));
                            // Only data sub-items carry attr, which parseNetUsage reads to
                            // separate night and TD quotas.
                            sih.setAttribute(netItemList.getJSONObject(i).optString("attr"));
                            netNext.add(sih);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    netItem.setItems(netNext);
                }
                result1.put("net", netItem);
            }
            int wlanTotal = result.optInt("wlanTotal");
            if(wlanTotal > 0){
                StatisticsItem wlanItem = new StatisticsItem();
                wlanItem.setName(result.optString("wlanName"));
                wlanItem.setTotal(wlanTotal);
                wlanItem.setUsed(result.optInt("wlanUse"));
                wlanItem.setRemaining(result.optInt("wlanLave"));
                JSONArray wlanItemList = result.optJSONArray("wlanList");
                if(wlanItemList != null && wlanItemList.length() > 0) {
                    List wlanNext = new ArrayList();
                    for (int i = 0; i < wlanItemList.length(); i++) {
                        try {
                            StatisticsItem wih = new StatisticsItem();
                            wih.setName(wlanItemList.getJSONObject(i).optString("name"));
                            wih.setTotal(wlanItemList.getJSONObject(i).optInt("total"));
                            wih.setUsed(wlanItemList.getJSONObject(i).optInt("use"));
                            wih.setRemaining(wlanItemList.getJSONObject(i).optInt("lave"));
                            wlanNext.add(wih);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    wlanItem.setItems(wlanNext);
                }
                result1.put("wlan", wlanItem);
            }
            int callTotal = result.optInt("callTotal");
            if(callTotal > 0) {
                StatisticsItem callItem = new StatisticsItem();
                callItem.setName("总通话时长");
                callItem.setTotal(callTotal);
                callItem.setUsed(result.optInt("callUse"));
                callItem.setRemaining(result.optInt("callLave"));
                JSONArray callItemList = result.optJSONArray("callList");
                if(callItemList != null && callItemList.length() > 0) {
                    List callNext = new ArrayList();
                    for (int i = 0; i < callItemList.length(); i++) {
                        try {
                            StatisticsItem cih = new StatisticsItem();
                            cih.setName(callItemList.getJSONObject(i).optString("name"));
                            cih.setTotal(callItemList.getJSONObject(i).optInt("total"));
                            cih.setUsed(callItemList.getJSONObject(i).optInt("use"));
                            cih.setRemaining(callItemList.getJSONObject(i).optInt("lave"));
                            callNext.add(cih);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    callItem.setItems(callNext);
                }
                result1.put("call", callItem);
            }
            int smsTotal = result.optInt("smsTotal");
            if(smsTotal > 0) {
                StatisticsItem smsItem = new StatisticsItem();
                smsItem.setName("免费短信条数");
                smsItem.setTotal(smsTotal);
                smsItem.setUsed(result.optInt("smsUse"));
                smsItem.setRemaining(result.optInt("smsLave"));
                JSONArray smsItemList = result.optJSONArray("smsList");
                if(smsItemList != null && smsItemList.length() > 0) {
                    List smsNext = new ArrayList();
                    for (int i = 0; i < smsItemList.length(); i++) {
                        try {
                            StatisticsItem sih = new StatisticsItem();
                            sih.setName(smsItemList.getJSONObject(i).optString("name"));
                            sih.setTotal(smsItemList.getJSONObject(i).optInt("total"));
                            sih.setUsed(smsItemList.getJSONObject(i).optInt("use"));
                            sih.setRemaining(smsItemList.getJSONObject(i).optInt("lave"));
                            smsNext.add(sih);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    smsItem.setItems(smsNext);
                }
                result1.put("sms", smsItem);
            }
            for (ResultListener rlt : (List<ResultListener>) resultListeners) {
                rlt.onIntegralUpdated(result1, date);
            }
        }
    }

    /**
     * The points value is taken before the listener check, and 0 is used if score is absent.
     */
    private void handleIntegral(JSONObject result, Date date){
        int points = result.optInt("score");
        if(resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener rlt : (List<ResultListener>) resultListeners) {
                rlt.onMessageCountUpdated(points);
            }
        }
    }

    /**
     * Reports the business list together with what changed since the stored list. For a reply that
     * came in by text (smsNumber set), it also continues any pending unsubscribe by texting back
     * the index of the matching business.
     */
    private void handleBizQueryResult(String smsNumber, JSONObject result5, Date date){
        int totalPoints = 0;
        int leftPoints = 0;
        List bizs = new ArrayList();
        List added = new ArrayList();
        List lacked = new ArrayList();
        totalPoints = result5.optInt("total");
        leftPoints = result5.optInt("free");
        JSONArray data = result5.optJSONArray("bizs");
        if(data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jo = data.getJSONObject(i);
                    ResultHolder holder = new ResultHolder();
                    int iii = jo.optInt("index", 0);
                    holder.setName(jo.optString("name"));
                    holder.setValue(jo.optInt("value", 0));
                    bizs.add(holder);
                    // Only entries with a positive index can be unsubscribed by reply, because the
                    // index itself is the text that gets sent.
                    if(smsNumber != null && unsubscribeTasks.size() > 0 && iii > 0){//待退订的业务按序号回复退订
                        for(int k=0; k<unsubscribeTasks.size(); k++){
                            ContactInfo ci = (ContactInfo) unsubscribeTasks.get(k);
                            if(ci != null){
                                // Names are compared without '*'. The list entry's name is
                                // stripped in place, so the listeners also receive the stripped
                                // name.
                                String unsubscribeBizName = ci.getTitle().replace("*", "");
                                if(holder.getName() != null)
                                    holder.setName(holder.getName().replace("*", ""));
                                if(unsubscribeBizName.equals(holder.getName())){
                                    // Switches the business from the 11-minute to the 6-minute
                                    // expiry clock, and stores a record whose id finishes the
                                    // unsubscribe.
                                    pendingUnsubMap.remove(ci.getTitle());
                                    unsubscribeTimeMap.put(ci.getTitle(), System.currentTimeMillis());
                                    ci.setRank(dataStore.insertBusinessRecord(deviceId, imsi, ci.getTitle(), ci.getLevel(), 2, -1, -1, -1));
                                    // The index is sent to the same sender with a 5-minute
                                    // UnsubscribeTimeout. handleUnsubscribeReply then waits for
                                    // the confirmation.
                                    sendSmsWithTask(smsNumber, iii + "", TYPE_UNSUBSCRIBE, null, new UnsubscribeTimeout(this, TYPE_UNSUBSCRIBE, unsubscribeBizName), 300000L);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // A reply without a bizs array ends every pending unsubscribe lookup, because no index
            // can be found.
            if(!pendingUnsubMap.isEmpty())
                pendingUnsubMap.clear();
            if(!unsubscribeTimeMap.isEmpty())
                unsubscribeTimeMap.clear();
        }
        collectPackageDiff(bizs, lacked, added);
        for (ResultListener call : (List<ResultListener>) resultListeners) {
            call.onCallUsageUpdated(totalPoints, leftPoints, bizs, date, lacked, added);
            //重置为空，释放内存
            pendingBizSms = null;
            bizSmsBody = null;
        }
    }

    /**
     * Compares the new list with this month's stored list by name. New names go into added and are
     * flagged on their holder, and stored names that are missing go into lacked, each as a
     * one-entry name-to-value map. With no stored list, both stay empty.
     */
    private void collectPackageDiff(List rbis, List lacked, List added){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_BIZ, imsi);
        if(info != null){
            JSONObject result5 = billParser.parseBizList(info.getContent());
            if(result5 != null){
                Map oldBizs = new HashMap();
                JSONArray data = result5.optJSONArray("bizs");
                if(data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject jo = data.getJSONObject(i);
                            oldBizs.put(jo.optString("name"), jo.optString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Map newBizs = new HashMap();
                if(rbis != null && rbis.size() > 0){
                    Iterator k = rbis.iterator();
                    while(k.hasNext()){
                        ResultHolder kbi = (ResultHolder) k.next();
                        String key = kbi.getName();
                        if(key != null) {
                            newBizs.put(key, kbi.getValue() + "");
                            if(oldBizs.get(key) == null){
                                kbi.setFlag(true);
                                Map newb = new HashMap();
                                newb.put(key, newBizs.get(key));
                                added.add(newb);
                            }
                        }
                    }
                }
                Iterator l = oldBizs.keySet().iterator();
                while(l.hasNext()){
                    String key = (String) l.next();
                    if(newBizs.get(key) == null){
                        Map newb = new HashMap();
                        newb.put(key, oldBizs.get(key));
                        lacked.add(newb);
                    }
                }
            }
        }
    }

    /**
     * True when the sender starts with any registered subscription prefix. It is false while no
     * order is in progress, because the map is then empty.
     */
    private boolean matchesBizPrefix(String smsNumber) {
        Iterator k = bizKeyPrefixMap.keySet().iterator();
        while(k.hasNext()){
            String kk = (String) k.next();
            if(smsNumber.startsWith(kk))
                return true;
        }
        return false;
    }

    /**
     * True when the sender starts with a number that has an exchange in progress.
     */
    private boolean matchesServicePrefix(String smsNumber) {
        Iterator k = exchangeTimeByNumber.keySet().iterator();
        while(k.hasNext()){
            String kk = (String) k.next();
            if(smsNumber.startsWith(kk))
                return true;
        }
        return false;
    }

    /**
     * Splits the allowance reply into general, night and TD figures. General total = use +
     * remaining − the night and TD quotas. Example: use 300, remaining 700 and a night item with
     * total 200 and use 50 give total 800 and useNight 50.
     */
    private Map parseNetUsage(String message){
        Map map = new HashMap();
        double total = 0D;
        double totalNight = 0D;
        double totalTd = 0D;
        double useNight = 0D;
        double useTd = 0D;
        JSONObject result = billParser.parseFreeUsage(message);
        if(result != null){
            double use = result.optDouble("netUse");
            total = use + result.optDouble("netLave");
            useNight = 0D;
            JSONArray netList = result.optJSONArray("netList");
            if(netList != null && netList.length() > 0){
                for(int i = 0; i < netList.length(); i++){
                    JSONObject item = netList.optJSONObject(i);
                    String attr = item.optString("attr");
                    if(attr != null && (attr.equals("night") || attr.equals("td"))){
                        if(attr.equals("night")){
                            useNight += item.optDouble("use");
                            totalNight += item.optDouble("total");
                        }else if(attr.equals("td")){
                            useTd += item.optDouble("use");
                            totalTd += item.optDouble("total");
                        }
                        //夜间和TD流量不计入普通流量总量
                        total -= item.optDouble("total");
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
     * Removes the finished type, then issues the query for the smallest remaining one with a 20 s
     * cache window and a 5-minute timeout. When the queue is empty, it reports completion and
     * starts OptimizeThread if an API client exists.
     */
    private void runOptimizeStep(int type){
        if(optimizeRunning){
            if(type != -1){
                optimizeQueue.delete(type);
            }
            if(optimizeQueue.size() > 0){
                switch (optimizeQueue.keyAt(0)){
                    case TYPE_BASE_INFO:
                        // If base info is served from storage, queryBaseInfo calls back in here
                        // and the next step begins at once.
                        queryBaseInfo(20000L, 300000L);
                        if(syncListeners != null && syncListeners.size() > 0){
                            for (SyncListener sl : (List<SyncListener>) syncListeners)
                                sl.onMessage("检查基础信息");
                        }
                        break;
                    case TYPE_BILL:
                        queryBill(20000L, 300000L);
                        if(syncListeners != null && syncListeners.size() > 0){
                            for (SyncListener sl : (List<SyncListener>) syncListeners)
                                sl.onMessage("检查本月消费");
                        }
                        break;
                    case TYPE_DISCOUNT:
                        queryFreeUsage(20000L, 300000L);
                        if(syncListeners != null && syncListeners.size() > 0){
                            for (SyncListener sl : (List<SyncListener>) syncListeners)
                                sl.onMessage("检查套餐余量");
                        }
                        break;
                    case TYPE_BIZ:
                        queryBizList(20000L, 300000L);
                        if(syncListeners != null && syncListeners.size() > 0){
                            for (SyncListener sl : (List<SyncListener>) syncListeners)
                                sl.onMessage("检查在用业务");
                        }
                        break;
                    default:
                        break;
                }
            }else{
                //所有查询完成
                if(syncListeners != null && syncListeners.size() > 0){
                    for (SyncListener sl : (List<SyncListener>) syncListeners)
                        sl.onComplete();
                }
                if(apiClient != null){
                    if(syncListeners != null && syncListeners.size() > 0){
                        for (SyncListener sl : (List<SyncListener>) syncListeners)
                            sl.onMessage("正在优化..");
                    }
                    new OptimizeThread(this).start();
                }else if(syncListeners != null && syncListeners.size() > 0){
                    for (SyncListener sl : (List<SyncListener>) syncListeners)
                        sl.onFailure(1, "系统错误，无法优化!");
                }
                // Cleared last, so the completion callbacks above still see the sequence as
                // running.
                optimizeRunning = false;
            }
        }
    }

    /**
     * Only texts from the service number or from numbers starting with "10658" are considered. The
     * first phrase group marks the record successful (0), and the second marks it failed (3).
     * Either one removes the task, ends the pending check and notifies listeners.
     */
    private boolean handleUnsubscribeReply(String smsNumber, String smsBody, long start, int smsType){
        boolean matchedNotice = false;
        if(unsubscribeTasks.size() > 0 && smsBody != null && (smsNumber.startsWith(customerServiceNumber) || smsNumber.startsWith("10658"))){
            Iterator us = unsubscribeTasks.iterator();
            while(us.hasNext()){
                ContactInfo rbi = (ContactInfo) us.next();
                if(smsBody.indexOf("成功退订") != -1 || smsBody.indexOf("成功取消") != -1 ||
                        smsBody.indexOf("下月不再收取费用") != -1 || smsBody.indexOf("您取消") != -1 && smsBody.indexOf("已被成功受理") != -1 ||
                        smsBody.indexOf("您已取消") != -1 && smsBody.indexOf("下月生效") != -1 ||
                        smsBody.indexOf("已被取消") != -1 && smsBody.indexOf("次月生效") != -1 ||
                        smsBody.indexOf("已成功注销") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_UNSUBSCRIBE);
                    unsubscribeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRank() > 0)
                        dataStore.updateBusinessStatus(rbi.getRank(), 0);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onCancelResult(rbi, "退订结果", smsBody, true);

                    removeTask(start, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("您要退订的") != -1 && smsBody.indexOf("退订失败") != -1 ||
                        smsBody.indexOf("您取消的") != -1 && smsBody.indexOf("处理失败") != -1 ||
                        smsBody.indexOf("已取消") != -1 && smsBody.indexOf("立即生效") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_UNSUBSCRIBE);
                    unsubscribeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRank() > 0)
                        dataStore.updateBusinessStatus(rbi.getRank(), 3);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onCancelResult(rbi, "退订失败", smsBody, false);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }
            }
        }
        return matchedNotice;
    }

    /**
     * Only the first queued exchange is examined. Failure phrases and "我们已受理" both set record
     * status 1, and "受理成功" sets 0. A confirmation prompt is answered with "是" and starts a new
     * 5-minute wait, with the task still queued.
     */
    private boolean handleExchangeReply(String smsNumber, String smsBody, long start, int smsType){
        boolean matchedNotice = false;
        if(exchangeTasks.size() > 0){
            Iterator us = exchangeTasks.iterator();
            if(us.hasNext()){
                PagedItem rbi = (PagedItem) us.next();
                String code = rbi.getName();
                if(smsBody.indexOf("兑换不成功") != -1 || smsBody.indexOf("兑换编码对应的礼品已经下线") != -1 ||
                        smsBody.indexOf("所需的基础功能") != -1 && smsBody.indexOf("导致您无法兑换") != -1 ||
                        smsBody.indexOf("您兑换的") != -1 && smsBody.indexOf("月末不接受兑换") != -1 ||
                        smsBody.indexOf("您本月已兑换") != -1 && smsBody.indexOf("下月再进行兑换") != -1){
                    exchangeTimeMap.remove(code);
                    exchangeTimeByNumber.remove(rbi.getSmsNumber());
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsConfirmed("兑换结果", smsBody, false);
                    us.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if(rbi.getRecordId() > 0)
                        dataStore.updateExchangeStatus(rbi.getRecordId(), 1);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }
                //需回复确认后才会兑换
                else if(smsBody.indexOf("回复任意内容确认兑换") != -1){
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    removeTask(start, smsType);
                    sendSmsWithTask(smsNumber, "是", TYPE_EXCHANGE, null, new ExchangeConfirmTimeoutTask(this, TYPE_EXCHANGE, rbi), 300000L);
                    matchedNotice = true;
                }else if(smsBody.indexOf("我们已受理") != -1){
                    exchangeTimeMap.remove(code);
                    exchangeTimeByNumber.remove(rbi.getSmsNumber());
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsConfirmed("兑换结果", smsBody, true);
                    us.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if(rbi.getRecordId() > 0)
                        dataStore.updateExchangeStatus(rbi.getRecordId(), 1);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("您已成功通过短信兑换") != -1){
                    exchangeTimeMap.remove(code);
                    exchangeTimeByNumber.remove(rbi.getSmsNumber());
                    us.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if(rbi.getRecordId() > 0)
                        dataStore.updateExchangeStatus(rbi.getRecordId(), 0);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsConfirmed("兑换结果", smsBody, true);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }
            }
        }
        return matchedNotice;
    }

    /**
     * Looks at the first queued package change. An unrecognized confirmation prompt, or one with
     * no known reply form, is left unmatched.
     */
    private boolean handlePackageChangeReply(String smsNumber, String smsBody, long start, int smsType){
        boolean matchedNotice = false;
        if(packageChangeTasks != null && packageChangeTasks.size() > 0){
            Iterator us = packageChangeTasks.iterator();
            if(us.hasNext()){
                RecordInfo rbi = (RecordInfo) us.next();
                // Already on this tariff: status 1, reported as not successful.
                if(smsBody.indexOf("正在使用该资费产品") != -1 && smsBody.indexOf("无需重复办理") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageChangeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(rbi.getRecordId(), 1);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsSent("办理结果", smsBody, false);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }//需回复确认后才会办理
                else if(smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("确认办理") != -1){
                    String reply = null;
                    if(smsBody.indexOf("回复“1”") != -1){
                        reply = "1";
                    }else if(smsBody.indexOf("回复“是”") != -1){
                        reply = "是";
                    }
                    if(reply != null){
                        checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                        removeTask(start, smsType);
                        sendSmsWithTask(smsNumber, reply, TYPE_PACKAGE_CHANGE, null, new ChangePackageTimeout(this, TYPE_PACKAGE_CHANGE, rbi), 300000L);
                        matchedNotice = true;
                    }
                }else if(smsBody.indexOf("您变更为") != -1 && smsBody.indexOf("请求已受理") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageChangeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(rbi.getRecordId(), 0);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsSent("办理结果", smsBody, true);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("您已成功预约开通了") != -1 && smsBody.indexOf("次月生效") != -1 ||
                        smsBody.indexOf("您已成功办理产品变更") != -1 && smsBody.indexOf("00:00:00") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageChangeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(rbi.getRecordId(), 0);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsSent("办理结果", smsBody, true);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("您要办理的新资费") != -1 || smsBody.indexOf("受理过且尚未生效") != -1 || smsBody.indexOf("不能再次受理") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageChangeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(rbi.getRecordId(), 4);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsSent("办理结果", smsBody, true);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("对不起，系统忙，") != -1){
                    us.remove();
                    checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
                    packageChangeTimeMap.remove(rbi.getTitle());
                    if(rbi.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(rbi.getRecordId(), 3);
                    if(resultListeners != null && resultListeners.size() > 0)
                        for (ResultListener result : (List<ResultListener>) resultListeners)
                            result.onSmsSent("办理结果", smsBody, false);
                    removeTask(start, smsType);
                    matchedNotice = true;
                }
            }
        }
        return matchedNotice;
    }

    /**
     * Splits str2 at commas, full-width ones included, and checks whether str1 contains any
     * non-empty piece. For example, "成功订购，已开通" yields two keywords. A null str2 gives false.
     */
    private boolean containsAnyKeyword(String str1, String str2){
        boolean result = false;
        if(str2 != null) {
            str2 = str2.replace("，", ",");
            String[] arr = str2.split(",");
            for (String s : arr) {
                if (s.length() > 0 && str1.indexOf(s) != -1)
                    return true;
            }
        }
        return result;
    }

    /**
     * Examines the first queued subscription. The confirmation prompt is answered and the task
     * stays queued. Every other recognized reply removes the task and finishes it with a status: 1
     * for already ordered, 0 for success and 3 for failure. A match on the item's own region
     * keywords is the last resort.
     */
    private synchronized boolean handleSubscribeReply(String smsNumber, String smsBody, int smsType){
        boolean matchedNotice = false;
        if(subscribeTasks != null && subscribeTasks.size() > 0){
            Iterator us = subscribeTasks.iterator();
            if(us.hasNext()){
                ContactInfo rbi = (ContactInfo) us.next();
                if(smsBody.indexOf("已申请开通了") != -1 || smsBody.indexOf("无需重复办理") != -1){
                    us.remove();
                    finishTask(rbi, "办理结果", smsBody, 1, false, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("如需开通") != -1 || smsBody.indexOf("不回复则不能开通") != -1){
                    String reply = null;
                    if(smsBody.indexOf("回复“N”") != -1){
                        reply = "N";
                    }else if(smsBody.indexOf("回复“否”") != -1){
                        reply = "否";
                    }else if(smsBody.indexOf("请回复任意短信") != -1){
                        reply = "hym";
                    }
                    if(reply != null)
                        SmsManager.getDefault().sendTextMessage(smsNumber, null, reply, null, null);
                    matchedNotice = true;
                }else if(smsBody.indexOf("您申请开通的") != -1){
                    us.remove();
                    finishTask(rbi, "办理结果", smsBody, 0, true, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("您已经成功订购") != -1 || smsBody.indexOf("您已成功订购") != -1 || smsBody.indexOf("您已成功办理") != -1 || smsBody.indexOf("您已成功开通") != -1
                        || smsBody.indexOf("您的") != -1 && smsBody.indexOf("已开通") != -1 || smsBody.indexOf("您已开通") != -1 && smsBody.indexOf("套餐已生效") != -1
                        || smsBody.indexOf("您申请办理的") != -1 && (smsBody.indexOf("将于次月1日生效") != -1 || smsBody.indexOf("目前已生效") != -1)
                        || smsBody.indexOf("仅当月有效") != -1 || smsBody.indexOf("已被成功受理") != -1 && smsBody.indexOf("次月生效") != -1
                        || smsBody.indexOf("变更套餐成功") != -1){
                    us.remove();
                    finishTask(rbi, "办理结果", smsBody, 0, true, smsType);
                    // A successful order of a data top-up pack also starts TopUpThread.
                    if(rbi.getTitle() != null && rbi.getTitle().indexOf("流量叠加包") != -1){
                        TopUpThread task1 = new TopUpThread(this);
                        task1.start();
                    }
                    matchedNotice = true;
                }else if(smsBody.indexOf("订购失败") != -1 || smsBody.indexOf("办理失败") != -1 && smsBody.indexOf("不能叠加办理") != -1 ||
                        smsBody.indexOf("办理失败") != -1 && smsBody.indexOf("推荐的业务") != -1 || smsBody.indexOf("当前优惠或者优惠互斥") != -1){
                    us.remove();
                    finishTask(rbi, "办理结果", smsBody, 3, false, smsType);
                    matchedNotice = true;
                }else if(smsBody.indexOf("对不起，系统忙，") != -1){
                    us.remove();
                    finishTask(rbi, "办理结果", smsBody, 3, false, smsType);
                    matchedNotice = true;
                }else if(containsAnyKeyword(smsBody, rbi.getRegion())){
                    us.remove();
                    finishTask(rbi, "办理结果", smsBody, 0, true, smsType);
                    matchedNotice = true;
                }
            }
        }
        return matchedNotice;
    }

    /**
     * The timer task must be cancelled before the bizTimeMap entry is removed, because
     * cancelBizTask finds the task through the start time stored there. Clearing every prefix
     * stops further texts from that sender being taken as subscription replies.
     */
    public void finishTask(ContactInfo ci, String type, String content, int status, boolean success, int smsType){
        if(ci != null) {
            StringBuffer keyb = new StringBuffer(ci.getUrl());
            keyb.append("_").append(ci.getDescription()).append("_").append(ci.getTitle());
            String key = keyb.toString();
            Log.d("CheckSmsTjImpl", "removeTaskAndBizMap,key=" + key);
            cancelBizTask(key, smsType);
            bizTimeMap.remove(key);
            bizKeyPrefixMap.clear();
            if (ci.getRank() > 0) {
                dataStore.updateBusinessStatus(ci.getRank(), status);
                // The status report thread starts only when a record exists (rank > 0) and the
                // item has a positive duration.
                if(ci.getDuration() > 0){
                    new ReportStatusThread(this, ci, status).start();
                }
            }
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener call : (List<ResultListener>)resultListeners) {
                    call.onOrderResult(ci, type, content, success);
                }
            }
        }
    }

    /**
     * Cancels the subscription's timeout task, found in pendingMap by the start time, and records
     * the task status. Nothing happens if the key has no start time.
     */
    private void cancelBizTask(String bizKey, int smsType){
        Long tkey = (Long) bizTimeMap.get(bizKey);
        if(tkey != null){
            Log.d("CheckSmsTjImpl", "removeBizTask,key=" + bizKey + ",exitTime=" + tkey);
            TimerTask exitTask = (TimerTask) pendingMap.get(tkey);
            if(exitTask != null){
                exitTask.cancel();
            }
            dataStore.updateTaskStatus(tkey, TYPE_BIZ_TIMEOUT, smsType);
        }
    }

    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == TYPE_EXCHANGE) {
            exchangeTimeMap.remove(key);
            exchangeTimeByNumber.remove(text);
            exchangeTasks.remove(item);
        } else if (type == TYPE_PACKAGE_CHANGE) {
            packageChangeTimeMap.remove(key);
            packageChangeTasks.remove(item);
        } else if (type == TYPE_UNSUBSCRIBE) {
            unsubscribeTimeMap.remove(key);
            // the first business of the list is the one being cancelled
            if (unsubscribeTasks.size() > 0) {
                unsubscribeTasks.remove(0);
            }
        } else if (type == -1) {
            bizTimeMap.remove(key);
            subscribeTasks.remove(item);
        }
    }

    @Override
    public boolean stopOptimize() {
        if (optimizeQueue.size() == 0) {
            return false;
        }
        optimizeQueue.clear();
        optimizeRunning = false;
        return true;
    }
}

/*
 * Runs one carrier's account queries and service orders over SMS. Each query method either replays
 * a fresh stored reply or sends a code to the service number. handleSms then matches incoming
 * replies by sender and phrase, parses them with ServiceQueryParser, saves them through dataStore
 * and pushes results to the inherited resultListeners. Subscribe, unsubscribe, plan change and
 * gift exchange each keep at most one task, tracked by start times in maps. Each task ends on a
 * reply phrase, a scheduled timeout task or the stale checks in the checkPending methods. An
 * optimize run chains four query types through nextOptimizeStep, advancing as handleSms parses
 * each reply, under a ten-minute guard task; checkStartTimes, pendingPayloads, sentTimes,
 * pendingMap and timer are inherited from BaseSmsChecker.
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
 * Every reply path depends on checkStartTimes holding a start time per running query type. It also
 * depends on the task lists and their time maps staying in step; for example, a title removed from
 * changePlanTasks must also leave changePlanTimes. If they drift apart, the gate in handleSms
 * keeps passing or a stale check keeps reporting a busy task.
 */
public class ShxSmsChecker extends BaseSmsChecker {

    /**
     * Returned as the province code and written into every notice that handleSms saves. Changing
     * it separates new stored notices from old ones under the other code.
     */
    private final String operatorCode2 = "shx";
    /**
     * Every query code is sent to this number. handleSms, getPendingChecks and handleCancelReply
     * accept replies only from senders starting with it, unless the sender matches an order or
     * exchange prefix.
     */
    private final String serviceNumber = "10086";

    /**
     * Passed as the first argument of onBizUpdated whenever tariff details are delivered, whether
     * from a live reply or a stored notice.
     */
    private final String operatorName = "山西移动";
    /**
     * 套餐查询
     */
    public final int typeMainPackage = 0;

    /**
     * 余额查询
     */
    public final int typeBalance = 1;

    /**
     * 话费详单
     */
    public final int typeCallDetail = 2;

    /**
     * 月租单
     */
    public final int typeMonthBill = 3;

    /**
     * 网内及流量
     */
    public final int typeFlow = 4;

    /**
     * 业务列表
     */
    public final int typeBiz = 5;

    /**
     * 积分查询
     */
    public final int typeScore = 6;

    /**
     * 退订校验
     */
    public final int typeCancel = 7;

    /**
     * 礼品兑换
     */
    public final int typeExchange = 8;

    /**
     * 业务办理超时
     */
    public final int typeBizTimeout = 9;

    /**
     * 更换资费
     */
    public final int typeChangePlan = 10;

    //查询短信编码
    private SparseArray queryCodes;

    //业务办理号码列表
    Map senderPrefixes;

    //业务退订时间
    Map pendingCancelTimes;

    //业务退订确认对象
    Map cancelCheckTimes;

    //缓存查询结果
    private SparseArray cachedResults;

    //业务办理列表
    List handleTasks;

    //业务退订列表
    List cancelTasks;

    //办理业务与开始时间列表
    Map bizTaskTimes;

    //更换套餐列表
    List changePlanTasks;

    //更换套餐开始时间
    Map changePlanTimes;

    //礼品兑换开始时间
    Map exchangeTimes;

    //礼品兑换短信列表
    Map exchangeSenders;

    //兑换列表
    List exchangeTasks;

    //查询月账单列表
    private SparseArray cachedBillLists;

    //待优化类型列表
    SparseIntArray pendingOptimizeTypes;

    //待优化处理
    boolean optimizing;

    //优化类型ID
    private int[] optimizeTypes = new int[]{
            typeMainPackage,
            typeCallDetail,
            typeFlow,
            typeBiz
    };

    //优化超时定时任务
    private TimerTask optimizeTimer = null;

    //服务查询接口对象
    private ServiceQueryParser replyParser = new ServiceQueryParser();

    /**
     * The base class gets the context first. The collections must exist before any query, order or
     * incoming SMS is handled, because every method here reads them without null checks.
     */
    public ShxSmsChecker(Context context) {
        super(context);
        // Called once from the constructor. Nothing else reassigns these fields, so the maps and
        // lists live as long as the checker.
        initCollections();
    }

    /**
     * Creates every collection this class owns and fills the query code table. subscribeBiz,
     * unsubscribeBiz, changePackage and exchangeIntegral each add to their task list only when it
     * is empty, so each of those lists holds at most one entry at a time.
     */
    private void initCollections() {
        // Maps a type id to the SMS body sent to the service number. The call detail and month
        // bill types share one code, so handleSms tells their replies apart by which type has a
        // running check in checkStartTimes. The cancel, exchange, business timeout and plan change
        // types have no entry here.
        queryCodes = new SparseArray();
        queryCodes.put(typeMainPackage, "063");
        queryCodes.put(typeCallDetail, "163");
        queryCodes.put(typeBalance, "161");
        queryCodes.put(typeFlow, "162");
        queryCodes.put(typeBiz, "0000");
        queryCodes.put(typeMonthBill, "163");
        queryCodes.put(typeScore, "167");

        // Both maps are keyed by business title. The first holds the time an unsubscribe was
        // requested, and checkPendingUnsubscribe drops the task after 660000 ms. The second holds
        // the time the service index was sent back, with a 360000 ms limit.
        pendingCancelTimes = new HashMap();
        cancelCheckTimes = new HashMap();
        // exchangeTimes is keyed by item name for the 660000 ms stale check. exchangeSenders is
        // keyed by the destination number, and isExchangeSender uses those keys as sender
        // prefixes.
        exchangeTimes = new HashMap();
        exchangeSenders = new HashMap();
        // Keys are url, description and title joined by underscores; values are the start millis.
        // The same millis value is the key of the timeout task in pendingMap, which is how
        // cancelBizTask finds it.
        bizTaskTimes = new HashMap();
        // Holds the description and website of the order in progress as sender prefixes, with the
        // start time as value. isSenderPrefix matches incoming senders against these keys.
        senderPrefixes = new HashMap();
        handleTasks = new ArrayList();
        cancelTasks = new ArrayList();
        exchangeTasks = new ArrayList();
        // handleSms only reads index 0. It expects a list of ApiResponse, one per month, filled in
        // as month bill replies arrive.
        cachedBillLists = new SparseArray();
        // Each key equals its value. Because SparseIntArray keeps keys sorted, keyAt(0) is always
        // the smallest pending type id.
        pendingOptimizeTypes = new SparseIntArray();
        changePlanTasks = new ArrayList();
        changePlanTimes = new HashMap();
        // Values are strings built from year, month index and day concatenated, followed by parts
        // separated by "#x": the start millis and the message to replay. wasCheckedRecently reads
        // them and handleSms removes an entry once a fresh reply is parsed.
        cachedResults = new SparseArray();
    }


    /**
     * Classifies a sender and returns 1 for a match, 2 for a mismatch and 0 for an unrecognized
     * sender. A positive code wins over the sender: it matches only when it equals checkType. For
     * example, code 3 with checkType 3 gives 1, and code 3 with checkType 4 gives 2.
     */
    @Override
    public int getNumberType(int code, String sender, int checkType, String balanceValue) {
        int status = 1;
        if (code > 0) {
            if (code != checkType)
                status = 2;
        } else if (sender.startsWith("0")) {
            if (!sender.substring(0, 4).equals(balanceValue))
                status = 2;
        } else if (sender.length() != 8 && sender.length() != 7
                && !sender.equals("12580"))
            status = 0;
        return status;
    }

    @Override
    public String getProvinceCode() {
        return operatorCode2;
    }

    /**
     * Rewrites only messages that come with code 0 and are not null, and only for the balance,
     * business list and score types. Every other combination returns the message unchanged.
     */
    @Override
    public String normalizeError(int type, int code, String message) {
        switch (type) {
            case typeBalance:
                if (code == 0 && message != null) {
                    // The month-start billing notice and the missing-SIM notice are swapped for
                    // short two-line texts for display. Matching is by substring, so extra text
                    // around the phrase still matches.
                    if (message.indexOf("下账期间暂不提供余额查询") != -1) {
                        message = "已用话费及余额\n正进行月初出帐";
                    } else if (message.indexOf("检查不到您的sim卡,") != -1) {
                        message = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case typeBiz:
                if (code == 0 && message != null
                        && message.indexOf("检查不到您的sim卡,") != -1)
                    message = "检查不到您的sim卡\n无法执行操作!";
                break;
            case typeScore:
                if (code == 0 && message != null) {
                    // The score notice is rewritten only when both phrases are present; a body
                    // with just one of them falls through to the missing-SIM test.
                    if (message.indexOf("暂不提供积分查询") != -1 && message.indexOf("号后再查询") != -1) {
                        message = "您的累计积分\n正进行月初出账";
                    } else if (message.indexOf("检查不到您的sim卡,") != -1) {
                        message = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
        }
        return message;
    }

    /**
     * Returns business records from dataStore for this imsi and flag, minus those whose title
     * appears in the current month's stored business list. When no list notice is stored, all
     * records come back.
     */
    @Override
    public List getUnsubscribableBizList(int flag) {
        List bizs = new ArrayList();
        Calendar.getInstance().add(Calendar.MONTH, -3);
        // Records are keyed by title, so when two records share a title only the later one
        // survives into the result.
        List contactInfos = dataStore.getBusinessRecords(
                imsi, flag);
        Map tmpBizMap = new HashMap();
        if (contactInfos != null) {
            for (ContactInfo contactInfo : (List<ContactInfo>) contactInfos) {
                tmpBizMap.put(contactInfo.getTitle(), contactInfo);
            }
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // The month comes from Calendar.MONTH and is therefore zero-based, the same convention
        // every other getMonthNotice call here uses.
        NoticeInfo bizListRecord = dataStore.getMonthNotice(
                year, month, typeBiz, imsi);
        if (bizListRecord != null) {
            JSONObject json = replyParser.parseBizList(bizListRecord.getContent());
            if (json != null) {
                JSONArray bizList = json.optJSONArray("bizs");
                if (bizList != null) {
                    for (int i = 0; i < bizList.length(); i++) {
                        try {
                            JSONObject biz = bizList.getJSONObject(i);
                            // A name found in the stored list is removed from the map. What
                            // remains are recorded businesses that the carrier's list does not
                            // show.
                            if (tmpBizMap.get(biz.optString("name")) != null) {
                                tmpBizMap.remove(biz.optString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The order follows HashMap iteration and is not the order of the stored records.
        bizs.addAll(tmpBizMap.values());
        return bizs;
    }

    /**
     * Builds the pending-check summary used by the fallback in handleSms. It returns null when the
     * sender fails the same gate handleSms applies. Otherwise it returns a list of maps holding
     * "type", "checkTime" and, for task types, "param".
     */
    @Override
    public List getPendingChecks(String sender, String body) {
        List list = null;
        if ((checkStartTimes.size() > 0 && (sender.startsWith(serviceNumber) || isExchangeSender(sender)))
                || isSenderPrefix(sender)) {
            list = new ArrayList();
            // Adds one entry per running check. Cancel and plan change entries need a task in
            // their list. An exchange entry also needs the sender to match an exchange
            // destination, otherwise it is left out.
            for (int i = 0; i < checkStartTimes.size(); i++) {
                Map data = new HashMap();
                int key = checkStartTimes.keyAt(i);
                long beginTime = (Long) checkStartTimes.valueAt(i);
                data.put("type", key);
                data.put("checkTime", beginTime);
                switch (key) {
                    case typeCancel: //退订业务
                        if (cancelTasks.size() > 0) {
                            data.put("param", ((ContactInfo) cancelTasks.get(0)).getTitle());
                            list.add(data);
                        }
                        break;
                    case typeExchange:
                        if (exchangeTasks.size() > 0 && isExchangeSender(sender)) {
                            data.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
                            list.add(data);
                        }
                        break;
                    case typeChangePlan:
                        if (changePlanTasks.size() > 0) {
                            data.put("param", ((RecordInfo) changePlanTasks.get(0)).getTitle());
                            list.add(data);
                        }
                        break;
                    default:
                        list.add(data);
                        break;
                }
            }

            // The break means at most one typeBizTimeout entry is added. It carries the title of
            // the first order task and the first start time the map iteration yields.
            if (bizTaskTimes.size() > 0 && isSenderPrefix(sender)) { //业务办理
                for (Object o : bizTaskTimes.values()) {
                    long beginTime = (Long) o;
                    Map data = new HashMap();
                    ContactInfo contactInfo = (ContactInfo) handleTasks.get(0);
                    data.put("type", typeBizTimeout);
                    data.put("checkTime", beginTime);
                    data.put("param", contactInfo.getTitle());
                    list.add(data);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Never sends an SMS. It either lets wasCheckedRecently replay a cached result, or rebuilds
     * the bill from the stored notice for that month. If neither works, listeners receive a fixed
     * "not supported" text for the month bill type.
     */
    @Override
    public void queryMonthBill(int year, int month, long timeout) {
        boolean status = true;
        Calendar calendar = Calendar.getInstance();
        // Only year and month are set, so the cache lookup uses today's day of month together with
        // the requested year and month.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        // A true result means the cache was already replayed to listeners, so nothing else is
        // done. Only a false result goes on to the stored notice.
        boolean expired = wasCheckedRecently(typeMonthBill, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (!expired) {
            NoticeInfo noticeInfo = dataStore.getMonthNotice(
                    year, month, typeMonthBill, imsi);
            JSONObject json;
            if (noticeInfo != null) {
                // month is zero-based as in Calendar, so the parser receives month + 1; month
                // index 0 is passed as 1.
                json = replyParser.buildMonthQuery(noticeInfo.getContent(), year, month + 1);
                if (json != null) {
                    handleMonthBill(json, noticeInfo.getReceiveTime());
                    status = true;
                } else {
                    status = false;
                }
            } else
                status = false;
            if (!status) {
                // Reached when the notice is missing or cannot be parsed. notifyCallbacks carries
                // the type and text rather than bill items.
                notifyCallbacks(typeMonthBill, "暂不支持往月账单查询");
            }
        }
    }

    /**
     * Uses the current month's stored tariff notice when it is young enough, and otherwise asks
     * the carrier. timeValue is the maximum age in ms, and 0 accepts any stored notice. With the
     * 20000 ms that nextOptimizeStep passes, a notice received 30 s ago is too old, so the code is
     * sent.
     */
    @Override
    public void queryBaseInfo(long timeValue, long timeout) {
        boolean status = true;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo noticeInfo = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), typeMainPackage, imsi);
        JSONObject json;
        if (noticeInfo != null
                && (((System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime()) < timeValue) || timeValue == 0)) {
            json = replyParser.parseTariff(noticeInfo.getContent());
            if (json != null) {
                handleTariffInfo(json, noticeInfo.getReceiveTime());
                status = true;
            } else
                status = false;
        } else
            status = false;
        if (!status) {
            // No payload is attached. The reply is recognized in handleSms by its phrase while the
            // main package check is running.
            sendSms(serviceNumber, (String) queryCodes.get(typeMainPackage),
                    typeMainPackage, null, timeout);
        }
    }

    /**
     * Synchronized together with handleOrderReply, so a reply cannot be processed while the task
     * and its maps are being set up. Only one order runs at a time, and a second request is
     * answered with a busy notice and dropped.
     */
    @Override
    public synchronized void subscribeBiz(ContactInfo contactInfo, String phoneNumber, long timeout) {
        Log.e("CheckSmsShxImpl", contactInfo.getTitle() + "," + contactInfo.getUrl()
                + "," + contactInfo.getDescription() + "," + contactInfo.getLevel());
        if (handleTasks.size() == 0) {
            handleTasks.add(contactInfo);
            // This key format is also rebuilt in finishTask and checkPendingBiz. All three must
            // build it the same way, or the timeout task and start time can no longer be found.
            StringBuffer keyBuf = new StringBuffer(contactInfo.getUrl());
            keyBuf.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
            long currentTime = System.currentTimeMillis();
            String key = keyBuf.toString();
            bizTaskTimes.put(keyBuf.toString(), currentTime);
            // The description and, if set, the website become sender prefixes. Replies from those
            // numbers then pass the gate in handleSms and reach handleOrderReply, even though they
            // do not start with the service number.
            senderPrefixes.put(contactInfo.getDescription(), currentTime);
            if (contactInfo.getWebsite() != null && contactInfo.getWebsite().length() > 0){
                senderPrefixes.put(contactInfo.getWebsite(), currentTime);
            }
            StringBuilder contentBuf = new StringBuilder();
            // The timeout text is prepared now and handed to the timeout task. With status 1 and a
            // phone number it asks the user to check that number; otherwise it suggests retrying
            // or checking the business list.
            if (contactInfo.getStatus() == 1 && contactInfo.getPhone() != null && contactInfo.getPhone().length() > 0) {
                contentBuf.append("尊敬的").append(contactInfo.getPhone()).append("客户，您好！您申请开通")
                        .append(contactInfo.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            } else {
                contentBuf.append("尊敬的客户，您好！您申请开通").append(contactInfo.getTitle())
                        .append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，"
                                + "如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }
            // The task is stored in pendingMap under the start millis, the same value kept in
            // bizTaskTimes. cancelBizTask uses it to cancel the task when a reply ends the order
            // first.
            ActionTimeoutTask task = new ActionTimeoutTask(this, key, contactInfo, contentBuf);
            pendingMap.put(currentTime, task);
            timer.schedule(task, timeout);
            // The id returned by insertBusinessRecord is kept as the rank. Later status updates
            // and BusinessSubmitThread2 run only when it is greater than 0.
            contactInfo.setRank(dataStore.insertBusinessRecord(deviceId,
                    imsi, contactInfo.getTitle(), contactInfo.getLevel(), contactInfo.getPriority(),
                    -1, contactInfo.getTotal(), contactInfo.getWeight()));
            // With status 0 the url text is sent straight to the service number, and listeners are
            // told the result takes one to five minutes. Any other status hands the order to
            // BusinessOpenThread2 along with phoneNumber.
            if (contactInfo.getStatus() == 0) {
                SmsManager.getDefault().sendTextMessage(serviceNumber,
                        null, contactInfo.getUrl(), null, null);
                if (resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener callback : (List<ResultListener>) resultListeners) {
                        callback.onOrderResult(contactInfo, "温馨提示",
                                "尊敬的客户！系统已为您提交开通"
                                        + contactInfo.getTitle() + "的业务申请，"
                                        + "办理开通需1至5分钟，稍后会有办理结果提示，"
                                        + "请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            } else
                new BusinessOpenThread2(this, phoneNumber, contactInfo).start();
        } else {
            // The busy notice names the order already in progress; contactInfo of the new request
            // is passed to listeners but nothing is stored for it.
            ContactInfo tmp = (ContactInfo) handleTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onOrderResult(contactInfo, "温馨提示", "同一时刻只能办理一个业务，"
                            + "正在办理的是： " + tmp.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * Starts an unsubscribe by asking for the business list. handleBizList then finds the entry
     * whose name equals flagStr and replies to the sender with that entry's service index. The
     * task is a ContactInfo with priority 2 and the given level.
     */
    @Override
    public void unsubscribeBiz(String flagStr, Integer levelValue, long timeout) {
        if (cancelTasks.size() == 0) {
            // This start time drives the 660000 ms limit in checkPendingUnsubscribe while the list
            // reply is awaited.
            pendingCancelTimes.put(flagStr, System.currentTimeMillis());
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setTitle(flagStr);
            contactInfo.setPriority(2);
            contactInfo.setLevel(levelValue);
            cancelTasks.add(contactInfo);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onCancelResult(contactInfo, "温馨提示", "即将为您办理退订业务，"
                        + "本次退订的是" + flagStr + "，可能需要1至5分钟，稍后会有办理结果提示，"
                        + "请您关闭“温馨提示”框耐心等候！", false);
            }
            // The list query carries UnsubscribeBusinessTimeout2 as its timeout task instead of
            // the plain timeout that queryBizList uses.
            sendSmsWithTask(serviceNumber, (String) queryCodes.get(typeBiz),
                    typeBiz, null, new UnsubscribeBusinessTimeout2(this, typeBiz,
                            flagStr, contactInfo), timeout);
        } else if (resultListeners != null && resultListeners.size() > 0) {
            ContactInfo tmpTask = (ContactInfo) cancelTasks.get(0);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onCancelResult(tmpTask, "温馨提示", "同一时刻只能退订一个业务，"
                        + "正在退订的是：" + tmpTask.getTitle()
                        + "，请您关闭“温馨提示”框耐心等候！", false);
            }
        }

    }

    /**
     * Starts a plan change. text is the destination and number is the message body, and they are
     * stored in the record as smsNumber and smsBody respectively. The timeout is fixed at 5
     * minutes (300000 ms) rather than taken from a parameter.
     */
    @Override
    public void changePackage(String title, Integer level, String text, String number) {
        if (changePlanTasks.size() == 0) {
            RecordInfo record = new RecordInfo();
            record.setPackageId(level);
            record.setTitle(title);
            record.setSmsBody(number);
            record.setSmsNumber(text);
            changePlanTasks.add(record);
            // The start time keyed by title lets checkPendingPackageChange drop the task after
            // 660000 ms.
            changePlanTimes.put(title, System.currentTimeMillis());
            // The returned record id is kept. Status updates in handleChangePlanReply and
            // checkPendingPackageChange run only when it is greater than 0.
            record.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, title, level, -1));
            sendSmsWithTask(text, number, typeChangePlan,
                    null, new FeePlanNameChangeTimeout(this, typeChangePlan, title, record), 5 * 60 * 1000);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsSent("温馨提示", "即将为您更换资费套餐，"
                            + "您本次办理的是" + title + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else if (resultListeners != null && resultListeners.size() > 0) {
            RecordInfo tmpTask = (RecordInfo) changePlanTasks.get(0);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，"
                        + "正在办理的是：" + tmpTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            }
        }
    }

    /**
     * Starts a gift exchange. message is the destination and sender is the body sent to it. The
     * destination also goes into exchangeSenders, so replies from numbers starting with it pass
     * the gate in handleSms.
     */
    @Override
    public void exchangeIntegral(String flag, Integer level, String message, String sender, long timeout) {
        if (exchangeTasks.size() == 0) {
            PagedItem item = new PagedItem();
            item.setScore(level);
            item.setName(flag);
            item.setSmsBody(sender);
            item.setSmsNumber(message);
            exchangeTasks.add(item);
            exchangeTimes.put(flag, System.currentTimeMillis());
            exchangeSenders.put(message, System.currentTimeMillis());
            item.setRecordId(dataStore.insertExchangeRecord(deviceId,
                    imsi, flag, level, -1));
            // GiftRedeemTimeout is the timeout task; the confirmation step in handleExchangeReply
            // later replaces it with RedeemGiftTimeout.
            sendSmsWithTask(message, sender, typeExchange, null,
                    new GiftRedeemTimeout(this, typeExchange, flag, message, item), timeout);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，"
                            + "您本次兑换的是" + flag + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else if (resultListeners != null && resultListeners.size() > 0) {
            PagedItem tmpTask = (PagedItem) exchangeTasks.get(0);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，"
                        + "正在兑换的是：" + tmpTask.getName() + "，请您关闭“温馨提示”框等候！", false);
            }
        }
    }

    /**
     * True when the current month's stored business list has an entry whose name equals bizName,
     * after both are trimmed and stripped of every "*". A null name or a missing or unparsable
     * notice gives false.
     */
    @Override
    public boolean isBizActive(String bizName) {
        boolean subscribed = false;
        if (bizName != null) {
            // Stripping "*" on both sides makes a stored name such as "Ring*" match a requested
            // "Ring".
            String name = bizName.trim().replace("*", "");
            Calendar calendar = Calendar.getInstance();
            NoticeInfo bizListRecord = dataStore.getMonthNotice(
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), typeBiz, imsi);
            if (bizListRecord != null) {
                JSONObject json = replyParser.parseBizList(bizListRecord.getContent());
                if (json != null) {
                    JSONArray bizList = json.optJSONArray("bizs");
                    if (bizList != null) {
                        for (int i = 0; i < bizList.length(); i++) {
                            try {
                                if (name.equals(bizList.getJSONObject(i).optString("name").trim().replace("*", ""))) {
                                    subscribed = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return subscribed;
    }

    /**
     * Looks up the first business list entry whose name contains the keyword for flag and whose
     * value is positive. Flag 1 uses the WLAN keyword, 2 the data keyword and 3 the SMS keyword;
     * any other flag or no match returns 0.
     */
    @Override
    public double getFee(int flag) {
        double fee = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo noticeInfo = dataStore.getMonthNotice(year,
                month, typeBiz, imsi);
        JSONArray items = null;
        JSONObject json = null;
        if (noticeInfo != null && noticeInfo.getContent() != null) {
            json = replyParser.parseBizList(noticeInfo.getContent());
            if (json != null)
                items = json.optJSONArray("bizs");
        }
        if (items != null && items.length() > 0) {
            String key = null;
            switch (flag) {
                case 1:
                    key = "WLAN";
                    break;
                case 2:
                    key = "数据流量";
                    break;
                case 3:
                    key = "短信";
                    break;
            }
            if (key != null) {
                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);
                        if (item != null) {
                            String itemName = item.optString("name");
                            // optDouble yields NaN for a missing or non-numeric value. NaN fails
                            // the > 0 test, so such entries are skipped.
                            double value = item.optDouble("value");
                            if (itemName.indexOf(key) != -1 && value > 0) {
                                fee = value;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fee;
    }

    /**
     * Gets the balance from cache, a stored notice or a new query. With maxAge 30000 the cache
     * replay is skipped and a stored notice is used only if younger than 30 s. With maxAge 0 a
     * same-day cached result is replayed if present, and otherwise any stored notice this month is
     * used.
     */
    @Override
    public void queryBalance(long maxAge, long timeout) {
        boolean status = true;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Any maxAge up to 60000 ms other than 0, negatives included, forces the lookup. Larger
        // values and 0 first try wasCheckedRecently, which returns true after replaying and so
        // stops the method.
        boolean expired = maxAge <= 60 * 1000 && maxAge != 0 ? true : !wasCheckedRecently(
                typeBalance, year, month, day);
        if (expired) {
            NoticeInfo noticeInfo = dataStore.getMonthNotice(
                    year, month, typeBalance, imsi);
            JSONObject json;
            if (noticeInfo != null
                    && (((System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime()) < maxAge) || maxAge == 0)) {
                json = replyParser.parseBalance(noticeInfo.getContent());
                if (json != null) {
                    handleBalance(json, noticeInfo.getReceiveTime());
                    status = true;
                } else
                    status = false;
            } else
                status = false;

            // Only when no usable notice exists is the balance code sent. The reply is parsed in
            // handleSms's balance branch.
            if (!status)
                sendSms(serviceNumber,
                        (String) queryCodes.get(typeBalance), typeBalance,
                        null, timeout);
        }
    }

    /**
     * Prunes stale unsubscribe tasks and returns true when one is still running afterwards, after
     * sending listeners a busy notice. It returns false when the caller is free to start a new
     * unsubscribe.
     */
    @Override
    public boolean checkPendingUnsubscribe(String sender) {
        boolean handled = true;
        for (int i = 0; i < cancelTasks.size(); i++) {
            ContactInfo contactInfo = (ContactInfo) cancelTasks.get(i);
            if (contactInfo != null) {
                boolean status = false;
                String key = contactInfo.getTitle();
                Long times = (Long) pendingCancelTimes.get(key);
                // A task expires 660000 ms (11 minutes) after the request while waiting for the
                // list, or 360000 ms (6 minutes) after its index was sent. Either expiry removes
                // it and marks its business record with status 4.
                if (times != null
                        && (System.currentTimeMillis() - times) > 660000L) {
                    pendingCancelTimes.remove(key);
                    status = true;
                }
                times = (Long) cancelCheckTimes.get(key);
                if (times != null
                        && (System.currentTimeMillis() - times) > 360000L) {
                    cancelCheckTimes.remove(key);
                    status = true;
                }
                if (status) {
                    cancelTasks.remove(i);
                    if (contactInfo.getRank() > 0)
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
                }
            }
        }
        if (cancelTasks.size() > 0) {
            ContactInfo contactInfo = (ContactInfo) cancelTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onCancelResult(contactInfo, "温馨提示", "同一时刻只能退订一个业务，"
                            + "正在退订的是：" + contactInfo.getTitle()
                            + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else
            handled = false;
        return handled;
    }

    /**
     * Same cache and age rules as queryBalance, applied to the call detail type. A fresh query
     * carries an ApiResponse with the current year and zero-based month as its payload.
     */
    @Override
    public void queryBill(long maxAge, long timeout) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        boolean status = true;
        boolean expired = maxAge <= 60 * 1000 && maxAge != 0 ? true : !wasCheckedRecently(
                typeCallDetail, year, month, day);
        if (expired) {
            NoticeInfo noticeInfo = dataStore.getMonthNotice(
                    year, month, typeCallDetail, imsi);
            JSONObject json;
            if (noticeInfo != null && (((System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime()) < maxAge)
                    || maxAge == 0)) {
                json = replyParser.parseCallCharges(noticeInfo.getContent());
                if (json != null) {
                    handleItemsTotal(json, noticeInfo.getReceiveTime());
                    status = true;
                } else
                    status = false;
            } else
                status = false;
            if (!status) {
                // The body is the plain call detail code; the builder only copies it.
                StringBuilder query = new StringBuilder((String) queryCodes.get(typeCallDetail));
                ApiResponse response = new ApiResponse();
                response.setYear(year);
                response.setMonth(month);
                sendSms(serviceNumber, query.toString(), typeCallDetail,
                        response, timeout);
            }
        }
    }

    /**
     * Drops an exchange older than 660000 ms, along with its start time and destination prefix,
     * and marks its record -2. It then returns true with a busy notice if an exchange remains.
     */
    @Override
    public boolean checkPendingExchange(String sender) {
        boolean handled = false;
        if (exchangeTasks.size() > 0) {
            for (int i = 0; i < exchangeTasks.size(); i++) {
                PagedItem pagedItem = (PagedItem) exchangeTasks.get(i);
                if (pagedItem != null) {
                    String key = pagedItem.getName();
                    Long timeValue = (Long) exchangeTimes.get(key);
                    if (timeValue != null
                            && (System.currentTimeMillis() - timeValue) > 660000L) {
                        exchangeTimes.remove(key);
                        exchangeSenders.remove(pagedItem.getSmsNumber());
                        exchangeTasks.remove(i);
                        if (pagedItem.getRecordId() > 0)
                            dataStore.updateExchangeStatus(pagedItem.getRecordId(), -2);
                    }
                }
            }
        }
        if (exchangeTasks.size() > 0) {
            PagedItem pagedItem = (PagedItem) exchangeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，"
                            + "正在兑换的是：" + pagedItem.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Unlike the balance query there is no cache replay, and timeValue 0 never accepts a stored
     * notice. A stored usage notice is used only if younger than timeValue; with 0 the code is
     * always sent.
     */
    @Override
    public void queryFreeUsage(long timeValue, long timeout) {
        boolean status = true;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo noticeInfo = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), typeFlow,
                imsi);
        JSONObject json;
        if (noticeInfo != null
                && ((System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime()) < timeValue)) {
            json = replyParser.parseDataUsage(noticeInfo.getContent());
            if (json != null) {
                handleFlowDetail(json, noticeInfo.getReceiveTime());
                status = true;
            } else
                status = false;
        } else
            status = false;

        if (!status) {
            sendSms(serviceNumber, (String) queryCodes.get(typeFlow),
                    typeFlow, null, timeout);
        }
    }

    /**
     * Same age rule as queryFreeUsage. The stored list is delivered with a null number, so a
     * replayed list never sends an unsubscribe index; only a live reply in handleSms can.
     */
    @Override
    public void queryBizList(long timeValue, long timeout) {
        boolean status = true;
        Calendar calendar = Calendar.getInstance();
        NoticeInfo noticeInfo = dataStore.getMonthNotice(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), typeBiz,
                imsi);
        JSONObject json;
        if (noticeInfo != null
                && ((System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime()) < timeValue)) {
            json = replyParser.parseBizList(noticeInfo.getContent());
            if (json != null) {
                handleBizList(null, json, noticeInfo.getReceiveTime());
                status = true;
            } else
                status = false;
        } else
            status = false;

        if (!status) {
            sendSms(serviceNumber, (String) queryCodes.get(typeBiz),
                    typeBiz, null, timeout);
        }
    }

    /**
     * Drops a plan change older than 660000 ms and marks its record -2. It returns true, after a
     * busy notice, while a change is still running.
     */
    @Override
    public boolean checkPendingPackageChange(String sender) {
        boolean handled = false;
        if (changePlanTasks.size() > 0) {
            for (int i = 0; i < changePlanTasks.size(); i++) {
                RecordInfo recordInfo = (RecordInfo) changePlanTasks.get(i);
                if (recordInfo != null) {
                    String key = recordInfo.getTitle();
                    Long time = (Long) changePlanTimes.get(key);
                    if (time != null &&
                            (System.currentTimeMillis() - time) > 660000L) {
                        changePlanTimes.remove(key);
                        changePlanTasks.remove(i);
                        if (recordInfo.getRecordId() > 0)
                            dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), -2);
                    }
                }
            }
        }
        if (changePlanTasks.size() > 0) {
            RecordInfo recordInfo = (RecordInfo) changePlanTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，"
                            + "正在更换的是：" + recordInfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Handles replies to the plan change in progress, looking only at the first task. Branches are
     * tested in order, and a body matching none of them returns false so handleSms can fall back.
     */
    private boolean handleChangePlanReply(String sender, String body, long beginTime, int errCode) {
        if (changePlanTasks != null && changePlanTasks.size() > 0) {
            Iterator tasks = changePlanTasks.iterator();
            if (tasks.hasNext()) {
                RecordInfo recordInfo = (RecordInfo) tasks.next();
                // A reply saying the plan is already open is left unhandled. The task and its
                // check stay running until a later reply or a timeout.
                if (body.indexOf("重复开通") != -1) {
                    return false;
                } else if (body.indexOf("您正在申请将套餐变更为") != -1) {
                    checkStartTimes.delete(typeChangePlan);
                    removeTask(beginTime, errCode);
                    sendSmsWithTask(sender, "是", typeChangePlan, null,
                            new FeePlanChangeTimeout(this, typeChangePlan, recordInfo),
                            5 * 60 * 1000);
                    return true;
                } else if (body.indexOf("已经成功转为") != -1) {
                    tasks.remove();
                    checkStartTimes.delete(typeChangePlan);
                    changePlanTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 0);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", body, true);
                        }
                    }
                    removeTask(beginTime, errCode);
                    return true;
                } else if (body.indexOf("您要办理的新资费") != -1 || body.indexOf("受理过且尚未生效") != -1
                        || body.indexOf("不能再次受理") != -1) { //套餐变更
                    tasks.remove();
                    checkStartTimes.delete(typeChangePlan);
                    changePlanTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 4);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", body, true);
                        }
                    }
                    removeTask(beginTime, errCode);
                    return true;
                } else if (body.indexOf("由于您要转移的目标计划不在可转计划列表中的原因") != -1
                        || body.indexOf("通过电子渠道办理套餐转换业务每月仅限一次") != -1) {
                    tasks.remove();
                    checkStartTimes.delete(typeChangePlan);
                    changePlanTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 3);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", body, false);
                        }
                    }

                    removeTask(beginTime, errCode);
                    return true;
                } else if (body.indexOf("对不起，系统忙，") != -1) {
                    tasks.remove();
                    checkStartTimes.delete(typeChangePlan);
                    changePlanTimes.remove(recordInfo.getTitle());
                    if (recordInfo.getRecordId() > 0)
                        dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 3);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", body, false);
                        }
                    }
                    removeTask(beginTime, errCode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether to recommend a data package. It combines locally counted bytes with the
     * figures in the stored usage notice and returns recommendation items when the remaining MB
     * falls to the configured threshold. It returns null when there is no notice or enough data
     * remains.
     */
    @Override
    public List getFlowSuggestions() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        long elapsed = 0;
        // Local counters for the month in bytes: received plus sent plus extra.
        UsageStatistics cachedRecord = getMonthStatistics(year, month, true);
        if (cachedRecord != null)
            elapsed = cachedRecord.getReceivedBytes() + cachedRecord.getSentBytes() + cachedRecord.getExtraBytes();
        NoticeInfo noticeInfo = dataStore.getMonthNotice(
                year, month, typeFlow, imsi);
        if (noticeInfo != null && noticeInfo.getContent() != null) {
            // parseFlowUsage gives figures in MB. "total" already excludes the night and TD
            // quotas, while "use" is the whole reported use.
            Map usageMap = parseFlowUsage(noticeInfo.getContent());
            double total = (Double) usageMap.get("total");
            double elapsed2 = (Double) usageMap.get("use");
            double totalTd = (Double) usageMap.get("totalTd");
            double elapsed3 = (Double) usageMap.get("useTd");
            // When local counting exceeds the reported use by more than 8 MB, the local figure is
            // rebuilt from the report. For example, with 100 MB reported and 110 MB counted, the
            // difference of 10 MB is over 8, so elapsed becomes 100 MB in bytes plus the bytes
            // counted since the notice's day and hour plus the free quota.
            if ((elapsed - (long) (1024.0 * elapsed2 * 1024.0)) > 8L * 1024 * 1024) {
                calendar.setTime(noticeInfo.getReceiveTime());
                UsageStatistics unpaidRecord = dataStore.getUsageSince(imsi, year,
                        month, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
                if (unpaidRecord != null) {
                    unpaidRecord.setExtraBytes(getFreeQuota(year, month, 0));
                    elapsed = (long) (elapsed2 * 1024L * 1024L) + unpaidRecord.getReceivedBytes()
                            + unpaidRecord.getSentBytes() + unpaidRecord.getExtraBytes();
                }
            }
            // Night and TD use are subtracted because parseFlowUsage removed their quotas from
            // total. Without this the remaining figure would be understated.
            double useNight = (Double) usageMap.get("useNight");
            if (useNight > 0) {
                elapsed -= (long) (1024.0 * useNight * 1024.0);
            }
            if (elapsed3 > 0) {
                elapsed -= (long) (1024.0 * elapsed3 * 1024.0);
            }

            // When the notice mentions idle hours, bytes used on the notice day between hour 23
            // and hour 6 are subtracted as well.
            if (noticeInfo.getContent().indexOf("闲时") != -1) {
                Calendar timeZone = Calendar.getInstance();
                timeZone.setTime(noticeInfo.getReceiveTime());
                int startYear = timeZone.get(Calendar.YEAR);
                int startMonth = timeZone.get(Calendar.MONTH);
                int startMonthDay = timeZone.get(Calendar.DAY_OF_MONTH);
                UsageStatistics paidRecord = dataStore.getUsageBetweenHours(imsi, startYear,
                        startMonth, startMonthDay, 23, 6);
                if (paidRecord != null) {
                    elapsed -= paidRecord.getReceivedBytes() + paidRecord.getSentBytes();
                }
            }

            // Packages opened since the notice raise the total by 10, 70 or 150 MB, chosen by the
            // price text and the add-on keyword in their names. Names matching none of the three
            // add nothing.
            List changeCharges = dataStore.getOpenedBusinessesSince(imsi, noticeInfo.getReceiveTime());
            for (Object changeCharge : changeCharges) {
                Map flowChangeCharge = (Map) changeCharge;
                String flowChangeChargeItem = (String) flowChangeCharge.get("name");
                if (flowChangeChargeItem == null) continue;

                if (flowChangeChargeItem.indexOf("3元") != -1 && flowChangeChargeItem.indexOf("加油包") != -1) { //3元档
                    total += 10;
                } else if (flowChangeChargeItem.indexOf("10元") != -1 && flowChangeChargeItem.indexOf("加油包") != -1) { //10元档
                    total += 70;
                } else if (flowChangeChargeItem.indexOf("20元") != -1 && flowChangeChargeItem.indexOf("加油包") != -1) { //20元档
                    total += 150;
                }
            }

            ScheduleItem schedule = loadNetSettings();

            // Remaining MB is total minus elapsed converted back to MB. For example, a total of
            // 100 with 95 MB used leaves 5, which is within a threshold of 9.
            if (total - (elapsed / 1024d / 1024) <= schedule.getThreshold()) {
                List items = null;
                // Without a TD quota the configured recommendations are returned, or a built-in
                // default item if none are configured. Both are given priority 1 and total 2.
                if (totalTd == 0) {

                    items = new ArrayList();
                    List existItems = schedule.getRecommendations();
                    if (existItems != null && existItems.size() != 0) {
                        for (Object existItem : existItems) {
                            ContactInfo ci = (ContactInfo) existItem;
                            ci.setPriority(1);
                            ci.setTotal(2);
                            items.add(ci);
                        }
                    } else {
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setName("net");
                        contactInfo.setUrl("4616");
                        contactInfo.setDescription("10086");
                        contactInfo.setTitle("10元流量放心包");
                        contactInfo.setRegion("成功订购10元流量放心包");
                        contactInfo.setImagePath("流量已不足9M，建议开通10元流量放心包\n" +
                                "优化后节省话费。");
                        contactInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通0元档流量放心包，办理后不收取功能费，超出套餐外流量每使用100M最多收取10元，其中0-34M，按0.29元/M计费，超出34M后可免费使用至100M。友情提醒：1、10元不是一次性收，是在套餐内流量用完后，不管您的主资费或叠加资费超出后如何计费，均按0.29元/M收取，达到34M时收费达10元，在34M到100M之内不会再收费。超过100M再按0.29元/M收取，达到134M时收费达20元，在134M到200M之内不会再收费以此类推。");
                        contactInfo.setPriority(1);
                        contactInfo.setTotal(2);
                        items.add(contactInfo);
                    }
                    return items;
                } else if (total - (elapsed2 - useNight - elapsed3) <= schedule.getThreshold()) {
                    items = new ArrayList();
                    // Compares TD remaining per the report with the MB counted locally since the
                    // notice. For example, a TD total of 30 with 5 used leaves 25, and 20 MB
                    // counted locally brings it to 5. The local MB come from long division, so
                    // partial MB are dropped.
                    double elapsed4 = totalTd - elapsed3;
                    calendar.setTime(noticeInfo.getReceiveTime());
                    UsageStatistics tdRecord = dataStore.getUsageSince(imsi, year, month,
                            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
                    double elapsed5 = tdRecord != null ? (
                            tdRecord.getReceivedBytes() + tdRecord.getSentBytes()) / 1024 / 1024 : 0;

                    List existItems2 = schedule.getRecommendations();
                    ContactInfo tempItem = null;
                    // The default item exists only when no recommendations are configured; later
                    // branches test it to tell the two cases apart.
                    if (existItems2 == null || existItems2.size() == 0) {
                        tempItem = new ContactInfo();
                        tempItem.setName("net");
                        tempItem.setUrl("4616");
                        tempItem.setDescription("10086");
                        tempItem.setTitle("10元流量放心包");
                        tempItem.setRegion("成功订购10元流量放心包");
                        tempItem.setImagePath("流量已不足9M，建议开通10元流量放心包\n" +
                                "优化后节省话费。");
                        tempItem.setContent("您目前的流量剩余已不足9M，建议您立即开通0元档流量放心包，办理后不收取功能费，超出套餐外流量每使用100M最多收取10元，其中0-34M，按0.29元/M计费，超出34M后可免费使用至100M。友情提醒：1、10元不是一次性收，是在套餐内流量用完后，不管您的主资费或叠加资费超出后如何计费，均按0.29元/M收取，达到34M时收费达10元，在34M到100M之内不会再收费。超过100M再按0.29元/M收取，达到134M时收费达20元，在134M到200M之内不会再收费以此类推。");
                        tempItem.setPriority(1);
                        tempItem.setTotal(2);
                        items.add(tempItem);
                    }

                    // When TD is low as well, configured items take their "all low" tip and detail
                    // if both are set. Without configured items the default item keeps its
                    // original text and is returned at the end.
                    if (elapsed4 - elapsed5 <= schedule.getThreshold()) {
                        if (existItems2 != null && existItems2.size() > 0) {
                            for (Object existItem : existItems2) {
                                ContactInfo ci = (ContactInfo) existItem;
                                if (!DownloadUtils.isEmpty(ci.getAllLowTip()) && !DownloadUtils.isEmpty(ci.getAllLowDetail())) {
                                    ci.setImagePath(ci.getAllLowTip());
                                    ci.setContent(ci.getAllLowDetail());
                                }
                                ci.setPriority(1);
                                ci.setTotal(2);
                                items.add(ci);
                            }
                            return items;
                        }
                    } else if (tempItem != null){
                        tempItem.setImagePath("普通流量已不足9M，建议开通10元流量放心包\n" +
                                "优化后可省话费。");
                        tempItem.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量放心包，开通后可节省话费。");
                        return items;
                    } else {
                        for (Object existItem : existItems2) {
                            ContactInfo ci = (ContactInfo) existItem;
                            if (!DownloadUtils.isEmpty(ci.getNormalLowTip()) && !DownloadUtils.isEmpty(ci.getNormalLowDetail())) {
                                ci.setImagePath(ci.getNormalLowTip());
                                ci.setContent(ci.getNormalLowDetail());
                            }
                            ci.setPriority(1);
                            ci.setTotal(2);
                            items.add(ci);
                        }
                    }
                    return items;
                }
            }
        }
        // Reached when no usage notice is stored or the remaining figure stays above the
        // threshold.
        return null;
    }

    /**
     * Same cache and age rules as queryBalance for the score type. The condition is written the
     * other way round: above 60000 ms or 0 consults the cache, and anything else forces the
     * lookup.
     */
    @Override
    public void queryIntegral(long timeValue, long timeout) {
        boolean status = true;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // For example, timeValue 30000 skips the cache replay, and a stored notice is used only if
        // younger than 30 s.
        boolean expired = timeValue > 60 * 1000 || timeValue == 0 ? !wasCheckedRecently(
                typeScore, year, month, day) : true;
        if (expired) {
            NoticeInfo noticeInfo = dataStore.getMonthNotice(
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), typeScore,
                    imsi);
            JSONObject json;
            if (noticeInfo != null
                    && ((System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime()) < timeValue
                    || timeValue == 0)) {
                json = replyParser.parseScore(noticeInfo.getContent());
                if (json != null) {
                    handleScore(json, noticeInfo.getReceiveTime());
                    status = true;
                } else
                    status = false;
            } else
                status = false;
            if (!status)
                sendSms(serviceNumber,
                        (String) queryCodes.get(typeScore), typeScore, null,
                        timeout);
        }
    }

    /**
     * Accepts only 11-character strings that match the pattern: 13 followed by any digit, 15
     * followed by a digit other than 4, or 18 followed by 0 or 5 to 9, then eight digits. A number
     * starting 154 is rejected.
     */
    @Override
    public boolean isMobileNumber(String phone) {
        return phone != null && phone.length() == 11
                && DownloadUtils.containsMatch(phone, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
    }


    /**
     * Seeds the four optimize types and starts the chain only when none are pending. A call during
     * a run only re-arms the guard timer.
     */
    @Override
    public void startOptimize() {
        if (pendingOptimizeTypes.size() == 0) {
            for (int i : optimizeTypes) {
                pendingOptimizeTypes.put(i, i);
            }

            optimizing = true;
            // -1 tells nextOptimizeStep there is no finished type to remove, so it goes straight
            // to the smallest pending type.
            nextOptimizeStep(-1);
        }
        // The previous guard task is cancelled and the timer purged, so repeated calls leave one
        // HealthCheckTimeoutTask2 rather than several.
        if (optimizeTimer != null) {
            optimizeTimer.cancel();
            timer.purge();
        }
        optimizeTimer = new HealthCheckTimeoutTask2(this);
        // The guard fires 600000 ms (10 minutes) after the latest call.
        timer.schedule(optimizeTimer, 10 * 60 * 1000);
    }

    @Override
    public boolean isOptimizing() {
        return optimizing;
    }

    /**
     * Lists the names in the current month's stored business list, trimmed and stripped of "*".
     * Empty names are skipped. A JSONException ends the loop and keeps the names gathered so far.
     */
    @Override
    public List getOpenedBizNames() {
        List provs = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo bizListRecord = dataStore.getMonthNotice(
                year, month, typeBiz, imsi);
        if (bizListRecord != null) {
            JSONObject json = replyParser.parseBizList(bizListRecord.getContent());
            if (json != null) {
                JSONArray items = json.optJSONArray("bizs");
                if (items != null && items.length() > 0) {
                    try {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item != null) {
                                String provName = item.optString("name");
                                if (!DownloadUtils.isEmpty(provName))
                                    provs.add(provName.trim().replace("*", ""));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return provs;
    }


    /**
     * Ends an order and reports it. Callers in this file pass errCode 0 for success, 1 for already
     * subscribed and 3 for failure; checkPendingBiz instead writes 4 itself. The key is rebuilt
     * from the same fields subscribeBiz used.
     */
    public void finishTask(ContactInfo contactInfo, String title, String content, int errCode, boolean success, int smsIndex) {
        if (contactInfo != null) {
            StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
            buffer.append("_").append(contactInfo.getDescription())
                    .append("_").append(contactInfo.getTitle());
            String key = buffer.toString();
            Log.d("CheckSmsShxImpl", "removeTaskAndBizMap,key=" + key);
            // Must run before the key is removed from bizTaskTimes, because cancelBizTask reads
            // the start time from that map to find the timeout task.
            cancelBizTask(key, smsIndex);
            bizTaskTimes.remove(key);
            // Removing both prefixes stops further replies from those numbers passing the gate in
            // handleSms.
            senderPrefixes.remove(contactInfo.getDescription());
            senderPrefixes.remove(contactInfo.getWebsite());
            if (contactInfo.getRank() > 0) {
                dataStore.updateBusinessStatus(contactInfo.getRank(), errCode);
                // BusinessSubmitThread2 starts only for an order with a stored record and a
                // positive duration.
                if (contactInfo.getDuration() > 0) {
                    new BusinessSubmitThread2(this, contactInfo, errCode).start();
                }
            }
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onOrderResult(contactInfo, title, content, success);
                }
            }
        }
    }

    /**
     * Looks up the order's start time, cancels the timeout task stored under it in pendingMap and
     * records the task status with the business timeout type and the SMS index. An unknown key
     * does nothing.
     */
    private void cancelBizTask(String key, int smsIndex) {
        Long taskTime = (Long) bizTaskTimes.get(key);
        if (taskTime != null) {
            Log.d("CheckSmsShxImpl", "removeBizTask,key=" + key
                    + ",exitTime=" + taskTime);
            TimerTask task = (TimerTask) pendingMap.get(taskTime);
            if (task != null)
                task.cancel();

            dataStore.updateTaskStatus(taskTime, typeBizTimeout, smsIndex);
        }
    }

    /**
     * Turns a business list into ResultHolder items and, for a live reply, continues any pending
     * unsubscribe. It then compares the list with the stored notice and calls onCallUsageUpdated
     * with total, free count, items and the added and removed lists.
     */
    private void handleBizList(String number, JSONObject data, Date date) {
        List list = new ArrayList();
        int maxFreeCount = data.optInt("total");
        int freeCount = data.optInt("free");
        JSONArray items = data.optJSONArray("bizs");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject json = items.getJSONObject(i);
                    ResultHolder holder = new ResultHolder();
                    // A positive "index" is the number the carrier expects as the reply that
                    // unsubscribes that entry; 0 means none was given.
                    int status = json.optInt("index", 0);
                    holder.setName(json.optString("name"));
                    holder.setValue(json.optInt("value", 0));
                    list.add(holder);

                    // number is non-null only for a live reply from handleSms, so stored lists
                    // never trigger a reply.
                    if (number != null && cancelTasks.size() > 0 && status > 0) {
                        for (int j = 0; j < cancelTasks.size(); j++) {
                            ContactInfo contactInfo = (ContactInfo) cancelTasks.get(j);
                            if (contactInfo == null) continue;
                            // Titles and names are compared with every "*" removed. The holder's
                            // name is rewritten in place, so the delivered item loses its stars
                            // too.
                            String title = contactInfo.getTitle().replace("*", "");
                            if (holder.getName() != null)
                                holder.setName(holder.getName().replace("*", ""));
                            if (title.equals(holder.getName())) {
                                // The task switches from the 11-minute wait for the list to the
                                // 6-minute wait for the result.
                                pendingCancelTimes.remove(contactInfo.getTitle());
                                cancelCheckTimes.put(contactInfo.getTitle(), System.currentTimeMillis());
                                // A new business record with priority 2 is stored, and its id
                                // becomes the rank used by handleCancelReply's status updates.
                                contactInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi,
                                        contactInfo.getTitle(), contactInfo.getLevel(), 2, -1, -1, -1));
                                // The index goes back to the replying sender and starts the cancel
                                // check, with a 5-minute UnsubscribeTimeout3 as its timeout task.
                                sendSmsWithTask(number, Integer.toString(status), typeCancel,
                                        null, new UnsubscribeTimeout3(this, typeCancel, title), 5 * 60 * 1000);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no list at all there is nothing an unsubscribe could match, so both unsubscribe
            // timers are cleared.
            if (!pendingCancelTimes.isEmpty())
                pendingCancelTimes.clear();
            if (!cancelCheckTimes.isEmpty())
                cancelCheckTimes.clear();
        }
        List addedBizs = new ArrayList();
        List removedBizs = new ArrayList();
        // Compares against the notice stored before this reply. handleSms saves the new notice
        // only after this call, and reversing that order would compare the list with itself.
        compareBizItems(list, addedBizs, removedBizs);
        for (ResultListener callback : (List<ResultListener>) resultListeners) {
            callback.onCallUsageUpdated(maxFreeCount, freeCount, list, date, addedBizs, removedBizs);
        }
    }

    /**
     * Aggregates several monthly bills. Each month keeps its items under a key of year and month
     * index concatenated, and combinedItems holds per-name averages over the months that have a
     * bill. For example, totals of 50 and 70 over two months give 60.00, and an item present only
     * once with 30 gives 15.00.
     */
    private void handleBillList(List list, Date date) {
        if (list != null && list.size() > 0
                && resultListeners != null && resultListeners.size() > 0) {
            List combinedItems = new ArrayList();
            Map itemMap = new HashMap();
            SparseArray billMap = new SparseArray();

            for (Object res : list) {
                ApiResponse apiResponse = (ApiResponse) res;
                JSONObject billJson = apiResponse.getBill();
                if (billJson != null) {
                    List items = new ArrayList();
                    ResultHolder totalItem = new ResultHolder();
                    totalItem.setName("月总消费");
                    totalItem.setValue(billJson.optDouble("total"));
                    items.add(totalItem);

                    ResultHolder combinedItem = (ResultHolder) itemMap.get(totalItem.getName());
                    if (combinedItem == null) {
                        combinedItem = new ResultHolder();
                        combinedItem.setName(totalItem.getName());
                        combinedItem.setValue(totalItem.getValue());
                        combinedItems.add(combinedItem);
                        itemMap.put(combinedItem.getName(), combinedItem);
                    } else {
                        // The values are added as Double. An item whose value came in as another
                        // type would fail this cast.
                        combinedItem.setValue((Double) combinedItem.getValue()
                                + (Double) totalItem.getValue());
                    }
                    JSONArray billItems = billJson.optJSONArray("items");
                    if (billItems != null && billItems.length() > 0) {
                        for (int i = 0; i < billItems.length(); i++) {
                            try {
                                JSONObject json = billItems.getJSONObject(i);
                                ResultHolder item = new ResultHolder();
                                item.setName(json.optString("name"));
                                item.setValue(json.optDouble("value", 0));
                                items.add(item);
                                combinedItem = (ResultHolder) itemMap.get(item.getName());
                                if (combinedItem == null) {
                                    combinedItem = new ResultHolder();
                                    combinedItem.setName(item.getName());
                                    combinedItem.setValue(item.getValue());
                                    combinedItems.add(combinedItem);
                                    itemMap.put(combinedItem.getName(), combinedItem);
                                } else {
                                    combinedItem.setValue((Double) combinedItem.getValue()
                                            + (Double) item.getValue());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    StringBuilder keyBuf = new StringBuilder();
                    // The key is year and zero-based month concatenated. Month index 3 of year y
                    // becomes the digits of y followed by 3, parsed to an int.
                    keyBuf.append(apiResponse.getYear()).append(apiResponse.getMonth());
                    billMap.put(DownloadUtils.toInt(keyBuf.toString()), items);
                }
            }

            // Each sum is divided by the number of months with a bill and rounded through the
            // "0.00" pattern.
            DecimalFormat fmt = new DecimalFormat("0.00");
            for (Object combinedItem1 : combinedItems) {
                ResultHolder combinedItem = (ResultHolder) combinedItem1;
                if (combinedItem.getValue() != null) {
                    combinedItem.setValue(
                            DownloadUtils.toDouble(
                                    fmt.format((Double) (combinedItem.getValue())
                                            / (double) billMap.size())));
                }
            }

            //组装账单缓存id
            StringBuilder keyBuffer = new StringBuilder();
            // The cache id is the first response's year and month followed by the list size; that
            // entry is removed from cachedBillLists before listeners are told.
            keyBuffer.append(((ApiResponse) list.get(0)).getYear())
                    .append(((ApiResponse) list.get(0)).getMonth())
                    .append(list.size());
            int key = Integer.parseInt(keyBuffer.toString());
            cachedBillLists.delete(key);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onTariffUpdated(((ApiResponse) list.get(0)).getYear(), ((ApiResponse) list.get(0)).getMonth(), list.size(),
                        combinedItems, billMap, date);
            }
        }

    }

    /**
     * Compares business names in a new list with the current month's stored list, matching by name
     * only. New names missing from the stored list are flagged and go into removedBizs with their
     * value. Stored names missing from the new list go into addedBizs. With no stored notice both
     * lists stay empty.
     */
    private void compareBizItems(List curBizs, List addedBizs, List removedBizs) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        NoticeInfo bizRecord = dataStore.getMonthNotice(
                year, month, typeBiz, imsi);
        if (bizRecord != null) {
            JSONObject json = replyParser.parseBizList(bizRecord.getContent());
            if (json != null) {
                Map historyMap = new HashMap();
                JSONArray bizs = json.optJSONArray("bizs");
                if (bizs != null && bizs.length() > 0) {
                    for (int j = 0; j < bizs.length(); j++) {
                        try {
                            JSONObject biz = bizs.getJSONObject(j);
                            // Stored values are kept as strings; they are only passed on and never
                            // compared.
                            historyMap.put(biz.optString("name"), biz.optString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Map tmpMap = new HashMap();
                if (curBizs != null && curBizs.size() > 0) {
                    for (Object curBiz : curBizs) {
                        ResultHolder holder = (ResultHolder) curBiz;
                        String name = holder.getName();
                        if (name == null) continue;
                        tmpMap.put(name, holder.getValue() + "");
                        // Besides being listed, the holder's flag is set so the delivered item
                        // shows it differs from the stored list.
                        if (historyMap.get(name) == null) {
                            holder.setFlag(true);
                            Map item = new HashMap();
                            item.put(name, tmpMap.get(name));
                            removedBizs.add(item);
                        }
                    }
                }

                Iterator keys = historyMap.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object valueTmp = tmpMap.get(key);
                    if (valueTmp == null) {
                        Map item = new HashMap();
                        item.put(key, historyMap.get(key));
                        addedBizs.add(item);
                    }
                }
            }
        }
    }

    /**
     * Forwards base name, tariff name and tariff text from the parsed JSON; missing keys arrive as
     * empty strings from optString.
     */
    private void handleTariffInfo(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onBizUpdated(operatorName,
                        json.optString("baseName"),
                        json.optString("tariffName"),
                        json.optString("tariffInfo"),
                        date);
            }
        }
    }

    /**
     * Builds name/value pairs from "items" and sends them with the used amount and balance.
     * Missing numbers arrive as NaN from optDouble.
     */
    private void handleBalance(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            JSONArray dataArray = json.optJSONArray("items");
            if (dataArray != null && dataArray.length() > 0) {
                for (int k = 0; k < dataArray.length(); k++) {
                    try {
                        JSONObject item = dataArray.getJSONObject(k);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(item.optString("name"));
                        holder.setValue(item.optString("value"));
                        items.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onNetUsageUpdated(json.optDouble("use"), json.optDouble("balance"), items, date);
            }
        }
    }

    //当天已有缓存结果且未超过3小时时直接回调缓存内容
    private boolean wasCheckedRecently(int checkType, int year, int month, int day) {
        // No entry for the type means nothing to replay, and the caller goes on to a stored notice
        // or a query.
        String lastTime = (String) cachedResults.get(checkType);
        if (lastTime != null) {
            StringBuilder lastBuf = new StringBuilder();
            lastBuf.append(year).append(month).append(day);
            // Matching is by string prefix on year, month index and day concatenated without
            // padding.
            if (lastTime.startsWith(lastBuf.toString())) {
                // After splitting on "#x", the second part is the start millis and the third the
                // message. An unparsable time stays 0, which is far beyond three hours and so is
                // never replayed.
                String[] value = lastTime.split("#x");
                long beginTime = 0L;
                try {
                    beginTime = Long.parseLong(value[1].trim());
                } catch (Exception e) {}
                if ((System.currentTimeMillis() - beginTime) <= 3 * 60 * 60 * 1000L) {
                    String resultMsg = value[2];
                    try {
                        // The calling thread pauses 300 ms before the cached message is handed to
                        // listeners.
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyCallbacks(checkType, resultMsg);
                    // A replayed balance is also delivered as the call detail result.
                    if (checkType == typeBalance) {
                        notifyCallbacks(typeCallDetail, resultMsg);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles replies to the order in progress, looking only at the first task. Branches are
     * tested in order, so a body with both a confirmation prompt and a success phrase counts as a
     * confirmation. Synchronized with subscribeBiz.
     */
    private synchronized boolean handleOrderReply(String sender, String body, int smsIndex) {
        boolean handled = false;
        if (handleTasks != null && handleTasks.size() > 0) {
            Iterator iterator = handleTasks.iterator();
            if (iterator.hasNext()) {
                ContactInfo contactInfo = (ContactInfo) iterator.next();
                // "Already subscribed" ends the order with code 1 and success false.
                if ((body.indexOf("您已经订购了该业务，无需重复办理") != -1)) { //已经订购
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", body, 1, false, smsIndex);
                    handled = true;
                } else if (body.indexOf("您刚才发短信订购的是") != -1
                        || body.indexOf("您正申请") != -1) { //回复短信确认
                    String enabled = null;
                    // The confirmation prompt says which reply it wants, "0", "1" or "是", and that
                    // exact text is sent back to the sender. The task stays for the final result.
                    if (body.indexOf("回复0") != -1
                            || body.indexOf("回复“0”") != -1) {
                        enabled = "0";
                    } else if (body.indexOf("回复1") != -1
                            || body.indexOf("回复“1”") != -1) {
                        enabled = "1";
                    } else if (body.indexOf("回复是") != -1
                            || body.indexOf("回复“是”") != -1) {
                        enabled = "是";
                    }

                    if (enabled != null) {
                        SmsManager.getDefault().sendTextMessage(sender, null,
                                enabled, null, null);
                    } else {
                        iterator.remove();
                        finishTask(contactInfo, "办理结果", body, 3, false, smsIndex);
                    }
                    Log.d("CheckSmsShxImpl",
                            "业务办理确认回复： send cmd=" + enabled + ",sender=" + sender);
                    handled = true;
                } else if ((body.indexOf("您已于") != -1 && body.indexOf("订购了") != -1)
                        || body.indexOf("成功订购") != -1
                        || body.indexOf("成功开通") != -1
                        || body.indexOf("已开通") != -1) { //订购成功
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", body, 0, true, smsIndex);
                    // A successful add-on data package starts FlowTopUpThread.
                    if (contactInfo.getTitle() != null && contactInfo.getTitle().indexOf("加油包") != -1) {
                        new FlowTopUpThread(this).start();
                    }
                    handled = true;
                } else if (body.indexOf("办理失败") != -1
                        || body.indexOf("暂时不能申请该业务") != -1
                        || body.indexOf("无法办理") != -1
                        || body.indexOf("余额不足") != -1
                        || (body.indexOf("您已订购") != -1 && body.indexOf("请先退订后，再办理") != -1)) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", body, 3, false, smsIndex);
                    handled = true;
                } else if (body.indexOf("对不起，系统忙，") != -1) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", body, 3, false, smsIndex);
                    handled = true;
                } else if (matchesKeyword(body, contactInfo.getRegion())) {
                    iterator.remove();
                    finishTask(contactInfo, "办理结果", body, 0, true, smsIndex);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Handles unsubscribe results from senders starting with the service number or "10658". Each
     * task is tested against the same body. A matched result removes the task, ends the cancel
     * check, clears its timer and updates the record when the rank is positive.
     */
    private boolean handleCancelReply(String sender, String body, long timeValue, int errCode) {
        boolean handled = false;
        if (cancelTasks.size() > 0 && body != null && (sender.startsWith(serviceNumber) || sender.startsWith("10658"))) {
            for (Iterator iterator = cancelTasks.iterator(); iterator.hasNext(); ) {
                ContactInfo contactInfo = (ContactInfo) iterator.next();
                // A cancelled message sets status 0 and reports success.
                if (body.indexOf("已成功取消") != -1 || (body.indexOf("您已于") != -1 && body.indexOf("取消了") != -1)) {
                    iterator.remove();
                    checkStartTimes.delete(typeCancel);
                    cancelCheckTimes.remove(contactInfo.getTitle());
                    if (contactInfo.getRank() > 0)
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 0);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onCancelResult(contactInfo, "退订结果", body, true);
                        }
                    }
                    removeTask(timeValue, errCode);
                    handled = true;
                } else if (body.indexOf("申请取消") != -1) {
                    String cmd = null;
                    if (body.indexOf("回复0") != -1
                            || body.indexOf("回复“0”") != -1) {
                        cmd = "0";
                    } else if (body.indexOf("回复1") != -1
                            || body.indexOf("回复“1”") != -1) {
                        cmd = "1";
                    } else if (body.indexOf("回复是") != -1
                            || body.indexOf("回复“是”") != -1) {
                        cmd = "是";
                    }

                    if (cmd != null) {
                        SmsManager.getDefault().sendTextMessage(sender, null,
                                cmd, null, null);
                    } else {
                        iterator.remove();
                        checkStartTimes.delete(typeCancel);
                        cancelCheckTimes.remove(contactInfo.getTitle());
                        if (contactInfo.getRank() > 0)
                            dataStore.updateBusinessStatus(contactInfo.getRank(), 3);
                        if (resultListeners != null && resultListeners.size() > 0) {
                            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                                callback.onCancelResult(contactInfo, "退订结果", body, false);
                            }
                        }
                        removeTask(timeValue, errCode);
                    }

                    Log.d("CheckSmsShxImpl",
                            "业务办理确认回复： send cmd=" + cmd + ",sender=" + sender);
                    handled = true;
                } else if (body.indexOf("无需取消") != -1 && body.indexOf("取消失败") != -1) {
                    iterator.remove();
                    checkStartTimes.delete(typeCancel);
                    cancelCheckTimes.remove(contactInfo.getTitle());
                    if (contactInfo.getRank() > 0)
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 3);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onCancelResult(contactInfo, "退订失败", body, false);
                        }
                    }
                    removeTask(timeValue, errCode);
                    handled = true;
                } else if (body.indexOf("不可退订") != -1) {
                    iterator.remove();
                    checkStartTimes.delete(typeCancel);
                    cancelCheckTimes.remove(contactInfo.getTitle());
                    if (contactInfo.getRank() > 0)
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 3);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onCancelResult(contactInfo, "退订失败", body, false);
                        }
                    }
                    removeTask(timeValue, errCode);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Delivers one month's bill, starting with the total under a fixed name. A non-empty "errmsg"
     * is passed to onBalanceUpdated for the month bill type instead, and then no items are
     * delivered.
     */
    private void handleMonthBill(JSONObject json, Date date) {
        if (json != null
                && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            ResultHolder total = new ResultHolder();
            total.setName("月总消费");
            total.setValue(json.optDouble("total"));
            items.add(total);
            JSONArray dataArray = json.optJSONArray("items");
            if (dataArray != null && dataArray.length() > 0) {
                for (int k = 0; k < dataArray.length(); k++) {
                    try {
                        JSONObject item = dataArray.getJSONObject(k);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(item.optString("name"));
                        holder.setValue(item.optString("value"));
                        items.add(holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                String errMsg = json.optString("errmsg");
                if (errMsg != null && errMsg.length() != 0)
                    callback.onBalanceUpdated(typeMonthBill,
                            json.optString("errmsg"));
                else
                    callback.onCallDetailsUpdated(json.optInt("year_int"),
                            json.optInt("month_int"), items, date);
            }
        }
    }

    /**
     * Groups usage into up to four entries, "net", "wlan", "call" and "sms", each added only when
     * its totals are positive; net only needs positive use or remainder. Missing numbers read as
     * NaN or 0 and so leave a group out.
     */
    private void handleFlowDetail(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            Map usages = new HashMap();
            double netUse = json.optDouble("netUse");
            double netLave = json.optDouble("netLave");
            if (netUse > 0 || netLave > 0) {
                StatisticsItem net = new StatisticsItem();
                net.setName("数据流量");
                net.setUsed(netUse);
                net.setRemaining(netLave);
                JSONArray netList = json.optJSONArray("netList");
                if (netList != null && netList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < netList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(netList.getJSONObject(i).optString("name"));
                            item.setTotal(netList.getJSONObject(i).optDouble("netTotal"));
                            item.setUsed(netList.getJSONObject(i).optDouble("netUse"));
                            item.setRemaining(netList.getJSONObject(i).optDouble("netLave"));
                            item.setAttribute(netList.getJSONObject(i).optString("attr"));
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    net.setItems(items);
                }
                usages.put("net", net);
            }
            // WLAN, call and SMS figures are read as ints, so fractional values are truncated;
            // data figures stay double.
            int wlanTotal = json.optInt("wlanTotal");
            if (wlanTotal > 0) {
                StatisticsItem wlan = new StatisticsItem();
                wlan.setName(json.optString("wlanName"));
                wlan.setTotal(wlanTotal);
                wlan.setUsed(json.optInt("wlanUse"));
                wlan.setRemaining(json.optInt("wlanLave"));
                wlan.setUnit(json.optString("wlanUnit"));
                JSONArray wlanList = json.optJSONArray("wlanList");
                if (wlanList != null && wlanList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < wlanList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(wlanList.getJSONObject(i).optString("wlanName"));
                            item.setTotal(wlanList.getJSONObject(i).optInt("wlanTotal"));
                            item.setUsed(wlanList.getJSONObject(i).optInt("wlanUse"));
                            item.setRemaining(wlanList.getJSONObject(i).optInt("wlanLave"));
                            item.setUnit(wlanList.getJSONObject(i).optString("wlanUnit"));
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    wlan.setItems(items);
                }
                usages.put("wlan", wlan);
            }
            int callTotal = json.optInt("callTotal");
            if (callTotal > 0) {
                StatisticsItem call = new StatisticsItem();
                call.setName("总通话时长");
                call.setTotal(callTotal);
                call.setUsed(json.optInt("callUse"));
                call.setRemaining(json.optInt("callLave"));
                JSONArray callList = json.optJSONArray("callList");
                if (callList != null && callList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < callList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(callList.getJSONObject(i).optString("name"));
                            item.setTotal(callList.getJSONObject(i).optInt("callTotal"));
                            item.setUsed(callList.getJSONObject(i).optInt("callUse"));
                            item.setRemaining(callList.getJSONObject(i).optInt("callLave"));
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    call.setItems(items);
                }
                usages.put("call", call);
            }
            int smsTotal = json.optInt("smsTotal");
            if (smsTotal > 0) {
                StatisticsItem sms = new StatisticsItem();
                sms.setName("免费短信条数");
                sms.setTotal(smsTotal);
                sms.setUsed(json.optInt("smsUse"));
                sms.setRemaining(json.optInt("smsLave"));
                JSONArray smsList = json.optJSONArray("smsList");
                if (smsList != null && smsList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < smsList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(smsList.getJSONObject(i).optString("name"));
                            item.setTotal(smsList.getJSONObject(i).optInt("smsTotal"));
                            item.setUsed(smsList.getJSONObject(i).optInt("smsUse"));
                            item.setRemaining(smsList.getJSONObject(i).optInt("smsLave"));
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    sms.setItems(items);
                }
                usages.put("sms", sms);
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onIntegralUpdated(usages, date);
            }
        }
    }

    /**
     * Only the "score" number is delivered; the date is not passed on.
     */
    private void handleScore(JSONObject json, Date date) {
        int score = json.optInt("score");
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onMessageCountUpdated(score);
            }
        }
    }

    /**
     * Advances the optimize chain. type is removed from the pending set (or −1 removes nothing)
     * and the smallest pending type is queried with a 20 s maximum age and a 5-minute timeout.
     * Sync listeners are told which check is running. An empty set ends the run.
     */
    private void nextOptimizeStep(int type) {
        if (optimizing) {
            if (type != -1) {
                pendingOptimizeTypes.delete(type);
            }
            if (pendingOptimizeTypes.size() > 0) {
                // keyAt(0) is the smallest id, so the order is main package (0), call detail (2),
                // flow (4) and business list (5).
                int key = pendingOptimizeTypes.keyAt(0);
                switch (key) {
                    case typeMainPackage:
                        queryBaseInfo(20 * 1000L, 5 * 60 * 1000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener observer : (List<SyncListener>) syncListeners) {
                                observer.onMessage("检查基础信息");
                            }
                        }
                        break;
                    case typeBiz:
                        queryBizList(20 * 1000, 5 * 60 * 1000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener observer : (List<SyncListener>) syncListeners) {
                                observer.onMessage("检查在用业务");
                            }
                        }
                        break;
                    case typeFlow:
                        queryFreeUsage(20 * 1000, 5 * 60 * 1000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener observer : (List<SyncListener>) syncListeners) {
                                observer.onMessage("检查套餐余量");
                            }
                        }
                        break;
                    case typeCallDetail:
                        queryBill(20 * 1000, 5 * 60 * 1000);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener observer : (List<SyncListener>) syncListeners) {
                                observer.onMessage("检查本月消费");
                            }
                        }
                        break;
                }
            } else {
                if (syncListeners != null && syncListeners.size() > 0) {
                    for (SyncListener observer : (List<SyncListener>) syncListeners) {
                        observer.onComplete();
                    }
                }
                // With an apiClient, OptimizeThread15 takes over after completion; without one,
                // sync listeners receive failure code 1.
                if (apiClient != null) {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener observer : (List<SyncListener>) syncListeners) {
                            observer.onMessage("正在优化..");
                        }
                    }
                    new OptimizeThread15(this).start();
                } else {
                    if (syncListeners != null && syncListeners.size() > 0) {
                        for (SyncListener observer : (List<SyncListener>) syncListeners) {
                            observer.onFailure(1, "系统错误，无法优化!");
                        }
                    }
                }
                // Cleared on both paths, so handleSms stops advancing the chain until
                // startOptimize seeds it again.
                optimizing = false;
            }
        }
    }

    /**
     * True when msg contains any keyword from the list. Full-width commas are turned into ASCII
     * commas first, so a list separated by either kind of comma splits into its parts. Empty parts
     * are skipped and a null list gives false.
     */
    private boolean matchesKeyword(String msg, String keywords) {
        boolean matched = false;
        if (keywords != null) {
            keywords = keywords.replace("，", ",");
            String[] keywordArray = keywords.split(",");
            for (String keyword : keywordArray) {
                if (keyword.length() > 0 && msg.indexOf(keyword) != -1) {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }


    /**
     * Handles replies to the exchange in progress, looking only at the first item. A failure
     * removes it and marks the record 1, as does the "we have accepted" notice; a success phrase
     * marks it 0. Every ending removes the item's name and destination from the time maps.
     */
    private boolean handleExchangeReply(final String sender, final String body, final long timeValue, int errCode) {
        if (exchangeTasks.size() > 0) {
            Iterator iterator = exchangeTasks.iterator();
            if (iterator.hasNext()) {
                PagedItem pagedItem = (PagedItem) iterator.next();
                if (body.indexOf("兑换不成功") != -1
                        || body.indexOf("兑换编码对应的礼品已经下线") != -1
                        || (body.indexOf("所需的基础功能") != -1 && body.indexOf("导致您无法兑换") != -1)
                        || (body.indexOf("您兑换的") != -1 && body.indexOf("月末不接受兑换") != -1)
                        || (body.indexOf("您本月已兑换") != -1 && body.indexOf("下月再进行兑换") != -1)) { //兑换失败
                    exchangeTimes.remove(pagedItem.getName());
                    exchangeSenders.remove(pagedItem.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsConfirmed("兑换结果", body, false);
                        }
                    }
                    iterator.remove();
                    checkStartTimes.delete(typeExchange);
                    if (pagedItem.getRecordId() > 0)
                        dataStore.updateExchangeStatus(pagedItem.getRecordId(), 1);
                    removeTask(timeValue, errCode);
                    return true;
                } else if (body.indexOf("回复任意内容确认兑换") != -1) {
                    checkStartTimes.delete(typeExchange);
                    removeTask(timeValue, errCode);
                    sendSmsWithTask(sender, "是", typeExchange, null, new RedeemGiftTimeout(this, typeExchange, pagedItem), 5 * 60 * 1000);
                    return true;
                } else if (body.indexOf("我们已受理") != -1) { //兑换成功提示
                    exchangeTimes.remove(pagedItem.getName());
                    exchangeSenders.remove(pagedItem.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsConfirmed("兑换结果", body, true);
                        }
                    }

                    iterator.remove();
                    checkStartTimes.delete(typeExchange);
                    if (pagedItem.getRecordId() > 0)
                        dataStore.updateExchangeStatus(pagedItem.getRecordId(), 1);
                    removeTask(timeValue, errCode);
                    return true;
                } else if (body.indexOf("受理成功") != -1
                        || body.indexOf("您已成功通过短信兑换") != -1
                        || body.indexOf("兑换成功") != -1) { //受理成功提示
                    exchangeTimes.remove(pagedItem.getName());
                    exchangeSenders.remove(pagedItem.getSmsNumber());
                    iterator.remove();
                    checkStartTimes.delete(typeExchange);
                    if (pagedItem.getRecordId() > 0)
                        dataStore.updateExchangeStatus(pagedItem.getRecordId(), 0);
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsConfirmed("兑换结果", body, true);
                        }
                    }
                    removeTask(timeValue, errCode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the call charge items, each with its own nested "items" as sub-entries, and sends
     * them with the parsed total.
     */
    private void handleItemsTotal(JSONObject json, Date date) {
        if (json != null && resultListeners != null && resultListeners.size() > 0) {
            List items = new ArrayList();
            JSONArray dataArray = json.optJSONArray("items");
            if (dataArray != null && dataArray.length() > 0) {
                for (int k = 0; k < dataArray.length(); k++) {
                    try {
                        JSONObject item = dataArray.getJSONObject(k);
                        ResultHolder holder = new ResultHolder();
                        holder.setName(item.optString("name"));
                        holder.setValue(item.optString("value"));
                        items.add(holder);
                        JSONArray array = item.optJSONArray("items");
                        if (array != null && array.length() > 0) {
                            List subItems = new ArrayList();
                            for (int l = 0; l < array.length(); l++) {
                                JSONObject subItem = array.optJSONObject(l);
                                if (subItem != null) {
                                    ResultHolder subHolder = new ResultHolder();
                                    subHolder.setName(subItem.optString("name"));
                                    subHolder.setValue(subItem.optString("value"));
                                    subItems.add(subHolder);
                                }
                            }
                            holder.setItems(subItems);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onAccountUpdated(json.optDouble("total"),
                        items, date);
            }
        }
    }

    /**
     * Reduces the stored usage text to MB figures. "total" is use plus remainder minus the quotas
     * of night and TD sub-items. For example, use 80 and remainder 120 give 200; night (quota 50,
     * use 10) and TD (quota 30, use 5) bring it to 120, with "use" 80, "useNight" 10 and "useTd"
     * 5.
     */
    private Map parseFlowUsage(String json) {
        double fractal = 0;
        double total = 0;
        double totalTd = 0;
        Map result = new HashMap();
        double elapsed = 0;
        double elapsed2 = 0;
        double elapsed3 = 0;
        JSONObject json2 = replyParser.parseDataUsage(json);
        if (json2 != null) {
            elapsed += json2.optDouble("netUse");
            total = elapsed + json2.optDouble("netLave");
            JSONArray netList = json2.optJSONArray("netList");
            if (netList != null && netList.length() > 0) {
                for (int i = 0; i < netList.length(); i++) {
                    JSONObject item = netList.optJSONObject(i);
                    String attr = item.optString("attr");
                    if (attr != null) {
                        if (attr.equals("night") || attr.equals("td")) {
                            if (attr.equals("night")) {
                                elapsed2 += item.optDouble("netUse");
                                fractal += item.optDouble("netTotal");
                            } else if (attr.equals("td")) {
                                elapsed3 += item.optDouble("netUse");
                                totalTd += item.optDouble("netTotal");
                            }
                            total -= item.optDouble("netTotal");
                        }
                    }
                }
            }
            // "use" is written only when the text parses; the other keys are always present and
            // default to 0.
            result.put("use", elapsed);
        }

        result.put("total", total);
        result.put("totalTd", totalTd);
        result.put("totalNight", fractal);
        result.put("useTd", elapsed3);
        result.put("useNight", elapsed2);
        return result;
    }

    /**
     * True when the sender starts with any key of senderPrefixes, that is, the description or
     * website of the order in progress.
     */
    private boolean isSenderPrefix(String sender) {
        boolean found = false;
        Iterator iterator = senderPrefixes.keySet().iterator();
        while (iterator.hasNext()) {
            if (sender.startsWith((String) iterator.next())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Entry point for incoming SMS. Only senders passing the gate are examined, and the first
     * branch whose running check and phrase both match handles the body. Parsed replies are saved,
     * delivered and clear their check; exceptions clear the check and are reported. Unrecognized
     * replies from the service or exchange numbers are forwarded when a command went out within
     * three minutes.
     */
    @Override
    public boolean handleSms(String sender, String body, int id) {
        long beginTime = 0;
        boolean handled = false;
        NoticeInfo noticeInfo = new NoticeInfo();
        noticeInfo.setContent(body);
        noticeInfo.setReceiveTime(new Date());
        // Same gate as getPendingChecks: a running check plus a service or exchange sender, or a
        // sender matching the order prefixes.
        if ((checkStartTimes.size() > 0 && (sender.startsWith(serviceNumber) || isExchangeSender(sender)))
                || isSenderPrefix(sender)) {
            Log.e(MainActivity.TAG, "smsNumber=" + sender + ",smsBody=" + body);
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // get with −1 as default means "no check running". Bill-like text goes here first, and
            // the month bill check takes precedence over call detail.
            if ((((Long) checkStartTimes.get(typeCallDetail, -1L)).longValue() != -1L
                    || ((Long) checkStartTimes.get(typeMonthBill, -1L)).longValue() != -1L)
                    && (body.indexOf("您该账期话费") != -1
                    || body.indexOf("您消费") != -1)) {
                if (((Long) checkStartTimes.get(typeMonthBill, -1L)).longValue()
                        != -1L) {
                    beginTime = (Long) checkStartTimes.get(typeMonthBill, -1L);
                    // The timeout task is released before parsing, so it cannot fire even if
                    // parsing fails and the check stays open.
                    removeTask(beginTime, id);
                    try {
                        ApiResponse response = (ApiResponse) pendingPayloads.get(typeMonthBill);
                        JSONObject json;
                        if (response != null) {
                            // The payload holds the requested year and zero-based month; the
                            // parser receives month + 1.
                            json = replyParser.buildMonthQuery(body,
                                    response.getYear(), response.getMonth() + 1);
                            if (json != null) {
                                // Saved with day 0, the month notice that queryMonthBill later
                                // reads.
                                dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2,
                                        response.getYear(), response.getMonth(), 0, typeMonthBill, body);
                                handleMonthBill(json, new Date());
                                handled = true;

                                checkStartTimes.delete(typeMonthBill);
                                pendingPayloads.delete(typeMonthBill);

                                // Counts entries that already held a bill and gives this bill to
                                // the entry for the same month. At most one other entry's pending
                                // command is sent per reply. The list is passed to handleBillList
                                // when the count equals its size.
                                if (cachedBillLists.size() > 0) {
                                    int finished = 0;
                                    int busy = 0;
                                    List billResponses = (List) cachedBillLists.valueAt(0);
                                    for (Object res : billResponses) {
                                        ApiResponse tmp = (ApiResponse) res;
                                        if (tmp.getBill() != null) {
                                            finished++;
                                            continue;
                                        }
                                        if (tmp.getYear() == response.getYear()
                                                && tmp.getMonth() == response.getMonth()) {
                                            tmp.setBill(json);
                                            tmp.setPendingCommand(null);
                                        } else if (tmp.getPendingCommand() != null && busy == 0) {
                                            sendSms(serviceNumber,
                                                    tmp.getPendingCommand(), typeMonthBill, tmp, 5 * 60 * 1000);
                                            busy++;
                                        }
                                    }
                                    if (finished == billResponses.size())
                                        handleBillList(billResponses, new Date());
                                }
                                // Dropping the cached result keeps wasCheckedRecently from
                                // replaying older text after a fresh bill.
                                cachedResults.remove(typeMonthBill);
                            }
                        } else
                            checkStartTimes.delete(typeMonthBill);
                    } catch (Exception err) {
                        checkStartTimes.delete(typeMonthBill);
                        ApiResponse tmp = (ApiResponse) pendingPayloads
                                .get(typeMonthBill);
                        if (tmp != null)
                            reportError(err.fillInStackTrace(), typeMonthBill,
                                    beginTime, new Date().getTime(), body,
                                    tmp.getYear(), tmp.getMonth() + 1);
                    }
                }

                // Call detail is tried only when the month bill did not take the body; on success
                // the optimize chain advances.
                if (!handled) { //话费详单
                    if (((Long) checkStartTimes.get(typeCallDetail, -1L)).longValue() != -1L) {
                        beginTime = (Long) checkStartTimes.get(typeCallDetail, -1L);
                        removeTask(beginTime, id);
                        try {
                            JSONObject json = replyParser.parseCallCharges(body);
                            if (json != null) {
                                dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2, year, month,
                                        day, typeCallDetail, body);
                                handleItemsTotal(json, new Date());
                                handled = true;
                                checkStartTimes.delete(typeCallDetail);
                                if (optimizing)
                                    nextOptimizeStep(typeCallDetail);
                                cachedResults.remove(typeCallDetail);
                            }
                        } catch (Exception err) {
                            checkStartTimes.delete(typeCallDetail);
                            reportError(err.fillInStackTrace(), typeCallDetail, beginTime, new Date().getTime(), body);
                        }
                    }
                }
            } else if (((Long) checkStartTimes.get(typeBalance, -1L)).longValue() != -1L
                    && (body.indexOf("您的预存款余额") != -1 || body.indexOf("您的话费余额") != -1)) {
                beginTime = ((Long) checkStartTimes.get(typeBalance, -1L)).longValue();
                removeTask(beginTime, id);
                try {
                    JSONObject json = replyParser.parseBalance(body);
                    if (json != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2, year, month,
                                day, typeBalance, body);
                        handled = true;
                        checkStartTimes.delete(typeBalance);
                        cachedResults.remove(typeBalance);
                        handleBalance(json, new Date());
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(typeBalance);
                    reportError(e.fillInStackTrace(), typeBalance, beginTime, new Date().getTime(), body);
                }
            } else if (((Long) checkStartTimes.get(typeMainPackage, -1L)).longValue() != -1L
                    && (body.indexOf("您的主套餐为:") != -1)) {
                beginTime = ((Long) checkStartTimes.get(
                        typeMainPackage, -1L)).longValue();
                removeTask(beginTime, id);
                try {
                    JSONObject json = replyParser.parseTariff(body);
                    if (json != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2, year, month,
                                day, typeMainPackage, body);
                        handleTariffInfo(json, new Date());
                        handled = true;
                        checkStartTimes.delete(typeMainPackage);
                        if (optimizing) {
                            nextOptimizeStep(typeMainPackage);
                        }
                    }
                } catch (Exception err) {
                    checkStartTimes.delete(typeMainPackage);
                    reportError(err.fillInStackTrace(), typeMainPackage, beginTime, new Date().getTime(), body);
                }
            } else if (((Long) checkStartTimes.get(typeBiz, -1L)).longValue() != -1L
                    && (body.indexOf("除套餐内包含的业务外,您正在使用的业务有:") != -1
                    || body.indexOf("除套餐外您没有订购任何业务") != -1)) {
                beginTime = ((Long) checkStartTimes.get(typeBiz, -1L)).longValue();
                removeTask(beginTime, id);
                try {
                    JSONObject json = replyParser.parseBizList(body);
                    if (json != null) {
                        handleBizList(sender, json, new Date());
                        dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2, year, month,
                                day, typeBiz, body);
                        handled = true;
                        checkStartTimes.delete(typeBiz);
                        if (optimizing) {
                            nextOptimizeStep(typeBiz);
                        }
                    }
                } catch (Exception err) {
                    checkStartTimes.delete(typeBiz);
                    reportError(err.fillInStackTrace(), typeBiz, beginTime, new Date().getTime(), body);
                }
            } else if (((Long) checkStartTimes.get(typeFlow, -1L)).longValue() != -1L
                    && ((body.indexOf("总计：") != -1
                    && body.indexOf("使用：") != -1 && body.indexOf("剩余：") != -1)
                    || body.indexOf("您当前没有可以查询的套餐分钟数信息") != -1)) {
                beginTime = ((Long) checkStartTimes.get(typeFlow, -1L)).longValue();
                removeTask(beginTime, id);
                try {
                    JSONObject json = replyParser.parseDataUsage(body);
                    if (json != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2, year, month,
                                day, typeFlow, body);
                        handleFlowDetail(json, new Date());
                        handled = true;
                        checkStartTimes.delete(typeFlow);
                        if (optimizing) {
                            nextOptimizeStep(typeFlow);
                        }
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(typeFlow);
                    reportError(e.fillInStackTrace(), typeFlow, beginTime, new Date().getTime(), body);
                }
            } else if (((Long) checkStartTimes.get(typeScore, -1L)).longValue() != -1L
                    && (body.indexOf("总积分为：") != -1
                    || body.indexOf("当前可兑换积分：") != -1)) {
                beginTime = ((Long) checkStartTimes.get(typeScore, -1L)).longValue();
                removeTask(beginTime, id);
                try {
                    JSONObject json = replyParser.parseScore(body);
                    if (json != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, operatorCode2, year, month, day,
                                typeScore, body);
                        handleScore(json, new Date());
                        handled = true;
                        checkStartTimes.delete(typeScore);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(typeScore);
                    reportError(e.fillInStackTrace(), typeScore, beginTime, new Date().getTime(), body);
                }
            } else if (((Long) checkStartTimes.get(typeCancel, -1L)).longValue() != -1L
                    && (cancelTasks.size() > 0)) {
                beginTime = (Long) checkStartTimes.get(typeCancel, -1L);
                handled = handleCancelReply(sender, body, beginTime, id);
            } else if ((((Long) checkStartTimes.get(typeExchange, -1L)).longValue()
                    != -1L && exchangeTasks.size() > 0)
                    && isExchangeSender(sender)) {
                beginTime = ((Long) checkStartTimes.get(
                        typeExchange, -1L)).longValue();
                handled = handleExchangeReply(sender, body, beginTime, id);
            } else if ((((Long) checkStartTimes.get(typeChangePlan, -1L)).longValue()
                    != -1L && changePlanTasks.size() > 0)) {
                beginTime = ((Long) checkStartTimes.get(typeChangePlan, -1L)).longValue();
                handled = handleChangePlanReply(sender, body, beginTime, id);
            } else if (bizTaskTimes.size() > 0 && isSenderPrefix(sender)) {
                handled = handleOrderReply(sender, body, id);
            }
        }

        //未识别的回复：最近发送过指令时交给回调处理
        if (!handled &&
                (sender.startsWith(serviceNumber) || isExchangeSender(sender))) {
            long timeValue = 0;
            // Takes the latest send time over all types.
            for (int i = 0; i < sentTimes.size(); i++) {
                Long tmp = (Long) sentTimes.valueAt(i);
                if (tmp != null && tmp > timeValue) {
                    timeValue = tmp;
                }
            }

            // If the latest send was less than 180000 ms ago, the body and the pending checks go
            // to onSmsRecordsLoaded. It counts as handled even when no listener is registered.
            if (timeValue != 0 && (System.currentTimeMillis() - timeValue)
                    < (3 * 60 * 1000L)) {
                List results = getPendingChecks(sender, body);
                if (results != null && results.size() > 0
                        && resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener result : (List<ResultListener>) resultListeners) {
                        result.onSmsRecordsLoaded(sender, body, results);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * True when the sender starts with any destination number of an exchange in progress.
     */
    private boolean isExchangeSender(String sender) {
        boolean found = false;
        for (Object key : exchangeSenders.keySet()) {
            String tmp = (String) key;
            if (sender.startsWith(tmp)) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Drops an order older than 360000 ms (6 minutes), clears its start time and prefixes and
     * marks its record 4. It then returns true, after a busy notice, if an order is still running.
     * The key is rebuilt the same way subscribeBiz builds it.
     */
    @Override
    public boolean checkPendingBiz(String smsBody, String maxCount, String freeNumber) {
        boolean send = false;

        for (int i = 0; i < handleTasks.size(); i++) {
            ContactInfo contactInfo = (ContactInfo) handleTasks.get(i);
            if (contactInfo == null) continue;
            StringBuffer key = new StringBuffer(contactInfo.getUrl());
            key.append("_").append(contactInfo.getDescription()).append("_")
                    .append(contactInfo.getTitle());
            Long curTime = (Long) bizTaskTimes.get(key.toString());
            if ((System.currentTimeMillis() - curTime) > 360000L) {
                handleTasks.remove(i);
                bizTaskTimes.remove(key.toString());
                senderPrefixes.remove(contactInfo.getDescription());
                senderPrefixes.remove(contactInfo.getWebsite());
                if (contactInfo.getRank() > 0) {
                    dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
                }
            }
        }

        if (handleTasks.size() > 0) {
            ContactInfo contactInfo = (ContactInfo) handleTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onOrderResult(contactInfo, "温馨提示", "同一时刻只能办理一个业务，"
                            + "正在办理的是： " + contactInfo.getTitle()
                            + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            send = true;
        }
        return send;
    }
}

/*
 * Runs account queries and service transactions for one regional operator over SMS. Each query
 * sends a request code to serviceNumber and records a pending entry per query type in the
 * inherited checkStartTimes. handleSms then matches the reply by sender prefix and body phrases.
 * Matched replies go through BillParser7, are saved through dataStore as the current month's
 * notice, and are pushed to each ResultListener; later query calls reuse saved notices under
 * per-method age rules. Subscribe, unsubscribe, tariff change and points exchange each admit one
 * task at a time, kept in a list plus timestamp maps that the reply handlers, the check-pending
 * methods and dropRequest clear. startOptimize chains four queries in ascending type order through
 * continueOptimize and ends by starting OptimizeThread.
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
import java.util.Collection;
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

/**
 * Relies on state inherited from BaseSmsChecker, including checkStartTimes, pendingPayloads,
 * sentTimes, pendingMap, timer, dataStore and the listener lists. Every map and list declared
 * below is created in initFields, so nothing here works before the constructor has finished.
 */
public class SmsCheckProvider extends BaseSmsChecker {

    /**
     * Region code written with every notice saved in handleSms and copied into each TaskRecord
     * from getDiffRecords; getProvinceCode returns an equal literal of its own, so changing one
     * does not change the other.
     */
    private final String provinceCode5 = "hlj"; // 省份编码
    /**
     * Default destination for query codes, subscribe mode 0 orders and unsubscribe list queries,
     * and also a sender prefix: handleSms, handleUnsubscribeSms and getPendingChecks accept
     * replies whose number starts with it. changePackage has a parameter of the same name that
     * hides this field inside that method.
     */
    private final String serviceNumber = "10086";// 短信营业厅号码
    private final String provinceName = "黑龙江移动"; // 运营商名称

    /**
     * These values are the keys of checkStartTimes, serviceCodes, pendingPayloads,
     * pendingOpenResults and optimizeSteps, so every type must keep a distinct number; reusing a
     * value would make two queries share one pending check.
     */
    public final int TYPE_MAIN_PACKAGE = 0;
    public final int TYPE_DATA_PACKAGE = 11;
    public final int TYPE_UNBILLED_FEE = 1;
    public final int TYPE_MONTH_CONSUMPTION = 2;
    public final int TYPE_MONTH_BILL = 3;
    public final int TYPE_NET_USAGE = 4;
    public final int TYPE_BIZ_QUERY = 5; // 包月业务查询.
    public final int TYPE_SCORE = 6;
    public final int TYPE_UNSUBSCRIBE = 7;
    public final int TYPE_EXCHANGE = 8;
    public final int TYPE_BIZ_SUBSCRIBE = 9;
    public final int TYPE_TARIFF_CHANGE = 10;

    /**
     * Turns reply text and cached notice content into JSONObjects; the same parse methods serve
     * live replies and cache reads, so keys read here such as bizs, items and netList must come
     * out the same on both paths.
     */
    private BillParser7 parser = null;
    /**
     * Maps a query type to the text sent for it, filled in initFields. TYPE_UNSUBSCRIBE,
     * TYPE_EXCHANGE, TYPE_BIZ_SUBSCRIBE and TYPE_TARIFF_CHANGE have no entry; their texts come
     * from callers or from the replies themselves.
     */
    private SparseArray serviceCodes;

    /**
     * Both are keyed by unsubscribe task title. cancelRequestTimes holds when the in-use list
     * query went out; handleBizList moves the title to cancelConfirmTimes when it sends the list
     * index. checkPendingUnsubscribe expires the first after 660000 ms and the second after 360000
     * ms.
     */
    Map<String, Long> cancelRequestTimes, cancelConfirmTimes;
    /**
     * exchangeTimes is keyed by item name and exchangeTargetTimes by destination number, whose
     * keys double as accepted sender prefixes in startsWithExchangeKey. bizTaskTimes is keyed by
     * url_description_title; its value is also the pendingMap key of the subscribe timeout task,
     * which is how removeBizTask finds it.
     */
    Map<String, Long> exchangeTimes, exchangeTargetTimes, bizTaskTimes;
    /**
     * Sender prefixes for subscribe replies; finishTask and the subscribe timeouts clear them.
     */
    private Map<String, Long> bizKeyTimes;
    /**
     * changePackage adds only when this list is empty, so it holds one change at a time;
     * tariffChangeTimes is keyed by the same title and drives the 660000 ms expiry in
     * checkPendingPackageChange.
     */
    List<RecordInfo> tariffChanges;
    Map<String, Long> tariffChangeTimes;
    /**
     * Batches of month-bill requests. handleSms works only on the batch at valueAt(0), and
     * handleBillList deletes a batch by a key joined from the first bill's year, 0-based month and
     * the batch size.
     */
    private SparseArray<List<ApiResponse>> pendingMonthBills;
    /**
     * Steps still to run, each stored with key and value equal to its type; continueOptimize
     * deletes finished types and reads keyAt(0), which in a SparseIntArray is the lowest remaining
     * key.
     */
    SparseIntArray optimizeSteps;
    boolean optimizing;
    /**
     * Per query type, the last billing-in-progress reply, saved as year, month and day digits,
     * then #x, the receive time in ms, #x and the body; hasRecentPendingResult replays it for up
     * to 180 minutes.
     */
    private SparseArray<String> pendingOpenResults;
    // 正在办理的订购与退订任务
    List<ContactInfo> subscribeTasks = null, unsubscribeTasks = null;
    /**
     * exchangeIntegral adds only when this list is empty, and handleExchangeSms inspects only the
     * first element.
     */
    List<PagedItem> exchangeTasks;
    /**
     * Array order does not matter: startOptimize copies these into optimizeSteps, which always
     * runs them by ascending type.
     */
    private int[] optimizeTypes = {TYPE_MAIN_PACKAGE, TYPE_MONTH_CONSUMPTION, TYPE_NET_USAGE, TYPE_BIZ_QUERY};
    /**
     * Scheduled by startOptimize and replaced on each call.
     */
    private TimerTask checkTimer = null;

    /**
     * The parser is created before initFields so that every field exists before any query or SMS
     * handler can be called on this instance.
     */
    public SmsCheckProvider(Context context) {
        super(context);
        parser = new BillParser7();
        initFields();
    }

    /**
     * Returns 0, 1 or 2. number must not be null when numberCityId ≤ 0. For example, numberCityId 0
     * with "12580" gives 1, and a number starting "0" gives 2.
     */
    @Override
    public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
        int result = 1;
        if (numberCityId <= 0) {
            if (number.startsWith("0")) {
                result = 2;
            } else if (number.length() == 7 || number.equals("12580")) {
                result = 1;
            } else {
                result = 0;
            }
        } else if (numberCityId != userCityId) {
            // A known number city that differs from the user's city gives 2; a matching known city
            // keeps the default 1. For example numberCityId 12 with userCityId 12 returns 1, and
            // with userCityId 15 returns 2.
            result = 2;
        }
        return result;
    }

    /**
     * Returns a literal equal to provinceCode5 instead of reading the field.
     */
    @Override
    public String getProvinceCode() {
        return "hlj";
    }

    // 将部分查询的错误短信转换为提示文本.
    @Override
    public String normalizeError(int queryType, int provinceId, String errorMsg) {
        // Only query types 1, 5 and 6 with provinceId 0 are rewritten: type 1 maps two source
        // phrases, 5 and 6 map one. Any other type, any other provinceId and a null errorMsg come
        // back unchanged.
        switch (queryType) {
            case 1:
                if (provinceId == 0 && errorMsg != null) {
                    if (errorMsg.indexOf("很抱歉，目前系统正在出帐") != -1) {
                        errorMsg = "已用话费及余额\n正进行月初出帐";
                    } else if (errorMsg.indexOf("检查不到您的sim卡,") != -1) {
                        errorMsg = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case 5:
                if (provinceId == 0 && errorMsg != null) {
                    if (errorMsg.indexOf("检查不到您的sim卡,") != -1) {
                        errorMsg = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            case 6:
                if (provinceId == 0 && errorMsg != null) {
                    if (errorMsg.indexOf("检查不到您的sim卡,") != -1) {
                        errorMsg = "检查不到您的sim卡\n无法执行操作!";
                    }
                }
                break;
            default:
                break;
        }
        return errorMsg;
    }

    /**
     * Returns false only when a queued tariff change, subscription or unsubscribe task is failed
     * here: listeners get a failure text, the first task is dropped and its check and payload are
     * removed. Every other case returns true, and types outside these three are forwarded to
     * super.notifyCallbacks with pm as the text.
     */
    public boolean shouldHandle(int msgType, String pm) {
        boolean canceled = true;
        // -1 means no pending check for msgType, and then no queued task is failed even if one
        // exists.
        long checkTime = (Long) checkStartTimes.get(msgType, -1L);
        if (msgType == TYPE_TARIFF_CHANGE) {
            if (tariffChanges.size() > 0) {
                RecordInfo record = tariffChanges.get(0);
                if (checkTime != -1) {
                    notifyCallbacks(msgType, "更换资费套餐失败," + "更换资费套餐：" + record.getTitle() + " 失败，请您稍后再试!");
                    checkStartTimes.remove(msgType);
                    pendingPayloads.remove(msgType);
                    tariffChangeTimes.remove(record.getTitle());
                    tariffChanges.remove(record);
                    dataStore.updatePackageChangeStatus(record.getRecordId(), 3);
                    canceled = false;
                }
            }
            // The tariff check is cleared even when no task was queued, so a later reply is no
            // longer routed to handleTariffChangeSms.
            checkStartTimes.delete(msgType);
        } else if (msgType == TYPE_BIZ_SUBSCRIBE) {
            if (subscribeTasks.size() > 0) {
                ContactInfo contactInfo = subscribeTasks.get(0);
                if (checkTime != -1) {
                    notifyCallbacks(msgType, "更换资费套餐失败," + "更换资费套餐：" + contactInfo.getTitle() + " 失败，请您稍后再试!");
                    bizTaskTimes.remove(contactInfo.getTitle());
                    checkStartTimes.remove(msgType);
                    pendingPayloads.remove(msgType);
                    // Rebuilds the same url_description_title key that subscribeBiz stored, so the
                    // composite bizTaskTimes entry is removed together with the task.
                    StringBuffer bizKey = new StringBuffer(contactInfo.getUrl());
                    bizKey.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
                    bizTaskTimes.remove(bizKey.toString());
                    subscribeTasks.remove(contactInfo);
                    canceled = false;
                }
            }
            // These run whether or not a task was failed, so the subscribe type never keeps a
            // pending check or payload after this call.
            checkStartTimes.remove(msgType);
            pendingPayloads.remove(msgType);
            checkStartTimes.delete(TYPE_BIZ_SUBSCRIBE);
        } else if (msgType == TYPE_UNSUBSCRIBE) {
            // 退订超时处理.
            if (unsubscribeTasks.size() > 0) {
                ContactInfo contactInfo = unsubscribeTasks.get(0);
                if (checkTime != -1) {
                    notifyCallbacks(msgType, "退订业务超时," + "业务：" + contactInfo.getTitle() + " 退订不成功，请您稍后再试!");
                    checkStartTimes.remove(msgType);
                    pendingPayloads.remove(msgType);
                    cancelRequestTimes.remove(contactInfo.getTitle());
                    unsubscribeTasks.remove(contactInfo);
                    canceled = false;
                }
            }
        } else {
            // For other types no task list is touched; the message goes straight to the base
            // notification with pm as its text.
            super.notifyCallbacks(msgType, pm);
        }
        return canceled;
    }

    /**
     * Shared end of every subscribe outcome in handleSubscribeSms: status is written to the
     * business record (that caller passes 0 for success, 1 for already opened and 3 for failure),
     * succ is passed to listeners and type goes on to removeBizTask. A null contactInfo does
     * nothing at all.
     */
    public void finishTask(ContactInfo contactInfo, String check, String pm, int status, boolean succ, int type) {
        // 移除订购任务并通知办理结果
        if (contactInfo != null) {
            StringBuffer bizKey = new StringBuffer(contactInfo.getUrl());
            bizKey.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
            String key = bizKey.toString();
            Log.d("CheckSmsHljImpl", "removeTaskAndBizMap,key=" + key);
            // Must run before bizTaskTimes.remove, because removeBizTask reads the stored send
            // time to find and cancel the timeout task in pendingMap.
            removeBizTask(key, type);
            bizTaskTimes.remove(key);
            // Clears every sender prefix, not just this task's, so afterwards startsWithBizKey
            // matches nothing and replies from those numbers no longer pass handleSms' subscribe
            // gate.
            bizKeyTimes.clear();
            // getRank holds the record id returned by insertBusinessRecord in subscribeBiz; 0 or
            // below means no record, so no status is written and no submit thread starts.
            if (contactInfo.getRank() > 0) {
                dataStore.updateBusinessStatus(contactInfo.getRank(), status);
                if (contactInfo.getDuration() > 0) {
                    new BusinessSubmitThread2(this, contactInfo, status).start();
                }
            }
            // Each listener gets check as the dialog title and pm, the reply body, as the text,
            // together with succ.
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onOrderResult(contactInfo, check, pm, succ);
                }
            }
        }
    }

    /**
     * Only one subscription runs at a time. A request made while subscribeTasks holds a task only
     * gets a busy notice naming the running one. delayed is the time in ms before
     * BusinessTimeoutTask runs with the tip text.
     */
    @Override
    public synchronized void subscribeBiz(final ContactInfo contactInfo, final String defaultNumber, long delayed) {
        String msg;
        Log.e("CheckSmsHljImpl", contactInfo.getTitle() + "," + contactInfo.getUrl() + "," + contactInfo.getDescription() + "," + contactInfo.getLevel());
        // The empty check together with synchronized keeps subscriptions strictly one at a time;
        // handleSubscribeSms shares this object's monitor, so a reply cannot be processed while
        // this setup is half done.
        if (subscribeTasks.size() == 0) {
            subscribeTasks.add(contactInfo);
            // The key is url, description and title joined by underscores; finishTask,
            // checkPendingBiz and shouldHandle rebuild it the same way, so all of them must change
            // together.
            StringBuffer bizKey = new StringBuffer(contactInfo.getUrl());
            bizKey.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
            long now = System.currentTimeMillis();
            String key = bizKey.toString();
            bizTaskTimes.put(bizKey.toString(), now);
            // Description and, when present, website become accepted sender prefixes; handleSms
            // admits a reply on these alone, even when no query check is pending.
            bizKeyTimes.put(contactInfo.getDescription(), now);
            if (contactInfo.getWebsite() != null && contactInfo.getWebsite().length() > 0) {
                bizKeyTimes.put(contactInfo.getWebsite(), now);
            }
            StringBuilder tip = new StringBuilder();
            // Status 1 with a non-empty phone chooses the timeout text naming that number; every
            // other case gets the general retry text. The tip is only handed to
            // BusinessTimeoutTask here, not shown.
            if (contactInfo.getStatus() == 1 && contactInfo.getPhone() != null && contactInfo.getPhone().length() > 0) {
                tip.append("尊敬的").append(contactInfo.getPhone()).append("客户，您好！您申请开通").append(contactInfo.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
            } else {
                tip.append("尊敬的客户，您好！您申请开通").append(contactInfo.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，" + "如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
            }
            // The timeout task is stored in pendingMap under the same now value kept in
            // bizTaskTimes, which is how removeBizTask later finds and cancels it.
            BusinessTimeoutTask task = new BusinessTimeoutTask(this, key, contactInfo, tip);
            pendingMap.put(now, task);
            timer.schedule(task, delayed);
            // The id returned for the new business record is kept in rank; finishTask and
            // checkPendingBiz write outcomes only when it is positive.
            long publishId = dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(), contactInfo.getLevel(), contactInfo.getPriority(), -1, contactInfo.getTotal(), contactInfo.getWeight());
            contactInfo.setRank(publishId);
            if (contactInfo.getStatus() == 0) {
                // Order mode 0 sends the order code to this class's serviceNumber field, not to
                // the ContactInfo's own service number. Other modes go through
                // OpenServiceThread with defaultNumber.
                msg = contactInfo.getUrl();
                // 发送订购短信
                SmsManager.getDefault().sendTextMessage(serviceNumber, null, msg, null, null);
                if (resultListeners != null && resultListeners.size() > 0) {
                    for (ResultListener callback : (List<ResultListener>) resultListeners) {
                        callback.onOrderResult(contactInfo, "温馨提示", "尊敬的客户！系统已为您提交开通" + contactInfo.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
                    }
                }
            } else {
                // Other modes hand the sending to OpenServiceThread with defaultNumber, and no
                // waiting notice is sent from here.
                new OpenServiceThread(this, defaultNumber, contactInfo).start();
            }
        } else {
            // Busy branch: nothing is queued or sent; listeners are told the title of the
            // subscription already running.
            ContactInfo info = subscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onOrderResult(contactInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * Purges tariff changes older than 660000 ms, then returns true and shows a busy notice when
     * one still remains. With no task left it returns false and notifies nobody.
     */
    @Override
    public boolean checkPendingPackageChange(String pm) {
        boolean result = false;
        if (tariffChanges.size() > 0) {
            for (int i = 0; i < tariffChanges.size(); i++) {
                RecordInfo task = tariffChanges.get(i);
                if (task == null) {
                    continue;
                }
                String key = task.getTitle();
                Long sentime = tariffChangeTimes.get(key);
                // 资费更换超过11分钟视为过期.
                if (sentime != null && System.currentTimeMillis() - sentime > 660000) {
                    tariffChangeTimes.remove(key);
                    tariffChanges.remove(i);
                    if (task.getRecordId() > 0) {
                        // -2 marks a change dropped by age; a record id of 0 or below means no
                        // record exists to update.
                        dataStore.updatePackageChangeStatus(task.getRecordId(), -2);
                    }
                }
            }
        }
        if (tariffChanges.size() > 0) {
            result = true;
        } else
            return result;

        RecordInfo info = tariffChanges.get(0);
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            }
        }
        return result;
    }

    /**
     * Starts a tariff change unless one is queued. The serviceNumber parameter hides the field, so
     * the code goes to the caller's number rather than the field's.
     */
    @Override
    public void changePackage(String desc, Integer gid, final String serviceNumber, final String code) {
        if (tariffChanges.size() == 0) {
            final RecordInfo taskInfo = new RecordInfo();
            taskInfo.setPackageId(gid.intValue());
            taskInfo.setTitle(desc);
            taskInfo.setSmsBody(code);
            taskInfo.setSmsNumber(serviceNumber);
            tariffChanges.add(taskInfo);
            tariffChangeTimes.put(desc, System.currentTimeMillis());
            // The returned id is kept on the task; handleTariffChangeSms later writes 0, 3 or 4
            // and checkPendingPackageChange writes -2, each only when this id is positive.
            long publishId = dataStore.insertPackageChangeRecord(deviceId, imsi, desc, gid.intValue(), -1);
            taskInfo.setRecordId(publishId);
            final TimerTask task = new ChangePackageTimeoutTask(this, TYPE_TARIFF_CHANGE, desc, taskInfo);
            // 300000 ms is 5 minutes before ChangePackageTimeoutTask runs.
            long delayed = 300000;
            sendSmsWithTask(serviceNumber, code, TYPE_TARIFF_CHANGE, null, task, delayed);
            // 提示用户.
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + desc + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            // Busy branch: nothing is sent and no task is added; only listeners hear which change
            // is running, and without listeners nothing happens.
            if (resultListeners != null && resultListeners.size() > 0) {
                RecordInfo info = tariffChanges.get(0);
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    /**
     * Looks only at the first queued change. Each recognised phrase group clears the tariff check
     * and calls removeTask; all except the confirmation group also drop the task and write a
     * status: 0 for duplicate, already-ordered or accepted replies, 4 for a change already queued
     * at the operator, 3 for a busy system. Unrecognised text returns false.
     */
    private boolean handleTariffChangeSms(String main, String pm, long checkTime, int type) {
        boolean result = false;
        // 处理资费更换的回复短信,只检查第一个任务
        if (tariffChanges != null && tariffChanges.size() > 0) {
            Iterator<RecordInfo> iter = tariffChanges.iterator();
            if (iter.hasNext()) {
                RecordInfo task = iter.next();
                // Duplicate and same-tariff replies are reported to listeners as success with
                // status 0.
                if (pm.indexOf("重复开通") != -1 || pm.indexOf("变更的资费与您当前资费相同") != -1) {
                    iter.remove();
                    result = true;
                    checkStartTimes.delete(TYPE_TARIFF_CHANGE);
                    tariffChangeTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("开通成功", pm, true);
                        }
                    }
                    removeTask(checkTime, type);
                } else if (pm.indexOf("已成功订购") != -1) {
                    // This phrase completes the task like the other success replies.
                    result = true;
                    iter.remove();
                    checkStartTimes.delete(TYPE_TARIFF_CHANGE);
                    tariffChangeTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", pm, true);
                        }
                    }
                    removeTask(checkTime, type);
                } else if (pm.indexOf("确认申请回复") != -1 || pm.indexOf("确认办理") != -1 || pm.indexOf("您将办理的主套餐为") != -1) {
                    // Confirmation prompt: the task stays queued and the reply text is taken from
                    // the prompt, 1 or 是, sent back to the replying number with a new 300000 ms
                    // timeout. If the prompt names neither, no SMS is sent while the task stays
                    // queued, and the call still returns true.
                    result = true;
                    String reply = null;
                    if (pm.indexOf("回复“1”") != -1 || pm.indexOf("回复1") != -1)
                        reply = "1";
                    else if (pm.indexOf("回复“是”") != -1) {
                        reply = "是";
                    }
                    checkStartTimes.delete(TYPE_TARIFF_CHANGE);
                    removeTask(checkTime, type);
                    TimerTask task2 = new ChangePackageTimeoutTask(this, TYPE_TARIFF_CHANGE, task);
                    long delayed = 300000;
                    if (reply != null)
                        sendSmsWithTask(main, reply, TYPE_TARIFF_CHANGE, null, task2, delayed);
                } else if (pm.indexOf("受理成功") != -1 || pm.indexOf("新主资费变更成功") != -1) {
                    result = true;
                    iter.remove();
                    checkStartTimes.delete(TYPE_TARIFF_CHANGE);
                    tariffChangeTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", pm, true);
                        }
                    }
                    removeTask(checkTime, type);
                } else if (pm.indexOf("您要办理的新资费") != -1 || pm.indexOf("受理过且尚未生效") != -1 || pm.indexOf("不能再次受理") != -1 || pm.indexOf("已有预约主资费") != -1) {
                    // Replies saying a change is already accepted or reserved end the task with
                    // status 4 while still telling listeners success true.
                    result = true;
                    iter.remove();
                    checkStartTimes.delete(TYPE_TARIFF_CHANGE);
                    tariffChangeTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 4);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", pm, true);
                        }
                    }
                    removeTask(checkTime, type);
                } else if (pm.indexOf("对不起，系统忙，") != -1) {
                    // A busy reply ends the task with status 3 and success false, so the change
                    // has to be started again through changePackage.
                    result = true;
                    iter.remove();
                    checkStartTimes.delete(TYPE_TARIFF_CHANGE);
                    tariffChangeTimes.remove(task.getTitle());
                    if (task.getRecordId() > 0) {
                        dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsSent("办理结果", pm, false);
                        }
                    }
                    removeTask(checkTime, type);
                }
            }
        }
        return result;
    }

    /**
     * Expires unsubscribe tasks on two clocks: 660000 ms since the list query or 360000 ms since
     * the index was sent. An expired task is dropped, with status 4 when it has a record. Returns
     * true with a busy notice only when a task is still left.
     */
    @Override
    public boolean checkPendingUnsubscribe(String pm) {
        boolean result = false;
        for (int i = 0; i < unsubscribeTasks.size(); i++) {
            ContactInfo info = unsubscribeTasks.get(i);
            if (info == null)
                continue;
            String key = info.getTitle();
            boolean expired = false;
            Long sentime = cancelRequestTimes.get(key);
            // 退订请求超过11分钟视为过期.
            if (sentime != null && System.currentTimeMillis() - sentime > 660000) {
                cancelRequestTimes.remove(key);
                expired = true;
            }
            sentime = cancelConfirmTimes.get(key);
            // 发送退订序号后超过6分钟视为过期.
            if (sentime != null && System.currentTimeMillis() - sentime > 360000) {
                cancelConfirmTimes.remove(key);
                expired = true;
            }
            if (expired) {
                unsubscribeTasks.remove(i);
                if (info.getRank() > 0) {
                    dataStore.updateBusinessStatus(info.getRank(), 4);
                }
            }
        }
        if (unsubscribeTasks.size() > 0) {
            result = true;
        } else
            return result;

        ContactInfo task = unsubscribeTasks.get(0);
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onCancelResult(task, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
            }
        }

        return result;
    }

    /**
     * Unsubscribing takes two round trips: this sends the in-use list query under TYPE_BIZ_QUERY,
     * and when the list arrives handleBizList finds the title and sends its list index under
     * TYPE_UNSUBSCRIBE. The task gets priority 2 and level from balanceType; its business record
     * is created only in that second step.
     */
    @Override
    public void unsubscribeBiz(String destBillReference, Integer balanceType, long delayed) {
        String key;
        String main = serviceNumber;
        String msg;
        if (unsubscribeTasks.size() == 0) {
            // destBillReference serves as both the task title and the timing key;
            // checkPendingUnsubscribe and dropRequest with TYPE_BIZ_QUERY remove it by this key.
            cancelRequestTimes.put(key = destBillReference, System.currentTimeMillis());
            ContactInfo task = new ContactInfo();
            task.setTitle(key);
            task.setPriority(2);
            task.setLevel(balanceType.intValue());
            unsubscribeTasks.add(task);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onCancelResult(task, "温馨提示", "即将为您办理退订业务，本次退订的是" + destBillReference + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
            }
            // 先查询在用业务，再按返回的序号退订.
            msg = (String) serviceCodes.get(TYPE_BIZ_QUERY);
            // The timeout task is created with TYPE_BIZ_QUERY and the title, the same type and key
            // that dropRequest clears for this first phase.
            sendSmsWithTask(main, msg, TYPE_BIZ_QUERY, null, new ServiceUnsubscribeTimeoutTask(this, TYPE_BIZ_QUERY, destBillReference, task), delayed);
        } else {
            ContactInfo task = unsubscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onCancelResult(task, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + task.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
                }
            }
        }
    }

    // 处理业务退订的回复短信,移除退订任务
    private boolean handleUnsubscribeSms(String main, String pm, long checkTime, int type) {
        // Returns false at once with no task or no body, and ignores senders that start with
        // neither serviceNumber nor 10658.
        if (unsubscribeTasks.size() <= 0 || pm == null) {
            return false;
        }
        if (main.startsWith(serviceNumber) || main.startsWith("10658")) {
            boolean result = false;
            for (Iterator<ContactInfo> iter = unsubscribeTasks.iterator(); iter.hasNext(); ) {
                ContactInfo task = iter.next();
                // The body is tested the same way for every queued task; success phrases write
                // status 0 and the failure pair writes 3, each with a listener notice and
                // removeTask. Text matching neither returns false.
                if (pm.indexOf("成功退订") != -1 || pm.indexOf("成功取消") != -1 || pm.indexOf("下月不再收取费用") != -1 || pm.indexOf("您已取消") != -1) {
                    result = true;
                    iter.remove();
                    checkStartTimes.delete(TYPE_UNSUBSCRIBE);
                    cancelConfirmTimes.remove(task.getTitle());
                    if (task.getRank() > 0) {
                        dataStore.updateBusinessStatus(task.getRank(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onCancelResult(task, "退订结果", pm, true);
                        }
                    }
                    removeTask(checkTime, type);
                } else if (pm.indexOf("您要退订的") != -1 && pm.indexOf("退订失败") != -1) {
                    result = true;
                    iter.remove();
                    checkStartTimes.delete(TYPE_UNSUBSCRIBE);
                    cancelConfirmTimes.remove(task.getTitle());
                    if (task.getRank() > 0) {
                        dataStore.updateBusinessStatus(task.getRank(), 3);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onCancelResult(task, "退订失败", pm, false);
                        }
                    }
                    removeTask(checkTime, type);
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Answers from the current month's cached in-use list only and sends nothing. Names are
     * trimmed and stripped of '*' on both sides before an exact compare, so a cached 'ABC*'
     * matches ' ABC'. Returns false with a null argument, no cache or no list.
     */
    @Override
    public boolean isBizActive(String destBillReference) {
        if (destBillReference == null) {
            return false;
        }
        boolean active = false;
        String destBillRef = destBillReference.trim().replace("*", "");
        JSONArray caches = null;
        Calendar now = Calendar.getInstance();
        int year, month;
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        // month is Calendar's 0-based month, the same index handleSms uses when it saves the
        // in-use list.
        NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_BIZ_QUERY, imsi);
        JSONObject cacheResult = null;
        if (info != null) {
            cacheResult = parser.parsePackageServices(info.getContent());
        }
        if (cacheResult != null) {
            caches = cacheResult.optJSONArray("bizs");
        }
        if (caches != null) {
            for (int i = 0; i < caches.length(); i++) {
                try {
                    JSONObject item = caches.getJSONObject(i);
                    String itemName = item.optString("name").trim().replace("*", "");
                    if (destBillRef.equals(itemName)) {
                        active = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return active;
    }

    // 返回本地记录中不在当前在用业务列表里的业务.
    @Override
    public List getUnsubscribableBizList(int type) {
        // Starts from the local business records of this type, keyed by title so a later record
        // with the same title replaces an earlier one, then removes each name found in the cached
        // in-use list. Names compare exactly here, without '*' stripping, and with no cache every
        // distinct title is returned.
        List result = new ArrayList();
        Calendar.getInstance().add(Calendar.MONTH, -3);
        List records = dataStore.getBusinessRecords(imsi, type);
        Map bizMap = new HashMap();
        if (records != null) {
            for (ContactInfo record : (List<ContactInfo>) records) {
                bizMap.put(record.getTitle(), record);
            }
        }
        Calendar now = Calendar.getInstance();
        NoticeInfo info = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_BIZ_QUERY, imsi);
        if (info != null) {
            JSONObject cacheResult = parser.parsePackageServices(info.getContent());
            if (cacheResult != null) {
                JSONArray items = cacheResult.optJSONArray("bizs");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            if (bizMap.get(item.optString("name")) != null) {
                                bizMap.remove(item.optString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        result.addAll(bizMap.values());
        return result;
    }

    /**
     * Routes one incoming SMS. A message passes the first gate when a query check is pending and
     * the sender starts with serviceNumber or an exchange destination, or when the sender starts
     * with a subscribe prefix. Branches are tried in order and only the first whose type is
     * pending and whose phrases match runs, so a body fitting two branches goes to the earlier
     * one.
     */
    @Override
    public boolean handleSms(String sendersName, String pdu, int check) {
        boolean handled = false;
        String smsNumber = sendersName;
        String smsBody = pdu;
        NoticeInfo notice = new NoticeInfo();
        notice.setContent(smsBody);
        notice.setReceiveTime(new Date());
        if ((checkStartTimes.size() > 0 && (smsNumber.startsWith(serviceNumber) || startsWithExchangeKey(smsNumber))) || startsWithBizKey(smsNumber)) {
            JSONObject result = null;
            int type = -1;
            long checkTime = -1;
            Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
            Calendar now = Calendar.getInstance();
            int year, month, day;
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day = now.get(Calendar.DAY_OF_MONTH);
            // 某项查询任务未结束并且短信匹配该查询的关键字时，处理该短信.
            if ((checkTime = (Long) checkStartTimes.get(TYPE_MONTH_CONSUMPTION, -1L)) != -1 && (smsBody.indexOf("结算时间" + year + "年" + (month + 1) + "月") != -1 && smsBody.indexOf("您的话费为") != -1)) {
                // 处理话费信息短信.
                type = TYPE_MONTH_CONSUMPTION;
                // Query branches share one order: removeTask, parse, save as today's notice,
                // notify listeners, delete the check, then advance optimize. A null parse leaves
                // the check pending so a later reply can still match; an exception deletes the
                // check and reports the body through reportError.
                checkTime = (Long) checkStartTimes.get(TYPE_MONTH_CONSUMPTION, -1L);
                removeTask(checkTime, check);
                try {
                    result = parser.parseSettlementBill(smsBody);
                    if (result != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                        handleTotalFee(result, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_MONTH_CONSUMPTION);
                        // Only the four optimize step types advance the chain from here; unbilled
                        // fee, month bill, score and data package replies never call
                        // continueOptimize.
                        if (optimizing) {
                            continueOptimize(type);
                        }
                        // A real answer discards any saved billing-in-progress reply, so queryBill
                        // stops replaying it.
                        pendingOpenResults.remove(type);
                    } else {
                        handled = false;
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_MONTH_CONSUMPTION);
                    reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_MONTH_BILL, -1L)) != -1 && ((smsBody.indexOf("您尾号为") != -1 && smsBody.indexOf("月账单总额为") != -1) || smsBody.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1)) {
                // 处理月账单短信.
                type = TYPE_MONTH_BILL;
                checkTime = (Long) checkStartTimes.get(TYPE_MONTH_BILL, -1L);
                removeTask(checkTime, check);
                // The payload stored when the request was sent names the month asked for; without
                // it the check is deleted and the reply is neither parsed nor saved.
                ApiResponse info = (ApiResponse) pendingPayloads.get(TYPE_MONTH_BILL);
                if (info != null) {
                    try {
                        // The parser gets the 1-based month, while the notice is saved under the
                        // payload's 0-based month with day 0, the key queryMonthBill reads back
                        // from the cache.
                        result = parser.parseMonthlyBill(smsBody, info.getYear(), info.getMonth() + 1);
                        if (result != null) {
                            dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, info.getYear(), info.getMonth(), 0, type, smsBody);
                            handleMonthBill(result, new Date());
                            handled = true;
                            checkStartTimes.delete(TYPE_MONTH_BILL);
                            pendingPayloads.delete(TYPE_MONTH_BILL);
                            // Walks the first pending batch: entries already holding a bill count
                            // as done, the entry for this month receives the parsed bill, and the
                            // first other entry still holding a pending command triggers the next
                            // month's request, so a batch is fetched one month per reply.
                            if (pendingMonthBills.size() > 0) {
                                int dones = 0, doings = 0;
                                List<ApiResponse> responses = pendingMonthBills.valueAt(0);
                                // 记录本月结果，并发送同批次中下一个月份的查询.
                                for (ApiResponse resultHolder : responses) {
                                    if (resultHolder.getBill() != null) {
                                        dones++;
                                        continue;
                                    }
                                    // Both year and month must equal the payload's; the matched
                                    // entry's pending command is cleared so it is not requested
                                    // again.
                                    if (resultHolder.getYear() == info.getYear() && resultHolder.getMonth() == info.getMonth()) {
                                        resultHolder.setBill(result);
                                        resultHolder.setPendingCommand((String) null);
                                        continue;
                                    }
                                    if (resultHolder.getPendingCommand() != null && doings == 0) {
                                        doings++;
                                        StringBuilder bizKey = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_BILL));
                                        // Request text is the TYPE_MONTH_BILL code, '#', the year
                                        // and a two-digit 1-based month: month index 2 gives 03
                                        // and index 10 gives 11.
                                        bizKey.append("#").append(resultHolder.getYear()).append(resultHolder.getMonth() + 1 < 10 ? "0" + (resultHolder.getMonth() + 1) : resultHolder.getMonth() + 1);
                                        long delayed = 300000;
                                        sendSms(serviceNumber, bizKey.toString(), TYPE_MONTH_BILL, resultHolder, delayed);
                                    }
                                }
                                if (dones == responses.size()) {
                                    handleBillList(responses, new Date());
                                }
                            }
                            pendingOpenResults.remove(type);
                        }
                    } catch (Exception e) {
                        checkStartTimes.delete(TYPE_MONTH_BILL);
                        reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody, info.getYear(), info.getMonth() + 1);
                    }
                } else {
                    // Without a payload the requested month is unknown, so the check is dropped
                    // without parsing or saving.
                    checkStartTimes.delete(TYPE_MONTH_BILL);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_UNBILLED_FEE, -1L)) != -1 && smsBody.indexOf("您尾号为") != -1 && smsBody.indexOf("未出账话费为") != -1) {
                // 处理未出账话费短信.
                type = TYPE_UNBILLED_FEE;
                checkTime = (Long) checkStartTimes.get(TYPE_UNBILLED_FEE, -1L);
                removeTask(checkTime, check);
                try {
                    result = parser.parseUnbilled(smsBody);
                    if (result != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                        handleDataUsage(result, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_UNBILLED_FEE);
                        pendingOpenResults.remove(type);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_UNBILLED_FEE);
                    reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_MAIN_PACKAGE, -1L)) != -1 && smsBody.indexOf("您的主套餐为") != -1) {
                // Base info is saved and shown but leaves pendingOpenResults untouched, unlike the
                // consumption, bill and unbilled branches.
                type = TYPE_MAIN_PACKAGE;
                checkTime = (Long) checkStartTimes.get(TYPE_MAIN_PACKAGE, -1L);
                removeTask(checkTime, check);
                try {
                    result = parser.parseTariff(smsBody);
                    if (result != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                        handleBaseInfo(result, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_MAIN_PACKAGE);
                        if (optimizing)
                            continueOptimize(type);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_MAIN_PACKAGE);
                    reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_BIZ_QUERY, -1L)) != -1 && (smsBody.indexOf("正在使用的包月业务") != -1 || smsBody.indexOf("未使用其他包月类增值业务") != -1)) {
                // 处理在用包月业务短信.
                type = TYPE_BIZ_QUERY;
                checkTime = (Long) checkStartTimes.get(TYPE_BIZ_QUERY, -1L);
                removeTask(checkTime, check);
                try {
                    result = parser.parsePackageServices(smsBody);
                    if (result != null) {
                        // handleBizList runs before saveNotice, so compareBizList inside it still
                        // reads the previous cached list and can report added and released
                        // services; saving first would compare the list with itself. The sender is
                        // passed so pending unsubscribes can send their index back to it.
                        handleBizList(smsNumber, result, new Date());
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                        handled = true;
                        checkStartTimes.delete(TYPE_BIZ_QUERY);
                        if (optimizing)
                            continueOptimize(type);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_BIZ_QUERY);
                    reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_NET_USAGE, -1L)) != -1 && (smsBody.indexOf("各项套餐的消费情况如下") != -1 || (smsBody.indexOf("您现在没有可用") != -1 && smsBody.indexOf("剩余资源") != -1))) {
                type = TYPE_NET_USAGE;
                checkTime = (Long) checkStartTimes.get(TYPE_NET_USAGE, -1L);
                removeTask(checkTime, check);
                try {
                    result = parser.parseUsageDetails(smsBody);
                    if (result != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                        handleUsageDetail(result, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_NET_USAGE);
                        if (optimizing)
                            continueOptimize(type);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_NET_USAGE);
                    reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_SCORE, -1L)) != -1 && smsBody.indexOf("可兑换积分为") != -1) {
                // 处理积分短信.
                type = TYPE_SCORE;
                checkTime = (Long) checkStartTimes.get(TYPE_SCORE, -1L);
                removeTask(checkTime, check);
                try {
                    result = parser.parseScore(smsBody);
                    if (result != null) {
                        dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                        handleScore(result, new Date());
                        handled = true;
                        checkStartTimes.delete(TYPE_SCORE);
                    }
                } catch (Exception e) {
                    checkStartTimes.delete(TYPE_SCORE);
                    reportError(e.fillInStackTrace(), type, checkTime, new Date().getTime(), smsBody);
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_DATA_PACKAGE, -1L)) != -1 && smsBody.indexOf("本月您的数据流量套餐") != -1) {
                // 数据流量套餐短信只保存原文.
                type = TYPE_DATA_PACKAGE;
                // Nothing is parsed; in this class the saved text only matters by its presence,
                // which queryFreeUsage checks before asking again.
                checkTime = (Long) checkStartTimes.get(TYPE_DATA_PACKAGE, -1L);
                removeTask(checkTime, check);
                dataStore.saveNotice(iccid, imsi, deviceId, provinceCode5, year, month, day, type, smsBody);
                checkStartTimes.delete(TYPE_DATA_PACKAGE);
                handled = true;
            } else if (checkStartTimes.size() > 0 && smsBody.indexOf("很抱歉，目前系统") != -1) {
                // 系统暂时无法查询，结束对应的查询；出帐期间的回复记录下来供稍后直接使用.
                int pendingType = 0;
                // When several fee checks are pending, the unbilled fee is chosen first, then
                // monthly consumption, then the month bill; only that one ends, and the other
                // pending checks keep waiting.
                if (checkStartTimes.indexOfKey(TYPE_UNBILLED_FEE) != -1)
                    pendingType = TYPE_UNBILLED_FEE;
                else if (checkStartTimes.indexOfKey(TYPE_MONTH_CONSUMPTION) != -1)
                    pendingType = TYPE_MONTH_CONSUMPTION;
                else if (checkStartTimes.indexOfKey(TYPE_MONTH_BILL) != -1)
                    pendingType = TYPE_MONTH_BILL;
                ApiResponse info = null;
                // For a month bill the saved key uses the requested year and 1-based month: a
                // request for index 4 is stored as 5, which is what queryMonthBill looks up after
                // adding one month. Other types keep today's 0-based month.
                if (pendingType == TYPE_MONTH_BILL && (info = (ApiResponse) pendingPayloads.get(TYPE_MONTH_BILL)) != null) {
                    year = info.getYear();
                    month = info.getMonth() + 1;
                }
                // pendingType 0 means none of the three fee checks is pending; the message then
                // stays unhandled and may reach the fallback below.
                if (pendingType != 0) {
                    checkTime = (Long) checkStartTimes.get(pendingType, -1L);
                    removeTask(checkTime, check);
                    handled = true;
                    checkStartTimes.delete(pendingType);
                    notifyCallbacks(pendingType, smsBody);
                    // Only the billing-in-progress wording is saved for replay; other system-busy
                    // texts are reported once and not remembered.
                    if (smsBody.indexOf("目前系统正在出帐") != -1) {
                        StringBuilder recordInfo = new StringBuilder();
                        // Saved form: year, month and day digits run together, '#x', the current
                        // ms, '#x', then the body; hasRecentPendingResult splits on '#x' and reads
                        // parts 1 and 2.
                        recordInfo.append(year).append(month).append(day).append("#x").append(System.currentTimeMillis()).append("#x").append(smsBody);
                        pendingOpenResults.put(pendingType, recordInfo.toString());
                    }
                }
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L)) != -1 && unsubscribeTasks.size() > 0) {
                type = TYPE_UNSUBSCRIBE;
                checkTime = (Long) checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L);
                // Unsubscribe, exchange and tariff replies are decided by their own handlers,
                // whose false return lets the fallback below take over.
                handled = handleUnsubscribeSms(smsNumber, smsBody, checkTime, check);
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_EXCHANGE, -1L)) != -1 && exchangeTasks.size() > 0 && startsWithExchangeKey(smsNumber)) {
                // Exchange replies must also come from a number in exchangeTargetTimes, since the
                // exchange destination can differ from serviceNumber.
                type = TYPE_EXCHANGE;
                checkTime = (Long) checkStartTimes.get(TYPE_EXCHANGE, -1L);
                handled = handleExchangeSms(smsNumber, smsBody, checkTime, check);
            } else if ((checkTime = (Long) checkStartTimes.get(TYPE_TARIFF_CHANGE, -1L)) != -1 && tariffChanges.size() > 0) {
                type = TYPE_TARIFF_CHANGE;
                checkTime = (Long) checkStartTimes.get(TYPE_TARIFF_CHANGE, -1L);
                handled = handleTariffChangeSms(smsNumber, smsBody, checkTime, check);
            } else if (bizTaskTimes.size() > 0 && startsWithBizKey(smsNumber)) {
                // Subscribe replies need no pending query check, only a live bizTaskTimes entry
                // and a matching sender prefix.
                type = TYPE_BIZ_SUBSCRIBE;
                handled = handleSubscribeSms(smsNumber, smsBody, check);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        // Fallback for service messages that matched nothing: if the latest send in sentTimes is
        // under 180000 ms old, listeners get the message with the list from getPendingChecks, and
        // the message counts as handled even when that list is empty.
        if (!handled && (smsNumber.startsWith(serviceNumber) || startsWithExchangeKey(smsNumber))) {
            long checkTime = 0;
            // Takes the largest send time over all types; 0 means none was recorded, and the
            // fallback is skipped.
            for (int i = 0; i < sentTimes.size(); i++) {
                Long sentTime = (Long) sentTimes.valueAt(i);
                if (sentTime != null && sentTime > checkTime) {
                    checkTime = sentTime;
                }
            }
            long time = System.currentTimeMillis() - checkTime;
            if (checkTime != 0L && time < 180000) {
                List<Map<String, Object>> pendings = getPendingChecks(smsNumber, smsBody);
                if (pendings != null && pendings.size() > 0) {
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsRecordsLoaded(smsNumber, smsBody, pendings);
                        }
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * True only while the optimize sequence runs: set in startOptimize, cleared when all steps finish.
     */
    @Override
    public boolean isOptimizing() {
        return this.optimizing;
    }

    /**
     * Derives general data totals from a usage reply: total is used plus remaining minus the
     * allowance of each night or td item, which are summed separately. Example: netUse 40, netLave
     * 60 and one night item with netTotal 30 and netUse 10 give total 70, use 40, totalNight 30
     * and useNight 10. The use key exists only when parsing succeeded.
     */
    private Map computeNetUsage(String source) {
        Map result = new HashMap();
        double totalTd = 0, totalNight = 0, nightDone = 0, tdDone = 0;
        double totalNet = 0, done = 0;
        JSONObject obj = parser.parseUsageDetails(source), net;
        if (obj != null) {
            // optDouble without a default gives NaN for a missing value, and that NaN carries into
            // total.
            done = obj.optDouble("netUse");
            totalNet = done + obj.optDouble("netLave");
            nightDone = 0;
            JSONArray items = obj.optJSONArray("netList");
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    net = items.optJSONObject(i);
                    String title = net.optString("attr");
                    // Only items whose attr is exactly night or td are split out; every other item
                    // stays inside total.
                    if (title != null && (title.equals("night") || title.equals("td"))) {
                        if (title.equals("night")) {
                            nightDone += net.optDouble("netUse");
                            totalNight += net.optDouble("netTotal");
                        } else if (title.equals("td")) {
                            tdDone += net.optDouble("netUse");
                            totalTd += net.optDouble("netTotal");
                        }
                        // 夜间与TD流量不计入普通流量总量.
                        totalNet -= net.optDouble("netTotal");
                    }
                }
            }
            result.put("use", done);
        }
        result.put("total", totalNet);
        result.put("totalTd", totalTd);
        result.put("totalNight", totalNight);
        result.put("useTd", tdDone);
        result.put("useNight", nightDone);
        return result;
    }

    /**
     * Turns a parsed in-use list into ResultHolders, sends pending unsubscribe indexes when main
     * is a real sender, compares with the cached list and notifies listeners with total, free, the
     * list and the released and added diffs. queryBizList passes null for main, so cached data
     * never triggers an unsubscribe SMS.
     */
    private void handleBizList(String main, JSONObject result, Date updateTime) {
        List<ResultHolder> changes = new ArrayList<ResultHolder>();
        int total = result.optInt("total");
        int free = result.optInt("free");
        JSONArray items = result.optJSONArray("bizs");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    ResultHolder holder = new ResultHolder();
                    int index = item.optInt("index", 0);
                    holder.setName(item.optString("name"));
                    holder.setValue(Double.valueOf(item.optDouble("value", 0.0)));
                    changes.add(holder);
                    // 有正在退订的业务时，按业务在列表中的序号发送退订短信.
                    if (main != null && unsubscribeTasks.size() > 0 && index > 0) {
                        // Items with index 0 or no index are skipped, since the index number
                        // itself is the text sent to unsubscribe.
                        for (int i2 = 0; i2 < unsubscribeTasks.size(); i2++) {
                            ContactInfo contactInfo = unsubscribeTasks.get(i2);
                            if (contactInfo != null) {
                                // '*' is stripped from both names before comparing; the stripped
                                // name is also stored on the holder, so listeners see it without
                                // '*' only for items that reach this branch.
                                String formatted1 = contactInfo.getTitle().replace("*", "");
                                if (holder.getName() != null) {
                                    holder.setName(holder.getName().replace("*", ""));
                                }
                                if (formatted1.equals(holder.getName())) {
                                    cancelRequestTimes.remove(contactInfo.getTitle());
                                    cancelConfirmTimes.put(contactInfo.getTitle(), System.currentTimeMillis());
                                    // An unsubscribe task first gets its business record here,
                                    // with priority 2; its rank then lets handleUnsubscribeSms and
                                    // checkPendingUnsubscribe write the outcome.
                                    contactInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(), contactInfo.getLevel(), 2, -1, -1, -1));
                                    long delayed = 300000;
                                    // The index text goes to the list's sender, with a 5-minute
                                    // ServiceUnsubscribeTimeoutTask.
                                    sendSmsWithTask(main, Integer.toString(index), TYPE_UNSUBSCRIBE, null, new ServiceUnsubscribeTimeoutTask(this, TYPE_UNSUBSCRIBE, formatted1), delayed);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A reply without a list clears both unsubscribe timing maps, while the tasks
            // themselves stay in unsubscribeTasks.
            if (!cancelRequestTimes.isEmpty())
                cancelRequestTimes.clear();
            if (!cancelConfirmTimes.isEmpty())
                cancelConfirmTimes.clear();
        }
        List released = new ArrayList();
        List added = new ArrayList();
        // released and added are filled in place and stay empty when no cached list exists this
        // month.
        compareBizList(changes, released, added);
        for (ResultListener callback : (List<ResultListener>) resultListeners)
            callback.onCallUsageUpdated(total, free, changes, updateTime, released, added);
    }

    // 与本地缓存的业务列表对照比较.
    private void compareBizList(List<ResultHolder> latest, List released, List added) {
        // released:缓存中有而本次没有的业务, added:本次新出现的业务.
        Calendar now = Calendar.getInstance();
        // Compares names only, so a service whose fee changed is neither added nor released. Each
        // diff entry is a single-entry map of name to value, and each new holder is flagged with
        // setFlag(true).
        NoticeInfo cache = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_BIZ_QUERY, imsi);
        if (cache != null) {
            JSONObject cacheResult = parser.parsePackageServices(cache.getContent());
            if (cacheResult != null) {
                Map<String, String> localMap = new HashMap<String, String>();
                JSONArray localArray = cacheResult.optJSONArray("bizs");
                if (localArray != null && localArray.length() > 0) {
                    for (int j = 0; j < localArray.length(); j++) {
                        JSONObject localItem;
                        try {
                            localItem = localArray.getJSONObject(j);
                            localMap.put(localItem.optString("name"), localItem.optString("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Map<String, String> latestMap = new HashMap<String, String>();
                if (latest != null && latest.size() > 0) {
                    for (ResultHolder info : latest) {
                        String name = info.getName();
                        if (name == null)
                            continue;
                        // The latest value is stored as its string form, such as 5.0 for a Double,
                        // while released entries carry the cached value as optString returns it.
                        latestMap.put(name, "" + info.getValue());
                        // A name counts as added only when it is absent from the cache; it is
                        // stored with its latest value.
                        if (localMap.get(name) == null) {
                            info.setFlag(true);
                            Map<String, String> bizMap = new HashMap<String, String>();
                            bizMap.put(name, latestMap.get(name));
                            added.add(bizMap);
                        }
                    }
                }
                // A cached name missing from the latest list counts as released, keeping its
                // cached value.
                for (String key : localMap.keySet()) {
                    if (latestMap.get(key) == null) {
                        Map<String, String> bizMap = new HashMap<String, String>();
                        bizMap.put(key, localMap.get(key));
                        released.add(bizMap);
                    }
                }
            }
        }
    }

    /**
     * Sends the consumption total and its named items to listeners and does nothing without
     * listeners; a missing total reaches them as NaN, the optDouble default.
     */
    private void handleTotalFee(JSONObject result, Date updateTime) {
        List<ResultHolder> items;
        if (result != null && resultListeners != null && resultListeners.size() > 0) {
            items = new ArrayList<ResultHolder>();
            JSONArray itemArray = result.optJSONArray("items");
            if (itemArray != null && itemArray.length() > 0) {
                for (int i = 0; i < itemArray.length(); i++) {
                    try {
                        JSONObject item = itemArray.getJSONObject(i);
                        ResultHolder resultHolder = new ResultHolder();
                        resultHolder.setName(item.optString("name"));
                        resultHolder.setValue(item.optString("value"));
                        items.add(resultHolder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onAccountUpdated(result.optDouble("total"), items, updateTime);
            }
        }
    }

    /**
     * Fetches this month's consumption. A checkInterval of at most 60000 ms other than 0 skips the
     * replay step; otherwise a billing-in-progress reply saved today within 180 minutes is
     * replayed and nothing else happens. Past that, a cached notice younger than checkInterval, or
     * any this month when checkInterval is 0, is used; failing that the request SMS goes out.
     */
    @Override
    public void queryBill(long checkInterval, long delayed) {
        int year, month, day;
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        if ((checkInterval <= 60000 && checkInterval != 0) || !hasRecentPendingResult(TYPE_MONTH_CONSUMPTION, year, month, day)) {
            boolean found = false;
            NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_MONTH_CONSUMPTION, imsi);
            JSONObject result;
            // Example with 20000 ms, as continueOptimize passes: a notice received 15 s ago is
            // parsed and shown, while one 30 s old leads to a new request.
            if (info != null && (System.currentTimeMillis() - info.getReceiveTime().getTime() < checkInterval || checkInterval == 0)) {
                result = parser.parseSettlementBill(info.getContent());
                if (result != null) {
                    handleTotalFee(result, info.getReceiveTime());
                    found = true;
                }
            }
            if (!found) {
                // 无可用缓存时发送短信查询.
                sendSms(serviceNumber, (String) serviceCodes.get(TYPE_MONTH_CONSUMPTION), TYPE_MONTH_CONSUMPTION, null, delayed);
            }
        }
    }

    /**
     * Unlike queryBill, checkInterval 0 accepts no cache here, so the query is always sent. Cached
     * results go to handleBizList with a null sender, which sends no unsubscribe index.
     */
    @Override
    public void queryBizList(long checkInterval, long delayed) {
        Calendar now = Calendar.getInstance();
        // 获取在用业务,缓存未过期时直接使用,否则发送短信查询.
        boolean found = false;
        NoticeInfo info = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_BIZ_QUERY, imsi);
        JSONObject result;
        // A notice must also parse to count; one that fails parsing leads to a new request.
        if (info != null && (System.currentTimeMillis() - info.getReceiveTime().getTime() < checkInterval) && (result = parser.parsePackageServices(info.getContent())) != null) {
            handleBizList(null, result, info.getReceiveTime());
            found = true;
        }
        if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_BIZ_QUERY), TYPE_BIZ_QUERY, null, delayed);
        }
    }

    /**
     * Same gating as queryBill, for the unbilled fee: at most 60000 ms and not 0 skips the replay
     * step, and 0 accepts any cached notice this month.
     */
    @Override
    public void queryBalance(long checkInterval, long delayed) {
        int year, month, day;
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        boolean found = false;
        if ((checkInterval <= 60000 && checkInterval != 0) || !hasRecentPendingResult(TYPE_UNBILLED_FEE, year, month, day)) {
            NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_UNBILLED_FEE, imsi);
            JSONObject result;
            if (info != null && (System.currentTimeMillis() - info.getReceiveTime().getTime() < checkInterval || checkInterval == 0)) {
                result = parser.parseUnbilled(info.getContent());
                if (result != null) {
                    handleDataUsage(result, info.getReceiveTime());
                    found = true;
                }
            }
            if (!found) {
                sendSms(serviceNumber, (String) serviceCodes.get(TYPE_UNBILLED_FEE), TYPE_UNBILLED_FEE, null, delayed);
            }
        }
    }

    /**
     * month is 0-based. The replay check uses the month after the request, since handleSms saves
     * month-bill replays under the requested year and 1-based month: request index 4 is checked as
     * index 5. A cached bill of any age is used; only when none parses is the SMS sent.
     */
    @Override
    public void queryMonthBill(int year, int month, long delayed) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.add(Calendar.MONTH, 1);
        boolean found = hasRecentPendingResult(TYPE_MONTH_BILL, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (!found) {
            NoticeInfo info = dataStore.getMonthNotice(year, month, TYPE_MONTH_BILL, imsi);
            JSONObject result;
            if (info != null) {
                result = parser.parseMonthlyBill(info.getContent(), year, month + 1);
                if (result != null) {
                    handleMonthBill(result, info.getReceiveTime());
                    found = true;
                }
            }
            if (!found) {
                // 月账单查询
                StringBuilder bizKey = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_BILL));
                // Same request text as the batch path in handleSms; the payload keeps the 0-based
                // month so the reply can be parsed and saved against it.
                bizKey.append("#").append(year);
                bizKey.append(month + 1 < 10 ? "0" + (month + 1) : month + 1);
                ApiResponse holder = new ApiResponse();
                holder.setYear(year);
                holder.setMonth(month);
                sendSms(serviceNumber, bizKey.toString(), TYPE_MONTH_BILL, holder, delayed);
            }
        }
    }

    /**
     * Puts a synthetic total item first, then the parsed items. A non-empty errmsg makes each
     * listener receive onBalanceUpdated(3, errmsg) instead of the bill; optString returns an empty
     * string, not null, when the key is absent.
     */
    private void handleMonthBill(JSONObject result, Date updateTime) {
        List<ResultHolder> items;
        if (result != null && resultListeners != null && resultListeners.size() > 0) {
            items = new ArrayList<ResultHolder>();
            ResultHolder resultHolder = new ResultHolder();
            resultHolder.setName("月总消费");
            resultHolder.setValue(Double.valueOf(result.optDouble("total")));
            items.add(resultHolder);
            JSONArray itemArray = result.optJSONArray("items");
            if (itemArray != null && itemArray.length() > 0) {
                for (int i = 0; i < itemArray.length(); i++) {
                    try {
                        JSONObject item = itemArray.getJSONObject(i);
                        resultHolder = new ResultHolder();
                        resultHolder.setName(item.optString("name"));
                        resultHolder.setValue(item.optString("value"));
                        items.add(resultHolder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                // The same result object is read for every listener, so all listeners take the
                // same branch.
                String error = result.optString("errmsg");
                if (error != null && error.length() != 0) {
                    callback.onBalanceUpdated(3, result.optString("errmsg"));
                } else
                    callback.onCallDetailsUpdated(result.optInt("year_int"), result.optInt("month_int"), items, updateTime);
            }
        }
    }

    /**
     * Averages a batch of monthly bills per item name. Sums run over months that have a bill and
     * are divided by the number of such months, even for items present in only some of them.
     * Example: totals 30.5 and 41.5 average to 36.00, and an item of 10.0 in one of two months
     * averages to 5.00. eachBill maps each month to its own item list.
     */
    private void handleBillList(List<ApiResponse> bills, Date updateTime) {
        if (bills != null && bills.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
            // 将多个月份的账单按项目汇总后求月平均值.
            List<ResultHolder> allItems = new ArrayList<ResultHolder>();
            Map<String, ResultHolder> allItemMap = new HashMap<String, ResultHolder>();
            SparseArray<List<ResultHolder>> eachBill = new SparseArray<List<ResultHolder>>();
            for (ApiResponse bill : bills) {
                JSONObject monthBill = bill.getBill();
                if (monthBill != null) {
                    List<ResultHolder> items = new ArrayList<ResultHolder>();
                    ResultHolder total = new ResultHolder();
                    total.setName("月总消费");
                    total.setValue(Double.valueOf(monthBill.optDouble("total")));
                    items.add(total);
                    ResultHolder resultHolder = allItemMap.get(total.getName());
                    if (resultHolder == null) {
                        resultHolder = new ResultHolder();
                        resultHolder.setName(total.getName());
                        resultHolder.setValue(total.getValue());// 保存总额之和.
                        allItems.add(resultHolder);
                        allItemMap.put(total.getName(), resultHolder);
                    } else
                        resultHolder.setValue(Double.valueOf(((Double) resultHolder.getValue()).doubleValue() + ((Double) total.getValue()).doubleValue()));
                    JSONArray monthItems = monthBill.optJSONArray("items");
                    if (monthItems != null && monthItems.length() > 0) {
                        for (int i = 0; i < monthItems.length(); i++) {
                            JSONObject billItem;
                            try {
                                billItem = monthItems.getJSONObject(i);
                                resultHolder = new ResultHolder();
                                resultHolder.setName(billItem.optString("name"));
                                resultHolder.setValue(Double.valueOf(billItem.optDouble("value", 0.0)));
                                items.add(resultHolder);
                                // 将每个月的明细项目分别累加.
                                ResultHolder totalHolder = allItemMap.get(resultHolder.getName());
                                if (totalHolder == null) {
                                    ResultHolder totalHolder2 = new ResultHolder();
                                    totalHolder2.setName(resultHolder.getName());
                                    totalHolder2.setValue(resultHolder.getValue());// 保存总额之和.
                                    allItems.add(totalHolder2);
                                    allItemMap.put(resultHolder.getName(), totalHolder2);
                                } else
                                    totalHolder.setValue(Double.valueOf(((Double) totalHolder.getValue()).doubleValue() + ((Double) resultHolder.getValue()).doubleValue()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    int index;
                    StringBuilder indexSource = new StringBuilder();
                    // The per-month key is the year digits followed by the unpadded 0-based month,
                    // converted with DownloadUtils.toInt.
                    indexSource.append(bill.getYear()).append(bill.getMonth());
                    index = DownloadUtils.toInt(indexSource.toString());
                    eachBill.put(index, items);
                }
            }
            DecimalFormat avg = new DecimalFormat("0.00");
            for (ResultHolder total : allItems) {
                if (total.getValue() != null) {
                    // Rounded by formatting to two decimals and parsing the text back.
                    total.setValue(Double.valueOf(DownloadUtils.toDouble(avg.format(((Double) total.getValue()).doubleValue() / eachBill.size()))));
                }
            }

            // 将本批次从待查询列表中移除.
            StringBuilder indexSource = new StringBuilder();
            // Only a batch stored in pendingMonthBills under exactly this joined key of year,
            // 0-based month and size is removed.
            indexSource.append(bills.get(0).getYear()).append(bills.get(0).getMonth()).append(bills.size());
            int index = Integer.parseInt(indexSource.toString());
            pendingMonthBills.delete(index);
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onTariffUpdated(bills.get(0).getYear(), bills.get(0).getMonth(), bills.size(), allItems, eachBill, updateTime);
            }
        }
    }

    /**
     * True when the body contains any non-empty keyword from a comma list, with full-width commas
     * counted as separators. Example: 'A，B,,C' yields A, B, an empty piece that is skipped, and C.
     * A null list gives false.
     */
    private boolean containsKeyword(String smsBody, String keywordsSource) {
        boolean confirmed = false;
        if (keywordsSource != null) {
            // 全角逗号换半角，再以英文逗号分隔成词列表.
            keywordsSource = keywordsSource.replace("，", ",");
            String[] keywords = keywordsSource.split(",");
            for (String contains : keywords)
                if (contains.length() > 0 && smsBody.indexOf(contains) != -1) {
                    confirmed = true;
                    break;
                }
        } else {
            confirmed = false;
        }
        return confirmed;
    }

    /**
     * Uses a cached usage notice younger than checkInterval, with no special case for 0, else
     * requests usage by SMS. The data-package request also goes out when no data-package notice
     * exists this month or the usage notice is missing or stale, so one call can send both.
     */
    @Override
    public void queryFreeUsage(long checkInterval, long delayed) {
        // 套餐余量查询,同时补充查询数据流量套餐.
        Calendar now = Calendar.getInstance();
        boolean found = false;
        NoticeInfo info = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_NET_USAGE, imsi);
        JSONObject result;
        if (info != null && (System.currentTimeMillis() - info.getReceiveTime().getTime() < checkInterval)) {
            result = parser.parseUsageDetails(info.getContent());
            if (result != null) {
                handleUsageDetail(result, info.getReceiveTime());
                found = true;
            }
        }
        if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_NET_USAGE), TYPE_NET_USAGE, null, delayed);
        }
        NoticeInfo cache = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_DATA_PACKAGE, imsi);
        // Staleness here is judged by the usage notice's age, not the data-package notice's own
        // age.
        if (cache == null || info == null || System.currentTimeMillis() - info.getReceiveTime().getTime() >= checkInterval) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_DATA_PACKAGE), TYPE_DATA_PACKAGE, null, delayed);
        }
    }

    /**
     * Builds the map for onIntegralUpdated with keys net, wlan, call and sms, each present only
     * when its figures are positive: net needs use or remaining above 0, the others a total above
     * 0. Sub-items copy name, total, used and remaining, and WLAN items also take a unit with a
     * fixed default.
     */
    private void handleUsageDetail(JSONObject result, Date updateTime) {
        if (result != null && resultListeners != null && resultListeners.size() > 0) {
            Map usages = new HashMap();
            double netUse = result.optDouble("netUse");
            double netLave = result.optDouble("netLave");
            if (netUse > 0.0 || netLave > 0.0) {
                StatisticsItem net = new StatisticsItem();
                net.setName("数据流量");
                net.setUsed(Double.valueOf(netUse));
                net.setRemaining(Double.valueOf(netLave));
                JSONArray netList = result.optJSONArray("netList");
                if (netList != null && netList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < netList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(netList.getJSONObject(i).optString("name"));
                            item.setTotal(Double.valueOf(netList.getJSONObject(i).optDouble("netTotal")));
                            item.setUsed(Double.valueOf(netList.getJSONObject(i).optDouble("netUse")));
                            item.setRemaining(Double.valueOf(netList.getJSONObject(i).optDouble("netLave")));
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
            int wlanTotal = result.optInt("wlanTotal");
            if (wlanTotal > 0) {
                StatisticsItem wlan = new StatisticsItem();
                wlan.setName(result.optString("wlanName"));
                wlan.setTotal(Integer.valueOf(wlanTotal));
                wlan.setUsed(Integer.valueOf(result.optInt("wlanUse")));
                wlan.setRemaining(Integer.valueOf(result.optInt("wlanLave")));
                JSONArray wlanList = result.optJSONArray("wlanList");
                if (wlanList != null && wlanList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < wlanList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(wlanList.getJSONObject(i).optString("wlanName"));
                            item.setTotal(Integer.valueOf(wlanList.getJSONObject(i).optInt("wlanTotal")));
                            item.setUsed(Integer.valueOf(wlanList.getJSONObject(i).optInt("wlanUse")));
                            item.setRemaining(Integer.valueOf(wlanList.getJSONObject(i).optInt("wlanLave")));
                            item.setUnit(wlanList.getJSONObject(i).optString("wlanUnit", "分钟"));
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    wlan.setItems(items);
                }
                usages.put("wlan", wlan);
            }
            int callTotal = result.optInt("callTotal");
            if (callTotal > 0) {
                StatisticsItem call = new StatisticsItem();
                call.setName("总通话时长");
                call.setTotal(Integer.valueOf(callTotal));
                call.setUsed(Integer.valueOf(result.optInt("callUse")));
                call.setRemaining(Integer.valueOf(result.optInt("callLave")));
                JSONArray callList = result.optJSONArray("callList");
                if (callList != null && callList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < callList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(callList.getJSONObject(i).optString("name"));
                            item.setTotal(Integer.valueOf(callList.getJSONObject(i).optInt("callTotal")));
                            item.setUsed(Integer.valueOf(callList.getJSONObject(i).optInt("callUse")));
                            item.setRemaining(Integer.valueOf(callList.getJSONObject(i).optInt("callLave")));
                            items.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    call.setItems(items);
                }
                usages.put("call", call);
            }
            int smsTotal = result.optInt("smsTotal");
            if (smsTotal > 0) {
                StatisticsItem sms = new StatisticsItem();
                sms.setName("免费短信条数");
                sms.setTotal(Integer.valueOf(smsTotal));
                sms.setUsed(Integer.valueOf(result.optInt("smsUse")));
                sms.setRemaining(Integer.valueOf(result.optInt("smsLave")));
                JSONArray smsList = result.optJSONArray("smsList");
                if (smsList != null && smsList.length() > 0) {
                    List items = new ArrayList();
                    for (int i = 0; i < smsList.length(); i++) {
                        try {
                            StatisticsItem item = new StatisticsItem();
                            item.setName(smsList.getJSONObject(i).optString("name"));
                            item.setTotal(Integer.valueOf(smsList.getJSONObject(i).optInt("smsTotal")));
                            item.setUsed(Integer.valueOf(smsList.getJSONObject(i).optInt("smsUse")));
                            item.setRemaining(Integer.valueOf(smsList.getJSONObject(i).optInt("smsLave")));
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
                callback.onIntegralUpdated(usages, updateTime);
            }
        }
    }

    /**
     * Same cache rule as queryBill without the replay step: 0 accepts any cached notice this
     * month, otherwise it must be younger than checkInterval.
     */
    @Override
    public void queryIntegral(long checkInterval, long delayed) {
        boolean found = false;
        Calendar now = Calendar.getInstance();
        NoticeInfo info = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_SCORE, imsi);
        JSONObject result;
        if (info != null && (System.currentTimeMillis() - info.getReceiveTime().getTime() < checkInterval || checkInterval == 0)) {
            result = parser.parseScore(info.getContent());
            if (result != null) {
                handleScore(result, info.getReceiveTime());
                found = true;
            }
        }
        if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_SCORE), TYPE_SCORE, null, delayed);
        }
    }

    /**
     * A missing score reaches listeners as 0, the optInt default.
     */
    private void handleScore(JSONObject result, Date updateTime) {
        int score = result.optInt("score");
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onMessageCountUpdated(score);
            }
        }
    }

    /**
     * Looks up a monthly fee in the cached in-use list: resultType 1 selects a WLAN name fragment,
     * 2 the data-package name and 3 the SMS-package name. Any other type, no cache or no match
     * returns 0, and no request is sent.
     */
    @Override
    public double getFee(int resultType) {
        String totalName = null;
        double result = 0;
        Calendar now = Calendar.getInstance();
        int year, month;
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        JSONObject cacheResult;
        JSONArray items;
        NoticeInfo cache = dataStore.getMonthNotice(year, month, TYPE_BIZ_QUERY, imsi);
        if (cache != null && cache.getContent() != null && (cacheResult = parser.parsePackageServices(cache.getContent())) != null) {
            items = cacheResult.optJSONArray("bizs");
        } else {
            items = null;
        }
        if (items != null && items.length() > 0) {
            switch (resultType) {
                case 1:
                    totalName = "WLAN";
                    break;
                case 2:
                    totalName = "移动数据流量套餐";
                    break;
                case 3:
                    totalName = "短信套餐";
                    break;
            }
            if (totalName == null) {
                return result;
            }
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    if (item != null) {
                        String itemName = item.optString("name");
                        double itemFee = item.optDouble("value");
                        // The test is a substring match, so the first listed service containing
                        // the fragment wins; services priced at 0 are skipped and do not stop the
                        // search.
                        if (itemName.indexOf(totalName) != -1 && itemFee > 0) {
                            result = itemFee;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // 依次查询基础信息、本月消费、套餐余量和在用业务后开始优化.
    @Override
    public void startOptimize() {
        // A new sequence starts only when no step is pending. Calling startOptimize mid-sequence only
        // restarts the 10-minute timer.
        if (optimizeSteps.size() == 0) {
            for (int type : optimizeTypes)
                optimizeSteps.put(type, type);
            optimizing = true;
            // -1 marks the start: nothing is deleted and the lowest pending step is queried.
            continueOptimize(-1);
        }
        // 10分钟后触发超时检查.
        if (checkTimer != null) {
            // The previous timeout task is cancelled and purged before a new one is scheduled, so
            // an earlier OptimizeTimeoutTask no longer fires.
            checkTimer.cancel();
            timer.purge();
        }
        checkTimer = new OptimizeTimeoutTask(this);
        timer.schedule(checkTimer, 600000);
    }

    // 移除已完成的步骤并执行下一步，全部完成后启动优化.
    private void continueOptimize(int finishedType) {
        // Advances the optimize chain: deletes the finished type, then queries the lowest
        // remaining type and announces the step to sync listeners. The chain moves only when
        // handleSms or queryBaseInfo calls back; once no step remains it reports completion,
        // starts OptimizeThread or reports failure when apiClient is null, and clears optimizing.
        if (optimizing) {
            if (finishedType != -1) {
                optimizeSteps.delete(finishedType);
            }
            if (optimizeSteps.size() > 0) {
                // With all four steps pending the order is type 0 base info, 2 monthly
                // consumption, 4 remaining allowances, then 5 in-use services.
                switch (optimizeSteps.keyAt(0)) {
                    case TYPE_MAIN_PACKAGE:
                        // Each step uses a 20000 ms cache window, so results fetched within the
                        // last 20 s are reused, and passes 300000 ms on as the send delay.
                        queryBaseInfo(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查基础信息");
                            }
                        }
                        break;
                    case TYPE_MONTH_CONSUMPTION:
                        queryBill(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查本月消费");
                            }
                        }
                        break;
                    case TYPE_NET_USAGE:
                        queryFreeUsage(20000L, 300000L);
                        if (syncListeners != null && syncListeners.size() > 0) {
                            for (SyncListener listener : (List<SyncListener>) syncListeners) {
                                listener.onMessage("检查套餐余量");
                            }
                        }
                        break;
                    case TYPE_BIZ_QUERY:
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
                // optimizing is cleared only after the completion callbacks, so isOptimizing still
                // reads true inside them.
                optimizing = false;
            }
        }
    }

    /**
     * Expires subscriptions whose send time is over 360000 ms old, writing status 4 when a record
     * exists, then returns true with a busy notice if a subscription remains.
     */
    @Override
    public boolean checkPendingBiz(String main, String pm, String mno) {
        boolean result = false;
        // 订购超过6分钟视为过期.
        for (int i = 0; i < subscribeTasks.size(); i++) {
            ContactInfo contactInfo = subscribeTasks.get(i);
            if (contactInfo != null) {
                StringBuffer bizKey = new StringBuffer(contactInfo.getUrl());
                bizKey.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
                String key = bizKey.toString();
                Long sentTime = bizTaskTimes.get(key);
                if (System.currentTimeMillis() - sentTime > 360000) {
                    subscribeTasks.remove(i);
                    bizTaskTimes.remove(key);
                    // Clears all subscribe sender prefixes, as finishTask does, though only this
                    // task expired.
                    bizKeyTimes.clear();
                    if (contactInfo.getRank() > 0) {
                        dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
                    }
                }
            }
        }
        if (subscribeTasks.size() > 0) {
            ContactInfo contactInfo = subscribeTasks.get(0);
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onOrderResult(contactInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + contactInfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
            result = true;
        }
        return result;
    }

    // 流量不足时生成加油包等推荐业务.
    @Override
    public List<ContactInfo> getFlowSuggestions() {
        // Suggests data top-ups when the remaining general allowance is at or below the configured
        // threshold. Local traffic is compared with the operator's cached usage, adjusted for
        // night, TD and idle-time traffic and for top-ups opened since that notice. Returns null
        // when there is no usage notice this month or enough data remains; every suggestion
        // returned carries priority 1 and total 2.
        UsageStatistics usageBase;
        Calendar calendar = Calendar.getInstance();
        int year, month;
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        long total;
        // total is this month's local traffic in bytes, received plus sent plus extra, or 0 when
        // no statistics exist.
        usageBase = getMonthStatistics(year, month, true);
        if (usageBase != null)
            total = usageBase.getReceivedBytes() + usageBase.getSentBytes() + usageBase.getExtraBytes();
        else
            total = 0L;
        NoticeInfo dataNotice = dataStore.getMonthNotice(year, month, TYPE_NET_USAGE, imsi);
        if (dataNotice != null && dataNotice.getContent() != null) {
            String dataSource = dataNotice.getContent();
            Map dataUsage = computeNetUsage(dataSource);
            double dataTotal = (Double) dataUsage.get("total");
            double dataDone = (Double) dataUsage.get("use");
            double dataTotalTd = (Double) dataUsage.get("totalTd");
            double dataDoneTd = (Double) dataUsage.get("useTd");
            // 本地统计比运营商已用量多出8M以上时重新估算.
            if (total - (long) (1024.0 * dataDone * 1024.0) > 8388608L) {
                // When local traffic exceeds the operator figure by over 8388608 bytes, total is
                // rebuilt as operator use in bytes plus local traffic since the notice's day and
                // hour plus the free quota. Example: operator 100 MB and local 110 MiB differ by
                // 10 MiB, so the estimate is rebuilt.
                calendar.setTime(dataNotice.getReceiveTime());
                UsageStatistics dataUsageCheck = dataStore.getUsageSince(imsi, year, month, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY));
                if (dataUsageCheck != null) {
                    dataUsageCheck.setExtraBytes(getFreeQuota(year, month, 0));
                    total = (long) (dataDone * 1024L * 1024L) + dataUsageCheck.getReceivedBytes() + dataUsageCheck.getSentBytes() + dataUsageCheck.getExtraBytes();
                }
            }
            // Night and TD use reported by the operator come off the local total, matching
            // computeNetUsage, which leaves those allowances out of the general total.
            double dataDoneNight = (Double) dataUsage.get("useNight");
            if (dataDoneNight > 0.0) {
                total -= (long) (1024.0 * dataDoneNight * 1024.0);
            }
            // 减去TD流量.
            if (dataDoneTd > 0.0) {
                total -= (long) (1024.0 * dataDoneTd * 1024.0);
            }
            // When the notice mentions idle-time traffic, local traffic between hour 23 and hour 6
            // counted from the notice's date is subtracted as well.
            if (dataSource.indexOf("闲时") != -1) {
                // 减去闲时流量.
                Calendar dataCals = Calendar.getInstance();
                dataCals.setTime(dataNotice.getReceiveTime());
                int startYear1 = dataCals.get(Calendar.YEAR);
                int startMonth1 = dataCals.get(Calendar.MONTH);
                int startDay1 = dataCals.get(Calendar.DAY_OF_MONTH);
                UsageStatistics sleepStat = dataStore.getUsageBetweenHours(imsi, startYear1, startMonth1, startDay1, 23, 6);
                if (sleepStat != null) {
                    total -= sleepStat.getReceivedBytes() + sleepStat.getSentBytes();
                }
            }

            // 加上已订购加油包的流量.
            for (Map recharge : (List<Map>) dataStore.getOpenedBusinessesSince(imsi, dataNotice.getReceiveTime())) {
                // Each opened top-up adds its volume in MB to the allowance; the else-if chain
                // means only the first matching price fragment counts for a name, and a null name
                // is skipped.
                String key = (String) recharge.get("name");
                if (key == null)
                    continue;
                if (key.indexOf("3元") != -1 && key.indexOf("加油包") != -1)
                    dataTotal += 10.0;
                else if (key.indexOf("5元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 30.0;
                else if (key.indexOf("10元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 70.0;
                else if (key.indexOf("20元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 150.0;
                else if (key.indexOf("30元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 280.0;
                else if (key.indexOf("50元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 500.0;
                else if (key.indexOf("100元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 2048.0;
                else if (key.indexOf("200元") != -1 && (key.indexOf("加油包") != -1 || key.indexOf("流量专属可选包") != -1))
                    dataTotal += 1024.0;
            }
            // Threshold and recommendations come from loadNetSettings.
            ScheduleItem scheduler = loadNetSettings();
            // Remaining general data is the allowance in MB minus local bytes over 1048576.
            // Example: allowance 100 and local 95 MiB leave 5, which is at or below a threshold of
            // 9.
            if (dataTotal - total / 1024.0 / 1024.0 <= scheduler.getThreshold()) {
                List<ContactInfo> transactions;
                // Without a TD allowance the configured recommendations are returned, or one
                // built-in top-up entry when none are configured.
                if (dataTotalTd == 0.0) {
                    transactions = new ArrayList<ContactInfo>();
                    List<ContactInfo> recommendTransactions = scheduler.getRecommendations();
                    // Recommendations are changed in place: priority and total are written onto
                    // the objects that getRecommendations returned.
                    if (recommendTransactions != null && recommendTransactions.size() != 0) {
                        for (ContactInfo transaction : recommendTransactions) {
                            transaction.setPriority(1);
                            transaction.setTotal(2);
                            transactions.add(transaction);
                        }
                    } else {
                        ContactInfo transaction = new ContactInfo();
                        transaction.setName("net");
                        transaction.setUrl("KTLLJYB3");
                        transaction.setDescription("10086");
                        transaction.setTitle("3元流量加油包");
                        transaction.setRegion("成功订购3元10M流量套餐加油包");
                        transaction.setImagePath("流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                        transaction.setContent("您目前的流量剩余已不足9M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        transaction.setPriority(1);
                        transaction.setTotal(2);
                        transactions.add(transaction);
                    }
                    return transactions;
                }
                // With a TD allowance the operator-side figure must also be low: allowance minus
                // use excluding night and TD at or below the threshold, otherwise null is
                // returned.
                if (dataTotal - (dataDone - dataDoneNight - dataDoneTd) <= scheduler.getThreshold()) {
                    transactions = new ArrayList<ContactInfo>();
                    // checkFree is the TD allowance the operator reports as left; netTotal below
                    // is local traffic since the notice in whole MB, because the long division
                    // truncates, so 1.5 MiB counts as 1.
                    double checkFree = dataTotalTd - dataDoneTd;
                    calendar.setTime(dataNotice.getReceiveTime());
                    UsageStatistics todayTrans = dataStore.getUsageSince(imsi, year, month,
                            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
                    double netTotal = todayTrans != null ? (todayTrans.getReceivedBytes() + todayTrans.getSentBytes()) / 1024L / 1024L : 0.0;
                    List<ContactInfo> recommendTransactions = scheduler.getRecommendations();
                    ContactInfo netTransaction;
                    // A built-in entry is made only when no recommendations are configured; after
                    // day 14 of the month it is the smaller top-up, before that the larger one.
                    if (recommendTransactions != null && recommendTransactions.size() != 0) {
                        netTransaction = null;
                    } else if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 14) {
                        netTransaction = new ContactInfo();
                        netTransaction.setName("net");
                        netTransaction.setUrl("KTLLJYB3");
                        netTransaction.setDescription("10086");
                        netTransaction.setTitle("3元流量加油包");
                        netTransaction.setRegion("成功订购3元10M流量套餐加油包");
                        netTransaction.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                        netTransaction.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                        netTransaction.setPriority(1);
                        netTransaction.setTotal(2);
                        transactions.add(netTransaction);
                    } else {
                        netTransaction = new ContactInfo();
                        netTransaction.setName("net");
                        netTransaction.setUrl("KTLLJYB3");
                        netTransaction.setDescription("10086");
                        netTransaction.setTitle("10元流量加油包");
                        netTransaction.setRegion("成功订购10元70M流量套餐加油包");
                        netTransaction.setImagePath("普通流量已不足9M，建议开通10元加油包\n优化后可省25元。");
                        netTransaction.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
                        netTransaction.setPriority(1);
                        netTransaction.setTotal(2);
                        transactions.add(netTransaction);
                    }
                    // 剩余TD流量也不足时使用推荐业务的对应提示
                    if (checkFree - netTotal <= scheduler.getThreshold()) {
                        // When TD is also low, configured recommendations are returned with their
                        // all-low texts whenever both texts are set; with none configured, control
                        // falls through and the built-in entry is returned.
                        if (recommendTransactions != null && recommendTransactions.size() > 0) {
                            for (ContactInfo transaction : recommendTransactions) {
                                if (!DownloadUtils.isEmpty(transaction.getAllLowTip())
                                        && !DownloadUtils.isEmpty(transaction.getAllLowDetail())) {
                                    transaction.setImagePath(transaction.getAllLowTip());
                                    transaction.setContent(transaction.getAllLowDetail());
                                }
                                transaction.setPriority(1);
                                transaction.setTotal(2);
                                transactions.add(transaction);
                            }
                            return transactions;
                        }
                    } else {
                        // TD still has room: the built-in entry's texts are replaced with advice
                        // to switch to TD or take the smaller top-up.
                        if (netTransaction != null) {
                            // TD流量仍充足，提示切换到TD网络
                            netTransaction.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
                            netTransaction.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
                            return transactions;
                        }
                        // Reached only with configured recommendations, since netTransaction is
                        // null exactly then; each takes its normal-low texts when both are set.
                        for (ContactInfo transaction : recommendTransactions) {
                            if (!DownloadUtils.isEmpty(transaction.getNormalLowTip())
                                    && !DownloadUtils.isEmpty(transaction.getNormalLowDetail())) {
                                transaction.setImagePath(transaction.getNormalLowTip());
                                transaction.setContent(transaction.getNormalLowDetail());
                            }
                            transaction.setPriority(1);
                            transaction.setTotal(2);
                            transactions.add(transaction);
                        }
                    }
                    return transactions;
                }
            }
        }
        return null;
    }

    /**
     * Pairs operator usage from the cached usage notice with local counts, one TaskRecord each for
     * data (type 1), SMS (type 2) and calls (type 3), all with state 0. A figure missing from the
     * notice is skipped, and no notice yields an empty list.
     */
    @Override
    public List<TaskRecord> getDiffRecords() {
        List<TaskRecord> operators = new ArrayList<TaskRecord>();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_NET_USAGE, imsi);
        JSONObject dataResult = null;
        if (notice != null && notice.getContent() != null) {
            dataResult = parser.parseUsageDetails(notice.getContent());
            if (dataResult != null) {
                // The -1 default tells a missing netUse from a real 0, so a notice without data
                // usage produces no data record.
                double netUse = dataResult.optDouble("netUse", -1.0);
                if (netUse > -1.0) {
                    // 数据流量：运营商已用量与本地统计量.
                    UsageStatistics usage = dataStore.getMonthlyTrafficSummary(imsi, year, month);
                    if (usage != null) {
                        long rx = usage.getReceivedBytes();
                        long done = usage.getSentBytes() + rx;
                        TaskRecord operator = new TaskRecord();
                        operator.setType(1);
                        // Operator data is in MB and becomes bytes after a cast that drops the
                        // fraction: 12.7 becomes 12 × 1048576.
                        operator.setOperatorUsed((long) netUse * 1024L * 1024L);
                        operator.setLocalUsed(done);
                        operator.setProvince(provinceCode5);
                        operator.setImsi(imsi);
                        operator.setUpdateTime(notice.getReceiveTime());
                        operator.setState(0);
                        operators.add(operator);
                    }
                }
                // 短信.
                int smsUse = dataResult.optInt("smsUse", -1);
                if (smsUse != -1) {
                    int done = (int) dataStore.sumUsage(4, -1, 0, imsi);
                    TaskRecord operator = new TaskRecord();
                    operator.setType(2);
                    operator.setOperatorUsed((long) smsUse);
                    operator.setLocalUsed((long) done);
                    operator.setProvince(provinceCode5);
                    operator.setImsi(imsi);
                    operator.setUpdateTime(notice.getReceiveTime());
                    operator.setState(0);
                    operators.add(operator);
                }
                // 通话分钟数.
                int callUse = dataResult.optInt("callUse", -1);
                if (callUse != -1) {
                    // The local call sum is divided by 60 with truncation before it is set beside
                    // the operator's call figure.
                    long done = dataStore.sumUsage(2, -1, 0, imsi) / 60L;
                    TaskRecord operator = new TaskRecord();
                    operator.setType(3);
                    operator.setOperatorUsed((long) callUse);
                    operator.setLocalUsed(done);
                    operator.setProvince(provinceCode5);
                    operator.setImsi(imsi);
                    operator.setUpdateTime(notice.getReceiveTime());
                    operator.setState(0);
                    operators.add(operator);
                }
            }
        }
        return operators;
    }

    /**
     * Returns cached in-use service names, trimmed and stripped of '*', skipping empty ones. A
     * JSONException ends the loop early but keeps the names already collected.
     */
    @Override
    public List<String> getOpenedBizNames() {
        List<String> provinces = new ArrayList<String>();
        // 缓存的在用业务名称列表.
        Calendar now = Calendar.getInstance();
        NoticeInfo cache = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_BIZ_QUERY, imsi);
        JSONObject cacheResult;
        JSONArray items;
        if (cache != null) {
            cacheResult = parser.parsePackageServices(cache.getContent());
            if (cacheResult != null) {
                items = cacheResult.optJSONArray("bizs");
                if (items != null && items.length() > 0) {
                    String cityName;
                    try {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item != null) {
                                cityName = item.optString("name");
                                if (DownloadUtils.isEmpty(cityName))
                                    continue;
                                cityName = cityName.trim().replace("*", "");
                                provinces.add(cityName);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return provinces;
    }

    /**
     * Starts a points exchange unless one is queued: main is the item name, pm its score, gm the
     * destination number and mt the text sent. Recording gm in exchangeTargetTimes is what lets
     * handleSms accept replies from that number.
     */
    @Override
    public void exchangeIntegral(String main, Integer pm, String gm, String mt, long delayed) {
        if (exchangeTasks.size() == 0) {
            PagedItem task = new PagedItem();
            task.setScore(pm.intValue());
            task.setName(main);
            task.setSmsBody(mt);
            task.setSmsNumber(gm);
            exchangeTasks.add(task);
            // Both timings start at the same moment; checkPendingExchange expires the task by the
            // name's time and then frees the number's prefix too.
            exchangeTimes.put(main, System.currentTimeMillis());
            exchangeTargetTimes.put(gm, System.currentTimeMillis());
            long publishId = dataStore.insertExchangeRecord(deviceId, imsi, main, pm.intValue(), -1);
            task.setRecordId(publishId);
            // The timeout gets the item name and the destination number, the same pair dropRequest
            // with TYPE_EXCHANGE removes.
            TimerTask task1 = new ExchangeGiftTimeoutTask(this, TYPE_EXCHANGE, main, gm, task);
            sendSmsWithTask(gm, mt, TYPE_EXCHANGE, null, task1, delayed);
            // 提示用户
            if (resultListeners != null && resultListeners.size() > 0) {
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + main + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        } else {
            if (resultListeners != null && resultListeners.size() > 0) {
                PagedItem task = exchangeTasks.get(0);
                for (ResultListener callback : (List<ResultListener>) resultListeners) {
                    callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + task.getName() + "，请您关闭“温馨提示”框等候！", false);
                }
            }
        }
    }

    // 处理积分兑换的回复短信,只检查第一个任务.
    private boolean handleExchangeSms(String main, String pm, long checkTime, int type) {
        // Examines only the first exchange task. Failure phrases and the accepted-for-processing
        // reply both end it with status 1, the success phrases with status 0; a confirmation
        // prompt sends 是 back to the sender with a new 300000 ms timeout and keeps the task.
        // Unmatched text returns false.
        if (exchangeTasks.size() > 0) {
            Iterator<PagedItem> iter = exchangeTasks.iterator();
            if (iter.hasNext()) {
                PagedItem task = iter.next();
                // Failure replies free both timing keys and tell listeners success false before
                // the task is removed.
                if (pm.indexOf("兑换不成功") != -1 || pm.indexOf("兑换编码对应的礼品已经下线") != -1 || (pm.indexOf("所需的基础功能") != -1 && pm.indexOf("导致您无法兑换") != -1) || (pm.indexOf("您兑换的") != -1 && pm.indexOf("月末不接受兑换") != -1) || (pm.indexOf("您本月已兑换") != -1 && pm.indexOf("下月再进行兑换") != -1)) {
                    exchangeTimes.remove(task.getName());
                    exchangeTargetTimes.remove(task.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsConfirmed("兑换结果", pm, false);
                        }
                    }
                    iter.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), 1);
                    }

                    removeTask(checkTime, type);
                    return true;
                }
                if (pm.indexOf("回复任意内容确认兑换") != -1) {
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    removeTask(checkTime, type);
                    // 回复确认兑换，5分钟后超时.
                    long delayed = 300000;
                    TimerTask task2 = new ExchangeGiftTimeoutTask(this, TYPE_EXCHANGE, task);
                    sendSmsWithTask(main, "是", TYPE_EXCHANGE, null, task2, delayed);
                    return true;
                }
                // Accepted-for-processing tells listeners success true and writes status 1.
                if (pm.indexOf("我们已受理") != -1) {
                    exchangeTimes.remove(task.getName());
                    exchangeTargetTimes.remove(task.getSmsNumber());
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsConfirmed("兑换结果", pm, true);
                        }
                    }
                    iter.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), 1);
                    }

                    removeTask(checkTime, type);
                    return true;
                }
                if (pm.indexOf("受理成功") != -1 || pm.indexOf("您已成功通过短信兑换") != -1) {
                    exchangeTimes.remove(task.getName());
                    exchangeTargetTimes.remove(task.getSmsNumber());
                    iter.remove();
                    checkStartTimes.delete(TYPE_EXCHANGE);
                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), 0);
                    }
                    if (resultListeners != null && resultListeners.size() > 0) {
                        for (ResultListener callback : (List<ResultListener>) resultListeners) {
                            callback.onSmsConfirmed("兑换结果", pm, true);
                        }
                    }
                    removeTask(checkTime, type);
                    return true;
                }
            }
        }
        return false;
    }

    // 清理超时的兑换任务，仍有任务时提示用户.
    @Override
    public boolean checkPendingExchange(String smsNumber) {
        // Drops exchange tasks older than 660000 ms with status -2, freeing their sender prefix
        // too, then returns true with a busy notice if one remains.
        boolean result = false;
        if (exchangeTasks.size() > 0) {
            for (int i = 0; i < exchangeTasks.size(); i++) {
                PagedItem task = exchangeTasks.get(i);
                if (task == null)
                    continue;
                String key = task.getName();
                Long sentime = exchangeTimes.get(key);
                // A task without a recorded time is never expired here.
                if (sentime != null && System.currentTimeMillis() - sentime > 660000) {
                    exchangeTimes.remove(key);
                    exchangeTargetTimes.remove(task.getSmsNumber());
                    exchangeTasks.remove(i);
                    if (task.getRecordId() > 0) {
                        dataStore.updateExchangeStatus(task.getRecordId(), -2);
                    }
                }
            }
        }
        if (exchangeTasks.size() > 0) {
            result = true;
        } else
            return result;

        PagedItem task = exchangeTasks.get(0);
        if (resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + task.getName() + "，请您关闭“温馨提示”框等候！", false);
            }
        }

        return result;
    }

    /**
     * True when the sender starts with any exchange destination; with no exchange running the key
     * set is empty and the answer is false.
     */
    private boolean startsWithExchangeKey(String smsNumber) {
        boolean result = false;
        Set<String> keys = exchangeTargetTimes.keySet();
        for (String k : keys) {
            if (smsNumber.startsWith(k)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same prefix test over the subscribe prefixes; finishTask, checkPendingBiz and dropRequest
     * clear the whole set, after which this returns false.
     */
    private boolean startsWithBizKey(String smsNumber) {
        boolean result = false;
        Set<String> keys = bizKeyTimes.keySet();
        for (String k : keys) {
            if (smsNumber.startsWith(k)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * pm is the sender as handleSms passes it. Returns null unless the sender passes handleSms'
     * first gate. Each pending check becomes a map with type, checkTime and, for task types, param
     * holding the task title or item name; unsubscribe, exchange and tariff entries are listed
     * only when a task exists, and exchange only for an exchange sender.
     */
    @Override
    public List<Map<String, Object>> getPendingChecks(String pm, String date) {
        List<Map<String, Object>> pendingTasks = null;
        if (checkStartTimes.size() <= 0 || (!pm.startsWith(serviceNumber) && !startsWithExchangeKey(pm))) {
            if (!startsWithBizKey(pm)) {
                return pendingTasks;
            }
        }
        pendingTasks = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < checkStartTimes.size(); i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            int type = checkStartTimes.keyAt(i);
            long check = (Long) checkStartTimes.valueAt(i);
            item.put("type", type);
            item.put("checkTime", check);
            // Types without a task list, such as the query types, are listed whenever their check
            // is pending.
            switch (type) {
                case TYPE_UNSUBSCRIBE:
                    if (unsubscribeTasks.size() > 0) {
                        ContactInfo contactInfo = unsubscribeTasks.get(0);
                        item.put("param", contactInfo.getTitle());
                        pendingTasks.add(item);
                    }
                    break;
                case TYPE_EXCHANGE:
                    if (exchangeTasks.size() > 0) {
                        if (startsWithExchangeKey(pm)) {
                            PagedItem pagedItem = exchangeTasks.get(0);
                            item.put("param", pagedItem.getName());
                            pendingTasks.add(item);
                        }
                    }
                    break;
                case TYPE_TARIFF_CHANGE:
                    if (tariffChanges.size() > 0) {
                        RecordInfo record = tariffChanges.get(0);
                        item.put("param", record.getTitle());
                        pendingTasks.add(item);
                    }
                    break;
                default:
                    pendingTasks.add(item);
                    break;
            }
        }
        // At most one subscribe entry is added: the loop takes the first value of bizTaskTimes, a
        // HashMap whose iteration order is unspecified, and pairs it with the title of the first
        // subscription.
        if (bizTaskTimes.size() > 0) {
            if (startsWithBizKey(pm)) {
                Collection<Long> values = bizTaskTimes.values();
                for (Long record : values) {
                    long check = record;
                    Map<String, Object> item = new HashMap<String, Object>();
                    ContactInfo contactInfo = subscribeTasks.get(0);
                    int type = TYPE_BIZ_SUBSCRIBE;
                    item.put("type", type);
                    item.put("checkTime", check);
                    item.put("param", contactInfo.getTitle());
                    pendingTasks.add(item);
                    break;
                }
            }
        }
        return pendingTasks;
    }

    // 当天3小时内收到过"系统正在出帐"回复时，直接通知该回复，不再发送查询.
    private boolean hasRecentPendingResult(int type, int year, int month, int day) {
        // True only when a saved reply for this type starts with the given year, month and day
        // digits and is at most 180 minutes old; it then waits 300 ms and replays the saved body
        // to listeners. A timestamp that does not parse becomes 0 and counts as stale.
        String result = pendingOpenResults.get(type);
        boolean has = false;
        if (result != null) {
            StringBuilder smsDate = new StringBuilder();
            smsDate.append(year).append(month).append(day);
            // The date prefix comes from the caller, so queryBill and queryBalance match only a
            // reply saved today, and queryMonthBill matches by the month after its request.
            if (result.startsWith(smsDate.toString())) {
                String[] tmps = result.split("#x");
                long openTime = 0;
                try {
                    openTime = Long.parseLong(tmps[1].trim());
                } catch (Exception e) {
                }
                if (System.currentTimeMillis() - openTime > 180 * 60000) {
                    has = false;
                } else {
                    String smsBody = tmps[2];
                    has = true;
                    try {
                        // The pause runs on the caller's thread before the replay, delaying the
                        // query method that asked.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    notifyCallbacks(type, smsBody);
                }
            } else {
                has = false;
            }
        }
        return has;
    }

    /**
     * Uses a cached base-info notice younger than checkInterval, or any this month when it is 0,
     * else sends the request. Using the cache also advances optimize, since no reply will arrive
     * to do it.
     */
    @Override
    public void queryBaseInfo(long checkInterval, long delayed) {
        Calendar now = Calendar.getInstance();
        NoticeInfo info = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), TYPE_MAIN_PACKAGE, imsi);
        boolean found = false;
        JSONObject jsonResult;
        if (info != null && (System.currentTimeMillis() - info.getReceiveTime().getTime() < checkInterval || checkInterval == 0) && (jsonResult = parser.parseTariff(info.getContent())) != null) {
            handleBaseInfo(jsonResult, info.getReceiveTime());
            found = true;
            // Advances only while the base-info step is still pending; otherwise continueOptimize
            // would query again whichever step is current.
            if (optimizing && optimizeSteps.indexOfKey(TYPE_MAIN_PACKAGE) >= 0) {
                continueOptimize(TYPE_MAIN_PACKAGE);
            }
        }
        if (!found) {
            sendSms(serviceNumber, (String) serviceCodes.get(TYPE_MAIN_PACKAGE), TYPE_MAIN_PACKAGE, null, delayed);
        }
    }

    /**
     * Passes the fixed provinceName with the base, tariff name and tariff info fields; missing
     * fields arrive as empty strings.
     */
    private void handleBaseInfo(JSONObject jsonResult, Date updateTime) {
        if (jsonResult != null && resultListeners != null && resultListeners.size() > 0) {
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onBizUpdated(provinceName, jsonResult.optString("baseName"), jsonResult.optString("tariffName"), jsonResult.optString("tariffInfo"), updateTime);
            }
        }
    }

    /**
     * Requires length 11 and a full match of the prefix pattern: 13 with any third digit, 15 with
     * any third digit but 4, or 18 with 0 or 5 to 9, then eight digits.
     */
    @Override
    public boolean isMobileNumber(String destBillNumber) {
        return destBillNumber != null && destBillNumber.length() == 11 && DownloadUtils.containsMatch(destBillNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
    }

    /**
     * Examines only the first subscription and returns true when any phrase group matched. Groups
     * are tried in order: already opened (status 1), confirmation prompt, success (status 0),
     * explicit failure (3), busy system (3), then the task's own success keywords from getRegion.
     * A body matching an earlier group never reaches a later one.
     */
    private synchronized boolean handleSubscribeSms(String main, String pm, int type) {
        boolean result = false;
        // 处理业务订购的回复短信,只检查第一个任务.
        if (subscribeTasks != null && subscribeTasks.size() > 0) {
            Iterator<ContactInfo> iter = subscribeTasks.iterator();
            if (iter.hasNext()) {
                ContactInfo contactInfo = iter.next();
                if ((pm.indexOf("您已开通") != -1 && pm.indexOf("您已开通的套餐") == -1) || pm.indexOf("您已经申请了相关可选套餐") != -1 || pm.indexOf("该资费24小时内只能办理一次") != -1 || pm.indexOf("在此之前您已申请开通了") != -1 || pm.indexOf("您已办理相关资费") != -1) {
                    // 已开通业务.
                    iter.remove();
                    finishTask(contactInfo, "办理结果", pm, 1, false, type);
                    result = true;
                } else if ((pm.indexOf("您将开通") != -1 && (pm.indexOf("确认开通") != -1 || pm.indexOf("确定开通") != -1)) || (pm.indexOf("您将订购") != -1 && pm.indexOf("确认订购") != -1) || (pm.indexOf("正申请订购") != -1 && pm.indexOf("确认办理") != -1)) {
                    // 需要回复确认.
                    String reply = null;
                    // The confirmation reply goes straight through SmsManager to the replying
                    // number; no new timeout is scheduled, so the task keeps its original one from
                    // subscribeBiz.
                    if (pm.indexOf("回复“1”") != -1 || pm.indexOf("回复1") != -1) {
                        reply = "1";
                    } else if (pm.indexOf("回复“是”") != -1) {
                        reply = "是";
                    }
                    if (reply != null)
                        SmsManager.getDefault().sendTextMessage(main, null, reply, null, null);
                    result = true;
                } else if (pm.indexOf("您申请开通的") != -1 || (pm.indexOf("您订购的") != -1 && pm.indexOf("套餐于") != -1 && pm.indexOf("秒生效") != -1)) {
                    iter.remove();
                    finishTask(contactInfo, "办理结果", pm, 0, true, type);
                    result = true;
                } else if (pm.indexOf("您已经成功订购") != -1 || pm.indexOf("您已成功订购") != -1 || pm.indexOf("您已成功办理") != -1 || pm.indexOf("您已成功开通") != -1 || (pm.indexOf("您已开通") != -1 && pm.indexOf("套餐已生效") != -1) || (pm.indexOf("您办理的") != -1 && pm.indexOf("下月1日生效") != -1) || pm.indexOf("变更套餐成功") != -1 || pm.indexOf("您成功开通") != -1) {
                    // 订购成功消息.
                    iter.remove();
                    finishTask(contactInfo, "办理结果", pm, 0, true, type);
                    // 订购流量加油包成功后启动后续处理线程.
                    if (contactInfo.getTitle() != null && contactInfo.getTitle().indexOf("流量加油包") != -1) {
                        // A successful order whose title names a data top-up also starts
                        // FlowTopUpThread, after finishTask has notified listeners.
                        FlowTopUpThread thread = new FlowTopUpThread(this);
                        thread.start();
                    }
                    result = true;
                } else if ((pm.indexOf("办理失败") != -1 && pm.indexOf("不能叠加办理") != -1) || (pm.indexOf("办理失败") != -1 && pm.indexOf("推荐的业务") != -1) || pm.indexOf("您的金额不足") != -1 || pm.indexOf("受理失败") != -1 || (pm.indexOf("开通") != -1 && pm.indexOf("失败") != -1) || pm.indexOf("无法办理") != -1) {
                    // 订购失败消息.
                    iter.remove();
                    finishTask(contactInfo, "办理结果", pm, 3, false, type);
                    result = true;
                } else if (pm.indexOf("对不起，系统忙，") != -1) {
                    iter.remove();
                    finishTask(contactInfo, "办理结果", pm, 3, false, type);
                    result = true;
                } else {
                    // 匹配业务配置的成功关键字.
                    if (containsKeyword(pm, contactInfo.getRegion())) {
                        // Configured keywords are tried last, so a body that also contains a
                        // failure or busy phrase is settled by that earlier group.
                        iter.remove();
                        finishTask(contactInfo, "办理结果", pm, 0, true, type);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds the timeout task through the send time stored in bizTaskTimes, cancels it and records
     * the second argument as the task status under that time. Does nothing when the key is
     * unknown.
     */
    private void removeBizTask(String key, int pending) {
        Long exitTime = bizTaskTimes.get(key);
        if (exitTime != null) {
            Log.d("CheckSmsHljImpl", "removeBizTask,key=" + key + ",exitTime=" + exitTime);
            TimerTask exitTask = (TimerTask) pendingMap.get(exitTime);
            if (exitTask != null)
                exitTask.cancel();
            // The value comes from handleSms' check argument, passed through handleSubscribeSms
            // and finishTask.
            dataStore.updateTaskStatus(exitTime.longValue(), TYPE_BIZ_SUBSCRIBE, pending);
        }
    }

    /**
     * Reports the unbilled reply: use and balance go to onNetUsageUpdated with the parsed items as
     * name and value strings; nothing happens without listeners.
     */
    private void handleDataUsage(JSONObject result, Date updateTime) {
        if (result != null && resultListeners != null && resultListeners.size() > 0) {
            List<ResultHolder> items = new ArrayList<ResultHolder>();
            JSONArray item2Array = result.optJSONArray("items");
            if (item2Array != null && item2Array.length() > 0) {
                for (int i = 0; i < item2Array.length(); i++) {
                    try {
                        JSONObject item2 = item2Array.getJSONObject(i);
                        ResultHolder resultHolder = new ResultHolder();
                        resultHolder.setName(item2.optString("name"));
                        resultHolder.setValue(item2.optString("value"));
                        items.add(resultHolder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (ResultListener callback : (List<ResultListener>) resultListeners) {
                callback.onNetUsageUpdated(result.optDouble("use"), result.optDouble("balance"), items, updateTime);
            }
        }
    }

    /**
     * Called from the constructor; calling it again would replace every list and map and drop all
     * pending tasks and timings.
     */
    private void initFields() {
        serviceCodes = new SparseArray();
        serviceCodes.put(TYPE_MAIN_PACKAGE, "109001");
        serviceCodes.put(TYPE_MONTH_CONSUMPTION, "103");
        serviceCodes.put(TYPE_UNBILLED_FEE, "102");
        serviceCodes.put(TYPE_NET_USAGE, "109002");
        serviceCodes.put(TYPE_BIZ_QUERY, "0000");
        serviceCodes.put(TYPE_MONTH_BILL, "CXZD");
        serviceCodes.put(TYPE_SCORE, "108001");
        serviceCodes.put(TYPE_DATA_PACKAGE, "109005");
        cancelRequestTimes = new HashMap<String, Long>();
        cancelConfirmTimes = new HashMap<String, Long>();
        exchangeTimes = new HashMap<String, Long>();
        exchangeTargetTimes = new HashMap<String, Long>();
        bizTaskTimes = new HashMap<String, Long>();
        bizKeyTimes = new HashMap<String, Long>();
        this.subscribeTasks = new ArrayList<ContactInfo>();
        this.unsubscribeTasks = new ArrayList<ContactInfo>();
        this.exchangeTasks = new ArrayList<PagedItem>();
        pendingMonthBills = new SparseArray<List<ApiResponse>>();
        optimizeSteps = new SparseIntArray();
        tariffChanges = new ArrayList<RecordInfo>();
        tariffChangeTimes = new HashMap<String, Long>();
        pendingOpenResults = new SparseArray<String>();
    }

    /**
     * Removes one stalled request by type: -1 a subscription, TYPE_BIZ_QUERY the first unsubscribe
     * phase, TYPE_UNSUBSCRIBE the index phase, TYPE_TARIFF_CHANGE a tariff change, TYPE_EXCHANGE
     * an exchange with text as the destination number. Other types are ignored, and no record
     * status is written here.
     */
    @Override
    public void dropRequest(int type, String key, String text, Object item) {
        if (type == -1) {
            bizTaskTimes.remove(key);
            // Every subscribe prefix is cleared, as in finishTask.
            bizKeyTimes.clear();
            subscribeTasks.remove(item);
        } else if (type == TYPE_BIZ_QUERY) {
            // In this phase key is the original title given to unsubscribeBiz.
            cancelRequestTimes.remove(key);
            unsubscribeTasks.remove(item);
        } else if (type == TYPE_UNSUBSCRIBE) {
            // The index was sent for the listed name, which has no '*'.
            for (Iterator<ContactInfo> iter = unsubscribeTasks.iterator(); iter.hasNext();) {
                ContactInfo task = iter.next();
                if (key.equals(task.getTitle().replace("*", ""))) {
                    cancelConfirmTimes.remove(task.getTitle());
                    iter.remove();
                }
            }
        } else if (type == TYPE_TARIFF_CHANGE) {
            // key is the tariff title and item the queued RecordInfo.
            tariffChangeTimes.remove(key);
            tariffChanges.remove(item);
        } else if (type == TYPE_EXCHANGE) {
            // key is the item name and text the destination number, removed from the two timing
            // maps before the task itself.
            exchangeTimes.remove(key);
            exchangeTargetTimes.remove(text);
            exchangeTasks.remove(item);
        }
    }

    /**
     * Returns false when no step is pending. Otherwise drops every step and clears optimizing, so
     * a late reply no longer advances anything; the scheduled OptimizeTimeoutTask is not cancelled
     * here.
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

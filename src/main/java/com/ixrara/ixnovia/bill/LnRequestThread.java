package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one "ln" request off the caller's thread and completes or reports the outcome for one
 * ContactInfo.
 */
class LnRequestThread extends Thread {

    final LnSmsChecker checker;
    final String str;
    final ContactInfo info;

    LnRequestThread(LnSmsChecker checker, String str, ContactInfo info) {
        this.checker = checker;
        this.str = str;
        this.info = info;
    }

    @Override
    public void run() {
        String str = checker.apiClient.openBusiness("ln", checker.cityId, checker.imsi, this.str, info.getTitle(), info.getLevel());
        // A null reply, or one not wrapped in braces, is a transport error. The task is dropped
        // and completed with code 5.
        if (str == null || !str.startsWith("{") || !str.endsWith("}")) {
            checker.bizTasks.remove(info);
            String tip = "为您办理业务：" + info.getTitle() + " 时发生错误,请您稍后再试。";
            checker.completeBizTask(info, "错误", tip, 5, false, -1);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        // A parsed reply without success true completes with code 6. It uses the server's errmsg,
        // or the generic tip if that is absent.
        if (json == null || !json.optBoolean("success")) {
            String tip2 = "为您办理业务：" + info.getTitle() + " 时发生错误,请您稍后再试。";
            int type = 5;
            if (json != null) {
                type = 6;
                tip2 = json.optString("errmsg", "为您办理业务：" + info.getTitle() + " 时发生错误,请您稍后再试。");
            }
            checker.bizTasks.remove(info);
            checker.completeBizTask(info, "错误", tip2, type, false, -1);
            return;
        }
        if (json.optBoolean("success")) {
            // bpId defaults to -1. It is stored in both the store and the item's duration, which
            // openBiz calls later receive.
            int bpId = json.optInt("bpId", -1);
            checker.dataStore.updateBusinessBpId(info.getRank(), bpId);
            info.setDuration(bpId);
            // Success only tells listeners the request was submitted. The task stays in bizTasks
            // until a result or timeout.
            if (checker.resultListeners != null && checker.resultListeners.size() > 0) {
                for (ResultListener listener : checker.resultListeners) {
                    listener.onOrderResult(info, "温馨提示",
                            "尊敬的客户！系统已为您提交开通"
                                    + info.getTitle()
                                    + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！",
                            false);
                }
            }
        }
    }
}

/*
 * Background thread that submits a business order for HnSmsChecker to the server and turns the
 * reply into bookkeeping and listener callbacks. A successful reply stores the server's bpId and
 * sends a wait-for-confirmation notice. Every failure path clears the order and stores an error
 * status before listeners are told.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

class OpenBusinessThread3 extends Thread {
    final HnSmsChecker manager;
    final String phoneNumber;
    final ContactInfo business;
    final String taskKey;

    OpenBusinessThread3(HnSmsChecker hnSmsChecker, String str, ContactInfo contactInfo, String str2) {
        this.manager = hnSmsChecker;
        this.phoneNumber = str;
        this.business = contactInfo;
        this.taskKey = str2;
    }

    @Override
    public void run() {
        String jsonTxt = this.manager.apiClient.openBusiness("hn", this.manager.cityId.intValue(), this.manager.imsi, this.phoneNumber, this.business.getTitle(), this.business.getLevel());
        String errorMsg;
        int type;
        // The brace check filters non-JSON replies before parsing; for example, a null reply or
        // one reading "OK" goes straight to the else branch and local status 5.
        if (jsonTxt != null && jsonTxt.startsWith("{") && jsonTxt.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(jsonTxt);
                // A parsed reply without success true is stored as status 6 and shows the server's
                // errmsg.
                if (json == null || !json.optBoolean("success")) {
                    errorMsg = "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。";
                    if (json != null) {
                        // optString keeps the generic message when errmsg is absent, so listeners
                        // always receive some text.
                        errorMsg = json.optString("errmsg", errorMsg);
                        type = 6;
                    } else {
                        type = 5;
                    }
                    // Failure cleanup removes the order from handleTimes and bizTasks and calls
                    // cancelPendingTask before storing the status and notifying listeners. The
                    // parse-error and non-JSON branches repeat the same steps with status 5.
                    this.manager.handleTimes.remove(this.taskKey);
                    this.manager.bizTasks.remove(this.business);
                    this.manager.cancelPendingTask(this.taskKey, -1);
                    this.manager.dataStore.updateBusinessStatus(this.business.getRank(), type);
                    if (this.manager.resultListeners != null && this.manager.resultListeners.size() > 0) {
                        for (ResultListener callback : this.manager.resultListeners) {
                            callback.onOrderResult(this.business, "错误", errorMsg, false);
                        }
                    }
                } else if (json.optBoolean("success")) {
                    // bpId defaults to -1 when absent. The value is saved under the business's
                    // rank and set as its duration, which BusinessTimeoutThread2 and
                    // SendStatusThread pass to updateOrderStatus.
                    type = json.optInt("bpId", -1);
                    this.manager.dataStore.updateBusinessBpId(this.business.getRank(), type);
                    this.business.setDuration(type);
                    if (this.manager.resultListeners != null && this.manager.resultListeners.size() > 0) {
                        for (ResultListener callback2 : this.manager.resultListeners) {
                            // Success here is only a submission: listeners are told to wait, and
                            // to reply to the confirmation SMS for the order to go through.
                            callback2.onOrderResult(this.business, "温馨提示", "尊敬的客户！系统已为您提交开通" + this.business.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！", false);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.manager.handleTimes.remove(this.taskKey);
                this.manager.bizTasks.remove(this.business);
                this.manager.cancelPendingTask(this.taskKey, -1);
                this.manager.dataStore.updateBusinessStatus(this.business.getRank(), 5);
                errorMsg = "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。";
                if (this.manager.resultListeners != null && this.manager.resultListeners.size() > 0) {
                    for (ResultListener callback4 : this.manager.resultListeners) {
                        callback4.onOrderResult(this.business, "错误", errorMsg, false);
                    }
                }
            }
        } else {
            this.manager.handleTimes.remove(this.taskKey);
            this.manager.bizTasks.remove(this.business);
            this.manager.cancelPendingTask(this.taskKey, -1);
            this.manager.dataStore.updateBusinessStatus(this.business.getRank(), 5);
            errorMsg = "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。";
            if (this.manager.resultListeners != null && this.manager.resultListeners.size() > 0) {
                for (ResultListener callback3 : this.manager.resultListeners) {
                    callback3.onOrderResult(this.business, "错误", errorMsg, false);
                }
            }
        }
    }
}

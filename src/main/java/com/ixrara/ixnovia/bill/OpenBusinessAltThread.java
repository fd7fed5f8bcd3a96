/*
 * Submits one business order on a background thread and turns the server reply into a pending
 * notice or a failure. Failure comes from a reply that is null or not brace-wrapped, one that does
 * not parse, or one without a true success flag. Each failure removes the order from bizTasks and
 * ends it through finishBizTask. It uses code 5 when the reply is unusable and code 6 when the
 * parsed reply refuses, with the server's errmsg. On success the bpId is saved against the order's
 * rank and put in the order's duration field, which BusinessTimeoutTask2 later reads to report
 * status.
 */
package com.ixrara.ixnovia.bill;

import java.util.Iterator;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same order flow as OpenBusinessThread2, but submitted under "gz" and cleaned up through
 * bizTasks and finishBizTask.
 */
class OpenBusinessAltThread extends Thread {
    final GzTrafficSmsChecker controller;
    final ContactInfo orderItem;
    final String textKey;

    OpenBusinessAltThread(GzTrafficSmsChecker controller, String textKey, ContactInfo orderItem) {
        this.controller = controller;
        this.textKey = textKey;
        this.orderItem = orderItem;
    }

    @Override
    public void run() {
        final String output = controller.apiClient.openBusiness("gz", controller.cityId.intValue(), controller.imsi, textKey,
                this.orderItem.getTitle(), this.orderItem.getLevel());
        // Quick shape test before parsing: an empty string or an HTML error page fails
        // startsWith("{") and goes straight to code 5.
        if (output == null || !output.startsWith("{") || !output.endsWith("}")) {
            controller.bizTasks.remove(this.orderItem);
            controller.finishBizTask(this.orderItem, "错误", "为您办理业务：" + this.orderItem.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);

        } else {
            try {
                JSONObject json = new JSONObject(output);
                if (json == null || !json.optBoolean("success")) {
                    String errText = "为您办理业务：" + this.orderItem.getTitle() + " 时发生错误,请您稍后再试。";
                    int code = 5;
                    if (json != null) {
                        code = 6;
                        // optString returns the generic text when the reply has no errmsg.
                        errText = json.optString("errmsg", "为您办理业务：" + this.orderItem.getTitle() + " 时发生错误,请您稍后再试。");
                    }
                    // Removal from bizTasks comes before finishBizTask on every failure path.
                    controller.bizTasks.remove(this.orderItem);
                    controller.finishBizTask(this.orderItem, "错误", errText, code, false, -1);

                } else {
                    if (json.optBoolean("success")) {
                        // A reply without bpId stores -1, and the timeout task then skips the
                        // server report because it needs a positive duration.
                        int nextInt = json.optInt("bpId", -1);
                        controller.dataStore.updateBusinessBpId(this.orderItem.getRank(), nextInt);
                        this.orderItem.setDuration(nextInt);
                        String body = "尊敬的客户！系统已为您提交开通" + this.orderItem.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！"
                                + "办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！";

                        // On success the order stays in bizTasks, so the timeout task can still
                        // close it later.
                        if (controller.resultListeners != null && controller.resultListeners.size() > 0) {
                            Iterator<ResultListener> it = controller.resultListeners.iterator();
                            while (it.hasNext()) {
                                (it.next()).onOrderResult(this.orderItem, "温馨提示", body, false);
                            }

                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error is treated like an unusable reply, code 5.
                controller.bizTasks.remove(this.orderItem);
                controller.finishBizTask(this.orderItem, "错误", "为您办理业务：" + this.orderItem.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
            }
        }

    }
}

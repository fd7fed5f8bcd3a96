/*
 * Sends one business order for a CheckSmsGxImpl under the "gx" region and settles it from the
 * reply. A null reply, one not wrapped in braces, or a parse failure ends the order with code 5. A
 * parsed reply whose success flag is not true ends it with code 6 and the server's errmsg, or
 * generic text if errmsg is missing. Each failure first removes the order from orderTasks and then
 * calls removeTaskAndBizMap. On success, the returned bpId is saved against the order's rank and
 * in its duration field. Listeners then get a notice that the application was submitted and the
 * result will follow.
 */
package com.ixrara.ixnovia.bill;

import java.util.Iterator;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

class OpenBusinessThread2 extends Thread {
    final CheckSmsGxImpl controller;
    final String businessKey;
    final ContactInfo business;

    OpenBusinessThread2(CheckSmsGxImpl controller, String businessKey, ContactInfo business) {
        this.controller = controller;
        this.businessKey = businessKey;
        this.business = business;
    }

    @Override
    public void run() {
        final String output = controller.apiClient.openBusiness("gx", controller.cityId.intValue(), controller.imsi, businessKey, this.business.getTitle(), this.business.getLevel());
        // For example a null or "error" reply fails here without reaching the JSON parser.
        if (output == null || !output.startsWith("{") || !output.endsWith("}")) {
            controller.orderTasks.remove(this.business);
            controller.removeTaskAndBizMap(this.business, "错误", "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);

        } else {
            try {
                JSONObject json = new JSONObject(output);
                if (json == null || !json.optBoolean("success")) {
                    String errText = "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。";
                    int code = 5;
                    // Reaching this branch means the reply parsed but refused, so the code becomes
                    // 6.
                    if (json != null) {
                        code = 6;
                        errText = json.optString("errmsg", "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。");

                    }

                    controller.orderTasks.remove(this.business);
                    controller.removeTaskAndBizMap(this.business, "错误", errText, code, false, -1);

                } else {
                    if (json.optBoolean("success")) {
                        // bpId falls back to -1 when absent, and that -1 is then stored and kept
                        // as the duration.
                        int bpId = json.optInt("bpId", -1);
                        controller.dataStore.updateBusinessBpId(this.business.getRank(), bpId);
                        this.business.setDuration(bpId);
                        String body = "尊敬的客户！系统已为您提交开通" + this.business.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！"
                                + "办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！";
                        // The order is left in orderTasks here, so it remains open until a later
                        // step removes it.
                        if (controller.resultListeners != null && controller.resultListeners.size() > 0) {
                            Iterator<ResultListener> it = controller.resultListeners.iterator();
                            while (it.hasNext()) {
                                (it.next()).onOrderResult(this.business, "温馨提示", body, false);
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                controller.orderTasks.remove(this.business);
                controller.removeTaskAndBizMap(this.business, "错误", "为您办理业务：" + this.business.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
            }
        }
    }
}

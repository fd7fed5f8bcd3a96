/*
 * Background thread that asks the server to open a business for a ShxSmsChecker and then acts on
 * the reply. A reply that is not brace-delimited, does not parse, or lacks success true removes
 * the business from handleTasks and finishes it as an error. A successful reply stores the
 * returned bpId in the data store and on the business, then shows listeners a notice that the
 * final result will follow.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class BusinessOpenThread2 extends Thread {

    final ShxSmsChecker manager;
    final String requestArg;
    final ContactInfo business;

    BusinessOpenThread2(ShxSmsChecker shanghaiSmsChecker, String requestArg, ContactInfo contactInfo) {
        manager = shanghaiSmsChecker;
        this.requestArg = requestArg;
        this.business = contactInfo;
    }

    @Override
    public void run() {
        int bpId;
        int cityId = manager.cityId;
        // A null reply falls through to the final else branch and is finished with key 5.
        String returnStr = manager.apiClient.openBusiness("shx", cityId, manager.imsi, requestArg, business.getTitle(), business.getLevel());
        // This is only a shape check: text such as "{x}" passes here, and the JSON parse below
        // decides the rest.
        if (returnStr != null && returnStr.startsWith("{") && returnStr.endsWith("}")) {
            try {
                // Malformed JSON inside the braces is caught below and fails with key 5 and the
                // generic message.
                JSONObject jsonObject = new JSONObject(returnStr);
                // A missing or non-boolean success field reads as false and is treated as a
                // failure.
                if (jsonObject == null || !jsonObject.optBoolean("success")) {
                    String errmsg = "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。";
                    int key = 5;
                    if (jsonObject != null) {
                        // Key 6 marks a failure the server reported; its errmsg, if present,
                        // replaces the generic text. Key 5 is used for null, non-JSON or
                        // unparseable replies.
                        key = 6;
                        errmsg = jsonObject.optString("errmsg", "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。");
                    }
                    // Removed before finishTask so the failed business is no longer in handleTasks
                    // when finishTask runs.
                    manager.handleTasks.remove(business);
                    manager.finishTask(business, "错误", errmsg, key, false, -1);
                } else if (jsonObject.optBoolean("success")) {
                    // An absent bpId gives -1, and that value is written both to the store and to
                    // duration. The timeout tasks send a remote update only when duration is above
                    // 0.
                    bpId = jsonObject.optInt("bpId", -1);
                    manager.dataStore.updateBusinessBpId(business.getRank(), bpId);
                    business.setDuration(bpId);
                    // Listeners get a waiting notice with the flag false, not the final outcome of
                    // the order.
                    if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
                        for (ResultListener rl : (List<ResultListener>) manager.resultListeners) {
                            rl.onOrderResult(business, "温馨提示",
                                    "尊敬的客户！系统已为您提交开通" + business.getTitle()
                                            + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！",
                                    false);
                        }
                    }
                }
            } catch (JSONException e) {
                // Same outcome as a non-JSON reply: the generic message with key 5.
                e.printStackTrace();
                manager.handleTasks.remove(business);
                manager.finishTask(business, "错误", "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
            }
        } else {
            manager.handleTasks.remove(business);
            manager.finishTask(business, "错误", "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
        }
    }
}

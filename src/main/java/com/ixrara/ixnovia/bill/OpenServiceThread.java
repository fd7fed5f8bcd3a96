/*
 * Asks the server, on a background thread, to open a business for one contact. It sends the
 * province code, the city id, imsi, the given statement and the contact's title and level. On
 * success it stores the returned bpId with the contact and tells result listeners the request was
 * submitted. On any failure it calls dropRequest for the contact and then finishTask with an error
 * message.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

class OpenServiceThread extends Thread {

	OpenServiceThread(BaseSmsChecker outer, String stmt, ContactInfo info) {
		this.manager = outer;
		this.title = stmt;
		this.info = info;
	}

	@Override
	public void run() {
		// 请求服务器端开通业务
		String response = manager.apiClient.openBusiness(manager.getProvinceCode(), manager.cityId.intValue(), manager.imsi, title, info.getTitle(), info.getLevel());

		// A reply that is null or is not wrapped in braces counts as failure with alert type 5 and
		// the generic message.
		if (response != null && response.startsWith("{") && response.endsWith("}")) {
			try {
				JSONObject responseObj = new JSONObject(response);

				if (responseObj == null || !responseObj.optBoolean("success")) {
					manager.dropRequest(-1, null, null, info);

					String errorMessage = "为您办理业务：" + info.getTitle() + " 时发生错误,请您稍后再试。";

					// Type 5 marks a generic local error and type 6 a server-reported one.
					// {"success":false,"errmsg":"x"} gives type 6 with message x.
					// {"success":false} gives type 6 with the default text, because optString
					// falls back to it.
					int alertType = 5;

					if (responseObj != null) {
						alertType = 6;
						errorMessage = responseObj.optString("errmsg", errorMessage);
					}

					manager.finishTask(info, "错误", errorMessage, alertType, false, -1);
				} else {
					if (responseObj.optBoolean("success")) {
						// A missing bpId becomes -1. The timeout tasks report to the server only
						// when the duration is above 0, so -1 later skips that report.
						int bpId = responseObj.optInt("bpId", -1);
						manager.dataStore.updateBusinessBpId(info.getRank(), bpId);
						// The bpId is kept in the duration field; CallReportThread and the timeout
						// report threads read it back through getDuration as the order id.
						info.setDuration(bpId);

						if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
							for (ResultListener rl : manager.resultListeners) {
								rl.onOrderResult(info, "温馨提示", "尊敬的客户！系统已为您提交开通" + info.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！", false);
							}
						}
					}
				}
			} catch (JSONException e) {
				// Malformed JSON that passed the brace check is handled like a missing reply: the
				// request is dropped and a type 5 error is shown.
				e.printStackTrace();
				manager.dropRequest(-1, null, null, info);
				manager.finishTask(info, "错误", "为您办理业务：" + info.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
			}
		} else {
			manager.dropRequest(-1, null, null, info);
			String errorMessage = "为您办理业务：" + info.getTitle() + " 时发生错误,请您稍后再试。";
			manager.finishTask(info, "错误", errorMessage, 5, false, -1);
		}
	}

	private BaseSmsChecker manager;
	private ContactInfo info;
	private String title;
}

/*
 * Background request that asks the server to open a business for a phone number on the hub route.
 * A JSON response with success true stores the returned bpId on both the record and the object and
 * shows listeners a wait-for-confirmation notice; any other outcome removes the business from the
 * subscribe list and ends it through finishBiz.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//办理业务线程
class OpenBusinessThread4 extends Thread {
	/** 上层业务类 */
	final CheckSmsHub manager;
	/** 要办理业务的手机号码 */
	final String phoneNumber;
	/** 要办理的业务对象 */
	final ContactInfo business;
	
	OpenBusinessThread4(CheckSmsHub mgr, String number, ContactInfo biz) {
		manager = mgr;
		phoneNumber = number;
		business = biz;
	}
	
	//线程执行的方法
	@Override
	public void run() {
		String response = manager.apiClient.openBusiness("hub", manager.cityId, manager.imsi, phoneNumber, business.getTitle(), business.getLevel());
		// Only text wrapped in braces is parsed; null or any other text is treated as a failure
		// with code 5.
		if (response != null && response.startsWith("{") && response.endsWith("}")) {
			JSONObject data;
			try {
				data = new JSONObject(response);
				if (data != null && data.optBoolean("success")) {
					if (data.optBoolean("success")) {
						// A missing bpId gives -1, which later stops the timeout handling from
						// reporting a status to the server.
						int duration = data.optInt("bpId", -1);
						manager.dataStore.updateBusinessBpId(business.getRank(), duration);
						business.setDuration(duration);
						//更新办理结果通知
						if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
							for (ResultListener observer : (List<ResultListener>) manager.resultListeners) {
								observer.onOrderResult(business, "温馨提示",
										"尊敬的客户！系统已为您提交开通" + business.getTitle() +
										"的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！"
										+ "办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信" +
										"(10658777开头的短信)才能正常办理业务。请您关闭“温馨提示”框等候！", false);
							}
						}
					}
				} else {
					// Code 5 is the generic error; code 6 means the server answered, and its
					// errmsg, or the default text, is shown.
					int errno = 5;
					String message = "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。";
					if (data != null) {
						errno = 6;
						message = data.optString("errmsg", "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。");
					}
					manager.subscribeList.remove(business);
					manager.finishBiz(business, "错误", message, errno, false, -1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				manager.subscribeList.remove(business);
				manager.finishBiz(business, "错误", "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
			}
		} else {
			manager.subscribeList.remove(business);
			String message = "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。";
			manager.finishBiz(business, "错误", message, 5, false, -1);
		}
	}
}

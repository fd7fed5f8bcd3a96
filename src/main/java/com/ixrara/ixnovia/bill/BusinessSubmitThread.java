package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the app's server open a business for the number the user gave; the carrier's result comes
 * later by SMS. A refusal or no usable answer ends the order with an error.
 */
class BusinessSubmitThread extends Thread {
	final JilinSmsChecker manager;
	final String phoneNumber;
	final ContactInfo business;

	BusinessSubmitThread(JilinSmsChecker manager, String phoneNumber, ContactInfo business) {
		this.manager = manager;
		this.phoneNumber = phoneNumber;
		this.business = business;
	}

	@Override
	public void run() {
		String response = manager.apiClient.openBusiness("jl", manager.cityId, manager.imsi, phoneNumber,
				business.getTitle(), business.getLevel());
		String message = "为您办理业务：" + business.getTitle() + " 时发生错误,请您稍后再试。";
		int errno = 5;
		if (response != null && response.startsWith("{") && response.endsWith("}")) {
			try {
				JSONObject data = new JSONObject(response);
				if (data.optBoolean("success")) {
					int bpId = data.optInt("bpId", -1);
					manager.dataStore.updateBusinessBpId(business.getRank(), bpId);
					business.setDuration(bpId);
					for (ResultListener listener : manager.resultListeners) {
						listener.onOrderResult(business, "温馨提示", "尊敬的客户！系统已为您提交开通" + business.getTitle()
								+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
					return;
				}
				errno = 6;
				message = data.optString("errmsg", message);
			} catch (JSONException e) {
				errno = 5;
			}
		}
		manager.handlingBizs.remove(business);
		manager.finishBizTask(business, "错误", message, errno, false, -1);
	}
}

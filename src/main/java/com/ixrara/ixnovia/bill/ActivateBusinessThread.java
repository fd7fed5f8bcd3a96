package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to open a business for CheckSmsHbImpl. On failure it ends the task; on success
 * it stores the returned bpId and tells listeners to wait for the carrier's reply.
 */
class ActivateBusinessThread extends Thread {

	final CheckSmsHbImpl manager;
	final String cmd;
	final ContactInfo biz;

	ActivateBusinessThread(CheckSmsHbImpl manager, String cmd, ContactInfo biz) {
		this.manager = manager;
		this.cmd = cmd;
		this.biz = biz;
	}

	@Override
	public void run() {
		String response = manager.apiClient.openBusiness("hb", manager.cityId.intValue(), manager.imsi, cmd, biz.getTitle(), biz.getLevel());
		String errorMessage = "为您办理业务：" + biz.getTitle() + " 时发生错误,请您稍后再试。";
		// Only a body wrapped in braces is read; anything else ends the task with alert type 5.
		if (response == null || !response.startsWith("{") || !response.endsWith("}")) {
			manager.openTasks.remove(biz);
			manager.finishBizTask(biz, "错误", errorMessage, 5, false, -1);
			return;
		}
		try {
			JSONObject reply = new JSONObject(response);
			if (!reply.optBoolean("success")) {
				// Type 6 marks a refusal of the server, with its errmsg when present.
				manager.openTasks.remove(biz);
				manager.finishBizTask(biz, "错误", reply.optString("errmsg", errorMessage), 6, false, -1);
				return;
			}
			int bpId = reply.optInt("bpId", -1);
			manager.dataStore.updateBusinessBpId(biz.getRank(), bpId);
			biz.setDuration(bpId);
			for (ResultListener listener : manager.resultListeners) {
				listener.onOrderResult(biz, "温馨提示", "尊敬的客户！系统已为您提交开通" + biz.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
		} catch (JSONException e) {
			manager.openTasks.remove(biz);
			manager.finishBizTask(biz, "错误", errorMessage, 5, false, -1);
		}
	}
}

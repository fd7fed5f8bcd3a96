/*
 * Thread that submits a business opening for the fj region on behalf of FujianSmsChecker and
 * reports the result. The request carries the city id, both imsi values, the business title and
 * level. On success the returned bpId is saved and listeners get a "please wait" notice. On each
 * failure path the item leaves openRequests and finishBizTask is called with -1.
 */
package com.ixrara.ixnovia.bill;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * 提交业务开通请求，并通知办理结果
 * @see FujianSmsChecker
 *
 */
class OpenFjThread extends Thread {
	OpenFjThread(final FujianSmsChecker owner, final String imsi, final ContactInfo rateItem) {
		this.owner = owner;
		this.imsi = imsi;
		this.rateItem = rateItem;
	}
	
	public void run() {
		// 向服务器提交业务开通请求
		String response = owner.apiClient.openBusiness("fj", owner.cityId
				.intValue(), owner.imsi, imsi, rateItem.getTitle(),
				rateItem.getLevel());
		// Anything other than a brace-wrapped body, null included, fails with status 5 before
		// parsing.
		if (response != null && response.startsWith("{")
				&& response.endsWith("}")) {
			try {
				JSONObject jo = new JSONObject(response);
				// Only an explicit true success flag counts; false or absent goes to the error
				// branch.
				if (jo != null && jo.optBoolean("success")) {
					boolean success = jo.optBoolean("success");
					if (success) {
						// 处理提交成功结果
						int bpId = jo.optInt("bpId", -1);
						owner.dataStore.updateBusinessBpId(rateItem.getRank(), bpId);
						rateItem.setDuration(bpId);
						if (owner.resultListeners != null
								&& owner.resultListeners.size() > 0) {
							for (ResultListener callback : owner.resultListeners) {
								callback
										.onOrderResult(
												rateItem,
												"温馨提示",
												"尊敬的客户！系统已为您提交开通"
														+ rateItem.getTitle()
														+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！"
														+ "办理业务需要回复确认短信，如果您装有管家类的APP，可能会被拦截，你需要到被拦截短信中恢复订购确认短信(10658777开头的短信)才能正常办理业务。"
														+ "请您关闭“温馨提示”框等候！", false);
							}
						}

					}

				} else {
					String message = "为您办理业务："
							+ rateItem.getTitle() + " 时发生错误,请您稍后再试。";
					int status = 5;
					if (jo != null) {
						// With a parsed reply the status becomes 6 and the message is the server's
						// errmsg when present.
						status = 6;
						message = jo.optString("errmsg", "为您办理业务："
								+ rateItem.getTitle() + " 时发生错误,请您稍后再试。");
					}
					owner.openRequests.remove(rateItem);
					owner.finishBizTask(rateItem, "错误", message, status,
							false, -1);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				// A parse failure removes the request and reports status 5 with the generic error
				// text.
				owner.openRequests.remove(rateItem);
				owner.finishBizTask(rateItem, "错误", "为您办理业务："
						+ rateItem.getTitle() + " 时发生错误,请您稍后再试。", 5, false, -1);
			}
		} else {
			owner.openRequests.remove(rateItem);
			String message = "为您办理业务："
					+ rateItem.getTitle() + " 时发生错误,请您稍后再试。";
			owner.finishBizTask(rateItem, "错误", message, 5, false, -1);
		}
	}

	private FujianSmsChecker owner;
	private String imsi;
	private ContactInfo rateItem;
}

/*
 * Thread that uploads today's data and then asks the server to optimize. It runs the day stat,
 * charge point and day bill saves for the owner's imsi. Only if all three return true does it
 * submit the request and fetch the result for the owner to apply. Sync listeners get onStart after
 * the result is applied, or failure code 2 when a save or the submit fails.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;

/**
 * 检查当天数据后提交优化请求，并解析返回结果
 * @see FujianSmsChecker
 *
 */
class OptimizeThread extends Thread {
	OptimizeThread (final BaseSmsChecker owner) {
		this.owner = owner;
	}
	
	public void run() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero based, so March is 2, and it is passed on unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		boolean hasCurrDay = owner.bizSync.uploadDayStat(year, month,
				day, owner.imsi);
		boolean hasDetailData = owner.bizSync.saveChargePoints(year, month,
				day, owner.imsi, owner.prefs, false);
		boolean hasLocationData = owner.bizSync.saveDayBill(year, month,
				day, owner.imsi, owner.prefs, false);
		// Any one save returning false sends every sync listener failure code 2 and stops.
		if (hasCurrDay && hasDetailData && hasLocationData) {
			ApiClient store = ((IxnoViaApplication) owner.
					context.getApplicationContext()).getApiClient();
			String response = store.submitOptimize(owner.imsi,
					owner.getProvinceCode(), 1);
			// The submit counts as accepted only if the reply text contains "success" anywhere.
			if (response == null
					|| response.indexOf("success") == -1) {
				if (owner.syncListeners != null	&& owner.syncListeners.size() > 0) {
					for (SyncListener listener : owner.syncListeners) {
						listener.onFailure(2,
								"优化时发生错误，无法优化!");
					}
				}
				return;
			}
			response = store.fetchOptimizeResult(owner.imsi);
			// A null fetch result ends the thread with no listener call at all.
			if (response == null) {
				return;
			}
			owner.applyOptimizeResult(response);// 解析返回信息
			if (owner.syncListeners != null
					&& owner.syncListeners.size() > 0) {
				for (SyncListener listener : owner.syncListeners) {
					// Listeners are told to start only after applyOptimizeResult has processed the
					// reply.
					listener.onStart();
				}
			}
		} else {
			if (owner.syncListeners != null	&& owner.syncListeners.size() > 0) {
				for (SyncListener listener : owner.syncListeners) {
					listener.onFailure(2,
							"优化时发生错误，无法优化!");
				}
			}
			return;
		}
	}
	
	private BaseSmsChecker owner;
}

/*
 * Runs an optimization pass for the SIM on a background thread. It first uploads today's stats and
 * saves the charge points and the day bill, and all three must succeed; it then asks the server to
 * optimize and, if the reply contains "success", fetches and applies the result and calls onStart
 * on the sync listeners. Any failed step reports error code 2 to the listeners.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;
import java.util.List;

//优化业务线程
class OptimizeThread2 extends Thread {
	/** 上层业务类 */
	final BaseSmsChecker manager;
	
	OptimizeThread2(BaseSmsChecker mgr) {
		manager = mgr;
	}
	
	//线程执行的方法
	@Override
	public void run() {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is passed as 0.
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DATE);
		boolean gotYear = manager.bizSync.uploadDayStat(year, month, day, manager.imsi);
		// All three sync calls run even if an earlier one fails, because their results are only
		// combined afterwards.
		boolean gotRecords = manager.bizSync.saveChargePoints(year, month, day, manager.imsi, manager.prefs, false);
		boolean gotTariffs = manager.bizSync.saveDayBill(year, month, day, manager.imsi, manager.prefs, false);
		if (gotYear && gotRecords && gotTariffs) {
			//上报优化信息
			IxnoViaApplication app = (IxnoViaApplication) manager.context.getApplicationContext();
			ApiClient dataStore = app.getApiClient();
			String report = dataStore.submitOptimize(manager.imsi, manager.getProvinceCode(), 1);
	 		if (report != null && report.indexOf("success") != -1) {
				//优化成功后更新优化信息
	 			String json = dataStore.fetchOptimizeResult(manager.imsi);
	 			// A null result from the fetch after a successful submit notifies no listener at
	 			// all.
	 			if (json != null) {
					manager.applyOptimizeResult(json);
					//通知优化成功
					if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
						for (SyncListener observer : (List<SyncListener>) manager.syncListeners) {
							observer.onStart();
						}
					}
				}
			} else {
				//通知优化失败
				if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
					for (SyncListener observer : (List<SyncListener>) manager.syncListeners) {
						observer.onFailure(2, "优化时发生错误，无法优化!");
					}
				}
			}
		} else {
			//通知优化失败
			if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
				for (SyncListener observer : (List<SyncListener>) manager.syncListeners) {
					observer.onFailure(2, "优化时发生错误，无法优化!");
				}
			}
		}
	}
}

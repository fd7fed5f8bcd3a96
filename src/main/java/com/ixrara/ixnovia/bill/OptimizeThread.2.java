/*
 * Runs an optimize request on a background thread. It first uploads today's stats, charge points
 * and day bill through bizSync. Only if all three return true does it submit the optimize request
 * and fetch the result. It then passes the result to applyOptimizeResult before signalling onStart
 * to the sync listeners. Failed uploads or a failed submit report code 2 to each listener.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;

class OptimizeThread extends Thread {
	
	OptimizeThread(CheckSmsXjImpl outer) {
		this.manager = outer;
	}

	@Override
	public void run() {
		// 获取当前日期
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), and this value goes to the three bizSync
		// calls unchanged.
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		boolean todayRequested = manager.bizSync.uploadDayStat(year, month, date, manager.imsi);
		boolean recordRequested = manager.bizSync.saveChargePoints(year, month, date, manager.imsi, manager.prefs, false);
		boolean billRequested = manager.bizSync.saveDayBill(year, month, date, manager.imsi, manager.prefs, false);
		
		// All three calls run even if an earlier one fails, and any false result skips the server
		// submit.
		if (todayRequested && recordRequested && billRequested) {
			ApiClient dataStore = ((IxnoViaApplication) manager.context.getApplicationContext()).getApiClient();
			String response = dataStore.submitOptimize(manager.imsi, manager.getProvinceCode(), 1);
			
			// The submit counts as successful whenever the text contains "success" anywhere; null
			// or no such substring reports failure and stops.
			if (response == null || response.indexOf("success") == -1) {
				if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
					for (SyncListener l : manager.syncListeners) {
						l.onFailure(2, "优化时发生错误，无法优化!");
					}
				}
				return;
			}

			// 查询优化的业务
			String result = dataStore.fetchOptimizeResult(manager.imsi);

			// A null result ends the run silently: listeners get neither onStart nor onFailure.
			if (result != null) {
				// 解析查询到的业务
				manager.applyOptimizeResult(result);

				if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
					for (SyncListener l : manager.syncListeners) {
						l.onStart();
					}
				}
			}
		} else {
			if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
				for (SyncListener l : manager.syncListeners) {
					l.onFailure(2, "优化时发生错误，无法优化!");
				}
			}
		}
	}

	private CheckSmsXjImpl manager;
}

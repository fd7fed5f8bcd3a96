package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;

/**
 * Restarts optimization for today. It clears today's cached data, submits the current status, then
 * applies the result id the client returns.
 */
class OptimizeThread22 extends Thread {
	final CheckSmsZjImpl manager;
	
	OptimizeThread22(CheckSmsZjImpl manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Calendar.MONTH is zero-based, so the fifteenth of March gives month 2, day 15. All three
		// cache calls use this same triple.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// Each result is stored before it is tested, so all three clears always run even if an
		// earlier one fails.
		boolean r1 = manager.bizSync.uploadDayStat(year, month, day, manager.imsi);
		boolean r2 = manager.bizSync.saveChargePoints(year, month, day, manager.imsi,
				manager.prefs, false);
		boolean r3 = manager.bizSync.saveDayBill(year, month, day, manager.imsi,
				manager.prefs, false);
		// 三项处理都成功才继续
		if (r1 && r2 && r3) {
			ApiClient client = ((IxnoViaApplication) manager.context.getApplicationContext()).getApiClient();
			String result = client.submitOptimize(manager.imsi, manager.getProvinceCode(), 1);
			// Any reply that contains "success" counts as accepted. A null reply goes to the
			// failure branch.
			if(result != null && result.indexOf("success") != -1) {
				String id = client.fetchOptimizeResult(manager.imsi);
				if (id != null) {
					manager.applyOptimizeResult(id);
					if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
						for (SyncListener listener : manager.syncListeners) {
							listener.onStart();
						}
					}
				}
			}
			else {
				if(manager.syncListeners != null && manager.syncListeners.size() > 0) {
					for (SyncListener listener : manager.syncListeners) {
						listener.onFailure(2, "优化时发生错误，无法优化!");
					}
				}
			}
		}
		else {
			if(manager.syncListeners != null && manager.syncListeners.size() > 0) {
				for (SyncListener listener : manager.syncListeners) {
					listener.onFailure(2, "优化时发生错误，无法优化!");
				}
			}
		}
	}
}

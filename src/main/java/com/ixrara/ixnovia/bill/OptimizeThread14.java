package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;

class OptimizeThread14 extends Thread {

	final ShanghaiSmsChecker manager;
	
	OptimizeThread14(ShanghaiSmsChecker manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		Calendar calendar = Calendar.getInstance();
		int year, month, day;
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0). The cache checks receive it unchanged.
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		boolean hasMonth = manager.bizSync.uploadDayStat(year, month, day,manager.imsi);
		boolean hasBusiness = manager.bizSync.saveChargePoints(year, month, day,manager.imsi, manager.prefs, false);
		boolean hasRecord = manager.bizSync.saveDayBill(year, month, day,manager.imsi, manager.prefs, false);
		
		// Month, business and record data for today must all be cached before anything is
		// uploaded. Otherwise listeners get code 2.
		if (hasMonth==false || hasBusiness==false || hasRecord==false) {
			if(manager.syncListeners!=null && manager.syncListeners.size()>0){
				for (SyncListener listener : manager.syncListeners) {
					listener.onFailure(2, "优化时发生错误，无法优化!");					
				}
			}
			return;
		}
		
		ApiClient apiClient = ((IxnoViaApplication) manager.context.getApplicationContext()).getApiClient();
		String json = apiClient.submitOptimize(manager.imsi, manager.getProvinceCode(),1);
		// Any reply containing the substring "success" counts as accepted.
		if (json == null || json.indexOf("success") == -1) {
			if(manager.syncListeners!=null && manager.syncListeners.size()>0){
				for (SyncListener listener : manager.syncListeners) {
					listener.onFailure(2, "优化时发生错误，无法优化!");					
				}
			}
			return;
		}
		String str = apiClient.fetchOptimizeResult(manager.imsi);
		// A null result ends the run with no callback. onStart fires only after the result is
		// applied.
		if (str!=null) {
			manager.applyOptimizeResult(str);
			if(manager.syncListeners!=null && manager.syncListeners.size()>0){
				for (SyncListener listener : manager.syncListeners) {
					listener.onStart();
				}
			}
		}
	}	
}

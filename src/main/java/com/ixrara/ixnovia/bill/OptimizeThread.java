package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.service.DataStore;

import java.util.Calendar;

/**
 * 检查当天数据后提交优化请求，并解析返回结果
 * @see FujianSmsChecker
 *
 */
class OptimizeThread extends Thread {
	OptimizeThread (final FujianSmsChecker owner) {
		this.owner = owner;
	}
	
	/**
	 * Optimization needs today's summary, detail and location data for this IMSI; if any is
	 * missing, observers get failure code 2.
	 */
	public void run() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is passed as 0.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		boolean hasCurrDay = owner.cache.hasCurrDay(year, month,
				day, owner.imsi);
		boolean hasDetailData = owner.cache.hasDetailData(year, month,
				day, owner.imsi, owner.prefs, false);
		boolean hasLocationData = owner.cache.hasLocationData(year, month,
				day, owner.imsi, owner.prefs, false);
		if (hasCurrDay && hasDetailData && hasLocationData) {
			DataStore store = ((IxnoViaApplication) owner.
					context.getApplicationContext()).getDataStore();
			String response = store.requestOptimize(owner.imsi,
					owner.getStatusText(), 1);
			// A reply without the word success counts as failure.
			if (response == null
					|| response.indexOf("success") == -1) {
				if (owner.observers != null	&& owner.observers.size() > 0) {
					for (SyncListener listener : owner.observers) {
						listener.onFailure(2,
								"优化时发生错误，无法优化!");
					}
				}
				return;
			}
			response = store.queryOptimizeResult(owner.imsi);
			// A null result ends the run silently, with neither onStart nor onFailure.
			if (response == null) {
				return;
			}
			// Observers are started only after the result is parsed.
			owner.parseResult(response);// 解析返回信息
			if (owner.observers != null
					&& owner.observers.size() > 0) {
				for (SyncListener listener : owner.observers) {
					listener.onStart();
				}
			}
		} else {
			if (owner.observers != null	&& owner.observers.size() > 0) {
				for (SyncListener listener : owner.observers) {
					listener.onFailure(2,
							"优化时发生错误，无法优化!");
				}
			}
			return;
		}
	}
	
	private FujianSmsChecker owner;
}

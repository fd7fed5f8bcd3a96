/*
 * Runs one optimization pass in the background for its CheckSmsCqImpl owner. It saves today's
 * statistics, charge points and day bill through the owner's bizSync, submits an optimize request,
 * fetches the result and hands it to the owner. A failed save or submit reports code 2 to every
 * listener and stops. A null fetch stops without notice, and after the result is applied the
 * listeners get onStart.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;
import java.util.List;

class OptimizeThread19 extends Thread
{
	final CheckSmsCqImpl owner;
	
	OptimizeThread19(CheckSmsCqImpl checksms)
	{
		this.owner = checksms;
	}

	@Override
	public void run()
	{
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is 0, and this value is passed on unchanged.
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);

		// All three saves run before the check, so the first one failing does not skip the other
		// two.
		boolean isSuccess = this.owner.bizSync.uploadDayStat(year, month, date, this.owner.imsi);
		boolean isSuccess1 = this.owner.bizSync.saveChargePoints(year, month, date, this.owner.imsi, this.owner.prefs, false);
		boolean isSuccess2 = this.owner.bizSync.saveDayBill(year, month, date, this.owner.imsi, this.owner.prefs, false);
		
		if (!isSuccess || !isSuccess1 || !isSuccess2)
		{
			if (this.owner.syncListeners != null && this.owner.syncListeners.size() > 0)
			{
				for (SyncListener l : (List<SyncListener>) this.owner.syncListeners)
					l.onFailure(2, "优化时发生错误，无法优化!");
			}
			
			return;
		}

		IxnoViaApplication cma = (IxnoViaApplication)this.owner.context.getApplicationContext();
		ApiClient apiClient = cma.getApiClient();
		
		String result = apiClient.submitOptimize(this.owner.imsi, this.owner.getProvinceCode(), 1);
		
		// The submit counts as successful only if the reply contains "success".
		if (result == null || result.indexOf("success") == -1)
		{
			if (this.owner.syncListeners != null && this.owner.syncListeners.size() > 0)
			{
				for (SyncListener l : (List<SyncListener>) this.owner.syncListeners)
					l.onFailure(2, "优化时发生错误，无法优化!");
			}

			return;
		}

		result = apiClient.fetchOptimizeResult(this.owner.imsi);
		if (result == null)
			return;
		
		this.owner.applyOptimizeResult(result);
		
		if (this.owner.syncListeners == null || this.owner.syncListeners.size() <= 0)
			return;
		
		for (SyncListener l : (List<SyncListener>) this.owner.syncListeners)
			l.onStart();
	}
}

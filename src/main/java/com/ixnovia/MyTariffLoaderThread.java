/*
 * Background thread that gets the tariff optimisation result for the device's subscriber id and
 * posts one outcome runnable to the UI. When settings is null it returns without posting anything.
 * A result.checkTariff object yields a recommendation item. A result without checkTariff, or a
 * reply without result, yields a fallback item. A null or malformed reply yields the failed item.
 */
package com.ixnovia;

import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

class MyTariffLoaderThread extends Thread {

	final MyTariffFragment fragment;


	MyTariffLoaderThread(MyTariffFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void run() {
		if (fragment.settings == null) {
			return;
		}

		// The response is cached in optimizeJson, and a later run reuses it without querying.
		if (fragment.optimizeJson == null) {
			// The waiting view is posted before the blocking fetch, so the tips area shows
			// progress during the fetch.
			fragment.handler.post(new MyTariffWaitingRunnable(this));
			// getSystemService("phone") returns the TelephonyManager, and getSubscriberId supplies
			// the IMSI sent with the query.
			TelephonyManager tm = (TelephonyManager) fragment.rootView
					.getContext().getSystemService("phone");
			String imsi = tm.getSubscriberId();
			fragment.optimizeJson = fragment.settings.fetchOptimizeResult(imsi);
		}

		String optimizeJson = fragment.optimizeJson;
		if (optimizeJson != null) {
			try {
				JSONObject root = new JSONObject(optimizeJson);

				JSONObject result = root.optJSONObject("result");

				if (result != null) {
					JSONObject checkTariff = result
							.optJSONObject("checkTariff");

					if (checkTariff != null) {
						fragment.handler.post(new MyTariffRecommendRunnable(
								this, checkTariff));
					} else {
						fragment.handler.post(new MyTariffNoRecommendRunnable(
								this));
					}
				} else {
					fragment.handler
							.post(new MyTariffNoResultRunnable(this));
				}
			} catch (JSONException e) {
				// A malformed response is dropped from the cache and reported as a failed load.
				e.printStackTrace();
				fragment.optimizeJson = null;
				fragment.handler.post(new MyTariffLoadFailedRunnable(this));
			}
		} else {
			fragment.handler.post(new MyTariffLoadFailedRunnable(this));
		}
	}
}

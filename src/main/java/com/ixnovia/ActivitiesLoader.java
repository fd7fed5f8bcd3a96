/*
 * Loads the marketing activity for the fragment's province, city and position on a background
 * thread and caches the raw JSON in fragment.activityJson. Every view change is posted to
 * fragment.handler as a runnable. The order is ShowWaitingRunnable2, then the query, then
 * HideWaitingRunnable2. After that comes one of three results: FillActivitiesRunnable, a
 * placeholder row, or ShowEmptyRunnable.
 */
package com.ixnovia;

import android.util.Log;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

class ActivitiesLoader extends Thread {

	final MarketingActivitiesFragment fragment;
	
	ActivitiesLoader(MarketingActivitiesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// A cached activityJson skips the request, so a later run reuses the earlier response.
		if (fragment.activityJson == null) {
			// Posted before the blocking query, so the waiting view can appear while this thread
			// waits.
			fragment.handler.post(new ShowWaitingRunnable2(this));

			// The query runs on this thread, not the UI thread, and its result is stored on the
			// fragment for later runs.
			fragment.activityJson = fragment.bizData.queryMarketingActivity(fragment.presenter.getProvinceCode(), fragment.presenter.getCityCode(), fragment.position);

			// Posted whether or not the query returned anything.
			fragment.handler.post(new HideWaitingRunnable2(this));
		}

		if (fragment.activityJson != null) {
			try {
				// optJSONObject gives null when "ma" is absent or is not an object, which leads to
				// the placeholder branch.
				JSONObject object = new JSONObject(fragment.activityJson).optJSONObject("ma");
				
				final LinearLayout layout = (LinearLayout) fragment.rootView.findViewById(R.id.linearLayout_mactivities_biz_pack);
				
				if (object != null) {
                    fragment.handler.post(new FillActivitiesRunnable(this, layout, object));
                } else { // 没有数据
                    // The layout is final so this anonymous runnable can capture it; the
                    // placeholder is appended without clearing the layout.
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            layout.addView(fragment.createTariffView("暂无营销活动显示"));
                        }
                    });
                }
            } catch (JSONException e) {
            	// Malformed JSON is only logged, and nothing is posted to the layout.
            	Log.d(MarketingActivitiesFragment.TAG, "解析json数据出错", e);
            }
        } else { // 没有数据
            fragment.handler.post(new ShowEmptyRunnable(this));
        }
	}
}

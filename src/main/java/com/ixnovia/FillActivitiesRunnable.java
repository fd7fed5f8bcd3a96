/*
 * Runs on the fragment's handler with the "ma" object found by ActivitiesLoader. It sets the
 * title, content and time labels, then adds one pack view per entry of "items" to the layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class FillActivitiesRunnable implements Runnable {

	final ActivitiesLoader loader;
	final LinearLayout layout;
	final JSONObject activity;
	
	FillActivitiesRunnable(ActivitiesLoader loader, LinearLayout layout, JSONObject activity) {
		this.loader = loader;
		this.layout = layout;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Clearing first drops any earlier rows, so a repeated run does not stack them. In the
		// time label each date keeps at most its first 10 characters: a 19-character value is cut
		// to 10, a shorter one is kept whole, and a missing key gives an empty string from
		// optString.
		layout.removeAllViews();
		
		((TextView) loader.fragment.rootView.findViewById(R.id.textView_mactivities_title)).setText(activity.optString("name"));
        ((TextView) loader.fragment.rootView.findViewById(R.id.textView_mactivities_content)).setText(activity.optString("content"));
        ((TextView) loader.fragment.rootView.findViewById(R.id.textView_mactivities_time)).setText(
                "活动时间: " + activity.optString("minEffectiveDate").substring(0, Math.min(10, activity.optString("minEffectiveDate").length())) + " 至 " + activity.optString("maxEffectiveDate").substring(0, Math.min(10, activity.optString("maxEffectiveDate").length()))
        );

        // Without an "items" array the header labels are still filled and the list stays empty.
        final JSONArray array = activity.optJSONArray("items");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // Entries are added in array order, one createPackView result each.
            final JSONObject object = array.optJSONObject(i);
            final View view = loader.fragment.createPackView(object);
            layout.addView(view);
        }
	}
}

/*
 * Runs on the fragment's handler when no activity JSON came back, and replaces the activity
 * container's content with a single placeholder row.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class ShowEmptyRunnable implements Runnable {

	final ActivitiesLoader loader;

	ShowEmptyRunnable(ActivitiesLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		final LinearLayout layout = (LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_mactivities);
        // Clearing first leaves the placeholder as the only child.
        layout.removeAllViews();
        layout.addView(loader.fragment.createTariffView("暂无营销活动显示"));
	}
}

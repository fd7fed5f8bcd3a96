/*
 * Runs before the activity query: hides the activity container and puts one freshly inflated
 * waiting item in the waiting container. HideWaitingRunnable2 later undoes this.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowWaitingRunnable2 implements Runnable {

	final ActivitiesLoader loader;
	
	ShowWaitingRunnable2(ActivitiesLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_mactivities)).setVisibility(View.GONE);
		final LinearLayout waitting = (LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_waitting);
		// Emptied first so repeated runs never show two waiting items.
		waitting.removeAllViews();
		// Inflated with no parent, so the item's layout params come from addView.
		waitting.addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
	}
}

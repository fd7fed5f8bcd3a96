/*
 * Reverses ShowWaitingRunnable2: shows the activity container again and empties the waiting
 * container, taking out the inflated waiting item.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class HideWaitingRunnable2 implements Runnable {

	final ActivitiesLoader loader;
	
	HideWaitingRunnable2(ActivitiesLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_mactivities)).setVisibility(View.VISIBLE);
		((LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_waitting)).removeAllViews();
	}
}

/*
 * Ends the optimize loading state on the handler's thread by emptying the waiting layout and
 * making the optimize list visible; TariffOptimizeBuildThread posts it last, whether or not data
 * was present.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.ListView;

class TariffOptimizeHideLoadingRunnable implements Runnable {
	final TariffOptimizeBuildThread buildTask;

	TariffOptimizeHideLoadingRunnable(TariffOptimizeBuildThread buildTask) {
		this.buildTask = buildTask;
	}

	@Override
	public void run() {
		((LinearLayout) this.buildTask.fragment.rootView.findViewById(R.id.linearLayout_waitting)).removeAllViews();
		((ListView) this.buildTask.fragment.rootView.findViewById(R.id.tariff_optimize_list)).setVisibility(0);
	}
}

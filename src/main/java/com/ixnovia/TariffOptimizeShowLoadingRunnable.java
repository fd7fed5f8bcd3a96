/*
 * Starts the optimize loading state: it hides the optimize list, empties the target list and puts
 * a freshly inflated waiting view into the waiting layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

class TariffOptimizeShowLoadingRunnable implements Runnable {
	final TariffOptimizeBuildThread buildTask;

	TariffOptimizeShowLoadingRunnable(TariffOptimizeBuildThread buildTask) {
		this.buildTask = buildTask;
	}

	@Override
	public void run() {
		((ListView) this.buildTask.fragment.rootView.findViewById(R.id.tariff_optimize_list)).setVisibility(8);
		// The target list is cleared here, on the handler's thread, while the list is hidden.
		this.buildTask.list.clear();
		LinearLayout toptimizeWaitting = (LinearLayout) this.buildTask.fragment.rootView.findViewById(R.id.linearLayout_waitting);
		// The layout is emptied first so that repeated runs leave only one waiting view.
		toptimizeWaitting.removeAllViews();
		toptimizeWaitting.addView(View.inflate(this.buildTask.fragment.rootView.getContext(), R.layout.watting_item, null));
	}
}

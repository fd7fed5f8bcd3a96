/*
 * Hides a row's cancel_type layout, where 8 is View.GONE; TariffOptimizeAdapter.getView posts it
 * to the fragment's handler when the row's cancelType is not true.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class HideCancelTypeRunnable implements Runnable {
	final TariffOptimizeAdapter adapter;
	final View view;

	HideCancelTypeRunnable(TariffOptimizeAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public void run() {
		((LinearLayout) this.view.findViewById(R.id.cancel_type)).setVisibility(8);
	}
}

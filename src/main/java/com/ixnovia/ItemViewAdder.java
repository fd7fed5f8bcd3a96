package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Applies the tip text and the new row together on the UI thread. The row view must not already
 * have a parent, or addView throws.
 */
class ItemViewAdder implements Runnable {
	
	final AreaTrafficLoader owner;
	final TextView tips;
	final String str4;
	final LinearLayout dataContainerView;
	final View dataItemView;
	
	ItemViewAdder(AreaTrafficLoader owner, TextView tips, String str4, LinearLayout dataContainerView, View dataItemView) {
		this.owner = owner;
		this.tips = tips;
		this.str4 = str4;
		this.dataContainerView = dataContainerView;
		this.dataItemView = dataItemView;
	}

	@Override
	public void run() {
		this.tips.setText(str4);
		this.dataContainerView.addView(this.dataItemView);
	}
}

package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Applies the name text and the new row together on the UI thread. The row view must not already
 * have a parent, or addView throws.
 */
class ItemViewAdder implements Runnable {
	
	final AreaTrafficLoader owner;
	final TextView nameView;
	final String name;
	final LinearLayout dataContainerView;
	final View dataItemView;
	
	ItemViewAdder(AreaTrafficLoader owner, TextView nameView, String name, LinearLayout dataContainerView, View dataItemView) {
		this.owner = owner;
		this.nameView = nameView;
		this.name = name;
		this.dataContainerView = dataContainerView;
		this.dataItemView = dataItemView;
	}

	@Override
	public void run() {
		this.nameView.setText(name);
		this.dataContainerView.addView(this.dataItemView);
	}
}

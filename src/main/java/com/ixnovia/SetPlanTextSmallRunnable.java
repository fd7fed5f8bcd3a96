/*
 * Like SetPlanTextRunnable, but also shrinks the text before binding the click to the level, price
 * and text.
 */
package com.ixnovia;

import android.widget.TextView;

class SetPlanTextSmallRunnable implements Runnable {
	
	final MobileDetailFragment fragment;

	final TextView view;
	final String text;
	final Integer level; 
	final Double price;
	
	SetPlanTextSmallRunnable(MobileDetailFragment fragment, TextView view, String text, Integer level, Double price) {
		this.fragment = fragment;
		this.view = view;
		this.text = text;
		this.level = level;
		this.price = price;
	}
	
	@Override
	public void run() {
		view.setText(text);
		// setTextSize with a bare number uses scaled pixels, so this is 11sp.
		view.setTextSize(11);
		fragment.bindPackageClick(view, level, price, text);
	}
}

/*
 * Runs on the fragment's handler: sets a package option's text and binds its click to that level,
 * price and text.
 */
package com.ixnovia;

import android.widget.TextView;

class SetPlanTextRunnable implements Runnable {
	
	final MobileDetailFragment fragment;
	
	final TextView view;
	final String text;
	final Integer level; 
	final Double price;
	
	SetPlanTextRunnable(MobileDetailFragment fragment, TextView view, String text, Integer level, Double price) {
		this.fragment = fragment;
		this.view = view;
		this.text = text;
		this.level = level;
		this.price = price;
	}

	@Override
	public void run() {
		
		view.setText(text);
		// Binding comes after setText, with the same text passed along.
		fragment.bindPackageClick(view, level, price, text);
	}
}

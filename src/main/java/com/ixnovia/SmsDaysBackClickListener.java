/*
 * Back button on the days screen; it calls openPage with SmsDaysFragment's simple class name.
 */
package com.ixnovia;

import android.view.View;

class SmsDaysBackClickListener implements View.OnClickListener {
	
	final SmsDaysFragment fragment;
	
	SmsDaysBackClickListener(SmsDaysFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.openPage(SmsDaysFragment.class.getSimpleName());
	}	
}

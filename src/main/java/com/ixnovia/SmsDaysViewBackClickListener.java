/*
 * Back button on the hourly view; it calls openPage with SmsDaysViewFragment's simple class name.
 */
package com.ixnovia;

import android.view.View;

class SmsDaysViewBackClickListener implements View.OnClickListener {
	
	final SmsDaysViewFragment fragment;
	
	SmsDaysViewBackClickListener(SmsDaysViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.openPage(SmsDaysViewFragment.class.getSimpleName());
	}	
}

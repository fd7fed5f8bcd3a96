/*
 * Click listener that asks the NetDaysViewFragment to open the page named by that fragment class's
 * simple name.
 */
package com.ixnovia;

import android.view.View;

class NetDaysViewDetailsListener implements View.OnClickListener {

	/**
	 * 持有者
	 */
	private final NetDaysViewFragment fragment;

	/**
	 * 监听对象
	 * 
	 * @param viewFragment
	 */
	NetDaysViewDetailsListener(NetDaysViewFragment viewFragment) {
		super();
		fragment = viewFragment;
	}

	public void onClick(View v) {
		fragment.openPage(NetDaysViewFragment.class.getSimpleName());
	}
}

/*
 * Click listener that asks the NetDaysFragment to open the page named by that fragment class's
 * simple name.
 */
package com.ixnovia;

import android.view.View;

class NetDaysDetailsListener implements View.OnClickListener {

	/**
	 * 持有者
	 */
	private final NetDaysFragment fragment;

	/**
	 * 监听对象
	 * 
	 * @param duo
	 */
	NetDaysDetailsListener(NetDaysFragment duo) {
		super();
		fragment = duo;
	}

	public void onClick(View v) {
		fragment.openPage(NetDaysFragment.class.getSimpleName());
	}
}

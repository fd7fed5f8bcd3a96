/*
 * Click listener that asks the NetAppFragment to open the page named by that fragment class's
 * simple name.
 */
package com.ixnovia;

import android.view.View;

class NetAppDetailsListener implements View.OnClickListener {

	/**
	 * 持有者
	 */
	private final NetAppFragment fragment;

	/**
	 * 监听对象
	 * 
	 * @param duo
	 */
	NetAppDetailsListener(NetAppFragment duo) {
		super();
		fragment = duo;
	}

	public void onClick(View v) {
		fragment.openPage(NetAppFragment.class.getSimpleName());
	}
}

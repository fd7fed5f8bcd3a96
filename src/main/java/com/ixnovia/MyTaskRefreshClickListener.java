/*
 * Click handler that reloads the tasks through the fragment, unless its loading flag shows a load
 * is already running.
 */
package com.ixnovia;

import android.view.View;

class MyTaskRefreshClickListener implements View.OnClickListener {

	final MyTaskFragment fragment;


	MyTaskRefreshClickListener(MyTaskFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void onClick(View v) {
		if (!fragment.loading) {
			fragment.reloadTasks();
		}
	}
}

/*
 * Click handler that asks the task fragment to open the page keyed by its TAG.
 */
package com.ixnovia;

import android.view.View;

class MyTaskReloadClickListener implements View.OnClickListener {

	final MyTaskFragment fragment;


	MyTaskReloadClickListener(MyTaskFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void onClick(View v) {
		fragment.openPage(fragment.TAG);
	}
}

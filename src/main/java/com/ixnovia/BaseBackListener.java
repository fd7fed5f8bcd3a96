/*
 * Click listener that makes a view act like the back key by forwarding KEYCODE_BACK to the owning
 * fragment's main activity.
 */
package com.ixnovia;

import android.view.KeyEvent;
import android.view.View;

/**
 * 返回键监听
 */
class BaseBackListener implements View.OnClickListener {

	/**
	 * 持有者
	 */
	final BaseFragment fragment;
	
	/**
	 * @param b
	 */
	BaseBackListener(BaseFragment b) {
		super();
		this.fragment = b;
	}
	
	public void onClick(View v) {
		// The KeyEvent passed is null, so the activity's onKeyDown must handle the back code
		// without reading the event.
		fragment.mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
}

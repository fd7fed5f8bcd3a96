package com.ixnovia;

import android.widget.Button;

/**
 * Greys the change-tag button while the individuality tag is the default one; TagButtonClickListener
 * then ignores clicks.
 */
class SetButtonGrayRunnable implements Runnable {
	final UserTagShowFragment fragment;
	final Button button;

	SetButtonGrayRunnable(UserTagShowFragment fragment, Button button) {
		this.fragment = fragment;
		this.button = button;
	}

	@Override
	public void run() {
		button.setBackgroundColor(fragment.resources.getColor(R.color.gray));
	}
}

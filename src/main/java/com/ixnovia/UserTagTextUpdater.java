/*
 * Runnable that sets a title and an info text on two text views; the stored fragment is not used.
 */
package com.ixnovia;

import android.widget.TextView;

class UserTagTextUpdater implements Runnable {
	final SelectUserTagFragment fragment;
	final TextView titleView;
	final String title;
	final TextView infoView;
	final String info;

	UserTagTextUpdater(SelectUserTagFragment fragment, TextView titleView,
			String title, TextView infoView, String info2) {
		this.fragment = fragment;
		this.titleView = titleView;
		this.title = title;
		this.infoView = infoView;
		this.info = info2;
	}

	@Override
	public void run() {
		titleView.setText(title);
		infoView.setText(info);
	}
}

package com.ixnovia;

import android.widget.TextView;

/**
 * Sets the name and info text of one tag block; posted so the views change on the handler's
 * thread.
 */
class SetTwoTextsRunnable implements Runnable {
	final UserTagShowFragment fragment;
	final TextView nameView;
	final String name;
	final TextView infoView;
	final String info;

	SetTwoTextsRunnable(UserTagShowFragment fragment, TextView nameView, String name, TextView infoView, String info) {
		this.fragment = fragment;
		this.nameView = nameView;
		this.name = name;
		this.infoView = infoView;
		this.info = info;
	}

	@Override
	public void run() {
		nameView.setText(name);
		infoView.setText(info);
	}
}

package com.ixnovia;

import android.view.View;
import android.widget.TextView;

/**
 * Holds the two phone-type views and posts BarePhoneRunnable through the fragment's handler on
 * each click.
 */
class BarePhoneClickListener implements View.OnClickListener {

	final MobileDetailFragment fragment;

	final TextView phoneView;
	final TextView planView;

	BarePhoneClickListener(MobileDetailFragment fragment,
			TextView phoneView, TextView planView) {
		this.fragment = fragment;
		this.phoneView = phoneView;
		this.planView = planView;
	}

	@Override
	public void onClick(View v) {
		fragment.handler.post(new BarePhoneRunnable(this));
	}
}

/*
 * Click handler for the bare-phone option; it only holds the fragment and the two option views and
 * hands all work to a BarePhoneRunnable posted on the fragment's handler.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class BarePhoneClickListener implements View.OnClickListener {

	final MobileDetailFragment fragment;

	final TextView planView;
	final TextView bareView;

	BarePhoneClickListener(MobileDetailFragment fragment,
			TextView planView, TextView bareView) {
		this.fragment = fragment;
		this.planView = planView;
		this.bareView = bareView;
	}

	@Override
	public void onClick(View v) {
		fragment.handler.post(new BarePhoneRunnable(this));
	}
}

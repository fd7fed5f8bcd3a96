package com.ixnovia;

import android.view.View;

class PlayDetailClickListener implements View.OnClickListener {
	final PlayDetailFragment fragment;

	PlayDetailClickListener(PlayDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Back button: leaves the detail screen using its TAG.
		fragment.goBack(PlayDetailFragment.TAG);
	}
}

package com.ixnovia;

import android.view.View;

class PlayDetailListClickListener implements View.OnClickListener {
	final PlayDetailListFragment fragment;

	PlayDetailListClickListener(PlayDetailListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Back button: leaves the article list using its TAG.
		fragment.goBack(PlayDetailListFragment.TAG);
	}
}

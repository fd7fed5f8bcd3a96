package com.ixnovia;

import android.view.View;

class PlayDetailClickListener implements View.OnClickListener {
	final PlayDetailFragment fragment;

	PlayDetailClickListener(PlayDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Share button (imageView_top_share): shares the detail screen under its TAG.
		fragment.openPage(PlayDetailFragment.TAG);
	}
}

package com.ixnovia;

import android.view.View;

class PlayDetailListClickListener implements View.OnClickListener {
	final PlayDetailListFragment fragment;

	PlayDetailListClickListener(PlayDetailListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Share button (imageView_top_share): shares the article list under its TAG.
		fragment.openPage(PlayDetailListFragment.TAG);
	}
}

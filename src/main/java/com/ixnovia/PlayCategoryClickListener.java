package com.ixnovia;

import android.view.View;

class PlayCategoryClickListener implements View.OnClickListener {
	final PlayCategoryFragment fragment;

	PlayCategoryClickListener(PlayCategoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Share button (imageView_top_share): shares the category screen under its TAG.
		fragment.openPage(PlayCategoryFragment.TAG);
	}
}

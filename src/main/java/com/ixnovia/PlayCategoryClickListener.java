package com.ixnovia;

import android.view.View;

class PlayCategoryClickListener implements View.OnClickListener {
	final PlayCategoryFragment fragment;

	PlayCategoryClickListener(PlayCategoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Back button: leaves the category screen using its TAG.
		fragment.goBack(PlayCategoryFragment.TAG);
	}
}

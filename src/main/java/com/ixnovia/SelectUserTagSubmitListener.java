package com.ixnovia;

import android.view.View;

class SelectUserTagSubmitListener implements View.OnClickListener {
	final SelectUserTagFragment fragment;

	SelectUserTagSubmitListener(SelectUserTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Share button (imageView_top_share): hands the fragment's TAG to openPage; nothing is submitted here.
		fragment.openPage(SelectUserTagFragment.TAG);
	}
}

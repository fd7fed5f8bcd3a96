package com.ixnovia;

import android.view.View;

class SelectUserTagSubmitListener implements View.OnClickListener {
	final SelectUserTagFragment fragment;

	SelectUserTagSubmitListener(SelectUserTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Only navigates back using the fragment's TAG; nothing is submitted here.
		fragment.goBack(SelectUserTagFragment.TAG);
	}
}

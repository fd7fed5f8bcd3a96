package com.ixnovia;

import android.view.View;

/**
 * Share button of the business list: hands the screen's tag to openPage.
 */
class BizListClickListener implements View.OnClickListener {
	final BizListFragment fragment;

	BizListClickListener(BizListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		this.fragment.openPage(this.fragment.tag);
	}
}

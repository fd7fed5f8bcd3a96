/*
 * On click, it calls setupLabels on the fragment, then queryBizList on its dataService with 60000L
 * and 300000L.
 */
package com.ixnovia;

import android.view.View;

class BizStartClickListener implements View.OnClickListener {
	final BizFragment fragment;

	BizStartClickListener(BizFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.setupLabels();
		fragment.dataService.queryBizList(60000L, 300000L);
	}
}

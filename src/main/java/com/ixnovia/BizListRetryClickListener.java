/*
 * Retry handler for the biz list: it clears the fragment's current subscriber, then calls
 * loadPacks to load again.
 */
package com.ixnovia;

import android.view.View;

class BizListRetryClickListener implements View.OnClickListener {
	final BizListFragment fragment;

	BizListRetryClickListener(BizListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		this.fragment.currentSubscriber = null;
		this.fragment.loadPacks();
	}
}

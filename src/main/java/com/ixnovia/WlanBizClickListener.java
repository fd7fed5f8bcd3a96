/*
 * Opens the business view for one index. On the first click it creates the view with that position
 * and start index 1 and caches it in the fragment's cachedItems, so later clicks reuse the same
 * fragment.
 */
package com.ixnovia;

import android.view.View;

class WlanBizClickListener implements View.OnClickListener {
	final NetWlanFragment fragment;
	final int index;

	WlanBizClickListener(NetWlanFragment fragment, int index) {
		this.fragment = fragment;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		BizViewFragment bizView = (BizViewFragment) fragment.cachedItems.get(index);
		if (bizView == null) {
			bizView = new BizViewFragment();
			bizView.setPosition(index);
			bizView.setStartIndex(1);
			fragment.cachedItems.put(index, bizView);
		}
		fragment.switchFragment(bizView, false);
	}
}

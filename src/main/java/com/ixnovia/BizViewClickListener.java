/*
 * Click listener for one business item that opens its BizViewFragment. The fragment is built once
 * per position and cached in the fragment's valueMap for reuse.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 查看单项业务详情
 */
class BizViewClickListener implements View.OnClickListener {

	/**
	 * @param fragment
	 * @param position
	 */
	BizViewClickListener(NetAddFragment fragment, int position) {
		super();
		this.fragment = fragment;
		this.position = position;
	}

	public void onClick(View v) {
		// 构造Fragment，已创建过的直接复用
		Fragment biz = (Fragment) fragment.valueMap.get(position);
		// On the first click for a position nothing is cached, so a fragment is created, given
		// this position and start index, and stored. Later clicks reuse it.
		if (biz == null) {
			biz = new BizViewFragment();
			((BizViewFragment) biz).setPosition(position);
			((BizViewFragment) biz).setStartIndex(2);
			fragment.valueMap.put(position, biz);
		}
		// 切换显示
		fragment.switchFragment(biz, false);
	}

	private final NetAddFragment fragment;

	private final int position;
}

/*
 * Runs on the fragment's handler: appends each view of the list to the layout and records it in
 * fragment.items, which the bare-phone and contract-phone runnables later walk.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

class AddLevelViewsRunnable implements Runnable {
	
	final MobileDetailFragment fragment;
	final List list;
	final LinearLayout layout;
	
	AddLevelViewsRunnable(MobileDetailFragment fragment, List list, LinearLayout layout) {
		this.fragment = fragment;
		this.list = list;
		this.layout = layout;
	}

	@Override
	public void run() {
		for (final Object v : list) {
			// Each list element must be a View, or the cast throws.
			final View view = (View) v;
			layout.addView(view);
			fragment.items.add(view);
		}
	}
}

/*
 * Runnable that puts the task page into its waiting state. It hides the three task tip packs with
 * visibility 8 (View.GONE), then clears each of the three waiting containers and gives each its
 * own newly inflated waiting view.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class MyTaskWaitingRunnable implements Runnable {

	final MyTaskLoaderThread parent;


	MyTaskWaitingRunnable(MyTaskLoaderThread parent) {
		this.parent = parent;
	}


	/**
	 * MyTaskWaitingClearRunnable reverses exactly these steps, so the two must change together.
	 */
	@Override
	public void run() {
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_task1_tip_pack))
				.setVisibility(8);
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_task2_tip_pack))
				.setVisibility(8);
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_task3_tip_pack))
				.setVisibility(8);
		// Each container needs its own inflated view because a view can have only one parent;
		// adding one instance to a second container would throw.
		LinearLayout linearLayout = (LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_waitting1);
		linearLayout.removeAllViews();
		View view = View.inflate(parent.fragment.rootView.getContext(),
				R.layout.watting_item, null);
		linearLayout.addView(view);
		linearLayout = (LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_waitting2);
		linearLayout.removeAllViews();
		view = View.inflate(parent.fragment.rootView.getContext(),
				R.layout.watting_item, null);
		linearLayout.addView(view);
		linearLayout = (LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_waitting3);
		linearLayout.removeAllViews();
		view = View.inflate(parent.fragment.rootView.getContext(),
				R.layout.watting_item, null);
		linearLayout.addView(view);
	}
}

/*
 * Runnable that undoes MyTaskWaitingRunnable after the task query returns. It makes the three task
 * tip packs visible again (0 is View.VISIBLE) and empties the three waiting containers.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class MyTaskWaitingClearRunnable implements Runnable {

	final MyTaskLoaderThread parent;


	MyTaskWaitingClearRunnable(MyTaskLoaderThread parent) {
		this.parent = parent;
	}


	/**
	 * The loader posts this right after its fetch whether the reply was text or null, so the
	 * waiting state always ends.
	 */
	@Override
	public void run() {
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_task1_tip_pack))
				.setVisibility(0);
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_task2_tip_pack))
				.setVisibility(0);
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_task3_tip_pack))
				.setVisibility(0);
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_waitting1)).removeAllViews();
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_waitting2)).removeAllViews();
		((LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_waitting3)).removeAllViews();
	}
}

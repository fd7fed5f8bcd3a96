/*
 * Runs the presenter's usage-seconds query on its own thread and posts the result to the
 * fragment's handler. There CallDurationDisplayUpdater writes it into the two call views passed
 * in.
 */
package com.ixnovia;

import android.widget.TextView;

class CallDurationFetcher extends Thread {
	
	final UsageTextUpdater owner;
	final TextView callText;
	final TextView callText2;

	CallDurationFetcher(UsageTextUpdater owner, TextView callText, TextView callText2) {
		this.owner = owner;
		this.callText = callText;
		this.callText2 = callText2;
	}

	@Override
	public void run() {
		final long duration = owner.fragment.presenter.getUsageSeconds(2, -1, 0);
		owner.fragment.handler.post(new CallDurationDisplayUpdater(this, duration));
	}
}

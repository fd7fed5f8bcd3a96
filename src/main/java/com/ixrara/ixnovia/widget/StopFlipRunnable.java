/*
 * Stops flipping and detaches the overlay on the main thread. Clearing added lets FlipThread post
 * StartFlipRunnable again later.
 */
package com.ixrara.ixnovia.widget;

import android.widget.ViewFlipper;

class StopFlipRunnable implements Runnable{
	final ViewFlipper flipper;
	final FlipThread flipThread;
	
	StopFlipRunnable(FlipThread flipThread, ViewFlipper flipper) {
		this.flipThread = flipThread;
		this.flipper = flipper;
	}
	
	public void run() {
		this.flipper.stopFlipping();
		this.flipThread.floatWindow.removeView();
	}
}

/*
 * Runs on the main thread, posted by FlipThread. It sets the flipper's animations, makes it flip
 * every 10 seconds and then attaches the overlay. updateView sets added, which stops FlipThread
 * from posting this again.
 */
package com.ixrara.ixnovia.widget;

import android.view.animation.Animation;
import android.widget.ViewFlipper;

class StartFlipRunnable implements Runnable{
	final ViewFlipper flipper;
	final Animation inAnimation;
	final Animation outAnimation;
	final FlipThread flipThread;
	
	StartFlipRunnable(FlipThread flipThread, ViewFlipper flipper, 
			Animation inAnimation, Animation outAnimation) {
		this.flipThread = flipThread;
		this.flipper = flipper;
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}
	
	public void run() {
		this.flipper.setInAnimation(this.inAnimation);
		this.flipper.setOutAnimation(this.outAnimation);
		this.flipper.setFlipInterval(10000);
		this.flipper.startFlipping();
		
		this.flipThread.floatWindow.updateView();
	}
}

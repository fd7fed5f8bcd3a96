/*
 * Loop that checks the foreground task every second and posts view work to the window's
 * main-thread handler. While the window should be visible and a home screen is on top, it starts
 * flipping and attaches the overlay; when a home screen is not on top, it stops flipping and
 * detaches the overlay.
 */
package com.ixrara.ixnovia.widget;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.ixnovia.R;

class FlipThread extends Thread {
	final FloatingWindow floatWindow;
	
	FlipThread(FloatingWindow floatWindow) {
		super();
		this.floatWindow = floatWindow;
	}
	
	public void run() {
		Animation animOut = AnimationUtils.loadAnimation(this.floatWindow.context, 
				R.anim.vertical_translate);
		Animation animIn = AnimationUtils.loadAnimation(this.floatWindow.context, 
				R.anim.vertical_translate_top);
		final ViewFlipper flipper = (ViewFlipper)this.floatWindow.floatView.
				findViewById(R.id.viewFlipper_floating);
		for (;;) {
			// Called on every pass, even while hidden, because it also reports foreground package
			// changes to the listener.
			boolean isHomeOnTop = this.floatWindow.isHomeOnTop();
			
			if (this.floatWindow.visible) {
				if (isHomeOnTop) { 
					if (!this.floatWindow.added) {
						this.floatWindow.handler.post(new StartFlipRunnable(this, flipper, animIn, animOut));
					}
				}
				else {
					if (this.floatWindow.added) {
						this.floatWindow.handler.post(new StopFlipRunnable(this, flipper));
					}
				}
			}
			
			// An interrupt is only logged, and the loop carries on.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Advances an auto-flipping ViewFlipper by one page on click, using the given slide animations. It
 * then resumes auto-flipping with the flip interval set to ten seconds.
 */
package com.ixnovia;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

class FlipperClickListener implements View.OnClickListener {
	
	final HomeFragment fragment;
	final ViewFlipper switchViewFlipper1;
	final Animation in;
	final Animation out;
	
	FlipperClickListener(HomeFragment fragment, ViewFlipper switchViewFlipper1, Animation in, Animation out) {
		this.fragment = fragment;
		this.switchViewFlipper1 = switchViewFlipper1;
		this.in = in;
		this.out = out;
	}

	@Override
	public void onClick(View arg0) {
		this.switchViewFlipper1.stopFlipping();
		this.switchViewFlipper1.setInAnimation(in);
		this.switchViewFlipper1.setOutAnimation(out);
		this.switchViewFlipper1.showNext();
		this.switchViewFlipper1.startFlipping();
		this.switchViewFlipper1.setInAnimation(in);
		this.switchViewFlipper1.setOutAnimation(out);
		// The interval is in milliseconds, so 10 * 1000 gives ten seconds between automatic flips.
		this.switchViewFlipper1.setFlipInterval(10 * 1000);
	}

}

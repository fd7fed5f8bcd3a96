/*
 * Toggles a two-page ViewFlipper on InfoActivity between its two pages, swapping the indicator
 * image and the slide animations to match. The toggle state lives in the activity's state field,
 * which this listener reads and updates on every click.
 */
package com.ixnovia;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

class ExpandCollapseClickListener implements View.OnClickListener {
	
	final InfoActivity activity;
	final ImageView iv;
	final Drawable d1;
	final ViewFlipper switchViewFlipper1;
	final Animation pageDown;
	final Animation pageDown2;
	final Drawable d2;
	final Animation pageUp;
	final Animation pageUp2;

	ExpandCollapseClickListener(InfoActivity activity, ImageView iv, Drawable d1, ViewFlipper switchViewFlipper1, Animation pageDown, Animation pageDown2, Drawable d2, Animation pageUp, Animation pageUp2) {
		this.activity = activity;
		this.iv = iv;
		this.d1 = d1;
		this.switchViewFlipper1 = switchViewFlipper1;
		this.pageDown = pageDown;
		this.pageDown2 = pageDown2;
		this.d2 = d2;
		this.pageUp = pageUp;
		this.pageUp2 = pageUp2;
	}

	@Override
	public void onClick(View v) {
		// From 0 the click moves forward with d1 and the page-down pair and raises state to 1. Any
		// other value moves back with d2 and the page-up pair and lowers state by one.
		if (activity.state == 0) {
			iv.setImageDrawable(d1);
			switchViewFlipper1.setInAnimation(pageDown);
			switchViewFlipper1.setOutAnimation(pageDown2);
			switchViewFlipper1.showNext();
			activity.state++;
		} else {
			iv.setImageDrawable(d2);
			switchViewFlipper1.setInAnimation(pageUp);
			switchViewFlipper1.setOutAnimation(pageUp2);
			switchViewFlipper1.showPrevious();
			activity.state--;
		}
	}

}

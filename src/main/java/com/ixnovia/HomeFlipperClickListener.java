/*
 * Click handler that steps the home ViewFlipper back one view by hand, then resumes automatic
 * flipping with a 10000 ms interval. The two animation pairs cover different directions. The first
 * pair is set only around the manual showPrevious call. The second pair is installed afterwards,
 * so the automatic flips that follow use it.
 */
package com.ixnovia;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

class HomeFlipperClickListener implements View.OnClickListener {

    final HomeFragment fragment;
    final ViewFlipper flipper;
    final Animation inAnimation, outAnimation;
    final Animation nextInAnimation, nextOutAnimation;

    HomeFlipperClickListener(HomeFragment fragment, ViewFlipper flipper, Animation inAnimation, Animation outAnimation, Animation nextInAnimation, Animation nextOutAnimation) {
        this.fragment = fragment;
        this.flipper = flipper;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
        this.nextInAnimation = nextInAnimation;
        this.nextOutAnimation = nextOutAnimation;
    }

    @Override
    public void onClick(View v) {
        // Flipping is stopped so the manual step does not overlap a running automatic flip before
        // the timer restarts.
        flipper.stopFlipping();
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.showPrevious();
        flipper.setFlipInterval(10000);
        flipper.startFlipping();
        flipper.setInAnimation(nextInAnimation);
        flipper.setOutAnimation(nextOutAnimation);
    }

}

/*
 * Switches a ViewFlipper to the page that matches the checked radio button: the first to fourth
 * buttons show children 0 to 3.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

class BizTabCheckListener implements RadioGroup.OnCheckedChangeListener  {
    final BizListFragment fragment;
    final RadioButton first_btn;
    final ViewFlipper flipper;
    final RadioButton second_btn;
    final RadioButton third_btn;
    final RadioButton fourth_btn;

    BizTabCheckListener(BizListFragment fragIn, RadioButton firstIN, ViewFlipper flipIn, RadioButton secondIn, RadioButton thirdIn, RadioButton fourthIn) {
        fragment = fragIn;
        first_btn=firstIN;
        flipper = flipIn;
        second_btn = secondIn;
        third_btn = thirdIn;
        fourth_btn = fourthIn;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids are compared in order; an id that matches none of the four, such as -1 when the
        // group is cleared, leaves the current page showing.
        if (checkedId == first_btn.getId()) {
            flipper.setDisplayedChild(0);
        } else if (checkedId == second_btn.getId()) {
            flipper.setDisplayedChild(1);
        } else if (checkedId == third_btn.getId()) {
            flipper.setDisplayedChild(2);
        } else if (checkedId == fourth_btn.getId()) {
            flipper.setDisplayedChild(3);
        }
    }
}

/*
 * Switches the visible tab when the radio group's checked button changes. It matches checkedId
 * against the three buttons it was built with and posts the matching tab runnable to the
 * fragment's handler rather than changing visibility inline.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;

class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final IntegralExchangeFragment fragment;
    final RadioButton exchangeButton;
    final RadioButton rankButton;
    final RadioButton myButton;

    TabCheckedListener(IntegralExchangeFragment _fragment, RadioButton _exchangeButton, RadioButton _rankButton, RadioButton _myButton) {
        this.fragment = _fragment;
        this.exchangeButton = _exchangeButton;
        this.rankButton = _rankButton;
        this.myButton = _myButton;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == exchangeButton.getId()) {
            fragment.handler.post(new ShowIntegralTabRunnable(this));
        } else if (checkedId == rankButton.getId()) {
            fragment.handler.post(new ShowRankTabRunnable(this));
        } else if (checkedId == myButton.getId()) {
            // An id that matches none of the three buttons, such as -1 when the group's check is
            // cleared, changes nothing.
            fragment.handler.post(new ShowMyTabRunnable(this));
        }
    }
}

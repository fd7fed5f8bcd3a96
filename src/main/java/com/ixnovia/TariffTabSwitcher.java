/*
 * Radio-group listener that maps four radio buttons to the first four children of the tariff
 * ViewFlipper, so checking a button shows the matching page.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

class TariffTabSwitcher implements RadioGroup.OnCheckedChangeListener {
    final TariffFragment fragment;
    final RadioButton rb4;
    final ViewFlipper tariffFlipper;
    final RadioButton tariffRB1;
    final RadioButton tariffRB2;
    final RadioButton tariffRB3;

    /**
     * The constructor order is the first button, the flipper, then buttons two to four. Button ids
     * are read on every change, so a button whose id changes later still maps correctly.
     */
    TariffTabSwitcher(TariffFragment tariffFragment, RadioButton radioButton, ViewFlipper viewFlipper, RadioButton radioButton2, RadioButton radioButton3, RadioButton radioButton4) {
        this.fragment = tariffFragment;
        this.tariffRB1 = radioButton;
        this.tariffFlipper = viewFlipper;
        this.tariffRB2 = radioButton2;
        this.tariffRB3 = radioButton3;
        this.rb4 = radioButton4;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // For example, checking tariffRB3 shows child 2. An id matching none of the four, such as
        // -1 when the group is cleared, leaves the current page in place.
        if (i == this.tariffRB1.getId()) {
            this.tariffFlipper.setDisplayedChild(0);
        } else if (i == this.tariffRB2.getId()) {
            this.tariffFlipper.setDisplayedChild(1);
        } else if (i == this.tariffRB3.getId()) {
            this.tariffFlipper.setDisplayedChild(2);
        } else if (i == this.rb4.getId()) {
            this.tariffFlipper.setDisplayedChild(3);
        }
    }
}

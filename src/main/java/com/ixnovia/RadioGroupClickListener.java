/*
 * Click listener that makes a list of RadioButtons act as one exclusive group. It records the
 * chosen value in the fragment's userId, which HelpFetchThread later submits.
 */
package com.ixnovia;

import android.view.View;
import android.widget.RadioButton;

import java.util.List;

class RadioGroupClickListener implements View.OnClickListener {
    final UserTagLoader owner;
    final List radioButtons;
    final Integer selectedValue;
    final RadioButton clickedButton;

    RadioGroupClickListener(UserTagLoader owner, List radioButtons, Integer selectedValue, RadioButton clickedButton) {
        this.owner = owner;
        this.radioButtons = radioButtons;
        this.selectedValue = selectedValue;
        this.clickedButton = clickedButton;
    }

    public void onClick(View view) {
        // Every button is cleared before the clicked one is checked. Because the clicked button is
        // also in the list, it would be left unchecked if the order were reversed.
        for (RadioButton rb : (List<RadioButton>) radioButtons) {
            rb.setChecked(false);
        }
        this.owner.fragment.userId = this.selectedValue;
        this.clickedButton.setChecked(true);
    }
}

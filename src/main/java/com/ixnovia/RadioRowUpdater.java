/*
 * Runnable that fills one row of a radio list. It checks the row's button when the row's id
 * matches the fragment's tagId, sets the title and subtitle texts, and appends the prepared row
 * view to the container.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

class RadioRowUpdater implements Runnable {
    final UserTagLoader owner;
    final Integer selectedId;
    final RadioButton radioButton;
    final TextView titleView;
    final String titleText;
    final TextView subtitleView;
    final String subtitleText;
    final LinearLayout container;
    final View itemView;

    RadioRowUpdater(UserTagLoader owner, Integer selectedId, RadioButton radioButton, TextView titleView, String titleText, TextView subtitleView, String subtitleText, LinearLayout container, View itemView) {
        this.owner = owner;
        this.selectedId = selectedId;
        this.radioButton = radioButton;
        this.titleView = titleView;
        this.titleText = titleText;
        this.subtitleView = subtitleView;
        this.subtitleText = subtitleText;
        this.container = container;
        this.itemView = itemView;
    }

    public void run() {
        // The radio is checked only when the current tagId equals selectedId. A null tagId leaves
        // it unchecked.
        if (this.owner.fragment.tagId != null && this.owner.fragment.tagId.equals(this.selectedId)) {
            this.radioButton.setChecked(true);
        }
        this.titleView.setText(this.titleText);
        this.subtitleView.setText(this.subtitleText);
        // addView gives itemView a parent, and Android rejects adding a view that already has one.
        // Each updater must therefore run only once for its row.
        this.container.addView(this.itemView);
    }
}

/*
 * Confirm button of the exchange dialog. It closes the dialog, then hands the name, id, sender and
 * instruction that were captured when the listener was built to the fragment's data manager.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ConfirmExchangeClickListener implements View.OnClickListener {
    final IntegralDetailFragment fragment;
    final Dialog dialog;
    final String name;
    final Integer id;
    final String sender;
    final String instruction;

    ConfirmExchangeClickListener(IntegralDetailFragment _fragment, Dialog _dialog, String _name, Integer _id, String _sender, String _instruction) {
        this.fragment = _fragment;
        this.dialog = _dialog;
        this.name = _name;
        this.id = _id;
        this.sender = _sender;
        this.instruction = _instruction;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The last argument is five minutes in milliseconds: 5 * 60 * 1000 = 300000. The L suffix
        // makes it a long.
        fragment.dataManager.exchangePoints(name, id, sender, instruction, 5 * 60 * 1000L);
    }
}

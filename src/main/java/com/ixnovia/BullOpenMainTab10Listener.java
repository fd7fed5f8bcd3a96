/*
 * Click handler that dismisses the dialog and opens MainActivity at start index 10 with the given
 * object id.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class BullOpenMainTab10Listener implements View.OnClickListener {
    final BullActivity activity;
    final Dialog dialog;
    final int objId;

    BullOpenMainTab10Listener(BullActivity a, Dialog d, int o) {
        activity = a;
        dialog = d;
        objId = o;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent broadIntent = new Intent(activity, MainActivity.class);
        broadIntent.putExtra("startIndex", 10);
        broadIntent.putExtra("objId", objId);
        // Unlike the other Bull listeners, this one leaves the activity running and sends no push
        // action.
        activity.startActivity(broadIntent);
    }
}

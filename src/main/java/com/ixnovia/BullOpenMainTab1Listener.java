/*
 * Click handler that dismisses the dialog, opens MainActivity at start index 1, finishes the
 * BullActivity and reports action 1 with -1 as the object id.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class BullOpenMainTab1Listener implements View.OnClickListener {
    final BullActivity activity;
    final Dialog dialog;

    BullOpenMainTab1Listener(BullActivity a, Dialog d) {
        activity = a;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent broadIntent = new Intent(activity, MainActivity.class);
        broadIntent.putExtra("startIndex", 1);
        activity.startActivity(broadIntent);
        activity.finish();
        activity.sendPushAction(1, -1);
    }
}

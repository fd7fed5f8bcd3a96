/*
 * Click handler that opens MainActivity at start index 100 with a class name and search keyword as
 * extras, then finishes the BullActivity and reports action 100 with object id -1.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class BullOpenMainSearchListener implements View.OnClickListener {
    final BullActivity activity;
    final Dialog dialog;
    final String className;
    final String keyWord;

    BullOpenMainSearchListener(BullActivity a, Dialog d, String c, String k) {
        activity = a;
        dialog = d;
        className = c;
        keyWord = k;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent broadIntent = new Intent(activity, MainActivity.class);
        // Index 100 travels with className and keyWord extras instead of an objId.
        broadIntent.putExtra("startIndex", 100);
        broadIntent.putExtra("className", className);
        broadIntent.putExtra("keyWord", keyWord);
        activity.startActivity(broadIntent);
        activity.finish();
        activity.sendPushAction(100, -1);
    }
}

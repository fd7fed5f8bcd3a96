/*
 * Same flow as BullOpenMainByIndexListener: maps the type to a MainActivity start index, opens
 * MainActivity with it and the object id, finishes the BullActivity and reports the push action.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class BullOpenMainByIndexObjListener implements View.OnClickListener {
    final BullActivity activity;
    final Dialog dialog;
    final int index;
    final int objId;

    BullOpenMainByIndexObjListener(BullActivity a, Dialog d,
            int i, int o) {
        activity = a;
        dialog = d;
        index = i;
        objId = o;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent broadIntent = new Intent(activity, MainActivity.class);
        int startIndex = 0;
        // 将类型映射为MainActivity的startIndex
        switch (index) {
        case 1:
            startIndex = 7;
            break;
        case 2:
            startIndex = 8;
            break;
        case 3:
            startIndex = 9;
            break;
        case 4:
            startIndex = 10;
            break;
        default:
            break;
        }
        broadIntent.putExtra("startIndex", startIndex);
        broadIntent.putExtra("objId", objId);
        activity.startActivity(broadIntent);
        activity.finish();
        // The reported index is the mapped one, so type 2 is reported as 8.
        activity.sendPushAction(startIndex, objId);
    }
}

/*
 * On click, dismisses the dialog, opens MainActivity with a startIndex extra of 0 and finishes the
 * charge activity. After the finish, the charge activity is no longer left behind the main screen.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class ChargeDoneClickListener implements android.view.View.OnClickListener {
    final ChargeActivity activity;
    final Dialog dialog;

    ChargeDoneClickListener(ChargeActivity chargeActivity, Dialog dialog1) {
        activity = chargeActivity;
        dialog = dialog1;
    }

    @Override
	public void onClick(View view) {
        dialog.dismiss();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("startIndex", 0);
        activity.startActivity(intent);
        activity.finish();
    }
}

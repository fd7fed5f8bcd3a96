/*
 * Starts the upgrade download: it broadcasts the service action with type 1 and the apk file path,
 * shows a long toast, then closes the dialog.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class UpgradDownloadClickListener implements View.OnClickListener {
    final UpgradActivity activity;
    final String apkFile;
    final Dialog dialog;

    UpgradDownloadClickListener(UpgradActivity bgactivity,String apkFileIn,Dialog dialogIn) {
        activity  = bgactivity;
        apkFile = apkFileIn;
        dialog = dialogIn;
    }

    public void onClick(View view) {
        Intent intent = new Intent("com.ixrara.ixnovia.SERVICE_ACTION");
        intent.putExtra("type",1);
        intent.putExtra("apkFile",apkFile);
        activity.sendBroadcast(intent);
        Toast.makeText( activity, "请稍等,正在下载新版本..", Toast.LENGTH_LONG).show();
        // Dismissal comes last, so the broadcast and toast both run before any dismiss listener,
        // such as UpgradFinishListener, finishes the activity.
        dialog.dismiss();
    }
}

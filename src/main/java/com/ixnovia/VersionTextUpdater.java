/*
 * Writes "V " followed by the package's versionName into textView_menu_ver inside the given view,
 * so a versionName of n shows as "V n". It must run on the UI thread because it changes a view.
 */
package com.ixnovia;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

/**
 * Updates the version text in the menu on the main thread.
 */
class VersionTextUpdater implements Runnable {
    final MainActivity activity;
    final View view;
    final android.content.pm.PackageInfo packageInfo;

    VersionTextUpdater(MainActivity activity, View view, android.content.pm.PackageInfo packageInfo) {
        this.activity = activity;
        this.view = view;
        this.packageInfo = packageInfo;
    }

    @Override
    public void run() {
        ((TextView) view.findViewById(R.id.textView_menu_ver)).setText( "V "+packageInfo.versionName);
    }
}

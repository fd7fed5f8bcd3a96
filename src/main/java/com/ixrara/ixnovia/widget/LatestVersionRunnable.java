/*
 * Posted to the UI thread when a manual check finds no newer version; shows an alert saying the
 * app is already current.
 */
package com.ixrara.ixnovia.widget;

import android.app.AlertDialog;

class LatestVersionRunnable implements Runnable
{
    
    final VersionCheckThread owner;
    
    LatestVersionRunnable(VersionCheckThread owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        //提示已经是最新版本
        new AlertDialog.Builder(this.owner.owner.activityContext).setTitle("提示").setMessage("当前已经是最新版本").setPositiveButton("确定", null).show();
    }
}

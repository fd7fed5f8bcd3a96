/*
 * Background job that reports this install or upgrade to the server once per version. It reports
 * when preferences hold no successful report, or when the stored version code is below the
 * installed one. It stores the installed version only after a reply that passes the success check,
 * so a failed report is retried on the next run.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

class UpdateReportThread extends Thread
{
    
    final UpdateManager owner;
    
    final String imei;
    
    final String imsi;
    
    final String channel;
    
    final String extraInfo;
    
    UpdateReportThread(UpdateManager owner,final String imei,final String imsi, final String channel,String extraInfo)
    {
        this.owner = owner;
        this.imei = imei;
        this.imsi = imsi;
        this.channel = channel;
        this.extraInfo = extraInfo;
    }

    @Override
    public void run()
    {
        // 判断是否更新成功
        final SharedPreferences prefs = this.owner.appContext
                .getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME",
                        Context.MODE_PRIVATE);
        boolean isUpdate = prefs.getBoolean("isupdate", false);

        long lastUpdateTime = 0;
        String versionName = "";
        String lastVersionName = "";
        int versionCode = 0;
        int lastVersionCode = 0;
        boolean needReport = false;
        try
        {
            PackageInfo packageInfo = this.owner.appContext
                    .getPackageManager().getPackageInfo(
                            this.owner.appContext.getPackageName(), 0);

            // The APK file's modification time is sent as the install time; it stays 0 if the file
            // is missing.
            final File apk = new File(packageInfo.applicationInfo.sourceDir);
            if (apk.exists())
            {
                lastUpdateTime = apk.lastModified();// 取到apk的最近修改时间
            }

            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // 忽略错误
            Log.d(this.owner.logTag, null, e);
        }
        if (!isUpdate)
        {
            // 未更新,发送安装信息,并将更新标志设为true
            needReport = true;
        }
        else
        {
            lastVersionCode = prefs.getInt("vercode", 0);
            // Example: stored vercode 12 and installed 13 send a report with lastVersionCode 12
            // and the stored name; with both at 13, nothing is sent.
            if(lastVersionCode < versionCode)
            {
                lastVersionName = prefs.getString("vername", "");
                needReport = true;
            }
        }
        // If the package lookup throws, versionCode stays 0 and versionName stays "", which still
        // passes this check.
        if (needReport && versionName != null)
        {
            int os = Build.VERSION.SDK_INT;
            String osVersion = Build.VERSION.RELEASE;
            Log.d(this.owner.logTag, "update install,imei=" + imei
                    + ",imsi=" + imsi + ",version=" + versionName
                    + ",osver=" + osVersion + ",lastTime=" + lastUpdateTime);

            String ret = this.owner.server.sendInstallInfo(imei, imsi,
                    channel, os, osVersion, versionCode, versionName, lastVersionCode,
                    lastVersionName, extraInfo, lastUpdateTime);
            // A reply counts as success when it is wrapped in braces and contains "true" anywhere.
            if (ret != null && ret.startsWith("{") && ret.endsWith("}")
                    && ret.indexOf("true") != -1)
            {
                // 返回设置成功，保存相关信息，只更新一次数据。
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("isupdate", true);
                edit.putInt("vercode", versionCode);
                edit.putString("vername", versionName);
                // commit writes synchronously, which this background thread can afford.
                edit.commit();
            }
        }
    }
}

/*
 * Coordinates app self-update. checkUpdate throttles and starts a VersionCheckThread, which calls
 * postNotification when the server offers a newer version. startDownload hands the APK to a
 * DownloadManager whose UpdateInstallListener prompts for install, and reportInstall sends install
 * details on an UpdateReportThread. The helper classes read this object's package-visible fields
 * directly and post UI work through uiHandler. Without an activity from setContext, checks show no
 * dialogs and a finished download opens the installer directly.
 */
package com.ixrara.ixnovia.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixnovia.R;
import com.ixrara.util.DownloadManager;
import com.ixrara.util.DownloadTask;

public class UpdateManager
{

    Context appContext = null;

    /**
     * Activity used for dialogs; it stays null until setContext, and dialog steps are skipped
     * while it is null.
     */
    Context activityContext = null;

    ApiClient server = null;

    /**
     * Handler on the main looper; background threads post UI work through it.
     */
    Handler uiHandler = null;

    /**
     * Used as the download notification id.
     */
    int subCode = 0;

    // 应用TAG
    final String logTag = this.getClass().getName();

    NotificationManager notificationManager;

    private DownloadManager downloader;

    public UpdateManager(ApiClient server, Context appContext, int subCode)
    {
        this.appContext = appContext;
        this.server = server;
        this.notificationManager = (NotificationManager) this.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.uiHandler = new Handler(this.appContext.getMainLooper());
        this.downloader = new DownloadManager(appContext);
        this.subCode = subCode;
    }
    
    final Notification buildNotification(String ticker, String contentTitle,
            String contentText, PendingIntent pendingIntent, RemoteViews view)
    {
        // A null pendingIntent is replaced by one wrapping an empty Intent, so the notification
        // always has a content intent.
        if (pendingIntent == null)
        {
            pendingIntent = PendingIntent.getActivity(appContext, 0,
                    new Intent(), 0);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(
                this.appContext).setTicker(ticker)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(contentTitle).setContent(view)
                .setContentText(contentText).setContentIntent(pendingIntent);

        return notification.getNotification();
    }

    
    public void postNotification(int localVerCode, String localVerName,
            int verCode, String verName, String verInfo, String apkName)
    {
        // VersionCheckThread calls this from its own thread; posting moves the notification work
        // onto the main looper.
        this.uiHandler.post(new UpdateNotifier(this, localVerName, verName, verInfo, apkName));
    }

    public void setContext(Context context)
    {
        this.activityContext = context;
    }

    public void startDownload(String url)
    {
        // 开始下载应用
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setShowNotification(true);
        // 通知ID
        task.setNotificationId(this.subCode);
        task.setDirectory(".ucdata/ixnovia");
        task.setDownloadingText("正在下载...");
        task.setCompleteText("下载完成!");
        task.setCompleteInstallText("下载完成点击安装");
        task.setFailedText("下载失败!");
        task.setFailedRetryText("更新下载失败,请稍后再试！");
        task.setCallback(new UpdateInstallListener(this));
        // 提交下载
        this.downloader.startDownload(task);
    }

    
    public void reportInstall(String imei, String imsi, String channel,
            String simInfo)
    {
        Thread updateThread = new UpdateReportThread(this,imei,imsi,channel,simInfo);
        updateThread.start();
    }

    public void checkUpdate(boolean isShow, int subCode)
    {
        try
        {
            // 判断是否已经检测过该版本
            SharedPreferences setting = this.appContext.getSharedPreferences(
                    "com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
            // checkTime defaults to -1 when never written; VersionCheckThread writes it only when
            // it finds a newer version.
            long checkTime = setting.getLong("checkTime", -1);
            long current = System.currentTimeMillis();
            // Automatic checks (isShow false) are skipped for 5 hours, 1000*60*60*5 = 18,000,000
            // ms, after the last check that found a newer version; manual checks always proceed.
            if (!isShow && (current - checkTime) <= 1000l * 60l * 60l * 5l)
            {
                return;
            }
            PackageManager pkManager = this.appContext.getPackageManager();
            PackageInfo pkInfo = pkManager.getPackageInfo(
                    this.appContext.getPackageName(), 0);

            int verCode = 0;
            String verName = "";
            if (pkInfo != null)
            {
                verCode = pkInfo.versionCode;
                verName = pkInfo.versionName;
                String url = this.server.getUpdateUrl();
                ProgressDialog progress = null;
                // The progress dialog appears only for manual checks with an activity set, and
                // VersionCheckThread dismisses it after its request.
                if (isShow && this.activityContext != null)
                {
                    progress = new ProgressDialog(activityContext);
                    progress.setMessage("正在检查...");
                    progress.show();
                }

                // The subCode parameter, not the field, is sent with the check request.
                Thread newVer = new VersionCheckThread(this, url, verCode, subCode, progress, setting,
                        verName, isShow);
                newVer.start();

            }
        }
        catch (PackageManager.NameNotFoundException ise)
        {
            Log.d(this.logTag, null, ise);
        }

    }
}

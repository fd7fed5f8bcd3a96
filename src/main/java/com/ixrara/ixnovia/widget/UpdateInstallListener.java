/*
 * Download callback for an update APK. buildIntent returns an intent to install the finished file.
 * onComplete posts an UpdatePromptRunnable to the manager's main-looper handler, so the install
 * prompt runs on the UI thread; start, progress and failure are ignored.
 */
package com.ixrara.ixnovia.widget;

import android.content.Intent;
import android.net.Uri;

import com.ixrara.util.DownloadCallback;
import com.ixrara.util.DownloadTask;

import java.io.File;

class UpdateInstallListener implements DownloadCallback
{
    final UpdateManager manager;
    
    UpdateInstallListener(UpdateManager manager)
    {
        this.manager = manager;
    }
    
    @Override
    public Intent buildIntent(DownloadTask task,File apkPath,String apkName)
    {
        // 构造安装APK的Intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is apkPath joined with apkName, tagged with the APK MIME type so an installer
        // activity can open it.
        intent.setDataAndType(Uri.fromFile(new File(apkPath.getPath(), apkName)), "application/vnd.android.package-archive");
        
        return intent;
    }

    @Override
    public void onComplete(DownloadTask task,final File apkPath, final String apkName)
    {
        // 发布界面询问安装消息
        manager.uiHandler.post(new UpdatePromptRunnable(this,apkPath,apkName));
    }

    @Override
    public void onFailure(DownloadTask task,int errorCode)
    {
    }

    @Override
    public void onProgress(DownloadTask task,long progressCurrent, long progressMax)
    {
    }

    @Override
    public void onStart(DownloadTask task)
    {
    }
    
}

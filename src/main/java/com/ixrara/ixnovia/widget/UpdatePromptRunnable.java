/*
 * Runs on the UI thread after an update download completes. With an activity context it asks the
 * user whether to install now; otherwise it opens the install screen directly for apkName under
 * apkFile.
 */
package com.ixrara.ixnovia.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class UpdatePromptRunnable implements Runnable
{
    
    final File apkFile;
    
    final String apkName;
    
    final UpdateInstallListener listener;
    
    UpdatePromptRunnable(UpdateInstallListener listener,File apkPath,String apkName)
    {
        this.listener = listener;
        this.apkFile = apkPath;
        this.apkName = apkName;
    }

    @Override
    public void run()
    {
        // 询问安装更新
        if (this.listener.manager.activityContext != null)
        {
            new AlertDialog.Builder(this.listener.manager.activityContext).setTitle("软件更新")
                    .setMessage("新版本下载完成!是否立即更新").setPositiveButton("更新",new UpdatePromptConfirmListener(this)).setNegativeButton(
                            "暂不更新", null).show();
        }
        else
        {
            // 直接激活安装界面
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.fromFile(new File(apkFile.getPath(), apkName)), "application/vnd.android.package-archive");
            this.listener.manager.appContext.startActivity(installIntent);
        }
    }
}

/*
 * Background version check. It requests the update URL with the local version code and subCode,
 * dismisses the progress dialog, and parses the reply as JSON or, failing that, as pipe-separated
 * fields. A newer version code stores checkTime, which throttles automatic checks, and asks the
 * owner to post a notification. Otherwise, a manual check with an activity gets the up-to-date
 * dialog; a non-200 response or null content ends the thread with no message.
 */
package com.ixrara.ixnovia.widget;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.ixrara.util.DownloadUtils;
import com.ixrara.util.FileDownloader;

import org.json.JSONException;
import org.json.JSONObject;

class VersionCheckThread extends Thread
{
    
    final UpdateManager owner;
    
    final String url;
    
    final int localVersionCode;
    
    final int subCode;
    
    final ProgressDialog progressDialog;
    
    final SharedPreferences prefs;
    
    final String localVersionName;
    
    /**
     * True for user-started checks; only these show the up-to-date dialog.
     */
    final boolean manual;
    
    VersionCheckThread(UpdateManager owner,String url, int localVersionCode,int subCode, ProgressDialog progressDialog,SharedPreferences prefs,String localVersionName, boolean manual)
    {
        this.owner = owner;
        this.url = url;
        this.localVersionCode = localVersionCode;
        this.subCode = subCode;
        this.progressDialog = progressDialog;
        this.prefs = prefs;
        this.localVersionName = localVersionName;
        this.manual = manual;
    }
    
    public void run()
    {
        FileDownloader downloader = new FileDownloader(this.url);
        // 指定要发送的内容的编码
        downloader.setCharset("UTF-8");
        // 增加版本检查参数
        downloader.addParam("vercode", Integer.toString(this.localVersionCode));
        downloader.addParam("subcode", Integer.toString(this.subCode));
        downloader.execute();
        // Dismissed right after the request, whatever its outcome.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        int retCode = downloader.getResponseCode();
        if (retCode == 200)
        {
            // 读出两个版本的信息,提示是否下载
            String content = downloader.getResponseContent();
            if (content != null)
            {
                JSONObject json = null;
                try
                {
                    // Invalid JSON leaves json null, which selects the plain-text format below.
                    json = new JSONObject(content);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                int newVersionCode = 0;
                String newVersionName = "";
                String apkName = "";
                String newVersionInfo = "";
                if (json != null)
                {
                    // 从JSON中读值
                    newVersionCode = json.optInt("vercode");
                    newVersionName = json.optString("vername");
                    apkName = json.optString("apkName");
                    newVersionInfo = json.optString("verinfo");
                }
                else
                {
                    // 从文本中读值
                    String[] tokens = downloader.getResponseContent().split("\\|");
                    if (tokens != null && tokens.length >= 4)
                    {
                        // 新的版本编码,版本名称,apk文件名,版本升级说明
                        newVersionCode = DownloadUtils.toInt(tokens[0]);
                        newVersionName = tokens[1];
                        apkName = tokens[2];
                        newVersionInfo = tokens[3];
                    }
                }

                // Only a strictly greater code counts; an equal or lower one falls through to the
                // manual-check branch.
                if (newVersionCode > this.localVersionCode)
                {
                    // 记录检查时间
                    SharedPreferences.Editor editor = this.prefs.edit();
                    editor.putLong("checkTime", System.currentTimeMillis());
                    editor.commit();

                    this.owner.postNotification(this.localVersionCode, this.localVersionName, newVersionCode,
                            newVersionName, newVersionInfo, apkName);
                }
                else if (this.manual && this.owner.activityContext != null)
                {
                    this.owner.uiHandler.post(new LatestVersionRunnable(this));
                }
            }
        }
    }
}

/*
 * Tells the user a new version is available. With an activity context it shows a dialog whose
 * buttons either start the download or cancel. Without one, it posts a notification that opens
 * UpgradActivity with the message and the APK address.
 */
package com.ixrara.ixnovia.widget;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnovia.R;
import com.ixnovia.UpgradActivity;

class UpdateNotifier implements Runnable{
	final String currentVersion;
	final String newVersion;
	final String updateInfo;
	final String apkUrl;
	final UpdateManager updater;

	UpdateNotifier(UpdateManager updater, final String currentVersion, 
			final String newVersion, final String updateInfo,
			final String apkUrl) {
		this.updater = updater;
		this.currentVersion = currentVersion;
		this.newVersion = newVersion;
		this.updateInfo = updateInfo;
		this.apkUrl = apkUrl;
	}
	
	public void run () {
		// The message lists both versions and the change notes when present, and ends with a
		// question.
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:").append(currentVersion);
		sb.append("\n新版本:").append(newVersion);
		if (updateInfo != null) {
			sb.append("\n").append("版本更新内容:\n").append(updateInfo);
		}
		sb.append("\n是否更新?");
		
		// The dialog branch needs to run on the UI thread, since a Dialog needs an activity window
		// and a Looper.
		if (updater.activityContext != null) {
			Dialog dialog = new Dialog(updater.activityContext, R.style.tip_dialog);
			View v = View.inflate(updater.activityContext, R.layout.upgrad_dialog, null);
			dialog.setContentView(v);
			((TextView)v.findViewById(R.id.textView_upgrad_dialog_content)).setText(sb.toString());
			
			Button updateBtn = (Button)v.findViewById(R.id.button_upgrad_update);
			updateBtn.setOnClickListener(new UpdateConfirmListener(this, dialog));
			Button cancelBtn = (Button)v.findViewById(R.id.button_upgrad_cancel);
			cancelBtn.setOnClickListener(new UpdateCancelListener(this, dialog));
			
			dialog.show();
		}
		
		else {
			StringBuffer notiManagerContent = new StringBuffer();
			notiManagerContent.append("当前版本:").append(currentVersion);
			notiManagerContent.append("\n新版本:").append(newVersion);
			
			Intent it = new Intent(updater.appContext, UpgradActivity.class);
			// Uses the same URL rule as UpdateConfirmListener, so UpgradActivity receives an
			// absolute address.
			String apkFile = apkUrl;
			if (!apkFile.startsWith("http")) {
				apkFile = updater.server.getBaseUrl()+apkFile;
			}
			it.putExtra("info", sb.toString());
			it.putExtra("apkFile", apkFile);
			// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier matching
			// pending intent, so a tap always carries the newest message.
			PendingIntent pi = PendingIntent.getActivity(updater.appContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT); 
			
			String notifyTitle = updater.appContext.getString(R.string.app_name)+"有新版本";
			// The notification body names only the versions; the full text travels in the info
			// extra.
			Notification n = updater.buildNotification(notifyTitle, notifyTitle, notiManagerContent.toString(), pi, null);
			// Reusing subCode as the id makes a repeat notice replace the earlier one.
			updater.notificationManager.notify(updater.subCode, n);		
		}
	}
}

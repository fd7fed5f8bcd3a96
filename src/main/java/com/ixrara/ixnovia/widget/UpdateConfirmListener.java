/*
 * Click handler for the update dialog's confirm button; it starts the APK download, shows a wait
 * message and closes the dialog.
 */
package com.ixrara.ixnovia.widget;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

class UpdateConfirmListener implements View.OnClickListener {
	final UpdateNotifier owner;
	final Dialog dialog;
	
	UpdateConfirmListener(UpdateNotifier owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String apkFile = owner.apkUrl;
		// A relative path gets the server's base URL in front; anything starting with http is used
		// as it is.
		if (!apkFile.startsWith("http")) {
			apkFile = owner.updater.server.getBaseUrl()+apkFile;
		}
		
		owner.updater.startDownload(apkFile);
		Toast.makeText(owner.updater.activityContext, "请稍等,正在下载新版本..", 
				Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}
}

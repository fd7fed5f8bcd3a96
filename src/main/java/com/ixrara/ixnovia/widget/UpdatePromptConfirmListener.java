package com.ixrara.ixnovia.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * "Update" in the download-finished prompt: opens the system installer on the downloaded apk.
 */
class UpdatePromptConfirmListener implements DialogInterface.OnClickListener {
	final UpdatePromptRunnable prompt;

	UpdatePromptConfirmListener(UpdatePromptRunnable prompt) {
		this.prompt = prompt;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(Uri.fromFile(new File(prompt.apkFile.getPath(), prompt.apkName)),
				"application/vnd.android.package-archive");
		prompt.listener.manager.activityContext.startActivity(installIntent);
	}
}

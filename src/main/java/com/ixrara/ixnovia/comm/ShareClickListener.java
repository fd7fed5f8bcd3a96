/*
 * Share button handler: when the service has a bound context, it closes the tip dialog and opens
 * MainActivity's share dialog with the owner's share title and content.
 */
package com.ixrara.ixnovia.comm;

import android.app.Dialog;
import android.view.View;

import com.ixnovia.MainActivity;

class ShareClickListener implements View.OnClickListener {
	final SubmitDialogRunnable owner;
	final Dialog dialog;

	ShareClickListener(SubmitDialogRunnable owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// bindContext must be a MainActivity or the cast throws; when it is null, the click does
		// nothing and the dialog stays open.
		MainActivity activity = (MainActivity) owner.service.bindContext;
		if (activity != null) {
			dialog.dismiss();
			activity.showShareDialog(owner.shareTitle, null, owner.shareContent);
		}
	}
}

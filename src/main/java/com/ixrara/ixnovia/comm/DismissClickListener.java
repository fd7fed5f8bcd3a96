/*
 * Click handler for the tip dialog's confirm button; it only dismisses the dialog it was given.
 */
package com.ixrara.ixnovia.comm;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final SubmitDialogRunnable owner;
	final Dialog dialog;

	DismissClickListener(SubmitDialogRunnable owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}

/*
 * Click handler that dismisses the dialog it was built with; SubmitDialogRunnable attaches it to
 * the dialog's close text.
 */
package com.ixrara.ixnovia.comm;

import android.app.Dialog;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final SubmitDialogRunnable owner;
	final Dialog dialog;

	CancelClickListener(SubmitDialogRunnable owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}

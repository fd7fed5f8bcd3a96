/*
 * Click handler for the update dialog's cancel button; it only dismisses the dialog, so no
 * download starts.
 */
package com.ixrara.ixnovia.widget;

import android.app.Dialog;
import android.view.View;

class UpdateCancelListener implements View.OnClickListener {
	final UpdateNotifier owner;
	final Dialog dialog;
	
	UpdateCancelListener(UpdateNotifier owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}

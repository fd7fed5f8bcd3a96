/*
 * Cancel-button handler that only dismisses its dialog; it keeps the fragment but never uses it,
 * so nothing is opened or saved.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DialogCancelListener implements View.OnClickListener {
	final OpenBizBaseFragment fragment;
	final Dialog dialog;

	DialogCancelListener(OpenBizBaseFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}

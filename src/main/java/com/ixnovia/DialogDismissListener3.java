/*
 * Click handler that closes its dialog and does nothing else; the stored fragment reference is
 * never read here.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener3 implements View.OnClickListener {
	final OpenBizBaseFragment fragment;
	final Dialog dialog;

	DialogDismissListener3(OpenBizBaseFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}

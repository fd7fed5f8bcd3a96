/*
 * Click handler that dismisses the dialog it holds, leaving the fragment and any selections
 * untouched.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseCancelListener implements View.OnClickListener {
	ChooseCancelListener(ChooseFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}

	final ChooseFragment fragment;
	final Dialog dialog;
}

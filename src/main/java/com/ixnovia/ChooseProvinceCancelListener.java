/*
 * Click handler that closes the dialog, keeping the shown province, the city list and provinceCode
 * as they were.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseProvinceCancelListener implements View.OnClickListener {
	ChooseProvinceCancelListener(ChooseFragment fragment, Dialog dialog) {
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

/*
 * Click handler that closes the dialog; the brand text and brandItems stay as they were.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseSubBrandCancelListener implements View.OnClickListener {
	ChooseSubBrandCancelListener(ChooseFragment fragment, Dialog dialog) {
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

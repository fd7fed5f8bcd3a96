/*
 * Click handler that closes the dialog without changing the shown city or the fragment's cityId
 * and cityCode.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseCityCancelListener implements View.OnClickListener {
	ChooseCityCancelListener(ChooseFragment fragment, Dialog dialog) {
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

/*
 * Click handler that reopens the dialog it was constructed with; the fragment reference is kept
 * but not used.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseProvinceOpenListener implements View.OnClickListener {
	ChooseProvinceOpenListener(ChooseFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.show();
	}

	final ChooseFragment fragment;
	final Dialog dialog;
}

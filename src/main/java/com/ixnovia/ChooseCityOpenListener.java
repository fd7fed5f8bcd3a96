/*
 * Click handler that shows the dialog passed to it; the fragment reference is stored but not read
 * here.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseCityOpenListener implements View.OnClickListener {
	ChooseCityOpenListener(ChooseFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.show();
	}

	final ChooseFragment fragment;
	final Dialog dialog;
}

/*
 * Click handler that shows the dialog it was built with, the same instance each time; the fragment
 * field is unused here.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseOpenListener implements View.OnClickListener {
	ChooseOpenListener(ChooseFragment fragment, Dialog dialog) {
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

/*
 * Click handler that shows the dialog it was built with, reusing the same instance on every click.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChooseBrandOpenListener implements View.OnClickListener {
	ChooseBrandOpenListener(ChooseFragment fragment, Dialog dialog) {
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

/*
 * Click handler that closes the brand-correction dialog; it stores the BrandUpdateRunnable but
 * only reads the dialog.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class BrandUpdateDismissListener implements View.OnClickListener {
	BrandUpdateDismissListener(BrandUpdateRunnable parent, Dialog dialog) {
		this.parent = parent;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

	final BrandUpdateRunnable parent;
	final Dialog dialog;
}

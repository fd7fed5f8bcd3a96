/*
 * Click handler that closes the fragment's dialog if it is showing and otherwise does nothing.
 */
package com.ixnovia;

import android.view.View;

class DismissPopupListener implements View.OnClickListener {
	
	final MobileDetailFragment fragment;
	
	DismissPopupListener(MobileDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.dialog.isShowing()) {
			fragment.dialog.dismiss();
		}
	}
}

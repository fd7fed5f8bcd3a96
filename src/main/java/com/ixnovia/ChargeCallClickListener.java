/*
 * Click handler that creates the parent's CallFragment on the first click, reuses it on later
 * clicks, and switches the view to it.
 */
package com.ixnovia;

import android.view.View;

class ChargeCallClickListener implements View.OnClickListener {
	ChargeCallClickListener(ChargeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.callFragment == null) {
			fragment.callFragment = new CallFragment();
		}
		fragment.switchFragment(fragment.callFragment, false);	
	}

	final ChargeFragment fragment;
}

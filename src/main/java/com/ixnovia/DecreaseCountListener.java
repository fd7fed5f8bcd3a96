/*
 * Click handler for the quantity minus button: lowers fragment.quantity by one and posts a
 * QuantityTextUpdater to refresh the shown count.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class DecreaseCountListener implements View.OnClickListener {
	
	final MobileDetailFragment fragment;
	
	final TextView view;
	
	DecreaseCountListener(MobileDetailFragment fragment, TextView view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// Quantity never drops below 1; at 1 the click is ignored and nothing is posted.
		if (fragment.quantity > 1) {
			fragment.quantity--;
			fragment.handler.post(new QuantityTextUpdater(this));
		}
	}
}

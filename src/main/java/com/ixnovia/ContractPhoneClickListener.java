/*
 * Click handler for the contract-phone option; it keeps the fragment and both option views and
 * posts a ContractPhoneRunnable to the fragment's handler, taking the views in bare, plan order.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class ContractPhoneClickListener implements View.OnClickListener {
	
	final MobileDetailFragment fragment;

	final TextView bareView;
	final TextView planView;

	ContractPhoneClickListener(MobileDetailFragment fragment,
			TextView bareView, TextView planView) {
		this.fragment = fragment;
		this.bareView = bareView;
		this.planView = planView;
	}

	@Override
	public void onClick(View v) {
		fragment.handler.post(new ContractPhoneRunnable(this));
	}
}

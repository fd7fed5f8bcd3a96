/*
 * Runs on the fragment's handler: marks the dialog's contract option red with white text and
 * stores "合约机" as params "phoneType", the same value ContractPhoneRunnable stores.
 */
package com.ixnovia;

import android.widget.TextView;

class SelectContractPhoneRunnable implements Runnable {
	
	final PopupToggleListener2 listener;
	
	SelectContractPhoneRunnable(PopupToggleListener2 listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		final TextView plan = (TextView) listener.fragment.dialogView.findViewById(R.id.plan_phone);
		plan.setBackgroundColor(listener.fragment.resources.getColor(R.color.choose_red));
		plan.setTextColor(listener.fragment.resources.getColor(R.color.white));
		listener.fragment.params.put("phoneType", "合约机");
	}
}

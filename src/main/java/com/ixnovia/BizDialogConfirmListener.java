/*
 * Confirm-button handler: it dismisses its dialog, then hands the stored ContactInfo and phone to
 * the presenter's openBiz.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

class BizDialogConfirmListener implements View.OnClickListener {
	final OpenBizBaseFragment fragment;
	final Dialog dialog;
	final ContactInfo bizType;
	final String phone;

	BizDialogConfirmListener(OpenBizBaseFragment fragment, Dialog dialog,
			ContactInfo bizType, String phone) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.bizType = bizType;
		this.phone = phone;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before openBiz is called; the value 300000L is passed through
		// unchanged.
		dialog.dismiss();
		fragment.presenter.openBiz(bizType, phone, 300000L);
	}
}

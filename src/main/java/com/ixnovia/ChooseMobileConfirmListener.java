/*
 * Confirm handler that checks the typed number against a phone pattern. On a mismatch it shows an
 * error alert; otherwise it stores the number on the fragment and displays it.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrara.util.DownloadUtils;

class ChooseMobileConfirmListener implements View.OnClickListener {
	ChooseMobileConfirmListener(ChooseFragment fragment,
			EditText etMobileNumber, Dialog dialog) {
		this.fragment = fragment;
		this.etMobileNumber = etMobileNumber;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String mobile = this.etMobileNumber.getText().toString();
		// The anchored pattern takes 11 digits: 1, then 3x, 5x, 47, or 8 followed by 0-3 or 6-9,
		// then eight digits. For example, 14712345678 passes and 14612345678 fails.
		if (!DownloadUtils.containsMatch(mobile,
				"^(1(([35][0-9])|(47)|[8][01236789]))\\d{8}$")) {
			new AlertDialog.Builder(this.fragment.rootView.getContext())
					.setTitle("错误!").setMessage("您输入的手机号码有误!")
					.setPositiveButton("确定", null).show();
		} else {
			this.fragment.mobileNumber = mobile;
			final TextView mobileView = (TextView) this.fragment.rootView
					.findViewById(R.id.textView_choose_mobile);
			mobileView.setText(this.fragment.mobileNumber);
		}
		// The dialog closes in both branches, so after an error the user must reopen it to try
		// again.
		dialog.dismiss();
	}

	final ChooseFragment fragment;
	final EditText etMobileNumber;
	final Dialog dialog;
}

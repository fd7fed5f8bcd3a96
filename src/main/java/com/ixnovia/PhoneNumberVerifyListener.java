/*
 * On click, it validates the typed phone number. An invalid number raises an error alert and
 * leaves the dialog open for correction. A valid one closes the dialog, is set on the ContactInfo
 * and is passed to openBiz, but it is not saved.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ixrara.ixnovia.model.ContactInfo;

class PhoneNumberVerifyListener implements View.OnClickListener {
	final OpenBizBaseFragment fragment;
	final EditText phoneInput;
	final Dialog dialog;
	final ContactInfo bizType;

	PhoneNumberVerifyListener(OpenBizBaseFragment fragment, EditText phoneInput,
			Dialog dialog, ContactInfo bizType) {
		this.fragment = fragment;
		this.phoneInput = phoneInput;
		this.dialog = dialog;
		this.bizType = bizType;
	}

	@Override
	public void onClick(View v) {
		String phone = phoneInput.getText().toString();
		if (!fragment.presenter.isValidMobile(phone)) {
			new AlertDialog.Builder(fragment.rootView.getContext())
					.setTitle("错误!").setMessage("您输入的手机号码有误!")
					.setPositiveButton("确定", null).show();
		} else {
			dialog.dismiss();
			bizType.setPhone(phone);
			fragment.presenter.openBiz(bizType, phone, 300000L);
		}
	}
}

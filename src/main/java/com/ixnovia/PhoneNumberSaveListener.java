/*
 * On click, it reads a phone number from the input field and checks it with the presenter's
 * isValidMobile. An invalid number gets an error alert and nothing else. A valid one is stored in
 * SharedPreferences, set on the ContactInfo and passed to openBiz; no dialog is dismissed here.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.ixrara.ixnovia.model.ContactInfo;

class PhoneNumberSaveListener implements View.OnClickListener {
	final OpenBizBaseFragment fragment;
	final EditText phoneInput;
	final SharedPreferences preferences;
	final String key;
	final ContactInfo bizType;

	PhoneNumberSaveListener(OpenBizBaseFragment fragment, EditText phoneInput,
			SharedPreferences preferences, String key, ContactInfo bizType) {
		this.fragment = fragment;
		this.phoneInput = phoneInput;
		this.preferences = preferences;
		this.key = key;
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
			SharedPreferences.Editor editor = preferences.edit();
			// The preference key is the fixed prefix plus the given key, so key "x" gives
			// setting_user_mobile_x.
			editor.putString("setting_user_mobile_" + key, phone);
			// commit writes synchronously, so the number is saved before openBiz is called.
			editor.commit();
			bizType.setPhone(phone);
			fragment.presenter.openBiz(bizType, phone, 300000L);
		}
	}
}

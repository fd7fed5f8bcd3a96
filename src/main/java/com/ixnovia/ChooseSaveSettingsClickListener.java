/*
 * Saves the choose screen's selections into preferences keyed by subscriberId, then leaves the
 * screen. Province and city must both be non-empty; otherwise an error alert appears, with
 * stronger wording when the fragment clears the stack. After saving, it may ask the service to
 * reload its SMS checks, then navigates home or back and calls reportUserInfo(1).
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

class ChooseSaveSettingsClickListener implements View.OnClickListener {
	ChooseSaveSettingsClickListener(ChooseFragment fragment, TextView provinceView, TextView cityView, SharedPreferences sp, String operCode, TextView brandView, boolean provinceChanged) {
		this.fragment = fragment;
		this.provinceView = provinceView;
		this.cityView = cityView;
		this.sp = sp;
		this.operCode = operCode;
		this.brandView = brandView;
		this.provinceChanged = provinceChanged;
	}

	@Override
	public void onClick(View v) {
		String pName = this.provinceView.getText().toString();
		String cityName = this.cityView.getText().toString();

		// Only the displayed texts are checked. provinceCode, cityId and cityCode come from the
		// fragment, as last set by the item listeners.
		if (pName.length() > 0 && cityName.length() > 0) {
			SharedPreferences.Editor editor = this.sp.edit();
			editor.putString("setting_province_name_" + this.fragment.subscriberId,
					pName);
			editor.putString("setting_province_code_" + this.fragment.subscriberId,
					this.fragment.provinceCode);
			editor.putString("setting_city_" + this.fragment.subscriberId,
					cityName);
			editor.putInt("setting_city_id_" + this.fragment.subscriberId,
					this.fragment.cityId);
			editor.putString("setting_city_code_" + this.fragment.subscriberId,
					this.fragment.cityCode);
			editor.putString("setting_oper_code_" + this.fragment.subscriberId,
					this.operCode);
			editor.putString("setting_brands_name_" + this.fragment.subscriberId,
					this.brandView.getText().toString());
			// The mobile key is written only after a number has been confirmed; otherwise any
			// earlier saved number is kept.
			if (this.fragment.mobileNumber != null) {
				editor.putString("setting_user_mobile_" + this.fragment.subscriberId,
						this.fragment.mobileNumber);
			}
			// commit writes synchronously, so the values are stored before navigation and the
			// service calls.
			editor.commit();

			// 如果地区信息变了
			if (this.provinceChanged
					&& !this.fragment.provinceCode.equals(this.fragment.locator.getProvinceCode())) {
				this.fragment.getIxnoViaService()
						.reloadCheckSms(false);
			}
			// A stack-clearing fragment opens a new HomeFragment instead of going back.
			if (this.fragment.isClearsStack()) {
				HomeFragment hFragment = new HomeFragment();
				this.fragment.switchFragment(hFragment, false);
			} else {
				this.fragment.mainActivity.goBack();
			}

			this.fragment.getIxnoViaService()
					.reportUserInfo(1);
		} else {
			if (this.fragment.isClearsStack()) {
				new AlertDialog.Builder(this.fragment.rootView.getContext())
						.setTitle("错误").setMessage("请为您的手机卡选择所属省份及城市,否则无法正常使用!")
						.setPositiveButton("关闭", null).show();
			} else {
				new AlertDialog.Builder(this.fragment.rootView.getContext())
						.setTitle("错误").setMessage("请选择所属省份及城市!")
						.setPositiveButton("关闭", null).show();
			}
		}
	}

	final ChooseFragment fragment;
	final TextView provinceView;
	final TextView cityView;
	final SharedPreferences sp;
	final String operCode;
	final TextView brandView;
	final boolean provinceChanged;
}

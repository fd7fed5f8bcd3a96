/*
 * Click handler that opens the subscribe dialog for a pack once phone and name are present and no
 * order for this code, phone and name is pending.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

class ConfirmOpenListener implements View.OnClickListener {

	final MarketingActivitiesFragment fragment;
	final String phone;
	final String name;
	final String code;
	final ContactInfo option;

	ConfirmOpenListener(MarketingActivitiesFragment fragment, String phone,
			String name, String code, ContactInfo option) {
		this.fragment = fragment;
		this.phone = phone;
		this.name = name;
		this.code = code;
		this.option = option;
	}

	@Override
	public void onClick(View v) {

		// A null or empty phone or name makes the click do nothing, with no message.
		if (phone != null && !"".equals(phone) && name != null && !"".equals(name)) {

			// An order of this pack still waiting for its reply also stops here.
			if (!fragment.presenter.isOrderPending(code, phone, name)) {
		
				// Status 0 opens the dialog straight away; any other status first needs a network,
				// else an error alert is shown instead.
				if (option.getStatus() == 0) {
					fragment.showSubscribeDialog("确认开通", true, option);
				} else {
					
					if (fragment.isNetworkAvailable()) {
						fragment.showSubscribeDialog("确认开通", true, option);
					} else {
						
						new AlertDialog.Builder(fragment.rootView.getContext()).setTitle("错误!")
						.setMessage("检测不到您的可用网络，无法办理业务!").setPositiveButton("确定", null)
						.show();
					}
				}
			}
		}
	}
}

/*
 * Shows a brand name on the choose screen. When the preferences already hold a different brand for
 * the fragment's subscriberId, it overwrites that value and shows a notice dialog. run reads views
 * from fragment.rootView, so it must run on the UI thread after that view exists. The dialog's
 * close button is wired to BrandUpdateDismissListener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class BrandUpdateRunnable implements Runnable {
	BrandUpdateRunnable(ChooseFragment fragment, String brand) {
		this.fragment = fragment;
		this.brand = brand;
	}

	@Override
	public void run() {
		TextView brandView = (TextView) this.fragment.rootView
				.findViewById(R.id.textView_choose_brand);
		brandView.setText(this.brand);

		// 与系统同步后可能品牌名有变化
		SharedPreferences sp = this.fragment.rootView.getContext()
				.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME",
						Context.MODE_PRIVATE);
		String rawBrands = sp.getString(
				"setting_brands_name_" + this.fragment.subscriberId,
				null);
		// A missing key (null) means nothing was saved yet, so nothing is written. Only an
		// existing, different value triggers the update.
		if (rawBrands != null && !rawBrands.equals(this.brand)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("setting_brands_name_"
					+ this.fragment.subscriberId, this.brand);
			editor.commit();

			// An empty stored value is still replaced, but without a dialog. For example, stored
			// "" with brand "X" updates silently, while stored "Y" shows a notice naming both.
			if (rawBrands.length() > 0) {
				View view = View.inflate(this.fragment.rootView.getContext(),
						R.layout.sms_submit_dialog, null);

				final Dialog dialog = new Dialog(
						this.fragment.rootView.getContext(), R.style.tip_dialog);
				dialog.setContentView(view);

				TextView title = (TextView) view
						.findViewById(R.id.textView_sms_submit_dialog_title);
				title.setText("信息更正提示");
				TextView content = (TextView) view
						.findViewById(R.id.textView_sms_submit_dialog_content);
				String msg = "您设置的资费品牌“" + rawBrands + "”与系统同步到的信息不一致，系统将自动为您同步更正为“"
						+ this.brand + "”品牌。";
				content.setText(msg);

				LinearLayout groupBtn = (LinearLayout) view
						.findViewById(R.id.linearLayout_sms_submit_dialog);
				// The layout's button row is hidden, so only the cancel text, relabeled as close,
				// remains to dismiss the dialog.
				groupBtn.setVisibility(android.view.View.GONE);
				TextView cancel = (TextView) view
						.findViewById(R.id.textView_sms_submit_dialog_cancel);
				cancel.setText(this.fragment.rootView.getResources().getString(R.string.close));
				cancel.setOnClickListener(new BrandUpdateDismissListener(this,
						dialog));

				dialog.show();
			}
		}
	}

	final ChooseFragment fragment;
	final String brand;
}

/*
 * Shows the service entries passed in the launching intent as a checkbox list, preselects one, and
 * runs the order flow through showOrderDialog. showOrderDialog reads the mobile number stored in
 * shared preferences for the current subscriber id and copies it onto the chosen entry. It then
 * shows either a number-entry dialog or a confirmation dialog, and hands the dialog, entry and
 * related values to separate listener classes. The open button and the checkboxes also get their
 * own listeners, and the back key returns to MainActivity.
 */
package com.ixnovia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class BizViewActivity extends Activity {

	/**
	 * Set in onCreate from the application's getCarrier; this class never reads it again.
	 */
	CarrierService bizManager;
	/**
	 * The entry whose checkbox starts checked; onCreate falls back to the first list item when no
	 * entry is enabled.
	 */
	ContactInfo selectedBiz;

	/**
	 * The purge flag only matters in the confirmation branch: it keeps the button row visible,
	 * leaves the cancel label unchanged and makes the dialog non-cancelable. A non-empty title
	 * replaces the layout's title in either branch.
	 */
	final void showOrderDialog(String title, boolean purge,
			ContactInfo bizInfo) {

		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Used as the suffix of the preference key, so each SIM has its own stored number; a null
		// id makes the key end in "null" by string concatenation.
		String userId = tManager.getSubscriberId();

		SharedPreferences settings = getSharedPreferences(
				"com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);
		String mobile = settings.getString("setting_user_mobile_" + userId,
				null);
		// Copied onto the entry before branching, possibly as null, so every listener created
		// below sees the same value.
		bizInfo.setPhone(mobile);

		// ask for the phone number when the biz needs one and none is stored
		if (bizInfo.getStatus() != 0
				&& (mobile == null || mobile.length() != 11)) {
			// Example: status 1 with a stored 7-digit number opens this entry dialog, while status
			// 0 always goes to the confirmation dialog, even when no number is stored.
			LayoutInflater factory = LayoutInflater.from(this);
			final View dialogView = factory.inflate(R.layout.sms_proxy_dialog,
					null);

			final Dialog mobileDialog = new Dialog(this, R.style.tip_dialog);
			mobileDialog.setContentView(dialogView);
			if (title != null && title.length() > 0) {
				TextView dialog_title = (TextView) dialogView
						.findViewById(R.id.textView_sms_proxy_dialog_title);
				dialog_title.setText(title);
			}

			TextView dialog_content = (TextView) dialogView
					.findViewById(R.id.textView_sms_proxy_dialog_content);
			StringBuilder content = new StringBuilder("尊敬的客户！您申请订购 ");
			content.append(bizInfo.getTitle());
			content.append("，请在输入框输入您本机手机号码开通。");
			content.append("为了方便您今后办理业务时免去输入号码，建议点击“开通并设置”"
					+ "按键一步完善您的手机号码信息设置。");
			dialog_content.setText(content.toString());

			final EditText mobileText = (EditText) dialogView
					.findViewById(R.id.editText_sms_proxy_dialog_mobile);
			mobileText.setInputType(InputType.TYPE_CLASS_NUMBER);

			Button okButton = (Button) dialogView
					.findViewById(R.id.button_sms_proxy_dialog_open);
			okButton.setOnClickListener(new MobileInputConfirmListener(this,
					mobileText, mobileDialog, bizInfo));

			Button mobileButton = (Button) dialogView
					.findViewById(R.id.button_sms_proxy_dialog_mobile_open);
			// Unlike the open button, this listener also gets the preferences and subscriber id,
			// the same pair used above to read the number.
			mobileButton.setOnClickListener(new MobileSaveConfirmListener(this,
					mobileText, settings, userId, bizInfo));

			TextView cancelButton = (TextView) dialogView
					.findViewById(R.id.textView_sms_proxy_dialog_cancel);
			cancelButton.setOnClickListener(new CloseDialogClickListener(this,
					mobileDialog));

			mobileDialog.show();
		} else {

			LayoutInflater factory = LayoutInflater.from(this);
			final View dialogView = factory.inflate(R.layout.sms_submit_dialog,
					null);

			final Dialog smsDialog = new Dialog(this, R.style.tip_dialog);
			smsDialog.setContentView(dialogView);
			if (title != null && title.length() > 0) {
				TextView dialog_title = (TextView) dialogView
						.findViewById(R.id.textView_sms_submit_dialog_title);
				dialog_title.setText(title);
			}

			TextView dialog_content = (TextView) dialogView
					.findViewById(R.id.textView_sms_submit_dialog_content);
			StringBuilder content = new StringBuilder();
			// The greeting with the number is added only for an 11-digit value, otherwise the text
			// starts directly with the order sentence.
			if (mobile != null && mobile.length() == 11) {
				content.append("尊敬的").append(mobile).append("客户，您好！");
			}
			content.append("您将订购 ").append(bizInfo.getTitle())
					.append(" 业务，确认继续开通请点击“开通”按键办理；如不开通，请点击“取消”按键取消本次开通。");
			dialog_content.setText(content.toString());

			LinearLayout buttonLayout = (LinearLayout) dialogView
					.findViewById(R.id.linearLayout_sms_submit_dialog);
			if (!purge) {
				buttonLayout.setVisibility(View.GONE);
			}
			Button okButton = (Button) dialogView
					.findViewById(R.id.button_sms_submit_dialog_confirm);
			okButton.setText("开通");
			// The mobile passed here can be null or malformed when the entry's status is 0.
			okButton.setOnClickListener(new BizViewDelayClickListener(this,
					smsDialog, bizInfo, mobile));

			TextView cancelButton = (TextView) dialogView
					.findViewById(R.id.textView_sms_submit_dialog_cancel);
			if (!purge) {
				cancelButton.setText(getResources().getString(R.string.close));
			}
			cancelButton.setOnClickListener(new DismissDialogClickListener(
					this, smsDialog));
			if (purge) {
				smsDialog.setCancelable(false);
			}
			smsDialog.show();
		}
	}

	/**
	 * Returns false when there is no active network at all, otherwise whatever the active network
	 * reports as availability.
	 */
	public boolean isNetworkAvailable() {
		Context context = this;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null) {
			return ni.isAvailable();
		} else {
			return false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.biz_view_activity);

		// The extras must carry a non-empty list under "bizInfos"; get(0) is the fallback
		// selection. Example: [A disabled, B enabled, C enabled] ends with C selected.
		ArrayList<ContactInfo> bizInfos = (ArrayList<ContactInfo>) getIntent()
				.getExtras().get("bizInfos");
		selectedBiz = bizInfos.get(0);
		// the last enabled entry is preselected
		for (ContactInfo info : bizInfos) {
			if (info.isEnabled()) {
				selectedBiz = info;
			}
		}

		this.bizManager = ((IxnoViaApplication) getApplication())
				.getCarrier();

		ImageView share = (ImageView) findViewById(R.id.imageView_top_menu);
		// INVISIBLE rather than GONE keeps the top bar layout spacing.
		share.setVisibility(View.INVISIBLE);

		ImageView back = (ImageView) findViewById(R.id.imageView_top_back);
		back.setOnClickListener(new BizViewExitClickListener(this));

		TextView recommendText = (TextView) findViewById(R.id.textView_biz_view_activity_recommend);
		recommendText.setText(selectedBiz.getContent());

		Button openButton = (Button) findViewById(R.id.button_biz_detail_submit);
		openButton.setOnClickListener(new BizActivityOpenClickListener(this));

		LinearLayout bizContainer = (LinearLayout) findViewById(R.id.linearLayout_biz_view_activity_bizs);
		// The same list object goes to every check listener and grows as the loop runs, so after
		// the loop each listener sees all the boxes.
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		for (ContactInfo info : bizInfos) {
			View view = View.inflate(BizViewActivity.this,
					R.layout.open_biz_dialog_item, null);

			TextView nameText = (TextView) view
					.findViewById(R.id.textView_open_biz_dialog_item_name);
			nameText.setText(info.getTitle());

			TextView infoText = (TextView) view
					.findViewById(R.id.textView_open_biz_dialog_item_info);
			infoText.setText(info.getAddress() == null ? "" : info.getAddress());

			CheckBox item = (CheckBox) view
					.findViewById(R.id.checkBox_open_biz_dialog_item);
			item.setClickable(true);
			boxes.add(item);
			// Compared by reference, so only the exact object chosen above starts checked, even if
			// two entries are equal.
			if (info == selectedBiz) {
				item.setChecked(true);
			}
			item.setOnCheckedChangeListener(new BizViewCheckChangeListener(
					this, boxes, info));
			bizContainer.addView(view);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity and finishes this screen, then the key still goes to the
		// superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(BizViewActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}

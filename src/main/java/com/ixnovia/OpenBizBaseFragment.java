/*
 * Shows a confirmation dialog for subscribing to a ContactInfo item. It first looks up a stored
 * mobile number for the current SIM's subscriber ID in shared preferences. If the item's status is
 * 0 or that number has exactly 11 characters, it shows a confirm dialog; otherwise it shows a
 * dialog asking for the number. Each button's action goes to a listener object that is given this
 * fragment, the dialog and, where needed, the item, the number field or the preferences. The
 * presenter field is filled from getDataService in onActivityCreated, so it is null before that
 * callback runs.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.ContactInfo;

public class OpenBizBaseFragment extends BaseFragment {
	
	CarrierService presenter;

	
	public void showSubscribeDialog(String title, boolean force, ContactInfo item) {
		
		//检测用户是否绑定手机号码，或者改号码是否合法
		TelephonyManager telephonyManager = (TelephonyManager)rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		//获取手机唯一码IMSI
		String subscriberId = telephonyManager.getSubscriberId();
		SharedPreferences prefs = rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		// The key is the prefix joined with the subscriber ID; if getSubscriberId returns null,
		// string concatenation makes the key "setting_user_mobile_null".
		String userMobile = prefs.getString("setting_user_mobile_" + subscriberId, null);
		// The item always receives the stored value, even null, so the listeners see the same
		// number that picked the dialog branch.
		item.setPhone(userMobile);
		// Example: a stored 10-character value on an item with nonzero status fails both tests and
		// falls to the number-entry dialog.
		if(item.getStatus()==0 || (userMobile!=null && userMobile.length()==11)){
			//显示开通确认对话框
			View dialogView = View.inflate(rootView.getContext(), R.layout.sms_submit_dialog, null);
			final Dialog dialog = new Dialog(rootView.getContext(), R.style.tip_dialog);
			dialog.setContentView(dialogView);
			
			if(title!=null && title.length()>0){
				TextView titleTextView = (TextView) dialogView.findViewById(R.id.textView_sms_submit_dialog_title);
				titleTextView.setText(title);
			}
			
			TextView contentTextView = (TextView) dialogView.findViewById(R.id.textView_sms_submit_dialog_content);
			StringBuilder builder = new StringBuilder();
			// This repeats the 11-character test, so a status-0 item with no stored number gets
			// the text without the greeting.
			if (userMobile!=null && userMobile.length()==11) {
				builder.append("尊敬的").append(userMobile).append("客户，您好！");
			}
			builder.append("您将订购 ").append(item.getTitle())
				.append(" 业务，确认继续开通请点击“开通”按键办理；如不开通，请点击“取消”按键取消本次开通。");
			contentTextView.setText(builder.toString());
			
			LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.linearLayout_sms_submit_dialog);
			// When not forced, the extra layout is hidden and the cancel label becomes "close";
			// when forced, the dialog is made non-cancelable so only its buttons can close it.
			if (!force) {
				linearLayout.setVisibility(View.GONE);
			}
			
			Button openButton = (Button) dialogView.findViewById(R.id.button_sms_submit_dialog_confirm);
			openButton.setText("开通");
			openButton.setOnClickListener(new BizDialogConfirmListener(this, dialog, item, userMobile));
			
			TextView cancelButton = (TextView) dialogView.findViewById(R.id.textView_sms_submit_dialog_cancel);
			if (!force) {
				cancelButton.setText(resources.getString(R.string.close));
			} 
			cancelButton.setOnClickListener(new DialogDismissListener3(this, dialog));
			
			if (force) {
				dialog.setCancelable(false);
			}
			dialog.show();
		}else {
			// 弹出手机号码输入框
			View dialogView = View.inflate(rootView.getContext(), R.layout.sms_proxy_dialog, null);
			final Dialog dialog = new Dialog(rootView.getContext(), R.style.tip_dialog);
			dialog.setContentView(dialogView);
			
			if(title!=null && title.length()>0){
				TextView titleTextView = (TextView) dialogView.findViewById(R.id.textView_sms_proxy_dialog_title);
				titleTextView.setText(title);
			}
			
			TextView contentTextView = (TextView) dialogView.findViewById(R.id.textView_sms_proxy_dialog_content);
			StringBuilder builder = new StringBuilder();
			builder.append("尊敬的客户！您申请订购 ").append(item.getTitle())
				.append("，请在输入框输入您本机手机号码开通。为了方便您今后办理业务时免去输入号码，建议点击“开通并设置”按键一步完善您的手机号码信息设置。");
			contentTextView.setText(builder.toString());
		    
		    EditText editText = (EditText) dialogView.findViewById(R.id.editText_sms_proxy_dialog_mobile);
		    // Numeric input type brings up a digit keyboard for the phone number.
		    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		    
		    Button openButton = (Button) dialogView.findViewById(R.id.button_sms_proxy_dialog_open);
			openButton.setOnClickListener(new PhoneNumberVerifyListener(this, editText, dialog, item));
			
			Button setButton = (Button) dialogView.findViewById(R.id.button_sms_proxy_dialog_mobile_open);
			// The save listener gets the same prefs and subscriberId used above, so a number it
			// writes can be found by the lookup on the next call.
			setButton.setOnClickListener(new PhoneNumberSaveListener(this, editText, prefs, subscriberId, item));
			
			TextView cancelButton = (TextView) dialogView.findViewById(R.id.textView_sms_proxy_dialog_cancel);
			cancelButton.setOnClickListener(new DialogCancelListener(this, dialog));
			
			dialog.show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.presenter = this.getDataService();
	}
	
}

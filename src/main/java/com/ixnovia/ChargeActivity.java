/*
 * Opens a dialog summarizing the phone account from values cached in shared preferences under keys
 * that end with the SIM subscriber id: total, balance, remaining data, call minutes and SMS, the
 * active service count and points. All text is computed once in onCreate; the points line is
 * additionally handed, with its cached value, to a PointsLoadThread. Touches outside the dialog do
 * not cancel it, and the close button, close icon and dismissal go to separate listener classes
 * that receive this activity and the dialog. onResume and onPause report page start and end to the
 * Umeng analytics agent.
 */
package com.ixnovia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.data.CarrierService;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class ChargeActivity extends Activity {

	public static String TAG = ChargeActivity.class.getSimpleName();
	
	ApiClient dataCache;
	CarrierService bizManager;
	private SharedPreferences prefs;
	/**
	 * Formats money and data with at least one integer digit and exactly two decimals, so 0.5
	 * becomes "0.50".
	 */
	private DecimalFormat decimalFormat;
	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nobg);
		prefs = getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		decimalFormat = new DecimalFormat("#0.00");
		
		bizManager = ((IxnoViaApplication) getApplication()).getCarrier();
		dataCache = ((IxnoViaApplication) getApplication()).getApiClient();
		
		View chargeDialogView = View.inflate(this, R.layout.charge_dialog, null);
		TelephonyManager telManager = (TelephonyManager) chargeDialogView.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		final Dialog chargeDialog = new Dialog(this, R.style.tip_dialog);
		chargeDialog.setContentView(chargeDialogView);
		chargeDialog.setCanceledOnTouchOutside(false);
		
		
		// With no TelephonyManager the key suffix stays empty; if getSubscriberId returns null,
		// string concatenation makes every key end in "null".
		String imsi = "";
		if(telManager != null)
			imsi = telManager.getSubscriberId();
		String total = null;
		String strBalance = null;
		String netFree = null;
		String callFree = null;
		String smsFree = null;
		int bizCount = 0;
		int integral = 0;
		
		if(prefs != null) {
			total = prefs.getString("setting_total_" + imsi, null);
			strBalance = prefs.getString("setting_balance_" + imsi, null);
			bizCount = prefs.getInt("setting_biz_total_" + imsi, 0);
			integral = prefs.getInt("setting_integral_" + imsi,
					0);
			// The three JSON parses share one try block, so a parse failure skips every later
			// entry; those values stay null and their lines show the not-subscribed text.
			try {
				String netMap = prefs.getString("setting_net_free_map_"+imsi, null);
				if(netMap != null) {
					JSONObject netMapObj = new JSONObject(netMap);
					double total2 = netMapObj.optDouble("total");
					double use = netMapObj.optDouble("use");
					// Remaining data is total minus use in the "#0.00" format, so a total of 500
					// and use of 120.5 give "379.50".
					netFree = decimalFormat.format(total2-use);
				}
				
				String callMap = prefs.getString("setting_call_free_map_"+imsi, null);
				if(callMap != null) {
					JSONObject callMapObj = new JSONObject(callMap);
					int total2 = callMapObj.optInt("total");
					int use = callMapObj.optInt("use");
					// Call and SMS figures are integers, and optInt gives 0 for a missing key, so
					// a total of 300 and use of 45 give "255".
					callFree = Integer.toString(total2-use);
				}
				
				String smsMap = prefs.getString("setting_sms_free_map_"+imsi, null);
				if(smsMap != null) {
					JSONObject smsMapObj = new JSONObject(smsMap);
					int total2 = smsMapObj.optInt("total");
					int use = smsMapObj.optInt("use");
					smsFree = Integer.toString(total2-use);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		TextView textViewTotal = (TextView) chargeDialogView.findViewById(R.id.textView_charge_total);
		if(total!=null)
			textViewTotal.setText(total);
		else
			textViewTotal.setText("0.00");
		TextView textViewBalance = (TextView) chargeDialogView.findViewById(R.id.textView_charge_balance);
		if(strBalance != null){
			double balance = Double.parseDouble(strBalance);
			// A negative balance is shown as an overdraft of its absolute value in red, so -12.5
			// displays as "12.50".
			if(balance < 0){
				textViewBalance.setTextColor(getResources().getColor(R.color.red));
				textViewBalance.setText(Html.fromHtml("当前话费已透支:<font color='#ef0303'>" + decimalFormat.format(-balance) +"</font>元"));
			} else {
				textViewBalance.setText("当前余额:" + decimalFormat.format(balance)+ "元");
			}
		} else
			textViewBalance.setText("当前余额:0.00元");
		
		TextView textViewNet = (TextView) chargeDialogView.findViewById(R.id.textView_charge_net);
		if(netFree != null) {
			// Any flow suggestion from the carrier service switches the line to the low-data
			// warning text; a null or empty list gives the plain remaining-data text.
			List myTariffs = bizManager.getFlowSuggestions();
			if(myTariffs != null && myTariffs.size() > 0)
				textViewNet.setText(Html.fromHtml("当前剩余流量已不足,仅为<font color='#f17377'>" + netFree + "M</font>,请小心使用!"));
			else
				textViewNet.setText(Html.fromHtml("当前剩余流量为<font color='#f17377'>" + netFree + "M</font>"));
		} else 
			textViewNet.setText("您未订购流量套餐业务");
		
		TextView textViewCall = (TextView) chargeDialogView.findViewById(R.id.textView_charge_call);
		if(callFree != null) 
			textViewCall.setText(Html.fromHtml("当前剩余通话时长为<font color='#f17377'>" + callFree + "分钟</font>"));
		else
			textViewCall.setText("您未订购语音套餐业务");
		
		TextView textViewSms = (TextView) chargeDialogView.findViewById(R.id.textView_charge_sms);
		if(smsFree != null)
			textViewSms.setText(Html.fromHtml("当前短信剩余<font color='#f17377'>" + smsFree + "条</font>"));
		else
			textViewSms.setText("您未订购短信套餐业务");
		
		TextView textViewBiz = (TextView) chargeDialogView.findViewById(R.id.textView_charge_biz);
		textViewBiz.setText(Html.fromHtml("当前在用业务为<font color='#f17377'>" + bizCount + "项</font>"));
		
		TextView textViewIntegral = (TextView) chargeDialogView.findViewById(R.id.textView_charge_integral);
		textViewIntegral.setText(Html.fromHtml("当前积分余额为<font color='#f17377'>"
				+ integral + "分</font>"));
		// The cached points appear immediately; the thread is given the same starting value
		// together with this TextView.
		PointsLoadThread thread = new PointsLoadThread(this,
				integral, textViewIntegral);
		thread.start();
		
		Button buttonClose = (Button) chargeDialogView.findViewById(R.id.button_charge_detail);
		buttonClose.setOnClickListener(new ChargeDoneClickListener(this, chargeDialog));
		
		chargeDialog.setOnDismissListener(new ChargeDismissListener(this));
		ImageView imageViewClose = (ImageView) chargeDialogView.findViewById(R.id.imageView_close);
		imageViewClose.setOnClickListener(new ChargeCloseClickListener(this, chargeDialog));
		chargeDialog.show();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Page end is reported before the session pause, which is the reverse of the order used in
	    // onResume.
	    MobclickAgent.onPageEnd(getClass().getSimpleName());
	    MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart(getClass().getSimpleName());
	    MobclickAgent.onResume(this);
	}
}

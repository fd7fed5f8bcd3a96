/*
 * Shows a dialog with this month's call minutes, message count and data traffic, plus balance and
 * business lines, over an otherwise empty activity that finishes when the dialog is dismissed.
 * onCreate fills the usage figures once from the application's CarrierService. It then registers
 * dataListener and queryCallback and starts the balance and business queries. dataListener
 * re-reads the same figures through handler whenever usage is reported, and onDestroy unregisters
 * both listeners. The settings icon flips the dialog's ViewFlipper between pages, with state
 * recording which page is up, and two check boxes write settings through one shared preferences
 * editor.
 */
package com.ixnovia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class InfoActivity extends Activity {
	
	/**
	 * Created along with the activity, so runnables posted to it run on the main thread;
	 * dataListener relies on this to touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Set in onCreate from the application object and null before that, which onDestroy checks.
	 */
	private CarrierService dataManager;
	/**
	 * Converts a dimension resource from pixels back to dp by dividing by the display density and
	 * truncating, e.g. 60 px at density 3.0 gives 20. The result goes to AbsoluteSizeSpan with its
	 * dip flag set, so the drawn size matches the resource.
	 */
	private int dimenToDp(Context context, int id){
		Resources localResources = context.getResources();
		float widthDp = localResources.getDimension(id) / (localResources.getDisplayMetrics().density);
		return (int)widthDp;
	}
	/**
	 * Returns content followed by tip, with only the content range sized to R.dimen.sp20 and
	 * coloured rgb_333, while the tip keeps the TextView's own style. For "2分钟\n" the first four
	 * characters are styled. The spans are set after the append, so the exclusive-inclusive flag
	 * does not extend them over the tip.
	 */
	private SpannableStringBuilder buildHighlightText(String content, String tip) {

		int startPos = 0;

		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
				content);
		stringBuilder.append(tip);

		stringBuilder.setSpan(new AbsoluteSizeSpan(dimenToDp(InfoActivity.this, R.dimen.sp20), true), startPos, startPos + content.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		int color = this.getResources().getColor(R.color.rgb_333);
		stringBuilder.setSpan(new ForegroundColorSpan(color), startPos, startPos + content.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		return stringBuilder;
	}
	/**
	 * Refreshes the call, SMS and traffic figures whenever package usage is reported. A null or empty map
	 * is ignored and leaves the shown values as they are.
	 */
	private NoOpResultListener dataListener = new NoOpResultListener(){

		@Override
		public void onIntegralUpdated(Map usageHistory, Date syncTime) {
			// Any non-empty map triggers a refresh, but its entries are never read; all figures
			// are fetched again from dataManager.
			if (usageHistory != null && usageHistory.size() > 0)
			handler.post(new Runnable() {

				@Override
				public void run() {
				
					// Calendar.MONTH is zero-based and is passed on unchanged, the same as in
					// onCreate.
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					long seconds = dataManager.getUsageSeconds(2, -1, 0);	
					TextView callView = (TextView) infoView.findViewById(R.id.textView_info_call);
					// Integer division drops partial minutes, so 125 seconds shows as 2.
					callView.setText(buildHighlightText(seconds/60+"分钟\n", getString(R.string.home_item4_tip)));
					TextView smsView = (TextView) infoView.findViewById(R.id.textView_info_sms);
					smsView.setText(buildHighlightText(dataManager.getMessageCount(4, year, month, 0)+"条\n", getString(R.string.home_item6_tip)));
	
					UsageStatistics usage = dataManager.getMonthStatistics(year, month);
					TextView netView = (TextView) infoView.findViewById(R.id.textView_info_net);
					// Total traffic is received plus sent plus extra bytes, turned into text by
					// DownloadUtils.formatFileSize.
					long flow = usage.getReceivedBytes()+usage.getSentBytes()+usage.getExtraBytes();
					netView.setText(buildHighlightText(DownloadUtils.formatFileSize(flow)+"\n", getString(R.string.home_item2_tip)));

				}
			});
		}

	

		
	};
	/**
	 * Shows the balance and business query results in their lines.
	 */
	private InfoQueryCallback queryCallback = new InfoQueryCallback(this);
	/**
	 * Inflated in onCreate before dataListener is registered; the listener looks its text views up
	 * here, so it must already be set.
	 */
	View infoView;
	/**
	 * 0 while the flipper shows its first page, 1 after the settings icon has moved to the next
	 * one.
	 */
	int state;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutId = R.layout.nobg;
		setContentView(layoutId);
		// The activity's own layout is only a bare background; everything visible lives in this
		// dialog.
		infoView = View.inflate(this, R.layout.info_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.tip_dialog);
		dialog.setContentView(infoView);
		// Dismissing the dialog finishes the activity, so the activity lasts exactly as long as
		// the dialog.
		dialog.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
				InfoActivity.this.finish();
			}
			
		});
		TextView callView = (TextView) infoView.findViewById(R.id.textView_info_call);
		TextView netView = (TextView) infoView.findViewById(R.id.textView_info_net);
		TextView bizView = (TextView) infoView.findViewById(R.id.textView_info_biz);
		TextView smsView = (TextView) infoView.findViewById(R.id.textView_info_sms);
		TextView balView = (TextView) infoView.findViewById(R.id.textView_info_balance);
		balView.setText(getString(R.string.home_search_msg));
		// One TabClickListener instance serves all five lines and receives every view plus the
		// dialog.
		OnClickListener clickListener = new TabClickListener(this, callView,netView, smsView, bizView, balView,
				dialog);
		callView.setOnClickListener(clickListener);
		netView.setOnClickListener(clickListener);
		bizView.setOnClickListener(clickListener);
		smsView.setOnClickListener(clickListener);
		
		balView.setOnClickListener(clickListener);
		// The initial figures are read synchronously here. Later changes arrive through
		// dataListener and queryCallback, which are removed again in onDestroy.
		dataManager = ((IxnoViaApplication)this.getApplication()).getCarrier();
		long seconds = dataManager.getUsageSeconds(2, -1, 0);	
		callView.setText(buildHighlightText(seconds/60+"分钟\n", getString(R.string.home_item4_tip)));
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		smsView.setText(buildHighlightText(dataManager.getMessageCount(4, year, month, 0)+"条\n", getString(R.string.home_item6_tip)));
		
		UsageStatistics usage = dataManager.getMonthStatistics(year, month);
		long flow = usage.getReceivedBytes()+usage.getSentBytes()+usage.getExtraBytes();
		netView.setText(buildHighlightText(DownloadUtils.formatFileSize(flow)+"\n", getString(R.string.home_item2_tip)));
		
		// Both listeners are in place before queryBalance and queryBizList are called below.
		dataManager.addListener(dataListener);
		dataManager.addListener(queryCallback);
		
		// Two days in milliseconds (172,800,000) and five minutes (300,000), passed unchanged to
		// both queries.
		long timespan = 2*24*60*60*1000L;
		long period = 5*60*1000;
		dataManager.queryBalance(timespan, period);
		dataManager.queryBizList(timespan, period);
		
		int days = dataManager.getOptimizeDays();
		TextView titleView = (TextView) infoView.findViewById(R.id.textView_info_title);
		titleView.setText("您已持续优化"+days+"天");
		
		dialog.show();
		final ViewFlipper viewFlipper = (ViewFlipper) infoView.findViewById(R.id.viewFlipper_info);
		final Animation rightIn = AnimationUtils.loadAnimation(this,R.anim.fragment_slide_right_enter);
		final Animation rightOut= AnimationUtils.loadAnimation(this,R.anim.fragment_slide_right_exit);
		final Animation leftIn  = AnimationUtils.loadAnimation(this,R.anim.fragment_slide_left_enter);
		final Animation leftOut = AnimationUtils.loadAnimation(this,R.anim.fragment_slide_left_exit);
		// w0 is shown once the flipper has moved to the next page, w5 after it returns to the
		// first.
		final Drawable drawable = getResources().getDrawable(R.drawable.w0);
		final Drawable drawable2 = getResources().getDrawable(R.drawable.w5);
		final String on = getResources().getString(R.string.setting_open);
		final String off= getResources().getString(R.string.setting_close);
		
		// Both switch listeners share this one editor; when nothing is stored, notification
		// defaults to on and the floating network display to off.
		SharedPreferences settings = getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		final Editor editor = settings.edit();
		boolean notification = settings.getBoolean("setting_notification", true);
		boolean float_net = settings.getBoolean("setting_net_float", false);
		
		CheckBox notifyCheck = (CheckBox)infoView.findViewById(R.id.checkBox_info_enable_notify);
		notifyCheck.setOnCheckedChangeListener(new NotificationSwitchListener(this, on, off, editor));
		// The listener is attached first, so setChecked(true) passes through
		// NotificationSwitchListener whenever it changes the box; a stored false never calls
		// setChecked.
		if(notification)
			notifyCheck.setChecked(notification);
		
		CheckBox floatCheck = (CheckBox)infoView.findViewById(R.id.checkBox_info_enable_float);
		floatCheck.setOnCheckedChangeListener(new NetFloatSwitchListener(this, on, off, editor));
		
		if(float_net)
			floatCheck.setChecked(float_net);
		
		final ImageView settingView = (ImageView) infoView.findViewById(R.id.imageView_info_setting);
		settingView.setOnClickListener(new OnClickListener() {

			

			@Override
			public void onClick(View view) {
				// From state 0 it slides left to the next page and sets w0; otherwise it slides
				// right back and sets w5. Every tap toggles state.
				if (state == 0) {
					state = 1;
					settingView.setImageDrawable(drawable);
					viewFlipper.setInAnimation(leftIn);
					viewFlipper.setOutAnimation(leftOut);
					viewFlipper.showNext();
				} else {
					state = 0;
					settingView.setImageDrawable(drawable2);
					viewFlipper.setInAnimation(rightIn);
					viewFlipper.setOutAnimation(rightOut);
					viewFlipper.showPrevious();
				}
			}
		});
		
		TextView signView = (TextView) infoView.findViewById(R.id.textView_info_login);
		signView.setOnClickListener(new DialogMainClickListener(this, dialog));
	
		
	}

	@Override
	public void onDestroy() {
		// Stops dataManager from calling into this finished activity; skipped if onCreate never
		// assigned dataManager.
		if (dataManager != null) {
			dataManager.removeListener(dataListener);
			dataManager.removeListener(queryCallback);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page end and start are reported to MobclickAgent under the class's simple name, paired
		// across onPause and onResume.
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}	
	
	
}

/*
 * Builds the settings screen with one row per entry in the setting_names array. The row index (0
 * to 8) decides each row's control and value. Stored values come from shared preferences:
 * notification defaults to on, the other switches to off, and the counts to 0. The region row
 * reads keys suffixed with the SIM's subscriber ID. Check-box rows get change listeners that write
 * through one shared Editor, and their saved state is applied 200 ms later through the handler.
 * Count rows show the value with a unit and get a click listener holding prefs, the option name,
 * the editor and the value view.
 */
package com.ixnovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;

public class SettingFragment extends BaseFragment {
	
	private CarrierService presenter;
	private String[] optionNames;
	private String[] optionInfos;
	
	ChooseFragment chooseFragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!this.initialized){
			this.initialized = true;
			presenter = this.getDataService();
			optionNames = resources.getStringArray(R.array.setting_names);
			optionInfos = resources.getStringArray(R.array.setting_infos);
			
			for (int i = 0; i < optionNames.length; i++) {
			}
		}
		
		
		if(presenter!=null){
			presenter.addListener(this);
		}
		
		
		SharedPreferences prefs = this.getActivity().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		// One Editor is shared by every listener created below.
		SharedPreferences.Editor edit = prefs.edit();
		
		
		boolean notification = prefs.getBoolean("setting_notification", true);
		boolean netFloat = prefs.getBoolean("setting_net_float", false);
		
		boolean netWarning = prefs.getBoolean("setting_net_warning", false);
		int netWarningDay = prefs.getInt("setting_net_warning_day", 0);
		int netWarningMonth = prefs.getInt("setting_net_warning_month", 0);
		
		boolean smsWarning = prefs.getBoolean("setting_sms_warning", false);
		int smsWarningDay = prefs.getInt("setting_sms_warning_day", 0);
		int smsWarningMonth = prefs.getInt("setting_sms_warning_month", 0);
		
		TelephonyManager telephonyManager = (TelephonyManager)rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		//获取手机唯一码IMSI
		String subscriberId = telephonyManager.getSubscriberId();
		// With a null subscriber ID, these keys end in "null" through string concatenation.
		String provinceName = prefs.getString("setting_province_name_" + subscriberId, null);
		String city = prefs.getString("setting_city_" + subscriberId, null);
		
		
		LinearLayout general = (LinearLayout) rootView.findViewById(R.id.linearLayout_setting);
		// Old rows are removed first, so another pass through onActivityCreated does not add
		// duplicate rows.
		general.removeAllViews();
		
		String open = resources.getString(R.string.setting_open);
		String close = resources.getString(R.string.setting_close);
		
		
		for (int i = 0; i < optionNames.length; i++) {
			
			String optionKey = optionNames[i];
			View inflateView = View.inflate(this.rootView.getContext(), R.layout.setting_item, null);
			TextView textView = (TextView) inflateView.findViewById(R.id.textView_setting_item_name);
			textView.setText(optionNames[i]);
			textView = (TextView) inflateView.findViewById(R.id.textView_setting_item_info);
			textView.setText(optionInfos[i]);
			CheckBox checkBox = (CheckBox) inflateView.findViewById(R.id.checkBox_setting_item_value);
			TextView valueTextView = (TextView) inflateView.findViewById(R.id.textView_setting_item_value);
			
			//根据索引设置各设置项
			switch (i) {
			// Region row: the button opens the chooser, and the value shows the province and city
			// joined by a space, or "未选择" when no province is stored.
			case 0:
				Button button = (Button) inflateView.findViewById(R.id.button_setting_item_open);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new OpenChooseClickListener(this));
				
				checkBox.setVisibility(View.GONE);
				valueTextView.setVisibility(View.VISIBLE);
				if (provinceName!=null) {
					String text = provinceName + " " + city;
					valueTextView.setText(text);
				} else {
					valueTextView.setText("未选择");
				}
				
				inflateView.setBackgroundResource(R.drawable.setting_item_top_bg);
				// The px15 dimension pads the top, left and right; the bottom uses px10.
				int dp_15_margin = resources.getDimensionPixelOffset(R.dimen.px15);
				inflateView.setPadding(dp_15_margin, dp_15_margin, dp_15_margin, resources.getDimensionPixelOffset(R.dimen.px10));
				break;
			case 1:
				checkBox.setOnCheckedChangeListener(new NotificationCheckListener(this, open, close, edit));
				// The listener is attached before the delayed setter runs, so if applying the
				// stored state changes the box, the listener fires.
				handler.postDelayed(new NotificationCheckSetter(this, notification, checkBox), 200);
				break;
			case 2:
				checkBox.setOnCheckedChangeListener(new NetFloatCheckListener(this, open, close, edit));
				handler.postDelayed(new NetFloatCheckSetter(this, netFloat, checkBox), 200);
				break;
				
			case 3:
				checkBox.setOnCheckedChangeListener(new NetWarningCheckListener(this, open, close, edit));
				handler.postDelayed(new NetWarningCheckSetter(this, netWarning, checkBox), 200);
				break;
			case 4:
				checkBox.setVisibility(View.GONE);
				valueTextView.setVisibility(View.VISIBLE);
				// The stored count is shown with an "M" suffix; an unset value reads "0M".
				valueTextView.setText(netWarningDay + "M");
				inflateView.getRootView().setOnClickListener(new NetWarningDayClickListener(this, prefs, optionKey, edit, valueTextView));
				break;
			case 5:
				checkBox.setVisibility(View.GONE);
				valueTextView.setVisibility(View.VISIBLE);
				valueTextView.setText(netWarningMonth + "M");
				inflateView.getRootView().setOnClickListener(new NetWarningMonthClickListener(this, prefs, optionKey, edit, valueTextView));
				break;
			case 6:
				checkBox.setOnCheckedChangeListener(new SmsWarningCheckListener(this, open, close, edit));
				handler.postDelayed(new SmsWarningCheckSetter(this, smsWarning, checkBox), 200);
				break;
			case 7:
				checkBox.setVisibility(View.GONE);
				valueTextView.setVisibility(View.VISIBLE);
				// SMS counts use the "条" unit instead of "M".
				valueTextView.setText(smsWarningDay + "条");
				inflateView.getRootView().setOnClickListener(new SmsWarningDayClickListener(this, prefs, optionKey, edit, valueTextView));
				break;
			case 8:
				checkBox.setVisibility(View.GONE);
				valueTextView.setVisibility(View.VISIBLE);
				valueTextView.setText(smsWarningMonth + "条");
				// The last row gets its own background drawable, matching the separate top
				// background given to row 0.
				inflateView.setBackgroundResource(R.drawable.biz_radius_title_bg2);
				inflateView.getRootView().setOnClickListener(new SmsWarningMonthClickListener(this, prefs, optionKey, edit, valueTextView));
				break;
			// Any index past 8 keeps the default layout: the check box with no listener and no
			// stored value.
			default:;
			}
			
			general.addView(inflateView);
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.setting, container, false);
		return rootView;
	}


	@Override
	public void onDetach() {
		if(this.presenter!=null){
			// Removing the listener here pairs with the addListener call on every
			// onActivityCreated.
			this.presenter.removeListener(this);
		}
		super.onDetach();
	}

}

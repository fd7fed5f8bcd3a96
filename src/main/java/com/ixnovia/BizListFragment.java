/*
 * Lists packages that can be opened. The list is loaded on a background thread, which is given the
 * subscriber id and the app's settings preferences. Each package arrives as a JSON object and is
 * turned into a view, and its fields are copied into a `ContactInfo` that the open button's
 * listener receives. Four radio buttons and a `ViewFlipper` switch between package categories
 * through `BizTabCheckListener`. `onActivityCreated` wires the header buttons and tabs first, then
 * starts the load.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.widget.ApiClient;

import org.json.JSONObject;

public class BizListFragment extends OpenBizBaseFragment {

	
	final String tag = this.getClass().getSimpleName();
    ApiClient config;

    String currentSubscriber;
	CarrierService dataService;
    
	/**
	 * Missing string fields become "" through `optString`, and a missing id or `proType` becomes
	 * 0. The weight, priority and total are fixed at -1, 1 and 0 for every package built here.
	 */
	View buildPackView(JSONObject item) {
		
		View view = 
			View.inflate(this.rootView.getContext(), 
			        R.layout.sms_pack_item, null);
		
		TextView tv = (TextView)view.findViewById(R.id.textView_sms_pack_item_name);
		String text = item.optString("name", "");
		tv.setText(text);
		 
		tv = (TextView)view.findViewById(R.id.textView_sms_pack_item_month);		
		double v = item.optDouble("packageFee");
		// A fee of 0 shows "0元/月". Any other fee is printed with `Double.toString`, so 10 shows
		// "10.0元/月".
		if(v == 0.0)
			tv.setText("0元/月");
		else
			tv.setText(Double.toString(v)+"元/月");
		
		tv = (TextView)view.findViewById(R.id.textView_sms_pack_item_info);
		tv.setText(item.optString("info",""));
		
		String msg = item.optString("instruction");
		String num = item.optString("accessNumber");
		int packId = item.optInt("id");
		
		String matchWord = item.optString("matchWord");
		
		// Each JSON field is stored in the `ContactInfo` setter named here. For example,
		// `instruction` goes to `setUrl`, `accessNumber` to `setDescription`, and `matchWord` to
		// `setRegion`.
		ContactInfo c = new ContactInfo();
		
		c.setLevel(packId);
		c.setTitle(text);
		
		c.setUrl(msg);
		c.setDescription(num);
		c.setRegion(matchWord);
		
		int status = item.optInt("proType");
		c.setStatus(status);
		
		c.setEmail(item.optString("confirmKeyword"));
		c.setWebsite(item.optString("confirmNumber"));
		c.setRemark(item.optString("exitWarning"));
		
		c.setWeight(-1);
		c.setPriority(1);
		c.setTotal(0);
		
		Button b = (Button)view.findViewById(R.id.button_sms_pack_item_open);
		// The listener gets the instruction text, access number and name separately, as well as in
		// the `ContactInfo`.
		b.setOnClickListener(new ConfirmOpenBizClickListener(this, msg, num, text, c));
			
		return view;
	}
    
	/**
	 * Reads the subscriber id on the calling thread and passes it, with the preferences, to the
	 * load thread. It needs `rootView` to be inflated.
	 */
	final void loadPacks() {
		TelephonyManager tmgr = (TelephonyManager) rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tmgr.getSubscriberId();	
		
		SharedPreferences pref = this.rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		Thread t = new BizListLoadTask(this, pref, subscriberId);
		t.start();
	}
	
	/**
	 * Builds a row with only the name. The icon and info text are hidden.
	 */
	View buildTariffView(String text) {
		
		View view = 
			View.inflate(this.rootView.getContext(), 
			        R.layout.tariff_item, null);
		
		ImageView iv = (ImageView)view.findViewById(R.id.imageView_tariff_item_icon);
		iv.setVisibility(View.GONE);
		
		TextView tv = (TextView)view.findViewById(R.id.textView_tariff_item_info);
		tv.setVisibility(View.GONE);
		
		tv = (TextView)view.findViewById(R.id.textView_tariff_item_name);
		tv.setText(text);		
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!initialized){
			initialized = true;
			
			
            // Fetched once, on the first `onActivityCreated`.
            this.config = this.getConfig();        	
		}
		
		dataService = this.getDataService();
		
        ImageView imgbut = (ImageView)rootView.findViewById(R.id.imageView_top_refresh);
        imgbut.setOnClickListener(new BizListRetryClickListener(this));

        final ViewFlipper flipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper_biz_list);
        
        final RadioButton net = (RadioButton)rootView.findViewById(R.id.radioButton_biz_net);
        final RadioButton inComm = (RadioButton)rootView.findViewById(R.id.radioButton_biz_call);
        final RadioButton sms = (RadioButton)rootView.findViewById(R.id.radioButton_biz_sms);
        final RadioButton feat = (RadioButton)rootView.findViewById(R.id.radioButton_biz_other);
        
        
        RadioGroup group = (RadioGroup)rootView.findViewById(R.id.radioGroup_biz_list);
        // The listener receives all four tab buttons and the flipper, so it can decide which page
        // to show.
        group.setOnCheckedChangeListener(new BizTabCheckListener(this, net, flipper, inComm, sms, feat));
        
        imgbut = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        imgbut.setOnClickListener(new BizListClickListener(this));
        
        loadPacks();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		this.rootView = arg0.inflate(R.layout.biz_list, arg1, false);
        
		
		return this.rootView;
	}
	
}

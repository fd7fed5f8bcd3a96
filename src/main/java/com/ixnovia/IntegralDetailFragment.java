/*
 * Shows an integral detail page whose entries are loaded on a background DetailLoadThread for the
 * fragment's position, and builds the sms_submit_dialog used to confirm an exchange.
 * onActivityCreated creates the config source and cache once, registers the fragment with
 * CarrierService, asks it for points and starts the first load. onMessageCountUpdated rebinds the
 * exchange button with each reported reason, and onDetach unregisters the fragment.
 */
package com.ixnovia;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class IntegralDetailFragment extends BaseFragment {
	static final String TAG = IntegralDetailFragment.class.getSimpleName();
	ApiClient dataSource;
	
	Map cache;
	CarrierService dataManager;
	
	/**
	 * The title is replaced only when non-empty, otherwise the layout's own text stays. When
	 * enabled, the confirm row is shown and wired to ConfirmExchangeClickListener with appId,
	 * points, phone and info. When disabled, the row is hidden and the cancel text becomes
	 * R.string.close. The dialog is not cancelable, so the back key and outside taps leave it
	 * open.
	 */
	final void showSmsSubmitDialog(String title, String tip, boolean enabled, final String appId, final Integer points, final String phone, final String info){
		View view = View.inflate(this.rootView.getContext(), R.layout.sms_submit_dialog, null);
		final Dialog dialog = new Dialog(this.rootView.getContext(), R.style.tip_dialog);
		dialog.setContentView(view);
		if(title != null && title.length() >0)
			((TextView)view.findViewById(R.id.textView_sms_submit_dialog_title)).setText(title);
		((TextView)view.findViewById(R.id.textView_sms_submit_dialog_content)).setText(tip);
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout_sms_submit_dialog);
		Button button = (Button) view.findViewById(R.id.button_sms_submit_dialog_confirm);
		if(enabled){
			linearLayout.setVisibility(View.VISIBLE);
			button.setOnClickListener(new ConfirmExchangeClickListener(IntegralDetailFragment.this, dialog, appId, points, phone, info));
		}
		else
			linearLayout.setVisibility(View.GONE);
		TextView textView = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_cancel);
		if(enabled == false)
			textView.setText(getResources().getString(R.string.close));
		textView.setOnClickListener(new DismissDialogClickListener2(IntegralDetailFragment.this, dialog));
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	
	
	
	
	@Override
	public void onMessageCountUpdated(int reason) {
		// The exchange button's listener is replaced on every update, so a tap always uses the
		// latest reason.
		TextView button = (TextView) rootView.findViewById(R.id.textView_integral_exchange);
		button.setOnClickListener(new ExchangeClickListener(IntegralDetailFragment.this, reason));
	}
	
	public void startRequest(int category){
		// Nothing loads until getConfig has supplied dataSource, and the load runs on its own
		// thread so the caller is not blocked.
		if(dataSource != null){
			Thread thread = new DetailLoadThread(IntegralDetailFragment.this, category);
			thread.start();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initialized outlives view recreation, so dataSource and cache are created only once per
		// fragment instance.
		if(initialized == false){
			initialized = true;
			dataSource = getConfig();
			
			cache = new HashMap();
		}
		// Registration happens on every call and is undone in onDetach; queryPoints receives 0 and
		// ten minutes (600,000 ms).
		dataManager = this.getDataService();
		if (dataManager != null) {
			dataManager.addListener(this);
			dataManager.queryPoints(0, 10*60*1000);
		}
		
		startRequest(position);
		
		ImageView imageView =(ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		imageView.setOnClickListener(new IntegralDetailClickListener(IntegralDetailFragment.this));
		imageView =(ImageView) rootView.findViewById(R.id.imageView_top_share);
		imageView.setOnClickListener(new IntegralDetailTypeClickListener(IntegralDetailFragment.this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.integral_detail, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		if (dataManager != null) {
			dataManager.removeListener(this);
		}
		super.onDetach();
	}
}

package com.ixnovia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.widget.ApiClient;

import org.json.JSONObject;

public class TimeLineFragment extends BaseFragment {
	final String TAG = getClass().getSimpleName();

	ApiClient settings;
	String timeLineJson;

	View buildItemView(JSONObject timeLineObj) {
		View view = View.inflate(rootView.getContext(), R.layout.time_line_item, null);
		((TextView) view.findViewById(R.id.textView_time_line_item_title)).setText(timeLineObj.optString("title"));
		((TextView) view.findViewById(R.id.textView_time_line_item_info)).setText(timeLineObj.optString("info"));
		((TextView) view.findViewById(R.id.textView_time_line_item_date)).setText(timeLineObj.optInt("year") + "年" + (timeLineObj.optInt("month") + 1) + "月");
		Button btnShare = (Button) view.findViewById(R.id.button_time_line_item_share);
		btnShare.setOnClickListener(new TimeLineMsgClickListener(this, timeLineObj));
		
		int color = resources.getColor(R.color.time_line_net);
		int color2 = resources.getColor(R.color.time_line_net2);
		Drawable drawable = resources.getDrawable(R.drawable.x4);
		switch (timeLineObj.optInt("type", -1)) {
		case 0:
			color = resources.getColor(R.color.time_line_start);
			color2 = resources.getColor(R.color.time_line_start2);
			drawable = resources.getDrawable(R.drawable.x1);
			break;
		case 1:
			color = resources.getColor(R.color.time_line_call);
			color2 = resources.getColor(R.color.time_line_call2);
			drawable = resources.getDrawable(R.drawable.x2);
			break;
		case 2:
			color = resources.getColor(R.color.time_line_net);
			color2 = resources.getColor(R.color.time_line_net2);
			drawable = resources.getDrawable(R.drawable.x3);
			break;
		default:
		}
		btnShare.setBackgroundColor(color2);
		((ImageView) view.findViewById(R.id.imageView_time_line_item_img)).setImageDrawable(drawable);
		view.findViewById(R.id.view_time_line_item_v1).setBackgroundColor(color);
		view.findViewById(R.id.view_time_line_item_v2).setBackgroundColor(color2);
		return view;
	}

	final void loadTimeLine() {
		TelephonyManager tm = (TelephonyManager) rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		new TimeLineLoadThread(this, subscriberId).start();
	}

	View buildTariffItem(String name) {
		View view = View.inflate(rootView.getContext(), R.layout.tariff_item, null);
		((ImageView) view.findViewById(R.id.imageView_tariff_item_icon)).setVisibility(View.GONE);
		((TextView)  view.findViewById(R.id.textView_tariff_item_info)).setVisibility(View.GONE);
		((TextView)  view.findViewById(R.id.textView_tariff_item_name)).setText(name);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
			settings = getConfig();
		}
		
		// set menu button click event
		ImageView btnRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		btnRefresh.setOnClickListener(new TimeLineRefreshClickListener(this));
		loadTimeLine();
		
		ImageView btnRetry = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		btnRetry.setOnClickListener(new TimeLineRetryClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.time_line, container, false);
		return rootView;
	}

}

/*
 * Shows one day's SMS counts by hour, loaded once on a background thread that is handed this
 * fragment. setDate stores the chosen year, month and day as fields. The loaded list is reused
 * across view recreations. With data present it attaches the adapter; otherwise it hides the list,
 * shows a waiting view and requests the load.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SmsDaysViewFragment extends BaseFragment {
	int year;
	int month;
	int day;

	CarrierService dataManager = null;
	List hourList = null;
	ImageListAdapter hourAdapter = null;
	boolean dataLoaded;
	/**
	 * loadRequested limits loading to one thread per fragment instance; dataLoaded tells
	 * onActivityCreated whether to show the list.
	 */
	boolean loadRequested;

	private void loadHours() {
		// Once a load has started, later calls do nothing, even if it has not finished.
		if (!loadRequested) {
			loadRequested = true;
			Thread thread = new SmsDaysLoadThread(this);
			thread.start();
		}
	}

	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created once so the loaded hour rows outlive view recreation.
		if (!initialized) {
			initialized = true;
			dataManager = this.getDataService();
			hourList = new ArrayList();
			// Rows bind "hour" and "value" to the date and value text views of the shared item
			// layout.
			hourAdapter = new ImageListAdapter(rootView.getContext(), hourList, R.layout.net_days_item, new String[] { "hour", "value" }, new int[] { R.id.textView_net_days_item_date, R.id.textView_net_days_item_value }, 0);
		}

		TextView tv = (TextView) rootView.findViewById(R.id.textView_days_title);
		tv.setText("每日短信详情");

		tv = (TextView) rootView.findViewById(R.id.textView_days_use);
		tv.setText("发送短信");

		ListView lv = (ListView) rootView.findViewById(R.id.listView_net_days_hour);
		if (dataLoaded) {
			lv.setAdapter(hourAdapter);
		} else {
			lv.setVisibility(View.GONE);

			LinearLayout watting = (LinearLayout) rootView.findViewById(R.id.linearLayout_waitting);
			// Emptied first so only one waiting view is shown.
			watting.removeAllViews();
			watting.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));

			loadHours();
		}

		// The click goes to a listener that receives this fragment.
		ImageView shareButton = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareButton.setOnClickListener(new SmsDaysViewBackClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.net_days_view, container, false);
		return rootView;
	}

}

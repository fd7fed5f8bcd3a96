/*
 * Shows a list of daily SMS counts, loaded once on a background thread. On each onActivityCreated
 * it sets the titles. If data is already loaded it attaches the adapter; otherwise it hides the
 * list, shows a waiting view and requests the load. Item clicks and the top button go to separate
 * listeners that receive this fragment.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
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

public class SmsDaysFragment extends OpenBizBaseFragment {
	CarrierService dataManager = null;
	List dayList = null;
	ImageListAdapter dayAdapter = null;
	/**
	 * dataLoaded decides whether the list can be shown at once; loadRequested keeps the load
	 * thread from starting more than once.
	 */
	boolean dataLoaded;
	boolean loadRequested;
	SparseArray hourCounts = null;
	SparseArray unusedCounts = null;

	private void loadDays() {
		// Only the first call starts the thread. Later calls do nothing, for example when the view
		// is recreated before loading ends.
		if (!loadRequested) {
			loadRequested = true;
			Thread thread = new LoadSmsDaysThread(this);
			thread.start();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list, adapter and hour map are created once and outlive view recreation, so loaded
		// data is reused.
		if (!initialized) {
			initialized = true;
			dataManager = this.getDataService();
			hourCounts = new SparseArray();

			dayList = new ArrayList();
			// Rows bind "date" and "value" to the two text views of the net_days_item layout.
			dayAdapter = new SmsDaysAdapter(this, rootView.getContext(), dayList, R.layout.net_days_item, new String[] { "date", "value" }, new int[] { R.id.textView_net_days_item_date, R.id.textView_net_days_item_value }, 0);

		}

		TextView tv = (TextView) rootView.findViewById(R.id.textView_days_title);
		tv.setText("每日短信");

		tv = (TextView) rootView.findViewById(R.id.textView_days_use);
		tv.setText("发送短信");

		ListView lv = (ListView) rootView.findViewById(R.id.listView_net_days);
		if (dataLoaded) {
			lv.setAdapter(dayAdapter);
		} else {
			lv.setVisibility(View.GONE);

			LinearLayout watting = (LinearLayout) rootView.findViewById(R.id.linearLayout_waitting);
			// Cleared first, so repeated calls leave only one waiting view.
			watting.removeAllViews();
			watting.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));

			loadDays();
		}

		lv.setOnItemClickListener(new SmsDaysItemClickListener(this));

		ImageView shareButton = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareButton.setOnClickListener(new SmsDaysBackClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.net_days, container, false);
		return rootView;
	}

}

/*
 * Shows the details of one purchase record. onActivityCreated creates the config client, bitmap
 * cache and two-decimal price format once. On every view build it wires the refresh and reload
 * buttons and starts OrderDetailLoadThread.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;

import java.text.DecimalFormat;

// 移动购买记录界面
public class MobileRecordViewFragment extends BaseFragment {
	final String TAG = MobileRecordViewFragment.class.getSimpleName();
	ApiClient handler7;
	BitmapCache apiClient;

	String orderDetailJson;
	DecimalFormat priceFormat;

	final void loadRecordView() {
		new OrderDetailLoadThread(this).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!initialized) {
			initialized = true;
			handler7 = getConfig();
			apiClient = new BitmapCache(rootView.getContext());
			// Uses the same pattern as the record list, so 3 shows as 3.00.
			priceFormat = new DecimalFormat("#0.00");
		}

		// 刷新数据
		ImageView refresh = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);
		refresh.setOnClickListener(new RecordViewClearReloadClickListener(this));

		// Starts the load after the refresh listener is set and before the reload button is wired.
		loadRecordView();

		ImageView reload = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		reload.setOnClickListener(new RecordViewReloadClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.mobile_record_view, container, false);
		return rootView;
	}

}

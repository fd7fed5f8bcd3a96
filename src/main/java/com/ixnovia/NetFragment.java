/*
 * Shows the mobile-data summary screen: pack rows with usage rings, today's and this month's
 * traffic, and entry points to the report, add, app, WLAN and days screens. Each time
 * onActivityCreated runs, it registers this fragment as a listener on the CarrierService from
 * getDataService, asks that service for package usage, and puts a waiting row into the pack list.
 * Service results arrive through onBalanceUpdated and onIntegralUpdated, which pass them to
 * runnables posted on handler. The listener is removed in onDetach, so registration lasts from
 * activity creation to detach.
 */
package com.ixnovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.CircleProgressView2;
import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class NetFragment extends BaseFragment {
	CarrierService usageService;
	NetReportFragment reportFragment;
	NetAddFragment addFragment;
	NetAppFragment appFragment;
	NetWlanFragment wlanFragment;
	NetDaysFragment daysFragment;
	/**
	 * Set from the current Calendar in onActivityCreated. month comes from Calendar.MONTH and is
	 * zero-based, so January is 0. dayCount is the month's length, e.g. 29 for February of a leap
	 * year.
	 */
	int year;
	int month;
	int dayCount;
	/**
	 * Created once with the pattern 0.00, which prints two decimals, e.g. 1.5 becomes 1.50.
	 */
	DecimalFormat decimalFormat;
	/**
	 * Settings store opened on first setup. Its remind-point flags decide whether the add and
	 * report marker images are shown.
	 */
	private SharedPreferences prefs;

	/**
	 * Builds one pack row. getTotal() is shown as the total, getUsed() as used and getRemaining() as
	 * remaining. The ring's percent is used/total, for example 30 of 50 gives 60.
	 */
	View createPackView(StatisticsItem item, String unit) {
		View view = View.inflate(rootView.getContext(), R.layout.net_pack_item,
				null);
		TextView textView = (TextView) view
				.findViewById(R.id.textView_net_pack_name);
		textView.setText(item.getName());
		int infoColor = resources.getColor(R.color.progress_blue);
		// Integer percent, truncated toward zero, e.g. 33 of 50 gives 66.
		int value = (int) (item.getUsed().doubleValue() / item.getTotal().doubleValue() * 100.0);
		// Color bands: values up to 50, and exactly 80, keep the blue start color; 51 to 79 turn
		// orange; 81 and above turn red.
		if (value > 50 && value < 80)
			infoColor = resources.getColor(R.color.progress_orange);
		if (value > 80)
			infoColor = resources.getColor(R.color.progress_red);
		// infoColor starts from a resource color here, so this test passes unless that resource
		// resolves to 0.
		if (infoColor != 0) {
			view.findViewById(R.id.view_net_pack_usebox).setBackgroundColor(
					infoColor);
		}
		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.linearLayout_net_pack_item_progress);
		// The ring uses the same band color and shows value out of 100.
		linearLayout.addView(new CircleProgressView2(rootView.getContext(),
				null, value, 100, resources.getDimension(R.dimen.px87),
				resources.getDimension(R.dimen.px87), infoColor,
				resources.getColor(R.color.progress_bg), resources.getDimension(R.dimen.px5),
				resources.getDimension(R.dimen.sp24), resources.getDimension(R.dimen.px5)));
		textView = (TextView) view.findViewById(R.id.textView_net_pack_total);
		textView.setText("总量:" + item.getTotal().toString() + unit);
		textView = (TextView) view.findViewById(R.id.textView_net_pack_use);
		textView.setText("已用:" + item.getUsed().toString() + unit);
		textView = (TextView) view.findViewById(R.id.textView_net_pack_lave);
		textView.setText("剩余:" + item.getRemaining().toString() + unit);
		return view;
	}

	@Override
	public void onBalanceUpdated(int what, String result) {
		// Only result code 4 is acted on, and other codes are ignored. The update is posted
		// through handler, so it runs on the handler's thread instead of inside the callback.
		if (what == 4) {
			handler.post(new NetMessageUpdater(this, result));
		}
	}

	@Override
	public void onIntegralUpdated(Map data, Date looptime) {
		// Each integral update's data map is handed to a NetDataUpdater posted on handler.
		handler.post(new NetDataUpdater(this, data));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One-time setup, guarded by the inherited initialized flag. Everything after this block
		// runs on every call, so views and listeners are bound again each time the activity is
		// created.
		if (!initialized) {
			initialized = true;
			decimalFormat = new DecimalFormat("0.00");
			prefs = getActivity().getSharedPreferences(
					"com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
			// The screen event is reported only on first setup, and only when the service exists.
			if (getIxnoViaService() != null)
				getIxnoViaService().reportEvent("NetFragment");
		}
		if (prefs != null) {
			// Both flags default to false, so the markers stay hidden unless the flags were stored
			// as true. NetReportFragment clears the report flag when it opens.
			if (prefs.getBoolean("setting_net_add_is_remind_point", false)) {
				ImageView imageView = (ImageView) rootView
						.findViewById(R.id.imageView_net_add);
				imageView.setVisibility(View.VISIBLE);
			}
			if (prefs.getBoolean("setting_net_report_is_remind_point", false)) {
				ImageView imageView = (ImageView) rootView
						.findViewById(R.id.imageView_net_report);
				imageView.setVisibility(View.VISIBLE);
			}
		}
		// The service may be null. Each use below checks for that, and the day and month texts
		// fall back when it is.
		usageService = getDataService();
		if (usageService != null)
		  usageService.addListener(this);
		LinearLayout framLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_net_pack);
		// Package usage is requested before the waiting row is added. The refresh click listener
		// later receives this same framLayout.
		if (usageService != null)
			usageService.queryPackageUsage(172800000L, 600000L);
		framLayout.addView(View.inflate(rootView.getContext(),
				R.layout.watting_item, null));
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		dayCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Today's use is received plus sent bytes. With no data, the day text keeps its layout
		// value.
		UsageStatistics data = usageService != null ? usageService.getDayStatistics(
				year, month, cal.get(Calendar.DAY_OF_MONTH)) : null;
		TextView textView = (TextView) rootView
				.findViewById(R.id.textView_net_day_use);
		if (data != null)
			textView.setText(DownloadUtils.formatFileSize(data
					.getReceivedBytes() + data.getSentBytes()));
		textView = (TextView) rootView.findViewById(R.id.textView_net_month_use);
		// The month total also adds extra bytes, e.g. 300 received, 100 sent and 50 extra give 450
		// bytes for formatFileSize. With no data, the text shows 0MB.
		data = usageService != null ? usageService.getMonthStatistics(year, month) : null;
		if (data != null) {
			textView.setText(DownloadUtils.formatFileSize(data
					.getReceivedBytes() + data.getSentBytes() + data.getExtraBytes()));
		} else {
			textView.setText("0MB");
		}
		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);
		imageView.setOnClickListener(new NetPackClickListener(this, framLayout));
		LinearLayout linearLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_net_report);
		linearLayout.setOnClickListener(new OpenReportListener(this));
		linearLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_net_add);
		linearLayout.setOnClickListener(new OpenAddListener(this));
		textView = (TextView) rootView
				.findViewById(R.id.textView_net_ranking);
		textView.setOnClickListener(new OpenAppListener(this));
		textView = (TextView) rootView.findViewById(R.id.textView_net_wlan);
		textView.setOnClickListener(new OpenWlanListener(this));
		textView = (TextView) rootView.findViewById(R.id.textView_net_day_info);
		textView.setOnClickListener(new OpenDaysListener(this));
		imageView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		imageView.setOnClickListener(new SwitchTabListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.net, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Pairs with the addListener call in onActivityCreated, so the service stops calling back
		// into this detached fragment.
		if (usageService != null)
			usageService.removeListener(this);
		super.onDetach();
	}
}

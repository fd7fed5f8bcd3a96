/*
 * Shows WLAN traffic for today and for this month, plus a list of WLAN offers with open buttons.
 * The traffic figures come from CarrierService statistics by subtracting the mobile received and
 * sent bytes from the totals. onActivityCreated registers with the service, requests package usage
 * and puts waiting rows into the pack and tip-pack lists. When the service exists, it then fills
 * the usage texts and starts a WlanPackageLoader. Service callbacks post runnables on handler, and
 * onDetach removes the listener.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.CircleProgressView2;
import com.ixrara.util.DownloadUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class NetWlanFragment extends OpenBizBaseFragment {
	CarrierService usageService;
	ApiClient wlanHelper;
	/**
	 * Created once during first setup and kept when the fragment is created again.
	 */
	SparseArray cachedItems;
	String packagesJson;

	View createPackView(StatisticsItem item, String unit) {
		View view = View.inflate(rootView.getContext(), R.layout.net_pack_item,
				null);
		TextView textView = (TextView) view
				.findViewById(R.id.textView_net_pack_name);
		textView.setText(item.getName());
		// Starts at 0 rather than at a base color. Usage of 50 or less, or exactly 80, therefore
		// leaves the use box background unchanged and passes color 0 to the ring.
		int infoColor = 0;
		// Truncated integer percent, e.g. 45 of 60 gives 75, which falls in the orange band.
		int value = (int) (item.getUsed().doubleValue() / item.getTotal().doubleValue() * 100.0);
		if (value > 50 && value < 80)
			infoColor = resources.getColor(R.color.progress_orange);
		if (value > 80)
			infoColor = resources.getColor(R.color.progress_red);
		if (infoColor != 0) {
			view.findViewById(R.id.view_net_pack_usebox).setBackgroundColor(
					infoColor);
		}
		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.linearLayout_net_pack_item_progress);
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

	/**
	 * Each row's texts come from the map's name and summary keys. Only the id reaches the open
	 * button's listener.
	 */
	View createWlanView(Map item) {
		View view = View.inflate(rootView.getContext(),
				R.layout.net_wlan_item, null);
		TextView textView = (TextView) view
				.findViewById(R.id.textView_net_wlan_item_name);
		String name = (String) item.get("name");
		textView.setText(name);
		textView = (TextView) view
				.findViewById(R.id.textView_net_wlan_item_subtitle);
		textView.setText((String) item.get("summary"));
		// A missing id falls back to 0, and that 0 is what WlanBizClickListener receives.
		Integer id = (Integer) item.get("id");
		if (id == null)
			id = 0;
		Integer modelatype = (Integer) item.get("proType");
		if (modelatype == null)
			modelatype = 0;
		ContactInfo info = new ContactInfo();
		info.setLevel(id);
		info.setTitle(name);
		info.setUrl((String) item.get("instruction"));
		info.setDescription((String) item.get("accessNumber"));
		info.setRegion((String) item.get("matchWord"));
		info.setStatus(modelatype);
		info.setEmail((String) item.get("confirmKeyword"));
		info.setWebsite((String) item.get("confirmNumber"));
		info.setRemark((String) item.get("exitWarning"));
		info.setWeight(-1);
		info.setPriority(1);
		info.setTotal(0);
		Button button = (Button) view
			.findViewById(R.id.button_net_wlan_item_open);
		button.setOnClickListener(new WlanBizClickListener(this, id));
		return view;
	}

	/**
	 * Requires usageService to be set. The day and month results are used without a null check, so
	 * both lookups must return an object.
	 */
	private void refreshUsage() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		UsageStatistics data = usageService.getDayStatistics(
				year, mMonth, calendar.get(Calendar.DAY_OF_MONTH));
		TextView textView = (TextView) rootView
				.findViewById(R.id.textView_net_wlan_day_use);
		// WLAN figures come from subtracting the mobile received/sent pair, which NetFragment
		// shows as the day's use. The total always equals up plus down. For example, totalReceived 500
		// minus received 200 gives down 300, totalSent 150 minus sent 50 gives up 100, and the
		// total is 400.
		textView.setText(DownloadUtils.formatFileSize(
				data.getTotalReceivedBytes() + data.getTotalSentBytes() - data.getReceivedBytes() - data.getSentBytes()));
		textView = (TextView) rootView
				.findViewById(R.id.textView_net_wlan_day_up);
		// Upload is total sent minus mobile sent. Download, below, is total received minus mobile
		// received.
		textView.setText(DownloadUtils.formatFileSize(data.getTotalSentBytes() - data.getSentBytes()));
		textView = (TextView) rootView
				.findViewById(R.id.textView_net_wlan_day_down);
		textView.setText(DownloadUtils.formatFileSize(data.getTotalReceivedBytes() - data.getReceivedBytes()));
		// The month figures use the same subtractions on the month's statistics, e.g. totalSent
		// 900 minus sent 400 gives a month upload of 500.
		data = usageService.getMonthStatistics(year, mMonth);
		textView = (TextView) rootView
				.findViewById(R.id.textView_net_wlan_month_use);
		textView.setText(DownloadUtils.formatFileSize(
				data.getTotalReceivedBytes() + data.getTotalSentBytes() - data.getReceivedBytes() - data.getSentBytes()));
		textView = (TextView) rootView
				.findViewById(R.id.textView_net_wlan_month_up);
		textView.setText(DownloadUtils.formatFileSize(data.getTotalSentBytes() - data.getSentBytes()));
		textView = (TextView) rootView
				.findViewById(R.id.textView_net_wlan_month_down);
		textView.setText(DownloadUtils.formatFileSize(data.getTotalReceivedBytes() - data.getReceivedBytes()));
	}

	/**
	 * Each call starts a new WlanPackageLoader.
	 */
	final void loadWlanList() {
		new WlanPackageLoader(this).start();
	}

	@Override
	public void onBalanceUpdated(int what, String result) {
		// Only code 4 posts work, a NetWlanNoopRunnable.
		if (what == 4) {
			handler.post(new NetWlanNoopRunnable(this));
		}
	}

	@Override
	public void onIntegralUpdated(Map data, Date looptime) {
		// Each integral update's data map goes to a WlanOrderedPackageUpdater posted on handler.
		handler.post(new WlanOrderedPackageUpdater(this, data));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// wlanHelper and cachedItems are created once. The steps after this block repeat on each
		// creation.
		if (!initialized) {
			initialized = true;
			wlanHelper = getConfig();
			cachedItems = new SparseArray();
		}
		usageService = getDataService();
		if (usageService != null)
		  usageService.addListener(this);
		LinearLayout framLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_net_wlan_pack);
		LinearLayout framLayout2 = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_net_wlan_tippack);
		// Package usage is requested before the two waiting rows are added. The refresh listener
		// receives both layouts.
		if (usageService != null)
			usageService.queryPackageUsage(172800000L, 600000L);
		framLayout.addView(View.inflate(rootView.getContext(),
				R.layout.watting_item, null));
		framLayout2.addView(View.inflate(rootView.getContext(),
				R.layout.watting_item, null));
		// Both refreshUsage and loadWlanList need the service, so each is skipped when it is null.
		if (usageService != null)
			refreshUsage();
		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);
		imageView.setOnClickListener(new WlanRefreshListener(this, framLayout, framLayout2));
		if (usageService != null)
			loadWlanList();
		imageView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		imageView.setOnClickListener(new WlanSwitchListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.net_wlan, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Removes the listener added in onActivityCreated.
		if (usageService != null)
			usageService.removeListener(this);
		super.onDetach();
	}
}

/*
 * Builds the monthly traffic report: remaining allowance, the heaviest day of the month, a chart
 * of five days taken from the month's daily figures, and the top three apps. onActivityCreated
 * does one-time setup, clears the report remind flags that NetFragment reads, registers with the
 * CarrierService and requests package usage. Top apps are redrawn from topApps when topLoaded is
 * set; otherwise they are fetched through an AppUsageLoader2 guarded by loading. Service callbacks
 * arrive through onBalanceUpdated and onIntegralUpdated, which post runnables on handler.
 * refreshMonthInfo writes monthRemain, offers an add-traffic button when suggestions exist, and
 * starts an AppRankLoader.
 */
package com.ixnovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.DailyTotalChartView;
import com.ixrara.ixnovia.widget.TrafficComparator;
import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetReportFragment extends BaseFragment {
	CarrierService usageService;
	NetAddFragment addFragment;
	DecimalFormat decimalFormat;
	List cachedList;
	/**
	 * Span text size in dip, from dimenToDp of sp22. buildSpannedText applies it with the dip
	 * argument set to true.
	 */
	private int textSize;
	int month;
	int year;
	int dayCount;
	double monthTotal;
	double monthUsed;
	/**
	 * Remaining allowance, shown with an M suffix by refreshMonthInfo. createReportItem multiplies
	 * it by 1024 for its per-app estimate.
	 */
	double monthRemain;
	ApiClient analysisHelper;
	String appsJson;
	String resultText;
	/**
	 * When true, onActivityCreated redraws topApps directly instead of requesting them again.
	 */
	boolean topLoaded;
	List topApps;
	/**
	 * Set before AppUsageLoader2 starts, so repeated requestTopData calls start no further loader
	 * while it stays true.
	 */
	boolean loading;
	private SharedPreferences prefs;

	/**
	 * Styles the text from spannedIndex to its end with textSize and the accent color, and leaves
	 * the prefix plain. For example, a 6-char prefix plus a date styles only index 6 onward.
	 * EXCLUSIVE_INCLUSIVE means text later appended at the end would also take both spans.
	 */
	private SpannableStringBuilder buildSpannedText(String text,
			int spannedIndex) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		AbsoluteSizeSpan _35sp = new AbsoluteSizeSpan(textSize, true);
		builder.setSpan(_35sp, spannedIndex, text.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(
				resources.getColor(R.color.rgb_e36d59));
		builder.setSpan(colorSpan, spannedIndex, text.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return builder;
	}

	/**
	 * Builds one app row whose bar width is width times the estimate divided by maxValue, e.g.
	 * width 300, maxValue 400 and an estimate of 200 give 150 pixels.
	 */
	View createReportItem(JSONObject ad, int maxValue, int index,
			int width) {
		View view = View.inflate(rootView.getContext(),
				R.layout.net_report_item, null);
		ProgressBar bar = (ProgressBar) view
				.findViewById(R.id.progressBar_net_report_par);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
		// Local estimate that hides the field of the same name: remaining allowance times 1024,
		// divided by the app's useNet and truncated. For example, monthRemain 50 and useNet 256
		// give 200.
		int monthUsed = (int) (monthRemain * 1024.0 / ad.optInt("useNet"));
		// The first row gets the highlight drawable whenever its estimate is positive. Later rows
		// get it only when their estimate equals maxValue, and a maxValue of 0 or less gives them
		// zero width.
		if (index == 0) {
			if (monthUsed > 0) {
				layoutParams.width = (int) (width * (monthUsed * 1.0 / maxValue));
				Drawable drawable = resources
						.getDrawable(R.drawable.net_report_par_bg);
				bar.setProgressDrawable(drawable);
			} else {
				layoutParams.width = 0;
			}
		} else if (maxValue > 0) {
			layoutParams.width = (int) (width * (monthUsed * 1.0 / maxValue));
			if (monthUsed == maxValue) {
				Drawable drawable = resources
						.getDrawable(R.drawable.net_report_par_bg);
				bar.setProgressDrawable(drawable);
			}
		} else {
			layoutParams.width = 0;
		}
		bar.setLayoutParams(layoutParams);
		TextView textView = (TextView) view
				.findViewById(R.id.textView_net_report_app);
		textView.setText(ad.optString("appName"));
		textView = (TextView) view
				.findViewById(R.id.textView_net_report_par_msg);
		// The message is the estimate followed by the item's unit, with its content in
		// parentheses.
		textView.setText("约" + monthUsed + ad.optString("unit") + "("
				+ ad.optString("content") + ")");
		return view;
	}

	/**
	 * Reads usageService without a null check, so the service must be set before this is called.
	 */
	final void refreshMonthInfo() {
		TextView textView = (TextView) rootView
				.findViewById(R.id.textView_net_month_lave);
		textView.setText(monthRemain + "M");
		List list = usageService.getFlowSuggestions();
		// The add-traffic button appears only for a non-empty suggestion list. Otherwise the
		// message keeps its layout look.
		if (list != null && list.size() > 0) {
			textView = (TextView) rootView
					.findViewById(R.id.textView_net_month_msg);
			textView.setText("加流量");
			textView.setBackgroundResource(R.drawable.orange);
			textView.setOnClickListener(new ReportAddListener(this));
		}
		// Each call starts a new AppRankLoader.
		new AppRankLoader(this).start();
	}

	View createTariffView(String title) {
		View view = View.inflate(rootView.getContext(), R.layout.tariff_item,
				null);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.imageView_tariff_item_icon);
		// The icon and info text are hidden, so only the title shows.
		imageView.setVisibility(View.GONE);
		TextView textView = (TextView) view
				.findViewById(R.id.textView_tariff_item_info);
		textView.setVisibility(View.GONE);
		textView = (TextView) view.findViewById(R.id.textView_tariff_item_name);
		textView.setText(title);
		return view;
	}

	private void refreshTopInfo() {
		SparseArray statistics = usageService.getDailyStatistics(year, month);
		List data = new ArrayList();
		UsageStatistics item;
		// Days run from 1 to dayCount, the keys read from the SparseArray. A missing day is filled
		// with a zero-traffic entry, so the list always has dayCount entries.
		for (int i = 1; i <= dayCount; i++) {
			item = null;
			if (statistics != null && statistics.size() > 0) {
				item = (UsageStatistics) statistics.get(i);
			}
			if (item == null) {
				item = new UsageStatistics();
				item.setReceivedBytes(0);
				item.setSentBytes(0);
				item.setDay(i);
			}
			data.add(item);
		}
		// Order comes from TrafficComparator, and the chart takes the first five. subList can
		// always supply five because every month has at least 28 days.
		Collections.sort(data, new TrafficComparator());
		DailyTotalChartView dailyTotalChartView = new DailyTotalChartView(
				rootView.getContext());
		int height = (int) resources.getDimension(R.dimen.px184);
		dailyTotalChartView.setData(height, data.subList(0, 5));
		LinearLayout linearLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_analyse_top_info);
		// The old chart is removed first, so repeated calls leave only one chart.
		linearLayout.removeAllViews();
		linearLayout.addView(dailyTotalChartView);
	}

	/**
	 * Shows at most three apps, pairing entries 0, 1 and 2 with the top1, top2 and top3 views.
	 * Each entry is a Map read for its icon, name and val3g keys.
	 */
	final void showTopApps() {
		if (topApps == null || topApps.size() <= 0)
			return;
		ImageView top1, top2, top3;
		top1 = (ImageView) rootView.findViewById(R.id.imageView_net_report_top1);
		top2 = (ImageView) rootView.findViewById(R.id.imageView_net_report_top2);
		top3 = (ImageView) rootView.findViewById(R.id.imageView_net_report_top3);
		TextView tv1, tv2, tv3;
		tv1 = (TextView) rootView.findViewById(R.id.textView_net_report_top1);
		tv2 = (TextView) rootView.findViewById(R.id.textView_net_report_top2);
		tv3 = (TextView) rootView.findViewById(R.id.textView_net_report_top3);
		for (int i = 0; i < 3 && i < topApps.size(); i++) {
			Map map = (Map) topApps.get(i);
			TextView tv = null;
			ImageView iv = null;
			switch (i) {
			case 0:
				iv = top1;
				tv = tv1;
				break;
			case 1:
				iv = top2;
				tv = tv2;
				break;
			case 2:
				iv = top3;
				tv = tv3;
				break;
			}
			if (iv != null) {
				Drawable icon = (Drawable) map.get("icon");
				// When an entry has no icon, the image view keeps its current state. The text is
				// still set to the name, a line break, then the use.
				if (icon != null) {
					iv.setVisibility(View.VISIBLE);
					iv.setImageDrawable(icon);
				}
				String name = (String) map.get("name");
				String use = (String) map.get("val3g");
				StringBuilder builder = new StringBuilder();
				builder.append(name).append("\n").append(use);
				tv.setText(builder.toString());
			}
		}
	}

	private void requestTopData() {
		if (!loading) {
			loading = true;
			new AppUsageLoader2(this).start();
		}
	}

	private void showMaxUseDay() {
		// Nothing changes when the service reports no maximum day.
		UsageStatistics target = usageService.getMaxUseDay(year, month);
		if (target != null) {
			TextView textView = (TextView) rootView
					.findViewById(R.id.textView_net_report_maxuse_day);
			StringBuilder builder = new StringBuilder(resources.getString(
					R.string.net_report_maxday));
			int index = builder.length();
			// The stored month is shown plus one, so 0 is shown as "1月", and getDay() is the
			// day. The span starts right after the resource prefix, so only the date is enlarged.
			builder.append(target.getMonth() + 1).append("月")
					.append(target.getDay()).append("日");
			SpannableStringBuilder spannedBuilder = buildSpannedText(
					builder.toString(), index);
			textView.setText(spannedBuilder);
			textView = (TextView) rootView
					.findViewById(R.id.textView_net_report_maxuse);
			builder = new StringBuilder(resources.getString(
					R.string.net_report_maxday_value));
			// The index is taken after the prefix, so only the formatted size (received plus sent)
			// is styled.
			index = builder.length();
			builder.append(DownloadUtils.formatFileSize(
							target.getReceivedBytes() + target.getSentBytes()));
			spannedBuilder = buildSpannedText(builder.toString(), index);
			textView.setText(spannedBuilder);
			textView = (TextView) rootView
					.findViewById(R.id.textView_net_report_month);
			textView.setText((target.getMonth() + 1) + "月");
			textView = (TextView) rootView
					.findViewById(R.id.textView_net_report_day);
			textView.setText(Integer.toString(target.getDay()));
		}
	}

	@Override
	public void onBalanceUpdated(int what, String result) {
		// Only code 4 posts work, here an EmptyRunnable2.
		if (what == 4) {
			handler.post(new EmptyRunnable2(this));
		}
	}

	@Override
	public void onIntegralUpdated(Map data, Date looptime) {
		// The month update is posted to handler, while the UsageLoader is started at once from
		// inside this callback.
		handler.post(new ReportMonthUpdater(this, data));
		new UsageLoader(this).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These fields are set only once, so year, month and dayCount keep the first creation's
		// date even when the view is rebuilt later.
		if (!initialized) {
			initialized = true;
			topApps = new ArrayList();
			textSize = dimenToDp(rootView.getContext(), R.dimen.sp22);
			decimalFormat = new DecimalFormat("0.00");
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			analysisHelper = getConfig();
			prefs = getActivity().getSharedPreferences(
					"com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
			cachedList = new ArrayList();
		}
		// Opening the report clears the abnormal-day message flag and the report marker flag that
		// NetFragment checks. commit writes both synchronously.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("setting_net_day_abnormal_is_remind_msg", false);
			editor.putBoolean("setting_net_report_is_remind_point", false);
			editor.commit();
		}
		usageService = getDataService();
		if (usageService != null) {
			usageService.addListener(this);
			usageService.queryPackageUsage(172800000L, 600000L);
		}
		// Cached apps are redrawn when already loaded. Otherwise a load is requested, but only
		// when the service exists.
		if (topLoaded) {
			showTopApps();
		} else if (usageService != null) {
			requestTopData();
		}
		// Both calls read from the service, so they run only when it is present.
		if (usageService != null) {
			showMaxUseDay();
			refreshTopInfo();
		}
		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		imageView.setOnClickListener(new ReportSwitchListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.net_report, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Undoes the addListener call made in onActivityCreated.
		if (usageService != null)
			usageService.removeListener(this);
		super.onDetach();
	}
}

/*
 * Builds the current month's SMS report from the data service: a top-days bar chart, hourly counts
 * grouped into three-hour buckets, and sent-versus-received totals shown as labels and two
 * five-segment bars. onActivityCreated takes year, month and days in month from the calendar and
 * loads dailyCounts before the three show methods run, because showMonthSummary and showTopDays
 * read those fields. The service is queried with type 4 for per-day, per-hour and sent counts, and
 * type 3 for the received count. showMonthSummary ends by starting a thread that receives this
 * fragment and the sent total.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.RankedItem;
import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.CallCountBarChartView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SmsAnalyseFragment extends BaseFragment {
	final String tag = this.getClass().getSimpleName();

	ApiClient analyser;
	private CarrierService dataManager;
	/**
	 * Keyed by day of month, from 1 to daysInMonth; a missing day counts as zero.
	 */
	private SparseArray dailyCounts;

	private DecimalFormat percentFormat;
	private int year;
	/**
	 * 0-based, as returned by Calendar.MONTH.
	 */
	private int month;
	private int daysInMonth;

	SmsDaysFragment daysFragment = null;

	String monthLabel;

	private void showTopDays() {
		List sortedDays = new ArrayList();
		// Every day of the month gets an entry. A day with no data gets a blank one with sort key
		// 0 and score set to the day number, so the list always has at least 28 items and the
		// first five can be taken after sorting by RankedItem's own ordering.
		for (int i = 1; i <= daysInMonth; i++) {
			RankedItem day = null;
			if ((dailyCounts != null) && (dailyCounts.size() > 0)) {
				day = (RankedItem) dailyCounts.get(i);
			}

			if (day == null) {
				day = new RankedItem();
				day.setSortKey(0);
				day.setScore(i);
			}

			sortedDays.add(day);
		}

		Collections.sort(sortedDays);

		CallCountBarChartView view = new CallCountBarChartView(this.rootView.getContext());
		// Only the first five sorted days go to the chart; the last argument is 0 here and 1 for
		// the hour chart.
		view.setData((int) resources.getDimension(R.dimen.px184), sortedDays.subList(0, 5), 0);

		LinearLayout levelLayout = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_sms_analyse_top_info);
		levelLayout.removeAllViews();
		levelLayout.addView(view);
	}

	// Groups the 24 hourly counts into 8 three-hour buckets
	private void showHourChart() {
		// Hour i is read by key. Each bucket records its start hour through setLength and sums the
		// sort keys of its three hours.
		final SparseArray hourCounts = dataManager.getHourCounts(4, year, month);
		List averageHours = new ArrayList();
		if ((hourCounts != null) && (hourCounts.size() > 0)) {
			RankedItem currentHour = null;

			for (int i = 0; i < 24; i++) {
				RankedItem hour = (RankedItem) hourCounts.get(i);
				// A bucket is closed when the next one starts, and the last one at hour 23 because
				// no later start follows. Example: counts of 2 at hour 3 and 1 at hour 4 give a
				// bucket with start 3 and sort key 3.
				if (i % 3 == 0) {
					if (currentHour != null) {
						averageHours.add(currentHour);
					}
					currentHour = new RankedItem();
					currentHour.setLength(i);

					if (hour != null) {
						currentHour.setSortKey(hour.getSortKey());
					} else {
						currentHour.setSortKey(0);
					}
				} else {
					if (hour != null) {
						int sortValue = currentHour.getSortKey();
						currentHour.setSortKey(hour.getSortKey() + sortValue);
					}

					if (i == 23) {
						averageHours.add(currentHour);
					}
				}
			}
		} else {
			// With no hourly data, eight zero buckets starting at hours 0, 3, ... 21 keep the
			// chart's shape.
			for (int i = 0; i < 8; i++) {
				RankedItem hour = new RankedItem();
				hour.setSortKey(0);
				hour.setLength(i * 3);
				averageHours.add(hour);
			}
		}

		CallCountBarChartView view = new CallCountBarChartView(this.rootView.getContext());
		view.setData((int) resources.getDimension(R.dimen.px184), averageHours, 1);

		LinearLayout levelLayout = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_sms_analyse_hour_info);
		levelLayout.removeAllViews();
		levelLayout.addView(view);
	}

	private void showMonthSummary() {
		RankedItem day = null;
		int dayUse = 0;

		TextView dayLabel = null;
		// Days 1 to 5 of the month fill five fixed labels, showing 0 for a day with no entry.
		for (int i = 1; i <= 5; i++) {
			day = null;
			dayUse = 0;
			if ((dailyCounts != null) && (dailyCounts.size() > 0)) {
				day = (RankedItem) dailyCounts.get(i);
			}

			if (day != null) {
				dayUse = day.getSortKey();
			}

			switch (i) {
				case 1: {
					dayLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_analyse_day);
					break;
				}

				case 2: {
					dayLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_analyse_day2);
					break;
				}

				case 3: {
					dayLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_analyse_day3);
					break;
				}

				case 4: {
					dayLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_analyse_day4);
					break;
				}

				case 5: {
					dayLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_analyse_day5);
					break;
				}
			}

			dayLabel.setText(dayUse + "条");
		}

		TextView dayTitle = (TextView) this.rootView.findViewById(R.id.textView_sms_analyse_see);
		dayTitle.setOnClickListener(new SmsAnalyseDaysClickListener(this));

		// Month totals; both queries pass -1 as the last argument.
		int smsUsed = this.dataManager.getMessageCount(4, year, month, -1);
		int smsReceived = this.dataManager.getMessageCount(3, year, month, -1);

		TextView monthLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_month);
		// The stored month is 0-based, so one is added for display.
		monthLabel.setText(Integer.toString(month + 1));

		TextView monthUseLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_month_use);
		monthUseLabel.setText(smsUsed + "条");

		TextView dayAvgLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_day_average_use);
		// Averages over every day of the month, not only the days so far; for example, 62 sent in
		// a 31-day month shows 2.00 through the "0.00" format.
		double dayAvg = (smsUsed * 1.0) / daysInMonth;
		dayAvgLabel.setText("日均约 : " + percentFormat.format(dayAvg) + "条");

		TextView monthUseLabel2 = (TextView) this.rootView.findViewById(R.id.textView_sms_month_use2);
		monthUseLabel2.setText("本月已发短信" + smsUsed + "条");

		TextView monthRecLabel = (TextView) this.rootView.findViewById(R.id.textView_sms_month_receive);
		monthRecLabel.setText("本月已收短信" + smsReceived + "条");

		TextView monthUseLabel3 = (TextView) this.rootView.findViewById(R.id.textView_month_use);
		monthUseLabel3.setText(smsUsed + "条");

		/**
		 * 显示图表
		 */
		double percent1 = 0.0f;
		double percent2 = 0.0f;
		// Both shares stay 0 when both totals are 0, so no bar is lit.
		if ((smsUsed + smsReceived) > 0) {
			percent1 = (smsUsed * 1.0) / (smsUsed + smsReceived);
			percent2 = (smsReceived * 1.0) / (smsReceived + smsUsed);
		}

		// Whichever share is positive sets the other as its complement, so the two add up to 1
		// whenever any message exists.
		if (percent1 > 0) {
			percent2 = 1.0 - percent1;
		} else if (percent2 > 0) {
			percent1 = 1.0 - percent2;
		}

		// Each sent bar lights once the share passes 0, 0.2, 0.4, 0.6 and 0.8 in turn. Example: 30
		// sent and 70 received give 0.3 and 0.7, lighting two sent bars and four received bars.
		if (percent1 > 0) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_use_bar1);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b21));
		}

		if (percent1 > 0.2) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_use_bar2);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b21));
		}

		if (percent1 > 0.4) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_use_bar3);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b21));
		}

		if (percent1 > 0.6) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_use_bar4);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b21));
		}

		if (percent1 > 0.8) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_use_bar5);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b21));
		}

		// Same steps for received messages, with their own drawable.
		if (percent2 > 0) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_rec_bar1);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b22));
		}

		if (percent2 > 0.2) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_rec_bar2);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b22));
		}

		if (percent2 > 0.4) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_rec_bar3);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b22));
		}

		if (percent2 > 0.6) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_rec_bar4);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b22));
		}

		if (percent2 > 0.8) {
			ImageView bar = (ImageView) this.rootView.findViewById(R.id.imageView_sms_rec_bar5);
			bar.setImageDrawable(resources.getDrawable(R.drawable.b22));
		}

		// Started after all labels are filled, and handed the sent total.
		Thread calcThread = new LoadSmsAnalyseThread(this, smsUsed);
		calcThread.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!initialized) {
			initialized = true;

			// The format and config are created once and kept across view recreations.
			percentFormat = new DecimalFormat("0.00");
			analyser = getConfig();
		}

		dataManager = this.getDataService();
		if (dataManager != null) {
			dataManager.addListener(this);
		}

		// Dates come from the current time, so the report always covers this month;
		// getActualMaximum gives 28 to 31.
		Calendar today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		daysInMonth = today.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Must be loaded before showMonthSummary and showTopDays, which read dailyCounts.
		dailyCounts = dataManager.queryDayCounts(4, year, month);

		showMonthSummary();
		showTopDays();
		showHourChart();

		ImageView shareButton = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareButton.setOnClickListener(new SmsAnalyseDetailClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sms_analyse, container, false);
		return rootView;

	}

	@Override
	public void onDetach() {
		// Removes the listener added in onActivityCreated.
		if (dataManager != null) {
			dataManager.removeListener(this);
		}
		super.onDetach();
	}
}

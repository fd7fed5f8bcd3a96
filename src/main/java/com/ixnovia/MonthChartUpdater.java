/*
 * Draws the month's daily statistics as a bar chart, replacing the contents of the month info
 * layout. MonthDataThread posts it with the data it loaded.
 */
package com.ixnovia;

import android.util.SparseArray;
import android.widget.LinearLayout;

import com.ixrara.ixnovia.widget.BarChartView;

import java.util.Calendar;

class MonthChartUpdater implements Runnable {
  final MonthDataThread loader;
  final SparseArray array;

  MonthChartUpdater(MonthDataThread loader, SparseArray array) {
    this.loader = loader;
    this.array = array;
  }

  @Override
  public void run() {
    BarChartView trendView = new BarChartView(loader.updater.netFragment.rootView.getContext());
    int height = (int) loader.updater.netFragment.resources.getDimension(R.dimen.px184);
    // The last argument is MonthDataThread's usageValue spread over the month; for example, 300
    // over 30 days gives 10.
    trendView.setData(loader.updater.netFragment.dayCount, height, array, loader.usageValue / loader.updater.netFragment.dayCount);
    LinearLayout infoLayout = (LinearLayout) loader.updater.netFragment.rootView.findViewById(R.id.linearLayout_net_month_info);
    infoLayout.removeAllViews();
    infoLayout.addView(trendView);
    int curDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    trendView.setCurDay(curDay);
  }
}

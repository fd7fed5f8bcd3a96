/*
 * Fills the monthly report: the month number, total and used megabytes with their daily averages,
 * and two rows of five bar images. The number of bars set in each row follows each average's share
 * of the pair. The "net" entry supplies the plan's remaining and total amounts; without it the
 * remaining-traffic section is hidden and monthTotal keeps its earlier value. It writes
 * monthRemain, monthTotal and monthUsed on the fragment, which AppListUpdater and
 * UsagePercentUpdater also read.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.util.Map;

class ReportMonthUpdater implements Runnable {
  final NetReportFragment reportFragment;
  final Map dataMap;

  ReportMonthUpdater(NetReportFragment reportFragment, Map dataMap) {
    this.reportFragment = reportFragment;
    this.dataMap = dataMap;
  }

  @Override
  public void run() {
    ((TextView) reportFragment.rootView.findViewById(R.id.textView_month)).setText(Integer.toString(reportFragment.month + 1));
    StatisticsItem netItem = (StatisticsItem) dataMap.get("net");
    if (netItem != null) {
      reportFragment.monthRemain = netItem.getRemaining().doubleValue();
      // The total is the remaining amount plus the used amount; for example, 200 and 300 give 500.
      reportFragment.monthTotal = reportFragment.monthRemain + netItem.getUsed().doubleValue();
      reportFragment.refreshMonthInfo();
    } else {
      ((LinearLayout) reportFragment.rootView.findViewById(R.id.linearLayout_net_lave_manager)).setVisibility(View.GONE);
    }
    //当月已消耗流量
    UsageStatistics total = reportFragment.usageService.getMonthStatistics(reportFragment.year, reportFragment.month);
    if (total != null) {
      // Used traffic adds received, sent and extra bytes, formats the sum as megabytes and parses
      // it back; with no statistics monthUsed keeps its earlier value.
      reportFragment.monthUsed = Double.parseDouble(DownloadUtils.formatMegabytes(total.getReceivedBytes() + total.getSentBytes() + total.getExtraBytes()));
    }
    TextView monthTotal = (TextView) reportFragment.rootView.findViewById(R.id.textView_month_total);
    TextView monthUse = (TextView) reportFragment.rootView.findViewById(R.id.textView_month_use);
    // Adding to 0 keeps a double, so the text reads like 500.0M.
    monthTotal.setText((0 + reportFragment.monthTotal) + "M");
    monthUse.setText(reportFragment.monthUsed + "M");
    TextView averageInfo = (TextView) reportFragment.rootView.findViewById(R.id.textView_net_month_average);
    double average = reportFragment.monthTotal / reportFragment.dayCount;
    averageInfo.setText("本月总量日均约" + reportFragment.decimalFormat.format(average) + "M");
    TextView useInfo = (TextView) reportFragment.rootView.findViewById(R.id.textView_net_use_average);
    double useAverage = reportFragment.monthUsed / reportFragment.dayCount;
    useInfo.setText("本月消耗日均约" + reportFragment.decimalFormat.format(useAverage) + "M");
    // a and b are each average's share of their sum; for example, daily averages of 20 and 5 give
    // 0.8 and 0.2. When both averages are zero, both shares stay 0.
    double a = average + useAverage > 0 ? average / (average + useAverage) : 0;
    double b = average + useAverage > 0 ? useAverage / (average + useAverage) : 0;
    // Recomputing one share as 1 minus the other makes the pair add up to 1 whenever either share
    // is positive.
    if (a > 0) {
      b = 1 - a;
    } else if (b > 0) {
      a = 1 - b;
    }

    // Each row sets one more bar per 0.2 step that its share passes. For example, a = 0.8 passes
    // 0, 0.2, 0.4 and 0.6 but not 0.8, so four first-row bars are set. Its b of just under 0.2
    // sets one second-row bar.
    if (a > 0) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_use_bar1)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b81));
    }
    if (a > 0.2) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_use_bar2)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b81));
    }
    if (a > 0.4) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_use_bar3)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b81));
    }
    if (a > 0.6) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_use_bar4)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b81));
    }
    if (a > 0.8) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_use_bar5)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b81));
    }
    if (b > 0) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_rec_bar1)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b91));
    }
    if (b > 0.2) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_rec_bar2)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b91));
    }
    if (b > 0.4) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_rec_bar3)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b91));
    }
    if (b > 0.6) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_rec_bar4)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b91));
    }
    if (b > 0.8) {
      ((ImageView) reportFragment.rootView.findViewById(R.id.imageView_rec_bar5)).setImageDrawable(reportFragment.resources.getDrawable(R.drawable.b91));
    }

  }
}

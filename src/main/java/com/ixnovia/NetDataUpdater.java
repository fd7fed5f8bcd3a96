/*
 * Fills the main traffic page from a statistics map. It shows the remaining amount with a font
 * size chosen by magnitude, one view per package, and the suggested and past daily averages.
 * Without a "net" entry it shows 0.0, a no-package text and an orange add button instead. It
 * queries the usage service directly for suggestions and month totals, and it starts
 * MonthDataThread last so the daily chart data loads on a separate thread.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.util.List;
import java.util.Map;

class NetDataUpdater implements Runnable {
  final NetFragment netFragment;
  final Map netInfoMap;

  NetDataUpdater(NetFragment netFragment, Map netInfoMap) {
    this.netFragment = netFragment;
    this.netInfoMap = netInfoMap;
  }

  @Override
  public void run() {
    LinearLayout packLayout = (LinearLayout) netFragment.rootView.findViewById(R.id.linearLayout_net_pack);
    StatisticsItem netItem;
    double max;
    TextView netInfo = (TextView) netFragment.rootView.findViewById(R.id.textView_net_lave);
    netItem = (StatisticsItem) netInfoMap.get("net");
    if (netItem != null) {
      double average = netItem.getRemaining().doubleValue();
      // max adds the used amount to the displayed remaining one; for example, 200 remaining and 300 used
      // give 500.
      max = netItem.getUsed().doubleValue() + average;
      // The font shrinks as the value grows: below 1000 keeps the layout's size, from 1000 below
      // 10000 uses sp36, from 10000 below 100000 uses sp32, and 100000 or more uses sp28.
      if (average >= 1000 && average < 10000) {
        netInfo.setTextSize(netFragment.dimenToDp(netFragment.rootView.getContext(), R.dimen.sp36));
      } else if (average >= 10000 && average < 100000) {
        netInfo.setTextSize(netFragment.dimenToDp(netFragment.rootView.getContext(), R.dimen.sp32));
      } else if (average >= 100000) {
        netInfo.setTextSize(netFragment.dimenToDp(netFragment.rootView.getContext(), R.dimen.sp28));
      }
      netInfo.setText(netItem.getRemaining().toString());
      List packList = netItem.getItems();
      // Package views are replaced only when the list has items; a null or empty list leaves the
      // layout as it was.
      if (packList != null && packList.size() > 0) {
        packLayout.removeAllViews();
        for (int i = 0; i < packList.size(); i++) {
          StatisticsItem packItem = (StatisticsItem) packList.get(i);
          View netItem1 = netFragment.createPackView(packItem, "");
          packLayout.addView(netItem1);
        }
      }
    } else {
      // With no net item, max is 0, so the suggested daily average reads 0 and the chart gets 0 as
      // its usage value.
      max = 0;
      netInfo.setText("0.0");
      TextView addPackage = new TextView(netFragment.rootView.getContext());
      int addPadding = (int) netFragment.resources.getDimension(R.dimen.px15);
      addPackage.setPadding(addPadding, addPadding, addPadding, addPadding);
      addPackage.setTextColor(netFragment.resources.getColor(R.color.black));
      addPackage.setText("您未订购流量套餐");
      packLayout.removeAllViews();
      packLayout.addView(addPackage);
      TextView msgInfo = (TextView) netFragment.rootView.findViewById(R.id.textView_net_month_msg);
      msgInfo.setText("加流量");
      msgInfo.setBackgroundResource(R.drawable.orange);
      msgInfo.setOnClickListener(new NetAddClickListener(this));
    }
    // Any flow suggestion also turns the message view into the orange add button, even when a net
    // item exists; when both apply, this listener replaces the one set above.
    List orders = netFragment.usageService.getFlowSuggestions();
    if (orders != null && orders.size() > 0) {
      TextView msgInfo = (TextView) netFragment.rootView.findViewById(R.id.textView_net_month_msg);
      msgInfo.setText("加流量");
      msgInfo.setBackgroundResource(R.drawable.orange);
      msgInfo.setOnClickListener(new NetAddMsgClickListener(this));
    }
    UsageStatistics total = netFragment.usageService.getMonthStatistics(netFragment.year, netFragment.month);
    double pastValue = 0;
    if (total != null) {
      // Past usage adds received, sent and extra bytes, formats the sum as megabytes with
      // DownloadUtils and parses it back to a double; with no statistics it stays 0.
      pastValue = Double.parseDouble(DownloadUtils.formatMegabytes(total.getReceivedBytes() + total.getSentBytes() + total.getExtraBytes()));
    }
    TextView averageInfo = (TextView) netFragment.rootView.findViewById(R.id.textView_net_month_average);
    double average = max / netFragment.dayCount;
    averageInfo.setText("建议日均: " + netFragment.decimalFormat.format(average) + "M");
    TextView useInfo = (TextView) netFragment.rootView.findViewById(R.id.textView_net_use_average);
    // Both daily averages divide by dayCount; for example, 300 used in a 30-day month reads about
    // 10.
    double useAverage = pastValue / netFragment.dayCount;
    useInfo.setText("已消耗流量日均约: " + netFragment.decimalFormat.format(useAverage) + "M");
    new MonthDataThread(this, max).start();
  }

}

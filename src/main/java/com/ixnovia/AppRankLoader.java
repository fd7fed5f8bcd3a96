/*
 * Background thread that fills the fragment's app list. It posts the waiting view, then builds or
 * reuses a JSON reply of recommended apps. It then posts AppListUpdater with the reply's "rows"
 * array, or AppListEmptyUpdater when there is no reply or it cannot be parsed. Every view change
 * goes through the fragment's handler rather than being made on this thread.
 */
package com.ixnovia;

import android.util.Log;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.TrafficComparator;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppRankLoader extends Thread {
  final NetReportFragment reportFragment;

  AppRankLoader(NetReportFragment reportFragment) {
    this.reportFragment = reportFragment;
  }

  @Override
  public void run() {
    reportFragment.handler.post(new AppListWaitingUpdater(this));
    // appsJson works as a cache: once it is set, later runs skip the service calls.
    if (reportFragment.appsJson == null) {
      // cachedList is filled only when it exists and is still empty, so a repeat run keeps its
      // titles. At most five titles are added, taken from the top of the TrafficComparator order.
      if (reportFragment.cachedList != null && reportFragment.cachedList.size() <= 0) {
        List<UsageStatistics> stats = reportFragment.usageService.getMonthlyAppTraffic(reportFragment.year, reportFragment.month);
        if (stats != null && stats.size() > 0) {
          Collections.sort(stats, new TrafficComparator());
          for (int i = 0; i < 5 && i < stats.size(); i++) {
            UsageStatistics statistics = stats.get(i);
            String title = statistics.getTitle();
            reportFragment.cachedList.add(title);
          }
        }
      }
      // A null reply leaves appsJson null, so the next run calls the helper again.
      reportFragment.appsJson = reportFragment.analysisHelper.getRecommendApps(reportFragment.cachedList);
    }
    if (reportFragment.appsJson != null) {
      try {
        JSONObject jObject = new JSONObject(reportFragment.appsJson);
        JSONArray rows = jObject.optJSONArray("rows");
        reportFragment.handler.post(new AppListUpdater(this, rows));
      } catch (JSONException e) {
        Log.d(reportFragment.className, "解析json数据出错", e);
        reportFragment.handler.post(new AppListEmptyUpdater(this));
      }
    } else {
      reportFragment.handler.post(new AppListEmptyUpdater(this));
    }
  }
}

/*
 * Background thread that builds the fragment's app traffic list for the month. It sorts the usage
 * records with TrafficComparator and turns each into a map holding a name, an icon when the
 * package is installed, and compact mobile and WLAN sizes. It then clears the loading flag and
 * posts AppUsageRefresher so showTopApps runs through the handler.
 */
package com.ixnovia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.TrafficComparator;
import com.ixrara.util.DownloadUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//应用流量排行
class AppUsageLoader2 extends Thread {
  final NetReportFragment reportFragment;

  AppUsageLoader2(NetReportFragment reportFragment) {
    this.reportFragment = reportFragment;
  }

  @Override
  public void run() {
    Context context = reportFragment.rootView.getContext();
    PackageManager pm = context.getPackageManager();
    List<UsageStatistics> usageList = reportFragment.usageService.getMonthlyAppTraffic(reportFragment.year, reportFragment.month);
    if (usageList != null && usageList.size() > 0) {
      // topApps is cleared only when new records exist; a null or empty result keeps the earlier
      // list, which is shown again.
      reportFragment.topApps.clear();
      Collections.sort(usageList, new TrafficComparator());
      for (UsageStatistics stat : usageList) {
        if ("com.ixrara.ixnovia".equals(stat.getTitle())) {
          continue;
        }

        Map<String, Object> infoMap = new HashMap<String, Object>();
        ApplicationInfo appInfo = null;
        try {
          // A title that is not an installed package throws NameNotFoundException, and the map
          // then holds the raw title as its name and no icon.
          appInfo = pm.getApplicationInfo(stat.getTitle(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        if (appInfo != null) {
          infoMap.put("icon", pm.getApplicationIcon(appInfo));
          infoMap.put("name", pm.getApplicationLabel(appInfo));
        } else {
          infoMap.put("name", stat.getTitle());
        }
        long traffic3g = stat.getReceivedBytes() + stat.getSentBytes();
        // WLAN traffic is the total sent plus total received minus the 3G sum; for example, 900 + 100 -
        // 400 gives 600.
        long trafficWlan = stat.getTotalSentBytes() + stat.getTotalReceivedBytes() - traffic3g;
        infoMap.put("val3g", DownloadUtils.formatFileSizeCompact(traffic3g));
        infoMap.put("valw", DownloadUtils.formatFileSizeCompact(trafficWlan));
        reportFragment.topApps.add(infoMap);
      }
    }
    // Both flags are set even when no record was loaded.
    reportFragment.loading = false;
    reportFragment.topLoaded = true;

    reportFragment.handler.post(new AppUsageRefresher(this));
  }


}

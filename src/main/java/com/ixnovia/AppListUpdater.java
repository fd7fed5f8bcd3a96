/*
 * Rebuilds the fragment's app list from the "rows" array that AppRankLoader parsed: one report
 * item per row with a divider view between items. Null or empty rows get the same fixed text view
 * as the empty updater.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

class AppListUpdater implements Runnable {
  final AppRankLoader loader;
  final JSONArray rows;

  AppListUpdater(AppRankLoader loader, JSONArray rows) {
    this.loader = loader;
    this.rows = rows;
  }

  @Override
  public void run() {
    LinearLayout appListLayout = (LinearLayout) loader.reportFragment.rootView.findViewById(R.id.linearLayout_net_lave_manager_list);
    appListLayout.removeAllViews();
    if (rows != null && rows.length() > 0) {
      int height = (int) loader.reportFragment.resources.getDimension(R.dimen.px174);
      int max = 0;

      for (int i = 0; i < rows.length(); i++) {
        JSONObject jRow = rows.optJSONObject(i);
        if (i == 0) {
          // max comes from the first row only and is passed to every item: remaining month traffic
          // times 1024 over that row's useNet, cut to an int; for example, 2.5 and 512 give 5. A
          // negative result becomes 0.
          max = (int) (loader.reportFragment.monthRemain * 1024 / jRow.optInt("useNet"));
          if (max <= 0) {
            max = 0;
          }
        }
        View item = loader.reportFragment.createReportItem(jRow, max, i, height);
        appListLayout.addView(item);

        if (i != rows.length() - 1) {
          item = View.inflate(loader.reportFragment.rootView.getContext(), R.layout.net_report_item2, null);
          appListLayout.addView(item);
        }

      }
    } else {
      View item = loader.reportFragment.createTariffView("暂无APP推荐");
      appListLayout.addView(item);
    }
  }
}

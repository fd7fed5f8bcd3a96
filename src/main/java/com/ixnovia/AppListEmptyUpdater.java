/*
 * Clears the fragment's app list and shows a single text view with a fixed message in its place;
 * AppRankLoader posts it when no recommendation reply can be shown.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class AppListEmptyUpdater implements Runnable {
  final AppRankLoader loader;

  AppListEmptyUpdater(AppRankLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
    LinearLayout appListLayout = (LinearLayout) loader.reportFragment.rootView.findViewById(R.id.linearLayout_net_lave_manager_list);
    appListLayout.removeAllViews();
    View item = loader.reportFragment.createTariffView("暂无APP推荐");
    appListLayout.addView(item);
  }
}

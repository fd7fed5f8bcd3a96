/*
 * Puts the app list into a loading state by replacing its contents with one view inflated from the
 * waiting layout; AppRankLoader posts it before any service call.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class AppListWaitingUpdater implements Runnable {
  final AppRankLoader loader;

  AppListWaitingUpdater(AppRankLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
    LinearLayout appListLayout = (LinearLayout) loader.reportFragment.rootView.findViewById(R.id.linearLayout_net_lave_manager_list);
    appListLayout.removeAllViews();
    View waitItem = View.inflate(loader.reportFragment.rootView.getContext(), R.layout.watting_item, null);
    appListLayout.addView(waitItem);
  }
}

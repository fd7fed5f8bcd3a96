/*
 * On click, reloads the WLAN page. It clears the cached reply, calls loadWlanList, asks the usage
 * service for package usage, and puts a waiting view in both the package and the list layout.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class WlanRefreshListener implements View.OnClickListener {
  final NetWlanFragment netFragment;
  final LinearLayout packLayout;
  final LinearLayout listLayout;

  WlanRefreshListener(NetWlanFragment netWlanFragment, LinearLayout packLayout, LinearLayout listLayout) {
    this.netFragment = netWlanFragment;
    this.packLayout = packLayout;
    this.listLayout = listLayout;
  }

  @Override
  public void onClick(View v) {
    // packagesJson is cleared before loadWlanList runs, so that load cannot reuse the old reply.
    netFragment.packagesJson = null;
    netFragment.loadWlanList();
    netFragment.usageService.queryPackageUsage(60000L, 60000L);
    packLayout.removeAllViews();
    View packItem = View.inflate(netFragment.rootView.getContext(), R.layout.watting_item, null);
    packLayout.addView(packItem);
    listLayout.removeAllViews();
    // A second view is inflated because an Android view can have only one parent.
    packItem = View.inflate(netFragment.rootView.getContext(), R.layout.watting_item, null);
    listLayout.addView(packItem);
  }
}

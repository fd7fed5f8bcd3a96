/*
 * On click, asks the usage service to query package usage again and shows a loading state. The
 * package layout gets the waiting view, and the remaining value and the monthly average read "--"
 * and "-".
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class NetPackClickListener implements View.OnClickListener {
  final NetFragment netFragment;
  final LinearLayout packLayout;

  NetPackClickListener(NetFragment netFragment, LinearLayout packLayout) {
    this.netFragment = netFragment;
    this.packLayout = packLayout;
  }

  @Override
  public void onClick(View v) {
    netFragment.usageService.queryPackageUsage(60000L, 300000L);
    packLayout.removeAllViews();
    View netItem = View.inflate(netFragment.rootView.getContext(), R.layout.watting_item, null);
    packLayout.addView(netItem);
    ((TextView) netFragment.rootView.findViewById(R.id.textView_net_lave)).setText("--");
    ((TextView) netFragment.rootView.findViewById(R.id.textView_net_month_average)).setText("-");
  }
}

/*
 * On click, creates NetFragment's report page the first time, keeps it in reportFragment for
 * reuse, and switches to it.
 */
package com.ixnovia;

import android.view.View;

class OpenReportListener implements View.OnClickListener {
  final NetFragment netFragment;

  OpenReportListener(NetFragment netFragment) {
    this.netFragment = netFragment;
  }

  @Override
  public void onClick(View v) {
    if (netFragment.reportFragment == null) {
      netFragment.reportFragment = new NetReportFragment();
    }
    netFragment.switchFragment(netFragment.reportFragment, false);
  }
}

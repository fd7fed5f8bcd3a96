/*
 * On click, creates the report fragment's add page the first time, keeps it in addFragment for
 * later clicks, and switches to it.
 */
package com.ixnovia;

import android.view.View;

class ReportAddListener implements View.OnClickListener {
  final NetReportFragment reportFragment;

  ReportAddListener(NetReportFragment reportFragment) {
    this.reportFragment = reportFragment;
  }

  @Override
  public void onClick(View v) {
    if (reportFragment.addFragment == null) {
      reportFragment.addFragment = new NetAddFragment();
    }
    reportFragment.switchFragment(reportFragment.addFragment, false);
  }
}

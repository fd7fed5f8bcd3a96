/*
 * On click, asks the report fragment to open the page named by NetReportFragment's simple class
 * name.
 */
package com.ixnovia;

import android.view.View;

class ReportSwitchListener implements View.OnClickListener {
  final NetReportFragment reportFragment;

  ReportSwitchListener(NetReportFragment reportFragment) {
    this.reportFragment = reportFragment;
  }

  @Override
  public void onClick(View v) {
    reportFragment.openPage(NetReportFragment.class.getSimpleName());
  }
}

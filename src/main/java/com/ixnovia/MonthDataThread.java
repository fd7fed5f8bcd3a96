/*
 * Loads the month's daily statistics off the calling thread, then posts MonthChartUpdater with
 * them and the usageValue that NetDataUpdater passed as its max.
 */
package com.ixnovia;

import android.util.SparseArray;

class MonthDataThread extends Thread {
  final NetDataUpdater updater;
  final double usageValue;

  MonthDataThread(NetDataUpdater updater, double usageValue) {
    this.updater = updater;
    this.usageValue = usageValue;
  }

  @Override
  public void run() {
    final SparseArray array = updater.netFragment.usageService.getDailyStatistics(updater.netFragment.year, updater.netFragment.month);
    updater.netFragment.handler.post(new MonthChartUpdater(this, array));
  }
}

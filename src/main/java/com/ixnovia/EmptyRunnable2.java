/*
 * A Runnable whose run does nothing; the stored fragment goes unused.
 */
package com.ixnovia;

class EmptyRunnable2 implements Runnable {
  final NetReportFragment reportFragment;

  EmptyRunnable2(NetReportFragment reportFragment) {
    this.reportFragment = reportFragment;
  }

  @Override
  public void run() {
  }
}

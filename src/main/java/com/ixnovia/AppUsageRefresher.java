/*
 * Posted by AppUsageLoader2 so showTopApps runs through the handler.
 */
package com.ixnovia;

class AppUsageRefresher implements Runnable {
  final AppUsageLoader2 loader;

  AppUsageRefresher(AppUsageLoader2 loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
    loader.reportFragment.showTopApps();
  }
}

/*
 * On click, creates the add page once, keeps it in addFragment so later clicks reuse it, and
 * switches to it.
 */
package com.ixnovia;

import android.view.View;

class NetAddClickListener implements View.OnClickListener {
  final NetDataUpdater updater;

  NetAddClickListener(NetDataUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void onClick(View v) {
    if (updater.netFragment.addFragment == null) {
      updater.netFragment.addFragment = new NetAddFragment();
    }
    updater.netFragment.switchFragment(updater.netFragment.addFragment, false);
  }
}

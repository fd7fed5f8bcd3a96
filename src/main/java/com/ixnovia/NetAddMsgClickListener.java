/*
 * Does the same as NetAddClickListener: on click it creates addFragment on first use, keeps it for
 * later clicks, and switches to it.
 */
package com.ixnovia;

import android.view.View;

class NetAddMsgClickListener implements View.OnClickListener {
  final NetDataUpdater updater;

  NetAddMsgClickListener(NetDataUpdater updater) {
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

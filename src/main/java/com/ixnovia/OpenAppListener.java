/*
 * On click, creates NetFragment's app page the first time, keeps it in appFragment for reuse, and
 * switches to it.
 */
package com.ixnovia;

import android.view.View;

class OpenAppListener implements View.OnClickListener {
  final NetFragment netFragment;

  OpenAppListener(NetFragment netFragment) {
    this.netFragment = netFragment;
  }

  @Override
  public void onClick(View v) {
    if (netFragment.appFragment == null) {
      netFragment.appFragment = new NetAppFragment();
    }
    netFragment.switchFragment(netFragment.appFragment, false);
  }
}

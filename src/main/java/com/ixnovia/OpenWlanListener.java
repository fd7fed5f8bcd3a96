/*
 * On click, creates NetFragment's WLAN page the first time, keeps it in wlanFragment for reuse,
 * and switches to it.
 */
package com.ixnovia;

import android.view.View;

class OpenWlanListener implements View.OnClickListener {
  final NetFragment netFragment;

  OpenWlanListener(NetFragment netFragment) {
    this.netFragment = netFragment;
  }

  @Override
  public void onClick(View v) {
    if (netFragment.wlanFragment == null) {
      netFragment.wlanFragment = new NetWlanFragment();
    }
    netFragment.switchFragment(netFragment.wlanFragment, false);
  }
}

/*
 * On click, creates NetFragment's days page the first time, keeps it in daysFragment for reuse,
 * and switches to it.
 */
package com.ixnovia;

import android.view.View;

class OpenDaysListener implements View.OnClickListener {
  final NetFragment netFragment;

  OpenDaysListener(NetFragment netFragment) {
    this.netFragment = netFragment;
  }

  @Override
  public void onClick(View v) {
    if (netFragment.daysFragment == null) {
      netFragment.daysFragment = new NetDaysFragment();
    }
    netFragment.switchFragment(netFragment.daysFragment, false);
  }
}

/*
 * On click, creates NetFragment's add page the first time, keeps it in addFragment for reuse, and
 * switches to it.
 */
package com.ixnovia;

import android.view.View;

class OpenAddListener implements View.OnClickListener {
  final NetFragment netFragment;

  OpenAddListener(NetFragment netFragment) {
    this.netFragment = netFragment;
  }

  @Override
  public void onClick(View v) {
    if (netFragment.addFragment == null) {
      netFragment.addFragment = new NetAddFragment();
    }
    netFragment.switchFragment(netFragment.addFragment, false);
  }
}

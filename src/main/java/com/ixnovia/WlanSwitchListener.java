/*
 * On click, asks the WLAN fragment to open the page named by NetWlanFragment's simple class name.
 */
package com.ixnovia;

import android.view.View;

class WlanSwitchListener implements View.OnClickListener {
  final NetWlanFragment wlanFragment;

  WlanSwitchListener(NetWlanFragment wlanFragment) {
    this.wlanFragment = wlanFragment;
  }

  @Override
  public void onClick(View v) {
    wlanFragment.openPage(NetWlanFragment.class.getSimpleName());
  }
}

/*
 * On click, asks NetFragment to open the page named by its own simple class name.
 */
package com.ixnovia;

import android.view.View;

class SwitchTabListener implements View.OnClickListener {
  final NetFragment netFragment;

  SwitchTabListener(NetFragment netFragment) {
    this.netFragment = netFragment;
  }

  @Override
  public void onClick(View v) {
    netFragment.openPage(NetFragment.class.getSimpleName());
  }
}

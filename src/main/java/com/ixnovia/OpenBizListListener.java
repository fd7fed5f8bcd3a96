/*
 * On click, creates BizFragment's list page the first time, keeps it in listFragment for reuse,
 * and switches to it.
 */
package com.ixnovia;

import android.view.View;

class OpenBizListListener implements View.OnClickListener {
  final BizFragment bizFragment;

  OpenBizListListener(BizFragment bizFragment) {
    this.bizFragment = bizFragment;
  }

  @Override
  public void onClick(View v) {
    if (bizFragment.listFragment == null) {
      bizFragment.listFragment = new BizListFragment();
    }
    bizFragment.switchFragment(bizFragment.listFragment, false);
  }
}

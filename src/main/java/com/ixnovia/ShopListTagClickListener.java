/*
 * Click handler that asks the list fragment to open the page keyed by MobileShopListFragment.TAG.
 */
package com.ixnovia;

import android.view.View;

class ShopListTagClickListener implements View.OnClickListener {
    final MobileShopListFragment fragment;

    ShopListTagClickListener(MobileShopListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.openPage(MobileShopListFragment.TAG);
    }
}

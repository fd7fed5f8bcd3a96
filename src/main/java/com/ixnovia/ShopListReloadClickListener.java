/*
 * Click handler that reloads the shop list from page 1, using the fragment's current page size and
 * sort type, without clearing items first.
 */
package com.ixnovia;

import android.view.View;

class ShopListReloadClickListener implements View.OnClickListener {
    final MobileShopListFragment fragment;

    ShopListReloadClickListener(MobileShopListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.loadItems(fragment.items, 1, fragment.pageSize, fragment.sortType);
    }
}

/*
 * Click handler for one brand entry that BrandLoader builds. It creates a MobileShopListFragment,
 * gives it the brand id as its data, and switches the loader's fragment to it.
 */
package com.ixnovia;

import android.view.View;

class BrandClickListener implements View.OnClickListener {

    final BrandLoader loader;
    final Integer id;

    BrandClickListener(BrandLoader loader, Integer id) {
        this.loader = loader;
        this.id = id;
    }


    @Override
    public void onClick(View view) {
        BaseFragment fragment = new MobileShopListFragment();
        fragment.setData(id);
        loader.fragment.switchFragment(fragment, false);
    }
}

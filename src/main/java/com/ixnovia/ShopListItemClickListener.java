/*
 * Item-click handler for the shop list. It reads the id from the map at the clicked position in
 * the fragment's items and opens a MobileDetailFragment for that id.
 */
package com.ixnovia;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class ShopListItemClickListener implements AdapterView.OnItemClickListener {
    final MobileShopListFragment fragment;

    ShopListItemClickListener(MobileShopListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // i is used directly as an index into items, so the list's rows must match items one to
        // one.
        Integer id = (Integer) ((Map) fragment.items.get(i)).get("id");
        BaseFragment fragment = new MobileDetailFragment();
        fragment.setPosition(id);
        this.fragment.switchFragment(fragment, false);
    }
}

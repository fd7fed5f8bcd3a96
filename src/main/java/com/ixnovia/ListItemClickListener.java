/*
 * Click handler for an item in brandList. It stores the item's id as the fragment's position and
 * switches to a MobileDetailFragment given that position. The fragment is reached through the
 * updater, its image thread and that thread's ItemListLoader.
 */
package com.ixnovia;

import android.view.View;

class ListItemClickListener implements View.OnClickListener {
    final ListItemViewUpdater updater;

    ListItemClickListener(ListItemViewUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onClick(View view) {
        updater.loader.loader.fragment.position = (Integer) updater.data.get("id");
        BaseFragment fragment = new MobileDetailFragment();
        fragment.setPosition(updater.loader.loader.fragment.position);
        updater.loader.loader.fragment.switchFragment(fragment, false);
    }
}

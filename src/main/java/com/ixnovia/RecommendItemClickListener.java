/*
 * Click handler for a recommended item. It stores the item's id as the fragment's position and
 * switches to a MobileDetailFragment given that position. The fragment is reached through
 * ImageLoadThread4 and that thread's PriceItemLoader.
 */
package com.ixnovia;

import android.view.View;

import java.util.Map;

class RecommendItemClickListener implements View.OnClickListener {
    final ImageLoadThread4 loader;
    final Map data;

    RecommendItemClickListener(ImageLoadThread4 loader, Map data) {
        this.loader = loader;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        loader.loader.fragment.position = (Integer) data.get("id");
        BaseFragment fragment = new MobileDetailFragment();
        fragment.setPosition(loader.loader.fragment.position);
        loader.loader.fragment.switchFragment(fragment, false);
    }
}

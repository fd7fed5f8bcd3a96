/*
 * Reloads the area traffic page by asking the held fragment to open the page registered under
 * AreaTrafficFragment.TAG.
 */
package com.ixnovia;

import android.view.View;

class AreaTrafficLoadClickListener implements View.OnClickListener {

    final AreaTrafficFragment fragment;

    AreaTrafficLoadClickListener(AreaTrafficFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // 刷新
        fragment.openPage(AreaTrafficFragment.TAG);
    }
}

/*
 * Runnable that writes the given number, as decimal text, into the biz_size TextView inside the
 * fragment's recommendView.
 */
package com.ixnovia;

import android.widget.TextView;

class BizSizeTask implements Runnable {
    final MobileShopFragment fragment;
    final int size;

    BizSizeTask(MobileShopFragment fragment, int size) {
        this.fragment = fragment;
        this.size = size;
    }

    @Override
    public void run() {
        ((TextView) fragment.recommendView.findViewById(R.id.biz_size)).setText(String.valueOf(size));
    }
}

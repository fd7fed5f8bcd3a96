/*
 * Shows a waiting row, then lists the cancelled businesses from getCancelledBizs(4) if there are
 * any. If that list is null or empty, it hands over to the fragment's loadPackData instead.
 */
package com.ixnovia;

import java.util.List;

class TipPackLoadThread extends Thread {
    final CallTipPackFragment fragment;

    TipPackLoadThread(CallTipPackFragment catippackfragment) {
        fragment = catippackfragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        fragment.handler.post(new TipPackWaitingUpdater(this));
        List list = fragment.bizManager.getCancelledBizs(4);
        if (list != null && list.size() > 0) {
            fragment.handler.post(new TipPackItemsUpdater(this,
                    list));
        } else {
            fragment.loadPackData();
        }
    }
}

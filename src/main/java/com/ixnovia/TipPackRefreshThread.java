/*
 * Refresh counterpart of TipPackLoadThread, started by TipPackRefreshClickListener. It posts a
 * waiting row and shows the cancelled businesses when getCancelledBizs(4) returns any. Otherwise
 * it calls the fragment's loadPackData.
 */
package com.ixnovia;

import java.util.List;

class TipPackRefreshThread extends Thread {
    final TipPackRefreshClickListener listener;

    TipPackRefreshThread(TipPackRefreshClickListener clickListener) {
        listener = clickListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        listener.fragment.handler
                .post(new TipPackRefreshWaitingUpdater(this));
        List list = listener.fragment.bizManager.getCancelledBizs(4);
        if (list != null && list.size() > 0) {
            listener.fragment.handler
                    .post(new TipPackRefreshItemsUpdater(this,
                            list));
        } else {
            listener.fragment.loadPackData();
        }
    }
}

package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Calls openBiz off the caller's thread. The duration holds the bpId when LnRequestThread set it.
 */
class OpenBizThread extends Thread {
    final LnSmsChecker checker;
    final ContactInfo info;
    final int filter;

    OpenBizThread(LnSmsChecker checker, ContactInfo info, int filter) {
        this.checker = checker;
        this.info = info;
        this.filter = filter;
    }

    @Override
    public void run() {
        checker.apiClient.updateOrderStatus(info.getDuration(), filter);
    }
}

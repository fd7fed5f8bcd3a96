/*
 * Background thread that sends a given status for a business through updateOrderStatus. It uses
 * the business's duration, which OpenBusinessThread3 sets from the server's bpId, as the first
 * argument.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

class SendStatusThread extends Thread {
    final ContactInfo business;
    final HnSmsChecker manager;
    final int status;

    SendStatusThread(HnSmsChecker hnSmsChecker, ContactInfo contactInfo, int i) {
        this.manager = hnSmsChecker;
        this.business = contactInfo;
        this.status = i;
    }

    @Override
    public void run() {
        this.manager.apiClient.updateOrderStatus(this.business.getDuration(), this.status);
    }
}

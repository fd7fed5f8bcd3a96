/*
 * Background thread that sends one order-status update through the checker's API client, using the
 * business's duration value and a status type chosen by the caller, so the caller does not block.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.model.ContactInfo;

class BusinessSubmitThread2 extends Thread {

    final BaseSmsChecker manager;
    final ContactInfo business;
    final int type;

    BusinessSubmitThread2(BaseSmsChecker shanghaiSmsChecker, ContactInfo contactInfo, int que) {
        manager = shanghaiSmsChecker;
        this.business = contactInfo;
        type = que;
    }

    @Override
    public void run() {
        manager.apiClient.updateOrderStatus(business.getDuration(), type);
    }
}

/*
 * Timer task that gives up on a HanSmsChecker business order once its time runs out. It drops the
 * order's pending entries and marks a stored order (positive rank) with status 4. When the order
 * also has a positive server id, it reports that status on a new thread. It then tells every
 * result listener the order failed. The message builder is read only when the task fires, so
 * anything appended to it before then is included.
 */
package com.ixrara.ixnovia.bill;

import java.util.Iterator;
import java.util.TimerTask;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

class BusinessTimeoutAltTask extends TimerTask {
    final HanSmsChecker controller;
    final String businessKey;
    final ContactInfo business;
    final StringBuilder messageBuilder;

    BusinessTimeoutAltTask(HanSmsChecker controller, String businessKey, ContactInfo business, StringBuilder messageBuilder) {
        this.controller = controller;
        this.businessKey = businessKey;
        this.business = business;
        this.messageBuilder = messageBuilder;
    }

    @Override
    public void run() {
        controller.pendingOrderTimes.remove(businessKey);
        // Clears every pending number entry, not only this order's.
        controller.pendingNumberTimes.clear();
        controller.openingBizs.remove(this.business);
        if (this.business.getRank() > 0) {
            controller.dataStore.updateBusinessStatus(this.business.getRank(), 4);
            // The open-business threads store the returned bpId in the duration field, -1 when
            // absent, so only orders with a real server id are reported.
            if (this.business.getDuration() > 0) {
                new ReportTimeoutAltThread(this).start();

            }

        }
        if (controller.resultListeners != null && controller.resultListeners.size() > 0) {
            Iterator<ResultListener> it = controller.resultListeners.iterator();
            while (it.hasNext()) {
                (it.next()).onOrderResult(this.business, "办理业务超时", messageBuilder.toString(), false);
            }

        }

    }
}

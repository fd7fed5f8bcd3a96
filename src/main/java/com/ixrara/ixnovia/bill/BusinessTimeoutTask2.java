/*
 * Timer task that ends a GzTrafficSmsChecker business order when its time runs out. It drops the
 * order's exit time, every sender key and its entry in bizTasks. It then sets the stored status to
 * 4 for orders with a positive rank. If OpenBusinessAltThread saved a positive bpId into the
 * duration, ReportTimeoutThread sends status 4 to the server. Each result listener is finally told
 * the order failed, along with the text collected so far in the message builder.
 */
package com.ixrara.ixnovia.bill;

import java.util.Iterator;
import java.util.TimerTask;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

class BusinessTimeoutTask2 extends TimerTask {
    final GzTrafficSmsChecker controller;
    final String businessKey;
    final ContactInfo business;
    final StringBuilder messageBuilder;

    BusinessTimeoutTask2(GzTrafficSmsChecker controller, String businessKey, ContactInfo business, StringBuilder messageBuilder) {
        this.controller = controller;
        this.businessKey = businessKey;
        this.business = business;
        this.messageBuilder = messageBuilder;
    }

    @Override
    public void run() {
        controller.bizExitTimes.remove(businessKey);
        // Unlike the single-key removal above, this empties all sender keys.
        controller.bizSenderKeys.clear();
        controller.bizTasks.remove(this.business);
        if (this.business.getRank() > 0) {
            controller.dataStore.updateBusinessStatus(this.business.getRank(), 4);
            if (this.business.getDuration() > 0) {
                new ReportTimeoutThread(this).start();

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

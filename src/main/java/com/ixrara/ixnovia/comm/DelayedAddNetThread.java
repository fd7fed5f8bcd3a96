/*
 * Runs after a successful order: it waits 30 seconds, asks checkSms to reload the business list,
 * then reports an add-on event when the ordered item's title contains either of two package
 * keywords.
 */
package com.ixrara.ixnovia.comm;

import com.ixrara.ixnovia.model.ContactInfo;

class DelayedAddNetThread extends Thread {
	final ServiceCallback parent;
	final ContactInfo biz;

	DelayedAddNetThread(ServiceCallback parent, ContactInfo biz) {
		this.parent = parent;
		this.biz = biz;
	}

	@Override
	public void run() {
		try {
			// An interrupt only cuts the wait short; the query still runs.
			Thread.sleep(30000L);
		} catch (InterruptedException e) {
		}
		parent.service.checkSms.queryBizList(10000L, 600000L);
		if (biz != null) {
			// biz.getTitle() must not be null here, or this throws.
			if (biz.getTitle().indexOf("叠加包") != -1 || biz.getTitle().indexOf("加油包") != -1) {
				parent.service.reportEvent("IxnoViaService_addNet");
			}
		}
	}
}

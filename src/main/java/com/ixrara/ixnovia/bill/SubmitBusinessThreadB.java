/*
 * Hunan counterpart of the status sender: run posts the business's duration value as the order id,
 * together with the given status code, to the API client.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

//业务办理线程
class SubmitBusinessThreadB extends Thread {
	/** 上层业务类 */
	final HunanBusinessChecker manager;
	/** 业务办理信息 */
	final ContactInfo business;
	/** 状态值 */
	final int sequence;
	
	SubmitBusinessThreadB(HunanBusinessChecker mgr, ContactInfo biz, int id) {
		manager = mgr;
		business = biz;
		sequence = id;
	}
	
	//线程执行的方法
	@Override
	public void run() {
		manager.apiClient.updateOrderStatus(business.getDuration(), sequence);
	}
}

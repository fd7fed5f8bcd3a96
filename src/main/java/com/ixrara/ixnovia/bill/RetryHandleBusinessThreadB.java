/*
 * Thread started by the Hunan timeout task to push status 4 for the order's bpId to the server.
 */
package com.ixrara.ixnovia.bill;

//重新发送办理状态的线程
class RetryHandleBusinessThreadB extends Thread {
	/** 上层超时任务 */
	final HandleBusinessTimeoutTaskB task;
	
	RetryHandleBusinessThreadB(HandleBusinessTimeoutTaskB job) {
		task = job;
	}
	
	//线程执行的方法
	@Override
	public void run() {
		task.manager.apiClient.updateOrderStatus(task.business.getDuration(), 4);
	}
}

package com.ixrara.ixnovia.bill;

import android.util.Log;

import java.util.TimerTask;

class ClearQueueTask2 extends TimerTask {

	final ShanghaiSmsChecker manager;

	ClearQueueTask2(ShanghaiSmsChecker manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		Log.d("CheckSmsShImpl","-------取消查询指令队列中的在用业务查询指令---------");
		// Drops the queued query under key 5, then dispatches whatever is still queued.
		manager.pendingQueryMap.remove(Integer.valueOf(5));
		manager.dispatchPendingQueries();
	}

}

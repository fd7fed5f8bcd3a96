package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * 处理业务超时。
 *
 */
class HandleBusinessTimeoutTask3 extends TimerTask {
	final YunnanBizChecker manager;
	final String taskId;
	final ContactInfo task;
	final StringBuilder broadText;

	HandleBusinessTimeoutTask3(YunnanBizChecker manager, String taskId,
			ContactInfo task, StringBuilder broadText) {
		this.manager = manager;
		this.taskId = taskId;
		this.task = task;
		this.broadText = broadText;
	}

	@Override
	public void run() {
		manager.bizTaskTimes.remove(taskId);
		manager.handlingBizs.remove(task);
		manager.bizSenderKeys.remove(task.getDescription());
		manager.bizSenderKeys.remove(task.getWebsite());
		// The state update needs a positive rank, and the notify thread also needs a positive
		// duration.
		if(task.getRank() > 0) {
			// 更新处理状态
			manager.dataStore.updateBusinessStatus(task.getRank(), 4);
			if(task.getDuration() > 0) {
				new HandleBusinessNotifyThread(this).start();
			}
		}
		if(manager.resultListeners != null && manager.resultListeners.size() > 0) {
			for(ResultListener listener : manager.resultListeners) {
				// broadText is read when the timer fires, so text appended after scheduling is
				// included.
				listener.onOrderResult(task, "办理业务超时", broadText.toString(), false);
			}
		}
	}
}

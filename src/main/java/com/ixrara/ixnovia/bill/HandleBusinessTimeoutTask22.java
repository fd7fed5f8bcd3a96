package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * 处理业务超时。
 *
 */
class HandleBusinessTimeoutTask22 extends TimerTask {
	final CheckSmsZjImpl manager;
	final String taskId;
	final ContactInfo task;
	final StringBuilder broadText;

	HandleBusinessTimeoutTask22(CheckSmsZjImpl manager, String taskId,
			ContactInfo task, StringBuilder broadText) {
		this.manager = manager;
		this.taskId = taskId;
		this.task = task;
		this.broadText = broadText;
	}

	@Override
	public void run() {
		// There is no token check: whenever this fires, the task leaves both collections and
		// listeners get a failed result.
		manager.handlingTimes.remove(taskId);
		manager.handlingNumbers.remove(task.getDescription());
		manager.handlingNumbers.remove(task.getWebsite());
		manager.handlingTasks.remove(task);
		// The state update needs a positive rank, and the notify thread also needs a positive
		// duration.
		if(task.getRank() > 0) {
			// 更新处理状态
			manager.dataStore.updateBusinessStatus(task.getRank(), 4);
			if(task.getDuration() > 0) {
				new HandleBusinessNotifyThread2(this).start();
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

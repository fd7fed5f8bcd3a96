package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of the second step of an unsubscribe on CheckSmsCqImpl, the index sent back from the
 * business list. It acts only while the stored time still equals expectedToken: the listeners are
 * told, the first request leaves the unsubscribe queue and the check is recorded as timed out.
 */
class CancelBusinessTimeout extends SyncTimeoutTask {

	final CheckSmsCqImpl manager;
	final String bizName;

	CancelBusinessTimeout(CheckSmsCqImpl manager, int type, String bizName) {
		super(manager, type);
		this.manager = manager;
		this.bizName = bizName;
	}

	@Override
	public void run() {
		long current = manager.checkStartTimes.get(checkType, -1L);
		if (current != -1L && current == expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName
					+ " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.cancelExitTimes.remove(bizName);
			// Drops the head of the queue; the size check keeps remove(0) off an empty list.
			if (manager.cancelTasks.size() > 0) {
				manager.cancelTasks.remove(0);
			}
			manager.removeTask(expectedToken, -2);
		}
	}
}

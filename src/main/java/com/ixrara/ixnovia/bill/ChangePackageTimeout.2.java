/*
 * Handles a package change that timed out. It acts only if the request it was scheduled for is
 * still pending. In that case it tells the callbacks with the package title and drops the pending
 * token and payload. It also forgets the title's start time and the record's task, and stores
 * status -2 for the record.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePackageTimeout extends SyncTimeoutTask {
    private final CheckSmsXjImpl manager;
    private RecordInfo record;

    ChangePackageTimeout(CheckSmsXjImpl host, int tk, RecordInfo rec) {
        super(host, tk);
        this.manager = host;
        this.record = rec;
    }

    @Override
    public void run() {
        long pendingToken = manager.checkStartTimes.get(checkType, -1L);
        // A missing entry (-1) or a token different from expectedToken means the request already
        // finished or was replaced, so nothing happens. For example, pending 1000 against expected
        // 900 returns here.
        if (pendingToken == -1 || pendingToken != expectedToken) return;

        manager.notifyCallbacks(checkType,
                "更换资费套餐超时,更换资费套餐：" + record.getTitle() + " 超时，请您稍后再试!");
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.packageTimes.remove(record.getTitle());
        manager.packageTasks.remove(record);
        manager.dataStore.updatePackageChangeStatus(record.getRecordId(), -2);
    }
}

package com.ixrara.ixnovia.bill;

import android.util.Log;

import java.util.TimerTask;

/**
 * 短信体检超时的定时任务
 */
class SmsCheckTimerTask extends TimerTask {

    final LnSmsChecker checker;
    final int taskId;

    SmsCheckTimerTask(LnSmsChecker checker, int taskId) {
        this.checker = checker;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        Log.d("CheckSmsLnImpl", "-------执行任务---------");
        long current = checker.checkStartTimes.get(5, -1L);
        checker.removeTask(current, taskId);
        checker.checkStartTimes.delete(5);
        checker.pendingBizBody = null;
        // While optimising, the sequence continues with step 5 even after this timeout.
        if (checker.optimizing) {
            checker.runOptimizeStep(5);
        }
    }
}

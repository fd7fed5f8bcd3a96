/*
 * Background thread that parses a free-resource SMS for HnSmsChecker and records the outcome. It
 * builds a key from smsKey, asks the parser for JSON and calls removeTask with the start time and
 * id. Parsed JSON is saved as a notice, applied with the current date and clears check type 4.
 * Unparsed content is saved as a notice under the raw key.
 */
package com.ixrara.ixnovia.bill;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

class SyncPackageThread extends Thread {
    final HnSmsChecker manager;
    final String smsKey;
    final long startTime;
    final int syncId;
    final int year;
    final int month;
    final int day;

    SyncPackageThread(HnSmsChecker hnSmsChecker, String str, long j, int id, int year, int month, int day) {
        this.manager = hnSmsChecker;
        this.smsKey = str;
        this.startTime = j;
        this.syncId = id;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void run() {
        try {
            String smsCode = "sms_content" + this.smsKey;
            JSONObject json = this.manager.parser.parseFreeResource(smsCode);
            // removeTask runs before the result is inspected, so it happens whether parsing yields
            // JSON or null.
            this.manager.removeTask(this.startTime, this.syncId);
            if (json != null) {
                Log.e("json", json.toString());
                this.manager.dataStore.saveNotice(this.manager.iccid, this.manager.imsi, this.manager.deviceId, "hn", this.year, this.month, this.day, 4, "wap_json" + json);
                // After the resources are applied, entry 4 is deleted. The next check runs only if
                // an optimize pass is still active.
                this.manager.processFreeResources(json, new Date());
                this.manager.checkStartTimes.delete(4);
                // checkNext runs only during an optimize pass, which BodyCheckTimeoutTask
                // can switch off.
                if (this.manager.optimizing) {
                    this.manager.checkNext(4);
                    return;
                }
                return;
            }
            this.manager.dataStore.saveNotice(this.manager.iccid, this.manager.imsi, this.manager.deviceId, "hn", this.year, this.month, this.day, 4, smsCode);
        } catch (Exception e) {
            // Any exception clears check 4, removes the task and reports a sync failure to the
            // callbacks for check 4.
            this.manager.checkStartTimes.delete(4);
            this.manager.removeTask(this.startTime, this.syncId);
            this.manager.notifyCallbacks(4, "同步套餐资源失败,请稍后再试!");
        }
    }
}

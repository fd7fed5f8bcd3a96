package com.ixrara.ixnovia.bill;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Reads the month bill SMS (its linked detail page is loaded by the parser), records it and hands
 * it on: the bill items answer the bill query (typeMonthBill), the balance the balance query
 * (typeMonthBillAlt), whichever of the two is pending. The calendar of the reply is not needed:
 * day, year and month are passed apart.
 */
class SmsContentSyncThread extends Thread {
	final HnSmsChecker manager;
	final String smsBody;
	final long billToken;
	final int smsType;
	final long balanceToken;
	final int day;
	final int year;
	final int month;

	SmsContentSyncThread(HnSmsChecker manager, String smsBody, long billToken, int smsType, long balanceToken,
			int day, Calendar calendar, int year, int month) {
		this.manager = manager;
		this.smsBody = smsBody;
		this.billToken = billToken;
		this.smsType = smsType;
		this.balanceToken = balanceToken;
		this.day = day;
		this.year = year;
		this.month = month;
	}

	@Override
	public void run() {
		try {
			JSONObject json = manager.parser.parseBill("sms_content" + smsBody);
			if (billToken != -1L) {
				manager.removeTask(billToken, smsType);
			}
			if (balanceToken != -1L) {
				manager.removeTask(balanceToken, smsType);
			}
			if (json == null) {
				return;
			}
			if (billToken != -1L) {
				manager.dataStore.saveNotice(manager.iccid, manager.imsi, manager.deviceId, "hn", year, month, day,
						manager.typeMonthBill, "wap_json" + json);
				manager.checkStartTimes.delete(manager.typeMonthBill);
				manager.processBillItems(json, new Date());
			}
			if (balanceToken != -1L) {
				manager.dataStore.saveNotice(manager.iccid, manager.imsi, manager.deviceId, "hn", year, month, day,
						manager.typeMonthBillAlt, "wap_json" + json);
				manager.checkStartTimes.delete(manager.typeMonthBillAlt);
				manager.processBalance(json, new Date());
			}
			if (billToken != -1L && manager.optimizing) {
				manager.checkNext(manager.typeMonthBill);
			}
		} catch (Exception e) {
			manager.checkStartTimes.delete(manager.typeMonthBill);
			manager.checkStartTimes.delete(manager.typeMonthBillAlt);
			manager.reportError(e, manager.typeMonthBill, billToken, System.currentTimeMillis(), smsBody);
		}
	}
}

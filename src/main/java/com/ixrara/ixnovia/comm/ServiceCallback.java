/*
 * Turns results of carrier queries and SMS business operations into per-SIM preference values, tip
 * dialogs and follow-up queries. Each preference key ends with service.imsi, so values for
 * different SIMs stay apart. After an order, a cancellation, a points exchange or a tariff change,
 * a tip is shown through service.showTip. When checkNumber is true, the related data is queried
 * again, either at once through checkSms or after a 30-second delay on a background thread.
 */
package com.ixrara.ixnovia.comm;

import android.content.SharedPreferences;
import android.os.Build;

import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.SystemInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 异步回调
 */
class ServiceCallback extends NoOpResultListener {
	final IxnoViaService service;

	ServiceCallback(IxnoViaService service) {
		this.service = service;
	}

	@Override
	public void onNetUsageUpdated(double balance, double available, List items, Date date) {
		SharedPreferences.Editor editor = service.prefs.edit();
		// Only the available amount is kept, as a decimal string such as "12.5".
		editor.putString("setting_balance_" + service.imsi, Double.toString(available));
		editor.commit();
	}

	@Override
	public void onAccountUpdated(double available, List items, Date date) {
		SharedPreferences.Editor editor = service.prefs.edit();
		editor.putString("setting_total_" + service.imsi, Double.toString(available));
		editor.commit();
	}

	@Override
	public void onCallUsageUpdated(int total, int used, List details, Date date, List packages, List dayPackages) {
		SharedPreferences.Editor editor = service.prefs.edit();
		editor.putInt("setting_biz_total_" + service.imsi, total);
		editor.commit();
	}

	@Override
	public void onBalanceUpdated(int warning, String msg) {
		// Codes 5 and 7 show a tip only when the message reports an unsuccessful unsubscription;
		// codes 8 and 10 always show their timeout tips; any other code does nothing.
		switch (warning) {
		case 5:
		case 7:
			if (msg != null && msg.indexOf("退订不成功") != -1) {
				service.showTip("退订业务失败", msg, false, null, null);
			}
			break;
		case 8:
			service.showTip("兑换积分礼品超时", msg, false, null, null);
			break;
		case 10:
			service.showTip("更换资费超时", msg, false, null, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancelResult(ContactInfo biz, String msg, String msg2, boolean checkNumber) {
		if (checkNumber) {
			new DelayedRefreshThread(this).start();
		}
		// biz must not be null, since its title is read whether or not checkNumber is set.
		service.showTip(msg, msg2, checkNumber, "ExitBiz", biz.getTitle());
	}

	@Override
	public void onSmsRecordsLoaded(String bizType, String imsi, List list) {
		// A null or empty record list saves nothing.
		if (list != null && list.size() > 0) {
			String release = android.os.Build.VERSION.RELEASE;
			service.dataStore.saveBizReport(bizType, imsi, service.imsi, service.checkSms.getProvinceCode(), SystemInfo.getAppVersion(service.context), release, list);
		}
	}

	@Override
	public void onSmsConfirmed(String msg, String msg2, boolean checkNumber) {
		String category = null;
		// Points are queried again and the exchange category looked up only when checkNumber is
		// true; otherwise the tip gets a null category.
		if (checkNumber) {
			service.checkSms.queryIntegral(10000L, 600000L);
			category = service.dataStore.getExchangeCategory(service.imsi);
		}
		service.showTip(msg, msg2, checkNumber, "ExchangeIntegral", category);
	}

	@Override
	public void onIntegralUpdated(Map items, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		// year and month are taken before cal is moved back below. Calendar.MONTH is 0-based, so
		// the fourth month is 3.
		int month = cal.get(Calendar.MONTH);
		String lastFree = service.prefs.getString("setting_check_free" + service.imsi, null);
		// The baseline under "setting_check_free" is written once per IMSI, and only when last
		// month has no received-byte statistics.
		if (lastFree == null) {
			cal.add(Calendar.MONTH, -1);
			UsageStatistics us = service.checkSms.getMonthStatistics(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), true);
			if (us == null || us.getReceivedBytes() == 0) {
				long network = 0;
				StatisticsItem netItem = (StatisticsItem)items.get("net");
				if (netItem != null) {
					// The used value is scaled by 1024*1024, so 1.5 becomes 1572864.
					network = (long)(1024 * 1024 * netItem.getUsed().doubleValue());
					service.lastMonth = month;
					service.lastCallBonus = network;
				}
				int sms = 0;
				StatisticsItem smsItem = (StatisticsItem)items.get("sms");
				if (smsItem != null) {
					sms = smsItem.getUsed().intValue();
					service.smsCount += sms;
				}
				long call = 0;
				StatisticsItem callItem = (StatisticsItem)items.get("call");
				if (callItem != null) {
					// The call value is multiplied by 60, so 12 becomes 720.
					call = 60 * callItem.getUsed().longValue();
					service.callDuration += call;
				}
				StringBuilder buf = new StringBuilder();
				// Written as year and month with no separator, then a colon, then net,sms,call;
				// for example the values above with 5 messages end in ":1572864,5,720".
				buf.append(year).append(month);
				buf.append(':').append(network).append(',').append(sms).append(',').append(call);
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putString("setting_check_free" + service.imsi, buf.toString());
				editor.commit();
			}
		}
		Calendar now = Calendar.getInstance();
		// cal was moved back a month above, so it is reset to date before its age is measured.
		cal.setTime(date);
		long last = cal.getTimeInMillis();
		// Only results dated less than 5 seconds before now, or later, update the current-month
		// snapshot.
		if (now.getTimeInMillis() - last < 5000L) {
			long network = 0;
			long netAmount = 0;
			StatisticsItem netItem = (StatisticsItem)items.get("net");
			if (netItem != null) {
				netAmount = (long)(1024 * 1024 * netItem.getUsed().doubleValue());
				UsageStatistics us = service.checkSms.getMonthStatistics(year, month, false);
				network = netAmount;
				if (us != null) {
					// The carrier figure minus this month's locally counted received, sent and
					// extra bytes; for example, 1572864 reported and 1000000 counted give 572864.
					network = network - us.getReceivedBytes() - us.getSentBytes() - us.getExtraBytes();
				}
			}
			int sms = 0;
			StatisticsItem smsItem = (StatisticsItem)items.get("sms");
			if (smsItem != null) {
				int smsUsed = smsItem.getUsed().intValue();
				int smsAmount = service.checkSms.countUsage(4, year, month, 0, false);
				// Here the order is reversed, the local count minus the carrier's used count; for
				// example, 10 counted and 4 used give 6.
				sms = smsAmount - smsUsed;
			}
			long call = 0;
			StatisticsItem callItem = (StatisticsItem)items.get("call");
			if (callItem != null) {
				long callUsed = 60 * callItem.getUsed().longValue();
				long callAmount = service.checkSms.sumUsage(2, -1, 0, false);
				// As for messages, the local sum minus 60 times the carrier's used value.
				call = callAmount - callUsed;
			}
			StringBuilder buf = new StringBuilder();
			buf.append(year).append(month);
			buf.append(':').append(network).append(',').append(sms).append(',').append(call);
			SharedPreferences.Editor editor = service.prefs.edit();
			editor.putString("setting_check_curfree" + service.imsi, buf.toString());
			editor.commit();
		}
		try {
			StatisticsItem net = (StatisticsItem)items.get("net");
			if (net != null) {
				JSONObject json1 = new JSONObject();
				// The net total is used plus remaining, while the call and message totals come
				// from getTotal; each is stored as JSON with "total" and "use".
				json1.put("total", net.getUsed().doubleValue() + net.getRemaining().doubleValue());
				json1.put("use", net.getUsed().doubleValue());
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putString("setting_net_free_map_" + service.imsi, json1.toString());
				editor.commit();
			}
			StatisticsItem call = (StatisticsItem)items.get("call");
			if (call != null) {
				JSONObject json2 = new JSONObject();
				json2.put("total", call.getTotal().intValue());
				json2.put("use", call.getUsed().intValue());
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putString("setting_call_free_map_" + service.imsi, json2.toString());
				editor.commit();
			}
			StatisticsItem sms = (StatisticsItem)items.get("sms");
			if (sms != null) {
				JSONObject json = new JSONObject();
				json.put("total", sms.getTotal().intValue());
				json.put("use", sms.getUsed().intValue());
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putString("setting_sms_free_map_" + service.imsi, json.toString());
				editor.commit();
			}
		} catch (Exception e) {
			// Any exception here only prints a stack trace; maps written before it stay saved.
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageCountUpdated(int integral) {
		SharedPreferences.Editor editor = service.prefs.edit();
		editor.putInt("setting_integral_" + service.imsi, integral);
		editor.commit();
	}

	@Override
	public void onOrderResult(ContactInfo biz, String msg, String msg2, boolean checkNumber) {
		if (checkNumber) {
			// Works like a cancellation, but the delayed thread also reports an event for add-on
			// package titles.
			new DelayedAddNetThread(this, biz).start();
		}
		service.showTip(msg, msg2, checkNumber, "DealBiz", biz.getTitle());
	}

	@Override
	public void onSmsSent(String msg, String msg2, boolean checkNumber) {
		String category = null;
		if (checkNumber) {
			// Base info is queried again and the tariff category looked up only when checkNumber
			// is true.
			service.checkSms.queryBaseInfo(10000L, 600000L);
			category = service.dataStore.getTariffCategory(service.imsi);
		}
		service.showTip(msg, msg2, checkNumber, "ChangeTariff", category);
	}
}

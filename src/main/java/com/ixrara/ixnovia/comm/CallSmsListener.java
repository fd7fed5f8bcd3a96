/*
 * Records each finished call or SMS through the service's data store, then refreshes the usage
 * totals shown in the foreground notification and float window. For outgoing calls (type 2) it
 * also reads a cached recommendation list and picks the row that matches the user's province and
 * city. When the call and recent stats for that number pass the row's thresholds, it shows the
 * recommendation, at most recNum times per 24-hour window; per-IMSI time and count preferences
 * track that window. For sent SMS it compares daily and monthly counts with user-set warning
 * limits. If no list is cached yet, it starts a BizRecommendFetcher and skips the check for this
 * call.
 */
package com.ixrara.ixnovia.comm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixnovia.BullActivity;
import com.ixrara.ixnovia.widget.CallStatListener;
import com.ixrara.ixnovia.widget.PhoneCityLookup;
import com.ixrara.ixnovia.widget.SystemInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话和短信监听,保存记录并产生提醒
 */
class CallSmsListener implements CallStatListener {

	final IxnoViaService service;

	CallSmsListener(IxnoViaService ixnoViaService) {
		service = ixnoViaService;
	}

	@Override
	public void onCallRecorded(String callNumber, long duration, int type,
			long date) {
		// packageId is the city id of the other party's number; together with the user's own city
		// id and province code it goes to getNumberType, whose result is stored as the record's
		// tariff.
		int packageId = PhoneCityLookup.getCityId(callNumber, service.context);
		int cityId = service.prefs.getInt("setting_city_id_"
				+ service.imsi, 0);
		String pcode = service.prefs.getString("setting_city_code_"
				+ service.imsi, null);
		int tariff = service.checkSms.getNumberType(packageId, callNumber, cityId, pcode);
		// Type 1 saves record kind 1; type 2 saves kind 2, then recomputes the call total and
		// refreshes the display. Any other type saves nothing but still reaches the recommendation
		// check below.
		if (type == 1) {
			service.dataStore.saveRecord(service.iccid, service.imsi, service.deviceId,
					1, tariff, callNumber, duration,
					date);
		} else if (type == 2) {
			service.dataStore.saveRecord(service.iccid, service.imsi, service.deviceId,
					2, tariff, callNumber, duration,
					date);
			// The new total replaces service.callDuration, which the notification and the float
			// window read right after.
			service.callDuration = service.checkSms.sumUsage(
					2,
					-1, 0, true);
			if (service.prefs
					.getBoolean("setting_notification", true)) {
				service.updateForegroundNotification(true);
			}
			service.floatWindow.updateStats(service.netUsage, service.callDuration,
					service.smsCount);
		}

		// 检查是否需要提醒
		String bizStr = service.prefs.getString(
				"setting_biz_recommend", null);
		// With nothing cached, the fetch runs in the background and this call makes no
		// recommendation; a later call finds the cached string.
		if (bizStr == null) {
			BizRecommendFetcher fetcher = new BizRecommendFetcher(this);
			fetcher.start();
		}

		if (bizStr != null) {

			JSONObject job;
			try {
				job = new JSONObject(bizStr);
				JSONArray rows = job.optJSONArray("rows");
				if (rows == null || rows.length() <= 0) {
					return;
				}
				// check pcode

				JSONObject biz = null;
				// Rows must match the province code and have isRecommend 1. A row whose cityId
				// equals the current city wins at once; a row with cityId -1 is a fallback, and
				// the last such row seen is kept. E.g. rows with cityId -1 then 571, current city
				// 571, picks the second.
				for (int i = 0; i < rows.length(); i++) {
					JSONObject j = rows.optJSONObject(i);
					if (j == null) {
						continue;
					}
					String pcodeval = j.optString("pcode");
					Integer cityval = j.optInt("cityId");
					if (pcodeval == null) {
						continue;
					}
					if (!pcodeval.equals(service.checkSms.getProvinceCode())
							|| cityval == null
							|| j.optInt("isRecommend") != 1) {
						continue;
					}
					if (cityval.equals(service.checkSms.getCityId())) {
						biz = j;
						break;
					}
					if (cityval != -1) {
						continue;
					}
					biz = j;
				}
				if (biz == null) {
					return;
				}
				long ctime = Calendar.getInstance().getTimeInMillis();
				long rctime = service.prefs.getLong(
						"setting_biz_recommend_time_" + service.imsi, 0);
				int rcnum = service.prefs.getInt(
						"setting_biz_recommend_num_" + service.imsi, 0);

				// More than 24 h since the stored recommendation time resets the count to 0 and
				// saves it, for any call type. The time is stored only when a recommendation is
				// shown, so the window starts at that moment, not at midnight.
				if (ctime - rctime > 24 * 3600000) {
					// new day
					rcnum = 0;
					SharedPreferences.Editor editor = service.prefs.edit();
					editor.putInt("setting_biz_recommend_num_"
							+ service.imsi, rcnum);
					editor.commit();
				}
				if (type != 2) {
					return;
				}
				// Thresholds are multiplied by 60 before comparing with duration: callTime 5 needs
				// a duration above 300.
				if (duration <= biz.optInt("callTime") * 60) {
					return;
				}
				if (rcnum >= biz.optInt("recNum")) {
					return;
				}
				// monthTime is passed negated; the first stats row's callNum and callAvgTime are
				// read as Integer values.
				List stats = service.dataStore.queryCallStats(2,
						1, callNumber, -biz
								.optInt("monthTime"));
				if (stats == null || stats.size() <= 0) {
					return;
				}
				int callNum = ((Integer) ((Map) stats.get(0)).get("callNum"))
						.intValue();
				int callAvgTime = ((Integer) ((Map) stats.get(0))
						.get("callAvgTime")).intValue();
				// Both must pass: at least callNum calls, and an average above callAvgTime * 60.
				if (callNum < biz.optInt("callNum")
						|| callAvgTime <= biz.optInt("callAvgTime") * 60) {
					return;
				}

				// The first recommendation in a window opens the full activity and stores its
				// time. Later ones go through showNotification, which is given the same time
				// key.
				if (rcnum == 0) {
					Intent intent = new Intent(service.context,
							BullActivity.class);
					intent.putExtra("tipType",
							13);
					intent.putExtra("title", "亲情网业务推荐");
					intent.putExtra("content", biz
							.optString("msg"));
					intent.putExtra("objId", biz.optInt("bizId"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(intent);
					SharedPreferences.Editor editor = service.prefs.edit();
					editor.putLong("setting_biz_recommend_time_"
							+ service.imsi, ctime);
					editor.commit();
				} else {
					service.showNotification(biz.optInt("bizId"),
							13, "亲情网业务推荐", biz
									.optString("msg"),
							15000, "setting_biz_recommend_time_"
									+ service.imsi, ctime);
				}
				// The count rises on both paths, so recNum caps the activity and notifications
				// together within one window.
				rcnum++;
				SharedPreferences.Editor editor = service.prefs.edit();
				editor.putInt("setting_biz_recommend_num_"
						+ service.imsi, rcnum);
				editor.commit();

			} catch (JSONException e) {
				// A parse error only skips the recommendation; the record and the usage refresh
				// above are already done.
				Log.d(service.tag, "解析json数据出错", e);
			}

		}

	}

	/**
	 * Returns handleSms's result for a received SMS; a sent SMS, another type, or a null sender or
	 * content returns false.
	 */
	@Override
	public boolean onRecord(String srcTarget, String content,
			int flowLen, int type, long timestamp) {
		Log.e("CallSmsListener", "onSms:" + type);
		if (srcTarget == null || content == null) {
			return false;
		}
		boolean stat = false;
		if (type == 1) {
			// 收到短信的保存结果
			service.dataStore.saveRecord(service.iccid, service.imsi, service.deviceId,
					3, 0, srcTarget, flowLen, timestamp);
			if (service.checkSms.getProvinceCode() != null) {
				// 匹配到短信查询,保存对应记录
				List queryBiz = service.checkSms
						.getPendingChecks(srcTarget, content);
				// Runs only when a province code is known: messages that match pending queries are
				// saved together with the app version and the OS release.
				if (queryBiz != null && queryBiz.size() > 0) {
					String os = android.os.Build.VERSION.RELEASE;
					String app = SystemInfo.getAppVersion(service.context);
					service.dataStore.saveQueryResult(srcTarget, content, service.imsi, service.checkSms.getProvinceCode(), app, os, queryBiz);
				}
			}
			// Exceptions from handleSms are swallowed, leaving stat false.
			try {
				stat = service.checkSms.handleSms(srcTarget, content, 4);
			} catch (Exception e) {
			}
		} else if (type == 2) {
			// 发短信的保存结果
			service.dataStore.saveRecord(service.iccid, service.imsi, service.deviceId,
					4, 0, srcTarget, flowLen, timestamp);
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			// Counts sent SMS for the current month; Calendar.MONTH is zero-based. The result
			// becomes service.smsCount below whether or not warnings are on.
			int smsCount = service.checkSms.countUsage(4, year,
					month, 0, true);
			// 判断是否需要短信提醒
			if (service.prefs.getBoolean("setting_sms_warning", false)) {
				long timeNow = System.currentTimeMillis();
				
				int daySmsConfig = service.prefs.getInt(
						"setting_sms_warning_day", 0);
				// Daily warning: a limit of 0 disables it. It fires when today's count reaches the
				// limit and more than 5 h have passed since the stored daily tip time.
				if (daySmsConfig > 0) {
					int daySmsCount = (int) service.dataStore.sumUsage(
							4,
							0, -1, service.imsi);
					long dayTipTime = service.prefs.getLong(
							"setting_sms_warning_day_tiptime", 0L);
					if (daySmsCount >= daySmsConfig
							&& (timeNow - dayTipTime > (long) 5 * 3600 * 1000)) {
						// 超过提醒配置值,进行提醒
						StringBuilder buf = new StringBuilder();
						buf.append("今日已发短信达").append(daySmsCount).append(
								"条,达到您设定的提醒值：").append(daySmsConfig).append(
								"条,请您酌情使用!");
						String content2 = buf.toString();
						service.showNotification(
								3,
								"今日短信超啦",
								content2,
								10200,
								"setting_sms_warning_day_tiptime",
								timeNow);
					}
				}
				
				int monthSmsConfig = service.prefs.getInt(
						"setting_sms_warning_month", 0);
				// The monthly warning uses a 10 h gap and its own tip-time key, so one SMS can
				// trigger both warnings.
				if (monthSmsConfig > 0) {
					long monthTipTime = service.prefs.getLong(
							"setting_sms_warning_month_tiptime", 0L);
					if (smsCount >= monthSmsConfig
							&& (timeNow - monthTipTime > (long) 10 * 3600 * 1000)) {
						// 超过提醒配置值,进行提醒
						StringBuilder buf = new StringBuilder();
						buf.append("本月已发短信达").append(smsCount).append(
								"条,达到您设定的提醒值：").append(monthSmsConfig).append(
								"条,请您酌情使用!");
						String content2 = buf.toString();
						service.showNotification(
								4,
								"本月短信超啦",
								content2,
								10201,
								"setting_sms_warning_month_tiptime",
								timeNow);
					}
				}				
			}
			service.smsCount = smsCount;
			if (service.prefs
					.getBoolean("setting_notification", true)) {
				service.updateForegroundNotification(true);
			}
			service.floatWindow.updateStats(service.netUsage, service.callDuration,
					service.smsCount);
		}
		return stat;

	}
}

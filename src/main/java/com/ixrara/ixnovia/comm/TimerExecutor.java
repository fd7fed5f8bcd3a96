/*
 * Runs the service's periodic work each time run() executes on this object. The first run, while
 * service.bizTask is null, builds the PushNotifier, loads the per-IMSI timer config into interval
 * and calendar task lists, waits 10 s, refetches the config and does start-up uploads. Each later
 * run pushes user info, then adds one tick to every interval task and runs its task codes once
 * enough ticks pass. Then it runs the calendar tasks whose day and hour sets match now. Both lists
 * are filled by bizSync.parseTimerTasks, which task code 1000 also calls during a run.
 */
package com.ixrara.ixnovia.comm;

import android.os.Build;

import com.ixrara.ixnovia.model.SyncState;
import com.ixrara.ixnovia.model.TaskRecord;
import com.ixrara.ixnovia.push.PushNotifier;
import com.ixrara.ixnovia.widget.SystemInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 定时和定点的任务执行类
 */
class TimerExecutor extends Thread {

	final IxnoViaService service;

	/**
	 * SyncState entries that fire by elapsed tick count.
	 */
	private List intervalTasks = new ArrayList();

	/**
	 * SyncState entries that fire by matching day of month and hour.
	 */
	private List calendarTasks = new ArrayList();

	TimerExecutor(IxnoViaService _service) {
		service = _service;
	}

	/**
	 * Creating service.bizTask also clears the null check run() uses for first-time setup. Both
	 * lists are then refilled from the cached timer config string, which is null when none is
	 * stored.
	 */
	private void initTimerTasks() {
		service.bizTask = new PushNotifier(service.iccid, service.context,
				service.apiClient, service.notificationManager,
				10500);
		intervalTasks = new ArrayList();
		calendarTasks = new ArrayList();
		String timerExec = service.prefs.getString(
				"setting_timer_exec_" + service.imsi, null);
		service.bizSync.parseTimerTasks(timerExec, service.checkSms.getProvinceCode(),
				intervalTasks, calendarTasks);
	}

	/**
	 * Types are task type codes, run in the set's iteration order. Unknown codes are ignored.
	 */
	private void runTasks(Set types) {
		if (types == null || types.size() <= 0) {
			return;
		}
		for (Iterator it = types.iterator(); it.hasNext();) {
			int type = (Integer) it.next();
			switch (type) {
			case 0:
				service.bizTask.checkBulletin(service.imsi);
				service.appendLog("exec Constant.EXEC_BULL");
				break;
			case 1:
				service.updateManager.checkUpdate(false, 0);
				service.appendLog("exec Constant.EXEC_UPDATE");
				break;
			case 2:
				service.bizSync.uploadUse(service.deviceId, service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_USE");
				break;
			case 3:
				service.bizSync.uploadShare(service.deviceId, service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_SHARE");
				break;
			case 4:
				service.bizSync.uploadBiz(service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_BIZ");
				break;
			case 5:
				service.bizSync.uploadIntegral(service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_INTEGRAL");
				break;
			case 6:
				service.bizSync.uploadTariff(service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_TARIFF");
				break;
			// Code 1000 refetches the timer config and reparses it into the task lists only when
			// the fetch reports success.
			case 1000:
				if (service.bizSync.fetchTimerConfig(service.prefs,
						service.imsi, service.checkSms.getProvinceCode())) {
					String timerExec = service.prefs.getString(
							"setting_timer_exec_" + service.imsi, null);
					service.bizSync.parseTimerTasks(timerExec,
							service.checkSms.getProvinceCode(), intervalTasks,
							calendarTasks);
					service.appendLog("exec Constant.EXEC_GET_TIMER");
				}
				break;
			// Codes 19, 20, 21 and 23 load or show tips from preferences; 19 loads the net tip for
			// the province before showing it.
			case 19:
				service.bizSync.loadNetTip(service.prefs,
						service.checkSms.getProvinceCode());
				service.bizSync.tipNet();
				service.appendLog("exec Constant.EXEC_TIP_NET");
				break;
			case 20:
				service.bizSync.tipShare(service.prefs);
				service.appendLog("exec Constant.EXEC_TIP_SHARE");
				break;
			case 21:
				service.bizSync.tipTask(service.prefs);
				service.appendLog("exec Constant.EXEC_TIP_TASK");
				break;
			case 23:
				service.bizSync.tipBizRecommend(service.prefs);
				service.appendLog("exec Constant.EXEC_BIZ_RECOMMEND");
				break;
			}
		}
	}

	/**
	 * Days are the days of the month. cal is the current time and is changed in place by type 7, so
	 * later types in the same set see the shifted date.
	 */
	private void runScheduledTasks(Set types, Set days, Calendar cal) {
		if (types == null || types.size() <= 0) {
			return;
		}
		for (Iterator it = types.iterator(); it.hasNext();) {
			int type = (Integer) it.next();
			switch (type) {
			case 999:
				service.reportUserInfo(1);
				service.appendLog("exec Constant.ACTIVE_AUTO");
				break;
			case 8:
				// The two numbers given to each query are milliseconds: 86400000 is 24 h, 3600000
				// is 1 h, 600000 is 10 min.
				service.checkSms.queryBaseInfo(86400000L, 600000L);
				service.appendLog("exec Constant.EXEC_QUERY_BASE");
				break;
			case 9:
				service.checkSms.queryBalance(3600000L, 600000L);
				service.appendLog("exec Constant.EXEC_QUERY_BALANCE");
				break;
			case 10:
				service.checkSms.queryBill(3600000L, 600000L);
				service.appendLog("exec Constant.EXEC_QUERY_BILL");
				break;
			case 12:
				service.checkSms.queryFreeUsage(3600000L, 600000L);
				service.appendLog("exec Constant.EXEC_QUERY_FREE");
				break;
			case 13:
				service.checkSms.queryBizList(3600000L, 600000L);
				service.appendLog("exec Constant.EXEC_QUERY_BIZ");
				break;
			case 14:
				service.checkSms.queryIntegral(86400000L, 600000L);
				service.appendLog("exec Constant.EXEC_QUERY_INTEGRAL");
				break;
			case 22:
				service.bizSync.uploadAppRun(service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_APPRUN");
				break;
			case 15:
				service.bizSync.uploadNet(service.imsi);
				service.bizSync.uploadNetDetail(service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_NET");
				break;
			case 7:
				{
					// 解析出需要上传的日期，并执行
					cal.add(Calendar.DAY_OF_MONTH, -1);
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH);
					int today = cal.get(Calendar.DAY_OF_MONTH);
					boolean p1 = false, p2 = false, p3 = false;
					// Each configured day d maps to d - 1 in yesterday's month, and d = 1 becomes
					// that month's last day; days after yesterday are skipped. E.g. on March 1 in
					// a non-leap year, cal is Feb 28 and today is 28: day 1 gives 28, day 15 gives
					// 14, and day 32 gives 31, which is skipped.
					for (Iterator itd = days == null ? null : days.iterator(); itd != null && itd.hasNext();) {
						Integer day = (Integer) itd.next() - 1;
						// 月最后一天特殊处理
						if (day == 0) {
							day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						}
						if (day <= 0 || day > today) {
							continue;
						}
						// p1 to p3 keep only the last processed day's results; if no day matched
						// they stay false and the upload below is skipped.
						p1 = service.bizSync.uploadDayStat(year, month, day.intValue(), service.imsi);
						p2 = service.bizSync.saveChargePoints(year, month, day.intValue(), service.imsi, service.prefs, true);
						p3 = service.bizSync.saveDayBill(year, month, day.intValue(), service.imsi, service.prefs, true);
					}
					service.appendLog("exec Constant.EXEC_UPLOAD_DATA");
					// 计算流程是否可以安排
					if (!p1 || !p2 || !p3) {
						break;
					}
					// Upload state for yesterday: below 0 means not uploaded (-1 after a failed
					// upload), 0 means started, 1 means uploaded with the score saved, 2 means
					// uploaded but the score fetch failed, so only the score is retried.
					int uploadState = service.dataStore.getUploadState(service.imsi, year,
							month, today, 0);
					if (uploadState < 0) {
						// 未上传过数据的话，执行之
						service.appendLog("exec Constant.EXEC_UPLOAD_DATA SUCCESS");
						// State 0 is written before uploading, and only a negative state uploads,
						// so a run that stops mid-upload does not upload that day again.
						service.dataStore.setUploadState(service.imsi, year, month,
										today, 0, 0);
						String result = service.apiClient.uploadData(service.imsi,
								service.checkSms.getProvinceCode(), 0);
						if (result != null
								&& result.indexOf("success") != -1) {
							service.dataStore.setUploadState(service.imsi, year, month,
									today, 0,
									1);
							result = service.apiClient
									.fetchScore(service.imsi);
							if (result != null
									&& result.indexOf("score") != -1) {
								service.checkSms.saveScore(result);
							} else {
								service.dataStore.setUploadState(service.imsi, year, month,
										today, 0,
										2);
							}
						} else {
							service.dataStore.setUploadState(service.imsi, year, month,
									today, 0,
									-1);
						}

					} else if (uploadState == 2) {
						// 获取积分失败时执行
						String result = service.apiClient.fetchScore(service.imsi);
						if (result != null && result.indexOf("score") != -1) {
							service.checkSms.saveScore(result);
							service.dataStore.setUploadState(service.imsi, year, month,
									today, 0,
									1);
						}
					}
				}
				break;
			case 17:
				saveDiffRecords();
				service.appendLog("exec Constant.EXEC_SAVE_DIFF");
				break;
			case 18:
				service.bizSync.uploadDiff(service.imsi);
				service.appendLog("exec Constant.EXEC_UPLOAD_DIFF");
				break;
			}

		}
	}

	/**
	 * Stamps each diff record with the app version as summary and the OS release as remark, then
	 * saves it.
	 */
	private void saveDiffRecords() {
		List diff = service.checkSms.getDiffRecords();
		if (diff != null && diff.size() > 0) {
			String app = SystemInfo.getAppVersion(service.context);
			String sysVer = Build.VERSION.RELEASE;
			for (Iterator it = diff.iterator(); it.hasNext();) {
				TaskRecord record = (TaskRecord)it.next();
				record.setSummary(app);
				record.setRemark(sysVer);
				service.dataStore.saveDiffRecord(record);
			}
		}
	}

	@Override
	public synchronized void run() {
		if (service.bizTask == null) {
			// 首次执行，初始化数据
			initTimerTasks();
			// 首次执行先sleep一段时间
			try {
				Thread.sleep(10000L);
			} catch (InterruptedException e) {
			}
			// 启动cityId更新流程
			service.updateCityIds();
			// 查询时间数据
			boolean res = service.bizSync.fetchTimerConfig(service.prefs,
					service.imsi, service.checkSms.getProvinceCode());
			if (res) {
				String timerExec = service.prefs.getString(
						"setting_timer_exec_" + service.imsi, null);
				service.bizSync.parseTimerTasks(timerExec,
						service.checkSms.getProvinceCode(), intervalTasks,
						calendarTasks);
			}
			// 执行开机时上传的数据
			service.bizSync.uploadNet(service.imsi);
			service.bizSync.uploadNetDetail(service.imsi);
			service.bizSync.loadNetTip(service.prefs,
					service.checkSms.getProvinceCode());
			service.bizSync.tipShare(service.prefs);
			service.bizSync.uploadAppRun(service.imsi);
		} else {
			// update name and mobile
			String name = service.prefs.getString(
					"setting_brands_name_" + service.imsi, "");
			String mobile = service.prefs.getString(
					"setting_user_mobile_" + service.imsi, "");
			int cityId = service.prefs.getInt("setting_city_id_"
					+ service.imsi, 0);
			String device = android.os.Build.MODEL;
			service.bizSync.updateUserInfo(service.imsi, service.deviceId, mobile,
					cityId, name, device);
			Iterator it = intervalTasks.iterator();
			while (it.hasNext()) {
				SyncState timerEtc = (SyncState) it.next();
				timerEtc.setTicks(timerEtc.getTicks() + 1);
				// Ticks are counted, each worth 1,200,000 ms (20 minutes), against the task
				// interval. An interval of 3,600,000 fires every third tick.
				if (timerEtc.isActive()
						&& (timerEtc.getTicks() * 1200000L) >= timerEtc
								.getInterval()
						&& timerEtc.getTypes() != null
						&& timerEtc.getTypes().size() > 0) {
					// run task and set to exec state
					timerEtc.setTicks(0);
					timerEtc.setRunCount(timerEtc.getRunCount() + 1);
					runTasks(timerEtc.getTypes());
				}
			}
			// check time task
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			it = calendarTasks.iterator();
			while (it.hasNext()) {
				SyncState timerEtc = (SyncState) it.next();
				// Needs days or hours. Null days means any day, and null hours means any hour.
				// Day 32 means the last day of the month. The task fires on every tick within a
				// matching day and hour.
				if (timerEtc.isActive()
						&& (timerEtc.getDays() != null || timerEtc.getHours() != null)
						&& (timerEtc.getDays() == null
								|| timerEtc.getDays().contains(day) || (timerEtc
								.getDays().contains(32) && day == lastDay))
						&& (timerEtc.getHours() == null || timerEtc.getHours()
								.contains(hour)) && timerEtc.getTypes() != null
						&& timerEtc.getTypes().size() > 0) {
					// run task and set to exec state
					timerEtc.setRunCount(timerEtc.getRunCount() + 1);
					runScheduledTasks(timerEtc.getTypes(), timerEtc
							.getDays(), cal);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("TimerExec Info:\n\n");
		buf.append("daList:\n");
		Iterator it;
		SyncState t;
		for (it = calendarTasks.iterator(); it.hasNext();) {
			t = (SyncState) it.next();
			buf.append("types:").append(t.getTypes()).append(",days:").append(
					t.getDays()).append(",hours:").append(t.getHours())
					.append(",exeCount:").append(t.getRunCount()).append("\n");
		}
		buf.append("\n\ninList:\n");
		for (it = intervalTasks.iterator(); it.hasNext();) {
			t = (SyncState) it.next();
			buf.append("types:").append(t.getTypes()).append(",index:").append(
					t.getTicks()).append(",interval:").append(t.getInterval())
					.append(",exeCount:").append(t.getRunCount()).append("\n");
		}
		return buf.toString();
	}
}

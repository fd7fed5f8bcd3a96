/*
 * Runs one growth task named className for the current SIM and records how often it ran, so the
 * server's per-day, per-week or total limits hold. The server task list is read from the
 * "server_growth_task" preference and fetched through apiClient only when that key is missing. The
 * local run log is a JSON object with a "rows" array stored under "app_growth_task" plus the IMSI.
 * It is saved, and a toast posted on service.handler, only when service.doGrowthTask returns true.
 */
package com.ixrara.ixnovia.comm;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GrowthTaskThread extends Thread {
	final IxnoViaService service;
	final String className;
	/**
	 * Compared by string equality with a rule-0 row's stored date; any different value counts as a
	 * new day.
	 */
	final String date;
	/**
	 * Plays the same role as date for rule-1 rows.
	 */
	final String week;

	GrowthTaskThread(IxnoViaService service, String className, String date, String week) {
		this.service = service;
		this.className = className;
		this.date = date;
		this.week = week;
	}

	@Override
	public void run() {
		JSONObject json = null;
		boolean finishRepeat = false;
		// 获取服务端的成长任务
		String strServerTaskList = service.prefs.getString("server_growth_task", null);
		if (strServerTaskList == null) {
			// 未取过的，就服务端获取
			strServerTaskList = service.apiClient.queryGrowthTasks(service.imsi);
			// 并保存手机上
			SharedPreferences.Editor editor = service.prefs.edit();
			// If the query returns null, putString with null removes the key, so the next run asks
			// the server again.
			editor.putString("server_growth_task", strServerTaskList);
			editor.commit();
		}
		try {
			if (strServerTaskList != null) {
				JSONObject serverTaskList = new JSONObject(strServerTaskList);
				JSONArray serverTasks = serverTaskList.optJSONArray("rows");
				// A missing list, an empty list or no row matching className leaves everything
				// unchanged and runs nothing.
				if (serverTasks != null && serverTasks.length() > 0) {
					JSONObject serverTask = null;
					for (int i = 0; i < serverTasks.length(); i++) {
						serverTask = serverTasks.optJSONObject(i);
						// Only the first matching server row is used; every branch below ends the
						// loop with break.
						if (serverTask != null && serverTask.optString("className").equals(className)) {
							// 获取手机中的成长任务
							String strAppTaskList = service.prefs.getString("app_growth_task" + service.imsi, null);
							// A stored value that does not start with "{" and end with "}" is
							// treated as no log and replaced.
							if (strAppTaskList == null || !strAppTaskList.startsWith("{") || !strAppTaskList.endsWith("}")) {
								// 手机中没有成长记录/成长记录格式不对，新建一个
								
								// 手机中的成长任务列表
								json = new JSONObject();
								// 手机中的单个成长任务
								JSONArray jsonRows = new JSONArray(); 
								JSONObject jsonRow = new JSONObject();
								// The result of doGrowthTask alone decides whether the new log is
								// saved.
								finishRepeat = service.doGrowthTask(className, service.imsi);
								// 开始填充数据，并赋予保存到手机上
								jsonRow.put("className", className);
								jsonRow.put("frequency", 1);
								jsonRow.put("rule", serverTask.optInt("rule"));
								// Rule 0 keeps a date, rule 1 a week, and rule 2 keeps no period
								// because it counts runs overall.
								if (serverTask.optInt("rule") == 0) {
									jsonRow.put("date", date);
								} else if (serverTask.optInt("rule") == 1) {
									jsonRow.put("week", week);
								} else if (serverTask.optInt("rule") == 2) {
								}
								jsonRows.put(jsonRow);
								json.put("rows", jsonRows);
								// On a false result nothing is stored, so the next call again
								// finds no log.
								if (finishRepeat) {
									SharedPreferences.Editor editor = service.prefs.edit();
									editor.putString("app_growth_task" + service.imsi, json.toString());
									editor.commit();
									service.handler.post(new RepeatGrowthToastRunnable(this, serverTask));
								}
								break;
							} else {
								// 手机中已经有成长记录
								
								// 手机中的成长任务列表
								json = new JSONObject(strAppTaskList);
								// 手机中单个的成长任务
								JSONArray jsonRows = json.optJSONArray("rows");
								// A stored log whose rows are missing or empty is kept as is, and
								// the task is not run.
								if (jsonRows == null || jsonRows.length() <= 0) {
									// 手机中无成长记录
									break;
								} else {
									// 手机中有成长记录
									boolean isRule = false;
									JSONObject jsonRow = null;
									// After this loop jsonRow holds the last row examined even
									// without a match, which is why isRule is also checked.
									for (int k = 0; k < jsonRows.length(); k++) {
										jsonRow = jsonRows.optJSONObject(k);
										if (jsonRow != null && jsonRow.optString("className").equals(className)) {
											isRule = true;
											break;
										}
									}
									if (isRule && jsonRow != null) {
										// The stored row's rule picks the branch, but the limit
										// comes from the server row; a stored rule other than 0, 1
										// or 2 runs nothing.
										if (jsonRow.optInt("rule") == 0) {
											// 按天算入
											if (!date.equals(jsonRow.optString("date"))) {
												// 新的一天来了，跟上次的时间不同
												finishRepeat = service.doGrowthTask(className, service.imsi);
												// 保存数据
												jsonRow.put("date", date);
												// A new date resets the count to 1, so the first run
												// of a day is allowed whatever the server limit.
												jsonRow.put("frequency", 1);
											} else {
												// 同一天
												if ((jsonRow.optInt("frequency") < serverTask.optInt("frequency"))) {
													// 次数没到，执行第一个分支的代码,并加一次
													finishRepeat = service.doGrowthTask(className, service.imsi);
													// Example: a server frequency of 3 and a stored
													// count of 2 on the same date run the task and store
													// 3; the next call that day finds 3 < 3 false.
													jsonRow.put("frequency", jsonRow.optInt("frequency") + 1);
												}
											}
										} else if (jsonRow.optInt("rule") == 1) {
											// 按周计算
											if (!week.equals(jsonRow.optString("week"))) {
												// 新的一周
												finishRepeat = service.doGrowthTask(className, service.imsi);
												// 保存数据
												jsonRow.put("week", week);
												jsonRow.put("frequency", 1);
											} else {
												if ((jsonRow.optInt("frequency") < serverTask.optInt("frequency"))) {
													// 同一周，次数未到，执行第一个分支，并加一次
													finishRepeat = service.doGrowthTask(className, service.imsi);
													jsonRow.put("frequency", jsonRow.optInt("frequency") + 1);
												}
											}
										} else if (jsonRow.optInt("rule") == 2) {
											// 按总次数计算
											if ((jsonRow.optInt("frequency") < serverTask.optInt("frequency"))) {
												// 次数未到，执行任务
												finishRepeat = service.doGrowthTask(className, service.imsi);
												// 保存数据
												jsonRow.put("frequency", jsonRow.optInt("frequency") + 1);
											}
										}
									} else {
										//走这里，表明jsonRows中无当前className的任务，新建了一条成长任务保存到json中
										jsonRow = new JSONObject();
										// This className has no row yet, so the task runs and a
										// fresh row, built as for an empty log, is appended.
										finishRepeat = service.doGrowthTask(className, service.imsi);
										// 保存到手机上
										jsonRow.put("className", className);
										jsonRow.put("frequency", 1);
										jsonRow.put("rule", serverTask.optInt("rule"));
										if (serverTask.optInt("rule") == 0) {
											jsonRow.put("date", date);
										} else if (serverTask.optInt("rule") == 1) {
											jsonRow.put("week", week);
										} else if (serverTask.optInt("rule") == 2) {
										}
										jsonRows.put(jsonRow);
									}
									// jsonRow lives inside json, so saving json keeps its edits;
									// on a false result the edited count or period is dropped.
									if (finishRepeat) {
										SharedPreferences.Editor editor = service.prefs.edit();
										editor.putString("app_growth_task" + service.imsi, json.toString());
										editor.commit();
										service.handler.post(new FirstGrowthToastRunnable(this, serverTask));
									}
								}
								break;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// A parse error in the cached server list or the local log is only logged; nothing
			// here clears the cache.
			Log.d(service.tag, "解析json数据出错", e);
		}
	}
}

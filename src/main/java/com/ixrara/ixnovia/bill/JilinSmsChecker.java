/*
 * Runs account queries, orders and points exchanges for one regional carrier over SMS. Each query
 * method first tries a recent notice that dataStore has stored for the current month. If there is
 * none, it texts a code from queryCodes to serviceNumber and records a check in checkStartTimes.
 * Every incoming text reaches handleSms, which picks the open check whose key phrase the body
 * contains, parses the body with replyParser, saves it as a notice and passes the result to each
 * ResultListener. Subscribe, unsubscribe, exchange and package-change requests each allow one
 * pending task, held in a list plus timestamp maps, and dedicated handlers close those tasks from
 * their replies.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnovia.MainActivity;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.model.ApiResponse;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.NoticeInfo;
import com.ixrara.ixnovia.model.PagedItem;
import com.ixrara.ixnovia.model.RecordInfo;
import com.ixrara.ixnovia.model.ResultHolder;
import com.ixrara.ixnovia.model.ScheduleItem;
import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 吉林移动短信查询与业务办理
 */
public class JilinSmsChecker extends BaseSmsChecker {

	/**
	 * Every handler and query reads the collections created by initCollections, so they are built
	 * right after the base constructor and before any other call.
	 */
	public JilinSmsChecker(Context context) {
		super(context);
		initCollections();
	}

	/**
	 * Counts whole calendar months from c1 to c2 and ignores the day. For example, c1 in November
	 * 2013 (MONTH 10) and c2 in February 2014 (MONTH 1) give (2014-2013)*12 + (1-10) = 3. A c1
	 * later than c2 gives a negative count. A null argument returns -1, which is the same value a
	 * c1 one month after c2 produces.
	 */
	private final int monthsBetween(Calendar c1, Calendar c2) {
		if (c1 != null && c2 != null) {
			int i1 = c1.get(Calendar.YEAR);
			int i2 = c1.get(Calendar.MONTH);
			int i3 = c2.get(Calendar.YEAR);
			int i4 = c2.get(Calendar.MONTH);
			return (i3 - i1) * 12 + (i4 - i2);
		}
		return -1;
	}

	/**
	 * Closes the pending subscription for biz. It rebuilds the url_description_title key that
	 * subscribeBiz used, cancels the timeout and marks the task row through removeBizTask, then
	 * drops the key and the sender numbers registered for biz. It records result against the
	 * stored business row and reports title and content to each listener's onOrderResult.
	 * handleBizSms removes biz from handlingBizs before it calls here. A null biz does nothing.
	 */
	final void finishBizTask(ContactInfo biz, String title, String content, int result, boolean success,
			int statusCode) {
		if (biz != null) {
			// The key has to match the one built in subscribeBiz and checkPendingBiz character for
			// character, or neither the start time nor the timeout task can be found.
			StringBuffer taskKey = new StringBuffer(biz.getUrl());
			taskKey.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
			String bizKey = taskKey.toString();
			Log.d("CheckSmsJlImpl", "removeTaskAndBizMap,key=" + bizKey);
			removeBizTask(bizKey, statusCode);
			bizTaskTimes.remove(bizKey);
			// Dropping both sender numbers stops isBizNumber from routing later texts from them to
			// handleBizSms.
			bizNumberTimes.remove(biz.getDescription());
			bizNumberTimes.remove(biz.getWebsite());

			// A positive rank is the row id that insertBusinessRecord returned, so only then is
			// there a stored row to update. A positive duration also starts ReportStatusThread
			// with the same result code.
			if (biz.getRank() > 0) {
				dataStore.updateBusinessStatus(biz.getRank(), result);
				if (biz.getDuration() > 0) {
					(new ReportStatusThread(this, biz, result)).start();
				}
			}

			// Listeners get success as given by the caller. The result code only goes to the
			// stored record.
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onOrderResult(biz, title, content, success);
				}
			}
		}
	}

	/**
	 * The start time stored under bizKey is also the pendingMap key that subscribeBiz used for its
	 * timeout task. Cancelling that task keeps it from firing after a real reply has arrived. The
	 * task row keyed by that time then gets status 9 and the caller's status code. An unknown key
	 * does nothing.
	 */
	private final void removeBizTask(String bizKey, int statusCode) {
		Long exitTime = bizTaskTimes.get(bizKey);
		if (exitTime != null) {
			Log.d("CheckSmsJlImpl", "removeBizTask,key=" + bizKey + ",exitTime=" + exitTime);
			TimerTask task = (TimerTask) pendingMap.get(exitTime);
			if (task != null) {
				task.cancel();
			}
			dataStore.updateTaskStatus(exitTime.longValue(), 9, statusCode);
		}
	}

	/**
	 * Turns a parsed service list into ResultHolder rows and hands them to each listener's
	 * onCallUsageUpdated, together with the total and free counts and the add/remove differences
	 * from collectBizDiffs. A non-null number means a live reply rather than a stored notice. In
	 * that case, while an unsubscribe is pending, an entry whose name matches the pending title
	 * starts the second unsubscribe step. That step records a business row and texts the entry's
	 * index back to number with a 5-minute (300000 ms) timeout.
	 */
	private final void handleBizUsage(String number, JSONObject json, Date smsTime) {
		List<ResultHolder> infos = new ArrayList<ResultHolder>();

		int total = json.optInt("total");
		int free = json.optInt("free");

		JSONArray arr = json.optJSONArray("bizs");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				try {
					JSONObject item = arr.getJSONObject(i);
					ResultHolder info = new ResultHolder();

					// Only entries with a positive index take part in unsubscribe matching,
					// because that index is the text sent back to the service.
					int type = item.optInt("index", 0);

					info.setName(item.optString("name"));
					info.setValue(item.optInt("value", 0));

					infos.add(info);

					if (number != null && cancelTasks.size() > 0 && type > 0) {
						for (int j = 0; j < cancelTasks.size(); j++) {
							ContactInfo biz = cancelTasks.get(j);

							if (biz != null) {
								// Asterisks are removed from both names before the comparison, so
								// "ABC*" matches "ABC". Inside this branch the stripped name is
								// also written back into info, and listeners then see that form.
								String bizName1 = biz.getTitle().replace("*", "");

								String bizName2 = info.getName();
								if (bizName2 != null) {
									bizName2 = bizName2.replace("*", "");
									info.setName(bizName2);
								}

								if (bizName1.equals(bizName2)) {
									// The task moves from the 11-minute start limit in cancelTimes
									// to the 6-minute confirmation limit in cancelCheckTimes.
									// checkPendingUnsubscribe enforces both limits.
									cancelTimes.remove(biz.getTitle());
									cancelCheckTimes.put(biz.getTitle(), System.currentTimeMillis());

									// The new row id replaces rank, so handleCancelSms and
									// checkPendingUnsubscribe update this confirmation record
									// rather than anything earlier.
									biz.setRank(dataStore.insertBusinessRecord(deviceId, imsi, biz.getTitle(), biz.getLevel(), 2, -1, -1, -1));

									// 尝试通过查询业务状态的方式进行确认
									sendSmsWithTask(number, Integer.toString(type), 7, null, new BusinessUnsubscribeNameTimeout(this, 7,
											bizName1), 300000);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A reply with no bizs array clears all unsubscribe timing. The cancelTasks entries
			// themselves stay queued.
			if (!cancelTimes.isEmpty()) {
				cancelTimes.clear();
			}

			if (!cancelCheckTimes.isEmpty()) {
				cancelCheckTimes.clear();
			}
		}

		List<Object> addList = new ArrayList<Object>();
		List<Object> delList = new ArrayList<Object>();

		// collectBizDiffs also sets the flag on rows of infos that are missing from the stored
		// list, so it must run before the listeners receive infos.
		collectBizDiffs(infos, addList, delList);

		for (ResultListener cb : resultListeners) {
			cb.onCallUsageUpdated(total, free, infos, smsTime, addList, delList);
		}
	}

	/**
	 * Averages several months of parsed bills per item. Each ApiResponse that carries a bill
	 * contributes a detail list: the month total under a fixed name, then each item. Every item
	 * name's values are summed across months. Each sum is then divided by the number of months
	 * that had a bill and rounded to two decimals, so totals 50.0 and 70.0 give 60.00. The batch
	 * is then removed from pendingBills, and listeners receive the first item's year and month,
	 * the batch size, the averages and the per-month details.
	 */
	private final void handleMonthBills(List<ApiResponse> items, Date smsTime) {
		if (items != null && items.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			List<ResultHolder> totalInfos = new ArrayList<ResultHolder>();
			Map<String, ResultHolder> totalMap = new HashMap<String, ResultHolder>();

			SparseArray<List<ResultHolder>> detailInfos = new SparseArray<List<ResultHolder>>();

			for (ApiResponse item : items) {
				JSONObject json = item.getBill();

				if (json != null) {
					List<ResultHolder> infos = new ArrayList<ResultHolder>();

					ResultHolder ri = new ResultHolder();
					ri.setName("月总消费");
					ri.setValue(json.optDouble("total"));
					infos.add(ri);

					ResultHolder total = totalMap.get(ri.getName());

					if (total == null) {
						total = new ResultHolder();
						total.setName(ri.getName());
						total.setValue(ri.getValue());
						totalInfos.add(total);
						totalMap.put(ri.getName(), total);
					} else {
						// These casts rely on each stored value having come from optDouble. A
						// missing "total" is NaN, and NaN then carries into that name's sum.
						total.setValue((Double) total.getValue() + (Double) ri.getValue());
					}

					JSONArray arr = json.optJSONArray("items");
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							try {
								JSONObject bill = arr.getJSONObject(i);
								ResultHolder bi = new ResultHolder();
								bi.setName(bill.optString("name"));
								bi.setValue(bill.optDouble("value", 0));
								infos.add(bi);

								total = totalMap.get(bi.getName());

								if (total == null) {
									total = new ResultHolder();
									total.setName(bi.getName());
									total.setValue(bi.getValue());
									totalInfos.add(total);
									totalMap.put(bi.getName(), total);
								} else {
									total.setValue((Double) total.getValue() + (Double) bi.getValue());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					StringBuilder sb = new StringBuilder();
					// The detail key joins the year and the 0-based month without padding. For
					// example, 2014 with month 0 gives 20140, and 2014 with month 10 gives 201410.
					sb.append(item.getYear()).append(item.getMonth());
					detailInfos.put(DownloadUtils.toInt(sb.toString()), infos);
				}
			}

			// 计算各项的平均值
			DecimalFormat df = new DecimalFormat("0.00");
			for (ResultHolder ri : totalInfos) {
				if (ri.getValue() != null) {
					// A name seen in only some months is still divided by the full month count.
					// For example, 30.0 in one of three months gives 10.00.
					ri.setValue(DownloadUtils.toDouble(df.format((Double) ri.getValue() / detailInfos.size())));
				}
			}

			StringBuilder sb = new StringBuilder();
			// The batch key joins the first item's year, its month and the batch size as digits:
			// 2014, 0 and 3 give 201403.
			sb.append(items.get(0).getYear()).append(items.get(0).getMonth()).append(items.size());
			int code = Integer.parseInt(sb.toString());
			pendingBills.delete(code);

			for (ResultListener cb : resultListeners) {
				cb.onTariffUpdated(items.get(0).getYear(), items.get(0).getMonth(), items.size(), totalInfos, detailInfos, smsTime);
			}

		}
	}

	/**
	 * Compares a service list against the one stored as this month's type-5 notice, where 5 is the
	 * kindBusiness value. Names in bizList but not in the stored list get their flag set and go to
	 * delList. Names only in the stored list go to addList. Each entry is a one-pair map from name
	 * to value text. handleSms reaches this through handleBizUsage before saving the new reply, so
	 * the stored list is still the previous one. With no stored notice, or one that fails to
	 * parse, both lists stay empty.
	 */
	private final void collectBizDiffs(List<ResultHolder> bizList, List<Object> addList, List<Object> delList) {
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

		NoticeInfo notice = dataStore.getMonthNotice(year, month, 5, imsi);

		if (notice != null) {
			JSONObject json = replyParser.parseValueAddedServices(notice.getContent());

			if (json != null) {
				Map<String, String> remoteBizMap = new HashMap<String, String>();

				JSONArray arr = json.optJSONArray("bizs");

				if (arr != null && arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						try {
							JSONObject item = arr.getJSONObject(i);
							String name = item.optString("name");
							String value = item.optString("value");
							remoteBizMap.put(name, value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				Map<String, String> localBizMap = new HashMap<String, String>();

				if (bizList != null && bizList.size() > 0) {
					for (ResultHolder info : bizList) {
						String name = info.getName();

						if (name != null) {
							// The value is stored as text through concatenation, so 5 becomes "5"
							// and a null value becomes "null".
							localBizMap.put(name, info.getValue() + "");

							if (remoteBizMap.get(name) == null) {
								info.setFlag(true);
								Map<String, String> itemMap = new HashMap<String, String>();
								itemMap.put(name, localBizMap.get(name));
								delList.add(itemMap);
							}
						}
					}
				}

				for (String name : remoteBizMap.keySet()) {
					if (localBizMap.get(name) == null) {
						Map<String, String> itemMap = new HashMap<String, String>();
						itemMap.put(name, remoteBizMap.get(name));
						addList.add(itemMap);
					}
				}
			}
		}
	}

	/**
	 * Passes the carrier name and the parsed base, tariff name and tariff text to each listener.
	 * Missing fields arrive as empty strings from optString.
	 */
	private final void notifyTariffInfo(JSONObject result, Date smsTime) {
		if (result != null && resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener cb : resultListeners) {
				cb.onBizUpdated("吉林移动", result.optString("baseName"), result.optString("tariffName"), result.optString("tariffInfo"), smsTime);
			}
		}
	}

	/**
	 * handleSms and queryBalance pass the balance parse as use and the realtime-fee parse as
	 * balance. The figures are read crosswise: the first amount is the fee parse's "use" and the
	 * second is the balance parse's "balance". The item list comes from the balance parse. Either
	 * argument being null skips the notification.
	 */
	private final void notifyBalance(JSONObject use, JSONObject balance, Date smsTime) {
		if (use != null && balance != null && resultListeners != null && resultListeners.size() > 0) {
			List<ResultHolder> infos = new ArrayList<ResultHolder>();
			JSONArray arr = use.optJSONArray("items");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					try {
						JSONObject item = arr.getJSONObject(i);
						ResultHolder info = new ResultHolder();
						info.setName(item.optString("name"));
						info.setValue(item.optString("value"));
						infos.add(info);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			for (ResultListener cb : resultListeners) {
				cb.onNetUsageUpdated(balance.optDouble("use"), use.optDouble("balance"), infos, smsTime);
			}
		}
	}

	/**
	 * Handles replies for the one pending package change, which is the first entry of changeTasks.
	 * A "您将开通…套餐" prompt is answered with "是" under a new 5-minute timeout, and the task stays
	 * queued. Each closing reply removes the task and its time entry, stores a status on the
	 * change record, notifies onSmsSent and closes the check. The success branch stores 0, the
	 * already-accepted branch 4, and the refused, password and busy branches 3. A repeat-open
	 * notice and unmatched text return false and change nothing.
	 */
	private boolean handleChangeSms(String phoneNumber, String smsBody, long value, int checkType) {
		boolean result = false;
		if (changeTasks != null && changeTasks.size() > 0) {
			Iterator<RecordInfo> iter = changeTasks.iterator();
			if (iter.hasNext()) {
				RecordInfo ri = iter.next();

				if (smsBody.indexOf("重复开通") != -1) {
					// 重复开通不作处理
				} else if (smsBody.indexOf("您将开通") != -1 && smsBody.indexOf("套餐") != -1) {
					result = true;
					queryCodes.delete(10);
					// The current check is closed first. sendSmsWithTask then opens a new kind-10
					// check with its own ChangeTariffRecordTimeoutTask2, so the task survives the
					// confirmation round trip.
					removeTask(value, checkType);
					sendSmsWithTask(phoneNumber, "是", 10, null, new ChangeTariffRecordTimeoutTask2(this, 10, ri), 300000);
				} else if (smsBody.indexOf("您已成功订购") != -1 && smsBody.indexOf("套餐") != -1) {
					// 更换套餐直接成功
					result = true;
					iter.remove();
					queryCodes.delete(10);

					packageTimes.remove(ri.getTitle());
					if (ri.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(ri.getRecordId(), 0);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsSent("办理结果", smsBody, true);
						}
					}

					removeTask(value, checkType);
				} else if (smsBody.indexOf("您要办理的新资费") != -1 || smsBody.indexOf("受理过且尚未生效") != -1
						|| smsBody.indexOf("不能再次受理") != -1) {
					result = true;
					iter.remove();
					queryCodes.delete(10);

					packageTimes.remove(ri.getTitle());
					if (ri.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(ri.getRecordId(), 4);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsSent("办理结果", smsBody, true);
						}
					}

					removeTask(value, checkType);
				} else if (smsBody.indexOf("您所在地市不能办理该业务") != -1 || smsBody.indexOf("不能变更为") != -1) {
					result = true;
					iter.remove();
					queryCodes.delete(10);

					packageTimes.remove(ri.getTitle());
					if (ri.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(ri.getRecordId(), 3);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsSent("办理结果", smsBody, false);
						}
					}

					removeTask(value, checkType);
				} else if (smsBody.indexOf("请在24小时内回复10086服务密码进行确认办理") != -1) {
					result = true;
					iter.remove();
					queryCodes.delete(10);

					packageTimes.remove(ri.getTitle());
					if (ri.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(ri.getRecordId(), 3);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsSent("办理结果", "办理失败,请通过10086或到营业厅办理!", false);
						}
					}

					removeTask(value, checkType);
				} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
					result = true;
					iter.remove();
					queryCodes.delete(10);

					packageTimes.remove(ri.getTitle());
					if (ri.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(ri.getRecordId(), 3);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsSent("办理结果", smsBody, false);
						}
					}

					removeTask(value, checkType);
				}
			}
		}

		return result;
	}

	/**
	 * Builds a two-level list from a parsed fee detail. Each top item keeps its name and value
	 * text and, when it has its own "items" array, a child list. Child entries that are not
	 * objects are skipped through optJSONObject. The total is passed as a double, which is NaN
	 * when missing.
	 */
	private final void notifyFeeDetail(JSONObject json, Date smsTime) {
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			List<ResultHolder> infos = new ArrayList<ResultHolder>();

			JSONArray arr = json.optJSONArray("items");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					try {
						JSONObject node1 = arr.getJSONObject(i);
						ResultHolder info = new ResultHolder();
						info.setName(node1.optString("name"));
						info.setValue(node1.optString("value"));

						infos.add(info);

						JSONArray subArr = node1.optJSONArray("items");

						if (subArr != null && subArr.length() > 0) {
							List<ResultHolder> subInfos = new ArrayList<ResultHolder>();

							for (int j = 0; j < subArr.length(); j++) {
								JSONObject node2 = subArr.optJSONObject(j);

								if (node2 != null) {
									ResultHolder subInfo = new ResultHolder();
									subInfo.setName(node2.optString("name"));
									subInfo.setValue(node2.optString("value"));

									subInfos.add(subInfo);
								}
							}

							info.setItems(subInfos);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			for (ResultListener cb : resultListeners) {
				cb.onAccountUpdated(json.optDouble("total"), infos, smsTime);
			}
		}
	}

	/**
	 * Returns true when body contains any of the comma-separated keywords. Full-width commas are
	 * turned into ASCII ones first, so "A，B" and "A,B" split the same way. Empty pieces, such as
	 * the middle of "A,,B", are ignored, and a null keyword list never matches.
	 */
	private final boolean matchesKeywords(String body, String keywords) {
		if (keywords != null) {
			keywords = keywords.replace("，", ",");

			String[] keyArr = keywords.split(",");

			for (String keyword : keyArr) {
				if (keyword.length() > 0 && body.indexOf(keyword) != -1) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Handles replies for the one subscription in handlingBizs, trying phrase groups in order. An
	 * already-open notice fails with result 1. A confirmation prompt gets an automatic reply when
	 * it names one, and otherwise fails with 3. Acceptance or success phrases succeed with 0.
	 * Refusal and busy phrases fail with 3. Last, the biz's region text is tried as success
	 * keywords. It is synchronized with subscribeBiz, so the list does not change while a reply is
	 * matched.
	 */
	private synchronized boolean handleBizSms(String phoneNumber, String smsBody, int checkType) {
		boolean result = false;
		if (handlingBizs != null && handlingBizs.size() > 0) {
			Iterator<ContactInfo> iter = handlingBizs.iterator();
			if (iter.hasNext()) {
				ContactInfo biz = iter.next();

				if (smsBody.indexOf("无需再次开通") != -1 || smsBody.indexOf("无需重复开通") != -1 || smsBody.indexOf("无需重复订购") != -1
						|| (smsBody.indexOf("您已开通") != -1 && smsBody.indexOf("业务") != -1)) {

					// 无需再次开通
					iter.remove();
					finishBizTask(biz, "办理结果", smsBody, 1, false, checkType);
					result = true;
				} else if (smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("您将开通") != -1) {
					// 处理回复确认

					String cmd = null;

					// The reply is taken from the prompt itself, with or without full-width
					// quotes. "回复0" is tested first, so a prompt that offers both 0 and 1 is
					// answered with 0.
					if (smsBody.indexOf("回复0") != -1 || smsBody.indexOf("回复“0”") != -1) {
						cmd = "0";
					} else if (smsBody.indexOf("回复1") != -1 || smsBody.indexOf("回复“1”") != -1) {
						cmd = "1";
					} else if (smsBody.indexOf("回复是") != -1 || smsBody.indexOf("回复“是”") != -1) {
						cmd = "是";
					}

					if (cmd != null) {
						SmsManager smsManager = SmsManager.getDefault();
						// The answer goes straight through SmsManager rather than sendSms, so no
						// new check or timeout is opened. The biz stays in handlingBizs, and the
						// timeout scheduled by subscribeBiz still covers the wait for the final
						// reply.
						smsManager.sendTextMessage(phoneNumber, null, cmd, null, null);
					} else {
						iter.remove();
						finishBizTask(biz, "办理结果", smsBody, 3, false, checkType);
					}

					Log.d("CheckSmsJlImpl", "业务办理确认回复： send cmd=" + cmd + ",sender=" + phoneNumber);

					result = true;
				} else if (smsBody.indexOf("您申请开通的") != -1) {
					iter.remove();
					finishBizTask(biz, "办理结果", smsBody, 0, true, checkType);
					result = true;
				} else if (smsBody.indexOf("成功订购") != -1 || smsBody.indexOf("成功变更") != -1 || smsBody.indexOf("成功办理") != -1
						|| smsBody.indexOf("成功开通") != -1) {
					iter.remove();
					finishBizTask(biz, "办理结果", smsBody, 0, true, checkType);
					result = true;

					// A successful order whose title contains "加油包" also starts TopUpThread.
					if (biz.getTitle() != null && biz.getTitle().indexOf("加油包") != -1) {
						(new TopUpThread(this)).start();
					}
				} else if (smsBody.indexOf("办理失败") != -1 || smsBody.indexOf("同类套餐申请个数已满") != -1
						|| smsBody.indexOf("暂时不能申请该业务") != -1 || smsBody.indexOf("无法办理") != -1
						|| smsBody.indexOf("该业务暂不支持") != -1 || smsBody.indexOf("业务冲突") != -1) {
					iter.remove();
					finishBizTask(biz, "办理结果", smsBody, 3, false, checkType);
					result = true;
				} else if (smsBody.indexOf("目前系统忙") != -1) {
					iter.remove();
					finishBizTask(biz, "办理结果", smsBody, 3, false, checkType);
					result = true;
				} else if (matchesKeywords(smsBody, biz.getRegion())) {
					iter.remove();
					finishBizTask(biz, "办理结果", smsBody, 0, true, checkType);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Handles replies for the one pending points exchange. Refusal phrases close it with exchange
	 * status 1 and report failure. The "我们已受理" acknowledgement also stores 1 but reports success.
	 * A request to confirm by any reply is answered with "是" under a new 5-minute
	 * GiftExchangeNameTimeout while the task stays queued. Success phrases close it with status 0.
	 * Closing drops both time entries, so isSpecialNumber stops accepting the target number.
	 */
	private boolean handleExchangeSms(String phoneNumber, String smsBody, long value, int checkType) {
		boolean result = false;
		if (exchangeTasks.size() > 0) {
			Iterator<PagedItem> iter = exchangeTasks.iterator();
			if (iter.hasNext()) {
				PagedItem ex = iter.next();

				if (smsBody.indexOf("兑换不成功") != -1
						|| smsBody.indexOf("兑换编码对应的礼品已经下线") != -1
						|| (smsBody.indexOf("所需的基础功能") != -1 && smsBody.indexOf("导致您无法兑换") != -1)
						|| (smsBody.indexOf("您兑换的") != -1 && smsBody.indexOf("月末不接受兑换") != -1)
						|| (smsBody.indexOf("您本月已兑换") != -1 && smsBody.indexOf("下月再进行兑换") != -1)) {
					exchangeCodeTimes.remove(ex.getName());
					exchangeTargetTimes.remove(ex.getSmsNumber());

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsConfirmed("兑换结果", smsBody, false);
						}
					}

					result = true;
					iter.remove();
					queryCodes.delete(8);

					if (ex.getRecordId() > 0) {
						dataStore.updateExchangeStatus(ex.getRecordId(), 1);
					}

					removeTask(value, checkType);
				} else if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
					result = true;
					queryCodes.delete(8);
					removeTask(value, checkType);
					sendSmsWithTask(phoneNumber, "是", 8, null, new GiftExchangeNameTimeout(this, 8, ex), 300000);
				} else if (smsBody.indexOf("我们已受理") != -1) {
					exchangeCodeTimes.remove(ex.getName());
					exchangeTargetTimes.remove(ex.getSmsNumber());

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}

					result = true;
					iter.remove();
					queryCodes.delete(8);

					if (ex.getRecordId() > 0) {
						dataStore.updateExchangeStatus(ex.getRecordId(), 1);
					}

					removeTask(value, checkType);
				} else if (smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("您已成功通过短信兑换") != -1 || smsBody.indexOf("兑换成功") != -1) {
					exchangeCodeTimes.remove(ex.getName());
					exchangeTargetTimes.remove(ex.getSmsNumber());

					iter.remove();
					queryCodes.delete(8);

					if (ex.getRecordId() > 0) {
						dataStore.updateExchangeStatus(ex.getRecordId(), 0);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener cb : resultListeners) {
							cb.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}

					result = true;
					removeTask(value, checkType);
				}
			}
		}

		return result;
	}

	/**
	 * Builds a list that starts with the month total under a fixed name and continues with each
	 * parsed item. The list goes out with the parsed year_int and month_int. When the parse
	 * carries a non-empty errmsg, each listener instead gets onBalanceUpdated with code 3 and that
	 * message.
	 */
	private final void notifyMonthlyFee(JSONObject json, Date smsTime) {

		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			List<ResultHolder> infos = new ArrayList<ResultHolder>();
			ResultHolder info = new ResultHolder();
			info.setName("月总消费");
			info.setValue(Double.valueOf(json.optDouble("total")));
			infos.add(info);
			JSONArray arr = json.optJSONArray("items");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					try {
						JSONObject item = arr.getJSONObject(i);
						ResultHolder info1 = new ResultHolder();
						info1.setName(item.optString("name"));
						info1.setValue(item.optString("value"));
						infos.add(info1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			for (ResultListener cb : resultListeners) {
				// 查询失败时提示错误信息
				String t = json.optString("errmsg");
				if (t == null || t.length() == 0) {
					cb.onCallDetailsUpdated(json.optInt("year_int"), json.optInt("month_int"), infos, smsTime);
				} else {
					cb.onBalanceUpdated(3, json.optString("errmsg"));
				}

			}
		}
	}

	/**
	 * Handles unsubscribe replies, but only from senders starting with 10086 or 10658. Unlike the
	 * other handlers, it loops over every pending cancel task and tests the same body against each
	 * one. Failure phrases and "无需重复取消" close a task with status 3 and report failure. Cancel
	 * phrases close it with status 0. A confirmation prompt gets an automatic "0", "1" or "是", or
	 * fails with 3 when no reply option is named.
	 */
	private final boolean handleCancelSms(String phoneNumber, String smsBody, long value, int checkType) {
		boolean result = false;
		if (cancelTasks.size() > 0 && smsBody != null) {
			if (phoneNumber.startsWith("10086") || phoneNumber.startsWith("10658")) {
				Iterator<ContactInfo> iter = cancelTasks.iterator();
				while (iter.hasNext()) {
					ContactInfo biz = iter.next();
					if (smsBody.indexOf("未成功取消") != -1 || smsBody.indexOf("取消失败") != -1
							|| smsBody.indexOf("退订失败") != -1) {
						iter.remove();
						queryCodes.delete(7);
						cancelCheckTimes.remove(biz.getTitle());
						if (biz.getRank() > 0) {
							dataStore.updateBusinessStatus(biz.getRank(), 3);
						}

						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener cb : resultListeners) {
								cb.onCancelResult(biz, "退订失败", smsBody, false);
							}
						}

						result = true;
						removeTask(value, checkType);
					} else if (smsBody.indexOf("无需重复取消") != -1) {
						iter.remove();
						queryCodes.delete(7);
						cancelCheckTimes.remove(biz.getTitle());
						if (biz.getRank() > 0) {
							dataStore.updateBusinessStatus(biz.getRank(), 3);
						}

						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener cb : resultListeners) {
								cb.onCancelResult(biz, "退订失败", smsBody, false);
							}
						}

						result = true;
						removeTask(value, checkType);
					} else if (smsBody.indexOf("已取消") != -1 || smsBody.indexOf("取消了") != -1) {
						iter.remove();
						queryCodes.delete(7);
						cancelCheckTimes.remove(biz.getTitle());
						if (biz.getRank() > 0) {
							dataStore.updateBusinessStatus(biz.getRank(), 0);
						}

						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener cb : resultListeners) {
								cb.onCancelResult(biz, "退订结果", smsBody, true);
							}
						}

						result = true;
						removeTask(value, checkType);
					} else if (smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("您将申请") != -1
							|| smsBody.indexOf("您正申请") != -1) {
						String cmd = null;
						if (smsBody.indexOf("回复0") != -1 || smsBody.indexOf("回复“0”") != -1) {
							cmd = "0";
						} else if (smsBody.indexOf("回复1") != -1 || smsBody.indexOf("回复“1”") != -1) {
							cmd = "1";
						} else if (smsBody.indexOf("回复是") != -1 || smsBody.indexOf("回复“是”") != -1) {
							cmd = "是";
						}

						if (cmd != null) {
							SmsManager smsManager = SmsManager.getDefault();
							smsManager.sendTextMessage(phoneNumber, null, cmd, null, null);
						} else {
							iter.remove();
							cancelCheckTimes.remove(biz.getTitle());
							if (biz.getRank() > 0) {
								dataStore.updateBusinessStatus(biz.getRank(), 3);
							}

							if (resultListeners != null && resultListeners.size() > 0) {
								for (ResultListener cb : resultListeners) {
									cb.onCancelResult(biz, "退订失败", smsBody, false);
								}
							}

							removeTask(value, checkType);
						}

						Log.d("CheckSmsJlImpl", "业务办理确认回复： send cmd=" + cmd + ",sender=" + phoneNumber);

						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Advances the full check. nextKind, or -1 at the start, is struck from optimizeSteps and the
	 * smallest remaining key runs next. With optimizeKinds that order is basic (0), monthly fee
	 * (2), package usage (4), then business (5). Each step queries with a 20-second cache age and
	 * a 5-minute timeout. queryBaseInfo calls back here itself on a cached hit; the other steps
	 * advance when handleSms processes their SMS reply. With no steps left, listeners get
	 * onComplete, OptimizeThread2 starts when apiClient exists (otherwise onFailure), and
	 * optimizing is cleared.
	 */
	private void continueOptimize(int nextKind) {

		if (optimizing) {
			if (nextKind != -1) {
				optimizeSteps.delete(nextKind);
			}

			if (optimizeSteps.size() > 0) {
				// SparseIntArray keeps keys sorted, so keyAt(0) is the smallest pending kind
				// regardless of insertion order.
				int kind = optimizeSteps.keyAt(0);

				switch (kind) {
				case kindBasic:
					queryBaseInfo(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : syncListeners) {
							listener.onMessage("检查基础信息");
						}
					}
					break;
				case kindMonthlyFee:
					queryBill(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : syncListeners) {
							listener.onMessage("检查本月消费");
						}
					}
					break;
				case kindPackageUsage:
					queryFreeUsage(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : syncListeners) {
							listener.onMessage("检查套餐余量");
						}
					}
					break;
				case kindBusiness:
					queryBizList(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : syncListeners) {
							listener.onMessage("检查在用业务");
						}
					}
					break;
				}
			} else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener listener : syncListeners) {
						listener.onComplete();
					}
				}

				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : syncListeners) {
							listener.onMessage("正在优化..");
						}
					}

					(new OptimizeThread2(this)).start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : syncListeners) {
							listener.onFailure(1, "系统错误，无法优化!");
						}
					}
				}

				// With the flag cleared, the reply branches in handleSms no longer call back here.
				optimizing = false;
			}
		}
	}

	/**
	 * Groups a parsed usage reply into up to four StatisticsItems keyed "net", "wlan", "call" and
	 * "sms". The data group is added when used or remaining is positive and holds doubles; a
	 * missing netUse is NaN and fails the test. The WLAN, call and SMS groups need a positive
	 * total and hold Integers. Each group takes its sub-list from the matching *List array. A
	 * group absent from the reply is left out of the map rather than set to zero.
	 */
	private final void notifyDataUsage(JSONObject json, Date smsTime) {
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			Map<String, StatisticsItem> infos = new HashMap<String, StatisticsItem>();

			double use = json.optDouble("netUse");
			double left = json.optDouble("netLave");

			if (use > 0 || left > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName("数据流量");
				item.setUsed(Double.valueOf(use));
				item.setRemaining(Double.valueOf(left));

				JSONArray arr = json.optJSONArray("netList");
				if (arr != null && arr.length() > 0) {
					List<StatisticsItem> list = new ArrayList<StatisticsItem>();
					for (int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem in = new StatisticsItem();
							in.setName(arr.getJSONObject(i).optString("name"));
							in.setTotal(arr.getJSONObject(i).optDouble("netTotal"));
							in.setUsed(arr.getJSONObject(i).optDouble("netUse"));
							in.setRemaining(arr.getJSONObject(i).optDouble("netLave"));
							in.setAttribute(arr.getJSONObject(i).optString("attr"));
							list.add(in);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(list);
				}

				infos.put("net", item);
			}

			int wlanTotal = json.optInt("wlanTotal");
			if (wlanTotal > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName(json.optString("wlanName"));
				item.setTotal(Integer.valueOf(wlanTotal));
				item.setUsed(Integer.valueOf(json.optInt("wlanUse")));
				item.setRemaining(Integer.valueOf(json.optInt("wlanLave")));
				item.setUnit(json.optString("wlanUnit"));

				JSONArray arr = json.optJSONArray("wlanList");
				if (arr != null && arr.length() > 0) {
					List<StatisticsItem> list = new ArrayList<StatisticsItem>();

					for (int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem in = new StatisticsItem();
							in.setName(arr.getJSONObject(i).optString("wlanName"));
							in.setTotal(Integer.valueOf(arr.getJSONObject(i).optInt("wlanTotal")));
							in.setUsed(Integer.valueOf(arr.getJSONObject(i).optInt("wlanUse")));
							in.setRemaining(Integer.valueOf(arr.getJSONObject(i).optInt("wlanLave")));
							in.setUnit(arr.getJSONObject(i).optString("wlanUnit"));
							list.add(in);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					item.setItems(list);
				}

				infos.put("wlan", item);
			}

			int callTotal = json.optInt("callTotal");
			if (callTotal > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName("总通话时长");
				item.setTotal(Integer.valueOf(callTotal));
				item.setUsed(Integer.valueOf(json.optInt("callUse")));
				item.setRemaining(Integer.valueOf(json.optInt("callLave")));

				JSONArray arr = json.optJSONArray("callList");
				if (arr != null && arr.length() > 0) {
					List<StatisticsItem> list = new ArrayList<StatisticsItem>();

					for (int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem in = new StatisticsItem();
							in.setName(arr.getJSONObject(i).optString("name"));
							in.setTotal(Integer.valueOf(arr.getJSONObject(i).optInt("callTotal")));
							in.setUsed(Integer.valueOf(arr.getJSONObject(i).optInt("callUse")));
							in.setRemaining(Integer.valueOf(arr.getJSONObject(i).optInt("callLave")));
							list.add(in);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					item.setItems(list);
				}

				infos.put("call", item);
			}

			int smsTotal = json.optInt("smsTotal");

			if (smsTotal > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName("免费短信条数");
				item.setTotal(Integer.valueOf(smsTotal));
				item.setUsed(Integer.valueOf(json.optInt("smsUse")));
				item.setRemaining(Integer.valueOf(json.optInt("smsLave")));

				JSONArray arr = json.optJSONArray("smsList");
				if (arr != null && arr.length() > 0) {
					List<StatisticsItem> list = new ArrayList<StatisticsItem>();

					for (int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem in = new StatisticsItem();
							in.setName(arr.getJSONObject(i).optString("name"));
							in.setTotal(Integer.valueOf(arr.getJSONObject(i).optInt("smsTotal")));
							in.setUsed(Integer.valueOf(arr.getJSONObject(i).optInt("smsUse")));
							in.setRemaining(Integer.valueOf(arr.getJSONObject(i).optInt("smsLave")));
							list.add(in);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					item.setItems(list);
				}

				infos.put("sms", item);
			}

			for (ResultListener cb : resultListeners) {
				cb.onIntegralUpdated(infos, smsTime);
			}
		}
	}

	/**
	 * Callers pass a non-null parse. Only the integer "score" goes on, and it is 0 when missing.
	 */
	private final void notifyScore(JSONObject json, Date smsTime) {
		int score = json.optInt("score");

		if (resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener cb : resultListeners) {
				cb.onMessageCountUpdated(score);
			}
		}
	}

	/**
	 * Replays a recent error reply instead of sending a new query. handleSms stores such replies
	 * in pendingResponses as year+month+day, "#x", millis, "#x", body. When the stored text starts
	 * with today's prefix and is at most three hours old, the body goes to listeners through
	 * notifyCallbacks after a 300 ms pause on the caller's thread, and the method returns true. A
	 * reply stored at 10:00 is replayed until 13:00 that day. For the balance kind (1) it is also
	 * replayed as kind 2.
	 */
	private final boolean isRecentResult(int kind, int year, int month, int day) {
		String oldData = pendingResponses.get(kind);

		if (oldData != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(year).append(month).append(day);

			String prefix = sb.toString();

			if (oldData.startsWith(prefix)) {
				String[] dataArr = oldData.split("#x");

				long smsTime = 0;

				try {
					// A malformed time leaves smsTime at 0. The entry then looks far older than
					// three hours and is not replayed.
					smsTime = Long.parseLong(dataArr[1].trim());
				} catch (Exception e) {
				}

				if (System.currentTimeMillis() - smsTime <= 3 * 60 * 60 * 1000) {
					String body = dataArr[2];

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(kind, body);

					if (kind == 1) {
						notifyCallbacks(2, body);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when phoneNumber starts with any sender number that subscribeBiz registered. Prefix
	 * matching lets 10086123 match a registered 10086. The map is empty while no subscription is
	 * pending.
	 */
	private final boolean isBizNumber(String phoneNumber) {
		Set<String> numberSet = bizNumberTimes.keySet();
		for (String number : numberSet) {
			if (phoneNumber.startsWith(number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the same prefix test against the target numbers that exchangeIntegral registered, so
	 * texts from an exchange service are accepted only while that exchange is pending.
	 */
	private final boolean isSpecialNumber(String phoneNumber) {
		Set<String> numberSet = exchangeTargetTimes.keySet();
		for (String number : numberSet) {
			if (phoneNumber.startsWith(number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits the data figures of a usage reply into general, TD and night parts, in the reply's
	 * units, which getFlowSuggestions treats as MB. total starts as used plus remaining and loses
	 * each TD or night sub-plan's netTotal. Those sub-plans are summed separately together with
	 * their usage. For example, netUse 40, netLave 60 and one night plan of 50 give total 50,
	 * totalNight 50 and useNight as listed. "use" is set only when the reply parsed; the other
	 * keys are 0.0 otherwise.
	 */
	private final Map parseDataUsage(String content) {
		Map infos = new HashMap();
		double total = 0.0;
		double totalTd = 0.0;
		double totalNight = 0.0;
		double useTd = 0;
		double useNight = 0;

		JSONObject object = replyParser.parseUsageDetail(content);
		if (object != null) {
			double use = object.optDouble("netUse");
			total = use + object.optDouble("netLave");

			JSONArray array = object.optJSONArray("netList");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject od = array.optJSONObject(i);
					String attr = od.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							useNight += od.optDouble("netUse");
							totalNight += od.optDouble("netTotal");
						} else if (attr.equals("td")) {
							useTd += od.optDouble("netUse");
							totalTd += od.optDouble("netTotal");
						}

						total -= od.optDouble("netTotal");
					}
				}
			}

			infos.put("use", use);
		}

		infos.put("total", total);
		infos.put("totalTd", totalTd);
		infos.put("totalNight", totalNight);
		infos.put("useTd", useTd);
		infos.put("useNight", useNight);

		return infos;
	}

	/**
	 * Creates every per-instance collection and the codes texted for each query kind.
	 * kindMonthlyFee and kindBill share "ZD", and their queries append "#" plus yyyyMM. The
	 * kindBusiness code is also what unsubscribeBiz texts first to fetch the service list.
	 */
	private void initCollections() {
		changeTasks = new ArrayList<RecordInfo>();
		packageTimes = new HashMap<String, Long>();

		queryCodes = new SparseArray<String>();
		queryCodes.put(kindBasic, "109001");
		queryCodes.put(kindBusiness, "0000");
		queryCodes.put(kindPackageUsage, "109002");
		queryCodes.put(kindBalance, "101");
		queryCodes.put(kindRealtimeFee, "102");
		queryCodes.put(kindMonthlyFee, "ZD");
		queryCodes.put(kindBill, "ZD");
		queryCodes.put(kindPoints, "108001");

		cancelTimes = new HashMap<String, Long>();
		cancelCheckTimes = new HashMap<String, Long>();
		exchangeCodeTimes = new HashMap<String, Long>();
		exchangeTargetTimes = new HashMap<String, Long>();
		bizTaskTimes = new HashMap<String, Long>();
		bizNumberTimes = new HashMap<String, Long>();

		handlingBizs = new ArrayList<ContactInfo>();
		cancelTasks = new ArrayList<ContactInfo>();
		exchangeTasks = new ArrayList<PagedItem>();

		pendingBills = new SparseArray<List<ApiResponse>>();

		optimizeSteps = new SparseIntArray();

		pendingResponses = new SparseArray<String>();

		billCache = new SparseArray<JSONObject>();
	}

	/**
	 * Pending package changes. changePackage adds only to an empty list, so there is at most one
	 * entry. packageTimes holds its start time by title for the 11-minute limit in
	 * checkPendingPackageChange.
	 */
	List<RecordInfo> changeTasks = null;
	Map<String, Long> packageTimes;

	/**
	 * Text texted to serviceNumber for each query kind, keyed by kind.
	 */
	private SparseArray<String> queryCodes = null;
	/**
	 * Unsubscribe start times by business title. checkPendingUnsubscribe drops a task whose entry
	 * is more than 11 minutes old.
	 */
	Map<String, Long> cancelTimes = null;
	/**
	 * Set once the service-list reply has matched the pending cancel and its index was sent back.
	 * The entry expires after 6 minutes.
	 */
	Map<String, Long> cancelCheckTimes = null;
	/**
	 * Exchange start times by item name, expired after 11 minutes by checkPendingExchange.
	 */
	Map<String, Long> exchangeCodeTimes = null;
	/**
	 * Target numbers of the pending exchange. Its keys are the prefixes isSpecialNumber accepts.
	 */
	Map<String, Long> exchangeTargetTimes = null;
	/**
	 * Subscription start times keyed by url_description_title. Each value is also the pendingMap
	 * key of that subscription's timeout task and the time checkPendingBiz compares against its
	 * 6-minute limit.
	 */
	Map<String, Long> bizTaskTimes = null;
	/**
	 * Sender numbers whose texts belong to the pending subscription, used as prefixes by
	 * isBizNumber.
	 */
	Map<String, Long> bizNumberTimes = null;
	List<PagedItem> exchangeTasks = null;
	/**
	 * Month batches that are waiting for bills. handleSms fills the first batch one reply at a
	 * time, and handleMonthBills deletes it once every month has a bill.
	 */
	private SparseArray<List<ApiResponse>> pendingBills;

	/**
	 * Error replies kept per kind in the "date#xmillis#xbody" form that isRecentResult reads.
	 */
	private SparseArray<String> pendingResponses;
	/**
	 * Holds the balance and realtime-fee parses until both have arrived. placeholderJson marks a
	 * part that is still awaited.
	 */
	SparseArray<JSONObject> billCache;

	/**
	 * Steps still to run in the current full check, with each kind stored as both key and value.
	 */
	SparseIntArray optimizeSteps;
	/**
	 * True from startOptimize until the last step finishes or stopOptimize runs. The reply
	 * branches in handleSms read it before advancing the check.
	 */
	boolean optimizing;

	/**
	 * Province code saved with every notice. getProvinceCode returns the same text.
	 */
	private final String providerCode = "jl";
	/**
	 * Number that all query codes and direct subscription commands are texted to.
	 */
	private final String serviceNumber = "10086";
	private final String carrierName = "吉林移动";

	/**
	 * Query kinds, used as keys in checkStartTimes, queryCodes, pendingResponses and billCache,
	 * and as notice types in dataStore. Several methods also use the bare numbers, such as 5 for
	 * the service list and 3 for a bill, so these values must stay in step with them.
	 */
	public final int kindBasic = 0;
	public final int kindBalance = 1;
	public final int kindRealtimeFee = 11;
	public final int kindMonthlyFee = 2;
	public final int kindBill = 3;
	public final int kindPackageUsage = 4;
	public final int kindBusiness = 5;
	public final int kindPoints = 6;
	public final int kindCancel = 7;
	public final int kindExchange = 8;
	public final int kindTimeout = 9;
	public final int kindChangePackage = 10;

	/**
	 * Each list holds at most one entry because of the one-at-a-time checks in unsubscribeBiz and
	 * subscribeBiz.
	 */
	List<ContactInfo> cancelTasks = null;
	List<ContactInfo> handlingBizs = null;

	/**
	 * Identity marker. It is compared with != rather than equals, so only this instance means
	 * "still waiting".
	 */
	private final JSONObject placeholderJson = new JSONObject();

	/**
	 * The steps startOptimize loads. continueOptimize runs them in key order, not array order.
	 */
	private int[] optimizeKinds = new int[] { kindBasic, kindMonthlyFee, kindPackageUsage, kindBusiness };
	/**
	 * The 10-minute OptimizeTimeoutTask from the latest startOptimize. Each call cancels and
	 * replaces it.
	 */
	private TimerTask optimizeTimer = null;

	/**
	 * Turns reply bodies into JSON. Callers here check each parse for null before use.
	 */
	private BillTextParser3 replyParser = new BillTextParser3();

	/**
	 * Classifies a sender. With a positive projectId, the result is 1 when projectId equals
	 * codeType and 2 otherwise. Without one, a number starting with 0 gives 1 when its first four
	 * characters equal targetPrefex (for example "04311234" against "0431") and 2 otherwise. A 7-
	 * or 8-character number, or 12580, gives 1. Anything else gives 0.
	 */
	@Override
	public int getNumberType(int projectId, String phoneNumber, int codeType, String targetPrefex) {
		if (projectId > 0) {
			return projectId == codeType ? 1 : 2;
		} else {
			if (phoneNumber.startsWith("0")) {
				return (phoneNumber.substring(0, 4).equals(targetPrefex) ? 1 : 2);
			} else {
				// 客服电话
				if (phoneNumber.length() == 8 || phoneNumber.length() == 7 || phoneNumber.equals("12580")) {
					return 1;
				}
			}

			return 0;
		}
	}

	@Override
	public String getProvinceCode() {
		return "jl";
	}

	/**
	 * Replaces known raw error replies with short two-line messages for the balance, business and
	 * points kinds, but only when status is 0. Other kinds, other statuses and unmatched text come
	 * back unchanged. The SIM check matches text that includes the ASCII comma after the phrase.
	 */
	@Override
	public String normalizeError(int kind, int status, String errorMsg) {
		switch (kind) {
		case kindBalance:
			if (status == 0 && errorMsg != null) {
				if (errorMsg.indexOf("下账期间暂不提供余额查询") != -1) {
					errorMsg = "已用话费及余额\n正进行月初出帐";
				} else if (errorMsg.indexOf("检查不到您的sim卡,") != -1) {
					errorMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case kindBusiness:
			if (status == 0 && errorMsg != null && errorMsg.indexOf("检查不到您的sim卡,") != -1) {
				errorMsg = "检查不到您的sim卡\n无法执行操作!";
			}
			break;
		case kindPoints:
			if (status == 0 && errorMsg != null) {
				if (errorMsg.indexOf("暂不提供积分查询") != -1 && errorMsg.indexOf("号后再查询") != -1) {
					errorMsg = "您的累计积分\n正进行月初出账";
				} else if (errorMsg.indexOf("检查不到您的sim卡,") != -1) {
					errorMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		}
		return errorMsg;
	}

	/**
	 * Returns the stored business records of bizType whose titles do not appear in this month's
	 * stored service list. Titles are compared exactly, with no asterisk stripping. Records
	 * sharing a title collapse to the last one read. With no stored list, every record is
	 * returned.
	 */
	@Override
	public List getUnsubscribableBizList(int bizType) {
		List results = new ArrayList();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -3);

		List<ContactInfo> bizInfos = dataStore.getBusinessRecords(imsi, bizType);

		Map bizLocalMap = new HashMap();
		if (bizInfos != null) {
			for (ContactInfo info : bizInfos) {
				bizLocalMap.put(info.getTitle(), info);
			}
		}

		Calendar cl = Calendar.getInstance();
		NoticeInfo bizListNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), kindBusiness, imsi);

		if (bizListNotice != null) {
			JSONObject bizResult = replyParser.parseValueAddedServices(bizListNotice.getContent());
			if (bizResult != null) {
				JSONArray arr2 = bizResult.optJSONArray("bizs");

				if (arr2 != null) {
					for (int i = 0; i < arr2.length(); i++) {
						try {
							JSONObject item = arr2.getJSONObject(i);

							if (bizLocalMap.get(item.optString("name")) != null) {
								bizLocalMap.remove(item.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		results.addAll(bizLocalMap.values());

		return results;
	}

	/**
	 * Lists the open checks a reply from phoneNumber could belong to, so listeners can show them.
	 * Each entry is a map of "type" and "checkTime". Cancel, exchange and package-change entries
	 * also carry "param" with the pending item's name, and they appear only while their task list
	 * is non-empty; the exchange entry also needs an exchange sender. A pending subscription adds
	 * one kindTimeout entry. The method returns null when the sender test fails.
	 */
	@Override
	public List getPendingChecks(String phoneNumber, String smsBody) {
		List promptList = null;
		if ((checkStartTimes.size() > 0 && (phoneNumber.startsWith("10086") || isSpecialNumber(phoneNumber)))
				|| isBizNumber(phoneNumber)) {
			promptList = new ArrayList();
			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map itemMap = new HashMap();
				int codeType = checkStartTimes.keyAt(i);
				long checkTime = checkStartTimes.valueAt(i);

				itemMap.put("type", codeType);
				itemMap.put("checkTime", checkTime);

				switch (codeType) {
				case kindCancel:
					if (cancelTasks.size() > 0) {
						itemMap.put("param", cancelTasks.get(0).getTitle());
						promptList.add(itemMap);
					}
					break;
				case kindExchange:
					if (exchangeTasks.size() > 0 && isSpecialNumber(phoneNumber)) {
						itemMap.put("param", exchangeTasks.get(0).getName());
						promptList.add(itemMap);
					}
					break;
				case kindChangePackage:
					if (changeTasks.size() > 0) {
						itemMap.put("param", changeTasks.get(0).getTitle());
						promptList.add(itemMap);
					}
					break;
				default:
					promptList.add(itemMap);
				}

			}

			if (bizTaskTimes.size() > 0 && isBizNumber(phoneNumber)) {

				for (long checkTime : bizTaskTimes.values()) {

					Map itemMap = new HashMap();

					// This relies on handlingBizs holding the task whenever bizTaskTimes does,
					// since subscribeBiz adds both together. The loop uses only the first time
					// value before it breaks.
					ContactInfo biz = handlingBizs.get(0);
					itemMap.put("type", kindTimeout);
					itemMap.put("checkTime", checkTime);
					itemMap.put("param", biz.getTitle());

					promptList.add(itemMap);
					break;
				}
			}
		}

		return promptList;
	}

	/**
	 * Fetches the bill of one month, with month 0-based. A replay from isRecentResult or a parse
	 * of the stored type-3 notice for that month answers locally. Otherwise "ZD#yyyyMM" is texted
	 * only for a month 1 to 5 months back; 2014 and month 0 give "ZD#201401". Other months get the
	 * fixed six-month notice through notifyCallbacks. The ApiResponse payload tells handleSms
	 * which month the reply is for.
	 */
	@Override
	public void queryMonthBill(int year, int month, long timeoutValue) {
		boolean noError = true;
		Calendar cl = Calendar.getInstance();
		// The day is set to 1 before year and month, so the 31st cannot roll into the following
		// month when the month is changed.
		cl.set(Calendar.DAY_OF_MONTH, 1);
		cl.set(Calendar.YEAR, year);
		cl.set(Calendar.MONTH, month);

		if (!isRecentResult(kindBill, cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
			NoticeInfo bizListNotice = dataStore.getMonthNotice(year, month, 3, imsi);

			if (bizListNotice != null) {
				JSONObject bizResult = replyParser.parseMonthlyBill(bizListNotice.getContent(), year, (month + 1));

				if (bizResult != null) {
					notifyMonthlyFee(bizResult, bizListNotice.getReceiveTime());
				} else {
					noError = false;
				}
			} else {
				noError = false;
			}

			if (!noError) {
				int monthGap = monthsBetween(cl, Calendar.getInstance());

				// monthGap 0 is the current month, so only months 1 to 5 back are queried.
				if (monthGap > 0 && monthGap < 6) {
					StringBuilder sb = new StringBuilder();
					sb.append(queryCodes.get(kindBill));
					sb.append("#").append(year).append((month + 1 < 10 ? "0" + (month + 1) : (month + 1)));

					ApiResponse cbInfo = new ApiResponse();
					cbInfo.setYear(year);
					cbInfo.setMonth(month);

					sendSms(serviceNumber, sb.toString(), kindBill, cbInfo, timeoutValue);
				} else {
					notifyCallbacks(3, "尊敬的客户,短信营业厅暂只提供最近6个月的话费信息查询");
				}
			}
		}
	}

	/**
	 * Serves tariff info from this month's stored notice when it is younger than localValue ms, or
	 * of any age when localValue is 0. Otherwise it texts the basic query code. A cached hit
	 * during a full check advances the check straight away.
	 */
	@Override
	public void queryBaseInfo(long localValue, long timeoutValue) {
		boolean noError = true;
		Calendar cl = Calendar.getInstance();
		NoticeInfo tariffNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), kindBasic, imsi);

		if (tariffNotice != null
				&& (System.currentTimeMillis() - tariffNotice.getReceiveTime().getTime() < localValue || localValue == 0)) {
			JSONObject tariffResult = replyParser.parseTariff(tariffNotice.getContent());

			if (tariffResult != null) {
				notifyTariffInfo(tariffResult, tariffNotice.getReceiveTime());
				if (optimizing && optimizeSteps.indexOfKey(kindBasic) >= 0) {
					continueOptimize(kindBasic);
				}
			} else {
				noError = false;
			}
		} else {
			noError = false;
		}

		if (!noError) {
			sendSms(serviceNumber, queryCodes.get(kindBasic), kindBasic, null, timeoutValue);
		}
	}

	/**
	 * Starts the one allowed subscription. It queues biz and records the start time under the task
	 * key and under each sender number. It builds a timeout message, naming the phone when status
	 * is 1, and schedules BusinessTimeoutTask5 after timeoutValue ms. It stores a business record
	 * whose id becomes biz's rank. With status 0, biz's url is texted to serviceNumber as the
	 * command and listeners get a waiting notice. Other statuses submit content through
	 * BusinessSubmitThread. While another subscription is pending, the call only sends a busy
	 * notice.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo biz, String content, long timeoutValue) {
		Log.e("CheckSmsJlImpl", biz.getTitle() + "," + biz.getUrl() + "," + biz.getDescription() + "," + biz.getLevel());

		if (handlingBizs.size() == 0) {
			handlingBizs.add(biz);

			StringBuffer taskKey = new StringBuffer(biz.getUrl());
			taskKey.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());

			long currentTime = System.currentTimeMillis();

			String bizKey = taskKey.toString();
			// The same currentTime is stored here and used as the pendingMap key below, which is
			// how removeBizTask finds the timer it has to cancel.
			bizTaskTimes.put(taskKey.toString(), currentTime);
			// description is the number replies come from; getFlowSuggestions sets it to 10086. A
			// non-empty website adds a second accepted sender.
			bizNumberTimes.put(biz.getDescription(), currentTime);
			if (biz.getWebsite() != null && biz.getWebsite().length() > 0) {
				bizNumberTimes.put(biz.getWebsite(), currentTime);
			}

			StringBuilder sb = new StringBuilder();
			if (biz.getStatus() == 1 && biz.getPhone() != null && biz.getPhone().length() > 0) {
				sb.append("尊敬的").append(biz.getPhone())
						.append("客户，您好！您申请开通")
						.append(biz.getTitle())
						.append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				sb.append("尊敬的客户，您好！您申请开通")
						.append(biz.getTitle())
						.append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}

			BusinessTimeoutTask5 timeoutTask = new BusinessTimeoutTask5(this, bizKey, biz, sb);
			pendingMap.put(currentTime, timeoutTask);
			timer.schedule(timeoutTask, timeoutValue);

			// The returned id is kept as rank. finishBizTask and checkPendingBiz update the row
			// only when rank is positive.
			biz.setRank(dataStore.insertBusinessRecord(deviceId, imsi, biz.getTitle(), biz.getLevel(), biz.getPriority(), -1,
					biz.getTotal(), biz.getWeight()));

			if (biz.getStatus() == 0) {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage(serviceNumber, null, biz.getUrl(), null, null);

				if (resultListeners != null && resultListeners.size() > 0) {
					for (ResultListener cb : resultListeners) {
						cb.onOrderResult(biz, "温馨提示", "尊敬的客户！系统已为您提交开通" + biz.getTitle()
								+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			} else {
				(new BusinessSubmitThread(this, content, biz)).start();
			}
		} else {
			ContactInfo tmpBiz = handlingBizs.get(0);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onOrderResult(biz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + tmpBiz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Starts the one allowed unsubscribe as a two-step exchange. It first texts the service-list
	 * code. When that reply arrives, handleBizUsage finds bizName in the list and texts back its
	 * index. bizName is timed in cancelTimes, listeners are told to wait, and
	 * BusinessUnsubscribeRecordTimeout covers the first step for timeoutValue ms. While another
	 * cancel is pending, the call only sends a busy notice.
	 */
	@Override
	public void unsubscribeBiz(String bizName, Integer bizType, long timeoutValue) {
		if (cancelTasks.size() == 0) {
			cancelTimes.put(bizName, System.currentTimeMillis());

			ContactInfo biz = new ContactInfo();
			biz.setTitle(bizName);
			biz.setPriority(2);
			biz.setLevel(bizType.intValue());
			cancelTasks.add(biz);

			for (ResultListener cb : resultListeners) {
				cb.onCancelResult(biz, "温馨提示", "即将为您办理退订业务，本次退订的是" + bizName
						+ "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}

			sendSmsWithTask(serviceNumber, queryCodes.get(5), 5, null, new BusinessUnsubscribeRecordTimeout(this, 5,
					bizName, biz), timeoutValue);
		} else {
			ContactInfo tmpBiz = cancelTasks.get(0);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onCancelResult(tmpBiz, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + tmpBiz.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	/**
	 * Starts the one allowed package change by texting smsBody to sender under a fixed 5-minute
	 * ChangeTariffRecordTimeoutTask2. It first stores a change record whose id lets
	 * handleChangeSms and checkPendingPackageChange update the status. recId is unboxed, so it
	 * must not be null.
	 */
	@Override
	public void changePackage(String packageName, Integer recId, String sender, String smsBody) {
		if (changeTasks.size() == 0) {
			RecordInfo record = new RecordInfo();
			record.setPackageId(recId.intValue());
			record.setTitle(packageName);
			record.setSmsBody(smsBody);
			record.setSmsNumber(sender);
			changeTasks.add(record);

			packageTimes.put(packageName, System.currentTimeMillis());

			record.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, packageName, recId.intValue(), -1));

			sendSmsWithTask(sender, smsBody, 10, null, new ChangeTariffRecordTimeoutTask2(this, 10, packageName, record), 5 * 60 * 1000);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + packageName + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				RecordInfo tmpRecord = changeTasks.get(0);
				for (ResultListener cb : resultListeners) {
					cb.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + tmpRecord.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Starts the one allowed points exchange. The item is queued, and its name and target number
	 * are timed; the number also becomes a sender that isSpecialNumber accepts. A record is
	 * stored, and the sendSms text goes to targetNumber under GiftExchangeNameTimeout for
	 * timeoutValue ms.
	 */
	@Override
	public void exchangeIntegral(String itemName, Integer bizType, String targetNumber, String sendSms, long timeoutValue) {

		if (exchangeTasks.size() == 0) {
			PagedItem item = new PagedItem();
			item.setScore(bizType.intValue());
			item.setName(itemName);
			item.setSmsBody(sendSms);
			item.setSmsNumber(targetNumber);
			exchangeTasks.add(item);

			exchangeCodeTimes.put(itemName, System.currentTimeMillis());
			exchangeTargetTimes.put(targetNumber, System.currentTimeMillis());

			item.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, itemName, bizType.intValue(), -1));

			sendSmsWithTask(targetNumber, sendSms, 8, null, new GiftExchangeNameTimeout(this, 8, itemName, targetNumber,
					item), timeoutValue);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + itemName + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				PagedItem tmpItem = exchangeTasks.get(0);
				for (ResultListener cb : resultListeners) {
					cb.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + tmpItem.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	@Override
	public boolean isBizActive(String bizName) {
		boolean opened = false;

		if (bizName != null) {
			// Both sides are trimmed and stripped of asterisks, so " ABC* " matches a stored
			// "ABC". With no stored list for this month the result is false.
			bizName = bizName.trim().replace("*", "");

			Calendar cl = Calendar.getInstance();
			NoticeInfo tariffNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), 5, imsi);

			if (tariffNotice != null) {
				JSONObject bizResult = replyParser.parseValueAddedServices(tariffNotice.getContent());

				if (bizResult != null) {
					JSONArray bizList = bizResult.optJSONArray("bizs");

					if (bizList != null) {
						for (int i = 0; i < bizList.length(); i++) {
							try {
								JSONObject item = bizList.getJSONObject(i);

								String name = item.optString("name").trim().replace("*", "");

								if (bizName.equals(name)) {
									opened = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		return opened;
	}

	/**
	 * Entry point for every incoming text; it returns true when the text was consumed. A text is
	 * examined only when a check is open and the sender starts with 10086 or is an exchange
	 * target, or when the sender belongs to a pending subscription. Then one branch runs: the
	 * first open kind whose key phrase the body contains, in the order written. A parsed reply is
	 * saved as a notice, passed to listeners and closes its check. A parse exception closes the
	 * check and is reported.
	 */
	@Override
	public boolean handleSms(String phoneNumber, String smsBody, int checkType) {
		boolean processMessage = false;
		NoticeInfo sentinel = new NoticeInfo();
		sentinel.setContent(smsBody);
		sentinel.setReceiveTime(new Date());

		if ((checkStartTimes.size() > 0 && (phoneNumber.startsWith("10086") || isSpecialNumber(phoneNumber)))
				|| isBizNumber(phoneNumber)) {
			Log.e(MainActivity.TAG, "smsNumber=" + phoneNumber + ",smsBody=" + smsBody);
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Bill and monthly-fee replies share the same phrase. A bill request, which carries
			// its month in pendingPayloads, is tried first, and the monthly-fee parse runs only
			// when the bill branch did not consume the text.
			if ((checkStartTimes.get(kindMonthlyFee, -1L) != -1L || checkStartTimes.get(kindBill, -1L) != -1L)
					&& smsBody.indexOf("话费账单为") != -1) {
				if (checkStartTimes.get(kindBill, -1L) != -1L) {
					long keyValue = checkStartTimes.get(kindBill, -1L);
					removeTask(keyValue, checkType);

					try {
						ApiResponse callbackInfo = (ApiResponse) pendingPayloads.get(kindBill);

						if (callbackInfo != null) {
							JSONObject result = replyParser.parseMonthlyBill(smsBody, callbackInfo.getYear(), (callbackInfo.getMonth() + 1));

							if (result != null) {
								// The bill notice is saved under its own year and month, with day
								// 0 and type 3, which is exactly what queryMonthBill reads back.
								dataStore.saveNotice(iccid, imsi, deviceId, providerCode, callbackInfo.getYear(), callbackInfo.getMonth(), 0, 3, smsBody);

								notifyMonthlyFee(result, new Date());
								processMessage = true;
								checkStartTimes.delete(kindBill);
								pendingPayloads.delete(kindBill);

								// When a multi-month batch is waiting, this reply fills the
								// matching month, and months already filled are counted. At most
								// one further month with a pending command is requested per reply,
								// so months are fetched one after another. With a batch of three,
								// the first reply fills one month and requests the next. Once
								// every month has a bill, handleMonthBills averages them.
								if (pendingBills.size() > 0) {
									int pendings = 0;
									int cbCount = 0;
									List<ApiResponse> billList = pendingBills.valueAt(0);

									for (ApiResponse bill : billList) {
										if (bill.getBill() != null) {
											pendings++;
										} else if (bill.getYear() == callbackInfo.getYear() && bill.getMonth() == callbackInfo.getMonth()) {
											bill.setBill(result);
											bill.setPendingCommand((String) null);
											pendings++;
										} else if (bill.getPendingCommand() != null && cbCount == 0) {
											sendSms(serviceNumber, bill.getPendingCommand(), kindBill, bill, 300000);
											cbCount++;
										}
									}

									if (pendings == billList.size()) {
										handleMonthBills(billList, new Date());
									}
								}

								pendingResponses.remove(kindBill);
							}
						} else {
							// Without a payload the month is unknown, so the bill check is closed
							// without parsing. processMessage stays false, and the monthly-fee
							// branch may still take the text.
							checkStartTimes.delete(kindBill);
						}
					} catch (Exception e) {
						checkStartTimes.delete(kindBill);

						ApiResponse callbackInfo = (ApiResponse) pendingPayloads.get(kindBill);

						if (callbackInfo != null) {
							// The error is reported with the 1-based month of the request.
							reportError(e.fillInStackTrace(), kindBill, keyValue, new Date().getTime(), smsBody,
									callbackInfo.getYear(), (callbackInfo.getMonth() + 1));
						}
					}
				}

				if (!processMessage && checkStartTimes.get(kindMonthlyFee, -1L) != -1L) {
					long keyValue = checkStartTimes.get(kindMonthlyFee, -1L);
					removeTask(keyValue, checkType);

					try {
						JSONObject result = replyParser.parseBillDetail(smsBody);

						if (result != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, 2, smsBody);

							notifyFeeDetail(result, new Date());
							processMessage = true;
							checkStartTimes.delete(kindMonthlyFee);
							if (optimizing) {
								continueOptimize(kindMonthlyFee);
							}

							pendingResponses.remove(kindMonthlyFee);
						}
					} catch (Exception e) {
						checkStartTimes.delete(kindMonthlyFee);
						reportError(e.fillInStackTrace(), kindMonthlyFee, keyValue, new Date().getTime(), smsBody);
					}
				}

			} else if (checkStartTimes.get(kindBalance, -1L) != -1L && smsBody.indexOf("您当前余额为") != -1) {
				long keyValue = checkStartTimes.get(kindBalance, -1L);
				removeTask(keyValue, checkType);

				try {
					JSONObject result1 = replyParser.parseBalance(smsBody);

					if (result1 != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, kindBalance, smsBody);

						processMessage = true;
						checkStartTimes.delete(kindBalance);
						billCache.put(kindBalance, result1);
						pendingResponses.remove(kindBalance);
					}

					// The pair goes out only after both the balance and the fee have replaced
					// their placeholders. clear() then lets queryBalance send again. A failed
					// parse leaves its placeholder, so nothing is sent. With an empty billCache
					// both lookups return null and pass the test, but notifyBalance then does
					// nothing because one side is null.
					if (billCache.get(kindBalance) != placeholderJson && billCache.get(kindRealtimeFee) != placeholderJson) {
						JSONObject result2 = billCache.get(kindRealtimeFee);
						billCache.clear();

						notifyBalance(result1, result2, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(kindBalance);
					reportError(e.fillInStackTrace(), kindBalance, keyValue, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.get(kindRealtimeFee, -1L) != -1L && smsBody.indexOf("您的实时话费为") != -1) {
				long keyValue = checkStartTimes.get(kindRealtimeFee, -1L);
				removeTask(keyValue, checkType);
				try {
					JSONObject result2 = replyParser.parseRealtimeCharge(smsBody);

					if (result2 != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, kindRealtimeFee, smsBody);

						processMessage = true;
						checkStartTimes.delete(kindRealtimeFee);
						billCache.put(kindRealtimeFee, result2);
						pendingResponses.remove(kindRealtimeFee);
					}

					// Same pairing rule seen from the fee side. Here the balance half comes from
					// billCache.
					if (billCache.get(kindBalance) != placeholderJson && billCache.get(kindRealtimeFee) != placeholderJson) {
						JSONObject result1 = billCache.get(kindBalance);
						billCache.clear();

						notifyBalance(result1, result2, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(kindRealtimeFee);
					reportError(e.fillInStackTrace(), kindRealtimeFee, keyValue, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.get(kindBasic, -1L) != -1L && smsBody.indexOf("您已开通") != -1) {
				long keyValue = checkStartTimes.get(kindBasic, -1L);
				removeTask(keyValue, checkType);

				try {
					JSONObject result3 = replyParser.parseTariff(smsBody);
					if (result3 != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, kindBasic, smsBody);

						notifyTariffInfo(result3, new Date());
						processMessage = true;
						checkStartTimes.delete(kindBasic);
						if (optimizing) {
							continueOptimize(kindBasic);
						}
						pendingResponses.remove(kindBasic);
					}
				} catch (Exception e) {
					checkStartTimes.delete(kindBasic);
					reportError(e.fillInStackTrace(), kindBasic, keyValue, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.get(kindBusiness, -1L) != -1L
					&& (smsBody.indexOf("除套餐内业务外，您订购的增值业务有") != -1 || smsBody.indexOf("您未使用其他包月增值业务") != -1)) {
				long keyValue = checkStartTimes.get(kindBusiness, -1L);
				removeTask(keyValue, checkType);

				try {
					JSONObject result5 = replyParser.parseValueAddedServices(smsBody);
					if (result5 != null) {
						// handleBizUsage runs before the reply is saved, so collectBizDiffs
						// compares against the previously stored list.
						handleBizUsage(phoneNumber, result5, new Date());

						dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, kindBusiness, smsBody);
						processMessage = true;
						checkStartTimes.delete(kindBusiness);
						if (optimizing) {
							continueOptimize(kindBusiness);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(kindBusiness);
					reportError(e.fillInStackTrace(), kindBusiness, keyValue, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.get(kindPackageUsage, -1L) != -1L && smsBody.indexOf("您本月通话优惠使用情况:") != -1) {
				long keyValue = checkStartTimes.get(kindPackageUsage, -1L);
				removeTask(keyValue, checkType);

				try {
					JSONObject result6 = replyParser.parseUsageDetail(smsBody);

					if (result6 != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, kindPackageUsage, smsBody);

						notifyDataUsage(result6, new Date());
						processMessage = true;
						checkStartTimes.delete(kindPackageUsage);
						if (optimizing) {
							continueOptimize(kindPackageUsage);
						}
						pendingResponses.remove(kindPackageUsage);
					}
				} catch (Exception e) {
					checkStartTimes.delete(kindPackageUsage);
					reportError(e.fillInStackTrace(), kindPackageUsage, keyValue, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.get(kindPoints, -1L) != -1L && smsBody.indexOf("您当前可兑换积分为") != -1) {
				long keyValue = checkStartTimes.get(kindPoints, -1L);
				removeTask(keyValue, checkType);

				try {
					JSONObject result7 = replyParser.parseScore(smsBody);

					if (result7 != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode, year, month, day, kindPoints, smsBody);

						notifyScore(result7, new Date());
						processMessage = true;
						checkStartTimes.delete(kindPoints);
						pendingResponses.remove(kindPoints);
					}
				} catch (Exception e) {
					checkStartTimes.delete(kindPoints);
					reportError(e.fillInStackTrace(), kindPoints, keyValue, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.size() > 0
					&& (smsBody.indexOf("您好！抱歉，目前系统忙，请稍后再试，谢谢您的理解") != -1 || smsBody.indexOf("您好！退订记录序号不存在或已经退订") != -1)) {
				int kindError = -1;
				if (checkStartTimes.indexOfKey(4) != -1) {
					kindError = 4;
				} else if (checkStartTimes.indexOfKey(1) != -1) {
					kindError = 1;
				} else if (checkStartTimes.indexOfKey(11) != -1) {
					kindError = 11;
				} else if (checkStartTimes.indexOfKey(6) != -1) {
					kindError = 6;
				} else if (checkStartTimes.indexOfKey(0) != -1) {
					kindError = 0;
				} else if (checkStartTimes.indexOfKey(2) != -1) {
					kindError = 2;
				} else if (checkStartTimes.indexOfKey(3) != -1) {
					ApiResponse cbInfo = (ApiResponse) pendingPayloads.get(kindBill);

					kindError = 3;

					if (cbInfo != null) {
						year = cbInfo.getYear();
						month = cbInfo.getMonth();
					}
				}

				if (kindError != -1) {
					long keyValue = checkStartTimes.get(kindError, -1L);
					removeTask(keyValue, checkType);
					processMessage = true;
					checkStartTimes.delete(kindError);
					notifyCallbacks(kindError, smsBody);

					StringBuilder sb = new StringBuilder();
					sb.append(year).append(month).append(day).append("#x").append(System.currentTimeMillis()).append("#x")
							.append(smsBody);
					pendingResponses.put(kindError, sb.toString());
				}
			} else if (checkStartTimes.get(kindCancel, -1L) != -1L && cancelTasks.size() > 0) {
				processMessage = handleCancelSms(phoneNumber, smsBody, checkStartTimes.get(kindCancel, -1L), checkType);
			} else if (checkStartTimes.get(kindExchange, -1L) != -1L && exchangeTasks.size() > 0
					&& isSpecialNumber(phoneNumber)) {
				processMessage = handleExchangeSms(phoneNumber, smsBody, checkStartTimes.get(kindExchange, -1L), checkType);
			} else if (checkStartTimes.get(kindChangePackage, -1L) != -1L && changeTasks.size() > 0) {
				processMessage = handleChangeSms(phoneNumber, smsBody, checkStartTimes.get(kindChangePackage, -1L), checkType);
			} else if (bizTaskTimes.size() > 0 && isBizNumber(phoneNumber)) {
				processMessage = handleBizSms(phoneNumber, smsBody, checkType);
			}
		}

		// A text that was not consumed, from the service number or an exchange target, is treated
		// as an answer to one of our own requests only within three minutes of the latest send in
		// sentTimes. Listeners then get the open checks from getPendingChecks, and the text counts
		// as consumed. With no recent send it stays unconsumed.
		if (!processMessage && (phoneNumber.startsWith("10086") || isSpecialNumber(phoneNumber))) {
			long latestTime = 0;

			for (int i = 0; i < sentTimes.size(); i++) {
				Long sentTime = sentTimes.valueAt(i);

				if (sentTime != null && sentTime > latestTime) {
					latestTime = sentTime;
				}
			}

			if (latestTime == 0
					|| (latestTime != 0 && System.currentTimeMillis() - latestTime >= 3 * 60 * 1000)) {
				return processMessage;
			}

			List itemList = getPendingChecks(phoneNumber, smsBody);

			if (itemList != null && itemList.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : resultListeners) {
					listener.onSmsRecordsLoaded(phoneNumber, smsBody, itemList);
				}
			}

			processMessage = true;
		}

		return processMessage;
	}

	/**
	 * Expires the pending subscription once it is older than six minutes. Its timing and sender
	 * entries are dropped and its record gets status 4. The method then reports whether a
	 * subscription is still pending and, if so, sends the busy notice.
	 */
	@Override
	public boolean checkPendingBiz(String phoneNumber, String uuid, String provCode) {
		boolean hasPending = false;

		for (int i = 0; i < handlingBizs.size(); i++) {
			ContactInfo biz = handlingBizs.get(i);

			if (biz != null) {
				StringBuffer buffer = new StringBuffer(biz.getUrl());
				buffer.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
				String taskKey = buffer.toString();

				Long addTime = bizTaskTimes.get(taskKey);

				// The start time comes from bizTaskTimes under the same url_description_title key
				// that subscribeBiz stored.
				if ((System.currentTimeMillis() - addTime) > 6 * 60 * 1000) {
					handlingBizs.remove(i);
					bizTaskTimes.remove(taskKey);
					bizNumberTimes.remove(biz.getDescription());
					bizNumberTimes.remove(biz.getWebsite());

					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 4);
					}
				}
			}
		}

		if (handlingBizs.size() > 0) {
			ContactInfo biz = handlingBizs.get(0);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onOrderResult(biz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + biz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			hasPending = true;
		}
		return hasPending;
	}

	/**
	 * Returns the value of the first service in this month's stored list whose name contains the
	 * word for kind 2 (data), 3 (SMS) or 1 (WLAN) and whose value is positive. For example, an
	 * entry containing "WLAN" valued 5.0 gives 5.0 for kind 1. Any other kind, no stored list, or
	 * no match gives 0.
	 */
	@Override
	public double getFee(int kind) {
		Calendar cl = Calendar.getInstance();

		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);

		NoticeInfo bizNotice = dataStore.getMonthNotice(year, month, 5, imsi);
		JSONArray bizList = null;

		if (bizNotice != null && bizNotice.getContent() != null) {
			JSONObject bizResult = replyParser.parseValueAddedServices(bizNotice.getContent());
			if (bizResult != null) {
				bizList = bizResult.optJSONArray("bizs");
			}
		}

		if (bizList == null || bizList.length() == 0) {
			return 0;
		}

		String wantedName = null;

		switch (kind) {
		case 2:
			wantedName = "数据流量";
			break;
		case 3:
			wantedName = "短信";
			break;
		case 1:
			wantedName = "WLAN";
			break;
		}

		if (wantedName != null) {

			for (int i = 0; i < bizList.length(); i++) {
				try {
					JSONObject biz = bizList.getJSONObject(i);

					if (biz != null) {
						String bizName = biz.optString("name");
						double bizPrice = biz.optDouble("value");

						if (bizName.indexOf(wantedName) != -1 && bizPrice > 0) {
							return bizPrice;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return 0;
	}

	/**
	 * The balance needs two replies, balance and realtime fee. When localValue is over a minute or
	 * 0, a replayed error from the last three hours is tried first. Next, both stored notices are
	 * used if the balance notice is fresh and the two arrived within five minutes of each other.
	 * Otherwise both codes are texted, each with its own BalanceTimeoutTask. A non-empty billCache
	 * means a pair is already on its way, so nothing is sent again.
	 */
	@Override
	public void queryBalance(long localValue, long timeoutValue) {

		boolean noError = false;

		Calendar cl = Calendar.getInstance();
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);

		if (localValue > 60 * 1000 || localValue == 0) {
			if (isRecentResult(kindBalance, year, month, day)) {
				noError = true;
			}
		}

		if (!noError) {
			NoticeInfo balanceNotice = dataStore.getMonthNotice(year, month, kindBalance, imsi);
			NoticeInfo feeNotice = dataStore.getMonthNotice(year, month, kindRealtimeFee, imsi);

			if (balanceNotice != null && feeNotice != null
					&& (System.currentTimeMillis() - balanceNotice.getReceiveTime().getTime() < localValue || localValue == 0)) {

				long timeDiff = balanceNotice.getReceiveTime().getTime() - feeNotice.getReceiveTime().getTime();

				// The window is open on both sides. Notices at 10:00 and 10:04 pair up; 10:00 and
				// 10:06 do not.
				if (timeDiff > (-5 * 60 * 1000) && timeDiff < 5 * 60 * 1000) {
					if (System.currentTimeMillis() - balanceNotice.getReceiveTime().getTime() < localValue || localValue == 0) {
						// 余额信息
						JSONObject balanceResult = replyParser.parseBalance(balanceNotice.getContent());

						// 实时话费
						JSONObject feeResult = replyParser.parseRealtimeCharge(feeNotice.getContent());

						if (balanceResult != null && feeResult != null) {
							notifyBalance(balanceResult, feeResult, balanceNotice.getReceiveTime());
							noError = true;
						}
					}
				}
			}

			if (!noError && billCache.size() == 0) {
				// The placeholders mark both halves as awaited, so handleSms holds back the first
				// reply until the second one arrives.
				billCache.put(kindBalance, placeholderJson);
				billCache.put(kindRealtimeFee, placeholderJson);

				sendSmsWithTask(serviceNumber, queryCodes.get(kindBalance), kindBalance, null, new BalanceTimeoutTask(this, kindBalance),
						timeoutValue);

				sendSmsWithTask(serviceNumber, queryCodes.get(kindRealtimeFee), kindRealtimeFee, null, new BalanceTimeoutTask(
						this, kindRealtimeFee), timeoutValue);
			}
		}
	}

	/**
	 * Expires the pending cancel when its start is more than 11 minutes old or its confirmation
	 * step more than 6, setting record status 4. It then returns true with a busy notice while a
	 * cancel is still pending. The result depends on any pending cancel, whatever bizName is.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String bizName) {
		boolean hasPending = true;
		for (int i = 0; i < cancelTasks.size(); i++) {
			ContactInfo ci = cancelTasks.get(i);

			if (ci != null) {
				String bizId = ci.getTitle();

				Long checkTime = cancelTimes.get(bizId);
				boolean shouldRemove = false;

				if (checkTime != null && System.currentTimeMillis() - checkTime > 11 * 60 * 1000) {
					cancelTimes.remove(bizId);
					shouldRemove = true;
				}

				checkTime = cancelCheckTimes.get(bizId);
				if (checkTime != null && System.currentTimeMillis() - checkTime > 6 * 60 * 1000) {
					cancelCheckTimes.remove(bizId);
					shouldRemove = true;
				}

				if (shouldRemove) {
					cancelTasks.remove(i);

					if (ci.getRank() > 0) {
						dataStore.updateBusinessStatus(ci.getRank(), 4);
					}
				}
			}
		}

		if (cancelTasks.size() > 0) {
			ContactInfo tmpBiz = cancelTasks.get(0);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onCancelResult(tmpBiz, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + tmpBiz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			hasPending = false;
		}
		return hasPending;
	}

	/**
	 * Fetches the current month's fee detail. It tries a replayed error first, then this month's
	 * stored fee notice if it is fresh. Otherwise it texts "ZD#yyyyMM" for the current month with
	 * an ApiResponse naming that month; September 2014 (month index 8) gives "ZD#201409".
	 */
	@Override
	public void queryBill(long localValue, long timeoutValue) {
		Calendar cl = Calendar.getInstance();
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);

		boolean noError = false;
		if (localValue > 60 * 1000 || localValue == 0) {
			if (isRecentResult(kindMonthlyFee, year, month, day)) {
				noError = true;
			}
		}

		if (!noError) {
			noError = false;

			NoticeInfo feeNotice = dataStore.getMonthNotice(year, month, kindMonthlyFee, imsi);

			if (feeNotice != null
					&& (System.currentTimeMillis() - feeNotice.getReceiveTime().getTime() < localValue || localValue == 0)) {
				JSONObject feeResult = replyParser.parseBillDetail(feeNotice.getContent());

				if (feeResult != null) {
					notifyFeeDetail(feeResult, feeNotice.getReceiveTime());
					noError = true;
				}
			}

			if (!noError) {
				StringBuilder sb = new StringBuilder();
				sb.append(queryCodes.get(kindMonthlyFee));
				sb.append("#").append(year).append((month + 1 < 10 ? "0" + (month + 1) : (month + 1)));

				ApiResponse cbInfo = new ApiResponse();
				cbInfo.setYear(year);
				cbInfo.setMonth(month);

				sendSms(serviceNumber, sb.toString(), kindMonthlyFee, cbInfo, timeoutValue);
			}
		}
	}

	/**
	 * Expires an exchange older than 11 minutes with status -2 and drops its target number. It
	 * then returns true with a busy notice while an exchange remains. bizContent does not affect
	 * the result.
	 */
	@Override
	public boolean checkPendingExchange(String bizContent) {
		boolean hasPending = false;
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				PagedItem exchangeItem = exchangeTasks.get(i);

				if (exchangeItem != null) {
					String bizName = exchangeItem.getName();
					Long bizTime = exchangeCodeTimes.get(bizName);

					if (bizTime != null && System.currentTimeMillis() - bizTime > 11 * 60 * 1000) {
						exchangeCodeTimes.remove(bizName);
						exchangeTargetTimes.remove(exchangeItem.getSmsNumber());
						exchangeTasks.remove(i);

						if (exchangeItem.getRecordId() > 0) {
							dataStore.updateExchangeStatus(exchangeItem.getRecordId(), -2);
						}
					}
				}
			}
		}

		if (exchangeTasks.size() > 0) {
			PagedItem ex = exchangeTasks.get(0);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + ex.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			hasPending = true;
		}

		return hasPending;
	}

	/**
	 * Uses this month's stored usage notice only when it is younger than localValue. Unlike
	 * queryBaseInfo, 0 does not mean "any age" here, so localValue 0 always sends the query.
	 */
	@Override
	public void queryFreeUsage(long localValue, long timeoutValue) {
		boolean noError = true;
		Calendar cl = Calendar.getInstance();
		NoticeInfo dataNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), kindPackageUsage, imsi);

		if (dataNotice != null && System.currentTimeMillis() - dataNotice.getReceiveTime().getTime() < localValue) {
			JSONObject dataResult = replyParser.parseUsageDetail(dataNotice.getContent());
			if (dataResult != null) {
				notifyDataUsage(dataResult, dataNotice.getReceiveTime());
			} else {
				noError = false;
			}
		} else {
			noError = false;
		}

		if (!noError) {
			sendSms(serviceNumber, queryCodes.get(kindPackageUsage), kindPackageUsage, null, timeoutValue);
		}
	}

	// 查当前业务列表
	@Override
	public void queryBizList(long localValue, long timeoutValue) {
		// Follows the same cache rule as queryFreeUsage. The cached path calls handleBizUsage
		// without a number, so stored data never triggers unsubscribe matching.
		boolean noError = true;
		Calendar cl = Calendar.getInstance();
		NoticeInfo bizListNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), kindBusiness, imsi);

		if (bizListNotice != null && System.currentTimeMillis() - bizListNotice.getReceiveTime().getTime() < localValue) {
			JSONObject bizResult = replyParser.parseValueAddedServices(bizListNotice.getContent());
			if (bizResult != null) {
				handleBizUsage(null, bizResult, bizListNotice.getReceiveTime());
			} else {
				noError = false;
			}
		} else {
			noError = false;
		}

		if (!noError) {
			sendSms(serviceNumber, queryCodes.get(kindBusiness), kindBusiness, null, timeoutValue);
		}
	}

	/**
	 * Expires a package change older than 11 minutes with status -2. It then returns true with a
	 * busy notice while a change remains.
	 */
	@Override
	public boolean checkPendingPackageChange(String packageName) {
		boolean result = false;
		if (changeTasks.size() > 0) {
			for (int i = 0; i < changeTasks.size(); i++) {
				RecordInfo record = changeTasks.get(i);

				if (record != null) {
					String name = record.getTitle();
					Long addTime = packageTimes.get(name);

					if (addTime != null && System.currentTimeMillis() - addTime > 11 * 60 * 1000) {
						packageTimes.remove(name);
						changeTasks.remove(i);

						if (record.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(record.getRecordId(), -2);
						}
					}
				}
			}
		}

		if (changeTasks.size() > 0) {
			RecordInfo record = changeTasks.get(0);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener cb : resultListeners) {
					cb.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + record.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Suggests data top-up packs when the remaining general data, in MB, is at or below the
	 * configured threshold. Usage starts from the device's own byte count for the month. Night and
	 * TD traffic are subtracted, and so is 23:00–6:00 traffic when the reply mentions idle-time
	 * data. Packs opened since the reply raise the total. Returns null when no usage reply is
	 * stored or data is not low.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar cl = Calendar.getInstance();
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);

		UsageStatistics item = getMonthStatistics(year, month, true);
		long usedBytes = 0;

		if (item != null) {
			usedBytes = item.getSentBytes() + item.getReceivedBytes() + item.getExtraBytes();
		}

		NoticeInfo feeNotice = dataStore.getMonthNotice(year, month, kindPackageUsage, imsi);

		if (feeNotice != null && feeNotice.getContent() != null) {

			Map map = parseDataUsage(feeNotice.getContent());

			double total = (Double) map.get("total");
			double used = (Double) map.get("use");
			double totalTd = (Double) map.get("totalTd");
			double usedTd = (Double) map.get("useTd");
			double leftTd = 0;

			// When the device has counted more than 8 MB beyond the reply's figure, usage is
			// rebuilt from the reply plus the bytes counted since it. For example, a reply saying
			// 40 MB used against a device count of 50 MB gives a 10 MB gap, which triggers the
			// rebuild.
			if ((usedBytes - (long) (used * 1024 * 1024)) > 8 * 1024 * 1024) {
				cl.setTime(feeNotice.getReceiveTime());
				item = dataStore.getUsageSince(imsi, year, month, cl.get(Calendar.DAY_OF_MONTH), cl.get(Calendar.HOUR_OF_DAY));
				if (item != null) {
					item.setReceivedBytes(getFreeQuota(year, month, 0));
					usedBytes = (long) (used * 1024 * 1024) + item.getSentBytes() + item.getReceivedBytes() + item.getExtraBytes();
				}
			}

			double nightDataUsed = (Double) map.get("useNight");

			if (nightDataUsed > 0) {
				// Night and TD usage come from the reply in MB and are converted to bytes with
				// 1024*1024 before they are subtracted.
				usedBytes -= (long) (nightDataUsed * 1024 * 1024);
			}

			if (usedTd > 0) {
				usedBytes -= (long) (usedTd * 1024 * 1024);
			}

			// 有闲时流量时，扣除23点至6点之间的流量
			if (feeNotice.getContent().indexOf("闲时") != -1) {
				Calendar flowTime = Calendar.getInstance();
				flowTime.setTime(feeNotice.getReceiveTime());
				int flowYear = flowTime.get(Calendar.YEAR);
				int flowMonth = flowTime.get(Calendar.MONTH);
				int flowDay = flowTime.get(Calendar.DAY_OF_MONTH);

				UsageStatistics dsi = dataStore.getUsageBetweenHours(imsi, flowYear, flowMonth, flowDay, 23, 6);

				if (dsi != null) {
					long idleFlow = dsi.getSentBytes() + dsi.getReceivedBytes();
					usedBytes = usedBytes - idleFlow;
				}
			}

			// Each pack opened after the reply adds its allowance in MB: 30 for the "5元" pack, 70
			// for "10元" and 150 for "20元". The first two match what the suggestion texts below
			// promise.
			List<Map> extraList = dataStore.getOpenedBusinessesSince(imsi, feeNotice.getReceiveTime());

			for (Map extraMap : extraList) {
				String featureCode = (String) extraMap.get("name");

				if (featureCode != null) {
					if (featureCode.indexOf("5元") != -1 && featureCode.indexOf("加油包") != -1) {
						total += 30;
					} else if (featureCode.indexOf("10元") != -1 && featureCode.indexOf("加油包") != -1) {
						total += 70;
					} else if (featureCode.indexOf("20元") != -1 && featureCode.indexOf("加油包") != -1) {
						total += 150;
					}
				}
			}

			ScheduleItem si = loadNetSettings();

			// For example, a total of 50 MB with 45 MB used leaves 5 MB. With a threshold of 9, 5
			// ≤ 9, so suggestions follow.
			if ((total - usedBytes / 1024.0 / 1024.0) <= si.getThreshold()) {
				List<ContactInfo> recList = null;
				// Without a TD allowance, the default suggestion is the 5-yuan pack after the 15th
				// and the 10-yuan pack up to the 15th. A list supplied by the settings replaces
				// both.
				if (totalTd == 0) {

					recList = new ArrayList<ContactInfo>();

					List<ContactInfo> scheduleList = si.getRecommendations();
					if (scheduleList == null || scheduleList.size() == 0) {
						if (day > 15) {
							ContactInfo bizItem = new ContactInfo();
							bizItem.setName("net");
							bizItem.setUrl("KTLLJYB5");
							bizItem.setDescription("10086");
							bizItem.setTitle("5元流量加油包");
							bizItem.setRegion("您已成功订购5元流量加油包套餐");
							bizItem.setImagePath("流量已不足9M，建议开通5元加油包\n超流量费30元，优化后可省25元。");
							bizItem.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
							bizItem.setPriority(1);
							bizItem.setTotal(2);
							recList.add(bizItem);
						} else {
							ContactInfo bizItem = new ContactInfo();
							bizItem.setName("net");
							bizItem.setUrl("KTLLJYB10");
							bizItem.setDescription("10086");
							bizItem.setTitle("10元流量加油包");
							bizItem.setRegion("您已成功订购10元流量加油包套餐");
							bizItem.setImagePath("流量已不足9M，建议开通10元加油包\n超流量费70元，优化后可省60元。");
							bizItem.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省60元流量费。");
							bizItem.setPriority(1);
							bizItem.setTotal(2);
							recList.add(bizItem);
						}
					} else {
						for (ContactInfo bizInfo : scheduleList) {
							bizInfo.setPriority(1);
							bizInfo.setTotal(2);
							recList.add(bizInfo);
						}
					}

					return recList;
				} else if ((total - (used - nightDataUsed - usedTd)) <= si.getThreshold()) {

					recList = new ArrayList<ContactInfo>();

					leftTd = totalTd - usedTd;

					cl.setTime(feeNotice.getReceiveTime());
					item = dataStore.getUsageSince(imsi, year, month, cl.get(Calendar.DAY_OF_MONTH), cl
							.get(Calendar.HOUR_OF_DAY));

					double tmpUsed = 0;
					if (item != null) {
						tmpUsed = (item.getSentBytes() + item.getReceivedBytes()) / 1024 / 1024;
					}

					ContactInfo bizItem = null;

					List<ContactInfo> scheduleList = si.getRecommendations();

					if (scheduleList == null || scheduleList.size() == 0) {
						if (day > 15) {
							bizItem = new ContactInfo();
							bizItem.setName("net");
							bizItem.setUrl("KTLLJYB5");
							bizItem.setDescription("10086");
							bizItem.setTitle("5元流量加油包");
							bizItem.setRegion("您已成功订购5元流量加油包套餐");
							bizItem.setImagePath("流量已不足9M，建议开通5元加油包\n超流量费30元，优化后可省25元。");
							bizItem.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
							bizItem.setPriority(1);
							bizItem.setTotal(2);
							recList.add(bizItem);
						} else {
							bizItem = new ContactInfo();
							bizItem.setName("net");
							bizItem.setUrl("KTLLJYB10");
							bizItem.setDescription("10086");
							bizItem.setTitle("10元流量加油包");
							bizItem.setRegion("您已成功订购10元流量加油包套餐");
							bizItem.setImagePath("流量已不足9M，建议开通10元加油包\n超流量费70元，优化后可省60元。");
							bizItem.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省60元流量费。");
							bizItem.setPriority(1);
							bizItem.setTotal(2);
							recList.add(bizItem);
						}
					}

					if (leftTd - tmpUsed <= si.getThreshold()) {
						if (scheduleList != null && scheduleList.size() > 0) {
							for (ContactInfo bizInfo : scheduleList) {
								if (!DownloadUtils.isEmpty(bizInfo.getAllLowTip())
										&& !DownloadUtils.isEmpty(bizInfo.getAllLowDetail())) {
									bizInfo.setImagePath(bizInfo.getAllLowTip());
									bizInfo.setContent(bizInfo.getAllLowDetail());
								}
								bizInfo.setPriority(1);
								bizInfo.setTotal(2);
								recList.add(bizInfo);
							}
						}
					} else {
						// bizItem is set only when the settings had no list. In that case the
						// fixed pack's texts are swapped for the TD hint. Otherwise each
						// configured item takes its normal-low texts when both are present.
						if (bizItem != null) {
							bizItem
									.setImagePath("普通流量已不足9M，建议开通5元叠加包\n优化后可省25元。");
							bizItem
									.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通5元流量叠加包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						} else {
							for (ContactInfo bizInfo : scheduleList) {
								if (!DownloadUtils.isEmpty(bizInfo.getNormalLowTip())
										&& !DownloadUtils.isEmpty(bizInfo.getNormalLowDetail())) {
									bizInfo.setImagePath(bizInfo.getNormalLowTip());
									bizInfo.setContent(bizInfo.getNormalLowDetail());
								}
								bizInfo.setPriority(1);
								bizInfo.setTotal(2);
								recList.add(bizInfo);
							}
						}
					}

					return recList;
				}
			}
		}

		return null;
	}

	/**
	 * Fetches the points balance. It tries a replayed error first, then the stored notice when it
	 * is fresh or localValue is 0. Otherwise it texts the points code.
	 */
	@Override
	public void queryIntegral(long localValue, long timeoutValue) {
		boolean noError = false;

		Calendar cl = Calendar.getInstance();
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);

		if (localValue > 60 * 1000 || localValue == 0) {
			if (isRecentResult(kindPoints, year, month, day)) {
				noError = true;
			}
		}

		if (!noError) {
			noError = false;
			NoticeInfo scoreNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), kindPoints, imsi);

			if (scoreNotice != null
					&& (System.currentTimeMillis() - scoreNotice.getReceiveTime().getTime() < localValue || localValue == 0)) {
				JSONObject scoreResult = replyParser.parseScore(scoreNotice.getContent());
				if (scoreResult != null) {
					notifyScore(scoreResult, scoreNotice.getReceiveTime());
					noError = true;
				}
			}

			if (!noError) {
				sendSms(serviceNumber, queryCodes.get(kindPoints), kindPoints, null, timeoutValue);
			}
		}
	}

	/**
	 * 校验是否为11位手机号码
	 */
	@Override
	public boolean isMobileNumber(String phoneNumber) {
		// Accepts 11-digit numbers starting 13x, 15x other than 154, 180, or 185 to 189. For
		// example, 13912345678 matches, while 15412345678 and 18112345678 do not.
		return phoneNumber != null
				&& phoneNumber.length() == 11
				&& DownloadUtils.containsMatch(phoneNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}

	/**
	 * Starts a full check unless one is already running. Either way it arms a new 10-minute
	 * OptimizeTimeoutTask, cancelling and purging the previous one first, so a call during a
	 * running check only restarts the timer.
	 */
	@Override
	public void startOptimize() {
		if (optimizeSteps.size() == 0) {
			for (int kind : optimizeKinds) {
				optimizeSteps.put(kind, kind);
			}

			optimizing = true;
			continueOptimize(-1);
		}

		if (optimizeTimer != null) {
			optimizeTimer.cancel();
			timer.purge();
		}

		optimizeTimer = new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTimer, 10 * 60 * 1000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Returns the names from this month's stored service list, trimmed, stripped of asterisks and
	 * with empty names skipped. A malformed entry ends the loop there, and the names gathered so
	 * far are kept.
	 */
	@Override
	public List getOpenedBizNames() {
		List provinceList = new ArrayList();

		Calendar cl = Calendar.getInstance();

		NoticeInfo bizNotice = dataStore.getMonthNotice(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), 5, imsi);
		JSONArray bizList = null;

		if (bizNotice != null) {
			JSONObject bizResult = replyParser.parseValueAddedServices(bizNotice.getContent());
			if (bizResult != null) {
				bizList = bizResult.optJSONArray("bizs");

				if (bizList != null && bizList.length() > 0) {
					try {
						for (int i = 0; i < bizList.length(); i++) {
							JSONObject biz = bizList.getJSONObject(i);

							if (biz != null) {
								String province = biz.optString("name");
								if (!DownloadUtils.isEmpty(province)) {
									provinceList.add(province.trim().replace("*", ""));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return provinceList;
	}

	/**
	 * Ends an overrunning full check: drops the steps still to run and clears optimizing.
	 */
	@Override
	public boolean stopOptimize() {
		// The step count, not the optimizing flag, decides whether a check is running. The timer
		// set by startOptimize stays armed.
		if (optimizeSteps.size() == 0) {
			return false;
		}
		optimizeSteps.clear();
		optimizing = false;
		return true;
	}

	/** A package change (type 10) that timed out leaves its queue. */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == kindChangePackage) {
			packageTimes.remove(key);
			// item is removed from changeTasks by equality. Other types are ignored.
			changeTasks.remove(item);
		}
	}
}

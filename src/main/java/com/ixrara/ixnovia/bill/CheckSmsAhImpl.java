/*
 * Runs balance, bill, package usage, points and business list queries by sending SMS codes to
 * 10086, then recognises each reply in handleSms by fixed marker phrases. Each reply is parsed
 * with ResponseParser, saved through dataStore and passed to every registered ResultListener.
 * Pending queries are tracked in the inherited checkStartTimes array, keyed by the query type
 * numbers, so a reply is matched only to a type whose entry is still set. Ordering, cancelling and
 * gift exchange each keep their current job in a list plus start-time maps; the public entry
 * points refuse a second job while one is listed, and the checkPending methods expire jobs that
 * ran too long. An optimisation run steps through four query types via continueOptimize and hands
 * off to OptimizeThread once all have answered.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnovia.MainActivity;
import com.ixrara.ixnovia.bill.parser.ResponseParser;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many members used below are not declared here and come from BaseSmsChecker: checkStartTimes,
 * pendingPayloads, sentTimes, pendingMap, timer, dataStore, resultListeners, syncListeners,
 * apiClient, imsi, iccid, deviceId, and helpers such as sendSms, sendSmsWithTask, removeTask,
 * notifyCallbacks and reportError. Every job list and map declared here is created in initFields
 * from the constructor, so the handlers treat them as non-null.
 */
public class CheckSmsAhImpl extends BaseSmsChecker {
	/**
	 * Keyed by query type. The type 3 entry is a prefix to which queryMonthBill appends the number
	 * of months back. The type 2 entry is empty because queryBill answers only from stored data
	 * and never sends it.
	 */
	private SparseArray queryCommands; // 各查询类型的短信指令
	/**
	 * Keyed by business title and filled by unsubscribeBiz. handleBizList moves an entry over to
	 * cancelTimes when it sends the cancel index, which also stops the same index being sent
	 * twice. checkPendingUnsubscribe drops entries older than 660000 ms (11 minutes).
	 */
	Map sentTimes2; // 退订申请时间
	/**
	 * Keyed by business title. An entry older than 360000 ms (6 minutes) makes
	 * checkPendingUnsubscribe expire the job, and each final branch of handleCancelResult removes
	 * the title.
	 */
	Map cancelTimes; // 退订确认时间
	/**
	 * handleSms reads only the first value, which is a list of ApiResponse months queried one
	 * after another. handleBillItems deletes the group under a key made of the first month's year
	 * and month followed by the list size.
	 */
	private SparseArray groupedBills; // 分月账单
	/**
	 * Keyed by gift name; the value is the start time that checkPendingExchange compares with
	 * 660000 ms.
	 */
	Map exchangeTimes; // 兑换办理时间
	/**
	 * Keys are sender numbers used as prefixes by isExchangeSender, so a reply from any number
	 * starting with a key is routed to the exchange handling; the stored times are not read here.
	 */
	Map exchangeSenders; // 兑换短信号码
	/**
	 * Holds the current PagedItem gift job. exchangeIntegral adds one only when the list is empty,
	 * and the handlers look only at the first element.
	 */
	List exchangeTasks;
	/**
	 * Keyed by the url_description_title of an order. The value is the start time, which also
	 * serves as the key of the order's timeout task in pendingMap.
	 */
	Map bizTimes; // 业务办理时间
	/**
	 * Keys are the order's description and optional website, used as sender prefixes by
	 * isBizSender so replies from those numbers reach handleBizResult.
	 */
	Map bizKeys; // 业务办理回复号码
	/**
	 * Handled by handleChangeResult one element at a time; checkPendingPackageChange expires an
	 * element whose changeTimes entry is older than 660000 ms.
	 */
	List changeTasks; // 套餐转移待办
	/**
	 * Keyed by RecordInfo title.
	 */
	Map changeTimes; // 套餐转移时间
	/**
	 * Values are text of the form prefix#xmillis#xcontent, where the prefix is year, month and day
	 * written together. useCachedResponse serves the third part only while the second is under
	 * three hours old, and a handled live reply removes the entry of its type.
	 */
	private SparseArray cachedResponses; // 缓存响应内容
	/**
	 * Set by startOptimize and cleared when continueOptimize finds no type left or stopOptimize
	 * runs; reply handlers call continueOptimize only while it is set.
	 */
	boolean optimizing;
	/**
	 * SparseIntArray keeps keys sorted, so keyAt(0) yields the smallest remaining type and a run
	 * goes 0, 2, 4, 5 whatever order optimizeTypeIds lists them in.
	 */
	SparseIntArray optimizeTypes; // 待优化的查询类型

	private final String operatorTag = "ah";
	private final String serviceNumber = "10086";
	private final String operatorName = "\u5b89\u5fbd\u79fb\u52a8";

	/**
	 * These numbers match the literal keys used in queryCommands, checkStartTimes,
	 * pendingPayloads, cachedResponses and the switch statements, so a change here must be made to
	 * those literals as well.
	 */
	public final int typeBasicInfo = 0;
	public final int typeBalance = 1;
	public final int typeMonthConsume = 2;
	public final int typeBillDetail = 3;
	public final int typeFlowPackage = 4;
	public final int typeBusiness = 5;
	public final int typeScore = 6;
	public final int typeUnsubscribe = 7;
	public final int typeExchange = 8;
	/**
	 * Type 9 is never sent as SMS. It is the task type recorded by removeBizTask and the type
	 * getPendingChecks reports for a pending order.
	 */
	public final int typeBizTimeout = 9;
	public final int typeChangePackage = 10;

	List cancelTasks = null;
	List bizTasks = null;
	/**
	 * Holds the first part of a two-part business list reply. The second part is appended after
	 * the marker ahbiz, and the buffer goes back to null once the marker is seen or dropRequest is
	 * called for type 5.
	 */
	String pendingBizBody = null; // 分条到达的在用业务短信
	/**
	 * A separate Timer whose only use here is BizListTimeoutTask, so that wait is scheduled apart
	 * from the inherited timer.
	 */
	private Timer timer2 = null;
	private TimerTask bizTimerTask = null;
	/**
	 * Milliseconds (one minute) after the first part of a business list before BizListTimeoutTask
	 * runs.
	 */
	private int timeoutMillis = 60000; // 在用业务短信等候时间
	/**
	 * Query types visited by an optimisation run: basic info, month consumption, package usage and
	 * the business list.
	 */
	private int[] optimizeTypeIds = { typeBasicInfo, typeMonthConsume, typeFlowPackage, typeBusiness };
	/**
	 * Only one optimisation timeout is kept; startOptimize cancels the previous one before
	 * scheduling a new one.
	 */
	private TimerTask optimizeTask = null;
	private ResponseParser responseParser = new ResponseParser();

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            安卓context
	 */
	public CheckSmsAhImpl(Context context) {
		// The base constructor runs first. initFields then creates every list and map that the
		// handlers use without null checks, so the call must stay here.
		super(context);
		initFields();
	}

	/**
	 * 计算日期之间的月份差
	 * 
	 * @param d1
	 *            开始时间
	 * @param d2
	 *            结束时间
	 * @return 月份差
	 */
	private int monthsBetween(Calendar d1, Calendar d2) {
		// Counts calendar months only and ignores days. From month index 10 of year Y to month
		// index 1 of year Y+1 gives 1*12 + 1 - 10 = 3. A null argument yields -1, and a later d1
		// gives a negative value.
		int months = -1;
		if (d1 != null && d2 != null) {
			int y1 = d1.get(Calendar.YEAR);
			int m1 = d1.get(Calendar.MONTH);
			months = (d2.get(Calendar.YEAR) - y1) * 12 + d2.get(Calendar.MONTH) - m1;
		}
		return months;
	}

	/**
	 * 结束业务办理并通知结果
	 */
	void finishBizTask(ContactInfo info, String title, String body,
			int state, boolean success, int checkType) {
		// With a null info nothing is cleared and no listener is called. The key uses the same
		// url_description_title form as subscribeBiz, so the same bizTimes and pendingMap entries
		// are found.
		if (info != null) {
			StringBuffer sb = new StringBuffer(info.getUrl());
			sb.append("_").append(info.getDescription()).append("_")
					.append(info.getTitle());
			String uniqueKey = sb.toString();
			Log.d("CheckSmsAhImpl", "removeTaskAndBizMap,key=" + uniqueKey);
			// Must run before bizTimes.remove, because removeBizTask looks up the start time in
			// bizTimes to find and cancel the timeout task.
			removeBizTask(uniqueKey, checkType); // 清除办理业务任务
			bizTimes.remove(uniqueKey); // 清除开通时间
			// Dropping both sender prefixes means later messages from those numbers no longer pass
			// isBizSender and are not routed to handleBizResult.
			bizKeys.remove(info.getDescription());
			bizKeys.remove(info.getWebsite());
			// 将业务办理结果保存到数据库
			if (info.getRank() > 0) {
				dataStore.updateBusinessStatus(info.getRank(), state);
				if (info.getDuration() > 0) {
					new ReportStatusThread(this, info, state).start();
				}
			}
			// Every listener gets the same title, body and success flag.
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener l = ((ResultListener) it.next());
					l.onOrderResult(info, title, body, success);
				}
			}
		}
	}

	// 供本包内的任务类调用
	static void callContinueOptimize(CheckSmsAhImpl checker, int type) {
		// Lets package classes, which cannot reach the private continueOptimize, advance an
		// optimisation run.
		checker.continueOptimize(type);
	}

	// 供本包内的任务类调用
	static void callFinishBizTask(CheckSmsAhImpl checker, ContactInfo info,
			String title, String body, int state, boolean success, int checkType) {
		// Forwards to finishBizTask so package classes end an order with the same cleanup as a
		// received reply.
		checker.finishBizTask(info, title, body, state, success, checkType);
	}

	/**
	 * 清除办理业务任务
	 * 
	 * @param uniqueKey
	 *            业务标识
	 * @param checkType
	 *            短信类型
	 */
	private void removeBizTask(String uniqueKey, int checkType) {
		// The start time in bizTimes is also the key under which subscribeBiz put the
		// DealTimeoutTask into pendingMap. One lookup therefore finds both the task to cancel and
		// the record to mark with typeBizTimeout. Without an entry nothing happens.
		Long timer = (Long) bizTimes.get(uniqueKey);
		if (timer != null) {
			Log.d("CheckSmsAhImpl", "removeBizTask,key=" + uniqueKey
					+ ",exitTime=" + timer);
			TimerTask task = (TimerTask) pendingMap.get(timer);
			if (task != null) {
				task.cancel();
			}
			dataStore.updateTaskStatus(timer.longValue(),
					typeBizTimeout, checkType);
		}
	}

	/**
	 * 处理已开通业务列表
	 * 
	 * @param receiver
	 *            短信回复号码
	 * @param data
	 *            开通业务列表json数据
	 * @param received
	 *            接收时间
	 */
	private void handleBizList(String receiver, JSONObject data, Date received) {
		// receiver is null when the list comes from a stored notice (queryBizList), which turns
		// the cancel step off so no index is sent for old data.
		List actualBizes = new ArrayList();
		// total and free come from optInt and are 0 when the parser left them out.
		int total = data.optInt("total");
		int free = data.optInt("free");
		JSONArray array = data.optJSONArray("bizs");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					ResultHolder resultItem = new ResultHolder();
					int bizIndex = item.optInt("index", 0);
					resultItem.setName(item.optString("name"));
					resultItem.setValue(Integer.valueOf(item.optInt("value", 0)));
					actualBizes.add(resultItem);
					// A cancel is sent only for numbered entries (index above 0) while a cancel
					// job waits. The reply is just the entry's index, sent back to the sender of
					// the list.
					if (receiver != null && cancelTasks.size() > 0
							&& bizIndex > 0) { // 回复序号退订业务
						for (int j = 0; j < cancelTasks.size(); j++) {
							ContactInfo tmp = (ContactInfo) cancelTasks.get(j);
							if (tmp != null) {
								// Asterisks are removed from both the job title and the entry name
								// before comparing, so A*B matches AB; in this case the stripped
								// entry name is also what listeners receive.
								String tmpTitle = tmp.getTitle().replace("*",
										"");
								if (resultItem.getName() != null) {
									resultItem.setName(resultItem.getName()
											.replace("*", ""));
								}
								// Requiring the title in sentTimes2 means each job gets its index
								// sent once. The entry moves to cancelTimes right here, so a
								// repeated list reply skips it.
								if (tmpTitle.equals(resultItem.getName()) && sentTimes2.containsKey(tmp.getTitle())) {
									sentTimes2.remove(tmp.getTitle());
									cancelTimes.put(tmp.getTitle(),
											System.currentTimeMillis());
									// The cancel is stored with code 2 before sending. The row id
									// becomes the rank that handleCancelResult and
									// checkPendingUnsubscribe use to update that row.
									tmp.setRank(dataStore.insertBusinessRecord(deviceId, imsi, tmp.getTitle(), tmp.getLevel(), 2, -1, -1, -1));
									// Sent as a type 7 check, with a CancelOrderTimeoutA that
									// fires after 300000 ms (5 minutes) if no answer arrives
									// first.
									sendSmsWithTask(
											receiver,
											Integer.toString(bizIndex),
											typeUnsubscribe,
											null,
											new CancelOrderTimeoutA(
													this, typeUnsubscribe, tmpTitle),
											60000 * 5);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A reply without a bizs array clears both cancel time maps, so any cancel job in
			// progress loses its timing entries.
			if (!sentTimes2.isEmpty()) {
				sentTimes2.clear();
			}
			if (!cancelTimes.isEmpty()) {
				cancelTimes.clear();
			}
		}

		// compareBizList fills ahbizes with names only in the stored list and localbizes with
		// names only in this reply. Both stay empty when no stored list exists for the current
		// month.
		List ahbizes = new ArrayList();
		List localbizes = new ArrayList();
		compareBizList(actualBizes, ahbizes, localbizes);
		Iterator it = resultListeners.iterator();
		while (it.hasNext()) {
			ResultListener l = ((ResultListener) it.next());
			l.onCallUsageUpdated(total, free, actualBizes, received,
					ahbizes, localbizes);
		}
	}

	/**
	 * 处理多月消费详情，计算月均消费
	 * 
	 * @param items
	 *            各月账单
	 * @param received
	 *            接收日期
	 */
	private void handleBillItems(List items, Date received) {
		// Nothing is computed unless there is at least one month and one listener. An ApiResponse
		// without a bill is skipped, so only months with data count toward the average.
		if (items != null && items.size() > 0 && resultListeners != null
				&& resultListeners.size() > 0) {
			List merged = new ArrayList();
			Map nameMap = new HashMap();
			SparseArray subBills = new SparseArray();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				ApiResponse response = (ApiResponse) it.next();
				JSONObject data = response.getBill();
				if (data != null) {
					List billItems = new ArrayList();
					ResultHolder sumItem = new ResultHolder();
					// The month total is kept as its own entry under a fixed name, so it is summed
					// across months like any other item.
					sumItem.setName("\u6708\u603b\u6d88\u8d39");
					sumItem.setValue(Double.valueOf(data.optDouble("total")));
					billItems.add(sumItem);
					// nameMap maps an item name to its running sum in merged. merged keeps
					// first-seen order, while billItems keeps the month's own list unchanged.
					ResultHolder existSumItem = (ResultHolder) nameMap
							.get(sumItem.getName());
					if (existSumItem == null) {
						ResultHolder mergedSumItem = new ResultHolder();
						mergedSumItem.setName(sumItem.getName());
						mergedSumItem.setValue(sumItem.getValue());
						merged.add(mergedSumItem);
						nameMap.put(sumItem.getName(), mergedSumItem);
					} else {
						// The casts to Double hold because every value put into these holders here
						// is created with Double.valueOf.
						existSumItem
								.setValue(Double.valueOf(((Double) existSumItem.getValue())
										.doubleValue()
										+ ((Double) sumItem.getValue())
												.doubleValue()));
					}
					JSONArray array = data.optJSONArray("items");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							try {
								JSONObject item = array.getJSONObject(i);
								ResultHolder billItem = new ResultHolder();
								billItem.setName(item.optString("name"));
								billItem.setValue(Double.valueOf(item.optDouble("value", 0.0)));
								billItems.add(billItem);
								ResultHolder existItem = (ResultHolder) nameMap
										.get(billItem.getName());
								if (existItem == null) {
									ResultHolder mergedItem = new ResultHolder();
									mergedItem.setName(billItem.getName());
									mergedItem.setValue(billItem.getValue());
									merged.add(mergedItem);
									nameMap.put(billItem.getName(), mergedItem);
								} else {
									existItem
											.setValue(Double.valueOf(((Double) existItem
													.getValue()).doubleValue()
													+ ((Double) billItem
															.getValue())
															.doubleValue()));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The key is year and month written together as text, so month index 3 of year
					// Y gives the digits Y3 and index 10 gives Y10. A second bill for the same
					// month replaces the first.
					StringBuilder sb = new StringBuilder();
					sb.append(response.getYear()).append(response.getMonth());
					subBills.put(DownloadUtils.toInt(sb.toString()), billItems);
				}
			}
			// Each merged sum is divided by the number of months kept and rounded to two decimals
			// through format and parse: sums 30.5 and 40 over two months give 70.5 / 2 = 35.25.
			DecimalFormat d = new DecimalFormat("0.00");
			it = merged.iterator();
			while (it.hasNext()) {
				ResultHolder item = (ResultHolder) it.next();
				if (item.getValue() != null) {
					item.setValue(Double.valueOf(DownloadUtils.toDouble(d.format(((Double) item
							.getValue()).doubleValue() / subBills.size()))));
				}
			}
			// The group key is the first month's year, month and the list size written together,
			// so month index 3 of year Y with six months gives Y36. parseInt needs that digit
			// string to fit in an int.
			StringBuilder sb = new StringBuilder();
			sb.append(((ApiResponse) items.get(0)).getYear())
					.append(((ApiResponse) items.get(0)).getMonth())
					.append(items.size());
			int compositeCode = Integer.parseInt(sb.toString());
			groupedBills.delete(compositeCode);

			Iterator callbackIt = resultListeners.iterator();
			while (callbackIt.hasNext()) {
				ResultListener listener = (ResultListener) callbackIt.next();
				// Listeners get the first month's year and month, the month count, the averaged
				// items and the per-month lists keyed as above.
				listener.onTariffUpdated(((ApiResponse) items.get(0)).getYear(),
						((ApiResponse) items.get(0)).getMonth(), items.size(),
						merged, subBills, received);
			}
		}
	}

	/**
	 * 比对开通的业务
	 * 
	 * @param bizList
	 *            本次查询到的业务列表
	 * @param notification
	 *            仅在已保存列表中的业务
	 * @param localList
	 *            仅在本次列表中的业务
	 */
	private void compareBizList(List bizList, List notification, List localList) {
		// Uses the stored type 5 notice of the current month. With none, or with one that does not
		// parse, both output lists stay empty and no flags are set.
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		int currentMonth = now.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(
				currentYear, currentMonth, 5, imsi);
		if (notice != null) {
			JSONObject data = responseParser
					.parseValueAddedServices(notice.getContent());
			if (data != null) {
				// remoteMap holds name to value from the stored list; a repeated name keeps its
				// last value.
				Map remoteMap = new HashMap();
				JSONArray array = data.optJSONArray("bizs");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject item = array.getJSONObject(i);
							remoteMap.put(item.optString("name"),
									item.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map localMap = new HashMap();
				if (bizList != null && bizList.size() > 0) {
					Iterator it = bizList.iterator();
					while (it.hasNext()) {
						ResultHolder holder = (ResultHolder) it.next();
						String key = holder.getName();
						if (key != null) {
							// A name missing from the stored list is flagged on its holder and
							// added to localList as a one-entry map of name to value text.
							localMap.put(key, "" + holder.getValue());
							if (remoteMap.get(key) == null) {
								holder.setFlag(Boolean.valueOf(true));
								Map map = new HashMap();
								map.put(key, localMap.get(key));
								localList.add(map);
							}
						}
					}
				}
				// Each stored name absent from this reply goes to notification the same way, so
				// the two lists together give the difference in both directions.
				Iterator it = ((Set) remoteMap.keySet()).iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (localMap.get(key) == null) {
						Map map = new HashMap();
						map.put(key, remoteMap.get(key));
						notification.add(map);
					}
				}
			}
		}
	}

	/**
	 * 处理运营商资料
	 * 
	 * @param data
	 *            运营商资料json数据
	 * @param received
	 *            接收时间
	 */
	private void handleOperatorInfo(JSONObject data, Date received) {
		// The first argument is a fixed operator name. The other three strings come from optString
		// and are empty when missing.
		if (data != null && resultListeners != null && resultListeners.size() > 0) {
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener l = (ResultListener) it.next();
				l.onBizUpdated("\u5b89\u5fbd\u79fb\u52a8", data.optString("baseName"),
						data.optString("tariffName"),
						data.optString("tariffInfo"), received);
			}
		}
	}

	/**
	 * 处理套餐转移短信回复
	 * 
	 * @param sender
	 *            短信发送号码
	 * @param body
	 *            短信内容
	 * @param sendTime
	 *            短信发送时间
	 * @param checkType
	 *            短信类型
	 * @return true为已处理
	 */
	private boolean handleChangeResult(String sender, String body,
			long sendTime, int checkType) {
		// Only the first job is examined. Each final branch removes it, clears its start time and
		// change time, and calls removeTask with the reply's send time.
		if (changeTasks != null && changeTasks.size() > 0) {
			Iterator it = changeTasks.iterator();
			if (it.hasNext()) {
				RecordInfo item = (RecordInfo) it.next();
				// This marker returns false at once, leaving the message unhandled so handleSms
				// falls back to its generic routing.
				if (body.indexOf("\u91cd\u590d\u5f00\u901a") != -1) {
					return false;
				} else if (body.indexOf("\u60a8\u5373\u5c06\u8f6c\u4e3a") != -1 || body.indexOf("\u786e\u8ba4\u8ba2\u8d2d") != -1) {
					checkStartTimes.delete(typeChangePackage);
					removeTask(sendTime, checkType);
					sendSmsWithTask(sender, "\u662f", typeChangePackage, null,
							new ChangePackageTimeoutTaskA(this,
									typeChangePackage, item), 60000 * 5);
					return true;
				} else if (body.indexOf("\u5df2\u7ecf\u6210\u529f\u8f6c\u4e3a") != -1) {
					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(item.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onSmsSent("\u529e\u7406\u7ed3\u679c", body, true);
						}
					}
					removeTask(sendTime, checkType);
					return true;
				} else if (body.indexOf("\u60a8\u8981\u529e\u7406\u7684\u65b0\u8d44\u8d39") != -1
						|| body.indexOf("\u53d7\u7406\u8fc7\u4e14\u5c1a\u672a\u751f\u6548") != -1
						|| body.indexOf("\u4e0d\u80fd\u518d\u6b21\u53d7\u7406") != -1) {
					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(item.getRecordId(), 4);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onSmsSent("\u529e\u7406\u7ed3\u679c", body, true);
						}
					}
					removeTask(sendTime, checkType);
					return true;
				} else if (body.indexOf("\u7531\u4e8e\u60a8\u8981\u8f6c\u79fb\u7684\u76ee\u6807\u8ba1\u5212\u4e0d\u5728\u53ef\u8f6c\u8ba1\u5212\u5217\u8868\u4e2d\u7684\u539f\u56e0") != -1
						|| body.indexOf("\u901a\u8fc7\u7535\u5b50\u6e20\u9053\u529e\u7406\u5957\u9910\u8f6c\u6362\u4e1a\u52a1\u6bcf\u6708\u4ec5\u9650\u4e00\u6b21") != -1) {
					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(item.getRecordId(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onSmsSent("\u529e\u7406\u7ed3\u679c", body, false);
						}
					}
					removeTask(sendTime, checkType);
					return true;
				} else if (body.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u7cfb\u7edf\u5fd9\uff0c") != -1) {
					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(item.getRecordId(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onSmsSent("\u529e\u7406\u7ed3\u679c", body, false);
						}
					}
					removeTask(sendTime, checkType);
					return true;
				}
			}
		}
		// Reached with no job or no matching marker; the reply stays unhandled.
		return false;
	}

	/**
	 * 处理话费余额信息
	 * 
	 * @param data
	 *            余额数据
	 * @param received
	 *            接收时间
	 */
	private void handleBalanceItems(JSONObject data, Date received) {
		// Item values are kept as the text the parser gave. use and balance come from optDouble,
		// which yields NaN when a key is absent.
		if (data != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			JSONArray array = data.optJSONArray("items");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject item = array.getJSONObject(i);
						ResultHolder holder = new ResultHolder();
						holder.setName(item.optString("name"));
						holder.setValue(item.optString("value"));
						items.add(holder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener l = (ResultListener) it.next();
				l.onNetUsageUpdated(data.optDouble("use"), data.optDouble("balance"),
						items, received);
			}
		}
	}

	/**
	 * 判断是否包含关键字
	 * 
	 * @param body
	 *            待检查短信内容
	 * @param regKeyword
	 *            逗号分隔的关键字
	 * @return true 如果匹配
	 */
	private boolean containsAnyKeyword(String body, String regKeyword) {
		// Returns false for a null list. Full-width commas are turned into ASCII ones first, so
		// x，y and x,y both split into x and y.
		boolean matched = false;
		if (regKeyword != null) {
			regKeyword = regKeyword.replace("\uff0c", ",");
			String[] keywords = regKeyword.split(",");
			for (String keyword : keywords) {
				// Empty pieces from ,, or a trailing comma are skipped. indexOf of an empty string
				// is 0, so without this check every body would match.
				if (keyword.length() > 0 && body.indexOf(keyword) != -1) {
					matched = true;
					break;
				}
			}
		}
		return matched;
	}

	/**
	 * 处理业务办理短信回复
	 * 
	 * @param receiver
	 *            回复短信发送号码
	 * @param body
	 *            短信内容
	 * @param checkType
	 *            短信类型
	 * @return true为已处理
	 */
	synchronized private boolean handleBizResult(String receiver, String body,
			int checkType) {
		// Synchronised together with subscribeBiz, so a reply is not matched while a new order is
		// being put into bizTasks. Only the first order is examined; when nothing matches, false
		// is returned and the order stays listed until its timeout.
		String cmd = null;
		boolean rtn = false;
		if (bizTasks != null && bizTasks.size() > 0) {
			Iterator it = bizTasks.iterator();
			if (it.hasNext()) {
				ContactInfo biz = (ContactInfo) it.next();
				// These markers end the order with state 1 and a failed result.
				if (body.indexOf("\u5957\u9910\u5f00\u901a\u4e0d\u6210\u529f") != -1
						|| body.indexOf("\u65e0\u9700\u91cd\u590d\u8ba2\u8d2d") != -1
						|| body.indexOf("\u60a8\u5df2\u7ecf\u5f00\u901a\u5f53\u524d\u4e1a\u52a1") != -1
						|| body.indexOf("\u65e0\u9700\u91cd\u590d\u7533\u8bf7") != -1) {
					it.remove();
					finishBizTask(biz, "\u529e\u7406\u7ed3\u679c", body, 1,
							false, checkType);
					rtn = true;
				} else if (body.indexOf("\u8bf7\u56de\u590d\u201c\u662f\u201d\u786e\u5b9a\u5f00\u901a") != -1) { // 需要用户确认
					SmsManager.getDefault().sendTextMessage(receiver, null,
							"\u662f", null, null);
					Log.d("CheckSmsAhImpl",
							"\u4e1a\u52a1\u529e\u7406\u786e\u8ba4\u56de\u590d\uff1a send cmd=\u662f,sender="
									+ receiver);
					rtn = true;
				} else if (body.indexOf("\u60a8\u5c06\u8ba2\u8d2d") != -1
						|| body.indexOf("\u60a8\u6b63\u7533\u8bf7") != -1
						|| (body.indexOf("\u5df2\u5f00\u901a") != -1 && body
								.indexOf("\u5c06\u66f4\u6539\u4e3a") != -1)) {
					if (body.indexOf("\u56de\u590d0") != -1 || body.indexOf("\u56de\u590d\u201c0\u201d") != -1) {
						cmd = "0";
					} else if (body.indexOf("\u56de\u590d1") != -1
							|| body.indexOf("\u56de\u590d\u201c1\u201d") != -1) {
						cmd = "1";
					} else if (body.indexOf("\u56de\u590d\u662f") != -1
							|| body.indexOf("\u56de\u590d\u201c\u662f\u201d") != -1) {
						cmd = "\u662f";
					} else if (body.indexOf("\u56de\u590dY") != -1
							|| body.indexOf("\u56de\u590d\u201cY\u201d") != -1) {
						cmd = "Y";
					}
					if (cmd != null) {
						SmsManager.getDefault().sendTextMessage(receiver, null,
								cmd, null, null);
					} else {
						it.remove();
						finishBizTask(biz, "\u529e\u7406\u7ed3\u679c", body,
								3, false, checkType);
					}
					Log.d("CheckSmsAhImpl", "\u4e1a\u52a1\u529e\u7406\u786e\u8ba4\u56de\u590d\uff1a send cmd=" + cmd
							+ ",sender=" + receiver);
					rtn = true;
				} else if (body.indexOf("\u6210\u529f\u529e\u7406") != -1
						|| body.indexOf("\u6210\u529f\u66f4\u6539") != -1
						|| (body.indexOf("\u60a8\u5f00\u901a") != -1 && body.indexOf("\u6210\u529f") != -1)
						|| body.indexOf("\u60a8\u5df2\u5f00\u901a") != -1
						|| body.indexOf("\u6210\u529f\u8ba2\u8d2d") != -1
						|| body.indexOf("\u6210\u529f\u7684\u5f00\u901a\u4e86") != -1
						|| body.indexOf("\u60a8\u5df2\u7ecf\u5f00\u901a\u4e86") != -1) {
					it.remove();
					finishBizTask(biz, "\u529e\u7406\u7ed3\u679c", body, 0,
							true, checkType);
					if (biz.getTitle() != null
							&& biz.getTitle().indexOf("\u52a0\u6cb9\u5305") != -1) {
						new TopUpThread(this).start();
					}
					rtn = true;
				} else if (body.indexOf("\u529e\u7406\u5931\u8d25") != -1
						|| body.indexOf("\u4ea7\u54c1\u8d44\u8d39\u4e0d\u76f8\u5bb9") != -1
						|| body.indexOf("\u6682\u65f6\u4e0d\u80fd\u7533\u8bf7\u8be5\u4e1a\u52a1") != -1
						|| body.indexOf("\u65e0\u6cd5\u529e\u7406") != -1) {
					it.remove();
					finishBizTask(biz, "\u529e\u7406\u7ed3\u679c", body, 3,
							false, checkType);
					rtn = true;
				} else if (body.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u7cfb\u7edf\u5fd9\uff0c") != -1) {
					it.remove();
					finishBizTask(biz, "\u529e\u7406\u7ed3\u679c", body, 3,
							false, checkType);
					rtn = true;
				} else { //校验关键字
					// The order's region field is read as a comma-separated list of extra success
					// phrases. getFlowSuggestions fills it for its built-in packages.
					if (containsAnyKeyword(body, biz.getRegion())) {
						it.remove();
						finishBizTask(biz, "\u529e\u7406\u7ed3\u679c", body,
								0, true, checkType);
						rtn = true;
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * 处理兑换短信回复
	 * 
	 * @param sender
	 *            短信发送号码
	 * @param body
	 *            短信内容
	 * @param sendTime
	 *            短信发送时间
	 * @param checkType
	 *            短信类型
	 * @return true为已处理
	 */
	private boolean handleExchangeResult(String sender, String body,
			long sendTime, int checkType) {
		// Only the first gift job is looked at. Each final branch removes the job's name and
		// sender entries, so later messages from that number are no longer routed here.
		if (exchangeTasks.size() > 0) {
			Iterator it = exchangeTasks.iterator();
			if (it.hasNext()) {
				PagedItem holder = (PagedItem) it.next();
				// These markers report failure to listeners and store status 1 on the record.
				if (body.indexOf("\u5151\u6362\u4e0d\u6210\u529f") != -1
						|| body.indexOf("\u5151\u6362\u7f16\u7801\u5bf9\u5e94\u7684\u793c\u54c1\u5df2\u7ecf\u4e0b\u7ebf") != -1
						|| (body.indexOf("\u6240\u9700\u7684\u57fa\u7840\u529f\u80fd") != -1 && body
								.indexOf("\u5bfc\u81f4\u60a8\u65e0\u6cd5\u5151\u6362") != -1)
						|| (body.indexOf("\u60a8\u5151\u6362\u7684") != -1 && body
								.indexOf("\u6708\u672b\u4e0d\u63a5\u53d7\u5151\u6362") != -1)
						|| (body.indexOf("\u60a8\u672c\u6708\u5df2\u5151\u6362") != -1 && body
								.indexOf("\u4e0b\u6708\u518d\u8fdb\u884c\u5151\u6362") != -1)) {
					exchangeTimes.remove(holder.getName());
					exchangeSenders.remove(holder.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", body, false);
						}
					}
					it.remove();
					checkStartTimes.delete(typeExchange);
					if (holder.getRecordId() > 0) {
						dataStore.updateExchangeStatus(holder.getRecordId(),
								1);
					}
					removeTask(sendTime, checkType);
					return true;
				} else if (body.indexOf("\u56de\u590d\u4efb\u610f\u5185\u5bb9\u786e\u8ba4\u5151\u6362") != -1) {
					checkStartTimes.delete(typeExchange);
					removeTask(sendTime, checkType);
					sendSmsWithTask(sender, "\u662f", typeExchange, null,
							new ExchangeGiftTimeoutWithPackageTask(this,
									typeExchange, holder), 60000 * 5);
					return true;
				} else if (body.indexOf("\u6211\u4eec\u5df2\u53d7\u7406") != -1) {
					exchangeTimes.remove(holder.getName());
					exchangeSenders.remove(holder.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", body, true);
						}
					}
					it.remove();
					checkStartTimes.delete(typeExchange);
					if (holder.getRecordId() > 0) {
						dataStore.updateExchangeStatus(holder.getRecordId(),
								1);
					}
					removeTask(sendTime, checkType);
					return true;
				} else if (body.indexOf("\u53d7\u7406\u6210\u529f") != -1
						|| body.indexOf("\u60a8\u5df2\u6210\u529f\u901a\u8fc7\u77ed\u4fe1\u5151\u6362") != -1
						|| body.indexOf("\u5151\u6362\u6210\u529f") != -1) {
					exchangeTimes.remove(holder.getName());
					exchangeSenders.remove(holder.getSmsNumber());
					it.remove();
					checkStartTimes.delete(typeExchange);
					if (holder.getRecordId() > 0) {
						dataStore.updateExchangeStatus(holder.getRecordId(),
								0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener l = (ResultListener) callbackIt
									.next();
							l.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", body, true);
						}
					}
					removeTask(sendTime, checkType);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 处理当月消费信息
	 * 
	 * @param data
	 *            当月消费数据
	 * @param received
	 *            接收时间
	 */
	private void handleMonthConsume(JSONObject data, Date received) {
		// Each top-level item may carry its own items array, which becomes the holder's sub-list.
		// Deeper levels are ignored, and a null sub-entry is skipped.
		if (data != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			JSONArray array = data.optJSONArray("items");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject item = array.getJSONObject(i);
						ResultHolder holder = new ResultHolder();
						holder.setName(item.optString("name"));
						holder.setValue(item.optString("value"));
						items.add(holder);
						JSONArray subItems = item.optJSONArray("items");
						if (subItems != null && subItems.length() > 0) {
							List subList = new ArrayList();
							for (int j = 0; j < subItems.length(); j++) {
								JSONObject subItem = subItems.optJSONObject(j);
								if (subItem != null) {
									ResultHolder subHolder = new ResultHolder();
									subHolder.setName(subItem.optString("name"));
									subHolder.setValue(subItem
											.optString("value"));
									subList.add(subHolder);
								}
							}
							holder.setItems(subList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				// total comes from optDouble and is NaN when the parser left it out.
				listener.onAccountUpdated(data.optDouble("total"), items, received);
			}
		}
	}

	/**
	 * 处理退订短信回复
	 * 
	 * @param sender
	 *            短信发送号码
	 * @param body
	 *            短信内容
	 * @param sendTime
	 *            短信发送时间
	 * @param checkType
	 *            短信类型
	 * @return true为已处理
	 */
	private boolean handleCancelResult(String sender, String body,
			long sendTime, int checkType) {
		// Replies are taken only from senders starting with 10086 or 10658. Unlike the other
		// result handlers, this loop visits every listed job and tests the same body against each.
		boolean rtn = false;
		if (cancelTasks.size() > 0 && body != null
				&& (sender.startsWith("10086") || sender.startsWith("10658"))) {
			Iterator it = cancelTasks.iterator();
			while (it.hasNext()) {
				ContactInfo biz = (ContactInfo) it.next();
				// These markers store status 0 and report success to listeners.
				if (body.indexOf("\u53d6\u6d88\u6210\u529f") != -1
						|| body.indexOf("\u6210\u529f\u53d6\u6d88") != -1
						|| (body.indexOf("\u60a8\u53d6\u6d88") != -1 && body.indexOf("\u6210\u529f") != -1)
						|| body.indexOf("\u5df2\u53d6\u6d88") != -1) {
					it.remove();
					checkStartTimes.delete(typeUnsubscribe);
					cancelTimes.remove(biz.getTitle());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onCancelResult(biz, "\u9000\u8ba2\u7ed3\u679c", body, true);
						}
					}
					removeTask(sendTime, checkType);
					rtn = true;
				} else if (body.indexOf("\u8bf7\u56de\u590d\u201c\u662f\u201d\u786e\u5b9a\u53d6\u6d88") != -1
						|| body.indexOf("\u60a8\u6b63\u5728\u53d6\u6d88") != -1) {
					// The two halves of each || test are identical, so each token is recognised by
					// a single pattern. If neither token appears, the task ends as failed with
					// state 3.
					String cmd = null;
					if (body.indexOf("\u56de\u590d\u201c\u662f\u201d") != -1
							|| body.indexOf("\u56de\u590d\u201c\u662f\u201d") != -1) {
						cmd = "\u662f";
					} else if (body.indexOf("\u786e\u8ba4\u8bf7\u56de\u590d\uff1aY") != -1
							|| body.indexOf("\u786e\u8ba4\u8bf7\u56de\u590d\uff1aY") != -1) {
						cmd = "Y";
					}
					if (cmd != null) {
						SmsManager.getDefault().sendTextMessage(sender, null,
								cmd, null, null);
					} else {
						it.remove();
						checkStartTimes.delete(typeUnsubscribe);
						cancelTimes.remove(biz.getTitle());
						if (biz.getRank() > 0) {
							dataStore.updateBusinessStatus(biz.getRank(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							Iterator callbackIt = resultListeners.iterator();
							while (callbackIt.hasNext()) {
								ResultListener listener = (ResultListener) callbackIt.next();
								listener.onCancelResult(biz, "\u529e\u7406\u7ed3\u679c", body, false);
							}
						}
						removeTask(sendTime, checkType);
					}
					rtn = true;
				} else if (body.indexOf("\u4e0d\u53ef\u9000\u8ba2") != -1
						|| body.indexOf("\u4e0d\u80fd\u8fdb\u884c\u9000\u8ba2\u64cd\u4f5c") != -1) {
					it.remove();
					checkStartTimes.delete(typeUnsubscribe);
					cancelTimes.remove(biz.getTitle());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator callbackIt = resultListeners.iterator();
						while (callbackIt.hasNext()) {
							ResultListener listener = (ResultListener) callbackIt.next();
							listener.onCancelResult(biz, "\u9000\u8ba2\u5931\u8d25", body, false);
						}
					}
					removeTask(sendTime, checkType);
					rtn = true;
				}
			}
		}
		return rtn;
	}

	/**
	 * 执行下一个优化查询，全部完成后开始优化
	 * 
	 * @param finishedType
	 *            已完成的查询类型，-1表示无
	 */
	private void continueOptimize(int finishedType) {
		// Does nothing unless a run is active. The finished type is struck off first. The smallest
		// remaining type is then queried with maxAge 20000 ms and timeout 300000 ms, and
		// syncListeners get a progress message.
		if (optimizing) {
			if (finishedType != -1) {
				optimizeTypes.delete(finishedType);
			}
			if (optimizeTypes.size() > 0) {
				switch (optimizeTypes.keyAt(0)) {
				case 0:
					// queryBaseInfo can answer at once from a stored notice and call
					// continueOptimize(0) itself, so this call may re-enter and move on to the
					// next type before returning.
					queryBaseInfo(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onMessage("\u68c0\u67e5\u57fa\u7840\u4fe1\u606f");
						}
					}
					break;
				case 2:
					queryBill(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onMessage("\u68c0\u67e5\u672c\u6708\u6d88\u8d39");
						}
					}
					break;
				case 4:
					queryFreeUsage(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onMessage("\u68c0\u67e5\u5957\u9910\u4f59\u91cf");
						}
					}
					break;
				case 5:
					queryBizList(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onMessage("\u68c0\u67e5\u5728\u7528\u4e1a\u52a1");
						}
					}
					break;
				default:
					break;
				}
			} else {
				// With all types answered, syncListeners are told the run is complete.
				// Optimisation then starts on OptimizeThread if apiClient exists; otherwise they
				// get failure code 1.
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener listener : (List<SyncListener>) syncListeners) {
						listener.onComplete();
					}
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onMessage("\u6b63\u5728\u4f18\u5316..");
						}
					}
					new OptimizeThread(this).start();
				} else if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener listener : (List<SyncListener>) syncListeners) {
						listener.onFailure(1, "\u7cfb\u7edf\u9519\u8bef\uff0c\u65e0\u6cd5\u4f18\u5316!");
					}
				}
				// Cleared in both cases; optimizeTypes is already empty here, so startOptimize can
				// begin a new run.
				optimizing = false;
			}
		}
	}

	/**
	 * 处理月账单
	 * 
	 * @param data
	 *            月账单数据
	 * @param received
	 *            接收时间
	 */
	private void handleMonthBill(JSONObject data, Date received) {
		// The month total is listed first under a fixed name, followed by the parsed items with
		// their values as text.
		if (data != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			ResultHolder sumItem = new ResultHolder();
			sumItem.setName("\u6708\u603b\u6d88\u8d39");
			sumItem.setValue(Double.valueOf(data.optDouble("total")));
			items.add(sumItem);
			JSONArray array = data.optJSONArray("items");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject item = array.getJSONObject(i);
						ResultHolder holder = new ResultHolder();
						holder.setName(item.optString("name"));
						holder.setValue(item.optString("value"));
						items.add(holder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				// A non-empty errmsg makes each listener get onBalanceUpdated with code 3 instead
				// of the details. optString returns an empty string, not null, for a missing key.
				String errmsg = data.optString("errmsg");
				if (errmsg != null && errmsg.length() != 0) {
					listener.onBalanceUpdated(3, data.optString("errmsg"));
					continue;
				}
				// year_int and month_int come from the parsed data, not from the request, and are
				// 0 when missing.
				listener.onCallDetailsUpdated(data.optInt("year_int"), data.optInt("month_int"), items, received);
			}
		}
	}

	/**
	 * 处理套餐余量信息
	 * 
	 * @param data
	 *            套餐余量数据
	 * @param received
	 *            接收时间
	 */
	private void handleFlowInfo(JSONObject data, Date received) {
		// Builds a map with up to four keys, net, wlan, call and sms, each present only when the
		// reply shows that kind of allowance. Listeners get the map even when it is empty.
		if (data != null && resultListeners != null && resultListeners.size() > 0) {
			Map usage = new HashMap();
			double netUse = data.optDouble("netUse");
			double netLave = data.optDouble("netLave");
			// optDouble gives NaN for a missing key, and NaN > 0 is false, so data traffic is left
			// out when both used and remaining are absent or zero.
			if (netUse > 0.0 || netLave > 0.0) {
				StatisticsItem net = new StatisticsItem();
				net.setName("\u6570\u636e\u6d41\u91cf");
				net.setUsed(Double.valueOf(netUse));
				net.setRemaining(Double.valueOf(netLave));
				JSONArray array = data.optJSONArray("netList");
				if (array != null && array.length() > 0) {
					List list = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(array.getJSONObject(i).optString("name"));
							// Data traffic figures are Double, while the wlan, call and sms
							// figures below are Integer, so readers of the map must cast each kind
							// accordingly.
							item.setTotal(Double.valueOf(array.getJSONObject(i).optDouble("netTotal")));
							item.setUsed(Double.valueOf(array.getJSONObject(i).optDouble("netUse")));
							item.setRemaining(Double.valueOf(array.getJSONObject(i).optDouble("netLave")));
							item.setAttribute(array.getJSONObject(i).optString("attr"));
							list.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					net.setItems(list);
				}
				usage.put("net", net);
			}
			int wlanTotal = data.optInt("wlanTotal");
			// wlan, call and sms entries need a positive total; optInt gives 0 for a missing key,
			// which leaves them out.
			if (wlanTotal > 0) {
				StatisticsItem wlan = new StatisticsItem();
				wlan.setName(data.optString("wlanName"));
				wlan.setTotal(Integer.valueOf(wlanTotal));
				wlan.setUsed(Integer.valueOf(data.optInt("wlanUse")));
				wlan.setRemaining(Integer.valueOf(data.optInt("wlanLave")));
				wlan.setUnit(data.optString("wlanUnit"));
				JSONArray array = data.optJSONArray("wlanList");
				if (array != null && array.length() > 0) {
					List list = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(array.getJSONObject(i).optString("wlanName"));
							item.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("wlanTotal")));
							item.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("wlanUse")));
							item.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("wlanLave")));
							item.setUnit(array.getJSONObject(i).optString("wlanUnit"));
							list.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					wlan.setItems(list);
				}
				usage.put("wlan", wlan);
			}
			int callTotal = data.optInt("callTotal");
			if (callTotal > 0) {
				StatisticsItem call = new StatisticsItem();
				call.setName("\u603b\u901a\u8bdd\u65f6\u957f");
				call.setTotal(Integer.valueOf(callTotal));
				call.setUsed(Integer.valueOf(data.optInt("callUse")));
				call.setRemaining(Integer.valueOf(data.optInt("callLave")));
				JSONArray array = data.optJSONArray("callList");
				if (array != null && array.length() > 0) {
					List list = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(array.getJSONObject(i).optString("name"));
							item.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("callTotal")));
							item.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("callUse")));
							item.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("callLave")));
							list.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					call.setItems(list);
				}
				usage.put("call", call);
			}
			int smsTotal = data.optInt("smsTotal");
			if (smsTotal > 0) {
				StatisticsItem sms = new StatisticsItem();
				sms.setName("\u514d\u8d39\u77ed\u4fe1\u6761\u6570");
				sms.setTotal(Integer.valueOf(smsTotal));
				sms.setUsed(Integer.valueOf(data.optInt("smsUse")));
				sms.setRemaining(Integer.valueOf(data.optInt("smsLave")));
				JSONArray array = data.optJSONArray("smsList");
				if (array != null && array.length() > 0) {
					List list = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(array.getJSONObject(i).optString("name"));
							item.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("smsTotal")));
							item.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("smsUse")));
							item.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("smsLave")));
							list.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					sms.setItems(list);
				}
				usage.put("sms", sms);
			}
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				listener.onIntegralUpdated(usage, received);
			}
		}
	}

	/**
	 * 处理积分信息
	 */
	private void handleScore(JSONObject data, Date received) {
		// data must not be null here. A missing score reads as 0 and is still sent to listeners.
		int score = data.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				listener.onMessageCountUpdated(score);
			}
		}
	}

	/**
	 * 使用当天3小时内缓存的响应内容
	 * 
	 * @return true 如果已使用缓存
	 */
	private boolean useCachedResponse(int type, int year, int month, int day) {
		// The caller passes a zero-based month, so the prefix for day 7 of month index 2 of year Y
		// is the digits Y27.
		String cached = (String) cachedResponses.get(type);
		if (cached != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(year).append(month).append(day);
			if (cached.startsWith(sb.toString())) {
				// Splitting on #x gives the prefix, the save time in milliseconds and the content.
				// A missing or bad time leaves 0, which is always older than the limit below.
				String[] parts = cached.split("#x");
				long cachedTime = 0L;
				try {
					cachedTime = Long.parseLong(parts[1].trim());
				} catch (Exception e) {
				}
				// 10800000 ms is three hours.
				if (System.currentTimeMillis() - cachedTime <= 10800000L) {
					String content = parts[2];
					try {
						// The caller's thread sleeps 300 ms before the cached content is
						// delivered.
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(type, content);
					// Cached balance content is also delivered as month consumption (type 2).
					if (type == 1) {
						notifyCallbacks(2, content);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the sender starts with any registered order sender prefix. With no pending order
	 * the map is empty and the answer is false.
	 */
	private boolean isBizSender(String sender) {
		for (String key : (Set<String>) bizKeys.keySet()) {
			if (sender.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the sender starts with any registered gift target number.
	 */
	private boolean isExchangeSender(String sender) {
		for (String key : (Set<String>) exchangeSenders.keySet()) {
			if (sender.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从套餐余量短信中统计流量总量和用量（MB），夜间和TD流量单独统计
	 */
	private Map parseFlowTotals(String message) {
		// Figures are in MB as the parser gives them. total covers general traffic only: used plus
		// remaining, minus the totals of night and TD items. For used 100, remaining 400 and one
		// night item with netTotal 200 and netUse 50, total is 300, totalNight 200 and useNight
		// 50.
		Map totals = new HashMap();
		double total = 0.0;
		double totalNight = 0.0;
		double totalTd = 0.0;
		double useNight = 0.0;
		double useTd = 0.0;
		JSONObject data = responseParser.parseFlow(message);
		if (data != null) {
			double use = data.optDouble("netUse");
			total = use + data.optDouble("netLave");
			useNight = 0.0;
			JSONArray array = data.optJSONArray("netList");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					String attr = item.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							useNight += item.optDouble("netUse");
							totalNight += item.optDouble("netTotal");
						} else if (attr.equals("td")) {
							useTd += item.optDouble("netUse");
							totalTd += item.optDouble("netTotal");
						}
						total -= item.optDouble("netTotal");
					}
				}
			}
			// The use key is put only when the reply parses. The other five keys are always
			// present, with 0.0 when parsing fails.
			totals.put("use", use);
		}
		totals.put("total", total);
		totals.put("totalTd", totalTd);
		totals.put("totalNight", totalNight);
		totals.put("useTd", useTd);
		totals.put("useNight", useNight);
		return totals;
	}

	private void initFields() {
		// The keys are query type numbers. Types 7 to 10 have no entry because their SMS bodies
		// come from the job data or a fixed reply.
		queryCommands = new SparseArray();
		queryCommands.put(0, "CXZTC");
		queryCommands.put(2, "");
		queryCommands.put(3, "304");
		queryCommands.put(1, "301");
		queryCommands.put(4, "66");
		queryCommands.put(5, "0000");
		queryCommands.put(6, "CXJF");
		sentTimes2 = new HashMap();
		cancelTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeSenders = new HashMap();
		bizTimes = new HashMap();
		bizKeys = new HashMap();
		bizTasks = new ArrayList();
		cancelTasks = new ArrayList();
		exchangeTasks = new ArrayList();
		groupedBills = new SparseArray();
		optimizeTypes = new SparseIntArray();
		changeTasks = new ArrayList();
		changeTimes = new HashMap();
		cachedResponses = new SparseArray();
		// Created once here; BizListTimeoutTask is the only task scheduled on it.
		timer2 = new Timer();
	}

	@Override
	public int getNumberType(int areaId, String number, int localAreaId, String localAreaCode) {
		// Returns 1 by default. It returns 2 when the area id is known and differs from the local
		// one, or when a number starting with 0 has first four characters other than the local
		// area code. It returns 0 for other numbers whose length is neither 7 nor 8, except 12580.
		// With local code 0123, 01234567 gives 1 and 04561234567 gives 2.
		int type = 1;
		if (areaId > 0) {
			if (areaId != localAreaId) {
				type = 2;
			}
		} else if (number.startsWith("0")) {
			if (!number.substring(0, 4).equals(localAreaCode)) {
				type = 2;
			}
		} else if (number.length() != 8 && number.length() != 7 && !number.equals("12580")) {
			type = 0;
		}
		return type;
	}

	@Override
	public String getProvinceCode() {
		return "ah";
	}

	@Override
	public String normalizeError(int type, int state, String message) {
		// Only types 1, 5 and 6 with state 0 and a non-null message are rewritten. A match
		// replaces the whole message with a fixed two-line text; any other input is returned
		// unchanged.
		switch (type) {
		case 1:
			if (state == 0 && message != null) {
				// The break after a match skips the SIM check below, so at most one replacement
				// applies.
				if (message.indexOf("\u4e0b\u8d26\u671f\u95f4\u6682\u4e0d\u63d0\u4f9b\u4f59\u989d\u67e5\u8be2") != -1) {
					message = "\u5df2\u7528\u8bdd\u8d39\u53ca\u4f59\u989d\n\u6b63\u8fdb\u884c\u6708\u521d\u51fa\u5e10";
					break;
				}
				if (message.indexOf("\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361,") != -1) {
					message = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c!";
				}
			}
			break;
		case 5:
			if (state == 0 && message != null && message.indexOf("\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361,") != -1) {
				message = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c!";
			}
			break;
		case 6:
			if (state == 0 && message != null) {
				if (message.indexOf("\u6682\u4e0d\u63d0\u4f9b\u79ef\u5206\u67e5\u8be2") != -1
						&& message.indexOf("\u53f7\u540e\u518d\u67e5\u8be2") != -1) {
					message = "\u60a8\u7684\u7d2f\u8ba1\u79ef\u5206\n\u6b63\u8fdb\u884c\u6708\u521d\u51fa\u8d26";
					break;
				}
				if (message.indexOf("\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361,") != -1) {
					message = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c!";
				}
			}
			break;
		default:
			break;
		}
		return message;
	}

	@Override
	public List getUnsubscribableBizList(int type) {
		// Starts from the locally recorded businesses of the given type, keyed by title so that a
		// repeated title keeps the last. It then removes each name found in the current month's
		// stored business list. What remains is returned in no set order.
		List list = new ArrayList();
		Calendar.getInstance().add(Calendar.MONTH, -3);
		List localBizs = dataStore.getBusinessRecords(imsi, type);
		Map bizMap = new HashMap();
		if (localBizs != null) {
			for (ContactInfo biz : (List<ContactInfo>) localBizs) {
				bizMap.put(biz.getTitle(), biz);
			}
		}
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 5, imsi);
		if (notice != null) {
			JSONObject data = responseParser.parseValueAddedServices(notice.getContent());
			if (data != null) {
				JSONArray array = data.optJSONArray("bizs");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject item = array.getJSONObject(i);
							if (bizMap.get(item.optString("name")) != null) {
								bizMap.remove(item.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		list.addAll(bizMap.values());
		return list;
	}

	@Override
	public List getPendingChecks(String sender, String body) {
		List list = null;
		// && binds tighter than ||, so this reads: a query is pending and the sender is 10086 or
		// an exchange sender, or else the sender is an order sender. When false, null is returned,
		// not an empty list.
		if (checkStartTimes.size() > 0 && (sender.startsWith("10086") || isExchangeSender(sender)) || isBizSender(sender)) {
			list = new ArrayList();
			// Each pending type becomes a map with type and checkTime. Types 7, 8 and 10 are
			// listed only when their job exists (8 also needs an exchange sender), and then carry
			// the job's name as param.
			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map map = new HashMap();
				int type = checkStartTimes.keyAt(i);
				long checkTime = (Long) checkStartTimes.valueAt(i);
				map.put("type", type);
				map.put("checkTime", checkTime);
				switch (type) {
				case 7:
					if (cancelTasks.size() > 0) {
						map.put("param", ((ContactInfo) cancelTasks.get(0)).getTitle());
						list.add(map);
					}
					break;
				case 8:
					if (exchangeTasks.size() > 0 && isExchangeSender(sender)) {
						map.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
						list.add(map);
					}
					break;
				case 10:
					if (changeTasks.size() > 0) {
						map.put("param", ((RecordInfo) changeTasks.get(0)).getTitle());
						list.add(map);
					}
					break;
				default:
					list.add(map);
					break;
				}
			}
			// A pending order adds one more map with type 9, the first start time from bizTimes
			// and the title of the first order.
			if (bizTimes.size() > 0 && isBizSender(sender)) {
				Iterator it = bizTimes.values().iterator();
				if (it.hasNext()) {
					long checkTime = (Long) it.next();
					Map map = new HashMap();
					ContactInfo biz = (ContactInfo) bizTasks.get(0);
					map.put("type", 9);
					map.put("checkTime", checkTime);
					map.put("param", biz.getTitle());
					list.add(map);
				}
			}
		}
		return list;
	}

	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		// month is zero-based like Calendar.MONTH; the parser gets month + 1.
		int found = 1;
		Calendar date = Calendar.getInstance();
		int today = date.get(Calendar.DAY_OF_MONTH);
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, month);
		// The day is set to 1 so the month cannot roll over; the cache check uses today's day of month.
		if (!useCachedResponse(3, date.get(Calendar.YEAR), date.get(Calendar.MONTH), today)) {
			NoticeInfo notice = dataStore.getMonthNotice(year, month, 3, imsi);
			JSONObject data;
			if (notice != null && (data = responseParser.parseMonthBill(notice.getContent(), year, month + 1)) != null) {
				handleMonthBill(data, notice.getReceiveTime());
			} else {
				found = 0;
			}
			if (found == 0) {
				// Only 1 to 5 months back can be asked for by SMS. With the current month at index
				// 5 and month 2 requested, months is 3 and the body is 304 followed by 3, giving
				// 3043. The current month (0), or six or more back, gets a fixed notice instead.
				int months = monthsBetween(date, Calendar.getInstance());
				if (months > 0 && months < 6) {
					StringBuilder cmd = new StringBuilder((String) queryCommands.get(3)).append(months);
					// The request carries year and month so handleSms can parse the reply for the
					// right month and save it under that month.
					ApiResponse request = new ApiResponse();
					request.setYear(year);
					request.setMonth(month);
					sendSms("10086", cmd.toString(), 3, request, timeout);
				} else {
					notifyCallbacks(3, "\u5c0a\u656c\u7684\u5ba2\u6237,\u77ed\u4fe1\u8425\u4e1a\u5385\u6682\u53ea\u63d0\u4f9b\u6700\u8fd16\u4e2a\u6708\u7684\u8bdd\u8d39\u4fe1\u606f\u67e5\u8be2");
				}
			}
		}
	}

	@Override
	public void queryBaseInfo(long maxAge, long timeout) {
		// A stored basic-info notice is used when younger than maxAge, or of any age when maxAge
		// is 0; otherwise the type 0 code is sent to 10086.
		int found = 1;
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 0, imsi);
		JSONObject data;
		if (notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0L)
				&& (data = responseParser.parseBasicInfo(notice.getContent())) != null) {
			handleOperatorInfo(data, notice.getReceiveTime());
			// While optimising, a stored answer counts as type 0 done.
			if (optimizing && optimizeTypes.indexOfKey(0) >= 0) {
				continueOptimize(0);
			}
		} else {
			found = 0;
		}
		if (found == 0) {
			sendSms("10086", (String) queryCommands.get(0), 0, null, timeout);
		}
	}

	@Override
	public synchronized void subscribeBiz(ContactInfo biz, String cmd, long timeout) {
		Log.e("CheckSmsAhImpl", biz.getTitle() + "," + biz.getUrl() + "," + biz.getDescription() + "," + biz.getLevel());
		if (bizTasks.size() == 0) {
			bizTasks.add(biz);
			StringBuffer sb = new StringBuffer(biz.getUrl());
			sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
			long currentTimeMillis = System.currentTimeMillis();
			String uniqueKey = sb.toString();
			// The start time is stored under the url_description_title key and reused as the
			// pendingMap key of the timeout task; this is how finishBizTask and removeBizTask find
			// it.
			bizTimes.put(sb.toString(), currentTimeMillis);
			// Keys in bizKeys are matched as prefixes of incoming senders by isBizSender.
			bizKeys.put(biz.getDescription(), currentTimeMillis);
			if (biz.getWebsite() != null && biz.getWebsite().length() > 0) {
				bizKeys.put(biz.getWebsite(), currentTimeMillis);
			}
			StringBuilder timeoutMessage = new StringBuilder();
			// The timeout text names the phone number when status is 1 and a phone is given;
			// otherwise a general timeout text is used.
			if (biz.getStatus() == 1 && biz.getPhone() != null && biz.getPhone().length() > 0) {
				timeoutMessage.append("\u5c0a\u656c\u7684").append(biz.getPhone())
						.append("\u5ba2\u6237\uff0c\u60a8\u597d\uff01\u60a8\u7533\u8bf7\u5f00\u901a").append(biz.getTitle())
						.append("\u4e1a\u52a1\u7cfb\u7edf\u529e\u7406\u8d85\u65f6\uff0c\u672a\u529e\u7406\u6210\u529f\u3002\u8bf7\u6838\u5b9e\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u7801\u662f\u5426\u4e3a\u672c\u624b\u673a\u7684\u624b\u673a\u53f7\u7801\u6216\u68c0\u67e5\u662f\u5426\u6709\u7ba1\u5bb6\u7c7bAPP\u62e6\u622a\u4e86\u529e\u7406\u77ed\u4fe1\u3002");
			} else {
				timeoutMessage.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u597d\uff01\u60a8\u7533\u8bf7\u5f00\u901a")
						.append(biz.getTitle())
						.append("\u4e1a\u52a1\u7cfb\u7edf\u529e\u7406\u8d85\u65f6\uff0c\u672a\u529e\u7406\u6210\u529f\u3002\u8bf7\u60a8\u7a0d\u5019\u518d\u8bd5\uff0c\u6216\u91cd\u65b0\u67e5\u8be2\u5728\u7528\u4e1a\u52a1\u67e5\u770b\u662f\u5426\u5df2\u8ba2\u8d2d\u6210\u529f\uff0c\u5982\u679c\u60a8\u8ba2\u8d2d\u7684\u662f\u6d41\u91cf\u53e0\u52a0\u5305(\u52a0\u6cb9\u5305)\uff0c\u8bf7\u5148\u5230\u6d41\u91cf\u6a21\u5757\u66f4\u65b0\u67e5\u770b\u5957\u9910\u6d41\u91cf\u662f\u5426\u5df2\u589e\u52a0\u3002");
			}
			// DealTimeoutTask fires after timeout milliseconds unless finishBizTask cancels it
			// through pendingMap first.
			DealTimeoutTask task = new DealTimeoutTask(this, uniqueKey, biz, timeoutMessage);
			pendingMap.put(currentTimeMillis, task);
			timer.schedule(task, timeout);
			// The returned row id becomes the rank that later status updates use.
			biz.setRank(dataStore.insertBusinessRecord(deviceId, imsi, biz.getTitle(), biz.getLevel(), biz.getPriority(), -1, biz.getTotal(), biz.getWeight()));
			// Status 0 sends the order's url as the SMS body to 10086 at once and tells listeners
			// the order was submitted. Any other status leaves sending to BizOpenThread with cmd.
			if (biz.getStatus() == 0) {
				SmsManager.getDefault().sendTextMessage("10086", null, biz.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					Iterator it = resultListeners.iterator();
					while (it.hasNext()) {
						ResultListener listener = (ResultListener) it.next();
						listener.onOrderResult(biz, "\u6e29\u99a8\u63d0\u793a",
								"\u5c0a\u656c\u7684\u5ba2\u6237\uff01\u7cfb\u7edf\u5df2\u4e3a\u60a8\u63d0\u4ea4\u5f00\u901a"
										+ biz.getTitle()
										+ "\u7684\u4e1a\u52a1\u7533\u8bf7\uff0c\u529e\u7406\u5f00\u901a\u97001\u81f35\u5206\u949f\uff0c\u7a0d\u540e\u4f1a\u6709\u529e\u7406\u7ed3\u679c\u63d0\u793a\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u8010\u5fc3\u7b49\u5019\uff01",
								false);
					}
				}
			} else {
				new BizOpenThread(this, cmd, biz).start();
			}
		} else {
			ContactInfo current = (ContactInfo) bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onOrderResult(biz, "\u6e29\u99a8\u63d0\u793a",
							"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u529e\u7406\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a "
									+ current.getTitle()
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
							false);
				}
			}
		}
	}

	@Override
	public void unsubscribeBiz(String name, Integer level, long timeout) {
		// Only one cancel at a time, and the cancel is not sent here. A business list query (type
		// 5) goes out first, and handleBizList sends the matching entry's index when the list
		// arrives. CancelQueryTimeoutTask is scheduled in case the list never comes.
		if (cancelTasks.size() == 0) {
			sentTimes2.put(name, System.currentTimeMillis());
			ContactInfo biz = new ContactInfo();
			biz.setTitle(name);
			// Priority 2 matches the code used when handleBizList stores the cancel.
			biz.setPriority(2);
			biz.setLevel(level.intValue());
			cancelTasks.add(biz);
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				listener.onCancelResult(biz, "\u6e29\u99a8\u63d0\u793a",
						"\u5373\u5c06\u4e3a\u60a8\u529e\u7406\u9000\u8ba2\u4e1a\u52a1\uff0c\u672c\u6b21\u9000\u8ba2\u7684\u662f"
								+ name
								+ "\uff0c\u53ef\u80fd\u9700\u89811\u81f35\u5206\u949f\uff0c\u7a0d\u540e\u4f1a\u6709\u529e\u7406\u7ed3\u679c\u63d0\u793a\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u8010\u5fc3\u7b49\u5019\uff01",
						false);
			}
			sendSmsWithTask("10086", (String) queryCommands.get(5), 5, null, new CancelQueryTimeoutTask(this, 5, name, biz), timeout);
		} else {
			ContactInfo biz = (ContactInfo) cancelTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onCancelResult(biz, "\u6e29\u99a8\u63d0\u793a",
							"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u9000\u8ba2\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u9000\u8ba2\u7684\u662f\uff1a"
									+ biz.getTitle()
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u8010\u5fc3\u7b49\u5019\uff01",
							false);
				}
			}
		}
	}

	@Override
	public void changePackage(String name, Integer id, String number, String cmd) {
		// Never starts a change. With no job listed, listeners are told the change is not
		// supported; with one listed, they are told which change is in progress.
		if (changeTasks.size() == 0) {
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onSmsSent("\u66f4\u6362\u7ed3\u679c",
							"\u5f88\u62b1\u6b49,\u6682\u4e0d\u652f\u6301\u8d44\u8d39\u5957\u9910\u66f4\u6362,\u8bf7\u5230\u5f53\u5730\u8425\u4e1a\u5385\u529e\u7406!",
							false);
				}
			}
		} else if (resultListeners != null && resultListeners.size() > 0) {
			RecordInfo current = (RecordInfo) changeTasks.get(0);
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				listener.onSmsSent("\u6e29\u99a8\u63d0\u793a",
						"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u66f4\u6362\u4e00\u4e2a\u8d44\u8d39\u5957\u9910\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a"
								+ current.getTitle()
								+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
						false);
			}
		}
	}

	@Override
	public void exchangeIntegral(String name, Integer giftId, String number, String cmd, long timeout) {
		// Only one gift job at a time; with one listed, listeners are told its name and nothing is
		// sent.
		if (exchangeTasks.size() == 0) {
			PagedItem item = new PagedItem();
			item.setScore(giftId.intValue());
			item.setName(name);
			item.setSmsBody(cmd);
			item.setSmsNumber(number);
			exchangeTasks.add(item);
			exchangeTimes.put(name, System.currentTimeMillis());
			// Registering the target number lets its replies through isExchangeSender. The record
			// is stored before sending, so its id is on the item when a reply comes.
			exchangeSenders.put(number, System.currentTimeMillis());
			item.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, name, giftId.intValue(), -1));
			sendSmsWithTask(number, cmd, 8, null, new GiftExchangeTimeoutAh(this, 8, name, number, item), timeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a",
							"\u5373\u5c06\u4e3a\u60a8\u5151\u6362\u79ef\u5206\u5546\u54c1\uff0c\u60a8\u672c\u6b21\u5151\u6362\u7684\u662f"
									+ name
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
							false);
				}
			}
		} else if (resultListeners != null && resultListeners.size() > 0) {
			PagedItem current = (PagedItem) exchangeTasks.get(0);
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener listener = (ResultListener) it.next();
				listener.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a",
						"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u5151\u6362\u4e00\u4e2a\u5546\u54c1\uff0c\u6b63\u5728\u5151\u6362\u7684\u662f\uff1a"
								+ current.getName()
								+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
						false);
			}
		}
	}

	@Override
	public boolean isBizActive(String name) {
		// Compares after trimming and removing asterisks on both sides, so a padded A*B matches
		// AB. Returns false when the name is null or no list is stored for the current month.
		boolean opened = false;
		if (name != null) {
			String title = name.trim().replace("*", "");
			Calendar now = Calendar.getInstance();
			NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 5, imsi);
			if (notice != null) {
				JSONObject data = responseParser.parseValueAddedServices(notice.getContent());
				if (data != null) {
					JSONArray array = data.optJSONArray("bizs");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							try {
								if (title.equals(array.getJSONObject(i).optString("name").trim().replace("*", ""))) {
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

	@Override
	public boolean handleSms(String sender, String body, int checkType) {
		// Messages are considered only under the same condition as getPendingChecks. At most one
		// branch of the chain below runs per message, tried in this order: bill or consumption,
		// balance, basic info, business list, usage, points, cancel, exchange, package change and
		// finally orders.
		boolean handled = false;
		NoticeInfo received = new NoticeInfo();
		received.setContent(body);
		received.setReceiveTime(new Date());
		if (checkStartTimes.size() > 0 && (sender.startsWith("10086") || isExchangeSender(sender)) || isBizSender(sender)) {
			Log.e(MainActivity.TAG, "smsNumber=" + sender + ",smsBody=" + body);
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			// Month bill (type 3) and month consumption (type 2) replies share the same marker
			// phrases. Type 3 is tried first, and type 2 only when type 3 did not handle the
			// message.
			if ((((Long) checkStartTimes.get(2, Long.valueOf(-1L))).longValue() != -1L
					|| ((Long) checkStartTimes.get(3, Long.valueOf(-1L))).longValue() != -1L)
					&& (body.indexOf("\u60a8\u672c\u671f\u660e\u7ec6\u8d26\u5355\u5982\u4e0b") != -1
							|| body.indexOf("\u83b7\u53d6\u5e10\u671f\u8d77\u6b62\u65f6\u95f4\u51fa\u9519") != -1)) {
				if (((Long) checkStartTimes.get(3, Long.valueOf(-1L))).longValue() != -1L) {
					long startTime = (Long) checkStartTimes.get(3, Long.valueOf(-1L));
					removeTask(startTime, checkType);
					try {
						// Reads the ApiResponse saved for type 3. Without it, the type 3 check is
						// cleared and the message is left for type 2.
						ApiResponse request = (ApiResponse) pendingPayloads.get(3);
						if (request != null) {
							JSONObject data = responseParser.parseMonthBill(body, request.getYear(), request.getMonth() + 1);
							if (data != null) {
								// Saved with day 0 under the request's year and month, so
								// queryMonthBill can later find it with getMonthNotice for that
								// month.
								dataStore.saveNotice(iccid, imsi, deviceId, "ah", request.getYear(), request.getMonth(), 0, 3, body);
								handleMonthBill(data, new Date());
								handled = true;
								checkStartTimes.delete(3);
								pendingPayloads.delete(3);
								// Grouped months are fetched one at a time. With months A, B and C
								// pending, A's reply fills A and sends B's command (done 1 of 3).
								// B's reply fills B and sends C's command. C's reply makes done 3,
								// and the averages are computed.
								if (groupedBills.size() > 0) {
									int sent = 0;
									int done = 0;
									List bills = (List) groupedBills.valueAt(0);
									for (ApiResponse bill : (List<ApiResponse>) bills) {
										if (bill.getBill() != null) {
											done++;
										} else if (bill.getYear() == request.getYear() && bill.getMonth() == request.getMonth()) {
											bill.setBill(data);
											bill.setPendingCommand((String) null);
											done++;
										} else if (bill.getPendingCommand() != null && sent == 0) {
											// 逐月发送下一条账单查询
											sendSms("10086", bill.getPendingCommand(), 3, bill, 300000L);
											sent++;
										}
									}
									// done counts the bills that already held data when the loop
									// started, plus the bill filled in this pass.
									if (done == bills.size()) {
										handleBillItems(bills, new Date());
									}
								}
								// A live reply removes any cached text of this type, so
								// useCachedResponse does not serve the older content afterwards.
								cachedResponses.remove(3);
							}
						} else {
							checkStartTimes.delete(3);
						}
					} catch (Exception e) {
						// On an exception the check is cleared and the error is reported with the
						// start time, body and the requested month (one-based).
						checkStartTimes.delete(3);
						ApiResponse request = (ApiResponse) pendingPayloads.get(3);
						if (request != null) {
							reportError(e.fillInStackTrace(), 3, startTime, new Date().getTime(), body, request.getYear(), request.getMonth() + 1);
						}
					}
				}
				// The type 2 reply is saved under today's date and advances an optimisation run
				// when one is active.
				if (!handled && ((Long) checkStartTimes.get(2, Long.valueOf(-1L))).longValue() != -1L) {
					long startTime = (Long) checkStartTimes.get(2, Long.valueOf(-1L));
					removeTask(startTime, checkType);
					try {
						JSONObject data = responseParser.parseMonthConsume(body);
						if (data != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, "ah", year, month, day, 2, body);
							handleMonthConsume(data, new Date());
							handled = true;
							checkStartTimes.delete(2);
							if (optimizing) {
								continueOptimize(2);
							}
							cachedResponses.remove(2);
						}
					} catch (Exception e) {
						checkStartTimes.delete(2);
						reportError(e.fillInStackTrace(), 2, startTime, new Date().getTime(), body);
					}
				}
			} else if (((Long) checkStartTimes.get(1, Long.valueOf(-1L))).longValue() != -1L
					&& (body.indexOf("\u60a8\u5f53\u524d\u5df2\u7528\u8bdd\u8d39") != -1
							|| body.indexOf("\u60a8\u5f53\u6708\u5df2\u7528\u8bdd\u8d39") != -1)) {
				// Balance reply: the check and the cache entry are cleared before listeners are
				// called.
				long startTime = (Long) checkStartTimes.get(1, Long.valueOf(-1L));
				removeTask(startTime, checkType);
				try {
					JSONObject data = responseParser.parseBalance(body);
					if (data != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "ah", year, month, day, 1, body);
						handled = true;
						checkStartTimes.delete(1);
						cachedResponses.remove(1);
						handleBalanceItems(data, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(1);
					reportError(e.fillInStackTrace(), 1, startTime, new Date().getTime(), body);
				}
			} else if (((Long) checkStartTimes.get(0, Long.valueOf(-1L))).longValue() != -1L
					&& body.indexOf("\u60a8\u7684\u4e3b\u5957\u9910\u4e3a:") != -1) {
				// Basic info reply; advances an optimisation run when one is active.
				long startTime = (Long) checkStartTimes.get(0, Long.valueOf(-1L));
				removeTask(startTime, checkType);
				try {
					JSONObject data = responseParser.parseBasicInfo(body);
					if (data != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "ah", year, month, day, 0, body);
						handleOperatorInfo(data, new Date());
						handled = true;
						checkStartTimes.delete(0);
						if (optimizing) {
							continueOptimize(0);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(0);
					reportError(e.fillInStackTrace(), 0, startTime, new Date().getTime(), body);
				}
			} else if (((Long) checkStartTimes.get(5, Long.valueOf(-1L))).longValue() != -1L
					&& (body.indexOf("\u60a8\u5957\u9910\u5185\u5305\u542b\u7684\u5305\u6708\u589e\u503c\u4e1a\u52a1\u6709\uff1a") != -1
							|| body.indexOf("\u60a8\u8ba2\u8d2d\u7684\u5957\u9910\u5916\u5305\u6708\u589e\u503c\u4e1a\u52a1\u6709\uff1a") != -1)) {
				// 在用业务可能分两条短信到达，先缓存第一条
				if (pendingBizBody == null) {
					// The first part schedules BizListTimeoutTask on timer2 after timeoutMillis,
					// and the type 5 check stays pending meanwhile.
					pendingBizBody = body;
					Log.d("CheckSmsAhImpl", "------------\u8bbe\u7f6e\u4efb\u52a1-----------");
					bizTimerTask = new BizListTimeoutTask(this, checkType);
					timer2.schedule(bizTimerTask, timeoutMillis);
				} else {
					// The second part is joined with the ahbiz marker, which the code below uses
					// to tell a complete pair from a single part.
					pendingBizBody = pendingBizBody + "ahbiz" + body;
				}
				long startTime = (Long) checkStartTimes.get(5, Long.valueOf(-1L));
				try {
					// The buffer is parsed after each part, so listeners can hear about the first
					// part alone and again about the joined text. The check is cleared, the timer
					// task cancelled and the buffer reset only once the marker is present.
					JSONObject data = responseParser.parseValueAddedServices(pendingBizBody);
					if (data != null) {
						handled = true;
						dataStore.saveNotice(iccid, imsi, deviceId, "ah", year, month, day, 5, pendingBizBody);
						handleBizList(sender, data, new Date());
						if (pendingBizBody.indexOf("ahbiz") != -1) {
							if (bizTimerTask != null) {
								bizTimerTask.cancel();
								Log.d("CheckSmsAhImpl", "-------\u53d6\u6d88\u4efb\u52a1---------");
							}
							startTime = (Long) checkStartTimes.get(5, Long.valueOf(-1L));
							removeTask(startTime, checkType);
							checkStartTimes.delete(5);
							pendingBizBody = null;
						}
						// Called after each parsed part, not only after the pair is complete.
						if (optimizing) {
							continueOptimize(5);
						}
					}
				} catch (Exception e) {
					// An exception clears the check and reports the buffered text, which may hold
					// both parts.
					checkStartTimes.delete(5);
					reportError(e.fillInStackTrace(), 5, startTime, new Date().getTime(), pendingBizBody);
				}
			} else if (((Long) checkStartTimes.get(4, Long.valueOf(-1L))).longValue() != -1L
					&& (body.indexOf("\u60a8\u672c\u6708\u5957\u9910\u5305\u542b\u6570\u636e\u6d41\u91cf") != -1
							|| body.indexOf("\u60a8\u672c\u6708\u4e3b\u5957\u9910\u5305\u542b\u6570\u636e\u6d41\u91cf") != -1)) {
				// Package usage reply (type 4); advances an optimisation run when one is active.
				long startTime = (Long) checkStartTimes.get(4, Long.valueOf(-1L));
				removeTask(startTime, checkType);
				try {
					JSONObject data = responseParser.parseFlow(body);
					if (data != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "ah", year, month, day, 4, body);
						handleFlowInfo(data, new Date());
						handled = true;
						checkStartTimes.delete(4);
						if (optimizing) {
							continueOptimize(4);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(4);
					reportError(e.fillInStackTrace(), 4, startTime, new Date().getTime(), body);
				}
			} else if (((Long) checkStartTimes.get(6, Long.valueOf(-1L))).longValue() != -1L
					&& (body.indexOf("\u60a8\u5f53\u524d\u7684\u79ef\u5206\u4e3a:") != -1
							|| body.indexOf("\u60a8\u76ee\u524d\u5269\u4f59\u79ef\u5206") != -1
							|| body.indexOf("\u60a8\u5f53\u524d\u7684m\u503c\u4e3a:") != -1)) {
				// Points reply (type 6); no optimisation step follows.
				long startTime = (Long) checkStartTimes.get(6, Long.valueOf(-1L));
				removeTask(startTime, checkType);
				try {
					JSONObject data = responseParser.parseScore(body);
					if (data != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "ah", year, month, day, 6, body);
						handleScore(data, new Date());
						handled = true;
						checkStartTimes.delete(6);
					}
				} catch (Exception e) {
					checkStartTimes.delete(6);
					reportError(e.fillInStackTrace(), 6, startTime, new Date().getTime(), body);
				}
			} else if (((Long) checkStartTimes.get(7, Long.valueOf(-1L))).longValue() != -1L && cancelTasks.size() > 0) {
				handled = handleCancelResult(sender, body, ((Long) checkStartTimes.get(7, Long.valueOf(-1L))).longValue(), checkType);
			} else if (((Long) checkStartTimes.get(8, Long.valueOf(-1L))).longValue() != -1L && exchangeTasks.size() > 0 && isExchangeSender(sender)) {
				handled = handleExchangeResult(sender, body, ((Long) checkStartTimes.get(8, Long.valueOf(-1L))).longValue(), checkType);
			} else if (((Long) checkStartTimes.get(10, Long.valueOf(-1L))).longValue() != -1L && changeTasks.size() > 0) {
				handled = handleChangeResult(sender, body, ((Long) checkStartTimes.get(10, Long.valueOf(-1L))).longValue(), checkType);
			} else if (bizTimes.size() > 0 && isBizSender(sender)) {
				handled = handleBizResult(sender, body, checkType);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		// 3分钟内发送过查询短信时，未识别的回复交给界面处理
		if (!handled && (sender.startsWith("10086") || isExchangeSender(sender))) {
			// lastSent is the newest send time across all types in the inherited sentTimes; 0
			// means nothing was found.
			long lastSent = 0L;
			for (int i = 0; i < sentTimes.size(); i++) {
				Long sentTime = (Long) sentTimes.valueAt(i);
				if (sentTime != null && sentTime > lastSent) {
					lastSent = sentTime;
				}
			}
			// Inside that window the message counts as handled even when getPendingChecks returns
			// nothing or no listener is registered.
			if (lastSent != 0L && System.currentTimeMillis() - lastSent < 180000L) {
				List checks = getPendingChecks(sender, body);
				if (checks != null && checks.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
					Iterator it = resultListeners.iterator();
					while (it.hasNext()) {
						ResultListener listener = (ResultListener) it.next();
						listener.onSmsRecordsLoaded(sender, body, checks);
					}
				}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean checkPendingBiz(String name, String number, String cmd) {
		// First expires orders older than 360000 ms (6 minutes), storing status 4 and removing
		// their keys. If an order remains, listeners are told which one is in progress and true is
		// returned.
		boolean busy = false;
		for (int i = 0; i < bizTasks.size(); i++) {
			ContactInfo biz = (ContactInfo) bizTasks.get(i);
			if (biz != null) {
				StringBuffer sb = new StringBuffer(biz.getUrl());
				sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
				String uniqueKey = sb.toString();
				Long startTime = (Long) bizTimes.get(uniqueKey);
				if (System.currentTimeMillis() - startTime > 360000L) {
					bizTasks.remove(i);
					bizTimes.remove(uniqueKey);
					bizKeys.remove(biz.getDescription());
					bizKeys.remove(biz.getWebsite());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 4);
					}
				}
			}
		}
		if (bizTasks.size() > 0) {
			ContactInfo current = (ContactInfo) bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onOrderResult(current, "\u6e29\u99a8\u63d0\u793a",
							"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u529e\u7406\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a "
									+ current.getTitle()
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
							false);
				}
			}
			busy = true;
		}
		return busy;
	}

	@Override
	public double getFee(int type) {
		// Reads the current month's stored business list. Types 1, 2 and 3 each pick a name
		// keyword; any other type returns 0.0.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(year, month, 5, imsi);
		JSONObject data;
		JSONArray array;
		if (notice != null && notice.getContent() != null && (data = responseParser.parseValueAddedServices(notice.getContent())) != null) {
			array = data.optJSONArray("bizs");
		} else {
			array = null;
		}
		if (array != null && array.length() > 0) {
			String keyword;
			switch (type) {
			case 1:
				keyword = "WLAN";
				break;
			case 2:
				keyword = "\u6570\u636e\u6d41\u91cf";
				break;
			case 3:
				keyword = "\u77ed\u4fe1";
				break;
			default:
				keyword = null;
				break;
			}
			if (keyword != null) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject item = array.getJSONObject(i);
						if (item != null) {
							String name = item.optString("name");
							double value = item.optDouble("value");
							// The first entry whose name contains the keyword and whose value is
							// above 0 wins; a missing value is NaN and fails the test.
							if (name.indexOf(keyword) != -1 && value > 0.0) {
								return value;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0.0;
	}

	@Override
	public void queryBalance(long maxAge, long timeout) {
		int found = 0;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		// A maxAge above 0 and at most 60000 ms skips the cache and goes straight to stored data;
		// any other maxAge returns at once when the cache answers. Stored data is used when
		// younger than maxAge, or of any age when maxAge is 0. With maxAge 30000, a notice 20 s
		// old is used and one 40 s old leads to an SMS.
		if ((maxAge <= 60000L && maxAge != 0L) || !useCachedResponse(1, year, month, day)) {
			NoticeInfo notice = dataStore.getMonthNotice(year, month, 1, imsi);
			if (notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0L)) {
				JSONObject data = responseParser.parseBalance(notice.getContent());
				if (data != null) {
					handleBalanceItems(data, notice.getReceiveTime());
					found = 1;
				}
			}
			if (found == 0) {
				sendSms("10086", (String) queryCommands.get(1), 1, null, timeout);
			}
		}
	}

	@Override
	public boolean checkPendingUnsubscribe(String name) {
		// Expires a cancel job when its request is older than 660000 ms (11 minutes) or its sent
		// index is older than 360000 ms (6 minutes), storing status 4. While a job remains,
		// listeners are told about it and true is returned.
		boolean busy = true;
		for (int i = 0; i < cancelTasks.size(); i++) {
			ContactInfo biz = (ContactInfo) cancelTasks.get(i);
			if (biz != null) {
				String title = biz.getTitle();
				Long requestTime = (Long) sentTimes2.get(title);
				int expired;
				if (requestTime != null && System.currentTimeMillis() - requestTime > 660000L) {
					sentTimes2.remove(title);
					expired = 1;
				} else {
					expired = 0;
				}
				Long confirmTime = (Long) cancelTimes.get(title);
				if (confirmTime != null && System.currentTimeMillis() - confirmTime > 360000L) {
					cancelTimes.remove(title);
					expired = 1;
				}
				if (expired != 0) {
					cancelTasks.remove(i);
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 4);
					}
				}
			}
		}
		if (cancelTasks.size() > 0) {
			ContactInfo current = (ContactInfo) cancelTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onCancelResult(current, "\u6e29\u99a8\u63d0\u793a",
							"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u9000\u8ba2\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u9000\u8ba2\u7684\u662f\uff1a"
									+ current.getTitle()
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
							false);
				}
			}
		} else {
			busy = false;
		}
		return busy;
	}

	@Override
	public void queryBill(long maxAge, long timeout) {
		// Never sends an SMS. With no stored consumption data fresh enough, a fixed notice is
		// delivered for type 2.
		int found = 0;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		if ((maxAge <= 60000L && maxAge != 0L) || !useCachedResponse(2, year, month, day)) {
			NoticeInfo notice = dataStore.getMonthNotice(year, month, 2, imsi);
			if (notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0L)) {
				JSONObject data = responseParser.parseMonthConsume(notice.getContent());
				if (data != null) {
					handleMonthConsume(data, notice.getReceiveTime());
					found = 1;
				}
			}
			if (found == 0) {
				notifyCallbacks(2, "\u6682\u4e0d\u652f\u6301\u5f53\u6708\u8d26\u5355\u67e5\u8be2!");
			}
		}
	}

	@Override
	public boolean checkPendingExchange(String name) {
		// Gift jobs older than 660000 ms are removed with stored status -2 and their target number
		// unregistered; a remaining job makes the answer true.
		boolean busy = false;
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				PagedItem item = (PagedItem) exchangeTasks.get(i);
				if (item != null) {
					String itemName = item.getName();
					Long startTime = (Long) exchangeTimes.get(itemName);
					if (startTime != null && System.currentTimeMillis() - startTime > 660000L) {
						exchangeTimes.remove(itemName);
						exchangeSenders.remove(item.getSmsNumber());
						exchangeTasks.remove(i);
						if (item.getRecordId() > 0) {
							dataStore.updateExchangeStatus(item.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			PagedItem current = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a",
							"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u5151\u6362\u4e00\u4e2a\u5546\u54c1\uff0c\u6b63\u5728\u5151\u6362\u7684\u662f\uff1a"
									+ current.getName()
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
							false);
				}
			}
			busy = true;
		}
		return busy;
	}

	@Override
	public void queryFreeUsage(long maxAge, long timeout) {
		// A stored notice is accepted only when strictly younger than maxAge, so unlike
		// queryBaseInfo a maxAge of 0 always leads to sending the type 4 code.
		int found = 1;
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 4, imsi);
		JSONObject data;
		if (notice != null && System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge && (data = responseParser.parseFlow(notice.getContent())) != null) {
			handleFlowInfo(data, notice.getReceiveTime());
		} else {
			found = 0;
		}
		if (found == 0) {
			sendSms("10086", (String) queryCommands.get(4), 4, null, timeout);
		}
	}

	@Override
	public void queryBizList(long maxAge, long timeout) {
		// Same rule as queryFreeUsage. Stored data goes to handleBizList with a null receiver, so
		// no cancel index is sent from it.
		int found = 1;
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 5, imsi);
		JSONObject data;
		if (notice != null && System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge && (data = responseParser.parseValueAddedServices(notice.getContent())) != null) {
			handleBizList(null, data, notice.getReceiveTime());
		} else {
			found = 0;
		}
		if (found == 0) {
			sendSms("10086", (String) queryCommands.get(5), 5, null, timeout);
		}
	}

	@Override
	public boolean checkPendingPackageChange(String name) {
		// Change jobs older than 660000 ms are removed with stored status -2; a remaining job
		// makes the answer true.
		boolean busy = false;
		if (changeTasks.size() > 0) {
			for (int i = 0; i < changeTasks.size(); i++) {
				RecordInfo item = (RecordInfo) changeTasks.get(i);
				if (item != null) {
					String title = item.getTitle();
					Long startTime = (Long) changeTimes.get(title);
					if (startTime != null && System.currentTimeMillis() - startTime > 660000L) {
						changeTimes.remove(title);
						changeTasks.remove(i);
						if (item.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(item.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (changeTasks.size() > 0) {
			RecordInfo current = (RecordInfo) changeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator it = resultListeners.iterator();
				while (it.hasNext()) {
					ResultListener listener = (ResultListener) it.next();
					listener.onSmsSent("\u6e29\u99a8\u63d0\u793a",
							"\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u66f4\u6362\u4e00\u4e2a\u8d44\u8d39\u5957\u9910\uff0c\u6b63\u5728\u66f4\u6362\u7684\u662f\uff1a"
									+ current.getTitle()
									+ "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
							false);
				}
			}
			busy = true;
		}
		return busy;
	}

	/**
	 * 流量即将用完时给出加油包建议
	 * 
	 * @return 建议办理的业务，无需建议时为null
	 */
	@Override
	public List getFlowSuggestions() {
		// Works in MB against the current month's stored usage notice, and returns null when there
		// is none or enough traffic is left. usedBytes starts as the device's own count for the
		// month: sent, received and extra bytes.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		UsageStatistics stats = getMonthStatistics(year, month, true);
		long usedBytes;
		if (stats != null) {
			usedBytes = stats.getSentBytes() + stats.getReceivedBytes() + stats.getExtraBytes();
		} else {
			usedBytes = 0L;
		}
		NoticeInfo notice = dataStore.getMonthNotice(year, month, 4, imsi);
		if (notice != null && notice.getContent() != null) {
			Map totals = parseFlowTotals(notice.getContent());
			double total = (Double) totals.get("total");
			double use = (Double) totals.get("use");
			double totalTd = (Double) totals.get("totalTd");
			double useTd = (Double) totals.get("useTd");
			// If the device count exceeds the carrier's reported use by more than 8388608 bytes (8
			// MB), the count is rebuilt. The new value is carrier use plus device traffic since
			// the notice time, with the received part replaced by getFreeQuota.
			if (usedBytes - (long) (1024.0 * use * 1024.0) > 8388608L) {
				now.setTime(notice.getReceiveTime());
				UsageStatistics since = dataStore.getUsageSince(imsi, year, month, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY));
				if (since != null) {
					since.setReceivedBytes(getFreeQuota(year, month, 0));
					usedBytes = (long) (use * 1024L * 1024L) + since.getSentBytes() + since.getReceivedBytes() + since.getExtraBytes();
				}
			}
			// Night and TD use are taken out because total excludes those allowances, as computed
			// in parseFlowTotals.
			double useNight = (Double) totals.get("useNight");
			if (useNight > 0.0) {
				usedBytes -= (long) (1024.0 * useNight * 1024.0);
			}
			if (useTd > 0.0) {
				usedBytes -= (long) (1024.0 * useTd * 1024.0);
			}
			// When the notice contains the marker tested here, device traffic between hour 22 and
			// hour 6 of the notice day is subtracted as well.
			if (notice.getContent().indexOf("\u95f2\u65f6") != -1) {
				Calendar noticeTime = Calendar.getInstance();
				noticeTime.setTime(notice.getReceiveTime());
				int noticeYear = noticeTime.get(Calendar.YEAR);
				int noticeMonth = noticeTime.get(Calendar.MONTH);
				int noticeDay = noticeTime.get(Calendar.DAY_OF_MONTH);
				UsageStatistics idle = dataStore.getUsageBetweenHours(imsi, noticeYear, noticeMonth, noticeDay, 22, 6);
				if (idle != null) {
					usedBytes -= idle.getSentBytes() + idle.getReceivedBytes();
				}
			}
			for (Map record : (List<Map>) dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime())) {
				String name = (String) record.get("name");
				if (name != null) {
					if (name.indexOf("5\u5143") != -1 && name.indexOf("\u52a0\u6cb9\u5305") != -1) {
						// These add 30 MB and 100 MB, in the same unit as total. The
						// `continue` keeps a name that matches the first test from also being
						// checked against the second.
						total += 30.0;
						continue;
					}
					if (name.indexOf("10\u5143") != -1 && name.indexOf("\u52a0\u6cb9\u5305") != -1) {
						total += 100.0;
					}
				}
			}
			ScheduleItem advice = loadNetSettings();
			// Remaining MB is total minus used bytes divided twice by 1024. With total 500 and 495
			// MB used, 5 is left, and a threshold of 9 leads to a suggestion.
			if (total - usedBytes / 1024.0 / 1024.0 <= advice.getThreshold()) {
				List list;
				// Without a TD allowance, configured recommendations are returned if there are
				// any. Otherwise one built-in entry is returned: KTLLJYB5 after day 15 of the
				// month, KTLLJYB10 on day 15 or earlier.
				if (totalTd == 0.0) {
					list = new ArrayList();
					List configured = advice.getRecommendations();
					if (configured != null && configured.size() != 0) {
						for (ContactInfo biz : (List<ContactInfo>) configured) {
							biz.setPriority(1);
							biz.setTotal(2);
							list.add(biz);
						}
					} else if (day > 15) {
						ContactInfo biz = new ContactInfo();
						// In these built-in entries, url is the body subscribeBiz sends when
						// status is 0, and description 10086 becomes the sender prefix. region
						// holds the success phrase for containsAnyKeyword, and priority 1 and
						// total 2 are stored with the order.
						biz.setName("net");
						biz.setUrl("KTLLJYB5");
						biz.setDescription("10086");
						biz.setTitle("5\u5143\u6d41\u91cf\u52a0\u6cb9\u5305");
						biz.setRegion("\u60a8\u5f00\u901a5\u5143\u530530M\u6210\u529f");
						biz.setImagePath("\u6d41\u91cf\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u5f00\u901a5\u5143\u52a0\u6cb9\u5305\n\u8d85\u6d41\u91cf\u8d3930\u5143\uff0c\u4f18\u5316\u540e\u53ef\u770125\u5143\u3002");
						biz.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a5\u5143\u6d41\u91cf\u52a0\u6cb9\u5305\uff0c\u5305\u542b30M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u770125\u5143\u6d41\u91cf\u8d39\u3002");
						biz.setPriority(1);
						biz.setTotal(2);
						list.add(biz);
					} else {
						ContactInfo biz = new ContactInfo();
						biz.setName("net");
						biz.setUrl("KTLLJYB10");
						biz.setDescription("10086");
						biz.setTitle("10\u5143\u6d41\u91cf\u52a0\u6cb9\u5305");
						biz.setRegion("\u60a8\u5df2\u6210\u529f\u8ba2\u8d2d10\u5143\u5305100M\u6d41\u91cf\u52a0\u6cb9\u5305");
						biz.setImagePath("\u6d41\u91cf\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u5f00\u901a10\u5143\u52a0\u6cb9\u5305\n\u8d85\u6d41\u91cf\u8d39100\u5143\uff0c\u4f18\u5316\u540e\u53ef\u770190\u5143\u3002");
						biz.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a10\u5143\u6d41\u91cf\u52a0\u6cb9\u5305\uff0c\u5305\u542b100M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u770190\u5143\u6d41\u91cf\u8d39\u3002");
						biz.setPriority(1);
						biz.setTotal(2);
						list.add(biz);
					}
					return list;
				}
				// With a TD allowance, the check repeats on the carrier's figure for general use
				// alone (use minus night and TD use), ignoring the device count.
				if (total - (use - useNight - useTd) <= advice.getThreshold()) {
					list = new ArrayList();
					double tdLeft = totalTd - useTd;
					now.setTime(notice.getReceiveTime());
					UsageStatistics since = dataStore.getUsageSince(imsi, year, month, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY));
					// usedSince is whole MB because the long division drops the remainder:
					// 3,500,000 bytes gives 3.
					double usedSince = since != null ? (since.getSentBytes() + since.getReceivedBytes()) / 1024L / 1024L : 0.0;
					List configured = advice.getRecommendations();
					ContactInfo suggestion;
					// With configured recommendations no built-in entry is made; configured
					// entries are added below depending on how much TD traffic is left.
					if (configured != null && configured.size() != 0) {
						suggestion = null;
					} else if (day > 15) {
						suggestion = new ContactInfo();
						suggestion.setName("net");
						suggestion.setUrl("KTLLJYB5");
						suggestion.setDescription("10086");
						suggestion.setTitle("5\u5143\u6d41\u91cf\u52a0\u6cb9\u5305");
						suggestion.setRegion("\u60a8\u5f00\u901a5\u5143\u530530M\u6210\u529f");
						suggestion.setImagePath("\u6d41\u91cf\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u5f00\u901a5\u5143\u52a0\u6cb9\u5305\n\u8d85\u6d41\u91cf\u8d3930\u5143\uff0c\u4f18\u5316\u540e\u53ef\u770125\u5143\u3002");
						suggestion.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a5\u5143\u6d41\u91cf\u52a0\u6cb9\u5305\uff0c\u5305\u542b30M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u770125\u5143\u6d41\u91cf\u8d39\u3002");
						suggestion.setPriority(1);
						suggestion.setTotal(2);
						list.add(suggestion);
					} else {
						suggestion = new ContactInfo();
						suggestion.setName("net");
						suggestion.setUrl("KTLLJYB10");
						suggestion.setDescription("10086");
						suggestion.setTitle("10\u5143\u6d41\u91cf\u52a0\u6cb9\u5305");
						suggestion.setRegion("\u60a8\u5df2\u6210\u529f\u8ba2\u8d2d10\u5143\u5305100M\u6d41\u91cf\u52a0\u6cb9\u5305");
						suggestion.setImagePath("\u6d41\u91cf\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u5f00\u901a10\u5143\u52a0\u6cb9\u5305\n\u8d85\u6d41\u91cf\u8d39100\u5143\uff0c\u4f18\u5316\u540e\u53ef\u770190\u5143\u3002");
						suggestion.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a10\u5143\u6d41\u91cf\u52a0\u6cb9\u5305\uff0c\u5305\u542b100M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u770190\u5143\u6d41\u91cf\u8d39\u3002");
						suggestion.setPriority(1);
						suggestion.setTotal(2);
						list.add(suggestion);
					}
					// When TD traffic left after device use since the notice is also at or under
					// the threshold, configured entries get their all-low texts when both are set.
					// Without configured entries, the built-in entry is returned unchanged.
					if (tdLeft - usedSince <= advice.getThreshold()) {
						if (configured != null && configured.size() > 0) {
							for (ContactInfo biz : (List<ContactInfo>) configured) {
								if (!DownloadUtils.isEmpty(biz.getAllLowTip()) && !DownloadUtils.isEmpty(biz.getAllLowDetail())) {
									biz.setImagePath(biz.getAllLowTip());
									biz.setContent(biz.getAllLowDetail());
								}
								biz.setPriority(1);
								biz.setTotal(2);
								list.add(biz);
							}
							return list;
						}
					} else {
						// TD流量仍有剩余
						if (suggestion != null) {
							// The built-in entry's texts are replaced before returning; with
							// configured entries instead, each gets its normal-low texts when both
							// are set.
							suggestion.setImagePath("\u666e\u901a\u6d41\u91cf\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u5f00\u901a5\u5143\u6d41\u91cf\u52a0\u6cb9\u5305\n\u4f18\u5316\u540e\u53ef\u770125\u5143\u3002");
							suggestion.setContent("\u60a8\u76ee\u524d\u7684\u666e\u901a\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db39M\uff0c\u5efa\u8bae\u60a8\u5207\u6362\u5230TD\u7f51\u7edc\u4f7f\u7528TD\u6d41\u91cf\u6216\u8005\u7acb\u5373\u5f00\u901a5\u5143\u6d41\u91cf\u52a0\u6cb9\u5305\uff0c\u5305\u542b30M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u770125\u5143\u6d41\u91cf\u8d39\u3002");
							return list;
						}
						for (ContactInfo biz : (List<ContactInfo>) configured) {
							if (!DownloadUtils.isEmpty(biz.getNormalLowTip()) && !DownloadUtils.isEmpty(biz.getNormalLowDetail())) {
								biz.setImagePath(biz.getNormalLowTip());
								biz.setContent(biz.getNormalLowDetail());
							}
							biz.setPriority(1);
							biz.setTotal(2);
							list.add(biz);
						}
					}
					return list;
				}
			}
		}
		// Reached when there is no stored notice or the remaining traffic is above the threshold.
		return null;
	}

	@Override
	public void queryIntegral(long maxAge, long timeout) {
		// Same cache and maxAge rules as queryBalance, applied to points (type 6).
		int found = 0;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		if ((maxAge <= 60000L && maxAge != 0L) || !useCachedResponse(6, year, month, day)) {
			NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6, imsi);
			if (notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0L)) {
				JSONObject data = responseParser.parseScore(notice.getContent());
				if (data != null) {
					handleScore(data, notice.getReceiveTime());
					found = 1;
				}
			}
			if (found == 0) {
				sendSms("10086", (String) queryCommands.get(6), 6, null, timeout);
			}
		}
	}

	@Override
	public boolean isMobileNumber(String number) {
		// Accepts 11 digits starting with 13 and any digit, 15 and a digit other than 4, or 18 and
		// 0 or 5 to 9. For example, 13900000000 passes and 15400000000 fails.
		return number != null && number.length() == 11 && DownloadUtils.containsMatch(number, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}

	@Override
	public void startOptimize() {
		// A new run starts only when no types remain from an earlier one; the timeout below is
		// re-armed on every call.
		if (optimizeTypes.size() == 0) {
			for (int type : optimizeTypeIds) {
				optimizeTypes.put(type, type);
			}
			optimizing = true;
			continueOptimize(-1);
		}
		// The previous OptimizeTimeoutTask is cancelled and purged from the timer before a new one
		// is set for 600000 ms (10 minutes).
		if (optimizeTask != null) {
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask = new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTask, 600000L);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	@Override
	public List getOpenedBizNames() {
		// Names are trimmed and stripped of asterisks. The try block wraps the whole loop, so one
		// bad entry stops the listing and returns the names gathered so far.
		List list = new ArrayList();
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 5, imsi);
		if (notice != null) {
			JSONObject data = responseParser.parseValueAddedServices(notice.getContent());
			if (data != null) {
				JSONArray array = data.optJSONArray("bizs");
				if (array != null && array.length() > 0) {
					try {
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							if (item != null) {
								String name = item.optString("name");
								if (!DownloadUtils.isEmpty(name)) {
									list.add(name.trim().replace("*", ""));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}

	/** A business list still waiting for its second part (type 5) drops the part it kept. */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		// Any other type leaves all state unchanged.
		if (type == typeBusiness) {
			pendingBizBody = null;
		}
	}

	@Override
	public boolean stopOptimize() {
		// Returns false when no run is pending; otherwise it clears the remaining types and the
		// flag. The scheduled optimisation timeout is left in place.
		if (optimizeTypes.size() == 0) {
			return false;
		}
		optimizeTypes.clear();
		optimizing = false;
		return true;
	}
}

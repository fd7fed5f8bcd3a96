/*
 * Queries one mobile account by SMS and interprets the operator's replies. Each query method first
 * tries the notice that dataStore holds for the current month, parses it with the BillParser3
 * instance and reports to resultListeners; failing that, it texts the matching code from
 * serviceCodes to the service number. handleSms receives incoming texts, matches the body against
 * the pending check types in checkStartTimes in a fixed order, saves parsed replies as notices and
 * forwards them to the handler for that type. Subscribing, unsubscribing, point exchange and
 * package change each add a request only while their own list is empty, and keep timestamp maps
 * for expiry and sender maps that let replies through. An optimize run walks four query types in
 * turn, and each answered query moves it to the next.
 */
package com.ixrara.ixnovia.bill;

import android.annotation.SuppressLint;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FujianSmsChecker extends BaseSmsChecker {
	
	/**
	 * Turns stored or received reply text into JSONObjects with keys such as bizs, total or
	 * netUse; every caller treats a null result as text it could not read.
	 */
	private BillParser3 parser;

	/**
	 * Destination of every query text and of the direct subscribe text; handleChangeResult,
	 * handleOpenReply and handleExchangeResult instead reply to whichever number sent the prompt.
	 */
	private final String serviceNumber;

	/**
	 * Passed as the first argument of onBizUpdated whenever base info is reported.
	 */
	private final String provinceName;

	/**
	 * Maps a type constant to the query text sent for it, filled in initCollections. Month
	 * consume, unsubscribe, exchange, timeout and package change have no entry, so get returns
	 * null for them.
	 */
	private SparseArray serviceCodes;

	/**
	 * Business name to the time unsubscribeBiz started. handleBizInfo removes the entry once it
	 * has replied with the business's index, and checkPendingUnsubscribe drops it after 11
	 * minutes.
	 */
	Map bizExitTimes;

	/**
	 * Business title to the time the index reply was sent; checkPendingUnsubscribe expires it
	 * after 6 minutes.
	 */
	Map unsubscribeTimes;

	/**
	 * Gift name to the time exchangeIntegral started, expired after 11 minutes by
	 * checkPendingExchange.
	 */
	Map exchangeTimes;

	/**
	 * Keyed by the number the exchange text went to. isExchangeSender treats each key as a sender
	 * prefix, which is how exchange replies pass the gate in handleSms.
	 */
	Map exchangeNames;

	/**
	 * Key url_description_title of the current subscription, mapped to its start time. The same
	 * time value is the key under which subscribeBiz stores the timeout task in pendingMap.
	 */
	Map pendingOpenTimes;

	/**
	 * Keyed by the description and website numbers of the current subscription; isBizSender
	 * matches incoming senders against these keys as prefixes.
	 */
	private Map openNumberTimes;

	/**
	 * Pending subscription; handleOpenReply only ever looks at the first element.
	 */
	List<ContactInfo> openRequests;

	List<ContactInfo> unsubscribeRequests;

	List<PagedItem> exchangeTasks;

	/**
	 * Groups of ApiResponse items for a multi-month bill query, keyed by the digits of year, month
	 * and count joined together. handleSms works through valueAt(0) only, and handleMonthlyBill
	 * deletes the key once the group is reported.
	 */
	private SparseArray pendingBillQueries;

	/**
	 * Per type, a string year+month+day "#x" millis "#x" body that records an operator reply
	 * saying the data is not available yet; checkCachedResult replays it.
	 */
	private SparseArray cachedResults;

	/**
	 * Set by startOptimize and cleared after the last step or by stopOptimize; query handlers
	 * advance the run only while it is true.
	 */
	boolean optimizing;

	private final String hubTag;

	/**
	 * Remaining optimize steps as keys. SparseIntArray keeps keys sorted, so keyAt(0) is always
	 * the smallest remaining type and the steps run in the order 0, 2, 4, 5.
	 */
	SparseIntArray optimizeSteps;

	/**
	 * Watchdog scheduled 10 minutes ahead by startOptimize; each new call cancels and replaces it.
	 */
	private TimerTask optimizeTask;

	List<RecordInfo> changeTasks;

	/**
	 * Package title to the time changePackage started, expired after 11 minutes by
	 * checkPendingPackageChange.
	 */
	Map changeTimes;

	/**
	 * Business-list reply text collected so far, later parts joined with the marker "fjbiz"; null
	 * while no list is being collected.
	 */
	String pendingBizSms;

	/**
	 * Separate Timer, created in initCollections, that runs only bizPollTask.
	 */
	private Timer timer3;

	private TimerTask bizPollTask;

	/**
	 * Delay before bizPollTask runs after the first part of a business list arrives: 60 000 ms.
	 */
	private int bizPollMillis;

	/**
	 * Type constants are assigned in the constructor and used as keys in checkStartTimes,
	 * serviceCodes, cachedResults and the stored notices. The switch statements in
	 * getPendingChecks, optimizeStep and normalizeError use the literal values, so changing a
	 * constant means changing those cases too.
	 */
	public final int typeBasicInfo;

	public final int typeBalance;

	public final int typeMonthConsume;

	public final int typeFlowPackage;

	/**
	 * Type reported in getPendingChecks for a pending subscription and passed to updateTaskStatus
	 * when a subscription timeout is cancelled.
	 */
	public final int typeBizTimeout;

	public final int typeUnsubscribe;

	public final int typeExchange;

	public final int typeScore;

	public final int typeBillDetail;

	public final int typeBusiness;

	public final int typeChangePackage;

	// basic info, month consume, flow package, business
	private int[] optimizeTypes = { 0, 2, 4, 5 };

	/**
	 * Names come from the current month's business-list notice, trimmed and stripped of asterisks.
	 * The list is empty when there is no notice, it cannot be parsed or it has no bizs. The try
	 * block sits outside the loop, so a JSONException stops the scan but keeps the names already
	 * gathered.
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList();
		Calendar c = Calendar.getInstance();
		NoticeInfo ni = dataStore.getMonthNotice(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), typeBusiness, imsi);
		if (ni != null) {
			JSONObject info = parser.parseBizList(ni.getContent());
			if (info != null) {
				JSONArray array = info.optJSONArray("bizs");
				if (array != null && array.length() > 0) {
					try {
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							if (json != null) {
								String name = json.optString("name");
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

	/**
	 * Type 2 looks for a business whose name contains the data keyword, 3 the SMS keyword and 1
	 * the WLAN keyword; it returns the value of the first match with a positive value. Example:
	 * type 2 and an entry whose name contains the data keyword with value 10 returns 10. Any other
	 * type returns 0 without scanning, and a missing value reads as NaN, which fails the fee > 0
	 * test.
	 */
	@Override
	public double getFee(int type) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		JSONArray arr = null;
		NoticeInfo ni = dataStore.getMonthNotice(year, month, typeBusiness, imsi);
		if (ni != null && ni.getContent() != null) {
			JSONObject jo = parser.parseBizList(ni.getContent());
			if (jo != null) {
				arr = jo.optJSONArray("bizs");
			}
		}
		if (arr != null && arr.length() > 0) {
			String str = null;
			switch (type) {
			case 2: // 流量
				str = "数据流量";
				break;
			case 3: // 短信
				str = "短信";
				break;
			case 1: // WLAN
				str = "WLAN";
				break;

			}
			if (str != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj;
					double fee;
					try {
						obj = arr.getJSONObject(i);
						if (obj != null) {
							String name = obj.optString("name");
							fee = obj.optDouble("value");
							if (name.indexOf(str) != -1 && fee > 0) {
								return fee;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0d;
	}

	public FujianSmsChecker(Context context) {
		// Every final type constant is assigned before initCollections, which uses them as map
		// keys.
		super(context);
		hubTag = "fj";
		serviceNumber = "10086";
		provinceName = "福建移动";
		typeBasicInfo = 0;
		typeBalance = 1;
		typeMonthConsume = 2;
		typeBillDetail = 3;
		typeFlowPackage = 4;
		typeBusiness = 5;
		typeScore = 6;
		typeUnsubscribe = 7;
		typeExchange = 8;
		typeBizTimeout = 9;
		typeChangePackage = 10;

		unsubscribeRequests = null;
		openRequests = null;
		pendingBizSms = null;
		timer3 = null;
		bizPollTask = null;
		bizPollMillis = 60 * 1000;
		optimizeTask = null;

		// The parser must exist before any query method runs, because each of them parses stored
		// notices.
		parser = new BillParser3();
		initCollections();
	}

	@Override
	public String getProvinceCode() {
		// Also written with every notice that handleSms saves.
		return hubTag;
	}

	@Override
	public List getUnsubscribableBizList(int limit) {
		List list = new ArrayList();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -3);
		List<ContactInfo> dbBizList = dataStore.getBusinessRecords(imsi, limit);
		final Map<String, ContactInfo> databaseContactMap = new HashMap<String, ContactInfo>();

		if (dbBizList != null) {
			for (ContactInfo contactInfo : dbBizList) {
				databaseContactMap.put(contactInfo.getTitle(), contactInfo);
			}
		}

		String bizName = null;
		final Calendar currentCalendar = Calendar.getInstance();
		final int currentYear = currentCalendar.get(Calendar.YEAR), currentMonth = currentCalendar.get
				(Calendar.MONTH);
		final NoticeInfo currentBizNotice = dataStore.getMonthNotice(currentYear, currentMonth, typeBusiness,
				imsi);

		if (currentBizNotice != null) {
			JSONObject jsonBiz = parser.parseBizList(currentBizNotice.getContent());
			if (jsonBiz != null) {
				JSONArray bizArray = jsonBiz.optJSONArray("bizs");
				if (bizArray != null) {
					for (int i = 0; i < bizArray.length(); i++) {
						try {
							JSONObject biz = bizArray.getJSONObject(i);
							bizName = biz.optString("name");
							if (databaseContactMap.get(bizName) != null)//去掉已开通业务
								databaseContactMap.remove(bizName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		list.addAll(databaseContactMap.values());
		return list;
	}

	@Override
	public int getNumberType(int length, String number, int defaultValue, String prefix) {
		if (length > 0) {
			return (length == defaultValue ? 1 : 2);
		}
		if (number.startsWith("0")) {
			return (number.substring(0, 4).equals(prefix) ? 1 : 2);
		}
		if (number.length() == 8 || number.length() == 7 || number.equals("12580")) {
			return 1;
		}
		return 0;
	}

	@Override
	public List getPendingChecks(String number, String message) {
		List list = null;
		// 短信中心固定号码，或者业务受理短信的号码
		if ((checkStartTimes.size() > 0 && (number.startsWith("10086") || isExchangeSender(number)))
				|| isBizSender(number)) {
			list = new ArrayList();
			final int count = checkStartTimes.size();
			for (int i = 0; i < count; i++) {
				Map map = new HashMap();
				final int taskType = checkStartTimes.keyAt(i);
				// checkStartTimes values are the Long start times of the pending checks.
				final long taskTime = (Long) checkStartTimes.valueAt(i);
				map.put("type", taskType);
				map.put("checkTime", taskTime);
				switch (taskType) {
				// Unsubscribe, exchange and package-change checks are listed only while a request
				// exists, with its title or name as param; exchange also needs the sender to be
				// the registered exchange number.
				case 7:
					if (unsubscribeRequests.size() > 0) {
						ContactInfo ci = (ContactInfo) unsubscribeRequests.get(0);
						map.put("param", ci.getTitle());
						list.add(map);
					}
					break;
				case 8:
					if (exchangeTasks.size() > 0 && isExchangeSender(number)) {
						PagedItem paged = (PagedItem) exchangeTasks.get(0);
						map.put("param", paged.getName());
						list.add(map);
					}
					break;
				case 10:
					if (changeTasks.size() > 0) {
						RecordInfo ci = changeTasks.get(0);
						map.put("param", ci.getTitle());
						list.add(map);
					}
					break;
				default:
					list.add(map);
					break;
				}
			}
			// A pending subscription is added as a timeout-type entry, using the first start time
			// the map iterator yields and the title of the first open request.
			if (pendingOpenTimes.size() > 0 && isBizSender(number)) {
				Iterator it = pendingOpenTimes.values().iterator();
				if (it.hasNext()) {
					long taskTime = (Long) it.next();
					Map map = new HashMap();
					ContactInfo ci = (ContactInfo) openRequests.get(0);
					map.put("type", typeBizTimeout);
					map.put("checkTime", taskTime);
					map.put("param", ci.getTitle());
					list.add(map);
				}
			}
		}
		return list;
	}

	@Override
	public void queryBaseInfo(long interval, long timeoutMillis) {
		boolean handled = false;
		Calendar c = null;
		c = Calendar.getInstance();
		NoticeInfo ni = dataStore.getMonthNotice(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				typeBasicInfo, imsi);
		JSONObject json = null;
		if (ni != null) {
			long diff = System.currentTimeMillis() - ni.getReceiveTime().getTime();
			if (diff < interval || interval == 0) {
				json = parser.parseBaseInfo(ni.getContent());
				if (json != null) {
					handled = true;
					notifyBaseInfo(json, ni.getReceiveTime());
					// A stored answer completes the optimize step at once; a texted query advances
					// the step later, in handleSms.
					if (optimizing && optimizeSteps.indexOfKey(typeBasicInfo) >= 0) {
						optimizeStep(typeBasicInfo);
					}
				}
			}
		}
		if (!handled) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeBasicInfo),
					typeBasicInfo, null, timeoutMillis);
		}
	}

	private void notifyBaseInfo(JSONObject json, Date time) {
		// Nothing is reported while no listener is registered.
		if ((json != null) && (resultListeners != null) && (resultListeners.size() > 0)) {
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onBizUpdated(provinceName, json.optString("baseName"),
						json.optString("tariffName"), json.optString("tariffInfo"), time);
			}
		}
	}

	@Override
	public void queryMonthBill(int year, int month, long timeoutMillis) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.add(Calendar.MONTH, 1);
		if (checkCachedResult(typeBillDetail, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))) {
			return;
		}
		// The notice is looked up by the requested year and month, where handleSms saves bill
		// replies with day 0.
		NoticeInfo ni = dataStore.getMonthNotice(year, month, typeBillDetail, imsi);
		JSONObject json = null;
		boolean handled = false;
		if (ni != null) {
			json = parser.parseMonthBill(ni.getContent(), year, month + 1);
			if (json != null) {
				handled = true;
				handleYearMonthBill(json, ni.getReceiveTime());
			}
		}
		if (!handled) {
			// Query text is code, "*", two-digit one-based month, "#": with code "13" and month 2
			// it becomes "13*03#".
			StringBuilder sb = new StringBuilder((String) serviceCodes
					.get(typeBillDetail));
			sb.append("*")
					.append(month + 1 < 10 ? "0" + (month + 1) : (month + 1))
					.append("#");
			// Carries the requested year and zero-based month; handleSms reads this payload from
			// pendingPayloads under typeBillDetail to build the title it expects in the reply.
			ApiResponse response = new ApiResponse();
			response.setYear(year);
			response.setMonth(month);
			sendSms(serviceNumber, sb.toString(), typeBillDetail, response,
					timeoutMillis);
		}
	}

	private void handleUnusedBill(JSONObject json, Date time) {
	}

	@Override
	public boolean isMobileNumber(String number) {
		// Requires exactly 11 characters and one of the prefixes in the pattern: 13x, 15x except
		// 154, and 180 or 185 to 189.
		if (number != null && number.length() == 11 && DownloadUtils.containsMatch(number, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$")) {
			return true;
		}
		return false;
	}

	@Override
	public void startOptimize() {
		if (optimizeSteps.size() == 0) {
			final int c = optimizeTypes.length;
			for (int i = 0; i < c; i++) {
				optimizeSteps.put(optimizeTypes[i], optimizeTypes[i]);
			}
			optimizing = true;
			optimizeStep(-1);
		}
		if (optimizeTask != null) {
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask = new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTask, 10 * 60 * 1000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	void optimizeStep(int lastStep) {
		// Deletes the finished step (a type not in the set is ignored), then starts the query for
		// the smallest remaining type with a 20 s freshness limit and a 5-minute timeout, and
		// tells the sync listeners. Only queryBaseInfo calls back here from a stored answer; the
		// other three advance when handleSms gets their reply.
		if (optimizing) {
			if (lastStep != -1) {
				optimizeSteps.delete(lastStep);
			}
			int c = optimizeSteps.size();
			if (c > 0) {
				int nextStep = optimizeSteps.keyAt(0);
				switch (nextStep) {
				case 0:
					queryBaseInfo(20000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener l : (List<SyncListener>) syncListeners) {
							l.onMessage("检查基础信息");
						}
					}
					break;
				case 2: // 本月消费金额
					// Step 2 runs queryBill, which sends the balance query; handleSms answers that
					// reply with optimizeStep(typeMonthConsume) so this step is removed.
					queryBill(20 * 1000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener l : (List<SyncListener>) syncListeners) {
							l.onMessage("检查本月消费");
						}
					}
					break;
				case 4:
					queryFreeUsage(20000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener l : (List<SyncListener>) syncListeners) {
							l.onMessage("检查套餐余量");
						}
					}
					break;
				case 5: // 在用业务
					queryBizList(20 * 1000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener l : (List<SyncListener>) syncListeners) {
							l.onMessage("检查在用业务");
						}
					}
					break;
				}
			} else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener l : (List<SyncListener>) syncListeners) {
						l.onComplete();
					}
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener l : (List<SyncListener>) syncListeners) {
							l.onMessage("正在优化..");
						}
					}
					OptimizeThread opThread = new OptimizeThread(this);
					opThread.start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener l : (List<SyncListener>) syncListeners) {
							l.onFailure(1, "系统错误，无法优化!");
						}
					}

				}
				optimizing = false;
			}
		}
	}

	@Override
	public void queryBalance(long interval, long timeoutMillis) {
		boolean handled = false;
		Calendar c = null;
		NoticeInfo ni = null;
		c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DAY_OF_MONTH);
		// short intervals skip the cached "not available" reply
		if ((interval <= 60000 && interval != 0)
				|| !checkCachedResult(typeBalance, year, month, date)) {
			ni = dataStore.getMonthNotice(year, month, typeBalance, imsi);
			if (ni != null) {
				long diff = System.currentTimeMillis() - ni.getReceiveTime().getTime();
				if (diff < interval || interval == 0) {
					JSONObject json = parser.parseBalance(ni.getContent());
					if (json != null) {
						handled = true;
						handleBalanceItems(json, ni.getReceiveTime());
					}
				}
			}

			if (!handled) {
				sendSms(serviceNumber, (String) serviceCodes.get(typeBalance),
						typeBalance, null, timeoutMillis);
			}
		}
	}

	private boolean handleChangeResult(String number, String message,
			long taskTime, int taskType) {
		if ((changeTasks != null) && changeTasks.size() > 0) {
			Iterator<RecordInfo> it = changeTasks.iterator();
			if (it.hasNext()) {
				RecordInfo paged = it.next();
				if (message.indexOf("重复开通") != -1) {
					return false;
				}
				if (message.indexOf("您将订购") != -1
						|| message.indexOf("确认办理") != -1
						|| message.indexOf("确认申请") != -1
						|| message.indexOf("确认继续办理") != -1) {
					String answer = null;
					if (message.indexOf("回复任意代码") != -1) {
						answer = "是";
					} else if (message.indexOf("按0回复") != -1) {
						answer = "0";
					}
					// The old check and its task are cleared before the reply goes out, so the
					// reply carries a fresh 5-minute ChangeFeePlanTimeoutTask and the request
					// stays in changeTasks.
					checkStartTimes.delete(typeChangePackage);
					removeTask(taskTime, taskType);
					sendSmsWithTask(
							number,
							answer,
							typeChangePackage,
							null,
							new ChangeFeePlanTimeoutTask(this, typeChangePackage, paged),
							5 * 60 * 1000);
					return true;
				} else if (message.indexOf("受理成功") != -1) {
					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(paged.getTitle());
					if (paged.getRecordId() > 0) {
						dataStore
								.updatePackageChangeStatus(paged.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsSent("办理结果", message, true);
						}
					}
					removeTask(taskTime, taskType);
					return true;
				} else if (message.indexOf("您要办理的新资费") != -1
						|| message.indexOf("受理过且尚未生效") != -1
						|| message.indexOf("不能再次受理") != -1) {

					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(paged.getTitle());
					if (paged.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(paged.getRecordId(), 4);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsSent("办理结果", message, true);
						}
					}
					removeTask(taskTime, taskType);
					return true;
				} else if (message.indexOf("对不起，系统忙，") != -1) {
					it.remove();
					checkStartTimes.delete(typeChangePackage);
					changeTimes.remove(paged.getTitle());
					if (paged.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(paged.getRecordId(), 3);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsSent("办理结果", message, false);
						}
					}
					removeTask(taskTime, taskType);
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBizSender(String sender) {
		// Prefix match against every registered number: a key "10086" matches sender "1008611".
		// With an empty map the result is false.
		Set<String> senders = openNumberTimes.keySet();
		for (String s : senders) {
			if (sender.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	private boolean isExchangeSender(String sender) {
		// Same prefix rule against the exchange numbers registered by exchangeIntegral.
		Set<String> senders = exchangeNames.keySet();
		for (String s : senders) {
			if (sender.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized like subscribeBiz, since both read and change openRequests. Tests run in a
	 * fixed order: already opened, confirmation prompt, success wording, failure wording, system
	 * busy, then the task's own keywords. The first match wins, and a text matching none leaves
	 * the task in place and returns false.
	 */
	private synchronized boolean handleOpenReply(String number, String message, int taskType) {
		boolean handled = false;
		Date todayDate = new Date();
		// Today's date in yyyy年MM月dd日 form, matched against success texts saying the service takes
		// effect today.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		String dateF = formatter.format(todayDate);
		if (openRequests != null && openRequests.size() > 0) {
			Iterator<ContactInfo> it = openRequests.iterator();
			if (it.hasNext()) {
				ContactInfo task = it.next(); // 只处理第一个元素
				// Status 1 marks an already-opened business; the check excludes texts about
				// packages the user already holds.
				if ((message.indexOf("您已开通") != -1 && message.indexOf("您已开通的套餐") == -1)
						|| (message.indexOf("无需重复申请") != -1)) {
					it.remove();
					finishBizTask(task, "办理结果", message, 1, false, taskType);
					handled = true;
				} else if (message.indexOf("您将订购") != -1
						|| message.indexOf("确认办理") != -1
						|| message.indexOf("确认申请") != -1) {
					String cmd = null;
					if (message.indexOf("回复0") != -1
							|| message.indexOf("回复“0”") != -1) {
						cmd = "0";
					} else if (message.indexOf("回复1") != -1
							|| message.indexOf("回复“1”") != -1) {
						cmd = "1";
					} else if (message.indexOf("回复是") != -1
							|| message.indexOf("回复“是”") != -1) {
						cmd = "是";
					}
					// The reply goes straight through SmsManager, so no new pending check or
					// timeout is created; the subscription's own timeout from subscribeBiz keeps
					// running. A prompt with no recognised reply code ends the task as status 3.
					if (cmd != null) {
						SmsManager.getDefault().sendTextMessage(number,
								null, cmd, null, null);
					} else {
						it.remove();
						finishBizTask(task, "办理结果", message, 3, false, taskType);
					}
					Log.d("CheckSmsFjImpl", "业务办理确认回复： send cmd="
							+ cmd + ",sender=" + number);
					handled = true;
				} else if (message.indexOf("您申请开通的") != -1) {
					it.remove();
					finishBizTask(task, "办理结果", message, 0, true, taskType);
					handled = true;
				} else if ((message.indexOf("您已经成功订购") != -1 || message.indexOf("您已成功订购") != -1)
						|| message.indexOf("您已成功办理") != -1
						|| message.indexOf("您已成功开通") != -1
						|| ((message.indexOf("您的") != -1) && message.indexOf("已开通") != -1)
						|| ((message.indexOf("您通过短信营业厅申请的") != -1) && (message
						.indexOf(dateF + "生效") != -1
						|| message.indexOf(dateF + "起生效") != -1 || message
							.indexOf("1日起生效") != -1))
						|| (message.indexOf("1日生效") != -1)
						|| (message.indexOf("受理成功") != -1)
						|| (message.indexOf("变更套餐成功") != -1)) {
					it.remove();
					finishBizTask(task, "办理结果", message, 0, true, taskType);
					// After a successful opening whose title contains 加油包, TopUpThread is started.
					if (task.getTitle() != null && task.getTitle().indexOf("加油包") != -1) {
						new TopUpThread(this).start();
					}
					handled = true;
				} else if (message.indexOf("办理失败") != -1
						|| (message.indexOf("办理失败") != -1 && message
								.indexOf("不能叠加办理") != -1)
						|| ((message.indexOf("您申请的") != -1) && (message
								.indexOf("暂时不能申请该业务") != -1 || message
								.indexOf("无法办理") != -1))) {
					it.remove();
					finishBizTask(task, "办理结果", message, 3, false, taskType);
					handled = true;
				} else if (message.indexOf("对不起，系统忙，") != -1) {
					it.remove();
					finishBizTask(task, "办理结果", message, 3, false, taskType);
					handled = true;
				} else if (checkKeywords(message, task.getRegion())) {
					it.remove();
					finishBizTask(task, "办理结果", message, 0, true, taskType);
					handled = true;
				}
			}
		}
		return handled;
	}

	// keywords are separated by commas
	private boolean checkKeywords(String message, String keywords) {
		boolean found = false;
		if (keywords != null) {
			keywords = keywords.replace("，", ",");
			for (String keyword : keywords.split(",")) {
				if (keyword.length() > 0 && message.indexOf(keyword) != -1) {
					return true;
				}
			}
			return found;
		}
		return found;
	}

	void finishBizTask(ContactInfo task, String title, String message, int status, boolean success,
							   int taskType) {
		if (task != null) {
			StringBuffer bizKey = new StringBuffer(task.getUrl());
			bizKey.append("_").append(task.getDescription()).append("_")
					.append(task.getTitle());
			String key = bizKey.toString();
			Log.d("CheckSmsFjImpl", "removeTaskAndBizMap," + "key="
					+ key);
			cancelBizTask(key, taskType);
			pendingOpenTimes.remove(key);
			openNumberTimes.remove(task.getDescription());
			openNumberTimes.remove(task.getWebsite());
			// rank holds the record id returned by insertBusinessRecord; status is written only
			// for a stored record, and a positive duration also starts CancelBusinessThread with
			// the same status.
			if (task.getRank() > 0) {
				dataStore.updateBusinessStatus(task.getRank(), status);
				if (task.getDuration() > 0) {
					CancelBusinessThread cThread = new CancelBusinessThread(
							this, task, status);
					cThread.start();
				}
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onOrderResult(task, title, message, success);
				}
			}
		}
	}

	private void cancelBizTask(String key, int taskType) {
		// The start time is also the pendingMap key of the timeout task that subscribeBiz
		// scheduled, so the task is cancelled here and its stored status updated. With no entry
		// for the key, nothing happens.
		Long timeKey = (Long) pendingOpenTimes.get(key);
		if (timeKey != null) {
			Log.d("CheckSmsFjImpl", "removeBizTask," + "key="
					+ key + ",exitTime=" + timeKey);
			TimerTask task = (TimerTask) pendingMap.get(timeKey);
			if (task != null) {
				task.cancel();
			}
			dataStore.updateTaskStatus(timeKey.longValue(), typeBizTimeout, taskType);
		}
	}

	private boolean handleUnsubscribeResult(String number, String message, long taskTime, int taskType) {
		// Accepts only senders starting with 10086 or 10658. Unlike the other handlers it walks
		// every request, applying the same text to each. Success stores status 0 and failure 3,
		// both clearing the pending check and the 6-minute timestamp.
		boolean handled = false;
		if (unsubscribeRequests.size() > 0 && message != null) {
			if (number.startsWith("10086") || number.startsWith("10658")) {
				Iterator<ContactInfo> it = unsubscribeRequests.iterator();
				while (it.hasNext()) {
					ContactInfo task = it.next();
					if (message.indexOf("成功退订") != -1
							|| message.indexOf("成功取消") != -1
							|| message.indexOf("下月不再收取费用") != -1) {
						it.remove();
						checkStartTimes.delete(typeUnsubscribe);
						unsubscribeTimes.remove(task.getTitle());
						if (task.getRank() > 0) {
							dataStore.updateBusinessStatus(task.getRank(), 0);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener l : (List<ResultListener>) resultListeners) {
								l.onCancelResult(task, "退订结果", message, true);
							}
						}
						removeTask(taskTime, taskType);
						handled = true;
					} else if (message.indexOf("您要退订的") != -1 && message.indexOf("退订失败") != -1) {
						it.remove();
						checkStartTimes.delete(typeUnsubscribe);
						unsubscribeTimes.remove(task.getTitle());
						if (task.getRank() > 0) {
							dataStore.updateBusinessStatus(task.getRank(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener l : (List<ResultListener>) resultListeners) {
								l.onCancelResult(task, "退订失败", message, false);
							}
						}
						removeTask(taskTime, taskType);
						handled = true;
					}
				}
			}
		}
		return handled;
	}

	private boolean handleExchangeResult(String number, String message, long taskTime, int taskType) {
		// Works on the first exchange only. Failure texts store status 1 and report failure; the
		// acknowledgement text stores 1 and reports success; success texts store 0. Each of these
		// ends the exchange and frees both its maps.
		if (exchangeTasks.size() > 0) {
			Iterator<PagedItem> it = exchangeTasks.iterator();
			if (it.hasNext()) {
				PagedItem paged = it.next();
				boolean fail = (message.indexOf("兑换不成功") != -1
						|| message.indexOf("兑换编码对应的礼品已经下线") != -1 || (message
								.indexOf("所需的基础功能") != -1 && message
								.indexOf("导致您无法兑换") != -1))
						|| (message.indexOf("您兑换的") != -1 && message.indexOf("月末不接受兑换") != -1)
						|| (message.indexOf("您本月已兑换") != -1 && message
								.indexOf("下月再进行兑换") != -1);
				if (fail) {
					exchangeTimes.remove(paged.getName());
					exchangeNames.remove(paged.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsConfirmed("兑换结果", message, false);
						}
					}
					it.remove();
					checkStartTimes.delete(typeExchange);
					if (paged.getRecordId() > 0) {
						dataStore.updateExchangeStatus(paged.getRecordId(), 1);
					}
					removeTask(taskTime, taskType);
					return true;
				} else if (message.indexOf("回复任意内容确认兑换") != -1) { // 是否确认兑换
					checkStartTimes.delete(typeExchange);
					removeTask(taskTime, taskType);
					sendSmsWithTask(
							number,
							"是",
							typeExchange,
							null,
							new ExchangeGiftTimeoutTask(this,
									typeExchange, paged), 5 * 60 * 1000);
					return true;
				} else if (message.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(paged.getName());
					exchangeNames.remove(paged.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsConfirmed("兑换结果", message, true);
						}
					}
					it.remove();
					checkStartTimes.delete(typeExchange);
					if (paged.getRecordId() > 0) {
						dataStore.updateExchangeStatus(paged.getRecordId(), 1);
					}
					removeTask(taskTime, taskType);
					return true;
				} else if (message.indexOf("受理成功") != -1
						|| message.indexOf("您已成功通过短信兑换") != -1
						|| message.indexOf("兑换成功") != -1) {
					exchangeTimes.remove(paged.getName());
					exchangeNames.remove(paged.getSmsNumber());
					it.remove();
					checkStartTimes.delete(typeExchange);
					if (paged.getRecordId() > 0) {
						dataStore.updateExchangeStatus(paged.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsConfirmed("兑换结果", message, true);
						}
					}
					removeTask(taskTime, taskType);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean checkPendingUnsubscribe(String number) {
		boolean result = true;
		ContactInfo task = null;
		if (unsubscribeRequests.size() > 0) {
			for (int i = 0; i < unsubscribeRequests.size(); i++) {
				task = unsubscribeRequests.get(i);
				if (task != null) {
					boolean overed = false;
					String key = task.getTitle();
					long exitTimeout = 11 * 60 * 1000;
					Long exitTime = (Long) bizExitTimes.get(key);
					if ((exitTime != null)
							&& (System.currentTimeMillis() - exitTime > exitTimeout)) {
						bizExitTimes.remove(key);
						overed = true;
					}
					long unsubscribeTimeout = 6 * 60 * 1000;
					Long unsubscribeTime = (Long) unsubscribeTimes.get(key);
					if ((unsubscribeTime != null)
							&& (System.currentTimeMillis() - unsubscribeTime > unsubscribeTimeout)) {
						unsubscribeTimes.remove(key);
						overed = true;
					}
					if (overed) {
						unsubscribeRequests.remove(i);
						if (task.getRank() > 0) {
							dataStore.updateBusinessStatus(task.getRank(), 4);
						}
					}
				}
			}
		}
		if (unsubscribeRequests.size() > 0) {
			task = (ContactInfo) unsubscribeRequests.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onCancelResult(task, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean checkPendingExchange(String number) {
		boolean handled = false;
		if (exchangeTasks.size() > 0) {
			PagedItem paged = null;
			for (int i = 0; i < exchangeTasks.size(); i++) {
				paged = (PagedItem) exchangeTasks.get(i);
				if (paged != null) {
					String key = paged.getName();
					long timeout = 11 * 60 * 1000;
					Long exitTime = (Long) exchangeTimes.get(key);
					if ((exitTime != null)
							&& (System.currentTimeMillis() - exitTime > timeout)) {
						exchangeTimes.remove(key);
						exchangeNames.remove(paged.getSmsNumber());
						exchangeTasks.remove(i);
						if (paged.getRecordId() > 0) {
							dataStore.updateExchangeStatus(paged.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			PagedItem task = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + task.getName()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean checkPendingPackageChange(String number) {
		boolean handled = false;
		if (changeTasks.size() > 0) {
			for (int i = 0; i < changeTasks.size(); i++) {
				RecordInfo task = changeTasks.get(i);
				if (task != null) {
					String key = task.getTitle();
					long timeout = 11 * 60 * 1000;
					Long changeTime = (Long) changeTimes.get(key);
					if ((changeTime != null)
							&& (System.currentTimeMillis() - changeTime > timeout)) {
						changeTimes.remove(key);
						changeTasks.remove(i);
						if (task.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(task.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (changeTasks.size() > 0) {
			RecordInfo task = changeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是："
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean checkPendingBiz(String number, String message,
			String customPrompt) {
		boolean handled = false;
		for (int i = 0; i < openRequests.size(); i++) {
			ContactInfo task = (ContactInfo) openRequests.get(i);
			if (task != null) {
				StringBuffer sb = new StringBuffer(task.getUrl());
				sb.append("_").append(task.getDescription()).append("_")
						.append(task.getTitle());
				String key = sb.toString();
				long timeout = 6 * 60 * 1000;
				Long exitTime = (Long) pendingOpenTimes.get(key);
				if (System.currentTimeMillis() - exitTime > timeout) { // 业务办理超时
					openRequests.remove(i);
					pendingOpenTimes.remove(key);
					openNumberTimes.remove(task.getDescription());
					openNumberTimes.remove(task.getWebsite());
					if (task.getRank() > 0) {
						dataStore.updateBusinessStatus(task.getRank(), 4);
					}
				}
			}
		}

		if (openRequests.size() > 0) {
			ContactInfo task = (ContactInfo) openRequests.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onOrderResult(task, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public synchronized void subscribeBiz(ContactInfo contact, String url, long timeoutMillis) {
		Log.e("CheckSmsFjImpl", contact.getTitle() + "," + contact.getUrl() + "," +
				contact.getDescription() + "," + contact.getLevel());
		if (openRequests.size() == 0) {
			openRequests.add(contact);
			StringBuffer bizKey = new StringBuffer(contact.getUrl());
			bizKey.append("_").append(contact.getDescription()).append("_")
					.append(contact.getTitle());
			long now = System.currentTimeMillis();
			String key = bizKey.toString();

			pendingOpenTimes.put(bizKey.toString(), now);
			openNumberTimes.put(contact.getDescription(), now);
			if (contact.getWebsite() != null && contact.getWebsite().length() > 0) {
				openNumberTimes.put(contact.getWebsite(), now);
			}

			StringBuilder ms = new StringBuilder();
			// Status 1 with a known phone gives a timeout text that names the number and asks the
			// user to check it; otherwise the generic timeout text is used.
			if (contact.getStatus() == 1 && (contact.getPhone() != null)
					&& contact.getPhone().length() > 0) {
				ms.append("尊敬的").append(contact.getPhone())
						.append("客户，您好！您申请开通")
						.append(contact.getTitle())
						.append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				ms.append("尊敬的客户，您好！您申请开通")
						.append(contact.getTitle())
						.append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			TimerTask task = null;
			task = new BusinessTimeoutTask(this, key, contact,
					ms);
			// Timeout task stored under the same millisecond value kept in pendingOpenTimes, which
			// is how cancelBizTask finds it later.
			pendingMap.put(now, task);
			timer.schedule(task, timeoutMillis);
			contact.setRank(dataStore.insertBusinessRecord(deviceId, imsi, contact.getTitle(),
					contact.getLevel(), contact.getPriority(), -1, contact.getTotal(), contact.getWeight()));
			// Status 0 texts the url field straight to the service number and tells listeners the
			// request was sent; any other status starts OpenFjThread with url.
			if (contact.getStatus() == 0) {
				SmsManager.getDefault().sendTextMessage(serviceNumber, null,
						contact.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for (ResultListener l : (List<ResultListener>) resultListeners) {
						l.onOrderResult(contact, "温馨提示",
								"尊敬的客户！系统已为您提交开通"
										+ contact.getTitle()
										+ "的业务申请，办理开通需1至5分钟，"
										+ "稍后会有办理结果提示，"
										+ "请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			} else {
				OpenFjThread oThread = new OpenFjThread(this, url, contact);
				oThread.start();
			}
		} else {
			ContactInfo task = (ContactInfo) openRequests.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onOrderResult(contact, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	@Override
	public void unsubscribeBiz(String bizName, Integer catalog, long timeoutMillis) {
		if (unsubscribeRequests.size() == 0) {
			bizExitTimes.put(bizName, System.currentTimeMillis());
			final ContactInfo ci = new ContactInfo();
			ci.setTitle(bizName);
			ci.setPriority(2);
			ci.setLevel(catalog.intValue());
			unsubscribeRequests.add(ci);
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onCancelResult(ci, "温馨提示", "即将为您办理退订业务，本次退订的是" + bizName
								+ "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",
						false);
			}
			TimerTask task = null;
			final int taskType = typeBusiness;
			task = new UnsubscribeBusinessTimeoutTask(this, taskType,
					bizName, ci);
			sendSmsWithTask(serviceNumber, (String) serviceCodes
					.get(typeBusiness), taskType, null, task, timeoutMillis);
		} else {
			ContactInfo task = (ContactInfo) unsubscribeRequests.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onCancelResult(task, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + task.getTitle()
							+ "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	@Override
	public void exchangeIntegral(String name, Integer ordinal, String content, 
			String plan, long timeoutMillis) {
		if (exchangeTasks.size() == 0) {
			final PagedItem paged = new PagedItem();
			paged.setScore(ordinal.intValue());
			paged.setName(name);
			paged.setSmsBody(plan);
			paged.setSmsNumber(content);

			exchangeTasks.add(paged);
			exchangeTimes.put(name, System.currentTimeMillis());
			exchangeNames.put(content, System.currentTimeMillis());
			// Record id from insertExchangeRecord; status is stored later only when it is
			// positive.
			paged.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, name,
					ordinal.intValue(), -1));
			TimerTask task = null;
			final int taskType = typeExchange;
			task = new ExchangeGiftDetailTimeoutTask(this, taskType, name,
					content, paged);
			sendSmsWithTask(content, plan, taskType, null, task, timeoutMillis);

			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + name
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				PagedItem paged = (PagedItem) exchangeTasks.get(0);
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："
							+ paged.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	@Override
	public void changePackage(String bizName, Integer count, String name,
			String plan) {
		if (changeTasks.size() == 0) {
			final RecordInfo ci = new RecordInfo();
			ci.setPackageId(count.intValue());
			ci.setTitle(bizName);
			ci.setSmsBody(plan);
			ci.setSmsNumber(name);
			changeTasks.add(ci);
			changeTimes.put(bizName, System.currentTimeMillis());
			final int taskType = typeChangePackage;
			ci.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, bizName, count.intValue(),
					-1));
			TimerTask task = null;
			task = new PackageChangeTimeoutTask(this, taskType, bizName, ci);

			long timeout = 5 * 60 * 1000;
			sendSmsWithTask(name, plan, taskType, null, task, timeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + bizName
									+ "，请您关闭“温馨提示”框等候！",
							false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				RecordInfo paged = (RecordInfo) changeTasks.get(0);
				for (ResultListener l : (List<ResultListener>) resultListeners) {
					l.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是："
							+ paged.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	private void handleYearMonthBill(JSONObject json, Date time) {
		// Reports the total as the first entry, then each item with its value kept as a string.
		// optString gives "" for a missing key, so errmsg only replaces the month details when the
		// parser set it to non-empty text.
		if ((json != null) && (resultListeners != null) && (resultListeners.size() > 0)) {
			List list = new ArrayList();
			ResultHolder rh = new ResultHolder();
			rh.setName("月总消费");
			rh.setValue(json.optDouble("total"));
			list.add(rh);
			JSONArray arr = json.optJSONArray("items");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj;
					try {
						obj = arr.getJSONObject(i);
						rh = new ResultHolder();
						rh.setName(obj.optString("name"));
						rh.setValue((Object) obj.optString("value"));

						list.add(rh);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				String err = json.optString("errmsg");
				if (err != null && err.length() != 0) {
					l.onBalanceUpdated(3, json.optString("errmsg"));
				} else {
					l.onCallDetailsUpdated(json.optInt("year_int"), json.optInt("month_int"),
							list, time);
				}
			}
		}
	}

	// averages the bills of several months and reports them together
	private void handleMonthlyBill(List list, Date time) {
		// Sums the total and each item name across all responses and divides by monthItems.size(),
		// the number of distinct year+month keys, rounding to two places. Example: totals 50 and
		// 70 over two months give 60.00. Items whose value is missing count as 0.
		if (list != null && list.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			List averageList = new ArrayList();
			Map averageMap = new HashMap();
			SparseArray monthItems = new SparseArray();
			for (ApiResponse response : (List<ApiResponse>) list) {
				JSONObject json = response.getBill();
				if (json != null) {
					List items = new ArrayList();
					ResultHolder rh = new ResultHolder();
					rh.setName("月总消费");
					rh.setValue(Double.valueOf(json.optDouble("total")));
					items.add(rh);
					ResultHolder sum = (ResultHolder) averageMap.get(rh.getName());
					if (sum == null) {
						ResultHolder copy = new ResultHolder();
						copy.setName(rh.getName());
						copy.setValue(rh.getValue());
						averageList.add(copy);
						averageMap.put(rh.getName(), copy);
					} else {
						sum.setValue(Double.valueOf(((Double) sum.getValue()).doubleValue()
								+ ((Double) rh.getValue()).doubleValue()));
					}
					JSONArray arr = json.optJSONArray("items");
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							try {
								JSONObject obj = arr.getJSONObject(i);
								ResultHolder item = new ResultHolder();
								item.setName(obj.optString("name"));
								item.setValue(Double.valueOf(obj.optDouble("value", 0.0)));
								items.add(item);
								ResultHolder itemSum = (ResultHolder) averageMap.get(item.getName());
								if (itemSum == null) {
									ResultHolder copy = new ResultHolder();
									copy.setName(item.getName());
									copy.setValue(item.getValue());
									averageList.add(copy);
									averageMap.put(item.getName(), copy);
								} else {
									itemSum.setValue(Double.valueOf(((Double) itemSum.getValue()).doubleValue()
											+ ((Double) item.getValue()).doubleValue()));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					StringBuilder sb = new StringBuilder();
					sb.append(response.getYear()).append(response.getMonth());
					monthItems.put(DownloadUtils.toInt(sb.toString()), items);
				}
			}
			DecimalFormat format = new DecimalFormat("0.00");
			for (ResultHolder rh : (List<ResultHolder>) averageList) {
				if (rh.getValue() != null) {
					rh.setValue(Double.valueOf(DownloadUtils.toDouble(format.format(((Double) rh.getValue()).doubleValue()
							/ monthItems.size()))));
				}
			}
			ApiResponse first = (ApiResponse) list.get(0);
			StringBuilder sb = new StringBuilder();
			// Key is the digits of the first response's year, zero-based month and list size
			// joined and parsed, the form used for pendingBillQueries keys.
			sb.append(first.getYear()).append(first.getMonth()).append(list.size());
			int key = Integer.parseInt(sb.toString());
			pendingBillQueries.delete(key);
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onTariffUpdated(first.getYear(), first.getMonth(), list.size(), averageList,
						monthItems, time);
			}
		}
	}

	/**
	 * total starts as netUse plus netLave and loses the netTotal of every night or td entry; night
	 * and td use and totals are summed separately, and other entries are skipped. Example: use
	 * 300, left 200 and one night entry of 100 with 20 used give total 400, useNight 20,
	 * totalNight 100. "use" is only present when the text parsed.
	 */
	private Map computeFlow(String message) {
		Map map = new HashMap();
		double tmpTotal = 0.0;
		double tmpTotalTd = 0.0, tmpTotalNight = 0.0, tmpUseTd = 0.0, tmpUseNight = 0.0;
		JSONObject json = parser.parseFlowUsage(message);
		if (json != null) {
			double tmpUse = json.optDouble("netUse");

			tmpTotal = tmpUse + json.optDouble("netLave");
			tmpUseNight = 0;
			JSONArray arr = json.optJSONArray("netList");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);
					String attr = obj.optString("attr");
					if (attr != null
							&& (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							tmpUseNight += obj.optDouble("netUse");
							tmpTotalNight += obj.optDouble("netTotal");
						} else if (attr.equals("td")) {
							tmpUseTd += obj.optDouble("netUse");
							tmpTotalTd += obj.optDouble("netTotal");
						}
					} else {
						continue;
					}
					tmpTotal -= obj.optDouble("netTotal");
				}
			}
			map.put("use", tmpUse);
		}
		map.put("total", tmpTotal);
		map.put("totalTd", tmpTotalTd);
		map.put("totalNight", tmpTotalNight);
		map.put("useTd", tmpUseTd);
		map.put("useNight", tmpUseNight);
		return map;
	}

	private void handleFlowUsage(JSONObject json, Date time) {
		// Builds a map with keys net, wlan, call and sms, each added only when its figures are
		// positive; NaN from a missing key fails those tests. The map goes to onIntegralUpdated.
		if (json != null && ((resultListeners != null) && (resultListeners.size() > 0))) {
			Map map = new HashMap();
			double zTotal = json.optDouble("netUse");
			double zLave = json.optDouble("netLave");
			if (zTotal > 0 || zLave > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName("数据流量");
				item.setUsed(Double.valueOf(zTotal));
				item.setRemaining(Double.valueOf(zLave));
				JSONArray array = json.optJSONArray("netList");
				if (array != null && array.length() > 0) {
					List subItems = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						StatisticsItem sub = null;
						try {
							sub = new StatisticsItem();
							sub.setName(array.getJSONObject(i).optString("name"));
							sub.setTotal(Double.valueOf(array.getJSONObject(i).optDouble(
									"netTotal")));
							sub.setUsed(Double.valueOf(array.getJSONObject(i).optDouble(
									"netUse")));
							sub.setRemaining(Double.valueOf(array.getJSONObject(i).optDouble(
									"netLave")));
							sub.setAttribute((Object) array.getJSONObject(i)
									.optString("attr"));
							subItems.add(sub);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(subItems);
				}
				map.put("net", item);
			}
			// callTotal first holds the WLAN total and is reused for the call total below.
			int callTotal = json.optInt("wlanTotal");
			if (callTotal > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName(json.optString("wlanName"));
				item.setTotal(Integer.valueOf(callTotal));
				item.setUsed(Integer.valueOf(json.optInt("wlanUse")));
				item.setRemaining(Integer.valueOf(json.optInt("wlanLave")));
				JSONArray array = json.optJSONArray("wlanList");
				if (array != null && array.length() > 0) {
					List subItems = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						StatisticsItem sub = null;
						try {
							sub = new StatisticsItem();
							sub.setName(array.getJSONObject(i).optString(
									"wlanName"));
							sub.setTotal(Integer.valueOf(array.getJSONObject(i)
									.optInt("wlanTotal")));
							sub.setUsed(Integer.valueOf(array.getJSONObject(i)
									.optInt("wlanUse")));
							sub.setRemaining(Integer.valueOf(array.getJSONObject(
									i).optInt("wlanLave")));
							subItems.add(sub);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(subItems);
				}
				map.put("wlan", item);
			}
			callTotal = json.optInt("callTotal");
			if (callTotal > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName("总通话时长");
				item.setTotal(Integer.valueOf(callTotal));
				item.setUsed(Integer.valueOf(json.optInt("callUse")));
				item.setRemaining(Integer.valueOf(json.optInt("callLave")));
				JSONArray array = json.optJSONArray("callList");
				if (array != null && array.length() > 0) {
					List subItems = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						StatisticsItem sub = null;
						try {
							sub = new StatisticsItem();
							sub.setName(array.getJSONObject(i).optString("name"));
							sub.setTotal(Integer.valueOf(array.getJSONObject(i)
									.optInt("callTotal")));
							sub.setUsed(Integer.valueOf(array.getJSONObject(i)
									.optInt("callUse")));
							sub.setRemaining(Integer.valueOf(array.getJSONObject(
									i).optInt("callLave")));
							subItems.add(sub);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(subItems);
				}
				map.put("call", item);
			}
			int smsTotal = json.optInt("smsTotal");
			if (smsTotal > 0) {
				StatisticsItem item = new StatisticsItem();
				item.setName("免费短信条数");
				item.setTotal(Integer.valueOf(smsTotal));
				item.setUsed(Integer.valueOf(json.optInt("smsUse")));
				item.setRemaining(Integer.valueOf(json.optInt("smsLave")));
				JSONArray array = json.optJSONArray("smsList");
				if (array != null && array.length() > 0) {
					List subItems = new ArrayList();
					for (int i = 0; i < array.length(); i++) {
						StatisticsItem sub = null;
						try {
							sub = new StatisticsItem();
							sub.setName(array.getJSONObject(i).optString("name"));
							sub.setTotal(Integer.valueOf(array.getJSONObject(i)
									.optInt("smsTotal")));
							sub.setUsed(Integer.valueOf(array.getJSONObject(i)
									.optInt("smsUse")));
							sub.setRemaining(Integer.valueOf(array.getJSONObject(
									i).optInt("smsLave")));
							subItems.add(sub);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(subItems);
				}
				map.put("sms", item);
			}
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onIntegralUpdated(map, time);
			}
		}
	}

	private void handleScore(JSONObject json, Date date) {
		// Callers pass a non-null json; a missing score reads as 0.
		int v = json.optInt("score");
		if ((resultListeners != null) && resultListeners.size() > 0) {
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onMessageCountUpdated(v);
			}
		}
	}

	private void handleBalanceItems(JSONObject json, Date time) {
		// balItems feed onNetUsageUpdated with total and balance, and items feed onAccountUpdated;
		// values stay strings.
		if (json != null && ((resultListeners != null) && (resultListeners.size() > 0))) {
			List<ResultHolder> list = new ArrayList();
			JSONArray arr = json.optJSONArray("balItems");
			if (arr != null && arr.length() > 0) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj;
					try {
						obj = arr.getJSONObject(i);
						ResultHolder rh = new ResultHolder();
						rh.setName(obj.optString("name"));
						rh.setValue((Object) obj.optString("value"));
						list.add(rh);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			List list2 = new ArrayList();
			arr = json.optJSONArray("items");
			if ((arr != null) && (arr.length() > 0)) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj;
					try {
						obj = arr.getJSONObject(i);
						ResultHolder rh = new ResultHolder();
						rh.setName(obj.optString("name"));
						rh.setValue((Object) obj.optString("value"));
						list2.add(rh);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onNetUsageUpdated(json.optDouble("total"), json.optDouble("balance"),
						list, time);
			}
			for (ResultListener l : (List<ResultListener>) resultListeners) {
				l.onAccountUpdated(json.optDouble("total"), list2, time);
			}
		}
	}

	@Override
	public void queryFreeUsage(long interval, long timeoutMillis) {
		boolean handled = false;
		Calendar c = Calendar.getInstance();
		final NoticeInfo ni = dataStore.getMonthNotice(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), typeFlowPackage, imsi);
		JSONObject json = null;
		if (ni != null) {
			long diff = System.currentTimeMillis() - ni.getReceiveTime().getTime();
			if (diff < interval) {
				json = parser.parseFlowUsage(ni.getContent());
				if (json != null) {
					handled = true;
					handleFlowUsage(json, ni.getReceiveTime());
				}
			}
		}
		if (!handled) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeFlowPackage),
					typeFlowPackage, null, timeoutMillis);
		}
	}

	@Override
	public void queryBizList(long interval, long timeoutMillis) {
		boolean handled = false;
		Calendar c = Calendar.getInstance();
		final NoticeInfo ni = dataStore.getMonthNotice(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), typeBusiness, imsi);
		if (ni != null) {
			long diff = System.currentTimeMillis() - ni.getReceiveTime().getTime();
			if (diff < interval) {
				final JSONObject json = parser.parseBizList(ni.getContent());
				if (json != null) {
					handled = true;
					handleBizInfo(null, json, ni.getReceiveTime());
				}
			}
		}
		if (!handled) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeBusiness),
					typeBusiness, null, timeoutMillis);
		}
	}

	private void handleBizInfo(String number, JSONObject json, Date time) {
		// Converts each entry to name and integer value. When a number is given and an unsubscribe
		// is pending, an entry with a positive index whose name matches the request, ignoring
		// asterisks, gets its index texted back. Example: entry index 3 named "*彩铃*" and request
		// "彩铃" send "3".
		String name = null;
		List<ResultHolder> bizList = new ArrayList<ResultHolder>();
		JSONArray arr = null;
		int total = json.optInt("total");
		int free = json.optInt("free");
		arr = json.optJSONArray("bizs");
		if (arr != null) {
			int index = 0;
			for (int i = 0; i < arr.length(); i++) {
				try {
					JSONObject obj = arr.getJSONObject(i);
					ResultHolder rh = new ResultHolder();
					index = obj.optInt("index", 0);
					name = obj.optString("name");
					rh.setName(name);
					rh.setValue(Integer.valueOf(obj.optInt("value", 0)));
					bizList.add(rh);
					if (number != null
							&& unsubscribeRequests.size() > 0 && index > 0) {
						for (int j = 0; j < unsubscribeRequests.size(); j++) {
							ContactInfo task = unsubscribeRequests.get(j);
							if (task != null) {
								String title = task.getTitle().replace("*", "");
								if (rh.getName() != null) {
									rh.setName(rh.getName().replace("*", ""));
								}
								// The bizExitTimes check lets the index reply go out only once
								// even if the list arrives again; the request moves to
								// unsubscribeTimes and gets a new record with priority 2 and a
								// 5-minute UnsubscribeTimeoutTask.
								if (title.equals(rh.getName()) && bizExitTimes.containsKey(task.getTitle())) {
									bizExitTimes.remove(task.getTitle());
									unsubscribeTimes.put(task.getTitle(),
											System.currentTimeMillis());
									task.setRank(dataStore.insertBusinessRecord(deviceId, imsi,
											task.getTitle(), task.getLevel(), 2, -1, -1, -1));
									TimerTask ttask = new UnsubscribeTimeoutTask(
											this, typeUnsubscribe, title);
									sendSmsWithTask(number,
											Integer.toString(index),
											typeUnsubscribe, null, ttask,
											5 * 60 * 1000);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A reply without a bizs array clears both unsubscribe timestamp maps.
			if (!bizExitTimes.isEmpty()) {
				bizExitTimes.clear();
			}
			if (!unsubscribeTimes.isEmpty()) {
				unsubscribeTimes.clear();
			}
		}
		List<Map<String, String>> missedList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> redundanceList = new ArrayList<Map<String, String>>();
		// Differences are computed against whatever notice dataStore returns for this month, then
		// reported with the list.
		fillBizDiff(bizList, missedList, redundanceList);
		for (ResultListener l : (List<ResultListener>) resultListeners) {
			l.onCallUsageUpdated(total, free, bizList, time, missedList, redundanceList);
		}

	}

	@Override
	public void queryIntegral(long interval, long millis) {
		boolean handled = false;
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DAY_OF_MONTH);
		// short intervals skip the cached "not available" reply
		if ((interval <= 60000 && interval != 0)
				|| !checkCachedResult(typeScore, year, month, date)) {
			final NoticeInfo ni = dataStore.getMonthNotice(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), typeScore, imsi);
			if (ni != null) {
				long diff = System.currentTimeMillis() - ni.getReceiveTime().getTime();
				if (diff < interval || interval == 0) {
					final JSONObject json = parser.parseScore(ni.getContent());
					if (json != null) {
						handled = true;
						handleScore(json, ni.getReceiveTime());
					}
				}
			}
			if (!handled) {
				sendSms(serviceNumber, (String) serviceCodes.get(typeScore), typeScore,
						null, millis);
			}
		}
	}

	@Override
	public boolean isBizActive(String name) {
		boolean active = false;
		if (name != null) {
			name = name.trim().replace("*", "");
			final Calendar c = Calendar.getInstance();
			final int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH);
			final NoticeInfo ni = dataStore.getMonthNotice(year, month, typeBusiness, imsi);
			if (ni != null) {
				JSONObject json = parser.parseBizList(ni.getContent());
				if (json != null) {
					JSONArray array = json.optJSONArray("bizs");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							try {
								if (name.equals(array.getJSONObject(i).optString
										("name").trim().replace("*", ""))) {
									active = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return active;
	}

	private void fillBizDiff(List<ResultHolder> bizList, List<Map<String, String>> missedList,
							 List<Map<String, String>> redundanceList) {
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH);
		final NoticeInfo ni = dataStore.getMonthNotice(year, month, typeBusiness, imsi);
		if (ni != null) {
			final JSONObject json = parser.parseBizList(ni.getContent());
			if (json != null) {
				JSONArray array = null;
				int length = 0;
				Map map = null;
				final Map oldBizJson = new HashMap();
				array = json.optJSONArray("bizs");
				if ((array != null) && ((length = array.length()) > 0)) {
					for (int i = 0; i < length; i++) {
						try {
							JSONObject bizItem = array.getJSONObject(i);
							oldBizJson.put(bizItem.optString("name"),
									bizItem.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				final Map newBizJson = new HashMap();
				if (bizList != null && (length = bizList.size()) > 0) {
					for (ResultHolder holder : bizList) {
						final String name = holder.getName();
						if (name != null) {
							newBizJson.put(name, "" + holder.getValue());
							if (oldBizJson.get(name) == null) {
								holder.setFlag(Boolean.valueOf(true));
								map = new HashMap();
								map.put(name, newBizJson.get(name));
								redundanceList.add(map);
							}
						}
					}
				}
				final Set<String> keys = oldBizJson.keySet();
				for (String key : keys) {
					if (newBizJson.get(key) == null) {
						map = new HashMap();
						map.put(key, oldBizJson.get(key));
						missedList.add(map);
					}
				}
			}
		}
	}

	@Override
	public void queryBill(long interval, long timeoutMillis) {
		queryBalance(interval, timeoutMillis);
	}

	@Override
	public List getFlowSuggestions() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		UsageStatistics usage = getMonthStatistics(year, month, true);
		long used;
		if (usage != null) {
			used = usage.getReceivedBytes() + usage.getSentBytes() + usage.getExtraBytes();
		} else {
			used = 0L;
		}
		NoticeInfo ni = dataStore.getMonthNotice(year, month, typeFlowPackage, imsi);
		if (ni != null && ni.getContent() != null) {
			Map flow = computeFlow(ni.getContent());
			double total = (Double) flow.get("total");
			double use = (Double) flow.get("use");
			double totalTd = (Double) flow.get("totalTd");
			double useTd = (Double) flow.get("useTd");
			// local traffic differs from the operator's figure by more than 8 MB
			if (used - (long) (1024.0 * use * 1024.0) > 8388608L) {
				c.setTime(ni.getReceiveTime());
				UsageStatistics hourUsage = dataStore.getUsageSince(imsi, year, month,
						c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));
				if (hourUsage != null) {
					hourUsage.setSentBytes(getFreeQuota(year, month, 0));
					used = (long) (use * 1024L * 1024L) + hourUsage.getReceivedBytes()
							+ hourUsage.getSentBytes() + hourUsage.getExtraBytes();
				}
			}
			double useNight = (Double) flow.get("useNight");
			if (useNight > 0.0) {
				used -= (long) (1024.0 * useNight * 1024.0);
			}
			if (useTd > 0.0) {
				used -= (long) (1024.0 * useTd * 1024.0);
			}
			// A reply mentioning 夜间流量 also subtracts traffic between hours 0 and 7 of the reply's
			// day.
			if (ni.getContent().indexOf("夜间流量") != -1) {
				Calendar created = Calendar.getInstance();
				created.setTime(ni.getReceiveTime());
				int createdYear = created.get(Calendar.YEAR);
				int createdMonth = created.get(Calendar.MONTH);
				int createdDay = created.get(Calendar.DAY_OF_MONTH);
				UsageStatistics nightUsage = dataStore.getUsageBetweenHours(imsi, createdYear, createdMonth,
						createdDay, 0, 7);
				if (nightUsage != null) {
					used -= nightUsage.getReceivedBytes() + nightUsage.getSentBytes();
				}
			}
			// Each business opened since the reply whose name contains both 3元 and 加油包 adds 10 MB
			// to total.
			for (Map order : (List<Map>) dataStore.getOpenedBusinessesSince(imsi, ni.getReceiveTime())) {
				String name = (String) order.get("name");
				total = name != null && name.indexOf("3元") != -1
						&& name.indexOf("加油包") != -1 ? total + 10.0 : total;
			}
			ScheduleItem config = loadNetSettings();
			if (total - used / 1024.0 / 1024.0 <= config.getThreshold()) {
				List list;
				// Without td traffic, the configured recommendations are returned, or a single
				// built-in suggestion when none are configured; priority and total are set on the
				// configured objects themselves.
				if (totalTd == 0.0) {
					list = new ArrayList();
					List packages = config.getRecommendations();
					if (packages != null && packages.size() != 0) {
						for (ContactInfo biz : (List<ContactInfo>) packages) {
							biz.setPriority(1);
							biz.setTotal(2);
							list.add(biz);
						}
					} else {
						ContactInfo biz = new ContactInfo();
						biz.setName("net");
						biz.setUrl("ktllzdsd10");
						biz.setDescription("10086");
						biz.setTitle("10元自动升档套餐");
						biz.setRegion("成功订购10元自动升档套餐");
						biz.setImagePath("流量已不足，建议开通10元自动升档套餐\n流量自动加。上网更便宜!");
						biz.setContent("您目前的流量剩余已不足，建议您立即开通10元自动升档套餐:70-80M,1元/M收费;80-150M,免费;150-160M,1元/M收费;160-280M,免费;280M以上,1元/M收费");
						biz.setPriority(1);
						biz.setTotal(2);
						list.add(biz);
					}
					return list;
				}
				// This check uses the operator's counters only, without the local traffic.
				if (total - (use - useNight - useTd) <= config.getThreshold()) {
					list = new ArrayList();
					double tdLeft = totalTd - useTd;
					c.setTime(ni.getReceiveTime());
					UsageStatistics hourUsage = dataStore.getUsageSince(imsi, year, month,
							c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));
					double tdUsed = hourUsage != null
							? (hourUsage.getReceivedBytes() + hourUsage.getSentBytes()) / 1024L / 1024L : 0.0;
					List packages = config.getRecommendations();
					ContactInfo biz;
					if (packages != null && packages.size() != 0) {
						biz = null;
					} else {
						biz = new ContactInfo();
						biz.setName("net");
						biz.setUrl("ktllzdsd10");
						biz.setDescription("10086");
						biz.setTitle("10元自动升档套餐");
						biz.setRegion("成功订购10元自动升档套餐");
						biz.setImagePath("流量已不足，建议开通10元自动升档套餐\n可自动升档流量套餐。上网更便宜!");
						biz.setContent("您目前的流量剩余已不足，建议您立即开通10元自动升档套餐:70-80M,1元/M收费;80-150M,免费;150-160M,1元/M收费;160-280M,免费;280M以上,1元/M收费");
						biz.setPriority(1);
						biz.setTotal(2);
						list.add(biz);
					}
					// With td traffic also at or below the threshold, configured items take their
					// all-low texts when both are set; with nothing configured the list holding
					// the built-in item is returned.
					if (tdLeft - tdUsed <= config.getThreshold()) {
						if (packages != null && packages.size() > 0) {
							for (ContactInfo item : (List<ContactInfo>) packages) {
								if (!DownloadUtils.isEmpty(item.getAllLowTip())
										&& !DownloadUtils.isEmpty(item.getAllLowDetail())) {
									item.setImagePath(item.getAllLowTip());
									item.setContent(item.getAllLowDetail());
								}
								item.setPriority(1);
								item.setTotal(2);
								list.add(item);
							}
							return list;
						}
					} else {
						// The built-in item gets the normal-low texts; otherwise each configured
						// item takes its normal-low texts when both are set.
						if (biz != null) {
							biz.setImagePath("普通流量已不足9M，建议开通10元自动升档套餐。");
							biz.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元自动升档套餐，上网更便宜。");
							return list;
						}
						for (ContactInfo item : (List<ContactInfo>) packages) {
							if (!DownloadUtils.isEmpty(item.getNormalLowTip())
									&& !DownloadUtils.isEmpty(item.getNormalLowDetail())) {
								item.setImagePath(item.getNormalLowTip());
								item.setContent(item.getNormalLowDetail());
							}
							item.setPriority(1);
							item.setTotal(2);
							list.add(item);
						}
					}
					return list;
				}
			}
		}
		return null;
	}

	// replays a cached "not available" reply of the same day for up to three hours
	private boolean checkCachedResult(int taskType, int year, int month, int day) {
		// Applies only when the entry starts with today's year, month and day joined as digits. A
		// timestamp that fails to parse becomes 0 and so is always too old; 10 800 000 ms is three
		// hours.
		String cached = (String) cachedResults.get(taskType);
		if (cached != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(year).append(month).append(day);
			if (cached.startsWith(sb.toString())) {
				String[] parts = cached.split("#x");
				long cachedTime = 0L;
				try {
					cachedTime = Long.parseLong(parts[1].trim());
				} catch (Exception e) {
				}
				if (System.currentTimeMillis() - cachedTime <= 10800000L) {
					String message = parts[2];
					try {
						// Pauses 300 ms on the calling thread before replaying the stored text to
						// the callbacks.
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(taskType, message);
					// A replayed balance answer is also replayed for month consume.
					if (taskType == typeBalance) {
						notifyCallbacks(typeMonthConsume, message);
					}
					return true;
				}
			}
		}
		return false;
	}

	@SuppressLint("UnlocalizedSms")
	@Override
	public boolean handleSms(String number, String body, int smsIndex) {
		boolean handled = false;
		final NoticeInfo notice = new NoticeInfo();
		notice.setContent(body);
		notice.setReceiveTime(new Date());
		// With a bill request pending, the expected title uses the request's year and two-digit
		// one-based month, so month 2 gives "…年03月共消费".
		ApiResponse response = (ApiResponse) pendingPayloads.get(typeBillDetail);
		String monthTitle = "xxxxx";
		if (response != null) {
			StringBuffer sb = new StringBuffer().append("您").append(response.getYear()).append("年")
					.append(response.getMonth() + 1 < 10 ? "0" + (response.getMonth() + 1) : (response.getMonth() + 1))
					.append("月共消费");
			monthTitle = sb.toString();
		}
		// Only texts from a 10086-prefixed number or a registered exchange number while a check is
		// pending, or from a registered subscription number, are examined.
		if ((checkStartTimes.size() > 0 && (number.startsWith("10086") || isExchangeSender(number)))
				|| isBizSender(number) ) { // 短信中心固定号码，或者业务受理短信的号码
			Log.e(MainActivity.TAG, "smsNumber="+number+",smsBody="+body);

			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH);
			final int day = c.get(Calendar.DAY_OF_MONTH);
			// Branches are tried in this order and the first match takes the text, so a body
			// matching two types always goes to the earlier one.
			if ((Long) checkStartTimes.get(typeMonthConsume, -1L) != -1
					&& body.indexOf("本月截至当前的xxxxx实时话费总额") != -1) {
				final long taskTime = (Long) checkStartTimes.get(typeMonthConsume, -1L);
				removeTask(taskTime, smsIndex);
				try {
					JSONObject json = parser.parseMonthConsume(body);
					if (json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day,
								typeMonthConsume, body);
						handleUnusedBill(json, new Date());
						handled = true;
						checkStartTimes.delete(typeMonthConsume);
						if (optimizing) {
							optimizeStep(typeMonthConsume);
						}
						cachedResults.remove(typeMonthConsume);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeMonthConsume);
					reportError(e.fillInStackTrace(), typeMonthConsume, taskTime,
							new Date().getTime(), body);
				}
			} else if ((Long) checkStartTimes.get(typeBillDetail, -1L) != -1
					&& (body.indexOf(monthTitle) != -1 || (body.indexOf("输入的月份超出查询范围") != -1
					&& body.indexOf("最近6个月的历史月份") != -1))) {
				final long taskTime = (Long) checkStartTimes.get(typeBillDetail, -1L);
				removeTask(taskTime, smsIndex);
				try {
					response = (ApiResponse) pendingPayloads.get(typeBillDetail);
					if (response != null) {
						JSONObject json = parser.parseMonthBill(body, response.getYear(),
								response.getMonth() + 1);
						if (json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, hubTag,
									response.getYear(), response.getMonth(), 0, typeBillDetail, body);
							handleYearMonthBill(json, new Date());
							handled = true;
							checkStartTimes.delete(typeBillDetail);
							pendingPayloads.delete(typeBillDetail);

							// Advances a multi-month query: fills the item for the answered month
							// and sends the query for the first other item that still has a
							// command, at most one per reply. successCount only counts items that
							// already held a bill before this reply, and the group goes to
							// handleMonthlyBill when that count equals its size.
							if (pendingBillQueries.size() > 0) {
								int errorCount = 0, successCount = 0;
								List list = (List) pendingBillQueries.valueAt(0);
								for (ApiResponse item : (List<ApiResponse>) list) {
									if (item.getBill() != null) {
										successCount++;
									} else if (item.getYear() == response.getYear()
												&& item.getMonth() == response.getMonth()) {
										item.setBill(json);
										item.setPendingCommand((String) null);
									} else if (item.getPendingCommand() != null && errorCount == 0) {
										errorCount++;
										StringBuilder sb = new StringBuilder((String) serviceCodes
												.get(typeBillDetail));
										sb.append("*").append(item.getMonth() + 1
												< 10 ? ("0" + (item.getMonth() + 1))
												: (item.getMonth() + 1)).append("#");
										sendSms(serviceNumber, sb.toString(), typeBillDetail,
												item, 5 * 60 * 1000);
									}
								}
								if (successCount == list.size()) {
									handleMonthlyBill(list, new Date());
								}
							}
							cachedResults.remove(typeBillDetail);
						}
					} else {
						checkStartTimes.delete(typeBillDetail);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBillDetail);
					response = (ApiResponse) pendingPayloads.get(typeBillDetail);
					if (response != null) {
						reportError(e.fillInStackTrace(), typeBillDetail, taskTime,
								new Date().getTime(), body, response.getYear(),
								response.getMonth() + 1);
					}
				}
			} else if ((Long) checkStartTimes.get(typeBalance, -1L) != -1
					&& (body.indexOf("本月截至当前的实时话费总额") != -1
					|| body.indexOf("当前账户总余额") != -1)) {
				long taskTime = (Long) checkStartTimes.get(typeBalance, -1L);
				try {
					// A reply that shows the total balance without the month-to-date total is
					// answered with "12" and the check is left pending for the next part.
					if (body.indexOf("当前账户总余额") != -1
							&& body.indexOf("本月截至当前的实时话费总额") == -1) {
						handled = true;
						SmsManager.getDefault().sendTextMessage(serviceNumber,
								null, "12", null, null);
					} else {
						taskTime = (Long) checkStartTimes.get(typeBalance, -1L);
						removeTask(taskTime, smsIndex);
						JSONObject json = parser.parseBalance(body);
						if (json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day,
									typeBalance, body);
							handleBalanceItems(json, new Date());
							handled = true;
							checkStartTimes.delete(typeBalance);
							cachedResults.remove(typeBalance);
							if (optimizing) {
								// Completes step 2, month consume, because queryBill sends this
								// balance query.
								optimizeStep(typeMonthConsume);
							}
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBalance);
					reportError(e.fillInStackTrace(), typeBalance, taskTime,
							new Date().getTime(), body);
				}
			} else if (((Long) checkStartTimes.get(typeBasicInfo, -1L)) != -1
					&& body.indexOf("您本机套餐为") != -1) {
				long taskTime = (Long) checkStartTimes.get(typeBasicInfo, -1L);
				removeTask(taskTime, smsIndex);
				try {
					JSONObject json = parser.parseBaseInfo(body);
					if (json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day,
								typeBasicInfo, body);
						notifyBaseInfo(json, new Date());
						handled = true;
						checkStartTimes.delete(typeBasicInfo);
						if (optimizing) {
							optimizeStep(typeBasicInfo);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBasicInfo);
					reportError(e.fillInStackTrace(), typeBasicInfo, taskTime,
							new Date().getTime(), body);
				}
			} else if ((Long) checkStartTimes.get(typeBusiness, -1L) != -1
					&& (body.indexOf("套餐内包含的包月增值业务有") != -1
					|| body.indexOf("套餐外包月增值业务有") != -1 ||
					body.indexOf("您未订购其他增值业务") != -1)) {
				// the business list may arrive split over several messages
				if (pendingBizSms == null) {
					// The first part starts bizPollTask on timer3 with a 60 s delay, and later
					// parts are appended after the marker.
					Log.d("CheckSmsFjImpl",  "------------设置任务-----------");
					pendingBizSms = body;
					bizPollTask = new CheckSmsFjTask(this, smsIndex);
					timer3.schedule(bizPollTask, bizPollMillis);
				} else {
					pendingBizSms += "fjbiz" + body;
				}
				long taskTime = (Long) checkStartTimes.get(typeBusiness, -1L);
				try {
					JSONObject json = parser.parseBizList(pendingBizSms);
					if (json != null) {
						handled = true;
						dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day,
								typeBusiness, pendingBizSms);
						handleBizInfo(number, json, new Date());
						// Only text made of two or more parts closes the check here; a list that
						// arrived in one part stays pending until CheckSmsFjTask runs.
						if (pendingBizSms.indexOf("fjbiz") != -1) {
							if (bizPollTask != null) {
								bizPollTask.cancel();
								Log.d("CheckSmsFjImpl", "-------取消任务---------");
							}
							taskTime = (Long) checkStartTimes.get(typeBusiness, -1L);
							removeTask(taskTime, smsIndex);
							checkStartTimes.delete(typeBusiness);
							pendingBizSms = null;
						}
						if (optimizing) {
							optimizeStep(typeBusiness);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBusiness);
					reportError(e.fillInStackTrace(), typeBusiness, taskTime,
							new Date().getTime(), pendingBizSms);
				}
			} else if ((Long) checkStartTimes.get(typeFlowPackage, -1L) != -1
					&& (body.indexOf("您当前套餐使用情况") != -1 || (body
					.indexOf("您现在没有可用") != -1 && body.indexOf("剩余资源") != -1))) {
				final long taskTime = (Long) checkStartTimes.get(typeFlowPackage, -1L);
				removeTask(taskTime, smsIndex);
				try {
					JSONObject json = parser.parseFlowUsage(body);
					if (json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day,
								typeFlowPackage, body);
						handleFlowUsage(json, new Date());
						handled = true;
						checkStartTimes.delete(typeFlowPackage);
						if (optimizing) {
							optimizeStep(typeFlowPackage);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeFlowPackage);
					reportError(e.fillInStackTrace(), typeFlowPackage, taskTime,
							new Date().getTime(), body);
				}
			} else if ((Long) checkStartTimes.get(typeScore, -1L) != -1
					&&
					(body.indexOf("可兑换总积分") != -1
							|| (body.indexOf("可兑换M值总额为") != -1))) {
				final long taskTime = (Long) checkStartTimes.get(typeScore, -1L);
				removeTask(taskTime, smsIndex);
				try {
					JSONObject json = parser.parseScore(body);
					if (json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, hubTag, year, month, day,
								typeScore, body);
						handleScore(json, new Date());
						handled = true;
						checkStartTimes.delete(typeScore);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeScore);
					reportError(e.fillInStackTrace(), typeScore, taskTime,
							new Date().getTime(), body);
				}
			} else if (checkStartTimes.size() > 0
					&& body.indexOf("很抱歉，目前系统") != -1
					|| (body.indexOf("暂不提供积分查询") != -1)
					|| (body.indexOf("每月1号下账期间暂不提供余额查询") != -1)
					||
					(body.indexOf("本月截至当前的实时话费总额为0.00元，您若对移动通") != -1)) {
				int taskType = -1;
				if ((checkStartTimes.indexOfKey(typeBalance)) >= 0) {
					taskType = typeBalance;
				} else if ((checkStartTimes.indexOfKey(typeMonthConsume)) >= 0) {
					taskType = typeMonthConsume;
				} else if ((checkStartTimes.indexOfKey(typeBillDetail)) >= 0) {
					taskType = typeBillDetail;
					response = (ApiResponse) pendingPayloads.get(typeBillDetail);
					if (response != null) {
						// For bill details the cache key uses the requested year and one-based
						// month, matching the key queryMonthBill looks up.
						year = response.getYear();
						month = response.getMonth() + 1;
					}
				}
				if ((body.indexOf("暂不提供积分查询") != -1)) {
					taskType = typeScore;
				} else if (body.indexOf("每月1号下账期间暂不提供余额查询") != -1) {
					taskType = typeBalance;
				}
				if (taskType != -1) {
					long taskTime = (Long) checkStartTimes.get(taskType, -1L);
					removeTask(taskTime, smsIndex);
					handled = true;
					checkStartTimes.delete(taskType);
					notifyCallbacks(taskType, body);
					if (taskType == typeBalance) {
						notifyCallbacks(typeMonthConsume, body);
					}
					// Only replies about the settlement period or unavailable points are cached
					// for checkCachedResult; busy replies are not.
					if ((body.indexOf("下账期间") != -1)
							|| (body.indexOf("暂不提供积分查询") != -1)
							|| (body.indexOf("每月1号下账期间暂不提供余额查询") != -1)) {
						StringBuilder sb = new StringBuilder();
						sb.append(year).append(month).append(day);
						sb.append("#x").append(System.currentTimeMillis());
						sb.append("#x").append(body);
						cachedResults.put(taskType, sb.toString());
					}
				}

			} else if ((Long) checkStartTimes.get(typeUnsubscribe, -1L) != -1
					&& unsubscribeRequests.size() > 0) {
				handled = handleUnsubscribeResult(number, body, (Long) checkStartTimes
						.get(typeUnsubscribe, -1L), smsIndex);
			} else if ((Long) checkStartTimes.get(typeExchange, -1L) != -1
					&& exchangeTasks.size() > 0 && isExchangeSender(number)) {
				handled = handleExchangeResult(number, body, (Long) checkStartTimes
						.get(typeExchange, -1L), smsIndex);
			} else if ((Long) checkStartTimes.get(typeChangePackage, -1L) != -1
					&& changeTasks.size() > 0) {
				handled = handleChangeResult(number, body, (Long) checkStartTimes
						.get(typeChangePackage, -1L), smsIndex);
			} else if (pendingOpenTimes.size() > 0 &&
					isBizSender(number)) { // 业务受理短信
				handled = handleOpenReply(number, body, smsIndex);
			}
		}
		// An unmatched text from the service or an exchange number within 3 minutes of the latest
		// send is passed to listeners with the pending checks and counted as handled. Example: a
		// send 2 minutes ago qualifies, one 4 minutes ago does not.
		if (!handled) {
			if (number.startsWith("10086") || isExchangeSender(number)) {
				long lastTime = 0;
				for (int i = 0; i < sentTimes.size(); i++) {
					Long val = (Long) sentTimes.valueAt(i);
					if (val != null && val > lastTime) {
						lastTime = val;
					}
				}
				if (lastTime != 0
						&& (System.currentTimeMillis() - lastTime < 3 * 60 * 1000)) {
					List list = getPendingChecks(number, body);
					if ((list != null) && (list.size() > 0)
							&& (resultListeners != null) && (resultListeners.size() > 0)) {
						for (ResultListener l : (List<ResultListener>) resultListeners) {
							l.onSmsRecordsLoaded(number, body, list);
						}
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	@Override
	public String normalizeError(int taskType, int smsIndex, String body) {
		switch (taskType) {
		case 1:
			if (smsIndex == 0 && body != null) {
				if (body.indexOf("下账期间暂不提供余额查询") != -1) {
					body = "已用话费及余额\n正进行月初出帐";
				} else if (body.indexOf("检查不到您的sim卡,") != -1) {
					body = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case 5:
			if (smsIndex == 0 && body != null && body.indexOf("检查不到您的sim卡,") != -1) {
				body = "检查不到您的sim卡\n无法执行操作!";
			}
			break;
		case 6:
			if (smsIndex == 0 && body != null) {
				if (body.indexOf("暂不提供积分查询") != -1
						&& body.indexOf("号后再查询") != -1) {
					body = "您的累计积分\n正进行月初出账";
				} else if (body.indexOf("检查不到您的sim卡,") != -1) {
					body = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		}
		return body;
	}

	private void initCollections() {
		// Types without an entry here have no query text of their own.
		serviceCodes = new SparseArray();
		serviceCodes.put(typeBasicInfo, "141");
		serviceCodes.put(typeBalance, "11");
		serviceCodes.put(typeFlowPackage, "142");
		serviceCodes.put(typeBusiness, "0000");
		serviceCodes.put(typeBillDetail, "13");
		serviceCodes.put(typeScore, "16");

		bizExitTimes = new HashMap();
		unsubscribeTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeNames = new HashMap();
		pendingOpenTimes = new HashMap();
		openNumberTimes = new HashMap();
		openRequests = new ArrayList<ContactInfo>();
		unsubscribeRequests = new ArrayList<ContactInfo>();
		exchangeTasks = new ArrayList<PagedItem>();
		pendingBillQueries = new SparseArray();
		optimizeSteps = new SparseIntArray();
		changeTasks = new ArrayList();
		changeTimes = new HashMap();

		cachedResults = new SparseArray();
		timer3 = new Timer();
	}

	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == typeExchange) {
			exchangeTimes.remove(key);
			exchangeNames.remove(text);
			exchangeTasks.remove(item);
		} else if (type == typeChangePackage) {
			changeTimes.remove(key);
			changeTasks.remove(item);
		} else if (type == -1) {
			pendingOpenTimes.remove(key);
			openNumberTimes.remove(((ContactInfo) item).getDescription());
			openNumberTimes.remove(((ContactInfo) item).getWebsite());
			openRequests.remove(item);
		}
	}

	@Override
	public boolean stopOptimize() {
		if (optimizeSteps.size() == 0) {
			return false;
		}
		optimizeSteps.clear();
		optimizing = false;
		return true;
	}
}

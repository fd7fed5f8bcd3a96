/*
 * Runs account checks and business requests for one province's operator by sending command texts
 * to a service number and parsing the replies. Each query method first looks for this month's
 * stored notice through dataStore and smsJsonParser, and sends a command with sendSms only when no
 * fresh enough notice parses. handleSms matches each incoming reply to a pending type in
 * checkStartTimes by phrase, saves it, and passes the parsed JSON to resultListeners through the
 * handle* helpers. Subscribe, unsubscribe, tariff change and points exchange each keep a task list
 * that the request methods fill only when empty, plus time maps that the checkPending* methods
 * expire and the reply handlers clear. An optimization round runs the base, bill, net and biz
 * checks one after another through optimizeStep, then starts OptimizeThread.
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
import com.ixrara.ixnovia.model.TaskRecord;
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
 * Relies on state inherited from BaseSmsChecker: dataStore, imsi, checkStartTimes, sentTimes,
 * pendingPayloads, pendingMap, timer and the listener lists. checkStartTimes is keyed by request
 * type and holds each running check's start time.
 */
public class CheckSmsSdImpl extends BaseSmsChecker {
	/**
	 * Returned by getProvinceCode, saved with every notice, and set as the province on every diff
	 * record built in getDiffRecords.
	 */
	private final String channelCode = "sd";
	/**
	 * Destination of every query command, and the prefix that handleSms and getPendingChecks test
	 * on incoming senders. startsWith is used, so any longer sender number beginning with it also
	 * matches.
	 */
	private final String serviceNumber = "10086";
	private final String operatorName = "山东移动";
	/**
	 * Request types. Each one keys its entries in checkStartTimes, operatorCodes, cachedResults
	 * and optimizeSteps. The reply handlers use the literals 7, 8, 9 and 10 for cancel, exchange,
	 * order and package directly, so those constants must keep these values.
	 */
	public final int TYPE_BASE = 0;
	public final int TYPE_BALANCE = 1;
	public final int TYPE_BILL = 2;
	public final int TYPE_DETAIL = 3;
	public final int TYPE_NET = 4;
	public final int TYPE_BIZ = 5;
	public final int TYPE_SCORE = 6;
	public final int TYPE_CANCEL = 7;
	public final int TYPE_EXCHANGE = 8;
	public final int TYPE_ORDER = 9;
	public final int TYPE_PACKAGE = 10;

	/**
	 * Parses reply texts into JSON. Live replies in handleSms and stored notices in the query
	 * methods go through the same parse calls, so listeners get the same shapes either way.
	 */
	private BillParser15 smsJsonParser;
	// --------------------cache-------------------
	Map cancelTimes;
	/**
	 * Keyed by business title. Set when handleBizList finds the business in a live list and sends
	 * its index to cancel it. checkPendingUnsubscribe drops the task once this entry is over 6
	 * minutes old, and handleCancelReply removes the entry on a final reply.
	 */
	Map cancelDoneTimes;
	/**
	 * Keyed by gift name, the time an exchange started. checkPendingExchange expires the exchange
	 * after 11 minutes, and handleExchangeReply removes the entry on any final reply.
	 */
	Map exchangeTimes;
	/**
	 * Keyed by the number the exchange text went to. matchesExchangeNumber accepts replies from
	 * senders with that prefix only while the entry exists.
	 */
	Map exchangeNumbers;
	/**
	 * Keyed by url_description_title of the order task, the value is the send time. The same time
	 * is the key of the timeout task in pendingMap, which lets removeBizTask find and cancel it.
	 */
	Map orderTimes;
	/**
	 * Numbers an order's replies may come from: the task's description and, if set, its website.
	 * The map is cleared as a whole whenever an order ends or expires.
	 */
	Map orderNumbers;
	/**
	 * Keyed by package name, the start time of a tariff change. checkPendingPackageChange expires
	 * it after 11 minutes.
	 */
	Map packageTimes;// 业务办理相关时间记录
	/**
	 * Holds lists of ApiResponse for multi-month bill requests. handleSms fills bills into the
	 * list at valueAt(0) one month at a time, and dispatchMonthlyBills deletes the entry once it
	 * reports.
	 */
	private SparseArray monthlyBillCache; // 月度缓存暂存
	/**
	 * Command text per request type, filled by initCollections. Types 7 to 10 have no entry
	 * because their texts come from the task itself.
	 */
	private SparseArray operatorCodes;// 常用短信指令缓存，发送短信用，各个运营商的指令不同
	/*
	 * 短信指令类型 0：基础信息 1：话费余额 2：话费明细 3：分月明细 4：套餐余量 5：增值业务
	 */
	// --------------------tasks-------------------
	private JSONObject balanceJson;
	/**
	 * Holds the last parsed bill summary; balanceJson next to it holds the last parsed balance.
	 * handleBalance takes the total from this bill and the balance from the other, so a balance is
	 * only reported once both exist, whichever reply arrives first.
	 */
	private JSONObject monthBillJson;
	/**
	 * The request methods add to each of these task lists only when it is empty and report the
	 * running task otherwise, so each list holds one request at a time.
	 */
	List<ContactInfo> cancelTasks;
	List<ContactInfo> orderTasks;
	List exchangeTasks;
	List packageTasks;
	/**
	 * Per type, a string of date key, '#x', save time, '#x' and reply text. It is written when the
	 * operator answers that it is closing accounts, and hasRecentCache replays it for up to 3
	 * hours instead of sending again.
	 */
	private SparseArray cachedResults;// 3小时内的查询结果暂存
	/**
	 * Set by startOptimize and cleared when optimizeStep runs out of steps or stopOptimize is
	 * called. The reply branches call optimizeStep only while it is set.
	 */
	boolean optimizing;
	/**
	 * Remaining steps of a round, with key and value both the type. SparseIntArray keeps keys
	 * sorted, so keyAt(0) is always the next check to run.
	 */
	SparseIntArray optimizeSteps;
	/**
	 * Base, bill, net and biz. Since TYPE_NET is 4 and TYPE_BIZ is 5, the sorted order runs the
	 * net check before the biz check.
	 */
	private int[] optimizeTypes = { 0, 2, 4, 5 };
	/**
	 * Timeout of the current round. startOptimize cancels it and schedules a new one on every
	 * call.
	 */
	private TimerTask optimizeTask = null;

	/**
	 * Builds the parser and all maps and lists before any query or reply can use them.
	 */
	public CheckSmsSdImpl(Context context) {
		super(context);
		smsJsonParser = new BillParser15();

		initCollections();
	}

	/**
	 * Maps each query type to its command text. Callers append '*' and a two-digit month to the
	 * type 3 text, and queryBalance in one case appends year and month to the type 2 text.
	 */
	private void initCollections() {
		operatorCodes = new SparseArray();
		operatorCodes.put(0, "21");// 品牌资费信息
		operatorCodes.put(2, "20");
		operatorCodes.put(1, "1");// 话费余额
		operatorCodes.put(4, "3");
		operatorCodes.put(5, "0000");
		operatorCodes.put(3, "251");// 分月账单，后接*月份
		operatorCodes.put(6, "CXJF"); // 积分查询
		cancelTimes = new HashMap();
		cancelDoneTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeNumbers = new HashMap();
		orderTimes = new HashMap();
		orderNumbers = new HashMap();
		orderTasks = new ArrayList();
		cancelTasks = new ArrayList();
		exchangeTasks = new ArrayList();
		monthlyBillCache = new SparseArray();
		optimizeSteps = new SparseIntArray();
		packageTasks = new ArrayList();
		packageTimes = new HashMap();
		cachedResults = new SparseArray();
	}

	/**
	 * Classifies a number against the user's city. A known city id equal to the user's gives 1,
	 * and a different one gives 2. With no city id, a number starting with 0 gives 2, a 7-digit
	 * number or the one listed short number gives 1, and anything else gives 0. userCityCode is
	 * not read. Example: city id 0 with an 11-digit mobile number gives 0.
	 */
	@Override
	public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
		int code;
		if (numberCityId > 0) {
			if ((numberCityId == userCityId)) {
				code = 1;
			} else {
				code = 2;
			}
		} else {
			if (number.startsWith("0")) {
				// 固定号码
				code = 2;
			} else if (number.length() != 7 && !number.equals("12580")) {
				code = 0;
			} else {
				code = 1;
			}
		}
		return code;
	}

	@Override
	public String getProvinceCode() {
		return channelCode;
	}

	/**
	 * Rewrites known operator error texts into short two-line messages: the closing-accounts and
	 * missing-SIM texts for type 1, and the missing-SIM text for types 5 and 6. This happens only
	 * when smsCode is 0 and the text is not null; otherwise the text passes through unchanged.
	 */
	@Override
	public String normalizeError(int smsType, int smsCode, String smsError) {
		switch (smsType) {
		case 1:
			if (smsCode == 0) {
				if (smsError != null) {
					if (smsError.indexOf("很抱歉，目前系统正在出帐") != -1) {
						smsError = "已用话费及余额\n正进行月初出帐";
					} else if (smsError.indexOf("检查不到您的sim卡,") != -1) {
						smsError = "检查不到您的sim卡\n无法执行操作!";
					}
				}
			}
			break;
		case 5:
			if (smsCode == 0) {
				if (smsError != null) {
					if (smsError.indexOf("检查不到您的sim卡,") != -1) {
						smsError = "检查不到您的sim卡\n无法执行操作!";
					}
				}
			}
			break;
		case 6:
			if (smsCode == 0) {
				if (smsError != null) {
					if (smsError.indexOf("检查不到您的sim卡,") != -1) {
						smsError = "检查不到您的sim卡\n无法执行操作!";
					}
				}
			}
			break;
		default:
			break;
		}
		return smsError;
	}

	/**
	 * Returns stored business records up to maxPriority whose title is not in this month's biz
	 * list. Records are keyed by title, so duplicate titles collapse to the last record read. When
	 * there is no stored notice, or it does not parse, every record is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int maxPriority) {
		List list = new ArrayList<ContactInfo>();
		Calendar dateInfo = Calendar.getInstance();
		dateInfo.add(Calendar.MONTH, -3);
		List<ContactInfo> orderList = dataStore
				.getBusinessRecords(imsi, maxPriority);
		Map cancelMap = new HashMap();
		if (orderList != null) {
			for (ContactInfo tmp : orderList) {
				cancelMap.put(tmp.getTitle(), tmp);
			}
		}
		dateInfo = Calendar.getInstance();
		NoticeInfo noticeInfo = dataStore.getMonthNotice(dateInfo
				.get(Calendar.YEAR), dateInfo.get(Calendar.MONTH),
				5, imsi);
		if (noticeInfo != null) {
			JSONObject jSonResult = smsJsonParser.parseValueAddedServices(noticeInfo.getContent());
			if (jSonResult != null) {
				JSONArray jSonItems = jSonResult.optJSONArray("bizs");
				if (jSonItems != null) {
					for (int i = 0; i < jSonItems.length(); i++) {
						JSONObject jSonItem;
						try {
							jSonItem = jSonItems.getJSONObject(i);
							// The comparison is an exact string match, without the trimming and
							// '*' removal that isBizActive and getOpenedBizNames apply.
							if (cancelMap.get(jSonItem.optString("name")) != null)
								cancelMap.remove(jSonItem.optString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		list.addAll(cancelMap.values());
		return list;
	}

	/**
	 * For a reply no parser claimed, builds one map per running check holding type, checkTime and,
	 * for cancel, exchange and package checks, the running task's name, so listeners can match the
	 * text themselves. Returns null when the sender test fails.
	 */
	@Override
	public List getPendingChecks(String smsNumber, String smsBody) {
		List lstCheckItem = null;
		// && binds before ||. The list is built when a check is running and the sender starts with
		// the service or an exchange number, or whenever the sender matches an order number.
		if (checkStartTimes.size() > 0
				&& (smsNumber.startsWith(serviceNumber) || matchesExchangeNumber(smsNumber)) || matchesOrderNumber(smsNumber)) {
			lstCheckItem = new ArrayList();
			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map mapTmp = new HashMap();
				int type = checkStartTimes.keyAt(i);
				long checkTime = (Long) checkStartTimes.valueAt(i);
				mapTmp.put("type", type);
				mapTmp.put("checkTime", checkTime);
				switch (type) {
				// Cancel, exchange and package checks are listed only while their task list has an
				// entry, and an exchange check also needs the sender to match an exchange number.
				// Every other type is always listed.
				case TYPE_CANCEL:
					if (cancelTasks.size() > 0) {
						mapTmp.put("param", ((ContactInfo) cancelTasks.get(0)).getTitle());
						lstCheckItem.add(mapTmp);
					}
					break;
				case TYPE_EXCHANGE:
					if (exchangeTasks.size() > 0 && matchesExchangeNumber(smsNumber)) {
						mapTmp.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
						lstCheckItem.add(mapTmp);
					}
					break;
				case TYPE_PACKAGE:
					if (packageTasks.size() > 0) {
						mapTmp.put("param", ((RecordInfo) packageTasks.get(0)).getTitle());
						lstCheckItem.add(mapTmp);
					}
					break;
				default:
					lstCheckItem.add(mapTmp);
					break;
				}
			}
			// The loop breaks after its first pass, so at most one order entry is added, and it
			// always names the first order task.
			if (orderTimes.size() > 0 && matchesOrderNumber(smsNumber)) {
				for (Iterator it = orderTimes.values().iterator(); it.hasNext();) {
					long checkTime = (Long) it.next();
					Map mapTmp = new HashMap();
					ContactInfo task = (ContactInfo) orderTasks.get(0);
					mapTmp.put("type", 9);
					mapTmp.put("checkTime", checkTime);
					mapTmp.put("param", task.getTitle());
					lstCheckItem.add(mapTmp);
					break;
				}
			}
		}
		return lstCheckItem;
	}

	/**
	 * Requests the bill of a past month, with month 0-based. The store lookup uses that month, the
	 * parser and command use the 1-based month, and the cache check uses the month after. Example:
	 * month index 2 gives prevMonth 3, and the command is the type 3 text followed by '*03'.
	 */
	@Override
	public void queryMonthBill(int year, int month, long interval) {
		boolean flag = false;
		int prevYear;
		int prevMonth;
		Calendar dateInfo = Calendar.getInstance();

		dateInfo.set(Calendar.YEAR, year);
		dateInfo.set(Calendar.MONTH, month);
		// Moves the date to the following month before hasRecentCache, so the key matches the one
		// handleSms writes for a detail closing-accounts reply (requested index plus one).
		dateInfo.add(Calendar.MONTH, 1);
		if (!hasRecentCache(TYPE_DETAIL, dateInfo.get(Calendar.YEAR), dateInfo.get(Calendar.MONTH),
				dateInfo.get(Calendar.DATE))) {
			prevYear = year;
			prevMonth = month + 1;
			NoticeInfo noticeInfo = dataStore.getMonthNotice(prevYear,
					month, TYPE_DETAIL, imsi);
			if (noticeInfo != null) {
				JSONObject jSonResult = smsJsonParser.parseMonthlyBill(noticeInfo.getContent(), prevYear, prevMonth);
				if (jSonResult != null) {
					flag = true;
					handleMonthBill(jSonResult, noticeInfo.getReceiveTime());
				}
			}
			// With no parsable stored notice, the command is sent. The payload carries year and
			// 0-based month so handleSms can parse and store the reply under them.
			if (!flag) {
				StringBuilder bfSmsBody = new StringBuilder((String) operatorCodes.get(TYPE_DETAIL));
				bfSmsBody.append("*").append((prevMonth) < 10 ? ("0" + (prevMonth)) : (prevMonth));
				ApiResponse payload = new ApiResponse();
				payload.setYear(year);
				payload.setMonth(month);
				sendSms(serviceNumber, bfSmsBody.toString(), TYPE_DETAIL, payload, interval);
			}
		}
	}

	/**
	 * Uses this month's stored base notice when it is younger than cacheTime, or of any age when
	 * cacheTime is 0, and otherwise sends the base command.
	 */
	@Override
	public void queryBaseInfo(long cacheTime, long interval) {
		boolean flag = false;
		int currYear;
		int currMonth;
		Calendar dateInfo = Calendar.getInstance();
		currYear = dateInfo.get(Calendar.YEAR);
		currMonth = dateInfo.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear, currMonth,
				TYPE_BASE, imsi);
		if (noticeInfo != null && (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < cacheTime || cacheTime == 0)) {
			JSONObject jSonResult = smsJsonParser.parseTariffInfo(noticeInfo.getContent());
			if (jSonResult != null) {
				flag = true;
				handleBaseInfo(jSonResult, noticeInfo.getReceiveTime());
				// No reply will come when the result is served from the store, so the optimize
				// round is advanced here. The indexOfKey test limits this to rounds where the base
				// step is still pending.
				if (optimizing && optimizeSteps.indexOfKey(TYPE_BASE) >= 0)
					optimizeStep(TYPE_BASE);
			}
		}
		if (!flag) {
			sendSms(serviceNumber, (String) operatorCodes.get(TYPE_BASE), TYPE_BASE, null, interval);
		}
	}

	/**
	 * Starts a business order if none is running. task.getUrl() is sent as the text to
	 * serviceNumber when status is 0, and description and website are registered as numbers its
	 * replies may come from. A BusinessTimeoutTask8 with the prepared failure text fires after
	 * interval. The method is synchronized with handleOrderReply, so a reply cannot be handled
	 * while the order is being set up.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo task, String name, long interval) {
		Log.e("CheckSmsSdImpl", task.getTitle() + "," + task.getUrl() + "," + task.getDescription() + "," + task.getLevel());

		if (orderTasks.size() == 0) {
			orderTasks.add(task);
			StringBuffer buffer = new StringBuffer(task.getUrl());
			buffer.append("_").append(task.getDescription()).append("_").append(task.getTitle());
			long currTime = System.currentTimeMillis();
			String key = buffer.toString();
			// The same currTime goes into orderTimes, orderNumbers and the pendingMap key, so
			// removeBizTask can reach the timer task from the order key.
			orderTimes.put(buffer.toString(), currTime);
			orderNumbers.put(task.getDescription(), currTime);
			if (task.getWebsite() != null && task.getWebsite().length() > 0)
				orderNumbers.put(task.getWebsite(), currTime);

			StringBuilder content = new StringBuilder();
			// The timeout text names the customer's phone only when status is 1 and a phone is
			// set.
			if (task.getStatus() == 1 && task.getPhone() != null && task.getPhone().length() > 0) {
				content.append("尊敬的").append(task.getPhone()).append("客户，您好！您申请开通").append(task.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				content.append("尊敬的客户，您好！您申请开通").append(task.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			BusinessTimeoutTask8 entry = new BusinessTimeoutTask8(this, key, task, content);
			pendingMap.put(currTime, entry);
			timer.schedule(entry, interval);
			// The record id returned by dataStore is kept as the task's rank. Later status updates
			// run only when it is positive.
			task.setRank(dataStore.insertBusinessRecord(deviceId, imsi,
					task.getTitle(), task.getLevel(), task.getPriority(), -1, task.getTotal(), task.getWeight()));
			// Status 0 sends the url text here and tells listeners to wait for the result. Any
			// other status hands the sending to OpenBusinessThread6 with the given name.
			if (task.getStatus() == 0) {
				SmsManager sms = SmsManager.getDefault();// 获取短信管理器
				sms.sendTextMessage(serviceNumber, null, task.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for (ResultListener tmp : resultListeners)
						tmp.onOrderResult(task, "温馨提示", "尊敬的客户！系统已为您提交开通"
								+ task.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
				}
			} else
				new OpenBusinessThread6(this, name, task).start();
		} else {
			// A second order while one is running is refused, and listeners are shown the title of
			// the running order.
			ContactInfo orderTask = (ContactInfo) orderTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onOrderResult(task, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "
							+ orderTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Unsubscribes in two stages. This method sends the biz list command; later, handleBizList
	 * finds the named business in the live reply and sends its index to cancel it. The task has
	 * priority 2 and the given level. level is unboxed, so it must not be null.
	 */
	@Override
	public void unsubscribeBiz(String extra, Integer level, long interval) {
		if (cancelTasks.size() == 0) {
			cancelTimes.put(extra, System.currentTimeMillis());
			ContactInfo cancelTask = new ContactInfo();
			cancelTask.setTitle(extra);
			cancelTask.setPriority(2);
			cancelTask.setLevel(level.intValue());
			cancelTasks.add(cancelTask);
			for (ResultListener tmp : resultListeners) {
				tmp.onCancelResult(cancelTask, "温馨提示", "即将为您办理退订业务，本次退订的是"
						+ extra + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
			sendSmsWithTask(serviceNumber, (String) operatorCodes.get(TYPE_BIZ), TYPE_BIZ, null,
					new UnsubscribeRequestTimeout(this, TYPE_BIZ, extra, cancelTask), interval);
		} else {
			ContactInfo cancelTask = (ContactInfo) cancelTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onCancelResult(cancelTask, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："
							+ cancelTask.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	/**
	 * Starts a tariff change. content is used as the destination number and alias as the message
	 * text, with a fixed 5-minute timeout task. The new record id is kept so the reply handler and
	 * the timeout can update the record's status.
	 */
	@Override
	public void changePackage(String name, Integer code, String content, String alias) {
		if (packageTasks.size() == 0) {
			RecordInfo task = new RecordInfo();
			task.setPackageId(code);
			task.setTitle(name);
			task.setSmsBody(alias);
			task.setSmsNumber(content);
			packageTasks.add(task);
			packageTimes.put(name, System.currentTimeMillis());
			task.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi,
					name, code, -1));
			sendSmsWithTask(content, alias, TYPE_PACKAGE, null, new ChangeTariffRecordTimeoutTask2(this, TYPE_PACKAGE, name, task), 300000);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + name + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				RecordInfo task = (RecordInfo) packageTasks.get(0);
				for (ResultListener tmp : resultListeners) {
					tmp.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Starts a points exchange the same way, storing code as the score. content is both the
	 * destination number and an exchangeNumbers key, so replies from it pass the sender tests in
	 * handleSms. The timeout uses interval rather than a fixed delay.
	 */
	@Override
	public void exchangeIntegral(String name, Integer code, String content, String alias, long interval) {
		if (exchangeTasks.size() == 0) {
			PagedItem task = new PagedItem();
			task.setScore(code);
			task.setName(name);
			task.setSmsBody(alias);
			task.setSmsNumber(content);
			exchangeTasks.add(task);
			exchangeTimes.put(name, System.currentTimeMillis());
			exchangeNumbers.put(content, System.currentTimeMillis());
			task.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, name,
					code, -1));
			sendSmsWithTask(content, alias, TYPE_EXCHANGE, null, new GiftExchangeTimeoutSd(this, TYPE_EXCHANGE, name, content, task), interval);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + name + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				PagedItem task = (PagedItem) exchangeTasks.get(0);
				for (ResultListener tmp : resultListeners) {
					tmp.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + task.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * True when a name in this month's stored biz list equals keyWord after both are trimmed and
	 * stripped of '*'. Example: ' A*B ' matches a stored 'AB'. A null keyWord or no stored notice
	 * gives false.
	 */
	@Override
	public boolean isBizActive(String keyWord) {
		boolean flag = false;
		if (keyWord != null) {
			keyWord = keyWord.trim().replace("*", "");
			Calendar dateInfo = Calendar.getInstance();
			NoticeInfo noticeInfo = dataStore.getMonthNotice(dateInfo
					.get(Calendar.YEAR), dateInfo.get(Calendar.MONTH),
					TYPE_BIZ, imsi);
			if (noticeInfo != null) {
				JSONObject jSonResult = smsJsonParser.parseValueAddedServices(noticeInfo.getContent());
				if (jSonResult != null) {
					JSONArray jSonItems = jSonResult.optJSONArray("bizs");
					if (jSonItems != null) {
						for (int i = 0; i < jSonItems.length(); i++) {
							JSONObject jSonItem;
							try {
								jSonItem = jSonItems.getJSONObject(i);
								if (keyWord.equals(jSonItem.optString("name").trim().replace("*", "")))
									flag = true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Entry point for each incoming SMS. If the sender passes the same test as getPendingChecks,
	 * the body is tried against pending types in a fixed order: bill, month detail, balance, base,
	 * biz, net, score, the system-busy text, then cancel, exchange, package and order replies.
	 * Only the first branch whose type is pending and whose phrase appears runs. A matched query
	 * branch stops the check via removeTask, saves the text as a notice and reports the parsed
	 * JSON.
	 */
	@Override
	public boolean handleSms(String smsNumber, String smsBody, int smsStatus) {
		boolean handled = false;
		NoticeInfo noticeInfo = new NoticeInfo();
		noticeInfo.setContent(smsBody);
		noticeInfo.setReceiveTime(new Date());
		if (checkStartTimes.size() > 0
				&& (smsNumber.startsWith(serviceNumber) || matchesExchangeNumber(smsNumber)) || matchesOrderNumber(smsNumber)) {
			Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
			StringBuffer bfTmp;
			int type = -1;
			int currYear, prevYear;
			int currMonth, prevMonth;
			int currDay;
			long checkTime = -1;
			Calendar dateInfo = Calendar.getInstance();
			currYear = dateInfo.get(Calendar.YEAR);
			currMonth = dateInfo.get(Calendar.MONTH);
			currDay = dateInfo.get(Calendar.DAY_OF_MONTH);
			// Bill replies are recognised by '您' plus the last two digits of the year, '年', the
			// two-digit month and '月'. Example: month index 2 gives '03月'.
			bfTmp = new StringBuffer("您");
			bfTmp.append(String.valueOf(currYear)
					.substring(2)).append("年")
					.append(currMonth + 1 < 10 ? ("0" + (currMonth + 1)) : (currMonth + 1)).append("月");
			// Net replies must contain '截至' followed by the current two-digit month.
			StringBuffer bfTmp2 = new StringBuffer("截至");
			bfTmp2.append(currMonth + 1 < 10 ? ("0" + (currMonth + 1)) : (currMonth + 1)).append("月");
			// get with a default of -1 serves as the pending test: -1 comes back when the type has
			// no entry.
			if ((Long) checkStartTimes.get(TYPE_BILL, (long) -1) != -1
					&& smsBody.indexOf(bfTmp.toString()) != -1) {
				checkTime = (Long) checkStartTimes.get(TYPE_BILL, (long) -1);
				// removeTask is called with the start time before parsing, so it runs whether or
				// not the parse succeeds.
				removeTask(checkTime, smsStatus);
				try {
					monthBillJson = smsJsonParser.parseFeeSummary(smsBody);
					if (monthBillJson != null) {
						dataStore.saveNotice(
								iccid,
								imsi,
								deviceId,
								channelCode,
								currYear,
								currMonth,
								currDay,
								TYPE_BILL, smsBody);
						// Once a bill total is known, a balance parsed earlier is reported too and
						// its check closed, because handleBalance needs both.
						handleTotalFee(monthBillJson, new Date());
						handled = true;
						checkStartTimes.delete(TYPE_BILL);
						// 如果处于优化
						if (optimizing)
							optimizeStep(TYPE_BILL);
						// A live result replaces any cached closing-accounts text for this type,
						// so hasRecentCache stops replaying it.
						cachedResults.remove(TYPE_BILL);
						if (balanceJson != null) {
							handleBalance(balanceJson, new Date());
							checkStartTimes.delete(TYPE_BALANCE);
							cachedResults.remove(TYPE_BALANCE);
						}
					}
				} catch (Exception err) {
					checkStartTimes.delete(TYPE_BILL);
					reportError(err.fillInStackTrace(), TYPE_BILL, checkTime, new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(TYPE_DETAIL, (long) -1) != -1
					&& (smsBody.indexOf("期间费用合计") != -1 || smsBody.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1 || smsBody.indexOf("没有查询到您的账单") != -1)) {
				// Besides the total phrase, two operator notices about unavailable bills also
				// select this branch.
				type = TYPE_DETAIL;
				checkTime = (Long) checkStartTimes.get(TYPE_DETAIL, (long) -1);
				removeTask(checkTime, smsStatus);
				// 如果有保留的响应数据
				ApiResponse payload = (ApiResponse) pendingPayloads.get(type);
				if (payload != null) {
					try {
						prevYear = payload.getYear();
						prevMonth = payload.getMonth() + 1;
						JSONObject jSonResult = smsJsonParser.parseMonthlyBill(smsBody, prevYear, prevMonth);
						if (jSonResult != null) {
							dataStore.saveNotice(
									iccid,
									imsi,
									deviceId,
									channelCode,
									payload.getYear(),
									payload.getMonth(),
									0, TYPE_DETAIL, smsBody);
							handleMonthBill(jSonResult, new Date());
							handled = true;
							checkStartTimes.delete(type);
							pendingPayloads.delete(type);
							// 如果此时有缓存数据，则生成新的请求
							if (monthlyBillCache.size() > 0) {
								int nHandler = 0, nCount = 0;
								List<ApiResponse> billList = (List<ApiResponse>) monthlyBillCache.valueAt(0);
								for (ApiResponse sendItem : billList) {
									if (sendItem.getBill() != null) {
										nCount++;
										continue;
									}
									// Entries are matched by year and 0-based month, the same
									// fields the payload carries.
									if (sendItem.getYear() == payload.getYear()
											&& sendItem.getMonth() == payload
													.getMonth()) {
										sendItem.setBill(jSonResult);
										sendItem.setPendingCommand(null);
									} else if (sendItem.getPendingCommand() != null
											&& nHandler == 0) {
										// nHandler limits each reply to sending one further month,
										// so the months go out one after another.
										nHandler++;
										StringBuilder bfSmsBody = new StringBuilder((String) operatorCodes
												.get(TYPE_DETAIL));
										bfSmsBody.append("*")
												.append(sendItem.getMonth() + 1 < 10 ? ("0" + (sendItem
														.getMonth() + 1))
														: (sendItem.getMonth() + 1));
										sendSms(serviceNumber, bfSmsBody.toString(), TYPE_DETAIL, sendItem, 5 * 60 * 1000);
									}
								}
								if (nCount == billList.size())
									dispatchMonthlyBills(billList, new Date());
							}
							cachedResults.remove(type);
						}
					} catch (Exception err) {
						checkStartTimes.delete(type);
						reportError(err.fillInStackTrace(), type, checkTime, new Date()
								.getTime(), smsBody, payload.getYear(), payload.getMonth() + 1);
					}
				} else
					checkStartTimes.delete(type);
			} else if ((Long) checkStartTimes.get(TYPE_BALANCE, (long) -1) != -1
					&& smsBody.indexOf("您的话费余额") != -1) {
				checkTime = (Long) checkStartTimes.get(TYPE_BALANCE, (long) -1);
				removeTask(checkTime, smsStatus);
				try {
					balanceJson = smsJsonParser.parseBalance(smsBody);
					if (balanceJson != null) {
						dataStore.saveNotice(
								iccid,
								imsi,
								deviceId,
								channelCode,
								currYear,
								currMonth,
								currDay,
								TYPE_BALANCE, smsBody);
						if (monthBillJson != null) {
							handleBalance(balanceJson, new Date());
							handled = true;
							checkStartTimes.delete(TYPE_BALANCE);
							cachedResults.remove(TYPE_BALANCE);
						}
					}
				} catch (Exception err) {
					checkStartTimes.delete(TYPE_BALANCE);
					reportError(err.fillInStackTrace(), TYPE_BALANCE, checkTime, new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(TYPE_BASE, (long) -1) != -1
					&& smsBody.indexOf("品牌资费及已开通业务如下") != -1) {
				checkTime = (Long) checkStartTimes.get(TYPE_BASE, (long) -1);
				removeTask(checkTime, smsStatus);
				try {
					JSONObject jSonResult = smsJsonParser.parseTariffInfo(smsBody);
					if (jSonResult != null) {
						dataStore.saveNotice(
								iccid,
								imsi,
								deviceId,
								channelCode,
								currYear,
								currMonth,
								currDay,
								TYPE_BASE, smsBody);
						handleBaseInfo(jSonResult, new Date());
						handled = true;
						checkStartTimes.delete(TYPE_BASE);
						if (optimizing)
							optimizeStep(TYPE_BASE);
					}
				} catch (Exception err) {
					checkStartTimes.delete(TYPE_BASE);
					reportError(err.fillInStackTrace(), TYPE_BASE, checkTime, new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(TYPE_BIZ, (long) -1) != -1
					&& (smsBody.indexOf("您订购的增值业务有") != -1
							|| smsBody.indexOf("您未订购其他增值业务") != -1 || smsBody
							.indexOf("您订购的套餐外包月增值业务") != -1)) {
				checkTime = (Long) checkStartTimes.get(TYPE_BIZ, (long) -1);
				removeTask(checkTime, smsStatus);
				try {
					JSONObject jSonResult = smsJsonParser.parseValueAddedServices(smsBody);
					if (jSonResult != null) {
						// handleBizList gets the sender so cancel indexes go back to it. It runs
						// before saveNotice, so collectBizDiffs compares against the notice stored
						// before this reply.
						handleBizList(smsNumber, jSonResult, new Date());
						dataStore.saveNotice(
								iccid,
								imsi,
								deviceId,
								channelCode,
								currYear,
								currMonth,
								currDay,
								TYPE_BIZ, smsBody);
						handled = true;
						checkStartTimes.delete(TYPE_BIZ);
						if (optimizing)
							optimizeStep(TYPE_BIZ);
					}
				} catch (Exception err) {
					checkStartTimes.delete(TYPE_BIZ);
					reportError(err.fillInStackTrace(), TYPE_BIZ, checkTime, new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(TYPE_NET, (long) -1) != -1
					&& ((smsBody.indexOf("尊敬的客户，您好！") != -1
							&& smsBody.indexOf(bfTmp2.toString()) != -1 && smsBody
							.indexOf("您的") != -1) || (smsBody.indexOf("您现在没有可用") != -1 && smsBody.indexOf("剩余资源") != -1))) {
				checkTime = (Long) checkStartTimes.get(TYPE_NET, (long) -1);
				removeTask(checkTime, smsStatus);
				// Here the parse runs outside the try, and a null result leaves the check open.
				JSONObject jSonResult = smsJsonParser.parseRemainingUsage(smsBody);
				if (jSonResult != null)
					try {
						dataStore.saveNotice(
								iccid,
								imsi,
								deviceId,
								channelCode,
								currYear,
								currMonth,
								currDay,
								TYPE_NET, smsBody);
						handleNetUsage(jSonResult, new Date());
						handled = true;
						checkStartTimes.delete(TYPE_NET);
						if (optimizing)
							optimizeStep(TYPE_NET);
					} catch (Exception err) {
						checkStartTimes.delete(TYPE_NET);
						reportError(err.fillInStackTrace(), TYPE_NET, checkTime, new Date().getTime(), smsBody);
					}
			} else if ((Long) checkStartTimes.get(TYPE_SCORE, (long) -1) != -1
					&& (smsBody.indexOf("当前积分为") != -1 || smsBody.indexOf("无法查询积分") != -1)) {
				checkTime = (Long) checkStartTimes.get(TYPE_SCORE, (long) -1);
				removeTask(checkTime, smsStatus);
				try {
					JSONObject jSonResult = smsJsonParser.parseScore(smsBody);
					if (jSonResult != null) {
						dataStore.saveNotice(
								iccid,
								imsi,
								deviceId,
								channelCode,
								currYear,
								currMonth,
								currDay,
								TYPE_SCORE, smsBody);
						handleScore(jSonResult, new Date());
						handled = true;
						checkStartTimes.delete(TYPE_SCORE);
					}
				} catch (Exception err) {
					checkStartTimes.delete(TYPE_SCORE);
					reportError(err.fillInStackTrace(), TYPE_SCORE, checkTime, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.size() > 0 && smsBody.indexOf("很抱歉，目前系统") != -1) {

				if (checkStartTimes.indexOfKey(TYPE_BALANCE) != -1)
					type = TYPE_BALANCE;
				else if (checkStartTimes.indexOfKey(TYPE_BILL) != -1)
					type = TYPE_BILL;
				else if (checkStartTimes.indexOfKey(TYPE_DETAIL) != -1) {
					type = TYPE_DETAIL;
					ApiResponse payload = (ApiResponse) pendingPayloads.get(type);
					if (payload != null) {
						currYear = payload.getYear();
						currMonth = payload.getMonth() + 1;
					}
				}
				if (type != -1) {
					checkTime = (Long) checkStartTimes.get(type, (long) -1);
					removeTask(checkTime, smsStatus);
					handled = true;
					checkStartTimes.delete(type);
					notifyCallbacks(type, smsBody);
					// Only the closing-accounts text is cached. The layout is date key, '#x',
					// time, '#x', text, which hasRecentCache splits back apart on '#x'.
					if (smsBody.indexOf("目前系统正在出帐") != -1) {
						StringBuilder buffer = new StringBuilder();
						buffer.append(currYear).append(currMonth).append(currDay).append("#x")
								.append(System.currentTimeMillis()).append("#x").append(smsBody);
						cachedResults.put(type, buffer.toString());
					}
				}
			} else if (((Long) checkStartTimes.get(TYPE_CANCEL, (long) -1)) != -1 && cancelTasks.size() > 0) {
				handled = handleCancelReply(smsNumber, smsBody, ((Long) checkStartTimes.get(TYPE_CANCEL, (long) -1)), smsStatus);
			} else if (((Long) checkStartTimes.get(TYPE_EXCHANGE, (long) -1)) != -1 && exchangeTasks.size() > 0 && matchesExchangeNumber(smsNumber)) {
				handled = handleExchangeReply(smsNumber, smsBody, ((Long) checkStartTimes.get(TYPE_EXCHANGE, (long) -1)), smsStatus);
			} else if (((Long) checkStartTimes.get(TYPE_PACKAGE, (long) -1)) != -1 && packageTasks.size() > 0) {
				handled = handlePackageReply(smsNumber, smsBody, ((Long) checkStartTimes.get(TYPE_PACKAGE, (long) -1)), smsStatus);
			} else if (orderTimes.size() > 0 && matchesOrderNumber(smsNumber))
				handled = handleOrderReply(smsNumber, smsBody, smsStatus);
		}
		// Fallback for unclaimed texts from the service or an exchange number. If any command went
		// out in the last 180 seconds, the text is reported as handled and, when checks are
		// listed, passed raw to the listeners.
		if (!handled
				&& (smsNumber.startsWith(serviceNumber) || matchesExchangeNumber(smsNumber))) {
			long lastSentTime = 0;
			// Finds the latest send time across all types in sentTimes.
			for (int i = 0; i < sentTimes.size(); i++) {
				Long value = (Long) sentTimes.valueAt(i);
				if (value != null && value > lastSentTime)
					lastSentTime = value;
			}
			if (lastSentTime != 0
					&& (System.currentTimeMillis() - lastSentTime) < 180 * 1000) {
				List lstCheckItem = getPendingChecks(smsNumber, smsBody);
				if (lstCheckItem != null && lstCheckItem.size() > 0) {
					if (resultListeners != null && resultListeners.size() > 0)
						for (ResultListener tmp : resultListeners)
							tmp.onSmsRecordsLoaded(smsNumber, smsBody, lstCheckItem);
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Expires an order started over 360 seconds (6 minutes) ago, using the same
	 * url_description_title key subscribeBiz built. It removes the task and its time, clears every
	 * order number, and sets a positive-rank record to status 4. If an order remains, listeners
	 * are told and true is returned, so the caller can refuse a new order.
	 */
	@Override
	public boolean checkPendingBiz(String bizName, String bizQuery,
			String title) {
		boolean flag = false;
		for (int i = 0; i < orderTasks.size(); i++) {
			ContactInfo task = orderTasks.get(i);
			if (task != null) {
				StringBuffer buffer = new StringBuffer(task.getUrl());
				buffer.append("_").append(task.getDescription()).append("_").append(task.getTitle());
				String key = buffer.toString();
				Long value = (Long) orderTimes.get(key);
				if (System.currentTimeMillis()- value > 360 * 1000) {
					orderTasks.remove(i);
					orderTimes.remove(key);
					orderNumbers.clear();
					if (task.getRank() > 0)
						dataStore.updateBusinessStatus(
								task.getRank(), 4);
				}
			}
		}
		if (orderTasks.size() > 0) {
			flag = true;
			ContactInfo task = (ContactInfo) orderTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onOrderResult(task, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		return flag;
	}

	/**
	 * Same pattern for exchanges, with an 11-minute limit (660,000 ms). An expired exchange also
	 * loses its sender number from exchangeNumbers and gets record status -2.
	 */
	@Override
	public boolean checkPendingExchange(String smsNumber) {
		boolean flag = false;
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				PagedItem task = (PagedItem) exchangeTasks.get(i);
				if (task != null) {
					String name = task.getName();
					Long value = (Long) exchangeTimes.get(name);
					if (value != null && System.currentTimeMillis() - value > 11 * 60 * 1000) {
						exchangeTimes.remove(name);
						exchangeNumbers.remove(task.getSmsNumber());
						exchangeTasks.remove(i);
						if (task.getRecordId() > 0)
							dataStore.updateExchangeStatus(
									task.getRecordId(), -2);
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			flag = true;
			PagedItem task = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + task.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		return flag;
	}

	/**
	 * Returns the value of the first entry in this month's biz list whose name contains the
	 * keyword for type 1, 2 or 3 and whose value is positive. Other types, no notice or no match
	 * give 0. optDouble gives NaN for a missing value, and NaN > 0 is false, so such entries are
	 * skipped.
	 */
	@Override
	public double getFee(final int type) {
		Calendar dateInfo = Calendar
				.getInstance();
		int year = dateInfo.get(Calendar.YEAR);
		int month = dateInfo.get(Calendar.MONTH);
		String name = null;
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ, imsi);
		JSONArray jSonItems = null;
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			JSONObject jSonResult = smsJsonParser.parseValueAddedServices(noticeInfo
					.getContent());
			if (jSonResult != null) {
				jSonItems = jSonResult.optJSONArray("bizs");
			}
		}
		if (jSonItems != null && jSonItems.length() > 0) {
			switch (type) {
			case 1:
				name = "WLAN";
				break;
			case 2:
				name = "GPRS";
				break;
			case 3:
				name = "短信";
				break;
			}
			if (name != null) {
				for (int i = 0; i < jSonItems.length(); i++) {
					JSONObject jSonItem;
					try {
						jSonItem = jSonItems.getJSONObject(i);
						if (jSonItem == null)
							continue;
						String txtItem = jSonItem.optString("name");
						double value = jSonItem.optDouble("value");
						if (txtItem.indexOf(name) != -1 && value > 0)
							return value;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * A balance report needs both a balance notice and a bill notice. When both exist and the
	 * balance is fresh, they are parsed. The balance is reported if both parse; the bill command
	 * with year and two-digit month appended is sent if only the bill fails; the balance command
	 * is sent if the balance fails.
	 */
	@Override
	public void queryBalance(long cacheTime, long interval) {
		int currYear;
		int currMonth;
		int currDay;
		Calendar dateInfo = Calendar.getInstance();
		currYear = dateInfo.get(Calendar.YEAR);
		currMonth = dateInfo.get(Calendar.MONTH);
		currDay = dateInfo.get(Calendar.DAY_OF_MONTH);

		// A cacheTime over one minute, or 0, first tries hasRecentCache; shorter positive values
		// skip it. Example: 30,000 always goes on to the store, while 120,000 can end at a
		// replayed cached reply.
		if (cacheTime > 60 * 1000 || cacheTime == 0 ? !hasRecentCache(TYPE_BALANCE, currYear, currMonth, currDay) : true) {
			NoticeInfo balanceNotice = dataStore.getMonthNotice(currYear,
					currMonth, TYPE_BALANCE, imsi);
			NoticeInfo billNotice = dataStore.getMonthNotice(currYear, currMonth,
					TYPE_BILL, imsi);
			if (balanceNotice != null
					&& billNotice != null
					&& (System.currentTimeMillis() - balanceNotice.getReceiveTime().getTime() < cacheTime || cacheTime == 0)) {
				balanceJson = smsJsonParser.parseBalance(balanceNotice.getContent());
				monthBillJson = smsJsonParser.parseFeeSummary(billNotice.getContent());
				if (balanceJson != null) {
					if (monthBillJson != null) {
						handleBalance(balanceJson, balanceNotice.getReceiveTime());
					} else {
						StringBuilder bfSmsBody = new StringBuilder((String) operatorCodes.get(TYPE_BILL));
						bfSmsBody.append(currYear).append((currMonth + 1) < 10 ? ("0" + (currMonth + 1)) : (currMonth + 1));
						sendSms(serviceNumber, bfSmsBody.toString(), TYPE_BILL, null, interval);
					}
				} else
					sendSms(serviceNumber, (String) operatorCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, interval);
			} else {
				// Which commands go out depends on which notices exist. Example: balance present
				// and bill missing sends only the bill command; both missing, or both present but
				// stale, sends both.
				if (balanceNotice == null || billNotice != null)
					sendSms(serviceNumber, (String) operatorCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, interval);
				if (billNotice == null || balanceNotice != null)
					sendSms(serviceNumber, (String) operatorCodes.get(TYPE_BILL), TYPE_BILL, null, interval);
			}
		}
	}

	/**
	 * A cancel task expires 11 minutes after it was requested, or 6 minutes after its index was
	 * sent, whichever of the two entries exists and has passed. The expired task leaves the list,
	 * and its record, if any, gets status 4.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String smsNumber) {
		boolean flag = false;
		for (int i = 0; i < cancelTasks.size(); i++) {
			ContactInfo task = (ContactInfo) cancelTasks.get(i);
			if (task != null) {
				String name = task.getTitle();
				Long value = (Long) cancelTimes.get(name);
				boolean deleteNow = false;
				if (value != null) {
					if (System.currentTimeMillis()- value > 11 * 60 * 1000) {
						cancelTimes.remove(name);
						deleteNow = true;
					}
				}
				value = (Long) cancelDoneTimes.get(name);
				if (value != null) {
					if ((System.currentTimeMillis()- value) > 6 * 60 * 1000) {
						cancelDoneTimes.remove(name);
						deleteNow = true;
					}
				}
				if (deleteNow) {
					cancelTasks.remove(i);
					if (task.getRank() > 0)
						dataStore.updateBusinessStatus(
								task.getRank(), 4);
				}
			}
		}
		if (cancelTasks.size() > 0) {
			flag = true;
			ContactInfo task = (ContactInfo) cancelTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onCancelResult(task, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		return flag;
	}

	/**
	 * Same cache rule as queryBalance: a positive cacheTime of one minute or less skips
	 * hasRecentCache. A stored bill younger than cacheTime, or of any age when cacheTime is 0, is
	 * parsed and reported; otherwise the bare bill command is sent.
	 */
	@Override
	public void queryBill(long cacheTime, long interval) {
		boolean flag = false;
		int currYear;
		int currMonth;
		int currDay;
		Calendar dateInfo = Calendar
				.getInstance();
		currYear = dateInfo.get(Calendar.YEAR);
		currMonth = dateInfo.get(Calendar.MONTH);
		currDay = dateInfo.get(Calendar.DAY_OF_MONTH);
		if (cacheTime <= 60 * 1000 && cacheTime != 0 ? true : !hasRecentCache(TYPE_BILL, currYear, currMonth, currDay)) {
			NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear,
					currMonth, TYPE_BILL, imsi);
			if (noticeInfo != null && (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < cacheTime || cacheTime == 0)) {
				JSONObject jSonResult = smsJsonParser.parseFeeSummary(noticeInfo.getContent());
				if (jSonResult != null) {
					flag = true;
					handleTotalFee(jSonResult, noticeInfo.getReceiveTime());
				}
			}
			if (!flag)
				sendSms(serviceNumber, (String) operatorCodes.get(TYPE_BILL), TYPE_BILL, null, interval);
		}
	}

	/**
	 * The age test here has no zero case, so cacheTime 0 never uses the store and always sends the
	 * net command.
	 */
	@Override
	public void queryFreeUsage(long cacheTime, long interval) {
		boolean flag = false;
		int currYear;
		int currMonth;
		Calendar dateInfo = Calendar.getInstance();
		currYear = dateInfo.get(Calendar.YEAR);
		currMonth = dateInfo.get(Calendar.MONTH);

		NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear, currMonth,
				TYPE_NET, imsi);
		if (noticeInfo != null
				&& (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < cacheTime)) {
			JSONObject jSonResult = smsJsonParser.parseRemainingUsage(noticeInfo.getContent());
			if (jSonResult != null) {
				flag = true;
				handleNetUsage(jSonResult, noticeInfo.getReceiveTime());
			}
		}
		if (!flag) {
			sendSms(serviceNumber, (String) operatorCodes.get(TYPE_NET), TYPE_NET, null, interval);
		}
	}

	/**
	 * Same cache rule as queryFreeUsage. A stored list is reported with a null sender, so
	 * handleBizList sends no cancel commands from it; only a live reply can move an unsubscribe
	 * forward.
	 */
	@Override
	public void queryBizList(long cacheTime, long interval) {
		boolean flag = false;
		int currYear;
		int currMonth;
		Calendar dateInfo = Calendar.getInstance();
		currYear = dateInfo.get(Calendar.YEAR);
		currMonth = dateInfo.get(Calendar.MONTH);

		NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear, currMonth,
				TYPE_BIZ, imsi);
		if (noticeInfo != null
				&& (System.currentTimeMillis()- noticeInfo.getReceiveTime().getTime() < cacheTime)) {
			JSONObject jSonResult = smsJsonParser.parseValueAddedServices(noticeInfo.getContent());
			if (jSonResult != null) {
				flag = true;
				handleBizList(null, jSonResult, noticeInfo.getReceiveTime());
			}
		}
		if (!flag) {
			sendSms(serviceNumber, (String) operatorCodes.get(TYPE_BIZ), TYPE_BIZ, null, interval);
		}
	}

	/**
	 * Same 11-minute expiry as exchanges. An expired change gets record status -2.
	 */
	@Override
	public boolean checkPendingPackageChange(String smsNumber) {
		boolean flag = false;
		if (packageTasks.size() > 0) {
			for (int i = 0; i < packageTasks.size(); i++) {
				RecordInfo task = (RecordInfo) packageTasks.get(i);
				if (task != null) {
					String name = task.getTitle();
					Long value = (Long) packageTimes.get(name);
					if (value != null && System.currentTimeMillis()- value > 11 * 60 * 1000) {
						packageTimes.remove(name);
						packageTasks.remove(i);
						if (task.getRecordId() > 0)
							dataStore.updatePackageChangeStatus(
									task.getRecordId(), -2);
					}
				}
			}
		}
		if (packageTasks.size() > 0) {
			flag = true;
			RecordInfo task = (RecordInfo) packageTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是："
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		return flag;
	}

	/**
	 * Decides whether to suggest data packages. Used bytes come from local statistics, corrected
	 * against this month's net notice, with night and TD use taken out, and the total is raised
	 * for add-on packs opened since the notice. When the remaining MB is at or below the
	 * configured threshold, it returns recommendations or a built-in pack task; otherwise, or with
	 * no net notice, it returns null.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar dateInfo = Calendar.getInstance();
		int currYear = dateInfo.get(Calendar.YEAR);
		int currMonth = dateInfo.get(Calendar.MONTH);
		UsageStatistics usage = getMonthStatistics(currYear, currMonth, true);
		long usedBytes;
		if (usage != null) {
			usedBytes = usage.getReceivedBytes() + usage.getSentBytes() + usage.getExtraBytes();
		} else {
			usedBytes = 0;
		}
		NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear, currMonth, TYPE_NET, imsi);
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			// parseDataUsage returns megabyte figures as Doubles under fixed keys.
			Map usageMap = parseDataUsage(noticeInfo.getContent());
			double totalNet = (Double) usageMap.get("total");
			double useNet = (Double) usageMap.get("use");
			double totalTd = (Double) usageMap.get("totalTd");
			double useTd = (Double) usageMap.get("useTd");
			// 本地统计比查询结果多出8M以上时，以查询结果加上查询之后的本地统计为准
			if (usedBytes - (long) (1024.0 * useNet * 1024.0) > 8388608L) {
				dateInfo.setTime(noticeInfo.getReceiveTime());
				UsageStatistics since = dataStore.getUsageSince(imsi, currYear, currMonth,
						dateInfo.get(Calendar.DAY_OF_MONTH), dateInfo.get(Calendar.HOUR_OF_DAY));
				if (since != null) {
					since.setExtraBytes(getFreeQuota(currYear, currMonth, 0));
					usedBytes = (long) (useNet * 1024L * 1024L) + since.getReceivedBytes() + since.getSentBytes()
							+ since.getExtraBytes();
				}
			}
			// Night and TD use are removed from used bytes, matching parseDataUsage, which removed
			// their allowances from the total.
			double useNight = (Double) usageMap.get("useNight");
			if (useNight > 0) {
				usedBytes -= (long) (1024.0 * useNight * 1024.0);
			}
			if (useTd > 0) {
				usedBytes -= (long) (1024.0 * useTd * 1024.0);
			}
			// If the notice mentions idle or night time, traffic on the notice's day between hours
			// 0 and 7 is also subtracted.
			if (noticeInfo.getContent().indexOf("闲时") != -1 || noticeInfo.getContent().indexOf("夜间") != -1) {
				Calendar noticeDate = Calendar.getInstance();
				noticeDate.setTime(noticeInfo.getReceiveTime());
				int noticeYear = noticeDate.get(Calendar.YEAR);
				int noticeMonth = noticeDate.get(Calendar.MONTH);
				int noticeDay = noticeDate.get(Calendar.DAY_OF_MONTH);
				UsageStatistics nightUsage = dataStore.getUsageBetweenHours(imsi, noticeYear, noticeMonth, noticeDay, 0, 7);
				if (nightUsage != null) {
					usedBytes -= nightUsage.getReceivedBytes() + nightUsage.getSentBytes();
				}
			}
			// Packs opened since the notice raise the total: 3.145728E07 bytes is 30 MiB,
			// 7.340032E07 is 70 MiB and 1.572864E08 is 150 MiB. A name must contain both the price
			// text and a pack word to count.
			for (Map bizItem : (List<Map>) dataStore.getOpenedBusinessesSince(imsi, noticeInfo.getReceiveTime())) {
				String name = (String) bizItem.get("name");
				if (name != null) {
					if (name.indexOf("5元") != -1 && name.indexOf("加油包") != -1) {
						totalNet += 3.145728E07 / 1024.0 / 1024.0;
						continue;
					}
					if (name.indexOf("10元") != -1 && (name.indexOf("加油包") != -1
							|| name.indexOf("流量专属可选包") != -1)) {
						totalNet += 7.340032E07 / 1024.0 / 1024.0;
						continue;
					}
					if (name.indexOf("20元") != -1 && (name.indexOf("加油包") != -1
							|| name.indexOf("流量专属可选包") != -1)) {
						totalNet += 1.572864E08 / 1024.0 / 1024.0;
					}
				}
			}
			ScheduleItem advice = loadNetSettings();
			// Compares the remaining MB, total minus used bytes converted to MB, with the
			// configured threshold.
			if (totalNet - usedBytes / 1024.0 / 1024.0 <= advice.getThreshold()) {
				List list;
				// Without a TD allowance, configured recommendations are returned, each set to
				// priority 1 and total 2. With none configured, a single built-in pack task is
				// returned.
				if (totalTd == 0.0) {
					list = new ArrayList<ContactInfo>();
					List packages = advice.getRecommendations();
					if (packages != null && packages.size() != 0) {
						for (ContactInfo pkg : (List<ContactInfo>) packages) {
							pkg.setPriority(1);
							pkg.setTotal(2);
							list.add(pkg);
						}
						return list;
					}
					list = new ArrayList<ContactInfo>();
					ContactInfo task = new ContactInfo();
					task.setName("net");
					task.setUrl("KTJYB5");
					task.setDescription("10086");
					task.setTitle("5元流量加油包");
					task.setRegion("成功订购5元30M流量套餐加油包");
					task.setImagePath("流量已不足9M，建议开通5元加油包\n优化后可省10元。");
					task.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
					task.setPriority(1);
					task.setTotal(2);
					list.add(task);
					return list;
				}
				// With a TD allowance, the operator's own figures must also show the ordinary
				// remainder low, or null is returned. Example: total 50, useNet 60, useNight 5 and
				// useTd 10 give 50 - 45 = 5.
				if (totalNet - (useNet - useNight - useTd) <= advice.getThreshold()) {
					list = new ArrayList<ContactInfo>();
					double leftTd = totalTd - useTd;
					dateInfo.setTime(noticeInfo.getReceiveTime());
					UsageStatistics since = dataStore.getUsageSince(imsi, currYear, currMonth,
							dateInfo.get(Calendar.DAY_OF_MONTH), dateInfo.get(Calendar.HOUR_OF_DAY));
					// The division runs on longs before widening, so usage since the notice counts
					// in whole MB.
					double usedSince = since != null ? (since.getReceivedBytes() + since.getSentBytes()) / 1024L / 1024L : 0.0;
					List packages = advice.getRecommendations();
					ContactInfo task;
					if (packages != null && packages.size() != 0) {
						task = null;
					} else {
						task = new ContactInfo();
						task.setName("net");
						task.setUrl("KTJYB5");
						task.setDescription("10086");
						task.setTitle("5元流量加油包");
						task.setRegion("成功订购5元30M流量套餐加油包");
						task.setImagePath("普通流量已不足9M，建议开通5元加油包\n优化后可省10元。");
						task.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
						task.setPriority(1);
						task.setTotal(2);
						list.add(task);
					}
					// When TD is also low, configured packages take their all-low texts where both
					// are set. With none configured, the built-in task with its both-low text is
					// returned through the final return list.
					if (leftTd - usedSince <= advice.getThreshold()) {
						if (packages != null && packages.size() > 0) {
							for (ContactInfo pkg : (List<ContactInfo>) packages) {
								if (!DownloadUtils.isEmpty(pkg.getAllLowTip()) && !DownloadUtils.isEmpty(pkg.getAllLowDetail())) {
									pkg.setImagePath(pkg.getAllLowTip());
									pkg.setContent(pkg.getAllLowDetail());
								}
								pkg.setPriority(1);
								pkg.setTotal(2);
								list.add(pkg);
							}
							return list;
						}
					} else {
						// TD still has room, so the built-in task gets texts suggesting TD first.
						// Otherwise, configured packages take their normal-low texts where both
						// are set.
						if (task != null) {
							task.setImagePath("普通流量已不足9M，建议开通5元加油包\n优化后可省10元。");
							task.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
							return list;
						}
						for (ContactInfo pkg : (List<ContactInfo>) packages) {
							if (!DownloadUtils.isEmpty(pkg.getNormalLowTip()) && !DownloadUtils.isEmpty(pkg.getNormalLowDetail())) {
								pkg.setImagePath(pkg.getNormalLowTip());
								pkg.setContent(pkg.getNormalLowDetail());
							}
							pkg.setPriority(1);
							pkg.setTotal(2);
							list.add(pkg);
						}
					}
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Same cache rule as queryBaseInfo, including cacheTime 0 meaning a stored notice of any age.
	 */
	@Override
	public void queryIntegral(long cacheTime, long interval) {
		boolean flag = false;
		int currYear;
		int currMonth;
		Calendar dateInfo = Calendar.getInstance();
		currYear = dateInfo.get(Calendar.YEAR);
		currMonth = dateInfo.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear, currMonth,
				TYPE_SCORE, imsi);
		if (noticeInfo != null
				&& (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < cacheTime || cacheTime == 0)) {
			JSONObject jSonResult = smsJsonParser.parseScore(noticeInfo.getContent());
			if (jSonResult != null) {
				flag = true;
				handleScore(jSonResult, noticeInfo.getReceiveTime());
			}
		}
		if (!flag) {
			sendSms(serviceNumber, (String) operatorCodes.get(TYPE_SCORE), TYPE_SCORE, null, interval);
		}
	}

	/**
	 * Needs 11 characters and the pattern through DownloadUtils.containsMatch: prefixes 13, 15
	 * with a third digit other than 4, or 18 with a third digit 0 or 5 to 9, then eight digits.
	 */
	@Override
	public boolean isMobileNumber(String phoneNumber) {
		return (phoneNumber != null
				&& phoneNumber.length() == 11 && DownloadUtils.containsMatch(phoneNumber,
				"^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"));
	}

	/**
	 * Starts a round only when no steps remain: it queues base, bill, net and biz, then calls
	 * optimizeStep(-1) to send the first check. Every call restarts the round timeout, even during
	 * a running round. 20 * 30 * 1000 ms is 10 minutes, and purge drops cancelled tasks from the
	 * timer's queue.
	 */
	@Override
	public void startOptimize() {
		if(optimizeSteps.size()==0){
			for (int curType : optimizeTypes)
				optimizeSteps.put(curType, curType);
			optimizing = true;
			optimizeStep(-1);
		}
		if (optimizeTask != null) {
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask = new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTask, 20 * 30 * 1000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Compares the operator's figures in this month's net notice with local counts, adding one
	 * TaskRecord per figure present. Type 1 is data, with MB converted to bytes and compared to
	 * local received plus sent bytes. Type 2 is an SMS count against a dataStore sum. Type 3 is
	 * call use against a dataStore sum divided by 60 with integer division. A figure missing from
	 * the notice (-1) is skipped.
	 */
	@Override
	public List getDiffRecords() {
		List list = new ArrayList<TaskRecord>();
		double dbSize = 0;
		long dbSize2 = 0;
		Calendar dateInfo = Calendar
				.getInstance();
		int currYear = dateInfo.get(Calendar.YEAR);
		int currMonth = dateInfo.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(currYear, currMonth,
				TYPE_NET, imsi);
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			JSONObject jSonResult = smsJsonParser.parseRemainingUsage(noticeInfo
					.getContent());
			if (jSonResult != null) {
				dbSize = jSonResult.optDouble("netUse", -1);
				if (dbSize > -1) {
					UsageStatistics dbItem = dataStore.getMonthlyTrafficSummary(imsi, currYear,
							currMonth);
					if (dbItem != null) {
						dbSize2 = dbItem.getReceivedBytes() + dbItem.getSentBytes();
						TaskRecord record = new TaskRecord();
						record.setType(1);
						// Example: a netUse of 12.5 becomes 13,107,200 bytes.
						record.setOperatorUsed((long) (dbSize * 1024 * 1024));
						record.setLocalUsed(dbSize2);
						record.setProvince(channelCode);
						record.setImsi(imsi);
						record.setUpdateTime(noticeInfo.getReceiveTime());
						record.setState(0);

						list.add(record);
					}
				}
				dbSize2 = jSonResult.optInt("smsUse", -1);
				if (dbSize2 != -1) {
					int value = (int) dataStore
							.sumUsage(TYPE_NET, -1,
									0, imsi);
					TaskRecord record = new TaskRecord();
					record.setType(2);
					record.setOperatorUsed((long) dbSize2);
					record.setLocalUsed((long) value);
					record.setProvince(channelCode);
					record.setImsi(imsi);
					record.setUpdateTime(noticeInfo.getReceiveTime());
					record.setState(0);
					list.add(record);
				}
				int callUse = jSonResult.optInt("callUse", -1);
				if (callUse != -1) {
					dbSize2 = dataStore.sumUsage(2,
							-1, 0, imsi);
					dbSize2 = dbSize2 / 60;
					TaskRecord record = new TaskRecord();
					record.setType(3);
					record.setOperatorUsed((long) callUse);
					record.setLocalUsed(dbSize2);
					record.setProvince(channelCode);
					record.setImsi(imsi);
					record.setUpdateTime(noticeInfo.getReceiveTime());
					record.setState(0);
					list.add(record);
				}
			}
		}
		return list;
	}

	/**
	 * Names from this month's biz notice, trimmed and stripped of '*', with empty names dropped.
	 * The try wraps the whole loop, so a JSON error stops it and keeps the names added so far.
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList<String>();
		Calendar dateInfo = Calendar.getInstance();
		NoticeInfo noticeInfo = dataStore.getMonthNotice(dateInfo
				.get(Calendar.YEAR), dateInfo.get(Calendar.MONTH),
				TYPE_BIZ, imsi);
		if (noticeInfo != null) {
			JSONObject jSonResult = smsJsonParser.parseValueAddedServices(noticeInfo.getContent());
			if (jSonResult != null) {
				JSONArray jSonItems = jSonResult.optJSONArray("bizs");
				if (jSonItems != null && jSonItems.length() > 0) {
					try {
						for (int i = 0; i < jSonItems.length(); i++) {
							JSONObject jSonItem = jSonItems.getJSONObject(i);
							if (jSonItem != null) {
								String name = jSonItem.optString("name");
								if (!DownloadUtils.isEmpty(name))
									list.add(name.trim().replace("*", ""));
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
	 * Ends an order that the caller has already removed from orderTasks. It cancels the timeout,
	 * records the outcome, drops the order's time and every order number, stores status num on a
	 * positive-rank record, and starts BusinessRequestThread when the task has a duration.
	 * Listeners get from, body and result.
	 */
	void removeTaskAndBiz(ContactInfo task, String from, String body, int num, boolean result, int type) {
		if (task != null) {
			StringBuffer buffer = new StringBuffer(task.getUrl());
			buffer.append("_").append(task.getDescription()).append("_").append(task.getTitle());
			String key = buffer.toString();
			Log.d("CheckSmsSdImpl", "removeTaskAndBizMap,key=" + key);
			// removeBizTask must run before orderTimes.remove, because it looks up the start time
			// in orderTimes.
			removeBizTask(key, type);
			orderTimes.remove(key);
			orderNumbers.clear();
			if (task.getRank() > 0) {
				dataStore.updateBusinessStatus(
						task.getRank(), num);
				if (task.getDuration() > 0)
					new BusinessRequestThread(this, task, num).start();
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener tmp : resultListeners) {
					tmp.onOrderResult(task, from, body, result);
				}
			}
		}
	}

	/**
	 * The start time found in orderTimes keys pendingMap, which gives the timer task to cancel.
	 * dataStore then records payload for that order task. Without a stored time, nothing happens.
	 */
	private void removeBizTask(String key, int payload) {
		Long time = (Long) orderTimes.get(key);
		if (time != null) {
			Log.d("CheckSmsSdImpl", "removeBizTask,key=" + key + ",exitTime=" + time);
			TimerTask timerTask = (TimerTask) pendingMap.get(time);
			if (timerTask != null)
				timerTask.cancel();
			dataStore.updateTaskStatus(
					time, TYPE_ORDER, payload);
		}
	}

	/**
	 * Turns a biz list into ResultHolders for listeners. For a live reply (sn not null), each
	 * entry with a positive index is checked against the cancel tasks by name without '*'. A match
	 * moves the task from cancelTimes to cancelDoneTimes, stores a new record, and sends the index
	 * to sn with a 5-minute timeout. The stored-list diffs, total and free count then go to every
	 * listener.
	 */
	private void handleBizList(String sn, JSONObject jSonResult, Date occureDate) {
		List<ResultHolder> cacheItems = new ArrayList<ResultHolder>();
		int total = jSonResult.optInt("total");
		int sum = jSonResult.optInt("free");
		JSONArray jSonItems = jSonResult.optJSONArray("bizs");
		if (jSonItems != null) {
			for (int i = 0; i < jSonItems.length(); i++) {
				JSONObject jSonItem;
				try {
					jSonItem = jSonItems.getJSONObject(i);
					ResultHolder holder = new ResultHolder();
					int id = jSonItem.optInt("index", 0);
					holder.setName(jSonItem.optString("name"));
					holder.setValue(jSonItem.optDouble("value", 0.0));
					cacheItems.add(holder);
					if (sn != null && cancelTasks.size() > 0 && id > 0) {
						for (int j = 0; j < cancelTasks.size(); j++) {
							ContactInfo task = (ContactInfo) cancelTasks.get(j);
							if (task != null) {
								// The holder's name also loses its '*' here, so listeners see
								// stripped names only for entries that were checked against a
								// cancel task.
								String name = task.getTitle().replace("*", "");
								if (holder.getName() != null)
									holder.setName(holder.getName().replace("*", ""));
								if (name.equals(holder.getName())) {
									cancelTimes.remove(task.getTitle());
									cancelDoneTimes.put(task.getTitle(), System.currentTimeMillis());
									task.setRank(dataStore.insertBusinessRecord(
											deviceId, imsi, task.getTitle(), task.getLevel(), 2, -1, -1, -1));
									sendSmsWithTask(sn, Integer.toString(id), TYPE_CANCEL, null, new UnsubscribeTimeout2(this,
											TYPE_CANCEL, name), 300000);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			// A reply without a bizs array clears both cancel time maps, while the tasks stay in
			// cancelTasks until they expire.
			if (!cancelTimes.isEmpty())
				cancelTimes.clear();
			if (!cancelDoneTimes.isEmpty())
				cancelDoneTimes.clear();
		}
		List namesNonExisted = new ArrayList<Map>(), namesExisted = new ArrayList<Map>();
		collectBizDiffs(cacheItems, namesNonExisted, namesExisted);
		for (ResultListener tmp : resultListeners) {
			tmp.onCallUsageUpdated(total, sum, cacheItems, occureDate, namesNonExisted, namesExisted);
		}
	}

	/**
	 * Builds one item list per month, each starting with a total entry, and sums every name across
	 * months in itemHolders. Months are keyed by year and 0-based month concatenated, and each sum
	 * is divided by the number of months and rounded to two decimals. Example: totals 30 and 50
	 * over two months give 40.00.
	 */
	private void dispatchMonthlyBills(List<ApiResponse> lstPayload, Date dateOfBill) {
		if (lstPayload != null && lstPayload.size() > 0 && resultListeners != null
				&& resultListeners.size() > 0) {
			List itemHolders = new ArrayList<ResultHolder>();
			Map totalMap = new HashMap<String, ResultHolder>();
			SparseArray monthlyItemArray = new SparseArray();
			for (ApiResponse responseItem : lstPayload) {
				JSONObject monthlyBill = (JSONObject) responseItem.getBill();
				if (monthlyBill != null) {
					List billItems = new ArrayList<ResultHolder>();
					ResultHolder item = new ResultHolder();
					item.setName("月总消费");
					item.setValue(monthlyBill.optDouble("total"));
					billItems.add(item);
					ResultHolder holderTmp = (ResultHolder) totalMap.get(item
							.getName());
					if (holderTmp == null) {
						holderTmp = new ResultHolder();
						holderTmp.setName(item.getName());
						holderTmp.setValue(item.getValue());
						itemHolders.add(holderTmp);
						totalMap.put(item.getName(), holderTmp);
					} else {
						holderTmp.setValue((Double) holderTmp.getValue()
								+ (Double) item.getValue());
					}

					JSONArray jSonItems = monthlyBill.optJSONArray("items");
					if (jSonItems != null && jSonItems.length() > 0) {
						for (int i = 0; i < jSonItems.length(); i++) {
							JSONObject jSonItem;
							try {
								jSonItem = jSonItems.getJSONObject(i);
								item = new ResultHolder();
								item.setName(jSonItem.optString("name"));
								item.setValue(jSonItem.optDouble("value", 0.0));
								billItems.add(item);
								holderTmp = (ResultHolder) totalMap.get(item
										.getName());
								if (holderTmp == null) {
									holderTmp = new ResultHolder();
									holderTmp.setName(item.getName());
									holderTmp.setValue(item.getValue());
									itemHolders.add(holderTmp);
									totalMap.put(item.getName(), holderTmp);
								} else {
									holderTmp.setValue((Double) holderTmp
											.getValue()
											+ (Double) item.getValue());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					StringBuilder bfTmp = new StringBuilder();
					monthlyItemArray.put(
							DownloadUtils.toInt(bfTmp.append(responseItem.getYear()).append(responseItem.getMonth()).toString()),
							billItems);
				}
			}
			DecimalFormat df = new DecimalFormat("0.00");
			for (ResultHolder tmpItem : (List<ResultHolder>) itemHolders) {
				if (tmpItem.getValue() != null)
					tmpItem.setValue(DownloadUtils.toDouble(df.format((Double) tmpItem
							.getValue() / monthlyItemArray.size())));
			}
			StringBuilder bfTmp = new StringBuilder();
			// The key concatenates the first entry's year, its 0-based month and the list size.
			// Example: month index 10 with three months gives the year digits followed by '103'.
			int key = Integer.parseInt(bfTmp.append((lstPayload.get(0)).getYear())
					.append((lstPayload.get(0)).getMonth()).append(lstPayload.size()).toString());
			monthlyBillCache.delete(key);
			for (ResultListener tmp : resultListeners)
				tmp.onTariffUpdated(
						(lstPayload.get(0)).getYear(),
						(lstPayload.get(0)).getMonth(),
						lstPayload.size(), itemHolders, monthlyItemArray,
						dateOfBill);
		}
	}

	/**
	 * Fills nameNonExisted with items of the new list missing from this month's stored notice;
	 * these are flagged, with their new value. Fills nameExisted with stored items missing from
	 * the new list. Each entry is a one-key map from name to value string.
	 */
	private void collectBizDiffs(List<ResultHolder> cacheItems, List nameNonExisted, List nameExisted) {
		// With no stored notice, or one that does not parse, both lists stay empty.
		Calendar dateInfo = Calendar.getInstance();
		int year = dateInfo.get(Calendar.YEAR);
		int month = dateInfo.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ,
				imsi);
		if (noticeInfo != null) {
			JSONObject jSonResult = smsJsonParser.parseValueAddedServices(noticeInfo.getContent());
			if (jSonResult != null) {
				Map mapItems = new HashMap<String, String>();
				JSONArray jSonItems = jSonResult.optJSONArray("bizs");
				if (jSonItems != null && jSonItems.length() > 0) {
					for (int i = 0; i < jSonItems.length(); i++) {
						JSONObject jSonItem;
						try {
							jSonItem = jSonItems.getJSONObject(i);
							mapItems.put(jSonItem.optString("name"),
									jSonItem.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map specitItem = null;
				Map mapItemsCurr = new HashMap<String, String>();
				if (cacheItems != null && cacheItems.size() > 0) {
					for (ResultHolder stringItem : cacheItems) {
						String name = stringItem.getName();
						if (name != null) {
							// Only names take part in the diff, so a changed value under a name
							// found in both lists is not reported. The value recorded is the
							// holder value's string form.
							mapItemsCurr.put(name, stringItem.getValue() + "");
							if (mapItems.get(name) == null) {
								stringItem.setFlag(true);
								specitItem = new HashMap<String, String>();
								specitItem.put(name, mapItemsCurr.get(name));
								nameNonExisted.add(specitItem);
							}
						}
					}
				}
				for (String key : (Set<String>) mapItems.keySet()) {
					if (mapItemsCurr.get(key) == null) {
						specitItem = new HashMap<String, String>();
						specitItem.put(key, mapItems.get(key));
						nameExisted.add(specitItem);
					}
				}
			}
		}
	}

	/**
	 * Passes a fixed operator label with the base name, tariff name and tariff info to every
	 * listener.
	 */
	private void handleBaseInfo(JSONObject jSonResult, Date occurTime) {
		if (jSonResult != null && resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener tmp : resultListeners) {
				String type = "山东移动";
				String operator = jSonResult.optString("baseName");
				String tariff = jSonResult.optString("tariffName");
				String info = jSonResult.optString("tariffInfo");
				tmp.onBizUpdated(type, operator, tariff, info, occurTime);
			}
		}
	}

	/**
	 * Reads a reply to a tariff change against the first package task. A confirm prompt is
	 * answered with '1' or '是', whichever the text asks for, to the same sender under a new
	 * 5-minute timeout. Success, refusal and system-busy texts end the task with record statuses
	 * 0, 4 and 3 and report to listeners. A repeat-opening text matches its branch but changes
	 * nothing and returns false.
	 */
	private boolean handlePackageReply(String sn, String sc, long stIndex, int payload) {
		boolean rs = false;
		if(packageTasks==null || packageTasks.size()==0);
		else{
			Iterator itItem = packageTasks.iterator();
			if(itItem.hasNext()){
				RecordInfo reject = (RecordInfo) itItem.next();
				if(sc.indexOf("重复开通")!=-1){
				}
				//短信回复1进行确认
				else if(sc.indexOf("您将订购") != -1
						||sc.indexOf("确认办理")!=-1){
					String smsContent = null;
					if(sc.indexOf("回复“1”")!=-1)
						smsContent="1";
					else if(sc.indexOf("回复“是”")!=-1)
						smsContent="是";
					rs=smsContent!=null;
					if (rs) {
						// The old check and its timeout are cleared before the confirming text
						// goes out with its own timeout task.
						checkStartTimes.delete(10);
						removeTask(stIndex, payload);
						sendSmsWithTask(sn, smsContent, 10, null,
								new ChangeTariffRecordTimeoutTask2(this, 10, reject), 300000);
					}
				}
				//套餐更换成功
				else if(sc.indexOf("受理成功")!=-1
						||sc.indexOf("00时00分00秒开始生效")!=-1){
					rs=true;
					itItem.remove();
					checkStartTimes.delete(10);
					packageTimes.remove(reject.getTitle());
					if (reject.getRecordId() > 0)
						dataStore.updatePackageChangeStatus(
								reject.getRecordId(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onSmsSent("办理结果", sc, true);
					}
					removeTask(stIndex, payload);
				}
				//套餐更换失败
				else if(sc.indexOf("您要办理的新资费")!=-1
						||sc.indexOf("受理过且尚未生效")!=-1
						||sc.indexOf("不能再次受理")!=-1){
					rs=true;
					itItem.remove();
					checkStartTimes.delete(10);
					packageTimes.remove(reject.getTitle());
					if (reject.getRecordId() > 0)
						dataStore.updatePackageChangeStatus(
								reject.getRecordId(), 4);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onSmsSent("办理结果", sc, true);
					}
					removeTask(stIndex, payload);
				}
				//系统错误
				else if(sc.indexOf("对不起，系统忙，")!=-1){
					rs=true;
					itItem.remove();
					checkStartTimes.delete(10);
					packageTimes.remove(reject.getTitle());
					if (reject.getRecordId() > 0)
						dataStore.updatePackageChangeStatus(
								reject.getRecordId(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onSmsSent("办理结果", sc, false);
					}
					removeTask(stIndex, payload);
				}	
			}
		}
		return rs;
	}
	
	/**
	 * Reports the total from monthBillJson with the balance and its items, so monthBillJson must
	 * be set first; every caller checks this before calling.
	 */
	private void handleBalance(JSONObject jSonItem, Date dateOfBill) {
		if (jSonItem != null && resultListeners != null && resultListeners.size() > 0) {
			List lstBillItems = new ArrayList<ResultHolder>();
			JSONArray jSonItems = jSonItem.optJSONArray("items");
			if (jSonItems != null && jSonItems.length() > 0) {
				for (int i = 0; i < jSonItems.length(); i++) {
					JSONObject jSonBillItem;
					try {
						jSonBillItem = jSonItems.getJSONObject(i);
						ResultHolder item = new ResultHolder();
						item.setName(jSonBillItem.optString("name"));
						item.setValue(jSonBillItem.optString("value"));
						lstBillItems.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener tmp : resultListeners)
				tmp.onNetUsageUpdated(monthBillJson.optDouble("total"), (double) jSonItem.optDouble("balance"),
						lstBillItems, dateOfBill);
		}
	}

	/**
	 * Splits kws on ASCII or full-width commas and returns true if any non-empty piece occurs in
	 * sc. A null kws gives false. Example: 'A，B' matches a text containing 'B'.
	 */
	private boolean containsAnyKeyword(String sc, String kws) {
		boolean rs = false;
		if (kws != null) {
			kws = kws.replace("，", ",");
			String[] keywords = kws.split(",");
			for (String kw : keywords) {
				if (kw.length() > 0 && sc.indexOf(kw) != -1) {
					rs = true;
					break;
				}
			}
		}
		return rs;
	}

	/**
	 * Classifies an order reply for the first order task by phrases checked in order. Already open
	 * gives status 1, a confirm prompt gets '1' or '是' sent back with the task kept, success texts
	 * give 0, failure and system-busy texts give 3, and finally the task's region keywords give 0.
	 * Every final case removes the task before removeTaskAndBiz. Unrecognised text returns false.
	 */
	private synchronized boolean handleOrderReply(String sn, String sc, int payload) {
		boolean handled = false;
		if(orderTasks!=null && orderTasks.size()>0){
			Iterator itItem = orderTasks.iterator();
			if(itItem.hasNext()){
				ContactInfo item = (ContactInfo) itItem.next();
				//无需再次办理
				if(sc.indexOf("无需再次开通")!=-1){
					itItem.remove();
					removeTaskAndBiz(item, "办理结果", sc, 1, false, payload);
					handled=true;
				}
				//需短信回复确认
				else if(sc.indexOf("您将订购")!=-1
						||sc.indexOf("确认办理")!=-1){
					String smsContent = null;
					if(sc.indexOf("回复“1”")!=-1)
						smsContent="1";
					else if(sc.indexOf("回复“是”")!=-1)
						smsContent="是";
					// The confirming text is sent directly with no new timeout, so the order's
					// original timeout keeps running.
					if (smsContent != null)
						SmsManager.getDefault().sendTextMessage(sn, null, smsContent, null, null);
					handled=true;
				}
				//直接成功
				else if(sc.indexOf("您申请开通的")!=-1){
					itItem.remove();
					removeTaskAndBiz(item, "办理结果", sc, 0, true, payload);
					handled=true;
				}
				//短信回复办理成功
				else if(sc.indexOf("您已经成功订购")!=-1
						||sc.indexOf("您已成功订购")!=-1
						||sc.indexOf("您已成功办理")!=-1
						||sc.indexOf("您已成功开通")!=-1
						||(sc.indexOf("您的")!=-1&&sc.indexOf("已开通")!=-1)
						||(sc.indexOf("您办理的")!=-1&&sc.indexOf("下月1日生效")!=-1)
						||(sc.indexOf("您已开通")!=-1&&sc.indexOf("生效")!=-1)){
					itItem.remove();
					removeTaskAndBiz(item, "办理结果", sc, 0, true, payload);
					// A successful order whose title contains the top-up pack phrase also starts
					// TopUpThread.
					if(item.getTitle()!= null && item.getTitle().indexOf("流量加油包")!=-1){
						new TopUpThread(this).start();
						handled=true;
					}else
					handled=true;
				}
				//办理失败
				else if((sc.indexOf("办理失败")!=-1&&sc.indexOf("不能叠加办理")!=-1)
						||(sc.indexOf("办理失败")!=-1&&sc.indexOf("推荐的业务")!=-1)
						||(sc.indexOf("不能办理")!=-1)
						||(sc.indexOf("已办理过")!=-1)){
					itItem.remove();
					removeTaskAndBiz(item, "办理结果", sc, 3, false, payload);
					handled=true;
				}
				//系统错误
				else if(sc.indexOf("对不起，系统忙，")!=-1){
					itItem.remove();
					removeTaskAndBiz(item, "办理结果", sc, 3, false, payload);
					handled=true;
				}
				else if(containsAnyKeyword(sc,item.getRegion())){
					itItem.remove();
					removeTaskAndBiz(item, "办理结果", sc, 0, true, payload);
					handled=true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * Reads a reply to a points exchange for the first exchange task. Refusal texts and '我们已受理'
	 * both end it with record status 1, reporting false and true respectively. The confirm prompt
	 * is answered with '是' under a new 5-minute timeout, and success texts end it with status 0.
	 * Ending the exchange drops its name and sender number, which closes the sender match.
	 */
	private boolean handleExchangeReply(String sn, String sc, long stIndex, int payload) {
		boolean rs = false;
		if(exchangeTasks.size()>0){
			Iterator itItem = exchangeTasks.iterator();
			if(itItem.hasNext()){
				PagedItem reject = (PagedItem) itItem.next();
				if(sc.indexOf("兑换不成功")!=-1
						||sc.indexOf("兑换编码对应的礼品已经下线")!=-1
						||(sc.indexOf("所需的基础功能")!=-1&&sc.indexOf("导致您无法兑换")!=-1)
						||(sc.indexOf("您兑换的")!=-1&&sc.indexOf("月末不接受兑换")!=-1)
						||(sc.indexOf("您本月已兑换")!=-1&&sc.indexOf("下月再进行兑换")!=-1)){
					rs=true;
					exchangeTimes.remove(reject.getName());
					exchangeNumbers.remove(reject.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onSmsConfirmed("兑换结果", sc, false);
					}
					itItem.remove();
					checkStartTimes.delete(8);
					if (reject.getRecordId() > 0)
						dataStore.updateExchangeStatus(
								reject.getRecordId(), 1);
					removeTask(stIndex, payload);
				}
				else if(sc.indexOf("回复任意内容确认兑换")!=-1){
					rs=true;
					checkStartTimes.delete(8);
					removeTask(stIndex, payload);
					sendSmsWithTask(sn, "是", 8, null, new ExchangeGiftTimeout4(this, 8, reject), 300000);
				}
				else if(sc.indexOf("我们已受理")!=-1){
					rs=true;
					exchangeTimes.remove(reject.getName());
					exchangeNumbers.remove(reject.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onSmsConfirmed("兑换结果", sc, true);
					}
					itItem.remove();
					checkStartTimes.delete(8);
					if (reject.getRecordId() > 0)
						dataStore.updateExchangeStatus(
								reject.getRecordId(), 1);
					removeTask(stIndex, payload);
				}
				else if(sc.indexOf("受理成功")!=-1
						||sc.indexOf("您已成功通过短信兑换")!=-1){
					rs=true;
					exchangeTimes.remove(reject.getName());
					exchangeNumbers.remove(reject.getSmsNumber());
					itItem.remove();
					checkStartTimes.delete(8);
					if (reject.getRecordId() > 0)
						dataStore.updateExchangeStatus(
								reject.getRecordId(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onSmsConfirmed("兑换结果", sc, true);
					}
					removeTask(stIndex, payload);
				}
			}
		}
		return rs;
	}
	
	/**
	 * Sends the bill total and its name/value items, with values as strings, to every listener.
	 */
	private void handleTotalFee(JSONObject jSonResult, Date dateOfBill) {
		if (jSonResult != null && resultListeners != null
				&& resultListeners.size() > 0) {
			List lstBillItems = new ArrayList<ResultHolder>();
			JSONArray jSonItems = jSonResult.optJSONArray("items");
			if (jSonItems != null && jSonItems.length() > 0) {
				for (int i = 0; i < jSonItems.length(); i++) {
					JSONObject jSonItem;
					try {
						jSonItem = jSonItems.getJSONObject(i);
						ResultHolder item = new ResultHolder();
						item.setName(jSonItem.optString("name"));
						item.setValue(jSonItem.optString("value"));
						lstBillItems.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener tmp : resultListeners)
				tmp.onAccountUpdated(jSonResult.optDouble("total"),
						lstBillItems, dateOfBill);
		}
	}

	/**
	 * Accepts replies only from senders starting with the service number or 10658. A success
	 * phrase sets record status 0 and the failure pair sets status 3. Either one ends the task,
	 * clears check type 7 and removes its done time. Every task in the list is tested against the
	 * same text.
	 */
	private boolean handleCancelReply(String sn, String sc, long stIndex, int payload) {
		boolean handled = false;
		if (cancelTasks.size() > 0 && sc != null && (sn.startsWith(serviceNumber) || sn.startsWith("10658"))) {
			for (Iterator itItem = cancelTasks.iterator(); itItem.hasNext();) {
				ContactInfo task = (ContactInfo) itItem
						.next();
				// 收到退订成功的短信则删掉退订任务
				if (sc.indexOf("成功退订") != -1 || sc.indexOf("成功取消") != -1
						|| sc.indexOf("下月起不再收取费用") != -1 || (sc.indexOf("已取消")!=-1&&sc.indexOf("下月生效")!=-1)) {
					handled = true;
					itItem.remove();
					checkStartTimes.delete(7);
					cancelDoneTimes.remove(task.getTitle());
					if (task.getRank() > 0)
						dataStore.updateBusinessStatus(
								task.getRank(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onCancelResult(task, "退订结果", sc,
									true);
					}
					removeTask(stIndex, payload);
				} else if (sc.indexOf("您要退订的") != -1
						&& sc.indexOf("退订失败") != -1) {
					handled = true;
					itItem.remove();
					checkStartTimes.delete(7);
					cancelDoneTimes.remove(task.getTitle());
					if (task.getRank() > 0)
						dataStore.updateBusinessStatus(
								task.getRank(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener tmp : resultListeners)
							tmp.onCancelResult(task, "退订失败", sc,
									false);
					}
					removeTask(stIndex, payload);
				}
			}
		}
		return handled;
	}

	/**
	 * Drives the sequential checks of an optimization round. SparseIntArray keys are sorted, so
	 * keyAt(0) runs base, bill, net, then biz. Each handled reply calls back with its type to
	 * advance. -1 starts the round without removing a step. When no steps remain,
	 * OptimizeThread runs, or failure is reported if resultListener is null.
	 */
	private void optimizeStep(int payload) {
		if(optimizing){
			if (payload != -1)
				optimizeSteps.delete(payload);
			if (optimizeSteps.size() > 0) {
				switch (optimizeSteps.keyAt(0)) {
				case TYPE_BASE:
					// Each query is given a 20-second cache age and a 5-minute timeout. Only
					// queryBaseInfo advances the round itself when it serves from the store; the
					// other three steps advance when handleSms processes their reply.
					queryBaseInfo(20 * 1000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener tmp : syncListeners)
							tmp.onMessage("检查基础信息");
					}
					break;
				case TYPE_BILL:
					queryBill(20 * 1000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener tmp : syncListeners)
							tmp.onMessage("检查本月消费");
					}
					break;
				case TYPE_BIZ:
					queryBizList(20 * 1000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener tmp : syncListeners)
							tmp.onMessage("检查在用业务");
					}
					break;
				case TYPE_NET:
					queryFreeUsage(20 * 1000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener tmp : syncListeners)
							tmp.onMessage("检查套餐余量");
					}
					break;
				}
			} else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener tmp : syncListeners)
						tmp.onComplete();
				}
				// OptimizeThread runs only when apiClient is set. Either way the round ends with
				// optimizing cleared.
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener tmp : syncListeners)
							tmp.onMessage("正在优化..");
					}
					new OptimizeThread(this).start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener tmp : syncListeners)
							tmp.onFailure(
									1,
									"系统错误，无法优化!");
					}
				}
				optimizing = false;
			}
		}
	}

	/**
	 * Puts a total entry before the month's items. If the parsed result carries an errmsg,
	 * listeners get that message with code 3 instead of the items.
	 */
	private void handleMonthBill(JSONObject jSonItem, Date dateOfBill) {
		if (jSonItem != null && resultListeners != null && resultListeners.size() > 0) {
			List lstBillItems = new ArrayList<ResultHolder>();
			ResultHolder item;
			item = new ResultHolder();
			item.setName("月总消费");
			item.setValue(jSonItem.optDouble("total"));
			lstBillItems.add(item);
			JSONArray jSonItems = jSonItem.optJSONArray("items");
			if (jSonItems != null && jSonItems.length() > 0) {
				for (int i = 0; i < jSonItems.length(); i++) {
					JSONObject jSonBillItem;
					try {
						jSonBillItem = jSonItems.getJSONObject(i);
						item = new ResultHolder();
						item.setName(jSonBillItem.optString("name"));
						item.setValue(jSonBillItem.optString("value"));
						lstBillItems.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener tmp : resultListeners) {
				String info = jSonItem.optString("errmsg");
				if(info==null || info.length()==0)
					tmp.onCallDetailsUpdated((int) jSonItem.optInt("year_int"), jSonItem
						.optInt("month_int"), lstBillItems, dateOfBill);
				else
					tmp.onBalanceUpdated(3,jSonItem.optString("errmsg"));
			}
		}
	}

	/**
	 * Builds up to four StatisticsItems keyed net, wlan, call and sms. Net is added when used or
	 * left data is positive, and the others when their total is positive. Each may carry per-item
	 * lists from its array. Data figures are doubles and the rest ints, and wlan items default
	 * their unit to '分钟'.
	 */
	private void handleNetUsage(JSONObject jSonResult, Date occurTime) {
		if (jSonResult != null && resultListeners != null && resultListeners.size() > 0) {
			Map valueMap = new HashMap<String, StatisticsItem>();
			double total = jSonResult.optDouble("netUse");
			double left = jSonResult.optDouble("netLave");
			if (total > 0 || left > 0) {
				StatisticsItem valueHolder = new StatisticsItem();
				valueHolder.setName("数据流量");
				valueHolder.setUsed(total);
				valueHolder.setRemaining(left);
				JSONArray array = jSonResult.optJSONArray("netList");
				if (array != null && array.length() > 0) {
					List valueList = new ArrayList<StatisticsItem>();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem valueItem = new StatisticsItem();
							valueItem.setName(array.getJSONObject(i)
									.optString("name"));
							valueItem.setTotal(array.getJSONObject(i).optDouble(
									"netTotal"));
							valueItem.setUsed(array.getJSONObject(i).optDouble(
									"netUse"));
							valueItem.setRemaining(array.getJSONObject(i)
									.optDouble("netLave"));
							valueItem.setAttribute(array.getJSONObject(i)
									.optString("attr"));
							valueList.add(valueItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					valueHolder.setItems(valueList);
				}
				valueMap.put("net", valueHolder);
			}
			int count = jSonResult.optInt("wlanTotal");
			if (count > 0) {
				StatisticsItem valueHolder = new StatisticsItem();
				valueHolder.setName(jSonResult.optString("wlanName"));
				valueHolder.setTotal(count);
				valueHolder.setUsed(jSonResult.optInt("wlanUse"));
				valueHolder.setRemaining(jSonResult.optInt("wlanLave"));
				JSONArray array = jSonResult.optJSONArray("wlanList");
				if (array != null && array.length() > 0) {
					List valueList = new ArrayList<StatisticsItem>();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem valueItem = new StatisticsItem();
							valueItem.setName(array.getJSONObject(i)
									.optString("name"));
							valueItem.setTotal(array.getJSONObject(i).optInt(
									"wlanTotal"));
							valueItem.setUsed(array.getJSONObject(i).optInt(
									"wlanUse"));
							valueItem.setRemaining(array.getJSONObject(i)
									.optInt("wlanLave"));
							valueItem.setUnit(array.getJSONObject(i)
									.optString("wlanUnit", "分钟"));
							valueList.add(valueItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					valueHolder.setItems(valueList);
				}
				valueMap.put("wlan", valueHolder);
			}
			count = jSonResult.optInt("callTotal");
			if (count > 0) {
				StatisticsItem valueHolder = new StatisticsItem();
				valueHolder.setName("总通话时长");
				valueHolder.setTotal(count);
				valueHolder.setUsed(jSonResult.optInt("callUse"));
				valueHolder.setRemaining(jSonResult.optInt("callLave"));
				JSONArray array = jSonResult.optJSONArray("callList");
				if (array != null && array.length() > 0) {
					List valueList = new ArrayList<StatisticsItem>();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem valueItem = new StatisticsItem();
							valueItem.setName(array.getJSONObject(i)
									.optString("name"));
							valueItem.setTotal(array.getJSONObject(i).optInt(
									"callTotal"));
							valueItem.setUsed(array.getJSONObject(i).optInt(
									"callUse"));
							valueItem.setRemaining(array.getJSONObject(i).optInt(
									"callLave"));
							valueList.add(valueItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					valueHolder.setItems(valueList);
				}
				valueMap.put("call", valueHolder);
			}
			count = jSonResult.optInt("smsTotal");
			if (count > 0) {
				StatisticsItem valueHolder = new StatisticsItem();
				valueHolder.setName("免费短信条数");
				valueHolder.setTotal(count);
				valueHolder.setUsed(jSonResult.optInt("smsUse"));
				valueHolder.setRemaining(jSonResult.optInt("smsLave"));
				JSONArray array = jSonResult.optJSONArray("smsList");
				if (array != null && array.length() > 0) {
					List valueList = new ArrayList<StatisticsItem>();
					for (int i = 0; i < array.length(); i++) {
						try {
							StatisticsItem valueItem = new StatisticsItem();
							valueItem.setName(array.getJSONObject(i)
									.optString("name"));
							valueItem.setTotal(array.getJSONObject(i).optInt(
									"smsTotal"));
							valueItem.setUsed(array.getJSONObject(i).optInt(
									"smsUse"));
							valueItem.setRemaining(array.getJSONObject(i).optInt(
									"smsLave"));
							valueList.add(valueItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					valueHolder.setItems(valueList);
				}
				valueMap.put("sms", valueHolder);
			}
			for (ResultListener tmp : resultListeners)
				tmp.onIntegralUpdated(valueMap, occurTime);
		}
	}

	private void handleScore(JSONObject jSonResult, Date occurTime) {
		// optInt gives 0 when no score is present, so such a reply reports 0. Callers check the
		// JSON for null before calling.
		int score = (int) jSonResult.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener tmp : resultListeners)
				tmp.onMessageCountUpdated(score);
		}
	}

	/**
	 * Replays a cached closing-accounts reply instead of querying. The stored string must start
	 * with year, month and day concatenated and be at most 3 * 3600 * 1000 = 10,800,000 ms old;
	 * its text then goes to notifyCallbacks after a 300 ms pause and true is returned. An
	 * unparsable time leaves 0, which counts as expired.
	 */
	private boolean hasRecentCache(int type, int year, int month, int day) {
		String value = (String) cachedResults.get(type);
		if (value != null) {
			StringBuilder key = new StringBuilder();
			key.append(year).append(month).append(day);
			if (value.startsWith(key.toString())) {
				String[] parts = value.split("#x");
				long time = 0;
				try {
					time = Long.parseLong(parts[1].trim());
				} catch (Exception e) {
				}
				if (System.currentTimeMillis() - time <= 3 * 3600 * 1000) {
					String result = parts[2];
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(type, result);
					return true;
				} else
					return false;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * True when the sender starts with any registered order number. An empty map gives false.
	 */
	private boolean matchesOrderNumber(String phoneNumber) {
		boolean flag = false;
		for (String number : (Set<String>) orderNumbers.keySet()) {
			if (phoneNumber.startsWith(number)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * True when the sender starts with any open exchange's destination number. An empty map gives
	 * false.
	 */
	private boolean matchesExchangeNumber(String phoneNumber) {
		boolean flag = false;
		for (String number : (Set<String>) exchangeNumbers.keySet()) {
			if (phoneNumber.startsWith(number)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Returns MB figures from a net reply. 'use' is total used, and 'total' is used plus left
	 * minus the allowances of items marked night or td, alongside per-kind totals and use.
	 * Example: used 80 and left 120 with one td item of total 100 give total 100. When the reply
	 * does not parse, every key except 'use' is 0 and 'use' is absent.
	 */
	private Map parseDataUsage(final String txtBody) {
		Map retMap = new HashMap<String, Double>();
		double totalNet = 0;
		double totalNight = 0;
		double totalTd = 0;
		double useNight = 0;
		double useTd = 0;
		JSONObject jSonResult = smsJsonParser.parseRemainingUsage(txtBody);
		if (jSonResult != null) {
			double totalGprs = jSonResult.optDouble("netUse");// 已用流量
			totalNet = totalGprs
					+ jSonResult.optDouble("netLave");
			JSONArray jSonItems = jSonResult.optJSONArray("netList");
			if (jSonItems != null && jSonItems.length() > 0) {
				for (int i = 0; i < jSonItems.length(); i++) {
					JSONObject jSonItem;
					jSonItem = jSonItems.optJSONObject(i);
					String value = jSonItem.optString("attr");
					if (value != null
							&& (value.equals("night") || value.equals("td"))) {
						if (value.equals("night")) {
							useNight += jSonItem.optDouble("netUse");
							totalNight += jSonItem.optDouble("netTotal");
						} else if (value.equals("td")) {
							useTd += jSonItem.optDouble("netUse");
							totalTd += jSonItem.optDouble("netTotal");
						}
						totalNet -= jSonItem.optDouble("netTotal");// 普通流量为总流量减去夜间及TD流量
					}
				}
			}
			retMap.put("use", totalGprs);
		}
		retMap.put("total", totalNet);
		retMap.put("totalTd", totalTd);
		retMap.put("totalNight", totalNight);
		retMap.put("useTd", useTd);
		retMap.put("useNight", useNight);
		return retMap;
	}

	/** A package change (type 10) that timed out leaves its queue. */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == TYPE_PACKAGE) {
			packageTimes.remove(key);
			// List.remove(Object) matches by equals, so item must be the task object that
			// changePackage queued.
			packageTasks.remove(item);
		}
	}

	/**
	 * Returns false when no round steps remain. Otherwise it clears them and drops the flag, so
	 * later replies no longer advance a round.
	 */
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

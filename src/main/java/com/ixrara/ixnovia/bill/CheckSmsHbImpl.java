/*
 * Queries one carrier's account data over SMS and runs service orders, unsubscribes, point
 * exchanges and package changes as SMS dialogues. A query first tries a reply stored in dataStore
 * for the current month, and if none is fresh enough it sends a type code to the service number.
 * handleSms later matches the reply by keywords against the types pending in checkStartTimes,
 * parses it with parser, saves it and passes the result to resultListeners. Each operation kind
 * keeps a task list and timestamp maps that admit one task at a time, with timer tasks covering
 * timeouts. startOptimize runs four queries in turn, and each matching reply advances the queue
 * through continueOptimize.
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
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query types double as keys in serviceCodes, checkStartTimes, cachedResults and optimizeQueue.
 * The pending-request bookkeeping (checkStartTimes, pendingPayloads, sentTimes, pendingMap,
 * timer), dataStore, imsi and the listener lists are inherited rather than declared here.
 */
public class CheckSmsHbImpl extends BaseSmsChecker {

	/**
	 * Returned by getProvinceCode and written with every saved bill, so stored rows are tagged with
	 * this code.
	 */
	private final String carrierCode = "hb";
	/**
	 * Shown as the carrier name in every base-info report through onBizUpdated.
	 */
	private final String carrierName = "河北移动";
	/**
	 * Destination of every query SMS built from serviceCodes, and the sender prefix that handleSms
	 * and getPendingChecks accept as a query reply. changePackage and exchangeIntegral take a
	 * parameter of the same name that hides this field.
	 */
	private final String serviceNumber = "10086";
	/**
	 * Type codes run from 0 to 10. typeBizOpen appears only as the type reported in
	 * getPendingChecks, and only the seven codes put in initCollections have a query SMS body.
	 */
	public final int typeBaseInfo = 0;
	public final int typeBalance = 1;
	public final int typeBill = 2;
	public final int typeMonthBill = 3;
	public final int typeNetUsage = 4;
	public final int typeBizUsage = 5;
	public final int typeIntegral = 6;
	public final int typeUnsubscribe = 7;
	public final int typeExchange = 8;
	public final int typeBizOpen = 9;
	public final int typePackageChange = 10;
	/**
	 * Turns reply text, live or stored, into JSON; every caller treats a null result as an
	 * unusable reply.
	 */
	private BillParser6 parser = new BillParser6();

	public CheckSmsHbImpl(Context context) {
		super(context);

		// Every map, list and sparse array is created here, and the methods dereference them
		// without null checks, so this call has to stay in the constructor.
		initCollections();
	}

	/**
	 * Maps a query type to the SMS body sent to serviceNumber; get returns null for a type without
	 * a code.
	 */
	private SparseArray serviceCodes;
	/**
	 * Maps a service name to the time its unsubscribe was submitted. The entry is removed once the
	 * services-in-use reply lists the service and its index is sent. checkPendingUnsubscribe drops
	 * the task when this time is more than 660000 ms (11 minutes) old.
	 */
	Map<String, Long> unsubscribeSubmitTimes;
	/**
	 * Maps a service name to the time its index reply was sent; checkPendingUnsubscribe drops the
	 * task once this is more than 360000 ms (6 minutes) old.
	 */
	Map<String, Long> unsubscribeWaitTimes;
	/**
	 * Maps a gift name to its submit time; checkPendingExchange expires the exchange after 660000
	 * ms.
	 */
	Map<String, Long> exchangeSubmitTimes;
	/**
	 * Keys are the numbers that exchange SMSes went to. startsWithExchangeSender accepts any
	 * sender starting with one of them, so a key should stay only while its exchange is pending.
	 */
	Map<String, Long> exchangeKeyTimes;
	/**
	 * Holds at most one entry, because unsubscribeBiz adds only when the list is empty; handlers
	 * read index 0 as the running unsubscribe.
	 */
	List<ContactInfo> unsubscribeTasks = null;
	/**
	 * The running business order, at most one, guarded by the empty check in subscribeBiz.
	 */
	List<ContactInfo> openTasks = null;
	/**
	 * Maps the key url_description_title of the running order to its creation time. That same time
	 * keys the timeout task in pendingMap and the task row that updateTaskStatus changes.
	 */
	Map<String, Long> bizTaskTimes;
	/**
	 * Keys are the sender prefixes accepted as order replies: the order's description and, if set,
	 * its website. The whole map is cleared when an order ends.
	 */
	private Map<String, Long> bizSenderTimes;
	/**
	 * The running package change, at most one; packageChangeTimes holds its submit time by title
	 * for the 660000 ms expiry.
	 */
	List<RecordInfo> packageChangeTasks;
	Map<String, Long> packageChangeTimes;
	/**
	 * The running exchange, at most one; getPendingChecks and handleExchangeResult read index 0.
	 */
	List<PagedItem> exchangeTasks;
	/**
	 * Maps a type to the string "<year><month><day>#x<millis>#x<reply text>", stored when the
	 * carrier answers that accounts are being closed. For 3 hours hasCachedResult replays that
	 * text instead of letting a new SMS go out.
	 */
	private SparseArray cachedResults;
	/**
	 * The base-info half of the combined report. handleBaseInfo needs both this and freeInfo, so
	 * whichever arrives second triggers it. Both fields persist across calls, and queryBaseInfo
	 * sends an SMS only for a half that is still null.
	 */
	private JSONObject baseInfo;
	private JSONObject freeInfo;
	/**
	 * Holds lists of ApiResponse, one entry per requested month. handleSms reads only the list at
	 * index 0, and handleMonthBills deletes the list keyed by the first year, first month and list
	 * size concatenated.
	 */
	private SparseArray monthBillCache;
	/**
	 * Types still to query while optimizing, stored with the key equal to the value.
	 * SparseIntArray keeps keys sorted, so keyAt(0) gives the order base info (0), bill (2), net
	 * usage (4), biz usage (5).
	 */
	SparseIntArray optimizeQueue;
	/**
	 * Seed for optimizeQueue; balance, integral and month bill take no part in optimizing.
	 */
	private int[] optimizeTypes = new int[] { typeBaseInfo, typeBill, typeNetUsage, typeBizUsage };
	/**
	 * True from startOptimize until continueOptimize finds the queue empty. isOptimizing reports it directly.
	 */
	boolean optimizing;
	/**
	 * The 600000 ms (10 minute) timeout of the current optimize run; startOptimize cancels it
	 * before scheduling a new one.
	 */
	private TimerTask optimizeTask = null;

	/**
	 * Returns 1 by default. A positive type that differs from subId gives 2. With type 0 or less,
	 * a number starting with "0" gives 2 when type differs from subId, and any other number gives
	 * 0 unless it has 7 characters or is "12580". Example: type 0, subId 0 and number "95555" has
	 * 5 characters and is not "12580", so the result is 0.
	 */
	@Override
	public int getNumberType(int type, String number, int subId, String iccId) {
		int result = 1;
		if (type > 0) {
			if (type != subId) {
				result = 2;
			}
		} else if (number.startsWith("0")) {
			number = number.substring(0, 4);
			if (type != subId) {
				result = 2;
			}
		} else if (number.length() != 7 && !number.equals("12580")) {
			result = 0;
		}
		return result;
	}

	@Override
	public String getProvinceCode() {
		return carrierCode;
	}

	/**
	 * Only balance, biz-usage and integral errors with errorCode 0 are rewritten, and only when
	 * the text contains a known carrier phrase. The month-start closing notice and the missing-SIM
	 * notice become two-line texts; anything else returns errorMessage unchanged, null included.
	 */
	@Override
	public String normalizeError(int type, int errorCode, String errorMessage) {
		String message = errorMessage;
		switch (type) {
		case typeBalance:
			if (errorCode == 0 && errorMessage != null) {
				if (errorMessage.indexOf("很抱歉，目前系统正在出帐") != -1) {
					message = "已用话费及余额\n正进行月初出帐";
				} else if (errorMessage.indexOf("检查不到您的sim卡,") != -1) {
					message = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case typeBizUsage:
			if (errorCode == 0 && errorMessage != null) {
				if (errorMessage.indexOf("检查不到您的sim卡,") != -1) {
					message = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case typeIntegral:
			if (errorCode == 0 && errorMessage != null) {
				if (errorMessage.indexOf("检查不到您的sim卡,") != -1) {
					message = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		}
		return message;
	}

	/**
	 * Starts from every stored business record for listType, keyed by title, so a later record
	 * with the same title replaces an earlier one. It then drops each title that appears by exact
	 * name in this month's stored services-in-use reply. With no stored reply, the whole record
	 * set is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int listType) {
		List result = new ArrayList();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MONTH, -3);
		List categoryList = dataStore.getBusinessRecords(imsi, listType);
		Map map = new HashMap();
		if (categoryList != null) {
			for (Iterator iter = categoryList.iterator(); iter.hasNext();) {
				ContactInfo categoryInfo = (ContactInfo) iter.next();
				map.put(categoryInfo.getTitle(), categoryInfo);
			}
		}
		Calendar usageDate = Calendar.getInstance();
		NoticeInfo noticeInfo = dataStore.getMonthNotice(usageDate.get(Calendar.YEAR), usageDate.get(Calendar.MONTH),
				typeBizUsage, imsi);
		if (noticeInfo != null) {
			JSONObject bizUsage = parser.parseValueAddedServices(noticeInfo.getContent());
			if (bizUsage != null) {
				JSONArray details = bizUsage.optJSONArray("bizs");
				if (details != null) {
					for (int i = 0; i < details.length(); i++) {
						try {
							JSONObject item = details.getJSONObject(i);
							// Names are compared as parsed, without the trimming and "*" removal
							// that isBizActive applies.
							if (map.get(item.optString("name")) != null) {
								map.remove(item.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		result.addAll(map.values());
		return result;
	}

	/**
	 * Lists the checks a reply could belong to, as maps with "type", "checkTime" and, for task
	 * types, "param" naming the running task. Returns null when the sender test fails. handleSms
	 * passes the list to onSmsRecordsLoaded for replies it could not match.
	 */
	@Override
	public List getPendingChecks(String number, String smsContent) {
		List result = null;
		// The final "||" sits outside the parentheses. A sender matching an order prefix passes
		// even with no pending query, while the service number and exchange senders pass only when
		// checkStartTimes is non-empty.
		if ((checkStartTimes.size() > 0
				&& (number.startsWith(serviceNumber) || startsWithExchangeSender(number))||startsWithBizSender(number))) {
			result = new ArrayList();
			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map data = new HashMap();
				int type = checkStartTimes.keyAt(i);
				long startIme = (Long) checkStartTimes.valueAt(i);
				data.put("type", type);
				data.put("checkTime", startIme);
				// Unsubscribe, exchange and package-change entries are listed only while their
				// task list is non-empty, and an exchange only when the sender is an exchange
				// sender. Every other pending type is listed as is.
				switch (type) {
				case typeUnsubscribe:
					if (unsubscribeTasks.size() > 0) {
						data.put("param", ((ContactInfo) unsubscribeTasks.get(0)).getTitle());
						result.add(data);
					}
					break;
				case typeExchange:
					if (exchangeTasks.size() > 0 && startsWithExchangeSender(number)) {
						data.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
						result.add(data);
					}
					break;
				case typePackageChange:
					if (packageChangeTasks.size() > 0) {
						data.put("param", ((RecordInfo) packageChangeTasks.get(0)).getTitle());
						result.add(data);
					}
					break;
				default:
					result.add(data);
				}
			}
			// A running order adds one typeBizOpen entry, timed by the first value in bizTaskTimes
			// and named after openTasks entry 0.
			if (bizTaskTimes.size() > 0 && startsWithBizSender(number)) {
				Iterator iter = bizTaskTimes.values().iterator();
				if (iter.hasNext()) {
					long startIme = (Long) iter.next();
					Map data = new HashMap();
					ContactInfo contactInfo = (ContactInfo) openTasks.get(0);
					data.put("type", typeBizOpen);
					data.put("checkTime", startIme);
					data.put("param", contactInfo.getTitle());
					result.add(data);
				}
			}

		}

		return result;
	}

	/**
	 * month is zero-based. The reply is parsed with the one-based
	 * month (month + 1).
	 */
	@Override
	public void queryMonthBill(int year, int month, long retryTimeout) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		// The cache key is the month after the requested one, with today's day. Example: month
		// 11 gives month 0 of year + 1.
		calendar.add(Calendar.MONTH, 1);
		// The cached key is matched as a prefix built from year, month and day. Example:
		// requesting month 4 looks up month 5 with today's day. handleSms caches a
		// closing-accounts reply to that request under extra.getMonth() + 1, which is also 5.
		boolean found = hasCachedResult(typeMonthBill, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
		if (!found) {
			found = false;
			// A stored reply for the requested month is used before any SMS goes out, and it is
			// parsed with the one-based month as the reply states it.
			NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeMonthBill, imsi);
			if (noticeInfo != null) {
				JSONObject monthBill = parser.parseMonthlyBill(noticeInfo.getContent(), year, month + 1);
				if (monthBill != null) {
					handleMonthBill(monthBill, noticeInfo.getReceiveTime());
					found = true;
				}
			}
			if (!found) {
				StringBuilder content = new StringBuilder((String) serviceCodes.get(typeMonthBill));
				ApiResponse response = new ApiResponse();
				response.setYear(year);
				response.setMonth(month);
				int currentMonth = Calendar.getInstance().get(Calendar.MONTH) - 1;
				// The SMS is sent only for last month. In January that is month 11. In March
				// currentMonth is 1, so only month 1 is sent. Any other month goes to listeners
				// as an errmsg through handleMonthBill, which calls notifyError.
				if (month != currentMonth && (month != 11 || ((currentMonth == -1) ? year - 1 : year) != year - 1)) {
					Map message = new HashMap();
					message.put("errmsg", "尊敬的客户，短信营业厅暂只提供上一个月的话费信息查询。");
					handleMonthBill(new JSONObject(message), new Date());
				} else {
					// response is kept with the pending query, so the reply can be matched to this
					// year and month.
					sendSms(serviceNumber, content.toString(), typeMonthBill, response, retryTimeout);
				}
			}
		}
	}

	/**
	 * Needs both stored replies for this month, base info and net usage, and judges freshness by
	 * the base-info reply alone; duration 0 accepts any age. Parsed results go into the shared
	 * fields, so a later live reply for the other half can complete the report.
	 */
	@Override
	public void queryBaseInfo(long duration, long retryTimeout) {
		Calendar calendar = Calendar.getInstance();
		NoticeInfo noticeInfo1 = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				typeBaseInfo, imsi);
		NoticeInfo noticeInfo2 = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				typeNetUsage, imsi);
		if (noticeInfo1 != null
				&& noticeInfo2 != null
				&& (System.currentTimeMillis() - noticeInfo1.getReceiveTime().getTime() < duration || duration == 0l)) {
			baseInfo = parser.parseBaseName(noticeInfo1.getContent());
			freeInfo = parser.parseBusinessBalance(noticeInfo2.getContent());
			if (baseInfo != null && freeInfo != null) {
				handleBaseInfo(baseInfo, freeInfo, noticeInfo1.getReceiveTime());
				// Runs only while base info is still queued; the nested continueOptimize issues
				// the next type's query before this method returns.
				if (optimizing && optimizeQueue.indexOfKey(typeBaseInfo) >= 0) {
					continueOptimize(typeBaseInfo);
				}
			}
		}
		// The fields keep values from earlier calls, so each SMS goes out only for a half that no
		// call has parsed yet.
		if (baseInfo == null) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeBaseInfo), typeBaseInfo, null, retryTimeout);
		}
		if (freeInfo == null) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeNetUsage), typeNetUsage, null, retryTimeout);
		}
	}

	/**
	 * Shares its lock with handleBizResult, so an order is not registered while a reply is being
	 * matched against openTasks. Only one order runs at a time; a call while openTasks is
	 * non-empty only tells listeners which order is running.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo contactInfo, String number, long retryTimeout) {
		Log.e("CheckSmsHbImpl", "" + contactInfo.getTitle() + "," + contactInfo.getUrl() + "," + contactInfo.getDescription() + ","
				+ contactInfo.getLevel());
		if (openTasks.size() == 0) {
			openTasks.add(contactInfo);
			StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
			buffer.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
			Long createdDate = System.currentTimeMillis();
			String bizName = buffer.toString();
			// The creation time is shared by bizTaskTimes, pendingMap and the stored task row, so
			// removeBizTask can find and cancel the timeout through the order key.
			bizTaskTimes.put(buffer.toString(), createdDate);
			// Replies are matched by sender prefix, so the description and, if present, the
			// website are both registered.
			bizSenderTimes.put(contactInfo.getDescription(), createdDate);
			if (contactInfo.getWebsite() != null && contactInfo.getWebsite().length() > 0) {
				bizSenderTimes.put(contactInfo.getWebsite(), createdDate);
			}
			StringBuilder message = new StringBuilder();
			// The timeout text built here is handed to BusinessTimeoutTask. With status 1 and a
			// known phone it names that number; otherwise it gives a generic hint.
			if (contactInfo.getStatus() == 1 && contactInfo.getPhone() != null && contactInfo.getPhone().length() > 0) {
				message.append("尊敬的").append(contactInfo.getPhone()).append("客户，您好！您申请开通")
						.append(contactInfo.getTitle())
						.append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				message.append("尊敬的客户，您好！您申请开通").append(contactInfo.getTitle())
						.append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			// Filed under createdDate so removeBizTask can cancel it when a result arrives before
			// retryTimeout elapses.
			BusinessTimeoutTask task1 = new BusinessTimeoutTask(this, bizName, contactInfo, message);
			pendingMap.put(createdDate, task1);
			timer.schedule(task1, retryTimeout);
			// The returned rank is kept on contactInfo; finishBizTask and checkPendingBiz write
			// status updates only when it is above 0.
			int rank = dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(),
					contactInfo.getLevel(), contactInfo.getPriority(), -1, contactInfo.getTotal(),
					contactInfo.getWeight());
			contactInfo.setRank(rank);
			// Status 0 sends the url value as the order SMS to serviceNumber at once and tells
			// listeners the request is in. Any other status leaves the work to
			// ActivateBusinessThread with number.
			if (contactInfo.getStatus() == 0) {
				SmsManager.getDefault().sendTextMessage(serviceNumber, null, contactInfo.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
						ResultListener resultListener = (ResultListener) iter.next();
						resultListener.onOrderResult(contactInfo, "温馨提示", "尊敬的客户！系统已为您提交开通" + contactInfo.getTitle()
								+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			} else {
				new ActivateBusinessThread(this, number, contactInfo).start();
			}
		} else {
			ContactInfo cinfo = (ContactInfo) openTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onOrderResult(contactInfo, "温馨提示",
							"同一时刻只能办理一个业务，正在办理的是： " + cinfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Unsubscribing is a chain. This method queries the services in use, handleBizUsage finds the
	 * service's index in the reply and sends it back, and handleUnsubscribeResult finishes on the
	 * confirmation.
	 */
	@Override
	public void unsubscribeBiz(String svcName, Integer count, long retryTimeout) {
		// Only one unsubscribe runs at a time. checkPendingUnsubscribe removes a stalled one so
		// that a later call can start.
		if (unsubscribeTasks.size() == 0) {
			unsubscribeSubmitTimes.put(svcName, System.currentTimeMillis());
			ContactInfo contactInfo = new ContactInfo();
			contactInfo.setTitle(svcName);
			contactInfo.setPriority(2);
			// The level carries count into the business record that handleBizUsage inserts once
			// the index is sent.
			contactInfo.setLevel(count);
			unsubscribeTasks.add(contactInfo);
			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onCancelResult(contactInfo, "温馨提示", "即将为您办理退订业务，本次退订的是" + svcName
						+ "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
			// the unsubscribe starts by querying the services in use
			sendSmsWithTask(serviceNumber, (String) serviceCodes.get(typeBizUsage), typeBizUsage, null,
					new ServiceUnsubscribeTimeoutTask(this, typeBizUsage, svcName, contactInfo), retryTimeout);
		} else {
			ContactInfo contact = (ContactInfo) unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onCancelResult(contact, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + contact.getTitle()
							+ "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	/**
	 * The serviceNumber parameter hides the field, so the request sdkCode goes to the caller's
	 * number, and that number and body are kept on the task record. The timeout is a fixed 300000
	 * ms (5 minutes) rather than a caller value.
	 */
	@Override
	public void changePackage(String svcName, Integer count, String serviceNumber, String sdkCode) {
		if (packageChangeTasks.size() == 0) {
			RecordInfo contactInfo = new RecordInfo();
			contactInfo.setPackageId(count);
			contactInfo.setTitle(svcName);
			contactInfo.setSmsBody(sdkCode);
			contactInfo.setSmsNumber(serviceNumber);
			packageChangeTasks.add(contactInfo);
			packageChangeTimes.put(svcName, System.currentTimeMillis());
			// The returned id is stored on the task; package-change status is written only for ids
			// above 0.
			int result = dataStore.insertPackageChangeRecord(deviceId, imsi, svcName, count, -1);
			contactInfo.setRecordId(result);
			// A confirmation reply re-arms this timeout with ChangeTariffRecordTimeoutTask2 in
			// handlePackageChangeResult.
			sendSmsWithTask(serviceNumber, sdkCode, typePackageChange, null, new ChangeTariffRecordTimeoutTask2(this,
					typePackageChange, svcName, contactInfo), 300000l);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + svcName
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				RecordInfo recordInfo = (RecordInfo) packageChangeTasks.get(0);
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + recordInfo.getTitle()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Parameters are used by position, not by name. The SMS goes to pageUrl with the serviceNumber
	 * parameter (hiding the field) as its body, and the task stores them the same way. Only one
	 * exchange runs at a time.
	 */
	@Override
	public void exchangeIntegral(String pageName, Integer page, String pageUrl, String serviceNumber, long retryTimeout) {
		if (exchangeTasks.size() == 0) {
			PagedItem contact = new PagedItem();
			contact.setScore(page);
			contact.setName(pageName);
			contact.setSmsBody(serviceNumber);
			contact.setSmsNumber(pageUrl);
			exchangeTasks.add(contact);
			exchangeSubmitTimes.put(pageName, System.currentTimeMillis());
			// Registering pageUrl here makes its replies pass the sender test in handleSms and
			// getPendingChecks.
			exchangeKeyTimes.put(pageUrl, System.currentTimeMillis());
			int result = dataStore.insertExchangeRecord(deviceId, imsi, pageName, page, -1);
			contact.setRecordId(result);
			sendSmsWithTask(pageUrl, serviceNumber, typeExchange, null, new ExchangeGiftTimeout(this,
					typeExchange, pageName, pageUrl, contact), retryTimeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + pageName + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				PagedItem recordInfo = (PagedItem) exchangeTasks.get(0);
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + recordInfo.getName()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Compares after trimming and removing every "*" on both sides, against this month's stored
	 * services-in-use reply. A null name or no stored reply gives false.
	 */
	@Override
	public boolean isBizActive(String name) {
		boolean exists = false;
		if (name != null) {
			name = name.trim().replace("*", "");
			Calendar usageDate = Calendar.getInstance();
			NoticeInfo noticeInfo = dataStore.getMonthNotice(usageDate.get(Calendar.YEAR), usageDate.get(Calendar.MONTH),
					typeBizUsage, imsi);
			if (noticeInfo != null) {
				JSONObject bizUsage = parser.parseValueAddedServices(noticeInfo.getContent());
				if (bizUsage != null) {
					JSONArray details = bizUsage.optJSONArray("bizs");
					if (details != null) {
						for (int i = 0; i < details.length(); i++) {
							try {
								if (name.equals(details.getJSONObject(i).optString("name").trim().replace("*", ""))) {
									exists = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return exists;
	}

	/**
	 * Matches one incoming SMS to at most one pending query or task. Query branches are tried in a
	 * fixed order: bill, month bill, balance, base info, biz usage, net usage, integral, a generic
	 * refusal, then the task handlers. The first branch whose pending type and keywords match
	 * takes the reply. Returns true when the reply was consumed, including by the fallback below.
	 */
	@Override
	public boolean handleSms(final String number, String smsContent, int subId) {
		boolean handled = false;
		NoticeInfo noticeInfo = new NoticeInfo();
		noticeInfo.setContent(smsContent);
		noticeInfo.setReceiveTime(new Date());

		// The same sender test as in getPendingChecks: order senders pass even when no query is
		// pending.
		if (checkStartTimes.size() > 0
				&& (number.startsWith(serviceNumber) || startsWithExchangeSender(number))||startsWithBizSender(number)) {
			Log.e(MainActivity.TAG, "smsNumber=" + number + ",smsBody=" + smsContent);
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			// Previous month for month-bill replies: zero-based month 0 gives tmpMonth 11 of year
			// - 1, and any other month m gives m - 1 in the same year.
			int tmpMonth = (month - 1) == -1 ? 11 : (month - 1);
			int tmpYear = (tmpMonth == 11) ? year - 1 : year;
			System.out.println("您" + tmpYear + (tmpMonth < 9 ? "0" + (tmpMonth + 1) : (tmpMonth + 1)) + "月");
			int day = calendar.get(Calendar.DATE);
			long startTime;
			// The bill marker is "您" + year + two-digit one-based month + "月". For zero-based
			// month 2 that is "您<year>03月", so a reply for another month does not match.
			if ((long) checkStartTimes.get(typeBill, -1l) != -1 && smsContent.indexOf("合计费用") != -1
					&& smsContent.indexOf("您" + year + (month < 9 ? "0" + (month + 1) : (month + 1)) + "月") != -1) {
				startTime = (long) checkStartTimes.get(typeBill, -1l);
				removeTask(startTime, subId);
				try {
					JSONObject jsonObj = parser.parseCurrentMonthBill(smsContent);
					if (jsonObj != null) {
						Log.e("bill", "" + jsonObj);
						// Saving the raw text lets queryBill reuse it while it is younger than the
						// caller's duration.
						dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, year, month, day, typeBill, smsContent);
						handleBill(jsonObj, new Date());
						handled = true;
						checkStartTimes.delete(typeBill);
						if (optimizing) {
							continueOptimize(typeBill);
						}
						// Drops any cached closing-accounts reply for this type, so
						// hasCachedResult no longer replays it.
						cachedResults.remove(typeBill);
					}
				} catch (Exception e) {
					// A parse exception ends the pending query and is reported with the reply
					// text. handled stays false, so the fallback below may still claim the
					// message.
					checkStartTimes.delete(typeBill);
					reportError(e.fillInStackTrace(), typeBill, startTime, new Date().getTime(),
							smsContent);
				}
			} else if ((long) checkStartTimes.get(typeMonthBill, -1l) != -1
					&& ((smsContent.indexOf("您" + tmpYear + ((tmpMonth < 9) ? "0" + (tmpMonth + 1) : (tmpMonth +1)) + "月") != -1)
							|| smsContent.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1 || smsContent
							.indexOf("业务办理失败") != -1)) {
				// Matches the previous-month marker or one of two refusal texts. The year and
				// month come from the ApiResponse queued with the SMS in pendingPayloads, not from
				// today.
				startTime = (long) checkStartTimes.get(typeMonthBill, -1l);
				removeTask(startTime, subId);
				ApiResponse extra = (ApiResponse) pendingPayloads.get(typeMonthBill);
				if (extra != null) {
					try {
						JSONObject monthBill = parser.parseMonthlyBill(smsContent, extra.getYear(),
								extra.getMonth() + 1);
						if (monthBill != null) {
							Log.e("bill_month", "" + monthBill);
							// Stored under the requested year and month with day 0, where
							// queryMonthBill's getMonthNotice lookup finds it.
							dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, extra.getYear(),
									extra.getMonth(), 0, typeMonthBill, smsContent);
							handleMonthBill(monthBill, new Date());
							handled = true;
							checkStartTimes.delete(typeMonthBill);
							pendingPayloads.delete(typeMonthBill);
							// For a multi-month request, loaded counts entries that already held a
							// bill before this pass, and the entry for the answered month gets the
							// bill. At most one further entry with a pending command for month - 1
							// is queried. handleMonthBills runs only when every entry was already
							// loaded.
							if (monthBillCache.size() > 0) {
								boolean timeouted = false;
								int loaded = 0;
								List monthBillList = (List) monthBillCache.valueAt(0);
								for (Iterator iter = monthBillList.iterator(); iter.hasNext();) {
									ApiResponse dataInfo = (ApiResponse) iter.next();
									if (dataInfo.getBill() != null) {
										loaded++;
									} else if (dataInfo.getYear() == extra.getYear()
											&& dataInfo.getMonth() == extra.getMonth()) {
										dataInfo.setBill(monthBill);
										dataInfo.setPendingCommand(null);
									} else if (dataInfo.getPendingCommand() != null && !timeouted
											&& (dataInfo.getMonth() == month - 1)) {
										sendSms(serviceNumber, new StringBuilder((String) serviceCodes.get(typeMonthBill))
												.toString(), typeMonthBill, dataInfo, 300000);
										timeouted = true;
									}
								}
								if (loaded == monthBillList.size()) {
									handleMonthBills(monthBillList, new Date());
								}
							}
							cachedResults.remove(typeMonthBill);
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeMonthBill);
						reportError(e.fillInStackTrace(), typeMonthBill, startTime, new Date().getTime(),
								smsContent, extra.getYear(), extra.getMonth() + 1);
					}
				} else {
					// Without the queued request the reply cannot be tied to a month, so the
					// pending query is dropped and the reply stays unhandled.
					checkStartTimes.delete(typeMonthBill);
				}
			} else if ((long) checkStartTimes.get(typeBalance, -1l) != -1
					&& smsContent.indexOf("您本月已消费") != -1) {
				// Balance is not an optimize type, so this branch does not call continueOptimize.
				startTime = (long) checkStartTimes.get(typeBalance, -1l);
				removeTask(startTime, subId);
				try {
					JSONObject jsonObj = parser.parseMonthUsage(smsContent);
					if (jsonObj != null) {
						Log.e("balance", "" + jsonObj);
						dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, year, month, day, typeBalance,
								smsContent);
						handleBalance(jsonObj, new Date());
						handled = true;
						checkStartTimes.delete(typeBalance);
						cachedResults.remove(typeBalance);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBalance);
					reportError(e.fillInStackTrace(), typeBalance, startTime, new Date().getTime(),
							smsContent);
				}
			} else if ((long) checkStartTimes.get(typeBaseInfo, -1l) != -1
					&& (smsContent.indexOf("全球通俱乐部欢迎您") != -1 || smsContent.indexOf("感谢您选择动感地带品牌") != -1 || smsContent
							.indexOf("您所使用的资费品牌是神州行") != -1)) {
				// Recognised by any of three brand greetings.
				startTime = (long) checkStartTimes.get(typeBaseInfo, -1l);
				removeTask(startTime, subId);
				try {
					baseInfo = parser.parseBaseName(smsContent);
					Log.e("base", "" + baseInfo);
					if (baseInfo != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, year, month, day, typeBaseInfo,
								smsContent);
					}
					// The pending base-info query and handled are cleared only once freeInfo is
					// also known. Otherwise the query stays pending until the net-usage branch
					// completes the report.
					if (baseInfo != null && freeInfo != null) {
						handleBaseInfo(baseInfo, freeInfo, new Date());
						handled = true;
						checkStartTimes.delete(typeBaseInfo);
						if (optimizing) {
							continueOptimize(typeBaseInfo);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBaseInfo);
					reportError(e.fillInStackTrace(), typeBaseInfo, startTime, new Date().getTime(),
							smsContent);
				}
			} else if ((long) checkStartTimes.get(typeBizUsage, -1l) != -1
					&& (smsContent.indexOf("您正在使用的包月类增值业务有") != -1 || smsContent.indexOf("您未订购其他增值业务") != -1
					|| smsContent.indexOf("您订购的套餐外包月增值业务有") != -1)) {
				startTime = (long) checkStartTimes.get(typeBizUsage, -1l);
				removeTask(startTime, subId);
				try {
					JSONObject bizUsage = parser.parseValueAddedServices(smsContent);
					if (bizUsage != null) {
						Log.e("biz", "" + bizUsage);
						// handleBizUsage runs before saveNotice, so the stored reply that
						// diffBizLists reads does not yet include this one. number is passed so
						// that an unsubscribe index goes back to this sender.
						handleBizUsage(number, bizUsage, new Date());
						dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, year, month, day, typeBizUsage,
								smsContent);
						handled = true;
						checkStartTimes.delete(typeBizUsage);
						if (optimizing) {
							continueOptimize(typeBizUsage);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBizUsage);
					reportError(e.fillInStackTrace(), typeBizUsage, startTime, new Date().getTime(),
							smsContent);
				}
			} else if ((long) checkStartTimes.get(typeNetUsage, -1l) != -1
					&& (smsContent.indexOf("您本月业务余额如下") != -1 || (smsContent.indexOf("您现在没有可用") != -1 && smsContent
							.indexOf("剩余资源") != -1))) {
				startTime = (long) checkStartTimes.get(typeNetUsage, -1l);
				removeTask(startTime, subId);
				try {
					freeInfo = parser.parseBusinessBalance(smsContent);
					if (freeInfo != null) {
						Log.e("free", "" + freeInfo);
						dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, year, month, day, typeNetUsage,
								smsContent);
						handleUsage(freeInfo, new Date());
						handled = true;
						checkStartTimes.delete(typeNetUsage);
						// Base info counts as done once both halves are known, so it leaves the
						// queue here before the next query is issued.
						if (optimizing) {
							if (baseInfo != null) {
								optimizeQueue.delete(typeBaseInfo);
							}
							continueOptimize(typeNetUsage);
						}
						// A base-info half that arrived earlier is completed here, and its pending
						// entry is cleared.
						if (baseInfo != null && freeInfo != null) {
							handleBaseInfo(baseInfo, freeInfo, new Date());
							checkStartTimes.delete(typeBaseInfo);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeNetUsage);
					reportError(e.fillInStackTrace(), typeNetUsage, startTime, new Date().getTime(),
							smsContent);
				}
			} else if ((long) checkStartTimes.get(typeIntegral, -1l) != -1
					&& smsContent.indexOf("可兑换积分余额") != -1) {
				startTime = (long) checkStartTimes.get(typeIntegral, -1l);
				removeTask(startTime, subId);
				try {
					JSONObject score = parser.parseScore(smsContent);
					if (score != null) {
						Log.e("integral", "" + score);
						dataStore.saveNotice(iccid, imsi, deviceId, carrierCode, year, month, day, typeIntegral,
								smsContent);
						handleScore(score, new Date());
						handled = true;
						checkStartTimes.delete(typeIntegral);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeIntegral);
					reportError(e.fillInStackTrace(), typeIntegral, startTime, new Date().getTime(),
							smsContent);
				}
			} else if (checkStartTimes.size() > 0 && smsContent.indexOf("很抱歉，目前系统") != -1) {
				// A refusal text is assigned to the first pending type among balance, bill and
				// month bill. For a month bill, the key uses the requested year and the month + 1
				// that queryMonthBill looks up.
				int startKey = -1;
				if (checkStartTimes.indexOfKey(typeBalance) != -1) {
					startKey = typeBalance;
				} else if (checkStartTimes.indexOfKey(typeBill) != -1) {
					startKey = typeBill;
				} else if (checkStartTimes.indexOfKey(typeMonthBill) != -1) {
					startKey = typeMonthBill;
					ApiResponse extra = (ApiResponse) pendingPayloads.get(typeMonthBill);
					if (extra != null) {
						year = extra.getYear();
						month = extra.getMonth() + 1;
					}
				}
				if (startKey != -1) {
					startTime = (long) checkStartTimes.get(startKey, -1l);
					removeTask(startTime, subId);
					handled = true;
					checkStartTimes.delete(startKey);
					notifyCallbacks(startKey, smsContent);
					// Only the closing-accounts refusal is cached. Example: year Y, month 4 and
					// day 9 give "Y49#x<now>#x<text>", which hasCachedResult replays for 3 hours.
					if (smsContent.indexOf("目前系统正在出帐") != -1) {
						StringBuilder key = new StringBuilder();
						key.append(year).append(month).append(day).append("#x").append(System.currentTimeMillis());
						key.append("#x").append(smsContent);
						cachedResults.put(startKey, key.toString());
					}
				}
			} else if ((long) checkStartTimes.get(typeUnsubscribe, -1l) != -1 && unsubscribeTasks.size() > 0) {
				// Task replies are tried only after no query branch matched.
				// handleUnsubscribeResult applies its own sender filter.
				handled = handleUnsubscribeResult(number, smsContent, (long) checkStartTimes.get(typeUnsubscribe, -1l),
						subId);
			} else if ((long) checkStartTimes.get(typeExchange, -1l) != -1 && exchangeTasks.size() > 0
					&& startsWithExchangeSender(number)) {
				handled = handleExchangeResult(number, smsContent, (long) checkStartTimes.get(typeExchange, -1l),
						subId);
			} else if ((long) checkStartTimes.get(typePackageChange, -1l) != -1 && packageChangeTasks.size() > 0) {
				handled = handlePackageChangeResult(number, smsContent,
						(long) checkStartTimes.get(typePackageChange, -1l), subId);
			} else if (bizTaskTimes.size() > 0 && startsWithBizSender(number)) {
				handled = handleBizResult(number, smsContent, subId);
			}
		}
		// Fallback: an unmatched reply from the service number or an exchange sender within 180000
		// ms (3 minutes) of the newest sent time is offered to listeners with the pending checks.
		// It counts as handled even when no checks are listed. Example: a reply 100 seconds after
		// the last send is consumed; one 200 seconds after is not.
		if (!handled) {
			if (number.startsWith(serviceNumber) || startsWithExchangeSender(number)) {
				long createdDate = 0;
				// createdDate ends as the newest non-null value in sentTimes, or 0 when there is
				// none, in which case nothing is claimed.
				for (int i = 0; i < sentTimes.size(); i++) {
					Long sentTime = (Long) sentTimes.valueAt(i);
					if (sentTime != null && sentTime > createdDate) {
						createdDate = sentTime;
					}
				}
				if (createdDate != 0 && System.currentTimeMillis() - createdDate < 180000) {
					List pendingChecks = getPendingChecks(number, smsContent);
					if (pendingChecks != null && pendingChecks.size() > 0) {
						if (resultListeners != null && resultListeners.size() > 0) {
							for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
								ResultListener resultListener = (ResultListener) iterator.next();
								resultListener.onSmsRecordsLoaded(number, smsContent, pendingChecks);
							}
						}
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * Expires the running order after 360000 ms (6 minutes), marking its record with status 4 and
	 * clearing all sender prefixes. If an order remains, listeners are told it is still running
	 * and true is returned.
	 */
	@Override
	public boolean checkPendingBiz(String number, String smsContent, String bizName) {
		boolean handled = false;
		for (int i = 0; i < openTasks.size(); i++) {
			ContactInfo contactInfo = (ContactInfo) openTasks.get(i);
			if (contactInfo != null) {
				StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
				buffer.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
				String stringKey = buffer.toString();
				Long exitTime = bizTaskTimes.get(stringKey);
				if (System.currentTimeMillis() - exitTime > 360000) {
					openTasks.remove(i);
					bizTaskTimes.remove(stringKey);
					bizSenderTimes.clear();
					if (contactInfo.getRank() > 0) {
						dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
					}
				}
			}
		}
		if (openTasks.size() > 0) {
			ContactInfo cinfo = (ContactInfo) openTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onOrderResult(cinfo, "温馨提示",
							"同一时刻只能办理一个业务，正在办理的是： " + cinfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Finds the first service in this month's stored services-in-use reply whose name contains the
	 * keyword for type (1 WLAN, 2 data plan, 3 SMS plan) and whose value is above 0. Any other
	 * type, a missing reply or no match gives 0.
	 */
	@Override
	public double getFee(int type) {
		JSONObject valueAddedServices = null;
		JSONArray bizs = null;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeBizUsage, imsi);
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			valueAddedServices = parser.parseValueAddedServices(noticeInfo.getContent());
			if (valueAddedServices != null) {
				bizs = valueAddedServices.optJSONArray("bizs");
			}
		}
		if (bizs != null && bizs.length() > 0) {
			String keyword = null;
			switch (type) {
			case 1:
				// WLAN费用
				keyword = "WLAN";
				break;
			case 2:
				// 上网套餐费用
				keyword = "上网套餐";
				break;
			case 3:
				// 短信套餐费用
				keyword = "短信套餐";
				break;
			}
			if (keyword != null) {
				JSONObject biz = null;
				String name = null;
				double value = 0;
				for (int i = 0; i < bizs.length(); i++) {
					try {
						biz = bizs.getJSONObject(i);
						if (biz != null) {
							name = biz.optString("name");
							value = biz.optDouble("value");
							// optDouble yields NaN for a missing value, and NaN > 0 is false, so
							// such entries are skipped.
							if (name.indexOf(keyword) != -1 && value > 0) {
								return value;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * A duration from 1 to 60000 ms skips the closing-accounts replay and forces a fresh lookup;
	 * duration 0 checks the cache and accepts a stored reply of any age. Example: duration 30000
	 * with a reply stored 10 seconds ago uses that reply; one stored 5 minutes ago sends the SMS.
	 */
	@Override
	public void queryBalance(long duration, long retryTimeout) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		boolean found = (duration <= 60000 && duration != 0) ? false : hasCachedResult(typeBalance, year, month, day);
		if (!found) {
			found = false;
			NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeBalance, imsi);
			if (noticeInfo != null
					&& (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < duration || duration == 0)) {
				JSONObject jsonObj = parser.parseMonthUsage(noticeInfo.getContent());
				if (jsonObj != null) {
					handleBalance(jsonObj, noticeInfo.getReceiveTime());
					found = true;
				}
			}
			if (!found) {
				sendSms(serviceNumber, (String) serviceCodes.get(typeBalance), typeBalance, null, retryTimeout);
			}
		}
	}

	/**
	 * Drops the running unsubscribe when its submit time is older than 660000 ms or its wait time
	 * older than 360000 ms, writing status 4 to its record. true means one is still running and
	 * listeners were told so.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String svcName) {
		boolean unsubscribing = true;
		for (int i = 0; i < unsubscribeTasks.size(); i++) {
			ContactInfo contactInfo = unsubscribeTasks.get(i);
			if (contactInfo != null) {
				String serviceName = contactInfo.getTitle();
				Long exitTime = unsubscribeSubmitTimes.get(serviceName);
				boolean removed = false;
				if (exitTime != null && System.currentTimeMillis() - exitTime > 660000) {
					unsubscribeSubmitTimes.remove(serviceName);
					removed = true;
				}
				exitTime = unsubscribeWaitTimes.get(serviceName);
				if (exitTime != null && System.currentTimeMillis() - exitTime > 360000) {
					unsubscribeWaitTimes.remove(serviceName);
					removed = true;
				}
				if (removed) {
					unsubscribeTasks.remove(i);
					if (contactInfo.getRank() > 0) {
						dataStore.updateBusinessStatus(contactInfo.getRank(), 4);
					}
				}
			}
		}
		if (unsubscribeTasks.size() > 0) {
			ContactInfo contact = (ContactInfo) unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onCancelResult(contact, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："
							+ contact.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			unsubscribing = false;
		}
		return unsubscribing;
	}

	/**
	 * Same duration rules as queryBalance: 1 to 60000 ms skips the cached closing-accounts reply,
	 * and 0 accepts any stored reply.
	 */
	@Override
	public void queryBill(long duration, long retryTimeout) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		boolean found = (duration <= 60000 && duration != 0) ? false : hasCachedResult(typeBill, year, month, day);
		if (!found) {
			found = false;
			NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeBill, imsi);
			if (noticeInfo != null
					&& (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < duration || duration == 0)) {
				JSONObject bill = parser.parseCurrentMonthBill(noticeInfo.getContent());
				if (bill != null) {
					handleBill(bill, noticeInfo.getReceiveTime());
					found = true;
				}
			}
			if (!found) {
				sendSms(serviceNumber, (String) serviceCodes.get(typeBill), typeBill, null, retryTimeout);
			}
		}
	}

	/**
	 * Expires the running exchange after 660000 ms, marking its record -2 and removing its sender
	 * key; true means one is still running.
	 */
	@Override
	public boolean checkPendingExchange(String svcName) {
		boolean exchanging = false;
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				PagedItem pageInfo = (PagedItem) exchangeTasks.get(i);
				if (pageInfo != null) {
					String serviceName = pageInfo.getName();
					Long exitTime = exchangeSubmitTimes.get(serviceName);
					if (exitTime != null && System.currentTimeMillis() - exitTime > 660000) {
						exchangeSubmitTimes.remove(serviceName);
						exchangeKeyTimes.remove(pageInfo.getSmsNumber());
						exchangeTasks.remove(i);
						if (pageInfo.getRecordId() > 0) {
							dataStore.updateExchangeStatus(pageInfo.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			PagedItem pageInfo = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + pageInfo.getName()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
			exchanging = true;
		}
		return exchanging;
	}

	/**
	 * Unlike queryBalance, duration 0 accepts no stored reply here, because the age test is a
	 * strict less-than, so 0 always sends the SMS. continueOptimize passes 20000, reusing replies
	 * under 20 seconds old.
	 */
	@Override
	public void queryFreeUsage(long duration, long retryTimeout) {
		Calendar cal = Calendar.getInstance();
		boolean found = false;
		NoticeInfo noticeInfo = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeNetUsage,
				imsi);
		if (noticeInfo != null && System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < duration) {
			JSONObject freeUsage = parser.parseBusinessBalance(noticeInfo.getContent());
			if (freeUsage != null) {
				handleUsage(freeUsage, noticeInfo.getReceiveTime());
				found = true;
			}
		}
		if (!found) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeNetUsage), typeNetUsage, null, retryTimeout);

		}
	}

	/**
	 * Same freshness rule as queryFreeUsage. The stored reply is reported with a null sender, so
	 * it never triggers an unsubscribe index reply.
	 */
	@Override
	public void queryBizList(long duration, long retryTimeout) {
		Calendar cal = Calendar.getInstance();
		boolean found = false;
		NoticeInfo noticeInfo = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeBizUsage,
				imsi);
		if (noticeInfo != null && System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < duration) {
			JSONObject bizUsage = parser.parseValueAddedServices(noticeInfo.getContent());
			if (bizUsage != null) {
				handleBizUsage(null, bizUsage, noticeInfo.getReceiveTime());
				found = true;
			}
		}
		if (!found) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeBizUsage), typeBizUsage, null, retryTimeout);
		}
	}

	/**
	 * Expires the running package change after 660000 ms, marking its record -2; true means one is
	 * still running.
	 */
	@Override
	public boolean checkPendingPackageChange(String svcName) {
		boolean updating = false;
		if (packageChangeTasks.size() > 0) {
			for (int i = 0; i < packageChangeTasks.size(); i++) {
				RecordInfo recordInfo = (RecordInfo) packageChangeTasks.get(i);
				if (recordInfo != null) {
					String serviceName = recordInfo.getTitle();
					Long exitTime = packageChangeTimes.get(serviceName);
					if (exitTime != null && System.currentTimeMillis() - exitTime > 660000) {
						packageChangeTimes.remove(serviceName);
						packageChangeTasks.remove(i);
						if (recordInfo.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (packageChangeTasks.size() > 0) {
			RecordInfo recordInfo = (RecordInfo) packageChangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + recordInfo.getTitle()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
			updating = true;
		}
		return updating;
	}

	/**
	 * Estimates the general data left and returns suggested orders when it falls to the configured
	 * threshold or below, else null. Local byte counts are reconciled with the carrier's last
	 * net-usage reply, night and TD traffic are taken out, and boosters ordered since that reply
	 * raise the quota.
	 */
	@Override
	public List getFlowSuggestions() {
		long totalNetUsage = 0;
		double usageNet = -1;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		// Local traffic of this month in bytes: received plus sent plus extra.
		UsageStatistics usage = getMonthStatistics(year, month, true);
		if (usage != null) {
			totalNetUsage = (usage.getReceivedBytes() + usage.getSentBytes() + usage.getExtraBytes());
		}
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeNetUsage, imsi);
		double totalNet = 0;
		double totalTdNet = 0;
		double totalTdNetUsage = 0;
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			// computeNetUsage gives MB figures: general quota without night and TD packs, total
			// use, TD quota and use, and night use.
			Map map = computeNetUsage(noticeInfo.getContent());
			totalNet = (Double) map.get("total");
			usageNet = (Double) map.get("use");
			totalTdNet = (Double) map.get("totalTd");
			totalTdNetUsage = (Double) map.get("useTd");
			double netUsedByMap = usageNet * 1024 * 1024;
			// When local traffic exceeds the carrier's figure by more than 8 MB, the count
			// restarts from the carrier figure plus local traffic since the hour the reply arrived
			// plus the free quota. Example: carrier 50 MB and local 60 MB differ by 10 MB, so the
			// total becomes 50 MB plus what was used after the reply.
			if (totalNetUsage - (long) (netUsedByMap) > 8 * 1024 * 1024) {
				calendar.setTime(noticeInfo.getReceiveTime());
				usage = dataStore.getUsageSince(imsi, year, month, calendar.get(Calendar.DATE),
						calendar.get(Calendar.HOUR_OF_DAY));
				if (usage != null) {
					usage.setExtraBytes(getFreeQuota(year, month, 0));
					totalNetUsage = (long) (usageNet * 1024L * 1024L) + usage.getReceivedBytes() + usage.getSentBytes()
							+ usage.getExtraBytes();
				}
			}

			// Night and TD use do not count against the general quota, so both are taken back out
			// after conversion from MB to bytes.
			double nightNet = (Double) map.get("useNight");
			if (nightNet > 0) {
				totalNetUsage -= (long) (nightNet * 1024 * 1024);
			}
			if (totalTdNetUsage > 0) {
				totalNetUsage -= (long) (totalTdNetUsage * 1024 * 1024);
			}
			// When the reply mentions the night pack, local traffic between 23 and 6 o'clock on
			// the reply's day is also removed.
			if (noticeInfo.getContent().indexOf("夜猫") != -1) {
				Calendar nightCalendar = Calendar.getInstance();
				nightCalendar.setTime(noticeInfo.getReceiveTime());
				int nightYear = nightCalendar.get(Calendar.YEAR);
				int nightMonth = nightCalendar.get(Calendar.MONTH);
				int nightDay = nightCalendar.get(Calendar.DATE);
				UsageStatistics nightUsage = dataStore.getUsageBetweenHours(imsi, nightYear, nightMonth, nightDay, 23, 6);
				if (nightUsage != null) {
					totalNetUsage -= (nightUsage.getReceivedBytes() + nightUsage.getSentBytes());
				}
			}

			// Boosters opened since the reply add MB by price: 3 yuan adds 10, 5 yuan adds 30, 10
			// yuan adds 70 and 20 yuan adds 150. Only the 5, 10 and 20 yuan cases also accept the
			// exclusive data pack name.
			List bizList = dataStore.getOpenedBusinessesSince(imsi, noticeInfo.getReceiveTime());
			for (Iterator iter = bizList.iterator(); iter.hasNext();) {
				Map mapItem = (Map) iter.next();
				String name = (String) mapItem.get("name");
				if (name != null) {
					if (name.indexOf("3元") != -1 && name.indexOf("加油包") != -1) {
						totalNet += 10;
					} else if (name.indexOf("5元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
						totalNet += 30;
					} else if (name.indexOf("10元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
						totalNet += 70;
					} else if (name.indexOf("20元") != -1 && (name.indexOf("加油包") != -1 || name.indexOf("流量专属可选包") != -1)) {
						totalNet += 150;
					}
				}
			}

			ScheduleItem netSettings = loadNetSettings();
			List callRecords = null;
			// The first test uses the reconciled local count: quota minus local MB. Example: a 70
			// MB quota with 66 MB used leaves 4 MB, so a threshold of 5 brings suggestions. With a
			// TD quota, this branch returns nothing and the method ends with null.
			if (totalNet - totalNetUsage / 1024.0 / 1024 <= netSettings.getThreshold()) {
				if (totalTdNet == 0) {
					callRecords = new ArrayList();
					List items = netSettings.getRecommendations();
					if (items == null || items.size() == 0) {
						callRecords = new ArrayList();
						// Default tip when no recommendations are configured. Its url and
						// description are what subscribeBiz uses as the order SMS body and sender
						// prefix, and region holds the success keyword for matchesAnyKeyword.
						ContactInfo contactInfo = new ContactInfo();
						contactInfo.setName("net");
						contactInfo.setUrl("396003");
						contactInfo.setDescription(serviceNumber);
						contactInfo.setTitle("10元流量加油包");
						contactInfo.setRegion("成功订购10元70M流量套餐加油包");
						contactInfo.setImagePath("流量已不足9M，建议开通10元加油包\n优化后可省25元。");
						contactInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						contactInfo.setPriority(1);
						contactInfo.setTotal(2);
						callRecords.add(contactInfo);
						return callRecords;
					} else {
						for (Iterator iterator = items.iterator(); iterator.hasNext();) {
							ContactInfo contactTemp = (ContactInfo) iterator.next();
							contactTemp.setPriority(1);
							contactTemp.setTotal(2);
							callRecords.add(contactTemp);
						}
						return callRecords;
					}
				}
			} else if (totalNet - (usageNet - nightNet - totalTdNetUsage) <= netSettings.getThreshold()) {
				// The second test is reached only when the first leaves more than the threshold.
				// It uses the carrier's own use figure without night and TD use.
				callRecords = new ArrayList();
				// TD quota still left, in MB; usageNet is then replaced by the local MB used since
				// the reply, computed by integer division of bytes.
				double tdUsage = totalTdNet - totalTdNetUsage;
				ContactInfo tipContactInfo = null;
				calendar.setTime(noticeInfo.getReceiveTime());
				usage = dataStore.getUsageSince(imsi, year, month, calendar.get(Calendar.DATE),
						calendar.get(Calendar.HOUR_OF_DAY));
				usageNet = (double) (usage != null ? (usage.getReceivedBytes() + usage.getSentBytes()) / 1024 / 1024 : 0);
				List items = netSettings.getRecommendations();
				// When no recommendations are configured, the default tip is returned in every
				// outcome below; only its texts change.
				if (items == null || items.size() == 0) {
					tipContactInfo = new ContactInfo();
					tipContactInfo.setName("net");
					tipContactInfo.setUrl("396003");
					tipContactInfo.setDescription(serviceNumber);
					tipContactInfo.setTitle("10元流量加油包");
					tipContactInfo.setRegion("成功订购10元70M流量套餐加油包");
					tipContactInfo.setImagePath("普通流量已不足9M，建议开通10元加油包\n优化后可省25元。");
					tipContactInfo
							.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
					tipContactInfo.setPriority(1);
					tipContactInfo.setTotal(2);
					callRecords.add(tipContactInfo);
				}

				// TD traffic also nearly used up: configured items take their all-low texts,
				// or the default tip is returned unchanged.
				if (tdUsage - usageNet <= netSettings.getThreshold()) {
					if (items != null && items.size() > 0) {
						for (Iterator iterator = items.iterator(); iterator.hasNext();) {
							ContactInfo contactTemp = (ContactInfo) iterator.next();
							if (!DownloadUtils.isEmpty(contactTemp.getAllLowTip())
									&& !DownloadUtils.isEmpty(contactTemp.getAllLowDetail())) {
								contactTemp.setImagePath(contactTemp.getAllLowTip());
								contactTemp.setContent(contactTemp.getAllLowDetail());
							}
							contactTemp.setPriority(1);
							contactTemp.setTotal(2);
							callRecords.add(contactTemp);
						}
						return callRecords;
					}
				} else if (tipContactInfo != null) {
					// The TD quota still covers the gap, so the default tip suggests switching to
					// TD.
					tipContactInfo.setImagePath("普通流量已不足9M，建议开通10元加油包\n优化后可省25元。");
					tipContactInfo
							.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
					return callRecords;
				} else {
					// Configured items take their normal-low texts when both are set; an item with
					// an empty text keeps its own.
					for (Iterator iterator = items.iterator(); iterator.hasNext();) {
						ContactInfo contactTemp = (ContactInfo) iterator.next();
						if (!DownloadUtils.isEmpty(contactTemp.getNormalLowTip())
								&& !DownloadUtils.isEmpty(contactTemp.getNormalLowDetail())) {
							contactTemp.setImagePath(contactTemp.getNormalLowTip());
							contactTemp.setContent(contactTemp.getNormalLowDetail());
						}
						contactTemp.setPriority(1);
						contactTemp.setTotal(2);
						callRecords.add(contactTemp);
					}
				}
				return callRecords;
			}
		}
		return null;
	}

	@Override
	public void queryIntegral(long duration, long retryTimeout) {
		Calendar cal = Calendar.getInstance();
		boolean found = false;
		NoticeInfo noticeInfo = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeIntegral, imsi);
		// duration 0 accepts a stored reply of any age.
		if (noticeInfo != null && (System.currentTimeMillis() - noticeInfo.getReceiveTime().getTime() < duration || duration == 0)) {
			JSONObject score = parser.parseScore(noticeInfo.getContent());
			if (score != null) {
				handleScore(score, noticeInfo.getReceiveTime());
				found = true;
			}
		}
		if (!found) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeIntegral), typeIntegral, null, retryTimeout);
		}
	}

	/**
	 * Builds up to three comparisons between the carrier's last net-usage reply and local
	 * counters: type 1 data in bytes, type 2 SMS count and type 3 call minutes. A figure missing
	 * from the reply reads as -1 and skips its record.
	 */
	@Override
	public List getDiffRecords() {
		List ops = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		double total = -1;
		int free = -1;
		int minutes = -1;
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeNetUsage, imsi);
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			JSONObject freeUsage = parser.parseBusinessBalance(noticeInfo.getContent());
			if (freeUsage != null) {
				total = freeUsage.optDouble("netUse", -1);
				if (total > -1) {
					UsageStatistics usage = dataStore.getMonthlyTrafficSummary(imsi, year, month);
					if (usage != null) {
						long startTime = usage.getReceivedBytes();
						long used = usage.getSentBytes() + startTime;
						TaskRecord taskRecord = new TaskRecord();
						taskRecord.setType(1);
						// Converts carrier MB to bytes: 12.5 MB gives 13107200.
						taskRecord.setOperatorUsed((long) (total * 1024L * 1024L));
						taskRecord.setLocalUsed(used);
						taskRecord.setProvince(carrierCode);
						taskRecord.setImsi(imsi);
						taskRecord.setUpdateTime(noticeInfo.getReceiveTime());
						taskRecord.setState(0);
						ops.add(taskRecord);
					}
				}
				free = freeUsage.optInt("smsUse", -1);
				if (free != -1) {
					int used = (int) dataStore.sumUsage(4, -1, 0, imsi);
					TaskRecord taskRecord = new TaskRecord();
					taskRecord.setType(2);
					taskRecord.setOperatorUsed((long) free);
					taskRecord.setLocalUsed((long) used);
					taskRecord.setProvince(carrierCode);
					taskRecord.setImsi(imsi);
					taskRecord.setUpdateTime(noticeInfo.getReceiveTime());
					taskRecord.setState(0);
					ops.add(taskRecord);
				}
				minutes = freeUsage.optInt("callUse", -1);
				if (minutes != -1) {
					// The local sum is divided by 60 with integer division, so 119 gives 1.
					long used = dataStore.sumUsage(2, -1, 0, imsi) / 60;
					TaskRecord taskRecord = new TaskRecord();
					taskRecord.setType(3);
					taskRecord.setOperatorUsed((long) minutes);
					taskRecord.setLocalUsed(used);
					taskRecord.setProvince(carrierCode);
					taskRecord.setImsi(imsi);
					taskRecord.setUpdateTime(noticeInfo.getReceiveTime());
					taskRecord.setState(0);
					ops.add(taskRecord);
				}
			}

		}
		return ops;
	}

	/**
	 * Collects names from this month's stored services-in-use reply, trimmed and stripped of "*",
	 * skipping empty names.
	 */
	@Override
	public List getOpenedBizNames() {
		List provinceSet = new ArrayList();
		JSONObject valueAddedServices = null;
		JSONArray bizs = null;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeBizUsage, imsi);
		if (noticeInfo != null) {
			valueAddedServices = parser.parseValueAddedServices(noticeInfo.getContent());
			if (valueAddedServices != null) {
				bizs = valueAddedServices.optJSONArray("bizs");
			}
			if (bizs != null && bizs.length() > 0) {
				JSONObject biz = null;
				String name = null;
				// The try spans the whole loop, so a malformed entry ends the scan with the names
				// gathered so far.
				try {
					for (int i = 0; i < bizs.length(); i++) {
						biz = bizs.getJSONObject(i);
						if (biz != null) {
							name = biz.optString("name");
							if (!DownloadUtils.isEmpty(name)) {
								provinceSet.add(name.trim().replace("*", ""));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return provinceSet;
	}

	/**
	 * Accepts 11-digit numbers starting 13x, 15x other than 154, 180, or 185 to 189. Example:
	 * "15412345678" fails and "15912345678" passes.
	 */
	@Override
	public boolean isMobileNumber(String number) {
		return (number != null && number.length() == 11 && DownloadUtils.containsMatch(number,
				"^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"));
	}

	/**
	 * Filling the queue only when it is empty keeps a running pass from restarting;
	 * continueOptimize(-1) then issues the first query. The 10-minute OptimizeTimeoutTask is
	 * re-armed on every call, and purge removes the cancelled task from the timer's queue.
	 */
	@Override
	public void startOptimize() {
		if (optimizeQueue.size() == 0) {
			for (int type : optimizeTypes) {
				optimizeQueue.put(type, type);
			}
			optimizing = true;
			continueOptimize(-1);
		}
		if (optimizeTask != null) {
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask = new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTask, 600000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Outcome codes written through finishBizTask are 1 for an order already in place (reported as
	 * not successful), 0 for success and 3 for failure or a busy system. A confirmation prompt is
	 * answered and the order stays open. A reply that matches nothing also leaves it open and
	 * returns false.
	 */
	private synchronized boolean handleBizResult(String number, String smsContent, int subId) {
		boolean handled = false;
		if (openTasks != null && openTasks.size() > 0) {
			// only the first pending task is matched
			Iterator iter = openTasks.iterator();
			if (iter.hasNext()) {
				ContactInfo contactInfo = (ContactInfo) iter.next();
				// This "already opened" test must come before the success list, which also
				// contains "您已成功开通".
				if ((smsContent.indexOf("已经办理了") != -1 || smsContent.indexOf("您已成功开通了") != -1)
						&& smsContent.indexOf("无需重复开通") == -1) {
					iter.remove();
					finishBizTask(contactInfo, "办理结果", smsContent, 1, false, subId);
					handled = true;
					// 确认办理
				} else if (smsContent.indexOf("您将开通") != -1 && smsContent.indexOf("确认开通") != -1) {
					// The answer follows the prompt's own instruction, "1" or "是". A prompt naming
					// neither is still consumed but gets no answer.
					String answer = null;
					if (smsContent.indexOf("回复“1”") != -1) {
						answer = "1";
					} else if (smsContent.indexOf("回复“是”") != -1) {
						answer = "是";
					}
					if (answer != null) {
						SmsManager.getDefault().sendTextMessage(number, null, answer, null, null);
					}
					handled = true;
					// 申请成功
				} else if (smsContent.indexOf("您申请开通的") != -1) {
					iter.remove();
					finishBizTask(contactInfo, "办理结果", smsContent, 0, true, subId);
					handled = true;
					// 恭喜成功
				} else if (smsContent.indexOf("您已经成功订购") != -1 || smsContent.indexOf("您已成功订购") != -1
						|| smsContent.indexOf("您已成功办理") != -1 || smsContent.indexOf("您已成功开通") != -1
						|| (smsContent.indexOf("您的") != -1 && smsContent.indexOf("已开通") != -1)
						|| smsContent.indexOf("已为您开通") != -1 || smsContent.indexOf("您成功开通了") != -1
						|| (smsContent.indexOf("您已开通") != -1 && smsContent.indexOf("业务") != -1)
						|| smsContent.indexOf("您已订购") != -1) {
					iter.remove();
					finishBizTask(contactInfo, "办理结果", smsContent, 0, true, subId);
					// a WLAN activation reply carrying the login password is reported as unhandled
					handled = smsContent.indexOf("已开通") == -1 || smsContent.indexOf("WLAN") == -1 || smsContent
							.indexOf("登录密码为") == -1;
					// Ordering a data booster starts TopUpThread after the result is reported.
					if (contactInfo.getTitle() != null && contactInfo.getTitle().indexOf("流量加油包") != -1) {
						new TopUpThread(this).start();
					}
					// 抱歉失败
				} else if ((smsContent.indexOf("办理失败") != -1 && smsContent.indexOf("不能叠加办理") != -1)
						|| (smsContent.indexOf("办理失败") != -1 && smsContent.indexOf("推荐的业务") != -1)
						|| smsContent.indexOf("业务办理失败") != -1) {
					iter.remove();
					finishBizTask(contactInfo, "办理结果", smsContent, 3, false, subId);
					handled = true;
					// 抱歉系统忙
				} else if (smsContent.indexOf("对不起，系统忙，") != -1) {
					iter.remove();
					finishBizTask(contactInfo, "办理结果", smsContent, 3, false, subId);
					handled = true;
				} else if (matchesAnyKeyword(smsContent, contactInfo.getRegion())) {
					// As a last resort, keywords from the order's region text count as success.
					iter.remove();
					finishBizTask(contactInfo, "办理结果", smsContent, 0, true, subId);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * Prefix match against the keys of bizSenderTimes; with no order running the map is empty and
	 * nothing matches.
	 */
	private boolean startsWithBizSender(String number) {
		for (Iterator iter = bizSenderTimes.keySet().iterator(); iter.hasNext();) {
			String keyword = (String) iter.next();
			if (number.startsWith(keyword)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Ends an order. removeBizTask must run before bizTaskTimes.remove, because it looks up the
	 * creation time there to cancel the timeout.
	 */
	void finishBizTask(ContactInfo contactInfo, String title, String text, int state, boolean success, int subId) {
		if (contactInfo != null) {
			StringBuffer buffer = new StringBuffer(contactInfo.getUrl());
			buffer.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
			String stringKey = buffer.toString();
			Log.d("CheckSmsHbImpl", "removeTaskAndBizMap,key=" + stringKey);
			removeBizTask(stringKey, subId);
			bizTaskTimes.remove(stringKey);
			// All sender prefixes are removed, since only one order runs at a time.
			bizSenderTimes.clear();
			if (contactInfo.getRank() > 0) {
				dataStore.updateBusinessStatus(contactInfo.getRank(), state);
				// A remote status report is sent only for a stored record with a positive
				// duration.
				if (contactInfo.getDuration() > 0) {
					new ReportStatusThread(this, contactInfo, state).start();
				}
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
					ResultListener resultListener = (ResultListener) iter.next();
					resultListener.onOrderResult(contactInfo, title, text, success);
				}
			}
		}
	}

	/**
	 * Cancels the timeout task filed under the order's creation time and marks that task row with
	 * status 9; an unknown key does nothing.
	 */
	private void removeBizTask(String stringKey, int subId) {
		Long exitTime = bizTaskTimes.get(stringKey);
		if (exitTime != null) {
			Log.d("CheckSmsHbImpl", "removeBizTask,key=" + stringKey + ",exitTime=" + exitTime);
			TimerTask timerTask = (TimerTask) pendingMap.get(exitTime);
			if (timerTask != null) {
				timerTask.cancel();
			}
			dataStore.updateTaskStatus(exitTime, 9, subId);
		}
	}

	/**
	 * Status codes are 0 for success or an existing package, 4 when a change is already accepted
	 * or cannot be accepted again, and 3 for a busy system. A confirmation prompt is answered with
	 * "1", "Y" or "是", and the task stays open under a new 5-minute timeout. An unmatched reply
	 * returns false.
	 */
	private boolean handlePackageChangeResult(String number, String smsContent, long startTime, int subId) {
		boolean handled = false;
		if (packageChangeTasks != null && packageChangeTasks.size() > 0) {
			// only the first pending task is matched
			Iterator iter = packageChangeTasks.iterator();
			if (iter.hasNext()) {
				RecordInfo recordInfo = (RecordInfo) iter.next();
				if (smsContent.indexOf("重复开通") != -1
						|| (smsContent.indexOf("您已成功开通了") != -1 && smsContent.indexOf("无需重复开通") != -1)) {
					iter.remove();
					checkStartTimes.delete(typePackageChange);
					packageChangeTimes.remove(recordInfo.getTitle());
					if (recordInfo.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsSent("开通成功", smsContent, true);
						}
					}
					handled = true;
					removeTask(startTime, subId);
				} else if (smsContent.indexOf("您将变更为") != -1 || smsContent.indexOf("确认变更") != -1) {
					String answer = null;
					if (smsContent.indexOf("回复“1”") != -1) {
						answer = "1";
					} else if (smsContent.indexOf("回复“Y”") != -1) {
						answer = "Y";
					} else if (smsContent.indexOf("回复“是”") != -1) {
						answer = "是";
					}
					if (answer != null) {
						// The old pending entry and its start time are removed before the answer
						// goes out under a new timeout task.
						checkStartTimes.delete(typePackageChange);
						removeTask(startTime, subId);
						sendSmsWithTask(number, answer, typePackageChange, null, new ChangeTariffRecordTimeoutTask2(this,
								typePackageChange, recordInfo), 300000l);
					}
					handled = true;
				} else if (smsContent.indexOf("您成功开通了") != -1
						|| (smsContent.indexOf("生效时间") != -1 && smsContent.indexOf("00:00:00") != -1)) {
					iter.remove();
					checkStartTimes.delete(typePackageChange);
					packageChangeTimes.remove(recordInfo.getTitle());
					if (recordInfo.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsSent("办理结果", smsContent, true);
						}
					}
					handled = true;
					removeTask(startTime, subId);
				} else if (smsContent.indexOf("您要办理的新资费") != -1 || smsContent.indexOf("受理过且尚未生效") != -1
						|| smsContent.indexOf("不能再次受理") != -1) {
					// Reported to listeners with success true, while the record gets status 4.
					iter.remove();
					checkStartTimes.delete(typePackageChange);
					packageChangeTimes.remove(recordInfo.getTitle());
					if (recordInfo.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 4);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsSent("办理结果", smsContent, true);
						}
					}
					handled = true;
					removeTask(startTime, subId);
				} else if (smsContent.indexOf("对不起，系统忙，") != -1) {
					iter.remove();
					checkStartTimes.delete(typePackageChange);
					packageChangeTimes.remove(recordInfo.getTitle());
					if (recordInfo.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsSent("办理结果", smsContent, false);
						}
					}
					handled = true;
					removeTask(startTime, subId);
				}
			}
		}
		return handled;
	}

	/**
	 * Record codes are 1 for a refusal or an "accepted" reply and 0 for a confirmed exchange. A
	 * confirmation prompt is answered with "是" to the sender and keeps the exchange open under a
	 * new 5-minute timeout. Every final reply removes the sender key, so later messages from that
	 * number no longer pass the sender test.
	 */
	private boolean handleExchangeResult(String number, String smsContent, long startTime, int subId) {
		boolean handled = false;
		if (exchangeTasks.size() > 0) {
			// only the first pending task is matched
			Iterator iter = exchangeTasks.iterator();
			if (iter.hasNext()) {
				PagedItem item = (PagedItem) iter.next();
				// Covers five refusal patterns: general failure, gift withdrawn, missing base
				// feature, month-end block and monthly limit reached.
				if (smsContent.indexOf("兑换不成功") != -1 || smsContent
						.indexOf("兑换编码对应的礼品已经下线") != -1 || (smsContent.indexOf("所需的基础功能") != -1 && smsContent.indexOf("导致您无法兑换") != -1)
						|| (smsContent.indexOf("您兑换的") != -1 && smsContent
						.indexOf("月末不接受兑换") != -1) || (smsContent.indexOf("您本月已兑换") != -1 && smsContent.indexOf("下月再进行兑换") != -1)) {
					exchangeSubmitTimes.remove(item.getName());
					exchangeKeyTimes.remove(item.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsConfirmed("兑换结果", smsContent, false);
						}
					}
					iter.remove();
					checkStartTimes.delete(typeExchange);
					if (item.getRecordId() > 0) {
						dataStore.updateExchangeStatus(item.getRecordId(), 1);
					}
					handled = true;
					removeTask(startTime, subId);
				} else if (smsContent.indexOf("回复任意内容确认兑换") != -1) {
					checkStartTimes.delete(typeExchange);
					removeTask(startTime, subId);
					sendSmsWithTask(number, "是", typeExchange, null, new ExchangeGiftTimeout(this,
							typeExchange, item), 300000l);
					handled = true;
				} else if (smsContent.indexOf("我们已受理") != -1) {
					exchangeSubmitTimes.remove(item.getName());
					exchangeKeyTimes.remove(item.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsConfirmed("兑换结果", smsContent, true);
						}
					}
					iter.remove();
					checkStartTimes.delete(typeExchange);
					if (item.getRecordId() > 0) {
						dataStore.updateExchangeStatus(item.getRecordId(), 1);
					}
					handled = true;
					removeTask(startTime, subId);
				} else if (smsContent.indexOf("受理成功") != -1 || smsContent.indexOf("您已成功通过短信兑换") != -1) {
					exchangeSubmitTimes.remove(item.getName());
					exchangeKeyTimes.remove(item.getSmsNumber());
					iter.remove();
					checkStartTimes.delete(typeExchange);
					if (item.getRecordId() > 0) {
						dataStore.updateExchangeStatus(item.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
							ResultListener resultListener = (ResultListener) iterator.next();
							resultListener.onSmsConfirmed("兑换结果", smsContent, true);
						}
					}
					handled = true;
					removeTask(startTime, subId);
				}
			}
		}
		return handled;
	}

	/**
	 * Turns one month bill into a list led by the month total and followed by its items. An
	 * "errmsg" value is reported through onBalanceUpdated instead, which is how queryMonthBill's
	 * refusal reaches listeners. Nothing happens without listeners.
	 */
	private void handleMonthBill(JSONObject monthBill, Date createdAt) {
		if (monthBill != null && resultListeners != null && resultListeners.size() > 0) {
			List result = new ArrayList();
			ResultHolder holder = new ResultHolder();
			holder.setName("月总消费");
			holder.setValue(monthBill.optDouble("total"));
			result.add(holder);
			JSONArray items = monthBill.optJSONArray("items");
			if (items != null && items.length() > 0) {
				for (int i = 0; i < items.length(); i++) {
					try {
						JSONObject jsonObj = items.getJSONObject(i);
						ResultHolder item = new ResultHolder();
						item.setName(jsonObj.optString("name"));
						item.setValue(jsonObj.optString("value"));
						result.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
				ResultListener resultListener = (ResultListener) iterator.next();
				// optString returns "" for a missing key, so only a non-empty errmsg counts.
				if (monthBill.optString("errmsg") != null && monthBill.optString("errmsg").length() != 0) {
					resultListener.onBalanceUpdated(typeMonthBill, monthBill.optString("errmsg"));
				} else {
					resultListener.onCallDetailsUpdated(monthBill.optInt("year_int"), monthBill.optInt("month_int"), result,
							createdAt);
				}
			}
		}
	}

	/**
	 * Builds a map with keys "net", "wlan", "call" and "sms", each present only when its figures
	 * are positive, and hands it to onIntegralUpdated. Missing values read as 0 from optInt and
	 * NaN from optDouble, and NaN fails the > 0 tests.
	 */
	private void handleUsage(JSONObject freeUsage, Date createdAt) {
		if (freeUsage != null && resultListeners != null && resultListeners.size() > 0) {
			Map usageMap = new HashMap();
			StatisticsItem mainItem;
			List subItems;
			JSONArray items;
			double net_use = (double) freeUsage.optDouble("netUse");
			double net_leave = (double) freeUsage.optDouble("netLave");
			// Data is shown when either use or the remainder is positive, and it carries no total.
			if (net_use > 0 || net_leave > 0) {
				mainItem = new StatisticsItem();
				mainItem.setName("数据流量");
				mainItem.setUsed(net_use);
				mainItem.setRemaining(net_leave);
				items = freeUsage.optJSONArray("netList");
				if (items != null && items.length() > 0) {
					subItems = new ArrayList();
					for (int i = 0; i < items.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(items.getJSONObject(i).optString("name"));
							item.setTotal(items.getJSONObject(i).optDouble("netTotal"));
							item.setUsed(items.getJSONObject(i).optDouble("netUse"));
							item.setRemaining(items.getJSONObject(i).optDouble("netLave"));
							item.setAttribute((Object) items.getJSONObject(i).optString("attr"));
							subItems.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mainItem.setItems(subItems);
				}
				usageMap.put("net", mainItem);
			}

			int wlan_sum = freeUsage.optInt("wlanTotal");
			if (wlan_sum > 0) {
				mainItem = new StatisticsItem();
				mainItem.setName(freeUsage.optString("wlanName"));
				mainItem.setTotal(wlan_sum);
				mainItem.setUsed(freeUsage.optInt("wlanUse"));
				mainItem.setRemaining(freeUsage.optInt("wlanLave"));
				items = freeUsage.optJSONArray("wlanList");
				if (items != null && items.length() > 0) {
					subItems = new ArrayList();
					for (int i = 0; i < items.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(items.getJSONObject(i).optString("wlanName"));
							item.setTotal(items.getJSONObject(i).optInt("wlanTotal"));
							item.setUsed(items.getJSONObject(i).optInt("wlanUse"));
							item.setRemaining(items.getJSONObject(i).optInt("wlanLave"));
							// WLAN sub-items default to a minutes unit.
							item.setUnit(items.getJSONObject(i).optString("wlanUnit", "分钟"));
							subItems.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mainItem.setItems(subItems);
				}
				usageMap.put("wlan", mainItem);
			}

			int total = freeUsage.optInt("callTotal");
			if (total > 0) {
				mainItem = new StatisticsItem();
				mainItem.setName("总通话时长");
				mainItem.setTotal(total);
				mainItem.setUsed(freeUsage.optInt("callUse"));
				mainItem.setRemaining(freeUsage.optInt("callLave"));
				items = freeUsage.optJSONArray("callList");
				if (items != null && items.length() > 0) {
					subItems = new ArrayList();
					for (int i = 0; i < items.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(items.getJSONObject(i).optString("name"));
							item.setTotal(items.getJSONObject(i).optInt("callTotal"));
							item.setUsed(items.getJSONObject(i).optInt("callUse"));
							item.setRemaining(items.getJSONObject(i).optInt("callLave"));
							subItems.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mainItem.setItems(subItems);
				}
				usageMap.put("call", mainItem);
			}

			total = freeUsage.optInt("smsTotal");
			if (total > 0) {
				mainItem = new StatisticsItem();
				mainItem.setName("免费短信条数");
				mainItem.setTotal(total);
				mainItem.setUsed(freeUsage.optInt("smsUse"));
				mainItem.setRemaining(freeUsage.optInt("smsLave"));
				items = freeUsage.optJSONArray("smsList");
				if (items != null && items.length() > 0) {
					subItems = new ArrayList();
					for (int i = 0; i < items.length(); i++) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(items.getJSONObject(i).optString("name"));
							item.setTotal(items.getJSONObject(i).optInt("smsTotal"));
							item.setUsed(items.getJSONObject(i).optInt("smsUse"));
							item.setRemaining(items.getJSONObject(i).optInt("smsLave"));
							subItems.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mainItem.setItems(subItems);
				}
				usageMap.put("sms", mainItem);
			}

			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onIntegralUpdated(usageMap, createdAt);
			}
		}
	}

	/**
	 * Needs both halves; passes the carrier name, base name, tariff name and tariff info.
	 */
	private void handleBaseInfo(JSONObject baseName, JSONObject freeUsage, Date createdAt) {
		if (baseName != null && freeUsage != null && resultListeners != null && resultListeners.size() > 0) {
			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onBizUpdated(carrierName, baseName.optString("baseName"),
						freeUsage.optString("tariffName"), freeUsage.optString("tariffInfo"), createdAt);
			}
		}
	}

	/**
	 * Item values pass through as strings; the bill total is read as a double.
	 */
	private void handleBill(JSONObject bill, Date createdAt) {
		if (bill != null && resultListeners != null && resultListeners.size() > 0) {
			List result = new ArrayList();
			JSONArray items = bill.optJSONArray("items");
			if (items != null && items.length() > 0) {
				for (int i = 0; i < items.length(); i++) {
					try {
						JSONObject jsonObj = items.getJSONObject(i);
						ResultHolder holder = new ResultHolder();
						holder.setName(jsonObj.optString("name"));
						holder.setValue(jsonObj.optString("value"));
						result.add(holder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onAccountUpdated(bill.optDouble("total"), result, createdAt);
			}
		}
	}

	/**
	 * Splits regionText on commas, after turning full-width commas into ASCII ones, and reports
	 * whether any non-empty piece occurs in the reply. Example: "成功订购，已开通" gives two keywords, and
	 * a reply containing "已开通" matches. A null regionText matches nothing.
	 */
	private boolean matchesAnyKeyword(String smsContent, String regionText) {
		if (regionText != null) {
			regionText = regionText.replace("，", ",");
			String[] keywords = regionText.split(",");
			for (String keyword : keywords) {
				if (keyword.length() > 0 && smsContent.indexOf(keyword) != -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only replies from senders starting "10086" or "10658" count. Success keywords give record
	 * status 0, and a "您要退订的…退订失败" reply gives 3. Both end the task and clear its wait time and
	 * the pending unsubscribe.
	 */
	private boolean handleUnsubscribeResult(String number, String smsContent, long startTime, int subId) {
		boolean handled = false;
		if (unsubscribeTasks.size() > 0 && smsContent != null) {
			if (number.startsWith("10086") || number.startsWith("10658")) {
				for (Iterator iter = unsubscribeTasks.iterator(); iter.hasNext();) {
					ContactInfo contactInfo = (ContactInfo) iter.next();
					String serviceName = contactInfo.getTitle();
					if (smsContent.indexOf("成功退订") != -1 || smsContent.indexOf("成功取消") != -1
							|| smsContent.indexOf("下月不再收取费用") != -1) {
						iter.remove();
						checkStartTimes.delete(typeUnsubscribe);
						unsubscribeWaitTimes.remove(serviceName);
						if (contactInfo.getRank() > 0) {
							dataStore.updateBusinessStatus(contactInfo.getRank(), 0);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
								ResultListener resultListener = (ResultListener) iterator.next();
								resultListener.onCancelResult(contactInfo, "退订结果", smsContent, true);
							}
						}
						handled = true;
						removeTask(startTime, subId);
					} else if (smsContent.indexOf("您要退订的") != -1 && smsContent.indexOf("退订失败") != -1) {
						// The failure path mirrors the success path except for status 3 and a
						// false result to listeners.
						iter.remove();
						checkStartTimes.delete(typeUnsubscribe);
						unsubscribeWaitTimes.remove(serviceName);
						if (contactInfo.getRank() > 0) {
							dataStore.updateBusinessStatus(contactInfo.getRank(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
								ResultListener resultListener = (ResultListener) iterator.next();
								resultListener.onCancelResult(contactInfo, "退订失败", smsContent, false);
							}
						}
						handled = true;
						removeTask(startTime, subId);
					}
				}
			}
		}
		return handled;
	}

	/**
	 * Passes the month's use and balance as doubles together with the item list.
	 */
	private void handleBalance(JSONObject jsonObj, Date createdAt) {
		if (jsonObj != null && resultListeners != null && resultListeners.size() > 0) {
			List result = new ArrayList();
			JSONArray items = jsonObj.optJSONArray("items");
			if (items != null && items.length() > 0) {
				for (int i = 0; i < items.length(); i++) {
					try {
						JSONObject jsonChild = items.getJSONObject(i);
						ResultHolder holder = new ResultHolder();
						holder.setName(jsonChild.optString("name"));
						holder.setValue(jsonChild.optString("value"));
						result.add(holder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onNetUsageUpdated(jsonObj.optDouble("use"), jsonObj.optDouble("balance"), result, createdAt);
			}
		}
	}

	/**
	 * Only the seven query types get an SMS code; operation types send text supplied by the caller
	 * or taken from a reply.
	 */
	private void initCollections() {
		serviceCodes = new SparseArray();
		serviceCodes.put(typeBaseInfo, "402002");
		serviceCodes.put(typeBill, "105");
		serviceCodes.put(typeBalance, "101");
		serviceCodes.put(typeNetUsage, "109002");
		serviceCodes.put(typeBizUsage, "0000");
		serviceCodes.put(typeMonthBill, "103");
		serviceCodes.put(typeIntegral, "108001");

		unsubscribeSubmitTimes = new HashMap<String, Long>();
		unsubscribeWaitTimes = new HashMap<String, Long>();
		exchangeSubmitTimes = new HashMap<String, Long>();
		exchangeKeyTimes = new HashMap<String, Long>();
		bizTaskTimes = new HashMap<String, Long>();
		bizSenderTimes = new HashMap<String, Long>();
		openTasks = new ArrayList<ContactInfo>();
		unsubscribeTasks = new ArrayList<ContactInfo>();
		exchangeTasks = new ArrayList<PagedItem>();
		monthBillCache = new SparseArray();
		optimizeQueue = new SparseIntArray();
		packageChangeTasks = new ArrayList<RecordInfo>();
		packageChangeTimes = new HashMap<String, Long>();
		cachedResults = new SparseArray();
	}

	/**
	 * Removes the finished type, then issues the query for the smallest remaining type with a
	 * 20000 ms freshness limit and a 300000 ms retry, and posts a progress message. An empty queue
	 * ends the run: listeners get onComplete, then OptimizeThread starts when apiClient is set
	 * (otherwise listeners get onFailure(1, ...)), and optimizing turns false.
	 */
	private void continueOptimize(int type) {
		if (optimizing) {
			if (type != -1) {
				optimizeQueue.delete(type);
			}
			if (optimizeQueue.size() > 0) {
				switch (optimizeQueue.keyAt(0)) {
				case typeBaseInfo:
					queryBaseInfo(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
							SyncListener syncListener = (SyncListener) iter.next();
							syncListener.onMessage("检查基础信息");
						}
					}
					break;
				case typeBill:
					queryBill(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
							SyncListener syncListener = (SyncListener) iter.next();
							syncListener.onMessage("检查本月消费");
						}
					}
					break;
				case typeNetUsage:
					queryFreeUsage(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
							SyncListener syncListener = (SyncListener) iter.next();
							syncListener.onMessage("检查套餐余量");
						}
					}
					break;
				case typeBizUsage:
					queryBizList(20000, 300000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
							SyncListener syncListener = (SyncListener) iter.next();
							syncListener.onMessage("检查在用业务");
						}
					}
					break;
				}
			} else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
						SyncListener syncListener = (SyncListener) iter.next();
						syncListener.onComplete();
					}
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
							SyncListener syncListener = (SyncListener) iter.next();
							syncListener.onMessage("正在优化..");
						}
					}
					new OptimizeThread(this).start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (Iterator iter = syncListeners.iterator(); iter.hasNext();) {
							SyncListener syncListener = (SyncListener) iter.next();
							syncListener.onFailure(1, "系统错误，无法优化!");
						}
					}
				}
				optimizing = false;
			}
		}
	}

	/**
	 * Prefix match against exchangeKeyTimes keys, which are empty when no exchange runs.
	 */
	private boolean startsWithExchangeSender(String number) {
		for (Iterator iter = exchangeKeyTimes.keySet().iterator(); iter.hasNext();) {
			String keyword = (String) iter.next();
			if (number.startsWith(keyword)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns MB figures. "total" is use plus remainder minus the quotas of night and TD entries,
	 * whose use and quotas are reported separately. Example: use 40, remainder 60, a night entry
	 * of 30 with 5 used and a TD entry of 20 give total 50, useNight 5 and totalTd 20. "use" is
	 * put only when the reply parses.
	 */
	private Map computeNetUsage(String content) {
		Map map = new HashMap();
		double totalNet = 0;
		double totalNightNet = 0;
		double nightNetUsage = 0;
		double tdNetUsage = 0;
		double totalTdNet = 0;
		JSONObject jsonObj = parser.parseBusinessBalance(content);
		if (jsonObj != null) {
			double usageNet = (double) jsonObj.optDouble("netUse");
			double leaveNet = (double) jsonObj.optDouble("netLave");
			totalNet = usageNet + leaveNet;
			nightNetUsage = 0;
			JSONArray netList = jsonObj.optJSONArray("netList");
			if (netList != null && netList.length() > 0) {
				for (int i = 0; i < netList.length(); i++) {
					JSONObject temp = netList.optJSONObject(i);
					String attr = temp.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							nightNetUsage += temp.optDouble("netUse");
							totalNightNet += temp.optDouble("netTotal");
						} else if (attr.equals("td")) {
							tdNetUsage += temp.optDouble("netUse");
							totalTdNet += temp.optDouble("netTotal");
						}
						totalNet -= temp.optDouble("netTotal");
					}
				}
			}
			map.put("use", usageNet);
		}

		map.put("total", totalNet);
		map.put("totalTd", totalTdNet);
		map.put("totalNight", totalNightNet);
		map.put("useTd", tdNetUsage);
		map.put("useNight", nightNetUsage);
		return map;
	}

	/**
	 * code and version carry the year and zero-based month, matched with the day as a prefix of
	 * the cached key. Within 3 hours (10800000 ms) of caching, the stored text goes to
	 * notifyCallbacks after a 300 ms pause, and the method returns true. An unparsable time stays
	 * 0 and therefore counts as expired.
	 */
	private boolean hasCachedResult(int type, int code, int version, int day) {
		String cached = (String) cachedResults.get(type);
		if (cached != null) {
			StringBuilder key = new StringBuilder();
			key.append(code).append(version).append(day);
			if (cached.startsWith(key.toString())) {
				long timeout = 0;
				String[] split = cached.split("#x");
				try {
					timeout = Long.parseLong(split[1].trim());
				} catch (Exception e) {
				}
				if (System.currentTimeMillis() - timeout <= 3 * 60 * 60 * 1000) {
					cached = split[2];
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(type, cached);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A missing "score" reads as 0 and is passed on as is.
	 */
	private void handleScore(JSONObject score, Date createdAt) {
		int integral = score.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onMessageCountUpdated(integral);
			}
		}
	}

	/**
	 * Sums each item by name across the months that have a bill, then divides by the number of
	 * such months, rounded to two places. Example: totals of 50 and 70 over two months are
	 * reported as 60.00. Per-month lists go into monthItems, keyed by year and month concatenated.
	 */
	private void handleMonthBills(List monthList, Date createdAt) {
		if (monthList != null && monthList.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			List itemResult = new ArrayList();
			Map itemMap = new HashMap();
			SparseArray monthItems = new SparseArray();
			for (Iterator iter = monthList.iterator(); iter.hasNext();) {
				ApiResponse dataInfo = (ApiResponse) iter.next();
				JSONObject data = dataInfo.getBill();
				if (data != null) {
					List monthValues = new ArrayList();
					ResultHolder holder = new ResultHolder();
					holder.setName("月总消费");
					holder.setValue(data.optDouble("total"));
					monthValues.add(holder);
					// The month total is accumulated like any other item under its fixed name.
					ResultHolder temp = (ResultHolder) itemMap.get(holder.getName());
					if (temp == null) {
						temp = new ResultHolder();
						temp.setName(holder.getName());
						temp.setValue(holder.getValue());
						itemResult.add(temp);
						itemMap.put(holder.getName(), temp);
					} else {
						temp.setValue((Double) temp.getValue() + (Double) holder.getValue());
					}
					JSONArray items = data.optJSONArray("items");
					if (items != null && items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							try {
								JSONObject jsonObj = items.getJSONObject(i);
								holder = new ResultHolder();
								holder.setName(jsonObj.optString("name"));
								holder.setValue(jsonObj.optDouble("value", 0));
								monthValues.add(holder);
								temp = (ResultHolder) itemMap.get(holder.getName());
								if (temp == null) {
									temp = new ResultHolder();
									temp.setName(holder.getName());
									temp.setValue(holder.getValue());
									itemResult.add(temp);
									itemMap.put(holder.getName(), temp);
								} else {
									temp.setValue((Double) temp.getValue() + (Double) holder.getValue());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					StringBuilder keyBuilder = new StringBuilder();
					keyBuilder.append(dataInfo.getYear()).append(dataInfo.getMonth());
					monthItems.put(DownloadUtils.toInt(keyBuilder.toString()), monthValues);
				}
			}
			// average each item over the months that have data
			DecimalFormat df = new DecimalFormat("0.00");
			for (Iterator iterByteg = itemResult.iterator(); iterByteg.hasNext();) {
				ResultHolder h = (ResultHolder) iterByteg.next();
				if (h.getValue() != null) {
					h.setValue(DownloadUtils.toDouble(df.format((Double) h.getValue() / monthItems.size())));
				}
			}

			// The key is the first entry's year, month and list size concatenated and parsed as an
			// int; the monthBillCache entry under that key is removed before listeners are told.
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(((ApiResponse) monthList.get(0)).getYear()).append(((ApiResponse) monthList.get(0)).getMonth())
					.append(monthList.size());
			int rank = Integer.parseInt(keyBuilder.toString());
			monthBillCache.delete(rank);
			for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
				ResultListener resultListener = (ResultListener) iter.next();
				resultListener.onTariffUpdated(((ApiResponse) monthList.get(0)).getYear(), ((ApiResponse) monthList.get(0)).getMonth(),
						monthList.size(), itemResult, monthItems, createdAt);
			}
		}
	}

	/**
	 * Reports the services in use together with change lists; smsSender is non-null only for a
	 * live reply. While an unsubscribe is pending, an item whose name matches the service after
	 * removing "*" gets its index sent back to smsSender with a 5-minute retry task. That moves
	 * the service from submit time to wait time and stores a new business record.
	 */
	private void handleBizUsage(String smsSender, JSONObject positiveResult, Date createdAt) {
		List importList = new ArrayList();
		int total = positiveResult.optInt("total");
		int free = positiveResult.optInt("free");
		JSONArray items = positiveResult.optJSONArray("bizs");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				try {
					JSONObject jsonObj = items.getJSONObject(i);
					ResultHolder holder = new ResultHolder();
					int index = jsonObj.optInt("index", 0);
					holder.setName(jsonObj.optString("name"));
					holder.setValue(jsonObj.optDouble("value", 0));
					importList.add(holder);
					if (smsSender != null) {
						if (unsubscribeTasks.size() > 0) {
							if (index > 0) {
								for (int j = 0; j < unsubscribeTasks.size(); j++) {
									ContactInfo contactInfo = (ContactInfo) unsubscribeTasks.get(j);
									if (contactInfo != null) {
										String serviceName = contactInfo.getTitle().replace("*", "");
										String itemName = holder.getName();
										if (itemName != null) {
											// Stripping "*" here also changes the name later sent
											// to listeners, but only while an unsubscribe is
											// pending.
											holder.setName(holder.getName().replace("*", ""));
										}
										if (serviceName.equals(holder.getName())) {
											// reply with the service's index to unsubscribe it
											unsubscribeSubmitTimes.remove(contactInfo.getTitle());
											unsubscribeWaitTimes.put(contactInfo.getTitle(), System.currentTimeMillis());
											int rank = dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(), contactInfo.getLevel(), 2, -1, -1, -1);
											contactInfo.setRank(rank);
											sendSmsWithTask(smsSender, Integer.toString(index), typeUnsubscribe, null, new UnsubscribeRetryTimeoutTask(this, typeUnsubscribe, serviceName), 300000l);
										}
									}
								}
							}
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// A reply with no list of services ends the wait for any unsubscribe index by clearing
			// both time maps.
			if (!unsubscribeSubmitTimes.isEmpty()) {
				unsubscribeSubmitTimes.clear();
			}
			if (!unsubscribeWaitTimes.isEmpty()) {
				unsubscribeWaitTimes.clear();
			}

		}
		List addList = new ArrayList();
		List removeList = new ArrayList();
		diffBizLists(importList, addList, removeList);
		for (Iterator iter = resultListeners.iterator(); iter.hasNext();) {
			ResultListener resultListener = (ResultListener) iter.next();
			resultListener.onCallUsageUpdated(total, free, importList, createdAt, addList, removeList);
		}
	}

	/**
	 * Compares the new list with this month's stored reply. New names absent from it are flagged
	 * and go into removeList, and stored names absent now go into addList, each as a one-entry map
	 * of name to value text. Nothing is added when no stored reply parses.
	 */
	private void diffBizLists(List importList, List addList, List removeList) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, typeBizUsage, imsi);
		if (noticeInfo != null) {
			JSONObject noticeObj = parser.parseValueAddedServices(noticeInfo.getContent());
			if (noticeObj != null) {
				Map diffMap = new HashMap();
				JSONArray noticeArray = noticeObj.optJSONArray("bizs");
				if (noticeArray != null && noticeArray.length() > 0) {
					for (int i = 0; i < noticeArray.length(); i++) {
						try {
							JSONObject jsonChild = noticeArray.getJSONObject(i);
							diffMap.put(jsonChild.optString("name"), jsonChild.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map valueMap = new HashMap();
				if (importList != null && importList.size() > 0) {
					ResultHolder tempHolder = null;
					for (Iterator iterator = importList.iterator(); iterator.hasNext();) {
						tempHolder = (ResultHolder) iterator.next();
						String bizName = tempHolder.getName();
						if (bizName != null) {
							valueMap.put(bizName, tempHolder.getValue() + "");
							if (diffMap.get(bizName) == null) {
								tempHolder.setFlag(true);
								Map tempMap = new HashMap();
								tempMap.put(bizName, valueMap.get(bizName));
								removeList.add(tempMap);
							}
						}
					}
				}
				Map tempMap = null;
				for (Iterator iter = diffMap.keySet().iterator(); iter.hasNext();) {
					String key = String.valueOf(iter.next());
					if (valueMap.get(key) == null) {
						tempMap = new HashMap();
						tempMap.put(key, diffMap.get(key));
						addList.add(tempMap);
					}
				}
			}
		}
	}

	/**
	 * A request that timed out leaves its queue: a business order (-1), the first step of an
	 * unsubscribe (the services-in-use query), an exchange or a package change.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		// For an order, key is url_description_title and all sender prefixes are cleared. For an
		// exchange, text is the sender number removed from exchangeKeyTimes.
		if (type == -1) {
			bizTaskTimes.remove(key);
			bizSenderTimes.clear();
			openTasks.remove(item);
		} else if (type == typeBizUsage) {
			unsubscribeSubmitTimes.remove(key);
			unsubscribeTasks.remove(item);
		} else if (type == typeExchange) {
			exchangeSubmitTimes.remove(key);
			exchangeKeyTimes.remove(text);
			exchangeTasks.remove(item);
		} else if (type == typePackageChange) {
			packageChangeTimes.remove(key);
			packageChangeTasks.remove(item);
		}
	}

	/**
	 * Returns false when no pass is queued. Otherwise it empties the queue and clears optimizing,
	 * after which continueOptimize does nothing and later replies only update listeners.
	 */
	@Override
	public boolean stopOptimize() {
		if (optimizeQueue.size() == 0) {
			return false;
		}
		optimizeQueue.clear();
		optimizing = false;
		return true;
	}
}

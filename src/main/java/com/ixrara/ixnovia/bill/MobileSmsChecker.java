/*
 * Runs account queries for one province's mobile account by text message. Each query first tries a
 * stored notice for the current month. When that is missing or too old, it sends a code to the
 * service number and records the awaited type in the inherited checkStartTimes; handleSms then
 * matches each reply by key phrases, parses it with BillParser17, saves it through dataStore and
 * reports it to resultListeners. Balance with accumulated fee, and data detail with package
 * detail, are sent as pairs that report only once both halves are in. Orders, cancellations, point
 * exchanges and tariff changes each allow one task at a time and are cleared by reply handlers,
 * timeout tasks or the checkPending methods. startOptimize chains four queries through checkTypes,
 * and each reply handler moves the chain on.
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
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and methods used without being declared here, such as dataStore, imsi, timer,
 * checkStartTimes, pendingPayloads, pendingMap, sentTimes, the listener lists, sendSms,
 * sendSmsWithTask and removeTask, come from BaseSmsChecker.
 */
public class MobileSmsChecker extends BaseSmsChecker {

	private final String serviceName = "sx";
	private final String serviceNumber = "10086";
	private final String provinceName = "陕西移动";
	
	// 优化检测依次执行的查询类型
	private int optimizeTypes[] = {0, 2, 4, 5};
	/**
	 * Keyed by business name. unsubscribeBiz sets it while the list reply is awaited.
	 * handleBizList removes it once the index reply is sent, and cancelTimes then tracks the
	 * second stage. checkPendingUnsubscribe expires entries older than 660000 ms (11 minutes).
	 */
	Map cancelStartTimes; // 退订检测起始时间
	Map cancelTimes; // 退订业务执行时间(用业务名称作key）
	/**
	 * Keyed by item name. checkPendingExchange drops an entry, its task and its sender key once it
	 * is older than 11 minutes.
	 */
	Map exchangeTimes; // 兑换积分开始执行检测时间
	/**
	 * The keys are sender prefixes. isExchangeSender accepts any SMS whose number starts with a
	 * key, which lets handleSms route replies from the exchange number to handleExchangeSms as
	 * well as those from the service number.
	 */
	Map exchangeNumberTimes; // 兑换积分开始执行时间(用短信兑换的手机号码作key）
	/**
	 * Keyed by the order's url, description and title joined with underscores. The stored start
	 * time is also the key of the order's timeout task in pendingMap, which is how removeBizTask
	 * finds and cancels that task.
	 */
	Map bizStartTimes; // 业务开通检测起始时间
	/**
	 * Keys are the order's description and, when set, its website. isTrackedSender matches senders
	 * against them by prefix. Ending or expiring an order clears the whole map, not just one key.
	 */
	Map bizNumberTimes; // 业务开通执行时间(用短信办理的手机号码作key）
	/**
	 * Only one is kept: startOptimize cancels the previous task and purges the timer before
	 * scheduling a new one.
	 */
	private TimerTask periodicTask = null;  // 定时任务
	/**
	 * The start methods add a task only when the matching list is empty, and otherwise just tell
	 * listeners which task is running. So each of these lists holds at most one task when filled
	 * only through them.
	 */
	List cancelTasks; // 退订任务列表
	List orderTasks; // 业务开通任务列表
	List exchangeTasks; // 积分兑换任务列表
	List tariffChangeTasks; // 变更资费套餐任务列表
	Map tariffChangeTimes; // 资费变更开始时间(用套餐名称作key）
	/**
	 * Shared sentinel compared by identity. A pair slot that still holds it means the reply for
	 * that half has not arrived, so the pair is not reported yet.
	 */
	private final JSONObject placeholder = new JSONObject();
	/**
	 * Holds the typeBalance and typeAccumulated slots only while a pair is in flight. queryBalance
	 * sends a new pair only when this is empty, and a completed pair clears it.
	 */
	SparseArray queryResults; // 可用余额与累计话费的查询结果
	/**
	 * The same pairing as queryResults, for typeNetDetail and typeMealDetail. It is filled by
	 * queryFreeUsage and cleared when both usage replies have been parsed.
	 */
	SparseArray mealResults; // 套餐包流量与资费套餐的查询结果
	/**
	 * Each value is a list of ApiResponse, one per requested month. handleSms reads only
	 * valueAt(0), and handleBillDetails deletes by the key made from the first entry's year and
	 * month followed by the list size.
	 */
	private SparseArray billCache; // 多个月份的账单请求
	/**
	 * Per query type, a string built in handleSms when a reply says billing is in progress.
	 * hasRecentResult replays it for same-day queries.
	 */
	private SparseArray pendingResults; // 系统出帐时的短信结果
	/**
	 * Turns reply bodies and stored notice contents into JSONObject results. Every parse in this
	 * class goes through it.
	 */
	private BillParser17 parser;
	
	/**
	 * Query type ids used as keys in checkStartTimes, sendCodes, pendingResults and the pair
	 * arrays. 21, 24 and 34 are the second halves of the balance and usage pairs, and
	 * notifyCallbacks maps them back to typeBalance or typeNetUsage before listeners see them.
	 */
	final public int typeCurrentPackage = 0; 
	final public int typeBalance = 1;
	final public int typeAccumulated = 21;
	final public int typeMonthlyBill = 2;
	final public int typeBillSms = 3;
	final public int typeNetUsage = 4;
	final public int typeNetDetail = 24;
	final public int typeMealDetail = 34;
	final public int typeBizList = 5;
	final public int typePoints = 6;
	final public int typeCancelBiz = 7;
	final public int typeExchangeBiz = 8;
	final public int typeBizTimeout = 9; // 办理超时
	final public int typeChangeTariff = 10;
	
	/**
	 * Indexed by months back minus one. queryMonthBill sends monthCodes[diff - 1] for a month diff
	 * months before the current one, so diff 1 to 5 reach the five entries in order.
	 */
	public final String[] monthCodes = {"1032", "1033", "1034", "1035", "1036"};
	
	/**
	 * Filled in initCollections with the text sent for each query type. typeBalance and
	 * typeNetUsage map to the same code.
	 */
	private SparseArray sendCodes; // 发送短信码
	
	/**
	 * 待执行的优化检测类型
	 */
	SparseIntArray checkTypes;
	/**
	 * True from startOptimize until runOptimizeStep has used up every entry of checkTypes. The result
	 * handlers only advance the sequence while this is set.
	 */
	boolean optimizing;
	
	/**
	 * Creates the parser and every collection before any query can run. The methods below use
	 * these fields without null checks.
	 */
	public MobileSmsChecker(Context context) {
		super(context);
		parser = new BillParser17();
		initCollections();
	}

	@Override
	public String getProvinceCode() {
		// Same code that handleSms passes to saveNotice for every stored reply.
		return "sx";
	}

	/**
	 * Returns 2 when numberCityId is positive and differs from userCityId, otherwise 1. City ids
	 * 288 and 291 count as the same, so numberCityId 288 with userCityId 291 still returns 1. A
	 * numberCityId of 0 or below always returns 1.
	 */
	@Override
	public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
		int status = 1;
		if(numberCityId > 0 && numberCityId != userCityId && !((userCityId == 291 
				|| userCityId == 288) && 
				(numberCityId == 291 || numberCityId == 288))) {
			status = 2;
		}
		return status;
	}
	
	/**
	 * 将陕西移动的出帐、无sim卡提示转换为界面文字
	 */
	@Override
	public String normalizeError(int type, int code, String msg) {
		// Only typeBalance, typeBizList and typePoints with code 0 and a non-null message are
		// rewritten, and only when a known phrase is found. Any other input, including a null msg,
		// comes back unchanged.
		String errMsg = msg;
		
		switch(type) {
		case typeBalance:
			if(code == 0 && msg != null) {
				if(msg.indexOf("很抱歉，目前系统正在出帐") != -1) {
					errMsg = "已用话费及余额\n正进行月初出帐";
				} else if(msg.indexOf("检查不到您的sim卡,") != -1) {
					errMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case typeBizList:
			if(code == 0 && msg != null) {
				if(msg.indexOf("检查不到您的sim卡,") != -1) {
					errMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case typePoints:
			if(code == 0 && msg != null) {
				if(msg.indexOf("检查不到您的sim卡,") != -1) {
					errMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		}
		
		return errMsg;
	}

	/**
	 * 取得本地退订记录中已不在在用业务列表里的业务
	 * {@inheritDoc}
	 */
	@Override
	public List getUnsubscribableBizList(int callbackType) {
		List list = new ArrayList();
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -3);
		
		// 本地保存的已退订业务
		List<ContactInfo> unsubscribedBizs = dataStore.getBusinessRecords(this.imsi, callbackType);
		// Keyed by title, so a duplicate title in the stored records replaces the earlier one and
		// each name appears once in the result.
		Map<String, ContactInfo> tmpBizsMap = new HashMap<String, ContactInfo>();
		if(unsubscribedBizs != null) {
			for(ContactInfo   info : unsubscribedBizs) {
				tmpBizsMap.put(info.getTitle(), info);
			}
		}
		
		Calendar now = Calendar.getInstance();
		// This is the current month's stored list reply. Without it, no names are removed and
		// every stored record is returned.
		NoticeInfo noticeInfo = this.dataStore.getMonthNotice(
				now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, typeBizList
				,this.imsi);
		if(noticeInfo != null) {
			JSONObject datas = parser.parseValueAddedServices(noticeInfo.getContent());
			if(datas != null) {
				JSONArray items = datas.optJSONArray("bizs");
				if(items != null) {
					for(int i=0; i<items.length(); i++) {
						try {
							JSONObject obj = items.getJSONObject(i);
							// Names still listed as active are dropped, which leaves only records
							// whose business no longer appears in the list reply.
							if(tmpBizsMap.get(obj.optString("name")) != null) {
								tmpBizsMap.remove(obj.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// The result follows HashMap order, not the order of the stored records.
		list.addAll(tmpBizsMap.values());
		
		return list;
	}

	/**
	 * Must run before any query. sendCodes maps each query type to the text sent, and the
	 * remaining collections are shared by the query, handler and timeout-check methods.
	 */
	private void initCollections() {
		sendCodes = new SparseArray();
		sendCodes.put(typeCurrentPackage, "CXTC");
		sendCodes.put(typeMonthlyBill, "1031");
		sendCodes.put(typeBalance, "102");
		sendCodes.put(typeAccumulated, " 101");
		sendCodes.put(typeNetUsage, "102");
		sendCodes.put(typeNetDetail, "3056"); 
		sendCodes.put(typeMealDetail, "1051"); 
		sendCodes.put(typeBizList, "0000");
		sendCodes.put(typeBillSms, "1032");
		sendCodes.put(typePoints, "4011");
		
		this.queryResults = new SparseArray();
		this.mealResults = new SparseArray();
		this.cancelStartTimes = new HashMap();
		this.cancelTimes = new HashMap();
		this.exchangeTimes = new HashMap();
		this.exchangeNumberTimes = new HashMap();
		this.bizStartTimes = new HashMap();
		this.bizNumberTimes = new HashMap();
		this.orderTasks = new ArrayList();
		this.cancelTasks = new ArrayList();
		this.exchangeTasks = new ArrayList();
		this.billCache = new SparseArray();
		this.checkTypes = new SparseIntArray();
		this.tariffChangeTasks = new ArrayList();
		this.tariffChangeTimes = new HashMap();
		this.pendingResults = new SparseArray();
	}

	/**
	 * Lists the awaited queries so a listener can offer to match an unrecognised reply. Each entry
	 * is a map with the type, its start time and, for task types, the first task's name as param;
	 * a task type is listed only when its task list is non-empty, and the exchange type also needs
	 * an exchange sender. Returns null unless queries are awaited and the sender is the service
	 * number or an exchange sender, or the sender is a tracked order number.
	 */
	@Override
	public List getPendingChecks(String smsNumber, String smsBody) {
		List reminders = null;
		if((this.checkStartTimes.size() > 0 
				&& (smsNumber.startsWith("10086") || isExchangeSender(smsNumber)))
				|| this.isTrackedSender(smsNumber)) {
			reminders = new ArrayList();
			for(int i=0; i<this.checkStartTimes.size(); i++) {
				Map map = new HashMap();
				int key = this.checkStartTimes.keyAt(i);
				long value = (Long) this.checkStartTimes.valueAt(i);
				map.put("type", key);
				map.put("checkTime", value);
				
				switch(key) {
				case typeExchangeBiz:
					if(this.exchangeTasks.size() > 0 && isExchangeSender(smsNumber)) {
						PagedItem task = (PagedItem) exchangeTasks.get(0);
						map.put("param", task.getName());
						reminders.add(map);
					}
					break;
				case typeCancelBiz:
					if(this.cancelTasks.size() > 0) {
						ContactInfo task = (ContactInfo) cancelTasks.get(0);
						map.put("param", task.getTitle()); 
						reminders.add(map);
					}
					break;
				case typeChangeTariff:
					if(this.tariffChangeTasks.size() > 0) {
						RecordInfo task = (RecordInfo) tariffChangeTasks.get(0);
						map.put("param", task.getTitle());
						reminders.add(map);
					}
					break;
				default:
					reminders.add(map);
					break;
				}
			}
			
			// 业务办理超时检测
			if(this.bizStartTimes.size() > 0 && isTrackedSender(smsNumber)) {
				// The loop breaks after its first pass, so at most one order-timeout entry is
				// added. It names the first task in orderTasks, the single pending order.
				for(Object value : this.bizStartTimes.values()) {
					long time = (Long) value;
					Map map = new HashMap();
					ContactInfo task = (ContactInfo) orderTasks.get(0);
					map.put("type", typeBizTimeout);
					map.put("checkTime", time);
					map.put("param", task.getTitle()); 
					reminders.add(map);
					break;
				}
			}
		}
		return reminders;
	}
	
	/**
	 * 发送号码是否属于正在办理的业务
	 */
	private boolean isTrackedSender(String smsNumber) {
		// Matching is by prefix, so a sender number that extends a stored key by extra digits
		// still counts as the tracked order sender.
		for(Object key : this.bizNumberTimes.keySet()) {
			if(smsNumber.startsWith((String) key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 发送号码是否属于正在兑换的积分商品
	 */
	private boolean isExchangeSender(String smsNumber) {
		// Prefix match as in isTrackedSender, but against the numbers stored for point exchanges.
		for(Object key : this.exchangeNumberTimes.keySet()) {
			if(smsNumber.startsWith((String) key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 查询月账单
	 * 对于前5个月，可以通过短信 1032-1036 得到各个月份的账单数据。
	 * @param year
	 * @param month 从0开始
	 */
	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		boolean hasResult = true;
		// The day is set to the 1st before year and month, so a shorter month does not roll
		// over. hasRecentResult receives today's day of month.
		Calendar c = Calendar.getInstance();
		int today = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		// Today's day is passed, so a stored billing-in-progress reply is replayed only on the
		// same calendar day, with the requested year and month as the rest of the prefix.
		hasResult = hasRecentResult(typeBillSms
				, year, month, today);
		
		if(!hasResult) {
			hasResult = false;
			// A stored notice for the requested month wins over sending. parseBill takes a 1-based
			// month, hence month + 1.
			NoticeInfo info = dataStore.getMonthNotice(year, month, 
					typeBillSms, this.imsi);
			// 先从本地取
			if(info != null) {
				JSONObject datas = this.parser.parseBill(
						info.getContent(), year, month + 1);
				if(datas != null) {
					hasResult = true;
					notifyMonthlyBill(datas, info.getReceiveTime());
				} 
			}
			// 未取到，通过短信获取
			if(!hasResult) {
				// Worked example: the requested month index 9 of last year and the current month
				// index 1 give 1 * 12 + 1 - 9 = 4, so monthCodes[3] is sent. The current month
				// (diff 0), future months and months more than five back get the error callback
				// instead.
				int diff = monthsBetween(c, Calendar.getInstance());
				if(diff > 0 && diff < 6) {
					// The year and month travel with the request through pendingPayloads, so
					// handleSms parses and saves the reply under the requested month rather than
					// today's.
					ApiResponse resp = new ApiResponse();
						
						resp.setYear(year);
						resp.setMonth(month);
					this.sendSms("10086", 
							this.monthCodes[diff - 1], 
							typeBillSms, 
							resp, 
							timeout);
				} else {
					this.notifyCallbacks(typeBillSms
							, "只能查询前5个月份的账单数据");
				}
			}
		}
	}
	
	/**
	 * 获取月份差
	 * @param from
	 * @param to
	 * @return
	 */
	private int monthsBetween(Calendar from, Calendar to) {
		int months = -1;
		if(from != null && to != null) {
			int year1 = from.get(Calendar.YEAR);
			int month1 = from.get(Calendar.MONTH);
			int year2 = to.get(Calendar.YEAR);
			int month2 = to.get(Calendar.MONTH);
			months = (year2 - year1) * 12 + month2 - month1;
		}
		return months;
	}
	
	/**
	 * 系统出帐期间，3小时内的同日查询直接返回上次的短信结果
	 */
	private boolean hasRecentResult(int type, int year, int month, int day) {
		// The stored value is year, 0-based month and day concatenated, then #x, the write time in
		// ms, then #x and the SMS body. It is replayed only when it starts with the same date
		// prefix.
		String value = (String) this.pendingResults.get(type);
		if(value != null) {
			StringBuilder prefix = new StringBuilder();
			prefix.append(year).append(month).append(day);
			if(value.startsWith(prefix.toString())) {
				String[] parts = value.split("#x");
				// A missing or unparsable time leaves 0, so the age test below fails and the
				// caller goes on to query.
				long time = 0l;
				try {
					time = Long.parseLong(parts[1].trim());
				} catch(Exception e) {}
				// 10800000 ms is 3 hours. A reply older than that is ignored, and it stays in
				// pendingResults until a later reply removes it.
				if(System.currentTimeMillis() - time <= 10800000l) {
					String smsBody = parts[2];
					try {
						// Sleeps 300 ms on the calling thread before the stored body is passed to
						// notifyCallbacks. The caller then treats the query as answered.
						Thread.sleep(300l);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
					this.notifyCallbacks(type, smsBody);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 查询当前使用的套餐
	 */
	@Override
	public void queryBaseInfo(long timeout, long retryTimeout) {
		boolean hasResult = false;
		Calendar now = Calendar.getInstance();
		NoticeInfo info = null;
		info = dataStore.getMonthNotice(
				now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, typeCurrentPackage
				, this.imsi);
		if(info != null) {
			// timeout is the allowed age of the stored notice in ms, and 0 accepts any age.
			// retryTimeout is only passed on to sendSms.
			if((System.currentTimeMillis() - info.getReceiveTime().getTime() < timeout
					|| timeout == 0)) {
				JSONObject datas = this.parser.parseTariff(info.getContent());
				if(datas != null) {
					hasResult = true;
					notifyTariff(datas, info.getReceiveTime());
				}
			} 
		} 
		
		// 未从本地数据取到，通过短信取数据
		if(!hasResult) {
			// Reached when there is no stored notice, it is too old, or it fails to parse.
			this.sendSms("10086"
					, (String) this.sendCodes.get(this.typeCurrentPackage)
					, this.typeCurrentPackage
					, null
					, retryTimeout);
		}
	}
	
	/**
	 * 变更资费套餐
	 * @param tariff
	 * @param tariffId
	 * @param number
	 */
	@Override
	public void changePackage(String tariff, Integer tariffId, String number, String code) {
		// Only one tariff change at a time. A second call only tells listeners the name of the
		// change already running.
		if(tariffChangeTasks.size() == 0) {
			
			RecordInfo task = new RecordInfo();
			task.setPackageId(tariffId.intValue());
			task.setTitle(tariff);
			task.setSmsBody(code);
			task.setSmsNumber(number);	
			tariffChangeTasks.add(task);
			tariffChangeTimes.put(tariff, System.currentTimeMillis());

			// The returned record id is kept on the task. The reply handler and
			// checkPendingPackageChange update its status only when the id is positive.
			int recordId = dataStore.insertPackageChangeRecord(
					this.deviceId
					,this.imsi
					,tariff
					, tariffId.intValue()
					, -1);			
			task.setRecordId(recordId);
			
			// Sends the caller's code to the caller's number. The timeout task fires after 300000
			// ms (5 minutes) unless a reply removes it first.
			sendSmsWithTask(number, code, typeChangeTariff, 
					null, new ChangeFeePackageTimeoutTask(this, typeChangeTariff, tariff, task), 
					300000L);
			
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onSmsSent("温馨提示"
							, "即将为您更换资费套餐，您本次办理的是"
							+ tariff + "，请您关闭“温馨提示”框等候！"
							, false);
				}
			}
		} else {
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				RecordInfo task = (RecordInfo) tariffChangeTasks.get(0);
				for(ResultListener callback : this.resultListeners) {
					callback.onSmsSent("温馨提示"
							, "同一时刻只能更换一个资费套餐，正在办理的是："
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！"
							, false);
				}
			}
		}
	}
	
	/**
	 * 兑换积分商品 只能一次兑换一个商品
	 * @param name 商品名称
	 * @param number 兑换短信校验码发送号码
	 * @param checkCode 兑换短信校验码
	 * @param timeout 校验码超时值
	 */
	@Override
	public void exchangeIntegral(String name, Integer sequence, String number, String checkCode, long timeout) {
		// Only one exchange at a time. A second call only reports the item already being
		// exchanged.
		if(exchangeTasks.size() == 0) {
			
			PagedItem task = new PagedItem();
			task.setScore(sequence.intValue());
			task.setName(name);
			task.setSmsBody(checkCode);
			task.setSmsNumber(number);	
			exchangeTasks.add(task);
			// Both maps get the same start time: the name lets checkPendingExchange expire the
			// task, and the number lets isExchangeSender accept replies from it.
			exchangeTimes.put(name, System.currentTimeMillis());
			exchangeNumberTimes.put(number, System.currentTimeMillis());

			int recordId = dataStore.insertExchangeRecord(
					this.deviceId
					,this.imsi
					,name
					, sequence.intValue()
					, -1);			
			task.setRecordId(recordId);
			
			// timeout is the delay for ExchangeGiftRedeemTimeout. The record id set just above is
			// on the task it receives.
			sendSmsWithTask(number, checkCode, typeExchangeBiz, 
					null, new ExchangeGiftRedeemTimeout(this, typeExchangeBiz, name, number, task), 
					timeout);
			
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onSmsConfirmed("温馨提示"
							, "即将为您兑换积分商品，您本次兑换的是"
							+ name + "，请您关闭“温馨提示”框等候！"
							, false);
				}
			}
		} else {
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				PagedItem task = (PagedItem) exchangeTasks.get(0);
				for(ResultListener callback : this.resultListeners) {
					callback.onSmsConfirmed("温馨提示"
							, "同一时刻只能兑换一个商品，正在兑换的是："
							+ task.getName() + "，请您关闭“温馨提示”框等候！"
							, false);
				}
			}
		}
	}
	
	/**
	 * Starts the single allowed order. It records the task and its sender numbers, arms a timeout
	 * whose message depends on whether a phone number was supplied, stores a business record and
	 * sends the order, either directly when status is 0 or through BusinessOpenThread3. It is
	 * synchronized like handleOrderSms, so a reply cannot be matched while the task is being set
	 * up.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo info, String number, long timeout) {

		Log.e("CheckSmsSxImpl", info.getTitle() + "," + info.getUrl() + "," + info.getDescription() + "," + info.getLevel());
		if(orderTasks.size() == 0) {
			this.orderTasks.add(info);
			
			StringBuffer sb = new StringBuffer(info.getUrl());
			sb.append("_").append(info.getDescription()).append("_").append(info.getTitle());

			long now = System.currentTimeMillis();
			// The url_description_title key must be built the same way in checkPendingBiz and
			// removeTaskAndBizMap, which look the order up with it.
			String key = sb.toString();
			this.bizStartTimes.put(sb.toString(), now);
			// Replies are expected from the description number and, when non-empty, the website
			// number. handleSms accepts these senders through isTrackedSender.
			bizNumberTimes.put(info.getDescription(), now);
			if(info.getWebsite() != null && info.getWebsite().length() > 0) {
				bizNumberTimes.put(info.getWebsite(), now);
			}
			
			StringBuilder request = new StringBuilder();
			// Status 1 with a non-empty phone builds the timeout message that names that phone.
			// Any other case uses the generic text.
			if(info.getStatus() == 1 && 
					info.getPhone() != null && info.getPhone().length() > 0) {
				request.append("尊敬的").append(info.getPhone()).append("客户，您好！您申请开通")
					.append(info.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码" 
							+ "或检查是否有管家类APP拦截了办理短信。");
			} else {
				request.append("尊敬的客户，您好！您申请开通").append(info.getTitle()).append("业务系统办理超时，未办理成功。" 
						+ "请您稍候再试，或重新查询在用业务查看是否已订购成功，" 
						+ "如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			TimerTask task = new ExchangeTimeoutTask(this, key, info, 
					request);
			// The start time is the pendingMap key, and bizStartTimes holds the same value, which
			// is how removeBizTask later reaches this timer task.
			this.pendingMap.put(now, task);
			timer.schedule(task, timeout);

			int recordId = dataStore.insertBusinessRecord(
					this.deviceId
					,this.imsi
					,info.getTitle()
					,info.getLevel()
					,info.getPriority()
					,-1
					,info.getTotal()
					,info.getWeight());
			// The record id is stored in rank. Later status updates for this order run only when
			// it is positive.
			info.setRank(recordId);
			
			// Status 0 sends the url text straight to the service number with SmsManager and tells
			// listeners right away. Any other status leaves the sending to BusinessOpenThread3
			// with the given number.
			if(info.getStatus() == 0) {
				// 直接发送办理短信
				SmsManager manager = SmsManager.getDefault();
				manager.sendTextMessage("10086", null, info.getUrl(), null, null);
				if(resultListeners != null && resultListeners.size() > 0) {
					for(ResultListener callback : this.resultListeners) {
						callback.onOrderResult(info
								, "温馨提示"
								, "尊敬的客户！系统已为您提交开通" 
										+ info.getTitle() + "的业务申请，" 
										+ "办理开通需1至5分钟，稍后会有办理结果提示，" 
										+ "请您关闭“温馨提示”框耐心等候！" 
								, false);
					}
				}
			} else {
				new BusinessOpenThread3(this, number, info).start();
			}
		} else {
			ContactInfo task = (ContactInfo) orderTasks.get(0);
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onOrderResult(info
							, "温馨提示"
							, "同一时刻只能办理一个业务，正在办理的是： " 
							+ task.getTitle() + "，请您关闭“温馨提示”框等候！" 
							, false);
				}
			}
		}
	
	}
	
	/**
	 * 一次只能退订一个业务
	 * @param name
	 */
	@Override
	public void unsubscribeBiz(String name, Integer templateId, long cancelTimeout) {
		// One cancellation at a time. A second call reports the running one and sends nothing.
		if(cancelTasks.size() == 0) {
			// cancelStartTimes covers the wait for the list reply. The cancel itself is sent
			// later, in handleBizList.
			this.cancelStartTimes.put(name, System.currentTimeMillis());
			ContactInfo task = new ContactInfo();
			task.setTitle(name);
			task.setPriority(2);
			task.setLevel(templateId.intValue());
			cancelTasks.add(task);
			
			for(ResultListener callback : this.resultListeners) {
				callback.onCancelResult(task
						, "温馨提示"
						, "即将为您办理退订业务，本次退订的是" + name + "，可能需要1至5分钟，" 
						+ "稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！"
						, false);
			}
			
			// Sends the active-business list query, not a cancel command. The reply carries an
			// index for each business, and handleBizList answers with the index whose name matches
			// the task.
			this.sendSmsWithTask("10086", (String) this.sendCodes.get(typeBizList)
					, typeBizList
					, null
					, new UnsubscribeBusinessTimeoutTask3(this, 
							typeBizList, name, task)
					, cancelTimeout);
			
		} else {
			ContactInfo task = (ContactInfo) cancelTasks.get(0);
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onCancelResult(task
							, "温馨提示"
							, "同一时刻只能退订一个业务，正在退订的是："
									+ task.getTitle() + "，请您关闭“温馨提示”框耐心等候！",
							false);
				}
			}
		}
	}

	@Override
	public void queryBalance(long timeout, long retryTimeout) {
		boolean hasResult = false;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		// The stored-reply replay is tried only when timeout is 0 or above 60000 ms.
		if(timeout > 60000 || timeout == 0) {
			hasResult = hasRecentResult(typeBalance
					, year, month, day);
		}
		if(!hasResult) {
			NoticeInfo info1 = dataStore.getMonthNotice(
					year, month, typeBalance, this.imsi);
			NoticeInfo info2 = dataStore.getMonthNotice(
					year, month, typeAccumulated, this.imsi);
			
			// info1与info2的时差在5分钟内的，就记作同一组短信
			if(info1 != null && info2 != null) {
				// Both stored notices must be received within 300000 ms (5 minutes) of each other
				// to count as one pair. For example, times 240000 ms apart pass and 360000 ms
				// apart fail. The balance notice must also be younger than timeout, unless timeout
				// is 0.
				long diffTime = info1.getReceiveTime().getTime() - info2.getReceiveTime().getTime();
				if((diffTime > -300000 && diffTime < 300000)
						&& (info1 != null
						&& (System.currentTimeMillis() - info1.getReceiveTime().getTime() < timeout
						|| timeout == 0))) {
					JSONObject balanceInfo = parser.parseBalance(info1.getContent());
					JSONObject usedInfo = parser.parseUsedFee(info2.getContent());
					if(balanceInfo != null && usedInfo != null) {
						hasResult = true;
						this.notifyBalance(balanceInfo, usedInfo, info1.getReceiveTime());
					}
				}
			}
			
			// An empty queryResults means no pair is in flight. Both slots get the placeholder
			// before sending, so whichever reply comes first waits for the other instead of
			// reporting alone.
			if(!hasResult && this.queryResults.size() == 0) {
				queryResults.put(typeBalance, placeholder);
				queryResults.put(typeAccumulated, placeholder);
				// 可用余额
				sendSmsWithTask("10086", 
						(String) this.sendCodes.get(typeBalance), typeBalance, 
						null, 
						new ChangeFeePlanNameTimeout(this, typeBalance), 
						retryTimeout);
				
				// 累计话费
				sendSmsWithTask("10086", 
						(String) this.sendCodes.get(typeAccumulated), typeAccumulated, 
						null, 
						new ChangeFeePlanNameTimeout(this, typeAccumulated), 
						retryTimeout);
			}
		}
	}

	/**
	 * 查询本月消费
	 */
	@Override
	public void queryBill(long timeout, long retryTimeout) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		boolean hasResult = false;
		// Same rule as queryBalance: the replay is tried only for timeout 0 or above one minute.
		if(timeout > 60000 || timeout == 0) {
			hasResult = hasRecentResult(typeMonthlyBill, year, month, day);
		}
		if(!hasResult) {
			NoticeInfo info = dataStore.getMonthNotice(year, month, typeMonthlyBill, this.imsi);
			if(info != null 
					&& (System.currentTimeMillis() - info.getReceiveTime().getTime() < timeout
					|| timeout == 0)) {
				// parseMonthlyBill takes a 1-based month. A stored notice counts only when younger
				// than timeout, unless timeout is 0.
				JSONObject datas = parser.parseMonthlyBill(info.getContent(), year, month + 1);
				if(datas != null) {
					hasResult = true;
					this.notifyFeeItems(datas, info.getReceiveTime());
				}
			}
			
			// 未从本地数据取到，通过短信取数据
			if(!hasResult) {
				this.sendSms("10086", 
						(String) this.sendCodes.get(typeMonthlyBill), typeMonthlyBill, 
						null, retryTimeout);
			}
		}
	}

	@Override
	public boolean isBizActive(String bizNumber) {
		boolean isSubscribed = false;
		if(bizNumber != null) {
			// Spaces at the ends and asterisks are removed on both sides, so "A*B" matches a
			// stored "AB". A null input, or no stored list this month, gives false.
			bizNumber = bizNumber.trim().replace("*", "");
			Calendar now = Calendar.getInstance();
			NoticeInfo info = dataStore.getMonthNotice(
					now.get(Calendar.YEAR)
					, now.get(Calendar.MONTH)
					, typeBizList, this.imsi);
			if(info != null) {
				JSONObject obj = parser.parseValueAddedServices(info.getContent());
				if(obj != null) {
					JSONArray array = obj.optJSONArray("bizs");
					String tmpNumber;
					if(array != null) {
						for(int i=0; i< array.length(); i++) {
							try {
								tmpNumber = array.getJSONObject(i)
										.optString("name").trim().replace("*", "");
								if(bizNumber.equals(tmpNumber)) {
									isSubscribed = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return isSubscribed;
	}

	/**
	 * Routes one incoming SMS. The body is examined only while a query is awaited and the sender
	 * is the service number or an exchange sender, or when the sender is a tracked order number.
	 * The first branch whose awaited type and key phrase both match takes the SMS, so branch order
	 * decides which query a reply is credited to. A handled reply is saved, reported and removed
	 * from checkStartTimes, and during an optimize check it moves runOptimizeStep on.
	 */
	@Override
	public boolean handleSms(String smsNumber, String smsBody, int activeNetworkType) {
		boolean handled = false;
		NoticeInfo info = new NoticeInfo();
		info.setContent(smsBody);
		info.setReceiveTime(new Date());
		if((this.checkStartTimes.size() > 0 
				&& (smsNumber.startsWith("10086") || isExchangeSender(smsNumber)))
				|| isTrackedSender(smsNumber)) {
			Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			
			// 月账单短信(由1031、1032-1036获取)
			if((this.checkStartTimes.get(
					typeMonthlyBill, -1L) != -1L
					|| this.checkStartTimes.get(
							typeBillSms, -1L) != -1L)
					&& (smsBody.indexOf("本期短信账单如下") != -1
					|| smsBody.indexOf("暂无账单信息") != -1)) {
				boolean billHandled = false;
				// 月账单短信
				if(this.checkStartTimes.get(
						typeBillSms, -1L) != -1L) {
					long timeout = this.checkStartTimes.get(
							typeBillSms, -1L);
					this.removeTask(timeout, activeNetworkType);
					try {
						// The payload is the ApiResponse given to sendSms, carrying the requested
						// year and month. Without it the awaited type is dropped and the reply is
						// not handled.
						ApiResponse resp = (ApiResponse) pendingPayloads
								.get(typeBillSms);
						if(resp != null) {
							JSONObject datas = this.parser.parseBill(
									smsBody, resp.getYear(), resp.getMonth() + 1);
							if(datas != null) {
								// Saved under the requested year and month with day 0, not today's
								// date.
								this.dataStore.saveNotice(
										this.iccid, this.imsi, this.deviceId,
										"sx", 
										resp.getYear(), resp.getMonth(), 0, 
										typeBillSms, 
										smsBody);
								this.notifyMonthlyBill(datas, new Date());
								handled = true;
								this.checkStartTimes.delete(typeBillSms);
								pendingPayloads.delete(typeBillSms);
								
								// 处理多个月份的账单请求
								if(this.billCache.size() > 0) {
									
									// For a multi-month request, the first list in billCache is
									// scanned. The entry for the month just parsed gets its bill
									// and loses its pending command. sum lets only the first entry
									// still holding a command be sent next, with a 5-minute
									// timeout.
									ApiResponse tmpResp;
									int sum = 0;
									int success = 0;
									List list = (List) this.billCache.valueAt(0);
									for(Object obj : list) {
										tmpResp = (ApiResponse) obj;
										if(tmpResp.getBill() != null) {
											success++;
										} else {
											if(tmpResp.getYear() == resp.getYear() && 
													tmpResp.getMonth() == resp.getMonth()) {
												tmpResp.setBill(datas);
												tmpResp.setPendingCommand((String)null);
											} else if(tmpResp.getPendingCommand() != null) {
												// 发送下一个申请
												if(sum == 0) {
													this.sendSms("10086"
															, tmpResp.getPendingCommand()
															, typeBillSms
															, tmpResp
															, 300000L);
													sum++;
												}
											}
										}
									}
									
									// success counts entries that already held a bill when
									// visited. handleBillDetails runs only when that count equals
									// the list size.
									if(success == list.size()) {
										// 返回到前台
										this.handleBillDetails(list, new Date());
									}
								}
								// A stored billing-in-progress reply for this type is no longer
								// replayed once a real bill has arrived.
								this.pendingResults.remove(typeBillSms);
								billHandled = true;
							} else {
								handled = false;
							}
						} else {
							// No payload means the requested month is unknown, so the wait is
							// abandoned without saving.
							this.checkStartTimes.delete(typeBillSms);
							handled = false;
						}
					} catch(Exception e) {
						// Any parse or save failure also abandons the wait. It is reported with
						// the requested month only when a payload exists.
						this.checkStartTimes.delete(typeBillSms);
						ApiResponse resp = (ApiResponse) pendingPayloads
								.get(typeBillSms);
						if(resp != null) {
							this.reportError(e.fillInStackTrace()
									, typeBillSms, timeout
									, new Date().getTime(), smsBody
									, resp.getYear(), resp.getMonth() + 1);
						}
					}
				}
				
				if(!billHandled && (this.checkStartTimes.get(
						typeMonthlyBill, -1L) != -1L)) {
					long timeout = this.checkStartTimes.get(
							typeMonthlyBill, -1L);
					removeTask(timeout, activeNetworkType);
					try {
						JSONObject datas = this.parser.parseMonthlyBill(smsBody
								, year, month + 1);
						if(datas != null) {
							this.dataStore.saveNotice(
									this.iccid, this.imsi, this.deviceId,
									"sx", year, month, day,
									typeMonthlyBill, 
									smsBody);
							this.notifyFeeItems(datas, new Date());
							handled = true;
							
							this.checkStartTimes.delete(typeMonthlyBill);
							// Advances the optimize chain only after the result has been delivered
							// and the wait removed.
							if(this.optimizing) {
								runOptimizeStep(typeMonthlyBill);
							} 
							
							this.pendingResults.remove(typeMonthlyBill);
						}
					} catch(Exception e) {
						this.checkStartTimes.delete(typeMonthlyBill);
						this.reportError(e.fillInStackTrace()
								, typeMonthlyBill, timeout
								, new Date().getTime(), smsBody);
					}
				}

			} else if(this.checkStartTimes.get(
					typeBalance, -1L) != -1L
					&& smsBody.indexOf("可用余额为") != -1) {
				// Balance half of the pair. A parsed result replaces the placeholder in
				// queryResults; a failed parse leaves it, so nothing is reported yet.
				long timeout = this.checkStartTimes.get(
						typeBalance, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser.parseBalance(smsBody);
					if(datas != null) {
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typeBalance, smsBody);
						handled = true;
						
						this.checkStartTimes.delete(typeBalance);
						this.pendingResults.remove(typeBalance);
						queryResults.put(typeBalance, datas);
					} else {
						handled = false;
					}
					
					// Reports once neither slot holds the placeholder. A slot never set reads as
					// null and also passes, and notifyBalance then ignores the missing half
					// because it needs both non-null.
					if(queryResults.get(typeBalance) != this.placeholder 
							&& queryResults.get(typeAccumulated) != this.placeholder) {
						JSONObject balanceInfo = (JSONObject) queryResults.get(typeAccumulated);
						queryResults.clear();
						
						this.notifyBalance(datas, balanceInfo, new Date());
					}
				} catch(Exception e) {
					this.checkStartTimes.delete(typeBalance);
					this.reportError(e.fillInStackTrace(),                           
							typeBalance, timeout, new Date().getTime(), smsBody);
				}
			} else if(this.checkStartTimes.get(
					typeAccumulated, -1L) != -1L
					&& (smsBody.indexOf("本帐期累计话费为") != -1 || smsBody.indexOf("已产生消费") != -1)) {
				// Mirror of the balance branch for the accumulated fee reply. Either reply can
				// arrive first.
				long timeout = this.checkStartTimes.get(
						typeAccumulated, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser.parseUsedFee(smsBody);
					if(datas != null) {
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typeAccumulated, smsBody);
						handled = true;
						
						this.checkStartTimes.delete(typeAccumulated);
						this.pendingResults.remove(typeAccumulated);
						queryResults.put(typeAccumulated, datas);
					} else {
						handled = false;
					}
					
					if(queryResults.get(typeBalance) != this.placeholder 
							&& queryResults.get(typeAccumulated) != this.placeholder) {
						JSONObject balanceInfo = (JSONObject) queryResults.get(typeBalance);
						queryResults.clear();
						this.notifyBalance(balanceInfo, datas, new Date());
					}
				} catch(Exception e) {
					this.checkStartTimes.delete(typeAccumulated);
					this.reportError(e.fillInStackTrace()                             
							, typeAccumulated, timeout, new Date().getTime(), smsBody);
				}
			} else if(this.checkStartTimes.get(
					typeCurrentPackage, -1L) != -1L
					&& smsBody.indexOf("您正在使用的套餐(产品)是") != -1) {
				// A current-package reply is saved, reported through notifyTariff, and moves the
				// optimize chain on from typeCurrentPackage.
				long timeout = this.checkStartTimes.get(
						typeCurrentPackage, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser.parseTariff(smsBody);
					if(datas != null) {
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typeCurrentPackage, 
								smsBody);
						notifyTariff(datas, new Date());
						handled = true;
						
						// Done only after a successful parse. A null parse leaves the type awaited
						// and the SMS unhandled.
						this.checkStartTimes.delete(typeCurrentPackage);
						if(this.optimizing) {
							runOptimizeStep(typeCurrentPackage);
						}
					} 
				} catch(Exception e) {
					this.checkStartTimes.delete(
							typeCurrentPackage);
					this.reportError(e.fillInStackTrace()
							, typeCurrentPackage
							, timeout, new Date().getTime(), smsBody);
				}
			} else if(this.checkStartTimes.get(
					typeBizList, -1L) != -1L
					&& (smsBody.indexOf("套餐内捆绑的包月类增值业务有") != -1
					|| smsBody.indexOf("套餐外正在使用的包月类增值业务有") != -1
					|| smsBody.indexOf("套餐内没有捆绑包月类增值业务") != -1
					|| smsBody.indexOf("您未使用其他包月类增值业务") != -1
					|| smsBody.indexOf("套餐外包月增值业务有") != -1)) {
				// An active-business list reply, recognised by any of five phrases. It also serves
				// the list step of a cancellation.
				long timeout = this.checkStartTimes.get(
						typeBizList, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser.parseValueAddedServices(smsBody);
					if(datas != null) {
						// handleBizList runs before saveNotice, so buildBizDiff compares against
						// the month's notice as it stood before this reply. The non-null sender
						// lets it send the cancel index.
						handleBizList(smsNumber, datas, new Date());
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typeBizList,
								smsBody);
						handled = true;
						
						this.checkStartTimes.delete(typeBizList);
						if(this.optimizing) {
							runOptimizeStep(typeBizList);
						}
					}
				} catch(Exception e) {
					this.checkStartTimes.delete(typeBizList);
					this.reportError(e.fillInStackTrace()
							, typeBizList, timeout
							, new Date().getTime(), smsBody);
				}
			} else if(this.checkStartTimes.get(
					typeNetDetail, -1L) != -1L
					&& (smsBody.indexOf("您本账期移动数据流量已使用") != -1
					|| smsBody.indexOf("尚未开通流量套餐包和加油包") != -1
					|| smsBody.indexOf("您目前没有申请套餐包的记录") != -1)) {
				// Data-detail half of the usage pair, kept in mealResults. When both halves are
				// filled the optimize chain moves on under typeNetUsage, the single key it uses
				// for the pair.
				long timeout = this.checkStartTimes.get(
						typeNetDetail, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser.parseDataUsage(smsBody);
					if(datas != null) {
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typeNetDetail, 
								smsBody);
						handled = true;
						
						this.checkStartTimes.delete(typeNetDetail);
						mealResults.put(typeNetDetail, datas);
					} else {
						handled = false;
					}
					
					// A slot never set reads as null and passes this test. notifyUsageSummary then
					// reads the meal half without a null check.
					if(mealResults.get(typeNetDetail) != this.placeholder 
							&& mealResults.get(typeMealDetail) != this.placeholder) {
						JSONObject netInfo = (JSONObject) mealResults.get(typeMealDetail);
						mealResults.clear();
						
						this.notifyUsageSummary(datas, netInfo, new Date());
						if(this.optimizing) {
							this.runOptimizeStep(typeNetUsage); 
						}
					}
				} catch(Exception e) {
					this.checkStartTimes.delete(typeNetDetail);
					this.reportError(e.fillInStackTrace(), typeNetDetail, 
							timeout, new Date().getTime(), smsBody);
				}
			} else if(this.checkStartTimes.get(
					typeMealDetail, -1L) != -1L
					&& (smsBody.indexOf("条资费套餐信息:") != -1
					|| smsBody.indexOf("您目前没有申请套餐包的记录") != -1)) {
				// Package-detail half of the usage pair. It shares one phrase with the data-detail
				// branch, which comes first and so takes a reply carrying only that phrase while
				// both are awaited.
				long timeout = this.checkStartTimes.get(
						typeMealDetail, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser.parseComboInfo(smsBody);
					if(datas != null) {
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typeMealDetail, 
								smsBody);
						handled = true;
						
						this.checkStartTimes.delete(typeMealDetail);
						mealResults.put(typeMealDetail, datas);
					} else {
						handled = false;
					}
					
					if(mealResults.get(typeNetDetail) != this.placeholder 
							&& mealResults.get(typeMealDetail) != this.placeholder) {
						JSONObject netInfo = (JSONObject) mealResults.get(typeNetDetail);
						mealResults.clear();
						
						this.notifyUsageSummary(netInfo, datas, new Date());
						if(this.optimizing) {
							this.runOptimizeStep(typeNetUsage); 
						}
					}
				} catch(Exception e) {
					this.checkStartTimes.delete(typeMealDetail);
					this.reportError(e.fillInStackTrace(), typeMealDetail, 
							timeout, new Date().getTime(), smsBody);
				}
				
			} else if(this.checkStartTimes.get(
					typePoints, -1L) != -1L
					&& (smsBody.indexOf("当前的积分余额为") != -1 
					|| smsBody.indexOf("可兑换积分为") != -1)) {
				// A points reply is reported as a single score. Only a successful parse clears the
				// wait.
				long timeout = this.checkStartTimes.get(
						typePoints, -1L);
				removeTask(timeout, activeNetworkType);
				try {
					JSONObject datas = this.parser
							.parseScore(smsBody);
					if(datas != null) {
						this.dataStore.saveNotice(
								this.iccid, this.imsi, this.deviceId,
								"sx", year, month, day,
								typePoints, smsBody);
						this.notifyScore(datas, new Date());
						handled = true;
						this.checkStartTimes.delete(typePoints);
					} 
					
				} catch(Exception e) {
					this.checkStartTimes.delete(typePoints);
					this.reportError(e.fillInStackTrace(), typePoints, 
							timeout, new Date().getTime(), smsBody);
				}
			} else if(this.checkStartTimes.size() > 0
					&& smsBody.indexOf("很抱歉，目前系统") != -1) {
				// 系统忙或正在出帐
				int type = -1;
				// A busy or billing reply goes to balance when that is awaited, else to the
				// current-month bill, else to the past-month bill with that request's year and
				// month. Other awaited types ignore it.
				int year1 = year;
				int month1 = month; 
				if(this.checkStartTimes.indexOfKey(typeBalance) == -1) {
					if(this.checkStartTimes.indexOfKey(typeMonthlyBill) 
							!= -1) {
						type = typeMonthlyBill;
					} else if(this.checkStartTimes.indexOfKey(typeBillSms)
							!= -1) {
						type = typeBillSms;
						ApiResponse resp = (ApiResponse) pendingPayloads
								.get(typeBillSms);
						if(resp != null) {
							year1 = resp.getYear();
							month1 = resp.getMonth();
						}
					} 
				} else {
					type = typeBalance;
				}
				
				if(type != -1) {
					this.removeTask(this.checkStartTimes.get(type, -1L)
							, activeNetworkType);
					handled = true;
					this.checkStartTimes.delete(type);
					this.notifyCallbacks(type, smsBody);
					// When the reply says billing is in progress, it is kept as "year month
					// day#xmillis#xbody" so hasRecentResult can replay it to same-day queries for
					// up to 3 hours.
					if(smsBody.indexOf("目前系统正在出帐") != -1) {
						StringBuilder value = new StringBuilder();
						value.append(year1).append(month1).append(day)
							.append("#x").append(System.currentTimeMillis())
							.append("#x").append(smsBody);
						this.pendingResults.put(
								type, value.toString());
					}
				}
			} else if(this.checkStartTimes.get(
					typeCancelBiz, -1L) != -1L && this.cancelTasks.size() > 0) {
				// The task branches below delegate to their handlers. Only the first of them whose
				// type is awaited and whose task list is non-empty is tried, so a reply the chosen
				// handler rejects is not offered to the others.
				handled = this.handleCancelSms(smsNumber, smsBody
						, this.checkStartTimes.get(
								typeCancelBiz, -1L), activeNetworkType);
			} else if(this.checkStartTimes.get(
					typeExchangeBiz, -1L) != -1L && this.exchangeTasks.size() > 0
					&& isExchangeSender(smsNumber)) {
				handled = this.handleExchangeSms(smsNumber, smsBody
						, this.checkStartTimes.get(
								typeExchangeBiz, -1L), activeNetworkType);
			} else if(this.checkStartTimes.get(
					typeChangeTariff, -1L) != -1L && this.tariffChangeTasks.size() > 0) {
				handled = this.handleTariffChangeSms(smsNumber, smsBody
						, this.checkStartTimes.get(
								typeChangeTariff, -1L), activeNetworkType);
			} else if(this.bizStartTimes.size() > 0 && isTrackedSender(smsNumber)) {
				handled = this.handleOrderSms(smsNumber, smsBody, activeNetworkType);
			}
		}
		
		// Fallback for unhandled replies from the service number or an exchange sender within
		// 180000 ms (3 minutes) of the latest time in sentTimes: listeners get the SMS with the
		// awaited checks from getPendingChecks.
		if(!handled && (smsNumber.startsWith("10086") || isExchangeSender(smsNumber))) {
			long tmpLong = 0l;
			for(int i=0; i<this.sentTimes.size(); i++) {
				Long val = this.sentTimes.valueAt(i);
				if(val != null && val > tmpLong) tmpLong = val;
			}
			if(tmpLong != 0 
					&& (System.currentTimeMillis() - tmpLong < 180000L)) {
				List reminders = this.getPendingChecks(smsNumber, smsBody);
				if(reminders != null && reminders.size() > 0 
						&& this.resultListeners != null && this.resultListeners.size() > 0) {
					for(ResultListener callback : this.resultListeners) {
						callback.onSmsRecordsLoaded(smsNumber, smsBody, reminders);
					} 
				}
			    // Counted as handled whenever a send happened within the window, even when there
			    // were no reminders or no listeners.
			    handled = true;
			}
		}
		
		return handled;
	}

	@Override
	public boolean isMobileNumber(String smsNumber) {
		// Needs exactly 11 digits with one of the listed three-digit starts. A number starting 139
		// or 188 passes; one starting 154 or 184 fails.
		return smsNumber != null && smsNumber.length() == 11 
				&& DownloadUtils.containsMatch(
						smsNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}
	
	/**
	 * Starts a full check only when none is pending: checkTypes is filled from optimizeTypes and
	 * runOptimizeStep(-1) sends the first query. In every case the 10-minute (600000 ms)
	 * OptimizeTimeoutTask is restarted and replaces any earlier one.
	 */
	@Override
	public void startOptimize() {
		if(this.checkTypes.size() == 0) {
			// 初始化套餐优化检测：套餐名称、本月消费、套餐余量、在用业务
			for(int type : this.optimizeTypes) {
				this.checkTypes.put(type, type);
			}
			
			// 启动优化功能
			this.optimizing = true;
			this.runOptimizeStep(-1);
		} 
		
		// Cancelling and purging first keeps only one timeout task on the timer.
		if(this.periodicTask != null) {
			this.periodicTask.cancel();
			this.timer.purge();
		}
		this.periodicTask = new OptimizeTimeoutTask(this);
		// 10分钟后执行的定时任务
		timer.schedule(this.periodicTask, 10 * 60 * 1000);
	}
	
	/**
	 * 是否正在进行优化检测
	 */
	@Override
	public boolean isOptimizing() {
		return this.optimizing;
	}
	 
	/**
	 * 取在用业务的名称列表
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList();
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = this.dataStore.getMonthNotice(
				now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, typeBizList, this.imsi);
		if(notice != null) {
			JSONObject data = parser.parseValueAddedServices(notice.getContent());
			if(data != null) {
				JSONArray bizs = data.optJSONArray("bizs");
				if(bizs != null && bizs.length() > 0) {
					// The try wraps the whole loop, so a JSON error ends it and keeps the names
					// read so far. Empty names are skipped.
					try {
						for(int i=0; i<bizs.length(); i++) {
							JSONObject item = bizs.getJSONObject(i);
							if(item != null) {
								String name = item.optString("name");
								if(!DownloadUtils.isEmpty(name)) {
									list.add(name.trim().replace("*", ""));
								}
							}
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * 清理超时的业务开通任务，仍有任务在办理时给出提示
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean checkPendingBiz(String number, String body, String code) {
		boolean hasPendingTask = false;
		for(int i=0; i<orderTasks.size(); i++) {
			ContactInfo tmpInfo = (ContactInfo) orderTasks.get(i);
			if(tmpInfo != null) {
				// 清理超时
				StringBuffer sb = new StringBuffer(tmpInfo.getUrl());
				sb.append("_").append(tmpInfo.getDescription()).append("_").append(tmpInfo.getTitle());
				String key = sb.toString();
				Long tmpTime = (Long) this.bizStartTimes.get(key);
				// 360000 ms is 6 minutes. The start time is read with the same key subscribeBiz
				// stored.
				if(System.currentTimeMillis() - tmpTime > 360000) {
					orderTasks.remove(i);
					bizStartTimes.remove(key);
					// Clears every tracked sender, not only this order's, so replies from them
					// stop reaching handleOrderSms.
					bizNumberTimes.clear();
					// 办理超时
					if(tmpInfo.getRank() > 0) {
						dataStore.updateBusinessStatus(tmpInfo.getRank(), 4);
					}
				}
			}
		}
		
		if(orderTasks.size() > 0) {
			ContactInfo tmpInfo = (ContactInfo) orderTasks.get(0);
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onOrderResult(tmpInfo
							, "温馨提示"
							, "同一时刻只能办理一个业务，正在办理的是： " 
							+ tmpInfo.getTitle() + "，请您关闭“温馨提示”框等候！" 
							, false);
				}
			}
			hasPendingTask = true;
		} 
		
		return hasPendingTask;
	}
	
	
	/**
	 * 清理超时的退订任务，仍有任务在退订时给出提示
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean checkPendingUnsubscribe(String number) {
		boolean hasPendingTask = false;
		Long tmpTime;
		for(int i=0; i<cancelTasks.size(); i++) {
			ContactInfo task = (ContactInfo) cancelTasks.get(i);
			if(task != null) {
				String name = task.getTitle();
				boolean failed = false;
				tmpTime = (Long) this.cancelStartTimes.get(name);
				// Two stages, and either can expire the task: waiting for the list reply
				// (cancelStartTimes, over 660000 ms, 11 minutes) and waiting after the index was
				// sent (cancelTimes, over 360000 ms, 6 minutes).
				if(tmpTime != null && System.currentTimeMillis() - tmpTime > 660000) {
					this.cancelStartTimes.remove(name);
					failed = true;
				} 
				tmpTime = (Long) this.cancelTimes.get(name);
				if(tmpTime != null && System.currentTimeMillis() - tmpTime > 360000) {
					cancelTimes.remove(name);
					failed = true;
				}
				
				if(failed) {
					// Status 4 is written only when a record id was stored in rank.
					cancelTasks.remove(i);
					// 取消任务超时
					if(task.getRank() > 0) {
						dataStore.updateBusinessStatus(task.getRank(), 4);
					}
				}
			}
		}
		
		if(cancelTasks.size() > 0) {
			ContactInfo task = (ContactInfo) cancelTasks.get(0);
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onCancelResult(task
							, "温馨提示"
							, "同一时刻只能退订一个业务，正在退订的是："
									+ task.getTitle() + "，请您关闭“温馨提示”框等候！",
							false);
				}
			}
			hasPendingTask = true;
		}
		return hasPendingTask;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean checkPendingExchange(String number) {
		boolean hasPendingTask = false;
		Long tmpTime;
		if(exchangeTasks.size() > 0) {
			for(int i=0; i<exchangeTasks.size(); i++) {
				PagedItem task = (PagedItem) exchangeTasks.get(i);
				if(task != null) {
					String name = task.getName();
					tmpTime = (Long) this.exchangeTimes.get(name);
					if(tmpTime != null) {
						// 660000 ms is 11 minutes. The sender key is removed too, so later SMS
						// from that number are no longer taken as exchange replies.
						if(System.currentTimeMillis() - tmpTime > 660000) {
							exchangeTimes.remove(name);
							exchangeNumberTimes.remove(task.getSmsNumber());
							exchangeTasks.remove(i);
							// 兑换任务超时
							if(task.getRecordId() > 0) {
								dataStore.updateExchangeStatus(
										task.getRecordId(), -2);
							}
						}
					} 
				}
			}
		}
		
		if(exchangeTasks.size() > 0) {
			PagedItem task = (PagedItem) exchangeTasks.get(0);
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onSmsConfirmed("温馨提示"
							, "同一时刻只能兑换一个商品，正在兑换的是："
									+ task.getName() + "，请您关闭“温馨提示”框等候！",
							false);
				}
			}
			hasPendingTask = true;
		}
		return hasPendingTask;
	}
	
	/**
	 * 查询套餐包流量及资费套餐信息
	 */
	@Override
	public void queryFreeUsage(long timeout, long retryTimeout) {
		boolean hasResult = false;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		NoticeInfo info24 = dataStore.getMonthNotice(
				year, month, this.typeNetDetail, this.imsi);
		NoticeInfo info34 = dataStore.getMonthNotice(
				year, month, this.typeMealDetail, this.imsi);
		
		// info24与info34的时差在5分钟内的，就记作同一组短信
		if(info24 != null && info34 != null) {
			long diffTime = info24.getReceiveTime().getTime() 
					- info34.getReceiveTime().getTime();
			// Unlike queryBalance, timeout 0 does not accept any age here: the stored pair is used
			// only when younger than timeout.
			if((diffTime > -300000 && diffTime < 300000)
					&& (info24 != null
					&& (System.currentTimeMillis() - info24.getReceiveTime().getTime() < timeout))) {
				JSONObject netInfo = parser.parseDataUsage(info24.getContent());
				JSONObject mealInfo = parser.parseComboInfo(info34.getContent());
				if(netInfo != null && mealInfo != null) {
					hasResult = true;
					this.notifyUsageSummary(netInfo, mealInfo, info24.getReceiveTime());
				}
			}
		}
		
		// Same pairing rule as queryBalance. A pair already in flight blocks a second send.
		if(!hasResult && this.mealResults.size() == 0) {
			mealResults.put(typeNetDetail, placeholder);
			mealResults.put(typeMealDetail, placeholder);
			// 查询套餐包流量
			sendSmsWithTask("10086", 
					(String) this.sendCodes.get(typeNetDetail), typeNetDetail, 
					null, 
					new ChangeFeePlanNameTimeout(this, typeNetDetail), 
					retryTimeout);
			
			// 查询资费套餐信息
			sendSmsWithTask("10086", 
					(String) this.sendCodes.get(typeMealDetail), typeMealDetail, 
					null, 
					new ChangeFeePlanNameTimeout(this, typeMealDetail), 
					retryTimeout);
			
		}
	}
	
	/**
	 * 查询在用业务
	 */
	@Override
	public void queryBizList(long timeout, long retryTimeout) {
		boolean hasResult = false;
		Calendar now = Calendar.getInstance();
		NoticeInfo info = dataStore.getMonthNotice(
				now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, typeBizList, this.imsi);
		if(info != null) {
			if(System.currentTimeMillis() - info.getReceiveTime().getTime() 
					< timeout) {
				JSONObject datas = parser.parseValueAddedServices(info.getContent());
				if(datas != null) {
					hasResult = true;
					// A null sender keeps handleBizList from sending a cancel index for a stored
					// list.
					this.handleBizList(null, datas, info.getReceiveTime());
				}
			}
		}
		
		// 未从本地数据取到，通过短信取数据
		if(!hasResult) {
			this.sendSms("10086", 
					(String) this.sendCodes.get(typeBizList), typeBizList, 
					null, retryTimeout);
		}
	}
	
	/**
	 * 查询积分
	 */
	@Override
	public void queryIntegral(long timeout, long retryTimeout) {
		boolean hasResult = false;
		Calendar now = Calendar.getInstance();
		NoticeInfo info = dataStore.getMonthNotice(
				now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, typePoints, this.imsi);
		if(info != null) {
			// timeout 0 accepts a stored notice of any age.
			if(System.currentTimeMillis() - info.getReceiveTime().getTime() < timeout
					|| timeout == 0) {
				JSONObject datas = parser.parseScore(info.getContent());
				if(datas != null) {
					this.notifyScore(datas, info.getReceiveTime());
					hasResult = true;
				}
			}
		}
		
		// 未从本地数据取到，通过短信取数据
		if(!hasResult) {
			this.sendSms("10086", 
					(String) this.sendCodes.get(typePoints), typePoints, 
					null, retryTimeout);
		}
	}
	
	/**
	 * 资费变更任务超过11分钟视为超时
	 * @param smsNumber
	 * @return
	 */
	@Override
	public boolean checkPendingPackageChange(String smsNumber) {
		boolean hasPendingTask = false;
		Long tmpTime;
		if(tariffChangeTasks.size() > 0) {
			for(int i=0; i<tariffChangeTasks.size(); i++) {
				RecordInfo task = (RecordInfo) tariffChangeTasks.get(i);
				if(task != null) {
					String name = task.getTitle();
					tmpTime = (Long) this.tariffChangeTimes.get(name);
					if(tmpTime != null) {
						// 660000 ms is 11 minutes. The task, its start time and, when a record
						// exists, its status are cleared together.
						if(System.currentTimeMillis() - tmpTime > 660000) {
							tariffChangeTimes.remove(name);
							tariffChangeTasks.remove(i);
							// 资费变更任务超时
							if(task.getRecordId() > 0) {
								dataStore.updatePackageChangeStatus(
										task.getRecordId(), -2);
							}
						}
					} 
				}
			}
		}
		
		if(tariffChangeTasks.size() > 0) {
			RecordInfo task = (RecordInfo) tariffChangeTasks.get(0);
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onSmsSent("温馨提示"
							, "同一时刻只能更换一个资费套餐，正在更换的是："
									+ task.getTitle() + "，请您关闭“温馨提示”框等候！",
							false);
				}
			}
			hasPendingTask = true;
		}
		return hasPendingTask;
	}
	
	/**
	 * 处理资费变更的回复短信，只处理第一个任务
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private boolean handleTariffChangeSms(String smsNumber, String smsBody, 
			long timeoutTime, int type) {
		boolean success = false;
		if(tariffChangeTasks != null && tariffChangeTasks.size() > 0) {
			Iterator it = tariffChangeTasks.iterator();
			if(it.hasNext()) {
				RecordInfo task = (RecordInfo) it.next();
				// 收费提示
				if(smsBody.indexOf("元/分钟") != -1 
						&& smsBody.indexOf("请回复“是”确认办理") != -1) {
					// A fee prompt that asks for confirmation gets the confirm reply sent to the
					// same sender, and a new 5-minute timeout replaces the old one. The task stays
					// in the list for the final reply.
					checkStartTimes.delete(typeChangeTariff);
					this.removeTask(timeoutTime, type); 
					sendSmsWithTask(smsNumber, "是", typeChangeTariff, 
							null, 
							new ExchangeFeePlanTimeout(this, typeChangeTariff, 
									task), 
							300000L);
					success = true;
				} else if(smsBody.indexOf("您已成功订购") != -1 && smsBody.indexOf("00:00:00生效") != -1) {
					// Success, refusal and busy replies all remove the task and its start time,
					// write record status 0, 3 or 2, and notify listeners. Only the busy case
					// reports false. Any other reply returns false.
					it.remove();
					checkStartTimes.delete(typeChangeTariff);
					tariffChangeTimes.remove(task.getTitle());
					if(task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
					}
					if(this.resultListeners != null && this.resultListeners.size() > 0) {
						for(ResultListener callback : this.resultListeners) {
							callback.onSmsSent("办理结果", smsBody, true);
						}
					}
					this.removeTask(timeoutTime, type);
					success = true;
				} else if((smsBody.indexOf("您有限制业务") != -1 && smsBody.indexOf("不能办理该业务") != -1)
						|| (smsBody.indexOf("当前产品无法转入") != -1 && smsBody.indexOf("无互转关系") != -1)) {
					it.remove();
					checkStartTimes.delete(typeChangeTariff);
					tariffChangeTimes.remove(task.getTitle());
					if(task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
					}
					if(this.resultListeners != null && this.resultListeners.size() > 0) {
						for(ResultListener callback : this.resultListeners) {
							callback.onSmsSent("办理结果", smsBody, true);
						}
					}
					this.removeTask(timeoutTime, type);
					success = true;
				} else if(smsBody.indexOf("系统繁忙，请您稍后再试") != -1) {
					// The task ends here too, so a later retry starts from a fresh changePackage
					// call.
					it.remove();
					checkStartTimes.delete(typeChangeTariff);
					tariffChangeTimes.remove(task.getTitle());
					if(task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 2);
					}
					if(this.resultListeners != null && this.resultListeners.size() > 0) {
						for(ResultListener callback : this.resultListeners) {
							callback.onSmsSent("办理结果", smsBody, false);
						}
					}
					this.removeTask(timeoutTime, type);
					success = true;
				}
			}
		}
		return success;
	}
	
	/**
	 * 处理积分兑换失败的回复短信，只处理第一个任务
	 */
	@SuppressWarnings("rawtypes")
	private boolean handleExchangeSms(String smsNumber, String smsBody, 
			long timeoutTime, int type) {
		if(exchangeTasks.size() > 0) {
			Iterator it = exchangeTasks.iterator();
			if(it.hasNext()) {
				PagedItem task = (PagedItem) it.next();
				// Only the three failure replies are recognised. The task ends, both exchange keys
				// are removed and record status 1 is written. Any other reply returns false.
				if(smsBody.indexOf("积分值不足不能办理该业务") != -1
						|| smsBody.indexOf("兑换编码对应的礼品已经下线") != -1
						|| smsBody.indexOf("由于积分不足扣减失败") != -1) {
					exchangeTimes.remove(task.getName());
					exchangeNumberTimes.remove(task.getSmsNumber());
					if(this.resultListeners != null && this.resultListeners.size() > 0) {
						for(ResultListener callback : this.resultListeners) {
							callback.onSmsConfirmed("兑换结果", smsBody, false);
						}
					}
					it.remove();
					checkStartTimes.delete(typeExchangeBiz);
					if(task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					this.removeTask(timeoutTime, type);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 处理退订结果短信
	 */
	@SuppressWarnings("rawtypes")
	private boolean handleCancelSms(String smsNumber, String smsBody, 
			long timeoutTime, int type) {
		boolean handled = false;
		// Accepts replies only from senders with one of the two listed prefixes, and only while a
		// cancellation task exists.
		if(cancelTasks.size() > 0 && smsBody != null 
				&& (smsNumber.startsWith("10086") || smsNumber.startsWith("10658"))) {
			Iterator it = cancelTasks.iterator();
			// Unlike the other handlers, every task in the list is tested, and each matching one
			// ends with the same reply.
			while(it.hasNext()) {
				ContactInfo task = (ContactInfo) it.next();
				if((smsBody.indexOf("您取消") != -1 && smsBody.indexOf("已被成功受理") != -1)
						|| smsBody.indexOf("您已取消") != -1
						|| smsBody.indexOf("您已成功取消") != -1
						|| smsBody.indexOf("下月起不再收取费用") != -1) {
					it.remove();
					checkStartTimes.delete(typeCancelBiz);
					cancelTimes.remove(task.getTitle());
					if(task.getRank() > 0) {
						dataStore.updateBusinessStatus(task.getRank(), 0);
					}
					if(this.resultListeners != null && this.resultListeners.size() > 0) {
						for(ResultListener callback : this.resultListeners) {
							callback.onCancelResult(task, "退订结果", smsBody, true);
						}
					}
					this.removeTask(timeoutTime, type);
					handled = true;
					continue;
				}
				if((smsBody.indexOf("您要退订的") != -1 && smsBody.indexOf("退订失败") != -1)
						|| smsBody.indexOf("欢迎进入陕西移动短信营业厅，请回复序号") != -1) {
					// A menu reply counts as a failure, and listeners get a fixed message in place
					// of the menu text.
					if(smsBody.indexOf("欢迎进入陕西移动短信营业厅，请回复序号") != -1) {
						smsBody = "此业务在套餐有效期内，不可退订。中国移动";
					}
					it.remove();
					checkStartTimes.delete(typeCancelBiz);
					cancelTimes.remove(task.getTitle());
					if(task.getRank() > 0) {
						dataStore.updateBusinessStatus(task.getRank(), 3);
					}
					if(this.resultListeners != null && this.resultListeners.size() > 0) {
						for(ResultListener callback : this.resultListeners) {
							callback.onCancelResult(task, "退订失败", smsBody, false);
						}
					}
					this.removeTask(timeoutTime, type);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * 处理业务开通的回复短信，只处理第一个任务
	 */
	@SuppressWarnings("rawtypes")
	private synchronized boolean handleOrderSms(String smsNumber, String smsBody, int type) {
		String reply = null;
		boolean handled = false;
		// Checks the first task's reply in this order: duplicate-order phrases end it with status
		// 1; confirmation prompts get an automatic reply and keep it; success phrases end it with
		// status 0; known refusals or a busy reply end it with status 3; finally, the task's
		// region keywords count as success. A reply matching none of these returns false.
		if(orderTasks != null && orderTasks.size() > 0) {
			Iterator it = orderTasks.iterator();
			if(it.hasNext()) {
				ContactInfo task = (ContactInfo) it.next();
				if(smsBody.indexOf("不能重复订购") == -1
						&& smsBody.indexOf("您已申请办理了") == -1
						&& smsBody.indexOf("您已经开通") == -1) {
					if(smsBody.indexOf("您是否要开通") == -1
							&& smsBody.indexOf("您已经办理了") == -1
							&& smsBody.indexOf("您将订购") == -1
							&& smsBody.indexOf("您正申请订购") == -1
							&& smsBody.indexOf("您将开通") == -1) {
						if(smsBody.indexOf("您已经成功订购") == -1
								&& smsBody.indexOf("您已成功订购") == -1
								&& smsBody.indexOf("已被成功受理") == -1
								&& smsBody.indexOf("您已成功开通") == -1
								&& smsBody.indexOf("您已开通") == -1
								&& smsBody.indexOf("成功开通") == -1
								&& smsBody.indexOf("成功办理") == -1) {
							// Refusal and busy replies use status 3 and report false. A match
							// against the task's comma-separated region keywords is taken as
							// success.
							if((smsBody.indexOf("预约的限制业务") != -1
									&& smsBody.indexOf("不能办理") != -1)
									|| smsBody.indexOf("当前的产品不能开通") != -1
									|| (smsBody.indexOf("由于您没有办理") != -1
									&& smsBody.indexOf("不能开通") != -1)
									|| (smsBody.indexOf("办理失败") != -1
									&& smsBody.indexOf("推荐的业务") != -1)) {
								it.remove();
								removeTaskAndBizMap(task, "办理结果", smsBody, 3, false, type);
								handled = true;
							} else if(smsBody.indexOf("对不起，系统忙，") != -1) {
								it.remove();
								removeTaskAndBizMap(task, "办理结果", smsBody, 3, false, type);
								handled = true;
							} else if(matchesAny(smsBody, task.getRegion())) {
								it.remove();
								removeTaskAndBizMap(task, "办理结果", smsBody, 0, true, type);
								handled = true;
							}
						} else {
							it.remove();
							removeTaskAndBizMap(task, "办理结果", smsBody, 0, true, type);
							// A successful data top-up also starts TopUpThread.
							if(task.getTitle() != null && task.getTitle().indexOf("流量加油包") != -1) {
								new TopUpThread(this).start();
							}
							handled = true;
						}
					} else {
						// 需要回复确认
						if(smsBody.indexOf("回复0") != -1 || smsBody.indexOf("回复“0”") != -1) {
							reply = "0";
						} else if(smsBody.indexOf("回复1") != -1 || smsBody.indexOf("回复“1”") != -1) {
							reply = "1";
						} else if(smsBody.indexOf("回复是") != -1 || smsBody.indexOf("回复“是”") != -1) {
							reply = "是";
						} else if(smsBody.indexOf("回复\" 是\" 确认") != -1) {
							reply = "是";
						}
						// The first matching pattern sets the reply, so a prompt offering both 0
						// and 1 gets 0. When none matches nothing is sent, yet the SMS still
						// counts as handled and the task stays.
						if(reply != null) {
							SmsManager.getDefault().sendTextMessage(smsNumber, null, reply, null, null);
						}
						Log.d("CheckSmsSxImpl",
								"业务办理确认回复： send cmd=" + reply + ",sender=" + smsNumber);
						handled = true;
					}
				} else {
					// Duplicate or already-opened replies end the task with status 1 and report
					// false.
					it.remove();
					removeTaskAndBizMap(task, "办理结果", smsBody, 1, false, type);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * 短信内容是否包含以逗号分隔的任一关键字
	 */
	private boolean matchesAny(String smsBody, String keywords) {
		if(keywords != null) {
			// Full-width commas become ASCII commas first, so "a，b" and "a,b" both split into two
			// keywords. Empty pieces are skipped, and null keywords give false.
			keywords = keywords.replace("，", ",");
			for(String keyword : keywords.split(",")) {
				if(keyword.length() > 0 && smsBody.indexOf(keyword) != -1) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * 结束业务开通任务并通知结果
	 */
	void removeTaskAndBizMap(ContactInfo info, String title, String message, 
			int status, boolean success, int type) {
		if(info != null) {
			StringBuffer sb = new StringBuffer(info.getUrl());
			sb.append("_").append(info.getDescription()).append("_").append(info.getTitle());
			String key = sb.toString();
			Log.d("CheckSmsSxImpl", "removeTaskAndBizMap,key=" + key);
			// removeBizTask must run before bizStartTimes.remove, because it reads the start time
			// by this key to cancel the timeout task.
			this.removeBizTask(key, type);
			this.bizStartTimes.remove(key);
			// Every tracked sender is cleared, consistent with one order at a time.
			this.bizNumberTimes.clear();
			if(info.getRank() > 0) {
				dataStore.updateBusinessStatus(info.getRank(), status);
				// ReportStatusThread runs only for orders with a saved record and a positive notify
				// flag.
				if(info.getDuration() > 0) {
					new ReportStatusThread(this, info, status).start();
				}
			}
			if(this.resultListeners != null && this.resultListeners.size() > 0) {
				for(ResultListener callback : this.resultListeners) {
					callback.onOrderResult(info, title, message, success);
				}
			}
		}
	}
	
	/**
	 * 取消业务开通的超时任务
	 */
	private void removeBizTask(String key, int type) {
		// The start time is the pendingMap key that subscribeBiz used, so the scheduled timeout is
		// cancelled here. Without a start time nothing is cancelled or updated.
		Long startTime = (Long) this.bizStartTimes.get(key);
		if(startTime != null) {
			Log.d("CheckSmsSxImpl", "removeBizTask,key=" + key + ",exitTime=" + startTime);
			TimerTask task = (TimerTask) this.pendingMap.get(startTime);
			if(task != null) {
				task.cancel();
			}
			dataStore.updateTaskStatus(startTime.longValue(), typeBizTimeout, type);
		}
	}
	
	/**
	 * 处理话费余额信息
	 * @param balanceInfo
	 * @param netInfo
	 * @param receiveTime
	 */
	private void notifyBalance(JSONObject balanceInfo, JSONObject netInfo, Date receiveTime) {
		// Sends nothing unless both halves are present and a listener exists. The items are taken
		// from the balance result; netInfo here is the used-fee result, whose use value goes to
		// listeners.
		if(balanceInfo != null && netInfo != null && this.resultListeners != null && this.resultListeners.size() > 0) {
			JSONArray items;
			JSONObject item;
			ResultHolder model;
			List mealList = new ArrayList();
			if((items = balanceInfo.optJSONArray("items")) != null)  {
				if(items != null && items.length() > 0) {
					for(int i=0; i< items.length(); i++) {
						try {
							item = items.getJSONObject(i);
							model = new ResultHolder();
							model.setName(item.optString("name"));
							model.setValue(item.optString("value"));
							mealList.add(model);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} 
			}
			for(ResultListener callback : this.resultListeners) {
				callback.onNetUsageUpdated(netInfo.optDouble("use"), 
						balanceInfo.optDouble("balance"), 
						mealList, 
						receiveTime);
			}
		}
	}
	
	private void notifyMonthlyBill(JSONObject datas, Date receiveTime) {
		if(datas != null && this.resultListeners != null && this.resultListeners.size() > 0) {
			JSONArray items;
			JSONObject item;
			ResultHolder model;
			List gridList = new ArrayList();
			
			// The grid always starts with a total row, followed by one row per parsed item.
			model = new ResultHolder();
			model.setName("月总消费");
			model.setValue(Double.valueOf(datas.optDouble("total")));
			gridList.add(model);
			if((items = datas.optJSONArray("items")) != null)  {
				if(items != null && items.length() > 0) {
					for(int i=0; i< items.length(); i++) {
						try {
							item = items.getJSONObject(i);
							model = new ResultHolder();
							model.setName(item.optString("name"));
							model.setValue(item.optString("value"));
							gridList.add(model);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			for(ResultListener callback : this.resultListeners) {
				// A non-empty errmsg makes each listener get onBalanceUpdated(3, errmsg) instead
				// of the grid. optString returns "" when the key is absent, so the grid is the
				// normal path.
				String errMsg = datas.optString("errmsg");
				if(errMsg != null && errMsg.length() != 0) {
					callback.onBalanceUpdated(3, datas.optString("errmsg"));
					continue;
				}
				callback.onCallDetailsUpdated(datas.optInt("year_int"), 
						datas.optInt("month_int"), 
						gridList, 
						receiveTime);
			}
		}
	}

	private void notifyFeeItems(JSONObject datas, Date receiveTime) {
		if(datas != null && this.resultListeners != null && this.resultListeners.size() > 0) {
			List gridList = new ArrayList();
			JSONArray items;
			JSONArray array;
			JSONObject item, tmp;
			ResultHolder model, secondModel;
			if((items = datas.optJSONArray("items")) != null)  {
				if(items != null && items.length() > 0) {
					for(int i=0; i< items.length(); i++) {
						try {
							item = items.getJSONObject(i);
							model = new ResultHolder();
							model.setName(item.optString("name"));
							model.setValue(item.optString("value"));
							gridList.add(model);
							
							// Builds two levels: each item may carry its own items array, which
							// becomes the sub-list of its row.
							if((array = item.optJSONArray("items")) != null 
									&& array.length() > 0) {
								List subList = new ArrayList();
								for(int j=0; j<array.length(); j++) {
									tmp = array.optJSONObject(j);
									if(tmp != null) {
										secondModel = new ResultHolder();
										secondModel.setName(tmp.optString("name"));
										secondModel.setValue(tmp.optString("value"));
										subList.add(secondModel);
									}
								}
								model.setItems(subList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Listeners get the month total alongside the grid.
			for(ResultListener callback : this.resultListeners) {
				callback.onAccountUpdated(
						datas.optDouble("total"), gridList, receiveTime);
			}
		}
	}
	
	private void notifyTariff(JSONObject datas, Date receiveTime) {
		if(datas != null && this.resultListeners != null && this.resultListeners.size() > 0) {
			for(ResultListener callback : this.resultListeners) {
				// Passes the base name, tariff name and tariff info to every listener with the
				// receive time.
				callback.onBizUpdated("陕西移动", 
						datas.optString("baseName"), 
						datas.optString("tariffName"), 
						datas.optString("tariffInfo"), 
						receiveTime);
			}
		}
	}
	
	private void notifyUsageSummary(JSONObject netInfo, JSONObject mealInfo, Date receiveTime) {
		if(netInfo != null && this.resultListeners != null && this.resultListeners.size() > 0) {
			Map summaryMap = new HashMap();
			JSONArray array;
			
			// 数据流量信息
			double netUse, netLeave;
			// optDouble gives NaN for a missing key, and NaN > 0 is false, so a missing data
			// summary adds no net entry.
			netUse = netInfo.optDouble("netUse");
			netLeave = netInfo.optDouble("netLave");
			if(netUse > 0 || netLeave > 0) {
				StatisticsItem model = new StatisticsItem();
				model.setName("数据流量");
				model.setUsed(Double.valueOf(netUse));
				model.setRemaining(Double.valueOf(netLeave));
				if((array = netInfo.optJSONArray("netList")) != null 
						&& array.length() > 0) {
					List netList = new ArrayList();
					for(int i=0; i<array.length(); i++) {
						StatisticsItem subModel = new StatisticsItem();
						try {
							subModel.setName(array.getJSONObject(i).optString("name"));
							subModel.setTotal(Double.valueOf(array.getJSONObject(i).optDouble("netTotal")));
							subModel.setUsed(Double.valueOf(array.getJSONObject(i).optDouble("netUse")));
							subModel.setRemaining(
									Double.valueOf(array.getJSONObject(i).optDouble("netLave")));
							subModel.setAttribute((Object) array.getJSONObject(i).optString("attr"));
							netList.add(subModel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					model.setItems(netList);
				}
				summaryMap.put("net", model);
			}
			
			// WLAN信息
			int wlanTotal = 0, wlanUse = 0, wlanLeave = 0;
			// Only netInfo is checked for null above. The WLAN, call and SMS entries read mealInfo
			// directly, and each is added only when its total is above 0.
			wlanTotal = mealInfo.optInt("wlanTotal");
			if(wlanTotal > 0) {
				StatisticsItem model = new StatisticsItem();
				model.setName(mealInfo.optString("wlanName"));
				model.setTotal(Integer.valueOf(wlanTotal));
				wlanUse = mealInfo.optInt("wlanUse");
				model.setUsed(Integer.valueOf(wlanUse));
				wlanLeave = mealInfo.optInt("wlanLave");
				model.setRemaining(Integer.valueOf(wlanLeave));
				model.setUnit(mealInfo.optString("wlanUnit"));
				if((array = mealInfo.optJSONArray("wlanList")) != null 
						&& array.length() > 0) {
					List wlanList = new ArrayList();
					for(int i=0; i<array.length(); i++) {
						StatisticsItem subModel = new StatisticsItem();
						try {
							subModel.setName(array.getJSONObject(i).optString("name"));
							subModel.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("wlanTotal")));
							subModel.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("wlanUse")));
							subModel.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("wlanLave")));
							subModel.setUnit("M");
							wlanList.add(subModel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					model.setItems(wlanList);
				}
				summaryMap.put("wlan", model);
			}
			
			// 通话时长信息
			int callTotal = 0, callUse = 0, callLeave = 0;
			callTotal = mealInfo.optInt("callTotal");
			if(callTotal > 0) {
				StatisticsItem model = new StatisticsItem();
				model.setName("总通话时长");
				model.setTotal(Integer.valueOf(callTotal));
				callUse = mealInfo.optInt("callUse");
				model.setUsed(Integer.valueOf(callUse));
				callLeave = mealInfo.optInt("callLave");
				model.setRemaining(Integer.valueOf(callLeave));
				if((array = mealInfo.optJSONArray("callList")) != null 
						&& array.length() > 0) {
					List callList = new ArrayList();
					for(int i=0; i<array.length(); i++) {
						StatisticsItem subModel = new StatisticsItem();
						try {
							subModel.setName(array.getJSONObject(i).optString("name"));
							subModel.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("callTotal")));
							subModel.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("callUse")));
							subModel.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("callLave")));
							callList.add(subModel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					model.setItems(callList);
				}
				summaryMap.put("call", model);
			}
			
			// 短信条数信息
			int smsTotal = 0, smsUse = 0, smsLeave = 0;
			smsTotal = mealInfo.optInt("smsTotal");
			if(smsTotal > 0) {
				StatisticsItem model = new StatisticsItem();
				model.setName("免费短信条数");
				model.setTotal(Integer.valueOf(smsTotal));
				smsUse = mealInfo.optInt("smsUse");
				model.setUsed(Integer.valueOf(smsUse));
				smsLeave = mealInfo.optInt("smsLave");
				model.setRemaining(Integer.valueOf(smsLeave));
				if((array = mealInfo.optJSONArray("smsList")) != null 
						&& array.length() > 0) {
					List smsList = new ArrayList();
					for(int i=0; i<array.length(); i++) {
						StatisticsItem subModel = new StatisticsItem();
						try {
							subModel.setName(array.getJSONObject(i).optString("name"));
							subModel.setTotal(Integer.valueOf(array.getJSONObject(i).optInt("smsTotal")));
							subModel.setUsed(Integer.valueOf(array.getJSONObject(i).optInt("smsUse")));
							subModel.setRemaining(Integer.valueOf(array.getJSONObject(i).optInt("smsLave")));
							smsList.add(subModel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					model.setItems(smsList);
				}
				summaryMap.put("sms", model);
			}
			
			// The map holds up to four entries keyed net, wlan, call and sms.
			for(ResultListener callback : this.resultListeners) {
				callback.onIntegralUpdated(summaryMap, receiveTime);
			}
		}
	}
	
	/**
	 * Compares the new list with this month's stored list by name. Names in currentList but not
	 * stored are flagged and added to removeList; stored names missing from currentList go to
	 * appendList. Each entry is a one-entry map from name to value. Without a stored notice, both
	 * lists stay empty.
	 */
	@SuppressWarnings("rawtypes")
	private void buildBizDiff(List currentList, List appendList, List removeList) {
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		NoticeInfo info = this.dataStore.getMonthNotice(y, m
				, typeBizList, this.imsi);
		if(info != null) {
			Calendar.getInstance().setTime(info.getReceiveTime());
			JSONObject bizInfo = parser.parseValueAddedServices(info.getContent());
			
			if(bizInfo != null) {
				ResultHolder model;
				Map flagMap = new HashMap();
				Map bizMap = new HashMap();
				JSONArray fees = bizInfo.optJSONArray("bizs");
				if(fees != null && fees.length() > 0) {
					JSONObject items;
					for(int i=0; i<fees.length(); i++) {
						try {
							items = fees.getJSONObject(i);
							bizMap.put(items.optString("name"), items.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// The value is stored as a string with "" prepended, so a null value becomes
				// "null" and is still a non-null key value.
				if(currentList != null && currentList.size() > 0) {
					String key;
					for(Object obj : currentList) {
						model = (ResultHolder) obj;
						key = model.getName();
						if(key != null) {
							flagMap.put(key, "" + model.getValue());
							if(bizMap.get(key) == null) {
								model.setFlag(Boolean.valueOf(true));
								Map tmp = new HashMap();
								tmp.put(key, flagMap.get(key));
								removeList.add(tmp);
							}
						}
					}
				}
				
				// Each stored name absent from the new list goes to appendList with its stored
				// value.
				Iterator it = bizMap.keySet().iterator();
				String key;
				while(it.hasNext()) {
					key = (String) it.next();
					if(flagMap.get(key) == null) {
						Map tmp = new HashMap();
						tmp.put(key, bizMap.get(key));
						appendList.add(tmp);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void handleBizList(String senderNumber, JSONObject datas, Date receiveTime) {
		// Turns a parsed list into rows and, when a sender is given, answers a pending
		// cancellation with the index of the matching business. A result without a bizs array
		// clears both cancellation time maps. Listeners then get the totals, the rows and the
		// change lists from buildBizDiff.
		List list = new ArrayList();
		int good = 0;
		int bad = 0;
		int index = 0;
		ResultHolder model;
		good = datas.optInt("total");
		bad = datas.optInt("free");
		
		JSONArray items;
		JSONObject item;
		if((items = datas.optJSONArray("bizs")) != null) {
			if(items != null && items.length() > 0) {
				for(int i=0; i<items.length(); i++) {
					try {
						item = items.getJSONObject(i);
						model = new ResultHolder();
						index = item.optInt("index", 0);
						model.setName(item.optString("name"));
						model.setValue(Integer.valueOf(item.optInt("value", 0)));
						list.add(model);
						
						// 取消任务
						if(senderNumber != null 
								&& cancelTasks.size() > 0 && index > 0) {
							// Asterisks are removed from both names before comparing, and the row
							// name keeps the stripped form for listeners.
							String bizName;
							ContactInfo task;
							for(int j=0; j<cancelTasks.size(); j++) {
								task = (ContactInfo) cancelTasks.get(j);
								if(task != null) {
									bizName = task.getTitle().replace("*", "");
									if(model.getName() != null) {
										model.setName(model.getName().replace("*", ""));
									}
									// On a match the list stage ends and the index stage begins:
									// cancelStartTimes gives way to cancelTimes, a business record
									// with status 2 is stored in rank, and the index is sent with
									// a 5-minute timeout.
									if(bizName.equals(model.getName())) {
										this.cancelStartTimes.remove(
												task.getTitle());
										this.cancelTimes.put(task.getTitle(), 
												System.currentTimeMillis());
										task.setRank(dataStore.insertBusinessRecord(
												this.deviceId
												, this.imsi
												, task.getTitle()
												, task.getLevel()
												, 2
												, -1
												, -1
												, -1));
										this.sendSmsWithTask(senderNumber
												, Integer.toString(index)
												, typeCancelBiz
												, null
												, new UnsubscribeTimeoutTask7(this, 
														typeCancelBiz, 
														bizName)
												, 300000L);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} 
		} else {
			// 全部退订
			if(!this.cancelStartTimes.isEmpty()) this.cancelStartTimes.clear();
			if(!this.cancelTimes.isEmpty()) this.cancelTimes.clear();
		}
		ArrayList appendList = new ArrayList();
		ArrayList removeList = new ArrayList();
		// handleBizList must run before the reply is saved, since this diff reads the stored
		// notice.
		this.buildBizDiff(list, appendList, removeList);
		
		for(ResultListener callback : this.resultListeners) {
			callback.onCallUsageUpdated(good
					, bad
					, list
					, receiveTime
					, appendList
					, removeList);
		}
	}
	
	/**
	 * Averages bills over several months. Each named item is summed across the months that have a
	 * bill, then divided by that count and rounded to two decimals. Example: totals 30.5 and 40
	 * over two months give 35.25. Each month's own rows go into settingCache under the int made
	 * from year followed by month.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void  handleBillDetails(List fullList, Date date) {
		if(fullList != null && fullList.size() > 0
				&& this.resultListeners != null && this.resultListeners.size() > 0) {
			 ApiResponse source;
			 List<ResultHolder> gridList = new ArrayList();
			 Map nameMap = new HashMap();
			 SparseArray settingCache = new SparseArray();
			 ResultHolder model, sumModel;
			for(Object obj : fullList) {
				source = (ApiResponse) obj;
				JSONObject tmpData = source.getBill();
				if(tmpData != null) {
					List detailList = new ArrayList();
					sumModel = new ResultHolder();
					sumModel.setName("月总消费");
					sumModel.setValue(Double.valueOf(tmpData.optDouble("total")));
					detailList.add(sumModel);
					model = (ResultHolder) nameMap.get(sumModel.getName());
					if(model == null) {
						model = new ResultHolder();
						model.setName(sumModel.getName());
						model.setValue(sumModel.getValue());
						gridList.add(model);
						nameMap.put(sumModel.getName(), model);
					} else {
						double n1 = ((Double) model.getValue()).doubleValue();
						double n2 = ((Double) sumModel.getValue()).doubleValue();
						model.setValue(Double.valueOf(n1 + n2));
					}
					
					JSONArray items = tmpData.optJSONArray("items");
					if(items != null && items.length() > 0) {
						JSONObject tmp;
						for(int i=0; i<items.length(); i++) {
							try {
								tmp = items.getJSONObject(i);
								model = new ResultHolder();
								model.setName(tmp.optString("name"));
								model.setValue(Double.valueOf(tmp.optDouble("value", 0)));
								detailList.add(model);
								
								sumModel = (ResultHolder) nameMap.get(model.getName());
								if(sumModel == null) {
									sumModel = new ResultHolder();
									sumModel.setName(model.getName());
									sumModel.setValue(model.getValue());
									gridList.add(sumModel);
									nameMap.put(model.getName(), sumModel);
								} else {
									double n1 = ((Double) sumModel.getValue()).doubleValue();
									double n2 = ((Double) model.getValue()).doubleValue();
									sumModel.setValue(Double.valueOf(n1 + n2));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
						
					StringBuilder key = new StringBuilder();
					key.append(source.getYear()).append(source.getMonth()); 
					// The key is year and 0-based month as digits. Months sharing a key would
					// overwrite each other and lower the divisor.
					settingCache.put(DownloadUtils.toInt(key.toString()), detailList);
				}
			}
			// 求平均值
			DecimalFormat df = new DecimalFormat("0.00");
			// settingCache.size() is the number of months with a bill, so months without a bill do
			// not lower the average.
			for(ResultHolder value : gridList) {
				if(value.getValue() != null) {
					value.setValue(Double.valueOf(DownloadUtils.toDouble(df.format
							(((Double)value.getValue()).doubleValue()/settingCache.size()))));
				}
			}
			
			StringBuilder key = new StringBuilder();
			key.append(((ApiResponse)fullList.get(0)).getYear()).append(
					((ApiResponse)fullList.get(0)).getMonth()).append(
							fullList.size());
			// Removes the request under the key made from the first entry's year and month
			// followed by the list size.
			int cacheKey = Integer.parseInt(key.toString());
			this.billCache.delete(cacheKey);
			
			for(ResultListener callback : this.resultListeners) {
				callback.onTariffUpdated(
						((ApiResponse)fullList.get(0)).getYear(), 
						((ApiResponse)fullList.get(0)).getMonth(),
						fullList.size(),
						gridList,
						settingCache,
						date);
			}
		}
	}
	
	private void notifyScore(JSONObject datas, Date receiveTime) {
		// datas is read without a null check. Both callers pass only a non-null parse result.
		int score = datas.optInt("score");
		
		// 返给业务
		if(this.resultListeners != null && this.resultListeners.size() > 0) {
			for(ResultListener callback : this.resultListeners) {
				callback.onMessageCountUpdated(score);
			}
		}
	}
	
	/**
	 * Removes the finished type (-1 removes nothing) and starts the next query with a 20-second
	 * cache window and a 5-minute SMS timeout. When no type is left, it reports the check
	 * finished, starts OptimizeThread2 when apiClient is set, and clears optimizing.
	 */
	private void runOptimizeStep(int finishedType) {
		if(this.optimizing) {
			if(finishedType != -1) this.checkTypes.delete(finishedType);
			if(this.checkTypes.size() > 0) {
				// keyAt(0) is the smallest remaining type, because SparseIntArray keeps its keys
				// sorted, so the order is package, monthly bill, usage, business list.
				switch(this.checkTypes.keyAt(0)) {
				case typeCurrentPackage:
					this.queryBaseInfo(20000L, 300000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener observer : this.syncListeners) {
							observer.onMessage("检查基础信息");
						}
					}
					break;
				case typeNetUsage:
					this.queryFreeUsage(20000L, 300000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener observer : this.syncListeners) {
							observer.onMessage("检查套餐余量");
						}
					}
					break;
				case typeMonthlyBill:
					this.queryBill(20000L, 300000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener observer : this.syncListeners) {
							observer.onMessage("检查本月消费");
						}
					}
					break;
				case typeBizList:
					this.queryBizList(20000L, 300000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener observer : this.syncListeners) {
							observer.onMessage("检查在用业务");
						}
					}
					break;
				}
			} else {
				// 检测查询完毕
				if(syncListeners != null && syncListeners.size() > 0) {
					for(SyncListener observer : this.syncListeners) {
						observer.onComplete();
					}
				}
				
				// 结束检测，开始优化
				if(apiClient != null) {
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener observer : this.syncListeners) {
							observer.onMessage("正在优化..");
						}
					}
					// Starts only once every queued type has been removed from checkTypes, and
					// only when apiClient is set.
					new OptimizeThread2(this).start();
				} else {
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener observer : this.syncListeners) {
							observer.onFailure(1, "系统错误，无法优化!");
						}
					}
				}
				
				// Cleared whether or not OptimizeThread2 started, so a later startOptimize can
				// begin a new check.
				this.optimizing = false;
			}
		}
	}

	/**
	 * Scans the month's stored list for the given kind: 2 for data, 1 for WLAN, 3 for SMS. Any
	 * other type returns 0.
	 */
	@Override
	public double getFee(int type) {
		double fee = 0d;
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		NoticeInfo info;
		JSONArray array = null;
		switch(type) {
		case 2:
			info =  this.dataStore.getMonthNotice(year, month
					, typeNetDetail, this.imsi);
			if(info != null && info.getContent() != null) {
				JSONObject netInfo = parser.parseDataUsage(info.getContent());
				if(netInfo != null) {
					array = netInfo.optJSONArray("netList"); 
				}
			}
			if(array != null && array.length() > 0 
					&& "移动数据流量" != null) {
				JSONObject item;
				for(int i=0; i<array.length(); i++) {
					try {
						item = array.getJSONObject(i);
						if(item != null) {
							String name = item.optString("name");
							String tmp = DownloadUtils.findFirstMatch(name, "\\d+元");
							// The fee is the number just before the currency unit in the item
							// name, so a name containing "20元" gives 20. A name without such a
							// number gives 0.
							if(tmp != null) fee = DownloadUtils.toInt(tmp.replace("元", ""));
							else fee = 0d;
							if(name.indexOf("移动数据流量") != -1 && fee > 0) {
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached at the end of every pass that does not break. If no item matches,
					// the loop therefore leaves fee at 0, and only a break keeps a found value.
					fee = 0d;
				}
			}
			break;
		case 1:
			info =  this.dataStore.getMonthNotice(year, month
					, typeMealDetail, this.imsi);
			if(info != null && info.getContent() != null) {
				JSONObject netInfo = parser.parseComboInfo(info.getContent());
				if(netInfo != null) {
					array = netInfo.optJSONArray("wlanList"); 
				}
			}
			if(array != null && array.length() > 0 
					&& "WLAN" != null) {
				JSONObject item;
				for(int i=0; i<array.length(); i++) {
					try {
						item = array.getJSONObject(i);
						if(item != null) {
							String name = item.optString("name");
							String tmp = DownloadUtils.findFirstMatch(name, "\\d+元");
							if(tmp != null) fee = DownloadUtils.toInt(tmp.replace("元", ""));
							else fee = 0d;
							if(name.indexOf("WLAN") != -1 && fee > 0) {
								break;
							} 
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					fee = 0d;
				}
			}
			break;
		case 3:
			info = this.dataStore.getMonthNotice(year, month
					, typeMealDetail, this.imsi);
			if(info != null && info.getContent() != null) {
				JSONObject smsInfo = parser.parseComboInfo(info.getContent());
				if(smsInfo != null) {
					array = smsInfo.optJSONArray("smsList"); 
				}
			}
			if(array != null && array.length() > 0 
					&& "短信优惠包" != null) {
				JSONObject item;
				for(int i=0; i<array.length(); i++) {
					try {
						item = array.getJSONObject(i);
						if(item != null) {
							String name = item.optString("name");
							String tmp = DownloadUtils.findFirstMatch(name, "\\d+元");
							if(tmp != null) fee = DownloadUtils.toInt(tmp.replace("元", ""));
							else fee = 0d;
							if(name.indexOf("短信优惠包") != -1 && fee > 0) {
								break;
							} 
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					fee = 0d;
				}
			}
			break;
		}
		
		return fee;
	}
	
	/**
	 * Maps the second half of each pair to the type listeners know: typeAccumulated to
	 * typeBalance, and typeNetDetail and typeMealDetail to typeNetUsage.
	 */
	@Override
	public void notifyCallbacks(int type, String message) {
		switch(type) {
		case typeAccumulated:
			type = typeBalance;
			break;
		case typeMealDetail:
			type = typeNetUsage;
			break;
		case typeNetDetail:
			type = typeNetUsage;
			break;
		}
		super.notifyCallbacks(type, message);
	}

	/**
	 * 剩余流量不足时返回建议办理的流量业务
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List getFlowSuggestions() {
		// Estimates the general data left in MB, starting from the local byte count. Night and TD
		// usage are subtracted, and on a night package so is local traffic between 0 and 7 on the
		// notice day. Packs opened since the notice raise the total. Suggestions come back only
		// when the remaining amount is at or below the threshold from loadNetSettings; otherwise
		// the result is null.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		UsageStatistics stat = this.getMonthStatistics(year, month, true);
		long localData = 0;
		if(stat != null) localData = stat.getSentBytes() + stat.getReceivedBytes() + stat.getExtraBytes();
		double netTotal, netUse;
		Map netInfo;
		NoticeInfo info = dataStore.getMonthNotice(
				year, month, typeNetDetail, this.imsi);
		if(info != null && info.getContent() != null) {
			netInfo = this.summarizeNetData(info.getContent());
			// This total already excludes the night and TD allowances, because summarizeNetData
			// subtracts their netTotal.
			netTotal = (Double) netInfo.get("total");
			netUse = (Double) netInfo.get("use");
			double netTotal3g = (Double) netInfo.get("totalTd");
			double netUse3g = (Double) netInfo.get("useTd");
			
			// 如果相差8M以上，全部用本地的
			if(localData - (long)(netUse * 1024 * 1024d) > 8 * 1024 * 1024) {
				// 取出短信时间点的本地数据
				now.setTime(info.getReceiveTime());
				// When local use exceeds the reported use by more than 8 MB (8 * 1024 * 1024
				// bytes), local use is rebuilt as the reported MB plus local traffic since the
				// notice's day and hour, plus getFreeQuota.
				stat = this.dataStore.getUsageSince(this.imsi, year, month
						, now.get(Calendar.DAY_OF_MONTH)
						, now.get(Calendar.HOUR_OF_DAY));
				if(stat != null) {
					stat.setExtraBytes(this.getFreeQuota(year, month, 0));
					localData = (long)(netUse * 1024l * 1024l) + stat.getSentBytes() + stat.getReceivedBytes() + stat.getExtraBytes();
				}
			}
			
			double nightUse = (Double) netInfo.get("useNight");
			// Night and TD use are reported in MB and converted to bytes before being subtracted.
			if(nightUse > 0) localData -= (long)(nightUse * 1024 * 1024);
			if(netUse3g > 0) localData -= (long)(netUse3g * 1024 * 1024);
			if((info.getContent()).indexOf("夜猫") != -1) {
				// 夜猫套餐剔除凌晨0点至7点的本地流量
				Calendar notice = Calendar.getInstance();
				notice.setTime(info.getReceiveTime());
				int localYear = notice.get(Calendar.YEAR);
				int localMonth = notice.get(Calendar.MONTH);
				int localDay = notice.get(Calendar.DAY_OF_MONTH);
				// Takes hours 0 to 7 on the day the notice was received, not today.
				stat = this.dataStore.getUsageBetweenHours(this.imsi, localYear, localMonth, localDay, 
						0, 7);
				if(stat != null) {
					localData -= stat.getSentBytes() + stat.getReceivedBytes();
				}
			}
			
			// Packs opened after the notice are not in the SMS totals yet. Their allowance in MB
			// is added by name: 10 for the 3-yuan pack, 100 for the 10-yuan one.
			List delist = dataStore.getOpenedBusinessesSince(this.imsi, info.getReceiveTime());
			// 加上已开通加油包的流量
			for(Object obj : delist) {
				Map model = (Map) obj;
				String packageName = (String) model.get("name");
				if(packageName == null) continue;
				// 3块钱的加油包是10M
				if(packageName.indexOf("3元") != -1 
						&& packageName.indexOf("流量加油包") != -1) {
					netTotal += 10;
				} else if(packageName.indexOf("10元") != -1 
						&& packageName.indexOf("加油包") != -1) {
					netTotal += 100;
				} 
			}
			
			// 剩余流量低于阈值时返回推荐业务
			List result = null;
			ScheduleItem scheduleItem = this.loadNetSettings();
			double threshold = scheduleItem.getThreshold();
			// Remaining MB is the total minus local bytes in MB. Example: a total of 100 and 95 MB
			// used locally give 5, which meets a threshold of 9 and yields suggestions.
			double itemNum = netTotal - (double)(localData / 1024d / 1024d);
			if(itemNum <= threshold) {
				// 没有TD额度
				if(netTotal3g == 0) {
					// Without a TD allowance, every online recommendation is returned with
					// priority 1 and total 2, or a single default item when there are none.
					result = new ArrayList();
					List<ContactInfo> onlineList = scheduleItem.getRecommendations();
					if(onlineList != null && onlineList.size() != 0) {
						for(ContactInfo obj : onlineList) {
							obj.setPriority(1);
							obj.setTotal(2);
							result.add(obj);
						}
					} else {
						ContactInfo tmpInfo = new ContactInfo();
						// 默认提示信息
						tmpInfo.setName("net");
						tmpInfo.setUrl("JYB10");
						tmpInfo.setDescription("10086");
						tmpInfo.setTitle("10元普通加油包");
						tmpInfo.setRegion("已成功开通10元普通加油包");
						tmpInfo.setImagePath("流量已不足9M，建议开通10元普通加油包\n优化后可省90元。");
						tmpInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通10元普通加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						tmpInfo.setPriority(1);
						tmpInfo.setTotal(2);
						result.add(tmpInfo);
					}
					return result;
				}
				
				// With a TD allowance, suggestions also need the reported general use itself to
				// leave at most the threshold, after removing night and TD use.
				if(netTotal - (netUse - nightUse - netUse3g) <= threshold) {
					result = new ArrayList();
					double tdRemain = netTotal3g - netUse3g;
					// 时间用的NOTICE的
					now.setTime(info.getReceiveTime());
					stat = this.dataStore.getUsageSince(this.imsi, year, month
							, now.get(Calendar.DAY_OF_MONTH)
							, now.get(Calendar.HOUR_OF_DAY));
					// Integer division by 1024 twice gives whole MB of local traffic since the
					// notice; TD remainder minus this decides the wording below.
					double dayTdUse = stat != null ? (stat.getSentBytes() + stat.getReceivedBytes()) / 1024l / 1024l : 0d;
					
					List<ContactInfo> onlineList = scheduleItem.getRecommendations();
					ContactInfo tmpInfo = null;
					if(onlineList == null || onlineList.size() == 0) {
						tmpInfo = new ContactInfo();
						// 默认提示信息
						tmpInfo.setName("net");
						tmpInfo.setUrl("JYB10");
						tmpInfo.setDescription("10086");
						tmpInfo.setTitle("10元普通加油包");
						tmpInfo.setRegion("已成功开通10元普通加油包");
						tmpInfo.setImagePath("流量已不足9M，建议开通10元普通加油包\n优化后可省90元。");
						tmpInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通10元普通加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						tmpInfo.setPriority(1);
						tmpInfo.setTotal(2);
						result.add(tmpInfo);
					} 
					
					// TD流量也不足时，返回普通流量的方案
					if(tdRemain - dayTdUse <= threshold) {
						// When TD data is also short, online recommendations get their all-low
						// text and are returned. With no online list, only the default item comes
						// back.
						if(onlineList != null && onlineList.size() > 0) {
							for(ContactInfo obj : onlineList) {
								if(!DownloadUtils.isEmpty(obj.getAllLowTip()) && !DownloadUtils.isEmpty(obj.getAllLowDetail())) {
									obj.setImagePath(obj.getAllLowTip());
									obj.setContent(obj.getAllLowDetail());
								}
								obj.setPriority(1);
								obj.setTotal(2);
								result.add(obj);
							}
							return result;
						}
					} else {
						// With the default item, its text is switched to the general-only wording
						// and only that item is returned.
						if(tmpInfo != null) {
							tmpInfo.setImagePath("普通流量已不足9M，建议开通10元普通加油包\n优化后可省90元。");
							tmpInfo.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元普通加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
							return result;
						}
						// Otherwise the online recommendations get their normal-low text when both
						// tip and detail are non-empty.
						for(ContactInfo obj : onlineList) {
							if(!DownloadUtils.isEmpty(obj.getNormalLowTip()) && !DownloadUtils.isEmpty(obj.getNormalLowDetail())) {
								obj.setImagePath(obj.getNormalLowTip());
								obj.setContent(obj.getNormalLowDetail());
							}
							obj.setPriority(1);
							obj.setTotal(2);
							result.add(obj);
						}
					}
					return result;
				}
			}
		}
		
		// Reached when there is no stored data notice or the remaining data is above the
		// threshold.
		return null;
	}

	/**
	 * 处理套餐包流量详情
	 * @param smsBody
	 * @return
	 */
	private Map summarizeNetData(String smsBody) {
		// Example: use 60 and remaining 40 give a total of 100. A night item with netTotal 30 and
		// a td item with netTotal 20 bring it down to 50, and their use is summed into useNight
		// and useTd. When the body does not parse, every value is 0 and no use key is written.
		Map resultMap = new HashMap();
		double total = 0, use = 0, leave = 0;
		JSONObject netInfo = parser.parseDataUsage(smsBody);
		double total3G = 0, use3G = 0;
		double totalNight = 0, useNight = 0;
		if(netInfo != null) {
			use = netInfo.optDouble("netUse");
			leave = netInfo.optDouble("netLave");
			total = use + leave;
			useNight = 0;
			
			JSONArray array = netInfo.optJSONArray("netList");
			if(array != null && array.length() > 0) {
				String attr;
				JSONObject obj;
				for(int i=0; i<array.length(); i++) {
					obj = array.optJSONObject(i);
					attr = obj.optString("attr");
					if(attr == null || (!attr.equals("night") && !attr.equals("td"))) {
						continue;
					}
					
					if(attr.equals("night")) {
						useNight += obj.optDouble("netUse");
						totalNight += obj.optDouble("netTotal");
					} else if(attr.equals("td")) {
						use3G += obj.optDouble("netUse");
						total3G += obj.optDouble("netTotal");
					}
					// Runs only for night and td items, since the others were skipped above.
					total = total - obj.optDouble("netTotal");
				}
			}
			// Written only when parsing succeeded. The other keys are always present, with 0 by
			// default.
			resultMap.put("use", use);
		} 
		resultMap.put("total", total);
		resultMap.put("totalTd", total3G);
		resultMap.put("totalNight", totalNight);
		resultMap.put("useTd", use3G);
		resultMap.put("useNight", useNight);
		return resultMap;
	}
	
	/**
	 * Ends an overrunning full check: drops the types still to query and clears optimizing.
	 */
	@Override
	public boolean stopOptimize() {
		// Returns false when nothing is queued. The 10-minute periodicTask is left scheduled
		// either way.
		if (this.checkTypes.size() == 0) {
			return false;
		}
		this.checkTypes.clear();
		this.optimizing = false;
		return true;
	}
}

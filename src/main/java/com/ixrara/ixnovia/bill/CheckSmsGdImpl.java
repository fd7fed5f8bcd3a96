/*
 * Answers account queries for one province and runs subscribe, unsubscribe, point-exchange and
 * package-change requests by texting command codes to a service number and parsing the text
 * replies. Query methods first try a same-day cached reply in pendingReplies, then a stored
 * monthly notice from dataStore, and send an SMS only when neither is fresh enough. Incoming texts
 * enter through handleSms, which picks a parser and handler from the reply wording and from the
 * types that have an entry in checkStartTimes, then passes results to every ResultListener. Each
 * multi-step request is held as the single element of its task list plus timestamp maps, so a
 * second request of the same kind is refused until the first ends or goes stale. startOptimize
 * chains four queries through optimizeStep, and each parsed reply advances the chain.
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
 * Extends BaseSmsChecker, whose inherited fields (dataStore, imsi, iccid, deviceId,
 * checkStartTimes, sentTimes, pendingPayloads, pendingMap, timer, resultListeners, syncListeners,
 * apiClient) are read and written directly throughout. The TYPE_ constants key every SparseArray
 * here and every stored notice.
 */
public class CheckSmsGdImpl extends BaseSmsChecker {

	/**
	 * Saved with every notice in handleSms and returned by getProvinceCode.
	 */
	private final String provinceCode3 = "gd";
	/**
	 * Every query command is sent to this number, and handleSms treats senders whose number starts
	 * with it as operator replies.
	 */
	private final String serviceNumber = "10086";
	/**
	 * Passed as the first argument of onBizUpdated in handleBaseInfo.
	 */
	private final String provinceName = "广东移动";
	
	/**
	 * Request type codes shared by serviceCodes, checkStartTimes, optimizeSteps, pendingReplies
	 * and dataStore notices. TYPE_BALANCE_ALT is the second of the two balance queries that
	 * queryBalance sends together; its value 21 lies outside 0 to 10, so it never shares a key
	 * with the other types.
	 */
	public final int TYPE_INFO = 0;
	public final int TYPE_BALANCE = 1;
	public final int TYPE_MONTH_TOTAL = 2;
	public final int TYPE_MONTH_BILL = 3;
	public final int TYPE_FLOW = 4;
	public final int TYPE_PACKAGE = 5;
	public final int TYPE_SCORE = 6;
	public final int TYPE_UNSUBSCRIBE = 7;
	public final int TYPE_EXCHANGE = 8;
	public final int TYPE_BIZ_SMS = 9;
	public final int TYPE_PACKAGE_CHANGE = 10;
	public final int TYPE_BALANCE_ALT = 21;
	
	/**
	 * Maps a request type to the SMS body sent for it. TYPE_MONTH_TOTAL and TYPE_MONTH_BILL share
	 * one prefix that callers extend with year and two-digit month, TYPE_INFO and TYPE_FLOW share
	 * one command, and the unsubscribe, exchange, business and package-change types have no entry
	 * because their bodies come from the request.
	 */
	private SparseArray serviceCodes;
	/**
	 * Unsubscribe code to the time its business-list query was sent; checkPendingUnsubscribe drops
	 * the task once this is more than 11 minutes old.
	 */
	Map orderTimes;
	/**
	 * Unsubscribe code to the time handleBizList texted back the list index; the task goes stale
	 * after 6 minutes here.
	 */
	Map cancelTimes;
	/**
	 * Exchange name to request time; checkPendingExchange drops the task after 11 minutes.
	 */
	Map exchangeTimes;
	/**
	 * Keyed by the number the exchange command was sent to; isSpecialSender accepts any sender
	 * that starts with one of these keys as an expected reply.
	 */
	Map exchangeParamTimes;
	/**
	 * Keyed by url_description_title of the business being opened. The stored start time is also
	 * the pendingMap key of its timeout task.
	 */
	Map bizTimes;
	/**
	 * Keyed by the business description and website; isWatchedSender matches incoming sender
	 * numbers against these prefixes.
	 */
	Map bizKeywordTimes;
	/**
	 * Each task list below holds at most one active request, because every method that adds to a
	 * list first requires it to be empty.
	 */
	List unsubscribeTasks = null;
	List bizTasks = null;
	List exchangeTasks;
	/**
	 * Batches of ApiResponse for a multi-month bill request; handleSms fills bills into the batch
	 * at index 0 and handleMonthBill deletes it by a key built from year, month and size.
	 */
	private SparseArray monthBillBatches;
	/**
	 * Types still to run in the optimize sequence, each stored with key equal to value.
	 * SparseIntArray keeps keys sorted, so keyAt(0) is always the smallest and steps run in the
	 * order 0, 2, 4, 5.
	 */
	SparseIntArray optimizeSteps;
	/**
	 * True from startOptimize until optimizeStep empties optimizeSteps or stopOptimize runs; reply
	 * handlers advance the sequence only while it is set.
	 */
	boolean optimizing;
	private int[] optimizeTypes = new int[]{TYPE_INFO, TYPE_MONTH_TOTAL, TYPE_FLOW, TYPE_PACKAGE};
	/**
	 * The single pending timeout for an optimize run; each startOptimize replaces it rather than
	 * adding another.
	 */
	private TimerTask optimizeTimer;
	/**
	 * Type to a cached reply string read by useCachedReply; handlers remove the entry once they
	 * parse a fresh reply of that type.
	 */
	private SparseArray pendingReplies;
	/**
	 * Holds the two halves of a balance query. emptyJson in a slot marks a half still awaited, and
	 * handleBalance runs only once neither slot holds that marker.
	 */
	SparseArray balanceReplies;
	private UsageTextParser parser;
	List packageTasks;
	Map packageTimes;
	/**
	 * Compared only by identity, as the waiting marker in balanceReplies; its content is never
	 * read.
	 */
	private final JSONObject emptyJson = new JSONObject();

	@Override
	public void startOptimize() {
		// Only a call with no steps left reloads the four steps and starts the chain; a call
		// during a run keeps the remaining steps and only restarts the timeout.
		if (optimizeSteps.size() == 0) {
			int size = optimizeTypes.length;
			for(int i=0;i<size;i++) {
				int step = optimizeTypes[i];
				optimizeSteps.put(step, step);
			}
			optimizing = true;
			// -1 deletes nothing, so optimizeStep starts the lowest queued type, TYPE_INFO.
			optimizeStep(-1);
		}
		// The previous timeout is cancelled and purged from the timer so only one remains armed
		// for the run.
		if (optimizeTimer != null) {
			optimizeTimer.cancel();
			timer.purge();
		}
		optimizeTimer = new OptimizeTimeoutTask(this);
		// OptimizeTimeoutTask fires 10 minutes (600000 ms) after the latest startOptimize call.
		timer.schedule(optimizeTimer, 600000L);
	}

	/**
	 * The parser must exist before any query or handleSms call, and initState builds every map and
	 * list the other methods use, so neither step can be skipped.
	 */
	public CheckSmsGdImpl(Context ctx)
	{
		super(ctx);
		parser = new UsageTextParser();
		initState();
	}
	
	private void initState()
	{
		serviceCodes = new SparseArray();
		// Because info and flow use the same command and both month queries the same prefix,
		// handleSms tells their replies apart by wording rather than by the command sent.
		serviceCodes.put(TYPE_INFO, "CXTC");
		serviceCodes.put(TYPE_MONTH_TOTAL, "ZD");
		serviceCodes.put(TYPE_MONTH_BILL, "ZD");
		serviceCodes.put(TYPE_BALANCE, "101");
		serviceCodes.put(TYPE_BALANCE_ALT, "102");
		serviceCodes.put(TYPE_FLOW, "CXTC");
		serviceCodes.put(TYPE_PACKAGE, "0000");
		serviceCodes.put(TYPE_SCORE, "MZ");
		orderTimes = new HashMap();
		cancelTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeParamTimes = new HashMap();
		bizTimes = new HashMap();
		bizKeywordTimes = new HashMap();
		bizTasks = new ArrayList();
		unsubscribeTasks = new ArrayList();
		exchangeTasks = new ArrayList();
		monthBillBatches = new SparseArray();
		optimizeSteps = new SparseIntArray();
		packageTasks = new ArrayList();
		packageTimes = new HashMap();
		pendingReplies = new SparseArray();
		balanceReplies = new SparseArray();
	}

	@Override
	public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
		if (numberCityId > 0) {
			return userCityId == numberCityId ? 1 : 2;
		}
		else {
			if (number.startsWith("0")) {
				return number.substring(0,4).equals(userCityCode) ? 1 : 2;
			}
			else {
				return (number.length() == 8 || number.length() == 7 || number.equals("12580")) ? 1:0;
			}
		}
	}

	@Override
	public String getProvinceCode() {
		return provinceCode3;
	}

	@Override
	public String normalizeError(int type, int ret, String text) {
		switch(type) {
			case 1:
				if (ret == 0 && text != null) {
					if (text.indexOf("下账期间暂不提供余额查询") != -1) {
						text = "已用话费及余额\n正进行月初出帐";
					}
					else if (text.indexOf("检查不到您的sim卡,") != -1) {
						text = "检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
			case 6:
				if (ret == 0 && text != null) {
					if (text.indexOf("暂不提供积分查询") != -1 && text.indexOf("号后再查询") != -1) {
						text = "您的累计积分\n正进行月初出账";
					}
					else if (text.indexOf("检查不到您的sim卡,") != -1) {
						text = "检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
			case 5:
				if (ret == 0 && text != null && text.indexOf("检查不到您的sim卡,") != -1) {
					text = "检查不到您的sim卡\n无法执行操作!";
				}
				break;
		}
		return text;
	}

	@Override
	public List getUnsubscribableBizList(int code) {
		List items = new ArrayList();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);
		List list = (List) dataStore.getBusinessRecords(imsi, code);
		Map bizMap = new HashMap();
		ContactInfo item = null;
		if (list != null) {
			for(int k=0;k<list.size();k++) {
				item = (ContactInfo)list.get(k);
				// Records are keyed by title, so a later record with the same title replaces an
				// earlier one and duplicates collapse.
				bizMap.put(item.getTitle(), item);
			}
		}
		Calendar cal2 = Calendar.getInstance();
		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(year2, month2, TYPE_PACKAGE, imsi);
		if (notice != null) {
			JSONObject json2 = parser.parseBizList(notice.getContent());
			if (json2 != null) {
				JSONArray arr2 = json2.optJSONArray("bizs");
				if (arr2 != null) {
					for(int h=0;h<arr2.length();h++) {
						try {
							JSONObject json3 = (JSONObject)arr2.getJSONObject(h);
							// Names found in the current list are removed, so what remains are
							// records absent from it; a malformed entry is skipped and the loop
							// continues.
							if (bizMap.get(json3.optString("name")) != null) {
								bizMap.remove(json3.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		items.addAll(bizMap.values());
		return items;
	}

	@Override
	public List getPendingChecks(String number, String text) {
		List dataList = null;
		Map item = null;
		// With no type pending, only a watched business sender still gets a list, which then holds
		// just the business entry.
		if ((checkStartTimes.size() > 0 && (number.startsWith(serviceNumber) || isSpecialSender(number))) || isWatchedSender(number)) {
			dataList = new ArrayList(); 
			for(int i=0;i<checkStartTimes.size();i++) {
				int type = checkStartTimes.keyAt(i);
				long startTime = (Long)checkStartTimes.valueAt(i);
				item = new HashMap();
				item.put("type", type);
				item.put("checkTime", startTime);
				switch(type) {
					// Multi-step types are listed only while their task list has an entry; an
					// exchange also requires the sender to be the exchange target.
					case TYPE_PACKAGE_CHANGE:
						if (packageTasks.size() > 0) {
							RecordInfo task = (RecordInfo)packageTasks.get(0);
							item.put("param", task.getTitle());
							dataList.add(item);
						}
						break;
					case TYPE_EXCHANGE:
						if (exchangeTasks.size() > 0 && isSpecialSender(number)) {
							PagedItem task = (PagedItem)exchangeTasks.get(0);
							item.put("param",task.getName());
							dataList.add(item);
						}
						break;
					case TYPE_UNSUBSCRIBE:
						if (unsubscribeTasks.size() > 0) {
							ContactInfo biz = (ContactInfo)unsubscribeTasks.get(0);
							item.put("param", biz.getTitle());
							dataList.add(item);
						}
						break;
					default:
						dataList.add(item);
						break;
				}
			}
			// At most one business entry is added, built from bizTasks[0]; the loop breaks after
			// the first value.
			if (bizTimes.size() > 0 && isWatchedSender(number)) {
				Iterator it = bizTimes.values().iterator();
				item = null;
				while(it.hasNext()) {
					long startTime = (Long)it.next();
					item = new HashMap();
					ContactInfo biz = (ContactInfo)bizTasks.get(0);
					item.put("type", TYPE_BIZ_SMS);
					item.put("checkTime", startTime);
					item.put("param", biz.getTitle());
					dataList.add(item);
					break;
				}
			}
		}
		return dataList;
	}

	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Day is set to 1 before changing year and month so a month shorter than today's date
		// cannot roll the calendar into the next month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		// The cache key uses the requested year and month but today's day.
		boolean found = useCachedReply(TYPE_MONTH_BILL, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day);
		if (!found) {
			NoticeInfo item = dataStore.getMonthNotice(year, month, TYPE_MONTH_BILL, imsi);
			JSONObject json = null;
			if (item != null && (json = parser.parseMonthBill(item.getContent(),year,month + 1)) != null) {
				handleMonthTotal(json,item.getReceiveTime());
				found = true;
			}
			if (!found) {
				// Only months 1 to 5 back from now are queried; the current month (0), future
				// months and anything 6 or more back get the fixed notice instead.
				int monthsAgo = monthsBetween(cal, Calendar.getInstance());
				if (monthsAgo > 0 && monthsAgo < 6) {
					StringBuffer sb = new StringBuffer(((String)serviceCodes.get(TYPE_MONTH_BILL)));
					sb.append(year);
					sb.append(month + 1 < 10 ? "0" + (month + 1) : month + 1);
					// The payload keeps the zero-based month; handleSms adds 1 when it parses the
					// reply.
					ApiResponse resp = new ApiResponse();
					resp.setYear(year);
					resp.setMonth(month);
					sendSms(serviceNumber,sb.toString(),TYPE_MONTH_BILL,resp, timeout);
				}
				else {
					notifyCallbacks(TYPE_MONTH_BILL, "尊敬的客户,短信营业厅暂只提供最近6个月的话费信息查询");
				}
			}
		}
	}

	@Override
	public void queryBaseInfo(long limitTime, long timeout) {
		boolean found =  false;
		Calendar cal = Calendar.getInstance();
		NoticeInfo item = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_INFO, imsi);
		JSONObject json = null;
		// A limitTime of 0 accepts a stored notice of any age; otherwise the notice must be
		// younger than limitTime.
		if (item != null && (System.currentTimeMillis() - item.getReceiveTime().getTime() < limitTime || limitTime == 0L) && (json = parser.parseBaseInfo(item.getContent())) != null) {
			handleBaseInfo(json, item.getReceiveTime());
			found = true;
			// A stored hit during optimization advances the sequence at once, as a fresh reply
			// would.
			if (optimizing && optimizeSteps.indexOfKey(TYPE_INFO) >= 0) {
				optimizeStep(TYPE_INFO);
			}
		}
		if (!found) {
			sendSms(serviceNumber,(String)serviceCodes.get(TYPE_INFO), TYPE_INFO, null, timeout);
		}
	}

	@Override
	public synchronized void subscribeBiz(ContactInfo biz, String shortCode,long timeout) {
		Log.e("CheckSmsGdImpl", biz.getTitle() + "," + biz.getUrl() + "," + biz.getDescription() + "," + biz.getLevel());
		if (bizTasks.size() == 0) {
			bizTasks.add(biz);
			StringBuffer sb = new StringBuffer(biz.getUrl());
			sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
			long now = System.currentTimeMillis();
			String key = sb.toString();
			// checkPendingBiz and finishTask rebuild this same url_description_title key, so all
			// three must build it the same way.
			bizTimes.put(sb.toString(), now);
			// Registering description and website lets isWatchedSender accept replies from those
			// senders while the task runs.
			bizKeywordTimes.put(biz.getDescription(), now);
			if (biz.getWebsite() != null && biz.getWebsite().length() > 0) {
				bizKeywordTimes.put(biz.getWebsite(), now);
			}
			StringBuilder stb = new StringBuilder();
			// The timeout message is prepared now; status 1 with a non-empty phone names that
			// number in it.
			if (biz.getStatus() == 1 &&  biz.getPhone() != null && biz.getPhone().length() > 0) {
				stb.append("尊敬的").append(biz.getPhone()).append("客户，您好！您申请开通").append(biz.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			}
			else {
				stb.append("尊敬的客户，您好！您申请开通").append(biz.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			HandleBusinessTimeoutTask task = new HandleBusinessTimeoutTask(this, key,biz,stb);
			// pendingMap is keyed by the same start time stored in bizTimes, which is how
			// removeBizTask finds and cancels this task.
			pendingMap.put(now, task);
			timer.schedule(task,timeout);
			// The returned record id is kept as the rank; later status updates run only when it is
			// positive.
			biz.setRank(dataStore.insertBusinessRecord(deviceId, imsi, biz.getTitle(),biz.getLevel(),biz.getPriority(),-1,biz.getTotal(),biz.getWeight()));
			if (biz.getStatus() == 0) {
				SmsManager.getDefault().sendTextMessage(serviceNumber, null, biz.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for(ResultListener listener : (List<ResultListener>) resultListeners) {
						listener.onOrderResult(biz, "温馨提示", "尊敬的客户！系统已为您提交开通" + biz.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			}
			else {
				OpenBusinessThread sendThread = new OpenBusinessThread(this,shortCode,biz);
				sendThread.start();
			}
		}
		else {
			// A second request is not queued; listeners are only told which business is already
			// being opened.
			ContactInfo previousTask = (ContactInfo)bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onOrderResult(biz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + previousTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	@Override
	public void unsubscribeBiz(String code, Integer serial, long timeout) {
		if (unsubscribeTasks.size() == 0) {
			// Starts the 11-minute window that checkPendingUnsubscribe checks.
			orderTimes.put(code, System.currentTimeMillis());
			ContactInfo biz = new ContactInfo();
			biz.setTitle(code);
			biz.setPriority(2);
			biz.setLevel(serial);
			unsubscribeTasks.add(biz);
			for(ResultListener item : (List<ResultListener>) resultListeners) {
				item.onCancelResult(biz, "温馨提示", "即将为您办理退订业务，本次退订的是" + code + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
			sendSmsWithTask(serviceNumber, (String)serviceCodes.get(TYPE_PACKAGE), TYPE_PACKAGE,null,new ServiceUnsubscribeTimeoutTask(this, TYPE_PACKAGE, code, biz), timeout);
		}
		else {
			ContactInfo previousTask = (ContactInfo)unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener item : (List<ResultListener>) resultListeners) {
					item.onCancelResult(previousTask, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + previousTask.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	@Override
	public void changePackage(String code, Integer state, String number,
			String key) {
		RecordInfo previousTask = null;
		if (packageTasks.size() == 0) {
			RecordInfo task = new RecordInfo();
			task.setPackageId(state);
			task.setTitle(code);
			task.setSmsBody(key);
			task.setSmsNumber(number);
			packageTasks.add(task);
			// Starts the 11-minute window that checkPendingPackageChange checks.
			packageTimes.put(code, System.currentTimeMillis());
			// The record id is kept so reply handlers and staleness checks can update its status;
			// only positive ids are updated.
			task.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, code, state, -1));
			sendSmsWithTask(number, key, TYPE_PACKAGE_CHANGE, null, new ChangePackageTimeoutTask(this,TYPE_PACKAGE_CHANGE,code,task), 300000L);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onSmsSent("温馨提示","即将为您更换资费套餐，您本次办理的是" + code + "，请您关闭“温馨提示”框等候！",false);
				}
			}
		}
		else if (resultListeners != null && resultListeners.size() > 0) {
			previousTask = (RecordInfo)packageTasks.get(0);
			for(ResultListener item : (List<ResultListener>) resultListeners) {
				item.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + previousTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	@Override
	public void exchangeIntegral(String name, Integer serial, String giftName, String key,
			long timeout) {
		PagedItem previousTask = null;
		if (exchangeTasks.size() == 0) {
			PagedItem item = new PagedItem();
			item.setScore(serial);
			item.setName(name);
			item.setSmsBody(key);
			item.setSmsNumber(giftName);
			exchangeTasks.add(item);
			exchangeTimes.put(name, System.currentTimeMillis());
			exchangeParamTimes.put(giftName, System.currentTimeMillis());
			// The record id is kept so handleExchangeReply and checkPendingExchange can set its
			// final status.
			item.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, name,serial,-1));
			sendSmsWithTask(giftName, key, TYPE_EXCHANGE,null,new ExchangeGiftTimeout(this,TYPE_EXCHANGE,name,giftName,item), timeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + name + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		else if (resultListeners != null && resultListeners.size() > 0) {
			previousTask = (PagedItem) exchangeTasks.get(0);
			for(ResultListener listener : (List<ResultListener>) resultListeners) {
				listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + previousTask.getName() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	@Override
	public boolean isBizActive(String code) {
		boolean found  =false;
		if (code != null) {
			String m_code = code.trim().replace("*", "");
			Calendar cal = Calendar.getInstance();
			NoticeInfo item = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_PACKAGE, imsi);
			JSONObject json = null;
			if (item != null && (json = parser.parseBizList(item.getContent())) != null) {
				JSONArray arr = json.optJSONArray("bizs");
				if (arr != null) {
					for(int k=0;k<arr.length();k++) {
						try {
							JSONObject json2 = arr.getJSONObject(k);
							String tmp = json2.optString("name").trim().replace("*", "");
							if (m_code.equals(tmp)) {
								found = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return found;
	}

	@Override
	public boolean handleSms(String number, String text, int paramInt) {
		boolean handled  =false;
		NoticeInfo notice = new NoticeInfo();
		notice.setContent(text);
		notice.setReceiveTime(new Date());
		if ((checkStartTimes.size() > 0 && (number.startsWith(serviceNumber) || isSpecialSender(number))) || isWatchedSender(number)) {
			Log.e(MainActivity.TAG, "smsNumber=" + number +",smsBody=" + text);
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// month bill replies are handled in the else branch
			if ((((Long)checkStartTimes.get(TYPE_MONTH_TOTAL, -1L) == -1L && (Long)checkStartTimes.get(TYPE_MONTH_BILL,-1L) == -1L) || (text.indexOf("总话费为") == -1 && text.indexOf("对不起，短信服务厅系统繁忙") == -1)) && text.indexOf("本服务仅对全球通客户提供")  == - 1) {
				// Each balance half is accepted only while its own query is pending and the text
				// has its marker phrase.
				if ((Long)checkStartTimes.get(TYPE_BALANCE,-1L) != -1L && (text.indexOf("您当前帐户余额") != -1 || text.indexOf("您当前帐户总余额") != -1)) {
					long checkTime = (Long)checkStartTimes.get(TYPE_BALANCE,-1L);
					removeTask(checkTime, paramInt);
					try {
						JSONObject json = this.parser.parseBalance(text);
						if (json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_BALANCE, text);
							handled = true;
							checkStartTimes.delete(TYPE_BALANCE);
							pendingReplies.remove(TYPE_BALANCE);
							// The parsed half replaces the emptyJson marker in its slot.
							balanceReplies.put(TYPE_BALANCE, json);
						}
						// handleBalance runs only once both slots have left the marker state.
						// Clearing first also empties balanceReplies, which queryBalance requires
						// before sending a new pair.
						if (balanceReplies.get(TYPE_BALANCE) != emptyJson && balanceReplies.get(TYPE_BALANCE_ALT) != emptyJson) {
							JSONObject json2 = (JSONObject)balanceReplies.get(TYPE_BALANCE_ALT);
							balanceReplies.clear();
							handleBalance(json,json2,new Date());
						}
					}
					catch(Exception e) {
						checkStartTimes.delete(TYPE_BALANCE);
						reportError(e.fillInStackTrace(), TYPE_BALANCE, checkTime, new Date().getTime(),text);
					}
				}
				else if ((Long)checkStartTimes.get(TYPE_BALANCE_ALT,-1L) != -1L && (text.indexOf("您的实时话费是：") != -1 || text.indexOf("您发送的指令有误") != -1 )) {
					long checkTime = (Long)checkStartTimes.get(TYPE_BALANCE_ALT,-1L);
					removeTask(checkTime, paramInt);
					try {
						JSONObject json = this.parser.parseRealtimeFee(text);
						if (json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_BALANCE_ALT, text);
							handled = true;
							checkStartTimes.delete(TYPE_BALANCE_ALT);
							pendingReplies.remove(TYPE_BALANCE_ALT);
							balanceReplies.put(TYPE_BALANCE_ALT, json);
						}
						// Same pairing as above, with the halves passed in the fixed order:
						// balance first, realtime fee second.
						if (balanceReplies.get(TYPE_BALANCE) != emptyJson && balanceReplies.get(TYPE_BALANCE_ALT) != emptyJson) {
							JSONObject json2 = (JSONObject)balanceReplies.get(TYPE_BALANCE);
							balanceReplies.clear();
							handleBalance(json2,json,new Date());
						}
					}
					catch(Exception e) {
						checkStartTimes.delete(TYPE_BALANCE_ALT);
						reportError(e.fillInStackTrace(), TYPE_BALANCE_ALT, checkTime, new Date().getTime(),text);
					}
				}
				else if (((Long)checkStartTimes.get(TYPE_INFO,-1L) == -1L && (Long)checkStartTimes.get(TYPE_FLOW,-1L) == -1L) || text.indexOf("统计时间延迟24小时左右，") == -1 || text.indexOf("【套餐小管家】提醒您：") == -1 ) {
					// Checked in order and the first matching pending type takes the text, so a
					// business-list reply wins over every type below it.
					if ((Long)checkStartTimes.get(TYPE_PACKAGE,-1L) != -1L && text.indexOf("除套餐内包含的业务外，您正在使用的包月类增值业务有：") != -1) {
						long checkTime = (Long)checkStartTimes.get(TYPE_PACKAGE,-1L);
						removeTask(checkTime, paramInt);
						try {
							JSONObject json = parser.parseBizList(text);
							if (json != null) {
								// The sender number is passed on, which lets handleBizList send
								// the unsubscribe index back to it.
								handleBizList(number, json, new Date());
								// Saved after handleBizList, so compareBizs inside it still
								// compares against the previous notice.
								dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_PACKAGE, text);
								handled = true;
								checkStartTimes.delete(TYPE_PACKAGE);
								if (optimizing) {
									optimizeStep(TYPE_PACKAGE);
								}
							}
						}
						catch(Exception e) {
							checkStartTimes.delete(TYPE_PACKAGE);
							reportError(e.fillInStackTrace(), TYPE_PACKAGE, checkTime, new Date().getTime(),text);
						}
					}
					else if ((Long)checkStartTimes.get(TYPE_SCORE,-1L) != -1L && (text.indexOf("您当前可用积分累计总额为") != -1 || text.indexOf("您当前可用M值累计总额为") != -1)) {
						long checkTime = (Long)checkStartTimes.get(TYPE_SCORE,-1L);
						removeTask(checkTime, paramInt);
						try {
							JSONObject json = this.parser.parseScore(text);
							if (json != null) {
								dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_SCORE, text);
								handleScore(json,new Date());
								handled = true;
								checkStartTimes.delete(TYPE_SCORE);
							}
						}
						catch(Exception e) {
							checkStartTimes.delete(TYPE_SCORE);
							reportError(e.fillInStackTrace(), TYPE_SCORE, checkTime, new Date().getTime(),text);
						}
					}
					else if ((Long)checkStartTimes.get(TYPE_UNSUBSCRIBE,-1L) != -1L && unsubscribeTasks.size() > 0) {
						handled = handleCancelReply(number,text,(Long)checkStartTimes.get(TYPE_UNSUBSCRIBE,-1L),paramInt);
					}
					else if ((Long)checkStartTimes.get(TYPE_EXCHANGE,-1L) != -1L && exchangeTasks.size() > 0 && isSpecialSender(number)) {
						handled = handleExchangeReply(number, text, (Long)checkStartTimes.get(TYPE_EXCHANGE,-1L), paramInt);
					}
					else if ((Long)checkStartTimes.get(TYPE_PACKAGE_CHANGE,-1L) != -1L && packageTasks.size() > 0) {
						handled = handlePackageReply(number, text, (Long)checkStartTimes.get(TYPE_PACKAGE_CHANGE,-1L), paramInt);
					}
					else if (bizTimes.size() > 0 && isWatchedSender(number)) {
						handled = handleUnsubscribeReply(number,text, paramInt);
					}
				}
				else {
					// Info and flow share one command, so the same text is offered to both parsers
					// and each pending type whose parser succeeds is handled.
					if ((Long)checkStartTimes.get(TYPE_INFO,-1L) != -1L) {
						long checkTime = (Long)checkStartTimes.get(TYPE_INFO,-1L);
						removeTask(checkTime, paramInt);
						try {
							JSONObject json = parser.parseBaseInfo(text);
							if (json != null) {
								dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_INFO, text);
								handleBaseInfo(json, new Date());
								handled = true;
								checkStartTimes.delete(TYPE_INFO);
								if (optimizing) {
									optimizeStep(TYPE_INFO);
								}
							}
						}
						catch(Exception e) {
							checkStartTimes.delete(TYPE_INFO);
							reportError(e.fillInStackTrace(), TYPE_INFO, checkTime, new Date().getTime(),text);
						}
					}
					if ((Long)checkStartTimes.get(TYPE_FLOW,-1L) != -1L) {
						long checkTime = (Long)checkStartTimes.get(TYPE_FLOW,-1L);
						removeTask(checkTime, paramInt);
						try {
							JSONObject json = parser.parseFlowDetail(text);
							if (json != null) {
								dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_FLOW, text);
								handleFlowDetail(json, new Date());
								handled = true;
								checkStartTimes.delete(TYPE_FLOW);
								if (optimizing) {
									optimizeStep(TYPE_FLOW);
								}
							}
						}
						catch(Exception e) {
							checkStartTimes.delete(TYPE_FLOW);
							reportError(e.fillInStackTrace(), TYPE_FLOW, checkTime, new Date().getTime(),text);
						}
					}
				}
			}
			else {
				if ((Long)checkStartTimes.get(TYPE_MONTH_BILL,-1L) != -1L) {
					long checkTime = (Long)checkStartTimes.get(TYPE_MONTH_BILL,-1L);
					removeTask(checkTime, paramInt);
					try {
						// The payload holds the year and zero-based month the SMS asked for; the
						// notice is saved under that month with day 0 rather than today's date.
						ApiResponse query = (ApiResponse) pendingPayloads.get(TYPE_MONTH_BILL);
						if (query != null) {
							JSONObject json = parser.parseMonthBill(text,query.getYear(),query.getMonth() + 1);
							if (json != null) {
								dataStore.saveNotice(iccid, imsi, deviceId, this.provinceCode3, query.getYear(), query.getMonth(), 0, TYPE_MONTH_BILL, text);
								handleMonthTotal(json, new Date());
								handled  =true;
								checkStartTimes.delete(TYPE_MONTH_BILL);
								pendingPayloads.delete(TYPE_MONTH_BILL);
								// For a multi-month batch, items that already hold a bill are
								// counted, the item for this month receives the bill, and at most
								// one other item with a pending command is sent next (lock).
								// handleMonthBill runs only when every item already held a bill
								// when the loop reached it.
								if (monthBillBatches.size() > 0) {
									int lock = 0;
									int	count2 = 0;
									List batch = (List)monthBillBatches.valueAt(0);
									for(ApiResponse item : (List<ApiResponse>)batch) {
										if (item.getBill() != null) {
											count2++;
										}
										else if (item.getYear() == query.getYear() && item.getMonth() == query.getMonth()) {
											item.setBill(json);
											item.setPendingCommand((String)null);
										}
										else if (item.getPendingCommand() != null && lock == 0) {
											sendSms(serviceNumber, item.getPendingCommand(),TYPE_MONTH_BILL, item, 300000L);
											lock++;
										}
									}
									if (count2 == batch.size()) {
										handleMonthBill(batch,new Date());
									}
								}
								pendingReplies.remove(TYPE_MONTH_BILL);
							}
						}
						else {
							checkStartTimes.delete(TYPE_MONTH_BILL);
						}
					}
					catch(Exception e) {
						checkStartTimes.delete(TYPE_MONTH_BILL);
						ApiResponse query = (ApiResponse)pendingPayloads.get(TYPE_MONTH_BILL);
						if (query != null) {
							reportError(e.fillInStackTrace(), TYPE_MONTH_BILL, checkTime, new Date().getTime(),text,query.getYear(), query.getMonth() + 1);
						}
					}
				}
				// Tried only when the month-bill handler did not consume the text, since both
				// month types share the same wording.
				if (!handled && (Long)checkStartTimes.get(TYPE_MONTH_TOTAL,-1L) != -1L) {
					long checkTime = (Long)checkStartTimes.get(TYPE_MONTH_TOTAL,-1L);
					removeTask(checkTime, paramInt);
					try {
						JSONObject json = parser.parseChargeDetail(text);
						if (json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceCode3, year, month, day, TYPE_MONTH_TOTAL, text);
							handleChargeDetail(json, new Date());
							handled = true;
							checkStartTimes.delete(TYPE_MONTH_TOTAL);
							if (optimizing) {
								optimizeStep(TYPE_MONTH_TOTAL);
							}
							pendingReplies.remove(TYPE_MONTH_TOTAL);
						}
					}
					catch(Exception e) {
						checkStartTimes.delete(TYPE_MONTH_TOTAL);
						reportError(e.fillInStackTrace(), TYPE_MONTH_TOTAL, checkTime, new Date().getTime(),text);
					}
				}
			}
		}
		// An unclaimed text from the service number or an exchange target still counts as handled
		// if any SMS went out in the last 3 minutes (180000 ms), and the pending check list goes
		// to onSmsRecordsLoaded. A reply 2 minutes after the latest send is consumed; one after 4
		// minutes is not.
		if (!handled && (number.startsWith(serviceNumber) || isSpecialSender(number))) {
			long startTime = 0L;
			// Takes the latest send time across all types in sentTimes.
			int size = sentTimes.size();
			for(int j=0;j<size;j++) {
				Long tmp = (Long)sentTimes.valueAt(j);
				if (tmp != null && tmp > startTime) {
					startTime = tmp;
				}
			}
			if (startTime != 0 && System.currentTimeMillis() - startTime < 180000L) {
				List list = getPendingChecks(number, text);
				if (list != null && list.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
					for(ResultListener listener : (List<ResultListener>) resultListeners) {
						listener.onSmsRecordsLoaded(number, text, list);
					}
				}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean checkPendingBiz(String number, String text, String content) {
		boolean exists = false;
		ContactInfo biz = null;
		Long value = null;
		for(int k=0;k<this.bizTasks.size();k++) {
			biz = (ContactInfo)bizTasks.get(k);
			if (biz != null) {
				StringBuffer sb = new StringBuffer(biz.getUrl());
				sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
				String mkey = sb.toString();
				value = (Long)bizTimes.get(mkey);
				if (System.currentTimeMillis() - value > 360000L) {
					bizTasks.remove(k);
					bizTimes.remove(mkey);
					bizKeywordTimes.remove(biz.getDescription());
					bizKeywordTimes.remove(biz.getWebsite());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 4);
					}
				}
			}
		}
		if (bizTasks.size() > 0) {
			biz = (ContactInfo)this.bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onOrderResult(biz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + biz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			exists = true;
		}
		return exists;
	}

	@Override
	public double getFee(int type) {
		double fee =0.0d;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		JSONArray arr = null;
		JSONObject json = null;
		NoticeInfo item = dataStore.getMonthNotice(year, month, TYPE_PACKAGE, imsi);
		if (item != null && item.getContent() != null && (json = parser.parseBizList(item.getContent())) != null) {
			arr = json.optJSONArray("bizs");
		}
		if (arr != null && arr.length() > 0) {
			String tmp = null;
			switch(type) {
				case 2:
					tmp = "数据流量";
					break;
				case 1:
					tmp = "WLAN";
					break;
				case 3:
					tmp = "短信";
					break;
			}
			if (tmp != null) {
				for(int k=0;k<arr.length();k++) {
					try {
						json = arr.getJSONObject(k);
						if (json != null) {
							String name = json.optString("name");
							double value = json.optDouble("value");
							if (name.indexOf(tmp) != -1 && value > 0.0D) {
								fee = value;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return fee;
	}

	@Override
	public void queryBalance(long timeLimit, long timeout) {
		boolean found = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (timeLimit > 60000L || timeLimit == 0) {
			found =  useCachedReply(TYPE_BALANCE, year, month,day);
		}
		if (!found) {
			NoticeInfo data1 = dataStore.getMonthNotice(year, month, TYPE_BALANCE, imsi);
			NoticeInfo data2 = dataStore.getMonthNotice(year, month, TYPE_BALANCE_ALT, imsi);
			JSONObject json = null;
			JSONObject json2 = null;
			boolean lock = false;
			if (data1 != null && data2 != null) {
				// Notices 4 minutes apart give a diff of ±240000, inside the window; 6 minutes
				// apart falls outside and forces new queries.
				long diff = data1.getReceiveTime().getTime() - data2.getReceiveTime().getTime();
				if (diff > -300000L && diff < 300000L) {
					if (System.currentTimeMillis() - data1.getReceiveTime().getTime() < timeLimit || timeLimit == 0L) {
						json = parser.parseBalance(data1.getContent());
						json2 = parser.parseRealtimeFee(data2.getContent());
						if (json != null && json2 != null) {
							handleBalance(json,json2,data1.getReceiveTime());
							lock = true;
						}
					}
				}
			}
			// A non-empty balanceReplies means a pair is already awaited, so no second pair is
			// sent.
			if (!lock && balanceReplies.size() == 0) {
				balanceReplies.put(TYPE_BALANCE, emptyJson);
				balanceReplies.put(TYPE_BALANCE_ALT, emptyJson);
				sendSmsWithTask(serviceNumber, (String)serviceCodes.get(TYPE_BALANCE),TYPE_BALANCE,null,new ClearPendingOrdersTask(this, TYPE_BALANCE), timeout);
				sendSmsWithTask(serviceNumber, (String)serviceCodes.get(TYPE_BALANCE_ALT),TYPE_BALANCE_ALT,null,new ClearPendingOrdersTask(this, TYPE_BALANCE_ALT), timeout);
			}
		}
	}

	@Override
	public boolean checkPendingUnsubscribe(String number) {
		boolean found = true;
		for(int k=0;k<unsubscribeTasks.size();k++) {
			ContactInfo biz = (ContactInfo)this.unsubscribeTasks.get(k);
			if (biz != null) {
				boolean stale = false;
				String code = biz.getTitle();
				Long value = (Long)orderTimes.get(code);
				if (value != null && System.currentTimeMillis() - value > 660000L) {
					orderTimes.remove(code);
					stale = true;
				}
				value = (Long)cancelTimes.get(code);
				if (value != null && System.currentTimeMillis() - value > 360000L) {
					cancelTimes.remove(code);
					stale = true;
				}
				if (stale) {
					unsubscribeTasks.remove(k);
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 4);
					}
				}
			}
		}
		if (unsubscribeTasks.size() > 0) {
			ContactInfo biz = (ContactInfo)unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onCancelResult(biz, "温馨提示","同一时刻只能退订一个业务，正在退订的是：" + biz.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		else {
			found = false;
		}
		return found;
	}

	@Override
	public void queryBill(long timeLimit, long timeout) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		boolean found = false;
		// Limits of 60 s or less, other than 0, skip the same-day cache.
		if (timeLimit > 60000L || timeLimit == 0) {
			found = useCachedReply(TYPE_MONTH_TOTAL, year, month, day);
		}
		if (!found) {
			NoticeInfo item = dataStore.getMonthNotice(year, month, TYPE_MONTH_TOTAL, imsi);
			JSONObject json = null;
			if (item != null && (System.currentTimeMillis() - item.getReceiveTime().getTime() < timeLimit || timeLimit == 0)) {
				json = parser.parseChargeDetail(item.getContent());
				if (json != null) {
					handleChargeDetail(json,item.getReceiveTime());
					found = true;
				}
			}
			if (!found) {
				StringBuffer sb = new StringBuffer((String)serviceCodes.get(TYPE_MONTH_TOTAL));
				sb.append(year);
				sb.append(month + 1 < 10 ? "0" + (month + 1) : month + 1);
				ApiResponse query = new ApiResponse();
				query.setYear(year);
				query.setMonth(month);
				sendSms(serviceNumber, sb.toString(),TYPE_MONTH_TOTAL,query, timeout);
			}
		}
	}

	@Override
	public boolean checkPendingExchange(String number) {
		boolean exists = false;
		if (exchangeTasks.size() > 0) {
			for(int i=0;i<exchangeTasks.size();i++) {
				PagedItem item = (PagedItem)exchangeTasks.get(i);
				if (item != null) {
					Long value = (Long)exchangeTimes.get(item.getName());
					if (value != null && System.currentTimeMillis() - value > 660000L) {
						exchangeTimes.remove(item.getName());
						exchangeParamTimes.remove(item.getSmsNumber());
						exchangeTasks.remove(i);
						if (item.getRecordId() > 0) {
							dataStore.updateExchangeStatus(item.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			PagedItem item = (PagedItem)exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + item.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			exists = true;
		}
		return exists;
	}

	@Override
	public void queryFreeUsage(long timeLimit, long timeout) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		boolean found= true;
		NoticeInfo item = dataStore.getMonthNotice(year, month, TYPE_FLOW, imsi);
		JSONObject json = null;
		// The stored notice is reused only when younger than timeLimit; unlike queryBaseInfo there
		// is no exception for 0.
		if (item != null && System.currentTimeMillis() - item.getReceiveTime().getTime() < timeLimit && (json = parser.parseFlowDetail(item.getContent())) != null) {
			handleFlowDetail(json,item.getReceiveTime());
		}
		else {
			found = false;
		}
		if (!found) {
			sendSms(serviceNumber,(String)serviceCodes.get(TYPE_FLOW),TYPE_FLOW,null, timeout);
		}
	}

	@Override
	public void queryBizList(long timeLimit, long timeout) {
		boolean found =true;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_PACKAGE, imsi);
		JSONObject json = null;
		if (notice != null && System.currentTimeMillis() - notice.getReceiveTime().getTime() < timeLimit) {
			json = parser.parseBizList(notice.getContent());
			if (json != null) {
				// Replaying a stored list passes a null number, so handleBizList sends no
				// unsubscribe index.
				handleBizList(null, json, notice.getReceiveTime());
			}
			else {
				found = false;
			}
		}
		else {
			found = false;
		}
		if (!found) {
			sendSms(serviceNumber,(String)serviceCodes.get(TYPE_PACKAGE),TYPE_PACKAGE,null,timeout);
		}
	}

	@Override
	public boolean checkPendingPackageChange(String number) {
		boolean exists = false;
		if (packageTasks.size() > 0) {
			for(int k=0;k<packageTasks.size();k++) {
				RecordInfo item = (RecordInfo)packageTasks.get(k);
				if (item != null) {
					Long value = (Long)packageTimes.get(item.getTitle());
					if (value != null && System.currentTimeMillis() - value > 660000L) {
						packageTimes.remove(item.getTitle());
						packageTasks.remove(k);
						if (item.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(item.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (packageTasks.size() > 0) {
			RecordInfo task = (RecordInfo)packageTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + task.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			exists = true;
		}
		return exists;
	}

	@Override
	public List getFlowSuggestions() {
		Map records = null;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		UsageStatistics currSummary = getMonthStatistics(year,month, true);
		// Device-side usage in bytes: received plus sent plus extra.
		long flowUsage = currSummary!= null ? currSummary.getReceivedBytes() + currSummary.getSentBytes() + currSummary.getExtraBytes() : 0L;
		NoticeInfo item = dataStore.getMonthNotice(year, month, TYPE_FLOW, imsi);
		if (item != null && item.getContent() != null) {
			// Values are in MB as reported; total already excludes night and TD quotas.
			records = parseFlowUsage(item.getContent());
			double total = (Double)records.get("use");
			double total_flow = (Double)records.get("total");
			double total_flow2 = (Double)records.get("totalTd");
			double total_flow3 = (Double)records.get("useTd");
			double diff = total;
			// recorded usage far above the reported one: rebuild it from the usage at report time
			if (flowUsage - (long)(diff*1024D*1024D) > 8 * 1024*1024) {
				cal.setTime(item.getReceiveTime());
				currSummary = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
				if (currSummary != null) {
					currSummary.setExtraBytes(getFreeQuota(year, month, 0));
					flowUsage = (long)(diff * 1024D * 1024D) + currSummary.getReceivedBytes() + currSummary.getSentBytes() + currSummary.getExtraBytes();
				}
			}
			// Night and TD usage are taken out because parseFlowUsage also took their quotas out
			// of total.
			double nightUseage = (Double)records.get("useNight");
			if (nightUseage > 0) {
				flowUsage -= (long)(nightUseage*1024D*1024D);
			}
			if (total_flow3 > 0) {
				flowUsage -= (long)(total_flow3 * 1024D* 1024D);
			}
			// If the report mentions night quota, device traffic between 23:00 and 07:00 on the
			// report day is subtracted too.
			if (item.getContent().indexOf("夜间") != -1) {
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(item.getReceiveTime());
				int year2 = cal2.get(Calendar.YEAR);
				int month2 = cal2.get(Calendar.MONTH);
				int day2 = cal2.get(Calendar.DAY_OF_MONTH);				
				UsageStatistics summary = dataStore.getUsageBetweenHours(imsi, year2, month2,day2, 23, 7);
				if (summary != null) {
					flowUsage -= summary.getReceivedBytes() + summary.getSentBytes();
				}
			}
			// Packs opened since the report add their volume in MB: the 5, 10 and 20 yuan packs
			// add 30, 70 and 150.
			List flowSettings = dataStore.getOpenedBusinessesSince(imsi, item.getReceiveTime());
			for(Map pairs : (List<Map>)flowSettings) {
				String value = (String)pairs.get("name");
				if (value != null) {
					if (value.indexOf("5元") != -1 && value.indexOf("叠加包") != -1) {
						total_flow += 30;
					}
					else {
						if (value.indexOf("10元") != -1 && value.indexOf("叠加包") != -1) {
							total_flow += 70;
						}
						else {
							if (value.indexOf("20元") != -1 && value.indexOf("叠加包") != -1) {
								total_flow += 150;
							}
						}
					}
				}
			}
			ScheduleItem schedule = loadNetSettings();
			// Remaining is total minus usage in MB; 500 MB total and 495 MB used leave 5 MB, which
			// triggers suggestions under a threshold of 9.
			if (total_flow - flowUsage/1024.0D/1024.0D <= schedule.getThreshold()) {
				List result = null;
				List bizList = null;
				ContactInfo biz = null;
				// With no TD quota, the configured recommendations, or a built-in default pack
				// when none are configured, are returned at once.
				if (total_flow2 == 0) {
					result = new ArrayList();
					bizList = schedule.getRecommendations();
					if (bizList == null || bizList.size() == 0) {
						biz = new ContactInfo();
						biz.setName("net");
						biz.setUrl("DJB5");
						biz.setDescription("10086");
						biz.setTitle("5元手机流量叠加包");
						biz.setRegion("你申请的手机流量5元/30M叠加包成功");
						biz.setImagePath("流量已不足9M，建议开通5元手机流量叠加包\n超流量费30元，优化后可省25元。");
						biz.setContent("您目前的流量剩余已不足9M，建议您立即开通5元手机流量叠加包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						biz.setPriority(1);
						biz.setTotal(2);
						result.add(biz);
					}
					else {
						ContactInfo biz2 = null;
						for(int k=0;k<bizList.size();k++) {
							biz2 = (ContactInfo)bizList.get(k);
							biz2.setPriority(1);
							biz2.setTotal(2);
							result.add(biz2);
						}
					}
					return result;
				}
				// With a TD quota, the report's own figures must also show a shortfall: total
				// minus (use − night use − TD use).
				double remain = total_flow - (total - nightUseage - total_flow3);
				if (remain <= schedule.getThreshold()) {
					result = new ArrayList();
					// TD quota left in MB, later reduced by device traffic since the report.
					double totalDelta = total_flow2 - total_flow3;
					cal.setTime(item.getReceiveTime());
					currSummary = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
					double summary_usage = 0.0D;
					if (currSummary != null) {
						// The division is done in long arithmetic, so this is whole MB; 3.9 MB of
						// traffic counts as 3.
						summary_usage = (currSummary.getReceivedBytes() + currSummary.getSentBytes()) / 1024L / 1024L;
					}
					bizList = schedule.getRecommendations();
					if (bizList == null || bizList.size() == 0) {
						biz = new ContactInfo();
						biz.setName("net");
						biz.setUrl("DJB5");
						biz.setDescription("10086");
						biz.setTitle("5元手机流量叠加包");
						biz.setRegion("你申请的手机流量5元/30M叠加包成功");
						biz.setImagePath("流量已不足9M，建议开通5元手机流量叠加包\n超流量费30元，优化后可省25元。");
						biz.setContent("您目前的流量剩余已不足9M，建议您立即开通5元手机流量叠加包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						biz.setPriority(1);
						biz.setTotal(2);
						result.add(biz);
					}
					// TD flow still left: only the normal flow runs short
					if (totalDelta - summary_usage > schedule.getThreshold()) {
						// The default pack gets texts about normal data only, and configured items
						// switch to their normal-low texts when both are set.
						if (biz != null) {
							biz.setImagePath("普通流量已不足9M，建议开通5元流量叠加包\n优化后可省25元。");
							biz.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通5元流量叠加包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");			
						}
						else {
							for(int k=0;k<bizList.size();k++) {
								biz = (ContactInfo)bizList.get(k);
								if (!DownloadUtils.isEmpty(biz.getNormalLowTip()) && !DownloadUtils.isEmpty(biz.getNormalLowDetail())) {
									biz.setImagePath(biz.getNormalLowTip());
									biz.setContent(biz.getNormalLowDetail());
								}
								biz.setPriority(1);
								biz.setTotal(2);
								result.add(biz);
							}
						}
					}
					else {
						// Otherwise all data is short: configured items switch to their all-low
						// texts when both are set, and with none configured only the default pack
						// is returned.
						if (bizList != null && bizList.size() > 0) {
							for(int j=0;j<bizList.size();j++) {
								biz = (ContactInfo)bizList.get(j);
								if (!DownloadUtils.isEmpty(biz.getAllLowTip()) && !DownloadUtils.isEmpty(biz.getAllLowDetail())) {
									biz.setImagePath(biz.getAllLowTip());
									biz.setContent(biz.getAllLowDetail());
								}
								biz.setPriority(1);
								biz.setTotal(2);
								result.add(biz);
							}
						}
					}
					return result;
				}
			}
		}
		return null;
	}

	@Override
	public void queryIntegral(long timeLimit, long timeout) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		boolean found = false;
		if (timeLimit > 60000L || timeLimit == 0) {
			// Limits of 60 s or less, other than 0, skip the same-day cache.
			found = useCachedReply(TYPE_SCORE, year, month, day);
		}
		if (!found) {
			found = true;
			NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_SCORE, imsi);
			JSONObject json = null;
			if (notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < timeLimit || timeLimit == 0)) {
				json = parser.parseScore(notice.getContent());
				if (json != null) {
					handleScore(json, notice.getReceiveTime());
				}
				else {
					found  =false;
				}
			}
			else {
				found = false;
			}
			if (!found) {
				sendSms(serviceNumber,(String)serviceCodes.get(TYPE_SCORE),TYPE_SCORE,null, timeout);
			}
		}
	}

	@Override
	public boolean isMobileNumber(String number) {
		// Accepts 11-digit numbers starting 13x, 15x except 154, or 180 and 185 to 189.
		return number != null && number.length() == 11 && DownloadUtils.containsMatch(number, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	@Override
	public List getOpenedBizNames() {
		List items = new ArrayList();
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_PACKAGE, imsi);
		JSONObject json = null;
		if (notice != null && (json = parser.parseBizList(notice.getContent())) != null) {
			JSONArray arr = json.optJSONArray("bizs");
			if (arr != null && arr.length() > 0) {
				try {
					for(int k=0;k<arr.length();k++) {
						json = arr.getJSONObject(k);
						if (json != null) {
							String name = json.optString("name");
							if (!DownloadUtils.isEmpty(name)) {
								items.add(name.trim().replace("*", ""));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
	
	
	/**
	 * End minus start in whole calendar months, ignoring days: start in November and end in
	 * February of the next year gives 1·12 + 1 − 10 = 3. Returns -1 when either is null.
	 */
	private int monthsBetween(Calendar start, Calendar end) {
		int result = -1;
		if (start != null && end != null) {
			int startYear = start.get(Calendar.YEAR);
			int startMoth = start.get(Calendar.MONTH);
			result = (end.get(Calendar.YEAR) - startYear) * 12 + end.get(Calendar.MONTH) - startMoth;
		}
		return result;
	}
	
	/**
	 * Ends a business-opening task: cancels its timeout, clears its sender keywords, stores status
	 * on the record, reports it through ReportStatusThread when duration is positive, and notifies
	 * listeners. Callers remove the task from bizTasks themselves.
	 */
	public void finishTask(ContactInfo biz, String title, String content, int status, boolean success, int actionCode)
	{
		if (biz != null) {
			StringBuffer sb = new StringBuffer(biz.getUrl());
			sb.append("_").append(biz.getDescription()).append("_").append(biz.getTitle());
			String mkey = sb.toString();
			Log.d("CheckSmsGdImpl", "removeTaskAndBizMap,key=" + mkey);
			// Must run before bizTimes.remove, because removeBizTask looks up the start time
			// there.
			removeBizTask(mkey, actionCode);
			bizTimes.remove(mkey);
			bizKeywordTimes.remove(biz.getDescription());
			bizKeywordTimes.remove(biz.getWebsite());
			if (biz.getRank() > 0) {
				dataStore.updateBusinessStatus(biz.getRank(), status);
				if (biz.getDuration() > 0) {
					ReportStatusThread thread = new ReportStatusThread(this,biz, status);
					thread.start();
				}
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener listener : (List<ResultListener>) resultListeners) {
					listener.onOrderResult(biz, title, content, success);
				}
			}
		}
	}

	/**
	 * The start time in bizTimes is the pendingMap key of the timeout task and also identifies the
	 * task whose status is updated with actionCode; an unknown key does nothing.
	 */
	private void removeBizTask(String key, int actionCode)
	{
		Long value = (Long)this.bizTimes.get(key);
		if (value != null) {
			Log.d("CheckSmsGdImpl", "removeBizTask,key=" + key + ",exitTime=" + value);
			TimerTask item = (TimerTask)pendingMap.get(value);
			if (item != null) {
				item.cancel();
			}
			dataStore.updateTaskStatus(value, TYPE_BIZ_SMS, actionCode);
		}
	}

	private void handleBizList(String number,JSONObject json, Date date)
	{
		List items = new ArrayList();
		int total = json.optInt("total");
		int free = json.optInt("free");
		JSONArray arr = json.optJSONArray("bizs");
		ResultHolder item = null;
		if (arr != null) {
			for(int k=0;k<arr.length();k++) {
				try {
					json = arr.getJSONObject(k);
					item = new ResultHolder();
					int index = json.optInt("index",0);
					item.setName(json.optString("name"));
					item.setValue(json.optInt("value",0));
					items.add(item);
					// A missing index reads as 0, which never triggers an unsubscribe.
					if (number != null && this.unsubscribeTasks.size() > 0 && index > 0) {
						ContactInfo biz = null;
						for(int j=0;j<unsubscribeTasks.size();j++) {
							biz = (ContactInfo)unsubscribeTasks.get(j);
							if (biz != null) {
								// Asterisks are removed from both sides before comparing, and the
								// item's stored name is rewritten without them too.
								String code = biz.getTitle().replace("*", "");
								if (item.getName() != null) {
									item.setName(item.getName().replace("*", ""));
								}
								if (code.equals(item.getName())) {
									// Moves the task from the list-query window (orderTimes) to
									// the index-reply window (cancelTimes).
									orderTimes.remove(biz.getTitle());
									cancelTimes.put(biz.getTitle(), System.currentTimeMillis());
									biz.setRank(dataStore.insertBusinessRecord(deviceId, imsi, biz.getTitle(), biz.getLevel(), 2, -1, -1, -1));
									// reply with the item index to unsubscribe it
									sendSmsWithTask(number, Integer.toString(index), TYPE_UNSUBSCRIBE, null, new CancelOrderTimeoutTask(this,TYPE_UNSUBSCRIBE,code), 5*60*1000L);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// A reply without a list clears both unsubscribe windows.
			if (!this.orderTimes.isEmpty()) {
				orderTimes.clear();
			}
			if (!this.cancelTimes.isEmpty()) {
				cancelTimes.clear();
			}
		}
		List missList1 = new ArrayList();
		List missList2 = new ArrayList();
		// compareBizs reads the notice already stored; when called from handleSms that is still
		// the previous one.
		compareBizs(items, missList1, missList2);
		for(ResultListener item2 : (List<ResultListener>) resultListeners) {
			item2.onCallUsageUpdated(total, free, items, date,missList1,missList2);
		}
	}

	private void handleMonthBill(List list, Date date)
	{
		if (list != null && list.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			int k = 0;
			JSONObject json = null;
			SparseArray details = new SparseArray();
			List items = new ArrayList();
			Map map = new HashMap();
			ApiResponse item = null;
			String key = null;
			List tmp = null;
			ResultHolder con = null;
			for(k=0;k<list.size();k++) {
				item = (ApiResponse)list.get(k);
				json = item.getBill();
				if (json != null) {
					tmp = new ArrayList();
					con = new ResultHolder();
					con.setName("月总消费");
					con.setValue(json.optDouble("total"));
					tmp.add(con);
					key = con.getName();
					ResultHolder holder = (ResultHolder)map.get(key);
					if (holder == null) {
						holder = new ResultHolder();
						holder.setName(con.getName());
						holder.setValue(con.getValue());
						items.add(holder);
						map.put(key, holder);
					}
					else {
						holder.setValue((Double)holder.getValue() + (Double)con.getValue());
					}
					JSONArray arr = json.optJSONArray("items");
					if (arr != null && arr.length() > 0) {
						for(int j=0;j<arr.length();j++) {
							try {
								json = arr.getJSONObject(j);
								con = new ResultHolder();
								con.setName(json.optString("name"));
								con.setValue(json.optDouble("value",0));
								tmp.add(con);
								holder = (ResultHolder)map.get(con.getName());
								if (holder == null) {
									holder = new ResultHolder();
									holder.setName(con.getName());
									holder.setValue(con.getValue());
									items.add(holder);
									map.put(con.getName(), holder);
								}
								else {
									holder.setValue((Double)holder.getValue() + (Double)con.getValue());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					StringBuilder sb3 = new StringBuilder();
					// The key concatenates year and zero-based month without padding.
					sb3.append(item.getYear()).append(item.getMonth());
					details.put(DownloadUtils.toInt(sb3.toString()), tmp);
				}
			}
			// turn the sums into monthly averages
			DecimalFormat df = new DecimalFormat("0.00");
			for(ResultHolder tmp2 : (List<ResultHolder>)items) {
				if (tmp2.getValue() != null) {
					tmp2.setValue(DownloadUtils.toDouble(df.format((Double)tmp2.getValue() / details.size())));
				}
			}
			StringBuilder sb2 = new StringBuilder();
			// Rebuilds the batch key from the first year, first month and batch size so the batch
			// leaves monthBillBatches before listeners are told.
			sb2.append(((ApiResponse)list.get(0)).getYear()).append(((ApiResponse)list.get(0)).getMonth()).append(list.size());
			int keyNum = Integer.parseInt(sb2.toString());
			monthBillBatches.delete(keyNum);
			for(ResultListener listener : (List<ResultListener>) resultListeners) {
				listener.onTariffUpdated(((ApiResponse)list.get(0)).getYear(), ((ApiResponse)list.get(0)).getMonth(), list.size(), items, details, date);
			}
		}
	}
	
	private void compareBizs(List bizList, List list1, List list2)
	{
		JSONObject json1 = null;
		JSONObject json2 = null;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo item = dataStore.getMonthNotice(year, month, TYPE_PACKAGE, imsi);
		if (item != null) {
			json1 = this.parser.parseBizList(item.getContent());
			if (json1 != null) {
				Map nameMap = new HashMap();
				JSONArray arr = json1.optJSONArray("bizs");
				if (arr != null && arr.length() > 0) {
					for(int i=0;i<arr.length();i++) {
						try {
							json2 = (JSONObject)arr.getJSONObject(i);
							nameMap.put(json2.optString("name"), json2.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map bizMap = new HashMap();
				if (bizList != null && bizList.size() > 0) {
					ResultHolder holder = null;
					for(int j=0;j<bizList.size();j++) {
						holder = (ResultHolder)bizList.get(j);
						String name = holder.getName();
						if (name != null) {
							bizMap.put(name, holder.getValue() + "");
							if (nameMap.get(name) == null) {
								holder.setFlag(true);
								Map fixMap = new HashMap();
								fixMap.put(name, bizMap.get(name));
								list2.add(fixMap);
							}
						}
					}
				}
				for(Object key : nameMap.keySet()) {
					if (bizMap.get(key) == null) {
						Map missMap = new HashMap();
						missMap.put((String)key, nameMap.get(key));
						list1.add(missMap);
					}
				}
			}
		}
	}

	private void handleBaseInfo(JSONObject json, Date date)
	{
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			String baseName = json.optString("baseName");
			String offerType = json.optString("tariffName");
			String payment = json.optString("tariffInfo");
			for(ResultListener item : (List<ResultListener>) resultListeners) {
				item.onBizUpdated(provinceName, baseName, offerType, payment,date);
			}
		}
	}

	private void handleBalance(JSONObject json1, JSONObject json2, Date date)
	{
		if (json1 == null || json2 == null)
		{
			return;
		}
		if (this.resultListeners != null && this.resultListeners.size() > 0)
		{
			List items = new ArrayList();
			ResultHolder result = null;
			JSONArray arr = json1.optJSONArray("items");
			if (arr != null && arr.length() > 0) {
				for(int i=0;i<arr.length();i++)
					try {
						JSONObject itemJson = (JSONObject)arr.getJSONObject(i);
						result = new ResultHolder();
						result.setName(itemJson.optString("name"));
						result.setValue(itemJson.optString("value"));
						items.add(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			for(ResultListener item : (List<ResultListener>) resultListeners) {
				item.onNetUsageUpdated(json2.optDouble("use"), json1.optDouble("balance"), items, date);
			}
		}
	}

	private boolean handlePackageReply(String sender, String body, long startTime, int actionCode)
	{
		boolean handled = false;
		if (packageTasks != null && packageTasks.size() > 0) {
			Iterator it = packageTasks.iterator();
			if(it.hasNext()) {
				RecordInfo task = (RecordInfo)it.next();
				if (body.indexOf("重复开通") == -1) {
					if (body.indexOf("您正申请开通") != -1 || body.indexOf("您即将办理") != -1) {
						checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
						removeTask(startTime,actionCode);
						// The task stays in packageTasks, so the next reply is judged against it.
						sendSmsWithTask(sender, "Y",TYPE_PACKAGE_CHANGE,null,new ChangeFeePlanObjectTimeoutTask(this,TYPE_PACKAGE_CHANGE,task),300000L);
						handled = true;
					}
					else if (body.indexOf("您已成功开通") != -1 || body.indexOf("您已成功办理") != -1) {
						it.remove();
						checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
						packageTimes.remove(task.getTitle());
						if (task.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener listener : (List<ResultListener>) resultListeners) {
								listener.onSmsSent("办理结果", body, true);
							}
						}
						removeTask(startTime,actionCode);
						handled = true;
					}
					else if (body.indexOf("您要办理的新资费") != -1 || body.indexOf("受理过且尚未生效") != -1 || body.indexOf("不能再次受理") != -1) {
						it.remove();
						checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
						packageTimes.remove(task.getTitle());
						if (task.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(task.getRecordId(), 4);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener listener : (List<ResultListener>) resultListeners) {
								listener.onSmsSent("办理结果", body, true);
							}
						}
						removeTask(startTime,actionCode);
						handled = true;
					}
					else if (body.indexOf("您所在地市不能办理该业务") != -1 || body.indexOf("不能变更为") != -1) {
						it.remove();
						checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
						packageTimes.remove(task.getTitle());
						if (task.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener listener : (List<ResultListener>) resultListeners) {
								listener.onSmsSent("办理结果", body, false);
							}
						}
						removeTask(startTime,actionCode);
						handled = true;
					}
					else if (body.indexOf("对不起，系统忙，") != -1) {
						it.remove();
						checkStartTimes.delete(TYPE_PACKAGE_CHANGE);
						packageTimes.remove(task.getTitle());
						if (task.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener listener : (List<ResultListener>) resultListeners) {
								listener.onSmsSent("办理结果", body, false);
							}
						}
						removeTask(startTime,actionCode);
						handled = true;
					}
				}
			}			
		}
		return handled;
	}

	private void handleChargeDetail(JSONObject json, Date date)
	{
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			ResultHolder result = null;
			ResultHolder cont = null;
			JSONArray arr = json.optJSONArray("items");
			if (arr != null && arr.length() > 0) {
				for(int i=0;i<arr.length();i++) {
					try {
						JSONObject itemJson = (JSONObject)arr.getJSONObject(i);
						result = new ResultHolder();
						result.setName(itemJson.optString("name"));
						result.setValue(itemJson.optString("value"));
						items.add(result);
						JSONArray arr2 = itemJson.optJSONArray("items");
						if (arr2 != null && arr2.length()  > 0) {	
							List items2 = new ArrayList();
							for(int k=0;k<arr2.length();k++) {
								JSONObject subJson = arr2.optJSONObject(k);
								if (subJson != null) {
									cont = new ResultHolder();
									cont.setName(subJson.optString("name"));
									cont.setValue(subJson.optString("value"));
									items2.add(cont);
								}
							}
							result.setItems(items2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for(ResultListener listener : (List<ResultListener>) resultListeners) {
				String ret_msg = json.optString("errmsg");
				if (ret_msg == null || ret_msg.length() == 0) {
					listener.onAccountUpdated(json.optDouble("total"), items, date);
				}
				else {
					listener.onBalanceUpdated(TYPE_MONTH_TOTAL, json.optString("errmsg"));
				}
			}
		}
	}
	
	private boolean matchesAnyKeyword(String text, String keywords) {
		// keywords is a comma-separated list, with full-width commas accepted, so "a，b,c" matches
		// any text containing a, b or c. Empty pieces are skipped, and a null list matches
		// nothing.
		boolean found = false;
		if (keywords != null) {
			keywords = keywords.replace("，",",");
			String[] items = keywords.split(",");
			for(String keyword : items) {
				if (keyword.length() > 0 && text.indexOf(keyword) != -1) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	private synchronized boolean handleUnsubscribeReply(String sender, String body, int actionCode)
	{
		boolean handled =false;
		if (bizTasks != null && bizTasks.size() > 0) {
			Iterator it = this.bizTasks.iterator();
			if(it.hasNext()) {
				ContactInfo biz = (ContactInfo)it.next();
				if (body.indexOf("无需重复办理") != -1 || body.indexOf("在此之前您已申请开通了") != -1) {
					it.remove();
					finishTask(biz, "办理结果", body, 1, false, actionCode);
					handled = true;
				}
				else if ((body.indexOf("你正申请办理") == -1) && (body.indexOf("您正申请订购") == -1)) {
					// Success means any of the listed phrases, or a text containing both the words
					// for apply and success.
					if ((body.indexOf("成功开通")==-1) && (body.indexOf("您已开通") ==-1) && (body.indexOf("您已成功办理") == -1) && ((body.indexOf("申请") == -1) || (body.indexOf("成功") == -1))) {
						if (body.indexOf("暂不能为您受理本业务") != -1 || body.indexOf("不适用于") != -1) {
							it.remove();
							finishTask(biz, "办理结果", body, 3, false, actionCode);
							handled = true;
						}
						else if (body.indexOf("对不起，系统忙，") != -1) {
							it.remove();
							finishTask(biz, "办理结果", body, 3, false, actionCode);
							handled = true;
						}
						else if (body.indexOf("对不起，短信服务厅系统繁忙") != -1) {
							it.remove();
							finishTask(biz, "办理结果", body, 3, false, actionCode);
							handled = true;
						}
						else {
							if (matchesAnyKeyword(body,biz.getRegion())) {
								it.remove();
								finishTask(biz,"办理结果", body, 0, true, actionCode);
								handled = true;
							}
						}
					}
					else {
						it.remove();
						finishTask(biz,"办理结果", body, 0, true, actionCode);
						// A successful purchase of a title containing the pack word also starts
						// TopUpThread.
						if (biz.getTitle() != null && biz.getTitle().indexOf("叠加包") != -1) {
							(new TopUpThread(this)).start();
						}
						handled = true;
					}
				}
				else {
					// the operator asks for a confirmation reply
					String confirm_str = null;
					// The first recognised answer wins in the order 0, 1, 是, N, Y; it goes
					// straight to the sender without a new timeout, and the task stays queued.
					if (body.indexOf("回复0") != -1 || body.indexOf("回复“0”") != -1) {
						confirm_str = "0";
					}
					else {
						if (body.indexOf("回复1") != -1 || body.indexOf("回复“1”") != -1)  {
							confirm_str = "1";
						}
						else {
							if (body.indexOf("回复是") != -1 || body.indexOf("回复“是”") != -1) {
								confirm_str = "是";
							}
							else {
								if (body.indexOf("回复N") != -1 || body.indexOf("回复“N”") != -1) {
									confirm_str = "N";
								}
								else {
									if (body.indexOf("回复Y") != -1 || body.indexOf("回复“Y”") != -1) {
										confirm_str = "Y";
									}
								}
							}
						}
					}
					if (confirm_str != null) {
						SmsManager.getDefault().sendTextMessage(sender, null, confirm_str, null, null);
					}
					else {
						it.remove();
						finishTask(biz, "办理结果", body, 3, false, actionCode);
					}
					Log.d("CheckSmsGdImpl", "业务办理确认回复： send cmd=" + confirm_str + ",sender=" + sender);
					// Marked handled even when no answer was found, since the task was then
					// closed.
					handled = true;
				}
			}
		}
		return handled;
	}

	private boolean handleExchangeReply(String sender, String body, long startTime, int actionCode)
	{
		boolean handled = false;
		if (exchangeTasks.size() > 0) {
			Iterator it = exchangeTasks.iterator();
			if(it.hasNext()) {
				PagedItem task = (PagedItem)it.next();
				if (body.indexOf("兑换不成功") != -1 || body.indexOf("兑换编码对应的礼品已经下线") != -1 || (body.indexOf("所需的基础功能") != -1 && body.indexOf("导致您无法兑换") != -1) || (body.indexOf("您兑换的") != -1 && body.indexOf("月末不接受兑换") != -1) || (body.indexOf("您本月已兑换") != -1 && body.indexOf("下月再进行兑换") != -1)) {
					exchangeTimes.remove(task.getName());
					exchangeParamTimes.remove(task.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener listener : (List<ResultListener>) resultListeners) {
							listener.onSmsConfirmed("兑换结果", body, false);
						}
					}
					it.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if (task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					removeTask(startTime,actionCode);
					handled = true;
				}
				else if (body.indexOf("回复任意内容确认兑换") != -1) {
					checkStartTimes.delete(TYPE_EXCHANGE);
					removeTask(startTime,actionCode);
					// The task stays in exchangeTasks, so the next reply is judged against it.
					sendSmsWithTask(sender, "是",TYPE_EXCHANGE,null,new ExchangeGiftTimeout(this,TYPE_EXCHANGE,task),300000L);
					handled = true;
				}
				else if (body.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(task.getName());
					exchangeParamTimes.remove(task.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener listener : (List<ResultListener>) resultListeners) {
							listener.onSmsConfirmed("兑换结果", body, true);
						}
					}
					it.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if (task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					removeTask(startTime,actionCode);
					handled = true;
				}
				else if (body.indexOf("受理成功") != -1 || body.indexOf("您已成功通过短信兑换") != -1 || body.indexOf("兑换成功") != -1) {
					exchangeTimes.remove(task.getName());
					exchangeParamTimes.remove(task.getSmsNumber());
					it.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if (task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener listener : (List<ResultListener>) resultListeners) {
							listener.onSmsConfirmed("兑换结果", body, true);
						}
					}
					removeTask(startTime,actionCode);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	private void handleMonthTotal(JSONObject json, Date date)
	{
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			ResultHolder result = new ResultHolder();
			result.setName("月总消费");
			result.setValue(json.optDouble("total"));
			items.add(result);
			JSONArray arr = json.optJSONArray("items");
			ResultHolder cont = null;
			if (arr != null && arr.length() > 0) {
				for(int i=0;i<arr.length();i++) {
					try {
						JSONObject itemJson = (JSONObject)arr.getJSONObject(i);
						cont = new ResultHolder();
						cont.setName(itemJson.optString("name"));
						cont.setValue(itemJson.optString("value"));
						items.add(cont);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for(ResultListener listener : (List<ResultListener>) resultListeners) {
				String ret_msg = json.optString("errmsg");
				if (ret_msg == null || ret_msg.length() == 0) {
					listener.onCallDetailsUpdated(json.optInt("year_int"), json.optInt("month_int"), items, date);
				}
				else {
					listener.onBalanceUpdated(TYPE_MONTH_BILL, json.optString("errmsg"));
				}
			}
		}
	}
	
	private boolean handleCancelReply(String sender, String body, long startTime, int actionCode) 
	{
		boolean handled = false;
		if (unsubscribeTasks.size() > 0 && body != null && (sender.startsWith(serviceNumber) || sender.startsWith("10658"))) {
			ContactInfo biz = null;
			Iterator it = unsubscribeTasks.iterator();
			while(it.hasNext()) {
				biz = (ContactInfo)it.next();
				if (body.indexOf("成功取消") != -1 || body.indexOf("已取消") != -1 || ((body.indexOf("取消") != -1) && (body.indexOf("成功") != -1))) {
					it.remove();
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					cancelTimes.remove(biz.getTitle());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener listener : (List<ResultListener>) resultListeners) {
							listener.onCancelResult(biz, "退订结果", body, true);
						}
					}
					removeTask(startTime,actionCode);
					handled = true;
				}
				else if (body.indexOf("您将退订") != -1 || body.indexOf("您正申请") != -1) {
					// the operator asks for a confirmation reply
					String confirm_str = null;
					if (body.indexOf("回复0") != -1 || body.indexOf("回复“0”") != -1) {
						confirm_str = "0";
					}
					else {
						if (body.indexOf("回复1") != -1 || body.indexOf("回复“1”") != -1)  {
							confirm_str = "1";
						}
						else {
							if (body.indexOf("回复是") != -1 || body.indexOf("回复“是”") != -1) {
								confirm_str = "是";
							}
							else {
								// Unlike the business-opening flow, N is not offered as an answer
								// here.
								if (body.indexOf("回复Y") != -1 || body.indexOf("回复“Y”") != -1) {
									confirm_str = "Y";
								}
							}
						}
					}
					if (confirm_str != null) {
						SmsManager.getDefault().sendTextMessage(sender, null, confirm_str, null, null);
					}
					else {
						it.remove();
						checkStartTimes.delete(TYPE_UNSUBSCRIBE);
						cancelTimes.remove(biz.getTitle());
						if (biz.getRank() > 0) {
							dataStore.updateBusinessStatus(biz.getRank(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener listener : (List<ResultListener>) resultListeners) {
								listener.onCancelResult(biz, "办理结果", body, false);
							}
						}
						removeTask(startTime,actionCode);
					}
					Log.d("CheckSmsGdImpl", "业务办理确认回复： send cmd=" + confirm_str + ",sender=" + sender);
					handled = true;
				}
				else if (body.indexOf("无需退订") != -1 || body.indexOf("取消失败") != -1 || body.indexOf("退订失败") != -1) {
					it.remove();
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					cancelTimes.remove(biz.getTitle());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener listener : (List<ResultListener>) resultListeners) {
							listener.onCancelResult(biz, "退订失败", body, false);
						}
					}
					removeTask(startTime,actionCode);
					handled = true;
				}
				else if (body.indexOf("不可退订") != -1) {
					it.remove();
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					cancelTimes.remove(biz.getTitle());
					if (biz.getRank() > 0) {
						dataStore.updateBusinessStatus(biz.getRank(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener listener : (List<ResultListener>) resultListeners) {
							listener.onCancelResult(biz, "退订失败", body, false);
						}
					}
					removeTask(startTime,actionCode);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	private void optimizeStep(int code)
	{
		if (optimizing) {
			if (code != -1) {
				optimizeSteps.delete(code);
			}
			if (optimizeSteps.size() > 0) {
				switch(optimizeSteps.keyAt(0)) {
					case TYPE_INFO:
						// queryBaseInfo may answer from a stored notice and call back in here, so
						// steps can follow each other without any SMS.
						queryBaseInfo(20000L, 300000L);
						if (syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener listener : (List<SyncListener>) syncListeners) {
								listener.onMessage("检查基础信息");
							}
						}
						break;
					case TYPE_PACKAGE:
						queryBizList(20000L, 300000L);
						if (syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener listener : (List<SyncListener>) syncListeners) {
								listener.onMessage("检查在用业务");
							}
						}
						break;
					case TYPE_MONTH_TOTAL:
						queryBill(20000L, 300000L);
						if (syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener listener : (List<SyncListener>) syncListeners) {
								listener.onMessage("检查本月消费");
							}
						}
						break;
					case TYPE_FLOW:
						queryFreeUsage(20000L, 300000L);
						if (syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener listener : (List<SyncListener>) syncListeners) {
								listener.onMessage("检查套餐余量");
							}
						}
						break;
				}
			}
			else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for(SyncListener listener : (List<SyncListener>) syncListeners) {
						listener.onComplete();
					}
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onMessage("正在优化..");
						}
					}
					OptimizeThread2 thread = new OptimizeThread2(this);
					thread.start();
				}
				else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener listener : (List<SyncListener>) syncListeners) {
							listener.onFailure(1,"系统错误，无法优化!");
						}
					}
				}
				optimizing = false;
			}
		}
	}

	private void handleFlowDetail(JSONObject json, Date date)
	{
		if (json != null && resultListeners != null &&  resultListeners.size() > 0) {
			Map map = new HashMap();
			StatisticsItem stat =null;
			int total = 0;
			double tmp2 = 0.0D;
			double tmp3 = 0.0D;
			tmp2 = json.optDouble("netUse");
			tmp3 = json.optDouble("netLave");
			if (tmp2 > 0 || tmp3 > 0) {
				stat = new StatisticsItem();
				stat.setName("数据流量");
				stat.setUsed(tmp2);
				stat.setRemaining(tmp3);
				JSONArray groups = json.optJSONArray("netList");
				if (groups != null && groups.length() > 0) {
					List details = new ArrayList();
					for(int i=0;i<groups.length();i++) {
						try {
							StatisticsItem groupDetail = new StatisticsItem();
							groupDetail.setName(groups.getJSONObject(i).optString("name"));
							groupDetail.setTotal(groups.getJSONObject(i).optDouble("netTotal"));
							groupDetail.setUsed(groups.getJSONObject(i).optDouble("netUse"));
							groupDetail.setRemaining(groups.getJSONObject(i).optDouble("netLave"));
							groupDetail.setAttribute((Object) groups.getJSONObject(i).optString("attr"));
							details.add(groupDetail);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(details);
				}
				map.put("net", stat);
			}
			// WLAN, call and SMS figures are read with optInt, so fractional values are truncated.
			total = json.optInt("wlanTotal");
			if (total > 0) {
				stat = new StatisticsItem();
				stat.setName(json.optString("wlanName"));
				stat.setTotal(total);
				stat.setUsed(json.optInt("wlanUse"));
				stat.setRemaining(json.optInt("wlanLave"));
				stat.setUnit("M");
				JSONArray groups = json.optJSONArray("wlanList");
				if (groups != null && groups.length() > 0) {
					List details = new ArrayList();
					for(int i=0;i<groups.length();i++) {
						try {
							StatisticsItem groupDetail = new StatisticsItem();
							groupDetail.setName(groups.getJSONObject(i).optString("wlanName"));
							groupDetail.setTotal(groups.getJSONObject(i).optInt("wlanTotal"));
							groupDetail.setUsed(groups.getJSONObject(i).optInt("wlanUse"));
							groupDetail.setRemaining(groups.getJSONObject(i).optInt("wlanLave"));
							groupDetail.setUnit("M");
							details.add(groupDetail);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(details);
				}
				map.put("wlan", stat);
			}
			total = json.optInt("callTotal");
			if (total > 0) {
				stat = new StatisticsItem();
				stat.setName("总通话时长");
				stat.setTotal(total);
				stat.setUsed(json.optInt("callUse"));
				stat.setRemaining(json.optInt("callLave"));
				JSONArray groups = json.optJSONArray("callList");
				if (groups != null && groups.length() > 0) {
					List details = new ArrayList();
					for(int i=0;i<groups.length();i++) {
						try {
							StatisticsItem groupDetail = new StatisticsItem();
							groupDetail.setName(groups.getJSONObject(i).optString("name"));
							groupDetail.setTotal(groups.getJSONObject(i).optInt("callTotal"));
							groupDetail.setUsed(groups.getJSONObject(i).optInt("callUse"));
							groupDetail.setRemaining(groups.getJSONObject(i).optInt("callLave"));
							details.add(groupDetail);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(details);
				}
				map.put("call", stat);
			}
			total = json.optInt("smsTotal");
			if (total > 0) {
				stat = new StatisticsItem();
				stat.setName("免费短信条数");
				stat.setTotal(total);
				stat.setUsed(json.optInt("smsUse"));
				stat.setRemaining(json.optInt("smsLave"));
				JSONArray groups = json.optJSONArray("smsList");
				if (groups != null && groups.length() > 0) {
					List details = new ArrayList();
					for(int i=0;i<groups.length();i++) {
						try {
							StatisticsItem groupDetail = new StatisticsItem();
							groupDetail.setName(groups.getJSONObject(i).optString("name"));
							groupDetail.setTotal(groups.getJSONObject(i).optInt("smsTotal"));
							groupDetail.setUsed(groups.getJSONObject(i).optInt("smsUse"));
							groupDetail.setRemaining(groups.getJSONObject(i).optInt("smsLave"));
							details.add(groupDetail);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(details);
				}
				map.put("sms", stat);
			}
			for(ResultListener listener : (List<ResultListener>) resultListeners) {
				listener.onIntegralUpdated(map,date);
			}
		}
	}

	private void handleScore(JSONObject json, Date date)
	{
		int score = json.optInt("score");
		if (resultListeners !=null && resultListeners.size() > 0) {
			for(ResultListener listener : (List<ResultListener>) resultListeners) {
				listener.onMessageCountUpdated(score);
			}
		}
	}
	
	private boolean useCachedReply(int type, int year, int month, int day)
	{
		boolean found = false;
		// cached entry: date prefix, then time and content separated by "#x"
		String cached_str = (String)pendingReplies.get(type);
		if (cached_str != null) {
			StringBuilder sb = new StringBuilder();
			// The prefix concatenates year, zero-based month and day with no padding.
			sb.append(year).append(month).append(day);
			if (cached_str.startsWith(sb.toString())) {
				String[] items = cached_str.split("#x");
				long time = 0L;
				try {
					time = Long.parseLong(items[1].trim());
				} catch(Exception ignored) {
				}
				// A cached reply older than 3 hours (10800000 ms) is ignored; a time that fails to
				// parse stays 0 and is treated as stale.
				if (System.currentTimeMillis() - time <= 10800000L) {
					String content = items[2];
					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
					notifyCallbacks(type, content);
					found =true;
					// A balance hit also delivers the same content as a month total.
					if (type == TYPE_BALANCE){
						notifyCallbacks(TYPE_MONTH_TOTAL, content);
					}
				}
			}
		}
		return found;
	}
	
	private boolean isWatchedSender(String sender) {
		// True when sender starts with any registered business description or website; with no
		// business in progress the set is empty and nothing matches.
		boolean found = false;
		for(String key : (Set<String>) bizKeywordTimes.keySet()) {
			if (sender.startsWith(key)) {
				found = true;
				break;
			}	
		}
		return found;
	}	
	
	private boolean isSpecialSender(String sender)
	{
	    boolean found = false;
	    for (String key : (Set<String>) exchangeParamTimes.keySet())
	      if (sender.startsWith(key))
	      {
	        found = true;
	        break;
	      }
	   return found;
	}

	private Map parseFlowUsage(String text)
	{
		double netUse = 0.0;
		double netTotal = 0.0;
		double netUseTd = 0.0;
		double netTotalTd = 0.0;
		double netUseNight = 0.0;
		double netTotalNight = 0.0;
		Map map = new HashMap();
		JSONObject json = parser.parseFlowDetail(text);
		if (json != null) {
			netUse = json.optDouble("netUse");
			netTotal = netUse + json.optDouble("netLave");
			netUseNight= 0;
			JSONArray groups= json.optJSONArray("netList");
			if (groups!= null && groups.length() > 0) {
				for (int i = 0; i < groups.length(); i++) {
					json = groups.optJSONObject(i);
					String attr = json.optString("attr");
					// night and TD flow are kept apart from the normal total
					if (attr != null && (attr.equals("night") || attr.equals("td"))) 
					{
						if (attr.equals("night")) {
							netUseNight += json.optDouble("netUse");
							netTotalNight += json.optDouble("netTotal");
						}
						else {
							if (attr.equals("td")) {
								netUseTd += json.optDouble("netUse");
								netTotalTd += json.optDouble("netTotal");
							}
						}
						netTotal -= json.optDouble("netTotal");
					}
				}
			}
			map.put("use", netUse);
		}
		map.put("total", netTotal);
		map.put("totalTd", netTotalTd);
		map.put("totalNight", netTotalNight);
		map.put("useTd", netUseTd);
		map.put("useNight", netUseNight);
		return map;
	}

	/**
	 * A request that timed out leaves its queue: the first step of an unsubscribe (the business
	 * list query), an exchange or a package change.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		// Task lists are matched by equals, so item must be the queued task object or equal to it.
		if (type == TYPE_PACKAGE) {
			orderTimes.remove(key);
			unsubscribeTasks.remove(item);
		} else if (type == TYPE_EXCHANGE) {
			exchangeTimes.remove(key);
			exchangeParamTimes.remove(text);
			exchangeTasks.remove(item);
		} else if (type == TYPE_PACKAGE_CHANGE) {
			packageTimes.remove(key);
			packageTasks.remove(item);
		}
	}

	@Override
	public boolean stopOptimize() {
		// Returns false when no run has steps left. Clearing the steps and the flag makes later
		// replies skip optimizeStep.
		if (optimizeSteps.size() == 0) {
			return false;
		}
		optimizeSteps.clear();
		optimizing = false;
		return true;
	}
}

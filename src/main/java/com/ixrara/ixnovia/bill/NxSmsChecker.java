/*
 * Runs one carrier's account services over SMS: it sends command texts to a service number,
 * recognises the reply text, parses it with BillParser12 into JSON, stores it through dataStore
 * and passes the result to every registered listener. Each query method first tries a reply cached
 * within the last three hours or a notice stored for the current month, and sends a command only
 * when neither can be used. Subscribing, unsubscribing, tariff changes and point exchanges allow
 * one request at a time; each is held in a pending list plus a map of timestamps, and is cleared
 * by a matching reply, a checkPending sweep or dropRequest. handleSms is the single entry point
 * for incoming texts and decides by sender and by the types awaiting a reply which handler takes
 * the body. In optimize mode, runOptimizeStep issues the queries one after another, and each reply
 * handler moves it on to the next.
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

public class NxSmsChecker extends BaseSmsChecker {
	/**
	 * Returned by getProvinceCode and stored as the channel with every notice this class saves.
	 */
	private final String channelId = "nx";
	/**
	 * Destination of most query commands; queryBaseInfo and subscribeBiz use the literal "10086"
	 * instead.
	 */
	private final String serviceNumber = "10086";
	private final String carrierName = "宁夏移动";
	/**
	 * Request-type keys shared by checkStartTimes, operatorCodes, cacheSms, pendingJsons and the
	 * stored notices. The values are not contiguous: TYPE_REALTIME_COST is 11. runOptimizeStep
	 * switches on the literals 0, 2, 4 and 5, which must stay equal to TYPE_OPEN,
	 * TYPE_MONTHLY_COST, TYPE_DATA_USAGE and TYPE_BIZ_LIST.
	 */
	public final int TYPE_OPEN = 0;
	public final int TYPE_BALANCE = 1;
	/**
	 * Queried only together with TYPE_BALANCE; pendingJsons holds the two replies until both have
	 * arrived.
	 */
	public final int TYPE_REALTIME_COST = 11;
	public final int TYPE_MONTHLY_COST = 2;
	public final int TYPE_SMS_BILL = 3;
	public final int TYPE_DATA_USAGE = 4;
	public final int TYPE_BIZ_LIST = 5;
	public final int TYPE_SCORE = 6;
	public final int TYPE_UNSUBSCRIBE = 7;
	public final int TYPE_EXCHANGE = 8;
	/**
	 * Never sent as a command. It tags subscription requests in getPendingChecks and in the task
	 * status that cancelBizTask writes.
	 */
	public final int TYPE_DELAYED_BIZ = 9;
	public final int TYPE_TARIFF_CHANGE = 10;
	
	
	/**
	 * Command text per request type, filled in initFields. Types without an entry (unsubscribe,
	 * exchange, delayed biz, tariff change) get their command from the caller or from a reply.
	 */
	private SparseArray operatorCodes;
	/**
	 * Biz name to the time an unsubscribe was requested (first phase, before the list reply).
	 * checkPendingUnsubscribe drops the request after 660000 ms, which is 11 minutes.
	 */
	Map cancelTimes;
	/**
	 * Biz name to the time the cancel index was sent (second phase). It expires after 360000 ms,
	 * which is 6 minutes.
	 */
	Map cancelConfirmTimes;
	/**
	 * Keyed by item name, while exchangeNameTimes is keyed by destination number. isExchangeSender
	 * uses those number keys as sender prefixes.
	 */
	Map exchangeTimes;
	Map exchangeNameTimes;
	/**
	 * Key "url_description_title" to the request time. The same time is the key of the request's
	 * timer task in pendingMap, so finishTask and checkPendingBiz must rebuild the key in exactly
	 * this format.
	 */
	Map bizTimes;
	
	/**
	 * Each pending list holds at most one entry, because the request methods refuse a new one
	 * while the list is non-empty. The handlers look only at the first element.
	 */
	List pendingBizs;
	List pendingCancels;
	List pendingExchanges;
	List pendingTariffChanges;
	Map tariffTimes;
	/**
	 * Multi-month bill batches: a List of ApiResponse per key built from year, month and batch
	 * size. handleSms fills the first batch and handleMonthlyBills deletes it.
	 */
	private SparseArray pendingBatches;
	/**
	 * Sender prefixes (the subscription's description and website) that isBizSender accepts while
	 * a subscription waits.
	 */
	Map keywordTimes;
	/**
	 * Type to a cached reply string in the format read by tryCachedReply. An entry is removed once
	 * a fresh reply of that type has been handled, so it cannot be replayed.
	 */
	private SparseArray cacheSms;
	/**
	 * Pairs the balance and real-time cost replies; emptyJson marks the side still missing.
	 */
	SparseArray pendingJsons;
	boolean optimizing;
	/**
	 * Types still to be queried in optimize mode, with key equal to value. SparseIntArray keeps
	 * its keys sorted, so keyAt(0) is always the smallest type left.
	 */
	SparseIntArray pendingCheckTypes;
	/**
	 * Placeholder compared by reference (!=). Only this instance counts as "not yet arrived", not
	 * an empty JSONObject in general.
	 */
	private final JSONObject emptyJson = new JSONObject();
	/**
	 * Seeds pendingCheckTypes. Because the keys are sorted, the run order is 0, 2, 4, 5 whatever
	 * the order of this array.
	 */
	private int[] optimizeTypes = new int[] { TYPE_OPEN, TYPE_MONTHLY_COST, TYPE_DATA_USAGE, TYPE_BIZ_LIST };
	/**
	 * Overall optimize deadline. startOptimize replaces it on every call.
	 */
	private TimerTask checkTask = null;
	/**
	 * Parses both fresh reply bodies and stored notice contents, so both paths read the same JSON
	 * fields.
	 */
	private BillParser12 replyParser = new BillParser12();

	public NxSmsChecker(Context context) {
		super(context);
		// The collections are built after the base constructor returns, and every handler expects
		// them to be non-null.
		initFields();
	}
	
	/**
	 * Counts whole calendar months and ignores the day: from November 2023 (month 10) to February
	 * 2024 (month 1) gives 2024*12+1 - 2023*12 - 10 = 3. Returns -1 when either argument is null.
	 */
	private int monthsBetween(Calendar start, Calendar end) {
		int months = -1;
		if(start != null && end != null) {
			int sy = start.get(Calendar.YEAR);
			int sm = start.get(Calendar.MONTH);
			int ey = end.get(Calendar.YEAR);
			int em = end.get(Calendar.MONTH);
			months = ey * 12 + em - sy * 12 - sm;
		}
		return months;
	}
	
	/**
	 * Ends a subscription request. It cancels its timer task, forgets its key and sender prefixes,
	 * writes opResult to the business record and tells the listeners. handleBizReply passes
	 * opResult 0 for success, 1 for already subscribed and 3 for failure. Nothing happens for a
	 * null info.
	 */
	public void finishTask(ContactInfo info, String title, String content, int opResult, boolean remind, int type) {
		if(info != null) {
			StringBuffer key = new StringBuffer(info.getUrl());
			key.append("_").append(info.getDescription()).append("_").append(info.getTitle());
			String pendingKey = key.toString();
			Log.d("CheckSmsNxImpl", "removeTaskAndBizMap,key=" + pendingKey);
						
			// Must run before bizTimes.remove, because cancelBizTask finds the task time through
			// bizTimes.
			cancelBizTask(pendingKey, type);
			bizTimes.remove(pendingKey);
			// Removing both prefixes makes isBizSender stop accepting this service's numbers, so
			// later texts from them fall back to the generic path.
			keywordTimes.remove(info.getDescription());
			keywordTimes.remove(info.getWebsite());
			// Rank holds the record id returned by insertBusinessRecord in subscribeBiz; 0 or less
			// means no record exists to update.
			if(info.getRank() > 0) {
				dataStore.updateBusinessStatus(info.getRank(), opResult);
				if(info.getDuration() > 0) {
					new BusinessSubmitThread2(this, info, opResult).start();
				}
			}
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener cb : resultListeners) {
					cb.onOrderResult(info, title, content, remind);
				}
			}
		}
	}
	
	private void cancelBizTask(String pendingKey, int checkType) {
		// The stored time doubles as the pendingMap key under which subscribeBiz scheduled the
		// task. Without it there is nothing to cancel, and the status update is skipped as well.
		Long exitTime = (Long)bizTimes.get(pendingKey);
		if(exitTime != null) {
			Log.d("CheckSmsNxImpl", "removeBizTask,key=" + pendingKey + ",exitTime=" + exitTime);
			TimerTask t = (TimerTask)pendingMap.get(exitTime);
			if(t != null) {
				// Cancelling stops the subscription's timeout text from reaching listeners after a
				// real result. The pendingMap entry itself is left in place.
				t.cancel();
			}
			dataStore.updateTaskStatus(exitTime, TYPE_DELAYED_BIZ, checkType);
		}
	}
	
	/**
	 * Turns a subscription list reply into ResultHolders and reports it with the differences from
	 * the stored list. With a non-null sender (a fresh reply) and a pending unsubscribe, it also
	 * runs the second phase: an item whose name matches the pending title and that carries an
	 * index above 0 gets that index sent back as the cancel command.
	 */
	private void handleBizUsage(String sender, JSONObject json, Date messageDate) {
		List bizs = new ArrayList();
		int total = json.optInt("total");
		int free = json.optInt("free");
		JSONArray bizArr = json.optJSONArray("bizs");
		if(bizArr != null) {
			for(int i = 0; i < bizArr.length(); i++) {
				try {
					JSONObject b = bizArr.getJSONObject(i);
					ResultHolder biz = new ResultHolder();
					// An index of 0 means the reply offers no cancel command for this item, so it
					// can only be listed.
					int cancel = b.optInt("index", 0);
					biz.setName(b.optString("name"));
					biz.setValue(b.optInt("value", 0));
					bizs.add(biz);
					if(sender != null && pendingCancels.size() > 0 && cancel > 0) {
						for(int j = 0; j < pendingCancels.size(); j++) {
							ContactInfo ci = (ContactInfo)pendingCancels.get(j);
							if(ci != null) {
								// Names are compared with '*' removed on both sides: a pending
								// "News*" matches a listed "News".
								String name = ci.getTitle().replace("*", "");
								if(biz.getName() != null) {
									biz.setName(biz.getName().replace("*", ""));
								}
								if(name.equals(biz.getName())) {
									// Moves the request from the first-phase clock to the second,
									// so checkPendingUnsubscribe now measures 6 minutes from this
									// send.
									cancelTimes.remove(ci.getTitle());
									cancelConfirmTimes.put(ci.getTitle(), System.currentTimeMillis());
									// The new record id replaces the rank, so handleCancelReply
									// updates the record for this cancel attempt.
									ci.setRank(dataStore.insertBusinessRecord(deviceId, imsi, ci.getTitle(), ci.getLevel(), 2, -1, -1, -1));
									// The reply to this index is handled by handleCancelReply;
									// ServiceUnsubscribeTimeoutTask covers a wait of 300000 ms (5
									// minutes).
									sendSmsWithTask(sender, Integer.toString(cancel), TYPE_UNSUBSCRIBE, null, new ServiceUnsubscribeTimeoutTask(this, TYPE_UNSUBSCRIBE, name), 300000);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A reply without a "bizs" array clears both timing maps; pendingCancels itself is
			// left unchanged here.
			if(!cancelTimes.isEmpty()) {
				cancelTimes.clear();
			}
			if(!cancelConfirmTimes.isEmpty()) {
				cancelConfirmTimes.clear();
			}
		}
		List newBizs = new ArrayList();
		List invalidBizs = new ArrayList();
		// handleSms saves the new notice only after this method returns, so the comparison is
		// against the list stored earlier this month.
		this.collectBizDiffs(bizs, newBizs, invalidBizs);
		for(ResultListener callback : resultListeners) {
			callback.onCallUsageUpdated(total, free, bizs, messageDate, newBizs, invalidBizs);
		}
	}
	
	/**
	 * Averages a multi-month bill batch and reports it. Each response with a bill adds a per-month
	 * list, headed by its total, to all. The same names across months are summed in gross and then
	 * divided by the number of months that had a bill. Example: totals 50.0 and 70.0 give 120.0 /
	 * 2 = 60.00.
	 */
	private void handleMonthlyBills(List resps, Date messageDate) {
		if(resps != null && resps.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			List gross = new ArrayList();
			Map cache = new HashMap();
			SparseArray all = new SparseArray();
			Iterator itr = resps.iterator();
			while(itr.hasNext()) {
				ApiResponse resp = (ApiResponse)itr.next();
				JSONObject json = resp.getBill();
				if(json != null) {
					List items = new ArrayList();
					ResultHolder h = new ResultHolder();
					h.setName("月总消费");
					h.setValue(json.optDouble("total"));
					items.add(h);
					// cache maps a name to its running sum in gross, so the first occurrence
					// creates the entry and later months add to it. The total's label shares this
					// namespace with the item names.
					ResultHolder rh = (ResultHolder)cache.get(h.getName());
					if(rh == null) {
						ResultHolder i = new ResultHolder();
						i.setName(h.getName());
						i.setValue(h.getValue());
						gross.add(i);
						cache.put(h.getName(), i);
					} else {
						rh.setValue(((Double)rh.getValue()).doubleValue() + ((Double)h.getValue()).doubleValue());
					}
					JSONArray arr = json.optJSONArray("items");
					if(arr != null && arr.length() > 0) {
						for(int i = 0; i < arr.length(); i++) {
							try {
								JSONObject a = arr.getJSONObject(i);
								ResultHolder bill = new ResultHolder();
								bill.setName(a.optString("name"));
								bill.setValue(a.optDouble("value", 0));
								items.add(bill);
								ResultHolder grossItem = (ResultHolder)cache.get(bill.getName());
								if(grossItem == null) {
									ResultHolder newItem = new ResultHolder();									
									newItem.setName(bill.getName());
									newItem.setValue(bill.getValue());
									gross.add(newItem);									
									cache.put(bill.getName(), newItem);
								} else {
									grossItem.setValue(((Double)grossItem.getValue()).doubleValue() + ((Double)bill.getValue()).doubleValue());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
	
					StringBuilder s = new StringBuilder();
					// Year and month are joined without padding: 2024 with zero-based month 3
					// gives key 20243, and month 10 gives 202410.
					s.append(resp.getYear()).append(resp.getMonth());
					int key = DownloadUtils.toInt(s.toString());
					all.put(key, items);
				}
			}

			DecimalFormat dfAvg = new DecimalFormat("0.00");
			itr = gross.iterator();
			while(itr.hasNext()) {
				ResultHolder h = (ResultHolder)itr.next();
				if(h.getValue() != null) {
					// Rounded to two decimals through DecimalFormat "0.00" and parsed back, for
					// example 41.666 becomes 41.67.
					h.setValue(DownloadUtils.toDouble(dfAvg.format(((Double)h.getValue()).doubleValue() / all.size())));
				}
			}
			
			StringBuilder s = new StringBuilder();
			// Rebuilds the batch key from the first response's year and month plus the batch size,
			// for example 2024, 3, 3 gives 202433. It must match the key under which the batch was
			// put in pendingBatches.
			s.append(((ApiResponse)resps.get(0)).getYear()).append(((ApiResponse)resps.get(0)).getMonth()).append(resps.size());
			int i = Integer.parseInt(s.toString());
			pendingBatches.delete(i);
			for(ResultListener callback : resultListeners) {
				callback.onTariffUpdated(((ApiResponse)resps.get(0)).getYear(), ((ApiResponse)resps.get(0)).getMonth(), resps.size(), gross, all, messageDate);
			}
		}
	}
	
	
	/**
	 * This compares the list just received with the stored list for the current month. Names
	 * present now but absent from the store are flagged via b.a(true) and put into invalidBizs,
	 * mapped to their current value. Stored names that are absent now go into newBizs, mapped to
	 * their stored value.
	 */
	private void collectBizDiffs(List bizs, List newBizs, List invalidBizs) {
		// The stored list is the current month's TYPE_BIZ_LIST notice. With no notice or an
		// unparsable one, both output lists stay empty and no item is flagged. Only names are
		// compared, never values.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// Calendar months are zero-based here, the same convention the saveNotice calls use when
		// storing.
		NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_BIZ_LIST, imsi);
		if(notice != null) {
			String body = notice.getContent();
			JSONObject json = replyParser.parseValueAddedServices(body);
			if(json != null) {
				Map dbStates = new HashMap();
				JSONArray arr = json.optJSONArray("bizs");
				if(arr != null && arr.length() > 0) {
					for(int i = 0; i < arr.length(); i++) {
						try {
							JSONObject b = arr.getJSONObject(i);
							dbStates.put(b.optString("name"), b.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
	
				Map ss = new HashMap();
				if(bizs != null && bizs.size() > 0) {
					Iterator itr = bizs.iterator();
					while(itr.hasNext()) {
						ResultHolder b = (ResultHolder)itr.next();
						String bizName = b.getName();
						if(bizName != null) {
							// Values are compared and reported as strings, so a value 5 becomes
							// "5".
							ss.put(bizName, "" + b.getValue());
							Object state = dbStates.get(bizName);
							if(state == null) {
								b.setFlag(true);
								Map newMap = new HashMap();
								newMap.put(bizName, ss.get(bizName));
								invalidBizs.add(newMap);
							}
						}
					}
				}
	
				// Second pass: a stored name missing from the current list is reported with its
				// stored value.
				Iterator itr = dbStates.keySet().iterator();
				while(itr.hasNext()) {
					String key = (String)itr.next();
					Object state = ss.get(key);
					if(state == null) {
						Map newMap = new HashMap();
						newMap.put(key, dbStates.get(key));
						newBizs.add(newMap);
					}
				}
			}
		}
	}
	
	/**
	 * Missing fields reach the listeners as empty strings, because optString returns "" for an
	 * absent key.
	 */
	private void handleTariffInfo(JSONObject json, Date messageDate) {
		if(json != null && resultListeners != null && resultListeners.size() > 0) {
			for(ResultListener callback : resultListeners) {
				callback.onBizUpdated("宁夏移动", json.optString("baseName"), json.optString("tariffName"), json.optString("tariffInfo"), messageDate);
			}
		}
	}
	
	/**
	 * Reports only when both halves are present. The used amount comes from the real-time cost
	 * JSON and the balance from the balance JSON; a missing number arrives as NaN from optDouble.
	 */
	private void handleBalanceAndUse(JSONObject balance, JSONObject use, Date messageDate) {
		if(balance != null && use != null && resultListeners != null && resultListeners.size() > 0) {
			List others = new ArrayList();
			JSONArray arr = balance.optJSONArray("items");
			if(arr != null && arr.length() > 0) {
				for(int i = 0; i < arr.length(); i++) {
					try {
						JSONObject b = arr.getJSONObject(i);
						ResultHolder h = new ResultHolder();
						h.setName(b.optString("name"));
						h.setValue((Object) b.optString("value"));
						others.add(h);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for(ResultListener callback : resultListeners) {				
				callback.onNetUsageUpdated(use.optDouble("use"), balance.optDouble("balance"), others, messageDate);
			}
		}
	}
	
	/**
	 * Resolves the single pending tariff change from the reply text. The status written is 1 for
	 * already subscribed, 0 for success, 4 for accepted but not yet in effect, and 3 for failure
	 * or a busy system. A confirmation prompt sends "是" and keeps the request. Returns false when
	 * no phrase matches, which leaves the text to handleSms's fallback.
	 */
	private boolean handleTariffChangeReply(String sender, String body, long taskTime, int checkType) {
		if(pendingTariffChanges != null && pendingTariffChanges.size() > 0) {
			Iterator itr = pendingTariffChanges.iterator();
			if(itr.hasNext()) {
				RecordInfo i = (RecordInfo)itr.next();
				if(body.indexOf("无需重复开通") != -1) {
					itr.remove();
					// With the checkStartTimes entry gone, handleSms no longer routes texts to
					// this handler.
					checkStartTimes.delete(TYPE_TARIFF_CHANGE);
					tariffTimes.remove(i.getTitle());
					if(i.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(i.getRecordId(), 1);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener cb : resultListeners) {
							cb.onSmsSent("办理结果", body, false);
						}
					}
					
					// taskTime is the start time that handleSms read from checkStartTimes for this
					// type.
					removeTask(taskTime, checkType);
					return true;
				}
				if(body.indexOf("您将开通") != -1 && body.indexOf("套餐业务") != -1) {
					// The request stays in pendingTariffChanges and tariffTimes. The confirmation
					// is sent with a fresh 300000 ms wait covered by ChangeFeeOuterTimeout.
					checkStartTimes.delete(TYPE_TARIFF_CHANGE);
					removeTask(taskTime, checkType);
					sendSmsWithTask(sender, "是", TYPE_TARIFF_CHANGE, null, new ChangeFeeOuterTimeout(this, TYPE_TARIFF_CHANGE, i), 300000);
					return true;
				}
				
				// Checked after the prompt branch, so a prompt that also mentions the package is
				// answered rather than treated as success.
				if(body.indexOf("您成功开通了") != -1 && body.indexOf("套餐") != -1) {
					itr.remove();
					checkStartTimes.delete(TYPE_TARIFF_CHANGE);
					tariffTimes.remove(i.getTitle());
					if(i.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(i.getRecordId(), 0);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsSent("办理结果", body, true);
						}
					}
					
					removeTask(taskTime, checkType);
					return true;
				}
				if(body.indexOf("您要办理的新资费") != -1 || body.indexOf("受理过且尚未生效") != -1 || body.indexOf("不能再次受理") != -1) {
					itr.remove();
					checkStartTimes.delete(TYPE_TARIFF_CHANGE);
					tariffTimes.remove(i.getTitle());
					if(i.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(i.getRecordId(), 4);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsSent("办理结果", body, true);
						}
					}
					
					removeTask(taskTime, checkType);
					return true;
				}

				if(body.indexOf("您未成功订购") != -1 || body.indexOf("您本月已经做过主体产品变更") != -1) {
					itr.remove();
					checkStartTimes.delete(TYPE_TARIFF_CHANGE);
					tariffTimes.remove(i.getTitle());
					if(i.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(i.getRecordId(), 3);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsSent("办理结果", body, false);
						}
					}
					
					removeTask(taskTime, checkType);
					return true;
				}
				if(body.indexOf("对不起，系统忙") != -1) {
					itr.remove();
					checkStartTimes.delete(TYPE_TARIFF_CHANGE);
					tariffTimes.remove(i.getTitle());
					if(i.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(i.getRecordId(), 3);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsSent("办理结果", body, false);
						}
					}
					
					removeTask(taskTime, checkType);
					return true;
				}
				
			}
		}
		return false;
	}
	
	/**
	 * Builds the current month's charge items, each with an optional nested "items" list of
	 * sub-charges. All values are kept as the reply's strings, and only the total is read as a
	 * double.
	 */
	private void handleMonthlyItems(JSONObject json, Date messageDate) {
		if(json != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			JSONArray arr = json.optJSONArray("items");
			if(arr != null && arr.length() > 0) {
				for(int i = 0; i < arr.length(); i++) {
					try {
						JSONObject b = arr.getJSONObject(i);
						ResultHolder h = new ResultHolder();
						h.setName(b.optString("name"));
						h.setValue((Object) b.optString("value"));
						items.add(h);
						JSONArray extra = b.optJSONArray("items");
						if(extra != null && extra.length() > 0) {
							List comps = new ArrayList();
							for(int j = 0; j < extra.length(); j++) {
								// optJSONObject returns null for a non-object entry, so such an
								// entry is skipped instead of throwing.
								JSONObject c = extra.optJSONObject(j);
								if(c != null) {
									ResultHolder hx = new ResultHolder();
									hx.setName(c.optString("name"));
									hx.setValue((Object) c.optString("value"));
									comps.add(hx);
								}
							}
							h.setItems(comps);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for(ResultListener callback : resultListeners) {				
				callback.onAccountUpdated(json.optDouble("total"), items, messageDate);
			}
		}
	}
	
	/**
	 * Keyword lists may use ASCII or full-width commas, which are unified first. "成功订购，已开通" splits
	 * into two phrases, and the body matches if either occurs. Empty pieces such as the middle of
	 * "a,,b" are ignored, and a null list never matches.
	 */
	private boolean containsAnyKeyword(String body, String keyword) {
		boolean found = false;
		if(keyword != null) {
			keyword = keyword.replace("，", ",");
			String[] kws = keyword.split(",");
			for(String kw : kws) {
				if(kw.length() > 0 && body.indexOf(kw) != -1) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Resolves the single pending subscription. It is synchronized with subscribeBiz on this
	 * object, so the list cannot change between reading the first entry and removing it. The
	 * branches are tested in order: already subscribed, confirmation prompt, standard success
	 * phrases, failure phrases, busy, then the request's own success keywords. Returns true only
	 * when a branch matched.
	 */
	private synchronized boolean handleBizReply(String sender, String body, int checkType) {
		String smsCmd = null;
		boolean result = false;
		if(pendingBizs != null && pendingBizs.size() > 0) {
			Iterator itr = pendingBizs.iterator();
			if(itr.hasNext()) {
				ContactInfo ci = (ContactInfo)itr.next();
				if(body.indexOf("无需再次开通") != -1 || body.indexOf("无需重复开通") != -1 || body.indexOf("无需重复订购") != -1) {
					itr.remove();
					finishTask(ci, "办理结果", body, 1, false, checkType);
					result = true;
				} else if(body.indexOf("您即将开通") != -1 || body.indexOf("您正申请订购") != -1 || body.indexOf("您正申请变更") != -1 || body.indexOf("您将开通") != -1) {
					// Both the bare and the quoted forms of the requested reply are recognised,
					// for example 回复1 and 回复“1”.
					if(body.indexOf("回复1") != -1 || body.indexOf("回复“1”") != -1) {
						smsCmd = "1";
					} else if(body.indexOf("回复是") != -1 || body.indexOf("回复“是”") != -1) {
						smsCmd = "是";
					}
					if(smsCmd != null) {
						// The answer goes straight through SmsManager, not sendSms, so no new wait
						// is registered; the subscription's original timer task keeps running.
						SmsManager.getDefault().sendTextMessage(sender, null, smsCmd, null, null);
					} else {
						// A prompt that asks for no recognisable reply cannot be confirmed, so the
						// request ends as a failure (3).
						itr.remove();
						finishTask(ci, "办理结果", body, 3, false, checkType);
					}
					Log.d("CheckSmsNxImpl", "业务办理确认回复： send cmd=" + smsCmd + ",sender=" + sender);
					result = true;
				} else if(body.indexOf("成功订购") != -1 || body.indexOf("成功变更") != -1 || body.indexOf("成功办理") != -1 || body.indexOf("成功开通") != -1 || (body.indexOf("您已由") != -1 && body.indexOf("变更为") != -1 )) {
					itr.remove();
					finishTask(ci, "办理结果", body, 0, true, checkType);
					// Titles containing "加油包" also start FlowTopUpThread after a success.
					if(ci.getTitle() != null && ci.getTitle().indexOf("加油包") != -1) {
						new FlowTopUpThread(this).start();
					}
					result = true;
				} else if(body.indexOf("您本次业务共增加") != -1 && body.indexOf("新优惠") != -1) {
					itr.remove();
					finishTask(ci, "办理结果", body, 0, true, checkType);
					if(ci.getTitle() != null && ci.getTitle().indexOf("加油包") != -1) {
						new FlowTopUpThread(this).start();
					}
					result = true;
				} else if(body.indexOf("办理失败") != -1 || body.indexOf("同类套餐申请个数已满") != -1 || body.indexOf("暂时不能申请该业务") != -1 || body.indexOf("无法办理") != -1 || body.indexOf("该业务暂不支持") != -1 || body.indexOf("业务冲突") != -1) {
					itr.remove();
					finishTask(ci, "办理结果", body, 3, false, checkType);
					result = true;
				} else if(body.indexOf("目前系统忙") != -1) {
					itr.remove();
					finishTask(ci, "办理结果", body, 3, false, checkType);
					result = true;
				} else if(containsAnyKeyword(body, ci.getRegion())) {
					itr.remove();
					finishTask(ci, "办理结果", body, 0, true, checkType);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Resolves the single pending exchange. Failure phrases write status 1 and report false. A
	 * "回复任意内容确认兑换" prompt answers "是" and restarts the wait. "我们已受理" writes status 1 and reports
	 * true. Success phrases write 0 and report true. Clearing exchangeNameTimes makes
	 * isExchangeSender stop accepting the item's number.
	 */
	private boolean handleExchangeReply(String sender, String body, long taskTime, int checkType) {
		if(pendingExchanges.size() > 0) {
			Iterator itr = pendingExchanges.iterator();
			if(itr.hasNext()) {
				PagedItem pi = (PagedItem)itr.next();
				if(body.indexOf("兑换不成功") != -1 || body.indexOf("兑换编码对应的礼品已经下线") != -1 || (body.indexOf("所需的基础功能") != -1 && body.indexOf("导致您无法兑换") != -1) || (body.indexOf("您兑换的") != -1 && body.indexOf("月末不接受兑换") != -1) || (body.indexOf("您本月已兑换") != -1 && body.indexOf("下月再进行兑换") != -1)) {
					exchangeTimes.remove(pi.getName());
					exchangeNameTimes.remove(pi.getSmsNumber());
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsConfirmed("兑换结果", body, false);
						}
					}
					itr.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if(pi.getRecordId() > 0) {
						dataStore.updateExchangeStatus(pi.getRecordId(), 1);
					}
					removeTask(taskTime, checkType);
					return true;
				}
				if(body.indexOf("回复任意内容确认兑换") != -1) {					
					checkStartTimes.delete(TYPE_EXCHANGE);
					removeTask(taskTime, checkType);
					// The entry stays pending. ExchangeGiftTimeoutTask covers a new wait of 300000
					// ms.
					sendSmsWithTask(sender, "是", TYPE_EXCHANGE, null, new ExchangeGiftTimeoutTask(this, TYPE_EXCHANGE, pi), 300000);
					return true;
				}
				if(body.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(pi.getName());
					exchangeNameTimes.remove(pi.getSmsNumber());
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsConfirmed("兑换结果", body, true);
						}
					}
					itr.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if(pi.getRecordId() > 0) {
						dataStore.updateExchangeStatus(pi.getRecordId(), 1);
					}
					removeTask(taskTime, checkType);
					return true;
				}				
				if(body.indexOf("受理成功") != -1 || body.indexOf("您已成功通过短信兑换") != -1 || body.indexOf("兑换成功") != -1) {
					exchangeTimes.remove(pi.getName());
					exchangeNameTimes.remove(pi.getSmsNumber());
					itr.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if(pi.getRecordId() > 0) {
						dataStore.updateExchangeStatus(pi.getRecordId(), 0);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onSmsConfirmed("兑换结果", body, true);
						}
					}
					removeTask(taskTime, checkType);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports one month's bill with its total as the first item, labelled like the total in
	 * handleMonthlyBills. Unlike that method, the item values here stay strings.
	 */
	private void handleMonthlyTotal(JSONObject json, Date messageDate) {
		if(json != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			ResultHolder h = new ResultHolder();
			h.setName( "月总消费");
			h.setValue(json.optDouble("total"));
			items.add(h);
			JSONArray arr = json.optJSONArray("items");
			if(arr != null && arr.length() > 0) {
				for(int i = 0; i < arr.length(); i++) {
					try {
						JSONObject b = arr.getJSONObject(i);
						ResultHolder m = new ResultHolder();
						m.setName(b.optString("name"));
						m.setValue((Object) b.optString("value"));
						items.add(m);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for(ResultListener callback : resultListeners) {
				
				// optString returns "" for a missing key, so only a non-empty errmsg turns the
				// report into onBalanceUpdated(3, errmsg) for that listener.
				String errorMsg = json.optString("errmsg");
				if(errorMsg != null && errorMsg.length() != 0) {
					callback.onBalanceUpdated(3, json.optString("errmsg"));
					continue;
				}
				callback.onCallDetailsUpdated(json.optInt("year_int"), json.optInt("month_int"), items, messageDate);
			}
		}
	}
	
	/**
	 * Resolves the unsubscribe from the cancel-index reply. It accepts only senders starting with
	 * 10086 or 10658. Success writes status 0, a failure phrase or an unanswerable prompt writes
	 * 3, and a prompt with a known reply form is answered and the request stays pending. Every
	 * pending entry is tested against the same body, but the request methods keep at most one.
	 */
	private boolean handleCancelReply(String sender, String body, long taskTime, int checkType) {
		boolean done = false;
		if(pendingCancels.size() > 0 && body != null && (sender.startsWith("10086") || sender.startsWith("10658"))) {
			Iterator iterator = pendingCancels.iterator();
			while(iterator.hasNext()) {
				ContactInfo ci = (ContactInfo)iterator.next();
				// "未成功取消" contains "成功取消", so it is excluded explicitly; the failure branch below
				// catches it.
				if((body.indexOf("成功取消") != -1 && body.indexOf("未成功取消") == -1) || body.indexOf("已取消") != -1) {
					iterator.remove();
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					cancelConfirmTimes.remove(ci.getTitle());
					if(ci.getRank() > 0) {
						dataStore.updateBusinessStatus(ci.getRank(), 0);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onCancelResult(ci, "退订结果", body, true);
						}
					}
					removeTask(taskTime, checkType);
					done = true;
					continue;
				}
				
				if(body.indexOf("您将订购") != -1|| body.indexOf("您将申请") != -1 || body.indexOf("您正申请") != -1) {
					String cmd = null;
					// 0 is tried before 1 and 是, so a prompt offering several answers gets 0.
					if(body.indexOf("回复0") != -1 || body.indexOf("回复“0”") != -1) {
						cmd = "0";
					} else if(body.indexOf("回复1") != -1 || body.indexOf("回复“1”") != -1) {
						cmd = "1";
					} else if(body.indexOf("回复是") != -1 || body.indexOf("回复“是”") != -1) {
						cmd = "是";
					}
					if(cmd != null) {
						// Answered without a new wait. cancelConfirmTimes still bounds the request
						// through checkPendingUnsubscribe.
						SmsManager.getDefault().sendTextMessage(sender, null, cmd, null, null);
					} else {
						iterator.remove();
						checkStartTimes.delete(TYPE_UNSUBSCRIBE);
						cancelConfirmTimes.remove(ci.getTitle());
						if(ci.getRank() > 0) {
							dataStore.updateBusinessStatus(ci.getRank(), 3);
						}
						if(resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener callback : resultListeners) {
								callback.onCancelResult(ci, "办理结果", body, false);
							}
						}
						removeTask(taskTime, checkType);
					}
					Log.d("CheckSmsNxImpl", "业务办理确认回复： send cmd=" + cmd + ",sender=" + sender);
					done = true;
					continue;
				}
				
				if(body.indexOf("未成功取消") != -1 || body.indexOf("取消失败") != -1 || body.indexOf("退订失败") != -1 || body.indexOf("无需取消") != -1) {
					iterator.remove();					
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					cancelConfirmTimes.remove(ci.getTitle());
					if(ci.getRank() > 0) {
						dataStore.updateBusinessStatus(ci.getRank(), 3);
					}
					if(resultListeners != null && resultListeners.size() > 0) {
						for(ResultListener callback : resultListeners) {
							callback.onCancelResult(ci, "退订失败", body, false);
						}
					}
					
					removeTask(taskTime, checkType);
					done = true;
					continue;
				}
				
			}
		}
		return done;
	}
	
	/**
	 * Moves optimize mode forward: it removes the type that just finished (or none for -1), then
	 * starts the query for the smallest type left. Example: with {0,2,4,5} left, finishing 0
	 * leaves keyAt(0)=2, so queryBill runs next. Each query is given maxAge 20000 ms, so only a
	 * notice stored in the last 20 seconds is reused. When nothing is left, listeners get
	 * onComplete and then either OptimizeThread starts or a failure is reported, and the flag is
	 * cleared. Nothing happens outside optimize mode.
	 */
	private void runOptimizeStep(int compeleted) {
		if(optimizing) {
			if(compeleted != -1) {
				pendingCheckTypes.delete(compeleted);
			}
			if(pendingCheckTypes.size() > 0) {
				switch (pendingCheckTypes.keyAt(0)) {
					case 0:
						queryBaseInfo(20000, 300000);
						if(syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener cb : syncListeners) {
								cb.onMessage("检查基础信息");
							}
						}
						break;
					case 2:
						queryBill(20000, 300000);
						if(syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener cb : syncListeners) {
								cb.onMessage("检查本月消费");
								
							}
						}
						break;
					case 4:
						queryFreeUsage(20000, 300000);
						if(syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener cb : syncListeners) {
								cb.onMessage("检查套餐余量");
								
							}
						}
						break;
					case 5:
						queryBizList(20000, 300000);
						if(syncListeners != null && syncListeners.size() > 0) {
							for(SyncListener cb : syncListeners) {
								cb.onMessage("检查在用业务");
								
							}
						}
						break;
					default:
						break;
					}
			} else {
				if(syncListeners != null && syncListeners.size() > 0) {
					for(SyncListener cb : syncListeners) {
						cb.onComplete();
					}
				}
				// Without apiClient the final step is reported as a failure with code 1 instead.
				if(apiClient != null) {
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener cb : syncListeners) {
							cb.onMessage("正在优化..");
						}
					}
					new OptimizeThread(this).start();
				} else if(syncListeners != null && syncListeners.size() > 0) {
					for(SyncListener cb : syncListeners) {
						cb.onFailure(1, "系统错误，无法优化!");
					}
				}
				optimizing = false;
			}
		}
	}

	/**
	 * Collects the carrier's usage figures into up to four groups keyed "net", "wlan", "call" and
	 * "sms". A group is added only when its totals are positive; data uses doubles, the others
	 * ints. Listeners get the map through onIntegralUpdated.
	 */
	private void handleDataUsage(JSONObject json, Date messageDate) {
		if(json != null && resultListeners != null && resultListeners.size() > 0) {
			Map params = new HashMap();
			double netTotal = json.optDouble("netUse");
			double netFree = json.optDouble("netLave");
			// optDouble gives NaN for a missing key and NaN > 0 is false, so a reply without data
			// figures leaves out the "net" group.
			if(netTotal > 0 || netFree > 0) {
				StatisticsItem stat = new StatisticsItem();
				stat.setName("数据流量");
				stat.setUsed(netTotal);
				stat.setRemaining(netFree);
				JSONArray arr = json.optJSONArray("netList");
				if(arr != null && arr.length() > 0) {
					List comps = new ArrayList();
					for(int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem stat2 = new StatisticsItem();
							stat2.setName(arr.getJSONObject(i).optString("name"));							
							stat2.setTotal(arr.getJSONObject(i).optDouble("netTotal"));
							stat2.setUsed(arr.getJSONObject(i).optDouble("netUse"));
							stat2.setRemaining(arr.getJSONObject(i).optDouble("netLave"));
							stat2.setAttribute((Object) arr.getJSONObject(i).optString("attr"));
							comps.add(stat2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(comps);
				}
				params.put("net", stat);
			}
			
			// Unlike the other groups, the WLAN group takes its name and unit from the reply.
			int wlanTotal = json.optInt("wlanTotal");
			if(wlanTotal > 0) {
				StatisticsItem stat = new StatisticsItem();
				stat.setName(json.optString("wlanName"));
				stat.setTotal(wlanTotal);
				stat.setUsed(json.optInt("wlanUse"));
				stat.setRemaining(json.optInt("wlanLave"));
				stat.setUnit(json.optString("wlanUnit"));
				JSONArray arr = json.optJSONArray("wlanList");
				if(arr != null && arr.length() > 0) {
					List comps = new ArrayList();
					for(int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem stat2 = new StatisticsItem();
							stat2.setName(arr.getJSONObject(i).optString("wlanName"));							
							stat2.setTotal(arr.getJSONObject(i).optInt("wlanTotal"));
							stat2.setUsed(arr.getJSONObject(i).optInt("wlanUse"));
							stat2.setRemaining(arr.getJSONObject(i).optInt("wlanLave"));
							stat2.setUnit(arr.getJSONObject(i).optString("wlanUnit"));
							comps.add(stat2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(comps);
				}
				params.put("wlan", stat);
			}
			
			int call = json.optInt("callTotal");
			if(call > 0) {
				StatisticsItem stat = new StatisticsItem();
				stat.setName("总通话时长");
				stat.setTotal(call);
				stat.setUsed(json.optInt("callUse"));
				stat.setRemaining(json.optInt("callLave"));
				JSONArray arr = json.optJSONArray("callList");
				if(arr != null && arr.length() > 0) {
					List comps = new ArrayList();
					for(int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem stat2 = new StatisticsItem();
							stat2.setName(arr.getJSONObject(i).optString("name"));							
							stat2.setTotal(arr.getJSONObject(i).optInt("callTotal"));
							stat2.setUsed(arr.getJSONObject(i).optInt("callUse"));
							stat2.setRemaining(arr.getJSONObject(i).optInt("callLave"));
							comps.add(stat2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(comps);
				}
				params.put("call", stat);
			}
			
			int sms = json.optInt("smsTotal");
			if(sms > 0) {
				StatisticsItem stat = new StatisticsItem();
				stat.setName("免费短信条数");
				stat.setTotal(sms);
				stat.setUsed(json.optInt("smsUse"));
				stat.setRemaining(json.optInt("smsLave"));
				JSONArray arr = json.optJSONArray("smsList");
				if(arr != null && arr.length() > 0) {
					List comps = new ArrayList();
					for(int i = 0; i < arr.length(); i++) {
						try {
							StatisticsItem stat2 = new StatisticsItem();
							stat2.setName(arr.getJSONObject(i).optString("name"));							
							stat2.setTotal(arr.getJSONObject(i).optInt("smsTotal"));
							stat2.setUsed(arr.getJSONObject(i).optInt("smsUse"));
							stat2.setRemaining(arr.getJSONObject(i).optInt("smsLave"));
							comps.add(stat2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					stat.setItems(comps);
				}
				params.put("sms", stat);
			}
			
			for(ResultListener callback : resultListeners) {
				callback.onIntegralUpdated(params, messageDate);
			}
		}
	}
	
	private void handleScore(JSONObject json, Date messageDate) {
		// json must be non-null, because it is read before any check; every caller tests it first.
		int score = json.optInt("score");
		if(resultListeners != null && resultListeners.size() > 0) {
			for(ResultListener callback : resultListeners) {
				callback.onMessageCountUpdated(score);
			}
		}
	}
	
	/**
	 * Replays a cached reply for type if it was stored today and is at most three hours old, and
	 * returns true so the caller sends nothing. The entry must start with year, month and day
	 * joined without padding, for example 2024, 3, 5 gives "202435". Example: a reply received 2
	 * hours ago, 7200000 ms, is within 10800000 ms and is replayed.
	 */
	private boolean tryCachedReply(int type, int year, int month, int day) {
		boolean shouldFinish = false;
		String lastSms = (String)cacheSms.get(type);
		if(lastSms != null) {
			StringBuilder key = new StringBuilder();
			key.append(year).append(month).append(day);
			if(lastSms.startsWith(key.toString())) {
				// cached entry: date prefix, then "#x"-separated receive time and body
				String[] parts = lastSms.split("#x");
				long smsTime = 0;
				try {
					// An unparsable time leaves smsTime at 0, so the age is far above three hours
					// and the entry is not used.
					smsTime = Long.parseLong(parts[1].trim());
				} catch (Exception e) {}
				long timeDiff = System.currentTimeMillis() - smsTime;
				if(timeDiff <= 3 * 60 * 60 * 1000) {
					String body = parts[2];
					try {
						// The 300 ms pause runs on the calling thread before the listeners are
						// notified.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.notifyCallbacks(type, body);
					// A cached balance reply also serves the monthly cost type, so both views are
					// updated from one text.
					if(type == TYPE_BALANCE) {
						this.notifyCallbacks(TYPE_MONTHLY_COST, body);
					}
					shouldFinish = true;
				}
			}
		}
		return shouldFinish;
	}
	
	/**
	 * Prefix match against the subscription keywords: a key "10086" accepts the sender "1008611".
	 * With no pending subscription the map is empty and the result is false. sender must be
	 * non-null.
	 */
	private boolean isBizSender(String sender) {
		boolean receive = false;
		Set keys = this.keywordTimes.keySet();
		Iterator itr = keys.iterator();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			if(sender.startsWith(key)) {
				receive = true;
				break;
			}
		}
		return receive;
	}
	
	
	/**
	 * Same prefix match, against the numbers of pending exchanges.
	 */
	private boolean isExchangeSender(String sender) {
		boolean receive = false;
		Set keys = this.exchangeNameTimes.keySet();
		Iterator itr = keys.iterator();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			if(sender.startsWith(key)) {
				receive = true;
				break;
			}
		}
		return receive;
	}

	/**
	 * Splits the stored data-usage reply into general, night and TD figures in MB. The general
	 * total is netUse + netLave minus the netTotal of each night or td item: with 30 used, 70
	 * left, a night item of 20 and a TD item of 50, the total is 100 - 20 - 50 = 30. "use" is put
	 * only when the body parses; the other keys are always present, defaulting to 0.
	 */
	private Map parseNetUsage(String body) {
		Map info = new HashMap();
		double totalNet = 0, netUse = 0, useNight = 0, totalNight = 0, useTd = 0, totalTd = 0;
		JSONObject json = replyParser.parseDataUsage(body);
		if(json != null) {
			netUse = json.optDouble("netUse");
			totalNet = netUse + json.optDouble("netLave");
			useNight = 0;
			JSONArray arr = json.optJSONArray("netList");
			if(arr != null && arr.length() > 0) {
				for(int i = 0; i < arr.length(); i++) {
					JSONObject ni = arr.optJSONObject(i);
					String attr = ni.optString("attr");
					if(attr != null && (attr.equals("night") || attr.equals("td"))) {
						if(attr.equals("night")) {
							useNight += ni.optDouble("netUse");
							totalNight += ni.optDouble("netTotal");
						} else if(attr.equals("td")) {
							useTd += ni.optDouble("netUse");
							totalTd += ni.optDouble("netTotal");
						}
						totalNet -= ni.optDouble("netTotal");
					}
				}
			}
			info.put("use", netUse);
		}
		info.put("total", totalNet);
		info.put("totalTd", totalTd);
		info.put("totalNight", totalNight);
		info.put("useTd", useTd);
		info.put("useNight", useNight);
		return info;
	}
	
	
	/**
	 * Builds every map and list used by the handlers and fills operatorCodes with the command text
	 * for each query type.
	 */
	private void initFields() {
		operatorCodes = new SparseArray();
		operatorCodes.put(TYPE_OPEN, "109001");
		operatorCodes.put(TYPE_BIZ_LIST, "0000");
		operatorCodes.put(TYPE_DATA_USAGE, "109002");
		operatorCodes.put(TYPE_BALANCE, "101");
		operatorCodes.put(TYPE_REALTIME_COST, "102");
		operatorCodes.put(TYPE_MONTHLY_COST, "105");
		operatorCodes.put(TYPE_SMS_BILL, "ZD");
		operatorCodes.put(TYPE_SCORE, "108001");
		cancelTimes = new HashMap();
		cancelConfirmTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeNameTimes = new HashMap();
		bizTimes = new HashMap();
		keywordTimes = new HashMap();
		pendingBizs = new ArrayList();
		pendingCancels = new ArrayList();
		pendingExchanges = new ArrayList();
		pendingBatches = new SparseArray();
		pendingCheckTypes = new SparseIntArray();
		pendingTariffChanges = new ArrayList();
		tariffTimes = new HashMap();
		cacheSms = new SparseArray();	
		pendingJsons = new SparseArray();
	}

	/**
	 * Classifies a number from type, or from body when type is 0 or less. The default is 1. A
	 * positive type that differs from expectedCode gives 2. A body starting with "0" gives 2
	 * unless its first four characters equal cachedCode. Any other body gives 0 unless it has 7 or
	 * 8 characters or is "12580": "12345678" stays 1, "123" gives 0.
	 */
	@Override
	public int getNumberType(int type, String body, int expectedCode, String cachedCode) {
		int code = 1;
		if(type > 0) {
			if(type != expectedCode) {
				code = 2;
			}
		} else {
			if(body.startsWith("0")) {
				String expected = body.substring(0, 4);
				if(!expected.equals(cachedCode)) {
					code = 2;
				}
			} else {
				if(body.length() != 8 && body.length() != 7 && !body.equals("12580")) {
					code = 0;
				}
			}
		}
		return code;
	}
	
	@Override
	public String getProvinceCode() {
		return channelId;
	}
	
	/**
	 * Replaces known carrier refusals with short two-line messages, for the score, balance and
	 * biz-list types only and only when resultCode is 0 and body is non-null. Any other input is
	 * returned unchanged.
	 */
	@Override
	public String normalizeError(int type, int resultCode, String body) {
		String newBody = body;
		switch (type) {
		case TYPE_SCORE:		
			if(resultCode == 0 && body != null) {
				if(body.indexOf("暂不提供积分查询") != -1 && body.indexOf("号后再查询") != -1) {
					newBody = "您的累计积分\n正进行月初出账";
				} else if(body.indexOf("检查不到您的sim卡,") != -1) {
					newBody = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case TYPE_BALANCE:
			if(resultCode == 0 && body != null) {
				if(body.indexOf("下账期间暂不提供余额查询") != -1) {
					newBody = "已用话费及余额\n正进行月初出帐";
				} else if(body.indexOf("检查不到您的sim卡,") != -1) {
					newBody = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case TYPE_BIZ_LIST:
			if(resultCode == 0 && body != null) {				
				if(body.indexOf("检查不到您的sim卡,") != -1) {
					newBody = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		default:
			break;
		}
		return newBody;
	}
	
	/**
	 * Returns the stored business records for imsi and type that no longer appear in this month's
	 * stored subscription list. Records are keyed by title, so a later record with the same title
	 * replaces an earlier one. Listed names are matched exactly, without the '*' stripping used by
	 * isBizActive.
	 */
	@Override
	public List getUnsubscribableBizList(int type) {
		List bizs = new ArrayList();
		Calendar depart = Calendar.getInstance();
		depart.add(Calendar.MONTH, -3);
		List items = dataStore.getBusinessRecords(imsi, type);
		Map bizMaps = new HashMap();
		if(items != null) {
			Iterator itr = items.iterator();
			while(itr.hasNext()) {
				ContactInfo item = (ContactInfo)itr.next();
				bizMaps.put(item.getTitle(), item);
			}
		}
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
		if(notice != null) {
			JSONObject json = replyParser.parseValueAddedServices(notice.getContent());
			if(json != null) {
				JSONArray arr = json.optJSONArray("bizs");				
				if(arr != null) {
					for(int i = 0; i < arr.length(); i++) {
						try {
							JSONObject b = arr.getJSONObject(i);
							ContactInfo ci = (ContactInfo)bizMaps.get(b.optString("name"));
							if(ci != null) {
								bizMaps.remove(b.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		bizs.addAll(bizMaps.values());
		return bizs;
	}
	
	/**
	 * Describes each awaited request as a map of "type", "checkTime" and, where known, "param",
	 * for handleSms's fallback. The entry guard is the same as in handleSms; when it fails the
	 * result is null. Unsubscribe, exchange and tariff entries are listed only if their pending
	 * list is non-empty, and an exchange only for its own sender.
	 */
	@Override
	public List getPendingChecks(String sender, String body) {
		List list = null;
		if((checkStartTimes.size() > 0 && (sender.startsWith("10086") || isExchangeSender(sender))) || isBizSender(sender)) {
			list = new ArrayList();
			for(int i = 0; i < checkStartTimes.size(); i++) {
				Map map = new HashMap();
				int type = checkStartTimes.keyAt(i);
				long checkTime = ((Long)checkStartTimes.valueAt(i)).longValue();
				map.put("type", type);
				map.put("checkTime", checkTime);
				switch (type) {
				case TYPE_UNSUBSCRIBE:
					if(pendingCancels.size() > 0) {
						map.put("param", ((ContactInfo)pendingCancels.get(0)).getTitle());
						list.add(map);
					}
					break;
				case TYPE_EXCHANGE:
					if(pendingExchanges.size() > 0 && isExchangeSender(sender)) {
						map.put("param", ((PagedItem)pendingExchanges.get(0)).getName());
						list.add(map);
					}
					break;
				
				case TYPE_TARIFF_CHANGE:
					if(pendingTariffChanges.size() > 0) {
						map.put("param", ((RecordInfo)pendingTariffChanges.get(0)).getTitle());
						list.add(map);
					}
					break;
				default:
					list.add(map);
					break;
				}
			}
			// A waiting subscription is listed as TYPE_DELAYED_BIZ with the first time found in
			// bizTimes.
			if(bizTimes.size() > 0 && isBizSender(sender)) {
				Iterator it = bizTimes.values().iterator();
				if(it.hasNext()) {
					long checkTime = ((Long)it.next()).longValue();							
					Map map = new HashMap();
					ContactInfo ci = (ContactInfo)pendingBizs.get(0);
					map.put("type", TYPE_DELAYED_BIZ);
					map.put("checkTime", checkTime);
					map.put("param", ci.getTitle());
					list.add(map);
				}
			}
		}
		return list;
	}
	
	/**
	 * Gets a past month's bill: previousMonth is zero-based and is sent as previousMonth + 1. It
	 * tries the cached reply first, then the stored notice for that month, then a command, but
	 * only for months 1 to 5 back; otherwise listeners get a message that only the last 6 months
	 * are available.
	 */
	@Override
	public void queryMonthBill(int previousYear, int previousMonth, long retryTime) {
		boolean sentSms = false;
		Calendar currentCal = Calendar.getInstance();
		int today = currentCal.get(Calendar.DAY_OF_MONTH);
		// The day is set to the 1st first, so a shorter month does not roll over; the cache key
		// uses today's day of month.
		currentCal.set(Calendar.DAY_OF_MONTH, 1);
		currentCal.set(Calendar.YEAR, previousYear);
		currentCal.set(Calendar.MONTH, previousMonth);
		// tryCachedReply expects the requested year and month with today's day.
		if(!tryCachedReply(TYPE_SMS_BILL, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), today)) {
			NoticeInfo notice = dataStore.getMonthNotice(previousYear, previousMonth, TYPE_SMS_BILL, imsi);
			if(notice != null) {
				JSONObject json = replyParser.parseMonthlyBill(notice.getContent(), previousYear, previousMonth + 1);
				if(json != null) {
					sentSms = true;
					handleMonthlyTotal(json, notice.getReceiveTime());
				}
			}
			if(!sentSms) {
				// Example: in April 2024 (month 3), asking for January (month 0) gives 3, so the
				// command is sent. The current month gives 0 and a month 6 or more back is
				// refused.
				int diff = monthsBetween(currentCal, Calendar.getInstance());
				if(diff > 0 && diff < 6) {
					StringBuilder cmd = new StringBuilder((String)operatorCodes.get(TYPE_SMS_BILL));
					// The month is zero-padded to two digits, so previousMonth 2 appends "#03" to
					// the operatorCodes entry.
					cmd.append("#").append(previousMonth + 1 < 10 ? "0" + (previousMonth + 1) : previousMonth + 1);
					// resp travels with the request; handleSms reads an ApiResponse for
					// TYPE_SMS_BILL back from pendingPayloads to learn which month the reply
					// answers.
					ApiResponse resp = new ApiResponse();
					resp.setYear(previousYear);
					resp.setMonth(previousMonth);
					sendSms(serviceNumber, cmd.toString(), TYPE_SMS_BILL, resp, retryTime);
				} else {
					notifyCallbacks(TYPE_SMS_BILL, "尊敬的客户,短信营业厅暂只提供最近6个月的话费信息查询");
				}
			}
		}
	}
	
	/**
	 * A maxAge of 0 accepts any notice stored this month. When a stored notice serves the request
	 * during optimize mode, the step is advanced here, because no reply will arrive to do it.
	 */
	@Override
	public void queryBaseInfo(long maxAge, long reload) {
		boolean sentSms = false;
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_OPEN, imsi);
		if(notice != null) {
			if(System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0) {
				JSONObject json = replyParser.parseOpenStatus(notice.getContent());
				if(json != null) {
					sentSms = true;
					handleTariffInfo(json, notice.getReceiveTime());
					if(optimizing && pendingCheckTypes.indexOfKey(TYPE_OPEN) >= 0) {
						runOptimizeStep(TYPE_OPEN);
					}
				}
			}
		}
		if(!sentSms) {				
			sendSms("10086", (String)operatorCodes.get(TYPE_OPEN), TYPE_OPEN, null, reload);
		}
	}
	
	/**
	 * Starts the single allowed subscription. It records the key and the sender prefixes,
	 * schedules the timer task, inserts the business record, and then sends either ci's URL text
	 * to 10086 (status 0) or leaves the sending to OpenServiceThread. The timeout text asks the
	 * user to check the entered number when status is 1 and a phone is known, and otherwise to
	 * retry or check the subscription list.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo ci, String sender, long maxWaitTime) {
		Log.e("CheckSmsNxImpl", ci.getTitle() + "," + ci.getUrl() + "," + ci.getDescription() + "," + ci.getLevel());
		if(pendingBizs.size() == 0) {
			pendingBizs.add(ci);
			StringBuffer key = new StringBuffer(ci.getUrl());					
			key.append("_").append(ci.getDescription()).append("_").append(ci.getTitle());
			
			long taskTime = System.currentTimeMillis();
			String pendingKey = key.toString();
			bizTimes.put(key.toString(), taskTime);
			keywordTimes.put(ci.getDescription(), taskTime);
			// The website is added only when non-empty: startsWith("") is true, so an empty key
			// would make isBizSender accept every sender.
			if(ci.getWebsite() != null && ci.getWebsite().length() > 0) {
				keywordTimes.put(ci.getWebsite(), taskTime);
			}
			StringBuilder content = new StringBuilder();
			if(ci.getStatus() == 1 && ci.getPhone() != null && ci.getPhone().length() > 0) {
				content.append("尊敬的").append(ci.getPhone()).append("客户，您好！您申请开通").append(ci.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				content.append("尊敬的客户，您好！您申请开通").append(ci.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}

			// The timeout is registered under taskTime in pendingMap and scheduled before the
			// request is sent. finishTask can therefore cancel it as soon as a reply comes in.
			HandleOuterTimeoutTask task = new HandleOuterTimeoutTask(this, pendingKey, ci, content);
			pendingMap.put(taskTime, task);
			timer.schedule(task, maxWaitTime);
			// The record id is stored in rank, and finishTask, handleBizReply and checkPendingBiz
			// use it to update the record's status.
			ci.setRank(dataStore.insertBusinessRecord(deviceId, imsi, ci.getTitle(), ci.getLevel(), ci.getPriority(), -1, ci.getTotal(), ci.getWeight()));
			if(ci.getStatus() == 0) {
				SmsManager.getDefault().sendTextMessage("10086", null, ci.getUrl(), null, null);
				if(resultListeners != null && resultListeners.size() > 0) {
					for(ResultListener callback : resultListeners) {
						callback.onOrderResult(ci, "温馨提示", "尊敬的客户！系统已为您提交开通" + ci.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			} else {
				new OpenServiceThread(this, sender, ci).start();
			}
		} else {
			ContactInfo bizOne = (ContactInfo)pendingBizs.get(0);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onOrderResult(ci, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + bizOne.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}
	
	/**
	 * First phase of an unsubscribe: it queues the request and sends the subscription-list
	 * command. The list reply reaches handleBizUsage, which finds the item's cancel index and
	 * sends it. serialId must be non-null; it is kept as the level and passed to the record made
	 * in the second phase.
	 */
	@Override
	public void unsubscribeBiz(String bizName, Integer serialId, long expireTime) {
		if(pendingCancels.size() == 0) {
			cancelTimes.put(bizName, System.currentTimeMillis());
			ContactInfo ci = new ContactInfo();
			ci.setTitle(bizName);					
			ci.setPriority(2);
			ci.setLevel(serialId.intValue());
			pendingCancels.add(ci);
			for(ResultListener callback : resultListeners) {
				callback.onCancelResult(ci, "温馨提示", "即将为您办理退订业务，本次退订的是" + bizName + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
			// Times out under TYPE_BIZ_LIST, the type dropRequest uses to clear a first-phase
			// request.
			sendSmsWithTask(serviceNumber, (String)operatorCodes.get(TYPE_BIZ_LIST), TYPE_BIZ_LIST, null, new ServiceUnsubscribeTimeoutTask(this, TYPE_BIZ_LIST, bizName, ci), expireTime);
		} else {
			ContactInfo ci = (ContactInfo)pendingCancels.get(0);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onCancelResult(ci, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + ci.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	/**
	 * Sends the caller's command straight to bizNumber and waits 300000 ms; replies are resolved
	 * by handleTariffChangeReply. The record id from insertPackageChangeRecord is what the status
	 * updates change later.
	 */
	@Override
	public void changePackage(String bizName, Integer serialId,
			String bizNumber, String bizCmd) {
		if(pendingTariffChanges.size() == 0) {
			RecordInfo info = new RecordInfo();
			info.setPackageId(serialId.intValue());
			info.setTitle(bizName);
			info.setSmsBody(bizCmd);
			info.setSmsNumber(bizNumber);
			pendingTariffChanges.add(info);
			tariffTimes.put(bizName, System.currentTimeMillis());
			info.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, bizName, serialId.intValue(), -1));
			sendSmsWithTask(bizNumber, bizCmd, TYPE_TARIFF_CHANGE, null, new ChangePackageTimeoutTask(this, TYPE_TARIFF_CHANGE, bizName, info), 300000);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + bizName + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if(resultListeners != null && resultListeners.size() > 0) {
				RecordInfo info = (RecordInfo)pendingTariffChanges.get(0);
				for(ResultListener callback : resultListeners) {
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Sends the exchange command to bizNumber and registers that number as a sender prefix, so
	 * replies from it pass isExchangeSender in handleSms. maxWaitTime is the wait handed to
	 * ExchangeGiftOuterTimeout.
	 */
	@Override
	public void exchangeIntegral(String bizName, Integer serialId,
			String bizNumber, String bizCmd, long maxWaitTime) {
		if(pendingExchanges.size() == 0) {
			PagedItem pi = new PagedItem();
			pi.setScore(serialId.intValue());
			pi.setName(bizName);
			pi.setSmsBody(bizCmd);
			pi.setSmsNumber(bizNumber);
			pendingExchanges.add(pi);
			exchangeTimes.put(bizName, System.currentTimeMillis());
			exchangeNameTimes.put(bizNumber, System.currentTimeMillis());
			pi.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, bizName, serialId.intValue(), -1));
			sendSmsWithTask(bizNumber, bizCmd, TYPE_EXCHANGE, null, new ExchangeGiftOuterTimeout(this, TYPE_EXCHANGE, bizName, bizNumber, pi), maxWaitTime);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + bizName + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if(resultListeners != null && resultListeners.size() > 0) {
				PagedItem pi = (PagedItem)pendingExchanges.get(0);
				for(ResultListener callback : resultListeners) {
					callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + pi.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}
	
	/**
	 * Checks the stored subscription list, with both sides trimmed and stripped of '*': " News* "
	 * matches "News". False when there is no alias, no stored notice or no match.
	 */
	@Override
	public boolean isBizActive(String alias) {
		boolean result = false;
		if(alias != null) {
			alias = alias.trim().replace("*", "");
			Calendar cal = Calendar.getInstance();
			NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
			if(notice != null) {
				JSONObject json = replyParser.parseValueAddedServices(notice.getContent());
				if(json != null) {
					JSONArray arr = json.optJSONArray("bizs");
					if(arr != null) {
						for(int i = 0; i < arr.length(); i++) {
							JSONObject item;
							try {
								item = arr.getJSONObject(i);
								String key = item.optString("name").trim().replace("*", "");
								if(alias.equals(key)) {
									result = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Entry point for each incoming text. A text is considered only while some reply is awaited
	 * and the sender has the 10086 prefix or is an exchange number, or while the sender matches a
	 * subscription keyword. The else-if chain then gives the body to the first type that is
	 * awaited and whose phrase it contains, so the order of the branches decides ties. A text left
	 * unhandled from a service sender within 3 minutes of the latest send goes to listeners with
	 * the pending-request list and counts as handled.
	 */
	@Override
	public boolean handleSms(String sender, String body, int checkType) {
		boolean done = false;
		NoticeInfo noticeInfo = new NoticeInfo();
		noticeInfo.setContent(body);
		noticeInfo.setReceiveTime(new Date());
		if((checkStartTimes.size() > 0 && (sender.startsWith("10086") || isExchangeSender(sender))) || isBizSender(sender)) {
			Log.e(MainActivity.TAG, "smsNumber=" + sender + ",smsBody=" + body);
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// Both the past-month bill and the current monthly cost replies contain "话费总额为". The
			// month bill is tried first, and the monthly cost only if that did not consume the
			// text.
			if((((Long)checkStartTimes.get(TYPE_MONTHLY_COST, Long.valueOf(-1))).longValue() != -1
					|| ((Long)checkStartTimes.get(TYPE_SMS_BILL, Long.valueOf(-1))).longValue() != -1)
					&& body.indexOf("话费总额为") != -1) {
				if(((Long)checkStartTimes.get(TYPE_SMS_BILL, Long.valueOf(-1))).longValue() != -1) {
					long isTime = ((Long)checkStartTimes.get(TYPE_SMS_BILL, Long.valueOf(-1))).longValue();
					removeTask(isTime, checkType);
					try {
						ApiResponse resp = (ApiResponse)pendingPayloads.get(TYPE_SMS_BILL);
						if(resp != null) {
							JSONObject json = replyParser.parseMonthlyBill(body, resp.getYear(), resp.getMonth() + 1);
							if(json != null) {
								// A month bill is stored with day 0 under the month it answers,
								// not under today.
								dataStore.saveNotice(iccid, imsi, deviceId, channelId, resp.getYear(), resp.getMonth(), 0, TYPE_SMS_BILL, body);
								handleMonthlyTotal(json, new Date());
								done = true;
								checkStartTimes.delete(TYPE_SMS_BILL);
								pendingPayloads.delete(TYPE_SMS_BILL);
								// Bill batches advance one month per reply. The month this reply
								// answers receives the parsed json and is counted. At most one
								// still-unanswered month that has a command is sent (m guards
								// this). c counts the items that hold a result, this reply's
								// month included.
								if(pendingBatches.size() > 0) {
									int c = 0, m = 0;
									List resps = (List)pendingBatches.valueAt(0);
									Iterator itr = resps.iterator();
									while(itr.hasNext()) {
										ApiResponse item = (ApiResponse)itr.next();
										if(item.getBill() != null) {
											c++;									
										} else {
											if(item.getYear() == resp.getYear() && item.getMonth() == resp.getMonth()) {
												item.setBill(json);
												item.setPendingCommand((String)null);
												c++;
												continue;
											}
											// Example: a batch of Jan (answered), Feb (pending)
											// and Mar (pending) gets the Feb reply. Feb is filled
											// and c becomes 2, and Mar's command is sent with m
											// becoming 1. Since 2 is less than 3, the batch keeps
											// waiting for Mar.
											if(item.getPendingCommand() != null && m == 0) {
												sendSms(serviceNumber, item.getPendingCommand(), TYPE_SMS_BILL, item, 300000l);
												m++;
											}
										}
									}
	
									// Only a fully answered batch is averaged and reported.
									if(c == resps.size()) {
										handleMonthlyBills(resps, new Date());
									}
								}
								// Dropping the cached text stops tryCachedReply from replaying an
								// older reply in place of this one.
								cacheSms.remove(TYPE_SMS_BILL);
							}
						} else {
							// Without a payload the month is unknown, so the request simply stops
							// waiting.
							checkStartTimes.delete(TYPE_SMS_BILL);
						}
	
					} catch (Exception e) {
						checkStartTimes.delete(TYPE_SMS_BILL);
						ApiResponse item = (ApiResponse)pendingPayloads.get(TYPE_SMS_BILL);
						if(item != null) {
							reportError(e.fillInStackTrace(), TYPE_SMS_BILL, isTime, new Date().getTime(), body, item.getYear(), item.getMonth() + 1);
						}
					}
				}
				// !done keeps a text that was consumed as a month bill from being handled a second
				// time as the monthly cost.
				if(!done && ((Long)checkStartTimes.get(TYPE_MONTHLY_COST, Long.valueOf(-1))).longValue() != -1) {
					long isTime = ((Long)checkStartTimes.get(TYPE_MONTHLY_COST, Long.valueOf(-1))).longValue();
					removeTask(isTime, checkType);
					try {
						JSONObject json = replyParser.parseCallCharges(body);
						if(json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_MONTHLY_COST, body);
							handleMonthlyItems(json, new Date());
							done = true;
							checkStartTimes.delete(TYPE_MONTHLY_COST);
							if(optimizing) {
								runOptimizeStep(TYPE_MONTHLY_COST);
							}
							cacheSms.remove(TYPE_MONTHLY_COST);
						}
					} catch (Exception e) {
						checkStartTimes.delete(TYPE_MONTHLY_COST);
						reportError(e.fillInStackTrace(), TYPE_MONTHLY_COST, isTime, new Date().getTime(), body);
					}
				}
			} else if(((Long)checkStartTimes.get(TYPE_BALANCE, Long.valueOf(-1))).longValue() != -1
					&& body.indexOf("您当前的帐户总余额为") != -1) {
				long isTime = ((Long)checkStartTimes.get(TYPE_BALANCE, Long.valueOf(-1))).longValue();
				removeTask(isTime, checkType);
				try {
					JSONObject json = replyParser.parseBalance(body);
					if(json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_BALANCE, body);
						
						done = true;
						checkStartTimes.delete(TYPE_BALANCE);
						// Replaces the emptyJson placeholder that queryBalance put in.
						pendingJsons.put(TYPE_BALANCE, json);
					} else {
						done = false;
					}
					// Example: queryBalance sets both sides to emptyJson. The balance reply
					// arrives first, and since the cost side is still the placeholder, nothing is
					// reported. When the cost reply arrives, both sides are real, the pair is
					// reported and pendingJsons is cleared, which lets queryBalance send again.
					if(pendingJsons.get(TYPE_BALANCE) != emptyJson && pendingJsons.get(TYPE_REALTIME_COST) != emptyJson) {
						JSONObject realCost = (JSONObject)pendingJsons.get(TYPE_REALTIME_COST);
						pendingJsons.clear();
						handleBalanceAndUse(json, realCost, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_BALANCE);
					reportError(e.fillInStackTrace(), TYPE_BALANCE, isTime, new Date().getTime(), body);
				}
			} else if(((Long)checkStartTimes.get(TYPE_REALTIME_COST, Long.valueOf(-1))).longValue() != -1
					&& body.indexOf("您的实时话费为") != -1) {
				long isTime = ((Long)checkStartTimes.get(TYPE_REALTIME_COST, Long.valueOf(-1))).longValue();
				removeTask(isTime, checkType);
				try {
					JSONObject json = replyParser.parseRealtimeCost(body);
					if(json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_REALTIME_COST, body);

						done = true;
						checkStartTimes.delete(TYPE_REALTIME_COST);
						pendingJsons.put(TYPE_REALTIME_COST, json);
					} else {
						done = false;
					}
					if(pendingJsons.get(TYPE_BALANCE) != emptyJson && pendingJsons.get(TYPE_REALTIME_COST) != emptyJson) {
						JSONObject balance = (JSONObject)pendingJsons.get(TYPE_BALANCE);
						pendingJsons.clear();
						handleBalanceAndUse(balance, json, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_REALTIME_COST);
					reportError(e.fillInStackTrace(), TYPE_REALTIME_COST, isTime, new Date().getTime(), body);
				}
			} else if(((Long)checkStartTimes.get(TYPE_OPEN, Long.valueOf(-1))).longValue() != -1
					&& body.indexOf("您已开通") != -1) {
				long isTime = ((Long)checkStartTimes.get(TYPE_OPEN, Long.valueOf(-1))).longValue();
				removeTask(isTime, checkType);
				try {
					JSONObject json = replyParser.parseOpenStatus(body);
					if(json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_OPEN, body);

						handleTariffInfo(json, new Date());
						done = true;
						checkStartTimes.delete(TYPE_OPEN);
						if(optimizing) {
							runOptimizeStep(TYPE_OPEN);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_OPEN);
					reportError(e.fillInStackTrace(), TYPE_OPEN, isTime, new Date().getTime(), body);
				}
			} else if(((Long)checkStartTimes.get(TYPE_BIZ_LIST, Long.valueOf(-1))).longValue() != -1
					&& (body.indexOf("您使用的包月类增值业务有：") != -1 || body.indexOf("除套餐内业务外，您未订购其他增值业务") != -1)) {
				long isTime = ((Long)checkStartTimes.get(TYPE_BIZ_LIST, Long.valueOf(-1))).longValue();
				removeTask(isTime, checkType);
				try {
					JSONObject json = replyParser.parseValueAddedServices(body);
					if(json != null) {
						// Runs before saveNotice, so collectBizDiffs still compares against the
						// earlier stored list.
						handleBizUsage(sender, json, new Date());
						dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_BIZ_LIST, body);

						done = true;
						checkStartTimes.delete(TYPE_BIZ_LIST);
						if(optimizing) {
							runOptimizeStep(TYPE_BIZ_LIST);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_BIZ_LIST);
					reportError(e.fillInStackTrace(), TYPE_BIZ_LIST, isTime, new Date().getTime(), body);
				}
			} else if(((Long)checkStartTimes.get(TYPE_DATA_USAGE, Long.valueOf(-1))).longValue() != -1
					&& (body.indexOf("您已开通") != -1 && body.indexOf("的使用情况为") != -1 || body.indexOf("没有查到本月您的套餐使用情况") != -1 || body.indexOf("目前系统忙，请稍后再试") != -1)) {
				long isTime = ((Long)checkStartTimes.get(TYPE_DATA_USAGE, Long.valueOf(-1))).longValue();
				removeTask(isTime, checkType);
				try {
					// A busy reply is passed on as text, and done stays false, so the fallback
					// below may still claim it. Optimize mode is not advanced.
					if(body.indexOf("目前系统忙，请稍后再试") != -1) {
						this.notifyCallbacks(TYPE_DATA_USAGE, body);
						done = false;
					} else {
						JSONObject json = replyParser.parseDataUsage(body);
						if(json != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_DATA_USAGE, body);
	
							handleDataUsage(json, new Date());						
						}
						// Counted as handled even if the body does not parse, so the request stops
						// waiting either way.
						done = true;
						if(optimizing) { 
							runOptimizeStep(TYPE_DATA_USAGE);
						}
						done = true;
					}
					
					checkStartTimes.delete(TYPE_DATA_USAGE);
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_DATA_USAGE);
					reportError(e.fillInStackTrace(), TYPE_DATA_USAGE, isTime, new Date().getTime(), body);
				}
			} else if(((Long)checkStartTimes.get(TYPE_SCORE, Long.valueOf(-1))).longValue() != -1
					&& body.indexOf("您的积分余额为") != -1) {
				long isTime = ((Long)checkStartTimes.get(TYPE_SCORE, Long.valueOf(-1))).longValue();
				removeTask(isTime, checkType);
				try {
					JSONObject json = replyParser.parseScore(body);
					if(json != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, channelId, year, month, day, TYPE_SCORE, body);

						handleScore(json, new Date());
						done = true;
						checkStartTimes.delete(TYPE_SCORE);
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_SCORE);
					reportError(e.fillInStackTrace(), TYPE_SCORE, isTime, new Date().getTime(), body);
				}
			} else if(((Long)checkStartTimes.get(TYPE_UNSUBSCRIBE, Long.valueOf(-1))).longValue() != -1 && pendingCancels.size() > 0) { 
				done = handleCancelReply(sender, body, ((Long)checkStartTimes.get(TYPE_UNSUBSCRIBE, Long.valueOf(-1))).longValue(), checkType);
						
			} else if(((Long)checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1))).longValue() != -1
					&& pendingExchanges.size() > 0 && isExchangeSender(sender)) {
				done = handleExchangeReply(sender, body, ((Long)checkStartTimes.get(TYPE_EXCHANGE, Long.valueOf(-1))).longValue(), checkType);
			} else if(((Long)checkStartTimes.get(TYPE_TARIFF_CHANGE, Long.valueOf(-1))).longValue() != -1 && pendingTariffChanges.size() > 0) {

				done = handleTariffChangeReply(sender, body, ((Long)checkStartTimes.get(TYPE_TARIFF_CHANGE, Long.valueOf(-1))).longValue(), checkType);
				
			} else if(bizTimes.size() > 0 && isBizSender(sender)) {
				done = handleBizReply(sender, body, checkType);				
			}
		}
		if(!done) {
			if(sender.startsWith("10086") || isExchangeSender(sender)) {
				long lastCheckTime = 0;
				// sentTimes holds send times; the newest one decides whether the text falls inside
				// the 180000 ms window.
				for(int i = 0; i < sentTimes.size(); i++) {
					Long sentTime = (Long)sentTimes.valueAt(i);
					if(sentTime != null && sentTime > lastCheckTime) {
						lastCheckTime = sentTime;
					}
				}
				if(lastCheckTime != 0 && System.currentTimeMillis() - lastCheckTime < 180000) {
					List tasks = this.getPendingChecks(sender, body);
					if(tasks != null && tasks.size() > 0) {
						if(resultListeners != null && resultListeners.size() > 0) {
							for(ResultListener cb : resultListeners) {
								cb.onSmsRecordsLoaded(sender, body, tasks);
							}
						}
					}
					done = true;
				}
			}
		}
		return done;
	}
	
	/**
	 * Drops subscriptions waiting longer than 360000 ms (6 minutes), writing status 4 to their
	 * record and clearing their keys. Returns true while one is still pending, after warning
	 * listeners, so the caller knows not to start another.
	 */
	@Override
	public boolean checkPendingBiz(String sender, String body, String ws) {
		boolean done = false;
		for(int i = 0; i < pendingBizs.size(); i++) {
			ContactInfo ci = (ContactInfo)pendingBizs.get(i);
			if(ci != null) {
				StringBuffer key = new StringBuffer(ci.getUrl());
				key.append("_").append(ci.getDescription()).append("_").append(ci.getTitle());
				String pendingKey = key.toString();
				Long sentTime = (Long)bizTimes.get(pendingKey);
				if(System.currentTimeMillis() - sentTime > 360000) {
					pendingBizs.remove(i);
					bizTimes.remove(pendingKey);
					keywordTimes.remove(ci.getDescription());
					keywordTimes.remove(ci.getWebsite());
					if(ci.getRank() > 0) {
						dataStore.updateBusinessStatus(ci.getRank(), 4);
					}
				}
			}
		}

		if(pendingBizs.size() > 0) {
			ContactInfo ci = (ContactInfo)pendingBizs.get(0);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onOrderResult(ci, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + ci.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			done = true;
		}
		return done;
	}
	
	/**
	 * Looks up a fee in the stored subscription list by type: 1 for WLAN, 2 for data, 3 for SMS.
	 * The first item whose name contains the match word and whose value is above 0 wins:
	 * {"name":"短信包","value":5} gives 5.0 for type 3. Returns 0 otherwise, including for other
	 * types and for a missing value (NaN).
	 */
	@Override
	public double getFee(int type) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_BIZ_LIST, imsi);
		JSONArray arr = null;
		JSONObject json;
		if(notice != null && notice.getContent() != null) {
			json = replyParser.parseValueAddedServices(notice.getContent());
			if(json != null) {
				arr = json.optJSONArray("bizs");
			}
		}
		if(arr != null && arr.length() > 0) {
			String matcher = null;
			switch (type) {
			case 1:
				matcher = "WLAN";
				break;
			case 2:
				matcher = "数据流量";
				break;
			case 3:
				matcher = "短信";
				break;
			default:
				break;
			}
			
			if(matcher != null) {
				for(int i = 0; i < arr.length(); i++) {
					try {
						JSONObject item = arr.getJSONObject(i);
						if(item != null) {
							String name = item.optString("name");
							double value = item.optDouble("value");
							if(name.indexOf(matcher) != -1 && value > 0) {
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
	 * Serves balance and cost from the cache, or from two notices stored this month that arrived
	 * within 5 minutes of each other while the balance notice is still fresh. Otherwise it sends
	 * both commands at once. Example: balance at 10:00:00 and cost at 10:03:00 give diff -180000,
	 * which is within ±300000.
	 */
	@Override
	public void queryBalance(long maxAge, long reload) {		
		boolean sentCommand = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The cache is used only when maxAge is above one minute or 0.
		if(maxAge > 60000 || maxAge == 0) {
			if(tryCachedReply(TYPE_BALANCE, year, month, day)) {
				sentCommand = true;
			}
		}
		if(!sentCommand) {
			NoticeInfo netNotice = dataStore.getMonthNotice(year, month, TYPE_BALANCE, imsi);
			NoticeInfo callNotice = dataStore.getMonthNotice(year, month, TYPE_REALTIME_COST, imsi);
			if(netNotice != null && callNotice != null && (System.currentTimeMillis() - netNotice.getReceiveTime().getTime() < maxAge || maxAge == 0)) {
				long diff = netNotice.getReceiveTime().getTime() - callNotice.getReceiveTime().getTime();
				if(diff > -300000 && diff < 300000 && (System.currentTimeMillis() - netNotice.getReceiveTime().getTime() < maxAge || maxAge == 0)) {
					JSONObject netUsage = replyParser.parseBalance(netNotice.getContent());
					JSONObject callUsage = replyParser.parseRealtimeCost(callNotice.getContent());
					if(netUsage != null && callUsage != null) {
						sentCommand = true;
						handleBalanceAndUse(netUsage, callUsage, netNotice.getReceiveTime());
					}
				}
			}
			if(!sentCommand) {
				// A non-empty pendingJsons means a pair is already in flight, so no second pair is
				// sent.
				if(pendingJsons.size() == 0) {
					pendingJsons.put(TYPE_BALANCE, emptyJson);
					pendingJsons.put(TYPE_REALTIME_COST, emptyJson);
					sendSmsWithTask(serviceNumber, (String)operatorCodes.get(TYPE_BALANCE), TYPE_BALANCE, null, new ClearPendingTimeoutTask(this, TYPE_BALANCE), reload);
					sendSmsWithTask(serviceNumber, (String)operatorCodes.get(TYPE_REALTIME_COST), TYPE_REALTIME_COST, null, new ClearPendingTimeoutTask(this, TYPE_REALTIME_COST), reload);
				}
			}
		}
	}
	
	/**
	 * Returns true while an unsubscribe is still pending, after warning listeners. Before that it
	 * expires a first-phase request after 11 minutes or a second-phase one after 6, writing status
	 * 4.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String sender) {
		boolean done = true;
		for(int i = 0; i < pendingCancels.size(); i++) {
			ContactInfo ci = (ContactInfo)pendingCancels.get(i);
			if(ci != null) {
				String bizName = ci.getTitle();
				Long sentTime = (Long)cancelTimes.get(bizName);
				boolean remove = false;
				if(sentTime != null && System.currentTimeMillis() - sentTime.longValue() > 660000) {
					cancelTimes.remove(bizName);
					remove = true;
				}
				Long confirmTime = (Long)cancelConfirmTimes.get(bizName);
				if(confirmTime != null && System.currentTimeMillis() - confirmTime.longValue() > 360000) {
					cancelConfirmTimes.remove(bizName);
					remove = true;
				}
				
				if(remove) {
					pendingCancels.remove(i);
					if(ci.getRank() > 0) {
						dataStore.updateBusinessStatus(ci.getRank(), 4);
					}
				}
			}
		}
		if(pendingCancels.size() > 0) {
			ContactInfo ci = (ContactInfo)pendingCancels.get(0);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onCancelResult(ci, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + ci.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			done = false;
		}
		return done;
	}

	/**
	 * Same order as queryBalance for the current month's charges: cache, then a fresh stored
	 * notice, then the command with the current year and month attached as the payload.
	 */
	@Override
	public void queryBill(long maxAge, long reload) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		boolean sentCommand = false;
		if(maxAge > 60000 || maxAge == 0) {
			if(tryCachedReply(TYPE_MONTHLY_COST, year, month, day)) {
				sentCommand = true;
			}
		}
		if(!sentCommand) {
			NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_MONTHLY_COST, imsi);
			if(notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0)) {
				JSONObject json = replyParser.parseCallCharges(notice.getContent());
				if(json != null) {
					sentCommand = true;
					handleMonthlyItems(json, notice.getReceiveTime());
				}
			}
			if(!sentCommand) {
				StringBuilder cmd = new StringBuilder((String)operatorCodes.get(TYPE_MONTHLY_COST));
				ApiResponse resp = new ApiResponse();
				resp.setYear(year);
				resp.setMonth(month);
				sendSms(serviceNumber, cmd.toString(), TYPE_MONTHLY_COST, resp, reload);
			}
		}
	}
	
	
	/**
	 * Expires an exchange waiting longer than 660000 ms (11 minutes) and writes status -2. Returns
	 * true while one is still pending.
	 */
	@Override
	public boolean checkPendingExchange(String sender) {
		boolean done = false;
		if(pendingExchanges.size() > 0) {
			for(int i = 0; i < pendingExchanges.size(); i++) {
				PagedItem pi = (PagedItem)pendingExchanges.get(i);
				if(pi != null) {
					String bizName = pi.getName();
					Long sentTime = (Long)exchangeTimes.get(bizName);
					if(sentTime != null && System.currentTimeMillis() - sentTime.longValue() > 660000) {
						exchangeTimes.remove(bizName);
						exchangeNameTimes.remove(pi.getSmsNumber());
						pendingExchanges.remove(i);
						if(pi.getRecordId() > 0) {
							dataStore.updateExchangeStatus(pi.getRecordId(), -2);
						}				
					}
				}
			}
		}
		if(pendingExchanges.size() > 0) {
			PagedItem pi = (PagedItem)pendingExchanges.get(0);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + pi.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			done = true;
		}
		return done;
	}

	/**
	 * Unlike queryBill, a maxAge of 0 gives no pass here: the notice must be younger than maxAge,
	 * so 0 always sends the command.
	 */
	@Override
	public void queryFreeUsage(long maxAge, long reload) {
		boolean sentCommand = false;
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_DATA_USAGE, imsi);
		if(notice != null && System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge) {
			JSONObject json = replyParser.parseDataUsage(notice.getContent());
			if(json != null) {
				sentCommand = true;
				handleDataUsage(json, notice.getReceiveTime());
			}
		}
		if(!sentCommand) {
			sendSms(serviceNumber, (String)operatorCodes.get(TYPE_DATA_USAGE), TYPE_DATA_USAGE, null, reload);
		}
		
	}


	/**
	 * A stored list is passed with a null sender, so handleBizUsage never sends a cancel index for
	 * it; that happens only on a fresh reply.
	 */
	@Override
	public void queryBizList(long maxAge, long reload) {
		boolean sentCommand = false;
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
		if(notice != null && System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge) {
			JSONObject json = replyParser.parseValueAddedServices(notice.getContent());
			if(json != null) {
				sentCommand = true;
				handleBizUsage(null, json, notice.getReceiveTime());
			}
		}
		if(!sentCommand) {
			sendSms(serviceNumber, (String)operatorCodes.get(TYPE_BIZ_LIST), TYPE_BIZ_LIST, null, reload);
		}
		
	}

	/**
	 * Expires a tariff change waiting longer than 660000 ms and writes status -2. Returns true
	 * while one is still pending.
	 */
	@Override
	public boolean checkPendingPackageChange(String sender) {
		boolean done = false;
		if(pendingTariffChanges.size() > 0) {
			for(int i = 0; i < pendingTariffChanges.size(); i++) {
				RecordInfo ri = (RecordInfo)pendingTariffChanges.get(i);
				if(ri != null) {
					String name = ri.getTitle();
					Long sentTime = (Long)tariffTimes.get(name);
					if(sentTime != null && System.currentTimeMillis() - sentTime.longValue() > 660000) {
						tariffTimes.remove(name);
						pendingTariffChanges.remove(i);
						if(ri.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(ri.getRecordId(), -2);
						}
					}
				}
			}
		}
		if(pendingTariffChanges.size() > 0) {
			RecordInfo i = (RecordInfo)pendingTariffChanges.get(0);
			if(resultListeners != null && resultListeners.size() > 0) {
				for(ResultListener callback : resultListeners) {
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + i.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			done = true;
		}
		return done;
	}
	
	/**
	 * Estimates the general data left, in MB, from the stored data-usage notice and the local
	 * traffic counters, and returns package suggestions when it is at or below the configured
	 * threshold; otherwise it returns null. The local use in bytes is adjusted for gaps since the
	 * notice, for night and TD use, and for off-peak traffic, and the quota grows by top-up packs
	 * opened since the notice. Example: a total of 100 MB against 95 MB used leaves 5, which is
	 * within a threshold of 9.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);		
		long gprsUsed = 0;
		UsageStatistics dayStat = this.getMonthStatistics(year, month, true);
		if(dayStat != null) {
			gprsUsed = dayStat.getReceivedBytes() + dayStat.getSentBytes() + dayStat.getExtraBytes();
		}
		NoticeInfo notice = dataStore.getMonthNotice(year, month, TYPE_DATA_USAGE, imsi);
		if(notice != null && notice.getContent() != null) {
			Map parts = this.parseNetUsage(notice.getContent());
			double totalNet = (Double)parts.get("total");
			double netUse = (Double)parts.get("use");			
			double totalTd = (Double)parts.get("totalTd");
			double useTd = (Double)parts.get("useTd");			
			
			// netUse is in MB and is converted to bytes as netUse * 1024 * 1024 before comparing.
			if(gprsUsed - (long)(netUse * 1024 * 1024) > 8 * 1024 * 1024) {//相差8M以上
				cal.setTime(notice.getReceiveTime());
				UsageStatistics updateStat = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
				if(updateStat != null) {
					updateStat.setExtraBytes(this.getFreeQuota(year, month, 0));
					// The local counter is rebuilt as carrier-reported use plus the traffic
					// counted since the notice's hour plus the free quota.
					gprsUsed = (long)(netUse * 1024 * 1024) + updateStat.getReceivedBytes() + updateStat.getSentBytes() + updateStat.getExtraBytes();
				}
			}

			double nightUseLast = (Double)parts.get("useNight");
			if(nightUseLast > 0) {
				gprsUsed -= (long)(nightUseLast * 1024 * 1024);
				
			}
			
			if(useTd > 0) {
				gprsUsed -= (long)(useTd * 1024 * 1024);
			}
			
			// A notice that mentions off-peak data ("闲时") also excludes the traffic counted
			// between 23:00 and 06:00 on the notice's day.
			if(notice.getContent().indexOf("闲时") != -1) {
				Calendar nCal = Calendar.getInstance();
				nCal.setTime(notice.getReceiveTime());
				int nYear = nCal.get(Calendar.YEAR);
				int nMonth = nCal.get(Calendar.MONTH);
				int nDay = nCal.get(Calendar.DAY_OF_MONTH);
				UsageStatistics currentDayStat = dataStore.getUsageBetweenHours(imsi, nYear, nMonth, nDay, 23, 6);
				if(currentDayStat != null) {
					gprsUsed -= currentDayStat.getReceivedBytes() + currentDayStat.getSentBytes();						
				}
			}
			List bizs = dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime());
			Iterator itr = bizs.iterator();
			while(itr.hasNext()) {
				Map biz = (Map)itr.next();
				String name = (String)biz.get("name");
				if(name != null) {
					// Quota added in MB per pack opened since the notice: 2元 adds 10, 10元 adds 70
					// and 20元 adds 150.
					if(name.indexOf("2元") != -1 && name.indexOf("加油包") != -1) {
						totalNet += 10;
					} else if(name.indexOf("10元") != -1 && name.indexOf("加油包") != -1) {
						totalNet += 70;
					} else if(name.indexOf("20元") != -1 && name.indexOf("加油包") != -1) {
						totalNet += 150;
					}
				}
			}
			ScheduleItem si = this.loadNetSettings();
			// Suggestions are produced only when the remaining general data, in MB, is at or below
			// the threshold si.getThreshold(). Otherwise the method returns null.
			if(totalNet - gprsUsed / 1024.0 / 1024.0 <= si.getThreshold()) {
				List list;
				// Without TD quota, the configured recommendations are offered, or the default 2元
				// pack when there are none.
				if(totalTd == 0) {
					list = new ArrayList();
					List items = si.getRecommendations();
					if(items == null || items.size() == 0) {
						ContactInfo ci = new ContactInfo();
						ci.setName("net");
						ci.setUrl("410002");
						ci.setDescription("10086");
						ci.setTitle("2元流量加油包");
						ci.setRegion("成功订购2元10M流量套餐加油包");
						ci.setImagePath("流量已不足9M，建议开通2元加油包\n超流量费10元，优化后可省8元。");
						ci.setContent("您目前的流量剩余已不足9M，建议您立即开通2元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省8元流量费。");
						ci.setPriority(1);
						ci.setTotal(2);
						list.add(ci);
					} else {
						itr = items.iterator();
						while(itr.hasNext()) {
							ContactInfo ci = (ContactInfo)itr.next();							
							ci.setPriority(1);
							ci.setTotal(2);
							list.add(ci);
						}
					}
				} else if(totalNet - (netUse - nightUseLast - useTd) <= si.getThreshold()) {
					list = new ArrayList();
					ContactInfo ci = null;
					double rTd = totalTd - useTd;
					cal.setTime(notice.getReceiveTime());					
					UsageStatistics stat = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
					// The integer division truncates to whole MB before the value becomes a
					// double: 3.5 MB of bytes gives 3.0.
					double todayUsed = stat != null ? (stat.getReceivedBytes() + stat.getSentBytes()) / 1024 / 1024 : 0;
					List items = si.getRecommendations();
					if(items == null || items.size() == 0) {
						ci = new ContactInfo();
						ci.setName("net");
						ci.setUrl("410002");
						ci.setDescription("10086");
						ci.setTitle("2元流量加油包");
						ci.setRegion("成功订购2元10M流量套餐加油包");
						ci.setImagePath("流量已不足9M，建议开通2元加油包\n超流量费10元，优化后可省8元。");
						ci.setContent("您目前的流量剩余已不足9M，建议您立即开通2元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省8元流量费。");
						ci.setPriority(1);
						ci.setTotal(2);
						list.add(ci);						
					}
					
					// When the TD quota is also low, recommendations use their all-low texts if
					// both are non-empty.
					if(rTd - todayUsed <= si.getThreshold()) {
						if(items != null && items.size() > 0) {
							itr = items.iterator();
							while(itr.hasNext()) {
								ci = (ContactInfo)itr.next();
								if(!DownloadUtils.isEmpty(ci.getAllLowTip()) && !DownloadUtils.isEmpty(ci.getAllLowDetail())) {							
									ci.setImagePath(ci.getAllLowTip());
									ci.setContent(ci.getAllLowDetail());							
								}
								ci.setPriority(1);
								ci.setTotal(2);
								list.add(ci);
							}
							return list;
						}
					} else if(ci != null) {
						ci.setImagePath("普通流量已不足9M，建议开通2元叠加包\n优化后可省8元。");
						ci.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通2元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省8元流量费。");
						return list;
					}
					// Recommendations use their normal-low texts when both are non-empty.
					itr = items.iterator();
					while(itr.hasNext()) {
						ci = (ContactInfo)itr.next();
						if(!DownloadUtils.isEmpty(ci.getNormalLowTip()) && !DownloadUtils.isEmpty(ci.getNormalLowDetail())) {							
							ci.setImagePath(ci.getNormalLowTip());
							ci.setContent(ci.getNormalLowDetail());							
						}
						ci.setPriority(1);
						ci.setTotal(2);
						list.add(ci);
					}
				} else {
					// The carrier-reported general data is above the threshold, so nothing is
					// suggested.
					list = null;
				}
				return list;
			}
		}
		return null;
	}
		
	/**
	 * Same order as queryBill, for the points balance.
	 */
	@Override
	public void queryIntegral(long maxAge, long reload) {
		boolean sentCommand = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if(maxAge > 60000 || maxAge == 0) {
			if(tryCachedReply(TYPE_SCORE, year, month, day)) {
				sentCommand = true;
			}
		}
		if(!sentCommand) {
			NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_SCORE, imsi);
			if(notice != null && (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0)) {
				JSONObject json = replyParser.parseScore(notice.getContent());
				if(json != null) {
					sentCommand = true;
					handleScore(json, notice.getReceiveTime());
				}
			}
			if(!sentCommand) {
				sendSms(serviceNumber, (String)operatorCodes.get(TYPE_SCORE), TYPE_SCORE, null, reload);
			}
		}
	}

	/**
	 * Requires 11 characters matching the regex: 13 followed by any digit, 15 followed by a digit
	 * other than 4, or 18 followed by 0 or 5 to 9, then 8 digits. "15812345678" passes and
	 * "15412345678" fails.
	 */
	@Override
	public boolean isMobileNumber(String phoneNumber) {
		boolean allow = phoneNumber != null && phoneNumber.length() == 11;
		if(allow) {
			allow = DownloadUtils.containsMatch(phoneNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		}
		return allow;
	}
	
	/**
	 * Seeds the queue and runs the first step only when no run is in progress. It always replaces
	 * the 600000 ms (10 minute) OptimizeTimeoutTask, and purge removes the cancelled one from the
	 * timer's queue.
	 */
	@Override
	public void startOptimize() {
		if(pendingCheckTypes.size() == 0) {
			for(int type : optimizeTypes) {
				pendingCheckTypes.put(type, type);
			}
			optimizing = true;
			runOptimizeStep(-1);
		}
		
		if(checkTask != null) {
			checkTask.cancel();
			timer.purge();
	    }
		checkTask = new OptimizeTimeoutTask(this);
		timer.schedule(checkTask, 600000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Names come from the stored list, trimmed and with '*' removed; empty names are skipped. A
	 * JSONException ends the whole loop, because the try block wraps it.
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList();
    	Calendar cal = Calendar.getInstance();
    	NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), TYPE_BIZ_LIST, imsi);
    	if(notice != null) {
    		JSONObject json = replyParser.parseValueAddedServices(notice.getContent());
    		if(json != null) {
    			JSONArray arr = json.optJSONArray("bizs");
    			if(arr != null && arr.length() > 0) {
    				try {
						for(int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.getJSONObject(i);
							if(item != null) {
								String bizName = item.optString("name");
								if(!DownloadUtils.isEmpty(bizName)) {
									list.add(bizName.trim().replace("*", ""));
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
	 * Removes a pending request by type: -1 for a subscription, TYPE_BIZ_LIST for a first-phase
	 * unsubscribe keyed by title, TYPE_UNSUBSCRIBE for a second-phase one, then tariff changes and
	 * exchanges. For an exchange, text is the destination number. Other types change nothing.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == -1) {
			pendingBizs.remove(item);
		} else if (type == TYPE_BIZ_LIST) {
			cancelTimes.remove(key);
			pendingCancels.remove(item);
		} else if (type == TYPE_UNSUBSCRIBE) {
			// The confirmation waits under the listed name, which has no '*'.
			for (Iterator itr = pendingCancels.iterator(); itr.hasNext();) {
				ContactInfo ci = (ContactInfo) itr.next();
				if (key.equals(ci.getTitle().replace("*", ""))) {
					cancelConfirmTimes.remove(ci.getTitle());
					itr.remove();
				}
			}
		} else if (type == TYPE_TARIFF_CHANGE) {
			tariffTimes.remove(key);
			pendingTariffChanges.remove(item);
		} else if (type == TYPE_EXCHANGE) {
			exchangeTimes.remove(key);
			exchangeNameTimes.remove(text);
			pendingExchanges.remove(item);
		}
	}

	/**
	 * Returns false when no run is in progress. Otherwise it empties the queue and clears the
	 * flag, so runOptimizeStep does nothing from then on.
	 */
	@Override
	public boolean stopOptimize() {
		if (pendingCheckTypes.size() == 0) {
			return false;
		}
		pendingCheckTypes.clear();
		optimizing = false;
		return true;
	}
}

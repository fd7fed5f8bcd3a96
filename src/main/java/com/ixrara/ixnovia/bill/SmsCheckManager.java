/*
 * Runs account queries and service orders for one SIM over SMS. Each query method first reuses a
 * parsed notice stored in dataStore for the current month and otherwise sends a code to the
 * service number. handleSms later matches incoming replies by keyword against the check types
 * still open in checkStartTimes, parses them with BillParser14, saves them and passes the results
 * to resultListeners. Subscribe, unsubscribe, package-change and points-exchange requests each
 * keep a queue that the request methods fill only when it is empty, plus start-time maps that the
 * checkPending methods use to expire stale entries. startOptimize runs a fixed queue of four
 * checks, and each handled reply moves it on until OptimizeThread starts.
 */
package com.ixrara.ixnovia.bill;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;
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
 * Keeps per-request state in plain maps and lists shared by the SMS callback and the request
 * methods. Of all of them, only subscribeBiz and handleBizReply are synchronized.
 */
public class SmsCheckManager extends BaseSmsChecker {
	
	/**
	 * Returned by getProvinceCode. It is also written as the province tag on every saved notice
	 * and on each TaskRecord built in getDiffRecords.
	 */
	private final String serviceType = "sc";
	/**
	 * Every query code is sent here. handleSms accepts replies only from senders whose number
	 * starts with this value, or from an exchange prefix or a business-order prefix.
	 */
	private final String serviceNumber = "10086";
	/**
	 * The display name passed as the first argument of onBizUpdated, next to the brand fields
	 * parsed from the reply.
	 */
	private final String provinceName = "四川移动";
	
	/**
	 * Check-type ids used as keys in serviceCodes, checkStartTimes, pendingQueryResults and
	 * optimizeQueue. TYPE_UNSUBSCRIBE, TYPE_EXCHANGE, TYPE_PACKAGE and TYPE_BIZ_EXPIRE have no
	 * entry in serviceCodes, because their SMS text comes from the caller or from a reply.
	 */
	public final int TYPE_BASE = 0;
	public final int TYPE_FLOW = 1;
	public final int TYPE_CALL = 2;
	public final int TYPE_BILL = 3;
	public final int TYPE_NET = 4;
	public final int TYPE_BIZ = 5;
	public final int TYPE_SCORE = 6;
	public final int TYPE_UNSUBSCRIBE = 7;
	public final int TYPE_EXCHANGE = 8;
	public final int TYPE_BIZ_EXPIRE = 9;
	public final int TYPE_PACKAGE = 10;
	
	/**
	 * Maps a check type to the SMS body sent for it. It is filled once in initCollections.
	 */
	private SparseArray serviceCodes;
	/**
	 * Holds lists of ApiResponse, one per month being gathered for a multi-month bill. handleSms
	 * works only on valueAt(0), and handleMonthlyBills deletes the entry under the key built from
	 * the first year, the first month and the list size.
	 */
	private SparseArray monthBillsByKey;
	/**
	 * Per check type, a string "year month day#xmillis#xreply", written when the service says it
	 * is busy billing. isRecentlyChecked replays it for up to three hours instead of asking again.
	 */
	private SparseArray pendingQueryResults;
	/**
	 * The business-list reply can come as two SMS. The counter counts the parts seen since the
	 * last reset in queryBizList or unsubscribeBiz, and the body keeps the first part so it can be
	 * joined with the second.
	 */
	private int multiPartCount = 0;
	private String multiPartBody = "";
	/**
	 * unsubscribeStartTimes maps a title to the time the unsubscribe was requested, and
	 * unsubscribeConfirmTimes to the time its index was sent. exchangeStartTimes maps a product
	 * name to its start time. exchangePrefixes holds sender numbers allowed to answer an exchange.
	 * bizTaskKeys maps "url_description_title" to the start time that is also the pendingMap key
	 * of the order's timeout.
	 */
	Map unsubscribeStartTimes, unsubscribeConfirmTimes, exchangeStartTimes, exchangePrefixes, bizTaskKeys;
	/**
	 * Sender prefixes (the pending order's description and website) whose SMS are accepted while a
	 * business order is open. The map is cleared as a whole when the order ends, since only one
	 * order runs at a time.
	 */
	private Map bizVerifyKeys;
	/**
	 * True from startOptimize until the queue runs empty in runOptimizeStep or stopOptimize clears
	 * it.
	 */
	boolean optimizing;
	/**
	 * Holds each pending optimize step as key and value. SparseIntArray keeps its keys sorted, so
	 * keyAt(0) always picks the smallest type still queued: BASE (0), then CALL (2), NET (4) and
	 * BIZ (5).
	 */
	SparseIntArray optimizeQueue;
	/**
	 * The four checks that startOptimize loads into optimizeQueue. Their order here does not
	 * matter, because the queue sorts them by key.
	 */
	private int[] optimizeSteps = {TYPE_BASE, TYPE_CALL, TYPE_NET, TYPE_BIZ};
	/**
	 * The 10-minute OptimizeTimeoutTask. Each startOptimize cancels and replaces it.
	 */
	private TimerTask optimizeTimer = null;
	private BillParser14 parser = new BillParser14();
	/**
	 * pendingBizs, unsubscribeBizs, exchangeTasks and packageTasks are the per-kind request
	 * queues. Only their first element is ever used when a reply is matched.
	 */
	List pendingBizs = null, unsubscribeBizs = null, exchangeTasks, packageTasks;
	/**
	 * Maps a package title to the time its change was requested. checkPendingPackageChange drops
	 * requests older than 11 minutes.
	 */
	Map packageStartTimes;

	/**
	 * initCollections must run before anything else: every map, list and sparse array stays null
	 * until it does.
	 */
	public SmsCheckManager(Context context) {
		super(context);
		initCollections();
	}
	
	/**
	 * Ends the single pending business order. It cancels the timeout registered by subscribeBiz,
	 * drops the order's key and all verify prefixes so handleSms stops taking that sender, stores
	 * resultCode on the record when rank > 0, and tells the listeners. Callers have already
	 * removed localBiz from pendingBizs. A null localBiz does nothing.
	 */
	public void finishTask(ContactInfo localBiz, String captionText, String message,
			int resultCode, boolean result, int messageType) {
		if (localBiz != null) {
			// The key must be built exactly as in subscribeBiz and checkPendingBiz. For example,
			// url "KTSJLL5", description "10086" and title "T" give "KTSJLL5_10086_T".
			StringBuffer sb = new StringBuffer(localBiz.getUrl());
			sb.append("_").append(localBiz.getDescription()).append("_").append(localBiz.getTitle());
			String key = sb.toString();
			Log.d("CheckSmsScImpl","removeTaskAndBizMap,key="+key);
			cancelBizTask(key, messageType);
			bizTaskKeys.remove(key);
			bizVerifyKeys.clear();
			if (localBiz.getRank() > 0) {
				dataStore.updateBusinessStatus(localBiz.getRank(), resultCode);
				// The submit thread starts only for orders with a stored record and a positive
				// duration.
				if (localBiz.getDuration() > 0) new BusinessSubmitThread2(this, localBiz, resultCode).start();
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onOrderResult(localBiz, captionText, message, result);
				}
			}
		}
	}
	
	/**
	 * The value stored under the key is the order's start time, which subscribeBiz also used as
	 * the pendingMap key for its BusinessTimeoutTask. That timeout is cancelled and the task is
	 * marked TYPE_BIZ_EXPIRE. An unknown key does nothing.
	 */
	private void cancelBizTask(String url,int messageType) {
		Long exitTime = (Long) bizTaskKeys.get(url);
		if (exitTime != null) {
			Log.d("CheckSmsScImpl","removeBizTask,key="+url+",exitTime="+exitTime);
			TimerTask task = (TimerTask) pendingMap.get(exitTime);
			if (task != null) task.cancel();
			dataStore.updateTaskStatus(exitTime, TYPE_BIZ_EXPIRE, messageType);
		}
	}
	
	/**
	 * 解析四川移动当前所办的业务列表, 并查找当前需要退订的业务是否在列表中
	 */
	private void handleBizList(String fromNumber, JSONObject bizObj, Date createAt) {
		// Turns the parsed list into ResultHolders. When called for a real SMS (fromNumber not
		// null) while an unsubscribe is queued, it also finds the queued title in the list and
		// replies with that entry's index to start the cancellation. It then compares the list
		// with the month's stored notice and sends everything to the listeners.
		List curBizs = new ArrayList();
		// optInt gives 0 when "total" or "free" is missing.
		int bizCount = bizObj.optInt("total"), bizFreeCount = bizObj.optInt("free");
		JSONArray bizArray = bizObj.optJSONArray("bizs");
		if (bizArray != null) {
			for (int i=0;i<bizArray.length();i++) {
				try {
					JSONObject jsonObj = bizArray.getJSONObject(i);
					ResultHolder resultHolder = new ResultHolder();
					int bizIndex = jsonObj.optInt("index", 0);
					resultHolder.setName(jsonObj.optString("name"));
					resultHolder.setValue(jsonObj.optDouble("value", 0));
					curBizs.add(resultHolder);
					// Entries without an "index" default to 0 and are never answered. Calls from
					// queryBizList pass a null fromNumber, so a cached list never triggers an
					// unsubscribe SMS.
					if (fromNumber != null && unsubscribeBizs.size() > 0 && bizIndex > 0) {
						for (int j=0;j<unsubscribeBizs.size();j++) {
							ContactInfo contactInfo = (ContactInfo)unsubscribeBizs.get(j);
							if (contactInfo != null) {
								String title = contactInfo.getTitle().replace("*", "");
								// The '*' is stripped in place, so the listener sees the cleaned
								// name only for entries that went through this matching.
								if (resultHolder.getName() != null) 
									resultHolder.setName(resultHolder.getName().replace("*", ""));
								// The confirm-time guard keeps the index from being sent twice.
								// handleSms parses the first part of a two-part list alone and
								// then again joined with the second part, so the same name can
								// match on both calls.
								if (title.equals(resultHolder.getName()) && !unsubscribeConfirmTimes.containsKey(contactInfo.getTitle())) {
									unsubscribeStartTimes.remove(contactInfo.getTitle());
									unsubscribeConfirmTimes.put(contactInfo.getTitle(), System.currentTimeMillis());
									contactInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi, contactInfo.getTitle(), contactInfo.getLevel(), 2, -1, -1, -1));
									// Replies with the list position as the SMS body. A 5-minute
									// ServiceUnsubscribeTimeoutTask is keyed to the stripped
									// title, the same form dropRequest compares against.
									sendSmsWithTask(fromNumber, Integer.toString(bizIndex), TYPE_UNSUBSCRIBE, null, new ServiceUnsubscribeTimeoutTask(this, TYPE_UNSUBSCRIBE, title), 5*60*1000);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// With no "bizs" array, both unsubscribe timestamp maps are emptied.
			if (!unsubscribeStartTimes.isEmpty()) unsubscribeStartTimes.clear();
			if (!unsubscribeConfirmTimes.isEmpty()) unsubscribeConfirmTimes.clear();
		}
		List bizsRemote = new ArrayList();
		List bizsLocal  = new ArrayList();
		// Fills bizsRemote and bizsLocal as output parameters. See compareBizLists.
		compareBizLists(curBizs, bizsRemote, bizsLocal);
		for (ResultListener listener : (List<ResultListener>)resultListeners) {
			listener.onCallUsageUpdated(bizCount, bizFreeCount, curBizs, createAt, bizsRemote, bizsLocal);
		}
	}

	/**
	 * Runs once every month in the list has its bill. It adds "total" and each named item across
	 * the months into billDetails, then divides each sum by the number of distinct year-month keys
	 * and rounds it to two decimals. For example, totals 50.5 and 60.0 over two months give 110.5
	 * / 2 = 55.25.
	 */
	private void handleMonthlyBills(List monthlyBills, Date createAt) {
		if (monthlyBills != null && monthlyBills.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			List billDetails = new ArrayList();
			Map billDetailMap = new HashMap();
			SparseArray monthlyUsageMap = new SparseArray();
			for (ApiResponse response : (List<ApiResponse>)monthlyBills) {
				JSONObject jsonObj = response.getBill();
				if (jsonObj != null) {
					List monthlyUsage = new ArrayList();
					ResultHolder monthlyHolder = new ResultHolder();
					monthlyHolder.setName("月总消费");
					monthlyHolder.setValue(jsonObj.optDouble("total"));
					monthlyUsage.add(monthlyHolder);
					ResultHolder billDetail = (ResultHolder)billDetailMap.get(monthlyHolder.getName());
					if (billDetail == null) {
						billDetail = new ResultHolder();
						billDetail.setName(monthlyHolder.getName());
						billDetail.setValue(monthlyHolder.getValue());
						billDetails.add(billDetail);
						billDetailMap.put(billDetail.getName(), billDetail);
					} else {
						// The (Double) casts rely on setValue having been given doubles from
						// optDouble. For missing numbers that value is NaN, which makes the sum
						// NaN.
						double total = (Double)billDetail.getValue() + (Double)monthlyHolder.getValue();
						billDetail.setValue(total);
					}
					JSONArray monthlyItems = jsonObj.optJSONArray("items");
					if (monthlyItems != null && monthlyItems.length() > 0) {
						for (int i=0;i<monthlyItems.length();i++) {
							try {
								JSONObject monthlyObj = monthlyItems.getJSONObject(i);
								ResultHolder resultHolder = new ResultHolder();
								resultHolder.setName(monthlyObj.optString("name"));
								resultHolder.setValue(monthlyObj.optDouble("value", 0));
								monthlyUsage.add(resultHolder);
								billDetail = (ResultHolder)billDetailMap.get(resultHolder.getName());
								if (billDetail == null) {
									billDetail = new ResultHolder();
									billDetail.setName(resultHolder.getName());
									billDetail.setValue(resultHolder.getValue());
									billDetails.add(billDetail);
									billDetailMap.put(billDetail.getName(), billDetail);
								} else {
									double total = (Double)billDetail.getValue() + (Double)resultHolder.getValue();
									billDetail.setValue(total);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					StringBuilder sb = new StringBuilder();
					sb.append(response.getYear()).append(response.getMonth());
					// The key is the decimal digits of the year followed by the month without
					// padding. Two responses for the same year and month share one slot.
					monthlyUsageMap.put(DownloadUtils.toInt(sb.toString()), monthlyUsage);
				}
			}
			DecimalFormat fmt = new DecimalFormat("0.00");
			for (ResultHolder billDetailAvg : (List<ResultHolder>)billDetails) {
				if (billDetailAvg.getValue() != null) {
					// The divisor is the number of distinct month keys, not monthlyBills.size(),
					// so a duplicated month makes the average larger.
					double total = (Double)billDetailAvg.getValue()/(double)monthlyUsageMap.size();
					// Formatting and parsing back rounds the value, for example 33.3333 becomes
					// 33.33.
					billDetailAvg.setValue(DownloadUtils.toDouble(fmt.format(total)));
				}
			}
			StringBuilder sb = new StringBuilder();
			// Rebuilds the key as year, month and list size, for example month 3 with a size of 3
			// appends "33" after the year, and removes that batch from monthBillsByKey.
			sb.append(((ApiResponse)monthlyBills.get(0)).getYear()).append(((ApiResponse)monthlyBills.get(0)).getMonth());
			sb.append(monthlyBills.size());
			int key = Integer.parseInt(sb.toString());
			monthBillsByKey.delete(key);
			for (ResultListener listener : (List<ResultListener>)resultListeners) {
				listener.onTariffUpdated(((ApiResponse)monthlyBills.get(0)).getYear(), ((ApiResponse)monthlyBills.get(0)).getMonth()
						, monthlyBills.size(), billDetails, monthlyUsageMap, createAt);
			}
		}
	}

	/**
	 * Compares the list just received with this month's stored list. Current names missing from
	 * the stored notice are flagged and added to bizsLocal. Stored names missing from the current
	 * list go to bizsRemote. If there is no notice or it does not parse, both lists stay empty.
	 */
	private void compareBizLists(List curBizs, List bizsRemote, List bizsLocal) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based. All getMonthNotice calls in this class use the same
		// convention.
		int month = calendar.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ, imsi);
		if (noticeInfo != null) {
			JSONObject bizObject = parser.parseValueAddedServices(noticeInfo.getContent());
			if (bizObject != null) {
				Map localBizMap = new HashMap();
				JSONArray bizArray = bizObject.optJSONArray("bizs");
				if (bizArray != null && bizArray.length() > 0) {
					for (int i=0;i<bizArray.length();i++) {
						try {
							JSONObject jsonObj = bizArray.getJSONObject(i);
							localBizMap.put(jsonObj.optString("name"), jsonObj.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map bizMap = new HashMap();
				if (curBizs != null && curBizs.size() > 0) {
					for (Object obj : curBizs) {
						ResultHolder holder = (ResultHolder)obj;
						String bizTitle = holder.getName();
						if (bizTitle != null) {
							// String concatenation means even a null value is stored as text, so a
							// named holder always counts as present in bizMap.
							bizMap.put(bizTitle, holder.getValue()+"");
							if (localBizMap.get(bizTitle) == null) {
								holder.setFlag(true);
								Map localMap = new HashMap();
								localMap.put(bizTitle, bizMap.get(bizTitle));
								bizsLocal.add(localMap);
							}
						}
					}
				}
				for (String key : (Set<String>)localBizMap.keySet()) {
					if (bizMap.get(key) == null) {
						Map remoteMap = new HashMap();
						remoteMap.put(key, localBizMap.get(key));
						bizsRemote.add(remoteMap);
					}
				}
			}
		}
	}
	
	/**
	 * Forwards the three parsed brand fields, with provinceName in front, to each listener. A null
	 * brandObj is ignored.
	 */
	private void handleTariffInfo(JSONObject brandObj, Date createAt) {
		if (brandObj != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onBizUpdated(provinceName, brandObj.optString("baseName"), brandObj.optString("tariffName"), brandObj.optString("tariffInfo"), createAt);
				}
			}
		}
	}
	
	//只处理队列中的第一个资费套餐变更
	private boolean handleComboReply(String fromNumber, String smsBody, long checkStartTime, int messageType) {
		// Handles replies only for the first queued package change. In order: a duplicate-opening
		// notice returns false, a confirmation prompt is answered, a success sets status 0, a
		// rejection sets 4 and "system busy" sets 3. Each final outcome removes the task, its
		// start time and its check. Any other text returns false.
		if (packageTasks != null && packageTasks.size() > 0) {
			Iterator iterator = packageTasks.iterator();
			if (iterator.hasNext()) {
				RecordInfo recordInfo = (RecordInfo)iterator.next();
				// Returns false with the task still queued, so handleSms may fall back to offering
				// the SMS to the listeners. checkPendingPackageChange later expires the task by
				// age.
				if (smsBody.indexOf("重复开通") != -1) {
					//已办理成功，无需再次查询以校验是否办理成功
					return false;
				} else {
					if (smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("确认办理") != -1
								|| smsBody.indexOf("确认转入请回复") != -1) {
						//回复短信，确认后才能进行资费变更
						String reply = null;
						// The token is picked by whichever reply instruction appears. If none
						// appears, nothing is sent, yet the check is still removed and the method
						// returns true.
						if (smsBody.indexOf("回复“1”") != -1) {
							reply = "1";
						} else if (smsBody.indexOf("回复“是”") != -1) {
							reply = "是";
						} else if (smsBody.indexOf("回复Y") != -1) {
							reply = "Y";
						}
						// The earlier check and task are dropped before the answer goes out with
						// its own 5-minute ChangePackageTimeoutTask. The RecordInfo stays queued
						// for the final reply.
						checkStartTimes.delete(TYPE_PACKAGE);
						removeTask(checkStartTime, messageType);
						long sendTime = 5*60*1000;
						if (reply != null) sendSmsWithTask(fromNumber, reply, TYPE_PACKAGE, null, new ChangePackageTimeoutTask(this, TYPE_PACKAGE, recordInfo), sendTime);
						return true;
					}
					if (smsBody.indexOf("已成功申请转入") != -1 
							|| smsBody.indexOf("操作成功") != -1
							|| smsBody.indexOf("下月生效") != -1) {
						iterator.remove();
						checkStartTimes.delete(TYPE_PACKAGE);
						packageStartTimes.remove(recordInfo.getTitle());
						// Record ids come from insertPackageChangeRecord in changePackage. An id
						// of 0 or less skips the database update.
						if (recordInfo.getRecordId() > 0) dataStore.updatePackageChangeStatus(recordInfo.getRecordId(),0);
						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener listener : (List<ResultListener>)resultListeners) {
								listener.onSmsSent("办理结果", smsBody, true);
							}
						}
						removeTask(checkStartTime, messageType);
						return true;
					}
					if (smsBody.indexOf("您要办理的新资费") != -1 
							|| smsBody.indexOf("受理过且尚未生效") != -1
									|| smsBody.indexOf("不能再次受理") != -1
											|| smsBody.indexOf("您暂不能通过") != -1) {
						iterator.remove();
						checkStartTimes.delete(TYPE_PACKAGE);
						packageStartTimes.remove(recordInfo.getTitle());
						if (recordInfo.getRecordId() > 0) dataStore.updatePackageChangeStatus(recordInfo.getRecordId(),4);
						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener listener : (List<ResultListener>)resultListeners) {
								listener.onSmsSent("办理结果", smsBody, true);
							}
						}
						removeTask(checkStartTime, messageType);
						return true;
					} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
						iterator.remove();
						checkStartTimes.delete(TYPE_PACKAGE);
						packageStartTimes.remove(recordInfo.getTitle());
						if (recordInfo.getRecordId() > 0) dataStore.updatePackageChangeStatus(recordInfo.getRecordId(),3);
						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener listener : (List<ResultListener>)resultListeners) {
								listener.onSmsSent("办理结果", smsBody, false);
							}
						}
						removeTask(checkStartTime, messageType);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	//查询余额
	private void handleBalance(JSONObject usageObj, Date createAt) {
		if (usageObj != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				List items = new ArrayList();
				JSONArray usageArray = usageObj.optJSONArray("items");
				if (usageArray != null && usageArray.length() > 0) {
					for (int i=0;i<usageArray.length();i++) {
						try {
							JSONObject jsonObj = usageArray.getJSONObject(i);
							ResultHolder resultHolder = new ResultHolder();
							resultHolder.setName(jsonObj.optString("name"));
							resultHolder.setValue(jsonObj.optString("value"));
							items.add(resultHolder);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onNetUsageUpdated(usageObj.optDouble("use"), usageObj.optDouble("balance"), items, createAt);
				}
			}
		}
	}
	
	/**
	 * Splits keywords on commas, turning full-width commas into ASCII first, and reports whether
	 * any piece occurs in source. Empty pieces are skipped: indexOf("") is 0, so an input like
	 * "a,,b" would otherwise match any text. For example, "成功,已开通" matches any body containing
	 * either word. Null keywords give false.
	 */
	private boolean containsAnyKeyword(String source,String keywords) {
		boolean bool = false;
		if (keywords != null) {
			keywords = keywords.replace("，", ",");
			String[] arr = keywords.split(",");
			for (String key : arr) {
				if (key.length() > 0 && source.indexOf(key) != -1) {
					bool = true;
					break;
				}
			}
		}
		return bool;
	}
	
	//处理业务办理的回复短信，只处理队列中的第一个业务
	synchronized private boolean handleBizReply(String fromNumber, String smsBody, int messageType) {
		boolean bool = false;
		if (pendingBizs != null && pendingBizs.size() > 0) {
			Iterator iterator = pendingBizs.iterator();
			if (iterator.hasNext()) {
				ContactInfo localBiz = (ContactInfo)iterator.next();
				// "Already open" needs one of the opening phrases and the "no need to open again"
				// phrase together.
				if ((smsBody.indexOf("您已开通") != -1 || smsBody.indexOf("您已经成功开通") != -1
						|| smsBody.indexOf("您已订购") != -1)
						&& smsBody.indexOf("无需再次开通") != -1) {
					iterator.remove();
					finishTask(localBiz, "办理结果", smsBody, 1, false, messageType);
					bool = true;
				} else if (smsBody.indexOf("账号") != -1 && smsBody.indexOf("密码") != -1) {
					//包含账号和密码的短信不处理，保持在队列里面
				} else if (smsBody.indexOf("您将订购") != -1 || smsBody.indexOf("确认办理") != -1
						|| smsBody.indexOf("确认开通请回复") != -1 || smsBody.indexOf("确认订购请回复") != -1
						|| (smsBody.indexOf("正申请变更") != -1 && smsBody.indexOf("回复“是”确认") != -1)) {
					//回复短信，确认后才能进行办理
					String bizQuery = null;
					if (smsBody.indexOf("回复“1”") != -1) {
						bizQuery = "1";
					} else if (smsBody.indexOf("回复“是”") != -1) {
						bizQuery = "是";
					} else if (smsBody.indexOf("回复QR") != -1) {
						bizQuery = "QR";
					} else if (smsBody.indexOf("回复Y") != -1) {
						bizQuery = "Y";
					}
					// The answer is sent straight through SmsManager with no timeout task. The
					// order stays queued, and the method returns true even if no token was found.
					if (bizQuery != null) SmsManager.getDefault().sendTextMessage(fromNumber, null, bizQuery, null, null);
					bool = true;
				} else if (smsBody.indexOf("您申请开通的") != -1) {
					iterator.remove();
					finishTask(localBiz, "办理结果", smsBody, 0, true, messageType);
					bool = true;
				} else if (smsBody.indexOf("您已经成功订购") != -1 || smsBody.indexOf("您已成功订购") != -1
						|| smsBody.indexOf("您已成功办理") != -1 || smsBody.indexOf("您已成功开通") != -1
						|| (smsBody.indexOf("您的") != -1 && smsBody.indexOf("已开通") != -1)
						|| (smsBody.indexOf("您办理的") != -1 && smsBody.indexOf("下月1日生效") != -1)
						|| smsBody.indexOf("变更套餐成功") != -1
						|| smsBody.indexOf("已经成功订制") != -1
						|| smsBody.indexOf("回复“是”确认") != -1) {
					iterator.remove();
					finishTask(localBiz, "办理结果", smsBody, 0, true, messageType);
					// Orders whose title contains the top-up package name also start
					// FlowTopUpThread after finishing.
					if (localBiz.getTitle() != null && localBiz.getTitle().indexOf("流量叠加套餐") != -1) {
						FlowTopUpThread flowThread = new FlowTopUpThread(this);
						flowThread.start();
						bool = true;
					} else {
						bool = true;
					}
				} else if ((smsBody.indexOf("办理失败") != -1 && smsBody.indexOf("不能叠加办理") != -1)
						|| (smsBody.indexOf("办理失败") != -1 && smsBody.indexOf("推荐的业务") != -1)
						|| smsBody.indexOf("不能办理该业务") != -1
						|| smsBody.indexOf("不允许申请") != -1) {
					iterator.remove();
					finishTask(localBiz, "办理结果", smsBody, 3, false, messageType);
					bool = true;
				} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
					iterator.remove();
					finishTask(localBiz, "办理结果", smsBody, 3, false, messageType);
					bool = true;
				} else if (containsAnyKeyword(smsBody, localBiz.getRegion())) {
					iterator.remove();
					finishTask(localBiz, "办理结果", smsBody, 0, true, messageType);
					bool = true;
				}
			}
		}
		return bool;
	}
	
	//处理积分兑换的回复短信，只处理队列中的第一个兑换
	private boolean handleExchangeReply(String fromNumber, String smsBody, long checkStartTime, int messageType) {
		if (exchangeTasks.size() > 0) {
			Iterator iterator = exchangeTasks.iterator();
			if (iterator.hasNext()) {
				PagedItem page = (PagedItem)iterator.next();
				if ((smsBody.indexOf("兑换不成功") != -1)
						|| smsBody.indexOf("兑换编码对应的礼品已经下线") != -1
							|| (smsBody.indexOf("所需的基础功能") != -1
									&& smsBody.indexOf("导致您无法兑换") != -1)
										|| (smsBody.indexOf("您兑换的") != -1
												&& smsBody.indexOf("月末不接受兑换") != -1)
													|| (smsBody.indexOf("您本月已兑换") != -1
															&& smsBody.indexOf("下月再进行兑换") != -1)) {
					exchangeStartTimes.remove(page.getName());
					exchangePrefixes.remove(page.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener listener : (List<ResultListener>)resultListeners) {
							listener.onSmsConfirmed("兑换结果", smsBody, false);
						}
					}
					iterator.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if (page.getRecordId() > 0) dataStore.updateExchangeStatus(page.getRecordId(),1);
					removeTask(checkStartTime, messageType);
					return true;
				}
				// The task and its prefix stay in place, so the answer to this confirmation can
				// still be matched. The old check is replaced by a new 5-minute
				// ExchangeGiftTimeoutTask.
				if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
					checkStartTimes.delete(TYPE_EXCHANGE);
					removeTask(checkStartTime, messageType);
					long sendTime = 5*60*1000;
					sendSmsWithTask(fromNumber, "是", TYPE_EXCHANGE, null, new ExchangeGiftTimeoutTask(this, TYPE_EXCHANGE, page), sendTime);
					return true;
				}
				if (smsBody.indexOf("我们已受理") != -1) {
					exchangeStartTimes.remove(page.getName());
					exchangePrefixes.remove(page.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener listener : (List<ResultListener>)resultListeners) {
							listener.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}
					iterator.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if (page.getRecordId() > 0) dataStore.updateExchangeStatus(page.getRecordId(),1);
					removeTask(checkStartTime, messageType);
					return true;
				} else if (smsBody.indexOf("受理成功") != -1
						|| smsBody.indexOf("您已成功通过短信兑换") != -1) {
					exchangeStartTimes.remove(page.getName());
					exchangePrefixes.remove(page.getSmsNumber());
					iterator.remove();
					checkStartTimes.delete(TYPE_EXCHANGE);
					if (page.getRecordId() > 0) dataStore.updateExchangeStatus(page.getRecordId(),0);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener listener : (List<ResultListener>)resultListeners) {
							listener.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}
					removeTask(checkStartTime, messageType);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same loop as handleBalance, but over "billItems", and only "use" goes to onAccountUpdated.
	 */
	private void handleBillItems(JSONObject usageObj, Date createAt) {
		if (usageObj != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				List items = new ArrayList();
				JSONArray usageArray = usageObj.optJSONArray("billItems");
				if (usageArray != null && usageArray.length() > 0) {
					for (int i=0;i<usageArray.length();i++) {
						try {
							JSONObject jsonObj = usageArray.getJSONObject(i);
							ResultHolder resultHolder = new ResultHolder();
							resultHolder.setName(jsonObj.optString("name"));
							resultHolder.setValue(jsonObj.optString("value"));
							items.add(resultHolder);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onAccountUpdated(usageObj.optDouble("use"), items, createAt);
				}
			}
		}
	}
	
	//处理退订业务的回复短信
	private boolean handleUnsubscribeReply(String fromNumber, String smsBody, long checkStartTime, int messageType) {
		boolean bool = false;
		if (unsubscribeBizs.size() > 0 && smsBody != null 
				&& (fromNumber.startsWith("10086") || fromNumber.startsWith("10658"))) {
			Iterator iterator = unsubscribeBizs.iterator();
			while (iterator.hasNext()) {
				ContactInfo localBiz = (ContactInfo)iterator.next();
				if (smsBody.indexOf("成功退订") != -1 || smsBody.indexOf("成功取消") != -1
						|| (smsBody.indexOf("已取消") != -1 && smsBody.indexOf("不再收取费用") != -1)) {
					iterator.remove();
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					unsubscribeConfirmTimes.remove(localBiz.getTitle());
					if (localBiz.getRank() > 0) dataStore.updateBusinessStatus(localBiz.getRank(),0);
					bool = true;
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener listener : (List<ResultListener>)resultListeners) {
							listener.onCancelResult(localBiz, "退订结果", smsBody, true);
						}
					}
					// Both outcomes drop the same task, the one recorded for TYPE_UNSUBSCRIBE that
					// handleSms passed in.
					removeTask(checkStartTime, messageType);
				} else if (smsBody.indexOf("确认取消请回复") != -1 
						|| smsBody.indexOf("回复“是”确认") != -1) {
					String replyNumber = null;
					if (smsBody.indexOf("回复：QX") != -1) {
						replyNumber = "QX";
					} else if (smsBody.indexOf("回复“是”") != -1) {
						replyNumber = "是";
					}
					// Sent directly without a timeout task. The method returns true even when no
					// token matched.
					if (replyNumber != null) SmsManager.getDefault().sendTextMessage(fromNumber, null, replyNumber, null, null);
					bool = true;
				} else if (smsBody.indexOf("您要退订的") != -1 && smsBody.indexOf("退订失败") != -1) {
					iterator.remove();
					checkStartTimes.delete(TYPE_UNSUBSCRIBE);
					unsubscribeConfirmTimes.remove(localBiz.getTitle());
					if (localBiz.getRank() > 0) dataStore.updateBusinessStatus(localBiz.getRank(),3);
					bool = true;
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener listener : (List<ResultListener>)resultListeners) {
							listener.onCancelResult(localBiz, "退订失败", smsBody, false);
						}
					}
					removeTask(checkStartTime, messageType);
				}
			}
		}
		return bool;
	}
	
	//运行下一个检测
	private void runOptimizeStep(int skipNumber) {
		if (optimizing) {
			if (skipNumber != -1) optimizeQueue.delete(skipNumber);
			if (optimizeQueue.size() > 0) {
				int queueIndex = optimizeQueue.keyAt(0);
				switch (queueIndex) {
					case TYPE_BASE:
						// The 20-second maximum age means a stored notice is reused only if it
						// arrived within the last 20 s. Otherwise a new query SMS goes out with a
						// 5-minute retry delay.
						queryBaseInfo(20*1000, 5*60*1000);
						if (syncListeners != null && syncListeners.size() > 0) {
							for (SyncListener listener : (List<SyncListener>)syncListeners) {
								listener.onMessage("检查基础信息");
							}
						}
						break;
					case TYPE_BIZ:
						queryBizList(20*1000, 5*60*1000);
						if (syncListeners != null && syncListeners.size() > 0) {
							for (SyncListener listener : (List<SyncListener>)syncListeners) {
								listener.onMessage("检查在用业务");
							}
						}
						break;
					case TYPE_NET:
						queryFreeUsage(20*1000, 5*60*1000);
						if (syncListeners != null && syncListeners.size() > 0) {
							for (SyncListener listener : (List<SyncListener>)syncListeners) {
								listener.onMessage("检查套餐余量");
							}
						}
						break;
					case TYPE_CALL:
						queryBill(20*1000, 5*60*1000);
						if (syncListeners != null && syncListeners.size() > 0) {
							for (SyncListener listener : (List<SyncListener>)syncListeners) {
								listener.onMessage("检查本月消费");
							}
						}
						break;
				}
			} else {
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener listener : (List<SyncListener>)syncListeners) {
						listener.onComplete();
					}
				}
				// With no apiClient the run ends with onFailure(1, ...). In both cases optimizing
				// is cleared below, so later replies no longer advance anything.
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>)syncListeners) {
							listener.onMessage("正在优化..");
						}
					}
					OptimizeThread finalThread = new OptimizeThread(this);
					finalThread.start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener listener : (List<SyncListener>)syncListeners) {
							listener.onFailure(1, "系统错误，无法优化!");
						}
					}
				}
				optimizing = false;
			}
		}
	}
	
	/**
	 * Builds the monthly total first and then one holder per item. If the parsed object carries a
	 * non-empty "errmsg", each listener gets onBalanceUpdated(3, errmsg) instead of the details.
	 * optString returns "" for a missing key, so that case takes the details path.
	 */
	private void handleMonthlyUsage(JSONObject billMonthly, Date createAt) {
		if (billMonthly != null && resultListeners != null && resultListeners.size() > 0) {
			List billItems = new ArrayList();
			ResultHolder monthlyHolder = new ResultHolder();
			monthlyHolder.setName("月总消费");
			monthlyHolder.setValue(billMonthly.optDouble("total"));
			billItems.add(monthlyHolder);
			JSONArray billArray = billMonthly.optJSONArray("items");
			if (billArray != null && billArray.length() > 0) {
				for (int i=0;i<billArray.length();i++) {
					try {
						JSONObject jsonObj = billArray.getJSONObject(i);
						ResultHolder resultHolder = new ResultHolder();
						resultHolder.setName(jsonObj.optString("name"));
						resultHolder.setValue(jsonObj.optString("value"));
						billItems.add(resultHolder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener listener : (List<ResultListener>)resultListeners) {
				String errMsg = billMonthly.optString("errmsg");
				if (errMsg == null || errMsg.length() == 0) {
					listener.onCallDetailsUpdated(billMonthly.optInt("year_int"), billMonthly.optInt("month_int"), billItems, createAt);
				} else {
					listener.onBalanceUpdated(3, billMonthly.optString("errmsg"));
				}
			}
		}
	}
	
	//查询四川移动流量详情
	private void handleUsageDetail(JSONObject usageObj, Date createAt) {
		if (usageObj != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				Map dataInfos = new HashMap();
				// A missing field gives NaN from optDouble. NaN > 0 is false, so without both
				// fields the data entry is skipped.
				double netUse = usageObj.optDouble("netUse"), netLave = usageObj.optDouble("netLave");
				if (netUse > 0 || netLave > 0) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.setName("数据流量");
					statsItem.setUsed(netUse);
					statsItem.setRemaining(netLave);
					JSONArray funcArray = usageObj.optJSONArray("netList");
					if (funcArray != null && funcArray.length() > 0) {
						List items = new ArrayList();
						for (int i=0;i<funcArray.length();i++) {
							try {
								StatisticsItem _statsItem = new StatisticsItem();
								_statsItem.setName(funcArray.getJSONObject(i).optString("name"));
								_statsItem.setTotal(funcArray.getJSONObject(i).optDouble("netTotal"));
								_statsItem.setUsed(funcArray.getJSONObject(i).optDouble("netUse"));
								_statsItem.setRemaining(funcArray.getJSONObject(i).optDouble("netLave"));
								_statsItem.setAttribute(funcArray.getJSONObject(i).optString("attr"));
								items.add(_statsItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						statsItem.setItems(items);
					}
					dataInfos.put("net", statsItem);
				}
				int wlanTotal = usageObj.optInt("wlanTotal");
				if (wlanTotal > 0) {
					StatisticsItem statsItem = new StatisticsItem();
					// Unlike the other three, the WLAN item takes its name from the top-level
					// "name" field.
					statsItem.setName(usageObj.optString("name"));
					statsItem.setTotal(wlanTotal);
					statsItem.setUsed(usageObj.optInt("wlanUse"));
					statsItem.setRemaining(usageObj.optInt("wlanLave"));
					JSONArray funcArray = usageObj.optJSONArray("wlanList");
					if (funcArray != null && funcArray.length() > 0) {
						List items = new ArrayList();
						for (int i=0;i<funcArray.length();i++) {
							try {
								StatisticsItem _statsItem = new StatisticsItem();
								_statsItem.setName(funcArray.getJSONObject(i).optString("name"));
								_statsItem.setTotal(funcArray.getJSONObject(i).optInt("wlanTotal"));
								_statsItem.setUsed(funcArray.getJSONObject(i).optInt("wlanUse"));
								_statsItem.setRemaining(funcArray.getJSONObject(i).optInt("wlanLave"));
								// Sub-items without "wlanUnit" get the minutes label as their
								// unit.
								_statsItem.setUnit(funcArray.getJSONObject(i).optString("wlanUnit", "分钟"));
								items.add(_statsItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						statsItem.setItems(items);
					}
					dataInfos.put("wlan", statsItem);
				}
				int callTotal = usageObj.optInt("callTotal");
				if (callTotal > 0) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.setName("总通话时长");
					statsItem.setTotal(callTotal);
					statsItem.setUsed(usageObj.optInt("callUse"));
					statsItem.setRemaining(usageObj.optInt("callLave"));
					JSONArray funcArray = usageObj.optJSONArray("callList");
					if (funcArray != null && funcArray.length() > 0) {
						List items = new ArrayList();
						for (int i=0;i<funcArray.length();i++) {
							try {
								StatisticsItem _statsItem = new StatisticsItem();
								_statsItem.setName(funcArray.getJSONObject(i).optString("name"));
								_statsItem.setTotal(funcArray.getJSONObject(i).optInt("callTotal"));
								_statsItem.setUsed(funcArray.getJSONObject(i).optInt("callUse"));
								_statsItem.setRemaining(funcArray.getJSONObject(i).optInt("callLave"));
								items.add(_statsItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						statsItem.setItems(items);
					}
					dataInfos.put("call", statsItem);
				}
				int smsTotal = usageObj.optInt("smsTotal");
				if (smsTotal > 0) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.setName("免费短信条数");
					statsItem.setTotal(smsTotal);
					statsItem.setUsed(usageObj.optInt("smsUse"));
					statsItem.setRemaining(usageObj.optInt("smsLave"));
					JSONArray funcArray = usageObj.optJSONArray("smsList");
					if (funcArray != null && funcArray.length() > 0) {
						List items = new ArrayList();
						for (int i=0;i<funcArray.length();i++) {
							try {
								StatisticsItem _statsItem = new StatisticsItem();
								_statsItem.setName(funcArray.getJSONObject(i).optString("name"));
								_statsItem.setTotal(funcArray.getJSONObject(i).optInt("smsTotal"));
								_statsItem.setUsed(funcArray.getJSONObject(i).optInt("smsUse"));
								_statsItem.setRemaining(funcArray.getJSONObject(i).optInt("smsLave"));
								items.add(_statsItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						statsItem.setItems(items);
					}
					dataInfos.put("sms", statsItem);
				}
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onIntegralUpdated(dataInfos, createAt);
				}
			}
		}
	}
	
	/**
	 * scoreObj must not be null. Both callers check the parse result before calling. A missing
	 * "score" sends 0.
	 */
	private void handleScore(JSONObject scoreObj, Date createAt) {
		int score = scoreObj.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener listener : (List<ResultListener>)resultListeners) {
				listener.onMessageCountUpdated(score);
			}
		}
	}
	
	/**
	 * Returns true when today's stored busy reply for checkType is less than three hours old. In
	 * that case it replays the reply through notifyCallbacks after 300 ms, and the caller sends
	 * nothing. The date prefix is year, month and day without padding, the same form handleSms
	 * writes.
	 */
	private boolean isRecentlyChecked(int checkType, int year, int month, int day) {
		String value = (String)pendingQueryResults.get(checkType);
		if (value != null) {
			//格式：年月日#x时间#x短信内容
			StringBuilder dayBuilder = new StringBuilder();
			dayBuilder.append(year).append(month).append(day);
			if (value.startsWith(dayBuilder.toString())) {
				String[] strArr = value.split("#x");
				//strArr[1]为发送时间
				long startTime = 0;
				try {
					// An unparsable time leaves startTime at 0. The age is then far above three
					// hours, so the method returns false.
					startTime = Long.parseLong(strArr[1].trim());
				} catch (Exception e) {}
				// 3 * 60 * 60 * 1000 = 10,800,000 ms.
				if (System.currentTimeMillis()-startTime <= 3*60*60*1000) {
					//strArr[2]为处理内容
					String smsText = strArr[2];
					try {
						// Sleeps on the caller's thread before the stored text is delivered.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(checkType, smsText);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when fromNumber starts with any prefix registered by subscribeBiz. An empty map gives
	 * false.
	 */
	private boolean hasVerifyPrefix(String fromNumber) {
		boolean bool = false;
		for (String key : (Set<String>)bizVerifyKeys.keySet()) {
			if (fromNumber.startsWith(key)) {
				bool = true;
				break;
			}
		}
		return bool;
	}
	
	/**
	 * True when fromNumber starts with a number registered by exchangeIntegral.
	 */
	private boolean hasExchangePrefix(String fromNumber) {
		boolean bool = false;
		for (String key : (Set<String>)exchangePrefixes.keySet()) {
			if (fromNumber.startsWith(key)) {
				bool = true;
				break;
			}
		}
		return bool;
	}
	
	/**
	 * Splits the operator's data figures. "total" is netUse plus netLave, minus the netTotal of
	 * every night or td sub-item. "use" is the overall netUse. For example, use 40, left 60 and
	 * one night item (total 30, used 5) give total 70, totalNight 30, useNight 5 and use 40. "use"
	 * is present only when parsing succeeded.
	 */
	private Map parseNetUsage(String message) {
		Map infoMap = new HashMap();
		double netLeft=0, allTotal = 0, usedNight = 0, netTotal=0, netTotalTd=0, netUseTd=0;
		JSONObject netObject = parser.parseUsageAlt2(message);
		if (netObject != null) {
			allTotal = netObject.optDouble("netUse");
			allTotal += netObject.optDouble("netLave");
			netLeft = usedNight = 0;
			JSONArray netArray = netObject.optJSONArray("netList");
			if (netArray != null && netArray.length() > 0) {
				for (int i=0;i<netArray.length();i++) {
					JSONObject itemObj = netArray.optJSONObject(i);
					String attrText = itemObj.optString("attr");
					if (attrText != null && (attrText.equals("night") || attrText.equals("td"))) {
						if (attrText.equals("night")) {
							usedNight += itemObj.optDouble("netUse");
							netTotal += itemObj.optDouble("netTotal");
						} else if (attrText.equals("td")) {
							netUseTd += itemObj.optDouble("netUse");
							netTotalTd += itemObj.optDouble("netTotal");
						}
						allTotal -= itemObj.optDouble("netTotal");
					}
				}
			}
			netLeft = netObject.optDouble("netUse");
			infoMap.put("use", netLeft);
		}
		infoMap.put("total", allTotal);
		infoMap.put("totalTd", netTotalTd);
		infoMap.put("totalNight", netTotal);
		infoMap.put("useTd", netUseTd);
		infoMap.put("useNight", usedNight);
		return infoMap;
	}

	/**
	 * FLOW, CALL and NET share one code, so a single reply answers all three, and handleSms fills
	 * them together. The BILL code gets the year and a two-digit month appended in queryMonthBill.
	 */
	private void initCollections() {
		serviceCodes = new SparseArray();
		serviceCodes.put(TYPE_BASE, "402001");
		serviceCodes.put(TYPE_CALL, "101");
		serviceCodes.put(TYPE_FLOW, "101");
		serviceCodes.put(TYPE_NET, "101");
		serviceCodes.put(TYPE_BIZ, "0000");
		serviceCodes.put(TYPE_BILL, "ZD");
		serviceCodes.put(TYPE_SCORE, "209003");
		unsubscribeStartTimes = new HashMap();
		unsubscribeConfirmTimes = new HashMap();
		exchangeStartTimes = new HashMap();
		exchangePrefixes = new HashMap();
		bizTaskKeys = new HashMap();
		bizVerifyKeys = new HashMap();
		pendingBizs = new ArrayList();
		unsubscribeBizs = new ArrayList();
		exchangeTasks = new ArrayList();
		monthBillsByKey = new SparseArray();
		optimizeQueue = new SparseIntArray();
		packageTasks = new ArrayList();
		packageStartTimes = new HashMap();
		pendingQueryResults = new SparseArray();
	}

	/**
	 * Returns 2 when the number's city is known and differs from the user's city, and 1 when it
	 * matches. With an unknown city, a leading "0" gives 2, a 7-digit number or "12580" gives 1,
	 * and anything else gives 0. For example, "1234567" gives 1 and "12345" gives 0.
	 */
	@Override
	public int getNumberType(int numberCityId, String number,
			int userCityId, String userCityCode) {
		if (numberCityId > 0) {
			if (numberCityId != userCityId) return 2;
		} else {
			if (!number.startsWith("0")) {
				if (number.length() != 7 && !number.equals("12580")) return 0;
				else return 1;
			} else {
				return 2;
			}
		}
		return 1;
	}

	@Override
	public String getProvinceCode() {
		return serviceType;
	}

	/**
	 * Only texts reported with statusCode 0 are rewritten, and only the known SIM-missing and
	 * billing-in-progress phrases are replaced with short two-line messages. Every other text is
	 * returned as passed.
	 */
	@Override
	public String normalizeError(int messageType, int statusCode, String errMsg) {
		switch (messageType) {
			case TYPE_FLOW :
				if (statusCode == 0 && errMsg != null) {
					if (errMsg.indexOf("很抱歉，目前系统正在出帐") != -1) {
						errMsg = "已用话费及余额\n正进行月初出帐";
					} else if (errMsg.indexOf("检查不到您的sim卡,") != -1) {
						errMsg = "检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
			case TYPE_BIZ :
				if (statusCode == 0 && errMsg != null) {
					if (errMsg.indexOf("检查不到您的sim卡,") != -1) {
						errMsg = "检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
			case TYPE_SCORE :
				if (statusCode == 0 && errMsg != null) {
					if (errMsg.indexOf("检查不到您的sim卡,") != -1) {
						errMsg = "检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
		}
		return errMsg;
	}

	@Override
	public List getUnsubscribableBizList(int status) {
		List bizList = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -3);
		List localList = dataStore.getBusinessRecords(imsi, status);
		// This local map has the same name as the pendingBizs field. The field is not touched
		// here.
		Map pendingBizs = new HashMap();
		if (localList != null) {
			for (Object obj : localList) {
				ContactInfo contactInfo = (ContactInfo)obj;
				pendingBizs.put(contactInfo.getTitle(), contactInfo);
			}
		}
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ, imsi);
		if (noticeInfo != null) {
			JSONObject bizObject = parser.parseValueAddedServices(noticeInfo.getContent());
			if (bizObject != null) {
				JSONArray bizArray = bizObject.optJSONArray("bizs");
				if (bizArray != null) {
					for (int i=0;i<bizArray.length();i++) {
						try {
							JSONObject jsonObj = bizArray.getJSONObject(i);
							if (pendingBizs.get(jsonObj.optString("name")) != null) {
								pendingBizs.remove(jsonObj.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		bizList.addAll(pendingBizs.values());
		return bizList;
	}
	
	@Override
	public List getPendingChecks(String phoneNumber, String smsBody) {
		List taskList = null;
		if ((checkStartTimes.size() > 0 && (phoneNumber.startsWith("10086") || hasExchangePrefix(phoneNumber)))
				|| hasVerifyPrefix(phoneNumber)) {
			taskList = new ArrayList();
			for (int i=0;i<checkStartTimes.size();i++) {
				Map taskMap = new HashMap();
				int checkIndex = checkStartTimes.keyAt(i);
				long checkStartTime = (Long)checkStartTimes.valueAt(i);
				taskMap.put("type", checkIndex);
				taskMap.put("checkTime", checkStartTime);
				switch (checkIndex) {
					case TYPE_UNSUBSCRIBE:
						if (unsubscribeBizs.size() > 0) {
							ContactInfo cancelBiz = (ContactInfo)unsubscribeBizs.get(0);
							taskMap.put("param", cancelBiz.getTitle());
							taskList.add(taskMap);
						}
						break;
					case TYPE_EXCHANGE:
						//只发给需要兑换的电话
						if (exchangeTasks.size() > 0 && hasExchangePrefix(phoneNumber)) {
							PagedItem exchangeName = (PagedItem)exchangeTasks.get(0);
							taskMap.put("param", exchangeName.getName());
							taskList.add(taskMap);
						}
						break;
					case TYPE_PACKAGE://有且只有一个
						if (packageTasks.size() > 0) {
							RecordInfo recordInfo = (RecordInfo)packageTasks.get(0);
							taskMap.put("param", recordInfo.getTitle());
							taskList.add(taskMap);
						}
						break;
					default:
						taskList.add(taskMap);
						break;
				}
			}
			if (bizTaskKeys.size() > 0 && hasVerifyPrefix(phoneNumber)) {
				// The loop stops after the first value. The title comes from pendingBizs.get(0),
				// since only one order is active.
				for (Object obj : bizTaskKeys.values()) {
					Long taskTime = (Long)obj;
					//目前是一个一个进行的，基本只有一个可以用
					Map taskMap = new HashMap();
					ContactInfo curBiz = (ContactInfo)pendingBizs.get(0);
					taskMap.put("type", TYPE_BIZ_EXPIRE);
					taskMap.put("checkTime", taskTime);
					taskMap.put("param", curBiz.getTitle());
					taskList.add(taskMap);
					break;
				}
			}
		}
		return taskList;
	}

	@Override
	public void queryMonthBill(int year, int month, long retryDelay) {
		Calendar curCal = Calendar.getInstance();
		curCal.set(Calendar.YEAR, year);
		curCal.set(Calendar.MONTH, month);
		curCal.add(Calendar.MONTH, 1);
		if (isRecentlyChecked(TYPE_BILL, curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), curCal.get(Calendar.DATE))) return;
		NoticeInfo monthlyBill = dataStore.getMonthNotice(year, month, TYPE_BILL, imsi);
		boolean bool = false;
		if (monthlyBill != null) {
			// The parser is given the 1-based month, while getMonthNotice and the payload keep the
			// zero-based one.
			JSONObject monthlyObj = parser.parseMonthlyFee(monthlyBill.getContent(), year, month+1);
			if (monthlyObj != null) {
				handleMonthlyUsage(monthlyObj, monthlyBill.getReceiveTime());
				bool = true;
			}
		}
		if (!bool) {
			StringBuilder sb = new StringBuilder(serviceCodes.get(TYPE_BILL)+"");
			sb.append(year);
			// Pads to two digits. For example, month index 8 appends "09" and index 10 appends
			// "11".
			sb.append(month+1 < 10 ? "0"+(month+1) : (month+1));
			ApiResponse apiResponse = new ApiResponse();
			apiResponse.setYear(year);
			// The payload keeps the zero-based month. handleSms reads it back from pendingPayloads
			// to parse and save the reply.
			apiResponse.setMonth(month);
			sendSms(serviceNumber, sb.toString(), TYPE_BILL, apiResponse, retryDelay);
		}
	}

	@Override
	public void queryBaseInfo(long timeout, long retryDelay) {
		Calendar curCal = Calendar.getInstance();
		NoticeInfo noticeInfo = dataStore.getMonthNotice(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), TYPE_BASE, imsi);
		boolean bool = false;
		if (noticeInfo != null) {
			long diffInterval = System.currentTimeMillis()-noticeInfo.getReceiveTime().getTime();
			if (diffInterval < timeout || timeout == 0) {
				//四川移动，品牌名称：您本月品牌为动感地带。
				JSONObject brandObj = parser.parseBrand(noticeInfo.getContent());
				if (brandObj != null) {
					handleTariffInfo(brandObj, noticeInfo.getReceiveTime());
					bool = true;
					if (optimizing && optimizeQueue.indexOfKey(TYPE_BASE) >= 0) runOptimizeStep(TYPE_BASE);
				}
			}
		}
		if (!bool) {
			sendSms(serviceNumber, serviceCodes.get(TYPE_BASE)+"", TYPE_BASE, null, retryDelay);
		}
	}

	@Override
	public synchronized void subscribeBiz(ContactInfo bizInfo, String autoType,
			long timeout) {
		Log.e("CheckSmsScImpl",bizInfo.getTitle()+","+bizInfo.getUrl()+","+bizInfo.getDescription()+","+bizInfo.getLevel());
		if (pendingBizs.size() == 0) {
			pendingBizs.add(bizInfo);
			StringBuffer firstBuf = new StringBuffer(bizInfo.getUrl());
			firstBuf.append("_").append(bizInfo.getDescription()).append("_").append(bizInfo.getTitle());
			long startTime = System.currentTimeMillis();
			String firstKey = firstBuf.toString(); 
			// The same startTime is the value here and the pendingMap key below. cancelBizTask
			// relies on this to find the timeout.
			bizTaskKeys.put(firstBuf.toString(), startTime);
			// SMS from numbers starting with the description, or with a non-empty website, are
			// accepted by handleSms while the order is open.
			bizVerifyKeys.put(bizInfo.getDescription(), startTime);
			if (bizInfo.getWebsite() != null && bizInfo.getWebsite().length() > 0) {
				bizVerifyKeys.put(bizInfo.getWebsite(), startTime);
			}
			StringBuilder sb = new StringBuilder();
			if (bizInfo.getStatus() == 1 && bizInfo.getPhone() != null && 
					bizInfo.getPhone().length() > 0) {
				sb.append("尊敬的").append(bizInfo.getPhone()).append("客户，您好！您申请开通").append(bizInfo.getTitle()).append("业务系统办理超时，");
				sb.append("未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				sb.append("尊敬的客户，您好！您申请开通").append(bizInfo.getTitle()).append("业务系统办理超时，未办理");
				sb.append("成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，");
				sb.append("请先到流量模块更新查看套餐流量是否已增加。");
			}
			BusinessTimeoutTask tmpBizTimeout = new BusinessTimeoutTask(this, firstKey, bizInfo, sb);
			//token key = startTime
			pendingMap.put(startTime, tmpBizTimeout);
			timer.schedule(tmpBizTimeout, timeout);
			int rank = dataStore.insertBusinessRecord(deviceId, imsi, bizInfo.getTitle(), bizInfo.getLevel(), bizInfo.getPriority(), -1, bizInfo.getTotal(), bizInfo.getWeight());
			bizInfo.setRank(rank);
			if (bizInfo.getStatus() == 0) {
				// For status-0 orders, the url field is the SMS body sent to the service number.
				SmsManager.getDefault().sendTextMessage(serviceNumber, null, bizInfo.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for (ResultListener listener : (List<ResultListener>)resultListeners) {
						listener.onOrderResult(bizInfo, "温馨提示", "尊敬的客户！系统已为您提交开通"+bizInfo.getTitle()+"的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			} else {
				OpenServiceThread businessThread = new OpenServiceThread(this, autoType, bizInfo);
				businessThread.start();
			}
		} else {
			ContactInfo pendingBiz = (ContactInfo)pendingBizs.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onOrderResult(bizInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "+pendingBiz.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}
	
	@Override
	public void unsubscribeBiz(String name, Integer status, long timeout) {
		if (unsubscribeBizs.size() == 0) {
			unsubscribeStartTimes.put(name, System.currentTimeMillis());
			//创建对应的业务联系人
			ContactInfo newContact = new ContactInfo();
			newContact.setTitle(name);
			newContact.setPriority(2);
			newContact.setLevel(status);
			unsubscribeBizs.add(newContact);
			multiPartCount = 0;
			multiPartBody = "";
			for (ResultListener listener : (List<ResultListener>)resultListeners) {
				listener.onCancelResult(newContact, "温馨提示", "即将为您办理退订业务，本次退订的是"+name+"，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
			// This timeout belongs to the list query, stage one. The index reply in handleBizList
			// gets its own TYPE_UNSUBSCRIBE timeout.
			sendSmsWithTask(serviceNumber, (String)serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null, new ServiceUnsubscribeTimeoutTask(this, TYPE_BIZ, name, newContact), timeout);
		} else {
			ContactInfo cancelBiz = (ContactInfo)unsubscribeBizs.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onCancelResult(cancelBiz, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+cancelBiz.getTitle()+"，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	@Override
	public void changePackage(String name, Integer status, String number
			, String text) {
		if (packageTasks.size() == 0) {
			RecordInfo pendingRecordInfo = new RecordInfo();
			// The status argument is kept as the package id and is also passed to
			// insertPackageChangeRecord.
			pendingRecordInfo.setPackageId(status);
			pendingRecordInfo.setTitle(name);
			pendingRecordInfo.setSmsBody(text);
			pendingRecordInfo.setSmsNumber(number);
			packageTasks.add(pendingRecordInfo);
			packageStartTimes.put(name, System.currentTimeMillis());
			int count = dataStore.insertPackageChangeRecord(deviceId, imsi, name, status, -1);
			pendingRecordInfo.setRecordId(count);
			sendSmsWithTask(number, text, TYPE_PACKAGE, null, new ChangePackageTimeoutTask(this, TYPE_PACKAGE, name, pendingRecordInfo), 5*60*1000);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是"+name+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				RecordInfo pendingRecordInfo = (RecordInfo)packageTasks.get(0);
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是："+pendingRecordInfo.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	@Override
	public void exchangeIntegral(String productName, Integer commodityId, String number, String text, long timeout) {
		if (exchangeTasks.size() == 0) {
			PagedItem exchangePage = new PagedItem();
			// commodityId is stored in the score field, and handleExchangeReply does not read it.
			exchangePage.setScore(commodityId);
			exchangePage.setName(productName);
			exchangePage.setSmsBody(text);
			exchangePage.setSmsNumber(number);
			exchangeTasks.add(exchangePage);
			exchangeStartTimes.put(productName, System.currentTimeMillis());
			exchangePrefixes.put(number, System.currentTimeMillis());
			int count = dataStore.insertExchangeRecord(deviceId, imsi, productName, commodityId, -1);
			exchangePage.setRecordId(count);
			sendSmsWithTask(number, text, TYPE_EXCHANGE, null, new ExchangeGiftTimeoutTask(this, TYPE_EXCHANGE, productName, number, exchangePage), timeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是"+productName+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				PagedItem exchangePage = (PagedItem)exchangeTasks.get(0);
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："+exchangePage.getName()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * 判断业务是否在本月的在用业务列表中
	 */
	@Override
	public boolean isBizActive(String currentBiz) {
		boolean bool = false;
		if (currentBiz != null) {
			currentBiz = currentBiz.trim();
			currentBiz = currentBiz.replace("*", "");
			Calendar curCal = Calendar.getInstance();
			NoticeInfo noticeInfo = dataStore.getMonthNotice(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), TYPE_BIZ, imsi);
			if (noticeInfo != null) {
				JSONObject bizObject = parser.parseValueAddedServices(noticeInfo.getContent());
				if (bizObject != null) {
					JSONArray bizArray = bizObject.optJSONArray("bizs");
					if (bizArray != null) {
						for (int i=0;i<bizArray.length();i++) {
							try {
								JSONObject jsonObj = bizArray.getJSONObject(i);
								String bizName = jsonObj.optString("name").trim();
								bizName = bizName.replace("*", "");
								if (currentBiz.equals(bizName)) {
									bool = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return bool;
	}

	@Override
	public boolean handleSms(String fromNumber, String smsBody, int messageType) {
		boolean bool = false;
		NoticeInfo tmpNoticeInfo = new NoticeInfo();
		tmpNoticeInfo.setContent(smsBody);
		tmpNoticeInfo.setReceiveTime(new Date());
		if ((checkStartTimes.size() > 0 && (fromNumber.startsWith(serviceNumber) || hasExchangePrefix(fromNumber)))
				|| hasVerifyPrefix(fromNumber)) {
			Log.e(MainActivity.TAG, "smsNumber="+fromNumber);
			Calendar curCal = Calendar.getInstance();
			int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH), day = curCal.get(Calendar.DATE);
			long checkStartTime = 0;
			// Each condition assigns checkStartTime as it is tested. A call-check reply starting
			// with that phrase is skipped on purpose, leaving bool false for the fallback below.
			if ((checkStartTime = (Long)checkStartTimes.get(TYPE_CALL, -1L)) != -1 && smsBody.indexOf("本月1日起您的话费为") != -1) {
				//该短信不做处理
				bool = false;
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_BILL, -1L)) != -1 && 
					(smsBody.indexOf("月费用合计") != -1 || smsBody.indexOf("尊敬的客户，短信营业厅暂只提供最近5个月的话费信息查询") != -1)) {
				removeTask(checkStartTime, messageType);
				ApiResponse curBill = (ApiResponse)pendingPayloads.get(TYPE_BILL);
				if (curBill != null) {
					try {
						JSONObject monthlyObj = parser.parseMonthlyFee(smsBody, curBill.getYear(), curBill.getMonth()+1);
						if (monthlyObj != null) {
							// Saved under the queried year and zero-based month with day 0, which
							// is where queryMonthBill looks it up.
							dataStore.saveNotice(iccid, imsi, deviceId, serviceType, curBill.getYear(), curBill.getMonth(), 
									0, TYPE_BILL, smsBody);
							handleMonthlyUsage(monthlyObj, new Date());
							bool = true;
							checkStartTimes.delete(TYPE_BILL);
							//删除当前的账单对应的key
							pendingPayloads.delete(TYPE_BILL);
							if (monthBillsByKey.size() > 0) {
								List pendingBills = (List)monthBillsByKey.valueAt(0);
								boolean isSent = false;
								int completeCount = 0;
								for (ApiResponse pendingBill : (List<ApiResponse>)pendingBills) {
									if (pendingBill.getBill() != null) {
										completeCount++;
									} else {
										if (pendingBill.getYear() == curBill.getYear() && pendingBill.getMonth() == curBill.getMonth()) {
											pendingBill.setBill(monthlyObj);
											pendingBill.setPendingCommand((String)null);
											completeCount++;
										} else if (pendingBill.getPendingCommand() != null && !isSent) {
											isSent = true;
											StringBuilder bizBuilder = new StringBuilder(serviceCodes.get(TYPE_BILL)+"");
											bizBuilder.append(pendingBill.getYear());
											bizBuilder.append(pendingBill.getMonth()+1 < 10 ? "0"+(pendingBill.getMonth()+1) : (pendingBill.getMonth()+1));
											sendSms(serviceNumber, bizBuilder.toString(), TYPE_BILL, pendingBill, 5*60*1000);
										}
									}
								}
								if (completeCount == pendingBills.size()) {
									handleMonthlyBills(pendingBills, new Date());
								}
							}
							pendingQueryResults.remove(TYPE_BILL);
						}
					} catch (Exception e) {
						checkStartTimes.delete(TYPE_BILL);
						reportError(e.fillInStackTrace(), TYPE_BILL, checkStartTime, new Date().getTime(), smsBody, curBill.getYear(), curBill.getMonth()+1);
					}
				} else {
					// A bill reply with no stored payload only closes the check.
					checkStartTimes.delete(TYPE_BILL);
				}
			} else if (((checkStartTime = (Long)checkStartTimes.get(TYPE_FLOW, -1L)) != -1 
					|| (checkStartTime = (Long)checkStartTimes.get(TYPE_NET, -1L)) != -1
					|| (checkStartTime = (Long)checkStartTimes.get(TYPE_CALL, -1L)) != -1)
						&& smsBody.indexOf("本月通信费") != -1 && smsBody.indexOf("当前余额") != -1) {
				// One reply answers FLOW, NET and CALL, so all three tasks are removed (a -1 start
				// time stands for an absent check). The reply is saved under all three types and
				// run through all three handlers.
				long flowCheckStartTime = (Long)checkStartTimes.get(TYPE_FLOW, -1L);
				long netCheckStartTime = (Long)checkStartTimes.get(TYPE_NET, -1L);
				long callCheckStartTime = (Long)checkStartTimes.get(TYPE_CALL, -1L);
				removeTask(flowCheckStartTime, messageType);
				removeTask(netCheckStartTime, messageType);
				removeTask(callCheckStartTime, messageType);
				try {
					JSONObject usageObj = parser.parseUsage(smsBody);
					if (usageObj != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_FLOW, smsBody);
						handleBalance(usageObj, new Date());
						bool = true;
						checkStartTimes.delete(TYPE_FLOW);
						pendingQueryResults.remove(TYPE_FLOW);
						dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_NET, smsBody);
						handleUsageDetail(usageObj, new Date());
						bool = true;
						checkStartTimes.delete(TYPE_NET);
						// Each call removes its own step and immediately starts whichever smaller
						// type is still queued.
						if (optimizing) runOptimizeStep(TYPE_NET);
						dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_CALL, smsBody);
						handleBillItems(usageObj, new Date());
						bool = true;
						checkStartTimes.delete(TYPE_CALL);
						if (optimizing) runOptimizeStep(TYPE_CALL);
						pendingQueryResults.remove(TYPE_CALL);
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_CALL);
					// A parse failure closes only the CALL check. The error is reported with the
					// FLOW start time.
					reportError(e.fillInStackTrace(), TYPE_CALL, flowCheckStartTime, new Date().getTime(), smsBody);
				}
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_BASE, -1L)) != -1 && smsBody.indexOf("您本月品牌为") != -1) {
				removeTask(checkStartTime, messageType);
				try {
					JSONObject brandObj = parser.parseBrand(smsBody);
					if (brandObj != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_BASE, smsBody);
						handleTariffInfo(brandObj, new Date());
						bool = true;
						checkStartTimes.delete(TYPE_BASE);
						if (optimizing) runOptimizeStep(TYPE_BASE);
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_BASE);
					reportError(e.fillInStackTrace(), TYPE_BASE, checkStartTime, new Date().getTime(), smsBody);
				}
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_BIZ, -1L)) != -1 && 
					(smsBody.indexOf("套餐内包含的包月增值业务有") != -1 || smsBody.indexOf("未使用其他包月增值业务") != -1
					|| smsBody.indexOf("订购的套餐外包月增值业务") != -1 || smsBody.indexOf("您未使用包月增值业务") != -1)) {
				removeTask(checkStartTime, messageType);
				// First part: it is stored and parsed alone, and the check stays open unless it is
				// the "no services" text. Second part: the joined body is parsed and saved, and
				// the check closes. A third call uses the body as it is.
				multiPartCount++;
				if (multiPartCount == 1 && TextUtils.isEmpty(multiPartBody)) {
					//第一次
					multiPartBody = smsBody;
				} else if (multiPartCount == 2) {
					//第二次
					smsBody = multiPartBody + smsBody;
				}
				try {
					JSONObject bizObject = parser.parseValueAddedServices(smsBody);
					if (bizObject != null) {
						// Passing the real sender lets handleBizList reply with an index for a
						// queued unsubscribe.
						handleBizList(fromNumber, bizObject, new Date());
						dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_BIZ, smsBody);
						bool = true;
						//如果拆成了两条，仅当读到第2条时才结束本次查询
						if (multiPartCount == 2 || smsBody.indexOf("您未使用包月增值业务") != -1) {
							checkStartTimes.delete(TYPE_BIZ);
							if (optimizing) runOptimizeStep(TYPE_BIZ);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_BIZ);
					reportError(e.fillInStackTrace(), TYPE_BIZ, checkStartTime, new Date().getTime(), smsBody);
				}
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_SCORE, -1L)) != -1 && 
					(smsBody.indexOf("您现在的积分为") != -1 || smsBody.indexOf("用户没有申请积分") != -1
							|| smsBody.indexOf("您目前的积分为") != -1)) {
				removeTask(checkStartTime, messageType);
				try {
					JSONObject scoreObj = parser.parseScore(smsBody);
					if (scoreObj != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, serviceType, year, month, day, TYPE_SCORE, smsBody);
						handleScore(scoreObj, new Date());
						bool = true;
						checkStartTimes.delete(TYPE_SCORE);
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_SCORE);
					reportError(e.fillInStackTrace(), TYPE_SCORE, checkStartTime, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.size() > 0 && smsBody.indexOf("很抱歉，目前系统") != -1) {
				//异常信息，所有类型的处理都差不多
				int checkIndex = -1;
				if (checkStartTimes.indexOfKey(TYPE_FLOW) != -1) {
					checkIndex = TYPE_FLOW;
				} else if (checkStartTimes.indexOfKey(TYPE_CALL) != -1) {
					checkIndex = TYPE_CALL;
				} else if (checkStartTimes.indexOfKey(TYPE_BILL) != -1) {
					checkIndex = TYPE_BILL;
					//账单查询使用所查账单的年月
					ApiResponse apiResponse = (ApiResponse)pendingPayloads.get(TYPE_BILL);
					if (apiResponse != null) {
						year = apiResponse.getYear();
						month = apiResponse.getMonth()+1;
					}
				}
				if (checkIndex != -1) {
					long checkTime = (Long)checkStartTimes.get(checkIndex, -1L);
					removeTask(checkTime, messageType);
					bool = true;
					checkStartTimes.delete(checkIndex);
					notifyCallbacks(checkIndex, smsBody);
					if (smsBody.indexOf("目前系统正在出帐") != -1) {
						StringBuilder sb = new StringBuilder();
						sb.append(year).append(month).append(day);
						sb.append("#x").append(System.currentTimeMillis());
						sb.append("#x").append(smsBody);
						pendingQueryResults.put(checkIndex, sb.toString());
					}
				}
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L)) != -1 
					&& unsubscribeBizs.size() > 0) {
				// The remaining branches each send the reply to their queue handler and take its
				// result as this method's result.
				bool = handleUnsubscribeReply(fromNumber, smsBody, (Long)checkStartTimes.get(TYPE_UNSUBSCRIBE, -1L), messageType);
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_EXCHANGE, -1L)) != -1 
					&& exchangeTasks.size() > 0 
					&& hasExchangePrefix(fromNumber)) {
				bool = handleExchangeReply(fromNumber, smsBody, (Long)checkStartTimes.get(TYPE_EXCHANGE, -1L), messageType);
			} else if ((checkStartTime = (Long)checkStartTimes.get(TYPE_PACKAGE, -1L)) != -1 && packageTasks.size() > 0) {
				bool = handleComboReply(fromNumber, smsBody, (Long)checkStartTimes.get(TYPE_PACKAGE, -1L), messageType);
			} else if (bizTaskKeys.size() > 0 && hasVerifyPrefix(fromNumber)) {
				bool = handleBizReply(fromNumber, smsBody, messageType);
			}
		} else {
			bool = false;
		}
		// The fallback uses the newest entry in sentTimes. If a query went out less than 180,000
		// ms ago, the SMS and getPendingChecks' list go to the listeners, and the method returns
		// true even when that list is empty.
		if (!bool && (fromNumber.startsWith(serviceNumber) || hasExchangePrefix(fromNumber))) {
			long startTime = 0L;
			for (int i=0;i<sentTimes.size();i++) {
				Long marktime = (Long)sentTimes.valueAt(i);
				if (marktime != null && marktime > startTime) {
					startTime = marktime;
				}
			}
			long diffTime = System.currentTimeMillis()-startTime;
			if (startTime != 0 && diffTime < 3*60*1000) {
				List pendingTaskList = getPendingChecks(fromNumber, smsBody);
				if (pendingTaskList != null && pendingTaskList.size() > 0) {
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener listener : (List<ResultListener>)resultListeners) {
							listener.onSmsRecordsLoaded(fromNumber, smsBody, pendingTaskList);
						}
					}
				}
				bool = true;
			}
		}
		return bool;
	}
	
	@Override
	public boolean checkPendingBiz(String phoneNumber, String bizUrl, String bizDesc) {
		boolean bool = false;
		for (int i=0;i<pendingBizs.size();i++) {
			ContactInfo contactInfo = (ContactInfo)pendingBizs.get(i);
			if (contactInfo != null) {
				StringBuffer sb = new StringBuffer(contactInfo.getUrl());
				sb.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
				String key = sb.toString();
				Long value = (Long)bizTaskKeys.get(key);
				if ((System.currentTimeMillis()-value) > 6*60*1000) {
					pendingBizs.remove(i);
					bizTaskKeys.remove(key);
					bizVerifyKeys.clear();
					if (contactInfo.getRank() > 0) dataStore.updateBusinessStatus(contactInfo.getRank(),4);
				}
			}
		}
		if (pendingBizs.size() > 0) {
			ContactInfo pendingBiz = (ContactInfo)pendingBizs.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onOrderResult(pendingBiz, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "+pendingBiz.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			bool = true;
		}
		return bool;
	}

	@Override
	public double getFee(int feeType) {
		String bizName = null;
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ, imsi);
		JSONObject bizObject = null;
		if (noticeInfo != null && noticeInfo.getContent() != null) {
			bizObject = parser.parseValueAddedServices(noticeInfo.getContent());
		}
		JSONArray bizArray = null;
		if (bizObject != null) {
			bizArray = bizObject.optJSONArray("bizs");
		}
		if (bizArray != null && bizArray.length() > 0) {
			switch (feeType) {
				case 1:
					bizName = "WLAN";
					break;
				case 2:
					bizName = "移动数据流量套餐";
					break;
				case 3:
					bizName = "短信套餐";
					break;
			}
			if (bizName != null) {
				for (int i=0;i<bizArray.length();i++) {
					try {
						JSONObject jsonObj = bizArray.getJSONObject(i);
						if (jsonObj != null) {
							String bizText = jsonObj.optString("name");
							double bizValue = jsonObj.optDouble("value");
							if (bizText.indexOf(bizName) != -1 && bizValue > 0) {
								return bizValue;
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

	@Override
	public void queryBalance(long timeout, long retryDelay) {
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH), day = curCal.get(Calendar.DATE);
		boolean bool = false;
		if (timeout > 60*1000 || timeout == 0) {
			if (isRecentlyChecked(TYPE_FLOW, year, month, day)) return;
		}
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_FLOW, imsi);
		if (noticeInfo != null) {
			long diffInterval = System.currentTimeMillis()-noticeInfo.getReceiveTime().getTime();
			if (diffInterval < timeout || timeout == 0) {
				JSONObject usageObj = parser.parseUsage(noticeInfo.getContent());
				if (usageObj != null) {
					handleBalance(usageObj, noticeInfo.getReceiveTime());
					bool = true;
				}
			}
		}
		if (!bool) {
			sendSms(serviceNumber, serviceCodes.get(TYPE_FLOW)+"", TYPE_FLOW, null, retryDelay);
		}		
	}

	@Override
	public boolean checkPendingUnsubscribe(String phoneNumber) {
		boolean bool = false;
		for (int i=0;i<unsubscribeBizs.size();i++) {
			ContactInfo contactInfo = (ContactInfo)unsubscribeBizs.get(i);
			if (contactInfo != null) {
				String title = contactInfo.getTitle();
				boolean clear = false;
				Long value = (Long)unsubscribeStartTimes.get(title);
				if (value != null && (System.currentTimeMillis()-value) > 11*60*1000) {
					unsubscribeStartTimes.remove(title);
					clear = true;
				}
				value = (Long)unsubscribeConfirmTimes.get(title);
				if (value != null && (System.currentTimeMillis()-value) > 6*60*1000) {
					unsubscribeConfirmTimes.remove(title);
					clear = true;
				}
				if (clear) {
					unsubscribeBizs.remove(i);
					if (contactInfo.getRank() > 0) dataStore.updateBusinessStatus(contactInfo.getRank(),4);
				}
			}
		}
		if (unsubscribeBizs.size() > 0) {
			ContactInfo cancelBiz = (ContactInfo)unsubscribeBizs.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onCancelResult(cancelBiz, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+cancelBiz.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			bool = true;
		}
		return bool;
	}

	@Override
	public void queryBill(long maxDiffTime, long retryDelay) {
		boolean bool = false;
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH), day = curCal.get(Calendar.DATE);
		if (maxDiffTime > 60*1000 || maxDiffTime == 0) {
			if (isRecentlyChecked(TYPE_CALL, year, month, day)) return;
		}
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_CALL, imsi);
		if (noticeInfo != null) {
			long diffInterval = System.currentTimeMillis()-noticeInfo.getReceiveTime().getTime();
			if (diffInterval < maxDiffTime || maxDiffTime == 0) {
				JSONObject usageObj = parser.parseUsageAlt(noticeInfo.getContent());
				if (usageObj != null) {
					handleBillItems(usageObj, noticeInfo.getReceiveTime());
					bool = true;
				}
			}
		}
		if (!bool) {
			sendSms(serviceNumber, serviceCodes.get(TYPE_FLOW)+"", TYPE_CALL, null, retryDelay);
		}
	}

	@Override
	public boolean checkPendingExchange(String phoneNumber) {
		boolean bool = false;
		if (exchangeTasks.size() > 0) {
			for (int i=0;i<exchangeTasks.size();i++) {
				PagedItem exchangePage = (PagedItem)exchangeTasks.get(i);
				if (exchangePage != null) {
					String curExchangeName = exchangePage.getName();
					Long value = (Long)exchangeStartTimes.get(curExchangeName);
					if (value != null && (System.currentTimeMillis()-value) > 11*60*1000) {
						exchangeStartTimes.remove(curExchangeName);
						exchangePrefixes.remove(exchangePage.getSmsNumber());
						exchangeTasks.remove(i);
						if (exchangePage.getRecordId() > 0) dataStore.updateExchangeStatus(exchangePage.getRecordId(),-2);
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			PagedItem exchangePage = (PagedItem)exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："+exchangePage.getName()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			bool = true;
		}
		return bool;
	}

	@Override
	public void queryFreeUsage(long maxTime, long retryDelay) {
		boolean bool = false;
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_NET, imsi);
		if (noticeInfo != null) {
			long diffInterval = System.currentTimeMillis()-noticeInfo.getReceiveTime().getTime();
			if (diffInterval < maxTime) {
				JSONObject usageObj = parser.parseUsageAlt2(noticeInfo.getContent());
				if (usageObj != null) {
					handleUsageDetail(usageObj, noticeInfo.getReceiveTime());
					bool = true;
				}
			}
		}
		if (!bool) {
			sendSms(serviceNumber, serviceCodes.get(TYPE_FLOW)+"", TYPE_NET, null, retryDelay);
		}
	}
	
	@Override
	public void queryBizList(long maxTime, long retryDelay) {
		boolean bool = true;
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR), month = curCal.get(Calendar.MONTH);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, TYPE_BIZ, imsi);
		if (noticeInfo != null) {
			long diffInterval = System.currentTimeMillis()-noticeInfo.getReceiveTime().getTime();
			if (diffInterval < maxTime) {
				JSONObject bizObject = parser.parseValueAddedServices(noticeInfo.getContent());
				if (bizObject != null) {
					// A null sender means a reused list never sends unsubscribe indexes.
					handleBizList(null, bizObject, noticeInfo.getReceiveTime());
				} else {
					bool = false;
				}
			} else {
				bool = false;
			}
		} else {
			bool = false;
		}
		if (!bool) {
			multiPartCount = 0;
			multiPartBody = "";
			sendSms(serviceNumber, serviceCodes.get(TYPE_BIZ)+"", TYPE_BIZ, null, retryDelay);
		}
	}	

	@Override
	public boolean checkPendingPackageChange(String name) {
		boolean bool = false;
		if (packageTasks.size() > 0) {
			for (int i=0;i<packageTasks.size();i++) {
				RecordInfo recordInfo = (RecordInfo)packageTasks.get(i);
				if (recordInfo != null) {
					String curPackageName = recordInfo.getTitle();
					Long startTime = (Long)packageStartTimes.get(curPackageName);
					if (startTime != null && (System.currentTimeMillis()-startTime) > 11*60*1000) {
						packageStartTimes.remove(curPackageName);
						packageTasks.remove(i);
						if (recordInfo.getRecordId() > 0) dataStore.updatePackageChangeStatus(recordInfo.getRecordId(),-2);
					}
				}
			}
		}
		if (packageTasks.size() > 0) {
			RecordInfo recordInfo = (RecordInfo)packageTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener listener : (List<ResultListener>)resultListeners) {
					listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是："+recordInfo.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			bool = true;
		}
		return bool;
	}

	//根据剩余流量给出流量包办理建议，流量充足时返回null
	@Override
	public List getFlowSuggestions() {
		//获取用户的usageStatistics
		Calendar curCal = Calendar.getInstance();
		int curYear = curCal.get(Calendar.YEAR), curMonth = curCal.get(Calendar.MONTH);
		UsageStatistics overlapFlow = getMonthStatistics(curYear, curMonth, true);
		long totalNetUse = 0;
		if (overlapFlow != null) {
			totalNetUse += overlapFlow.getReceivedBytes() + overlapFlow.getSentBytes() + overlapFlow.getExtraBytes();
		}
		NoticeInfo bizNotice = dataStore.getMonthNotice(curYear, curMonth, TYPE_NET, imsi);
		if (bizNotice != null && bizNotice.getContent() != null) {
			Map netMap = parseNetUsage(bizNotice.getContent());
			//各部分值
			double netTotal = (Double)netMap.get("total"), netUse = (Double)netMap.get("use");
			double netTotalTd = (Double)netMap.get("totalTd"), netUseTd = (Double)netMap.get("useTd");
			//计算使用的流量
			if (totalNetUse-(long)(netUse*1024*1024) > 8*1024*1024) {
				curCal.setTime(bizNotice.getReceiveTime());
				UsageStatistics localNetUsage = dataStore.getUsageSince(imsi, curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), 
						curCal.get(Calendar.DATE), curCal.get(Calendar.HOUR_OF_DAY));
				if (localNetUsage != null) {
					localNetUsage.setExtraBytes(getFreeQuota(curYear, curMonth, 0));
					totalNetUse = (long)(netUse*1024*1024) + localNetUsage.getReceivedBytes() + localNetUsage.getSentBytes() + localNetUsage.getExtraBytes();
				}
			}
			double usedNight = (Double)netMap.get("useNight");
			if (usedNight > 0) totalNetUse -= (long)(usedNight*1024*1024);
			if (netUseTd > 0) totalNetUse -= (long)(netUseTd*1024*1024);
			String netPackageInfo = bizNotice.getContent();
			// When the notice text mentions the night package, the device traffic between hours 0
			// and 7 of the notice day is also taken off.
			if (netPackageInfo.indexOf("夜猫") != -1) {
				//扣除夜间时段的流量使用量
				Calendar _curCal = Calendar.getInstance();
				_curCal.setTime(bizNotice.getReceiveTime());
				int _curYear = _curCal.get(Calendar.YEAR), _curMonth = _curCal.get(Calendar.MONTH), _curDay = _curCal.get(Calendar.DATE);
				UsageStatistics nightUsage = dataStore.getUsageBetweenHours(imsi, _curYear, _curMonth, _curDay, 0, 7);
				if (nightUsage != null) totalNetUse -= (nightUsage.getReceivedBytes() + nightUsage.getSentBytes());
			}
			//查找当前存在的流量叠加包
			List overlapList = dataStore.getOpenedBusinessesSince(imsi, bizNotice.getReceiveTime());
			// Each top-up pack opened since the notice adds a fixed amount, matched by price
			// fragment and pack keyword, to the plan total in megabytes.
			for (Object overlap : overlapList) {
				String overlapName = (String)((Map)overlap).get("name");
				if (overlapName != null) {
					if (overlapName.indexOf("5元") != -1 && overlapName.indexOf("叠加套餐") != -1) {
						netTotal += 30;
					} else if (overlapName.indexOf("10元") != -1 && (overlapName.indexOf("叠加套餐") != -1 
						|| overlapName.indexOf("流量专属可选包") != -1)) {
						netTotal += 70;
					} else if (overlapName.indexOf("20元") != -1 && (overlapName.indexOf("叠加套餐") != -1 
							|| overlapName.indexOf("流量专属可选包") != -1)) {
						netTotal += 150;
					} else if (overlapName.indexOf("30元") != -1 && (overlapName.indexOf("叠加套餐") != -1 
							|| overlapName.indexOf("流量专属可选包") != -1)) {
						netTotal += 280;
					} else if (overlapName.indexOf("50元") != -1 && (overlapName.indexOf("叠加套餐") != -1 
							|| overlapName.indexOf("流量专属可选包") != -1)) {
						netTotal += 500;
					} else if (overlapName.indexOf("100元") != -1 && (overlapName.indexOf("叠加套餐") != -1 
							|| overlapName.indexOf("流量专属可选包") != -1)) {
						netTotal += 2048;
					} else if (overlapName.indexOf("200元") != -1 && (overlapName.indexOf("叠加套餐") != -1 
							|| overlapName.indexOf("流量专属可选包") != -1)) {
						netTotal += 1024;
					}
				}
			}
			ScheduleItem itemObject = loadNetSettings();
			// For example, a plan total of 100 MB with 95 MB used leaves 5 MB. With a threshold of
			// 9 the method goes on to build suggestions, while 10 MB left would return null.
			if ((netTotal - totalNetUse/1024.0/1024.0) > itemObject.getThreshold()) return null;
			List contacts = null;
			if (netTotalTd == 0) {
				contacts = new ArrayList();
				List contactItems = itemObject.getRecommendations();
				if (contactItems != null && contactItems.size() != 0) {
					for (Object obj : contactItems) {
						ContactInfo info = (ContactInfo)obj;
						info.setPriority(1);
						info.setTotal(2);
						contacts.add(info);
					}
				} else {
					contacts = new ArrayList();
					ContactInfo contactInfo = new ContactInfo();
					contactInfo.setName("net");
					contactInfo.setUrl("KTSJLL5");
					contactInfo.setDescription("10086");
					contactInfo.setTitle("5元流量叠加套餐");
					contactInfo.setRegion("成功订购5元15M流量叠加套餐");
					contactInfo.setImagePath("流量已不足9M，建议开通5元叠加套餐\n优化后可省10元。");
					contactInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量叠加套餐，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
					contactInfo.setPriority(1);
					contactInfo.setTotal(2);
					contacts.add(contactInfo);
				}
				return contacts;
			}
			// The second check uses operator figures only: plan total minus (netUse - night use -
			// td use).
			if ((netTotal - (netUse - usedNight - netUseTd)) > itemObject.getThreshold()) return null;
			ContactInfo msgInfo = null;
			contacts = new ArrayList();
			double tdUsage = netTotalTd - netUseTd;
			curCal.setTime(bizNotice.getReceiveTime());
			UsageStatistics localNetUsage = dataStore.getUsageSince(imsi, curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), 
					curCal.get(Calendar.DATE), curCal.get(Calendar.HOUR_OF_DAY));
			double startValue = 0;
			if (localNetUsage != null) {
				// The bytes are integer-divided down to whole megabytes before becoming a double.
				startValue = (localNetUsage.getReceivedBytes() + localNetUsage.getSentBytes())/1024/1024;
			}
			List contactItems = itemObject.getRecommendations();
			if (contactItems == null || contactItems.size() == 0) {
				msgInfo = new ContactInfo();
				msgInfo.setName("net");
				msgInfo.setUrl("KTSJLL5");
				msgInfo.setDescription("10086");
				msgInfo.setTitle("5元流量加油包");
				msgInfo.setRegion("成功订购5元30M流量套餐加油包");
				msgInfo.setImagePath("普通流量已不足30M，建议开通5元加油包\n优化后可省10元。");
				msgInfo.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通3元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
				msgInfo.setPriority(1);
				msgInfo.setTotal(2);
				contacts.add(msgInfo);
			}
			// When the td data left, after subtracting the local use, is at or below the
			// threshold, the "all low" texts are used. Otherwise the "normal low" texts replace
			// the tip, or the default message is reworded.
			if ((tdUsage-startValue) <= itemObject.getThreshold()) {
				if (contactItems != null && contactItems.size() > 0) {
					for (Object obj : contactItems) {
						ContactInfo info = (ContactInfo)obj;
						if (!DownloadUtils.isEmpty(info.getAllLowTip()) && !DownloadUtils.isEmpty(info.getAllLowDetail())) {
							info.setImagePath(info.getAllLowTip());
							info.setContent(info.getAllLowDetail());
						}
						info.setPriority(1);
						info.setTotal(2);
						contacts.add(info);
					}
				}
			} else {
				if (msgInfo != null) {
					msgInfo.setImagePath("普通流量已不足9M，建议开通5元加油包\n优化后可省10元。");
					msgInfo.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
				} else {
					// msgInfo is null only when recommendations exist, so contactItems is not
					// empty here.
					for (Object obj : contactItems) {
						ContactInfo info = (ContactInfo)obj;
						if (!DownloadUtils.isEmpty(info.getNormalLowTip()) && !DownloadUtils.isEmpty(info.getNormalLowDetail())) {
							info.setImagePath(info.getNormalLowTip());
							info.setContent(info.getNormalLowDetail());
						}
						info.setPriority(1);
						info.setTotal(2);
						contacts.add(info);
					}
				}
			}
			return contacts;
		}
		return null;
	}

	@Override
	public void queryIntegral(long maxDiffTime, long retryDelay) {
		boolean bool = false;
		Calendar curCal = Calendar.getInstance();
		NoticeInfo noticeInfo = dataStore.getMonthNotice(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), TYPE_SCORE, imsi);
		if (noticeInfo != null) {
			long diffInterval = System.currentTimeMillis()-noticeInfo.getReceiveTime().getTime();
			if (diffInterval < maxDiffTime || maxDiffTime == 0) {
				JSONObject scoreObj = parser.parseScore(noticeInfo.getContent());
				if (scoreObj != null) {
					handleScore(scoreObj, noticeInfo.getReceiveTime());
					bool = true;
				}
			}
		}
		if (!bool) {
			sendSms(serviceNumber, serviceCodes.get(TYPE_SCORE)+"", TYPE_SCORE, null, retryDelay);
		}
	}

	@Override
	public boolean isMobileNumber(String phoneNumber) {
		return (phoneNumber != null && phoneNumber.length() == 11 && DownloadUtils.containsMatch(phoneNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"));
	}
	
	@Override
	public void startOptimize() {
		if (optimizeQueue.size() == 0) {
			for (int type : optimizeSteps) {
				optimizeQueue.put(type, type);
			}
			optimizing = true;
			runOptimizeStep(-1);
		}
		if (optimizeTimer != null) {
			optimizeTimer.cancel();
			// purge drops cancelled tasks from the timer's queue.
			timer.purge();
		}
		optimizeTimer = new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTimer, 10*60*1000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	@Override
	public List getDiffRecords() {
		List items = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH);
		NoticeInfo bizNotice = dataStore.getMonthNotice(year, month, TYPE_NET, imsi);
		if (bizNotice != null && bizNotice.getContent() != null) {
			JSONObject bizObj = parser.parseUsageAlt2(bizNotice.getContent());
			if (bizObj != null) {
				double netUse = bizObj.optDouble("netUse", -1);
				if (netUse > -1) {
					UsageStatistics usageStatistics = dataStore.getMonthlyTrafficSummary(imsi, year, month);
					if (usageStatistics != null) {
						long netQuota = usageStatistics.getReceivedBytes();
						netQuota += usageStatistics.getSentBytes();
						TaskRecord taskRecord = new TaskRecord();
						taskRecord.setType(1);
						// The cast applies to netUse before multiplying, so fractional megabytes
						// are dropped. For example, 12.7 becomes 12 * 1,048,576 bytes.
						taskRecord.setOperatorUsed((long)netUse*1024*1024);
						taskRecord.setLocalUsed(netQuota);
						taskRecord.setProvince(serviceType);
						taskRecord.setImsi(imsi);
						taskRecord.setUpdateTime(bizNotice.getReceiveTime());
						taskRecord.setState(0);
						items.add(taskRecord);
					}
				}
				int smsUse = bizObj.optInt("smsUse", -1);
				if (smsUse != -1) {
					int smsTotal = (int)dataStore.sumUsage(4, -1, 0, imsi);
					TaskRecord taskRecord = new TaskRecord();
					taskRecord.setType(2);
					taskRecord.setOperatorUsed(smsUse);
					taskRecord.setLocalUsed(smsTotal);
					taskRecord.setProvince(serviceType);
					taskRecord.setImsi(imsi);
					taskRecord.setUpdateTime(bizNotice.getReceiveTime());
					taskRecord.setState(0);
					items.add(taskRecord);
				}
				int callUse = bizObj.optInt("callUse", -1);
				if (callUse != -1) {
					long callTotal = dataStore.sumUsage(2, -1, 0, imsi);
					TaskRecord taskRecord = new TaskRecord();
					taskRecord.setType(3);
					taskRecord.setOperatorUsed(callUse);
					// The local call total is divided by 60 and compared with the operator's call
					// figure.
					taskRecord.setLocalUsed(callTotal/60);
					taskRecord.setProvince(serviceType);
					taskRecord.setImsi(imsi);
					taskRecord.setUpdateTime(bizNotice.getReceiveTime());
					taskRecord.setState(0);
					items.add(taskRecord);
				}
			}
		}
		return items;
	}

	@Override
	public List getOpenedBizNames() {
		List items = new ArrayList();
		Calendar curCal = Calendar.getInstance();
		NoticeInfo noticeInfo = dataStore.getMonthNotice(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), TYPE_BIZ, imsi);
		if (noticeInfo != null) {
			JSONObject bizObject = parser.parseValueAddedServices(noticeInfo.getContent());
			if (bizObject != null) {
				JSONArray bizArray = bizObject.optJSONArray("bizs");
				if (bizArray != null && bizArray.length() > 0) {
					try {
						for (int i=0;i<bizArray.length();i++) {
							JSONObject jsonObj = bizArray.getJSONObject(i);
							if (jsonObj != null) {
								String bizName = jsonObj.optString("name");
								if (!DownloadUtils.isEmpty(bizName)) {
									items.add(bizName.trim().replace("*", ""));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return items;
	}

	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == -1) {
			bizTaskKeys.remove(key);
			bizVerifyKeys.clear();
			pendingBizs.remove(item);
		} else if (type == TYPE_BIZ) {
			unsubscribeStartTimes.remove(key);
			unsubscribeBizs.remove(item);
		} else if (type == TYPE_UNSUBSCRIBE) {
			// The index was sent for the listed name, which has no '*'.
			for (Iterator iterator = unsubscribeBizs.iterator(); iterator.hasNext();) {
				ContactInfo contactInfo = (ContactInfo) iterator.next();
				if (key.equals(contactInfo.getTitle().replace("*", ""))) {
					unsubscribeConfirmTimes.remove(contactInfo.getTitle());
					iterator.remove();
				}
			}
		} else if (type == TYPE_PACKAGE) {
			packageStartTimes.remove(key);
			packageTasks.remove(item);
		} else if (type == TYPE_EXCHANGE) {
			exchangeStartTimes.remove(key);
			exchangePrefixes.remove(text);
			exchangeTasks.remove(item);
		}
	}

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

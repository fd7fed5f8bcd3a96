/*
 * Runs account queries and service orders for one province over SMS. Each query method first tries
 * a stored reply of the current month, parsed by BillParser5, and otherwise sends a command text
 * to serviceNumber. handleSms treats a type as pending while checkStartTimes holds a time for it.
 * It matches each incoming reply by its phrases against the pending types, then parses and saves
 * it, notifies resultListeners and clears the type. Orders, unsubscriptions, point exchanges and
 * package changes each keep a task list with timestamp maps and refuse a second request while one
 * is queued. Timer tasks and the checkPending methods expire stale ones, and startOptimize chains
 * four checks through optimizeQueue.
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
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GzTrafficSmsChecker extends BaseSmsChecker {

	/**
	 * Sender prefix that handleSms and getPendingChecks accept for query replies, and the number
	 * the query and order commands go to.
	 */
	private final String serviceNumber = "10086";
	private final String provinceKey = "gz";
	private final String provinceName = "贵州移动";
	/**
	 * Type codes key checkStartTimes, commandCodes, cachedResults and the notices saved in
	 * dataStore. notifyCallbacks folds typeBalance into typeMonthConsume and the three
	 * free-resource sub-types into typePackage before passing them up.
	 */
	public final int typeBasicInfo = 0;
	public final int typeBalance = 1;
	public final int typeMonthConsume = 2;
	public final int typeMonthlyBill = 3;
	public final int typePackage = 4;
	/**
	 * Sub-types of typePackage: one query of each is sent by queryFreeUsage, and their replies are
	 * merged in notifyPackageUsage.
	 */
	public final int typeNetPackage = 24;
	public final int typeColorPackage = 34;
	public final int typeSmsPackage = 44;
	public final int typeCallPackage = 54;
	public final int typeBizInUse = 5;
	public final int typeScore = 6;
	public final int typeUnsubscribe = 7;
	public final int typeExchange = 8;
	public final int typeBizTimeout = 9;
	public final int typeChangePackage = 10;

	/**
	 * Command text per query type, filled in initCollections; typePackage and typeNetPackage map
	 * to the same text.
	 */
	private SparseArray commandCodes;
	/**
	 * Start time per unsubscribe title, set by unsubscribeBiz; checkPendingUnsubscribe drops the
	 * task once this is over 11 minutes old, and handleBizItems moves the title to cancelTimes
	 * when the cancel command goes out.
	 */
	Map openTimes;
	/**
	 * Time the cancel command was sent, per title; checkPendingUnsubscribe expires the task after
	 * 6 minutes from here.
	 */
	Map cancelTimes;
	/**
	 * Start time per exchanged item name, expired by checkPendingExchange after 11 minutes.
	 */
	Map exchangeTimes;
	/**
	 * Sender numbers of running exchanges; isFreeSender matches incoming numbers by prefix against
	 * these keys, which lets exchange replies into handleSms.
	 */
	Map exchangeSenderKeys;
	/**
	 * Groups of ApiResponse months awaiting bills; handleSms fills the group at index 0 one month
	 * per reply, and buildBillSummary deletes a group by its year-month-size key.
	 */
	private SparseArray pendingBillGroups;
	/**
	 * Per type, a string of date digits, "#x", a millisecond time, "#x" and the reply body,
	 * written by the system-busy branch of handleSms and replayed by isRecentlyChecked.
	 */
	private SparseArray cachedResults;
	Map packageChangeTimes;
	/**
	 * The balance reply and the current-month bill reply arrive as separate messages; each half is
	 * held here until both are parsed, then notifyBillItems sends them together.
	 */
	private JSONObject balanceJson;
	private JSONObject monthBillJson;
	/**
	 * One slot per free-resource sub-type; queryFreeUsage seeds each with emptyJson and handleSms
	 * replaces it with the parsed reply, notifying once no slot still holds the placeholder.
	 */
	SparseArray pendingFreeResources;
	/**
	 * Keys are the optimisation types still to run; SparseIntArray keeps keys sorted, so keyAt(0)
	 * is the lowest.
	 */
	SparseIntArray optimizeQueue;
	/**
	 * The single pending CheckTimeoutTask4; startOptimize cancels any previous one before
	 * scheduling a new one.
	 */
	private TimerTask cleanupTask;

	/**
	 * Order key (url, description and title joined by "_") mapped to the order's creation time;
	 * the same time is the key of its timeout task in pendingMap.
	 */
	Map bizExitTimes;
	/**
	 * Sender prefixes whose messages count as order replies; isTrackedSender matches against the
	 * keys, and finishBizTask clears the whole map.
	 */
	Map bizSenderKeys;
	/**
	 * Command text for a past month's bill, keyed by how many months back it is (1 to 5), chosen
	 * in queryMonthBill from monthsSince.
	 */
	private SparseArray commandPrefixes;

	List unsubscribeTasks = null, bizTasks = null, exchangeTasks;
	List packageChangeQueue;

	/**
	 * Set when each half of the bill reply is parsed in the same round; both must be true before
	 * typeBalance is cleared and the optimisation step advances.
	 */
	private boolean balanceQueried = false;
	private boolean monthBillQueried = false;
	/**
	 * Recomputed on every handleSms call as the last day of the current month; a bill reply
	 * containing it is the current month's, one without it is a past month's.
	 */
	private String monthEndDateText = "";
	/**
	 * Placeholder compared by identity with != in handleSms, so only this instance counts as "not
	 * yet received"; an equal but different empty object would count as a reply.
	 */
	private final JSONObject emptyJson = new JSONObject();

	/**
	 * True between startOptimize and the step that finds optimizeQueue empty; while set, each
	 * handled reply advances runOptimizeStep.
	 */
	boolean optimizing;
	/**
	 * Seeded into optimizeQueue by startOptimize; the steps run in key order 0, 2, 4, 5,
	 * regardless of array order.
	 */
	private int[] optimizeTypes = new int[] { 0, 2, 4, 5 };

	// Parser
	private BillParser5 parser = new BillParser5();

	/**
	 * initCollections must run here because every handler dereferences the lists and maps it
	 * creates.
	 */
	public GzTrafficSmsChecker(Context context) {
		super(context);
		initCollections();
	}

	/**
	 * Ends the running order: cancels its timeout, drops its key and all sender prefixes, records
	 * the status code against the stored record, and tells listeners. The key is rebuilt in the
	 * same url_description_title form that subscribeBiz stored, so a differing field leaves the
	 * timeout in place. A ReportStatusThread starts only when the order has a stored record (rank
	 * above 0) and a positive duration. A null contact does nothing.
	 */
	@SuppressWarnings("unchecked")
	void finishBizTask(ContactInfo contact, String title, String content, int code, boolean isSuccess, int sequence) {
		if (contact != null) {
			String key = contact.getUrl() + "_" + contact.getDescription() + "_" + contact.getTitle();
			Log.d("CheckSmsGxImpl", "removeTaskAndBizMap,key=" + key);
			// This must run before bizExitTimes.remove, because cancelBizTask looks up the
			// creation time under the same key.
			cancelBizTask(key, sequence);
			bizExitTimes.remove(key);
			// Clearing every prefix is consistent with subscribeBiz accepting only one order at a
			// time.
			bizSenderKeys.clear();
			if (contact.getRank() > 0) {
				dataStore.updateBusinessStatus(contact.getRank(), code);
				if (contact.getDuration() > 0)
					new ReportStatusThread(this, contact, code).start();
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onOrderResult(contact, title, content, isSuccess);
			}
		}
	}

	/**
	 * The value in bizExitTimes is the creation time that subscribeBiz also used as the pendingMap
	 * key, so this finds and cancels that order's BusinessTimeoutTask2 and marks the task record
	 * with status 9. With no entry for the key nothing happens.
	 */
	private void cancelBizTask(String key, int sequence) {
		Long expiresAt = (Long) bizExitTimes.get(key);
		if (expiresAt != null) {
			Log.d("CheckSmsGxImpl", "removeBizTask,key=" + key + ",exitTime=" + expiresAt);
			TimerTask task = (TimerTask) pendingMap.get(expiresAt);
			if (task != null) task.cancel();
			dataStore.updateTaskStatus(expiresAt, 9, sequence);
		}
	}

	/**
	 * Turns a parsed biz-in-use reply into ResultHolder items and, when a live reply arrives while
	 * an unsubscribe is queued, sends the cancel command for the matching entry. The reply's
	 * "index" of a matching biz becomes the command text. When the reply has no "bizs" array, both
	 * unsubscribe timestamp maps are emptied. Then the list is compared with the stored reply and
	 * the listeners get totals, items and both difference lists.
	 */
	@SuppressWarnings("unchecked")
	private void handleBizItems(String smsNumber, JSONObject modules, Date createdAt) {
		List<ResultHolder> bizs = new ArrayList<ResultHolder>();
		int total = modules.optInt("total");
		int free = modules.optInt("free");
		JSONArray resources = modules.optJSONArray("bizs");
		if (resources != null) {
			int i = 0, j;
			String bizName;
			for (; i < resources.length(); i++) {
				try {
					JSONObject bizInfo = resources.getJSONObject(i);
					ResultHolder item2 = new ResultHolder();
					int id = bizInfo.optInt("index", 0);
					item2.setName(bizInfo.optString("name"));
					item2.setValue(bizInfo.optInt("value", 0));
					bizs.add(item2);

					// smsNumber is null when queryBizList replays a stored notice, so a cached
					// reply never sends a cancel command; an index of 0 or a missing index also
					// sends nothing.
					if (smsNumber != null && unsubscribeTasks.size() > 0 && id > 0) {
						for (j = 0; j < unsubscribeTasks.size(); j++) {
							ContactInfo item1 = (ContactInfo) unsubscribeTasks.get(j);
							if (item1 != null) {
								bizName = item1.getTitle().replace("*", "");
								// Stars are stripped from both names before comparing, and the
								// stripped name also replaces the item's own name, so listeners
								// see it without stars whenever a queued unsubscribe exists.
								if (item2.getName() != null) item2.setName(item2.getName().replace("*", ""));
								if (bizName.equals(item2.getName())) {
									openTimes.remove(item1.getTitle());
									cancelTimes.put(item1.getTitle(), System.currentTimeMillis());
									item1.setRank(dataStore.insertBusinessRecord(deviceId, imsi, item1.getTitle(), item1.getLevel(), 2, -1, -1, -1));
									// The command goes back to the number the list came from. For
									// example, a queued title listed at index 3 sends "3" with a
									// 5-minute UnsubscribeTimeout of type 7, after a record with
									// status 2 has been stored as the task's rank.
									sendSmsWithTask(smsNumber, Integer.toString(id), 7, null, new UnsubscribeTimeout(this, 7, bizName), 300000);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A reply without a biz array leaves nothing to match, so the pending unsubscribe
			// timers are reset.
			if (!openTimes.isEmpty()) openTimes.clear();
			if (!cancelTimes.isEmpty()) cancelTimes.clear();
		}

		// 标记存在差异的项目
		List<Map> smsBizList = new ArrayList<Map>();
		List<Map> appBizList = new ArrayList<Map>();

		// 比较业务列表的变化
		collectBizDifferences(bizs, smsBizList, appBizList);

		// 更新UI
		for (ResultListener callback : resultListeners)
			callback.onCallUsageUpdated(total, free, bizs, createdAt, smsBizList, appBizList);
	}

	/**
	 * Averages a set of past-month bills for the tariff view. Each group that has a bill gives a
	 * list: the "月总消费" total first, then its items. Values are summed by name in averageMap and
	 * then divided by the number of distinct year-month keys. For example, two months with totals
	 * 50.5 and 60.0 give an average of 55.25. Groups without a bill are skipped, and nothing
	 * happens unless there are groups and listeners.
	 */
	@SuppressWarnings("unchecked")
	private void buildBillSummary(List billGroups, Date createdAt) {
		if (billGroups != null && billGroups.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			List<ResultHolder> averages = new ArrayList<ResultHolder>();
			Map<String, ResultHolder> averageMap = new HashMap<String, ResultHolder>();
			SparseArray monthlyItems = new SparseArray();
			for (ApiResponse billGroup : (List<ApiResponse>) billGroups) {
				JSONObject bill = billGroup.getBill();
				if (bill != null) {
					List<ResultHolder> items = new ArrayList<ResultHolder>();
					ResultHolder totalItem = new ResultHolder();
					totalItem.setName("月总消费");
					totalItem.setValue(bill.optDouble("total"));
					items.add(totalItem);
					// averageMap and averages hold the same ResultHolder objects, so adding to the
					// map entry also updates the list that is sent to listeners.
					ResultHolder sum = averageMap.get(totalItem.getName());
					if (sum == null) {
						sum = new ResultHolder();
						sum.setName(totalItem.getName());
						sum.setValue(totalItem.getValue());
						averages.add(sum);
						averageMap.put(totalItem.getName(), sum);
					} else {
						sum.setValue((Double) sum.getValue() + (Double) totalItem.getValue());
					}
					JSONArray structures = bill.optJSONArray("items");
					if (structures != null && structures.length() > 0) {
						for (int i = 0; i < structures.length(); i++) {
							try {
								JSONObject item = structures.getJSONObject(i);
								ResultHolder item2 = new ResultHolder();
								item2.setName(item.optString("name"));
								item2.setValue(item.optDouble("value", 0d));
								items.add(item2);
								ResultHolder itemSum = averageMap.get(item2.getName());
								if (itemSum == null) {
									itemSum = new ResultHolder();
									itemSum.setName(item2.getName());
									itemSum.setValue(item2.getValue());
									averages.add(itemSum);
									averageMap.put(item2.getName(), itemSum);
								} else {
									itemSum.setValue((Double) itemSum.getValue() + (Double) item2.getValue());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The key is the year digits followed by the unpadded month digits, so months
					// of the same year and month overwrite each other here.
					StringBuilder buffer = new StringBuilder();
					buffer.append(billGroup.getYear()).append(billGroup.getMonth());
					monthlyItems.put(DownloadUtils.toInt(buffer.toString()), items);
				}
			}
			// Sums become averages rounded to two decimals through the text form, such as 110.5
			// over 2 months giving "55.25" and then 55.25.
			DecimalFormat format = new DecimalFormat("0.00");
			for (ResultHolder average : averages) {
				if (average.getValue() != null) {
					average.setValue(DownloadUtils.toDouble(format.format((Double) average.getValue() / monthlyItems.size())));
				}
			}
			// The group key is the first group's year, month and group count concatenated; with
			// month 4 and three groups the digits "43" follow the year, matching the key under
			// which the group was pending.
			ApiResponse first = (ApiResponse) billGroups.get(0);
			StringBuilder buffer = new StringBuilder();
			buffer.append(first.getYear()).append(first.getMonth()).append(billGroups.size());
			int groupKey = Integer.parseInt(buffer.toString());
			pendingBillGroups.delete(groupKey);
			for (ResultListener callback : resultListeners)
				callback.onTariffUpdated(first.getYear(), first.getMonth(), billGroups.size(), averages, monthlyItems, createdAt);
		}
	}

	/**
	 * The new list is compared with the stored biz-in-use reply of the current month. New names
	 * are flagged and added to appBizList with their new value. Names present only in the
	 * stored reply go to smsBizList with their stored value.
	 */
	private void collectBizDifferences(List<ResultHolder> bizs, List<Map> smsBizList, List<Map> appBizList) {
		Calendar cal = Calendar.getInstance();
		NoticeInfo item = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 5, imsi);
		// Type 5 is the biz-in-use reply of this calendar month. With no stored reply, or one that
		// fails to parse, both lists stay empty and no item is flagged.
		if (item != null) {
			JSONObject module = parser.parseValueAddedServices(item.getContent());
			if (module != null) {
				Map<String, String> prevBizList = new HashMap<String, String>();
				JSONArray resources = module.optJSONArray("bizs");
				if (resources != null && resources.length() > 0) {
					for (int i = 0; i < resources.length(); i++) {
						try {
							JSONObject bizInfo = resources.getJSONObject(i);
							prevBizList.put(bizInfo.optString("name"), bizInfo.optString("value"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
				Map<String, String> currBizList = new HashMap<String, String>();
				if (bizs != null && bizs.size() > 0) {
					String bizTypeName;
					for (ResultHolder bi : bizs) {
						bizTypeName = bi.getName();
						if (bizTypeName != null) {
							currBizList.put(bizTypeName, "" + bi.getValue());
							if (prevBizList.get(bizTypeName) == null) {
								bi.setFlag(true); // 标记项目当前是新增的
								Map<String, String> appItem = new HashMap<String, String>();
								appItem.put(bizTypeName, currBizList.get(bizTypeName));
								appBizList.add(appItem);
							}
						}
					}
				}
				for (String bizKey : prevBizList.keySet()) {
					if (currBizList.get(bizKey) == null) {
						Map<String, String> smsItem = new HashMap<String, String>();
						smsItem.put(bizKey, prevBizList.get(bizKey));
						smsBizList.add(smsItem);
					}
				}
			}
		}
	}

	/**
	 * Forwards the three tariff fields with the province name; missing fields arrive as empty
	 * strings through optString.
	 */
	private void notifyTariffInfo(JSONObject tariff, Date createdAt) {
		if (tariff != null && resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener callback : resultListeners)
				callback.onBizUpdated(provinceName, tariff.optString("baseName"), tariff.optString("tariffName"), tariff.optString("tariffInfo"), createdAt);
		}
	}

	/**
	 * Sends the balance items with the balance, and the bill items with the month total, as two
	 * separate listener calls. Both objects must be present. Item values are passed as strings. A
	 * missing "total" reaches onNetUsageUpdated as 0, but onAccountUpdated gets the NaN that
	 * optDouble returns without a default.
	 */
	@SuppressWarnings("unchecked")
	private void notifyBillItems(JSONObject balance, JSONObject bill, Date createdAt) {
		if (balance != null && bill != null && resultListeners != null && resultListeners.size() > 0) {
			JSONObject item;
			ResultHolder item2;
			JSONArray structures = balance.optJSONArray("items");
			int i = 0;
			List<ResultHolder> balances = new ArrayList<ResultHolder>();
			if (structures != null && structures.length() > 0) {
				for (; i < structures.length(); i++) {
					try {
						item = structures.getJSONObject(i);
						item2 = new ResultHolder();
						item2.setName(item.optString("name"));
						item2.setValue(item.optString("value"));
						balances.add(item2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			i = 0;
			List<ResultHolder> monthlyBills = new ArrayList<ResultHolder>();
			structures = bill.optJSONArray("items");
			if (structures != null && structures.length() > 0) {
				for (; i < structures.length(); i++) {
					try {
						item = structures.getJSONObject(i);
						item2 = new ResultHolder();
						item2.setName(item.optString("name"));
						item2.setValue(item.optString("value"));
						monthlyBills.add(item2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener callback : resultListeners) {
				callback.onNetUsageUpdated(bill.optDouble("total", 0d), balance.optDouble("balance", 0d), balances, createdAt);
				callback.onAccountUpdated(bill.optDouble("total"), monthlyBills, createdAt);
			}
		}
	}

	/**
	 * Merges the free-resource replies into a map keyed "net", "call" and "sms" for
	 * onIntegralUpdated. Data is included when its used or remaining amount is above zero. Calls
	 * and SMS are included only with a positive total. MMS amounts are added into the SMS entry.
	 * An empty map is still sent when every reply is null or empty.
	 */
	@SuppressWarnings("unchecked")
	private void notifyPackageUsage(JSONObject internet, JSONObject sms, JSONObject mms, JSONObject call, Date createdAt) {
		int i, total, use2, average2, total2;
		StatisticsItem item, item1;
		JSONArray resources;
		List<StatisticsItem> subItems;

		if (resultListeners != null && resultListeners.size() > 0) {
			Map<String, StatisticsItem> items = new HashMap<String, StatisticsItem>();
			double netAmount = 0d;
			// The data entry gets used and remaining but no total; only its sub-items carry totals
			// and an "attr" tag.
			if (internet != null) {
				netAmount = internet.optDouble("netUse");
				double remain = internet.optDouble("netLave");
				if (netAmount > 0d || remain > 0d) {
					item = new StatisticsItem();
					item.setName("数据流量");
					item.setUsed(netAmount);
					item.setRemaining(remain);
					resources = internet.optJSONArray("netList");
					if (resources != null && resources.length() > 0) {
						subItems = new ArrayList<StatisticsItem>();
						for (int k = 0; k < resources.length(); k++) {
							try {
								item1 = new StatisticsItem();
								item1.setName(resources.getJSONObject(k).optString("name"));
								item1.setTotal(resources.getJSONObject(k).optDouble("netTotal"));
								item1.setUsed(resources.getJSONObject(k).optDouble("netUse"));
								item1.setRemaining(resources.getJSONObject(k).optDouble("netLave"));
								item1.setAttribute(resources.getJSONObject(k).optString("attr"));
								subItems.add(item1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						item.setItems(subItems);
					}
					items.put("net", item);
				}
			}
			if (call != null) {
				total = call.optInt("callTotal");
				if (total > 0) {
					item = new StatisticsItem();
					item.setName("总通话时长");
					item.setTotal(total);
					item.setUsed(call.optInt("callUse"));
					item.setRemaining(call.optInt("callLave"));
					resources = call.optJSONArray("callList");
					if (resources != null && resources.length() > 0) {
						subItems = new ArrayList<StatisticsItem>();
						for (int k = 0; k < resources.length(); k++) {
							try {
								item1 = new StatisticsItem();
								item1.setName(resources.getJSONObject(k).optString("name"));
								item1.setTotal(resources.getJSONObject(k).optInt("callTotal"));
								item1.setUsed(resources.getJSONObject(k).optInt("callUse"));
								item1.setRemaining(resources.getJSONObject(k).optInt("callLave"));
								subItems.add(item1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						item.setItems(subItems);
					}
					items.put("call", item);
				}
			}
			if (sms != null) {
				total = sms.optInt("smsTotal");
				if (total > 0) {
					item = new StatisticsItem();
					item.setName("免费短信条数");
					item.setTotal(total);
					item.setUsed(sms.optInt("smsUse"));
					item.setRemaining(sms.optInt("smsLave"));
					resources = sms.optJSONArray("smsList");
					if (resources != null && resources.length() > 0) {
						subItems = new ArrayList<StatisticsItem>();
						for (int k = 0; k < resources.length(); k++) {
							try {
								item1 = new StatisticsItem();
								item1.setName(resources.getJSONObject(k).optString("name"));
								item1.setTotal(resources.getJSONObject(k).optInt("smsTotal"));
								item1.setUsed(resources.getJSONObject(k).optInt("smsUse"));
								item1.setRemaining(resources.getJSONObject(k).optInt("smsLave"));
								subItems.add(item1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						item.setItems(subItems);
					}
					items.put("sms", item);
				}
			}
			// MMS counts are added to any SMS entry already built. For example, SMS 100 total and
			// 20 used plus MMS 50 total and 5 used gives one entry of 150 total and 25 used, with
			// the MMS sub-items appended to the SMS list.
			if (mms != null) {
				total = mms.optInt("smsTotal");
				if (total > 0) {
					item = items.get("sms");
					if (item == null) item = new StatisticsItem();
					// A fresh item has null counts, which are read as 0 so the MMS figures stand
					// alone.
					total2 = item.getTotal() == null ? 0 : item.getTotal().intValue();
					use2 = item.getUsed() == null ? 0 : item.getUsed().intValue();
					average2 = item.getRemaining() == null ? 0 : item.getRemaining().intValue();
					item.setName("免费短信条数");
					item.setTotal(total2 + total);
					item.setUsed(mms.optInt("smsUse") + use2);
					item.setRemaining(mms.optInt("smsLave") + average2);
					resources = mms.optJSONArray("smsList");
					if (resources != null && resources.length() > 0) {
						i = 0;
						subItems = (List<StatisticsItem>) item.getItems();
						if (subItems == null) subItems = new ArrayList<StatisticsItem>();
						for (; i < resources.length(); i++) {
							try {
								item1 = new StatisticsItem();
								item1.setName(resources.getJSONObject(i).optString("name"));
								item1.setTotal(resources.getJSONObject(i).optInt("smsTotal"));
								item1.setUsed(resources.getJSONObject(i).optInt("smsUse"));
								item1.setRemaining(resources.getJSONObject(i).optInt("smsLave"));
								subItems.add(item1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						item.setItems(subItems);
					}
					items.put("sms", item);
				}
			}
			for (ResultListener callback : resultListeners) {
				callback.onIntegralUpdated(items, createdAt);
			}
		}
	}

	/**
	 * Matches a reply against the first queued package change only. A duplicate or success phrase
	 * finishes it with status 1 or 0. A confirmation prompt is answered with the requested code
	 * and gets a new 5-minute ChangePackageTimeout. Error phrases finish it with status 3. Each
	 * finishing branch removes the task, its timestamp and the pending type. Returns false when no
	 * phrase matched, leaving the item queued.
	 */
	private boolean handlePackageReply(String smsNumber, String smsBody, long checkTime, int code) {
		boolean found = false;
		if (packageChangeQueue != null && packageChangeQueue.size() > 0) {
			Iterator<RecordInfo> i = packageChangeQueue.iterator();
			if (i.hasNext()) {
				RecordInfo item = i.next();
				if (smsBody.indexOf("重复开通") != -1 || smsBody.indexOf("重复订购") != -1) {
					found = true;
					i.remove();
					checkStartTimes.delete(typeChangePackage);
					packageChangeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) dataStore.updatePackageChangeStatus(item.getRecordId(), 1);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsSent("办理结果", smsBody, true);
					}
					removeTask(checkTime, code);
				} else if (smsBody.indexOf("确认品转") != -1) {
					found = true;
					String moveConfirmCode = null;
					if (smsBody.indexOf("回复“1”") != -1)
						moveConfirmCode = "1";
					else if (smsBody.indexOf("回复“是”") != -1)
						moveConfirmCode = "是";
					checkStartTimes.delete(typeChangePackage);
					removeTask(checkTime, code);
					// The item stays queued so the next reply from the same flow is matched
					// against it again.
					if (moveConfirmCode != null) {
						sendSmsWithTask(smsNumber, moveConfirmCode, typeChangePackage, null, new ChangePackageTimeout(this, typeChangePackage, item), 300000);
					} else {
						i.remove();
						packageChangeTimes.remove(item.getTitle());
						if (item.getRecordId() > 0) dataStore.updatePackageChangeStatus(item.getRecordId(), 3);
						if (resultListeners != null && resultListeners.size() > 0) {
							for (ResultListener callback : resultListeners)
								callback.onSmsSent("办理结果", smsBody, false);
						}
					}
				} else if (smsBody.indexOf("品牌转换已办理成功") != -1) {
					found = true;
					i.remove();
					checkStartTimes.delete(typeChangePackage);
					packageChangeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) dataStore.updatePackageChangeStatus(item.getRecordId(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsSent("办理结果", smsBody, true);
					}
					removeTask(checkTime, code);
				} else if (smsBody.indexOf("传入的增值策划列表不能为空！") != -1) {
					found = true;
					i.remove();
					checkStartTimes.delete(typeChangePackage);
					packageChangeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) dataStore.updatePackageChangeStatus(item.getRecordId(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsSent("办理结果", smsBody, true);
					}
					removeTask(checkTime, code);
				} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
					found = true;
					i.remove();
					checkStartTimes.delete(typeChangePackage);
					packageChangeTimes.remove(item.getTitle());
					if (item.getRecordId() > 0) dataStore.updatePackageChangeStatus(item.getRecordId(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsSent("办理结果", smsBody, false);
					}
					removeTask(checkTime, code);
				}
			}
		}
		return found;
	}

	/**
	 * Builds the month's item list with the total first. If the parsed bill carries a non-empty
	 * "errmsg", listeners get onBalanceUpdated with code 3 and that message instead of the items.
	 * The year and month come from the parser's "year_int" and "month_int" fields.
	 */
	private void notifyMonthlyBill(JSONObject bill, Date createdAt) {
		if (bill != null && resultListeners != null && resultListeners.size() > 0) {
			JSONObject item;
			ResultHolder item2;
			List<ResultHolder> bills = new ArrayList<ResultHolder>();
			item2 = new ResultHolder();
			item2.setName("月总消费");
			item2.setValue(bill.optDouble("total"));
			bills.add(item2);
			JSONArray structures = bill.optJSONArray("items");
			if (structures != null && structures.length() > 0) {
				for (int i = 0; i < structures.length(); i++) {
					try {
						item = structures.getJSONObject(i);
						item2 = new ResultHolder();
						item2.setName(item.optString("name"));
						item2.setValue(item.optString("value"));
						bills.add(item2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener callback : resultListeners) {
				String err = bill.optString("errmsg");
				if (err == null || err.length() == 0)
					callback.onCallDetailsUpdated(bill.optInt("year_int"), bill.optInt("month_int"), bills, createdAt);
				else callback.onBalanceUpdated(3, bill.optString("errmsg"));
			}
		}
	}

	/**
	 * Treats keywords as a comma-separated list, accepting full-width commas, and returns true
	 * when any non-empty piece occurs in the body. For example, "成功订购，已生效" becomes two keywords,
	 * and either one matching is enough. A null list returns false.
	 */
	private boolean containsAnyKeyword(String smsBody, String keywords) {
		if (keywords != null) {
			keywords = keywords.replace("，", ",");
			String[] keywordList = keywords.split(",");
			String keyword;
			for (int j = 0; j < keywordList.length; j++) {
				keyword = keywordList[j];
				if (keyword.length() > 0 && smsBody.indexOf(keyword) != -1) return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized because subscribeBiz, which fills bizTasks, is too. Only the first task is
	 * examined, as the loop always ends after one pass. Phrases are tested in order: already
	 * ordered (code 1), confirmation prompt, success (code 0), failure or busy (code 3), then the
	 * task's own region keywords as a success test. Returns true when any branch matched.
	 */
	synchronized private boolean handleBizReply(String smsNumber, String smsBody, int code) {
		boolean found = false;
		SmsManager manager;
		if (bizTasks != null && bizTasks.size() > 0) {
			ContactInfo item = null;
			for (Iterator<ContactInfo> i = bizTasks.iterator(); i.hasNext();) {
				item = i.next();
				if (smsBody.indexOf("无需重复订购") != -1 || smsBody.indexOf("无需重复办理") != -1 || (smsBody.indexOf("你已办理了") != -1 && smsBody.indexOf("如需变更") != -1)) {
					found = true;
					i.remove();
					finishBizTask(item, "办理结果", smsBody, 1, false, code);
				} else if (smsBody.indexOf("确认开通") != -1 || smsBody.indexOf("确认办理") != -1) {
					found = true;
					String confirmCode = null;
					if (smsBody.indexOf("回复指令“1”") != -1 || smsBody.indexOf("回复“1”") != -1 || smsBody.indexOf("回复”1“") != -1) {
						confirmCode = "1";
					} else if (smsBody.indexOf("回复指令“是”") != -1 || smsBody.indexOf("回复“是”") != -1 || smsBody.indexOf("回复”是“") != -1) {
						confirmCode = "是";
					}
					// The confirmation is sent straight through SmsManager with no new timeout,
					// and the task stays queued for the final reply; a prompt naming no known code
					// closes the order with code 3.
					if (confirmCode != null) {
						manager = SmsManager.getDefault();
						manager.sendTextMessage(smsNumber, null, confirmCode, null, null);
					} else {
						i.remove();
						finishBizTask(item, "办理结果", smsBody, 3, false, code);
					}
					Log.d("CheckSmsGxImpl", "业务办理确认回复： send cmd=" + confirmCode + ",sender=" + smsNumber);
				} else if (smsBody.indexOf("您办理的订购") != -1 && smsBody.indexOf("已受理成功") != -1 || smsBody.indexOf("你已成功开通") != -1 || (smsBody.indexOf("已成功办理") != -1 && smsBody.indexOf("当天生效") != -1) || (smsBody.indexOf("已成功订购") != -1 && smsBody.indexOf("立即生效") != -1)) {
					found = true;
					i.remove();
					finishBizTask(item, "办理结果", smsBody, 0, true, code);
					// A successful order whose title names a booster pack also starts
					// TopUpThread.
					if (item.getTitle() != null && item.getTitle().indexOf("加油包") != -1) {
						new TopUpThread(this).start();
					}
				} else if (smsBody.indexOf("办理失败") != -1 || smsBody.indexOf("订购失败") != -1) {
					found = true;
					i.remove();
					finishBizTask(item, "办理结果", smsBody, 3, false, code);
				} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
					found = true;
					i.remove();
					finishBizTask(item, "办理结果", smsBody, 3, false, code);
				} else {
					// getRegion holds the success phrases configured for this order, such as the
					// one set in getFlowSuggestions; a match counts as success with code 0.
					if (containsAnyKeyword(smsBody, item.getRegion())) {
						found = true;
						i.remove();
						finishBizTask(item, "办理结果", smsBody, 0, true, code);
					}
				}
				break;
			}
		}
		return found;
	}

	/**
	 * Handles the reply for the first queued exchange only. Failure phrases close it with status 1
	 * and tell listeners it failed. An accepted phrase closes it with status 1 and success. A
	 * success phrase closes it with status 0. A confirmation prompt is answered with "是" and a new
	 * 5-minute ExchangeGiftItemTimeout, keeping the item. Returns false when nothing matched.
	 */
	private boolean handleExchangeReply(String smsNumber, String smsBody, long checkTime, int code) {
		boolean isHandled = false;
		if (exchangeTasks.size() > 0) {
			PagedItem item = null;
			for (Iterator<PagedItem> i = exchangeTasks.iterator(); i.hasNext();) {
				item = i.next();
				if (smsBody.indexOf("兑换不成功") != -1 || smsBody.indexOf("兑换编码对应的礼品已经下线") != -1 || (smsBody.indexOf("所需的基础功能") != -1 && smsBody.indexOf("导致您无法兑换") != -1) || (smsBody.indexOf("您兑换的") != -1 && smsBody.indexOf("月末不接受兑换") != -1) || (smsBody.indexOf("您本月已兑换") != -1 && smsBody.indexOf("下月再进行兑换") != -1)) {
					exchangeTimes.remove(item.getName());
					exchangeSenderKeys.remove(item.getSmsNumber());
					isHandled = true;
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsConfirmed("兑换结果", smsBody, false);
					}
					i.remove();
					checkStartTimes.delete(typeExchange);
					if (item.getRecordId() > 0) dataStore.updateExchangeStatus(item.getRecordId(), 1);
					removeTask(checkTime, code);
				} else if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
					isHandled = true;
					checkStartTimes.delete(typeExchange);
					removeTask(checkTime, code);
					sendSmsWithTask(smsNumber, "是", typeExchange, null, new ExchangeGiftItemTimeout(this, typeExchange, item), 300000);
				} else if (smsBody.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(item.getName());
					exchangeSenderKeys.remove(item.getSmsNumber());
					isHandled = true;
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsConfirmed("兑换结果", smsBody, true);
					}
					i.remove();
					checkStartTimes.delete(typeExchange);
					if (item.getRecordId() > 0) dataStore.updateExchangeStatus(item.getRecordId(), 1);
					removeTask(checkTime, code);
				} else if (smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("您已成功通过短信兑换") != -1) {
					exchangeTimes.remove(item.getName());
					exchangeSenderKeys.remove(item.getSmsNumber());
					isHandled = true;
					i.remove();
					checkStartTimes.delete(typeExchange);
					if (item.getRecordId() > 0) dataStore.updateExchangeStatus(item.getRecordId(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onSmsConfirmed("兑换结果", smsBody, true);
					}
					removeTask(checkTime, code);
				}
				break;
			}
		}
		return isHandled;
	}

	/**
	 * The point value is "score", or 0 when missing.
	 */
	private void notifyScore(JSONObject score, Date createdAt) {
		int point = score.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener callback : resultListeners)
				callback.onMessageCountUpdated(point);
		}
	}

	/**
	 * Replies count only from numbers starting with serviceNumber or "10658". Each queued task is
	 * tested against the same body. A success phrase closes it with status 0. A confirmation
	 * prompt is answered with "1" or "是" and keeps it. A prompt without a code removes it without
	 * a status change. A failure phrase closes it with status 3 and a false result.
	 */
	private boolean handleUnsubscribeReply(String smsNumber, String smsBody, long checkTime, int code) {
		boolean processed = false;
		if (unsubscribeTasks.size() > 0 && smsBody != null && (smsNumber.startsWith(serviceNumber) || smsNumber.startsWith("10658"))) {
			String moveConfirmCode;
			ContactInfo item;
			for (Iterator<ContactInfo> j = unsubscribeTasks.iterator(); j.hasNext();) {
				item = j.next();
				// 第一条提示信息："取消提醒...成功取消","您办理的退订...已受理成功",
				// "您已取消..."
				if (smsBody.indexOf("取消提醒") != -1 && smsBody.indexOf("成功取消") != -1 || (smsBody.indexOf("您办理的退订") != -1 && smsBody.indexOf("已受理成功") != -1) || (smsBody.indexOf("您已取消") != -1 && smsBody.indexOf("下月生效") != -1) || (smsBody.indexOf("您已成功取消") != -1 && smsBody.indexOf("不再收取费用") != -1)) {
					j.remove();
					checkStartTimes.delete(typeUnsubscribe);
					cancelTimes.remove(item.getTitle());
					if (item.getRank() > 0) dataStore.updateBusinessStatus(item.getRank(), 0);
					processed = true;
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onCancelResult(item, "退订结果", smsBody, true);
					}
					removeTask(checkTime, code);
				}
				// This test runs after the success test as its own if, so a body is checked for a
				// prompt even when it was already accepted above.
				if (smsBody.indexOf("即将取消") != -1 && smsBody.indexOf("确认取消") != -1) {
					moveConfirmCode = null;
					if (smsBody.indexOf("回复指令“1”") != -1) {
						moveConfirmCode = "1";
					} else if (smsBody.indexOf("回复指令“是”") != -1) {
						moveConfirmCode = "是";
					}
					if (moveConfirmCode != null) {
						SmsManager manager = SmsManager.getDefault();
						manager.sendTextMessage(smsNumber, null, moveConfirmCode, null, null);
					} else {
						j.remove();
						removeTask(checkTime, code);
					}
					Log.d("CheckSmsGxImpl", "业务退订确认回复： send cmd=" + moveConfirmCode + ",sender=" + smsNumber);
				} else if (smsBody.indexOf("您要退订的") != -1 && smsBody.indexOf("退订失败") != -1) {
					j.remove();
					checkStartTimes.delete(typeUnsubscribe);
					cancelTimes.remove(item.getTitle());
					if (item.getRank() > 0) dataStore.updateBusinessStatus(item.getRank(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						for (ResultListener callback : resultListeners)
							callback.onCancelResult(item, "退订失败", smsBody, false);
					}
					removeTask(checkTime, code);
					processed = true;
				}
			}
		}
		return processed;
	}

	/**
	 * This drives the optimisation queue one step at a time. Each completed reply removes its type
	 * and starts the check for the lowest remaining key. With type -1 nothing is removed, which is
	 * how startOptimize starts the first step.
	 */
	private void runOptimizeStep(int type) {
		// The steps are advanced from several places: queryBaseInfo when a fresh stored reply
		// exists, and handleSms after the basic, bill, biz-in-use and merged free-resource
		// replies. Each query uses a 20-second maxAge and a 5-minute reset, so stored replies
		// older than 20 seconds are queried again.
		if (optimizing) {
			if (type != -1) optimizeQueue.delete(type);
			if (optimizeQueue.size() > 0) {
				// A type with no case here (the switch covers four) would start nothing and stall
				// the queue until the next call.
				switch (optimizeQueue.keyAt(0)) {
				case typeBasicInfo:
					queryBaseInfo(20000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener observer : syncListeners)
							observer.onMessage("检查基础信息");
					}
					break;
				case typeMonthConsume:
					queryBill(20000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener observer : syncListeners)
							observer.onMessage("检查本月消费");
					}
					break;
				case typePackage:
					queryFreeUsage(20000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener observer : syncListeners)
							observer.onMessage("检查套餐余量");
					}
					break;
				case typeBizInUse:
					queryBizList(20000, 5 * 60 * 1000);
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener observer : syncListeners)
							observer.onMessage("检查在用业务");
					}
					break;
				}
			} else {
				// With the queue empty, listeners are told the checks are done, then
				// OptimizeThread runs only if apiClient is set; optimizing is cleared in both
				// cases.
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener observer : syncListeners)
						observer.onComplete();
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener observer : syncListeners)
							observer.onMessage("正在优化..");
					}
					new OptimizeThread(this).start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0) {
						for (SyncListener observer : syncListeners)
							observer.onFailure(1, "系统错误，无法优化!");
					}
				}
				optimizing = false;
			}
		}
	}

	/**
	 * Checks cachedResults for a string whose leading digits are year, month and day concatenated,
	 * then reads the time and body after the "#x" separators. If the entry is at most 180 minutes
	 * old, the body is replayed through notifyCallbacks after a 300 ms sleep on the caller's
	 * thread, and the method returns true. An unreadable time is taken as 0, so the entry counts
	 * as stale. Since the digits are unseparated, the date match is a prefix test.
	 */
	private boolean isRecentlyChecked(int type, int year, int month, int day) {
		boolean recentlyChecked;
		String result = (String) cachedResults.get(type);
		if (result != null && result.startsWith(year + "" + month + "" + day)) {
			String[] resultInfo = result.split("#x");
			long cachedTime = 0L;
			try {
				cachedTime = Long.parseLong(resultInfo[1].trim());
			} catch (Exception e) {
			}
			if (System.currentTimeMillis() - cachedTime <= 180 * 60 * 1000) {
				recentlyChecked = true;
				if (true) {
					String body = resultInfo[2];
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(type, body);
				}
			} else recentlyChecked = false;
		} else recentlyChecked = false;
		return recentlyChecked;
	}

	/**
	 * Prefix match, so a key "1065" accepts any sender beginning with it; with no running order
	 * the map is empty and this is false.
	 */
	private boolean isTrackedSender(String smsNumber) {
		Set<String> bizNumberPatterns = bizSenderKeys.keySet();
		for (String bizNumberPattern : bizNumberPatterns) {
			if (smsNumber.startsWith(bizNumberPattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same prefix rule over the senders of running exchanges.
	 */
	private boolean isFreeSender(String smsNumber) {
		Set<String> bizNumberPatterns = exchangeSenderKeys.keySet();
		for (String bizNumberPattern : bizNumberPatterns) {
			if (smsNumber.startsWith(bizNumberPattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts whole months from itemMonth to now, adding one when the given day of month is earlier
	 * than today's. For example, the 10th of month 3 checked on the 20th of month 5 of the same
	 * year gives 2 + 1 = 3. queryMonthBill builds its Calendar from now, so the day equals today's
	 * and only the month difference counts.
	 */
	public int monthsSince(Calendar itemMonth) {
		Date nowDate = new Date();
		int month = itemMonth.get(Calendar.MONTH);
		int day = itemMonth.get(Calendar.DAY_OF_MONTH);
		int year = itemMonth.get(Calendar.YEAR);
		Calendar now = Calendar.getInstance();
		now.setTime(nowDate);
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		int nowYear = now.get(Calendar.YEAR);
		int n = (nowYear - year) * 12 + (nowMonth - month);
		if (day < nowDay) n++;
		return n;
	}

	/**
	 * Classifies a number: 1 by default. busyCode above 0 gives 2 when it differs from
	 * defaultCode. Otherwise, a lastError starting with "0" gives 2 when its first four characters
	 * differ from noServiceCode. Otherwise, a lastError not 8 characters long and not "12580"
	 * gives 0. lastError must be non-null when busyCode is 0 or less, and at least four characters
	 * long when it starts with "0", or substring throws.
	 */
	@Override
	public int getNumberType(int busyCode, String lastError, int defaultCode, String noServiceCode) {
		int regionId = 1;
		if (busyCode > 0) {
			if (busyCode != defaultCode) {
				regionId = 2;
			}
		} else if (lastError.startsWith("0")) {
			if (!lastError.substring(0, 4).equals(noServiceCode)) {
				regionId = 2;
			}
		} else if (lastError.length() != 8 && !lastError.equals("12580")) {
			regionId = 0;
		}
		return regionId;
	}

	@Override
	public String getProvinceCode() {
		return provinceKey;
	}

	/**
	 * Replaces carrier wording with short display text for types 1, 5 and 6, only when code is 0.
	 * For type 1 the billing-in-progress message wins over the SIM message through the early
	 * break; any other text passes through unchanged.
	 */
	@Override
	public String normalizeError(int type, int code, String text) {
		switch (type) {
		case 1:
			if (code == 0 && text != null) {
				if (text.indexOf("很抱歉，目前系统正在出帐") != -1) {
					text = "已用话费及余额\n正进行月初出帐";
					break;
				}
				if (text.indexOf("检查不到您的sim卡,") != -1) {
					text = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case 5:
			if (code == 0 && text != null && text.indexOf("检查不到您的sim卡,") != -1) {
				text = "检查不到您的sim卡\n无法执行操作!";
			}
			break;
		case 6:
			if (code == 0 && text != null && text.indexOf("检查不到您的sim卡,") != -1) {
				text = "检查不到您的sim卡\n无法执行操作!";
			}
			break;
		}
		return text;
	}

	/**
	 * Returns the locally stored order records for this flag whose titles are not in this month's
	 * biz-in-use reply, one per title with the last record kept. Without a stored reply every
	 * record is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int flag) {
		List biz = new ArrayList();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);
		// 找到本地预存的全部定制业务列表
		List<ContactInfo> data = dataStore.getBusinessRecords(imsi, flag);
		Map contactMap = new HashMap();
		if (data != null) {
			for (ContactInfo item : data) {
				contactMap.put(item.getTitle(), item);
			}
		}
		Calendar cal1 = Calendar.getInstance();
		NoticeInfo info = dataStore.getMonthNotice(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), 5, imsi);
		if (info != null) {
			JSONObject modules = parser.parseValueAddedServices(info.getContent());
			if (modules != null) {
				JSONArray resources = modules.optJSONArray("bizs");
				if (resources != null) {
					for (int i = 0; i < resources.length(); i++) {
						try {
							JSONObject bizInfo = resources.getJSONObject(i);
							if (contactMap.get(bizInfo.optString("name")) != null) {
								contactMap.remove(bizInfo.optString("name"));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
		biz.addAll(contactMap.values());
		return biz;
	}

	/**
	 * Lists the pending checks that an unmatched message might answer, as maps with "type",
	 * "checkTime" and optional "param". The sender test mirrors handleSms; when it fails the
	 * result is null. Unsubscribe, exchange and package-change types are listed only with a queued
	 * task, carrying its title, and exchange also needs an exchange sender. At most one
	 * order-timeout entry is added, using the first timestamp and the first queued order's title.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getPendingChecks(String smsNumber, String smsBody) {
		List tasks = null;
		Map task;
		int type;
		long checkTime;
		if ((checkStartTimes.size() > 0 && (smsNumber.startsWith(serviceNumber) || isFreeSender(smsNumber))) || isTrackedSender(smsNumber)) {
			tasks = new ArrayList();
			for (int i = 0; i < checkStartTimes.size(); i++) {
				task = new HashMap();
				type = checkStartTimes.keyAt(i);
				checkTime = (Long) checkStartTimes.valueAt(i);
				task.put("type", type);
				task.put("checkTime", checkTime);
				switch (type) {
				case typeUnsubscribe:
					if (unsubscribeTasks.size() > 0) {
						task.put("param", ((ContactInfo) unsubscribeTasks.get(0)).getTitle());
						tasks.add(task);
					}
					break;
				case typeExchange:
					if (exchangeTasks.size() > 0 && isFreeSender(smsNumber)) {
						task.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
						tasks.add(task);
					}
					break;
				case typeChangePackage:
					if (packageChangeQueue.size() > 0) {
						task.put("param", ((RecordInfo) packageChangeQueue.get(0)).getTitle());
						tasks.add(task);
					}
					break;
				default:
					tasks.add(task);
					break;
				}
			}
			if (bizExitTimes.size() > 0 && isTrackedSender(smsNumber)) {
				ContactInfo item;
				for (Iterator<Long> j = bizExitTimes.values().iterator(); j.hasNext();) {
					checkTime = (Long) j.next();
					task = new HashMap();
					item = ((ContactInfo) bizTasks.get(0));
					task.put("type", typeBizTimeout);
					task.put("checkTime", checkTime);
					task.put("param", item.getTitle());
					tasks.add(task);
					break;
				}
			}
		}
		return tasks;
	}

	/**
	 * Asks for one past month's bill. months is counted before the Calendar moves forward a month,
	 * and the cache check uses that next month's date. A stored type-3 notice for the month is
	 * parsed with month + 1 because the parser takes months from 1. Otherwise the command for that
	 * many months back is sent with the year and month as payload. For example, a month two back
	 * uses the text stored under key 2. Outside 1 to 5 the command is null.
	 */
	@Override
	public void queryMonthBill(int year, int month, long maxAge) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		int months = monthsSince(cal);
		cal.add(Calendar.MONTH, 1);
		if (!isRecentlyChecked(typeMonthlyBill, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))) {
			boolean needQuery = true;
			NoticeInfo notice = dataStore.getMonthNotice(year, month, 3, imsi);
			if (notice != null) {
				JSONObject monthlyBill = parser.parseMonthlyBill(notice.getContent(), year, month + 1);
				if (monthlyBill != null) {
					notifyMonthlyBill(monthlyBill, notice.getReceiveTime());
					needQuery = false;
				}
			}
			if (needQuery) {
				ApiResponse query = new ApiResponse();
				query.setYear(year);
				query.setMonth(month);
				sendSms(serviceNumber, (String) commandPrefixes.get(months), typeMonthlyBill, query, maxAge);
			}
		}
	}

	/**
	 * A stored basic-info reply younger than maxAge, or any stored one when maxAge is 0, is parsed
	 * and sent to listeners without an SMS. When it parses and optimisation is waiting on this
	 * type, the next step starts at once. Otherwise the basic-info command is sent with
	 * autoResetTime.
	 */
	@Override
	public void queryBaseInfo(long maxAge, long autoResetTime) {
		Calendar cal = Calendar.getInstance();
		boolean needQuery = true;
		NoticeInfo notice;
		JSONObject tariff;
		notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeBasicInfo, imsi);
		if (notice != null) {
			if (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0L) {
				tariff = parser.parseTariff(notice.getContent());
				if (tariff != null) {
					notifyTariffInfo(tariff, notice.getReceiveTime());
					needQuery = false;
					if (optimizing && optimizeQueue.indexOfKey(typeBasicInfo) >= 0) runOptimizeStep(typeBasicInfo);
				}
			}
		}
		if (needQuery) sendSms(serviceNumber, (String) commandCodes.get(typeBasicInfo), typeBasicInfo, null, autoResetTime);
	}

	/**
	 * Starts an order when no other is running; otherwise listeners are told which title is in
	 * progress. The creation time keys the order in bizExitTimes, pendingMap and bizSenderKeys,
	 * and a BusinessTimeoutTask2 with a prepared timeout text fires after autoUnlockTime. Status 0
	 * sends the order's url as an SMS to serviceNumber. Other statuses go through
	 * OpenBusinessAltThread with the given number.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void subscribeBiz(ContactInfo contact, String smsNumber, long autoUnlockTime) {
		Log.e("CheckSmsGxImpl", contact.getTitle() + "," + contact.getUrl() + "," + contact.getDescription() + "," + contact.getLevel());
		ContactInfo currentItem;
		if (bizTasks.size() == 0) {
			bizTasks.add(contact);
			long creationTime;
			creationTime = System.currentTimeMillis();
			// This key form must match the one rebuilt in finishBizTask and checkPendingBiz, or
			// those methods will not find the timeout or creation time.
			String key = contact.getUrl() + "_" + contact.getDescription() + "_" + contact.getTitle();
			bizExitTimes.put(key, creationTime);
			// Replies are recognised by sender prefix, so the order's description and optional
			// website both become accepted prefixes.
			bizSenderKeys.put(contact.getDescription(), creationTime);
			if (contact.getWebsite() != null && contact.getWebsite().length() > 0) {
				bizSenderKeys.put(contact.getWebsite(), creationTime);
			}
			StringBuilder text = new StringBuilder();
			// Status 1 with a phone number gets a timeout text that names that number; every other
			// case gets the generic text.
			if (contact.getStatus() == 1 && contact.getPhone() != null && contact.getPhone().length() > 0) {
				text.append("尊敬的").append(contact.getPhone()).append("客户，您好！您申请开通").append(contact.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				text.append("尊敬的客户，您好！您申请开通").append(contact.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			BusinessTimeoutTask2 task = new BusinessTimeoutTask2(this, key, contact, text);
			pendingMap.put(creationTime, task);
			timer.schedule(task, autoUnlockTime);
			// The returned record id is kept as rank; finishBizTask and checkPendingBiz update the
			// stored status only when it is above 0.
			contact.setRank(dataStore.insertBusinessRecord(deviceId, imsi, contact.getTitle(), contact.getLevel(), contact.getPriority(), -1, contact.getTotal(), contact.getWeight()));
			if (contact.getStatus() == 0) {
				SmsManager manager = SmsManager.getDefault();
				manager.sendTextMessage(serviceNumber, null, contact.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for (ResultListener callback : resultListeners)
						callback.onOrderResult(contact, "温馨提示", "尊敬的客户！系统已为您提交开通" + contact.getTitle() + "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
				}
			} else {
				new OpenBusinessAltThread(this, smsNumber, contact).start();
			}
		} else {
			// 直接提示正在办理的业务名称
			currentItem = (ContactInfo) bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onOrderResult(contact, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + currentItem.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	/**
	 * Unsubscribing takes two steps: this sends the biz-in-use query, and handleBizItems later
	 * finds the title in that reply and sends its index as the cancel command. The task gets
	 * priority 2 and the given level. A second request while one is queued only shows the running
	 * title. resultListeners is iterated without a null check here.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void unsubscribeBiz(String title, Integer level, long autoUnlockTime) {
		if (unsubscribeTasks.size() == 0) {
			openTimes.put(title, System.currentTimeMillis());
			ContactInfo item = new ContactInfo();
			item.setTitle(title);
			item.setPriority(2);
			item.setLevel(level);
			unsubscribeTasks.add(item);
			for (ResultListener callback : resultListeners)
				callback.onCancelResult(item, "温馨提示", "即将为您办理退订业务，本次退订的是" + title + "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			// The UnsubscribeBusinessTimeout carries the task, and dropRequest for typeBizInUse
			// removes it and its openTimes entry.
			sendSmsWithTask(serviceNumber, (String) commandCodes.get(typeBizInUse), typeBizInUse, null, new UnsubscribeBusinessTimeout(this, typeBizInUse, title, item), autoUnlockTime);
		} else {
			ContactInfo currentItem = (ContactInfo) unsubscribeTasks.get(0);
			// 直接提示正在退订的业务名称
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onCancelResult(currentItem, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + currentItem.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
			}
		}
	}

	/**
	 * Sends the package change text to the given number with a 5-minute ChangePackageNameTimeout,
	 * after storing a record whose id is kept on the item for status updates. Only one change may
	 * be queued; another request just names the running one.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void changePackage(String title, Integer level, String smsNumber, String text) {
		if (packageChangeQueue.size() == 0) {
			RecordInfo item = new RecordInfo();
			item.setPackageId(level);
			item.setTitle(title);
			item.setSmsBody(text);
			item.setSmsNumber(smsNumber);
			packageChangeQueue.add(item);
			packageChangeTimes.put(title, System.currentTimeMillis());
			item.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, title, level, -1));
			sendSmsWithTask(smsNumber, text, typeChangePackage, null, new ChangePackageNameTimeout(this, typeChangePackage, title, item), 300000);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是" + title + "，请您关闭“温馨提示”框等候！", false);
			}
		} else {
			RecordInfo editInfo = (RecordInfo) packageChangeQueue.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是：" + editInfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	/**
	 * Sends the exchange text to the given number and records its name and sender. The recorded
	 * sender lets isFreeSender admit the replies into handleSms. Only one exchange may run;
	 * another request just names the running one.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void exchangeIntegral(String title, Integer level, String smsNumber, String text, long autoUnlockTime) {
		if (exchangeTasks.size() == 0) {
			PagedItem exchangeInfo = new PagedItem();
			exchangeInfo.setScore(level);
			exchangeInfo.setName(title);
			exchangeInfo.setSmsBody(text);
			exchangeInfo.setSmsNumber(smsNumber);
			exchangeTasks.add(exchangeInfo);
			exchangeTimes.put(title, System.currentTimeMillis());
			// Without this key, replies from the exchange number would not pass the sender test in
			// handleSms.
			exchangeSenderKeys.put(smsNumber, System.currentTimeMillis());
			exchangeInfo.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, title, level, -1));
			sendSmsWithTask(smsNumber, text, typeExchange, null, new ExchangeGiftTimeout(this, typeExchange, title, smsNumber, exchangeInfo), autoUnlockTime);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是" + title + "，请您关闭“温馨提示”框等候！", false);
			}
		} else {
			PagedItem editInfo = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + editInfo.getName() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	/**
	 * Compares the title against this month's stored biz-in-use reply after trimming and removing
	 * stars on both sides, scanning the whole list. A null title or no stored reply gives false.
	 */
	@Override
	public boolean isBizActive(String title) {
		boolean contained = false;
		if (title != null) {
			title = title.trim();
			title = title.replace("*", "");
			Calendar cal = Calendar.getInstance();
			NoticeInfo item = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 5, imsi);
			if (item != null) {
				JSONObject module = parser.parseValueAddedServices(item.getContent());
				if (module != null) {
					JSONArray resources = module.optJSONArray("bizs");
					if (resources != null) {
						for (int i = 0; i < resources.length(); i++) {
							try {
								JSONObject bizInfo = resources.getJSONObject(i);
								String bizName = bizInfo.optString("name");
								bizName = bizName.trim();
								bizName = bizName.replace("*", "");
								if (title.equals(bizName)) {
									contained = true;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}
		return contained;
	}

	/**
	 * Routes one incoming SMS. The body is matched in a fixed order of branches: bill, past-month
	 * bill, basic info, biz in use, the three free resources, no free resources, points, system
	 * busy, unsubscribe, exchange, package change and order replies. A branch matches only while
	 * its type is pending. Each matched reply is removed from the queue with removeTask, parsed,
	 * saved and notified. A parse exception clears the type and calls reportError with the body.
	 * Returns true when the message was used.
	 */
	@Override
	public boolean handleSms(String smsNumber, String smsBody, int queueId) {
		boolean handled = false;
		Calendar cal;
		NoticeInfo message = new NoticeInfo();
		message.setContent(smsBody);
		message.setReceiveTime(new Date());
		cal = Calendar.getInstance();
		// Moves the Calendar to the last day of this month, so the text reads like 年MM月dd日 with
		// that day.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		monthEndDateText = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(cal.getTime());
		// Only messages from the service number or an exchange sender while a check is pending, or
		// from a tracked order sender at any time, reach the branches.
		if ((checkStartTimes.size() > 0 && (smsNumber.startsWith(serviceNumber) || isFreeSender(smsNumber)))
				|| isTrackedSender(smsNumber)) {
			Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody=" + smsBody);
			cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			long checkTime;
			// The balance reply and the current-month bill reply share this branch, because
			// typeBalance stays pending until both halves are parsed.
			if ((Long) checkStartTimes.get(typeBalance, -1L) != -1L
					&& (smsBody.indexOf("通用话费余额") != -1 || (smsBody.indexOf("本期短信账单") != -1 && smsBody
							.indexOf(monthEndDateText) != -1))) {
				checkTime = (Long) checkStartTimes.get(typeBalance, -1L);
				removeTask(checkTime, queueId);
				// The month-consume command is sent straight through SmsManager when the balance
				// arrives, so its reply is caught by this same branch.
				if (smsBody.indexOf("通用话费余额") != -1) {
					SmsManager manager;
					balanceQueried = true;
					manager = SmsManager.getDefault();
					manager.sendTextMessage(serviceNumber, null,
							(String) commandCodes.get(typeMonthConsume), null,
							null);
					Log.d("CheckSmsGxImpl", "查询余额时发送查询当月账单指令: select type="
							+ typeMonthConsume + " from sender=" + serviceNumber
							+ ",cmd=" + (String) commandCodes.get(typeMonthConsume));
					try {
						balanceJson = parser.parseBalance(smsBody);
						if (balanceJson != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceKey,
									year, month, day, typeBalance, smsBody);
							handled = true;
						} else {
							handled = false;
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeBalance);
						reportError(e.fillInStackTrace(), typeBalance, checkTime,
								new Date().getTime(), smsBody);
					}
				}
				// Both tests can match one body, so a single message may fill both halves.
				if (smsBody.indexOf("本期短信账单") != -1
						&& smsBody.indexOf(monthEndDateText) != -1) {
					monthBillQueried = true;
					try {
						monthBillJson = parser.parseTotalFee(smsBody);
						if (monthBillJson != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year,
									month, day, typeMonthConsume, smsBody);
							handled = true;
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeMonthConsume);
						reportError(e.fillInStackTrace(), typeMonthConsume,
								checkTime, new Date().getTime(), smsBody);
					}
				}
				// Listeners are notified whenever both halves are held. The round is closed only
				// when both flags were set since the last close: flags reset, typeBalance cleared,
				// cached busy text dropped and the month-consume optimisation step advanced.
				if (balanceJson != null && monthBillJson != null) {
					notifyBillItems(balanceJson, monthBillJson, new Date());
					if (balanceQueried && monthBillQueried) {
						monthBillQueried = false;
						balanceQueried = false;
						checkStartTimes.delete(typeBalance);
						cachedResults.remove(typeBalance);
						if (optimizing) runOptimizeStep(typeMonthConsume);
					}
				}
			} else if ((Long) checkStartTimes.get(typeMonthlyBill, -1L) != -1L
					&& smsBody.indexOf("本期短信账单") != -1
					&& smsBody.indexOf(monthEndDateText) == -1) {
				// A bill without the current month-end date belongs to the past month requested in
				// pendingPayloads. It is saved with day 0 under that year and month. A missing
				// payload just clears the pending type.
				checkTime = (Long) checkStartTimes.get(typeMonthlyBill, -1L);
				removeTask(checkTime, queueId);
				try {
					ApiResponse query_params = (ApiResponse) pendingPayloads
							.get(typeMonthlyBill);
					if (query_params != null) {
						JSONObject monthlyBill = parser.parseMonthlyBill(smsBody,
								query_params.getYear(),
								query_params.getMonth() + 1);
						if (monthlyBill != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceKey,
									query_params.getYear(),
									query_params.getMonth(), 0,
									typeMonthlyBill, smsBody);
							notifyMonthlyBill(monthlyBill, new Date());
							handled = true;
							checkStartTimes.delete(typeMonthlyBill);
							pendingPayloads.delete(typeMonthlyBill);
							int sent = 0, succ = 0;
							// Walks the first pending group: months already billed count as done,
							// the month just answered is filled, and at most one unfilled month
							// with a pending command gets its query sent.
							if (pendingBillGroups.size() > 0) {
								List<ApiResponse> valueGroup = (List<ApiResponse>) pendingBillGroups
										.valueAt(0);
								for (ApiResponse billGroup : valueGroup) {
									if (billGroup.getBill() != null) {
										succ++;
									} else if (billGroup.getYear() == query_params
											.getYear()
											&& billGroup.getMonth() == query_params
													.getMonth()) {
										billGroup.setBill(monthlyBill);
										billGroup.setPendingCommand((String) null);
										succ++;
									} else if (billGroup.getPendingCommand() != null
											&& sent == 0) {
										sent++;
										// The command is the base text, "#", the year and a
										// two-digit month from 1; month index 2 gives "03".
										StringBuilder buffer = new StringBuilder(
												(String) commandCodes
														.get(typeMonthlyBill));
										buffer.append("#")
												.append(billGroup.getYear())
												.append(billGroup.getMonth() + 1 < 10 ? "0"
														+ (billGroup
																.getMonth() + 1)
														: billGroup
																.getMonth() + 1);
										sendSms(serviceNumber, buffer.toString(), typeMonthlyBill, billGroup, 5 * 60 * 1000);
									}
								}
								// succ counts the groups whose data is set, including the month
								// filled in this pass. The summary is built only when that count
								// equals the group size.
								if (succ == valueGroup.size()) {
									buildBillSummary(valueGroup, new Date());
								}
							}
							cachedResults.remove(typeMonthlyBill);
						}
					} else {
						checkStartTimes.delete(typeMonthlyBill);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeMonthlyBill);
					ApiResponse query_params = (ApiResponse) pendingPayloads
							.get(typeMonthlyBill);
					if (query_params != null) {
						reportError(e.fillInStackTrace(), typeMonthlyBill,
								checkTime, new Date().getTime(), smsBody,
								query_params.getYear(),
								query_params.getMonth() + 1);
					}
				}
			} else if ((Long) checkStartTimes.get(typeBasicInfo, -1L) != -1L
					&& smsBody.indexOf("您开通了如下业务") != -1) {
				// Tariff replies update listeners and advance the basic-info optimisation step;
				// nothing is saved when parsing returns null.
				checkTime = (Long) checkStartTimes.get(typeBasicInfo, -1L);
				removeTask(checkTime, queueId);
				try {
					JSONObject tariff = parser.parseTariff(smsBody);
					if (tariff != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year,
								month, day, typeBasicInfo, smsBody);
						notifyTariffInfo(tariff, new Date());
						handled = true;
						checkStartTimes.delete(typeBasicInfo);
						if (optimizing) runOptimizeStep(typeBasicInfo);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBasicInfo);
					reportError(e.fillInStackTrace(), typeBasicInfo, checkTime,
							new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(typeBizInUse, -1L) != -1L
					&& (smsBody.indexOf("包月增值业务有") != -1 || smsBody
							.indexOf("您未使用包月增值业务") != -1)) {
				// 接收到在用业务回执短信
				checkTime = (Long) checkStartTimes.get(typeBizInUse, -1L);
				// handleBizItems runs before saving, so collectBizDifferences still compares
				// against the previous stored reply of this month.
				removeTask(checkTime, queueId);
				try {
					JSONObject modules = parser
							.parseValueAddedServices(smsBody);
					if (modules != null) {
						handleBizItems(smsNumber, modules, new Date());
						dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year,
								month, day, typeBizInUse, smsBody);
						handled = true;
						checkStartTimes.delete(typeBizInUse);
						if (optimizing) runOptimizeStep(typeBizInUse);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBizInUse);
					reportError(e.fillInStackTrace(), typeBizInUse, checkTime,
							new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(typeNetPackage, -1L) != -1L
					&& (smsBody.indexOf("移动数据流量资费（GPRS）套餐") != -1 || smsBody
							.indexOf("您没有办理任何数据流量套餐") != -1)) {
				// The data reply fills its slot in pendingFreeResources. A null parse leaves the
				// placeholder and the type pending, and removeTask has already run.
				checkTime = (Long) checkStartTimes.get(typeNetPackage, -1L);
				removeTask(checkTime, queueId);
				try {
					JSONObject resp_info = parser.parseGprsPackage(smsBody);
					if (resp_info != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month,
								day, typeNetPackage, smsBody);
						handled = true;
						checkStartTimes.delete(typeNetPackage);
						pendingFreeResources.put(typeNetPackage, resp_info);
					} else {
						handled = false;
					}
					// A slot counts as filled when it holds anything but the emptyJson instance,
					// so a missing slot counts as filled too; once all three pass, the replies are
					// merged, the slots cleared and the package step advanced.
					if ((pendingFreeResources.get(typeNetPackage) != emptyJson &&
							pendingFreeResources.get(typeSmsPackage) != emptyJson &&
							pendingFreeResources.get(typeColorPackage) != emptyJson)) {
						JSONObject netInfo = (JSONObject) pendingFreeResources.get(typeNetPackage);
						JSONObject smsInfo = (JSONObject) pendingFreeResources.get(typeSmsPackage);
						JSONObject mmsInfo = (JSONObject) pendingFreeResources.get(typeColorPackage);
						JSONObject extraInfo = (JSONObject) pendingFreeResources.get(typeCallPackage);
						pendingFreeResources.clear();
						notifyPackageUsage(netInfo, smsInfo, mmsInfo, extraInfo, new Date());
						if (optimizing) runOptimizeStep(typePackage);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeNetPackage);
					reportError(e.fillInStackTrace(), typeNetPackage, checkTime, new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(typeSmsPackage, -1L) != -1L
					&& smsBody.indexOf("短信免费资源") != -1 && smsBody.indexOf("总优惠量") != -1) {
				// The domestic SMS reply needs both the SMS-resource and the total phrase;
				// otherwise it falls to later branches.
				checkTime = (Long) checkStartTimes.get(typeSmsPackage, -1L);
				removeTask(checkTime, queueId);
				try {
					JSONObject resp_info = parser.parseDomesticSmsPackage(smsBody);
					if (resp_info != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month, day, typeSmsPackage, smsBody);
						handled = true;
						checkStartTimes.delete(typeSmsPackage);
						pendingFreeResources.put(typeSmsPackage, resp_info);
					} else {
						handled = false;
					}
					if ((pendingFreeResources.get(typeNetPackage) != emptyJson &&
							pendingFreeResources.get(typeSmsPackage) != emptyJson &&
							pendingFreeResources.get(typeColorPackage) != emptyJson)) {
						JSONObject netInfo = (JSONObject) pendingFreeResources.get(typeNetPackage);
						JSONObject smsInfo = (JSONObject) pendingFreeResources.get(typeSmsPackage);
						JSONObject mmsInfo = (JSONObject) pendingFreeResources.get(typeColorPackage);
						JSONObject extraInfo = (JSONObject) pendingFreeResources.get(typeCallPackage);
						pendingFreeResources.clear();
						notifyPackageUsage(netInfo, smsInfo, mmsInfo, extraInfo, new Date());
						if (optimizing) runOptimizeStep(typePackage);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeSmsPackage);
					reportError(e.fillInStackTrace(), typeSmsPackage, checkTime, new Date().getTime(), smsBody);
				}
			} else if ((Long) checkStartTimes.get(typeColorPackage, -1L) != -1L
					&& smsBody.indexOf("彩信免费资源") != -1 && smsBody.indexOf("总优惠量") != -1) {
				// MMS reply; the merge below is the same as for the other two sub-types.
				checkTime = (Long) checkStartTimes.get(typeColorPackage, -1L);
				removeTask(checkTime, queueId);
				try {
					JSONObject resp_info = parser.parseDomesticMmsPackage(smsBody);
					if (resp_info != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month, day, typeColorPackage, smsBody);
						handled = true;
						checkStartTimes.delete(typeColorPackage);
						pendingFreeResources.put(typeColorPackage, resp_info);
					} else {
						handled = false;
					}
					// 同步并通知
					if ((pendingFreeResources.get(typeNetPackage) != emptyJson &&
							pendingFreeResources.get(typeSmsPackage) != emptyJson &&
							pendingFreeResources.get(typeColorPackage) != emptyJson)) {
						JSONObject netInfo = (JSONObject) pendingFreeResources.get(typeNetPackage);
						JSONObject smsInfo = (JSONObject) pendingFreeResources.get(typeSmsPackage);
						JSONObject mmsInfo = (JSONObject) pendingFreeResources.get(typeColorPackage);
						JSONObject extraInfo = (JSONObject) pendingFreeResources.get(typeCallPackage);
						pendingFreeResources.clear();
						notifyPackageUsage(netInfo, smsInfo, mmsInfo, extraInfo, new Date());
						if (optimizing) runOptimizeStep(typePackage);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeColorPackage);
					reportError(e.fillInStackTrace(), typeColorPackage, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(typeColorPackage, -1L) != -1L || (Long) checkStartTimes.get(typeSmsPackage, -1L) != -1L || (Long) checkStartTimes.get(typeNetPackage, -1L) != -1L) && smsBody.indexOf("没有相应的免费资源") != -1) {
				if ((Long) checkStartTimes.get(typeColorPackage, -1L) != -1L) {
					checkTime = (Long) checkStartTimes.get(typeColorPackage, -1L);
					removeTask(checkTime, queueId);
					try {
						JSONObject resp_info = parser.parseDomesticMmsPackage(smsBody);
						if (resp_info != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month, day, typeColorPackage, smsBody);
							handled = true;
							checkStartTimes.delete(typeColorPackage);
							pendingFreeResources.put(typeColorPackage, resp_info);
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeColorPackage);
						reportError(e.fillInStackTrace(), typeColorPackage, checkTime, new Date().getTime(), smsBody);
					}
				} else if ((Long) checkStartTimes.get(typeSmsPackage, -1L) != -1L) {
					checkTime = (Long) checkStartTimes.get(typeSmsPackage, -1L);
					removeTask(checkTime, queueId);
					try {
						JSONObject resp_info = parser.parseDomesticSmsPackage(smsBody);
						if (resp_info != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month, day, typeSmsPackage, smsBody);
							handled = true;
							checkStartTimes.delete(typeSmsPackage);
							pendingFreeResources.put(typeSmsPackage, resp_info);
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeSmsPackage);
						reportError(e.fillInStackTrace(), typeSmsPackage, checkTime, new Date().getTime(), smsBody);
					}
				} else if ((Long) checkStartTimes.get(typeNetPackage, -1L) != -1L) {
					checkTime = (Long) checkStartTimes.get(typeNetPackage, -1L);
					removeTask(checkTime, queueId);
					try {
						JSONObject resp_info = parser.parseGprsPackage(smsBody);
						if (resp_info != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month, day, typeNetPackage, smsBody);
							handled = true;
							checkStartTimes.delete(typeNetPackage);
							pendingFreeResources.put(typeNetPackage, resp_info);
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeNetPackage);
						reportError(e.fillInStackTrace(), typeNetPackage, checkTime, new Date().getTime(), smsBody);
					}
				}
				// 同步并通知
				if ((pendingFreeResources.get(typeNetPackage) != emptyJson &&
						pendingFreeResources.get(typeSmsPackage) != emptyJson &&
						pendingFreeResources.get(typeColorPackage) != emptyJson)) {
					JSONObject netInfo = (JSONObject) pendingFreeResources.get(typeNetPackage);
					JSONObject smsInfo = (JSONObject) pendingFreeResources.get(typeSmsPackage);
					JSONObject mmsInfo = (JSONObject) pendingFreeResources.get(typeColorPackage);
					JSONObject extraInfo = (JSONObject) pendingFreeResources.get(typeCallPackage);
					pendingFreeResources.clear();
					notifyPackageUsage(netInfo, smsInfo, mmsInfo, extraInfo, new Date());
					if (optimizing) runOptimizeStep(typePackage);
				}
			} else if ((Long) checkStartTimes.get(typeScore, -1L) != -1L
					&& (smsBody.indexOf("可兑换积分为") != -1 || smsBody.indexOf("可兑换M值为") != -1 || smsBody.indexOf("可兑换福分为") != -1)) {
				// Any of the three point phrases matches; the score is saved and sent as a message
				// count.
				checkTime = (Long) checkStartTimes.get(typeScore, -1L);
				removeTask(checkTime, queueId);
				try {
					JSONObject tariff = parser.parseScore(smsBody);
					if (tariff != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, provinceKey, year, month, day, typeScore, smsBody);
						notifyScore(tariff, new Date());
						handled = true;
						checkStartTimes.delete(typeScore);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeScore);
					reportError(e.fillInStackTrace(), typeScore, checkTime, new Date().getTime(), smsBody);
				}
			} else if (checkStartTimes.size() > 0 && smsBody.indexOf("很抱歉，目前系统") != -1) {
				int typeError = -1, errSequence = -1, errYear = year, errMonth = month, it;
				if (checkStartTimes.indexOfKey(typeBalance) == -1) {
					if (checkStartTimes.indexOfKey(typeMonthConsume) == -1) {
						errSequence = checkStartTimes.indexOfKey(typeMonthlyBill);
						if (errSequence != -1) {
							typeError = typeMonthlyBill;
							ApiResponse query_params = (ApiResponse) pendingPayloads.get(typeMonthlyBill);
							if (query_params != null) {
								errYear = query_params.getYear();
								errMonth = query_params.getMonth() + 1;
							}
						}
					} else {
						typeError = typeMonthConsume;
						errSequence = checkStartTimes.indexOfKey(typeMonthConsume);
					}
				} else {
					typeError = typeBalance;
					errSequence = checkStartTimes.indexOfKey(typeBalance);
				}
				if (typeError != -1) {
					checkTime = (Long) checkStartTimes.get(typeError, -1L);
					removeTask(checkTime, queueId);

					it = typeError;
					handled = true;
					checkStartTimes.delete(typeError);

					notifyCallbacks(typeError, smsBody);

					// A billing-in-progress reply is cached under the type with date digits and
					// the current time, so isRecentlyChecked replays it for three hours instead of
					// re-sending. For a past month the year and month 1 to 12 of the payload are
					// used, otherwise this year and the zero-based month.
					if (smsBody.indexOf("目前系统正在出帐") != -1) {
						StringBuilder buffer = new StringBuilder();
						buffer.append(errYear).append(errMonth).append(day);
						buffer.append("#x").append(System.currentTimeMillis());
						buffer.append("#x").append(smsBody);
						cachedResults.put(it, buffer.toString());
					}
				}
			} else if ((Long) checkStartTimes.get(typeUnsubscribe, -1L) != -1L && unsubscribeTasks.size() > 0) {
				handled = handleUnsubscribeReply(smsNumber, smsBody, (Long) checkStartTimes.get(typeUnsubscribe, -1L), queueId);
			} else if ((Long) checkStartTimes.get(typeExchange, -1L) != -1L && exchangeTasks.size() > 0 && isFreeSender(smsNumber)) {
				// Exchange replies must also come from a recorded exchange sender.
				handled = handleExchangeReply(smsNumber, smsBody, (Long) checkStartTimes.get(typeExchange, -1L), queueId);
			} else if ((Long) checkStartTimes.get(typeChangePackage, -1L) != -1L && packageChangeQueue.size() > 0) {
				handled = handlePackageReply(smsNumber, smsBody,
						(Long) checkStartTimes.get(typeChangePackage, -1L), queueId);
			} else {
				// 检查业务办理结果回执
				if (bizExitTimes.size() > 0 && isTrackedSender(smsNumber)) {
					// Order replies are checked only when no query branch matched, and only from a
					// tracked sender while an order is running.
					handled = handleBizReply(smsNumber, smsBody, queueId);
				}
			}
		}
		// An unmatched message from the service number or an exchange sender, arriving within 3
		// minutes of the latest time in sentTimes, is passed to listeners with the pending checks
		// and counted as handled. If no sent time is recorded it stays unhandled.
		if (!handled && (smsNumber.startsWith(serviceNumber) || isFreeSender(smsNumber))) {
			long maxTime = 0L; // 3分钟内有发送短信行为
			Long sentTime;
			for (int i = 0; i < sentTimes.size(); i++) {
				sentTime = (Long) sentTimes.valueAt(i);
				if (sentTime != null && sentTime > maxTime) {
					maxTime = sentTime;
				}
			}
			if (maxTime != 0L && System.currentTimeMillis() - maxTime < 3 * 60 * 1000) {
				List tasks = getPendingChecks(smsNumber, smsBody);
				if (tasks != null && tasks.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
					for (ResultListener callback : resultListeners)
						callback.onSmsRecordsLoaded(smsNumber, smsBody, tasks);
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Drops queued orders created more than 6 minutes ago, with status 4 on their records, then
	 * reports whether one is still running and names it to listeners. The creation time is looked
	 * up by the url_description_title key, which must be present for each queued order.
	 */
	@Override
	public boolean checkPendingBiz(String smsNumber, String smsBody, String param) {
		boolean tasksPending = false;
		ContactInfo bizTask;
		for (int k = 0; k < bizTasks.size(); k++) {
			bizTask = (ContactInfo) bizTasks.get(k);
			if (bizTask != null) {
				StringBuffer buffer = new StringBuffer(bizTask.getUrl());
				buffer.append("_").append(bizTask.getDescription()).append("_").append(bizTask.getTitle());
				String key = buffer.toString();
				Long creationTime = (Long) bizExitTimes.get(key);
				// 如果业务添加在6分钟以前
				if (System.currentTimeMillis() - creationTime > 6 * 60 * 1000) {
					bizTasks.remove(k); // 移除当前任务
					bizExitTimes.remove(key);
					bizSenderKeys.clear();
					if (bizTask.getRank() > 0) dataStore.updateBusinessStatus(bizTask.getRank(), 4);
				}
			}
		}
		if (bizTasks.size() > 0) {
			bizTask = (ContactInfo) bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onOrderResult(bizTask, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： " + bizTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
			tasksPending = true;
		}
		return tasksPending;
	}

	/**
	 * Looks in this month's biz-in-use reply for the first entry whose name contains the keyword
	 * for bizType (1, 2 or 3) and whose value is positive, and returns that value. Any other type,
	 * or no match, gives 0.
	 */
	@Override
	public double getFee(int bizType) {
		double smsFee;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo item = dataStore.getMonthNotice(year, month, 5, imsi);
		String keyword = null;
		JSONObject module = null;
		JSONArray resources = null;
		if (item != null && item.getContent() != null) {
			module = parser.parseValueAddedServices(item.getContent());
			if (module != null) {
				resources = module.optJSONArray("bizs");
			}
		}
		if (resources != null && resources.length() > 0) {
			switch (bizType) {
			case 1:
				keyword = "WLAN";
				break;
			case 2:
				keyword = "移动数据流量";
				break;
			case 3:
				keyword = "短信";
				break;
			}
			if (keyword != null) {
				for (int i = 0; i < resources.length(); i++) {
					try {
						JSONObject value = resources.getJSONObject(i);
						if (value != null) {
							String type = value.optString("name");
							double amount = value.optDouble("value");
							if (type.indexOf(keyword) != -1 && amount > 0d) {
								smsFee = amount;
								return smsFee;
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		smsFee = 0d;
		return smsFee;
	}

	/**
	 * Folds sub-types into the type that listeners know: balance replays as month consume, and
	 * each free-resource sub-type as typePackage.
	 */
	@Override
	public void notifyCallbacks(int type, String smsBody) {
		switch (type) {
		case typeBalance:
			type = typeMonthConsume;
			break;
		case typeNetPackage:
		case typeColorPackage:
		case typeSmsPackage:
			type = typePackage;
			break;
		}
		super.notifyCallbacks(type, smsBody);
	}

	/**
	 * With maxAge above one minute, a busy reply cached in the last three hours is replayed and
	 * nothing is sent. Stored replies are used only when both the balance (type 1) and the month
	 * consume (type 2) parse, with the balance's receive time and maxAge applying. Otherwise the
	 * balance command is sent, and handleSms requests the bill itself.
	 */
	@Override
	public void queryBalance(long maxAge, long autoResetTime) {
		boolean needQuery = true;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (maxAge > 60 * 1000) {
			if (isRecentlyChecked(typeBalance, year, month, day)) {
				return;
			}
		}
		NoticeInfo notice;
		JSONObject balance;
		notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, imsi);
		if (notice != null) {
			if (System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge || maxAge == 0L) {
				balance = parser.parseBalance(notice.getContent());
				if (balance != null) {
					NoticeInfo item2 = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 2, imsi);
					if (item2 != null) {
						JSONObject monthlyBill = parser.parseTotalFee(item2.getContent());
						if (monthlyBill != null) {
							notifyBillItems(balance, monthlyBill, notice.getReceiveTime());
							needQuery = false;
						}
					}
				}
			}
		}
		if (needQuery) {
			sendSms(serviceNumber, (String) commandCodes.get(typeBalance), typeBalance, null, autoResetTime);
		}
	}

	/**
	 * Drops queued unsubscribes that were started over 11 minutes ago or whose cancel command went
	 * out over 6 minutes ago, with status 4 on the record. Returns true and names the running one
	 * while any remain.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String smsNumber) {
		boolean tasksPending = true;
		ContactInfo bizTask;
		for (int k = 0; k < unsubscribeTasks.size(); k++) {
			bizTask = (ContactInfo) unsubscribeTasks.get(k);
			if (bizTask != null) {
				boolean remove = false;
				String title = bizTask.getTitle();
				Long startTime = (Long) openTimes.get(title);
				if (startTime != null && System.currentTimeMillis() - startTime > 11 * 60 * 1000) {
					openTimes.remove(title);
					remove = true;
				}
				startTime = (Long) cancelTimes.get(title);
				if (startTime != null && System.currentTimeMillis() - startTime > 6 * 60 * 1000) {
					cancelTimes.remove(title);
					remove = true;
				}
				if (remove) {
					unsubscribeTasks.remove(k); // 移除当前任务
					if (bizTask.getRank() > 0) dataStore.updateBusinessStatus(bizTask.getRank(), 4);
				}
			}
		}
		if (unsubscribeTasks.size() > 0) {
			bizTask = (ContactInfo) unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					// 直接提示正在退订的业务名称
					callback.onCancelResult(bizTask, "温馨提示", "同一时刻只能退订一个业务，正在退订的是：" + bizTask.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
		} else {
			tasksPending = false;
		}
		return tasksPending;
	}

	/**
	 * The month's consumption arrives with the balance reply chain, so this only delegates to
	 * queryBalance.
	 */
	@Override
	public void queryBill(long minSyncInterval, long autoResetTime) {
		queryBalance(minSyncInterval, autoResetTime);
	}

	/**
	 * Drops a queued exchange started over 11 minutes ago, with its sender prefix and status -2 on
	 * the record. Returns true and names the running one while any remain.
	 */
	@Override
	public boolean checkPendingExchange(String smsNumber) {
		boolean tasksPending = true;
		PagedItem exchangeTask;
		if (exchangeTasks.size() > 0) {
			for (int k = 0; k < exchangeTasks.size(); k++) {
				exchangeTask = (PagedItem) exchangeTasks.get(k);
				if (exchangeTask != null) {
					String title = exchangeTask.getName();
					Long startTime = (Long) exchangeTimes.get(title);
					if (startTime != null && System.currentTimeMillis() - startTime > 11 * 60 * 1000) {
						exchangeTimes.remove(title);
						exchangeSenderKeys.remove(exchangeTask.getSmsNumber());
						exchangeTasks.remove(k); // 移除当前任务
						if (exchangeTask.getRecordId() > 0) dataStore.updateExchangeStatus(exchangeTask.getRecordId(), -2);
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			exchangeTask = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + exchangeTask.getName() + "，请您关闭“温馨提示”框等候！", false);
			}
		} else {
			tasksPending = false;
		}
		return tasksPending;
	}

	/**
	 * Uses the stored data, SMS and MMS replies only when the data and SMS replies arrived within
	 * 5 minutes of each other, the data reply is younger than maxAge and all three parse. Unlike
	 * queryBaseInfo, a maxAge of 0 never accepts them. Otherwise, if no round is already pending,
	 * the three slots are seeded with emptyJson and the three commands sent, each with its own
	 * timeout task.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void queryFreeUsage(long maxAge, long autoUnlockTime) {
		boolean needQuery = true;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo item24 = dataStore.getMonthNotice(year, month, typeNetPackage, imsi);
		NoticeInfo item44 = dataStore.getMonthNotice(year, month, typeSmsPackage, imsi);
		NoticeInfo item34 = dataStore.getMonthNotice(year, month, typeColorPackage, imsi);
		if (item24 != null && item44 != null && item34 != null) {
			long timeDiff = item24.getReceiveTime().getTime() - item44.getReceiveTime().getTime();
			if (timeDiff > -5 * 60 * 1000 && timeDiff < 5 * 60 * 1000) {
				long elapsed;
				JSONObject resp_info24, resp_info44, resp_info34;
				if (item24 != null) {
					elapsed = System.currentTimeMillis() - item24.getReceiveTime().getTime();
					if (elapsed < maxAge) {
						resp_info24 = parser.parseGprsPackage(item24.getContent());
						resp_info44 = parser.parseDomesticSmsPackage(item44.getContent());
						resp_info34 = parser.parseDomesticMmsPackage(item34.getContent());
						if (resp_info24 != null && resp_info44 != null && resp_info34 != null) {
							notifyPackageUsage(resp_info24, resp_info44, resp_info34, null, item24.getReceiveTime());
							needQuery = false;
						}
					}
				}
			}
		}
		if (needQuery) {
			if (pendingFreeResources.size() == 0) {
				pendingFreeResources.put(typeNetPackage, emptyJson);
				pendingFreeResources.put(typeSmsPackage, emptyJson);
				pendingFreeResources.put(typeColorPackage, emptyJson);
				sendSmsWithTask(serviceNumber, (String) commandCodes.get(typeNetPackage), typeNetPackage, null, new ClearQueueTask(this, typeNetPackage), autoUnlockTime);
				sendSmsWithTask(serviceNumber, (String) commandCodes.get(typeSmsPackage), typeSmsPackage, null, new ClearHistoryTask(this, typeSmsPackage), autoUnlockTime);
				sendSmsWithTask(serviceNumber, (String) commandCodes.get(typeColorPackage), typeColorPackage, null, new ClearPendingTask(this, typeColorPackage), autoUnlockTime);
			}
		}
	}

	/**
	 * The stored reply is replayed with a null sender, so handleBizItems sends no cancel commands;
	 * the stored reply must be younger than maxAge.
	 */
	@Override
	public void queryBizList(long maxAge, long autoResetTime) {
		boolean needQuery = true;
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), typeBizInUse, imsi);
		JSONObject modules;
		if (notice != null && System.currentTimeMillis() - notice.getReceiveTime().getTime() < maxAge) {
			modules = parser.parseValueAddedServices(notice.getContent());
			if (modules != null) {
				handleBizItems((String) null, modules, notice.getReceiveTime());
				needQuery = false;
			}
		}
		if (needQuery) {
			sendSms(serviceNumber, (String) commandCodes.get(typeBizInUse), typeBizInUse, null, autoResetTime);
		}
	}

	/**
	 * Drops a queued package change started over 11 minutes ago with status -2 on its record.
	 * Returns true and names the running one while any remain.
	 */
	@Override
	public boolean checkPendingPackageChange(String smsNumber) {
		boolean tasksPending = true;
		RecordInfo recordInfo;
		if (packageChangeQueue.size() > 0) {
			for (int k = 0; k < packageChangeQueue.size(); k++) {
				recordInfo = (RecordInfo) packageChangeQueue.get(k);
				if (recordInfo != null) {
					String title = recordInfo.getTitle();
					Long startTime = (Long) packageChangeTimes.get(title);
					if (startTime != null && System.currentTimeMillis() - startTime > 11 * 60 * 1000) {
						packageChangeTimes.remove(title);
						packageChangeQueue.remove(k); // 移除当前任务
						if (recordInfo.getRecordId() > 0) dataStore.updatePackageChangeStatus(recordInfo.getRecordId(), -2);
					}
				}
			}
		}
		if (packageChangeQueue.size() > 0) {
			recordInfo = (RecordInfo) packageChangeQueue.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener callback : resultListeners)
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + recordInfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
		} else {
			tasksPending = false;
		}
		return tasksPending;
	}

	/**
	 * Returns data figures in MB from a data reply. The general total is used plus remaining,
	 * minus the totals of "night" and "td" sub-items, which are summed on their own. For example,
	 * used 300 and remaining 200 with a night item of total 100 and use 40 gives total 400,
	 * totalNight 100 and useNight 40. "use" is set only when the reply parses.
	 */
	private Map parseNetStats(String message) {
		Map resultData = new HashMap();
		double netTotal = 0d, netUse = 0d, netNightUse = 0d, netTdUse = 0d, netNightTotal = 0d, netTdTotal = 0d;
		JSONObject netPackage = parser.parseGprsPackage(message);
		if (netPackage != null) {
			netUse = netPackage.optDouble("netUse");
			netTotal = netUse + netPackage.optDouble("netLave");
			netNightUse = 0d;
			// 闲时和TD流量单独统计，不计入普通流量总量
			JSONArray netList = netPackage.optJSONArray("netList");
			if (netList != null && netList.length() > 0) {
				for (int k = 0; k < netList.length(); k++) {
					JSONObject netInfo = netList.optJSONObject(k);
					String attr = netInfo.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							netNightUse += netInfo.optDouble("netUse");
							netNightTotal += netInfo.optDouble("netTotal");
						} else if (attr.equals("td")) {
							netTdUse += netInfo.optDouble("netUse");
							netTdTotal += netInfo.optDouble("netTotal");
						}
						netTotal -= netInfo.optDouble("netTotal");
					}
				}
			}
			resultData.put("use", netUse);
		}
		resultData.put("total", netTotal);
		resultData.put("totalTd", netTdTotal);
		resultData.put("totalNight", netNightTotal);
		resultData.put("useTd", netTdUse);
		resultData.put("useNight", netNightUse);
		return resultData;
	}

	/**
	 * Recommends a data booster when the estimated remaining data is at or below the configured
	 * threshold, and otherwise returns null. Local byte counts for the month are reconciled with
	 * the operator's used figure from the stored type-4 reply. Night, TD and idle-hour traffic is
	 * removed, and boosters ordered since then are added to the total. Without TD data the
	 * configured or a default item is offered. With TD data the wording depends on how much TD
	 * data is left.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		long netTotalBytes = 0L;
		UsageStatistics record = getMonthStatistics(year, month, true);
		if (record != null) {
			netTotalBytes = record.getReceivedBytes() + record.getSentBytes() + record.getExtraBytes();
		}
		NoticeInfo notice = dataStore.getMonthNotice(year, month, 4, imsi);
		if (notice != null && notice.getContent() != null) {
			double netTotal = 0d, netUse = 0d, netNightUse = 0d, netTdUse = 0d, netTdTotal = 0d, netRemain;
			Map resultData = parseNetStats(notice.getContent());
			netTotal = (Double) resultData.get("total");
			netUse = (Double) resultData.get("use");
			netTdTotal = (Double) resultData.get("totalTd");
			netTdUse = (Double) resultData.get("useTd");

			// Operator MB become bytes; local counts more than 8 MB above them trigger the recount
			// below.
			long netMbUse = (long) (netUse * 1024d * 1024d);
			if (netTotalBytes - netMbUse > 8 * 1024 * 1024) { // 本地统计比运营商数据多出8M以上时重新计算
				cal.setTime(notice.getReceiveTime());
				// Recount: the operator's used bytes, plus local traffic since the hour of the
				// reply, plus getFreeQuota.
				record = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
				if (record != null) {
					record.setExtraBytes(getFreeQuota(year, month, 0));
					netTotalBytes = netMbUse + record.getReceivedBytes() + record.getSentBytes() + record.getExtraBytes();
				}
			}
			netNightUse = (Double) resultData.get("useNight");
			// Night and TD data do not use the general allowance, so their MB are taken off the
			// local bytes.
			if (netNightUse > 0d) netTotalBytes -= (long) (netNightUse * 1024d * 1024d);
			if (netTdUse > 0d) netTotalBytes -= (long) (netTdUse * 1024d * 1024d);
			// With an idle-hours package, local traffic from hour 0 to 7 of the reply's day is
			// also taken off.
			if (notice.getContent().indexOf("闲时流量包") != -1) { // 闲时流量包：扣除0点至7点间的流量
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(notice.getReceiveTime());
				int year1 = cal1.get(Calendar.YEAR);
				int month1 = cal1.get(Calendar.MONTH);
				int day1 = cal1.get(Calendar.DAY_OF_MONTH);
				record = dataStore.getUsageBetweenHours(imsi, year1, month1, day1, 0, 7);
				if (record != null) netTotalBytes -= record.getReceivedBytes() + record.getSentBytes();
			}
			List<Map<String, String>> bizInUse = dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime());
			String bizTitle;
			for (Map<String, String> bizRecord : bizInUse) {
				bizTitle = bizRecord.get("name");
				if (bizTitle != null) {
					// Boosters ordered since the reply raise the total, by 10 for the 3-yuan one
					// and 100 for the 10-yuan one.
					if (bizTitle.indexOf("3元") != -1 && bizTitle.indexOf("加油包") != -1) {
						netTotal += 10;
					} else if (bizTitle.indexOf("10元") != -1 && bizTitle.indexOf("加油包") != -1) {
						netTotal += 100;
					}
				}
			}
			ScheduleItem netOptimal = loadNetSettings();
			// MB left, such as a 500 total with 460 MB counted leaving 40, which a threshold of 50
			// would flag.
			netRemain = netTotal - netTotalBytes / 1024d / 1024d;
			if (netRemain <= netOptimal.getThreshold()) {
				List<ContactInfo> bizList;
				if (netTdTotal == 0) { // 无TD流量时的流量不足推荐
					List<ContactInfo> schedules = new ArrayList<ContactInfo>();
					bizList = netOptimal.getRecommendations();
					if (bizList == null || bizList.size() == 0) {
						ContactInfo item = new ContactInfo();
						item.setName("net");
						item.setUrl("JYB10");
						item.setDescription("10086");
						item.setTitle("10元流量加油包");
						item.setRegion("成功订购10元100M流量套餐加油包");
						item.setImagePath("流量已不足，建议开通10元加油包\n优化后可省90元。");
						item.setContent("您目前的流量剩余已不足，建议您立即开通10元流量加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						item.setPriority(1);
						item.setTotal(2);
						schedules.add(item);
					} else {
						for (ContactInfo bizInfo : bizList) {
							bizInfo.setPriority(1);
							bizInfo.setTotal(2);
							schedules.add(bizInfo);
						}
					}
					return schedules;
				} else if (netTotal - (netUse - netNightUse - netTdUse) <= netOptimal
						.getThreshold()) { // 流量不足推荐(TD流量包检测)
					// Here only TD data remains to compare: remaining TD minus local MB since the
					// reply decides which wording is used.
					List<ContactInfo> schedules = new ArrayList<ContactInfo>();
					netRemain = netTdTotal - netTdUse;
					cal.setTime(notice.getReceiveTime());
					record = dataStore.getUsageSince(imsi, year, month, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
					netTotalBytes = 0L;
					if (record != null) {
						netTotalBytes = (record.getReceivedBytes() + record.getSentBytes()) / 1024 / 1024;
					}
					ContactInfo liveItem = null;
					bizList = netOptimal.getRecommendations();
					if (bizList == null || bizList.size() == 0) {
						liveItem = new ContactInfo();
						liveItem.setName("net");
						liveItem.setUrl("JYB10");
						liveItem.setDescription("10086");
						liveItem.setTitle("10元流量加油包");
						liveItem.setRegion("成功订购10元100M流量套餐加油包");
						liveItem.setImagePath("流量已不足，建议开通10元加油包\n优化后可省90元。");
						liveItem.setContent("您目前的流量剩余已不足，建议您立即开通10元流量加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						liveItem.setPriority(1);
						liveItem.setTotal(2);
						schedules.add(liveItem);
					}
					// The configured items take their all-low texts when both are set; with
					// nothing configured only the default item is returned.
					if (netRemain - netTotalBytes <= netOptimal.getThreshold()) {
						// 优先提醒用流量服务推荐中提供的配置内容
						int nectItemCount = bizList == null ? 0 : bizList.size();
						if (nectItemCount > 0) {
							for (ContactInfo bizInfo : bizList) {
								if (!DownloadUtils.isEmpty(bizInfo.getAllLowTip()) && !DownloadUtils.isEmpty(bizInfo.getAllLowDetail())) {
									bizInfo.setImagePath(bizInfo.getAllLowTip());
									bizInfo.setContent(bizInfo.getAllLowDetail());
								}
								bizInfo.setPriority(1);
								bizInfo.setTotal(2);
								schedules.add(bizInfo);
							}
						}
					} else {
						// The default item keeps the general-data-low wording; otherwise each
						// configured item uses its normal-low texts when both are set.
						if (liveItem != null) {
							liveItem.setImagePath("普通流量已不足9M，建议开通10元叠加包\n优化后可省90元。");
							liveItem.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量叠加包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						} else {
							for (ContactInfo bizInfo : bizList) {
								if (!DownloadUtils.isEmpty(bizInfo.getNormalLowTip()) && !DownloadUtils.isEmpty(bizInfo.getNormalLowDetail())) {
									bizInfo.setImagePath(bizInfo.getNormalLowTip());
									bizInfo.setContent(bizInfo.getNormalLowDetail());
								}
								bizInfo.setPriority(1);
								bizInfo.setTotal(2);
								schedules.add(bizInfo);
							}
						}
					}
					if (true) return schedules;
				}
			}
		}
		return null;
	}

	/**
	 * Stored point replies younger than minSyncInterval, or any when it is 0, are replayed;
	 * otherwise the points command is sent.
	 */
	@Override
	public void queryIntegral(long minSyncInterval, long autoResetTime) {
		boolean needQuery = true;
		Calendar cal = Calendar.getInstance();
		NoticeInfo item = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 6, imsi);
		JSONObject score;
		if (item != null) {
			if (System.currentTimeMillis() - item.getReceiveTime().getTime() < minSyncInterval || minSyncInterval == 0L) {
				score = parser.parseScore(item.getContent());
				if (score != null) {
					notifyScore(score, item.getReceiveTime());
					needQuery = false;
				}
			}
		}
		if (needQuery) {
			sendSms(serviceNumber, (String) commandCodes.get(typeScore), typeScore, null, autoResetTime);
		}
	}

	/**
	 * Accepts only 11 digits matching these prefixes: 13 with any digit, 15 with any digit but 4,
	 * and 18 with 0 or 5 to 9.
	 */
	@Override
	public boolean isMobileNumber(String smsNumber) {
		return smsNumber != null && smsNumber.length() == 11 && DownloadUtils
				.containsMatch(smsNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}

	/**
	 * Seeds and starts the queue only when none is running, but always replaces the cleanup task
	 * with a new CheckTimeoutTask4 due in 10 minutes. purge removes cancelled tasks from the
	 * timer.
	 */
	@Override
	public void startOptimize() {
		if (optimizeQueue.size() == 0) {
			for (int type : optimizeTypes) {
				optimizeQueue.put(type, type);
			}
			optimizing = true;
			runOptimizeStep(-1);
		}
		if (cleanupTask != null) {
			cleanupTask.cancel();
			timer.purge();
		}
		cleanupTask = new CheckTimeoutTask4(this);
		timer.schedule(cleanupTask, 10 * 60 * 1000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Builds operator-versus-local usage records from the stored type-4 reply: data (type 1), SMS
	 * (type 2) and calls (type 3). Each record is added only when its used figure is present. Data
	 * MB are cast to long before scaling, so 12.7 MB counts as 12 MB of bytes. Local call seconds
	 * are divided by 60 into minutes.
	 */
	@Override
	public List getDiffRecords() {
		List carriers = new ArrayList();
		TaskRecord carrierItem;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo item = dataStore.getMonthNotice(year, month, 4, imsi);
		double netUse;
		if (item != null && item.getContent() != null) {
			JSONObject package24 = parser.parseGprsPackage(item.getContent());
			if (package24 != null) {
				netUse = package24.optDouble("netUse", -1d);
				if (netUse > -1d) {
					UsageStatistics holder = dataStore.getMonthlyTrafficSummary(imsi, year, month);
					if (holder != null) {
						// These two values are received and sent bytes despite their names; their
						// sum is the local data use.
						long startTime = holder.getReceivedBytes();
						long timestamp = holder.getSentBytes() + startTime;
						carrierItem = new TaskRecord();
						carrierItem.setType(1);
						carrierItem.setOperatorUsed((long) netUse * 1024L * 1024L);
						carrierItem.setLocalUsed(timestamp);
						carrierItem.setProvince(provinceKey);
						carrierItem.setImsi(imsi);
						carrierItem.setUpdateTime(item.getReceiveTime());
						carrierItem.setState(0);
						carriers.add(carrierItem);
					}
				}
				int smsUse = package24.optInt("smsUse", -1);
				if (smsUse != -1) {
					int smsRemain = (int) dataStore.sumUsage(4, -1, 0, imsi);
					carrierItem = new TaskRecord();
					carrierItem.setType(2);
					carrierItem.setOperatorUsed((long) smsUse);
					carrierItem.setLocalUsed((long) smsRemain);
					carrierItem.setProvince(provinceKey);
					carrierItem.setImsi(imsi);
					carrierItem.setUpdateTime(item.getReceiveTime());
					carrierItem.setState(0);
					carriers.add(carrierItem);
				}

				int callUse = package24.optInt("callUse", -1);
				if (callUse != -1) {
					long callRemain = dataStore.sumUsage(2, -1, 0, imsi) / 60;
					carrierItem = new TaskRecord();
					carrierItem.setType(3);
					carrierItem.setOperatorUsed((long) callUse);
					carrierItem.setLocalUsed(callRemain);
					carrierItem.setProvince(provinceKey);
					carrierItem.setImsi(imsi);
					carrierItem.setUpdateTime(item.getReceiveTime());
					carrierItem.setState(0);
					carriers.add(carrierItem);
				}
			}
		}
		return carriers;
	}

	/**
	 * Names are trimmed and stripped of stars; a bad entry ends the loop, since the try surrounds
	 * it.
	 */
	@Override
	public List getOpenedBizNames() {
		List<String> list = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		NoticeInfo item = dataStore.getMonthNotice(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 5, imsi);
		if (item != null) {
			JSONObject module = parser.parseValueAddedServices(item.getContent());
			if (module != null) {
				JSONArray resources = module.optJSONArray("bizs");
				if (resources != null && resources.length() > 0) {
					try {
						for (int i = 0; i < resources.length(); i++) {
							JSONObject bizInfo = resources.getJSONObject(i);
							if (bizInfo != null) {
								String name = bizInfo.optString("name");
								if (!DownloadUtils.isEmpty(name)) list.add(name.trim().replace("*", ""));
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return list;
	}

	/**
	 * Creates every collection the handlers use and fills the command tables; commandPrefixes is
	 * keyed by months back, 1 to 5.
	 */
	private void initCollections() {
		commandCodes = new SparseArray();
		commandCodes.put(typeBasicInfo, "704");
		commandCodes.put(typeMonthConsume, "101");
		commandCodes.put(typeBalance, "104");
		commandCodes.put(typePackage, "7013");
		commandCodes.put(typeNetPackage, "7013");
		commandCodes.put(typeColorPackage, "7015");
		commandCodes.put(typeSmsPackage, "7016");
		commandCodes.put(typeBizInUse, "0000");
		commandCodes.put(typeScore, "2013");
		openTimes = new HashMap();
		cancelTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeSenderKeys = new HashMap<String, Long>();
		bizExitTimes = new HashMap();
		bizSenderKeys = new HashMap<String, Long>();
		bizTasks = new ArrayList();
		unsubscribeTasks = new ArrayList();
		exchangeTasks = new ArrayList<PagedItem>();
		pendingBillGroups = new SparseArray();
		optimizeQueue = new SparseIntArray();
		packageChangeQueue = new ArrayList();
		packageChangeTimes = new HashMap();
		cachedResults = new SparseArray();
		commandPrefixes = new SparseArray();
		commandPrefixes.put(1, "1021");
		commandPrefixes.put(2, "1022");
		commandPrefixes.put(3, "1023");
		commandPrefixes.put(4, "1024");
		commandPrefixes.put(5, "1025");
		pendingFreeResources = new SparseArray();
	}

	/**
	 * Removes a timed-out request by type: an exchange by name, sender and item; a package change
	 * by title and item; a biz-in-use query of an unsubscribe by title and item; or an
	 * unsubscribe's cancel time and first queued task.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == typeExchange) {
			exchangeTimes.remove(key);
			exchangeSenderKeys.remove(text);
			exchangeTasks.remove(item);
		} else if (type == typeChangePackage) {
			packageChangeTimes.remove(key);
			packageChangeQueue.remove(item);
		} else if (type == typeBizInUse) {
			openTimes.remove(key);
			unsubscribeTasks.remove(item);
		} else if (type == typeUnsubscribe) {
			cancelTimes.remove(key);
			// the first business of the list is the one being cancelled
			if (unsubscribeTasks.size() > 0) {
				unsubscribeTasks.remove(0);
			}
		}
	}
}

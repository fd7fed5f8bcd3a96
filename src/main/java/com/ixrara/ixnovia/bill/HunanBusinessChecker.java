/*
 * Runs account queries and service orders over SMS for one provincial carrier. Each query method
 * first tries a notice already saved in dataStore for the current month, or a recent cached
 * string, and sends a command SMS only when neither is usable. handleSms matches each reply
 * against the query types recorded in checkStartTimes, parses it with apiClient, saves it and
 * passes the result to resultListeners. Subscribe, unsubscribe, point-exchange and package-change
 * each keep a task list that holds at most one entry, plus timestamp maps, and finish when the
 * reply text contains known phrases. startOptimize runs a chain of queries, and optimizeNext moves
 * the chain on after each answered query.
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
import com.ixrara.ixnovia.widget.ApiClient;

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
 * 湖南移动特定的账单查询实现.
 */
public class HunanBusinessChecker extends BaseSmsChecker {
	/**
	 * Provider code string. getProvinceCode and every saveNotice call in this class use the same
	 * literal "hun" directly instead of this field.
	 */
	private final String providerCode = "hun";
	/**
	 * Destination for the query SMS sent by queryBalance, queryBill, queryFreeUsage and
	 * queryBizList; the other senders here use the literal "10086", which has the same value.
	 */
	private final String operatorNumber = "10086";
	private final String provinceName = "湖南移动";
	/**
	 * Query type codes used as keys in serviceCodes, checkStartTimes, pendingJsons and the
	 * dataStore notice types. Go by how the code uses them, not by their names: type 1 is read as
	 * the balance reply, type 2 as the current bill detail, type 3 as a past month's bill, 4 and
	 * 24 as the flow and voice package replies, 5 as the in-use business list, and 6 as the points
	 * score. handleSms writes many of these as bare numbers (for example 5, 7, 8 and 10).
	 */
	public final int typeBaseInfo = 0;
	public final int typeWlanBill = 1;
	public final int typeCallBill = 2;
	public final int typeSmsBill = 3;
	public final int typeNetBill = 4;
	public final int typeVoicePackage = 24;
	public final int typeBizList = 5;
	public final int typeScore = 6;
	public final int typeUnsubscribe = 7;
	public final int typeExchange = 8;
	public final int typeTariffChange = 9;
	public final int typeBizConfirm = 10;
	/**
	 * Maps a query type to the command text sent to the service number; filled in initCollections.
	 * Types 7 to 10 have no entry because those flows send caller-supplied text or confirmation
	 * replies.
	 */
	private SparseArray serviceCodes;
	/**
	 * Business title to the time the unsubscribe began; checkPendingUnsubscribe drops the task
	 * once this is older than 660000 ms (11 minutes).
	 */
	Map unsubscribeTimes;
	/**
	 * Business title to the time the confirmation index was sent after the business-list reply
	 * matched; checkPendingUnsubscribe drops the task once this is older than 360000 ms (6
	 * minutes).
	 */
	Map unsubscribeConfirmTimes;
	/**
	 * Gift title to exchange start time; checkPendingExchange expires the exchange after 660000
	 * ms.
	 */
	Map exchangeTimes;
	/**
	 * Exchange destination number to start time. isTariffSender treats any sender that starts with
	 * one of these keys as a reply source, which lets exchange replies into handleSms.
	 */
	Map exchangeNameTimes;
	/**
	 * Key url_description_title of the pending subscription to its start time. The same time value
	 * is the key of its timeout task in pendingMap.
	 */
	Map bizTaskTimes;
	/**
	 * Sender prefixes for the pending subscription (its description and website) to start time;
	 * isBizSender matches incoming senders against these keys.
	 */
	Map bizKeyTimes;
	List unsubscribeTasks = null;
	List subscribeTasks = null;
	List exchangeTasks;
	/**
	 * Batches of multi-month bill requests keyed by an int built from year, month and batch size.
	 * handleSms works only on the entry at index 0, and handleBillItems deletes a batch once it
	 * has been reported.
	 */
	private SparseArray pendingBills;
	List tariffTasks;
	Map tariffTimes;
	/**
	 * True while a startOptimize chain runs. optimizeNext does nothing while it is false and
	 * clears it once pendingQueries is empty.
	 */
	boolean optimizing;
	/**
	 * Per query type, a cached string of the form prefix#xmillis#xdata that isCheckedRecently
	 * reads. handleSms drops the entry for types 1, 2 and 3 after a fresh reply is handled.
	 */
	private SparseArray cachedJsons;
	/**
	 * Marker object placed in pendingJsons by queryFreeUsage. It is compared by reference, so a
	 * slot still holding this very instance means that reply is outstanding.
	 */
	private final JSONObject emptyJson = new JSONObject();
	/**
	 * Holds the parsed flow (key 4) and voice package (key 24) replies until both have arrived,
	 * because handleFlowUsage needs the two together.
	 */
	SparseArray pendingJsons;
	/**
	 * Order of the optimization round. pendingQueries is a SparseIntArray, which keeps its keys
	 * sorted, so keyAt(0) always yields the smallest remaining type: 0, then 2, 4 and 5.
	 */
	private int[] pollTypes = new int[]{typeBaseInfo, typeCallBill, typeNetBill, typeBizList};
	/**
	 * Types still to be queried in the current optimization round; each key equals its value.
	 */
	SparseIntArray pendingQueries;
	/**
	 * Ten-minute timer task for the optimization round. startOptimize cancels and replaces it on
	 * each call.
	 */
	private TimerTask optimizeTask = null;

	/**
	 * super(context) runs first; initCollections must run before any query or handleSms call,
	 * since every map and list used below is created there.
	 */
	public HunanBusinessChecker(Context context) {
		super(context);
		initCollections();
	}

	/**
	 * Counts calendar months between two dates using only year and month fields, ignoring days.
	 * Returns -1 when either argument is null. Example: start month index 10 of year Y and end
	 * month index 1 of year Y+1 give 1*12 + 1 - 10 = 3.
	 */
	private int monthsBetween(Calendar starCal, Calendar endCal) {
		int months = -1;
		if (starCal != null && endCal != null) {
			int startYear = starCal.get(Calendar.YEAR);
			int startMonth = starCal.get(Calendar.MONTH);
			int endYear = endCal.get(Calendar.YEAR);
			int endMonth = endCal.get(Calendar.MONTH);
			months = (endYear - startYear) * 12 + endMonth - startMonth;
		}
		return months;
	}

	/**
	 * Ends a subscribe task. It rebuilds the same url_description_title key that subscribeBiz
	 * stored, so removeBizTask can cancel the timeout, and it drops the sender prefixes so later
	 * SMS from them no longer pass isBizSender. rank is the record id returned by
	 * insertBusinessRecord; when positive, resultCode is written as the record status.
	 * handleSubscribeReply passes 0 with result true, and 1 or 3 with result false. A positive
	 * duration also starts a submit thread. Listeners get the title, text and success flag.
	 */
	public void finishTask(ContactInfo task, String title, String desc, int resultCode, boolean result, int noticeId) {
		if (task != null) {
			StringBuffer key = new StringBuffer(task.getUrl());
			key.append("_").append(task.getDescription()).append("_")
					.append(task.getTitle());
			Log.d("CheckSmsHunImpl", "removeTaskAndBizMap,key=" + key);
			removeBizTask(key.toString(), noticeId);
			bizTaskTimes.remove(key.toString());
			bizKeyTimes.remove(task.getDescription());
			bizKeyTimes.remove(task.getWebsite());
			if (task.getRank() > 0) {
				dataStore.updateBusinessStatus(task.getRank(), resultCode);
				if (task.getDuration() > 0) {
					new SubmitBusinessThreadB(this, task, resultCode).start();
				}
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onOrderResult(task, title, desc, result);
				}
			}
		}
	}

	/**
	 * 取消业务的超时任务,并更新该任务在数据库中的状态.
	 * 
	 * @param bizKey
	 *            唯一标识一个业务的键值
	 * @param noticeId
	 *            当前操作所属的短信
	 */
	private void removeBizTask(String bizKey, int noticeId) {
		// The stored start time is also the pendingMap key of the timeout task. The task is
		// cancelled before the database update so it cannot fire after a reply has settled the
		// order; status 9 is then written for that time and notice. Nothing happens if the key is
		// unknown.
		Long bizTime = (Long) bizTaskTimes.get(bizKey);
		if (bizTime != null) {
			Log.d("CheckSmsHunImpl", "removeBizTask,key=" + bizKey
					+ ",exitTime=" + bizTime);
			TimerTask task = (TimerTask) pendingMap.get(bizTime);
			if (task != null) {
				task.cancel();
			}
			dataStore.updateTaskStatus(bizTime.longValue(), 9, noticeId);
		}
	}

	/**
	 * Turns a parsed business-list reply into ResultHolder rows and reports them with the total
	 * and free counts. address is non-null only for a live SMS reply (queryBizList passes null for
	 * cached data), and only then can a pending unsubscribe be advanced. A missing "bizs" array
	 * clears both unsubscribe timer maps.
	 */
	private void handleBizList(String address, JSONObject resultObject,
			Date msgDate) {
		List list = new ArrayList();
		int rmb = resultObject.optInt("total");
		int num = resultObject.optInt("free");
		JSONArray array = resultObject.optJSONArray("bizs");
		JSONObject bizJson;
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					bizJson = array.getJSONObject(i);
					ResultHolder holder = new ResultHolder();
					// The entry's "index" is the code sent back to confirm the unsubscribe; 0 or a
					// missing index never triggers a send.
					int feature = bizJson.optInt("index", 0);
					holder.setName(bizJson.optString("name"));
					holder.setValue(Integer.valueOf(bizJson.optInt("value", 0)));
					list.add(holder);

					// Each listed entry is compared with every pending unsubscribe task, with '*'
					// removed on both sides. Inside this branch the holder's own name is also
					// stored without '*', so listeners see stripped names only when an unsubscribe
					// was pending.
					if (address != null && unsubscribeTasks.size() > 0 && feature > 0) {
						for (int j = 0; j < unsubscribeTasks.size(); j++) {
							ContactInfo task = (ContactInfo) unsubscribeTasks.get(j);
							if (task != null) {
								String bizName = task.getTitle().replace("*", "");
								if (holder.getName() != null) {
									holder.setName(holder.getName().replace("*", ""));
								}
								if (bizName.equals(holder.getName())) {
									// A match moves the task from the 11-minute first phase into
									// the 6-minute confirmation phase. A new business record with
									// status 2 is inserted and its id kept in rank. The index is
									// then sent to the replying address as a type 7 command with a
									// 300000 ms timeout task.
									unsubscribeTimes.remove(task.getTitle());
									
									unsubscribeConfirmTimes.put(task.getTitle(),System.currentTimeMillis());
									task.setRank(dataStore.insertBusinessRecord(deviceId, imsi, task.getTitle(), task.getLevel(), 2, -1, -1, -1));
									// send cmd to confirm unsubscribe
									sendSmsWithTask(address, Integer.toString(feature), 7, null, new UnsubscribeTimeoutWithNameTask(this, 7, bizName), 300000L);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// With no list in the reply, both unsubscribe phases lose their timestamps, while
			// unsubscribeTasks itself is left as it is.
			if(unsubscribeTimes.isEmpty() == false) {
				unsubscribeTimes.clear();
			}
			if(unsubscribeConfirmTimes.isEmpty() == false) {
				unsubscribeConfirmTimes.clear();
			}
		}
		List openList = new ArrayList();
		List closeList = new ArrayList();
		// The diff is taken against the business-list notice already saved for the current month.
		// handleSms calls this method before saving the new reply, so the comparison is with the
		// previous saved list.
		compareBizItems(list, openList, closeList);
		Iterator iterator;
		for (iterator = resultListeners.iterator(); iterator.hasNext();) {
			ResultListener resultListener = (ResultListener) iterator.next();
			resultListener.onCallUsageUpdated(rmb, num, list, msgDate, openList, closeList);
		}
	}

	/**
	 * Averages several months of bill data for listeners. Each ApiResponse with a bill adds a
	 * "月总消费" row plus its items. Rows with the same name are summed across months, and each
	 * month's own rows are kept in itemMap under a key built from year and month. Nothing is
	 * reported when the list is empty or there are no listeners.
	 */
	private void handleBillItems(List messageList, Date msgDate) {
		List items;
		if (messageList != null && messageList.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
			items = new ArrayList();
			Map holderMap = new HashMap();
			SparseArray itemMap = new SparseArray();
			Iterator iterator = messageList.iterator();
			while (iterator.hasNext()) {
				ApiResponse message = (ApiResponse) iterator.next();
				JSONObject json = message.getBill();
				if (json != null) {
					List array = new ArrayList();
					ResultHolder holder = new ResultHolder();
					holder.setName("月总消费");
					holder.setValue(Double.valueOf(json.optDouble("total")));
					array.add(holder);
					// holderMap gives one running total per row name across all months, while
					// items keeps the order in which each name was first seen.
					ResultHolder jobj = (ResultHolder) holderMap.get(holder.getName());
					if (jobj == null) {
						jobj = new ResultHolder();
						jobj.setName(holder.getName());
						jobj.setValue(holder.getValue());
						items.add(jobj);
						holderMap.put(holder.getName(), jobj);
					} else {
						// The running value is cast to Double; this holds because every value
						// stored in this method is created with Double.valueOf.
						jobj.setValue(Double.valueOf(((Double) jobj.getValue()).doubleValue() + ((Double) holder.getValue()).doubleValue()));
					}

					JSONArray jsonArray = json.optJSONArray("items");
					JSONObject jsonObject;
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i1 = 0; i1 < jsonArray.length(); ++i1) {
							try {
								jsonObject = jsonArray.getJSONObject(i1);
								ResultHolder holder1 = new ResultHolder();
								holder1.setName(jsonObject.optString("name"));
								holder1.setValue(Double.valueOf(jsonObject.optDouble("value", 0.0D)));
								array.add(holder1);
								ResultHolder resultHolder = (ResultHolder) holderMap.get(holder1.getName());
								if (resultHolder == null) {
									resultHolder = new ResultHolder();
									resultHolder.setName(holder1.getName());
									resultHolder.setValue(holder1.getValue());
									items.add(resultHolder);
									holderMap.put(holder1.getName(), resultHolder);
								} else {
									resultHolder.setValue(Double.valueOf(((Double) resultHolder.getValue()).doubleValue() + ((Double) holder1.getValue()).doubleValue()));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(message.getYear()).append(message.getMonth());
					// The month key concatenates year and month with no padding, so year Y with
					// month index 3 becomes "Y3" and month 11 becomes "Y11".
					itemMap.put(DownloadUtils.toInt(stringBuilder.toString()), array);
				}
			}
			// 各项取月平均值
			DecimalFormat format = new DecimalFormat("0.00");
			Iterator itemIterator = items.iterator();
			while (itemIterator.hasNext()) {
				ResultHolder item = (ResultHolder) itemIterator.next();
				if (item.getValue() != null) {
					// Each sum is divided by the number of distinct month keys, then rounded
					// through the "0.00" format and parsed back. Example: totals 50.5 and 60 over
					// two months give 110.5 / 2 = 55.25. A duplicated month key counts once in the
					// divisor.
					item.setValue(Double.valueOf(DownloadUtils.toDouble(format.format(((Double) item.getValue()).doubleValue() / (double) itemMap.size()))));
				}
			}
			StringBuilder stringBuilder2 = new StringBuilder();
			stringBuilder2.append(((ApiResponse) messageList.get(0)).getYear())
					.append(((ApiResponse) messageList.get(0)).getMonth()).append(messageList.size());
			// Rebuilds the pendingBills key from the first month's year and month plus the number
			// of months, so the finished batch is removed before listeners are told.
			int billKey = Integer.parseInt(stringBuilder2.toString());
			pendingBills.delete(billKey);
			Iterator iterator1 = resultListeners.iterator();

			while (iterator1.hasNext()) {
				ResultListener resultListener = (ResultListener) iterator1.next();
				resultListener.onTariffUpdated(((ApiResponse) messageList.get(0)).getYear(), ((ApiResponse) messageList.get(0)).getMonth(), messageList.size(), items, itemMap, msgDate);
			}
		}
	}

	/**
	 * Fills addItems and removeItems with single-entry name-to-value maps. Current items whose
	 * name is absent from the saved notice are flagged true and go to removeItems; saved names
	 * absent from the current items go to addItems. If there is no saved notice for this month, or
	 * it does not parse, both lists stay empty.
	 */
	private void compareBizItems(List currentItems, List addItems,
			List removeItems) {
		Calendar cal = Calendar.getInstance();
		// Calendar field 1 is YEAR and field 2 is MONTH, which is zero-based; this numbering
		// recurs throughout the class.
		int year = cal.get(1);
		int month = cal.get(2);
		NoticeInfo billMsg = dataStore.getMonthNotice(year, month, 5, imsi);
		if (billMsg != null) {
			JSONObject resultObject = apiClient.parseValueAddedServices(billMsg.getContent());
			if (resultObject != null) {
				Map bizMap1 = new HashMap();
				JSONArray array = resultObject.optJSONArray("bizs");
				JSONObject bizJson;
				if (array != null && array.length() > 0) {
					for (int bizMap2 = 0; bizMap2 < array.length(); ++bizMap2) {
						try {
							bizJson = array.getJSONObject(bizMap2);
							bizMap1.put(bizJson.optString("name"), bizJson.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				Map bizMap21 = new HashMap();
				if (currentItems != null && currentItems.size() > 0) {
					Iterator resultHolder = currentItems.iterator();
					while (resultHolder.hasNext()) {
						ResultHolder bizJson1 = (ResultHolder) resultHolder.next();
						String name = bizJson1.getName();
						if (name != null) {
							// Values are turned into strings with "" + value, so a null value
							// becomes the text "null" rather than being skipped.
							bizMap21.put(name, "" + bizJson1.getValue());
							if (bizMap1.get(name) == null) {
								bizJson1.setFlag(Boolean.valueOf(true));
								Map item = new HashMap();
								item.put(name, (String) bizMap21.get(name));
								removeItems.add(item);
							}
						}
					}
				}

				Iterator resultHolder1 = bizMap1.keySet().iterator();
				while (resultHolder1.hasNext()) {
					String bizJson2 = (String) resultHolder1.next();
					if (bizMap21.get(bizJson2) == null) {
						Map item = new HashMap();
						item.put(bizJson2, (String) bizMap1.get(bizJson2));
						addItems.add(item);
					}
				}

			}
		}
	}

	/**
	 * Passes the parsed "baseName", "tariffName" and "tariffInfo" strings to each listener;
	 * optString returns "" for missing keys.
	 */
	private void handleTariffInfo(JSONObject jsonObject, Date msgDate) {
		if (jsonObject != null && resultListeners != null && resultListeners.size() > 0) {
			Iterator iterator = resultListeners.iterator();

			while (iterator.hasNext()) {
				ResultListener resultListener = (ResultListener) iterator.next();
				resultListener.onBizUpdated("湖南移动", jsonObject.optString("baseName"), jsonObject.optString("tariffName"), jsonObject.optString("tariffInfo"), msgDate);
			}
		}
	}

	/**
	 * Builds up to four StatisticsItem entries keyed "net", "wlan", "call" and "sms", and sends
	 * the map to listeners. It does nothing unless both JSON objects are present. Each entry
	 * appears only when its figures are positive. Flow values are Doubles; WLAN, call and SMS
	 * values are Integers, and WLAN rows use unit "M". The SMS figures come from the flow JSON,
	 * not the voice JSON.
	 */
	private void handleFlowUsage(JSONObject flowSmsJson, JSONObject callSmsJson,
			Date msgDate) {
		if (flowSmsJson != null && callSmsJson != null && resultListeners != null
				&& resultListeners.size() > 0) {
			Map resultMap = new HashMap();
			double netTotal = flowSmsJson.optDouble("netUse");
			double value = flowSmsJson.optDouble("netLave");
			// optDouble yields NaN for a missing key, and NaN > 0 is false, so a reply without
			// either figure adds no "net" entry.
			if (netTotal > 0.0D || value > 0.0D) {
				StatisticsItem jsonObject = new StatisticsItem();
				jsonObject.setName("数据流量");
				jsonObject.setUsed((Double) netTotal);
				jsonObject.setRemaining((Double) value);
				JSONArray listItem = flowSmsJson.optJSONArray("netList");
				if (listItem != null && listItem.length() > 0) {
					List e = new ArrayList();
					for (int i = 0; i < listItem.length(); ++i) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(listItem.getJSONObject(i).optString("name"));
							item.setTotal(Double.valueOf(listItem.getJSONObject(i).optDouble("netTotal")));
							item.setUsed(Double.valueOf(listItem.getJSONObject(i).optDouble("netUse")));
							item.setRemaining(Double.valueOf(listItem.getJSONObject(i).optDouble("netLave")));
							item.setAttribute(listItem.getJSONObject(i).optString("attr"));
							e.add(item);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					jsonObject.setItems(e);
				}
				resultMap.put("net", jsonObject);
			}

			// optInt yields 0 for a missing key, so WLAN, call and SMS entries need a total of at
			// least 1.
			int wlanTotal = flowSmsJson.optInt("wlanTotal");
			if (wlanTotal > 0) {
				StatisticsItem jsonObject = new StatisticsItem();
				jsonObject.setName(flowSmsJson.optString("wlanName"));
				jsonObject.setTotal(Integer.valueOf(wlanTotal));
				jsonObject.setUsed(Integer.valueOf(flowSmsJson.optInt("wlanUse")));
				jsonObject.setRemaining(Integer.valueOf(flowSmsJson.optInt("wlanLave")));
				jsonObject.setUnit("M");
				JSONArray listItem = flowSmsJson.optJSONArray("wlanList");
				if (listItem != null && listItem.length() > 0) {
					List e = new ArrayList();
					for (int i = 0; i < listItem.length(); ++i) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(listItem.getJSONObject(i).optString("wlanName"));
							item.setTotal(Integer.valueOf(listItem.getJSONObject(i).optInt("wlanTotal")));
							item.setUsed(Integer.valueOf(listItem.getJSONObject(i).optInt("wlanUse")));
							item.setRemaining(Integer.valueOf(listItem.getJSONObject(i).optInt("wlanLave")));
							item.setUnit("M");
							e.add(item);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					jsonObject.setItems(e);
				}
				resultMap.put("wlan", jsonObject);
			}

			int callTotal = callSmsJson.optInt("callTotal");
			if (callTotal > 0) {
				StatisticsItem jsonObject = new StatisticsItem();
				jsonObject.setName("总通话时长");
				jsonObject.setTotal(Integer.valueOf(callTotal));
				jsonObject.setUsed(Integer.valueOf(callSmsJson.optInt("callUse")));
				jsonObject.setRemaining(Integer.valueOf(callSmsJson.optInt("callLave")));
				JSONArray listItem = callSmsJson.optJSONArray("callList");
				if (listItem != null && listItem.length() > 0) {
					List e = new ArrayList();
					for (int i = 0; i < listItem.length(); ++i) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(listItem.getJSONObject(i).optString("name"));
							item.setTotal(Integer.valueOf(listItem.getJSONObject(i).optInt("callTotal")));
							item.setUsed(Integer.valueOf(listItem.getJSONObject(i).optInt("callUse")));
							item.setRemaining(Integer.valueOf(listItem.getJSONObject(i).optInt("callLave")));
							e.add(item);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					jsonObject.setItems(e);
				}
				resultMap.put("call", jsonObject);
			}

			// wlanTotal is reused here to hold the SMS total.
			wlanTotal = flowSmsJson.optInt("smsTotal");
			if (wlanTotal > 0) {
				StatisticsItem jsonObject = new StatisticsItem();
				jsonObject.setName("免费短信条数");
				jsonObject.setTotal(Integer.valueOf(wlanTotal));
				jsonObject.setUsed(Integer.valueOf(flowSmsJson.optInt("smsUse")));
				jsonObject.setRemaining(Integer.valueOf(flowSmsJson.optInt("smsLave")));
				JSONArray listItem = flowSmsJson.optJSONArray("smsList");
				if (listItem != null && listItem.length() > 0) {
					List e = new ArrayList();
					for (int i = 0; i < listItem.length(); ++i) {
						try {
							StatisticsItem item = new StatisticsItem();
							item.setName(listItem.getJSONObject(i).optString("name"));
							item.setTotal(Integer.valueOf(listItem.getJSONObject(i).optInt("smsTotal")));
							item.setUsed(Integer.valueOf(listItem.getJSONObject(i).optInt("smsUse")));
							item.setRemaining(Integer.valueOf(listItem.getJSONObject(i).optInt("smsLave")));
							e.add(item);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					jsonObject.setItems(e);
				}
				resultMap.put("sms", jsonObject);
			}

			Iterator iterator = resultListeners.iterator();

			while (iterator.hasNext()) {
				ResultListener resultListener = (ResultListener) iterator
						.next();
				resultListener.onIntegralUpdated(resultMap, msgDate);
			}

		}
	}

	/**
	 * Settles the single pending package change from reply text. A "重复开通" reply returns false at
	 * once and keeps the task, so handleSms may hand the text to the UI instead. Terminal replies
	 * remove the task, clear its type 10 start time and title timer, write status 0, 4, 3 or 3 for
	 * the four outcome groups, and tell listeners with success true, true, false and false.
	 */
	private boolean handleTariffReply(String sender, String smsBody,
			long messageId, int noticeId) {
		boolean handled = false;
		RecordInfo task;
		if (tariffTasks != null && tariffTasks.size() > 0) {
			Iterator iterator = tariffTasks.iterator();
			if (iterator.hasNext()) {
				task = (RecordInfo) iterator.next();
				if (smsBody.indexOf("重复开通") != -1) {
					return false;
				}
				// An order prompt that takes effect next month is confirmed by replying "是" to the
				// same sender. The old type 10 start time and its timer are cleared first, then a
				// new 300000 ms timeout task is attached; the task stays in tariffTasks until the
				// final reply.
				if (smsBody.indexOf("您将订购") != -1
						&& smsBody.indexOf("下月1号生效") != -1) {
					// send cmd
					checkStartTimes.delete(10);
					removeTask(messageId, noticeId);
					sendSmsWithTask(sender, "是", 10, null,
							new ChangePackageTimeoutTask6(this, 10, task), 300000L);
					handled = true;
				} else if (smsBody.indexOf("您已成功开通") != -1
						&& smsBody.indexOf("下月1号生效") != -1) {
					iterator.remove();
					checkStartTimes.delete(10);
					// 清除检查定时器
					tariffTimes.remove(task.getTitle());
					// 更新数据库状态为成功
					if (task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();

						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsSent("办理结果", smsBody, true);
						}
					}
					removeTask(messageId, noticeId);
					handled = true;
				} else if (smsBody.indexOf("您要办理的新资费") != -1
						|| smsBody.indexOf("受理过且尚未生效") != -1
						|| smsBody.indexOf("不能再次受理") != -1) {
					iterator.remove();
					checkStartTimes.delete(10);
					tariffTimes.remove(task.getTitle());
					if (task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 4);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();
						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsSent("办理结果", smsBody, true);
						}
					}
					removeTask(messageId, noticeId);
					handled = true;
				} else if (smsBody.indexOf("您所在地市不能办理该业务") != -1
						|| smsBody.indexOf("不能变更为") != -1) {
					iterator.remove();
					checkStartTimes.delete(10);
					tariffTimes.remove(task.getTitle());
					if (task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();

						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsSent("办理结果", smsBody, false);
						}
					}
					removeTask(messageId, noticeId);
					handled = true;
				} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
					iterator.remove();
					checkStartTimes.delete(10);
					tariffTimes.remove(task.getTitle());
					if (task.getRecordId() > 0) {
						dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
					}

					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();

						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsSent("办理结果", smsBody, false);
						}
					}
					removeTask(messageId, noticeId);
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * Splits desc on commas, after turning full-width commas into ASCII ones, and returns true
	 * when any non-empty piece occurs in sub. Example: desc "A，B" is tested as "A" and "B". A null
	 * desc gives false; a null sub with a non-empty piece throws.
	 */
	private boolean containsAnyKeyword(String sub, String desc) {
		boolean pattern = false;
		if (desc != null) {
			desc = desc.replace("，", ",");
			String[] items = desc.split(",");
			for (String item:items) {
				if (item.length() > 0 && sub.indexOf(item) != -1) {
					return true;
				}
			}
		}
		return pattern;
	}

	/**
	 * Settles the single pending subscription. It is synchronized on the same monitor as
	 * subscribeBiz. The checks run in a fixed order: "no need to open again" phrases (code 1,
	 * false); order prompts (automatic reply); "您申请开通的" (code 0, true); success phrases (0, true);
	 * failure phrases (3, false); system busy (3, false); the task's own region keywords (0,
	 * true). A reply matching none of these returns false and leaves the task pending.
	 */
	private synchronized boolean handleSubscribeReply(String sender, String smsBody, int noticeId) {
		boolean handled = false;
		String cmd;
		if (subscribeTasks != null && subscribeTasks.size() > 0) {
			Iterator it = subscribeTasks.iterator();
			if (it.hasNext()) {
				ContactInfo task = (ContactInfo) it.next();
				// The "already open" checks come first, because such texts may also contain words
				// that later branches treat as success.
				if (smsBody.indexOf("无需再次开通") == -1 && smsBody.indexOf("无需重复开通") == -1 && smsBody.indexOf("无需重复订购") == -1) {
					if (smsBody.indexOf("您将订购") == -1 && smsBody.indexOf("您将开通") == -1) {
						if (smsBody.indexOf("您申请开通的") != -1) {
							it.remove();
							finishTask(task, "办理结果", smsBody, 0, true, noticeId);
							return true;
						} else if (smsBody.indexOf("成功订购") == -1 && smsBody.indexOf("成功变更") == -1 && smsBody.indexOf("成功办理") == -1 && smsBody.indexOf("成功开通") == -1 && smsBody.indexOf("已开通") == -1) {
							if (smsBody.indexOf("办理失败") == -1 && smsBody.indexOf("不能同时订购") == -1 && smsBody.indexOf("暂时不能申请该业务") == -1 && smsBody.indexOf("无法办理") == -1 && smsBody.indexOf("该业务暂不支持") == -1 && smsBody.indexOf("业务冲突") == -1) {
								if (smsBody.indexOf("对不起，系统忙，") != -1) {
									it.remove();
									finishTask(task, "办理结果", smsBody, 3, false, noticeId);
									return true;
								} else if (smsBody.indexOf("您开通") != -1 && smsBody.indexOf("失败") != -1) {
									it.remove();
									finishTask(task, "办理结果", smsBody, 3, false, noticeId);
									return true;
								} else if (smsBody.indexOf("已取消") != -1 && smsBody.indexOf("不能再次开通") != -1) {
									it.remove();
									finishTask(task, "办理结果", smsBody, 3, false, noticeId);
									return true;
								} else if (containsAnyKeyword(smsBody, task.getRegion())) {
									it.remove();
									finishTask(task, "办理结果", smsBody, 0, true, noticeId);
									return true;
								}
							} else {
								it.remove();
								finishTask(task, "办理结果", smsBody, 3, false, noticeId);
								return true;
							}
						} else {
							it.remove();
							finishTask(task, "办理结果", smsBody, 0, true, noticeId);
							if (task.getTitle() != null && task.getTitle().indexOf("加油包") != -1) {
								(new TopUpThread(this)).start();
								return true;
							}
							return true;
						}
					} else {
						cmd = null;
						// The reply code is chosen in priority order "0", then "1", then "是", each
						// with or without quotes. It is sent straight through SmsManager with no
						// timeout task, and the order stays pending. If no code is found, the
						// order is finished as failure code 3. Either way the SMS counts as
						// handled.
						if (smsBody.indexOf("回复0") == -1 && smsBody.indexOf("回复“0”") == -1) {
							if (smsBody.indexOf("回复1") == -1 && smsBody.indexOf("回复“1”") == -1) {
								if (smsBody.indexOf("回复是") != -1 || smsBody.indexOf("回复“是”") != -1) {
									cmd = "是";
								}
							} else {
								cmd = "1";
							}
						} else {
								cmd = "0";
						}
						if (cmd != null) {
							SmsManager smsManager = SmsManager.getDefault();
							smsManager.sendTextMessage(sender, null, cmd, null, null);
						} else {
							it.remove();
							finishTask(task, "办理结果", smsBody, 3, false, noticeId);
						}
						Log.d("CheckSmsHunImpl", "业务办理确认回复： send cmd=" + cmd + ",sender=" + sender);
						return true;
					}
				} else {
					it.remove();
					finishTask(task, "办理结果", smsBody, 1, false, noticeId);
					return true;
				}
			}
		}
		return handled;
	}

	/**
	 * Settles the single pending point exchange. Failure phrases write status 1 and report false.
	 * A confirmation prompt is answered with "是" under a fresh 300000 ms timeout. "我们已受理" writes
	 * status 1 and reports true. Success phrases write status 0 and report true. Every terminal
	 * branch clears both exchange maps and the type 8 start time.
	 */
	private boolean handleExchangeReply(String sender, String smsBody,
			long messageId, int noticeId) {
		boolean handled = false;

		if (exchangeTasks.size() > 0) {
			Iterator it = exchangeTasks.iterator();
			if (it.hasNext()) {
				PagedItem task = (PagedItem) it.next();
				// && binds tighter than ||, so each pair of phrases joined by && is tested as one
				// condition.
				if (smsBody.indexOf("兑换不成功") != -1 || smsBody.indexOf("兑换编码对应的礼品已经下线") != -1 || smsBody.indexOf("所需的基础功能") != -1 && smsBody.indexOf("导致您无法兑换") != -1 || smsBody.indexOf("您兑换的") != -1 && smsBody.indexOf("月末不接受兑换") != -1 || smsBody.indexOf("您本月已兑换") != -1 && smsBody.indexOf("下月再进行兑换") != -1) {
					exchangeTimes.remove(task.getName());
					exchangeNameTimes.remove(task.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();
						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsConfirmed("兑换结果", smsBody, false);
						}
					}
					it.remove();
					checkStartTimes.delete(8);
					if (task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					removeTask(messageId, noticeId);
					return true;
				} else if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
					// The old type 8 timer is removed before sendSmsWithTask attaches the new
					// timeout; the task stays queued for the final reply.
					checkStartTimes.delete(8);
					removeTask(messageId, noticeId);
					sendSmsWithTask(sender, "是", 8, null,
							new ExchangeGiftTimeoutWithInfoTask(this, 8, task), 300000L);
					return true;
				} else if (smsBody.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(task.getName());
					exchangeNameTimes.remove(task.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();
						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}

					it.remove();
					checkStartTimes.delete(8);
					if (task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					removeTask(messageId, noticeId);
					return true;
				} else if (smsBody.indexOf("受理成功") != -1 || smsBody.indexOf("您已成功通过短信兑换") != -1 || smsBody.indexOf("兑换成功") != -1) {
					exchangeTimes.remove(task.getName());
					exchangeNameTimes.remove(task.getSmsNumber());
					it.remove();
					checkStartTimes.delete(8);
					if (task.getRecordId() > 0) {
						dataStore.updateExchangeStatus(task.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();
						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}
					removeTask(messageId, noticeId);
					return true;
				}
			}
		}

		return handled;
	}

	private boolean handleUnsubscribeReply(String sender, String smsBody,
			long messageId, int noticeId) {
		boolean handled = false;
		// Unlike the other reply handlers, this one needs the sender to start with "10086" or
		// "10658", and it loops over every queued task rather than only the first.
		if (unsubscribeTasks.size() > 0 && smsBody != null && (sender.startsWith("10086") || sender.startsWith("10658"))) {
			Iterator iterator = unsubscribeTasks.iterator();
			while (iterator.hasNext()) {
				ContactInfo task = (ContactInfo) iterator.next();
				// Cancellation phrases end the task with status 0 and success true. Order prompts
				// are answered automatically. "无需取消", "取消失败" and "退订失败" end it with status 3.
				// "不可退订" also ends it with status 3, and any other text leaves the task queued.
				if (smsBody.indexOf("已取消") == -1 && smsBody.indexOf("成功取消") == -1) {
					if (smsBody.indexOf("您将订购") == -1 && smsBody.indexOf("您将申请") == -1 && smsBody.indexOf("您正申请") == -1) {
						if (smsBody.indexOf("无需取消") == -1 && smsBody.indexOf("取消失败") == -1 && smsBody.indexOf("退订失败") == -1) {
							if (smsBody.indexOf("不可退订") != -1) {
								iterator.remove();
								checkStartTimes.delete(7);
								unsubscribeConfirmTimes.remove(task.getTitle());
								if (task.getRank() > 0) {
									dataStore.updateBusinessStatus(task.getRank(), 3);
								}
								if (resultListeners != null && resultListeners.size() > 0) {
									Iterator handler = resultListeners.iterator();
									while (handler.hasNext()) {
										ResultListener resultListener = (ResultListener) handler.next();
										resultListener.onCancelResult(task, "退订失败", smsBody, false);
									}
								}
								removeTask(messageId, noticeId);
								handled = true;
							}
							// Reached when no failure phrase matched: the task stays queued unless
							// "不可退订" removed it above.
							continue;
						} else {
							iterator.remove();
							checkStartTimes.delete(7);
							unsubscribeConfirmTimes.remove(task.getTitle());
							if (task.getRank() > 0) {
								dataStore.updateBusinessStatus(task.getRank(), 3);
							}
							if (resultListeners != null && resultListeners.size() > 0) {
								Iterator handler = resultListeners.iterator();
								while (handler.hasNext()) {
									ResultListener resultListener = (ResultListener) handler.next();
									resultListener.onCancelResult(task, "退订失败", smsBody, false);
								}
							}
							removeTask(messageId, noticeId);
							handled = true;
							continue;
						}
					}

					String cmd = null;
					// Same reply-code priority as for subscriptions: "0", then "1", then "是". When
					// none is present the unsubscribe is failed with status 3 and title "办理结果";
					// otherwise the code is sent and the task stays queued.
					if (smsBody.indexOf("回复0") == -1 && smsBody.indexOf("回复“0”") == -1) {
						if (smsBody.indexOf("回复1") == -1 && smsBody.indexOf("回复“1”") == -1) {
							if (smsBody.indexOf("回复是") != -1 || smsBody.indexOf("回复“是”") != -1) {
								cmd = "是";
							}
						} else {
							cmd = "1";
						}
					} else {
						cmd = "0";
					}

					if (cmd != null) {
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(sender, null, cmd, null, null);
					} else {
						iterator.remove();
						// 办理失败后更新数据库
						checkStartTimes.delete(7);
						unsubscribeConfirmTimes.remove(task.getTitle());
						if (task.getRank() > 0) {
							dataStore.updateBusinessStatus(task.getRank(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							Iterator handler = resultListeners.iterator();
							while (handler.hasNext()) {
								ResultListener resultListener = (ResultListener) handler.next();
								resultListener.onCancelResult(task, "办理结果", smsBody, false);
							}
						}
						removeTask(messageId, noticeId);
					}

					Log.d("CheckSmsHunImpl", "业务办理确认回复： send cmd=" + cmd + ",sender=" + sender);
					handled = true;
					continue;
				} else {
					iterator.remove();
					checkStartTimes.delete(7);
					unsubscribeConfirmTimes.remove(task.getTitle());
					if (task.getRank() > 0) {
						dataStore.updateBusinessStatus(task.getRank(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator handler = resultListeners.iterator();
						while (handler.hasNext()) {
							ResultListener resultListener = (ResultListener) handler.next();
							resultListener.onCancelResult(task, "退订结果", smsBody, true);
						}
					}
					removeTask(messageId, noticeId);
					handled = true;
				}
			}
		}

		return handled;
	}

	/**
	 * Reports one month's bill: a "月总消费" row followed by the item rows, whose values are kept as
	 * strings here, unlike handleBillItems. When the parsed object carries a non-empty "errmsg",
	 * each listener gets onBalanceUpdated(3, errmsg) instead of the bill.
	 */
	private void handleMonthBill(JSONObject resultObject, Date msgDate) {
		if (resultObject != null && resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			ResultHolder holder = new ResultHolder();
			holder.setName("月总消费");
			holder.setValue(Double.valueOf(resultObject.optDouble("total")));
			items.add(holder);
			JSONArray array = resultObject.optJSONArray("items");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject jsonObject = array.getJSONObject(i);
						ResultHolder item = new ResultHolder();
						item.setName(jsonObject.optString("name"));
						item.setValue(jsonObject.optString("value"));
						items.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			Iterator iterator = resultListeners.iterator();
			while (iterator.hasNext()) {
				ResultListener resultListener = (ResultListener) iterator.next();
				String desc = resultObject.optString("errmsg");
				if (desc != null && desc.length() != 0) {
					resultListener.onBalanceUpdated(3, resultObject.optString("errmsg"));
				} else {
					resultListener.onCallDetailsUpdated(resultObject.optInt("year_int"), resultObject.optInt("month_int"), items, msgDate);
				}
			}
		}
	}

	/**
	 * optInt gives 0 when "score" is missing, so listeners then receive 0. A null jsonObject
	 * throws before the listener check.
	 */
	private void handleScore(JSONObject jsonObject, Date msgDate) {
		int score = jsonObject.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			Iterator iterator = resultListeners.iterator();
			while (iterator.hasNext()) {
				ResultListener resultListener = (ResultListener) iterator.next();
				resultListener.onMessageCountUpdated(score);
			}
		}
	}

	// 当天三小时内的缓存结果直接回调,不再发送查询短信.
	private boolean isCheckedRecently(int cmdCode, int year, int month, int day) {
		// The cached string must start with year, month and day concatenated (year Y, month index
		// 4, day 7 gives "Y47"). It is split on "#x": part 1 is the save time in ms and part 2 the
		// data. If that time is within 10800000 ms (3 hours), the data is replayed through
		// notifyCallbacks after a 300 ms pause, and cached type 1 data is also sent as type 2. An
		// unparsable time becomes 0, which counts as stale.
		boolean pattern = false;
		String data = (String) cachedJsons.get(cmdCode);
		if (data != null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(year).append(month).append(day);
			if (data.startsWith(stringBuilder.toString())) {
				String[] array = data.split("#x");
				long msgTime = 0L;

				try {
					msgTime = Long.parseLong(array[1].trim());
				} catch (Exception e) {
					msgTime = 0L;
				}
				if (System.currentTimeMillis() - msgTime <= 10800000L) {
					String dataInfo = array[2];

					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(cmdCode, dataInfo);
					if (cmdCode == 1) {
						notifyCallbacks(2, dataInfo);
					}
					pattern = true;
				}
			}
		}
		return pattern;
	}

	/**
	 * True when the sender starts with any stored subscription prefix; an empty map always gives
	 * false.
	 */
	private boolean isBizSender(String address) {
		boolean pattern = false;
		for (Iterator iterator = bizKeyTimes.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (address.startsWith(key)) {
				pattern = true;
				break;
			}
		}
		return pattern;
	}

	/**
	 * True when the sender starts with a pending exchange destination; used to let those replies
	 * into handleSms.
	 */
	private boolean isTariffSender(String address) {
		boolean pattern = false;
		for (Iterator iterator = exchangeNameTimes.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (address.startsWith(key)) {
				pattern = true;
				break;
			}
		}
		return pattern;
	}

	/**
	 * Reduces a flow reply to MB figures. total is used plus remaining, minus the netTotal of
	 * every "night" or "td" entry, which are summed separately. Example: use 300, remaining 200
	 * and one night entry with total 100 and use 40 give total 400, totalNight 100 and useNight
	 * 40. The "use" key is set only when the reply parses; the other keys are always present,
	 * defaulting to 0.
	 */
	private Map computeFlowSummary(String message) {
		Map map = new HashMap();
		double totalTd = 0.0D;
		double total = 0.0D;
		double totalNight = 0.0D;
		double useNight = 0.0D;
		double useTd = 0.0D;

		JSONObject flowJson = apiClient.parseServices(message);
		if (flowJson != null) {
			double use = flowJson.optDouble("netUse");
			double netLave = flowJson.optDouble("netLave");
			total = use + netLave;
			JSONArray array = flowJson.optJSONArray("netList");
			if (array != null && array.length() > 0) {
				JSONObject object;
				String attr;
				for (int index = 0; index < array.length(); index++) {
					object = array.optJSONObject(index);
					attr = object.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							useNight += object.optDouble("netUse");
							totalNight += object.optDouble("netTotal");
						}
						else if (attr.equals("td")) {
							useTd += object.optDouble("netUse");
							totalTd += object.optDouble("netTotal");
						}
						total -= object.optDouble("netTotal");
					}
				}
			}
			map.put("use", Double.valueOf(use));
		}
		map.put("total", Double.valueOf(total));
		map.put("totalTd", Double.valueOf(totalTd));
		map.put("totalNight", Double.valueOf(totalNight));
		map.put("useTd", Double.valueOf(useTd));
		map.put("useNight", Double.valueOf(useNight));
		return map;
	}

	private void initCollections() {
		// Service codes.
		serviceCodes = new SparseArray();
		// Command texts per query type. queryMonthBill appends "#" plus year and month to the type
		// 3 code; the other types are sent as they are.
		serviceCodes.put(typeBaseInfo, "CXJCZFTC");
		serviceCodes.put(typeCallBill, "105");
		serviceCodes.put(typeSmsBill, "ZD");
		serviceCodes.put(typeWlanBill, "101");
		serviceCodes.put(typeNetBill, "109002");
		serviceCodes.put(typeVoicePackage, "109003");
		serviceCodes.put(typeBizList, "0000");
		serviceCodes.put(typeScore, "108001");

		unsubscribeTimes = new HashMap();
		unsubscribeConfirmTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeNameTimes = new HashMap();
		bizTaskTimes = new HashMap();
		bizKeyTimes = new HashMap();
		subscribeTasks = new ArrayList();
		unsubscribeTasks = new ArrayList();
		exchangeTasks = new ArrayList();
		pendingBills = new SparseArray();
		pendingQueries = new SparseIntArray();
		tariffTasks = new ArrayList();
		tariffTimes = new HashMap();
		cachedJsons = new SparseArray();
		pendingJsons = new SparseArray();
	}

	/**
	 * Returns 1, 2 or 0. With code > 0 the result is 1 when code equals level, otherwise 2.
	 * Otherwise an imsi starting with "0" gives 1 only if its first four characters equal version
	 * (so it must be at least four long); for example imsi "01230000" with version "0123" gives 1.
	 * Any other imsi gives 0 unless it is 7 or 8 characters long or equals "12580".
	 */
	@Override
	public int getNumberType(int code, String imsi, int level, String version) {
		int resultCode = 1;
		if (code > 0) {
			if (code != level) {
				resultCode = 2;
			}
		} else if (imsi.startsWith("0")) {
			if (!imsi.substring(0, 4).equals(version)) {
				resultCode = 2;
			}
		} else if (imsi.length() != 8 && imsi.length() != 7
				&& !imsi.equals("12580")) {
			resultCode = 0;
		}
		return resultCode;
	}

	@Override
	public String getProvinceCode() {
		return "hun";
	}

	/**
	 * Rewrites known operator error texts into two-line messages, for command types 1, 5 and 6 and
	 * only when errorCode is 0. Unmatched texts, other types and a null message are returned
	 * unchanged.
	 */
	@Override
	public String normalizeError(int cmdCode, int errorCode, String errorMsg) {
		switch (cmdCode) {
		case 1:
			if(errorCode == 0 && errorMsg != null) {
				if(errorMsg.indexOf("下账期间暂不提供余额查询") != -1) {
					errorMsg = "已用话费及余额\n正进行月初出帐";
				}
				else if(errorMsg.indexOf("检查不到您的sim卡,") != -1) {
					errorMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case 5:
			if(errorCode == 0 && errorMsg != null) {
				if(errorMsg.indexOf("检查不到您的sim卡,") != -1) {
					errorMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case 6:
			if(errorCode == 0 && errorMsg != null) {
				if(errorMsg.indexOf("暂不提供积分查询") != -1 && errorMsg.indexOf("号后再查询") != -1) {
					errorMsg = "您的累计积分\n正进行月初出账";
				}
				else if(errorMsg.indexOf("检查不到您的sim卡,") != -1) {
					errorMsg = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		default:
			break;
		}
		return errorMsg;
	}

	/**
	 * Lists past business records for this notice that no longer appear in the current month's
	 * saved business list. Records are keyed by title, so a later record with the same title
	 * replaces an earlier one. Without a saved list every record is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int noticeId) {
		List units = new ArrayList();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);

		// Get the unsubscribable bizs from the DB unsubscribe records.
		List bizs = dataStore.getBusinessRecords(imsi, noticeId);

		Map bizMap = new HashMap();

		if (bizs != null && bizs.size() > 0) {
			for (Iterator success = bizs.iterator(); success.hasNext();) {
				ContactInfo i = (ContactInfo) success.next();
				bizMap.put(i.getTitle(), i);
			}
		}

		// 移除本月在用业务中仍存在的业务.
		Calendar cal2 = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal2.get(1), cal2.get(2), 5, imsi);

		if (notice != null) {
			JSONObject resultObject = apiClient.parseValueAddedServices(notice.getContent());
			if (resultObject != null) {
				JSONArray array = resultObject.optJSONArray("bizs");
				if (array != null) {
					for (int i = 0; i < array.length(); ++i) {
						try {
							JSONObject object = array.getJSONObject(i);
							if (bizMap.get(object.optString("name")) != null) {
								bizMap.remove(object.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Add remaining entry to unsubscribe list.
		units.addAll(bizMap.values());

		return units;
	}

	/**
	 * Builds {type, checkTime, param} maps describing the outstanding checks, for a UI that must
	 * attach an unrecognised reply. It applies the same sender rule as handleSms and returns null
	 * when the sender does not qualify. Types 7, 8 and 10 are listed only while their task exists,
	 * with 8 also needing an exchange sender; other types are always listed. A pending
	 * subscription adds a type 9 entry.
	 */
	@Override
	public List getPendingChecks(String address, String message) {
		List result = null;
		if ((checkStartTimes.size() > 0 && (address.startsWith("10086") || isTariffSender(address))) || isBizSender(address)) {
			result = new ArrayList();
			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map map = new HashMap();
				int type = checkStartTimes.keyAt(i);
				long checkTime = ((Long) checkStartTimes.valueAt(i)).longValue();
				map.put("type", Integer.valueOf(type));
				map.put("checkTime", Long.valueOf(checkTime));
				switch (type) {
				case 7:
					if (unsubscribeTasks.size() > 0) {
						map.put("param", ((ContactInfo) unsubscribeTasks.get(0)).getTitle());
						result.add(map);
					}
					break;
				case 8:
					if (exchangeTasks.size() > 0 && isTariffSender(address)) {
						map.put("param", ((PagedItem) exchangeTasks.get(0)).getName());
						result.add(map);
					}
					break;
				case 10:
					if (tariffTasks.size() > 0) {
						map.put("param", ((RecordInfo) tariffTasks.get(0)).getTitle());
						result.add(map);
					}
					break;
				default:
					result.add(map);
				}
			}
			// Only the first stored subscription time is used, with the title from subscribeTasks
			// index 0, since at most one order is pending.
			if (bizTaskTimes.size() > 0 && isBizSender(address)) {
				Iterator iterator = bizTaskTimes.values().iterator();
				if (iterator.hasNext()) {
					Long bizTime = (Long) iterator.next();
					Map map = new HashMap();
					ContactInfo contactInfo = (ContactInfo) subscribeTasks.get(0);
					map.put("type", Integer.valueOf(9));
					map.put("checkTime", bizTime);
					map.put("param", contactInfo.getTitle());
					result.add(map);
				}
			}
		}
		return result;
	}

	/**
	 * Reports the bill for zero-based month of year. It tries the 3-hour cache, then a saved type
	 * 3 notice (the parser takes a one-based month). Otherwise it sends a query for months 1 to 5
	 * back, and tells callbacks that only the last 6 months are offered for anything older or for
	 * the current month.
	 */
	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		boolean handled = true;
		Calendar cal = Calendar.getInstance();
		int today = cal.get(5);
		// The day is set to 1 before year and month, so a current day such as 31 cannot roll the
		// date into the next month when the target month is shorter.
		cal.set(5, 1);
		cal.set(1, year);
		cal.set(2, month);

		if (!isCheckedRecently(3, cal.get(1), cal.get(2), today)) {
			NoticeInfo notice = dataStore.getMonthNotice(year, month, 3, imsi);
			JSONObject jsonObject = null;
			if (notice != null) {
				jsonObject = apiClient.parseMonthlyBill(notice.getContent(), year, month + 1);
			}
			if (jsonObject != null) {
				Date curDate = notice.getReceiveTime();
				handleMonthBill(jsonObject, curDate);
			} else {
				handled = false;
			}
			if (!handled) {
				// Example: now at month index 5 and target month index 2 of the same year gives 3,
				// so a query is sent; the current month gives 0 and only the notice is sent.
				int monthDiff = monthsBetween(cal, Calendar.getInstance());
				if (monthDiff > 0 && monthDiff < 6) {
					StringBuilder cmd = new StringBuilder((String) serviceCodes.get(typeSmsBill));
					String str = null;
					// month is raised to one-based and zero-padded: month index 2 of year Y builds
					// the command with "#Y03". The payload stores month - 1 to return to
					// zero-based, which handleSms adds 1 to again.
					if (month + 1 < 10) {
						StringBuilder result = new StringBuilder("0");
						month++;
						str = result.append(month).toString();
					} else {
						month++;
						str = Integer.valueOf(month).toString();
					}
					cmd.append("#").append(year).append(str);
					ApiResponse message = new ApiResponse();
					message.setYear(year);
					message.setMonth(month - 1);
					sendSms("10086", cmd.toString(), typeSmsBill, message, timeout);
				} else {
					notifyCallbacks(typeSmsBill,"尊敬的客户,短信营业厅暂只提供最近6个月的话费信息查询");
				}
			}
		}
	}

	/**
	 * A saved base-info notice is used when it is younger than cacheInterval, or at any age when
	 * cacheInterval is 0. Otherwise the type 0 command is sent.
	 */
	@Override
	public void queryBaseInfo(long cacheInterval, long timeout) {
		boolean handled = true;
		Calendar cal = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(cal.get(1), cal.get(2), typeBaseInfo, imsi);
		JSONObject jsonObject = null;
		if (notice != null
				&& (System.currentTimeMillis()
						- notice.getReceiveTime().getTime() < cacheInterval || cacheInterval == 0L)) {
			jsonObject = apiClient.parseTariff(notice.getContent());
		}
		if (jsonObject != null) {
			Date curDate = notice.getReceiveTime();
			handleTariffInfo(jsonObject, curDate);
			// A cache hit produces no SMS reply, so during an optimization round the chain is
			// moved on here instead of in handleSms.
			if (optimizing && pendingQueries.indexOfKey(typeBaseInfo) >= 0) {
				optimizeNext(typeBaseInfo);
			}
		} else {
			handled = false;
		}
		if (!handled) {
			sendSms("10086", (String) serviceCodes.get(typeBaseInfo), typeBaseInfo, null, timeout);
		}
	}

	/**
	 * Starts a subscription when none is pending; otherwise listeners are told which order is in
	 * progress. It stores the url_description_title key and sender prefixes, schedules a
	 * HandleBusinessTimeoutTaskB with a text that depends on status and phone, and inserts a
	 * business record whose id goes into rank. Status 0 sends the url text to "10086" directly;
	 * any other status hands the order to OpenBusinessThreadB.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo contactInfo, String phoneNumber, long timeout) {
		Log.e("CheckSmsHunImpl", contactInfo.getTitle() + ","
				+ contactInfo.getUrl() + "," + contactInfo.getDescription()
				+ "," + contactInfo.getLevel());
		if (subscribeTasks.size() == 0) {
			subscribeTasks.add(contactInfo);
			StringBuffer key = new StringBuffer(contactInfo.getUrl());
			key.append("_").append(contactInfo.getDescription()).append("_").append(contactInfo.getTitle());
			long curTime = System.currentTimeMillis();
			bizTaskTimes.put(key.toString(), Long.valueOf(curTime));

			bizKeyTimes.put(contactInfo.getDescription(), Long.valueOf(curTime));
			if (contactInfo.getWebsite() != null && contactInfo.getWebsite().length() > 0) {
				bizKeyTimes.put(contactInfo.getWebsite(), Long.valueOf(curTime));
			}

			StringBuilder sb = new StringBuilder();
			if (contactInfo.getStatus() == 1 && contactInfo.getPhone() != null && contactInfo.getPhone().length() > 0) {
				sb.append("尊敬的").append(contactInfo.getPhone()).append("客户，您好！您申请开通").append(contactInfo.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			} else {
				sb.append("尊敬的客户，您好！您申请开通").append(contactInfo.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}

			HandleBusinessTimeoutTaskB task = new HandleBusinessTimeoutTaskB(this, key.toString(), contactInfo, sb);
			// The timeout task is keyed by the same time value stored in bizTaskTimes, which is
			// how removeBizTask later finds and cancels it.
			pendingMap.put(Long.valueOf(curTime), task);
			timer.schedule(task, timeout);
			contactInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi,
					contactInfo.getTitle(), contactInfo.getLevel(),
					contactInfo.getPriority(), -1, contactInfo.getTotal(),
					contactInfo.getWeight()));

			if (contactInfo.getStatus() == 0) {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage("10086", null,
						contactInfo.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
						ResultListener resultListener = (ResultListener) iterator.next();
						resultListener.onOrderResult(contactInfo, "温馨提示", "尊敬的客户！系统已为您提交开通"
										+ contactInfo.getTitle()
										+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",
								false);
					}
				}
				return;
			} else {
				new OpenBusinessThreadB(this, phoneNumber, contactInfo).start();
			}

			return;
		} else {
			ContactInfo contactInfo1 = (ContactInfo) subscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onOrderResult(contactInfo, "温馨提示","同一时刻只能办理一个业务，正在办理的是： " + contactInfo1.getTitle() + "，请您关闭“温馨提示”框等候！",false);
				}
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Starts an unsubscribe when none is pending. The first step is a business-list query (type 5)
	 * with a BizQueryTimeoutTask. The reply reaches handleBizList through handleSms, and that
	 * method sends the matching index to confirm. resultListeners is iterated here without a null
	 * or size check.
	 */
	@Override
	public void unsubscribeBiz(String bizName, Integer bizLevel, long timeout) {
		if (unsubscribeTasks.size() == 0) {
			// 加入检测任务
			unsubscribeTimes.put(bizName, Long.valueOf(System.currentTimeMillis()));

			ContactInfo contactInfo = new ContactInfo();
			contactInfo.setTitle(bizName);
			contactInfo.setPriority(2);
			contactInfo.setLevel(bizLevel.intValue());
			unsubscribeTasks.add(contactInfo);

			for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
				ResultListener resultListener = (ResultListener) iterator.next();
				resultListener.onCancelResult(contactInfo, "温馨提示",
						"即将为您办理退订业务，本次退订的是" + bizName
								+ "，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}

			sendSmsWithTask("10086", serviceCodes.get(typeBizList).toString(), typeBizList, null, new BizQueryTimeoutTask(this, 5, bizName, contactInfo), timeout);
		} else {
			ContactInfo contactInfo = (ContactInfo) unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onCancelResult(contactInfo, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+ contactInfo.getTitle() + "，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}

	/**
	 * Starts a package change when none is pending. The caller's content is sent to number with a
	 * fixed 300000 ms timeout task, and count is stored as the package id both on the task and in
	 * the new database record.
	 */
	@Override
	public void changePackage(String title, Integer count, String number, String content) {
		if (tariffTasks.size() == 0) {
			RecordInfo recordInfo = new RecordInfo();
			recordInfo.setPackageId(count.intValue());
			recordInfo.setTitle(title);
			recordInfo.setSmsBody(content);
			recordInfo.setSmsNumber(number);
			tariffTasks.add(recordInfo);
			tariffTimes.put(title, Long.valueOf(System.currentTimeMillis()));
			recordInfo.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, title, count.intValue(), -1));
			sendSmsWithTask(number, content, 10, null, new ChangePackageTimeoutWithRuleTask(this, 10, title, recordInfo), 300000L);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onSmsSent("温馨提示","即将为您更换资费套餐，您本次办理的是" + title + "，请您关闭“温馨提示”框等候！",false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				RecordInfo recordInfo = (RecordInfo) tariffTasks.get(0);
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onSmsSent("温馨提示","同一时刻只能更换一个资费套餐，正在办理的是：" + recordInfo.getTitle()+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Starts a point exchange when none is pending. dest is recorded in exchangeNameTimes before
	 * sending, so its reply passes isTariffSender and reaches handleExchangeReply.
	 */
	@Override
	public void exchangeIntegral(String bizTitle, Integer score, String dest, String body, long timeout) {
		if (exchangeTasks.size() == 0) {
			PagedItem item = new PagedItem();
			item.setScore(score.intValue());
			item.setName(bizTitle);
			item.setSmsBody(body);
			item.setSmsNumber(dest);
			exchangeTasks.add(item);
			exchangeTimes.put(bizTitle, Long.valueOf(System.currentTimeMillis()));
			exchangeNameTimes.put(dest, Long.valueOf(System.currentTimeMillis()));
			item.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, bizTitle, score.intValue(), -1));
			sendSmsWithTask(dest, body, 8, null, new ExchangeTimeoutTask2(this, 8, bizTitle, dest, item), timeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onSmsConfirmed("温馨提示","即将为您兑换积分商品，您本次兑换的是" + bizTitle + "，请您关闭“温馨提示”框等候！",false);
				}
			}
		} else {
			if (resultListeners != null && resultListeners.size() > 0) {
				PagedItem item = (PagedItem) exchangeTasks.get(0);
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onSmsConfirmed("温馨提示","同一时刻只能兑换一个商品，正在兑换的是：" + item.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * True when the current month's saved business list contains bizName after trimming and
	 * removing '*' on both sides; false with no saved list or a null name.
	 */
	@Override
	public boolean isBizActive(String bizName) {
		boolean pattern = false;
		if (bizName != null) {
			bizName = bizName.trim().replace("*", "");
			Calendar cal2 = Calendar.getInstance();
			NoticeInfo notice = dataStore.getMonthNotice(cal2.get(1), cal2.get(2), 5, imsi);
			if (notice != null) {
				JSONObject resultObject = apiClient.parseValueAddedServices(notice.getContent());
				if (resultObject != null) {
					JSONArray array = resultObject.optJSONArray("bizs");
					if (array != null) {
						for (int i = 0; i < array.length(); ++i) {
							try {
								JSONObject object = array.getJSONObject(i);
								String tmp = object.optString("name").trim().replace("*", "");
								if (bizName.equals(tmp)) {
									pattern = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return pattern;
	}

	// 按当前等待中的查询类型解析运营商回复的短信.
	@Override
	public boolean handleSms(String sender, String smsBody, int noticeId) {
		// Entry point for incoming SMS. A message is examined when checks are pending and the
		// sender starts with "10086" or an exchange destination, or when it matches a subscription
		// sender prefix. One else-if branch per pending type then runs, chosen by type and key
		// phrases; the first match wins, so the order of branches matters. A branch that parses
		// clears its start time, saves the notice and notifies listeners.
		boolean handled = false;
		NoticeInfo notice = new NoticeInfo();
		notice.setContent(smsBody);
		notice.setReceiveTime(new Date());
		if (checkStartTimes.size() > 0 && (sender.startsWith("10086") || isTariffSender(sender)) || isBizSender(sender)) {
			Log.e(MainActivity.TAG, "smsNumber=" + sender + ",smsBody=" + smsBody);
			Calendar cal = Calendar.getInstance();
			int year = cal.get(1);
			int month = cal.get(2);
			int day = cal.get(5);
			// The same phrases can answer a pending type 3 or type 2 query, so type 3 (a past
			// month's bill) is tried first, and type 2 runs only if type 3 did not handle the
			// message.
			if ((((Long) checkStartTimes.get(2, Long.valueOf(-1L))).longValue() != -1L
					|| ((Long) checkStartTimes.get(3, Long.valueOf(-1L))).longValue() != -1L)
					&& (smsBody.indexOf("总话费为") != -1
					|| smsBody.indexOf("您此次操作失败") != -1)) {
				if (((Long) checkStartTimes.get(3, Long.valueOf(-1L))).longValue() != -1L) {
					long checkTime = (Long) checkStartTimes.get(3, Long.valueOf(-1L));
					removeTask(checkTime, noticeId);
					try {
						ApiResponse param = (ApiResponse) pendingPayloads.get(3);
						if (param != null) {
							JSONObject object = apiClient.parseMonthlyBill(smsBody, param.getYear(), param.getMonth() + 1);
							if (object != null) {
								dataStore.saveNotice(iccid, imsi, deviceId, "hun", param.getYear(), param.getMonth(), 0, 3, smsBody);
								handleMonthBill(object, new Date());
								handled = true;
								checkStartTimes.delete(3);
								pendingPayloads.delete(3);
								// Walks the first pending batch: months that already hold a bill
								// count as finished, the month matching this reply takes the
								// parsed object, and at most one further month's pending command
								// is sent. Example: a batch of 3 with two bills filled becomes 3
								// of 3 after this reply, and handleBillItems reports the average.
								if (pendingBills.size() > 0) {
									int sent = 0;
									int finished = 0;
									List bills = (List) pendingBills.valueAt(0);
									for (Iterator iterator = bills.iterator(); iterator.hasNext();) {
										ApiResponse bill = (ApiResponse) iterator.next();
										if (bill.getBill() != null) {
											finished++;
										} else if (bill.getYear() == param.getYear() && bill.getMonth() == param.getMonth()) {
											bill.setBill(object);
											bill.setPendingCommand((String) null);
											finished++;
										} else if (bill.getPendingCommand() != null && sent == 0) {
											// 一次只发送下一个月份的查询
											sendSms("10086", bill.getPendingCommand(), 3, bill, 300000L);
											sent++;
										}
									}
									if (finished == bills.size()) {
										handleBillItems(bills, new Date());
									}
								}
								// The cached type 3 string is dropped so the next query does not
								// replay the old result.
								cachedJsons.remove(3);
							}
						} else {
							checkStartTimes.delete(3);
						}
					} catch (Exception e) {
						// On a parse or save failure the type 3 check is closed and reported with
						// the payload's one-based month, if a payload is still stored.
						checkStartTimes.delete(3);
						ApiResponse param = (ApiResponse) pendingPayloads.get(3);
						if (param != null) {
							reportError(e.fillInStackTrace(), 3, checkTime, new Date().getTime(), smsBody, param.getYear(), param.getMonth() + 1);
						}
					}
				}
				// Falls through to the current bill detail when type 3 was absent or did not
				// handle the message.
				if (!handled && ((Long) checkStartTimes.get(2, Long.valueOf(-1L))).longValue() != -1L) {
					long checkTime = (Long) checkStartTimes.get(2, Long.valueOf(-1L));
					removeTask(checkTime, noticeId);
					try {
						JSONObject object = apiClient.parseBillDetail(smsBody);
						if (object != null) {
							dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 2, smsBody);
							handleBillDetail(object, new Date());
							handled = true;
							checkStartTimes.delete(2);
							if (optimizing) {
								optimizeNext(2);
							}
							cachedJsons.remove(2);
						}
					} catch (Exception e) {
						checkStartTimes.delete(2);
						reportError(e.fillInStackTrace(), 2, checkTime, new Date().getTime(), smsBody);
					}
				}
			} else if (((Long) checkStartTimes.get(1, Long.valueOf(-1L))).longValue() != -1L
					&& smsBody.indexOf("您本月产生话费") != -1) {
				long checkTime = (Long) checkStartTimes.get(1, Long.valueOf(-1L));
				removeTask(checkTime, noticeId);
				try {
					JSONObject object = apiClient.parseBalance(smsBody);
					if (object != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 1, smsBody);
						handled = true;
						checkStartTimes.delete(1);
						cachedJsons.remove(1);
						handleBalance(object, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(1);
					reportError(e.fillInStackTrace(), 1, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(0, Long.valueOf(-1L))).longValue() != -1L
					&& (smsBody.indexOf("品牌资费为") != -1
					|| smsBody.indexOf("暂未查询到基础套餐信息") != -1)) {
				long checkTime = (Long) checkStartTimes.get(0, Long.valueOf(-1L));
				removeTask(checkTime, noticeId);
				try {
					JSONObject object = apiClient.parseTariff(smsBody);
					if (object != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 0, smsBody);
						handleTariffInfo(object, new Date());
						handled = true;
						checkStartTimes.delete(0);
						if (optimizing) {
							optimizeNext(0);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(0);
					reportError(e.fillInStackTrace(), 0, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(5, Long.valueOf(-1L))).longValue() != -1L
					&& (smsBody.indexOf("您订购的套餐外包月增值业务有") != -1
					|| smsBody.indexOf("您未使用包月类增值业务") != -1)) {
				long checkTime = (Long) checkStartTimes.get(5, Long.valueOf(-1L));
				removeTask(checkTime, noticeId);
				try {
					JSONObject object = apiClient.parseValueAddedServices(smsBody);
					if (object != null) {
						// handleBizList runs before saveNotice, so its diff compares this reply
						// with the list saved earlier in the month.
						handleBizList(sender, object, new Date());
						dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 5, smsBody);
						handled = true;
						checkStartTimes.delete(5);
						if (optimizing) {
							optimizeNext(5);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(5);
					reportError(e.fillInStackTrace(), 5, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(4, Long.valueOf(-1L))).longValue() != -1L
					&& smsBody.indexOf("您已开通") != -1) {
				long checkTime = (Long) checkStartTimes.get(4, Long.valueOf(-1L));
				removeTask(checkTime, noticeId);
				try {
					JSONObject object = apiClient.parseServices(smsBody);
					if (object != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 4, smsBody);
						handled = true;
						checkStartTimes.delete(4);
						// The parsed flow reply replaces the emptyJson marker in slot 4; if
						// parsing fails the slot keeps whatever it held.
						pendingJsons.put(4, object);
					} else {
						handled = false;
					}
					// 流量和语音两条短信都收到后再一起处理
					if (pendingJsons.get(4) != emptyJson && pendingJsons.get(24) != emptyJson) {
						JSONObject voiceJson = (JSONObject) pendingJsons.get(24);
						// Clearing both slots lets the next queryFreeUsage send again, since it
						// only sends when pendingJsons is empty.
						pendingJsons.clear();
						handleFlowUsage(object, voiceJson, new Date());
						if (optimizing) {
							optimizeNext(4);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(4);
					reportError(e.fillInStackTrace(), 4, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(24, Long.valueOf(-1L))).longValue() != -1L
					&& (smsBody.indexOf("您本月开通的是") != -1
					|| smsBody.indexOf("此业务只对全球通套餐客户") != -1
					|| smsBody.indexOf("您暂未订购任何语音套餐") != -1)) {
				long checkTime = (Long) checkStartTimes.get(24, Long.valueOf(-1L));
				removeTask(checkTime, noticeId);
				try {
					JSONObject object = apiClient.parseVoicePackage(smsBody);
					if (object != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 24, smsBody);
						handled = true;
						checkStartTimes.delete(24);
						pendingJsons.put(24, object);
					} else {
						handled = false;
					}
					if (pendingJsons.get(4) != emptyJson && pendingJsons.get(24) != emptyJson) {
						JSONObject flowJson = (JSONObject) pendingJsons.get(4);
						pendingJsons.clear();
						handleFlowUsage(flowJson, object, new Date());
						if (optimizing) {
							optimizeNext(4);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(24);
					reportError(e.fillInStackTrace(), 24, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(6, Long.valueOf(-1L))).longValue() != -1L
					&& (smsBody.indexOf("您的积分为") != -1
					|| smsBody.indexOf("您的M值为") != -1)) {
				long checkTime = (Long) checkStartTimes.get(6, Long.valueOf(-1L));
				removeTask(checkTime, noticeId);
				try {
					JSONObject object = apiClient.parseScore(smsBody);
					if (object != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, "hun", year, month, day, 6, smsBody);
						handleScore(object, new Date());
						handled = true;
						checkStartTimes.delete(6);
					}
				} catch (Exception e) {
					checkStartTimes.delete(6);
					reportError(e.fillInStackTrace(), 6, checkTime, new Date().getTime(), smsBody);
				}
			} else if (((Long) checkStartTimes.get(7, Long.valueOf(-1L))).longValue() != -1L && unsubscribeTasks.size() > 0) {
				// Types 7, 8 and 10 and the subscription path hand off to their reply handlers,
				// passing the recorded start time as the message id to remove.
				handled = handleUnsubscribeReply(sender, smsBody, ((Long) checkStartTimes.get(7, Long.valueOf(-1L))).longValue(), noticeId);
			} else if (((Long) checkStartTimes.get(8, Long.valueOf(-1L))).longValue() != -1L && exchangeTasks.size() > 0 && isTariffSender(sender)) {
				handled = handleExchangeReply(sender, smsBody, ((Long) checkStartTimes.get(8, Long.valueOf(-1L))).longValue(), noticeId);
			} else if (((Long) checkStartTimes.get(10, Long.valueOf(-1L))).longValue() != -1L && tariffTasks.size() > 0) {
				handled = handleTariffReply(sender, smsBody, ((Long) checkStartTimes.get(10, Long.valueOf(-1L))).longValue(), noticeId);
			} else if (bizTaskTimes.size() > 0 && isBizSender(sender)) {
				handled = handleSubscribeReply(sender, smsBody, noticeId);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		// 三分钟内发过查询却无法识别的回复,交给界面处理
		if (!handled && (sender.startsWith("10086") || isTariffSender(sender))) {
			// The latest send time across sentTimes decides whether an unrecognised reply from the
			// service number or an exchange sender is offered to the UI.
			long lastSendTime = 0L;
			for (int i = 0; i < sentTimes.size(); i++) {
				Long sendTime = (Long) sentTimes.valueAt(i);
				if (sendTime != null && sendTime > lastSendTime) {
					lastSendTime = sendTime;
				}
			}
			// Within 180000 ms (3 minutes) of the last send, the message is marked handled even if
			// no listener was told about it.
			if (lastSendTime != 0L && System.currentTimeMillis() - lastSendTime < 180000L) {
				List notices = getPendingChecks(sender, smsBody);
				if (notices != null && notices.size() > 0 && resultListeners != null && resultListeners.size() > 0) {
					for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
						ResultListener listener = (ResultListener) iterator.next();
						listener.onSmsRecordsLoaded(sender, smsBody, notices);
					}
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Expires a pending subscription older than 360000 ms (6 minutes), clearing its keys and
	 * writing status 4. If an order is still pending, listeners are told which one and true is
	 * returned.
	 */
	@Override
	public boolean checkPendingBiz(String imsi, String bizTitle, String phoneNumber) {
		boolean pattern = false;
		ContactInfo info;
		int i;
		for (i = 0; i < subscribeTasks.size(); i++) {
			info = (ContactInfo) subscribeTasks.get(i);
			if (info != null) {
				StringBuffer key = new StringBuffer(info.getUrl());
				key.append("_").append(info.getDescription()).append("_").append(info.getTitle());
				Long bizTime = (Long) bizTaskTimes.get(key.toString());
				if (System.currentTimeMillis() - bizTime.longValue() > 360000L) {
					subscribeTasks.remove(i);
					bizTaskTimes.remove(key.toString());
					bizKeyTimes.remove(info.getDescription());
					bizKeyTimes.remove(info.getWebsite());
					if (info.getRank() > 0) {
						dataStore.updateBusinessStatus(info.getRank(), 4);
					}
				}
			}
		}
		if (subscribeTasks.size() > 0) {
			info = (ContactInfo) subscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onOrderResult(info, "温馨提示","同一时刻只能办理一个业务，正在办理的是： " + info.getTitle()+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
			pattern = true;
		}
		return pattern;
	}

	// 从本月在用业务中查找指定类型业务的费用.
	@Override
	public double getFee(int noticeID) {
		// Looks in the current month's saved business list for the first entry whose name contains
		// the keyword for the requested type (1, 2 or 3) and whose value is positive. Other types,
		// a missing list or no match return 0.
		double pattern = 0.0D;
		boolean handled = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBizList, imsi);
		
		JSONObject jsonObject = null;
		JSONArray array = null;
		if (notice != null && notice.getContent() != null) {
			jsonObject = apiClient.parseValueAddedServices(notice.getContent());
		}
		if (jsonObject != null) {
			array = jsonObject.optJSONArray("bizs");
			handled = true;
		}
		if (handled && array != null && array.length() > 0) {
			String str = null;
			switch (noticeID) {
			case typeWlanBill:
				str = "WLAN";
				break;
			case typeCallBill:
				str = "数据流量";
				break;
			case typeSmsBill:
				str = "短信";
				break;
			default:
				break;
			}
			if (str != null) {
				for (int index = 0; index < array.length(); index++) {
					try {
						JSONObject object = array.getJSONObject(index);
						if (object != null) {
							String name = object.optString("name");
							double value = object.optDouble("value");
							// optDouble yields NaN for a missing value, and NaN > 0 is false, so
							// such entries are skipped.
							if (name.indexOf(str) != -1 && value > 0.0D) {
								pattern = value;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return pattern;
	}

	/**
	 * A cacheInterval between 1 and 60000 ms skips the 3-hour cache and goes straight to the saved
	 * notice. Any other value first tries the cache and returns if it replayed. Example: 20000
	 * uses a saved notice younger than 20 s or else sends a query; 0 accepts a saved notice of any
	 * age.
	 */
	@Override
	public void queryBalance(long cacheInterval, long timeout) {
		boolean handled = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (cacheInterval <= 60000L
				&& cacheInterval != 0L
				|| !isCheckedRecently(typeWlanBill, year, month, day)) {

			NoticeInfo notice = dataStore.getMonthNotice(year, month, typeWlanBill, imsi);
			if (notice != null
					&& (System.currentTimeMillis() - notice.getReceiveTime().getTime() < cacheInterval || cacheInterval == 0L)) {
				JSONObject resultObject = apiClient.parseBalance(notice.getContent());
				if (resultObject != null) {
					handled = true;
					Date curDate = notice.getReceiveTime();
					handleBalance(resultObject, curDate);
				}
			}
			if (!handled)
				sendSms(operatorNumber, serviceCodes.get(typeWlanBill).toString(), typeWlanBill, null, timeout);
		}
	}

	/**
	 * Drops a queued unsubscribe whose first phase is older than 660000 ms or whose confirmation
	 * phase is older than 360000 ms, writing status 4. It returns true and notifies listeners
	 * while one remains, and false otherwise.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String imsi) {
		boolean pattern = true;
		ContactInfo bizTarget;
		for (int i = 0; i < unsubscribeTasks.size(); i++) {
			bizTarget = (ContactInfo) unsubscribeTasks.get(i);
			if (bizTarget != null) {
				String bizTitle = bizTarget.getTitle();
				boolean timeout = false;
				Long timeVal = (Long) unsubscribeTimes.get(bizTitle);
				if (timeVal != null && System.currentTimeMillis() - timeVal.longValue() > 660000L) {
					unsubscribeTimes.remove(bizTitle);
					timeout = true;
				}
				timeVal = (Long) unsubscribeConfirmTimes.get(bizTitle);
				if (timeVal != null && System.currentTimeMillis() - timeVal.longValue() > 360000L) {
					unsubscribeConfirmTimes.remove(bizTitle);
					timeout = true;
				}
				if (timeout) {
					unsubscribeTasks.remove(i);
					if (bizTarget.getRank() > 0) {
						dataStore.updateBusinessStatus(bizTarget.getRank(), 4);
					}
				}
			}
		}
		if (unsubscribeTasks.size() > 0) {
			bizTarget = (ContactInfo) unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onCancelResult(bizTarget, "温馨提示",
							"同一时刻只能退订一个业务，正在退订的是："
									+ bizTarget.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		} else {
			pattern = false;
		}
		return pattern;
	}

	// 缓存的短信在有效期内时直接使用,否则发送短信查询.
	@Override
	public void queryBill(long mininum, long timeout) {
		boolean handled = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (mininum <= 60000L && mininum != 0L
				|| !isCheckedRecently(typeCallBill, year, month, day)) {
			NoticeInfo notice = dataStore.getMonthNotice(year, month, typeCallBill, imsi);
			if (notice != null
					&& (System.currentTimeMillis() - notice.getReceiveTime().getTime() < mininum || mininum == 0L)) {
				JSONObject resultObject = apiClient.parseBillDetail(notice.getContent());
				if (resultObject != null) {
					handled = true;
					Date curDate = notice.getReceiveTime();
					handleBillDetail(resultObject, curDate);
				}
			}
			if (!handled) {
				StringBuilder sb = new StringBuilder((String) serviceCodes.get(typeCallBill));
				ApiResponse message = new ApiResponse();
				message.setYear(year);
				message.setMonth(month);
				sendSms(operatorNumber, sb.toString(), typeCallBill, message, timeout);
			}
		}
	}

	/**
	 * Expires a queued exchange older than 660000 ms, clearing both maps and writing status -2.
	 * Returns true, with a notice to listeners, while one remains.
	 */
	@Override
	public boolean checkPendingExchange(String imsi) {
		boolean pattern = false;
		PagedItem item;
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				item = (PagedItem) exchangeTasks.get(i);
				if (item != null) {
					String bizTitle = item.getName();
					Long timeVal = (Long) exchangeTimes.get(bizTitle);
					if (timeVal != null && System.currentTimeMillis() - timeVal.longValue() > 660000L) {
						exchangeTimes.remove(bizTitle);
						exchangeNameTimes.remove(item.getSmsNumber());
						exchangeTasks.remove(i);
						if (item.getRecordId() > 0) {
							dataStore.updateExchangeStatus(item.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (exchangeTasks.size() > 0) {
			item = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："
							+ item.getName() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			pattern = true;
		}
		return pattern;
	}

	// 查询流量及语音优惠包信息.
	@Override
	public void queryFreeUsage(long cacheInterval, long timeout) {
		boolean handled = false;
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH);
		NoticeInfo flowMsg = dataStore.getMonthNotice(currentYear, currentMonth, typeNetBill, imsi);
		NoticeInfo voiceMsg = dataStore.getMonthNotice(currentYear, currentMonth, typeVoicePackage, imsi);
		if (flowMsg != null && voiceMsg != null) {
			long gap = flowMsg.getReceiveTime().getTime() - voiceMsg.getReceiveTime().getTime();
			// The saved pair is used only if both were received within 5 minutes of each other and
			// the flow notice is younger than cacheInterval; 0 here never counts as fresh.
			if (gap > -300000L && gap < 300000L) {
				if (flowMsg != null
						&& System.currentTimeMillis() - flowMsg.getReceiveTime().getTime() < cacheInterval) {
					JSONObject flowSmsJson = apiClient.parseServices(flowMsg.getContent());
					JSONObject callSmsJson = apiClient.parseVoicePackage(voiceMsg.getContent());
					if (flowSmsJson != null && callSmsJson != null) {
						handled = true;
						Date msgDate = flowMsg.getReceiveTime();
						handleFlowUsage(flowSmsJson, callSmsJson, msgDate);
					}
				}
			}
		}
		// Both slots are marked emptyJson before the two queries are sent. A non-empty
		// pendingJsons means a pair is already outstanding, so no second pair is sent.
		if (!handled && pendingJsons.size() == 0) {
			pendingJsons.put(typeNetBill, this.emptyJson);
			pendingJsons.put(typeVoicePackage, this.emptyJson);
			sendSmsWithTask(operatorNumber, serviceCodes.get(typeNetBill).toString(), typeNetBill, null, new ClearBufferTask(this, 4), timeout);
			sendSmsWithTask(operatorNumber, (String) serviceCodes.get(typeVoicePackage), typeVoicePackage, null, new ClearCacheTask(this, 24), timeout);
		}
	}

	// 查询所有在用业务.
	@Override
	public void queryBizList(long cacheInterval, long timeout) {
		boolean handled = false;
		Calendar cal = Calendar.getInstance();
		NoticeInfo bizMsg = dataStore.getMonthNotice(cal.get(1), cal.get(2), typeBizList, imsi);
		if (bizMsg != null
				&& System.currentTimeMillis() - bizMsg.getReceiveTime().getTime() < cacheInterval) {
			JSONObject resultObject = apiClient.parseValueAddedServices(bizMsg.getContent());
			if (resultObject != null) {
				handled = true;
				Date curDate = bizMsg.getReceiveTime();
				handleBizList((String) null, resultObject, curDate);
			}
		}
		if (!handled) {
			sendSms(operatorNumber, (String) serviceCodes.get(typeBizList), typeBizList, null, timeout);
		}
	}

	/**
	 * Expires a queued package change older than 660000 ms with status -2, and returns true with a
	 * listener notice while one remains.
	 */
	@Override
	public boolean checkPendingPackageChange(String imsi) {
		boolean pattern = false;
		RecordInfo bizTarget;

		if (tariffTasks.size() > 0) {
			for (int i = 0; i < tariffTasks.size(); i++) {
				bizTarget = (RecordInfo) tariffTasks.get(i);
				if (bizTarget != null) {
					String bizTitle = bizTarget.getTitle();
					Long timeVal = (Long) tariffTimes.get(bizTitle);
					if (timeVal != null
							&& System.currentTimeMillis() - timeVal.longValue() > 660000L) {
						tariffTimes.remove(bizTitle);
						tariffTasks.remove(i);
						if (bizTarget.getRecordId() > 0) {
							dataStore.updatePackageChangeStatus(bizTarget.getRecordId(), -2);
						}
					}
				}
			}
		}
		if (tariffTasks.size() > 0) {
			bizTarget = (RecordInfo) tariffTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				for (Iterator iterator = resultListeners.iterator(); iterator.hasNext();) {
					ResultListener resultListener = (ResultListener) iterator.next();
					resultListener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是："
							+ bizTarget.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
			pattern = true;
		}
		return pattern;
	}

	/**
	 * Returns recommended top-up items when remaining general data is at or below the threshold
	 * from loadNetSettings, and null otherwise or without a saved flow notice. Used bytes start
	 * from local statistics; night, TD and idle-hour traffic is subtracted, and top-ups opened
	 * since the notice add MB to the total.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(1);
		int currentMonth = cal.get(2);
		UsageStatistics usageStatistics = getMonthStatistics(currentYear, currentMonth, true);
		long usedBytes;
		if (usageStatistics != null) {
			usedBytes = usageStatistics.getReceivedBytes() + usageStatistics.getSentBytes() + usageStatistics.getExtraBytes();
		} else {
			usedBytes = 0L;
		}
		NoticeInfo netMsg = dataStore.getMonthNotice(currentYear, currentMonth, typeNetBill, imsi);
		if (netMsg != null && netMsg.getContent() != null) {
			Map summaryData = this.computeFlowSummary(netMsg.getContent());
			double totalMB = (Double) summaryData.get("total");
			double useMB = (Double) summaryData.get("use");
			double totalTD = (Double) summaryData.get("totalTd");
			double useTD = (Double) summaryData.get("useTd");
			// 本地统计比短信中的已用流量多出8M以上时,改用短信时间之后的本地统计
			if (usedBytes - (long) (1024.0 * useMB * 1024.0) > 8388608L) {
				cal.setTime(netMsg.getReceiveTime());
				UsageStatistics statistics = dataStore.getUsageSince(imsi, currentYear, currentMonth, cal.get(5), cal.get(11));
				if (statistics != null) {
					statistics.setExtraBytes(getFreeQuota(currentYear, currentMonth, 0));
					usedBytes = (long) (useMB * 1024L * 1024L) + statistics.getReceivedBytes() + statistics.getSentBytes() + statistics.getExtraBytes();
				}
			}
			double useNight = (Double) summaryData.get("useNight");
			if (useNight > 0.0) {
				usedBytes -= (long) (1024.0 * useNight * 1024.0);
			}
			if (useTD > 0.0) {
				usedBytes -= (long) (1024.0 * useTD * 1024.0);
			}
			// A notice mentioning "闲时包" also removes locally counted traffic between hours 23 and
			// 6 of the notice's day.
			if (netMsg.getContent().indexOf("闲时包") != -1) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(netMsg.getReceiveTime());
				int year_int = calendar.get(1);
				int month_int = calendar.get(2);
				int day_int = calendar.get(5);
				UsageStatistics statistics = dataStore.getUsageBetweenHours(imsi, year_int,
						month_int, day_int, 23, 6);
				if (statistics != null) {
					usedBytes -= statistics.getReceivedBytes() + statistics.getSentBytes();
				}
			}
			List extraContacts = dataStore.getOpenedBusinessesSince(imsi, netMsg.getReceiveTime());
			Iterator iterator = extraContacts.iterator();
			while (iterator.hasNext()) {
				Map contact = (Map) iterator.next();
				String bizName = (String) contact.get("name");
				if (bizName == null) {
					continue;
				}
				// Top-ups opened after the notice are not in its figures, so their sizes are added
				// by name: 10, 70 or 150 MB.
				if (bizName.indexOf("3元") != -1 && bizName.indexOf("加油包") != -1) {
					totalMB += 10.0;
				} else if (bizName.indexOf("10元") != -1
						&& bizName.indexOf("加油包") != -1) {
					totalMB += 70.0;
				} else if (bizName.indexOf("20元") != -1
						&& bizName.indexOf("加油包") != -1) {
					totalMB += 150.0;
				}
			}

			ScheduleItem scheduleItem = loadNetSettings();
			// Remaining MB is totalMB minus used bytes divided by 1024 twice. Example: total 500
			// and 495 MB used leave 5, which is compared with the threshold.
			if (totalMB - usedBytes / 1024.0 / 1024.0 <= scheduleItem.getThreshold()) {
				List list;
				// Without TD data the configured recommendations are returned with priority 1 and
				// total 2, or a single default top-up item if none are configured.
				if (totalTD == 0.0D) {// 没有TD流量
					list = new ArrayList();
					List items = scheduleItem.getRecommendations();
					if (items != null && items.size() != 0) {
						for (Iterator itemIterator = items.iterator(); itemIterator.hasNext();) {
							ContactInfo unit = (ContactInfo) itemIterator.next();
							unit.setPriority(1);
							unit.setTotal(2);
							list.add(unit);
						}
					} else {
						ContactInfo unit = new ContactInfo();
						unit.setName("net");
						unit.setUrl("302007");
						unit.setDescription("10086");
						unit.setTitle("10元流量自动加油包");
						unit.setRegion("成功订购10元流量自动加油包");
						unit.setImagePath("流量已不足9M，建议开通10元加油包\n超流量费100元，优化后可省90元。");
						unit.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量自动加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						unit.setPriority(1);
						unit.setTotal(2);
						list.add(unit);
					}
					return list;
				}
				// This second test uses only the SMS figures, excluding night and TD use, and
				// returns null when that remainder is still above the threshold.
				if (totalMB - (useMB - useNight - useTD) <= scheduleItem.getThreshold()) {
					list = new ArrayList();
					double leftTD = totalTD - useTD;
					cal.setTime(netMsg.getReceiveTime());
					UsageStatistics todayUseStatistics = dataStore.getUsageSince(imsi, currentYear, currentMonth, cal.get(5), cal.get(11));
					// Local traffic since the notice is divided with long arithmetic, so it is
					// truncated to whole MB; 3.5 MB counts as 3.0.
					double tdStart = todayUseStatistics != null ? (todayUseStatistics.getReceivedBytes() + todayUseStatistics.getSentBytes()) / 1024L / 1024L : 0.0;
					List items = scheduleItem.getRecommendations();
					ContactInfo unit;
					if (items != null && items.size() != 0) {
						unit = null;
					} else {
						unit = new ContactInfo();
						unit.setName("net");
						unit.setUrl("302007");
						unit.setDescription("10086");
						unit.setTitle("10元流量自动加油包");
						unit.setRegion("成功订购10元流量自动加油包");
						unit.setImagePath("流量已不足9M，建议开通10元加油包\n超流量费100元，优化后可省90元。");
						unit.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量自动加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
						unit.setPriority(1);
						unit.setTotal(2);
						list.add(unit);
					}
					// When remaining TD data is also low, configured items get their "all low"
					// texts; otherwise the default item or configured items get the "normal low"
					// texts suggesting TD use.
					if (leftTD - tdStart <= scheduleItem.getThreshold())// TD无剩余
					{
						if (items != null && items.size() > 0) {
							Iterator itemIterator = items.iterator();
							while (itemIterator.hasNext()) {
								ContactInfo unitItem = (ContactInfo) itemIterator.next();
								// The texts are replaced only when both tip and detail are
								// non-empty; otherwise the item keeps its own.
								if (!(DownloadUtils.isEmpty(unitItem.getAllLowTip()) || DownloadUtils.isEmpty(unitItem.getAllLowDetail())))
								{
									unitItem.setImagePath(unitItem.getAllLowTip());
									unitItem.setContent(unitItem.getAllLowDetail());
								}
								unitItem.setPriority(1);
								unitItem.setTotal(2);
								list.add(unitItem);
							}
							return list;
						}

					} else {
						if (unit != null) {
							unit.setImagePath("普通流量已不足9M，建议开通10元流量自动加油包\n优化后可省90元。");
							unit.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量自动加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
							return list;
						}
						for (Iterator itemIterator = items.iterator(); itemIterator.hasNext();) {
							ContactInfo unitItem = (ContactInfo) itemIterator.next();
							if (!(DownloadUtils.isEmpty(unitItem.getNormalLowTip()) || DownloadUtils
									.isEmpty(unitItem.getNormalLowDetail()))) {
								unitItem.setImagePath(unitItem.getNormalLowTip());
								unitItem.setContent(unitItem.getNormalLowDetail());
							}
							unitItem.setPriority(1);
							unitItem.setTotal(2);
							list.add(unitItem);
						}
					}
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Same cache order as queryBalance, for the points score (type 6).
	 */
	@Override
	public void queryIntegral(long cacheInterval, long timeout) {
		boolean handled = false;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (cacheInterval <= 60000L && cacheInterval != 0L || !isCheckedRecently(typeScore, year, month, day)) {
			NoticeInfo scoreMsg = dataStore.getMonthNotice(cal.get(1), cal.get(2), typeScore, imsi);
			
			if (scoreMsg != null && (System.currentTimeMillis() - scoreMsg.getReceiveTime().getTime() < cacheInterval || cacheInterval == 0L)) {
				JSONObject resultObject = apiClient.parseScore(scoreMsg.getContent());
				if (resultObject != null) {
					handled = true;
					Date curDate = scoreMsg.getReceiveTime();
					handleScore(resultObject, curDate);
				}
			}

			if (!handled) {
				sendSms("10086", serviceCodes.get(typeScore).toString(), typeScore, null, timeout);
			}
		}
	}

	/**
	 * Accepts the imsi argument only when it has 11 characters and matches the pattern; for
	 * example 13 followed by nine digits passes, while a string starting 154 fails the 15 branch.
	 */
	@Override
	public boolean isMobileNumber(String imsi) {
		return imsi != null
				&& imsi.length() == 11
				&& DownloadUtils.containsMatch(imsi, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}

	/**
	 * A new round starts only when none is pending: the four poll types are queued and
	 * optimizeNext(-1) sends the first query. Each call cancels any earlier ten-minute
	 * PhysicalCheckTimeoutTask2, purges the timer and schedules a new one.
	 */
	@Override
	public void startOptimize() {
		if(pendingQueries.size() == 0) {
			// 没有进行中的查询时,开始新一轮依次查询.
			for(int type:pollTypes) {
				pendingQueries.put(type, type);
			}
			optimizing = true;
			optimizeNext(-1);
		}
		if(optimizeTask != null) {
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask = new PhysicalCheckTimeoutTask2(this);
		timer.schedule(optimizeTask, 600000L);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Names from the current month's saved business list, trimmed and stripped of '*'. The try
	 * wraps the whole loop, so a JSONException stops at that entry and keeps the names collected
	 * so far.
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList();
		Calendar cal = Calendar.getInstance();
		int year = cal.get(1);
		int month = cal.get(2);
		NoticeInfo noticeInfo = dataStore.getMonthNotice(year, month, 5, imsi);
		if (noticeInfo != null) {
			JSONObject jSONObject = apiClient.parseValueAddedServices(noticeInfo.getContent());
			if (jSONObject != null) {
				JSONArray jSONArray = jSONObject.optJSONArray("bizs");
				String bizName;
				if (jSONArray != null && jSONArray.length() > 0) {
					try {
						for (int i = 0; i < jSONArray.length(); i++) {
							JSONObject object = jSONArray.getJSONObject(i);
							if (object != null) {
								bizName = object.optString("name");
								if (!DownloadUtils.isEmpty(bizName))
									list.add(bizName.trim().replace("*", ""));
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
	 * 直接进入到下一步骤进行优化.
	 * 
	 * @param cmdType
	 *            -1表示没有进行过操作，直接跳转下一步
	 */
	private void optimizeNext(int cmdType) {
		// Advances the optimization round. It removes the finished type, then either queries the
		// smallest remaining type with a 20 s cache window and a 5 minute timeout, or, when none
		// remain, completes the round. A cached base-info answer calls back into this method
		// before the progress message is sent. A finished round starts OptimizeThread2 when
		// apiClient exists, reports a failure otherwise, and clears optimizing.
		if (optimizing) {
			if (cmdType != -1)
				pendingQueries.delete(cmdType);
			if (pendingQueries.size() > 0) {
				int code = pendingQueries.keyAt(0);
				switch (code) {
				case typeBaseInfo:
					queryBaseInfo(20000L, 5 * 60000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener obs:(List<SyncListener>) syncListeners) {
							obs.onMessage("检查基础信息");
						}
					}
					break;
				case typeCallBill:
					queryBill(20000L, 5 * 60000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener obs:(List<SyncListener>) syncListeners) {
							obs.onMessage("检查本月消费");
						}
					}
					break;
				case typeNetBill:
					// The int is widened to long; queryFreeUsage sends its two queries unless the
					// saved pair is fresh.
					int minimum = 20000; // 20s
					queryFreeUsage(minimum, 5 * 60000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener obs:(List<SyncListener>) syncListeners) {
							obs.onMessage("检查套餐余量");
						}
					}
					break;
				case typeBizList:
					queryBizList(20000L, 5 * 60000L);
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener obs:(List<SyncListener>) syncListeners) {
							obs.onMessage("检查在用业务");
						}
					}
					break;
				default:
					break;
				}

			} else {
				// Every poll type is answered at this point; the sync listeners are told the round
				// is complete before the follow-up optimization starts.
				if(syncListeners != null && syncListeners.size() > 0) {
					for(SyncListener obs:(List<SyncListener>) syncListeners) {
						obs.onComplete();
					}
				}
				
				// 查询完毕后，自动优化成本.
				if(apiClient != null) {
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener obs:(List<SyncListener>) syncListeners) {
							obs.onMessage("正在优化..");
						}
					}
					(new OptimizeThread2(this)).start();
				}
				else {
					if(syncListeners != null && syncListeners.size() > 0) {
						for(SyncListener obs:(List<SyncListener>) syncListeners) {
							obs.onFailure(1, "系统错误，无法优化!");
						}
					}
				}
				optimizing = false;
			}
		}
	}

	/**
	 * Forwards "use" and "balance" (NaN when missing) with the item rows as strings; does nothing
	 * for null JSON or without listeners.
	 */
	private void handleBalance(JSONObject json, Date msgDate) {
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			Iterator iterator = null;
			List items = new ArrayList();
			JSONArray array = json.optJSONArray("items");
			if (array != null && array.length() > 0) {
				for (int index = 0; index < array.length(); index++) {
					try {
						JSONObject object = array.getJSONObject(index);
						ResultHolder holder = new ResultHolder();
						holder.setName(object.optString("name"));
						holder.setValue(object.optString("value"));
						items.add(holder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (iterator = resultListeners.iterator(); iterator.hasNext();) {
				((ResultListener) iterator.next()).onNetUsageUpdated(json.optDouble("use"),
						json.optDouble("balance"), items, msgDate);
			}
		}
	}

	/**
	 * Like handleBalance, but each item may carry a nested "items" array that becomes its child
	 * list; the listeners receive "total".
	 */
	private void handleBillDetail(JSONObject json, Date msgDate) {
		if (json != null && resultListeners != null && resultListeners.size() > 0) {
			Iterator iterator = null;
			List items = new ArrayList();
			JSONArray array = json.optJSONArray("items");
			if (array != null && array.length() > 0) {
				for (int index = 0; index < array.length(); index++) {
					try {
						JSONObject object = array.getJSONObject(index);
						ResultHolder holder = new ResultHolder();
						holder.setName(object.optString("name"));
						holder.setValue(object.optString("value"));
						items.add(holder);
						JSONArray tmpArray = object.optJSONArray("items");
						if (tmpArray != null && tmpArray.length() > 0) {
							List children = new ArrayList();
							for (int offset = 0; offset < tmpArray.length(); offset++) {
								JSONObject tmp = tmpArray.optJSONObject(offset);
								if (tmp != null) {
									ResultHolder child = new ResultHolder();
									child.setName(tmp.optString("name"));
									child.setValue(tmp.optString("value"));
									children.add(child);
								}
							}
							holder.setItems(children);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (iterator = resultListeners.iterator(); iterator.hasNext();) {
				((ResultListener) iterator.next()).onAccountUpdated(json.optDouble("total"), items, msgDate);
			}
		}
	}
}

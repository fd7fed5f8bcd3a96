/*
 * Runs account queries and service requests for one SIM by exchanging SMS with the carrier's
 * service number, and turns the replies into listener callbacks. Each query* method first tries
 * this month's stored notice from dataStore, parsed by parser. It sends the type's service code
 * through sendSms only when that notice is missing, too old or unparseable. handleSms matches an
 * incoming text to the pending query type by keywords, then parses it, saves it as a notice,
 * notifies ResultListeners and advances an optimize pass. Orders, cancellations, point exchanges
 * and package changes each keep at most one pending task plus start-time maps. Their replies go to
 * the handle*Reply methods, and the checkPending* methods expire them.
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
 * Relies on state inherited from BaseSmsChecker: checkStartTimes (pending query time per type,
 * read with -1 meaning none), pendingMap, pendingPayloads, sentTimes, timer, dataStore, the
 * listener lists, and the SIM identifiers used as storage keys.
 */
public class CheckSmsCqImpl extends BaseSmsChecker {
	/**
	 * Type codes are used as keys in serviceCodes, checkStartTimes, replyCache and pendingChecks,
	 * and as the notice type when replies are saved. Only the first seven have a service code; the
	 * others tag request flows.
	 */
	public final int typeBase = 0;
	public final int typeBalance = 1;
	public final int typeMonthBill = 2;
	public final int typeBill = 3;
	public final int typeFree = 4;
	public final int typeBiz = 5;
	public final int typeIntegral = 6;
	public final int typeCancel = 7;
	public final int typeExchange = 8;
	public final int typeOrderTimeout = 9;
	public final int typeChange = 10;
	/**
	 * Stored with every saved notice so the records can be told apart from other providers'
	 * records.
	 */
	private final String providerCode;
	private final String serviceNumber;
	private final String providerName ="重庆移动";
	/**
	 * Maps a query type to the SMS body sent to serviceNumber; filled in initMaps.
	 */
	private SparseArray serviceCodes;
	/**
	 * Parses both live reply texts and stored notice contents into JSONObjects, so a cached notice
	 * and a fresh reply go through the same notify methods.
	 */
	private BillParser2 parser;
	/**
	 * Keyed by cancelled title. cancelTimes holds when unsubscribeBiz started and expires after 11
	 * minutes in checkPendingUnsubscribe; cancelExitTimes holds when the cancel index was sent and
	 * expires after 6 minutes.
	 */
	Map cancelTimes;
	Map cancelExitTimes;
	/**
	 * Keyed by item name with the exchange start time; checkPendingExchange drops the exchange
	 * once this is more than 11 minutes old.
	 */
	Map exchangeTimes;
	/**
	 * Keyed by the destination number of the exchange; the keys act as sender prefixes that let
	 * exchange replies through the handleSms gate.
	 */
	Map exchangeKeys;
	/**
	 * Keyed by url_description_title of the pending order; the value is the start time, which is
	 * also the pendingMap key of its timeout task.
	 */
	Map orderTimes;
	/**
	 * Holds the order's description and website as sender prefixes, so replies from those numbers
	 * reach handleOrderReply.
	 */
	private Map orderBizKeys;
	/**
	 * Each list is appended only by its start method, and only while it is empty, so at most one
	 * request of each kind is in flight. Handlers look at entry 0 only.
	 */
	List orderTasks;
	List cancelTasks;
	List exchangeTasks;
	List changeTasks;
	Map changeTimes;
	/**
	 * Lists of ApiResponse grouped per multi-month request; handleSms works on the list at index
	 * 0, and notifyMonthBills deletes a finished one.
	 */
	private SparseArray billLists;
	/**
	 * Types still to query in the current optimize pass, with key equal to value; SparseIntArray
	 * keeps keys sorted, so the lowest type runs first.
	 */
	SparseIntArray pendingChecks;
	/**
	 * Set once a total bill and a balance have been parsed; notifyBalance fires only when both are
	 * true.
	 */
	private boolean hasTotal = false;
	private boolean hasBalance = false;
	/**
	 * Last parsed month-bill and balance replies, kept so whichever of the pair arrives second can
	 * report both figures.
	 */
	private JSONObject totalBill;
	private JSONObject balanceBill;
	private Double totalFee;
	private Double balanceFee;
	boolean optimizing;
	private TimerTask optimizeTask;
	/**
	 * Types queued by startOptimize: base info, month bill and free usage. optimizeStep also
	 * handles type 5, which this array does not queue.
	 */
	private int[] checkTypes = { 0, 2, 4 };
	/**
	 * Holds a recent reply per type, read by checkCachedResult; handleSms removes an entry once a
	 * live reply for that type has been parsed.
	 */
	private SparseArray replyCache;

	/**
	 * The inherited collections and services come from super(context); every map and list of this
	 * class is created in initMaps, so any handler call before the constructor returns would find
	 * nulls.
	 */
	public CheckSmsCqImpl(Context context) {
		super(context);
		optimizeTask = null;
		providerCode = "cq";
		serviceNumber = "10086";
		parser = new BillParser2();
		initMaps();
	}

	/**
	 * Finishes the pending order and reports result codes as handleOrderReply passes them: 0
	 * opened, 1 already open, 3 failed. The key is rebuilt in the same url_description_title form
	 * that subscribeBiz stored.
	 */
	void dispatchResult(ContactInfo dto, String title, String text,
			int result, boolean isClose, int status) {
		if (dto != null) {
			StringBuffer tmpCode = new StringBuffer(dto.getUrl());
			tmpCode.append("_").append(dto.getDescription()).append("_")
					.append(dto.getTitle());
			String key = tmpCode.toString();
			Log.d("CheckSmsCqImpl", "removeTaskAndBizMap,key=" + key);
			// Must run before orderTimes.remove, because removeBizTask looks up the start time
			// under this key to find and cancel the timeout task.
			removeBizTask(key, status);
			orderTimes.remove(key);
			orderBizKeys.remove(dto.getDescription());
			orderBizKeys.remove(dto.getWebsite());
			// Rank is the record id that insertBusinessRecord returned; 0 or less means no record
			// exists to update or report.
			if (dto.getRank() > 0) {
				dataStore.updateBusinessStatus(dto.getRank(), result);
				if (dto.getDuration() > 0)
					new ReportStatusThread(this, dto, result).start();
			}
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator ti = resultListeners.iterator();

				while (ti.hasNext()) {
					ResultListener callback = (ResultListener) ti.next();
					callback.onOrderResult(dto, title, text, isClose);
				}

			}
		}
	}

	/**
	 * Uses the order start time both to find the BusinessTimeoutTask that subscribeBiz put in
	 * pendingMap and to identify the task row in dataStore. Cancelling it stops the timeout
	 * message after a real reply.
	 */
	private void removeBizTask(String key, int status) {
		Long time = (Long) orderTimes.get(key);
		if (time != null) {
			Log.d("CheckSmsCqImpl", (new StringBuilder("removeBizTask,key="))
					.append(key).append(",exitTime=").append(time).toString());
			TimerTask task1 = (TimerTask) pendingMap.get(time);
			if (task1 != null)
				task1.cancel();
			dataStore.updateTaskStatus(time.longValue(), 9, status);
		}
	}

	/**
	 * Turns a biz list into ResultHolders and performs step two of an unsubscribe: when a pending
	 * cancel title matches a listed item, the item's index is sent back as the cancel command.
	 * Afterwards it computes differences against the stored list and calls every listener.
	 */
	private void handleBizInfo(String smsNumber, JSONObject bill, Date date) {
		List bizList = new ArrayList();
		int total = bill.optInt("total");
		int free = bill.optInt("free");
		JSONArray items = bill.optJSONArray("bizs");
		if (items != null) {
			for (int i = 0; i < items.length(); i++)
				try {
					JSONObject item = items.getJSONObject(i);
					ResultHolder biz = new ResultHolder();
					int serial = item.optInt("index", 0);
					biz.setName(item.optString("name"));
					biz.setValue(Integer.valueOf(item.optInt("value", 0)));
					bizList.add(biz);
					// smsNumber is null for lists loaded from a stored notice (queryBizList), so
					// only a live reply triggers cancel commands. Items with index 0 cannot be
					// cancelled by index.
					if (smsNumber != null && cancelTasks.size() > 0
							&& serial > 0) {
						for (int k = 0; k < cancelTasks.size(); k++) {
							ContactInfo dto = (ContactInfo) cancelTasks.get(k);
							if (dto != null) {
								// Asterisks are dropped on both sides before comparing, so a
								// pending title "A*B" matches a listed "AB".
								String title = dto.getTitle().replace("*", "");
								if (biz.getName() != null)
									biz.setName(biz.getName().replace("*", ""));
								if (title.equals(biz.getName())) {
									// Moves the cancel from its 11-minute start window to the
									// 6-minute window that applies after the cancel index is sent.
									cancelTimes.remove(dto.getTitle());
									cancelExitTimes.put(dto.getTitle(),
											Long.valueOf(System
													.currentTimeMillis()));
									dto.setRank(dataStore.insertBusinessRecord(deviceId, imsi, dto.getTitle(),
											dto.getLevel(), 2, -1, -1, -1));
									// For an item with index 3, the SMS body is "3", with a
									// 5-minute CancelBusinessTimeout.
									sendSmsWithTask(smsNumber,
											Integer.toString(serial),
											typeCancel, null,
											new CancelBusinessTimeout(this,
													typeCancel, title), 300000L);
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		} else {
			// A reply without a bizs array clears both cancel time maps, so no cancel window
			// survives.
			if (!cancelTimes.isEmpty())
				cancelTimes.clear();
			if (!cancelExitTimes.isEmpty())
				cancelExitTimes.clear();
		}
		List norms = new ArrayList();
		List invalids = new ArrayList();
		// Runs before handleSms saves the new reply, so the comparison is against the previously
		// stored list.
		collectBizDiff(bizList, norms, invalids);
		Iterator iterator = resultListeners.iterator();
		while (iterator.hasNext()) {
			ResultListener callback = (ResultListener) iterator.next();
			callback.onCallUsageUpdated(total, free, bizList, date, norms, invalids);
		}

	}

	/**
	 * Combines several months of bills into one tariff report: one detail list per month and a
	 * per-name average across those months. It also removes the finished request from billLists.
	 */
	private void notifyMonthBills(List bills, Date date) {
		if (bills != null && bills.size() > 0) {
			if (resultListeners != null && resultListeners.size() > 0) {
				List subList = new ArrayList();
				Map subMap = new HashMap();
				SparseArray details = new SparseArray();
				Iterator iterator = bills.iterator();
				while (iterator.hasNext()) {
					ApiResponse record = (ApiResponse) iterator.next();
					JSONObject bill = record.getBill();
					if (bill != null) {
						List list4 = new ArrayList();
						ResultHolder item = new ResultHolder();
						item.setName("月总消费");
						item.setValue(Double.valueOf(bill.optDouble("total")));
						list4.add(item);
						// subMap merges equal names across months by summing; the first month
						// creates the entry, and later months add to it.
						ResultHolder rh = (ResultHolder) subMap.get(item
								.getName());
						if (rh == null) {
							rh = new ResultHolder();
							rh.setName(item.getName());
							rh.setValue(item.getValue());
							subList.add(rh);
							subMap.put(rh.getName(), rh);
						} else {
							rh.setValue(Double.valueOf(((Double) rh.getValue())
									.doubleValue()
									+ ((Double) item.getValue()).doubleValue()));
						}
						JSONArray data = bill.optJSONArray("items");
						if (data != null && data.length() > 0) {
							for (int i = 0; i < data.length(); i++)
								try {
									JSONObject ma = data.getJSONObject(i);
									ResultHolder item2 = new ResultHolder();
									item2.setName(ma.optString("name"));
									item2.setValue(Double.valueOf(ma.optDouble(
											"value", 0.0D)));
									list4.add(item2);
									ResultHolder rh2 = (ResultHolder) subMap
											.get(item2.getName());
									if (rh2 == null) {
										rh2 = new ResultHolder();
										rh2.setName(item2.getName());
										rh2.setValue(item2.getValue());
										subList.add(rh2);
										subMap.put(rh2.getName(), rh2);
									} else {
										rh2.setValue(Double
												.valueOf(((Double) rh2
														.getValue())
														.doubleValue()
														+ ((Double) item2
																.getValue())
																.doubleValue()));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
						}
						// Month key is the year digits followed by the 0-based month, e.g. month 4
						// appends "4".
						StringBuilder tmpKey = new StringBuilder();
						tmpKey.append(record.getYear());
						tmpKey.append(record.getMonth());
						int intKey = DownloadUtils.toInt(tmpKey.toString());
						details.put(intKey, list4);
					}
				}
				// Sums become averages over the months that had a bill: totals 50.00 and 70.00
				// over two months give 60.00, rounded to two decimals.
				DecimalFormat df = new DecimalFormat("0.00");
				Iterator item = subList.iterator();
				while (item.hasNext()) {
					ResultHolder rh = (ResultHolder) item.next();
					if (rh.getValue() != null)
						rh.setValue(Double
								.valueOf(DownloadUtils
										.toDouble(df.format(((Double) rh
												.getValue()).doubleValue()
												/ (double) details.size()))));
				}
				// Rebuilds the request key from the first bill's year and month plus the bill
				// count, and deletes that entry from billLists.
				StringBuilder key = new StringBuilder();
				key.append(((ApiResponse) bills.get(0)).getYear())
						.append(((ApiResponse) bills.get(0)).getMonth())
						.append(bills.size());
				int intKey = Integer.parseInt(key.toString());
				billLists.delete(intKey);
				Iterator iterator2 = resultListeners.iterator();
				while (iterator2.hasNext()) {
					ResultListener callback = (ResultListener) iterator2.next();
					callback.onTariffUpdated(
							((ApiResponse) bills.get(0)).getYear(),
							((ApiResponse) bills.get(0)).getMonth(),
							bills.size(), subList, details, date);
				}
			}
		}
	}

	/**
	 * Compares the current biz list with the one in this month's stored notice. Items only in the
	 * current list are flagged and go to invalids; items only in the stored list go to norms. With
	 * stored {A,B} and current {B,C}, C is flagged and A goes to norms.
	 */
	private void collectBizDiff(List activeList, List norms, List invalids) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		NoticeInfo notice = dataStore.getMonthNotice(year, month, typeBiz, imsi);
		if (notice != null) {
			JSONObject sms = parser.parseValueAddedServices(notice.getContent());
			if (sms != null) {
				Map map1 = new HashMap();
				JSONArray arr1 = sms.optJSONArray("bizs");
				if (arr1 != null && arr1.length() > 0)
					for (int i = 0; i < arr1.length(); i++)
						try {
							JSONObject obj = arr1.getJSONObject(i);
							map1.put(obj.optString("name"),
									obj.optString("value"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
				Map map2 = new HashMap();
				if (activeList != null && activeList.size() > 0) {
					ResultHolder sh = null;
					for (Iterator iterator = activeList.iterator(); iterator
							.hasNext();) {
						sh = (ResultHolder) iterator.next();
						String key = sh.getName();
						if (key != null) {
							map2.put(key, (new StringBuilder()).append(
									sh.getValue()).toString());
							// The current value is recorded under the name so the stored-only
							// check below can tell which stored names are still present.
							if (map1.get(key) == null) {
								sh.setFlag(Boolean.valueOf(true));
								Map m = new HashMap();
								m.put(key, map2.get(key));
								invalids.add(m);
							}
						}
					}

				}
				String key1 = null;
				for (Iterator iterator1 = map1.keySet().iterator(); iterator1
						.hasNext();) {
					key1 = (String) iterator1.next();
					if (map2.get(key1) == null) {
						Map m = new HashMap();
						m.put(key1, map1.get(key1));
						norms.add(m);
					}
				}
			}
		}
	}

	/**
	 * Forwards base name, tariff name and tariff info from a parsed tariff reply; missing keys
	 * arrive as empty strings from optString.
	 */
	private void notifyTariff(JSONObject bill, Date date) {
		if (bill != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback.onBizUpdated("重庆移动", bill.optString("baseName"),
							bill.optString("tariffName"),
							bill.optString("tariffInfo"), date);
				}
			}
		}
	}

	/**
	 * Examines only the first pending change and returns whether the text was consumed. A
	 * confirmation prompt is answered and re-armed with a fresh 5-minute timer. A success, a
	 * not-accepted reply or a busy reply ends the change with record status 0, 4 or 3
	 * respectively.
	 */
	private boolean handleChangeReply(String smsNumber, String smsContent,
			long checkTime, int status) {
		boolean ret = false;
		if (changeTasks != null && changeTasks.size() > 0) {
			RecordInfo dto = null;
			for (Iterator iterator = changeTasks.iterator(); iterator.hasNext();) {
				dto = (RecordInfo) iterator.next();
				// A duplicate-opening reply leaves the task pending and returns false, so
				// handleSms may still hand the text on through its fallback.
				if (smsContent.indexOf("重复开通") != -1)
					ret = false;
				else if (smsContent.indexOf("您将订购") != -1
						|| smsContent.indexOf("确认办理") != -1) {
					String rep = null;
					if (smsContent.indexOf("回复“1”") != -1)
						rep = "1";
					else if (smsContent.indexOf("回复“是”") != -1)
						rep = "是";
					// The prompt counts as consumed even when no reply token is found, but then
					// nothing is sent and the old timer stays in place.
					if (rep != null) {
						checkStartTimes.delete(typeChange);
						removeTask(checkTime, status);
						sendSmsWithTask(smsNumber, rep, typeChange, null,
								new ChangeTariffRecordTimeoutTask2(this,
										typeChange, dto), 300000L);
					}
					ret = true;
				} else if (smsContent.indexOf("受理成功") != -1
						|| smsContent.indexOf("00时00分00秒开始生效") != -1) {
					// Removing the task, its start time and its pending check together keeps
					// checkPendingPackageChange from later expiring an already finished change.
					iterator.remove();
					checkStartTimes.delete(typeChange);
					changeTimes.remove(dto.getTitle());
					if (dto.getRecordId() > 0)
						dataStore.updatePackageChangeStatus(dto.getRecordId(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator1 = resultListeners.iterator();
						while (iterator1.hasNext()) {
							ResultListener callback = (ResultListener) iterator1
									.next();
							callback.onSmsSent("办理结果", smsContent, true);
						}
					}
					removeTask(checkTime, status);
					ret = true;
				} else if (smsContent.indexOf("您要办理的新资费") != -1
						|| smsContent.indexOf("受理过且尚未生效") != -1
						|| smsContent.indexOf("不能再次受理") != -1) {
					iterator.remove();
					checkStartTimes.delete(typeChange);
					changeTimes.remove(dto.getTitle());
					if (dto.getRecordId() > 0)
						dataStore.updatePackageChangeStatus(dto.getRecordId(), 4);
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator2 = resultListeners.iterator();
						while (iterator2.hasNext()) {
							ResultListener callback = (ResultListener) iterator2
									.next();
							callback.onSmsSent("办理结果", smsContent, true);
						}
					}
					removeTask(checkTime, status);
					ret = true;
				} else if (smsContent.indexOf("对不起，系统忙，") != -1) {
					iterator.remove();
					checkStartTimes.delete(typeChange);
					changeTimes.remove(dto.getTitle());
					if (dto.getRecordId() > 0)
						dataStore.updatePackageChangeStatus(dto.getRecordId(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator3 = resultListeners.iterator();
						while (iterator3.hasNext()) {
							ResultListener callback = (ResultListener) iterator3
									.next();
							callback.onSmsSent("办理结果", smsContent, false);
						}
					}
					removeTask(checkTime, status);
					ret = true;
				}
				// Only entry 0 is considered; at most one change exists anyway.
				break;
			}

		}
		return ret;
	}

	/**
	 * Lists the balance items and reports totalFee together with the parsed balance, but only once
	 * both bills are known; otherwise listeners get nothing.
	 */
	private void notifyBalance(JSONObject balance, Date date) {
		if (balance != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				List items = new ArrayList();
				JSONArray arr1 = balance.optJSONArray("items");
				if (arr1 != null && arr1.length() > 0) {
					for (int i = 0; i < arr1.length(); i++)
						try {
							JSONObject item = arr1.getJSONObject(i);
							ResultHolder item2 = new ResultHolder();
							item2.setName(item.optString("name"));
							item2.setValue(item.optString("value"));
							items.add(item2);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
				}
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					if (hasTotal && hasBalance && totalFee != null)
						callback.onNetUsageUpdated(totalFee.doubleValue(),
								balance.optDouble("balance"), items, date);
				}
			}
		}
	}

	/**
	 * Treats key as a comma-separated keyword list, accepting full-width commas. "成功订购，已开通"
	 * becomes two keywords, and the method returns true if either occurs. Empty segments are
	 * skipped, and a null key gives false.
	 */
	private boolean containsAnyKeyword(String smsContent, String key) {
		boolean ret = false;
		if (key != null) {
			key = key.replace("，", ",");
			String wds[] = key.split(",");
			for (int i = 0; i < wds.length; i++)
				if (wds[i].length() > 0 && smsContent.indexOf(wds[i]) != -1)
					return true;

		}
		return ret;
	}

	/**
	 * Checks the text against the first pending order in a fixed order: already open, confirmation
	 * prompt, accepted, success phrases, failure phrases, busy, custom success keywords, still
	 * processing. It is synchronized with subscribeBiz, so the task list cannot change mid-check.
	 */
	private synchronized boolean handleOrderReply(String smsNumber,
			String smsContent, int status) {
		boolean ret = false;
		if (orderTasks == null || orderTasks.size() <= 0)
			return ret;
		ContactInfo dto = null;

		for (Iterator iterator = orderTasks.iterator(); iterator.hasNext();) {
			dto = (ContactInfo) iterator.next();
			// && binds tighter than ||: the text counts as already open when it has 您已开通 without
			// 您已开通的套餐, or has either of the other two phrases.
			if (smsContent.indexOf("您已开通") != -1
					&& smsContent.indexOf("您已开通的套餐") == -1
					|| smsContent.indexOf("已经办理了") != -1
					|| smsContent.indexOf("无需重复开通") != -1) {
				iterator.remove();
				dispatchResult(dto, "办理结果", smsContent, 1, false, status);
				ret = true;
			} else if (smsContent.indexOf("您将订购") == -1
					&& smsContent.indexOf("确认办理") == -1) {
				// This accepted-application reply counts as success and asks listeners to close
				// their dialog.
				if (smsContent.indexOf("您申请开通的") != -1) {
					iterator.remove();
					dispatchResult(dto, "办理结果", smsContent, 0, true, status);
					ret = true;
				} else if (smsContent.indexOf("您已经成功订购") == -1
						&& smsContent.indexOf("您已成功订购") == -1
						&& smsContent.indexOf("您成功订购了") == -1
						&& smsContent.indexOf("您已成功办理") == -1
						&& smsContent.indexOf("您已成功开通") == -1
						&& (smsContent.indexOf("您的") == -1 || smsContent
								.indexOf("已开通") == -1)
						&& (smsContent.indexOf("您办理的") == -1 || smsContent
								.indexOf("下月1日生效") == -1)
						&& smsContent.indexOf("您已经成功办理") == -1
						&& smsContent.indexOf("您已经成功开通") == -1) {
					// Any of the four failure pairs ends the order with result 3, the same code
					// used for a busy reply.
					if (smsContent.indexOf("办理失败") != -1
							&& smsContent.indexOf("不能叠加办理") != -1
							|| smsContent.indexOf("办理失败") != -1
							&& smsContent.indexOf("推荐的业务") != -1
							|| smsContent.indexOf("不符合开通条件") != -1
							&& smsContent.indexOf("开通失败") != -1
							|| smsContent.indexOf("业务办理失败") != -1) {
						iterator.remove();
						dispatchResult(dto, "办理结果", smsContent, 3, false,
								status);
						ret = true;
					} else if (smsContent.indexOf("对不起，系统忙，") != -1) {
						iterator.remove();
						dispatchResult(dto, "办理结果", smsContent, 3, false,
								status);
						ret = true;
					} else if (containsAnyKeyword(smsContent, dto.getRegion())) {
						iterator.remove();
						dispatchResult(dto, "办理结果", smsContent, 0, true,
								status);
						ret = true;
					} else if (smsContent.indexOf("业务正在受理中") != -1
							|| smsContent.indexOf("您的请求已收到") != -1) {
						ret = true;
					}
				} else {
					// This branch is reached when one of the success phrases matched.
					iterator.remove();
					dispatchResult(dto, "办理结果", smsContent, 0, true, status);
					if (dto.getTitle() != null
							&& (dto.getTitle().indexOf("加油包") != -1 || dto
									.getTitle().indexOf("叠加包") != -1)) {
						// For titles containing the add-on pack words, a TopUpThread starts after
						// success.
						TopUpThread task2 = new TopUpThread(this);
						task2.start();
						ret = true;
					} else {
						ret = true;
					}
				}
			} else {
				// The confirmation is answered directly through SmsManager, without a timeout
				// task. The order stays pending, so its own reply is handled on a later call.
				String rep = null;
				if (smsContent.indexOf("回复“1”") != -1)
					rep = "1";
				else if (smsContent.indexOf("回复“是”") != -1)
					rep = "是";
				SmsManager sm = SmsManager.getDefault();
				if (rep != null)
					sm.sendTextMessage(smsNumber, null, rep, null, null);
				ret = true;
			}
			// Only the first pending order is examined.
			break;
		}
		return ret;

	}

	/**
	 * Handles the reply for the single pending exchange. A failure or an acceptance ends it,
	 * success included, and notifies listeners; a confirmation prompt is answered with 是 and a new
	 * 5-minute timer. Returns whether the text was used.
	 */
	private boolean handleExchangeReply(String smsNumber, String smsContent,
			long checkTime, int status) {
		boolean ret = false;
		if (exchangeTasks.size() > 0) {
			for (Iterator iterator = exchangeTasks.iterator(); iterator
					.hasNext();) {
				PagedItem dto = (PagedItem) iterator.next();
				// The two phrases joined by && must both be present; each of the others matches
				// alone.
				if (smsContent.indexOf("兑换不成功") != -1
						|| smsContent.indexOf("兑换编码对应的礼品已经下线") != -1
						|| smsContent.indexOf("所需的基础功能") != -1
						&& smsContent.indexOf("导致您无法兑换") != -1
						|| smsContent.indexOf("兑换失败") != -1
						|| smsContent.indexOf("暂不能办理积分兑换") != -1) {
					exchangeTimes.remove(dto.getName());
					exchangeKeys.remove(dto.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator1 = resultListeners.iterator();
						while (iterator1.hasNext()) {
							ResultListener callback = (ResultListener) iterator1
									.next();
							callback.onSmsConfirmed("兑换结果", smsContent, false);
						}
					}
					iterator.remove();
					checkStartTimes.delete(typeExchange);
					if (dto.getRecordId() > 0)
						dataStore.updateExchangeStatus(dto.getRecordId(), 1);
					removeTask(checkTime, status);
					ret = true;
					break;
				}
				// Clears the pending check and its task before sending, so the new send starts a
				// fresh check for the confirmation reply.
				if (smsContent.indexOf("回复任意内容确认兑换") != -1) {
					checkStartTimes.delete(typeExchange);
					removeTask(checkTime, status);
					sendSmsWithTask(smsNumber, "是", typeExchange, null,
							new ExchangeGiftTimeout(this, typeExchange, dto),
							300000L);
					ret = true;
					break;
				}
				if (smsContent.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(dto.getName());
					exchangeKeys.remove(dto.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator2 = resultListeners.iterator();
						while (iterator2.hasNext()) {
							ResultListener callback = (ResultListener) iterator2
									.next();
							callback.onSmsConfirmed("兑换结果", smsContent, true);
						}
					}
					iterator.remove();
					checkStartTimes.delete(typeExchange);
					if (dto.getRecordId() > 0)
						dataStore.updateExchangeStatus(dto.getRecordId(), 1);
					removeTask(checkTime, status);
					ret = true;
					break;
				}
				if (smsContent.indexOf("受理成功") != -1) {
					exchangeTimes.remove(dto.getName());
					exchangeKeys.remove(dto.getSmsNumber());
					iterator.remove();
					checkStartTimes.delete(typeExchange);
					if (dto.getRecordId() > 0)
						dataStore.updateExchangeStatus(dto.getRecordId(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator3 = resultListeners.iterator();
						while (iterator3.hasNext()) {
							ResultListener callback = (ResultListener) iterator3
									.next();
							callback.onSmsConfirmed("兑换结果", smsContent, true);
						}
					}
					removeTask(checkTime, status);
					ret = true;
					break;
				}
				// An unrecognised text leaves the exchange pending and returns false.
				break;
			}

		}
		return ret;
	}

	/**
	 * Lists the bill items and reports the month total; optDouble gives NaN when "total" is
	 * missing.
	 */
	private void notifyTotal(JSONObject total, Date date) {
		if (total != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				List items = new ArrayList();
				JSONArray arr1 = total.optJSONArray("items");
				if (arr1 != null && arr1.length() > 0) {
					for (int i = 0; i < arr1.length(); i++)
						try {
							JSONObject item = arr1.getJSONObject(i);
							ResultHolder item2 = new ResultHolder();
							item2.setName(item.optString("name"));
							item2.setValue(item.optString("value"));
							items.add(item2);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
				}
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback.onAccountUpdated(total.optDouble("total"), items, date);
				}

			}
		}
	}

	/**
	 * Only texts from numbers starting with 10086 or 10658 are considered. Every pending cancel is
	 * checked, not just the first, against success and failure phrases; a match records the result
	 * and tells listeners.
	 */
	private boolean handleCancelReply(String smsNumber, String smsContent,
			long checkTime, int status) {
		boolean ret = false;
		if (cancelTasks.size() > 0
				&& smsContent != null
				&& (smsNumber.startsWith("10086") || smsNumber
						.startsWith("10658"))) {
			for (Iterator iterator = cancelTasks.iterator(); iterator.hasNext();) {
				ContactInfo dto = (ContactInfo) iterator.next();
				if (smsContent.indexOf("成功退订") != -1
						|| smsContent.indexOf("成功取消") != -1
						|| smsContent.indexOf("下月不再收取费用") != -1) {
					iterator.remove();
					checkStartTimes.delete(typeCancel);
					cancelExitTimes.remove(dto.getTitle());
					if (dto.getRank() > 0)
						dataStore.updateBusinessStatus(dto.getRank(), 0);
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator1 = resultListeners.iterator();
						while (iterator1.hasNext()) {
							ResultListener callback = (ResultListener) iterator1
									.next();
							callback.onCancelResult(dto, "退订结果", smsContent, true);
						}
					}
					removeTask(checkTime, status);
					ret = true;
					// Moves to the next pending cancel instead of stopping after the first
					// success.
					continue;
				}
				if (smsContent.indexOf("您要退订的") != -1
						&& smsContent.indexOf("退订失败") != -1) {
					iterator.remove();
					checkStartTimes.delete(typeCancel);
					cancelExitTimes.remove(dto.getTitle());
					if (dto.getRank() > 0)
						dataStore.updateBusinessStatus(dto.getRank(), 3);
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator2 = resultListeners.iterator();
						while (iterator2.hasNext()) {
							ResultListener callback = (ResultListener) iterator2
									.next();
							callback.onCancelResult(dto, "退订失败", smsContent, false);
						}
					}
					removeTask(checkTime, status);
					ret = true;
				}
			}

		}
		return ret;
	}

	/**
	 * Advances an optimize pass. It drops the finished type and starts the query for the lowest
	 * remaining type; when none remain, it reports completion and starts the optimize thread.
	 * lastType -1 starts a pass without dropping anything.
	 */
	private void optimizeStep(int lastType) {
		if (optimizing) {
			if (lastType != -1)
				pendingChecks.delete(lastType);
			// With {0,2,4} pending, base info runs first. The base reply in handleSms calls
			// optimizeStep(0), leaving {2,4}, so the month bill is queried next.
			if (pendingChecks.size() > 0) {
				switch (pendingChecks.keyAt(0)) {
				case 0:
					// With last 20000, a stored notice younger than 20 seconds is reused. Only
					// queryBaseInfo's cached path advances the pass itself; the other types
					// advance when handleSms parses their reply.
					queryBaseInfo(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						SyncListener syncCallback;
						// The assignment happens in the loop body and the call in the update
						// clause, so every listener receives the message once.
						for (Iterator iterator = syncListeners.iterator(); iterator
								.hasNext(); syncCallback
								.onMessage("检查基础信息"))
							syncCallback = (SyncListener) iterator.next();
					}
					break;

				case 2:
					queryBill(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						SyncListener syncCallback;
						for (Iterator iterator1 = syncListeners.iterator(); iterator1
								.hasNext(); syncCallback
								.onMessage("检查本月消费"))
							syncCallback = (SyncListener) iterator1.next();
					}
					break;

				case 4:
					queryFreeUsage(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						SyncListener syncCallback;
						for (Iterator iterator2 = syncListeners.iterator(); iterator2
								.hasNext(); syncCallback
								.onMessage("检查套餐余量"))
							syncCallback = (SyncListener) iterator2.next();
					}
					break;

				case 5:
					queryBizList(20000L, 300000L);
					if (syncListeners != null && syncListeners.size() > 0) {
						SyncListener syncCallback;
						for (Iterator iterator3 = syncListeners.iterator(); iterator3
								.hasNext(); syncCallback
								.onMessage("检查在用业务"))
							syncCallback = (SyncListener) iterator3.next();
					}
					break;

				default:
					break;
				}
			} else {
				// onComplete goes out first; the optimize thread runs only when apiClient exists,
				// and listeners otherwise get failure code 1.
				if (syncListeners != null && syncListeners.size() > 0) {
					SyncListener syncCallback;
					for (Iterator iterator4 = syncListeners.iterator(); iterator4
							.hasNext(); syncCallback.onComplete())
						syncCallback = (SyncListener) iterator4.next();
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0) {
						SyncListener syncCallback;
						for (Iterator iterator5 = syncListeners.iterator(); iterator5
								.hasNext(); syncCallback
								.onMessage("正在优化.."))
							syncCallback = (SyncListener) iterator5.next();
					}
					OptimizeThread19 thread15 = new OptimizeThread19(this);
					thread15.start();
				} else if (syncListeners != null && syncListeners.size() > 0) {
					SyncListener syncCallback;
					for (Iterator iterator6 = syncListeners.iterator(); iterator6
							.hasNext(); syncCallback.onFailure(1, "系统错误，无法优化!"))
						syncCallback = (SyncListener) iterator6.next();
				}
				// Cleared in both outcomes, so a later startOptimize can begin a new pass.
				optimizing = false;
			}
		}
	}

	/**
	 * Reports one month's bill as a total followed by its items. When the parsed object carries a
	 * non-empty errmsg, listeners get onBalanceUpdated(3, errmsg) instead.
	 */
	private void notifyMonthDetail(JSONObject total, Date date) {
		if (total != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				List list = new ArrayList();
				ResultHolder item = new ResultHolder();
				item.setName("月总消费");
				item.setValue(Double.valueOf(total.optDouble("total")));
				list.add(item);
				JSONArray arr1 = total.optJSONArray("items");
				if (arr1 != null && arr1.length() > 0) {
					for (int i = 0; i < arr1.length(); i++)
						try {
							JSONObject obj = arr1.getJSONObject(i);
							ResultHolder item2 = new ResultHolder();
							item2.setName(obj.optString("name"));
							item2.setValue(obj.optString("value"));
							list.add(item2);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
				}
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					// The errmsg check is repeated per listener, so all listeners get the same
					// branch.
					String errmsg = total.optString("errmsg");
					if (errmsg != null && errmsg.length() != 0)
						callback.onBalanceUpdated(3, total.optString("errmsg"));
					else
						callback.onCallDetailsUpdated(total.optInt("year_int"),
								total.optInt("month_int"), list, date);
				}
			}
		}
	}

	/**
	 * Builds usage entries keyed net, wlan, call and sms, each added only when its amount is
	 * positive, with optional sub-items from the matching list. Data amounts stay doubles; the
	 * other kinds are read as ints.
	 */
	private void notifyFreeUsage(JSONObject bill, Date date) {
		if (bill != null) {
			if (resultListeners != null && resultListeners.size() > 0) {
				Map items = new HashMap();
				double total, use, left;
				total = bill.optDouble("netUse");
				left = bill.optDouble("netLave");
				// The data entry needs a positive used or remaining amount, not a total; its total
				// comes only from the sub-items.
				if (total > 0.0D || left > 0.0D) {
					StatisticsItem sh = new StatisticsItem();
					sh.setName("数据流量");
					sh.setUsed(Double.valueOf(total));
					sh.setRemaining(Double.valueOf(left));
					JSONArray arr1 = bill.optJSONArray("netList");
					if (arr1 != null && arr1.length() > 0) {
						List subItems = new ArrayList();
						for (int i = 0; i < arr1.length(); i++)
							try {
								StatisticsItem sh2 = new StatisticsItem();
								sh2.setName(arr1.getJSONObject(i).optString(
										"name"));
								sh2.setTotal(Double.valueOf(arr1.getJSONObject(i)
										.optDouble("netTotal")));
								sh2.setUsed(Double.valueOf(arr1.getJSONObject(i)
										.optDouble("netUse")));
								sh2.setRemaining(Double.valueOf(arr1.getJSONObject(
										i).optDouble("netLave")));
								sh2.setAttribute((Object) arr1.getJSONObject(i).optString(
										"attr"));
								subItems.add(sh2);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						sh.setItems(subItems);
					}
					items.put("net", sh);
				}
				// total, use and left are reused for the WLAN, call and SMS totals; each one
				// decides whether its entry is built.
				total = bill.optInt("wlanTotal");
				if (total > 0.0D) {
					StatisticsItem sh3 = new StatisticsItem();
					sh3.setName(bill.optString("wlanName"));
					sh3.setTotal(Integer.valueOf((int) total));
					sh3.setUsed(Integer.valueOf(bill.optInt("wlanUse")));
					sh3.setRemaining(Integer.valueOf(bill.optInt("wlanLave")));
					JSONArray arr2 = bill.optJSONArray("wlanList");
					if (arr2 != null && arr2.length() > 0) {
						List subItems = new ArrayList();
						for (int i = 0; i < arr2.length(); i++)
							try {
								StatisticsItem sh2 = new StatisticsItem();
								sh2.setName(arr2.getJSONObject(i).optString(
										"wlanName"));
								sh2.setTotal(Integer.valueOf(arr2.getJSONObject(i)
										.optInt("wlanTotal")));
								sh2.setUsed(Integer.valueOf(arr2.getJSONObject(i)
										.optInt("wlanUse")));
								sh2.setRemaining(Integer.valueOf(arr2
										.getJSONObject(i).optInt("wlanLave")));
								// WLAN sub-items default to 分钟 (minutes) as their unit when the
								// reply gives none.
								sh2.setUnit(arr2.getJSONObject(i).optString(
										"wlanUnit", "分钟"));
								subItems.add(sh2);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
						sh3.setItems(subItems);
					}
					items.put("wlan", sh3);
				}
				use = bill.optInt("callTotal");
				if (use > 0.0D) {
					StatisticsItem sh = new StatisticsItem();
					sh.setName("总通话时长");
					sh.setTotal(Integer.valueOf((int) use));
					sh.setUsed(Integer.valueOf(bill.optInt("callUse")));
					sh.setRemaining(Integer.valueOf(bill.optInt("callLave")));
					JSONArray arr3 = bill.optJSONArray("callList");
					if (arr3 != null && arr3.length() > 0) {
						List subItems = new ArrayList();
						for (int i = 0; i < arr3.length(); i++)
							try {
								StatisticsItem sh3 = new StatisticsItem();
								sh3.setName(arr3.getJSONObject(i).optString(
										"name"));
								sh3.setTotal(Integer.valueOf(arr3.getJSONObject(i)
										.optInt("callTotal")));
								sh3.setUsed(Integer.valueOf(arr3.getJSONObject(i)
										.optInt("callUse")));
								sh3.setRemaining(Integer.valueOf(arr3.getJSONObject(
										i).optInt("callLave")));
								subItems.add(sh3);
							} catch (JSONException e3) {
								e3.printStackTrace();
							}
						sh.setItems(subItems);
					}
					items.put("call", sh);
				}
				left = bill.optInt("smsTotal");
				if (left > 0.0D) {
					StatisticsItem sh4 = new StatisticsItem();
					sh4.setName("免费短信条数");
					sh4.setTotal(Integer.valueOf((int) left));
					sh4.setUsed(Integer.valueOf(bill.optInt("smsUse")));
					sh4.setRemaining(Integer.valueOf(bill.optInt("smsLave")));
					JSONArray arr4 = bill.optJSONArray("smsList");
					if (arr4 != null && arr4.length() > 0) {
						List subItems = new ArrayList();
						for (int i = 0; i < arr4.length(); i++)
							try {
								StatisticsItem sh4_2 = new StatisticsItem();
								sh4_2.setName(arr4.getJSONObject(i).optString(
										"name"));
								sh4_2.setTotal(Integer.valueOf(arr4.getJSONObject(i)
										.optInt("smsTotal")));
								sh4_2.setUsed(Integer.valueOf(arr4.getJSONObject(i)
										.optInt("smsUse")));
								sh4_2.setRemaining(Integer.valueOf(arr4
										.getJSONObject(i).optInt("smsLave")));
								subItems.add(sh4_2);
							} catch (JSONException e4) {
								e4.printStackTrace();
							}
						sh4.setItems(subItems);
					}
					items.put("sms", sh4);
				}
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback1 = (ResultListener) iterator.next();
					callback1.onIntegralUpdated(items, date);
				}
			}
		}
	}

	/**
	 * Reports the parsed score; a missing score reads as 0 via optInt.
	 */
	private void notifyScore(JSONObject bill, Date date) {
		int score = bill.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0) {
			Iterator iterator = resultListeners.iterator();
			while (iterator.hasNext()) {
				ResultListener callback = (ResultListener) iterator.next();
				callback.onMessageCountUpdated(score);
			}

		}
	}

	/**
	 * Replays a reply cached today for serviceType if it was received within the last 3 hours. The
	 * body goes through notifyCallbacks, and the method returns whether a replay happened.
	 */
	private boolean checkCachedResult(int serviceType, int yearInt,
			int monthInt, int dayInt) {
		boolean ret = false;
		// cached entry: date prefix, then "#x" receive time, then "#x" reply body
		String smsTmp = (String) replyCache.get(serviceType);
		if (smsTmp != null) {
			StringBuilder tmp;
			tmp = new StringBuilder();
			// Prefix is year, month and day concatenated without padding; month index 0 and day 5
			// give the year followed by "05".
			tmp.append(yearInt).append(monthInt).append(dayInt);
			if (smsTmp.startsWith(tmp.toString())) {
				long time = 0L;
				String xss[] = smsTmp.split("#x");
				try {
					// An unparseable receive time leaves 0, which makes the age far above the
					// limit, so the entry is ignored.
					time = Long.parseLong(xss[1].trim());
				} catch (Exception e) {
				}
				long duration = System.currentTimeMillis() - time;
				if (duration <= 10800000L) {
					String smsContent = xss[2];
					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(serviceType, smsContent);
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Checks whether the sender starts with any description or website registered for the pending
	 * order.
	 */
	private boolean startsWithBizKey(String phone) {
		boolean ret = false;
		String key;
		for (Iterator iterator = orderBizKeys.keySet().iterator(); iterator
				.hasNext();) {
			key = (String) iterator.next();
			if (phone.startsWith(key)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Checks whether the sender starts with any destination number registered by exchangeIntegral.
	 */
	private boolean startsWithExchangeKey(String phone) {
		boolean ret = false;
		String key;
		for (Iterator iterator = exchangeKeys.keySet().iterator(); iterator
				.hasNext();) {
			key = (String) iterator.next();
			if (phone.startsWith(key)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Splits the data quota from the stored free-usage text into general, night and TD parts, in
	 * MB. Night and TD sub-item totals are moved out of the general total. "use" is present only
	 * when the text parsed.
	 */
	private Map calcNetUsage(String smsContent) {
		Map result = new HashMap();
		double totalNet = 0.0;
		double totalNight = 0.0;
		double totalTd = 0.0;
		double useNight = 0.0;
		double useTd = 0.0;
		JSONObject bill = parser.parsePackageUsage(smsContent);
		if (bill != null) {
			double netUse = bill.optDouble("netUse");
			totalNet = netUse + bill.optDouble("netLave");
			useNight = 0.0;
			JSONArray arr = bill.optJSONArray("netList");
			if (arr != null && arr.length() > 0) {

				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.optJSONObject(i);
					String attr = item.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							useNight += item.optDouble("netUse");
							totalNight += item.optDouble("netTotal");
						} else if (attr.equals("td")) {
							useTd += item.optDouble("netUse");
							totalTd += item.optDouble("netTotal");
						}
						// Example: used 40 and left 60 give 100; a night item of 30 and a TD item
						// of 20 leave a general total of 50.
						totalNet -= item.optDouble("netTotal");
					}
				}

			}
			result.put("use", netUse);
		}
		result.put("total", totalNet);
		result.put("totalTd", totalTd);
		result.put("totalNight", totalNight);
		result.put("useTd", useTd);
		result.put("useNight", useNight);
		return result;
	}

	/**
	 * Service codes exist only for the query types; cancel, exchange and change send texts
	 * supplied by their callers.
	 */
	private void initMaps() {
		serviceCodes = new SparseArray();
		serviceCodes.put(typeBase, "1062");
		serviceCodes.put(typeMonthBill, "1031");
		serviceCodes.put(typeBalance, "102");
		serviceCodes.put(typeFree, "101");
		serviceCodes.put(typeBiz, "0000");
		serviceCodes.put(typeBill, "1030");
		serviceCodes.put(typeIntegral, "JF");
		cancelTimes = new HashMap();
		cancelExitTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeKeys = new HashMap();
		orderTimes = new HashMap();
		orderBizKeys = new HashMap();
		orderTasks = new ArrayList();
		cancelTasks = new ArrayList();
		exchangeTasks = new ArrayList();
		billLists = new SparseArray();
		pendingChecks = new SparseIntArray();
		changeTasks = new ArrayList();
		changeTimes = new HashMap();
		replyCache = new SparseArray();
	}

	/**
	 * Returns 1 by default and 2 when the number's city is known and differs from the user's. When
	 * the city is unknown, numbers starting with 0, and numbers other than 7 digits except the one
	 * listed exception, give 0.
	 */
	@Override
	public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
		int ret;
		ret = 1;
		if (numberCityId > 0) {
			if (numberCityId != userCityId)
				ret = 2;
		} else if (number.startsWith("0"))
			ret = 0;
		else if (number.length() != 7 && !number.equals("12580"))
			ret = 0;
		return ret;
	}

	@Override
	public String getProvinceCode() {
		return "cq";
	}

	/**
	 * For types 1, 5 and 6 with status 0, it swaps known carrier error texts for short two-line
	 * messages; every other combination returns text unchanged.
	 */
	@Override
	public String normalizeError(int type, int status, String text) {
		switch (type) {
		case 1:
			if (status == 0 && text != null)
				if (text.indexOf("很抱歉，目前系统正在出账") != -1)
					text = (new StringBuilder()).append("已用话费正在出账")
							.append("\n").append("话费余额正在出账").toString();
				else if (text.indexOf("检查不到您的sim卡,") != -1)
					text = (new StringBuilder()).append("检查不到您的sim卡")
							.append("\n").append("无法执行操作!").toString();
			break;
		case 5:
			if (status == 0 && text != null
					&& text.indexOf("检查不到您的sim卡,") != -1)
				text = (new StringBuilder()).append("检查不到您的sim卡")
						.append("\n").append("无法执行操作!").toString();
			break;
		case 6:
			if (status == 0 && text != null
					&& text.indexOf("检查不到您的sim卡,") != -1)
				text = (new StringBuilder()).append("检查不到您的sim卡")
						.append("\n").append("无法执行操作!").toString();
			break;
		}
		return text;
	}

	/**
	 * Returns business records from the last dayLimit days whose titles no longer appear in this
	 * month's stored biz list, i.e. records the current list no longer contains.
	 */
	@Override
	public List getUnsubscribableBizList(int dayLimit) {
		List ret = new ArrayList();
		Calendar lastTime = Calendar.getInstance();
		lastTime.add(Calendar.MONTH, -3);
		List items = dataStore.getBusinessRecords(imsi, dayLimit);
		Map map = new HashMap();
		if (items != null) {
			ContactInfo dto = null;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				dto = (ContactInfo) iterator.next();
				// Keyed by title, so of several records with the same title only the last one from
				// dataStore is kept.
				map.put(dto.getTitle(), dto);
			}

		}
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(1), calendar.get(2),
				typeBiz, imsi);
		if (notice != null) {
			JSONObject sms = parser.parseValueAddedServices(notice.getContent());
			if (sms != null) {
				JSONArray so = sms.optJSONArray("bizs");
				if (so != null)
					for (int i = 0; i < so.length(); i++)
						try {
							JSONObject obj = so.getJSONObject(i);
							if (map.get(obj.optString("name")) != null) {
								map.remove(obj.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
			}
		}
		ret.addAll(map.values());
		return ret;
	}

	/**
	 * Lists the pending checks as maps with type, checkTime and, for cancel, exchange and change,
	 * the title of the pending task. It returns null when the sender fails the same gate handleSms
	 * uses.
	 */
	@Override
	public List getPendingChecks(String smsNumber, String smsContent) {
		List ret = null;
		// && binds first: a pending check plus an allowed sender, or any sender that starts with
		// an order biz key.
		if ((checkStartTimes.size() > 0 && (smsNumber.startsWith("10086") || startsWithExchangeKey(smsNumber)))
				|| startsWithBizKey(smsNumber)) {
			ret = new ArrayList();

			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map item = new HashMap();
				int type = checkStartTimes.keyAt(i);
				long checkTime = ((Long) checkStartTimes.valueAt(i))
						.longValue();
				item.put("type", Integer.valueOf(type));
				item.put("checkTime", Long.valueOf(checkTime));
				// Cancel, exchange and change entries are listed only while their task exists; the
				// exchange entry also needs a sender matching an exchange key.
				switch (type) {
				case 7:
					if (cancelTasks.size() > 0) {
						ContactInfo dto = (ContactInfo) cancelTasks.get(0);
						item.put("param", dto.getTitle());
						ret.add(item);
					}
					break;

				case 8:
					if (exchangeTasks.size() > 0
							&& startsWithExchangeKey(smsNumber)) {
						PagedItem dto = (PagedItem) exchangeTasks.get(0);
						item.put("param", dto.getName());
						ret.add(item);
					}
					break;

				case 10:
					if (changeTasks.size() > 0) {
						RecordInfo dto = (RecordInfo) changeTasks.get(0);
						item.put("param", dto.getTitle());
						ret.add(item);
					}
					break;

				default:
					ret.add(item);
					break;
				}
			}

			// Adds one entry for the pending order under typeOrderTimeout, using its start time
			// and title.
			if (orderTimes.size() > 0 && startsWithBizKey(smsNumber)) {
				Iterator iterator = orderTimes.values().iterator();
				if (iterator.hasNext()) {
					long time = ((Long) iterator.next()).longValue();
					Map item2 = new HashMap();
					ContactInfo dto2 = (ContactInfo) orderTasks.get(0);
					item2.put("type", Integer.valueOf(typeOrderTimeout));
					item2.put("checkTime", Long.valueOf(time));
					item2.put("param", dto2.getTitle());
					ret.add(item2);
				}
			}
		}
		return ret;
	}

	/**
	 * Reports one past month's bill. It first tries a replayable cached reply, then the stored
	 * notice; otherwise it sends the bill code with the 2-digit month and tags the send with the
	 * requested year and month.
	 */
	@Override
	public void queryMonthBill(int yearInt, int monthInt, long timeout) {
		boolean ret;
		ret = true;
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.YEAR, yearInt);
		calendar.set(calendar.MONTH, monthInt);
		// The cache is checked under the following month, e.g. monthInt 11 rolls to month 0 of the
		// next year, with today's day of month.
		calendar.add(calendar.MONTH, 1);
		if (!checkCachedResult(typeBill, calendar.get(calendar.YEAR),
				calendar.get(calendar.MONTH), calendar.get(calendar.DATE))) {
			JSONObject bill;
			NoticeInfo notice = dataStore.getMonthNotice(yearInt, monthInt, typeBill,
					imsi);
			// The parser takes a 1-based month while dataStore takes the 0-based one.
			if (notice == null
					|| (bill = parser.parseMonthlyBill(notice.getContent(),
							yearInt, monthInt + 1)) == null)
				ret = false;
			else
				notifyMonthDetail(bill, notice.getReceiveTime());
			if (!ret) {
				StringBuilder sb = new StringBuilder(
						(String) serviceCodes.get(typeBill));
				// monthInt 2 appends "#03", monthInt 10 appends "#11".
				sb.append("#").append(
						(monthInt + 1) < 10 ? (new StringBuilder()).append("0")
								.append(monthInt + 1).toString() : Integer
								.valueOf(monthInt + 1));
				// handleSms reads an ApiResponse for typeBill from pendingPayloads and parses the
				// reply with its year and month + 1.
				ApiResponse resp = new ApiResponse();
				resp.setYear(yearInt);
				resp.setMonth(monthInt);
				sendSms(serviceNumber, sb.toString(), typeBill, resp,
						timeout);
			}
		}
	}

	/**
	 * Uses the stored tariff notice unless it is at least last ms old; last 0 disables the age
	 * check.
	 */
	@Override
	public void queryBaseInfo(long last, long timeout) {
		boolean ret;
		ret = true;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeBase, imsi);
		JSONObject bill;
		// With last 20000, a notice received 30 seconds ago is stale, so the query is sent again.
		if (notice == null
				|| ((System.currentTimeMillis() - notice.getReceiveTime()
						.getTime()) >= last && last != 0L)
				|| (bill = parser.parseTariff(notice.getContent())) == null)
			ret = false;
		else {
			notifyTariff(bill, notice.getReceiveTime());
			// During an optimize pass, a usable cached tariff completes the base step at once.
			if (optimizing && pendingChecks.indexOfKey(typeBase) >= 0)
				optimizeStep(typeBase);
		}
		if (!ret)
			sendSms(serviceNumber, (String) serviceCodes.get(typeBase),
					typeBase, null, timeout);
	}

	/**
	 * Starts an order only when none is pending. It registers the keys that let replies through,
	 * schedules a timeout with a prepared message, records the business and submits it. A second
	 * call while one is pending only tells listeners which order is running.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo cInfo, String domain,
			long timeout) {
		Log.e("CheckSmsCqImpl", (new StringBuilder()).append(cInfo.getTitle())
				.append(",").append(cInfo.getUrl()).append(",")
				.append(cInfo.getDescription()).append(",")
				.append(cInfo.getLevel()).toString());
		if (orderTasks.size() == 0) {
			orderTasks.add(cInfo);
			StringBuffer tmpCode = new StringBuffer(cInfo.getUrl());
			tmpCode.append("_").append(cInfo.getDescription()).append("_")
					.append(cInfo.getTitle());
			long currentTime = System.currentTimeMillis();
			String key = tmpCode.toString();
			// orderTimes and pendingMap share the same start time, which is how removeBizTask
			// later finds the timeout task.
			orderTimes.put(key, Long.valueOf(currentTime));
			// The description, and the website when not empty, become sender prefixes accepted by
			// handleSms.
			orderBizKeys.put(cInfo.getDescription(), Long.valueOf(currentTime));
			if (cInfo.getWebsite() != null && cInfo.getWebsite().length() > 0)
				orderBizKeys.put(cInfo.getWebsite(),
						Long.valueOf(currentTime));
			StringBuilder timeoutText = new StringBuilder();
			// Status 1 with a known phone gives a timeout text naming the phone number; all other
			// orders get the general retry text.
			if (cInfo.getStatus() == 1 && cInfo.getPhone() != null
					&& cInfo.getPhone().length() > 0)
				timeoutText
						.append("尊敬的")
						.append(cInfo.getPhone())
						.append("客户，您好！您申请开通")
						.append(cInfo.getTitle())
						.append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");
			else
				timeoutText
						.append("尊敬的客户，您好！您申请开通")
						.append(cInfo.getTitle())
						.append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			BusinessTimeoutTask task = new BusinessTimeoutTask(this, key, cInfo,
					timeoutText);
			pendingMap.put(Long.valueOf(currentTime), task);
			timer.schedule(task, timeout);
			// The returned id becomes the rank used by dispatchResult and checkPendingBiz to
			// update this record.
			cInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi, cInfo.getTitle(),
					cInfo.getLevel(), cInfo.getPriority(), -1,
					cInfo.getTotal(), cInfo.getWeight()));
			// Status 0 sends the url straight to the service number as the order text; other
			// statuses hand the order to OpenCqThread with domain.
			if (cInfo.getStatus() == 0) {
				SmsManager sm = SmsManager.getDefault();
				sm.sendTextMessage("10086", null, cInfo.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0) {
					Iterator iterator = resultListeners.iterator();
					while (iterator.hasNext()) {
						ResultListener callback = (ResultListener) iterator
								.next();
						callback.onOrderResult(cInfo, "温馨提示", "尊敬的客户！系统已为您提交开通"
								+ cInfo.getTitle()
								+ "的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",
								false);
					}
				}
			} else {
				OpenCqThread thread = new OpenCqThread(this, domain, cInfo);
				thread.start();
			}
		} else {
			ContactInfo dto = (ContactInfo) orderTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator1 = resultListeners.iterator();
				while (iterator1.hasNext()) {
					ResultListener callback = (ResultListener) iterator1.next();
					callback.onOrderResult(cInfo, "温馨提示",
							"同一时刻只能办理一个业务，正在办理的是： " + dto.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
	}

	/**
	 * Step one of an unsubscribe: it records the title, then queries the biz list. handleSms
	 * passes that list to handleBizInfo, which sends the item's index, and handleCancelReply reads
	 * the result.
	 */
	@Override
	public void unsubscribeBiz(String title, Integer level, long timeout) {
		if (cancelTasks.size() == 0) {
			cancelTimes.put(title, Long.valueOf(System.currentTimeMillis()));
			ContactInfo dto = new ContactInfo();
			dto.setTitle(title);
			dto.setPriority(2);
			dto.setLevel(level.intValue());
			cancelTasks.add(dto);
			ResultListener callback;
			for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); callback
					.onCancelResult(
							dto,
							"温馨提示",
							(new StringBuilder("即将为您办理退订业务，本次退订的是"))
									.append(title)
									.append("，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！")
									.toString(), false))
				callback = (ResultListener) iterator.next();

			// The CancelRequestTimeout covers only this list query; handleBizInfo arms a separate
			// 5-minute timer for the cancel command.
			sendSmsWithTask(serviceNumber, (String) serviceCodes.get(typeBiz),
					typeBiz, null, new CancelRequestTimeout(this, typeBiz,
							title, dto), timeout);
		} else {
			ContactInfo dto = (ContactInfo) cancelTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator1 = resultListeners.iterator();
				while (iterator1.hasNext()) {
					ResultListener callback = (ResultListener) iterator1.next();
					callback.onCancelResult(
							dto,
							"温馨提示",
							(new StringBuilder("同一时刻只能退订一个业务，正在退订的是："))
									.append(dto.getTitle()).append("，请您关闭“温馨提示”框耐心等候！")
									.toString(), false);
				}

			}
		}
	}

	/**
	 * Starts a package change only when none is pending. It sends text to number with a fixed
	 * 5-minute ChangeFeePlanTimeout, records the change in dataStore and tells listeners; replies
	 * go to handleChangeReply.
	 */
	@Override
	public void changePackage(String plan, Integer priority,
			String number, String text) {
		if (changeTasks.size() == 0) {
			RecordInfo dto = new RecordInfo();
			dto.setPackageId(priority.intValue());
			dto.setTitle(plan);
			dto.setSmsBody(text);
			dto.setSmsNumber(number);
			changeTasks.add(dto);
			changeTimes.put(plan, Long.valueOf(System.currentTimeMillis()));
			dto
					.setRecordId(dataStore.insertPackageChangeRecord(deviceId, imsi, plan, priority.intValue(), -1));
			sendSmsWithTask(number, text, typeChange, null,
					new ChangeFeePlanTimeout(this, typeChange, plan, dto),
					300000L);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback
							.onSmsSent(
									"温馨提示",
									(new StringBuilder("即将为您更换资费套餐，您本次办理的是"))
											.append(plan)
											.append("，请您关闭“温馨提示”框等候！")
											.toString(), false);
				}

			}
		} else if (resultListeners != null && resultListeners.size() > 0) {
			RecordInfo dto = (RecordInfo) changeTasks.get(0);

			ResultListener callback;
			for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); callback
					.onSmsSent(
							"温馨提示",
							"同一时刻只能更换一个资费套餐，正在办理的是："
									+ dto.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false))
				callback = (ResultListener) iterator1.next();

		}
	}

	/**
	 * Starts a point exchange only when none is pending. The text argument is the destination
	 * number and smsNumber is the message body. The PagedItem stores them crosswise the same way,
	 * so getSmsNumber returns the destination.
	 */
	@Override
	public void exchangeIntegral(String title, Integer priority, String text,
			String smsNumber, long timeout) {
		if (exchangeTasks.size() == 0) {
			PagedItem dto = new PagedItem();
			dto.setScore(priority.intValue());
			dto.setName(title);
			dto.setSmsBody(smsNumber);
			dto.setSmsNumber(text);
			exchangeTasks.add(dto);
			exchangeTimes.put(title, Long.valueOf(System.currentTimeMillis()));
			// The destination number becomes a sender prefix, so replies from it pass the
			// handleSms gate.
			exchangeKeys.put(text, Long.valueOf(System.currentTimeMillis()));
			dto.setRecordId(dataStore.insertExchangeRecord(deviceId, imsi, title, priority
					.intValue(), -1));
			sendSmsWithTask(text, smsNumber, typeExchange, null,
					new ExchangeGiftTimeout(this, typeExchange, title, text,
							dto), timeout);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback.onSmsConfirmed(
							"温馨提示",
							(new StringBuilder("即将为您兑换积分商品，您本次兑换的是"))
									.append(title)
									.append("，请您关闭“温馨提示”框等候！")
									.toString(), false);
				}

			}
		} else if (resultListeners != null && resultListeners.size() > 0) {
			PagedItem dto = (PagedItem) exchangeTasks.get(0);
			ResultListener callback;
			for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext(); callback
					.onSmsConfirmed(
							"温馨提示",
							"同一时刻只能兑换一个商品，正在兑换的是：" + dto.getName()
									+ "，请您关闭“温馨提示”框等候！", false))
				callback = (ResultListener) iterator1.next();

		}
	}

	/**
	 * Reports whether the trimmed, asterisk-free title appears in this month's stored biz list;
	 * with no notice, or a null title, it returns false.
	 */
	@Override
	public boolean isBizActive(String title) {
		boolean ret = false;
		if (title != null) {
			title = title.trim().replace("*", "");
			Calendar calendar = Calendar.getInstance();
			NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), typeBiz, imsi);
			if (notice != null) {
				JSONObject sms = parser.parseValueAddedServices(notice.getContent());
				if (sms != null) {
					JSONArray arr = sms.optJSONArray("bizs");
					if (arr != null) {
						for (int i = 0; i < arr.length(); i++)
							try {
								JSONObject item = arr.getJSONObject(i);
								if (title.equals(item.optString("name").trim()
										.replace("*", "")))
									ret = true;
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

					}
				}
			}
		}
		return ret;
	}

	/**
	 * Routes one incoming SMS. Only the first matching branch runs, in this order: month bill,
	 * bill history, balance, base, biz list, free usage, integral, cancel, exchange, change,
	 * order, generic failure. Unhandled texts from the service number shortly after a send are
	 * passed to listeners. Returns whether the text was consumed.
	 */
	@Override
	public boolean handleSms(String smsNumber, String smsContent, int status) {
		boolean ret = false;
		NoticeInfo sms = new NoticeInfo();
		sms.setContent(smsContent);
		sms.setReceiveTime(new Date());
		// && binds first: a pending check plus a sender from the service number or an exchange
		// key, or any sender starting with an order biz key.
		if (checkStartTimes.size() > 0
				&& (smsNumber.startsWith("10086") || startsWithExchangeKey(smsNumber))
				|| startsWithBizKey(smsNumber)) {
			Log.e(MainActivity.TAG, (new StringBuilder("smsNumber="))
					.append(smsNumber).append(",smsBody=").append(smsContent)
					.toString());
			Calendar calendar = Calendar.getInstance();
			int yearInt = calendar.get(calendar.YEAR);
			int monthInt = calendar.get(calendar.MONTH);
			int dayInt = calendar.get(calendar.DATE);
			String newMonthInt = (new StringBuilder())
					.append(monthInt + 1).toString();
			// Pads the 1-based month to two digits, e.g. monthInt 2 gives "03" and monthInt 9
			// gives "10".
			String newMonthTmp = monthInt >= 9 ? newMonthInt
					: (new StringBuilder("0")).append(monthInt + 1).toString();
			// Only a statement dated this year and month counts as the current month bill; other
			// statement texts fall to the bill-history branch.
			if (((Long) checkStartTimes.get(typeMonthBill, Long.valueOf(-1L)))
					.longValue() != -1L
					&& smsContent.indexOf((new StringBuilder("您结账日期为:"))
							.append(yearInt).append("年").append(newMonthTmp)
							.append("月").toString()) != -1) {
				long checkTime = ((Long) checkStartTimes.get(typeMonthBill,
						Long.valueOf(-1L))).longValue();
				removeTask(checkTime, status);
				try {
					totalBill = parser.parseAccountBill(smsContent);
					Log.e("BILL", (new StringBuilder()).append(totalBill).toString());
					if (totalBill != null) {
						hasTotal = true;
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
								yearInt, monthInt, dayInt, 2, smsContent);
						// If the balance is not yet known, this month's stored balance notice
						// fills it, so both figures can be reported together.
						if (balanceBill == null) {
							NoticeInfo data = dataStore.getMonthNotice(yearInt, monthInt,
									typeBalance, imsi);
							if (data != null)
								balanceBill = parser.parseBalance(data.getContent());
						}
						if (balanceBill != null) {
							hasBalance = true;
							try {
								balanceFee = Double.valueOf(balanceBill
										.getDouble("balance"));
								totalFee = Double.valueOf(totalBill
										.getDouble("total"));
								notifyBalance(balanceBill, new Date());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						notifyTotal(totalBill, new Date());
						ret = true;
						checkStartTimes.delete(typeMonthBill);
						// Type 2 is typeMonthBill, the same type queryBill sends during an
						// optimize pass.
						if (optimizing)
							optimizeStep(typeMonthBill);
						replyCache.remove(typeMonthBill);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeMonthBill);
					reportError(e.fillInStackTrace(), typeMonthBill, checkTime,
							(new Date()).getTime(), smsContent);
				}
			} else if (((Long) checkStartTimes.get(typeBill,
					Long.valueOf(-1L))).longValue() != -1L
					&& (smsContent.indexOf("您结账日期为:") != -1 && smsContent
							.indexOf("账单如下") != -1 || smsContent
							.indexOf("本查询仅提供最近六个月历史话费查询") != -1)) {
				// Needs the payload sent with the query to know which month the statement covers;
				// without one the check is dropped unparsed.
				long checkTime = ((Long) checkStartTimes.get(typeBill,
						Long.valueOf(-1L))).longValue();
				removeTask(checkTime, status);
				ApiResponse response = (ApiResponse) pendingPayloads
						.get(typeBill);
				if (response != null)
					try {
						JSONObject bill = parser.parseMonthlyBill(smsContent,
								response.getYear(), response.getMonth() + 1);
						Log.e("BILL_MONTH", (new StringBuilder()).append(bill)
								.toString());
						if (bill != null) {
							// History notices are saved under their own year and month with day 0,
							// which is where queryMonthBill looks for them.
							dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
									response.getYear(), response.getMonth(),
									0, typeBill, smsContent);
							notifyMonthDetail(bill, new Date());
							ret = true;
							checkStartTimes.delete(typeBill);
							pendingPayloads.delete(typeBill);
							// Walks the first multi-month list: it fills the matching month and
							// sends the query for at most one month that still has a pending
							// command, so months are fetched one reply at a time.
							if (billLists.size() > 0) {
								int count = 0;
								int status2 = 0;
								List items = (List) billLists.valueAt(0);
								ApiResponse callback = null;
								for (Iterator iterator = items.iterator(); iterator
										.hasNext();) {
									callback = (ApiResponse) iterator.next();
									if (callback.getBill() != null) {
										count++;
									} else if (callback.getYear() == response
											.getYear()
											&& callback.getMonth() == response
													.getMonth()) {
										callback.setBill(bill);
										callback.setPendingCommand(null);
									} else if (callback.getPendingCommand() != null
											&& status2 == 0) {
										status2++;
										StringBuilder cmdCode = new StringBuilder(
												(String) serviceCodes
														.get(typeBill));
										cmdCode.append("#")
												.append(
														callback.getMonth() + 1 < 10 ? (new StringBuilder())
																.append("0")
																.append(
																		callback
																				.getMonth() + 1)
																.toString()
																: Integer
																		.valueOf(callback
																				.getMonth() + 1));
										sendSms(serviceNumber, cmdCode
												.toString(), typeBill, callback,
												300000L);
									}
								}

								// count tallies entries that already had a bill when the loop
								// reached them; notifyMonthBills runs only when that tally equals
								// the list size.
								if (count == items.size())
									notifyMonthBills(items, new Date());
							}
							replyCache.remove(typeBill);
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeBill);
						reportError(e.fillInStackTrace(), typeBill,
								checkTime, (new Date()).getTime(), smsContent,
								response.getYear(), response.getMonth() + 1);
					}
				else
					checkStartTimes.delete(typeBill);
			} else if (((Long) checkStartTimes.get(typeBalance,
					Long.valueOf(-1L))).longValue() != -1L
					&& smsContent.indexOf("您的话费余额") != -1) {
				// Mirrors the month-bill branch: the balance is saved, and the missing total bill
				// is loaded from this month's stored notice so both can be reported.
				long checkTime = ((Long) checkStartTimes.get(typeBalance,
						Long.valueOf(-1L))).longValue();
				try {
					balanceBill = parser.parseBalance(smsContent);
					removeTask(checkTime, status);
					Log.e("BALANCE", (new StringBuilder()).append(balanceBill)
							.toString());
					if (balanceBill != null) {
						hasBalance = true;
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
								yearInt, monthInt, dayInt, typeBalance,
								smsContent);
						if (totalBill == null) {
							NoticeInfo data = dataStore.getMonthNotice(yearInt, monthInt,
									typeMonthBill, imsi);
							if (data != null)
								totalBill = parser.parseAccountBill(data.getContent());
						}
						if (totalBill != null) {
							hasTotal = true;
							try {
								totalFee = Double.valueOf(totalBill
										.getDouble("total"));
								notifyBalance(balanceBill, new Date());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						ret = true;
						checkStartTimes.delete(typeBalance);
						replyCache.remove(typeBalance);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBalance);
					reportError(e.fillInStackTrace(), typeBalance, checkTime,
							(new Date()).getTime(), smsContent);
				}
			} else if (((Long) checkStartTimes
					.get(typeBase, Long.valueOf(-1L))).longValue() != -1L
					&& (smsContent.indexOf("您目前的资费为") != -1 || smsContent
							.indexOf("您的资费为") != -1)) {
				// Tariff reply; during an optimize pass it completes the base step.
				long checkTime = ((Long) checkStartTimes.get(typeBase,
						Long.valueOf(-1L))).longValue();
				removeTask(checkTime, status);
				try {
					JSONObject base = parser.parseTariff(smsContent);
					Log.e("BASE", (new StringBuilder()).append(base).toString());
					if (base != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
								yearInt, monthInt, dayInt, typeBase, smsContent);
						notifyTariff(base, new Date());
						ret = true;
						checkStartTimes.delete(typeBase);
						if (optimizing)
							optimizeStep(typeBase);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBase);
					reportError(e.fillInStackTrace(), typeBase, checkTime,
							(new Date()).getTime(), smsContent);
				}
			} else if (((Long) checkStartTimes.get(typeBiz,
					Long.valueOf(-1L))).longValue() != -1L
					&& (smsContent.indexOf("您正在使用的包月类增值业务有") != -1 || smsContent
							.indexOf("您未订购其他增值业务") != -1)) {
				// Biz-list reply: handleBizInfo runs first with the live sender, so pending
				// cancels can send their index, and only then is the new list saved.
				long checkTime = ((Long) checkStartTimes.get(typeBiz,
						Long.valueOf(-1L))).longValue();
				removeTask(checkTime, status);
				try {
					JSONObject biz = parser.parseValueAddedServices(smsContent);
					Log.e("BIZ", (new StringBuilder()).append(biz).toString());
					if (biz != null) {
						handleBizInfo(smsNumber, biz, new Date());
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
								yearInt, monthInt, dayInt, typeBiz, smsContent);
						ret = true;
						checkStartTimes.delete(typeBiz);
						if (optimizing)
							optimizeStep(typeBiz);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBiz);
					reportError(e.fillInStackTrace(), typeBiz, checkTime,
							(new Date()).getTime(), smsContent);
				}
			} else if (((Long) checkStartTimes.get(typeFree,
					Long.valueOf(-1L))).longValue() != -1L
					&& ((smsContent.indexOf("尊敬的") != -1 && smsContent
							.indexOf("您本月的套餐使用情况如下") != -1) || (smsContent
							.indexOf("您现在没有可用") != -1 && smsContent
							.indexOf("剩余资源") != -1)
							|| smsContent.indexOf("未办理任何套餐信息") != -1)) {
				// Any of the three phrase groups marks a free-usage reply, including the replies
				// that report no remaining resources or no package.
				long checkTime = ((Long) checkStartTimes.get(typeFree,
						Long.valueOf(-1L))).longValue();
				removeTask(checkTime, status);
				try {
					JSONObject bill = parser.parsePackageUsage(smsContent);
					Log.e("FREE", (new StringBuilder()).append(bill).toString());
					if (bill != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
								yearInt, monthInt, dayInt, typeFree, smsContent);
						notifyFreeUsage(bill, new Date());
						ret = true;
						checkStartTimes.delete(typeFree);
						if (optimizing)
							optimizeStep(typeFree);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeFree);
					reportError(e.fillInStackTrace(), typeFree, checkTime,
							(new Date()).getTime(), smsContent);
				}
			} else if (((Long) checkStartTimes.get(typeIntegral,
					Long.valueOf(-1L))).longValue() != -1L
					&& (smsContent.indexOf("您的福分为") != -1 || smsContent
							.indexOf("您的积分为") != -1
					|| smsContent.indexOf("您的M值") != -1
					|| smsContent.indexOf("目前尚无福分") != -1
					|| smsContent.indexOf("目前尚无积分") != -1)) {
				// Recognises the different score phrasings, including the replies with no score.
				long checkTime = ((Long) checkStartTimes.get(typeIntegral,
						Long.valueOf(-1L))).longValue();
				removeTask(checkTime, status);
				try {
					JSONObject bill = parser.parseScore(smsContent);
					Log.e("INTEGRAL", (new StringBuilder()).append(bill)
							.toString());
					if (bill != null) {
						dataStore.saveNotice(iccid, imsi, deviceId, providerCode,
								yearInt, monthInt, dayInt, typeIntegral,
								smsContent);
						notifyScore(bill, new Date());
						ret = true;
						checkStartTimes.delete(typeIntegral);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeIntegral);
					reportError(e.fillInStackTrace(), typeIntegral, checkTime,
							(new Date()).getTime(), smsContent);
				}
			} else if (((Long) checkStartTimes.get(typeCancel,
					Long.valueOf(-1L))).longValue() != -1L
					&& cancelTasks.size() > 0) {
				// Cancel, exchange, change and order replies carry no fixed phrase here, so their
				// handlers decide and may return false.
				long checkTime = ((Long) checkStartTimes.get(typeCancel,
						Long.valueOf(-1L))).longValue();
				ret = handleCancelReply(smsNumber, smsContent, checkTime,
						status);
			} else if (((Long) checkStartTimes.get(typeExchange,
					Long.valueOf(-1L))).longValue() != -1L
					&& exchangeTasks.size() > 0
					&& startsWithExchangeKey(smsNumber)) {
				long checkTime = ((Long) checkStartTimes.get(typeExchange,
						Long.valueOf(-1L))).longValue();
				ret = handleExchangeReply(smsNumber, smsContent, checkTime,
						status);
			} else if (((Long) checkStartTimes.get(typeChange,
					Long.valueOf(-1L))).longValue() != -1L
					&& changeTasks.size() > 0) {
				long checkTime = ((Long) checkStartTimes.get(typeChange,
						Long.valueOf(-1L))).longValue();
				ret = handleChangeReply(smsNumber, smsContent, checkTime,
						status);
			} else if (orderTimes.size() > 0 && startsWithBizKey(smsNumber)) {
				ret = handleOrderReply(smsNumber, smsContent, status);
			} else if (smsContent.indexOf("查询失败") != -1
					&& smsContent.indexOf("请稍后再试") != -1) {
				// A query-failed reply is consumed without clearing any pending check.
				ret = true;
			}
		}
		// For unhandled service-number texts, the newest sentTimes value decides: within 3 minutes
		// of a send, the text and pending checks go to listeners, and the text counts as handled.
		if (!ret && (smsNumber.startsWith("10086") || startsWithExchangeKey(smsNumber))) {
			long lastCheckTime = 0L;
			for (int i = 0; i < sentTimes.size(); i++) {
				Long checkTime = (Long) sentTimes.valueAt(i);
				if (checkTime != null && checkTime.longValue() > lastCheckTime)
					lastCheckTime = checkTime.longValue();
			}

			if (lastCheckTime != 0L && System.currentTimeMillis() - lastCheckTime < 180000L) {
				List items = getPendingChecks(smsNumber, smsContent);
				if (items != null && items.size() > 0 && resultListeners != null
						&& resultListeners.size() > 0) {
					Iterator iterator = resultListeners.iterator();
					while (iterator.hasNext()) {
						ResultListener callback = (ResultListener) iterator.next();
						callback.onSmsRecordsLoaded(smsNumber, smsContent, items);
					}
				}
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Expires the pending order after 6 minutes, with record status 4. If an order is still
	 * pending afterwards, it tells listeners which one and returns true so no second order starts.
	 */
	@Override
	public boolean checkPendingBiz(String smsNumber, String smsContent,
			String txt) {
		boolean ret = false;
		for (int i = 0; i < orderTasks.size(); i++) {
			ContactInfo dto = (ContactInfo) orderTasks.get(i);
			if (dto != null) {
				StringBuffer tmpCode = new StringBuffer(dto.getUrl());
				tmpCode.append("_").append(dto.getDescription()).append("_")
						.append(dto.getTitle());
				String key = tmpCode.toString();
				Long time = (Long) orderTimes.get(key);
				long duration = System.currentTimeMillis() - time.longValue();
				if (duration > 360000L) {
					orderTasks.remove(i);
					orderTimes.remove(key);
					orderBizKeys.remove(dto.getDescription());
					orderBizKeys.remove(dto.getWebsite());
					if (dto.getRank() > 0)
						dataStore.updateBusinessStatus(dto.getRank(), 4);
				}
			}
		}

		if (orderTasks.size() > 0) {
			ContactInfo dto = (ContactInfo) orderTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback.onOrderResult(dto, "温馨提示",
							"同一时刻只能办理一个业务，正在办理的是： " + dto.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Reads a package price from this month's stored free-usage notice. itemType 1, 2 or 3 picks
	 * the WLAN, data or SMS list; the first sub-item name matching the one-digit price pattern
	 * gives the result. Every other case returns 0.
	 */
	@Override
	public double getFee(int itemType) {
		JSONArray arr = null;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(1);
		int month = calendar.get(2);
		NoticeInfo notice = dataStore.getMonthNotice(year, month, typeFree, imsi);
		JSONObject p;
		if (notice != null && notice.getContent() != null)
			p = parser.parsePackageUsage(notice.getContent());
		else
			p = null;
		if (p != null && p.length() > 0) {
			String pattern = null;
			try {
				// getJSONArray throws for a missing list; the catch turns that into 0 through a
				// null array.
				switch (itemType) {
				case 1:
					pattern = "WLAN无线宽带上网套餐\\d元";
					arr = p.getJSONArray("wlanList");
					break;
				case 2:
					pattern = "手机上网\\d元套餐";
					arr = p.getJSONArray("netList");
					break;
				case 3:
					pattern = "短信\\d元";
					arr = p.getJSONArray("smsList");
					break;
				default:
					pattern = null;
					break;
				}
			} catch (JSONException e4) {
				e4.printStackTrace();
				arr = null;
			}
			if (pattern != null && arr != null) {
				for (int i = 0; i < arr.length(); i++)
					try {
						JSONObject obj = arr.getJSONObject(i);
						if (obj != null) {
							String title = obj.optString("name");
							if (DownloadUtils.containsMatch(title, pattern))
								return DownloadUtils.toDouble(DownloadUtils.findFirstMatch(title, pattern));
						}
					} catch (JSONException e3) {
						e3.printStackTrace();
					}

			}
		}
		return 0.0D;
	}

	/**
	 * checkCachedResult reaches the superclass through this override, so cached entries also get
	 * types 1 and 2 exchanged.
	 */
	@Override
	public void notifyCallbacks(int ruleType, String smsContent) {
		// swap the balance and month-bill types
		switch (ruleType) {
		case 1:
			ruleType = 2;
			break;
		case 2:
			ruleType = 1;
			break;
		default:
			break;
		}
		super.notifyCallbacks(ruleType, smsContent);
	}

	/**
	 * Reports balance and month total together. It tries a cached reply first (only when last
	 * exceeds 1 minute), then both stored notices. Both must be younger than last, or last 0
	 * allows any age; otherwise both queries are sent.
	 */
	@Override
	public void queryBalance(long last, long timeout) {
		boolean ret = false;
		Calendar calendar = Calendar.getInstance();
		int yearInt = calendar.get(Calendar.YEAR);
		int monthInt = calendar.get(Calendar.MONTH);
		int dayInt = calendar.get(Calendar.DATE);
		if (last > 60000L
				&& checkCachedResult(typeBalance, yearInt, monthInt, dayInt))
			ret = true;
		if (!ret) {
			JSONObject balance;
			NoticeInfo data1 = dataStore.getMonthNotice(yearInt, monthInt, typeBalance,
					imsi);
			NoticeInfo data2 = dataStore.getMonthNotice(yearInt, monthInt, typeMonthBill,
					imsi);
			if (data1 != null
					&& data2 != null
					&& ((System.currentTimeMillis() - data1.getReceiveTime()
							.getTime() < last && System.currentTimeMillis() - data2
							.getReceiveTime().getTime() < last) || last == 0L)) {
				balanceBill = parser.parseBalance(data1.getContent());
				totalBill = parser.parseAccountBill(data2.getContent());
				if (totalBill != null) {
					hasTotal = true;
					try {
						totalFee = Double.valueOf(totalBill.getDouble("total"));
						if (balanceBill != null) {
							hasBalance = true;
							balance = balanceBill;
							notifyBalance(balance, data1.getReceiveTime());
							ret = true;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			// Both queries go out because notifyBalance reports only once the total and the
			// balance have each been parsed.
			if (!ret) {
				sendSms(serviceNumber, (String) serviceCodes.get(typeMonthBill),
						typeMonthBill, null, timeout);
				sendSms(serviceNumber, (String) serviceCodes.get(typeBalance),
						typeBalance, null, timeout);
			}
		}
	}

	/**
	 * Expires the pending cancel after 11 minutes from the start or 6 minutes after the cancel
	 * command was sent, with record status 4. Returns true and tells listeners when a cancel is
	 * still pending.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String smsNumber) {
		boolean ret = true;

		for (int i = 0; i < cancelTasks.size(); i++) {
			ContactInfo dto = (ContactInfo) cancelTasks.get(i);
			if (dto != null) {
				String title = dto.getTitle();
				boolean isTimeout = false;
				Long time = (Long) cancelTimes.get(title);
				if (time != null) {
					long duration = System.currentTimeMillis()
							- time.longValue();
					if (duration > 660000L) {
						isTimeout = true;
						cancelTimes.remove(title);
					}
				}
				time = (Long) cancelExitTimes.get(title);
				if (time != null) {
					long duration = System.currentTimeMillis()
							- time.longValue();
					if (duration > 360000L) {
						isTimeout = true;
						cancelExitTimes.remove(title);
					}
				}
				if (isTimeout) {
					cancelTasks.remove(i);
					if (dto.getRank() > 0)
						dataStore.updateBusinessStatus(dto.getRank(), 4);
				}
			}
		}

		if (cancelTasks.size() > 0) {
			ContactInfo dto = (ContactInfo) cancelTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback.onCancelResult(dto, "温馨提示",
							"同一时刻只能退订一个业务，正在退订的是：" + dto.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Type 2 is typeMonthBill. A cached reply is used only when last exceeds 1 minute, a stored
	 * notice when younger than last or when last is 0; otherwise the query is sent.
	 */
	@Override
	public void queryBill(long last, long timeout) {
		boolean ret = false;
		Calendar calendar = Calendar.getInstance();
		int yearInt = calendar.get(Calendar.YEAR);
		int monthInt = calendar.get(Calendar.MONTH);
		int dayInt = calendar.get(Calendar.DATE);
		if (last > 60000L
				&& checkCachedResult(2, yearInt, monthInt, dayInt))
			ret = true;
		if (!ret) {
			NoticeInfo data = dataStore.getMonthNotice(yearInt, monthInt, 2, imsi);
			JSONObject total;
			if (data != null
					&& ((System.currentTimeMillis() - data.getReceiveTime()
							.getTime()) < last || last == 0L)
					&& (total = parser.parseAccountBill(data.getContent())) != null) {
				notifyTotal(total, data.getReceiveTime());
				ret = true;
			}
			if (!ret)
				sendSms(serviceNumber, (String) serviceCodes.get(2), 2, null,
						timeout);
		}
	}

	/**
	 * Unlike queryBill, last 0 gives no shortcut here: a notice must be younger than last, so last
	 * 0 always sends the query.
	 */
	@Override
	public void queryFreeUsage(long last, long timeout) {
		boolean ret = true;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeFree, imsi);
		if (notice != null
				&& (System.currentTimeMillis() - notice.getReceiveTime()
						.getTime()) < last) {
			JSONObject bill = parser.parsePackageUsage(notice.getContent());
			Log.e("json", "" + bill);
			if (bill != null)
				notifyFreeUsage(bill, notice.getReceiveTime());
			else
				ret = false;
		} else
			ret = false;
		if (!ret) {
			sendSms(serviceNumber, (String) serviceCodes.get(typeFree),
					typeFree, null, timeout);
		}

	}

	/**
	 * Passes a null sender so that a stored list never sends cancel commands in handleBizInfo.
	 */
	@Override
	public void queryBizList(long last, long timeout) {
		boolean ret;
		ret = true;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeBiz, imsi);
		JSONObject biz;
		if (notice == null
				|| (System.currentTimeMillis() - notice.getReceiveTime()
						.getTime()) >= last
				|| (biz = parser.parseValueAddedServices(notice.getContent())) == null)
			ret = false;
		else
			handleBizInfo(null, biz, notice.getReceiveTime());
		if (!ret)
			sendSms(serviceNumber, (String) serviceCodes.get(typeBiz), typeBiz,
					null, timeout);

	}

	/**
	 * Drops the pending exchange 11 minutes after it started, with record status -2. Returns true
	 * and tells listeners while one is still running.
	 */
	@Override
	public boolean checkPendingExchange(String smsNumber) {
		boolean ret = false;
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				PagedItem dto = (PagedItem) exchangeTasks.get(i);
				if (dto != null) {
					String title = dto.getName();
					Long time = (Long) exchangeTimes.get(title);
					if (time != null) {
						if (System.currentTimeMillis() - time.longValue() > 660000L) {
							exchangeTimes.remove(title);
							exchangeKeys.remove(dto.getSmsNumber());
							exchangeTasks.remove(i);
							if (dto.getRecordId() > 0)
								dataStore.updateExchangeStatus(dto.getRecordId(), -2);
						}
					}
				}
			}

		}
		if (exchangeTasks.size() > 0) {
			PagedItem dto = (PagedItem) exchangeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator itr = resultListeners.iterator();
				while (itr.hasNext()) {
					ResultListener callback = (ResultListener) itr.next();
					callback.onSmsConfirmed(
							"温馨提示",
							(new StringBuilder("同一时刻只能兑换一个商品，正在兑换的是："))
									.append(dto.getName())
									.append("，请您关闭“温馨提示”框等候！")
									.toString(), false);
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Same 11-minute expiry and status -2 as exchanges, applied to the pending package change.
	 */
	@Override
	public boolean checkPendingPackageChange(String smsNumber) {
		boolean ret = false;
		if (changeTasks.size() > 0) {
			for (int i = 0; i < changeTasks.size(); i++) {
				RecordInfo dto = (RecordInfo) changeTasks.get(i);
				if (dto != null) {
					String title = dto.getTitle();
					Long time = (Long) changeTimes.get(title);
					if (time != null) {
						if (System.currentTimeMillis() - time.longValue() > 660000L) {
							changeTimes.remove(title);
							changeTasks.remove(i);
							if (dto.getRecordId() > 0)
								dataStore.updatePackageChangeStatus(dto.getRecordId(), -2);
						}
					}
				}
			}

		}
		if (changeTasks.size() > 0) {
			RecordInfo dto = (RecordInfo) changeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0) {
				Iterator iterator = resultListeners.iterator();
				while (iterator.hasNext()) {
					ResultListener callback = (ResultListener) iterator.next();
					callback.onSmsSent(
							"温馨提示",
							(new StringBuilder("同一时刻只能更换一个资费套餐，正在更换的是："))
									.append(dto.getTitle())
									.append("，请您关闭“温馨提示”框等候！")
									.toString(), false);
				}

			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Decides whether to suggest a data add-on. Device traffic counters in bytes are compared with
	 * the quota and use from the stored free-usage notice in MB. Night and TD traffic is removed,
	 * and add-ons opened since the notice are counted. Returns suggestions when the remainder
	 * falls to the threshold, otherwise null.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		UsageStatistics us = getMonthStatistics(year, month, true);
		long totalUsed;
		if (us != null)
			totalUsed = us.getReceivedBytes() + us.getSentBytes() + us.getExtraBytes();
		else
			totalUsed = 0L;

		NoticeInfo notice = dataStore.getMonthNotice(year, month, 4, imsi);
		if (notice != null && notice.getContent() != null) {
			Map usage = calcNetUsage(notice.getContent());
			double allNet = ((Double) usage.get("total"));
			double netUsed = ((Double) usage.get("use"));
			double totalByTdNet = ((Double) usage.get("totalTd"));
			double usedByTdNet = ((Double) usage.get("useTd"));
			// If the device measured more than 10 MiB over the carrier's figure, the total becomes
			// carrier use plus device traffic since the notice hour plus the free quota.
			if (totalUsed - (long) (1024.0 * netUsed * 1024.0) > 10485760L) {
				calendar.setTime(notice.getReceiveTime());
				us = dataStore.getUsageSince(imsi, year, month, calendar
						.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY));
				if (us != null) {
					us.setExtraBytes(getFreeQuota(year, month, 0));
					totalUsed = (long) (netUsed * 1024L * 1024L) + us.getReceivedBytes()
							+ us.getSentBytes() + us.getExtraBytes();
				}
			}
			// Night and TD use from the notice are not charged against the general quota.
			double usedByNight = ((Double) usage.get("useNight"));
			if (usedByNight > 0.0D)
				totalUsed -= (long) (1024.0 * usedByNight * 1024.0);
			if (usedByTdNet > 0.0D)
				totalUsed -= (long) (1024.0 * usedByTdNet * 1024.0);

			// When the package has a night part, the device traffic from 0 to 8 h on the notice
			// day is also subtracted.
			if (notice.getContent().indexOf("夜间") != -1) {
				Calendar nightCalendar = Calendar.getInstance();
				nightCalendar.setTime(notice.getReceiveTime());
				int nightYear = nightCalendar.get(Calendar.YEAR);
				int nightMonth = nightCalendar.get(Calendar.MONTH);
				int nightDay = nightCalendar.get(Calendar.DATE);
				us = dataStore.getUsageBetweenHours(imsi, nightYear, nightMonth, nightDay, 0, 8);
				if (us != null)
					totalUsed -= us.getReceivedBytes() + us.getSentBytes();
			}
			// Each matching add-on opened since the notice adds 10 MB to the available quota.
			List items = dataStore.getOpenedBusinessesSince(imsi, notice.getReceiveTime());
			Map item;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				item = (Map) iterator.next();
				String name = (String) item.get("name");
				allNet = name != null && name.equals("3元流量加油包")
						? allNet + 10.0D : allNet;
			}
			ScheduleItem schedule = loadNetSettings();
			// Example: a quota of 50 MB with 45 MiB used leaves 5, which is within a threshold of
			// 9, so suggestions are built.
			if (allNet - totalUsed / 1024.0 / 1024.0 <= schedule.getThreshold()) {
				List list;
				// Without TD quota, the configured recommendations are returned; when none are
				// configured, one of two built-in suggestions is used.
				if (totalByTdNet == 0.0D) {
					list = new ArrayList();
					List choiceList = schedule.getRecommendations();
					ContactInfo choiceItem;
					if (choiceList != null && choiceList.size() != 0)
						for (Iterator iterator = choiceList.iterator(); iterator
								.hasNext(); list.add(choiceItem)) {
							choiceItem = (ContactInfo) iterator.next();
							choiceItem.setPriority(1);
							choiceItem.setTotal(2);
						}
					else if (Calendar.getInstance().get(Calendar.DATE) > 14) {
						// After the 14th of the month this built-in suggestion is used; on days 1
						// to 14 the one below.
						choiceItem = new ContactInfo();
						choiceItem.setName("net");
						choiceItem.setUrl("6291");
						choiceItem.setDescription("10086");
						choiceItem.setTitle("3元流量加油包");
						choiceItem.setRegion("成功订购3元10M流量套餐加油包");
						choiceItem.setImagePath("流量已不足9M，建议开通3元加油包\n优化后可省7元。");
						choiceItem
								.setContent("您目前的流量剩余已不足9M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
						choiceItem.setPriority(1);
						choiceItem.setTotal(2);
						list.add(choiceItem);
					} else {
						choiceItem = new ContactInfo();
						choiceItem.setName("net");
						choiceItem.setUrl("6293");
						choiceItem.setDescription("10086");
						choiceItem.setTitle("5元流量加油包");
						choiceItem.setRegion("成功订购5元30M流量套餐加油包");
						choiceItem.setImagePath("流量已不足9M，建议开通5元加油包\n优化后可省10元。");
						choiceItem
								.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省10元流量费。");
						choiceItem.setPriority(1);
						choiceItem.setTotal(2);
						list.add(choiceItem);
					}
					return list;
				}
				// With TD quota, suggestions follow only if the carrier's own figures also show
				// the general quota at or below the threshold.
				if (allNet - (netUsed - usedByNight - usedByTdNet) <= schedule.getThreshold()) {
					list = new ArrayList();
					double tdLeft = totalByTdNet - usedByTdNet;
					calendar.setTime(notice.getReceiveTime());
					us = dataStore.getUsageSince(imsi, year, month, calendar
							.get(Calendar.DATE), calendar
							.get(Calendar.HOUR_OF_DAY));
					// Bytes are divided as longs, so device traffic is counted in whole MiB: 1.5
					// MiB counts as 1.
					double hourUsed = us != null ? (us.getReceivedBytes() + us
							.getSentBytes()) / 1024L / 1024L : 0.0D;
					List informList = schedule.getRecommendations();
					ContactInfo informItem;
					// The built-in suggestion is added only when no recommendations are
					// configured.
					if (informList != null && informList.size() != 0) {
						informItem = null;
					} else {
						informItem = new ContactInfo();
						informItem.setName("net");
						informItem.setUrl("6291");
						informItem.setDescription("10086");
						informItem.setTitle("3元流量加油包");
						informItem.setRegion("成功订购3元10M流量套餐加油包");
						informItem.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
						informItem
								.setContent("您目前的流量剩余已不足9M，且TD流量也不足9M,建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
						informItem.setPriority(1);
						informItem.setTotal(2);
						list.add(informItem);
					}
					// When TD quota is also low, configured recommendations take their all-low
					// texts if both are set.
					if (tdLeft - hourUsed <= schedule.getThreshold()) {
						if (informList != null && informList.size() > 0) {
							ContactInfo her;
							for (Iterator iterator = informList.iterator(); iterator
									.hasNext(); list.add(her)) {
								her = (ContactInfo) iterator.next();
								if (!DownloadUtils.isEmpty(her.getAllLowTip())
										&& !DownloadUtils.isEmpty(her.getAllLowDetail())) {
									her.setImagePath(her.getAllLowTip());
									her.setContent(her.getAllLowDetail());
								}
								her.setPriority(1);
								her.setTotal(2);
							}

							return list;
						}
					} else {
						// When TD quota remains, the built-in text suggests switching to TD;
						// configured recommendations use their normal-low texts.
						if (informItem != null) {
							informItem
									.setImagePath("普通流量已不足9M，建议开通3元加油包\n优化后可省7元。");
							informItem
									.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
							return list;
						}
						ContactInfo her;
						for (Iterator iterator1 = informList.iterator(); iterator1
								.hasNext(); list.add(her)) {
							her = (ContactInfo) iterator1.next();
							if (!DownloadUtils.isEmpty(her.getNormalLowTip())
									&& !DownloadUtils.isEmpty(her.getNormalLowDetail())) {
								her.setImagePath(her.getNormalLowTip());
								her.setContent(her.getNormalLowDetail());
							}
							her.setPriority(1);
							her.setTotal(2);
						}
					}
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the stored score notice when younger than last or when last is 0; otherwise sends the
	 * score query.
	 */
	@Override
	public void queryIntegral(long last, long timeout) {
		boolean ret;
		ret = false;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeIntegral, imsi);
		if (notice != null
				&& ((System.currentTimeMillis() - notice.getReceiveTime()
						.getTime()) < last || last == 0L)) {
			JSONObject bill = parser.parseScore(notice.getContent());
			if (bill != null) {
				notifyScore(bill, notice.getReceiveTime());
				ret = true;
			}
		}
		if (!ret)
			sendSms(serviceNumber, (String) serviceCodes.get(typeIntegral),
					typeIntegral, null, timeout);
	}

	/**
	 * Accepts 11-digit numbers starting with 13x, with 15 followed by any digit but 4, or with 180
	 * or 185 to 189.
	 */
	@Override
	public boolean isMobileNumber(String smsNumber) {
		if (smsNumber != null && smsNumber.length() == 11)
			if (DownloadUtils.containsMatch(smsNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"))
				return true;
		return false;
	}

	/**
	 * Seeds a new pass only when none is pending; otherwise it just restarts the 10-minute
	 * CheckTimeoutTask8 without queueing anything.
	 */
	@Override
	public void startOptimize() {
		if (pendingChecks.size() == 0) {
			int arr[] = checkTypes;
			int len = arr.length;
			for (int i = 0; i < len; i++) {
				int type = arr[i];
				pendingChecks.put(type, type);
			}

			optimizing = true;
			optimizeStep(-1);
		}
		// The previous watchdog is cancelled and purged from the timer, so only one runs.
		if (optimizeTask != null) {
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask = new CheckTimeoutTask8(this);
		timer.schedule(optimizeTask, 600000L);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Returns this month's stored biz names, trimmed and without asterisks; empty names are
	 * skipped, and a JSON error stops the list where it happened.
	 */
	@Override
	public List getOpenedBizNames() {
		List ret = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeBiz, imsi);
		if (notice != null) {
			JSONObject sms = parser.parseValueAddedServices(notice.getContent());
			if (sms != null) {
				JSONArray items = sms.optJSONArray("bizs");
				if (items != null && items.length() > 0) {
					JSONObject item = null;
					String name = null;
					try {
						for (int i = 0; i < items.length(); i++) {
							item = items.getJSONObject(i);
							if (item != null) {
								name = item.optString("name");
								if (!DownloadUtils.isEmpty(name))
									ret.add(name.trim().replace("*", ""));
							}
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * A request that timed out leaves its queue: a business order (-1), an exchange or a package
	 * change.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		if (type == -1) {
			// For orders, key is the url_description_title key and item must be a ContactInfo; for
			// exchanges, text is the destination number used in exchangeKeys.
			orderTimes.remove(key);
			orderBizKeys.remove(((ContactInfo) item).getDescription());
			orderBizKeys.remove(((ContactInfo) item).getWebsite());
			orderTasks.remove(item);
		} else if (type == typeExchange) {
			exchangeTimes.remove(key);
			exchangeKeys.remove(text);
			exchangeTasks.remove(item);
		} else if (type == typeChange) {
			changeTimes.remove(key);
			changeTasks.remove(item);
		}
	}
}

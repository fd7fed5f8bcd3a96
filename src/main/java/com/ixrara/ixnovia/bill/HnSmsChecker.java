/*
 * Runs account and service queries over SMS. The query methods first try a notice stored in
 * dataStore and otherwise send a service code to 10086, leaving that check pending. While a check
 * is pending, handleSms takes replies from 10086 or from prefixes registered by a pending
 * exchange; business-request prefixes pass at any time. It routes each body by pending check type
 * and key phrases, parses it through parser and reports to resultListeners. Subscribe,
 * unsubscribe, package-change and exchange requests each keep a task list, timestamp maps and
 * timeout tasks, which the checkPending* methods expire. startOptimize queues checks that
 * checkNext runs one after another.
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
 * Relies on inherited state not declared here, including checkStartTimes, pendingMap,
 * pendingPayloads, timer, dataStore, resultListeners and syncListeners. checkStartTimes maps a
 * check type to a long that is later passed to removeTask, and it is read with a -1 default to
 * mean the type is not pending.
 */
public class HnSmsChecker extends BaseSmsChecker {

	private final String provinceCode6 = "hn";
	private final String serviceNumber = "10086";
	private final String operatorName = "河南移动";
	/**
	 * The type values double as keys of serviceCodes, checkStartTimes and pendingChecks. The
	 * switches in checkNext and getPendingChecks use their literal numbers, so changing a value
	 * means changing those cases as well.
	 */
	public final int typeBasicInfo = 0;
	public final int typeMonthBillAlt = 1;
	public final int typeMonthBill = 2;
	public final int typeCallFee = 3;
	public final int typePackageBalance = 4; // 套餐余量
	public final int typeBizInUse = 5; // 在用业务
	public final int typeScore = 6;
	public final int typeUnsubscribe = 7; // 办理退订
	public final int typeExchange = 8; // 兑换积分商品
	public final int typeHandleWait = 9;// 办理业务过程中
	public final int typePackageChange = 10; // 换档升档
	/**
	 * Set by startOptimize and cleared by checkNext once pendingChecks is empty. The query and
	 * reply paths call checkNext only while it is set.
	 */
	boolean optimizing;
	/**
	 * Holds each queued check type as both key and value. SparseIntArray keeps its keys sorted, so
	 * keyAt(0) in checkNext is always the lowest pending type, and the checks run as 0, 2, 4, 5
	 * whatever order checkOrder lists them in.
	 */
	SparseIntArray pendingChecks;
	/**
	 * Last "use" figure from processBillItems, or -1.0 when the reply has no such field. Listeners
	 * receive this value in onAccountUpdated.
	 */
	private double useAmount;
	private double balanceAmount;
	/**
	 * Both maps are keyed by business title. cancelStartTimes holds when the unsubscribe was
	 * requested, and cancelConfirmTimes holds when its reply code was sent after the in-use list
	 * matched. checkPendingUnsubscribe expires a task 660000 ms after the first or 360000 ms after
	 * the second.
	 */
	Map cancelStartTimes;
	Map cancelConfirmTimes;
	/**
	 * exchangeTimes is keyed by product name and drives expiry. exchangeKeyTimes is keyed by the
	 * number the exchange was sent to, and its keys are the sender prefixes that
	 * startsWithExchangeKey admits.
	 */
	Map exchangeTimes;
	Map exchangeKeyTimes;
	/**
	 * Maps the key url_description_title of the business in progress to its timer id. That id is
	 * also the pendingMap key of its timeout task, and checkPendingBiz expires the entry after
	 * 300000 ms.
	 */
	Map handleTimes; // 正在办理业务的key
	/**
	 * Request time per package title; checkPendingPackageChange drops the task 660000 ms after it.
	 */
	Map packageTimes;
	/**
	 * Maps a check type to the SMS body sent to 10086 for it. Type 6 is rewritten at run time by
	 * queryIntegral and by the score branch of handleSms.
	 */
	private SparseArray serviceCodes;
	private SparseArray taskSlots;
	/**
	 * One task list per request kind. The request methods add only when the list is empty and
	 * otherwise tell listeners, so through them each list holds at most one entry, and the reply
	 * handlers work on element 0.
	 */
	List bizTasks;
	List unsubscribeTasks = null;
	List exchangeTasks;
	List packageTasks;
	private String brandName;
	/**
	 * When true, queryBill sends no query after finding no fresh notice.
	 */
	private boolean billFetchDone = false;
	private boolean dataReady = false;
	/**
	 * Sender-number prefixes of the business in progress: its description and, when present, its
	 * website. startsWithBizKey admits any sender that starts with one of them.
	 */
	Map bizKeyTimes;
	/**
	 * Types that startOptimize queues. Their run order comes from the sorting in pendingChecks,
	 * not from the order of this array.
	 */
	private int[] checkOrder = new int[] { typeBasicInfo, typeMonthBill,
			typePackageBalance, typeBizInUse };
	/**
	 * Watchdog for an optimize run. Each startOptimize call cancels the previous one and schedules
	 * a fresh BodyCheckTimeoutTask 300000 ms out.
	 */
	private TimerTask checkTimerTask = null;
	/**
	 * All reply and stored-notice text is parsed through this object, and callers treat a null
	 * result as no usable data.
	 */
	BillParser8 parser = new BillParser8();

	/**
	 * initCollections runs here so the maps, lists and service-code table exist before any query
	 * or reply method touches them.
	 */
	public HnSmsChecker(Context ctx) {
		super(ctx);
		initCollections();
	}

	/**
	 * Ends the business request in progress; callers remove info from bizTasks before calling. It
	 * rebuilds the url_description_title key used by subscribeBiz, cancels that timeout, and drops
	 * the sender prefixes so later messages from those numbers no longer pass the handleSms gate.
	 * A positive rank means subscribeBiz stored a record. Its status becomes expireReason and,
	 * when duration is positive, SendStatusThread reports it too. Every listener then gets
	 * onOrderResult with the success flag. A null info returns before any of this.
	 */
	private void finishBiz(ContactInfo info, String title, String content,
			int expireReason, boolean success, int timerId) {
		if (info == null)
			return;
		// Must match the format used in subscribeBiz and checkPendingBiz exactly: url A,
		// description B and title C give "A_B_C".
		StringBuffer key = new StringBuffer(info.getUrl());
		key.append("_").append(info.getDescription()).append("_").append(info.getTitle());
		Log.d("CheckSmsHnImpl", "removeTaskAndBizMap,key=" + key.toString());
		// cancelPendingTask looks the timer id up in handleTimes, so it has to run before the key
		// is removed on the next line.
		cancelPendingTask(key.toString(), timerId);
		handleTimes.remove(key.toString());
		bizKeyTimes.remove(info.getDescription());
		bizKeyTimes.remove(info.getWebsite());
		if (info.getRank() > 0) {
			dataStore.updateBusinessStatus(info.getRank(), expireReason);
			if (info.getDuration() > 0)
				new SendStatusThread(this, info, expireReason).start();
		}
		if (resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener cb : (List<ResultListener>) resultListeners) {
				cb.onOrderResult(info, title, content, success);
			}
		}
	}

	/**
	 * Looks up the timer id stored for key, cancels the matching TimerTask in pendingMap, and
	 * updates that task's status with 9 and timerId. An unknown key does nothing, and neither map
	 * entry is removed here.
	 */
	void cancelPendingTask(String key, int timerId) {
		Long timerValue = (Long) handleTimes.get(key);
		if (timerValue != null) {
			TimerTask timerTask = (TimerTask) pendingMap.get(timerValue);
			if (timerTask != null) {
				timerTask.cancel();
			}
			dataStore.updateTaskStatus(timerValue, 9, timerId);
		}
	}

	/**
	 * Turns the parsed in-use list into ResultHolder items and reports them with the total and
	 * free counts. A non-null smsNumber means a live reply from handleSms rather than a stored
	 * notice from queryBizList. In that case each listed business whose name equals a pending
	 * unsubscribe title is answered: its time moves from cancelStartTimes to cancelConfirmTimes, a
	 * record is inserted, and the entry's index is sent back to smsNumber as type 7 with a 300000
	 * ms timeout.
	 */
	private void processBizList(String smsNumber, JSONObject jsonObject,
			Date updateTime) {
		List items = new ArrayList();
		// optInt gives 0 for a missing field, so absent totals reach listeners as 0.
		int totalQuota = jsonObject.optInt("total");
		int freeQuota = jsonObject.optInt("free");
		JSONArray bizArray = jsonObject.optJSONArray("bizs");
		ResultHolder holder = null;
		if (bizArray != null) {
			for (int i = 0; i < bizArray.length(); i++) {
				try {
					JSONObject bizObject = bizArray.getJSONObject(i);
					holder = new ResultHolder();
					int code = bizObject.optInt("index", 0);
					holder.setName(bizObject.optString("name"));
					holder.setValue(Integer.valueOf(bizObject.optInt("value", 0)));
					items.add(holder);
					// An index of 0, which is also what a missing field gives, never triggers a
					// reply. An entry with index 3 is answered with the body "3".
					if (smsNumber != null && unsubscribeTasks.size() > 0
							&& code > 0) {
						for (int j = 0; j < unsubscribeTasks.size(); j++) {
							ContactInfo info = (ContactInfo) unsubscribeTasks
									.get(j);
							if (info == null)
								continue;
							String bizName = info.getTitle();
							if (bizName.equals(holder.getName())) {
								cancelStartTimes.remove(info.getTitle());
								cancelConfirmTimes.put(info.getTitle(),
										System.currentTimeMillis());
								info.setRank(dataStore.insertBusinessRecord(this.deviceId, this.imsi,
										info.getTitle(), info.getLevel(),
										2, -1, -1, -1));
								sendSmsWithTask(
										smsNumber,
										Integer.toString(code),
										typeUnsubscribe,
										null,
										new CancelBusinessTimeoutTaskB(this,
												typeUnsubscribe, bizName),
										300000);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A reply without a "bizs" array drops every unsubscribe timestamp held in the two
			// maps.
			if (!cancelStartTimes.isEmpty()) {
				cancelStartTimes.clear();
			}
			if (!cancelConfirmTimes.isEmpty()) {
				cancelConfirmTimes.clear();
			}
		}
		List extraNotices = new ArrayList();
		List missNotices = new ArrayList();
		// Besides filling the two notice lists, buildBizDiff sets the flag on items absent from
		// the stored notice before listeners see them.
		buildBizDiff(items, extraNotices, missNotices);
		Iterator cb = resultListeners.iterator();
		while (cb.hasNext()) {
			ResultListener next = (ResultListener) cb.next();
			next.onCallUsageUpdated(totalQuota, freeQuota, items, updateTime,
					extraNotices, missNotices);
		}
	}

	/**
	 * Compares the freshly parsed list with this month's stored type-5 notice. missNotices
	 * collects local names absent from the stored list, with their local value. extraNotices
	 * collects stored names absent locally. Entries with null
	 * names are skipped. Nothing is added when no notice is stored or it does not parse.
	 */
	private void buildBizDiff(List items, List extraNotices,
			List missNotices) {
		// Calendar.MONTH is zero-based; stored notices are looked up with the zero-based month, as
		// elsewhere in this class.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		NoticeInfo serverNotice = dataStore.getMonthNotice(year, month, 5,
				this.imsi);
		if (serverNotice != null) {
			JSONObject serverNoticeObject = parser
					.parseValueAddedServices(serverNotice.getContent());
			if (serverNoticeObject != null) {
				// Names are the keys, so a duplicate name keeps its last value. Only names are
				// compared, so a changed value alone produces no notice.
				Map serverInfosMap = new HashMap();
				JSONArray jsonArray = serverNoticeObject
						.optJSONArray("bizs");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String serverInfoKey = jsonObject
									.optString("name");
							serverInfosMap.put(serverInfoKey,
									jsonObject.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				Map localInfosMap = new HashMap();
				if (items != null && items.size() > 0) {
					String key = null;
					for (Iterator iterator = items.iterator(); iterator
							.hasNext();) {
						ResultHolder localSmsHolder = (ResultHolder) iterator.next();
						key = localSmsHolder.getName();
						if (key == null) {
							continue;
						}
						// Values are held as strings on both sides; a local Integer 5 becomes "5".
						localInfosMap.put(key, ""
								+ localSmsHolder.getValue());
						Object serverInfo = serverInfosMap.get(key);
						if (serverInfo == null) {
							// Entries are marked in place, so the caller's items list carries the
							// flag to listeners.
							localSmsHolder.setFlag(Boolean.valueOf(true));
							Map notice = new HashMap();
							notice.put(key, localInfosMap.get(key));
							missNotices.add(notice);
						}
					}
				}

				// Second pass: every stored name that the fresh list no longer contains.
				Set serverInfosMapKeys = serverInfosMap.keySet();
				String serverMapKeyTmp = null;
				for (Iterator iterator = serverInfosMapKeys.iterator(); iterator
						.hasNext();) {
					serverMapKeyTmp = (String) iterator.next();
					Object localInfo = localInfosMap.get(serverMapKeyTmp);
					if (localInfo == null) {
						Map notice1 = new HashMap();
						notice1.put(serverMapKeyTmp,
								serverInfosMap.get(serverMapKeyTmp));
						extraNotices.add(notice1);
					}
				}
			}
		}
	}

	/**
	 * Wraps "total" into a single item for listeners; optDouble yields NaN when the field is
	 * missing. When the parsed object carries a non-empty "errmsg", each listener gets
	 * onBalanceUpdated with type 3 and that text instead of the figures. year_int and month_int
	 * come from the parser, not from the request.
	 */
	private void processMonthTotal(JSONObject jsonObject, Date updateTime) {
		if (jsonObject == null)
			return;
		if (resultListeners != null && resultListeners.size() > 0) {
			List items = new ArrayList();
			ResultHolder holder = new ResultHolder();
			holder.setName("月总消费");
			holder.setValue(Double.valueOf(jsonObject.optDouble("total")));
			items.add(holder);
			Iterator it = resultListeners.iterator();
			while (it.hasNext()) {
				ResultListener cb = (ResultListener) it.next();
				String server_error_message = jsonObject.optString("errmsg");
				if(server_error_message == null || server_error_message.length() == 0)
					cb.onCallDetailsUpdated(jsonObject.optInt("year_int"),
							jsonObject.optInt("month_int"), items, updateTime);
				else
					cb.onBalanceUpdated(3,jsonObject.optString("errmsg"));
			}
		}
	}

	/**
	 * Settles the pending unsubscribe from a 10086 or 10658 reply. A body with any of the three
	 * success phrases removes the task with status 0 and a successful onCancelResult. A body
	 * matching the failure phrases removes it with status 3 and an unsuccessful onCancelResult.
	 * Either way the confirm time, the type 7 check and its timer are cleared, and true is
	 * returned. Any other body leaves the task in place and returns false, which becomes the
	 * handleSms result.
	 */
	private boolean handleCancelSms(String smsNumber, String smsBody,
			long timerValue, int timerKey) {
		boolean flag = false;
		if (unsubscribeTasks.size() > 0 && smsBody != null
				&& (smsNumber.startsWith("10086") || smsNumber.startsWith("10658"))) {
			ContactInfo info = null;
			// Removal goes through the iterator so the list can shrink while it is being walked.
			for (Iterator iterator = unsubscribeTasks.iterator(); iterator.hasNext(); info = null) {
				info = (ContactInfo) iterator.next();
				if (smsBody.indexOf("成功退订") == -1
						&& smsBody.indexOf("成功取消") == -1
						&& smsBody.indexOf("下月不再收取费用") == -1) {
					// && binds tighter than ||, so failure means either both "您要退订的" and "退订失败"
					// appear, or "没有配置对应的退订操作" appears on its own.
					if (smsBody.indexOf("您要退订的") != -1
							&& smsBody.indexOf("退订失败") != -1
							|| smsBody.indexOf("没有配置对应的退订操作") != -1) {
						iterator.remove();
						checkStartTimes.delete(typeUnsubscribe);
						cancelConfirmTimes.remove(info.getTitle());
						if (info.getRank() > 0) {
							dataStore.updateBusinessStatus(info.getRank(), 3);
						}
						if (resultListeners != null && resultListeners.size() > 0) {
							Iterator iterator2 = resultListeners.iterator();
							while (iterator2.hasNext()) {
								ResultListener cb = (ResultListener) iterator2
										.next();
								cb.onCancelResult(info, "退订失败", smsBody, false);
							}
						}
						removeTask(timerValue,
								timerKey);
						flag = true;
					}
				} else {
					iterator.remove();
					checkStartTimes.delete(typeUnsubscribe);
					cancelConfirmTimes.remove(info.getTitle());
					if (info.getRank() > 0) {
						dataStore.updateBusinessStatus(info.getRank(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator1 = resultListeners.iterator();
						while (iterator1.hasNext()) {
							ResultListener cb = (ResultListener) iterator1.next();
							cb.onCancelResult(info, "退订结果", smsBody, true);
						}
					}
					removeTask(timerValue,
							timerKey);
					flag = true;
				}
			}

		}
		return flag;
	}

	/**
	 * Saves the base name in brandName, which queryIntegral uses to pick the score code, then each
	 * listener gets onBizUpdated. Because of the early return when there are no listeners,
	 * brandName is not refreshed in that case either.
	 */
	private void processBaseInfo(JSONObject jsonObject, Date updateTime) {
		if (jsonObject == null)
			return;
		if (resultListeners == null || resultListeners.size() <= 0)
			return;
		brandName = jsonObject.optString("baseName");
		// The for header does the work: its update clause calls onBizUpdated on each listener, and
		// the lone ";" is the empty body.
		for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ((ResultListener) iterator
				.next()).onBizUpdated("河南移动", jsonObject.optString("baseName"), jsonObject
				.optString("tariffName"), jsonObject.optString("tariffInfo"),
				updateTime))
			;
	}

	/**
	 * Returns true on the first non-empty keyword contained in str; null keywords give false.
	 * "A，B" becomes "A,B" and splits into A and B, and the empty pieces produced by ",," are
	 * skipped.
	 */
	private boolean containsAnyKeyword(String str, String keywords) {
		// keywords are separated by half- or full-width commas
		boolean flag = false;
		if (keywords != null) {
			keywords = keywords.replace("，", ",");
			String[] keywordList = keywords.split(",");
			for (String key : keywordList) {
				if (key.length() > 0 && str.indexOf(key) != -1) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Interprets a reply to the first entry of bizTasks; only that entry is matched. The branches
	 * are tried in order and the first hit wins. Already-open text ends the request with reason 1,
	 * a confirmation prompt is answered with "1" or "是", success phrases end it with reason 0, and
	 * known failure texts end it with reason 3. Finally, any keyword from getRegion() counts as
	 * success. No match returns false and leaves the task pending.
	 */
	private synchronized boolean handleBizSms(String smsNumber,
			String smsBody, int timerKey) {
		boolean flag = false;
		String smsReply = null;
		if (bizTasks != null && bizTasks.size() > 0) {
			ContactInfo info = null;
			info = (ContactInfo) bizTasks.get(0);
			// Checked before the success branch, so a body with "您已开通" (but not "您已开通的套餐") is
			// finished as reason 1, even though it would also match the "您的…已开通" success test.
			if (smsBody.indexOf("您已开通") != -1
					&& smsBody.indexOf("您已开通的套餐") == -1) {
				bizTasks.remove(info);
				finishBiz(info, "办理结果", smsBody, 1, false,
						timerKey);
				flag = true;
			} else if (smsBody.indexOf("您将订购") != -1
					|| smsBody.indexOf("确认办理") != -1) {
				if (smsBody.indexOf("回复“1”") != -1) {
					smsReply = "1";
				} else if (smsBody.indexOf("回复“是”") != -1) {
					smsReply = "是";
				}
				SmsManager smsManager = SmsManager.getDefault();
				// Without either reply marker nothing is sent, yet the message still counts as
				// handled and the task stays until its timeout.
				if (smsReply != null)
					smsManager
							.sendTextMessage(smsNumber, null, smsReply, null, null);
				flag = true;
			} else if (smsBody.indexOf("您申请开通的") != -1) {
				bizTasks.remove(info);
				finishBiz(info, "办理结果", smsBody, 0, true, timerKey);
				flag = true;
			} else if (smsBody.indexOf("您已经成功订购") != -1
					|| smsBody.indexOf("您已成功订购") != -1
					|| smsBody.indexOf("您已成功办理") != -1
					|| smsBody.indexOf("您已成功开通") != -1
					|| (smsBody.indexOf("您的") != -1 && smsBody.indexOf("已开通") != -1)
					|| (smsBody.indexOf("您办理的") != -1 && smsBody
							.indexOf("下月1日生效") != -1)
					|| (smsBody.indexOf("您已订购") != -1 && smsBody
							.indexOf("立即生效") != -1)) {
				bizTasks.remove(info);
				finishBiz(info, "办理结果", smsBody, 0, true, timerKey);
				flag = true;
				// A successful order whose title names a traffic add-on also starts TopUpThread.
				if (info.getTitle() != null
						&& info.getTitle().indexOf("流量叠加包") != -1) {
					new TopUpThread(this).start();
				}
			} else if (smsBody.indexOf("办理失败") != -1
					&& smsBody.indexOf("不能叠加办理") != -1
					|| smsBody.indexOf("办理失败") != -1
					&& smsBody.indexOf("推荐的业务") != -1) {
				// Reached when "办理失败" appears with either "不能叠加办理" or "推荐的业务"; && binds before ||
				// in the condition above.
				bizTasks.remove(info);
				finishBiz(info, "办理结果", smsBody, 3, false,
						timerKey);
				flag = true;
			} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
				bizTasks.remove(info);
				finishBiz(info, "办理结果", smsBody, 3,
						false, timerKey);
				flag = true;
			} else if (containsAnyKeyword(smsBody, info.getRegion())) {
				// The extra success keywords come from the request's getRegion(), a
				// comma-separated list as containsAnyKeyword reads it.
				bizTasks.remove(info);
				finishBiz(info, "办理结果", smsBody, 0, true, timerKey);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Interprets a reply to the first pending point exchange. Failure texts end it with status 1
	 * and an unsuccessful onSmsConfirmed. The confirmation prompt is answered with "是" under a
	 * fresh timeout, and the task stays. "我们已受理" ends it with status 1 and "受理成功" ends it with
	 * status 0, both reported as successful. Each ending clears both maps, the list entry, the
	 * type 8 check and its timer; any other text returns false.
	 */
	private boolean handleExchangeSms(final String smsNumber,
			String smsBody, long timerValue, int timerKey) {
		boolean flag = false;
		if (exchangeTasks.size() > 0) {
			
			PagedItem info = null;
			Iterator iterator = exchangeTasks.iterator();
			if (iterator.hasNext()) {
				info = (PagedItem) iterator.next();
			} else {
				return flag;
			}
			// The exchange fails on "兑换不成功", on the offline-gift text, or when both "所需的基础功能" and
			// "导致您无法兑换" appear.
			if (smsBody.indexOf("兑换不成功") == -1
					&& smsBody.indexOf("兑换编码对应的礼品已经下线") == -1
					&& (smsBody.indexOf("所需的基础功能") == -1 || smsBody
							.indexOf("导致您无法兑换") == -1)) {
				if (smsBody.indexOf("回复任意内容确认兑换") != -1) {
					// The current check and timer are cleared first. The "是" reply then goes out
					// with a new ExchangeGiftTimeoutTask6 and a 300000 ms timeout.
					checkStartTimes.delete(typeExchange);
					removeTask(timerValue,
							timerKey);
					sendSmsWithTask(smsNumber, "是", typeExchange, null,
							new ExchangeGiftTimeoutTask6(this, typeExchange,
									info), 300000);
					flag = true;
					return flag;
				} else if (smsBody.indexOf("我们已受理") != -1) {
					exchangeTimes.remove(info.getName());
					exchangeKeyTimes.remove(info.getSmsNumber());
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator2 = resultListeners.iterator();
						while (iterator2.hasNext()) {
							ResultListener cb = (ResultListener) iterator2
									.next();
							cb.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}
					iterator.remove();
					checkStartTimes.delete(typeExchange);

					if (info.getRecordId() > 0) {
						dataStore
								.updateExchangeStatus(info.getRecordId(), 1);
					}
					removeTask(timerValue,
							timerKey);
					flag = true;
					return flag;
				} else if (smsBody.indexOf("受理成功") != -1) {
					exchangeTimes.remove(info.getName());
					exchangeKeyTimes.remove(info.getSmsNumber());

					iterator.remove();
					checkStartTimes.delete(typeExchange);

					if (info.getRecordId() > 0) {
						dataStore
								.updateExchangeStatus(info.getRecordId(), 0);
					}
					if (resultListeners != null && resultListeners.size() > 0) {
						Iterator iterator2 = resultListeners.iterator();
						while (iterator2.hasNext()) {
							ResultListener cb = (ResultListener) iterator2
									.next();
							cb.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}
					removeTask(timerValue,
							timerKey);
					flag = true;
					return flag;
				}
			} else {
				exchangeTimes.remove(info.getName());
				exchangeKeyTimes.remove(info.getSmsNumber());
				if (resultListeners != null && resultListeners.size() > 0) {
					Iterator iterator2 = resultListeners.iterator();
					while (iterator2.hasNext()) {
						ResultListener cb = (ResultListener) iterator2
								.next();
						cb.onSmsConfirmed("兑换结果", smsBody, false);
					}
				}
				iterator.remove();
				checkStartTimes.delete(typeExchange);
				
				
				if (info.getRecordId() > 0) {
					dataStore
							.updateExchangeStatus(info.getRecordId(), 1);
				}
				removeTask(timerValue,
						timerKey);
				flag = true;
				return flag;
			}
		} else {
			return flag;
		}
		return flag;
	}

	/**
	 * Reports the parsed balance. Each "balanceItems" entry becomes a name/value pair of strings,
	 * and listeners get onNetUsageUpdated with "use" and "balance", which are NaN when a field is
	 * absent. queryBalance calls this with a stored notice.
	 */
	void processBalance(JSONObject jsonObject, Date updateTime) {
		if (jsonObject == null)
			return;
		if (resultListeners == null || resultListeners.size() <= 0)
			return;
		List items = new ArrayList();
		JSONArray jsonArray = jsonObject.optJSONArray("balanceItems");
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++)
				try {
					JSONObject obj = jsonArray.getJSONObject(i);
					ResultHolder holder = new ResultHolder();
					holder.setName(obj.optString("name"));
					holder.setValue((Object) obj.optString("value"));
					items.add(holder);
				} catch (JSONException e) {
					e.printStackTrace();
				}

		}
		// Same for-update idiom: each listener is called from the loop header.
		for (Iterator iterator1 = resultListeners.iterator(); iterator1.hasNext();
			((ResultListener) iterator1.next()).onNetUsageUpdated(jsonObject
						.optDouble("use"),jsonObject
						.optDouble("balance"),items,updateTime))
			;
	}

	/**
	 * Interprets a reply to the first pending package change. "重复开通" matches an empty branch, so
	 * the message returns false with nothing changed. A confirmation prompt clears the check and
	 * timer and, when a reply marker is found, answers under a new 300000 ms timeout. Success
	 * texts end it with status 0, already-accepted texts with status 4 under "温馨提示", and the busy
	 * text with status 3. Each ending clears the task, its time and the type 10 check.
	 */
	private boolean handlePackageSms(String smsNumber, String smsBody,
			long timerValue, int timerKey) {
		boolean flag = false;
		if (packageTasks != null && packageTasks.size() > 0) {
			RecordInfo info = null;
			Iterator iterator = packageTasks.iterator();
			if (iterator.hasNext()) {
				info = (RecordInfo) iterator.next();
			} else {
				return flag;
			}
			if (smsBody.indexOf("重复开通") != -1) {
			}

			else if (smsBody.indexOf("您将订购") != -1
					|| smsBody.indexOf("确认办理") != -1) {
				String smsReply = null;
				if (smsBody.indexOf("回复“1”") != -1)
					smsReply = "1";
				else if (smsBody.indexOf("回复“是”") != -1)
					smsReply = "是";
				// The check and timer are removed even when no marker is found and nothing is
				// sent.
				checkStartTimes.delete(typePackageChange);
				removeTask(timerValue,
						timerKey);
				if (smsReply != null)
					sendSmsWithTask(smsNumber, smsReply, typePackageChange, null,
							new ChangePackageTimeoutTask5(this,
									typePackageChange, info), 300000);
				flag = true;
			} else if (smsBody.indexOf("受理成功") != -1
					|| smsBody.indexOf("00时00分00秒开始生效") != -1) {
				iterator.remove();
				checkStartTimes.delete(typePackageChange);
				packageTimes.remove(info.getTitle());
				if (info.getRecordId() > 0)
					dataStore.updatePackageChangeStatus(info.getRecordId(), 0);
				if (resultListeners != null && resultListeners.size() > 0) {
					Iterator iterator1 = resultListeners.iterator();
					while (iterator1.hasNext()) {
						ResultListener cb = (ResultListener) iterator1.next();
						cb.onSmsSent("办理结果", smsBody, true);
					}

				}
				removeTask(timerValue,
						timerKey);
				flag = true;
			} else if (smsBody.indexOf("您要办理的新资费") != -1
					|| smsBody.indexOf("受理过且尚未生效") != -1
					|| smsBody.indexOf("不能再次受理") != -1) {
				iterator.remove();
				checkStartTimes.delete(typePackageChange);
				packageTimes.remove(info.getTitle());
				if (info.getRecordId() > 0) {
					dataStore.updatePackageChangeStatus(info.getRecordId(), 4);
				}
				if (resultListeners != null && resultListeners.size() > 0) {
					Iterator iterator1 = resultListeners.iterator();
					while (iterator1.hasNext()) {
						ResultListener cb = (ResultListener) iterator1.next();
						cb.onSmsSent("温馨提示", smsBody, true);
					}

				}
				removeTask(timerValue,
						timerKey);
				flag = true;
			} else if (smsBody.indexOf("对不起，系统忙，") != -1) {
				iterator.remove();
				checkStartTimes.delete(typePackageChange);
				packageTimes.remove(info.getTitle());
				if (info.getRecordId() > 0)
					dataStore.updatePackageChangeStatus(info.getRecordId(), 3);
				if (resultListeners != null && resultListeners.size() > 0) {
					Iterator iterator1 = resultListeners.iterator();
					while (iterator1.hasNext()) {
						ResultListener cb = (ResultListener) iterator1.next();
						cb.onSmsSent("办理结果", smsBody, false);
					}

				}
				removeTask(timerValue,
						timerKey);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Advances an optimize run. It removes the finished type, then starts the lowest queued type
	 * with a 20000 ms cache limit and a 300000 ms timeout, and tells sync listeners what is being
	 * checked. When the queue is empty, sync listeners get onComplete; then OptimizeThread7 starts
	 * if apiClient is set, otherwise they get onFailure(1, …), and optimizing is cleared. Passing
	 * -1 removes nothing; startOptimize uses it to begin. Outside a run the call does nothing.
	 */
	void checkNext(int checkType) {
		if (optimizing) {
			if (checkType != -1)
				pendingChecks.delete(checkType);
			// A queued type stays at the head until checkNext is called with it. In this file that
			// happens in queryBaseInfo and queryBill on a cache hit, and in the type 0 and type 5
			// branches of handleSms.
			if (pendingChecks.size() > 0) {
				switch (pendingChecks.keyAt(0)) {
				case 0:
					queryBaseInfo(20000, 300000);
					// The empty-bodied for loop sends the message to each listener from its update
					// clause.
					if (this.syncListeners != null && this.syncListeners.size() > 0) {
						for (Iterator iterator = this.syncListeners.iterator(); iterator
								.hasNext(); ((SyncListener) iterator.next()).onMessage("检查基础信息"));
						;
					}
					break;

				case 2:
					queryBill(20000, 300000);
					if (this.syncListeners != null && this.syncListeners.size() > 0) {
						for (Iterator iterator1 = this.syncListeners.iterator(); iterator1
								.hasNext(); ((SyncListener) iterator1.next()).onMessage("检查本月消费"));
						;
					}
					break;

				case 4:
					queryFreeUsage(20000, 300000);
					if (this.syncListeners != null && this.syncListeners.size() > 0) {
						for (Iterator iterator2 = this.syncListeners.iterator(); iterator2
								.hasNext(); ((SyncListener) iterator2.next()).onMessage("检查套餐余量"));
						;
					}
					break;

				case 5:
					queryBizList(20000, 300000);
					if (this.syncListeners != null && this.syncListeners.size() > 0) {
						for (Iterator iterator3 = this.syncListeners.iterator(); iterator3
								.hasNext(); ((SyncListener) iterator3.next()).onMessage("检查在用业务"));
						;
					}
					break;

				// Types 1 and 3 are never placed in pendingChecks by startOptimize. If one were added,
				// it would sit at the head of the queue and stop the sequence here.
				case 1:
				case 3:
				default:
					break;
				}
			}
			else {
				// Completion: this branch runs only once every queued type has been removed.
				if (syncListeners != null && syncListeners.size() > 0) {
					for (SyncListener next : (List<SyncListener>) syncListeners) {
						next.onComplete();
					}
				}
				if (apiClient != null) {
					if (syncListeners != null && syncListeners.size() > 0)
						for (SyncListener observer : (List<SyncListener>) syncListeners) {
							observer.onMessage("正在优化..");
						}
					OptimizeThread7 optimizeThread = new OptimizeThread7(this);
					optimizeThread.start();
				} else {
					if (syncListeners != null && syncListeners.size() > 0)
						for (SyncListener observer : (List<SyncListener>) syncListeners) {
							observer.onFailure(1, "系统错误，无法优化!");
						}
				}
			// Reset inside the empty-queue branch only, so a run stays active while any type is
			// still queued.
			optimizing = false;
			}
		}

	}

	/**
	 * Reports the bill. "billItems" become name/value string pairs, useAmount gets "use" (-1.0
	 * when absent) and balanceAmount gets "balance". Listeners receive useAmount with the items
	 * through onAccountUpdated.
	 */
	void processBillItems(JSONObject jsonObject, Date updateTime) {
		if (jsonObject == null)
			return;
		if (resultListeners == null || resultListeners.size() <= 0)
			return;
		List items = new ArrayList();
		JSONArray jsonArray = jsonObject.optJSONArray("billItems");
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++)
				try {
					JSONObject obj = jsonArray.getJSONObject(i);
					ResultHolder holder = new ResultHolder();
					holder.setName(obj.optString("name"));
					holder.setValue((Object) obj.optString("value"));
					items.add(holder);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		useAmount = jsonObject.optDouble("use", -1.0);
		balanceAmount = jsonObject.optDouble("balance");
		for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ((ResultListener) iterator
				.next()).onAccountUpdated(useAmount, items, updateTime))
			;
	}

	/**
	 * Builds a map of up to four usage summaries, "net", "sms", "wlan" and "call", each with
	 * optional per-package sub-items, and passes it to each listener's onIntegralUpdated. Data
	 * amounts are doubles; message, WLAN and call amounts are ints.
	 */
	void processFreeResources(JSONObject jsonObject, Date updateTime) {
		if (jsonObject == null)
			return;
		if (resultListeners == null || resultListeners.size() <= 0)
			return;
		Map map = new HashMap();
		Log.e("free", jsonObject.toString());
		double netUse = jsonObject.optDouble("netUse");
		double netLave = jsonObject.optDouble("netLave");
		// optDouble returns NaN for a missing field and NaN > 0 is false, so a reply without net
		// figures adds no "net" entry. netUse 120.5 with netLave 0 does add it.
		if (netUse > 0 || netLave > 0) {
			StatisticsItem net = new StatisticsItem();
			net.setName("数据流量");
			net.setUsed(Double.valueOf(netUse));
			net.setRemaining(Double.valueOf(netLave));
			JSONArray netListArray = jsonObject.optJSONArray("netList");
			if (netListArray != null && netListArray.length() > 0) {
				List items = new ArrayList();
				for (int i = 0; i < netListArray.length(); i++)
					try {
						StatisticsItem newItem = new StatisticsItem();
						newItem.setName(netListArray.getJSONObject(i).optString("name"));
						newItem.setTotal(Double.valueOf(netListArray.getJSONObject(i).optDouble(
								"netTotal")));
						newItem.setUsed(Double.valueOf(netListArray.getJSONObject(i).optDouble(
								"netUse")));
						newItem.setRemaining(Double.valueOf(netListArray.getJSONObject(i).optDouble(
								"netLave")));
						newItem.setAttribute((Object) netListArray.getJSONObject(i).optString(
								"attr"));
						items.add(newItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				net.setItems(items);
			}
			map.put("net", net);
		}
		int smsTotal = jsonObject.optInt("smsTotal");
		// For SMS, WLAN and call only the total decides. A total of 0 or a missing field skips the
		// entry even when used or remaining figures are present.
		if (smsTotal > 0) {
			
			StatisticsItem sms = new StatisticsItem();
			sms.setName("免费短信条数");
			sms.setTotal(Integer.valueOf(smsTotal));
			sms.setUsed(Integer.valueOf(jsonObject.optInt("smsUse")));
			sms.setRemaining(Integer.valueOf(jsonObject.optInt("smsLave")));
			JSONArray smsListArray = jsonObject
					.optJSONArray("smsList");
			if (smsListArray != null && smsListArray.length() > 0) {
				List items = new ArrayList();
				for (int i = 0; i < smsListArray.length(); i++)
					try {
						StatisticsItem newItem = new StatisticsItem();
						newItem.setName(smsListArray.getJSONObject(i).optString("name"));
						newItem.setTotal(Integer.valueOf(smsListArray.getJSONObject(i).optInt(
								"smsTotal")));
						newItem.setUsed(Integer.valueOf(smsListArray.getJSONObject(i).optInt(
								"smsUse")));
						newItem.setRemaining(Integer.valueOf(smsListArray.getJSONObject(i).optInt(
								"smsLave")));
						items.add(newItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				sms.setItems(items);
			}
			map.put("sms", sms);
		}
		int wlanTotal = jsonObject.optInt("wlanTotal");
		if (wlanTotal > 0) {
			StatisticsItem wlan = new StatisticsItem();
			wlan.setName(jsonObject.optString("wlanName"));
			wlan.setTotal(Integer.valueOf(wlanTotal));
			wlan.setUsed(Integer.valueOf(jsonObject.optInt("wlanUse")));
			wlan.setRemaining(Integer.valueOf(jsonObject.optInt("wlanLave")));
			wlan.setUnit(jsonObject.optString("wlanUnit"));
			JSONArray wlanListArray = jsonObject
					.optJSONArray("wlanList");
			if (wlanListArray != null && wlanListArray.length() > 0) {
				List items = new ArrayList();
				for (int i = 0; i < wlanListArray.length(); i++)
					try {
						StatisticsItem newItem = new StatisticsItem();
						newItem.setName(wlanListArray.getJSONObject(i).optString("name"));
						newItem.setTotal(Integer.valueOf(wlanListArray.getJSONObject(i).optInt(
								"wlanTotal")));
						newItem.setUsed(Integer.valueOf(wlanListArray.getJSONObject(i).optInt(
								"wlanUse")));
						newItem.setRemaining(Integer.valueOf(wlanListArray.getJSONObject(i).optInt(
								"wlanLave")));
						newItem.setUnit(wlanListArray.getJSONObject(i).optString(
								"wlanUnit"));
						items.add(newItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				wlan.setItems(items);
			}
			map.put("wlan", wlan);
		}
		int callTotal = jsonObject.optInt("callTotal");
		if (callTotal > 0) {
			StatisticsItem call = new StatisticsItem();
			call.setName("免费通话时长");
			call.setTotal(Integer.valueOf(callTotal));
			call.setUsed(Integer.valueOf(jsonObject.optInt("callUse")));
			call.setRemaining(Integer.valueOf(jsonObject.optInt("callLave")));
			JSONArray callListArray = jsonObject
					.optJSONArray("callList");
			if (callListArray != null && callListArray.length() > 0) {
				List items = new ArrayList();
				for (int i = 0; i < callListArray.length(); i++)
					try {
						StatisticsItem newItem = new StatisticsItem();
						newItem.setName(callListArray.getJSONObject(i).optString("name"));
						newItem.setTotal(Integer.valueOf(callListArray.getJSONObject(i).optInt(
								"callTotal")));
						newItem.setUsed(Integer.valueOf(callListArray.getJSONObject(i).optInt(
								"callUse")));
						newItem.setRemaining(Integer.valueOf(callListArray.getJSONObject(i).optInt(
								"callLave")));
						items.add(newItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				call.setItems(items);
			}
			map.put("call", call);
		}
		Iterator it = resultListeners.iterator();
		while (it.hasNext()) {
			ResultListener cb = (ResultListener) it.next();
			cb.onIntegralUpdated(map, updateTime);
		}
	}

	/**
	 * Callers pass only a parsed non-null object; a missing "score" reaches listeners as 0.
	 */
	private void processScore(JSONObject jsonObject, Date updateTime) {
		int score = jsonObject.optInt("score");
		if (resultListeners != null && resultListeners.size() > 0)
			for (Iterator iterator = resultListeners.iterator(); iterator.hasNext(); ((ResultListener) iterator
					.next()).onMessageCountUpdated(score))
				;
	}

	/**
	 * Prefix match: a stored key 10658 admits a sender 106581234.
	 */
	private boolean startsWithExchangeKey(String smsNumber) {
		boolean flag = false;
		for (Iterator iterator = exchangeKeyTimes.keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			if (smsNumber.startsWith(key)) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	/**
	 * Same prefix rule, applied to the business prefixes in bizKeyTimes.
	 */
	private boolean startsWithBizKey(String smsNumber) {
		boolean flag = false;
		for (Iterator iterator = bizKeyTimes.keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			if (smsNumber.startsWith(key)) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	/**
	 * Exact match only: the named brand gets "CXMZ", and any other name, including null, gets
	 * "CXJF".
	 */
	private String typeCodeFor(String brandsName) {
		return "动感地带".equals(brandsName) ? "CXMZ" : "CXJF";
	}

	/**
	 * Splits the stored data figures. total starts as used plus remaining and loses the netTotal
	 * of every "night" or "td" sub-package, whose use and totals are summed separately. Example:
	 * netUse 50, netLave 150 and a night item with netTotal 100 and netUse 20 give total 100, use
	 * 50, totalNight 100 and useNight 20. "use" itself is not reduced. If the text does not parse,
	 * all six values are 0.
	 */
	private Map computeTrafficUsage(String smsBody) {
		Map map = new HashMap();
		double total = 0.0D;
		double use = 0.0D;
		double totalNight = 0.0D;
		double totalTD = 0.0D;
		double useNight = 0.0D;
		double useTD = 0.0D;
		JSONObject jsonObject = parser.parseFreeResource(smsBody);
		if (jsonObject != null) {
			use = jsonObject.optDouble("netUse");
			total = use + jsonObject.optDouble("netLave");
			// 计算夜猫子+定向
			useNight = 0.0;
			JSONArray netListArray = jsonObject.optJSONArray("netList");
			if (netListArray != null && netListArray.length() > 0) {
				JSONObject obj = null;
				for (int i = 0; i < netListArray.length(); i++) {
					obj = netListArray.optJSONObject(i);
					String attr = obj.optString("attr");
					if (attr != null && (attr.equals("night") || attr.equals("td"))) {
						if (attr.equals("night")) {
							useNight += obj.optDouble("netUse");
							totalNight += obj.optDouble("netTotal");
						} else if (attr.equals("td")) {
							useTD += obj.optDouble("netUse");
							totalTD += obj.optDouble("netTotal");
						}
						total -= obj.optDouble("netTotal");
					}
				}
			}
		}
		map.put("use", use);
		map.put("total", total);
		map.put("totalTd", totalTD);
		map.put("totalNight", totalNight);
		map.put("useTd", useTD);
		map.put("useNight", useNight);
		return map;
	}

	/**
	 * Types 1 and 2 share one service code, and queryBalance sends the type 2 code under type 1.
	 * Types 7, 8 and 10 have no entry because their message bodies come from the request itself.
	 */
	private void initCollections() {
		serviceCodes = new SparseArray();
		serviceCodes.put(0, "604");
		serviceCodes.put(2, "101");
		serviceCodes.put(1, "101");
		serviceCodes.put(4, "105");
		serviceCodes.put(5, "0000");
		serviceCodes.put(3, "CXHF");
		serviceCodes.put(6, "CXJF");
		cancelStartTimes = new HashMap();
		cancelConfirmTimes = new HashMap();
		exchangeTimes = new HashMap();
		exchangeKeyTimes = new HashMap();
		handleTimes = new HashMap();
		bizKeyTimes = new HashMap();
		bizTasks = new ArrayList();
		unsubscribeTasks = new ArrayList();
		exchangeTasks = new ArrayList();
		taskSlots = new SparseArray();
		pendingChecks = new SparseIntArray();
		packageTasks = new ArrayList();
		packageTimes = new HashMap();
	}

	@Override
	public String getProvinceCode() {
		return "hn";
	}

	/**
	 * Lists the local business records with the given status whose titles are not in this month's
	 * stored in-use notice. Records are keyed by title, so a later duplicate replaces an earlier
	 * one. With no stored notice every record is returned; with no records the list is empty.
	 */
	@Override
	public List getUnsubscribableBizList(int biz_status) {
		List list = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -3);
		List localBizs = dataStore.getBusinessRecords(imsi,
				biz_status);
		Map bizMap = new HashMap();
		if (localBizs != null)
			for (Iterator iterator = localBizs.iterator(); iterator.hasNext();) {
				ContactInfo contact = (ContactInfo) iterator.next();
				bizMap.put(contact.getTitle(), contact);
			}
		calendar = Calendar.getInstance();
		NoticeInfo serverNotice = dataStore.getMonthNotice(
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				typeBizInUse, imsi);
		if (serverNotice != null) {
			JSONObject serverNoticeObject = parser
					.parseValueAddedServices(serverNotice.getContent());
			if (serverNoticeObject != null) {
				JSONArray jsonArray = serverNoticeObject
						.optJSONArray("bizs");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++)
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Object obj = bizMap.get(jsonObject.optString("name"));
							if (obj != null)
								bizMap.remove(jsonObject.optString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
			}
		}
		list.addAll(bizMap.values());
		return list;
	}

	/**
	 * Describes the pending checks that a reply from smsNumber could answer, using the same gate
	 * as handleSms; when the gate fails it returns null rather than an empty list. Each pending
	 * type gives a map of type and checkTime. Types 7, 8 and 10 add the first task's name as param
	 * and are left out when there is no task, and type 8 also needs an exchange sender. A business
	 * sender adds one type 9 entry.
	 */
	@Override
	public List getPendingChecks(String smsNumber, String smsBody) {
		ArrayList res = null;
		boolean isValidSmsNumber = smsNumber.startsWith("10086")
				|| this.startsWithExchangeKey(smsNumber);
		boolean isValidBizKey = this.startsWithBizKey(smsNumber);
		// && binds before ||, so a business-prefix sender passes even with no check pending.
		// Example: checkStartTimes {2: t} with sender 10086 gives [{type: 2, checkTime: t}].
		if (checkStartTimes.size() > 0 && isValidSmsNumber || isValidBizKey) {
			res = new ArrayList();
			for (int i = 0; i < checkStartTimes.size(); i++) {
				Map map = new HashMap();
				int key = checkStartTimes.keyAt(i);
				long val = ((Long) (Long) checkStartTimes.valueAt(i))
						.longValue();
				map.put("type", key);
				map.put("checkTime", val);
				switch (key) {
				case 10:
					if (packageTasks.size() > 0) {
						map.put("param", ((RecordInfo) packageTasks
								.get(0)).getTitle());
						res.add(map);
					}
					break;

				case 8:
					if (exchangeTasks.size() > 0
							&& this.startsWithExchangeKey(smsNumber)) {

						map.put("param",
								((PagedItem) exchangeTasks
										.get(0)).getName());
						res.add(map);
					}
					break;

				case 7:
					if (unsubscribeTasks.size() > 0) {
						map.put("param", ((ContactInfo) unsubscribeTasks
								.get(0)).getTitle());
						res.add(map);
					}
					break;

				default:
					res.add(map);
					break;
				}
			}

			// The loop breaks after its first value, so there is at most one type 9 entry, named
			// after the first entry of bizTasks.
			if (handleTimes.size() > 0 && this.startsWithBizKey(smsNumber)) {
				for (Iterator iterator = handleTimes.values().iterator(); iterator
						.hasNext();) {
					long val = ((Long) iterator.next()).longValue();
					Map map = new HashMap();
					ContactInfo info = (ContactInfo) bizTasks.get(0);
					map.put("type", typeHandleWait);
					map.put("checkTime", val);
					map.put("param", info.getTitle());
					res.add(map);
					break;
				}

			}
		}
		return res;
	}

	/**
	 * Uses the stored type 3 notice for that month whenever it parses, with no age limit.
	 * Otherwise it sends the type 3 code followed by the two-digit month. The ApiResponse keeps
	 * the year and zero-based month so handleSms can parse and store the reply for the same month.
	 */
	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		boolean flag = false;
		NoticeInfo notice = dataStore.getMonthNotice(year, month, typeCallFee,
				imsi);
		if (notice != null) {
			JSONObject jsonObject = parser.parseMonthBill(notice.getContent(),
					year, month + 1);
			if (jsonObject != null) {
				processMonthTotal(jsonObject, notice.getReceiveTime());
				flag = true;
			}
		}
		if (!flag) {
			StringBuilder sb = new StringBuilder();
			sb.append((String) serviceCodes.get(typeCallFee));
			int x = month + 1;
			// month is zero-based: 0 appends "01" and 10 appends "11". The mixed String/Integer
			// conditional goes through append(Object).
			sb.append(x < 10 ? "0" + (month + 1) : Integer.valueOf(month + 1));
			ApiResponse payload = new ApiResponse();
			payload.setYear(year);
			payload.setMonth(month);
			this.sendSms("10086", sb.toString(), typeCallFee, payload, timeout);
		}
	}

	/**
	 * A stored notice counts when it is younger than limit ms or when limit is 0. With the
	 * checkNext limit of 20000, a notice 15 s old is used and one 25 s old is re-queried. On a
	 * cache hit during an optimize run, the queue moves on only if type 0 is still queued.
	 */
	@Override
	public void queryBaseInfo(long limit, long timeout) {
		boolean flag = false;
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),typeBasicInfo,imsi);
		if (notice != null && ((System.currentTimeMillis() - notice.getReceiveTime().getTime()) < limit || limit == 0)) {
			JSONObject jsonObject = parser.parseTariff(notice.getContent());
			if (jsonObject != null) {
				processBaseInfo(jsonObject, notice.getReceiveTime());
				flag = true;
				if (optimizing && pendingChecks.indexOfKey(typeBasicInfo) >= 0)
					checkNext(typeBasicInfo);
			}
		}
		if (!flag)
			this.sendSms("10086", (String) serviceCodes.get(typeBasicInfo), typeBasicInfo, null, timeout);
	}

	/**
	 * Starts the only business subscription allowed at a time; a second request while one is in
	 * bizTasks only produces the busy notice naming the one in flight. The current time is the
	 * timer id: it is stored in handleTimes and bizKeyTimes and used as the pendingMap key of
	 * BusinessTimeoutTask4. The timeout message differs when getStatus() is 1 and a phone is set.
	 * The inserted record's id becomes the rank that finishBiz and checkPendingBiz update.
	 */
	@Override
	public void subscribeBiz(ContactInfo info, String smsBody, long sendTime) {
		Log.e("CheckSmsHnImpl", info.getTitle() + "," + info.getUrl() + "," + info.getDescription() + "," + info.getLevel());
		if (bizTasks.size() == 0) {
			bizTasks.add(info);
			StringBuffer key = new StringBuffer(info.getUrl());
			key.append("_").append(info.getDescription()).append("_").append(info.getTitle());
			long timerId = System.currentTimeMillis();
			handleTimes.put(key.toString(), timerId);
			// Replies from numbers starting with getDescription() or getWebsite() pass the handleSms gate and are routed
			// to handleBizSms.
			bizKeyTimes.put(info.getDescription(), timerId);
			if (info.getWebsite() != null && info.getWebsite().length() > 0) {
				bizKeyTimes.put(info.getWebsite(), timerId);
			}
			StringBuilder builder = new StringBuilder();
			if (info.getStatus() == 1 && info.getPhone() != null
					&& info.getPhone().length() > 0) {

				builder.append("尊敬的").append(info.getPhone()).append("客户，您好！");
				builder.append("您申请开通").append(info.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码。");
			} else {
				builder.append("尊敬的客户，您好！您申请开通").append(info.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
			}
			TimerTask timeoutTask = new BusinessTimeoutTask4(this, key.toString(), info, builder);
			pendingMap.put(Long.valueOf(timerId), timeoutTask);
			// Timer.schedule with a long treats sendTime as a delay in milliseconds, not an
			// absolute time.
			timer.schedule(timeoutTask, sendTime);
			info.setRank(dataStore.insertBusinessRecord(this.deviceId, this.imsi,
					info.getTitle(), info.getLevel(),
					info.getPriority(), -1, info.getTotal(),
					info.getWeight()));
			// With getStatus() == 0, the request body getUrl() is sent directly and the user is told to wait.
			// Otherwise the request is handed to a thread with smsBody as its operation type.
			if (info.getStatus() == 0) {
				SmsManager.getDefault().sendTextMessage("10086", null,
						info.getUrl(), null, null);
				if (resultListeners != null && resultListeners.size() > 0)
					for (Iterator iterator = resultListeners.iterator(); iterator
							.hasNext(); ((ResultListener) iterator
							.next()).onOrderResult(
							info,
							"温馨提示",
							(new StringBuilder())
									.append("尊敬的客户！系统已为您提交开通").append(info.getTitle())
									.append("的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您耐心等候！请您关闭“温馨提示”框等候！")
									.toString(), false))
						;
			} else {
				String optType = smsBody;
				OpenBusinessThread3 bizThread = new OpenBusinessThread3(this, optType, info,key.toString());
				bizThread.start();
			}
		} else {
			ContactInfo info1 = (ContactInfo) bizTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0)
				for (Iterator iterator1 = resultListeners.iterator(); iterator1
						.hasNext(); ((ResultListener) iterator1.next()).onOrderResult(
						info,
						"温馨提示",
						(new StringBuilder()).append("同一时刻只能办理一个业务，正在办理的是： ")
								.append(info1.getTitle())
								.append("，请您关闭“温馨提示”框等候！").toString(),
						false))
					;
		}
	}

	/**
	 * Starts the only unsubscribe allowed at a time, with smsBody as the business title and bizId
	 * as its level. It only asks 10086 for the in-use list under type 5, with
	 * CancelBusinessTimeoutTask2 after delay. The unsubscribe code itself is sent by
	 * processBizList once that reply lists the title. A second request while one is pending only
	 * gets the busy notice.
	 */
	@Override
	public void unsubscribeBiz(String smsBody, Integer bizId,
			long delay) {
		// smsBody, biz_id, timeout
		if (unsubscribeTasks.size() == 0) {
			cancelStartTimes.put(smsBody, Long.valueOf(System.currentTimeMillis()));
			ContactInfo cancelContact = new ContactInfo();
			cancelContact.setTitle(smsBody);
			cancelContact.setPriority(2);
			cancelContact.setLevel(bizId.intValue());
			unsubscribeTasks.add(cancelContact);
			Iterator cb = resultListeners.iterator();
			while (cb.hasNext()) {
				ResultListener next = (ResultListener) cb.next();
				next.onCancelResult(cancelContact,
						"温馨提示",
						new StringBuilder().append("即将为您办理退订业务，本次退订的是")
								.append(smsBody).append("，请您关闭“温馨提示”框等候！").toString(),
						false);
			}
			sendSmsWithTask(
					"10086",
					(String) serviceCodes
							.get(typeBizInUse),
					typeBizInUse,
					null,
					new CancelBusinessTimeoutTask2(this,
							typeBizInUse, smsBody,
							cancelContact), delay);
		} else {
			ContactInfo ci = (ContactInfo) unsubscribeTasks.get(0);
			if (resultListeners != null && resultListeners.size() > 0)
				for (Iterator iterator1 = resultListeners.iterator(); iterator1
						.hasNext(); ((ResultListener) iterator1.next()).onCancelResult(
						ci,
						"温馨提示",
						(new StringBuilder()).append("同一时刻只能退订一个业务，正在退订的是：")
								.append(ci.getTitle()).append("，请您关闭“温馨提示”框等候！")
								.toString(), false))
					;
		}
	}

	/**
	 * Starts the only package change allowed at a time. servicecode is the body and packageCode
	 * the number it is sent to, as type 10 with a 300000 ms timeout; the record id is kept for
	 * status updates. While one is pending, listeners get the busy notice, and with no listeners
	 * nothing happens.
	 */
	@Override
	public void changePackage(String packageName, Integer packageId,
			String packageCode, String servicecode) {
		if (packageTasks.size() == 0) {
			RecordInfo info = new RecordInfo();
			info.setPackageId(packageId.intValue());
			info.setTitle(packageName);
			info.setSmsBody(servicecode);
			info.setSmsNumber(packageCode);
			packageTasks.add(info);
			packageTimes.put(packageName, Long.valueOf(System.currentTimeMillis()));
			int dbId = dataStore.insertPackageChangeRecord(this.deviceId, this.imsi, packageName,
					packageId.intValue(), -1);
			info.setRecordId(dbId);
			TimerTask timerTask = new ChangePackageTimeoutTaskC(this,
					typePackageChange, packageName, info);
			sendSmsWithTask(packageCode, servicecode, 10, null, timerTask,
					300000);
			if (resultListeners != null && resultListeners.size() > 0)
				for (Iterator iterator = resultListeners.iterator(); iterator
						.hasNext(); ((ResultListener) iterator
						.next()).onSmsSent(
						"温馨提示",
						(new StringBuilder())
								.append("即将为您更换资费套餐，您本次办理的是")
								.append(packageName).append("，请您关闭“温馨提示”框等候！")
								.toString(), false))
					;
		} else if (resultListeners != null && resultListeners.size() > 0) {
			RecordInfo info = (RecordInfo) packageTasks.get(0);
			Iterator iterator = resultListeners.iterator();
			while (iterator.hasNext()) {
				ResultListener cb = (ResultListener) iterator.next();
				cb.onSmsSent("温馨提示",
						"同一时刻只能更换一个资费套餐，正在办理的是："
								+ info.getTitle() + "，请您关闭“温馨提示”框等候！", false);
			}
		}
	}

	/**
	 * Starts the only point exchange allowed at a time. servicecode goes to exchangeCode as type
	 * 8, with the given delay as the timeout. exchangeCode is registered as the sender prefix that
	 * handleSms and getPendingChecks accept replies from.
	 */
	@Override
	public void exchangeIntegral(String productName, Integer needPoint,
			String servicecode, String exchangeCode, long delay) {
		if (exchangeTasks.size() == 0) {
			PagedItem task = new PagedItem();
			task.setScore(needPoint.intValue());
			task.setName(productName);
			task.setSmsBody(servicecode);
			task.setSmsNumber(exchangeCode);
			exchangeTasks.add(task);
			exchangeTimes
					.put(productName, Long.valueOf(System.currentTimeMillis()));
			exchangeKeyTimes
					.put(exchangeCode,
							Long.valueOf(System.currentTimeMillis()));
			int dbId = dataStore.insertExchangeRecord(this.deviceId, this.imsi,
					productName, needPoint.intValue(), -1);

			task.setRecordId(dbId);
			String pendingKey = productName;
			String checkKey = exchangeCode;
			ExchangePointTimeoutTask timeoutTask = new ExchangePointTimeoutTask(
					this, typeExchange, pendingKey, checkKey,
					task);
			sendSmsWithTask(checkKey, servicecode, typeExchange, null,
					timeoutTask, delay);
			if (resultListeners != null && resultListeners.size() > 0)
				for (Iterator iterator = resultListeners.iterator(); iterator
						.hasNext(); ((ResultListener) iterator
						.next()).onSmsConfirmed(
						"温馨提示",
						(new StringBuilder()).append("即将为您兑换积分商品，您本次兑换的是")
								.append(productName).append("，请您关闭“温馨提示”框等候！")
								.toString(), false))
					;
		} else if (resultListeners != null && resultListeners.size() > 0) {
			PagedItem task = (PagedItem) exchangeTasks.get(0);
			Iterator iterator = resultListeners.iterator();
			while (iterator.hasNext()) {
				ResultListener rl = (ResultListener) iterator.next();
				rl.onSmsConfirmed("温馨提示",
						"同一时刻只能兑换一个商品，正在兑换的是：" + task.getName() + "，请您关闭“温馨提示”框等候！",
						false);
			}
		}
	}

	/**
	 * Normalises both sides by trimming and dropping "*", so " A*B " matches "AB", then looks for
	 * the name in this month's stored in-use notice. A null bizId, no notice or no match gives
	 * false.
	 */
	@Override
	public boolean isBizActive(String bizId) {
		boolean flag = false;
		if (bizId != null) {
			bizId = bizId.trim();
			bizId = bizId.replace("*", "");
			Calendar calendar = Calendar.getInstance();
			NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), typeBizInUse,
					imsi);
			if (notice != null) {
				JSONObject jsonObject = parser.parseValueAddedServices(notice.getContent());
				if (jsonObject != null) {
					JSONArray jsonArray = jsonObject.optJSONArray("bizs");

					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++)
							try {
								String serverBizName = jsonArray.getJSONObject(i).optString("name").trim();
								serverBizName = serverBizName.replace("*","");
								if (bizId.equals(serverBizName))
									flag = true;
							} catch (JSONException jsonexception) {
								jsonexception.printStackTrace();
							}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Inbound entry point; it returns whether the message was taken as a reply. The branches are
	 * tried in order and the first match wins: month bill, call fee, balance (ignored), basic
	 * info, in-use list, package balance, score and system error. After those come the
	 * unsubscribe, exchange, package-change and business handlers, whose own results become the
	 * return value.
	 */
	@Override
	public boolean handleSms(String smsNumber, String smsBody, int timerKey) {
		boolean flag = false;
		NoticeInfo serverNotice = new NoticeInfo();
		serverNotice.setContent(smsBody);
		serverNotice.setReceiveTime(new Date());
		boolean isValidSmsNumber = smsNumber.startsWith("10086") || this.startsWithExchangeKey(smsNumber);
		boolean isValidBizKey = this.startsWithBizKey(smsNumber);

		// Same gate as getPendingChecks: 10086 and exchange senders need some check pending, while
		// business senders pass regardless.
		if (checkStartTimes.size() > 0 && isValidSmsNumber || isValidBizKey) {
			Log.e(MainActivity.TAG, "smsNumber=" + smsNumber + ",smsBody="
					+ smsBody);
			Calendar calendar = Calendar.getInstance();
			int nyear = calendar.get(calendar.YEAR);
			int year = calendar.get(calendar.YEAR);// 年
			int month = calendar.get(calendar.MONTH); // 月
			int date = calendar.get(calendar.DATE);// 月份中的某一天

			// 本月消费账单
			if ((((Long) checkStartTimes.get(typeMonthBill, Long
					.valueOf(-1L))).longValue() != -1L
					&& smsBody.indexOf("您当月费用合计") != -1 || smsBody
					.indexOf("当月话费账单及消费明细请直接点击") != -1
					&& smsBody.indexOf("您已开通") == -1)) {

				// Reached when type 2 is pending and the body has the total phrase. Because &&
				// binds before ||, it is also reached whenever the body has the detail-link phrase
				// without "您已开通", even with no check pending; timerValue is then -1.
				long timerValue = ((Long) checkStartTimes.get(
						typeMonthBill, Long.valueOf(-1L))).longValue();
				// The type 1 value goes along too, -1 when not pending; queryBalance sends the
				// same service code under type 1. Parsing happens on SmsContentSyncThread, so true
				// is returned before the result is known.
				long typeMonthBillAlt_val = ((Long) checkStartTimes.get(
						typeMonthBillAlt, Long.valueOf(-1L))).longValue();
				flag = true;
				SmsContentSyncThread t = new SmsContentSyncThread(this,
						smsBody, timerValue, timerKey, typeMonthBillAlt_val,
						date, calendar, nyear, month);
				t.start();
			} else if ((((Long) checkStartTimes.get(typeCallFee,
					Long.valueOf(-1L))).longValue() != -1L) //状态为typeCallFee
					&& (smsBody.indexOf("话费总额") != -1)) {
				long timerValue = ((Long) checkStartTimes.get(typeCallFee,
						Long.valueOf(-1L))).longValue();
				// The timer is removed before parsing. A null parse returns false but leaves type
				// 3 and its payload pending.
				removeTask(timerValue, timerKey);

				ApiResponse payload = (ApiResponse) pendingPayloads
						.get(typeCallFee);
				if (payload != null)
					try {
						JSONObject jsonObject = parser.parseMonthBill(smsBody,
								payload.getYear(), payload.getMonth() + 1);
						if (jsonObject != null) {
							// Stored under the requested year and zero-based month with day 0, so
							// queryMonthBill finds it for that month later.
							dataStore.saveNotice(this.iccid,
									this.imsi, this.deviceId,
									"hn", payload.getYear(),
									payload.getMonth(), 0, typeCallFee,
									smsBody);
							processMonthTotal(jsonObject, new Date());
							flag = true;
							checkStartTimes.delete(typeCallFee);
							pendingPayloads.delete(typeCallFee);
						} else {
							flag = false;
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeCallFee);
						Throwable ex = e.fillInStackTrace();
						long l = (new Date()).getTime();

						Long timerValue2 = Long.valueOf(timerValue);
						String smsBodyStr = smsBody;

						// reportError receives the one-based month, unlike the stored notice.
						reportError(ex, typeCallFee, timerValue2.longValue(),l, smsBodyStr, payload.getYear(),payload.getMonth() + 1);
					}
				else {
					checkStartTimes.delete(typeCallFee);
					flag = false;
				}
			} else if ((((Long) checkStartTimes.get(typeMonthBillAlt,
					Long.valueOf(-1L))).longValue() != -1L) && (smsBody.indexOf("当前话费余额为") != -1)) {
				// 当前话费余额的回复在此不做处理
			} else if ((((Long) checkStartTimes.get(typeBasicInfo,
					Long.valueOf(-1L))).longValue() != -1L) && smsBody.indexOf("您已开通") != -1) {
				// typeBasicInfo 0-基本信息
				long timerValue = ((Long) checkStartTimes.get(typeBasicInfo,
						Long.valueOf(-1L))).longValue();
				// The timer is removed first. On a good parse the notice is saved for today,
				// listeners are updated, type 0 is cleared and an optimize run moves on. A null
				// parse returns false with type 0 still pending.
				removeTask(timerValue, timerKey);
				JSONObject jsonObject;
				try {
					jsonObject = parser.parseTariff(smsBody);
					if (jsonObject != null) {
						dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "hn", year, month, date,
								typeBasicInfo, smsBody);
						processBaseInfo(jsonObject, new Date());
						flag = true;
						checkStartTimes.delete(typeBasicInfo);
						if (optimizing)
							checkNext(typeBasicInfo);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBasicInfo);
					Throwable ex = e.fillInStackTrace();
					long l = (new Date()).getTime();

					Long timerValue2 = Long.valueOf(timerValue);

					String smsBodyStr = smsBody;

					reportError(ex, typeBasicInfo, timerValue2.longValue(), l,
							smsBodyStr);
				}
			} else if ((((Long) checkStartTimes.get(typeBizInUse,
					Long.valueOf(-1L))).longValue() != -1L)
					&& (smsBody.indexOf("套餐外包月增值业务有") != -1 || smsBody
							.indexOf("您未使用其他包月类增值业务") != -1)) {
				// 5-典型在用业务
				long timerValue = ((Long) checkStartTimes.get(typeBizInUse,
						Long.valueOf(-1L))).longValue();
				removeTask(timerValue, timerKey);
				JSONObject jsonObject;
				try {
					jsonObject = parser.parseValueAddedServices(smsBody);
					if (jsonObject != null) {
						// processBizList runs before saveNotice, so buildBizDiff compares against
						// the notice stored before this reply. The real smsNumber is passed so
						// pending unsubscribes can be answered.
						processBizList(smsNumber, jsonObject, new Date());
						dataStore.saveNotice(this.iccid, this.imsi,
								this.deviceId, "hn", year, month, date,
								typeBizInUse, smsBody);
						flag = true;
						checkStartTimes.delete(typeBizInUse);
						if (optimizing)
							checkNext(typeBizInUse);
					}
				} catch (Exception e) {
					checkStartTimes.delete(typeBizInUse);
					Throwable ex = e.fillInStackTrace();
					Date current = new Date();

					long l = current.getTime();
					Long timerValue2 = Long.valueOf(timerValue);
					String errorText = smsBody;
					reportError(ex, typeBizInUse, timerValue2.longValue(), l, errorText);
				}
			} else if ((((Long) checkStartTimes.get(typePackageBalance,
					Long.valueOf(-1L))).longValue() != -1L)
					&& ((smsBody.indexOf("尊敬的用户您好，截止") != -1 && smsBody
							.indexOf("您的免费资源剩余量为：") != -1)
							|| smsBody.indexOf("免费资源剩余量") != -1
							|| smsBody.indexOf("包月使用明细请直接点击") != -1 || smsBody
							.indexOf("未查询到您可用的免费资源") != -1)) {
				// 4-典型套餐余量
				long timerValue = ((Long) checkStartTimes.get(
						typePackageBalance, Long.valueOf(-1L))).longValue();
				flag = true;
				// Parsing and storage happen on SyncPackageThread, and true is returned at once.
				SyncPackageThread th = new SyncPackageThread(this, smsBody,
						timerValue, timerKey, year, month, date);
				th.start();
			} else if ((((Long) checkStartTimes.get(typeScore,
					Long.valueOf(-1L))).longValue() != -1L)
					&& (smsBody.indexOf("您目前的积分为") != -1 || smsBody
							.indexOf("您目前的M值为") != -1 || smsBody.indexOf("CXMZ") != -1 || smsBody.indexOf("CXJF") != -1)) {
				// 6-积分查询
				long timerValue = ((Long) checkStartTimes.get(typeScore,
						Long.valueOf(-1L))).longValue();
				removeTask(timerValue, timerKey);
				JSONObject jsonObject;

				// A reply naming one of the two score codes makes that code the type 6 service
				// code, and the query is re-sent with a 300000 ms timeout.
				if (smsBody.indexOf("CXMZ") != -1) {
					flag = true;
					checkStartTimes.delete(typeScore);
					serviceCodes.put(typeScore, "CXMZ");
					sendSms("10086", (String) serviceCodes.get(typeScore),
							typeScore, null, 300000);
				} else if (smsBody.indexOf("CXJF") != -1) {
					flag = true;
					checkStartTimes.delete(typeScore);
					serviceCodes.put(typeScore, "CXJF");
					sendSms("10086", (String) serviceCodes.get(typeScore),
							typeScore, null, 300000);
				} else {
					try {
						jsonObject = parser.parseScore(smsBody);
						if (jsonObject != null) {
							dataStore.saveNotice(this.iccid, this.imsi,
									this.deviceId, "hn", year, month, date,
									typeScore, smsBody);
							processScore(jsonObject, new Date());
							flag = true;
							checkStartTimes.delete(typeScore);
						}
					} catch (Exception e) {
						checkStartTimes.delete(typeScore);
						Throwable ex = e.fillInStackTrace();
						Date current = new Date();
						long l = current.getTime();
						Long timerValue2 = Long.valueOf(timerValue);

						String errorText = smsBody;

						reportError(ex, typeScore, timerValue2.longValue(), l,
								errorText);
					}
				}
			} else if ((checkStartTimes.size() > 0)
					&& (smsBody.indexOf("很抱歉，目前系统") != -1)) {
				// The system-busy text settles the first pending type among 1, 2 and 3, checked in
				// that order; with 2 and 3 pending, only 2 is cleared. notifyCallbacks reports the
				// text, and if none of the three is pending the result stays false.
				int checkType = -1;
				int errorType = typeMonthBillAlt;
				if (checkStartTimes.indexOfKey(errorType) != -1)
					checkType = errorType; // 状态为typeMonthBillAlt
				else {
					errorType = typeMonthBill;
					if (checkStartTimes.indexOfKey(errorType) != -1)
						checkType = errorType; // 状态为typeMonthBill
					else {
						errorType = typeCallFee;
						if (checkStartTimes.indexOfKey(errorType) != -1)
							checkType = errorType; // 状态为typeCallFee
					}
				}
				if (checkType != -1) {
					long timerValue = ((Long) checkStartTimes.get(checkType,
							Long.valueOf(-1L))).longValue();
					removeTask(timerValue,
							timerKey);
					flag = true;
					checkStartTimes.delete(checkType);
					notifyCallbacks(checkType, smsBody);
				}
			} else if ((((Long) checkStartTimes.get(typeUnsubscribe,
					Long.valueOf(-1L))).longValue() != -1L)
					&& unsubscribeTasks.size() > 0) {
				// typeUnsubscribe - 7 - 办理退订
				long timerVal = ((Long) checkStartTimes.get(typeUnsubscribe,Long.valueOf(-1L))).longValue();
				// The timer value of the pending type is handed over so the handler can remove it
				// when it recognises the body.
				flag = handleCancelSms(smsNumber, smsBody, timerVal, timerKey);
			} else if ((((Long) checkStartTimes.get(typeExchange,Long.valueOf(-1L))).longValue() != -1L)
					&& (exchangeTasks.size() > 0)
					&& startsWithExchangeKey(smsNumber)) {
				// typeExchange - 8 - 兑换积分商品
				long timerVal = ((Long) checkStartTimes.get(typeExchange,Long.valueOf(-1L))).longValue();
				flag = handleExchangeSms(smsNumber, smsBody, timerVal,timerKey);
			} else if ((((Long) checkStartTimes.get(typePackageChange,Long.valueOf(-1L))).longValue() != -1L)
					&& (packageTasks.size() > 0)) {
				// typePackageChange - 10 - 换档升档
				long timerVal = ((Long) checkStartTimes.get(typePackageChange,Long.valueOf(-1L))).longValue();
				flag = handlePackageSms(smsNumber, smsBody, timerVal,timerKey);
			} else if (handleTimes.size() > 0 && this.startsWithBizKey(smsNumber)) {
				// typeHandleWait - 9 - 办理业务
				flag = handleBizSms(smsNumber, smsBody, timerKey);
			}
		}
		return flag;
	}

	/**
	 * Drops business requests whose handleTimes entry is older than 300000 ms, setting status 4 on
	 * their record. It then returns true and sends listeners the busy notice if a request is still
	 * in progress.
	 */
	@Override
	public boolean checkPendingBiz(String key, String message,
			String packageName) {
		for (int i = 0; i < bizTasks.size(); i++) {
			ContactInfo bi = (ContactInfo) bizTasks.get(i);
			if (bi == null)
				continue;
			StringBuffer bizKey = new StringBuffer(bi.getUrl());
			bizKey.append("_").append(bi.getDescription()).append("_").append(bi.getTitle());
			String pendingKey = bizKey.toString();
			Long timerValue = (Long) handleTimes.get(pendingKey);
			if (System.currentTimeMillis() - timerValue.longValue() > 300000L) {
				bizTasks.remove(i);
				handleTimes.remove(pendingKey);
				bizKeyTimes.remove(bi.getDescription());
				bizKeyTimes.remove(bi.getWebsite());
				if (bi.getRank() > 0)
					dataStore.updateBusinessStatus(bi.getRank(), 4);
			}
		}

		ContactInfo bizInfo = null;
		boolean hasOngoingBiz = false;
		if (bizTasks.size() > 0) {
			bizInfo = (ContactInfo) bizTasks.get(0);
			hasOngoingBiz = true;
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener next : (List<ResultListener>) resultListeners) {
					// 终止开通，提示关闭温馨提示框等候
					next.onOrderResult(bizInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "
							+ bizInfo.getTitle() + "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}

		return hasOngoingBiz;
	}

	/**
	 * Sends type and message to each listener's onBalanceUpdated. A type 2 error is sent a second
	 * time as type 1, which queryBalance uses for the same service code.
	 */
	@Override
	public void notifyCallbacks(int type, String message) {
		if (resultListeners == null) {
			return;
		}

		if (resultListeners != null && resultListeners.size() > 0) {
			for (ResultListener next : (List<ResultListener>) resultListeners) {
				next.onBalanceUpdated(type, message);
			}
		}

		if (type == typeMonthBill) {
			for (ResultListener next : (List<ResultListener>) resultListeners) {
				next.onBalanceUpdated(typeMonthBillAlt, message);
			}
		}
	}

	/**
	 * Uses the stored type 1 notice when it is younger than limit ms or limit is 0. Otherwise it
	 * sends the type 2 service code under type 1.
	 */
	@Override
	public void queryBalance(long limit, long timeout) {
		boolean flag = false;
		Calendar calendar = Calendar.getInstance();
		
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeMonthBillAlt,
				imsi);
		if (notice != null
				&& ((System.currentTimeMillis() - notice.getReceiveTime().getTime()) < limit || limit == 0)) {
			JSONObject jsonObject = parser.parseBill(notice
					.getContent());
			if (jsonObject != null) {
				processBalance(jsonObject, notice.getReceiveTime());
				flag = true;
			}

		}
		if (!flag) {
			sendSms("10086", (String) serviceCodes.get(typeMonthBill),
					typeMonthBillAlt, null, timeout);
		}

	}

	/**
	 * Expires the unsubscribe task when its request time is older than 660000 ms (11 minutes) or
	 * its confirm time is older than 360000 ms (6 minutes), setting status 4 on its record. If one
	 * is still pending, it sends listeners the busy notice and returns true.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String smsBody) {
		for (int i = 0; i < unsubscribeTasks.size(); i++) {
			ContactInfo ci = (ContactInfo) unsubscribeTasks.get(i);
			if (ci == null)
				continue;

			String bizName = ci.getTitle();
			boolean needRemove = false;
			Long startTimerValue = (Long) cancelStartTimes.get(bizName);

			if (startTimerValue != null
					&& System.currentTimeMillis() - startTimerValue.longValue() > 300000L + 360000L)// 已超过11分钟未收到退订开始确认通知
			{
				cancelStartTimes.remove(bizName);
				needRemove = true;
			}

			Long confirmTimerValue = (Long) cancelConfirmTimes.get(bizName);

			if (confirmTimerValue != null
					&& System.currentTimeMillis()
							- confirmTimerValue.longValue() > 360000L)// 未收到退订结果通知
			{
				cancelConfirmTimes.remove(bizName);
				needRemove = true;
			}

			if (needRemove) {
				unsubscribeTasks.remove(i);

				if (ci != null && ci.getRank() > 0)
					dataStore.updateBusinessStatus(ci.getRank(), 4);
			}
		}

		boolean hasOngoingBiz = false;
		if (unsubscribeTasks.size() > 0) {
			ContactInfo ci = (ContactInfo) unsubscribeTasks.get(0);
			hasOngoingBiz = true;
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener next : (List<ResultListener>) resultListeners) {
					next.onCancelResult(ci, "温馨提示",
							"同一时刻只能退订一个业务，正在退订的是：" + ci.getTitle()
									+ "，请您关闭“温馨提示”框等候！", false);
				}
			}

		}
		return hasOngoingBiz;
	}

	/**
	 * Freshness is measured from yesterday 23:59:59, not from now. The stored notice is used when
	 * it was received less than 24 hours before that, that is after 23:59:59 two days ago, or when
	 * limit is 0; otherwise limit has no effect. Example: on the 15th, a notice from the 14th at
	 * 08:00 is used, while one from the 13th at 20:00 triggers a query.
	 */
	@Override
	public void queryBill(long limit, long timeout) {
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeMonthBill,
				imsi);
		// Calendar is lenient, so on the 1st of a month day 0 rolls back to the previous month's
		// last day.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);// 昨天日期
		calendar.set(Calendar.HOUR_OF_DAY, 23);// 昨天最后时间
		calendar.set(Calendar.MINUTE, 59);// 昨天最后时间
		calendar.set(Calendar.SECOND, 59);// 昨天最后时间

		if (notice != null
				&& ((calendar.getTimeInMillis() - notice.getReceiveTime().getTime()) < (24 * 60 * 60 * 1000) || limit == 0)) {
			JSONObject jsonObject = parser.parseBill(notice.getContent());
			if (jsonObject != null) {
				processBillItems(jsonObject, notice.getReceiveTime());
				if (optimizing)
					checkNext(typeMonthBill);
			}
		} else if (!billFetchDone) {
			// Sent only when the notice is missing or stale; a fresh notice that does not parse
			// sends nothing.
			sendSms("10086", (String) serviceCodes.get(typeMonthBill),
					typeMonthBill, null, timeout);
		}
	}

	/**
	 * Expires the exchange after 660000 ms, setting status -2 and clearing both maps. If one
	 * remains, it sends listeners the busy notice and returns true.
	 */
	@Override
	public boolean checkPendingExchange(String smsBody) {
		if (exchangeTasks.size() > 0) {
			for (int i = 0; i < exchangeTasks.size(); i++) {
				PagedItem tmp = (PagedItem) exchangeTasks.get(i);
				if (tmp == null) {
					continue;
				}
				String pk = tmp.getName();
				Long tv = (Long) exchangeTimes.get(pk);
				if (tv != null
						&& System.currentTimeMillis() - tv.longValue() > 300000L + 360000L) {
					exchangeTimes.remove(pk);
					exchangeKeyTimes.remove(tmp.getSmsNumber());
					exchangeTasks.remove(i);

					if (tmp.getRecordId() > 0)
						dataStore
								.updateExchangeStatus(tmp.getRecordId(), -2);
				}
			}
		}

		boolean hasOngoingExchange = false;
		if (exchangeTasks.size() > 0) {
			PagedItem tmp = (PagedItem) exchangeTasks.get(0);
			hasOngoingExchange = true;
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener next : (List<ResultListener>) resultListeners) {
					next.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是：" + tmp.getName()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		return hasOngoingExchange;

	}

	/**
	 * Unlike queryBaseInfo, a limit of 0 here never accepts the stored notice, because the age
	 * must be strictly below limit.
	 */
	@Override
	public void queryFreeUsage(long limit, long timeout) {
		boolean flag = false;
		Calendar calendar = Calendar.getInstance();
		
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typePackageBalance,
				imsi);
		if (notice != null
				&& (System.currentTimeMillis() - notice.getReceiveTime().getTime()) < limit) {
			JSONObject jsonObject = parser.parseFreeResource(notice
					.getContent());
			if (jsonObject != null) {
				processFreeResources(jsonObject, notice.getReceiveTime());
				flag = true;
			}
		}
		if (!flag) {
			sendSms("10086", (String) serviceCodes.get(typePackageBalance),
					typePackageBalance, null, timeout);
		}
	}

	/**
	 * Same age rule as queryFreeUsage. Passing a null sender keeps processBizList from answering
	 * pending unsubscribes from a stored notice.
	 */
	@Override
	public void queryBizList(long limit, long timeout) {
		boolean flag = false;
		Calendar calendar = Calendar.getInstance();
		
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeBizInUse,
				imsi);
		if (notice != null
				&& (System.currentTimeMillis() - notice.getReceiveTime().getTime()) < limit) {
			JSONObject jsonObject = parser.parseValueAddedServices(notice
					.getContent());
			if (jsonObject != null) {
				processBizList(null, jsonObject, notice.getReceiveTime());
				flag = true;
			}
		}
		if (!flag) {
			sendSms("10086", (String) serviceCodes.get(typeBizInUse),
					typeBizInUse, null, timeout);
		}
	}

	/**
	 * Expires the change after 660000 ms with status -2. If one remains, it sends listeners the
	 * busy notice and returns true.
	 */
	@Override
	public boolean checkPendingPackageChange(String smsBody) {
		for (int i = 0; i < packageTasks.size(); i++) {
			
			RecordInfo pi = (RecordInfo) packageTasks.get(i);
			if (pi == null) {
				continue;
			}
			String pn = pi.getTitle();
			Long tv = (Long) packageTimes.get(pn);
			if (tv != null
					&& System.currentTimeMillis() - tv.longValue() > 300000L + 360000L) {
				packageTimes.remove(pn);
				packageTasks.remove(i);

				if (pi.getRecordId() > 0)
					dataStore.updatePackageChangeStatus(pi.getRecordId(), -2);
			}
		}

		boolean hasOngoingPackage = false;
		if (packageTasks.size() > 0) {
			RecordInfo pi = (RecordInfo) packageTasks.get(0);
			hasOngoingPackage = true;
			if (resultListeners != null && resultListeners.size() > 0) {
				for (ResultListener next : (List<ResultListener>) resultListeners) {
					next.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是：" + pi.getTitle()
							+ "，请您关闭“温馨提示”框等候！", false);
				}
			}

		}

		return hasOngoingPackage;
	}

	/**
	 * Decides whether to suggest data add-ons. Device traffic for the month is set against the
	 * stored package-balance notice, with night and directed use taken out. The total gains 10 MB
	 * for each "3元…加油包" business opened since the notice. If the remaining amount in MB is above
	 * the configured threshold, the result is null; otherwise it is the configured recommendations
	 * or a single default, each set to priority 1 and total 2. Without a stored notice it returns
	 * null.
	 */
	@Override
	public List getFlowSuggestions() {
		Calendar calendar = Calendar.getInstance();
		List result = null;
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		UsageStatistics local = getMonthStatistics(year, month, true);
		long traffic_val = 0;
		if (local != null) {
			// Bytes counted on the device this month, including extra bytes.
			traffic_val = local.getReceivedBytes() + local.getSentBytes() + local.getExtraBytes();
		}
		
		long net_quota = 0;
		NoticeInfo notice = dataStore.getMonthNotice(year, month, typePackageBalance,
				imsi);
		if (notice != null && notice.getContent() != null) {
			Map usage = computeTrafficUsage(notice.getContent());
			double net_total = ((Double) usage.get("total")).doubleValue(); // 总量 =
																			// 累计值+剩余流量（不含夜猫子+定向）
			double net_use = ((Double) usage.get("use")).doubleValue(); // 累计值
			double net_total_td = ((Double) usage.get("totalTd"))
					.doubleValue(); // 定向
			double net_use_td = ((Double) usage.get("useTd")).doubleValue(); // 使用流量(定向)
			// Operator-reported use is in MB; 100 MB becomes 104857600 bytes.
			net_quota = (long) (1024.0 * net_use * 1024.0);
			// If the device count exceeds that by more than 8 MB (8388608 bytes), traffic is
			// rebuilt as the reported use plus what the device counted since the notice's day and
			// hour.
			if (traffic_val - net_quota > 8388608L)
			{
				calendar.setTime(notice.getReceiveTime());
				UsageStatistics db_traffic = dataStore
						.getUsageSince(imsi, year, month,
								calendar.get(Calendar.DATE),
								calendar.get(Calendar.HOUR_OF_DAY));
				if (db_traffic != null) {
					long free_bytes = getFreeQuota(year, month, 0);
					db_traffic.setExtraBytes(free_bytes);
					// net_use is cast to long before scaling, so 12.7 MB counts as 12582912 bytes.
					traffic_val = ((long) net_use) 
							* 1024 * 1024 
							+ (long) (db_traffic.getReceivedBytes()
									+ db_traffic.getSentBytes()
									+ db_traffic.getExtraBytes());
				}
			}
			double net_quota_night = ((Double) usage.get("useNight"))
					.doubleValue();
			
			
			if(net_quota_night > 0 ){
				traffic_val -= (long) (1024.0 * (double) net_quota_night * 1024.0);
			}
			
			if(net_use_td > 0 ){
				traffic_val -= (long) (1024.0 * net_use_td * 1024.0);
			}
			
			// For a night package, device traffic between 23:00 and 07:00 on the notice's day is
			// also taken out.
			if (notice != null && notice.getContent() != null
					&& notice.getContent().indexOf("夜猫") != -1) {
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(notice.getReceiveTime());

				int year2 = calendar2.get(Calendar.YEAR);
				int month2 = calendar2.get(Calendar.MONTH);
				int day2 = calendar2.get(Calendar.DATE);
				int beginHour2 = 23;
				int endHour2 = 7;
				UsageStatistics subStat = dataStore
						.getUsageBetweenHours(imsi, year2,
								month2, day2, beginHour2,
								endHour2);
				if (subStat != null) {
					traffic_val -= subStat.getReceivedBytes() + subStat.getSentBytes();
				}
			}

			List addonQuota = dataStore
					.getOpenedBusinessesSince(imsi, notice
							.getReceiveTime());
			// each 3元加油包 adds 10M to the total
			for (Iterator addonPackage = addonQuota.iterator(); addonPackage.hasNext();) {
				Map row = (Map) addonPackage.next();
				String productName = (String) row.get("name");
				if (productName != null
						&& productName.indexOf("3元") != -1
						&& productName.indexOf("加油包") != -1)
					net_total += 10D;
			}
			ScheduleItem notifySchedule = loadNetSettings();
			// Remaining is net_total minus traffic in MB. A total of 100 with traffic of 95 leaves
			// 5, which gives suggestions only when the threshold is 5 or more; a NaN remainder
			// also returns null.
			if (!(net_total - (traffic_val / 1024D / 1024D) <= (double) notifySchedule
					.getThreshold()))
				return null;
			List pickList = new ArrayList();
			List customPackageList = notifySchedule.getRecommendations();
			// With no configured packages, a single default 3-yuan add-on suggestion is offered.
			// In every case, each returned entry is set to setPriority(1) and setTotal(2).
			if (customPackageList == null || customPackageList.size() == 0) {
				pickList = new ArrayList();
				ContactInfo ci = new ContactInfo();
				ci.setName("net");
				ci.setUrl("GJ3");
				ci.setDescription("10086");
				ci.setTitle("3元流量加油包");
				ci.setImagePath("流量已不足3M，建议开通3元加油包\n优化后可省7元。");
				ci
						.setContent("您目前的流量剩余已不足3M，建议您立即开通3元流量加油包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
				ci.setPriority(1);
				ci.setTotal(2);
				pickList.add(ci);
			} else {
				for (Iterator pkgit = customPackageList.iterator(); pkgit.hasNext(); pickList
						.add((ContactInfo) pkgit.next()))
					;
			}
			Iterator pit = pickList.iterator();
			do {
				if (!pit.hasNext())
					break;
				ContactInfo stmp = (ContactInfo) pit.next();
				stmp.setPriority(1);
				stmp.setTotal(2);
			} while (true);
			result = pickList;
		}
		return result;
	}

	/**
	 * Uses the stored score notice when it is younger than limit or limit is 0. Otherwise the
	 * score code depends on the brand: brandName from processBaseInfo, or else the pref
	 * "setting_brands_name_" plus imsi. With neither, nothing is sent.
	 */
	@Override
	public void queryIntegral(long limit, long timeout) {
		boolean flag = false;
		Calendar calendar = Calendar.getInstance();
		
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeScore, imsi);
		if (notice != null
				&& ((System.currentTimeMillis() - notice.getReceiveTime().getTime()) < limit || limit == 0)) {
			JSONObject jsonObject = parser.parseScore(notice.getContent());
			if (jsonObject != null) {
				processScore(jsonObject, notice.getReceiveTime());
				flag = true;
			}
		}
		if (!flag) {
			if (brandName == null || brandName.length() == 0) {
				brandName = prefs.getString(
						(new StringBuilder()).append("setting_brands_name_")
								.append(imsi).toString(), null);
			}

			if (brandName != null && brandName.length() > 0) {
				String key = typeCodeFor(brandName);
				serviceCodes.put(typeScore, key);
				sendSms("10086", (String) serviceCodes.get(typeScore),
						typeScore, null, timeout);
			}

		}
	}

	/**
	 * Seeds the queue from checkOrder and starts it only when no run is queued. A call during a
	 * run leaves the queue alone but still replaces the watchdog task.
	 */
	@Override
	public void startOptimize() {
		if (pendingChecks.size() == 0) {
			int res[] = checkOrder;

			for (int checkType : res) {
				pendingChecks.put(checkType, checkType);
			}
			optimizing = true;
			checkNext(-1);
		}
		if (checkTimerTask != null) {
			checkTimerTask.cancel();
			timer.purge();
		}
		checkTimerTask = new BodyCheckTimeoutTask(this);
		timer.schedule(checkTimerTask, 300000);
	}

	@Override
	public boolean isOptimizing() {
		return optimizing;
	}

	/**
	 * Collects names from this month's stored in-use notice, trimmed and with "*" removed. Empty
	 * names are skipped, and a JSONException stops the loop while keeping the names gathered so
	 * far.
	 */
	@Override
	public List getOpenedBizNames() {
		List list = new ArrayList();
		Calendar calendar = Calendar.getInstance();
		NoticeInfo notice = dataStore.getMonthNotice(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), typeBizInUse,
				imsi);
		if (notice != null) {
			JSONObject jsonObject = parser.parseValueAddedServices(notice.getContent());
			if (jsonObject != null) {
				JSONArray jsonArray = jsonObject.optJSONArray("bizs");
				if (jsonArray != null && jsonArray.length() > 0) {
					String province = null;
					try {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							if (obj != null) {
								province = obj.optString("name");
								if (!DownloadUtils.isEmpty(province))
									list.add(province.trim().replace("*", ""));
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
}

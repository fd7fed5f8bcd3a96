/*
 * Runs the carrier's SMS service for one province: it sends query and order commands, recognises
 * replies by keyword and passes results to the ResultListeners. Each query first tries this
 * month's stored reply from dataStore and sends a command when none is fresh enough or parseable.
 * handleSms routes each incoming message by the query types pending in checkStartTimes and by body
 * keywords to a BillParser11 parse method and then a handle method. Orders, cancellations, points
 * exchanges and plan changes each keep their task in a list with timestamp maps, cleared by
 * replies, timeouts or the checkPending methods. startOptimize chains four queries through
 * runOptimizeStep.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：辽宁移动短信解析接口实现
 */
public class LnSmsChecker extends BaseSmsChecker {	

	/**
	 * Stored with each saved SMS and returned by getProvinceCode.
	 */
	private final String carrierCode = "ln";
	
	private final String serviceNumber = "10086";
	
	private final String carrierName = "辽宁移动";
	
	/** 套餐费  */
	public final int TYPE_PACKAGE = 0;
	/** 即时话费*/
	public final int TYPE_REAL_TIME_BILL = 1;
	/** 本月消费  */
	public final int TYPE_MONTH_BILL = 2;
	/** 历史月账单*/
	public final int TYPE_CALL_BILL = 3;
	/** 套餐余量  */
	public final int TYPE_MONTH_USAGE = 4;
	/** 增值业务 */
	public final int TYPE_BIZ = 5;
	/** 积分*/
	public final int TYPE_POINTS = 6;
	/** 取消增值业务 */
	public final int TYPE_CANCEL = 7;	
	/** 积分兑换*/
	public final int TYPE_EXCHANGE = 8;
	/** 增值业务办理*/
	public final int TYPE_BIZ_ORDER = 9;
	/** 更换套餐*/
	public final int TYPE_PLAN_CHANGE = 10;
		
	/**
	 * Parses reply bodies into JSONObjects; each caller treats a null result as a body it could
	 * not read and then keeps waiting or sends a fresh command.
	 */
	private BillParser11 lnApi;

	/** 取消的增值业务列表*/
	List cancelTasks = null;
	
	/** 已办理的增值业务列表 */
	List bizTasks = null;
	
	/** 等待查询增值业务详情的短信 */
	String pendingBizBody = null;
	
	/** 增值业务详情分条短信的计时器*/
	private Timer timer5 = null;
	
	/** 增值业务详情分条短信查询超时任务*/
	private TimerTask bizTimeoutTask = null;
	
	/**
	 * One minute: after the first part of a multi-part in-use service list arrives, handleSms
	 * schedules SmsCheckTimerTask on timer5 with this delay, and cancels it only once a further
	 * part has been appended.
	 */
	private int timeoutMillis = 1*60*1000;

	//优化步骤
	/** 是否正在执行优化步骤 */
	boolean optimizing;
	/** 将要执行的优化步骤*/
	SparseIntArray pendingSteps; 
	/** 每种查询类型的短信指令*/
	private SparseArray serviceCodes;
	
	/**
	 * The steps queued by startOptimize. They run in ascending type value; see runOptimizeStep.
	 */
	private int[] stepTypes = new int[]{TYPE_PACKAGE, TYPE_MONTH_BILL, TYPE_MONTH_USAGE, TYPE_BIZ};
	
	/**
	 * Watchdog scheduled by startOptimize; each call cancels the previous one first, so at most
	 * one of these tasks waits on the timer.
	 */
	private TimerTask optimizeTask = null;
	
	/** 多月账单查询组 */
	private SparseArray pendingQueries;
	
	/**
	 * map[业务代码,操作时间],数据还未返回
	 * */
	Map unsubmitTimes;
	
	/**
	 * map[业务代码,操作时间]，该业务是否成功
	 * */
	Map confirmTimes;
	
	///////////////以下与 积分兑换相关/////////////////
	
	/**
	 * map[兑换编码,操作时间],数据还未返回
	 * */
	Map exchangeTimes;
	/**
	 * map[发送者,操作时间]
	 */
	Map exchangeSenders;
	/**
	 * 已兑换的商品
	 */
	List exchangeTasks;
	
	/**
	 * Order key "url_description_title" to the order's start time. The same time value keys the
	 * HandleTimeoutTask in pendingMap, which is how cancelBizTask finds the timeout to cancel, and
	 * getPendingChecks reports it as the check time.
	 */
	Map bizTaskTimes;
	/**
	 * Number prefixes that may send replies for the running order: the task's description always,
	 * and its website when non-empty. isBizSender matches senders against these keys by prefix, so
	 * removing them in completeBizTask or checkPendingBiz stops order replies from being routed.
	 */
	Map senderTimes;
	
	/**
	 * Plan change in progress; changePackage adds only when the list is empty, and
	 * handlePlanChangeReply and getPendingChecks look only at its first element.
	 */
	List planTasks;
	/**
	 * Plan title to start time; checkPendingPackageChange drops the matching task once its entry
	 * is more than eleven minutes old.
	 */
	Map planTimes;
	
	/**
	 * Keyed by query type; isRecentlyChecked expects each value as the date digits, then "#x", a
	 * millisecond time, "#x" and the reply body. handleSms removes the entry for a type once a
	 * fresh reply for it has been parsed.
	 */
	private SparseArray cachedReplies;

	
	/**
	 * 功能描述:LN_Impl短信解析
     * @param context 上下文
	 */
	public LnSmsChecker(Context context) {
		super(context);
		lnApi = new BillParser11();
		// Must run before anything else: the handlers and query methods use these lists, maps and
		// the command table without null checks.
		initCollections();
	}//end.
	
	/**
	 * 功能描述:
     * 比较两个日期之间相差的月数，任一日期为空时返回-1
     * @param date1
     * @param date2
     */
	private int monthsBetween(Calendar date1, Calendar date2){
		// Counts calendar-month steps and ignores days. With equal years, m1 = 2 and m2 = 7 gives
		// 5; with y2 = y1 + 1, m1 = 10 and m2 = 1 gives 12 + 1 - 10 = 3. The result is negative
		// when date1 is the later month, and -1 also comes back when either argument is null.
		int result = -1;
		if (date1!=null && date2!=null){
			int y1  = date1.get(Calendar.YEAR);
			int m1  = date1.get(Calendar.MONTH);
			int y2  = date2.get(Calendar.YEAR);
			int m2  = date2.get(Calendar.MONTH);
			
			result = 12*(y2-y1)+m2-m1;
		}
		return result;
		
	}//end.

	/**
	 * 功能描述:结束业务办理任务并通知办理结果
     * @param task
     * @param sender
     * @param body
     * @param flag
     * @param isSuccess
     * @param device
     */
	void completeBizTask(ContactInfo task, String sender, String body, int flag, 
			boolean isSuccess, int device){
		if (task != null){
			// Same key format that subscribeBiz uses for bizTaskTimes, so the lookup finds the
			// entry only while the task's url, description and title are unchanged.
			StringBuffer sb = new StringBuffer(task.getUrl());
			sb.append("_").append(task.getDescription()).append("_").append(task.getTitle());
			String key = sb.toString();
			Log.d("CheckSmsLnImpl", "removeTaskAndBizMap,key="+key);
			// The timeout is cancelled before the maps are cleared, because cancelBizTask reads
			// the start time from bizTaskTimes and that entry is removed right after.
			cancelBizTask(key, device);

			bizTaskTimes.remove(key);
			senderTimes.remove(task.getDescription());
			senderTimes.remove(task.getWebsite());
			
			// A positive rank is the row id returned by insertBusinessRecord in subscribeBiz, and
			// the flag is stored as that row's status. handleBizReply passes 0 for success, 1 when
			// the service is already open and 3 for failure; OpenBizThread runs as well when the
			// task has a positive duration.
			if (task.getRank()>0){
				dataStore.updateBusinessStatus(task.getRank(), flag);
				if (task.getDuration()>0){
					OpenBizThread thread = new OpenBizThread(this, task, flag);
					thread.start();
				}
				
			}
			// Listeners get the sender label, body and success flag; isSuccess is true only for
			// the flag-0 calls made by handleBizReply.
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onOrderResult(task, sender, body, isSuccess);
				}
			}
		}
	}
	
	
	private void cancelBizTask(String key, int device){
		// With no start time stored under the key nothing happens, so a second call for the same
		// order finds nothing once completeBizTask has removed the entry. With a time, its timeout
		// task is cancelled and the time is passed to updateTaskStatus together with
		// TYPE_BIZ_ORDER and the device.
		Long time = (Long) bizTaskTimes.get(key);
		if (time != null){
			//取消超时任务
			Log.d("CheckSmsLnImpl", "removeBizTask,key="+key+",exitTime="+time);
			

			TimerTask task = (TimerTask) this.pendingMap.get(time);
			if (task != null){
				task.cancel();
			}	
			dataStore.updateTaskStatus(time, TYPE_BIZ_ORDER, device);
		}
	}
	
	/**
	 * 功能描述: 在用增值业务回复
     * @param number
     * @param data
     * @param date
     */
	private void handleBizInfo(String number, JSONObject data, Date date){
		// Builds the in-use list from the parsed reply and, for a live reply, unsubscribes the
		// pending cancel by answering with the item's index. number is the reply's sender;
		// queryBizList passes null for a stored reply, so nothing is sent then. total and free
		// read as 0 when missing.
		List bizList = new ArrayList();
		
		int total = data.optInt("total");
		int free = data.optInt("free");
		
		JSONArray array = data.optJSONArray("bizs");
		
		if (array!=null){				
			for (int i=0; i < array.length(); i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					ResultHolder bizItem = new ResultHolder();
					int index = item.optInt("index", 0);
					bizItem.setName(item.optString("name"));
					bizItem.setValue(item.optInt("value", 0));
				
					bizList.add(bizItem);
					
					//如果业务在取消的增值业务中，并且索引>0，则回复索引退订
					if (number!=null && cancelTasks.size()>0 && index >0){
						for (int j=0; j<cancelTasks.size(); j++){
							ContactInfo tmpBean = (ContactInfo) cancelTasks.get(j);							
							if (tmpBean!=null){
								String service = tmpBean.getTitle();
								service = service.replace("*", "");
								
								if (bizItem.getName()!=null){
									bizItem.setName(bizItem.getName().replace("*", ""));
								}
								// Names are compared with all asterisks removed on both sides,
								// e.g. a pending title "Music*" matches a listed "Music".
								// confirmTimes blocks a second send: handleSms reparses the whole
								// joined body each time another part of a multi-part list arrives,
								// so without this check the same index would be sent again.
								if (service.equals(bizItem.getName()) && !confirmTimes.containsKey(tmpBean.getTitle())){
									
									// Moving the title from unsubmitTimes to confirmTimes switches
									// checkPendingUnsubscribe from its eleven-minute to its
									// six-minute expiry. The record is inserted with status 2 and
									// its row id kept as the task's rank, which cancelReply later
									// updates.
									unsubmitTimes.remove(tmpBean.getTitle());
									confirmTimes.put(tmpBean.getTitle(), System.currentTimeMillis());
									tmpBean.setRank(dataStore.insertBusinessRecord(deviceId, imsi, tmpBean.getTitle(), tmpBean.getLevel(), 2,
											-1, -1, -1));
									
									// Sends the item's index, e.g. "3" for index 3, back to the
									// same sender as a TYPE_CANCEL query with a 300000 ms
									// (five-minute) CancelOrderTimeoutNoItem.
									sendSmsWithTask(number, Integer.toString(index), TYPE_CANCEL, null,
											new CancelOrderTimeoutNoItem(this, TYPE_CANCEL, service), 300000L);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else {
			// A reply without a bizs array empties both cancel-timing maps.
			if (!unsubmitTimes.isEmpty()){
				unsubmitTimes.clear();
			}
			if (!confirmTimes.isEmpty()){
				confirmTimes.clear();
			}
		}
		
		ArrayList addedBiz = new ArrayList();
		ArrayList removedBiz = new ArrayList();
		// In handleSms the reply is saved only after this call, so the comparison runs against the
		// previously stored list; from queryBizList the stored list is compared with itself and
		// both difference lists stay empty.
		fillBizDiff(bizList, addedBiz, removedBiz);
		
		for (ResultListener listener: (List<ResultListener>) resultListeners){
			listener.onCallUsageUpdated(total, free, bizList, date, addedBiz, removedBiz);
		}	
	}//end.
	
	/**
	 * 功能描述:多个月的账单汇总
     * @param records
     * @param date
     */
	private void handleMonthlyBill(List records, Date date){
		// Averages several months of bills per item name. Each record adds a "月总消费" entry and its
		// items to that month's list in usageMap, while detailList keeps one entry per name
		// holding the running sum. With two months whose totals are 100.0 and 80.0, the sum is
		// 180.0 and the average 90.00. A value missing from the JSON reads as NaN through
		// optDouble and carries into that name's sum.
		if (records!=null && records.size()>0){
			if (resultListeners!=null && resultListeners.size()>0){
				List detailList = new ArrayList();
				
				Map tmpMap = new HashMap();
				SparseArray usageMap = new SparseArray();				
				
				Iterator iter = records.iterator();
				
				while(iter.hasNext()){
					ApiResponse item = (ApiResponse) iter.next();
					JSONObject data = item.getBill();
					if (data!=null){
						List list = new ArrayList();
						ResultHolder firstItem = new ResultHolder();
						firstItem.setName("月总消费");
						firstItem.setValue(data.optDouble("total"));
						list.add(firstItem);
						
						ResultHolder prevBean = (ResultHolder) tmpMap.get(firstItem.getName());
						if (prevBean == null){
							ResultHolder addBean  = new ResultHolder();
							addBean.setName(firstItem.getName());
							addBean.setValue(firstItem.getValue());
							detailList.add(addBean);
							tmpMap.put(firstItem.getName(), addBean);
						}else {
							// The casts rely on every value here being set from optDouble, so each
							// is an autoboxed Double.
							double total = (Double) prevBean.getValue();
							total+=(Double) firstItem.getValue();
							prevBean.setValue(total);
						}
						
						JSONArray itemArr  = data.optJSONArray("items");
						if (itemArr!=null && itemArr.length()>0){
							for (int i=0; i<itemArr.length(); i++){
								
								try {
									JSONObject sonData = itemArr.getJSONObject(i);
									ResultHolder tmpBean = new ResultHolder();
									tmpBean.setName(sonData.optString("name"));
									tmpBean.setValue(sonData.optDouble("value", 0));
									list.add(tmpBean);
									
									prevBean = (ResultHolder) tmpMap.get(tmpBean.getName());
									if (prevBean == null){
										ResultHolder addBean  = new ResultHolder();
										addBean.setName(tmpBean.getName());
										addBean.setValue(tmpBean.getValue());
										detailList.add(addBean);
										tmpMap.put(tmpBean.getName(), addBean);
									}else {
										double total = (Double) prevBean.getValue();
										total+=(Double) tmpBean.getValue();
										prevBean.setValue(total);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// The month key is the year digits followed by the month digits without
						// padding, turned into an int by DownloadUtils.toInt; the divisor below is
						// the number of distinct keys.
						StringBuilder key = new StringBuilder();
						key.append(item.getYear()).append(item.getMonth());
						usageMap.put( DownloadUtils.toInt( key.toString() ), list);
					}
				}	
				
				DecimalFormat df = new DecimalFormat("0.00");
				for (ResultHolder items: (List<ResultHolder>) detailList){
					if (items.getValue()!=null){
						items.setValue( DownloadUtils.toDouble( df.format((Double) items.getValue()/usageMap.size()) ));
					}
					
				}
				
				// Group key: the first record's year, month and record count joined as one digit
				// string, e.g. year Y, month 4 and 3 records give the digits of Y then "43". Only
				// a group stored in pendingQueries under the same composition is removed here.
				StringBuilder builder = new StringBuilder();
				builder.append( ((ApiResponse) records.get(0)).getYear() ).append( ((ApiResponse) records.get(0)).getMonth()).append(records.size());
				
				int key = Integer.parseInt(builder.toString());
				this.pendingQueries.delete(key);

				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onTariffUpdated(((ApiResponse) records.get(0)).getYear(), ((ApiResponse) records.get(0)).getMonth(), 
							records.size(), detailList, usageMap, date);					
				}
			}
		}
		
	}//end.
	
	/**
	 * 功能描述:与本月已保存的增值业务列表比较，找出两者的差异
     * @param bizList   
     * @param addedList
     * @param removedList
     */
	private void fillBizDiff(List bizList, List addedList, List removedList){
		// This compares with the TYPE_BIZ SMS saved for the current month. Names in bizList that
		// are absent from the saved one get flag true and go to removedList with their value.
		// Saved names absent from bizList go to addedList with their saved value. With no saved
		// SMS, or one that does not parse, both lists stay empty.
		Calendar current = Calendar.getInstance();
		int y = current.get(Calendar.YEAR);
		int m = current.get(Calendar.MONTH);
		
		NoticeInfo bean2 = dataStore.getMonthNotice(y, m, TYPE_BIZ, imsi);
		if (bean2 != null){
			JSONObject json2 = lnApi.parseValueAddedServices(bean2.getContent());
			if (json2!=null){
				Map bizMap = new HashMap();							
				JSONArray array = json2.optJSONArray("bizs");
				if (array!=null && array.length()>0){
					for (int j=0; j<array.length(); j++){
						try {
							JSONObject son = array.getJSONObject(j);										
							bizMap.put(son.optString("name"), son.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				Map lastBizMap  = new HashMap();
				
				if (bizList!=null && bizList.size()>0){
					for (Iterator iter = bizList.iterator(); iter.hasNext();){
						ResultHolder bizItem = (ResultHolder) iter.next();
						String name = bizItem.getName();
						if (name!=null){
							lastBizMap.put(name, ""+bizItem.getValue());
							if (bizMap.get(name)==null){
								bizItem.setFlag(Boolean.valueOf(true));
								Map tmpMap = new HashMap();
								tmpMap.put(name, lastBizMap.get(name));
								removedList.add(tmpMap);
							}
						}
					}
				}
				
				for (Iterator iter = bizMap.keySet().iterator(); iter.hasNext();) {
					String bizName = (String) iter.next();
					if (lastBizMap.get(bizName)==null){
						Map tmpMap = new HashMap();
						tmpMap.put(bizName, bizMap.get(bizName));
						addedList.add(tmpMap);
					}
				}
			}
		}
	}//end.
	
	/**
	 * 功能描述:套餐信息回复
     * @param data
     * @param date
     */
	private void handleRealTimeBill(JSONObject data, Date date){
		// Forwards the package reply fields baseName, tariffName and tariffInfo with a fixed
		// carrier label. queryBaseInfo passes a stored reply and handleSms a live TYPE_PACKAGE
		// reply.
		if (data!=null){
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onBizUpdated("辽宁移动",data.optString("baseName"), data.optString("tariffName"), 
							data.optString("tariffInfo"), date);
				}
			}
		}
	}//end.
	
	/**
	 * 功能描述:更换资费套餐的回复
     * @param sender
     * @param body
     * @param begin
     * @param device
     */
	private boolean handlePlanChangeReply(String sender, String body, long begin, int device){
		// Looks only at the first plan task and tests the body phrases in a fixed order. A "重复开通"
		// reply returns false, so handleSms falls through to its generic handling; a body matching
		// none of the phrases also returns false and leaves the task waiting.
		boolean isOK = false;
		if (planTasks != null && planTasks.size()>0){
			Iterator iterator = planTasks.iterator();
			
			if (iterator.hasNext()){
				RecordInfo task = (RecordInfo) iterator.next();
				
				if (body.indexOf("重复开通")!=-1){
					return false;
				}
				
				// Confirmation prompt: the check is cleared and its query task removed, then "是"
				// goes back to the same sender with a new five-minute ChangeFeePackTimeoutSimple.
				// The task stays in planTasks so the final result reply is still matched.
				if (body.indexOf("您即将转为")!=-1 || body.indexOf("确认订购")!=-1){
					
					this.checkStartTimes.delete(TYPE_PLAN_CHANGE);
					removeTask(begin, device);			
					sendSmsWithTask(sender, "是", TYPE_PLAN_CHANGE, null, 
							new ChangeFeePackTimeoutSimple(this, TYPE_PLAN_CHANGE,
									task) , 300000L);
					
					return true;
				}
				
				// Each final outcome removes the task, its planTimes entry and the check, then
				// stores a status: 0 on success, 4 when a change is already pending, 3 when
				// refused or the system is busy. Listeners see success true for 0 and 4, false for
				// 3.
				if (body.indexOf("已经成功转为")!=-1){
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_PLAN_CHANGE);
					planTimes.remove(task.getTitle());
					if (task.getRecordId()>0){
						dataStore.updatePackageChangeStatus(task.getRecordId(), 0);	
					}				
			
					if (resultListeners != null && resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsSent("办理结果", body, true);
						}
					}
					removeTask(begin, device);
					return true;
				}
							
				if (body.indexOf("您要办理的新资费")!=-1 
						|| body.indexOf("受理过且尚未生效")!=-1 ||
						body.indexOf("不能再次受理")!=-1 ){
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_PLAN_CHANGE);
					planTimes.remove(task.getTitle());
					if (task.getRecordId()>0){
						dataStore.updatePackageChangeStatus(task.getRecordId(), 4);
					}
					
					if (resultListeners != null && resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsSent("办理结果", body, true);
						}
					}		
					
					removeTask(begin, device);
					return true;
					
				}
				
				if(body.indexOf("由于您要转移的目标计划不在可转计划列表中的原因")!=-1 
						||body.indexOf("通过电子渠道办理套餐转换业务每月仅限一次")!=-1 ){
					
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_PLAN_CHANGE);
					planTimes.remove(task.getTitle());
					if (task.getRecordId()>0){
						dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
					}
					
					if (resultListeners != null && resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsSent("办理结果", body, false);
						}
					}		
					
					removeTask(begin, device);
					return true;
				}
				
				if (body.indexOf("对不起，系统忙，")!=-1){
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_PLAN_CHANGE);
					planTimes.remove(task.getTitle());
					if (task.getRecordId()>0){
						dataStore.updatePackageChangeStatus(task.getRecordId(), 3);
					}
					
					if (resultListeners != null && resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsSent("办理结果", body, false);
						}
					}
					
					removeTask(begin, device);
					return true;
					
				}					
			}
		}
		return isOK;
	}//end.
	
	/**
	 * 功能描述:即时话费回复
     * @param data
     * @param date
     */
	private void handleDataUsage(JSONObject data, Date date){
		
		// Handles the real-time bill reply: each item keeps its value as raw text, and use and
		// balance are read with optDouble, so a missing one arrives as NaN.
		if (data!=null){
			if (resultListeners!=null && resultListeners.size()>0){
				List detailList = new ArrayList();
				JSONArray usageArr = data.optJSONArray("items");
				
			
				if (usageArr!=null && usageArr.length()>0){
					for (int i=0; i<usageArr.length() ;i++){
						try {
							JSONObject item = usageArr.getJSONObject(i);
							
							ResultHolder usageItem = new ResultHolder();
							
							usageItem.setName(item.optString("name"));
							usageItem.setValue((Object) item.optString("value"));
							detailList.add(usageItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onNetUsageUpdated(data.optDouble("use"), data.optDouble("balance"),
							detailList, date);
				}
			}
		}
	}//end.
	
	/**
	 * 功能描述:短信内容是否包含逗号分隔的任一关键字
     * @param body
     * @param words
     * @return
     */
	private boolean containsAnyKeyword(String body, String words){
		// Splits on commas after turning full-width commas into ASCII ones, so "成功,开通" and "成功，开通"
		// both check the two words. Empty pieces are skipped and a null word list returns false;
		// body must not be null.
		boolean isOK = false;
		if (words!=null){
			
			words = words.replace("，", ",");
			String[] keywords = words.split(",");							
			
			for (int j=0; j<keywords.length; j++){
				String keyword = keywords[j];
				if (keyword.length()>0 && body.indexOf(keyword)!=-1){
					isOK = true;
					break;
				}
			}
		}
		return isOK;
	}//end.
	
	/**
	 * 解析办理(业务开通短信)
     * @param sender
     * @param body
     * @param device
	 */
	private synchronized boolean handleBizReply(String sender, String body, int device){
		// Synchronized like subscribeBiz, since both read and change bizTasks. The tests run in
		// order and the order matters: "已开通" is part of "您已开通", so the already-open case must come
		// before the success case or an already-open service would be reported as a fresh success.
		boolean isOK = false;
		if (bizTasks!=null && bizTasks.size()>0){
			Iterator iterator = bizTasks.iterator();
			
			if (iterator.hasNext()){
				ContactInfo bizBean = (ContactInfo) iterator.next();
				
				if (body.indexOf("您已开通")!=-1 && body.indexOf("无需再次申请")!=-1){
					iterator.remove();
					completeBizTask(bizBean, "办理结果", body, 1, false, device);
					
					isOK = true;
				}else if (body.indexOf("您将订购")!=-1 || body.indexOf("您将申请")!=-1 ||
						body.indexOf("您正申请")!=-1){
					String cmd = null;
					// Chooses the answer the prompt asks for, checking 0, then 1, then "是". It
					// goes out through SmsManager directly, so no new check or timeout is created
					// and the task stays for the result that follows; a prompt with none of these
					// ends the order as failed with flag 3.
					if (body.indexOf("回复0")!=-1 || body.indexOf("回复“0”")!=-1){
						cmd = "0";
					}else {// 回复1
						if (body.indexOf("回复1")!=-1 || body.indexOf("回复“1”")!=-1){
							cmd = "1";
						}else {//回复是
							if (body.indexOf("回复是")!=-1 || body.indexOf("回复“是”")!=-1){
								cmd = "是";
							}
						}
					}
					if (cmd!=null){
						SmsManager smsManager = SmsManager.getDefault();			
						smsManager.sendTextMessage(sender, null, cmd, null, null);
					}else {
						iterator.remove();
						completeBizTask(bizBean, "办理结果", body, 3, false, device);
					}
					Log.d("CheckSmsLnImpl", "业务办理确认回复： send cmd="+cmd+",sender="+sender);
					isOK  = true;
				}else if (body.indexOf("您申请开通的")!=-1){
					iterator.remove();
					
					completeBizTask(bizBean, "办理结果", body, 0, true, device);
					isOK = true;
				}else if ((body.indexOf("已成功订购")!=-1 || body.indexOf("成功变更")!=-1) 
						|| body.indexOf("您已成功办理")!=-1 
						|| body.indexOf("成功开通")!=-1
						|| body.indexOf("已开通")!=-1){
					iterator.remove();
					
					completeBizTask(bizBean, "办理结果", body, 0, true, device);
					// A successful order whose title contains "加油包" also starts TopUpThread.
					if (bizBean.getTitle()!=null && bizBean.getTitle().indexOf("加油包")!=-1){
						TopUpThread thread = new TopUpThread(this);
						thread.start();
					}
					
					isOK = true;
				}else {
					if (body.indexOf("办理失败")!=-1 || body.indexOf("不能同时订购")!=-1 
							|| body.indexOf("暂时不能申请该业务")!=-1 || body.indexOf("无法办理")!=-1){
						iterator.remove();
						
						completeBizTask(bizBean, "办理结果", body, 3, false, device);
						isOK = true;
					}else {
						// Last tests: a busy reply fails the order; otherwise the task's region
						// holds comma-separated success phrases (getFlowSuggestions fills it for
						// its built-in items) and a match ends the order as a success. Returning
						// taskOp makes handleSms treat an unmatched body as not handled.
						boolean taskOp = false;
						if (body.indexOf("对不起，系统忙，")!=-1){
							iterator.remove();
							completeBizTask(bizBean, "办理结果", body, 3, false, device);
							taskOp = true;
						}else {
							taskOp = containsAnyKeyword(body, bizBean.getRegion());
							if (taskOp){
								iterator.remove();
								completeBizTask(bizBean, "办理结果", body, 0, true, device);
							}
						}
						return taskOp;										
					}
				}			
			}
		}
		
		return isOK;
	}//end.
	
	/**
	 * 功能描述:积分兑换的回复
     * @param sender
     * @param body
     * @param begin
     * @param device
     */
	private boolean handleExchangeReply(String sender, String body, long begin, int device){
		// Works on the first exchange task only. Failure phrases and "我们已受理" both store status 1
		// but report success false and true respectively, while the success phrases store 0. The
		// confirmation prompt keeps the task, clears the current check and answers "是" with a
		// five-minute ExchangePointsTimeout.
		boolean isOK  = false;
		
		if (exchangeTasks.size()>0){
			Iterator iterator = exchangeTasks.iterator();
			
			if (iterator.hasNext()){
				PagedItem task = (PagedItem) iterator.next();

				if (body.indexOf("兑换不成功")!=-1 
						|| body.indexOf("兑换编码对应的礼品已经下线")!=-1
						|| (body.indexOf("所需的基础功能")!=-1 && body.indexOf("导致您无法兑换")!=-1) 
						|| (body.indexOf("您兑换的")!=-1 && body.indexOf("月末不接受兑换")!=-1)
						|| (body.indexOf("您本月已兑换")!=-1 && body.indexOf("下月再进行兑换")!=-1)){
					// Clearing exchangeSenders stops isExchangeSender from routing later messages
					// from that number.
					exchangeTimes.remove(task.getName());
					this.exchangeSenders.remove(task.getSmsNumber());
					if (resultListeners!= null && this.resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsConfirmed("兑换结果", body, false);
						}
					}	
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_EXCHANGE);
					if (task.getRecordId()>0){
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					removeTask(begin, device);
					return true;
				}else if (body.indexOf("回复任意内容确认兑换")!=-1){
					this.checkStartTimes.delete(TYPE_EXCHANGE);
					
					removeTask(begin, device);	
					
					sendSmsWithTask(sender, "是", TYPE_EXCHANGE, null, 
							new ExchangePointsTimeout(this, TYPE_EXCHANGE, task), 300000L);
					
					return true;
				}else if (body.indexOf("我们已受理")!=-1){
					exchangeTimes.remove(task.getName());
					this.exchangeSenders.remove(task.getSmsNumber());
					
					if (resultListeners!= null && this.resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsConfirmed("兑换结果", body, true);
						}
					}	
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_EXCHANGE);
					if (task.getRecordId()>0){
						dataStore.updateExchangeStatus(task.getRecordId(), 1);
					}
					removeTask(begin, device);
					return true;
				}else if (body.indexOf("受理成功")!=-1 || 
						body.indexOf("您已成功通过短信兑换")!=-1 ||
						body.indexOf("兑换成功")!=-1){
					exchangeTimes.remove(task.getName());
					this.exchangeSenders.remove(task.getSmsNumber());
					
					iterator.remove();
					
					this.checkStartTimes.delete(TYPE_EXCHANGE);
					if (task.getRecordId()>0){
						dataStore.updateExchangeStatus(task.getRecordId(), 0);
					}
					
					if (resultListeners!= null && this.resultListeners.size()>0){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onSmsConfirmed("兑换结果", body, true);
						}
					}	
					
					removeTask(begin, device);
					return true;
				}
				
			}
		}
		return isOK;
	}//end.
	
	/**
	 * 功能描述:本月消费回复
     * @param data
     * @param date
     */
	private void handleMonthTotal(JSONObject data, Date date){
		// Builds a two-level list: each top item may carry its own "items" array, which becomes
		// that item's children. Children are read with optJSONObject, so a non-object entry is
		// skipped, while a bad top-level entry throws from getJSONObject and only that entry is
		// lost.
		if (data!=null){
			if (resultListeners!= null && this.resultListeners.size()>0){
				List list = new ArrayList();
				
				JSONArray itemArr = data.optJSONArray("items");
				
				if (itemArr!=null && itemArr.length()>0){
					for (int j=0; j<itemArr.length(); j++){
						try {
							JSONObject json2 = itemArr.getJSONObject(j);
							ResultHolder bean = new ResultHolder();
							bean.setName(json2.optString("name"));
							bean.setValue((Object) json2.optString("value"));
							list.add(bean);
							
							JSONArray sonArr = json2.optJSONArray("items");
							if (sonArr!=null && sonArr.length()>0){
								List sonList = new ArrayList();
								for (int k=0; k<sonArr.length(); k++){
									JSONObject son = sonArr.optJSONObject(k);
									if (son!=null){
										ResultHolder sonBean = new ResultHolder();
										sonBean.setName(son.optString("name"));
										sonBean.setValue((Object) son.optString("value"));
										sonList.add(sonBean);
									}
									
								}
								bean.setItems(sonList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onAccountUpdated(data.optDouble("total"), list, date);
				}	
			}
		}
	}//end
	
	/**
	 * 功能描述:退订业务的回复
     * @param sender    发短信的号码
     * @param body      回复的短信
     * @param begin     查询开始时间
     * @param device    接收手机的序列号，multi-sim
     */
	private boolean cancelReply(String sender, String body, 
			long begin, int device){
		boolean isOK = false;
		
		// Accepts only senders starting with 10086 or 10658. It walks every cancel task and
		// matches on the body alone; unsubscribeBiz admits one task at a time. Success stores
		// status 0, both refusal forms status 3, and each outcome clears the check and the
		// confirmTimes entry.
		if (cancelTasks.size()>0 && body !=null && (sender.startsWith("10086") || sender.startsWith("10658"))){
			Iterator iterator = cancelTasks.iterator();
			
			while(iterator.hasNext()){
				ContactInfo task = ((ContactInfo) iterator.next());
				if (body.indexOf("已取消")!=-1 	|| body.indexOf("已成功取消")!=-1){
					iterator.remove();
															
					checkStartTimes.delete(TYPE_CANCEL);
					confirmTimes.remove(task.getTitle());
					
					if (task.getRank()>0){
						dataStore.updateBusinessStatus(task.getRank(), 0);
					}
					
					if (resultListeners != null && resultListeners.size()>0 ){
						for (ResultListener listener: (List<ResultListener>) resultListeners){
							listener.onCancelResult(task, "退订结果", body, true);
						}
					}
					
					removeTask(begin, device);
										
					isOK = true;
				}else {
					// The first refusal form needs both phrases in one body; "不可退订" alone is
					// enough for the second.
					if (body.indexOf("无需取消")!=-1 && body.indexOf("取消失败")!=-1){
						iterator.remove();
						
						checkStartTimes.delete(TYPE_CANCEL);
						confirmTimes.remove(task.getTitle());
						
						if (task.getRank()>0){
							dataStore.updateBusinessStatus(task.getRank(), 3);
						}
						
						if (resultListeners != null && resultListeners.size()>0 ){
							for (ResultListener listener: (List<ResultListener>) resultListeners){
								listener.onCancelResult(task, "退订失败", body, false);
							}
					    }
						
						removeTask(begin, device);	
						isOK = true;					
					}else if (body.indexOf("不可退订")!=-1){
						iterator.remove();
						
						checkStartTimes.delete(TYPE_CANCEL);
						confirmTimes.remove(task.getTitle());
						
						if (task.getRank()>0){
							dataStore.updateBusinessStatus(task.getRank(), 3);
						}
						
						if (resultListeners != null && resultListeners.size()>0 ){
							for (ResultListener listener: (List<ResultListener>) resultListeners){
								listener.onCancelResult(task, "退订失败", body, false);
							}
					    }
						
						removeTask(begin, device);	
						isOK = true;
					}
				}
					
			}
	
		}
		
		return isOK;
	}//end.
	
	/**
	 * 功能描述:网络流量优化，执行下一步优化任务，直到完成
     * @param type
     */
	void runOptimizeStep(int type){
		// startOptimize starts a run by passing -1, which deletes nothing and just issues the first
		// step. When pendingSteps is empty, observers get onComplete. The optimize thread then
		// starts only if apiClient is set; otherwise observers get onFailure. optimizing is
		// cleared either way, so later replies no longer drive steps.
		if (optimizing){
			if (type!=-1){
				pendingSteps.delete(type);
			}
	
			if (pendingSteps.size()>0){
	
				// pendingSteps is a SparseIntArray, and its keys stay in ascending order. So
				// keyAt(0) always picks the lowest pending type: TYPE_PACKAGE (0), then
				// TYPE_MONTH_BILL (2), then TYPE_MONTH_USAGE (4), then TYPE_BIZ (5). The order of
				// stepTypes does not set the sequence. This method only sends the step's query.
				// The next step starts when processSms parses that reply, or queryBaseInfo replays
				// a stored one, and calls back here with its type.
				int key = pendingSteps.keyAt(0);
				// Each query gets a 20000 ms freshness limit and a 300000 ms timeout, so only a
				// stored reply younger than 20 s is reused, and 20000 is below the one-minute mark
				// at which the query methods try isRecentlyChecked.
				switch (key) {
				case TYPE_PACKAGE:
					queryBaseInfo(20000L, 300000L);
					if (syncListeners!=null && syncListeners.size()>0){
						for (SyncListener listener: (List<SyncListener>) syncListeners){
							listener.onMessage("检查基础信息");
						}
					}
					break;
				case TYPE_MONTH_USAGE:
					queryFreeUsage(20000L, 300000L);
					if (syncListeners!=null && syncListeners.size()>0){
						for (SyncListener listener: (List<SyncListener>) syncListeners){
							listener.onMessage("检查套餐余量");
						}
					}
					break;

				case TYPE_MONTH_BILL:
					queryBill(20000L, 300000L);
					if (syncListeners!=null && syncListeners.size()>0){
						for (SyncListener listener: (List<SyncListener>) syncListeners){
							listener.onMessage("检查本月消费");
						}
					}
					break;

				case TYPE_BIZ:
					queryBizList(20000L, 300000L);
					if (syncListeners!=null && syncListeners.size()>0){
						for (SyncListener listener: (List<SyncListener>) syncListeners){
							listener.onMessage("检查在用业务");
						}
					}
					break;

				default:
					break;
				}
			}else {
				if (syncListeners!=null && syncListeners.size()>0){
					for (SyncListener listener: (List<SyncListener>) syncListeners){
						listener.onComplete();
					}
				}
				
				if (this.apiClient!=null){
					if (syncListeners!=null && syncListeners.size()>0){
						for (SyncListener listener: (List<SyncListener>) syncListeners){
							listener.onMessage("正在优化..");
						}
					}
					OptimizeThread11 thread = new OptimizeThread11(this);
					thread.start();
				}else{
					if (syncListeners!=null && syncListeners.size()>0){
						for (SyncListener listener: (List<SyncListener>) syncListeners){
							listener.onFailure(1, "系统错误，无法优化!");
						}
					}
				}
				
				optimizing = false;
			}
		}		
	}//end.
	
	/**
	 * 功能描述:历史月账单回复
     * @param data
     * @param date
     */
	private void handleYearMonthBill(JSONObject data, Date date){
		// Reports one history month: the total comes first, then each item with its value as text.
		// A non-empty errmsg from the parser replaces the result with onBalanceUpdated(3, errmsg);
		// year_int and month_int come from the parser output.
		if (data!=null){
			if (resultListeners!=null && resultListeners.size()>0){
				List detailList  = new ArrayList();
				ResultHolder firstItem = new ResultHolder();
				firstItem.setName("月总消费");
				firstItem.setValue(data.optDouble("total"));
				detailList.add(firstItem);
				JSONArray itemArr = data.optJSONArray("items");
				if (itemArr!=null && itemArr.length()>0){
					for (int i=0; i<itemArr.length(); i++){
						try {
							JSONObject bizBill = itemArr.getJSONObject(i);
							ResultHolder billItem = new ResultHolder();
							billItem.setName(bizBill.optString("name"));
							billItem.setValue((Object) bizBill.optString("value"));
							detailList.add(billItem);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					String errMsg = data.optString("errmsg");
					if (errMsg!=null && errMsg.length()!=0){
						listener.onBalanceUpdated(3, data.optString("errmsg"));
					}else {
						listener.onCallDetailsUpdated(data.optInt("year_int"), data.optInt("month_int"), detailList, date);	
					}
				}
			}
		}
	}//end.
	
	/**
	 * 功能描述:套餐余量明细
     * @param data
     * @param date
     */
	private void handleMonthUsageDetail(JSONObject data, Date date){
		if (data!=null){
			if (resultListeners!=null && resultListeners.size()>0){
				// 数据流量
				Map valueMap = new HashMap();
				// Up to four StatisticsItem groups are built, keyed "net", "wlan", "call" and
				// "sms", each only when its figures are positive; a missing netUse or netLave
				// reads as NaN, which fails the test. The data group has used and remaining but no
				// total of its own, while its sub-items carry total and the attr tag that
				// parseDataUsage uses to pick out night and td quotas.
				double mainQuota = data.optDouble("netUse");
				double mainLeft = data.optDouble("netLave");
				
				if (mainQuota>0 || mainLeft >0){
					StatisticsItem mainBean = new StatisticsItem();
					mainBean.setName("数据流量");
					mainBean.setUsed(mainQuota);
					mainBean.setRemaining(mainLeft);
					
					JSONArray array = data.optJSONArray("netList");
					if (array!=null && array.length()>0){
						List subItems = new ArrayList();
						
						for (int j=0; j<array.length();  j++){
							try {
								StatisticsItem subBean = new StatisticsItem();
								subBean.setName( array.getJSONObject(j).optString("name"));
								subBean.setTotal( array.getJSONObject(j).optDouble("netTotal"));
								subBean.setUsed( array.getJSONObject(j).optDouble("netUse"));
								subBean.setRemaining( array.getJSONObject(j).optDouble("netLave"));
								subBean.setAttribute( (Object) array.getJSONObject(j).optString("attr"));
								subItems.add(subBean);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}	
						mainBean.setItems(subItems);
					}
					valueMap.put("net", mainBean);
				}
				
				// Wlan
				int wlanCount = data.optInt("wlanTotal");
				// WLAN figures are read as ints and tagged with unit "M"; the call and sms groups
				// set no unit.
				if (wlanCount>0){
					StatisticsItem wlanItem = new StatisticsItem();
					wlanItem.setName(data.optString("wlanName"));
					wlanItem.setTotal(wlanCount);
					wlanItem.setUsed(data.optInt("wlanUse"));
					wlanItem.setRemaining(data.optInt("wlanLave"));
					wlanItem.setUnit("M");
					
					JSONArray array2 = data.optJSONArray("wlanList");
					if (array2!=null && array2.length()>0){
						List subItems = new ArrayList();
						for (int j=0; j<array2.length(); j++){
							try {
								StatisticsItem subBean = new StatisticsItem();
								subBean.setName(array2.getJSONObject(j).optString("wlanName"));
								subBean.setTotal(array2.getJSONObject(j).optInt("wlanTotal"));
								subBean.setUsed(array2.getJSONObject(j).optInt("wlanUse"));
								subBean.setRemaining(array2.getJSONObject(j).optInt("wlanLave"));
								subBean.setUnit("M");
								subItems.add(subBean);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						wlanItem.setItems(subItems);
					}
					
					valueMap.put("wlan", wlanItem);
				}
				
				// 通话时长
				
				int totalCalls = data.optInt("callTotal");
				if (totalCalls>0){
					StatisticsItem callItem = new StatisticsItem();
					callItem.setName("总通话时长");
					callItem.setTotal(totalCalls);
					callItem.setUsed(data.optInt("callUse"));
					callItem.setRemaining(data.optInt("callLave"));
					JSONArray array2 = data.optJSONArray("callList");
					if (array2!=null && array2.length()>0){
						List subItems = new ArrayList();
						for (int j=0; j<array2.length(); j++){
							try {
								StatisticsItem subBean = new StatisticsItem();
								subBean.setName(array2.getJSONObject(j).optString("name"));
								subBean.setTotal(array2.getJSONObject(j).optInt("callTotal"));
								subBean.setUsed(array2.getJSONObject(j).optInt("callUse"));
								subBean.setRemaining(array2.getJSONObject(j).optInt("callLave"));
								subItems.add(subBean);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						callItem.setItems(subItems);
					}
					valueMap.put("call", callItem);
					
				}	
				
				// 短信
				int totalSms = data.optInt("smsTotal");
				if (totalSms>0){
					StatisticsItem smsItem = new StatisticsItem();
					smsItem.setName("免费短信条数");
					smsItem.setTotal(totalSms);
					smsItem.setUsed(data.optInt("smsUse"));

					smsItem.setRemaining(data.optInt("smsLave"));
					
					JSONArray array2 = data.optJSONArray("smsList");
					if (array2!=null && array2.length()>0){
						List subItems = new ArrayList();
						for (int j=0; j<array2.length(); j++){
							try {
								StatisticsItem subBean = new StatisticsItem();
								subBean.setName(array2.getJSONObject(j).optString("name"));
								subBean.setTotal(array2.getJSONObject(j).optInt("smsTotal"));
								subBean.setUsed(array2.getJSONObject(j).optInt("smsUse"));
								subBean.setRemaining(array2.getJSONObject(j).optInt("smsLave"));
								
								subItems.add(subBean);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						smsItem.setItems(subItems);
					}
					valueMap.put("sms", smsItem);
				}
				
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onIntegralUpdated(valueMap, date);		
				}
			}
		}
	}//end.
	
	/**
	 * 功能描述:积分回复
     * @param data
     * @param date
     */
	private void handleScore(JSONObject data, Date date){
		// Callers pass a parsed non-null object; a missing score reads as 0.
		int score = data.optInt("score");
		
		if (resultListeners!=null && resultListeners.size()>0){
			for (ResultListener listener: (List<ResultListener>) resultListeners){
				listener.onMessageCountUpdated(score);	
			}
		}
	}//end.
	
	/**
	 * 功能描述:今天3小时内有缓存的回复时，直接使用缓存的回复
     * @param flag
     * @param thisYear
     * @param thisMonth
     * @param thisDay
     * @return
     */
	private boolean isRecentlyChecked(int flag, int thisYear, int thisMonth, int thisDay){
		// Replays a stored reply instead of sending a query. The prefix is year, 0-based month and
		// day appended without padding, e.g. year Y, month 2 and day 5 give the digits of Y then
		// "25". A time field that does not parse leaves 0, which fails the window of 3*60*60*1000
		// = 10800000 ms. A hit sleeps 300 ms, replays through notifyCallbacks, and a real-time
		// bill (type 1) is also replayed as type 2 with the same body.
		String value = (String) this.cachedReplies.get(flag);
		if (value!=null){
			StringBuilder sb = new StringBuilder();
			sb.append(thisYear).append(thisMonth).append(thisDay);
			if (value.startsWith(sb.toString())){
				String[] args = value.split("#x");
				long time = 0L;
				try {
					time = Long.parseLong(args[1].trim());
				} catch (Exception e) {
				}
				if (System.currentTimeMillis()-time<=3*60*60*1000L){
					String bizReply = args[2];
					
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(flag, bizReply);
					
					if (flag == 1){
						notifyCallbacks(2, bizReply);
					}
					
					return true;
				}
			}
		}
		return false;
	}//end.
	
	/**
	 * 功能描述:是否为业务办理的回复号码
     * @param number
     * @return
     */
	private boolean isBizSender(String number){
		// Prefix test against the senderTimes keys, so a key "10086" accepts "1008611"; number
		// must not be null.
		boolean isOK = false;
		
		for (Iterator iter = this.senderTimes.keySet().iterator(); iter.hasNext();){
			String sender = (String) iter.next();
			if (number.startsWith(sender)){
				isOK = true;
				break;
			}
		}
		
		return isOK;
		
	}//end.
	
	/**
	 * 功能描述:是否为积分兑换的回复号码
     * @param number
     * @return
     */
	private boolean isExchangeSender(String number){
		// Same prefix test against the numbers recorded by exchangeIntegral.
		boolean isOK = false;
		
		for (Iterator iter = this.exchangeSenders.keySet().iterator(); iter.hasNext();){
			String sender = (String) iter.next();
			if (number.startsWith(sender)){
				isOK = true;
				break;
			}
		}
		
		return isOK;
	}//end.
	
	/**
	 * 功能描述:解析套餐余量短信中的流量
     * @return
     */
	private Map parseDataUsage(String body){
		// Splits the data quota from a usage reply, figures in MB. total is used plus remaining
		// minus the totals of night and td sub-items, which are summed separately. With netUse 50,
		// netLave 150 and one night item of netTotal 100 and netUse 20, total is 100, totalNight
		// 100 and useNight 20. "use" is put only when parsing succeeds; the other keys are 0 when
		// it fails.
		Map usageMap = new HashMap();
		
		double total = 0;
		double totalNight = 0;
		double totalTd = 0;
		double usedNight = 0;
		double usedTd = 0;
		
		JSONObject data = lnApi.parseUsage(body);											
		if (data!=null){
			// 可使用流量
			double used = data.optDouble("netUse");
			total = used + data.optDouble("netLave");
			
			usedNight = 0;
			
			JSONArray array = data.optJSONArray("netList");

			if (array!=null && array.length()>0){
				for (int j=0; j<array.length(); j++){
					JSONObject netItem = array.optJSONObject(j);
					String attr = netItem.optString("attr");
					if (attr!=null && (attr.equals("night") || attr.equals("td"))){
						if (attr.equals("night")){
							usedNight+=netItem.optDouble("netUse");
							totalNight+=netItem.optDouble("netTotal");
						}else if (attr.equals("td")){
							usedTd+=netItem.optDouble("netUse");
							totalTd+=netItem.optDouble("netTotal");
						}
						
						total-=netItem.optDouble("netTotal");
					}
				}
			}
			
			usageMap.put("use", used);
		}
		
		usageMap.put("total", total);
		usageMap.put("totalTd", totalTd);
		usageMap.put("totalNight", totalNight);
		usageMap.put("useTd", usedTd);
		usageMap.put("useNight", usedNight);
		
		return usageMap;
	}//end.
	
	private void initCollections(){
		this.serviceCodes = new SparseArray();
		// The month bill and history bill share one command prefix; the query methods append "#"
		// with the year and month, and handleSms tells the two replies apart by which type has a
		// pending start time. Cancel, exchange, order and plan commands come from task data, not
		// from this table.
		serviceCodes.put(TYPE_PACKAGE, "109001");
		serviceCodes.put(TYPE_MONTH_BILL, "105");
		serviceCodes.put(TYPE_REAL_TIME_BILL, "101");
		serviceCodes.put(TYPE_MONTH_USAGE, "109002");
		serviceCodes.put(TYPE_BIZ, "0000");
		serviceCodes.put(TYPE_CALL_BILL, "105");
		serviceCodes.put(TYPE_POINTS, "108001");
		
		unsubmitTimes = new HashMap();
		confirmTimes = new HashMap();

		exchangeTimes = new HashMap();
		exchangeSenders = new HashMap();
				
		bizTaskTimes = new HashMap();
		senderTimes = new HashMap();
				
		bizTasks = new ArrayList();
		cancelTasks = new ArrayList();
		
		exchangeTasks = new ArrayList();

		pendingQueries = new SparseArray();

		pendingSteps = new SparseIntArray();
		
		planTasks = new ArrayList();
		
		planTimes = new HashMap();
		
		cachedReplies = new SparseArray();	
		
		// Used only for the multi-part biz-list timer; other timeouts run on the base class timer.
		timer5 = new Timer();
	}//end.
	
	@Override
	public int getNumberType(int status, String number, int bizStatus, String ua) {
		// Returns 1 unless a rule below applies. With status > 0, a mismatch with bizStatus gives
		// 2. Otherwise a number starting with "0", which needs at least four characters, gives 2
		// when those four differ from ua, e.g. "02312345678" with ua "0231" stays 1; any other
		// number gives 0 unless it has 7 or 8 characters or is "12580", e.g. "12345" gives 0.
		int code = 1;
		
		if (status>0){
			if (status!=bizStatus){
				code = 2;
			}
		}else {
			if (number.startsWith("0")){
				String sender = number.substring(0, 4);
				if (!sender.equals(ua)){
					code = 2;
				}
			}else {
				if (!(number.length()==8 ||  
						number.length()==7 || 
						number.equals("12580"))){
					code = 0;
					
				}
			}
		}
		
		return code;
	}

	@Override
	public String getProvinceCode() {
		return this.carrierCode;
	}

	@Override
	public String normalizeError(int flag, int errorCode, String message) {		
		// Rewrites only when errorCode is 0 and message is non-null, swapping known carrier
		// phrases for two-line display text for the real-time bill, points and biz-list types;
		// everything else comes back unchanged.
		switch (flag) {		
		case TYPE_REAL_TIME_BILL:
			if (errorCode==0 && message!=null){
				if (message.indexOf("下账期间暂不提供余额查询")!=-1){
					message = "已用话费及余额\n正进行月初出帐";
				}else if (message.indexOf("检查不到您的sim卡,")!=-1){
					message = "检查不到您的sim卡\n无法执行操作!";
				}
			}
			break;
		case TYPE_POINTS:
			if (errorCode==0 && message!=null){
				if (message.indexOf("暂不提供积分查询")!=-1 
						&& message.indexOf("号后再查询")!=-1){
					message = "您的累计积分\n正进行月初出账";
				}else if (message.indexOf("检查不到您的sim卡,")!=-1){
					message = "检查不到您的sim卡\n无法执行操作!";
				}
			}		
			break;
			
		case TYPE_BIZ:
			if (errorCode==0 && message!=null){
				if (message.indexOf("检查不到您的sim卡,")!=-1){
					message = "检查不到您的sim卡\n无法执行操作!";
				}
			}		
			break;
		default:
			break;
		}	
	
		return message;
	}

	@Override
	public List getUnsubscribableBizList(int device) {
		// Starts from the stored business records for this imsi and device keyed by title, a later
		// record replacing an earlier one of the same title, then drops every title that this
		// month's stored in-use list contains. Names are compared as stored, asterisks included,
		// and without a stored list nothing is dropped.
		List clonedBizList = new ArrayList();
		Calendar current = Calendar.getInstance();
		current.add(Calendar.MONTH, -3);
		
		List furtureList = dataStore.getBusinessRecords(this.imsi, device);
			
		Map furtureMap = new HashMap();
		if (furtureList!=null){
			for (Iterator iter = furtureList.iterator();iter.hasNext();){
				ContactInfo item = (ContactInfo) iter.next();
				furtureMap.put(item.getTitle(), item);
			}
		}			
		
		
		Calendar calendar = Calendar.getInstance();
		
		NoticeInfo bean = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
				TYPE_BIZ, this.imsi);
		if (bean != null){
			JSONObject json = lnApi.parseValueAddedServices(bean.getContent());
			if (json != null){
				JSONArray array = json.optJSONArray("bizs");
				if (array!=null){
					for (int i=0; i<array.length(); i++){
						try {
							JSONObject son = (JSONObject) array.getJSONObject(i);
							
							if (furtureMap.get(son.optString("name"))!=null){
								furtureMap.remove(son.optString("name"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		clonedBizList.addAll(furtureMap.values());
		
		return clonedBizList;
	}

	@Override
	public List getPendingChecks(String sender, String body) {
		// The sender test groups as (pending checks and a 10086 or exchange sender) or an order
		// sender; otherwise null is returned. Each entry holds type, checkTime and, for cancel,
		// exchange and plan, the first task's name as param; those three are added only when a
		// task exists. At most one TYPE_BIZ_ORDER entry follows, since that loop stops after its
		// first time.
		List checkList = null;
		if ((checkStartTimes.size()>0 && (sender.startsWith("10086") || 
				isExchangeSender(sender)) || isBizSender(sender))){
			
			checkList = new ArrayList();
			
			// 添加查询队列中的进度
			for (int i=0; i< checkStartTimes.size(); i++){
				Map item  = new HashMap();
				int key = checkStartTimes.keyAt(i);
				
				long timestamp = (Long) checkStartTimes.valueAt(i);
				
				item.put("type", key);
				item.put("checkTime", timestamp);
				
				switch (key) {
				case TYPE_CANCEL:
					if (cancelTasks.size()>0){
						item.put("param", ((ContactInfo) cancelTasks.get(0)).getTitle());
						checkList.add(item);
					}
					break;

				case TYPE_EXCHANGE:
					if (exchangeTasks.size()>0 && isExchangeSender(sender)){
						item.put("param", ((PagedItem)exchangeTasks.get(0)).getName());
						checkList.add(item);
					}
					
					break;

				case TYPE_PLAN_CHANGE:
					if (planTasks.size()>0){
						item.put("param", ((RecordInfo) planTasks.get(0)).getTitle());
						checkList.add(item);
					}
					break;

				default:
					checkList.add(item);
					break;
				}
			}
			
			if (bizTaskTimes.size()>0 && isBizSender(sender)){
				for (Iterator iter=bizTaskTimes.values().iterator(); iter.hasNext();){
					Long time = (Long) iter.next();
					Map item  = new HashMap();
					ContactInfo task = (ContactInfo) bizTasks.get(0);
					item.put("type", TYPE_BIZ_ORDER);
					item.put("checkTime", time);
					item.put("param", task.getTitle());
					
					checkList.add(item);
					break;
				}
				
			}
		}
		
		return checkList;
	}
	
	//#####################################################
	//# 普通方法
	//#####################################################
	
	@Override	
	public void queryMonthBill(int year, int month, long timeout) {
		boolean hasCached = false;		
		Calendar calendar1 = Calendar.getInstance();
		int today = calendar1.get(Calendar.DAY_OF_MONTH);
		calendar1.set(Calendar.DAY_OF_MONTH, 1);
		calendar1.set(Calendar.YEAR, year);
		calendar1.set(Calendar.MONTH, month);
		
		// calendar1 is set to the first day of the month, and the cache key uses today's day with
		// the requested year and month.
		if (!isRecentlyChecked(TYPE_CALL_BILL, calendar1.get(Calendar.YEAR),
				calendar1.get(Calendar.MONTH), today)){
			// A stored reply for the requested month is parsed first; a failed parse returns null
			// and the method falls through to a query.
			NoticeInfo bean = dataStore.getMonthNotice(year, month, TYPE_CALL_BILL, this.imsi);
			if (bean !=null){
				JSONObject data =  lnApi.parseMonthlyBill(bean.getContent(), year, month+1);
				// 查询错误会返回空json
				if (data!=null){
					hasCached = true;
					handleYearMonthBill(data, bean.getReceiveTime());
				}
			}
			
			if (!hasCached){
				boolean canQueryHistory = false;
				
				// Allows only months one to five back: with equal years, requested month index 0
				// and current index 4 give 4 and a query, while the current month (0) or six back
				// get a fixed explanation instead.
				int count = monthsBetween(calendar1, Calendar.getInstance());
				
				if (count>0 && count<6 ){
					canQueryHistory = true;
				}
				
				if (canQueryHistory){
					StringBuilder content = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_BILL));
					// The command is the code, "#", the year and the 1-based month padded to two
					// digits, e.g. month index 2 gives "03". The ApiResponse keeps the 0-based
					// month, and handleSms adds 1 when parsing.
					content.append("#").append(year).append( month+1<10?"0"+(month+1):(month+1));
					
					ApiResponse resp = new ApiResponse();
					resp.setYear(year);		
					resp.setMonth(month);	
					
					sendSms(this.serviceNumber, content.toString(), TYPE_CALL_BILL, resp, timeout);
				}else {
					notifyCallbacks(TYPE_CALL_BILL, "尊敬的客户,短信营业厅暂只提供最近6个月的话费信息查询");
				}
			}
			
		}				
	}//end.
	
	@Override	
	public void queryBaseInfo(long expires, long timeout){
		// expires == 0 accepts a stored reply of any age from this month. When a stored reply
		// serves a running optimization, the step is advanced here, because no SMS reply will
		// arrive to do it.
		boolean hasCached = false;		
		
		Calendar calendar = Calendar.getInstance();
		NoticeInfo bean = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), TYPE_PACKAGE, this.imsi);
		
		if (bean !=null){
			long creationInterval = System.currentTimeMillis()-bean.getReceiveTime().getTime();	
			
			if (creationInterval < expires || expires == 0){
				JSONObject data = lnApi.parseTariff(bean.getContent());
				if (data!=null){
					hasCached = true;
					handleRealTimeBill(data, bean.getReceiveTime());
					if (optimizing && pendingSteps.indexOfKey(TYPE_PACKAGE) >= 0){
						runOptimizeStep(TYPE_PACKAGE);
					}
				}
			}
		}
		
		if (!hasCached){
			sendSms(this.serviceNumber, (String) serviceCodes.get(TYPE_PACKAGE), TYPE_PACKAGE, null, timeout);
		}		
	}//end.
	
	@Override
	public synchronized void subscribeBiz(ContactInfo task, String level, long timeout) {
		// Admits one order at a time; a second call only tells listeners which order is running.
		// The start time goes into bizTaskTimes and pendingMap under the same value and the sender
		// prefixes into senderTimes, and the record is inserted before sending, so a fast reply
		// already finds the key, accepted senders and rank that completeBizTask needs.
		Log.e("CheckSmsLnImpl", task.getTitle()+","+task.getUrl()+","+task.getDescription()+","+task.getLevel()); 
		
		if (bizTasks.size()==0){
			bizTasks.add(task);
			StringBuffer sb = new StringBuffer(task.getUrl());
			sb.append("_").append(task.getDescription()).append("_").append(task.getTitle());
			
			long now = System.currentTimeMillis();
			String key = sb.toString();
			bizTaskTimes.put(sb.toString(), now);
			
			senderTimes.put(task.getDescription(), now);
			if (task.getWebsite()!=null && task.getWebsite().length() >0){
				senderTimes.put(task.getWebsite(), now);
			}
			
			StringBuilder msg = new StringBuilder();
			
			boolean useVerbose = false;
			// The longer timeout text with the phone number is used only for status 1 with a
			// non-empty phone.
			if (task.getStatus()==1 && task.getPhone()!=null && task.getPhone().length()>0){
				useVerbose = true;
			}
			
			if (useVerbose){
				msg.append("尊敬的").append(task.getPhone()).append("客户，您好！您申请开通")
				.append(task.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");

			}else {
				msg.append("尊敬的客户，您好！您申请开通").append(task.getTitle())
				.append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");

			}
			
			HandleTimeoutTask timeoutTask = new HandleTimeoutTask(this, key, task, msg);
			this.pendingMap.put(now, timeoutTask);
			this.timer.schedule(timeoutTask, timeout);
			
			task.setRank( dataStore.insertBusinessRecord(this.deviceId, this.imsi, task.getTitle(), 
						task.getLevel(), task.getPriority(), -1, task.getTotal(),task.getWeight() ) );
			
			// Status 0 sends the task's url text straight to the service number as the order
			// command and tells listeners it was submitted; any other status hands the order to
			// LnRequestThread with the given level.
			if (task.getStatus()==0){
				SmsManager smsManager = SmsManager.getDefault();			
				smsManager.sendTextMessage(this.serviceNumber, null, task.getUrl(), null, null);

				if (this.resultListeners!=null && resultListeners.size()>0){
					for (ResultListener listener: (List<ResultListener>) resultListeners){
						listener.onOrderResult(task, "温馨提示", "尊敬的客户！系统已为您提交开通"+task.getTitle()+"的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
					}
				}
			}else {			
				LnRequestThread thread = new LnRequestThread(this, level, task);
				thread.start();
			}
			
		}else { 
			ContactInfo preBizRecord = (ContactInfo) bizTasks.get(0);
			if (resultListeners!=null && resultListeners.size()>0){
	     		for (ResultListener listener: (List<ResultListener>) resultListeners){
	     			listener.onOrderResult(task,  "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "+
    			 preBizRecord.getTitle()+"，请您关闭“温馨提示”框等候！", false);
	     		}
			}
		}
		
		
	}//end.
	
	@Override	
	public void unsubscribeBiz(String serviceName, Integer code, long timeout){
		// Cancelling takes two rounds: this sends the in-use list query, and when that reply
		// arrives handleBizInfo finds the service by name and answers with its index. A call while
		// a cancel is pending only reports the running one; code must not be null.
		if (this.cancelTasks.size()==0){	
			unsubmitTimes.put(serviceName, System.currentTimeMillis());
			
			ContactInfo task  = new ContactInfo();
			task.setTitle(serviceName);
			task.setPriority(2);
			task.setLevel(code.intValue());			

			this.cancelTasks.add(task);
			
			for (ResultListener listener: (List<ResultListener>) resultListeners){
				listener.onCancelResult(task, "温馨提示", "即将为您办理退订业务，本次退订的是"+serviceName
						+"，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
			}
			sendSmsWithTask(this.serviceNumber, (String) serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null, new CancelBizItemTimeout(this,
					TYPE_BIZ, serviceName, task), timeout);
		}else {
			ContactInfo task = (ContactInfo) this.cancelTasks.get(0);
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onCancelResult(task, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+task.getTitle()+"，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}		
	}//end.
	
	@Override
	public void changePackage(String title, Integer code, String planNumber, String key){
		// One plan change at a time. The record is inserted with status -1 and its id kept on the
		// task; key is the SMS text sent to planNumber with a five-minute ChangeFeePackTimeout,
		// and planTimes starts the eleven-minute expiry used by checkPendingPackageChange.
		if (planTasks.size()==0){
			RecordInfo item = new RecordInfo();
			item.setPackageId(code.intValue());
			item.setTitle(title);
			item.setSmsBody(key);
			item.setSmsNumber(planNumber);
			
			planTasks.add(item);
			
			planTimes.put(title, System.currentTimeMillis());

			item.setRecordId( dataStore.insertPackageChangeRecord(deviceId, imsi, title, code.intValue(), -1));
			
			sendSmsWithTask(planNumber, key, TYPE_PLAN_CHANGE, null,
					new ChangeFeePackTimeout(this, TYPE_PLAN_CHANGE, title, item), 300000L);
			
			if (resultListeners!= null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onSmsSent( "温馨提示", "即将为您更换资费套餐，您本次办理的是"
							+title+"，请您关闭“温馨提示”框等候！" ,false);					
				}
			}
		}else {
			if (resultListeners!=null && resultListeners.size()>0){
				RecordInfo bean = (RecordInfo) planTasks.get(0);
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是："+bean.getTitle()+"，请您关闭“温馨提示”框等候！",false );					
				}
			}
		}
	}//end.
	
	
	@Override
	public void exchangeIntegral(String name, Integer gradeIncrease,
			String memo, String method, long timeout){
		
		// One exchange at a time. memo is the number the method text is sent to; it is also
		// recorded in exchangeSenders, so replies from numbers starting with it reach
		// handleExchangeReply. The record is inserted with status -1 before sending.
		if (exchangeTasks.size()==0){
			PagedItem item = new PagedItem();
			item.setScore(gradeIncrease.intValue());
			item.setName(name);
			item.setSmsBody(method);
			item.setSmsNumber(memo);
			
			this.exchangeTasks.add(item);
			
			exchangeTimes.put(name, System.currentTimeMillis());
			this.exchangeSenders.put(memo, System.currentTimeMillis());
			
			item.setRecordId(dataStore.insertExchangeRecord(this.deviceId, this.imsi, name, gradeIncrease.intValue(), -1));
			
			sendSmsWithTask(memo, method, TYPE_EXCHANGE, null, new ExchangeGiftTimeout2(this,
					TYPE_EXCHANGE, name, memo, item), timeout);
			
			if (resultListeners!=null && resultListeners.size()>0){
			
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是"
								+name+"，请您关闭“温馨提示”框等候！",false);					
				}
			}
		}else {
			if (resultListeners!=null && resultListeners.size()>0){
				PagedItem bean = (PagedItem) exchangeTasks.get(0);
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onSmsConfirmed( "温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："
							+bean.getName()+"，请您关闭“温馨提示”框等候！" ,false);					
				}
			}
		}
	}//end.
	
	@Override
	public boolean isBizActive(String sender){
		// Treats the argument as a service name: both sides are trimmed with asterisks removed,
		// and the result is true when any name in this month's stored in-use list matches.
		boolean isOK = false;
		
		if (sender!=null){
			sender = sender.trim().replace("*", "");
			Calendar calendar = Calendar.getInstance();
			
			NoticeInfo bean = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), TYPE_BIZ,
					this.imsi);
			if (bean!=null){
				JSONObject json = lnApi.parseValueAddedServices(bean.getContent());
				if (json!=null){
					JSONArray array = json.optJSONArray("bizs");
					if (array!=null){
						for (int i=0; i<array.length(); i++){									
							try {
								JSONObject json2 = array.getJSONObject(i);
								
								String name = json2.optString("name");
								name = name.trim().replace("*", "");
								
								if (sender.equals(name)){
									isOK = true;
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}																			
						}
					}
				}
			}
		}
		
		return isOK;
	}//end.
	
	@Override
	public boolean handleSms(String sender, String body, int device) {
		boolean isOK = false;
		
		NoticeInfo appBean = new NoticeInfo();
		appBean.setContent(body);
		appBean.setReceiveTime(new Date());
		
		// Only messages from the service prefix or an exchange sender while a check is pending, or
		// from an order sender, are parsed; anything else goes to the fallback at the end.
		if ((checkStartTimes.size()>0 && (sender.startsWith("10086") || 
				isExchangeSender(sender)) || isBizSender(sender))){
			Log.e(MainActivity.TAG, "smsNumber="+sender+",smsBody="+body);
			
			Calendar currentDate = Calendar.getInstance();
			int thisYear = currentDate.get(Calendar.YEAR);
			int thisMonth = currentDate.get(Calendar.MONTH);
			int thisDay = currentDate.get(Calendar.DAY_OF_MONTH);
			// The month bill and history bill replies share their wording, so the history query is
			// tried first and the current-month query only when the history branch did not handle
			// the body.
			if (	(((Long) checkStartTimes.get(TYPE_MONTH_BILL, 
							-1L))!=-1  || ((Long) checkStartTimes.get(TYPE_CALL_BILL, -1L))!=-1) && 
						((body.indexOf("话费总额为") !=-1) ||
								body.indexOf("没有您的帐单信息")!=-1)){
				if (((Long) checkStartTimes.get(TYPE_CALL_BILL, -1L))!=-1){
					long begin = (Long) checkStartTimes.get(TYPE_CALL_BILL, -1L);
					
					removeTask(begin, device);
					
					try {
						// The ApiResponse stored in pendingPayloads for this type supplies the
						// year and 0-based month; without it the check is just cleared.
						ApiResponse resp = (ApiResponse) this.pendingPayloads.get(TYPE_CALL_BILL);
						if (resp!=null){
							JSONObject data = (JSONObject) lnApi.parseMonthlyBill(body, resp.getYear(), resp.getMonth()+1);
							if (data!=null){										
								dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, resp.getYear(), 
										resp.getMonth(), 0, TYPE_CALL_BILL, 
										body);	
								handleYearMonthBill(data, new Date());
								isOK = true;
								
								checkStartTimes.delete(TYPE_CALL_BILL);	
								pendingPayloads.delete(TYPE_CALL_BILL);
								
								//查看当前请求是否可以结束
								if (pendingQueries.size()>0){
									int count = 0;
									int completed = 0;
									
									List history = (List) pendingQueries.valueAt(0);
		
									
									for (ApiResponse params: (List<ApiResponse>) history ){
										if (params.getBill()!=null){
											completed++;
										}else {
											if (params.getYear() == resp.getYear()
													&& params.getMonth() == resp.getMonth()){
												params.setBill(data);
												params.setPendingCommand( (String)null);
											}else {
												if (params.getPendingCommand()!=null){
													if (count == 0){
														sendSms(serviceNumber, params.getPendingCommand(), TYPE_CALL_BILL, 
																params, 300000L);
														count ++;
													}										
												}
											}
										}
									}
									
									if (completed == history.size()){
										handleMonthlyBill(history, new Date());
									}
								}
								
								cachedReplies.remove(TYPE_CALL_BILL);
							}
						}else {
							checkStartTimes.delete(TYPE_CALL_BILL);	
						}
					
					} catch (Exception e) {
						checkStartTimes.delete(TYPE_CALL_BILL);	
						
						ApiResponse params = (ApiResponse) this.pendingPayloads.get(TYPE_CALL_BILL);
						if (params!=null){
							reportError(e.fillInStackTrace(), TYPE_CALL_BILL, begin, new Date().getTime(), 
									body, params.getYear(), params.getMonth()+1);
						}
					}										
				}
				// Current-month total: reached only when the history branch did not handle the
				// body; the reply is saved under today's date, and the check and cached replay are
				// cleared.
				if (!isOK && (((Long) checkStartTimes.get(TYPE_MONTH_BILL, -1L))!=-1)){
					long begin = (Long) checkStartTimes.get(TYPE_MONTH_BILL, -1L);
					
					removeTask(begin, device);
					
					try {											
						JSONObject data = lnApi.parseTotalCharge(body);
						if (data!=null){										
							dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, 
									thisYear, thisMonth, thisDay, TYPE_MONTH_BILL,	body);	
							handleMonthTotal(data, new Date());
							isOK = true;
							
							checkStartTimes.delete(TYPE_MONTH_BILL);	
							
							// During optimization a parsed reply is what moves the run to its next
							// step.
							if (optimizing){
								runOptimizeStep(TYPE_MONTH_BILL);
							}
							
							cachedReplies.remove(TYPE_MONTH_BILL);
						}
					} catch (Exception e) {
						checkStartTimes.delete(TYPE_MONTH_BILL);	
						
						
						reportError(e.fillInStackTrace(), TYPE_MONTH_BILL, begin, new Date().getTime(), body);
					}										
				}
	
			}else if (((Long) checkStartTimes.get(TYPE_REAL_TIME_BILL, -1L))!=-1 && body.indexOf("您的即时话费")!=-1){
				// The real-time bill is not one of the optimization steps, so this branch does not
				// call runOptimizeStep.
				long begin = (Long) checkStartTimes.get(TYPE_REAL_TIME_BILL, -1L);		
				removeTask(begin, device);
				
				try {
					JSONObject data = lnApi.parseInstantCharge(body);
					
					if (data!=null){		
						dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, 
								thisYear, thisMonth, thisDay, TYPE_REAL_TIME_BILL,	body);	
						isOK = true;
						
						checkStartTimes.delete(TYPE_REAL_TIME_BILL);
							
						cachedReplies.remove(TYPE_REAL_TIME_BILL);
						
						
						handleDataUsage(data, new Date());
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_REAL_TIME_BILL);	
					
					reportError(e.fillInStackTrace(), TYPE_REAL_TIME_BILL, begin, new Date().getTime(), body);
				}
			}else if (((Long) checkStartTimes.get(TYPE_PACKAGE, -1L))!=-1 && 
					body.indexOf("套餐费")!=-1){
									
				long begin = (Long) checkStartTimes.get(TYPE_PACKAGE, -1L);
				
				removeTask(begin, device);
				
				try {
					JSONObject data = lnApi.parseTariff(body);
					
					if (data!=null){		
						dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, 
								thisYear, thisMonth, thisDay, TYPE_PACKAGE,	body);	
						handleRealTimeBill(data, new Date());
						isOK = true;
						
						checkStartTimes.delete(TYPE_PACKAGE);	
						
						if (optimizing){
							runOptimizeStep(TYPE_PACKAGE);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_PACKAGE);						
					reportError(e.fillInStackTrace(), TYPE_PACKAGE, begin, new Date().getTime(), body);
				}
			}else if (((Long) checkStartTimes.get(TYPE_BIZ, -1L))!=-1 && 
					(body.indexOf("套餐内包含的包月增值业务有：")!=-1 ||
					body.indexOf("套餐外包月增值业务有")!=-1)){
				// The in-use list can arrive in several SMS parts. The first part starts the
				// one-minute timer on timer5; later parts are appended after the "lnbiz"
				// separator, and the whole joined text is parsed, reported and saved again each
				// time. Once a separator is present the timer is cancelled, the check cleared and
				// the buffer reset; a single-part reply leaves the check to SmsCheckTimerTask.
				if (pendingBizBody==null){
					pendingBizBody = body;
					
					Log.d("CheckSmsLnImpl", "------------设置任务-----------");
					bizTimeoutTask = new SmsCheckTimerTask(this, device);
					
					timer5.schedule(bizTimeoutTask, timeoutMillis);
				}else {
					pendingBizBody+= "lnbiz"+body;
				}					
				
				// begin is read before parsing so a failing parse can still be reported with the
				// start time.
				long begin  = (Long) this.checkStartTimes.get(TYPE_BIZ, -1L);
				try {			
					JSONObject data = lnApi.parseValueAddedServices(pendingBizBody);
					if (data != null){
						isOK = true;
						
						handleBizInfo(sender, data, new Date());
						dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, 
								thisYear, thisMonth, thisDay, TYPE_BIZ,	this.pendingBizBody);	
						
						if (pendingBizBody.indexOf("lnbiz")!=-1){
							if (bizTimeoutTask!=null){
								// 取消任务
								bizTimeoutTask.cancel();
								Log.d("CheckSmsLnImpl", "-------取消任务---------");
							}	
							
							begin  = (Long) this.checkStartTimes.get(TYPE_BIZ, -1L);		
							removeTask(begin, device);
								
							checkStartTimes.delete(TYPE_BIZ);	

							pendingBizBody  = null;
						}
						
						if (optimizing){
							runOptimizeStep(TYPE_BIZ);
						}
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_BIZ);						
					reportError(e.fillInStackTrace(), TYPE_BIZ, begin, new Date().getTime(),  pendingBizBody);
				}			

			}else if (((Long) checkStartTimes.get(TYPE_MONTH_USAGE, -1L))!=-1 && body.indexOf("您本月")!=-1){			
				long begin  = (Long) this.checkStartTimes.get(TYPE_MONTH_USAGE, -1L);
				removeTask(begin, device);
								
				try {
					JSONObject data = lnApi.parseUsage(body);
					if (data!=null){
						dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, 
								thisYear, thisMonth, thisDay, TYPE_MONTH_USAGE,	body);	
						handleMonthUsageDetail(data, new Date());
						isOK = true;
						
						checkStartTimes.delete(TYPE_MONTH_USAGE);
						
						if (optimizing){
							runOptimizeStep(TYPE_MONTH_USAGE);
						}
						
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_MONTH_USAGE);						
					reportError(e.fillInStackTrace(), TYPE_MONTH_USAGE, begin, new Date().getTime(), body);
				}								
			}else if (((Long) checkStartTimes.get(TYPE_POINTS, -1L))!=-1 && 
					(body.indexOf("您的积分为")!=-1 || body.indexOf("你还没有实名制不能查询积分")!=-1)){
				long begin = (Long) checkStartTimes.get(TYPE_POINTS, -1L);
				removeTask(begin, device);
								
				try {
					JSONObject data = lnApi.parseScore(body);
					if (data!=null){
						dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, this.carrierCode, 
								thisYear, thisMonth, thisDay, TYPE_POINTS,	body);	
						handleScore(data, new Date());
						isOK = true;
						
						checkStartTimes.delete(TYPE_POINTS);					
						
					}
				} catch (Exception e) {
					checkStartTimes.delete(TYPE_POINTS);	
					reportError(e.fillInStackTrace(), TYPE_POINTS, begin, new Date().getTime(), body );
				}				
			}else if (((Long) checkStartTimes.get(TYPE_CANCEL, -1L))!=-1 && this.cancelTasks.size()>0){
				// No body test here: cancelReply filters by sender prefix and result phrases.
				long begin = (Long) checkStartTimes.get(TYPE_CANCEL, -1L);				
				isOK = this.cancelReply(sender, body, begin, device);
			}else if (((Long) checkStartTimes.get(TYPE_EXCHANGE, -1L))!=-1 && this.exchangeTasks.size()>0 && isExchangeSender(sender)){									
				long begin  = (Long) this.checkStartTimes.get(TYPE_EXCHANGE, -1L);
				isOK = handleExchangeReply(sender, body, begin, device);
			}else if (((Long) checkStartTimes.get(TYPE_PLAN_CHANGE, -1L))!=-1 && this.planTasks.size()>0){
				long begin  = (Long) this.checkStartTimes.get(TYPE_PLAN_CHANGE, -1L);
				isOK = handlePlanChangeReply(sender, body, begin, device);
			
			}else if (bizTaskTimes.size()>0 && isBizSender(sender)){
				// Order replies are tried last, after every query and the other task types.
				isOK = handleBizReply(sender, body, device);
			}		
		}
		
		if (!isOK){
			// Fallback for unparsed messages from the service prefix or an exchange sender: when
			// the latest send time in sentTimes is under 180000 ms (three minutes) old, listeners
			// get the raw message with the pending checks from getPendingChecks, and the message
			// counts as handled even with none pending.
			if (sender.startsWith("10086") || isExchangeSender(sender)){
				long undersand = 0;
				
				for (int j=0; j<this.sentTimes.size(); j++){
					Long time = (Long) sentTimes.valueAt(j);
					if (time != null && time > undersand){
						undersand = time;
					}
				}
				
				if (undersand !=0 && System.currentTimeMillis() - undersand < 180*1000L){
					List checkList  = getPendingChecks(sender, body);
					if (checkList!=null && checkList.size()>0){
						if (resultListeners!= null && resultListeners.size()>0){
							for (ResultListener listener: (List<ResultListener>) this.resultListeners){
								listener.onSmsRecordsLoaded(sender, body, checkList);							
							}
						}
					}	
					isOK = true;
				}
			}
		}
		
		return isOK;
	}

	@Override	
	public boolean checkPendingBiz(String sender, String body,
			String statusText) {
		
		// First drops orders older than 360000 ms (six minutes), clearing their maps and storing
		// status 4; then, if an order is still running, tells listeners and returns true. false
		// means no order is running.
		boolean isOK = false;
		
		// 1.
		for (int i=0; i<bizTasks.size(); i++){
			ContactInfo task = (ContactInfo) bizTasks.get(i);
			if (task!=null){
				StringBuffer sb = new StringBuffer(task.getUrl());
				sb.append("_").append(task.getDescription()).append("_").append(task.getTitle());
				Long value = (Long) bizTaskTimes.get(sb.toString());
				
				if (System.currentTimeMillis() - value > 360000L){
					bizTasks.remove(i);
					bizTaskTimes.remove(sb.toString());	
					senderTimes.remove(task.getDescription());
					senderTimes.remove(task.getWebsite());
					if (task.getRank()>0){
						dataStore.updateBusinessStatus(task.getRank(), 4);
					}
				}
			}

		}

		// 2.
		if (this.bizTasks.size()>0){
			ContactInfo bean = (ContactInfo) bizTasks.get(0);
			
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onOrderResult(bean, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "+
							bean.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			
			isOK = true;
		}
		
		return isOK;
	}

	@Override
	public double getFee(int type) {
		// type 1 looks for "WLAN", 2 for "数据流量" and 3 for "短信" in this month's stored in-use list
		// and returns the value of the first matching name whose value is positive; a missing
		// value reads as NaN and is skipped. Any other type or no match gives 0.
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);
		
		JSONArray bizArr = null;
		NoticeInfo bean = dataStore.getMonthNotice(thisYear, thisMonth,
				TYPE_BIZ, this.imsi);
		if (bean !=null && bean.getContent()!=null){
			JSONObject data = lnApi.parseValueAddedServices(bean.getContent());
			if (data!=null){										
				bizArr = data.optJSONArray("bizs");
			}
		}
		
		if (bizArr!=null && bizArr.length()>0){
			String name = null;
			
			switch (type) {
			case 1:
				name = "WLAN";
				break;
			case 2:
				name = "数据流量";
				break;
			case 3:
				name = "短信";
				break;

			default:
				name = null;
				break;
			}
			
			if (name!=null){
				for (int i=0; i<bizArr.length(); i++){
					try {
						JSONObject json = bizArr.getJSONObject(i);
						if (json!=null){
							String title = json.optString("name");
							double value = json.optDouble("value");					
							if (title.indexOf(name)!=-1){
								if (value>0){
									return value;
								}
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
	public void queryBalance(long timeInterval, long timeout) {
		// A timeInterval over 60000 ms, or 0, first tries isRecentlyChecked, and a replay ends the
		// call. Otherwise a stored reply younger than timeInterval is used, or any from this month
		// when it is 0; e.g. timeInterval 30000 skips the replay and reuses a reply received 20 s
		// ago. Only when neither applies is the command sent.
		boolean sent = false;
		
		boolean canSend = true;
		
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		if (timeInterval>1*60*1000L || timeInterval == 0){
			canSend  = !isRecentlyChecked(TYPE_REAL_TIME_BILL, thisYear, thisMonth, thisDay);
		}
		
		if (canSend){
			NoticeInfo bean = dataStore.getMonthNotice(thisYear, thisMonth, TYPE_REAL_TIME_BILL, this.imsi);
			if (bean !=null){
				long creationInterval = System.currentTimeMillis()-bean.getReceiveTime().getTime();	
				
				if (creationInterval < timeInterval || timeInterval == 0){
					JSONObject data = lnApi.parseInstantCharge(bean.getContent());
					if (data != null){						
						handleDataUsage(data, bean.getReceiveTime());
						sent = true;
					}
				}
			}
			
			if (!sent){
				sendSms(this.serviceNumber, (String) serviceCodes.get(TYPE_REAL_TIME_BILL), TYPE_REAL_TIME_BILL, null, timeout);
			}
		}	
	}//end.
	
	@Override
	public boolean checkPendingUnsubscribe(String sender) {
		// Expiry is eleven minutes while waiting for the list reply (unsubmitTimes) and six
		// minutes after the index was sent (confirmTimes); an expired task is removed and stored
		// with status 4. Returns true and tells listeners when a cancel is still running, false
		// otherwise.
		boolean isOK = true;
		for (int i=0; i<this.cancelTasks.size(); i++){
			ContactInfo task = (ContactInfo) this.cancelTasks.get(i);
			if (task!=null){
				String serviceName  = task.getTitle();
				Long value = (Long) this.unsubmitTimes.get(serviceName);
				boolean isOver11 = false;
				if (value !=null && System.currentTimeMillis() - value > 11*60*1000L){
					unsubmitTimes.remove(serviceName);
					isOver11 = true;
				}
				
				value = (Long) this.confirmTimes.get(serviceName);
				if (value !=null && System.currentTimeMillis() - value > 6*60*1000L){
					confirmTimes.remove(serviceName);
					isOver11 = true;
				}
				
				if (isOver11){
					this.cancelTasks.remove(i);
					if (task.getRank()>0){
						dataStore.updateBusinessStatus(task.getRank(), 4);
					}					
				}					
			}

		}
		
		if (this.cancelTasks.size()>0){
			ContactInfo task  = (ContactInfo) this.cancelTasks.get(0);
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onCancelResult(task,  "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+
							task.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		}else {
			isOK = false;				
		}
		
		return isOK;		
	}

	
	@Override
	public void queryBill(long timeInterval, long timeout) {
		// Same caching rules as queryBalance; the command appends "#", the year and the two-digit
		// 1-based month, and the ApiResponse keeps the 0-based month.
		boolean sent = false;
		
		boolean canSend = true;
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (timeInterval>1*60*1000L || timeInterval == 0){
			canSend  = !isRecentlyChecked(TYPE_MONTH_BILL, thisYear, thisMonth, thisDay);
		}
		
		if (canSend){
			NoticeInfo bean = dataStore.getMonthNotice(thisYear, thisMonth, TYPE_MONTH_BILL, this.imsi);
			if (bean !=null){
				long creationInterval = System.currentTimeMillis()-bean.getReceiveTime().getTime();	
				
				if (creationInterval < timeInterval || timeInterval == 0){
					JSONObject data = lnApi.parseTotalCharge(bean.getContent());
					if (data != null){						
						handleMonthTotal(data, bean.getReceiveTime());
						sent = true;
					}
				}
			}
			
			if (!sent){
				StringBuilder content = new StringBuilder((String) serviceCodes.get(TYPE_MONTH_BILL));
				content.append("#").append(thisYear).append( thisMonth+1<10? "0"+(thisMonth+1) : (thisMonth+1));
				
				ApiResponse resp = new ApiResponse();
				resp.setYear(thisYear);		
				resp.setMonth(thisMonth);
				
				sendSms(this.serviceNumber, content.toString(), TYPE_MONTH_BILL, resp, timeout);
			}
		}	
	}//end.
	
	@Override	
	public boolean checkPendingExchange(String sender) {
		
		// Drops exchanges older than eleven minutes (660000 ms) with status -2 and clears their
		// sender prefix; returns true and tells listeners when one is still running.
		boolean isOK = false;
		if (exchangeTasks.size()>0){
			for (int i=0; i<exchangeTasks.size(); i++){
				PagedItem task = (PagedItem) exchangeTasks.get(i);
				if (task!=null){
					String name = task.getName();
					Long value = (Long) exchangeTimes.get(name);
					
					if (value!=null && System.currentTimeMillis()-value>11*60*1000L){
						exchangeTimes.remove(name);
						this.exchangeSenders.remove(task.getSmsNumber());
						
						exchangeTasks.remove(i);
						
						if (task.getRecordId()>0){
							dataStore.updateExchangeStatus(task.getRecordId(), -2);
						}
						
					}
				}
			}
		}
		
		if (exchangeTasks.size()>0){
			PagedItem task = (PagedItem) exchangeTasks.get(0);
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onSmsConfirmed( "温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："+
							task.getName()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			
			isOK = true;
		}
		
		return isOK;
	}

	@Override	
	public void queryFreeUsage(long timeInterval, long timeout){
		// A timeInterval of 0 does not accept a stored reply here, since its age must be strictly
		// below the interval.
		boolean sent = false;
		
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);
		
		NoticeInfo bean = dataStore.getMonthNotice(thisYear, thisMonth, TYPE_MONTH_USAGE, this.imsi);
		if (bean !=null){
			
			long creationInterval = System.currentTimeMillis()-bean.getReceiveTime().getTime();	
			
			if (creationInterval < timeInterval){
				JSONObject data = lnApi.parseUsage(bean.getContent());
				if (data != null){						
					handleMonthUsageDetail(data, bean.getReceiveTime());
					sent = true;
				}
			}
		}
		
		if (!sent){
			sendSms(this.serviceNumber, (String) serviceCodes.get(TYPE_MONTH_USAGE), 
					TYPE_MONTH_USAGE, null, timeout);
		}
	}//end.
	
	@Override							
	public void queryBizList(long timeInterval, long timeout){
		// Same age rule as queryFreeUsage; a reused list goes to handleBizInfo with a null number,
		// so no cancel index is sent from stored data.
		boolean sent = false;
		
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);

		NoticeInfo bean = dataStore.getMonthNotice(thisYear, thisMonth, TYPE_BIZ, this.imsi);
		if (bean != null){
			long creationInterval = System.currentTimeMillis()-bean.getReceiveTime().getTime();	
			
			if (creationInterval < timeInterval){
				JSONObject data = lnApi.parseValueAddedServices(bean.getContent());
				if (data != null){						
					handleBizInfo(null, data, bean.getReceiveTime());
					sent = true;
				}
			}
		}

		if (!sent){
			sendSms(this.serviceNumber, (String) serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null, timeout);
		}
	
	}
	
	
	@Override	
	public boolean checkPendingPackageChange(String key){
		// Plan tasks older than eleven minutes are dropped with status -2, and the method returns
		// true and tells listeners while one is still running.
		boolean isOK = false;
		
		if (planTasks.size()>0){
			for (int i=0; i<planTasks.size(); i++){
				RecordInfo task = (RecordInfo) planTasks.get(i);
				if (task!=null){
					String bizCode = task.getTitle();
					Long value = (Long) planTimes.get(bizCode);
					
					if (value!=null && System.currentTimeMillis()-value>11*60*1000L){
						planTimes.remove(bizCode);
						
						planTasks.remove(i);
						
						if (task.getRecordId()>0){
							dataStore.updatePackageChangeStatus(task.getRecordId(), -2);
						}
						
					}
				}
			}
		}
		
		if (planTasks.size()>0){
			RecordInfo task = (RecordInfo) planTasks.get(0);
			if (resultListeners!=null && resultListeners.size()>0){
				for (ResultListener listener: (List<ResultListener>) resultListeners){
					listener.onSmsSent( "温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是："+
							task.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			
			isOK = true;
		}
		
		return isOK;
	}//end.
		
	
	@Override
	public List getFlowSuggestions(){
		// Decides whether to suggest a data add-on. It compares the carrier's regular data quota
		// from this month's stored usage reply, in MB, with locally counted traffic in bytes, and
		// returns suggestions when the remainder is at or below the configured threshold;
		// otherwise, or with no stored reply, it returns null.
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DATE);
		
		// 原有流量
		UsageStatistics record = this.getMonthStatistics(thisYear, thisMonth, true);
		
		// original starts as the month's local byte count: received, sent and extra.
		long original = 0L;
		if (record!=null){
			original = record.getReceivedBytes() + record.getSentBytes() + record.getExtraBytes();
		}
	
		NoticeInfo bean = dataStore.getMonthNotice(thisYear, thisMonth, TYPE_MONTH_USAGE, this.imsi);
		
		if (bean!=null && bean.getContent()!=null){
 			Map usageMap = this.parseDataUsage(bean.getContent());
 			
			double totalRegular = (Double)usageMap.get("total");
			double usedRegular = (Double) usageMap.get("use");
			double totalTd = (Double)usageMap.get("totalTd");
			double usedTd = (Double) usageMap.get("useTd");
			
			// When the local count exceeds the carrier's used figure by more than 8 MB (8388608
			// bytes), it is rebuilt as the carrier figure plus local traffic since the hour of the
			// stored reply plus the free quota. With usedRegular 100 (104857600 bytes) and
			// original 115000000, the gap is about 9.7 MB, so the rebuild runs.
			if (original-(long) (1024.0*usedRegular*1024.0)>8*1024*1024L ){
				calendar.setTime(bean.getReceiveTime());

				UsageStatistics record2 = dataStore.getUsageSince(this.imsi, thisYear, thisMonth, calendar.get(Calendar.DAY_OF_MONTH), 
						calendar.get(Calendar.HOUR_OF_DAY));
				if (record2!=null){
					record2.setExtraBytes(this.getFreeQuota(thisYear, thisMonth, 0));
					original = (long) (usedRegular * 1024L*1024L) + record2.getReceivedBytes() + record2.getSentBytes() + record2.getExtraBytes();
				}
			}
			
			// Night and TD usage are taken off because they do not count against the regular
			// quota.
			double usedNight = (Double) usageMap.get("useNight");
			if (usedNight>0){
				original -= (long) (1024.0*usedNight*1024.0);
			}
			if (usedTd>0){
				original -= (long) (1024.0*usedTd*1024.0);
			}
			
			// For a reply mentioning "随意玩", local traffic between hour 23 and hour 6 on the
			// reply's day is also removed.
			if (bean.getContent().indexOf("随意玩")!=-1){
				calendar =  Calendar.getInstance();
				calendar.setTime(bean.getReceiveTime());
				int tmpYear = calendar.get(Calendar.YEAR);
				int tmpMonth = calendar.get(Calendar.MONTH);
				int tmpDay = calendar.get(Calendar.DAY_OF_MONTH);
				UsageStatistics record2 = dataStore.getUsageBetweenHours(this.imsi, tmpYear, tmpMonth, tmpDay,
				23, 6);
							
				if (record2!=null){	
					original =  original - (record2.getReceivedBytes() + record2.getSentBytes()) ;
				}
			}
			
			// 额外流量
			List extraList = dataStore.getOpenedBusinessesSince(this.imsi, bean.getReceiveTime());
			for (Iterator iter = extraList.iterator(); iter.hasNext();){
				Map item  = (Map) iter.next();
				String title = (String) item.get("name");
				if (title!=null){
					// Each listed "加油包" adds a fixed volume by the price in its title: 3元 adds 10,
					// 5元 adds 30 and 10元 adds 100, each in MB.
					if (title.indexOf("3元")!=-1 && title.indexOf("加油包")!=-1){
						totalRegular = totalRegular+10;
					}else if (title.indexOf("5元")!=-1 && title.indexOf("加油包")!=-1){
						totalRegular = totalRegular+30;
					}else if (title.indexOf("10元")!=-1 && title.indexOf("加油包")!=-1){
						totalRegular = totalRegular+100;
					}											
				}
			}
			
			ScheduleItem appBean = this.loadNetSettings();
			double limit = appBean.getThreshold();
			
			// Remaining regular data in MB against the threshold: with totalRegular 300 and
			// original 295 MB the remainder 5 passes a threshold of 9, while 280 MB leaves 20 and
			// returns null.
			if (totalRegular -original/1024.0/1024.0<=limit){
				List detailList = null;
				// Without a TD quota, configured recommendations are returned when present,
				// otherwise one built-in add-on: the 5元 one after day 15, else the 10元 one. Every
				// returned item gets priority 1 and total 2.
				if (totalTd == 0){
					detailList  = new ArrayList();	
					
					List resultList = appBean.getRecommendations();
					if (resultList==null || resultList.size() == 0){
						if (thisDay>15){
							ContactInfo task  = new ContactInfo();
							task.setName("net");
							task.setUrl("30201402");
							task.setDescription("10086");
							
							task.setTitle("5元流量加油包");
							task.setRegion("您已成功开通5元（含30M）流量加油包");
							task.setImagePath("流量已不足9M，建议开通5元加油包\n超流量费30元，优化后可省25元。");
							task.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
							task.setPriority(1);
							task.setTotal(2);
							
							detailList.add(task);
							
						}else {
							ContactInfo task  = new ContactInfo();
							task.setName("net");
							task.setUrl("30201403");
							task.setDescription("10086");
							
							task.setTitle("10元流量加油包");
							task.setRegion("您已成功开通10元（含100M）流量加油包");
							task.setImagePath("流量已不足9M，建议开通10元加油包\n超流量费30元，优化后可省90元。");
							task.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
							task.setPriority(1);
							task.setTotal(2);
							
							detailList.add(task);
						}
					}else {						
						for (Iterator iter = resultList.iterator(); iter.hasNext();){
							ContactInfo task = (ContactInfo) iter.next();
							task.setPriority(1);
							task.setTotal(2);
							detailList.add(task);
						}					
					}					
				
					return detailList;
					
				}else {
					// With a TD quota the regular remainder is recomputed from the carrier figures
					// alone, without local traffic, and must also be at or below the threshold.
					double remainOriginal = totalRegular - (usedRegular-usedNight-usedTd);

					if (remainOriginal<=limit){
						detailList  = new ArrayList();	
						double remainTd = totalTd - usedTd;
						
						calendar.setTime(bean.getReceiveTime());
						
						UsageStatistics record2 = dataStore.getUsageSince(this.imsi, thisYear, thisMonth, calendar.get(Calendar.DAY_OF_MONTH), 
								calendar.get(Calendar.HOUR_OF_DAY));
						
						double originalUsed = 0;

						if (record2!=null){
							// Integer division truncates to whole MB, e.g. 3.5 MB counts as 3.
							originalUsed = (record2.getReceivedBytes() + record2.getSentBytes())/1024L/1024L;
						}					
						
						List resultList = appBean.getRecommendations();
						
						ContactInfo task = null;
						if (resultList==null || resultList.size() == 0){
							if (thisDay>15){
								task  = new ContactInfo();
								task.setName("net");
								task.setUrl("30201402");
								task.setDescription("10086");
								
								task.setTitle("5元流量加油包");
								task.setRegion("您已成功开通5元（含30M）流量加油包");
								task.setImagePath("流量已不足9M，建议开通5元加油包\n超流量费30元，优化后可省25元。");
								task.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
								task.setPriority(1);
								task.setTotal(2);
								
								detailList.add(task);
								
							}else {
								task  = new ContactInfo();
								task.setName("net");
								task.setUrl("30201403");
								task.setDescription("10086");
								
								task.setTitle("10元流量加油包");
								task.setRegion("您已成功开通10元（含100M）流量加油包");
								task.setImagePath("流量已不足9M，建议开通10元加油包\n超流量费30元，优化后可省90元。");
								task.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含100M流量，开通后使用移动数据流量本月最高可节省90元流量费。");
								task.setPriority(1);
								task.setTotal(2);
								
								detailList.add(task);
							}
						}								
						
						// Two cases follow. If the TD remainder minus the traffic counted for the
						// SMS hour is also at or below the limit, configured items switch to their
						// all-low texts. Otherwise, the built-in suggestion gets the TD/3元
						// text, or the configured items switch to their normal-low texts.
						if (remainTd - originalUsed<=limit){
							if (resultList!=null && resultList.size()>0){
								for (Iterator iter = resultList.iterator(); iter.hasNext();){
									ContactInfo task2 = (ContactInfo) iter.next();
									
									if (!DownloadUtils.isEmpty(task2.getAllLowTip()) && 
											!DownloadUtils.isEmpty(task2.getAllLowDetail())){
										task2.setImagePath(task2.getAllLowTip());
										task2.setContent(task2.getAllLowDetail());
									}
									task2.setPriority(1);
									task2.setTotal(2);
									detailList.add(task2);
								}	
							}
						}else {
							if (task!=null){
								task.setImagePath("普通流量已不足9M，建议开通3元叠加包\n优化后可省7元。");
								task.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通3元流量叠加包，包含10M流量，开通后使用移动数据流量本月最高可节省7元流量费。");
								
							}else {
								for (Iterator iter = resultList.iterator(); iter.hasNext();){
									ContactInfo task2 = (ContactInfo) iter.next();
									
									if (!DownloadUtils.isEmpty(task2.getNormalLowTip()) && 
											!DownloadUtils.isEmpty(task2.getNormalLowDetail())){
										task2.setImagePath(task2.getNormalLowTip());
										task2.setContent(task2.getNormalLowDetail());
									}
									task2.setPriority(1);
									task2.setTotal(2);
									detailList.add(task2);
								}	
							}
						}
						
						return detailList;
					}
				}
			}
			
		}		

		return null;
	}//end.
	
	@Override
	public void queryIntegral(long timeInterval, long timeout){
		// Same caching rules as queryBalance, for the points query.
		boolean sent = false;
		
		boolean canSend = true;
		
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		if (timeInterval>1*60*1000L || timeInterval == 0){
			canSend  = !isRecentlyChecked(TYPE_POINTS, thisYear, thisMonth, thisDay);
		}
		
		if (canSend){

			NoticeInfo bean = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					TYPE_POINTS, this.imsi);
			if (bean != null){
				long creationInterval = System.currentTimeMillis()-bean.getReceiveTime().getTime();	
				
				if (creationInterval < timeInterval || timeInterval == 0){
					JSONObject data = lnApi.parseScore(bean.getContent());
					if (data != null){						
						handleScore(data, bean.getReceiveTime());
						sent = true;
					}
				}
			}
			if (!sent){
				sendSms(this.serviceNumber, (String) serviceCodes.get(TYPE_POINTS), TYPE_POINTS, null, timeout);
			}
		}	
		
	}
	
	@Override
	public boolean isMobileNumber(String phoneNumber){
		// Requires 11 characters matching 13x, 15x except 154, 180 or 185 to 189, then eight
		// digits: "13912345678" passes, while "15412345678" and "18112345678" fail.
		if (phoneNumber!=null && phoneNumber.length()==11){
			if (DownloadUtils.containsMatch(phoneNumber, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$")){
				return true;
			}
		}
		return false;
	}//end.
	
	
	
	@Override
	public void startOptimize() {
		// 步骤：
		// 	套餐信息-》本月消费-》套餐余量-》在用业务，全部完成后开始优化
		
		if (this.pendingSteps.size() == 0){
			// A run starts only when no steps are pending; a call during a run just restarts the
			// ten-minute watchdog.
			for (int i=0; i<stepTypes.length; i++){
				int type = stepTypes[i];
				this.pendingSteps.put(type, type);
			}
			
			optimizing = true;
			
			runOptimizeStep(-1);
		}
		
		if (optimizeTask!=null){
			optimizeTask.cancel();
			// purge drops cancelled tasks from the timer's queue.
			timer.purge();
		}
		
		optimizeTask = new BodyCheckTimeoutTask2(this);
		timer.schedule(optimizeTask, 600000L);
		
	}
	
	@Override
	public boolean isOptimizing() {
		
		return optimizing;
	}
	
	@Override
	public List getOpenedBizNames() {
		// Names are trimmed with asterisks removed and empty ones skipped. The try wraps the whole
		// loop, so a bad entry ends the list there; without a stored reply the list is empty.
		List list = new ArrayList();
		
		Calendar calendar = Calendar.getInstance();
		
		NoticeInfo bean = dataStore.getMonthNotice(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				TYPE_BIZ, this.imsi);
		if (bean!=null){
			JSONObject data = lnApi.parseValueAddedServices(bean.getContent());
			if (data!=null){
				JSONArray array = data.optJSONArray("bizs");
				if (array!=null && array.length()>0){
					
					try {
						for (int i=0; i<array.length(); i++){
							JSONObject json = array.getJSONObject(i);
							if (json!=null){
								String title = json.optString("name");
								
								if (!DownloadUtils.isEmpty(title)){
									title = title.trim().replace("*", "");
									list.add(title);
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

}//end.

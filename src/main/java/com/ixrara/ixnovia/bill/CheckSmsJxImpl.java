/*
 * Queries and manages a mobile account over SMS. Each query first tries a fresh in-memory reply
 * (hasFreshCache) or this month's stored notice from dataStore, and otherwise texts a command code
 * to 10086. handleSms matches each incoming message to the awaited query by its entry in
 * checkStartTimes and by marker text, parses it with BillParser10, stores it with saveNotice and
 * reports through resultListeners. Orders, unsubscribes, point exchanges and package changes each
 * allow one request at a time, tracked by a list plus time maps that gate sender matching and are
 * aged out by the checkPending methods. startOptimize chains four queries through optimizeNext.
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
 * Names used here without a declaration come from BaseSmsChecker: dataStore, imsi, iccid,
 * deviceId, resultListeners, syncListeners, checkStartTimes, sentTimes, pendingMap,
 * pendingPayloads, timer, apiClient, sendSms, sendSmsWithTask, removeTask, notifyCallbacks and
 * reportError. checkStartTimes maps a type to the long that removeTask and getPendingChecks take
 * as its check time, and handleSms reads a missing type as -1.
 */
public class CheckSmsJxImpl extends BaseSmsChecker {
	/**
	 * Returned by getProvinceCode and passed as the region argument of every saveNotice call in
	 * this class.
	 */
	private final String bizCode="jx";
	private final String serviceNumber="10086";
	private final String provinceName="江西移动";
	
	/**
	 * Type codes that key serviceCodes, checkStartTimes, cachedResults and pendingBills and are
	 * stored with each notice. TYPE_SMS is 24, so it stays apart from the 0 to 10 range of the
	 * other codes.
	 */
	public final int TYPE_BILL=0;
	public final int TYPE_WLAN=1;
	public final int TYPE_CALL=2;
	public final int TYPE_MONTHLY=3;
	public final int TYPE_FLOW=4;
	public final int TYPE_SMS=24;
	public final int TYPE_BIZ=5;
	public final int TYPE_POINTS=6;
	public final int TYPE_CANCEL=7;
	public final int TYPE_EXCHANGE=8;
	public final int TYPE_EXIT=9;
	public final int TYPE_CHANGE=10;
	/**
	 * Maps a type to the command text sent to 10086. TYPE_CALL and TYPE_WLAN share one code, as do
	 * TYPE_BILL and TYPE_MONTHLY, so handleSms tells their replies apart by which type is awaited
	 * and by marker text.
	 */
	private SparseArray serviceCodes;
	/**
	 * Both are keyed by business title. orderTimes holds when an unsubscribe was requested and
	 * cancelTimes holds when the cancel index was sent. checkPendingUnsubscribe ages them out
	 * after 11 and 6 minutes.
	 */
	Map orderTimes;
	Map cancelTimes;
	/**
	 * exchangeTimes is keyed by gift name and feeds the 11-minute limit in checkPendingExchange.
	 * exchangeKeys is keyed by the number the exchange SMS went to, and startsWithExchangeNumber
	 * matches senders against it.
	 */
	Map exchangeTimes;
	Map exchangeKeys;
	/**
	 * Keyed by url_description_title of the queued order, holding its send timestamp. The same
	 * timestamp keys the order's timeout task in pendingMap.
	 */
	Map bizTimes;
	/**
	 * Keyed by the order's description and website numbers. startsWithBizNumber matches senders
	 * against these keys, so removing them stops replies from those numbers reaching
	 * handleBizResult.
	 */
	private Map bizNumbers;
	/**
	 * pendingBizs holds the order in progress and activeBizs holds the unsubscribe in progress.
	 * subscribeBiz and unsubscribeBiz add only when the list is empty, so each holds at most one
	 * item.
	 */
	List pendingBizs=null;
	List activeBizs=null;
	/**
	 * Like changeTasks, this holds at most one request, because exchangeIntegral and changePackage
	 * add only to an empty list.
	 */
	List exchangeTasks;
	/**
	 * Lists of ApiResponse keyed by year, 0-based month and list size concatenated into one int.
	 * handleSms advances only the first list, and notifyBillItems deletes it once every month has
	 * a bill.
	 */
	private SparseArray pendingQueryLists;
	/**
	 * Remaining startOptimize steps, each stored with key equal to value.
	 */
	SparseIntArray optimizeSteps;
	/**
	 * Set by startOptimize and cleared when steps run out or by stopOptimize. Reply handlers call
	 * optimizeNext only while it is true.
	 */
	boolean optimizing;
	List changeTasks;
	Map changeTimes;
	/**
	 * Per-type reply strings read by hasFreshCache. handleSms removes the entry for a type once a
	 * fresh reply for that type has been parsed, so later queries use the stored notice instead.
	 */
	private SparseArray cachedResults;
	/**
	 * Placeholder put in pendingBills for a flow or SMS reply still awaited. It is compared by
	 * reference, so any parsed object, even one with no keys, counts as arrived.
	 */
	private final JSONObject emptyJson=new JSONObject();	
    /**
     * Holds the parsed flow and SMS replies until both are present, because notifyFlowAndCall
     * needs the two together. queryFreeUsage sends only while it is empty.
     */
    SparseArray pendingBills;
    /**
     * Collects monthly bill parts joined with "jxbiz" until four parts are present. It is reset to
     * null after the fourth part.
     */
    String pendingSms=null;
    /**
     * Delay before CheckSmsTask runs after the first monthly bill part arrives. The constructor
     * sets it to 60000 ms.
     */
    private int smsTimeoutMillis;
    private TimerTask smsTimeoutTask=null;
    /**
     * Separate from the inherited timer, and used only for the monthly bill part task.
     */
    private Timer timer4=null;
    private BillParser10 jsonParser=new BillParser10();
	/**
	 * initFields must run here, because every map, list and timer field starts out null and the
	 * query methods use them right away.
	 */
	public CheckSmsJxImpl(Context context){
		super(context);
		smsTimeoutMillis=60000;
		initFields();
	}
	/**
	 * Returns 1 for the user's own city, 2 for another city and 0 for an unclassified number. A
	 * positive numberCityId decides by itself. Otherwise a leading 0 makes the first four
	 * characters an area code compared with userCityCode. Numbers of any length other than 7 or 8,
	 * except 12580, give 0. Example: 07911234567 with userCityCode 0791 gives 1, and with 0792 it
	 * gives 2.
	 */
	@Override
	public int getNumberType(int numberCityId, String number, int userCityId,
			String userCityCode) {
		int status=1;
		if(numberCityId>0){
			if(userCityId!=numberCityId)
				status=2;
		} else if(number.startsWith("0")){
			if(!number.substring(0,4).equals(userCityCode))
				status=2;
		} else if(number.length()!=8&&number.length()!=7&&!number.equals("12580"))
			status=0;
		return status;
	}

	/**
	 * The startOptimize steps TYPE_BILL, TYPE_CALL, TYPE_FLOW and TYPE_BIZ.
	 * SparseIntArray.keyAt(0) returns the smallest key, so optimizeNext runs them in this
	 * ascending order.
	 */
	private int[] optimizeKeys=new int[]{0,2,4,5};
	/**
	 * The OptimizeTimeoutTask of the current optimize run. startOptimize cancels and replaces it
	 * on every call.
	 */
	private TimerTask optimizeTask=null;

	@Override
	public String getProvinceCode() {
		return bizCode;
	}
	/**
	 * Counts month boundaries from c1 to c2 and ignores days. It returns -1 when either calendar
	 * is null and a negative count when c2 is earlier. Example: c1 in November (MONTH 10) and c2
	 * in February of the next year (MONTH 1) give 12 + 1 - 10 = 3.
	 */
	private int monthsBetween(Calendar c1,Calendar c2){
		int months=-1;
		if(c1!=null&&c2!=null){
			int m1=c1.get(Calendar.YEAR);
			int n1=c1.get(Calendar.MONTH);
			int m2=c2.get(Calendar.YEAR);
			int n2=c2.get(Calendar.MONTH);	
			months=(m2-m1)*12+n2-n1;
		}
		return months;
	}
	/**
	 * Closes an order. It cancels its timeout, marks its stored task with TYPE_EXIT and drops its
	 * bizTimes and bizNumbers entries so later SMS from those numbers stop matching. It records
	 * status against rank, which holds the stored record id, and starts ReportStatusThread when
	 * duration is positive. Then it tells the listeners. Callers must remove the order from
	 * pendingBizs themselves.
	 */
	public void finishTask(ContactInfo currentBiz,String title,String content,int status,boolean displayOk,int sourceType){
		if(currentBiz!=null){
			// This key must be built exactly as in subscribeBiz and checkPendingBiz, or the
			// bizTimes lookup and removal miss.
			StringBuffer sb=new StringBuffer(currentBiz.getUrl());
			sb.append("_").append(currentBiz.getDescription()).append("_").append(currentBiz.getTitle());
			String key=sb.toString();					
			Log.d("CheckSmsJxImpl","removeTaskAndBizMap,key="+key);
			removeBizTask(key,sourceType);	
			bizTimes.remove(key);
			bizNumbers.remove(currentBiz.getDescription());
			bizNumbers.remove(currentBiz.getWebsite());
			// Only orders whose insertBusinessRecord id is positive get a status update and a
			// status report.
			if(currentBiz.getRank()>0){
				dataStore.updateBusinessStatus(currentBiz.getRank(),status);
				if(currentBiz.getDuration()>0){
					(new ReportStatusThread(this,currentBiz,status)).start();
				}
			}
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onOrderResult(currentBiz,title,content,displayOk);
				}
			}	
		}		
	}
	
	/**
	 * bizTimes values are the send timestamps that also key pendingMap. The timestamp finds the
	 * BusinessTimeoutTask to cancel and the stored task row to update. An unknown key does
	 * nothing.
	 */
	private void removeBizTask(String key,int sourceType) {
		Long scheduledTime=(Long)bizTimes.get(key);
		if(scheduledTime!=null){
			Log.d("CheckSmsJxImpl","removeBizTask,key="+key+",exitTime="+scheduledTime);
			TimerTask task=(TimerTask)pendingMap.get(scheduledTime);
			if(task!=null)
				task.cancel();	
			// The row is found by its scheduled time and marked TYPE_EXIT along with sourceType.
			dataStore.updateTaskStatus(scheduledTime.longValue(),TYPE_EXIT,sourceType);
		}
	}	
	/**
	 * month is the 0-based Calendar month. A month with a fresh in-memory or stored reply is
	 * answered from it. Otherwise only the five months before the current one are requested by
	 * SMS, and other months get a refusal text through notifyCallbacks.
	 */
	@Override
	public void queryMonthBill(int year, int month, long timeout) {
		int maxMonths=6;
		Calendar cal=Calendar.getInstance();
		int day=cal.get(Calendar.DATE);
		// Setting DATE to 1 before changing year and month keeps a day such as the 31st from
		// rolling into the following month when the target month is shorter. The real day was
		// saved just above for the cache check.
		cal.set(Calendar.DATE,1);
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);	
		
		// hasFreshCache reports to the listeners itself when it returns true, so nothing more is
		// done here in that case.
		if(!hasFreshCache(TYPE_MONTHLY,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),day)){
			boolean replied=false;
			NoticeInfo cachedItem=dataStore.getMonthNotice(year,month, TYPE_MONTHLY,imsi);
			if(cachedItem!=null){
				JSONObject json=jsonParser.parseMonthBill(cachedItem.getContent(), year, month+1);
				if(json!=null){
					notifyMonthDetail(json,cachedItem.getReceiveTime());
					replied=true;
				}
			}
			
			if(!replied){
				// Month steps from the target month to now. Example: if the current month is MONTH
				// 7, target MONTH 2 gives 5 and is sent, MONTH 1 gives 6 and is refused, and the
				// current month gives 0 and is refused.
				int spanMonths=monthsBetween(cal,Calendar.getInstance());
				if(spanMonths>0&&spanMonths<maxMonths){
					StringBuilder sb=new StringBuilder((String)serviceCodes.get(TYPE_MONTHLY));
					// The command gets the year and a two-digit 1-based month. Example: month 2
					// appends "03" after the year.
					sb.append("#").append(year).append(month+1<10?"0"+(month+1):month+1);
					// handleSms later reads the TYPE_MONTHLY entry of pendingPayloads for this
					// year and month to parse and store the four-part reply.
					ApiResponse response=new ApiResponse();
					response.setYear(year);
					response.setMonth(month);
					sendSms("10086",sb.toString(),TYPE_MONTHLY,response,timeout);				
				} else {
					notifyCallbacks(TYPE_MONTHLY, "尊敬的客户,短信营业厅暂只提供最近"+maxMonths+"个月的话费信息查询");
				}
			}
		}				
	}


	/**
	 * Uses this month's stored list only when it is younger than cacheAge. Unlike the balance
	 * queries, cacheAge 0 gets no special case, so 0 always sends the command. The null sender
	 * passed to handleBizsJson means no cancel command can be sent from cached data.
	 */
	@Override
	public void queryBizList(long cacheAge,long timeout){
		boolean replied=false;
		Calendar cal=Calendar.getInstance();
		NoticeInfo cachedItem=dataStore.getMonthNotice(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), TYPE_BIZ,imsi);
		if(cachedItem!=null&&System.currentTimeMillis()-cachedItem.getReceiveTime().getTime()<cacheAge){
			JSONObject json=jsonParser.parseBizs(cachedItem.getContent());
			if(json!=null){
				handleBizsJson(null,json,cachedItem.getReceiveTime());
				replied=true;
			}
		}
				
		if(!replied){		
			sendSms("10086", (String) serviceCodes.get(TYPE_BIZ), TYPE_BIZ, null, timeout);
		}
	}	
	
	/**
	 * Builds a two-level ResultHolder tree from items and their nested items, keeping values as
	 * strings. A malformed top-level entry is skipped after its stack trace is printed. total is
	 * read with optDouble, so a missing total reaches listeners as NaN.
	 */
	private void notifyBillDetail(JSONObject json,Date date){
		if(json!=null&&resultListeners!=null&&resultListeners.size()>0){
			List resultList=new ArrayList();
			JSONArray jsonArray=json.optJSONArray("items");
			JSONObject jsonObject;
			if(jsonArray!=null&&jsonArray.length()>0){
				for(int i=0;i<jsonArray.length();i++){
					try {
						jsonObject=jsonArray.getJSONObject(i);
						ResultHolder item=new ResultHolder();
						item.setName(jsonObject.optString("name"));
						item.setValue(jsonObject.optString("value"));
						resultList.add(item);
						JSONArray jsonArray2=jsonObject.optJSONArray("items");
						JSONObject jsonObject2;
						if(jsonArray2!=null&&jsonArray2.length()>0){
							List items2=new ArrayList();
							for(int j=0;j<jsonArray2.length();j++){
								jsonObject2=jsonArray2.optJSONObject(j);
								if(jsonObject2!=null){
									ResultHolder item2=new ResultHolder();
									item2.setName(jsonObject2.optString("name"));
									item2.setValue(jsonObject2.optString("value"));
									items2.add(item2);
								}
							}
							item.setItems(items2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onAccountUpdated(json.optDouble("total"), resultList, date);
			}
		}		
	}	
	
	/**
	 * Averages several months' bills. Each response's total and item values are added into one
	 * ResultHolder per name, kept in first-seen order, while each month's own list goes into
	 * itemLists. Every sum is then divided by the number of months that had a bill and rounded to
	 * two decimals. Example: totals of 50.0 and 70.0 give 60.0, and an item of 10.0 seen in only
	 * one of the two months gives 5.0.
	 */
	private void notifyBillItems(List responses,Date date){
		if(responses!=null&&responses.size()>0&&resultListeners!=null&&resultListeners.size()>0){
			List items=new ArrayList();
			Map itemMap=new HashMap();
			SparseArray itemLists=new SparseArray();
			for(Object obj:responses){
				ApiResponse response=(ApiResponse)obj;		
				JSONObject json=response.getBill();
				if(json!=null){
					List list2=new ArrayList();
					ResultHolder item0=new ResultHolder();
					item0.setName("月总消费");
					item0.setValue(Double.valueOf(json.optDouble("total")));
					list2.add(item0);					
					ResultHolder item2=(ResultHolder)itemMap.get(item0.getName());
					if(item2==null){
						item2=new ResultHolder();
						item2.setName(item0.getName());
						item2.setValue(item0.getValue());
						items.add(item2);
						itemMap.put(item0.getName(),item2);
					} else {
						item2.setValue(Double.valueOf(((Double)item2.getValue())+(Double)item0.getValue()));
					}
					JSONArray jsonArray=json.optJSONArray("items");
					JSONObject jsonObject;
					if(jsonArray!=null&&jsonArray.length()>0){
						for(int i=0;i<jsonArray.length();i++){
							try {
								jsonObject=jsonArray.getJSONObject(i);
								ResultHolder item=new ResultHolder();
								item.setName(jsonObject.optString("name"));
								item.setValue(Double.valueOf(jsonObject.optDouble("value",0.0)));
								list2.add(item);
								item2=(ResultHolder)itemMap.get(item.getName());
								if(item2==null){
									item2=new ResultHolder();
									item2.setName(item.getName());
									item2.setValue(item.getValue());
									items.add(item2);
									itemMap.put(item.getName(),item2);
								} else {
									item2.setValue(Double.valueOf(((Double)item2.getValue())+(Double)item.getValue()));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					StringBuilder sb=new StringBuilder();
					sb.append(response.getYear()).append(response.getMonth());
					// The key is the year followed by the unpadded 0-based month, parsed as an
					// int.
					itemLists.put(DownloadUtils.toInt(sb.toString()),list2);
				}
			}
			// The divisor is itemLists.size(), so responses with no bill do not count as months.
			DecimalFormat df=new DecimalFormat("0.00");
			ResultHolder item;
			for(Object obj:items){				
				item=(ResultHolder)obj;
				if(item.getValue()!=null){
					item.setValue(Double.valueOf(DownloadUtils.toDouble(df.format(((Double)item.getValue())/itemLists.size()))));
				}
			}
			
			StringBuilder sb=new StringBuilder();			
			// This key must match the one the list was stored under: the year, the month and the
			// list size concatenated. Deleting it stops handleSms from driving this batch any
			// further.
			sb.append(((ApiResponse)responses.get(0)).getYear()).append(((ApiResponse)responses.get(0)).getMonth()).append(responses.size());		
			int key=Integer.parseInt(sb.toString());
			pendingQueryLists.delete(key);
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onTariffUpdated(((ApiResponse)responses.get(0)).getYear(), ((ApiResponse)responses.get(0)).getMonth(),responses.size(),items,itemLists,date);
			}
		}		
	}
	/**
	 * Compares the bizs from the reply with this month's stored TYPE_BIZ record. Names in the
	 * record but not in bizs go to localList. Names in bizs but not in the record are marked and
	 * go to remoteList with their value. Both lists stay empty when there is no stored record.
	 */
	private void compareBizs(List bizs,List localList,List remoteList){
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		NoticeInfo cachedItem=dataStore.getMonthNotice(year,month, TYPE_BIZ,imsi);
		JSONObject json;
		if(cachedItem!=null){
			json=jsonParser.parseBizs(cachedItem.getContent());
			if(json!=null){
				Map remoteMap=new HashMap();
				JSONArray jsonArray=json.optJSONArray("bizs");
				JSONObject jsonObject;
				if(jsonArray!=null&&jsonArray.length()>0){
					for(int i=0;i<jsonArray.length();i++){
						try {
							jsonObject=jsonArray.getJSONObject(i);
							remoteMap.put(jsonObject.optString("name"),
									jsonObject.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map localMap=new HashMap();
				if(bizs!=null&&bizs.size()>0){
					for(Object o:bizs){
						ResultHolder item=(ResultHolder)o;
						String key=item.getName();
						if(key!=null){
							// Values are stored as strings, so an Integer 5 becomes "5" in the map
							// placed in remoteList.
							localMap.put(key,""+item.getValue());
							// A name missing from the stored record is flagged on the item itself,
							// so listeners also see it marked in bizs.
							if(remoteMap.get(key)==null){
								item.setFlag(Boolean.valueOf(true));
								Map map=new HashMap();
								map.put(key, localMap.get(key));
								remoteList.add(map);
							}
						}
					}
				}
				for(Object o:remoteMap.keySet()){
					String key=(String)o;
					if(localMap.get(key)==null){
						Map map=new HashMap();
						map.put(key, remoteMap.get(key));
						localList.add(map);
					}
				}

			}
		}
	}
	/**
	 * Turns a parsed business list into ResultHolders and hands listeners the total, free, the
	 * list and its comparison with this month's stored record. When param, the sender number, is
	 * set and an unsubscribe is queued, it replies to the sender with the list index of the
	 * matching business as the cancel command.
	 */
	private void handleBizsJson(String param,JSONObject json,Date date){
		JSONObject jsonObject;
		List bizs=new ArrayList();
		int total=json.optInt("total");
		int free=json.optInt("free");
		JSONArray jsonArray=json.optJSONArray("bizs");
		if(jsonArray!=null){
			for(int i=0;i<jsonArray.length();i++){
				try {
					jsonObject=jsonArray.getJSONObject(i);
					ResultHolder item=new ResultHolder();
					int num=jsonObject.optInt("index",0);
					item.setName(jsonObject.optString("name"));
					item.setValue(Integer.valueOf(jsonObject.optInt("value",0)));
					bizs.add(item);
					// Entries with index 0 or no index are never cancelled. Example: a listed name
					// "A*B" with index 3 and a queued title "AB" both reduce to "AB", so "3" is
					// sent to the sender.
					if(param!=null&&activeBizs.size()>0&&num>0){
						for(int m=0;m<activeBizs.size();m++){
							ContactInfo bizOrder=(ContactInfo) activeBizs.get(m);
							if(bizOrder!=null){
								String tempBiz=bizOrder.getTitle().replace("*","");
								if(item.getName()!=null)
									item.setName(item.getName().replace("*", ""));
								if(tempBiz.equals(item.getName())){
									// Moving the title from orderTimes to cancelTimes switches its
									// limit in checkPendingUnsubscribe from 11 to 6 minutes after
									// the send.
									orderTimes.remove(bizOrder.getTitle());
									cancelTimes.put(bizOrder.getTitle(), System.currentTimeMillis());
									// insertBusinessRecord returns the record id, and it is kept
									// as rank so handleCancelResult can later update that record's
									// status.
									bizOrder.setRank(dataStore.insertBusinessRecord(deviceId, imsi,bizOrder.getTitle(), bizOrder.getLevel(), 2, -1, -1, -1));
									// The cancel command gets its own 300000 ms (5-minute)
									// CancelOrderTimeout.
									sendSmsWithTask(param,Integer.toString(num),TYPE_CANCEL,null,new CancelOrderTimeout(this,TYPE_CANCEL,tempBiz),300000l);								
								}
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}						
			}						
		}  else{
			// With no bizs array at all, every unsubscribe timestamp is cleared, so
			// checkPendingUnsubscribe has nothing left to age for the queued item.
			if(!orderTimes.isEmpty())
				orderTimes.clear();
			if(!cancelTimes.isEmpty())
				cancelTimes.clear();					
		}
		ArrayList localList = new ArrayList();
		ArrayList remoteList = new ArrayList();
		// This runs before handleSms saves the new notice, so the comparison is against the
		// previously stored list.
		compareBizs(bizs,localList,remoteList);
		for(Object obj:resultListeners){
			ResultListener listener=(ResultListener)obj;
			listener.onCallUsageUpdated(total,free,bizs,date,localList,remoteList);
		}		
	}
	
	/**
	 * Passes the fixed province label with the base name, tariff name and tariff info. Missing
	 * keys come through as empty strings from optString.
	 */
	private void notifyTariff(JSONObject json,Date date){
		if(json!=null&&resultListeners!=null&&resultListeners.size()>0){

			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onBizUpdated("江西移动",json.optString("baseName"),json.optString("tariffName"),json.optString("tariffInfo"),date);
			}
		}		
	}
	/**
	 * Needs both the flow reply (json0) and the SMS reply (json1) and does nothing if either is
	 * null. It builds net, wlan, call and sms StatisticsItems with their sub-lists and reports
	 * them in one map through onIntegralUpdated.
	 */
	private void notifyFlowAndCall(JSONObject json0,JSONObject json1,Date date){
		if(json0!=null&&json1!=null&&resultListeners!=null&&resultListeners.size()>0){
			Map map=new HashMap();
			double totalNet=json0.optDouble("netUse");
			double leftNet=json0.optDouble("netLave");
			// optDouble yields NaN for a missing key and NaN > 0 is false, so a reply without net
			// figures leaves the "net" entry out of the map.
			if(totalNet>0||leftNet>0){
				StatisticsItem item=new StatisticsItem();
				item.setName("数据流量");
				item.setUsed(Double.valueOf(totalNet));
				item.setRemaining(Double.valueOf(leftNet));
				JSONArray jsonArray=json0.optJSONArray("netList");
				if(jsonArray!=null&&jsonArray.length()>0){
					List list=new ArrayList();
					for(int i=0;i<jsonArray.length();i++){
						try {
							StatisticsItem item0=new StatisticsItem();
							item0.setName(jsonArray.getJSONObject(i).optString("name"));
							item0.setTotal(Double.valueOf(jsonArray.getJSONObject(i).optDouble("netTotal")));
							item0.setUsed(Double.valueOf(jsonArray.getJSONObject(i).optDouble("netUse")));
							item0.setRemaining(Double.valueOf(jsonArray.getJSONObject(i).optDouble("netLave")));
							item0.setAttribute(jsonArray.getJSONObject(i).optString("attr"));
							list.add(item0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(list);					
				}
				map.put("net", item);
			}
			// The WLAN, call and SMS entries are read with optInt, which truncates fractions, and
			// each is added only when its total is positive.
			int totalWlan=json0.optInt("wlanTotal");
			if(totalWlan>0){
				StatisticsItem item=new StatisticsItem();
				item.setName(json0.optString("wlanName"));			
				item.setTotal(Integer.valueOf(totalWlan));	
				item.setUsed(Integer.valueOf(json0.optInt("wlanUse")));	
				item.setRemaining(Integer.valueOf(json0.optInt("wlanLave")));
				item.setUnit(json0.optString("wlanUnit"));
				JSONArray jsonArray=json0.optJSONArray("wlanList");
				if(jsonArray!=null&&jsonArray.length()>0){
					List list=new ArrayList();
					for(int i=0;i<jsonArray.length();i++){
						try {
							StatisticsItem item0=new StatisticsItem();
							item0.setName(jsonArray.getJSONObject(i).optString("wlanName"));
							item0.setTotal(Integer.valueOf(jsonArray.getJSONObject(i).optInt("wlanTotal")));
							item0.setUsed(Integer.valueOf(jsonArray.getJSONObject(i).optInt("wlanUse")));
							item0.setRemaining(Integer.valueOf(jsonArray.getJSONObject(i).optInt("wlanLave")));
							item0.setUnit(jsonArray.getJSONObject(i).optString("wlanUnit"));	
							list.add(item0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(list);
				}
				map.put("wlan", item);
			}
			int totalCall=json0.optInt("callTotal");
			if(totalCall>0){
				StatisticsItem item=new StatisticsItem();
				item.setName("总通话时长");				
				item.setTotal(Integer.valueOf(totalCall));	
				item.setUsed(Integer.valueOf(json0.optInt("callUse")));	
				item.setRemaining(Integer.valueOf(json0.optInt("callLave")));
				JSONArray jsonArray=json0.optJSONArray("callList");
				if(jsonArray!=null&&jsonArray.length()>0){
					List list=new ArrayList();
					for(int i=0;i<jsonArray.length();i++){
						try {
							StatisticsItem iteminner=new StatisticsItem();
							iteminner.setName(jsonArray.getJSONObject(i).optString("name"));
							iteminner.setTotal(Integer.valueOf(jsonArray.getJSONObject(i).optInt("callTotal")));
							iteminner.setUsed(Integer.valueOf(jsonArray.getJSONObject(i).optInt("callUse")));
							iteminner.setRemaining(Integer.valueOf(jsonArray.getJSONObject(i).optInt("callLave")));
							list.add(iteminner);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(list);
				}
				map.put("call", item);
			}
			int totalSms=json1.optInt("smsTotal");
			if(totalSms>0){
				StatisticsItem item=new StatisticsItem();
				item.setName("免费短信条数");				
				item.setTotal(Integer.valueOf(totalSms));	
				item.setUsed(Integer.valueOf(json1.optInt("smsUse")));	
				item.setRemaining(Integer.valueOf(json1.optInt("smsLave")));
				JSONArray jsonArray=json1.optJSONArray("smsList");
				if(jsonArray!=null&&jsonArray.length()>0){
					List list=new ArrayList();
					for(int i=0;i<jsonArray.length();i++){
						try {
							StatisticsItem itemInner=new StatisticsItem();
							itemInner.setName(jsonArray.getJSONObject(i).optString("name"));
							itemInner.setTotal(Integer.valueOf(jsonArray.getJSONObject(i).optInt("smsTotal")));
							itemInner.setUsed(Integer.valueOf(jsonArray.getJSONObject(i).optInt("smsUse")));
							itemInner.setRemaining(Integer.valueOf(jsonArray.getJSONObject(i).optInt("smsLave")));
							list.add(itemInner);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.setItems(list);
				}
				map.put("sms", item);
			}		
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onIntegralUpdated(map, date);
			}
		}	
		
	}
	
	/**
	 * Creates every map, list and timer. serviceCodes gets no entry for cancel, exchange, exit or
	 * change, because those types send texts supplied by their callers or taken from replies.
	 */
	private void initFields(){
		serviceCodes=new SparseArray();
		serviceCodes.put(TYPE_BILL, "ZD");
		serviceCodes.put(TYPE_CALL, "101");
		serviceCodes.put(TYPE_WLAN, "101");
		serviceCodes.put(TYPE_FLOW, "CXLL");
		serviceCodes.put(TYPE_SMS, "2100");
		serviceCodes.put(TYPE_BIZ, "0000");
		serviceCodes.put(TYPE_MONTHLY, "ZD");
		serviceCodes.put(TYPE_POINTS, "JF");
		orderTimes=new HashMap();
		cancelTimes=new HashMap();
		exchangeTimes=new HashMap();
		exchangeKeys=new HashMap();
		bizTimes=new HashMap();
		bizNumbers=new HashMap();
		pendingBizs=new ArrayList();
		activeBizs=new ArrayList();
		exchangeTasks=new ArrayList();
		pendingQueryLists=new SparseArray();
		optimizeSteps=new SparseIntArray();
		changeTasks=new ArrayList();
		changeTimes=new HashMap();
		cachedResults=new SparseArray();
		timer4=new Timer();
		pendingBills=new SparseArray();
	}



	
	// cached entries look like "<year><month><day>...#x<time>#x<body>" and are reused for three hours
	private boolean hasFreshCache(int type,int year,int month,int day){
		String tempString=(String)cachedResults.get(type);
		if(tempString!=null){
			StringBuilder sb=new StringBuilder();
			// The prefix is the unpadded year, 0-based month and day, so only entries made today
			// match. Unpadded parts can run together, for example month 1 with day 12 and month 11
			// with day 2 both give "112".
			sb.append(year).append(month).append(day);
			if(tempString.startsWith(sb.toString())){
				String[] infos=tempString.split("#x");
				long lastTime=0;
				try {
					// A missing or unparsable time part, including a string with no "#x", leaves
					// lastTime at 0, so the entry counts as stale.
					lastTime=Long.parseLong(infos[1].trim());
				} catch(Exception e){

				}
				// 3 * 3600 * 1000 = 10800000 ms. An entry written two hours ago is reused, and one
				// written four hours ago is not.
				if(System.currentTimeMillis()-lastTime<=3*3600*1000){
					String body=infos[2];
					try {
						// The calling thread is held for 300 ms before the callbacks run.
						Thread.sleep(300l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notifyCallbacks(type, body);	
					// TYPE_CALL shares the WLAN command code, so a cached WLAN reply is also
					// delivered as the TYPE_CALL result.
					if(type==TYPE_WLAN)
						notifyCallbacks(TYPE_CALL, body);
					return true;
				}				
			}
		}
		return false;
	}
	
	/**
	 * Reduces the flow reply to plain MB figures. total is used plus remaining minus the netTotal
	 * of every night or td sub-package, so it covers only general flow. Night and td totals and
	 * uses are summed apart. "use" is present only when parsing succeeds, and the other keys
	 * default to 0.0. Example: netUse 40, netLave 60 and one night package with netTotal 30 and
	 * netUse 10 give total 70, totalNight 30 and useNight 10.
	 */
	private Map parseFlowUsage(String smsBody){
		Map map=new HashMap();
		double total=0.0;
		double totalNight=0.0;
		double totalTd=0.0;
		double useNight=0.0;
		double useTd=0.0;
		JSONObject json=jsonParser.parseFlow(smsBody);
		if(json!=null){
			double use=json.optDouble("netUse");
			total=use+json.optDouble("netLave");
			useNight=0.0;
			JSONArray jsonArray=json.optJSONArray("netList");
			if(jsonArray!=null&&jsonArray.length()>0){
				for(int i=0;i<jsonArray.length();i++){
					JSONObject item=jsonArray.optJSONObject(i);
					String attr=item.optString("attr");
					if(attr!=null&&(attr.equals("night")||attr.equals("td"))){
						if(attr.equals("night")){
							useNight+=item.optDouble("netUse");
							totalNight+=item.optDouble("netTotal");
						} else if(attr.equals("td")){
							useTd+=item.optDouble("netUse");
							totalTd+=item.optDouble("netTotal");
						}
						total-=item.optDouble("netTotal");
					}
				}
			}
			map.put("use",use);
		}
		map.put("total",total);
		map.put("totalTd",totalTd);
		map.put("totalNight",totalNight);
		map.put("useTd",useTd);
		map.put("useNight",useNight);
		return map;
	}
	
	/**
	 * Shortens known error texts into two-line messages for TYPE_WLAN, TYPE_POINTS and TYPE_BIZ,
	 * and only when resultCode is 0. Every other text and type is returned unchanged.
	 */
	@Override
	public String normalizeError(int sourceType,int resultCode, String errorText) {
		switch(sourceType){
			case TYPE_WLAN:
				if(resultCode==0&&errorText!=null){
					if(errorText.indexOf("下账期间暂不提供余额查询")!=-1)
						errorText="已用话费及余额\n正进行月初出帐";
					else if(errorText.indexOf("检查不到您的sim卡,")!=-1){
						errorText="检查不到您的sim卡\n无法执行操作!";
					}
				}				
				break;
			case TYPE_POINTS:
				if(resultCode==0&&errorText!=null){
					if(errorText.indexOf("暂不提供积分查询")!=-1&&errorText.indexOf("号后再查询")!=-1){
						errorText="您的累计积分\n正进行月初出账";
					} else if(errorText.indexOf("检查不到您的sim卡,")!=-1){
						errorText="检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
			case TYPE_BIZ:
				if(resultCode==0&&errorText!=null){
					if(errorText.indexOf("检查不到您的sim卡,")!=-1){
						errorText="检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;
		}
		return errorText;
	}
	/**
	 * Returns the stored business records for sourceType whose title matches no name in this
	 * month's stored business list. Titles are map keys, so with duplicate titles only the last
	 * record survives. Names are compared exactly, without trimming or removing asterisks. With no
	 * stored list, every record is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int sourceType) {
		List inactiveBizs=new ArrayList();
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);
		List recentBizs=dataStore.getBusinessRecords(imsi,sourceType);
		Map map=new HashMap();
		if(recentBizs!=null){
			ContactInfo recentBiz;
			for(int i=0;i<recentBizs.size();i++){
				recentBiz=(ContactInfo)recentBizs.get(i);
				map.put(recentBiz.getTitle(), recentBiz);
			}
		}
		Calendar calendar =Calendar.getInstance();
		NoticeInfo cachedItem=dataStore.getMonthNotice(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), TYPE_BIZ,imsi);
		JSONObject json;
		if(cachedItem!=null){
			json=jsonParser.parseBizs(cachedItem.getContent());
			if(json!=null){
				JSONArray jsonArray=json.optJSONArray("bizs");
				JSONObject jsonObject;
				if(jsonArray!=null){					
					for(int i=0;i<jsonArray.length();i++){
						try {
							jsonObject=jsonArray.getJSONObject(i);		
							if(map.get(jsonObject.optString("name"))!=null)
								map.remove(jsonObject.optString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}						
			}
		}
		inactiveBizs.addAll(map.values());
		return inactiveBizs;
	}
	/**
	 * Lists what is awaited: one map per checkStartTimes entry with type, checkTime and, for
	 * change, cancel and exchange, the queued item's title or name. Those three are left out when
	 * their queue is empty, and exchange also needs the sender to be an exchange number. A queued
	 * order adds one TYPE_EXIT entry. Returns null when the sender passes neither gate.
	 */
	@Override
	public List getPendingChecks(String smsNumber,String smsBody) {
		List pendingTasks=null;
		// The same gate as handleSms. Carrier or exchange senders count only while something is
		// awaited, and order senders always count.
		if((checkStartTimes.size()>0&&(smsNumber.startsWith("10086")||startsWithExchangeNumber(smsNumber)))||startsWithBizNumber(smsNumber)){
			pendingTasks=new ArrayList();
			Map pendingTask;
			for(int i=0;i<checkStartTimes.size();i++){
				pendingTask=new HashMap();
				int type=checkStartTimes.keyAt(i);
				long scheduledTime=(Long)checkStartTimes.valueAt(i);
				pendingTask.put("type",type);
				pendingTask.put("checkTime",scheduledTime);
				switch(type){
				case TYPE_CHANGE:
					if(changeTasks.size()>0){
						pendingTask.put("param",((RecordInfo)changeTasks.get(0)).getTitle());
						pendingTasks.add(pendingTask);
					}
					break;
				case TYPE_CANCEL:
					if(activeBizs.size()>0){
						pendingTask.put("param",((ContactInfo)activeBizs.get(0)).getTitle());
						pendingTasks.add(pendingTask);
					}
					break;
				case TYPE_EXCHANGE:
					if(exchangeTasks.size()>0&&startsWithExchangeNumber(smsNumber)){
						pendingTask.put("param",((PagedItem)exchangeTasks.get(0)).getName());
						pendingTasks.add(pendingTask);
					}
					break;
				default:
					pendingTasks.add(pendingTask);
					break;
				}
			}
			// Only the first bizTimes value is used, paired with the first queued order, because
			// the loop breaks after one pass.
			if(bizTimes.size()>0&&startsWithBizNumber(smsNumber)){
				for(Object o:bizTimes.values()){
					long scheduledTime=(Long)o;
					pendingTask=new HashMap();
					ContactInfo orderBiz=(ContactInfo)pendingBizs.get(0);
					pendingTask.put("type",TYPE_EXIT);
					pendingTask.put("checkTime", scheduledTime);
					pendingTask.put("param",orderBiz.getTitle());
					pendingTasks.add(pendingTask);
					break;
				}
			}
		}
		return pendingTasks;
	}
    /**
     * Prefix test against every bizNumbers key. An empty key, as from an order whose description
     * is empty, matches every sender.
     */
    private boolean startsWithBizNumber(String smsNumber){
		for(Object o:bizNumbers.keySet()){
			String number=(String)o;
			if(smsNumber.startsWith(number))
				return true;
		}
		return false;
    }
    /**
     * Prefix test against the numbers exchangeIntegral sent to.
     */
    private boolean startsWithExchangeNumber(String smsNumber){
		for(Object o:exchangeKeys.keySet()){
			String number=(String)o;
			if(smsNumber.startsWith(number))
				return true;
		}
		return false;
    }	
	/**
	 * True only when this month's stored business list has a name equal to bizName once both are
	 * trimmed and stripped of asterisks. It returns false for null, for a month with no stored
	 * list and for an unparsable list.
	 */
	@Override
	public boolean isBizActive(String bizName) {
		if(bizName!=null){
			boolean isActive=false;
			bizName=bizName.trim().replace("*","");
			Calendar calendar =Calendar.getInstance();
			NoticeInfo cachedItem=dataStore.getMonthNotice(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), TYPE_BIZ,imsi);
			JSONObject json;
			if(cachedItem!=null){
				json=jsonParser.parseBizs(cachedItem.getContent());
				if(json!=null){
					JSONArray jsonArray=json.optJSONArray("bizs");
					if(jsonArray!=null){					
						for(int i=0;i<jsonArray.length();i++){
							try {
								JSONObject jsonObject=jsonArray.getJSONObject(i);
								if(bizName.equals(jsonObject.optString("name").trim().replace("*","")))
									isActive=true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}						
				}
			}
			return isActive;
		} else 
			return false;		
	}
	
	/**
	 * Looks only at the first queued change, because the loop breaks after one pass. A
	 * repeat-activation text returns false so the message stays unhandled. A change prompt is
	 * answered with "是" under a new 5-minute timeout. Success texts close the change with status
	 * 0, and failure or busy texts close it with status 3.
	 */
	private boolean handleChangeResult(String smsNumber,String smsBody,long scheduledTime,int resultCode){
		if(changeTasks!=null&&changeTasks.size()>0){
			for(Object obj:changeTasks){
				RecordInfo task=(RecordInfo)obj;
				// Checked before the success texts, so a message containing both is left
				// unhandled.
				if(smsBody.indexOf("重复开通")!=-1){
					return false;
				} else if(smsBody.indexOf("您正在申请变更")!=-1){
					checkStartTimes.delete(TYPE_CHANGE);
					removeTask(scheduledTime,resultCode);
					// The old wait is closed before the reply goes out, and the reply carries its
					// own ChangeTariffRecordTimeoutTask2.
					sendSmsWithTask(smsNumber,"是",TYPE_CHANGE,null,new ChangeTariffRecordTimeoutTask2(this,TYPE_CHANGE,task),300000l);
					return true;
				} else if(smsBody.indexOf("您已经成功变更")!=-1||smsBody.indexOf("变更为")!=-1||smsBody.indexOf("变更业务已受理")!=-1||smsBody.indexOf("感谢您选用")!=-1){
					changeTasks.remove(task);	
					checkStartTimes.delete(TYPE_CHANGE);
					changeTimes.remove(task.getTitle());
					if(task.getRecordId()>0)
						dataStore.updatePackageChangeStatus(task.getRecordId(),0);
					if(resultListeners!=null&&resultListeners.size()>0){				
						for(ResultListener listener:(List<ResultListener>)resultListeners)
							listener.onSmsSent("办理结果", smsBody, true);
					}
					removeTask(scheduledTime,resultCode);
					return true;
				} else if(smsBody.indexOf("业务受理失败")!=-1||smsBody.indexOf("暂不能办理")!=-1){
					changeTasks.remove(task);		
					checkStartTimes.delete(TYPE_CHANGE);
					changeTimes.remove(task.getTitle());
					if(task.getRecordId()>0)
						dataStore.updatePackageChangeStatus(task.getRecordId(),3);
					if(resultListeners!=null&&resultListeners.size()>0){	
						for(ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onSmsSent("办理结果", smsBody, false);
						}
					}
					removeTask(scheduledTime,resultCode);
					return true;
				} else if(smsBody.indexOf("对不起，系统忙，")!=-1){
					changeTasks.remove(task);	
					checkStartTimes.delete(TYPE_CHANGE);
					changeTimes.remove(task.getTitle());
					if(task.getRecordId()>0)
						dataStore.updatePackageChangeStatus(task.getRecordId(),3);
					if(resultListeners!=null&&resultListeners.size()>0){
						for(ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onSmsSent("办理结果", smsBody, false);
						}
					}	
					removeTask(scheduledTime,resultCode);
					return true;
				}
				break;
			}			
		}		
		return false;		
	}
	/**
	 * Looks only at the first queued exchange. Refusal texts and "我们已受理" close it with stored
	 * status 1, success texts with status 0, and a confirmation prompt is answered with "是". Each
	 * branch removes the item and returns at once, so the for-each loop never continues over the
	 * changed list.
	 */
	private boolean handleExchangeResult(String smsNumber,String smsBody,long scheduledTime,int resultCode){
		if(exchangeTasks.size()>0){
			for(Object obj:exchangeTasks){
				PagedItem task=(PagedItem)obj;
				// The refusal texts cover an outright failure, a gift taken offline, a missing
				// basic function, a month-end refusal and an exchange already made this month.
				if((smsBody.indexOf("兑换不成功")!=-1)||(smsBody.indexOf("兑换编码对应的礼品已经下线")!=-1)||(smsBody.indexOf("所需的基础功能")!=-1&&smsBody.indexOf("导致您无法兑换")!=-1)
						||(smsBody.indexOf("您兑换的")!=-1&&smsBody.indexOf("月末不接受兑换")!=-1)||(smsBody.indexOf("您本月已兑换")!=-1&&smsBody.indexOf("下月再进行兑换")!=-1)){	
					exchangeTimes.remove(task.getName());
					exchangeKeys.remove(task.getSmsNumber());
					if(resultListeners!=null&&resultListeners.size()>0){
						for (ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onSmsConfirmed("兑换结果", smsBody,false);
						}
					}
					exchangeTasks.remove(obj);
					checkStartTimes.delete(TYPE_EXCHANGE);
					if(task.getRecordId()>0)
						dataStore.updateExchangeStatus(task.getRecordId(),1);
					removeTask(scheduledTime,resultCode);
					return true;
				} else if(smsBody.indexOf("回复任意内容确认兑换")!=-1){		
					checkStartTimes.delete(TYPE_EXCHANGE);						
					removeTask(scheduledTime,resultCode);
					sendSmsWithTask(smsNumber,"是",TYPE_EXCHANGE,null,new ExchangeConfirmTimeoutTask(this,TYPE_EXCHANGE,task),300000l);
					return true;
				} else if((smsBody.indexOf("我们已受理")!=-1)){						
					exchangeTimes.remove(task.getName());
					exchangeKeys.remove(task.getSmsNumber());
					if(resultListeners!=null&&resultListeners.size()>0){
						for (ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onSmsConfirmed("兑换结果", smsBody,true);
						}
					}
					exchangeTasks.remove(obj);		
					checkStartTimes.delete(TYPE_EXCHANGE);
					if(task.getRecordId()>0)
						dataStore.updateExchangeStatus(task.getRecordId(),1);
					removeTask(scheduledTime,resultCode);
					return true;
				} else if(smsBody.indexOf("受理成功")!=-1||smsBody.indexOf("您已成功通过短信兑换")!=-1||smsBody.indexOf("兑换成功")!=-1){						
					exchangeTimes.remove(task.getName());
					exchangeKeys.remove(task.getSmsNumber());
					exchangeTasks.remove(obj);
					checkStartTimes.delete(TYPE_EXCHANGE);
					if(task.getRecordId()>0)
						dataStore.updateExchangeStatus(task.getRecordId(),0);
					if(resultListeners!=null&&resultListeners.size()>0){
						for (ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onSmsConfirmed("兑换结果", smsBody, true);
						}
					}
					removeTask(scheduledTime,resultCode);
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * Only senders starting with 10086 or 10658 count. Success texts close each queued unsubscribe
	 * with status 0. A change prompt is answered with the digit or "是" it asks for, or closed with
	 * status 3 when none is recognised. "No need/failed" or "cannot unsubscribe" texts close with
	 * status 3. The iterator removes items safely while walking the list.
	 */
	private boolean handleCancelResult(String smsNumber,String smsBody,long scheduledTime,int resultCode){
		boolean handled=false;
		if(activeBizs.size()>0&&smsBody!=null&&(smsNumber.startsWith("10086")||smsNumber.startsWith("10658"))){
			Iterator iterator=activeBizs.iterator();
			while(iterator.hasNext()){
				ContactInfo bizOrder=(ContactInfo)iterator.next();
				if(smsBody.indexOf("退订成功")!=-1||smsBody.indexOf("成功取消")!=-1||smsBody.indexOf("变更业务已受理")!=-1
						||smsBody.indexOf("成功退订")!=-1||smsBody.indexOf("您已取消")!=-1){
					iterator.remove();
					checkStartTimes.delete(TYPE_CANCEL);
					cancelTimes.remove(bizOrder.getTitle());
					if(bizOrder.getRank()>0)
						dataStore.updateBusinessStatus(bizOrder.getRank(),0);
					if(resultListeners!=null&&resultListeners.size()>0){
						for (ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onCancelResult(bizOrder,"退订结果",smsBody,true);
						}
					}
					removeTask(scheduledTime,resultCode);
					handled=true;
				} else if(smsBody.indexOf("您正申请变更")!=-1){
					String cmd=null;
					if(smsBody.indexOf("回复0")!=-1||smsBody.indexOf("回复“0”")!=-1){
						cmd="0";
					} else if(smsBody.indexOf("回复1")!=-1||smsBody.indexOf("回复“1”")!=-1){
						cmd="1";
					} else if(smsBody.indexOf("回复是")!=-1||smsBody.indexOf("回复“是”")!=-1){
						cmd="是";
					}
					if(cmd!=null){
						// The answer goes straight out through SmsManager with no timeout task, so
						// the TYPE_CANCEL wait stays open for the carrier's final reply.
						SmsManager.getDefault().sendTextMessage(smsNumber, null, cmd, null, null);
					} else {
						iterator.remove();
						checkStartTimes.delete(TYPE_CANCEL);
						cancelTimes.remove(bizOrder.getTitle());
						if(bizOrder.getRank()>0)
							dataStore.updateBusinessStatus(bizOrder.getRank(),3);
						if(resultListeners!=null&&resultListeners.size()>0){
							for (ResultListener listener:(List<ResultListener>)resultListeners){
								listener.onCancelResult(bizOrder,"办理结果",smsBody,false);
							}
						}
						removeTask(scheduledTime,resultCode);
					}
					Log.d("CheckSmsJxImpl","业务办理确认回复： send cmd="+cmd+",sender="+smsNumber);
					handled=true;
				} else if((smsBody.indexOf("无需取消")!=-1&&smsBody.indexOf("取消失败")!=-1)||smsBody.indexOf("不可退订")!=-1){
					iterator.remove();
					checkStartTimes.delete(TYPE_CANCEL);
					cancelTimes.remove(bizOrder.getTitle());
					if(bizOrder.getRank()>0)
						dataStore.updateBusinessStatus(bizOrder.getRank(),3);
					if(resultListeners!=null&&resultListeners.size()>0){
						for (ResultListener listener:(List<ResultListener>)resultListeners){
							listener.onCancelResult(bizOrder,"退订失败",smsBody,false);
						}
					}
					removeTask(scheduledTime,resultCode);
					handled=true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * Builds a list that starts with the month total followed by the named items as strings. An
	 * empty errmsg sends year_int and month_int with the list to onCallDetailsUpdated. Otherwise
	 * the error text goes to onBalanceUpdated with code 3.
	 */
	private void notifyMonthDetail(JSONObject json,Date date){
		if(json!=null&&resultListeners!=null&&resultListeners.size()>0){
			List items=new ArrayList();
			ResultHolder item0=new ResultHolder();
			item0.setName("月总消费");
			item0.setValue(Double.valueOf(json.optDouble("total")));
			items.add(item0);
			JSONArray jsonArray=json.optJSONArray("items");
			JSONObject jsonObject;
			if(jsonArray!=null&&jsonArray.length()>0){
				for(int i=0;i<jsonArray.length();i++){
					try {
						jsonObject=jsonArray.getJSONObject(i);
						ResultHolder item=new ResultHolder();
						item.setName(jsonObject.optString("name"));
						item.setValue(jsonObject.optString("value"));
						items.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				// optString returns "" for a missing key, so a reply without errmsg takes the
				// details path.
				String errorString=json.optString("errmsg");
				if(errorString==null||errorString.length()==0){
					listener.onCallDetailsUpdated(json.optInt("year_int"), json.optInt("month_int"),items, date);
				} else {
					listener.onBalanceUpdated(3,json.optString("errmsg"));	
				}
			}
		}		
	}
	/**
	 * Handles the reply for the queued order. Every path of the loop body ends in break, so only
	 * the first order is examined. Already-ordered texts close it with status 1. A confirmation
	 * prompt is answered with the requested token, or closed with status 3 when none is found.
	 * Success texts close with 0, failure and busy texts with 3. Returns false when nothing
	 * matches, leaving the order queued.
	 */
	private synchronized boolean handleBizResult(String smsNumber, String smsBody, int resultCode) {		
		boolean cancelSucceed=false;
		if(pendingBizs!=null&&pendingBizs.size()>0){
			for(Object o:pendingBizs){
				ContactInfo bizOrder=(ContactInfo)o;
				// These two texts say the service is already ordered and are checked before any
				// other text.
				if((smsBody.indexOf("无需重复订购")==-1&&smsBody.indexOf("您已申请了本项服务")==-1)){
					if(smsBody.indexOf("您将订购")!=-1||smsBody.indexOf("您正申请")!=-1){
						String cmd=null;
						if(smsBody.indexOf("回复0")!=-1||smsBody.indexOf("回复“0”")!=-1){
							cmd="0";
						} else if(smsBody.indexOf("回复1")!=-1||smsBody.indexOf("回复“1”")!=-1){
							cmd="1";
						} else if(smsBody.indexOf("回复是")!=-1||smsBody.indexOf("回复“是”")!=-1){
							cmd="是";
						}
						if(cmd!=null){						
							SmsManager.getDefault().sendTextMessage(smsNumber, null, cmd, null, null);
						} else {
							pendingBizs.remove(bizOrder);
							finishTask(bizOrder,"办理结果",smsBody,3,false,resultCode);	
						}
						Log.d("CheckSmsJxImpl","业务办理确认回复： send cmd="+cmd+",sender="+smsNumber);		
						cancelSucceed=true;
						break;
					} else if(smsBody.indexOf("感谢您订购")!=-1||smsBody.indexOf("变更业务已受理")!=-1||smsBody.indexOf("办理成功")!=-1){
						pendingBizs.remove(bizOrder);
						finishTask(bizOrder,"办理结果",smsBody,0,true,resultCode);		
						// A successful order whose name contains the overlay-package marker also
						// starts FlowTopUpThread.
						if(bizOrder.getTitle()!=null&&bizOrder.getTitle().indexOf("叠加包")!=-1){
							(new FlowTopUpThread(this)).start();
							cancelSucceed=true;	
						} else 
							cancelSucceed=true;		
						break;
					} else if((smsBody.indexOf("办理失败")!=-1||smsBody.indexOf("暂时无法受理该业务")!=-1||smsBody.indexOf("暂不能办理")!=-1||(smsBody.indexOf("已经订购")!=-1&&smsBody.indexOf("无需订购")!=-1))){
						pendingBizs.remove(bizOrder);
						finishTask(bizOrder,"办理结果",smsBody,3,false,resultCode);
						cancelSucceed=true;	
						break;
					} else if(smsBody.indexOf("对不起，系统忙，")!=-1){
						pendingBizs.remove(bizOrder);
						finishTask(bizOrder,"办理结果",smsBody,3,false,resultCode);
						cancelSucceed=true;	
						break;
					} else if(containsAnyKeyword(smsBody, bizOrder.getRegion())){
						pendingBizs.remove(bizOrder);
						finishTask(bizOrder,"办理结果",smsBody,0,true,resultCode);
						cancelSucceed=true;	
						break;
					}
				} else {
					pendingBizs.remove(bizOrder);
					finishTask(bizOrder,"办理结果",smsBody,1,false,resultCode);	
					cancelSucceed=true;	
					break;
				}
				break;
			}
		}
		return cancelSucceed;
	}

	/**
	 * Passes the used amount, the balance and the named items to onNetUsageUpdated. Example:
	 * balance 12.5 with arrearage true is reported as -12.5.
	 */
	private void notifyBalance(JSONObject json,Date date){
		if(json!=null&&resultListeners!=null&&resultListeners.size()>0){
			List items=new ArrayList();
			JSONArray jsonArray=json.optJSONArray("items");
			JSONObject jsonObject;
			if(jsonArray!=null&&jsonArray.length()>0){
				for(int i=0;i<jsonArray.length();i++){
					try {
						jsonObject=jsonArray.getJSONObject(i);
						ResultHolder item=new ResultHolder();
						item.setName(jsonObject.optString("name"));
						item.setValue(jsonObject.optString("value"));
						items.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			double balance;
			if(json.optBoolean("arrearage",false)){
				balance=-json.optDouble("balance");
			} else
				balance=json.optDouble("balance");
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onNetUsageUpdated(json.optDouble("use"),balance,items,date);
			}
		}	
		
	}

	/**
	 * Callers pass only non-null parser output, and the score goes to onMessageCountUpdated.
	 */
	private void notifyScore(JSONObject json,Date date){
		int score=json.optInt("score");
		if(resultListeners!=null&&resultListeners.size()>0){
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onMessageCountUpdated(score);
			}
		}
	}
	
	/**
	 * Full-width commas are turned into ASCII commas before splitting, and empty pieces are
	 * skipped, so "a,,b" checks only a and b. A null keyword string never matches.
	 */
	private boolean containsAnyKeyword(String smsBody,String keywordString){
		if(keywordString!=null){
			keywordString=keywordString.replace("，", ",");
			String[] keywords=keywordString.split(",");
			for (String keyword:keywords){
				if(keyword.length()>0&&smsBody.indexOf(keyword)!=-1)
					return true;
			}
		}
		return false;
	}		
	/**
	 * Routes one incoming message. The first branch takes fee detail for TYPE_CALL. The second
	 * covers any message that is not a bill reply for an awaited bill query: balance, business
	 * list, flow, SMS, points, then the cancel, exchange, change and order queues. The third
	 * collects monthly bill parts, and the fourth takes the bill reply. An unmatched carrier
	 * message within three minutes of the latest send is offered to listeners.
	 */
	@Override
	public boolean handleSms(String smsNumber,String smsBody,int resultCode) {
		boolean handled=false;
		NoticeInfo temp=new NoticeInfo();
		temp.setContent(smsBody);
		temp.setReceiveTime(new Date());
		// Carrier and exchange senders count only while some type is awaited, but order senders
		// always pass, because an order can be waiting with no entry in checkStartTimes.
		if((checkStartTimes.size()>0&&(smsNumber.startsWith("10086")||startsWithExchangeNumber(smsNumber)))||startsWithBizNumber(smsNumber))
		{
			Log.e(MainActivity.TAG,"smsNumber="+smsNumber+",smsBody="+smsBody);
			long scheduledTime;
			Calendar cal=Calendar.getInstance();
			int year=cal.get(Calendar.YEAR);
			int month=cal.get(Calendar.MONTH);
			int day=cal.get(Calendar.DATE);
			JSONObject json;
				
			// TYPE_WLAN uses the same code and the same marker, so this TYPE_CALL check comes
			// first. While both are awaited, the message is parsed as fee detail and the balance
			// wait stays open.
			if(((Long) checkStartTimes.get(TYPE_CALL,Long.valueOf(-1l))).longValue()!=-1l&&smsBody.indexOf("您当前的费用信息为")!=-1){
				scheduledTime=((Long)checkStartTimes.get(TYPE_CALL,Long.valueOf(-1l))).longValue();
				removeTask(scheduledTime,resultCode);
				try {
					json=jsonParser.parseFeeDetail(smsBody);
					if(json!=null){
						dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_CALL, smsBody);
						notifyBillDetail(json,new Date());	
						handled=true;	
						checkStartTimes.delete(TYPE_CALL);
						// An optimize run advances only from a live reply like this one. A query
						// answered from a cache does not call optimizeNext.
						if(optimizing){
							optimizeNext(TYPE_CALL);
						}
						cachedResults.remove(TYPE_CALL);
					} else {
						handled=false;				
					}
				} catch(Exception e){
					checkStartTimes.delete(TYPE_CALL);
					reportError( e.fillInStackTrace(),TYPE_CALL,scheduledTime,new Date().getTime(),smsBody);
				}								
			} else if(((((Long)checkStartTimes.get(TYPE_MONTHLY,Long.valueOf(-1l))).longValue()==-1l&&((Long)checkStartTimes.get(TYPE_BILL,Long.valueOf(-1l))).longValue()==-1l)
					||(smsBody.indexOf("帐单如下")==-1&&smsBody.indexOf("最低消费")==-1&&smsBody.indexOf("代收费业务费用")==-1&&smsBody.indexOf("本月应收合计")==-1))
					&&smsBody.indexOf("没有您要查询的帐单信息")==-1) {
				if(((Long) checkStartTimes.get(TYPE_WLAN,Long.valueOf(-1l))).longValue()!=-1&&smsBody.indexOf("您当前的费用信息为")!=-1){	
					scheduledTime=((Long) checkStartTimes.get(TYPE_WLAN,Long.valueOf(-1l))).longValue();
					removeTask(scheduledTime,resultCode);
					try {
						json=jsonParser.parseBalance(smsBody);
						if(json!=null){
							dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_WLAN, smsBody);
							handled=true;	
							checkStartTimes.delete(TYPE_WLAN);
							cachedResults.remove(TYPE_WLAN);
							notifyBalance(json,new Date());
						}
					} catch(Exception e){
						checkStartTimes.delete(TYPE_WLAN);
						reportError( e.fillInStackTrace(),TYPE_WLAN,scheduledTime,new Date().getTime(),smsBody);
					}							
				} else if(((Long)checkStartTimes.get(TYPE_BIZ,Long.valueOf(-1l))).longValue()!=-1l&&(smsBody.indexOf("除套餐内包含的业务外,您正在使用的包月业务有:")!=-1||smsBody.indexOf("除套餐内包含的业务外，您未使用其他包月增值业务")!=-1)){
					scheduledTime=((Long)checkStartTimes.get(TYPE_BIZ,Long.valueOf(-1l))).longValue();
					removeTask(scheduledTime,resultCode);
					try {
						json=jsonParser.parseBizs(smsBody);
						if(json!=null){
							// The sender is passed so a queued unsubscribe can reply to it with
							// the list index. The notice is saved afterwards, so compareBizs still
							// sees the previous list.
							handleBizsJson(smsNumber,json,new Date());
							dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_BIZ, smsBody);
							handled=true;
							checkStartTimes.delete(TYPE_BIZ);
							if(optimizing){
								optimizeNext(TYPE_BIZ);
							}				
						}
					} catch(Exception e){
						checkStartTimes.delete(TYPE_BIZ);
						reportError( e.fillInStackTrace(),TYPE_BIZ,scheduledTime,new Date().getTime(),smsBody);
					}							
				} else if(((Long)checkStartTimes.get(TYPE_FLOW,Long.valueOf(-1l))).longValue()!=-1l&&(smsBody.indexOf("您订购的流量套餐包")!=-1||smsBody.indexOf("未查到你的流量使用情况")!=-1)){
					scheduledTime=((Long) checkStartTimes.get(TYPE_FLOW,Long.valueOf(-1l))).longValue();
					removeTask(scheduledTime,resultCode);
					try {
						json=jsonParser.parseFlow(smsBody);
						if(json!=null){
							dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_FLOW, smsBody);							
							handled=true;
							checkStartTimes.delete(TYPE_FLOW);
							// If the SMS reply is still the emptyJson placeholder, the flow result
							// waits here. A null parse leaves the flow placeholder and the
							// TYPE_FLOW wait in place.
							pendingBills.put(TYPE_FLOW,json);
						} else {
							handled=false;
						}
						
						// flow and sms usage are reported together once both replies arrived
						if(pendingBills.get(TYPE_FLOW)!=emptyJson&&pendingBills.get(TYPE_SMS)!=emptyJson){
							JSONObject json1=(JSONObject)pendingBills.get(TYPE_SMS);
							// Clearing both entries lets queryFreeUsage send a new pair later.
							pendingBills.clear();	
							notifyFlowAndCall(json,json1,new Date());
							if(optimizing){
								// The flow/SMS pair completes the single TYPE_FLOW optimize step,
								// because TYPE_SMS is not one of the steps.
								optimizeNext(TYPE_FLOW);
							}
						}
					} catch(Exception e){
						checkStartTimes.delete(TYPE_FLOW);
						reportError( e.fillInStackTrace(),TYPE_FLOW,scheduledTime,new Date().getTime(),smsBody);
					}							
				} else if(((Long)checkStartTimes.get(TYPE_SMS,Long.valueOf(-1l))).longValue()!=-1l&&(smsBody.indexOf("您的短信套餐可消费短信")!=-1||smsBody.indexOf("您不属于动感地带品牌用户，不用办理该业务")!=-1)){
					scheduledTime=((Long)checkStartTimes.get(TYPE_SMS,Long.valueOf(-1l))).longValue();
					removeTask(scheduledTime,resultCode);
					try {
						json=jsonParser.parseSms(smsBody);
						if(json!=null){
							dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_SMS, smsBody);								
							handled=true;
							checkStartTimes.delete(TYPE_SMS);
							pendingBills.put(TYPE_SMS,json);
						} else {
							handled=false;
						}				
						if(pendingBills.get(TYPE_FLOW)!=emptyJson&&pendingBills.get(TYPE_SMS)!=emptyJson){	
							JSONObject json1=(JSONObject)pendingBills.get(TYPE_FLOW);
							pendingBills.clear();
							notifyFlowAndCall(json1,json,new Date());
							if(optimizing){
								optimizeNext(TYPE_FLOW);
							}
						}							
					} catch(Exception e){
						checkStartTimes.delete(TYPE_SMS);
						reportError( e.fillInStackTrace(),TYPE_SMS,scheduledTime,new Date().getTime(),smsBody);
					}							
				} else if(((Long)checkStartTimes.get(TYPE_POINTS,Long.valueOf(-1l))).longValue()!=-1l&&smsBody.indexOf("目前可兑换积分")!=-1){
					scheduledTime=((Long)checkStartTimes.get(TYPE_POINTS,Long.valueOf(-1l))).longValue();
					removeTask(scheduledTime,resultCode);
					try {
						json=jsonParser.parseScore(smsBody);
						if(json!=null){
							dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_POINTS, smsBody);
							notifyScore(json,new Date());
							handled=true;		
							checkStartTimes.delete(TYPE_POINTS);
						}
					} catch(Exception e){
						checkStartTimes.delete(TYPE_POINTS);
						reportError( e.fillInStackTrace(),TYPE_POINTS,scheduledTime,new Date().getTime(),smsBody);
					}							
				} else if(((Long)checkStartTimes.get(TYPE_CANCEL,Long.valueOf(-1l))).longValue()!=-1&&activeBizs.size()>0){
					scheduledTime=((Long)checkStartTimes.get(TYPE_CANCEL,Long.valueOf(-1l))).longValue(); 
					handled=handleCancelResult(smsNumber,smsBody,scheduledTime, resultCode);
				} else if(((Long)checkStartTimes.get(TYPE_EXCHANGE,Long.valueOf(-1l))).longValue()!=-1&&exchangeTasks.size()>0&&((startsWithExchangeNumber(smsNumber)))){
					scheduledTime=((Long)checkStartTimes.get(TYPE_EXCHANGE,Long.valueOf(-1l))).longValue(); 
					handled=handleExchangeResult(smsNumber,smsBody,scheduledTime, resultCode);
				} else if(((Long)checkStartTimes.get(TYPE_CHANGE,Long.valueOf(-1l))).longValue()!=-1&&changeTasks.size()>0){
					scheduledTime=((Long)checkStartTimes.get(TYPE_CHANGE,Long.valueOf(-1l))).longValue(); 
					handled=handleChangeResult(smsNumber,smsBody,scheduledTime, resultCode);
				} else if(bizTimes.size()>0&&startsWithBizNumber(smsNumber)){
					handled=handleBizResult(smsNumber,smsBody,resultCode);
				} else {
					handled=false;
				}
			} else if(((Long)checkStartTimes.get(TYPE_MONTHLY,Long.valueOf(-1l))).longValue()!=-1l){
				scheduledTime=((Long)checkStartTimes.get(TYPE_MONTHLY,Long.valueOf(-1l))).longValue(); 
				try {
					if(smsBody.indexOf("没有您要查询的帐单信息")!=-1){
						scheduledTime=((Long)checkStartTimes.get(TYPE_MONTHLY,Long.valueOf(-1l))).longValue(); 
						removeTask(scheduledTime,resultCode);
						checkStartTimes.delete(TYPE_MONTHLY);
						notifyCallbacks(TYPE_MONTHLY,smsBody);
					} else {
						// the monthly bill comes in four messages, joined with "jxbiz"
						if(pendingSms==null){
							pendingSms=smsBody;
							Log.d("CheckSmsJxImpl","------------设置任务-----------");
							// The first part arms CheckSmsTask on timer4 for smsTimeoutMillis, and
							// the task is cancelled when the fourth part arrives.
							smsTimeoutTask=new CheckSmsTask(this,resultCode);
							timer4.schedule(smsTimeoutTask, smsTimeoutMillis);
						} else {
							pendingSms=pendingSms+"jxbiz"+smsBody;
						}					
						String[] tokens=pendingSms.split("jxbiz");
						// Exactly four parts are needed. Example: after three messages the split
						// gives three tokens, nothing is parsed, and pendingSms keeps growing.
						if(tokens!=null&&tokens.length==4){	
							if(smsTimeoutTask!=null){
								smsTimeoutTask.cancel();		
								Log.d("CheckSmsJxImpl","-------取消任务---------");
							}
							int year1,month1;
							ApiResponse response=(ApiResponse)pendingPayloads.get(TYPE_MONTHLY);
							if(response!=null){
								year1=response.getYear();
								// The parser gets the 1-based month, while saveNotice stores the
								// 0-based month with day 0 and type 3 (TYPE_MONTHLY), which is
								// what queryMonthBill later looks up.
								month1=response.getMonth()+1;	
								json=jsonParser.parseMonthBill(pendingSms,year1,month1);
								if(json!=null){
									dataStore.saveNotice(iccid,imsi,deviceId,bizCode,response.getYear(),response.getMonth(),0, 3, pendingSms);		
									notifyMonthDetail(json,new Date());	
									handled=true;	
									pendingPayloads.delete(TYPE_MONTHLY);
									ApiResponse response0;
									// Advances only the first queued batch. It fills the bill of
									// the response for this month, sends at most one other month's
									// pending command, and reports the batch once every response
									// has a bill.
									if(pendingQueryLists.size()>0){
										List list=(List) pendingQueryLists.valueAt(0);
										int hasSent=0;
										int completedCount=0;
										for(Object o:list){
											response0=(ApiResponse)o;
											if(response0.getBill()!=null){
												completedCount++;
											} else if(response0.getYear()==response.getYear()&&response0.getMonth()==response.getMonth()){
												response0.setBill(json);
												response0.setPendingCommand((String)null);
												completedCount++;
											} else if(response0.getPendingCommand()!=null&&hasSent==0){
												sendSms("10086",response0.getPendingCommand(),TYPE_MONTHLY,response0,300000l);
												hasSent++;
											}							
										}
										// completedCount counts responses that already had a bill
										// plus the one just filled, so the batch is reported only
										// when it reaches the list size.
										if(completedCount==list.size())
											notifyBillItems(list,new Date());
									}	
									cachedResults.remove(TYPE_MONTHLY);
								}
							} else 
								checkStartTimes.delete(TYPE_MONTHLY);
							// The TYPE_MONTHLY start time is read again before the wait is closed
							// and pendingSms is cleared, so the next message starts a new set of
							// parts.
							scheduledTime=((Long)checkStartTimes.get(TYPE_MONTHLY,Long.valueOf(-1l))).longValue();
							removeTask(scheduledTime,resultCode);
							checkStartTimes.delete(TYPE_MONTHLY);
							pendingSms=null;
						}				
					}
				} catch(Exception e){
					// Errors are reported with the 1-based month of the awaited response, and only
					// when such a response is present.
					checkStartTimes.delete(TYPE_MONTHLY);
					ApiResponse response0=(ApiResponse)pendingPayloads.get(TYPE_MONTHLY);
					if(response0!=null)
						reportError(e.fillInStackTrace(),TYPE_MONTHLY,scheduledTime,new Date().getTime(),smsBody,response0.getYear(),response0.getMonth()+1);
				}		
			} else if(((Long)checkStartTimes.get(TYPE_BILL,Long.valueOf(-1l))).longValue()!=-1l&&(smsBody.indexOf("帐单如下")!=-1||smsBody.indexOf("没有您要查询的帐单信息")!=-1)){
				scheduledTime=((Long)checkStartTimes.get(TYPE_BILL,Long.valueOf(-1l))).longValue(); 
				removeTask(scheduledTime,resultCode);
				try {
					json=jsonParser.parseTariff(smsBody);
					if(json!=null){
						dataStore.saveNotice(iccid,imsi,deviceId,bizCode,year,month, day,TYPE_BILL, smsBody);	
						notifyTariff(json,new Date());	
						handled=true;	
						checkStartTimes.delete(TYPE_BILL);		
						if(optimizing){
							optimizeNext(TYPE_BILL);
						}
					}
				} catch(Exception e){
					checkStartTimes.delete(TYPE_BILL);
					reportError( e.fillInStackTrace(),TYPE_BILL,scheduledTime,new Date().getTime(),smsBody);
				}
			}
		}
		// Fallback for carrier or exchange senders whose message matched no handler.
		if(!handled&&(smsNumber.startsWith("10086")||startsWithExchangeNumber(smsNumber))){
			long lastTime=0;
			for(int i=0;i<sentTimes.size();i++){
				Long sentTime=(Long)sentTimes.valueAt(i);
				if(sentTime!=null&&sentTime>lastTime){
					lastTime=sentTime;
				}
			}		
			// The window is 3 * 60 * 1000 = 180000 ms after the latest entry in sentTimes. Within
			// it, the message counts as handled even when no pending entries are found. With no
			// sends recorded, lastTime stays 0 and nothing is claimed.
			if (lastTime!=0&&System.currentTimeMillis()-lastTime<3*60*1000l) {			
				List pendingTasks=getPendingChecks(smsNumber, smsBody);
				if(pendingTasks!=null&&pendingTasks.size()>0){
					if(resultListeners!=null&&resultListeners.size()>0){
						for(Object obj:resultListeners){
							ResultListener listener=(ResultListener)obj;
							listener.onSmsRecordsLoaded(smsNumber, smsBody, pendingTasks);
						}
					}
				}
				handled=true;	
			}		 
		}
		return handled;
	}

	/**
	 * Drops queued orders sent more than 360000 ms (six minutes) ago, marking their record with
	 * status 4 and removing their number keys. While an order is still queued, listeners get the
	 * one-at-a-time notice and the method returns true.
	 */
	@Override
	public boolean checkPendingBiz(String unused0,String unused2,String unused3) {
		boolean handled=false;
		ContactInfo pendingBiz;
		String key;
		for(int i=0;i<pendingBizs.size();i++){
			pendingBiz=(ContactInfo)pendingBizs.get(i);
			if(pendingBiz!=null){
				StringBuffer sb=new StringBuffer(pendingBiz.getUrl());
				sb.append("_").append(pendingBiz.getDescription()).append("_").append(pendingBiz.getTitle());
				key=sb.toString();	
				Long sendTime=(Long) bizTimes.get(key);	
				// The send time comes from bizTimes under the same url_description_title key that
				// subscribeBiz wrote.
				if(System.currentTimeMillis()-sendTime>6*60*1000){
					pendingBizs.remove(i);
					bizTimes.remove(key);
					bizNumbers.remove(pendingBiz.getDescription());
					bizNumbers.remove(pendingBiz.getWebsite());
					if(pendingBiz.getRank()>0)
						dataStore.updateBusinessStatus(pendingBiz.getRank(),4);
				}		
			}			
		}
		if(pendingBizs.size()>0){
			pendingBiz=(ContactInfo)pendingBizs.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onOrderResult(pendingBiz,"温馨提示","同一时刻只能办理一个业务，正在办理的是： "+pendingBiz.getTitle()+"，请您关闭“温馨提示”框等候！",false);	
				}
			}	
			handled=true;
		}
		return handled;
	}

	/**
	 * Returns the first positive value from this month's stored business list whose name contains
	 * the keyword for serviceType: 1 is WLAN, 2 is data flow, 3 is SMS. Example: serviceType 3
	 * with an entry whose name contains "短信" and whose value is 5 returns 5.0. Any other
	 * serviceType, a missing list or no match gives 0.
	 */
	@Override
	public double getFee(int serviceType) {
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		JSONArray jsonArray=null;
		String keyword=null;
		NoticeInfo cachedItem=dataStore.getMonthNotice(year,month,TYPE_BIZ,imsi);
		JSONObject json;
		if(cachedItem!=null&&cachedItem.getContent()!=null){
			json=jsonParser.parseBizs(cachedItem.getContent());
			if(json!=null){
				jsonArray=json.optJSONArray("bizs");
			}
		}
		

		if(jsonArray!=null&&jsonArray.length()>0){
			switch(serviceType){
			case 1:
				keyword="WLAN";
				break;
			case 2:
				keyword="数据流量";
				break;
			case 3:
				keyword="短信";
				break;
			}			
			if(keyword!=null){
				for(int i=0;i<jsonArray.length();i++){
					try {
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						if(jsonObject!=null){
							String name=jsonObject.optString("name");
							double fee=jsonObject.optDouble("value");
							if(name.indexOf(keyword)!=-1&&fee>0){
								return fee;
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
	 * Balance query. cacheAge from 1 to 60000 ms skips the in-memory cache and checks the stored
	 * notice against that age. cacheAge 0 accepts any stored notice from this month. Larger ages
	 * first try hasFreshCache. Example: cacheAge 20000 uses a stored notice less than 20 s old,
	 * and otherwise sends the TYPE_WLAN code.
	 */
	@Override
	public void queryBaseInfo(long cacheAge, long timeout) {
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		int day=cal.get(Calendar.DATE);
		boolean needReply=cacheAge<=60000&&cacheAge!=0;
		if(needReply||!hasFreshCache(TYPE_WLAN,year,month,day)){
			boolean replied=false;
			NoticeInfo cachedItem=dataStore.getMonthNotice(year,month,TYPE_WLAN,imsi);
			// The cacheAge 0 test means a stored notice of any age is reused, and an SMS is sent
			// only when this month has none.
			if(cachedItem!=null&&(System.currentTimeMillis()-cachedItem.getReceiveTime().getTime()<cacheAge||cacheAge==0)){
				JSONObject json=jsonParser.parseBalance(cachedItem.getContent());
				if(json!=null){
					notifyBalance(json,cachedItem.getReceiveTime());
					replied=true;
				}
			}
			
			if(!replied){
				sendSms("10086", (String) serviceCodes.get(TYPE_WLAN), TYPE_WLAN, null, timeout);
			}
		}
		
	}
	/**
	 * Drops a queued unsubscribe 660000 ms after it was requested or 360000 ms after its cancel
	 * index was sent, marking its record with status 4 when it has an id. While one remains,
	 * listeners get the one-at-a-time notice and the method returns true.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String unused) {
		ContactInfo pendingBiz;
		int resendAfterMillis=60*1000;
		String key;
		for(int i=0;i<activeBizs.size();i++){
			boolean needDelete=false;
			pendingBiz=(ContactInfo)activeBizs.get(i);
			if(pendingBiz!=null){
				key=pendingBiz.getTitle();
				Long sendTime=(Long) orderTimes.get(key);
				if(sendTime!=null&&(System.currentTimeMillis()-sendTime)>resendAfterMillis*11){
					needDelete=true;
					orderTimes.remove(key);
				}
					
				sendTime=(Long) cancelTimes.get(key);
				if(sendTime!=null&&(System.currentTimeMillis()-sendTime)>resendAfterMillis*6){
					needDelete=true;
					cancelTimes.remove(key);
				}
					
				if(needDelete){
					activeBizs.remove(i);		
					if(pendingBiz.getRank()>0)
						dataStore.updateBusinessStatus(pendingBiz.getRank(),4);
				}
					
			}			
		}
			
		if(activeBizs.size()>0){
			pendingBiz=(ContactInfo)activeBizs.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onCancelResult(pendingBiz,"温馨提示","同一时刻只能退订一个业务，正在退订的是："+pendingBiz.getTitle()+"，请您关闭“温馨提示”框等候！",false);	
				}
			}	
			return true;
		} else
			return false;
	}
	/**
	 * Fee-detail query, following the same cache rules as queryBaseInfo but for TYPE_CALL. The
	 * ApiResponse sent with the command carries the current year and 0-based month.
	 */
	@Override
	public void queryBalance(long cacheAge, long timeout) {
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		int day=cal.get(Calendar.DATE);
		boolean needReply=cacheAge<=60000&&cacheAge!=0;
		if(needReply||!hasFreshCache(TYPE_CALL,year,month,day)){
			boolean replied=false;
			NoticeInfo cachedItem=dataStore.getMonthNotice(year,month,TYPE_CALL, imsi);
			if(cachedItem!=null&&(System.currentTimeMillis()-cachedItem.getReceiveTime().getTime()<cacheAge||cacheAge==0)){
				JSONObject json=jsonParser.parseFeeDetail(cachedItem.getContent());
				if(json!=null){
					notifyBillDetail(json,cachedItem.getReceiveTime());
					replied=true;
				}
			}
			
			if(!replied){
				StringBuilder sb=new StringBuilder((String)serviceCodes.get(TYPE_CALL));
				ApiResponse response=new ApiResponse();
				response.setYear(year);
				response.setMonth(month);
				sendSms("10086",sb.toString(),TYPE_CALL,response,timeout);
			}
			
		}				
	}
	
	/**
	 * Drops an exchange 660000 ms (11 minutes) after it was sent, removing its number key and
	 * marking its record with status -2. While one remains, listeners get the one-at-a-time
	 * notice.
	 */
	@Override
	public boolean checkPendingExchange(String unused) {
		PagedItem task;
		if(exchangeTasks.size()>0){
			for(int i=0;i<exchangeTasks.size();i++){
				task=(PagedItem)exchangeTasks.get(i);
				if(task!=null){
					String key=task.getName();
					Long sendTime=(Long) exchangeTimes.get(key);
					if(sendTime!=null&&(System.currentTimeMillis()-sendTime)>11*60*1000){
						exchangeTimes.remove(key);	
						exchangeKeys.remove(task.getSmsNumber());
						exchangeTasks.remove(i);	
						if(task.getRecordId()>0)
							dataStore.updateExchangeStatus(task.getRecordId(),-2);
					}
				}
			}
		}
		
		if(exchangeTasks.size()>0){
			task=(PagedItem)exchangeTasks.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onSmsConfirmed("温馨提示","同一时刻只能兑换一个商品，正在兑换的是："+task.getName()+"，请您关闭“温馨提示”框等候！",false);
				}			
			}
			return true;
		} else 
			return false;
		
	}	
	/**
	 * Uses stored notices only when this month has both a flow and an SMS notice, received within
	 * five minutes of each other, and the flow notice is younger than cacheAge. Example: flow
	 * stored at 10:00:00 and SMS at 10:03:00 give a span of -180000 ms, inside the ±300000 window.
	 * Otherwise it sends both commands.
	 */
	@Override
	public void queryFreeUsage(long cacheAge, long timeout) {
		boolean replied=false;
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		NoticeInfo cachedItem=dataStore.getMonthNotice(year,month,TYPE_FLOW,imsi);
		NoticeInfo cachedItem2=dataStore.getMonthNotice(year,month,TYPE_SMS,imsi);
		if(cachedItem!=null&&cachedItem2!=null){
			long span=cachedItem.getReceiveTime().getTime()-cachedItem2.getReceiveTime().getTime();
			if(span>-300000&&span<300000){
				if(cachedItem!=null&&System.currentTimeMillis()-cachedItem.getReceiveTime().getTime()<cacheAge){
					JSONObject json0=jsonParser.parseFlow(cachedItem.getContent());
					JSONObject json1=jsonParser.parseSms(cachedItem2.getContent());
					if(json0!=null&&json1!=null){
						notifyFlowAndCall(json0,json1,cachedItem.getReceiveTime());
						replied=true;
					}				
				}
			}			
		}
		
		// An empty pendingBills means no pair is in flight. Both placeholders are set before
		// sending so handleSms waits for the second reply.
		if(!replied&&pendingBills.size()==0){
			pendingBills.put(TYPE_FLOW,emptyJson);
			pendingBills.put(TYPE_SMS,emptyJson);
			sendSmsWithTask("10086", (String) serviceCodes.get(TYPE_FLOW), TYPE_FLOW, null, new FlowQueryTimeoutTask(this,TYPE_FLOW), timeout);
			sendSmsWithTask("10086", (String) serviceCodes.get(TYPE_SMS), TYPE_SMS, null, new FlowQueryTimeoutTask(this,TYPE_SMS), timeout);
		}
	}
	/**
	 * Drops a package change 660000 ms after it was sent, marking its record with status -2. While
	 * one remains, listeners get the one-at-a-time notice and the method returns true.
	 */
	@Override
	public boolean checkPendingPackageChange(String unused) {
		if(changeTasks.size()>0){
			int resendAfterMillis=60*1000;
			for(int i=0;i<changeTasks.size();i++){
				RecordInfo task=(RecordInfo)changeTasks.get(i);
				if(task!=null){
					String key=task.getTitle();
					Long sendTime=(Long) changeTimes.get(key);
					if(sendTime!=null&&(System.currentTimeMillis()-sendTime)>resendAfterMillis*11){
						changeTimes.remove(key);	
						changeTasks.remove(i);	
						if(task.getRecordId()>0)
							dataStore.updatePackageChangeStatus(task.getRecordId(),-2);
					}
				}				
			}
		}
		
		if(changeTasks.size()>0){
			RecordInfo task=(RecordInfo)changeTasks.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onSmsSent("温馨提示","同一时刻只能更换一个资费套餐，正在更换的是："+task.getTitle()+"，请您关闭“温馨提示”框等候！",false);
				}			
			}
			return true;
		} else 
			return false;
	}


	/**
	 * Decides whether to suggest a flow top-up. It compares device-measured bytes for this month
	 * with the figures in this month's stored flow notice, then returns configured or built-in
	 * offers when the remaining general flow is at or below the threshold from loadNetSettings.
	 * Returns null when there is no notice or enough remains.
	 */
	@Override
	public List getFlowSuggestions() {	
		List bizs=null;	
		long netUsed=0;	
		Calendar calendar =Calendar.getInstance();		
		int year=calendar.get(Calendar.YEAR);	
		int month=calendar.get(Calendar.MONTH);		
		UsageStatistics statistics=getMonthStatistics(year, month, true);
		if(statistics!=null){
			netUsed=statistics.getSentBytes()+statistics.getReceivedBytes()+statistics.getExtraBytes();
		}
		NoticeInfo cachedItem=dataStore.getMonthNotice(year,month,TYPE_FLOW,imsi);
		if(cachedItem!=null&&cachedItem.getContent()!=null){
			Map map=parseFlowUsage(cachedItem.getContent());
			double netTotal=(Double) map.get("total");	
			// netLeft and tdLeft hold the used MB reported in the notice ("use" and "useTd"), not
			// the amount remaining.
			double netLeft=(Double)map.get("use");
			double tdTotal=(Double) map.get("totalTd");	
			double tdLeft=(Double)map.get("useTd");	
			// When measured use exceeds reported use by more than 8388608 bytes (8 MB), usage is
			// rebuilt as reported use plus bytes measured since the notice's day and hour, with
			// received bytes replaced by getFreeQuota. Example: 120 MB measured against 100 MB
			// reported differs by 20 MB, so it is rebuilt.
			if((netUsed-((long)(netLeft*1024*1024)))>8*1024*1024){		
				calendar.setTime(cachedItem.getReceiveTime()); 
				UsageStatistics statistics0=dataStore.getUsageSince(imsi,year,month,calendar.get(Calendar.DATE),calendar.get(Calendar.HOUR_OF_DAY));	
				if(statistics0!=null){
					statistics0.setReceivedBytes(getFreeQuota(year, month, 0));
					netUsed=(long)(netLeft*1024l*1024l)+statistics0.getSentBytes()+statistics0.getReceivedBytes()+statistics0.getExtraBytes();	
				}
			}
			// Reported night and TD use in MB are taken off in bytes, since 1 MB is 1048576 bytes
			// here.
			double tempLeft=(Double)map.get("useNight");
			if(tempLeft>0){
				netUsed=netUsed-(long)(tempLeft*1024*1024);		
			}
			if(tdLeft>0){
				netUsed=netUsed-(long)(tdLeft*1024*1024);		
			}			
			// For notices that contain "随意玩", traffic measured between 23 and 6 on the notice's
			// day is also subtracted.
			if(cachedItem.getContent().indexOf("随意玩")!=-1){
				Calendar cal=Calendar.getInstance();
				cal.setTime(cachedItem.getReceiveTime()); 
				int nightYear=cal.get(Calendar.YEAR);	
				int nightMonth=cal.get(Calendar.MONTH);
				int nightDay=cal.get(Calendar.DATE);
				UsageStatistics statistics0=dataStore.getUsageBetweenHours(imsi,nightYear,nightMonth,nightDay,23,6);	
				if(statistics0!=null){
					netUsed=netUsed-(statistics0.getSentBytes()+statistics0.getReceivedBytes());	
				}				
			}
			// Each business opened since the notice whose name contains both "5元" and "叠加包" adds
			// 30 MB to the general total.
			List oItems=dataStore.getOpenedBusinessesSince(imsi, cachedItem.getReceiveTime());
			Map item;
			String bizName;
			for(Object obj:oItems){
				item=(Map)obj;
				bizName=(String)item.get("name");
				if(bizName!=null&&bizName.indexOf("5元")!=-1&&bizName.indexOf("叠加包")!=-1){			
					netTotal=netTotal+30;
				}
			}
			ScheduleItem schedule0=loadNetSettings();
			// Remaining MB is netTotal minus netUsed / 1048576. Example: netTotal 70 and netUsed
			// 66060288 bytes (63 MB) leave 7, which triggers a suggestion with a threshold of 9.
			if(netTotal-(double)netUsed/1024/1024<=schedule0.getThreshold()){
				// With no TD allowance, the configured recommendations are returned. If none are
				// configured, a built-in offer is returned whose code DJ5 goes to 10086 and whose
				// region holds the success keyword.
				if(tdTotal==0){
					bizs=new ArrayList();
					List configBizs=schedule0.getRecommendations();
					if(configBizs==null||configBizs.size()==0){	
						ContactInfo bizInfo=new ContactInfo();
						bizInfo.setName("net");
						bizInfo.setUrl("DJ5");
						bizInfo.setDescription("10086");
						bizInfo.setTitle("5元流量叠加包");
						bizInfo.setRegion("成功订购5元30M流量套餐叠加包");
						bizInfo.setImagePath("流量已不足9M，建议开通5元加油包\n超流量费30元，优化后可省25元。");
						bizInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						bizInfo.setPriority(1);
						bizInfo.setTotal(2);
						bizs.add(bizInfo);
					} else {
						ContactInfo bizInfo;
						for(Object obj:configBizs){
							bizInfo=(ContactInfo)obj;	
							bizInfo.setPriority(1);
							bizInfo.setTotal(2);
							bizs.add(bizInfo);
						}		
					}	
					return bizs;
				} else if(netTotal-(netLeft-tempLeft-tdLeft)<=schedule0.getThreshold()){
					bizs=new ArrayList();	
					double tdRemain=tdTotal-tdLeft;
					calendar.setTime(cachedItem.getReceiveTime()); 
					UsageStatistics holder=dataStore.getUsageSince(imsi, year,month,calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY));
					double tdUsed=0;
					if(holder!=null)
						tdUsed=(holder.getSentBytes()+holder.getReceivedBytes())/1024l/1024l;
					ContactInfo bizInfo=null;
					List configBizs=schedule0.getRecommendations();
					if(configBizs==null||configBizs.size()==0){	
						bizInfo=new ContactInfo();
						bizInfo.setName("net");
						bizInfo.setUrl("DJ5");
						bizInfo.setDescription("10086");
						bizInfo.setTitle("5元流量叠加包");
						bizInfo.setRegion("成功订购5元30M流量套餐叠加包");
						bizInfo.setImagePath("流量已不足9M，建议开通5元加油包\n超流量费30元，优化后可省25元。");
						bizInfo.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						bizInfo.setPriority(1);
						bizInfo.setTotal(2);
						bizs.add(bizInfo);	
					}
					// If the TD allowance is also low, configured offers get their all-low
					// tips. Otherwise the default offer gets the TD hint, or configured offers get
					// their normal-low tips.
					if(tdRemain-tdUsed<=schedule0.getThreshold()){	
						if(configBizs!=null&&configBizs.size()>0){
							for(Object o:configBizs){
								ContactInfo bizInfo0=(ContactInfo)o;
								if((!DownloadUtils.isEmpty(bizInfo0.getAllLowTip()))&&(!DownloadUtils.isEmpty(bizInfo0.getAllLowDetail()))){
									bizInfo0.setImagePath(bizInfo0.getAllLowTip());
									bizInfo0.setContent(bizInfo0.getAllLowDetail());
								}
								bizInfo0.setPriority(1);
								bizInfo0.setTotal(2);
								bizs.add(bizInfo0);
							}
							return bizs;
						}
					} else {
						if(bizInfo!=null){
							bizInfo.setImagePath("普通流量已不足9M，建议开通5元叠加包\n优化后可省25元。");
							bizInfo.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通5元流量叠加包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
							return bizs;
						}
						for(Object o:configBizs){
							ContactInfo bizInfo0=(ContactInfo)o;	
							if((!DownloadUtils.isEmpty(bizInfo0.getNormalLowTip()))&&(!DownloadUtils.isEmpty(bizInfo0.getNormalLowDetail()))){
								bizInfo0.setImagePath(bizInfo0.getNormalLowTip());
								bizInfo0.setContent(bizInfo0.getNormalLowDetail());
							}	
							bizInfo0.setPriority(1);
							bizInfo0.setTotal(2);
							bizs.add(bizInfo0);
						}	
					}		
					
					return bizs;
				}				
			} 
		} 
		// Reached when there is no flow notice, when enough flow remains, or when the TD allowance
		// keeps the second test above the threshold.
		return null;
	}						

	/**
	 * Points query with the same cache rules as queryBaseInfo, for TYPE_POINTS. A reply is parsed
	 * by handleSms and passed to notifyScore.
	 */
	@Override
	public void queryIntegral(long cacheAge, long timeout) {
		boolean needReply=false;
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		int day=cal.get(Calendar.DATE);
		needReply=cacheAge<=60000&&cacheAge!=0;
		if(needReply||!hasFreshCache(TYPE_POINTS,year,month,day)){
			boolean replied=false;
			NoticeInfo cachedItem=dataStore.getMonthNotice(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), TYPE_POINTS,imsi);
			if(cachedItem!=null&&(System.currentTimeMillis()-cachedItem.getReceiveTime().getTime()<cacheAge||cacheAge==0)){
				JSONObject json=jsonParser.parseScore(cachedItem.getContent());
				if(json!=null){
					notifyScore(json,cachedItem.getReceiveTime());
					replied=true;
				}
			}
				
			if(!replied){
				sendSms("10086", (String) serviceCodes.get(TYPE_POINTS), TYPE_POINTS, null, timeout);
			}
		}		
	}
	/**
	 * Seeds the four steps and starts the first only when no run is in progress. A repeated call
	 * during a run only restarts the 600000 ms (10-minute) OptimizeTimeoutTask.
	 */
	@Override
	public void startOptimize() {
		if(optimizeSteps.size()==0){
			for(int i=0;i<optimizeKeys.length;i++){
				optimizeSteps.put(optimizeKeys[i], optimizeKeys[i]);	
			}
			optimizing=true;		
			optimizeNext(-1);
		}	
		// Timer.purge removes the cancelled task from the shared timer's queue before the new one
		// is scheduled.
		if(optimizeTask!=null){
			optimizeTask.cancel();
			timer.purge();
		}
		optimizeTask=new OptimizeTimeoutTask(this);
		timer.schedule(optimizeTask,10*60*1000);
	}
	@Override
	public boolean isOptimizing() {
		// True while the startOptimize step sequence is still running.
		return optimizing;
	}
	
	
	/**
	 * Accepts 11 digits starting 13, 14, 15, 17 or 18 followed by a digit. After 15 the class
	 * [^4,\D] excludes 4, so a number starting 154 is rejected.
	 */
	@Override
	public boolean isMobileNumber(String number) {
		return number!=null&&number.length()==11&&DownloadUtils.containsMatch(number, "^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
	}
	
	/**
	 * The cached tariff uses type 0 (TYPE_BILL), and cacheAge 0 accepts any stored notice from
	 * this month. Otherwise last month's bill is requested.
	 */
	@Override
	public void queryBill(long cacheAge,long timeout){
		Calendar calendar=Calendar.getInstance();
		boolean replied=false;
		NoticeInfo cachedItem=dataStore.getMonthNotice(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), 0,imsi);
		JSONObject json;
		if(cachedItem!=null&&(System.currentTimeMillis()-cachedItem.getReceiveTime().getTime()<cacheAge||cacheAge==0)){
			json=jsonParser.parseTariff(cachedItem.getContent());
			if(json!=null){
				notifyTariff(json,cachedItem.getReceiveTime());	
				replied=true;
			}			
		}
		if(!replied){
			calendar=Calendar.getInstance();
			// Going back one month also crosses years. Example: in January (MONTH 0) this gives
			// December of the previous year, and "12" is appended after that year.
			calendar.add(Calendar.MONTH, -1);
			StringBuilder sb=new StringBuilder((String)serviceCodes.get(TYPE_BILL));
			sb.append("#").append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH)+1>=10?calendar.get(Calendar.MONTH)+1:"0"+(calendar.get(Calendar.MONTH)+1));
			sendSms("10086", sb.toString(), TYPE_BILL, null, timeout);
		}
		
	}
	
	
	/**
	 * Removes the finished step and starts the smallest remaining one. A step ends only when a
	 * reply handler calls this method with its type. When no steps remain, observers get
	 * onComplete, OptimizeThread starts if resultListener is set (observers get an error
	 * otherwise), and optimizing becomes false.
	 */
	void optimizeNext(int doneStep) {
		if(optimizing){	
			if(doneStep!=-1)
				optimizeSteps.delete(doneStep);
			if(optimizeSteps.size()>0){
				// Each step passes cacheAge 20000 ms and a 300000 ms timeout, then tells sync
				// listeners which check is running.
				switch(optimizeSteps.keyAt(0)){
					case TYPE_BILL:
						queryBill(20000l,5*60*1000);
						if(syncListeners!=null&&syncListeners.size()>0){
							for(Object obj:syncListeners){
								SyncListener listener=(SyncListener)obj;
								listener.onMessage("检查基础信息");	
							}
						}
						break;
					case TYPE_CALL:
						queryBalance(20000l,5*60*1000);	
						if(syncListeners!=null&&syncListeners.size()>0){
							for(Object obj:syncListeners){
								SyncListener listener=(SyncListener)obj;
								listener.onMessage("检查本月消费");	
							}
						}
						break;
					case TYPE_FLOW:
						queryFreeUsage(20000l,5*60*1000);
						if(syncListeners!=null&&syncListeners.size()>0){
							for(Object obj:syncListeners){
								SyncListener listener=(SyncListener)obj;
								listener.onMessage("检查套餐余量");	
							}
						}
						break;
					case TYPE_BIZ:
						queryBizList(20000l,5*60*1000);		
						if(syncListeners!=null&&syncListeners.size()>0){
							for(Object obj:syncListeners){
								SyncListener listener=(SyncListener)obj;
								listener.onMessage("检查在用业务");	
							}
						}
						break;						
				}				
			} else {
				if(syncListeners!=null&&syncListeners.size()>0){
					for(Object obj:syncListeners){
						SyncListener listener=(SyncListener)obj;
						listener.onComplete();	
					}
				}
				if(apiClient!=null){
					if(syncListeners!=null&&syncListeners.size()>0){
						for(Object obj:syncListeners){
							SyncListener listener=(SyncListener)obj;
							listener.onMessage("正在优化..");	
						}
					}
					(new OptimizeThread(this)).start();
				} else {
					if(syncListeners!=null&&syncListeners.size()>0){
						for(Object obj:syncListeners){
							SyncListener listener=(SyncListener)obj;
							listener.onFailure(1,"系统错误，无法优化!");	
						}
					}
				}				
				optimizing=false;
			}			
		}		
	}
	/**
	 * Queues one order at a time. It records the send time under the url_description_title key and
	 * under the description and website numbers, so replies from those senders reach
	 * handleBizResult. It arms a BusinessTimeoutTask under the same timestamp in pendingMap,
	 * stores a business record, then sends. A call while an order is queued only warns listeners
	 * about the order in progress.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo orderBiz,String param,long timeout){
		Log.e("CheckSmsJxImpl",orderBiz.getTitle()+","+orderBiz.getUrl()+","+orderBiz.getDescription()+","+orderBiz.getLevel());
		if(pendingBizs.size()==0){	
			
			pendingBizs.add(orderBiz);		
			StringBuffer sb=new StringBuffer(orderBiz.getUrl());
			sb.append("_").append(orderBiz.getDescription()).append("_").append(orderBiz.getTitle());
			long time=System.currentTimeMillis();
			String key=sb.toString();
			bizTimes.put(sb.toString(), time);
			bizNumbers.put(orderBiz.getDescription(), time);
			if(orderBiz.getWebsite()!=null&&orderBiz.getWebsite().length()>0)
				bizNumbers.put(orderBiz.getWebsite(), time);	
			StringBuilder sb2=new StringBuilder();
			// Status 1 with a phone set gives a timeout text naming that phone. Every other case
			// gets the generic timeout text.
			if(orderBiz.getStatus()==1&&orderBiz.getPhone()!=null&&orderBiz.getPhone().length()>0){
				sb2.append("尊敬的").append(orderBiz.getPhone()).append("客户，您好！您申请开通")
				.append(orderBiz.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");	
			} else {
				sb2.append("尊敬的客户，您好！您申请开通").append(orderBiz.getTitle()).append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");	
			}			
			TimerTask task=new BusinessTimeoutTask(this,key,orderBiz,sb2);
			pendingMap.put(time, task);			
			// The task is keyed in pendingMap by the same timestamp stored in bizTimes, so
			// removeBizTask can find and cancel it.
			timer.schedule(task,timeout);
			
			// The record id is set before sending, so finishTask can update its status when the
			// reply comes.
			orderBiz.setRank(dataStore.insertBusinessRecord(deviceId,imsi,orderBiz.getTitle(),orderBiz.getLevel(), orderBiz.getPriority(), -1,orderBiz.getTotal(),orderBiz.getWeight()));
			// Order mode 0 sends the order code straight to the service number; any other mode
			// hands the order to OpenServiceThread.
			if(orderBiz.getStatus()==0){
				// The order code in url is the SMS text, and listeners are told the request was
				// submitted.
				SmsManager.getDefault().sendTextMessage("10086", null, orderBiz.getUrl(), null, null);
				if(resultListeners!=null&&resultListeners.size()>0){
					for (ResultListener listener:(List<ResultListener>)resultListeners){
						listener.onOrderResult(orderBiz,"温馨提示","尊敬的客户！系统已为您提交开通"+orderBiz.getTitle()+"的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",false);
					}
				}
			} else {
				(new OpenServiceThread(this,param,orderBiz)).start();
			}			
		} else {	
			ContactInfo orderBiz0=(ContactInfo)pendingBizs.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onOrderResult(orderBiz,"温馨提示","同一时刻只能办理一个业务，正在办理的是： "+orderBiz0.getTitle()+"，请您关闭“温馨提示”框等候！",false);
				}	
			}		
		}			
	}

	/**
	 * Runs an unsubscribe in two rounds. It first requests the business list. When that reply
	 * arrives, handleBizsJson finds the title and sends the listed index back as the cancel
	 * command. subCode becomes the level of a placeholder ContactInfo. A call while one is queued
	 * only warns listeners.
	 */
	@Override
	public void unsubscribeBiz(String title, Integer subCode,long timeout) {
		if(activeBizs.size()==0){
			orderTimes.put(title,System.currentTimeMillis());			
			ContactInfo orderBiz=new ContactInfo();
			orderBiz.setTitle(title);
			orderBiz.setPriority(2);
			orderBiz.setLevel(subCode.intValue());
			activeBizs.add(orderBiz);
			
			for (ResultListener listener:(List<ResultListener>)resultListeners){
				listener.onCancelResult(orderBiz,"温馨提示","即将为您办理退订业务，本次退订的是"+title+"，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",false);
			}
			// The list query carries a CancelBizTimeout for the title, and the TYPE_BIZ wait
			// routes the reply through handleBizsJson with the sender set.
			sendSmsWithTask("10086",(String) serviceCodes.get(TYPE_BIZ),TYPE_BIZ,null,new CancelBizTimeout(this,TYPE_BIZ,title,orderBiz),timeout);
		} else {	
			ContactInfo orderBiz0=(ContactInfo)activeBizs.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onCancelResult(orderBiz0,"温馨提示","同一时刻只能退订一个业务，正在退订的是："+orderBiz0.getTitle()+"，请您关闭“温馨提示”框耐心等候！",false);
				}	
			}		
		}					
	}

	/**
	 * Sends the caller's smsBody to smsNumber with a 300000 ms ChangeTariffRecordTimeoutTask2. The
	 * stored record id goes on the task so handleChangeResult can update its status. A call while
	 * a change is queued only warns listeners.
	 */
	@Override
	public void changePackage(String planTitle, Integer orderCode,String smsNumber, String smsBody) {
		if(changeTasks.size()==0){
			RecordInfo info=new RecordInfo();
			info.setPackageId(orderCode.intValue());
			info.setTitle(planTitle);
			info.setSmsBody(smsBody);
			info.setSmsNumber(smsNumber);
			changeTasks.add(info);
			changeTimes.put(planTitle, System.currentTimeMillis());			
			info.setRecordId(dataStore.insertPackageChangeRecord(deviceId,imsi,planTitle,orderCode.intValue(),-1));
			sendSmsWithTask(smsNumber,smsBody,TYPE_CHANGE,null,new ChangeTariffRecordTimeoutTask2(this,TYPE_CHANGE,planTitle,info),5*60*1000l);
	
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onSmsSent("温馨提示","即将为您更换资费套餐，您本次办理的是"+planTitle+"，请您关闭“温馨提示”框等候！",false);
				}	
			}
		} else {	
			if(resultListeners!=null&&resultListeners.size()>0){
				RecordInfo info=(RecordInfo)changeTasks.get(0);
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onSmsSent("温馨提示","同一时刻只能更换一个资费套餐，正在办理的是："+info.getTitle()+"，请您关闭“温馨提示”框等候！",false);
				}	
			}		
		}			
	}
	

	/**
	 * Sends the caller's text to smsNumber under the given timeout. exchangeKeys gets smsNumber so
	 * replies from that number pass the sender checks in handleSms, and keyType is kept as the
	 * item's score.
	 */
	@Override
	public void exchangeIntegral(String pointName, Integer keyType, String smsNumber, String smsBody, long timeout) {
		if(exchangeTasks.size()==0){
			PagedItem listItem=new PagedItem();
			listItem.setScore(keyType.intValue());
			listItem.setName(pointName);
			listItem.setSmsBody(smsBody);
			listItem.setSmsNumber(smsNumber);
			exchangeTasks.add(listItem);
			exchangeTimes.put(pointName, System.currentTimeMillis());		
			exchangeKeys.put(smsNumber, System.currentTimeMillis());	
			listItem.setRecordId(dataStore.insertExchangeRecord(deviceId,imsi,pointName,keyType.intValue(), -1));

			sendSmsWithTask(smsNumber,smsBody,TYPE_EXCHANGE,null,new ExchangeGiftTimeoutTask(this,TYPE_EXCHANGE,pointName,smsNumber,listItem),timeout);
			
			if(resultListeners!=null&&resultListeners.size()>0){
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onSmsConfirmed("温馨提示","即将为您兑换积分商品，您本次兑换的是"+pointName+"，请您关闭“温馨提示”框等候！",false);
				}
			}
		} else {	
			if(resultListeners!=null&&resultListeners.size()>0){
				PagedItem listItem=(PagedItem) exchangeTasks.get(0);
				for (ResultListener listener:(List<ResultListener>)resultListeners){
					listener.onSmsConfirmed("温馨提示","同一时刻只能兑换一个商品，正在兑换的是："+listItem.getName()+"，请您关闭“温馨提示”框等候！",false);
				}			
			}
		}				
	}
	/**
	 * Returns this month's stored business names, trimmed and without asterisks. Empty names are
	 * skipped.
	 */
	@Override
	public List getOpenedBizNames() {
		List provinces=new ArrayList();
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH);
		NoticeInfo cachedItem=dataStore.getMonthNotice(year,month,TYPE_BIZ,imsi);
		JSONObject json;
		if(cachedItem!=null){
			json=jsonParser.parseBizs(cachedItem.getContent());
			if(json!=null){
				JSONArray jsonArray=json.optJSONArray("bizs");
				JSONObject jsonObject;
				if(jsonArray!=null&&jsonArray.length()>0){					
					// The try wraps the whole loop, so one malformed entry ends the collection and
					// the names gathered so far are returned.
					try {
						for(int i=0;i<jsonArray.length();i++){
							jsonObject=jsonArray.getJSONObject(i);
							if(jsonObject!=null){
								String tempName=jsonObject.optString("name");
								if(!DownloadUtils.isEmpty(tempName)){
									provinces.add(tempName.trim().replace("*", ""));
								}
							}							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return provinces;	
	}					

	/**
	 * A request that timed out leaves its queue: a business order (-1), an exchange or a package
	 * change.
	 */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		// Type -1 marks the order queue, and item must then be the queued ContactInfo, since it is
		// cast.
		if (type == -1) {
			bizTimes.remove(key);
			bizNumbers.remove(((ContactInfo) item).getDescription());
			bizNumbers.remove(((ContactInfo) item).getWebsite());
			pendingBizs.remove(item);
		} else if (type == TYPE_EXCHANGE) {
			exchangeTimes.remove(key);
			exchangeKeys.remove(text);
			exchangeTasks.remove(item);
		} else if (type == TYPE_CHANGE) {
			changeTimes.remove(key);
			changeTasks.remove(item);
		}
	}

	/**
	 * Returns false when no steps remain. Otherwise it clears them and ends the run, so later
	 * replies no longer call optimizeNext. The pending OptimizeTimeoutTask stays scheduled.
	 */
	@Override
	public boolean stopOptimize() {
		if (optimizeSteps.size() == 0) {
			return false;
		}
		optimizeSteps.clear();
		optimizing = false;
		return true;
	}
}

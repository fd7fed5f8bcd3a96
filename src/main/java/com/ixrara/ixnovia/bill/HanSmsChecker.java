/*
 * Runs account queries and service orders over SMS for one province, and turns the replies into
 * listener callbacks. Each query method first tries a replay, either from the short-lived
 * cachedResults or from this month's notice in dataStore, and otherwise sends a query code through
 * the base class's sendSms or sendSmsWithTask. Replies come back through handleSms, which matches
 * their wording against the checks open in checkStartTimes, parses them with UsageParser, saves
 * the notice and notifies resultListeners. Subscribe, unsubscribe, gift exchange and package
 * change each keep a one-entry queue plus timestamp maps, which the checkPending methods expire.
 * startOptimize chains four queries, and each reply or replay advances the chain.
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

public class HanSmsChecker extends BaseSmsChecker{	
	/**
	 * Type codes that key checkStartTimes, sentTimes, queryCodes, pendingJsonResults and the
	 * notices saved in dataStore. The three usage parts (24, 34, 44) are folded into typeSummary
	 * by notifyCallbacks, so listeners see one summary type.
	 */
	public final int typeCurrentPackage=0;
	public final int typeBalance=1;
	public final int typeDetailBill=2;
	public final int typeMonthlyBill=3;
	public final int typeSummary=4;
	public final int typeNetUsage=24;
	public final int typeSmsCoupon=34;
	public final int typeMinuteCoupon=44;
	public final int typeAddonBiz=5;
	public final int typeScoreExchange=6;
	public final int typeCancelBiz=7;
	public final int typeExchangeBiz=8;
	public final int typeWaitingBiz=9;
	public final int typeChangeBiz=10;	
	/**
	 * SMS body sent for each query type, filled in initCollections. typeSummary maps to an empty
	 * body; queryFreeUsage sends the three part codes instead.
	 */
	private SparseArray queryCodes;
	/**
	 * Collects the three usage-summary parts. queryFreeUsage seeds each with the shared emptyJson
	 * instance, and a part counts as arrived only once its entry is a different object, since the
	 * checks in handleSms compare by identity.
	 */
	SparseArray pendingJsonResults;
	/**
	 * Key "url_description_title" of the open subscription mapped to its send time. That time is
	 * also the pendingMap key of its timeout task, which removeBizTask relies on.
	 */
	Map pendingOrderTimes;
	/**
	 * Sender-number prefixes accepted as subscription replies by isPendingNumber. Every
	 * subscription's numbers share this map, and it is cleared whole when an order ends.
	 */
	Map pendingNumberTimes;
	/**
	 * Title of a pending unsubscribe mapped to when the request started. checkPendingUnsubscribe
	 * drops the order once this entry is older than 660 s.
	 */
	Map cancelOrderTimes;
	/**
	 * Title mapped to when the cancel reply code was sent by handleBizUsage. The order is dropped
	 * once this entry is older than 360 s.
	 */
	Map cancelResultTimes;
	/**
	 * Gift id mapped to the time its exchange was sent, expired after 660 s by
	 * checkPendingExchange.
	 */
	Map exchangeTimes;
	/**
	 * Destination numbers of pending exchanges. isExchangeNumber matches senders against them by
	 * prefix, so replies from those numbers pass the handleSms gate.
	 */
	Map exchangeNumberTimes;
	/**
	 * Multi-month bill batches, each a list of ApiResponse. handleSms works only on the entry at
	 * index 0, and notifyMonthlyStats deletes a batch by its year, month and size key.
	 */
	private SparseArray pendingBatches;
	/**
	 * Per-type string "date#xmillis#xreply". handleSms writes it for the account-merge replies,
	 * and replayCachedResult reads it back while it is under three hours old.
	 */
	private SparseArray cachedResults;
	/**
	 * Queue of subscriptions in progress; subscribeBiz adds only when it is empty, so it holds at
	 * most one entry at a time.
	 */
	List openingBizs;
	/**
	 * Queue of unsubscribe orders; unsubscribeBiz adds only when it is empty. handleBizUsage and
	 * handleCancelReply read it.
	 */
	List cancelingBizs;
	/**
	 * Queue of gift exchanges; exchangeIntegral adds only when empty, and handleExchangeReply
	 * looks only at the head.
	 */
	List exchangeOrders;
	/**
	 * Remaining optimize steps, with key equal to value. keyAt(0) returns the smallest key, so the
	 * steps run in ascending type order: 0, 2, 4, then 5.
	 */
	SparseIntArray optimizeSteps;
	/**
	 * Province code that getProvinceCode returns and that saveNotice stores with every notice.
	 */
	private final String provinceCode4="han";
	private final String serviceNumber="10086";
	private final String operatorName="海南移动";
	/**
	 * Queue of package changes, at most one entry; packageChangeTimes maps its title to the start
	 * time used for the 660 s expiry.
	 */
	List packageChangeOrders;
	Map packageChangeTimes;
	/**
	 * Monthly bill codes by months back: index diff-1 serves 1 to 5 months before the current one
	 * in queryMonthBill.
	 */
	public final String[] monthQueryCodes={"1022","1023","1024","1025","1026"};
	/**
	 * Turns reply text into JSON; every method here parses stored and incoming notices through it.
	 */
	private UsageParser parser=new UsageParser();
	/**
	 * Sentinel for a usage part that has not arrived yet. Only its identity matters; its content
	 * is never read.
	 */
	private final JSONObject emptyJson=new JSONObject();
	/**
	 * Joins the two halves of an add-on list when both are stored in one notice. Readers split on
	 * it and merge the halves with mergeBills.
	 */
	private final String separator="####";
	/**
	 * initCollections must run here, since every map and list stays null until it does, and any
	 * query or reply would fail.
	 */
	public HanSmsChecker(Context context) {
		super(context);
		initCollections();
	}
	/**
	 * Steps that startOptimize loads into optimizeSteps, in no particular order, since the
	 * SparseIntArray sorts them.
	 */
	private int[] optimizeTypes={typeCurrentPackage,typeDetailBill,typeSummary,typeAddonBiz};
	/**
	 * Watchdog scheduled by startOptimize; the old one is cancelled each time so only one is
	 * pending.
	 */
	private TimerTask optimizeTask=null;
	/**
	 * True while an optimize run is active. Reply handlers check it to advance runOptimizeStep,
	 * and it goes false when the steps run out.
	 */
	boolean optimizing;
	/**
	 * Counts whole calendar months from start to end and ignores the day. For example, start month
	 * index 10 and end month index 1 of the next year give 12 + (1 - 10) = 3. The result is
	 * negative when end comes first, and -1 when either argument is null.
	 */
	private int monthsBetween(Calendar startCal,Calendar endCal){
		int result=-1;
		if(startCal!=null&&endCal!=null){
			int startYear=startCal.get(Calendar.YEAR);
			int startMonth=startCal.get(Calendar.MONTH);
			int endYear=endCal.get(Calendar.YEAR);
			int endMonth=endCal.get(Calendar.MONTH);
			int yearComp=endYear-startYear;
			yearComp=yearComp*12;
			int monthComp=endMonth-startMonth;
			result=yearComp+monthComp;
		}
		return result;
	}
	/**
	 * Adds the total and free counts of the second list into the first and appends its entries,
	 * mutating and returning the first object. For example, totals 3 and 2 become 5. A JSON error
	 * stops the merge partway and the partial result is returned.
	 */
	private JSONObject mergeBills(JSONObject smsJson1,JSONObject smsJson2){
		int value1=smsJson1.optInt("total");
		int use1=smsJson1.optInt("free");
		JSONArray bizs1=smsJson1.optJSONArray("bizs");
		int value2=smsJson2.optInt("total");
		int use2=smsJson2.optInt("free");
		JSONArray bizs2=smsJson2.optJSONArray("bizs");
		try{
		smsJson1.put("total", value1+value2);			
		smsJson1.put("free", use1+use2);
		// When only the second half has entries, its array is adopted as is. When only the first
		// has entries, they stay unchanged.
		if(bizs1==null&&bizs2!=null){
			smsJson1.put("bizs",bizs2);
		}else if(bizs1!=null&&bizs2!=null){
			for(int i=0;i<bizs2.length();i++){
				bizs1.put(bizs2.getJSONObject(i));
			}
		}
		}catch(JSONException je){
			je.printStackTrace();
		}
		return smsJson1;
	}
	/**
	 * Ends a subscription with a status. It rebuilds the same key subscribeBiz used, cancels the
	 * timeout task, clears the reply numbers, records the status, and tells listeners whether it
	 * succeeded. uniqueCode is passed on as the task status written by removeBizTask.
	 */
	void finishBizOrder(ContactInfo info,String title,String message,int status,boolean success,int uniqueCode){		
		if(info!=null){
			StringBuffer keyBuffer=new StringBuffer(info.getUrl());
			keyBuffer.append("_").append(info.getDescription()).append("_").append(info.getTitle());
			String key=keyBuffer.toString();			
			Log.d("CheckSmsHanImpl","removeTaskAndBizMap,key="+key);
			// This must come before pendingOrderTimes.remove, because removeBizTask reads the send
			// time from that map to find the timer.
			removeBizTask(key,uniqueCode);
			pendingOrderTimes.remove(key);
			pendingNumberTimes.clear();
			// The rank holds the record id returned by insertBusinessRecord in subscribeBiz; zero
			// or less means there is no stored record to update.
			if(info.getRank()>0){
				dataStore.updateBusinessStatus(info.getRank(), status);
				// A status report thread starts only for orders with a positive duration.
				if(info.getDuration()>0){
					ReportStatusThread queryStatusThread=new ReportStatusThread(HanSmsChecker.this,info,status);
					queryStatusThread.start();
				}
			}
			if(resultListeners!=null&&resultListeners.size()>0){
				 for(ResultListener callback:resultListeners){
					 callback.onOrderResult(info, title, message, success);
				 }
			}
		}
	}
	/**
	 * Looks up the order's send time, cancels the timeout task stored under that time in
	 * pendingMap, and marks the task as a waiting-business entry with the given status. It does
	 * nothing when the key has no send time.
	 */
	private void removeBizTask(String key,int status){
			Long exitTime=(Long)pendingOrderTimes.get(key);
			if(exitTime!=null){	
				Log.d("CheckSmsHanImpl","removeBizTask,key="+key+",exitTime="+exitTime);
				TimerTask task=(TimerTask)pendingMap.get(exitTime);
		    	if(task!=null){
		    		task.cancel();
		    	}
		    	dataStore.updateTaskStatus(exitTime, typeWaitingBiz, status);
		    }
	}
	/**
	 * Converts a parsed add-on list into ResultHolders and sends them to listeners, together with
	 * the businesses added and removed since the stored notice. While an unsubscribe is queued, a
	 * listed entry whose name matches the queued title (stars ignored) and which carries a
	 * positive index gets that index sent back as the cancel reply.
	 */
	private void handleBizUsage(String smsNumber,JSONObject result,Date queryDate){		
		List bizs=new ArrayList();
		int max=result.optInt("total");
		int free=result.optInt("free");
		JSONArray bizArray=result.optJSONArray("bizs");
		if(bizArray!=null){
			for(int i=0;i<bizArray.length();i++){
				try{
					JSONObject bizJson=bizArray.getJSONObject(i);
					ResultHolder biz=new ResultHolder();
					int flag=bizJson.optInt("index",0);
					biz.setName(bizJson.optString("name"));
					int thisFree=bizJson.optInt("value",0);
					biz.setValue(thisFree);
					bizs.add(biz);
					// smsNumber is null for replays from queryBizList, so a stored list never
					// sends a cancel reply. An index of 0, the default, means the entry has no
					// reply code.
					if(smsNumber!=null&&cancelingBizs.size()>0&&flag>0){
						for(int ii=0;ii<cancelingBizs.size();ii++){
							ContactInfo thisInfo=(ContactInfo)cancelingBizs.get(ii);
							if(thisInfo!=null){
								String trimBizName=thisInfo.getTitle().replace("*","");
								if(biz.getName()!=null){
									// The stars are stripped from the holder's name as well, so
									// listeners get the trimmed name whenever a cancel is pending.
									biz.setName(biz.getName().replace("*",""));
								}
								if(trimBizName.equals(biz.getName())){
									cancelOrderTimes.remove(thisInfo.getTitle());
									// This moves the order from the request timer to the result
									// timer, so checkPendingUnsubscribe now applies 360 s instead
									// of 660 s.
									cancelResultTimes.put(thisInfo.getTitle(), System.currentTimeMillis());
									// The value 2 sits in the slot that subscribeBiz fills with
									// the priority, matching the priority unsubscribeBiz gives
									// cancel orders.
									thisInfo.setRank(dataStore.insertBusinessRecord(deviceId, imsi, thisInfo.getTitle(), thisInfo.getLevel(),2,-1,-1,-1));
									// The reply is the entry's index, sent to the number the list
									// came from, with a 300000 ms (5-minute) timeout task.
									sendSmsWithTask(smsNumber,Integer.toString(flag),typeCancelBiz,null,new UnsubscribeReplyTimeoutTask(this,typeCancelBiz,trimBizName),300000);	
								}
							}
						}
					}
				}catch(JSONException je){
					je.printStackTrace();
				}
			}
		}else{
			// A reply with no entry array resets both cancel timers.
			if(!cancelOrderTimes.isEmpty()){
				cancelOrderTimes.clear();
			}
			if(!cancelResultTimes.isEmpty()){
				cancelResultTimes.clear();
			}
		}
		 List noUseBizs=new ArrayList();
		 List noBizs=new ArrayList();
		 // The diff is against this month's stored notice. handleSms calls this method before
		 // saving the new reply, so the diff sees the previous list.
		 collectBizDiff(bizs,noUseBizs,noBizs);
		 for(ResultListener callback:resultListeners){
			 callback.onCallUsageUpdated(max, free, bizs, queryDate,noUseBizs,noBizs);
		 }						
	}
	/**
	 * Averages several months of bills. Each name's values are summed across months and divided by
	 * the number of distinct month keys, and the per-month lists are passed along. For example,
	 * totals of 50 and 70 average to 60.00. An item found in only one of two months still counts
	 * both: 30 becomes 15.00.
	 */
	private void notifyMonthlyStats(List responses,Date queryDate){
		if(responses!=null&&responses.size()>0&&resultListeners!=null&&resultListeners.size()>0){
			List averageSent=new ArrayList();
			Map totalResultHolders=new HashMap();
			SparseArray allDetails=new SparseArray();			
			for(Object respObj:responses){
				ApiResponse resp=(ApiResponse)respObj;
				JSONObject responseObj=resp.getBill();				
				if(responseObj!=null){
					List thisResult=new ArrayList();	
					ResultHolder calcResult=new ResultHolder();
					calcResult.setName("月总消费");
					calcResult.setValue(responseObj.optDouble("total"));
					thisResult.add(calcResult);
					// The first sighting of a name stores a copy, so the running sum never changes
					// the per-month holder kept in thisResult.
					ResultHolder existHolder=(ResultHolder)totalResultHolders.get(calcResult.getName());
					if(existHolder==null){
						ResultHolder clone=new ResultHolder();
						clone.setName(calcResult.getName());
						clone.setValue(calcResult.getValue());
						averageSent.add(clone);
						totalResultHolders.put(calcResult.getName(), clone);
					}else{
						existHolder.setValue((double)existHolder.getValue()+(double)calcResult.getValue());
					}
					JSONArray resultInfos=responseObj.optJSONArray("items");
					if(resultInfos!=null&&resultInfos.length()>0){
						for(int i=0;i<resultInfos.length();i++){
							try{
								JSONObject resultInfo=resultInfos.getJSONObject(i);
								ResultHolder infoHolder=new ResultHolder();
								String itemName=resultInfo.optString("name");
								infoHolder.setName(itemName);								
								infoHolder.setValue(resultInfo.optDouble("value",0d));								
								thisResult.add(infoHolder);								
								ResultHolder sentHolder=(ResultHolder)totalResultHolders.get(itemName);
								if(sentHolder==null){
									ResultHolder clone=new ResultHolder();
									clone.setName(infoHolder.getName());
									clone.setValue(infoHolder.getValue());
									averageSent.add(clone);
									totalResultHolders.put(infoHolder.getName(), clone);
								}else{
									sentHolder.setValue((double)sentHolder.getValue()+(double)infoHolder.getValue());
								}
							}catch(JSONException je){
								je.printStackTrace();
							}
						}
					}
					// The month key is the year's digits followed by the month index, with no
					// padding, and is parsed to an int for the SparseArray.
					StringBuilder timeBuilder=new StringBuilder();
					timeBuilder.append(resp.getYear()).append(resp.getMonth());
					String timeStamp=timeBuilder.toString();
					int key=DownloadUtils.toInt(timeStamp);
					allDetails.put(key, thisResult);
				}
			}
			// Formatting to "0.00" and parsing back rounds each average to two decimals.
			DecimalFormat dFormat=new DecimalFormat("0.00");
			for(Object resultHolderObj:averageSent){
				ResultHolder resultHolder=(ResultHolder)resultHolderObj;
				if(resultHolder.getValue()!=null){
					// averageSent gains entries only alongside allDetails entries, so whenever
					// there is something to average the divisor is at least 1.
					double average=((double)resultHolder.getValue())/allDetails.size();
					average=DownloadUtils.toDouble(dFormat.format(average));
					resultHolder.setValue(average);
				}
			}
			// This rebuilds the batch key from the first response's year and month plus the batch
			// size, and deletes the batch so it is not summarised again.
			StringBuilder timeBuilder=new StringBuilder();
			timeBuilder.append(((ApiResponse)responses.get(0)).getYear());
			timeBuilder.append(((ApiResponse)responses.get(0)).getMonth());
			timeBuilder.append(responses.size());
			int key=Integer.parseInt(timeBuilder.toString());
			pendingBatches.delete(key);
			for(ResultListener callback:resultListeners){
				 callback.onTariffUpdated(((ApiResponse)responses.get(0)).getYear(), ((ApiResponse)responses.get(0)).getMonth(),responses.size(), averageSent, allDetails,queryDate);
			 }
		}
	}
	/**
	 * noBizs gets current businesses absent from the stored list; these are also flagged, and the
	 * map value is their current value. noUseBizs gets stored businesses
	 * absent from the current list, with their stored value. Nothing is added when there is no
	 * stored notice or it cannot be parsed.
	 */
	private void collectBizDiff(List currentBizs,List noUseBizs,List noBizs){
		Calendar now=Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(year, month, typeAddonBiz,imsi);
		if(oldResultInfo!=null){
			Date oldDate=oldResultInfo.getReceiveTime();
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(oldDate);
			JSONObject oldJson=null;
			// A stored notice holding both halves contains the separator. Only when both halves
			// parse is the merged list used; otherwise oldJson stays null and nothing is reported.
			String[] mergeContents=oldResultInfo.getContent().split(separator);
			if(mergeContents.length==1){
				oldJson=parser.parseValueAddedServices(oldResultInfo.getContent());
			}else{
				JSONObject bizJson1=parser.parseValueAddedServices(mergeContents[0]);
				JSONObject bizJson2=parser.parseValueAddedServices(mergeContents[1]);
				if(bizJson1!=null&&bizJson2!=null){
					oldJson=mergeBills(bizJson1,bizJson2);
				}
			}			
			if(oldJson!=null){
				Map oldMap=new HashMap();
				JSONArray bizArray=oldJson.optJSONArray("bizs");
				if(bizArray!=null&&bizArray.length()>0){
					for(int i=0;i<bizArray.length();i++){
						try {
							JSONObject bizObj=bizArray.getJSONObject(i);
							// Values are kept as strings; the diff below looks only at whether a
							// name is present.
							oldMap.put(bizObj.optString("name"), bizObj.optString("value"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Map thisMap=new HashMap();
				if(currentBizs!=null&&currentBizs.size()>0){
					for(Object currentBizObj:currentBizs){
						ResultHolder currentBiz=(ResultHolder)currentBizObj;
						String bizName=currentBiz.getName();
						if(bizName!=null){
							// A current business with no stored counterpart is flagged and
							// reported in noBizs with its current value.
							thisMap.put(bizName, currentBiz.getValue()+"");							
						    if(oldMap.get(bizName)==null){
						    	currentBiz.setFlag(true);						    
							    Map newMap=new HashMap();						    
							    newMap.put(bizName, thisMap.get(bizName));
							    noBizs.add(newMap);
						    }
						}
					}
				}
				// A stored business missing from the current list goes to noUseBizs with its
				// stored value.
				Set keys=oldMap.keySet();
				Iterator it=keys.iterator();
				while(it.hasNext()){
					String key=(String)it.next();
					if(thisMap.get(key)==null){
						Map unusedMap=new HashMap();
						unusedMap.put(key, oldMap.get(key));
						noUseBizs.add(unusedMap);
					}
				}
			}
		}
	}
	/**
	 * Passes the base plan name, tariff name and tariff text to listeners through onBizUpdated,
	 * along with the fixed operator name and the notice time.
	 */
	private void notifyTariff(JSONObject tariffJson,Date resultDate){
		if(tariffJson!=null&&resultListeners!=null&&resultListeners.size()>0){
			 for(ResultListener callback:resultListeners){
				 callback.onBizUpdated(operatorName, tariffJson.optString("baseName"), tariffJson.optString("tariffName"), tariffJson.optString("tariffInfo"), resultDate);
			 }		
		}
	}
	/**
	 * Builds the summary map with keys "net", "wlan", "call" and "sms", each added only when its
	 * totals are positive, with per-package children where the reply lists them. Only flowObj is
	 * checked for null, so callers pass all three parsed parts.
	 */
	private void notifyUsageSummary(JSONObject flowObj,JSONObject smsJson,JSONObject voiceJson,Date resultDate) {		
		if(flowObj!=null&&resultListeners!=null&&resultListeners.size()>0){			
			Map dataMap=new HashMap();
			double flowValue=flowObj.optDouble("netUse");
			double flowLeft=flowObj.optDouble("netLave");
			// optDouble returns NaN for a missing key, and NaN > 0 is false, so flow with no usage
			// figures is left out of the map.
			if(flowValue>0||flowLeft>0){			
				StatisticsItem flowSummary=new StatisticsItem();
				flowSummary.setName("数据流量");
				flowSummary.setUsed(flowValue);
				flowSummary.setRemaining(flowLeft);
				JSONArray flowArray=flowObj.optJSONArray("netList");
				if(flowArray!=null&&flowArray.length()>0){
					List childList=new ArrayList();
					for(int i=0;i<flowArray.length();i++){
						try {
							StatisticsItem flow=new StatisticsItem();
							flow.setName(flowArray.getJSONObject(i).optString("name"));
							flow.setTotal(flowArray.getJSONObject(i).optDouble("netTotal"));
							flow.setUsed(flowArray.getJSONObject(i).optDouble("netUse"));
							flow.setRemaining(flowArray.getJSONObject(i).optDouble("netLave"));
							flow.setAttribute(flowArray.getJSONObject(i).optString("attr"));
							childList.add(flow);
						} catch (JSONException e) {						
							e.printStackTrace();
						}
					}
					flowSummary.setItems(childList);
				}
				dataMap.put("net", flowSummary);
			}
			// The WLAN figures come from the call and WLAN reply, not from the flow reply.
			int wlanTotal=voiceJson.optInt("wlanTotal");
			if(wlanTotal>0){
				StatisticsItem wlanSummary=new StatisticsItem();
				wlanSummary.setName(voiceJson.optString("wlanName"));
				wlanSummary.setTotal(wlanTotal);
				wlanSummary.setUsed(voiceJson.optInt("wlanUse"));
				wlanSummary.setRemaining(voiceJson.optInt("wlanLave"));
				JSONArray wlanArray=voiceJson.optJSONArray("wlanList");
				if(wlanArray!=null&&wlanArray.length()>0){
					List childList=new ArrayList();
					for(int i=0;i<wlanArray.length();i++){
						try{
						StatisticsItem current=new StatisticsItem();
						current.setName(wlanArray.getJSONObject(i).optString("name"));
						current.setTotal(wlanArray.getJSONObject(i).optInt("wlanTotal"));
						current.setUsed(wlanArray.getJSONObject(i).optInt("wlanUse"));
						current.setRemaining(wlanArray.getJSONObject(i).optInt("wlanLave"));
						childList.add(current);
						}catch(JSONException je){
							je.printStackTrace();
						}
					}
					wlanSummary.setItems(childList);
				}
				dataMap.put("wlan", wlanSummary);
			}
			// An entry is added only for a positive call total; callTotal defaults to 0 when the
			// key is absent.
			int voiceTotal=voiceJson.optInt("callTotal");
			if(voiceTotal>0){					
					StatisticsItem callSummary=new StatisticsItem();
					callSummary.setName("总通话时长");
					callSummary.setTotal(voiceTotal);
					callSummary.setUsed(voiceJson.optInt("callUse"));
					callSummary.setRemaining(voiceJson.optInt("callLave"));
					JSONArray callArray=voiceJson.optJSONArray("callList");
					if(callArray!=null&&callArray.length()>0){
						List childList=new ArrayList();
						for(int i=0;i<callArray.length();i++){
							try {
								StatisticsItem current=new StatisticsItem();
								current.setName(callArray.getJSONObject(i).optString("name"));
								current.setTotal(callArray.getJSONObject(i).optInt("callTotal"));
								current.setUsed(callArray.getJSONObject(i).optInt("callUse"));
								current.setRemaining(callArray.getJSONObject(i).optInt("callLave"));
								childList.add(current);
							} catch (JSONException e) {							
								e.printStackTrace();
							}
						}
						callSummary.setItems(childList);
					}
					dataMap.put("call", callSummary);									
			}			
			// The SMS entry is added on the same rule, using smsTotal from the SMS coupon reply.
			int smsTotal=smsJson.optInt("smsTotal");
			if(smsTotal>0){			
				StatisticsItem smsSummary=new StatisticsItem();
				smsSummary.setName("免费短信条数");
				smsSummary.setTotal(smsTotal);
				smsSummary.setUsed(smsJson.optInt("smsUse"));
				smsSummary.setRemaining(smsJson.optInt("smsLave"));
				JSONArray smsArray=smsJson.optJSONArray("smsList");
				if(smsArray!=null&&smsArray.length()>0){
					List childList=new ArrayList();
					for(int i=0;i<smsArray.length();i++){
						try {							
								StatisticsItem current=new StatisticsItem();
								current.setName(smsArray.getJSONObject(i).optString("name"));
								current.setTotal(smsArray.getJSONObject(i).optInt("smsTotal"));
								current.setUsed(smsArray.getJSONObject(i).optInt("smsUse"));
								current.setRemaining(smsArray.getJSONObject(i).optInt("smsLave"));
								childList.add(current);
						} catch (JSONException e) {							
							e.printStackTrace();
						}
						}
					smsSummary.setItems(childList);
				}
				dataMap.put("sms", smsSummary);
				}			
			for(ResultListener callback:resultListeners){
				 callback.onIntegralUpdated(dataMap,resultDate);
			 }
		}
	}
	/**
	 * Handles replies for the queued package change, looking only at the head order. A
	 * confirmation prompt is answered with "是" and a new 5-minute retry timer, and the order stays
	 * queued. The final wordings drop the order and write status 0, 3 or 2 (2 is reported as
	 * failed). Any other text returns false and changes nothing.
	 */
	private boolean handlePackageChangeReply(String replyNumber,String smsContent,long key,int queryCode){
		boolean result=false;
		if(packageChangeOrders!=null&&packageChangeOrders.size()>0){
			Iterator it=packageChangeOrders.iterator();
			// Only the first queued order is examined. The queue holds at most one, because
			// changePackage refuses a second.
			if(it.hasNext()){
				RecordInfo current=(RecordInfo)it.next();
				// The check is cleared before re-sending, so this step does not stay open under
				// its old start time.
				if(smsContent.indexOf("您即将登记以下套餐")!=-1&&smsContent.indexOf("回复任意短信确认登记")!=-1){
					result=true;
					checkStartTimes.delete(typeChangeBiz);
					removeTask(key, queryCode);
					sendSmsWithTask(replyNumber,"是",typeChangeBiz,null,new ChangePackageRetryTimeout(this,typeChangeBiz,current),300000);
				}else if(smsContent.indexOf("您已成功登记")!=-1){
					result=true;
					it.remove();
					checkStartTimes.delete(typeChangeBiz);
					packageChangeTimes.remove(current.getTitle());
					if(current.getRecordId()>0){
						// Statuses are written only for orders that got a positive record id from
						// insertPackageChangeRecord.
						dataStore.updatePackageChangeStatus(current.getRecordId(), 0);
					}
					if(resultListeners!=null&&resultListeners.size()>0){
						for(ResultListener cb:resultListeners){
							cb.onSmsSent("办理结果", smsContent, true);
						}
					}
					removeTask(key, queryCode);
				}else if((smsContent.indexOf("您目前使用的套餐")!=-1&&smsContent.indexOf("暂时不能办理")!=-1)||
						smsContent.indexOf("当前产品无法转入")!=-1&&smsContent.indexOf("无互转关系")!=-1){				
					result=true;
					it.remove();
					checkStartTimes.delete(typeChangeBiz);
					packageChangeTimes.remove(current.getTitle());
					if(current.getRecordId()>0){
						dataStore.updatePackageChangeStatus(current.getRecordId(), 3);
					}
					if(resultListeners!=null&&resultListeners.size()>0){
						for(ResultListener cb:resultListeners){
							cb.onSmsSent("办理结果", smsContent, true);
						}
					}
					removeTask(key, queryCode);					
				}else if(smsContent.indexOf("系统繁忙，请您稍后再试")!=-1){
					result=true;
					it.remove();
					checkStartTimes.delete(typeChangeBiz);
					packageChangeTimes.remove(current.getTitle());
					if(current.getRecordId()>0){
						dataStore.updatePackageChangeStatus(current.getRecordId(), 2);
					}
					if(resultListeners!=null&&resultListeners.size()>0){
						for(ResultListener cb:resultListeners){
							cb.onSmsSent("办理结果", smsContent, false);
						}
					}
					removeTask(key, queryCode);

				}
			}			
		}
		return result;
	}
	/**
	 * Turns the balance reply into name/value items and passes its "use" and "balance" figures to
	 * onNetUsageUpdated. Either figure is NaN when its key is missing.
	 */
	private void notifyBalance(JSONObject balanceJson,Date resultDate){
		if(balanceJson!=null&&resultListeners!=null&&resultListeners.size()>0){
			List itemHolders=new ArrayList();
			JSONArray itemArray=balanceJson.optJSONArray("items");
			if(itemArray!=null&&itemArray.length()>0){
				for(int i=0;i<itemArray.length();i++){
					try {
						JSONObject item=itemArray.getJSONObject(i);
						ResultHolder current=new ResultHolder();
						current.setName(item.optString("name"));
						// Values stay strings, exactly as the parser produced them.
						current.setValue(item.optString("value"));
						itemHolders.add(current);
					} catch (JSONException e) {					
						e.printStackTrace();
					}
				}
			}
			for(ResultListener callback:resultListeners){
				callback.onNetUsageUpdated(balanceJson.optDouble("use"), balanceJson.optDouble("balance"), itemHolders, resultDate);
			}
		}		
	}
	/**
	 * Returns whether current contains any entry of a comma-separated list. Full-width commas are
	 * first turned into ASCII ones, so "ok，done" matches "done today". A null list, or one made
	 * only of empty parts, gives false.
	 */
	private boolean containsAnyOf(String current,String holder){
		boolean result=false;
		if(holder!=null){	
			holder=holder.replace("，", ",");
			String[] holders=holder.split(",");
			for(String hold:holders){
				// Empty parts, for example from a trailing comma, are skipped; indexOf("") would
				// otherwise match every text.
				if(hold.length()>0){
					int index=current.indexOf(hold);
					if(index!=-1){
						result=true;
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Handles replies to the queued subscription. It shares a monitor with subscribeBiz, so
	 * queueing an order and handling a reply never interleave. Only the head order is examined.
	 * "Already subscribed" gives status 1, a confirmation prompt gets an immediate "是", success
	 * wordings give 0, failure and busy wordings give 3, and the order's own success phrases in
	 * its region give 0.
	 */
	private synchronized boolean handleOpenReply(String replyNumber,String responseText,int queryCode){
		boolean result=false;
		if(openingBizs!=null&&openingBizs.size()>0){
			Iterator it=openingBizs.iterator();
			// The queue holds at most one order, because subscribeBiz adds only when it is empty.
			if(it.hasNext()){
				ContactInfo currentBiz=(ContactInfo)it.next();
				// "Already subscribed" replies end the order as not successful, with status 1.
				if(responseText.indexOf("不需重复登记")!=-1||responseText.indexOf("之前您已申请开通了")!=-1
						||responseText.indexOf("无需重复办理")!=-1){
					result=true;
					it.remove();
					finishBizOrder(currentBiz,"办理结果",responseText,1,false,queryCode);
				}else if(responseText.indexOf("您将开通")!=-1&&responseText.indexOf("回复“是”确认办理")!=-1 ||
						responseText.indexOf("您将订购")!=-1&&responseText.indexOf("回复\"是\"确认订购")!=-1){
					// The confirmation is answered straight through SmsManager without a new
					// timer; the order's first timeout task keeps running.
					result=true;					
					SmsManager.getDefault().sendTextMessage(replyNumber, null, "是", null, null);
				}else if(responseText.indexOf("您已经成功订购")!=-1||responseText.indexOf("您已成功订购")!=-1||
						(responseText.indexOf("您办理")!=-1||responseText.indexOf("您开通")!=-1)&&responseText.indexOf("已被成功受理")!=-1
						||(responseText.indexOf("您已开通")!=-1&&responseText.indexOf("套餐已生效")!=-1)
						||(responseText.indexOf("您办理的")!=-1&&responseText.indexOf("在下个月生效")!=-1)){
					// The parentheses make each success wording either a single phrase or a pair
					// of phrases that must both appear.
					result=true;
					it.remove();
					finishBizOrder(currentBiz,"办理结果",responseText,0,true,queryCode);
					// A successful flow top-up order also starts TopUpThread.
					if(currentBiz.getTitle()!=null&&currentBiz.getTitle().indexOf("流量加油包")!=-1){
						TopUpThread thread=new TopUpThread(HanSmsChecker.this);
						thread.start();
					}
				}else if(responseText.indexOf("预约的限制业务")!=-1&&responseText.indexOf("不能办理")!=-1||
						responseText.indexOf("办理失败")!=-1||
						responseText.indexOf("使用的产品不能办理开通")!=-1){
					// Limit and failure wordings end the order with status 3.
					result=true;
					it.remove();					
					finishBizOrder(currentBiz,"办理结果",responseText,3,false,queryCode);									
				}else if(responseText.indexOf("对不起，系统忙，")!=-1){
					result=true;					
					it.remove();					
					finishBizOrder(currentBiz,"办理结果",responseText,3,false,queryCode);	
				}else if(containsAnyOf(responseText,currentBiz.getRegion())){
					// The order's region holds its own comma-separated success phrases;
					// getFlowSuggestions fills it for top-up packages.
					result=true;					
					it.remove();					
					finishBizOrder(currentBiz,"办理结果",responseText,0,true,queryCode);	
				}			
			}
		}
		return result;
	}
	/**
	 * Handles replies for the queued gift exchange. Only the three wordings for too few points or
	 * a gift gone offline are matched: each clears the maps and check, stores status 1 and tells
	 * listeners it failed. Any other reply returns false, and the order stays until
	 * checkPendingExchange expires it.
	 */
	private boolean handleExchangeReply(String smsNumber,String smsContent,long key,int queryCode){
		boolean result=false;
		if(exchangeOrders.size()>0){
			Iterator it=exchangeOrders.iterator();
			if(it.hasNext()){
				PagedItem target=(PagedItem)it.next();
				// The matched text does not need to come from the destination number here;
				// handleSms checks that before calling.
				if(smsContent.indexOf("积分值不足不能办理该业务")!=-1||
						smsContent.indexOf("兑换编码对应的礼品已经下线")!=-1||
						smsContent.indexOf("由于积分不足扣减失败")!=-1){
						exchangeTimes.remove(target.getName());
						exchangeNumberTimes.remove(target.getSmsNumber());
						if(resultListeners!=null&&resultListeners.size()>0){
							for(ResultListener thisCallback:resultListeners){
								thisCallback.onSmsConfirmed("兑换结果", smsContent,false);
							}
						}
						it.remove();
						checkStartTimes.delete(typeExchangeBiz);
						if(target.getRecordId()>0){
							dataStore.updateExchangeStatus(target.getRecordId(),1);
						}
						removeTask(key, queryCode);
						result=true;
					}
			}
		}
		return result;
	}

	/**
	 * Builds the current-month fee list: each item keeps its value as a string and may carry a
	 * nested item list. The "total" figure goes to onAccountUpdated as a double.
	 */
	private void notifyPackageDetails(JSONObject packageObj,Date resultDate){
		if(packageObj!=null&&resultListeners!=null&&resultListeners.size()>0){
			List resultDetails=new ArrayList();			
			JSONArray detailArray=packageObj.optJSONArray("items");
			if(detailArray!=null&&detailArray.length()>0){
				for(int i=0;i<detailArray.length();i++){
					try{
					JSONObject detail=detailArray.getJSONObject(i);
					ResultHolder currentDetail=new ResultHolder();
					currentDetail.setName(detail.optString("name"));
					currentDetail.setValue(detail.optString("value"));
					resultDetails.add(currentDetail);
					// The nested items use optJSONObject, so non-object entries are skipped
					// instead of throwing.
					JSONArray infoDetails=detail.optJSONArray("items");
					if(infoDetails!=null&&infoDetails.length()>0){
						List totalDetails=new ArrayList();
						for(int ii=0;ii<infoDetails.length();ii++){
							JSONObject info=infoDetails.optJSONObject(ii);
							if(info!=null){
								ResultHolder currentInfo=new ResultHolder();
								currentInfo.setName(info.optString("name"));
								currentInfo.setValue(info.optString("value"));
								totalDetails.add(currentInfo);
							}
						}
						currentDetail.setItems(totalDetails);
					}
				}catch(JSONException je){
					je.printStackTrace();
				}
				}
			}
			for(ResultListener callback:resultListeners){
				callback.onAccountUpdated(packageObj.optDouble("total"), resultDetails, resultDate);
			}			
		}
	}
	/**
	 * Handles cancel replies, accepted only from senders starting with the service number or
	 * 10658. Every queued cancel is tested against the same text. Success wording gives status 0
	 * and failure wording status 3; either way the order leaves the queue and its timer is
	 * removed. actionStatus is passed to removeTask as the task status.
	 */
	private boolean handleCancelReply(String smsNumber,String resultText,long key,int actionStatus){
		boolean result=false;
		if(cancelingBizs.size()>0){
			if(resultText!=null&&(smsNumber.startsWith(serviceNumber)||smsNumber.startsWith("10658"))){
				Iterator it=cancelingBizs.iterator();
				// The iterator's remove keeps the loop valid while finished orders are taken out.
				while(it.hasNext()){
					ContactInfo currentBiz=(ContactInfo)it.next();
					if(resultText.indexOf("您取消")!=-1&&resultText.indexOf("已被成功受理")!=-1||
							resultText.indexOf("您已成功取消")!=-1||
							resultText.indexOf("下月起不再收取费用")!=-1){
						it.remove();
						checkStartTimes.delete(typeCancelBiz);
						cancelResultTimes.remove(currentBiz.getTitle());
						result=true;
						if(currentBiz.getRank()>0){
							// Status 0 goes to the record that handleBizUsage inserted when it
							// sent the reply code.
							dataStore.updateBusinessStatus(currentBiz.getRank(), 0);
						}
						if(resultListeners!=null&&resultListeners.size()>0){
							for(ResultListener callback:resultListeners){
								callback.onCancelResult(currentBiz, "退订结果", resultText,true);
							}
						}
						removeTask(key, actionStatus);
					}else if(resultText.indexOf("您要退订的")!=-1&&resultText.indexOf("退订失败")!=-1){
						it.remove();
						checkStartTimes.delete(typeCancelBiz);
						cancelResultTimes.remove(currentBiz.getTitle());
						result=true;
						if(currentBiz.getRank()>0){
							dataStore.updateBusinessStatus(currentBiz.getRank(), 3);
						}
						if(resultListeners!=null&&resultListeners.size()>0){
							for(ResultListener callback:resultListeners){
								callback.onCancelResult(currentBiz, "退订失败", resultText,false);
							}
						}
						removeTask(key, actionStatus);
					}
				}
			}
		}
		return result;
	}
	/**
	 * Drops the step just answered, then starts the lowest remaining one. Each query replays a
	 * stored result only if it is under 20 s old; otherwise it sends an SMS with a 5-minute
	 * timeout. The run advances when handleIncomingSms accepts a reply for that step, or when
	 * queryBaseInfo replays a stored result. With lastStep -1, the run starts without removing
	 * anything.
	 */
	private void runOptimizeStep(int lastStep){
		if(optimizing){
			if(lastStep!=-1){
				optimizeSteps.delete(lastStep);
			}
			if(optimizeSteps.size()>0){
			// keyAt(0) is the smallest remaining type, so the order is fixed by the type values,
			// not by optimizeTypes.
			int currentStep=optimizeSteps.keyAt(0);			
			switch(currentStep){
			case typeCurrentPackage:
				// 20000 ms is the largest notice age that counts for a replay; 300000 ms is the
				// timeout for a real query.
				queryBaseInfo(20000, 300000);
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
						syncListener.onMessage("检查基础信息");
					}
				}
				break;
			case typeAddonBiz:
				queryBizList(20000,300000);
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
						syncListener.onMessage("检查在用业务");
					}
				}
				break;
			case typeDetailBill:
				queryBill(20000,300000);
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
						syncListener.onMessage("检查本月消费");
					}
				}
				break;
			case typeSummary:
				queryFreeUsage(20000,300000);
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
						syncListener.onMessage("检查套餐余量");
					}
				}
				break;
			}
			}else{
				// No steps are left, so listeners hear that the checks are done before the final
				// optimize stage.
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
					  syncListener.onComplete();
					}
				}
			// Without apiClient the run ends with failure code 1; either way optimizing becomes
			// false.
			if(apiClient!=null){
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
						syncListener.onMessage("正在优化..");
					}
				}				
				OptimizeThread2 optimizeThread=new OptimizeThread2(this);
				optimizeThread.start();
			}else{
				if(syncListeners!=null&&syncListeners.size()>0){					
					for(SyncListener syncListener:syncListeners){
					  syncListener.onFailure(1,"系统错误，无法优化!");
					}
				}
			}
			optimizing=false;
			}
		}
	}
	/**
	 * Sends a month's bill to listeners, with "月总消费" (monthly total) as the first item. When the
	 * parsed bill carries an "errmsg", listeners get onBalanceUpdated(3, errmsg) instead.
	 */
	private void notifyMonthlyBill(JSONObject billJson,Date resultDate){
		if(billJson!=null&&resultListeners!=null&&resultListeners.size()>0){
			List billItems=new ArrayList();
			ResultHolder totalHolder=new ResultHolder();
			totalHolder.setName("月总消费");
			totalHolder.setValue(billJson.optDouble("total"));
			billItems.add(totalHolder);
			JSONArray billArray=billJson.optJSONArray("items");
			if(billArray!=null&&billArray.length()>0){
				for(int i=0;i<billArray.length();i++){
					try {
						JSONObject billItem=billArray.getJSONObject(i);
						ResultHolder current=new ResultHolder();
						current.setName(billItem.optString("name"));
						current.setValue(billItem.optString("value"));
						billItems.add(current);
					} catch (JSONException e) {						
						e.printStackTrace();
					}
				}
			}
			for(ResultListener callback:resultListeners){
					 // optString gives an empty string for a missing key, so a bill without errmsg
					 // takes the details path.
					 String errMsg=billJson.optString("errmsg");
					 if((errMsg==null||errMsg.length()==0)){
						 callback.onCallDetailsUpdated(billJson.optInt("year_int"), billJson.optInt("month_int"), billItems, resultDate);
					 }else{
						 callback.onBalanceUpdated(3, billJson.optString("errmsg"));						
					 }
			}
		}
	}
	/**
	 * Passes the integral score to onMessageCountUpdated. A missing score reads as 0, and
	 * scoreJson must not be null.
	 */
	private void notifyScore(JSONObject scoreJson,Date scoreDate){
		int score=scoreJson.optInt("score");
		if(resultListeners!=null&&resultListeners.size()>0){
			 for(ResultListener callback:resultListeners){
					 callback.onMessageCountUpdated(score);
			 }
		}
	}
	
	/**
	 * Replays a cached reply for queryCode when the cache entry is for the same year, month and
	 * day and was stored no more than 3 hours ago. It returns true after notifying, so the caller
	 * skips its query. For example, an entry stored 2 hours ago today is replayed; one from
	 * yesterday is not.
	 */
	private boolean replayCachedResult(int queryCode,int year,int month,int day){
		boolean result=false;
		String cached=(String)cachedResults.get(queryCode);
		if(cached!=null){
			StringBuilder builder=new StringBuilder();
			// The date prefix has no padding, so it is compared with startsWith in exactly the
			// form handleSms writes it.
			builder.append(year).append(month).append(day);
			// cached entries hold the date, the time they were stored and the reply text, separated by "#x"
			if(cached.startsWith(builder.toString())){
				String timeAndMsg[]=cached.split("#x");
				long lastTime=0;
				try{
					// An unreadable timestamp leaves lastTime at 0, which makes the entry look far
					// older than 3 hours and prevents a replay.
					lastTime=Long.parseLong(timeAndMsg[1].trim());
				}catch(Exception ie){
					
				}
				if(System.currentTimeMillis()-lastTime<=(3*3600*1000)){				
					String response=timeAndMsg[2];
					try {
						// The short pause gives the result time to arrive after the caller's own
						// setup, instead of inside it.
						Thread.sleep(300);
					} catch (InterruptedException e) {						
						e.printStackTrace();
					}
					result=true;
					notifyCallbacks(queryCode, response);
				}
			}
		}
		return result;
	}
	/**
	 * Prefix match of the sender against the subscription reply numbers; for example, sender
	 * "10086123" matches key "10086". An empty map gives false.
	 */
	private boolean isPendingNumber(String smsNumber){
		boolean result=false;
		Iterator it=pendingNumberTimes.keySet().iterator();
		while(it.hasNext()){
			String number=(String)it.next();
			if(smsNumber.startsWith(number)){
				result=true;
				break;
			}
		}
		return result;
	}
	/**
	 * The same prefix match against the exchange destination numbers.
	 */
	private boolean isExchangeNumber(String smsNumber){
		boolean result=false;
		Iterator it=exchangeNumberTimes.keySet().iterator();
		while(it.hasNext()){
			String number=(String)it.next();
			if(smsNumber.startsWith(number)){
				result=true;
				break;
			}
		}
		return result;
	}
	/**
	 * Works out the general flow pool from a flow reply. total = used + left, minus the totals of
	 * "night" and "td" packages, whose usage and totals are also kept apart. For example, 100
	 * used, 400 left and a 200 night package give total 300. "use" is set only when the reply
	 * parses.
	 */
	private Map parseNetUsage(String responseString){
		Map result=new HashMap();
		double totalNet=0d;
		double totalNetForTd=0d;
		double totalNetForNight=0d;
		double usedNetForTd=0d;
		double usedNetForNight=0d;
		JSONObject msgJson=parser.parseTraffic(responseString);
		if(msgJson!=null){
			double usedNet=msgJson.optDouble("netUse");
			totalNet=usedNet;
			double leftNet=msgJson.optDouble("netLave");
			totalNet+=leftNet;
			JSONArray netArray=msgJson.optJSONArray("netList");
			if(netArray!=null&&netArray.length()>0){
				for(int i=0;i<netArray.length();i++){
					JSONObject detailObj=netArray.optJSONObject(i);
					String attr=detailObj.optString("attr");
					if(attr!=null&&(attr.equals("night")||attr.equals("td"))){
						if(attr.equals("night")){
							usedNetForNight+=detailObj.optDouble("netUse");
							totalNetForNight+=detailObj.optDouble("netTotal");
						}else if(attr.equals("td")){
							usedNetForTd+=detailObj.optDouble("netUse");
							totalNetForTd+=detailObj.optDouble("netTotal");
						}
						// Only night and td packages are subtracted; other package totals stay in
						// the general pool.
						totalNet-=detailObj.optDouble("netTotal");
					}
				}
			}
			result.put("use", usedNet);			
			}
		// These keys are always present, defaulting to 0 when parsing fails; "use" is not.
		result.put("total", totalNet);
		result.put("totalTd",totalNetForTd);
		result.put("totalNight",totalNetForNight);
		result.put("useTd",usedNetForTd);
		result.put("useNight",usedNetForNight);
		return result;
	}
	/**
	 * Creates every shared collection and the query code table.
	 */
	private void initCollections(){
		queryCodes=new SparseArray();
		queryCodes.put(typeCurrentPackage, "109");
		queryCodes.put(typeDetailBill, "1021");
		queryCodes.put(typeBalance,"101");
		// typeSummary has no code of its own; its three parts are queried separately.
		queryCodes.put(typeSummary, "");
		queryCodes.put(typeMinuteCoupon, "1041");
		queryCodes.put(typeSmsCoupon,"1042");
		queryCodes.put(typeNetUsage, "106");
		queryCodes.put(typeAddonBiz, "0000");
		queryCodes.put(typeMonthlyBill, "1022");
		queryCodes.put(typeScoreExchange, "701");
		pendingJsonResults=new SparseArray();
		cancelOrderTimes=new HashMap();
		cancelResultTimes=new HashMap();
		exchangeTimes=new HashMap();
		exchangeNumberTimes=new HashMap();
		pendingOrderTimes=new HashMap();
		pendingNumberTimes=new HashMap();
		openingBizs=new ArrayList();
		cancelingBizs=new ArrayList();
		exchangeOrders=new ArrayList();
		pendingBatches=new SparseArray();
		optimizeSteps=new SparseIntArray();
		packageChangeOrders=new ArrayList();
		packageChangeTimes=new HashMap();
		cachedResults=new SparseArray();
	}
	@Override
	public int getNumberType(int numberCityId,String number,int userCityId,String userCityCode){
		// Returns 2 when a positive numberCityId differs from userCityId, and 1 otherwise.
		if(numberCityId>0&&numberCityId!=userCityId){ 
			return 2;
		}else{		
			return 1;
		}
	}
	@Override
	public String getProvinceCode(){
		return provinceCode4;
	}
	/**
	 * Replaces known operator error wordings with shorter messages, only when originCode is 0.
	 * Balance queries map the account-closing and no-SIM texts; add-on and integral queries map
	 * only the no-SIM text. Other types, and null text, come back unchanged.
	 */
	@Override
	public String normalizeError(int queryCode,int originCode, String errorText) {
		String result=errorText;
			switch(queryCode){
			case typeBalance:
				if(originCode==0&&result!=null){
					if(result.indexOf("很抱歉，目前系统正在出帐")!=-1){
						result="已用话费及余额\n正进行月初出帐";
					}else if(result.indexOf("检查不到您的sim卡,")!=-1){
						result="检查不到您的sim卡\n无法执行操作!";
					}
				}
				break;			
			case typeAddonBiz:
				if(originCode==0&&result!=null&&result.indexOf("检查不到您的sim卡,")!=-1){
					result="检查不到您的sim卡\n无法执行操作!";
				}
				break;
			case typeScoreExchange:
				if(originCode==0&&result!=null&&result.indexOf("检查不到您的sim卡,")!=-1){
					result="检查不到您的sim卡\n无法执行操作!";
				}
				break;
			}
		return result;
	}
	
	/**
	 * Returns stored business records within limitDays that no longer show up in this month's
	 * add-on list, keyed by title, so a later record with the same title replaces an earlier one.
	 * With no stored notice, every record is returned.
	 */
	@Override
	public List getUnsubscribableBizList(int limitDays){
		List result=new ArrayList();
		Calendar ca= Calendar.getInstance();
		ca.add(Calendar.MONTH, -3);
		List cancelBizs=dataStore.getBusinessRecords(imsi,limitDays);
		Map bizMap=new HashMap();
		if(cancelBizs!=null){
			for(Object obj:cancelBizs){
				ContactInfo info=(ContactInfo)obj;
				bizMap.put(info.getTitle(), info);
			}
		}		
		Calendar now= Calendar.getInstance();
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), typeAddonBiz,imsi);
		if(oldResultInfo!=null){
			JSONObject stateJson=parser.parseValueAddedServices(oldResultInfo.getContent());
			if(stateJson!=null){
				JSONArray stateArray=stateJson.optJSONArray("bizs");
				if(stateArray!=null){
					for(int i=0;i<stateArray.length();i++){
						try{
							JSONObject stateDetail=stateArray.getJSONObject(i);
							// A name still listed in the latest add-on reply is still active, so
							// it is removed from the unsubscribable set.
							if(bizMap.get(stateDetail.optString("name"))!=null){
								bizMap.remove(stateDetail.optString("name"));
							}
						}catch(JSONException je){
							je.printStackTrace();
						}
					}
				}
			}
		}
		result.addAll(bizMap.values());
		return result;
	}
	/**
	 * Lists the open checks for an incoming message, using the same sender gate as handleSms. Each
	 * entry holds "type" and "checkTime"; order types add "param" with the queued name and appear
	 * only while their queue has an entry. It returns null when the gate fails, and an empty list
	 * when nothing qualifies.
	 */
	@Override
	public List getPendingChecks(String smsNumber,String smsContent){
		List result=null;
		if(checkStartTimes.size()>0&&(smsNumber.startsWith(serviceNumber)||isExchangeNumber(smsNumber))||
				isPendingNumber(smsNumber)){	
			// The gate groups as (open checks AND (service number OR exchange number)) OR a
			// subscription reply number.
			result=new ArrayList();
			for(int i=0;i<checkStartTimes.size();i++){
				Map statusItem=new HashMap();
				int queryCode=checkStartTimes.keyAt(i);
				// checkStartTimes stores Long start times, keyed by type.
				long queryTime=(Long)checkStartTimes.valueAt(i);
				statusItem.put("type", queryCode);
				statusItem.put("checkTime", queryTime);
				switch(queryCode){
				case typeCancelBiz:	
					if(cancelingBizs.size()>0){
						statusItem.put("param",((ContactInfo)cancelingBizs.get(0)).getTitle());			
						result.add(statusItem);
					}
					break;		
				// An exchange is listed only when this sender is one of its destination numbers.
				case typeExchangeBiz:
					if(exchangeOrders.size()>0&&isExchangeNumber(smsNumber)){
						statusItem.put("param",((PagedItem)exchangeOrders.get(0)).getName());							
						result.add(statusItem);
					}
					break;				
				case typeChangeBiz:
					if(packageChangeOrders.size()>0){
						statusItem.put("param", ((RecordInfo)packageChangeOrders.get(0)).getTitle());
						result.add(statusItem);
					}
					break;
				// Plain queries are always listed while their check is open.
				default:
					result.add(statusItem);
					break;				
				}
			}
			if(pendingOrderTimes.size()>0&&isPendingNumber(smsNumber)){
				Iterator it=pendingOrderTimes.values().iterator();
				if(it.hasNext()){
					long createTime=(Long)it.next();
					Map statusItem=new HashMap();
					// A pending order time implies a queued subscription, since subscribeBiz fills
					// both together.
					ContactInfo bizInfo=(ContactInfo)openingBizs.get(0);
					statusItem.put("type", typeWaitingBiz);
					statusItem.put("checkTime", createTime);
					statusItem.put("param",bizInfo.getTitle());
					result.add(statusItem);
				}
			}
		}
		return result;
	}
	/**
	 * Gets the bill for a past month (month is 0-based). It tries today's cache, then the stored
	 * notice for that month, and only then sends an SMS with payload year/month. Only 1 to 5
	 * months back can be queried; other months get a text through notifyCallbacks.
	 */
	@Override
	public void queryMonthBill(int year,int month,long defaultDelay){
		   Calendar now= Calendar.getInstance();
		   int today=now.get(Calendar.DAY_OF_MONTH);
		   // Setting day 1 before year and month stops a late current day from rolling into the
		   // next month when the target month is shorter.
		   now.set(Calendar.DAY_OF_MONTH,1);
		   now.set(Calendar.YEAR,year);
		   now.set(Calendar.MONTH,month);		   
		   if(!replayCachedResult(typeMonthlyBill,year,month,today)){
		   boolean replay=false;
		   NoticeInfo oldResultInfo=dataStore.getMonthNotice(year, month, typeMonthlyBill,imsi);
		   if(oldResultInfo!=null){
			   // The parser takes a 1-based month, hence month+1.
			   JSONObject oldJson=parser.parseCycleFee(oldResultInfo.getContent(),year,month+1);
			   if(oldJson!=null){
				   replay=true;
				   notifyMonthlyBill(oldJson,oldResultInfo.getReceiveTime());
			   }
		   }
		   if(!replay){
			   int diff=monthsBetween(now,Calendar.getInstance());
			   // For example, a month two back gives diff 2 and monthQueryCodes[1]. The current
			   // month gives diff 0 and is rejected, as are future months.
			   if(diff>0&&diff<6){
				   ApiResponse response=new ApiResponse();
				   response.setYear(year);
				   response.setMonth(month);				
				   // The ApiResponse goes with the SMS as its payload; handleSms reads it back
				   // from pendingPayloads to tell which month the reply is for.
				   sendSms(serviceNumber,monthQueryCodes[diff-1],typeMonthlyBill,response,defaultDelay);				   
			   }else{
				   notifyCallbacks(typeMonthlyBill, "只能查询前5个月份的账单数据");
			   }
		   }
		   }
	}
	/**
	 * Reports the current plan. A stored notice from this month is replayed if it is younger than
	 * maxMillisInterval, or of any age when that is 0; otherwise the query SMS is sent.
	 */
	@Override
	public void queryBaseInfo(long maxMillisInterval,long defaultDelay){
		boolean replay=false;
		Calendar now= Calendar.getInstance();
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), typeCurrentPackage,imsi);
		if(oldResultInfo!=null){
			if(System.currentTimeMillis()-oldResultInfo.getReceiveTime().getTime()<maxMillisInterval||maxMillisInterval==0){
				JSONObject oldJson=parser.parseTariff(oldResultInfo.getContent());
				if(oldJson!=null){
					replay=true;
					notifyTariff(oldJson, oldResultInfo.getReceiveTime());				
					// During an optimize run, a replay advances the chain here, since no reply
					// will come in for this step.
					if(optimizing&&optimizeSteps.indexOfKey(typeCurrentPackage)>=0){
						runOptimizeStep(typeCurrentPackage);
					}
				}
			}
		}
		if(!replay){
			sendSms(serviceNumber,queryCodes.get(typeCurrentPackage)+"",typeCurrentPackage,null,defaultDelay);
		}
	}
	/**
	 * Starts one subscription at a time. It queues the order, registers its reply numbers,
	 * schedules a timeout carrying the failure text, stores a business record, then either texts
	 * the order's url straight to the service number (status 0) or hands off to OpenOrderThread. A
	 * second request while one is open just gets a busy notice.
	 */
	@Override
	public synchronized void subscribeBiz(ContactInfo info,String notice,long defaultDelay){
	       Log.e("CheckSmsHanImpl",info.getTitle()+","+info.getUrl()+","+info.getDescription()+","+info.getLevel());	       
		   if(openingBizs.size()==0){      
				   openingBizs.add(info);
				   // The same "url_description_title" key is rebuilt in finishBizOrder and
				   // checkPendingBiz to find this order.
				   StringBuffer bizKeyBuffer=new StringBuffer(info.getUrl());
				   bizKeyBuffer.append("_").append(info.getDescription()).append("_").append(info.getTitle());
				   long sendTime=System.currentTimeMillis();
				   String key=bizKeyBuffer.toString();
				   pendingOrderTimes.put(bizKeyBuffer.toString(), sendTime);
				   // Replies are accepted from the description number, and from the website number
				   // when one is set.
				   pendingNumberTimes.put(info.getDescription(), sendTime);
				   if(info.getWebsite()!=null&&info.getWebsite().length()>0){	
					   pendingNumberTimes.put(info.getWebsite(), sendTime);
				   }
				   StringBuilder messageBuilder=new StringBuilder();
					// The timeout text for status 1 names the phone number and asks to check
					// the number and blocking apps. All other modes get the generic retry text.
					if(info.getStatus()==1&&info.getPhone()!=null&&info.getPhone().length()>0){
						messageBuilder.append("尊敬的").append(info.getPhone()).append("客户，您好！您申请开通");
						messageBuilder.append(info.getTitle()).append("业务系统办理超时，未办理成功。请核实您填写的手机号码是否为本手机的手机号码或检查是否有管家类APP拦截了办理短信。");					
					}else{
					messageBuilder.append("尊敬的客户，您好！您申请开通").append(info.getTitle());
					messageBuilder.append("业务系统办理超时，未办理成功。请您稍候再试，或重新查询在用业务查看是否已订购成功，");
					messageBuilder.append("如果您订购的是流量叠加包(加油包)，请先到流量模块更新查看套餐流量是否已增加。");
					}
					BusinessTimeoutAltTask timeoutTask=new BusinessTimeoutAltTask(this,key,info,messageBuilder);
					// The task is stored under the send time so removeBizTask can reach it through
					// pendingOrderTimes.
					pendingMap.put(sendTime,timeoutTask);
					timer.schedule(timeoutTask, defaultDelay);
			   // The record is inserted before sending; its id is kept in rank and used for every
			   // later status update.
			   int orderId=dataStore.insertBusinessRecord(deviceId, imsi, info.getTitle(), info.getLevel(), info.getPriority(), -1, info.getTotal(), info.getWeight());
			   info.setRank(orderId);
				   // Status 0 sends the url text as the SMS body straight away and tells listeners
				   // the order is in progress.
				   if(info.getStatus()==0){
					   SmsManager.getDefault().sendTextMessage("10086", null, info.getUrl(), null, null);
					   if(resultListeners!=null&&resultListeners.size()>0){
							 for(ResultListener callback:resultListeners){
								 callback.onOrderResult(info, "温馨提示", "尊敬的客户！系统已为您提交开通"+info.getTitle()+"的业务申请，办理开通需1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！", false);
							 }
						}
				   }else{
					   // Any other status sends through OpenOrderThread with the notice text.
					   OpenOrderThread openOrderThread=new OpenOrderThread(this,notice,info);
					   openOrderThread.start();
				   }
		   }else{
			   // The head of the queue is named as the order still in progress.
			   ContactInfo prevInfo=(ContactInfo)openingBizs.get(0);
			   if(resultListeners!=null&&resultListeners.size()>0){
					 for(ResultListener callback:resultListeners){
						 callback.onOrderResult(info, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "+prevInfo.getTitle()+"，请您关闭“温馨提示”框等候！", false);
					 }
				}
		   }
	   
	}
	/**
	 * Starts one unsubscribe at a time, in two steps. This method queues the name and requests the
	 * add-on list. handleBizUsage then finds the entry with the same name and replies with its
	 * index, and handleCancelReply reads the outcome.
	 */
	@Override
	public void unsubscribeBiz(String name,Integer orderId,long defaultDelay){
		if(cancelingBizs.size()==0){		    
			// The 660 s request timer starts here; handleBizUsage replaces it with the 360 s
			// result timer once the cancel code goes out.
			cancelOrderTimes.put(name, System.currentTimeMillis());
			ContactInfo info=new ContactInfo();
			info.setTitle(name);
			// Priority 2 and the order id as level are what handleBizUsage stores when it inserts
			// the business record.
			info.setPriority(2);
			info.setLevel(orderId);
			cancelingBizs.add(info);
			for(ResultListener callback:resultListeners){
				 callback.onCancelResult(info, "温馨提示", "即将为您办理退订业务，本次退订的是"+name+"，可能需要1至5分钟，稍后会有办理结果提示，请您关闭“温馨提示”框耐心等候！",false);
			}
			// The add-on list query is the first step; its timeout task carries the name and the
			// queued info.
			sendSmsWithTask(serviceNumber,queryCodes.get(typeAddonBiz)+"",typeAddonBiz,null,new UnsubscribeTimeoutTask2(this,typeAddonBiz,name,info),defaultDelay);
		}else{ 
			ContactInfo info=(ContactInfo)cancelingBizs.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for(ResultListener callback:resultListeners){
					callback.onCancelResult(info, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+info.getTitle()+"，请您关闭“温馨提示”框耐心等候！", false);
				}
			}
		}
	}
	/**
	 * Starts one package change at a time: it sends the text in userPassword to the number in
	 * userMobile, stores a change record, and waits for the reply under a fixed 300000 ms timeout.
	 * A second request while one is open only gets a busy notice.
	 */
	@Override
	public void changePackage(String packageName,Integer level,String userMobile,String userPassword){
		if(packageChangeOrders.size()==0){
			RecordInfo record=new RecordInfo();
			record.setPackageId(level);
			record.setTitle(packageName);
			// The SMS body and number are kept on the record so a retry can reach them.
			record.setSmsBody(userPassword);
			record.setSmsNumber(userMobile);
			packageChangeOrders.add(record);
			// This start time drives the 660 s expiry in checkPendingPackageChange.
			packageChangeTimes.put(packageName, System.currentTimeMillis());
			int orderId=dataStore.insertPackageChangeRecord(deviceId, imsi, packageName,level, -1);
			record.setRecordId(orderId);
			sendSmsWithTask(userMobile,userPassword,typeChangeBiz,null,new ChangeTariffRecordTimeoutTask2(this,typeChangeBiz,packageName,record),300000);
			if(resultListeners!=null&&resultListeners.size()>0){
				for(ResultListener callback:resultListeners){
					callback.onSmsSent("温馨提示", "即将为您更换资费套餐，您本次办理的是"+packageName+"，请您关闭“温馨提示”框等候！", false);				
				}
			}
		}else{
			if(resultListeners!=null&&resultListeners.size()>0){
				RecordInfo record=(RecordInfo)packageChangeOrders.get(0);
				for(ResultListener callback:resultListeners){
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在办理的是："+record.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		
	}
	/**
	 * Starts one gift exchange at a time by sending exchangeCode to destinationNumber, after
	 * storing an exchange record whose id goes into the queued item. A second request while one is
	 * open gets a busy notice.
	 */
	@Override
	public void exchangeIntegral(String giftId,Integer score,String destinationNumber,String exchangeCode,long defaultDelay){
		if(exchangeOrders.size()==0){
			PagedItem task=new PagedItem();
			task.setScore(score);
			task.setName(giftId);
			task.setSmsBody(exchangeCode);
			task.setSmsNumber(destinationNumber);			
			exchangeOrders.add(task);
			exchangeTimes.put(giftId, System.currentTimeMillis());	
			// Registering the destination lets replies from it pass the handleSms and
			// getPendingChecks gates.
			exchangeNumberTimes.put(destinationNumber, System.currentTimeMillis());
			int orderId=dataStore.insertExchangeRecord(deviceId, imsi, giftId,score, -1);
			task.setRecordId(orderId);
			sendSmsWithTask(destinationNumber,exchangeCode,typeExchangeBiz,null,new ExchangeGiftTimeoutTask4(this,typeExchangeBiz,giftId,destinationNumber,task),defaultDelay);
			if(resultListeners!=null&&resultListeners.size()>0){
				for(ResultListener callback:resultListeners){
					callback.onSmsConfirmed("温馨提示", "即将为您兑换积分商品，您本次兑换的是"+giftId+"，请您关闭“温馨提示”框等候！", false);				
				}
			}
		}else{
			if(resultListeners!=null&&resultListeners.size()>0){
				PagedItem task=(PagedItem)exchangeOrders.get(0);
				for(ResultListener callback:resultListeners){
					callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："+task.getName()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
		}
		
	}
	
	/**
	 * Returns true when bizName, trimmed and without stars, matches an entry in this month's
	 * stored add-on list, including lists stored as two merged halves. A null name or a missing
	 * notice gives false.
	 */
	@Override
	public boolean isBizActive(String bizName){
		boolean result=false;
		if(bizName!=null){
			// Both sides are normalised the same way, so "*Name " matches "Name".
			bizName=bizName.trim().replace("*", "");
		   Calendar now= Calendar.getInstance();
		   NoticeInfo oldResultInfo=dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), typeAddonBiz,imsi);
		   if(oldResultInfo!=null&&oldResultInfo.getContent()!=null){		   
			   JSONObject oldJson=null;
			   String[] mergedContentArray=oldResultInfo.getContent().split(separator);
		       if(mergedContentArray.length==1){
		    	   oldJson=parser.parseValueAddedServices(oldResultInfo.getContent());
		       }else{
		    	   JSONObject oldJson1=parser.parseValueAddedServices(mergedContentArray[0]);
		    	   JSONObject oldJson2=parser.parseValueAddedServices(mergedContentArray[1]);
		    	   if(oldJson1!=null&&oldJson2!=null){		    	   
		    	   oldJson=mergeBills(oldJson1,oldJson2);		    	   
		    	   }
		       }
				if(oldJson!=null){
					JSONArray bizArray=oldJson.optJSONArray("bizs");							
					if(bizArray!=null){
						for(int i=0;i<bizArray.length();i++){
							try{
								JSONObject second=bizArray.getJSONObject(i);
								String currentBizName=second.optString("name");
								currentBizName=currentBizName.trim();
								currentBizName=currentBizName.replace("*", "");
								if(bizName.equals(currentBizName)){
								result=true;
								}
							}catch(JSONException je){
								je.printStackTrace();
							}
						}
					}	
				}
		   }
		}
		return result;
	}	
	/**
	 * Routes one incoming SMS and returns whether it was consumed. Messages that pass the sender
	 * gate are matched against the open checks by wording; a match cancels the timer, parses the
	 * text, saves the notice, closes the check and notifies. After that come the add-on half merge
	 * and a fallback that reports unmatched recent replies along with their open checks.
	 */
	@Override
	public boolean handleSms(String smsNumber,String smsContent,int queryCode){
		boolean result=false;		
		NoticeInfo ni=new NoticeInfo();
		ni.setContent(smsContent);
		ni.setReceiveTime(new Date());
		// The gate groups as (open checks AND (service or exchange number)) OR a subscription
		// reply number, the same test as in getPendingChecks.
		if(checkStartTimes.size()>0&&(smsNumber.startsWith(serviceNumber)||isExchangeNumber(smsNumber))||
				isPendingNumber(smsNumber)){					
			Log.e(MainActivity.TAG,"smsNumber="+smsNumber+",smsBody="+smsContent);
			// The date keys the saved notices. The test below takes the first branch unless a bill
			// check is open and the text contains both bill phrases or the zero-fee phrase.
			Calendar now= Calendar.getInstance();
			int year=now.get(Calendar.YEAR);
			int month=now.get(Calendar.MONTH);
			int day=now.get(Calendar.DAY_OF_MONTH);
			// bill replies (detail and monthly bill) share wording and are handled in the else branch
			if(((Long)checkStartTimes.get(typeDetailBill,Long.valueOf(-1))).longValue()==-1&&(((Long)checkStartTimes.get(typeMonthlyBill,Long.valueOf(-1))).longValue()==-1)||(smsContent.indexOf("您在账期")==-1||smsContent.indexOf("的话费")==-1)
					&&smsContent.indexOf("本账期内实时话费为0元")==-1){	
				// A query type is handled only when its check is open and the reply wording
				// matches. Branches are tried in order, so the first match wins.
				if(((Long)checkStartTimes.get(typeBalance,Long.valueOf(-1))).longValue()!=-1&&smsContent.indexOf("您本月累计话费")!=-1){ 
					long startTime;
					startTime=((Long)checkStartTimes.get(typeBalance,Long.valueOf(-1))).longValue();
					// The timer is cancelled before parsing. When the parser returns null, the
					// check stays open and the result stays false.
					removeTask(startTime, queryCode);
					try{
						JSONObject balanceJson=parser.parseMonthTotal(smsContent);
						if(balanceJson!=null){								
							dataStore.saveNotice(iccid,imsi,deviceId,provinceCode4,year,month,day,typeBalance, smsContent);
							result=true;
							checkStartTimes.delete(typeBalance);
							// A fresh reply makes any cached copy of this type out of date.
							cachedResults.remove(typeBalance);
							notifyBalance(balanceJson,new Date());
						}
					}catch(Exception ex){
						checkStartTimes.delete(typeBalance);
						reportError(ex.fillInStackTrace(), typeBalance, startTime, new Date().getTime(), smsContent);							
					}
				}else if(((Long)checkStartTimes.get(typeCurrentPackage,Long.valueOf(-1))).longValue()!=-1&&smsContent.indexOf("您正在使用的套餐是")!=-1){
					long startTime;
					startTime=((Long)checkStartTimes.get(typeCurrentPackage,Long.valueOf(-1))).longValue();
					removeTask(startTime, queryCode);
					try{											
						JSONObject tariffLevel=parser.parseTariff(smsContent);
						if(tariffLevel!=null){
						dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeCurrentPackage,smsContent);
						notifyTariff(tariffLevel,new Date());	
						result=true;
						checkStartTimes.delete(typeCurrentPackage);
						// During an optimize run the plan reply advances the chain to the next
						// step.
						if(optimizing){
							runOptimizeStep(typeCurrentPackage);
						}
						}
					}catch(Exception ex){
						checkStartTimes.delete(typeCurrentPackage);
						reportError(ex.fillInStackTrace(), typeCurrentPackage, startTime, new Date().getTime(), smsContent);							
					}
				}else if(((Long)checkStartTimes.get(typeAddonBiz,Long.valueOf(-1))).longValue()!=-1&&
						(smsContent.indexOf("包月增值业务有")!=-1||smsContent.indexOf("您未使用其他包月类增值业务")!=-1)){
					// The add-on list is parsed, reported, then saved, so its diff is taken
					// against the previous notice.
					long startTime;
					startTime=((Long)checkStartTimes.get(typeAddonBiz,Long.valueOf(-1))).longValue();
					removeTask(startTime, queryCode);
					try{
						JSONObject result2=parser.parseValueAddedServices(smsContent);
						if(result2!=null){
							// smsNumber is passed through so handleBizUsage can send a queued
							// cancel code back to this sender.
							handleBizUsage(smsNumber,result2,new Date());
							dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeAddonBiz,smsContent);								
							result=true;
							checkStartTimes.delete(typeAddonBiz);
							if(optimizing){
								runOptimizeStep(typeAddonBiz);
							}							
						}
					}catch(Exception ex){
						checkStartTimes.delete(typeAddonBiz);
						reportError(ex.fillInStackTrace(), typeAddonBiz, startTime, new Date().getTime(), smsContent);														
					}					
				}else if(((Long)checkStartTimes.get(typeNetUsage,Long.valueOf(-1))).longValue()!=-1&&
						(smsContent.indexOf("本月已使用的移动数据计费流量为")!=-1||smsContent.indexOf("尚未开通流量套餐包和加油包")!=-1||
						smsContent.indexOf("您本月可使用的移动数据计费流量合计")!=-1)){
					 long startTime;
					 startTime=((Long)checkStartTimes.get(typeNetUsage,Long.valueOf(-1))).longValue();
						removeTask(startTime, queryCode);
						try{
						JSONObject netUsageJson=parser.parseTraffic(smsContent);
						if(netUsageJson!=null){
							dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeNetUsage, smsContent);
							result=true;
							checkStartTimes.delete(typeNetUsage);
							// Each part lands in pendingJsonResults. The summary goes out only
							// once all three entries are new objects instead of the emptyJson
							// sentinel.
							pendingJsonResults.put(typeNetUsage,netUsageJson);
						}
						JSONObject smsJson=null;	
						JSONObject voiceJson=null;
						// If parsing failed, the part's entry is still the sentinel and the
						// summary waits.
						if(pendingJsonResults.get(typeNetUsage)!=emptyJson&&
								pendingJsonResults.get(typeMinuteCoupon)!=emptyJson&&
								pendingJsonResults.get(typeSmsCoupon)!=emptyJson){					
							smsJson=(JSONObject)pendingJsonResults.get(typeSmsCoupon);
							voiceJson=(JSONObject)pendingJsonResults.get(typeMinuteCoupon);
							// Clearing the map lets queryFreeUsage start a new round, since it
							// checks for an empty map.
							pendingJsonResults.clear();															
							notifyUsageSummary(netUsageJson,smsJson,voiceJson,new Date());
							// The summary step advances once, whichever of the three parts arrived
							// last.
							if(optimizing){
								runOptimizeStep(typeSummary);
							}
						}					
					 }catch(Exception ex){
						 checkStartTimes.delete(typeNetUsage);
						 reportError(ex.fillInStackTrace(), typeNetUsage, startTime, new Date().getTime(), smsContent);	
					 }
				}else if(((Long)checkStartTimes.get(typeSmsCoupon,Long.valueOf(-1))).longValue()!=-1&&
						(smsContent.indexOf("已使用短信类优惠条数")!=-1||smsContent.indexOf("还没有优惠短信的使用记录")!=-1)){
					long startTime;
					startTime=((Long)checkStartTimes.get(typeSmsCoupon,Long.valueOf(-1))).longValue();
					removeTask(startTime, queryCode);
					try{
										JSONObject smsJson=parser.parseSms(smsContent);
										if(smsJson!=null){
											dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeSmsCoupon, smsContent);
											result=true;
											checkStartTimes.delete(typeSmsCoupon);
											// The SMS coupon part; its own parsed object goes
											// straight into the summary call.
											pendingJsonResults.put(typeSmsCoupon,smsJson);
										}						
										JSONObject netUsageJson=null;
										JSONObject voiceJson=null;
										if(pendingJsonResults.get(typeNetUsage)!=emptyJson&&
												pendingJsonResults.get(typeMinuteCoupon)!=emptyJson&&
												pendingJsonResults.get(typeSmsCoupon)!=emptyJson){
											netUsageJson=(JSONObject)pendingJsonResults.get(typeNetUsage);
											voiceJson=(JSONObject)pendingJsonResults.get(typeMinuteCoupon);
											pendingJsonResults.clear();															
											notifyUsageSummary(netUsageJson,smsJson,voiceJson,new Date());
											if(optimizing){
												runOptimizeStep(typeSummary);
											}
										}
					}catch(Exception ex){
						checkStartTimes.delete(typeSmsCoupon);
						reportError(ex.fillInStackTrace(), typeSmsCoupon, startTime, new Date().getTime(), smsContent);	
					}
				}else if(((Long)checkStartTimes.get(typeMinuteCoupon,Long.valueOf(-1))).longValue()!=-1&&
						(smsContent.indexOf("已使用优惠分钟数")!=-1||
						smsContent.indexOf("没有优惠分钟的使用记录")!=-1||smsContent.indexOf("您本账期")!=-1)){
					long startTime;
					startTime=((Long)checkStartTimes.get(typeMinuteCoupon,Long.valueOf(-1))).longValue();
					removeTask(startTime, queryCode);
					try{
										JSONObject voiceJson=parser.parseCallAndWlan(smsContent);
										if(voiceJson!=null){
											dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeMinuteCoupon, smsContent);
											result=true;
											checkStartTimes.delete(typeMinuteCoupon);
											// The call/WLAN part is the third piece; the same
											// all-three check applies.
											pendingJsonResults.put(typeMinuteCoupon,voiceJson);
										}						
										JSONObject netUsageJson=null;
										JSONObject smsJson=null;
										if(pendingJsonResults.get(typeNetUsage)!=emptyJson&&
												pendingJsonResults.get(typeMinuteCoupon)!=emptyJson&&
												pendingJsonResults.get(typeSmsCoupon)!=emptyJson){
											netUsageJson=(JSONObject)pendingJsonResults.get(typeNetUsage);
											smsJson=(JSONObject)pendingJsonResults.get(typeSmsCoupon);
											pendingJsonResults.clear();															
											notifyUsageSummary(netUsageJson,smsJson,voiceJson,new Date());
											if(optimizing){
												runOptimizeStep(typeSummary);
											}
										}
					}catch(Exception ex){
						checkStartTimes.delete(typeMinuteCoupon);
						reportError(ex.fillInStackTrace(), typeMinuteCoupon, startTime, new Date().getTime(), smsContent);	
					}
				}else if(((Long)checkStartTimes.get(typeScoreExchange,Long.valueOf(-1))).longValue()!=-1&&
						smsContent.indexOf("可兑换积分共")!=-1){
					long startTime;
					startTime=((Long)checkStartTimes.get(typeScoreExchange,Long.valueOf(-1))).longValue();
					removeTask(startTime, queryCode);
					try{
						JSONObject scoreJson=parser.parseScore(smsContent);
						if(scoreJson!=null){
							dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeScoreExchange, smsContent);
										notifyScore(scoreJson, new Date());
										result=true;
										checkStartTimes.delete(typeScoreExchange);
						}
					}catch(Exception ex){
						checkStartTimes.delete(typeScoreExchange);
						reportError(ex.fillInStackTrace(), typeScoreExchange, startTime, new Date().getTime(), smsContent);	
					}
				}else if(checkStartTimes.size()>0&&(smsContent.indexOf("目前系统正在进行合帐")!=-1)){
					// The phrase in the reply tells which coupon query it answers; if neither
					// matches, the message is not consumed here.
					int cacheKey=-1;
					if(((Long)checkStartTimes.get(typeMinuteCoupon,Long.valueOf(-1))).longValue()!=-1&&
							smsContent.indexOf("套餐赠送分钟数")!=-1){
						cacheKey=typeMinuteCoupon;
					}else if(((Long)checkStartTimes.get(typeSmsCoupon,Long.valueOf(-1))).longValue()!=-1&&
							smsContent.indexOf("查询优惠短信条数")!=-1){
						cacheKey=typeSmsCoupon;
					}
					// notifyCallbacks maps either coupon type to typeSummary.
					if(cacheKey!=-1){
					long startTime;
					startTime=((Long)checkStartTimes.get(cacheKey,Long.valueOf(-1))).longValue();
					removeTask(startTime, queryCode);					
					result=true;
					checkStartTimes.delete(cacheKey);
					notifyCallbacks(cacheKey, smsContent);
					StringBuilder builder=new StringBuilder();
					// The cache entry format is year, month and day digits, then "#x", the store
					// time, "#x" and the text, which replayCachedResult splits.
					builder.append(year).append(month).append(day).append("#x").append(System.currentTimeMillis()).append("#x").append(smsContent);
					cachedResults.put(cacheKey, builder.toString());
					}
				}else if(((Long)checkStartTimes.get(typeCancelBiz,Long.valueOf(-1))).longValue()!=-1&&cancelingBizs.size()>0){
					// Order replies are tried last, in the order cancel, exchange, package change,
					// subscription; only the first open one gets the message.
					result=handleCancelReply(smsNumber,smsContent,((Long)checkStartTimes.get(typeCancelBiz,Long.valueOf(-1))).longValue(),queryCode);
				}else if(((Long)checkStartTimes.get(typeExchangeBiz,Long.valueOf(-1))).longValue()!=-1&&exchangeOrders.size()>0&&isExchangeNumber(smsNumber)){
					// Exchange replies must also come from a registered destination number.
					result=handleExchangeReply(smsNumber,smsContent,((Long)checkStartTimes.get(typeExchangeBiz,Long.valueOf(-1))).longValue(),queryCode);
				}else if(((Long)checkStartTimes.get(typeChangeBiz,Long.valueOf(-1))).longValue()!=-1&&packageChangeOrders.size()>0){
					result=handlePackageChangeReply(smsNumber,smsContent,((Long)checkStartTimes.get(typeChangeBiz,Long.valueOf(-1))).longValue(),queryCode);
				}else if(pendingOrderTimes.size()>0&&isPendingNumber(smsNumber)){
					// Subscription replies need a pending order and a sender registered for it.
					result=handleOpenReply(smsNumber,smsContent,queryCode);
				}
			}else{
			// Bill-wording branch. A monthly bill check is served first, and the current-month
			// detail bill only when the monthly one did not take the message.
			if(((Long)checkStartTimes.get(typeMonthlyBill,Long.valueOf(-1))).longValue()!=-1) {	
				long startTime;
				startTime=((Long)checkStartTimes.get(typeMonthlyBill,Long.valueOf(-1))).longValue();
				removeTask(startTime, queryCode);		
					try{
		        // The year and month come from the payload given to sendSms in queryMonthBill.
		        // Without a payload the check is just closed.
		        ApiResponse response=(ApiResponse)pendingPayloads.get(typeMonthlyBill);
		        if(response!=null){					
		        	JSONObject packageJson=parser.parseCycleFee(smsContent,response.getYear(),response.getMonth()+1);
		        	if(packageJson!=null){
		        		// Monthly notices are saved under the bill's month with day 0, not under
		        		// today's date.
		        		dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,response.getYear(),response.getMonth(),0,typeMonthlyBill, smsContent);
		        		notifyMonthlyBill(packageJson,new Date());
		        		result=true;		        		
		        		checkStartTimes.delete(typeMonthlyBill);
		        		pendingPayloads.delete(typeMonthlyBill);
		        		// With a batch pending, this fills the response for the replied month,
		        		// counts filled responses, and sends the command for one unfilled month at
		        		// a time. For example, in a three-month batch with two filled, this reply
		        		// makes three, and notifyMonthlyStats runs.
		        		if(pendingBatches.size()>0){
		        			ApiResponse currentResponse=null;
		        			int notYetCount=0;
		        		    int resultGet=0;
		        			List values=(List)pendingBatches.valueAt(0);
		        			for(Object thisObj:values){
		        			    currentResponse=(ApiResponse)thisObj;
		        			    // Responses that already have a bill only add to the count.
		        			    if(currentResponse.getBill()!=null){
		        			    resultGet++;
		        			    }else{
		        			    	if(currentResponse.getYear()==response.getYear()&&currentResponse.getMonth()==response.getMonth()){
		        			    		currentResponse.setBill(packageJson);
		        			    		resultGet++;
		        			    		currentResponse.setPendingCommand((String)null);		        			    		
		        			    	}else if(currentResponse.getPendingCommand()!=null&&notYetCount==0){
		        			    				// notYetCount limits each reply to one follow-up
		        			    				// query, so the months are fetched one after
		        			    				// another.
		        			    				sendSms(serviceNumber, currentResponse.getPendingCommand(), typeMonthlyBill, currentResponse, 300000);
		        			    				notYetCount++;
		        			    	}
		        			    }		        				        				
		        			}
		        			// Stats go out only when every response in the batch has a bill.
		        			if(resultGet==values.size()){
		        				notifyMonthlyStats(values,new Date());
		        			}
		        		}
		        		// Any cached month-bill text is now out of date.
		        		cachedResults.remove(typeMonthlyBill);
		        	}
		        }else{
		        	// With no payload the reply cannot be placed in a month, so the check just
		        	// closes.
		        	checkStartTimes.delete(typeMonthlyBill);
		        }
					}catch(Exception ex){
						checkStartTimes.delete(typeMonthlyBill);
						ApiResponse response=(ApiResponse)pendingPayloads.get(typeMonthlyBill);
						if(response!=null){
							reportError(ex.fillInStackTrace(), typeMonthlyBill, startTime, new Date().getTime(), smsContent,response.getYear(),response.getMonth()+1);
						}
					}
			}
			// The detail bill uses the current month, passed 1-based to the parser.
			if(!result&&((Long)checkStartTimes.get(typeDetailBill,Long.valueOf(-1))).longValue()!=-1){
				long startTime;
				startTime=((Long)checkStartTimes.get(typeDetailBill,Long.valueOf(-1))).longValue();
				removeTask(startTime, queryCode);
					try{
						JSONObject packageJson=parser.parseMonthFee(smsContent,year,month+1);
						if(packageJson!=null){
							dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeDetailBill,smsContent);
							notifyPackageDetails(packageJson,new Date());
							result=true;
							checkStartTimes.delete(typeDetailBill);
							if(optimizing){
								runOptimizeStep(typeDetailBill);
							}
							cachedResults.remove(typeDetailBill);
						}
					}catch(Exception ex){
						checkStartTimes.delete(typeDetailBill);
						reportError(ex.fillInStackTrace(), typeDetailBill, startTime, new Date().getTime(), smsContent);	
					}
			}		
			}
		}
		// Add-on lists can come as two messages. Within 300000 ms of the last add-on query, an
		// unconsumed message with add-on wording is merged with today's stored half.
		long lastAddon=(Long)sentTimes.get(typeAddonBiz,Long.valueOf(-1));
		if(!result){			
			// Only when the message is not yet consumed and the query was recent.
			if(lastAddon!=-1&&(System.currentTimeMillis()-lastAddon)<300000&&
				     smsContent.indexOf("包月增值业务有")!=-1){				
						JSONObject bizJson1=parser.parseValueAddedServices(smsContent);
						if(bizJson1!=null){
						Calendar now=Calendar.getInstance();
						int year=now.get(Calendar.YEAR);
						int month=now.get(Calendar.MONTH);
						int day=now.get(Calendar.DAY_OF_MONTH);
						// The stored half comes from today's notice; the month notice is not used
						// here.
						NoticeInfo oldNotice=dataStore.getDayNotice(year, month, day, typeAddonBiz,imsi);
						if(oldNotice!=null&&oldNotice.getContent()!=null){
							String oldContent=oldNotice.getContent();
							// the two parts of the add-on list arrive as separate messages and are stored joined by the separator
							if(oldContent.indexOf(separator)==-1&&(oldContent.indexOf("套餐内包含的")!=-1&&smsContent.indexOf("外的包月增值")!=-1
									||oldContent.indexOf("外的包月增值")!=-1&&smsContent.indexOf("套餐内包含的")!=-1)){
								// Only when the stored content is a single half and the two
								// messages hold opposite halves. The new half goes first in the
								// stored text.
								String mergedContent=smsContent+separator+oldContent;	
								JSONObject oldJson1=parser.parseValueAddedServices(oldContent);
								if(oldJson1!=null){
									// mergeBills adds the old half into the new JSON, which is
									// then reported as one list.
									JSONObject resultJson=mergeBills(bizJson1,oldJson1);										
									dataStore.saveNotice(iccid, imsi, deviceId,provinceCode4,year, month,day,typeAddonBiz, mergedContent);
									handleBizUsage(smsNumber,resultJson,new Date());
									result=true;
								}
							}
						}
					}
			}
		}
		// Fallback: an unconsumed message from the service or an exchange number that arrives
		// within 180000 ms of the latest send is claimed, and listeners get it with the open
		// checks.
		if(!result&&(smsNumber.startsWith(serviceNumber)||isExchangeNumber(smsNumber))){
		    long lastTime=0;
			// lastTime becomes the latest send time over every query type.
			for(int i=0;i<sentTimes.size();i++){
				Long smsSentTime=(Long)sentTimes.valueAt(i);
				if(smsSentTime!=null){
					if(smsSentTime>lastTime){
						lastTime=smsSentTime;
					}
				}
			}
			if(lastTime!=0&&(System.currentTimeMillis()-(long)lastTime)<180000){	
				List result2=getPendingChecks(smsNumber,smsContent);
				if(result2!=null&&result2.size()>0){
			    	if(resultListeners!=null&&resultListeners.size()>0){
						 for(ResultListener callback:resultListeners){
							 callback.onSmsRecordsLoaded(smsNumber, smsContent,result2);
						 }
				    }							    
				  }
				// The message counts as consumed even when no open check was listed.
				result=true;	
				}	
		}
		return result;
	}
	/**
	 * Expires subscriptions older than 360 s, clearing their maps and storing status 4, then
	 * returns true with a busy notice if one is still open. The sender number and arguments are
	 * not used in the decision.
	 */
	@Override
	public boolean checkPendingBiz(String smsNumber,String bizName,String smsContent){
		boolean result=false;
		for(int i=0;i<openingBizs.size();i++){
			ContactInfo pendingInfo=(ContactInfo)openingBizs.get(i);
			if(pendingInfo!=null){
			   StringBuffer bizKeyBuffer=new StringBuffer(pendingInfo.getUrl());
			   bizKeyBuffer.append("_").append(pendingInfo.getDescription()).append("_").append(pendingInfo.getTitle());
			   String bizKey=bizKeyBuffer.toString();
			   Long pendingTime=(Long)pendingOrderTimes.get(bizKey);				   
			   // For example, an order sent 400 s ago is older than 360 s and is dropped.
			   if((System.currentTimeMillis()-pendingTime)>(360*1000)){
			       openingBizs.remove(i);		 		    
			       pendingOrderTimes.remove(bizKey);				   
			       // All reply numbers go, because the map is shared and only one order is open at
			       // a time.
			       pendingNumberTimes.clear();
				   if(pendingInfo.getRank()>0){
					   dataStore.updateBusinessStatus(pendingInfo.getRank(), 4);
				   }
			   }	
			}
		}
		// Anything left is still in progress, so the caller is told to wait.
		if(openingBizs.size()>0){
			   ContactInfo prevInfo=(ContactInfo)openingBizs.get(0);
			   if(resultListeners!=null&&resultListeners.size()>0){
					 for(ResultListener callback:resultListeners){
						 callback.onOrderResult(prevInfo, "温馨提示", "同一时刻只能办理一个业务，正在办理的是： "+prevInfo.getTitle()+"，请您关闭“温馨提示”框等候！", false);
					 }
				}
			   result=true;	
			}
		return result;
	}
	
	/**
	 * Reads a price from a stored usage list. Type 3 scans the SMS coupon list for "短信优惠包" (SMS
	 * bundle) and type 2 the flow list for "移动数据流量" (mobile data). For the first entry whose name
	 * has the keyword and a positive "N元" amount it returns N, otherwise 0; any other type returns
	 * 0.
	 */
	@Override
	public double getFee(int forType){
		double result=0;
		NoticeInfo resultInfo=null;
		JSONObject resultJson=null;
		JSONArray resultArray=null;
		Calendar now= Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		String bizKey=null;
		switch(forType){		
		case 3:
			resultInfo=dataStore.getMonthNotice(year, month, typeSmsCoupon,imsi);
			if(resultInfo!=null&&resultInfo.getContent()!=null){
				resultJson=parser.parseSms(resultInfo.getContent());
				if(resultJson!=null){
				    resultArray=resultJson.optJSONArray("smsList");
				}
			}
			bizKey="短信优惠包";
			if(resultArray!=null&&resultArray.length()>0&&bizKey!=null){			
					for(int i=0;i<resultArray.length();i++){
						try{
						JSONObject detail=resultArray.getJSONObject(i);
						if(detail!=null){
							String name=detail.optString("name");
						     // For example, a name containing "10元" gives "10元"; with "元"
						     // stripped, the value is 10.
						     String valStr=DownloadUtils.findFirstMatch(name, "\\d+元");
						     double value=0;
						     if(valStr!=null){
						    	 // The amount is parsed as an int, so only whole numbers are read.
						    	 value=DownloadUtils.toInt(valStr.replace("元", ""));
						     }
								if(name.indexOf("短信优惠包")!=-1&&value>0){									
									result=value;
									break;
								}
						}
						}catch(JSONException je){
							je.printStackTrace();
						}
					}
			}
			break;
		// Type 2 uses the same rule on this month's flow notice.
		case 2:
			resultInfo=dataStore.getMonthNotice(year, month, typeNetUsage,imsi);
			if(resultInfo!=null&&resultInfo.getContent()!=null){
				resultJson=parser.parseTraffic(resultInfo.getContent());
				if(resultJson!=null){
				    resultArray=resultJson.optJSONArray("netList");
				}
			}
			bizKey="移动数据流量";
			if(resultArray!=null&&resultArray.length()>0&&bizKey!=null){
			
					for(int i=0;i<resultArray.length();i++){
						try{
						JSONObject detail=resultArray.getJSONObject(i);
						if(detail!=null){
								String name=detail.optString("name");
								String valStr=DownloadUtils.findFirstMatch(name, "\\d+元");
								double value=0;
							     if(valStr!=null){
							    	 value=DownloadUtils.toInt(valStr.replace("元", ""));
							     }
								if(name.indexOf("移动数据流量")!=-1&&value>0){										
										result=value;
										break;									
								}
						}
						}catch(JSONException je){
							je.printStackTrace();
						}
					}
			}
			break;
		}
		return result;
	}	
	/**
	 * Folds the three usage-part types into typeSummary before passing the text to the base class,
	 * so listeners see one summary type.
	 */
	@Override
	public void notifyCallbacks(int type,String text){
		switch(type){
		case typeNetUsage:
			type=typeSummary;
			break;
		case typeSmsCoupon:
			type=typeSummary;
			break;
		case typeMinuteCoupon:			
			type=typeSummary;
			break;
		}
		super.notifyCallbacks(type, text);
	}
	/**
	 * Reports the balance. The day cache is skipped when maxMillisInterval is between 1 and 60000;
	 * otherwise a cache hit ends the call. Next comes this month's stored notice, if younger than
	 * the interval or of any age when the interval is 0, and failing that the query SMS.
	 */
	@Override
	public void queryBalance(long maxMillisInterval,long defaultDelay){
		JSONObject oldJson=null;
		boolean replay=false;
		Calendar now= Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		int day=now.get(Calendar.DAY_OF_MONTH);
		// For example, 30000 bypasses the cache, while 0 or 120000 tries it first.
		if((maxMillisInterval<=(1000*60)&&maxMillisInterval!=0)||!replayCachedResult(typeBalance,year,month,day)){
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(year, month, typeBalance,imsi);
		if(oldResultInfo!=null){
			// A stored notice is replayed with its receive time, so listeners can see how old it
			// is.
			if(oldResultInfo!=null&&(System.currentTimeMillis()-oldResultInfo.getReceiveTime().getTime()<maxMillisInterval||maxMillisInterval==0)){
				oldJson=parser.parseMonthTotal(oldResultInfo.getContent());
				if(oldJson!=null){
					replay=true;
					notifyBalance(oldJson, oldResultInfo.getReceiveTime());					
				}
			}
		}
		if(!replay){
			sendSms(serviceNumber,queryCodes.get(typeBalance)+"",typeBalance,null,defaultDelay);
		}
		}
	}
	/**
	 * Expires unsubscribe orders whose request is older than 660 s or whose cancel code was sent
	 * more than 360 s ago, storing status 4. It returns true with a busy notice if one is still
	 * open, otherwise false.
	 */
	@Override
	public boolean checkPendingUnsubscribe(String smsNumber){
		boolean result=true;
		for(int i=0;i<cancelingBizs.size();i++){
			ContactInfo pendingInfo=(ContactInfo)cancelingBizs.get(i);
			if(pendingInfo!=null){
			String bizName=pendingInfo.getTitle();
			Long cancelingTime=(Long)cancelOrderTimes.get(bizName);
			boolean needRemove=false;
				// An order is dropped when either timer has run out.
				if(cancelingTime!=null&&(System.currentTimeMillis()-cancelingTime)>(660*1000)){
					cancelOrderTimes.remove(bizName);
					needRemove=true;
				}
			// The result timer is set by handleBizUsage when it sends the cancel code.
			cancelingTime=(Long)cancelResultTimes.get(bizName);
				if(cancelingTime!=null&&(System.currentTimeMillis()-cancelingTime)>(360*1000)){
					cancelResultTimes.remove(bizName);
					needRemove=true;
				}
				if(needRemove){
				   cancelingBizs.remove(i);
				   if(pendingInfo.getRank()>0){
					   dataStore.updateBusinessStatus(pendingInfo.getRank(), 4);
				   }
				}
			}
		}
		if(cancelingBizs.size()>0){
			   ContactInfo prevInfo=(ContactInfo)cancelingBizs.get(0);
			   if(resultListeners!=null&&resultListeners.size()>0){
					 for(ResultListener callback:resultListeners){
						 callback.onCancelResult(prevInfo, "温馨提示", "同一时刻只能退订一个业务，正在退订的是："+prevInfo.getTitle()+"，请您关闭“温馨提示”框等候！", false);
					 }
				}
			   
			}else{
				// No open cancel means the caller may start one.
				result=false;
			}
		return result;
	}

	/**
	 * Reports this month's fee details, with the same cache rule as queryBalance: the cache is
	 * tried only when maxMillisInterval is 0 or over 60000. Then comes the stored notice within
	 * the interval, or of any age for 0, and last the query SMS.
	 */
	@Override
	public void queryBill(long maxMillisInterval,long defaultDelay){
		JSONObject oldJson=null;
		Calendar now= Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		int day=now.get(Calendar.DAY_OF_MONTH);
		if(!(maxMillisInterval>(1000*60)||maxMillisInterval==0)||!replayCachedResult(typeDetailBill,year,month,day)){		
		boolean replay=false;
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(year, month, typeDetailBill,imsi);					   
		if(oldResultInfo!=null){
				
				// The parser gets the current month 1-based.
				if(oldResultInfo!=null&&(System.currentTimeMillis()-oldResultInfo.getReceiveTime().getTime()<maxMillisInterval||maxMillisInterval==0)){
				oldJson=parser.parseMonthFee(oldResultInfo.getContent(), year, month+1);
				if(oldJson!=null){
					replay=true;
					notifyPackageDetails(oldJson, oldResultInfo.getReceiveTime());	
				}
				}
			}
		if(!replay){
			sendSms(serviceNumber,queryCodes.get(typeDetailBill)+"",typeDetailBill,null,defaultDelay);
		}
		}
	}
	/**
	 * Expires exchanges older than 660 s, removing their maps and storing status -2, then returns
	 * true with a busy notice if one is still queued.
	 */
	@Override
	public boolean checkPendingExchange(String smsNumber){
		boolean result=false;
		if(exchangeOrders.size()>0){
			for(int i=0;i<exchangeOrders.size();i++){
				PagedItem pendingItem=(PagedItem)exchangeOrders.get(i);
				if(pendingItem!=null){
					String giftName=pendingItem.getName();
					Long exchangeTime=(Long)exchangeTimes.get(giftName);
					// For example, an exchange sent 700 s ago is older than 660 s and is dropped.
					if(exchangeTime!=null&&(System.currentTimeMillis()-exchangeTime)>(660*1000)){
						exchangeTimes.remove(giftName);
						exchangeNumberTimes.remove(pendingItem.getSmsNumber());
						exchangeOrders.remove(i);
						if(pendingItem.getRecordId()>0){
							dataStore.updateExchangeStatus(pendingItem.getRecordId(), -2);
						}
					}
				}
			}
		}
		if(exchangeOrders.size()>0){
			PagedItem prevItem=(PagedItem)exchangeOrders.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for(ResultListener callback:resultListeners){
					callback.onSmsConfirmed("温馨提示", "同一时刻只能兑换一个商品，正在兑换的是："+prevItem.getName()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			result=true;
		}
		return result;
	}
	/**
	 * Reports the usage summary. A replay needs all three stored parts received within 5 minutes
	 * of the flow notice, and the flow notice younger than maxMillisInterval; here 0 never
	 * replays. Otherwise, unless a round is already collecting, three query SMS go out and
	 * handleSms joins the replies.
	 */
	@Override
	public void queryFreeUsage(long maxMillisInterval,long defaultDelay){	
		JSONObject netUsageJson=null;
		JSONObject smsJson=null;		
		JSONObject voiceJson=null;
		boolean replay=false;
		Calendar now= Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		NoticeInfo netUsageNotice=dataStore.getMonthNotice(year, month, typeNetUsage,imsi);
		NoticeInfo smsNotice=dataStore.getMonthNotice(year, month, typeSmsCoupon,imsi);
		NoticeInfo voiceNotice=dataStore.getMonthNotice(year, month, typeMinuteCoupon,imsi);
		if(netUsageNotice!=null&&smsNotice!=null&&voiceNotice!=null){
			long diff1=netUsageNotice.getReceiveTime().getTime()-smsNotice.getReceiveTime().getTime();
			long diff2=netUsageNotice.getReceiveTime().getTime()-voiceNotice.getReceiveTime().getTime();
			// Each part's receive time must be strictly within 300000 ms of the flow notice's
			// time, before or after.
			if(diff1>-(1000*60*5)&&diff1<(1000*60*5)&&
					diff2>-(1000*60*5)&&diff2<(1000*60*5)){
			    // There is no 0-means-any-age case here, unlike the other query methods.
			    if(netUsageNotice!=null&&(System.currentTimeMillis()-netUsageNotice.getReceiveTime().getTime()<maxMillisInterval)){
			    	netUsageJson=parser.parseTraffic(netUsageNotice.getContent());
			    	smsJson=parser.parseSms(smsNotice.getContent());
			    	voiceJson=parser.parseCallAndWlan(voiceNotice.getContent());
			    	if(netUsageJson!=null&&smsJson!=null&&voiceJson!=null){
			    		notifyUsageSummary(netUsageJson,smsJson,voiceJson,netUsageNotice.getReceiveTime());
			    		replay=true;
			    	}
			    }
			}
		}
		// A non-empty pendingJsonResults means a round is already waiting, so no second set of SMS
		// is sent.
		if(!replay&&pendingJsonResults.size()==0){
			// The sentinels mark the parts as awaited; handleSms replaces each as its reply
			// arrives.
			pendingJsonResults.put(typeNetUsage,emptyJson);
			pendingJsonResults.put(typeSmsCoupon,emptyJson);
			pendingJsonResults.put(typeMinuteCoupon, emptyJson);
			// Each part has its own ClearPendingTask2 timeout for its type.
			sendSmsWithTask(serviceNumber,queryCodes.get(typeNetUsage)+"",typeNetUsage,null,new ClearPendingTask2(this,typeNetUsage),defaultDelay);
			sendSmsWithTask(serviceNumber,queryCodes.get(typeSmsCoupon)+"",typeSmsCoupon,null,new ClearPendingTask2(this,typeSmsCoupon),defaultDelay);
			sendSmsWithTask(serviceNumber,queryCodes.get(typeMinuteCoupon)+"",typeMinuteCoupon,null,new ClearPendingTask2(this,typeMinuteCoupon),defaultDelay);
		}
	}
	/**
	 * Reports the add-on list from this month's notice if younger than maxMillisInterval (0 never
	 * replays), merging stored halves. Otherwise it sends the list query. Replays pass a null
	 * number, so they never send cancel codes.
	 */
	@Override
	public void queryBizList(long maxMillisInterval,long defaultDelay){
	   JSONObject oldJson=null;
	   JSONObject oldJson1=null;
	   JSONObject oldJson2=null;
	   JSONObject resultJson=null;
	   boolean replay=false;
	   NoticeInfo oldResultInfo=null;
	   Calendar now= Calendar.getInstance();
	   oldResultInfo=dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), typeAddonBiz,imsi);
	   String mergedContent=null;
	   String[] mergedContentArray=null;
	   // The notice time is always checked, so an interval of 0 means always send.
	   if(oldResultInfo!=null&&(System.currentTimeMillis()-oldResultInfo.getReceiveTime().getTime()<maxMillisInterval)){
		   mergedContent=oldResultInfo.getContent();
	       mergedContentArray=mergedContent.split(separator);
	       if(mergedContentArray.length==1){
	    	   oldJson=parser.parseValueAddedServices(oldResultInfo.getContent());
	    	   if(oldJson!=null){
	    		   replay=true;	    	   
	    	   // A one-part notice is replayed straight away; a two-part one only when both halves
	    	   // parse.
	    	   handleBizUsage(null,oldJson,oldResultInfo.getReceiveTime());
	    	   }
	       }else{
	    	   oldJson1=parser.parseValueAddedServices(mergedContentArray[0]);
	    	   oldJson2=parser.parseValueAddedServices(mergedContentArray[1]);
	    	   if(oldJson1!=null&&oldJson2!=null){
	    		   replay=true;	    	   
	    	   resultJson=mergeBills(oldJson1,oldJson2);
	    	   handleBizUsage(null,resultJson,oldResultInfo.getReceiveTime());
	    	   }
	       }
	   }
	   if(!replay){
		   sendSms(serviceNumber,queryCodes.get(typeAddonBiz)+"",typeAddonBiz,null,defaultDelay);
	   }
	}
	/**
	 * Expires package changes older than 660 s, storing status -2, then returns true with a busy
	 * notice if one is still queued.
	 */
	@Override
	public boolean checkPendingPackageChange(String smsNumber){
		boolean result=false;
		if(packageChangeOrders.size()>0){
			for(int i=0;i<packageChangeOrders.size();i++){
				RecordInfo pendingRecord=(RecordInfo)packageChangeOrders.get(i);
				if(pendingRecord!=null){
					String packageName=pendingRecord.getTitle();
					Long changeTime=(Long)packageChangeTimes.get(packageName);
					if(changeTime!=null&&(System.currentTimeMillis()-changeTime)>(660*1000)){
						packageChangeTimes.remove(packageName);
						packageChangeOrders.remove(i);
						if(pendingRecord.getRecordId()>0){
							dataStore.updatePackageChangeStatus(pendingRecord.getRecordId(), -2);
						}
					}
				}
			}
		}
		if(packageChangeOrders.size()>0){
			RecordInfo prevRecord=(RecordInfo)packageChangeOrders.get(0);
			if(resultListeners!=null&&resultListeners.size()>0){
				for(ResultListener callback:resultListeners){
					callback.onSmsSent("温馨提示", "同一时刻只能更换一个资费套餐，正在更换的是："+prevRecord.getTitle()+"，请您关闭“温馨提示”框等候！", false);
				}
			}
			result=true;
		}
		return result;
	}
	/**
	 * Suggests flow add-on packages when the general flow left falls to the configured threshold,
	 * and returns null otherwise. Usage starts from the device's own byte counts and is corrected
	 * against the stored flow reply. Night, td and overnight traffic are taken out, and packages
	 * opened since the reply add to the total.
	 */
	@Override
	public List getFlowSuggestions(){
		Calendar now=Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		int day=now.get(Calendar.DAY_OF_MONTH);
		UsageStatistics monthStats=getMonthStatistics(year,month, true);
		long usedBytes;
		if(monthStats!=null){
			// Local usage counts sent, received and extra bytes.
			usedBytes=monthStats.getSentBytes()+monthStats.getReceivedBytes()+monthStats.getExtraBytes();
		}else{
			usedBytes=0L;
		}
		NoticeInfo summaryNotice=dataStore.getMonthNotice(year, month, typeNetUsage,imsi);
		if(summaryNotice!=null&&summaryNotice.getContent()!=null){
			// Totals and usage from the reply are in MB; usedBytes is in bytes.
			Map netUsage=parseNetUsage(summaryNotice.getContent());
			double total=(Double)netUsage.get("total");
			double used=(Double)netUsage.get("use");
			double totalTd=(Double)netUsage.get("totalTd");
			double usedTd=(Double)netUsage.get("useTd");
			// 8388608 bytes is 8 MB. For example, 100 MB used per the reply against 115 MB counted
			// locally differs by 15 MB, so usage becomes the reply's figure plus local traffic
			// since the reply's hour.
			if(usedBytes-(long)(1024.0*used*1024.0)>8388608L){
				now.setTime(summaryNotice.getReceiveTime());
				UsageStatistics hourStats=dataStore.getUsageSince(imsi,year,month,now.get(Calendar.DAY_OF_MONTH),now.get(Calendar.HOUR_OF_DAY));
				if(hourStats!=null){
					// The received count for that span is replaced by getFreeQuota before it is
					// added.
					hourStats.setReceivedBytes(getFreeQuota(year,month,0));
					usedBytes=(long)(used*1024L*1024L)+hourStats.getSentBytes()+hourStats.getReceivedBytes()+hourStats.getExtraBytes();
				}
			}
			// Night and td usage come from their own pools, so they are taken out of the general
			// usage.
			double usedNight=(Double)netUsage.get("useNight");
			if(usedNight>0){
				usedBytes-=(long)(1024.0*usedNight*1024.0);
			}
			if(usedTd>0){
				usedBytes-=(long)(1024.0*usedTd*1024.0);
			}
			// When the reply mentions "夜猫" (night-owl), local traffic between hours 0 and 7 of the
			// reply's day is also taken out.
			if(summaryNotice.getContent().indexOf("夜猫")!=-1){
				Calendar noticeTime=Calendar.getInstance();
				noticeTime.setTime(summaryNotice.getReceiveTime());
				int noticeYear=noticeTime.get(Calendar.YEAR);
				int noticeMonth=noticeTime.get(Calendar.MONTH);
				int noticeDay=noticeTime.get(Calendar.DAY_OF_MONTH);
				UsageStatistics nightStats=dataStore.getUsageBetweenHours(imsi,noticeYear,noticeMonth,noticeDay,0,7);
				if(nightStats!=null){
					usedBytes-=nightStats.getSentBytes()+nightStats.getReceivedBytes();
				}
			}
			// Packages opened since the reply add their flow to the total by the price in their
			// name; for example, "5元…加油包" adds 30.
			for(Object orderObj:dataStore.getOpenedBusinessesSince(imsi,summaryNotice.getReceiveTime())){
				Map order=(Map)orderObj;
				String name=(String)order.get("name");
				if(name!=null){
					if(name.indexOf("3元")!=-1&&name.indexOf("加油包")!=-1){
						total+=10.0;
					}else if(name.indexOf("5元")!=-1&&name.indexOf("加油包")!=-1){
						total+=30.0;
					}else if(name.indexOf("10元")!=-1&&name.indexOf("加油包")!=-1){
						total+=70.0;
					}else if(name.indexOf("20元")!=-1&&name.indexOf("加油包")!=-1){
						total+=150.0;
					}else if(name.indexOf("30元")!=-1&&name.indexOf("加油包")!=-1){
						total+=280.0;
					}else if(name.indexOf("50元")!=-1&&name.indexOf("加油包")!=-1){
						total+=500.0;
					}else if(name.indexOf("100元")!=-1&&name.indexOf("加油包")!=-1){
						total+=2048.0;
					}else if(name.indexOf("200元")!=-1&&name.indexOf("加油包")!=-1){
						total+=1024.0;
					}
				}
			}
			// The threshold and preset recommendations come from the saved net settings.
			ScheduleItem alertConfig=loadNetSettings();
			// suggest a flow add-on package once the remaining flow drops below the configured threshold
			if(total-usedBytes/1024.0/1024.0<=alertConfig.getThreshold()){
				List suggestions;
				// Without a td pool, the suggestion is the presets if any. Otherwise it is the 5元
				// package after the 15th of the month, or the 10元 package on earlier days.
				if(totalTd==0.0){
					suggestions=new ArrayList();
					List presetBizs=alertConfig.getRecommendations();
					if(presetBizs!=null&&presetBizs.size()!=0){
						for(Object presetObj:presetBizs){
							ContactInfo presetBiz=(ContactInfo)presetObj;
							presetBiz.setPriority(1);
							presetBiz.setTotal(2);
							suggestions.add(presetBiz);
						}
					}else if(day>15){
						ContactInfo biz=new ContactInfo();
						biz.setName("net");
						biz.setUrl("KTLLJYB5");
						biz.setDescription("10086");
						biz.setTitle("5元流量加油包");
						biz.setRegion("您已成功办理5元流量加油包");
						biz.setImagePath("流量已不足9M，建议开通5元流量加油包\n优化后可省25元。");
						biz.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						biz.setPriority(1);
						biz.setTotal(2);
						suggestions.add(biz);
					}else{
						ContactInfo biz=new ContactInfo();
						biz.setName("net");
						biz.setUrl("KTLLJYB10");
						biz.setDescription("10086");
						biz.setTitle("10元流量加油包");
						biz.setRegion("您已成功办理10元流量加油包");
						biz.setImagePath("流量已不足9M，建议开通10元流量加油包\n优化后可省60元。");
						biz.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省60元流量费。");
						biz.setPriority(1);
						biz.setTotal(2);
						suggestions.add(biz);
					}
					return suggestions;
				}
				// With a td pool, a second test uses only the reply's figures: total minus (used -
				// night - td).
				if(total-(used-usedNight-usedTd)<=alertConfig.getThreshold()){
					suggestions=new ArrayList();
					double tdLeft=totalTd-usedTd;
					now.setTime(summaryNotice.getReceiveTime());
					UsageStatistics hourStats=dataStore.getUsageSince(imsi,year,month,now.get(Calendar.DAY_OF_MONTH),now.get(Calendar.HOUR_OF_DAY));
					// The two long divisions by 1024 cut to whole MB before the value becomes a
					// double; for example, 1.5 MB gives 1.0.
					double recentUsed=hourStats!=null?(hourStats.getSentBytes()+hourStats.getReceivedBytes())/1024L/1024L:0.0;
					List presetBizs=alertConfig.getRecommendations();
					ContactInfo biz;
					// biz stays null only when presets exist, so the preset loop further down
					// always has a list.
					if(presetBizs!=null&&presetBizs.size()!=0){
						biz=null;
					}else if(day>15){
						biz=new ContactInfo();
						biz.setName("net");
						biz.setUrl("KTLLJYB5");
						biz.setDescription("10086");
						biz.setTitle("5元流量加油包");
						biz.setRegion("您已成功办理5元流量加油包");
						biz.setImagePath("流量已不足9M，建议开通5元流量加油包\n优化后可省25元。");
						biz.setContent("您目前的流量剩余已不足9M，建议您立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
						biz.setPriority(1);
						biz.setTotal(2);
						suggestions.add(biz);
					}else{
						biz=new ContactInfo();
						biz.setName("net");
						biz.setUrl("KTLLJYB10");
						biz.setDescription("10086");
						biz.setTitle("10元流量加油包");
						biz.setRegion("您已成功办理10元流量加油包");
						biz.setImagePath("流量已不足9M，建议开通10元流量加油包\n优化后可省60元。");
						biz.setContent("您目前的流量剩余已不足9M，建议您立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省60元流量费。");
						biz.setPriority(1);
						biz.setTotal(2);
						suggestions.add(biz);
					}
					// When td flow left, after recent local use, is also at the threshold, presets
					// get their all-low texts where both are set.
					if(tdLeft-recentUsed<=alertConfig.getThreshold()){
						if(presetBizs!=null&&presetBizs.size()>0){
							for(Object presetObj:presetBizs){
								ContactInfo presetBiz=(ContactInfo)presetObj;
								if(!DownloadUtils.isEmpty(presetBiz.getAllLowTip())&&!DownloadUtils.isEmpty(presetBiz.getAllLowDetail())){
									presetBiz.setImagePath(presetBiz.getAllLowTip());
									presetBiz.setContent(presetBiz.getAllLowDetail());
								}
								presetBiz.setPriority(1);
								presetBiz.setTotal(2);
								suggestions.add(presetBiz);
							}
							return suggestions;
						}
					}else{
						// Otherwise the default package's text changes to the normal-pool tip,
						// which mentions switching to td flow.
						if(biz!=null){
							if(day>15){
							biz.setImagePath("普通流量已不足9M，建议开通5元流量加油包\n优化后可省25元。");
							biz.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通5元流量加油包，包含30M流量，开通后使用移动数据流量本月最高可节省25元流量费。");
							}else{
							biz.setImagePath("普通流量已不足9M，建议开通10元流量加油包\n优化后可省60元。");
							biz.setContent("您目前的普通流量剩余已不足9M，建议您切换到TD网络使用TD流量或者立即开通10元流量加油包，包含70M流量，开通后使用移动数据流量本月最高可节省60元流量费。");
							}
							return suggestions;
						}
						// Presets get their normal-low texts where both are set.
						for(Object presetObj:presetBizs){
							ContactInfo presetBiz=(ContactInfo)presetObj;
							if(!DownloadUtils.isEmpty(presetBiz.getNormalLowTip())&&!DownloadUtils.isEmpty(presetBiz.getNormalLowDetail())){
								presetBiz.setImagePath(presetBiz.getNormalLowTip());
								presetBiz.setContent(presetBiz.getNormalLowDetail());
							}
							presetBiz.setPriority(1);
							presetBiz.setTotal(2);
							suggestions.add(presetBiz);
						}
					}
					return suggestions;
				}
			}
		}
		return null;
	}
	/**
	 * Accepts 11-digit numbers starting 13x, 15x other than 154, or 180 and 185 to 189. For
	 * example, "15412345678" is rejected. Null or any other length gives false.
	 */
	@Override	
	public boolean isMobileNumber(String userMobile){
	   boolean result=false;
	   if(userMobile!=null&&userMobile.length()==11){
			result=DownloadUtils.containsMatch(userMobile, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		}	
	   return result;
	}	
	/**
	 * Reports the integral score from this month's notice if younger than maxMillisInterval, or of
	 * any age when it is 0; otherwise it sends the score query.
	 */
	@Override
	public void queryIntegral(long maxMillisInterval,long defaultDelay){
		JSONObject oldJson=null;
		boolean replay=false;
		Calendar now= Calendar.getInstance();
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), typeScoreExchange,imsi);
		if(oldResultInfo!=null&&(System.currentTimeMillis()-oldResultInfo.getReceiveTime().getTime()<maxMillisInterval||maxMillisInterval==0)){
			oldJson=parser.parseScore(oldResultInfo.getContent());
			if(oldJson!=null){
				replay=true;
				notifyScore(oldJson, oldResultInfo.getReceiveTime());
			}
		}				
		if(!replay){
			sendSms(serviceNumber,queryCodes.get(typeScoreExchange)+"",typeScoreExchange,null,defaultDelay);
	  }
	}

	/**
	 * Loads the four steps and starts the chain, but only when no steps remain, so calling again
	 * during a run does not restart it. The 10-minute watchdog is always replaced: the old task is
	 * cancelled and purged from the timer.
	 */
	@Override
	public void startOptimize() {		
		// An empty step set also means the last run finished, since runOptimizeStep deletes each
		// step it finishes.
		if(optimizeSteps.size()==0){
			for(int type:optimizeTypes){
				optimizeSteps.put(type,type);
			}
			optimizing=true;	
			runOptimizeStep(-1);
		}	
		if(optimizeTask!=null){
		optimizeTask.cancel();
		timer.purge();
		}
		// The watchdog fires 600000 ms (10 minutes) after the latest call.
		optimizeTask=new HealthCheckTimeoutTask(this);
		timer.schedule(optimizeTask, (10*60*1000));
	} 
	@Override
	public boolean isOptimizing() {
		return optimizing;		
	}
	/**
	 * Lists the names in this month's add-on notice, trimmed and without stars, skipping empty
	 * ones. The whole content is parsed as one message. A JSON error stops the loop and returns
	 * the names collected so far.
	 */
	@Override
	public List getOpenedBizNames() {
		List result=new ArrayList();
		Calendar now= Calendar.getInstance();
		int year=now.get(Calendar.YEAR);
		int month=now.get(Calendar.MONTH);
		NoticeInfo oldResultInfo=dataStore.getMonthNotice(year, month, typeAddonBiz,imsi);
		if(oldResultInfo!=null){
			JSONObject oldJson=parser.parseValueAddedServices(oldResultInfo.getContent());
			if(oldJson!=null){
				JSONArray bizArray=oldJson.optJSONArray("bizs");	
				if(bizArray!=null&&bizArray.length()>0){
					try{
					for(int i=0;i<bizArray.length();i++){						
							JSONObject bizJson=bizArray.getJSONObject(i);
							if(bizJson!=null){
							String name=bizJson.optString("name");
							if(!DownloadUtils.isEmpty(name)){
							name=name.trim();
							name=name.replace("*", "");
							result.add(name);
							}
						}
					}
					}catch(JSONException je){
						je.printStackTrace();
					}
				}
			}
		}		
		return result;
	}	
	/** A package change (type 10) that timed out leaves its queue. */
	@Override
	public void dropRequest(int type, String key, String text, Object item) {
		// Only package changes are dropped here; other types are ignored.
		if (type == typeChangeBiz) {
			packageChangeTimes.remove(key);
			packageChangeOrders.remove(item);
		}
	}
}

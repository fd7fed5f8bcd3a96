/*
 * Runs a phone's account queries and service orders for one mobile operator over SMS. Each query
 * method first tries a cached month-end reply or a stored notice from dataStore; otherwise it
 * records itself in pendingQueryMap and texts a command from smsCommands to 10086. Incoming texts
 * reach handleSms, which picks a branch from the types waiting in checkStartTimes and from phrases
 * in the body, parses the body with BillParser16, saves it as a notice and tells every
 * ResultListener, then calls dispatchPendingQueries to reissue queries still waiting. Ordering,
 * unsubscribing, package changes and point exchanges each keep at most one task in their own list,
 * with start-time maps that the checkPending methods expire. A balance query runs in two SMS steps
 * that share balanceJson, monthBillJson and three flags, and startOptimize walks types 0, 2, 4 and
 * 5 in turn, each reply starting the next.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited state: checkStartTimes maps a query type to the Long that removeTask
 * receives, sentTimes holds Long send times, pendingMap holds timer tasks keyed by a start time,
 * and pendingPayloads holds the object passed to sendSms for a type.
 */
public class ShanghaiSmsChecker extends BaseSmsChecker
{
  private final String provinceName = "\u4e0a\u6d77\u79fb\u52a8";
  /**
   * getProvinceCode and every saveNotice call repeat this value as a literal, so changing the
   * field alone changes neither.
   */
  private final String provinceCode7 = "sh";
  /**
   * Callers treat a null parse result as an unrecognised body and then neither save nor report it.
   */
  private BillParser16 parser = new BillParser16();
  private final String serviceNumber = "10086";
  /**
   * Query type to the command text sent to 10086, filled in initFields for types 0 to 6.
   * Past-month history queries also use type 3's text as a prefix, followed by '#', the year and a
   * two-digit month.
   */
  private SparseArray smsCommands;
  /**
   * Unsubscribe title mapped to the time unsubscribeBiz started it. checkPendingUnsubscribe drops
   * the task once this is more than 660000 ms (11 minutes) old, and handleBizStatus removes the
   * entry when it sends the index.
   */
  Map unsubscribeStartTimes;
  /**
   * Unsubscribe title mapped to the time handleBizStatus sent the index reply. The task expires
   * 360000 ms (6 minutes) after that, and a result reply removes the entry.
   */
  Map unsubscribeSentTimes;
  /**
   * Exchange item name mapped to its start time; checkPendingExchange expires entries older than
   * 660000 ms.
   */
  Map exchangeStartTimes;
  /**
   * handleSms and getPendingChecks use the keys as sender prefixes, so replies from the number an
   * exchange was sent to get through.
   */
  Map exchangeCodes;
  /**
   * Order key url_description_title mapped to the start time from subscribeBiz. The same time is
   * the key of the order's timeout task in pendingMap, which is how removeBizTask finds and
   * cancels it.
   */
  Map bizTaskTimes;
  /**
   * subscribeBiz adds only when the list is empty, so it holds at most one ContactInfo, and
   * handleOrderReply reads only the first.
   */
  List orderTasks;
  /**
   * Holds at most one task, because unsubscribeBiz adds only when the list is empty.
   * handleUnsubscribeReply is the one handler that walks every element.
   */
  List unsubscribeTasks;
  /**
   * Holds at most one PagedItem, because exchangeIntegral adds only when the list is empty.
   */
  List exchangeTasks;
  /**
   * Multi-month bill histories waiting for replies, keyed by the digits of year, month and entry
   * count. Each value is a List of ApiResponse, one per month; handleSms works only on valueAt(0),
   * and handleBillList deletes the key after reporting.
   */
  private SparseArray pendingBills;
  /**
   * Optimization steps still to run, with key and value both set to the step's query type.
   * keyAt(0) is the smallest key, so steps run in the order 0, 2, 4, 5.
   */
  SparseIntArray optimizeSteps;
  /**
   * True from startOptimize until optimizeStep runs out of steps. Reply handlers advance the run
   * only while it is set.
   */
  boolean optimizing;
  /**
   * Holds at most one RecordInfo, because changePackage adds only when the list is empty;
   * handleChangeReply reads only the first.
   */
  List changeTasks;
  /**
   * Package title mapped to its start time; checkPendingPackageChange expires entries older than
   * 660000 ms.
   */
  Map changeStartTimes;
  /**
   * Parsed balance reply, kept until the monthly-charge reply arrives. The pair is reported only
   * when both objects are non-null.
   */
  private JSONObject balanceJson;
  /**
   * Parsed monthly-charge reply that forms the second half of a balance query.
   */
  private JSONObject monthBillJson;
  /**
   * Set by queryBalance. While it is true, queryBill sends nothing and a monthly-charge reply is
   * routed to the balance branch of handleSms, because that branch sends the bill command itself.
   */
  private boolean balancePending = false;
  /**
   * Set when the balance half arrives. Only when it and billReceived are both set does handleSms
   * reset the balance state and clear check 1.
   */
  private boolean balanceReceived = false;
  /**
   * Set when the monthly-charge half of a balance query arrives.
   */
  private boolean billReceived = false;
  /**
   * Query type mapped to the arguments of a query still waiting for its reply. A lone type-5 entry
   * makes other queries record themselves without sending, and dispatchPendingQueries reissues
   * whatever is left after each reply.
   */
  Map pendingQueryMap;
  // per query type: "yyyyMd#x<timestamp>#x<sms body>" of the last "month-end billing" reply
  private SparseArray cachedResults;
  /**
   * Sender prefixes for order replies: the order's description and, when set, its website, each
   * mapped to the start time.
   */
  Map bizCodes;
  /**
   * Separate timer used only for the ClearQueueTask2 that queryBizList schedules.
   */
  private Timer timer6 = null;
  /**
   * The ClearQueueTask2 most recently scheduled by queryBizList.
   */
  private TimerTask timeoutTask = null;
  /**
   * Steps that startOptimize loads into optimizeSteps, in the order they run.
   */
  private int[] optimizeStepCodes = { 0, 2, 4, 5 };
  /**
   * Watch task from startOptimize. Each call cancels the previous one and schedules a new one
   * 600000 ms (10 minutes) out.
   */
  private TimerTask pollingTask = null;

  /**
   * These type numbers key checkStartTimes, smsCommands, pendingQueryMap and cachedResults. In the
   * code, type 0 is what queryBaseInfo sends and what the tariff-reply branch of handleSms
   * answers.
   */
  public final int usageType = 0;

  public final int balanceType = 1;

  public final int billType = 2;

  /**
   * Type 3 is what queryMonthBill sends and what the past-month bill branch answers.
   */
  public final int orderType = 3;

  /**
   * Type 4 is sent by queryFreeUsage and answered through parseResourceUsage.
   */
  public final int flowType = 4;

  /**
   * Type 5 is sent by queryBizList and by unsubscribeBiz, and answered through
   * parseValueAddedServices.
   */
  public final int bizListType = 5;

  public final int scoreType = 6;

  /**
   * Type 7 marks the wait after the index reply; its check routes replies to
   * handleUnsubscribeReply.
   */
  public final int unsubscribeType = 7;

  public final int exchangeType = 8;

  /**
   * getPendingChecks reports an order with type 9, and removeBizTask stores 9 as the type on the
   * order's task row.
   */
  public final int bizTimeoutType = 9;

  /**
   * Type 10 marks a package change; its check routes replies to handleChangeReply.
   */
  public final int changeType = 10;

  public ShanghaiSmsChecker(Context paramContext)
  {
    super(paramContext);
    // Must run before any other call, since every map, list and timer used by the handlers starts
    // out null.
    initFields();
  }

  /**
   * Ends an order. It rebuilds the url_description_title key exactly as subscribeBiz did, cancels
   * the timeout, clears the sender prefixes, stores status paramInt1 and tells listeners.
   * handleOrderReply passes status 0 with a true flag, or 1 or 3 with false. If the key is built
   * differently from subscribeBiz, the timeout is not found and keeps running.
   */
  public void finishTask(ContactInfo paramContactInfo, String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2)
  {
    if (paramContactInfo != null)
    {
      StringBuffer localStringBuffer = new StringBuffer(paramContactInfo.getUrl());
      localStringBuffer.append("_").append(paramContactInfo.getDescription()).append("_").append(paramContactInfo.getTitle());
      String str = localStringBuffer.toString();
      Log.d("CheckSmsShImpl", "removeTaskAndBizMap,key=" + str);
      // Has to run before bizTaskTimes.remove below, because removeBizTask reads the start time
      // from that map.
      removeBizTask(str, paramInt2);
      this.bizTaskTimes.remove(str);
      this.bizCodes.remove(paramContactInfo.getDescription());
      this.bizCodes.remove(paramContactInfo.getWebsite());
      // Rank is the row id that insertBusinessRecord returned in subscribeBiz; a non-positive id
      // means there is no stored row to update.
      if (paramContactInfo.getRank() > 0)
      {
        this.dataStore.updateBusinessStatus(paramContactInfo.getRank(), paramInt1);
        // A positive duration also starts BusinessRequestThreadSh, which receives the same status.
        if (paramContactInfo.getDuration() > 0)
        {
          new BusinessRequestThreadSh(this, paramContactInfo, paramInt1).start();
        }
      }
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
        {
          localResultListener.onOrderResult(paramContactInfo, paramString1, paramString2, paramBoolean);
        }
      }
    }
  }

  /**
   * Looks up the order's start time, cancels the timeout task stored under it in pendingMap and
   * stores type 9 on the task row for that time. Nothing happens when no start time is stored, for
   * example after checkPendingBiz has expired the order.
   */
  private void removeBizTask(String paramString, int paramInt)
  {
    Long localLong = (Long)this.bizTaskTimes.get(paramString);
    if (localLong != null)
    {
      Log.d("CheckSmsShImpl", "removeBizTask,key=" + paramString + ",exitTime=" + localLong);
      TimerTask localTimerTask = (TimerTask)this.pendingMap.get(localLong);
      if (localTimerTask != null)
      {
        localTimerTask.cancel();
      }
      this.dataStore.updateTaskStatus(localLong.longValue(), 9, paramInt);
    }
  }

  /**
   * Reports the service list. Each bizs entry becomes a ResultHolder of name and value, and total
   * and free go to listeners along with the added and removed lists from collectBizDiff. For a
   * live reply (paramString is the sender) with an unsubscribe waiting, a listed service whose
   * name matches the task title gets its index sent back to that sender. queryBizList passes null,
   * so a stored notice never sends an index.
   */
  private void handleBizStatus(String paramString, JSONObject paramJSONObject, Date paramDate)
  {
    List localArrayList1 = new ArrayList();
    int j = paramJSONObject.optInt("total");
    int k = paramJSONObject.optInt("free");
    JSONArray localJSONArray = paramJSONObject.optJSONArray("bizs");
    if (localJSONArray != null)
    {
      for (int m = 0; m < localJSONArray.length(); m++)
      {
        try
        {
          JSONObject localJSONObject2 = localJSONArray.getJSONObject(m);
          ResultHolder localResultHolder = new ResultHolder();
          // index defaults to 0, and only a positive index can be sent as a reply.
          int n = localJSONObject2.optInt("index", 0);
          localResultHolder.setName(localJSONObject2.optString("name"));
          localResultHolder.setValue(Integer.valueOf(localJSONObject2.optInt("value", 0)));
          localArrayList1.add(localResultHolder);
          if ((paramString != null) && (this.unsubscribeTasks.size() > 0) && (n > 0))
          {
            for (int i1 = 0; i1 < this.unsubscribeTasks.size(); i1++)
            {
              ContactInfo localContactInfo = (ContactInfo)this.unsubscribeTasks.get(i1);
              if (localContactInfo != null)
              {
                // Stars are stripped from both names before comparing, so 'AB*' and 'A*B' both
                // become 'AB' and match.
                String str2 = localContactInfo.getTitle().replace("*", "");
                if (localResultHolder.getName() != null)
                {
                  // This rewrites the holder's name, so listeners also get the star-free form, but
                  // only for entries that pass through the unsubscribe loop.
                  localResultHolder.setName(localResultHolder.getName().replace("*", ""));
                }
                if (str2.equals(localResultHolder.getName()))
                {
                  // Moving the title from the start map to the sent map switches
                  // checkPendingUnsubscribe from the 11-minute limit to the 6-minute one.
                  this.unsubscribeStartTimes.remove(localContactInfo.getTitle());
                  this.unsubscribeSentTimes.put(localContactInfo.getTitle(), System.currentTimeMillis());
                  // The new row is stored with status 2; handleUnsubscribeReply later sets it to 0
                  // or 3 through the rank.
                  localContactInfo.setRank(this.dataStore.insertBusinessRecord(this.deviceId, this.imsi, localContactInfo.getTitle(), localContactInfo.getLevel(), 2, -1, -1, -1));
                  // The decimal index is the whole body (index 3 sends '3'), waited on as type 7
                  // with a 300000 ms UnsubscribeTimeoutSh.
                  sendSmsWithTask(paramString, Integer.toString(n), 7, null, new UnsubscribeTimeoutSh(this, 7, str2), 300000L);
                }
              }
            }
          }
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
        }
      }
    }
    else
    {
      // No bizs array means no list to search, so a waiting unsubscribe loses its timing entries.
      // The task itself stays in unsubscribeTasks.
      if (!this.unsubscribeStartTimes.isEmpty())
      {
        this.unsubscribeStartTimes.clear();
      }
      if (!this.unsubscribeSentTimes.isEmpty())
      {
        this.unsubscribeSentTimes.clear();
      }
    }
    ArrayList localArrayList2 = new ArrayList();
    ArrayList localArrayList3 = new ArrayList();
    // In handleSms this runs before the new reply is saved as this month's type-5 notice, so the
    // comparison is against the previously stored list.
    collectBizDiff(localArrayList1, localArrayList2, localArrayList3);
    for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
    {
      localResultListener.onCallUsageUpdated(j, k, localArrayList1, paramDate, localArrayList2, localArrayList3);
    }
  }

  /**
   * Reports a multi-month history once every entry has a bill. Each month's total and items are
   * kept per month, and values with the same name are summed across months and then divided by the
   * number of months. Example: totals 30.0 and 50.5 over two months sum to 80.5 and report an
   * average of 40.25.
   */
  private void handleBillList(List paramList, Date paramDate)
  {
    if ((paramList != null) && (paramList.size() > 0) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      List localList1 = new ArrayList();
      Map localHashMap = new HashMap();
      SparseArray localSparseArray = new SparseArray();
      for (ApiResponse localApiResponse : (List<ApiResponse>) paramList)
      {
        JSONObject localJSONObject = localApiResponse.getBill();
        if (localJSONObject != null)
        {
          List localArrayList = new ArrayList();
          ResultHolder localResultHolder1 = new ResultHolder();
          // The total goes first under a fixed name, so it merges across months like any other
          // item.
          localResultHolder1.setName("\u6708\u603b\u6d88\u8d39");
          localResultHolder1.setValue(Double.valueOf(localJSONObject.optDouble("total")));
          localArrayList.add(localResultHolder1);
          // The first time a name appears it is copied into the summary list, and later months add
          // to that copy. The per-month lists keep the original holders, so the summing never
          // changes them.
          ResultHolder localResultHolder2 = (ResultHolder)localHashMap.get(localResultHolder1.getName());
          if (localResultHolder2 == null)
          {
            ResultHolder localResultHolder6 = new ResultHolder();
            localResultHolder6.setName(localResultHolder1.getName());
            localResultHolder6.setValue(localResultHolder1.getValue());
            localList1.add(localResultHolder6);
            localHashMap.put(localResultHolder1.getName(), localResultHolder6);
          }
          else
          {
            localResultHolder2.setValue(Double.valueOf(((Double)localResultHolder2.getValue()).doubleValue() + ((Double)localResultHolder1.getValue()).doubleValue()));
          }
          JSONArray localJSONArray = localJSONObject.optJSONArray("items");
          if ((localJSONArray != null) && (localJSONArray.length() > 0))
          {
            for (int i = 0; i < localJSONArray.length(); i++)
            {
              try
              {
                JSONObject localJSONObject2 = localJSONArray.getJSONObject(i);
                ResultHolder localResultHolder3 = new ResultHolder();
                localResultHolder3.setName(localJSONObject2.optString("name"));
                // A missing value counts as 0.0. A month without an item adds nothing to that
                // item's sum but still counts in the divisor.
                localResultHolder3.setValue(Double.valueOf(localJSONObject2.optDouble("value", 0.0D)));
                localArrayList.add(localResultHolder3);
                ResultHolder localResultHolder4 = (ResultHolder)localHashMap.get(localResultHolder3.getName());
                if (localResultHolder4 == null)
                {
                  ResultHolder localResultHolder5 = new ResultHolder();
                  localResultHolder5.setName(localResultHolder3.getName());
                  localResultHolder5.setValue(localResultHolder3.getValue());
                  localList1.add(localResultHolder5);
                  localHashMap.put(localResultHolder3.getName(), localResultHolder5);
                }
                else
                {
                  localResultHolder4.setValue(Double.valueOf(((Double)localResultHolder4.getValue()).doubleValue() + ((Double)localResultHolder3.getValue()).doubleValue()));
                }
              }
              catch (JSONException localJSONException)
              {
                localJSONException.printStackTrace();
              }
            }
          }
          StringBuilder localStringBuilder = new StringBuilder();
          // The month key is the year digits followed by the month digits, e.g. year Y with month
          // 4 gives Y then '4'. DownloadUtils.toInt turns that text into the SparseArray key.
          localStringBuilder.append(localApiResponse.getYear()).append(localApiResponse.getMonth());
          localSparseArray.put(DownloadUtils.toInt(localStringBuilder.toString()), localArrayList);
        }
      }
      DecimalFormat localDecimalFormat = new DecimalFormat("0.00");
      // turn the summed values into averages over the queried months
      for (ResultHolder localResultHolder : (List<ResultHolder>) localList1)
      {
        if (localResultHolder.getValue() != null)
        {
          // Rounds to two decimals through a formatted string, e.g. 100.0 over 3 months gives
          // 33.333… and then 33.33.
          localResultHolder.setValue(Double.valueOf(DownloadUtils.toDouble(localDecimalFormat.format(((Double)localResultHolder.getValue()).doubleValue() / localSparseArray.size()))));
        }
      }
      StringBuilder localStringBuilder = new StringBuilder();
      // Rebuilds the pendingBills key from the first entry, with the list size appended: month 4
      // and 3 entries append '4' then '3' to the year digits.
      localStringBuilder.append(((ApiResponse)paramList.get(0)).getYear()).append(((ApiResponse)paramList.get(0)).getMonth()).append(paramList.size());
      int i2 = Integer.parseInt(localStringBuilder.toString());
      this.pendingBills.delete(i2);
      for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
      {
        localResultListener.onTariffUpdated(((ApiResponse)paramList.get(0)).getYear(), ((ApiResponse)paramList.get(0)).getMonth(), paramList.size(), localList1, localSparseArray, paramDate);
      }
    }
  }

  /**
   * Compares the given service list with this month's stored type-5 notice. A given name missing
   * from the stored list is flagged on its holder and added to paramList3 as a one-entry map of
   * name to value. A stored name missing from the given list goes to paramList2 with its stored
   * value. Example: stored {A,B} and given {B,C} give paramList3 [C] and paramList2 [A]. Without a
   * stored notice or a parse, both lists stay empty.
   */
  private void collectBizDiff(List paramList1, List paramList2, List paramList3)
  {
    Calendar localCalendar = Calendar.getInstance();
    int i = localCalendar.get(1);
    int j = localCalendar.get(2);
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(i, j, 5, this.imsi);
    if (localNoticeInfo != null)
    {
      JSONObject localJSONObject = this.parser.parseValueAddedServices(localNoticeInfo.getContent());
      if (localJSONObject != null)
      {
        Map localMap = new HashMap();
        JSONArray localJSONArray1 = localJSONObject.optJSONArray("bizs");
        if ((localJSONArray1 != null) && (localJSONArray1.length() > 0))
        {
          for (int k = 0; k < localJSONArray1.length(); k++)
          {
            try
            {
              JSONObject localJSONObject2 = localJSONArray1.getJSONObject(k);
              localMap.put(localJSONObject2.optString("name"), localJSONObject2.optString("value"));
            }
            catch (JSONException localJSONException)
            {
              localJSONException.printStackTrace();
            }
          }
        }
        Map localHashMap = new HashMap();
        if ((paramList1 != null) && (paramList1.size() > 0))
        {
          for (ResultHolder localResultHolder : (List<ResultHolder>) paramList1)
          {
            String str1 = localResultHolder.getName();
            if (str1 != null)
            {
              // The value is stored as text so it sits beside the stored list's string values; a
              // null value becomes the text 'null'.
              localHashMap.put(str1, "" + localResultHolder.getValue());
              if (localMap.get(str1) == null)
              {
                localResultHolder.setFlag(Boolean.valueOf(true));
                Map localMap2 = new HashMap();
                localMap2.put(str1, localHashMap.get(str1));
                paramList3.add(localMap2);
              }
            }
          }
        }
        for (String str4 : (Set<String>) localMap.keySet())
        {
          if (localHashMap.get(str4) == null)
          {
            Map localMap1 = new HashMap();
            localMap1.put(str4, localMap.get(str4));
            paramList2.add(localMap1);
          }
        }
      }
    }
  }

  /**
   * Sends the same text as provinceName, plus baseName, tariffName and tariffInfo, to each
   * listener. Missing fields come through as empty strings from optString.
   */
  private void handleTariffInfo(JSONObject paramJSONObject, Date paramDate)
  {
    if ((paramJSONObject != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
      {
        localResultListener.onBizUpdated("\u4e0a\u6d77\u79fb\u52a8", paramJSONObject.optString("baseName"), paramJSONObject.optString("tariffName"), paramJSONObject.optString("tariffInfo"), paramDate);
      }
    }
  }

  /**
   * Reports a finished balance query: paramJSONObject1 is the balance reply and paramJSONObject2
   * the monthly-charge reply. Each listener gets onNetUsageUpdated with the charge total, the
   * balance and the balance items, then onAccountUpdated with the charge total and the charge
   * items. Nothing is sent unless both objects and at least one listener exist.
   */
  private void handleBalanceAndBill(JSONObject paramJSONObject1, JSONObject paramJSONObject2, Date paramDate)
  {
    if ((paramJSONObject1 != null) && (paramJSONObject2 != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      List localArrayList1 = new ArrayList();
      JSONArray localJSONArray1 = paramJSONObject1.optJSONArray("items");
      if ((localJSONArray1 != null) && (localJSONArray1.length() > 0))
      {
        for (int k = 0; k < localJSONArray1.length(); k++)
        {
          try
          {
            JSONObject localJSONObject4 = localJSONArray1.getJSONObject(k);
            ResultHolder localResultHolder3 = new ResultHolder();
            localResultHolder3.setName(localJSONObject4.optString("name"));
            localResultHolder3.setValue((Object)localJSONObject4.optString("value"));
            localArrayList1.add(localResultHolder3);
          }
          catch (JSONException localJSONException3)
          {
            localJSONException3.printStackTrace();
          }
        }
      }
      List localArrayList2 = new ArrayList();
      JSONArray localJSONArray2 = paramJSONObject2.optJSONArray("items");
      if ((localJSONArray2 != null) && (localJSONArray2.length() > 0))
      {
        for (int k = 0; k < localJSONArray2.length(); k++)
        {
          try
          {
            JSONObject localJSONObject3 = localJSONArray2.getJSONObject(k);
            ResultHolder localResultHolder2 = new ResultHolder();
            localResultHolder2.setName(localJSONObject3.optString("name"));
            localResultHolder2.setValue((Object)localJSONObject3.optString("value"));
            localArrayList2.add(localResultHolder2);
          }
          catch (JSONException localJSONException2)
          {
            localJSONException2.printStackTrace();
          }
        }
      }
      for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
      {
        // A missing total or balance becomes 0.0 here, while the next line's optDouble without a
        // fallback gives NaN for a missing total.
        localResultListener.onNetUsageUpdated(paramJSONObject2.optDouble("total", 0.0D), paramJSONObject1.optDouble("balance", 0.0D), localArrayList1, paramDate);
        localResultListener.onAccountUpdated(paramJSONObject2.optDouble("total"), localArrayList2, paramDate);
      }
    }
  }

  /**
   * Matches a reply against the first package-change task and returns true when a phrase group
   * matched. The first group stores status 1 and reports false, the second answers the prompt and
   * restarts the wait, the third stores status 0 and reports true, and the fourth stores status 3
   * and reports false. Text that matches no group returns false and leaves the task, its timer and
   * its check in place.
   */
  private boolean handleChangeReply(String paramString1, String paramString2, long paramLong, int paramInt)
  {
    if ((this.changeTasks != null) && (this.changeTasks.size() > 0))
    {
      Iterator localIterator = this.changeTasks.iterator();
      if (localIterator.hasNext())
      {
        RecordInfo localRecordInfo = (RecordInfo)localIterator.next();
        // Tested first, so a reply that also contains a later group's phrases still ends with
        // status 1.
        if ((paramString2.indexOf("\u91cd\u590d\u5f00\u901a") != -1) || ((paramString2.indexOf("\u60a8\u5df2\u7ecf\u8ba2\u8d2d") != -1) && (paramString2.indexOf("\u4e0d\u80fd\u91cd\u590d\u64cd\u4f5c") != -1)))
        {
          localIterator.remove();
          this.checkStartTimes.delete(10);
          this.changeStartTimes.remove(localRecordInfo.getTitle());
          if (localRecordInfo.getRecordId() > 0)
          {
            this.dataStore.updatePackageChangeStatus(localRecordInfo.getRecordId(), 1);
          }
          if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
          {
            for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
            {
              localResultListener.onSmsSent("\u529e\u7406\u7ed3\u679c", paramString2, false);
            }
          }
          removeTask(paramLong, paramInt);
          return true;
        }
        if (((paramString2.indexOf("\u60a8\u5c06\u5f00\u901a") != -1) && (paramString2.indexOf("\u786e\u8ba4\u5f00\u901a") != -1)) || ((paramString2.indexOf("\u60a8\u5c06\u529e\u7406") != -1) && (paramString2.indexOf("\u786e\u8ba4\u529e\u7406") != -1)) || ((paramString2.indexOf("\u60a8\u7533\u8bf7") != -1) && (paramString2.indexOf("\u786e\u8ba4\u7533\u8bf7") != -1)) || (paramString2.indexOf("\u786e\u8ba4\u56de\u590d") != -1))
        {
          // Picks the answer: '2' if the first phrase is present, otherwise '1' if either '1'
          // phrase is present, otherwise the escaped character if its phrase is present, otherwise
          // null. The '2' test comes first, so it wins over a '1' in the same text.
          String str1 = paramString2.indexOf("\u7533\u8bf7\u6b21\u6708\u751f\u6548\u56de\u590d2") != -1 ? "2"
              : ((paramString2.indexOf("\u56de\u590d\u201c1\u201d") == -1) && (paramString2.indexOf("\u56de\u590d1") == -1)
                  ? ((paramString2.indexOf("\u56de\u590d\u201c\u662f\u201d") == -1) && (paramString2.indexOf("\u56de\u590d\u662f") == -1) ? null : "\u662f")
                  : "1");
          // The old check and timer are cleared before sendSmsWithTask starts a new type-10 wait
          // with ChangePlanTimeout2. The task stays in changeTasks until the next reply.
          this.checkStartTimes.delete(10);
          removeTask(paramLong, paramInt);
          sendSmsWithTask(paramString1, str1, 10, null, new ChangePlanTimeout2(this, 10, localRecordInfo), 300000L);
          return true;
        }
        // Success group: the record is set to 0 and listeners get a true flag.
        if (((paramString2.indexOf("\u60a8\u5df2\u6210\u529f\u7533\u8bf7") != -1) && ((paramString2.indexOf("\u6b21\u67081\u65e5\u751f\u6548") != -1) || (paramString2.indexOf("\u6b21\u6708\u751f\u6548") != -1))) || ((paramString2.indexOf("\u611f\u8c22\u60a8\u9009\u62e9") != -1) && (paramString2.indexOf("\u4e0b\u6708\u751f\u6548") != -1)) || ((paramString2.indexOf("\u60a8\u7533\u8bf7\u7684") != -1) && (paramString2.indexOf("\u6b21\u67081\u65e5\u6b63\u5f0f\u751f\u6548") != -1)))
        {
          localIterator.remove();
          this.checkStartTimes.delete(10);
          this.changeStartTimes.remove(localRecordInfo.getTitle());
          if (localRecordInfo.getRecordId() > 0)
          {
            this.dataStore.updatePackageChangeStatus(localRecordInfo.getRecordId(), 0);
          }
          if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
          {
            for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
            {
              localResultListener.onSmsSent("\u529e\u7406\u7ed3\u679c", paramString2, true);
            }
          }
          removeTask(paramLong, paramInt);
          return true;
        }
        // Refusal group: the record is set to 3 with a false flag. A reply matching none of the
        // groups falls through to return false.
        if ((paramString2.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u7cfb\u7edf\u5fd9\uff0c") != -1) || (paramString2.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6682\u65f6\u4e0d\u80fd\u529e\u7406\u8be5\u4e1a\u52a1") != -1) || ((paramString2.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u5982\u60a8\u8981\u7533\u8bf7") != -1) && (paramString2.indexOf("\u8bf7\u60a8\u81f3") != -1)))
        {
          localIterator.remove();
          this.checkStartTimes.delete(10);
          this.changeStartTimes.remove(localRecordInfo.getTitle());
          if (localRecordInfo.getRecordId() > 0)
          {
            this.dataStore.updatePackageChangeStatus(localRecordInfo.getRecordId(), 3);
          }
          if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
          {
            for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
            {
              localResultListener.onSmsSent("\u529e\u7406\u7ed3\u679c", paramString2, false);
            }
          }
          removeTask(paramLong, paramInt);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reports this month's charges: the items' name and value strings go to onAccountUpdated with
   * the total. It serves both a live type-2 reply and a stored one in queryBill.
   */
  private void handleTotalUsage(JSONObject paramJSONObject, Date paramDate)
  {
    if ((paramJSONObject != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      List localArrayList = new ArrayList();
      JSONArray localJSONArray = paramJSONObject.optJSONArray("items");
      if ((localJSONArray != null) && (localJSONArray.length() > 0))
      {
        for (int i = 0; i < localJSONArray.length(); i++)
        {
          try
          {
            JSONObject localJSONObject = localJSONArray.getJSONObject(i);
            ResultHolder localResultHolder = new ResultHolder();
            localResultHolder.setName(localJSONObject.optString("name"));
            localResultHolder.setValue((Object)localJSONObject.optString("value"));
            localArrayList.add(localResultHolder);
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
          }
        }
      }
      for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
      {
        localResultListener.onAccountUpdated(paramJSONObject.optDouble("total"), localArrayList, paramDate);
      }
    }
  }

  /**
   * True when any keyword in paramString2 is a substring of paramString1. Example: keywords 'X，Y'
   * split into X and Y, and any text containing Y matches. Empty parts from doubled commas are
   * skipped, and null keywords give false.
   */
  private boolean matchesAnyKeyword(String paramString1, String paramString2)
  {
    boolean bool = false;
    if (paramString2 != null)
    {
      // keywords may be separated by full-width or ASCII commas
      paramString2 = paramString2.replace("\uff0c", ",");
      for (String str : paramString2.split(","))
      {
        if ((str.length() > 0) && (paramString1.indexOf(str) != -1))
        {
          return true;
        }
      }
      return bool;
    }
    return bool;
  }

  /**
   * Matches a reply to the first waiting order and returns true when the text was recognised;
   * synchronized like subscribeBiz, which also touches orderTasks. Endings go through finishTask:
   * status 1 for the first phrase group, status 0 with a true flag for the success groups, status
   * 3 for refusals. Prompts are answered straight back to the sender while the order stays.
   * Unmatched text returns false and leaves the order to its timeout.
   */
  private synchronized boolean handleOrderReply(String paramString1, String paramString2, int paramInt)
  {
    String str1 = null;
    boolean bool = false;
    if ((this.orderTasks != null) && (this.orderTasks.size() > 0))
    {
      Iterator localIterator = this.orderTasks.iterator();
      if (localIterator.hasNext())
      {
        ContactInfo localContactInfo = (ContactInfo)localIterator.next();
        // Tested first: any of these three phrases ends the order with status 1, whatever else the
        // text says.
        if ((paramString2.indexOf("\u65e0\u9700\u91cd\u590d\u8ba2\u8d2d") == -1) && (paramString2.indexOf("\u91cd\u590d\u5f00\u901a") == -1) && (paramString2.indexOf("\u65e0\u9700\u91cd\u590d\u7533\u8bf7") == -1))
        {
          // When none of these prompt phrases is present the outcome checks follow; when any is
          // present the else branch further down answers it.
          if ((paramString2.indexOf("\u60a8\u5c06\u8ba2\u8d2d") == -1) && (paramString2.indexOf("\u786e\u8ba4\u529e\u7406") == -1) && (paramString2.indexOf("\u786e\u8ba4\u8ba2\u8d2d") == -1) && (paramString2.indexOf("\u60a8\u5c06\u5f00\u901a") == -1) && (paramString2.indexOf("\u786e\u8ba4\u7533\u8bf7") == -1))
          {
            // Numbered-choice prompt: '1' is sent only if the matching option text is present;
            // otherwise the order ends with status 3.
            if (paramString2.indexOf("\u8bf7\u572824\u5c0f\u65f6\u5185\u56de\u590d\u5e8f\u53f7") != -1)
            {
              if (paramString2.indexOf("1\u3001\u7acb\u5373\u8ba2\u8d2d") != -1)
              {
                str1 = "1";
              }
              if (str1 != null)
              {
                // Sent directly through SmsManager with no new timeout, so the order's original
                // timeout keeps running.
                SmsManager.getDefault().sendTextMessage(paramString1, null, str1, null, null);
              }
              else
              {
                localIterator.remove();
                finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 3, false, paramInt);
              }
              Log.d("CheckSmsShImpl", "\u4e1a\u52a1\u529e\u7406\u786e\u8ba4\u56de\u590d\uff1a send cmd=" + str1 + ",sender=" + paramString1);
              bool = true;
            }
            else if (paramString2.indexOf("\u60a8\u7533\u8bf7\u5f00\u901a\u7684") != -1)
            {
              localIterator.remove();
              finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 0, true, paramInt);
              bool = true;
            }
            else if ((paramString2.indexOf("\u611f\u8c22\u60a8\u8ba2\u8d2d") == -1) && (paramString2.indexOf("\u6210\u529f\u8ba2\u8d2d") == -1) && (paramString2.indexOf("\u8ba2\u8d2d\u6210\u529f") == -1) && (paramString2.indexOf("\u7533\u8bf7\u6210\u529f") == -1) && (paramString2.indexOf("\u6210\u529f\u7533\u8bf7") == -1) && ((paramString2.indexOf("\u5df2\u7533\u8bf7") == -1) || (paramString2.indexOf("\u7acb\u5373\u751f\u6548") == -1)) && (paramString2.indexOf("\u53d8\u66f4\u5957\u9910\u6210\u529f") == -1))
            {
              // Reached only when no success phrase matched. These refusal phrases and pairs end
              // the order with status 3.
              if (((paramString2.indexOf("\u529e\u7406\u5931\u8d25") != -1) && (paramString2.indexOf("\u4e0d\u80fd\u53e0\u52a0\u529e\u7406") != -1)) || ((paramString2.indexOf("\u529e\u7406\u5931\u8d25") != -1) && (paramString2.indexOf("\u63a8\u8350\u7684\u4e1a\u52a1") != -1)) || (paramString2.indexOf("\u53d7\u7406\u4e0d\u6210\u529f") != -1) || (paramString2.indexOf("\u60a8\u7684\u7533\u8bf7\u6682\u65f6\u4e0d\u80fd\u53d7\u7406") != -1) || ((paramString2.indexOf("\u54c1\u724c\u5957\u9910\u4e0d\u652f\u6301") != -1) && (paramString2.indexOf("\u6682\u65f6\u4e0d\u53ef\u7533\u8bf7") != -1)))
              {
                localIterator.remove();
                finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 3, false, paramInt);
                bool = true;
              }
              else if (paramString2.indexOf("\u5bf9\u4e0d\u8d77\uff0c\u7cfb\u7edf\u5fd9\uff0c") != -1)
              {
                localIterator.remove();
                finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 3, false, paramInt);
                bool = true;
              }
              else if (matchesAnyKeyword(paramString2, localContactInfo.getRegion()))
              {
                // The order's region field holds success keywords, and any one of them in the
                // reply counts as success. getFlowSuggestions fills this field for its suggested
                // packages.
                localIterator.remove();
                finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 0, true, paramInt);
                bool = true;
              }
              else if ((paramString2.indexOf("WLAN") != -1) && (paramString2.indexOf("\u5df2\u53d8\u66f4\u4e3a") != -1))
              {
                localIterator.remove();
                finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 0, true, paramInt);
                bool = true;
              }
            }
            else
            {
              // Success branch, reached when any phrase in the negated success list above is
              // present.
              localIterator.remove();
              finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 0, true, paramInt);
              if ((localContactInfo.getTitle() != null) && ((localContactInfo.getTitle().indexOf("\u53e0\u52a0\u4f18\u60e0\u5305") != -1) || (localContactInfo.getTitle().indexOf("\u52a0\u6cb9\u5305") != -1)))
              {
                // After a success, names matching the package phrases start FlowTopUpThread
                // as well.
                new FlowTopUpThread(this).start();
              }
              bool = true;
            }
          }
          else
          {
            // Picks the prompt answer: '1' for either '1' phrase or the range phrase, otherwise
            // the escaped character if its phrase is present, otherwise null, which ends the order
            // with status 3.
            if ((paramString2.indexOf("\u56de\u590d\u201c1\u201d") == -1) && (paramString2.indexOf("\u56de\u590d1") == -1) && (paramString2.indexOf("\u56de\u590d\u201c1-10\u201d\u4e4b\u95f4\u7684\u6570\u5b57") == -1))
            {
              if ((paramString2.indexOf("\u56de\u590d\u201c\u662f\u201d") != -1) || (paramString2.indexOf("\u56de\u590d\u662f") != -1))
              {
                str1 = "\u662f";
              }
            }
            else
            {
              str1 = "1";
            }
            if (str1 != null)
            {
              SmsManager.getDefault().sendTextMessage(paramString1, null, str1, null, null);
            }
            else
            {
              localIterator.remove();
              finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 3, false, paramInt);
            }
            Log.d("CheckSmsShImpl", "\u4e1a\u52a1\u529e\u7406\u786e\u8ba4\u56de\u590d\uff1a send cmd=" + str1 + ",sender=" + paramString1);
            bool = true;
          }
        }
        else
        {
          // Status 1 with a false flag, as with the other endings in this first group.
          localIterator.remove();
          finishTask(localContactInfo, "\u529e\u7406\u7ed3\u679c", paramString2, 1, false, paramInt);
          bool = true;
        }
      }
    }
    return bool;
  }

  /**
   * Matches a reply against the first point-exchange task. The refusal group and the acceptance
   * phrase store status 1 and the last group stores 0; listeners get false for refusals and true
   * for the other two. The prompt phrase sends the fixed answer and restarts the wait with
   * ExchangeGiftTimeoutSh. Every ending clears the name, the sender prefix, the task and check 8,
   * and removes the timer.
   */
  private boolean handleExchangeReply(String paramString1, String paramString2, long paramLong, int paramInt)
  {
    if (this.exchangeTasks.size() > 0)
    {
      Iterator localIterator = this.exchangeTasks.iterator();
      if (localIterator.hasNext())
      {
        PagedItem localPagedItem = (PagedItem)localIterator.next();
        if ((paramString2.indexOf("\u5151\u6362\u4e0d\u6210\u529f") != -1) || (paramString2.indexOf("\u5151\u6362\u7f16\u7801\u5bf9\u5e94\u7684\u793c\u54c1\u5df2\u7ecf\u4e0b\u7ebf") != -1) || ((paramString2.indexOf("\u6240\u9700\u7684\u57fa\u7840\u529f\u80fd") != -1) && (paramString2.indexOf("\u5bfc\u81f4\u60a8\u65e0\u6cd5\u5151\u6362") != -1)))
        {
          this.exchangeStartTimes.remove(localPagedItem.getName());
          this.exchangeCodes.remove(localPagedItem.getSmsNumber());
          if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
          {
            for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
            {
              localResultListener.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", paramString2, false);
            }
          }
          localIterator.remove();
          this.checkStartTimes.delete(8);
          if (localPagedItem.getRecordId() > 0)
          {
            this.dataStore.updateExchangeStatus(localPagedItem.getRecordId(), 1);
          }
          removeTask(paramLong, paramInt);
          return true;
        }
        if (paramString2.indexOf("\u56de\u590d\u4efb\u610f\u5185\u5bb9\u786e\u8ba4\u5151\u6362") != -1)
        {
          this.checkStartTimes.delete(8);
          removeTask(paramLong, paramInt);
          // The prompt accepts any answer, so the fixed escaped text is sent. The task keeps its
          // exchange code, so the next reply still passes handleSms.
          sendSmsWithTask(paramString1, "\u662f", 8, null, new ExchangeGiftTimeoutSh(this, 8, localPagedItem), 300000L);
          return true;
        }
        if (paramString2.indexOf("\u6211\u4eec\u5df2\u53d7\u7406") != -1)
        {
          this.exchangeStartTimes.remove(localPagedItem.getName());
          this.exchangeCodes.remove(localPagedItem.getSmsNumber());
          if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
          {
            for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
            {
              localResultListener.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", paramString2, true);
            }
          }
          localIterator.remove();
          this.checkStartTimes.delete(8);
          if (localPagedItem.getRecordId() > 0)
          {
            this.dataStore.updateExchangeStatus(localPagedItem.getRecordId(), 1);
          }
          removeTask(paramLong, paramInt);
          return true;
        }
        if (paramString2.indexOf("\u53d7\u7406\u6210\u529f") != -1)
        {
          this.exchangeStartTimes.remove(localPagedItem.getName());
          this.exchangeCodes.remove(localPagedItem.getSmsNumber());
          localIterator.remove();
          this.checkStartTimes.delete(8);
          if (localPagedItem.getRecordId() > 0)
          {
            this.dataStore.updateExchangeStatus(localPagedItem.getRecordId(), 0);
          }
          if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
          {
            for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
            {
              localResultListener.onSmsConfirmed("\u5151\u6362\u7ed3\u679c", paramString2, true);
            }
          }
          removeTask(paramLong, paramInt);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reports one past month's bill: a fixed-name total first, then each item's name and value
   * string. When errmsg is non-empty, each listener gets onBalanceUpdated with code 3 and that
   * text instead of the bill. Year and month come from year_int and month_int in the parsed
   * object.
   */
  private void handleMonthlyBill(JSONObject paramJSONObject, Date paramDate)
  {
    if ((paramJSONObject != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      List localArrayList = new ArrayList();
      ResultHolder localResultHolder1 = new ResultHolder();
      localResultHolder1.setName("\u6708\u603b\u6d88\u8d39");
      localResultHolder1.setValue(Double.valueOf(paramJSONObject.optDouble("total")));
      localArrayList.add(localResultHolder1);
      JSONArray localJSONArray = paramJSONObject.optJSONArray("items");
      if ((localJSONArray != null) && (localJSONArray.length() > 0))
      {
        for (int k = 0; k < localJSONArray.length(); k++)
        {
          try
          {
            JSONObject localJSONObject = localJSONArray.getJSONObject(k);
            ResultHolder localResultHolder2 = new ResultHolder();
            localResultHolder2.setName(localJSONObject.optString("name"));
            localResultHolder2.setValue((Object)localJSONObject.optString("value"));
            localArrayList.add(localResultHolder2);
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
          }
        }
      }
      for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
      {
        String str = paramJSONObject.optString("errmsg");
        if ((str != null) && (str.length() != 0))
        {
          localResultListener1.onBalanceUpdated(3, paramJSONObject.optString("errmsg"));
          continue;
        }
        localResultListener1.onCallDetailsUpdated(paramJSONObject.optInt("year_int"), paramJSONObject.optInt("month_int"), localArrayList, paramDate);
      }
    }
  }

  /**
   * Accepts only replies from numbers starting with 10086 or 10658. Unlike the other reply
   * handlers it walks every task: success phrases store status 0 and report true, the pair of
   * failure phrases stores status 3 and reports false, and any other text leaves the task alone.
   * Each match also clears check 7 and removes its timer.
   */
  private boolean handleUnsubscribeReply(String paramString1, String paramString2, long paramLong, int paramInt)
  {
    boolean bool = false;
    if ((this.unsubscribeTasks.size() > 0) && (paramString2 != null) && ((paramString1.startsWith("10086")) || (paramString1.startsWith("10658"))))
    {
      Iterator localIterator = this.unsubscribeTasks.iterator();
      bool = false;
      while (localIterator.hasNext())
      {
        ContactInfo localContactInfo = (ContactInfo)localIterator.next();
        if ((paramString2.indexOf("\u6210\u529f\u9000\u8ba2") == -1) && (paramString2.indexOf("\u6210\u529f\u53d6\u6d88") == -1) && (paramString2.indexOf("\u4e0b\u6708\u4e0d\u518d\u6536\u53d6\u8d39\u7528") == -1) && (paramString2.indexOf("\u5df2\u4e3a\u60a8\u53d6\u6d88") == -1))
        {
          if ((paramString2.indexOf("\u60a8\u8981\u9000\u8ba2\u7684") != -1) && (paramString2.indexOf("\u9000\u8ba2\u5931\u8d25") != -1))
          {
            localIterator.remove();
            this.checkStartTimes.delete(7);
            this.unsubscribeSentTimes.remove(localContactInfo.getTitle());
            if (localContactInfo.getRank() > 0)
            {
              this.dataStore.updateBusinessStatus(localContactInfo.getRank(), 3);
            }
            if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
            {
              for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
              {
                localResultListener.onCancelResult(localContactInfo, "\u9000\u8ba2\u5931\u8d25", paramString2, false);
              }
            }
            removeTask(paramLong, paramInt);
            bool = true;
          }
          continue;
        }
        localIterator.remove();
        this.checkStartTimes.delete(7);
        this.unsubscribeSentTimes.remove(localContactInfo.getTitle());
        if (localContactInfo.getRank() > 0)
        {
          this.dataStore.updateBusinessStatus(localContactInfo.getRank(), 0);
        }
        if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
        {
          for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
          {
            localResultListener.onCancelResult(localContactInfo, "\u9000\u8ba2\u7ed3\u679c", paramString2, true);
          }
        }
        removeTask(paramLong, paramInt);
        bool = true;
      }
    }
    return bool;
  }

  /**
   * Advances the optimization run. It deletes the finished step (nothing for -1 on the first call)
   * and starts the smallest remaining one with a 20000 ms age limit and a 300000 ms wait, naming
   * the check to sync listeners. With no steps left it reports completion, starts OptimizeThread
   * if apiClient is set or reports failure code 1 otherwise, and clears optimizing. Example: from
   * {0,2,4,5}, optimizeStep(0) leaves {2,4,5} and runs queryBill.
   */
  private void optimizeStep(int paramInt)
  {
    if (this.optimizing)
    {
      if (paramInt != -1)
      {
        this.optimizeSteps.delete(paramInt);
      }
      if (this.optimizeSteps.size() > 0)
      {
        switch (this.optimizeSteps.keyAt(0))
        {
        case 0:
          // A stored tariff younger than 20 seconds is reused; queryBaseInfo then calls
          // optimizeStep(0) itself, which recurses into the next step.
          queryBaseInfo(20000L, 300000L);
          if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
          {
            for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
            {
              localSyncListener.onMessage("\u68c0\u67e5\u57fa\u7840\u4fe1\u606f");
            }
          }
          break;
        case 2:
          queryBill(20000L, 300000L);
          if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
          {
            for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
            {
              localSyncListener.onMessage("\u68c0\u67e5\u672c\u6708\u6d88\u8d39");
            }
          }
          break;
        case 4:
          queryFreeUsage(20000L, 300000L);
          if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
          {
            for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
            {
              localSyncListener.onMessage("\u68c0\u67e5\u5957\u9910\u4f59\u91cf");
            }
          }
          break;
        case 5:
          queryBizList(20000L, 300000L);
          if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
          {
            for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
            {
              localSyncListener.onMessage("\u68c0\u67e5\u5728\u7528\u4e1a\u52a1");
            }
          }
          break;
        default:
          break;
        }
      }
      else
      {
        if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
        {
          for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
          {
            localSyncListener.onComplete();
          }
        }
        if (this.apiClient != null)
        {
          if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
          {
            for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
            {
              localSyncListener.onMessage("\u6b63\u5728\u4f18\u5316..");
            }
          }
          new OptimizeThread(this).start();
        }
        else if ((this.syncListeners != null) && (this.syncListeners.size() > 0))
        {
          for (SyncListener localSyncListener : (List<SyncListener>) this.syncListeners)
          {
            localSyncListener.onFailure(1, "\u7cfb\u7edf\u9519\u8bef\uff0c\u65e0\u6cd5\u4f18\u5316!");
          }
        }
        this.optimizing = false;
      }
    }
  }

  /**
   * Builds the usage map for listeners with up to four entries: 'net' when data used or remaining
   * is positive, and 'wlan', 'call' and 'sms' when their totals are positive. Each entry carries
   * used and remaining, plus a sub-list when its array is non-empty. Data values are doubles and
   * the others ints. An empty map is still sent.
   */
  private void handleFlowUsage(JSONObject paramJSONObject, Date paramDate)
  {
    if ((paramJSONObject != null) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      Map localMap = new HashMap();
      double d1 = paramJSONObject.optDouble("netUse");
      double d2 = paramJSONObject.optDouble("netLave");
      if ((d1 > 0.0D) || (d2 > 0.0D))
      {
        StatisticsItem localStatisticsItem1 = new StatisticsItem();
        localStatisticsItem1.setName("\u6570\u636e\u6d41\u91cf");
        localStatisticsItem1.setUsed(Double.valueOf(d1));
        localStatisticsItem1.setRemaining(Double.valueOf(d2));
        JSONArray localJSONArray4 = paramJSONObject.optJSONArray("netList");
        if ((localJSONArray4 != null) && (localJSONArray4.length() > 0))
        {
          List localArrayList6 = new ArrayList();
          for (int i20 = 0; i20 < localJSONArray4.length(); i20++)
          {
            try
            {
              StatisticsItem localStatisticsItem4 = new StatisticsItem();
              localStatisticsItem4.setName(localJSONArray4.getJSONObject(i20).optString("name"));
              localStatisticsItem4.setTotal(Double.valueOf(localJSONArray4.getJSONObject(i20).optDouble("netTotal")));
              localStatisticsItem4.setUsed(Double.valueOf(localJSONArray4.getJSONObject(i20).optDouble("netUse")));
              localStatisticsItem4.setRemaining(Double.valueOf(localJSONArray4.getJSONObject(i20).optDouble("netLave")));
              localStatisticsItem4.setAttribute((Object)localJSONArray4.getJSONObject(i20).optString("attr"));
              localArrayList6.add(localStatisticsItem4);
            }
            catch (JSONException localJSONException6)
            {
              localJSONException6.printStackTrace();
            }
          }
          localStatisticsItem1.setItems(localArrayList6);
        }
        localMap.put("net", localStatisticsItem1);
      }
      int m = paramJSONObject.optInt("wlanTotal");
      if (m > 0)
      {
        StatisticsItem localStatisticsItem2 = new StatisticsItem();
        localStatisticsItem2.setName(paramJSONObject.optString("wlanName"));
        localStatisticsItem2.setTotal(Integer.valueOf(m));
        localStatisticsItem2.setUsed(Integer.valueOf(paramJSONObject.optInt("wlanUse")));
        localStatisticsItem2.setRemaining(Integer.valueOf(paramJSONObject.optInt("wlanLave")));
        localStatisticsItem2.setUnit(paramJSONObject.optString("wlanUnit"));
        JSONArray localJSONArray3 = paramJSONObject.optJSONArray("wlanList");
        if ((localJSONArray3 != null) && (localJSONArray3.length() > 0))
        {
          List localArrayList5 = new ArrayList();
          for (int i = 0; i < localJSONArray3.length(); i++)
          {
            try
            {
              StatisticsItem localStatisticsItem3 = new StatisticsItem();
              localStatisticsItem3.setName(localJSONArray3.getJSONObject(i).optString("wlanName"));
              localStatisticsItem3.setTotal(Integer.valueOf(localJSONArray3.getJSONObject(i).optInt("wlanTotal")));
              localStatisticsItem3.setUsed(Integer.valueOf(localJSONArray3.getJSONObject(i).optInt("wlanUse")));
              localStatisticsItem3.setRemaining(Integer.valueOf(localJSONArray3.getJSONObject(i).optInt("wlanLave")));
              localStatisticsItem3.setUnit(localJSONArray3.getJSONObject(i).optString("wlanUnit"));
              localArrayList5.add(localStatisticsItem3);
            }
            catch (JSONException localJSONException5)
            {
              localJSONException5.printStackTrace();
            }
          }
          localStatisticsItem2.setItems(localArrayList5);
        }
        localMap.put("wlan", localStatisticsItem2);
      }
      int i2 = paramJSONObject.optInt("callTotal");
      if (i2 > 0)
      {
        StatisticsItem localStatisticsItem5 = new StatisticsItem();
        localStatisticsItem5.setName("\u603b\u901a\u8bdd\u65f6\u957f");
        localStatisticsItem5.setTotal(Integer.valueOf(i2));
        localStatisticsItem5.setUsed(Integer.valueOf(paramJSONObject.optInt("callUse")));
        localStatisticsItem5.setRemaining(Integer.valueOf(paramJSONObject.optInt("callLave")));
        JSONArray localJSONArray2 = paramJSONObject.optJSONArray("callList");
        if ((localJSONArray2 != null) && (localJSONArray2.length() > 0))
        {
          List localArrayList4 = new ArrayList();
          for (int i3 = 0; i3 < localJSONArray2.length(); i3++)
          {
            try
            {
              StatisticsItem localStatisticsItem6 = new StatisticsItem();
              localStatisticsItem6.setName(localJSONArray2.getJSONObject(i3).optString("name"));
              localStatisticsItem6.setTotal(Integer.valueOf(localJSONArray2.getJSONObject(i3).optInt("callTotal")));
              localStatisticsItem6.setUsed(Integer.valueOf(localJSONArray2.getJSONObject(i3).optInt("callUse")));
              localStatisticsItem6.setRemaining(Integer.valueOf(localJSONArray2.getJSONObject(i3).optInt("callLave")));
              localArrayList4.add(localStatisticsItem6);
            }
            catch (JSONException localJSONException4)
            {
              localJSONException4.printStackTrace();
            }
          }
          localStatisticsItem5.setItems(localArrayList4);
        }
        localMap.put("call", localStatisticsItem5);
      }
      int i10 = paramJSONObject.optInt("smsTotal");
      if (i10 > 0)
      {
        StatisticsItem localStatisticsItem7 = new StatisticsItem();
        localStatisticsItem7.setName("\u514d\u8d39\u77ed\u4fe1\u6761\u6570");
        localStatisticsItem7.setTotal(Integer.valueOf(i10));
        localStatisticsItem7.setUsed(Integer.valueOf(paramJSONObject.optInt("smsUse")));
        localStatisticsItem7.setRemaining(Integer.valueOf(paramJSONObject.optInt("smsLave")));
        JSONArray localJSONArray1 = paramJSONObject.optJSONArray("smsList");
        if ((localJSONArray1 != null) && (localJSONArray1.length() > 0))
        {
          List localArrayList3 = new ArrayList();
          for (int i11 = 0; i11 < localJSONArray1.length(); i11++)
          {
            try
            {
              StatisticsItem localStatisticsItem8 = new StatisticsItem();
              localStatisticsItem8.setName(localJSONArray1.getJSONObject(i11).optString("name"));
              localStatisticsItem8.setTotal(Integer.valueOf(localJSONArray1.getJSONObject(i11).optInt("smsTotal")));
              localStatisticsItem8.setUsed(Integer.valueOf(localJSONArray1.getJSONObject(i11).optInt("smsUse")));
              localStatisticsItem8.setRemaining(Integer.valueOf(localJSONArray1.getJSONObject(i11).optInt("smsLave")));
              localArrayList3.add(localStatisticsItem8);
            }
            catch (JSONException localJSONException3)
            {
              localJSONException3.printStackTrace();
            }
          }
          localStatisticsItem7.setItems(localArrayList3);
        }
        localMap.put("sms", localStatisticsItem7);
      }
      for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
      {
        localResultListener.onIntegralUpdated(localMap, paramDate);
      }
    }
  }

  private void handleScore(JSONObject paramJSONObject, Date paramDate)
  {
    // score defaults to 0 when missing. Only the number reaches listeners; paramDate is not passed
    // on.
    int i = paramJSONObject.optInt("score", 0);
    if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
      {
        localResultListener.onMessageCountUpdated(i);
      }
    }
  }

  /**
   * Replays a cached month-end reply for type paramInt1 when its date prefix matches the given
   * fields and it is at most 10800000 ms (3 hours) old, then returns true so the caller sends
   * nothing. The prefix joins year, month and day, e.g. year Y, month index 4 and day 9 give Y
   * then '49'. After 300 ms the stored body goes to notifyCallbacks as if just received.
   */
  private boolean isResultCached(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    String str1 = (String)this.cachedResults.get(paramInt1);
    if (str1 != null)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(paramInt2).append(paramInt3).append(paramInt4);
      if (str1.startsWith(localStringBuilder.toString()))
      {
        // Splits the entry into date prefix, time and body. Only element 2 is read, so a body
        // containing '#x' is cut at that point.
        String[] arrayOfString = str1.split("#x");
        long l1 = 0L;
        try
        {
          l1 = Long.parseLong(arrayOfString[1].trim());
        }
        catch (Exception localException)
        {
          // an unreadable timestamp makes the cached reply count as expired
        }
        if (System.currentTimeMillis() - l1 <= 10800000L)
        {
          String str3 = arrayOfString[2];
          try
          {
            Thread.sleep(300L);
          }
          catch (InterruptedException localInterruptedException)
          {
            localInterruptedException.printStackTrace();
          }
          notifyCallbacks(paramInt1, str3);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when the sender starts with any key of bizCodes, e.g. sender '10086123' matches key
   * '10086'. An empty map gives false.
   */
  private boolean matchesBizCode(String paramString)
  {
    for (String str : (Set<String>) this.bizCodes.keySet())
    {
      if (paramString.startsWith(str))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Same prefix test over exchangeCodes; false while no exchange runs.
   */
  private boolean matchesExchangeCode(String paramString)
  {
    for (String str : (Set<String>) this.exchangeCodes.keySet())
    {
      if (paramString.startsWith(str))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Splits the data in a flow-usage reply into general, night and td parts. total starts as used
   * plus remaining; each night or td sub-package adds to its own counters and subtracts its
   * netTotal from total. Example: netUse 50, netLave 150 and one night item with netTotal 100 and
   * netUse 20 give total 100, totalNight 100 and useNight 20.
   */
  private Map buildTrafficSummary(String paramString)
  {
    Map localHashMap = new HashMap();
    double d1 = 0.0D;
    double d2 = 0.0D;
    double d3 = 0.0D;
    double d4 = 0.0D;
    double d5 = 0.0D;
    JSONObject localJSONObject = this.parser.parseResourceUsage(paramString);
    if (localJSONObject != null)
    {
      double d6 = localJSONObject.optDouble("netUse");
      d1 = d6 + localJSONObject.optDouble("netLave");
      d3 = 0.0D;
      JSONArray localJSONArray = localJSONObject.optJSONArray("netList");
      if ((localJSONArray != null) && (localJSONArray.length() > 0))
      {
        for (int k = 0; k < localJSONArray.length(); k++)
        {
          JSONObject localJSONObject2 = localJSONArray.optJSONObject(k);
          String str6 = localJSONObject2.optString("attr");
          // Sub-packages with any other attr stay inside total.
          if ((str6 != null) && ((str6.equals("night")) || (str6.equals("td"))))
          {
            if (str6.equals("night"))
            {
              d3 += localJSONObject2.optDouble("netUse");
              d2 += localJSONObject2.optDouble("netTotal");
            }
            if (str6.equals("td"))
            {
              d4 += localJSONObject2.optDouble("netUse");
              d5 += localJSONObject2.optDouble("netTotal");
            }
            d1 -= localJSONObject2.optDouble("netTotal");
          }
        }
      }
      localHashMap.put("use", d6);
    }
    localHashMap.put("total", d1);
    localHashMap.put("totalNight", d2);
    localHashMap.put("useNight", d3);
    localHashMap.put("totalTd", d5);
    localHashMap.put("useTd", d4);
    return localHashMap;
  }

  private void initFields()
  {
    // Types 0 to 6 get fixed command texts. Types 7 to 10 have none here; they send the index,
    // order url or task body they carry.
    this.smsCommands = new SparseArray();
    this.smsCommands.put(0, "1092");
    this.smsCommands.put(2, "102");
    this.smsCommands.put(1, "101");
    this.smsCommands.put(4, "1091");
    this.smsCommands.put(5, "0000");
    this.smsCommands.put(3, "104");
    this.smsCommands.put(6, "601");
    this.unsubscribeStartTimes = new HashMap();
    this.unsubscribeSentTimes = new HashMap();
    this.exchangeStartTimes = new HashMap();
    this.exchangeCodes = new HashMap();
    this.bizTaskTimes = new HashMap();
    this.bizCodes = new HashMap();
    this.orderTasks = new ArrayList();
    this.unsubscribeTasks = new ArrayList();
    this.exchangeTasks = new ArrayList();
    this.pendingBills = new SparseArray();
    this.optimizeSteps = new SparseIntArray();
    this.changeTasks = new ArrayList();
    this.changeStartTimes = new HashMap();
    this.pendingQueryMap = new HashMap();
    this.cachedResults = new SparseArray();
    this.timer6 = new Timer();
  }

  /**
   * Reissues queries still listed in pendingQueryMap; it is called after each reply clears its own
   * type. If type 5 is the only one left it runs queryBizList; otherwise it runs every other type
   * and leaves type 5 until they are gone. Each query method finds its entry already present, so
   * no second entry is added.
   */
  final void dispatchPendingQueries()
  {
    if ((this.pendingQueryMap != null) && (this.pendingQueryMap.size() > 0))
    {
      if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
      {
        BusinessIds localBusinessIds = (BusinessIds)this.pendingQueryMap.get(5);
        if ((localBusinessIds != null) && (localBusinessIds.getOwnerId() != null) && (localBusinessIds.getBizId() != null))
        {
          queryBizList(localBusinessIds.getOwnerId().longValue(), localBusinessIds.getBizId().longValue());
        }
      }
      else
      {
        for (Integer localInteger : (Set<Integer>) this.pendingQueryMap.keySet())
        {
          BusinessIds localBusinessIds2 = (BusinessIds)this.pendingQueryMap.get(localInteger);
          if ((localBusinessIds2 != null) && (localInteger.intValue() != 5))
          {
            switch (localInteger.intValue())
            {
            case 0:
              queryBaseInfo(localBusinessIds2.getOwnerId().longValue(), localBusinessIds2.getBizId().longValue());
              continue;
            case 1:
              queryBalance(localBusinessIds2.getOwnerId().longValue(), localBusinessIds2.getBizId().longValue());
              continue;
            case 2:
              queryBill(localBusinessIds2.getOwnerId().longValue(), localBusinessIds2.getBizId().longValue());
              continue;
            case 3:
              // queryMonthBill stored year, month and wait time, which come back here as first
              // code, second code and biz id.
              queryMonthBill(localBusinessIds2.getFirstCode().intValue(), localBusinessIds2.getSecondCode().intValue(), localBusinessIds2.getBizId().longValue());
              continue;
            case 4:
              queryFreeUsage(localBusinessIds2.getOwnerId().longValue(), localBusinessIds2.getBizId().longValue());
              continue;
            case 6:
              queryIntegral(localBusinessIds2.getOwnerId().longValue(), localBusinessIds2.getBizId().longValue());
              continue;
            default:
              continue;
            }
          }
        }
      }
    }
  }

  /**
   * Classifies a number: 1 by default, 2 on a mismatch, 0 for other short numbers. With a positive
   * paramInt1 only the two ints are compared. Otherwise a number starting with '0' compares its
   * first three characters with paramString2, and any other number that is not 7 or 8 long, apart
   * from 12580, gives 0. Example: '10086' has five digits and gives 0, while an 8-digit number
   * gives 1.
   */
  @Override
  public int getNumberType(int paramInt1, String paramString1, int paramInt2, String paramString2)
  {
    int i = 1;
    if (paramInt1 > 0)
    {
      if (paramInt1 != paramInt2)
      {
        i = 2;
      }
    }
    else if (paramString1.startsWith("0"))
    {
      if (!paramString1.substring(0, 3).equals(paramString2))
      {
        i = 2;
      }
    }
    else if ((paramString1.length() != 8) && (paramString1.length() != 7) && (!paramString1.equals("12580")))
    {
      i = 0;
    }
    return i;
  }

  @Override
  public String getProvinceCode()
  {
    return "sh";
  }

  /**
   * Rewrites known failure texts into short display texts for types 1, 5 and 6 when paramInt2 is
   * 0; any other text, type or code comes back unchanged. For types 1 and 6 the first phrase test
   * wins and breaks before the second.
   */
  @Override
  public String normalizeError(int paramInt1, int paramInt2, String paramString)
  {
    switch (paramInt1)
    {
    case 1:
      if ((paramInt2 == 0) && (paramString != null))
      {
        if (paramString.indexOf("\u5f88\u62b1\u6b49\uff0c\u76ee\u524d\u7cfb\u7edf\u6b63\u5728\u51fa\u8d26") != -1)
        {
          paramString = "\u5df2\u7528\u8bdd\u8d39\u53ca\u4f59\u989d\n\u6b63\u8fdb\u884c\u6708\u521d\u51fa\u8d26";
          break;
        }
        if (paramString.indexOf("\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361,") != -1)
        {
          paramString = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c!";
        }
      }
      break;
    case 5:
      if ((paramInt2 == 0) && (paramString != null) && (paramString.indexOf("\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361,") != -1))
      {
        paramString = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c!";
      }
      break;
    case 6:
      if ((paramInt2 == 0) && (paramString != null))
      {
        if ((paramString.indexOf("\u6b63\u5728\u8fdb\u884c\u51fa\u5e10") != -1) && (paramString.indexOf("\u6682\u7f13\u63d0\u4f9b\u79ef\u5206\u67e5\u8be2\u670d\u52a1") != -1))
        {
          paramString = "\u60a8\u7684\u7d2f\u8ba1\u79ef\u5206\n\u6b63\u8fdb\u884c\u6708\u521d\u51fa\u8d26";
          break;
        }
        if (paramString.indexOf("\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361,") != -1)
        {
          paramString = "\u68c0\u67e5\u4e0d\u5230\u60a8\u7684sim\u5361\n\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c!";
        }
      }
      break;
    default:
      break;
    }
    return paramString;
  }

  /**
   * Lists stored service records for paramInt whose title does not appear in this month's stored
   * service list. Records are keyed by title, so a later record replaces an earlier one with the
   * same title. Example: records A and B with a stored list naming B give [A]. With no stored
   * notice, every record is returned.
   */
  @Override
  public List getUnsubscribableBizList(int paramInt)
  {
    List localArrayList = new ArrayList();
    Calendar.getInstance().add(2, -3);
    List localList = this.dataStore.getBusinessRecords(this.imsi, paramInt);
    Map localHashMap1 = new HashMap();
    if (localList != null)
    {
      for (ContactInfo localContactInfo1 : (List<ContactInfo>) localList)
      {
        localHashMap1.put(localContactInfo1.getTitle(), localContactInfo1);
      }
    }
    Calendar localCalendar = Calendar.getInstance();
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 5, this.imsi);
    if (localNoticeInfo != null)
    {
      JSONObject localJSONObject = this.parser.parseValueAddedServices(localNoticeInfo.getContent());
      if (localJSONObject != null)
      {
        JSONArray localJSONArray = localJSONObject.optJSONArray("bizs");
        if (localJSONArray != null)
        {
          for (int k = 0; k < localJSONArray.length(); k++)
          {
            try
            {
              JSONObject localJSONObject2 = localJSONArray.getJSONObject(k);
              if (localHashMap1.get(localJSONObject2.optString("name")) != null)
              {
                localHashMap1.remove(localJSONObject2.optString("name"));
              }
            }
            catch (JSONException localJSONException)
            {
              localJSONException.printStackTrace();
            }
          }
        }
      }
    }
    localArrayList.addAll(localHashMap1.values());
    return localArrayList;
  }

  /**
   * Describes each pending check for listeners as a map of type, checkTime and, for tasks, param
   * holding the task name. Types 7 and 10 appear only while their lists are non-empty, type 8 only
   * when the sender is also an exchange number, and other types always. A type-9 map comes from
   * the order's start time while the sender matches an order prefix. Returns null when the sender
   * fails the same gate handleSms uses.
   */
  @Override
  public List getPendingChecks(String paramString1, String paramString2)
  {
    List localArrayList = null;
    if (((this.checkStartTimes.size() > 0) && ((paramString1.startsWith("10086")) || (matchesExchangeCode(paramString1)))) || (matchesBizCode(paramString1)))
    {
      localArrayList = new ArrayList();
      for (int i = 0; i < this.checkStartTimes.size(); i++)
      {
        Map localHashMap2 = new HashMap();
        int k = this.checkStartTimes.keyAt(i);
        long l1 = (Long)this.checkStartTimes.valueAt(i);
        localHashMap2.put("type", k);
        localHashMap2.put("checkTime", l1);
        switch (k)
        {
        case 7:
          if (this.unsubscribeTasks.size() > 0)
          {
            localHashMap2.put("param", ((ContactInfo)this.unsubscribeTasks.get(0)).getTitle());
            localArrayList.add(localHashMap2);
          }
          break;
        case 8:
          if ((this.exchangeTasks.size() > 0) && (matchesExchangeCode(paramString1)))
          {
            localHashMap2.put("param", ((PagedItem)this.exchangeTasks.get(0)).getName());
            localArrayList.add(localHashMap2);
          }
          break;
        case 10:
          if (this.changeTasks.size() > 0)
          {
            localHashMap2.put("param", ((RecordInfo)this.changeTasks.get(0)).getTitle());
            localArrayList.add(localHashMap2);
          }
          break;
        default:
          localArrayList.add(localHashMap2);
          break;
        }
      }
      if ((this.bizTaskTimes.size() > 0) && (matchesBizCode(paramString1)))
      {
        Iterator localIterator2 = this.bizTaskTimes.values().iterator();
        if (localIterator2.hasNext())
        {
          long l2 = (Long)localIterator2.next();
          Map localHashMap7 = new HashMap();
          // The first bizTaskTimes value goes with the first order; only one order runs at a time,
          // so they belong together.
          ContactInfo localContactInfo = (ContactInfo)this.orderTasks.get(0);
          localHashMap7.put("type", 9);
          localHashMap7.put("checkTime", l2);
          localHashMap7.put("param", localContactInfo.getTitle());
          localArrayList.add(localHashMap7);
        }
      }
    }
    return localArrayList;
  }

  /**
   * Asks for one past month's bill, with paramInt2 a 0-based Calendar month. The cache is checked
   * with the date one month later, so asking for month index 3 during month index 4 matches a
   * reply cached today. Otherwise a stored type-3 notice for that month is reported; failing that,
   * the query is recorded and the type-3 command is sent with an ApiResponse holding year and
   * month, which handleSms reads back from pendingPayloads.
   */
  @Override
  public void queryMonthBill(int paramInt1, int paramInt2, long paramLong)
  {
    int i3 = 0;
    Calendar localCalendar = Calendar.getInstance();
    localCalendar.set(1, paramInt1);
    localCalendar.set(2, paramInt2);
    localCalendar.add(2, 1);
    if (!isResultCached(3, localCalendar.get(1), localCalendar.get(2), localCalendar.get(5)))
    {
      NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(paramInt1, paramInt2, 3, this.imsi);
      if (localNoticeInfo != null)
      {
        // The parser takes a 1-based month, hence paramInt2 + 1.
        JSONObject localJSONObject = this.parser.parseMonthlyBill(localNoticeInfo.getContent(), paramInt1, paramInt2 + 1);
        if (localJSONObject != null)
        {
          handleMonthlyBill(localJSONObject, localNoticeInfo.getReceiveTime());
          i3 = 1;
        }
      }
      if (i3 == 0)
      {
        // While only a service-list query is waiting, this query is just recorded, and
        // dispatchPendingQueries sends it later.
        if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
        {
          this.pendingQueryMap.put(3, new BusinessIds(this, Integer.valueOf(paramInt1), Integer.valueOf(paramInt2), Long.valueOf(paramLong)));
          return;
        }
        if (this.pendingQueryMap.get(3) == null)
        {
          this.pendingQueryMap.put(3, new BusinessIds(this, Integer.valueOf(paramInt1), Integer.valueOf(paramInt2), Long.valueOf(paramLong)));
        }
        ApiResponse localApiResponse = new ApiResponse();
        localApiResponse.setYear(paramInt1);
        localApiResponse.setMonth(paramInt2);
        // Plain command without a month. When the operator's reply is one of the phrases handled
        // in handleSms's else branch, handleSms answers with getMonth() + 1.
        sendSms("10086", (String)this.smsCommands.get(3), 3, localApiResponse, paramLong);
      }
    }
  }

  /**
   * Reports the plan from this month's stored type-0 notice when it is younger than paramLong1 ms
   * (0 accepts any age). Otherwise it records the query and sends the type-0 command with wait
   * paramLong2. This type has no cache lookup.
   */
  @Override
  public void queryBaseInfo(long paramLong1, long paramLong2)
  {
    Calendar localCalendar = Calendar.getInstance();
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 0, this.imsi);
    JSONObject localJSONObject;
    int i;
    if ((localNoticeInfo != null) && ((System.currentTimeMillis() - localNoticeInfo.getReceiveTime().getTime() < paramLong1) || (paramLong1 == 0L)) && ((localJSONObject = this.parser.parseTariff(localNoticeInfo.getContent())) != null))
    {
      handleTariffInfo(localJSONObject, localNoticeInfo.getReceiveTime());
      i = 1;
      // A stored result also finishes optimization step 0, since no reply will arrive to do it.
      if ((this.optimizing) && (this.optimizeSteps.indexOfKey(0) >= 0))
      {
        optimizeStep(0);
      }
    }
    else
    {
      i = 0;
    }
    if (i == 0)
    {
      if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
      {
        this.pendingQueryMap.put(0, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
        return;
      }
      if (this.pendingQueryMap.get(0) == null)
      {
        this.pendingQueryMap.put(0, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
      }
      sendSms("10086", (String)this.smsCommands.get(0), 0, null, paramLong2);
    }
  }

  /**
   * Starts an order when none is running. It records the order's key and sender prefixes under one
   * start time, schedules BusinessTimeoutTask9 after paramLong ms with a message chosen by status
   * and phone, stores a business row and sends the request. Status 0 texts the order's url to
   * 10086 and informs listeners at once; any other status hands off to ShBusinessThread with
   * paramString. While an order runs, listeners are told which one and nothing changes.
   */
  @Override
  public synchronized void subscribeBiz(ContactInfo paramContactInfo, String paramString, long paramLong)
  {
    Log.e("CheckSmsShImpl", paramContactInfo.getTitle() + "," + paramContactInfo.getUrl() + "," + paramContactInfo.getDescription() + "," + paramContactInfo.getLevel());
    if (this.orderTasks.size() == 0)
    {
      this.orderTasks.add(paramContactInfo);
      StringBuffer localStringBuffer = new StringBuffer(paramContactInfo.getUrl());
      localStringBuffer.append("_").append(paramContactInfo.getDescription()).append("_").append(paramContactInfo.getTitle());
      long l = System.currentTimeMillis();
      String str3 = localStringBuffer.toString();
      // The single start time l, used in bizTaskTimes, bizCodes and pendingMap, ties them together
      // for removeBizTask and checkPendingBiz.
      this.bizTaskTimes.put(localStringBuffer.toString(), l);
      this.bizCodes.put(paramContactInfo.getDescription(), l);
      if ((paramContactInfo.getWebsite() != null) && (paramContactInfo.getWebsite().length() > 0))
      {
        this.bizCodes.put(paramContactInfo.getWebsite(), l);
      }
      StringBuilder localStringBuilder = new StringBuilder();
      // Status 1 with a non-empty phone picks the variant that names the phone. The text is handed
      // to the timeout task unsent.
      if ((paramContactInfo.getStatus() == 1) && (paramContactInfo.getPhone() != null) && (paramContactInfo.getPhone().length() > 0))
      {
        localStringBuilder.append("\u5c0a\u656c\u7684").append(paramContactInfo.getPhone())
            .append("\u5ba2\u6237\uff0c\u60a8\u597d\uff01\u60a8\u7533\u8bf7\u5f00\u901a").append(paramContactInfo.getTitle())
            .append("\u4e1a\u52a1\u7cfb\u7edf\u529e\u7406\u8d85\u65f6\uff0c\u672a\u529e\u7406\u6210\u529f\u3002\u8bf7\u6838\u5b9e\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u7801\u662f\u5426\u4e3a\u672c\u624b\u673a\u7684\u624b\u673a\u53f7\u7801\u3002");
      }
      else
      {
        localStringBuilder.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u597d\uff01\u60a8\u7533\u8bf7\u5f00\u901a")
            .append(paramContactInfo.getTitle())
            .append("\u4e1a\u52a1\u7cfb\u7edf\u529e\u7406\u8d85\u65f6\uff0c\u672a\u529e\u7406\u6210\u529f\u3002\u8bf7\u60a8\u7a0d\u5019\u518d\u8bd5\uff0c\u6216\u91cd\u65b0\u67e5\u8be2\u5728\u7528\u4e1a\u52a1\u67e5\u770b\u662f\u5426\u5df2\u8ba2\u8d2d\u6210\u529f\uff0c\u5982\u679c\u60a8\u8ba2\u8d2d\u7684\u662f\u6d41\u91cf\u53e0\u52a0\u5305(\u52a0\u6cb9\u5305)\uff0c\u8bf7\u5148\u5230\u6d41\u91cf\u6a21\u5757\u66f4\u65b0\u67e5\u770b\u5957\u9910\u6d41\u91cf\u662f\u5426\u5df2\u589e\u52a0\u3002");
      }
      BusinessTimeoutTask9 localBusinessTimeoutTask = new BusinessTimeoutTask9(this, str3, paramContactInfo, localStringBuilder);
      this.pendingMap.put(l, localBusinessTimeoutTask);
      this.timer.schedule(localBusinessTimeoutTask, paramLong);
      // rank takes the returned row id; finishTask and the expiry paths update the row through it.
      paramContactInfo.setRank(this.dataStore.insertBusinessRecord(this.deviceId, this.imsi, paramContactInfo.getTitle(), paramContactInfo.getLevel(), paramContactInfo.getPriority(), -1, paramContactInfo.getTotal(), paramContactInfo.getWeight()));
      if (paramContactInfo.getStatus() == 0)
      {
        SmsManager.getDefault().sendTextMessage("10086", null, paramContactInfo.getUrl(), null, null);
        if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
        {
          for (ResultListener localResultListener : (List<ResultListener>) this.resultListeners)
          {
            localResultListener.onOrderResult(paramContactInfo, "\u6e29\u99a8\u63d0\u793a",
                "\u5c0a\u656c\u7684\u5ba2\u6237\uff01\u7cfb\u7edf\u5df2\u4e3a\u60a8\u63d0\u4ea4\u5f00\u901a"
                + paramContactInfo.getTitle()
                + "\u7684\u4e1a\u52a1\u7533\u8bf7\uff0c\u529e\u7406\u5f00\u901a\u97001\u81f35\u5206\u949f\uff0c\u7a0d\u540e\u4f1a\u6709\u529e\u7406\u7ed3\u679c\u63d0\u793a\uff0c\u8bf7\u60a8\u8010\u5fc3\u7b49\u5019\uff01\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
                false);
          }
        }
      }
      else
      {
        new ShBusinessThread(this, paramString, paramContactInfo).start();
      }
    }
    else
    {
      ContactInfo localContactInfo1 = (ContactInfo)this.orderTasks.get(0);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener1.onOrderResult(paramContactInfo, "\u6e29\u99a8\u63d0\u793a",
              "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u529e\u7406\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a "
              + localContactInfo1.getTitle()
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
    }
  }

  /**
   * Starts an unsubscribe by requesting the service list (the type-5 command) rather than sending
   * a cancel. handleBizStatus finds the service in the reply and sends its index. The task carries
   * priority 2 and level paramInteger.
   */
  @Override
  public void unsubscribeBiz(String paramString, Integer paramInteger, long paramLong)
  {
    if (this.unsubscribeTasks.size() == 0)
    {
      this.unsubscribeStartTimes.put(paramString, System.currentTimeMillis());
      ContactInfo localContactInfo2 = new ContactInfo();
      localContactInfo2.setTitle(paramString);
      localContactInfo2.setPriority(2);
      localContactInfo2.setLevel(paramInteger.intValue());
      this.unsubscribeTasks.add(localContactInfo2);
      for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
      {
        localResultListener1.onCancelResult(localContactInfo2, "\u6e29\u99a8\u63d0\u793a",
            "\u5373\u5c06\u4e3a\u60a8\u529e\u7406\u9000\u8ba2\u4e1a\u52a1\uff0c\u672c\u6b21\u9000\u8ba2\u7684\u662f"
            + paramString
            + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
            false);
      }
      // UnsubscribeRequestTimeoutSh covers the list request; a separate 5-minute
      // UnsubscribeTimeoutSh starts when the index is sent.
      sendSmsWithTask("10086", (String)this.smsCommands.get(5), 5, null, new UnsubscribeRequestTimeoutSh(this, 5, paramString, localContactInfo2), paramLong);
    }
    else
    {
      ContactInfo localContactInfo1 = (ContactInfo)this.unsubscribeTasks.get(0);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener2 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener2.onCancelResult(localContactInfo1, "\u6e29\u99a8\u63d0\u793a",
              "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u9000\u8ba2\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u9000\u8ba2\u7684\u662f\uff1a"
              + localContactInfo1.getTitle()
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
    }
  }

  /**
   * Starts a package change when none is running: it stores a row with status -1, sends
   * paramString3 to paramString2 as type 10 with a 300000 ms ChangePlanTimeoutSh, then informs
   * listeners. Replies go to handleChangeReply. While a change is running only a notice goes out,
   * and only when listeners exist.
   */
  @Override
  public void changePackage(String paramString1, Integer paramInteger, String paramString2, String paramString3)
  {
    if (this.changeTasks.size() == 0)
    {
      RecordInfo localRecordInfo = new RecordInfo();
      localRecordInfo.setPackageId(paramInteger.intValue());
      localRecordInfo.setTitle(paramString1);
      localRecordInfo.setSmsBody(paramString3);
      localRecordInfo.setSmsNumber(paramString2);
      this.changeTasks.add(localRecordInfo);
      this.changeStartTimes.put(paramString1, System.currentTimeMillis());
      localRecordInfo.setRecordId(this.dataStore.insertPackageChangeRecord(this.deviceId, this.imsi, paramString1, paramInteger.intValue(), -1));
      sendSmsWithTask(paramString2, paramString3, 10, null, new ChangePlanTimeoutSh(this, 10, paramString1, localRecordInfo), 300000L);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener2 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener2.onSmsSent("\u6e29\u99a8\u63d0\u793a",
              "\u5373\u5c06\u4e3a\u60a8\u66f4\u6362\u8d44\u8d39\u5957\u9910\uff0c\u60a8\u672c\u6b21\u529e\u7406\u7684\u662f"
              + paramString1
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
    }
    else if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      RecordInfo localRecordInfo1 = (RecordInfo)this.changeTasks.get(0);
      for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
      {
        localResultListener1.onSmsSent("\u6e29\u99a8\u63d0\u793a",
            "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u66f4\u6362\u4e00\u4e2a\u8d44\u8d39\u5957\u9910\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a"
            + localRecordInfo1.getTitle()
            + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
            false);
      }
    }
  }

  /**
   * Starts a point exchange when none is running: it stores a row with status -1, sends
   * paramString3 to paramString2 as type 8 waiting paramLong ms with PointGiftRedeemTimeout, then
   * informs listeners. Replies go to handleExchangeReply.
   */
  @Override
  public void exchangeIntegral(String paramString1, Integer paramInteger, String paramString2, String paramString3, long paramLong)
  {
    if (this.exchangeTasks.size() == 0)
    {
      PagedItem localPagedItem2 = new PagedItem();
      localPagedItem2.setScore(paramInteger.intValue());
      localPagedItem2.setName(paramString1);
      localPagedItem2.setSmsBody(paramString3);
      localPagedItem2.setSmsNumber(paramString2);
      this.exchangeTasks.add(localPagedItem2);
      this.exchangeStartTimes.put(paramString1, System.currentTimeMillis());
      // The key is removed when the exchange ends or expires, so the number is an accepted
      // sender only while the exchange runs.
      this.exchangeCodes.put(paramString2, System.currentTimeMillis());
      localPagedItem2.setRecordId(this.dataStore.insertExchangeRecord(this.deviceId, this.imsi, paramString1, paramInteger.intValue(), -1));
      sendSmsWithTask(paramString2, paramString3, 8, null, new PointGiftRedeemTimeout(this, 8, paramString1, paramString2, localPagedItem2), paramLong);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener2 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener2.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a",
              "\u5373\u5c06\u4e3a\u60a8\u5151\u6362\u79ef\u5206\u5546\u54c1\uff0c\u60a8\u672c\u6b21\u5151\u6362\u7684\u662f"
              + paramString1
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
    }
    else if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
    {
      PagedItem localPagedItem1 = (PagedItem)this.exchangeTasks.get(0);
      for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
      {
        localResultListener1.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a",
            "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u5151\u6362\u4e00\u4e2a\u5546\u54c1\uff0c\u6b63\u5728\u5151\u6362\u7684\u662f\uff1a"
            + localPagedItem1.getName()
            + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
            false);
      }
    }
  }

  /**
   * True when this month's stored service list has a name equal to paramString after trimming and
   * removing stars on both sides, e.g. ' AB* ' matches 'A*B'. The loop continues after a match,
   * but the result stays true. No stored notice gives false.
   */
  @Override
  public boolean isBizActive(String paramString)
  {
    boolean bool = false;
    if (paramString != null)
    {
      String str = paramString.trim().replace("*", "");
      Calendar localCalendar = Calendar.getInstance();
      NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 5, this.imsi);
      if (localNoticeInfo != null)
      {
        JSONObject localJSONObject = this.parser.parseValueAddedServices(localNoticeInfo.getContent());
        if (localJSONObject != null)
        {
          JSONArray localJSONArray = localJSONObject.optJSONArray("bizs");
          if (localJSONArray != null)
          {
            for (int k = 0; k < localJSONArray.length(); k++)
            {
              try
              {
                if (str.equals(localJSONArray.getJSONObject(k).optString("name").trim().replace("*", "")))
                {
                  bool = true;
                }
              }
              catch (JSONException localJSONException)
              {
                localJSONException.printStackTrace();
              }
            }
          }
        }
      }
    }
    return bool;
  }

  /**
   * Handles one incoming SMS and returns true when it was consumed. Branches are tried in a fixed
   * order: types 1, 2, 3, 0, 5, 4 and 6, then month-end refusals, then the unsubscribe, exchange,
   * package-change and order tasks; only the first match runs. A query branch needs its type in
   * checkStartTimes plus its phrases in the body; it saves the body as a notice, reports it,
   * clears the check and calls dispatchPendingQueries.
   */
  @Override
  public boolean handleSms(String paramString1, String paramString2, int paramInt)
  {
    boolean bool = false;
    NoticeInfo localNoticeInfo = new NoticeInfo();
    localNoticeInfo.setContent(paramString2);
    localNoticeInfo.setReceiveTime(new Date());
    // Gate: some check is pending and the sender starts with 10086 or an exchange number, or the
    // sender matches an order prefix.
    if (((this.checkStartTimes.size() > 0) && ((paramString1.startsWith("10086")) || (matchesExchangeCode(paramString1)))) || (matchesBizCode(paramString1)))
    {
      Log.e(MainActivity.TAG, "smsNumber=" + paramString1 + ",smsBody=" + paramString2);
      Calendar localCalendar = Calendar.getInstance();
      int i = localCalendar.get(1);
      int j = localCalendar.get(2);
      int k = localCalendar.get(5);
      // The third phrase counts only while balancePending, so a monthly-charge reply during a
      // balance query lands here rather than in the type-2 branch.
      if ((((Long)this.checkStartTimes.get(1, Long.valueOf(-1L))).longValue() != -1L) && ((paramString2.indexOf("\u5f53\u524d\u4f59\u989d") != -1) || (paramString2.indexOf("\u5f53\u524d\u5e94\u7f34\u8bdd\u8d39") != -1) || ((this.balancePending) && (paramString2.indexOf("\u672c\u6708\u76ee\u524d\u8bdd\u8d39\u603b\u989d") != -1))))
      {
        long l11 = (Long)this.checkStartTimes.get(1, Long.valueOf(-1L));
        // The type-1 timer goes on either half; the check itself stays until both halves have
        // arrived.
        removeTask(l11, paramInt);
        if ((paramString2.indexOf("\u5f53\u524d\u4f59\u989d") != -1) || (paramString2.indexOf("\u5f53\u524d\u5e94\u7f34\u8bdd\u8d39") != -1))
        {
          this.balanceReceived = true;
          // Second step of the balance query: the type-2 command goes out directly, with no check
          // of its own, and its reply returns to this branch through balancePending.
          SmsManager.getDefault().sendTextMessage("10086", null, (String)this.smsCommands.get(2), null, null);
          Log.d("CheckSmsShImpl", "\u67e5\u8be2\u4f59\u989d\u65f6\u53d1\u9001\u67e5\u8be2\u5f53\u6708\u8d26\u5355\u6307\u4ee4: select type=2 from sender=10086,cmd=" + (String)this.smsCommands.get(2));
          try
          {
            this.balanceJson = this.parser.parseBalance(paramString2);
            if (this.balanceJson != null)
            {
              this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 1, paramString2);
              bool = true;
            }
            else
            {
              bool = false;
            }
          }
          catch (Exception localException1)
          {
            reportError(localException1.fillInStackTrace(), 1, l11, new Date().getTime(), paramString2);
          }
        }
        if (paramString2.indexOf("\u672c\u6708\u76ee\u524d\u8bdd\u8d39\u603b\u989d") != -1)
        {
          this.billReceived = true;
          try
          {
            this.monthBillJson = this.parser.parseMonthlyCharge(paramString2);
            if (this.monthBillJson != null)
            {
              this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 2, paramString2);
              bool = true;
            }
          }
          catch (Exception localException2)
          {
            reportError(localException2.fillInStackTrace(), 2, l11, new Date().getTime(), paramString2);
          }
        }
        // Reports whenever both parsed parts exist, but resets state only when both arrived during
        // this query. The two parsed objects are not cleared here.
        if ((this.balanceJson != null) && (this.monthBillJson != null))
        {
          try
          {
            handleBalanceAndBill(this.balanceJson, this.monthBillJson, new Date());
            if ((this.balanceReceived) && (this.billReceived))
            {
              this.balancePending = false;
              this.billReceived = false;
              this.balanceReceived = false;
              this.checkStartTimes.delete(1);
              this.pendingQueryMap.remove(Integer.valueOf(1));
              // Drops any cached month-end reply for type 1 now that a real answer has arrived.
              this.cachedResults.remove(1);
              dispatchPendingQueries();
            }
          }
          catch (Exception localException3)
          {
            this.checkStartTimes.delete(1);
            reportError(localException3.fillInStackTrace(), 1, l11, new Date().getTime(), paramString2);
          }
        }
      }
      else if ((((Long)this.checkStartTimes.get(2, Long.valueOf(-1L))).longValue() != -1L) && (paramString2.indexOf("\u672c\u6708\u76ee\u524d\u8bdd\u8d39\u603b\u989d") != -1))
      {
        // Current-month charges requested on their own, outside a balance query.
        long l3 = (Long)this.checkStartTimes.get(2, Long.valueOf(-1L));
        removeTask(l3, paramInt);
        try
        {
          JSONObject localJSONObject1 = this.parser.parseMonthlyCharge(paramString2);
          if (localJSONObject1 != null)
          {
            this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 2, paramString2);
            handleTotalUsage(localJSONObject1, new Date());
            bool = true;
            this.checkStartTimes.delete(2);
            this.pendingQueryMap.remove(Integer.valueOf(2));
            this.cachedResults.remove(2);
            dispatchPendingQueries();
            if (this.optimizing)
            {
              optimizeStep(2);
            }
          }
        }
        catch (Exception localException4)
        {
          this.checkStartTimes.delete(2);
          reportError(localException4.fillInStackTrace(), 2, l3, new Date().getTime(), paramString2);
        }
      }
      else if ((((Long)this.checkStartTimes.get(3, Long.valueOf(-1L))).longValue() != -1L) && (((paramString2.indexOf("\u8ba1\u8d39\u5468\u671f") != -1) && (paramString2.indexOf("\u603b\u8d39\u7528\u5408\u8ba1") != -1)) || (paramString2.indexOf("\u8bf7\u56de\u590d\u60a8\u9700\u8981\u67e5\u8be2\u7684\u6708\u4efd") != -1) || (paramString2.indexOf("\u8bf7\u53d1\u9001\u6b63\u786e\u7684\u6708\u4efd\u91cd\u65b0\u67e5\u8be2") != -1) || (paramString2.indexOf("\u7cfb\u7edf\u53d7\u7406\u4e0d\u6210\u529f") != -1)))
      {
        // The two phrases handled in the else branch are answered with the 1-based month; the
        // other phrases carry the bill or a refusal.
        if ((paramString2.indexOf("\u8bf7\u56de\u590d\u60a8\u9700\u8981\u67e5\u8be2\u7684\u6708\u4efd") == -1) && (paramString2.indexOf("\u8bf7\u53d1\u9001\u6b63\u786e\u7684\u6708\u4efd\u91cd\u65b0\u67e5\u8be2") == -1))
        {
          long l4 = (Long)this.checkStartTimes.get(3, Long.valueOf(-1L));
          removeTask(l4, paramInt);
          // pendingPayloads holds the ApiResponse that queryMonthBill or the history loop passed
          // to sendSms; without it the check is only cleared.
          ApiResponse localApiResponse1 = (ApiResponse)this.pendingPayloads.get(3);
          if (localApiResponse1 != null)
          {
            try
            {
              JSONObject localJSONObject3 = this.parser.parseMonthlyBill(paramString2, localApiResponse1.getYear(), localApiResponse1.getMonth() + 1);
              if (localJSONObject3 != null)
              {
                // Saved under the bill's year and month rather than today's date, matching what
                // queryMonthBill looks up.
                this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", localApiResponse1.getYear(), localApiResponse1.getMonth(), 0, 3, paramString2);
                handleMonthlyBill(localJSONObject3, new Date());
                bool = true;
                this.checkStartTimes.delete(3);
                this.pendingPayloads.delete(3);
                this.pendingQueryMap.remove(Integer.valueOf(3));
                this.cachedResults.remove(3);
                dispatchPendingQueries();
                // History mode: fill this month into the first waiting list and send the query for
                // the next unfilled month.
                if (this.pendingBills.size() > 0)
                {
                  int i20 = 0;
                  int i24 = 0;
                  List localList1 = (List)this.pendingBills.valueAt(0);
                  for (ApiResponse localApiResponse2 : (List<ApiResponse>) localList1)
                  {
                    if (localApiResponse2.getBill() != null)
                    {
                      i24++;
                    }
                    else if ((localApiResponse2.getYear() == localApiResponse1.getYear()) && (localApiResponse2.getMonth() == localApiResponse1.getMonth()))
                    {
                      localApiResponse2.setBill(localJSONObject3);
                      localApiResponse2.setPendingCommand((String)null);
                      i24++;
                    }
                    else if ((localApiResponse2.getPendingCommand() != null) && (i20 == 0))
                    {
                      // request the next month still waiting, one query at a time
                      i20++;
                      StringBuilder localStringBuilder1 = new StringBuilder((String)this.smsCommands.get(3));
                      // The command is the type-3 text, '#', the year and the 1-based month padded
                      // to two digits, e.g. month index 2 gives '03'.
                      localStringBuilder1.append("#").append(localApiResponse2.getYear())
                          .append(localApiResponse2.getMonth() + 1 < 10 ? (Object)("0" + (localApiResponse2.getMonth() + 1))
                          : (Object)Integer.valueOf(localApiResponse2.getMonth() + 1));
                      sendSms("10086", localStringBuilder1.toString(), 3, localApiResponse2, 300000L);
                    }
                  }
                  // The count covers entries that already had a bill and the one filled in this
                  // pass, so the history is reported on the reply that fills the last month.
                  if (i24 == localList1.size())
                  {
                    handleBillList(localList1, new Date());
                  }
                }
              }
            }
            catch (Exception localException5)
            {
              this.checkStartTimes.delete(3);
              reportError(localException5.fillInStackTrace(), 3, l4, new Date().getTime(), paramString2, localApiResponse1.getYear(), localApiResponse1.getMonth() + 1);
            }
          }
          else
          {
            this.checkStartTimes.delete(3);
          }
        }
        else
        {
          // Answers with the 1-based month, e.g. month index 10 sends '11'. The check and timer
          // stay, so the bill reply still lands in this branch.
          SmsManager localSmsManager = SmsManager.getDefault();
          ApiResponse localApiResponse2 = (ApiResponse)this.pendingPayloads.get(3);
          String str11 = null;
          if (localApiResponse2 != null)
          {
            str11 = Integer.toString(localApiResponse2.getMonth() + 1);
          }
          if (str11 != null)
          {
            localSmsManager.sendTextMessage(paramString1, null, str11, null, null);
            Log.d("CheckSmsShImpl", "\u5f80\u6708\u8d26\u5355\u67e5\u8be2\u56de\u590d\uff1a send cmd=" + str11 + ",sender=" + paramString1);
          }
          bool = true;
        }
      }
      else if ((((Long)this.checkStartTimes.get(0, Long.valueOf(-1L))).longValue() != -1L) && (paramString2.indexOf("\u60a8\u76ee\u524d\u4f7f\u7528\u7684\u662f") != -1))
      {
        // Tariff reply; an unparsed body removes the timer but keeps check 0.
        removeTask(((Long)this.checkStartTimes.get(0, Long.valueOf(-1L))).longValue(), paramInt);
        JSONObject localJSONObject5 = this.parser.parseTariff(paramString2);
        if (localJSONObject5 != null)
        {
          this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 0, paramString2);
          handleTariffInfo(localJSONObject5, new Date());
          bool = true;
          this.checkStartTimes.delete(0);
          this.pendingQueryMap.remove(Integer.valueOf(0));
          dispatchPendingQueries();
          if (this.optimizing)
          {
            optimizeStep(0);
          }
        }
      }
      else if (((((Long)this.checkStartTimes.get(5, Long.valueOf(-1L))).longValue() != -1L) && ((paramString2.indexOf("\u7edf\u4e00\u67e5\u8be2\u548c\u9000\u8ba2\u670d\u52a1") != -1) || (paramString2.indexOf("\u672c\u6708\u5728\u8ba2\u7684\u5957\u9910\u5916\u5305\u6708\u4e1a\u52a1") != -1) || (paramString2.indexOf("\u672c\u6708\u5728\u8ba2\u7684\u5305\u6708\u7c7b\u589e\u503c\u4e1a\u52a1\u6709") != -1) || (paramString2.indexOf("\u60a8\u672a\u4f7f\u7528\u5176\u4ed6\u5305\u6708\u7c7b\u589e\u503c\u4e1a\u52a1") != -1) || (paramString2.indexOf("\u672c\u6708\u5728\u8ba2\u7684\u5305\u6708\u4e1a\u52a1\u6709") != -1))))
      {
        // A reply that contains both phrases gets '1' sent back, and the type-5 check stays for
        // the list that follows.
        if ((paramString2.indexOf("\u7edf\u4e00\u67e5\u8be2\u548c\u9000\u8ba2\u670d\u52a1") != -1) && (paramString2.indexOf("\u77ed\u4fe1\u65b9\u5f0f\u67e5\u770b\u548c\u9000\u8ba2\u589e\u503c\u4e1a\u52a1\u8bf7\u56de\u590d1") != -1))
        {
          SmsManager.getDefault().sendTextMessage(paramString1, null, "1", null, null);
          Log.d("CheckSmsShImpl", "\u5728\u7528\u4e1a\u52a1\u67e5\u8be2\u56de\u590d\uff1a send cmd=1,sender=" + paramString1);
          bool = true;
        }
        else
        {
          long l5 = (Long)this.checkStartTimes.get(5, Long.valueOf(-1L));
          JSONObject localJSONObject6 = this.parser.parseValueAddedServices(paramString2);
          if (localJSONObject6 != null)
          {
            handleBizStatus(paramString1, localJSONObject6, new Date());
            this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 5, paramString2);
            bool = true;
            this.checkStartTimes.delete(5);
            // The timer is removed only after a successful parse; an unparsed reply leaves the
            // wait running.
            removeTask(l5, paramInt);
            this.pendingQueryMap.remove(Integer.valueOf(5));
            // Also cancels the separate ClearQueueTask2 scheduled on timer6 by queryBizList.
            if (this.timeoutTask != null)
            {
              this.timeoutTask.cancel();
            }
            dispatchPendingQueries();
            if (this.optimizing)
            {
              optimizeStep(5);
            }
          }
        }
      }
      else if ((((Long)this.checkStartTimes.get(4, Long.valueOf(-1L))).longValue() != -1L) && (((paramString2.indexOf("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u622a\u6b62") != -1) && (paramString2.indexOf("\u672c\u6708\u60a8\u5df2\u4f7f\u7528\u7684\u8d44\u6e90\u60c5\u51b5\u5982\u4e0b\uff1a") != -1)) || ((paramString2.indexOf("\u60a8\u73b0\u5728\u6ca1\u6709\u53ef\u7528") != -1) && (paramString2.indexOf("\u5269\u4f59\u8d44\u6e90") != -1)) || (paramString2.indexOf("\u60a8\u5c1a\u672a\u8ba2\u8d2d\u4efb\u4f55\u542b\u514d\u8d39\u8d44\u6e90\u7684\u5957\u9910\u548c\u4e1a\u52a1") != -1)))
      {
        // Free-usage reply; the three phrase sets cover a usage list and two replies with no
        // usage.
        removeTask(((Long)this.checkStartTimes.get(4, Long.valueOf(-1L))).longValue(), paramInt);
        JSONObject localJSONObject7 = this.parser.parseResourceUsage(paramString2);
        if (localJSONObject7 != null)
        {
          this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 4, paramString2);
          handleFlowUsage(localJSONObject7, new Date());
          bool = true;
          this.checkStartTimes.delete(4);
          this.pendingQueryMap.remove(Integer.valueOf(4));
          this.cachedResults.remove(4);
          dispatchPendingQueries();
          if (this.optimizing)
          {
            optimizeStep(4);
          }
        }
      }
      else if ((((Long)this.checkStartTimes.get(6, Long.valueOf(-1L))).longValue() != -1L) && ((paramString2.indexOf("\u60a8\u7684\u79ef\u5206\u4e3a") != -1) || (paramString2.indexOf("\u53ef\u5151\u6362M\u503c") != -1) || (paramString2.indexOf("\u79ef\u5206\u65e0\u6cd5\u67e5\u8be2") != -1) || (paramString2.indexOf("\u60a8\u5f53\u524d\u53ef\u5151\u6362\u79ef\u5206\u4e3a") != -1) || (paramString2.indexOf("\u6682\u7f13\u63d0\u4f9b\u79ef\u5206\u67e5\u8be2\u670d\u52a1") != -1)))
      {
        // Points reply; the phrases include ones that carry no score, and parsePoints decides what
        // is reported.
        removeTask(((Long)this.checkStartTimes.get(6, Long.valueOf(-1L))).longValue(), paramInt);
        JSONObject localJSONObject8 = this.parser.parsePoints(paramString2);
        if (localJSONObject8 != null)
        {
          this.dataStore.saveNotice(this.iccid, this.imsi, this.deviceId, "sh", i, j, k, 6, paramString2);
          handleScore(localJSONObject8, new Date());
          bool = true;
          this.checkStartTimes.delete(6);
          this.pendingQueryMap.remove(Integer.valueOf(6));
          this.cachedResults.remove(6);
          dispatchPendingQueries();
        }
      }
      else if ((this.checkStartTimes.size() > 0) && ((paramString2.indexOf("\u5f88\u62b1\u6b49\uff0c\u76ee\u524d\u7cfb\u7edf") != -1) || (paramString2.indexOf("\u6708\u521d\u51fa\u5e10") != -1) || ((paramString2.indexOf("\u6b63\u5728\u8fdb\u884c\u51fa\u5e10") != -1) && (paramString2.indexOf("\u6682\u7f13\u63d0\u4f9b") != -1) && (paramString2.indexOf("\u67e5\u8be2\u670d\u52a1") != -1))))
      {
        // month-end billing reply: find out which pending query it answers
        int i46;
        // A starting type is chosen from which checks are pending, tested in the order 0, 2, 3;
        // any phrase below that names a specific service overrides it.
        if (this.checkStartTimes.indexOfKey(0) == -1)
        {
          if (this.checkStartTimes.indexOfKey(2) == -1)
          {
            i46 = this.checkStartTimes.indexOfKey(3);
            if (i46 != -1)
            {
              i46 = 3;
            }
          }
          else
          {
            i46 = 2;
          }
        }
        else
        {
          i46 = 0;
        }
        if (paramString2.indexOf("\u6682\u7f13\u63d0\u4f9b\u5957\u9910\u4f7f\u7528\u60c5\u51b5\u67e5\u8be2\u670d\u52a1") != -1)
        {
          i46 = 4;
        }
        else if (paramString2.indexOf("\u6682\u7f13\u63d0\u4f9b\u4f59\u989d\u67e5\u8be2\u670d\u52a1") != -1)
        {
          i46 = 1;
        }
        else if (paramString2.indexOf("\u6682\u7f13\u63d0\u4f9b\u5e10\u5355\u67e5\u8be2\u670d\u52a1") != -1)
        {
          i46 = 3;
        }
        else if (paramString2.indexOf("\u6682\u7f13\u63d0\u4f9b\u79ef\u5206\u67e5\u8be2\u670d\u52a1") != -1)
        {
          i46 = 6;
        }
        if (i46 != -1)
        {
          removeTask(((Long)this.checkStartTimes.get(i46, Long.valueOf(-1L))).longValue(), paramInt);
          bool = true;
          this.checkStartTimes.delete(i46);
          this.pendingQueryMap.remove(Integer.valueOf(i46));
          dispatchPendingQueries();
          // Listeners get the raw text through notifyCallbacks as the answer for the chosen type.
          notifyCallbacks(i46, paramString2);
          // Only replies with these two phrases are cached for isResultCached to replay within 3
          // hours; other refusals are reported once.
          if ((paramString2.indexOf("\u6b63\u5728\u8fdb\u884c\u51fa\u5e10") != -1) || (paramString2.indexOf("\u6708\u521d\u51fa\u5e10") != -1))
          {
            StringBuilder localStringBuilder8 = new StringBuilder();
            localStringBuilder8.append(i).append(j).append(k).append("#x").append(System.currentTimeMillis())
                .append("#x").append(paramString2);
            this.cachedResults.put(i46, localStringBuilder8.toString());
          }
        }
      }
      else if ((((Long)this.checkStartTimes.get(7, Long.valueOf(-1L))).longValue() != -1L) && (this.unsubscribeTasks.size() > 0))
      {
        // Reached only when no query branch matched, so a query reply never goes to a task
        // handler.
        bool = handleUnsubscribeReply(paramString1, paramString2, ((Long)this.checkStartTimes.get(7, Long.valueOf(-1L))).longValue(), paramInt);
      }
      else if ((((Long)this.checkStartTimes.get(8, Long.valueOf(-1L))).longValue() != -1L) && (this.exchangeTasks.size() > 0) && (matchesExchangeCode(paramString1)))
      {
        bool = handleExchangeReply(paramString1, paramString2, ((Long)this.checkStartTimes.get(8, Long.valueOf(-1L))).longValue(), paramInt);
      }
      else if ((((Long)this.checkStartTimes.get(10, Long.valueOf(-1L))).longValue() != -1L) && (this.changeTasks.size() > 0))
      {
        bool = handleChangeReply(paramString1, paramString2, ((Long)this.checkStartTimes.get(10, Long.valueOf(-1L))).longValue(), paramInt);
      }
      else if ((this.bizTaskTimes.size() > 0) && (matchesBizCode(paramString1)))
      {
        // Orders are tried last, and only for senders that match an order prefix.
        bool = handleOrderReply(paramString1, paramString2, paramInt);
      }
      else
      {
        bool = false;
      }
    }
    else
    {
      bool = false;
    }
    if ((!bool) && ((paramString1.startsWith("10086")) || (matchesExchangeCode(paramString1))))
    {
      long l7 = 0L;
      // Finds the latest send time across all types, 0 when nothing was sent.
      for (int i54 = 0; i54 < this.sentTimes.size(); i54++)
      {
        Long localLong2 = (Long)this.sentTimes.valueAt(i54);
        if ((localLong2 != null) && (localLong2 > l7))
        {
          l7 = localLong2;
        }
      }
      // an unrecognized reply arriving shortly after a query is passed on to the listeners
      if ((l7 != 0L) && (System.currentTimeMillis() - l7 < 180000L))
      {
        List localList3 = getPendingChecks(paramString1, paramString2);
        if ((localList3 != null) && (localList3.size() > 0) && (this.resultListeners != null) && (this.resultListeners.size() > 0))
        {
          for (ResultListener localResultListener3 : (List<ResultListener>) this.resultListeners)
          {
            localResultListener3.onSmsRecordsLoaded(paramString1, paramString2, localList3);
          }
        }
        // Counted as handled even when there is no listener or no pending check to report.
        bool = true;
      }
    }
    return bool;
  }

  /**
   * Expires orders started more than 360000 ms (6 minutes) ago, storing status 4 and clearing
   * their keys and prefixes. It then returns true and informs listeners if an order is still
   * running, false otherwise.
   */
  @Override
  public boolean checkPendingBiz(String paramString1, String paramString2, String paramString3)
  {
    boolean bool = false;
    for (int k = 0; k < this.orderTasks.size(); k++)
    {
      ContactInfo localContactInfo2 = (ContactInfo)this.orderTasks.get(k);
      if (localContactInfo2 != null)
      {
        StringBuffer localStringBuffer = new StringBuffer(localContactInfo2.getUrl());
        localStringBuffer.append("_").append(localContactInfo2.getDescription()).append("_").append(localContactInfo2.getTitle());
        String str = localStringBuffer.toString();
        Long localLong = (Long)this.bizTaskTimes.get(str);
        if (System.currentTimeMillis() - localLong > 360000L)
        {
          this.orderTasks.remove(k);
          this.bizTaskTimes.remove(str);
          this.bizCodes.remove(localContactInfo2.getDescription());
          this.bizCodes.remove(localContactInfo2.getWebsite());
          if (localContactInfo2.getRank() > 0)
          {
            this.dataStore.updateBusinessStatus(localContactInfo2.getRank(), 4);
          }
        }
      }
    }
    if (this.orderTasks.size() > 0)
    {
      ContactInfo localContactInfo1 = (ContactInfo)this.orderTasks.get(0);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener1.onOrderResult(localContactInfo1, "\u6e29\u99a8\u63d0\u793a",
              "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u529e\u7406\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u529e\u7406\u7684\u662f\uff1a "
              + localContactInfo1.getTitle()
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
      bool = true;
    }
    return bool;
  }

  /**
   * Returns the value of the first service in this month's stored list whose name contains the
   * text chosen by paramInt (1 is 'WLAN', 2 and 3 are fixed escaped texts) and whose value is
   * positive. It returns 0.0 otherwise, including for any other paramInt. optDouble gives NaN for
   * a missing value, and NaN fails the > 0 test.
   */
  @Override
  public double getFee(int paramInt)
  {
    Calendar localCalendar = Calendar.getInstance();
    int i = localCalendar.get(1);
    int j = localCalendar.get(2);
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(i, j, 5, this.imsi);
    JSONObject localJSONObject;
    JSONArray localJSONArray;
    if ((localNoticeInfo != null) && (localNoticeInfo.getContent() != null) && ((localJSONObject = this.parser.parseValueAddedServices(localNoticeInfo.getContent())) != null))
    {
      localJSONArray = localJSONObject.optJSONArray("bizs");
    }
    else
    {
      localJSONArray = null;
    }
    if ((localJSONArray != null) && (localJSONArray.length() > 0))
    {
      String str1;
      switch (paramInt)
      {
      case 1:
        str1 = "WLAN";
        break;
      case 2:
        str1 = "\u79fb\u52a8\u6570\u636e";
        break;
      case 3:
        str1 = "\u77ed\u4fe1";
        break;
      default:
        str1 = null;
        break;
      }
      if (str1 != null)
      {
        for (int k = 0; k < localJSONArray.length(); k++)
        {
          try
          {
            JSONObject localJSONObject2 = localJSONArray.getJSONObject(k);
            if (localJSONObject2 != null)
            {
              String str3 = localJSONObject2.optString("name");
              double d = localJSONObject2.optDouble("value");
              if ((str3.indexOf(str1) != -1) && (d > 0.0D))
              {
                return d;
              }
            }
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
          }
        }
      }
    }
    return 0.0D;
  }

  /**
   * Starts a balance query, setting balancePending first so queryBill stays quiet during it. The
   * cache is consulted only for age limits above 60000 ms. Stored replies are used only when both
   * the type-1 balance notice and this month's type-2 charges parse; the charges notice has no age
   * check. Otherwise the type-1 command goes out, and handleSms sends the type-2 command once the
   * balance arrives.
   */
  @Override
  public void queryBalance(long paramLong1, long paramLong2)
  {
    int k = 0;
    this.balancePending = true;
    Calendar localCalendar = Calendar.getInstance();
    int i = localCalendar.get(1);
    int m = localCalendar.get(2);
    int n = localCalendar.get(5);
    if (paramLong1 > 60000L ? !isResultCached(1, i, m, n) : true)
    {
      NoticeInfo localNoticeInfo1 = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 1, this.imsi);
      if ((localNoticeInfo1 != null) && ((System.currentTimeMillis() - localNoticeInfo1.getReceiveTime().getTime() < paramLong1) || (paramLong1 == 0L)))
      {
        JSONObject localJSONObject1 = this.parser.parseBalance(localNoticeInfo1.getContent());
        if (localJSONObject1 != null)
        {
          NoticeInfo localNoticeInfo2 = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 2, this.imsi);
          if (localNoticeInfo2 != null)
          {
            JSONObject localJSONObject2 = this.parser.parseMonthlyCharge(localNoticeInfo2.getContent());
            if (localJSONObject2 != null)
            {
              this.balancePending = false;
              handleBalanceAndBill(localJSONObject1, localJSONObject2, localNoticeInfo1.getReceiveTime());
              k = 1;
            }
          }
        }
      }
      if (k == 0)
      {
        if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
        {
          this.pendingQueryMap.put(1, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
          return;
        }
        if (this.pendingQueryMap.get(1) == null)
        {
          this.pendingQueryMap.put(1, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
        }
        sendSms("10086", (String)this.smsCommands.get(1), 1, null, paramLong2);
      }
    }
  }

  /**
   * Expires the unsubscribe 660000 ms after it started or 360000 ms after the index was sent,
   * storing status 4. Returns true and informs listeners while one is still running.
   */
  @Override
  public boolean checkPendingUnsubscribe(String paramString)
  {
    boolean bool = true;
    for (int m = 0; m < this.unsubscribeTasks.size(); m++)
    {
      ContactInfo localContactInfo2 = (ContactInfo)this.unsubscribeTasks.get(m);
      if (localContactInfo2 != null)
      {
        String str1 = localContactInfo2.getTitle();
        Long localLong1 = (Long)this.unsubscribeStartTimes.get(str1);
        int j;
        if ((localLong1 != null) && (System.currentTimeMillis() - localLong1 > 660000L))
        {
          this.unsubscribeStartTimes.remove(str1);
          j = 1;
        }
        else
        {
          j = 0;
        }
        Long localLong3 = (Long)this.unsubscribeSentTimes.get(str1);
        if ((localLong3 != null) && (System.currentTimeMillis() - localLong3 > 360000L))
        {
          this.unsubscribeSentTimes.remove(str1);
          j = 1;
        }
        if (j != 0)
        {
          this.unsubscribeTasks.remove(m);
          if (localContactInfo2.getRank() > 0)
          {
            this.dataStore.updateBusinessStatus(localContactInfo2.getRank(), 4);
          }
        }
      }
    }
    if (this.unsubscribeTasks.size() > 0)
    {
      ContactInfo localContactInfo1 = (ContactInfo)this.unsubscribeTasks.get(0);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener1.onCancelResult(localContactInfo1, "\u6e29\u99a8\u63d0\u793a",
              "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u9000\u8ba2\u4e00\u4e2a\u4e1a\u52a1\uff0c\u6b63\u5728\u9000\u8ba2\u7684\u662f\uff1a"
              + localContactInfo1.getTitle()
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
    }
    else
    {
      bool = false;
    }
    return bool;
  }

  /**
   * Reports this month's charges from the cache (age limits above 60000 ms) or from a stored
   * type-2 notice younger than paramLong1 (0 accepts any age). Otherwise it sends the type-2
   * command, unless a balance query is running, since that query's second step brings the same
   * reply.
   */
  @Override
  public void queryBill(long paramLong1, long paramLong2)
  {
    int m = 0;
    Calendar localCalendar = Calendar.getInstance();
    int i = localCalendar.get(1);
    int j = localCalendar.get(2);
    int k = localCalendar.get(5);
    if (paramLong1 > 60000L ? !isResultCached(2, i, j, k) : true)
    {
      NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 2, this.imsi);
      if ((localNoticeInfo != null) && ((System.currentTimeMillis() - localNoticeInfo.getReceiveTime().getTime() < paramLong1) || (paramLong1 == 0L)))
      {
        JSONObject localJSONObject = this.parser.parseMonthlyCharge(localNoticeInfo.getContent());
        if (localJSONObject != null)
        {
          handleTotalUsage(localJSONObject, localNoticeInfo.getReceiveTime());
          m = 1;
        }
      }
      if ((m == 0) && (!this.balancePending))
      {
        if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
        {
          this.pendingQueryMap.put(2, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
          return;
        }
        if (this.pendingQueryMap.get(2) == null)
        {
          this.pendingQueryMap.put(2, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
        }
        sendSms("10086", (String)this.smsCommands.get(2), 2, null, paramLong2);
      }
    }
  }

  /**
   * Expires exchanges started more than 660000 ms ago, storing status -2 and clearing their sender
   * prefix. Returns true and informs listeners while one remains.
   */
  @Override
  public boolean checkPendingExchange(String paramString)
  {
    boolean bool = false;
    if (this.exchangeTasks.size() > 0)
    {
      for (int k = 0; k < this.exchangeTasks.size(); k++)
      {
        PagedItem localPagedItem3 = (PagedItem)this.exchangeTasks.get(k);
        if (localPagedItem3 != null)
        {
          String str1 = localPagedItem3.getName();
          Long localLong1 = (Long)this.exchangeStartTimes.get(str1);
          if ((localLong1 != null) && (System.currentTimeMillis() - localLong1 > 660000L))
          {
            this.exchangeStartTimes.remove(str1);
            this.exchangeCodes.remove(localPagedItem3.getSmsNumber());
            this.exchangeTasks.remove(k);
            if (localPagedItem3.getRecordId() > 0)
            {
              this.dataStore.updateExchangeStatus(localPagedItem3.getRecordId(), -2);
            }
          }
        }
      }
    }
    if (this.exchangeTasks.size() > 0)
    {
      PagedItem localPagedItem2 = (PagedItem)this.exchangeTasks.get(0);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener1.onSmsConfirmed("\u6e29\u99a8\u63d0\u793a",
              "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u5151\u6362\u4e00\u4e2a\u5546\u54c1\uff0c\u6b63\u5728\u5151\u6362\u7684\u662f\uff1a"
              + localPagedItem2.getName()
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
      bool = true;
    }
    return bool;
  }

  /**
   * Answers type 4 (flow usage). The cache lookup here uses type 4, and a stored reply needs an
   * age strictly below paramLong1, so 0 never accepts one.
   */
  @Override
  public void queryFreeUsage(long paramLong1, long paramLong2)
  {
    int m = 0;
    Calendar localCalendar = Calendar.getInstance();
    int i = localCalendar.get(1);
    int j = localCalendar.get(2);
    int k = localCalendar.get(5);
    // Same 60000 ms cut-off for the cache as queryBalance and queryBill.
    if (paramLong1 > 60000L ? !isResultCached(4, i, j, k) : true)
    {
      NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 4, this.imsi);
      if ((localNoticeInfo != null) && (System.currentTimeMillis() - localNoticeInfo.getReceiveTime().getTime() < paramLong1))
      {
        JSONObject localJSONObject = this.parser.parseResourceUsage(localNoticeInfo.getContent());
        if (localJSONObject != null)
        {
          handleFlowUsage(localJSONObject, localNoticeInfo.getReceiveTime());
          m = 1;
        }
      }
      if (m == 0)
      {
        if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
        {
          this.pendingQueryMap.put(4, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
          return;
        }
        if (this.pendingQueryMap.get(4) == null)
        {
          this.pendingQueryMap.put(4, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
        }
        sendSms("10086", (String)this.smsCommands.get(4), 4, null, paramLong2);
      }
    }
  }

  /**
   * Service-list query. A stored type-5 notice younger than paramLong1 is reported with no sender,
   * so no index is sent from it; a limit of 0 never accepts one. Otherwise, while other queries
   * are waiting, type 5 is only recorded and dispatchPendingQueries sends it after them. If none
   * are waiting, ClearQueueTask2 is scheduled on timer6 after paramLong2 and the type-5 command
   * goes out.
   */
  @Override
  public void queryBizList(long paramLong1, long paramLong2)
  {
    int i = 1;
    Calendar localCalendar = Calendar.getInstance();
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 5, this.imsi);
    JSONObject localJSONObject;
    if ((localNoticeInfo != null) && (System.currentTimeMillis() - localNoticeInfo.getReceiveTime().getTime() < paramLong1) && ((localJSONObject = this.parser.parseValueAddedServices(localNoticeInfo.getContent())) != null))
    {
      handleBizStatus((String)null, localJSONObject, localNoticeInfo.getReceiveTime());
    }
    else
    {
      i = 0;
    }
    if (i == 0)
    {
      if ((this.pendingQueryMap.size() > 0) && (this.pendingQueryMap.get(5) == null))
      {
        this.pendingQueryMap.put(5, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
      }
      else
      {
        if (this.pendingQueryMap.get(5) == null)
        {
          this.pendingQueryMap.put(5, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
        }
        this.timeoutTask = new ClearQueueTask2(this);
        this.timer6.schedule(this.timeoutTask, paramLong2);
        sendSms("10086", (String)this.smsCommands.get(5), 5, null, paramLong2);
      }
    }
  }

  /**
   * Expires package changes started more than 660000 ms ago, storing status -2. Returns true and
   * informs listeners while one remains.
   */
  @Override
  public boolean checkPendingPackageChange(String paramString)
  {
    boolean bool = false;
    if (this.changeTasks.size() > 0)
    {
      for (int k = 0; k < this.changeTasks.size(); k++)
      {
        RecordInfo localRecordInfo3 = (RecordInfo)this.changeTasks.get(k);
        if (localRecordInfo3 != null)
        {
          String str1 = localRecordInfo3.getTitle();
          Long localLong1 = (Long)this.changeStartTimes.get(str1);
          if ((localLong1 != null) && (System.currentTimeMillis() - localLong1 > 660000L))
          {
            this.changeStartTimes.remove(str1);
            this.changeTasks.remove(k);
            if (localRecordInfo3.getRecordId() > 0)
            {
              this.dataStore.updatePackageChangeStatus(localRecordInfo3.getRecordId(), -2);
            }
          }
        }
      }
    }
    if (this.changeTasks.size() > 0)
    {
      RecordInfo localRecordInfo2 = (RecordInfo)this.changeTasks.get(0);
      if ((this.resultListeners != null) && (this.resultListeners.size() > 0))
      {
        for (ResultListener localResultListener1 : (List<ResultListener>) this.resultListeners)
        {
          localResultListener1.onSmsSent("\u6e29\u99a8\u63d0\u793a",
              "\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u66f4\u6362\u4e00\u4e2a\u8d44\u8d39\u5957\u9910\uff0c\u6b63\u5728\u66f4\u6362\u7684\u662f\uff1a"
              + localRecordInfo2.getTitle()
              + "\uff0c\u8bf7\u60a8\u5173\u95ed\u201c\u6e29\u99a8\u63d0\u793a\u201d\u6846\u7b49\u5019\uff01",
              false);
        }
      }
      bool = true;
    }
    return bool;
  }

  /**
   * Decides whether to suggest a data top-up. Remaining general data in MB comes from
   * buildTrafficSummary, plus 10 MB per matching package opened since the reply. Used bytes this
   * month exclude night and td use and, when the notice contains the phrase tested below, the
   * 23-to-7 hour use on the reply day. At or below the settings threshold it returns the
   * configured recommendations or a fixed suggestion chosen by day of month; otherwise null.
   */
  @Override
  public List getFlowSuggestions()
  {
    Calendar localCalendar = Calendar.getInstance();
    int i = localCalendar.get(1);
    int j = localCalendar.get(2);
    UsageStatistics localUsageStatistics = getMonthStatistics(i, j, true);
    long l1;
    if (localUsageStatistics != null)
    {
      l1 = localUsageStatistics.getSentBytes() + localUsageStatistics.getReceivedBytes() + localUsageStatistics.getExtraBytes();
    }
    else
    {
      l1 = 0L;
    }
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(i, j, 4, this.imsi);
    if ((localNoticeInfo != null) && (localNoticeInfo.getContent() != null))
    {
      Map localMap = buildTrafficSummary(localNoticeInfo.getContent());
      double d1 = (Double)localMap.get("total");
      double d2 = (Double)localMap.get("use");
      double d3 = (Double)localMap.get("useTd");
      // local counters exceed the operator's figure by more than 10 MB: recount from the time of the operator's reply
      if (l1 - (long)(1024.0D * d2 * 1024.0D) > 10485760L)
      {
        localCalendar.setTime(localNoticeInfo.getReceiveTime());
        UsageStatistics localUsageStatistics2 = this.dataStore.getUsageSince(this.imsi, i, j, localCalendar.get(5), localCalendar.get(11));
        if (localUsageStatistics2 != null)
        {
          localUsageStatistics2.setExtraBytes(getFreeQuota(i, j, 0));
          // Operator figure in bytes plus local bytes counted since the reply, e.g. 60 MB reported
          // and 5 MB since give 65 MB.
          l1 = (long)(d2 * 1024L * 1024L) + localUsageStatistics2.getSentBytes() + localUsageStatistics2.getReceivedBytes() + localUsageStatistics2.getExtraBytes();
        }
      }
      double d4 = (Double)localMap.get("useNight");
      if (d4 > 0.0D)
      {
        l1 -= (long)(d4 * 1024.0D * 1024.0D);
      }
      if (d3 > 0.0D)
      {
        l1 -= (long)(1024.0D * d3 * 1024.0D);
      }
      if (localNoticeInfo.getContent().indexOf("\u95f2\u65f6\u6d41\u91cf\u5305") != -1)
      {
        Calendar localCalendar1 = Calendar.getInstance();
        localCalendar1.setTime(localNoticeInfo.getReceiveTime());
        int i3 = localCalendar1.get(1);
        int i4 = localCalendar1.get(2);
        int i5 = localCalendar1.get(5);
        UsageStatistics localUsageStatistics3 = this.dataStore.getUsageBetweenHours(this.imsi, i3, i4, i5, 23, 7);
        if (localUsageStatistics3 != null)
        {
          l1 -= localUsageStatistics3.getSentBytes() + localUsageStatistics3.getReceivedBytes();
        }
      }
      for (Map localMap1 : (List<Map>) this.dataStore.getOpenedBusinessesSince(this.imsi, localNoticeInfo.getReceiveTime()))
      {
        String str6 = (String)localMap1.get("name");
        // 1.048576E07 / 1024 / 1024 is 10, so each matching package opened after the reply adds 10
        // MB to the remaining total.
        d1 = (str6 != null) && (str6.equals("4\u5143\u53e0\u52a0\u4f18\u60e0\u5305")) ? d1 + 1.048576E07 / 1024.0D / 1024.0D : d1;
      }
      ScheduleItem localNetSettings = loadNetSettings();
      // Remaining MB is total MB minus used bytes over 1048576, e.g. a 100 MB total with 95 MB
      // used leaves 5, which any threshold of 5 or more triggers.
      if (d1 - l1 / 1024.0D / 1024.0D <= localNetSettings.getThreshold())
      {
        List localArrayList = new ArrayList();
        List localList1 = localNetSettings.getRecommendations();
        if ((localList1 != null) && (localList1.size() != 0))
        {
          for (ContactInfo localContactInfo3 : (List<ContactInfo>) localList1)
          {
            // Priority 1 and total 2 are stored into the business row by subscribeBiz when the
            // suggestion is ordered.
            localContactInfo3.setPriority(1);
            localContactInfo3.setTotal(2);
            localArrayList.add(localContactInfo3);
          }
          return localArrayList;
        }
        // From day 16 on, the 4-unit package is suggested; on days 1 to 15, the 10-unit one.
        if (Calendar.getInstance().get(5) > 15)
        {
          ContactInfo localContactInfo2 = new ContactInfo();
          localContactInfo2.setName("net");
          localContactInfo2.setUrl("KTDJB4");
          localContactInfo2.setDescription("10086");
          localContactInfo2.setTitle("4\u5143\u53e0\u52a0\u4f18\u60e0\u5305");
          // The region text is the success keyword that handleOrderReply looks for through
          // matchesAnyKeyword.
          localContactInfo2.setRegion("\u6210\u529f\u8ba2\u8d2d4\u514310M\u53e0\u52a0\u4f18\u60e0\u5305");
          localContactInfo2.setImagePath("\u6d41\u91cf\u5df2\u4e0d\u8db33M\uff0c\u5efa\u8bae\u5f00\u901a4\u5143\u53e0\u52a0\u4f18\u60e0\u5305\n\u8d85\u6d41\u91cf\u8d3910\u5143\uff0c\u4f18\u5316\u540e\u53ef\u77016\u5143\u3002");
          localContactInfo2.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db33M\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a\u5f00\u901a4\u5143\u53e0\u52a0\u4f18\u60e0\u5305\uff0c\u5305\u542b10M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u77016\u5143\u6d41\u91cf\u8d39\u3002");
          localArrayList.add(localContactInfo2);
        }
        else
        {
          ContactInfo localContactInfo4 = new ContactInfo();
          localContactInfo4.setName("net");
          localContactInfo4.setUrl("KTDJB10");
          localContactInfo4.setDescription("10086");
          localContactInfo4.setTitle("10\u5143\u53e0\u52a0\u4f18\u60e0\u5305");
          localContactInfo4.setRegion("\u6210\u529f\u8ba2\u8d2d10\u514325M\u53e0\u52a0\u4f18\u60e0\u5305");
          localContactInfo4.setImagePath("\u6d41\u91cf\u5df2\u4e0d\u8db33M\uff0c\u5efa\u8bae\u5f00\u901a10\u5143\u53e0\u52a0\u4f18\u60e0\u5305\n\u8d85\u6d41\u91cf\u8d3910\u5143\uff0c\u4f18\u5316\u540e\u53ef\u770115\u5143\u3002");
          localContactInfo4.setContent("\u60a8\u76ee\u524d\u7684\u6d41\u91cf\u5269\u4f59\u5df2\u4e0d\u8db33M\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u5f00\u901a\u5f00\u901a10\u5143\u53e0\u52a0\u4f18\u60e0\u5305\uff0c\u5305\u542b25M\u6d41\u91cf\uff0c\u5f00\u901a\u540e\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u672c\u6708\u6700\u9ad8\u53ef\u8282\u770115\u5143\u6d41\u91cf\u8d39\u3002");
          localArrayList.add(localContactInfo4);
        }
        return localArrayList;
      }
    }
    return null;
  }

  /**
   * Answers type 6, the score. The cache, looked up under type 6, is skipped only for ages from 1
   * to 60000 ms; age 0 still consults it.
   */
  @Override
  public void queryIntegral(long paramLong1, long paramLong2)
  {
    int i = 0;
    Calendar localCalendar = Calendar.getInstance();
    int j = localCalendar.get(1);
    int k = localCalendar.get(2);
    int m = localCalendar.get(5);
    if ((paramLong1 <= 60000L) && (paramLong1 != 0L) ? true : !isResultCached(6, j, k, m))
    {
      NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 6, this.imsi);
      // A limit of 0 accepts a stored reply of any age.
      if ((localNoticeInfo != null) && ((System.currentTimeMillis() - localNoticeInfo.getReceiveTime().getTime() < paramLong1) || (paramLong1 == 0L)))
      {
        JSONObject localJSONObject = this.parser.parsePoints(localNoticeInfo.getContent());
        if (localJSONObject != null)
        {
          handleScore(localJSONObject, localNoticeInfo.getReceiveTime());
          i = 1;
        }
      }
      if (i == 0)
      {
        if ((this.pendingQueryMap.size() == 1) && (this.pendingQueryMap.get(5) != null))
        {
          this.pendingQueryMap.put(6, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
          return;
        }
        if (this.pendingQueryMap.get(6) == null)
        {
          this.pendingQueryMap.put(6, new BusinessIds(this, Long.valueOf(paramLong1), Long.valueOf(paramLong2)));
        }
        sendSms("10086", (String)this.smsCommands.get(6), 6, null, paramLong2);
      }
    }
  }

  @Override
  public boolean isMobileNumber(String paramString)
  {
    // Accepts 11 digits beginning 13, 15 followed by any digit but 4, or 18 followed by 0 or 5 to
    // 9; a number beginning 154 fails.
    return (paramString != null) && (paramString.length() == 11) && (DownloadUtils.containsMatch(paramString, "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"));
  }

  @Override
  public void startOptimize()
  {
    // A run starts only when no steps are left from an earlier one.
    if (this.optimizeSteps.size() == 0)
    {
      for (int k : this.optimizeStepCodes)
      {
        this.optimizeSteps.put(k, k);
      }
      this.optimizing = true;
      optimizeStep(-1);
    }
    // The watch task is restarted on every call, and purge drops the cancelled one from the shared
    // timer.
    if (this.pollingTask != null)
    {
      this.pollingTask.cancel();
      this.timer.purge();
    }
    this.pollingTask = new CheckTimeoutTask7(this);
    this.timer.schedule(this.pollingTask, 600000L);
  }

  @Override
  public boolean isOptimizing()
  {
    return this.optimizing;
  }

  /**
   * Names from this month's stored service list, trimmed and with stars removed; empty names are
   * skipped. A JSONException ends the loop but keeps the names already added.
   */
  @Override
  public List getOpenedBizNames()
  {
    List localArrayList = new ArrayList();
    Calendar localCalendar = Calendar.getInstance();
    NoticeInfo localNoticeInfo = this.dataStore.getMonthNotice(localCalendar.get(1), localCalendar.get(2), 5, this.imsi);
    if (localNoticeInfo != null)
    {
      JSONObject localJSONObject = this.parser.parseValueAddedServices(localNoticeInfo.getContent());
      if (localJSONObject != null)
      {
        JSONArray localJSONArray = localJSONObject.optJSONArray("bizs");
        if ((localJSONArray != null) && (localJSONArray.length() > 0))
        {
          int k = 0;
          try
          {
            for (; k < localJSONArray.length(); k++)
            {
              JSONObject localJSONObject2 = localJSONArray.getJSONObject(k);
              if (localJSONObject2 != null)
              {
                String str = localJSONObject2.optString("name");
                if (!DownloadUtils.isEmpty(str))
                {
                  localArrayList.add(str.trim().replace("*", ""));
                }
              }
            }
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
          }
        }
      }
    }
    return localArrayList;
  }
}

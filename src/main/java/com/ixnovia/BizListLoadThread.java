/*
 * Runs off the UI thread to fetch the list of offerings that can be opened, turn each JSON entry
 * into a display row map, and hand the rows to the UI thread. The province code comes from the
 * fragment's stats, or else from the saved preference keyed by subscriber id. Only when no cached
 * reply exists does it post ShowBizWaitingTask, query through uiHandler, then post
 * HideBizWaitingTask. The reply is stored back into fragment.bizsJson only after a complete parse.
 * NotifyBizAdapterTask is posted once the reply has been handled, even if parsing stopped
 * part-way.
 */
package com.ixnovia;

import android.content.SharedPreferences;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *业务办理列表加载抓取线程
 */
class BizListLoadThread extends Thread {
	/**
	 * The fragment whose handler, views, cached reply and list this thread reads and writes.
	 */
	final TariffOptimizeFragment fragment;
	// The parsed rows, which NotifyBizAdapterTask adds to optimizeItems on the UI thread.
	final List rows = new ArrayList();
	
	BizListLoadThread(TariffOptimizeFragment fragment){
		this.fragment = fragment;
	}

	public void run() {
		//取得首选项保存的省份编码
		String pcode = fragment.smsStats.getProvinceCode();
		// When nothing is saved under this subscriber's key, the literal default string is passed
		// on as the province code.
		if(pcode==null){
			SharedPreferences prefs = fragment.rootView.getContext().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);
			pcode = prefs.getString("setting_province_code_"+fragment.subscriberId,"nomath");
		}
		//查询有哪些项目可以办理
		String data = fragment.bizsJson;
		// bizsJson holds the raw JSON of an earlier load; when it is set, the query and the
		// waiting row are skipped.
		if(data==null){
			// Both tasks run on the UI thread in posting order, so the list stays hidden for the
			// whole blocking query.
			fragment.handler.post(new ShowBizWaitingTask(this));
			data = fragment.uiHandler.queryBizList(pcode, -1, 0, 5);
			fragment.handler.post(new HideBizWaitingTask(this));
		}
		List<ContactInfo> dataList = new ArrayList<ContactInfo>();
		// A null or empty reply adds no rows and posts no adapter notification.
		if(data!=null && data.length()>0)	{
			int index	= 0;
			JSONObject jb1;
			try {
				jb1 = new JSONObject(data);
				if(jb1!=null){
	                JSONArray JsonBizs = jb1.optJSONArray("bizs");
	                // When "bizs" is missing or is not an array, no rows are added, but the reply
	                // is still cached below.
	                if(JsonBizs!=null && JsonBizs.length()>0){
		                for(int i=0;i<JsonBizs.length();i++){
		                	Map<String,Object> item =	new HashMap<String,Object>();
		                	// getJSONObject throws if an element is not an object, which ends the
		                	// loop; rows added before that are still delivered.
		                	JSONObject tmpJo = JsonBizs.getJSONObject(i);
		                    String url = tmpJo.optString("instruction");
		                	String desc = tmpJo.optString("accessNumber");
		                	String title =  tmpJo.optString("name");
		                	int bizId =  tmpJo.optInt("id");
		                	String packageType = tmpJo.optString("packageType");
		                	String keywords =  tmpJo.optString("matchWord");
		                	// ContactInfo fields are reused for other data: id goes into level,
		                	// matchWord into region, summary into imagePath, info into address,
		                	// proType into status, confirmKeyword into email, confirmNumber into
		                	// website, exitWarning into remark.
		                	ContactInfo contact = new ContactInfo();
		                	contact.setTitle( title );
		                	contact.setLevel(bizId);
		                	contact.setUrl(url);
		                	contact.setDescription( desc );
		                	contact.setRegion(keywords);
		                	contact.setImagePath(tmpJo.optString("summary"));
		                	contact.setAddress(tmpJo.optString("info"));
		                	contact.setStatus(tmpJo.optInt("proType"));
		                	contact.setEmail(tmpJo.optString("confirmKeyword"));
		                	contact.setWebsite(tmpJo.optString("confirmNumber"));
		                	contact.setRemark(tmpJo.optString("exitWarning"));
		                	dataList.add(contact);
		                	// The increment comes before the put, so the first row gets index 1,
		                	// the second 2, and so on.
		                	++index;
		                	item.put("index",index);
		                	item.put("bizId", bizId);
		                	item.put("packageType", packageType);
		                	item.put("title", title+"");
		                	item.put("tip",  title+"");
		                	item.put("tipInfo",  tmpJo.optString("summary"));
		                	int openType = tmpJo.optInt("openType");
		                	item.put("btn", "立即开通");
		                	// A missing openType reads as 0 through optInt, so it falls to the
		                	// unknown label, as any value other than 1 or 2 does.
		                	if(openType==1){
		                		item.put("openType", "开通即时生效");
		                	}else if(openType==2){
		                		item.put("openType", "开通下月生效");
		                	}else{
		                		item.put("openType", "未知");
		                	}
		                	// A missing useCount reads as 0, giving "0人选择开通"; a missing cancelType
		                	// reads as false.
		                	item.put("count", tmpJo.optInt("useCount")+"人选择开通");
		                	item.put("cancelType", tmpJo.optBoolean("cancelType"));
		                	rows.add(item);
		                }
	                }
	                // Set only after the whole array has been walked, so a later run skips the
	                // query only for a reply that fully parsed.
	                fragment.bizsJson = data;
				}
			} catch (JSONException e) {
				// Parse errors are only printed; no error view is shown.
				e.printStackTrace(); 
			}
			// Posted after the catch, so rows parsed before a failure still reach the list.
			fragment.handler.post(new NotifyBizAdapterTask(this));
		}
	}
}

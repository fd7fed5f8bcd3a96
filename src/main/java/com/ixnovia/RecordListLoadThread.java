/*
 * Loads the record list for the given query on a worker thread. It posts a
 * PopulateRecordListRunnable with the response's rows array, or a ShowEmptyRecordRunnable when
 * there is no response or it fails to parse. Each outcome posts exactly one runnable, and that
 * runnable's path later clears the fragment's loading flag.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RecordListLoadThread extends Thread
{
	final MobileRecordFragment fragment;
	
	final String query;
	
	RecordListLoadThread(MobileRecordFragment fragment,String query)
	{
		this.fragment=fragment;
		this.query=query;
	}
	
	@Override
	public void run()
	{
		// recordsJson caches the raw response; the query and the waiting view run only when it is
		// null.
		if(fragment.recordsJson==null)
		{
			
			fragment.handler.post(new ShowWaitingRunnable3(this));
			
			fragment.recordsJson=fragment.handler6.queryRecords(query);
		}
		
		if(fragment.recordsJson!=null)
		{
			try
			{
				JSONObject rootNodes=new JSONObject(fragment.recordsJson);
				
				// A missing rows key gives null, which the populate step treats like an empty
				// array.
				JSONArray rows=rootNodes.optJSONArray("rows");
				
				fragment.handler.post(new PopulateRecordListRunnable(this,rows));
				
			}catch(JSONException e)
			{
				// Unparsable text stays cached in recordsJson. Later runs then skip the query and
				// show the empty item again until recordsJson is cleared.
				Log.d(fragment.TAG, "解析json数据出错",e);
				
				fragment.handler.post(new ShowEmptyRecordRunnable(this));
			}
		}else
		{
			fragment.handler.post(new ShowEmptyRecordRunnable(this));
		}
	}
}

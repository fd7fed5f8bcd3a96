/*
 * Fetches one order's detail JSON on a worker thread and caches the raw response in the fragment's
 * orderDetailJson. It then posts a FillOrderDetailRunnable carrying the response's mobileOrder
 * object to the fragment's handler.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class OrderDetailLoadThread extends Thread
{
	final MobileRecordViewFragment fragment;
	
	OrderDetailLoadThread(MobileRecordViewFragment fragment)
	{
		this.fragment=fragment;
	}
	
	@Override
	public void run()
	{
		// The query and the waiting view run only when no response is cached in orderDetailJson.
		if(fragment.orderDetailJson==null)
		{
			fragment.handler.post(new ShowDetailWaitingRunnable(this));
			
			fragment.orderDetailJson=fragment.handler7.loadOrderDetail(fragment.position);
		}
		
		// This is still null when the query returned nothing. In that case no runnable is posted,
		// and the waiting view posted above stays on screen.
		if(fragment.orderDetailJson!=null)
		{
			try 
			{
				JSONObject rootNodes=new JSONObject(fragment.orderDetailJson);
				
				JSONObject order=rootNodes.optJSONObject("mobileOrder");
				
				// A response without a mobileOrder object is ignored without notice, and
				// unparsable JSON is only logged.
				if(order!=null)
				{
					fragment.handler.post(new FillOrderDetailRunnable(this,order));
				}
				
			} catch (JSONException e)
			{
				Log.d(fragment.TAG, "解析json数据出错",e);
			}
		}
	}
}

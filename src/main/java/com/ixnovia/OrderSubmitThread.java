/*
 * On a worker thread, sends the order form held on the fragment through handler5's postOrder and
 * keeps the raw reply in orderId. It parses the reply into confirmed and channel, then posts an
 * OrderSubmitResultRunnable to report the outcome.
 */
package com.ixnovia;

import android.app.ProgressDialog;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class OrderSubmitThread extends Thread
{
	final MobileOrderFragment fragment;
	final String url;
	final ProgressDialog progressDialog;
	
	
	OrderSubmitThread(MobileOrderFragment fragment,String url,ProgressDialog progressDialog)
	{
		this.fragment=fragment;
		this.url=url;
		this.progressDialog=progressDialog;
	}
	
	@Override
	public void run()
	{
		fragment.orderId=fragment.handler5.postOrder(url, fragment.level, fragment.nickname, fragment.stock, fragment.region, fragment.count, fragment.maxCount,
				fragment.city, fragment.mobileName, fragment.deliveryFee, fragment.price, fragment.name, fragment.phoneNum, fragment.address);
		
		// Only a reply that starts with { and ends with } is parsed. Otherwise confirmed and
		// channel keep whatever values they held before.
		if(fragment.orderId!=null && fragment.orderId.startsWith("{") && fragment.orderId.endsWith("}"))
		{
			try
			{
				JSONObject rootNodes=new JSONObject(fragment.orderId);
				
				if(rootNodes!=null)
				{
					fragment.confirmed=rootNodes.optBoolean("success");
					fragment.channel=rootNodes.optString("msg");
				}
				
			}catch(JSONException e)
			{
				Log.d("ucapp", "解析json数据出错",e);
			}
		}
		
		// This is posted whether or not parsing succeeded, so the result runnable closes the
		// progress dialog in both cases.
		fragment.handler.post(new OrderSubmitResultRunnable(this));
	}
}

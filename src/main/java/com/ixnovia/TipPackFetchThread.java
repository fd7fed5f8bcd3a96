/*
 * A worker thread loads the recommended packages for the tip pack page and posts a UI task at each
 * stage. When no reply is cached, it posts a waiting task, makes the request and then posts a
 * clear task. The reply is kept in packagesJson for later runs. A reply that parses posts
 * TipPackJsonShowTask with its callPackages array, and every other outcome posts
 * TipPackFailureTask.
 */
package com.ixnovia;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载推荐套餐的线程
 * @ClassName: TipPackFetchThread 
 * @Description: 加载推荐套餐的线程
 *
 */
class TipPackFetchThread extends Thread
{
	final SmsTipPackFragment tipPackFragment;
	TipPackFetchThread(SmsTipPackFragment arg0)
	{
		tipPackFragment = arg0;
	}
	@Override
	public void run()
	{
		if (tipPackFragment.packagesJson == null)
		{
			
			tipPackFragment.handler.post(new TipPackFetchWaitingTask(this));			
			
			double balance = tipPackFragment.smsStats.getFee(3);
			List packages = tipPackFragment.smsStats.getBizNamesInUse();
			// The request runs on this worker thread, so the waiting and clear tasks posted before
			// and after it mark its span in the UI.
			tipPackFragment.packagesJson = tipPackFragment.uiHandler.queryRecommendPackages(tipPackFragment.smsStats.getPhoneNumber(), 
				tipPackFragment.smsStats.getCityCode(), 3, balance, packages, null);				
			
			tipPackFragment.handler.post(new TipPackFetchClearTask(this));			
			
		}

		// A cached reply skips the request and the waiting and clear tasks, and goes straight to
		// parsing.
		if (tipPackFragment.packagesJson != null && tipPackFragment.packagesJson.startsWith("{") && tipPackFragment.packagesJson.endsWith("}"))
		{
			try
			{
				JSONObject json = new JSONObject(tipPackFragment.packagesJson);
				JSONArray packArray = json.optJSONArray("callPackages");
				
				// A missing callPackages key gives a null array, which the show task turns into
				// the no-data message.
				tipPackFragment.handler.post(new TipPackJsonShowTask(this, packArray));
										
			}
			catch (JSONException e)
			{
				// A parse error drops the cached text and shows the failure message.
				Log.d(tipPackFragment.tag, "解析短信套餐json数据出错", e);
				tipPackFragment.packagesJson = null;
				tipPackFragment.handler.post(new TipPackFailureTask(this));
			}
		}
		else
		{
			tipPackFragment.handler.post(new TipPackFailureTask(this));	
		}						
	}
}

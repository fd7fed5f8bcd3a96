/*
 * A worker thread fetches the tariff brand list when no reply is cached, parses it and posts one
 * UI task with the result. A waiting task is posted only before a network request. The reply text
 * is kept in brandsJson, so later runs parse the cached text without asking again. Every failure
 * path posts TariffBrandsFailureTask.
 */
package com.ixnovia;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资费品牌细节加载线程
 * @ClassName: TariffBrandsLoadThread 
 * @Description: 资费品牌细节加载线程
 *
 */
class TariffBrandsLoadThread extends Thread
{
	final TariffBrandsFragment fragment;
	TariffBrandsLoadThread(TariffBrandsFragment f)
	{
		fragment = f;
	}
	@Override
	public void run()
	{
		if (fragment.brandsJson == null)
		{
			// With no network the request is skipped, brandsJson stays null, and the else branch
			// posts the failure message.
			if (fragment.isNetworkAvailable())
			{
				fragment.handler.post(new TariffBrandsWaitingTask(this));
				fragment.brandsJson = fragment.uiHandler.getTariffBrands(fragment.smsStats.getPhoneNumber(), fragment.smsStats.getCityCode());
			}
		}

		// Only text that starts with { and ends with } is parsed; any other text counts as a
		// failure.
		if (fragment.brandsJson != null && fragment.brandsJson.startsWith("{") && fragment.brandsJson.endsWith("}"))
		{
			try
			{
				JSONObject json = new JSONObject(fragment.brandsJson);
				JSONArray packArray = json.optJSONArray("rows");
				List<Map<String, Object>> packList = new ArrayList<Map<String, Object>>();
				if (packArray != null && packArray.length() > 0)
				{
					for (int i = 0; i < packArray.length(); i++)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject pack = packArray.getJSONObject(i);						
						// Each row's keys are copied unchanged into a map, so a brands key stays
						// brands, which is the key TariffBrandClickListener reads.
						Iterator<String> it = pack.keys();
						while (it.hasNext())
						{
							String k = it.next();
							map.put(k, pack.get(k));
						}
						packList.add(map);
					}
				}
				fragment.handler.post(new TariffBrandsListShowTask(this, packList));
			}
			catch (JSONException e)
			{
				// A parse error posts the failure message, which replaces a waiting item that was
				// already shown.
				Log.d(fragment.className, "解析短信套餐json数据出错", e);
				fragment.handler.post(new TariffBrandsFailureTask(this));
			}
		}
		else
		{
			fragment.handler.post(new TariffBrandsFailureTask(this));
		}			
	}	
}

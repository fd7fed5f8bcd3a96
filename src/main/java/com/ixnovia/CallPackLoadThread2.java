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
 * 获取推荐短信套餐数量
 * @ClassName: CallPackLoadThread2 
 * @Description: 获取推荐短信套餐数量
 *
 */
class CallPackLoadThread2 extends Thread
{
	final SmsFragment smsFragment;
	final String title;
	CallPackLoadThread2(SmsFragment arg0, String s)
	{
		smsFragment = arg0;
		title = s;
	}
	@Override
	public void run()
	{
		// getBalance below takes the same type value as a literal.
		int packType = 3;
		// packagesJson holds the cached response text; a non-null value skips the request.
		if (smsFragment.packagesJson == null)
		{
			double balance = smsFragment.smsStats.getFee(3);
			List packages = smsFragment.smsStats.getBizNamesInUse();
			smsFragment.packagesJson = smsFragment.uiHandler.queryRecommendPackages(smsFragment.smsStats.getPhoneNumber(), smsFragment.smsStats.getCityCode(), packType, balance, packages, null);
		}

		// Only text wrapped in braces is parsed; anything else posts no update.
		if (smsFragment.packagesJson != null && smsFragment.packagesJson.startsWith("{") && smsFragment.packagesJson.endsWith("}"))
		{
			try
			{
				JSONObject json = new JSONObject(smsFragment.packagesJson);
				JSONArray packArray = json.optJSONArray("callPackages");
				List<Map<String, Object>> packList = new ArrayList<Map<String, Object>>();
				if (packArray != null && packArray.length() > 0)
				{
					for (int i = 0; i < packArray.length(); i++)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject pack = packArray.getJSONObject(i);
						// Each row keeps the raw object under jsonObj and every field under a pk_
						// prefix, e.g. name becomes pk_name.
						map.put("jsonObj", pack);
						Iterator<String> it = pack.keys();
						while (it.hasNext())
						{
							String k = it.next();
							map.put("pk_" + k, pack.get(k));
						}
						packList.add(map);
					}
				}
				// An empty list is still posted.
				smsFragment.handler.post(new CallPackCountUpdater2(this, packList));
			}
			catch (JSONException e)
			{
				// On a parse error nothing is posted, so the label keeps its previous text; the bad text
				// is dropped so the next load asks again.
				Log.d(smsFragment.tag, "解析短信套餐json数据出错", e);
				smsFragment.packagesJson = null;
			}
		}

	}

}

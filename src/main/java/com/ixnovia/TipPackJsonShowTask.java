/*
 * Renders the callPackages array from TipPackFetchThread into the tip pack list with one item view
 * per entry. When the array is null or empty, it shows a no-data message instead.
 */
package com.ixnovia;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

class TipPackJsonShowTask implements Runnable
{
	final TipPackFetchThread	fetchThread;
	final JSONArray             array;
	TipPackJsonShowTask(TipPackFetchThread arg0, JSONArray jsonArray)
	{
		fetchThread = arg0;
		array = jsonArray;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) fetchThread.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();						
		if (array != null && array.length() > 0)
		{
			for (int i = 0; i < array.length(); i++)
			{
				// optJSONObject returns null for an entry that is not an object, and that null is
				// passed on to createPackItemView.
				JSONObject itemObj = array.optJSONObject(i);
				linearLayout.addView(fetchThread.tipPackFragment.createPackItemView(itemObj));
			}
		}
		else
		{
			linearLayout.addView(fetchThread.tipPackFragment.createTariffItemView("暂无推荐短信套餐"));
		}			
	}			
}

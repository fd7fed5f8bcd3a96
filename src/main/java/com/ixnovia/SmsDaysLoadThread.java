/*
 * A worker thread builds the 24 hourly SMS rows for the fragment's year, month and day, then posts
 * DaysListShowTask to show them. Each row is a map with an hour label and either a count or a
 * dash. The fragment's requested and loaded flags are set before the show task is posted.
 */
package com.ixnovia;

import android.util.SparseArray;

import com.ixrara.ixnovia.model.RankedItem;

import java.util.HashMap;
import java.util.Map;

/**
 * 按小时加载短信统计数据，生成List
 * @ClassName: SmsDaysLoadThread 
 * @Description: 按小时加载短信统计数据，生成List
 *
 */
class SmsDaysLoadThread extends Thread
{
	final SmsDaysViewFragment daysFragment;
	SmsDaysLoadThread(SmsDaysViewFragment arg0)
	{
		daysFragment = arg0;
	}
	@Override
	public void run()
	{
		SparseArray<RankedItem> hourArray = daysFragment.dataManager.getHourCounts(4, daysFragment.year, daysFragment.month, daysFragment.day);
		// When getHourCounts returns null or an empty array, hourList keeps its old rows, but the
		// flags are still set and the list is still shown.
		if (hourArray != null && hourArray.size() > 0)
		{
			daysFragment.hourList.clear();
			// Every hour from 0 to 23 gets a row, and hours with no entry in the sparse array get
			// a dash as their value.
			for (int i = 0; i < 24; i++)
			{
				Map<String, String> map = new HashMap<String, String>();
				RankedItem item = hourArray.get(i);
				if (item != null)
				{
					if (i < 12)
					{
						map.put("hour", "上午 " + item.getLength() + ":00");
					}
					else
					{
						// With an entry, the hour number comes from the item's getLength, shifted
						// the same way as in the else branch, and the value comes from getSortKey,
						// so 7 gives 7条.
						map.put("hour", "下午 " + (i > 12 ? item.getLength() - 12 : item.getLength()) + ":00");
					}
					map.put("value", item.getSortKey() + "条");
				}
				else
				{
					// Hours 0 to 11 get the 上午 prefix; 12 is 下午 12:00 and later hours are shown
					// minus 12, e.g. 15 becomes 下午 3:00.
					if (i < 12)
					{
						map.put("hour", "上午 " + i + ":00");
					}
					else
					{
						map.put("hour", "下午 " + (i > 12 ? i - 12 : i) + ":00");
					}
					map.put("value", " - ");
				}
				daysFragment.hourList.add(map);
			}
		}

		// The flags change only after hourList is complete and before the show task runs.
		daysFragment.loadRequested = false;
		daysFragment.dataLoaded = true;
		daysFragment.handler.post(new DaysListShowTask(this));			
	}
}

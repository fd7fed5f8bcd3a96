/*
 * Rebuilds the record list on the handler's thread from the parsed rows. It adds one item per row
 * through buildRecordItem and then starts an image load thread. With no rows it adds a single
 * placeholder item instead.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

class PopulateRecordListRunnable implements Runnable
{
	final RecordListLoadThread thread;
	final JSONArray rows;
	
	PopulateRecordListRunnable(RecordListLoadThread thread,JSONArray rows)
	{
		this.thread=thread;
		this.rows=rows;
	}
	
	@Override
	public void run()
	{
		LinearLayout container=(LinearLayout)thread.fragment.rootView.findViewById(R.id.linearLayout_mobile_record_list);
		container.removeAllViews();
		
		if(rows!=null && rows.length()>0)
		{
			for (int i=0;i<rows.length();i++)
			{
				JSONObject node=rows.optJSONObject(i);
				
				View view=thread.fragment.buildRecordItem(node);
				container.addView(view);
			}
			
			// The image thread starts only after every item is added. That thread, not this
			// runnable, clears loading once all its images have been posted.
			new RecordImageLoadThread(this).start();
			
		}else
		{
			View itemView=thread.fragment.buildTariffItem("暂无记录显示");
            
            container.addView(itemView);
            
            // In the empty case nothing else will load, so loading is cleared here and refresh
            // clicks are accepted again.
            thread.fragment.loading=false;
		}
	}
}

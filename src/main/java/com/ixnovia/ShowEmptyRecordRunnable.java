/*
 * Replaces the record list with a single placeholder item and clears the fragment's loading flag.
 * It is posted when the record query returned nothing or its JSON failed to parse.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowEmptyRecordRunnable implements Runnable
{
	final RecordListLoadThread thread;
	
	ShowEmptyRecordRunnable(RecordListLoadThread thread)
	{
		this.thread=thread;
	}

	@Override
	public void run()
	{
		LinearLayout container=(LinearLayout)thread.fragment.rootView.findViewById(R.id.linearLayout_mobile_record_list);
		container.removeAllViews();
		
		View itemView=thread.fragment.buildTariffItem("暂无记录显示");
        
		container.addView(itemView);
        
        thread.fragment.loading=false;
	}
}

package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class RecordRefreshClickListener implements OnClickListener
{
	final MobileRecordFragment fragment;
	
	RecordRefreshClickListener(MobileRecordFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public void onClick(View v)
	{
		// Ignored while loading; clearing recordsJson forces a new query instead of reusing the
		// cached response.
		if(!fragment.loading)
		{
			fragment.recordsJson=null;
			fragment.loadRecords();
		}
	}
}

/*
 * Clears the cached order detail response before calling loadRecordView. The detail load then
 * queries again instead of reusing the stored JSON.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class RecordViewClearReloadClickListener implements OnClickListener
{
	final MobileRecordViewFragment fragment;
	
	RecordViewClearReloadClickListener(MobileRecordViewFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.orderDetailJson=null;
		fragment.loadRecordView();
	}
}

/*
 * On click, calls the record fragment's openPage with its own TAG and leaves the reload to the
 * fragment.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class RecordReloadClickListener implements OnClickListener
{
	final MobileRecordFragment fragment;
	
	RecordReloadClickListener(MobileRecordFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.openPage(fragment.TAG);
	}
}

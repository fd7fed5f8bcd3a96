/*
 * On click, calls the record view fragment's openPage with its own TAG. The cached detail response
 * is left in place.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class RecordViewReloadClickListener implements OnClickListener
{
	final MobileRecordViewFragment fragment;
	
	RecordViewReloadClickListener(MobileRecordViewFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.openPage(fragment.TAG);
	}
}

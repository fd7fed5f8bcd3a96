/*
 * On click, calls the order fragment's openPage with its own TAG and leaves reopening the page to
 * that fragment.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class ReloadClickListener2 implements OnClickListener
{
	final MobileOrderFragment fragment;
	
	ReloadClickListener2(MobileOrderFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public void onClick(View view)
	{
		fragment.openPage(fragment.TAG);
	}
}

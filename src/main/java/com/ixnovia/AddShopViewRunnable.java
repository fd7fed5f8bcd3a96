/*
 * Appends the fragment's recommendView to the given layout when run, so the attachment can be
 * posted to a handler's thread.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class AddShopViewRunnable implements Runnable
{
	final MobileShopFragment fragment;
	final LinearLayout layout;
	
	AddShopViewRunnable(MobileShopFragment fragment,LinearLayout layout)
	{
		this.fragment=fragment;
		this.layout=layout;
	}

	@Override
	public void run()
	{
		layout.addView(fragment.recommendView);
	}
}

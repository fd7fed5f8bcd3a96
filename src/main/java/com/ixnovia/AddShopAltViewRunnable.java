/*
 * Appends the fragment's brandView to the given layout when run, so the attachment can be posted
 * to a handler's thread.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class AddShopAltViewRunnable implements Runnable
{
	final MobileShopFragment fragment;
	final LinearLayout layout;
	
	AddShopAltViewRunnable(MobileShopFragment fragment,LinearLayout layout)
	{
		this.fragment=fragment;
		this.layout=layout;
	}

	@Override
	public void run()
	{
		layout.addView(fragment.brandView);
	}
}

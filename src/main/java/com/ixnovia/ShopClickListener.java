/*
 * On click, calls openPage with MobileShopFragment's static TAG.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class ShopClickListener implements OnClickListener
{
	final MobileShopFragment fragment;
	
	ShopClickListener(MobileShopFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.openPage(MobileShopFragment.TAG);
	}
	
}

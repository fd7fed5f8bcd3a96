/*
 * Shows the recommend view and hides the brand view. ShopTabCheckedListener posts this when the
 * first button is checked.
 */
package com.ixnovia;

import android.view.View;

class ShowFirstPanelRunnable implements Runnable
{
	final ShopTabCheckedListener listener;
	
	ShowFirstPanelRunnable(ShopTabCheckedListener listener)
	{
		this.listener=listener;
	}
	
	@Override
	public void run()
	{
		listener.fragment.recommendView.setVisibility(View.VISIBLE);
		listener.fragment.brandView.setVisibility(View.GONE);
	}
}

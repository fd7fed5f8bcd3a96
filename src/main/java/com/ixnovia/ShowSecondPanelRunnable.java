/*
 * Hides the recommend view and shows the brand view. ShopTabCheckedListener posts this when the
 * second button is checked.
 */
package com.ixnovia;

import android.view.View;

class ShowSecondPanelRunnable implements Runnable
{
	final ShopTabCheckedListener listener;
	
	ShowSecondPanelRunnable(ShopTabCheckedListener listener)
	{
		this.listener=listener;
	}

	@Override
	public void run()
	{
		listener.fragment.recommendView.setVisibility(View.GONE);
		listener.fragment.brandView.setVisibility(View.VISIBLE);
	}
	
}

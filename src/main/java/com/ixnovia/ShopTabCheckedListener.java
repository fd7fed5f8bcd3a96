/*
 * Switches the shop fragment between its recommend and brand panels as the radio selection
 * changes. The visibility change is posted to the fragment's handler rather than applied directly.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

class ShopTabCheckedListener implements OnCheckedChangeListener
{
	
	final MobileShopFragment fragment;
	final RadioButton firstButton;
	final RadioButton secondButton;
	
	ShopTabCheckedListener(MobileShopFragment fragment,RadioButton firstButton,RadioButton secondButton)
	{
		this.fragment=fragment;
		this.firstButton=firstButton;
		this.secondButton=secondButton;
	}

	@Override
	public void onCheckedChanged(RadioGroup group,int checkedId)
	{
		// Any checked ID matching neither button is ignored, so the current panel stays shown.
		if(checkedId==firstButton.getId())
		{
			fragment.handler.post(new ShowFirstPanelRunnable(this));
		}else if(checkedId==secondButton.getId())
		{
			fragment.handler.post(new ShowSecondPanelRunnable(this));
		}
	}
	
}

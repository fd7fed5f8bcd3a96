package com.ixnovia;

import android.view.View;

/**
 * 单击打开短信推荐套餐UI
 * @ClassName: TipPackOpenClickListener 
 * @Description: 单击打开短信推荐套餐UI
 */
class TipPackOpenClickListener implements View.OnClickListener
{
	final SmsFragment smsFragment;
	TipPackOpenClickListener(SmsFragment f)
	{
		this.smsFragment = f;
	}
	@Override
	public void onClick(View v)
	{
		// Created on first click and reused; the package reply is passed on every click, not only
		// at creation.
		if (smsFragment.tipPackFragment == null) 
		{
			smsFragment.tipPackFragment = new SmsTipPackFragment();	
		}
		smsFragment.tipPackFragment.setPackagesJson(smsFragment.packagesJson);
		smsFragment.switchFragment(smsFragment.tipPackFragment, false);	
	}	
}

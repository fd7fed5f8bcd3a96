/*
 * On click, opens the tariff cloud page by passing the simple name of the TariffCloudFragment
 * class to openPage as the page key.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击打开资费云图UI
 * @ClassName: TariffCloudOpenClickListener 
 * @Description: 单击打开资费云图UI
 *
 */
class TariffCloudOpenClickListener implements View.OnClickListener
{
	final TariffCloudFragment fragment;
	TariffCloudOpenClickListener(TariffCloudFragment f)
	{
		fragment = f;
	}
	@Override
	public void onClick(View v)
	{
		fragment.openPage(TariffCloudFragment.class.getSimpleName());			
	}	
}

/*
 * Opens the area traffic page on click, creating and filling its fragment only on the first click.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击打开区域流量图UI
 * @ClassName: AreaTrafficOpenClickListener 
 * @Description: 单击打开区域流量图UI
 */
class AreaTrafficOpenClickListener implements View.OnClickListener
{
	final TariffCloudFragment fragment;
	AreaTrafficOpenClickListener(TariffCloudFragment f)
	{
		fragment = f;
	}
	@Override
	public void onClick(View v)
	{
		if (fragment.areaTrafficFragment == null)
		{
			fragment.areaTrafficFragment = new AreaTrafficFragment();
			// setData runs only here, so a reused fragment is not given the current userCache
			// again.
			fragment.areaTrafficFragment.setData(fragment.userCache);
		}
		fragment.switchFragment(fragment.areaTrafficFragment, false);			
	}	
}

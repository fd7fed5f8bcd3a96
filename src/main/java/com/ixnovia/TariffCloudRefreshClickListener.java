/*
 * Handles the refresh click by first calling showNeedOptimize on the fragment and then asking the
 * fragment's data service to refresh.
 */
package com.ixnovia;

import android.view.View;

/**
 * 资费云图刷新单击事件
 * @ClassName: TariffCloudRefreshClickListener 
 * @Description: 资费云图刷新单击事件
 */
class TariffCloudRefreshClickListener implements View.OnClickListener
{
	final TariffCloudFragment fragment;
	TariffCloudRefreshClickListener(TariffCloudFragment f)
	{
		fragment = f;
	}
	@Override
	public void onClick(View v)
	{
		fragment.showNeedOptimize();
		fragment.getDataService().refresh();			
	}	
}

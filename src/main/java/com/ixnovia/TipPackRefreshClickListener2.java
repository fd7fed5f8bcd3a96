/*
 * On click, reopens the tip pack page by passing the SmsTipPackFragment's own tag to openPage.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击按标签打开页面
 * @ClassName: TipPackRefreshClickListener2 
 * @Description: 单击按标签打开页面
 */
class TipPackRefreshClickListener2 implements View.OnClickListener
{
	final SmsTipPackFragment tipPackFragment;
	TipPackRefreshClickListener2(SmsTipPackFragment f)
	{
		tipPackFragment = f;
	}
	@Override
	public void onClick(View v)
	{
		tipPackFragment.openPage(tipPackFragment.tag);
	}	
}

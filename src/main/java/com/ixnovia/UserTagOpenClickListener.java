/*
 * Opens the user tag page on click, creating its fragment once and storing it on the
 * TariffCloudFragment.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击打开用户标签的处理类
 * @ClassName: UserTagOpenClickListener 
 * @Description: 单击打开用户标签的处理类
 */
class UserTagOpenClickListener implements View.OnClickListener
{
	final TariffCloudFragment fragment;
	UserTagOpenClickListener(TariffCloudFragment f)
	{
		fragment = f;
	}
	@Override
	public void onClick(View v)
	{
		if (fragment.userTagFragment == null)
		{
			fragment.userTagFragment = new UserTagShowFragment();
			// userCache is passed only when the fragment is created, and later clicks reuse the
			// fragment without setting its data again.
			fragment.userTagFragment.setData(fragment.userCache);
		}
		fragment.switchFragment(fragment.userTagFragment, false);			
	}
}

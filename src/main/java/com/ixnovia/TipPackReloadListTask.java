/*
 * TipPackReloadThread posts this task with a non-empty list of cancelled businesses. It clears the
 * tip pack list, which removes the waiting item, and adds one createPackView item per ContactInfo.
 */
package com.ixnovia;

import android.widget.LinearLayout;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;

/**
 * 显示短信推荐套餐列表更新，重新加载
 * @ClassName: TipPackReloadListTask 
 * @Description: 显示短信推荐套餐列表更新，重新加载
 */
class TipPackReloadListTask implements Runnable
{
	final TipPackReloadThread reloadThread;
	final List<ContactInfo> packs;
	TipPackReloadListTask(TipPackReloadThread arg0, List<ContactInfo> itemList)
	{
		reloadThread = arg0;
		packs = itemList;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) reloadThread.clickListener.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();

		for (ContactInfo item : packs)
		{
			// The fragment is reached through the thread's click listener, and the returned view
			// must be a LinearLayout for the cast to succeed.
			LinearLayout innerLayout = (LinearLayout) reloadThread.clickListener.tipPackFragment.createPackView(item);							
			linearLayout.addView(innerLayout);
		}				
	}				
}

/*
 * TipPackLoadThread2 posts this task with a non-empty list from getCancelledBizs. It replaces the
 * waiting item in the tip pack list with one createPackView view per ContactInfo.
 */
package com.ixnovia;

import android.widget.LinearLayout;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;

/**
 * 显示推荐套餐列表更新UI
 * @ClassName: TipPackListShowTask 
 * @Description: 显示推荐套餐列表更新UI
 */
class TipPackListShowTask implements Runnable
{
	final TipPackLoadThread2 loadThread;
	final List<ContactInfo> packs;
	TipPackListShowTask(TipPackLoadThread2 arg0, List<ContactInfo> itemList)
	{
		loadThread = arg0;
		packs = itemList;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) loadThread.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();

		for (ContactInfo item : packs)
		{
			// The returned view must be a LinearLayout, or the cast throws ClassCastException.
			LinearLayout innerLayout = (LinearLayout) loadThread.tipPackFragment.createPackView(item);							
			linearLayout.addView(innerLayout);
		}	
	}
}

/*
 * A worker thread loads the tip pack list. It posts a waiting item and shows the cancelled
 * businesses from getCancelledBizs(3) if there are any; otherwise it hands over to loadTipPacks.
 */
package com.ixnovia;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;

/**
 * 获取推荐套餐
 * @ClassName: TipPackLoadThread2 
 * @Description: 获取推荐套餐
 *
 */
class TipPackLoadThread2 extends Thread
{
	final SmsTipPackFragment tipPackFragment;
	TipPackLoadThread2(SmsTipPackFragment arg0)
	{
		tipPackFragment = arg0;
	}
	@Override
	public void run()
	{
		tipPackFragment.handler.post(new TipPackWaitingTask(this));			
		List<ContactInfo> itemList = tipPackFragment.smsStats.getCancelledBizs(3);
		if (itemList != null && itemList.size() > 0)
		{				
			tipPackFragment.handler.post(new TipPackListShowTask(this, itemList));	
		}
		else
		{
			// loadTipPacks is called directly on this worker thread, not posted through the
			// handler.
			tipPackFragment.loadTipPacks();
		}
	}
}

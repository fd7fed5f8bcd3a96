/*
 * TipPackReloadClickListener starts this reload worker, which takes the same steps as
 * TipPackLoadThread2. It posts a waiting item and calls getCancelledBizs(3), then either posts
 * TipPackReloadListTask or calls loadTipPacks.
 */
package com.ixnovia;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;

/**
 * 重新加载推荐套餐列表
 * @ClassName: TipPackReloadThread 
 * @Description: 重新加载推荐套餐列表
 */
class TipPackReloadThread extends Thread
{
	final TipPackReloadClickListener clickListener;
	TipPackReloadThread(TipPackReloadClickListener arg0)
	{
		clickListener = arg0;
	}
	@Override
	public void run()
	{
		clickListener.tipPackFragment.handler.post(new TipPackReloadWaitingTask(this));
		List<ContactInfo> itemList = clickListener.tipPackFragment.smsStats.getCancelledBizs(3);
		if (itemList != null && itemList.size() > 0)
		{							
			clickListener.tipPackFragment.handler.post(new TipPackReloadListTask(this, itemList));	
		}
		else
		{
			// A null or empty list falls back to loadTipPacks, which runs on this worker thread.
			clickListener.tipPackFragment.loadTipPacks();
		}
	}
}

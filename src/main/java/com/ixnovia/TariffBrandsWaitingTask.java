/*
 * TariffBrandsLoadThread posts this task just before its network request. It swaps the brand list
 * contents for an inflated waiting item, which the later list task or failure task removes.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 加载资费品牌细节等待UI状态
 * @ClassName: TariffBrandsWaitingTask 
 * @Description: 加载资费品牌细节等待UI状态
 */
class TariffBrandsWaitingTask implements Runnable
{
	final TariffBrandsLoadThread loadThread;
	TariffBrandsWaitingTask(TariffBrandsLoadThread arg0)
	{
		loadThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_tariff_brands);
		linearLayout.removeAllViews();
		linearLayout.addView(View.inflate(loadThread.fragment.rootView.getContext(), R.layout.watting_item, null));		
	}
}

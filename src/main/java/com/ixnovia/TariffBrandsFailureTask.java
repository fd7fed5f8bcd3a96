/*
 * TariffBrandsLoadThread posts this task when the brands reply is missing, malformed or cannot be
 * parsed. It replaces the brand list contents with a single message item.
 */
package com.ixnovia;

import android.widget.LinearLayout;

/**
 * 加载品牌细节失败，UI提示
 * @ClassName: TariffBrandsFailureTask 
 * @Description: 加载品牌细节失败，UI提示
 */
class TariffBrandsFailureTask implements Runnable
{
	final TariffBrandsLoadThread loadThread;
	TariffBrandsFailureTask(TariffBrandsLoadThread arg0)
	{
		loadThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_tariff_brands);
		linearLayout.removeAllViews();
		linearLayout.addView(loadThread.fragment.createBrandItemView("无法获取资费套餐信息"));								
	}
}

/*
 * On click, opens the brand detail page by passing the simple name of the TariffBrandsFragment
 * class to openPage as the page key.
 */
package com.ixnovia;

import android.view.View;

/**
 * 资费套餐品牌细节页单击打开
 * @ClassName: TariffBrandsOpenClickListener 
 * @Description: 资费套餐品牌细节页单击打开
 */
class TariffBrandsOpenClickListener implements View.OnClickListener
{
	final TariffBrandsFragment fragment;
	TariffBrandsOpenClickListener(TariffBrandsFragment f)
	{
		fragment = f;
	}
	@Override
	public void onClick(View v)
	{
		fragment.openPage(TariffBrandsFragment.class.getSimpleName());				
	}
}

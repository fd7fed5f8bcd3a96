/*
 * Reloads the brand list on click.
 */
package com.ixnovia;

import android.view.View;

/**
 * 重新加载资费套餐品牌细节页
 * @ClassName: TariffBrandsReloadClickListener 
 * @Description: 重新加载资费套餐品牌细节页
 */
class TariffBrandsReloadClickListener implements View.OnClickListener
{
	final TariffBrandsFragment fragment;
	TariffBrandsReloadClickListener(TariffBrandsFragment f)
	{
		fragment = f;
	}
	@Override
	public void onClick(View v)
	{
		// brandsJson is cleared before loadBrands runs, so a null check on it, such as the one in
		// TariffBrandsLoadThread, leads to a new request.
		fragment.brandsJson = null;
		fragment.loadBrands();		
	}
}

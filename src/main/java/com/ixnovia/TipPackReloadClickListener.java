/*
 * Starts a fresh load of the tip pack list on click.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击重新加载套餐列表线程
 * @ClassName: TipPackReloadClickListener 
 * @Description: 单击重新加载套餐列表线程
 */
class TipPackReloadClickListener implements View.OnClickListener
{
	final SmsTipPackFragment tipPackFragment;
	TipPackReloadClickListener(SmsTipPackFragment arg0)
	{
		tipPackFragment = arg0;
	}
	@Override
	public void onClick(View v)
	{
		// packagesJson is cleared first so that a later fetch cannot reuse the old reply, which
		// TipPackFetchThread would otherwise do while the value is non-null.
		tipPackFragment.packagesJson = null;
		// 重新加载套餐
		TipPackReloadThread reloadThread = new TipPackReloadThread(this);
		reloadThread.start();					
	}
}

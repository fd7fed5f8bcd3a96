package com.ixnovia;

import android.view.View;

/**
 * 单击打开业务页面
 * @ClassName: BizViewOpenClickListener 
 * @Description: 单击打开业务页面
 */
class BizViewOpenClickListener implements View.OnClickListener
{
	final BizPackageUpdateRunnable owner;
	final String key;
	BizViewOpenClickListener(BizPackageUpdateRunnable arg0, String s)
	{
		owner = arg0;
		key = s;
	}
	@Override
	public void onClick(View v)
	{
		// One fragment is cached per key in the fragment's cache. Data and start index 5 are set only when
		// it is first created.
		BizViewFragment bizViewFragment = (BizViewFragment) owner.fragment.cache.get(key);
		if (bizViewFragment == null) 
		{
			bizViewFragment = new BizViewFragment();
			
			bizViewFragment.setData(key);
			bizViewFragment.setStartIndex(5);
			owner.fragment.cache.put(key, bizViewFragment);
		}
		owner.fragment.switchFragment(bizViewFragment, false);
	}	
}

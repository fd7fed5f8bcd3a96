/*
 * On click, opens the detail fragment for one record position, reusing an instance kept in the
 * fragment's viewCache.
 */
package com.ixnovia;

import android.view.View;
import android.view.View.OnClickListener;

class OpenRecordViewClickListener implements OnClickListener
{
	final MobileRecordFragment fragment;
	final int position;
	
	OpenRecordViewClickListener(MobileRecordFragment fragment,int position)
	{
		this.fragment=fragment;
		this.position=position;
	}
	
	@Override
	public void onClick(View v)
	{
		MobileRecordViewFragment viewFragment=(MobileRecordViewFragment)fragment.viewCache.get(position);
        // The first click for a position creates and caches a MobileRecordViewFragment. Later
        // clicks switch to that same instance, along with any detail response it already holds.
        if(viewFragment==null)
        {
        	viewFragment=new MobileRecordViewFragment();
        	viewFragment.setPosition(position);
        	
        	fragment.viewCache.put(position, viewFragment);
        }
        
        fragment.switchFragment(viewFragment, false);
	}
}

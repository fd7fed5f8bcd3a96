/*
 * Opens the hourly view for a tapped day that has data; a tap on a day with no item in
 * unusedCounts does nothing. The view fragment is built once per position from the item's start,
 * end and score, then cached in hourCounts so later taps reuse it.
 */
package com.ixnovia;

import android.view.View;
import android.widget.AdapterView;

import com.ixrara.ixnovia.model.RankedItem;

class SmsDaysItemClickListener implements AdapterView.OnItemClickListener {
	
	final SmsDaysFragment fragment;
	
	SmsDaysItemClickListener(SmsDaysFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		if(fragment.unusedCounts!=null) {
			// Position plus one gives the day number, so tapping the first row reads day 1.
			RankedItem item = (RankedItem) fragment.unusedCounts.get(position + 1);
			if(item!=null) {
				SmsDaysViewFragment viewFragment = (SmsDaysViewFragment) fragment.hourCounts.get(position);
				if(viewFragment==null) {
					viewFragment = new SmsDaysViewFragment();	
					viewFragment.setDate(item.getStartPos(),item.getEndPos(),item.getScore());
					fragment.hourCounts.put(position, viewFragment);
				}
				fragment.switchFragment(viewFragment, false);
			}
		}	
	}
}

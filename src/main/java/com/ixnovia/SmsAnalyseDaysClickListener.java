/*
 * Opens the per-day view. The SmsDaysFragment is created once and reused on later clicks, so the
 * same instance is shown each time.
 */
package com.ixnovia;

import android.view.View;

class SmsAnalyseDaysClickListener implements View.OnClickListener {
	
	final SmsAnalyseFragment fragment;
	
	SmsAnalyseDaysClickListener(SmsAnalyseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if(fragment.daysFragment == null) {
			fragment.daysFragment = new SmsDaysFragment();	
		}
		fragment.switchFragment(fragment.daysFragment, false);
	}	
}

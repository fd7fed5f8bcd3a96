/*
 * Opens a page by passing the fragment's own tag to openPage.
 */
package com.ixnovia;

import android.view.View;

class SmsAnalyseDetailClickListener implements View.OnClickListener {
	
	final SmsAnalyseFragment fragment;
	
	SmsAnalyseDetailClickListener(SmsAnalyseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.openPage(fragment.tag);
	}	
}

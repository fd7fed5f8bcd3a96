/*
 * On every click, asks the owning IntegralDetailFragment to open the page named by
 * IntegralDetailFragment.TAG.
 */
package com.ixnovia;

import android.view.View;

class IntegralDetailTypeClickListener implements View.OnClickListener{

	final IntegralDetailFragment fragment;
	
	IntegralDetailTypeClickListener(IntegralDetailFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.openPage(IntegralDetailFragment.TAG);
	}
}

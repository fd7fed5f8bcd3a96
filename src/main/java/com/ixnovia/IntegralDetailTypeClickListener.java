package com.ixnovia;

import android.view.View;

class IntegralDetailTypeClickListener implements View.OnClickListener{

	final IntegralDetailFragment step04;
	
	IntegralDetailTypeClickListener(IntegralDetailFragment step04){
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Always loads details for IntegralDetailFragment.TAG, whichever view was clicked.
		step04.openPage(IntegralDetailFragment.TAG);
	}
}

package com.ixnovia;

import android.view.View;

class IntegralDetailClickListener implements View.OnClickListener{

	final IntegralDetailFragment step04;
	
	IntegralDetailClickListener(IntegralDetailFragment step04){
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Re-runs the request for position, the item this page shows.
		this.step04.startRequest(this.step04.position);
	}

}

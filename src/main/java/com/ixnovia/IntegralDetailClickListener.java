package com.ixnovia;

import android.view.View;

class IntegralDetailClickListener implements View.OnClickListener{

	final IntegralDetailFragment fragment;
	
	IntegralDetailClickListener(IntegralDetailFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Re-runs the request for position, the item this page shows.
		this.fragment.startRequest(this.fragment.position);
	}

}

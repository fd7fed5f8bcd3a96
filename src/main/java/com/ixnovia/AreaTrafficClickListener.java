package com.ixnovia;

import android.view.View;

class AreaTrafficClickListener implements View.OnClickListener {
	final AreaTrafficFragment f;
	AreaTrafficClickListener(AreaTrafficFragment f) {
		this.f = f;
	}

	@Override
	public void onClick(View v) {
		f.reload();
	}

}

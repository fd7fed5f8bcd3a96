package com.ixnovia;

import android.widget.TextView;

/**
 * Replaces a value with presenter-formatted message text. Type 1 fills both bill views, type 5 the
 * biz view, and type 6 the integral view.
 */
class StatusTextUpdater implements Runnable {
	
	final HomeFragment step04;
	final int type;
	final String value;
	
	StatusTextUpdater(HomeFragment step04, int type, String value) {
		this.step04 = step04;
		this.type = type;
		this.value = value;
	}

	@Override
	public void run() {
		String text = null;
		// Any other type leaves every view unchanged.
		switch (this.type) {
		case 1:
			text = this.step04.presenter.formatQueryText(1, 0, this.value);
			((TextView) this.step04.rootView.findViewById(R.id.textView_home_bill)).setText(text);
			((TextView) this.step04.rootView.findViewById(R.id.textView_home_top_bill_use))
					.setText(text);
			break;
		case 5:
			text = this.step04.presenter.formatQueryText(5, 0, this.value);
			((TextView) this.step04.rootView.findViewById(R.id.textView_home_biz))
					.setText(text);
			break;
		case 6:
			text = this.step04.presenter.formatQueryText(6, 0, this.value);
			((TextView) this.step04.rootView.findViewById(R.id.textView_home_integral))
					.setText(text);
			break;
		}
	}

}

/*
 * Checks the radio button for the tab named in fragment.data: "szx", "dgdd" and "qqt" pick their
 * own tab, and any other string picks the four tab; when data is null nothing is checked.
 */
package com.ixnovia;

import android.widget.RadioButton;

class TariffTabChecker implements Runnable {
	final RadioButton dgddRadio;
	final TariffFragment fragment;
	final RadioButton fourRadio;
	final RadioButton qqtRadio;
	final RadioButton szxRadio;

	TariffTabChecker(TariffFragment fragment, RadioButton szxRadio, RadioButton dgddRadio, RadioButton qqtRadio, RadioButton fourRadio) {
		this.fragment = fragment;
		this.szxRadio = szxRadio;
		this.dgddRadio = dgddRadio;
		this.qqtRadio = qqtRadio;
		this.fourRadio = fourRadio;
	}

	@Override
	public void run() {
		if (fragment.data != null) {
			// data has to be a String here, or the cast throws a ClassCastException.
			String str = (String) fragment.data;
			if ("szx".equals(str)) {
				this.szxRadio.setChecked(true);
			} else if ("dgdd".equals(str)) {
				this.dgddRadio.setChecked(true);
			} else if ("qqt".equals(str)) {
				this.qqtRadio.setChecked(true);
			} else {
				this.fourRadio.setChecked(true);
			}
		}
	}
}

package com.ixrara.ixnovia.comm;

import android.widget.CompoundButton;

/**
 * Base for setting switches: shows the "on" or "off" text on the switch itself whenever its state
 * changes. Subclasses store the state and call super first.
 */
public class ToggleTextListener implements CompoundButton.OnCheckedChangeListener {

	final String onText;
	final String offText;

	public ToggleTextListener(String onText, String offText) {
		this.onText = onText;
		this.offText = offText;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.setText(isChecked ? onText : offText);
	}
}

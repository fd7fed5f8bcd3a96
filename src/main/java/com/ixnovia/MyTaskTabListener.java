/*
 * Maps three task tab radio buttons to the children of a ViewFlipper, showing child 0, 1 or 2 for
 * the first, second or third button.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

class MyTaskTabListener implements RadioGroup.OnCheckedChangeListener {

	final MyTaskFragment fragment;

	final RadioButton option1Button;

	final ViewFlipper flipper;

	final RadioButton option2Button;

	final RadioButton option3Button;


	/**
	 * The parameter order puts the flipper between the first and second buttons, so callers must
	 * pass arguments in that order.
	 */
	MyTaskTabListener(MyTaskFragment fragment,
			RadioButton option1Button, ViewFlipper flipper,
			RadioButton option2Button, RadioButton option3Button) {
		this.fragment = fragment;
		this.option1Button = option1Button;
		this.flipper = flipper;
		this.option2Button = option2Button;
		this.option3Button = option3Button;
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An id that matches none of the three buttons leaves the displayed child unchanged.
		if (checkedId == option1Button.getId()) {
			flipper.setDisplayedChild(0);
		} else if (checkedId == option2Button.getId()) {
			flipper.setDisplayedChild(1);
		} else if (checkedId == option3Button.getId()) {
			flipper.setDisplayedChild(2);
		}
	}
}

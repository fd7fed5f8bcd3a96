/*
 * Click handler that calls submitTag only if the fragment's userId is non-null and not equal to
 * its tagId; otherwise the click does nothing.
 */
package com.ixnovia;

import android.view.View;

class SelectUserTagSwitchListener implements View.OnClickListener {
	final SelectUserTagFragment fragment;

	SelectUserTagSwitchListener(SelectUserTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.userId != null && !fragment.userId.equals(fragment.tagId)) {
			fragment.submitTag();
		}
	}
}

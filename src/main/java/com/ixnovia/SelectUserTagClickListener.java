/*
 * On click, it asks the fragment to load its tags through loadTags; nothing else is done.
 */
package com.ixnovia;

import android.view.View;

class SelectUserTagClickListener implements View.OnClickListener {
	final SelectUserTagFragment fragment;

	SelectUserTagClickListener(SelectUserTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.loadTags();
	}
}

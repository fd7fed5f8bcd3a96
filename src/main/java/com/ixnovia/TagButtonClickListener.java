package com.ixnovia;

import android.view.View;

/**
 * Opens the tag selection screen with the current individuality tag (id, name, info, path); a
 * default tag's greyed button does nothing.
 */
class TagButtonClickListener implements View.OnClickListener {
	final UserTagShowFragment fragment;
	final Boolean isDefault;

	TagButtonClickListener(UserTagShowFragment fragment, Boolean isDefault) {
		this.fragment = fragment;
		this.isDefault = isDefault;
	}

	@Override
	public void onClick(View v) {
		if (isDefault != null && isDefault.booleanValue()) {
			return;
		}
		// Created once and reused; it reads the tag values when its view is built.
		if (fragment.selectTagFragment == null) {
			fragment.selectTagFragment = new SelectUserTagFragment();
			fragment.selectTagFragment.setData(fragment.tagValues);
		}
		fragment.switchFragment(fragment.selectTagFragment, false);
	}
}

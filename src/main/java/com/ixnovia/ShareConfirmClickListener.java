/*
 * Confirms the share selection by popping the back stack through the BaseFragment in the
 * container. It resets the select state and both search boxes, then hands the selected names and
 * mobiles to the previous fragment as arguments before switching back to it.
 */
package com.ixnovia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

class ShareConfirmClickListener implements View.OnClickListener {
	
	final ShareFriends2Fragment fragment;
	
	ShareConfirmClickListener(ShareFriends2Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		Fragment f = fragment.getFragmentManager().findFragmentById(R.id.fragment_container);
		// Without a BaseFragment in the container there is no back stack to pop, so the click does
		// nothing.
		if(f==null || !(f instanceof BaseFragment)) {
			return;
		}
		BaseFragment baseFragment = (BaseFragment)f;
		Fragment previous = baseFragment.popBackStack(); 
		if(previous!=null) {
			fragment.selectStat = 0;
			fragment.zjSearchEdit.setText("");
			fragment.allSearchEdit.setText("");
			Bundle args = new Bundle();
			// Both values are collection toString forms, bracketed comma-separated lists such as
			// "[a, b]", rather than single entries.
			args.putString("names", fragment.selectedMap.values().toString());
			args.putString("mobiles", fragment.selectedMap.keySet().toString());
			previous.setArguments(args);
			baseFragment.switchFragment(previous, true);
		}	
	}
}

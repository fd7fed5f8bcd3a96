/*
 * Runs after the zj load and hides the loading view. The zj adapter is attached only while its
 * radio is checked, because the all-contacts tab uses the same list.
 */
package com.ixnovia;

import android.view.View;
import android.widget.RadioButton;

class ShowFriendsListRunnable implements Runnable {
	
	final LoadShareFriendsThread loader;
	
	ShowFriendsListRunnable(LoadShareFriendsThread loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		loader.loadingLayout.setVisibility(View.GONE);
		loader.listView.setVisibility(View.VISIBLE);
		RadioButton friendRadio = (RadioButton)loader.fragment.rootView.findViewById(R.id.radioButton_friend_zj);
		if(friendRadio.isChecked()) {
			loader.listView.setAdapter(loader.fragment.zjAdapter);
		}
		
	}
}

/*
 * Runs after the all-contacts load and reveals the shared list. If the zj tab is checked, the full
 * zj adapter is attached only when there are no zj search results, so search results already on
 * screen stay. Otherwise the all-contacts adapter is attached.
 */
package com.ixnovia;

import android.view.View;
import android.widget.RadioButton;

class ShowAllFriendsRunnable implements Runnable {
	
	final LoadShareFriendsThread loader;

	ShowAllFriendsRunnable(LoadShareFriendsThread loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		RadioButton friendRadio = (RadioButton)loader.fragment.rootView.findViewById(R.id.radioButton_friend_zj);
		if(friendRadio.isChecked()) {
			loader.loadingLayout.setVisibility(View.GONE);
			loader.listView.setVisibility(View.VISIBLE);
			if(loader.fragment.searchZjFriends.size()==0) {
				loader.listView.setAdapter(loader.fragment.zjAdapter);
			}
		} else {
			loader.loadingLayout.setVisibility(View.GONE);
			loader.listView.setVisibility(View.VISIBLE);
			loader.listView.setAdapter(loader.fragment.allAdapter);
		}
	}
}

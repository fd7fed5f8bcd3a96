/*
 * Loads both contact lists in the background in a fixed order: up to 30 recent-call numbers into
 * zjFriends, then contacts into allFriends. After each load it sets the matching loaded flag and
 * posts a runnable that shows that list, so the first tab can appear before the second load
 * finishes. A list that is already filled is not loaded again.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.ListView;

class LoadShareFriendsThread extends Thread {
	
	final ShareFriends2Fragment fragment;
	final LinearLayout loadingLayout;
	final ListView listView;
	
	LoadShareFriendsThread(ShareFriends2Fragment fragment, LinearLayout loadingLayout, ListView listView) {
		this.fragment = fragment;
		this.loadingLayout = loadingLayout;
		this.listView = listView;
	}

	@Override
	public void run () {
		if(fragment.zjFriends.size()==0) {
			fragment.loadingView.loadRecentCallNumbers(fragment.zjFriends, 30);
		}
		fragment.zjLoaded=true;
		fragment.handler.post(new ShowFriendsListRunnable(this));
					
		if(fragment.allFriends.size() == 0 ) {
			fragment.allFriends = fragment.loadingView.loadContacts(fragment.allFriends, fragment.maxCount, fragment.retryCount, null);
		}
		fragment.allLoaded=true;
		fragment.handler.post(new ShowAllFriendsRunnable(this));
	}
}

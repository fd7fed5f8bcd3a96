/*
 * Searches one of the fragment's two contact lists by name off the UI thread. Each entry whose
 * "name" contains the keyword is appended to the matching result list, and then a runnable is
 * posted to show the result. The flag chooses between the all-contacts list and the zj list.
 */
package com.ixnovia;

import java.util.Map;

class FilterShareFriendsThread extends Thread {
	
	final ShareFriends2Fragment fragment;
	final boolean searchFriends;
	final String keyword;
	
	FilterShareFriendsThread(ShareFriends2Fragment fragment, boolean searchFriends, String keyword) {
		this.fragment = fragment;
		this.searchFriends = searchFriends;
		this.keyword = keyword;
	}

	@Override
	public void run() {
		if(searchFriends) {
			if(fragment.allFriends.size()>0) {
				for (Map<String,String> item : (java.util.List<Map<String,String>>) fragment.allFriends) {
					String lName = item.get("name");
					// Matching is a case-sensitive substring test. The result lists are not
					// cleared here, so entries already in them stay.
					if(lName!=null && lName.indexOf(keyword)!=-1) {
						fragment.searchAllFriends.add(item);
					}
				}
			}
			fragment.handler.post(new ShowFriendSearchResultRunnable(this));
		} else {
			if(fragment.zjFriends.size()>0) {
				for (Map<String,String> item : (java.util.List<Map<String,String>>) fragment.zjFriends) {
					String lName = item.get("name");
					if(lName!=null && lName.indexOf(keyword)!=-1) {
						fragment.searchZjFriends.add(item);
					}
				}
			}
			fragment.handler.post(new ShowGroupSearchResultRunnable(this));
		}
	}

}

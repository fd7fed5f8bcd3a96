/*
 * Shows the zj search result on the UI thread. The shared list switches to searchZjAdapter when
 * there are matches. Otherwise a short toast names the keyword that matched nothing, and the list
 * keeps its current adapter.
 */
package com.ixnovia;

import android.widget.ListView;
import android.widget.Toast;

class ShowGroupSearchResultRunnable implements Runnable {
	
	final FilterShareFriendsThread searchTask;

	ShowGroupSearchResultRunnable(FilterShareFriendsThread searchTask) {
		this.searchTask = searchTask;
	}

	@Override
	public void run() {
		ListView listView = (ListView)searchTask.fragment.rootView.findViewById(R.id.listView_share_friends_list);
		if(searchTask.fragment.searchZjFriends.size()>0) {
			listView.setAdapter(searchTask.fragment.searchZjAdapter);
		} else {
			Toast.makeText(searchTask.fragment.rootView.getContext(),"搜索不到名为“"+ searchTask.keyword +"”的联系人", Toast.LENGTH_SHORT).show();
		}
		
	}
}

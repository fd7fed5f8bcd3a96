/*
 * Handles clicks on the recent-contacts search button. A non-empty entry starts searchFriends
 * without the all-contacts flag and resets the select-all label with 0. An empty entry shows an
 * error dialog asking for a name.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

class ShareNameSearchClickListener implements View.OnClickListener {
	
	final ShareFriends2Fragment fragment;
	
	ShareNameSearchClickListener(ShareFriends2Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if(fragment.zjSearchEdit.getText().toString().length()>0) {
			fragment.searchFriends(fragment.zjSearchEdit.getText().toString(), false);
			fragment.updateSelectLabel(0);
		} else {
			new AlertDialog.Builder(fragment.rootView.getContext())
			    .setTitle("错误")
				.setMessage("请输入姓名查询!")
				.setPositiveButton("确定", null)
				.show();
		}	
	}
}

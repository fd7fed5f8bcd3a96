/*
 * Handles clicks on the all-contacts search button. A non-empty entry starts searchFriends with
 * the all-contacts flag, and an empty one shows an error dialog asking for a name. Only the length
 * is checked, so spaces alone still start a search.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

class ShareAltSearchClickListener implements View.OnClickListener {

	final ShareFriends2Fragment fragment;
	
	ShareAltSearchClickListener(ShareFriends2Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if(fragment.allSearchEdit.getText().toString().length()>0) {
			fragment.searchFriends(fragment.allSearchEdit.getText().toString(), true);
		} else {
			new AlertDialog.Builder(fragment.rootView.getContext())
		        .setTitle("错误")
			    .setMessage("请输入姓名查询!")
				.setPositiveButton("确定", null)
				.show();
		}	
	}
}

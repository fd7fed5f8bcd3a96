/*
 * Toggles select-all for whichever zj list is showing: the search results if there are any,
 * otherwise the full list. selectStat keeps one bit per list, 0x01 for the full list and 0x02 for
 * the search results, so each list remembers its own toggle. Each click flips that bit, selects or
 * clears every row, swaps the button label and refreshes the adapter.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class ShareSelectAllClickListener implements View.OnClickListener {
	
	final ShareFriends2Fragment fragment;
	final TextView selectButton;
	
	ShareSelectAllClickListener(ShareFriends2Fragment fragment, TextView selectButton) {
		this.fragment = fragment;
		this.selectButton = selectButton;
	}

	@Override
	public void onClick(View v) {
		if(fragment.searchZjFriends.size()>0) {
			if((fragment.selectStat & 0x02)==0x02) {
				// XOR with a bit that is already set clears it. For example, selectStat 3 becomes
				// 1 and the full list's bit is left alone.
				fragment.selectStat = fragment.selectStat ^ 0x02;
				fragment.searchZjAdapter.selectAll(false);
				selectButton.setText("全选");
			} else {
				fragment.selectStat = fragment.selectStat | 0x02;
				fragment.searchZjAdapter.selectAll(true);
				selectButton.setText("反选");
			}
			fragment.searchZjAdapter.notifyDataSetChanged();
			System.out.println("OnChecked,data4,selectStat=" + fragment.selectStat);
		} else {
			if((fragment.selectStat & 0x01)==0x01) {
				fragment.selectStat = fragment.selectStat ^ 0x01;
				fragment.zjAdapter.selectAll(false);
				selectButton.setText("全选");
			} else {
				fragment.selectStat = fragment.selectStat | 0x01;
				fragment.zjAdapter.selectAll(true);
				selectButton.setText("反选");
			}
			fragment.zjAdapter.notifyDataSetChanged();
			System.out.println("OnChecked,data2,selectStat=" + fragment.selectStat);
		}
		
	}
}

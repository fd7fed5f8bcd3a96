/*
 * Switches the share screen between the zj tab and the all-contacts tab. It shows the matching
 * search layout, and both tabs share one ListView. While a tab's list is still loading, the
 * loading view replaces the list. Once loaded, the list gets the search-result adapter if that
 * search found entries, otherwise the full adapter. Only the zj branch refreshes the select label.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

class ShareTabCheckedListener implements RadioGroup.OnCheckedChangeListener {
	
	final ShareFriends2Fragment fragment;
	final RadioButton friendRadio;
	final LinearLayout friendLayout, groupLayout, loadingLayout;
	final ListView listView;
	final RadioButton groupRadio;
	
	ShareTabCheckedListener(ShareFriends2Fragment fragment
		, RadioButton friendRadio
		, LinearLayout friendLayout
		, LinearLayout groupLayout
		, LinearLayout loadingLayout
		, ListView listView
		, RadioButton groupRadio) {
		this.fragment = fragment;
		this.friendRadio = friendRadio;
		this.friendLayout = friendLayout;
		this.groupLayout = groupLayout;
		this.loadingLayout = loadingLayout;
		this.listView = listView;
		this.groupRadio = groupRadio;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio's id is compared in turn; a checked id that matches neither leaves the views
		// unchanged.
		if(friendRadio.getId() == checkedId) {
			friendLayout.setVisibility(View.VISIBLE);
			groupLayout.setVisibility(View.GONE);
			// The loaded flags are set by LoadShareFriendsThread; until then the loading view is
			// shown in place of the list.
			if(!fragment.zjLoaded) {
				loadingLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				loadingLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				if(fragment.searchZjFriends.size()>0) {
					listView.setAdapter(fragment.searchZjAdapter);
					// Masking gives 0 or 0x02 here and 0 or 0x01 below, so updateSelectLabel gets
					// a nonzero value only when that list's select-all is on.
					fragment.updateSelectLabel(fragment.selectStat & 0x02);
				} else {
					listView.setAdapter(fragment.zjAdapter);
					fragment.updateSelectLabel(fragment.selectStat & 0x01);
				}
			}
		} else if(groupRadio.getId() == checkedId) {
			friendLayout.setVisibility(View.GONE);
			groupLayout.setVisibility(View.VISIBLE);
			if(!fragment.allLoaded) {
				loadingLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				loadingLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if(fragment.searchAllFriends.size()>0) {
					listView.setAdapter(fragment.searchAllAdapter);
				} else {
					listView.setAdapter(fragment.allAdapter);
				}	
			}
		}
	}
}

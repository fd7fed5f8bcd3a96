/*
 * Keeps one list row's checkbox in step with the adapter's checkedPositions and the fragment's
 * selectedMap. The row's "mobiles" and "name" are read from adapter.items at the stored position.
 */
package com.ixnovia;

import android.widget.CompoundButton;

import java.util.Map;

class ShareItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
	
	final FriendListAdapter adapter;
	final int position;
	
	ShareItemCheckedListener(FriendListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Map<String, String> hash = (Map<String, String>) adapter.items.get(position);
		if(hash!=null) {
			String mobile = hash.get("mobiles");
			String name = hash.get("name");
			if(isChecked) {
				// The -1 default marks an absent key, so a repeated event for a row that is
				// already marked writes nothing again.
				if(adapter.checkedPositions.get(position,-1)==-1) {
					adapter.checkedPositions.put(position, position);
					adapter.fragment.selectedMap.put(mobile, name);
				}
			} else {
				if(adapter.checkedPositions.get(position,-1)!=-1) {
					adapter.checkedPositions.delete(position);
					adapter.fragment.selectedMap.remove(mobile);
				}
			}
		}
	}
}

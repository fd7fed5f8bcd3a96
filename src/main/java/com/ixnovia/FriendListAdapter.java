/*
 * Extends the image list adapter with one checkbox per row whose state mirrors the fragment's
 * selectedMap, keyed by the "mobiles" value. checkedPositions records which row indexes are
 * checked. listeners caches one ShareItemCheckedListener per position, so a recycled row gets the
 * same listener each time. getView rebinds each row from selectedMap, and selectAll writes both
 * structures for every item.
 */
package com.ixnovia;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixrara.util.ImageListAdapter;

import java.util.List;
import java.util.Map;

class FriendListAdapter extends ImageListAdapter {
	
	final ShareFriends2Fragment fragment;
	
	/**
	 * Maps a position to itself; only whether the key is present matters, which
	 * ShareItemCheckedListener tests with a default of -1.
	 */
	protected SparseIntArray checkedPositions = new SparseIntArray();
	
	protected SparseArray<CompoundButton.OnCheckedChangeListener> listeners = new SparseArray<CompoundButton.OnCheckedChangeListener>();

	public FriendListAdapter(ShareFriends2Fragment fragment, Context context, List<Map<String, String>> data,
			int resource, String[] from, int[] to, int defaultImageId) {
		super(context, data, resource, from, to, defaultImageId);
		this.fragment = fragment;
	}
	
	/**
	 * Only the row indexes are forgotten. selectedMap entries stay, so getView marks those rows
	 * checked again on the next bind.
	 */
	public void clearSelection() {
		checkedPositions.clear();
	}

	public void selectAll(boolean checked) {
		if(this.items!=null && this.items.size()>0) {
			for (int i = 0; i < this.items.size(); i++) {
				Map<String, String> hash = (Map<String, String>) this.items.get(i);
				String mobile = hash.get("mobiles");
				String name = hash.get("name");
				// Entries that share a mobile value collapse into one selectedMap key, so
				// unchecking any one of them removes the selection for all.
				if(checked) {
					checkedPositions.put(i, i);
					fragment.selectedMap.put(mobile, name);
				} else {
					checkedPositions.delete(i);
					fragment.selectedMap.remove(mobile);
				}
			}
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		CompoundButton.OnCheckedChangeListener listener = listeners.get(position);
		if(listener == null) {
			listeners.put(position, listener = new ShareItemCheckedListener(this, position));
		}
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_share_friends_itme_checked);
		// Detaching the listener before setChecked stops the programmatic change from firing
		// onCheckedChanged and editing selectedMap for a recycled row.
		checkBox.setOnCheckedChangeListener(null);
		boolean checked = false;
		Map<String, String> hash = (Map<String, String>) this.items.get(position);
		if(hash!=null) {
			String mobile = hash.get("mobiles");
			if(mobile!=null && fragment.selectedMap.get(mobile)!=null) {
				checked = true;
			}
		}
		if(!checked) {
			checkedPositions.delete(position);
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
			checkedPositions.put(position, position);
		}
		checkBox.setOnCheckedChangeListener(listener);
		return view;
	}
}

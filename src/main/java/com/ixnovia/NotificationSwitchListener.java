/*
 * Persists the notification switch and announces the change. After the parent toggle handling, it
 * stores the state under "setting_notification" and broadcasts the SERVICE_ACTION intent with the
 * show flag.
 */
package com.ixnovia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ixrara.ixnovia.comm.ToggleTextListener;

class NotificationSwitchListener extends ToggleTextListener {
	
	final InfoActivity activity;
	final SharedPreferences.Editor editor;
	
	NotificationSwitchListener(InfoActivity activity, String toon, String tooff, SharedPreferences.Editor editor) {
		super(toon, tooff);
		this.activity = activity;
		this.editor = editor;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);
		this.editor.putBoolean("setting_notification", isChecked);
		this.editor.commit();
		Intent netIntent = new Intent();
		netIntent.putExtra("show", isChecked);
		// Type 3 tells receivers that this broadcast is the notification switch; the net float
		// switch sends the same action with type 4.
		netIntent.putExtra("type", 3);
		netIntent.setAction("com.ixrara.ixnovia.SERVICE_ACTION");
		this.activity.sendBroadcast(netIntent);
	}
}

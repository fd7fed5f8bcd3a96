/*
 * On click, closes the dialog, starts MainActivity from InfoActivity and finishes InfoActivity, in
 * that order, so only the main screen remains open.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class DialogMainClickListener implements View.OnClickListener {
	
	final InfoActivity activity;
	final Dialog dialog;
	
	DialogMainClickListener(InfoActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
		Intent intent = new Intent(this.activity, MainActivity.class);
		this.activity.startActivity(intent);
		this.activity.finish();
	}

}

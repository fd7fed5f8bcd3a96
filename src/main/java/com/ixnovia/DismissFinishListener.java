/*
 * Finishes InfoActivity whenever the dialog this listener is attached to is dismissed, however the
 * dismissal happens.
 */
package com.ixnovia;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnDismissListener{

	final InfoActivity activity;
	
	DismissFinishListener(InfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.activity.finish();
	}

}

/*
 * Leaves InfoActivity for MainActivity when one of five tab views is clicked. It dismisses the
 * dialog, starts MainActivity with the tab's page in the "startIndex" extra, and then finishes the
 * activity.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

class TabClickListener implements View.OnClickListener{
	
	final InfoActivity activity;
	final TextView tvTab1;
	final TextView tvTab2;
	final TextView tvTab3;
	final TextView tvTab4;
	final TextView tvTab5;
	final Dialog dialog;
	
	TabClickListener(InfoActivity activity, TextView tvTab1, TextView tvTab2, TextView tvTab3, TextView tvTab4, TextView tvTab5, Dialog dialog) {
		this.activity = activity;
		this.tvTab1 = tvTab1;
		this.tvTab2 = tvTab2;
		this.tvTab3 = tvTab3;
		this.tvTab4 = tvTab4;
		this.tvTab5 = tvTab5;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Tabs map out of order: tab 1 to 3, tab 2 to 1, tab 3 to 5, tab 4 to 2 and tab 5 to 0;
		// any other view keeps -1, and the click does nothing.
		int index = -1;
		if (v == this.tvTab1) {
			index = 3;
		} else if (v == this.tvTab2) {
			index = 1;
		} else if (v == this.tvTab3) {
			index = 5;
		} else if (v == this.tvTab4) {
			index = 2;
		} else if (v == this.tvTab5) {
			index = 0;
		}
		if (index != -1) {
			this.dialog.dismiss();
			Intent intent = new Intent(this.activity, MainActivity.class);
			intent.putExtra("startIndex", index);
			this.activity.startActivity(intent);
			this.activity.finish();
		}
	}

}

/*
 * Item handler for the sub-brand dialog that shows the picked row's "name" in the brand view and
 * closes the dialog.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Map;

class ChooseSubBrandItemClickListener implements AdapterView.OnItemClickListener {
	ChooseSubBrandItemClickListener(ChooseFragment fragment, TextView brandView, Dialog dialog) {
		this.fragment = fragment;
		this.brandView = brandView;
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Map obj = (Map) fragment.brandItems.get(position);
		// A null row leaves the dialog open and the brand text unchanged.
		if (obj != null) {
			brandView.setText((String) obj.get("name"));
			dialog.dismiss();
		}
	}

	final ChooseFragment fragment;
	final TextView brandView;
	final Dialog dialog;
}

package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Choosing an operator replaces the sub-brand list with that operator's brands.
 */
class ChooseBrandItemClickListener implements AdapterView.OnItemClickListener {
	ChooseBrandItemClickListener(ChooseFragment fragment, TextView brandView, Dialog dialog, TextView cityView) {
		this.fragment = fragment;
		this.brandView = brandView;
		this.dialog = dialog;
		this.cityView = cityView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map obj = (Map) fragment.operatorItems.get(position);
		if (obj != null) {
			fragment.brandItems.clear();
			// The position indexes both operatorItems and brandsByOperator, so the two must stay
			// aligned.
			List sbs = (List) fragment.brandsByOperator.get(position);
			if (sbs != null) {
				fragment.brandItems.addAll(sbs);
			}

			brandView.setText((String) obj.get("name"));
			dialog.dismiss();
		}
		
		// Runs even when the row is null: the brand text (cityView holds the brand view) is cleared
		// and the brand list refreshed.
		cityView.setText("");
		fragment.brandAdapter.notifyDataSetChanged();
	}

	final ChooseFragment fragment;
	final TextView brandView;
	final Dialog dialog;
	final TextView cityView;
}

/*
 * Item handler for the city dialog. It copies the picked RangeInfo's start and value into the
 * fragment's cityId and cityCode and shows its label; ChooseSaveSettingsClickListener later saves
 * these.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrara.ixnovia.model.RangeInfo;

import java.util.Map;

class ChooseCityItemClickListener implements AdapterView.OnItemClickListener {
	ChooseCityItemClickListener(ChooseFragment fragment, TextView cityView,
			Dialog dialog) {
		this.fragment = fragment;
		this.cityView = cityView;
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map province = (Map) this.fragment.cityItems
				.get(position);
		if (province != null) {
			RangeInfo info = (RangeInfo) province.get("obj");
			if (info != null) {
				this.fragment.cityId = info.getStart();
				this.fragment.cityCode = info.getValue();
				cityView.setText(info.getLabel());
			}

			// The dialog closes for any non-null row, even one without an "obj" entry, in which
			// case the earlier city fields are kept.
			this.dialog.dismiss();
		}
	}

	final ChooseFragment fragment;
	final TextView cityView;
	final Dialog dialog;
}

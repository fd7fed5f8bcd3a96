/*
 * List adapter for the province picker that ticks the row whose name equals the province text now
 * shown. ImageListAdapter renders the rows, and the match reads fragment.provinceItems at the same
 * position. That list must stay aligned with the adapter's data and be at least as long.
 */
package com.ixnovia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrara.util.ImageListAdapter;

import java.util.List;
import java.util.Map;

class ChooseProvinceAdapter extends ImageListAdapter {
	ChooseProvinceAdapter(ChooseFragment fragment, Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int defaultResource, TextView selectedText) {
		super(context, data, resource, from, to, defaultResource);
		this.fragment = fragment;
		this.selectedText = selectedText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);

		CheckBox checkBox = (CheckBox) v
				.findViewById(R.id.checkBox_choose_dialog_item);
		// Cleared first so a reused row view cannot keep a previous row's tick.
		checkBox.setChecked(false);
		String cTitle = selectedText.getText().toString();

		final Map province = (Map) this.fragment.provinceItems
				.get(position);
		if (province != null) {
			String pName = (String) province.get("name");
			if (pName != null && pName.equals(cTitle)) {
				checkBox.setChecked(true);
			}
		}

		return v;
	}

	final ChooseFragment fragment;
	final TextView selectedText;
}

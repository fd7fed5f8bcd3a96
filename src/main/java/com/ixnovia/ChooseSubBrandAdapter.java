/*
 * List adapter for the sub-brand picker that ticks the row whose name equals the brand text
 * currently shown. ImageListAdapter supplies the rows, and the check reads fragment.brandItems at
 * the same position. ChooseBrandItemClickListener refills that list, so it must stay aligned with
 * the adapter's data.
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

class ChooseSubBrandAdapter extends ImageListAdapter {
	ChooseSubBrandAdapter(ChooseFragment fragment, Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, int defaultResource, TextView selectedText) {
		super(context, data, resource, from, to, defaultResource);
		this.fragment = fragment;
		this.selectedText = selectedText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_choose_dialog_item);
		// Reset first, because row views are recycled and would otherwise keep an old tick.
		checkBox.setChecked(false);
		String cTitle = selectedText.getText().toString();

		final Map obj = (Map) this.fragment.brandItems.get(position);
		if (obj != null) {
			String bName = (String) obj.get("name");
			if (bName != null && bName.equals(cTitle)) {
				checkBox.setChecked(true);
			}
		}
		
		return view;
	}

	final ChooseFragment fragment;
	final TextView selectedText;
}

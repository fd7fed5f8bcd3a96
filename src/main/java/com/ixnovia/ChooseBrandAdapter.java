/*
 * List adapter for the operator picker that ticks the row whose name matches the currently
 * selected text. The base ImageListAdapter draws the rows, and the check state is decided from
 * fragment.operatorItems at the same position. That list must therefore stay aligned with the
 * adapter's data.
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

class ChooseBrandAdapter extends ImageListAdapter {
	ChooseBrandAdapter(ChooseFragment fragment, Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, int defaultResource, TextView selectedText) {
		super(context, data, resource, from, to, defaultResource);
		this.fragment = fragment;
		this.selectedText = selectedText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);

		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox_choose_dialog_item);
		// Reset before matching, because recycled row views may still carry a previous row's
		// check.
		checkBox.setChecked(false);
		String cTitle = selectedText.getText().toString();

		final Map obj = (Map) this.fragment.operatorItems.get(position);
		if (obj != null) {
			String pName = (String) obj.get("name");
			if (pName != null && pName.equals(cTitle)) {
				checkBox.setChecked(true);
			}
		}
		
		return v;
	}

	final ChooseFragment fragment;
	final TextView selectedText;
}

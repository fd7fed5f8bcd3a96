/*
 * Binds optimize rows through SimpleAdapter, then adjusts each row. It posts a hide of the
 * cancel-type area when the row's cancelType is not true. It wires the row's button to
 * BizOpenClickListener when the button text is the open label, and to TariffViewClickListener
 * otherwise.
 */
package com.ixnovia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

class TariffOptimizeAdapter extends SimpleAdapter {
	final TariffOptimizeFragment fragment;

	TariffOptimizeAdapter(TariffOptimizeFragment fragment, Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The row is read from fragment.optimizeItems by the same position, so that list is
		// expected to be the one backing this adapter.
		Map<?, ?> item = (Map) this.fragment.optimizeItems.get(position);
		// A missing cancelType is treated as false.
		if (!Boolean.TRUE.equals(item.get("cancelType"))) {
			this.fragment.handler.post(new HideCancelTypeRunnable(this, view));
		}
		((TextView) view.findViewById(R.id.optimize_btn)).setOnClickListener("立即开通".equals(item.get("btn")) ? new BizOpenClickListener(this, item) : new TariffViewClickListener(this, item));
		return view;
	}
}

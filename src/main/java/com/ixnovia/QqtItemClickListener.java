/*
 * Handles taps on the qqt tariff list by reading the tapped row from the fragment's qqtList and
 * passing its info, name, id, sender and instruction to postTariffUpdate under an intro title.
 */
package com.ixnovia;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class QqtItemClickListener implements AdapterView.OnItemClickListener {
	final TariffFragment fragment;

	QqtItemClickListener(TariffFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Map<String, Object> item = (Map) this.fragment.qqtList.get(position);
		// Null rows and rows that carry a "loading" key are ignored.
		if (item != null && item.get("loading") == null) {
			this.fragment.postTariffUpdate("资费套餐介绍 ", (String) item.get("info"), (String) item.get("name"), (Integer) item.get("id"), (String) item.get("sender"), (String) item.get("instruction"), true);
		}
	}
}

/*
 * Runs on the fragment's handler when TariffLoadThread finds no network. For each of the four
 * tariff tabs (qqt, szx, dgdd and four) it hides the list and shows that tab's no-result text, set
 * to the net_error_part_tip string. TariffParseResultRunnable is posted right after it. Because
 * tariffsJson is still null then, that runnable shows the same no-result texts again and sets only
 * their visibility, so the error text stays.
 */
package com.ixnovia;

import android.widget.ListView;
import android.widget.TextView;

class TariffNetErrorRunnable implements Runnable {
	final TariffLoadThread loadTask;

	TariffNetErrorRunnable(TariffLoadThread loadTask) {
		this.loadTask = loadTask;
	}

	@Override
	public void run() {
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_qqt)).setVisibility(8);
		TextView tariffQqtView = (TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_qqt_noresult);
		// Here and below, 0 is View.VISIBLE and 8 is View.GONE.
		tariffQqtView.setVisibility(0);
		tariffQqtView.setText(this.loadTask.fragment.resources.getString(R.string.net_error_part_tip));
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_szx)).setVisibility(8);
		TextView tariffSzxView = (TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_szx_noresult);
		tariffSzxView.setVisibility(0);
		tariffSzxView.setText(this.loadTask.fragment.resources.getString(R.string.net_error_part_tip));
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_dgdd)).setVisibility(8);
		TextView tariffDgddView = (TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_dgdd_noresult);
		tariffDgddView.setVisibility(0);
		tariffDgddView.setText(this.loadTask.fragment.resources.getString(R.string.net_error_part_tip));
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_four)).setVisibility(8);
		TextView tariffFourView = (TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_four_noresult);
		tariffFourView.setVisibility(0);
		tariffFourView.setText(this.loadTask.fragment.resources.getString(R.string.net_error_part_tip));
	}
}

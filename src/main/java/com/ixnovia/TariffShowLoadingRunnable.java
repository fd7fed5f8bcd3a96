/*
 * Puts the four tariff tabs into their loading state before TariffLoadThread fetches. Each tab's
 * waiting layout gets the fragment's footer view for that tab, and every list and no-result text
 * is hidden. TariffParseResultRunnable later empties the same layouts and decides what to show.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

class TariffShowLoadingRunnable implements Runnable {
	final TariffLoadThread loadTask;

	TariffShowLoadingRunnable(TariffLoadThread loadTask) {
		this.loadTask = loadTask;
	}

	@Override
	public void run() {
		// Each tab has its own waiting layout, found by id on the fragment's rootView.
		LinearLayout tariffQqtWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_qqt_waitting);
		LinearLayout tariffSzxWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_szx_waitting);
		LinearLayout tariffDgddWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_dgdd_waitting);
		LinearLayout tariffFourWaitting = (LinearLayout) this.loadTask.fragment.rootView.findViewById(R.id.linearLayout_tariff_four_waitting);
		// removeAllViews comes before addView so the footer, one view kept by the fragment, is
		// never added twice; adding a view that already has a parent makes addView throw an
		// IllegalStateException.
		tariffQqtWaitting.removeAllViews();
		tariffQqtWaitting.addView(this.loadTask.fragment.qqtFooter);
		tariffSzxWaitting.removeAllViews();
		tariffSzxWaitting.addView(this.loadTask.fragment.szxFooter);
		tariffDgddWaitting.removeAllViews();
		tariffDgddWaitting.addView(this.loadTask.fragment.dgddFooter);
		tariffFourWaitting.removeAllViews();
		tariffFourWaitting.addView(this.loadTask.fragment.fourFooter);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_qqt)).setVisibility(8);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_szx)).setVisibility(8);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_dgdd)).setVisibility(8);
		((ListView) this.loadTask.fragment.rootView.findViewById(R.id.listView_tariff_four)).setVisibility(8);
		((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_qqt_noresult)).setVisibility(8);
		((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_szx_noresult)).setVisibility(8);
		((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_dgdd_noresult)).setVisibility(8);
		((TextView) this.loadTask.fragment.rootView.findViewById(R.id.textView_tariff_four_noresult)).setVisibility(8);
	}
}

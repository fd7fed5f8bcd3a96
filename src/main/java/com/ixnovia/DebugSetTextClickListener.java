/*
 * Debug button handler that writes the service's debug info string into the text view it was built
 * with, replacing whatever that view showed before.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class DebugSetTextClickListener implements View.OnClickListener {
	DebugSetTextClickListener(DebugFragment fragment, TextView textView) {
		this.fragment = fragment;
		this.textView = textView;
	}

	@Override
	public void onClick(View button) {
		// getIxnoViaService can return null, and then the text stays unchanged.
		if (this.fragment.getIxnoViaService() != null) {
			this.textView.setText(this.fragment.getIxnoViaService().getDebugInfo());
		}
	}

	final DebugFragment fragment;
	final TextView textView;
}

/*
 * Builds and shows the result tip dialog from the submit_share_dialog layout on the service's
 * bound context. The title is set only when it is non-empty; otherwise the layout's own title
 * stays. When showButtons is true, the dialog cannot be cancelled, and it shows confirm and share
 * buttons wired to DismissClickListener and ShareClickListener; otherwise the button row is
 * hidden. The close text dismisses the dialog through CancelClickListener.
 */
package com.ixrara.ixnovia.comm;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovia.R;

class SubmitDialogRunnable implements Runnable {
	final IxnoViaService service;
	final String title;
	final String content;
	final boolean showButtons;
	final String shareTitle;
	/**
	 * Read by ShareClickListener and passed to MainActivity.showShareDialog.
	 */
	final String shareContent;

	SubmitDialogRunnable(IxnoViaService service, String title, String content, boolean showButtons, String shareTitle, String shareContent) {
		this.service = service;
		this.title = title;
		this.content = content;
		this.showButtons = showButtons;
		this.shareTitle = shareTitle;
		this.shareContent = shareContent;
	}

	@Override
	public void run() {
		// The view and the dialog both use bindContext, so this must run while it is set and on a
		// thread that can show UI.
		View view = View.inflate(service.bindContext, R.layout.submit_share_dialog, null);
		Dialog dialog = new Dialog(service.bindContext, R.style.tip_dialog);
		dialog.setContentView(view);
		if (title != null && title.length() > 0) {
			TextView viewTitle = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_title);
			viewTitle.setText(title);
		}
		TextView text = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_content);
		text.setText(content);
		LinearLayout linear = (LinearLayout) view.findViewById(R.id.linearLayout_sms_submit_dialog);
		if (showButtons) {
			// Back presses and outside taps no longer close the dialog; only its buttons and close
			// text do.
			dialog.setCancelable(false);
			linear.setVisibility(View.VISIBLE);
			Button buttonListen = (Button) view.findViewById(R.id.button_sms_submit_dialog_confirm);
			buttonListen.setOnClickListener(new DismissClickListener(this, dialog));
			Button buttonShare = (Button) view.findViewById(R.id.button_sms_submit_dialog_share);
			buttonShare.setOnClickListener(new ShareClickListener(this, dialog));
		} else {
			linear.setVisibility(View.GONE);
		}
		TextView cancel = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_cancel);
		// The close label comes from the R.string.close resource, replacing whatever text the
		// layout sets.
		String strCancel = service.bindContext.getResources().getString(R.string.close);
		cancel.setText(strCancel);
		cancel.setOnClickListener(new CancelClickListener(this, dialog));
		dialog.show();
	}
}

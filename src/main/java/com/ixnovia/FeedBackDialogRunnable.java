/*
 * Builds and shows the feedback message dialog from the sms_submit_dialog layout. The title is set
 * only when non-empty; otherwise the title view keeps what the layout gives it. The message is
 * always set. showButtons decides whether the button row is visible, and the close listener also
 * reads it to decide whether closing leaves the page. Both listeners receive this runnable and the
 * dialog, and reach the fragment's input fields through them.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class FeedBackDialogRunnable implements Runnable {
    final FeedBackFragment fragment;
    final String title;
    final String message;
    final boolean showButtons;

    FeedBackDialogRunnable(FeedBackFragment fragment, String title, String message, boolean showButtons) {
        this.fragment = fragment;
        this.title = title;
        this.message = message;
        this.showButtons = showButtons;
    }

    public void run() {
        View view = View.inflate(fragment.rootView.getContext(), R.layout.sms_submit_dialog, null);
        final Dialog dialog = new Dialog(fragment.rootView.getContext(), R.style.tip_dialog);
        //设置view
        dialog.setContentView(view);
        if (title != null && title.length() > 0) {
            TextView titleText = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_title);
            titleText.setText(title);
        }
        TextView messageText = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_content);
        messageText.setText(message);
        LinearLayout buttonView = (LinearLayout) view.findViewById(R.id.linearLayout_sms_submit_dialog);
        if (!showButtons) {
            buttonView.setVisibility(View.GONE);
        }
        Button confirm = (Button) view.findViewById(R.id.button_sms_submit_dialog_confirm);
        confirm.setOnClickListener(new FeedBackDialogConfirmListener(this,dialog));
        TextView cancel = (TextView) view.findViewById(R.id.textView_sms_submit_dialog_cancel);
        // The close label comes from the close string resource rather than from the layout.
        cancel.setText(fragment.resources.getString(R.string.close));
        cancel.setOnClickListener(new FeedBackDialogCancelListener(this,dialog));
        if (showButtons) {
        }
        dialog.show();
    }



}

/*
 * UI-thread task that builds and shows a tip-style dialog describing a tariff. For a change offer
 * that has both a sender and a command, it shows a confirm button wired to
 * ChangeTariffClickListener. Every dialog gets a close label wired to CloseDialogClickListener2.
 * Both listeners receive this object and the dialog, and the confirm path reads the tariff name,
 * id, sender and command from these fields.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class ChangeTariffDialog implements Runnable {
    final TariffFragment fragment;
    final String tTitle;
    final String tcontent;
    final boolean tisChange;
    final String tsmsCommand;
    final String tsender;
    final String ttariffName;
    final Integer ttariffId;

    /**
     * Argument order is title, content, isChange, sender, smsCommand, tariffName, tariffId.
     */
    ChangeTariffDialog(TariffFragment tariffFragment, String title, String content, boolean isChange, String sender, String smsCommand, String tariffName, Integer tariffId) {
        this.fragment = tariffFragment;
        this.tTitle = title;
        this.tcontent = content;
        this.tisChange = isChange;
        this.tsender = sender;
        this.tsmsCommand = smsCommand;
        this.ttariffName = tariffName;
        this.ttariffId = tariffId;
    }

    @Override
    public void run() {
        Button button;
        View inflate = View.inflate(this.fragment.rootView.getContext(), R.layout.sms_submit_dialog, null);
        Dialog dialog = new Dialog(this.fragment.rootView.getContext(), R.style.tip_dialog);
        dialog.setContentView(inflate);
        // A null or empty title keeps whatever title text the inflated layout already holds.
        if (this.tTitle != null && this.tTitle.length() > 0) {
            ((TextView) inflate.findViewById(R.id.textView_sms_submit_dialog_title)).setText(this.tTitle);
        }
        ((TextView) inflate.findViewById(R.id.textView_sms_submit_dialog_content)).setText(this.tcontent);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.linearLayout_sms_submit_dialog);
        // The change button is offered only when both the SMS command and its recipient are known
        if (this.tisChange && this.tsender != null && !"".equals(this.tsender) && this.tsmsCommand != null && !"".equals(this.tsmsCommand)) {
            // 0 is View.VISIBLE, and the confirm row is shown only on this branch.
            linearLayout.setVisibility(0);
            button = (Button) inflate.findViewById(R.id.button_sms_submit_dialog_confirm);
            button.setText(this.fragment.resources.getString(R.string.tariff_change));
            button.setOnClickListener(new ChangeTariffClickListener(this, dialog));
        } else {
            // 8 is View.GONE, so the row takes no space when no change can be sent; for example,
            // isChange true with sender "" falls here.
            linearLayout.setVisibility(8);
        }
        TextView textView = (TextView) inflate.findViewById(R.id.textView_sms_submit_dialog_cancel);
        textView.setText(this.fragment.resources.getString(R.string.close));
        textView.setOnClickListener(new CloseDialogClickListener2(this, dialog));
        // A change dialog cannot be closed with the back key or an outside touch, so it closes
        // only through the confirm button or the close label. Informational dialogs stay
        // cancelable.
        if (this.tisChange) {
            dialog.setCancelable(false);
        }
        dialog.show();
    }
}

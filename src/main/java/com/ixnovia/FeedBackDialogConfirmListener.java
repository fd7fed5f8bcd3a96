/*
 * Confirm action of the feedback dialog. It dismisses the dialog, clears the feedback and email
 * fields, and returns to the fragment popped from the back stack of the BaseFragment filling
 * fragment_container. Unlike the close action, it does this whatever showButtons is.
 */
package com.ixnovia;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;

class FeedBackDialogConfirmListener implements View.OnClickListener {
    final FeedBackDialogRunnable fragment;
    final Dialog dialog;

    FeedBackDialogConfirmListener(FeedBackDialogRunnable fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    public void onClick(View paramView) {
        dialog.dismiss();
        fragment.fragment.feedbackContent.setText("");
        fragment.fragment.emailInput.setText("");
        Fragment fr = fragment.fragment.getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (null != fr && fr instanceof BaseFragment) {
            BaseFragment baseFragment = ((BaseFragment) fr);
            fr = baseFragment.popBackStack();
            // An empty back stack leaves the current page shown.
            if (null != fr) {
                baseFragment.switchFragment(fr, true);
            }
        }
    }
}

/*
 * Close action of the feedback result dialog. It always dismisses the dialog. For a dialog built
 * with showButtons false, it also clears both input fields and returns to the fragment popped from
 * the back stack of the BaseFragment in fragment_container.
 */
package com.ixnovia;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;

class FeedBackDialogCancelListener implements View.OnClickListener {
    final FeedBackDialogRunnable fragment;
    final Dialog dialog;

    FeedBackDialogCancelListener(FeedBackDialogRunnable fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    public void onClick(View paramView) {
        dialog.dismiss();
        if (!fragment.showButtons) {
            fragment.fragment.feedbackContent.setText("");
            fragment.fragment.emailInput.setText("");
            Fragment fr = fragment.fragment.getFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (null != fr && fr instanceof BaseFragment) {
                BaseFragment baseFragment = ((BaseFragment) fr);
                fr = baseFragment.popBackStack();
                // With an empty back stack, nothing is switched and the current page stays.
                if (null != fr) {
                    baseFragment.switchFragment(fr, true);
                }
            }
        }
    }
}

/*
 * Posted Runnable that wires the exit button to ExitButtonClickListener, but only when visible is
 * true and the given biz's title equals the fragment's pendingName.
 */
package com.ixnovia;

import android.widget.Button;

import com.ixrara.ixnovia.model.ContactInfo;

class ExitButtonBinder implements Runnable {
    final BizViewFragment fragment;
    final boolean visible;
    final ContactInfo biz;

    ExitButtonBinder(BizViewFragment f, boolean v, ContactInfo b) {
        fragment = f;
        visible = v;
        biz = b;
    }

    @Override
    public void run() {
        if (visible) {
            // A null biz or title, or any other title, leaves the button's current listener
            // unchanged.
            if (biz != null && biz.getTitle() != null
                    && biz.getTitle().equals(fragment.pendingName)) {
                final Button btnExit = (Button) fragment.rootView
                        .findViewById(R.id.button_biz_exit_btn);
                btnExit.setOnClickListener(new ExitButtonClickListener(this));
            }
        }
    }
}

/*
 * Runnable posted by HelpFetchThread that shows the reply's msg as a short Toast, using the
 * fragment's root view for its Context.
 */
package com.ixnovia;

import android.widget.Toast;

class HelpToast implements Runnable {
    final HelpFetchThread thread;
    final String message;

    HelpToast(HelpFetchThread thread, String message) {
        this.thread = thread;
        this.message = message;
    }

    public void run() {
        Toast.makeText(this.thread.fragment.rootView.getContext(), this.message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Runnable that copies fragment.shareSource into the message field. When DownloadUtils.isEmpty
 * reports the source empty, the existing text is kept.
 */
package com.ixnovia;

import com.ixrara.util.DownloadUtils;

class ShareTextUpdater implements Runnable {
    final ShareFragment fragment;

    ShareTextUpdater(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (!DownloadUtils.isEmpty(this.fragment.shareSource)) {
            this.fragment.contentEditText.setText(this.fragment.shareSource);
        }

    }
}

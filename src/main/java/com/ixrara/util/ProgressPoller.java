/*
 * Reports progress once a second while the controller is running and not stopped. It reads the
 * total from key 0 and the position from key 1 of a shared SparseArray of Long values.
 */
package com.ixrara.util;

import android.util.SparseArray;

class ProgressPoller extends Thread {
    final SparseArray values;
    final FileDownloader controller;

    ProgressPoller(FileDownloader controller, SparseArray values) {
        this.controller = controller;
        this.values = values;
    }

    public void run() {
        // Both keys must already hold Long values before the thread starts, or unboxing fails.
        long total = ((Long) this.values.get(0)).longValue();
        long pos = ((Long) this.values.get(1)).longValue();
        while (this.controller.running && !this.controller.stopped) {
            this.controller.progressListener.updateProgress(pos, total);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            total = ((Long) this.values.get(0)).longValue();
            pos = ((Long) this.values.get(1)).longValue();
        }
    }
}

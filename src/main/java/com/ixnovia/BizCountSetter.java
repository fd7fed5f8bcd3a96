/*
 * Runs on the UI thread and writes the size of the fetched "bizs" array into the updater's
 * numView, so an array of 3 entries shows "3".
 */
package com.ixnovia;

import org.json.JSONArray;

class BizCountSetter implements Runnable {
    final JSONArray bizs;
    final BizCountLoader loader;

    BizCountSetter(BizCountLoader bizCountLoader, JSONArray jSONArray) {
        this.loader = bizCountLoader;
        this.bizs = jSONArray;
    }

    @Override
    public void run() {
        this.loader.updater.numView.setText(String.valueOf(this.bizs.length()));
    }
}

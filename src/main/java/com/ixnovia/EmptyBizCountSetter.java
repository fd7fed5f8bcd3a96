/*
 * Runs on the UI thread and puts the entry count of the "bizs" array into
 * EmptyOptimizeViewUpdater's numView; the loader posts it only for a non-empty array.
 */
package com.ixnovia;

import org.json.JSONArray;

class EmptyBizCountSetter implements Runnable {
    final JSONArray bizs;
    final EmptyBizCountLoader loader;

    EmptyBizCountSetter(EmptyBizCountLoader emptyBizCountLoader, JSONArray jSONArray) {
        this.loader = emptyBizCountLoader;
        this.bizs = jSONArray;
    }

    @Override
    public void run() {
        this.loader.updater.numView.setText(String.valueOf(this.bizs.length()));
    }
}

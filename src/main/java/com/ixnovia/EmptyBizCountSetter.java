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
        // In this path numTipView holds the optimize_num view, so the count lands in the number
        // slot.
        this.loader.updater.numTipView.setText(String.valueOf(this.bizs.length()));
    }
}

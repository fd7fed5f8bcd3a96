/*
 * UI-thread task posted when the individuality tag has no image path. It hides the tag row and the
 * add icon with 8, which is View.GONE, so neither takes layout space.
 */
package com.ixnovia;

import android.widget.ImageView;
import android.widget.LinearLayout;

class TariffTagHider implements Runnable {
    final TariffTagLoader loader;

    TariffTagHider(TariffTagLoader tariffTagLoader) {
        this.loader = tariffTagLoader;
    }

    @Override
    public void run() {
        ((LinearLayout) this.loader.fragment.rootView.findViewById(R.id.tariff_tag_linear)).setVisibility(8);
        ((ImageView) this.loader.fragment.rootView.findViewById(R.id.icon_add)).setVisibility(8);
    }
}

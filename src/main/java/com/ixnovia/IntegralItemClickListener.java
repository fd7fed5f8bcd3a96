/*
 * A tap on a row of the exchange list opens a new IntegralDetailFragment for that row's product
 * id, switching to it through the exchange fragment.
 */
package com.ixnovia;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class IntegralItemClickListener implements AdapterView.OnItemClickListener {
    final ShowIntegralListRunnable parent;

    IntegralItemClickListener(ShowIntegralListRunnable _parent) {
        this.parent = _parent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent1, View view, int position,
                            long id) {
        // The tapped position is used directly as the index into exchangeList. A null entry does
        // nothing.
        Map<String, Object> item = (Map<String, Object>) parent.fragment.exchangeList.get(position);
        if (item != null) {
            Integer productId = (Integer) item.get("id");
            IntegralDetailFragment fragment = new IntegralDetailFragment();
            // setPosition receives the product id taken from the row's "id" key, not the row
            // index.
            fragment.setPosition(productId);
            parent.fragment.switchFragment(fragment, false);
        }
    }
}

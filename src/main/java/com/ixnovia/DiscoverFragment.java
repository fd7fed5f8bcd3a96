/*
 * Holds the state of a tariff listing: two caches cleared on each refresh, a sparse array of
 * tariffs by ID, a bitmap cache and a refreshing flag, with loading done on a DiscoverLoadThread.
 * onActivityCreated creates the collections once per fragment instance and then triggers a refresh
 * every time it runs. The top refresh and share icons get their listeners there, and
 * createTariffView turns one tariff string into a list row.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;

import java.util.HashMap;
import java.util.Map;

public class DiscoverFragment extends BaseFragment {

    ApiClient tariffSource;

    String currentTariff;

    Map tariffCache;
    Map tariffDetails;
    
    SparseArray tariffsById;

    CarrierService locator;

    BitmapCache tariffStore;

    /**
     * Set to true by refresh before the load thread is started.
     */
    boolean refreshing;

    /**
     * Both caches must already exist, so this can run only after onActivityCreated has created
     * them; the flag is set before the thread starts, so it is already true when the thread runs.
     */
    final void refresh() {
        tariffCache.clear();
        tariffDetails.clear();

        refreshing = true;

        new DiscoverLoadThread(this).start();
    }

    /**
     * Builds a row with the icon and info views hidden, leaving only the tariff text; the row is
     * not attached to any parent.
     */
    View createTariffView(String tariff) {
        View v = View.inflate(rootView.getContext(), R.layout.tariff_item, null);
        
        ImageView img = (ImageView) v.findViewById(R.id.imageView_tariff_item_icon);
        
        img.setVisibility(View.GONE);

        TextView title = (TextView) v.findViewById(R.id.textView_tariff_item_info);
        title.setVisibility(View.GONE);

        TextView text = (TextView) v.findViewById(R.id.textView_tariff_item_name);
        text.setText(tariff);
        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!initialized) {
            initialized = true;
            tariffSource = getConfig();
            tariffsById = new SparseArray();
            tariffCache = new HashMap();
            tariffDetails = new HashMap();

            tariffStore = new BitmapCache(rootView.getContext());
        }
        
        // Fetched again on every call, unlike the collections above.
        locator = getDataService();

        ((ImageView) rootView.findViewById(R.id.imageView_top_refresh))
                .setOnClickListener(new DiscoverRefreshClickListener(this));

        ((ImageView) rootView.findViewById(R.id.imageView_top_share))
                .setOnClickListener(new DiscoverTabClickListener(this));

        // Runs on every onActivityCreated, so each return to the fragment clears the caches and
        // reloads.
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.discover, container, false);
        return this.rootView;
    }
}

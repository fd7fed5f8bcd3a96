/*
 * Lists tariff optimization entries through a TariffOptimizeAdapter over optimizeItems, one
 * optimize_item row per entry. The items list, button array, map and adapter are created once.
 * Each onActivityCreated then reads the subscriber id and binds the list. It then either rebuilds
 * rows from the current items when data is set, or clears the list and starts a fresh load.
 */
package com.ixnovia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TariffOptimizeFragment extends BaseFragment {

    ApiClient uiHandler;
    SimpleAdapter optimizeAdapter;
    List optimizeItems;
    SparseArray optimizeButtons;
    Map optimizeMap;

    CarrierService smsStats;
    String subscriberId;
    /**
     * Stays null until setBizsJson is called.
     */
    String bizsJson = null;

    /**
     * Clears the rows and notifies the adapter before starting the loader, so old entries leave
     * the screen at once. The list and adapter must already exist, which onActivityCreated
     * ensures.
     */
    final void reloadOptimize() {
        optimizeItems.clear();
        optimizeAdapter.notifyDataSetChanged();
        new BizListLoadThread(this).start();
    }

    /**
     * Passes the given list to a new build thread.
     */
    void loadOptimizeItems(List optimize) {
        new TariffOptimizeBuildThread(this, optimize).start();
    }

    public void setBizsJson(String bizsJson) {
        this.bizsJson = bizsJson;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            uiHandler = getConfig();

            optimizeItems = new ArrayList();
            optimizeButtons = new SparseArray();
            optimizeMap = new HashMap();
            // The seven keys pair by position with the seven view ids, from index to
            // optimize_index through count to use_count.
            optimizeAdapter = new TariffOptimizeAdapter(this,
                    rootView.getContext(),
                    optimizeItems, R.layout.optimize_item, new String[]{
                    "index", "title", "openType", "btn", "tip", "tipInfo", "count"},
                    new int[]{R.id.optimize_index, R.id.optimize_title, R.id.open_type,
                            R.id.optimize_btn, R.id.optimize_tip,
                            R.id.optimize_tip_info, R.id.use_count});
        }

        smsStats = getDataService();
        TelephonyManager tm = (TelephonyManager) rootView.getContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        subscriberId = tm.getSubscriberId();

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
        imageView.setOnClickListener(new TariffOptimizeTitleClickListener(this));

        // 添加适配器
        ListView listView = (ListView) rootView
                .findViewById(R.id.tariff_optimize_list);
        listView.setAdapter(optimizeAdapter);

        // data comes from the base class. When it is set, rows are rebuilt from the existing items
        // instead of being reloaded.
        if (data != null) {
            loadOptimizeItems(optimizeItems);
        } else {
            // 重新加载
            reloadOptimize();
        }

        imageView = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
        imageView.setOnClickListener(new TariffOptimizeRetryClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tariff_optimize, container, false);
        return rootView;
    }
}

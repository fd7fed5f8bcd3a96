/*
 * Shows tariff brands as tariff_brands_item rows. A row is built either from a map of name and
 * info strings or from a bare title, with the info and icon hidden. onActivityCreated fetches the
 * config once, takes the data service, wires the two toolbar buttons and then starts the
 * background brand load on every call.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Map;

public class TariffBrandsFragment extends BaseFragment {

    TariffFragment tariffFragment;

    ApiClient uiHandler;
    CarrierService smsStats;
    String brandsJson;

    /**
     * Each call starts a new loader thread.
     */
    protected void loadBrands() {
        // 后台线程获取数据
        new TariffBrandsLoadThread(this).start();
    }

    /**
     * The values under name and info are cast to String, so a non-string value throws
     * ClassCastException here.
     */
    View createBrandItemView(final Map brand) {
        final View view = View.inflate(rootView.getContext(),
                R.layout.tariff_brands_item, null);
        TextView textView = (TextView) view
                .findViewById(R.id.textView_tariff_brands_item_name);
        textView.setText((String) brand.get("name"));
        textView = (TextView) view
                .findViewById(R.id.textView_tariff_brands_item_info);
        textView.setText((String) brand.get("info"));
        return view;
    }

    /**
     * Title-only row. The info text and icon are set to GONE, so only the name takes space.
     */
    View createBrandItemView(final String title) {
        final View view = View.inflate(rootView.getContext(),
                R.layout.tariff_brands_item, null);
        TextView textView2 = (TextView) view
                .findViewById(R.id.textView_tariff_brands_item_name);
        textView2.setText(title);
        textView2 = (TextView) view
                .findViewById(R.id.textView_tariff_brands_item_info);
        textView2.setVisibility(View.GONE);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.imageView_tariff_brands_item_icon);
        imageView.setVisibility(View.GONE);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            uiHandler = getConfig();
        }

        // The service is stored, but no listener is registered, so this class needs no detach
        // cleanup.
        smsStats = getDataService();
        ImageView toolbarRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
        toolbarRefresh.setOnClickListener(new TariffBrandsReloadClickListener(this));

        toolbarRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_share);
        toolbarRefresh.setOnClickListener(new TariffBrandsOpenClickListener(this));

        // Loading starts last, after both toolbar buttons are wired.
        loadBrands();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tariff_brands, container, false);
        return rootView;
    }
}

/*
 * Shows four tariff tabs, switched by a radio group and a ViewFlipper. Each tab has its own list,
 * ImageListAdapter, backing list and footer. The backing lists and adapters are built once on
 * first setup. onActivityCreated wires the tabs and lists, schedules a tab check, starts the
 * background tariff load and wires the toolbar, and onDetach takes each footer off its list.
 * postTariffUpdate queues a change-tariff dialog through handler.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TariffFragment extends BaseFragment {

    ApiClient uiHandler;
    ImageListAdapter qqtAdapter;
    ImageListAdapter szxAdapter;
    ImageListAdapter dgddAdapter;
    ImageListAdapter fourAdapter;
    List qqtList;
    List szxList;
    List dgddList;
    List fourList;
    View qqtFooter;
    View szxFooter;
    View dgddFooter;
    View fourFooter;

    CarrierService smsStats;
    String tariffsJson;

    /**
     * Each call starts a new loader thread.
     */
    final void loadTariffs() {
        new TariffLoadThread(this).start();
    }

    /**
     * The parameter order differs from the ChangeTariffDialog constructor, which takes info, warn,
     * receipt, subscriberId, note, title, level. Keep this mapping when changing either one. The
     * dialog is posted to handler instead of being built on the caller's thread.
     */
    public void postTariffUpdate(final String info, final String warn, final String title,
                                 final Integer level, final String subscriberId, final String note,
                                 boolean receipt) {
        handler.post(new ChangeTariffDialog(this, info, warn, receipt, subscriberId,
                note, title, level));
    }
@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The lists and adapters are built only here, so rows already loaded stay across later calls
    // on this instance.
    if (!initialized) {
        initialized = true;
        uiHandler = getConfig();

        qqtList = new ArrayList();
        szxList = new ArrayList();
        dgddList = new ArrayList();
        fourList = new ArrayList();

        // Each tab needs its own footer instance, because an Android View can have only one
        // parent.
        qqtFooter = View
                .inflate(rootView.getContext(), R.layout.watting_item, null);
        szxFooter = View
                .inflate(rootView.getContext(), R.layout.watting_item, null);
        dgddFooter = View
                .inflate(rootView.getContext(), R.layout.watting_item, null);
        fourFooter = View
                .inflate(rootView.getContext(), R.layout.watting_item, null);
        // Keys and view ids pair by position: name fills the name view and summary fills the info
        // view. The trailing 0 goes to the adapter unchanged.
        qqtAdapter = new ImageListAdapter(rootView.getContext(),
                qqtList, R.layout.tariff_item, new String[]{"name", "summary"},
                new int[]{R.id.textView_tariff_item_name,
                        R.id.textView_tariff_item_info}, 0);
        szxAdapter = new ImageListAdapter(rootView.getContext(),
                szxList, R.layout.tariff_item, new String[]{"name", "summary"},
                new int[]{R.id.textView_tariff_item_name,
                        R.id.textView_tariff_item_info}, 0);
        dgddAdapter = new ImageListAdapter(rootView.getContext(),
                dgddList, R.layout.tariff_item, new String[]{"name", "summary"},
                new int[]{R.id.textView_tariff_item_name,
                        R.id.textView_tariff_item_info}, 0);
        fourAdapter = new ImageListAdapter(rootView.getContext(),
                fourList, R.layout.tariff_item, new String[]{"name", "summary"},
                new int[]{R.id.textView_tariff_item_name,
                        R.id.textView_tariff_item_info}, 0);
    }

    smsStats = getDataService();

    final ViewFlipper viewFlipper = (ViewFlipper) rootView
            .findViewById(R.id.viewFlipper_tariff);
    final RadioButton radioButton_qqt = (RadioButton) rootView
            .findViewById(R.id.radioButton_tariff_qqt);
    final RadioButton radioButton_szx = (RadioButton) rootView
            .findViewById(R.id.radioButton_tariff_szx);
    final RadioButton radioButton_dgdd = (RadioButton) rootView
            .findViewById(R.id.radioButton_tariff_dgdd);
    final RadioButton radioButton_four = (RadioButton) rootView
            .findViewById(R.id.radioButton_tariff_four);
    ((RadioGroup) rootView.findViewById(R.id.radioGroup_tariff_brands))
            .setOnCheckedChangeListener(new TariffTabSwitcher(this, radioButton_qqt, viewFlipper,
                    radioButton_szx,
                    radioButton_dgdd, radioButton_four));
    // The tab check runs 100 ms later instead of inside this method. Its button order differs from
    // the switcher's, so follow each constructor's order when editing.
    handler.postDelayed(new TariffTabChecker(this, radioButton_szx,
            radioButton_dgdd, radioButton_qqt, radioButton_four), 100);
    // 设置 ListView
    ListView listView = (ListView) rootView
            .findViewById(R.id.listView_tariff_qqt);
    listView.setAdapter(qqtAdapter);
    listView.setOnItemClickListener(new QqtItemClickListener(this));
    listView = (ListView) rootView
            .findViewById(R.id.listView_tariff_szx);
    listView.setAdapter(szxAdapter);
    listView.setOnItemClickListener(new SzxItemClickListener(this));
    listView = (ListView) rootView
            .findViewById(R.id.listView_tariff_dgdd);
    listView.setAdapter(dgddAdapter);
    listView.setOnItemClickListener(new DgddItemClickListener(this));
    listView = (ListView) rootView
            .findViewById(R.id.listView_tariff_four);
    listView.setAdapter(fourAdapter);
    listView.setOnItemClickListener(new FourItemClickListener(this));

    // Loading starts after every list has its adapter.
    loadTariffs();
    ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
    imageView.setOnClickListener(new TariffTitleClickListener(this));
    imageView = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
    imageView.setOnClickListener(new TariffRetryClickListener(this));
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tariff, container, false);
        return rootView;
    }

    /**
     * Takes each tab's footer off its ListView before the base class detaches.
     */
    @Override
    public void onDetach() {
        ((ListView) rootView.findViewById(R.id.listView_tariff_qqt))
                .removeFooterView(qqtFooter);
        ((ListView) rootView.findViewById(R.id.listView_tariff_szx))
                .removeFooterView(szxFooter);
        ((ListView) rootView.findViewById(R.id.listView_tariff_dgdd))
                .removeFooterView(dgddFooter);
        ((ListView) rootView.findViewById(R.id.listView_tariff_four))
                .removeFooterView(fourFooter);
        super.onDetach();
    }
}

/*
 * Shows per-app data usage for the month and for the day in two lists inside a ViewFlipper. A
 * radio group switches between them, and its listener also receives a header text view. loadApps
 * hides the flipper, shows a waiting view and starts a loader thread, guarded by loading. A load
 * is skipped when dataLoaded is true. The lists and adapters are created once and attached to the
 * new ListViews on every activity creation.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetAppFragment extends OpenBizBaseFragment {

    boolean loading;
    /**
     * 数据是否已加载过
     */
    boolean dataLoaded;

    CarrierService dataService;
    List monthApps;
    List dayApps;
    ImageListAdapter monthAdapter;
    ImageListAdapter dayAdapter;

    /**
     * 加载APP流量占比
     */
    private void loadApps() {
        // While loading is true a second call starts no other thread; this method only ever sets
        // the flag.
        if (!loading) {
            // The flipper is hidden, and the waiting area is cleared before one waiting view is
            // added, so repeated loads do not stack waiting views.
            ViewFlipper flipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper_net_app);
            flipper.setVisibility(View.GONE);
            LinearLayout load = (LinearLayout)rootView.findViewById(R.id.linearLayout_waitting);
            load.removeAllViews();
            load.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));
            loading = true;
            AppUsageLoader appLoader = new AppUsageLoader(this);
            appLoader.start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!initialized) {
            // 做一些初始化的工作
            initialized = true;
            // The service, both lists and both adapters are created only on the first pass; each
            // adapter is given the list instance created just above it.
            dataService = getDataService();
            monthApps = new ArrayList();
            dayApps = new ArrayList();
            // Both adapters bind the keys icon, name, val3g and valw, in that order, to the icon,
            // name, _3g and _wifi views of net_app_item.
            monthAdapter = new ImageListAdapter(
                    rootView.getContext(),
                    monthApps,
                    R.layout.net_app_item,
                    new String[]{"icon",
                            "name",
                            "val3g",
                            "valw"},
                    new int[]{R.id.imageView_net_app_item_icon,
                            R.id.textView_net_app_item_name,
                            R.id.textView_net_app_item_3g,
                            R.id.textView_net_app_item_wifi},
                    0);

            dayAdapter = new ImageListAdapter(
                    rootView.getContext(),
                    dayApps,
                    R.layout.net_app_item,
                    new String[]{"icon",
                            "name",
                            "val3g",
                            "valw"},
                    new int[]{R.id.imageView_net_app_item_icon,
                            R.id.textView_net_app_item_name,
                            R.id.textView_net_app_item_3g,
                            R.id.textView_net_app_item_wifi},
                    0);
        }

        ListView listView1 = (ListView)rootView.findViewById(R.id.listView_net_app_day);
        ListView listView2 = (ListView)rootView.findViewById(R.id.listView_net_app_month);

        // Adapters are set on each pass because onCreateView inflates a new layout, so these
        // ListViews are new.
        listView1.setAdapter(dayAdapter);
        // 绑定数据到视图
        listView2.setAdapter(monthAdapter);

        // 加载APP流量占比
        if (!dataLoaded) {
            // Skipped once dataLoaded is true, so the lists already held are shown without a new
            // load.
            loadApps();
        }

        ViewFlipper flipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper_net_app);
        TextView header = (TextView)rootView.findViewById(R.id.textView_net_app_head);
        RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup_net_app);
        RadioButton radioButton1 = (RadioButton)rootView.findViewById(R.id.radioButton_net_app_month);
        RadioButton radioButton2 = (RadioButton)rootView.findViewById(R.id.radioButton_net_app_day);
        // The listener gets both buttons, the flipper and the header.
        radioGroup.setOnCheckedChangeListener(new PeriodCheckListener(
                this,
                radioButton1,
                flipper,
                header,
                radioButton2));

        ImageView details = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        details.setOnClickListener(new NetAppDetailsListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.net_app, container, false);
        return rootView;
    }

}

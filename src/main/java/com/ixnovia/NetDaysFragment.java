/*
 * Shows daily data usage in a list, with a click listener on each day. If data is not ready when
 * the view is built, it hides the list, shows a waiting view and starts a loader thread guarded by
 * loading. When dataReady is true, a later view creation attaches the adapter directly. The
 * adapter is built over dayItems and also receives the fragment itself.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetDaysFragment extends OpenBizBaseFragment {

    boolean loading;
    boolean dataReady;

    CarrierService dataService;
    List dayItems;
    ImageListAdapter dayAdapter;

    /**
     * 小时流量
     */
    SparseArray hourMap;
    /**
     * 每天的流量
     */
    SparseArray dayMap;

    /**
     * 启动线程加载每日流量
     */
    private void loadDays() {
        // While loading is true no second loader thread is started.
        if (!loading) {
            loading = true;
            DaysLoader daysLoader = new DaysLoader(this);
            daysLoader.start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!initialized) {
            // 做一些初始化的工作
            initialized = true;
            // Created only on the first pass, so later view creations reuse the same list and
            // adapter.
            dataService = getDataService();
            hourMap = new SparseArray();
            dayItems = new ArrayList();
            dayAdapter = new DateUnderlineAdapter(
                    this,
                    rootView.getContext(),
                    dayItems,
                    R.layout.net_days_item,
                    new String[]{"date", "value"},
                    new int[]{R.id.textView_net_days_item_date, R.id.textView_net_days_item_value},
                    0);
        }

        ListView listView = (ListView)rootView.findViewById(R.id.listView_net_days);

        // In the not-ready branch the adapter is not set here and the list stays hidden behind the
        // waiting view.
        if (dataReady) {
            listView.setAdapter(dayAdapter);
        } else {
            listView.setVisibility(View.GONE);
            LinearLayout load = (LinearLayout)rootView.findViewById(R.id.linearLayout_waitting);
            load.removeAllViews();
            load.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));
            loadDays(); // 加载
        }

        // 设置某日流量点击事件，详情
        listView.setOnItemClickListener(new DayItemClickListener(this));

        //详情
        ImageView details = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        details.setOnClickListener(new NetDaysDetailsListener(this));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.net_days, container, false);
        return rootView;
    }

}

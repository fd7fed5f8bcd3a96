/*
 * Holds a year, month and day set through setDate and shows hourly data usage in a list, using the
 * same row layout as the daily list. On activity creation it attaches the adapter when dataReady
 * is true. Otherwise it hides the list, shows a waiting view and starts a loader thread guarded by
 * loading. The list and adapter are created once.
 */
package com.ixnovia;

import android.os.Bundle;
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

public class NetDaysViewFragment extends BaseFragment {

    boolean loading;
    boolean dataReady;

    CarrierService dataService;
    List hourItems;
    ImageListAdapter hourAdapter;

    int year;
    int month;
    /**
     * 当前天
     */
    int day;

    /**
     * 启动线程加载每小时流量
     */
    private void loadHourly() {
        // While loading is true no second loader thread is started.
        if (!loading) {
            loading = true;
            HoursLoader hoursLoader = new HoursLoader(this);
            hoursLoader.start();
        }
    }

    /**
     * Only assigns the three fields and starts no load, so a call after loading has begun does not
     * trigger a reload.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!initialized) {
            // 做一些初始化的工作
            initialized = true;
            dataService = getDataService();
            hourItems = new ArrayList();
            // The keys hour and value fill the date and value text views of net_days_item, so the
            // hour appears where the daily list shows the date.
            hourAdapter = new ImageListAdapter(
                    rootView.getContext(),
                    hourItems,
                    R.layout.net_days_item,
                    new String[]{"hour", "value"},
                    new int[]{R.id.textView_net_days_item_date, R.id.textView_net_days_item_value},
                    0);
        }

        ListView hoursList = (ListView)rootView.findViewById(R.id.listView_net_days_hour);

        // In the not-ready branch the adapter is not set here and the list stays hidden behind the
        // waiting view.
        if (dataReady) {
            hoursList.setAdapter(hourAdapter);
        } else {
            hoursList.setVisibility(View.GONE);
            LinearLayout wait = (LinearLayout)rootView.findViewById(R.id.linearLayout_waitting);
            wait.removeAllViews();
            wait.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));
            loadHourly();
        }

        //详情
        ImageView details = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        details.setOnClickListener(new NetDaysViewDetailsListener(this));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.net_days_view, container, false);
        return rootView;
    }

}

/*
 * Drives the growth-zone summary screen. onActivityCreated fetches the service and config once,
 * then on every call starts a user-info load, writes the service's optimize-day count into two
 * labels, and wires the top-bar images and three section rows to listeners that each receive this
 * fragment. The help tip text gets a listener of its own. The fragment is never registered as a
 * service listener, so there is no onDetach cleanup.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

public class GrowthZoneFragment extends BaseFragment {

    TimeLineFragment timeLineFragment;
    MobileRecordFragment mobileRecordFragment;
    MyTaskFragment myTaskFragment;
    GrowthZoneHelpFragment growthZoneHelpFragment;
    ApiClient dataManager;
    private CarrierService presenter;
    String message;

    /**
     * message is cleared before the thread starts, so a message left from an earlier load is not
     * shown with the new data.
     */
    final void loadData() {
        this.message = null;
        new GrowthZoneUserInfoThread(this).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            this.presenter = this.getDataService();
            this.dataManager = this.getConfig();
        }
        // The load starts even when presenter is null; only the day labels depend on the service.
        loadData();
        if (presenter != null) {
            // If the service reports 12 days, the first label reads "12" and the second reads
            // "12天", the Chinese unit for days.
            int days = presenter.getOptimizeDays();
            TextView dayView = (TextView) this.rootView.findViewById(R.id.textView_growth_zone_opt);
            dayView.setText(Integer.toString(days));
            dayView = (TextView) this.rootView.findViewById(R.id.textView_growth_zone_opt2);
            dayView.setText(days + "天");
        }
        ImageView reload = (ImageView) this.rootView.findViewById(R.id.imageView_top_refresh);
        reload.setOnClickListener(new GrowthZoneRefreshClickListener(this));
        ImageView refresh = (ImageView) this.rootView.findViewById(R.id.imageView_top_share);
        refresh.setOnClickListener(new GrowthZoneReloadClickListener(this));
        LinearLayout timeLine = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_growth_zone_time);
        timeLine.setOnClickListener(new GrowthZoneTimeLineClickListener(this));
        LinearLayout record = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_growth_zone_buy);
        record.setOnClickListener(new GrowthZoneMobileRecordClickListener(this));
        LinearLayout task = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_zone_task);
        task.setOnClickListener(new GrowthZoneMyTaskClickListener(this));
        TextView help = (TextView) this.rootView.findViewById(R.id.textView_growth_zone_how_tip);
        help.setOnClickListener(new GrowthZoneHelpClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.growth_zone, container, false);
        return rootView;
    }

}

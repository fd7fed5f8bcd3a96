/*
 * Sets up the tariff cloud screen. It clears the settings remind flag and hides its red-point
 * badges, reads the SIM subscriber id, and then either shows the need-optimize text or starts two
 * background loads for tag and optimize data. Four maps created on first setup act as caches, and
 * two of them go to the tag loader. Service callbacks go to a separate CheckCallbackAdapter held
 * in cloudListener, which onActivityCreated registers and onDetach removes.
 */
package com.ixnovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class TariffCloudFragment extends BaseFragment {
    static final String logTag = TariffCloudFragment.class.getSimpleName();

    ApiClient uiHandler;
    Map brandCache;
    Map trafficCache;
    Map tagCache;
    Map userCache;
    TariffOptimizeFragment optimizeFragment;
    AreaTrafficFragment areaTrafficFragment;
    UserTagShowFragment userTagFragment;
    CarrierService smsStats;
    String bizsJson;
    String subscriberId;
    private SharedPreferences settingPrefs;

    /**
     * Created once per instance, so the same object can be removed in onDetach. The service gets
     * this adapter as its listener, not the fragment.
     */
    private SyncListener cloudListener = new CheckCallbackAdapter(this);

    /**
     * Puts the need_optimize string into four labels and empties the number label.
     */
    final void showNeedOptimize() {
        final TextView optimizeTitle = (TextView) rootView.findViewById(R.id.optimize_title);
        final TextView optimizeSubtitle = (TextView) rootView.findViewById(R.id.optimize_subtitle);
        final TextView optimizeNum = (TextView) rootView.findViewById(R.id.optimize_num);
        final TextView optimizeNumTip = (TextView) rootView.findViewById(R.id.optimize_num_tip);
        final TextView optimizeInfo = (TextView) rootView.findViewById(R.id.optimize_info);

        optimizeTitle.setText(resources.getString(R.string.need_optimize));
        optimizeSubtitle.setText(resources.getString(R.string.need_optimize));
        optimizeNum.setText("");
        optimizeNumTip.setText(resources.getString(R.string.need_optimize));
        optimizeInfo.setText(resources.getString(R.string.need_optimize));
    }

    void loadOptimizeData(String subscriberId) {
        new OptimizeLoader(this, subscriberId).start();
    }

    /**
     * Does nothing while uiHandler is null, i.e. before the first onActivityCreated or when
     * getConfig gave null. Otherwise it starts a tag loader with the given maps.
     */
    public void loadCloudData(final Map tariffBrands, final Map userUsages,
                              final String subscriberId) {
        if (uiHandler != null) {
            new TariffTagLoader(this, subscriberId, tariffBrands,
                    userUsages).start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The caches and prefs are created only on the first call, so they are kept across later
        // calls on this instance.
        if (!initialized) {
            initialized = true;
            uiHandler = getConfig();
            brandCache = new HashMap();
            trafficCache = new HashMap();
            userCache = new HashMap();
            tagCache = new HashMap();
            // MODE_PRIVATE limits the preferences file to this app.
            settingPrefs = getActivity().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME",
                    getActivity().MODE_PRIVATE);
        }

        // Opening this screen turns the remind flag off and hides both red point views. One is
        // looked up under mainActivity.pushMenuView and the other in mainActivity itself, using the
        // same id.
        if (settingPrefs != null) {
            // commit writes synchronously, so the flag is stored before the badges are hidden.
            SharedPreferences.Editor editor = settingPrefs.edit();
            editor.putBoolean("setting_opt_is_remind_point", false);
            editor.commit();
            TextView redPointTab = (TextView) mainActivity.pushMenuView.findViewById(R.id
                    .textView_red_point);
            redPointTab.setVisibility(View.GONE);
            TextView redPointModel = (TextView) mainActivity.findViewById(R.id
                    .textView_red_point);
            redPointModel.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
        imageView.setOnClickListener(new TariffCloudOpenClickListener(this));

        smsStats = getDataService();
        if (smsStats != null)
            smsStats.addListener(cloudListener);
        TelephonyManager tm = (TelephonyManager) rootView.getContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId needs the phone-state permission. The id is read before the branch below
        // because both loaders take it.
        this.subscriberId = tm.getSubscriberId();
        // A ready service only shows the need-optimize text. Otherwise both cloud loads start,
        // using the shared brand and traffic caches.
        if (smsStats != null && smsStats.isReady()) {
            showNeedOptimize();
        } else {
            loadCloudData(brandCache, trafficCache, this.subscriberId);
            loadOptimizeData(this.subscriberId);
        }
        imageView = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
        imageView.setOnClickListener(new TariffCloudRefreshClickListener(this));
        LinearLayout areaTraffic = (LinearLayout) rootView.findViewById(R.id.area_traffic);
        LinearLayout selectUserTag = (LinearLayout) rootView.findViewById(R.id.select_user_tag);
        areaTraffic.setOnClickListener(new AreaTrafficOpenClickListener(this));
        selectUserTag.setOnClickListener(new UserTagOpenClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tariff_cloud, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Removes the adapter, not the fragment, to match what onActivityCreated added.
        if (smsStats != null)
            smsStats.removeListener(cloudListener);
        super.onDetach();
    }
}

/*
 * Lists data add-on packages in a grid of four cells per row. Each cell shows a data size and a
 * fee and gets a click listener carrying the package id. loadPackages starts a loader thread, and
 * fillPackageItems turns a list of maps into grid cells, taking the size from packageValue or
 * parsing it from the summary text. On activity creation the fragment creates its lists and
 * formatter once, sets the add-on reminder flag in shared preferences to false and starts a load.
 */
package com.ixnovia;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetAddFragment extends BaseFragment {

    private final String netType = "net";
    CarrierService dataService;
    String packagesJson;
    SparseArray valueMap;
    List feeList;
    List summaryList;
    List packageList;
    ApiClient settings;
    private SharedPreferences prefs;
    private DecimalFormat feeFormat;

    /**
     * 加载流量包名单
     */
    final void loadPackages() {
        NetAddLoader loader = new NetAddLoader(this);
        loader.start();
    }

    /**
     * Map中包含 Package 的信息
     * 
     * @param packages 流量包
     * @param gridHost 填充的父视图
     * @param bdColor 背景资源ID
     */
    void fillPackageItems(List packages, LinearLayout gridHost, int bdColor) {
        // A new horizontal row starts at indices 0, 4, 8 and so on, so 10 packages give rows of 4,
        // 4 and 2. Each map must hold an Integer "id", and a packageFee, if present, must be a
        // Double. feeFormat must already be set by onActivityCreated.
        LinearLayout line = null;

        for (int i = 0; i < packages.size(); ++i) {
            // 每行4项
            Map packageItem = (Map)packages.get(i);

            if ((i % 4) == 0) {
                line = new LinearLayout(rootView.getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                gridHost.addView(line);
            }

            View view = View.inflate(rootView.getContext(), R.layout.net_add_item, null);
            // R.drawable.lib keeps the layout's own background. Any other id is applied to the
            // cell's first child when the cell's root is a LinearLayout.
            if (bdColor != R.drawable.lib) {
                if (view instanceof LinearLayout) {
                    ((LinearLayout)view).getChildAt(0).setBackgroundResource(bdColor);
                }
            }

            int id = ((Integer)packageItem.get("id")).intValue(); // 业务ID
            view.setOnClickListener(new BizViewClickListener(this, id));

            // 确定流量大小
            Integer value = 0;
            Object mb = packageItem.get("packageValue");
            // packageValue is taken as megabytes when it is an Integer; anything else falls back
            // to the summary text.
            if (mb instanceof Integer) {
                value = (Integer)mb;
            } else {
                // 否则，从描述中解析
                final String regex1 = "\\d+M";
                final String regex2 = "\\d+";
                String summary = (String)packageItem.get("summary");
                if (summary != null) {
                    // Megabytes are tried first, then gigabytes multiplied by 1024: summary "500M"
                    // gives 500 and "2G" gives 2048. If neither lookup yields digits, value stays
                    // 0 and the cell reads "0MB".
                    String sizeText1 = DownloadUtils.findFirstMatch(summary, regex1);
                    if (sizeText1 != null) {
                        // 找到以M为单位的流量数值
                        String val = DownloadUtils.findFirstMatch(sizeText1, regex2);
                        if (val != null) {
                            value = DownloadUtils.toInt(val);
                        }

                    } else {
                        sizeText1 = DownloadUtils.findFirstMatch(summary, "\\d+G");
                        if (sizeText1 != null) {
                            sizeText1 = DownloadUtils.findFirstMatch(sizeText1, regex2);
                        }

                        if (sizeText1 != null) {
                            value = DownloadUtils.toInt(sizeText1) * 1024;
                        }
                    }
                }
            }

            // 显示流量大小
            TextView text = (TextView)view.findViewById(R.id.textView_net_add_item_name);
            // Integer division truncates: 2048 shows "2G", 1536 shows "1G", and 500 shows "500MB".
            if (value.intValue() >= 1024) {
                text.setText((value / 1024) + "G");
            } else {
                text.setText(value + "MB");
            }

            // 显示流量包费用
            Double fee = (Double)packageItem.get("packageFee");
            // A missing fee is shown as 0.
            if (fee == null) {
                fee = Double.valueOf(0);
            }

            text = (TextView)view.findViewById(R.id.textView_net_add_item_fee);
            // The pattern "0.0" keeps one decimal: 5 gives "5.0元" and 12.34 gives "12.3元".
            String feeText = feeFormat.format(fee);
            feeText += "元";
            text.setText(feeText);

            if (line != null) {
                line.addView(view);
            }
        }
    }

    /**
     * 只显示名称的列表项
     * 
     * @param tariffs 名称
     * @return 列表项
     */
    View createNetPlaceholder(String tariffs) {
        // Name-only row: the icon and info text are set to GONE and only the name is filled.
        final View item = View.inflate(rootView.getContext(), R.layout.tariff_item, null);
        final ImageView icon = (ImageView)item.findViewById(R.id.imageView_tariff_item_icon);
        icon.setVisibility(View.GONE);

        final TextView resume = (TextView)item.findViewById(R.id.textView_tariff_item_info);
        resume.setVisibility(View.GONE);

        final TextView name = (TextView)item.findViewById(R.id.textView_tariff_item_name);
        name.setText(tariffs);

        return item;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists, SparseArray, formatter and preferences are created only on the first pass.
        if (!initialized) {
            initialized = true;
            // 做一些初始化的工作
            settings = getConfig();
            packageList = new ArrayList();
            summaryList = new ArrayList();
            feeList = new ArrayList();
            valueMap = new SparseArray();
            feeFormat = new DecimalFormat("0.0");
            prefs = getActivity().getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);
        }

        // Every activity creation sets the reminder flag to false. commit writes synchronously and
        // returns a result, which is ignored here.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setting_net_add_is_remind_point", false);
            editor.commit();
        }

        dataService = getDataService();

        ImageView help = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        help.setOnClickListener(new NetAddDetailsListener(this));
        // 重新加载事件
        ImageView reload = (ImageView)rootView.findViewById(R.id.imageView_top_refresh);
        reload.setOnClickListener(new NetAddRetryListener(this));

        // 加载数据
        loadPackages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.net_add, container, false);
        return rootView;
    }

}

/*
 * Shows the user's current tariff. Loading runs on background threads, and showLoading and
 * showContent switch the screen between a progress host and a content host. Data service callbacks
 * post UI updates to handler. A business update also starts a thread that loads details for the
 * content it carries. The fragment registers as a service listener on activity creation and
 * removes itself on detach.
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

import java.util.Date;

public class MyTariffFragment extends BaseFragment {

    CarrierService dataService;
    ApiClient settings;

    /**
     * 资费名称
     */
    String optimizeJson;
    /**
     * 资费详情
     */
    String tariffInfo;
    /**
     * 显示资费详情的Fragment
     */
    TariffViewFragment tariffView;

    /**
     * 启动线程加载资费信息
     */
    final void loadTariffs() {
        // Each call creates and starts a new thread; there is no loading flag here.
        MyTariffLoaderThread tariffThread = new MyTariffLoaderThread(this);
        tariffThread.start();
    }

    /**
     * “我的资费”列表项
     * 
     * @param tariffs 资费名称
     * @return 列表项
     */
    View createTariffItem(String tariffs) {
        // Builds a row that shows only the name: the icon and info text are set to GONE so they
        // take no space.
        final View item = View.inflate(rootView.getContext(), R.layout.tariff_item, null);
        final ImageView icon = (ImageView)item.findViewById(R.id.imageView_tariff_item_icon);
        icon.setVisibility(View.GONE);

        final TextView resume = (TextView)item.findViewById(R.id.textView_tariff_item_info);
        resume.setVisibility(View.GONE);

        final TextView name = (TextView)item.findViewById(R.id.textView_tariff_item_name);
        name.setText(tariffs);

        return item;
    }

    /**
     * 显示加载数据
     */
    final void showLoading() {
        // Clearing the progress host before adding keeps a single waiting view when this is called
        // repeatedly; the content host is hidden, not cleared.
        LinearLayout progressHost = (LinearLayout)rootView.findViewById(R.id.linearLayout_waitting);
        LinearLayout contentHost = (LinearLayout)rootView.findViewById(R.id.linearLayout_mytariff);
        contentHost.setVisibility(View.GONE);
        progressHost.removeAllViews();
        progressHost.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null)); // 加入等待视图
    }

    /**
     * 显示加载到的数据
     */
    final void showContent() {
        // Reverses showLoading: the content becomes visible and the waiting view is removed.
        LinearLayout progressHost = (LinearLayout)rootView.findViewById(R.id.linearLayout_waitting);
        LinearLayout contentHost = (LinearLayout)rootView.findViewById(R.id.linearLayout_mytariff);
        contentHost.setVisibility(View.VISIBLE);
        progressHost.removeAllViews();
    }

    @Override
    public void onBalanceUpdated(int noticeResultCode, String message) {
        // Only result code 0 posts the name tip; message is not used.
        if (noticeResultCode == 0) {
            this.handler.post(new MyTariffNameTipRunnable(this));
        }
    }

    @Override
    public void onBizUpdated(String type, String title, String content, String url, Date timestamp) {
        // Each business update posts the name change and also starts a separate thread for the
        // details of the same content, so the name can show before the details finish.
        this.handler.post(new MyTariffNameUpdater(this, content));
        new MyTariffInfoLoaderThread(this, content).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // settings is fetched only on the first pass; later activity creations reuse it.
        if (!initialized) {
            // 做一些初始化的工作
            initialized = true;
            settings = getConfig();
        }

        dataService = getDataService();
        if (dataService != null) {
            // Runs on every activity creation and is paired with removeListener in onDetach.
            dataService.addListener(this);
            dataService.queryBaseInfo(0L, 600000L); // 10分钟
        }

        // 重新加载事件
        ImageView reload = (ImageView)rootView.findViewById(R.id.imageView_top_refresh);
        reload.setOnClickListener(new MyTariffRefreshClickListener(this));

        // 加载数据
        loadTariffs();

        ImageView details = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        details.setOnClickListener(new MyTariffTagClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.mytariff, container, false);
        // rootView is kept because every later view lookup in this class goes through it.
        return rootView;
    }

    @Override
    public void onDetach() {
        // Undoes the addListener call made in onActivityCreated.
        if (dataService != null) {
            dataService.removeListener(this);
        }

        super.onDetach();
    }

}

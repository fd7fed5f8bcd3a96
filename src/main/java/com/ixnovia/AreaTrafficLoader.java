/*
 * Loads the area traffic JSON on a background thread and fills the area screen through Runnables
 * posted to the fragment's handler. The raw reply is kept in fragment.pendingTag, so a run that
 * finds it set parses it again without a new query, while a rejected reply is cleared so the next
 * run queries again. The first three tariff entries fill fixed top-three views, each app entry
 * becomes an inflated row, and app icons are fetched afterwards by a ListImageLoadThread.
 */
package com.ixnovia;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AreaTrafficLoader extends Thread {
    final AreaTrafficFragment fragment;

    AreaTrafficLoader(AreaTrafficFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // A query is made only when no earlier reply is held; without a network the tag stays
        // null, so the check below posts the load error.
        if (fragment.pendingTag == null) {
            if (fragment.isNetworkAvailable()) {
                // The EmptyRunnable is queued before the query starts.
                fragment.handler.post(new EmptyRunnable(this));
                // 获取当前地区数据
                fragment.pendingTag = fragment.config
                        .queryAreaTraffic(fragment.subscriberId);
            } else {
                fragment.handler.post(new NoOpRunnable(this));
            }
        }
        // A reply is used only if it begins with '{' and ends with '}'; an empty string or a
        // plain-text error reply fails here and is discarded.
        if (fragment.pendingTag == null
                || !fragment.pendingTag.startsWith("{")
                || !fragment.pendingTag.endsWith("}")) {
            // 无内容或格式不正确
            fragment.pendingTag = null;
            fragment.handler.post(new ShowLoadErrorRunnable(this));
        } else {
            List<String> urlList = new ArrayList<String>();
            final List<ImageView> imageViewList = new ArrayList<ImageView>();
            // Posts queued before a JSONException stay queued, so a late parse failure can leave
            // the screen partly filled; the exception is only logged.
            try {
                // 地区应用热度list
                final JSONObject json = new JSONObject(
                        fragment.pendingTag);
                // 取出业务Json数据
                final JSONObject data = json.optJSONObject("data");
                // When data is missing nothing is posted, so the screen keeps its earlier content
                // and no error is shown.
                if (data != null) {
                    // 取出资费列表
                    final JSONArray tariffList = data.optJSONArray("tariffList");
                    if (tariffList != null && tariffList.length() > 0) {
                        for (int i = 0; i < tariffList.length(); i++) {
                            final JSONObject item = tariffList.optJSONObject(i);
                            final String name = item.optString("tname");
                            // 占比
                            final Double percent = item.optDouble("percent");
                            // Every entry is read, but only indexes 0, 1 and 2 reach the screen; a
                            // fourth entry falls into default. A missing or non-numeric percent
                            // reaches the setter as NaN from optDouble.
                            switch (i) {
                            case 0:
                                // 占比设置
                                final TextView top_p1 = (TextView) fragment.rootView
                                        .findViewById(R.id.area_top_p1);
                                // 名称设置
                                final TextView top_n1 = (TextView) fragment.rootView
                                        .findViewById(R.id.area_top_n1);
                                // Views are looked up on this thread but changed only inside the
                                // posted setter, which runs on the handler's thread.
                                fragment.handler
                                        .post(new PercentTextSetter(this,
                                                top_n1, name, top_p1, percent));
                                break;
                            case 1:
                                // 占比设置
                                final TextView top_p2 = (TextView) fragment.rootView
                                        .findViewById(R.id.area_top_p2);
                                // 名称设置
                                final TextView top_n2 = (TextView) fragment.rootView
                                        .findViewById(R.id.area_top_n2);
                                // The second slot uses PercentTextSetterAlt and the third
                                // HomeUsageTextRunnable, so each slot's formatting lives in its
                                // own class.
                                fragment.handler
                                        .post(new PercentTextSetterAlt(this,
                                                top_n2, name, top_p2, percent));
                                break;
                            case 2:
                                // 占比设置
                                final TextView top_p3 = (TextView) fragment.rootView
                                        .findViewById(R.id.area_top_p3);
                                // 名称设置
                                final TextView top_n3 = (TextView) fragment.rootView
                                        .findViewById(R.id.area_top_n3);
                                fragment.handler.post(new HomeUsageTextRunnable(
                                        this, top_n3, name, top_p3, percent));
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    // 取出应用热度列表
                    final JSONArray appList = data.optJSONArray("appList");
                    // Rows are built only when appList has entries; otherwise the layout keeps
                    // what it showed before.
                    if (appList != null && appList.length() > 0) {
                        // 应用热度列表组件
                        final LinearLayout appListLayout = (LinearLayout) fragment.rootView
                                .findViewById(R.id.area_app_list);
                        // The rows of an earlier run go first, so a refresh does not repeat them.
                        fragment.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                appListLayout.removeAllViews();
                            }
                        });
                        // The handler runs posts in order, so the clearing Runnable above runs
                        // before any ItemViewAdder queued by this loop.
                        for (int i = 0; i < appList.length(); i++) {
                            // Each row is inflated here, off the UI thread, and attached to
                            // appListLayout later by ItemViewAdder.
                            final JSONObject item = appList.optJSONObject(i);
                            // 每条记录视图
                            final View layout = View.inflate(fragment.rootView
                                    .getContext(),
                                    R.layout.area_traffic_app_item, null);
                            // 应用图标组件
                            final ImageView imageViewAppLogo = (ImageView) layout
                                    .findViewById(R.id.area_app_logo);
                            // 应用图标及应用名
                            final JSONObject app = item.optJSONObject("app");
                            // The URL and the ImageView are added together and only for entries
                            // with an app object, so index k of urlList pairs with index k of
                            // imageViewList; entries without one get a row but no icon.
                            if (app != null) {
                                // 应用图标URL及组件
                                urlList.add(app.optString("path", ""));
                                imageViewList.add(imageViewAppLogo);
                            }
                            final TextView appName = (TextView) layout
                                    .findViewById(R.id.area_app_name);
                            fragment.handler.post(new ItemViewAdder(this,
                                    appName, item.optString("aname"),
                                    appListLayout, layout));
                        }
                    }

                    // 开线程加载图片
                    final ListImageLoadThread iconThread = new ListImageLoadThread(
                            this, urlList, imageViewList);
                    // The icon thread starts whenever data is present, even when both lists are
                    // empty because appList was missing.
                    iconThread.start();
                }
            } catch (JSONException e) {
                // Json解析异常日志打印
                Log.e(AreaTrafficFragment.TAG, "解析帮助json数据出错", e);
            }
        }
    }
}

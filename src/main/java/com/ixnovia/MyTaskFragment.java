/*
 * Builds a task list in which each row shows a description, an optional thumbnail and a completion
 * status text derived from its counters. reloadTasks clears the previous JSON and the pending
 * image maps, then starts a loader thread. For each row with an image path, createTaskItem records
 * the thumbnail's full URL and its waiting layout in two maps keyed by the same ImageView, so the
 * two maps stay paired. The maps and settings are created in the initialized block, so
 * onActivityCreated must run before any row is built. A radio group listener receives the three
 * task buttons and the view flipper.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;
import com.ixrara.util.DownloadUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyTaskFragment extends OpenBizBaseFragment {

    /**
     * Set to true when reloadTasks starts a loader.
     */
    boolean loading;
    String tasksJson;
    ApiClient settings;

    BitmapCache taskManager;
    final String TAG = MyTaskFragment.class.getSimpleName();
    /**
     * Map<ImageView, TaskImageURL>
     */
    Map pendingImageUrls;
    /**
     * Map<ImageView, LoadingView>
     */
    Map pendingImageLayouts;

    /**
     * 生成任务列表项，有图片时先显示等待视图并记下图片URL。
     * 
     * @param task 任务信息
     * @return 列表项
     */
    View createTaskItem(JSONObject task) {
        // An image path counts as present only when it is non-empty and not the literal text
        // "null". The full URL is the configured base URL followed by that path. The thumbnail is
        // hidden and a waiting view shown in its place.
        View item = View.inflate(rootView.getContext(), R.layout.mytask_item, null);
        ImageView thumb = (ImageView)item.findViewById(R.id.imageView_task_img);
        String imgPath = task.optString("imgPath");

        if (!DownloadUtils.isEmpty(imgPath) && !"null".equals(imgPath)) {
            // 有图片URL
            thumb.setVisibility(View.GONE);

            // 显示加载视图，再加载图片
            LinearLayout loadingLayout = (LinearLayout)item.findViewById(R.id.linearLayout_waitting);
            loadingLayout.removeAllViews();
            loadingLayout.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));

            // 记录下图片URL
            pendingImageUrls.put(thumb, settings.getBaseUrl() + imgPath);
            pendingImageLayouts.put(thumb, loadingLayout);
        }

        // 任务描述
        TextView content = (TextView)item.findViewById(R.id.textView_task_content);
        String contentText = task.optString("content");
        content.setText(contentText);

        // 任务完成情况
        TextView finish = (TextView)item.findViewById(R.id.textView_task_finish);
        // Missing fields default to finishNum 0, frequency 0 and rule -1. Rule 0 selects today
        // wording, rule 1 this-week wording, and any other value wording without a period.
        int finishNum = task.optInt("finishNum", 0);
        int frequency = task.optInt("frequency", 0);
        int rule = task.optInt("rule", -1);

        // There are three states: none done, partly done (finishNum below frequency), and at or
        // over frequency. Example with rule 1 and frequency 3: finishNum 2 gives "本周已完成2次", and
        // finishNum 3 gives "本周已到上限".
        if (finishNum == 0) {
            if (rule == 0) {
                finish.setText("今日未完成");
            } else
                if (rule == 1) {
                    finish.setText("本周未完成");
                } else {
                    finish.setText("未完成");
                }
        } else
            if (finishNum < frequency) {
                if (rule == 0) {
                    finish.setText("今日已完成" + finishNum + "次");
                } else
                    if (rule == 1) {
                        finish.setText("本周已完成" + finishNum + "次");
                    } else {
                        finish.setText("已完成" + finishNum + "次");
                    }
            } else {
                // At or above frequency, a frequency of 1 reads as plain completion and any other
                // frequency as the limit reached. With the default frequency 0, any positive
                // finishNum lands here and shows the limit text.
                if (rule == 0) {
                    if (frequency == 1) {
                        finish.setText("今日已完成");
                    } else {
                        finish.setText("今日已到上限");
                    }
                } else
                    if (rule == 1) {
                        if (frequency == 1) {
                            finish.setText("本周已完成");
                        } else {
                            finish.setText("本周已到上限");
                        }
                    } else {
                        if (frequency == 1) {
                            finish.setText("已完成");
                        } else {
                            finish.setText("完成次数已到上限");
                        }
                    }
            }

        return item;
    }

    final void reloadTasks() {
        // Clearing both maps drops the entries for rows built from the previous data before new
        // rows are made.
        tasksJson = null;
        pendingImageUrls.clear();
        pendingImageLayouts.clear();
        loading = true;
        // Each call starts a new thread; loading is set here but not checked.
        MyTaskLoaderThread loaderThread = new MyTaskLoaderThread(this);
        loaderThread.start();
    }

    /**
     * 只显示名称的列表项
     * 
     * @param tariffs 名称
     * @return 列表项
     */
    View createTariffPlaceholder(String tariffs) {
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

        // settings, both maps and the BitmapCache are created once; on later passes the same maps
        // are kept and emptied by reloadTasks.
        if (!initialized) {
            // 做一些初始化的工作
            initialized = true;
            settings = getConfig();
            pendingImageUrls = new HashMap();
            pendingImageLayouts = new HashMap();
            taskManager = new BitmapCache(this.rootView.getContext());
        }

        // 重新加载事件
        ImageView reload = (ImageView)rootView.findViewById(R.id.imageView_top_refresh);
        reload.setOnClickListener(new MyTaskRefreshClickListener(this));
        // 切换任务标签
        ViewFlipper flipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper_task_list);
        RadioButton task1 = (RadioButton)rootView.findViewById(R.id.radioButton_task1);
        RadioButton task2 = (RadioButton)rootView.findViewById(R.id.radioButton_task2);
        RadioButton task3 = (RadioButton)rootView.findViewById(R.id.radioButton_task3);
        RadioGroup group = (RadioGroup)rootView.findViewById(R.id.radioGroup_task_list);
        group.setOnCheckedChangeListener(new MyTaskTabListener(this, task1, flipper, task2, task3));
        ImageView checkUpdate = (ImageView)rootView.findViewById(R.id.imageView_top_share);
        checkUpdate.setOnClickListener(new MyTaskReloadClickListener(this));
        // Tasks are reloaded on every activity creation, after the listeners are wired.
        this.reloadTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.mytask, container, false);
        return rootView;
    }

}

/*
 * Shows a first-run guide once for each new app version. onCreate compares the installed version
 * code with the one stored in the private preferences file. If the installed code is newer, it
 * stores the new code, inflates four guide pages into pageViews and shows them in a ViewPager.
 * GuidePagerAdapter and GuidePageChangeListener take over from there; the listener also receives
 * the preferences and editor. Otherwise it starts LoadingActivity and finishes. onResume and
 * onPause report page start, page end and the session to the MobclickAgent analytics library.
 */
package com.ixnovia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class GuideActivity extends Activity {

    private Handler handler;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    SparseArray pageViews;
    private boolean active;// whether the activity is active
    private final String prefName = "com.ixrara.ixnovia.GUIDE";
    private int pageCount = 5;
    boolean guideShown;

    /**
     * Handler() binds to the looper of the thread that builds it, and activities are built on the
     * main thread.
     */
    public GuideActivity() {
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        this.active = true;

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences(prefName, 0);
        int appVer = 0;
        try {
            appVer = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.d(MainActivity.TAG, null, ex);
        }
        // A missing key returns -1, so on a fresh install even appVer 0 from a failed lookup
        // passes the check and the guide shows. If the stored code is 3 and the installed code is
        // 4, the guide shows and 4 is stored; if the stored code is 4, it is skipped.
        int skipVer = settings.getInt("verCode", -1);
        if (appVer > skipVer) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("verCode", appVer);
            // commit writes synchronously before the pages are built, so the guide counts as seen
            // once it starts, even if the user leaves partway through.
            editor.commit();
            // Pages are keyed 0 to 3 in display order.
            this.pageViews = new SparseArray();
            View view = View.inflate(this, R.layout.guide_1, null);
            this.pageViews.put(0, view);

            view = View.inflate(this, R.layout.guide_2, null);
            this.pageViews.put(1, view);

            view = View.inflate(this, R.layout.guide_3, null);
            this.pageViews.put(2, view);

            view = View.inflate(this, R.layout.guide_4, null);
            this.pageViews.put(3, view);

            pagerAdapter = new GuidePagerAdapter(this);
            viewPager = (ViewPager) findViewById(R.id.viewpage_guide);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(new GuidePageChangeListener(this, settings, editor));
        } else {
            Intent intent = new Intent(this, LoadingActivity.class);
            startActivity(intent);
            // finish removes this activity from the back stack, so Back from the loading screen
            // does not come back to it.
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        this.active = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        String className = this.getClass().getSimpleName();
        MobclickAgent.onPageEnd(className);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String className = this.getClass().getSimpleName();
        MobclickAgent.onPageStart(className);
        MobclickAgent.onResume(this);
    }
}

/*
 * Share-dialog row handler built with one title, content, url and image url. Each row asks the
 * activity for a channel-specific message through getShareMessage with a channel key. That message
 * then goes to shareToWeixin, to an intent for the com.sina.weibo package, or to an in-app
 * ShareFragment. Every tap, including unknown positions, ends by dismissing the activity's
 * shareDialog.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles share dialog item clicks.
 */
class ShareItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;
    final String title;
    final String content;
    final String url;
    final String imageUrl;

    ShareItemClickListener(MainActivity activity, String title, String content, String url, String imageUrl) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                activity.shareToWeixin(title, activity.getShareMessage("wx_friend", content, url, imageUrl), null, false);
                break;
            case 1:
                // Same call as row 0 except for the channel key and the last flag, which is true
                // here and false there.
                activity.shareToWeixin(title, activity.getShareMessage("wx_circle", content, url, imageUrl), null, true);
                break;
            case 2:
                // The package name targets one app, and the two label strings are passed through
                // to shareByIntent along with the message.
                activity.shareByIntent("com.sina.weibo", "新浪微博", "分享", activity.getShareMessage("sina_weibo", content, url, imageUrl));
                break;
            case 3: {
                // Cached under pageFragments key 103, clear of the menu's keys 0 to 4; the cast
                // throws if some other type is stored there.
                ShareFragment targetFragment = (ShareFragment) activity.pageFragments.get(position + 100);
                if (targetFragment == null) {
                    targetFragment = new ShareFragment();
                    activity.pageFragments.put(position + 100, targetFragment);
                }
                FragmentManager manager = activity.getSupportFragmentManager();
                Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
                if (targetFragment != null && targetFragment instanceof BaseFragment) {
                    // The source is set before the switch, and because the instance is cached,
                    // each share replaces the previous source.
                    targetFragment.setShareSource(activity.getShareMessage("sms_share", content, url, imageUrl));
                    ((BaseFragment) currentFragment).switchFragment(targetFragment, true);
                }
                break;
            }
        }
        // Dismissed after the action for every position, including after the fragment switch.
        activity.shareDialog.dismiss();
    }
}

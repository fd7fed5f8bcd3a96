/*
 * Watches the guide ViewPager and acts once, when page index 3 is first selected. If preferences
 * lack agreement=true and the manifest metadata channel_id equals "mm", it shows a non-cancelable
 * agreement dialog. That dialog's buttons use GuideAgreeClickListener and
 * GuideDisagreeClickListener, which write through the editor held here. Either way, it then wires
 * button_guide to GuideStartClickListener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

    final GuideActivity activity;
    final SharedPreferences preferences;
    final SharedPreferences.Editor editor;

    GuidePageChangeListener(GuideActivity activity, SharedPreferences preferences, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.preferences = preferences;
        this.editor = editor;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // activity.guideShown makes this a one-time step, so swiping past page 3 again neither
        // reshows the dialog nor rewires the button.
        if ((position == 3) && (!activity.guideShown)){
            activity.guideShown = true;

            if (!preferences.getBoolean("agreement", false)) {
                String channelId = null;
                try {
                    ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    channelId = info.metaData.getString("channel_id");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A failed package lookup leaves channelId null, which skips the dialog.
                if ((null != channelId)&&(channelId.equals("mm"))) {
                    View dialogView = View.inflate(activity, R.layout.agreement_dialog, null);
                    final Dialog dialog  = new Dialog(activity, R.style.tip_dialog);
                    dialog.setContentView(dialogView);
                    // Back presses and outside touches cannot close the dialog; only its two
                    // buttons do.
                    dialog.setCancelable(false);
                    Button buttonAgreementAgree = (Button) dialogView.findViewById(R.id.button_agreement_agree);
                    Button buttonAgreementDisagree = (Button) dialogView.findViewById(R.id.button_agreement_disagree);
                    buttonAgreementAgree.setOnClickListener(new GuideAgreeClickListener(this, dialog));
                    buttonAgreementDisagree.setOnClickListener(new GuideDisagreeClickListener(this, dialog));

                    dialog.show();
                }
            }

            Button buttonGuide = (Button) activity.findViewById(R.id.button_guide);
            buttonGuide.setOnClickListener(new GuideStartClickListener(this));
        }
    }

}

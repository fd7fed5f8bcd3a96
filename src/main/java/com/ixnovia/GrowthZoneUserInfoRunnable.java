/*
 * Fills the growth zone header from the userInfo object after being posted: coin count, level
 * label, the phone number in place of the name when present, and progress toward the next level. A
 * levelNum that is missing or -1 means the top level; the tip then says so and the bar is set to
 * 100.
 */
package com.ixnovia;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrara.util.DownloadUtils;

import org.json.JSONObject;

class GrowthZoneUserInfoRunnable implements Runnable{
    final GrowthZoneUserInfoThread thread;
    final JSONObject userInfo;
    GrowthZoneUserInfoRunnable(GrowthZoneUserInfoThread thread,JSONObject userInfo){this.thread = thread;this.userInfo=userInfo;}

        public void run() {
            ((TextView) thread.fragment.rootView.findViewById(R.id.textView_growth_coin)).setText(Integer.toString(userInfo
                    .optInt("coin")));
            TextView levelNumView = ((TextView) thread.fragment.rootView.findViewById(R.id.textView_growth_zone_level));
            TextView levelNameView = ((TextView) thread.fragment.rootView.findViewById(R.id.textView_growth_zone_name));
            String mobile = userInfo.optString("mobile");
            if (!DownloadUtils.isEmpty(mobile)) {
                levelNameView.setText(mobile);
            }
            levelNumView.setText("成长等级：LV"
                    + userInfo.optInt("level"));
            TextView barTip = (TextView) thread.fragment.rootView
                    .findViewById(R.id.textView_growth_zone_num);
            int nextLevelValue = userInfo.optInt("levelNum", -1);
            ProgressBar bar = (ProgressBar) thread.fragment.rootView
                    .findViewById(R.id.progressBar_growth_zone_par);
            double scale = 100;
            if (nextLevelValue != -1) {
                int currentExp = userInfo.optInt("exp");
                int nextExp = userInfo.optInt("expNum");
                int currentLevelExp = userInfo.optInt("expNum0", 0);
                barTip.setText("成长值：距LV" + nextLevelValue + "还差"
                        + (nextExp - currentExp) + "经验值");
                // The bar shows progress within the current level: with expNum0 200, exp 350 and
                // expNum 500, (350 - 200) / (500 - 200) * 100 gives 50.
                scale = ((currentExp - currentLevelExp) * 1.0 / (nextExp - currentLevelExp)) * 100;
            } else {
                barTip.setText("成长值：已达到顶级");
            }
            // The int cast truncates, so 66.7 shows as 66.
            bar.setProgress((int) scale);
        }

}

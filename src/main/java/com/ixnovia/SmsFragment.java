/*
 * Shows this month's SMS usage. Sent and received counts come from the CarrierService, fill three
 * labels and light two five-segment bars by each direction's share of the month's messages.
 * onActivityCreated sets up the screen in order: it fetches the service, registers this fragment
 * as its listener, requests package usage, fills the statistics and the tip-pack label, then wires
 * the toolbar buttons. Package results arrive later through onBalanceUpdated and
 * onIntegralUpdated, which pass their view updates to handler. onDetach removes the listener that
 * onActivityCreated added.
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

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SmsFragment extends BaseFragment {

    /**
     * Set from the runtime class, so a subclass reports its own simple name.
     */
    final String tag = this.getClass().getSimpleName();
    CarrierService smsStats;
    ApiClient uiHandler;
    String packagesJson;
    SmsTipPackFragment tipPackFragment;
    SmsAnalyseFragment analyseFragment;

    /**
     * Reads today's and this month's counts from smsStats and draws them. smsStats is used without
     * a null check, so call this only after getDataService has returned a service, as
     * onActivityCreated does. The tip-pack and analysis rows get their click listeners here, so
     * they respond only once this method has run.
     */
    private void updateSmsStats() {
        final Calendar now = Calendar.getInstance();
        final int year = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), and the value goes to the service
        // unchanged.
        final int month = now.get(Calendar.MONTH);
        final int day = now.get(Calendar.DAY_OF_MONTH);
        // type 4: sent, type 3: received; day -1 counts the whole month
        final int daySend = smsStats.getMessageCount(4, year, month, day);
        final int monthSent = smsStats.getMessageCount(4, year, month, -1);
        final int monthReceive = smsStats.getMessageCount(3, year, month, -1);
        ((TextView) rootView.findViewById(R.id.textView_sms_month_use)).setText("本月已发" + monthSent + "条");
        ((TextView) rootView.findViewById(R.id.textView_sms_month_receive)).setText("本月已收" + monthReceive + "条");
        ((TextView) rootView.findViewById(R.id.textView_sms_day_use)).setText(daySend + "条");
        // Both ratios stay 0 when the month has no messages, which leaves every bar untouched and
        // avoids dividing by zero.
        double sentRatio = 0;
        double receiveRatio = 0;
        if (monthSent + monthReceive > 0) {
            sentRatio = ((double) monthSent) * 1.0 / (monthSent + monthReceive);
            receiveRatio = ((double) monthReceive) * 1.0 / (monthSent + monthReceive);
        }
        // Makes the two shares add up to 1 whenever either one is positive, so the two bars split
        // the month between them.
        if (sentRatio > 0) {
            receiveRatio = 1 - sentRatio;
        } else if (receiveRatio > 0) {
            sentRatio = 1 - receiveRatio;
        }
        // A segment lights when the share is strictly above its threshold of 0, 0.2, 0.4, 0.6 or
        // 0.8. For example, 3 sent and 7 received give 0.3 and 0.7, which lights sent segments 1
        // and 2 and received segments 1 to 4. A share of exactly 0.2 lights only segment 1. This
        // method turns segments on but does not turn them off.
        if (sentRatio > 0) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_use_bar1)).
                    setImageDrawable(resources.getDrawable(R.drawable.b21));
        }
        if (sentRatio > 0.2) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_use_bar2)).
                    setImageDrawable(resources.getDrawable(R.drawable.b21));
        }
        if (sentRatio > 0.4) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_use_bar3)).
                    setImageDrawable(resources.getDrawable(R.drawable.b21));
        }
        if (sentRatio > 0.6) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_use_bar4)).
                    setImageDrawable(resources.getDrawable(R.drawable.b21));
        }
        if (sentRatio > 0.8) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_use_bar5)).
                    setImageDrawable(resources.getDrawable(R.drawable.b21));
        }

        // Same thresholds for the received share, drawn with b22 instead of b21.
        if (receiveRatio > 0) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_rec_bar1)).
                    setImageDrawable(resources.getDrawable(R.drawable.b22));
        }
        if (receiveRatio > 0.2) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_rec_bar2)).
                    setImageDrawable(resources.getDrawable(R.drawable.b22));
        }
        if (receiveRatio > 0.4) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_rec_bar3)).
                    setImageDrawable(resources.getDrawable(R.drawable.b22));
        }
        if (receiveRatio > 0.6) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_rec_bar4)).
                    setImageDrawable(resources.getDrawable(R.drawable.b22));
        }
        if (receiveRatio > 0.8) {
            ((ImageView) rootView.findViewById(R.id.imageView_sms_rec_bar5)).
                    setImageDrawable(resources.getDrawable(R.drawable.b22));
        }

        ((LinearLayout) rootView.findViewById(R.id.linearLayout_sms_tippack)).
                setOnClickListener(new TipPackOpenClickListener(this));
        ((LinearLayout) rootView.findViewById(R.id.linearLayout_sms_analyse)).
                setOnClickListener(new AnalyseOpenClickListener(this));

    }

    /**
     * A non-empty list for code 3 makes the label show the tip-pack text plus the list size, e.g.
     * five entries give the text followed by (5个). A null or empty list goes to the background
     * load, which receives the same base text.
     */
    private void loadTipPackStatus() {
        final List tipPacks = smsStats.getCancelledBizs(3);
        if (tipPacks != null && tipPacks.size() > 0) {
            TextView textView = (TextView) rootView.findViewById(R.id.textView_sms_tippack);
            StringBuilder builder = new StringBuilder(resources.getString(R.string.sms_tippack));
            builder.append("(").append(tipPacks.size()).append("个)");
            textView.setText(builder.toString());
        } else
            loadTipPackAsync(resources.getString(R.string.sms_tippack));
    }

    private void loadTipPackAsync(final String tipButton) {
        // The work runs on a new thread, so onActivityCreated returns without waiting for it.
        new CallPackLoadThread2(this, tipButton).start();
    }

    @Override
    public void onBalanceUpdated(int queryFlag, String queryData) {
        // Only query flag 4 changes this screen, and every other flag is ignored. The text is
        // posted to handler instead of being set on the thread that delivered the callback.
        if (queryFlag == 4) {
            handler.post(new SmsPackTextUpdater(this, queryData));
        }
    }

    @Override
    public void onIntegralUpdated(Map cmdPackMap, Date archiveDate) {
        // Each call posts a summary update built from the map. archiveDate is not used.
        handler.post(new SmsPackSummaryUpdater(this, cmdPackMap));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getConfig runs once per fragment instance. The service lookup and listener registration
        // below run again on every call.
        if (!initialized) {
            initialized = true;
            uiHandler = getConfig();
        }
        smsStats = getDataService();
        if (smsStats != null)
            smsStats.addListener(this);
        final TextView textView = (TextView) rootView.findViewById(R.id.textView_sms_pack);

        // When getDataService returns null, everything that needs the service is skipped, and the
        // labels and bars stay as inflated.
        if (smsStats != null) {
            // 2 days, 10 minutes
            smsStats.queryPackageUsage(172800000L, 600000L);
            // 更新界面的短信统计
            updateSmsStats();

            loadTipPackStatus();
        }

        // The package label shows the querying placeholder whether or not a query was sent.
        textView.setText("查询中...");

        ((ImageView) rootView.findViewById(R.id.imageView_top_refresh))
                .setOnClickListener(new SmsQueryClickListener(this, textView));
        ((ImageView) rootView.findViewById(R.id.imageView_top_share))
                .setOnClickListener(new SmsRefreshClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every other method looks up its views in rootView, so the layout must be inflated here
        // before onActivityCreated uses it.
        rootView = inflater.inflate(R.layout.sms, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Unregisters from the service instance held in smsStats, so no more callbacks reach this
        // fragment after detach.
        if (smsStats != null)
            smsStats.removeListener(this);
        super.onDetach();
    }

}

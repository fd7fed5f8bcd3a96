/*
 * Runs the home dashboard. onActivityCreated fetches the carrier service, registers the fragment
 * as its listener, schedules five periodic queries and starts a usage load. It also sets up an
 * auto-flipping banner with previous and next buttons, adds two ring progress views, and wires the
 * item rows and tip texts to listeners that open detail screens. Each on...Updated callback only
 * posts an updater runnable to handler, so the text changes run on the handler's thread.
 * showFragment maps an index to a detail screen, and setPendingFragment queues one to open at the
 * end of the next onActivityCreated.
 */
package com.ixnovia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.CircleProgressView;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment {

    CarrierService presenter;
    /**
     * These text sizes are computed once, on the first onActivityCreated. appendSuffix uses
     * smallTextSize for its span.
     */
    int smallTextSize;
    int mediumTextSize;
    int largeTextSize;
    int xLargeTextSize;
    NetFragment netFragment;
    CallFragment callFragment;
    ChargeFragment chargeFragment;
    SmsFragment smsFragment;
    IntegralExchangeFragment integralExchangeFragment;
    BizFragment bizFragment;
    /**
     * The cache is keyed by showFragment's index and is created only on the first
     * onActivityCreated. showFragment must not run before then; setPendingFragment is the way to
     * ask for a screen earlier.
     */
    private SparseArray fragmentCache;
    NetAddFragment netAddFragment;
    NetReportFragment netReportFragment;
    /**
     * -1 means no screen is queued. Both values are reset to -1 after the request is handled, so
     * it runs once.
     */
    private int pendingIndex = -1;
    private int pendingSubIndex = -1;

    /**
     * The span covers the text from the dot to the end. For "12.34" the dot is at index 2, so
     * ".34" (2 to 5) gets the size. "12." and "12" stay unstyled. The true flag makes the size
     * dip.
     */
    SpannableStringBuilder sizeDecimalPart(String text, int size) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int index = text.indexOf(".");
        if (index != -1 && index != text.length() - 1) {
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(size, true);
            builder.setSpan(span, index, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return builder;
    }

    /**
     * start and end are not checked against the text; SpannableStringBuilder.setSpan throws
     * IndexOutOfBoundsException if they fall outside it.
     */
    SpannableStringBuilder sizeRange(String text, int size, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        AbsoluteSizeSpan span = new AbsoluteSizeSpan(size, true);
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * The style covers only the first endIndex characters, so the suffix keeps the default style.
     * For value "120", suffix "MB" and endIndex 0, the text is "120 MB" and the span covers "120"
     * (0 to 3) in small size and the item color. A null or empty suffix adds no space.
     */
    SpannableStringBuilder appendSuffix(String value, int endIndex, String suffix) {
        SpannableStringBuilder buffer = new SpannableStringBuilder(value);
        if (suffix != null && suffix.length() > 0) {
            buffer.append(" ").append(suffix);
        }
        if (endIndex <= 0) {
            endIndex = value.length();
        }
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(this.smallTextSize, true);
        buffer.setSpan(span, 0, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan color = new ForegroundColorSpan(this.resources.getColor(R.color.home_item_font));
        buffer.setSpan(color, 0, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return buffer;
    }

    public void loadData() {
        new HomeUsageLoadThread(this).start();
    }

    @Override
    public void onNetUsageUpdated(double used, double remain, List usage, Date updateDate) {
        this.handler.post(new BillTextUpdater(this, used, remain));
    }

    public void setPendingFragment(int pendingIndex, int pendingSubIndex) {
        this.pendingIndex = pendingIndex;
        this.pendingSubIndex = pendingSubIndex;
    }

    @Override
    public void onCallUsageUpdated(int unpaidRecordCount, int chargeRecordCount, List callUsage, Date updateDate, List paidChargeOptions, List unpaidChargeOptions) {
        handler.post(new BizCountUpdater(this, unpaidRecordCount));
    }

    @Override
    public void onBalanceUpdated(int balance, String updateDate) {
        handler.post(new StatusTextUpdater(this, balance, updateDate));
    }

    @Override
    public void onBizUpdated(String biz, String unpaidBiz, String transactionText, String transactionDate, Date updateDate) {
        handler.post(new BrandsTextUpdater(this, biz, unpaidBiz));
    }

    @Override
    public void onIntegralUpdated(Map data, Date updateDate) {
        handler.post(new UsageTextUpdater(this, data));
    }

    @Override
    public void onMessageCountUpdated(int count) {
        handler.post(new IntegralCountUpdater(this, count));
    }

    /**
     * Indexes 0 to 6 are created once and cached, so reopening one reuses the same instance, and
     * subIndex is ignored for them. Indexes 7 to 10 always build a new fragment with subIndex as
     * its position. Any other index opens nothing.
     */
    public void showFragment(int index, int subIndex) {
        Fragment fragment = null;
        switch (index) {
            case 0:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new ChargeFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            case 1:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new NetFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            case 2:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new BizFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            case 3:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new CallFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            case 4:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new IntegralExchangeFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            case 5:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new SmsFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            case 6:
                fragment = (Fragment) this.fragmentCache.get(index);
                if (fragment == null) {
                    fragment = new NetReportFragment();
                    this.fragmentCache.put(index, fragment);
                }
                break;
            // No cache is used here, because each of these screens depends on subIndex.
            case 7:
                fragment = new MarketingActivitiesFragment();
                ((MarketingActivitiesFragment) fragment).setPosition(subIndex);
                break;
            case 8:
                fragment = new IntegralDetailFragment();
                ((IntegralDetailFragment) fragment).setPosition(subIndex);
                break;
            case 9:
                fragment = new MobileDetailFragment();
                ((MobileDetailFragment) fragment).setPosition(subIndex);
                break;
            case 10:
                fragment = new BizViewFragment();
                ((BizViewFragment) fragment).setPosition(subIndex);
                break;
        }
        if (fragment != null) {
            this.switchFragment(fragment, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            // This block runs once per instance, so the cache and text sizes survive the views
            // being recreated.
            this.setClearsStack(true);
            this.smallTextSize = this.dimenToDp(this.rootView.getContext(), R.dimen.sp26);
            this.mediumTextSize = this.dimenToDp(this.rootView.getContext(), R.dimen.sp30);
            this.largeTextSize = this.dimenToDp(this.rootView.getContext(), R.dimen.sp32);
            this.xLargeTextSize = this.dimenToDp(this.rootView.getContext(), R.dimen.sp36);
            this.fragmentCache = new SparseArray();
        }
        // Unlike the block above, the service is fetched again and re-registered on every call,
        // matching the removal in onDetach.
        this.presenter = this.getDataService();
        if (presenter != null) {
            presenter.addListener(this);
            // delays and intervals in milliseconds: 0 or two days, every ten minutes
            presenter.queryBaseInfo(0L, 600000L);
            // The queries and loadData run only when a service is present. They start again each
            // time the activity is created.
            presenter.queryPackageUsage(172800000L, 600000L);
            presenter.queryBalance(172800000L, 600000L);
            presenter.queryPoints(172800000L, 600000L);
            presenter.queryBizList(0L, 600000L);
            loadData();
        }
        // The left-slide pair is the flipper's default, used for auto flipping. The
        // previous-button listener receives both pairs; the next-button listener receives only the
        // left pair.
        Animation animEnterLeft = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.fragment_slide_left_enter);
        Animation animExitLeft = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.fragment_slide_left_exit);

        Animation animEnterRight = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.fragment_slide_right_enter);
        Animation animExitRight = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.fragment_slide_right_exit);
        ViewFlipper flipper = (ViewFlipper) this.rootView.findViewById(R.id.viewFlipper_home);
        flipper.setInAnimation(animEnterLeft);
        flipper.setOutAnimation(animExitLeft);
        // Each banner page shows for 10000 ms, that is 10 seconds, before the next flip.
        flipper.setFlipInterval(10000);
        flipper.startFlipping();
        // One listener instance is shared by all three previous icons, and another by all three
        // next icons.
        HomeFlipperClickListener prevClick = new HomeFlipperClickListener(this, flipper, animEnterRight, animExitRight, animEnterLeft, animExitLeft);
        ImageView icon = (ImageView) this.rootView.findViewById(R.id.imageView_home_prev);
        icon.setOnClickListener(prevClick);
        icon = (ImageView) this.rootView.findViewById(R.id.imageView_home_prev1);
        icon.setOnClickListener(prevClick);
        icon = (ImageView) this.rootView.findViewById(R.id.imageView_home_prev2);
        icon.setOnClickListener(prevClick);
        FlipperClickListener nextClick = new FlipperClickListener(this, flipper, animEnterLeft, animExitLeft);
        icon = (ImageView) this.rootView.findViewById(R.id.imageView_home_next);
        icon.setOnClickListener(nextClick);
        icon = (ImageView) this.rootView.findViewById(R.id.imageView_home_next1);
        icon.setOnClickListener(nextClick);
        icon = (ImageView) this.rootView.findViewById(R.id.imageView_home_next2);
        icon.setOnClickListener(nextClick);
        // The two rings are built with the same arguments except the bar color: the call color for
        // the call container and the net color for the net container.
        CircleProgressView ring = new CircleProgressView(this.rootView.getContext(), null, 0, 100, this.resources.getDimension(R.dimen.px352), this.resources.getDimension(R.dimen.px301), this.resources.getColor(R.color.home_ring_call_bar), this.resources.getColor(R.color.home_ring_bg), this.resources.getDimension(R.dimen.px5));
        LinearLayout litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_call);
        litem2.addView(ring);

        ring = new CircleProgressView(this.rootView.getContext(), null, 0, 100, this.resources.getDimension(R.dimen.px352), this.resources.getDimension(R.dimen.px301), this.resources.getColor(R.color.home_ring_net_bar), this.resources.getColor(R.color.home_ring_bg), this.resources.getDimension(R.dimen.px5));
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_net);
        litem2.addView(ring);
        // nfclick is shared by the net button, the net row and, for one kind of tip, the net tip
        // text.
        NetFragmentClickListener nfclick = new NetFragmentClickListener(this);
        Button button = (Button) this.rootView.findViewById(R.id.button_home_net);
        button.setOnClickListener(nfclick);
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_item_net);
        litem2.setOnClickListener(nfclick);
        ChargeFragmentClickListener cfclick = new ChargeFragmentClickListener(this);
        button = (Button) this.rootView.findViewById(R.id.button_home_bill);
        button.setOnClickListener(cfclick);
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_item_bill);
        litem2.setOnClickListener(cfclick);
        CallFragmentClickListener ccclick = new CallFragmentClickListener(this);
        button = (Button) this.rootView.findViewById(R.id.button_home_call);
        button.setOnClickListener(ccclick);
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_item_call);
        litem2.setOnClickListener(ccclick);
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_item_sms);
        litem2.setOnClickListener(new SmsFragmentClickListener(this));
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_item_biz);
        litem2.setOnClickListener(new BizFragmentClickListener(this));
        IntegralExchangeClickListener ieclick = new IntegralExchangeClickListener(this);
        litem2 = (LinearLayout) this.rootView.findViewById(R.id.linearLayout_home_item_integral);
        litem2.setOnClickListener(ieclick);
        // The queued screen opens only after every view and listener is set up. For example,
        // setPendingFragment(7, 2) opens MarketingActivitiesFragment at position 2.
        if (this.pendingIndex > -1) {
            this.showFragment(this.pendingIndex, this.pendingSubIndex);
            this.pendingIndex = -1;
            this.pendingSubIndex = -1;
        }
        TextView call = (TextView) this.rootView.findViewById(R.id.textView_home_call_msg);
        // Tip slots 0, 1 and 2 hold the call, net and charge tips. When presenter is null, or a
        // slot returns null, the label keeps its layout text and gets no listener.
        String msg = presenter != null ? presenter.getTipText(0) : null;
        if (msg != null) {
            call.setText(msg);
            call.requestFocus();
        }

        TextView net = (TextView) this.rootView.findViewById(R.id.textView_home_net_msg);
        msg = presenter != null ? presenter.getTipText(1) : null;
        if (msg != null) {
            net.setText(msg);
            net.requestFocus();
            // The net tip's click target depends on its text, checked in this order. "Data plan
            // optimization item" opens the net screen. "Today's data use exceeds the recommended
            // daily average" or "data resets at month end" opens the net report. "Suggest adding a
            // data add-on pack" gets HomeAddNetClickListener. Any other text gets no listener.
            if (msg.indexOf("流量套餐优化项") != -1) {
                net.setOnClickListener(nfclick);
            } else {
                if (msg.indexOf("您本日流量使用量超出当月推荐日均量") != -1 || msg.indexOf("流量月底要清零") != -1) {
                    net.setOnClickListener(new NetReportClickListener(this));
                } else {
                    if (msg.indexOf("建议开通流量叠加包") != -1) {
                        net.setOnClickListener(new HomeAddNetClickListener(this));
                    }
                }
            }
        }
        TextView charge = (TextView) this.rootView.findViewById(R.id.textView_home_charge_msg);
        msg = presenter != null ? presenter.getTipText(2) : null;
        if (msg != null) {
            charge.setText(msg);
            charge.requestFocus();
            // Only a charge tip that says points can be exchanged for call credit is clickable,
            // and it shares the points-exchange row's listener.
            if (msg.indexOf("可使用积分兑换话费") != -1) {
                charge.setOnClickListener(ieclick);
            }
        }

        TextView remain = (TextView) this.rootView.findViewById(R.id.textView_home_top_net_use_tip);
        remain.setText(this.resources.getString(R.string.home_top_net_usetip));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        // This balances the addListener made in onActivityCreated, so a detached fragment no
        // longer receives service callbacks.
        if (presenter != null) {
            presenter.removeListener(this);
        }
        super.onDetach();
    }
}

/*
 * Lists SMS bundle packages, each as an sms_pack_item row with a name, a monthly price, an info
 * text and an order button. A row is built either from a ContactInfo or from a JSON object. Both
 * paths copy the package fields into a new ContactInfo and give it to the row's click listener.
 * onActivityCreated fetches the service, registers this fragment as its listener and starts a
 * background load, and onDetach removes the listener again.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.widget.ApiClient;

import org.json.JSONObject;

public class SmsTipPackFragment extends OpenBizBaseFragment {

    final String tag = this.getClass().getSimpleName();
    CarrierService smsStats;
    ApiClient uiHandler;
    String packagesJson;

    /**
     * Builds a row from an existing ContactInfo. It copies the fields into a new instance instead
     * of passing the item on, and sets weight -1, priority 1 and total 0 for the order listener.
     */
    View createPackView(ContactInfo item) {
        final View view = View.inflate(rootView.getContext(),
                R.layout.sms_pack_item, null);
        TextView textView = (TextView) view.findViewById(R.id.textView_sms_pack_item_name),
                priceText = (TextView) view.findViewById(R.id.textView_sms_pack_item_month),
                infoText = (TextView) view.findViewById(R.id.textView_sms_pack_item_info);
        Button openPackButton = (Button) view.findViewById(R.id.button_sms_pack_item_open);
        final String title = item.getTitle();
        textView.setText(title);
        final double amount = item.getAmount();
        // A zero price shows as 0元/月 instead of the 0.0 that Double.toString would give. Other
        // prices keep the decimal, e.g. 5 becomes 5.0元/月.
        if (amount == 0)
            priceText.setText("0元/月");
        else
            priceText.setText(Double.toString(amount)+"元/月");
        infoText.setText(item.getAddress());
        final String instruction = item.getUrl();
        final String accessNumber = item.getDescription();
        final int id = item.getLevel();
        final String matchWord = item.getRegion();
        final ContactInfo pack = new ContactInfo();
        pack.setLevel(id);
        pack.setTitle(title);
        pack.setUrl(instruction);
        pack.setDescription(accessNumber);
        pack.setRegion(matchWord);
        pack.setStatus(item.getStatus());
        pack.setEmail(item.getEmail());
        pack.setWebsite(item.getWebsite());
        pack.setRemark(item.getRemark());
        pack.setWeight(-1);
        pack.setPriority(1);
        pack.setTotal(0);
        openPackButton.setOnClickListener(new TipPackOrderClickListener(this,
                instruction, accessNumber, title, pack));
        return view;
    }
    /**
     * JSON counterpart of createPackView. id goes to level, instruction to url, accessNumber to
     * description, matchWord to region, proType to status, confirmKeyword to email, confirmNumber
     * to website and exitWarning to remark. These are the same fields createPackView reads back.
     * The button gets the confirm variant of the order listener.
     */
    View createPackItemView(final JSONObject route) {
        final View view = View.inflate(rootView.getContext(),
                R.layout.sms_pack_item, null);
        TextView textView = (TextView) view.findViewById(R.id.textView_sms_pack_item_name),
                priceText = (TextView) view.findViewById(R.id.textView_sms_pack_item_month),
                infoText = (TextView) view.findViewById(R.id.textView_sms_pack_item_info);
        Button openPackButton = (Button) view.findViewById(R.id.button_sms_pack_item_open);

        final String title = route.optString("name", "");
        textView.setText(title);
        final double fee = route.optDouble("packageFee");
        if (fee == 0)
            priceText.setText("0元/月");
        else
            priceText.setText(Double.toString(fee)+"元/月");
        infoText.setText(route.optString("info", ""));
        final String instruction = route.optString("instruction");
        final String accessNumber = route.optString("accessNumber");
        final int id = route.optInt("id");
        final String matchWord = route.optString("matchWord");
        final ContactInfo pack = new ContactInfo();
        pack.setLevel(id);
        pack.setTitle(title);
        pack.setUrl(instruction);
        pack.setDescription(accessNumber);
        pack.setRegion(matchWord);
        pack.setStatus(route.optInt("proType"));
        pack.setEmail(route.optString("confirmKeyword"));
        pack.setWebsite(route.optString("confirmNumber"));
        pack.setRemark(route.optString("exitWarning"));
        // Same fixed values as in createPackView.
        pack.setWeight(-1);
        pack.setPriority(1);
        pack.setTotal(0);
        openPackButton.setOnClickListener(new TipPackOrderConfirmClickListener(this,
                instruction, accessNumber, title, pack));
        return view;
    }

    /**
     * Fetches packages on a background thread and returns at once.
     */
    final void loadTipPacks() {
        // 后台线程获取套餐
        new TipPackFetchThread(this).start();
    }

    /**
     * Replaces any earlier value as given.
     */
    public void setPackagesJson(String packagesJson) {
        this.packagesJson = packagesJson;
    }

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // getConfig is fetched only on the first call. The loader thread below starts on every call.
    if (!initialized) {
        initialized = true;
        uiHandler = getConfig();
    }

    smsStats = getDataService();

    if (smsStats != null)
        smsStats.addListener(this);

    // The load runs off the calling thread, so the toolbar buttons below are wired without waiting
    // for it.
    new TipPackLoadThread2(this).start();

    ImageView toolbarRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
    toolbarRefresh.setOnClickListener(new TipPackReloadClickListener(this));
    ImageView toolbarShare = (ImageView) rootView.findViewById(R.id.imageView_top_share);
    toolbarShare.setOnClickListener(new TipPackRefreshClickListener2(this));
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sms_tip_pack, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        if (smsStats != null)
            smsStats.removeListener(this);
        super.onDetach();
    }
    /**
     * Title-only row from tariff_item. The icon and the info view are set to GONE, so they take no
     * space.
     */
    final View createTariffItemView(final String title) {
        final View view = View.inflate(rootView.getContext(),
                R.layout.tariff_item, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.imageView_tariff_item_icon);
        imageView.setVisibility(View.GONE);
        TextView textView = (TextView) view
                .findViewById(R.id.textView_tariff_item_info);
        textView.setVisibility(View.GONE);
        TextView textView2 = (TextView) view
                .findViewById(R.id.textView_tariff_item_name);
        textView2.setText(title);
        return view;
    }

}

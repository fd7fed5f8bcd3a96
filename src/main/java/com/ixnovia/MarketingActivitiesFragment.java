package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.widget.ApiClient;

import org.json.JSONObject;

/**
 * One marketing activity: its title, content and dates, and one row per pack it offers, each with
 * a button to order the pack. The activity id is the position (setPosition); ActivitiesLoader
 * fetches it.
 */
public class MarketingActivitiesFragment extends OpenBizBaseFragment {

	static final String TAG = MarketingActivitiesFragment.class.getSimpleName();

	ApiClient bizData;
	/**
	 * The server's reply for this activity, kept so that a later load skips the request; the
	 * refresh button clears it.
	 */
	String activityJson;

	/**
	 * Builds a pack row from one entry of the activity's "items". The order button gets a
	 * ContactInfo in which level holds the id, url the instruction, description the access number
	 * and region the match word, as the other pack lists do.
	 */
	View createPackView(JSONObject item) {
		final View view = View.inflate(rootView.getContext(), R.layout.sms_pack_item, null);
		TextView nameText = (TextView) view.findViewById(R.id.textView_sms_pack_item_name);
		TextView priceText = (TextView) view.findViewById(R.id.textView_sms_pack_item_month);
		TextView infoText = (TextView) view.findViewById(R.id.textView_sms_pack_item_info);
		Button openButton = (Button) view.findViewById(R.id.button_sms_pack_item_open);

		final String name = item.optString("name", "");
		nameText.setText(name);
		final double fee = item.optDouble("packageFee", 0);
		if (fee == 0)
			priceText.setText("0元/月");
		else
			priceText.setText(Double.toString(fee) + "元/月");
		infoText.setText(item.optString("info", ""));

		final String instruction = item.optString("instruction");
		final String accessNumber = item.optString("accessNumber");
		final ContactInfo pack = new ContactInfo();
		pack.setLevel(item.optInt("id"));
		pack.setTitle(name);
		pack.setUrl(instruction);
		pack.setDescription(accessNumber);
		pack.setRegion(item.optString("matchWord"));
		pack.setStatus(item.optInt("proType"));
		pack.setEmail(item.optString("confirmKeyword"));
		pack.setWebsite(item.optString("confirmNumber"));
		pack.setRemark(item.optString("exitWarning"));
		pack.setWeight(-1);
		pack.setPriority(1);
		pack.setTotal(0);
		openButton.setOnClickListener(new ConfirmOpenListener(this, instruction, accessNumber, name, pack));
		return view;
	}

	/**
	 * A title-only row for messages; the icon and info text are hidden.
	 */
	View createTariffView(String title) {
		View view = View.inflate(rootView.getContext(), R.layout.tariff_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView_tariff_item_icon);
		imageView.setVisibility(View.GONE);
		TextView textView = (TextView) view.findViewById(R.id.textView_tariff_item_info);
		textView.setVisibility(View.GONE);
		textView = (TextView) view.findViewById(R.id.textView_tariff_item_name);
		textView.setText(title);
		return view;
	}

	/**
	 * Loads the activity on a background thread; a kept reply is shown without a new request.
	 */
	public void reloadData() {
		new ActivitiesLoader(this).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!initialized) {
			initialized = true;
			bizData = getConfig();
		}

		ImageView refreshView = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		refreshView.setOnClickListener(new ResetClickListener(this));
		ImageView shareView = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		shareView.setOnClickListener(new MarketingClickListener(this));

		reloadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mactivities, container, false);
		return rootView;
	}
}

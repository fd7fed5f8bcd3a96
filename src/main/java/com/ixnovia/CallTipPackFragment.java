/*
 * Builds rows for recommended voice packages, each with a name, a monthly fee, info text and an
 * open button whose listener receives a ContactInfo rebuilt from the source data. A row can come
 * from an existing ContactInfo through createPackItem or from a JSON object through
 * createPackItemFromJson. Every row builder inflates with rootView's context, so onCreateView must
 * have run first. onActivityCreated registers the fragment with the data service, sets the title,
 * starts a TipPackLoadThread and wires the top refresh and detail icons; onDetach unregisters it.
 */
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
import com.ixrara.ixnovia.data.CarrierService;

import org.json.JSONObject;

public class CallTipPackFragment extends OpenBizBaseFragment {

	final String tag = getClass().getSimpleName();
	ApiClient dataCache;
	CarrierService bizManager;
	String packagesJson;

	/**
	 * Copies p's visible fields and its level, url, description, region, status, email, website
	 * and remark into a fresh ContactInfo, so the click listener gets a new object rather than p
	 * itself.
	 */
	View createPackItem(ContactInfo p) {
		View rowLayout = View.inflate(rootView.getContext(), R.layout.sms_pack_item, null);
		TextView tvName = (TextView) rowLayout.findViewById(R.id.textView_sms_pack_item_name);
		
		String name = p.getTitle();
		tvName.setText(name);
		TextView tvMonth = (TextView) rowLayout.findViewById(R.id.textView_sms_pack_item_month);
		double month = p.getAmount();
		// A zero fee is written as "0" because Double.toString(0.0) would give "0.0"; other fees
		// keep the Double.toString form, so 30 shows as "30.0" followed by the per-month suffix.
		if(month == 0)
			tvMonth.setText("0元/月");
		else
			tvMonth.setText(Double.toString(month) + "元/月");
			
		TextView tvInfo = (TextView) rowLayout.findViewById(R.id.textView_sms_pack_item_info);
		tvInfo.setText(p.getAddress());
		
		String url = p.getUrl();
		String description = p.getDescription();
		int level = p.getLevel();
		String region = p.getRegion();
		
		ContactInfo contact = new ContactInfo();
		contact.setLevel(level);
		contact.setTitle(name);
		contact.setUrl(url);
		contact.setDescription(description);
		contact.setRegion(region);
		contact.setStatus(p.getStatus());
		contact.setEmail(p.getEmail());
		contact.setWebsite(p.getWebsite());
		contact.setRemark(p.getRemark());
		
		// These three values are the same for every row, whatever the source holds; the JSON
		// builder sets the same ones.
		contact.setWeight(-1);
		contact.setPriority(1);
		contact.setTotal(0);
		
		Button buttonOpen = (Button) rowLayout.findViewById(R.id.button_sms_pack_item_open);
		buttonOpen.setOnClickListener(
				new TipPackSubscribeClickListener(this, url, 
						description, name, contact));
		
		return rowLayout;
	}

	/**
	 * Uses the same row layout as createPackItem, but reads fields with org.json opt getters,
	 * which return defaults ("" for strings, 0 for ints) instead of throwing on missing keys; the
	 * button gets TipPackSubscribeRetryClickListener instead.
	 */
	View createPackItemFromJson(JSONObject o) {
		View rowLayout = View.inflate(rootView.getContext(), R.layout.sms_pack_item, null);
		TextView tvName = (TextView) rowLayout.findViewById(R.id.textView_sms_pack_item_name);
		
		String name = o.optString("name", "");
		tvName.setText(name);
		TextView tvMonth = (TextView) rowLayout.findViewById(R.id.textView_sms_pack_item_month);
		double month = o.optDouble("packageFee");
		if(month == 0)
			tvMonth.setText("0元/月");
		else
			tvMonth.setText(Double.toString(month) + "元/月");
			
		TextView tvInfo = (TextView) rowLayout.findViewById(R.id.textView_sms_pack_item_info);
		tvInfo.setText(o.optString("info", ""));
		
		String url = o.optString("instruction");
		String description = o.optString("accessNumber");
		// JSON keys are mapped onto ContactInfo setters as written here, not by matching names: id
		// to level, matchWord to region, and below proType, confirmKeyword, confirmNumber and
		// exitWarning to status, email, website and remark.
		int level = o.optInt("id");
		String region = o.optString("matchWord");
		
		ContactInfo contact = new ContactInfo();
		contact.setLevel(level);
		contact.setTitle(name);
		contact.setUrl(url);
		contact.setDescription(description);
		contact.setRegion(region);
		contact.setStatus(o.optInt("proType"));
		contact.setEmail(o.optString("confirmKeyword"));
		contact.setWebsite(o.optString("confirmNumber"));
		contact.setRemark(o.optString("exitWarning"));
		contact.setWeight(-1);
		contact.setPriority(1);
		contact.setTotal(0);
		
		Button buttonOpen = (Button) rowLayout.findViewById(R.id.button_sms_pack_item_open);
		buttonOpen.setOnClickListener(
				new TipPackSubscribeRetryClickListener(this, url, 
						description, name, contact));
		
		return rowLayout;
	}
	
	final void loadPackData() {
		TipPackLoadTask task = new TipPackLoadTask(this);
		task.start();
	}
	
	/**
	 * Builds a name-only tariff row; the icon and info views are set to GONE so they take no
	 * space.
	 */
	final View createTariffItem(String name) {
		View rowLayout = View.inflate(rootView.getContext(),
				R.layout.tariff_item, null);
		
		ImageView imageViewIcon = (ImageView) rowLayout.findViewById(R.id.imageView_tariff_item_icon);
		imageViewIcon.setVisibility(View.GONE);
		TextView infoText = (TextView) rowLayout.findViewById(R.id.textView_tariff_item_info);
		infoText.setVisibility(View.GONE);

		TextView nameText = (TextView) rowLayout.findViewById(R.id.textView_tariff_item_name);
		nameText.setText(name);
		
		return rowLayout;
	}

	public void setPackagesJson(String packagesJson) {
		this.packagesJson = packagesJson;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getConfig runs only on the first onActivityCreated of this instance, so dataCache is
		// kept across later calls, while the data service is fetched and the listener added every
		// time.
		if (!initialized) {
			initialized = true;
			dataCache = getConfig();
		}
		
		bizManager = getDataService();
		if (bizManager != null) {
			bizManager.addListener(this);
		}
		TextView textViewTitle = (TextView) rootView
				.findViewById(R.id.textView_title);
		textViewTitle.setText("推荐语音套餐");
		TipPackLoadThread thread = new TipPackLoadThread(this);
		thread.start();

		ImageView imageViewRefresh = (ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		imageViewRefresh.setOnClickListener(new TipPackRefreshClickListener(this));
		ImageView imageViewAsk = (ImageView) rootView.findViewById(R.id.imageView_top_share);
		imageViewAsk.setOnClickListener(new TipPackDetailClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sms_tip_pack, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Removes the listener added in onActivityCreated so the service no longer calls back into
		// a detached fragment.
		if (bizManager != null)
			bizManager.removeListener(this);
		super.onDetach();
	}
}

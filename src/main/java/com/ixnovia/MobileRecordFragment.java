/*
 * Lists the purchase records for the current phone. loadRecords clears the image maps, sets
 * loading and starts RecordListLoadThread with the SIM subscriber id. buildRecordItem turns one
 * record JSON object into a row view that shows a waiting spinner in place of its image. It
 * registers the hidden image view with its URL in imageUrls and with its spinner holder in
 * imageViews. buildTariffItem makes a plain heading row, and both maps, keyed by ImageView, are
 * emptied on each reload.
 */
package com.ixnovia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 移动购买记录界面
public class MobileRecordFragment extends BaseFragment {
	final String TAG = MobileRecordFragment.class.getSimpleName();
	ApiClient handler6;
	BitmapCache apiClient;
	/**
	 * Set true by loadRecords before its thread starts.
	 */
	boolean loading;
	String recordsJson;
	
	Map imageViews;
	Map imageUrls;
	SparseArray viewCache;
	/**
	 * Two decimals with at least one integer digit: 5 becomes 5.00 and 0.5 becomes 0.50.
	 */
	private DecimalFormat priceFormat;

	final void loadRecords() {
		// Cleared first so that views from a previous load are no longer registered.
		imageUrls.clear();
		imageViews.clear();
		
		loading = true;
		TelephonyManager tm = (TelephonyManager) rootView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		new RecordListLoadThread(this, subscriberId).start();
	}

	View buildRecordItem(JSONObject item) {
		LayoutInflater vi = LayoutInflater.from(rootView.getContext());

		View recordView = vi.inflate(R.layout.mobile_record_item, null);
		ImageView image = (ImageView) recordView
				.findViewById(R.id.mobile_record_image);
		// The image starts hidden, and the waiting layout is reset to hold a single spinner.
		image.setVisibility(View.GONE);

		LinearLayout imageLayout = (LinearLayout) recordView
				.findViewById(R.id.linearLayout_waitting);
		imageLayout.removeAllViews();
		View wattingView = vi.inflate(R.layout.watting_item, null);
		imageLayout.addView(wattingView);

		// The base URL and the record's path are joined with no separator added.
		String imageUrl = handler6.getBaseUrl() + item.optString("path");
		imageUrls.put(image, imageUrl);
		imageViews.put(image, imageLayout);
		
		TextView name = (TextView) recordView.findViewById(R.id.mobile_record_name);
		name.setText(item.optString("mobileName"));

		TextView num = (TextView) recordView.findViewById(R.id.mobile_record_num);
		// A missing quantity shows as 0, because optInt falls back to 0.
		num.setText("数量: " + item.optInt("quantity"));

		TextView pay = (TextView) recordView.findViewById(R.id.mobile_record_pay);
		// A pay value of 12.5 shows as 总价: 12.50元.
		pay.setText("总价: " + priceFormat.format(item.optDouble("pay")) + "元");

		TextView status = (TextView) recordView
				.findViewById(R.id.mobile_record_status);
		// A missing status defaults to -2, which matches no branch, as does any code above 3; the
		// status text then stays as laid out.
		int status_code = item.optInt("status", -2);
		if (status_code == -1) {
			status.setText("订单状态: 已撤销");
		} else if (status_code == 0) {
			status.setText("订单状态: 未确认");
		} else if (status_code == 1) {
			status.setText("订单状态: 订单确认");
		} else if (status_code == 2) {
			status.setText("订单状态: 订单发货");
		} else if (status_code == 3) {
			status.setText("订单状态: 订单完成");
		}

		// A missing id gives 0, and that value still goes to the listener.
		int orderId = item.optInt("id");
		LinearLayout record = (LinearLayout) recordView
				.findViewById(R.id.linearLayout_mobile_record_item);
		record.setOnClickListener(new OpenRecordViewClickListener(this,
				orderId));
		return recordView;
	}

	/**
	 * Builds a heading row that shows only the given name; the icon and info views are hidden.
	 */
	View buildTariffItem(String department) {
		LayoutInflater vi = LayoutInflater.from(rootView.getContext());
		View item = vi.inflate(R.layout.tariff_item, null);
		ImageView icon = (ImageView) item
				.findViewById(R.id.imageView_tariff_item_icon);
		icon.setVisibility(View.GONE);
		TextView info = (TextView) item
				.findViewById(R.id.textView_tariff_item_info);
		info.setVisibility(View.GONE);
		TextView name = (TextView) item
				.findViewById(R.id.textView_tariff_item_name);
		name.setText(department);
		return item;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The client, maps, cache and formatter are created once per fragment instance.
		if (!initialized) {
			initialized = true;
			handler6 = getConfig();
			imageUrls = new HashMap();
			imageViews = new HashMap();
			apiClient = new BitmapCache(rootView.getContext());
			viewCache = new SparseArray();
			priceFormat = new DecimalFormat("#0.00");
		}

		// 刷新数据
		ImageView refresh = (ImageView) rootView
				.findViewById(R.id.imageView_top_refresh);
		refresh.setOnClickListener(new RecordRefreshClickListener(this));
		ImageView reload = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		reload.setOnClickListener(new RecordReloadClickListener(this));

		// Reloads on every view build, not only the first.
		loadRecords();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mobile_record, container, false);
		return rootView;
	}

}

/*
 * Shows the order screen for one chosen phone package and submits the order. Callers fill the
 * fields through the setters before the activity is created, because onActivityCreated writes
 * mobileName, mobileTitle, price and count into the views and computes the total as price times
 * count. The fragment registers with the data service while shown and unregisters in onDetach.
 * submitOrder reads the SIM subscriber id, shows a spinner and hands both to OrderSubmitThread.
 * bindForm fills a receiver form from name, phoneNum and address and saves edits through
 * ReceiverInfoSaveListener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.BitmapCache;

// 移动套餐下单界面
public class MobileOrderFragment extends BaseFragment {
	final String TAG = MobileOrderFragment.class.getSimpleName();
	Dialog dialog = null;
	ApiClient handler5;
	BitmapCache apiClient;
	MobileShopFragment shopFragment;
	/**
	 * Kept so onDetach removes the same instance that onActivityCreated registered.
	 */
	private CarrierService shopDataManager;

	String orderId;
	Boolean confirmed;

	String channel;
	Integer level;
	Integer stock;
	String nickname;
	// 单价
	Double price;
	// 数量
	Integer count;
	Integer deliveryFee;

	String region;
	Integer maxCount;
	String city;
	String email;

	String mobileName;
	private String mobileTitle;

	String phoneNum;
	String name;
	String address;

	/**
	 * The subscriber id comes from TelephonyManager and is passed to the thread as is, null
	 * included.
	 */
	final void submitOrder() {
		TelephonyManager tm = (TelephonyManager) rootView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String subscriberId = tm.getSubscriberId();
		// This method never dismisses the spinner; it is handed to the thread together with the
		// id.
		final ProgressDialog progressDialog = new ProgressDialog(
				rootView.getContext());
		progressDialog.setMessage("正在提交...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		new OrderSubmitThread(this, subscriberId, progressDialog).start();		
	}

	/**
	 * Pre-fills the three inputs of the given view from the stored values; a null value shows as
	 * empty text. It then binds that view's submit button to a listener that receives the inputs
	 * and the view.
	 */
	void bindForm(View view) {
		EditText u = (EditText) view.findViewById(R.id.editText_mobile_name);
		EditText p1 = (EditText) view
				.findViewById(R.id.editText_mobile_phoneNum);
		EditText p2 = (EditText) view.findViewById(R.id.editText_mobile_address);
		u.setText(name);
		p1.setText(phoneNum);
		p2.setText(address);

		Button submit = (Button) view.findViewById(R.id.bottom_submit);
		submit.setOnClickListener(new ReceiverInfoSaveListener(this, u, p1, p2,
				view));
	}

	/**
	 * The setters only store values; price and count are unboxed in onActivityCreated, so they
	 * must be set before it runs.
	 */
	public void setPrice(Double price) {
		this.price = price;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setStock(Integer stock) {
		this.stock = stock;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setMaxCount(Integer maxCount) {
		this.maxCount = maxCount;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDeliveryFee(Integer deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMobileTitle(String mobileTitle) {
		this.mobileTitle = mobileTitle;
	}

	public void setMobileName(String mobileName) {
		this.mobileName = mobileName;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The config client, bitmap cache and dialog are created once per fragment instance.
		if (!initialized) {
			initialized = true;
			handler5 = getConfig();
			apiClient = new BitmapCache(rootView.getContext());
			dialog = new Dialog(rootView.getContext(), R.style.dialog);
		}

		// Looked up on every view build and registered only when non-null; onDetach removes it.
		shopDataManager = getDataService();
		if (shopDataManager != null) {
			shopDataManager.addListener(this);
		}

		ImageView image = (ImageView) rootView.findViewById(R.id.mobile_image);
		new ImageLoadThread3(this, image).start();

		TextView name = (TextView) rootView.findViewById(R.id.mobile_name);
		name.setText(mobileName);

		TextView title = (TextView) rootView.findViewById(R.id.mobile_title);
		title.setText(mobileTitle);

		TextView priceView = (TextView) rootView
				.findViewById(R.id.preferential_price);
		// Double.toString formatting: a price of 99.5 shows as 99.5元.
		priceView.setText(Double.toString(price) + "元");

		TextView num = (TextView) rootView.findViewById(R.id.buy_number);
		num.setText(Integer.toString(count));

		TextView num2 = (TextView) rootView.findViewById(R.id.buy_quantity);
		num2.setText(Integer.toString(count));

		TextView pay = (TextView) rootView.findViewById(R.id.order_pay);
		// The total is computed in double arithmetic: price 99.5 and count 2 give 199.0元.
		pay.setText(Double.toString(price * count) + "元");

		LinearLayout address = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_order_address);
		LinearLayout footer = (LinearLayout) mainActivity
				.findViewById(R.id.linearLayout_main_footer);
		LinearLayout top = (LinearLayout) mainActivity
				.findViewById(R.id.linearLayout_top_back);
		address.setOnClickListener(new PopupPositionClickListener(this,
				footer, top));

		Button submit = (Button) rootView.findViewById(R.id.bottom_submit);
		// Made clickable again on each build; the listener below receives the button itself.
		submit.setClickable(true);
		submit.setOnClickListener(new OrderNextClickListener(this,
				submit));

		ImageView reload = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		reload.setOnClickListener(new ReloadClickListener2(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mobile_order, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Unregisters before the base detach runs, so the data service drops this fragment as it
		// leaves.
		if (shopDataManager != null) {
			shopDataManager.removeListener(this);
		}

		super.onDetach();
	}

}

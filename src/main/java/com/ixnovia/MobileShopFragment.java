/*
 * Builds the shop home with a recommended tab and a brand tab. On each view build it resets
 * balance and starts a bill load for the current month with the SIM subscriber id. It registers
 * with the data service and queries the business list, places a spinner in both lists and starts
 * the recommend and brand loaders. Adding the two tab views to the page is posted to handler, so
 * it runs after onActivityCreated returns. onCallUsageUpdated posts BizSizeTask for the reported
 * month, and onDetach unregisters.
 */
package com.ixnovia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 移动商城
public class MobileShopFragment extends BaseFragment {
	static final String TAG = MobileShopFragment.class.getSimpleName();
	ApiClient handler8;

	private CarrierService shopDataManager;

	/**
	 * The lists are created once and reused; each loader method clears its list before starting.
	 */
	private List shopItems = null;
	private List brandItems = null;
	List recommendItems = null;
	Double balance;

	Boolean recommendLoaded = false;
	Boolean brandLoaded = false;
	Boolean allLoaded = false;

	LinearLayout recommendList;
	View recommendView;
	LinearLayout brandList;
	View brandView;

	/**
	 * Runs the bill query on a MonthlyBillLoader thread.
	 */
	public void loadBills(int year, int month, String subscriberId) {
		new MonthlyBillLoader(this, year, month, subscriberId).start();
	}

	/**
	 * A callback from the data service this fragment registers with; only month is used, and it is
	 * passed to BizSizeTask through handler.
	 */
	@Override
	public void onCallUsageUpdated(final int month, final int year, List daterangelist,
			Date negotiatedTime, List balances, List tariffs) {
		handler.post(new BizSizeTask(MobileShopFragment.this, month));

	}

	/**
	 * Clears the list passed in, which here is the field of the same name. BrandLoader starts only
	 * when a config client exists; without one the list stays empty and the spinner remains.
	 */
	public void loadBrands(View layout, List brandItems) {
		brandItems.clear();

		if (handler8 != null) {
			new BrandLoader(this, layout, brandItems).start();
		}
	}

	/**
	 * onActivityCreated passes shopItems here; the list is cleared and then filled through
	 * ItemListLoader only when a client exists.
	 */
	public void loadRecommend(List dataList) {
		dataList.clear();

		if (handler8 != null) {
			new ItemListLoader(this, dataList).start();
		}
	}

	/**
	 * Same pattern as the other loaders, with the balance handed on to PriceItemLoader.
	 */
	public void loadShopItems(List dataList, Double balance) {
		dataList.clear();

		if (handler8 != null) {			
			new PriceItemLoader(this, balance, dataList).start();
		}
	}

	/**
	 * Returns data.totalBill from the response. Null input, unparsable JSON, a missing data object
	 * or a missing or non-numeric totalBill all give 0. For example, {"data":{"totalBill":58.3}}
	 * gives 58.3.
	 */
	public Double parseTotalBill(String responseString) {
		Double totalBill = Double.valueOf(0);
		if (responseString != null) {
			JSONObject json;
			try {
				json = new JSONObject(responseString);
				JSONObject data = json.getJSONObject("data");
				totalBill = data.optDouble("totalBill", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return totalBill;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!initialized) {
			initialized = true;
			handler8 = getConfig();
			recommendItems = new ArrayList();
			shopItems = new ArrayList();
			brandItems = new ArrayList();
		}

		// The balance is reset to 0 on every view build.
		balance = Double.valueOf(0);
		TelephonyManager tm = (TelephonyManager) rootView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so in January 0 is passed to loadBills.
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		loadBills(year, month, subscriberId);
		
		shopDataManager = getDataService();
		if (shopDataManager != null) {
			shopDataManager.addListener(this);
		}

		LinearLayout layout = (LinearLayout) rootView
				.findViewById(R.id.shop_content);

		recommendView = View.inflate(rootView.getContext(),
				R.layout.shop_recommend, null);
		brandView = View.inflate(rootView.getContext(), R.layout.shop_brand,
				null);

		// The business list is queried only when the data service exists.
		if (shopDataManager != null) {
			shopDataManager.queryBizList(172800000L,
					600000L);
		}

		View wattingView = View.inflate(rootView.getContext(),
				R.layout.watting_item, null);
		recommendList = (LinearLayout) recommendView
				.findViewById(R.id.shop_recommend_list);
		// Spinners are placed before the loaders start, so each list shows a wait state at first.
		recommendList.addView(wattingView);

		View wattingView2 = View.inflate(rootView.getContext(),
				R.layout.watting_item, null);
		// The brand layout reuses the shop_recommend_list id for its own list.
		brandList = (LinearLayout) brandView
				.findViewById(R.id.shop_recommend_list);
		brandList.addView(wattingView2);

		// 推荐套餐
		loadRecommend(shopItems);

		// 品牌列表
		loadBrands(brandView, brandItems);

		// Both are posted, so they run in this order on handler's thread after this method
		// finishes.
		handler.post(new AddShopViewRunnable(this, layout));
		handler.post(new AddShopAltViewRunnable(this, layout));

		RadioGroup group = (RadioGroup) rootView.findViewById(R.id.shop_group);
		RadioButton rb = (RadioButton) rootView
				.findViewById(R.id.shop_recommend);
		RadioButton bb = (RadioButton) rootView.findViewById(R.id.shop_brand);

		// The tab listener receives both radio buttons so it can tell the tabs apart.
		group.setOnCheckedChangeListener(new ShopTabCheckedListener(this, rb, 
				bb));

		ImageView reload = (ImageView) rootView
				.findViewById(R.id.imageView_top_share);
		reload.setOnClickListener(new ShopClickListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mobile_shop, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		if (shopDataManager != null) {
			shopDataManager.removeListener(this);
		}

		super.onDetach();
	}

}

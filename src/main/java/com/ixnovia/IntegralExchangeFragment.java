/*
 * Runs an integral page with three radio tabs: an exchangeable-item list, a ranking list and the
 * user's own record history. onActivityCreated registers with CarrierService, builds both
 * ImageListAdapters once, attaches them to the list views and loads the records. The two refresh
 * methods add a waiting footer through handler and start a page-load thread with the given list.
 * onBalanceUpdated and onMessageCountUpdated answer service callbacks on the main thread, and
 * onDetach unregisters the fragment and removes the footers.
 */
package com.ixnovia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.util.ImageListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IntegralExchangeFragment extends BaseFragment {
	static final String TAG = IntegralExchangeFragment.class.getSimpleName();
	String subscriberId;
	CarrierService dataManager;
	/**
	 * Fixed yyyy-MM-dd pattern used for each record's time_ value.
	 */
	SimpleDateFormat dateFormat;
	LinearLayout noResultLayout;
	LinearLayout noResultLayout2;
	List exchangeList;
	List rankList;
	ApiClient dataSource;
	ImageListAdapter exchangeAdapter;
	ImageListAdapter rankAdapter;
	ListView exchangeListView;
	ListView rankListView;
	/**
	 * The current waiting footers; each refresh replaces them with new views, and onDetach removes
	 * them.
	 */
	View exchangeFooter;
	View rankFooter;
	ScrollView myScrollView;
	
	int pageSize = 5;
	int currentPage = 1;
	int totalPages;
	boolean loading;
	int lastPage;
	public final int itemsPerPage = 8;
	int currentRankPage = 1;
	boolean rankLoading;
	int rankPage;
	int rankTotalPages;
	/**
	 * Inflates a tariff_item row with its icon and info hidden, leaving only the name showing the
	 * given text.
	 */
	View createTariffItem(String text){
		View view = View.inflate(rootView.getContext(), R.layout.tariff_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView_tariff_item_icon);
		imageView.setVisibility(View.GONE);
		TextView textView = (TextView) view.findViewById(R.id.textView_tariff_item_info);
		textView.setVisibility(View.GONE);
		textView = (TextView) view.findViewById(R.id.textView_tariff_item_name);
		textView.setText(text);
		return view;
	}
	/**
	 * Styles the title with the size and colour and appends the count plainly, for example
	 * "明细\n" and "12" for the record header.
	 */
	private SpannableStringBuilder buildHighlightTitle(String title, String count) {
		SpannableStringBuilder builder = new SpannableStringBuilder(title);
		builder.append(count);
		builder.setSpan(new AbsoluteSizeSpan(dimenToDp(rootView.getContext(), R.dimen.sp20), true), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rgb_333)), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return builder;
	}
	/**
	 * The waiting container is cleared before one waiting view is added, so repeated calls still
	 * show a single one while the main layout stays hidden.
	 */
	final void showWaiting(){
		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_integral);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_watting);
		linearLayout.removeAllViews();
		View view = View.inflate(rootView.getContext(), R.layout.watting_item, null);
		linearLayout.addView(view);
	}
	/**
	 * Reads the subscriber id from TelephonyManager and fetches records on the calling thread,
	 * then posts the view work to handler. With records, the header shows the title plus the count
	 * and record_content is rebuilt from scratch. With null or no records, only the header is set,
	 * to 0.
	 */
	public void loadRecords(){
		TelephonyManager tm = (TelephonyManager) rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		
		
		final List sessions = dataManager.getIntegralRecords(subscriberId);
		final TextView textView = (TextView)rootView.findViewById(R.id.record_size);
		if(sessions != null && sessions.size() >0){
			final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.record_content);
			handler.post(new Runnable(){

				@Override
				public void run() {
					String title = "明细\n";
					textView.setText(buildHighlightTitle(title, sessions.size()+""));
					View view;
					
					linearLayout.removeAllViews();
					for(int i =0; i <sessions.size();i++){
						Map session = (Map)sessions.get(i);
						view = View.inflate(rootView.getContext(), R.layout.integral_item, null);
	                    TextView textView = (TextView) view.findViewById(R.id.textView_integral_item_time);
	                    
	                    String text = "";
	                    // time_ is cast to Date and formatted; a missing key leaves the cell
	                    // empty.
	                    Object object = session.get("time_");
	                    if(object != null){
	                    	text = dateFormat.format((Date) object);
	                    }
	                    textView.setText(text);
	                    textView = (TextView) view.findViewById(R.id.textView_integral_item_type);
	                    object = session.get("operType");
	                    text= "";
	                    // Point1 to Point3 share one label, while Point4, Point5 and Point6 each
	                    // get their own; any other or missing code shows nothing.
	                    if(object != null){
	                    	String buffer = (String) object;
	                    	if("Point1".equals(buffer) || "Point2".equals(buffer) || "Point3".equals(buffer))
	                    		text = "充值";
	                    	else if("Point4".equals(buffer))
	                    		text = "调整";
	                    	else if("Point5".equals(buffer))
	                    		text = "赠送";
	                    	else if("Point6".equals(buffer))
	                    		text = "兑换";
	                    }
	                    textView.setText(text);
	                    textView = (TextView) view.findViewById(R.id.textView_integral_item_count);
	                    object = session.get("operPoint");
	                    text= "";
	                    // Amounts arrive as strings and are trimmed, so " 50 " becomes "50".
	                    if(object != null){
	                    	text= (String)object;
	                    	text = text.trim();
	                    }
	                    textView.setText(text);
	                    textView = (TextView) view.findViewById(R.id.textView_integral_item_balance);
	                    object = session.get("leftPoint");
	                    text= "";
	                    if(object != null){
	                    	text= (String)object;
	                    	text = text.trim();
	                    }
	                    textView.setText(text);
	                    linearLayout.addView(view);
					}
				}
				
			});
		}else{
			handler.post(new Runnable() {

				@Override
				public void run() {
					String text = "明细\n";
					textView.setText(buildHighlightTitle(text, 0+""));
				}
			});
		}
	}
	@Override
	public void onBalanceUpdated(int operation, String params) {
		// Only operation 6 is handled, by adding a fresh waiting footer to the rank list on the
		// main thread; other values do nothing.
		switch(operation){
		case 6:
			handler.post(new Runnable(){
	
				@Override
				public void run() {
					View view = View.inflate(rootView.getContext(), R.layout.request_watting_item, null);
					rankFooter = view;
					rankListView.addFooterView(rankFooter);
				}
				
			});
		}
	}

	/**
	 * Does nothing without dataSource. The footer is queued on handler while the
	 * IntegralPageLoadThread starts at once, so the thread may begin before the footer appears.
	 */
	public void refreshRank(final List list, final String itemClass, final Integer category){
		if(dataSource != null){
			handler.post(new Runnable(){

				@Override
				public void run() {
					View view = View.inflate(rootView.getContext(), R.layout.request_watting_item, null);
					rankFooter = view;
					rankListView.addFooterView(rankFooter);
				}
				
			});
			Thread thread = new IntegralPageLoadThread(IntegralExchangeFragment.this, itemClass, category, list);
			thread.start();
		}
	}
	@Override
	public void onMessageCountUpdated(int reason) {
		// The visible list is rebuilt on the main thread through ShowIntegralListRunnable, given
		// the reported reason.
		handler.post(new ShowIntegralListRunnable(IntegralExchangeFragment.this, reason));
	}
	/**
	 * Same pattern as refreshRank for the exchange list, starting a RankPageLoadThread with the
	 * same three arguments.
	 */
	public void refreshExchange(final List list, final String itemClass, final Integer category){
		if(dataSource != null){
			handler.post(new Runnable(){

				@Override
				public void run() {
					View view = View.inflate(rootView.getContext(), R.layout.request_watting_item, null);
					exchangeFooter = view;
					exchangeListView.addFooterView(exchangeFooter);
				}
				
			});
			Thread thread = new RankPageLoadThread(IntegralExchangeFragment.this, itemClass, category, list);
			thread.start();
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration happens on every call and is undone in onDetach; the value from
		// getProvinceCode is stored in subscriberId.
		dataManager = this.getDataService();
		if (dataManager != null) {
			dataManager.addListener(this);
			subscriberId = dataManager.getProvinceCode();
			
			dataManager.queryPoints(0, 10*60*1000);
		}
		
		// Lists, adapters and first footers are built only once, so their contents survive when
		// the view is recreated.
		if(initialized == false){
			initialized = true;
			dataSource = getConfig();
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			
			exchangeFooter = View.inflate(rootView.getContext(), R.layout.watting_item, null);
			rankFooter = View.inflate(rootView.getContext(), R.layout.watting_item, null);
			
			exchangeList = new ArrayList();
			int image = R.drawable.my_m;
			// Each key in from binds to the view id at the same index, e.g. "name" to
			// exchange_title; my_m is passed as the image argument.
			String[] from = new String[]{"image","name","brand","integrals","summary"};
			int[] views = new int[]{R.id.exchange_image, R.id.exchange_title, R.id.exchange_brand,
					R.id.exchange_integral, R.id.exchange_introduce};
			exchangeAdapter = new ImageListAdapter(rootView.getContext(), exchangeList, R.layout.integral_exchange_item, from, views, image);
			
			rankList = new ArrayList();
			image = R.drawable.my_m;
			from = new String[]{"image","name","summary","integrals"};
			views = new int[]{R.id.integral_image, R.id.integral_name, R.id.integral_info, R.id.integral_need};
			rankAdapter = new ImageListAdapter(rootView.getContext(), rankList, R.layout.integral_rank_item, from, views, image);
			
		}
		
		exchangeListView = (ListView) rootView.findViewById(R.id.integral_list);
		// Adding a footer before setAdapter and removing it right after lets the ListView wrap the
		// adapter for footers. On older platform versions addFooterView works only if it comes
		// before setAdapter, and the refresh methods add footers later.
		exchangeListView.addFooterView(exchangeFooter);
		exchangeListView.setAdapter(exchangeAdapter);
		exchangeListView.removeFooterView(exchangeFooter);
		noResultLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_no_result);
		
		rankListView = (ListView) rootView.findViewById(R.id.integral_rank);
		rankListView.addFooterView(rankFooter);
		rankListView.setAdapter(rankAdapter);
		rankListView.removeFooterView(rankFooter);
		noResultLayout2 = (LinearLayout) rootView.findViewById(R.id.linearLayout_no_result2);
		
		myScrollView = (ScrollView) rootView.findViewById(R.id.integral_my);
		
		// loadRecords calls dataManager directly, so it runs only when a service is present.
		if (dataManager != null) {
			loadRecords();
		}
		
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.exchange_group);
		RadioButton exchangeRadio = (RadioButton) rootView.findViewById(R.id.can_exchange);
		RadioButton rankRadio = (RadioButton) rootView.findViewById(R.id.exchange_rank);
		RadioButton myRadio = (RadioButton) rootView.findViewById(R.id.my_integral);
		radioGroup.setOnCheckedChangeListener(new TabCheckedListener(IntegralExchangeFragment.this, exchangeRadio, rankRadio, myRadio));
		
		ImageView imageView =(ImageView) rootView.findViewById(R.id.imageView_top_share);
		imageView.setOnClickListener(new RetryClickListener(IntegralExchangeFragment.this));
		imageView =(ImageView) rootView.findViewById(R.id.imageView_top_refresh);
		imageView.setOnClickListener(new ReloadClickListener(IntegralExchangeFragment.this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.integral_exchange, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		// Footer removal is posted to handler, so it runs after any footer additions already
		// queued there.
		if (dataManager != null) {
			dataManager.removeListener(this);
			handler.post(new Runnable(){

				@Override
				public void run() {
					exchangeListView.removeFooterView(exchangeFooter);
					rankListView.removeFooterView(rankFooter);
				}
				
			});
		}
		super.onDetach();
	}

}

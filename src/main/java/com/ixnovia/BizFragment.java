/*
 * Shows the monthly business summary. It registers with the carrier data service, asks it for the
 * business list, and turns the results into views. Results arrive through `ResultListener`
 * callbacks and are handed to runnables posted on `handler`, so UI work runs on the handler's
 * thread. The listener is registered in `onActivityCreated` and removed in `onDetach`.
 * `setupLabels` puts a placeholder into the pack area before the query is sent, so something is
 * visible until results replace it.
 */
package com.ixnovia;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BizFragment extends BaseFragment {

	CarrierService dataService;
	BizListFragment listFragment;
	Map cache;
	
	/**
	 * Only `billId` 5 is handled. Any other id is ignored.
	 */
	@Override
	public void onBalanceUpdated(int billId, String data) {
		
		if(billId == 5) {
			handler.post(new BizPackTextAdder(this, data));
		} 
	}

    
	@Override
	public void onCallUsageUpdated(int callValid, int hour, List tariffTotalSlice, Date syncTime, List voiceDistribute, List voiceDetails) {
		handler.post(new BizPackageUpdateRunnable(this, voiceDetails, voiceDistribute, callValid, tariffTotalSlice));		
	}
	
	/**
	 * Puts the value first and the label on the next line, and styles only the value's characters.
	 * For example, value "12.5" and label "min" give "12.5\nmin", with size and colour spans on
	 * offsets 0 to 4. `AbsoluteSizeSpan` is given dip units (true), which is why the dimension is
	 * first converted with `dimenToDp`.
	 */
	SpannableStringBuilder buildTitleSpan(String label, String value, int color) {
		SpannableStringBuilder sb = new SpannableStringBuilder(value);
		sb.append("\n"+label);
		sb.setSpan(new AbsoluteSizeSpan(dimenToDp(this.rootView.getContext(),R.dimen.sp22), true), 0, value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(color), 0, value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		
		return sb;		
	}
	
	/**
	 * Clears the pack layout and shows the `watting_item` view there until results replace it. It
	 * uses `resources`, so the base `onActivityCreated` must have run first.
	 */
	final void setupLabels() {
		 LinearLayout layout = (LinearLayout)this.rootView.findViewById(R.id.linearLayout_biz_pack);
		 layout.removeAllViews();
		 layout.addView(View.inflate(this.rootView.getContext(), 
		 		R.layout.watting_item, null));
		
		TextView tv = (TextView)this.rootView.findViewById(R.id.textView_biz_month_add);
		tv.setText(this.resources.getString(R.string.biz_month_add));
		
		tv = (TextView)this.rootView.findViewById(R.id.textView_biz_month_exit);
		tv.setText(this.resources.getString(R.string.biz_month_exit));
		
		tv = (TextView)this.rootView.findViewById(R.id.textView_biz_use);
		tv.setText(this.resources.getString(R.string.biz_month_use));				
	}
	
	/**
	 * Builds a row that shows only the title text. The "newly" icon, price and detail button are
	 * hidden.
	 */
	View buildItemView(String text) {
		
		View item = 
			View.inflate(this.rootView.getContext(), 
			        R.layout.biz_item, null);
		
		TextView tv = (TextView)item.findViewById(R.id.textView_biz_item_title);
		ImageView iv = (ImageView)item.findViewById(R.id.imageView_bin_item_newly);
		iv.setVisibility(View.GONE);
		tv.setText(text);
		
		tv = (TextView)item.findViewById(R.id.textView_biz_item_price);
		tv.setVisibility(View.GONE);
		
		Button b = (Button)item.findViewById(R.id.button_biz_item_detail);
		b.setVisibility(View.GONE);
		
		return item;
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!initialized){
			initialized = true;
			
			// Created only on the first `onActivityCreated`, so its entries survive later calls.
			this.cache = new HashMap();
		}
		
		dataService = this.getDataService();
		if(dataService != null) {
			dataService.addListener(this);
		}
        
        setupLabels();
        
        // The query is sent after the listener is added and the labels are set up, so no callback
        // arrives before the placeholder is in place.
        if(dataService != null) {
            dataService.queryBizList(172800000L, 300000L);
        }
        
    	LinearLayout bar = (LinearLayout)this.rootView.findViewById(R.id.linearLayout_biz_tippack);	
        bar.setOnClickListener(new OpenBizListListener(this));

        ImageView view = (ImageView)this.rootView.findViewById(R.id.imageView_top_refresh);
        view.setOnClickListener(new BizStartClickListener(this));
        view = (ImageView)this.rootView.findViewById(R.id.imageView_top_share);
        view.setOnClickListener(new OpenBizClickListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		this.rootView = arg0.inflate(R.layout.biz, arg1, false);
		
		return this.rootView;
	}
	
	/**
	 * Unregisters before detaching, so the service stops calling back into a fragment with no
	 * activity.
	 */
	@Override
	public void onDetach() {
		if(dataService != null) {
			dataService.removeListener(this);
		}

		super.onDetach();
	}
	
}

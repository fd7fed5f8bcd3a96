/*
 * Shows one day's call details, listed per hour, loaded by a background CallDaysViewLoader.
 * setDate stores the chosen year, month and day on the instance. onActivityCreated builds the
 * adapter once over the items list, then either attaches it when loaded is true, or hides the
 * list, shows a waiting layout and starts loading. The share icon is handled by a listener that
 * receives this fragment.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallDaysViewFragment extends BaseFragment {
	CarrierService dataManager;
	List items;
	ImageListAdapter adapter;
	boolean loaded;
	boolean loadRequested;
	int year;
    int month;
    int day;

    /**
     * loadRequested is set before the thread starts and this class never resets it, so at most one
     * CallDaysViewLoader runs per instance.
     */
    private void startLoading() {
        if(!this.loadRequested) {
            this.loadRequested = true;

            new CallDaysViewLoader(this).start();
        }
    }
    
    /**
     * Only stores the date. It does not touch loadRequested or start a load, so a call made after
     * loading was requested does not reload anything.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// One-time setup. The adapter's keys "hour", "value" and "time" map in order to the three
		// text views, and items is the list it displays.
		if(!this.initialized) {
            this.initialized = true;
            this.dataManager = super.getDataService();
            items = new ArrayList();
            adapter = new CallDaysViewAdapter(this, rootView.getContext(), items, R.layout.net_days_item, new String[] {"hour", "value", "time"},
            		new int[] {R.id.textView_net_days_item_date, R.id.textView_net_days_item_value, R.id.textView_call_days_item_time}, 0);
        }
        
		((TextView)rootView.findViewById(R.id.textView_days_title)).setText("每日通话详情");
		((TextView)rootView.findViewById(R.id.textView_days_use)).setText("通话次数");
		((TextView)rootView.findViewById(R.id.textView_days_time)).setVisibility(0); // Should be visible
		
        // When data is already loaded, the adapter is reattached to the newly inflated list, so no
        // second load is needed.
        if(this.loaded) {
            ((ListView)rootView.findViewById(R.id.listView_net_days_hour)).setAdapter(adapter);
        } else {
            ((ListView)rootView.findViewById(R.id.listView_net_days_hour)).setVisibility(View.GONE);
            
            // Cleared first so a repeated onActivityCreated leaves a single waiting item.
            LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.linearLayout_waitting);
            ll.removeAllViews();
            
            ll.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));
            this.startLoading();
        }
        
        ((ImageView)rootView.findViewById(R.id.imageView_top_share))
        .setOnClickListener(new CallDaysViewTagClickListener(this));
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.rootView = inflater.inflate(R.layout.net_days_view, container, false);
		
        return rootView;
    }
}

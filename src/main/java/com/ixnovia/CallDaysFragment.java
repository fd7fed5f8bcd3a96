/*
 * Shows a per-day call list that a background CallDaysLoader fills. onActivityCreated builds the
 * adapter over the items list once and sets the header texts. It then either attaches the adapter
 * when loaded is true, or hides the list, shows a waiting layout and starts the loader through
 * startLoading. Item clicks and the share icon are handed to listener objects that receive this
 * fragment.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.PriorityItem;
import com.ixrara.util.ImageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallDaysFragment extends OpenBizBaseFragment
{
	CarrierService dataManager;
	SparseArray cache;
	SparseArray<PriorityItem> stats;
	ImageListAdapter adapter;
	List items;
	/**
	 * Read on every onActivityCreated to choose between attaching the adapter and showing the
	 * waiting layout.
	 */
	boolean loaded;
	boolean loadRequested;

    /**
     * Starts at most one CallDaysLoader per fragment instance: loadRequested is set before the
     * thread starts and this class never clears it.
     */
    private void startLoading() {
        if(!this.loadRequested) {
            this.loadRequested = true;
            new CallDaysLoader(this).start();
        }
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One-time setup. The adapter is given the same items list kept in the field, and its keys
		// "date", "value" and "time" map in order to the three text views.
		if(!this.initialized) {
            this.initialized = true;
            this.dataManager = super.getDataService();
            this.cache = new SparseArray();
            items = new ArrayList();
            
            adapter = new CallDaysAdapter(this, rootView.getContext(), items, R.layout.net_days_item, new String[] {"date", "value", "time"},
            		new int[] {R.id.textView_net_days_item_date, R.id.textView_net_days_item_value, R.id.textView_call_days_item_time}, 0);
        }
        
		((TextView)rootView.findViewById(R.id.textView_days_title)).setText("每日通话");
		((TextView)rootView.findViewById(R.id.textView_days_use)).setText("通话次数");
		((TextView)rootView.findViewById(R.id.textView_days_time)).setVisibility(0); // Should be visible
		
        // The time column was just made visible, since 0 is View.VISIBLE. When data is already
        // loaded, the adapter is reattached to the freshly inflated list.
        if(this.loaded) {
            ((ListView)rootView.findViewById(R.id.listView_net_days)).setAdapter(adapter);
        } else {
            ((ListView)rootView.findViewById(R.id.listView_net_days)).setVisibility(View.GONE);
            
            // The container is cleared before the waiting layout is added, so repeated calls show
            // one waiting item, not several.
            LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.linearLayout_waitting);
            ll.removeAllViews();
            
            ll.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));
            this.startLoading();
        }
        
        ((ListView)rootView.findViewById(R.id.listView_net_days)).setOnItemClickListener(new CallDaysItemClickListener(this));
        
        ((ImageView)rootView.findViewById(R.id.imageView_top_share))
        .setOnClickListener(new CallDaysTagClickListener(this));
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	this.rootView = inflater.inflate(R.layout.net_days, container, false);
    	
        return rootView;
    }
}

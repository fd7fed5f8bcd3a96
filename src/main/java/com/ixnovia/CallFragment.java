/*
 * Builds the main call screen: plan packages, the tip-pack count, local and long-distance minutes
 * for day and night hours, and the outgoing/incoming share. onActivityCreated gets the data
 * service, registers this fragment as its listener, asks it to query package usage while a waiting
 * layout sits in the pack container, and reads the usage totals synchronously to fill the text and
 * bar views. Updates arriving later through onBalanceUpdated and onIntegralUpdated are posted to
 * handler as runnables. buildPackItem turns one StatisticsItem into a package card view, and the
 * listener is removed in onDetach.
 */
package com.ixnovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.StatisticsItem;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.CircleProgressView2;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CallFragment extends BaseFragment {
	CarrierService dataManager;
	CallTipPackFragment tipPackFragment;
	CallAnalyseFragment analyseFragment;
	ApiClient uiHandler;
	String packagesJson;
	/**
	 * Hour bounds passed to getUsageSecondsBetweenHours. The night pair has its start above its
	 * end (22 to 8), and how such a range is read is left to that method.
	 */
	private int dayStartHour = 9;
	private int dayEndHour = 21;
	private int nightStartHour = 22;
	private int nightEndHour = 8;
	
	/**
	 * Inflates one package card and shows used against total, with a circular progress view and a
	 * box colour that reflects the used percentage. pay_type is appended as the unit to all three
	 * amounts.
	 */
	View buildPackItem(StatisticsItem statisticsItem, String pay_type) {

        View view = View.inflate(rootView.getContext(),
                R.layout.net_pack_item, null);
		    
        ((TextView) view.findViewById(R.id.textView_net_pack_name))
                .setText(statisticsItem.getName());
        
        int color = resources.getColor(R.color.progress_blue);
        // Truncated percentage, e.g. 45 used of 60 gives 75. A zero total makes the double
        // division Infinity, or NaN when used is also zero, which casts to Integer.MAX_VALUE or 0.
        int percent = (int)(statisticsItem.getUsed().doubleValue() /
        		statisticsItem.getTotal().doubleValue() * 100.0);
        
        // Blue up to 50, orange for 51 to 79, red from 80, so exactly 50 stays blue and exactly 80
        // turns red.
        if(percent > 50 && percent < 80) {
            color = resources.getColor(R.color.progress_orange);
        }
        
        if(percent >= 80) {
        	color = resources.getColor(R.color.progress_red);
        }
        
        if(color != 0)
            view.findViewById(R.id.view_net_pack_usebox).setBackgroundColor(
                    color);

        View progress = new CircleProgressView2(rootView.getContext(), null,
                percent, 100, resources
                        .getDimension(R.dimen.px87),
                resources.getDimension(R.dimen.px87), color,
                resources.getColor(R.color.progress_bg), resources
                        .getDimension(R.dimen.px5), resources
                        .getDimension(R.dimen.sp24), resources
                        .getDimension(R.dimen.px5));
        
        ((LinearLayout) view
                .findViewById(R.id.linearLayout_net_pack_item_progress))
                .addView(progress);
        
        // Show amount
        ((TextView) view.findViewById(R.id.textView_net_pack_total))
                .setText("总量:" + statisticsItem.getTotal().toString() + pay_type);
        ((TextView) view.findViewById(R.id.textView_net_pack_use))
        	.setText("已用:" + statisticsItem.getUsed().toString() + pay_type);
        ((TextView) view.findViewById(R.id.textView_net_pack_lave))
        	.setText("剩余:" + statisticsItem.getRemaining().toString() + pay_type);
        
        return view;
    }
	
	/**
	 * With known packs the count goes straight into the title; otherwise a background thread is
	 * started to load them.
	 */
	private void showTipPackCount() {
	    // Show the number of known tip packs, or load them
	    List packs = dataManager.getCancelledBizs(4);
	    if(null != packs && 0 < packs.size()) {
	        TextView titleView = (TextView) rootView.findViewById(R.id.textView_call_tippack);
	        StringBuilder sb = new StringBuilder(resources.getString(R.string.call_tippack));
	        // E.g. three packs append "(3个)" to the string resource title.
	        sb.append("(").append(packs.size()).append("个)");
	        
	        titleView.setText(sb.toString());
	    } else {
	        // The base title is passed on so the loader thread can build the same kind of label.
	        loadTipPack(resources.getString(R.string.call_tippack));
	    }
	}
	
	private void loadTipPack(final String title) {
        Thread t = new CallPackLoadThread(this, title);
        t.start();
	}
	
	@Override
    public void onBalanceUpdated(int operation, String msg) {
        // Only operation 4 updates the tip-pack text, and it does so through handler rather than
        // on the calling thread.
        if(4 == operation) {
            this.handler.post(new CallPackTextUpdater(this, msg));
        }
    }
	
    @Override
    public void onIntegralUpdated(Map res, Date ts) {
        // Every package result map is posted to handler as a CallPackUpdater; ts is not used.
        this.handler.post(new CallPackUpdater(this, res));
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// uiHandler is fetched only once; the steps below repeat on every call.
		if (!this.initialized) {
			this.initialized = true;
			
			this.uiHandler = this.getConfig();
		}
		
		// Paired with removeListener in onDetach.
		this.dataManager = super.getDataService();
        if(this.dataManager != null) {
            this.dataManager.addListener(this);
        }
        
        LinearLayout pack = (LinearLayout) rootView.findViewById(R.id.linearLayout_call_pack);
        // Passes 172,800,000 ms (2 days) and 600,000 ms (10 minutes). The waiting layout is added
        // after the call, so it is appended to the pack container rather than replacing its
        // contents.
        dataManager.queryPackageUsage(86400L * 2 * 1000, 10L * 60 * 1000);
        pack.addView(View.inflate(rootView.getContext(), R.layout.watting_item, null));
        
		this.showTipPackCount();
		
        // Statistic for all calls
        long daytime_local_use = this.dataManager.getUsageSecondsBetweenHours(
        		1, 0, 
        		dayStartHour, dayEndHour);
        
        long nighttime_local_use = this.dataManager.getUsageSecondsBetweenHours(
        		1, 0, 
        		nightStartHour, nightEndHour);
        
        // Seconds are turned into whole minutes by integer division, e.g. 125 s shows 2. First
        // argument 1 feeds the local labels.
        StringBuilder sb = new StringBuilder("本地：");
        sb.append(daytime_local_use / 60L).append("分钟");
        
        ((TextView) rootView
                .findViewById(R.id.textView_call_daytime_local_use)).setText(sb
                .toString());

        sb = new StringBuilder("本地：");
        sb.append(nighttime_local_use / 60L).append("分钟");

        ((TextView) rootView
                .findViewById(R.id.textView_call_night_local_use)).setText(sb
                .toString());
        
        // First argument 2 feeds the long-distance labels, with the same day and night windows.
        long daytime_long_use = this.dataManager.getUsageSecondsBetweenHours(
        		2, 0, 
        		dayStartHour, dayEndHour);
        
        long nighttime_long_use = this.dataManager.getUsageSecondsBetweenHours(
        		2, 0, 
        		nightStartHour, nightEndHour);
        
        sb = new StringBuilder("长途：");
        sb.append(daytime_long_use / 60L).append("分钟");

        ((TextView) rootView
                .findViewById(R.id.textView_call_daytime_long_use)).setText(sb
                .toString());

        sb = new StringBuilder("长途：");
        sb.append(nighttime_long_use / 60L).append("分钟");

        ((TextView) rootView
                .findViewById(R.id.textView_call_night_long_use)).setText(sb
                .toString());

        
        // Shares are computed only when total usage is positive, which avoids dividing by zero.
        long outgoingTime = dataManager.getUsageSeconds(2, -1, 0);
        long incomingTime = dataManager.getUsageSeconds(1, -1, 0);

        double outgoing = 0;
        double incoming = 0;
        if(0 < outgoingTime+incomingTime) {
            outgoing = outgoingTime*1.0/(outgoingTime+incomingTime);
            incoming = incomingTime*1.0/(incomingTime+outgoingTime);
        }

        // p1 is the truncated outgoing percent with a floor of 1 whenever outgoing is positive,
        // and p2 is the remainder, e.g. outgoing 0.376 gives 37 and 63. Only incoming gives 0 and
        // 100; no usage gives 0 and 0.
        int p1 = 0;
        int p2 = 0;
        if(0 < outgoing) {
        	incoming = 1.0 - outgoing;
        	p1 = (int)(outgoing*100);
        	if(0 == p1)
        		p1 = 1;
        	p2 = 100 - p1;
        } else if(0 < incoming) {
        	p2 = 100;
        	outgoing = 1.0 - incoming;
        }
        
        ((TextView) rootView.findViewById(R.id.textView_month_use))
        .setText("主叫约占" + p1 + "%");
        
        ((TextView) rootView.findViewById(R.id.textView_month_receive))
        .setText("被叫约占" + p2 + "%");
        
        // Bar k lights when the share exceeds (k - 1) × 0.2, e.g. 0.63 lights bars 1 to 4. The
        // incoming bars below follow the same steps.
        if (0.0 < outgoing) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_use_bar1))
                    .setImageDrawable(resources.getDrawable(R.drawable.b61));
        }

        if (0.2 < outgoing) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_use_bar2))
                    .setImageDrawable(resources.getDrawable(R.drawable.b61));
        }

        if (0.4 < outgoing) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_use_bar3))
                    .setImageDrawable(resources.getDrawable(R.drawable.b61));
        }

        if (0.6 < outgoing) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_use_bar4))
                    .setImageDrawable(resources.getDrawable(R.drawable.b61));
        }

        if (0.8 < outgoing) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_use_bar5))
                    .setImageDrawable(resources.getDrawable(R.drawable.b61));
        }

        if (0.0 < incoming) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_rec_bar1))
                    .setImageDrawable(resources.getDrawable(R.drawable.b71));
        }

        if (0.2 < incoming) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_rec_bar2))
                    .setImageDrawable(resources.getDrawable(R.drawable.b71));
        }

        if (0.4 < incoming) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_rec_bar3))
                    .setImageDrawable(resources.getDrawable(R.drawable.b71));
        }

        if (0.6 < incoming) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_rec_bar4))
                    .setImageDrawable(resources.getDrawable(R.drawable.b71));
        }

        if (0.8 < incoming) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_rec_bar5))
                    .setImageDrawable(resources.getDrawable(R.drawable.b71));
        }
        
		((TextView) rootView
                .findViewById(R.id.textView_call_month_use))
                .setText(outgoingTime / 60L + "分钟");
		
        ((ImageView) rootView.findViewById(R.id.imageView_top_refresh))
            .setOnClickListener(new RefreshClickListener(this, pack));
        
    	((ImageView)rootView.findViewById(R.id.imageView_top_share)).setOnClickListener(
    			new CallFragmentOpenListener(this));
    	
    	((LinearLayout)rootView.findViewById(R.id.linearLayout_call_analyse)).setOnClickListener(new CallAnalyseClickListener2(this));
    	
    	((LinearLayout)rootView.findViewById(R.id.linearLayout_call_tippack)).setOnClickListener(new CallTipPackClickListener(this));
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// rootView is set here and read by every method that runs after it, including
    	// buildPackItem.
    	this.rootView = inflater.inflate(R.layout.call, container, false);
    	
        return rootView;
    }
    
    @Override
    public void onDetach() {
        // Unregisters so the data service stops calling back into this fragment once it is
        // detached.
        if(this.dataManager != null) {
            this.dataManager.removeListener(this);
        }
        super.onDetach();
    }
}

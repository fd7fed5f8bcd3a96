/*
 * Builds the monthly call-analysis screen from the data service's per-day and per-hour statistics
 * for the current calendar month. onActivityCreated records the year, zero-based month and day
 * count, loads the day map into monthStats, and then calls updateSummary, fillTopInfo and
 * fillHourInfo. Those three methods read the shared fields and write into views under rootView, so
 * onCreateView must already have inflated it. updateSummary also lights the outgoing/incoming
 * share bars and finally starts a CallAnalyseDataLoader with the month's call count. The fragment
 * registers itself as a data-service listener in onActivityCreated and unregisters in onDetach.
 */
package com.ixnovia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.data.CarrierService;
import com.ixrara.ixnovia.model.PriorityItem;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.CallHistogramView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CallAnalyseFragment extends BaseFragment {
	private CarrierService dataManager;
	/**
	 * Per-day statistics keyed by int. fillTopInfo looks up keys 1 to daysInMonth, updateSummary
	 * shows keys 1 to 5 in its five rows and reads key 0 as the month total. It may be null or
	 * empty, and every reader then falls back to zero values.
	 */
	private SparseArray monthStats;
	private int year;
    private int month;
    /**
     * Actual number of days in the current month (28 to 31), used both as the loop bound in
     * fillTopInfo and as the divisor for the daily averages.
     */
    private int daysInMonth;
	/**
	 * Formats the average calls per day with two decimals, e.g. 45 calls over 30 days gives
	 * "1.50".
	 */
	private DecimalFormat percentFormat;
    final String className2 = this.getClass().getSimpleName();
    String label;
    ApiClient uiHandler;
	CallDaysFragment callDaysFragment;
	
	
    /**
     * Builds the top-five chart from one item per day of the month, so the list always has at
     * least 28 entries and subList(0, 5) cannot run past its end.
     */
    private void fillTopInfo() {
        
    	List items = new ArrayList();
    	
        // Days are keyed from 1, so the loop is inclusive of daysInMonth.
        for (int i = 1; i <= daysInMonth; i++) {
        	PriorityItem item = null;
        	if(this.monthStats != null && 0 < this.monthStats.size()) {
        		item = (PriorityItem)this.monthStats.get(i);
        	}
        	
        	// A missing day becomes a zero-score item that keeps its day number, so quiet days
        	// still take part in the sort.
        	if (null == item ) { // Create an empty item
        		item = new PriorityItem();
        		item.setScore(0);
        		item.setPosition(i);
        	} 
            
        	items.add(item);
        }

        // Uses PriorityItem's own ordering; the first five entries after sorting are what the
        // chart shows.
        Collections.sort(items);

        View grid = new CallHistogramView(rootView.getContext());
    	((CallHistogramView)grid).setData((int) resources
                .getDimension(R.dimen.px184), items.subList(0, 5), 0);
        
        LinearLayout ll = (LinearLayout) rootView
                .findViewById(R.id.linearLayout_analyse_top_info);
        

        // The container is cleared first so a repeated call replaces the chart instead of stacking
        // a second one.
        ll.removeAllViews();

        ll.addView(grid);
    }
    
    /**
     * Builds the hour chart as eight 3-hour buckets (start hours 0, 3, …, 21), each scored with
     * the sum of its hours' scores.
     */
    private void fillHourInfo() {
    	int sqnum = -1;
    	
        SparseArray stats = dataManager.queryHourStats(2, sqnum, this.year, this.month);
        
        List list = new ArrayList();
        
        if (stats != null && 0 < stats.size()) {
            PriorityItem item = null;
        	PriorityItem item2 = null;
            // A bucket opens at every hour divisible by 3 and collects the next two hours. E.g.
            // hours 21, 22, 23: at 21 the bucket for 18 is pushed and a new one with count 21
            // opens, 22 and 23 add their scores, and at 23 the last bucket is pushed.
            for (int i = 0; i < 24; i++) {
            	item2 = (PriorityItem)stats.get(i);
            	
            	// Group the hours into 3-hour buckets
                if(i%3 == 0) {
                 	// Pushes the finished previous bucket; it is null only at hour 0.
                 	if(item != null)
                 		list.add(item);
                 	
                	item = new PriorityItem();
                	item.setCount(i); // start hour of the bucket
                	
                	if(item2 != null)
                		item.setScore(item2.getScore());
                	else
                		item.setScore(0);
                } else {
                	if(item2 != null) {
                		int tmp = item.getScore();
                		item.setScore(item2.getScore() + tmp);
                	}
                	
                	// Hour 23 falls in the else branch (23 % 3 == 2), so the final bucket is added
                	// here because no later multiple of 3 would push it.
                	if(i == 23)
                		list.add(item);
                }
            }
		} else {
			// With no hour data, eight zero buckets with the same start hours keep the chart's
			// layout unchanged.
			for (int i = 0; i < 8; i++) {
				PriorityItem item = new PriorityItem();
				item.setScore(0);
                item.setCount(i*3); // start hour of the bucket
                list.add(item);
            }
		}
       
        View hourChart = new CallHistogramView(rootView.getContext());
        ((CallHistogramView)hourChart).setData((int) resources
                .getDimension(R.dimen.px184), list, 1);
        
        LinearLayout ll = (LinearLayout) rootView
                .findViewById(R.id.linearLayout_analyse_hour_info);

        ll.removeAllViews();

        ll.addView(hourChart);
    }
        
	/**
	 * Fills the five per-row counters, the monthly totals and averages, and the outgoing/incoming
	 * share, then starts the background loader.
	 */
	private void updateSummary() {

		PriorityItem item = null;
		// Rows 1 to 5 read keys 1 to 5; a missing key shows 0 calls and 0 minutes.
		for (int i = 1; i <= 5; i++) {
			int usetimes = 0;
			int call_long = 0;
			if(this.monthStats != null && 0 < this.monthStats.size()) {
            	item = (PriorityItem)this.monthStats.get(i);
            }
			
			if (null != item) {
				usetimes = item.getScore();
				// The timestamp divided by 60 is shown as minutes, truncated.
				call_long = (int) (item.getTimestamp() / 60L);
			} 
			
			switch (i) {
			case 1:
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_num))
						.setText(usetimes + "次");
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_time))
						.setText(call_long + "分钟");
				break;
			case 2:
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_num2))
						.setText(usetimes + "次");
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_time2))
						.setText(call_long + "分钟");
				break;
			case 3:
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_num3))
						.setText(usetimes + "次");
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_time3))
						.setText(call_long + "分钟");
				break;
			case 4:
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_num4))
						.setText(usetimes + "次");
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_time4))
						.setText(call_long + "分钟");
				break;
			case 5:
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_num5))
						.setText(usetimes + "次");
				((TextView) rootView
						.findViewById(R.id.textView_call_analyse_time5))
						.setText(call_long + "分钟");
				break;
			}
		}

		// Listener for the detail link
		((TextView) rootView.findViewById(R.id.textView_call_analyse_see))
			.setOnClickListener(new CallDaysOpenListener(CallAnalyseFragment.this));

		// Current month statistic
		int usetimes = 0;
		int call_long = 0;
		// Key 0 holds the month-wide totals.
		if(this.monthStats != null && 0 < this.monthStats.size()) {
        	item = (PriorityItem)this.monthStats.get(0);
        }
		
		if (null != item) {
			usetimes = item.getScore();
			// The month label adds 1 because Calendar.MONTH is zero-based. The time total splits
			// minutes into hours and minutes, e.g. 135 gives 2 and 15. The daily average converts
			// call_long / daysInMonth to whole seconds before splitting, e.g. 135 minutes over 30
			// days is 4.5 minutes, so 270 s, shown as 4 min 30 s.
			call_long = (int) (item.getTimestamp() / 60L);
		} 
		
		((TextView) rootView.findViewById(R.id.textView_month)).setText(Integer
				.toString(this.month + 1));
		((TextView) rootView.findViewById(R.id.textView_month_use))
				.setText(usetimes + "次");
		((TextView) rootView.findViewById(R.id.textView_day_average_use))
				.setText("日均约 : "
						+ this.percentFormat.format(usetimes * 1.0
								/ this.daysInMonth) + "次");

		((TextView) rootView.findViewById(R.id.textView_month_time))
				.setText(call_long / 60 + "时" + call_long % 60 + "分");
		// Daily Average
		((TextView) rootView.findViewById(R.id.textView_day_average_time))
				.setText("日均约 : "
						+ (int) (call_long * 1.0 / this.daysInMonth * 60.0)
						/ 60 + "分"
						+ (int) (call_long * 1.0 / this.daysInMonth * 60.0)
						% 60 + "秒");

		// Outgoing and incoming
        long outgoingTime = dataManager.getUsageSeconds(2, -1, 0);
        // Shares are computed only when some usage exists, so a zero total leaves both at 0
        // instead of dividing by zero.
        long incomingTime = dataManager.getUsageSeconds(1, -1, 0);
		double outgoing = 0;
		double incoming = 0;
		if(0 < outgoingTime+incomingTime) {
			outgoing = outgoingTime*1.0/(outgoingTime+incomingTime);
			incoming = incomingTime*1.0/(outgoingTime+incomingTime);
		}

		// p1 is the truncated outgoing percent, raised to 1 when outgoing is positive but under
		// 1%, and p2 takes the remainder so the two always sum to 100. E.g. outgoing 0.004 gives
		// p1 = 1 and p2 = 99. Only incoming gives 0 and 100; no usage gives 0 and 0.
		int p1 = 0;
		int p2 = 0;
		if(0.0 < outgoing) {
			incoming = 1.0 - outgoing;
			p1 = (int)(outgoing*100);
			p1 = 0==p1?1:p1;
			p2 = 100 - p1;
		} else if(0.0 < incoming) {
			p2 = 100;
			outgoing = 1.0 - incoming;
		}
		
		((TextView) rootView.findViewById(R.id.textView_call_month_use2))
		.setText("主叫约占" + p1 + "%");
		
		((TextView) rootView
		.findViewById(R.id.textView_call_month_receive))
		.setText("被叫约占" + p2 + "%");
		
		// Outgoing bars
		if (0.0 < outgoing) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_use_bar1))
                    .setImageDrawable(resources.getDrawable(R.drawable.b61));
        }

		// Bar k is lit when the share exceeds (k - 1) × 0.2, so a share of 0.45 lights bars 1 to
		// 3.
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

        // Incoming bars
		if (0.0 < incoming) {
            ((ImageView) rootView
                    .findViewById(R.id.imageView_rec_bar1))
                    .setImageDrawable(resources.getDrawable(R.drawable.b71));
        }

		// Incoming bars use the same 0.2 steps with their own drawable.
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

		// Start the background task
		new CallAnalyseDataLoader(this, usetimes).start();
	}
    
	/**
	 * Runs after onCreateView, so rootView is ready for the fill methods called below.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
		// The formatter and config are created only once per instance; the steps after this block
		// repeat on every call.
		if(!this.initialized) {
            this.initialized = true;
            
            this.percentFormat = new DecimalFormat("0.00");
            this.uiHandler = this.getConfig();
        }
        
        // Registered here and removed in onDetach, so the two must stay paired.
        this.dataManager = super.getDataService();
        if(this.dataManager != null) {
            this.dataManager.addListener(this);
        }
        
        Calendar now = Calendar.getInstance();
        this.year = now.get(Calendar.YEAR);
        // Zero-based month, e.g. 0 for January, passed as-is to the statistics queries.
        this.month = now.get(Calendar.MONTH);
        this.daysInMonth = now.getActualMaximum(Calendar.DATE);
        int sqnum = -1;
        
        // Get current call statistic
        this.monthStats = this.dataManager.queryDayStats(2, sqnum, this.year, this.month);
        
        // The query must come first because all three fill methods read monthStats and the date
        // fields set above.
        this.updateSummary();
        this.fillTopInfo();
        this.fillHourInfo();

        ((ImageView) rootView
				.findViewById(R.id.imageView_top_share))
				.setOnClickListener(new CallAnalyseClickListener(this));

	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The inflated view is kept in rootView, which every other method of this class reads.
    	rootView = inflater.inflate(R.layout.call_analyse, container, false);
    	
        return rootView;
    }
    
    @Override
    public void onDetach() {
        // Mirrors the addListener call in onActivityCreated, so the service stops holding this
        // fragment after it detaches.
        if(this.dataManager != null) {
            this.dataManager.removeListener(this);
        }
        super.onDetach();
    }
}

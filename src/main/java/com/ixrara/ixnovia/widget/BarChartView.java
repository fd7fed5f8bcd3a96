/*
 * Draws a horizontally scrollable bar chart of daily traffic. setData scales the default pixel
 * sizes to the given height, sums each day's received and sent bytes and works out the bar heights
 * ahead of drawing. onDraw then paints one labelled bar per day, coloured by how the day compares
 * with the average. The view scrolls by changing its own left margin inside a LinearLayout, either
 * through dragging in onTouchEvent or through setCurDay. Both keep the margin between minMargin
 * and 0, so setData must run first to set dayWidth and minMargin.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnovia.R;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

public class BarChartView extends View {
	private Context context;
	private Paint paint;
	private Paint fillPaint;
	/**
	 * Total drawn width, which setData sets to dayWidth times dayCount. The default sizes below
	 * are for a chart 184 pixels high, and setData multiplies them by its ratio.
	 */
	private int chartWidth = 0;
	private int chartHeight = 184;
	private int barWidth = 16;
	private int dayWidth = 69;
	private int bottomHeight = 25;
	private float labelTextSize;
	private int barGap = 40;
	private long[] data;
	/**
	 * Bar height in pixels for each day, at index day-1, filled by setData relative to the largest
	 * day.
	 */
	private int[] hippwer;
	private long maxData = 0;
	/**
	 * Tallest bar height: the chart height minus the label strip and barGap, which leaves room
	 * above the bar for its value text.
	 */
	private int hatPwer;
	private double avgData;
	private int baseline;
	private Rect textBounds;
	private int dayCount;
	/**
	 * Most negative left margin allowed; at this margin the last seven days fill the visible
	 * slots.
	 */
	private int minMargin;
	int scrollViewMargin = 0;
	int downXPostion = 0;
	private int labelColor;
	
	public BarChartView(Context context) {
		super(context);
		this.context = context;
		
		init();
	}
	
	private void init() {
		paint = new Paint();
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(getResources().getColor(R.color.charts_bg));
		
		textBounds = new Rect();
		labelTextSize = getResources().getDimension(R.dimen.sp18);
		labelColor = getResources().getColor(R.color.charts_bottom_font);
	}
	
	/**
	 * The chartWidth argument becomes the new chart height, and ratio is the new height over the
	 * old one. With the default 184, an argument of 368 gives ratio 2, barWidth 32, dayWidth 138,
	 * bottomHeight 50, barGap 80, baseline 318 and hatPwer 238.
	 */
	public void setData(int dayCount, int chartWidth, SparseArray flowData,
			double avgData) {
		float ratio = chartWidth*1.0f/this.chartHeight;
		this.chartHeight = chartWidth;
		// Scaled by 1024*1024 before onDraw compares it with the per-day byte totals.
		this.avgData = avgData*1024*1024;
		this.barWidth = (int) (this.barWidth*ratio);
		this.dayWidth = (int) (this.dayWidth*ratio);
		this.bottomHeight = (int) (this.bottomHeight*ratio);
		this.barGap = (int) (ratio*this.barGap);
		
		this.baseline = chartWidth-this.bottomHeight;
		this.hatPwer = chartWidth-this.bottomHeight-this.barGap;
		this.dayCount = dayCount;
		// For 30 days at dayWidth 138 this is -(23*138) = -3174; with seven days or fewer it is
		// zero or positive.
		this.minMargin = -(this.dayCount-7)*dayWidth;
		this.chartWidth = this.dayWidth*dayCount;
		
		this.hippwer = new int[dayCount];
		this.data = new long[dayCount];
		UsageStatistics dly;
		
		// flowData is keyed by day number starting at 1; a day with no entry keeps a total of 0
		// and a bar height of 0.
		for (int i = 1; i <= this.dayCount; i++) {
			dly = (UsageStatistics)flowData.get(i);
			if (dly == null) {
				continue;
			}
			
			this.data[i-1] = dly.getReceivedBytes() + dly.getSentBytes();
			
			if (this.maxData < this.data[i-1]) {
				this.maxData = this.data[i-1];
			}
		}
		// When maxData is 0 the scaling is skipped, which avoids a division by zero and leaves
		// every bar at height 0.
		if (this.maxData > 0) {
			for (int i = 1; i <= this.dayCount; i++) {
				if ((dly = (UsageStatistics)flowData.get(i)) == null) {
					continue;
				}
				
				// Heights are proportional to the largest day, so that day gets exactly hatPwer;
				// for example, hatPwer 238 and a day at half of maxData gives 119.
				this.hippwer[i-1] = (int)(this.hatPwer*(data[i-1]*1.0f/this.maxData));
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, this.chartWidth, this.chartHeight, paint);
		paint.setColor(context.getResources().getColor(R.color.charts_bottom_bg));
		canvas.drawRect(0, this.chartHeight-this.bottomHeight, 
				this.chartWidth, this.chartHeight, paint);

		paint.reset();
		paint.setColor(labelColor);
		paint.setTextSize(labelTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		
		// dayCount stays 0 until setData runs, so drawing before then skips this loop and never
		// touches the null arrays.
		for (int i = 1; i <=dayCount; i++) {
			long flow = this.data[i-1];
			int hppw = this.hippwer[i-1]; 
			String txt = i+"日";
			paint.getTextBounds(txt, 0, txt.length(), this.textBounds);
			int x = (i-1)*this.dayWidth+this.dayWidth/2;
			// Puts the label baseline where the text box sits vertically centred in the bottom
			// strip.
			canvas.drawText(txt, x,
					baseline+textBounds.height()+(this.bottomHeight-textBounds.height())/2, paint);
			
			int startX = x-this.barWidth/2;
			int startY = baseline-hppw;
			// Below average is green, exactly average uses charts_bg3, and above average is red.
			if (flow < this.avgData) {
				fillPaint.setColor(context.getResources().getColor(R.color.green));
			}
			else if (flow == this.avgData) {
				fillPaint.setColor(context.getResources().getColor(R.color.charts_bg3));
			}
			else if (flow > this.avgData) {
				fillPaint.setColor(context.getResources().getColor(R.color.red));
			}
			canvas.drawRect(startX, startY, this.barWidth+startX, baseline, fillPaint);
			
			String v = DownloadUtils.formatFileSize(flow).replace(" ", "");
			paint.getTextBounds(v, 0, v.length(), this.textBounds);
			// The size text sits 5 pixels above the top of the bar, inside the barGap space kept
			// free above the tallest bar.
			canvas.drawText(v, x, startY-5, paint);
		}
	
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// A move shifts the view by its distance from the down point, with the margin held between
		// minMargin and 0. The cast requires the parent to give LinearLayout layout params.
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downXPostion = (int) event.getX();
				break;
			
			case MotionEvent.ACTION_MOVE:
				int downNextX = (int) event.getX();
				
				int dx = this.downXPostion-downNextX;
				this.scrollViewMargin = this.scrollViewMargin-dx;
				if (this.scrollViewMargin > 0) {
					this.scrollViewMargin = 0;
				}
				else if (this.scrollViewMargin < this.minMargin) { 
					this.scrollViewMargin = this.minMargin;
				}
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.getLayoutParams();
				layoutParams.leftMargin = this.scrollViewMargin;
				this.setLayoutParams(layoutParams);
				
				break;
		}
		
		// Returning true consumes every event, so the view keeps receiving the move events of the
		// gesture.
		return true;
    }
	
	public void setCurDay(int curDay) {
		// Puts curDay in the fourth slot from the left. With dayWidth 138, day 10 gives -828,
		// while day 2 gives 276, which is clamped to 0.
		int dx = (curDay-4)*-this.dayWidth;
		if (dx > 0) {
			dx = 0;
		}
		else if (dx < this.minMargin) { 
			dx = this.minMargin;
		}
    	
    	this.scrollViewMargin = dx;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.getLayoutParams();
		layoutParams.leftMargin = dx;
		this.setLayoutParams(layoutParams);
	}
}

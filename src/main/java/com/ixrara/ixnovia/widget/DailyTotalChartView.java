/*
 * Draws a bar chart of daily totals from UsageStatistics objects, one bar per day from left to
 * right. setData stores scaled sizes, each day's byte total, day labels and pixel heights in
 * fields; onDraw reads them to paint the white background, a full-width baseline, a "日" label
 * under each bar, the bar, and the total as formatted by DownloadUtils.formatFileSize above it.
 * Bars equal to the largest total are highlighted.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ixnovia.R;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

import java.util.List;

//每日总量柱状图的自绘组件
public class DailyTotalChartView extends View{
	
	/**
	 * Current height; setData scales sizes by the ratio of the new height to this value, not to a
	 * fixed 184.
	 */
	private int height = 184;
	private Context context;	
	private int count;
	/**
	 * barHeights, values and labels are parallel, one slot per day; a null item leaves 0, 0 and
	 * null, drawn as an empty label over a flat bar.
	 */
	private int[] barHeights;
	private long[] values;
	private  String[] labels;

	private Paint paint;
	private Rect   textBounds;
	private int textColor;
	private float textSize;
	private Paint barPaint;
	private int baseY;
	private int barWidth = 50;//柱子宽度
	private int columnWidth = 80;//列之间的宽度
	private int maxBarHeight;
	private int bottomMargin = 25;
	private int totalWidth;
	private int gap = 32;
	
	
	private long maxValue = 0;

	private String suffix="日";

	public DailyTotalChartView(Context context) {
		super(context);
		this.context = context;
		totalWidth =0;
		init();
	}

	private void init(){
		paint = new Paint();
		barPaint = new Paint();
		barPaint.setStyle(Paint.Style.FILL);
		
		textBounds = new Rect();
		textSize = context.getResources().getDimension(R.dimen.sp18);
		textColor = context.getResources().getColor(R.color.charts_bottom_font);
	}	
	
	/**
	 * Each bar's value is getReceivedBytes()+getSentBytes(), and its label is getDay() followed by
	 * "日".
	 */
	public void setData(int height,List<UsageStatistics> items){

		//相对默认高度的缩放比例
		float scale = height*1f/this.height;  
		
		this.height = height;
		// Sizes are not reset first, so each call scales the previous call's results: height 368
		// then 184 gives barWidth 100 and then back to 50.
		barWidth = (int) (barWidth * scale);		
		columnWidth = (int) (columnWidth*scale);
		bottomMargin = (int) (bottomMargin*scale);
		gap = (int)(gap*scale);
		
		
		baseY = height - bottomMargin;
		maxBarHeight =height-bottomMargin-gap;
		
		count = items.size();

		totalWidth =  columnWidth*count;
		
		
		barHeights = new int[count];		
		values = new long[count];
		labels = new String[count];
		maxValue = 0;
		
		for(int i = 1;i<=count;i++){

			UsageStatistics item = items.get(i-1);
			if(item!=null){
				values[i-1] = item.getReceivedBytes()+item.getSentBytes();	
					
				labels[i-1] = Integer.toString( item.getDay());
						
				if(maxValue <values[i-1]){
					maxValue = values[i-1];
				}
			}
		}
		
		// Skipped when maxValue is 0 to avoid dividing by zero. At height 184 maxBarHeight is 127,
		// so totals of 512 and 2048 bytes give heights 31 and 127.
		if (maxValue>0){
			for(int i = 1;i<=count;i++){		
				UsageStatistics item = items.get(i-1);
				if(item!=null)
					barHeights[i-1] = (int)(maxBarHeight*(values[i-1]*1f/maxValue));
			}
		}
		

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//白色背景
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// Background and baseline both span totalWidth, columnWidth times the number of days.
		canvas.drawRect(0,0,totalWidth,height,paint);
		
		
		//最下面灰色边界线
		paint.setColor(context.getResources().getColor(R.color.charts_bottom_bg));
				
		paint.setStrokeWidth(2);
		canvas.drawLine(0, height-bottomMargin, totalWidth, height-bottomMargin, paint);
		
	

		// reset drops the baseline color and stroke width before the paint draws text.
		paint.reset();
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);

		for(int i = 1;i<=count;i++){

			long value = values[i-1];
			int  barHeight = barHeights[i-1];
			
			String label = labels[i-1] == null ? "" : labels[i-1]+suffix;			
			paint.setColor(textColor);
			paint.getTextBounds(label,0, label.length(),textBounds);
			int labelX =0;
			
				// Label and bar share the column centre; with columnWidth 80 the third day is
				// centred at x = 200.
				labelX =  columnWidth*(i-1)+columnWidth/2;
				// The y value centres the label in the bottom margin below the baseline.
				canvas.drawText(label,labelX, baseY+textBounds.height()+(bottomMargin-textBounds.height())/2,paint);
			
			
			
			int barX = labelX-barWidth/2;
			int barY = baseY - barHeight;
			
			// All bars tied with maxValue are highlighted, and paint also takes that color so the
			// total above matches.
			if(maxValue>0&&value==maxValue){
				barPaint.setColor(context.getResources().getColor(R.color.charts_bg3));
				paint.setColor(context.getResources().getColor(R.color.charts_bg3));
			}
			else{
				barPaint.setColor(context.getResources().getColor(R.color.charts_bg2));
			}
			
			canvas.drawRect(barX,barY,barX+barWidth,baseY,barPaint);
			
			
			//柱顶数值
			String countLabel = DownloadUtils.formatFileSize(value ).replace(" ", "");
			// The formatted total is measured with this paint's text size, then drawn centred 5
			// pixels above the bar top.
			paint.getTextBounds(countLabel,0,countLabel.length(),textBounds);
			canvas.drawText(countLabel,labelX,barY-5,paint);
			
		}
	}
}

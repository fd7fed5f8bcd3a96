/*
 * Draws a bar chart of call numbers from PriorityItem objects, one bar per item from left to
 * right. setData stores scaled sizes, values from getScore(), labels and pixel heights in fields;
 * onDraw reads only those fields to paint the background, baseline, labels, bars and each value
 * with the "次" unit. Mode 1 labels come from getCount() with "点" and the row ends with "24点";
 * otherwise they come from getPosition() with "日". Bars equal to the largest value are
 * highlighted.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ixnovia.R;
import com.ixrara.ixnovia.model.PriorityItem;

import java.util.List;

//通话柱状图的自绘组件
public class CallHistogramView extends View{
	
	/**
	 * Layout height in pixels; 184 is the design height of the default sizes below.
	 */
	private int height = 184;
	private Context context;	
	private int count;
	/**
	 * barHeights, values and labels run in parallel, one slot per item; a null item keeps 0, 0 and
	 * null and draws as an empty label over a flat bar.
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
	/**
	 * Space left above the tallest bar for its value text.
	 */
	private int gap = 32;
	
	
	/**
	 * Largest value from the last setData; it stays 0 when all items are null or zero, leaving
	 * every bar at height 0.
	 */
	private long maxValue = 0;
	private int mode;
	private String unit;
	private String suffix="日";

	public CallHistogramView(Context context) {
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
	
	public void setData(int height,List<PriorityItem> items,int mode){

		unit = "次";
		this.mode = mode;
		bottomMargin = 25;
		gap = 32;
		if(mode==1){
			barWidth = 48;
			columnWidth = 56;
			suffix = "点";
		}
		else{
			barWidth = 50;
			columnWidth = 80;
			suffix = "日";
		}
		
		//相对默认高度的缩放比例
		float scale = height*1f/184;  
		
		// Sizes are reset to their defaults above, so scale is taken against the default height of 184.
		this.height = height;
		// At height 368 scale is 2, so mode 1 gets barWidth 96, columnWidth 112, bottomMargin 50
		// and gap 64.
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

			PriorityItem item = items.get(i-1);
			if(item!=null){
				// getScore is narrowed with intValue before being stored as a long.
				values[i-1] = item.getScore().intValue();
				
				if(mode==1){
					labels[i-1] = Integer.toString( item.getCount());
				}
				else{
					labels[i-1] = Integer.toString( item.getPosition());
				}
						
				if(maxValue <values[i-1]){
					maxValue = values[i-1];
				}
			}
		}
		
		// Skipped when maxValue is 0 to avoid dividing by zero. At height 184 maxBarHeight is 127,
		// so values 3 and 9 give heights 42 and 127.
		if (maxValue>0){
			for(int i = 1;i<=count;i++){		
				PriorityItem item = items.get(i-1);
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
		canvas.drawRect(0,0,totalWidth,height,paint);
		
		int offsetLeft =0;
		int barGroupWidth = 0;
		//最下面灰色边界线
		paint.setColor(context.getResources().getColor(R.color.charts_bottom_bg));
		
		if(mode ==1){
			barGroupWidth = 2+barWidth;
			// Eight bar groups are centred in totalWidth; with eight items at height 184 this is
			// (448-400)/2 = 24 pixels.
			offsetLeft = (totalWidth -(barGroupWidth*8))/2;	
				
			paint.setStrokeWidth(1);
			
			canvas.drawLine(offsetLeft+ barGroupWidth/2-barWidth/2, height-bottomMargin, offsetLeft+ barGroupWidth*(count-1)+barGroupWidth/2-barWidth/2+barWidth, height-bottomMargin, paint);
		}
		else{			
			paint.setStrokeWidth(2);
			canvas.drawLine(0, height-bottomMargin, totalWidth, height-bottomMargin, paint);
		}
	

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
			
			if(mode ==1){
				//时间的文本框
				labelX =  offsetLeft + barGroupWidth*(i-1)+barGroupWidth/2;
				// Hour labels are centred on each bar's left edge; the y value places the text
				// midway in the bottom margin.
				canvas.drawText(label,labelX-barWidth/2, baseY+textBounds.height()+(bottomMargin-textBounds.height())/2,paint);
								
				// Only after the last bar, at the spot where a next bar's left edge would be, two
				// pixels past the last bar.
				if(i==count){
					//末尾的24点标签
					canvas.drawText("24点",offsetLeft+ barGroupWidth*i+barGroupWidth/2-barWidth/2, baseY+textBounds.height()+(bottomMargin-textBounds.height())/2,paint);
				}
			}
			else{
				labelX =  columnWidth*(i-1)+columnWidth/2;
				canvas.drawText(label,labelX, baseY+textBounds.height()+(bottomMargin-textBounds.height())/2,paint);
			}
			
			
			int barX = labelX-barWidth/2;
			int barY = baseY - barHeight;
			
			// Ties with maxValue are all highlighted; paint also switches color so the value text
			// above matches, while other bars keep textColor from the start of the pass.
			if(maxValue>0&&value==maxValue){
				barPaint.setColor(context.getResources().getColor(R.color.charts_bg3));
				paint.setColor(context.getResources().getColor(R.color.charts_bg3));
			}
			else{
				barPaint.setColor(context.getResources().getColor(R.color.charts_bg2));
			}
			
			canvas.drawRect(barX,barY,barX+barWidth,baseY,barPaint);
			
			
			//通话次数
			String countLabel = value +unit;
			paint.getTextBounds(countLabel,0,countLabel.length(),textBounds);
			// The value text is centred over the bar, 5 pixels above its top.
			canvas.drawText(countLabel,labelX,barY-5,paint);
			
		}
	}
}

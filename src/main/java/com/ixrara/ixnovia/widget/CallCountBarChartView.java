/*
 * Draws a bar chart of counts from RankedItem objects, one bar per item from left to right.
 * setData turns the items into scaled sizes, values, labels and pixel bar heights kept in fields,
 * and onDraw only reads those fields to paint a white background, a baseline, a label under each
 * bar, the bar, and its count with the "条" unit above it. Bars holding the largest value get a
 * highlight color.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ixnovia.R;
import com.ixrara.ixnovia.model.RankedItem;

import java.util.List;

//条数分时柱状图的自绘组件
public class CallCountBarChartView extends View{
	
	/**
	 * Layout height in pixels; 184 is the design height that the other default sizes belong to.
	 */
	private int height = 184;
	private Context context;	
	private int count;
	/**
	 * barHeights, values and labels are parallel arrays with one slot per item; a null item leaves
	 * 0, 0 and null, so it draws an empty label and a zero-height bar.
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
	 * Space kept above the tallest bar so its count text fits inside the view.
	 */
	private int gap = 32;
	
	
	/**
	 * Largest value from the last setData; it stays 0 when every item is null or zero, and then
	 * every bar keeps height 0.
	 */
	private long maxValue = 0;
	private int mode;
	private String unit;
	private String suffix="日";

	public CallCountBarChartView(Context context) {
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
	 * In mode 1 labels come from getLength() with "点" and narrower columns; any other mode takes
	 * getScore() with "日".
	 */
	public void setData(int height,List<RankedItem> items,int mode){

		unit = "条";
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
		
		// Sizes are reset to their defaults above, so scale is taken against the default height of
		// 184. Height 368 gives scale 2,
		// barWidth 100, columnWidth 160, bottomMargin 50, gap 64.
		this.height = height;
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

			RankedItem item = items.get(i-1);
			
			if(item!=null){
				
				// getSortKey is narrowed with intValue before being widened to long, so only its
				// int part is charted.
				values[i-1] = item.getSortKey().intValue();
				if(mode==1){
					labels[i-1] = Integer.toString( item.getLength());
				}
				else{
					labels[i-1] = Integer.toString( item.getScore());
				}
				if(maxValue <values[i-1]){
					maxValue = values[i-1];
				}
			}
		}
		
		// The guard avoids dividing by zero. At height 184 maxBarHeight is 184-25-32 = 127, so
		// values 10 and 40 give heights 31 and 127.
		if (maxValue>0){
			for(int i = 1;i<=count;i++){		
				RankedItem item = items.get(i-1);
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
			// Mode 1 spaces bars barGroupWidth apart and centres eight groups in totalWidth; at
			// height 184 with eight items that is (448-400)/2 = 24 pixels of left offset.
			offsetLeft = (totalWidth -(barGroupWidth*8))/2;	
				
			paint.setStrokeWidth(1);
			
			// The baseline runs from the first bar's left edge to the last bar's right edge.
			canvas.drawLine(offsetLeft+ barGroupWidth/2-barWidth/2, height-bottomMargin, offsetLeft+ barGroupWidth*(count-1)+barGroupWidth/2-barWidth/2+barWidth, height-bottomMargin, paint);
		}
		else{			
			paint.setStrokeWidth(2);
			canvas.drawLine(0, height-bottomMargin, totalWidth, height-bottomMargin, paint);
		}
	

		// reset clears the baseline color and stroke width before the same paint is reused for
		// text.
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
				// Hour labels are centred on each bar's left edge, not its middle. The y value
				// centres the text in the bottom margin: with bottomMargin 25 and text 13 pixels
				// tall the baseline lands at baseY+19.
				canvas.drawText(label,labelX-barWidth/2, baseY+textBounds.height()+(bottomMargin-textBounds.height())/2,paint);
								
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
			
			// Every bar equal to maxValue is highlighted, ties included, and paint takes the same
			// color so the count above matches; other bars' text keeps textColor, reset at the top
			// of each pass.
			if(maxValue>0&&value==maxValue){
				barPaint.setColor(context.getResources().getColor(R.color.charts_bg3));
				paint.setColor(context.getResources().getColor(R.color.charts_bg3));
			}
			else{
				barPaint.setColor(context.getResources().getColor(R.color.charts_bg2));
			}
			
			canvas.drawRect(barX,barY,barX+barWidth,baseY,barPaint);
			
			
			//柱顶条数
			String countLabel = value +unit;
			paint.getTextBounds(countLabel,0,countLabel.length(),textBounds);
			// Count text is centred over the bar with its baseline 5 pixels above the bar top.
			canvas.drawText(countLabel,labelX,barY-5,paint);
			
		}
	}
}

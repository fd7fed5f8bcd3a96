/*
 * Draws a ring with a progress arc starting at twelve o'clock and the percentage centred inside.
 * It uses the size, colours and stroke passed to the constructor rather than the measured size of
 * the view.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView2 extends View{
	private int progress;
	private int max;
	private float width,height;
	
	private int progressColor;
	private int ringColor;
	
	private float strokeWidth;
	private float textSize;
	private float padding;
	
	private Paint paint = new Paint();
	private RectF arcRect = new RectF();
	
	public CircleProgressView2(Context context, AttributeSet attrs,
			int progress, int max, float width, float height,
			int progressColor, int ringColor, float strokeWidth,
			float textSize, float padding) {
		super(context, attrs);
		this.progress = progress;
		this.max = max;
		this.width = width;
		this.height = height;
		this.progressColor = progressColor;
		this.ringColor = ringColor;
		this.strokeWidth = strokeWidth;
		this.textSize = textSize;
		this.padding = padding;
				
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		paint.setColor(ringColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		
		// The radius leaves out the stroke width so the stroke stays inside the given height.
		canvas.drawCircle(width/2, height/2, (height-strokeWidth)/2, paint);
		
		paint.setColor(progressColor);
		// Insetting the arc bounds by half the stroke keeps the arc on the same track as the ring.
		float left = strokeWidth/2, 
			top = strokeWidth/2, 
			right = this.width-strokeWidth/2, 
			bottom = this.height-strokeWidth/2;
		
		arcRect.set(left, top, right, bottom);
		float startAngle = -90;
		// The sweep is the share of a full turn; for example, progress 25 of max 100 gives 90
		// degrees. max must not be 0.
		float sweepAngle = 360*((float)progress/this.max);
		
		canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
		
		
		// The reset clears the stroke style and ring colour, so the text is drawn filled in its
		// own colour.
		paint.reset();
		paint.setStrokeWidth(1);
		paint.setTextSize(textSize);
		paint.setColor(Color.BLACK);
		paint.setFakeBoldText(true);
		
		String text = this.progress+"%";
		float hzTextWidth = paint.measureText(text);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float hzTextHeight = (float) Math.ceil(fm.descent - fm.ascent);
		
		// x centres the measured text width, and y centres the text height within the ring height
		// less the stroke.
		canvas.drawText(text, (this.width-hzTextWidth)/2,
				(hzTextHeight+this.height-strokeWidth)/2,
				paint);
	}
	
	
}

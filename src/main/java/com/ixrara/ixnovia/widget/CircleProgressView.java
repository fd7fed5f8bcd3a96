/*
 * Draws an open ring gauge: a background arc of 260 degrees starting at 140 degrees, then, when
 * progress is positive, an arc three times as thick covering progress/max of that span, with a
 * filled dot at each end. Sizes and colors come from the constructor; setProgress only stores a
 * new value.
 */
package com.ixrara.ixnovia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
	
	private Paint paint = new Paint();
	
	private int progress;
	private int max;//最大数
	
	//弧的直径
	private float diameter;
	
	private RectF arcRect = new RectF();
	//进度条的颜色
	private int progressColor;
	//背景颜色
	private int backgroundColor;
	private float strokeWidth;
	
	//防止进度本超出外接矩形的边界
	private float inset; 
	
	private float radius; //弧半径


	public CircleProgressView(Context context, AttributeSet attrs,int progress,int max,float diameter,float radius,int progressColor,int backgroundColor,float strokeWidth) {
		super(context, attrs);
		this.progress = progress;
		this.max = max;
		this.diameter = diameter;
		this.progressColor = progressColor;
		this.backgroundColor= backgroundColor;
		this.strokeWidth= strokeWidth;
		
		
		// Twice the stroke width keeps the progress stroke (half-width 1.5×strokeWidth) and the
		// dots (radius 1.5×strokeWidth) inside the diameter-sized square.
		this.inset = strokeWidth *2;
		// Radius of the arc's centre line, matching arcRect, so the circle's centre lies at
		// inset+radius on both axes.
		this.radius = diameter/2-inset;
		

	}
	
	//在弧上给定角度处画圆点
	private void drawDot(Canvas canvas,double angle){
		// angle counts from the arc start, so the dot goes at canvas angle 140+angle; the branches
		// split the arc at its left (40), top (130) and right (220) points. For angle 0 this gives
		// x = centre - radius·sin 50° and y = centre + radius·sin 40°, the arc's starting point.
		float dotCenterX=0; 
		float dotCenterY=0;
		
		if(angle<40){
			
			double sweepAngle = 50+angle;
			float subrad = radius-radius*(float)Math.sin((sweepAngle)*Math.PI/180);//弦切距
			
			dotCenterX = inset+subrad;			
		    //撇开高度后剩余的高度
			float y =radius+ radius*(float)Math.sin((90-sweepAngle)*Math.PI/180);
			dotCenterY = y+inset;

		}else if(angle==40){
			
			
			dotCenterX = inset;
			dotCenterY = inset+radius;
			
		}
		else if(angle>40&&angle<130){
			double sweepAngle = angle-40;
			float subrad =  radius- radius*(float)Math.sin((90-sweepAngle)*Math.PI/180);//弦切距
			dotCenterX = inset+subrad;
			//撇开高度后剩余的高度
			float y =radius- radius*(float)Math.sin(sweepAngle*Math.PI/180);
			dotCenterY = y+inset;
			
		}else if(angle==130){
			
			dotCenterX = inset+radius;
			dotCenterY = inset;
			
		}
		
		else if(angle>130&&angle<220){
			double sweepAngle = angle-130;
			float subrad =  radius +radius*(float)Math.sin((sweepAngle)*Math.PI/180);//弦切距
			dotCenterX = inset+subrad;
			//撇开高度后剩余的高度
			float y = radius- radius*(float)Math.sin((90-sweepAngle)*Math.PI/180);
			dotCenterY = y+inset;
			
		}else if(angle==220){
			
			dotCenterX = inset+2*radius;
			dotCenterY = inset+radius; 
			
		}
		else if(angle>220){
			double sweepAngle = angle-220;
			float subrad =  radius +radius*(float)Math.sin((90-sweepAngle)*Math.PI/180);//弦切距离
			dotCenterX = inset+subrad;
			//撇开高度后剩余的高度
			float y = radius+radius*(float)Math.sin(sweepAngle*Math.PI/180);
			dotCenterY = y+inset;
			
		}
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(dotCenterX, dotCenterY, strokeWidth* 1.5f, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setAntiAlias(true);

		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(backgroundColor);//圆环背景颜色

		paint.setStrokeWidth(strokeWidth);
		
		paint.setStyle(Paint.Style.STROKE);

		arcRect.set(inset, inset, diameter - inset, diameter- inset);

		// Sweeps 260 degrees clockwise from 140, leaving a 100-degree gap centred at the bottom of
		// the circle.
		canvas.drawArc(arcRect, 140, 260, false, paint);  
		
		//圆环进度 颜色
		if(this.progress>0){
			paint.setColor(progressColor);
			paint.setStrokeWidth(strokeWidth * 3);

			arcRect.set(inset, inset, diameter - inset, diameter - inset);
			// The float cast avoids integer division: progress 50 of max 200 sweeps 65 degrees,
			// where 50/200 in int would give 0.
			float sweepAngle = 260*((float)this.progress /this.max);

			canvas.drawArc(arcRect, 140, sweepAngle, false, paint);

			// Both dots use the progress color already on paint.
			drawDot(canvas,0);
			drawDot(canvas,sweepAngle);

		}
	}
	
	/**
	 * Only stores the value; it shows at the next onDraw.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

}

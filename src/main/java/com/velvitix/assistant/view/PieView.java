/*
 * Draws a square ring chart: a background bitmap inside a white full circle, with a coloured arc
 * from the top showing a used share. onSizeChanged fits the view to its shorter side and sizes the
 * ring. showPie turns a used/total pair into the arc's sweep, which onDraw paints.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.TALREVEL.phoneAssistant.R;

/**
 * 饼状图
 */
public class PieView extends View{
	private Bitmap bitmap;
	private Paint paint;  
	private int width;
	private int inner_inset=30;
	/**
	 * 270 degrees is the top of the circle, so the arcs start at twelve o'clock and sweep
	 * clockwise.
	 */
	private int angle=270; 
	private float use_angle=0;
	private RectF dst_in;
	
    private FrameLayout.LayoutParams params;
    private PaintFlagsDrawFilter pfd;

	public PieView(Context context) {
		super(context);
		init();
	}
	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
    public void init(){
    	paint=new Paint();
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setAntiAlias(true);
    	
    	bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.inner_circle); 
    	pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);  //去掉边界时必须用的
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	if(w < h)
		{
			params= new FrameLayout.LayoutParams(w, w);
			width=w;
		}
		else
		{	
			params= new FrameLayout.LayoutParams(h, h);
			width=h;
		}
		params.gravity=Gravity.CENTER;
		setLayoutParams(params);
		requestLayout(); 	
		
		// Sizes follow the even side: for 400 the inset is 40, the stroke 20, and the ring spans
		// 40 to 360.
		width=width/2*2;
    	inner_inset=width*10/100;
    	paint.setStrokeWidth(width*5/100);
    	dst_in= new RectF(inner_inset,inner_inset ,width-inner_inset,width-inner_inset);
    }
    
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);  //能保证背景图片不变，仍可见
		
		//去除边界，不然图片会显示白色无关背景
		canvas.setDrawFilter(pfd);
	
		canvas.save(); 
		
		canvas.drawBitmap(bitmap, null,dst_in, paint);
		paint.setColor(Color.WHITE);
		// The full white track is drawn first, then the used arc over it.
		canvas.drawArc(dst_in,angle,360,false,paint);
		
		// The cutoff is 324 degrees, which is 90 percent of the circle; from there on the arc
		// turns red.
		if(use_angle>=(int)(270*1.2))
			paint.setColor(getResources().getColor(R.color.red));
		else
			paint.setColor(getResources().getColor(R.color.flow_pie));
		canvas.drawArc(dst_in,angle,use_angle,false,paint);

		canvas.restore();		
		
	}
	/**
	 * The sweep is now/all of 360 degrees, e.g. 30 of 100 gives 108; an all of zero or less resets
	 * the sweep without redrawing.
	 */
	public void showPie(long all,long now){
		if(all>0){
			use_angle=now*360f/all;
			invalidate();
		}
		else{
			use_angle=0;
		}
	}
	
	
	

}

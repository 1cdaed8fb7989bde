/*
 * Shows a spinning loading ring: a fixed inner bitmap with an outer bitmap rotated about the
 * centre. start posts run on the main-thread handler, and each run step adds 20 degrees, redraws
 * and reposts itself 10 ms later. stop only takes effect when a lap reaches 360. The bitmaps are
 * freed on detach and decoded again on attach.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.TALREVEL.phoneAssistant.R;

/**
 * RoundView 圆圈
 *
 */
public class RoundView extends View implements Runnable{
	private Handler handler = new Handler();
	private Context context;
	
	private PaintFlagsDrawFilter pfd;
	private Paint mPaint;
	private int width;
	private Bitmap bitmap_out,bitmap_in;
	private int inner_inset=30,outer_inset=10;
	private RectF dst_out,dst_in;
	private int central_point;//中心点位置，用于X轴Y轴
	private int angles=0;
	/**
	 * flag keeps the spin running; stop_flag asks it to end at the next full lap.
	 */
	private boolean flag=false,stop_flag=false;

	public RoundView(Context context) {
		super(context);
		init(context);
	}
	public RoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * Also called from onAttachedToWindow, which then replaces the paint and filter as well as
	 * both bitmaps.
	 */
	public void init(Context con) {
		this.context=con;

		// onDetachedFromWindow recycles them; onAttachedToWindow decodes them again through here.
		bitmap_out=BitmapFactory.decodeResource(context.getResources(), R.drawable.outer_circle);
		bitmap_in=BitmapFactory.decodeResource(context.getResources(), R.drawable.inner_circle);
		pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);  //去掉边界时必须用的
		mPaint=new Paint();
	    mPaint.setAntiAlias(true); 
	    
		
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		FrameLayout.LayoutParams layout = null;
		if(w > h)
		{
			layout= new FrameLayout.LayoutParams(h, h);
			width=h/2*2;
		}
		else
		{	
			layout= new FrameLayout.LayoutParams(w, w);
			width=w/2*2;
		}
		setLayoutParams(layout);  //更新组件布局参数
		requestLayout();  //重新绘制和布局自身
		
		// For width 400 the centre is 200, the outer bitmap spans 20 to 380 and the inner one 60
		// to 340.
		central_point=(width)/2;
		inner_inset=width*15/100;
		outer_inset=width*5/100;
		dst_out=new RectF(outer_inset,outer_inset ,width- outer_inset,width- outer_inset);
		dst_in= new RectF(inner_inset,inner_inset,width - inner_inset,width - inner_inset);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas); 
		canvas.setDrawFilter(pfd);
		canvas.drawBitmap( bitmap_in, null,dst_in, mPaint);
		// Only the outer bitmap is rotated; the inner one is drawn before the rotation.
		canvas.rotate(angles, central_point, central_point);
		canvas.drawBitmap(bitmap_out, null, dst_out, mPaint);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(bitmap_in==null){
			init(context);
		}
		// A spin that a detach cut off goes on.
		if(flag){
			handler.removeCallbacks(this);
			handler.postDelayed(this, 10);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		// Callbacks are removed first so that no run step fires against the recycled bitmaps.
		handler.removeCallbacks(this);
		bitmap_in.recycle();
		bitmap_out.recycle();
		bitmap_in=null;
		bitmap_out=null;
	
		super.onDetachedFromWindow();
	}
	@Override
	public void run() {
		if(flag){
			if(angles<360){  
				angles += 20;
				invalidate();
				handler.postDelayed(this, 10);
			}else if(stop_flag){
				flag=false;				
			}
			else{
				angles =0;
				invalidate();
				handler.postDelayed(this, 10);
			}
		}
		else{
			handler.removeCallbacks(this);
			angles =0;			
		}
	}
	
	/**开始转圈 */
	public void start(){
		// Clearing stop_flag lets a restart after stop keep running; a spin left at 360 wraps to 0
		// on its first step.
		flag=true;
		stop_flag=false;
		handler.postDelayed(this, 10); 
	}
	/**停止转圈 */
	public void stop(){
		// The current lap finishes before the spin ends.
		stop_flag=true;
		
	}
	

}

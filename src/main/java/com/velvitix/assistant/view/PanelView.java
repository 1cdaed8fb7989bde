/*
 * Draws a square gauge with two translucent arcs, a tick scale, a centre ring and dot, a needle
 * and a percentage label, and animates the needle to a percentage given to wheel. onSizeChanged
 * derives every size from the even side length. onDraw paints the static parts and leaves the
 * canvas centred and saved, and dispatchDraw draws the label and needle on top in that frame.
 * wheel posts run on the main-thread handler. run first lowers the needle to zero, then raises it
 * 2.4 degrees per step, and each redraw reposts run while start is true.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.TALREVEL.phoneAssistant.R;

/**
 * 操作面板
 */
public class PanelView extends View implements Runnable{
	public Context context;
	
	private Paint paint,paint_score;
	private Path path_score;
	private RectF oval;

	private int width;
	private int radius;
	/**遮罩层起始角度、扫过角度*/
	private int start_angle=135,sweep_angle=270;
	/**圆点半径、圆环半径*/
	private int small_radius=20,big_radius=40;  
	/**圆弧线凹凸量*/
	private int inner_inset=30,outer_inset=30;
	/**圆弧起点、终点*/
	private int outer_end,inner_start;
	/**圆弧上的点终点、长度、总数*/
	private int tick_x,tick_length=25,count=20;
	/**总弧长、起始角度、单刻度角度、单刻度度数*/
	private float radian=240,tick_start_angle=-30,angle=radian/count,one_angle=radian/100;
	/**当前圆弧上的点转过的角度*/
	private float now_angle=0,new_angle;
	
	/**
	 * Percentage text shown under the centre; run sets it from the needle angle.
	 */
	private String score="0";
	/**
	 * start keeps the animation reposting from dispatchDraw, and flag marks the rising phase.
	 * width_flag lets the text size be set only once, and onwheel stays true while an animation
	 * runs.
	 */
	private boolean start=false,flag=false,width_flag=true,onwheel=false;
	
	private Handler handler = new Handler();
	public PanelView(Context context) {
		super(context);
		init(context);
	}
	public PanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public void init(Context context){
		this.context=context;
		
		paint_score=new Paint();
		oval= new RectF();
		paint=new Paint();
		paint.setAntiAlias(true);
		
		paint_score.setAntiAlias(true);
		paint_score.setStyle(Paint.Style.FILL);
		paint_score.setStrokeWidth(width*5/100);
		paint_score.setColor(Color.WHITE);
		path_score=new Path(); 
		
	}
	//针对不匹配布局的屏幕调整
	public int adjustFontSize(int width){
		// Maps the raw view width to a label text size in steps: a width of 480 gives 50, and
		// anything over 800 gives 110.
		if(width <= 240){
			return 10;
		}
		else if(width <= 320){
			return 20;
		}
		else if(width <= 480){
			return 50;
		}
		else if(width <= 540){
			return 70;
		}
		else if(width <= 800){
			return 90;
		}
		else {
			return 110;
		}
	}
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LinearLayout.LayoutParams layout;
		if (w > h) {
			layout = new LinearLayout.LayoutParams(h, h);
			// Rounding down to an even number keeps radius exact, e.g. 481 becomes 480.
			width = h / 2 * 2;
		} else {
			layout = new LinearLayout.LayoutParams(w, w);
			width = w / 2 * 2;
		}
		setLayoutParams(layout);
		requestLayout();
		radius=width/2;
		
		// For width 480 this gives inner_inset 38, outer_inset 48, outer_end 432 and inner_start
		// 86, so tick_x is -154 and each tick is 24 long, pointing left from the centre.
		inner_inset=width*8/100;
		outer_inset=width*10/100;
		outer_end=width-outer_inset;
		inner_start=outer_inset+inner_inset;
		tick_x=-(radius-inner_start);
		tick_length=width*5/100;
		small_radius=width*5/100;
		big_radius=width*10/100;
		
		if(width_flag){
			paint_score.setTextSize(adjustFontSize(w));
			width_flag=false;
		}
		// A flat path centred on the origin that the label text follows; for width 480 it runs
		// from -96 to 96.
		path_score.moveTo(-big_radius-width*10/100, 0);
		path_score.lineTo(-big_radius, 0); 
		path_score.lineTo(big_radius, 0);
		path_score.lineTo(big_radius+width*10/100,0);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 圆弧遮罩层1
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(50);  //透明度
        paint.setColor(context.getResources().getColor(R.color.panle_1));
        paint.setStrokeWidth(width*1/100);
		oval.set(outer_inset, outer_inset, outer_end, outer_end);
		canvas.drawArc(oval, start_angle,sweep_angle, false, paint);
		
		//圆弧遮罩层2
		paint.setStrokeWidth(width*5/100);
		oval.set(inner_start, inner_start, outer_end-inner_inset, outer_end-inner_inset);  
		canvas.drawArc(oval, start_angle, sweep_angle, false, paint);
		//内圆环
		paint.setStrokeWidth(width*1/100);
		paint.setColor(context.getResources().getColor(R.color.panle_2));
		canvas.drawCircle(radius,radius , big_radius, paint);
		//中心点
		paint.setStrokeWidth(width*2/100);
		paint.setColor(context.getResources().getColor(R.color.panle_point));
		canvas.drawCircle(radius,radius , small_radius, paint);
		
		//画圆弧上的刻度
		canvas.translate(radius, radius);
		canvas.rotate(tick_start_angle, 0, 0);   //原点不变，从起始角度开始画线
        paint.setColor(context.getResources().getColor(R.color.panle_1));
        paint.setStrokeWidth(width*1/100);
        // 21 ticks 12 degrees apart span the 240-degree scale, starting from -30 degrees.
        for(int i=0;i<count+1;i++)
        {
        	canvas.drawLine(tick_x, 0, tick_x+tick_length, 0, paint);//向右连续画线（一个个小短线）
            canvas.rotate(angle, 0f, 0f);
        }
		// After -30, plus 21 times 12, plus 108, the net rotation is 330 degrees; dispatchDraw
		// restores to the save made here after drawing the label.
		canvas.rotate(108, 0, 0);
		paint.setColor(context.getResources().getColor(R.color.panle_point)); 
		paint.setAlpha(255);
	    canvas.save(); 
	   
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {  //完成之后放在最上面
		super.dispatchDraw(canvas);
		// Adding 30 brings the net rotation to zero, so the label lies level, half a radius below
		// the centre.
		canvas.rotate(30, 0, 0);
    	canvas.translate(0, radius/2);
		canvas.drawTextOnPath(score+"%", path_score, 10, 30, paint_score);
		canvas.restore();
		
		//圆弧上的点转动
		if(start){
			canvas.rotate(now_angle, 0f, 0f);
			canvas.drawLine(-small_radius, 0, tick_x, 0, paint);
			handler.postDelayed(this, 10);
		}
		else{
			canvas.rotate(now_angle, 0f, 0f);
			canvas.drawLine(-small_radius, 0, tick_x, 0, paint);
		}
	}

	public void run() {
		// Rising phase.
		if(flag){
			// The climb ends on the first step at or past new_angle; a whole-number percentage
			// lands on a step (50 gives 120.0).
			if(now_angle>=new_angle){
				start=false;
			}
			if(start){
				now_angle+=one_angle;
				invalidate();
			}
			else{
				flag=false;
				handler.removeCallbacks(this); 
				onwheel=false;
			}
		}
		else{
			// Falling phase: the needle returns to zero in 2.4-degree steps before the climb
			// begins, and the redraws keep reposting because start is still true.
			if(now_angle==0){
				flag=true;
			}
			else{
				now_angle-=one_angle;
			}
			invalidate();
		}
		// Rounding to two decimals trims float drift from the repeated 2.4 steps, so now_angle can
		// come back to exactly 0. The score is the angle in percent, e.g. 120 gives 50.
		now_angle=Math.round(now_angle*100)/100f;
		score=String.valueOf(Math.round(now_angle/one_angle));
	}
	
	
	/**
	 * Converts a percentage to degrees at 2.4 per percent; a percent of 100 or more only sets
	 * onwheel and starts nothing.
	 */
	public void wheel(float percent){  //转动的角度大小
		onwheel=true;
		if(percent<100){
			new_angle=percent*one_angle;
			new_angle=Math.round(new_angle*100)/100f;
			start=true;
			handler.postDelayed(this, 10);
		}	
	}
	public boolean isOnwheel() {
		return onwheel;
	}
	public void setOnwheel(boolean onwheel) {
		this.onwheel = onwheel;
	}



	
	
}

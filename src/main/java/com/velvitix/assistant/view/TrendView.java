/*
 * Draws a line chart of TrendInfo flow values: a dot for each entry, with its size formatted above
 * it and its date below the baseline, linked by line segments. Until trend supplies data it shows
 * five zero entries dated 1 to 5. onSizeChanged sets the margins and baseline, and setAverage
 * derives the vertical scale and column width from the data, which onDraw uses for every point.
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
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.model.TrendInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * TrendView 折线图
 */
public class TrendView extends View{
	private Context mContext;
	
	private Bitmap dot;
	private PaintFlagsDrawFilter pfd;
	private Paint paint; 
	private float average_h=1;
	private float average_w=1;
	/**
	 * space is the top and bottom margin, bottom is the gap down to the date labels, and y is the
	 * baseline; x is reused for each point in onDraw.
	 */
	private float space=50,bottom=30,x,y;
	private int dot_s=10;
	
	private RectF dst;
	private int width;

	private List<TrendInfo> list;
	private float max;

	public TrendView(Context context) {
		super(context);
		init(context);
	}
	public TrendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
    public void init(Context context){
    	mContext=context;
    	
    	paint=new Paint(); 
		paint.setAntiAlias(true);   
		paint.setStrokeWidth(3); 
		pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		
		dot=BitmapFactory.decodeResource(getResources(), R.drawable.dot_glow); 
		// A square centred on the origin, so after translating to a point the dot bitmap is drawn
		// centred there.
		dst = new RectF(-dot_s,-dot_s ,dot_s,dot_s);  //圆坐标大小
		
		list = new ArrayList<TrendInfo>();
		for (int i=1;i<6;i++) {
			TrendInfo info=new TrendInfo();
			info.setDate(new StringBuilder().append(i).toString());
			info.setFlow(0);
			list.add(info);
		}
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
		LinearLayout.LayoutParams layout;
		layout=new LinearLayout.LayoutParams(w, h);
		setLayoutParams(layout);
		requestLayout();
		
		width=w;
	    space=width*10/100;
		bottom=width*8/100;
		// The baseline sits space above the bottom edge; setAverage must run after y is set
		// because the vertical scale depends on it.
		y=h-space;//设置折线图显示在底部
		setAverage();
		paint.setTextSize(width*3/100);
	} 
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(pfd);

		for(int i=0;i<list.size();i++){
			canvas.save();//只针对paint画笔绘制时的坐标系相对于画布坐标的变换（位移）
			x=average_w+average_w*i;  //每一个点x轴的坐标
			paint.setColor(getResources().getColor(R.color.water));
			// Each point except the last draws the segment to the next one; the last point's dot
			// and labels use a separate colour.
			if(i<list.size()-1){
				canvas.drawLine(x, y-list.get(i).getFlow()*average_h,x+average_w,
						y-list.get(i+1).getFlow()*average_h, paint);  //连接到下一个点
				paint.setColor(Color.WHITE);
			}
			else{//最后一个点进行特殊处理
				paint.setColor(getResources().getColor(R.color.flow_trend));
			}
			// restore undoes this translate, so the date below is drawn in view coordinates.
			canvas.translate(x, y-list.get(i).getFlow()*average_h);//平移到当前点
			canvas.drawBitmap(dot, null,dst, paint);   //画小圆点
			//画点上的流量值
			String data=Formatter.formatFileSize(mContext, list.get(i).getFlow());  
			canvas.drawText(data, -(width*3/100), -(width*3/100), paint);
			canvas.restore();//画布坐标系恢复到以前的坐标
			//画日期时必须恢复坐标
			canvas.drawText(list.get(i).getDate(), x-width*2/100, y+bottom, paint); 
			
		}
	} 

	/* 获取流量最大值 ，计算average*/
	public void setAverage(){
		// The tallest flow reaches space from the top: with y 500, space 60 and max 880, each unit
		// is 0.5 px. With all flows zero, every point sits on the baseline. Column width uses
		// integer division, e.g. width 600 with 5 entries gives 100, so the points fall at x 100
		// to 500.
		max=0;
		for(TrendInfo info:list){
			if(info.getFlow()>max){
				max=info.getFlow();
			}
		}
		if(max>0){
			average_h=(y-space)/max;  //单个点垂直距离
		}
		else{
			average_h=space;
		}
		average_w=width/(list.size()+1); //x轴单个点平均长度  坐标不能超过画布
	}

	public  void trend(List<TrendInfo> listinfo){
		// Replaces the data and rescales; an empty list is ignored and the current entries stay.
		if(listinfo.size()>0){
			list.clear();
			list.addAll(listinfo);
			setAverage();
			invalidate();
		}
	}

	

}

/*
 * Draws a square, circular water gauge: a wavy water fill clipped to a circle, an inner ring image
 * over it and an outer ring that can spin. A Timer started on attach calls postInvalidate every 30
 * ms, and each onDraw shifts the wave by speed, paints it into a fresh bitmap and crops it round.
 * The view also posts itself as a Runnable on a main-thread Handler: each step turns the outer
 * ring by 20 degrees and, after change(), moves the water level. onSizeChanged derives every size
 * from width, so drawing relies on it having run.
 */
package com.velvitix.assistant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.TALREVEL.phoneAssistant.R;

import java.util.Timer;
import java.util.TimerTask;

public class BillowView extends ImageView implements Runnable {

    // 偏移量
    private int xOffset = 0;
    // 移动的速度,越大移动越快
    private int speed = 20;
    // 波浪长度，越长密集度越小
    private int radian = 400;
    // 波浪宽度，越大波浪越大
    private int size = 40;

    /**
     * Rotation of the outer ring in degrees, advanced by run and read by onDraw.
     */
    private int angles = 0;

    // 默认的高度比例:
    public float default_percentage = 0.5f;
    // 比例：界面可视范围高度百分比
    public float percentage = default_percentage;
    // water颜色

    private int color;

    private int width;
    private Timer timer;

    /**
     * Y coordinate of the water surface in pixels from the top; a smaller value means higher
     * water.
     */
    private float floatHeight;

    private Path path;
    // 画笔
    private Paint paint;
    private Bitmap bitmap;
    private Bitmap bitmap_in;
    private Bitmap bitmap_out;
    private PaintFlagsDrawFilter pfd;
    private Paint mPaint;

    /**
     * flag_billow lets run move the level; flag_start marks the phase before percentage first
     * reaches 0.1, flag_stop the phase after it.
     */
    private boolean flag_billow = false;
    private boolean flag_start = false;
    private boolean flag_stop = false;
    // true while no ring loop is wanted: start_out and change clear it, stop_out sets it.
    private boolean flag_out = true;

    private RectF dst_in;//inner pixel locate
    private RectF dst_out;//outer pixel locate

    // 每次水位变化的比例
    public float height_per = 0.02f;
    public float percentageIncrement = height_per;
    /**
     * Level at which the flag_stop phase ends and the loop is told to stop.
     */
    public float now_percentage = 0f;

    private int inner_inset = 40;
    private int outer_inset = 10;

    private Handler handler = new Handler();

    int count = 0;

    public BillowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BillowView(Context context) {
        this(context, null);
        init();
    }

    public BillowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public void init() {
        this.setFocusable(false);
        this.setClickable(false);
        path = new Path();

        // 画笔
        paint = new Paint();
        // 去除锯齿
        paint.setAntiAlias(true);
        // 设置画笔颜色
        paint.setColor(color);

        color = getResources().getColor(R.color.water);
        bitmap_in = BitmapFactory.decodeResource(getResources(),
                R.drawable.clean_inner_circle);
        bitmap_out = BitmapFactory.decodeResource(getResources(),
                R.drawable.clean_outer_circle);
        pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

    }

    /**
     * The water circle is drawn first and the inner ring over it. The canvas is then rotated about
     * the centre so only the outer ring turns, and the per-frame water bitmap is recycled at once.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制曲线
        canvas.setDrawFilter(pfd);
        canvas.save();
        bitmap = getCroppedRoundBitmap(DrawWater());
        canvas.drawBitmap(bitmap, null, dst_in, mPaint);
        canvas.drawBitmap(bitmap_in, null, dst_in, mPaint);
        canvas.rotate(angles, width / 2, width / 2);
        canvas.drawBitmap(bitmap_out, null, dst_out, mPaint);
        bitmap.recycle();
        canvas.restore();

        mPaint.setColor(Color.WHITE);
    }

    /**
     * If a ring loop was wanted, it is re-posted; removing pending callbacks first keeps a single
     * loop running.
     */
    @Override
    protected void onAttachedToWindow() {
        // A detach releases the rings and the ring loop; a later attach takes them up again.
        if (bitmap_in == null) {
            init();
        }
        if (!flag_out) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 30);
        }
        start();
        super.onAttachedToWindow();
    }


    /**
     * Stops both the redraw Timer and the ring loop and frees the ring bitmaps; a later attach
     * reloads them through init because bitmap_in is then null.
     */
    @Override
    protected void onDetachedFromWindow() {
        stop();
        handler.removeCallbacks(this);

        // onDraw makes bitmap, so it is still null if the view was never drawn.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap_in.recycle();
        bitmap_out.recycle();

        bitmap = null;
        bitmap_in = null;
        bitmap_out = null;
        super.onDetachedFromWindow();
    }


    /**
     * Forces a square of the shorter side, with width rounded down to even, e.g. 301 becomes 300.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LinearLayout.LayoutParams params;
        if (w > h) {
            params = new LinearLayout.LayoutParams(h, h);
            width = (h / 2) * 2;
        } else {
            params = new LinearLayout.LayoutParams(w, w);
            width = (w / 2) * 2;
        }
        setLayoutParams(params);
        this.requestLayout();
        // For width 300: speed 15, radian 300, size 30, inner_inset 45, outer_inset 15. That puts
        // dst_in at 45..255 and dst_out at 15..285.
        speed = width * 5 / 100;
        radian = width;
        size = width * 10 / 100;
        floatHeight = default_percentage * width;

        inner_inset = width * 15 / 100;
        outer_inset = width * 5 / 100;

        dst_in = new RectF(inner_inset, inner_inset, width - inner_inset, width - inner_inset);
        dst_out = new RectF(outer_inset, outer_inset, width - outer_inset, width - outer_inset);

    }

    /**
     * 比例
     *
     * @param percentage 可视范围高度百分比
     */
    public void setPercentage(float percentage) {
        // Values outside 0..1 are ignored. With height 300 and 0.5 the surface sits at 150; a
        // larger percentage raises the water.
        if (percentage < 0 || percentage > 1) {
            return;
        } else {
            floatHeight = (float) this.getHeight() * (1 - percentage);
        }
    }

    /**
     * 使得图片裁剪为圆
     */
    public Bitmap getCroppedRoundBitmap(Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        Bitmap squareBitmap;
        if (bmpHeight > bmpWidth) {
            int squareHeight = bmpWidth;
            int squareWidth = bmpWidth;
            int x = 0;
            int y = (bmpHeight - bmpWidth) / 2;
            squareBitmap = Bitmap.createBitmap(bmp, x, y, squareWidth,
                    squareHeight);
        } else if (bmpHeight < bmpWidth) {
            int squareHeight = bmpHeight;
            int squareWidth = bmpHeight;
            int x = (bmpWidth - bmpHeight) / 2;
            int y = 0;
            squareBitmap = Bitmap.createBitmap(bmp, x, y, squareWidth,
                    squareHeight);
        } else {
            squareBitmap = bmp;
        }

        Bitmap scaledSrcBmp = squareBitmap;
        Bitmap output = Bitmap.createBitmap(scaledSrcBmp.getWidth(),
                scaledSrcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaledSrcBmp.getWidth(),
                scaledSrcBmp.getHeight());
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(scaledSrcBmp.getWidth() / 2,
                scaledSrcBmp.getHeight() / 2, scaledSrcBmp.getWidth() / 2,
                paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.setDrawFilter(pfd);
        canvas.drawBitmap(scaledSrcBmp, rect, rect, paint);
        bmp.recycle();
        squareBitmap.recycle();
        scaledSrcBmp.recycle();
        return output;
    }

    /**
     * 得到移动的水波图片
     *
     * @return
     */
    private Bitmap DrawWater() {

        // 创建一个空的Bitmap 用于背景
        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // 每次偏移speed个像素
        xOffset = (xOffset - speed) % radian;
        int x = 0;
        int count = 0;
        // 重置位置，当然后高度比例不然后面衔接不上
        path.reset();
        path.moveTo(0, width);
        // 画出第一个点
        path.lineTo(xOffset, floatHeight);
        // 根据三阶贝塞尔曲线方程画贝塞尔曲线
        while (x < width) {
            x = xOffset + radian * count;
            // 贝塞尔曲线需要三个点来决定曲线走势，第三个点可以用于决定曲线在竖直方向上振幅的长度
            path.cubicTo(x + radian / 2, floatHeight - size, x + radian / 2,
                    floatHeight + size, x + radian, floatHeight);
            count++;
        }
        // 封闭曲线
        path.lineTo(width, width);
        path.close();
        // 绘制到Canvas中
        int c = canvas.save();
        canvas.setDrawFilter(pfd);
        canvas.clipPath(path);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(c);

        return output;

    }

    /**
     * Replaces any running Timer so only one ticks. postInvalidate is used because the task runs
     * off the main thread.
     */
    public void start() {

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    postInvalidate();
                }
            };
            timer.schedule(task, 0, 30);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void stop() {
        if (timer != null) {
            try {
                timer.cancel();

                timer = null;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a level change. On a first call with step +0.02 from 0.5, percentage climbs to 1.0,
     * the step flips, it falls past 0.1 into the flag_stop phase and on to 0, flips again, and
     * rises until it reaches 0.5, where flag_out is set.
     */
    public void change() {
        now_percentage = default_percentage;
        flag_billow = true;
        flag_start = true;
        flag_stop = false;
        flag_out = false;
        handler.postDelayed(this, 30);
    }

    /**
     * Spins the outer ring; the level moves only if change set flag_billow earlier.
     */
    public void start_out() {
        flag_out = false;
        handler.postDelayed(this, 30);
    }

    /**
     * The loop finishes the current turn before it stops.
     */
    public void stop_out() {
        flag_out = true;
    }

    /**
     * Each step is 30 ms and turns the ring 20 degrees, so a full turn takes 18 steps, about 540
     * ms. At 360 degrees the loop stops if flag_out is set and otherwise wraps to 0. The level
     * change only sets floatHeight; the Timer's redraws show it.
     */
    @Override
    public void run() {
        if (flag_billow) {//下潜模式
            if (!flag_out) {
                percentage += percentageIncrement;
                setPercentage(percentage);

                if (flag_start) {
                    if (percentage <= 0.1) {
                        flag_stop = true;
                        flag_start = false;
                    }

                } else if (flag_stop) {
                    if (percentage >= now_percentage) {
                        flag_out = true;
                    }
                }

                if (percentage >= 1.0f) {
                    percentageIncrement = -height_per;
                } else if (percentage <= 0.0f) {
                    percentageIncrement = height_per;
                }
            }

            if (angles < 360) {
                angles += 20;
                handler.postDelayed(this, 30);
            } else if (flag_out == true) {
                handler.removeCallbacks(this);
            } else {
                angles = 0;
                handler.postDelayed(this, 30);
            }
        } else {
            if (angles < 360) {
                angles += 20;
                handler.postDelayed(this, 30);
            } else if (flag_out == true) {
                handler.removeCallbacks(this);
            } else {
                angles = 0;
                handler.postDelayed(this, 30);
            }
        }
    }

}

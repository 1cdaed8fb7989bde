/*
 * Builds a five-page image banner in a ViewPager with dot indicators and hands the whole layout to
 * callers through getLinearLayout. While the layout is on a window, a Timer ticks every 5 seconds
 * on its own thread. Until matching pictures are found, each tick filters the shared
 * ConstantUtil.pictureList by parent ID against index_page, or starts a server fetch when that
 * list is empty. It then posts a message so the main-thread handler moves to the next page. A tap
 * opens an app detail screen or a URL, chosen by the current picture's type, and reports a hit;
 * currentItem and pictureParseTempList are shared between the timer thread and the main thread.
 */
package com.velvitix.assistant.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.TALREVEL.phoneAssistant.R;
import com.velvitix.assistant.adapter.ADPagerAdapter;
import com.velvitix.assistant.appdetail.AppDetailActivity;
import com.velvitix.assistant.download.ImageLargeLoader;
import com.velvitix.assistant.erro.MyException;
import com.velvitix.assistant.model.AppParse;
import com.velvitix.assistant.model.PictureParse;
import com.velvitix.assistant.net.PhoneAssistantWebService;
import com.velvitix.assistant.util.ConstantUtil;
import com.velvitix.assistant.util.FunctionUtil;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 广告条显示控件
 */
public class AdView implements ViewPager.OnPageChangeListener, ADViewpager.OnSingleTouchListener {

    /**
     * The only message code the timer sends; the handler ignores any other.
     */
    private static final int MSG = 1;
    private Context context;
    private List<View> adViews = new ArrayList<View>();
    /**
     * Pictures whose parent ID equals index_page, in list order: entry i drives page i's image and
     * tap target. It stays null until a tick sees a non-empty shared list.
     */
    private ArrayList<PictureParse> pictureParseTempList = null;
    /**
     * Parent ID that selects which shared pictures belong to this banner.
     */
    private int index_page = 0;

    private ADViewpager viewpager;
    private LayoutInflater layoutInflater;
    private ADPagerAdapter adPagerAdapter;
    private LinearLayout liLayout;
    private List<View> dots;
    /**
     * Index of the page shown, kept in step by onPageSelected and advanced with the pager by the
     * timer's message. It also indexes pictureParseTempList when a page is tapped.
     */
    private int currentItem = 1;
    /**
     * Dot highlighted last, so onPageSelected can turn it gray again.
     */
    private int oldPosition = 0;
    private TimerTask task;
    private Timer timer;
    /**
     * Stays true until a tick finds at least one matching picture; after that this instance never
     * reloads.
     */
    private boolean isLoadAdFlag = true;
    /**
     * Default bitmap, used as background on all five pages and as the image of pages whose picture
     * has no URL.
     */
    Bitmap bt;

    /**
     * 图片加载
     */
    private ImageLargeLoader imageLargeLoader;
    /**
     * Image views of the five pages in adViews order, so ivs[i] shows pictureParseTempList entry
     * i.
     */
    private ImageView[] ivs;
    /**
     * When false, ticks still load pictures but pages stop turning on their own.
     */
    private boolean isSwitchover = true;

    /**
     * The layout is built at once, but the timer waits until the layout is attached to a window.
     */
    public AdView(Context context, int index) {
        this.context = context;
        this.index_page = index;
        layoutInflater = LayoutInflater.from(context);
        imageLargeLoader = ImageLargeLoader.getInstance(context);
        initAdLayoutView();
    }

    /**
     * Order matters: the pages must exist before the adapter takes adViews, and the timer starts
     * last because its task reads adViews.size() and ivs. It runs while the banner is on a
     * window, so a closed or recreated screen stops it.
     */
    private void initAdLayoutView() {
        liLayout = (LinearLayout) layoutInflater.inflate(
                R.layout.advertising, null);
        initAdViewLayout();
        initAdvertisingView();
        liLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                initTimer();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                timer.cancel();
            }
        });
    }

    /**
     * The handler binds to the thread that builds the AdView, so timer messages are applied on
     * that thread, normally the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG:
                    // Wraps with the page count: if no page was swiped, the first tick goes from 1
                    // to 2, and from page 4 the next is (4 + 1) % 5 = 0.
                    currentItem = (currentItem + 1) % adViews.size();
                    adPagerAdapter.setAdViews(adViews);
                    adPagerAdapter.notifyDataSetChanged();
                    viewpager.setCurrentItem(currentItem);
                    break;
            }
        }

    };

    /**
     * Five dots to match the five pages, so onPageSelected can index both with one position.
     */
    private void initAdvertisingView() {
        dots = new ArrayList<View>();
        dots.add(liLayout.findViewById(R.id.v_dot0));
        dots.add(liLayout.findViewById(R.id.v_dot1));
        dots.add(liLayout.findViewById(R.id.v_dot2));
        dots.add(liLayout.findViewById(R.id.v_dot3));
        dots.add(liLayout.findViewById(R.id.v_dot4));
        viewpager = (ADViewpager) liLayout.findViewById(R.id.vp);
        adPagerAdapter = new ADPagerAdapter(context);
        adPagerAdapter.setAdViews(adViews);
        viewpager.setAdapter(adPagerAdapter);
        viewpager.setOnSingleTouchListener(this);
        viewpager.setOnPageChangeListener(this);
        adPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the contents of adViews with vs in order, keeping the same list object.
     */
    private void addViews(View[] vs) {
        if (adViews != null && adViews.size() > 0) {
            adViews.clear();
        }
        for (int j = 0; j < vs.length; j++) {
            adViews.add(vs[j]);
        }
    }

    /**
     * Five pages from one layout, each showing the default bitmap until loadPictureData fills it.
     */
    private void initAdViewLayout() {
        View adView1 = layoutInflater.inflate(R.layout.ad_view1, null);
        View adView2 = layoutInflater.inflate(R.layout.ad_view1, null);
        View adView3 = layoutInflater.inflate(R.layout.ad_view1, null);
        View adView4 = layoutInflater.inflate(R.layout.ad_view1, null);
        View adView5 = layoutInflater.inflate(R.layout.ad_view1, null);

        bt = FunctionUtil.readBitMap(context, R.drawable.ad_default_bg);

        ImageView pic1 = (ImageView) adView1.findViewById(R.id.image_item);
        pic1.setBackgroundDrawable(new BitmapDrawable(bt));

        ImageView pic2 = (ImageView) adView2.findViewById(R.id.image_item);
        pic2.setBackgroundDrawable(new BitmapDrawable(bt));

        ImageView pic3 = (ImageView) adView3.findViewById(R.id.image_item);
        pic3.setBackgroundDrawable(new BitmapDrawable(bt));

        ImageView pic4 = (ImageView) adView4.findViewById(R.id.image_item);
        pic4.setBackgroundDrawable(new BitmapDrawable(bt));

        ImageView pic5 = (ImageView) adView5.findViewById(R.id.image_item);
        pic5.setBackgroundDrawable(new BitmapDrawable(bt));

        ivs = new ImageView[]{pic1, pic2, pic3, pic4,
                pic5};
        View[] vs = new View[]{adView1, adView2, adView3, adView4,
                adView5};
        addViews(vs);
    }

    public boolean isSwitchover() {
        return isSwitchover;
    }

    public void setSwitchover(boolean isSwitchover) {
        this.isSwitchover = isSwitchover;
    }

    /**
     * The task runs on the Timer's thread, first after 5 s and then every 5 s. Loading and turning
     * pages are gated by separate flags.
     */
    private void initTimer() {
        task = new TimerTask() {
            @Override
            public void run() {
                if (isLoadAdFlag) {
                    loadPictureData();
                }
                if (isSwitchover) {
                    Message message = new Message();
                    message.what = MSG;
                    handler.sendMessage(message);
                }
            }
        };
        timer = new Timer();
        timer.schedule(task, 5 * 1000, 5 * 1000);
    }

    /*
     * ------ load picture data ------
     */
    private void loadPictureData() {
        try {
            // This static list is replaced from a worker thread by loadServerPictureData.
            ArrayList<PictureParse> PicsList = ConstantUtil.pictureList;
            if (PicsList != null && PicsList.size() > 0) {
                if (pictureParseTempList == null) {
                    pictureParseTempList = new ArrayList<PictureParse>();
                } else if (!pictureParseTempList.isEmpty()) {
                    pictureParseTempList.clear();
                }
                for (int i = 0; i < PicsList.size(); i++) {
                    PictureParse pictureParse = PicsList.get(i);
                    if (pictureParse.getParentID() == index_page) {
                        pictureParseTempList.add(pictureParse);
                    }
                }
            } else {
                loadServerPictureData();
            }
            if (pictureParseTempList != null && pictureParseTempList.size() > 0) {
                // Cleared before any image loads, so a page skipped while offline keeps the
                // default and is not retried.
                isLoadAdFlag = false;
                for (int i = 0; i < pictureParseTempList.size(); i++) {
                    PictureParse temp = pictureParseTempList.get(i);
                    String PicUrl = temp.getImage();
                    if (PicUrl == null || PicUrl.equals("")) {
                        if (i < 5) {
                            // Set on the main thread: the timer thread must not touch the view.
                            final ImageView iv = ivs[i];
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iv.setImageBitmap(bt);
                                }
                            });
                        }
                        continue;
                    }
                    // With seven matches, entries 0 to 4 fill the pages and entry 5 ends the loop.
                    if (i < 5) {
                        if (FunctionUtil.isNetworkAvailable(context))
                            imageLargeLoader.DisplayImage(PicUrl, ivs[i]);

                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception that escapes a TimerTask ends its Timer, so catching here keeps later
            // ticks running.
            e.printStackTrace();
        }
    }

    public LinearLayout getLinearLayout() {
        return liLayout;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes update currentItem too, so the next tick continues from the page the user left,
        // and taps read the picture shown.
        currentItem = position;
        if (position <= 4) {
            dots.get(oldPosition).setBackgroundResource(R.color.gray);
            dots.get(position).setBackgroundResource(R.color.dots_bgcolor);
            oldPosition = position;
        }
    }

    @Override
    public void onSingleTouch() {
        if (pictureParseTempList != null && currentItem < pictureParseTempList.size()) {
            PictureParse appPic = pictureParseTempList.get(currentItem);
            if (appPic != null) {
                long pictureID = appPic.getId();
                if (appPic.getType() == 0) {
                    Intent intent = new Intent();
                    AppParse appParse = new AppParse();
                    appParse.setId(Long.parseLong(appPic.getUrl()));
                    intent.putExtra("AppParse", appParse);
                    intent.putExtra("flag", true);
                    intent.setClass(context, AppDetailActivity.class);
                    context.startActivity(intent);
                } else if (appPic.getType() == 1) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appPic.getUrl()));
                    context.startActivity(intent);
                }
                if (pictureID != 0) {
                    FunctionUtil.submitPictureHits(pictureID, ConstantUtil.userID);
                }
            }
        }
    }

    /**
     * Runs on the shared worker pool. On a timeout or MyException, pictureList keeps its old value
     * and the next tick tries again.
     */
    private void loadServerPictureData() {
        ConstantUtil.getWebDataPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is read by the next timer tick through loadPictureData.
                    ConstantUtil.pictureList = PhoneAssistantWebService.getPictureList(context);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (MyException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

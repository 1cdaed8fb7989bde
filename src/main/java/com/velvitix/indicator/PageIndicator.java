package com.velvitix.indicator;

import android.support.v4.view.ViewPager;

/**
 * Basic interface for a page indicator bound to a ViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * 绑定页面指示器（viewPage）bind the indicator to a ViewPager
     * @param view
     */
    void setViewPager(ViewPager view);

    /**
     * 绑定页面指示器（viewpage），并且设置为默认现实的页面:bind the indicator to a ViewPager
     * @param view
     * @param initialPosition
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     */
    void setCurrentItem(int item);

    /**
     * <p>Set a page change listener which will receive forwarded events.</p>
     * <p>设置PageChange接口给指示控件</p>
     * @param listener
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}

/*
 * A bare View that only passes the context and XML attributes on to View, so layouts can declare
 * it; it adds no drawing or touch handling.
 */
package com.velvitix.assistant.view.timeroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮选择控件（OnWheelChangedListener、OnWheelScrollListener的事件源）
 */
public class WheelView extends View {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

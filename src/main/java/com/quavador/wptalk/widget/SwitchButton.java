/*
 * Shows one switch image inside a horizontal scroll view that is narrower than the image, so
 * scroll x 0 shows one end (checked) and scroll x offOffset shows the other (unchecked). Touches
 * go to a GestureDetector: a tap toggles the state, a horizontal fling sets it by direction, and
 * the listener, if set, then gets the new state, while setChecked alone only stores it and posts
 * the scroll. The widths are measured on the first window focus change, once the image has been
 * laid out.
 */
package com.quavador.wptalk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavador.wptalk.R;

public class SwitchButton extends HorizontalScrollView implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	private boolean checked = true; // 开关开启状态
	private GestureDetector mGestureDetector;
	private OnCheckedChangeListener checkedChangeListener = null;
	private ImageView imageView; // 开关图像
	private int totalWidth = 0; // 开关按钮的宽度
	/**
	 * Scroll x for the unchecked end; it stays 0 until measured, and scrollTheButton treats 0 as
	 * not yet measured.
	 */
	private int offOffset = 0; // 开关按钮拉下来的偏移量
	private String tag = "SwitchButton";
	private boolean hasInitialized = false;

	public SwitchButton(Context context) {
		super(context);
		initParams();
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParams();
	}

	// 初始化参数
	private void initParams() {
		// 设置手势监听器，和屏幕触摸监听器
		mGestureDetector = new GestureDetector(this);

		// 生成按钮图像
		imageView = new ImageView(getContext());
		imageView
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		imageView.setImageResource(R.drawable.ui_switch);

		// 添加按钮图像
		addView(imageView);
		setOnTouchListener(this);
	}

	// 已经窗口焦点改变时
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// 初始化按钮的参数
		if (!hasInitialized) {
			// Runs once, on the first focus change whether focus was gained or lost, by which time
			// the image has a laid-out width.
			hasInitialized = true;
			totalWidth = imageView.getWidth();
			offOffset = (int) (53.0 / 147 * totalWidth);
			Log.d(tag, "totalWidth=" + totalWidth + ", offOffset=" + offOffset);

			// The parent must be a RelativeLayout or this cast throws. The view is cut to 94/147
			// of the image, leaving 53/147 to scroll, which equals offOffset: for an image 294 px
			// wide, offOffset is 106 and the view is 188 px, so 294-188=106 px remain.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
			layoutParams.width = (int) (94.0 / 147 * totalWidth);
			setLayoutParams(layoutParams);
		}
	}

	// 移动开关按钮
	private void scrollTheButton() {
		Log.d(tag, "scrollTheButton");
		// 刷新滚动窗口的位置
		if (checked) { // 需要的效果是打开开关
			// Posting runs the scroll on the UI thread after any layout already queued.
			post(new Runnable() {
				public void run() {
					Log.d(tag, "smoothScrollTo(0, 0)");
					smoothScrollTo(0, 0);
				}
			});
		} else { // 需要的效果是关闭开关
			post(new Runnable() {
				public void run() {
					// Covers setChecked(false) before the first focus change; the width is read
					// when the runnable runs, not when it was posted.
					if (0 == offOffset) { // 如果没有初始化，现在初始化
						totalWidth = imageView.getWidth();
						offOffset = (int) (53.0 / 147 * totalWidth);
					}
					Log.d(tag, "smoothScrollTo(" + offOffset + ", 0)");
					smoothScrollTo(offOffset, 0);
				}
			});
		}
	}

	// 开关是否打开
	public boolean isChecked() {
		return checked;
	}

	// 设置开关的开关状态
	public void setChecked(boolean checked) {
		Log.d(tag, "setChecked:" + checked);
		this.checked = checked;
		scrollTheButton();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only the x of the first and last events counts: a finger moving left unchecks, moving
		// right checks, equal x does nothing. The listener is told even when the state did not
		// change.
		Log.d(tag, "onFling e1.x=" + e1.getX() + ", e2.x=" + e2.getX());
		// 从右向左滑动，是关闭开关的效果
		if (e1.getX() - e2.getX() > 0) {
			setChecked(false);
			if (null != checkedChangeListener) {
				checkedChangeListener.onCheckedChanged(this, checked);
			}
		} else if (e2.getX() - e1.getX() > 0) { // 从左向右滑动，是打开开关的效果
			setChecked(true);
			if (null != checkedChangeListener) {
				checkedChangeListener.onCheckedChanged(this, checked);
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(tag, "onSingleTapUp");
		// 触摸屏幕后，切换按钮状态
		setChecked(!checked);
		if (null != checkedChangeListener) {
			checkedChangeListener.onCheckedChanged(this, checked);
		}

		return false;
	}

	// 某处被触摸时，传递给区域的手势监听器处理
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(tag, "onTouch");
		return mGestureDetector.onTouchEvent(event);
	}

	// 触摸事件发生时
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d(tag, "onTouchEvent");
		// Returning true without calling super consumes every event, so each gesture keeps
		// reaching this view and the scroll view's own dragging never runs; the switch moves only
		// through smoothScrollTo.
		return true;
	}

	public void setOnCheckedChangeListener(
			OnCheckedChangeListener checkedChangeListener) {
		this.checkedChangeListener = checkedChangeListener;
	}

	// 开关按钮状态改变监听事件
	public interface OnCheckedChangeListener {
		void onCheckedChanged(SwitchButton switchButton, boolean checked);
	}
}

/*
 * Gallery that turns a fling into one left or right key press, so each swipe moves by a single
 * item.
 */
package com.quavador.wptalk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 引导页的Gallery：每次滑动只翻一页
 */
public class GuideGallery extends Gallery {

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向右滑动显示上一页，向左滑动显示下一页
		int keyCode;
		// A positive velocity (a swipe to the right) goes back one item; zero or negative velocity
		// goes forward.
		if (velocityX > 0) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Gallery's own fling scrolling never runs, because the super method is not called.
		return true;
	}
}

package com.quavador.wptalk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SwitchButtonTest {

	@Test
	public void setCheckedAndFlingTurnTheSwitch() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		RelativeLayout parent = new RelativeLayout(activity);
		SwitchButton button = new SwitchButton(activity);
		parent.addView(button, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		activity.setContentView(parent);
		controller.start().resume().visible().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		List<Boolean> changes = new ArrayList<>();
		button.setOnCheckedChangeListener((b, checked) -> changes.add(checked));
		// ui_switch is 147 px wide: a 94 px window shows the on side and the knob
		assertEquals(94, button.getWidth());

		button.setChecked(false);
		settle(button);
		assertFalse(button.isChecked());
		assertEquals(53, button.getScrollX());
		assertEquals(0, changes.size());

		// the finger flings to the right: on
		fling(button, 10, 80);
		settle(button);
		assertEquals(Arrays.asList(true), changes);
		assertEquals(0, button.getScrollX());
	}

	// a quick swipe of the finger from fromX to toX
	static void fling(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	// lets the posted scroll run and draws a frame (computeScroll), as the device would
	private static void settle(SwitchButton button) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		button.computeScroll();
	}
}

/*
 * Shows a SwitchImage in an activity and checks it by pixel colour. On screen, it must show the
 * first picture and three dots with the first dot marked current. A left fling must wrap back to
 * the last picture and move the mark to the last dot. When the view is taken off the screen, one
 * of its timer threads must end. Colours come from the middle pixel of each ImageView's bitmap,
 * and timer threads are counted from the stack traces of all live threads.
 */
package com.quavador.wptalk.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets decoded bitmaps hold real pixels, which colour() reads with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchImageTest {
	/**
	 * RED is the first picture and BLUE the last one; DOT is an ordinary dot and CUR the dot of
	 * the current picture.
	 */
	private static final int RED = 0xFFE53935, BLUE = 0xFF1E88E5, DOT = 0xFFBDBDBD, CUR = 0xFFFF6F00;

	@Test
	public void showsFirstFrameWithOneDotEachAndTurnsOnFling() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwitchImage switchImage = new SwitchImage(activity);
		activity.setContentView(switchImage);
		// Inside the SwitchImage, child 0 is a layout whose child 0 is the picture and whose child
		// 1 is the row of dots.
		ViewGroup layout = (ViewGroup) switchImage.getChildAt(0);
		ImageView image = (ImageView) layout.getChildAt(0);
		ViewGroup dots = (ViewGroup) layout.getChildAt(1);
		// The picture appears only after main-looper work runs, so the test polls instead of
		// asserting at once.
		waitForColour(image, RED);
		assertEquals(3, dots.getChildCount());
		assertEquals(CUR, colour(dots.getChildAt(0)));
		assertEquals(DOT, colour(dots.getChildAt(2)));

		// the finger flings to the left: back one picture, from the first to the last
		SwitchButtonTest.fling(switchImage, 80, 10);
		waitForColour(image, BLUE);
		assertEquals(DOT, colour(dots.getChildAt(0)));
		assertEquals(CUR, colour(dots.getChildAt(2)));

		// taken off the screen, its 5 s timer thread ends
		int timers = timers();
		activity.setContentView(new View(activity));
		// Polls up to 100 times 20 ms, about 2 s, for the timer thread to notice it is off the
		// screen and end.
		for (int i = 0; i < 100 && timers() == timers; i++) {
			Thread.sleep(20);
		}
		assertEquals(timers - 1, timers());
	}

	// the threads that run a SwitchImage's timer
	private static int timers() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A thread counts once if any frame belongs to a nested or anonymous class of
				// SwitchImage; the break stops a deep stack from counting twice.
				if (frame.getClassName().startsWith(SwitchImage.class.getName() + "$")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	private static void waitForColour(ImageView image, int colour) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s, each running posted main-looper work so the
		// picture can change.
		for (int i = 0; i < 100 && colour(image) != colour; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(colour, colour(image));
	}

	// the colour shown in the middle of a bitmap image (0 while something else is shown)
	private static int colour(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		// Any drawable that is not a bitmap gives 0, which matches none of the colours, so
		// waitForColour keeps waiting.
		if (!(drawable instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// For a 200 by 100 bitmap this reads the pixel at (100, 50).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}

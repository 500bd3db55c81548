/*
 * Launches one activity chosen by a system property and lets real time and the main looper's clock
 * advance together for a set number of milliseconds. It then prints the visible texts of the
 * window and of any dialogs still showing, the latest toast and the next started screen. Finally
 * it saves the window, with those dialogs drawn on top, as a PNG. The media player shadow is first
 * given a fixed 1000 ms duration, so screens that play audio can go on.
 */
package com.quavador.wptalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: Robolectric stands in for the device. Launches one activity (-Dactivity, the
 * launcher by default), lets its work run for -Dwait ms, prints the texts on screen and saves the
 * window as target/screen.png. Run through the README's start command, not in the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Asserts nothing; it fails only if the activity cannot be loaded, built or drawn.
	 */
	@Test
	public void start() throws Exception {
		// The device's part: its media player knows the length of any audio it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String name = System.getProperty("activity", "com.quavador.wptalk.DetectActivity");
		// A name without a dot gets the app package prepended, so HomeActivity becomes
		// com.quavador.wptalk.HomeActivity.
		if (!name.contains(".")) {
			name = "com.quavador.wptalk." + name;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		// Built with an empty Intent, so any extras a screen reads are absent.
		Activity activity = Robolectric.buildActivity(cls, new Intent()).setup().get();
		long wait = Long.getLong("wait", 3000);
		// Sleeps and idles in 100 ms steps so that background threads run in real time while the
		// looper's clock keeps pace; the default of 3000 gives 30 steps.
		for (long t = 0; t < wait; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("== " + cls.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		View decor = activity.getWindow().getDecorView();
		printTexts(decor, "");
		// Width and height are kept at 1 or more, since a bitmap cannot be created with a zero
		// size, such as for a window that has not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		// Each dialog still showing is centred on the picture by moving the canvas half the size
		// difference; save and restore keep that offset from carrying over to the next dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				View view = dialog.getWindow().getDecorView();
				printTexts(view, "");
				canvas.save();
				canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
				view.draw(canvas);
				canvas.restore();
			}
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("== next screen: " + next.getComponent().getClassName());
		}
		// The path is relative to the working directory, so the file lands in target only when run
		// from the project root.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first, skipping any view that is not VISIBLE together with its
	 * children, and prints each non-empty TextView text. The indent is passed down unchanged, so
	 * every line shares it.
	 */
	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}

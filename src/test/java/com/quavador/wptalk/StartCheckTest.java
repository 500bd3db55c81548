/*
 * Checks the launch path under Robolectric. DetectActivity must remove old recordings and refuse
 * the emulated hardware, and GuideActivity must lead into HomeActivity from past its last page.
 * Every activity in the manifest must build with a shared set of extras. Results are read through
 * Robolectric's shadows of dialogs, started intents and the main looper.
 */
package com.quavador.wptalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.widget.GuideGallery;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Start check, guide, and every screen of the manifest opening with its views and resources. */
@RunWith(RobolectricTestRunner.class)
public class StartCheckTest {

	@Test
	public void startCheckRemovesRecordingsAndRefusesThisHardware() throws Exception {
		// Marks external storage as mounted so the app's external files directory can hold the
		// test files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		File audio = app.getExternalFilesDir("audio");
		audio.mkdirs();
		// The upper-case .WAV file must be removed, while the text file beside it must survive.
		File wav = new File(audio, "1.WAV");
		File other = new File(audio, "keep.txt");
		assertTrue(wav.createNewFile() && other.createNewFile());

		Activity activity = Robolectric.buildActivity(DetectActivity.class).setup().get();

		assertFalse(wav.exists());
		assertTrue(other.exists());
		TextView version = (TextView) activity.findViewById(R.id.english_version);
		assertTrue(version.getText().toString().endsWith("V1.0"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The Robolectric device is refused with the error_hardware message; cancelling the dialog
		// and running the looper must then finish the activity.
		assertEquals(app.getString(R.string.error_hardware), shadowOf(dialog).getMessage().toString());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void guideButtonOnLastPageStoresTheGuideAndOpensHome() {
		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		GuideGallery gallery = (GuideGallery) activity.findViewById(R.id.gallery1);
		// The adapter holds one page more than the guide, so count minus 2 is the last real page
		// and last + 1 is the page past it.
		int last = gallery.getAdapter().getCount() - 2;
		// Building the page past the end on its own must not yet open a screen.
		gallery.getAdapter().getView(last + 1, null, gallery); // as a drag past the last page builds it
		assertNull(shadowOf(activity).getNextStartedActivity());
		View page = gallery.getAdapter().getView(last, null, gallery);
		((Button) page.findViewById(R.id.guidebutton)).performClick();

		// After the guide button, the stored updated flag reads false, HomeActivity is started and
		// the guide finishes.
		assertFalse(new ConfigDB(activity).isUpdated());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		GuideActivity swiped = Robolectric.buildActivity(GuideActivity.class).setup().get();
		((GuideGallery) swiped.findViewById(R.id.gallery1)).setSelection(last + 1); // landed past the last page
		// Idling lets the selection's handling run, which must open HomeActivity just as the
		// button did.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeActivity.class.getName(), shadowOf(swiped).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void everyScreenOfTheManifestOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Requires exactly 16 activities in the manifest, so adding or removing one fails here
		// until the number is changed.
		assertTrue(activities.length == 16);
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			// One shared set of extras supplies the book, publication, unit and part identifiers
			// and the result and data strings, so each activity can build past its setup.
			Intent intent = new Intent().putExtra("bookId", "1001").putExtra("bookName", "Book").putExtra("pubId", "T1001A")
					.putExtra("unitId", "U1").putExtra("partIndex", 0).putExtra("result", "[]").putExtra("data", "");
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			if (activity instanceof BaseActivity) {
				// Screens that extend BaseActivity must have the shared title view; the others
				// only have to build.
				assertNotNull(info.name, activity.findViewById(R.id.titleTopTextView));
			}
		}
	}
}

/*
 * Checks two practice-screen widgets under Robolectric. The first test gives a DialogueTableRow
 * the sentence "Hi, Tom." and three scored chunks, then reads the colour spans on its text. The
 * second test starts a PracticeBar, builds a second screen with its own PracticeBar, and stops the
 * first bar. It then checks that the first bar's finish callback never runs and that the new
 * screen's progress bar stays at zero.
 */
package com.quavador.wptalk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavador.wptalk.R;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The practice screen's widgets: a scored sentence's word colours, the progress bar. */
@RunWith(RobolectricTestRunner.class)
public class PracticeWidgetsTest {

	@Test
	public void wordColoursSkipChunksNotInTheSentenceAndStopAtItsEnd() throws Exception {
		DialogueTableRow row = new DialogueTableRow(Robolectric.buildActivity(Activity.class).setup().get());
		row.setEnglishText("Hi, Tom.");
		// "?" is not in the sentence; "tomorrow" runs past its end
		row.setDetailsScore(new JSONArray("[{\"char\":\"hi\",\"score\":95},{\"char\":\"?\",\"score\":50},"
				+ "{\"char\":\"tomorrow\",\"score\":30}]"));
		// The sentence's TextView is the first child of the row's first child, and its text holds
		// the word colours as spans.
		Spanned text = (Spanned) ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// Two spans, not three, on the 8-character "Hi, Tom.": "hi" covers 0 to 2, and "?" gets no
		// span. The "tomorrow" span starts at 4 and is cut at the text's end, 8.
		assertEquals(2, spans.length);
		assertEquals(0, text.getSpanStart(spans[0]));
		assertEquals(2, text.getSpanEnd(spans[0]));
		assertEquals(4, text.getSpanStart(spans[1]));
		assertEquals(8, text.getSpanEnd(spans[1]));
	}

	@Test
	public void aNewBarIsNotMovedByTheOldBarsTicks() {
		boolean[] finished = { false };
		PracticeBar old = new PracticeBar(practiceScreen());
		old.startProgressBar(300, activity -> finished[0] = true);
		// The second screen and its bar are built after the old bar started, so the old bar's
		// pending ticks would reach the newer screen.
		Activity second = practiceScreen();
		new PracticeBar(second);
		old.stopProgressBar();
		// Advancing the main looper's clock a full second runs every tick the old bar could still
		// have queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(finished[0]);
		assertEquals(0, ((ProgressBar) second.findViewById(R.id.progressBar)).getProgress());
	}

	/**
	 * Each call gives a fresh activity with the practice layout, so R.id.progressBar exists on it.
	 */
	private static Activity practiceScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.activity_practice);
		return activity;
	}
}

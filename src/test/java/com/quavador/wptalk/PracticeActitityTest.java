/*
 * Robolectric tests of the practice screen and its report. The tests log in, open a part of book
 * 1001 and follow the rows, playback, recording and the end-of-pass report. No scoring engine is
 * loaded, so attempts fail and report scores come from values written into WordScoreDB by hand.
 * The engine, its status and the recorder are static fields on BaseActivity, so setUp clears them
 * before each test. Progress is mostly checked through log entries and files, counted with count
 * and recordings.
 */
package com.quavador.wptalk;

import static com.quavador.wptalk.SpeechSdkTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quavador.wptalk.database.AudioFileManager;
import com.quavador.wptalk.database.PracticeTipDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.database.WordScoreDB;
import com.quavador.wptalk.widget.DialogueTableRow;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 13 and 14: practice (PracticeActitity) and its report (ReportActivity). */
@RunWith(RobolectricTestRunner.class)
public class PracticeActitityTest {

	/**
	 * The screen under test and its table of dialogue rows, both set by open.
	 */
	private PracticeActitity activity;
	private TableLayout table;

	@Before
	public void setUp() {
		Steps.logout();
		// No engine is loaded, so practice runs in its engine-error mode.
		BaseActivity.engine = null;
		BaseActivity.engineStatus = BaseActivity.ENGINE_ERROR;
		BaseActivity.recorder = null;
		// The device's part: its media player knows each clip's length, its microphone gives samples.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// The shadow microphone returns the shared samples from SpeechSdkTest.
		ShadowAudioRecord.setSource(SpeechSdkTest.MIC);
	}

	/** Logs in as the seeded user, then opens a part of book 1001 as the units screen does. */
	private void open(String unitId, String unitName) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("returnActivity", HomeActivity.class.getName())).setup().get();
		((EditText) login.findViewById(R.id.usernameField)).setText("wptalk01");
		((EditText) login.findViewById(R.id.passwordField)).setText("talk1234");
		login.findViewById(R.id.loginButton).performClick();
		// Practice is opened only once the session exists and engine loading has ended.
		Steps.until(() -> UserAccount.sessionId != null && BaseActivity.engineStatus != BaseActivity.ENGINE_LOADING);

		// partIndex 0 and the names are the extras the units screen passes; unitId picks which
		// part's rows load.
		Intent intent = new Intent(login, PracticeActitity.class).putExtra("bookId", "1001")
				.putExtra("unitId", unitId).putExtra("partIndex", 0).putExtra("bookName", "新概念英语 第一册")
				.putExtra("unitName", unitName).putExtra("partNameCn", unitName);
		activity = Robolectric.buildActivity(PracticeActitity.class, intent).setup().get();
		table = activity.findViewById(R.id.dialogueTableLayout);
		// The rows load after setup, so the screen is returned once the first row is there.
		Steps.until(() -> table.getChildCount() > 0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Counts log entries under tag that contain text, one per entry even if the text appears twice
	 * in it.
	 */
	private int count(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			n += item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	private File[] recordings(File dir) {
		// Only names made of digits plus .wav count, for example 12.wav; the fetched sentence
		// files do not.
		return dir.listFiles((d, name) -> name.matches("\\d+\\.wav"));
	}

	private Dialog waitForReport() throws Exception {
		// The report is the dialog that has an okButton; the loading dialogs have none.
		Steps.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void practiceShowsRowsPlaysSentenceAndRecords() throws Exception {
		open("U1001A1", "Lesson 1 Greetings");
		assertEquals(3, table.getChildCount());
		DialogueTableRow row = (DialogueTableRow) table.getChildAt(0);
		assertEquals("Good morning, Mr. Smith.", row.getEnglishText());
		String engineError = activity.getString(R.string.now_engine_error);
		assertEquals(engineError, text(R.id.nowTextView));
		// With no engine, the status line and the progress dialog both show the engine-error
		// message.
		assertEquals(engineError, shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		// Each row holds the English text and then the Chinese text in its first child.
		View chinese = ((ViewGroup) row.getChildAt(0)).getChildAt(1);
		assertEquals(View.VISIBLE, chinese.getVisibility());
		// The chButton toggles the Chinese line: the first tap hides it, the second shows it
		// again.
		activity.findViewById(R.id.chButton).performClick();
		assertEquals(View.INVISIBLE, chinese.getVisibility());
		activity.findViewById(R.id.chButton).performClick();
		assertEquals(View.VISIBLE, chinese.getVisibility());

		// The tip is shown once; closing it starts practice after 3 s: the sentence is fetched,
		// played and then recorded.
		View tip = activity.findViewById(R.id.tipButton);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		assertTrue(new PracticeTipDB(activity).hasShowTip());
		File audio = AudioFileManager.getFile(activity, row.getAudioPath());
		// One recording appears next to the fetched sentence file while the recorder runs.
		Steps.until(() -> BaseActivity.recorder.isRecording() && recordings(audio.getParentFile()).length == 1);
		// The fetched sentence is saved as a WAV file.
		assertEquals("RIFF", new String(Files.readAllBytes(audio.toPath()), 0, 4));
		assertEquals(activity.getString(R.string.now_recording), text(R.id.nowTextView));

		// The recording time runs out with no engine to score it: the attempt fails and the
		// sentence is played again after 2 s, from the kept file.
		View replay = activity.findViewById(R.id.replayButton);
		Steps.until(() -> replay.isEnabled());
		Steps.until(() -> count("PracticeActitity", "audio duration=") == 2);
		assertEquals(1, count("HttpGetAudio", "audioPath="));

		// A later row is chosen and practice paused: Start begins again at sentence 1, shown and played.
		table.getChildAt(1).performClick();
		// Choosing row 2 moves the counter to 2/3 and starts recording that row.
		Steps.until(() -> text(R.id.partCountTextView).equals("2/3") && BaseActivity.recorder.isRecording());
		View start = activity.findViewById(R.id.startButton);
		start.performClick();
		String first = "getAudioData: " + row.getAudioPath();
		// played is read between the two Start presses, so the extra play checked below comes from
		// the restart alone.
		int played = count("PracticeActitity", first);
		start.performClick();
		assertEquals("1/3", text(R.id.partCountTextView));
		assertEquals(played + 1, count("PracticeActitity", first));

		// Help stops recording and shows the tip again.
		activity.findViewById(R.id.helpTopButton).performClick();
		assertFalse(BaseActivity.recorder.isRecording());
		assertEquals(View.VISIBLE, tip.getVisibility());
		activity.onBackPressed();
	}

	@Test
	public void readOnlyRunStepsOnAndEndsWithReport() throws Exception {
		open("U1001A3", "Lesson 3 Shopping");
		// In read mode the sentences are only played, not recorded.
		activity.findViewById(R.id.readButton).performClick();
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.startButton).performClick();
		assertEquals("1/2", text(R.id.partCountTextView));
		Steps.until(() -> text(R.id.partCountTextView).equals("2/2"));
		// Stepping to the second sentence takes at least 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 2000);

		Dialog report = waitForReport();
		File dir = AudioFileManager.getFile(activity, "x").getParentFile();
		// Read mode leaves no recordings behind.
		assertEquals(0, recordings(dir).length);
		// OK on the report closes it and finishes practice with RESULT_OK.
		report.findViewById(R.id.okButton).performClick();
		assertFalse(report.isShowing());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void reportShowsWeakWordsAndAveragesAndRetryRebuildsRows() throws Exception {
		open("U1001B2", "Unit 2 My Family");
		// What the engine would have stored for this pass (it stops at the expiry check).
		WordScoreDB db = new WordScoreDB(activity, null, null, 1);
		db.saveSentScore("There are four people in my family.", 70, 50);
		db.saveSentScore("There are four people in my family.", 81, 61);
		// The word scores are: four twice, at 45 and 40; people at 30; family at 60.
		db.saveWordDetails(new JSONArray("[{\"char\":\"four\",\"score\":45},{\"char\":\"people\",\"score\":30},"
				+ "{\"char\":\"family\",\"score\":60},{\"char\":\"four\",\"score\":40}]"));
		activity.findViewById(R.id.readButton).performClick();
		activity.findViewById(R.id.startButton).performClick();

		Dialog report = waitForReport();
		// Weak words are listed weakest first, and four appears once. family, at 60, is left out.
		assertEquals("people, four", ((TextView) report.findViewById(R.id.reportNoticeText)).getText().toString());
		TextView overall = report.findViewById(R.id.overallText);
		// (70 + 81) / 2 = 75.5 shows as 75, and (50 + 61) / 2 = 55.5 shows as 55; the fraction is
		// dropped.
		assertEquals("75", overall.getText().toString());
		assertEquals("55", ((TextView) report.findViewById(R.id.fluencyText)).getText().toString());
		assertTrue(shadowOf(overall.getTypeface()).getFontDescription().getFamilyName().endsWith("fonts/STXingkai.ttf"));
		// The report also sends the result and logs the server's answer.
		Steps.until(() -> logged("ReportActivity", "Send sms response: 100013"));

		View row = table.getChildAt(0);
		BaseActivity.engineStatus = BaseActivity.ENGINE_LOADING; // the rows are rebuilt while the engine loads
		report.findViewById(R.id.retryButton).performClick();
		assertFalse(report.isShowing());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.now_engine_loading), shadowOf((ProgressDialog) loading).getMessage());
		// The status is set back before the load-complete call, so the loading dialog is closed.
		BaseActivity.engineStatus = BaseActivity.ENGINE_ERROR;
		activity.onEngineLoadComplete(); // as the loading task ends
		assertFalse(loading.isShowing());
		assertEquals(1, table.getChildCount());
		// Retry builds new row views instead of reusing the old ones.
		assertNotSame(row, table.getChildAt(0));
		assertEquals("1/1", text(R.id.partCountTextView));
		// The stored scores are cleared for the new pass, so the average starts from 0.
		assertEquals(0, db.getSentAverage().pron);
		activity.onBackPressed();
	}
}

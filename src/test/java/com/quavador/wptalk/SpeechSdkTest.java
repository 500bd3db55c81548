/*
 * Exercises the speech SDK parts the app uses: engine loading started by the login screen,
 * AiRecorder writing 16 kHz mono WAV files from a fake microphone, and AiPlayer feeding a WAV's
 * samples to the audio track with pause, resume and stop. Before each test, BaseActivity's static
 * engine and status are reset and MIC is installed as Robolectric's audio source, so recordings
 * get predictable bytes at real-time speed. Background work is awaited with Steps.until, which
 * idles the main looper while polling a condition.
 */
package com.quavador.wptalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;

import com.quavador.android.play.AiPlayer;
import com.quavador.android.play.PlayEventCallback;
import com.quavador.android.record.AiRecorder;
import com.quavador.android.record.RecordEventCallback;
import com.quavador.android.score.EngineUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/** The speech SDK (engine creation, AiRecorder, AiPlayer). */
@RunWith(RobolectricTestRunner.class)
public class SpeechSdkTest {

	/** The device's microphone: a counting pattern, delivered at 16 kHz 16-bit mono speed. */
	static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
		// Sleeps size/32 ms to match 32000 bytes a second (16000 samples of 2 bytes each), so a
		// 4800-byte read takes 150 ms. It then fills the buffer with the low byte of each index;
		// if interrupted it reports 0 bytes read.
		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(size / 32);
			} catch (InterruptedException e) {
				return 0;
			}
			for (int i = 0; i < size; i++) {
				data[offset + i] = (byte) i;
			}
			return size;
		}
	};

	@Before
	public void setUp() {
		// Engine state is static on BaseActivity; resetting it to no engine and ENGINE_ERROR keeps
		// an engine from an earlier test out of this one.
		BaseActivity.engine = null;
		BaseActivity.engineStatus = BaseActivity.ENGINE_ERROR;
		ShadowAudioRecord.setSource(MIC);
	}

	/**
	 * True when any captured log line under the tag contains the text.
	 */
	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void engineCreationStopsAtExpiryCheck() throws Exception {
		// The login screen loads the engine in the background: auth runs (its log reaches the vendor's
		// log host), creation stops at the expiry check.
		Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("returnActivity", HomeActivity.class.getName())).setup();
		// Waits both for loading to leave ENGINE_LOADING and for a log line containing "code":0
		// under the tag Log, so the asserts run after auth and the creation attempt have both
		// finished.
		Steps.until(() -> BaseActivity.engineStatus != BaseActivity.ENGINE_LOADING && logged("Log", "\"code\":0"));
		assertEquals(BaseActivity.ENGINE_ERROR, BaseActivity.engineStatus);
		assertNull(BaseActivity.engine);
		assertTrue(logged(EngineUtils.class.getName(), "Vendor SDK expired"));
	}

	@Test
	public void recorderWritesWavAndStopsPastSizeLimit() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.wav");
		final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		final List<Integer> stops = new CopyOnWriteArrayList<>();
		AiRecorder recorder = new AiRecorder();
		recorder.setRecordEventCallback(new RecordEventCallback() {
			public void onRecordStarted(AiRecorder r) {
			}

			public void onRecordStopped(AiRecorder r, int stopType) {
				stops.add(stopType);
			}

			public void onRecording(AiRecorder r, byte[] data) {
				heard.write(data, 0, data.length);
			}
		});
		recorder.setMaxRecordDataSize(9600);
		recorder.start(file);

		// Three reads of 150 ms (4800 bytes) pass 9600 bytes: the recorder stops itself.
		Steps.until(() -> file.length() > 44 && ByteBuffer.wrap(Files.readAllBytes(file.toPath()), 40, 4).getInt() != 0);
		assertEquals(Arrays.asList(AiRecorder.STOP_BY_INNER_LIMIT), stops);
		assertFalse(recorder.isRecording());
		assertEquals(AiRecorder.RECORD_MAX_DATA, recorder.getLastError());

		byte[] wav = Files.readAllBytes(file.toPath());
		// Checks the 44-byte WAV header in little-endian order: RIFF size is the file length minus
		// 8, then a 16-byte fmt chunk, PCM, one channel, 16000 Hz, byte rate 32000 = 16000 × 2,
		// block align 2 and 16 bits, then a data chunk of 14400 = 3 × 4800 bytes.
		ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(16, h.getInt(16));
		assertEquals(1, h.getShort(20));        // PCM
		assertEquals(1, h.getShort(22));        // mono
		assertEquals(16000, h.getInt(24));
		assertEquals(32000, h.getInt(28));
		assertEquals(2, h.getShort(32));
		assertEquals(16, h.getShort(34));
		assertEquals("data", new String(wav, 36, 4));
		assertEquals(14400, h.getInt(40));
		// The samples after the header must match exactly what onRecording delivered, so the
		// callback and the file see the same bytes.
		byte[] data = new byte[14400];
		System.arraycopy(wav, 44, data, 0, data.length);
		assertArrayEquals(heard.toByteArray(), data);

		// A start while recording ends the first take before the second one reads: the second
		// file gets one microphone's worth of audio (32 bytes a ms, plus the read under way).
		File first = new File(file.getParent(), "a.wav"), second = new File(file.getParent(), "b.wav");
		// The takes that follow are ended by the next start call and by stop.
		recorder.setMaxRecordDataSize(0);
		recorder.start(first);
		Steps.until(() -> first.length() > 44);
		long begin = System.nanoTime();
		// Starting again while the first take is still recording; both files' headers are checked
		// below.
		recorder.start(second);
		Thread.sleep(1000);
		recorder.stop();
		long ms = (System.nanoTime() - begin) / 1000000;

		// A shorter take to the same path replaces the longer one whole.
		recorder.setMaxRecordDataSize(4000);
		recorder.start(file);
		for (File take : new File[] { first, second }) {
			// Each header's data size must equal the bytes actually after the 44-byte header,
			// which requires a take ended by start or stop to rewrite its header.
			assertEquals(take.length() - 44, dataSize(take));
		}
		// The bound allows 32 bytes for each elapsed ms plus one 4800-byte read in progress; for
		// example, 1005 ms allows at most 32160 + 4800 = 36960 bytes.
		assertTrue(second.length() - 44 + " bytes in " + ms + " ms", second.length() - 44 <= 32 * ms + 4800);
		Steps.until(() -> !recorder.isRecording());
		recorder.destroy();
		// A single 4800-byte read already passes the 4000 limit, so the file is exactly 44 + 4800
		// bytes and nothing of the old 14400-byte take is left.
		assertEquals(44 + 4800, file.length());
		assertEquals(4800, dataSize(file));
	}

	private static int dataSize(File wav) throws Exception {
		// Reads the little-endian data-chunk size at offset 40 of the 44-byte header.
		return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
	}

	@Test
	public void playerPlaysWavWithPauseResumeAndStop() throws Exception {
		byte[] pcm = new byte[20000];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (i * 7);
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "play.wav");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header bytes are left as zeros, since AiPlayer only skips them.
		out.write(new byte[44]); // AiPlayer skips the 44-byte header
		out.write(pcm);
		Files.write(file.toPath(), out.toByteArray());

		final ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Collects every byte written to any AudioTrack, for comparison with the PCM after
		// playback.
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> track.write(data, 0, data.length));
		final AiPlayer player = new AiPlayer();
		final List<String> events = new ArrayList<>();
		// Holds the action onPlaying takes on the first chunk after another event: pause, stop or
		// nothing. It is a one-element array so the callback sees changes made later.
		final String[] onFirstChunk = { "pause" };
		player.start(file.getPath(), new PlayEventCallback() {
			public void onStart() {
				events.add("start");
			}

			public void onStopped(int stopType) {
				events.add("stopped " + stopType);
			}

			public void onResume() {
				events.add("resume");
			}

			public void onPaused() {
				events.add("paused");
			}

			public void onPlaying(byte[] data) {
				// A chunk is recorded only when the last event was not already "playing", so
				// consecutive chunks collapse into one entry.
				if (!events.get(events.size() - 1).equals("playing")) {
					events.add("playing");
					if (onFirstChunk[0].equals("pause")) {
						player.pause();
					} else if (onFirstChunk[0].equals("stop")) {
						player.stop();
					}
				}
			}
		});
		// start has already played the first chunk and applied the pause from the callback by the
		// time it returns, because the events are checked right away.
		assertEquals(Arrays.asList("start", "playing", "paused"), events);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, player.getState());

		onFirstChunk[0] = "";
		player.resume();
		// Resume plays the rest and ends with STOP_BY_END; the track must have received all 20000
		// bytes in order, with none lost or repeated across the pause.
		assertEquals(Arrays.asList("start", "playing", "paused", "resume", "playing", "stopped " + AiPlayer.STOP_BY_END), events);
		assertArrayEquals(pcm, track.toByteArray());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, player.getState());

		// Played again and stopped by the user on its first chunk.
		events.clear();
		onFirstChunk[0] = "stop";
		player.start(file.getPath());
		// The one-argument start still reports events to the callback given earlier.
		assertEquals(Arrays.asList("start", "playing", "stopped " + AiPlayer.STOP_BY_USER), events);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, player.getState());
	}
}

/*
 * Plays a wav file as 16 kHz mono 16-bit PCM through an AudioTrack in stream mode. It skips a
 * fixed 44-byte header and plays on the calling thread: start blocks until playback ends, pauses
 * or stops. pause and stop must therefore come from another thread or from a callback, and they
 * end the read loop by changing the track state. The file stays open across a pause, so resume
 * continues from the same file position. One callback is stored and shared by every path, and
 * start replaces it.
 */
package com.quavador.android.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.quavador.android.exception.AiException;
import com.quavador.android.util.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AiPlayer {
	
	// 播放结束，会返回此结果
	public final static int STOP_BY_END = -2;
	public final static int STOP_BY_USER = -1;
	private static final String TAG = "AiPalyer";
	private AudioTrack player;
	private RandomAccessFile audioFile;
	/**
	 * 16000 samples/s * 1 channel * 2 bytes * 100 ms / 1000 = 3200 bytes, which is 100 ms of audio
	 * per read.
	 */
	private int bufferSize = 16000 * 1 * 16 / 8 * 100 / 1000;
	private PlayEventCallback callback;

	/** 创建AiPlayer的引用  */
	public AiPlayer() {
        int minBufferSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // This only grows the buffer. If the platform minimum is 4096, for example, both the track
        // and the read buffer use 4096 bytes instead of 3200.
        if(minBufferSize > bufferSize) bufferSize = minBufferSize;

		this.player = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		// Fails at construction time, so every later method can assume an initialised track.
		if (player.getState() != AudioTrack.STATE_INITIALIZED) {
			throw new AiException("AiPlayer not initialized!");
		}
	}
	

	/** 配置播放引擎的事件回调 */
	public void setPlayEventCallback(PlayEventCallback callback) {
		this.callback = callback;
	}
	
	/** 返回配置的播放引擎事件回调实例 */
    public PlayEventCallback getPlayEventCallback() {
        return callback;
    }

	/** 返回播放引擎状态。 使用AudioTrack.getPlayState()获得 */
	public int getState() {
		return player.getPlayState();
	}

	/**
	 * 音频播放接口，未配置回调时使用AiPalyer自带PlayEventCallback（仅输出日志）。
	 * 
	 * @param audioPath
	 *            wav音频文件路径
	 */
	public void start(String audioPath) {
		// Falls back to a logging callback so that the playing loop and stop never run without a
		// callback after a start.
		if (null == callback) {
			start(audioPath, new DefaultPlayEventCallback());
		}else{
			start(audioPath, callback);
		}
	}

	/**
	 * 音频播放接口,该函数传递一个PlayEventCallback参数接收播放事件，
	 * 在调用线程中播放，直到播放结束、暂停或停止才返回。
	 * 
	 * @param audioPath 播放wav音频文件路径
	 * @param callback 播放事件回调
	 */
	public void start(String audioPath, PlayEventCallback callback) {
		if (null == audioPath) {
			throw new NullPointerException("File " + audioPath + "not found!");
		} else if (AudioTrack.PLAYSTATE_STOPPED != player.getPlayState()) {
			throw new AiException("AiPlayer not in 'STOPPED' state!");
		}
		try {
			// The file is kept in a field rather than a local, because resume and the read loop
			// continue from its position.
			this.audioFile = new RandomAccessFile(audioPath, "r");
			this.audioFile.seek(44); //Jump over wav header
		} catch (IOException ioe) {
			closeFile();
			throw new AiException("Read data from file " + audioPath
					+ " exception.", ioe);
		}

		// This becomes the stored callback, so later stop, pause and resume events also go to it.
		this.callback = callback;
		callback.onStart();
		this.playing(false);
	}

	public void resume() {
		this.playing(true);
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
		// Fires the user-stop event here. The read loop then sees STOPPED and only closes the
		// file, so no second stop event is sent.
		callback.onStopped(STOP_BY_USER);
	}

	public void destroy() {
		player.release();
		FileUtils.closeRandomAccessFileQuietly(audioFile);
	}

	/**
	 * Shared by start and resume. It plays, then writes chunks until the state leaves PLAYING or
	 * the file ends, then maps the final state to one event.
	 */
	private void playing(boolean resume) {
		if (resume)
			callback.onResume();
		player.play();
		try {
            byte buffer[] = new byte[bufferSize];
			// pause or stop, called from another thread or from onPlaying, ends the loop at the
			// next check.
			while (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				int size = audioFile.read(buffer, 0, buffer.length);
				if (size == -1) break;
				
                // Copy so the track and callback get exactly size bytes in an array of their own.
                byte[] data = new byte[size];
                System.arraycopy(buffer, 0, data, 0, size);
                // In stream mode this write blocks until the track has taken the data, which paces
                // the loop to real time.
                player.write(data, 0, size);
				callback.onPlaying(data);
			}

			int playerState = player.getPlayState();
        	// A state that is still PLAYING can only mean the loop left through end of file, so
        	// playback is stopped here and reported as STOP_BY_END.
        	if (playerState == AudioTrack.PLAYSTATE_PLAYING) { //Play end
            	player.stop();
				closeFile();
				callback.onStopped(STOP_BY_END);
        	} else if (playerState == AudioTrack.PLAYSTATE_PAUSED) { //Player pause
				// The file is left open and positioned, which is what resume relies on.
				callback.onPaused();
			} else if (playerState == AudioTrack.PLAYSTATE_STOPPED) { //Player stop
				// stop() has already sent onStopped(STOP_BY_USER), so this branch only releases
				// the file.
				closeFile();
        	}
		} catch (IOException ioe) {
			// Reports a user-type stop to the callback before the read failure is rethrown.
			this.stop();
			closeFile();
			throw new AiException("Read data from file exception.", ioe);
		}
	}

	private void closeFile() {
		FileUtils.closeRandomAccessFileQuietly(audioFile);
	}

	/**
	 * Used when no callback was set; it only logs each event.
	 */
	static class DefaultPlayEventCallback implements PlayEventCallback {
		@Override
		public void onStart() {
			Log.i(TAG, "onStart");
		}

		@Override
		public void onStopped(int stopType) {
			if (AiPlayer.STOP_BY_USER == stopType)
				Log.i(TAG, "Stop player by user");
			if (AiPlayer.STOP_BY_END == stopType) 
				Log.i(TAG, "Stop player because play end");
			Log.i(TAG, "onStopped");
		}

		@Override
		public void onResume() {
			Log.i(TAG, "onResume");
		}

		@Override
		public void onPaused() {
			Log.i(TAG, "onPaused");
		}

		@Override
		public void onPlaying(byte[] data) {
			Log.i(TAG, "onPlaying");
		}
	}
}

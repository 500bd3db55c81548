/*
 * Records 16 kHz 16-bit PCM from the default source into a wav file on a background thread. start
 * begins AudioRecord capture and then spawns a thread. That thread opens the file with a
 * placeholder 44-byte header and reads chunks while the recorder is recording, handing each chunk
 * to the callback before appending it. When the loop ends, fclose patches the two size fields.
 * stop only stops AudioRecord; the thread notices on its next check and closes the file itself.
 * The next start, or destroy, joins that thread before going on. lastError is shared between the
 * thread and callers.
 */
package com.quavador.android.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AiRecorder {
	private static final String TAG = AiRecorder.class.getName();

    public static final int AUDIO_SAMPLE_RATE = 16000;
    public static final int AUDIO_CHANNEL = 1;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int INTERVAL = 150;

    /**
     * These RECORD_ codes, together with RECORD_MAX_DATA, are the values getLastError returns.
     * They reuse the numbers -1 and -2 of the STOP_BY codes, so lastError should be compared only
     * with RECORD_ constants.
     */
    public static final int RECORD_SUCCESS = 0;
    public static final int RECORD_EXCEPTION = -2;
    public static final int RECORD_ERROR = -3;

    /*
	 * 录音机内部停止（读取录音数据出错或录音数据超过大小阈值） STOP_BY_INNER_LIMIT = -2;
	 */

	public static final int STOP_BY_USER = -1;
	public static final int STOP_BY_INNER_LIMIT = -2;

	// 录音数据超过大小阈值
	public static final int RECORD_MAX_DATA = -1;

	private AudioRecord recorder;
	private RandomAccessFile audioFile;
	/**
	 * Holds at most one live thread; start and destroy join it before reuse.
	 */
	private Thread recordThread;
	/**
	 * Bytes of PCM written in the current take. Each new take resets it to 0, and the header of 44
	 * bytes is not counted.
	 */
	private int payloadSize;
	/**
	 * Only values above 0 take effect, so 0 or any negative value means no limit.
	 */
	private int maxRecordDataSize = 0; // 0 is unlimit
	/**
	 * Written on the recording thread and reset by start, so read it after the take has ended.
	 */
	private int lastError = RECORD_SUCCESS;
	private RecordEventCallback callback;

	// Small value can lower the hearing latency,
    // but will increase the interrupt times of AudioRecord.
    // Initially one second of 16-bit mono audio.
    private int bufferSize = AUDIO_SAMPLE_RATE * AUDIO_CHANNEL * 16 / 8;
    // INTERVAL milliseconds of audio per read
    private int readBufferSize = bufferSize * INTERVAL / 1000;

	/**
	 * 创建录音机实例；
	 */
	public AiRecorder() {
        // AudioRecord won't reach STATE_INITIALIZED if "bufferSizeInBytes" is unsuitable.
        int minBufferSize = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT);
        // When the minimum exceeds one second (32000 bytes), the size becomes 128000, 256000 or
        // twice the minimum. For example, a minimum of 40000 gives 128000; 70000 gives 256000,
        // because 128000 < 140000; and 200000 gives 400000.
        if(minBufferSize > bufferSize) {
            if (bufferSize * 4 < minBufferSize) {
                bufferSize = minBufferSize * 2;
            } else if (bufferSize * 4 < minBufferSize * 2) {
                bufferSize = bufferSize * 4 * 2;
            } else {
                bufferSize = bufferSize * 4;
            }
        }

        this.recorder = new AudioRecord(android.media.MediaRecorder.AudioSource.DEFAULT,
                                         AUDIO_SAMPLE_RATE,
                                         AudioFormat.CHANNEL_IN_DEFAULT,
                                         AudioFormat.ENCODING_PCM_16BIT,
                                         bufferSize);
        // An unsuitable buffer size or source shows up here, so construction fails instead of a
        // later start.
        if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "AudioRecord not in STATE_INITIALIZED.");
			throw new RuntimeException("AudioRecord not in STATE_INITIALIZED.");
		}

	}

	/**
	 * 返回录音事件的回调实例
	 * @return 录事件回调实例
	 */
	public RecordEventCallback getRecordEventCallback() {
		return callback;
	}

	/**
	 * 设置录音事件的回调
	 * @param callback 录音事件回调
	 */
	public void setRecordEventCallback(RecordEventCallback callback) {
		this.callback = callback;
	}

	/**
	 * 返回用户配置的录音采集数据大小阈值
	 * @return 录音采集数据大小阈值
	 */
	public int getMaxRecordDataSize() {
		return maxRecordDataSize;
	}

	/**
	 * 设置录音采集数据大小阈值，当一次录音过程中的数据累积的大小超过该阈值时，录音机将主动停止录音
	 * @param maxRecordDataSize 采集数据大小阈值
	 */
	public void setMaxRecordDataSize(int maxRecordDataSize) {
		this.maxRecordDataSize = maxRecordDataSize;
	}

	/**
	 * 返回录音过程中发生的错误异常，当非正常停止录音时，可以获取详细的错误码
	 * @return 录音异常错误码
	 */
	public int getLastError() {
		return lastError;
	}

    /** 返回录音引擎状态。使用AudioRecord.getRecordingState()获得 */
	public int getState() {
		return recorder.getRecordingState();
	}

    /**
     * 返回录音机是否在录音状态
     * @return true or false
     */
	public boolean isRecording() {
		return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

    /**
     * The file is captured per take, so each thread writes only to the file it was started with.
     */
    private Runnable newProcessRunnable(final File recordAudioFile) {
        return (new Runnable() {
            @Override
            public void run() {
				int tid = android.os.Process.myTid();
				StringBuilder logInfo = new StringBuilder("Set record thread (tid= ").append(tid)
						.append(") priority ").append(android.os.Process.getThreadPriority(tid));

                // Raises the priority only for this take. It is set back to default after
                // processRecord, including when processRecord returns early on a read error.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				logInfo.append(" to ").append(android.os.Process.getThreadPriority(tid)).append(".");
				Log.d(TAG, logInfo.toString());

                processRecord(recordAudioFile);

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
        });
    }

    private void processRecord(File recordAudioFile) {
        // If opening the file fails, audioFile stays null and fwrite skips writing, but the
        // callbacks still receive the audio.
        fopen(recordAudioFile, "rw");
        payloadSize = 0;
        // readBufferSize was fixed at field initialisation from the one-second size: 32000 * 150 /
        // 1000 = 4800 bytes, or 150 ms. It does not grow with the constructor's bufferSize.
        byte readBuffer[] = new byte[readBufferSize];
        try {
            // startRecording ran before this thread started, so the first check passes. stop, the
            // size limit or release ends the loop.
            while (isRecording()) {

                int size = recorder.read(readBuffer, 0, readBuffer.length);
                // A negative value is an AudioRecord error code. The take ends with RECORD_ERROR
                // and an inner-limit stop event, and the return still runs the finally block that
                // closes the file.
                if (size < 0) {
                    switch (size) {
                        case AudioRecord.ERROR:
                            Log.e(TAG, "Read from AudioRecord occur ERROR");
                            break;
                        case AudioRecord.ERROR_BAD_VALUE:
                            Log.e(TAG, "Read from AudioRecord occur ERROR_BAD_VALUE");
                            break;
                        case AudioRecord.ERROR_INVALID_OPERATION:
                            Log.e(TAG, "Read from AudioRecord occur ERROR_INVALID_OPERATION");
                            break;
                        default:
                    }
                    lastError = RECORD_ERROR;
                    if (callback != null) {
                        callback.onRecordStopped(this, STOP_BY_INNER_LIMIT);
                    }
                    return;
                }
                // An empty read is retried, not treated as the end of the take.
                if (size == 0) continue;

                // Copies the bytes so that the callback gets exactly size bytes in an array it can
                // keep.
                byte[] data = new byte[size];
                System.arraycopy(readBuffer, 0, data, 0, size);

                if (callback != null) {
                    // Runs on the recording thread, before the chunk reaches the file.
                    callback.onRecording(this, data);
                }

                fwrite(data);
                payloadSize += size;
                // With a limit of 48000 and 4800-byte chunks, 10 chunks total exactly 48000, which
                // does not stop the take. The 11th chunk makes 52800, and that chunk is still
                // written before the stop.
                if (maxRecordDataSize > 0 && payloadSize > maxRecordDataSize) {
                    // After this stop, isRecording turns false, so the loop exits at its next
                    // check.
                    recorder.stop();
                    if (callback != null) {
                        callback.onRecordStopped(this, STOP_BY_INNER_LIMIT);
                    }
                    // This is set after the callback, so a callback that reads getLastError inside
                    // onRecordStopped still sees the earlier value.
                    lastError = RECORD_MAX_DATA;
                }
            }
        } catch (IOException ioe) {
            // Reached when fwrite fails; the file is still patched and closed in finally.
            Log.e(TAG, "Recording exception!", ioe);
            lastError = RECORD_ERROR;
        } finally {
            // Patches the header sizes whichever way the loop ended.
            fclose();
            readBuffer = null;
        }
    }

	/**
	 * 使用录音机录音，退出录音，请使用 stop()
	 * @param audioPath 录音文件保存路征
	 */
	public void start(String audioPath) {
		start(new File(audioPath));
	}

	/**
	 * If a take is running, it is stopped with a user stop event. start then waits for the old
	 * thread so that two threads never share audioFile, and resets lastError before the new take.
	 */
	public void start(File recordAudioFile) {
		if (isRecording()) {
			Log.w(TAG, "AiRecorder is in recording,  to stop it.");
			stop();
		}
		// The last recording's thread ends, closing its own file, before the next one opens.
		joinRecordThread();
		fclose();
		lastError = RECORD_SUCCESS;

        // Once this line runs, callback is never null for the rest of the take.
        if (null == callback)
            callback = new DefaultRecordEventCallback();

        if (callback != null)
            callback.onRecordStarted(this);

		// Must come before the thread starts, because the thread's loop exits at once unless the
		// recorder is already recording.
		recorder.startRecording();
        recordThread = new Thread(newProcessRunnable(recordAudioFile));
        recordThread.start();
	}

	/** Waits for the recording thread to end, unless called from it (a callback). */
	private void joinRecordThread() {
		// A callback running on the recording thread may call start or destroy. Joining its own
		// thread would block forever, so it is skipped.
		if (recordThread != null && recordThread != Thread.currentThread()) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * 录音接口，调用本函数开始录音，调用stop()停止录音
	 * @param audioPath 录音文件保存路征
	 * @param callback 录音事件回调
	 */
	public void start(String audioPath, RecordEventCallback callback) {
        // Replaces the stored callback, which then also receives the stop event if an earlier take
        // is cut short.
        this.callback = callback;
        start(audioPath);
	}

	/**
	 * 录音机停止录音
	 */
	public void stop() {
		// Does not wait for the thread. The file may still be open when this returns, until the
		// thread's next loop check.
		recorder.stop();
        if (callback != null) {
            callback.onRecordStopped(this, STOP_BY_USER);
        }
		Log.d(TAG, "Recorder stop called!");
	}

    /**
     * 释放录音机实例，之后不再使用
     */

	public void destroy() {
		// Releasing first ends the read loop; only then can the join return.
		recorder.release();
		// The thread stops reading and fixes and closes its file.
		joinRecordThread();
		audioFile = null;

	}

    /** 打开写入wav-format音频文件输出流，并写入标准wav文件头占位 */
    private void fopen(File recordAudioFile, String rafMode) {
        // A null file records to the callbacks only, with nothing written.
        if (recordAudioFile != null) {
            try {
                audioFile = new RandomAccessFile(recordAudioFile, rafMode);
                // A longer earlier take at this path must not stay behind the new one.
                audioFile.setLength(0);
                writeWavHeader(audioFile);
            } catch (IOException e) {
                Log.e(TAG, "Open file " + recordAudioFile.getPath() + " exception.", e);
                // A null audioFile makes fwrite and fclose skip, so a failed open does not end the
                // take.
                audioFile = null;
            }
        }
    }

    /** 写入标准wav文件头占位 */
    private void writeWavHeader(RandomAccessFile wavFile) throws IOException {
        // For mono, blockAlign = 1 * 2 = 2 and bytePerSec = 2 * 16000 = 32000.
        int channels = recorder.getChannelCount();
        int blockAlign = channels * 16 / 8;
        int bytePerSec = blockAlign * AUDIO_SAMPLE_RATE;

        //write wav file header
        wavFile.writeBytes("RIFF");
        wavFile.writeInt(0); // Final file size not known yet, write 0 
        wavFile.writeBytes("WAVE");
        wavFile.writeBytes("fmt ");
        // RandomAccessFile writes big-endian, while wav header fields are little-endian, so each
        // number is byte-reversed before writing.
        wavFile.writeInt(Integer.reverseBytes(16)); // Size of 'fmt ' header
        // 1 marks uncompressed PCM. The header totals 44 bytes, which is where fclose's offsets 4
        // and 40 come from.
        wavFile.writeShort(Short.reverseBytes((short) 1)); // Format
        wavFile.writeShort(Short.reverseBytes((short) channels));
        wavFile.writeInt(Integer.reverseBytes(AUDIO_SAMPLE_RATE));
        wavFile.writeInt(Integer.reverseBytes(bytePerSec));
        wavFile.writeShort(Short.reverseBytes((short) blockAlign));
        // Bits per sample: 2 * 8 = 16 for mono.
        wavFile.writeShort(Short.reverseBytes((short) (blockAlign * 8)));
        wavFile.writeBytes("data");
        wavFile.writeInt(0); // Data chunk size not known yet, write 0
    }

    /** 向wav-format文件输出流写入音频数据 */
    private void fwrite(byte[] data) throws IOException {
        if (audioFile != null) {
            audioFile.write(data, 0, data.length);
        }
    }

    /** 结束写入wav-format音频文件，同时修复wave文件头中的数据块大小字段
        写入wav-format音频文件时已经预留占位 */
    private void fclose() {
        if (audioFile != null) {
            try {
                // For 48000 bytes of audio, the length is 48044. Offset 4 then gets 48036 and
                // offset 40 gets 48000.
                int fileSize = (int) audioFile.length();

                // Update 'Final file size -8'
                audioFile.seek(4);
                audioFile.writeInt(Integer.reverseBytes(fileSize - 8));

                // Update 'Data chunk size'
                audioFile.seek(40);
                audioFile.writeInt(Integer.reverseBytes(fileSize - 44));
            } catch (Exception e) {
                // Any failure while patching the header is recorded as RECORD_EXCEPTION; the file
                // is still closed below.
                lastError = RECORD_EXCEPTION;
                Log.e(TAG, "Write file exception!", e);
            } finally {
                try {
                    audioFile.close();
                } catch (IOException ioe) {
                    lastError = RECORD_EXCEPTION;
                    Log.e(TAG, "Close file exception!", ioe);
                }
                // Clearing the field makes a second fclose, such as the one in start, a no-op.
                audioFile = null;
            }
        }
    }

    /**
     * Installed by start when no callback is set; it only logs.
     */
    static class DefaultRecordEventCallback implements RecordEventCallback {

        @Override
        public void onRecordStarted(AiRecorder recorder) {
            Log.i(TAG, "onRecordStart");
        }

        @Override
        public void onRecordStopped(AiRecorder recorder, int stopType) {
            if (AiRecorder.STOP_BY_USER == stopType) {
                Log.i(TAG, "User call stop");
            }
            if (AiRecorder.STOP_BY_INNER_LIMIT == stopType) {
                Log.i(TAG, "Inner System call stop");
            }
            Log.i(TAG, "onRecordStopped");
        }

        @Override
        public void onRecording(AiRecorder recorder, byte[] data) {
            Log.i(TAG, "onRecording");
        }

    }

}

/*
 * Receives AiRecorder events; onRecording runs on the recording thread with each chunk.
 */
package com.quavador.android.record;

public interface RecordEventCallback {
	 void onRecordStarted(AiRecorder recorder);
	 void onRecordStopped(AiRecorder recorder, int stopType);
	 void onRecording(AiRecorder recorder, byte[] data);
}

/*
 * Receives AiPlayer events; onPlaying gets each chunk written to the track.
 */
package com.quavador.android.play;

public interface PlayEventCallback {

	void onStart();

	void onStopped(int stopType);

	void onResume();

	void onPaused();

	void onPlaying(byte[] data);
	
}

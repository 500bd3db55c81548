/*
 * Deprecated constants: 16000 Hz, one channel, 16-bit samples and an interval of 100.
 */
package com.quavador.android.record;

@Deprecated
public class AiAudio {
	public static final int FREQUENCY = 16000;
	public static final int CHANNELS = 1;
	public static final int BITS = 16;
	public static final int INTERVAL = 100;

	private AiAudio() {
	}
}

/*
 * Declares the native calls behind Score: niu returns a long handle that start, feed, finish and
 * delete then take.
 */
package com.quavador.android;

public final class aiscore {
	private aiscore() {
	}
	public native static long niu(String cfg);
	public native static int delete(long eid);
	public native static int start(long eid, String ref, boolean isRef, int options);
	public native static int feed(long eid, byte[] buf, int len);
	public native static String finish(long eid);
}

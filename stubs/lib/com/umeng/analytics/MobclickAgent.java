// Stand-in for com.umeng.analytics.MobclickAgent (an analytics service, not rebuilt): it only logs the calls.
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String tag = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(tag, "onResume " + name(context));
	}

	public static void onPause(Context context) {
		Log.d(tag, "onPause " + name(context));
	}

	/**
	 * Nothing is recorded or sent here, unlike the Umeng SDK, which stores the event for upload.
	 */
	public static void onEvent(Context context, String eventId) {
		Log.d(tag, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.d(tag, "onEvent " + eventId + " " + map);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(tag, "updateOnlineConfig");
	}

	public static void setDebugMode(boolean debug) {
		Log.d(tag, "setDebugMode " + debug);
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getSimpleName();
	}
}

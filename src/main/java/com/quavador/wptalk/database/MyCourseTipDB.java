/*
 * Stores one flag in its own preferences file saying whether the my-courses hint was shown; it
 * reads false until set.
 */
package com.quavador.wptalk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 记录我的课程页面的说明是否已经显示过
 */
public class MyCourseTipDB {

	private static final String PREFS_NAME = "mycoursetip";
	private static final String KEY_SHOW_TIP = "showTip";

	private String tag = "MyCourseTipDB";
	private SharedPreferences preferences;

	public MyCourseTipDB(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean hasShowTip() {
		return preferences.getBoolean(KEY_SHOW_TIP, false);
	}

	public void setShowTip(boolean showTip) {
		Log.d(tag, "setShowTip=" + showTip);
		// Commits synchronously through a fresh editor on each call.
		preferences.edit().putBoolean(KEY_SHOW_TIP, showTip).commit();
	}
}

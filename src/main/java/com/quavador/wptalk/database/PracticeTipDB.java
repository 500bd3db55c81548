/*
 * Stores one flag in its own preferences file saying whether the practice hint was shown; it reads
 * false until set.
 */
package com.quavador.wptalk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 记录练习页面的说明是否已经显示过
 */
public class PracticeTipDB {

	private static final String PREFS_NAME = "practicetip";
	private static final String KEY_SHOW_TIP = "showTip";

	private String tag = "PracticeTipDB";
	private SharedPreferences preferences;

	public PracticeTipDB(Context context) {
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

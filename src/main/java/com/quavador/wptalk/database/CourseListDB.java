/*
 * Caches the home page course list JSON under one key in its own SharedPreferences file; a missing
 * entry reads as null.
 */
package com.quavador.wptalk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 首页课程列表（服务器返回的JSON）的本地缓存
 */
public class CourseListDB {

	private static final String PREFS_NAME = "courselist";
	private static final String KEY_COURSE_LIST = "courseList";

	private String tag = "CourseListDB";
	private SharedPreferences preferences;

	public CourseListDB(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 取缓存的课程列表JSON，无缓存时返回null
	 */
	public String getCourseList() {
		return preferences.getString(KEY_COURSE_LIST, null);
	}

	public void setCourseList(String courseList) {
		Log.d(tag, "setCourseList");
		// Each call replaces the previous cache and commits at once; storing null removes the key.
		preferences.edit().putString(KEY_COURSE_LIST, courseList).commit();
	}
}

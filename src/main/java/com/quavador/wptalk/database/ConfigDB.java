/*
 * Reads and writes app settings in the private "config" SharedPreferences. The constructor creates
 * one Editor that all setters share. Each setter puts its value and commits right away, so save()
 * only commits again. Getters supply defaults, so an absent key reads as its default.
 */
package com.quavador.wptalk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 应用设置的存储：引导标记、版本号、及格分、背景、记住我、登录状态、用户名及密码
 * 每项设置立即写入；save() 再提交一次并返回是否成功
 */
public class ConfigDB {

	private static final String PREFS_NAME = "config";

	private static final String KEY_UPDATED = "updated";
	private static final String KEY_VERSION_CODE = "versionCode";
	private static final String KEY_PASS_SCORE = "passScore";
	private static final String KEY_BACKGROUND_INDEX = "backgroundIndex";
	private static final String KEY_REMEMBER_ME = "rememberMe";
	private static final String KEY_LOGIN_OUT = "loginOut";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";

	// 默认及格分
	private static final int DEFAULT_PASS_SCORE = 60;

	private String tag = "ConfigDB";
	private SharedPreferences preferences;
	/**
	 * Kept for the object's lifetime; every setter writes through this one editor.
	 */
	private SharedPreferences.Editor editor;

	public ConfigDB(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	/**
	 * 是否需要显示引导（首次安装或更新后为true，引导结束后置为false）
	 */
	public boolean isUpdated() {
		// Defaults to true, so a fresh install with nothing stored reports true.
		return preferences.getBoolean(KEY_UPDATED, true);
	}

	public void setUpdated(boolean updated) {
		Log.d(tag, "setUpdated=" + updated);
		editor.putBoolean(KEY_UPDATED, updated);
		editor.commit();
	}

	/**
	 * 保存看过引导的版本号
	 */
	public void setVersionCode(int versionCode) {
		Log.d(tag, "setVersionCode=" + versionCode);
		// Only written here; this class never reads versionCode back.
		editor.putInt(KEY_VERSION_CODE, versionCode);
		editor.commit();
	}

	// 及格分
	public int getPassScore() {
		// A missing key reads as 60.
		return preferences.getInt(KEY_PASS_SCORE, DEFAULT_PASS_SCORE);
	}

	public void setPassScore(int passScore) {
		Log.d(tag, "setPassScore=" + passScore);
		editor.putInt(KEY_PASS_SCORE, passScore);
		editor.commit();
	}

	// 背景图片序号：0、1、2
	public int getBackgroundIndex() {
		// A missing key reads as 0.
		return preferences.getInt(KEY_BACKGROUND_INDEX, 0);
	}

	public void setBackgroundIndex(int backgroundIndex) {
		Log.d(tag, "setBackgroundIndex=" + backgroundIndex);
		editor.putInt(KEY_BACKGROUND_INDEX, backgroundIndex);
		editor.commit();
	}

	// 记住我
	public boolean isRememberMe() {
		// Defaults to false until set.
		return preferences.getBoolean(KEY_REMEMBER_ME, false);
	}

	public void setRememberMe(boolean rememberMe) {
		Log.d(tag, "setRememberMe=" + rememberMe);
		editor.putBoolean(KEY_REMEMBER_ME, rememberMe);
		editor.commit();
	}

	/**
	 * 是否处于登录状态：登录成功后为true，退出帐号后为false
	 */
	public boolean isLoginOut() {
		// Defaults to false, so the state before any login reads as false.
		return preferences.getBoolean(KEY_LOGIN_OUT, false);
	}

	public void setLoginOut(boolean loginOut) {
		Log.d(tag, "setLoginOut=" + loginOut);
		editor.putBoolean(KEY_LOGIN_OUT, loginOut);
		editor.commit();
	}

	// 用户名
	public String getUsername() {
		// A missing key reads as an empty string rather than null, as in getPassword.
		return preferences.getString(KEY_USERNAME, "");
	}

	public void setUsername(String username) {
		editor.putString(KEY_USERNAME, username);
		editor.commit();
	}

	/**
	 * 密码：调用方存入的是SecurityUtils.encodeBySelf编码后的值
	 */
	public String getPassword() {
		return preferences.getString(KEY_PASSWORD, "");
	}

	public void setPassword(String password) {
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}

	/**
	 * 提交保存，返回是否成功
	 */
	public boolean save() {
		// commit writes synchronously and returns false if the write failed; since every setter
		// has already committed, this usually has nothing pending and reports on an empty write.
		boolean result = editor.commit();
		Log.d(tag, "save=" + result);
		return result;
	}
}

/*
 * Fixed paths, file names and scoring-engine settings used across the app; APP_PATH is built once,
 * when the class loads, from the external storage directory.
 */
package com.quavador.wptalk.common;

import android.os.Environment;

/**
 * 常量
 */
public class Constants {

	/** 外部存储上本程序的目录 */
	private static final String APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/wptalk/";

	/** 本程序更新安装包的保存目录 */
	public static final String UPDATE_APK_PATH = APP_PATH + "update/";
	/** 本程序更新安装包的文件名 */
	public static final String WPENG_APK = "wptalk.apk";

	/** “更多应用”安装包的保存目录 */
	public static final String APK_NAME_PATH = APP_PATH + "apk/";
	/** 互动测评安装包的文件名 */
	public static final String HDCP_APK = "WPTestPhone.apk";
	/** 聊天应用安装包的文件名 */
	public static final String WPL_APK = "wpchat.apk";
	/** 教育应用安装包的文件名 */
	public static final String WPJY_APK = "wpjy.apk";

	/** 发音评测引擎的授权 */
	public static final String ENGINE_APP_KEY = "YOUR_ENGINE_APP_KEY";
	/**
	 * Both keys are passed to AiScore.auth by BaseActivity's engine load task.
	 */
	public static final String ENGINE_SECRET_KEY = "YOUR_ENGINE_SECRET_KEY";
	/** 发音评测引擎类型：句子评测 */
	public static final String ENGINE_CORE_TYPE = "eng.snt.splp";
}

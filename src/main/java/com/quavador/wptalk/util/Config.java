/*
 * Static helpers for app version, memory and storage figures, request signing keys and the
 * settings background. The version lookups query the PackageManager for this package. Both storage
 * getters go through getStorageSize, and setBackgroundImage indexes a fixed drawable array.
 */
package com.quavador.wptalk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;

import com.quavador.wptalk.R;

import java.io.File;
import java.util.Date;

/**
 * 应用配置及设备信息
 */
public class Config {

	private static String tag = "Config";

	// 设置页面可选的背景图片，按背景序号排列
	private static final int[] backgroundImages = new int[] { R.drawable.bg_1,
			R.drawable.bg_2, R.drawable.bg_3 };

	/**
	 * 当前版本名称（AndroidManifest中的versionName）
	 */
	public static String getAppVersion(Context context) {
		// Stays "" if the package lookup fails.
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(tag, "getAppVersion: " + e.getMessage());
		}
		return versionName;
	}

	/**
	 * 当前版本号（AndroidManifest中的versionCode）
	 */
	public static int getAppVersionCode(Context context) {
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(tag, "getAppVersionCode: " + e.getMessage());
		}
		return versionCode;
	}

	/**
	 * 可用内存（字节）
	 */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// This is the system's available RAM in bytes as ActivityManager reports it, not this
		// process's heap.
		return mi.availMem;
	}

	/**
	 * 手机内部存储（字节）：[0]总大小，[1]可用大小
	 */
	public static long[] getRomMemory() {
		return getStorageSize(Environment.getDataDirectory());
	}

	/**
	 * SD卡（字节）：[0]总大小，[1]可用大小；未挂载时都为0
	 */
	public static long[] getSDCardMemory() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return getStorageSize(Environment.getExternalStorageDirectory());
		}
		return new long[] { 0, 0 };
	}

	/**
	 * 手机内部存储总大小（字节）
	 */
	public static long getTotalInternalMemorySize() {
		return getStorageSize(Environment.getDataDirectory())[0];
	}

	private static long[] getStorageSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// The Long StatFs getters need API level 18 or later.
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		// Block count times block size, e.g. 1,000,000 blocks of 4096 bytes gives 4,096,000,000
		// bytes.
		return new long[] { totalBlocks * blockSize, availableBlocks * blockSize };
	}

	/**
	 * 接口校验key：当前时间加盐的MD5，后接"098"和该时间
	 */
	public static String getMd5Key() {
		long time = new Date().getTime();
		// The result is 32 hex digits, then "098", then the millisecond time, e.g. a 13-digit time
		// gives a 48-character key.
		return MD5.get("SIGN_SALT_PLACEHOLDER" + time) + "098" + time;
	}

	/**
	 * 按背景序号设置背景图片，序号不在0-2时用第一张
	 */
	public static void setBackgroundImage(View layout, int index) {
		// The bound comes from the array length, so e.g. index 3 or -1 falls back to 0.
		if (index < 0 || index >= backgroundImages.length) {
			index = 0;
		}
		layout.setBackgroundResource(backgroundImages[index]);
	}

}

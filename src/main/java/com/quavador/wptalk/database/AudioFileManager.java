/*
 * Maps a sentence audio path to a local file and opens such files for reading; getFile also
 * creates the storage directory so a later write has somewhere to go.
 */
package com.quavador.wptalk.database;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 练习页面句子音频的本地存储
 */
public class AudioFileManager {

	private static String tag = "AudioFileManager";

	/**
	 * 取音频在本地的文件（文件不一定存在）。
	 * 目录与录音相同：优先SD卡的 audio 目录，否则为应用的数据目录。
	 * 文件名由音频地址得出，非字母数字的字符换成"_"。
	 */
	public static File getFile(Context context, String audioPath) {
		File audioSavePath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// getExternalFilesDir can return null even when storage is mounted, and the next check
			// covers that.
			audioSavePath = context.getApplicationContext().getExternalFilesDir("audio");
		}
		if (audioSavePath == null) {
			audioSavePath = new File(context.getApplicationInfo().dataDir);
		}
		if (!audioSavePath.exists()) {
			audioSavePath.mkdirs();
		}

		String fileName = audioPath.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(audioSavePath, fileName);
	}

	/**
	 * 打开本地音频文件，文件不存在时返回null
	 */
	public static FileInputStream readFile(File file) {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.d(tag, "readFile, not found: " + file.getAbsolutePath());
			return null;
		}
	}

}

package com.quavador.wptalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.util.Config;
import com.quavador.wptalk.util.CpuManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * 硬件检测页面
 */

public class DetectActivity extends Activity implements
		DialogInterface.OnCancelListener {

	private String tag = "DetectActivity";
	/** The splash delay; onDestroy interrupts it, so a closed or rotated screen opens nothing. */
	private Thread delayThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate");

		setContentView(R.layout.activity_welcome);
		super.onCreate(savedInstanceState);

		// 友盟统计SDK
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);

		// Runs before the checks, so the cleanup happens even when a hardware error dialog
		// follows.
		removeAllWavFile();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (delayThread != null) {
			delayThread.interrupt();
		}
		super.onDestroy();
	}

	private void initView() {
		// 当前版本号
		TextView englishVersion = (TextView) findViewById(R.id.english_version);
		String versionStr = englishVersion.getText().toString();
		// Appends V and the version to whatever text the layout already holds.
		versionStr += "V" + Config.getAppVersion(this);
		englishVersion.setText(versionStr);

		// 当前日期
		int year = Calendar.getInstance().get(Calendar.YEAR);
		if (year != 2013) {
			TextView englishCopyright = (TextView) findViewById(R.id.english_copyright);
			String copyrightStr = englishCopyright.getText().toString();
			copyrightStr = copyrightStr.replace("2013", year + "");
			englishCopyright.setText(copyrightStr);
		}

		long availMemory = Config.getAvailMemory(this);
		Log.d(tag, "AvailMemory=" + availMemory / 1024 / 1024);

		long romMemory[] = Config.getRomMemory();
		Log.d(tag, "RomMemroy[0]=" + romMemory[0] / 1024 / 1024);
		Log.d(tag, "RomMemroy[1]=" + romMemory[1] / 1024 / 1024);

		long sdCardMemory[] = Config.getSDCardMemory();
		Log.d(tag, "SDCardMemory[0]=" + sdCardMemory[0] / 1024 / 1024);
		Log.d(tag, "SDCardMemory[1]=" + sdCardMemory[1] / 1024 / 1024);

		long totalInternalMemorySize = Config.getTotalInternalMemorySize();
		Log.d(tag,
				"TotalInternalMemorySize=" + totalInternalMemorySize / 1024
						/ 1024);

		String cpuName = CpuManager.getCpuName();
		String cpuMaxFreq = CpuManager.getMaxCpuFreq();
		Log.d(tag, "cpuName=" + cpuName);
		Log.d(tag, "cpuMaxFreq=" + cpuMaxFreq);

		// Locale.CHINA keeps the lowercase conversion independent of the device locale.
		if (cpuName.toLowerCase(Locale.CHINA).contains("armv7")) {
			boolean bRet = false;

			try {
				// cpuMaxFreq is compared as a whole number. Text that does not parse leaves bRet
				// false, so the CPU check passes. Example: 600 fails the check, 1000 passes it.
				if (Integer.valueOf(cpuMaxFreq) < 800) {
					bRet = true;
				} else {
					bRet = false;
				}

			} catch (NumberFormatException e) {
			}

			// The checks run in order and only the first failure is shown. Sizes are bytes divided
			// by 1024 twice, so 52428800 bytes of available memory is 50 MB, which passes.
			if (bRet) {
				showErrorDialog(R.string.error_cpu);
			} else if ((availMemory / 1024 / 1024) < 50) {
				showErrorDialog(R.string.error_memory);
			} else if ((sdCardMemory[1] / 1024 / 1024) < 200) {
				showErrorDialog(R.string.error_sdcard);
			} else
				(delayThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Waiting on the runnable's own monitor acts as an interruptible
						// three-second delay. An interrupt from onDestroy throws
						// InterruptedException, which skips gotoNextActivity.
						synchronized (this) {
							try {
								wait(3000);

								// Runs on the delay thread, not on the UI thread.
								gotoNextActivity();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				})).start();

		} else {
			showErrorDialog(R.string.error_hardware);
		}
	}

	private void gotoNextActivity() {
		// 首次则进入引导
		ConfigDB config = new ConfigDB(this);
		Intent intent = new Intent();
		// When isUpdated is true the user goes through GuideActivity, which writes the flag back
		// to false when it ends; otherwise the user goes straight to HomeActivity.
		if (config.isUpdated()) {
			intent.setClass(DetectActivity.this, GuideActivity.class);
		} else {
			intent.setClass(DetectActivity.this, HomeActivity.class);
		}

		startActivity(intent);
		// finish removes the splash, so pressing back on the next screen does not return here.
		finish();
	}

	private void showErrorDialog(int resourceId) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();

		dialog.setTitle(R.string.error_title);
		dialog.setMessage(getString(resourceId));
		// Cancelable so that back triggers onCancel, which finishes the activity; the dialog has
		// no buttons.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);

		dialog.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	/*
	 * 删除所有wav文件
	 */
	private void removeAllWavFile() {
		File audioSavePath = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 优先保存到SD卡中
			// getExternalFilesDir may return null, in which case the app's data directory is used
			// instead.
			audioSavePath = getApplication().getExternalFilesDir("audio");
		}

		if (audioSavePath == null) { // 如果SD卡不存在或无法使用，则保存到应用的内部地址
			audioSavePath = new File(getApplication().getApplicationInfo().dataDir);
		}

		if (!audioSavePath.exists()) {
			audioSavePath.mkdirs();
		}

		// Only files directly inside the folder are checked. The suffix test is case-insensitive,
		// so a.WAV is deleted too.
		File[] fl = audioSavePath.listFiles();
		for (int i = 0; i < fl.length; i++) {
			if (fl[i].toString().toLowerCase(Locale.CHINA).endsWith(".wav")) {
				String s = fl[i].getName();
				if (fl[i].delete()) {
					Log.d(tag, "delete wav file successful: " + s);
				} else {
					Log.d(tag, "delete wav file failed: " + s);
				}
			}
		}
	}
}

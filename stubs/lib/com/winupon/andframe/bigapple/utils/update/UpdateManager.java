// Stand-in for com.winupon.andframe.bigapple.utils.update.UpdateManager (bigapple library): asks, downloads the apk
// with a progress dialog, then starts the install.
package com.winupon.andframe.bigapple.utils.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.winupon.andframe.bigapple.utils.update.helper.UpdateConfig;

public class UpdateManager {

	private static final String tag = "UpdateManager";

	private final Context context;
	private final UpdateConfig config;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private UpdateSuccessListener updateSuccessListener;
	private ProgressDialog progressDialog;

	public UpdateManager(Context context, UpdateConfig config) {
		this.context = context;
		this.config = config;
	}

	public void setUpdateSuccessListener(UpdateSuccessListener updateSuccessListener) {
		this.updateSuccessListener = updateSuccessListener;
	}

	public void doUpdate() {
		new AlertDialog.Builder(context).setTitle(config.getUpdateTitle()).setMessage(config.getUpdateText())
				.setPositiveButton(config.getPositiveBtnText(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download();
					}
				}).setNegativeButton(config.getNegativeBtnText(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void download() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(config.getProgressText());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final File apkFile = fetch();
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							install(apkFile);
						}
					});
				} catch (Exception e) {
					Log.e(tag, "download failed: " + config.getApkUrl(), e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	// 在后台线程下载 apk 到 savePath/saveFileName
	private File fetch() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(config.getApkUrl()).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP status: " + conn.getResponseCode());
			}
			int length = conn.getContentLength();
			File dir = new File(config.getSavePath());
			dir.mkdirs();
			File apkFile = new File(dir, config.getSaveFileName());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apkFile);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (length > 0) {
						final int progress = (int) (done * 100 / length);
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.setProgress(progress);
							}
						});
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return apkFile;
		} finally {
			conn.disconnect();
		}
	}

	private void install(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (updateSuccessListener != null) {
			updateSuccessListener.successCallback();
		}
	}

	public interface UpdateSuccessListener {
		void successCallback();
	}
}

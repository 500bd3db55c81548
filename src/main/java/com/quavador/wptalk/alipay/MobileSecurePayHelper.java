/*
 * Checks whether the payment service package is installed and, if not, offers to install it from
 * an APK shipped in assets. detectMobile_sp asks PackageManager; on a miss it shows a confirm
 * dialog. The dialog's OK button copies the asset into the cache directory and hands it to the
 * system installer. The return value is the installed state at call time, so false does not wait
 * for any install.
 */
package com.quavador.wptalk.alipay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.quavador.wptalk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 检测安全支付服务是否已安装，没有则提示安装
 */
public class MobileSecurePayHelper {
	private static final String tag = "MobileSecurePayHelper";

	/* 安全支付服务的包名 */
	public static final String PAY_APP_PACKAGE = "com.alipay.android.app";

	/**
	 * Used for the package manager, dialogs, assets, cache directory and starting the installer;
	 * showing the AlertDialog needs a window-capable context such as an Activity.
	 */
	private Context mContext;

	public MobileSecurePayHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * 安全支付服务已安装返回true；否则弹出安装提示并返回false
	 */
	public boolean detectMobile_sp() {
		boolean isExist = isMobile_spExist();
		if (!isExist) {
			showInstallConfirmDialog();
		}
		return isExist;
	}

	private boolean isMobile_spExist() {
		try {
			// A normal return means installed; NameNotFoundException means the package is absent.
			mContext.getPackageManager().getPackageInfo(PAY_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	//提示安装
	private void showInstallConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.infoicon);
		builder.setTitle(R.string.alipay_confirm_install_hint);
		builder.setMessage(R.string.alipay_confirm_install);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				installMobile_sp();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	//把assets里的安装包拷到缓存目录，再交给系统安装
	private void installMobile_sp() {
		try {
			File file = new File(mContext.getCacheDir(), AplipayConfig.ALIPAY_PLUGIN_NAME);
			InputStream in = mContext.getAssets().open(AplipayConfig.ALIPAY_PLUGIN_NAME);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			// The file sits in the app's private cache, so it is made readable by all so the
			// installer, running in another process, can open it.
			file.setReadable(true, false);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK allows starting the installer from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} catch (Exception e) {
			// Any failure while copying or launching ends here with a short toast.
			Log.d(tag, "install failed: " + e.getMessage());
			Toast.makeText(mContext, "安全支付服务安装失败", Toast.LENGTH_SHORT).show();
		}
	}
}

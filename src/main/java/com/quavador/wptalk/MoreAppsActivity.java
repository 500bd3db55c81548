/*
 * Lists three related apps and, on a tap, either opens the chosen one or offers to download it.
 * Each click handler stores an UpdateConfig with that app's download address and save file name,
 * plus the target package name, in shared fields, then calls checkApps, which reads both; the
 * fields must be set before that call. startApp asks the package manager for a launch intent and
 * starts it, and any exception there hands the stored config to UpdateManager.doUpdate.
 */
package com.quavador.wptalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.quavador.wptalk.common.Constants;
import com.umeng.analytics.MobclickAgent;
import com.winupon.andframe.bigapple.utils.update.UpdateManager;
import com.winupon.andframe.bigapple.utils.update.helper.UpdateConfig;

public class MoreAppsActivity extends BaseActivity {
	
	private LinearLayout hudongceping;
	private LinearLayout wanpengliao;
	private LinearLayout wanpengjiaoyu;
	
	/**
	 * Set by the last click handler and read by startApp only when launching fails; it describes
	 * the download for the app just tapped.
	 */
	private UpdateConfig config;
	/**
	 * Package to launch, paired with config; both are overwritten on every click.
	 */
	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_more_apps);
		super.onCreate(savedInstanceState);
		this.initTop();
		this.bindEvent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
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
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initTop() {
		// The shared top bar is made to show a back button and the more-apps title.
		backTopButton.setVisibility(View.VISIBLE);
		titleTopTextView.setVisibility(View.VISIBLE);
		titleTopTextView.setText(R.string.more_apps);
		
		backTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MoreAppsActivity.this.onBackPressed();
			}
		});
	}

	private void bindEvent() {
		hudongceping = (LinearLayout) findViewById(R.id.more_apps_hudongceping);
		wanpengliao = (LinearLayout) findViewById(R.id.more_apps_wanpengliao);
		wanpengjiaoyu = (LinearLayout) findViewById(R.id.more_apps_wanpengjiaoyu);
		
		hudongceping.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// All three apps save into the same Constants.APK_NAME_PATH folder, each under its
				// own file name from Constants.
				config=getConfig("http://files.vendor.example/appstore/apk4ap/WPTestPhone.apk",
						Constants.APK_NAME_PATH, Constants.HDCP_APK);
				packageName = "com.linghong.activity";
				checkApps();
			}
		});
		
		wanpengliao.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				config=getConfig("http://res.static-cdn.example/m/wpchat.apk",
						Constants.APK_NAME_PATH, Constants.WPL_APK);
				packageName = "com.winupon.wpchat.android";
				checkApps();
			}
		});
		
		wanpengjiaoyu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				config=getConfig("http://res.static-cdn.example/m/wpjy.apk",
						Constants.APK_NAME_PATH, Constants.WPJY_APK);
				packageName = "com.winupon.wpedu.android";
				checkApps();
			}
		});		
	}
	
	private void checkApps() {
		startApp(this, packageName, null);
	}
	
	// Launches the installed app; if that fails, offers to download and install it.
	private void startApp(Context context, String packageName, Bundle bundle) {
		// For a package that is not installed this returns null, and starting a null intent fails,
		// which sends control to the download branch.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		try {
			// Extras are added only when a bundle is given; checkApps passes null, so none are
			// added from this screen.
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			// The config used here is whichever one the last click stored.
			UpdateManager updateManager = new UpdateManager(this, config);
			updateManager.doUpdate();// 检查更新
		}
	}
	
	private UpdateConfig getConfig(String apkUrl, String savePath,
			String saveFileName) {
		// Button, progress and title texts are the same for all three apps; only the URL and file
		// name differ.
		UpdateConfig uc = new UpdateConfig();
		uc.setApkUrl(apkUrl);
		uc.setSavePath(savePath);
		uc.setSaveFileName(saveFileName);
		uc.setNegativeBtnText("以后再说");
		uc.setPositiveBtnText("现在下载");
		uc.setProgressText("软件下载安装");
		uc.setUpdateTitle("软件安装");
		uc.setUpdateText("系统还没安装该软件，请安装！");
		return uc;
	}

}

/*
 * Base for pages with the top bar: onCreate adds the page to a static list and wires the back
 * button and bottom tool bar found in the layout. The scoring engine, recorder, engine status and
 * load listener are static, so every page shares one engine. initEngineIfNotExist starts a
 * background load whose result updates engineStatus on the UI thread before the current listener
 * is called. exitApp finishes every page still in the list.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavador.android.record.AiRecorder;
import com.quavador.android.score.AiScore;
import com.quavador.wptalk.common.Constants;
import com.quavador.wptalk.database.UserAccount;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 所有带顶部条的页面的基类：顶部条（标题、返回、帮助）、底部工具条、发音评测引擎和录音机、
 * 网络检查、等待对话框以及打开页面的列表（用于退出程序）。
 * 子类在调用 super.onCreate 之前 setContentView，所以这里的 onCreate 可以查找布局中的控件。
 */
public class BaseActivity extends Activity {

	private static final String tag = "BaseActivity";

	/** 引擎正在加载 */
	public static final int ENGINE_LOADING = 0;
	/** 引擎加载完成，可以使用 */
	public static final int ENGINE_READY = 1;
	/** 引擎加载失败（或尚未加载） */
	public static final int ENGINE_ERROR = -1;

	/** 发音评测引擎，加载失败时为 null */
	protected static AiScore engine = null;
	/** 录音机 */
	protected static AiRecorder recorder = null;
	/** 引擎状态，加载之前没有可用的引擎，所以是 ENGINE_ERROR */
	protected static int engineStatus = ENGINE_ERROR;

	/** 引擎加载完成的监听，整个程序只有一个（加载可能由另一个页面发起） */
	private static OnEngineLoad onEngineLoad = null;

	/** 已打开的页面 */
	private static List<Activity> activityList = new LinkedList<Activity>();

	// 顶部条
	protected TextView titleTopTextView;
	protected Button backTopButton;
	protected Button helpTopButton;

	/**
	 * 引擎加载完成的回调，在UI线程中调用
	 */
	public interface OnEngineLoad {
		public void onEngineLoadComplete();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static list holds each page from onCreate until onDestroy or popActivity, and
		// exitApp walks it.
		activityList.add(this);

		initTop();
		initTools();
	}

	@Override
	protected void onDestroy() {
		activityList.remove(this);
		super.onDestroy();
	}

	/**
	 * 顶部条：标题、返回按钮（默认关闭当前页面）、帮助按钮
	 */
	private void initTop() {
		titleTopTextView = (TextView) findViewById(R.id.titleTopTextView);
		backTopButton = (Button) findViewById(R.id.backTopButton);
		helpTopButton = (Button) findViewById(R.id.helpTopButton);

		// Layouts without a back button are left alone; with one, pressing it just finishes this
		// page.
		if (backTopButton != null) {
			backTopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * 底部工具条：首页、我的课程、设置。布局中没有的不处理。
	 */
	private void initTools() {
		View toolHomeLayout = findViewById(R.id.toolHomeLayout);
		View toolMineLayout = findViewById(R.id.toolMineLayout);
		View toolSettingLayout = findViewById(R.id.toolSettingLayout);

		if (toolHomeLayout != null) {
			toolHomeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoToolActivity(HomeActivity.class);
				}
			});
		}

		if (toolMineLayout != null) {
			toolMineLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 没有登录时先登录，登录成功后回到我的课程
					if (UserAccount.accountId == null) {
						Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
						// The target page's class name travels as the returnActivity extra for the
						// login page to read.
						intent.putExtra("returnActivity", MyCourseActivity.class.getName());
						startActivity(intent);
					} else {
						gotoToolActivity(MyCourseActivity.class);
					}
				}
			});
		}

		if (toolSettingLayout != null) {
			toolSettingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoToolActivity(SettingActivity.class);
				}
			});
		}
	}

	private void gotoToolActivity(Class<?> cls) {
		// 已经在该页面时不跳转
		if (getClass() == cls) {
			return;
		}
		Intent intent = new Intent(this, cls);
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a second copy;
		// the class check above makes tapping the current page's own tab do nothing.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * 设置引擎加载完成的监听，null 表示取消
	 */
	protected void setOnEngineLoadListener(OnEngineLoad listener) {
		// The slot is static and single, so setting a listener replaces whatever any other page
		// set before.
		onEngineLoad = listener;
	}

	/**
	 * 引擎不存在时在后台加载（授权后创建）。加载期间 engineStatus 为 ENGINE_LOADING，
	 * 结束后为 ENGINE_READY 或 ENGINE_ERROR，然后在UI线程中通知监听。
	 */
	protected void initEngineIfNotExist() {
		// Repeated calls from several pages start at most one load. After a failed load, engine is
		// null and the status is ENGINE_ERROR, so the next call tries again.
		if (engine != null || engineStatus == ENGINE_LOADING) {
			return;
		}
		// Set before execute, so a call arriving before the task finishes sees ENGINE_LOADING.
		engineStatus = ENGINE_LOADING;
		new EngineLoadTask().execute(getApplication());
	}

	/**
	 * Static, so the task keeps no reference to the page that started it; it receives only the
	 * Application.
	 */
	private static class EngineLoadTask extends AsyncTask<Application, Void, AiScore> {

		@Override
		protected AiScore doInBackground(Application... params) {
			Application application = params[0];
			AiScore aiScore = null;
			try {
				// Authorization comes first. The engine is then built from a JSON config holding
				// the core type from Constants and cacheEngine true. Any exception leaves aiScore
				// null.
				AiScore.auth(application, Constants.ENGINE_APP_KEY, Constants.ENGINE_SECRET_KEY);

				JSONObject cfg = new JSONObject();
				cfg.put("coreType", Constants.ENGINE_CORE_TYPE);
				cfg.put("cacheEngine", true);
				aiScore = new AiScore(application, cfg);
			} catch (Exception e) {
				Log.e(tag, "engine load error", e);
			}
			return aiScore;
		}

		@Override
		protected void onPostExecute(AiScore aiScore) {
			engine = aiScore;
			// Runs on the UI thread. For example, auth throwing yields engine null and
			// ENGINE_ERROR. The listener is called on success or failure.
			engineStatus = (aiScore != null) ? ENGINE_READY : ENGINE_ERROR;
			Log.d(tag, "engine load complete, engineStatus=" + engineStatus);

			if (onEngineLoad != null) {
				onEngineLoad.onEngineLoadComplete();
			}
		}
	}

	/**
	 * 录音机不存在时创建
	 */
	protected void initRecorderIfNotExist() {
		// Created lazily once, then shared by all pages.
		if (recorder == null) {
			recorder = new AiRecorder();
		}
	}

	/**
	 * 检查网络是否连接，没有连接时显示提示对话框
	 *
	 * @param context
	 * @return true 网络正常
	 */
	public boolean isNetworkStateNormal(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as disconnected.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		if (info != null && info.isConnected()) {
			return true;
		}

		Log.d(tag, "network is not connected");
		// OK only dismisses the dialog; the method returns false at once without waiting for it.
		new AlertDialog.Builder(context)
				.setTitle(R.string.error_network_title)
				.setMessage(R.string.error_network)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.show();
		return false;
	}

	/**
	 * 显示等待对话框
	 *
	 * @param messageId 提示文字
	 * @return 对话框，用于 hideWaitingDialog
	 */
	public ProgressDialog showWaitingDialog(int messageId) {
		ProgressDialog dialog = new ProgressDialog(this);
		// 返回键可以关闭（引擎错误的提示没有别的关闭方式）
		dialog.setCancelable(true);
		dialog.setMessage(getString(messageId));
		dialog.show();
		return dialog;
	}

	/**
	 * 隐藏等待对话框
	 */
	public void hideWaitingDialog(ProgressDialog dialog) {
		// A null or already dismissed dialog is ignored, so calling this twice does nothing the
		// second time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public int getDisplayWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 从打开页面的列表中移除
	 */
	public static void popActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 退出程序：关闭所有打开的页面
	 */
	public static void exitApp() {
		// The list is copied and cleared first, so pages removed later by onDestroy never change
		// the list being walked.
		List<Activity> list = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : list) {
			// Pages already finishing are skipped.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}

/*
 * Shows the user agreement: the shared top bar gets a title, a web view renders an HTML string
 * from resources, and analytics sessions are reported on resume and pause.
 */
package com.quavador.wptalk;

import android.os.Bundle;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {

	private WebView webViewContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: calling super.onCreate first would let BaseActivity find no title
		// view, leaving titleTopTextView null when initParams runs.
		setContentView(R.layout.activity_agreement);
		super.onCreate(savedInstanceState);
		initParams();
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

	private void initParams() {
		// 返回按钮由 BaseActivity 处理（关闭本页面）
		titleTopTextView.setText(R.string.agreement);

		webViewContent = (WebView) findViewById(R.id.webViewContent);
		// With a null base URL the resource string is rendered as UTF-8 HTML.
		webViewContent.loadDataWithBaseURL(null, getString(R.string.agreement_detail), "text/html", "utf-8", null);
	}
}

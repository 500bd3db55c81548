/*
 * Shows a book's detail page from the course server in a web view: the bookId extra is appended to
 * a fixed detail URL and loaded. The shared top bar is titled, and analytics sessions are reported
 * on resume and pause.
 */
package com.quavador.wptalk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

/**
 * 书籍详细介绍：显示教材服务器上的书籍详情页面
 */
public class BookDetailedActivity extends BaseActivity {

	private String tag = "BookDetailedActivity";
	private WebView webViewContent;
	private String bookId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_book_detailed);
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
		titleTopTextView.setText(R.string.book_detailed_title);

		Intent intent = getIntent();
		// With no bookId extra this is null, and the URL ends in bookId=null.
		bookId = intent.getStringExtra("bookId");

		webViewContent = (WebView) findViewById(R.id.webViewContent);
		// 页面内的链接在本页面中打开
		webViewContent.setWebViewClient(new WebViewClient());

		String url = "http://books.example/app/student/detail.htm?bookId=" + bookId;
		Log.d(tag, url);
		webViewContent.loadUrl(url);
	}
}

package com.quavador.wptalk;

import android.os.Bundle;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {

	/** 协议内容 */
	private static final String AGREEMENT_HTML = "<html><body>"
			+ "<h3>用户协议</h3>"
			+ "<p>一、用户注册时应提供真实的姓名和有效的电子邮箱，并妥善保管自己的用户名和密码。</p>"
			+ "<p>二、用户购买的课程仅供本人学习使用，不得转让、复制或用于商业用途。</p>"
			+ "<p>三、用户在使用本软件时应遵守国家法律法规，不得利用本软件从事违法活动。</p>"
			+ "<p>四、我们尊重用户的隐私，不会向第三方公开用户的注册信息，法律另有规定的除外。</p>"
			+ "<p>五、因网络故障等不可抗力造成服务中断的，我们不承担责任，但会尽力尽快恢复服务。</p>"
			+ "<p>六、注册即表示您已阅读并同意本协议的全部内容。</p>"
			+ "</body></html>";

	private WebView webViewContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		webViewContent.loadDataWithBaseURL(null, AGREEMENT_HTML, "text/html", "utf-8", null);
	}
}

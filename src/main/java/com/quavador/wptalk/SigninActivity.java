/*
 * Registration screen: the sign-up button checks the network, then validates the form, then
 * submits it asynchronously through SoapSignin. On success the server result is split into a
 * username and password. These are saved to ConfigDB with an encoded password and remember-me
 * turned on, and then passed straight to SoapLogin. A successful login copies the account, session
 * and ticket values into static UserAccount fields and opens HomeActivity. The passport field
 * links the two stages: gotoLoginActivity creates it and the login callback reads it, so it is
 * null until registration succeeds.
 */
package com.quavador.wptalk;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavador.wptalk.bean.LoginInfo;
import com.quavador.wptalk.common.AppException;
import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.soap.SoapLogin;
import com.quavador.wptalk.soap.SoapSignin;
import com.quavador.wptalk.util.SecurityUtils;
import com.umeng.analytics.MobclickAgent;
import com.winupon.andframe.bigapple.utils.Validators;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SigninActivity extends BaseActivity {
	private String tag = "SigninActivity";
	private EditText username;
	private EditText password;
	private EditText realname;
	private EditText email;
	private TextView agreement;
	private CheckBox agree;
	private Button signinButton;

	/**
	 * Assigned only in gotoLoginActivity, right before login_action starts, so the login success
	 * callback can rely on it being set.
	 */
	private ConfigDB passport;
	/**
	 * Shown when registration succeeds and hidden again at the start of gotoLoginActivity.
	 */
	private ProgressDialog waitingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initParams and initTop both look up views, so the layout is set before either of them
		// runs.
		setContentView(R.layout.activity_signin);
		super.onCreate(savedInstanceState);
		initParams();
		initTop();
		bindEvent();
	}

	private void initParams() {
		// 初始化界面元素
		username = (EditText) this.findViewById(R.id.username);
		password = (EditText) this.findViewById(R.id.password);
		realname = (EditText) this.findViewById(R.id.realname);
		email = (EditText) this.findViewById(R.id.email);
		agreement = (TextView) this.findViewById(R.id.agreementFile);
		agree = (CheckBox) this.findViewById(R.id.agree);
		signinButton = (Button) this.findViewById(R.id.signin);
		// 页面显示时，焦点在user输入框
		username.requestFocus();
		// 页面显示时软键盘为关闭状态
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The box starts ticked, so the final agreement check passes unless the user unticks it.
		agree.setChecked(true);
	}

	private void initTop() {
		titleTopTextView.setText(R.string.sign_in);
		backTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void bindEvent() {
		// 响应软键盘上的回车键
		email.setOnKeyListener(new View.OnKeyListener() {
			// Only the key-down event of Enter on the email field is consumed; it hides the
			// keyboard but does not submit the form. Other keys return false and reach the field
			// normally.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {// 是否是回车键
					Log.d(tag, "email KEYCODE_ENTER");
					// 关闭虚拟软键盘
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Service.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
					}
					return true;
				}
				return false;
			}
		});
		// 阅读协议
		agreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SigninActivity.this, "to_agreement");
				gotoAgreementActivity();
			}
		});

		// 注册账号信息表单的提交按钮
		signinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断是否有网络
				if (isNetworkStateNormal(SigninActivity.this)) {
					checkSigninForm(v);
				}
			}
		});

	}

	/**
	 * 注册账号信息表单检查
	 * 
	 * @param v
	 */
	private boolean checkSigninForm(View v) {
		// 关闭虚拟软键盘
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any validation, whether or not the form passes.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}

		// 获取用户输入的数据
		String usernamelocal = username.getText().toString().trim();
		String passwordlocal = password.getText().toString().trim();
		String realnamelocal = realname.getText().toString().trim();
		String emaillocal = email.getText().toString().trim();

		Animation shake;
		// 对用户的输入进行条件判定
		if (usernamelocal.equals("")) {
			username.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			username.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_username);
			signinButton.setEnabled(true);
		} else if (usernamelocal.length() < 6 || usernamelocal.length() > 16) {
			username.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			username.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_username_length);
			signinButton.setEnabled(true);
		} else if (Validators.isNumber(usernamelocal)) {
			username.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			username.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_username_number);
			signinButton.setEnabled(true);
		} else if (!Validators.isAlphanumeric(usernamelocal)) {
			username.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			username.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_username_rule);
			signinButton.setEnabled(true);
		} else if (passwordlocal.equals("")) {
			password.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			password.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_password);
			signinButton.setEnabled(true);
		} else if (passwordlocal.length() < 6 || passwordlocal.length() > 16) {
			password.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			password.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_password_length);
			signinButton.setEnabled(true);
		} else if (!Validators.isAlphanumeric(passwordlocal)) {
			password.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			password.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_password_rule);
			signinButton.setEnabled(true);
		} else if (realnamelocal.equals("")) {
			realname.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			realname.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_realname);
			signinButton.setEnabled(true);
		} else if (emaillocal.equals("")) {
			email.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			email.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_email_empty);
			signinButton.setEnabled(true);
		} else if (!checkEmail(emaillocal)) {
			email.requestFocus();
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			email.startAnimation(shake);
			showMessageAlert(R.string.sign_in_error_email);
			signinButton.setEnabled(true);
		} else if (!agree.isChecked()) {
			showMessageAlert(R.string.sign_in_error_agree_length);
			signinButton.setEnabled(true);
		} else {
			// Values go in the order username, password, real name, email, which signin_action
			// reads back by index.
			signin_action(usernamelocal, passwordlocal, realnamelocal,
					emaillocal);
		}
		// Always returns true; the outcome is shown only through the toasts or the registration
		// callbacks.
		return true;
	}

	/**
	 * Async提交注册账号信息表单
	 */
	private void signin_action(String... params) {
		// 判断是否有网络
		if (isNetworkStateNormal(this)) {
			// params must hold at least four entries in this order, or indexing throws
			// ArrayIndexOutOfBoundsException.
			String username1 = params[0];
			String password1 = params[1];
			String realname1 = params[2];
			String email1 = params[3];
			SoapSignin soapSignin = new SoapSignin(this);
			soapSignin.setOnSigninResult(new SoapSignin.OnSigninResult() {
				@Override
				public void onSigninResultSuccess(String result) {
					// 提示注册成功
					waitingDialog = showWaitingDialog(R.string.sign_ing);
					showMessageAlert(R.string.sign_in_success);
					// The result is split at its first comma into username and password:
					// "alice01,secret1" gives index 7, so "alice01" and "secret1". Any later
					// commas stay inside the password part.
					int index = result.indexOf(",");
					// Registration flows straight into login with the credentials returned by the
					// server, not the raw form values.
					gotoLoginActivity(result.substring(0, index),
							result.substring(index + 1));

					Log.d(tag, "onSigninResultSuccess");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("state", "true");
					MobclickAgent.onEvent(SigninActivity.this,
							"do_signin_success", map);
				}

				@Override
				public void onSigninResultError(String errorMsg) {
					Log.d(tag, "onSigninResultError");
					if (errorMsg != null) {
						// The server message is matched against a username keyword and an email
						// keyword to decide which field to focus and shake. The message itself is
						// always toasted, even when neither keyword matches.
						if (errorMsg.contains("用户名")) {
							username.requestFocus();
							Animation shake = AnimationUtils.loadAnimation(
									SigninActivity.this, R.anim.shake);
							username.startAnimation(shake);
						} else if (errorMsg.contains("邮箱")) {
							email.requestFocus();
							Animation shake = AnimationUtils.loadAnimation(
									SigninActivity.this, R.anim.shake);
							email.startAnimation(shake);
						}
						showErrorAlert(errorMsg);
					} else {
						// A null message falls back to the generic registration error string.
						showMessageAlert(R.string.sign_in_error);
					}
				}
			});
			// The argument order matches the form; results arrive through the listener set above.
			soapSignin.execute(username1, password1, realname1, email1);
		}
	}

	/**
	 * 检测邮箱格式是否正确
	 * 
	 * @param email
	 * @return
	 */
	public static boolean checkEmail(String email) {
		String check = "^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";
		return Pattern.matches(check, email);
	}

	/**
	 * 跳转到阅读协议页面
	 */
	private void gotoAgreementActivity() {
		Intent intent = new Intent();
		intent.setClass(this, AgreementActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到登录页面
	 */
	private void gotoLoginActivity(String username, String password) {
		// The dialog opened in the registration success callback is closed here, before saving and
		// logging in.
		hideWaitingDialog(waitingDialog);
		// 持久化存储用户名和密码
		passport = new ConfigDB(this);
		passport.setUsername(username);
		// Only the encoded form from SecurityUtils.encodeBySelf is stored; the plain password is
		// still what login_action sends below.
		passport.setPassword(SecurityUtils.encodeBySelf(password));
		// 将此用户记住，下次显示
		passport.setRememberMe(true);
		// Saving happens before login starts, so the credentials and remember-me flag persist even
		// if the login then fails.
		passport.save();
		login_action(username, password);
	}

	/**
	 * Async登录验证
	 */
	private void login_action(String username, String password) {
		// 判断是否有网络
		if (isNetworkStateNormal(this)) {
			SoapLogin soapLogin = new SoapLogin();
			soapLogin.setOnLoginResult(new SoapLogin.OnLoginResult() {
				@Override
				public void onLoginResultSuccess(LoginInfo loginInfo) {
					// These are static fields, so the values are held app-wide rather than by this
					// activity.
					UserAccount.accountId = loginInfo.account.id;
					UserAccount.sessionId = loginInfo.sessionId;
					UserAccount.ticketId = loginInfo.ticket;
					passport.setLoginOut(true);
					Intent intent = new Intent(SigninActivity.this,
							HomeActivity.class);
					startActivity(intent);
				}

				@Override
				public void onLoginResultError(Exception ex) {
					Log.d(tag, "onLoginResultError");

					// AppException.getExceptionInfo turns the exception into display text; a null
					// result falls back to the generic login error.
					String result = AppException.getExceptionInfo(ex,
							SigninActivity.this);
					if (result != null) {
						showErrorAlert(result);
					} else {
						showMessageAlert(R.string.error_login);
					}
				}
			});
			soapLogin.execute(username, password);
		}
	}

	/*
	 * 提示错误信息，文字提示
	 * 
	 * @param errorMsgId
	 */
	private void showMessageAlert(int errorMsgId) {
		Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT)
				.show();
	}

	/*
	 * 提示错误信息，文字提示
	 * 
	 * @param errorMsg
	 */
	private void showErrorAlert(String errorMsg) {
		Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false; // 不要菜单项
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking; this call is paired with onPause so each visible
		// period is counted.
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
}

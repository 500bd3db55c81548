/*
 * Logs a user in on a background thread. doInBackground takes the username and password, and login
 * calls the clientLogin SOAP method and wraps either the reply or the caught exception in a
 * LoginInfo. onPostExecute then routes that LoginInfo on the UI thread to the listener set with
 * setOnLoginResult. A LoginInfo whose errorMessage is null counts as success.
 */
package com.quavador.wptalk.soap;

import android.os.AsyncTask;
import android.util.Log;

import com.quavador.wptalk.bean.LoginInfo;
import com.quavador.wptalk.util.MD5;
import com.quavador.wptalk.util.SoapUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * @Package com.quavador.wptalk.soap
 * @Description 用户登陆
 */
public class SoapLogin extends AsyncTask<String, Void, LoginInfo> {

	private String tag = "SoapLogin";
	private OnLoginResult onLoginResult = null;

	private LoginInfo login(String username, String password) {
		// The password is never sent as is: the server gets the MD5 of a fixed prefix followed by
		// username and password, e.g. user "bob" with password "pw" hashes the prefix plus
		// "bobpw".
		String tempStr = "CLIENT_KEY_PLACEHOLDER" + username + password;
		String md5Value = MD5.get(tempStr);

		Object[] param = { 0, username, md5Value };
		LoginInfo loginInfo;

		try {
			Object response = SoapUtils.getEnglishSoapResult(tag, "clientLogin", param);
			Log.d(tag, "result返回结果" + response);
			loginInfo = new LoginInfo((SoapObject) response);
		} catch (Exception e) {
			e.printStackTrace();
			loginInfo = new LoginInfo(e);
		}

		return loginInfo;
	}

	@Override
	protected LoginInfo doInBackground(String... params) {
		// params must hold the username first and the password second.
		String username = params[0];
		String password = params[1];
		return login(username, password);
	}

	@Override
	protected void onPostExecute(LoginInfo loginInfo) {
		if (onLoginResult != null) {
			if (loginInfo != null) {
				if (loginInfo.errorMessage == null) {
					onLoginResult.onLoginResultSuccess(loginInfo);
				} else {
					onLoginResult.onLoginResultError(loginInfo.errorMessage);
				}
			} else {
				onLoginResult.onLoginResultError(null);
			}
		}
		super.onPostExecute(loginInfo);
	}

	public void setOnLoginResult(OnLoginResult onLoginResult) {
		this.onLoginResult = onLoginResult;
	}

	public interface OnLoginResult {
		public void onLoginResultSuccess(LoginInfo loginInfo);

		public void onLoginResultError(Exception exception);
	}

}

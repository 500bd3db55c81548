/*
 * Registers a user on a background thread. userRegister builds a user-info XML, signs the call
 * with a time-based key and calls the userRegister SOAP method. It flattens the code and message
 * nodes of the reply into one string and appends "$username,password". onPostExecute splits that
 * string on the UI thread: a leading "0" means success, and any other start goes to the error
 * callback.
 */
package com.quavador.wptalk.soap;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quavador.wptalk.common.AppException;
import com.quavador.wptalk.util.MD5;
import com.quavador.wptalk.util.SoapUtils;
import com.quavador.wptalk.util.XMLUtil;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @Package com.quavador.wptalk.soap
 * @Description 注册用户，结果以 "0" 开头表示注册成功
 */
public class SoapSignin extends AsyncTask<String, Void, String> {

	private String tag = "SoapSignin";
	private OnSigninResult onSigninResult = null;
	private Context context;

	public SoapSignin(Context context) {
		this.context = context;
	}

	/**
	 * 注册用户
	 * 
	 * @param username
	 * @param password
	 * @param realname
	 * @param email
	 * @return 服务端返回的代码和信息，后接 "$用户名,密码"
	 */
	private String userRegister(String username, String password,
			String realname, String email) {

		// 构造XML参数（属性值经过转义）
		String in0 = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><user-info username=\""
				+ TextUtils.htmlEncode(username)
				+ "\" password=\""
				+ TextUtils.htmlEncode(password)
				+ "\" realname=\""
				+ TextUtils.htmlEncode(realname)
				+ "\" email=\"" + TextUtils.htmlEncode(email) + "\" source=\"6\"></user-info>";

		// 构造当前时间
		long time = new Date().getTime();

		// The key is the MD5 of a fixed salt plus the current epoch milliseconds, followed by
		// "098" and the same milliseconds, so each call sends a different key carrying its own
		// time.
		String key = MD5.get("SIGN_SALT_PLACEHOLDER" + time) + "098" + time;
		Log.d(tag, "------key=" + key);
		// 需要调用的方法及参数
		Object[] paramsArr = new Object[] { in0, key };

		String data;
		// 解析结果
		try {
			Object response = SoapUtils.getAppstoreSoapResult(tag, "userRegister", paramsArr);
			Log.d(tag, "result返回结果" + response);
			// 解析XML
			Element item = XMLUtil.readXmlByXmlStr(response.toString(), "GBK");
			NodeList nodeCode = item.getElementsByTagName("code");
			Element elementCode = (Element) nodeCode.item(0);
			NodeList nodeMessage = item.getElementsByTagName("message");
			Element elementMessage = (Element) nodeMessage.item(0);

			if (elementMessage.getFirstChild() == null
					&& elementCode.getFirstChild() == null) {
				data = "$" + username + "," + password;
			} else if (elementMessage.getFirstChild() == null
					&& elementCode.getFirstChild() != null) {
				data = elementCode.getFirstChild().getNodeValue() + "$"
						+ username + "," + password;
			} else if (elementCode.getFirstChild() == null
					&& elementMessage.getFirstChild() != null) {
				data = elementMessage.getFirstChild().getNodeValue() + "$"
						+ username + "," + password;
			} else {
				data = elementCode.getFirstChild().getNodeValue()
						+ elementMessage.getFirstChild().getNodeValue() + "$"
						+ username + "," + password;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The exception text from AppException has no "$" part, so unless it starts with "0"
			// the error callback receives it whole.
			data = AppException.getExceptionInfo(e, context);
		}
		return data;
	}

	@Override
	protected String doInBackground(String... params) {
		String username = params[0];
		String password = params[1];
		String realname = params[2];
		String email = params[3];
		return userRegister(username, password, realname, email);
	}

	@Override
	protected void onPostExecute(String result) {
		if (onSigninResult != null) {
			if (result == null) {
				Log.d(tag, "user register error");
				onSigninResult.onSigninResultError(null);
				return;
			} else {
				int sol = result.indexOf("$");
				// E.g. code "0" and message "ok" give "0ok$bob,pw": sol is 3, so success receives
				// "bob,pw". Code "1" with message "taken" gives "1taken$bob,pw", and the error
				// callback gets "taken", without the first character or anything from "$" on.
				if (result.substring(0, 1).equals("0")) {
					onSigninResult.onSigninResultSuccess(result.substring(sol + 1));
				} else {
					onSigninResult.onSigninResultError(sol < 0 ? result : result.substring(1,sol));
				}
			}
		}
		super.onPostExecute(result);
	}

	public void setOnSigninResult(OnSigninResult onSigninResult) {
		this.onSigninResult = onSigninResult;
	}

	public interface OnSigninResult {
		public void onSigninResultSuccess(String result);
		public void onSigninResultError(String result);
	}
	
}

/*
 * Static helpers for the payment screens: debug logging, a one-button alert, a progress dialog
 * built from its parameters and shown at once, and a parser that turns a delimited key=value
 * result string into a JSONObject.
 */
package com.quavador.wptalk.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付用到的工具方法：日志、提示框、进度框、结果串解析
 */
public class BaseHelper {

	/**
	 * 打印日志
	 */
	public static void log(String tag, String info) {
		Log.d(tag, info);
	}

	/**
	 * 显示提示框（只有一个确定按钮）
	 */
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strText);
		builder.setPositiveButton("确定", null);
		builder.show();
	}

	/**
	 * 显示进度框
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * 把 key=value 串转成JSONObject，例如 "a={1};b={2}" 以 ";" 分隔得到 a:{1}, b:{2}。
	 * 值取第一个 "=" 之后的全部内容。
	 */
	public static JSONObject string2JSON(String str, String split) throws JSONException {
		JSONObject json = new JSONObject();
		// split treats the delimiter as a regular expression, so characters such as "|" need
		// escaping. An empty input gives one empty piece, which is skipped below, so the result is
		// an empty JSONObject.
		String[] arrStr = str.split(split);
		for (int i = 0; i < arrStr.length; i++) {
			int index = arrStr[i].indexOf("=");
			if (index < 0) {
				continue;
			}
			// Example with ";": "a=1;b=x=y" gives a:"1" and b:"x=y"; a key seen twice keeps its
			// last value.
			json.put(arrStr[i].substring(0, index), arrStr[i].substring(index + 1));
		}
		return json;
	}
}

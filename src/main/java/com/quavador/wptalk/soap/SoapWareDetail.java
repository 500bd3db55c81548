/*
 * Fetches the detail of one ware on a background thread. wareDetail wraps the id from execute in a
 * ware-info XML, signs it with a time-based key and calls the wareDetail SOAP method, returning
 * the reply as text. The failed field carries the outcome from doInBackground to onPostExecute,
 * which runs afterwards, so one string serves as either the reply or the error text.
 */
package com.quavador.wptalk.soap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quavador.wptalk.common.AppException;
import com.quavador.wptalk.util.MD5;
import com.quavador.wptalk.util.SoapUtils;

import java.util.Date;

/**
 * @Package com.quavador.wptalk.soap
 * @Description 获取物品详细资料
 */
public class SoapWareDetail extends AsyncTask<String, Void, String> {

	private String tag = "SoapWareDetail";
	private OnWareDetailResult onWareDetailResult = null;
	/** Set when the call fails; the error callback then gets the error text. */
	private boolean failed = false;
	private Context context;
	
	public SoapWareDetail(Context context) {
		this.context = context;
	}

	/**
	 * 获取物品详细资料
	 * @param wareId
	 * @return
	 */
	private String wareDetail(String wareId) {
		// 构造XML参数
		String in0 = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ware-info wareId=\""
				+ wareId + "\"></ware-info>";
		
		
		Log.d(tag, "------infoXml----"+in0);

		// 构造当前时间
		long time = new Date().getTime();

		// The key is the MD5 of a fixed salt plus the epoch milliseconds, followed by "098" and
		// those milliseconds, so it differs on each call.
		String key = MD5.get("SIGN_SALT_PLACEHOLDER" + time) + "098" + time;
		Log.d(tag, "------key=" + key);
		// 需要调用的方法及参数
		Object[] paramsArr = new Object[] { in0, key };

		String data;
		// 解析结果
		try {
			Object response = SoapUtils.getAppstoreSoapResult(tag, "wareDetail", paramsArr);
			Log.d(tag, "result返回结果" + response);
			data = response.toString();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			data = AppException.getExceptionInfo(e, context);
		}
		return data;
	}

	@Override
	protected String doInBackground(String... params) {
		String wareId = params[0];
		return wareDetail(wareId);
	}

	@Override
	protected void onPostExecute(String result) {
		if (onWareDetailResult != null) {
			// failed is never reset, and AsyncTask allows only one execute per instance, so each
			// lookup needs a new object.
			if (failed) {
				onWareDetailResult.onWareDetailResultError(result);
			} else {
				onWareDetailResult.onWareDetailResultSuccess(result);
			}
		}
		super.onPostExecute(result);
	}

	public void setOnWareDetailResult(OnWareDetailResult onWareDetailResult) {
		this.onWareDetailResult = onWareDetailResult;
	}

	public interface OnWareDetailResult {
		public void onWareDetailResultSuccess(String result);
		public void onWareDetailResultError(String result);
	}
	
}

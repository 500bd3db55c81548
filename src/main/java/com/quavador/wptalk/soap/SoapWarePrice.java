/*
 * Fetches the price list of one ware on a background thread. warePrice wraps the id from execute
 * in a ware-price-info XML, signs it with a time-based key and calls the warePriceList SOAP
 * method, returning the reply as text. The failed field tells onPostExecute whether that string is
 * the reply or the error text from AppException.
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
 * @Description 获取物品详细价格
 */
public class SoapWarePrice extends AsyncTask<String, Void, String> {

	private String tag = "SoapWarePrice";
	private OnWarePriceResult onWarePriceResult = null;
	/** Set when the call fails; the error callback then gets the error text. */
	private boolean failed = false;
	private Context context;
	
	public SoapWarePrice(Context context) {
		this.context = context;
	}

	/**
	 * 获取物品价格信息
	 * @param wareId
	 * @return
	 */
	private String warePrice(String wareId) {
		// 构造XML参数
		String in0 = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ware-price-info wareId=\""
				+ wareId + "\"></ware-price-info>";
		
		
		Log.d(tag, "------infoXml----"+in0);

		// 构造当前时间
		long time = new Date().getTime();

		// The key is the MD5 of a fixed salt plus the epoch milliseconds, followed by "098" and
		// the same milliseconds, so it changes with every call.
		String key = MD5.get("SIGN_SALT_PLACEHOLDER" + time) + "098" + time;
		Log.d(tag, "------key=" + key);
		// 需要调用的方法及参数
		Object[] paramsArr = new Object[] { in0, key };

		String data;
		// 解析结果
		try {
			Object response = SoapUtils.getAppstoreSoapResult(tag, "warePriceList", paramsArr);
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
		// The first execute argument is the ware id placed in the request.
		String bookId = params[0];
		return warePrice(bookId);
	}

	@Override
	protected void onPostExecute(String result) {
		if (onWarePriceResult != null) {
			if (failed) {
				onWarePriceResult.onWarePriceResultError(result);
			} else {
				onWarePriceResult.onWarePriceResultSuccess(result);
			}
		}
		super.onPostExecute(result);
	}

	public void setOnWarePriceResult(OnWarePriceResult onWarePriceResult) {
		this.onWarePriceResult = onWarePriceResult;
	}

	public interface OnWarePriceResult {
		public void onWarePriceResultSuccess(String result);
		public void onWarePriceResultError(String result);
	}
	
}

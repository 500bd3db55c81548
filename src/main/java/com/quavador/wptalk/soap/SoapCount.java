/*
 * Sends one usage-count record to a SOAP service on a background thread and hands the reply string
 * to an optional listener. doInBackground reads the ware ID as the first argument and the use type
 * as the second, then count builds a count-info XML payload with the current account ID and a
 * formatted timestamp. It signs the payload with a time-based MD5 key and calls the "expCount"
 * operation through SoapUtils. The reply text, or an exception description on failure, reaches
 * onPostExecute on the main thread, which passes it to the listener from setOnCountResult; set the
 * listener before execute so it is present when the result arrives.
 */
package com.quavador.wptalk.soap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quavador.wptalk.common.AppException;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.util.MD5;
import com.quavador.wptalk.util.SoapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 发送count请求
 *
 */
public class SoapCount extends AsyncTask<String, Void, String> {
	
	private Context context;

	private String tag = "SoapCount";

	private OnCountResult onCountResult = null;

	public SoapCount(Context context) {
		this.context = context;
	}

	/**
	 * 发送count统计信息
	 * 
	 * @param wareId
	 *            商品ID
	 * @param useType
	 *            统计类型
	 * @return String 返回count接口的结果
	 */
	@SuppressLint("SimpleDateFormat")
	private String count(String wareId, String useType) {
		String accountId = UserAccount.accountId;// 账户ID

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createTime = sdf.format(new Date());// 当前时间
		Log.d(tag, createTime);
		// Attribute order is accountId, useType, wareId, createTime, and createTime uses the
		// yyyy-MM-dd HH:mm:ss pattern from the formatter above.
		String infoXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><count-info accountId=\"" + accountId + "\" useType=\"" + useType + "\" wareId=\"" + wareId + "\" createTime=\"" + createTime + "\"></count-info>";
		Log.d(tag, "------infoXml----" + infoXml);
		// The millisecond time for the key is read separately from createTime, so the two can
		// differ slightly.
		Date date = new Date();
		long time = date.getTime();
		String key = "YOUR_COUNT_KEY_SALT" + time;

		String md5Key = MD5.get(key);
		// The key is the MD5 of the prefix plus the millis, followed by "098" and the same millis;
		// for time 12345 it ends in "09812345".
		md5Key = md5Key + "098" + time;
		Log.d(tag, "------key generated");

		Object[] params = { infoXml, md5Key };

		String result = "";
		try {
			Object obj = SoapUtils.getAppstoreSoapResult(tag, "expCount", params);
			Log.d(tag, "result返回结果" + obj);

			// A null reply makes toString throw, and the catch below turns that into an error
			// description instead of a result.
			result = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
			result = AppException.getExceptionInfo(e, context);
		}
		return result;
	}

	@Override
	protected String doInBackground(String... params) {
		// Argument order is fixed: index 0 is the ware ID and index 1 is the use type, matching
		// execute(bookId, useType) in callers.
		String useType = params[1];// 使用类型
		String wareId = params[0];// 数据源ID
		return count(wareId, useType);
	}

	@Override
	protected void onPostExecute(String result) {

		// Without a listener the result is dropped; success and failure both arrive through
		// onCountResultSuccess here.
		if (onCountResult != null) {
			onCountResult.onCountResultSuccess(result);
		}

		super.onPostExecute(result);
	}

	public void setOnCountResult(OnCountResult onCountResult) {
		this.onCountResult = onCountResult;
	}

	/**
	 * 对外接口
	 */
	public interface OnCountResult {
		public void onCountResultSuccess(String info);

		public void onCountResultError(String error);
	}

}

/*
 * Sends form POST requests to a fixed service host. post builds a fresh client with timeouts and
 * browser-style cookies, turns the parameter map plus a verifyKey entry into a UTF-8 form body,
 * and returns the response body as a string. getURL completes relative paths with the host. Any
 * failure, including a non-200 status, is retried once before it is wrapped by AppException.all
 * and thrown.
 */
package com.quavador.wptalk.util;

import android.util.Log;

import com.quavador.wptalk.common.AppException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * @Package com.quavador.wptalk.util
 * @Description post调用
 */
public class HttpUtil {

	private static final String CHARSET = "utf-8";
	/**
	 * This is the number of retries after the first try, so 1 means at most two attempts.
	 */
	private static final int RETRY_COUNT = 1;
	private static final String TAG = "HttpUtil";
	/** 连接超时 */
	private static final int CONNECTION_TIMEOUT = 1000 * 20;
	/** 读取数据超时 */
	private static final int SO_TIMEOUT = 1000 * 30;

	/**
	 * 获取最终的URL地址
	 * 
	 * @param url
	 *            原始地址
	 * @return 最终的URL地址
	 */
	private static String getURL(String url) {
		if (!url.startsWith("http://")) {
			if (url.startsWith("/")) {
				url = "http://www.service.example" + url;
			} else {
				url = "http://www.service.example" + "/" + url;
			}
		}
		return url;
	}

	/**
	 * 获取HttpClient对象
	 * 
	 * @return HttpClient对象
	 */
	private static HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParameters, CHARSET); // 编码
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		HttpClientParams.setCookiePolicy(httpParameters,CookiePolicy.BROWSER_COMPATIBILITY);

		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * 获取HttpPost对象
	 * 
	 * @param url
	 *            地址
	 * @param params
	 *            参数Map对象
	 * @return HttpPost对象
	 */
	private static HttpPost getHttpPost(String url, Map<String, Object> params) throws UnsupportedEncodingException {
		// This writes into the caller's map and replaces any verifyKey it already holds, so the
		// map must be mutable and keeps the entry after the call.
		params.put("verifyKey",Config.getMd5Key());

		HttpPost httpPost = new HttpPost(getURL(url));
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			nvps.add(new BasicNameValuePair(key, toStr(params.get(key))));
		}

		httpPost.setEntity(new UrlEncodedFormEntity(nvps, CHARSET));
		return httpPost;
	}
	
	private static String toStr(Object obj){
		// Null values are sent as empty strings, and every other value is trimmed.
		return obj == null ? "" : obj.toString().trim();
	}

	/**
	 * Post调用
	 * 
	 * @param url
	 *            地址
	 * @param params
	 *            参数Map对象
	 * @return 响应内容
	 * @throws AppException
	 *             应用异常
	 */
	public static String post(String url, Map<String, Object> params) throws AppException {

		String data = null;

		// 尝试次数
		int retryIndex = 0;

		while (true) {

			try {
				HttpClient httpClient = getHttpClient();
				HttpPost method = getHttpPost(url, params);
				HttpResponse httpResponse = httpClient.execute(method);
				// The status check below throws inside the try, so a non-200 reply is retried just
				// like a network error.
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// 判断是否成功
				if (HttpStatus.SC_OK != statusCode) {
					// 抛出异常
					throw AppException.http(statusCode);
				}

				HttpEntity httpEntity = httpResponse.getEntity();

				// 对结果进行处理
				if (httpEntity != null) {
					// A response with no entity leaves data null rather than an empty string.
					data = EntityUtils.toString(httpEntity);
				}

				break;
			} catch (Exception e) {

				// On the first failure retryIndex is 0, which is below 1, so it becomes 1 and the
				// loop tries again; on the second failure 1 >= 1, so the exception is wrapped and
				// thrown.
				if (retryIndex >= RETRY_COUNT) {
					throw AppException.all(e);
				}

				// 打印日志
				retryIndex++;
				Log.v(TAG, "retry: " + retryIndex);
			}
		}

		return data;
	}
}

/*
 * Wraps failures from networking, SOAP, XML parsing and IO into one exception that carries a type
 * and an HTTP status code, and maps that type to a user-facing string resource. all() classifies
 * any exception by its class, and http() builds one from a status code. getInfo picks the message
 * that makeToast shows or getExceptionInfo returns.
 */
package com.quavador.wptalk.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quavador.wptalk.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.SoapFault;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 应用异常：按异常的类型给出提示信息
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String tag = "AppException";

	/** 网络没有连接 */
	private static final int TYPE_NETWORK = 1;
	/** 连接超时或Socket异常 */
	private static final int TYPE_SOCKET = 2;
	/** Http状态码不是200 */
	private static final int TYPE_HTTP_CODE = 3;
	/** Http协议错误 */
	private static final int TYPE_HTTP_ERROR = 4;
	/** 服务器返回的错误（SOAP Fault） */
	private static final int TYPE_REMOTE = 5;
	/** XML解析错误 */
	private static final int TYPE_XML = 6;
	/** 读写错误 */
	private static final int TYPE_IO = 7;
	/** 程序运行错误 */
	private static final int TYPE_RUN = 8;

	private int type;
	private int code;

	/**
	 * Private, so instances come only from http() and all(); code is set by http() and is 0 for
	 * everything all() wraps.
	 */
	private AppException(int type, int code, Exception e) {
		super(e);
		this.type = type;
		this.code = code;
	}

	/**
	 * Http状态码错误
	 *
	 * @param code 状态码
	 */
	public static AppException http(int code) {
		// No cause: for example, http(404) carries TYPE_HTTP_CODE and code 404, which getInfo
		// formats into the message.
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	/**
	 * 把任意异常包装为 AppException，已经是 AppException 的原样返回
	 */
	public static AppException all(Exception e) {
		if (e instanceof AppException) {
			return (AppException) e;
		}

		int type;
		// Order matters. ConnectException is a SocketException, so it is tested before the socket
		// group. SocketTimeoutException, ConnectTimeoutException and ClientProtocolException are
		// IOExceptions, so they are tested before the plain IO case.
		if (e instanceof SoapFault) {
			type = TYPE_REMOTE;
		} else if (e instanceof UnknownHostException || e instanceof ConnectException) {
			type = TYPE_NETWORK;
		} else if (e instanceof SocketException || e instanceof SocketTimeoutException
				|| e instanceof ConnectTimeoutException) {
			type = TYPE_SOCKET;
		} else if (e instanceof HttpException || e instanceof ClientProtocolException) {
			type = TYPE_HTTP_ERROR;
		} else if (e instanceof XmlPullParserException || e instanceof SAXException
				|| e instanceof ParserConfigurationException) {
			type = TYPE_XML;
		} else if (e instanceof IOException) {
			type = TYPE_IO;
		} else {
			type = TYPE_RUN;
		}
		return new AppException(type, 0, e);
	}

	/**
	 * 异常的提示信息；程序运行错误没有具体的提示，返回 null，由调用者显示自己的提示
	 *
	 * @param e 异常
	 * @param context
	 * @return 提示信息或 null
	 */
	public static String getExceptionInfo(Exception e, Context context) {
		AppException appException = all(e);
		// Only TYPE_RUN yields null here; makeToast on the same exception shows the generic
		// app_run_code_error text instead.
		if (appException.type == TYPE_RUN) {
			return null;
		}
		return appException.getInfo(context);
	}

	/**
	 * 以Toast显示提示信息
	 */
	public void makeToast(Context context) {
		Toast.makeText(context, getInfo(context), Toast.LENGTH_SHORT).show();
	}

	private String getInfo(Context context) {
		Log.d(tag, "type=" + type + ", code=" + code + ", cause=" + getCause());

		switch (type) {
		case TYPE_NETWORK:
			return context.getString(R.string.network_not_connected);
		case TYPE_SOCKET:
			return context.getString(R.string.socket_exception_error);
		case TYPE_HTTP_CODE:
			// The status code fills the format placeholder of the string resource.
			return context.getString(R.string.http_status_code_error, code);
		case TYPE_HTTP_ERROR:
			return context.getString(R.string.http_exception_error);
		case TYPE_REMOTE:
			// 服务器给出的错误信息
			String faultstring = ((SoapFault) getCause()).faultstring;
			// The cast above holds because all() assigns TYPE_REMOTE only when the cause is a
			// SoapFault; a null or empty faultstring falls back to the generic HTTP error text.
			if (faultstring != null && faultstring.length() > 0) {
				return faultstring;
			}
			return context.getString(R.string.http_exception_error);
		case TYPE_XML:
			return context.getString(R.string.xml_parser_failed);
		case TYPE_IO:
			return context.getString(R.string.io_exception_error);
		default:
			return context.getString(R.string.app_run_code_error);
		}
	}
}

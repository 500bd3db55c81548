/*
 * Calls a SOAP 1.1 web service through ksoap2 and returns whatever the envelope reports as the
 * response. The two public methods fix the service URL and namespace for the accountV1 and
 * AppstoreService endpoints, and getSoapResult does the work for both.
 */
package com.quavador.wptalk.util;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapUtils {

	public static Object getEnglishSoapResult(String tag, String methodName, Object... params) throws Exception {
		return getSoapResult(tag, "http://passport.service.example/service/accountV1", "accountV1", methodName, params);
	}

	public static Object getAppstoreSoapResult(String tag, String methodName, Object... params) throws Exception {
		return getSoapResult(tag, "http://www.service.example/services/AppstoreService", "WinuponService", methodName, params);
	}

	private static Object getSoapResult(String tag, String webServiceUrl,
			String namespace, String methodName, Object... params)
			throws Exception {
		SoapObject soapObject = new SoapObject(namespace, methodName);
		//赋值
		for (int i = 0; i < params.length; i++) {
			 soapObject.addProperty("in" + i, params[i]);
		}
		SoapSerializationEnvelope soapListenEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapListenEnvelope.setOutputSoapObject(soapObject);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(webServiceUrl);
		// The method name doubles as the SOAPAction, and nothing here catches exceptions, so they
		// reach the caller.
		androidHttpTransport.call(methodName, soapListenEnvelope);
		// 获取返回的数据
		return soapListenEnvelope.getResponse();
	}
}

// Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android: POSTs the SOAP 1.1 request and reads the answer.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.writeRequest().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				try {
					envelope.parseResponse(in);
				} finally {
					in.close();
				}
				return;
			}
			// 非 200：有 Fault 时抛出 SoapFault，否则抛出 IOException
			InputStream err = conn.getErrorStream();
			if (err != null) {
				try {
					envelope.parseResponse(err);
				} catch (SoapFault f) {
					throw f;
				} catch (IOException e) {
				} finally {
					err.close();
				}
			}
			throw new IOException("HTTP request failed, HTTP status: " + code);
		} finally {
			conn.disconnect();
		}
	}
}

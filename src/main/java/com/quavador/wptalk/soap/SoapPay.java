/*
 * Places an order on a background thread. The four arguments given to execute are formatted into
 * an order XML and sent with the configured key to the orderWare SOAP method. The named nodes of
 * the reply become the map inside an AsyncResult, and a failure of the call or the parsing becomes
 * an AsyncResult holding the exception. onPostExecute hands the result to the AsyncTaskExecute
 * listener if one is set.
 */
package com.quavador.wptalk.soap;

import android.os.AsyncTask;

import com.quavador.wptalk.common.AsyncResult;
import com.quavador.wptalk.common.AsyncTaskExecute;
import com.quavador.wptalk.util.Config;
import com.quavador.wptalk.util.SoapUtils;
import com.quavador.wptalk.util.XMLUtil;

import java.util.Map;

public class SoapPay extends AsyncTask<Object, Void, AsyncResult> {

	private String tag = "SoapPay";
	private AsyncTaskExecute asyncTaskExecute;

	@Override
	protected AsyncResult doInBackground(Object... params) {
		String xmlInfo = getXmlInfo(params);
		Object[] paramsArr = new Object[] { xmlInfo, Config.getMd5Key() };
		String[] nodeNames = { "code", "message", "orderinfo", "signinfo",
				"signtype" };
		AsyncResult asyncResult;
		try {
			Object response = SoapUtils.getAppstoreSoapResult(tag, "orderWare", paramsArr);
			Map<String, String> resultMap = XMLUtil.readXML(response, nodeNames);
			asyncResult = new AsyncResult(resultMap);
		} catch (Exception e) {
			asyncResult = new AsyncResult(e);
		}
		return asyncResult;
	}

	private String getXmlInfo(Object... params) {
		StringBuffer xmlFormat = new StringBuffer();
		xmlFormat.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlFormat
				.append("<order-ware-info accountId=\"%s\" wareId=\"%s\" warePriceID=\"%s\" number=\"%s\"></order-ware-info>");
		// The params array is spread as format arguments in the order accountId, wareId,
		// warePriceID, number; fewer than four throw here, before the try in doInBackground is
		// reached.
		String xmlResult = String.format(xmlFormat.toString(), params);
		return xmlResult;
	}

	@Override
	protected void onPostExecute(AsyncResult result) {
		if (asyncTaskExecute != null) {
			asyncTaskExecute.onPostExecute(result);
		}
		super.onPostExecute(result);
	}

	public void setAsyncTaskExecute(AsyncTaskExecute asyncTaskExecute) {
		this.asyncTaskExecute = asyncTaskExecute;
	}

}

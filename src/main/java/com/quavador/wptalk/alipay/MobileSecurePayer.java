/*
 * Hands an order string to PaymentApp.pay on a new thread and delivers the returned string to the
 * caller's Handler.
 */
package com.quavador.wptalk.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quavador.stub.pay.PaymentApp;

/**
 * 把订单交给安全支付服务，结果串通过handler返回（msg.what = what，msg.obj = 结果串）
 */
public class MobileSecurePayer {
	private static final String tag = "MobileSecurePayer";

	/**
	 * 发起支付；请求已交出返回true。支付服务的回答在后台线程里取得，再发给handler。
	 */
	public boolean pay(final String strOrderInfo, final Handler callback, final int what,
			final Activity activity) {
		Log.d(tag, "pay: " + strOrderInfo);

		new Thread(new Runnable() {

			@Override
			public void run() {
				String strRet = PaymentApp.pay(strOrderInfo);
				Log.d(tag, "pay result: " + strRet);

				// The result arrives as msg.obj, with what as msg.what, on the thread that owns
				// callback; pay itself has already returned true by then.
				Message msg = callback.obtainMessage(what, strRet);
				callback.sendMessage(msg);
			}
		}).start();

		return true;
	}
}

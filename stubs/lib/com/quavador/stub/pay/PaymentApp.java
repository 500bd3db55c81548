// Stand-in for the payment app (a billing service that is not rebuilt here): MobileSecurePayer hands it
// the signed order info and gets back its answer string. It answers unpaid (resultStatus 6001). Only a
// test's own call to answerPaid(true) makes it answer paid (resultStatus 9000, result = the order info
// it was given); nothing in the app or any start path calls answerPaid.
package com.quavador.stub.pay;

public class PaymentApp {

	private static volatile boolean paid = false;

	/**
	 * For tests only: whether the next payments are answered as paid.
	 */
	public static void answerPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	/**
	 * Takes the order and returns the answer, as resultStatus={..};memo={..};result={..}.
	 */
	public static String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户中途取消支付};result={}";
	}
}

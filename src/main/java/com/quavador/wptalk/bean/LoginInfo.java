/*
 * Holds a login result built either from a SOAP reply or from an exception.
 */
package com.quavador.wptalk.bean;

import org.ksoap2.serialization.SoapObject;

/**
 * 登录结果的封装
 * 
 */
public class LoginInfo {

	public String sessionId;
	public String ticket;
	public Account account;

	public Exception errorMessage;

	public LoginInfo(SoapObject obj) {
		sessionId = obj.getPropertyAsString("sessionId");
		ticket = obj.getPropertyAsString("ticket");
		account = new Account((SoapObject) obj.getProperty("account"));
		errorMessage = null;
	}

	public LoginInfo(Exception e) {
		// The other fields stay null here, so errorMessage tells the two cases apart.
		errorMessage = e;
	}

}

/*
 * Holds a result code, message, session and account id, which default to 0 and null.
 */
package com.quavador.wptalk.bean;

public class HttpUserBean {
	public int code = 0;
	public String message = null;
	public String session = null;

	public String accountId = null;
}

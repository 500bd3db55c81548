/*
 * Copies account fields from a SOAP object; numberId is optional, while a non-numeric sequence
 * throws NumberFormatException out of the constructor.
 */
package com.quavador.wptalk.bean;

import org.ksoap2.serialization.SoapObject;

public class Account {

	public String id;
	public String username;
	public String numberId;
	public int sequence;
	
	public Account(SoapObject obj) {
		id = obj.getPropertyAsString("id");
		username = obj.getPropertyAsString("username");
		try {
			// A NullPointerException here leaves numberId null.
			numberId = obj.getPropertyAsString("numberId");
		} catch (NullPointerException e) {
		}
		sequence = Integer.valueOf(obj.getPropertyAsString("sequence"));
	}
	
}

// Stand-in for org.ksoap2.SoapEnvelope of ksoap2-android (not served by any registry): only the members the app calls.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}

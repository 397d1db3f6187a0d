/*
 * Stands in for the ksoap2 library (org.ksoap2.SoapEnvelope), which no registry serves: the SOAP
 * version and the bodies that a call sends and receives.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}

/*
 * Sends one location report. The constructor stores an already-formatted vectors string and the
 * session key, and reportLocation() wraps both in a request for the ReportLocation operation,
 * returning the reply from WebUtils.getSoapObject. The string is passed through as given; nothing
 * here parses or checks it.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class LocationReporting2Api {
	public final String SOAP_ACTION = "http://svc.example/ReportLocation";
	public final String METHOD_NAME = "ReportLocation";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=ReportLocation";

	public static final String RESULT_PROPERTY = "ReportLocationResult";
	public static final String VECTORS_PROPERTY = "vectors";
	public static final String SESSION_KEY_PROPERTY = "sessionKey";

	private String vectors;
	private String sessionKey;

	public LocationReporting2Api(String vectors, String sKey) throws Exception {
		this.vectors = vectors;
		sessionKey = sKey;
	}

	public SoapObject reportLocation() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(VECTORS_PROPERTY, vectors);
		// Element names are case-sensitive: this class sends "sessionKey", while the download and
		// upload classes send "sessionkey", so keep each class's constant as it is when editing.
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

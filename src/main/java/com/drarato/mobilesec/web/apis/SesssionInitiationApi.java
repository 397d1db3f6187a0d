/*
 * Sends a device identifier to the Init operation; init() returns the raw reply from
 * WebUtils.getSoapObject. It takes no session key, unlike every other request class here except
 * the forgotten-password one.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class SesssionInitiationApi {
	public final String SOAP_ACTION = "http://svc.example/Init";
	public final String METHOD_NAME = "Init";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=Init";

	public static final String RESULT_RESPONSE_PROPERTY = "InitResult";
	public static final String IMEI_PROPERTY = "imei";

	private String uid;

	public SesssionInitiationApi(String deviceUid) throws Exception {
		uid = deviceUid;
	}

	public SoapObject init() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		// The identifier is sent under the element name "imei", whatever kind of id deviceUid
		// holds.
		request.addProperty(IMEI_PROPERTY, uid);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

/*
 * Queries the LoginStatus operation for one session key. check() sends only the stored key through
 * WebUtils.getSoapObject and returns the raw reply.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class LoginStatusCheckingApi {
	public final String SOAP_ACTION = "http://svc.example/LoginStatus";
	public final String METHOD_NAME = "LoginStatus";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=LoginStatus";

	/**
	 * Names for the response element and its result field; nothing inside this class reads them.
	 */
	public static final String RESULT_RESPONSE_PROPERTY = "LoginStatusResponse";
	public static final String RESULT_PROPERTY = "LoginStatusResult";

	public static final String SESSION_KEY_PROPERTY = "sessionKey";

	private String sessionKey;

	public LoginStatusCheckingApi(String sKey) throws Exception {
		sessionKey = sKey;
	}

	public SoapObject check() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

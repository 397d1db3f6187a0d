/*
 * Builds and sends a SOAP request that activates an account. The constructor stores the three
 * values, and activate() places them, with an empty message, into one request under the shared
 * namespace. It then hands the request to WebUtils.getSoapObject and returns the response
 * unchanged. Nothing is sent until activate() is called, and each call builds a fresh request.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class AccountActivationMd5Api {
	public final String SOAP_ACTION = "http://svc.example/Activatemd5";
	public final String METHOD_NAME = "Activatemd5";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=Activatemd5";

	public static final String RESULT_PROPERTY = "Activatemd5Result";
	public static final String KEY_PROPERTY = "activatekey";
	public static final String EMAIL_PROPERTY = "email";
	public static final String MESSAGE_PROPERTY = "message";
	public static final String SESSION_KEY_PROPERTY = "sessionKey";
	/**
	 * Holds the same string as MESSAGE_PROPERTY, so either constant names the same element.
	 */
	public static final String RESULT_MESSAGE_PROPERTY = "message";

	private String userName;
	private String activateKey;
	private String sessionKey;

	public AccountActivationMd5Api(String userNameMd5, String aKey, String sKey)
			throws Exception {
		userName = userNameMd5;
		activateKey = aKey;
		sessionKey = sKey;
	}

	public SoapObject activate() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(EMAIL_PROPERTY, userName);
		request.addProperty(KEY_PROPERTY, activateKey);
		request.addProperty(MESSAGE_PROPERTY, "");
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

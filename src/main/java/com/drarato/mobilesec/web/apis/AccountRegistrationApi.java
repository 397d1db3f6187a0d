/*
 * Sends a SOAP registration request. The constructor keeps the user, password and session key, and
 * register() copies them, with an empty message, into a new request. It passes that request to
 * WebUtils.getSoapObject with this class's action and endpoint and returns whatever comes back.
 * Any exception from that call reaches the caller through the throws clause.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class AccountRegistrationApi {
	public final String SOAP_ACTION = "http://svc.example/Register";
	public final String METHOD_NAME = "Register";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=Register";

	public static final String RESULT_PROPERTY = "RegisterResult";
	public static final String EMAIL_PROPERTY = "email";
	public static final String PASS_PROPERTY = "password";
	public static final String MESSAGE_PROPERTY = "message";
	public static final String SESSION_KEY_PROPERTY = "sessionKey";
	public static final String RESULT_MESSAGE_PROPERTY = "message";

	private String userName;
	private String password;
	private String sessionKey;

	public AccountRegistrationApi(String user, String pass, String sKey)
			throws Exception {
		userName = user;
		password = pass;
		sessionKey = sKey;
	}

	public SoapObject register() throws Exception {
		// ksoap2 writes properties in the order they are added, so the request elements appear as
		// email, password, message, sessionKey.
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(EMAIL_PROPERTY, userName);
		request.addProperty(PASS_PROPERTY, password);
		request.addProperty(MESSAGE_PROPERTY, "");
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}

}

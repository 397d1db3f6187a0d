/*
 * Logs in by sending the stored user name, password and session key to the Loginmd5 operation.
 * login() also sends an empty message and needCreateNew set to false, then returns the reply from
 * WebUtils.getSoapObject. The response-side constants name the result, the create flag and the
 * message in that reply.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class LoginMd5Api {
	public final String SOAP_ACTION = "http://svc.example/Loginmd5";
	public final String METHOD_NAME = "Loginmd5";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=Loginmd5";

	public static final String LOGIN_RESULT_PROPERTY = "Loginmd5Result";
	/**
	 * Holds the same value as CREATE_NEW_PROPERTY, which login() uses on the request side.
	 */
	public static final String CREATE_STATUS_PROPERTY = "needCreateNew";
	public static final String MESSAGE_RESULT_PROPERTY = "message";

	public static final String RESULT_RESPONSE_PROPERTY = "Loginmd5Response";
	public static final String CREATE_NEW_PROPERTY = "needCreateNew";
	public static final String EMAIL_PROPERTY = "email";
	public static final String PASS_PROPERTY = "password";
	public static final String MESSAGE_PROPERTY = "message";
	public static final String SESSION_KEY_PROPERTY = "sessionKey";

	private String userName;
	private String password;
	private String sessionKey;

	public LoginMd5Api(String userNameMd5, String passMd5, String sKey)
			throws Exception {
		userName = userNameMd5;
		password = passMd5;
		sessionKey = sKey;
	}

	public SoapObject login() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(EMAIL_PROPERTY, userName);
		request.addProperty(PASS_PROPERTY, password);
		request.addProperty(MESSAGE_PROPERTY, "");
		// Autoboxed to a Boolean rather than sent as text, and always false from this client.
		request.addProperty(CREATE_NEW_PROPERTY, false);
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

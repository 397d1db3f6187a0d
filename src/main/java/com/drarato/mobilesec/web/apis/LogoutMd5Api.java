/*
 * Sends a logout request for a user name and session key. logout() places both into a new request
 * for the LogOutmd5 operation, passes it to WebUtils.getSoapObject and returns the reply
 * unchanged. Any failure is thrown to the caller.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class LogoutMd5Api {
	public final String SOAP_ACTION = "http://svc.example/LogOutmd5";
	public final String METHOD_NAME = "LogOutmd5";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=LogOutmd5";

	public static final String LOGOUT_RESULT_PROPERTY = "LogOutmd5Result";
	public static final String EMAIL_PROPERTY = "email";
	public static final String SESSION_KEY_PROPERTY = "sessionKey";

	private String userName;
	private String sessionKey;

	public LogoutMd5Api(String userNameMd5, String sKey) throws Exception {
		userName = userNameMd5;
		sessionKey = sKey;
	}

	public SoapObject logout() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		// The user name goes under the "email" element, as in the login and activation requests.
		request.addProperty(EMAIL_PROPERTY, userName);
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

/*
 * Requests an activation code by sending the session key, email and password values to the
 * RequestActivateCode operation through WebUtils.getSoapObject. Unlike most of the other request
 * classes here, its constructor declares no exception, so it can be created without a try block;
 * only request() can throw.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class RequestConfirmationCodeApi {
	public final String SOAP_ACTION = "http://svc.example/RequestActivateCode";
	public final String METHOD_NAME = "RequestActivateCode";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=RequestActivateCode";

	public static final String RESULT_RESPONSE_PROPERTY = "RequestActivateCodeResponse";
	public static final String RESULT_PROPERTY = "RequestActivateCodeResult";

	public static final String EMAIL_PROPERTY = "email";
	public static final String PASSWORD_PROPERTY = "password";
	public static final String SESSION_PROPERTY = "sessionKey";

	private String sessionKey;
	private String emailMd5;
	private String passMd5;

	public RequestConfirmationCodeApi(String sessionKey, String emailMd5,
			String passMd5) {
		this.sessionKey = sessionKey;
		this.emailMd5 = emailMd5;
		this.passMd5 = passMd5;
	}

	public SoapObject request() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		// The session key goes first here, while the activation and registration requests put it
		// last; the order of addProperty calls sets the element order.
		request.addProperty(SESSION_PROPERTY, sessionKey);
		request.addProperty(EMAIL_PROPERTY, emailMd5);
		request.addProperty(PASSWORD_PROPERTY, passMd5);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

/*
 * Sends a forgotten-password request carrying only an email value to the ForgotPassword operation
 * and returns the reply from WebUtils.getSoapObject.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class RequestPasswordApi {
	/**
	 * Unlike the other request classes, these names are private, so callers cannot read the action
	 * or endpoint from an instance.
	 */
	private final String SOAP_ACTION = "http://svc.example/ForgotPassword";
	private final String METHOD_NAME = "ForgotPassword";
	private final String NAME_SPACE = "http://svc.example/";
	private final String URL = "http://mobile.svc.example/MobileService.asmx?op=ForgotPassword";

	private static final String EMAIL_PROPERTY = "email";

	private String email;

	public RequestPasswordApi(String email) {
		this.email = email;
	}

	public SoapObject request() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(EMAIL_PROPERTY, email);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

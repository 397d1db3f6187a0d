/*
 * Reports a phone number, with its country code and a time value, to the UpdateTel operation. The
 * constructor stores four strings, and report() adds them, session key first, to one request that
 * WebUtils.getSoapObject sends. The reply is returned as received.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class PhoneNumberReportingApi {
	public final String SOAP_ACTION = "http://svc.example/UpdateTel";
	public final String METHOD_NAME = "UpdateTel";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=UpdateTel";

	public static final String RESULT_PROPERTY = "UpdateTelResult";
	public static final String SESSION_PROPERTY = "sessionKey";
	public static final String CODE_PROPERTY = "countryCode";
	public static final String NUMBER_PROPERTY = "phoneNumber";
	public static final String TIME_PROPERTY = "time";
	public static final String RESPONSE_PROPERTY = "UpdateTelResponse";

	/**
	 * Holds the session key; it is sent under SESSION_PROPERTY, "sessionKey".
	 */
	private String key;
	private String countryCode;
	private String phoneNumber;
	private String time;

	public PhoneNumberReportingApi(String key, String code, String number,
			String time) throws Exception {
		this.key = key;
		this.countryCode = code;
		this.phoneNumber = number;
		this.time = time;
	}

	public SoapObject report() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(SESSION_PROPERTY, key);
		request.addProperty(CODE_PROPERTY, countryCode);
		request.addProperty(NUMBER_PROPERTY, phoneNumber);
		// time is passed as a string exactly as given, so any formatting has to happen before this
		// object is constructed.
		request.addProperty(TIME_PROPERTY, time);

		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

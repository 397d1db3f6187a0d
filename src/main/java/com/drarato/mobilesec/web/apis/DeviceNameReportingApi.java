/*
 * Reports the device's model name to the service. report() builds the name from Build.MODEL and
 * logs it. It then adds the name and the stored session key to a new request and returns the
 * result of WebUtils.getSoapObject.
 */
package com.drarato.mobilesec.web.apis;

import android.os.Build;
import android.util.Log;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class DeviceNameReportingApi {
	public final String SOAP_ACTION = "http://svc.example/UpdateDeviceInfo";
	public final String METHOD_NAME = "UpdateDeviceInfo";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=UpdateDeviceInfo";

	public static final String RESULT_PROPERTY = "UpdateDeviceInfoResult";
	public static final String SESSION_PROPERTY = "sessionkey";
	public static final String NAME_PROPERTY = "productname";
	public static final String RESPONSE_PROPERTY = "UpdateDeviceInfoResponse";
	private static final String AndroidDeviceNamePrefix = "ADR-";

	private String sessionKey;

	public DeviceNameReportingApi(String sKey) throws Exception {
		sessionKey = sKey;
	}

	/**
	 * Prefixes the upper-cased model with "ADR-", so a model of "Pixel 7" gives "ADR-PIXEL 7".
	 * toUpperCase() without arguments uses the default locale.
	 */
	private static String buildDeviceName() {
		String deviceModel = Build.MODEL;
		deviceModel = deviceModel.toUpperCase();
		return AndroidDeviceNamePrefix + deviceModel;
	}

	public SoapObject report() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		// buildDeviceName() is called twice, once for the log and once for the request; both calls
		// read the same Build.MODEL, so the values match.
		Log.i("AndroidDeviceName", buildDeviceName());
		request.addProperty(NAME_PROPERTY, buildDeviceName());
		request.addProperty(SESSION_PROPERTY, sessionKey);
		SoapObject soapResponse = WebUtils.getSoapObject(request, SOAP_ACTION,
				URL);

		return soapResponse;
	}
}

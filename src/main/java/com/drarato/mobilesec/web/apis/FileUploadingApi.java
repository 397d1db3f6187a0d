/*
 * Uploads file content to the service. The constructor stores the byte array, file type, token and
 * session key. upload() adds them as fs, type, token and sessionkey to one request, sends it
 * through WebUtils.getSerializedSoapObject and returns the reply, whose result field is named by
 * RESULT_UPLOAD_PROPERTY.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class FileUploadingApi {
	public final String SOAP_ACTION = "http://svc.example/UploadFile";
	public final String METHOD_NAME = "UploadFile";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=UploadFile";

	public static final String RESULT_PROPERTY = "UploadFileResponse";

	public static final String RESULT_UPLOAD_PROPERTY = "UploadFileResult";

	public static final String SESSION_KEY_PROPERTY = "sessionkey";
	public static final String FS_PROPERTY = "fs";
	public static final String TYPE_PROPERTY = "type";
	public static final String TOKEN_PROPERTY = "token";

	/**
	 * The constructor keeps the array reference without copying it, so changes the caller makes to
	 * the array before upload() runs are what gets sent.
	 */
	private byte[] fileContent64;

	private String sessionKey, fileType, token;

	public FileUploadingApi(byte[] fContent64, String fType, String fToken,
			String sKey) throws Exception {
		fileContent64 = fContent64;
		fileType = fType;
		token = fToken;
		sessionKey = sKey;
	}

	public SoapObject upload() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(FS_PROPERTY, fileContent64);
		request.addProperty(TYPE_PROPERTY, fileType);
		request.addProperty(TOKEN_PROPERTY, token);
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);

		SoapObject soapResponse = WebUtils.getSerializedSoapObject(request,
				SOAP_ACTION, URL);

		return soapResponse;
	}
}

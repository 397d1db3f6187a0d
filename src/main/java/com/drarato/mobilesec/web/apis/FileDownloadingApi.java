/*
 * Asks the service for a file of a given type. download() puts the stored session key and type
 * into a request and passes it to WebUtils.getSerializedSoapObject rather than getSoapObject,
 * returning the reply. The RESULT_* constants name the reply fields for the download result, file
 * length, token key and hash.
 */
package com.drarato.mobilesec.web.apis;

import com.drarato.mobilesec.web.utils.WebUtils;

import org.ksoap2.serialization.SoapObject;

public class FileDownloadingApi {
	public final String SOAP_ACTION = "http://svc.example/DownloadFile";
	public final String METHOD_NAME = "DownloadFile";
	public final String NAME_SPACE = "http://svc.example/";
	public final String URL = "http://mobile.svc.example/MobileService.asmx?op=DownloadFile";

	public static final String RESULT_PROPERTY = "DownloadFileResponse";

	public static final String RESULT_DOWNLOAD_PROPERTY = "DownloadFileResult";
	public static final String RESULT_FILE_LENGTH_PROPERTY = "filelen";
	public static final String RESULT_TOKEN_KEY_PROPERTY = "tokenkey";
	public static final String RESULT_MD5_HASH_PROPERTY = "md5hash";

	public static final String SESSION_KEY_PROPERTY = "sessionkey";
	public static final String TYPE_PROPERTY = "type";

	/**
	 * Both are set once in the constructor and sent unchanged on every download() call.
	 */
	private String sessionKey, type;

	public FileDownloadingApi(String sKey, String fType) throws Exception {
		sessionKey = sKey;
		type = fType;
	}

	public SoapObject download() throws Exception {
		SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
		request.addProperty(SESSION_KEY_PROPERTY, sessionKey);
		request.addProperty(TYPE_PROPERTY, type);

		SoapObject soapResponse = WebUtils.getSerializedSoapObject(request,
				SOAP_ACTION, URL);

		return soapResponse;
	}
}

/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.MarshalBase64), which no registry
 * serves: once registered on an envelope, byte[] properties are written as base64 text.
 */
package org.ksoap2.serialization;

import java.util.Base64;

public class MarshalBase64 {

	public String writeInstance(Object value) {
		return Base64.getEncoder().encodeToString((byte[]) value);
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = this;
	}
}

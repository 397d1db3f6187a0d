/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.SoapSerializationEnvelope), which no
 * registry serves: writes the request SoapObject as a SOAP 1.1 envelope and reads the first
 * element of the answer's Body into bodyIn as a SoapObject. A SOAP Fault is thrown as an
 * IOException carrying its faultstring, as ksoap2's SoapFault is.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET services read the parameters in the namespace of the method element. */
	public boolean dotNet;
	MarshalBase64 base64;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public String write() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		xml.append('<').append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
		for (int i = 0; i < request.names.size(); i++) {
			String name = request.names.get(i);
			Object value = request.values.get(i);
			xml.append('<').append(name).append(dotNet ? "" : " xmlns=\"\"").append('>');
			if (value instanceof byte[]) {
				if (base64 == null)
					throw new RuntimeException("Cannot serialize: " + value);
				xml.append(base64.writeInstance(value));
			} else if (value != null) {
				xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			}
			xml.append("</").append(name).append('>');
		}
		xml.append("</").append(request.name).append('>');
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString();
	}

	public void parse(InputStream in) throws IOException {
		Element envelope;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		Element body = child(envelope, "Body");
		Element response = body == null ? null : child(body, null);
		if (response == null)
			throw new IOException("no SOAP body");
		if ("Fault".equals(response.getLocalName())) {
			Element fault = child(response, "faultstring");
			throw new IOException(fault == null ? "SOAP fault" : fault.getTextContent());
		}
		bodyIn = read(response);
	}

	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		}
		return null;
	}

	private static SoapObject read(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element property = (Element) node;
				object.addProperty(property.getLocalName(),
						child(property, null) != null ? read(property) : property.getTextContent());
			}
		}
		return object;
	}
}

/*
 * Contract for reading contacts from a source and writing them out as XML.
 */
package com.drarato.mobilesec.parser.contact;

import java.util.List;

public interface ContactParser {
	List<ContactInfo> parse();
	void writeXml(List<ContactInfo> contacts, String filePath) throws Exception;
}

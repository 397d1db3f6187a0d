/*
 * Holds the XML element names shared by contact readers and writers, plus the source file, and
 * opens that file for subclasses to parse. getInputStream turns the checked exception from opening
 * the file into an unchecked RuntimeException, so parse methods need not declare it.
 */
package com.drarato.mobilesec.parser.contact;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseContactParser implements ContactParser {
	
	public static final String CONTACTS = "contacts";
	public static final String NUMBER_TAG = "number";
	public static final String CONTACT = "contact";
	public static final String NAME = "name";
	public static final String PHONES = "phones";
	public static final String PHONE = "phone";
	public static final String PHONE_TYPE = "type";
	public static final String EMAILS = "emails";
	public static final String EMAIL = "email";
	
	final File file;
  
	protected BaseContactParser(String datasource) {
		file = new File(datasource);
	}

	/**
	 * Each call opens a new buffered stream positioned at the start of the file.
	 */
	protected InputStream getInputStream() {
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

package com.drarato.mobilesec.parser.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as written to and read from a contact backup file.
 */
public class ContactInfo {
	
	public String name;
	public List<PhoneInfo> phoneNumbers = new ArrayList<PhoneInfo>();
	public List<EmailInfo> emailAddresses = new ArrayList<EmailInfo>();
}

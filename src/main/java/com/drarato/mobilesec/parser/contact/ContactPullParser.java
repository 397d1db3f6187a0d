/*
 * Reads and writes a contact backup as XML with Android's pull parser and serializer, using the
 * tag names from BaseContactParser. parse walks the events once, building a ContactInfo per
 * contact element and attaching the phone and email lists when their closing tags arrive. writeXml
 * emits the same structure, encoding each phone and email as "value|type" text, which PhoneInfo
 * and EmailInfo split back. Tag names are matched ignoring case when reading.
 */
package com.drarato.mobilesec.parser.contact;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ContactPullParser extends BaseContactParser {
	
	public ContactPullParser(String dataSource) {
		super(dataSource);
	}
	
	@Override
	public List<ContactInfo> parse() {
		// Stays null until the START_DOCUMENT event creates it; any exception during parsing also
		// resets it to null, so null means the input could not be read.
		List<ContactInfo> contacts = null;
		ContactInfo objContact = null;
	    List<PhoneInfo> phoneNumbers = null;
	    List<EmailInfo> emailAddresses = null;
	    PhoneInfo objPhone = null;
	    EmailInfo objEmail = null;
	    
	    boolean done = false;
	    XmlPullParser xmlPullParser = Xml.newPullParser();
	     
	    try {
	    	xmlPullParser.setInput(getInputStream(), null);
	        int eventType = xmlPullParser.getEventType();
	        
	        // The done flag stops the loop at the closing contacts tag, so anything after it is
	        // never read.
	        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
	            
	        	String name = null;
	            switch (eventType) {
	                case XmlPullParser.START_DOCUMENT: {
	                 contacts = new ArrayList<ContactInfo>();
	                 break;
	                }
	             
	                case XmlPullParser.START_TAG:
	                	name = xmlPullParser.getName();
	                 
	                	if (name.equalsIgnoreCase(CONTACT)) {
	                		objContact = new ContactInfo();
	                	} 
	                	else if (objContact != null) {
	                		if (name.equalsIgnoreCase(NAME)) {
	                			objContact.name = xmlPullParser.nextText();
	                     	} 
	                		else if (name.equalsIgnoreCase(PHONES)) {
	                			// A fresh list per phones element keeps each contact's numbers
	                			// separate; it is attached to the contact at the closing phones
	                			// tag.
	                			phoneNumbers = new ArrayList<PhoneInfo>();
	                     	} 
	                		else if (name.equalsIgnoreCase(PHONE)) {
	                			// The text must be "number|type" with exactly one bar, or number
	                			// stays null and the phone is dropped. A
	                			// non-numeric type throws, so the whole parse returns null.
	                			objPhone = new PhoneInfo(xmlPullParser.nextText());	                         
	                			// nextText leaves the parser on this element's end tag and the
	                			// loop then calls next, so the END_TAG branch never sees this
	                			// phone and it is added only here.
	                			if (objPhone.number != null) phoneNumbers.add(objPhone);
	                     	} 
	                     	else if (name.equalsIgnoreCase(EMAILS)) {
	                     		emailAddresses = new ArrayList<EmailInfo>();
	                     	} 
	                     	else if (name.equalsIgnoreCase(EMAIL)) {
	                     		// Same "address|type" rule as phones: a malformed entry leaves
	                     		// email null and is skipped, and a non-numeric type throws.
	                     		objEmail = new EmailInfo(xmlPullParser.nextText());	                         
	                     		if (objEmail.email != null) emailAddresses.add(objEmail);
	                     	} 
	                	}
	                 
	                 	break;
	              
	                case XmlPullParser.END_TAG:
	                 
	                	name = xmlPullParser.getName();	                 
	                	if (name.equalsIgnoreCase(EMAIL) && objEmail != null) {
	                		
	                		if (objEmail.email != null) {
	                			emailAddresses.add(objEmail);
	                		}
	                	} 
	                	else if (name.equalsIgnoreCase(EMAILS)) {
	                		objContact.emailAddresses = emailAddresses;
	                	}
	                	else if (name.equalsIgnoreCase(PHONE) && objPhone != null) {
	                		
	                		if (objPhone.number != null) {
	                			phoneNumbers.add(objPhone);
	                		}
	                	} 
	                	else if (name.equalsIgnoreCase(PHONES)) {
	                		objContact.phoneNumbers = phoneNumbers;
	                	}
	                	else if (name.equalsIgnoreCase(CONTACT) && objContact != null) {
	                		contacts.add(objContact);
	                	} 
	                	else if (name.equalsIgnoreCase(CONTACTS)) {
	                		done = true;
	                	}
	                	
	                	break;
	            }
	            
	            eventType = xmlPullParser.next();
	        }
	     
	    } 
	    catch (Exception e) {
	    	// Any failure, such as a malformed type number or an I/O error from the stream,
	    	// discards the contacts already read.
	    	contacts = null;
	    }    
	    
	    return contacts;
	}
	
	@Override
	public void writeXml(List<ContactInfo> contacts, String filePath) throws Exception {
		
		File newxmlfile = new File(filePath);
		// createNewFile does nothing if the file already exists; the FileOutputStream then
		// truncates it, so the old content is replaced.
		newxmlfile.createNewFile();	
		FileOutputStream fileos = new FileOutputStream(newxmlfile);	
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(fileos, "UTF-8");
		serializer.startDocument(null, true);

		serializer.startTag("", CONTACTS);
		// The number attribute records the count, e.g. 3 for a three-contact list; parse does not
		// read it.
		serializer.attribute("", NUMBER_TAG, String.valueOf(contacts.size()));
		
		for (ContactInfo contact : contacts) {
			serializer.startTag("", CONTACT);
			serializer.startTag("", NAME);
			// Appending "" turns a null name into the text "null" instead of passing null to the
			// serializer.
			serializer.text(contact.name + "");
			serializer.endTag("", NAME);
			
			List<PhoneInfo> phones = contact.phoneNumbers;
			serializer.startTag("", PHONES);
			// A contact whose phone or email list is null throws NullPointerException here,
			// leaving the file partly written.
			for (PhoneInfo phone : phones) {
				serializer.startTag("", PHONE);
				// For number 12345 and type 2 this writes "12345|2", the exact form
				// PhoneInfo(String) splits back into the same fields.
				serializer.text(phone.number + "|" + phone.type);
				serializer.endTag("", PHONE);
			}
			serializer.endTag("", PHONES);

			List<EmailInfo> emails = contact.emailAddresses;
			serializer.startTag("", EMAILS);
			for (EmailInfo email : emails) {
				serializer.startTag("", EMAIL);
				serializer.text(email.email + "|" + email.type);
				serializer.endTag("", EMAIL);
			}
			serializer.endTag("", EMAILS);
			
			serializer.endTag("", CONTACT);
		}	  
		serializer.endTag("", CONTACTS);
				
		// endDocument closes any open tags and flushes the output to the file.
		serializer.endDocument();
	}
}

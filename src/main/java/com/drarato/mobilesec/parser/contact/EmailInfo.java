/*
 * Holds an email address and an integer type that defaults to 1. The string constructor parses
 * "address|type", e.g. "a@b|3" gives address "a@b" and type 3. Text that does not split into
 * exactly two parts leaves the address null, and a non-numeric type throws NumberFormatException.
 */
package com.drarato.mobilesec.parser.contact;

public class EmailInfo {
	
	public String email;
	public int type;
	
	public EmailInfo() {
		this.email = null;
		this.type = 1;
	}
	
	public EmailInfo(String emailInfo) {
		this.email = null;
		this.type = 1;
		
		if (emailInfo != null && emailInfo.contains("|")) {
			String[] infos = emailInfo.split("\\|");
			if (infos.length == 2) {
				this.email = infos[0];
				this.type = Integer.valueOf(infos[1]);
			}
		}
	}
	
	public EmailInfo(String email, int type) {
		this.email = email;
		this.type = type;
	}
	
	public String toString() {
		return "MyPhones [email=" + email + ", type=" + type + "]";
	}
}

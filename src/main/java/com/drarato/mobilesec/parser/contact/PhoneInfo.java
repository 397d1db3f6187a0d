/*
 * Holds a phone number and an integer type that defaults to 1. The string constructor parses
 * "number|type", e.g. "12345|2" gives number "12345" and type 2. Text that does not split into
 * exactly two parts leaves the number null, and a non-numeric type throws NumberFormatException.
 */
package com.drarato.mobilesec.parser.contact;

public class PhoneInfo {
	
	public String number;
	public int type;
	
	public PhoneInfo() {
		this.number = null;
		this.type = 1;
	}
	
	public PhoneInfo(String phoneInfo) {
		this.number = null;
		this.type = 1;
		
		if (phoneInfo != null && phoneInfo.contains("|")) {
			String[] infos = phoneInfo.split("\\|");
			if (infos.length == 2) {
				this.number = infos[0];
				this.type = Integer.valueOf(infos[1]);
			}
		}
	}
	
	public PhoneInfo(String number, int type) {
		this.number = number;
		this.type = type;
	}
	
	public String toString() {
		return "MyPhones [number=" + number + ", type=" + type + "]";
	}
}

package com.drarato.mobilesec.utils;

import android.util.Patterns;

public class StringUtils {
	
	public static String getShort(String neededText, int maxLen) {
		if (maxLen <= 0) {
			neededText = "…";
		} else if (neededText.length() >= maxLen) {
			neededText = neededText.substring(0, maxLen - 1) + "…";
		}
		return neededText;
	}
	
	public static boolean isValidEmail(String email) {
	    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public static boolean isValidPhoneNumber(String phoneNumber) {
	    return Patterns.PHONE.matcher(phoneNumber).matches();
	}
	
}

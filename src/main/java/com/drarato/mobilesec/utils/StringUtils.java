package com.drarato.mobilesec.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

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
	    Pattern pattern = Patterns.EMAIL_ADDRESS;
	    return pattern.matcher(email).matches();
	}
	
	public static boolean isValidPhoneNumber(String phoneNumber) {
	    Pattern pattern = Patterns.PHONE;
	    return pattern.matcher(phoneNumber).matches();
	}
	
}

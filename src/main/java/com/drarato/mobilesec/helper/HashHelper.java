package com.drarato.mobilesec.helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashHelper {

	/**
	 * MD5 of the string's bytes as 32 lower-case hex characters; "" for null.
	 */
	public static String md5(String s) {
		return s == null ? "" : md5(s.getBytes());
	}

	/**
	 * MD5 of the data as 32 lower-case hex characters; "" for null (a file that could not be read).
	 */
	public static String md5(byte[] data) {
		if (data == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}

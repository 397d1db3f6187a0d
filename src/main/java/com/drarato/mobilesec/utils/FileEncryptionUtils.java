package com.drarato.mobilesec.utils;

import android.content.Context;

import java.security.SecureRandom;

public class FileEncryptionUtils {

	/**
	 * A random code of six digits, without spaces: it is read back as the last word of the
	 * verification SMS.
	 */
	public static String makeVerificationCode(Context context) {
		return String.format("%06d", new SecureRandom().nextInt(1000000));
	}
}

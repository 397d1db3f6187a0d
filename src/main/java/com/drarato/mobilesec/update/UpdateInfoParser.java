/*
 * Reads the update listing, given as text lines, into header fields and one UpdateInfo per listed
 * file, then compares the listed MD5 values with hashes stored in shared preferences. parse must
 * run first and return true, because needUpdate walks Count entries of the list that parse fills.
 * Callers read the public fields directly, as CheckingTask does with Count and updateInfoList.
 */
package com.drarato.mobilesec.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarato.mobilesec.CMCConfig;

import java.util.ArrayList;
import java.util.List;

public class UpdateInfoParser {
	public String Revision;
	public String Domain;
	public String Builder;
	public String prType;
	public String CoreFlag;
	public String CoreFlagE;
	public String BHLFormatVersion;
	public boolean ZipUpdate;
	public String SuiteVersion;
	public String BaseURL;
	public String Since;
	public int Count;

	public ArrayList<UpdateInfo> updateInfoList = new ArrayList<UpdateInfo>();

	/**
	 * Lines must come in a fixed order: twelve header lines, then seven per file, each starting
	 * with its key or false is returned. A short list, a non-numeric Count or size, or any other
	 * exception also returns false. Values and entries parsed before a failure stay set. Example:
	 * Count=2 needs 12 + 2*7 = 26 lines.
	 */
	public boolean parse(Context context, List<String> listString) {
		int i = 0;
		try {

			// revision
			String strTmp = listString.get(i++);
			if (strTmp.startsWith("Revision="))
				Revision = strTmp.substring("Revision=".length()).trim();
			else
				return false;

			// Domain
			strTmp = listString.get(i++);
			if (strTmp.startsWith("Domain="))
				Domain = strTmp.substring("Domain=".length()).trim();
			else
				return false;

			// Builder
			strTmp = listString.get(i++);
			if (strTmp.startsWith("Builder="))
				Builder = strTmp.substring("Builder=".length()).trim();
			else
				return false;

			// prType
			strTmp = listString.get(i++);
			if (strTmp.startsWith("prType="))
				prType = strTmp.substring("prType=".length()).trim();
			else
				return false;

			// CoreFlag
			strTmp = listString.get(i++);
			if (strTmp.startsWith("CoreFlag="))
				CoreFlag = strTmp.substring("CoreFlag=".length()).trim();
			else
				return false;

			// CoreFlagE
			strTmp = listString.get(i++);
			if (strTmp.startsWith("CoreFlagE="))
				CoreFlagE = strTmp.substring("CoreFlagE=".length()).trim();
			else
				return false;

			// BHLFormatVersion
			strTmp = listString.get(i++);
			if (strTmp.startsWith("BHLFormatVersion="))
				BHLFormatVersion = strTmp.substring(
						"BHLFormatVersion=".length()).trim();
			else
				return false;

			// ZipUpdate
			strTmp = listString.get(i++);
			// Only the exact text 1 turns ZipUpdate on; any other value gives false.
			if (strTmp.startsWith("ZipUpdate="))
				ZipUpdate = "1".equals(strTmp.substring("ZipUpdate=".length())
						.trim());
			else
				return false;

			// SuiteVersion
			strTmp = listString.get(i++);
			if (strTmp.startsWith("SuiteVersion="))
				SuiteVersion = strTmp.substring("SuiteVersion=".length())
						.trim();
			else
				return false;

			strTmp = listString.get(i++);
			if (strTmp.startsWith("BaseURL="))
				BaseURL = strTmp.substring("BaseURL=".length()).trim();
			else
				return false;

			strTmp = listString.get(i++);
			if (strTmp.startsWith("Since="))
				Since = strTmp.substring("Since=".length()).trim();
			else
				return false;

			strTmp = listString.get(i++);
			if (strTmp.startsWith("Count="))
				Count = Integer.valueOf(strTmp.substring("Count=".length())
						.trim());
			else
				return false;

			for (int j = 1; j <= Count; j++) {

				UpdateInfo updateInfo = new UpdateInfo();
				// Per-file keys carry the 1-based index, so the first file reads f1=, s1=, m1= and
				// so on; a line with the wrong index fails the prefix check.
				String fileNamePrefix = "f" + j + "=";

				strTmp = listString.get(i++);
				if (strTmp.startsWith(fileNamePrefix))
					updateInfo.fileName = strTmp.substring(
							fileNamePrefix.length()).trim();
				else
					return false;

				String srcFileSizePrefix = "s" + j + "=";
				strTmp = listString.get(i++);
				if (strTmp.startsWith(srcFileSizePrefix))
					updateInfo.fileSize = Integer.valueOf(strTmp.substring(
							srcFileSizePrefix.length()).trim());
				else
					return false;

				String fileHashPrefix = "m" + j + "=";
				strTmp = listString.get(i++);
				if (strTmp.startsWith(fileHashPrefix)) {
					updateInfo.fileMd5 = strTmp.substring(
							fileHashPrefix.length()).trim();
					// A zero size forces an empty MD5, so such an entry matches a stored hash that
					// was never set, since stored hashes are read with an empty default.
					if (updateInfo.fileSize == 0
							|| updateInfo.fileMd5.length() == 0)
						updateInfo.fileMd5 = "";
				} else
					return false;

				String fileDatePrefix = "d" + j + "=";
				strTmp = listString.get(i++);
				// The d, z, o and zm lines are only checked for their prefix; their values are not
				// stored.
				if (!strTmp.startsWith(fileDatePrefix))
					return false;

				String zipFileSizePrefix = "z" + j + "=";
				strTmp = listString.get(i++);
				if (!strTmp.startsWith(zipFileSizePrefix))
					return false;

				String zipFileExtractedSizePrefix = "o" + j + "=";
				strTmp = listString.get(i++);
				if (!strTmp.startsWith(zipFileExtractedSizePrefix))
					return false;

				String zipFileHashPrefix = "zm" + j + "=";
				strTmp = listString.get(i++);
				if (!strTmp.startsWith(zipFileHashPrefix))
					return false;

				updateInfo.fileLocation = "http://" + Domain + BaseURL + "/"
						+ updateInfo.fileName;
				updateInfoList.add(updateInfo);
			}
		} catch(Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true at the first file whose MD5 differs, ignoring case, from its stored hash: with
	 * appupdate only the APK entry is checked, otherwise the hash and signature files. Other names
	 * are ignored. Call only after parse returned true, since a partial parse can leave Count
	 * larger than the list and get would throw.
	 */
	public boolean needUpdate(Context context, boolean appupdate) {
		SharedPreferences Prefs  = CMCConfig.getPrefs(context);
		
		int preSigVersion = Prefs.getInt("SIG_VERSION", 0);
		String destHash = Integer.toString(preSigVersion);
		
		boolean result = false;
		for (int i = 0; i < Count; i++) {
			UpdateInfo updateInfo = updateInfoList.get(i);
			if (appupdate) {
				if (updateInfo.fileName.toString().equalsIgnoreCase(
						"CMCMobileSecurity.apk")) {
					destHash = Prefs.getString("ENGINE_MD5_CMC_APP", "");
					if (!destHash.equalsIgnoreCase(updateInfo.fileMd5.toString())) {
						result = true;
						break;
					}
				}
			} else {
				if (updateInfo.fileName.toString().equalsIgnoreCase(
						"CMC.Hash.bin")) {
					destHash = Prefs.getString("ENGINE_MD5_CMC_HASH", "");
					if (!destHash.equalsIgnoreCase(updateInfo.fileMd5.toString())) {
						result = true;
						break;
					}
				} else if (updateInfo.fileName.toString().equalsIgnoreCase(
						"CMC.Sig.bin")) {
					destHash = Prefs.getString("ENGINE_MD5_CMC_SIG", "");
					if (!destHash.equalsIgnoreCase(updateInfo.fileMd5.toString())) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
}

/*
 * Holds one file entry from the update listing: download URL, name, size and MD5.
 */
package com.drarato.mobilesec.update;

public class UpdateInfo {
	public String fileLocation;
	public String fileName;
	public int fileSize;
	public String fileMd5;
}

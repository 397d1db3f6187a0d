/*
 * Static helpers that copy, read, write, append, zip and unzip files, most of them in the app's
 * private internal storage reached through a Context. Copies move bytes through a 1024-byte
 * buffer, line writers end every element with CRLF, and readFromInternal splits the file back into
 * lines. compressInternal reads each named internal file through readByteFromInternal, stores it
 * in a zip and deletes it, while unzipByte writes ".contact" and ".sms" entries to fixed internal
 * names. Most failures are logged or printed and reported as false or null rather than thrown, and
 * no state is shared between calls.
 */
package com.drarato.mobilesec.helper;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class FileHelper {

	/**
	 * Copies an asset into a private internal file. Opening without MODE_APPEND replaces any
	 * existing file of that name. An IOException is only logged, so the caller cannot tell whether
	 * the copy finished.
	 */
	public static void assetsToInternal(Context context, String strAssetName, String strInternalName) {
		try {	
			InputStream inputStream    = context.getAssets().open(strAssetName);
			OutputStream outputStream  = context.openFileOutput(strInternalName, Context.MODE_PRIVATE);
			byte[] buffer 			   = new byte[1024];
			int length 				   = 0;
			// The loop ends when read returns -1 at end of stream.
			while( (length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer,0,length);
			}
			
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		}
		catch(IOException e) {
			Log.e("Internal Storage", "Error writing to: " + strInternalName, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the name against getFilesDir, the directory openFileOutput writes to, so true means
	 * a file written by the internal write methods is present.
	 */
	public static Boolean existsInInternal(Context context, String strInternalName) {
		File file = new File(context.getFilesDir()+"/"+strInternalName);
		
		return file.exists() ? true : false;
	}
	
	/**
	 * Builds the path without checking that the file exists; the read and zip methods use it for
	 * checks while opening the same file by name through openFileInput.
	 */
	public static String getInternalFilePath(Context context , String strInternalName ) {
		File file = new File(context.getFilesDir()+"/"+strInternalName);
		
		return file.getAbsolutePath();		
	}
	
	/**
	 * Uses the same copy loop as assetsToInternal, but the source is any readable file path.
	 */
	public static void fileToInternal(Context context, String strFilePath, String strInternalName) {
		try {
			InputStream inputStream = new FileInputStream(strFilePath);
			OutputStream outputStream = context.openFileOutput(strInternalName, Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int length = 0;

			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();
		}
		catch (IOException e) {
			Log.e("File to Internal Storage", "Error writing to: " + strInternalName, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies in the reverse direction; FileOutputStream overwrites any existing file at
	 * strFilePath.
	 */
	public static void internalToFile( Context context , String strInternalFileName , String strFilePath ) {
		try{			
			InputStream inputStream   = context.openFileInput(strInternalFileName);
			OutputStream outputStream = new FileOutputStream(strFilePath);
			byte[] buffer 			  = new byte[1024];
			int length 				  = 0;
			
			while((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer,0,length);
			}
			
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		}
		catch(IOException e){
			Log.e("Internal Storage to File", "Error writing to: " + strFilePath, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is missing or unreadable, an empty list for an empty file, and
	 * otherwise one element per line with the line terminators removed.
	 */
	public static List<String> readFromInternal( Context context , String strInternalFileName ) {

    	File file = new File(getInternalFilePath(context,strInternalFileName));
    	
    	DataInputStream inputStream = null;
    	List<String> content = null;

    	if (file != null && file.exists() && file.canRead()) {
    		try {
    			inputStream    = new DataInputStream(context.openFileInput(strInternalFileName));
    			String line    = null;
    			content        = new ArrayList<String>();
    			
    			while (true) {
    				line = null;
        			try {
						// An IOException leaves line null, which ends the loop, so a read error
						// returns the lines gathered so far instead of null.
						line = inputStream.readLine();
					}
        			catch (IOException e) {
						e.printStackTrace();
					}
        			
					if (line != null) {
						content.add(line);
					}
					else {
						break;
					}
				}
    		}
    		catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    		finally {
    			if (inputStream != null) {
    				try {
						inputStream.close();
					}
    				catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}

    	return content;
	}
	
	/**
	 * Sizes the array from file.length() and reads it with a single call. A 3000-byte file gives a
	 * 3000-byte array, an empty file a zero-length array, and a missing or unreadable file null.
	 */
	public static byte[] readByteFromInternal(Context context , String strInternalFileName) {
		
    	File file = new File(getInternalFilePath(context,strInternalFileName));

    	DataInputStream inputStream = null;
    	byte[] contentByte = null;
    	
    	if (file != null && file.exists() && file.canRead()) {
    		try {
    			inputStream   = new DataInputStream(context.openFileInput(strInternalFileName));
    			contentByte = new byte[(int)file.length()];
    			
    			try {
    				inputStream.read(contentByte,0,(int)file.length());
				} 
    			catch (IOException e) {
					// The finally block still closes the stream before this null is returned.
					return null;
				}
    		}
    		catch (FileNotFoundException e) {
    			return null;
			}
    		finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    	}

    	return contentByte;
	}
	
	/**
	 * Overwrites the file at strFileName with each element followed by "\r\n". For example,
	 * ["a","b"] gives six bytes, "a\r\nb\r\n". writeBytes keeps only the low byte of each char.
	 */
	public static boolean writeFile(String strFileName, List<String> strContent ) {
		
		DataOutputStream outputStream = null;
		boolean isSaved = false;
		
		try {
			File file = new File(strFileName);
			outputStream = new DataOutputStream(new FileOutputStream(file));
			
			for (int i = 0; i < strContent.size(); i++) {
				outputStream.writeBytes(strContent.get(i).toString() + "\r\n");				
			}
			
			// Reached only after every line is written; the finally block flushes and closes the
			// stream on both paths.
			isSaved = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * Writes the same CRLF format as writeFile to a private internal file. A null name or list
	 * returns false before the file is opened, so an existing file stays intact.
	 */
	public static boolean writeToInternal(Context context , String strFileName, List<String> strContent) {
		
		DataOutputStream outputStream = null;
		boolean isSaved = false;
		
		if (strContent == null || strFileName == null) {
			return isSaved;
		}
		
		try {
			outputStream = new DataOutputStream(context.openFileOutput(strFileName, Context.MODE_PRIVATE));
			
			for (int i = 0; i < strContent.size(); i++) {
				outputStream.writeBytes(strContent.get(i).toString() + "\r\n");				
			}
			
			isSaved = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * Writes the whole array in one call and overwrites any existing file.
	 */
	public static boolean writeFile(String strFileName, byte[] strContent) {
		
		DataOutputStream outputStream = null;
		boolean isSaved = false;
		
		try {
			File file = new File(strFileName);
			outputStream = new DataOutputStream(new FileOutputStream(file));
			
			outputStream.write(strContent,0,strContent.length);
			isSaved = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * A null name or array returns false before openFileOutput, which would otherwise truncate the
	 * existing file.
	 */
	public static boolean writeToInternal(Context context , String strFileName, byte[] strContent) {
		
		DataOutputStream outputStream = null;
		boolean isSaved = false;
		
		if (strContent == null || strFileName == null) {
			return isSaved;
		}
		
		try {
			outputStream = new DataOutputStream(context.openFileOutput(strFileName, Context.MODE_PRIVATE));
			outputStream.write(strContent,0,strContent.length);
			
			isSaved = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * MODE_APPEND adds bytes after the current end and creates the file if it does not exist. Only
	 * null content is rejected here.
	 */
	public static boolean appendToInternal(Context context , String strFileName, byte[] strContent) {
		
		DataOutputStream outputStream = null;
		boolean isSaved = false;
		
		if (strContent == null) {
			return isSaved;
		}
		
		try {
			outputStream = new DataOutputStream(context.openFileOutput(strFileName, Context.MODE_PRIVATE | Context.MODE_APPEND));
			outputStream.write(strContent,0,strContent.length);
			
			isSaved = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * No separator is added between appends, so callers supply their own line ends.
	 */
	public static boolean appendToInternal(Context context , String strFileName, StringBuffer strContent) {
		
		DataOutputStream outputStream = null;
		boolean isSaved = false;
		
		if (strContent == null) {
			return isSaved;
		}
		
		try {
			outputStream = new DataOutputStream(context.openFileOutput(strFileName, Context.MODE_PRIVATE | Context.MODE_APPEND));
			// getBytes() encodes with the platform default charset.
			byte[] contentBytes = strContent.toString().getBytes();
			outputStream.write(contentBytes,0,contentBytes.length);
			
			isSaved = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isSaved;
	}
	
	/**
	 * Each listed internal file is stored as a zip entry named by its internal file name, and the
	 * source file is deleted once it has been written. If a later entry fails, the files already
	 * deleted exist only inside the partly written archive. A missing or unreadable listed file
	 * returns false. A null or empty list returns false before the archive is touched.
	 */
	public static boolean compressInternal( Context context , String strZipInternalFileName, ArrayList<String> strFileNameList ) throws Exception {
		
		
		boolean isCompressed = false;
		
		if (strFileNameList == null || strFileNameList.size() == 0) {
			return isCompressed;
		}
		
		// Archive path, used only to replace an existing archive and to open the output stream.
		File zipInternalFile = new File(getInternalFilePath(context,strZipInternalFileName));
		
		if (zipInternalFile != null && zipInternalFile.exists() && zipInternalFile.canWrite()) {
			zipInternalFile.delete();
		}
		
		FileOutputStream outputStream = null;
		ZipOutputStream zipOutStream  = null;
		
		try {
			zipInternalFile.createNewFile();
			
			outputStream = new FileOutputStream(zipInternalFile);
			zipOutStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
						
			// Entries are written in list order. A repeated name makes putNextEntry throw a
			// ZipException, which is caught below and gives false.
			for (String fileName : strFileNameList ) {
				ZipEntry zipEntry = new ZipEntry(fileName);
				zipOutStream.putNextEntry(zipEntry);	
				
				// readByteFromInternal returns null for a missing or unreadable file; the
				// exception then skips the rest of the list.
				byte data[] = readByteFromInternal(context, fileName);
				if (data == null)
					throw new FileNotFoundException(fileName);
				zipOutStream.write(data, 0, data.length);
				
				// remove the source file once it is in the archive
				File oldFile = new File(getInternalFilePath(context,fileName));
				
				// The delete follows the write so that the bytes are in the archive before the
				// source goes.
				if (oldFile != null && oldFile.exists() && oldFile.canWrite()) {
					oldFile.delete();
				}
			}
			
			isCompressed = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Closing the ZipOutputStream finishes the archive and closes the buffered and file
			// streams under it.
			if (outputStream != null) {
				try {
					zipOutStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isCompressed;
	}
	
	/**
	 * Extracts a zip held in memory. Entries ending in ".contact" go to restore.contact and
	 * entries ending in ".sms" go to restore.sms. Returns false for null input or any exception.
	 */
	public static boolean unzipByte(Context context , byte[] zipFile) {
		
		File unzipFile = null;					
		InputStream inputStream = null;
		ZipInputStream zipInputStream = null;
		
		if (zipFile == null) {
			return false;
		}
		
		try {
			
			inputStream = new ByteArrayInputStream(zipFile);  
			zipInputStream = new ZipInputStream(inputStream);
			ZipEntry entry;          
			
			while((entry = zipInputStream.getNextEntry()) != null) {  
				
				String unzipFileString = entry.getName();  
				
				if (unzipFileString.endsWith(".contact")) {
					unzipFile = new File(getInternalFilePath(context,"restore.contact"));
				}
				else if (unzipFileString.endsWith(".sms")) {
					unzipFile = new File(getInternalFilePath(context,"restore.sms"));
				}
				
				// An existing target is deleted and recreated before each entry is written.
				if (unzipFile != null && unzipFile.exists() && unzipFile.canWrite()) {
					unzipFile.delete();
					unzipFile.createNewFile();
				}
				
				FileOutputStream out = new FileOutputStream(unzipFile);  
				
				// Copies one byte at a time until read returns -1 at the end of the current entry.
				int c= zipInputStream.read();  
				while(c!=-1) {  
					out.write(c);  
					c=zipInputStream.read();  
				}  
				
				// Closes the entry before getNextEntry moves on to the next one.
				zipInputStream.closeEntry();  
				
				out.flush();  
				out.close();  
			}  
			
			zipInputStream.close();
			
		} catch (Exception e) {  
			Log.e("unzipByte", "exception: "+e.getMessage());
			return false;
		}  
		
		return true;
	}

}

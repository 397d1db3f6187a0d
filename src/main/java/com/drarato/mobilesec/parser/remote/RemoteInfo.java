/*
 * Turns remote command XML, from a file or a byte array, into validated RemoteInfo records and
 * queues them on a shared static stack. Each parse collects the raw fields of every Command
 * element and passes them to the full create. That method matches the command key
 * case-insensitively against ten localized resource strings, stores the matching resource id in
 * code, and returns null for any invalid field. update sorts a parsed list and appends it to
 * cmdStack, and get pops one command at a time, returning null once the stack is empty.
 */
package com.drarato.mobilesec.parser.remote;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.drarato.mobilesec.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class RemoteInfo {
	/**
	 * Each code constant is a string resource id, the same value create stores in code, so callers
	 * compare code against these constants.
	 */
	public static final int CODE_ADDKEY = R.string.remote_addkey_pw;
	public static final int CODE_LOCK = R.string.remote_lock_pw;
	public static final int CODE_UNLOCK = R.string.remote_unlock_pw;
	public static final int CODE_ALERT = R.string.remote_alert_pw;
	public static final int CODE_BACKUP = R.string.remote_backup_pw;
	public static final int CODE_RESTORE = R.string.remote_restore_pw;
	public static final int CODE_LOCATE = R.string.remote_locate_pw;
	public static final int CODE_TRACK = R.string.remote_track_pw;
	public static final int CODE_STOPTRACKING = R.string.remote_stoptracking_pw;
	public static final int CODE_CLEAR = R.string.remote_clear_pw;
	
	public int id;
	public String key;
	public String user;
	public String pass;
	public String key1;
	public String key2;
	public String key3;
	public int code;
	
	/**
	 * Public and static, so every caller shares one queue; update appends to it and get pops from
	 * its top.
	 */
	public static Stack<RemoteInfo> cmdStack = new Stack<RemoteInfo>();
	
	private RemoteInfo() {
		
	}
	
	/**
	 * Returns a blank instance with null strings and zero numbers, which the parsers fill field by
	 * field before full validation.
	 */
	public static RemoteInfo create() {
		return new RemoteInfo();
	}
	
	/**
	 * Checks the fields in a fixed order and returns null at the first failure, logging the
	 * reason: a numeric id, a known key, a non-null user and password, and non-null license keys.
	 * When the key is compared in the chain below, the first match wins.
	 */
	public static RemoteInfo create(Context context,
			String cmdId, String cmdKey, 
			String cmdUsername, String cmdPassword,
			String licKey1, String licKey2, String licKey3) {
		
		RemoteInfo remoteInfo = new RemoteInfo();
		
		try {
			// A null or non-numeric cmdId makes Integer.valueOf throw NumberFormatException, which
			// is caught below.
			remoteInfo.id = Integer.valueOf(cmdId);
		} catch (Exception e) {
			remoteInfo = null;
			Log.e("createRemoteInfo", "Invalid remote id");
			return remoteInfo;
		}
		
		if (cmdKey != null) {
			remoteInfo.key = cmdKey;
			if (context.getString(R.string.remote_addkey_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_addkey_pw;
			}
			else if (context.getString(R.string.remote_lock_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_lock_pw;
			}
			else if (context.getString(R.string.remote_unlock_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_unlock_pw;
			}
			else if (context.getString(R.string.remote_backup_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_backup_pw;
			}
			else if (context.getString(R.string.remote_restore_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_restore_pw;
			}
			else if (context.getString(R.string.remote_clear_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_clear_pw;
			}
			else if (context.getString(R.string.remote_locate_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_locate_pw;
			}
			else if (context.getString(R.string.remote_track_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_track_pw;
			}
			else if (context.getString(R.string.remote_stoptracking_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_stoptracking_pw;
			}
			else if (context.getString(R.string.remote_alert_pw).equalsIgnoreCase(cmdKey)) {
				remoteInfo.code = R.string.remote_alert_pw;
			}
			else {
				remoteInfo = null;
				Log.e("createRemoteInfo", "Key is invalid");
				return remoteInfo;
			}
		} else {
			remoteInfo = null;
			Log.e("createRemoteInfo", "Key is null");
			return remoteInfo;
		}
		
		if (cmdUsername != null) {
			remoteInfo.user = cmdUsername;
		} else {
			remoteInfo = null;
			Log.e("createRemoteInfo", "User is null");
			return remoteInfo;
		}
			
		if (cmdPassword != null) {
			remoteInfo.pass = cmdPassword;
		} else {
			remoteInfo = null;
			Log.e("createRemoteInfo", "Pass is null");
			return remoteInfo;
		}
		
		if (licKey1 == null || licKey2 == null || licKey3 == null) {
			remoteInfo = null;
			Log.e("createRemoteInfo",
					String.format("License keys are null: %s - %s - %s", licKey1, licKey2, licKey3));
			return remoteInfo;
		} else {
			// Only the add-key command checks license key lengths: "abcd", "abcdef" and "wxyz"
			// pass with lengths 4, 6 and 4, while any other command keeps whatever non-null keys
			// it was given, even empty ones.
			if ((remoteInfo.code == RemoteInfo.CODE_ADDKEY)
				&& (licKey1.length() != 4 || licKey2.length() != 6 || licKey3.length() != 4)) {
				remoteInfo = null;
				Log.e("createRemoteInfo", "License keys are invalid");
				return remoteInfo;
			} else {
				remoteInfo.key1 = licKey1;
				remoteInfo.key2 = licKey2;
				remoteInfo.key3 = licKey3;
			}
		}
		
		return remoteInfo;
	}
	
	/**
	 * Passes empty license keys, so every command except add-key can validate; an add-key command
	 * fails the 4, 6, 4 length check and yields null.
	 */
	public static RemoteInfo create(Context context,
			String cmdId, String cmdKey,
			String cmdUsername, String cmdPassword) {
		
		return create(context, cmdId, cmdKey, cmdUsername, cmdPassword,
				"", "", "");
	}
	
	/**
	 * Returns a stack whose top holds the lowest id, so pops come in ascending id order. For input
	 * ids 5, 2, 9, the first loop leaves 9 on top. Popping builds the list 9, then 2 appended,
	 * then 5 inserted before 2, giving 9, 5, 2. Pushing those in order leaves 2 on top.
	 */
	private static Stack<RemoteInfo> sortCmdList(ArrayList<RemoteInfo> cmdList) {
		Stack<RemoteInfo> sortCmdList = null;
		
		// Null or empty input yields an empty stack rather than null, so update can always add it.
		if (cmdList == null || cmdList.size() == 0) {
			sortCmdList = new Stack<RemoteInfo>();
			return sortCmdList;
		}
		
		sortCmdList = new Stack<RemoteInfo>();
		
		for (int i = 0; i < cmdList.size(); i++) {
			sortCmdList.push(cmdList.get(i));
		}
		
		// Ordered by descending id
		ArrayList<RemoteInfo> tempCmdList = new ArrayList<RemoteInfo>();
		
		while (sortCmdList.size() > 0) {
			if (tempCmdList.size() < 1) {
				tempCmdList.add(sortCmdList.pop());
			} else {
				RemoteInfo item = sortCmdList.pop();
				
				for (int i = 0; i < tempCmdList.size(); i++) {
					// Strict greater-than places an item after existing items with the same id;
					// for two commands with equal ids, the one earlier in the input ends nearer
					// the top and pops first.
					if (item.id > tempCmdList.get(i).id) {
						tempCmdList.add(i, item);
						item = null;
						break;
					}
				}
				
				// An item not greater than any placed id is the smallest so far and goes to the
				// end.
				if (item != null) {
					tempCmdList.add(item);
				}
			}
		}
		
		for (RemoteInfo item : tempCmdList) {
			sortCmdList.push(item);
		}
		
		return sortCmdList;
	}
	
	public static void update(ArrayList<RemoteInfo> cmdList) {
		// The field is public and assignable, so it is recreated here if something set it to null.
		if (cmdStack == null) {
			cmdStack = new Stack<RemoteInfo>();
		}
		
		Stack<RemoteInfo> cmdListTemp = sortCmdList(cmdList);
		
		// Stack is a Vector, so addAll appends the batch in bottom-to-top order above the existing
		// entries; the new batch's lowest id lands on top and is popped before any older commands.
		cmdStack.addAll(cmdListTemp);
	}
	
	public static RemoteInfo get() {
		RemoteInfo remote = null;
		
		try {
			// pop on an empty stack throws EmptyStackException; it is caught so an empty queue
			// returns null.
			remote = cmdStack.pop();
		} catch (Exception e) {
			remote = null;
		}
		
		return remote;
	}
	
	/**
	 * Reads a command document from a file path. Only elements inside a Command are read. When the
	 * Command closes, its collected fields go through the full create, and invalid commands are
	 * dropped with only a log entry. Any I/O or parse error is rethrown as a RuntimeException
	 * rather than returned.
	 */
	public static ArrayList<RemoteInfo> parse(Context context, String filePath) {
		
		ArrayList<RemoteInfo> cmdList = null;
		
		boolean done = false;
		
		RemoteInfo cmd = null;
		// The id is kept as text here because create parses it. It is reset along with cmd after
		// each Command, so a later command that lacks Cmdid fails instead of inheriting one.
		String cmdId = null;
		
		XmlPullParser xmlPullParser = Xml.newPullParser();	    
		try {
			File file = new File(filePath);
			InputStream is = new FileInputStream(file);			
			xmlPullParser.setInput(is, null);
			int eventType = xmlPullParser.getEventType();
		        
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
		            
				String name = null;
				
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT: {
						cmdList = new ArrayList<RemoteInfo>();
						break;
					}
					             
					case XmlPullParser.START_TAG:
						name = xmlPullParser.getName();
						
						if (name.equalsIgnoreCase("Command")) {
							cmd = RemoteInfo.create();
						}
						else if (cmd != null) {
							if (name.equalsIgnoreCase("CmdKey")) {
								cmd.key = xmlPullParser.nextText();
							}
							else if (name.equalsIgnoreCase("CmdUsername")) {
								cmd.user = xmlPullParser.nextText();
							}
							else if (name.equalsIgnoreCase("CmdPassword")) {
								cmd.pass = xmlPullParser.nextText();
							}
							else if (name.equalsIgnoreCase("LicKey1")) {
								cmd.key1 = xmlPullParser.nextText();
								
								// A null text is replaced by an empty string so it passes the null
								// check in create; a command with no LicKey element at all keeps
								// null here and is rejected.
								if (cmd.key1 == null) {
									cmd.key1 = "";
								}
							}
							else if (name.equalsIgnoreCase("LicKey2")) {
								cmd.key2 = xmlPullParser.nextText();
								
								if (cmd.key2 == null) {
									cmd.key2 = "";
								}
							}
							else if (name.equalsIgnoreCase("LicKey3")) {
								cmd.key3 = xmlPullParser.nextText();
								
								if (cmd.key3 == null) {
									cmd.key3 = "";
								}
							}
							else if (name.equalsIgnoreCase("Cmdid")) {
								cmdId = xmlPullParser.nextText();
							}
						}
						break;
	              
					case XmlPullParser.END_TAG:
						
						name = xmlPullParser.getName();
						
						// Child end tags never reach this branch, because nextText stops on them
						// and the loop then moves past them.
						if (name.equalsIgnoreCase("Command") && cmd != null) {
	                        
							RemoteInfo temp = null;
							
							temp = RemoteInfo.create(context, cmdId,
									cmd.key, cmd.user, cmd.pass,
									cmd.key1, cmd.key2, cmd.key3);
							
							if (temp != null) {
								cmdList.add(temp);
							}
							
							cmd = null;
							cmdId = null;
						}
						else if (name.equalsIgnoreCase("Commands")) {
	                		done = true;
	                	}
						break;
				}
	            
				eventType = xmlPullParser.next();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return cmdList;
	}
	
	/**
	 * Same logic as the file version over an in-memory byte array; a null array fails in the
	 * ByteArrayInputStream constructor and comes back as a RuntimeException.
	 */
	public static ArrayList<RemoteInfo> parse(Context context, byte[] byteContent) {
		
		ArrayList<RemoteInfo> cmdList = null;
		
		boolean done = false;
		
		RemoteInfo cmd = null;
		String cmdId = null;		
		
		XmlPullParser xmlPullParser = Xml.newPullParser();	    
		try {
			InputStream is = new ByteArrayInputStream(byteContent);			
			xmlPullParser.setInput(is, null);
			int eventType = xmlPullParser.getEventType();
		        
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
		            
				String name = null;
				
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT: {
						cmdList = new ArrayList<RemoteInfo>();
						break;
					}
					             
					case XmlPullParser.START_TAG:
						name = xmlPullParser.getName();
						
						if (name.equalsIgnoreCase("Command")) {
							cmd = RemoteInfo.create();
						}
						else if (cmd != null) {
							if (name.equalsIgnoreCase("CmdKey")) {
								cmd.key = xmlPullParser.nextText();
							}
							else if (name.equalsIgnoreCase("CmdUsername")) {
								cmd.user = xmlPullParser.nextText();
							}
							else if (name.equalsIgnoreCase("CmdPassword")) {
								cmd.pass = xmlPullParser.nextText();
							}
							else if (name.equalsIgnoreCase("LicKey1")) {
								cmd.key1 = xmlPullParser.nextText();
								
								if (cmd.key1 == null) {
									cmd.key1 = "";
								}
							}
							else if (name.equalsIgnoreCase("LicKey2")) {
								cmd.key2 = xmlPullParser.nextText();
								
								if (cmd.key2 == null) {
									cmd.key2 = "";
								}
							}
							else if (name.equalsIgnoreCase("LicKey3")) {
								cmd.key3 = xmlPullParser.nextText();
								
								if (cmd.key3 == null) {
									cmd.key3 = "";
								}
							}
							else if (name.equalsIgnoreCase("Cmdid")) {
								cmdId = xmlPullParser.nextText();
							}
						}
						break;
	              
					case XmlPullParser.END_TAG:
						
						name = xmlPullParser.getName();
						
						if (name.equalsIgnoreCase("Command") && cmd != null) {
	                        
							RemoteInfo temp = null;
							
							temp = RemoteInfo.create(context, cmdId,
									cmd.key, cmd.user, cmd.pass,
									cmd.key1, cmd.key2, cmd.key3);
							
							// Invalid commands are left out, so the returned list can be shorter
							// than the number of Command elements, or empty.
							if (temp != null) {
								cmdList.add(temp);
							}
							
							cmd = null;
							cmdId = null;
						}
						else if (name.equalsIgnoreCase("Commands")) {
	                		done = true;
	                	}
						break;
				}
	            
				eventType = xmlPullParser.next();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return cmdList;
	}
}

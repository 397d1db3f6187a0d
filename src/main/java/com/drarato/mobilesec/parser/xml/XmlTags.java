/*
 * String constants naming the XML elements of a command message: a Commands element holding
 * Command entries, each with an id, status, username, password, key, three licence keys, finish
 * time and result detail.
 */
package com.drarato.mobilesec.parser.xml;

public class XmlTags
{
	public static final String CMD_ID = "Cmdid";
	
	public static final String CMD_STATUS = "CmdStatus";
	
	public static final String CMD_USERNAME = "CmdUsername";
	
	public static final String CMD_PASSWORD = "CmdPassword";
	
	public static final String CMD_KEY = "CmdKey";
	
	public static final String CMD_LICENCEN_KEY1 = "LicKey1";
	public static final String CMD_LICENCEN_KEY2 = "LicKey2";
	public static final String CMD_LICENCEN_KEY3 = "LicKey3";
	
	public static final String CMD_FINISH_TIME = "FinishTime";
	
	public static final String CMD_RESULT_DETAIL = "ResultDetail";

	/**
	 * COMMANDS and COMMAND differ only by the trailing s, so mixing them up still compiles.
	 */
	public static final String COMMANDS = "Commands";
	
	public static final String COMMAND = "Command";
}

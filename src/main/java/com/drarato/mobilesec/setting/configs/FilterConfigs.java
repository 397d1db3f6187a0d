/*
 * Holds the filter switches in static fields and mirrors them to the shared preferences returned
 * by CMCConfig. init loads them and writes them straight back. changeConfig edits only memory and
 * clears commited. commit writes all five values and sets commited again.
 */
package com.drarato.mobilesec.setting.configs;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarato.mobilesec.CMCConfig;

public class FilterConfigs
{
	/**
	 * False after any changeConfig call until the next commit; only commit sets it true.
	 */
	public static boolean commited = false;
	public static boolean enable = true;
	public static boolean numberFilter = true;
	public static boolean keywordFilter = true;
	public static boolean smartFiter = true;
	public static int smartLevel = 2;
	
	public FilterConfigs()
	{
	}
	
	public static void init(Context context)
	{
		SharedPreferences pref = CMCConfig.getPrefs(context);
		enable = pref.getBoolean("ST_FILTER_STATE", true);
		// With the master switch off, all three sub-filters are forced false in memory; smartLevel
		// keeps its current value.
		if (!enable)
		{
			numberFilter = false;
			keywordFilter = false;
			
			smartFiter = false;
		}
		else
		{
			numberFilter = pref.getBoolean("ST_FILTER_NUMER", true);
			keywordFilter = pref.getBoolean("ST_FILTER_KEYWORD", true);
			smartFiter = pref.getBoolean("ST_FILTER_SMART", true);
			smartLevel = pref.getInt("ST_FILTER_LEVEL", 2);
		}
		// Writing back right away stores the forced false values, so turning the master switch on
		// later does not bring back the old sub-filter choices.
		FilterConfigs.commit(context);
	}
	
	public static void commit(Context context)
	{
		SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(context);
		// The stored master state is false when every sub-filter is off, e.g. enable=true with all
		// three false stores false, and the next init then treats filtering as disabled.
		editor.putBoolean("ST_FILTER_STATE", enable && (numberFilter || keywordFilter || smartFiter));
		editor.putBoolean("ST_FILTER_NUMER", numberFilter);
		editor.putBoolean("ST_FILTER_KEYWORD", keywordFilter);		
		editor.putBoolean("ST_FILTER_SMART", smartFiter);
		editor.putInt("ST_FILTER_LEVEL", smartLevel);
		editor.commit();
		commited = true;
	}
	
	/**
	 * Any key outside the four boolean keys throws a plain Exception, and a null key throws
	 * NullPointerException from equals.
	 */
	public static void changeConfig(String key, boolean value) throws Exception
	{
		if (key.equals("ST_FILTER_STATE"))
			enable = value;
		else if (key.equals("ST_FILTER_NUMER"))
			numberFilter = value;
		else if (key.equals("ST_FILTER_KEYWORD"))
			keywordFilter = value;
		else if (key.equals("ST_FILTER_SMART"))
			smartFiter = value;
		else
			throw new Exception();

		commited = false;		
	}

	/**
	 * Only ST_FILTER_LEVEL is accepted; no range check is applied to the level.
	 */
	public static void changeConfig(String key, int value) throws Exception
	{		
		if (key.equals("ST_FILTER_LEVEL"))
			smartLevel = value;
		else
			throw new Exception();
		commited = false;
	}	
}

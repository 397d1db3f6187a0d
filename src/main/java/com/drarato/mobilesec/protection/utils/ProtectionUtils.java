/*
 * Maps permissions an app requests to a deduplicated list of permission groups, looks up each
 * group's description, and picks a drawable icon for a group name. getPermissions resolves each
 * permission to its group through PackageManager and can keep only the groups whose names contain
 * one of seven keywords. isCritical and getPermissionGroupIconId match against the same keywords,
 * lowercased and by substring.
 */
package com.drarato.mobilesec.protection.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.util.Log;

import com.drarato.mobilesec.R;

import java.util.ArrayList;
import java.util.List;

public class ProtectionUtils {
	/**
	 * Substring test on the lowercased name, so "android.permission-group.LOCATION" qualifies, as
	 * does any group whose name merely contains, say, "phone".
	 */
	private static boolean isCritical(String group){
		boolean critical = false;
		group = group.toLowerCase();
		if(group.contains("sms") || group.contains("personal") ||
			group.contains("money") || group.contains("messages") ||
			group.contains("phone") || group.contains("system") ||
			group.contains("location")) {
			critical = true;
		}
		return critical;
	}
	/**
	 * Examples: "android.permission-group.SMS" gives "SMS", "com.example.FOO" gives "FOO", and a
	 * name with no dot keeps the whole string, since lastIndexOf returns -1 and the substring
	 * starts at 0.
	 */
	public static String getPermissionGroupSimpleName(String group){
		String groupName;
		String prefix = "android.permission-group.";
		if (group.toLowerCase().startsWith(prefix)) {
			groupName = group.substring(prefix.length());
		} else {
			try {
				groupName = group.substring(group.lastIndexOf('.') + 1);
			} catch (Exception ex) {
				groupName = group;
			}
		}
		return groupName;	
	}
	public static int getPermissionGroupIconId(String group){
		// The first matching branch wins, so "PERSONAL_PHONE" gets the personal-info icon because
		// "personal" is tested before "phone"; every branch overwrites this starting value.
		int id = R.drawable.permission_icon_messages;
		group = group.toLowerCase();
		if(group.contains("sms"))
			id = R.drawable.permission_icon_messages;
		else if(group.contains("personal"))
			id = R.drawable.permission_icon_personalinfo;
		else if(group.contains("money"))
			id = R.drawable.permission_icon_costmoney;
		else if(group.contains("messages"))
			id = R.drawable.permission_icon_messages;
		else if(group.contains("phone"))
			id = R.drawable.permission_icon_phonecall;
		else if(group.contains("system"))
			id = R.drawable.permission_icon_systemtools;
		else if(group.contains("location"))
			id = R.drawable.permission_icon_location;
		else
			id = R.drawable.permission_icon_generic;
		return id;
	}
	/************************* Permission **************************/
	public static List<String> getPermissions(Context ctx, boolean isCritical, String[] permissions){
		// Returns group names in first-seen order; a null array only logs and yields an empty
		// list.
		PackageManager pkMan = ctx.getPackageManager();
		List<String> grpList = new ArrayList<String>();
		
		if (permissions == null) {
			Log.d("getPermissions", "No permission is requested");
		} else {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				try {
					// An unknown permission makes this throw, and the catch drops that permission
					// from the result entirely.
					PermissionInfo perInfo = pkMan.getPermissionInfo(
							permissions[i], PackageManager.GET_META_DATA);

					// With no declared group the permission's own short name is used, so
					// "android.permission.CAMERA" enters the list as "CAMERA".
					if (perInfo.group != null) {
						permission = perInfo.group.toString();
					} else {
						permission = getPermissionGroupSimpleName(permission);
					}
					
				} catch (Exception ex) {
					continue;
				}
				// In critical mode a group is added only if it is new and its name passes
				// isCritical; otherwise any new group is added.
				if(isCritical){
					if(!grpList.contains(permission) && ProtectionUtils.isCritical(permission))
						grpList.add(permission);
				} else{
					if(!grpList.contains(permission))
						grpList.add(permission);
				}
				
				
			}
		}
		return grpList;
	}
	
	/**
	 * Returns one entry per input group in the same order, so positions stay aligned with the
	 * input; a lookup failure leaves that entry as "".
	 */
	public static List<String> getPermissionGroupDsc(Context ctx,List<String> permissionGroups){
		PackageManager pkMan = ctx.getPackageManager();
		List<String> grpDesList = new ArrayList<String>();
		
		if (permissionGroups == null) {
			Log.d("getPermissionGroupDsc", "No permission is requested");
		} else {
			for (String item: permissionGroups) {
				String des = "";
				try {
					PermissionGroupInfo perGroupInfo = pkMan.getPermissionGroupInfo(item,PackageManager.GET_META_DATA);
					des = perGroupInfo.loadDescription(pkMan).toString();
				} catch (Exception ex) {
				}
				grpDesList.add(des);
			}
		}
		
		return grpDesList;
	}
	
	
	public static List<String> getPermissionDsc(List<String> permissions){
		return null;
	}
	/************************* Permission **************************/
}

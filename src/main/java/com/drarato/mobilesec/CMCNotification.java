/*
 * Builds and posts the app's status-bar notifications from custom RemoteViews layouts. The
 * constructor maps a scan type to a string resource id, used both as the notification id and as
 * the title, plus an icon. Types with no mapping get -1, and make and finishNotification then
 * return false. The default-title types share one notification with the default layout, and each
 * other type has its own with the scan layout. make posts a fresh notification,
 * updateScanningNotification refreshes progress for scan ids only, and finishNotification posts
 * the final state with a tap target chosen from the type, detections and disinfection setting.
 */
package com.drarato.mobilesec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.drarato.mobilesec.history.activities.HistoryActivity;

public class CMCNotification {
	public static final int CLEAR = 0;
	public static final int INFECTED = 1;
	public static final int REALTIME_SCAN = 2;
	public static final int SYSTEM_SCAN = 3;
	public static final int EXTRA_SCAN = 4;
	public static final int CUSTOM_SCAN = 5;
	public static final int FULL_SCAN = 6;
	public static final int FILTER_UPDATE = 7;
	public static final int ENGINE_UPDATE = 8;
	/**
	 * DEFAULT equals CLEAR (0) and SMS equals INFECTED (1), so checks against either name match
	 * the same values.
	 */
	public static final int DEFAULT = CLEAR;
	public static final int SMS = INFECTED;
	
	private NotificationManager mNM;
	/**
	 * Holds the intent last built for a tap target. It is only written in this class.
	 */
	private Intent intent;
	private Context ctx;

	private int scanType;
	private int notiId;
	private int notiIcon;
	private int notiStatusIcon;
	private String notiTitle;
	
	public CMCNotification(Context _ctx, int _scanType)
	{
		ctx = _ctx;
		scanType = _scanType;

		mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


        //init notiId, notiIcon, notiStatusIcon, notiTitle
    	switch(scanType) {
	        // These three types share the default id, so they replace each other's notification.
	        case CMCNotification.CLEAR:
	        case CMCNotification.INFECTED:
	        case CMCNotification.REALTIME_SCAN:
	        	notiId = R.string.noti_title_default;
	        	notiIcon = R.drawable.notification_icon;
	        	notiStatusIcon = R.drawable.notification_icon;
	        	break;
	        case CMCNotification.SYSTEM_SCAN:
	        	notiId = R.string.noti_title_scan_system;
	        	notiIcon = R.drawable.notification_icon_systemscan;
	        	notiStatusIcon = R.drawable.notification_icon_systemscan;
	        	break;
	        case CMCNotification.EXTRA_SCAN:
	        	notiId = R.string.noti_title_scan_extra;
	        	notiIcon = R.drawable.notification_icon_extrascan;
	        	notiStatusIcon = R.drawable.notification_icon_extrascan;
	        	break;
	        case CMCNotification.CUSTOM_SCAN:
	        	notiId = R.string.noti_title_scan_ondemand;
	        	notiIcon = R.drawable.notification_icon_customscan;
	        	notiStatusIcon = R.drawable.notification_icon_customscan;
	        	break;
	        case CMCNotification.FULL_SCAN:
	        	notiId = R.string.noti_title_scan_full;
	        	notiIcon = R.drawable.notification_icon_fullscan;
	        	notiStatusIcon = R.drawable.notification_icon_fullscan;
	        	break;
	        default:
	        	// FILTER_UPDATE, ENGINE_UPDATE and any other value land here.
	        	notiId = -1;
    	}
    	// unsupported types have no title resource
    	notiTitle = (notiId == -1) ? null : ctx.getString(notiId);
	}
	
	/**
	 * id is compared with the default title id to pick the layout, and callers pass notiId. The
	 * result is ongoing and cannot be cleared. Callers override the flags as needed.
	 */
	private Notification createNotification(int id)
	{
		// The ongoing, lights and no-clear flags are the baseline. Both the update and the finish
		// methods overwrite them.
		Notification ntf = new Notification(notiIcon, notiTitle, System.currentTimeMillis());
		ntf.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		ntf.iconLevel = 4;
		PendingIntent contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, new Intent(ctx.getApplicationContext(), CMCDashboard.class), PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews remoteViews;
		if(id == R.string.noti_title_default) {
			remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.layout_notification_default);
			remoteViews.setTextViewText(R.id.default_notification_title, notiTitle);
			remoteViews.setImageViewResource(R.id.default_notification_image, notiStatusIcon);
		} else {
			remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.layout_notification_scan);
			remoteViews.setTextViewText(R.id.scan_notification_title, notiTitle);
			// The detail state starts green, the same colour finishNotification uses when nothing
			// was detected.
			remoteViews.setTextColor(R.id.scan_notification_detail_state, Color.rgb(107, 250, 172));
			remoteViews.setImageViewResource(R.id.scan_notification_image, notiStatusIcon);
		}
		
		ntf.contentView = remoteViews;
		ntf.contentIntent = contentIntent;
		
		return ntf;
	}
	
	public boolean make()
	{
		if(notiId == -1) {
			return false;
		} else {
			// Cancelling first removes any posted notification with this id, so a new one is
			// posted rather than the old one being updated in place.
			mNM.cancel(notiId);
			mNM.notify(notiId, createNotification(notiId));
			return true;
		}
	}
	
	public boolean updateScanningNotification(String infostate_value, String detailstate_value,int total_scanned, int total_detected)
	{
		// The progress views set below belong to the scan layout, so the default id is refused
		// along with unsupported types.
		if(notiId == -1 || notiId == R.string.noti_title_default) {
			Log.e("updateScanningNotification", "Cannot update this notification type");
			return false;
		}
		
		final Notification ntf = createNotification(notiId);
		// This drops the ongoing and lights flags set by createNotification, leaving only
		// no-clear.
		ntf.flags = Notification.FLAG_NO_CLEAR;
		
		//set intent base on scan type
		if(scanType == CMCNotification.DEFAULT || scanType == CMCNotification.REALTIME_SCAN ||scanType == CMCNotification.SMS)	{
			intent = new Intent(ctx, CMCDashboard.class);
			//Return to main screen
			ntf.contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			intent = new Intent(ctx, HistoryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 1);
			// Every tap target uses request code 0, so pending intents for the same activity
			// match. FLAG_CANCEL_CURRENT replaces the old one so the new extra is delivered.
			ntf.contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		
		ntf.contentView.setTextViewText(R.id.scan_notification_title, notiTitle);
		ntf.contentView.setTextViewText(R.id.scan_notification_info_state, infostate_value);
		ntf.contentView.setTextViewText(R.id.scan_notification_detail_state, detailstate_value);
		ntf.contentView.setTextViewText(R.id.scan_notification_info_total_scanned, Integer.toString(total_scanned));
		ntf.contentView.setTextViewText(R.id.scan_notification_info_total_detected, Integer.toString(total_detected));
		ntf.contentView.setImageViewResource(R.id.scan_notification_image, notiStatusIcon);
		
		mNM.notify(notiId, ntf);
		
		return true;
	}
	
	/**
	 * Works with both layouts and returns false for unsupported types. The view ids are chosen by
	 * notiId. The default notification stays ongoing, while scan results are removed when tapped.
	 */
	public boolean finishNotification(String infostate_value, String detailState_value, int total_scanned, int total_detected)
	{
		if(notiId == -1)
			return false;

		int info_state_id = (notiId == R.string.noti_title_default) ? 
				R.id.default_notification_info_state : R.id.scan_notification_info_state;
        
		int detail_state_id = (notiId == R.string.noti_title_default) ? 
				R.id.default_notification_detail_state : R.id.scan_notification_detail_state;
			
		int image_id = (notiId == R.string.noti_title_default) ? 
				R.id.default_notification_image : R.id.scan_notification_image;
	
		final Notification ntf = createNotification(notiId);
		ntf.flags = (notiId == R.string.noti_title_default) ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
		ntf.contentView.setTextViewText(info_state_id, infostate_value);
		ntf.contentView.setTextViewText(detail_state_id, detailState_value);
		ntf.contentView.setImageViewResource(image_id, notiStatusIcon);
		// Red when anything was detected, green otherwise.
		ntf.contentView.setTextColor(detail_state_id, (total_detected > 0) ? Color.rgb(238, 28, 36) :  Color.rgb(107, 250, 172)); 
		
		//set intent base on scan type
		if(scanType == CMCNotification.DEFAULT || scanType == CMCNotification.REALTIME_SCAN)	{

			// Reusing the live activity's own Intent means any extras put here change that Intent
			// object.
			if(CMCDashboard.instance != null) {
				intent = CMCDashboard.instance.getIntent();
			} else {
				intent = new Intent(ctx, CMCDashboard.class);
			}
			
			//Return to main screen
			ntf.contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			if(HistoryActivity.instance != null) {
				intent = HistoryActivity.instance.getIntent();
			} else {
				intent = new Intent(ctx, HistoryActivity.class);
			}
			// Target position: SMS gives 0, and nothing detected gives 1. Otherwise quarantine
			// mode gives 4, delete mode gives 2 for the default id or 1 for scan ids, and any
			// other mode gives 3. Example: a full scan with 3 detections and quarantine mode set
			// gives 4.
			if(scanType == CMCNotification.SMS)
				intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 0);
			else{ 
				if(total_detected < 1) {
					intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 1);
				} else {
					SharedPreferences pref = CMCConfig.getPrefs(ctx);
					// Both checks read ST_AUTO_DISINFECTION_MODE with disinfection-off as the
					// default, so a missing setting leads to position 3.
					boolean delete = (R.string.set_protection_title_delete == 
							pref.getInt("ST_AUTO_DISINFECTION_MODE", R.string.set_protection_title_disinfection_off)
							) ? true : false;
					
					boolean quarantine = (R.string.set_protection_title_quarantine == 
							pref.getInt("ST_AUTO_DISINFECTION_MODE", R.string.set_protection_title_disinfection_off)
							) ? true : false;
					
					if(quarantine) {
						intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 4);
					} else if(delete) {
						if(notiId == R.string.noti_title_default) {
							intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 2);
						} else {
							intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 1);
						}
					} else {
						intent.putExtra("NEW_DETECTED_POSITION_EXTRA", 3);
					}
				}
			}
			ntf.contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// Totals are written only into the scan layout's views.
		if(notiId != R.string.noti_title_default) {
			ntf.contentView.setTextViewText(R.id.scan_notification_info_total_scanned, Integer.toString(total_scanned));
			ntf.contentView.setTextViewText(R.id.scan_notification_info_total_detected, Integer.toString(total_detected));
		}
		mNM.notify(notiId, ntf);
		
		return true;
	}
	
	public void cancelAll(){
		// Removes every notification this app posted, not only this type's.
		mNM.cancelAll();
	}

}

package com.drarato.mobilesec.tracking;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.helper.FileHelper;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.web.tasks.LocationSendTask;

/**
 * Takes location fixes for a remote locate or track. Each fix is kept as a line
 * "latitude,longitude,time" of location.log and sent by LocationSendTask; a fix that could not be
 * sent stays there for the next sending. A locate ends after its first fix was sent; a track
 * (detail Integer.MAX_VALUE) runs until the service is stopped. LOCATE_DONE or TRACK_DONE then
 * carries the request id, done when a fix reached the server.
 */
public class ReportLocation extends Service implements LocationListener {
	private Intent broadcastIntent;
	private BroadcastReceiver receiver;
	private LocationManager manager;

	private boolean tracking = false;
	private boolean located = false;
	private boolean done = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Sendings that began before this service had a fix are not its own.
				if (located && "com.drarato.mobilesec.SEND_LOCATION".equals(intent.getStringExtra("cmc_remote_service_name"))) {
					if (R.string.remote_result_done == intent.getIntExtra("cmc_remote_service_status", -1))
						done = true;
					if (!tracking)
						stopSelf();
				}
			}
		};
		registerReceiver(receiver, ActionReceiver.createFilter());
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			tracking = intent.getIntExtra("cmc_remote_service_detail", 0) == Integer.MAX_VALUE;
			broadcastIntent = ActionReceiver.createBroadcastIntent(
					tracking ? "com.drarato.mobilesec.TRACK_DONE" : "com.drarato.mobilesec.LOCATE_DONE",
					intent.getIntExtra("cmc_remote_service_id", 0));
			boolean listening = false;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (manager.isProviderEnabled(provider)) {
					// a track takes a fix a minute at most
					manager.requestLocationUpdates(provider, 60000, 0, this);
					listening = true;
				}
			}
			if (!listening)
				stopSelf();
		} else
			stopSelf();
		super.onStart(intent, startId);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!tracking)
			manager.removeUpdates(this);
		located = true;
		FileHelper.appendToInternal(this, CMCConfig.LOCATION_FILE, new StringBuffer(
				location.getLatitude() + "," + location.getLongitude() + "," + location.getTime() + "\r\n"));
		LocationSendTask.start(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		manager.removeUpdates(this);
		if (receiver != null)
			unregisterReceiver(receiver);
		if (broadcastIntent != null) {
			broadcastIntent.putExtra("cmc_remote_service_status",
					done ? R.string.remote_result_done : R.string.remote_result_failed);
			sendOrderedBroadcast(broadcastIntent, null);
		}
		super.onDestroy();
	}
}

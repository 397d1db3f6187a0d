/*
 * Turns Wi-Fi on and, when it is already on but the device is offline, tries to join the first
 * open access point from a scan, asking HSDPAController to bring mobile data up as well. Both
 * enable overloads follow the same steps. If Wi-Fi is off and the device is offline, they enable
 * it and request mobile data. If Wi-Fi is on and the device is offline, they scan, skip secured
 * results, then add, enable, reconnect and save an open configuration. The boolean overload
 * returns false whenever it had to act; the int overload reports a status constant. Neither waits
 * for a connection to come up.
 */
package com.drarato.mobilesec.network.controller;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.drarato.mobilesec.web.utils.WebUtils;

import java.util.List;

public class NetworkController {
	/**
	 * WIFI_ENABLED and CONNECTED are non-negative; the negative values are the failure outcomes of
	 * enable(Context, boolean).
	 */
	public static final int WIFI_DISABLED = -1, WIFI_ENABLED = 0, CONNECTED = 1, WIFI_NOT_CONNECTED = -2,
	 	WIFI_NO_ACCESS_POINT = -3;
	
	public static boolean enable(Context context) {
		boolean ret = true;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			if (!WebUtils.isNetworkConnected(context)) {
				wifiManager.setWifiEnabled(true);
				HSDPAController.toggleON(context);
				ret = false;
			}
		} else {
			if (!WebUtils.isNetworkConnected(context)) {
				// startScan only requests a scan; getScanResults returns the latest completed
				// results, which can predate this request.
				if (wifiManager.startScan()) {
					List<ScanResult> wifiList = wifiManager.getScanResults();

					if (wifiList == null) {
						HSDPAController.toggleON(context);
						return false;
					}
					for (ScanResult network : wifiList) {
						// Matches on the whole toString text, so a result is skipped when WPA,
						// WEP, PSK or the other names appear anywhere in it, including in its
						// SSID.
						if (network.toString().contains("WPA")
								|| network.toString().contains("TKIP")
								|| network.toString().contains("WEP")
								|| network.toString().contains("PSK")
								|| network.toString().contains("CCMP")
								|| network.toString().contains("WPS")) {
							continue;
						}

						WifiConfiguration wifiConfig = new WifiConfiguration();
						// WifiConfiguration expects a text SSID in double quotes; KeyMgmt.NONE
						// describes an open network.
						wifiConfig.SSID = "\"" + network.SSID + "\"";
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

						// -1 means the configuration was rejected, so the loop moves on to the
						// next result.
						int networkId = wifiManager.addNetwork(wifiConfig);
						if (-1 == networkId) {
							Log.i("NetworkController", "addNetwork failed: " + network.toString());
							continue;
						}

						wifiManager.disconnect();
						// The false argument leaves other configured networks enabled; reconnect
						// then lets the system choose among them.
						if (!wifiManager.enableNetwork(networkId, false)) {
							Log.i("NetworkController", "enableNetwork failed: " + network.toString());
							continue;
						}
						Log.i("NetworkController", "connectNetwork: "
								+ wifiManager.reconnect());
						Log.i("NetworkController", "saveNetwork: "
								+ wifiManager.saveConfiguration());
						HSDPAController.toggleON(context);
						// Returns after the first open network that is added and enabled, without
						// waiting for it to connect.
						return false;
					}
				}
				// Reached when the scan request failed or no open network could be added and
				// enabled.
				HSDPAController.toggleON(context);
				ret = false;
			}
				
		}
		return ret;
	}

	/**
	 * @param tryConnect Neu wifi dang bat va chua ket noi, thu ket noi toi mot diem truy cap mo
	 * @return WIFI_DISABLED, WIFI_ENABLED, CONNECTED, WIFI_NOT_CONNECTED, WIFI_NO_ACCESS_POINT
	 */
	public static int enable(Context context, boolean tryConnect) {
		int ret = WIFI_ENABLED;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			if (WebUtils.isNetworkConnected(context)) {
				ret = CONNECTED;
			} else {
				// Unlike the boolean overload, mobile data is requested before Wi-Fi is enabled; a
				// refused setWifiEnabled gives WIFI_DISABLED, otherwise the result stays
				// WIFI_ENABLED.
				HSDPAController.toggleON(context);
				if (!wifiManager.setWifiEnabled(true)) {
					ret = WIFI_DISABLED;
				}
			}
		} else if (tryConnect) {
			if (WebUtils.isNetworkConnected(context)) {
				ret = CONNECTED;
			} else {
				if (wifiManager.startScan()) {
					List<ScanResult> wifiList = wifiManager.getScanResults();

					// Only null gives WIFI_NO_ACCESS_POINT; an empty list skips the loop and ends
					// as WIFI_NOT_CONNECTED.
					if (wifiList == null) {
						HSDPAController.toggleON(context);
						Log.i("NetworkController", "No access point");
						return WIFI_NO_ACCESS_POINT;
					}
					for (ScanResult network : wifiList) {
						if (network.toString().contains("WPA")
								|| network.toString().contains("TKIP")
								|| network.toString().contains("WEP")
								|| network.toString().contains("PSK")
								|| network.toString().contains("CCMP")
								|| network.toString().contains("WPS")) {
							continue;
						}

						WifiConfiguration wifiConfig = new WifiConfiguration();
						wifiConfig.SSID = "\"" + network.SSID + "\"";
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

						int networkId = wifiManager.addNetwork(wifiConfig);
						if (-1 == networkId) {
							Log.i("NetworkController", "addNetwork failed: " + network.toString());
							continue;
						}

						wifiManager.disconnect();
						if (!wifiManager.enableNetwork(networkId, false)) {
							Log.i("NetworkController", "enableNetwork failed: " + network.toString());
							continue;
						}
						Log.i("NetworkController", "connectNetwork: "
								+ wifiManager.reconnect());
						Log.i("NetworkController", "saveNetwork: "
								+ wifiManager.saveConfiguration());
						HSDPAController.toggleON(context);
						// The result stays WIFI_NOT_CONNECTED even after a network is enabled,
						// because nothing waits for the connection.
						return WIFI_NOT_CONNECTED;
					}
				}
				HSDPAController.toggleON(context);
				ret = WIFI_NOT_CONNECTED;
			}
		} else {
			// Without tryConnect the online check is skipped, so CONNECTED is never returned on
			// this path.
			ret = WIFI_ENABLED;
		}
		return ret;
	}
	
	public static boolean disable(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Mobile data is left as it is; only the result of the Wi-Fi disable request is returned.
		return wifiManager.setWifiEnabled(false);
	}
}

package com.peldavik;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi as ApConfig reads it: whether it is on, the access point's BSSID and the
 * DHCP gateway and netmask (read when this is made).
 */
public class WLANAPI {
	private WifiManager mWifiManager;
	public DhcpInfo mDhcpInfo;

	public WLANAPI(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mDhcpInfo = mWifiManager.getDhcpInfo();
	}

	public boolean Wifi_Is_Open() {
		return mWifiManager.isWifiEnabled();
	}

	/** The connected access point's BSSID, or "" when there is none. */
	public String getBSSID() {
		String bssid = mWifiManager.getConnectionInfo() == null ? null : mWifiManager.getConnectionInfo().getBSSID();
		return bssid == null ? "" : bssid;
	}

	public int getGateway() {
		return mDhcpInfo == null ? 0 : mDhcpInfo.gateway;
	}
}

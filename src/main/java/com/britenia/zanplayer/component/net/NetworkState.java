package com.britenia.zanplayer.component.net;

/**
 * 封装网络变化时一些信息
 *
 */
public class NetworkState {

    /**
     * UN_DETECT means no detection has run yet. NetworkUtils re-detects on read while the value is
     * still UN_DETECT.
     */
    public APN apn = APN.UN_DETECT;

    public String operator = "";
    /**
     * Stays -1 unless mobile detection ran. Wifi and no-network states leave it unset.
     */
    public int networkType = -1;
    public boolean proxy = false;

    /**
     * Filled only when the active network is wifi and WifiManager returned connection info.
     */
    public String bssid = ""; //BSSID address of Access Point
    public String ssid = "";  //SSID of Access Point

}

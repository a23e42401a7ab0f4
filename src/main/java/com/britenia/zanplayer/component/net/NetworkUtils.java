/*
 * Detects the active connection, classifies it as an APN value and caches it in a static
 * NetworkState, notifying NetworkChangeNotifier listeners when a refresh changes it.
 * detectNetworkState asks ConnectivityManager for the active network and returns NO_NETWORK, or
 * WIFI with SSID and BSSID, or delegates to detectMobileState, which maps operator code, radio
 * type and proxy setting to an APN. refreshNetworkState swaps the cache and picks the event to
 * fire. getNetworkState and isNetworkAvailable re-detect only for certain cached APNs. The cache
 * is first filled during class initialization using ZanplayerApplication.getInstance(), so this
 * class must first be used after that instance exists.
 */
package com.britenia.zanplayer.component.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.britenia.zanplayer.base.ZanplayerApplication;

/***
 *  获取网络信息的工具类
 */
public class NetworkUtils {

	public static final byte TYPE_CMCC = 1;
	public static final byte TYPE_CTCC = 2;
	public static final byte TYPE_WIFI = 3;
	public static final byte TYPE_OTHER = 4;

	public static final int OPERATOR_MOBILE = 0;
	public static final int OPERATOR_UNICOM = 1;
	public static final int OPERATOR_TELECOM = 2;
	public static final int OPERATOR_UNKNOWN = -1;
	
	/**
	 * 检查飞行模式是否打开
	 */
    public static boolean isAirplaneModeOn(Context context) {  
        // A missing setting reads as the default 0, which counts as off.
        return Settings.System.getInt(context.getContentResolver(),  
                                      Settings.System.AIRPLANE_MODE_ON, 0) == 1;  
    }

	/** 缓存网络信息 */
	private static boolean networkAvailable = true;
	/**
	 * networkAvailable is declared and initialized above this line, so the value
	 * detectNetworkState writes here is not overwritten afterwards.
	 */
	private static NetworkState currentState = detectNetworkState(ZanplayerApplication.getInstance());
	private static boolean hotWifi = false;
	
	public static APN getApn(){
		return getNetworkState().apn ;
	}

	/** 获取当前网络类型 (这里根据 APN信息得到,并没有通过HOST地址解析获取.所以有些APN对应的实际网络类型无法判断,如cmwap 联通代理等*/
	public static int getNetworkType(){
		// Checks run in the order WIFI, CTCC, CMCC. Any other APN, including LTE and NO_NETWORK,
		// gives TYPE_OTHER.
		int type = TYPE_OTHER;
		if (NetworkUtils.isWifi()){
			type = TYPE_WIFI;
		}else if (NetworkUtils.isChinaTelecomNet()){
			type = TYPE_CTCC;
		}else if (NetworkUtils.isChinaMobileNet()){
			type = TYPE_CMCC;
		}
		return type;
	}
	
	/**
	 * 当前是否连接上了热点WIFI
	 */
	public static boolean isHotWifi() {
		// Only reflects what setHotWifi last stored; detection never changes it.
		return hotWifi;
	}

	private static NetworkState detectMobileState(Context context){
		NetworkState state = new NetworkState();
		// The proxy flag decides between the WAP and NET variant in each branch below.
		state.proxy = isProxySet();

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephonyManager.getNetworkOperator();
		state.operator = operator;
		int netType = telephonyManager.getNetworkType();
		state.networkType = netType;
		// LTE is decided before the operator is looked at, so an LTE link on code 46000 is
		// APN.LTE, not CMNET.
		if(netType == TelephonyManager.NETWORK_TYPE_LTE){
			state.apn = APN.LTE;
			return state;
		}
		
		// Example: operator 46001 with NETWORK_TYPE_HSPA and no default proxy host gives NET3G;
		// with a proxy host it gives WAP3G.
		switch (getOperatorType(operator)) {
		case OPERATOR_MOBILE:
			if (netType == TelephonyManager.NETWORK_TYPE_GPRS
					|| netType == TelephonyManager.NETWORK_TYPE_EDGE) {
				if(state.proxy){
					state.apn = APN.CMWAP;
				}else{
					state.apn = APN.CMNET;
				}
			} else {
				if(state.proxy){
					state.apn = APN.UNKNOW_WAP;
				}else{
					state.apn = APN.UNKNOWN;
				}
			}
			break;
			
		case OPERATOR_UNICOM:
			if (netType == TelephonyManager.NETWORK_TYPE_GPRS
					|| netType == TelephonyManager.NETWORK_TYPE_EDGE) {
				if(state.proxy){
					state.apn = APN.UNIWAP;
				}else{
					state.apn = APN.UNINET;
				}
			} else if (netType == TelephonyManager.NETWORK_TYPE_UMTS
					|| netType == TelephonyManager.NETWORK_TYPE_HSPA
					|| netType == TelephonyManager.NETWORK_TYPE_HSDPA
					|| netType == TelephonyManager.NETWORK_TYPE_HSPAP) {
				
				if(state.proxy){
					state.apn = APN.WAP3G;
				}else{
					state.apn = APN.NET3G;
				}
				
			} else {
				if(state.proxy){
					state.apn = APN.UNKNOW_WAP;
				}else{
					state.apn = APN.UNKNOWN;
				}
			}
			break;
		// For OPERATOR_TELECOM the radio type is ignored and only the proxy flag matters.
		case OPERATOR_TELECOM:
			if(state.proxy){
				state.apn = APN.CTWAP;
			}else{
				state.apn = APN.CTNET;
			}
			break;
		// Empty or unlisted operator codes come back as OPERATOR_UNKNOWN and land here.
		default:
			if(state.proxy){
				state.apn = APN.UNKNOW_WAP;
			}else{
				state.apn = APN.UNKNOWN;
			}
			break;
		}
		
		return state;
	}

	public static NetworkState getNetworkState() {
		// Every path of detectNetworkState sets an APN other than UN_DETECT. After the first
		// detection, this returns the cached state until refreshNetworkState runs again, directly
		// or through isNetworkAvailable.
		if (currentState.apn == APN.UN_DETECT) {
			refreshNetworkState();
		}
		return currentState;
	}

	private static NetworkState detectNetworkState(Context context) {
		NetworkState state = new NetworkState();

		NetworkInfo info = null;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				info = connectivity.getActiveNetworkInfo();
			}

			// No active network, or one that is not available, is reported as NO_NETWORK and
			// clears networkAvailable.
			if (info == null || !info.isAvailable()) {
				networkAvailable = false;
				state.apn = APN.NO_NETWORK;
				return state;
			}

		} catch (Exception e) {
			// 查询失败时按有网络继续检测
		}

		// Also reached when the query threw; info is then null, so the mobile branch below is
		// taken.
		networkAvailable = true;

		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			state.apn = APN.WIFI;
			WifiManager wm = (WifiManager)ZanplayerApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				try {
					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						state.bssid = wi.getBSSID();
						state.ssid = wi.getSSID();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			return state;
		} else {
			state = detectMobileState(context);
			return state;
		}
	}

	public static int getOperatorType(String operator) {
		int type = OPERATOR_UNKNOWN;
		
		if(TextUtils.isEmpty(operator)){
			return type;
		}
		
		// Exact string match: three codes map to OPERATOR_MOBILE, one each to OPERATOR_UNICOM and
		// OPERATOR_TELECOM, and anything else stays OPERATOR_UNKNOWN.
		if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
			type = OPERATOR_MOBILE;
		} else if (operator.equals("46001")) {
			type = OPERATOR_UNICOM;
		} else if (operator.equals("46003")) {
			type = OPERATOR_TELECOM;
		}
		
		return type;
	}

	/**
	 * @return 返回Wifi信号强度等级[0,5)，获取失败时返回-1
	 */
	public static int getWifiSignalLevel() {
		int rssi = -1;
		WifiManager wifiMgr = (WifiManager)ZanplayerApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null) {
			try {
				WifiInfo wi = wifiMgr.getConnectionInfo();
				if (wi != null) {
					rssi = wi.getRssi();
					
					// With 5 levels the result lies in 0 to 4; any exception or missing WifiInfo
					// falls through to -1.
					return WifiManager.calculateSignalLevel(rssi, 5);
				}
				
			} catch (Throwable t) {
			}
		}
		return -1;
	}

	/**
	 * 判断是否使用的中国移动网络
	 */
	public static boolean isChinaMobileNet() {
		APN apn = getApn();
		
		return apn == APN.CMNET
				|| apn == APN.CMWAP;
	}
	
	/**
	 * 判断是否使用的中国电信网络
	 */
	public static boolean isChinaTelecomNet() {
		APN apn = getApn();
		
		return apn == APN.CTWAP
				|| apn == APN.CTNET;
	}

	/**
	 * 查询当前是否已连接移动网络
	 */
	public static boolean isNetworkConnected(Context context){
		boolean isConnected = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if(ni != null){
				if(ni.isConnected()){
					// Queries the system directly rather than the cache. Only mobile connection
					// types count, so a connected Wi-Fi, or no active network, yields false.
					switch(ni.getType()){
						case ConnectivityManager.TYPE_MOBILE_DUN:
						case ConnectivityManager.TYPE_MOBILE:
						case ConnectivityManager.TYPE_MOBILE_HIPRI:
						case ConnectivityManager.TYPE_MOBILE_MMS:
						case ConnectivityManager.TYPE_MOBILE_SUPL:
							isConnected = true;
							break;
						default:
							isConnected = false;
							break;
					}
				}
			}
		}
		
		return isConnected;
	}
	
	public static boolean isNetworkAvailable() {
		// Re-detects while the cache is UN_DETECT or NO_NETWORK, so a recovered link is seen on
		// the next call and fires onConnected. While a connection is cached, the stored flag is
		// returned without checking again.
		if (currentState.apn == APN.UN_DETECT || currentState.apn == APN.NO_NETWORK) {
			refreshNetworkState();
		}

		return networkAvailable;
	}

	/**
	 * 获取是否设置代理
	 */
	public static boolean isProxySet() {
		String proxyHost = Proxy.getDefaultHost();
		// Any non-empty default proxy host counts as a proxy.
		return !TextUtils.isEmpty(proxyHost);
	}

	/**
	 * 判断是否 使用wifi连接
	 */
	public static boolean isWifi() {
		return getApn() == APN.WIFI;
	}

	
	public static void refreshNetworkState() {
		// The old APN and SSID are captured before the swap so the new state can be compared with
		// them.
		APN oldAPN = currentState.apn;
		String oldSSId = currentState.ssid;
		
		NetworkState newState = detectNetworkState(ZanplayerApplication.getInstance());
		
		currentState = newState;
		
		// Example: NO_NETWORK to WIFI fires onConnected(WIFI); WIFI to NO_NETWORK fires
		// onDisconnected(WIFI); WIFI to LTE fires onChanged(WIFI, LTE).
		if (oldAPN != currentState.apn) {
			if (oldAPN == APN.NO_NETWORK) {
				NetworkChangeNotifier.getInstance().notifyConnected(currentState.apn);
			} else if (currentState.apn == APN.NO_NETWORK) {
				NetworkChangeNotifier.getInstance().notifyDisconnected(oldAPN);
			} else {
				NetworkChangeNotifier.getInstance().notifyChanged(oldAPN, currentState.apn);
			}
		} else if (oldAPN == APN.WIFI && currentState.apn == APN.WIFI) {
		    if (!TextUtils.isEmpty(oldSSId)) {
			    if (!oldSSId.equals(currentState.ssid)) {
			        NetworkChangeNotifier.getInstance().notifyChanged(oldAPN, currentState.apn);
			    }
		    }
		}
	}

	/**
	 * 设置当前是否连接上了热点WIFI；
	 */
	public static void setHotWifi(boolean hotWifi) {
		NetworkUtils.hotWifi = hotWifi;
	}

}

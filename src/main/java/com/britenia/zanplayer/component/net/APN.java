package com.britenia.zanplayer.component.net;

/**
 * 接入点类型
 */
public enum APN {
	/** No detection has run yet. */
	UN_DETECT,
	NO_NETWORK,
	WIFI,
	/** China Mobile */
	CMWAP,
	CMNET,
	/** China Unicom */
	UNIWAP,
	UNINET,
	WAP3G,
	NET3G,
	/** China Telecom */
	CTWAP,
	CTNET,
	LTE,
	/** A proxied (WAP) connection not matched above. */
	UNKNOW_WAP,
	UNKNOWN
}

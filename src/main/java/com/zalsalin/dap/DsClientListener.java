/*
 * Callbacks that DsClient13Wrapper invokes to report connection, on/off and profile events to its
 * owner.
 */
package com.zalsalin.dap;

interface DsClientListener
{
	void onClientConnected2();
	void onClientDisconnected2();
	void onDolbySurroundOn2(boolean on);
	void onProfileSelected2(int profileIndex);
	void onProfileNameChanged2(int profileIndex, String name);
	void onProfileSettingsChanged2(int profileIndex);
}

/*
 * Reads the active network from ConnectivityManager and returns its type name, such as WIFI or
 * MOBILE.
 */
package com.jh.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	/**
	 * 当前网络类型：WIFI、MOBILE 等，无网络为 NONE
	 */
	public static String getCurrentNetType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which gives the fixed text NONE.
		return info == null ? "NONE" : info.getTypeName();
	}
}

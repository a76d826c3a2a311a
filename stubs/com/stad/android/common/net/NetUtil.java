/*
 * Stand-in for the network helper of an outside Android library that is not published anywhere
 * this project can fetch it from: only the members the app calls. It asks Android's
 * ConnectivityManager whether a network is connected.
 */
package com.stad.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	public enum ConnectionPreference {
		ANY
	}

	public static boolean checkNetworkConnection(Context context, ConnectionPreference preference) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}

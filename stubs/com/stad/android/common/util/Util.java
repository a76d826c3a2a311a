/*
 * Stand-in for the string helper of an outside Android library that is not published anywhere this
 * project can fetch it from: only the member the app calls.
 */
package com.stad.android.common.util;

public class Util {
	public static boolean StringIsNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
}

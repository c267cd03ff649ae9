/*
 * Logs every message at error level under one fixed tag, whatever its severity.
 */
package com.symerio.buca.util;

import android.util.Log;

/**
 * Short logging helper: writes the message at error level under one tag.
 */
public class L {
	private static final String TAG = "BUCA";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}

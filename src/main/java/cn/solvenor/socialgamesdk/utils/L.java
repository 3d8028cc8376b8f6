/*
 * Writes debug, info and error lines to logcat under one tag. String.valueOf turns a null message
 * into the text "null", and handleException also logs the stack trace.
 */
package cn.solvenor.socialgamesdk.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class L {
	private static final String TAG = "SocialGameSDK";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void handleException(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}

/*
 * Static readers of device facts: screen size and density from the display metrics, the Wi-Fi MAC,
 * the IMEI, connectivity and the package name. The two identifier readers catch any failure, log
 * it through L and return null, so callers must accept null. The other readers let failures pass
 * through.
 */
package cn.solvenor.socialgamesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Facts about the device that the SDK sends to its server.
 */
public class DeviceConfig {

	/**
	 * Width first, then height, in pixels as the display metrics report them now.
	 */
	public static int[] getScreenWidthAndHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * A String, so that RequestParams sends it as a form field.
	 */
	public static String getDpi(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
	}

	public static String getDisplayResolution(Context context) {
		int[] wh = getScreenWidthAndHeight(context);
		// Example: 1080 by 1920 pixels gives "1080x1920".
		return wh[0] + "x" + wh[1];
	}

	/**
	 * null where there is no Wi-Fi service or the platform refuses the address.
	 */
	public static String getMac(Context context) {
		try {
			// Uses the application context. A null service or connection info throws inside the
			// try, and the method then returns null.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			L.handleException(e);
			return null;
		}
	}

	/**
	 * The IMEI, or null where there is no phone or the platform refuses it.
	 */
	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			L.handleException(e);
			return null;
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, so the result is false rather than an
		// exception.
		return info != null && info.isConnected();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}

/*
 * Static Android helpers that read the device's Android ID, model and Wi-Fi MAC address, prepare a
 * fullscreen window, look up installed packages, check strings for emptiness and test whether
 * AppConfig.language is Chinese. getWifiMacCached builds on getWifiMacAddress. It stores each
 * non-empty address in the PREFERENCES shared preferences and falls back to that stored value when
 * a fresh read comes back empty.
 */
package com.zalvobex.launcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

public class DeviceUtils {

	/**
	 * Public and not final, so changing either value moves where getWifiMacCached reads and writes
	 * its cache.
	 */
	public static String prefsName = "PREFERENCES";
	public static String wifiMacKey = "WIFI_MAC";

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * requestFeature must run before the activity sets its content view, or Android throws, so
	 * call this early in onCreate.
	 */
	public static void setupFullscreenWindow(Activity activity) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.requestFeature(Window.FEATURE_NO_TITLE);
	}

	public static boolean isChineseLanguage() {
		// True only for "zh" in any letter case; a null or empty language gives false.
		return !TextUtils.isEmpty(AppConfig.language)
				&& AppConfig.language.equalsIgnoreCase("zh") ? true : false;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean allThreeNotEmpty(String str1, String str2, String str3) {
		if (!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)
				&& !TextUtils.isEmpty(str3)) {
			return true;
		}
		return false;
	}

	public static boolean allFourNotEmpty(String str1, String str2,
			String str3, String str4) {
		if (!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)
				&& !TextUtils.isEmpty(str3) && !TextUtils.isEmpty(str4)) {
			return true;
		}
		return false;
	}

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName) {
		// Whitespace-only names count as absent here, unlike isPackageInstalled, which rejects
		// only null and "". A missing package is logged and gives null.
		if (packageName == null || packageName.trim().equals("")) {
			return null;
		}
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	private static PackageInfo getPackageInfoSafe(PackageManager pm,
			String packageName) {
		PackageInfo packageInfo = null;
		if (!TextUtils.isEmpty(packageName) && pm != null) {
			try {
				packageInfo = pm.getPackageInfo(packageName,
						PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return packageInfo;
	}
	
	public static String getDeviceModel(Context context) {
		return Build.MODEL;
	}
	
	public static int getVersionCode(PackageManager pm, String packageName) {
		PackageInfo packageInfo = getPackageInfoSafe(pm, packageName);
		// -1 stands for an empty name, a null manager or a package that is not installed.
		return packageInfo != null ? packageInfo.versionCode : -1;
	}
	
	public static String getWifiMacAddress(Context context) {
		String mac = "";
		// Any exception, such as a null Wi-Fi service, is logged and leaves mac as "".
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				mac = wifiManager.getConnectionInfo().getMacAddress();
			}else{
				// Briefly switch Wi-Fi on to read the address, then switch it off again
				boolean enable = wifiManager.setWifiEnabled(true);
				if (enable) {
					try {
						mac = wifiManager.getConnectionInfo().getMacAddress();
					} finally {
						// The finally block switches Wi-Fi back off even if reading the address
						// throws.
						wifiManager.setWifiEnabled(false);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mac;
	}
	
	public static String getWifiMacCached(Context context) {
		String mac = DeviceUtils.getWifiMacAddress(context);
		SharedPreferences pReferences = context.getSharedPreferences(
				DeviceUtils.prefsName, Context.MODE_PRIVATE);
		// TextUtils.isEmpty treats both "" and null as empty, so a failed read returns the last
		// stored address, or "" if none was ever saved. commit writes the new value synchronously.
		if (TextUtils.isEmpty(mac)) {
			mac = pReferences.getString(DeviceUtils.wifiMacKey, "");
		} else {
			SharedPreferences.Editor editor = pReferences.edit();
			editor.putString(DeviceUtils.wifiMacKey, mac);
			editor.commit();
		}
		return mac;
	}

}

/*
 * Holds process-wide mutable static settings read elsewhere: target package and activity names,
 * feature switches, version and channel strings, language, and base URLs with service paths that
 * callers join into request addresses.
 */
package com.zalvobex.launcher.util;

public class AppConfig {

    public static String packageName = "com.fennolor.cklstore";

    public static String mainActivityName = "com.fennolor.cklstore.MainActivity";

    public static boolean loginRegionsEnabled = true;

    public static boolean cklEnabled = true;

    public static boolean debugMode = false;

    public static String appVersion = "0";

    public static String channel = "0";

    public static String serverUrl = "http://203.0.113.10/IFRSA/";

    public static String rsaServicePath = "RSACode.asmx/";

    public static String language = "zh";

    public static String timeZoneId;

    /**
     * UpdateManager.parseUpdateInfo appends padFileUrlPath to this base to build its update query
     * address.
     */
    public static String apkServerUrl = "http://203.0.113.10/IFRSA/";

    public static String padFileUrlPath = "ANAservice.asmx/GetPadFileURL";
}

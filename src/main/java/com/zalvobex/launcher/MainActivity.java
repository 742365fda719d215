/*
 * Runs the launcher's home screen: it loads a catalog of app tiles, shows it as a paged grid with
 * a series bar, and starts the tile apps with login data attached. A CatalogLoadTask fetches the
 * catalog from the server, or else from cached preferences or a bundled asset, and parses it.
 * mainHandler then posts an init step that fills the download groups, draws the logo and
 * background, and runs any launch that was waiting for login. Login comes from LoginActivity
 * results or from an auto-login that intent extras start. A successful login starts a Wi-Fi
 * discovery of a classroom server, and udpHandler takes the found address into CommService.
 * Broadcasts from CommService drive commState and the status line, which shares its screen slot
 * with the rotating message ticker.
 */
package com.zalvobex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.systemagent.ISystemAgent;

import com.zalvobex.launcher.center.AppDownloadInfo;
import com.zalvobex.launcher.center.AppInfo;
import com.zalvobex.launcher.center.CenterDownloadService;
import com.zalvobex.launcher.custom.AppItem;
import com.zalvobex.launcher.custom.AppSelectAdapter;
import com.zalvobex.launcher.custom.CustomViewPager;
import com.zalvobex.launcher.discovery.DeviceDiscovery;
import com.zalvobex.launcher.pager.ItemPagerAdapter;
import com.zalvobex.launcher.progress.LoadingDialog;
import com.zalvobex.launcher.login.LoginActivity;
import com.zalvobex.launcher.login.LoginHelper;
import com.zalvobex.launcher.login.LoginInfoActivity;
import com.zalvobex.launcher.login.WebActivity;
import com.zalvobex.launcher.service.CommService;
import com.zalvobex.launcher.util.AppLister;
import com.zalvobex.launcher.util.AsyncImageLoader;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.ConfigParser.MessageInfo;
import com.zalvobex.launcher.util.ConfigParser.PageInfo;
import com.zalvobex.launcher.util.ConfigParser.PageItem;
import com.zalvobex.launcher.util.ConfigParser.ParsedConfig;
import com.zalvobex.launcher.util.ConfigParser.SeriesInfo;
import com.zalvobex.launcher.util.DeviceHelper;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.util.StoragePaths;
import com.zalvobex.launcher.util.StreamUtils;
import com.zalvobex.launcher.util.UpdateManager;
import com.zalvobex.launcher.views.basic.ActionBarCompat;
import com.zalvobex.launcher.views.basic.ActionBarScrollLine;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser;
import com.google.gson.Gson;
import com.pep.platform.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ViewSwitcher.ViewFactory so that makeView can build the text views that
 * advTextSwitcher rotates between.
 */
public class MainActivity extends Activity implements ViewSwitcher.ViewFactory {
    // main handler messages
    private static final int launcherAction_homePage = 1001;
    private static final int launcherAction_loadCatalog = 1002;
    /**
     * Carries a page index in arg1; the handler scrolls the series bar to that page's button.
     */
    private static final int launcherAction_pageSelect = 1020;
    private static final int launcherAction_init = 1030;
    /**
     * Carries the tapped PageItem in obj, or a null obj with arg1 == 1 to turn back a page or arg2
     * == 1 to turn forward.
     */
    private static final int launcherAction_item = 2001;
    private static final int launcherAction_delApp = 2002;
    private static final int launcherAction_addApps = 2003;
    private static final int launcherAction_updateWifiIcon = 2011;
    private static final int launcherAction_reloadCatalog = 2012;
    /**
     * Carries the index of the message to show in arg1; each showing posts the next index.
     */
    private static final int launcherAction_showNextAd = 2013;
    private static final int launcherAction_showLoadingDlg = 2014;
    private static final int launcherAction_hideLoadingDlg = 2015;
    private static final int launcherAction_openBrowser = 2016;
    private static final int launcherAction_updateCheckNothing = 2021;
    private static final int launcherAction_noop = 2022;
    private static final int launcherAction_autoLoginFinished = 2023;

    // activity request codes
    private static final int launcherAction_login = 1001;
    /**
     * These request codes reuse values of the handler codes above, such as 1001 and 1002. They go
     * only to startActivityForResult and come back only through onActivityResult, so the two sets
     * never meet.
     */
    private static final int launcherAction_loginInfo = 1002;
    private static final int launcherAction_downloadCenter = 1003;
    private static final int launcherAction_deviceManage = 1006;
    private static final int launcherAction_settingMgr = 1007;
    private static final int launcherAction_deviceMgr = 1008;
    private static final int launcherAction_modify = 1009;
    private static final int launcherAction_wifi = 1010;

    // communication states
    private static final int STATUS_DEFAULT = 0;
    /**
     * Values for commState. The discovery callbacks and udpHandler act on a found server only
     * while the state is STATUS_DISCOVERING.
     */
    private static final int STATUS_DISCOVERING = 1;
    private static final int STATUS_SERVER_FOUND = 2;
    private static final int STATUS_COMM_CONNECTED = 3;
    private static final int STATUS_COMM_DISCONNECT = 4;
    private static final int STATUS_DIGIT_CLASS = 5;
    private static final int STATUS_FILE_RECVING = 6;

    /**
     * Passed to CommService in the "BoardcastString" extra, and the only action that udpFilter
     * accepts, so the service's broadcasts reach udpReceiver under this name.
     */
    private static final String COMM_SERVICE_BOARDCAST_ACTION = "com.zalvobex.launcher.service.boardcast";
    /**
     * Used to start and stop CommService within this package, and also handed to launched apps in
     * the "CommServiceAction" bundle entry.
     */
    private static final String defaultServiceAction = "com.zalvobex.launcher.service.CommService";

    /**
     * Static, so it is shared by every instance. It is set in agentConnection once the bind
     * succeeds, and it is null before that and after a disconnect.
     */
    private static ISystemAgent systemAgent;
    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * When false, the load task does not fetch the catalog background and applyBackground leaves
     * the pager background unchanged.
     */
    public static boolean backgroundEnabled = true;

    public static String getLogoUrl() {
        return logoUrl;
    }

    public static String getLogoPath() {
        return logoPath;
    }

    /**
     * Built by the load task as catalog.resUrl plus the edition's logo name, and reset to "" when
     * the parsed catalog has no edition. The init step uses an empty value to pick the built-in
     * logo.
     */
    private static String logoUrl = "";
    private static Drawable logoDrawable = null;
    private static String logoPath = "";

    public static String getBackgroundUrl() {
        return backgroundUrl;
    }

    private static String backgroundUrl = "";

    /**
     * Defaults in use until config.properties overrides them in loadConfig; when the flag is on,
     * the URL goes to the login screens and to launched apps.
     */
    private static boolean zznAccountEnabled = true;
    private static String zznAccountUrl = "https://ex.platform.example/ZZNAccount.asmx/";

    /**
     * Sent with each server catalog request and saved next to the cached catalog. applyLoginIntent
     * replaces it with the region key, and a change there triggers a catalog reload.
     */
    private static String ckplKey = "PEPForclassS";

    /**
     * When true, the load task tries the server before the cached or bundled catalog. onCreate and
     * reloadCatalog set it.
     */
    private static boolean useOnlineData = false;

    /**
     * 0 means logged out and any other value means logged in. onLoginSuccess sets it to 1, and
     * launched apps see "status" true only for exactly 1.
     */
    public static int loginState = 0;

    public static ISystemAgent getSystemAgent() {
        return systemAgent;
    }

    private ActionBarCompat actionBar;
    private ActionBarScrollLine scrollLine;
    private LinearLayout pagePointLayout;
    private ImageView[] pagePoints;
    private CustomViewPager mainPager;
    private ItemPagerAdapter pagerAdapter;

    private TextSwitcher advTextSwitcher;
    private ArrayList<MessageInfo> adItems;

    private ParsedConfig catalog;

    private LauncherApplication app;
    private LoadingDialog loadingDialog = null;

    private TextView udpStatusText;

    private TextView downloadCenterBtn;
    private TextView downloadCountText;
    private TextView storeBtn;
    private TextView manageBtn;
    private TextView loginBtn;

    private ImageView headLogoIcon;

    private TextView settingBtn;
    private TextView syncBtn;
    private TextView wifiBtn;

    /**
     * Rebuilt together in rebuildPager. The first maps each flat page index to its series id; the
     * second maps each series id to that series' last page index, because later puts overwrite
     * earlier ones.
     */
    private Map<Integer, String> pageIdByIndex = null;
    private Map<String, Integer> indexByPageId = null;

    private CatalogLoadTask loadTask = null;
    /**
     * Set by the load task when the catalog text came from the server. When it is false,
     * onPostExecute posts launcherAction_updateCheckNothing.
     */
    private boolean fromServer = false;
    /**
     * Gates startInitialLoad so that a load starts once; reloadCatalog sets it back to true to
     * allow the next one.
     */
    private boolean firstLoad = true;
    private String imageCacheDir;

    /**
     * A launch held back until login succeeds. startPendingLaunch replays it and clears it, and a
     * cancelled login clears it as well.
     */
    private String pendingPackage = "";
    private String pendingName = "";
    private int pendingType = 0;

    /**
     * When true, the next page selection snaps the scroll line to that page and then clears the
     * flag.
     */
    private boolean pendingScroll;

    private GridView popupAppGrid;
    private Button popupConfirmButton;
    private AppSelectAdapter appSelectAdapter;
    private PopupWindow appSelectPopup;
    private ArrayList<AppItem> appItems;

    private int wifiIconWidth;
    private int wifiIconHeight;

    /**
     * Auto-login inputs read from the starting intent. hasLoginCredentials decides from these
     * whether onPostExecute starts LoginHelper.
     */
    private String usernameExtra;
    private String passwordExtra;
    private String sourceFrom;
    private String tokenExtra;
    private String serverNamespace;

    /**
     * Set just before the auto-login starts, so that the finish message can log how many
     * milliseconds the login took.
     */
    private long loginStartTime;

    //zhizhiniao user info
    public static String userName = "";
    /**
     * Session data for the logged-in user, static so that it outlives this activity instance.
     * applyLoginIntent fills it, logout clears the name fields, and startAppWithBundle and
     * openLoginInfo pass it on.
     */
    public static String password = "";
    public static String nickName = "";
    public static String realName = "";
    public static String headImage = "";
    public static String usernameHexEncr = "";
    public static String sessionId = "";
    public static String desKey = "";
    public static String publicKey = "";
    public static String uid = "";
    public static String zznUserInfoJson = "";
    public static String token = "";

    /**
     * Maps a time-zone id to {server base URL, service path, channel}. loadConfig uses the entry
     * for the device zone when one exists, else "Default", and only when config.properties gave no
     * server.
     */
    private static final Map<String, String[]> serverConfigs = new HashMap<String, String[]>();

    static {
        serverConfigs.put("Default", new String[]{"https://ex.platform.example/", "ANAservice.asmx/", "0"});
        serverConfigs.put("Asia/Shanghai", new String[]{"https://ex.platform.example/", "ANAservice.asmx/", "1"});
    }

    /**
     * One listener shared by the header buttons, the bottom bar buttons and the message ticker,
     * told apart by view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.actionbar_compat_head_btn_download_center:
                    openApkManager();
                    break;
                case R.id.actionbar_compat_head_btn_store:
                    openStore();
                    break;
                case R.id.actionbar_compat_head_btn_login:
                    // Logged out opens the login screen; logged in opens the account screen, whose
                    // OK result logs the user out.
                    if (loginState == 0) {
                        openLoginPage();
                    } else {
                        openLoginInfo();
                    }
                    break;
                case R.id.actionbar_compat_head_btn_manage:
                    // The manage and setting buttons both pass through PasswordActivity. The
                    // request code tells onActivityResult whether to open the device manager or
                    // switch into edit mode.
                    Intent intent = new Intent(MainActivity.this, PasswordActivity.class);
                    startActivityForResult(intent, launcherAction_deviceMgr);
                    break;
                case R.id.main_adv_text:
                    // The tag holds the link of the message on show, which showNextAd sets, or ""
                    // when it has none.
                    String url = (String) view.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }

                        Uri uri = Uri.parse(url);
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent1);
                    }
                    break;
                case R.id.main_setting_btn:
                    // While in edit mode the button acts as "finish" and leaves edit mode at once,
                    // with no password check.
                    if (pagerAdapter.getEditMode()) {
                        toggleSettingMode();
                    } else {
                        Intent intent1 = new Intent(MainActivity.this, PasswordActivity.class);
                        startActivityForResult(intent1, launcherAction_settingMgr);
                    }
                    break;
                case R.id.main_sync_btn:
                    reloadCatalog(true);
                    break;
                case R.id.main_wifi_btn:
                    // NO_HISTORY keeps the system Wi-Fi picker off the back stack. Its result code
                    // only triggers an icon refresh in onActivityResult.
                    Intent wifiIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    wifiIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(wifiIntent, launcherAction_wifi);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so the discovery and connection state carries over to a new activity instance. It is
     * read and written only through the synchronized getter and setter.
     */
    private static int commState = STATUS_DEFAULT;

    /**
     * Holds the latest phone signal reading. updateWifiIcon uses it for the icon when there is no
     * Wi-Fi connection but mobile data is connected.
     */
    public class SignalListener extends PhoneStateListener {
        int gsmStrength = 0;
        String dbmText = "";

        public int getDbm() {
            // Integer.MIN_VALUE stands for "no reading" when dbmText is empty or not a number.
            // updateWifiIcon maps it to the weakest icon, wifi_1.
            int dbm = Integer.MIN_VALUE;
            try {
                dbm = Integer.parseInt(dbmText);
            } catch (Exception e) {
            }
            return dbm;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            gsmStrength = signalStrength.getGsmSignalStrength();
            FileLogger.logError(logTag, "lastStrength=" + gsmStrength);
            try {
                // getDbm is called through reflection on the Method that initSignalListener looked
                // up, and its result is kept as text for getDbm above to parse.
                dbmText = getDbmMethod.invoke(signalStrength).toString();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            FileLogger.logError(logTag, "signalstrength=" + dbmText);
        }
    }

    private SignalListener signalListener;
    private Method getDbmMethod;

    /**
     * Picks the network label and the signal icon. A connected Wi-Fi with a BSSID comes first,
     * then connected mobile data, and if neither applies the icon shows disconnected. mainHandler
     * calls this about every ten seconds.
     */
    private void updateWifiIcon() {
        boolean updated = false;
        if (CommonUtils.isNetworkConnected(this)) {
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                // A null BSSID means no access point is associated, so control falls through to
                // the mobile-data branch.
                if (wifiInfo != null && wifiInfo.getBSSID() != null) {
                    // The system reports the SSID inside double quotes, and they are removed here
                    // for display.
                    String ssid = wifiInfo.getSSID().replace("\"", "");
                    wifiBtn.setText(ssid);

                    // wifi_1 stays the icon when no scan result matches the current BSSID or the
                    // level is weaker than -100.
                    int levelResId = R.raw.wifi_1;
                    List<ScanResult> scanResults = manager.getScanResults();
                    if (scanResults != null && !scanResults.isEmpty()) {
                        // get scan result's signal strength now
                        for (ScanResult result : scanResults) {
                            if (wifiInfo.getBSSID().equals(result.BSSID)) {
                                // Levels are negative dBm, so the absolute value grows as the
                                // signal weakens. For example, -72 gives 72, which falls in the <=
                                // 80 band and selects wifi_3. When several results match, the last
                                // one wins.
                                int levelVal = Math.abs(result.level);
                                if (levelVal <= 50) {
                                    levelResId = R.raw.wifi_5;
                                } else if (levelVal <= 60) {
                                    levelResId = R.raw.wifi_4;
                                } else if (levelVal <= 80) {
                                    levelResId = R.raw.wifi_3;
                                } else if (levelVal <= 100) {
                                    levelResId = R.raw.wifi_2;
                                }
                            }
                        }

                        scanResults.clear();
                    }

                    setWifiIcon(levelResId);
                    updated = true;
                }
            }
        }

        // Mobile fallback with dBm bands: -80 is >= -85 and gives wifi_4, while a missing reading
        // (MIN_VALUE) fails every test and stays wifi_1.
        if (!updated) {
            int levelResId = R.raw.wifi_1;
            // signalListener must be set before this runs. onCreate does so before any posted wifi
            // update can be handled, and unlistenSignal sets it to null in onDestroy.
            int lastStrength = signalListener.getDbm();
            if (lastStrength >= -75) {
                levelResId = R.raw.wifi_5;
            } else if (lastStrength >= -85) {
                levelResId = R.raw.wifi_4;
            } else if (lastStrength >= -95) {
                levelResId = R.raw.wifi_3;
            } else if (lastStrength >= -100) {
                levelResId = R.raw.wifi_2;
            }
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                    // The subtype name, for example the radio technology, takes the SSID's place
                    // as the label.
                    String networkName = mNetworkInfo.getSubtypeName();
                    wifiBtn.setText(networkName);
                    setWifiIcon(levelResId);
                    updated = true;
                }
            }
        }

        // Reached when neither branch found a connected network.
        if (!updated) {
            wifiBtn.setText(R.string.str_wifi_disconnect);
            setWifiIcon(R.raw.wifi_0);
        }
    }

    /**
     * Stops phone-state callbacks and drops the listener. Any updateWifiIcon run after this would
     * find signalListener null, so onDestroy removes pending wifi messages right after calling
     * this.
     */
    private void unlistenSignal() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        signalListener = null;
    }

    /**
     * Writes the result of countDownloadingItems into the download badge, and does nothing before
     * findViews has run.
     */
    private synchronized void updateDownloadCount() {
        if (downloadCountText != null) {
            int count = countDownloadingItems();
            downloadCountText.setText("" + (count));
        }
    }

    /**
     * Registers for signal-strength callbacks and looks up SignalStrength.getDbm by reflection. If
     * the lookup throws, the exception is printed and getDbmMethod stays null.
     */
    private void initSignalListener() {
        signalListener = new SignalListener();
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        try {
            getDbmMethod = Class.forName("android.telephony.SignalStrength").getMethod("getDbm");
            getDbmMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the server and account endpoints from files in the config directory, falling back to
     * time-zone defaults. It runs only while logged out, so a logged-in session keeps its
     * endpoints.
     */
    private void loadConfig() {
        String loc = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(loc)) {
            AppConfig.language = loc;
        }

        // Each properties file below is optional. openConfigStream returns null when it cannot
        // open one, and any exception while reading is ignored, so the defaults stay.
        if (loginState == 0) {
            boolean hasConfig = false;
            zznAccountUrl = "https://ex.platform.example/ZZNAccount.asmx/";
            try {
                InputStream is = openConfigStream("config.properties");
                if (is != null) {
                    Properties props = new Properties();
                    props.load(is);

                    // HTTP_NAMESPACE and HTTP_ENDPOINT must both be non-empty to count as a
                    // config. HTTP_ZHIZHINIAO is optional, and its absence turns the account flag
                    // off.
                    final String ns = props.getProperty("HTTP_NAMESPACE");
                    final String np = props.getProperty("HTTP_ENDPOINT");
                    final String za = props.getProperty("HTTP_ZHIZHINIAO");
                    if (!TextUtils.isEmpty(ns) && !TextUtils.isEmpty(np)) {
                        hasConfig = true;

                        AppConfig.serverUrl = ns;
                        AppConfig.rsaServicePath = np;
                        AppConfig.apkServerUrl = ns;
                        // With a custom server the account flag is off unless a URL is given. That
                        // also makes startAppWithBundle add the store package and activity names
                        // to the bundle.
                        zznAccountEnabled = false;
                        if (!TextUtils.isEmpty(za)) {
                            zznAccountEnabled = true;
                            zznAccountUrl = za;
                        }
                    }
                    is.close();
                }
            } catch (Exception e) {
            }

            // SERVER_IP is passed to DeviceDiscovery when startWifiDiscovery builds it; it stays
            // "" when the file or key is missing.
            serverIp = "";
            try {
                InputStream is = openConfigStream("serverip.properties");
                if (is != null) {
                    Properties props = new Properties();
                    props.load(is);

                    String ip = props.getProperty("SERVER_IP");
                    if (!TextUtils.isEmpty(ip)) {
                        serverIp = ip;
                    }
                    is.close();
                }
            } catch (Exception e) {
            }

            // TEST_UDP_SERVER_IP is read only in debug mode. When set, invokeFindServer posts it
            // as a found server without waiting for discovery.
            testUdpServerIp = "";
            if (AppConfig.debugMode) {
                try {
                    InputStream is = openConfigStream("serverip.properties");
                    if (is != null) {
                        Properties props = new Properties();
                        props.load(is);

                        String ip = props.getProperty("TEST_UDP_SERVER_IP");
                        if (!TextUtils.isEmpty(ip)) {
                            testUdpServerIp = ip;
                        }
                        is.close();
                    }
                } catch (Exception e) {
                }
            }

            String zoneId = TimeZone.getDefault().getID();

            // Without a custom config the server comes from serverConfigs. For example, zone
            // "Asia/Shanghai" has its own entry, and any other zone takes "Default".
            if (!hasConfig) {
                String[] val = serverConfigs.get("Default");
                if (serverConfigs.containsKey(zoneId)) {
                    val = serverConfigs.get(zoneId);
                }

                if (val != null && val.length >= 3) {
                    AppConfig.serverUrl = val[0];
                    AppConfig.rsaServicePath = val[1];
                    AppConfig.apkServerUrl = val[0];
                    AppConfig.channel = val[2];
                }
            }

            AppConfig.timeZoneId = zoneId;
            // The channel is set here on every path from the zone id alone: "Asia/Shanghai" gives
            // "0", "Asia/Singapore" gives "1", and any other zone gives "2".
            AppConfig.channel = "Asia/Shanghai".equalsIgnoreCase(zoneId) ? "0" : ("Asia/Singapore".equalsIgnoreCase(zoneId) ? "1" : "2");
        }
    }

    /**
     * Sets up the login label or the stored catalog key, the image cache and the wifi icon size.
     * It must run after findViews, because it writes to loginBtn.
     */
    private void initData() {
        // Logged in, the label shows the first non-empty of real name, nickname and user name;
        // logged out, the catalog key saved with the last cached catalog is restored.
        if (loginState != 0) {
            String loginName = !TextUtils.isEmpty(realName) ? realName : (!TextUtils.isEmpty(nickName) ? nickName : userName);
            setLoginName(loginName);
            loginBtn.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.login_normal, 0, 0, 0);
        } else {
            SharedPreferences prefs = getSharedPreferences("PREFERENCES_CKPL_DATA", MODE_PRIVATE);
            if (prefs != null) {
                ckplKey = prefs.getString("KEY_CKPL_DATA_KEY", "PEPForclassS");
            }
        }

        app = (LauncherApplication) getApplication();

        AsyncImageLoader loader = AsyncImageLoader.getInstance();
        if (loader != null) {
            // The cache goes under external storage when it is mounted and under a fixed sdcard
            // path otherwise. reloadCatalog builds the same path again.
            String baseDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard";
            imageCacheDir = new StringBuilder(baseDir).append("/").append("PEPPlatform/images").toString();
            loader.init(imageCacheDir);
        }

        wifiIconWidth = getResources().getDimensionPixelSize(R.dimen.main_wifi_icon_w);
        wifiIconHeight = getResources().getDimensionPixelSize(R.dimen.main_wifi_icon_h);
    }

    /**
     * True with user name, password, source and namespace, or with token, source and namespace.
     * readIntentExtras always leaves serverNamespace non-empty, so in practice the other fields
     * decide.
     */
    private boolean hasLoginCredentials() {
        if (DeviceUtils.allFourNotEmpty(usernameExtra, passwordExtra, sourceFrom, serverNamespace)) {
            return true;
        }
        return DeviceUtils.allThreeNotEmpty(tokenExtra, sourceFrom, serverNamespace);
    }

    private boolean isDeviceSupported() {
        return true;
    }

    /**
     * A test server address exists only when debug mode read one in loadConfig.
     */
    private boolean hasTestServer() {
        return !TextUtils.isEmpty(testUdpServerIp);
    }

    /**
     * Resets the name fields and loginState and restores the default label and disabled icon. The
     * session, key and uid fields are left as they are.
     */
    private void logout() {
        userName = "";
        nickName = "";
        realName = "";
        headImage = "";
        loginState = 0;
        String defaultName = getString(R.string.content_actionbar_login_text);
        setLoginName(defaultName);
        loginBtn.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.login_disable, 0, 0, 0);
    }

    /**
     * Reads the auto-login extras from the launching intent.
     */
    private void readIntentExtras() {
        // Clears token, source and namespace first, so values from an earlier read cannot leak
        // into this one when the intent lacks them.
        clearLoginExtras();
        Intent intent = getIntent();
        if (intent != null) {
            tokenExtra = intent.getStringExtra("token");
            usernameExtra = intent.getStringExtra("username");
            passwordExtra = intent.getStringExtra("password");
            sourceFrom = intent.getStringExtra("sourcefrom");
            serverNamespace = intent.getStringExtra("servernamespace");

            serverNamespace = !TextUtils.isEmpty(serverNamespace) ? serverNamespace + "ZZNAccount.asmx/" : "https://ex.platform.example/ZZNAccount.asmx/";
        }
    }

    /**
     * udpFilter also serves as the "registered" flag: it is created here and set back to null by
     * unregisterUdpReceiver.
     */
    private void registerUdpReceiver() {
        FileLogger.logError(logTag, logTag + " regUDPBroadcastReceiver");
        if (udpFilter == null) {
            // 实例化过滤器并设置要过滤的广播
            udpFilter = new IntentFilter();
            udpFilter.addAction(COMM_SERVICE_BOARDCAST_ACTION);
        }
        registerReceiver(udpReceiver, udpFilter);
    }

    /**
     * Drops pending reconnect and rediscover steps, so that a new discovery round is not
     * interrupted by an older timer.
     */
    private void removeUdpMessages() {
        FileLogger.logError(logTag, logTag + " removeUDPMsgs");
        if (udpHandler != null) {
            udpHandler.removeMessages(MSG_TYPE_RECONNECT_DELAY);
            udpHandler.removeMessages(MSG_TYPE_RECONNECT_DELAY2);
            udpHandler.removeMessages(MSG_TYPE_REDISCOVER);
        }
    }

    /**
     * Leaves usernameExtra and passwordExtra as they are; hasLoginCredentials still needs source
     * and namespace, and both are empty after this.
     */
    private void clearLoginExtras() {
        tokenExtra = "";
        sourceFrom = "";
        serverNamespace = "";
    }

    /**
     * Rebuilds the pager after a configuration change so that pages lay out for the new size. The
     * same page list, edit mode and current page are kept.
     */
    private void rebuildPagerOnConfig() {
        if (pagerAdapter != null) {
            boolean editMode = pagerAdapter.getEditMode();
            ArrayList<PageInfo> pages = pagerAdapter.getItems();
            int idx = mainPager.getCurrentItem();
            mainPager.setAdapter(null);
            pagerAdapter.clearCaches();

            if (pages != null && !pages.isEmpty()) {
                // An out-of-range saved index falls back to the first page. For example, index 5
                // with only 3 pages becomes 0.
                if (idx < 0 || idx > (pages.size() - 1)) {
                    idx = 0;
                }
                pagerAdapter = new ItemPagerAdapter(MainActivity.this, pages, catalog.resUrl, mainHandler, launcherAction_item);
                pagerAdapter.setEditMode(editMode);
                mainPager.setAdapter(pagerAdapter);
                mainPager.setCurrentItem(idx);

                // Scrolling the series bar to the restored page is delayed by 500 ms instead of
                // done at once.
                Message msg = mainHandler.obtainMessage(launcherAction_pageSelect, idx, 0);
                mainHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * Wires the click and page listeners. findViews must run first, or these view fields are null.
     */
    private void bindListeners() {
        headLogoIcon.setOnClickListener(clickListener);

        downloadCenterBtn.setOnClickListener(clickListener);
        storeBtn.setOnClickListener(clickListener);
        manageBtn.setOnClickListener(clickListener);
        loginBtn.setOnClickListener(clickListener);

        settingBtn.setOnClickListener(clickListener);
        syncBtn.setOnClickListener(clickListener);
        wifiBtn.setOnClickListener(clickListener);

        advTextSwitcher.setOnClickListener(clickListener);

        // A series bar button's view id is the series id, so its text form is the key looked up in
        // pageIdByIndex.
        actionBar.setNavgListener(new ActionBarCompat.NavgClickListener() {
            @Override
            public void onClick(View v) {
                final String pageId = String.valueOf(v.getId());
                selectPageById(pageId);
            }
        });

        // Page changes keep the series bar, the page dots and the scroll line in step with the
        // pager.
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int idx) {
                selectPage(idx);

                int itemCount = pagerAdapter.getCount();
                updatePagePoints(idx, itemCount);

                // Snaps the line to the selected page once, when pendingScroll asks for it,
                // instead of leaving it at the last drag offset.
                if (pendingScroll) {
                    pendingScroll = false;
                    updateScrollLine(idx, 0);
                }
            }

            // Called during a drag with the left page index and the fraction dragged, which
            // updateScrollLine turns into a line offset.
            @Override
            public void onPageScrolled(int idx, float progress, int delta) {
                updateScrollLine(idx, progress);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A cached remote background is loaded with a portrait flag, and the built-in raw image is
     * used when no background URL is known.
     */
    private void applyBackground() {
        if (backgroundEnabled) {
            if (!TextUtils.isEmpty(backgroundUrl)) {
                // getCachedText maps the URL to its cached file path for the pager to load.
                String bgpath = CommonUtils.getCachedText(backgroundUrl);

                int orientation = getResources().getConfiguration().orientation;
                mainPager.loadBackground(bgpath, orientation == Configuration.ORIENTATION_PORTRAIT);
            } else {
                InputStream is = getResources().openRawResource(R.raw.main_fragment_bg);
                mainPager.setBackgroundStream(is);
            }
        }
    }

    /**
     * Reapplies the dots bar bottom margin from the current resources, since the dimension can
     * differ after a configuration change.
     */
    private void updatePageBarMargin() {
        Resources r = getResources();
        if (r != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pagePointLayout.getLayoutParams();
            lp.bottomMargin = r.getDimensionPixelSize(R.dimen.page_bar_margin_b);
            pagePointLayout.setLayoutParams(lp);
        }
    }

    /**
     * Fills the series bar from the catalog and widens the scroll line container to match it,
     * keeping the old layout when the bar reports width 0.
     */
    private void updateActionBarWidth() {
        actionBar.setNavItems(catalog.series);
        int bw = actionBar.getContainsLinearBarWidth();
        if (bw > 0) {
            scrollLine.setLayoutParams(new LinearLayout.LayoutParams(bw, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Shows a popup for picking installed apps to add as tiles. It returns at once if the popup is
     * already showing.
     */
    private void showAppSelectPopup() {
        if (appSelectPopup != null && appSelectPopup.isShowing()) {
            return;
        }

        // The app list is rebuilt each time, so selections from an earlier popup do not carry
        // over.
        if (appItems != null && !appItems.isEmpty()) {
            appItems.clear();
        }

        AppLister lister = new AppLister(this);
        appItems = lister.loadApps();

        // filterAppList trims the loaded list against the catalog and reports whether any app
        // remains; an empty result shows a toast instead of the popup.
        boolean hasApps = CommonUtils.filterAppList(appItems, this, catalog);

        if (!hasApps) {
            Toast.makeText(this, R.string.str_app_select_add_empty, Toast.LENGTH_LONG).show();
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_select_popup, null, false);

            popupConfirmButton = (Button) view
                    .findViewById(R.id.popupAppSelectConfirmBtn);
            popupAppGrid = (GridView) view
                    .findViewById(R.id.popupAppSelectListView);
            int colCnt = 1;
            Resources r = getResources();
            if (r != null) {
                // The column count comes from resources so it can differ by screen; it stays 1
                // only when no Resources object is returned.
                colCnt = r.getInteger(R.integer.device_mgr_app_col_num);
            }
            popupAppGrid.setNumColumns(colCnt);

            appSelectAdapter = new AppSelectAdapter(MainActivity.this, appItems);
            popupAppGrid.setAdapter(appSelectAdapter);

            popupConfirmButton.setOnClickListener(popupConfirmListener);
            popupAppGrid.setOnItemClickListener(appItemClickListener);

            int w = getResources().getDimensionPixelSize(
                    R.dimen.popup_app_select_win_w);
            int h = getResources().getDimensionPixelSize(
                    R.dimen.popup_app_select_win_h);
            // A focusable popup with an outside-touchable transparent background, so a touch
            // outside the popup closes it.
            appSelectPopup = new PopupWindow(view, w, h, true);
            if (appSelectPopup != null) {
                appSelectPopup.setFocusable(true);
                appSelectPopup.setOutsideTouchable(true);
                appSelectPopup.setBackgroundDrawable(new ColorDrawable(0));
                appSelectPopup.setAnimationStyle(R.style.PopupAnimation);
                appSelectPopup.showAtLocation(mainPager, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Toggles the tapped app's selection. Positions outside the adapter and packages that
     * DeviceHelper.isPackageAllowed rejects are ignored.
     */
    private final AdapterView.OnItemClickListener appItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                                int position, long id) {
            if (appSelectAdapter != null && position >= 0
                    && position < appSelectAdapter.getCount()) {
                AppItem ai = (AppItem) appSelectAdapter.getItem(position);
                if (ai != null && DeviceHelper.isPackageAllowed(ai
                        .getPackageName())) {
                    ai.setSelected(!ai.isSelected());
                    appSelectAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Collects the selected apps and hands them to mainHandler as launcherAction_addApps, so the
     * tiles are added on the handler's pass.
     */
    private final View.OnClickListener popupConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no loaded apps nothing is sent and the popup stays open.
            if (appItems != null && !appItems.isEmpty()) {
                ArrayList<AppItem> selectApps = new ArrayList<AppItem>();
                for (AppItem ai : appItems) {
                    if (ai != null && ai.isSelected()) {
                        selectApps.add(ai);
                    }
                }

                Message msg = mainHandler.obtainMessage(launcherAction_addApps, selectApps);
                mainHandler.sendMessage(msg);

                appSelectPopup.dismiss();
            }
        }
    };

    private void onCatalogNotFromServer() {
    }

    /**
     * Opens the download manager, passing the shown login name when logged in and the manage
     * button's visibility constant.
     */
    private void openApkManager() {
        final Intent intent = new Intent(MainActivity.this, ApkManagerActivity.class);
        if (loginState != 0) {
            final CharSequence loginName = loginBtn.getText();
            intent.putExtra("KEY_USER_NAME", loginName);
        }
        // The raw View visibility value, for example View.GONE as findViews sets it.
        int manageState = manageBtn.getVisibility();
        intent.putExtra("KEY_DISP_MANAGER", manageState);

        startActivityForResult(intent, launcherAction_downloadCenter);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Store button flow: a toast if the store app is missing, a login first if logged out, then a
     * version check before opening the store.
     */
    private void openStore() {
        if (!DeviceUtils.isPackageInstalled(this, AppConfig.packageName)) {
            final String tipInfo = getString(R.string.main_activity_store_unstall);
            final Toast toast = Toast.makeText(this, tipInfo, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Records the store as the pending launch, so startPendingLaunch can queue it again
            // once login succeeds.
            if (loginState == 0) {
                pendingPackage = AppConfig.packageName;
                pendingName = AppConfig.mainActivityName;
                pendingType = 0;
                openLoginPage();
            } else {
                // checkAppStatus returns 1 for a forced update, 2 for an optional one and 0 when
                // current. 1 builds a dialog whose cancel does nothing, and 2 lets cancel go on to
                // the store.
                int returnValue = checkAppStatus(AppConfig.packageName, 0);
                if (returnValue != 0) {
                    boolean showUpdateDialog;
                    if (returnValue == 1) {
                        showUpdateDialog = true;
                    } else {
                        showUpdateDialog = false;
                    }
                    showInstallDialog(showUpdateDialog, null, null, null);
                } else {
                    openStoreActivity();
                }
            }
        }
    }

    /**
     * Sets finishing before opening the device manager; its result branch in onActivityResult
     * clears it again.
     */
    private void openDeviceManager() {
        finishing = true;
        final Intent intent = new Intent(this, DeviceManagerActivity.class);
        intent.putExtra("KEY_DOWNLOAD_NUM", downloadCountText.getText());
        startActivityForResult(intent, launcherAction_deviceManage);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Each call runs a new CatalogLoadTask; the task does nothing when catalog is already set.
     */
    private void startLoadTask() {
        loadTask = new CatalogLoadTask();
        loadTask.execute(new Void[0]);
    }

    /**
     * Returns 0 when the installed version is at least ver. Otherwise it returns 1 when op is 1
     * and 2 for any other op. For example, installed 5, required 7 and op 1 give 1.
     */
    private int checkPackageVersion(String pkg, int ver, int op) {
        PackageManager pm = getPackageManager();
        if (pm != null && DeviceUtils.getVersionCode(pm, pkg) < ver) {
            if (op != 1) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Walks series, then pages, then items, and returns the first item with this type whose
     * package matches ignoring case, or null.
     */
    private PageItem findItem(String pkg, int type) {
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            Iterator<SeriesInfo> sit = catalog.series.iterator();
            while (sit.hasNext()) {
                SeriesInfo s = sit.next();
                if (s != null && s.pages != null && !s.pages.isEmpty()) {
                    Iterator<PageInfo> pge = s.pages.iterator();
                    while (pge.hasNext()) {
                        PageInfo p = pge.next();
                        if (p != null && p.items != null && !p.items.isEmpty()) {
                            Iterator<PageItem> it = p.items.iterator();
                            while (it.hasNext()) {
                                PageItem info = it.next();
                                if (info != null && info.type == type && info.pkg.equalsIgnoreCase(pkg)) {
                                    return info;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like findItem, except that for the web pseudo-package "com.pkg.web" the stored activity (the
     * URL) must also equal url. That lets several web tiles share the package.
     */
    private PageItem findItemWithUrl(String pkg, String url, int type) {
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            Iterator<SeriesInfo> sit = catalog.series.iterator();
            while (sit.hasNext()) {
                SeriesInfo s = sit.next();
                if (s != null && s.pages != null && !s.pages.isEmpty()) {
                    Iterator<PageInfo> pge = s.pages.iterator();
                    while (pge.hasNext()) {
                        PageInfo p = pge.next();
                        if (p != null && p.items != null && !p.items.isEmpty()) {
                            Iterator<PageItem> it = p.items.iterator();
                            while (it.hasNext()) {
                                PageItem info = it.next();
                                if (info != null && info.type == type && info.pkg.equalsIgnoreCase(pkg)) {
                                    if (!"com.pkg.web".equalsIgnoreCase(info.pkg) || info.activity.equalsIgnoreCase(url)) {
                                        return info;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan over the index map. It returns null when the maps were cleared or the index has
     * no page.
     */
    private String getPageIdAt(int index) {
        if (pageIdByIndex == null) {
            return null;
        }

        String id = null;
        for (Map.Entry<Integer, String> entry : pageIdByIndex.entrySet()) {
            Integer key = entry.getKey();
            if (key.intValue() == index) {
                id = entry.getValue();
                break;
            }
        }
        return id;
    }

    /**
     * Chooses the catalog key: the KEY in region.properties wins, then the key in the login info,
     * then the built-in default.
     */
    private String getRegionKey(UserInfoParser.ZZNLoginInfo loginInfo) {
        String orgkey = "";
        try {
            InputStream is = openConfigStream("region.properties");
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                orgkey = props.getProperty("KEY");
                is.close();
            }
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(orgkey)) {
            return orgkey;
        }

        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.key)) {
            return loginInfo.key;
        }

        return "PEPForclassS";
    }

    /**
     * Places the scroll line under the series button of the page at index. It returns early when
     * the maps have no page for index.
     */
    private void updateScrollLine(int index, float progress) {
        String sId = getPageIdAt(index);
        if (TextUtils.isEmpty(sId)) {
            return;
        }

        float offset = actionBar.getButtonX(Integer.valueOf(sId).intValue());
        float btnWidth = actionBar.getBtnWidth();
        float btnMarg = actionBar.getBtnMarg();

        // Non-null only for the last page of its series, because indexByPageId keeps only that
        // index.
        String key = getPageKeyByIndex(index);
        actionBar.setCurrentSelect(sId);
        if (key != null) {
            // The line slides toward the next series' button only while dragging from a series'
            // last page. For example, a button at 100 with width 80, margin 10 and progress 0.5
            // gives 100 + 40 + 5 = 145.
            offset += btnWidth * progress + btnMarg * progress;
        }

        scrollLine.setScrollPosition(offset, btnWidth);
    }

    /**
     * Maps a page index onto nine dots. With more than nine pages the selected dot stays in the
     * middle, slot 4, until the last four pages.
     */
    private void updatePagePoints(int index, int itemCount) {
        // With 12 pages, index 6 becomes slot 4 and index 10 becomes 9 - (12 - 10) = 7. At nine
        // pages or fewer the index is used unchanged.
        if (itemCount > 9 && index > 4) {
            if (index >= (itemCount - 4)) {
                index = 9 - (itemCount - index);
            } else {
                index = 4;
            }
        }

        for (int i = 0; i < 9; i++) {
            // Dots past the page count are GONE; only the dot in the adjusted slot is selected.
            pagePoints[i].setVisibility((itemCount > i) ? View.VISIBLE : View.GONE);
            pagePoints[i].setSelected(i == index);
        }
    }

    /**
     * Stores the logged-in user from a result intent, updates the label, possibly reloads the
     * catalog for a new key, replays any pending launch and starts server discovery.
     */
    private void applyLoginIntent(Intent data) {
        FileLogger.deleteLogFile();
        userName = data.getStringExtra("mUserName");
        password = data.getStringExtra("mPswdName");
        nickName = data.getStringExtra("mNickName");
        realName = data.getStringExtra("mRealName");
        headImage = data.getStringExtra("mHeadImg");
        usernameHexEncr = data.getStringExtra("usernamehexencr");
        sessionId = data.getStringExtra("mSessionId");
        desKey = data.getStringExtra("mDesKey");
        publicKey = data.getStringExtra("mPublicKey");
        uid = data.getStringExtra("mUID");
        zznUserInfoJson = data.getStringExtra("mZZNUserInfoObj");

        // The label prefers real name, then nickname, then user name.
        String loginName = !TextUtils.isEmpty(realName) ? realName : (!TextUtils.isEmpty(nickName) ? nickName : userName);
        setLoginName(loginName);
        loginBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_normal, 0, 0, 0);

        boolean refreshed = false;
        // The user info JSON is parsed with Gson to get the login info, which gives the region key
        // and the token.
        UserInfoParser.ZZNUserInfoObj userInfoObj = new Gson().fromJson(zznUserInfoJson, UserInfoParser.ZZNUserInfoObj.class);
        UserInfoParser.ZZNLoginInfo loginInfo = userInfoObj != null ? userInfoObj.mZZNLoginInfo : null;
        String key = getRegionKey(loginInfo);
        token = getToken(loginInfo);
        // A changed key needs a catalog for that key, so the reload is posted. Its init step runs
        // startPendingLaunch, so the pending launch is not run here.
        if (userInfoObj != null && !ckplKey.equals(key)) {
            ckplKey = key;
            mainHandler.sendEmptyMessage(launcherAction_reloadCatalog);
            refreshed = true;
        }

        // With an unchanged key the current catalog stays, and any pending launch starts now.
        if (!refreshed) {
            startPendingLaunch();
        }

        // Discovery is started before the state is set. A found-server message runs on this
        // thread's handler after this method returns, so it already sees STATUS_DISCOVERING.
        invokeFindServer(true);
        setCommState(STATUS_DISCOVERING);
    }

    /**
     * Removes a tile from the last series, which holds the user's tiles, packs its pages and
     * rebuilds the pager in edit mode on the same page.
     */
    private void deleteItem(PageItem item) {
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            ArrayList<SeriesInfo> lst = catalog.series;
            // Every edit (add, delete, the add button) works on the last series only; saveEditData
            // also stores only that series.
            SeriesInfo sinfo = lst.get(lst.size() - 1);
            if (sinfo != null) {
                ConfigParser parser = ConfigParser.getInstance();
                if (parser.removeItem(sinfo, item)) {
                    parser.compactPages(sinfo);
                    int selectIndex = mainPager.getCurrentItem();
                    rebuildPager(true);
                    mainPager.setCurrentItem(selectIndex);
                    updateScrollLine(selectIndex, 0);
                }
            }
        }
    }

    //登录成功执行
    private void onLoginSuccess(UserInfoParser.ZZNUserInfoObj userInfo) {
        // Builds the same extras LoginActivity returns, then reuses applyLoginIntent. It requires
        // that both the user part and the login part of userInfo are present.
        if (userInfo != null) {
            Intent intent = new Intent();
            loginState = 1;
            intent.putExtra("mstatus", loginState);
            intent.putExtra("mUserName", "");
            intent.putExtra("mPswdName", "");
            intent.putExtra("mNickName", userInfo.mZZNUserInfo.loginname);
            intent.putExtra("mRealName", userInfo.mZZNUserInfo.realname);
            intent.putExtra("usernamehexencr", "");
            intent.putExtra("mHeadImg", userInfo.mZZNUserInfo.avatar);
            intent.putExtra("mSessionId", userInfo.mZZNLoginInfo.session);
            intent.putExtra("mDesKey", "");
            intent.putExtra("mPublicKey", "");
            intent.putExtra("mUID", userInfo.mZZNUserInfo.userid);
            intent.putExtra("mZZNUserInfoObj", new Gson().toJson(userInfo));
            applyLoginIntent(intent);
            MobclickAgent.onProfileSignIn(sourceFrom, userInfo.mZZNUserInfo.userid);
            // Removing the listener leaves the login button with no action for this auto-logged-in
            // session.
            loginBtn.setOnClickListener(null);
        }

        clearLoginExtras();
    }

    /**
     * Starts CommService for the found server with the user's identity, registering udpReceiver
     * before the start so its first broadcasts are caught.
     */
    private void startCommService(String server) {
        Intent intent = new Intent();
        intent.setAction(defaultServiceAction);
        intent.setPackage(getPackageName());
        // A running instance is stopped first, so the start below begins with these extras.
        if (CommService.isRunning()) {
            FileLogger.logError(logTag, logTag + " StartCommService stopService");
            stopService(intent);
        }

        Environment.getExternalStorageDirectory();
        File folder;
        // Without a communication folder the service is not started and no receiver is registered.
        try {
            folder = StoragePaths.getCommDir();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        intent.putExtra("BoardcastString", COMM_SERVICE_BOARDCAST_ACTION);
        intent.putExtra("folderPath", folder.getAbsolutePath());
        intent.putExtra("dcfResPath", folder.getAbsolutePath());
        intent.putExtra("server", server);
        intent.putExtra("socketPort", 17982);
        intent.putExtra("nickName", nickName);
        intent.putExtra("realName", realName);
        intent.putExtra("password", password);
        intent.putExtra("uid", uid);
        if (hasTestServer()) {
            intent.putExtra("testUDPServer", testUdpServerIp);
        }
        registerUdpReceiver();

        FileLogger.logError(logTag, logTag + " StartCommService");
        startService(intent);
    }

    /**
     * For one package, a missing or outdated screenshot helper shows an install or upgrade dialog
     * first. Either choice in that dialog still leads to the launch or the install.
     */
    private void launchPackage(String pkg, String name, String type) {
        if ("com.fennolor.fcstudent".equalsIgnoreCase(pkg)) {
            if (needsScreenshotApk()) {
                showUpdateDialog(pkg, name, type, false);
                return;
            }
            if (isScreenshotApkOutdated()) {
                showUpdateDialog(pkg, name, type, true);
                return;
            }
        }
        startAppWithBundle(pkg, name, type);
    }

    /**
     * Adds the apps picked in the popup to the last series. The add button is taken off first and
     * put back after, so it stays the final tile.
     */
    private void addSelectedApps(ArrayList<AppItem> items) {
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            ArrayList<SeriesInfo> lst = catalog.series;
            SeriesInfo sinfo = lst.get(lst.size() - 1);
            if (sinfo != null) {
                ConfigParser parser = ConfigParser.getInstance();
                // Earlier appended pages are removed before the new apps are added back.
                parser.addOrRemoveAddButton(sinfo, false);
                parser.removeAppendedPages(sinfo);

                boolean apAppend = false;
                if (!items.isEmpty()) {
                    apAppend = parser.appendApps(sinfo, items);
                }

                boolean apAdd = parser.addOrRemoveAddButton(sinfo, true);

                // Any change in the page structure needs a new adapter and maps; otherwise a data
                // change notice is enough.
                if (apAppend || apAdd) {
                    int selectIndex = mainPager.getCurrentItem();
                    boolean editMode = true;

                    rebuildPager(editMode);
                    mainPager.setCurrentItem(selectIndex);
                    updateScrollLine(selectIndex, 0);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Replaces the appended apps in the last series with items and rebuilds the pager on the same
     * page. The add button is handled only in edit mode.
     */
    private void refreshAppList(ArrayList<AppItem> items, boolean editMode) {
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            ArrayList<SeriesInfo> lst = catalog.series;
            SeriesInfo sinfo = lst.get(lst.size() - 1);
            if (sinfo != null) {
                ConfigParser parser = ConfigParser.getInstance();

                if (editMode) {
                    parser.addOrRemoveAddButton(sinfo, false);
                }
                parser.removeAppendedPages(sinfo);

                if (!items.isEmpty()) {
                    parser.appendApps(sinfo, items);
                }

                if (editMode) {
                    parser.addOrRemoveAddButton(sinfo, true);
                }

                int selectIndex = mainPager.getCurrentItem();

                rebuildPager(editMode);
                mainPager.setCurrentItem(selectIndex);
                updateScrollLine(selectIndex, 0);
            }
        }
    }

    /**
     * Version dialog: OK opens the download manager. Cancel on a forced update (showUpdateDialog
     * true) does nothing; otherwise it launches the package, or the store when any launch argument
     * is empty.
     */
    private void showInstallDialog(final boolean showUpdateDialog, final String packageName, final String name, final String itemType) {
        AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_DialogWhenLarge));
        build.setTitle(R.string.str_update_dlg_title);
        build.setMessage(R.string.str_update_dlg_msg);
        build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                openApkManager();
            }
        });
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                // The name, package and type are empty when openStore called this, which sends
                // cancel to the store.
                if (!showUpdateDialog) {
                    if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(itemType)) {
                        launchPackage(packageName, name, itemType);
                    } else {
                        openStoreActivity();
                    }
                }
            }
        });
        build.create().show();
    }

    /**
     * Opens login and disables the login button; mainHandler ignores tile taps until
     * onActivityResult enables it again.
     */
    private void openLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        if (zznAccountEnabled) {
            intent.putExtra("KEY_ZZN_ACCOUNT_URL", zznAccountUrl);
        }
        startActivityForResult(intent, launcherAction_login);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loginBtn.setEnabled(false);
    }

    /**
     * Checks the item and each supporting module. A 1 from any of them returns 1 at once, a 2 from
     * any module makes the result 2, and an unknown item gives 0.
     */
    private int checkAppStatus(String pkg, int type) {
        int result;
        final PageItem info = findItem(pkg, type);
        if (info != null) {
            result = checkPackageVersion(pkg, info.vercode, info.op);
            // A forced update of the main app needs no module check.
            if (result == 1) {
                return result;
            }
            // Example: main app 0, modules 2 and 0 give 2. Main app 2, modules 0 and 0 give 2,
            // since result keeps the main value.
            if (info.supports != null && !info.supports.isEmpty()) {
                for (ConfigParser.AppInfo inf : info.supports) {
                    if (inf != null) {
                        final int res = checkPackageVersion(inf.pkg, inf.vercode, inf.op);
                        if (res == 1) {
                            return 1;
                        }
                        if (res == 2) {
                            result = 2;
                        }
                    }
                }
                return result;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Maps a state value to its constant name for the log lines in setCommState; unknown values
     * read as STATUS_DEFAULT.
     */
    private String statusName(int status) {
        String name;
        switch (status) {
            case STATUS_DISCOVERING:
                name = "STATUS_DISCOVERING";
                break;
            case STATUS_SERVER_FOUND:
                name = "STATUS_SERVER_FOUND";
                break;
            case STATUS_COMM_CONNECTED:
                name = "STATUS_COMM_CONNECTED";
                break;
            case STATUS_COMM_DISCONNECT:
                name = "STATUS_COMM_DISCONNECT";
                break;
            case STATUS_DIGIT_CLASS:
                name = "STATUS_DIGIT_CLASS";
                break;
            case STATUS_FILE_RECVING:
                name = "STATUS_FILE_RECVING";
                break;
            default:
                name = "STATUS_DEFAULT";
                break;
        }
        return name;
    }

    /**
     * The current discovery session, replaced in startWifiDiscovery and set to null by
     * stopDiscover.
     */
    private DeviceDiscovery serverDiscovery = null;

    /**
     * Runs on the thread that created the activity. Tile taps, load steps, dialogs and timed
     * repeats all arrive here, so their view work stays on that thread.
     */
    private final Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // UpdateManager sends this code as its "go home" result, and the activity
                // finishes.
                case launcherAction_homePage:
                    finishing = true;
                    finish();
                    break;
                case launcherAction_loadCatalog:
                    startLoadTask();
                    break;
                // Scrolls the series bar to the button of the page in arg1; rebuildPagerOnConfig
                // posts this after a delay.
                case launcherAction_pageSelect:
                    if (actionBar != null) {
                        String sId = getPageIdAt(msg.arg1);
                        actionBar.scrollToButton(sId);
                    }
                    break;
                // Init step posted by the load task: fill the download center, draw the background
                // and logo, then replay any launch held for login.
                case launcherAction_init:
                    loadAppData();
                    applyBackground();

                    // A catalog logo is fitted to its drawable; otherwise the built-in logo is
                    // drawn at the fixed size from resources.
                    if (!TextUtils.isEmpty(logoUrl)) {
                        ImageView view = (ImageView) actionBar.findViewById(R.id.actionbar_compat_head_logo_icon);
                        if (view != null) {
                            FileLogger.logError(logTag, "strMainLogo:" + logoUrl);
                            CommonUtils.fitViewToDrawable(view, logoDrawable);
                        }
                    } else {
                        ImageView view = (ImageView) actionBar.findViewById(R.id.actionbar_compat_head_logo_icon);
                        if (view != null) {
                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                            lp.width = (int) getResources().getDimension(R.dimen.actionbar_logo_width);
                            lp.height = (int) getResources().getDimension(R.dimen.actionbar_logo_height);
                            view.setLayoutParams(lp);
                            view.setBackgroundResource(R.drawable.logo);
                        }
                    }

                    startPendingLaunch();
                    break;
                case launcherAction_item: {
                    // The login button is disabled while a login or account screen is open, so
                    // tile taps are dropped until it returns.
                    if (!loginBtn.isEnabled()) {
                        break;
                    }
                    PageItem pi = (PageItem) msg.obj;
                    // Page turn. For example, on page 0 a "previous" tap (arg1 == 1) does nothing,
                    // and on the last page a "next" tap (arg2 == 1) does nothing.
                    if (pi == null) {
                        int pageNum = mainPager.getCurrentItem();
                        if (msg.arg1 == 1) {
                            if (pageNum <= 0) {
                                break;
                            }
                            pageNum -= 1;
                        } else {
                            if (msg.arg2 != 1 || pageNum >= pagerAdapter.getCount() - 1) {
                                break;
                            }
                            pageNum += 1;
                        }

                        mainPager.setCurrentItem(pageNum, true);
                        break;
                    }

                    // The add tile opens the app picker instead of launching anything.
                    if ("PKG_ADD_ITEM".equals(pi.pkg)) {
                        showAppSelectPopup();
                        break;
                    }

                    // A tile that needs login is held as pending and replayed after a successful
                    // login.
                    if (loginState == 0 && pi.login == 1) {
                        pendingPackage = pi.pkg;
                        pendingName = pi.activity;
                        pendingType = pi.type;
                        openLoginPage();
                        break;
                    }

                    if (TextUtils.isEmpty(pi.pkg)) {
                        break;
                    }

                    // A tile with an activity name is launched by name. A tile without one is
                    // started from the package's own launch intent in launchItem.
                    if (!TextUtils.isEmpty(pi.activity)) {
                        if ("com.pkg.web".equalsIgnoreCase(pi.pkg)) {
                            if (!TextUtils.isEmpty(pi.activity) && (pi.activity.startsWith("http:") || pi.activity.startsWith("https:"))) {
                                String url = pi.activity;
                                boolean usemyPepThird = false;
                                // A URL ending in "session=" gets the session id appended, for
                                // example "...?session=" plus the id, and opens in WebActivity.
                                if (!TextUtils.isEmpty(sessionId) && url.endsWith("session=")) {
                                    url += sessionId;
                                    usemyPepThird = true;
                                }

                                Intent intent;
                                if (usemyPepThird) {
                                    intent = new Intent(MainActivity.this, WebActivity.class);
                                    intent.putExtra("KEY_URL", url);
                                    intent.putExtra("KEY_SESSION", sessionId);
                                } else if (url.contains("platform.example")) {
                                    intent = new Intent(MainActivity.this, MyPEPWebActivity.class);
                                    intent.putExtra("KEY_URL", url);
                                    intent.putExtra("KEY_UID", uid);
                                    intent.putExtra("KEY_SESSION", sessionId);
                                    intent.putExtra("KEY_ZZN_ACCOUNT_URL", zznAccountUrl);
                                } else {
                                    Uri uri = Uri.parse(url);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                }
                                startActivity(intent);
                            }
                            break;
                        }

                        if (AppConfig.packageName.equalsIgnoreCase(pi.pkg)) {
                            openStore();
                            break;
                        }

                        // An activity name that does not include the package name is replaced by
                        // the package's first launcher activity found. The stored name is the
                        // fallback.
                        if (DeviceUtils.isPackageInstalled(MainActivity.this, pi.pkg)) {
                            String name = "";
                            if (!pi.activity.contains(pi.pkg)) {
                                final PackageManager pm = getPackageManager();
                                final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                mainIntent.setPackage(pi.pkg);
                                final List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, 0);
                                if (packages != null && !packages.isEmpty()) {
                                    for (ResolveInfo ri : packages) {
                                        if (ri != null) {
                                            ActivityInfo ai = ri.activityInfo;
                                            if (ai != null && !TextUtils.isEmpty(ai.packageName)
                                                    && ri.activityInfo.packageName.equalsIgnoreCase(pi.pkg)
                                                    && !TextUtils.isEmpty(ri.activityInfo.name)) {
                                                name = ri.activityInfo.name;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (TextUtils.isEmpty(name)) {
                                    name = pi.activity;
                                }
                            } else {
                                name = pi.activity;
                            }

                            // A pending update of the app or its modules shows the version dialog
                            // instead of launching.
                            if (!TextUtils.isEmpty(name)) {
                                int returnValue = checkAppStatus(pi.pkg, pi.type);
                                if (returnValue != 0) {
                                    showInstallDialog(returnValue == 1, pi.pkg, name, String.valueOf(pi.type));
                                    break;
                                }

                                launchPackage(pi.pkg, name, String.valueOf(pi.type));
                            }
                            break;
                        }
                    } else if (DeviceUtils.isPackageInstalled(MainActivity.this, pi.pkg)) {
                        launchItem(pi);
                        break;
                    }

                    // Reached for an app that is not installed; showStartError shows a toast
                    // naming it.
                    showStartError(pi);
                    break;
                }
                case launcherAction_delApp: {
                    final PageItem pItem = (PageItem) msg.obj;
                    if (pItem != null) {
                        confirmDeleteItem(pItem);
                    }
                    break;
                }
                case launcherAction_addApps: {
                    ArrayList<AppItem> selectApps = (ArrayList<AppItem>) msg.obj;
                    addSelectedApps(selectApps);
                    break;
                }
                // Self-repeating refresh: pending copies are removed first, so only one ten-second
                // timer is ever queued.
                case launcherAction_updateWifiIcon:
                    mainHandler.removeMessages(launcherAction_updateWifiIcon);
                    updateWifiIcon();
                    mainHandler.sendEmptyMessageDelayed(launcherAction_updateWifiIcon, 10000);
                    break;
                case launcherAction_reloadCatalog:
                    reloadCatalog(false);
                    break;
                case launcherAction_showNextAd:
                    showNextAd(msg.arg1);
                    break;
                case launcherAction_showLoadingDlg:
                    try {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(MainActivity.this, R.string.loadingtext1);
                        }

                        if (!loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case launcherAction_hideLoadingDlg:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case launcherAction_openBrowser: {
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    if (map != null) {
                        Intent intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("KEY_URL", map.get("url"));
                        intent.putExtra("Auth-Uid", map.get("Auth-Uid"));
                        intent.putExtra("Auth-Timestamp", map.get("Auth-Timestamp"));
                        intent.putExtra("Auth-Signature", map.get("Auth-Signature"));
                        intent.putExtra("X-Mypep-Source", map.get("X-Mypep-Source"));
                        startActivity(intent);
                    }
                    break;
                }
                case launcherAction_updateCheckNothing:
                    onCatalogNotFromServer();
                    break;
                case launcherAction_noop:
                    break;
                // Auto-login result. The loading dialog left open by onPostExecute is closed here,
                // and a null user still clears the login extras.
                case launcherAction_autoLoginFinished: {
                    FileLogger.logError("22222", "MSG_3RD_AUTO_LOGIN_FIN:" + (System.currentTimeMillis() - loginStartTime));
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    UserInfoParser.ZZNUserInfoObj userInfo = (UserInfoParser.ZZNUserInfoObj) msg.obj;
                    onLoginSuccess(userInfo);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Set before leaving for the home screen or the device manager, and checked in onStop.
     */
    private boolean finishing = false;

    /**
     * Asks before deleting a tile. Only OK calls deleteItem.
     */
    private void confirmDeleteItem(final PageItem item) {
        final AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_DialogWhenLarge));
        build.setTitle(R.string.str_delete_dlg_title);
        build.setMessage(R.string.str_delete_dlg_msg);
        build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                deleteItem(item);
            }
        });
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
            }
        });
        build.create().show();
    }

    /**
     * Looks up the tile again in the current catalog and posts it as a tap. A catalog reload can
     * replace the item objects, so the old reference is not reused.
     */
    private void queueItemLaunch(String pkg, String url, int type) {
        PageItem item = findItemWithUrl(pkg, url, type);
        if (item != null) {
            Message msg = mainHandler.obtainMessage(launcherAction_item, item);
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Starts the app's component in a new task and passes login, server and region settings in a
     * Bundle.
     */
    private void startAppWithBundle(String pkg, String name, String itemType) {
        String action = name;

        // This one package is started through a fixed activity instead of the given name.
        if ("cn.mypep.exue_video".equals(pkg)) {
            action = "cn.mypep.exue.Cooperate2Activity";
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, action));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Bundle bundle = new Bundle();
        // Store names are passed only when the account flag is off.
        if (!zznAccountEnabled) {
            bundle.putString("storepackagename", AppConfig.packageName);
            bundle.putString("storemainactivity", AppConfig.mainActivityName);
        }
        bundle.putString("tsstype", String.valueOf(itemType));
        bundle.putString("username", userName);
        bundle.putString("password", password);
        bundle.putString("nickname", nickName);
        bundle.putString("realname", realName);
        bundle.putString("headimagepath", headImage);

        // With the account flag on, this one package gets the fixed session text "1111" instead of
        // the real session.
        String sess = sessionId;
        if (zznAccountEnabled && "com.zalvobex.bookshelf".equalsIgnoreCase(pkg)) {
            sess = "1111";
        }
        bundle.putString("sessionid", sess);

        bundle.putString("deskey", desKey);
        bundle.putString("uid", uid);
        // True only when loginState is exactly 1.
        bundle.putBoolean("status", loginState == 1);
        bundle.putString("commandserver_ns", AppConfig.serverUrl);
        bundle.putString("commandserver_np", AppConfig.rsaServicePath);
        bundle.putString("usernamehexencr", usernameHexEncr);

        bundle.putString("commandserver_type", AppConfig.channel);
        bundle.putString("commandserver_zoom", AppConfig.timeZoneId);

        bundle.putString("CommServiceAction", defaultServiceAction);
        bundle.putString("zhizhiniaoUserInfo", zznUserInfoJson);
        bundle.putString("zhizhiniaoLoginURL", zznAccountUrl);
        bundle.putString("LogoImagePath", CommonUtils.getCachedText(logoUrl));

        "com.fennolor.fcstudent".equalsIgnoreCase(pkg);
        bundle.putString("launcher_pkg_name", getPackageName());
        bundle.putString("app_source_from", getPackageName());
        bundle.putString("token", token);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Closes dialogs and frees the pager, the index maps and the parsed catalog. A true argument
     * also drops the pager background and the image loader.
     */
    private void clearCatalog(boolean releaseImage) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        UpdateManager.getInstance().dismissDialogs();
        if (pagerAdapter != null) {
            ArrayList<PageInfo> pages = pagerAdapter.getItems();
            // The pages are cleared before the adapter is detached and cached views are released.
            if (pages != null && !pages.isEmpty()) {
                pages.clear();
            }

            mainPager.setAdapter(null);
            if (releaseImage) {
                mainPager.setBackgroundDrawable(null);
            }
            pagerAdapter.clearCaches();
            pagerAdapter = null;
        }

        if (pageIdByIndex != null && !pageIdByIndex.isEmpty()) {
            pageIdByIndex.clear();
            pageIdByIndex = null;
        }

        if (indexByPageId != null && !indexByPageId.isEmpty()) {
            indexByPageId.clear();
            indexByPageId = null;
        }

        // The catalog tree is cleared level by level, down to each item's module list, and the
        // application's reference to it is also set to null.
        if (catalog != null) {
            if (catalog.series != null && !catalog.series.isEmpty()) {
                Iterator<SeriesInfo> sit = catalog.series.iterator();
                while (sit.hasNext()) {
                    SeriesInfo s = sit.next();
                    if (s != null && s.pages != null && !s.pages.isEmpty()) {
                        Iterator<PageInfo> pge = s.pages.iterator();
                        while (pge.hasNext()) {
                            PageInfo p = pge.next();
                            if (p != null && p.items != null && !p.items.isEmpty()) {
                                Iterator<PageItem> it = p.items.iterator();
                                while (it.hasNext()) {
                                    PageItem info = it.next();
                                    if (info != null && info.supports != null && !info.supports.isEmpty()) {
                                        info.supports.clear();
                                    }
                                }
                                p.items.clear();
                            }
                        }
                        s.pages.clear();
                    }
                }
                catalog.series.clear();
            }
            catalog = null;
            app.setConfig(null);
        }

        // Only onDestroy passes true; reloadCatalog keeps images and restarts the loader itself.
        if (releaseImage) {
            AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
            if (asyncImageLoader != null) {
                asyncImageLoader.close();
            }
            CommonUtils.releaseMemory();
        }
    }

    /**
     * Opens the account screen with the full session and the catalog's user info. The login button
     * is disabled until the result arrives.
     */
    private void openLoginInfo() {
        Intent intent = new Intent(this, LoginInfoActivity.class);
        intent.putExtra("mstatus", loginState);
        intent.putExtra("mUserName", userName);
        intent.putExtra("mPswdName", password);
        intent.putExtra("mNickName", nickName);
        intent.putExtra("mRealName", realName);
        intent.putExtra("mHeadImg", headImage);
        intent.putExtra("mSessionId", sessionId);
        intent.putExtra("mDesKey", desKey);
        intent.putExtra("mPublicKey", publicKey);
        intent.putExtra("mUID", uid);
        intent.putExtra("mZZNUserInfoObj", zznUserInfoJson);
        intent.putExtra("yhxx", catalog.userInfo);
        // The account URL is passed only when the account flag is on and the channel is "0" or the
        // device model check passes.
        if (zznAccountEnabled && ("0".equals(AppConfig.channel) || DeviceHelper.isRockchipK8Model())) {
            intent.putExtra("KEY_ZZN_ACCOUNT_URL", zznAccountUrl);
        }

        startActivityForResult(intent, launcherAction_loginInfo);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loginBtn.setEnabled(false);
    }

    /**
     * Reverse lookup in indexByPageId. It returns a series id only for an index that is the last
     * page of its series, and null otherwise.
     */
    private String getPageKeyByIndex(int index) {
        if (indexByPageId.containsValue(index)) {
            for (Map.Entry<String, Integer> entry : indexByPageId.entrySet()) {
                if (index == entry.getValue().intValue()) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Shows a toast with the item's Chinese or English name, matching the device language. With no
     * name for that language nothing is shown.
     */
    private void showStartError(PageItem info) {
        String errorTip;
        if (DeviceUtils.isChineseLanguage()) {
            if (TextUtils.isEmpty(info.chs)) {
                return;
            }
            errorTip = getString(R.string.main_activity_start_unstall, info.chs);
        } else {
            if (TextUtils.isEmpty(info.eng)) {
                return;
            }
            errorTip = getString(R.string.main_activity_start_unstall, info.eng);
        }

        Toast.makeText(this, errorTip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a fresh catalog load from the server. A true argument also deletes the cached images
     * first.
     */
    private void reloadCatalog(boolean isRefresh) {
        useOnlineData = true;
        firstLoad = true;

        // Leaving edit mode through toggleSettingMode saves the user's tiles before the catalog is
        // cleared.
        if (pagerAdapter != null && pagerAdapter.getEditMode()) {
            toggleSettingMode();
        }
        settingBtn.setVisibility(View.INVISIBLE);

        // The image loader is closed and opened again on the same path before the optional
        // deletion.
        if (!TextUtils.isEmpty(imageCacheDir)) {
            File dir = new File(imageCacheDir);
            if (dir.isDirectory()) {
                AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
                if (asyncImageLoader != null) {
                    asyncImageLoader.close();

                    String baseDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard";
                    imageCacheDir = new StringBuilder(baseDir).append("/").append("PEPPlatform/images").toString();
                    asyncImageLoader.init(imageCacheDir);
                }

                if (isRefresh) {
                    CommonUtils.deleteDirectoryContents(dir);
                }
            }
        }

        // The catalog must be null here, or the load task's doInBackground skips loading.
        clearCatalog(false);

        // Turns the update check back on, so startInitialLoad goes through UpdateManager again.
        UpdateManager.getInstance();
        UpdateManager.setUpdateEnabled(true);
        startInitialLoad();
    }

    /**
     * Replays a launch held for login, then clears it so it cannot run twice.
     */
    private void startPendingLaunch() {
        if (!TextUtils.isEmpty(pendingPackage)) {
            // The value "ApkManagerActivity" opens the download manager instead of queueing a
            // tile.
            if (pendingPackage.equals("ApkManagerActivity")) {
                openApkManager();
            } else {
                queueItemLaunch(pendingPackage, pendingName, pendingType);
            }
            pendingPackage = "";
            pendingName = "";
            pendingType = 0;
        }
    }

    /**
     * Logs each change by name. Because commState is static, the new state is seen by every
     * instance.
     */
    private synchronized void setCommState(int state) {
        FileLogger.logError(logTag, " setCommState from: " + statusName(commState) + " to: " + statusName(state));
        commState = state;
    }

    private synchronized int getCommState() {
        return commState;
    }

    /**
     * Starts an app from its launch intent. If the package has none, it starts the package's first
     * declared activity as a launcher activity, and if that fails it shows the start error.
     */
    private void launchItem(PageItem info) {
        PackageManager pm = getPackageManager();
        if (pm != null && !TextUtils.isEmpty(info.pkg)) {
            //重新查询类名，应对有可能更改了的类名
            Intent mStartIntent = pm.getLaunchIntentForPackage(info.pkg);
            if (mStartIntent != null) {
                startActivity(mStartIntent);
            } else {
                // Stays false if the package has no activities or is not found, which leads to the
                // toast below.
                boolean started = false;
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(info.pkg, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null && packageInfo.activities != null && packageInfo.activities.length > 0) {
                        String action = packageInfo.activities[0].name;
                        if (!TextUtils.isEmpty(action)) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(new ComponentName(info.pkg, action));
                            startActivity(intent);

                            started = true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (!started) {
                    showStartError(info);
                }
            }
        }
    }

    /**
     * Returns "" when there is no login info.
     */
    private String getToken(UserInfoParser.ZZNLoginInfo loginInfo) {
        if (loginInfo != null) {
            return loginInfo.token;
        }
        return "";
    }

    /**
     * Flattens every series' pages into one pager list, records page index to series id both ways,
     * and installs a new adapter.
     */
    private void rebuildPager(boolean editMode) {
        if (pageIdByIndex == null) {
            pageIdByIndex = new HashMap<Integer, String>();
        } else {
            pageIdByIndex.clear();
        }

        if (indexByPageId == null) {
            indexByPageId = new HashMap<String, Integer>();
        } else {
            indexByPageId.clear();
        }

        // Example: series 3 has two pages and series 5 has one. Then pageIdByIndex is {0:"3",
        // 1:"3", 2:"5"} and indexByPageId is {"3":1, "5":2}.
        final int groupCount = catalog.series.size();
        ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
        for (int idx = 0; idx < groupCount; idx++) {
            SeriesInfo s = catalog.series.get(idx);
            if (s.id == 101) {
                pages.size();
            }
            pages.addAll(s.pages);
        }

        final int itemCount = pages.size();
        for (int i = 0; i < itemCount; i++) {
            String pageId = String.valueOf(pages.get(i).seriesId);

            pageIdByIndex.put(i, pageId);
            indexByPageId.put(pageId, i);
        }

        pagerAdapter = new ItemPagerAdapter(MainActivity.this, pages, catalog.resUrl, mainHandler, launcherAction_item);
        pagerAdapter.setEditMode(editMode);

        mainPager.setAdapter(pagerAdapter);
        // A new adapter usually leaves the pager on page 0. Callers that keep a position set it
        // again after this returns.
        int pageNum = mainPager.getCurrentItem();
        selectPage(pageNum);

        updateScrollLine(pageNum, 0);
        updatePagePoints(pageNum, itemCount);
    }

    /**
     * Opens the store's main activity with user and region extras.
     */
    private void openStoreActivity() {
        Intent intent = new Intent();
        intent.setClassName(AppConfig.packageName, AppConfig.mainActivityName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("ZiiStoreMode", 2);
        intent.putExtra("ZiiStoreUserName", userName);
        intent.putExtra("ZiiStoreUserNickName", nickName);
        intent.putExtra("ZiiStoreUserRealName", realName);
        intent.putExtra("ZiiStoreUserId", (uid == null ? "" : uid));
        intent.putExtra("ZiiStoreBroadcastString", "ZiiStoreForClass");
        intent.putExtra("ZiiStoreBroadcastResult", "ZiiStoreTestResult");
        intent.putExtra("ZiiStoreLoginUrl", AppConfig.serverUrl);
        // The channel is parsed as an integer, so it must be a number; loadConfig sets "0", "1" or
        // "2".
        intent.putExtra("ZiiStoreRegionCode", Integer.valueOf(AppConfig.channel));
        intent.putExtra("ZiiStoreRegionID", AppConfig.timeZoneId);
        startActivity(intent);
    }

    /**
     * Unregisters the receiver before stopping the service, so no more status broadcasts are
     * handled.
     */
    private void stopCommService() {
        FileLogger.logError(logTag, logTag + " StopCommService");
        unregisterUdpReceiver();

        Intent intent = new Intent();
        intent.setAction(defaultServiceAction);
        intent.setPackage(getPackageName());
        stopService(intent);
    }

    /**
     * Scales the icon to the fixed width and height from initData. Without a drawable it falls
     * back to the resource's own size.
     */
    private void setWifiIcon(final int resId) {
        Drawable d = getResources().getDrawable(resId);
        if (d != null) {
            d.setBounds(0, 0, wifiIconWidth, wifiIconHeight);
            wifiBtn.setCompoundDrawables(d, null, null, null);
        } else {
            wifiBtn.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
    }

    //安装assets下的apk
    private void installAssetApk(String name) {
        // Copies a bundled APK from assets into the APK directory, replacing any old copy, and
        // hands it to the installer.
        String path;
        try {
            path = StoragePaths.getApkDir().getPath();
        } catch (IOException e1) {
            e1.printStackTrace();
            path = null;
        }
        File file = new File(path, name);
        if (file.exists()) {
            file.delete();
        }
        AssetManager assetsMgr = getAssets();
        if (assetsMgr != null) {
            try {
                InputStream in = assetsMgr.open(name);
                if (in != null) {
                    int size = in.available();
                    byte[] buffer = new byte[size];
                    // The asset is read in one call sized by available(). The file is written only
                    // when that read returns every byte.
                    if (size == in.read(buffer)) {
                        OutputStream os = new FileOutputStream(file);
                        os.write(buffer);
                        os.flush();
                        os.close();
                    }
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DeviceHelper.installApk(this, file);
    }

    /**
     * Counts the download-center entries that still need work: each not-installed app and each
     * normal or forced update, summed over all groups.
     */
    private int countDownloadingItems() {
        int count = 0;

        for (String key : CenterDownloadService.appLinkedMap.keySet()) {
            AppDownloadInfo dinfo = CenterDownloadService.appLinkedMap.get(key);
            if (dinfo != null) {
                if (dinfo.entityMap == null) {
                    continue;
                }

                for (String pkgKey : dinfo.entityMap.keySet()) {
                    AppInfo info = dinfo.entityMap.get(pkgKey);
                    if (info != null) {
                        if (info.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE || info.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE || info.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * UDP port that discovery listens on, passed to startDiscover.
     */
    private static final int PORT = 5253;
    private static String serverIp = "";
    /**
     * Address of the server that was found. It is empty until one is found and cleared again when
     * the link drops for good. udpReceiver ignores broadcasts while it is empty.
     */
    private String foundServerIp = "";

    /**
     * Stops and drops the current discovery session; repeated calls are harmless because of the
     * null check.
     */
    protected void stopDiscover() {
        FileLogger.logError(logTag, logTag + " StopDiscover");
        if (serverDiscovery != null) {
            serverDiscovery.stopDiscover();
            serverDiscovery = null;
        }
    }

    /**
     * Creates a new DeviceDiscovery whose callbacks act only while the state is DISCOVERING. It
     * returns false without the Wi-Fi service.
     */
    private boolean startWifiDiscovery() {
        final Object manager = getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return false;
        }
        serverDiscovery = new DeviceDiscovery((WifiManager) manager, serverIp, new DeviceDiscovery.Listener() {
            @Override
            public void onSocketError() {
                FileLogger.logError(logTag, logTag + " OnConnectError");
                // A socket error schedules a new discovery round after 3 s; a pending round is
                // removed first, so errors do not stack.
                if (STATUS_DISCOVERING == getCommState()) {
                    udpHandler.removeMessages(MSG_TYPE_REDISCOVER);
                    udpHandler.sendEmptyMessageDelayed(MSG_TYPE_REDISCOVER, 3000);
                }
            }

            @Override
            public void onServersFound(int size) {
                FileLogger.logError(logTag, logTag + "onFindServerFinish");
            }

            @Override
            public void onDeviceFound(String name, String address, String mac, int port, long age) {
                // Each found device replaces any found-server message not yet handled, so the
                // latest address reaches udpHandler.
                if (STATUS_DISCOVERING == getCommState()) {
                    udpHandler.removeMessages(MSG_UDP_DISCOVER_FOUND_SERVER);
                    Message msg = udpHandler.obtainMessage(MSG_UDP_DISCOVER_FOUND_SERVER, address);
                    udpHandler.sendMessage(msg);
                }
            }

            @Override
            public void onDiscoveryTimeout() {
                FileLogger.logError(logTag, logTag + " OnServiceTimeOut " + System.currentTimeMillis());
                // On timeout the same session broadcasts again instead of starting a new round.
                if (STATUS_DISCOVERING == getCommState() && serverDiscovery != null) {
                    serverDiscovery.startBroadcast();
                    FileLogger.logError(logTag, logTag + " OnServiceTimeOut mDiscovery.Retry()");
                }
            }

            @Override
            public void onRetryLimit() {
                FileLogger.logError(logTag, logTag + "onReInvokeServer");
            }
        });
        return true;
    }

    /**
     * Starts a discovery round after cancelling timers and the previous session. The caller sets
     * the DISCOVERING state right after this returns.
     */
    protected boolean invokeFindServer(boolean first) {
        FileLogger.logError(logTag, logTag + " InvokeFindServer");
        removeUdpMessages();
        stopDiscover();

        if (!startWifiDiscovery()) {
            return false;
        }

        if (serverDiscovery != null) {
            // A first call keeps the session's retry count; rediscover rounds (first == false)
            // reset it.
            if (!first) {
                serverDiscovery.resetRetryCount();
            }
            serverDiscovery.startDiscover(logTag, PORT);
        }

        // A debug test server is posted as found at once; the handler still checks for DISCOVERING
        // when it runs.
        if (hasTestServer()) {
            Message msg = udpHandler.obtainMessage(MSG_UDP_DISCOVER_FOUND_SERVER, testUdpServerIp);
            udpHandler.sendMessage(msg);
        }
        return true;
    }

    /**
     * Message codes for udpHandler, in their own range apart from mainHandler's codes.
     */
    private final static int MSG_TYPE_COMM_CONNECTED = 5002;
    private final static int MSG_TYPE_RECONNECT_DELAY = 5003;
    private final static int MSG_TYPE_RECONNECT_DELAY2 = 5004;
    private final static int MSG_TYPE_UDP_STATUS_TEXT = 5005;
    private final static int MSG_TYPE_NOTIFY_STATUS = 5006;
    private final static int MSG_UDP_DISCOVER_FOUND_SERVER = 5011;
    private final static int MSG_TYPE_REDISCOVER = 5012;

    /**
     * Filled only in debug mode from serverip.properties; a non-empty value turns on
     * hasTestServer.
     */
    private String testUdpServerIp = "";

    private IntentFilter udpFilter = null;

    /**
     * Handles CommService broadcasts. msgType 1 is a link status in "statusCode", and msgType 2 is
     * a file transfer update.
     */
    private BroadcastReceiver udpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is handled until a server was found. This also drops broadcasts that arrive
            // after RECONNECT_DELAY2 cleared the address.
            if (TextUtils.isEmpty(foundServerIp)) {
                return;
            }

            if (intent != null && COMM_SERVICE_BOARDCAST_ACTION.equals(intent.getAction())) {
                int msgType = intent.getIntExtra("msgType", 0);
                FileLogger.logError(logTag, logTag + " onReceive msgType=" + msgType);

                // Status 1 means connected. Statuses 3, 10 and 11 mark the link down and schedule
                // a delay that only logs. Statuses 4 and 5 schedule the stop of the service.
                if (msgType == 1) {
                    int status = intent.getIntExtra("statusCode", 0);
                    switch (status) {
                        case 1:
                            FileLogger.logError(logTag, logTag + " status is STATUS_LOGIN_OK == status");
                            udpHandler.sendEmptyMessage(MSG_TYPE_COMM_CONNECTED);
                            setCommState(STATUS_COMM_CONNECTED);
                            break;
                        case 3:
                            FileLogger.logError(logTag, logTag + " status is MSG_STATUS_DISCONNECT");
                            setCommState(STATUS_COMM_DISCONNECT);
                            udpHandler.removeMessages(MSG_TYPE_RECONNECT_DELAY);
                            udpHandler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT_DELAY, 3000);
                            break;
                        case 10:
                            FileLogger.logError(logTag, logTag + " status is MSG_STATUS_SOCKET_INIT_FAIL");
                            setCommState(STATUS_COMM_DISCONNECT);
                            udpHandler.removeMessages(MSG_TYPE_RECONNECT_DELAY);
                            udpHandler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT_DELAY, 3000);
                            break;
                        case 11:
                            FileLogger.logError(logTag, logTag + " status is MSG_STATUS_BFT_INIT_FAIL");
                            setCommState(STATUS_COMM_DISCONNECT);
                            udpHandler.removeMessages(MSG_TYPE_RECONNECT_DELAY);
                            udpHandler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT_DELAY, 3000);
                            break;
                        // A drop during a file transfer also shows a message. The second delay
                        // then clears the address and stops CommService.
                        case 4:
                        case 5:
                            if (STATUS_FILE_RECVING == getCommState()) {
                                showUdpStatus(R.string.udp_status_comm_disconnect);
                            }
                            setCommState(STATUS_COMM_DISCONNECT);
                            udpHandler.removeMessages(MSG_TYPE_RECONNECT_DELAY2);
                            udpHandler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT_DELAY2, 3000);
                            break;
                        // Shows the "discarded" message only while a file is being received; the
                        // state does not change.
                        case 6:
                            if (STATUS_FILE_RECVING == getCommState()) {
                                showUdpStatus(R.string.udp_status_comm_discard);
                            }
                            break;
                        case 7:
                            String noticeinfo = intent.getStringExtra("logInfo");
                            showStatusText(noticeinfo);
                            break;
                        default:
                            break;
                    }
                } else if (msgType == 2) {
                    String path = intent.getStringExtra("filePath");
                    String name = intent.getStringExtra("fileName");
                    String action = intent.getStringExtra("action");
                    String oldName = intent.getStringExtra("dcfExt");
                    int progress = intent.getIntExtra("fileProgress", 0);
                    FileLogger.logError(logTag, logTag + " name=" + name + " " + progress + "%");
                    // At 100% the link returns to connected and a "received" notice is shown.
                    // Progress from 0 to 99 sets STATUS_FILE_RECVING with a percent line, and
                    // negative progress is ignored.
                    if (progress >= 100) {
                        setCommState(STATUS_COMM_CONNECTED);
                        String tip = name + getString(R.string.title_status_file_received);
                        Message msg = udpHandler.obtainMessage(MSG_TYPE_UDP_STATUS_TEXT, tip);
                        udpHandler.sendMessage(msg);

                        File itemPath = new File(path);
                        if (itemPath.exists() && itemPath.isFile()) {
                            // Action "5" renames the received file to the name in "dcfExt" in the
                            // same folder, deleting any file already there. Action "1" installs a
                            // received .apk file.
                            if ("5".equals(action)) {
                                if (!TextUtils.isEmpty(oldName) && !TextUtils.isEmpty(path)) {
                                    File newFile = new File(itemPath.getParentFile(), oldName);
                                    if (newFile.exists()) {
                                        CommonUtils.deleteFileSafely(newFile);
                                    }
                                    itemPath.renameTo(newFile);
                                }
                            } else if ("1".equals(action) && itemPath.getName().endsWith(".apk")) {
                                DeviceHelper.installApk(MainActivity.this, itemPath);
                            }
                        }
                    } else if (progress >= 0) {
                        setCommState(STATUS_FILE_RECVING);
                        String tip = getString(R.string.title_status_file_receiving) + name + "  " + progress + "%";
                        Message msg = udpHandler.obtainMessage(MSG_TYPE_UDP_STATUS_TEXT, tip);
                        udpHandler.sendMessage(msg);
                    }
                }
            }
        }
    };

    /**
     * Runs the discovery and connection steps on the activity's thread, after the receiver and the
     * discovery callbacks post them.
     */
    private final Handler udpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UDP_DISCOVER_FOUND_SERVER: {
                    // A found server is used only while discovering, so late or repeated finds
                    // after a connection are dropped.
                    if (getCommState() != STATUS_DISCOVERING) {
                        FileLogger.logError(logTag, logTag + "Discard MSG_UDP_DISCOVER_FOUND_SERVER");
                        return;
                    }
                    final String server = (String) msg.obj;
                    FileLogger.logError(logTag, logTag + "Found correct server ip = " + server);

                    removeUdpMessages();
                    stopDiscover();

                    // An empty address stops discovery but starts nothing, leaving the state at
                    // DISCOVERING with no session.
                    foundServerIp = server;
                    if (TextUtils.isEmpty(foundServerIp)) {
                        return;
                    }

                    setCommState(STATUS_SERVER_FOUND);
                    startCommService(foundServerIp);
                    showUdpStatus(R.string.udp_status_server_found);
                    break;
                }
                // Starts a fresh round with the retry count reset, then sets the state that the
                // discovery callbacks check.
                case MSG_TYPE_REDISCOVER:
                    invokeFindServer(false);
                    setCommState(STATUS_DISCOVERING);
                    break;
                case MSG_TYPE_COMM_CONNECTED:
                    showUdpStatus(R.string.udp_status_comm_connected);
                    break;
                case MSG_TYPE_RECONNECT_DELAY:
                    FileLogger.logWarn(logTag, " MSG_TYPE_RECONNECT_DELAY");
                    break;
                // Gives up the current server: it clears the address and stops the service.
                // udpReceiver then ignores broadcasts.
                case MSG_TYPE_RECONNECT_DELAY2:
                    FileLogger.logWarn(logTag, " MSG_TYPE_RECONNECT_DELAY2");
                    if (!TextUtils.isEmpty(foundServerIp)) {
                        foundServerIp = "";
                        stopCommService();
                    }
                    break;
                case MSG_TYPE_UDP_STATUS_TEXT: {
                    String tip = (String) msg.obj;
                    showStatusText(tip);
                    break;
                }
                // Timer end: the message ticker takes back the slot from the status line.
                case MSG_TYPE_NOTIFY_STATUS:
                    advTextSwitcher.setVisibility(View.VISIBLE);
                    udpStatusText.setVisibility(View.GONE);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Shows a status string in place of the ticker for five seconds; a later call restarts the
     * timer.
     */
    private void showUdpStatus(final int resId) {
        udpStatusText.setText(resId);
        udpStatusText.setVisibility(View.VISIBLE);
        advTextSwitcher.setVisibility(View.GONE);

        udpHandler.removeMessages(MSG_TYPE_NOTIFY_STATUS);
        udpHandler.sendEmptyMessageDelayed(MSG_TYPE_NOTIFY_STATUS, 5000);
    }

    /**
     * Loads and parses the catalog off the main thread behind the loading dialog, then builds the
     * pager and possibly starts auto-login.
     */
    private class CatalogLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            try {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(
                            MainActivity.this, R.string.loadingtext1);
                }

                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Does nothing while a catalog is loaded, so a reload must clear it first.
            if (catalog == null) {
                fromServer = false;
                String result;
                // The server answer is tried first. An empty or null answer falls back to the
                // cached or bundled catalog.
                if (useOnlineData) {
                    result = loadServerCatalog();
                } else {
                    result = "";
                }
                if (TextUtils.isEmpty(result)) {
                    result = loadLocalCatalog();
                } else {
                    // A server catalog is cached with the key it was fetched for; initData and
                    // loadLocalCatalog restore both.
                    fromServer = true;

                    SharedPreferences prefs = getSharedPreferences("PREFERENCES_CKPL_DATA", MODE_PRIVATE);
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            editor.putString("KEY_CKPL_DATA", result);
                            editor.putString("KEY_CKPL_DATA_KEY", ckplKey);
                            editor.commit();
                        }
                    }
                }
                if (!TextUtils.isEmpty(result)) {
                    ConfigParser parser = ConfigParser.getInstance();
                    catalog = parser.parseConfig(result);
                    // Logo and background URLs are built from the resource base. getCachedDrawable
                    // is called when a URL has no cached file yet.
                    if (catalog != null && catalog.edition != null) {
                        String basePath = catalog.resUrl;
                        logoUrl = basePath + catalog.edition.logo1;
                        logoPath = basePath + catalog.edition.logo2;

                        // A logo already in the cache is read from its file path, and any other
                        // logo comes through getCachedDrawable.
                        logoDrawable = TextUtils.isEmpty(CommonUtils.getCachedText(logoUrl)) ? CommonUtils.getCachedDrawable(logoUrl) : Drawable.createFromPath(CommonUtils.getCachedText(logoUrl));
                        if (TextUtils.isEmpty(CommonUtils.getCachedText(logoPath))) {
                            CommonUtils.getCachedDrawable(logoPath);
                        }
                        // A background that cannot be fetched sets backgroundUrl to "", so
                        // applyBackground uses the built-in image; a fetched one is compressed to
                        // the pager's width.
                        if (backgroundEnabled) {
                            backgroundUrl = basePath + catalog.edition.background;
                            if (TextUtils.isEmpty(CommonUtils.getCachedText(backgroundUrl))) {
                                if (CommonUtils.getCachedDrawable(backgroundUrl) != null) {
                                    String path = CommonUtils.getCachedText(backgroundUrl);
                                    if (!TextUtils.isEmpty(path)) {
                                        CommonUtils.compressImageFile(mainPager.getWidth(), path);
                                    }
                                } else {
                                    backgroundUrl = "";
                                }
                            }
                        }
                    } else {
                        logoUrl = "";
                        logoPath = "";
                        backgroundUrl = "";
                    }

                    // Ticker messages start from index 0 on the main handler.
                    if (catalog != null && catalog.messages != null && !catalog.messages.isEmpty()) {
                        adItems = catalog.messages;
                        Message msg = mainHandler.obtainMessage(launcherAction_showNextAd, 0, 0);
                        mainHandler.sendMessage(msg);
                    }
                    // Init is posted only when the catalog text was non-empty.
                    mainHandler.sendEmptyMessage(launcherAction_init);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no catalog the pager stays empty, but the wifi refresh and the auto-login check
            // below still run.
            if (catalog != null) {
                app.setConfig(catalog);
                try {
                    // the tiles added in edit mode (saveEditData) go back into the last series
                    JSONArray editPages = new JSONObject(getSharedPreferences("PREFERENCES_CKPL_DATA", MODE_PRIVATE).getString("KEY_EDIT_DATA", "")).getJSONArray("page");
                    // Expected shape: {"page":[{"item":[{"pkg":..,"chs":..}]}]}. A missing or
                    // malformed value, such as the "" default, throws and is ignored, so no tiles
                    // are added.
                    ArrayList<AppItem> editApps = new ArrayList<AppItem>();
                    for (int i = 0; i < editPages.length(); i++) {
                        JSONArray editItems = editPages.getJSONObject(i).getJSONArray("item");
                        for (int j = 0; j < editItems.length(); j++) {
                            AppItem ai = new AppItem();
                            ai.setPackageName(editItems.getJSONObject(j).getString("pkg"));
                            ai.setName(editItems.getJSONObject(j).getString("chs"));
                            editApps.add(ai);
                        }
                    }
                    ConfigParser.getInstance().appendApps(catalog.series.get(catalog.series.size() - 1), editApps);
                } catch (Exception e) {
                }
                // The series bar is filled before rebuildPager, which reads button positions from
                // it for the scroll line.
                updateActionBarWidth();
                boolean found = false;
                rebuildPager(false);
                int pageIndex = 0;
                final int groupCount = catalog.series.size();
                // Finds the first page of the first series with status 1. For example, page counts
                // 2 and 3 with the second series marked give page 2.
                for (int i = 0; i < groupCount; i++) {
                    SeriesInfo si = catalog.series.get(i);
                    if (si.status == 1) {
                        found = true;
                        break;
                    }
                    pageIndex += si.pages.size();
                }

                // Index 0 is already shown, so no jump is needed there.
                if (found && pageIndex != 0) {
                    mainPager.setCurrentItem(pageIndex);
                    updateScrollLine(pageIndex, 0);
                }
            }

            // Starts the repeating wifi icon refresh once the screen has content.
            mainHandler.sendEmptyMessage(launcherAction_updateWifiIcon);
            if (!fromServer) {
                mainHandler.sendEmptyMessage(launcherAction_updateCheckNothing);
            }
            // With credentials, the loading dialog stays up until launcherAction_autoLoginFinished
            // closes it.
            if (hasLoginCredentials()) {
                loginStartTime = System.currentTimeMillis();
                LoginHelper.startLogin(MainActivity.this, mainHandler,
                        launcherAction_autoLoginFinished, tokenExtra,
                        usernameExtra, passwordExtra, sourceFrom, serverNamespace);
            } else if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Writes the given text on the login button.
     */
    private void setLoginName(String name) {
        loginBtn.setText(name);
    }

    private void beforeInit() {
    }

    /**
     * Startup order matters: views are found before listeners and initData use them, config comes
     * before the load picks a server, and the signal listener exists before the first wifi update
     * runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setupFullscreenWindow(this);

        //设置固定分辨率
        Resources resources = getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // Only on the model this check matches is the system agent bound; onDestroy unbinds under
        // the same check.
        if (DeviceHelper.isPeppadModel()) {
            bindSystemAgent();
        }
        setContentView(R.layout.activity_main_fragmentpager);

        beforeInit();
        // Extras are read before the load, since onPostExecute checks them for auto-login.
        readIntentExtras();

        if (isDeviceSupported()) {
            findViews();
            bindListeners();
            loadConfig();
            initData();
            useOnlineData = true;
            startInitialLoad();
        } else {
            Toast.makeText(this, "本应用不支持此设备", Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs on both branches; onDestroy's unlistenSignal expects a listener.
        initSignalListener();
    }

    /**
     * Switches between normal and edit mode. It updates the setting button, adds or removes the
     * add tile in the last series and saves the tiles on leaving edit mode.
     */
    private void toggleSettingMode() {
        if (pagerAdapter == null) {
            return;
        }

        boolean editMode = !pagerAdapter.getEditMode();
        pagerAdapter.setEditMode(editMode);
        if (editMode) {
            settingBtn.setText(R.string.main_setting_finish);
            settingBtn.setTextColor(getResources().getColor(R.color.setting_finish_text_color));
            settingBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_finish, 0, 0, 0);
        } else {
            settingBtn.setText(R.string.main_setting_manage);
            settingBtn.setTextColor(getResources().getColor(R.color.setting_manage_text_color));
            settingBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_edit, 0, 0, 0);
        }

        // Adding or removing the add tile may add or drop a page, so the pager is rebuilt when
        // that happens.
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            ArrayList<SeriesInfo> lst = catalog.series;
            SeriesInfo sinfo = lst.get(lst.size() - 1);
            ConfigParser parser = ConfigParser.getInstance();
            if (sinfo != null) {
                boolean updated = parser.addOrRemoveAddButton(sinfo, editMode);
                if (updated) {
                    int selectIndex = mainPager.getCurrentItem();
                    rebuildPager(editMode);
                    mainPager.setCurrentItem(selectIndex);
                    int count = pagerAdapter.getCount();
                    // The line index is clamped to the last page, for example 3 with 3 pages
                    // becomes 2, when the add tile's page went away.
                    if (selectIndex >= count) {
                        selectIndex = count - 1;
                    }
                    updateScrollLine(selectIndex, 0);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }

        // Leaving edit mode stores the user's tiles for the next load.
        if (!editMode) {
            saveEditData();
        }
    }

    /**
     * Highlights the series button for the page at index; a null id comes from a missing page.
     */
    private void selectPage(int index) {
        String pageId = getPageIdAt(index);
        actionBar.setCurrentSelect(pageId);
    }

    /**
     * Jumps to the first page found for this series id. Map iteration order decides which page of
     * a multi-page series is found.
     */
    private void selectPageById(final String pageId) {
        if (pageIdByIndex == null) {
            return;
        }

        for (Map.Entry<Integer, String> entry : pageIdByIndex.entrySet()) {
            final int index = entry.getKey().intValue();
            if (pageId.equals(entry.getValue())) {
                if (index >= 0 && index < pagerAdapter.getCount()) {
                    mainPager.setCurrentItem(index);
                    selectPage(index);
                    updateScrollLine(index, 0);
                }
                break;
            }
        }
    }

    private boolean needsScreenshotApk() {
        return DeviceHelper.needsScreenshotApk(this);
    }

    private boolean isScreenshotApkOutdated() {
        return DeviceHelper.isLenovoScreenshotOutdated(this);
    }

    /**
     * Screenshot helper dialog: OK installs the bundled helper APK, and cancel launches the app
     * without it.
     */
    public void showUpdateDialog(final String packageName, final String name, final String itemType, boolean showUpdate) {
        AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_DialogWhenLarge));
        build.setTitle(R.string.check_title);
        build.setIcon(android.R.drawable.ic_dialog_alert);
        build.setMessage(showUpdate ? R.string.dlg_msg_upgrade_screenshot : R.string.dlg_msg_install_screenshot);
        build.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();

                installAssetApk(DeviceHelper.getScreenshotApkName());
            }
        });
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                startAppWithBundle(packageName, name, itemType);
            }
        });
        build.show();
    }

    /**
     * Recomputes each download group's status from installed package versions. A not-installed app
     * outranks a forced update, which outranks a normal one.
     */
    public void refreshDownloadCenter() {
        for (String key : CenterDownloadService.appLinkedMap.keySet()) {
            AppDownloadInfo dinfo = CenterDownloadService.appLinkedMap.get(key);
            dinfo.setState(0);
            dinfo.setStatus(AppInfo.INSTALLSTATUS_INSTALLED);
            boolean hasForcedUpdate = false;
            boolean hasUpgrade = false;

            for (String pkgKey : dinfo.entityMap.keySet()) {
                AppInfo info = dinfo.entityMap.get(pkgKey);
                info.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);
                PackageInfo pi = DeviceUtils.getPackageInfo(getPackageManager(), info.getPackageName());
                if (pi != null) {
                    // Installed apps marked for removal only get that status and do not count
                    // toward updates.
                    if (info.getInstallMode() == AppInfo.INSTALLMODE_NEEDTOREMOVE) {
                        info.setInstallStatus(AppInfo.INSTALLSTATUS_NEEDTOREMOVE);
                    } else {
                        info.setInstallStatus(AppInfo.INSTALLSTATUS_INSTALLED);
                        int installVer = pi.versionCode;
                        info.setInstalledVersionName(pi.versionName);
                        // For example, latest version 9 and installed 7 make an update. It is
                        // forced when 7 is not above the app's download progress value and normal
                        // otherwise.
                        if (info.getLatestVersion() > installVer) {
                            if (installVer <= info.getDownloadProgress()) {
                                info.setInstallStatus(AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE);
                                hasForcedUpdate = true;
                            } else {
                                info.setInstallStatus(AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE);
                                hasUpgrade = true;
                            }
                        }
                    }
                } else {
                    // One missing package makes the whole group not installed.
                    info.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
                    dinfo.setStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
                }
            }

            // Only a group whose packages are all installed gets an update status.
            if (dinfo.getStatus() == AppInfo.INSTALLSTATUS_INSTALLED) {
                if (hasForcedUpdate) {
                    dinfo.setStatus(AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE);
                } else if (hasUpgrade) {
                    dinfo.setStatus(AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE);
                }
            }
        }
    }

    /**
     * 加载安装包信息列表
     */
    public void loadAppData() {
        // Rebuilds the download center from the current catalog. The shared map is reset first
        // when it already holds groups.
        if (CenterDownloadService.appLinkedMap != null && !CenterDownloadService.appLinkedMap.isEmpty()) {
            CenterDownloadService.resetState();
        }

        // Null when no catalog is loaded, which leaves the map empty and the badge at 0.
        Map<String, AppDownloadInfo> linkedMap = buildDownloadGroups();
        if (null != linkedMap) {
            CenterDownloadService.appLinkedMap.putAll(linkedMap);

            if (CenterDownloadService.appLinkedMap != null) {
                refreshDownloadCenter();
            }
        }

        updateDownloadCount();
    }

    /**
     * Builds one download entry per distinct package, keyed "series-page-item" with a fourth
     * "-module" part for supporting modules. Insertion order is kept.
     */
    public Map<String, AppDownloadInfo> buildDownloadGroups() {
        List<SeriesInfo> appGroups = (catalog == null) ? null : catalog.series;
        if (appGroups == null) {
            return null;
        }

        Map<String, AppDownloadInfo> map = new LinkedHashMap<String, AppDownloadInfo>();

        List<String> pkgList = new ArrayList<String>();
        for (SeriesInfo sinfo : appGroups) {
            // Series whose id CommonUtils.isOutOfRange rejects are not offered for download.
            if (CommonUtils.isOutOfRange(sinfo.id)) {
                continue;
            }

            final String typeId = String.valueOf(sinfo.id);
            List<PageItem> appList = new ArrayList<PageItem>();
            if (sinfo.pages != null && !sinfo.pages.isEmpty()) {
                for (PageInfo pinfo : sinfo.pages) {
                    final ArrayList<PageItem> items = pinfo.items;
                    if (items != null && !items.isEmpty()) {
                        appList.addAll(pinfo.items);
                    }
                }
            }

            if (appList.isEmpty()) {
                continue;
            }

            for (PageItem appInfo : appList) {
                String packageName = appInfo.pkg;
                // Items without a package or a download path cannot be downloaded and are skipped.
                if (packageName == null || TextUtils.isEmpty(appInfo.url)) {
                    continue;
                }

                // For example, series 3, page 2 and item 7 give the key "3-2-7".
                final String key = typeId + "-" + appInfo.pageId + "-" + String.valueOf(appInfo.id);
                AppDownloadInfo downloadInfo = new AppDownloadInfo(key, typeId);
                downloadInfo.setTitle(DeviceUtils.isChineseLanguage() ? appInfo.chs : appInfo.eng);
                downloadInfo.setDownloadUrl(appInfo.descChs);
                downloadInfo.setMessage(appInfo.descEng);

                AppInfo info = new AppInfo(packageName);
                info.setFilePath(appInfo.name);
                info.setDisplayName(DeviceUtils.isChineseLanguage() ? appInfo.chs : appInfo.eng);
                info.setDownloadUrl(catalog.dataUrl + appInfo.url);
                info.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
                info.setIconUrl(catalog.resUrl + appInfo.apkIcon);
                info.setLatestVersion(appInfo.vercode);
                info.setLatestVersionName(appInfo.verName);
                info.setInstallMode(AppInfo.INSTALLMODE_UPDATE);
                downloadInfo.entityMap.put(packageName, info);

                // The first entry for a package wins, compared ignoring case. A repeated item is
                // skipped together with its modules.
                boolean pkgExist = false;
                for (String pkg1 : pkgList) {
                    if (packageName.equalsIgnoreCase(pkg1)) {
                        pkgExist = true;
                        break;
                    }
                }

                if (pkgExist) {
                    continue;
                }

                pkgList.add(packageName);
                map.put(key, downloadInfo);

                FileLogger.logWarn("asdfasfasf", key);

                // Each module of an item becomes its own entry unless its package was already
                // taken.
                final List<ConfigParser.AppInfo> modules = appInfo.supports;
                if (modules != null && !modules.isEmpty()) {
                    for (ConfigParser.AppInfo baseInfo : modules) {
                        String modulePackage = baseInfo.pkg;
                        if (modulePackage == null || TextUtils.isEmpty(baseInfo.url)) {
                            continue;
                        }

                        final String k1 = typeId + "-" + appInfo.pageId + "-" + String.valueOf(appInfo.id) + "-" + String.valueOf(baseInfo.id);
                        AppDownloadInfo baseDownInfo = new AppDownloadInfo(k1, typeId);
                        baseDownInfo.setTitle(DeviceUtils.isChineseLanguage() ? baseInfo.chs : baseInfo.eng);
                        baseDownInfo.setDownloadUrl(baseInfo.descChs);
                        baseDownInfo.setMessage(baseInfo.descEng);

                        AppInfo middleInfo = new AppInfo(modulePackage);
                        middleInfo.setFilePath(baseInfo.name);
                        middleInfo.setDisplayName(DeviceUtils.isChineseLanguage() ? baseInfo.chs : baseInfo.eng);
                        middleInfo.setDownloadUrl(catalog.dataUrl + baseInfo.url);
                        middleInfo.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
                        middleInfo.setIconUrl(catalog.resUrl + baseInfo.apkIcon);
                        middleInfo.setLatestVersion(baseInfo.vercode);
                        middleInfo.setLatestVersionName(baseInfo.verName);
                        middleInfo.setInstallMode(AppInfo.INSTALLMODE_UPDATE);
                        baseDownInfo.entityMap.put(modulePackage, middleInfo);

                        boolean packageExist = false;
                        for (String pkg2 : pkgList) {
                            if (modulePackage.equalsIgnoreCase(pkg2)) {
                                packageExist = true;
                                break;
                            }
                        }

                        if (!packageExist) {
                            pkgList.add(modulePackage);
                            map.put(k1, baseDownInfo);
                        }
                    }
                }
            }
        }
        pkgList.clear();

        return map;
    }

    /**
     * Binds to an external system agent service and starts it, so it keeps running past the
     * binding.
     */
    private void bindSystemAgent() {
        Intent intent = new Intent();
        intent.setAction("com.emdoor.systemagent.SystemAgentService");
        intent.setPackage("com.emdoor.systemagent");
        bindService(intent, agentConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    /**
     * Keeps the agent interface in the static field for getSystemAgent.
     */
    private ServiceConnection agentConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            systemAgent = ISystemAgent.Stub.asInterface(service);
            if (systemAgent != null) {
                FileLogger.logInfo(logTag, "SystemAgent service connected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            systemAgent = null;
        }
    };

    /**
     * Stops the signal listener, removes self-repeating messages and releases the catalog and
     * images. The agent is unbound only where it was bound.
     */
    @Override
    protected void onDestroy() {
        FileLogger.logError(logTag, "onDestroy");
        unlistenSignal();
        mainHandler.removeMessages(launcherAction_showNextAd);
        mainHandler.removeMessages(launcherAction_pageSelect);
        mainHandler.removeMessages(launcherAction_updateWifiIcon);

        // true also drops the pager background and closes the image loader.
        clearCatalog(true);
        if (DeviceHelper.isPeppadModel()) {
            unbindService(agentConnection);
        }
        super.onDestroy();
    }

    private void onStopNoop() {
    }

    /**
     * onStopNoop is called only when the activity is not leaving on purpose, as finishing records.
     */
    @Override
    protected void onStop() {
        FileLogger.logError(logTag, "onStop");
        super.onStop();

        if (!finishing) {
            onStopNoop();
        }
    }

    @Override
    protected void onStart() {
        FileLogger.logError(logTag, "onStart");
        super.onStart();
        interruptLoadThread();
    }

    private Thread loadThread;

    private void interruptLoadThread() {
        if (loadThread != null) {
            loadThread.interrupt();
        }
    }

    /**
     * Looks up the views once and sets up the ticker, the nine page dots and the initial
     * visibility of the buttons.
     */
    private void findViews() {
        headLogoIcon = (ImageView) findViewById(R.id.actionbar_compat_head_logo_icon);

        mainPager = (CustomViewPager) findViewById(R.id.main_pager);

        actionBar = (ActionBarCompat) findViewById(R.id.main_actionbarcompat);
        downloadCenterBtn = (TextView) findViewById(R.id.actionbar_compat_head_btn_download_center);
        downloadCountText = (TextView) findViewById(R.id.actionbar_compat_head_btn_download_count);

        storeBtn = (TextView) findViewById(R.id.actionbar_compat_head_btn_store);
        manageBtn = (TextView) findViewById(R.id.actionbar_compat_head_btn_manage);
        loginBtn = (TextView) findViewById(R.id.actionbar_compat_head_btn_login);

        scrollLine = (ActionBarScrollLine) findViewById(R.id.actionbar_compat_head_scroll_line);

        HorizontalScrollView hscrollView = (HorizontalScrollView) findViewById(R.id.actionbar_cHorizontalScrollView);

        pagePointLayout = (LinearLayout) findViewById(R.id.page_point_layout);
        pagePointLayout.setVisibility(View.VISIBLE);

        // updatePagePoints assumes exactly nine dots.
        pagePoints = new ImageView[9];
        pagePoints[0] = (ImageView) findViewById(R.id.page_point_0);
        pagePoints[1] = (ImageView) findViewById(R.id.page_point_1);
        pagePoints[2] = (ImageView) findViewById(R.id.page_point_2);
        pagePoints[3] = (ImageView) findViewById(R.id.page_point_3);
        pagePoints[4] = (ImageView) findViewById(R.id.page_point_4);
        pagePoints[5] = (ImageView) findViewById(R.id.page_point_5);
        pagePoints[6] = (ImageView) findViewById(R.id.page_point_6);
        pagePoints[7] = (ImageView) findViewById(R.id.page_point_7);
        pagePoints[8] = (ImageView) findViewById(R.id.page_point_8);

        settingBtn = (TextView) findViewById(R.id.main_setting_btn);
        syncBtn = (TextView) findViewById(R.id.main_sync_btn);
        wifiBtn = (TextView) findViewById(R.id.main_wifi_btn);

        udpStatusText = (TextView) findViewById(R.id.main_udp_status_text);

        advTextSwitcher = (TextSwitcher) findViewById(R.id.main_adv_text);
        advTextSwitcher.setFactory(this);
        Animation aniIn = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        Animation aniOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        advTextSwitcher.setInAnimation(aniIn);
        advTextSwitcher.setOutAnimation(aniOut);

        // Manage is GONE; its visibility is what openApkManager sends on. Sync and Wi-Fi start
        // invisible.
        manageBtn.setVisibility(View.GONE);
        syncBtn.setVisibility(View.INVISIBLE);
        wifiBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one single-line white text view with an icon. The switcher asks for two of these and
     * alternates between them.
     */
    @Override
    public View makeView() {
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setSingleLine();

        float size = getResources().getDimension(R.dimen.main_viewpager_setting_text_size);
        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_adv, 0, 0, 0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    /**
     * Starts a load once per firstLoad cycle behind the loading dialog. With the update check on,
     * UpdateManager decides between finishing and loading the catalog.
     */
    private void startInitialLoad() {
        if (firstLoad) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(MainActivity.this,
                        R.string.loadingtext1);
            }

            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            // Any running check is cancelled, then UpdateManager answers with
            // launcherAction_homePage or launcherAction_loadCatalog on mainHandler.
            final UpdateManager updateManager = UpdateManager.getInstance();
            if (UpdateManager.isUpdateEnabled()) {
                updateManager.cancel();
                updateManager.checkForUpdate(MainActivity.this, mainHandler, launcherAction_homePage, launcherAction_loadCatalog);
            } else {
                startLoadTask();
            }

            // Cleared so a second call does nothing until reloadCatalog sets it again.
            firstLoad = false;
        }
    }

    /**
     * Opens a file in the config directory, or returns null on any failure so callers keep their
     * defaults.
     */
    private InputStream openConfigStream(String name) {
        try {
            File dir = StoragePaths.getConfigDir();
            return StreamUtils.openStream(new File(dir, name));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the catalog cached in preferences and its key. When there is none, it reads the bundled
     * XML asset as UTF-8.
     */
    private String loadLocalCatalog() {
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_CKPL_DATA", MODE_PRIVATE);
        String result = null;
        if (prefs != null) {
            result = prefs.getString("KEY_CKPL_DATA", "");
            ckplKey = prefs.getString("KEY_CKPL_DATA_KEY", "PEPForclassS");
        }

        // A null or empty cache falls through to the bundled asset.
        if (TextUtils.isEmpty(result)) {
            AssetManager assetsMgr = getAssets();
            if (assetsMgr != null) {
                try {
                    InputStream is = assetsMgr.open("pep_forclass_s.xml");
                    if (is != null) {
                        // The asset is read into a buffer that grows by 8 KB whenever it fills.
                        // For example, a 20000-byte asset grows the buffer to 16384 and then 24576
                        // bytes, with total ending at 20000.
                        byte[] buffer = new byte[8 * 1024];
                        int current;
                        int total = 0;
                        int offset = 8 * 1024;
                        while ((current = is.read(buffer, total, offset)) != -1) {
                            total += current;
                            offset -= current;
                            // offset holds the space left; when it reaches 0, the buffer grows and
                            // the space is set back to a full block.
                            if (offset == 0) {
                                buffer = Arrays.copyOf(buffer, total + 8 * 1024);
                                offset = 8 * 1024;
                            }
                        }
                        // The loop ends only with current == -1, so the text is decoded from the
                        // bytes read so far.
                        if (current <= 8 * 1024) {
                            result = EncodingUtils.getString(buffer, 0, total, "UTF-8");
                        }
                        is.close();
                        return result;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns null without a network connection. Otherwise it requests the catalog for ckplKey and
     * returns the text parsed out of the XML reply.
     */
    private String loadServerCatalog() {
        return CommonUtils.isNetworkConnected(this) ? CommonUtils.parseUrlFromXml(CommonUtils.requestWithName(AppConfig.apkServerUrl + AppConfig.padFileUrlPath, ckplKey)) : null;
    }

    /**
     * Shows the text in place of the ticker. The ticker returns after five seconds only when
     * connected; otherwise the text stays until replaced.
     */
    private void showStatusText(String text) {
        if (!TextUtils.isEmpty(text)) {
            udpStatusText.setText(text);
            udpStatusText.setVisibility(View.VISIBLE);
            advTextSwitcher.setVisibility(View.GONE);

            udpHandler.removeMessages(MSG_TYPE_NOTIFY_STATUS);
            if (STATUS_COMM_CONNECTED == getCommState()) {
                udpHandler.sendEmptyMessageDelayed(MSG_TYPE_NOTIFY_STATUS, 5000);
            }
        }
    }

    /**
     * Shows the message at index with its link in the tag, then schedules the next one in five
     * seconds, wrapping around. For example, with three messages index 2 is followed by 0.
     */
    private void showNextAd(int index) {
        if (adItems != null && !adItems.isEmpty()) {
            final int itemCount = adItems.size();
            if (index >= 0 && index < itemCount) {
                MessageInfo adInfo = adItems.get(index);
                // The switcher is not clickable while its text and tag change, and is clickable
                // again after.
                advTextSwitcher.setClickable(false);
                advTextSwitcher.setText(adInfo.text);
                if (!TextUtils.isEmpty(adInfo.link)) {
                    advTextSwitcher.setTag(adInfo.link);
                } else {
                    advTextSwitcher.setTag("");
                }
                advTextSwitcher.setClickable(true);
            }

            // A single message stays on screen with no timer.
            if (adItems.size() > 1) {
                int idx = index + 1;
                if (idx >= itemCount) {
                    idx = 0;
                }

                Message msg = mainHandler.obtainMessage(launcherAction_showNextAd, idx, 0);
                mainHandler.sendMessageDelayed(msg, 5000);
            }
        }
    }

    /**
     * Unregisters only while registered, as a non-null udpFilter shows. Clearing the filter lets
     * registerUdpReceiver create a new one next time.
     */
    private void unregisterUdpReceiver() {
        if (udpReceiver != null) {
            FileLogger.logError(logTag, logTag + " unregUDPBroadcastReceiver");
            try {
                if (udpFilter != null) {
                    unregisterReceiver(udpReceiver);
                    udpFilter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back does nothing while the loading dialog is showing.
     */
    @Override
    public void onBackPressed() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        exitApp();
    }

    /**
     * Leaves edit mode first so the tiles are saved, resets the download service, turns the update
     * check back on for the next start and finishes.
     */
    private void exitApp() {
        if (pagerAdapter != null && pagerAdapter.getEditMode()) {
            toggleSettingMode();
        }

        CenterDownloadService.resetState();
        UpdateManager.getInstance();
        UpdateManager.setUpdateEnabled(true);
        finish();
    }

    /**
     * Only the login and account results reach the end of the switch and enable the login button
     * again; every other case returns before that.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case launcherAction_login:
                // mstatus 0 on an OK result means no login, and the button is simply enabled
                // again.
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        loginState = data.getIntExtra("mstatus", 0);
                        if (loginState != 0) {
                            applyLoginIntent(data);
                        }
                    }
                } else {
                    // A cancelled login drops the held launch.
                    pendingPackage = "";
                    pendingName = "";
                    pendingType = 0;
                }
                break;
            case launcherAction_loginInfo:
                // An OK result from the account screen means the user logged out.
                if (RESULT_OK == resultCode) {
                    logout();
                }
                if (data != null) { //头像修改之后需要刷新当前登录用户信息
                    final String zzninfoObj = data.getStringExtra("mZZNUserInfoObj");
                    if (!TextUtils.isEmpty(zzninfoObj)) {
                        // The account screen may return new user JSON; the avatar, real name and
                        // label are updated from it.
                        zznUserInfoJson = zzninfoObj;
                        UserInfoParser.ZZNUserInfoObj userInfoObj = new Gson().fromJson(zznUserInfoJson, UserInfoParser.ZZNUserInfoObj.class);
                        if (userInfoObj != null) {
                            final UserInfoParser.ZZNUserInfo info = userInfoObj.mZZNUserInfo;
                            if (info != null) {
                                headImage = info.avatar;
                                realName = info.realname;
                                String loginName = !TextUtils.isEmpty(realName) ? realName : (!TextUtils.isEmpty(nickName) ? nickName : userName);
                                setLoginName(loginName);
                            }
                        }
                    }
                }
                break;
            case launcherAction_downloadCenter:
                // The download manager can ask to open the store, or the device manager through
                // the password screen.
                if (RESULT_OK == resultCode && data != null) {
                    boolean gotoStore = data.getBooleanExtra("KEY_GOTO_STORE", false);
                    if (gotoStore) {
                        openStore();
                    } else if (data.getBooleanExtra("KEY_GOTO_DEVICE_MANAGE", false)) {
                        final Intent intent = new Intent(this, PasswordActivity.class);
                        startActivityForResult(intent, launcherAction_deviceMgr);
                    }
                }
                updateDownloadCount();
                return;
            case launcherAction_deviceManage:
                if (data != null) {
                    // The device manager returns its app list as parallel package and name arrays.
                    // Arrays of different lengths give an empty list, which clears the appended
                    // tiles.
                    boolean changeApps = data.getBooleanExtra("KEY_CHANGE_APP", false);
                    if (changeApps) {
                        FileLogger.logError(logTag, "KEY_CHANGE_APP!!!!!!");
                        String[] pkgList = data.getStringArrayExtra("KEY_CHANGE_APP_PKG_LIST");
                        String[] nameList = data.getStringArrayExtra("KEY_CHANGE_APP_NAME_LIST");
                        ArrayList<AppItem> aiList = new ArrayList<AppItem>();
                        if (pkgList != null && nameList != null && pkgList.length == nameList.length) {
                            int index = 0;
                            for (final String pkg : pkgList) {
                                AppItem ai = new AppItem();
                                ai.setPackageName(pkgList[index]);
                                ai.setName(nameList[index]);
                                index++;
                                aiList.add(ai);
                            }
                        }

                        // In normal mode the change is saved at once; in edit mode it is saved
                        // when edit mode ends.
                        final boolean editMode = pagerAdapter.getEditMode();
                        refreshAppList(aiList, editMode);

                        if (!editMode) {
                            saveEditData();
                        }
                    }
                    // OK can also request leaving the launcher, opening the store or opening the
                    // download manager.
                    if (RESULT_OK == resultCode) {
                        if (data.getBooleanExtra("KEY_GOTO_DESKTOP", false)) {
                            exitApp();
                        } else if (data.getBooleanExtra("KEY_GOTO_STORE", false)) {
                            openStore();
                        } else if (data.getBooleanExtra("KEY_GOTO_DOWNLOAD", false)) {
                            openApkManager();
                        }
                    }
                }
                // Clears the flag that openDeviceManager set.
                finishing = false;
                return;
            case launcherAction_settingMgr:
                if (RESULT_OK == resultCode) {
                    toggleSettingMode();
                }
                return;
            case launcherAction_deviceMgr:
                // Only a correct password, as the OK result shows, opens the device manager.
                if (RESULT_OK == resultCode) {
                    openDeviceManager();
                }
                return;
            case launcherAction_modify:
                if (RESULT_OK == resultCode) {
                    finishing = true;
                    exitApp();
                }
                return;
            // Any result refreshes the icon, since the user may have changed networks.
            case launcherAction_wifi:
                mainHandler.sendEmptyMessage(launcherAction_updateWifiIcon);
                return;
            default:
                return;
        }
        // Login and account screens disable this button when they open; it is enabled again here.
        loginBtn.setEnabled(true);
    }

    /**
     * Saves the last series, which holds the user's tiles, as JSON in preferences; onPostExecute
     * adds these tiles back after the next load.
     */
    private void saveEditData() {
        if (catalog != null && catalog.series != null && !catalog.series.isEmpty()) {
            final int groupCount = catalog.series.size();
            final SeriesInfo sinfo = catalog.series.get(groupCount - 1);
            final String jsonString = ConfigParser.getInstance().toJson(sinfo);
            SharedPreferences prefs = getSharedPreferences("PREFERENCES_CKPL_DATA", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("KEY_EDIT_DATA", jsonString);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The activity handles configuration changes itself, so the pager, the dots margin and the
     * background are rebuilt for the new size and orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        rebuildPagerOnConfig();
        updatePageBarMargin();
        applyBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

}

package com.zalvobex.launcher.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pep.platform.R;
import com.zalvobex.launcher.login.LoginActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The Wi-Fi screen, with Robolectric's Wi-Fi manager standing in for the radio. */
@RunWith(RobolectricTestRunner.class)
public class WIFIMgrActivityTest {

    private static final String HOME_AP1 = "02:00:00:00:01:01";
    private static final String HOME_AP2 = "02:00:00:00:01:02";
    private static final String CAFE_AP = "02:00:00:00:02:01";

    private final ScanResult homeResult = scanResult("Home", HOME_AP1, "[WPA2-PSK-CCMP][ESS]", -45);

    private Context context;
    private WifiManager manager;
    private ShadowWifiManager wifi;
    private WifiInfo info;
    private ActivityController<WIFIMgrActivity> controller;
    private WIFIMgrActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(manager);
        manager.setWifiEnabled(true);
        info = ShadowWifiInfo.newInstance();
        // Every test starts disconnected. Tests that need a connection set the BSSID and COMPLETED
        // themselves.
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        wifi.setConnectionInfo(info);
    }

    private static ScanResult scanResult(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /**
     * What the next scan finds. A radio hands out a new ArrayList on each call; the stand-in hands
     * out this one, which the helper's scan() clears, so each refresh needs it set again.
     */
    private void scanFinds(ScanResult... found) {
        // The results are copied into an ArrayList because the list from Arrays.asList is
        // fixed-size, so clear() on it would throw.
        wifi.setScanResults(new ArrayList<ScanResult>(Arrays.asList(found)));
    }

    /** Starts the screen as MainActivity's Wi-Fi button does. */
    private void startScreen() {
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        controller = Robolectric.buildActivity(WIFIMgrActivity.class, intent).setup();
        activity = controller.get();
    }

    private void networkStateBroadcast(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The detailed state is looked up by the State's name. Only states that also exist in
        // DetailedState, such as CONNECTED and DISCONNECTED, can be passed; UNKNOWN would throw.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        context.sendBroadcast(intent);
        // The broadcast is queued on the main looper. Idling delivers it before the caller reads
        // the screen.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.listNetWork);
    }

    /** The list's own row view for a position, after the list has laid out its rows again. */
    private View row(int position) {
        ListView list = list();
        // Measuring and laying out again makes the list build row views for its current data.
        // Without this, getChildAt gives old rows, or null before any layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        // Children are indexed from the first visible position, not from adapter position 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return context.getString(id);
    }

    @Test
    public void listsScanResultsWithSignalSecurityAndTheConnectedOne_rescansAndSwitches() {
        // Home is found twice, with the weaker HOME_AP1 first. The row must still show the
        // connected HOME_AP2 with its -45 signal and its WPA/WPA2 security.
        scanFinds(
                scanResult("Home", HOME_AP1, "[WPA2-PSK-CCMP][ESS]", -85),
                scanResult("Cafe", CAFE_AP, "[ESS]", -55),
                scanResult("Home", HOME_AP2, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", -45));
        shadowOf(info).setBSSID(HOME_AP2);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        startScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_switch_close).getVisibility());

        networkStateBroadcast(NetworkInfo.State.CONNECTED);

        // One row per SSID; the connected access point of "Home" stands first.
        assertEquals(2, list().getAdapter().getCount());
        View home = row(0);
        assertEquals("Home", text(home, R.id.textViewName));
        assertEquals(string(R.string.str_wifi_status_connected), text(home, R.id.textViewDesc));
        // A level of -45 shows as signal 5, and Cafe's -55 shows as 4.
        assertEquals(string(R.string.str_wifi_signal_5), text(home, R.id.wifiSignalText));
        assertEquals("WPA/WPA2", text(home, R.id.wifiSecurityText));
        View cafe = row(1);
        assertEquals("Cafe", text(cafe, R.id.textViewName));
        // A row that is not connected has an empty description.
        assertEquals("", text(cafe, R.id.textViewDesc));
        // The wifi_password_* fields show a label followed by the value.
        assertEquals(string(R.string.str_wifi_signal) + string(R.string.str_wifi_signal_4),
                text(cafe, R.id.wifi_password_signal));
        assertEquals(string(R.string.str_wifi_security) + string(R.string.str_wifi_security_none),
                text(cafe, R.id.wifi_password_security));

        // The search button reads the radio's newest results.
        scanFinds(scanResult("Library", CAFE_AP, "[WEP]", -95));
        // Library has the same BSSID as Cafe under another name. A count of one row afterwards
        // shows that the old results are replaced, not merged.
        activity.findViewById(R.id.wifi_search_button).performClick();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Library", text(row(0), R.id.textViewName));
        assertEquals("WEP", text(row(0), R.id.wifi_password_security).replace(string(R.string.str_wifi_security), ""));

        // The switches turn the radio off and on; the state broadcast swaps them.
        activity.findViewById(R.id.wifi_switch_close).performClick();
        // The click only turns the radio off. The switch buttons change when the state broadcast
        // arrives, which the test sends itself.
        assertFalse(manager.isWifiEnabled());
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_switch_open).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifi_switch_close).getVisibility());
        activity.findViewById(R.id.wifi_switch_open).performClick();
        assertTrue(manager.isWifiEnabled());
    }

    /** Taps the only network found, which opens its row with the password form. */
    private View openPasswordRow(ScanResult network) {
        scanFinds(network);
        startScreen();
        networkStateBroadcast(NetworkInfo.State.DISCONNECTED);

        row(0).findViewById(R.id.wifi_item_layout).performClick();
        // The row is fetched again after the tap, since laying out the list anew may give a
        // different view.
        View row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutWifiPassword).getVisibility());
        return row;
    }

    /** Types a password into the open row and presses connect; gives the network it added and enabled. */
    private WifiConfiguration connectWithPassword(ScanResult network, String password) {
        View row = openPasswordRow(network);
        ((EditText) row.findViewById(R.id.password_edit)).setText(password);
        row.findViewById(R.id.wifi_connect_btn).performClick();

        // The network is added and enabled; the row says it is connecting.
        int id = wifi.getLastEnabledNetwork().first;
        // The id of the last enabled network leads to the configuration the screen added.
        WifiConfiguration config = wifi.getWifiConfiguration(id);
        // Android keeps SSIDs in double quotes.
        assertEquals("\"" + network.SSID + "\"", config.SSID);
        assertTrue(wifi.isNetworkEnabled(id));
        assertEquals(string(R.string.str_wifi_status_connecting), text(row(0), R.id.textViewDesc));
        return config;
    }

    /** Connects to the WPA network with a password, which is its key. */
    private void connectWithPassword(String password) {
        // A WPA passphrase is stored in quotes; an unquoted key would be read as hex.
        assertEquals("\"" + password + "\"", connectWithPassword(homeResult, password).preSharedKey);
    }

    /** The check the screen makes 3 s after a connect. */
    private void passConnectCheck() {
        // This runs tasks posted up to 3 s ahead, which covers the check the screen makes after a
        // connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String storedPasswords() {
        // The screen keeps passwords under this file name and key. An empty string means nothing
        // is kept.
        return context.getSharedPreferences("PREFERENCES_WIFI_PASSWORD", Context.MODE_PRIVATE)
                .getString("WIFI_PASSWORD", "");
    }

    @Test
    public void connectWithPasswordAddsAndEnablesTheNetworkAndKeepsThePassword() {
        connectWithPassword("secret12");
        scanFinds(homeResult);
        // The scan and the BSSID must match HOME_AP1, because passwords are kept per access point.
        shadowOf(info).setBSSID(HOME_AP1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        networkStateBroadcast(NetworkInfo.State.CONNECTED);
        passConnectCheck();
        assertEquals(string(R.string.str_wifi_status_connected), text(row(0), R.id.textViewDesc));
        // Stored passwords are read only after the screen has been destroyed.
        controller.pause().stop().destroy();
        assertTrue(storedPasswords().contains("\"bssid\":\"" + HOME_AP1 + "\""));
        assertTrue(storedPasswords().contains("\"password\":\"secret12\""));

        // The next visit fills the stored password into the expanded row.
        scanFinds(homeResult);
        startScreen();
        networkStateBroadcast(NetworkInfo.State.DISCONNECTED);
        row(0).findViewById(R.id.wifi_item_layout).performClick();
        assertEquals("secret12", ((EditText) row(0).findViewById(R.id.password_edit)).getText().toString());
    }

    @Test
    public void failedConnectMarksTheRowAndKeepsNoPassword() {
        connectWithPassword("wrong");
        // If the supplicant is still handshaking when the 3 s check runs, the connect counts as
        // failed.
        shadowOf(info).setSupplicantState(SupplicantState.FOUR_WAY_HANDSHAKE);
        passConnectCheck();
        assertEquals(string(R.string.str_wifi_status_connecting_error), text(row(0), R.id.textViewDesc));
        controller.pause().stop().destroy();
        // A failed connect stores nothing, not even an empty list.
        assertEquals("", storedPasswords());
    }

    @Test
    public void showingThePasswordKeepsATextField() {
        openPasswordRow(homeResult).findViewById(R.id.password_image_btn).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) row(0).findViewById(R.id.password_edit)).getInputType());
    }

    @Test
    public void aTextWepPasswordIsQuotedAsAsciiKey() {
        WifiConfiguration config = connectWithPassword(scanResult("Library", CAFE_AP, "[WEP]", -60), "abcde");
        // A 5-character text WEP key is quoted as an ASCII key.
        assertEquals("\"abcde\"", config.wepKeys[0]);
    }

    @Test
    public void aWpa2EnterpriseNetworkAsksForAPasswordAndIsNotJoinedOpen() {
        View row = openPasswordRow(scanResult("School", CAFE_AP, "[WPA2-EAP-CCMP][ESS]", -60));
        // Enterprise security shows as WPA-EAP. The tap only opens the password form and adds no
        // network.
        assertEquals(string(R.string.str_wifi_security) + "WPA-EAP", text(row, R.id.wifi_password_security));
        assertTrue(manager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void tappingAnOpenNetworkJoinsItAtOnce() {
        scanFinds(scanResult("Cafe", CAFE_AP, "[ESS]", -55));
        startScreen();
        networkStateBroadcast(NetworkInfo.State.DISCONNECTED);

        row(0).findViewById(R.id.wifi_item_layout).performClick();

        int id = wifi.getLastEnabledNetwork().first;
        WifiConfiguration config = wifi.getWifiConfiguration(id);
        assertEquals("\"Cafe\"", config.SSID);
        // An open network is added with key management NONE, and its password form stays hidden.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(wifi.isNetworkEnabled(id));
        assertEquals(View.GONE, row(0).findViewById(R.id.layoutWifiPassword).getVisibility());
    }

    @Test
    public void disconnectLeavesTheCurrentNetwork() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        int id = manager.addNetwork(saved);
        manager.enableNetwork(id, true);
        scanFinds(homeResult);
        shadowOf(info).setBSSID(HOME_AP1);
        // The network id ties the connection to the saved network, which is the one disconnect
        // disables.
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setLinkSpeed(72);
        // The details show this address as dotted text and the link speed followed by "Mbps".
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        startScreen();
        networkStateBroadcast(NetworkInfo.State.CONNECTED);

        // Tapping the connected row opens its details.
        row(0).findViewById(R.id.wifi_item_layout).performClick();
        View home = row(0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutWifiInfo).getVisibility());
        assertEquals("192.168.1.23", text(home, R.id.wifiIPAddressText));
        assertEquals("72Mbps", text(home, R.id.wifiSpeedText));

        home.findViewById(R.id.wifi_disconnect_btn).performClick();
        // Disconnect disables the network and closes the row's details.
        assertFalse(wifi.isNetworkEnabled(id));
        assertEquals(View.GONE, row(0).findViewById(R.id.layoutWifiInfo).getVisibility());
    }

    @Test
    public void passwordStoreKeepsTheNewestThreeOnePerAccessPoint() {
        WifiPasswordStore store = new WifiPasswordStore(context);
        // Entries are added as A, B, C, then A again, which replaces A's entry and makes it newest
        // with password 4. D then pushes out the oldest, B. What remains is C 3, A 4 and D 5, and
        // a BSSID with no entry gives "".
        store.addEntry("A", "ap-a", "1");
        store.addEntry("B", "ap-b", "2");
        store.addEntry("C", "ap-c", "3");
        store.addEntry("A", "ap-a", "4");
        store.addEntry("D", "ap-d", "5");
        store.save();

        // A new store that loads what the first one saved shows that the entries persist.
        WifiPasswordStore loaded = new WifiPasswordStore(context);
        loaded.load();
        assertEquals("", loaded.findPassword("ap-b"));
        assertEquals("3", loaded.findPassword("ap-c"));
        assertEquals("4", loaded.findPassword("ap-a"));
        assertEquals("5", loaded.findPassword("ap-d"));
    }

    @Test
    public void wifiButtonOnTheLoginScreenOpensThisScreen() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Mobile and Wi-Fi are both set disconnected before login starts, and the test then
        // expects the Wi-Fi button to be shown.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class)).setup().get();

        View wifiButton = login.findViewById(R.id.login_wifi_button);
        assertEquals(View.VISIBLE, wifiButton.getVisibility());
        wifiButton.performClick();

        // The button starts the screen for a result. Resolving the intent through the package
        // manager checks that it reaches WIFIMgrActivity.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WIFIMgrActivity.class.getName(), target.activityInfo.name);
    }
}

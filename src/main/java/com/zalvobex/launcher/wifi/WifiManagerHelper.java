/*
 * Wraps the system WifiManager: switching Wi-Fi on and off, scanning, reading the current
 * connection, and building, saving and connecting network configurations. Connection details come
 * from a WifiInfo snapshot taken in the constructor and by refreshConnectionInfo, so the getters
 * return values as of the last refresh; scan results are likewise cached by scan and handed out by
 * getScanResults. A connection is made by createConfiguration, whose authType 1, 2 or 3 matches
 * what getSecurityLevel returns for a capabilities string, followed by addAndConnect. After
 * release the manager reference is null, leaving only the getters that need no manager.
 */
package com.zalvobex.launcher.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiManagerHelper {
    private WifiManager wifiManager;
    private List<WifiConfiguration> configuredNetworks;
    private List<ScanResult> scanResults;
    private WifiInfo connectionInfo;

    public WifiManagerHelper(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
    }

    /**
     * Saved SSIDs are stored quoted, so the plain ssid is wrapped in double quotes before
     * comparing; the first match is returned, or null.
     */
    private WifiConfiguration findConfigBySsid(String ssid) {
        WifiConfiguration config = null;
        // Null while Wi-Fi is off or still turning on; then no saved network is looked at.
        List<WifiConfiguration> items = wifiManager.getConfiguredNetworks();
        if (items == null)
            return config;
        for (WifiConfiguration item : items) {
            if (item.SSID.equals("\"" + ssid + "\"")) {
                config = item;
                break;
            }
        }
        return config;
    }

    /**
     * WifiInfo packs the IPv4 address with the first octet in the lowest byte, so bytes are read
     * low to high, and each & 255 drops the sign bits the arithmetic shift brings in. Example:
     * 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intToIp(int address) {
        return (address & 255) + "." + (address >> 8 & 255) + "." + (address >> 16 & 255) + "." + (address >> 24 & 255);
    }

    /**
     * security is a ScanResult capabilities string. WEP is checked first, and "WPA2-PSK" does not
     * contain "WPA-PSK", so "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" sets both flags and gives
     * "WPA/WPA2". A null or empty string, or one with none of the markers, gives "".
     */
    public static String getSecurityType(String security) {
        if (!TextUtils.isEmpty(security)) {
            boolean wpa = security.contains("WPA-PSK");
            boolean wpa2 = security.contains("WPA2-PSK");
            boolean wpaeap = security.contains("WPA-EAP") || security.contains("WPA2-EAP");
            if (security.contains("WEP")) {
                return "WEP";
            } else if (wpa && wpa2) {
                return "WPA/WPA2";
            } else if (wpa) {
                return "WPA";
            } else if (wpa2) {
                return "WPA2";
            } else if (wpaeap) {
                return "WPA-EAP";
            }
        }
        return "";
    }

    /**
     * Uses the same markers as getSecurityType: 2 for WEP, 3 for any WPA PSK or EAP marker, else
     * 1; these numbers are the authType cases of createConfiguration.
     */
    public static int getSecurityLevel(String security) {
        if (!TextUtils.isEmpty(security)) {
            boolean wpa = security.contains("WPA-PSK");
            boolean wpa2 = security.contains("WPA2-PSK");
            boolean wpaeap = security.contains("WPA-EAP") || security.contains("WPA2-EAP");
            if (security.contains("WEP")) {
                return 2;
            } else if (wpa || wpa2 || wpaeap) {
                return 3;
            }
        }
        return 1;
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * Builds a fresh configuration with every set cleared and the SSID quoted. The result is not
     * added here, but a saved network with the same SSID is removed at once so addAndConnect can
     * add the new one. An authType other than 1, 2 or 3 leaves only the SSID set.
     */
    public WifiConfiguration createConfiguration(String ssid, String password, int authType) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        WifiConfiguration existConfig = findConfigBySsid(ssid);
        if (existConfig != null) {
            wifiManager.removeNetwork(existConfig.networkId);
        }
        switch (authType) {
            // Open network: key management NONE and an empty key.
            case 1: // nopass
                wifiConfiguration.wepKeys[0] = "";
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.wepTxKeyIndex = 0;
                break;
            case 2: // wep
                wifiConfiguration.hiddenSSID = true;
                // Quoting marks the key as ASCII text; 10, 26 or 58 hex digits stay a hex key.
                wifiConfiguration.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? password : "\"" + password + "\"";
                wifiConfiguration.wepTxKeyIndex = 0;
                wifiConfiguration.status = WifiConfiguration.Status.DISABLED;
                wifiConfiguration.priority = 40;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                break;
            case 3: // wpa/wpa2
                wifiConfiguration.hiddenSSID = true;
                wifiConfiguration.preSharedKey = "\"" + password + "\"";
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
        }
        return wifiConfiguration;
    }

    /**
     * Disables the saved network first, then drops the current connection.
     */
    public void disableNetwork(int networkId) {
        wifiManager.disableNetwork(networkId);
        wifiManager.disconnect();
    }

    /**
     * addNetwork returns -1 on failure, leaving nothing to enable; otherwise the network is
     * enabled with a connect attempt, the configuration list is saved and a reconnect is
     * requested.
     */
    public boolean addAndConnect(WifiConfiguration wifiConfiguration) {
        int networkId = wifiManager.addNetwork(wifiConfiguration);
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
            wifiManager.saveConfiguration();
            wifiManager.reconnect();
            return true;
        }
        return false;
    }

    /**
     * Lists are cleared and dropped only when non-empty; wifiManager becomes null, so methods that
     * use it must not be called afterwards.
     */
    public void release() {
        if (scanResults != null && !scanResults.isEmpty()) {
            scanResults.clear();
            scanResults = null;
        }
        if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
            configuredNetworks.clear();
            configuredNetworks = null;
        }
        connectionInfo = null;
        wifiManager = null;
    }

    public void disableWifi() {
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * "NULL" is returned when there is no snapshot, and WifiListAdapter.setConnected checks for
     * that string.
     */
    public String getBssid() {
        return connectionInfo == null ? "NULL" : connectionInfo.getBSSID();
    }

    public String getIpAddress() {
        return connectionInfo == null ? "" : intToIp(connectionInfo.getIpAddress());
    }

    /**
     * Always ends with "Mbps": a link speed of 72 gives "72Mbps", and with no snapshot the result
     * is just "Mbps".
     */
    public String getLinkSpeedText() {
        String result = "";
        if (connectionInfo != null) {
            result = "" + connectionInfo.getLinkSpeed();
        }
        return result + "Mbps";
    }

    /**
     * -1 when there is no snapshot.
     */
    public int getNetworkId() {
        return connectionInfo == null ? -1 : connectionInfo.getNetworkId();
    }

    public SupplicantState getSupplicantState() {
        return connectionInfo != null ? connectionInfo.getSupplicantState() : null;
    }

    /**
     * The list from the last scan call, or null before any scan or after release.
     */
    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Needed for the getters to see a connection made or lost since the last snapshot.
     */
    public void refreshConnectionInfo() {
        connectionInfo = wifiManager.getConnectionInfo();
    }

    /**
     * startScan only requests a scan, so getScanResults here returns whatever results the system
     * already holds, not necessarily those of this scan; the saved-network list is fetched again
     * at the same time.
     */
    public void scan() {
        wifiManager.startScan();
        if (scanResults != null && !scanResults.isEmpty()) {
            scanResults.clear();
        }
        scanResults = wifiManager.getScanResults();
        if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
            configuredNetworks.clear();
        }
        configuredNetworks = wifiManager.getConfiguredNetworks();
    }
}

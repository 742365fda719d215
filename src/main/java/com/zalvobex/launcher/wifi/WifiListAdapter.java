/*
 * Backs a list of Wi-Fi networks, where each NetworkItem wraps a ScanResult plus per-row UI state,
 * and getView turns it into a row showing signal, security and connection status. The adapter
 * holds the connected and connecting BSSIDs, set through setConnected and setConnectingState, and
 * compares each row's BSSID with them on every bind, so a change shows only when rows are drawn
 * again. Clicks on the row, the password toggle and the connect and disconnect buttons all go to
 * one ItemActionListener, with the row position carried as a view tag. The list is the caller's
 * own ArrayList, read and reordered in place.
 */
package com.zalvobex.launcher.wifi;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pep.platform.R;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<NetworkItem> wifiList;
    private final ItemActionListener listener;
    /**
     * Shared by every row's clickable views. The position comes from the tag_wifi_idx tag that
     * getView rewrites on each bind, so a recycled view reports the row it shows now, and the
     * receiver tells actions apart by the view v.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onAction(v, (int) v.getTag(R.id.tag_wifi_idx));
            }
        }
    };
    /**
     * Empty until setConnected runs, so no row shows as connected before then; it can hold "NULL"
     * when WifiManagerHelper.getBssid had no connection info.
     */
    private String connectedBssid = "";
    private String connectingBssid = "";
    /**
     * Read only for the row whose BSSID equals connectingBssid: true shows the connecting-error
     * status, false the connecting status.
     */
    private boolean connectFailed = false;
    private String securityLabel;
    private String signalLabel;
    private String securityNoneLabel;
    /**
     * Bottom padding in pixels added to an expanded row, read once from resources.
     */
    private int passwordLayoutMargin = 0;

    public WifiListAdapter(Context context, ArrayList<NetworkItem> wifiList, ItemActionListener listener) {
        inflater = LayoutInflater.from(context);
        this.wifiList = wifiList;
        this.listener = listener;
        signalLabel = context.getString(R.string.str_wifi_signal);
        securityLabel = context.getString(R.string.str_wifi_security);
        securityNoneLabel = context.getString(R.string.str_wifi_security_none);

        connectingBssid = "";
        connectFailed = false;

        Resources res = context.getResources();
        passwordLayoutMargin = res.getDimensionPixelSize(R.dimen.wifi_password_layout_margin_t);
    }

    /**
     * level is the absolute value of the scan RSSI in dBm, so a smaller number is a stronger
     * signal; the thresholds 50, 60, 80 and 100 pick the _5 down to _2 string, and anything above
     * 100 picks _1. Example: -72 dBm gives 72, which is over 60 and at most 80, so
     * str_wifi_signal_3.
     */
    private int getSignalStringId(int level) {
        if (level <= 50) {
            return R.string.str_wifi_signal_5;
        } else if (level <= 60) {
            return R.string.str_wifi_signal_4;
        } else if (level <= 80) {
            return R.string.str_wifi_signal_3;
        } else if (level <= 100) {
            return R.string.str_wifi_signal_2;
        }
        return R.string.str_wifi_signal_1;
    }

    /**
     * Same thresholds as getSignalStringId, so icon and text agree; connected rows take the
     * s-variant drawables, and the default _1 pair is kept only when level is above 100.
     */
    private int getSignalIconRes(int level, boolean connected) {
        int res = connected ? R.raw.wifi_signal_s1 : R.raw.wifi_signal_1;
        if (level <= 50) {
            res = connected ? R.raw.wifi_signal_s5 : R.raw.wifi_signal_5;
        } else if (level <= 60) {
            res = connected ? R.raw.wifi_signal_s4 : R.raw.wifi_signal_4;
        } else if (level <= 80) {
            res = connected ? R.raw.wifi_signal_s3 : R.raw.wifi_signal_3;
        } else if (level <= 100) {
            res = connected ? R.raw.wifi_signal_s2 : R.raw.wifi_signal_2;
        }
        return res;
    }

    /**
     * Only the flags change; on the next bind each collapsed row also gets its password field and
     * visibility toggle reset.
     */
    public void collapseAll() {
        for (NetworkItem item : wifiList) {
            item.expanded = false;
        }
    }

    /**
     * Rows whose BSSID equals bssid and that are not connected show a connecting or
     * connecting-error status.
     */
    public void setConnectingState(String bssid, boolean failed) {
        connectingBssid = bssid;
        connectFailed = failed;
    }

    /**
     * Moves the first row whose BSSID matches connectedBssid to index 0. It is removed by index,
     * since NetworkItem.equals compares SSID hashes only and would take another access point of
     * the same SSID. Positions shift, so the ids from getItemId change too.
     */
    public void moveConnectedToTop() {
        NetworkItem targetNetworkItem = null;
        // Counts the rows passed before the match and is not incremented on the matching row, so
        // it ends at that row's index. Rows with an empty BSSID are skipped, so an empty
        // connectedBssid never matches.
        int targetIndex = 0;
        for (NetworkItem item : wifiList) {
            if (!TextUtils.isEmpty(item.scanResult.BSSID) && item.scanResult.BSSID.equals(connectedBssid)) {
                targetNetworkItem = item;
                break;
            }
            targetIndex++;
        }
        // With no match the list is left as it is.
        if (targetNetworkItem != null) {
            wifiList.remove(targetIndex);
            wifiList.add(0, targetNetworkItem);
        }
    }

    /**
     * The BSSID is stored either way; "NULL" is what WifiManagerHelper.getBssid gives with no
     * connection info, so no move is tried then.
     */
    public void setConnected(String bssid, boolean move) {
        connectedBssid = bssid;
        if (move && !"NULL".equals(connectedBssid)) {
            moveConnectedToTop();
        }
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // View recycling: a new row is inflated, its child views are cached in a ViewHolder tag
        // and the four click listeners are attached once; a reused convertView already has all of
        // this, so only data and position tags are set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wifi_item, null);
            viewHolder = new ViewHolder();
            viewHolder.itemLayout = convertView.findViewById(R.id.wifi_item_layout);
            viewHolder.icon = convertView.findViewById(R.id.imageViewWifi);
            viewHolder.nameText = convertView.findViewById(R.id.textViewName);
            viewHolder.descText = convertView.findViewById(R.id.textViewDesc);
            viewHolder.passwordLayout = convertView.findViewById(R.id.layoutWifiPassword);
            viewHolder.passwordSignal = convertView.findViewById(R.id.wifi_password_signal);
            viewHolder.passwordSecurity = convertView.findViewById(R.id.wifi_password_security);
            viewHolder.passwordToggle = convertView.findViewById(R.id.password_image_btn);
            viewHolder.passwordEdit = convertView.findViewById(R.id.password_edit);
            viewHolder.connectButton = convertView.findViewById(R.id.wifi_connect_btn);
            viewHolder.infoLayout = convertView.findViewById(R.id.layoutWifiInfo);
            viewHolder.signalText = convertView.findViewById(R.id.wifiSignalText);
            viewHolder.securityText = convertView.findViewById(R.id.wifiSecurityText);
            viewHolder.speedText = convertView.findViewById(R.id.wifiSpeedText);
            viewHolder.ipText = convertView.findViewById(R.id.wifiIPAddressText);
            viewHolder.disconnectButton = convertView.findViewById(R.id.wifi_disconnect_btn);

            viewHolder.itemLayout.setOnClickListener(clickListener);
            viewHolder.passwordToggle.setOnClickListener(clickListener);
            viewHolder.connectButton.setOnClickListener(clickListener);
            viewHolder.disconnectButton.setOnClickListener(clickListener);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (convertView != null) {
            NetworkItem item = wifiList.get(position);
            if (item != null) {
                viewHolder.icon.setImageResource(R.raw.wifi_signal_5);
                viewHolder.nameText.setText(item.scanResult.SSID);
                // ScanResult.level is a negative dBm value; the absolute value is the scale the
                // two signal helpers expect.
                int level = Math.abs(item.scanResult.level);
                boolean connected = item.scanResult.BSSID.equals(connectedBssid);
                int iconRes = getSignalIconRes(level, connected);
                String signal = convertView.getContext().getString(getSignalStringId(level));
                // An empty result means none of the known schemes matched, shown with the none
                // label.
                String security = WifiManagerHelper.getSecurityType(item.scanResult.capabilities);
                if (TextUtils.isEmpty(security)) {
                    security = securityNoneLabel;
                }

                // Rewritten on every bind because a recycled view may have shown another position
                // before; clickListener reads these.
                viewHolder.itemLayout.setTag(R.id.tag_wifi_idx, position);
                viewHolder.passwordToggle.setTag(R.id.tag_wifi_idx, position);
                viewHolder.connectButton.setTag(R.id.tag_wifi_idx, position);
                viewHolder.disconnectButton.setTag(R.id.tag_wifi_idx, position);

                // An expanded row shows one of two panels: the info panel with speed and IP when
                // it is the connected network, otherwise the password panel.
                convertView.setPadding(0, 0, 0, item.expanded ? passwordLayoutMargin : 0);
                if (item.expanded) {
                    viewHolder.infoLayout.setVisibility(connected ? View.VISIBLE : View.GONE);
                    viewHolder.passwordLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
                    viewHolder.passwordEdit.requestFocus();
                    if (!connected) {
                        // A saved password is restored only when non-empty; the cursor is then put
                        // at the end of whatever text the field holds, so typing appends.
                        if (!TextUtils.isEmpty(item.password)) {
                            viewHolder.passwordEdit.setText(item.password);
                        }
                        // showPassword chooses between the visible-password and masked input
                        // types, with the toggle icon to match.
                        if (item.showPassword) {
                            viewHolder.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            viewHolder.passwordToggle.setImageResource(R.raw.password_unshow);
                        } else {
                            viewHolder.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            viewHolder.passwordToggle.setImageResource(R.raw.password_show);
                        }
                        Editable editable = viewHolder.passwordEdit.getText();
                        int selectionEnd = editable.length();
                        if (selectionEnd != 0) {
                            Selection.setSelection(editable, selectionEnd);
                        }
                    }
                } else {
                    // A collapsed row resets the field, the showPassword flag and the masked input
                    // type, so a row always opens masked; item.password itself is kept.
                    viewHolder.passwordEdit.setText("");
                    item.showPassword = false;
                    viewHolder.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    viewHolder.passwordToggle.setImageResource(R.raw.password_show);
                    viewHolder.infoLayout.setVisibility(View.GONE);
                    viewHolder.passwordLayout.setVisibility(View.GONE);
                }

                // Connected rows fill the info panel; other rows fill the password panel labels
                // with the same signal and security strings, each prefixed by a label read in the
                // constructor.
                if (connected) {
                    viewHolder.descText.setText(R.string.str_wifi_status_connected);
                    viewHolder.signalText.setText(signal);
                    viewHolder.securityText.setText(security);
                    viewHolder.speedText.setText(item.speed);
                    viewHolder.ipText.setText(item.ipAddress);
                } else {
                    // Only the row being connected to gets status text; the others are set to
                    // empty so a recycled view does not keep an old status.
                    if (item.scanResult.BSSID.equals(connectingBssid)) {
                        viewHolder.descText.setText(connectFailed ? R.string.str_wifi_status_connecting_error : R.string.str_wifi_status_connecting);
                    } else {
                        viewHolder.descText.setText("");
                    }
                    viewHolder.passwordSignal.setText(signalLabel + signal);
                    viewHolder.passwordSecurity.setText(securityLabel + security);
                }
                // Set last, replacing the icon set at the start of the bind.
                viewHolder.icon.setImageResource(iconRes);
            }
        }
        return convertView;
    }

    /**
     * Receives every click from a row; v is the clicked view, so the receiver can tell the row,
     * toggle, connect and disconnect apart by its id.
     */
    public interface ItemActionListener {
        void onAction(View v, int position);
    }

    /**
     * Holds the scan result plus row state that getView reads, and for showPassword also writes;
     * speed and ipAddress start empty and are shown only for the connected row.
     */
    public static class NetworkItem {
        public ScanResult scanResult;
        public boolean expanded;
        public String speed;
        public String ipAddress;
        public boolean showPassword;
        public String password;

        public NetworkItem(ScanResult result) {
            scanResult = result;
            expanded = false;
            speed = "";
            ipAddress = "";
            showPassword = false;
            password = "";
        }

        /**
         * Two items are equal when their SSID hash codes are equal, so different access points
         * with the same SSID compare equal; hashCode follows the same rule.
         */
        @Override
        public boolean equals(Object obj) {
            return hashCode() == ((NetworkItem) obj).hashCode();
        }

        @Override
        public int hashCode() {
            return scanResult.SSID.hashCode();
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is inflated.
     */
    private class ViewHolder {
        RelativeLayout itemLayout;
        ImageView icon;
        TextView nameText;
        TextView descText;
        RelativeLayout passwordLayout;
        TextView passwordSignal;
        TextView passwordSecurity;
        ImageButton passwordToggle;
        EditText passwordEdit;
        Button connectButton;
        RelativeLayout infoLayout;
        TextView signalText;
        TextView securityText;
        TextView speedText;
        TextView ipText;
        Button disconnectButton;
    }
}

/*
 * Keeps up to three saved Wi-Fi passwords, each tied to an SSID and BSSID. They are stored as a
 * JSON array string under one SharedPreferences key. load fills the in-memory list, addEntry and
 * findPassword work on it, and save writes it out and then empties it. After save or release the
 * list is null, so findPassword returns an empty string until load runs again.
 */
package com.zalvobex.launcher.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.FileLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPasswordStore {

	private ArrayList<Entry> entries;
	private Context context;

	public static class Entry {
		public String ssid;
		public String bssid;
		public String password;

		public Entry(String ssid, String bssid, String password) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.password = password;
		}

		/**
		 * Two entries are equal when their BSSIDs match, whatever their SSID or password. addEntry
		 * relies on this for list removal.
		 */
		@Override
		public boolean equals(Object other) {
			Entry entry = (Entry) other;
			return bssid.equals(entry.bssid);
		}
	}

	public WifiPasswordStore(Context context) {
		this.context = context;
	}

	/**
	 * Returns the first password stored under this BSSID, or an empty string when there is none.
	 */
	public String findPassword(String bssid) {
		if (null != entries && !entries.isEmpty()) {
			for (Entry entry : entries) {
				if (bssid.equals(entry.bssid)) {
					return entry.password;
				}
			}
		}
		return "";
	}

	public void release() {
		context = null;
		if (entries != null && !entries.isEmpty()) {
			entries.clear();
		}
		entries = null;
	}

	public void addEntry(String ssid, String bssid, String password) {
		if (null == entries) {
			entries = new ArrayList<Entry>();
		}
		Entry entry = new Entry(ssid, bssid, password);
		// An entry with the same BSSID is replaced, then the oldest are dropped to keep three.
		// With A, B, C stored, adding D gives B, C, D, while adding B again gives A, C, B.
		entries.remove(entry);
		while (entries.size() >= 3) {
			entries.remove(0);
		}
		entries.add(entry);
	}

	public void load() {
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_WIFI_PASSWORD", Context.MODE_PRIVATE);

		if (prefs != null) {
			String jsonText = prefs.getString("WIFI_PASSWORD", "");
			FileLogger.logError("loadWifiPsdList", "length:" + (jsonText == null ? 0 : jsonText.length()));

			// A missing or empty value leaves the list as it was. A parse error partway through
			// keeps the entries read before it.
			if (!TextUtils.isEmpty(jsonText)) {
				try {
					JSONArray jsonArray = new JSONArray(jsonText);
					int length = jsonArray.length();
					if (length > 0) {
						entries = new ArrayList<Entry>();
						JSONObject object;
						for (int i = 0; i < length; i++) {
							object = jsonArray.getJSONObject(i);
							Entry entry = new Entry(CommonUtils.getJsonStringOrEmpty(object, "ssid"), CommonUtils.getJsonStringOrEmpty(object, "bssid"), CommonUtils.getJsonStringOrEmpty(object, "password"));
							entries.add(entry);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void save() {
		// An empty or null list writes nothing, so the stored value keeps its previous contents.
		if (null != entries && !entries.isEmpty()) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (Entry entry : entries) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ssid", entry.ssid);
					jsonObject.put("bssid", entry.bssid);
					jsonObject.put("password", entry.password);

					jsonArray.put(jsonObject);
				}
				String savedText = jsonArray.toString();
				FileLogger.logError("saveWifiPsdList", "count:" + entries.size());
				SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_WIFI_PASSWORD", Context.MODE_PRIVATE);

				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putString("WIFI_PASSWORD", savedText);
						editor.commit();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The list is emptied even when building the JSON failed, so unsaved entries are lost.
			entries.clear();
			entries = null;
		}
	}

}

/*
 * Shows the apps listed in the launcher's parsed config as download rows grouped by series, and
 * tracks their download and install states in the shared static
 * CenterDownloadService.appLinkedMap. onCreate registers a download-status receiver and a
 * package-change receiver and binds the views. initData then fills the map from the config through
 * buildAppMap and refreshAppStates, or, if the map is already populated, rechecks installed
 * versions with checkInstalledStatus. Each series gets an inflated section whose rows are
 * AppContentView items tagged with their entry's app name, and both receivers use that tag to find
 * the row to update. The store and manage buttons finish the activity with a result flag for the
 * caller.
 */
package com.zalvobex.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvobex.launcher.center.AppContentView;
import com.zalvobex.launcher.center.AppDownloadInfo;
import com.zalvobex.launcher.center.AppInfo;
import com.zalvobex.launcher.center.CenterDownloadService;
import com.zalvobex.launcher.center.ItemStyle;
import com.zalvobex.launcher.custom.CustomRelativeLayout;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.util.FileLogger;
import com.pep.platform.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApkManagerActivity extends Activity implements View.OnClickListener
{
	private ConfigParser.ParsedConfig appConfig;
	private LinearLayout itemContainer;
	private CustomRelativeLayout backgroundLayout;
	private List<AppContentView> items;

	private TextView storeButton;
	private TextView manageButton;
	private TextView loginButton;

	private DownloadBroadcastReceiver downloadReceiver = null;
	private PackgeChangedBroadcast packageReceiver = null;

	private TextView downloadCountView;
	private TextView downloadButton = null;

	/**
	 * Maps a package-event intent to the appLinkedMap key of the entry that holds that package.
	 * Returns null when the intent carries no data or no entry matches.
	 */
	private String getAppKeyFromIntent(Intent intent)
	{
		String packageName = extractDataPart(intent);
		return findAppKeyByPackage(packageName);
	}

	/**
	 * Scans every entry's child map and compares the package name case-insensitively against the
	 * child keys. The first match in the map's iteration order wins. A null map or an empty
	 * package name gives null.
	 */
	private String findAppKeyByPackage(String packageName)
	{
		if (CenterDownloadService.appLinkedMap != null && !TextUtils.isEmpty(packageName))
		{
			for (Map.Entry<String, AppDownloadInfo> treeNode: CenterDownloadService.appLinkedMap.entrySet())
			{
				if (treeNode.getValue().entityMap != null && treeNode.getValue().entityMap.size() > 0)
				{
					Set<Map.Entry<String, AppInfo>> nodeSet = treeNode.getValue().entityMap.entrySet();
					for (Map.Entry<String, AppInfo> mapEntry : nodeSet)
					{
						if (packageName.equalsIgnoreCase(mapEntry.getKey()))
							return treeNode.getKey();
					}
				}
			}
		}
		return null;
	}

	private String extractDataPart(Intent intent)
	{
		String dataString = intent.getDataString();

		if (intent == null || dataString == null)
			return null;

		// Keeps what follows the first colon, so "package:com.example.app" becomes
		// "com.example.app"; with no colon, indexOf gives -1 and the whole string is kept.
		int startIndex = dataString.indexOf(":");
		dataString = intent.getDataString().substring(startIndex + 1, dataString.length());

		return dataString;
	}

	/**
	 * Called from onDestroy to detach every row view, the background drawable and the item list.
	 * Each child of itemContainer is cast to RelativeLayout, which holds because initData adds
	 * only inflated RelativeLayout sections.
	 */
	private void releaseViews()
	{
		if (this.itemContainer != null) {
			int counter = this.itemContainer.getChildCount();

			for (int i = 0; i < counter; ++i) {
				RelativeLayout relativeLayout = (RelativeLayout)this.itemContainer.getChildAt(i);

				if (relativeLayout != null) {
					LinearLayout linearLayout = (LinearLayout)relativeLayout.findViewById(R.id.content_layout_item_linear);

					if (linearLayout != null) {
						linearLayout.removeAllViews();
					}

					relativeLayout.removeAllViews();
				}
			}

			this.itemContainer.removeAllViews();
		}

		if (this.backgroundLayout != null) {
			this.backgroundLayout.setBackgroundDrawable(null);
			this.backgroundLayout.removeAllViews();
		}

		if ((this.items != null) && (!this.items.isEmpty())) {
			this.items.clear();
			this.items = null;
		}
	}

	// Counts entries whose install status is 12, 13 or 14
	private int countPendingApps()
	{
		// Counts children, not entries: an entry with two children needing an update adds 2. The
		// shared map is read without a null check, so it must exist before this runs.
		int total = 0;

		for (String key: CenterDownloadService.appLinkedMap.keySet())
		{
			AppDownloadInfo appInfo = CenterDownloadService.appLinkedMap.get(key);

			if (appInfo == null)
				continue;

			if (appInfo.entityMap == null)
				continue;

			//get children
			Set<String> nodeSet = appInfo.entityMap.keySet();
			for (String entityKey :nodeSet)
			{
				AppInfo child = appInfo.entityMap.get(entityKey);
				if (child == null)
					continue;

				if ((child.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE) || (child.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE) || (child.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED))
				{
					total += 1;
				}
			}
		}

		return total;
	}

	private void applyBackground() {
		// Does nothing unless background images are enabled. A configured picture path is resolved
		// through the text cache and loaded for the current orientation; otherwise the bundled raw
		// image is streamed in.
		if (MainActivity.backgroundEnabled) {
			int orientationMode = Configuration.ORIENTATION_PORTRAIT;
			String picPath = MainActivity.getBackgroundUrl();

			if (!TextUtils.isEmpty(picPath)) {
				String cachedPath = CommonUtils.getCachedText(picPath);

				orientationMode = getResources().getConfiguration().orientation;
				this.backgroundLayout.loadBackground(cachedPath, (orientationMode == Configuration.ORIENTATION_PORTRAIT));
			} else {
				this.backgroundLayout.setBackgroundStream(this.getResources().openRawResource(R.raw.main_fragment_bg));   //default background image
			}
		}
	}
	
	private void applyPadding() {
		Resources resources = getResources();

		if (resources != null) {
			int paddingTop = resources.getDimensionPixelSize(R.dimen.apk_download_item_margin);
			int paddingLeft = resources.getDimensionPixelSize(R.dimen.apk_download_padding);
			// The bottom padding is paddingTop - paddingTop, which is always 0. For example,
			// margin 16px and padding 24px give left and right 24, top 16 and bottom 0.
			this.itemContainer.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop - paddingTop);
		}
	}

	private synchronized void updateDownloadCount() {
		// Skipped until initViews has bound the view; otherwise shows the countPendingApps total
		// as text, for example "3".
		if (downloadCountView != null) {
			int total = countPendingApps();

			downloadCountView.setText("" + total);
		}
	}

	public void checkInstalledStatus()
	{
		// Rechecks each child against the installed package. An installed version at or above the
		// latest is left as it is. An older one marks the child NORMAL_NEEDUPDATE and its whole
		// entry NOTINSTALLED. A missing package marks both NOTINSTALLED, except for the
		// finished-download case handled below.
		for (String key: CenterDownloadService.appLinkedMap.keySet())
		{
			AppDownloadInfo appInfo = CenterDownloadService.appLinkedMap.get(key);

			if (appInfo == null)
				continue;

			if (appInfo.entityMap == null)
				continue;

			//get children
			Set<String> nodeSet = appInfo.entityMap.keySet();
			for (String entityKey :nodeSet)
			{
				AppInfo child = appInfo.entityMap.get(entityKey);
				if (child == null)
					continue;

				PackageInfo packageInfo = DeviceUtils.getPackageInfo(getPackageManager(), child.getPackageName());

				if (packageInfo != null)
				{
					if (packageInfo.versionCode >= child.getLatestVersion())
					{
						continue;
					}
					else
					{
						child.setInstallStatus(AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE);
						appInfo.setStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
					}
				}
				else
				{
					// A child whose download has finished (5) is skipped when its package is
					// absent, so that status survives this refresh.
					if (child.getDownloadStatus() == AppInfo.DOWLOADSTATUS_ISFINISHED)
						continue;

					child.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
					appInfo.setStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
				}
			}

			appInfo.getStatus();
		}
	}

	public void addAppItem(ViewGroup itemLayout, AppDownloadInfo downloadInfo, int op) {
		AppContentView view;

		// Both listener callbacks are no-ops, so the row reports nothing back to this activity.
		view = new AppContentView(this , null, new AppContentView.UpdateListener() {
			public void onStateChanged(String state) {}

			public void onSdCardError(Boolean error) {}
		}, op);

		// The tag must be the entry's app name, because both receivers find rows through
		// findViewWithTag with that name. items must already exist, since initData creates the
		// list before any row is added.
		view.setTag(downloadInfo.getAppName());
		view.setApp(downloadInfo);
		itemLayout.addView(view);

		this.items.add(view);
	}

	public void refreshAppStates() {
		// Recomputes every entry from the installed packages. Each entry first becomes INSTALLED
		// with state 0, and each child is reset to download not started; children then lower the
		// entry as described below. The entry and its entityMap are used without null checks.
		for (String key : CenterDownloadService.appLinkedMap.keySet())
		{
			AppDownloadInfo appInfo = CenterDownloadService.appLinkedMap.get(key);
			int status;

			appInfo.setState(0);
			appInfo.setStatus(AppInfo.INSTALLSTATUS_INSTALLED);

			boolean forcedUpdate = false;
			boolean upgrade = false;

			for (String packName : appInfo.entityMap.keySet()) {
				AppInfo child = appInfo.entityMap.get(packName);
				child.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);

				PackageInfo packageInfo = DeviceUtils.getPackageInfo(getPackageManager(), child.getPackageName());

				if(packageInfo != null)
				{
					// Install mode 21 is marked 15 and skipped, so it sets neither the forced update
					// nor the upgrade flag.
					if (child.getInstallMode() == AppInfo.INSTALLMODE_NEEDTOREMOVE) {
						child.setInstallStatus(AppInfo.INSTALLSTATUS_NEEDTOREMOVE);
						continue;
					}

					child.setInstallStatus(AppInfo.INSTALLSTATUS_INSTALLED);

					int versionCode = packageInfo.versionCode;
					child.setInstalledVersionName(packageInfo.versionName);

					// Only a latest version newer than the installed versionCode counts; an equal
					// or older one leaves the child INSTALLED.
					if (child.getLatestVersion() > versionCode) {
						// Example: latest 30, installed 20 and download progress 25 give 20 <= 25,
						// so the child becomes FORCE_NEEDUPDATE; with progress 10 it would become
						// NORMAL_NEEDUPDATE.
						status = child.getDownloadProgress();

						// Compares the installed versionCode with the download progress. At or
						// above it, the child counts as a forced update (13), otherwise as an upgrade
						// (12).
						if (versionCode <= status) {
							forcedUpdate = true;
							child.setInstallStatus(AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE);
						}
						else
						{
							upgrade = true;
							child.setInstallStatus(AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE);
						}
					}
				}
				else
				{
					child.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
					appInfo.setStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
				}
			}

			// An entry already set to NOTINSTALLED by a missing child keeps that status; the
			// update flags are applied only to entries that are still INSTALLED.
			status = appInfo.getStatus();

			// A forced update takes priority over upgrade when both appear among the children.
			if (status == AppInfo.INSTALLSTATUS_INSTALLED) {
				if (forcedUpdate) {
					appInfo.setStatus(AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE);
				} else if (upgrade) {
					appInfo.setStatus(AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE);
				}
			}
		}
	}

	public void loadAppData(){
		// The map is filled only when it is empty. buildAppMap's entries are copied in and their
		// states recomputed; a null result, meaning the config has no series, leaves the map
		// empty. The counter is refreshed on both paths.
		if (CenterDownloadService.appLinkedMap==null || CenterDownloadService.appLinkedMap.isEmpty())
		{
			Map<String, AppDownloadInfo> map = buildAppMap();
			if (map != null)
			{
				CenterDownloadService.appLinkedMap.putAll(map);
				if (CenterDownloadService.appLinkedMap != null)
				{
					refreshAppStates();
				}
			}
		}
		else  // 数据在DownloadService中已经解析
		{
			checkInstalledStatus();
			FileLogger.logInfo("ApkManagerActivity", "DownloadService.appLinkedMap is not null~~~~~~~~" );
		}
		updateDownloadCount();
	}

	public void refreshItems() {
		// Asks every row to start its download; the download button reaches this through
		// onDownloadButtonClick.
		if (this.items == null)
			return;

		for (AppContentView item:this.items) {
			if (item == null)
				continue;

			item.startDownload();
		}
	}

	public void onDownloadButtonClick() {
		if (this.downloadButton == null)
			return;

		refreshItems();
	}

	public void updateItemStates() {
		// Lets each row refresh its own display. onCreate calls it last, once the rows exist.
		if (this.items == null)
			return;

		for (AppContentView item:this.items) {
			if (item == null)
				continue;

			item.refreshItems();
		}
	}

	public void initViews()
	{
		// Must run after setContentView and before initData, which uses manageButton and
		// loginButton. The manage button starts hidden here, and initData may show it again from
		// the intent.
		appConfig = ((LauncherApplication)getApplication()).getConfig();
		this.itemContainer = ((LinearLayout)findViewById(R.id.mainlayout));
		this.backgroundLayout = ((CustomRelativeLayout)findViewById(R.id.mainlayout_div));
		this.downloadCountView = ((TextView)findViewById(R.id.center_actionbar_btn_download_count));
		this.loginButton = ((TextView)findViewById(R.id.center_actionbar_btn_login));
		this.storeButton = ((TextView)findViewById(R.id.content_actionbar_btn_store));
		this.manageButton = ((TextView)findViewById(R.id.content_actionbar_btn_manage));

		this.downloadButton = ((TextView)findViewById(R.id.content_download_layout_button));

		this.manageButton.setVisibility(View.GONE);

		this.downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDownloadButtonClick();
			}
		});

		this.storeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the store package is absent, only a toast is shown. Otherwise the activity
				// finishes with RESULT_OK and KEY_GOTO_STORE set to true, for the starting
				// activity to read.
				if (!DeviceUtils.isPackageInstalled(ApkManagerActivity.this, AppConfig.packageName)) {
					Toast.makeText(ApkManagerActivity.this, ApkManagerActivity.this.getString(R.string.main_activity_store_unstall), Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent();
				intent.putExtra("KEY_GOTO_STORE", true);
				ApkManagerActivity.this.setResult(Activity.RESULT_OK, intent);
				ApkManagerActivity.this.finish();
				ApkManagerActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		this.manageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("KEY_GOTO_DEVICE_MANAGE", true);
				ApkManagerActivity.this.setResult(Activity.RESULT_OK, intent);
				ApkManagerActivity.this.finish();
				ApkManagerActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	// Builds the download entries from the parsed config
	public Map<String, AppDownloadInfo> buildAppMap()
	{
		List<ConfigParser.SeriesInfo> seriesResult = appConfig == null ? null : appConfig.series;

		//seriesResult is null
		if (seriesResult == null)
		{
			return null;
		}

		// Makes one entry per page item, plus one per supported sub-app, each holding a single
		// child for its package. Keys are seriesId-pageId-itemId, with -subId added for sub-apps;
		// for example, series 3, page 2, item 7 and sub-app 1 give 3-2-7 and 3-2-7-1. Series whose
		// id is out of range, or that have no pages or items, add nothing.
		Map<String, AppDownloadInfo> appDownloads = new LinkedHashMap<String, AppDownloadInfo>();

		List<String> pkgList = new ArrayList<String>();

		for (ConfigParser.SeriesInfo seriesInfo:seriesResult)
		{
			if(CommonUtils.isOutOfRange(seriesInfo.id))
				continue;

			String seriesId = String.valueOf(seriesInfo.id);
			ArrayList<ConfigParser.PageItem> pageItems = new ArrayList<ConfigParser.PageItem>();

			if (seriesInfo.pages == null || seriesInfo.pages.isEmpty())
				continue;

			for (ConfigParser.PageInfo pageInfo:seriesInfo.pages)
			{
				if (pageInfo.items != null && !pageInfo.items.isEmpty())
				{
					pageItems.addAll(pageInfo.items);
				}
			}

			if (pageItems.isEmpty())
				continue;

			for (ConfigParser.PageItem item:pageItems)
			{
				String pkgName = item.pkg;
				String downloadUrl = item.url;

				String saveName = "";

				// Items with no package name or an empty download URL are dropped.
				if (pkgName == null || TextUtils.isEmpty(downloadUrl))
					continue;

				saveName = seriesId+"-"+item.pageId+"-"+String.valueOf(item.id);

				AppDownloadInfo appInfo = new AppDownloadInfo(saveName, seriesId);

				appInfo.setTitle(DeviceUtils.isChineseLanguage() ? item.chs : item.eng);
				appInfo.setDownloadUrl(item.descChs);
				appInfo.setMessage(item.descEng);

				AppInfo childInfo = new AppInfo(pkgName);
				childInfo.setFilePath(item.name);
				childInfo.setDisplayName(DeviceUtils.isChineseLanguage() ? item.chs : item.eng);      //set app chs or eng appName
				// The config's data and resource base URLs are prefixed to the relative download
				// and icon paths.
				childInfo.setDownloadUrl(appConfig.dataUrl + item.url);                       //set download link
				childInfo.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
				childInfo.setIconUrl(appConfig.resUrl + item.apkIcon);
				childInfo.setLatestVersion(item.vercode);
				childInfo.setLatestVersionName(item.verName);
				childInfo.setInstallMode(AppInfo.INSTALLMODE_UPDATE);

				appInfo.entityMap.put(pkgName, childInfo);

				// A package already used by an earlier item or sub-app, compared
				// case-insensitively, is skipped, so the first occurrence in config order wins.
				// The continue also leaves this item before its sub-apps are read, so they are
				// skipped as well.
				int duplicate = 0;
				for (String pkgN:pkgList)
				{
					duplicate = pkgName.equalsIgnoreCase(pkgN)? 1 : 0;
					if( duplicate != 0 ) break;
				}

				if( duplicate != 0 )
					continue;

				pkgList.add(pkgName);
				appDownloads.put(saveName, appInfo);

				FileLogger.logWarn("asdfasfasf", saveName);

				//add subItems
				List<ConfigParser.AppInfo> subApps = item.supports;

				if (subApps == null || subApps.isEmpty())
					continue;

				// Sub-apps become separate entries, not extra children of the parent item's entry,
				// and follow the same URL and duplicate rules.
				for (ConfigParser.AppInfo sApp : subApps)
				{
					pkgName = sApp.pkg;
					downloadUrl = sApp.url;

					if (pkgName == null || TextUtils.isEmpty(downloadUrl))
						continue;

					saveName = seriesId+"-"+item.pageId+"-"+String.valueOf(item.id)+"-"+String.valueOf(sApp.id);
					appInfo = new AppDownloadInfo(saveName, seriesId);

					appInfo.setTitle(DeviceUtils.isChineseLanguage() ? sApp.chs : sApp.eng);
					appInfo.setDownloadUrl(sApp.descChs);
					appInfo.setMessage(sApp.descEng);

					childInfo = new AppInfo(pkgName);
					childInfo.setFilePath(sApp.name);
					childInfo.setDisplayName(DeviceUtils.isChineseLanguage() ? sApp.chs : sApp.eng);      //set app chs or eng appName
					childInfo.setDownloadUrl(appConfig.dataUrl + sApp.url);                       //set download link
					childInfo.setInstallStatus(AppInfo.INSTALLSTATUS_NOTINSTALLED);
					childInfo.setIconUrl(appConfig.resUrl + sApp.apkIcon);
					childInfo.setLatestVersion(sApp.vercode);
					childInfo.setLatestVersionName(sApp.verName);
					childInfo.setInstallMode(AppInfo.INSTALLMODE_UPDATE);
					appInfo.entityMap.put(pkgName, childInfo);

					duplicate = 0;
					for (String pkgN: pkgList)
					{
						duplicate = pkgName.equalsIgnoreCase(pkgN)? 1 : 0;
						if( duplicate != 0 ) break;
					}

					if( duplicate != 0 )
						continue;

					pkgList.add(pkgName);
					appDownloads.put(saveName, appInfo);
				}
			}
		}

		pkgList.clear();

		return appDownloads;
	}

	public void registerReceivers()
	{
		registerDownloadReceiver();
		registerPackageReceiver();
	}

	public void registerDownloadReceiver()
	{
		// A non-null field means the receiver is already registered, so repeat calls do not
		// register it twice.
		if (this.downloadReceiver != null)
		{
			return;
		}

		downloadReceiver = new DownloadBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.demo.contentmanager.downloadstatus");
		// From API 33 the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(downloadReceiver, filter);
	}

	public void initData()
	{
		Intent intent = getIntent();
		String text;

		if (intent != null) {
			text = intent.getStringExtra("KEY_USER_NAME");
			// KEY_DISP_MANAGER defaults to View.GONE, so the manage button stays hidden unless the
			// caller passes a visibility value.
			int state = intent.getIntExtra("KEY_DISP_MANAGER", View.GONE);

			manageButton.setVisibility(state);
		} else {
			text = null;
		}

		if (TextUtils.isEmpty(text)) {
			loginButton.setVisibility(View.GONE);
		} else {
			loginButton.setText(text);
			loginButton.setVisibility(View.VISIBLE);
		}

		this.items = new LinkedList<AppContentView>();
		this.loadAppData();

		// Sections follow the config's series order, and within each section rows follow the map's
		// iteration order for entries whose series id matches.
		if (CenterDownloadService.appLinkedMap != null && !CenterDownloadService.appLinkedMap.isEmpty()) {
			List<ConfigParser.SeriesInfo> seriesResult = appConfig == null ?
							null : appConfig.series;

			if (seriesResult == null)
				return;

			for (ConfigParser.SeriesInfo seriesInfo : seriesResult) {
				if (CommonUtils.isOutOfRange(seriesInfo.id))
					continue;

				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.content_download_layout_item, null);
				itemContainer.addView(relativeLayout);
				TextView itemName = (TextView)relativeLayout.findViewById(R.id.content_layout_item_title);
				LinearLayout itemLayout = (LinearLayout)relativeLayout.findViewById(R.id.content_layout_item_linear);
				int op = 0;

				// Only the header colour depends on this block; if it throws, op still holds the
				// value already read and is passed to every row.
				try
				{
					op = seriesInfo.op;
					int color = ItemStyle.getItemColor(this, op);
					View topLayout = relativeLayout.findViewById(R.id.content_layout_item_top_linear);
					topLayout.setBackgroundColor(color);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				String seriesId = String.valueOf(seriesInfo.id);
				String seriesName = DeviceUtils.isChineseLanguage() ? seriesInfo.chs : seriesInfo.eng;

				itemName.setText(seriesName);

				for (String key: CenterDownloadService.appLinkedMap.keySet()) {
					AppDownloadInfo appInfo = CenterDownloadService.appLinkedMap.get(key);
					if (TextUtils.isEmpty(seriesId) || appInfo == null)
					{
						continue;
					}

					if (seriesId.equals(appInfo.getSeriesId())) {
						addAppItem(itemLayout, appInfo, op);
					}

					appInfo.getEntityCount();
					appInfo.getEntityCount();
				}
			}
		} else {
			FileLogger.logInfo("ApkManagerActivity", "initData DownloadService.appLinkedMap is null");
		}
	}

	public class DownloadBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Drops broadcasts without extras, without an appname, or with no matching AppContentView
		 * row. A status of "button_show_download" sets the row's button to Error; any other status
		 * hands the whole intent to the row.
		 */
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if (bundle == null || itemContainer == null)
				return;

			String appName = bundle.getString("appname");
			String status = bundle.getString("status");
			if (appName == null)
				return;

			View tagged = itemContainer.findViewWithTag(appName);
			if (!(tagged instanceof AppContentView))
				return;

			AppContentView appView = (AppContentView) tagged;


			if ("button_show_download".equals(status))
			{
				appView.setButtonState( "Error" );
			}
			else
			{
				appView.updateFromIntent(intent);
			}

		}
	}

	public class PackgeChangedBroadcast extends BroadcastReceiver
	{
		/**
		 * On a package install, finds the entry and child for the added package. If the package is
		 * now on the device, it marks the child installed and advances that entry's install queue.
		 * Removals and replacements are only logged.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(Intent.ACTION_PACKAGE_ADDED.equals(action))
			{
				FileLogger.logInfo("ApkManagerActivity", "add app install");

				// The package and entry key are stored in CenterDownloadService's static fields
				// and cleared once this handler finishes the install step.
				CenterDownloadService.lastPackageName = extractDataPart(intent);
				CenterDownloadService.lastAppName = getAppKeyFromIntent(intent);

				if (CenterDownloadService.appLinkedMap == null)
				{
					return;
				}

				if (CenterDownloadService.lastPackageName == null)
				{
					return;
				}

				AppDownloadInfo appInfo = CenterDownloadService.appLinkedMap.get(CenterDownloadService.lastAppName);

				if (appInfo == null)
				{
					return;
				}

				AppInfo child = appInfo.entityMap.get(CenterDownloadService.lastPackageName);
				if (child == null)
					return;

				String childPackage = child.getPackageName();

				if (childPackage == null || childPackage.trim().equals(""))
					return;

				PackageInfo packageInfo = DeviceUtils.getPackageInfo(getPackageManager(), childPackage);

				if ( packageInfo != null)
				{
					//update status
					child.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);
					child.setInstallStatus(AppInfo.INSTALLSTATUS_INSTALLED);

					// downloadedCount counts the downloaded children still to install. While it
					// stays above zero, the next install is started.
					appInfo.downloadedCount--;

					// The row is located by its app-name tag, which addAppItem sets.
					AppContentView mContentView = AppContentView.class.cast(itemContainer.findViewWithTag(appInfo.getAppName()));
					mContentView.updateInstalledStatus(child.getPackageName(), "Installed", child);

					updateDownloadCount();

					// Example: an entry with three downloaded children starts at 3. The first two
					// installs leave 2 and then 1, and each starts the next install task. The
					// third reaches 0, marks the entry installed and shows Launch.
					if (appInfo.downloadedCount > 0)
					{
						CenterDownloadService.lastAppName = null;
						CenterDownloadService.lastPackageName = null;
						//install remain apks
						mContentView.startInstallTask();
						return;
					}

					appInfo.setState(0);
					appInfo.setStatus(AppInfo.INSTALLSTATUS_INSTALLED);
					mContentView.setButtonState("Launch");
					CenterDownloadService.lastAppName = null;
					CenterDownloadService.lastPackageName = null;
				}
			}
			else if(Intent.ACTION_PACKAGE_REMOVED.equals(action))
			{
				FileLogger.logInfo("ContentManagerActivity", "app removed");
			}
			else if(Intent.ACTION_PACKAGE_REPLACED.equals(action))
			{
				FileLogger.logInfo("ContentManagerActivity", "app replaced");
			}
		}
	}

	public void registerPackageReceiver()
	{
		if ( packageReceiver != null )
		{
			return;
		}

		packageReceiver = new PackgeChangedBroadcast();
		IntentFilter filter = new IntentFilter();
		// Package broadcasts carry a package: URI, so the filter needs this data scheme to match
		// them.
		filter.addDataScheme("package");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		registerReceiver(packageReceiver, filter);
	}

	public void unregisterDownloadReceiver() {
		// Only onDestroy calls these, once each; the fields are left set afterwards.
		if (this.downloadReceiver != null)
		{
			unregisterReceiver(this.downloadReceiver);
		}
	}

	public void unregisterPackageReceiver() {
		if (packageReceiver != null)
		{
			unregisterReceiver(packageReceiver);
		}
	}

	public void onClick(View v) {
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		// Padding and background are applied again so the background loads the image for the new
		// orientation.
		super.onConfigurationChanged(newConfig);

		applyPadding();
		applyBackground();
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		DeviceUtils.setupFullscreenWindow(this);

		Resources defRes = getResources();
		// Overwrites the resources' configuration with Configuration defaults before the layout is
		// inflated. Values such as font scale are therefore resolved at their defaults rather than
		// the current settings.
		Configuration cfg = new Configuration();
		cfg.setToDefaults();
		defRes.updateConfiguration(cfg, defRes.getDisplayMetrics());

		setContentView(R.layout.content_download_layout);

		// Receivers are registered before the views exist; the download receiver drops broadcasts
		// while itemContainer is still null.
		registerReceivers();
		initViews();
		applyPadding();
		// Must follow initViews and applyPadding, because it reads the bound buttons and fills
		// itemContainer.
		initData();

		String logoPath = MainActivity.getLogoUrl();
		if (!TextUtils.isEmpty(logoPath))
		{
			ImageView logoImage = (ImageView) findViewById(R.id.download_title_logo_icon);
			if (logoImage != null)
			{
				logoImage.setTag(logoPath);
				CommonUtils.loadImageView(logoImage, logoPath);
			}
		}

		applyBackground();
		updateItemStates();
	}

	//释放内存
	public void onDestroy()
	{
		FileLogger.logInfo("ApkManagerActivity", "onDestroy");
		// Receivers are unregistered before the views are released, so no further broadcast is
		// delivered to a row being torn down.
		unregisterDownloadReceiver();
		unregisterPackageReceiver();

		releaseViews();
		CommonUtils.releaseMemory();

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity with a fade and consumes the key; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onResume()
	{
		super.onResume();
		FileLogger.logInfo("ApkManagerActivity", "onResume");
	}

	protected void onStart()
	{
		FileLogger.logInfo("ApkManagerActivity", "onStart");
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
		FileLogger.logInfo("ApkManagerActivity", "onStop");
	}
}

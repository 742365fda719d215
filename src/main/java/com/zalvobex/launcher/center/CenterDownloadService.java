/*
 * Runs a one-at-a-time download queue for apps whose entries already sit in the static
 * appLinkedMap. A start command copies an app into downloadingAppLinkedMap and marks its eligible
 * entities pending. startNextDownload then launches a DownloadThread for the first unfinished
 * entity of the first queued app and sets the static isDownloading flag. Status broadcasts reach
 * DownloadBroadcastReceiver, which updates the entity through updateDownloadStatus, clears the
 * flag and calls startNextDownload again. When an app's pending count reaches zero, the app leaves
 * the queue with a summary broadcast, and the service stops itself once the queue is empty.
 */
package com.zalvobex.launcher.center;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CenterDownloadService extends Service {

	private static final String TAG = CenterDownloadService.class
			.getSimpleName();

	/**
	 * Finished, Error and Paused each end the current task and advance the queue, while Doing
	 * returns before the flag is touched.
	 */
	public class DownloadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String receivedAppName = bundle.getString("appname");
			String receivedPackageName = bundle
					.getString("packagename");

			int newProgress = bundle
					.getInt("formatprogres");
			String status = bundle.getString("status");

			if ("Finished".equals(status)) {
				updateDownloadStatus(receivedAppName, receivedPackageName,
						"Finished");
				
			} else if ("Doing".equals(status)) {
				// Progress updates leave isDownloading set, so no second download starts while one
				// runs.
				return;
			} else if ("Error".equals(status)) {
				// An error is recorded only when the entity's retry count is 5 or higher, or the
				// entity is not in appLinkedMap. Otherwise the error is ignored, but the queue
				// still advances.
				if (!isTaskUnfinished(receivedAppName, receivedPackageName)) {

					updateDownloadStatus(receivedAppName, receivedPackageName,
							"Error");
				}

			} else if ("Paused".equals(status)) {
				updateDownloadStatus(receivedAppName, receivedPackageName,
						"Paused");
			} else {
				// "Pending" and any other status leave the queue untouched
				return;
			}

			// The flag must be cleared first, because startNextDownload returns at once while
			// isDownloading is true.
			isDownloading = false;
			startNextDownload();
		}
	}

	/**
	 * Set when a download or a version-match shortcut starts, and cleared by the receiver;
	 * startNextDownload does nothing while it is true.
	 */
	public static boolean isDownloading = false;
	public static boolean isServiceActive = true;
	/**
	 * Apps queued for download, in insertion order; startNextDownload only ever works on the first
	 * key, and entries are the same objects held in appLinkedMap.
	 */
	public static Map<String, AppDownloadInfo> downloadingAppLinkedMap = new LinkedHashMap<String, AppDownloadInfo>();
	/**
	 * Every known app by name; addToDownloadingList only queues names found here, and
	 * isTaskUnfinished reads retry counts from here.
	 */
	public static Map<String, AppDownloadInfo> appLinkedMap = new LinkedHashMap<String, AppDownloadInfo>();
	public static String lastAppName = null;
	public static String lastPackageName = null;
	public static String currentPackageName = null;

	DownloadBroadcastReceiver downloadReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	public static String getExternalStoragePath(boolean isNeedWritable) {
		File SDCardDir = Environment.getExternalStorageDirectory();
		if (SDCardDir == null)
			return null;
		if (isNeedWritable) {
			if (!SDCardDir.canWrite())
				return null;
		}
		return SDCardDir.getPath();
	}

	/**
	 * Reads the version code from an APK archive without installing it, and returns -1 when the
	 * archive can't be parsed, which includes a missing file.
	 */
	private int getApkVersionCode(String saveFilePath) {
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(saveFilePath,
				PackageManager.GET_ACTIVITIES);
		int version = -1;
		if (packageInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			String appName = pm.getApplicationLabel(appInfo).toString();
			String packageName = appInfo.packageName;
			version = packageInfo.versionCode;
			FileLogger.logInfo(TAG, "packageName:" + packageName + ";"
					+ "version:" + version);
		}
		return version;
	}

	/**
	 * Empties both maps and clears both flags; the next onStart sets isServiceActive back to true.
	 */
	public static void resetState() {
		if (downloadingAppLinkedMap != null)
			downloadingAppLinkedMap.clear();
		if (appLinkedMap != null)
			appLinkedMap.clear();
		isServiceActive = false;
		isDownloading = false;
	}

	private void onLogoutReceived() {
		FileLogger.logError("apkMulService", "lgoutBoradcaseStop");
	}

	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onLogoutReceived();
		}
	};

	/**
	 * Returns at once while a task runs. Otherwise it walks the first queued app's entities in
	 * insertion order and acts on the first eligible one; any download status other than finished
	 * or failed qualifies.
	 */
	public void startNextDownload() {
		if (isDownloading == true) {
			return;
		}
		Iterator<String> appIterator = downloadingAppLinkedMap.keySet()
				.iterator();
		// only the first queued app is examined
		if (appIterator.hasNext()) {
			String currentAppName = appIterator.next();
			AppDownloadInfo currentApp = downloadingAppLinkedMap
					.get(currentAppName);
			Iterator<String> entityIterator = currentApp.entityMap.keySet()
					.iterator();
			while (entityIterator.hasNext()) {
				String currentEntityName = entityIterator.next();
				AppInfo currentEntity = currentApp.entityMap
						.get(currentEntityName);
				// package states 12, 13 and 14 take part in downloading
				if (currentEntity.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE
						|| currentEntity.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE
						|| currentEntity.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED) {
					// skip entities that are finished (5) or failed (4)
					if (currentEntity.getDownloadStatus() != AppInfo.DOWLOADSTATUS_ISFINISHED
							&& currentEntity.getDownloadStatus() != AppInfo.DOWLOADSTATUS_ISFAIDED) {
						currentApp.getAppName();
						// Only this method sets state 1; addToDownloadingList sets 3, stopDownload
						// sets 2 or 0, and updateDownloadStatus sets 0 or 5.
						currentApp.setState(1);
						currentPackageName = currentEntity.getPackageName();

						// An APK whose version already matches is not downloaded again. The
						// "Finished" broadcast lets the receiver count it done and start the
						// next entity, so the flag stays set until then.
						if (isApkVersionMatch(currentEntity.getFilePath(),
								currentEntity.getLatestVersion())) {
							Intent intent = new Intent("com.demo.contentmanager.downloadstatus");
							Bundle bundle = new Bundle();
							bundle.putString("appname", currentApp.getAppName());
							bundle.putString("packagename", currentEntity.getPackageName());
							bundle.putInt("progress", 100);
							bundle.putString("status", "Finished");
							intent.putExtras(bundle);
							sendBroadcast(intent);
							isDownloading = true;
							return;
						}
						
						// The app and package names passed here are the keys the receiver and
						// updateDownloadStatus use to find the entry again, and the downloaded
						// size is the amount already on disk.
						DownloadThread thread = new DownloadThread(
								CenterDownloadService.this, currentEntity.getDownloadUrl(), currentEntity.getFilePath(),
								currentApp.getAppName(), currentEntity.getPackageName(), currentEntity.getDownloadedSize());
						thread.start();
						currentEntity.updateRetryCount(AppInfo.DOWLOADSTATUS_ISDOWNLOADING);
						isDownloading = true;
						return;
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the app is already queued or is absent from appLinkedMap. Example: three
	 * eligible entities with one already finished raise a count of 0 to 2 and send two Pending
	 * broadcasts; a count that stays 0 takes the app straight back out of the queue.
	 */
	public void addToDownloadingList(String appName) {
		if (!downloadingAppLinkedMap.containsKey(appName)) {

			AppDownloadInfo currentApp = appLinkedMap.get(appName);
			if (currentApp == null) {
				return;
			}
			downloadingAppLinkedMap.put(appName, currentApp);
			Iterator<String> entityIterator = currentApp.entityMap
					.keySet().iterator();
			while (entityIterator.hasNext()) {
				String currentEntityName = entityIterator.next();
				AppInfo currentEntity = currentApp.entityMap
						.get(currentEntityName);
				if (currentEntity != null) {
					// Every entity, eligible or not, gets its retry bookkeeping reset and its
					// silent flag cleared before the eligibility check.
					currentEntity.updateRetryCount(AppInfo.DOWLOADSTATUS_NOTSTARTED);
					currentEntity.setSilent(false);
					if (currentEntity.getInstallStatus() == AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE
							|| currentEntity.getInstallStatus() == AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE
							|| currentEntity.getInstallStatus() == AppInfo.INSTALLSTATUS_NOTINSTALLED) {
						int currentStatus = currentEntity.getDownloadStatus();

						FileLogger.logError(TAG, "addToDowloadingList "
								+ appName + "  " + currentStatus + "  "
								+ currentEntity.getDownloadedSize() + "");
						// everything not finished (5) becomes pending (3)
						if (currentStatus != AppInfo.DOWLOADSTATUS_ISFINISHED) {
							// The count is added to here, not reset; updateDownloadStatus and
							// stopDownload bring it back down.
							currentApp.downloadingCount++;
							FileLogger.logInfo(TAG,
									"DownloadService:currentApp is:"
											+ currentApp.getAppName());
							currentEntity
									.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISPENDING);
							currentApp.setState(3);
							Intent intent = new Intent("com.demo.contentmanager.downloadstatus");
							Bundle bundle = new Bundle();
							bundle.putString("appname", appName);
							bundle.putString("packagename", currentEntity.getPackageName());
							bundle.putLong("downloadlength", currentEntity.getDownloadedSize());
							bundle.putString("status", "Pending");
							intent.putExtras(bundle);
							sendBroadcast(intent);
						}
					}
				}
			}
			FileLogger
					.logInfo(TAG,
							"DownloadService:addToDowloadingList:currentApp.downloadingCount is:"
									+ currentApp.downloadingCount);
			// with nothing left to download the app does not stay first in the queue
			if (currentApp.downloadingCount == 0) {
				downloadingAppLinkedMap.remove(appName);
			}
		}
	}

	/**
	 * A second call does nothing because downloadReceiver is already set. On TIRAMISU and later,
	 * both receivers are registered as not exported, so other apps' broadcasts don't reach them.
	 */
	public void registerReceivers() {
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadBroadcastReceiver();
			IntentFilter filter = new IntentFilter("com.demo.contentmanager.downloadstatus");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(downloadReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
				registerReceiver(logoutReceiver, new IntentFilter("com.fennolor,login.out"),
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(downloadReceiver, filter);
				registerReceiver(logoutReceiver, new IntentFilter("com.fennolor,login.out"));
			}
		}
	}

	public void unregisterReceivers() {
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		if (logoutReceiver != null) {
			unregisterReceiver(logoutReceiver);
		}
	}

	/**
	 * Ignored when the app isn't queued. Otherwise it lowers downloadingCount even when the
	 * package isn't in entityMap, maps the status onto the entity and passes the not-started
	 * status to updateRetryCount.
	 */
	public void updateDownloadStatus(String appName, String packageName,
			String status) {
		AppDownloadInfo currentApp = downloadingAppLinkedMap
		.get(appName);
		if(currentApp==null){
			return;
		}
		currentApp.downloadingCount--;
		AppInfo currentEntity = currentApp.entityMap
				.get(packageName);
		if (currentEntity != null) {
			if ("Finished".equals(status)) {
				currentEntity.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISFINISHED);
			} else if ("Error".equals(status)) {
				currentEntity.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISFAIDED);
			} else if ("Paused".equals(status)) {
				currentEntity.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISPAUSED);
			}
			currentEntity.updateRetryCount(AppInfo.DOWLOADSTATUS_NOTSTARTED);
		}
		// Example: an app queued with 2 pending entities reaches 0 on its second call, and only
		// then are entities scanned, the app removed and one summary broadcast sent with progress
		// -1.
		if(currentApp.downloadingCount<=0){
			boolean isAllFinished = true;
			Iterator<String> entityIter = currentApp.entityMap.keySet().iterator();
			while(entityIter.hasNext()){
				String currentEntityName = entityIter.next();
				AppInfo entity = currentApp.entityMap
						.get(currentEntityName);
				if(entity!=null&&(entity.getInstallStatus()==AppInfo.INSTALLSTATUS_NORMAL_NEEDUPDATE
						||entity.getInstallStatus()==AppInfo.INSTALLSTATUS_FORCE_NEEDUPDATE||
						entity.getInstallStatus()==AppInfo.INSTALLSTATUS_NOTINSTALLED)){
					// Any eligible entity left unfinished, even a failed or paused one, sets state
					// 0 and turns the summary into button_show_download; otherwise the summary is
					// allfinished with state 5.
					if(entity.getDownloadStatus()!=AppInfo.DOWLOADSTATUS_ISFINISHED){
						currentApp.setState(0);
						isAllFinished =  false;
					}
					
				}
			}
			downloadingAppLinkedMap.remove(appName);
			Intent intent = new Intent("com.demo.contentmanager.downloadstatus");
			Bundle bundle = new Bundle();
			bundle.putString("appname", appName);
			bundle.putString("packagename", packageName);
			bundle.putInt("progress", -1);
			if(isAllFinished){
				bundle.putString("status", "allfinished");
				currentApp.setState(5);
			}else{
				bundle.putString("status", "button_show_download");
			}
			intent.putExtras(bundle);
			sendBroadcast(intent);
			
			tryToQuit();
		}
	}
	
	/**
	 * Calls stopSelf only when the queue map is null or empty; otherwise the service keeps
	 * running.
	 */
	public void tryToQuit(){
		if(downloadingAppLinkedMap==null){
			FileLogger.logError(TAG, "DownloadService:tryToQuit() downloadingAppLinkedMap ==null" + ",quit");
		}else{
			if(downloadingAppLinkedMap.size()==0){
				FileLogger.logError(TAG, "DownloadService:tryToQuit() downloadingAppLinkedMap size is 0" + ",quit");
			}else{
				return;
			}
			
		}
		stopSelf();
	}

	/**
	 * Downloading entities become paused and pending ones go back to not started, each announced
	 * with a ShowPaused broadcast whose progress is 100 or 0 respectively. Entities in any other
	 * status are left as they are.
	 */
	public void stopDownload(String stopedAppName) {
		boolean isPaused = false;
		AppDownloadInfo currentApp = downloadingAppLinkedMap.get(stopedAppName);
		if(currentApp == null){
			return;
		}
		Iterator<String> entityIterator = currentApp.entityMap
				.keySet().iterator();
		while (entityIterator.hasNext()) {
			String currentEntityName = entityIterator.next();
			AppInfo currentEntity = currentApp.entityMap
					.get(currentEntityName);
			int currentStatus = currentEntity.getDownloadStatus();
			switch (currentStatus) {
			case AppInfo.DOWLOADSTATUS_ISDOWNLOADING:
				FileLogger.logWarn(TAG,
						"CenterPkgEntity.DOWLOADSTATUS_ISDOWNLOADING");
				isPaused = true;
				currentEntity.setDownloadStatus(AppInfo.DOWLOADSTATUS_ISPAUSED);
				Intent intent = new Intent("com.demo.contentmanager.downloadstatus");
				Bundle bundle = new Bundle();
				bundle.putString("appname", stopedAppName);
				bundle.putString("packagename", currentEntity.getPackageName());
				bundle.putInt("progress", 100);
				bundle.putLong("downloadlength", currentEntity.getDownloadedSize());
				bundle.putString("status", "ShowPaused");
				intent.putExtras(bundle);
				sendBroadcast(intent);

				continue;

			case AppInfo.DOWLOADSTATUS_ISPENDING:
				FileLogger.logWarn(TAG,
						"CenterPkgEntity.DOWLOADSTATUS_ISPENDING");
				currentEntity.setDownloadStatus(AppInfo.DOWLOADSTATUS_NOTSTARTED);
				Intent resetIntent = new Intent("com.demo.contentmanager.downloadstatus");
				Bundle resetBundle = new Bundle();
				resetBundle.putString("appname", stopedAppName);
				resetBundle.putString("packagename", currentEntity.getPackageName());
				resetBundle.putInt("progress", 0);
				resetBundle.putLong("downloadlength", currentEntity.getDownloadedSize());
				resetBundle.putString("status", "ShowPaused");
				resetIntent.putExtras(resetBundle);
				sendBroadcast(resetIntent);
				continue;
			}
		}
		FileLogger.logWarn(TAG, "stopDownload paused = " + isPaused);
		if (isPaused) {
			currentApp.setState(2);
		}
		else{
			currentApp.setState(0);
		}
		// With the count zeroed before removal, a later start of this app counts up again from 0
		// in addToDownloadingList.
		downloadingAppLinkedMap.get(stopedAppName).downloadingCount = 0;
		downloadingAppLinkedMap.remove(stopedAppName);
	}

	/**
	 * Returns true when the entity's retry count is below 5. Returns false when the app or package
	 * is unknown.
	 */
	public boolean isTaskUnfinished(String appName, String packageName) {
		boolean isUnfinished = false;
		AppDownloadInfo currentApp = appLinkedMap.get(appName);
		if (currentApp != null) {
			AppInfo currentEntity = currentApp.entityMap
					.get(packageName);
			if (currentEntity != null) {
				int retryCount = currentEntity.getRetryCount();
				if (retryCount < 5) {
					isUnfinished = true;
				}
			}
		}
		return isUnfinished;
	}

	/**
	 * Joins the given name onto StoragePaths.getApkDir() and compares that APK's version code with
	 * the expected one. An unresolvable directory gives false, and so does an unparsable file,
	 * unless the expected version is itself -1.
	 */
	public boolean isApkVersionMatch(String apkFileName,
			int downedAppVersionCode) {

		if (getExternalStoragePath(true) == null) {
			// can't find SDcard diretory or unwritable
			return false;
		} else {// fetching apk
			String strPath;
			try {
				strPath = new File(StoragePaths.getApkDir(), apkFileName).getPath();
			} catch (IOException e) {
				return false;
			}
			int apkVersion = getApkVersionCode(strPath);

			return (downedAppVersionCode == apkVersion);
		}
	}

	/**
	 * Each call sets isServiceActive, then dispatches on download_command: quit tries to stop the
	 * service, start queues the app and kicks the queue, and any other value, null included, stops
	 * that app's download.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isServiceActive = true;
		if (intent == null || intent.getExtras() == null) {
			return;
		} else {
			String appName = intent.getExtras().getString("app_name");

			String command = intent.getExtras().getString("download_command");
			if ("quit".equals(command)) {
				FileLogger.logWarn(TAG, appName + " " + command);
				tryToQuit();
			} else if ("start".equals(command)) {
				FileLogger.logWarn(TAG, appName + " " + command);
				addToDownloadingList(appName);
				startNextDownload();
			} else {
				FileLogger.logWarn(TAG, appName + " " + command);
				stopDownload(appName);
			}
		}
	}
}

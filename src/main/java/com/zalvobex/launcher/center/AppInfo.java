/*
 * Keeps the install and download state of one app package, as int codes, next to its version
 * details, URLs and download progress. The codes form three ranges: install status 11 to 16,
 * install mode 21 and 22, and download status -1 to 5. The describe methods turn a code back into
 * its constant's name, and toString uses them. The download status, downloaded size, percent and
 * retry count are read and written only through synchronized methods, so a downloading thread can
 * update them while another thread reads them; the other fields are plain.
 */
package com.zalvobex.launcher.center;

import android.text.TextUtils;

public class AppInfo {
	/**
	 * 没有安装应用
	 */
	public   static final int INSTALLSTATUS_NOTINSTALLED = 14;
	public   static final int INSTALLSTATUS_NEEDTOREMOVE = 15;
	public   static final int INSTALLSTATUS_NORMAL_NEEDUPDATE = 12;
	public   static final int INSTALLSTATUS_FORCE_NEEDUPDATE = 13;
	public   static final int INSTALLSTATUS_INSTALLED = 11;
	public   static final int INSTALLSTATUS_NONEEDTOINSTALL = 16;
	
	
	/**
	 *  普通更新
	 */
	public   static final int INSTALLMODE_UPDATE = 22;
	/**
	 *  强制更新
	 */
	public   static final int INSTALLMODE_NEEDTOREMOVE  = 21;
	
	 
	
	/**
	 * 没有开启任何下载任务，也即是先进行的初始状态
	 */
	public   static final int DOWLOADSTATUS_NOTSTARTED = 0;
	/**
	 * 包正在准备中
	 */
	public   static final int DOWLOADSTATUS_PREPAREDOWNLOAD = -1 ;
	/**
	 * 下载正在进行中
	 */
	public  static   final int DOWLOADSTATUS_ISDOWNLOADING = 1;
	/**
	 * 下载暂停
	 */
	public  static   final int DOWLOADSTATUS_ISPAUSED = 2;
	/**
	 * 下载处于等待状态
	 */
	public  static   final int DOWLOADSTATUS_ISPENDING = 3;
	/**
	 * 下载失败
	 */
	public  static   final int DOWLOADSTATUS_ISFAIDED = 4;
	/**
	 * 下载完成
	 */
	public  static   final int DOWLOADSTATUS_ISFINISHED = 5;  
	
	/**
	 * Returns the constant's own name for a known install code. It returns null for anything else,
	 * including download and mode codes, since the ranges do not overlap.
	 */
	public static String  describeInstallStatus(int installStatus) {
		switch (installStatus) {
		case INSTALLSTATUS_NOTINSTALLED:
			return "INSTALLSTATUS_NOTINSTALLED";
		case INSTALLSTATUS_NEEDTOREMOVE: 
			return "INSTALLSTATUS_NEEDTOREMOVE";
		case INSTALLSTATUS_NORMAL_NEEDUPDATE: 
			return "INSTALLSTATUS_NORMAL_NEEDUPDATE";
		case INSTALLSTATUS_FORCE_NEEDUPDATE:
			return "INSTALLSTATUS_FORCE_NEEDUPDATE";
		case INSTALLSTATUS_INSTALLED : 
			return "INSTALLSTATUS_INSTALLED";
		case INSTALLSTATUS_NONEEDTOINSTALL: 
			return "INSTALLSTATUS_NONEEDTOINSTALL";
		default:
			return null;
		}
	}
	/**
	 * Only 21 and 22 are known here. For example, the constructor's default mode 22 gives
	 * "INSTALLMODE_UPDATE".
	 */
	public static String describeInstallMode(int installMode) {
		switch (installMode) {
		case INSTALLMODE_UPDATE: 	 
			return "INSTALLMODE_UPDATE";
		case INSTALLMODE_NEEDTOREMOVE:
			return "INSTALLMODE_NEEDTOREMOVE";
		default:
			return null;
		}
	}
	/**
	 * Preparing (-1) sits below the not-started value 0, so a percent or size cannot be derived
	 * from these codes by order. Unknown codes give null.
	 */
	public static String describeDownloadStatus(int downloadStatus) {

		switch (downloadStatus) {
		case DOWLOADSTATUS_NOTSTARTED:
			return "DOWLOADSTATUS_NOTSTARTED";
		case DOWLOADSTATUS_ISDOWNLOADING:
			return "DOWLOADSTATUS_ISDOWNLOADING";
		case DOWLOADSTATUS_ISPAUSED:
			return "DOWLOADSTATUS_ISPAUSED";
		case DOWLOADSTATUS_ISPENDING:
			return "DOWLOADSTATUS_ISPENDING";
		case DOWLOADSTATUS_ISFAIDED:
			return "DOWLOADSTATUS_ISFAIDED";
		case DOWLOADSTATUS_ISFINISHED:
			return "DOWLOADSTATUS_ISFINISHED";
		case DOWLOADSTATUS_PREPAREDOWNLOAD:
			return "DOWLOADSTATUS_PREPAREDOWNLOAD";
		default:
			return null;
		}
	}
	/**
	 * The int fields hold the codes declared above, but nothing checks that a stored value matches
	 * one of them.
	 */
	private int installStatus;
	private int downloadStatus;
	private int installMode;
	private String installedVersionName;
	private int latestVersion;
	private String displayName;
	private String latestVersionName;
	private String packageName;
	private String downloadUrl;
	private String formattedSize;
	private String filePath;
	private long downloadedSize;
	private int retryCount;
	private String iconUrl;
	private int downloadPercent;
	private int downloadProgress;

	public int getDownloadProgress() {
		return downloadProgress;
	}

	/**
	 * A new entry starts as not installed, not started, normal update mode and an empty installed
	 * version name. The package name is the only field that cannot be changed later.
	 */
	public AppInfo(String packageName) {
		this.installStatus = INSTALLSTATUS_NOTINSTALLED;
		this.downloadStatus = AppInfo.DOWLOADSTATUS_NOTSTARTED;
		this.installMode = INSTALLMODE_UPDATE;
		this.installedVersionName = "";
		this.packageName = packageName;
	}

	/**
	 * Resets the count to 0 when given the not-started code; any other code adds one. For example,
	 * after a reset, three calls with the failed code leave the count at 3. Being synchronized
	 * keeps the read-and-add from interleaving with another update or with getRetryCount.
	 */
	public synchronized void updateRetryCount(int downloadStatus) {
		if (downloadStatus == AppInfo.DOWLOADSTATUS_NOTSTARTED) {
			this.retryCount = 0;
		} else {
			this.retryCount = retryCount+1;
		}
	}

	public synchronized void setDownloadedSize(long size) {
		this.downloadedSize = size;
	}

	public void setInstalledVersionName(String installedVersionName) {
		this.installedVersionName = installedVersionName;
	}

	public void setSilent(boolean silent) {

	}

	/**
	 * Never returns null: both a null and an empty version name come back as "".
	 */
	public String getInstalledVersionName() {
		return TextUtils.isEmpty(this.installedVersionName) ? "" : this.installedVersionName;
	}

	/**
	 * Stores the value as given without checking it against the download codes. Synchronized
	 * together with getDownloadStatus.
	 */
	public synchronized void setDownloadStatus(int downloadStatus) {
		 
		this.downloadStatus = downloadStatus;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public synchronized void setDownloadPercent(int percent) {
		this.downloadPercent = percent;
	}

	public void setDownloadUrl(String downLoadUrl) {
		this.downloadUrl = downLoadUrl;
	}

	public synchronized int getRetryCount() {

		return this.retryCount;
	}

	public void setInstallMode(int installMode) {
		this.installMode = installMode;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public synchronized int getDownloadStatus() {
		return this.downloadStatus;
	}

	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	public void setFormattedSize(String formattedSize) {
		this.formattedSize = formattedSize;
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setLatestVersion(int latestVer) {
		this.latestVersion = latestVer;
	}

	public synchronized long getDownloadedSize() {
		return this.downloadedSize;
	}

	public void setLatestVersionName(String latestVersionName) {
		this.latestVersionName = latestVersionName;
	}

	public synchronized int getDownloadPercent() {
		return this.downloadPercent;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getFormattedSize() {
		return this.formattedSize;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public int getInstallMode() {
		return this.installMode;

	}

	public int getInstallStatus() {
		return this.installStatus;
	}

	public int getLatestVersion() {
		return latestVersion;
	}

	/**
	 * Never returns null, matching getInstalledVersionName.
	 */
	public String getLatestVersionName() {
		return TextUtils.isEmpty(this.latestVersionName) ? "" : this.latestVersionName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * Builds a multi-line dump of the package, URL, status codes and latest version. An unknown
	 * code prints as "null", because the describe method returns null and string concatenation
	 * turns it into that text.
	 */
	@Override
	public String toString() {
		String str = "packgeName" + ":" + this.packageName + "\n";
		str += "downloadUrl" + ":" + this.downloadUrl + "\n";
		str += "installStatus" + ":"
				+ describeInstallStatus(installStatus) + "\n";
		str += "downloadStauts" + ":"
				+ describeDownloadStatus(downloadStatus) + "\n";

		str += "installMode" + ":"
				+ describeInstallMode(installMode) + "\n";

		str += "latestVersion" + ":" + this.latestVersion + "\n";
		return str;
	}
}

/*
 * Holds one app's download bookkeeping: a fixed series id, a name, a title, an install status that
 * starts as not installed, a state number and two counters. Only getState and setState are
 * synchronized; callers read and write the public counters and the map directly.
 */
package com.zalvobex.launcher.center;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppDownloadInfo {

	private String appName;
	private int status;
	/**
	 * The download service raises this for each entity it marks pending and lowers it as each task
	 * ends.
	 */
	public int downloadingCount;
	private int state;
	private String title;
	private final String seriesId;

	/**
	 * Insertion-ordered entries that the download service looks up by package name.
	 */
	public Map<String, AppInfo> entityMap;
	public int downloadedCount;

	public AppDownloadInfo(String appName ,String seriesId) {
		downloadingCount = 0;
		state = 0;
		downloadedCount = 0;
		status = AppInfo.INSTALLSTATUS_NOTINSTALLED;
		this.appName = appName;
		this.seriesId = seriesId;
		entityMap = new LinkedHashMap<String, AppInfo>();

	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public synchronized int getState() {
		return state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	public int getEntityCount() {
		return entityMap == null ? 0 : entityMap.size();
		
	}
	
	public String getSeriesId() {
		return seriesId;
	}

	public String getAppName(){
		return appName;
	}

	public void setDownloadUrl(String downloadUrl){
	}

	public void setMessage(String message){
	}
	public void setStatus(int status){
		this.status = status;
	}

	public int getStatus(){
		return status;
	}
	
}

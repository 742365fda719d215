/*
 * Builds the list of launchable apps for the launcher. It asks the package manager for every
 * activity that handles MAIN with the LAUNCHER category and wraps each one in an AppItem with its
 * package, label and icon. It then removes any entry whose package also provides a HOME activity.
 */
package com.zalvobex.launcher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zalvobex.launcher.custom.AppItem;

import java.util.ArrayList;
import java.util.List;

public class AppLister {
	private PackageManager packageManager;
	public AppLister(Context context) {
		packageManager=context.getPackageManager();
	}
	public ArrayList<AppItem> loadApps() {
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<AppItem> apps = new ArrayList<AppItem>();
		// A flag of 0 applies no extra matching filters to the query.
		int flag=0;
		
		List<ResolveInfo> mainResolveInfos=packageManager.queryIntentActivities(mainIntent, flag);
		for (ResolveInfo info : mainResolveInfos) {
			AppItem item = new AppItem();
			String packageName = info.activityInfo.packageName;
			Drawable icon = info.activityInfo.loadIcon(packageManager);
			String appname = info.activityInfo.loadLabel(packageManager).toString();
			item.setPackageName(packageName);
			item.setName(appname);
			item.setIcon(icon);
			// AppItem's equals decides what counts as a duplicate, so a package with several
			// launcher activities may still appear more than once.
			if(!apps.contains(item)){
			apps.add(item);
			FileLogger.logError("tag", packageName);
			}
			
		}
		// Leave out the home-screen apps
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		final List<ResolveInfo> homeResolveInfos = packageManager.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : homeResolveInfos) {
		// Skips home entries with an empty package name, so no blank key is used for removal.
		if(!TextUtils.isEmpty(resolveInfo.activityInfo.packageName)){
					AppItem item=new AppItem();
					item.setPackageName(resolveInfo.activityInfo.packageName);
					// The probe item has only its package set. Removal works only if AppItem
					// equality matches on the package name.
					apps.remove(item);

		}
		}
		
		return apps;
	}

}

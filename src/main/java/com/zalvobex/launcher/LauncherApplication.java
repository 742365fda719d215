/*
 * Holds the parsed launcher config for the whole process, which DeviceManagerActivity reads when
 * filtering apps, and runs AppInitializer once the process starts.
 */
package com.zalvobex.launcher;

import android.app.Application;
import android.util.Log;

import com.zalvobex.launcher.util.ConfigParser;

public class LauncherApplication extends Application {
	private ConfigParser.ParsedConfig config;

	public ConfigParser.ParsedConfig getConfig() {
		return config;
	}

	public void setConfig(ConfigParser.ParsedConfig config) {
		this.config = config;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.getInstance().init(this);
	}

	@Override
	public void onLowMemory() {
		Log.e("LauncherApplication", "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}

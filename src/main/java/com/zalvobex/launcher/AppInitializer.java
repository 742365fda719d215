package com.zalvobex.launcher;

import android.app.Application;

/**
 * Start-up of the launcher's process, run once from LauncherApplication.onCreate. Nothing needs
 * process-wide set-up before the first screen: MainActivity prepares its own image cache, log
 * file and server settings when it starts.
 */
public class AppInitializer {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final AppInitializer instance = new AppInitializer();

	public static AppInitializer getInstance() {
		return instance;
	}

	/**
	 * Does nothing, so calling it more than once is harmless.
	 */
	public void init(Application application) {
	}
}

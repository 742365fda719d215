/*
 * Reads /etc/version.conf once, when the class is first used, and keeps its framework value in a
 * static field. DeviceHelper's firmware checks read that value through the getter and split it on
 * underscores.
 */
package com.zalvobex.launcher.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class VersionConfig {
	private static String frameworkVersion;

	static {
		FileReader fileReader=null;
		BufferedReader reader=null;
		try {
			final String FRAMEWORK = "framework";
			final String BUILD_NUMBER = "build_number";
			final String SPLITOR = ",";
			File file = new File("/etc/version.conf");
			fileReader=new FileReader(file);
			reader=new BufferedReader(fileReader);
			String line = null;
			String buildTime = null;
			String buildHardwareVersion = null;
			while ((line = reader.readLine()) != null) {
				if (!TextUtils.isEmpty(line)) {
					String[] array = line.split(SPLITOR);
					// Only lines with exactly two comma-separated fields count, so a value
					// containing a comma is ignored. A later framework line overwrites an earlier
					// one.
					if (array != null && array.length == 2) {
						String key = array[0];
						String value = array[1];
						if (BUILD_NUMBER.equals(key)) {
							buildTime = value;
						} else if("hardware".equals(key)) {
							buildHardwareVersion = value;
						} else if (FRAMEWORK.equals(key)) {
							frameworkVersion = value;
						}
					}
				}
			}
		} catch (IOException e) {
			// A missing or unreadable file is only printed, and frameworkVersion stays null.
			e.printStackTrace();
		}finally {
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileReader!=null){
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the "framework" value read from /etc/version.conf, or null if absent.
	 */
	public static String getFrameworkVersion() {
		return frameworkVersion;
	}
}

/*
 * Works out which device this runs on from Build.MODEL, Build.MANUFACTURER, Build.DISPLAY and
 * Build.TIME, and picks per-device behavior from that: which screenshot apk to use and whether it
 * is missing or outdated, how to install an apk, which packages map to the default-app raw icons,
 * which packages are blocked, and whether the firmware passes the CKL gate. Every method is static
 * and the class holds no fields, so calls can come in any order. The model checks at the bottom
 * are shared by the other methods. Within each method the order of the branches decides which
 * device wins when more than one check could match. The firmware checks read VersionConfig, which
 * parses /etc/version.conf once.
 */
package com.zalvobex.launcher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import app.systemagent.ISystemAgent;
import com.zalvobex.launcher.MainActivity;
import com.pep.platform.R;
import com.valtetro.ets.platform.WiAppManager;

import java.io.File;
import java.util.HashMap;

public class DeviceHelper {
	/**
	 * The E10H and anzhen checks run before the four model-prefix tests. Every other device, Zii
	 * or not, falls through to the default name. needsScreenshotApk decides separately whether
	 * installing is needed at all.
	 */
	public static String getScreenshotApkName() {
		String apkName = null;
		String model = Build.MODEL;
		if (isHampooE10hModel()) {
			apkName = "hampooscreenshot.apk";
		} else if (isHampooAnzhenModel()) {
			apkName = "hampoo2screenshot.apk";
		} else if (model.startsWith("YOGA") || model.startsWith("Lenovo")
				|| model.startsWith("IdeaTab") || model.startsWith("TAB")) {
			apkName = "lenovoscreenshot.apk";
		} else {
			apkName = "ZiiScreenshotService.apk";
		}
		return apkName;
	}

	/**
	 * Sends the install through one of four device-specific channels. None of them returns a
	 * result to the caller. A missing service or agent makes the call do nothing, with no error
	 * raised.
	 */
	public static void installApk(Context context, File file) {
		if (DeviceHelper.isSa21Model()) {
			// new Handler() binds to the calling thread's Looper, so on SA21 this must be called
			// from a thread that has a Looper, or the constructor throws.
			Handler handler = new Handler();
			Messenger observer = new Messenger(handler);
			Uri packageUri = Uri.fromFile(file);

			WiAppManager appManager = (WiAppManager) context
					.getSystemService("WiAppMan");
			// getSystemService returns null when no service is registered under that name; the
			// install is then skipped without notice.
			if (appManager != null) {
				appManager.installPackage(packageUri, observer, 2);
			}
		} else if (DeviceHelper.isCetModel()) {
			// The request goes out as a broadcast carrying the absolute path. sendBroadcast does
			// not report whether any receiver handled it.
			Intent intent = new Intent("android.intent.action.SILENT_INSTALLER");
			intent.putExtra("installPath", file.getAbsolutePath());
			context.sendBroadcast(intent);
		} else if (DeviceHelper.isPeppadModel()) {
			// If MainActivity currently holds no agent, the install is skipped silently; a
			// RemoteException is only printed.
			ISystemAgent systemAgent = MainActivity.getSystemAgent();
			if (systemAgent != null) {
				try {
					systemAgent.submitPair(file.getAbsolutePath(), "");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Every device not matched above uses the generic installer in CommonUtils.
			CommonUtils.installApk(context, file);
		}
	}

	/**
	 * Adds package-name-to-raw-resource entries for this device into the caller's map. The map is
	 * never cleared, so earlier entries stay and any key already present is overwritten. Exactly
	 * one leaf branch runs. The tests go in this order: the four model prefixes, then a samsung
	 * manufacturer, then E10H or anzhen, then K8, then DW-21 or SA21, then Zii, then the generic
	 * set.
	 */
	public static void fillDefaultPackages(HashMap<String, Integer> defAppsHash) {
		String model = Build.MODEL;
		boolean isYogaTablet = model.startsWith("YOGA");
		boolean isLenovoTablet = model.startsWith("Lenovo");
		boolean isInLenovoTablet = model.startsWith("IdeaTab");
		boolean isTabTablet = model.startsWith("TAB");
		// These prefix tests are case-sensitive, while the exact model matches below use
		// equalsIgnoreCase. A model only reaches the per-model lists if it starts with one of
		// these exact prefixes.
		if (isYogaTablet || isLenovoTablet || isInLenovoTablet
				|| isTabTablet) {
			// Within the family, the exact model names are tried before the catch-all. For
			// example, "Lenovo TAB 2 A10-70F" starts with "Lenovo", misses the B8080-F and A7600-F
			// names, and lands in the isLenovoTab2A10Model branch.
			if (isYogaTablet) {
				if (model.equalsIgnoreCase("YOGA Tablet 2-1050F")) {
					defAppsHash.put("com.lenovo.browser", R.raw.browser);
					defAppsHash.put("com.lenovo.email", R.raw.email);
					defAppsHash.put("com.lenovo.music", R.raw.music);
					defAppsHash.put("com.lenovo.scgqc", R.raw.gallery3d);
					defAppsHash.put("com.lenovo.calendar", R.raw.calendar);
					defAppsHash.put("com.lenovo.deskclock", R.raw.deskclock);
					defAppsHash.put("com.lenovo.calculator",
							R.raw.calculator2);
					defAppsHash.put("com.lenovo.recorder",
							R.raw.soundrecorder);
				} else {
					defAppsHash.put("com.android.browser", R.raw.browser);
					defAppsHash.put("com.android.email", R.raw.email);
					defAppsHash.put("com.android.music", R.raw.music);
					defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
					defAppsHash.put("com.android.calendar", R.raw.calendar);
					defAppsHash.put("com.android.deskclock", R.raw.deskclock);
					defAppsHash.put("com.android.calculator2",
							R.raw.calculator2);
					defAppsHash.put("com.android.soundrecorder",
							R.raw.soundrecorder);
				}
			} else if (model.equalsIgnoreCase("Lenovo B8080-F")) {
				defAppsHash.put("com.lenovo.browser", R.raw.browser);
				defAppsHash.put("com.lenovo.email", R.raw.email);
				defAppsHash.put("com.lenovo.music", R.raw.music);
				defAppsHash.put("com.lenovo.scgqc", R.raw.gallery3d);
				defAppsHash.put("com.lenovo.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
			} else if (model.equalsIgnoreCase("Lenovo A7600-F")) {
				defAppsHash.put("com.lenovo.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.lenovo.music", R.raw.music);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.android.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
			} else if (model.equalsIgnoreCase("TAB A10-80HC")) {
				defAppsHash.put("com.android.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.android.music", R.raw.music);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.android.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
			} else if (model.equalsIgnoreCase("IdeaTabA1010-T")) {
				defAppsHash.put("com.android.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.android.music", R.raw.music);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.android.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
			} else if (isLenovoTab2A10Model()) {
				defAppsHash.put("com.lenovo.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.android.music", R.raw.music);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.lenovo.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
			} else {
				defAppsHash.put("com.android.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.android.music", R.raw.music);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.android.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
			}
		} else if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			defAppsHash.put("com.sec.android.app.sbrowser", R.raw.browser);
			defAppsHash.put("com.android.email", R.raw.email);
			defAppsHash.put("com.sec.android.app.music", R.raw.music);
			defAppsHash.put("com.sec.android.gallery3d", R.raw.gallery3d);
			defAppsHash.put("com.android.calendar", R.raw.calendar);
			defAppsHash.put("com.sec.android.app.worldclock", R.raw.deskclock);
			defAppsHash.put("com.sec.android.app.popupcalculator", R.raw.calculator2);
			defAppsHash.put("com.samsung.everglades.video", R.raw.video);
		} else if (isHampooE10hModel() || isHampooAnzhenModel()) {
			defAppsHash.put("com.android.browser", R.raw.browser);
			defAppsHash.put("com.android.email", R.raw.email);
			defAppsHash.put("com.android.music", R.raw.music);
			defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
			defAppsHash.put("com.android.calendar", R.raw.calendar);
			defAppsHash.put("com.android.deskclock", R.raw.deskclock);
			defAppsHash.put("com.android.calculator2", R.raw.calculator2);
			defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
		} else if (isRockchipK8Model()) {
			defAppsHash.put("com.android.browser", R.raw.browser);
			defAppsHash.put("com.android.email", R.raw.email);
			defAppsHash.put("com.android.music", R.raw.music);
			defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
			// K8 maps an installer package to R.raw.apkinstall where the other sets have a
			// calendar entry.
			defAppsHash.put("com.android.apkinstaller", R.raw.apkinstall);
			defAppsHash.put("com.android.deskclock", R.raw.deskclock);
			defAppsHash.put("com.android.calculator2", R.raw.calculator2);
			defAppsHash.put("com.android.soundrecorder", R.raw.soundrecorder);
		} else {
			// DW-21 and SA21 put camera2 and quick search where the other sets have music and
			// sound recorder.
			if (isDw21Model()
					|| isSa21Model()) {
				defAppsHash.put("com.android.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.android.camera2", R.raw.camera);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.android.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.quicksearchbox",
						R.raw.quicksearchbox);
			} else if (isZiiPlatform()) {
				defAppsHash.put("com.android.browser", R.raw.browser);// default
																		// browser
																		// for
																		// zii
																		// platform
				defAppsHash.put("com.android.email", R.raw.email);// default
																	// email for
																	// zii
																	// platform
				defAppsHash.put("com.zii.apps.camera", R.raw.camera);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);// default
																			// gallery
																			// for
																			// zii
																			// platform
				defAppsHash.put("com.android.calendar", R.raw.calendar);// default
																		// calendar
																		// for
																		// zii
																		// platform
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);// default
																			// deskclock
																			// for
																			// zii
																			// platform
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);// default
																				// calculator
																				// for
																				// zii
																				// platform
				defAppsHash.put("com.fennolor.soundrecorder",
						R.raw.soundrecorder);// default sound recorder for zii
												// platform
				defAppsHash.put("com.android.quicksearchbox",
						R.raw.quicksearchbox);// default quicksearch for zii
												// platform
				defAppsHash.put("com.zii.apps.installer", R.raw.apkinstall);// default
																			// apkinstaller
																			// for
																			// zii
																			// platform
				defAppsHash.put("com.fennolor.hansnote", R.raw.hansnote);// default
																			// hansnote
																			// for
																			// zii
																			// platform
				defAppsHash.put("com.fennolor.hansdictionary", R.raw.hansdictionary);// default
																						// hansdictionary
																						// for
																						// zii
																						// platform
				defAppsHash.put("com.zii.apps.video", R.raw.video);// default
																	// video for
																	// zii
																	// platform
				defAppsHash.put("com.zii.apps.music", R.raw.music);// default
																	// music for
																	// zii
																	// platform
				defAppsHash.put("com.zii.apps.audioeffects",
						R.raw.audioeffects);// default audio effects for zii
											// platform
				defAppsHash.put("com.fennolor.ziiboook", R.raw.ziiboook);// default
																			// ziiboook
																			// for
																			// zii
																			// platform
			} else {
				// Generic fallback for every device matched by none of the tests above.
				defAppsHash.put("com.android.browser", R.raw.browser);
				defAppsHash.put("com.android.email", R.raw.email);
				defAppsHash.put("com.android.music", R.raw.music);
				defAppsHash.put("com.android.gallery3d", R.raw.gallery3d);
				defAppsHash.put("com.android.calendar", R.raw.calendar);
				defAppsHash.put("com.android.deskclock", R.raw.deskclock);
				defAppsHash.put("com.android.calculator2", R.raw.calculator2);
				defAppsHash.put("com.android.soundrecorder",
						R.raw.soundrecorder);
			}
		}
	}

	/**
	 * 判断当前设备的系统固件是否满足 CKL 定制要求。
	 */
	public static boolean isCklBuildCompatible(Context context) {
		// While AppConfig.cklEnabled is off, every device is reported as incompatible.
		if (!AppConfig.cklEnabled) {
			return false;
		}
		// Starts false and is set true only at the end of a passing branch. Any exception thrown
		// below, such as a NumberFormatException from a non-numeric build field, therefore leaves
		// the result false.
		boolean compatible = false;
		try {
			// On YOGA Tablet 2-1050F the framework version must split on underscores into at least
			// two fields, end with exactly "ForClass", and carry a numeric build field just before
			// that suffix. Example: "X_150610_ForClass" gives three fields, the suffix matches,
			// and 150610 >= 150604, so the package-name test decides.
			if(isYogaTablet2Model()) {
				//平板2的方式。
				final String frameworkVer = VersionConfig.getFrameworkVersion();
				if(TextUtils.isEmpty(frameworkVer)) {
					compatible = false;
				} else {
					final String[] infos = frameworkVer.split("_");
					if(infos == null) {
						compatible = false;
					} else if(infos.length < 2) {
						compatible = false;
					} else {
						final String suffix = infos[infos.length - 1];
						if(TextUtils.isEmpty(suffix)) {
							compatible = false;
						} else if(!"ForClass".equals(suffix)) {
							compatible = false;
						} else {
							String buildtime = infos[infos.length-2];
							if (TextUtils.isEmpty(buildtime)) {
								compatible = false;
							} else {
								long time = Long.parseLong(buildtime);
								// 20150604
								if(time >= 150604) {
									String packageName = context.getPackageName();
									if(TextUtils.isEmpty(packageName)) {
										compatible = false;
									} else {
										// Even a qualifying firmware only counts when this app's
										// own package name starts with com.zalvobex.
										if(!packageName.startsWith("com.zalvobex")) {
											compatible = false;
										} else {
											compatible = true;
										}
									}
								} else {
									compatible = false;
								}
							}
						}
					}
				}
			} else if(isLenovoTab2A10Model()) {
				// On Lenovo Tab 2 A10, Build.DISPLAY is used when version.conf gave no framework
				// entry. Only the second-to-last field is checked, with no suffix test. Example:
				// "ABC_150901_ROW" yields "150901", which passes 150819.
				String frameworkVer = VersionConfig.getFrameworkVersion();
				if (TextUtils.isEmpty(frameworkVer)) {
					frameworkVer = Build.DISPLAY;
				}
				if(TextUtils.isEmpty(frameworkVer)) {
					compatible = false;
				} else {
					// split drops trailing empty strings, so "ABC_150901_" gives two fields. "ABC"
					// is then read as the build field, Long.parseLong throws, and the result stays
					// false.
					final String[] infos = frameworkVer.split("_");
					if(infos == null) {
						compatible = false;
					} else if(infos.length < 2) {
						compatible = false;
					} else {
						final String buildtime = infos[infos.length - 2];
						if(TextUtils.isEmpty(buildtime)) {
							compatible = false;
						} else {
							long time = Long.parseLong(buildtime);
							// 20150819
							if(time >= 150819) {
								String packageName = context.getPackageName();
								if(TextUtils.isEmpty(packageName)) {
									compatible = false;
								} else {
									if(!packageName.startsWith("com.zalvobex")) {
										compatible = false;
									} else {
										compatible = true;
									}
								}
							} else {
								compatible = false;
							}
						}
					}
				}
			} else if (isSa21Model()) {
				// Build.TIME is the build time in epoch milliseconds. It is compared with a fixed
				// cutoff, and a value equal to the cutoff passes.
				long time = Build.TIME;
				if (time >= 1437470053000L) {
					compatible = true;
				} else {
					compatible = false;
				}
			} else if(isS1001LsModel()) {
				long time = Build.TIME;
				// S1001LS needs both a case-sensitive ".CKL" suffix on Build.DISPLAY and a build
				// time at or past its cutoff; otherwise compatible stays false.
				if(Build.DISPLAY.endsWith(".CKL") && time >= 1450350369000L){
					compatible = true;
				}
			} else if(isCetModel()) {
				long time = Build.TIME;
				// CET uses the same two-part test, with a "_ckl" suffix and its own cutoff.
				if(Build.DISPLAY.endsWith("_ckl") && time >= 1458130413000L){
					compatible = true;
				}
			} else if (isPeppadModel()) {
				// PEPPAD passes unconditionally once the flag is on.
				compatible = true;
			} else {
				compatible = false;
			}
		} catch (Exception e) {
			// A failure is only printed; the method then returns the false that compatible still
			// holds.
			e.printStackTrace();
		}
		return compatible;
	}

	/**
	 * Asks PackageManager for the package info. A NameNotFoundException means the package is
	 * absent and yields false, so a stack trace is printed on every ordinary miss. Within this
	 * class only needsScreenshotApk uses this helper.
	 */
	private static boolean isPackageInstalled(Context context, String pkgName) {
		try {
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isPackageAllowed(String pkgName) {
		// Only E10H restricts packages. The four names are compared ignoring case, and a null name
		// matches none of them and is allowed.
		if (isHampooE10hModel()) {
			// E10H 上不允许安装以下应用。
			if ("com.oosic.apps.ehomework.student".equalsIgnoreCase(pkgName)
					|| "com.oosic.apps.ehomework.teacher"
							.equalsIgnoreCase(pkgName)
					|| "com.oosic.apps.weike.student"
							.equalsIgnoreCase(pkgName)
					|| "com.oosic.apps.weike.teacher"
							.equalsIgnoreCase(pkgName)) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * ZII平台:装有ZII软件基础平台
	 */
	public static boolean isZiiPlatform() {
		// Both conditions must hold, and a null property fails the equals test. The storage state
		// is read on each call, so the answer can change while the app runs.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& "Zii Platform".equals(System
						.getProperty("ro.zii.platform.id"))) {
			return true;
		}
		return false;
	}

	/**
	 * Presence of com.zalvobex.tools alone, gated by the same CKL flag as the firmware checks.
	 */
	public static boolean hasCklTools(Context context) {
		if (!AppConfig.cklEnabled) {
			return false;
		}
		return DeviceUtils.isPackageInstalled(context, "com.zalvobex.tools");
	}

	public static boolean isS1001LsModel() {
		// Exact, case-sensitive comparison, unlike the CET, Yoga and Lenovo Tab 2 checks, which
		// ignore case.
		if ("S1001LS".equals(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Mirrors isCklBuildCompatible with the same firmware rules, but it checks for com.zalvobex.tools
	 * instead of this app's package name. S1001LS is not handled here, so it always yields false.
	 */
	public static boolean isCklToolsReady(Context context) {
		// Stays false unless a branch below sets it. A parse failure inside the try is caught and
		// leaves it false.
		boolean ready = false;
		if (!AppConfig.cklEnabled) {
			return false;
		}
		try {
			if(isYogaTablet2Model()) {
				//平板2的方式。
				final String frameworkVer = VersionConfig.getFrameworkVersion();
				if(TextUtils.isEmpty(frameworkVer)) {
					ready = false;
				} else {
					final String[] infos = frameworkVer.split("_");
					if(infos == null) {
						ready = false;
					} else if(infos.length < 2) {
						ready = false;
					} else {
						final String suffix = infos[infos.length - 1];
						if(TextUtils.isEmpty(suffix)) {
							ready = false;
						} else if(!"ForClass".equals(suffix)) {
							ready = false;
						} else {
							String buildtime = infos[infos.length - 2];
							if (TextUtils.isEmpty(buildtime)) {
								ready = false;
							} else {
								long time = Long.parseLong(buildtime);
								// 20150604
								if(time >= 150604) {
									// Once the firmware passes, readiness rests only on
									// com.zalvobex.tools being installed. The own-package-name
									// test of isCklBuildCompatible is not applied here.
									ready = DeviceUtils
									.isPackageInstalled(context,"com.zalvobex.tools");
								} else {
									ready = false;
								}
							}
						}
					}
				}
			} else if(isLenovoTab2A10Model()) {
				// Same Build.DISPLAY fallback and second-to-last-field rule as in
				// isCklBuildCompatible. A trailing underscore makes a non-numeric field the build
				// field, which ends in false.
				String frameworkVer = VersionConfig.getFrameworkVersion();
				if (TextUtils.isEmpty(frameworkVer)) {
					frameworkVer = Build.DISPLAY;
				}
				if(TextUtils.isEmpty(frameworkVer)) {
					ready = false;
				} else {
					final String[] infos = frameworkVer.split("_");
					if(infos == null) {
						ready = false;
					} else if(infos.length < 2) {
						ready = false;
					} else {
						final String buildtime = infos[infos.length - 2];
						if(TextUtils.isEmpty(buildtime)) {
							ready = false;
						} else {
							long time = Long.parseLong(buildtime);
							// 20150819
							if(time >= 150819) {
								ready = DeviceUtils
								.isPackageInstalled(context,"com.zalvobex.tools");
							} else {
								ready = false;
							}
						}
					}
				}
			} else if(isSa21Model()) {
				long time = Build.TIME;
				if (time >= 1437470053000L) {
					// SA21 needs both a build time at or past the cutoff and the tools package.
					ready = DeviceUtils.isPackageInstalled(context,
							"com.zalvobex.tools");
				} else {
					ready = false;
				}
			} else if(isCetModel()) {
				long time = Build.TIME;
				// CET and PEPPAD skip the com.zalvobex.tools check.
				if(Build.DISPLAY.endsWith("_ckl") && time >= 1458130413000L){
					ready = true;
				}
			} else if(isPeppadModel()) {
				ready = true;
			} else {
				ready = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ready;
	}

	public static boolean isHampooE10hModel() {
		// Needs manufacturer hampoo or intel, ignoring case, together with the E10H model; neither
		// alone is enough.
		if (("hampoo".equalsIgnoreCase(Build.MANUFACTURER) || "intel"
				.equalsIgnoreCase(Build.MANUFACTURER))
				&& "E10H".equalsIgnoreCase(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when the screenshot package for the device's family is missing. Devices outside
	 * the three cases return false, even though getScreenshotApkName still gives them a default
	 * name. The third test repeats the conditions of isZiiPlatform inline.
	 */
	public static boolean needsScreenshotApk(Context context) {
		boolean need = false;
		String model = Build.MODEL;
		if (isHampooE10hModel() || isHampooAnzhenModel()) {
			need = !isPackageInstalled(context,
					"com.zalvobex.hampooscreenshot");
		} else if (model.startsWith("YOGA") || model.startsWith("Lenovo")
				|| model.startsWith("IdeaTab") || model.startsWith("TAB")) {
			need = !isPackageInstalled(context,
					"com.zalvobex.lenovoscreenshot");
		} else if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED)
			&& "Zii Platform".equals(System.getProperty("ro.zii.platform.id"))) {
			need = !isPackageInstalled(context,
					"com.zii.apps.screenshotservice");
		}
		return need;
	}
	
	public static boolean isHampooAnzhenModel() {
		// Same manufacturer rule as the E10H check, with a different model name.
		if (("hampoo".equalsIgnoreCase(Build.MANUFACTURER) || "intel"
				.equalsIgnoreCase(Build.MANUFACTURER))
				&& "anzhen4_mrd7".equalsIgnoreCase(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the four prefix families can be reported as outdated; E10H, anzhen and all other
	 * devices return false.
	 */
	public static boolean isLenovoScreenshotOutdated(Context context) {
		boolean outdated = false;
		String model = Build.MODEL;
		if (isHampooE10hModel() || isHampooAnzhenModel()) {
			outdated = false;
		} else if (model.startsWith("YOGA") || model.startsWith("Lenovo")
				|| model.startsWith("IdeaTab") || model.startsWith("TAB")) {
			PackageInfo info = null;
			int versionCode = 0;
			try {
				info = context.getPackageManager().getPackageInfo("com.zalvobex.lenovoscreenshot", 0);
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// A missing package leaves versionCode at 0, so it counts as outdated like any
			// installed version below the threshold. For example, 10007 gives true and 10008 gives
			// false.
			if (versionCode < 10008) {
				outdated = true;
			}
		}
		return outdated;
	}

	public static boolean isCetModel() {
		// Exact model match, ignoring case.
		if ("CET-ELB01".equalsIgnoreCase(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isRockchipK8Model() {
		// Both manufacturer and model must match, each ignoring case.
		if ("rockchip".equalsIgnoreCase(Build.MANUFACTURER) && "K8".equalsIgnoreCase(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isDw21Model() {
		// Prefix match, case-sensitive, so any model beginning with DW-21 counts.
		if (Build.MODEL.startsWith("DW-21")) {
			return true;
		}
		return false;
	}
	
	public static boolean isPeppadModel() {
		// Exact, case-sensitive match.
		if ("PEPPAD".equals(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSa21Model() {
		// Exact, case-sensitive match. installApk, fillDefaultPackages and both CKL checks all
		// branch on it.
		if ("SA21".equals(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isLenovoTab2A10Model() {
		// Exact match ignoring case. The model starts with "Lenovo", so fillDefaultPackages
		// reaches this check inside its prefix family.
		if ("Lenovo TAB 2 A10-70F".equalsIgnoreCase(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isYogaTablet2Model() {
		// Exact match ignoring case. Its model string is the same one fillDefaultPackages tests
		// directly in its YOGA branch.
		if("YOGA Tablet 2-1050F".equalsIgnoreCase(Build.MODEL)) {
			return true;
		}
		return false;
	}
}

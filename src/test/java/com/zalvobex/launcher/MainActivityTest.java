/*
 * Runs MainActivity under Robolectric on a landscape tablet configuration against a local
 * ContentServer. The server hands out, from a temporary directory, a catalog of two series, the
 * launcher's update description and the picture files. Before each test the static login and
 * update state is reset, and external storage and the image loader start afresh. The tests wait on
 * the main looper for work the activity does off it, then read the header tabs, the pager's
 * current page and its seats, the intents started, and the dialogs and toasts shown. Several also
 * check what a restart keeps through the saved catalog and the stored edits.
 */
package com.zalvobex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pep.platform.R;
import com.zalvobex.launcher.custom.AppItem;
import com.zalvobex.launcher.login.LoginActivity;
import com.zalvobex.launcher.login.LoginInfoActivity;
import com.zalvobex.launcher.pager.PageItemView;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.AsyncImageLoader;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.StoragePaths;
import com.zalvobex.launcher.util.UpdateManager;
import com.zalvobex.launcher.views.basic.FragmentPageItemCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ContentServer;
import stubs.SignInServer;

/** The home screen as Android starts it, with the content stand-in serving the catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MainActivityTest {
	/**
	 * The application context shared with the activities under test; it supplies the package
	 * manager, the Wi-Fi service and the preferences.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Temporary directory whose files ContentServer serves; its res folder holds the logo and the
	 * tile pictures.
	 */
	private File content;
	private ContentServer server;
	private ActivityController<MainActivity> controller;
	/**
	 * AppConfig's static server URLs as they stand before any test; tearDown puts them back so
	 * that one test's changes never reach the next.
	 */
	private final String[] urls = {AppConfig.serverUrl, AppConfig.rsaServicePath, AppConfig.apkServerUrl};

	/** Series "Reading" (two pages) and a second series of eight stock apps, named as given. */
	static String catalog(String base, String second) {
		// Worked example: for i = 0 the first stock item gets id, idx and seat 1 and the package
		// com.android.browser; the eighth, music, gets 8.
		StringBuilder stock = new StringBuilder();
		String[] apps = {"browser", "calculator2", "calendar", "camera", "deskclock", "email", "gallery3d", "music"};
		for (int i = 0; i < 8; i++) {
			stock.append("<item id=\"" + (i + 1) + "\" idx=\"" + (i + 1) + "\" seat=\"" + (i + 1) + "\" pkg=\"com.android." + apps[i]
					+ "\" chs=\"" + apps[i] + "\" eng=\"" + apps[i] + "\"></item>");
		}
		// Reading's first page holds Reader (catalog version 2, with a download url and an icon),
		// Portal (whose activity is a web address), Quiz (which needs a login) and Atlas, and its
		// second page holds Notes. The second series, named by the caller, holds the eight stock
		// apps.
		return "<ckpl daturl=\"" + base + "data/\" resurl=\"" + base + "res/\"><edition name=\"e\" logo1=\"logo.png\" logo2=\"logo.png\"></edition>"
				+ "<message><msg text=\"Hello class\" link=\"https://news.example/today\"></msg></message>"
				+ "<series id=\"1\" name=\"read\" chs=\"Reading\" eng=\"Reading\" op=\"1\"><page id=\"1\" mode=\"3\">"
				+ "<item id=\"1\" idx=\"1\" seat=\"1\" pkg=\"com.example.reader\" chs=\"Reader\" eng=\"Reader\" activity=\"com.example.reader.Main\" vercode=\"2\" op=\"1\" url=\"reader.apk\" dispicon=\"reader.png\"></item>"
				+ "<item id=\"2\" idx=\"2\" seat=\"2\" pkg=\"com.pkg.web\" chs=\"Portal\" eng=\"Portal\" activity=\"https://portal.platform.example/home\"></item>"
				+ "<item id=\"3\" idx=\"3\" seat=\"3\" pkg=\"com.example.quiz\" chs=\"Quiz\" eng=\"Quiz\" activity=\"com.example.quiz.Main\" login=\"1\" url=\"quiz.apk\"></item>"
				+ "<item id=\"4\" idx=\"4\" seat=\"4\" pkg=\"com.example.atlas\" chs=\"Atlas\" eng=\"Atlas\" activity=\"com.example.atlas.Main\"></item>"
				+ "</page><page id=\"2\" mode=\"9\"><item id=\"1\" idx=\"1\" seat=\"1\" pkg=\"com.example.notes\" chs=\"Notes\" eng=\"Notes\"></item></page></series>"
				+ "<series id=\"2\" name=\"tools\" chs=\"" + second + "\" eng=\"" + second + "\" op=\"1\"><page id=\"1\" mode=\"9\">" + stock + "</page></series></ckpl>";
	}

	@Before
	public void setUp() throws Exception {
		// Update checks are switched on and the static login fields cleared, because MainActivity
		// keeps them in statics that outlive each instance.
		UpdateManager.setUpdateEnabled(true);
		MainActivity.loginState = 0;
		MainActivity.sessionId = "";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// each test has its own external storage: the image loader and FileProvider start again on it
		AsyncImageLoader.getInstance().close();
		// sCache is FileProvider's static map of parsed roots; emptying it through reflection
		// stops the previous test's storage path from being reused.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		content = Files.createTempDirectory("content").toFile();
		new File(content, "res").mkdirs();
		// The logo and the reader's tile picture are copies of the app's own resources, so both
		// are real image files.
		Files.copy(Paths.get("src/main/res/drawable/logo.png"), new File(content, "res/logo.png").toPath());
		Files.copy(Paths.get("src/main/res/raw/item_add.png"), new File(content, "res/reader.png").toPath());
		server = new ContentServer(content);
		// The catalog is served under PEPForclassS, the name the launcher fetches until a login
		// supplies another region key.
		server.padFile("PEPForclassS", catalog(server.url(), "Tools"));
		// HTTP_NAMESPACE points at the server; the launcher passes this value on to apps it starts
		// as commandserver_ns.
		Files.write(new File(StoragePaths.getConfigDir(), "config.properties").toPath(),
				("HTTP_NAMESPACE=" + server.url() + "\nHTTP_ENDPOINT=RSACode.asmx/\n").getBytes());
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// Ends the activity in the order Android would, before the server it talks to is
			// closed.
			controller.pause().stop().destroy();
		}
		server.close();
		MainActivity.loginState = 0;
		AppConfig.serverUrl = urls[0];
		AppConfig.rsaServicePath = urls[1];
		AppConfig.apkServerUrl = urls[2];
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 750 rounds of idling the main looper and sleeping 20 ms, about 15 seconds, ending
		// early once the condition holds.
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs what the final round posted; waitFor itself never fails, so callers
		// assert after it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the home screen with the launcher's intent and waits for the catalog's tabs. */
	private MainActivity start(Intent intent) throws InterruptedException {
		if (controller != null) {
			// Only one MainActivity is alive at a time: any earlier one is ended before the next
			// is started.
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity a = controller.get();
		// The catalog arrives asynchronously, so a start is complete only once the header has
		// tabs.
		waitFor(() -> !tabs(a).isEmpty());
		return a;
	}

	private MainActivity start() throws InterruptedException {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static List<String> tabs(Activity a) {
		// Each child of this bar is a tab's TextView, and its text is a series name.
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.actionbar_compat_head_scroll_liners);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			names.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** The page the pager shows. */
	static PageItemView currentPage(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The child in view is the one whose left edge sits at the pager's scroll position.
			if (page.getLeft() == pager.getScrollX()) {
				return (PageItemView) page;
			}
		}
		throw new AssertionError("no current page");
	}

	/**
	 * Collects every seat view under v, depth first and in child order.
	 */
	static List<FragmentPageItemCompat> seats(View v, List<FragmentPageItemCompat> out) {
		if (v instanceof FragmentPageItemCompat) {
			out.add((FragmentPageItemCompat) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				seats(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** The titles of the seats on the page shown, empty seats included. */
	static List<String> tiles(Activity a) {
		List<String> titles = new ArrayList<String>();
		for (FragmentPageItemCompat seat : seats(currentPage(a), new ArrayList<FragmentPageItemCompat>())) {
			// Empty seats give an empty title; addThroughThePlusTile relies on this to reach the
			// "+" tile with tile(a, "").
			titles.add(((TextView) seat.findViewById(R.id.page_item_text)).getText().toString());
		}
		return titles;
	}

	static View tile(Activity a, String title) {
		// Picks the first seat with that title; an absent title gives indexOf -1, and get then
		// throws.
		return seats(currentPage(a), new ArrayList<FragmentPageItemCompat>()).get(tiles(a).indexOf(title));
	}

	private void install(String pkg, String activity, int versionCode) {
		ComponentName component = new ComponentName(pkg, activity);
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		// The label is the last segment of the package, so com.example.paint becomes "paint", the
		// title the tests look for.
		pm.addActivityIfNotPresent(component).nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		// versionCode is set against the catalog's vercode: Reader is installed at 2 for a plain
		// start and at 1 to bring up the update offer.
		pm.getInternalMutablePackageInfo(pkg).versionCode = versionCode;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher filter lets these apps be offered in the edit mode's "+" popup.
		pm.addIntentFilterForActivity(component, filter);
	}

	private static Intent nextStarted(Activity a) {
		// Takes the next started intent off the shadow's queue, then idles so that work posted by
		// the launch runs.
		Intent intent = shadowOf(a).getNextStartedActivity();
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	@Test
	public void homeScreenShowsTheServerCatalog() throws Exception {
		// The Wi-Fi connection info carries an SSID that the header's Wi-Fi button must show.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Class-5A");
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		MainActivity a = start();

		// Series names become tabs in catalog order.
		assertEquals(Arrays.asList("Reading", "Tools"), tabs(a));
		// containsAll leaves the page's other seats, empty ones included, unchecked.
		assertTrue(tiles(a).containsAll(Arrays.asList("Reader", "Portal", "Quiz", "Atlas")));
		TextSwitcher ticker = (TextSwitcher) a.findViewById(R.id.main_adv_text);
		assertEquals("Hello class", ((TextView) ticker.getCurrentView()).getText().toString());
		// two apps of the catalog are to be downloaded
		assertEquals("2", ((TextView) a.findViewById(R.id.actionbar_compat_head_btn_download_count)).getText().toString());
		assertEquals("Class-5A", ((TextView) a.findViewById(R.id.main_wifi_btn)).getText().toString());
		// a dot for each of the three pages
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.page_point_layout);
		int shown = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			shown += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// Reading's two pages and the stock page give three visible dots; any further dots are
		// hidden.
		assertEquals(3, shown);
		// the tile's picture and the logo come from resurl; the catalog is kept for a start without the server
		waitFor(() -> !CommonUtils.getCachedText(server.url() + "res/reader.png").isEmpty());
		assertFalse(CommonUtils.getCachedText(server.url() + "res/reader.png").isEmpty());
		assertFalse(CommonUtils.getCachedText(server.url() + "res/logo.png").isEmpty());
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_CKPL_DATA", Context.MODE_PRIVATE);
		assertTrue(prefs.getString("KEY_CKPL_DATA", "").contains("Reader"));
	}

	@Test
	public void withTheServerDownTheCachedCopyThenTheAssetShow() throws Exception {
		// With the server closed, the first start must use the catalog saved in preferences, told
		// apart by its second series name.
		server.close();
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_CKPL_DATA", Context.MODE_PRIVATE);
		prefs.edit().putString("KEY_CKPL_DATA", catalog(server.url(), "Cached tools")).commit();
		assertEquals(Arrays.asList("Reading", "Cached tools"), tabs(start()));

		prefs.edit().clear().commit();
		MainActivity a = start();
		// With no saved copy either, the launcher falls back to its built-in catalog, recognised
		// by these tabs and the Browser tile.
		assertEquals(Arrays.asList("Study", "Tools"), tabs(a));
		assertTrue(tiles(a).contains("Browser"));
	}

	@Test
	@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBackgroundThatIsNoPictureLeavesTheScreensUpright() throws Exception {
		// the edition's background is a damaged file: the first start caches it, the next ones load it
		Files.write(new File(content, "res/bg.png").toPath(), "no picture".getBytes());
		// The edition gains a bg attribute naming the damaged file.
		server.padFile("PEPForclassS", catalog(server.url(), "Tools").replace("logo2=\"logo.png\"", "logo2=\"logo.png\" bg=\"bg.png\""));
		start();
		MainActivity a = start();
		assertEquals(Arrays.asList("Reading", "Tools"), tabs(a));
		a.findViewById(R.id.actionbar_compat_head_btn_download_center).performClick();
		// The download centre is built from the intent the home screen started, and it must stay
		// open while that background is cached.
		ApkManagerActivity downloads = Robolectric.buildActivity(ApkManagerActivity.class, nextStarted(a)).setup().get();
		assertFalse(downloads.isFinishing());
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// The served launcher.apk holds a few plain bytes, enough to compare with the copy on the
		// device.
		Files.write(new File(content, "launcher.apk").toPath(), "apk bytes".getBytes());
		// PEPPlatform answers with version 2 and op 0, which brings up the normal update prompt.
		server.padFile("PEPPlatform", "<ckpl><apk ver=\"2\" op=\"0\" url=\"" + server.url() + "launcher.apk\" name=\"launcher.apk\"></apk></ckpl>");
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity a = controller.get();
		// The prompt comes only after the version check has run, so the test waits for a dialog to
		// appear.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.str_launcher_update_info_normal), shadowOf(prompt).getMessage().toString());

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		List<Intent> started = new ArrayList<Intent>();
		// Every started intent is drained into started, because the installer view need not be the
		// first activity started.
		waitFor(() -> {
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
				started.add(i);
			}
			return started.stream().anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType()));
		});
		assertTrue(started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
				&& "application/vnd.android.package-archive".equals(i.getType())));
		// The download lands in download/launcher.apk on external storage, holding the served
		// bytes unchanged.
		assertArrayEquals("apk bytes".getBytes(), Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "download/launcher.apk").toPath()));
	}

	@Test
	public void laterLoadsTheCatalogAndARefusedForcedUpdateLeaves() throws Exception {
		server.padFile("PEPPlatform", "<ckpl><apk ver=\"2\" op=\"0\" url=\"" + server.url() + "launcher.apk\" name=\"launcher.apk\"></apk></ckpl>");
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Declining the normal update lets the home screen go on and load the catalog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !tabs(controller.get()).isEmpty());
		assertEquals(Arrays.asList("Reading", "Tools"), tabs(controller.get()));
		controller.pause().stop().destroy();

		// a version of a later year must be installed, whatever its op says
		UpdateManager.setUpdateEnabled(true);
		// reset forgets the first run's dialog, so waitFor below waits for the new prompt.
		ShadowAlertDialog.reset();
		server.padFile("PEPPlatform", "<ckpl><apk ver=\"1001\" op=\"0\" url=\"" + server.url() + "launcher.apk\" name=\"launcher.apk\"></apk></ckpl>");
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity a = controller.get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Version 1001 gets the other prompt text, and declining it ends the activity.
		assertEquals(a.getString(R.string.str_launcher_update_info), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(a::isFinishing);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aTileStartsItsInstalledAppWithTheBundle() throws Exception {
		// Installed at the catalog's version 2, so a tap starts the app instead of offering an
		// update.
		install("com.example.reader", "com.example.reader.Main", 2);
		MainActivity a = start();
		tile(a, "Reader").performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent app = nextStarted(a);
		assertEquals(new ComponentName("com.example.reader", "com.example.reader.Main"), app.getComponent());
		// The started app receives tsstype "0", the launcher's package name and the server
		// namespace from config.properties.
		assertEquals("0", app.getStringExtra("tsstype"));
		assertEquals(a.getPackageName(), app.getStringExtra("launcher_pkg_name"));
		assertEquals(server.url(), app.getStringExtra("commandserver_ns"));
	}

	@Test
	public void missingOutdatedAndLoginTiles() throws Exception {
		install("com.example.reader", "com.example.reader.Main", 1);
		install("com.example.quiz", "com.example.quiz.Main", 1);
		MainActivity a = start();

		// version 1 is older than the catalog's 2, and op 1 asks for the update
		tile(a, "Reader").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.str_update_dlg_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the update sends the user to the download centre.
		assertEquals(ApkManagerActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		tile(a, "Atlas").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An app that is not installed gives a toast naming it.
		assertEquals("Atlas is not installed.", ShadowToast.getTextOfLatestToast());

		tile(a, "Quiz").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Quiz needs a login and nobody is logged in, so LoginActivity is first started for a
		// result.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The login result carries mstatus 1 and the user's names; mUserName reaches the quiz as
		// its username extra.
		Intent user = new Intent().putExtra("mstatus", 1).putExtra("mUserName", "pupil").putExtra("mNickName", "Pupil");
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, user);
		shadowOf(Looper.getMainLooper()).idle();
		Intent quiz = nextStarted(a);
		assertEquals(new ComponentName("com.example.quiz", "com.example.quiz.Main"), quiz.getComponent());
		assertEquals("pupil", quiz.getStringExtra("username"));
	}

	@Test
	public void webTilesAndTheTickerOpenTheirPages() throws Exception {
		// Static session values set as they would be after a login.
		MainActivity.sessionId = "S1";
		MainActivity.uid = "U1";
		MainActivity a = start();
		tile(a, "Portal").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent portal = nextStarted(a);
		// A tile whose activity is a web address opens MyPEPWebActivity instead of another app.
		assertEquals(MyPEPWebActivity.class.getName(), portal.getComponent().getClassName());

		MyPEPWebActivity page = Robolectric.buildActivity(MyPEPWebActivity.class, portal).setup().get();
		// The page's WebView loads the address the catalog gives for the tile.
		assertEquals("https://portal.platform.example/home", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		a.findViewById(R.id.main_adv_text).performClick();
		Intent link = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The ticker opens its message's link through ACTION_VIEW.
		assertEquals("https://news.example/today", link.getDataString());
	}

	@Test
	public void editModeAddsAndDeletesTilesThatAreThereAfterARestart() throws Exception {
		install("com.example.paint", "com.example.paint.Main", 1);
		install("com.example.maps", "com.example.maps.Main", 1);
		MainActivity a = start();
		a.findViewById(R.id.main_setting_btn).performClick();
		// The settings button first asks for the admin password through PasswordActivity.
		ShadowActivity.IntentForResult gate = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PasswordActivity.class.getName(), gate.intent.getComponent().getClassName());
		// Handing back RESULT_OK puts the home screen into edit mode.
		shadowOf(a).receiveResult(gate.intent, Activity.RESULT_OK, null);
		settle();

		// the "+" tile stands on a page of its own after the last series' full page
		showLastPage(a);
		addThroughThePlusTile(a, "com.example.paint", "com.example.maps");
		showLastPage(a);
		assertTrue(tiles(a).containsAll(Arrays.asList("paint", "maps")));

		// In edit mode each seat has its own delete button, and the deletion waits for the
		// dialog's confirmation.
		tile(a, "maps").findViewById(R.id.page_item_btn_delete).performClick();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(tiles(a).contains("maps"));
		// A second press of the settings button leaves edit mode.
		a.findViewById(R.id.main_setting_btn).performClick();
		settle();

		// A fresh start shows the stored edits: paint kept, maps gone.
		a = start();
		showLastPage(a);
		assertTrue(tiles(a).contains("paint"));
		assertFalse(tiles(a).contains("maps"));
	}

	@Test
	public void appsAddedOneByOneOntoAPartlyFilledPageAreThereOnceAfterARestart() throws Exception {
		// the last series' only page keeps two of its eight stock apps
		server.padFile("PEPForclassS", catalog(server.url(), "Tools").replaceAll("<item id=\"[3-8]\"[^>]*com\\.android[^>]*></item>", ""));
		install("com.example.paint", "com.example.paint.Main", 1);
		install("com.example.clay", "com.example.clay.Main", 1);
		MainActivity a = start();
		a.findViewById(R.id.main_setting_btn).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		settle();
		showLastPage(a);
		// Two separate additions, each made through its own popup.
		addThroughThePlusTile(a, "com.example.paint");
		addThroughThePlusTile(a, "com.example.clay");
		// browser and calculator2 are the stock apps left, because the regex removed items 3 to 8
		// whose attributes mention com.android, while Reading's items 3 and 4 are com.example and
		// stay.
		List<String> shown = Arrays.asList("browser", "calculator2", "paint", "clay");
		// The added apps take the next free seats, 3 and 4, in the order they were added.
		assertEquals(shown, tiles(a).subList(0, 4));
		a.findViewById(R.id.main_setting_btn).performClick();
		settle();

		a = start();
		showLastPage(a);
		// After the restart the same four seats and an empty fifth show that each app was stored
		// once.
		assertEquals(shown, tiles(a).subList(0, 4));
		assertEquals("", tiles(a).get(4));
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-hdpi")
	public void tabsAndTapsBesideTheSeatsTurnThePages() throws Exception {
		MainActivity a = start();
		ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.actionbar_compat_head_scroll_liners);
		// the first page of "Tools" comes after the two pages of "Reading"
		bar.getChildAt(1).performClick();
		settle();
		assertEquals(2, pager.getCurrentItem());
		// the chosen tab is drawn at the dimension's size, in pixels
		assertEquals(a.getResources().getDimensionPixelSize(R.dimen.home_navg_sel_font_size), ((TextView) bar.getChildAt(1)).getTextSize(), 0.5f);
		bar.getChildAt(0).performClick();
		settle();
		assertEquals(0, pager.getCurrentItem());

		// A tap 5 pixels from the right edge turns to the next page, and one 5 pixels from the
		// left edge goes back.
		tapAt(a, pager.getWidth() - 5);
		assertEquals(1, pager.getCurrentItem());
		tapAt(a, 5);
		assertEquals(0, pager.getCurrentItem());
	}

	private void showLastPage(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		settle();
	}

	/** In edit mode: taps the "+" tile, picks these packages in its popup and confirms. */
	private void addThroughThePlusTile(Activity a, String... pkgs) {
		// The "+" tile is the first seat with an empty title.
		tile(a, "").performClick();
		settle();
		// The app choice opens as a PopupWindow, found through the application's shadow.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		GridView grid = (GridView) popup.findViewById(R.id.popupAppSelectListView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (Arrays.asList(pkgs).contains(((AppItem) grid.getAdapter().getItem(i)).getPackageName())) {
				// Each matching entry is clicked once to select it, with a null view and the
				// position and the id both set to the index.
				grid.performItemClick(null, i, i);
			}
		}
		popup.findViewById(R.id.popupAppSelectConfirmBtn).performClick();
		settle();
	}

	/** Runs the main looper with the clock going, and the pager's scroll to its end (no frames are drawn here). */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.get().findViewById(R.id.main_pager).computeScroll();
	}

	private void tapAt(Activity a, float x) {
		long now = SystemClock.uptimeMillis();
		PageItemView page = currentPage(a);
		// Down and up share one time and place at y 300, so the page sees a tap, not a swipe.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 300, 0));
		settle();
	}

	@Test
	public void headerOpensItsScreensAndALoginInAnotherRegionReloadsTheCatalog() throws Exception {
		// A second catalog is served as Region2, with its own second series name, for the login
		// below.
		server.padFile("Region2", catalog(server.url(), "Region tools"));
		MainActivity a = start();
		a.findViewById(R.id.actionbar_compat_head_btn_download_center).performClick();
		Intent centre = nextStarted(a);
		assertEquals(ApkManagerActivity.class.getName(), centre.getComponent().getClassName());
		// the centre opens with the catalog's logo, once the home screen has it
		waitFor(() -> !CommonUtils.getCachedText(server.url() + "res/logo.png").isEmpty());
		ApkManagerActivity downloads = Robolectric.buildActivity(ApkManagerActivity.class, centre).setup().get();
		// A set background shows the centre found the cached logo.
		assertNotNull(downloads.findViewById(R.id.download_title_logo_icon).getBackground());
		a.findViewById(R.id.actionbar_compat_head_btn_store).performClick();
		// No store app is installed, so the store button shows a toast instead.
		assertEquals(a.getString(R.string.main_activity_store_unstall), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.actionbar_compat_head_btn_login).performClick();
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The user info names the region key Region2 and the session S2; logging in with it
		// reloads the catalog published under that key.
		Intent user = new Intent().putExtra("mstatus", 1).putExtra("mNickName", "Pupil")
				.putExtra("mZZNUserInfoObj", "{\"mZZNLoginInfo\":{\"key\":\"Region2\",\"session\":\"S2\"}}");
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, user);
		// The nickname replaces the login button's text at once.
		assertEquals("Pupil", ((TextView) a.findViewById(R.id.actionbar_compat_head_btn_login)).getText().toString());
		waitFor(() -> tabs(a).contains("Region tools"));
		assertEquals(Arrays.asList("Reading", "Region tools"), tabs(a));

		a.findViewById(R.id.actionbar_compat_head_btn_login).performClick();
		// Once logged in, the same button opens LoginInfoActivity instead of the login screen.
		assertEquals(LoginInfoActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void theLaunchExtrasLogIn() throws Exception {
		try (SignInServer signIn = new SignInServer()) {
			// One local account with a user id and a display name.
			signIn.addAccount(new SignInServer.Account("local", "ann", "pw1", "u1001", "Ann Lee", "student", "Class 3"));
			// servernamespace is the account URL with its ZZNAccount.asmx/ part removed, which
			// leaves the base that the sign-in path sits under.
			MainActivity a = start(new Intent(Intent.ACTION_MAIN).putExtra("sourcefrom", "local").putExtra("username", "ann")
					.putExtra("password", "pw1").putExtra("servernamespace", signIn.accountUrl().replace("ZZNAccount.asmx/", "")));
			// Logging in from the extras happens in the background; loginState 1 marks it done.
			waitFor(() -> MainActivity.loginState == 1);
			// The header then shows the account's display name, and MainActivity.uid holds its
			// user id.
			assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.actionbar_compat_head_btn_login)).getText().toString());
			assertEquals("u1001", MainActivity.uid);
		}
	}
}

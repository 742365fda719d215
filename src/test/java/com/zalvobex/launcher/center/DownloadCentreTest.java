/*
 * Robolectric tests drive the download-centre screen and its download service against a local HTTP
 * server that serves files from a temporary folder. Each test points a catalogue at that server
 * and fakes installed packages through the shadow package manager. It then opens the screen with
 * the extras the launcher passes and clicks its buttons. Robolectric does not run started services
 * by itself, so the helpers feed each queued start intent into one service instance and idle the
 * main looper until a condition holds. Static service state and FileProvider's root cache are
 * cleared around each test so that no test sees another's downloads or storage.
 */
package com.zalvobex.launcher.center;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pep.platform.R;
import com.zalvobex.launcher.ApkManagerActivity;
import com.zalvobex.launcher.LauncherApplication;
import com.zalvobex.launcher.apkmgr.ApkMgrActivity;
import com.zalvobex.launcher.util.AsyncImageLoader;
import com.zalvobex.launcher.util.ConfigParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ContentServer;

/** The download centre as MainActivity.openApkManager opens it, downloading from the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCentreTest {
	/**
	 * Gives each test a fresh folder that is deleted afterwards, so served files never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * Root the server answers from; its "apk" subfolder matches the relative url each catalogue
	 * item gets.
	 */
	private File served;
	private ContentServer server;
	/**
	 * Built lazily from the first start intent and then reused, so every command reaches the same
	 * instance, as with a running Android service.
	 */
	private CenterDownloadService service;
	/**
	 * Rising start id handed to onStartCommand, counting 1, 2, 3 across the test.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		served = tmp.newFolder("served");
		server = new ContentServer(served);
		// Clears the static download maps a previous test may have filled before the screen reads
		// them.
		CenterDownloadService.resetState();
		CenterDownloadService.isServiceActive = true;
		// as MainActivity.onCreate leaves it before it opens the download centre
		AsyncImageLoader.getInstance().init(Environment.getExternalStorageDirectory() + "/PEPPlatform/images");
		// FileProvider keeps the roots it first saw, and each test has its own external storage
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it must be made accessible and is read with a null
		// receiver.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void tearDown() throws Exception {
		CenterDownloadService.resetState();
		// Service state is reset before the server closes.
		server.close();
	}

	// ---- helpers ----

	private static String item(int id, String pkg, String file, int vercode, String extra) {
		// The id doubles as idx and seat, and vername is always the vercode plus ".0", so vercode
		// 3 gives "3.0". An empty file name leaves out the url attribute; the listing test expects
		// such an item to get no entry.
		return "<item id=\"" + id + "\" idx=\"" + id + "\" seat=\"" + id + "\" name=\"" + file + "\" chs=\"" + pkg + "\" eng=\"" + pkg
				+ "\" pkg=\"" + pkg + "\" vercode=\"" + vercode + "\" vername=\"" + vercode + ".0\""
				+ (file.isEmpty() ? "" : " url=\"apk/" + file + "\"") + ">" + extra + "</item>";
	}

	private static String series(int id, String name, String pages) {
		// The op attribute is set to the series id; the listing test expects the series with id
		// 101 not to appear.
		return "<series id=\"" + id + "\" name=\"" + name + "\" chs=\"" + name + "\" eng=\"" + name + "\" op=\"" + id + "\">" + pages + "</series>";
	}

	private void setCatalog(String series) {
		// Both the data and resource urls name the server, so "apk/a.apk" is fetched from
		// served/apk/a.apk. This must run before open(), because the screen reads the config from
		// the application when it is created.
		String xml = "<ckpl daturl=\"" + server.url() + "\" resurl=\"" + server.url() + "\">" + series + "</ckpl>";
		((LauncherApplication) app).setConfig(ConfigParser.getInstance().parseConfig(xml));
	}

	private byte[] serve(String file, int size) throws Exception {
		// Seeding with the size makes the bytes repeatable, and tests use different sizes per
		// file, so a mix-up between two apks fails the byte comparison.
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File f = new File(served, "apk/" + file);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return bytes;
	}

	/**
	 * versionName follows the same "code.0" rule as the catalogue, so an installed version code of
	 * 1 shows as "1.0".
	 */
	private void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionCode + ".0";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** As MainActivity.openApkManager starts it. */
	private ApkManagerActivity open() {
		// The cast picks the CharSequence overload of putExtra; the name is later shown on the
		// login button.
		Intent intent = new Intent(app, ApkManagerActivity.class);
		intent.putExtra("KEY_USER_NAME", (CharSequence) "pupil");
		// VISIBLE here is what makes the manage button visible on the screen.
		intent.putExtra("KEY_DISP_MANAGER", View.VISIBLE);
		return Robolectric.buildActivity(ApkManagerActivity.class, intent).setup().get();
	}

	/** Hands the commands the screen sent to the one download service, as Android would. */
	private void runServiceCommands() {
		Intent intent;
		// Drains every queued start intent, so commands queued by several clicks are all handled
		// in order before returning.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(CenterDownloadService.class, intent).create().get();
			}
			// Pre-increment makes the first start id 1.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Each pass delivers pending commands, runs main-looper tasks so progress posted from
		// download threads reaches the views, then sleeps briefly to let those threads run. After
		// 15 seconds the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			runServiceCommands();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private static AppContentView entry(Activity a, String key) {
		// Entry tags are "series-page-item", so "1-2-1" is series 1, page 2, item 1; a support app
		// adds its own id, as in "1-1-1-1".
		return (AppContentView) a.findViewById(R.id.mainlayout).findViewWithTag(key);
	}

	private static String button(Activity a, String key) {
		// The button's state is read from its tag, a word such as "Download", "Cancel", "Pause",
		// "Install", "Launch" or "Error".
		return (String) entry(a, key).findViewById(R.id.downloadall).getTag();
	}

	private static String rowText(Activity a, String key, String pkg, int id) {
		// itemViews is keyed by package name, so one entry can hold rows for several packages.
		return ((TextView) entry(a, key).itemViews.get(pkg).findViewById(id)).getText().toString();
	}

	private static File saved(String file) {
		// Downloads land in the apk folder under the external storage root the test mounted.
		return new File(Environment.getExternalStorageDirectory(), "PEPPlatform/apk/" + file);
	}

	private static List<String> statuses(String pkg) {
		List<String> out = new ArrayList<>();
		// Keeps the status extra of each download-status broadcast for the package, in the order
		// they were sent.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.demo.contentmanager.downloadstatus".equals(i.getAction()) && pkg.equals(i.getStringExtra("packagename"))) {
				out.add(i.getStringExtra("status"));
			}
		}
		return out;
	}

	// ---- tests ----

	@Test
	public void screenListsTheCatalogBlocksRowsAndBadge() {
		// The catalogue mixes a support app, an item with no url, a second page that reuses item
		// id 1, a second series that repeats com.example.a, and the series with id 101.
		setCatalog(series(1, "Maths",
				"<page id=\"1\" mode=\"1\">"
						+ item(1, "com.example.a", "a.apk", 3,
								"<suppor id=\"1\" name=\"s.apk\" chs=\"Helper\" eng=\"Helper\" pkg=\"com.example.s\" vercode=\"1\" op=\"1\" plug=\"1\" url=\"apk/s.apk\"/>")
						+ item(2, "com.example.b", "b.apk", 5, "")
						+ item(3, "com.example.nourl", "", 1, "")
						+ "</page><page id=\"2\" mode=\"1\">" + item(1, "com.example.c", "c.apk", 2, "") + "</page>")
				+ series(2, "Reading", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "") + "</page>")
				+ series(101, "Hidden", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.h", "h.apk", 1, "") + "</page>"));
		// b is installed at its catalogue version 5, while c is installed at 1, below the
		// catalogue's 2.
		install("com.example.b", 5);
		install("com.example.c", 1);

		ApkManagerActivity a = open();

		ViewGroup blocks = a.findViewById(R.id.mainlayout);
		assertEquals(2, blocks.getChildCount());
		assertEquals("Maths", ((TextView) blocks.getChildAt(0).findViewById(R.id.content_layout_item_title)).getText().toString());
		ViewGroup maths = blocks.getChildAt(0).findViewById(R.id.content_layout_item_linear);
		List<Object> keys = new ArrayList<>();
		for (int i = 0; i < maths.getChildCount(); i++) {
			keys.add(maths.getChildAt(i).getTag());
		}
		// the support app is its own entry; page 2's item 1 does not clash with page 1's
		assertEquals(Arrays.asList("1-1-1", "1-1-1-1", "1-1-2", "1-2-1"), keys);
		ViewGroup reading = blocks.getChildAt(1).findViewById(R.id.content_layout_item_linear);
		// The repeated com.example.a is not listed a second time under the second series.
		assertEquals(0, reading.getChildCount());

		assertEquals("com.example.a", rowText(a, "1-1-1", "com.example.a", R.id.packagename));
		assertEquals(a.getString(R.string.needtodownload), rowText(a, "1-1-1", "com.example.a", R.id.downloadstatus));
		assertEquals("Download", button(a, "1-1-1"));
		assertEquals(a.getString(R.string.installed), rowText(a, "1-1-2", "com.example.b", R.id.downloadstatus));
		assertEquals("Launch", button(a, "1-1-2"));
		assertEquals(a.getString(R.string.needupdate), rowText(a, "1-2-1", "com.example.c", R.id.downloadstatus));
		assertEquals(a.getString(R.string.center_item_progress_oldver, "1.0"), rowText(a, "1-2-1", "com.example.c", R.id.oldvername));
		// a, its support app and c are left to install
		assertEquals("3", ((TextView) a.findViewById(R.id.center_actionbar_btn_download_count)).getText().toString());
		assertEquals("pupil", ((TextView) a.findViewById(R.id.center_actionbar_btn_login)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_actionbar_btn_manage).getVisibility());
	}

	@Test
	public void downloadAllFetchesEachApkInTurnIntoTheApkFolder() throws Exception {
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "")
				+ item(2, "com.example.b", "b.apk", 1, "") + "</page>"));
		byte[] a1 = serve("a.apk", 120000);
		byte[] b1 = serve("b.apk", 70000);
		ApkManagerActivity a = open();

		// The block's download-all button queues every entry; a's button turns to "Cancel" at
		// once, before any command reaches the service.
		a.findViewById(R.id.content_download_layout_button).performClick();
		assertEquals("Cancel", button(a, "1-1-1"));
		await(() -> "Install".equals(button(a, "1-1-1")) && "Install".equals(button(a, "1-1-2")));

		assertArrayEquals(a1, Files.readAllBytes(saved("a.apk").toPath()));
		assertArrayEquals(b1, Files.readAllBytes(saved("b.apk").toPath()));
		assertEquals(a.getString(R.string.finished), rowText(a, "1-1-1", "com.example.a", R.id.downloadstatus));
		assertEquals(a.getString(R.string.finished), rowText(a, "1-1-2", "com.example.b", R.id.downloadstatus));
		// A package's first broadcast is "Pending", and its own "Finished" comes before the
		// block's "allfinished".
		List<String> sa = statuses("com.example.a");
		assertEquals("Pending", sa.get(0));
		assertTrue(sa.contains("Doing"));
		assertTrue(sa.indexOf("Finished") < sa.indexOf("allfinished"));
		// one at a time: b is only fetched after a has finished
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Scans the broadcasts in the order they were sent, noting where a first reports
		// "Finished" and where b first reports "Doing".
		int aDone = -1;
		int bFirst = -1;
		for (int i = 0; i < all.size(); i++) {
			Intent in = all.get(i);
			if (aDone < 0 && "com.example.a".equals(in.getStringExtra("packagename")) && "Finished".equals(in.getStringExtra("status"))) {
				aDone = i;
			}
			if (bFirst < 0 && "com.example.b".equals(in.getStringExtra("packagename")) && "Doing".equals(in.getStringExtra("status"))) {
				bFirst = i;
			}
		}
		assertTrue(aDone >= 0 && bFirst > aDone);
	}

	@Test
	public void secondPressStopsAQueuedDownloadAndAThirdResumesIt() throws Exception {
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "")
				+ item(2, "com.example.b", "b.apk", 1, "") + "</page>"));
		serve("a.apk", 100000);
		byte[] b1 = serve("b.apk", 50000);
		ApkManagerActivity a = open();
		// Kept in a variable because the same button is pressed three times.
		View bButton = entry(a, "1-1-2").findViewById(R.id.downloadall);

		entry(a, "1-1-1").findViewById(R.id.downloadall).performClick();
		// The first press queues b behind a; delivering the commands before the second press means
		// the stop reaches a download the service already holds.
		bButton.performClick();
		runServiceCommands();
		bButton.performClick();
		assertEquals("Pause", button(a, "1-1-2"));
		await(() -> "Install".equals(button(a, "1-1-1")));

		assertEquals(a.getString(R.string.paused), rowText(a, "1-1-2", "com.example.b", R.id.downloadstatus));
		// A paused download that never started writes no file.
		assertFalse(saved("b.apk").exists());

		bButton.performClick();
		await(() -> "Install".equals(button(a, "1-1-2")));
		assertArrayEquals(b1, Files.readAllBytes(saved("b.apk").toPath()));
	}

	@Test
	public void downloadCutOffPartWayResumesFromItsOffset() throws Exception {
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "") + "</page>"));
		byte[] a1 = serve("a.apk", 200000);
		List<String> ranges = new ArrayList<>();
		// Requests without a Range header, and every ranged one after the first, get null back and
		// so the server's usual answer from the served folder.
		server.route("GET", "apk/a.apk", request -> {
			String range = request.header("Range");
			if (range == null) {
				return null;
			}
			ranges.add(range);
			// the first ranged answer breaks off after 80000 bytes
			return ranges.size() == 1 ? new ContentServer.Reply(206, "application/octet-stream", Arrays.copyOf(a1, 80000)) : null;
		});
		ApkManagerActivity a = open();

		entry(a, "1-1-1").findViewById(R.id.downloadall).performClick();
		await(() -> "Install".equals(button(a, "1-1-1")));

		// The retry asks from byte 80000, the length already written, with the same end of 200000,
		// which is the whole file's length.
		assertEquals(Arrays.asList("bytes=0-200000", "bytes=80000-200000"), ranges);
		assertArrayEquals(a1, Files.readAllBytes(saved("a.apk").toPath()));
		assertEquals(a.getString(R.string.finished), rowText(a, "1-1-1", "com.example.a", R.id.downloadstatus));
	}

	@Test
	public void fileTheServerLacksEndsInErrorAfterFiveTries() throws Exception {
		// missing.apk is never written to the served folder, so every try fails.
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "missing.apk", 3, "") + "</page>"));
		List<String> tries = new ArrayList<>();
		// Counts only the ranged requests; returning null leaves the server's usual answer for a
		// missing file.
		server.route("GET", "apk/missing.apk", request -> {
			if (request.header("Range") != null) {
				tries.add(request.header("Range"));
			}
			return null;
		});
		ApkManagerActivity a = open();

		entry(a, "1-1-1").findViewById(R.id.downloadall).performClick();
		await(() -> "Error".equals(button(a, "1-1-1")));

		// Five ranged requests, then the button turns to "Error" and the entry leaves the
		// downloading map.
		assertEquals(5, tries.size());
		assertEquals(a.getString(R.string.failed), rowText(a, "1-1-1", "com.example.a", R.id.downloadstatus));
		assertTrue(CenterDownloadService.downloadingAppLinkedMap.isEmpty());
	}

	@Test
	public void anAppCancelledAsItsDownloadEndsThenStartedAgainDoesNotHoldUpTheNext() throws Exception {
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "")
				+ item(2, "com.example.b", "b.apk", 1, "") + "</page>"));
		serve("a.apk", 30000);
		byte[] b1 = serve("b.apk", 30000);
		ApkManagerActivity a = open();
		// Taken from the service's static map so the test can watch a's status directly, without
		// idling the main looper.
		AppInfo fetched = CenterDownloadService.appLinkedMap.get("1-1-1").entityMap.get("com.example.a");
		View aButton = entry(a, "1-1-1").findViewById(R.id.downloadall);

		aButton.performClick();
		runServiceCommands();
		long end = System.currentTimeMillis() + 15000;
		// Polls the status only and never idles the looper, so the screen has not yet handled the
		// finish when the next click comes.
		while (fetched.getDownloadStatus() != AppInfo.DOWLOADSTATUS_ISFINISHED) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		// Cancel reaches the service before the screen has seen the download finish
		aButton.performClick();
		runServiceCommands();
		shadowOf(Looper.getMainLooper()).idle();
		// The second press starts a again, and b is queued after it; b still has to reach
		// "Install".
		aButton.performClick();
		entry(a, "1-1-2").findViewById(R.id.downloadall).performClick();
		await(() -> "Install".equals(button(a, "1-1-2")));

		assertArrayEquals(b1, Files.readAllBytes(saved("b.apk").toPath()));
	}

	@Test
	public void apkAlreadyDownloadedAtTheCatalogVersionIsNotFetchedAgain() throws Exception {
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "") + "</page>"));
		List<String> fetched = new ArrayList<>();
		// Records every GET for a.apk, so any download attempt shows up in the list.
		server.route("GET", "apk/a.apk", request -> {
			fetched.add(request.path);
			return null;
		});
		// a real package of com.example.a, versionCode 3, made by aapt
		saved("a.apk").getParentFile().mkdirs();
		// The packaged apk is copied to where a download would be saved, before the screen opens.
		try (InputStream in = getClass().getResourceAsStream("/center/a-v3.apk")) {
			Files.copy(in, saved("a.apk").toPath());
		}
		ApkManagerActivity a = open();

		entry(a, "1-1-1").findViewById(R.id.downloadall).performClick();
		await(() -> "Install".equals(button(a, "1-1-1")));

		assertTrue(fetched.isEmpty());
		assertEquals(a.getString(R.string.finished), rowText(a, "1-1-1", "com.example.a", R.id.downloadstatus));
	}

	@Test
	public void downloadedBlockInstallsAndPackageAddedTurnsItToLaunch() throws Exception {
		setCatalog(series(1, "Maths", "<page id=\"1\" mode=\"1\">" + item(1, "com.example.a", "a.apk", 3, "") + "</page>"));
		serve("a.apk", 40000);
		ApkManagerActivity a = open();
		entry(a, "1-1-1").findViewById(R.id.downloadall).performClick();
		await(() -> "Install".equals(button(a, "1-1-1")));

		Intent installer;
		// Other activities may be started first, so the loop skips them until it reaches the
		// installer's ACTION_VIEW.
		do {
			installer = shadowOf(a).getNextStartedActivity();
			assertNotNull("no installer started", installer);
		} while (!Intent.ACTION_VIEW.equals(installer.getAction()));
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The apk is offered through the FileProvider authority with a read grant, not as a plain
		// file path.
		assertEquals("com.pep.platform.fileprovider", installer.getData().getAuthority());
		assertTrue(installer.getData().getPath().endsWith("/apk/a.apk"));
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		install("com.example.a", 3);
		// The screen learns of the install only from this broadcast, and idling the looper lets
		// its receiver run.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a")));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(a.getString(R.string.installed), rowText(a, "1-1-1", "com.example.a", R.id.downloadstatus));
		assertEquals(a.getString(R.string.center_item_progress_oldver, "3.0"), rowText(a, "1-1-1", "com.example.a", R.id.oldvername));
		assertEquals("Launch", button(a, "1-1-1"));
		// Once a is installed at the catalogue version, nothing is left to install, so the badge
		// shows 0.
		assertEquals("0", ((TextView) a.findViewById(R.id.center_actionbar_btn_download_count)).getText().toString());
	}

	@Test
	public void storeAndManageButtonsAnswerTheCaller() {
		// An empty catalogue is enough, since only the action-bar buttons are used.
		setCatalog("");
		ApkManagerActivity a = open();

		a.findViewById(R.id.content_actionbar_btn_store).performClick();
		// Without the store package installed, the press only shows a toast and the screen stays
		// open.
		assertEquals(a.getString(R.string.main_activity_store_unstall), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Once the store package is present, the press finishes the screen with RESULT_OK and an
		// extra asking the caller to open the store.
		install("com.fennolor.cklstore", 1);
		a.findViewById(R.id.content_actionbar_btn_store).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("KEY_GOTO_STORE", false));
		assertTrue(a.isFinishing());

		// A new screen is opened because the first one has already finished.
		ApkManagerActivity b = open();
		b.findViewById(R.id.content_actionbar_btn_manage).performClick();
		assertTrue(shadowOf(b).getResultIntent().getBooleanExtra("KEY_GOTO_DEVICE_MANAGE", false));
		assertTrue(b.isFinishing());
	}

	@Test
	public void plainVariantOpensAndItsButtonsAnswer() {
		// This screen is opened with no extras, unlike the download centre.
		Intent intent = new Intent(app, ApkMgrActivity.class);
		ApkMgrActivity a = Robolectric.buildActivity(ApkMgrActivity.class, intent).setup().get();

		a.findViewById(R.id.content_actionbar_btn_store).performClick();
		assertEquals(a.getString(R.string.main_activity_store_unstall), ShadowToast.getTextOfLatestToast());
		install("com.fennolor.cklstore", 1);
		a.findViewById(R.id.content_actionbar_btn_store).performClick();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("KEY_GOTO_STORE", false));

		ApkMgrActivity b = Robolectric.buildActivity(ApkMgrActivity.class, intent).setup().get();
		b.findViewById(R.id.content_actionbar_btn_manage).performClick();
		assertTrue(shadowOf(b).getResultIntent().getBooleanExtra("KEY_GOTO_DEVICE_MANAGE", false));
		assertTrue(b.isFinishing());
	}
}

/*
 * Drives PasswordActivity and DeviceManagerActivity under Robolectric and checks the results they
 * hand back. The admin password is kept as its PasswordCrypto encoding in a file on a temporary
 * external storage. The gate accepts "000000" while that file is missing or empty, and a
 * successful change in the device manager writes the file, after which the gate accepts only the
 * new password. Other tests cover the menu, the return to the system home screen, the result
 * extras of the app page and the download button.
 */
package com.zalvobex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pep.platform.R;
import com.zalvobex.launcher.custom.AppItem;
import com.zalvobex.launcher.custom.LabelAdapter;
import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.PasswordCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerActivityTest {
	private File infoFile;

	@Before
	public void setUp() throws Exception {
		// Each test gets a freshly mounted temporary directory as external storage, so no stored
		// password carries over from an earlier test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(
				Files.createTempDirectory("ext"));
		// The password file; several tests check that it is absent to show that checks and refused
		// changes write nothing.
		infoFile = new File(Environment.getExternalStorageDirectory(),
				"PEPPlatform/device/.info");
	}

	/** Starts the gate as MainActivity does and confirms the typed password. */
	private Activity gate(String typed) {
		// setup() takes the activity through create, start and resume before the password is typed
		// and confirmed.
		Activity a = Robolectric.buildActivity(PasswordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class))
				.setup().get();
		((EditText) a.findViewById(R.id.passwordEdit)).setText(typed);
		a.findViewById(R.id.passwordConfirmBtn).performClick();
		return a;
	}

	/** Starts the device manager as MainActivity.openDeviceManager does. */
	private DeviceManagerActivity deviceManager() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				DeviceManagerActivity.class);
		intent.putExtra("KEY_DOWNLOAD_NUM", (CharSequence) "3");
		return Robolectric.buildActivity(DeviceManagerActivity.class, intent)
				.setup().get();
	}

	private static void openMenu(Activity a, int position) {
		ListView menu = (ListView) a.findViewById(R.id.deviceManagerlistViewLabel);
		// The row's view comes from the adapter itself, and the position and the id passed are
		// both the row index.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu),
				position, position);
	}

	private static void assertPasses(Activity gate, boolean passes) {
		// A passing gate finishes with RESULT_OK; a failing one stays open and, never having set a
		// result, reports RESULT_CANCELED.
		assertEquals(passes, gate.isFinishing());
		assertEquals(passes ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				shadowOf(gate).getResultCode());
	}

	@Test
	public void gatePassesDefaultPasswordAndRefusesWrongOne() {
		// With no stored file yet, the default six zeros pass.
		assertPasses(gate("000000"), true);

		Activity wrong = gate("123456");
		assertPasses(wrong, false);
		assertEquals(wrong.getString(R.string.password_err_wrong),
				ShadowToast.getTextOfLatestToast());
		// Checking passwords, right or wrong, creates no file.
		assertFalse(infoFile.exists());
	}

	@Test
	public void anEmptyStoredFileLeavesTheDefaultPassword() throws Exception {
		// as a failed write of a new password leaves it
		infoFile.getParentFile().mkdirs();
		infoFile.createNewFile();
		assertPasses(gate("000000"), true);
	}

	@Test
	public void screenShowsMenuVersionAndDownloadCount() {
		DeviceManagerActivity a = deviceManager();
		LabelAdapter menu = (LabelAdapter) ((ListView) a
				.findViewById(R.id.deviceManagerlistViewLabel)).getAdapter();
		// Three menu rows in this order: password, desktop, apps.
		assertEquals(3, menu.getCount());
		int[] labels = { R.string.device_label_password,
				R.string.device_label_desktop, R.string.device_label_app };
		for (int i = 0; i < labels.length; i++)
			assertEquals(a.getString(labels[i]),
					((LabelAdapter.LabelItem) menu.getItem(i)).label);
		assertEquals(a.getString(R.string.app_name) + " 1.0",
				((TextView) a.findViewById(R.id.deviceMgrAboutVersion)).getText().toString());
		// The count shown is the KEY_DOWNLOAD_NUM extra that deviceManager puts into the intent.
		assertEquals("3", ((TextView) a
				.findViewById(R.id.center_actionbar_btn_download_count)).getText().toString());
	}

	private static String change(DeviceManagerActivity a, String old, String new1,
			String new2) {
		((EditText) a.findViewById(R.id.deviceMgrPasswordOldEdit)).setText(old);
		((EditText) a.findViewById(R.id.deviceMgrPasswordNewEdit)).setText(new1);
		((EditText) a.findViewById(R.id.deviceMgrPasswordNew2Edit)).setText(new2);
		a.findViewById(R.id.deviceMgrPasswordConfirmBtn).performClick();
		// Returns the text of the rule line, where the screen reports the outcome of each change
		// attempt.
		return ((TextView) a.findViewById(R.id.deviceMgrPasswordRule)).getText().toString();
	}

	@Test
	public void passwordRulesRefuseAndGoodChangeIsStoredForTheGate() throws Exception {
		DeviceManagerActivity a = deviceManager();

		// With the old and repeated fields empty, the rule line stays empty and the empty fields
		// show the empty-password hint instead.
		assertEquals("", change(a, "", "1234567", ""));
		EditText oldEdit = (EditText) a.findViewById(R.id.deviceMgrPasswordOldEdit);
		EditText new2Edit = (EditText) a.findViewById(R.id.deviceMgrPasswordNew2Edit);
		assertEquals(a.getString(R.string.device_manager_err_password_empty),
				oldEdit.getHint().toString());
		assertEquals(a.getString(R.string.device_manager_err_password_empty),
				new2Edit.getHint().toString());
		assertEquals(a.getString(R.string.device_manager_err_password_new_diffent),
				change(a, "000000", "1234567", "1234568"));
		// Five characters are refused with the rule text, while the seven of 1234567 are accepted
		// further down.
		assertEquals(a.getString(R.string.device_manager_password_rule),
				change(a, "000000", "12345", "12345"));
		// A wrong old password is refused even when the new pair is valid.
		assertEquals(a.getString(R.string.device_manager_err_password_old),
				change(a, "999999", "1234567", "1234567"));
		// A new password equal to the old one is refused.
		assertEquals(a.getString(R.string.device_manager_err_password_same),
				change(a, "000000", "000000", "000000"));
		// None of the refused attempts wrote the password file.
		assertFalse(infoFile.exists());

		assertEquals(a.getString(R.string.device_manager_password_config_ok),
				change(a, "000000", "1234567", "1234567"));
		// The file holds exactly the encoding of the new password, with no other text around it.
		assertEquals(PasswordCrypto.encrypt("1234567", ""),
				new String(Files.readAllBytes(infoFile.toPath()), "UTF-8"));
		// A successful change clears the old-password field.
		assertEquals("", oldEdit.getText().toString());

		// The gate reads the same file, so it now takes the new password and refuses the default.
		assertPasses(gate("1234567"), true);
		assertPasses(gate("000000"), false);

		// the stored password is now the old one a further change must give
		assertEquals(a.getString(R.string.device_manager_err_password_old),
				change(a, "000000", "7654321", "7654321"));
		// Each further change must quote the password stored by the one before it.
		assertEquals(a.getString(R.string.device_manager_password_config_ok),
				change(a, "1234567", "7654321", "7654321"));
		assertPasses(gate("7654321"), true);
	}

	@Test
	public void desktopButtonConfirmsThenClearsPreferredHomeAndLeaves() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		// Makes MainActivity the preferred home activity, so the test can see that confirming the
		// desktop choice clears it.
		pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName(pkg, MainActivity.class.getName()));

		DeviceManagerActivity a = deviceManager();
		openMenu(a, 1);
		// Menu row 1 shows the desktop choice.
		assertTrue(a.findViewById(R.id.deviceMgrLayoutDesktopSel).isShown());

		a.findViewById(R.id.imgbtnDesktopAndroid).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the dialog leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());

		// The surrounding layout opens the same confirmation as the image button.
		a.findViewById(R.id.LayoutDesktopAndroid).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.str_return_2_android_desktop),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets any work posted by the click run before the checks.
		ShadowLooper.idleMainLooper();

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("KEY_GOTO_DESKTOP", false));
		// No preferred activities remain for this package once the return to the system home
		// screen is confirmed.
		assertEquals(0, pm.getPreferredActivities(new ArrayList<IntentFilter>(),
				new ArrayList<ComponentName>(), pkg));
	}

	/**
	 * Installs a package with one launcher activity, both labelled, so it is offered in the app
	 * page's grid.
	 */
	private static void installApp(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication()
				.getPackageManager());
		spm.installPackage(info);
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addActivityIfNotPresent(c).nonLocalizedLabel = label;
		spm.addIntentFilterForActivity(c, launcher);
	}

	private static void tapApp(GridView grid, String pkg) {
		// Clicks each item whose package matches, passing a null view with the position and the id
		// both set to the index.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (pkg.equals(((AppItem) grid.getAdapter().getItem(i)).getPackageName()))
				grid.performItemClick(null, i, i);
	}

	@Test
	public void appPageResultListsTheToggledApps() {
		installApp("org.example.alpha", "Alpha");
		installApp("org.example.beta", "Beta");
		installApp("org.example.gamma", "Gamma");

		// the last series already holds Alpha, as MainActivity.refreshAppList leaves it
		ConfigParser parser = ConfigParser.getInstance();
		// ParsedConfig and its parts are inner classes, so they are built through the ConfigParser
		// instance.
		ConfigParser.ParsedConfig config = parser.new ParsedConfig(null, null, null);
		ConfigParser.SeriesInfo series = parser.new SeriesInfo(1, 0, 0, "s", "s", "s");
		series.pages.add(parser.new PageInfo(1, 9));
		config.series.add(series);
		AppItem alpha = new AppItem();
		alpha.setPackageName("org.example.alpha");
		alpha.setName("Alpha");
		ArrayList<AppItem> appended = new ArrayList<AppItem>();
		appended.add(alpha);
		parser.appendApps(series, appended);
		((LauncherApplication) RuntimeEnvironment.getApplication()).setConfig(config);

		// opened and left untouched: no change reported
		DeviceManagerActivity a = deviceManager();
		openMenu(a, 2);
		a.onBackPressed();
		// The lookup's default of true makes the check fail if the extra is missing, so the extra
		// must be present and false.
		assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("KEY_CHANGE_APP", true));
		assertNull(shadowOf(a).getResultIntent().getStringArrayExtra("KEY_CHANGE_APP_PKG_LIST"));

		a = deviceManager();
		openMenu(a, 2);
		assertTrue(a.findViewById(R.id.layoutAppCfg).isShown());
		GridView grid = (GridView) a.findViewById(R.id.deviceMgrAppGridView);
		// All three installed apps are offered, Alpha included although it is already in the
		// series.
		assertEquals(3, grid.getAdapter().getCount());
		tapApp(grid, "org.example.alpha");
		tapApp(grid, "org.example.gamma");
		tapApp(grid, "org.example.beta");
		// Pressing back after changes still leaves RESULT_CANCELED, as asserted below; the change
		// travels only in the extras.
		a.onBackPressed();

		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(result.getBooleanExtra("KEY_CHANGE_APP", false));
		// Alpha, already in the series before the taps, is in neither list; only the newly picked
		// Beta and Gamma are. Both arrays are sorted first because their order is not checked.
		assertArrayEquals(new String[] { "org.example.beta", "org.example.gamma" },
				sorted(result.getStringArrayExtra("KEY_CHANGE_APP_PKG_LIST")));
		assertArrayEquals(new String[] { "Beta", "Gamma" },
				sorted(result.getStringArrayExtra("KEY_CHANGE_APP_NAME_LIST")));
	}

	private static String[] sorted(String[] a) {
		// Sorts the array in place and returns that same array.
		Arrays.sort(a);
		return a;
	}

	@Test
	public void downloadButtonAsksForTheDownloadCentre() {
		DeviceManagerActivity a = deviceManager();
		a.findViewById(R.id.center_actionbar_btn_download_center).performClick();
		assertTrue(a.isFinishing());
		// The download button ends the screen with RESULT_OK and asks the caller, through
		// KEY_GOTO_DOWNLOAD, for the download centre.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("KEY_GOTO_DOWNLOAD", false));
	}
}

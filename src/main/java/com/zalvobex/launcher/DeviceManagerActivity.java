/*
 * Runs the device manager screen, where a side menu switches the content area between a
 * password-change form, a desktop-exit choice and an app-selection grid. Passwords are compared
 * and stored only in encrypted form, in a file on external storage; an encrypted default is used
 * while no file can be read. The app grid edits the selection flags on AppItems loaded once
 * through AppLister and filtered against the application config. Each way of leaving (back,
 * download or desktop exit) goes through finishWithResult, which compares those flags with the
 * snapshot taken at load time and reports the new selection in the result Intent.
 */
package com.zalvobex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvobex.launcher.custom.AppItem;
import com.zalvobex.launcher.custom.AppSelectAdapter;
import com.zalvobex.launcher.custom.CustomRelativeLayout;
import com.zalvobex.launcher.custom.LabelAdapter;
import com.zalvobex.launcher.util.AppLister;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.ConfigParser;
import com.zalvobex.launcher.util.DeviceHelper;
import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.util.PasswordCrypto;
import com.zalvobex.launcher.util.StoragePaths;
import com.pep.platform.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Activity whose result Intent tells the caller whether to open downloads, switch to the stock
 * desktop, or apply a new app selection.
 */
public class DeviceManagerActivity extends Activity {
	private CustomRelativeLayout rootLayout;
	private Button downloadButton;
	private TextView downloadCountText;
	private TextView versionText;
	private ListView menuList;
	private ScrollView contentScroll;

	private RelativeLayout passwordLayout;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private ImageButton oldPasswordBtn;
	private ImageButton newPasswordBtn;
	private ImageButton confirmPasswordBtn;
	private TextView passwordRuleText;
	private Button confirmButton;

	private RelativeLayout desktopSelLayout;
	private LinearLayout desktopItemLayout;
	private LinearLayout desktopAndroidLayout;
	private ImageButton desktopGdecBtn;
	private ImageButton desktopAndroidBtn;

	private RelativeLayout aboutLayout;

	private RelativeLayout appConfigLayout;
	private GridView appGridView;

	private LabelAdapter menuAdapter;

	private ArrayList<AppItem> appItems;
	private AppSelectAdapter appGridAdapter;

	/**
	 * Set once the app page has been opened, so the result reports app changes
	 */
	private boolean appChanged;

	/**
	 * Packages that were selected when the app list was loaded
	 */
	private ArrayList<String> selectedPkgs;

	/**
	 * Shared by the download button, the three show/hide toggles, the confirm button and both
	 * Android-desktop views; each toggle affects only its own EditText.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.LayoutDesktopAndroid:
			case R.id.imgbtnDesktopAndroid:
				showExitDialog();
				break;
			case R.id.center_actionbar_btn_download_center:
				Intent intent = new Intent();
				intent.putExtra("KEY_GOTO_DOWNLOAD", true);
				// setResult must happen before finish() for the caller to receive the extras,
				// including any app-selection lists.
				finishWithResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				break;
			case R.id.deviceMgrPasswordConfirmBtn:
				confirmPassword();
				break;
			case R.id.deviceMgrPasswordNew2Btn:
				CommonUtils.togglePasswordVisibility(confirmPasswordEdit,
						confirmPasswordBtn);
				break;
			case R.id.deviceMgrPasswordNewBtn:
				CommonUtils.togglePasswordVisibility(newPasswordEdit,
						newPasswordBtn);
				break;
			case R.id.deviceMgrPasswordOldBtn:
				CommonUtils.togglePasswordVisibility(oldPasswordEdit,
						oldPasswordBtn);
				break;

			default:
				break;
			}

		}
	};

	private final AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (menuAdapter == null || position < 0
					|| position >= menuAdapter.getCount())
				return;

			// Passing immediate=true scrolls the list at once so the tapped row is fully visible.
			menuList.requestChildRectangleOnScreen(view, new Rect(0, 0,
					view.getWidth(), view.getHeight()), true);

			// The row is highlighted before acting, even for entries such as Wi-Fi that open
			// another activity.
			menuAdapter.setSelectedIndex(position);
			menuAdapter.notifyDataSetChanged();

			LabelAdapter.LabelItem item = (LabelAdapter.LabelItem) menuAdapter
					.getItem(position);

			if (item == null)
				return;

			// Cases that break fall through to hide the app grid after the switch; the Wi-Fi and
			// app cases return early because they set appConfigLayout themselves.
			switch (item.id) {
			case LAYOUT_ID_PASSWORD:
				contentScroll.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.VISIBLE);
				aboutLayout.setVisibility(View.GONE);
				desktopSelLayout.setVisibility(View.GONE);
				break;

			case LAYOUT_ID_WIFI:
				passwordLayout.setVisibility(View.GONE);
				desktopSelLayout.setVisibility(View.GONE);
				aboutLayout.setVisibility(View.GONE);
				appConfigLayout.setVisibility(View.GONE);
				openWifiSettings();
				return;

			case LAYOUT_ID_ABOUT:
				contentScroll.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.GONE);
				desktopSelLayout.setVisibility(View.GONE);
				aboutLayout.setVisibility(View.VISIBLE);
				break;

			case LAYOUT_ID_APP:
				// Marks the selection for comparison in finishWithResult; nothing resets it
				// afterwards, so it stays true for the rest of the activity's life.
				appChanged = true;
				contentScroll.setVisibility(View.GONE);
				appConfigLayout.setVisibility(View.VISIBLE);
				// loadAppList builds the list only on the first visit; later visits reuse the same
				// items and their toggled state.
				loadAppList();
				return;

			case LAYOUT_ID_DESKTOP:
				contentScroll.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.GONE);
				desktopSelLayout.setVisibility(View.VISIBLE);
				aboutLayout.setVisibility(View.GONE);
				break;

			default:
				return;
			}

			appConfigLayout.setVisibility(View.GONE);
		}
	};

	private final AdapterView.OnItemClickListener appItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (appGridAdapter == null || position < 0
					|| position >= appGridAdapter.getCount())
				return;
			AppItem item = (AppItem) appGridAdapter.getItem(position);
			// Packages rejected by DeviceHelper.isPackageAllowed cannot be toggled, so they keep
			// the selection they had when loaded.
			if (item == null
					|| !DeviceHelper.isPackageAllowed(item.getPackageName()))
				return;

			item.setSelected(!item.isSelected());
			appGridAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Sets the activity result, adding the changed app selection if any
	 */
	private void finishWithResult(final int resultCode, Intent data) {
		// App extras are added only if the app page was opened and a non-empty list was loaded;
		// otherwise data is passed through unchanged.
		if (appChanged && appItems != null && !appItems.isEmpty()) {
			ArrayList<AppItem> viewApps = new ArrayList<AppItem>();

			for (AppItem appItem : appItems)
				if (appItem.isSelected())
					viewApps.add(appItem);

			int viewLen = viewApps.size();
			// A null snapshot means no list was shown, so nothing counts as changed. Example:
			// snapshot {a, b} and selection {a, c} have equal size but c is missing, so changed is
			// true; {b, a} gives false because order is ignored; {a} differs in size and stays
			// true without the loop.
			boolean changed = selectedPkgs != null;
			if (changed && selectedPkgs.size() == viewLen) {
				changed = false;
				for (AppItem appItem : viewApps) {
					if (!selectedPkgs.contains(appItem.getPackageName())) {
						changed = true;
						break;
					}
				}
			}

			// If every app was deselected, changed is true but no lists are added, so the caller
			// sees KEY_CHANGE_APP true with no package list.
			if (changed && viewLen > 0) {
				String[] pkgList = new String[viewLen];
				String[] nameList = new String[viewLen];

				int i = 0;
				for (AppItem appItem : viewApps) {
					pkgList[i] = appItem.getPackageName();
					nameList[i] = appItem.getName();
					i++;
				}

				data.putExtra("KEY_CHANGE_APP_PKG_LIST", pkgList);
				data.putExtra("KEY_CHANGE_APP_NAME_LIST", nameList);
			}

			data.putExtra("KEY_CHANGE_APP", changed);
		}

		setResult(resultCode, data);
	}

	/**
	 * Compares an encrypted password with the stored one, falling back to the
	 * default password when none is stored
	 */
	public static boolean checkPassword(String encrytPwd) {
		// Compares ciphertexts, not plain text, so callers must encrypt with
		// PasswordCrypto.encrypt the same way confirmPassword does.
		if (TextUtils.isEmpty(encrytPwd))
			return false;

		String pwd = readPasswordFile();
		// With no stored or readable password, the encrypted form of the built-in six-zero
		// password is the one accepted.
		if (TextUtils.isEmpty(pwd)) {
			String initPwd = "000000";
			pwd = PasswordCrypto.encrypt(initPwd, "");
		}

		if (encrytPwd.equals(pwd))
			return true;

		return false;
	}

	private void confirmPassword() {
		String oldPwd = oldPasswordEdit.getText().toString();
		String newPwd = newPasswordEdit.getText().toString();
		String newPwd2 = confirmPasswordEdit.getText().toString();
		// Clears the previous message so only the outcome of this attempt is shown.
		passwordRuleText.setText("");

		// Empty fields get an error hint rather than a message. Checks run in order (empty,
		// mismatch, length, old password, same as old) and the first failure stops.
		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
				|| TextUtils.isEmpty(newPwd2)) {
			if (TextUtils.isEmpty(oldPwd)) {
				oldPasswordEdit.setHint(R.string.device_manager_err_password_empty);
			}
			if (TextUtils.isEmpty(newPwd)) {
				newPasswordEdit.setHint(R.string.device_manager_err_password_empty);
			}
			if (TextUtils.isEmpty(newPwd2)) {
				confirmPasswordEdit.setHint(R.string.device_manager_err_password_empty);
			}
			return;
		}

		if (!newPwd.equals(newPwd2)) {
			passwordRuleText
					.setText(R.string.device_manager_err_password_new_diffent);
			return;
		}

		// Example: "abc12" has five characters, so the rule text is shown and nothing is encrypted
		// or read.
		if (newPwd.length() < 6) {
			passwordRuleText.setText(R.string.device_manager_password_rule);
			return;
		}

		String oldPwdEncrypt = PasswordCrypto.encrypt(oldPwd, "");
		// checkPassword reads the stored file or the default; the encrypted old value is reused
		// below for the sameness test.
		if (!checkPassword(oldPwdEncrypt)) {
			passwordRuleText
					.setText(R.string.device_manager_err_password_old);
			return;
		}

		String newPwdEncrypt = PasswordCrypto.encrypt(newPwd, "");
		// Equal ciphertexts mean the new password equals the old one. If savePasswordFile returns
		// false, the fields keep their text and the message stays empty.
		if (!oldPwdEncrypt.equals(newPwdEncrypt)) {
			if (savePasswordFile(newPwdEncrypt))
				clearPasswordFields();
		} else {
			passwordRuleText
					.setText(R.string.device_manager_err_password_same);
		}
	}

	/**
	 * Runs only after a successful save and shows the success text in the view used for errors.
	 */
	private void clearPasswordFields() {
		oldPasswordEdit.setText("");
		newPasswordEdit.setText("");
		confirmPasswordEdit.setText("");
		passwordRuleText.setText(R.string.device_manager_password_config_ok);
	}

	/**
	 * Menu item ids
	 */
	private static final int LAYOUT_ID_PASSWORD = 1;
	private static final int LAYOUT_ID_WIFI = 2;
	private static final int LAYOUT_ID_ABOUT = 3;
	private static final int LAYOUT_ID_DESKTOP = 4;
	private static final int LAYOUT_ID_APP = 5;

	/**
	 * Writes the encrypted password to external storage
	 * @return whether it was written
	 */
	private static boolean savePasswordFile(String strPassword) {
		// Returns false at once when external storage is not mounted, so nothing is written.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
			return false;

		File dir = null;
		try {
			// A failure here leaves dir null, and the method then returns false.
			dir = StoragePaths.getDeviceDir();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dir != null) {
			File fileInfo = new File(dir, StoragePaths.getInfoFileSuffix());

			// Missing parent folders are created first; an existing file is deleted, and the
			// stream below recreates it holding only the new password.
			if (!fileInfo.exists()) {
				File fileInfoDir = new File(fileInfo.getParent());

				if (!fileInfoDir.exists()) {
					fileInfoDir.mkdirs();
				}

				try {
					fileInfo.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				fileInfo.delete();
			}
			FileOutputStream output = null;
			try {
				// append=false truncates, so the file holds just the encrypted text, encoded with
				// the platform default charset.
				output = new FileOutputStream(fileInfo, false);
				output.write(strPassword.getBytes());
				output.flush();
				output.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void bindViews() {
		rootLayout = (CustomRelativeLayout) findViewById(R.id.deviceManagerLayout);
		downloadButton = (Button) findViewById(R.id.center_actionbar_btn_download_center);
		downloadCountText = (TextView) findViewById(R.id.center_actionbar_btn_download_count);
		versionText = (TextView) findViewById(R.id.deviceMgrAboutVersion);
		menuList = (ListView) findViewById(R.id.deviceManagerlistViewLabel);
		contentScroll = (ScrollView) findViewById(R.id.scrollViewContent);
		passwordLayout = (RelativeLayout) findViewById(R.id.deviceMgrLayoutPassword);
		oldPasswordEdit = (EditText) findViewById(R.id.deviceMgrPasswordOldEdit);
		newPasswordEdit = (EditText) findViewById(R.id.deviceMgrPasswordNewEdit);
		confirmPasswordEdit = (EditText) findViewById(R.id.deviceMgrPasswordNew2Edit);
		oldPasswordBtn = (ImageButton) findViewById(R.id.deviceMgrPasswordOldBtn);
		newPasswordBtn = (ImageButton) findViewById(R.id.deviceMgrPasswordNewBtn);
		confirmPasswordBtn = (ImageButton) findViewById(R.id.deviceMgrPasswordNew2Btn);
		passwordRuleText = (TextView) findViewById(R.id.deviceMgrPasswordRule);
		confirmButton = (Button) findViewById(R.id.deviceMgrPasswordConfirmBtn);
		desktopSelLayout = (RelativeLayout) findViewById(R.id.deviceMgrLayoutDesktopSel);
		desktopItemLayout = (LinearLayout) findViewById(R.id.deviceMgrDesktopItemLayout);
		desktopAndroidLayout = (LinearLayout) findViewById(R.id.LayoutDesktopAndroid);
		desktopGdecBtn = (ImageButton) findViewById(R.id.imgbtnDesktopGDEC);
		desktopAndroidBtn = (ImageButton) findViewById(R.id.imgbtnDesktopAndroid);
		aboutLayout = (RelativeLayout) findViewById(R.id.deviceMgrLayoutAbout);
		appConfigLayout = (RelativeLayout) findViewById(R.id.layoutAppCfg);
		appGridView = (GridView) findViewById(R.id.deviceMgrAppGridView);
	}

	/**
	 * @return the app name followed by the version name
	 */
	private String getVersionTitle() {
		// Stays empty if the version lookup fails or gives no name, leaving the app name followed
		// by a trailing space.
		String versionInfo = "";

		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = pInfo.versionName;

			if (versionName != null && versionName.length() > 0)
				versionInfo = versionName;
		} catch (Exception e) {
			FileLogger.logWarn("VersionInfo", e.getMessage());
		}

		return getString(R.string.app_name) + " " + versionInfo;
	}

	private void setupMenu() {
		// Only these three entries are listed, with the password entry at position 0; their ids
		// select the case in menuItemClickListener.
		ArrayList<LabelAdapter.LabelItem> items = new ArrayList<LabelAdapter.LabelItem>();
		items.add(new LabelAdapter.LabelItem(LAYOUT_ID_PASSWORD,
				getString(R.string.device_label_password),
				R.raw.manage_password, R.raw.manage_password_sel));
		items.add(new LabelAdapter.LabelItem(LAYOUT_ID_DESKTOP,
				getString(R.string.device_label_desktop), R.raw.manage_exit,
				R.raw.manage_exit_sel));
		items.add(new LabelAdapter.LabelItem(LAYOUT_ID_APP,
				getString(R.string.device_label_app), R.raw.manage_app,
				R.raw.manage_app_sel));

		menuAdapter = new LabelAdapter(this, items);
		menuList.setAdapter(menuAdapter);

		// Matches the first visible panel, the password form, to row 0 without a click event.
		menuAdapter.setSelectedIndex(0);
		passwordLayout.setVisibility(View.VISIBLE);
		aboutLayout.setVisibility(View.GONE);
	}

	private void initData() {
		versionText.setText(getVersionTitle());
		setupMenu();

		Intent intent = getIntent();
		if (intent != null) {
			String downloadNum = intent
					.getStringExtra("KEY_DOWNLOAD_NUM");
			// Shows the count passed by the caller as text; a missing extra yields null, which
			// TextView displays as empty.
			downloadCountText.setText(downloadNum);
		}

		// The current-desktop button is disabled, so only the Android desktop option responds.
		desktopGdecBtn.setEnabled(false);
		// Starts unset, so results carry app extras only after the app page is opened.
		appChanged = false;
	}

	/**
	 * @return the stored encrypted password, or "" when it cannot be read
	 */
	private static String readPasswordFile() {
		// Same mounted check as savePasswordFile; an unmounted card reads as no password, so
		// checkPassword falls back to the default.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
			return "";

		File dir = null;
		try {
			dir = StoragePaths.getDeviceDir();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (dir != null) {
			File fileInfo = new File(dir, StoragePaths.getInfoFileSuffix());
			if (!fileInfo.exists())
				return "";

			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(fileInfo);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				// A single read of at most 64 chars, so a longer file is cut; an empty file makes
				// read return -1, which Math.max turns into an empty string.
				char[] buf = new char[64];
				int count = reader.read(buf);
				reader.close();
				return new String(buf, 0, Math.max(count, 0));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	private void updateDesktopMargins() {
		final int orientation = getResources().getConfiguration().orientation;

		desktopItemLayout.setOrientation(orientation);

		int margin = getResources().getDimensionPixelSize(
				R.dimen.device_mgr_desktop_margin);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) desktopAndroidLayout
				.getLayoutParams();
		// In landscape the margin goes left of the Android option; in portrait it goes above it.
		params.topMargin = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0
				: margin;
		params.leftMargin = orientation == Configuration.ORIENTATION_LANDSCAPE ? margin
				: 0;
		desktopAndroidLayout.setLayoutParams(params);
	}

	private void updatePadding() {
		final Resources r = getResources();

		// Fallbacks if resources are unavailable: no padding and a single grid column.
		int aboutPad = 0;
		int appPad = 0;
		int colNum = 1;

		if (r != null) {
			aboutPad = r.getDimensionPixelSize(R.dimen.device_mgr_about_padding);
			appPad = r.getDimensionPixelSize(R.dimen.device_mgr_app_padding);
			colNum = r.getInteger(R.integer.device_mgr_app_col_num);
		}

		aboutLayout.setPadding(aboutPad, 0, aboutPad, 0);
		appConfigLayout.setPadding(appPad, 0, appPad, 0);

		appGridView.setNumColumns(colNum);

		// Margins are refreshed here as well, so onConfigurationChanged needs only this one call
		// for layout.
		updateDesktopMargins();
	}

	private void bindListeners() {
		// The app grid's listener is not set here; loadAppList sets it once an adapter exists.
		menuList.setOnItemClickListener(menuItemClickListener);
		downloadButton.setOnClickListener(buttonClickListener);
		oldPasswordBtn.setOnClickListener(buttonClickListener);
		newPasswordBtn.setOnClickListener(buttonClickListener);
		confirmPasswordBtn.setOnClickListener(buttonClickListener);
		confirmButton.setOnClickListener(buttonClickListener);
		desktopAndroidLayout.setOnClickListener(buttonClickListener);
		desktopAndroidBtn.setOnClickListener(buttonClickListener);
	}

	private void loadBackground() {
		// Does nothing when MainActivity has backgrounds disabled. A URL loads cached content plus
		// a portrait flag; without a URL, the bundled raw image is streamed.
		if (MainActivity.backgroundEnabled) {
			String strBgUrl = MainActivity.getBackgroundUrl();
			if (!TextUtils.isEmpty(strBgUrl)) {
				rootLayout
						.loadBackground(
								CommonUtils.getCachedText(strBgUrl),
								getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			} else {
				Resources r = getResources();
				rootLayout.setBackgroundStream(r
						.openRawResource(R.raw.main_fragment_bg));
			}
		}
	}

	private void loadAppList() {
		// Loads once per activity; appItems stays set until onDestroy.
		if (appItems != null)
			return;
		AppLister lister = new AppLister(this);

		appItems = lister.loadApps();

		LauncherApplication app = (LauncherApplication) getApplication();
		ConfigParser.ParsedConfig config = app.getConfig();

		// The snapshot and grid are set only when filtering succeeds; otherwise the grid stays
		// empty, selectedPkgs stays null, and finishWithResult reports no change.
		if (CommonUtils.filterAppList(appItems, this, config)) {
			// remember the initial selection to detect changes later
			if (selectedPkgs != null && !selectedPkgs.isEmpty()) {
				selectedPkgs.clear();
			}
			selectedPkgs = new ArrayList<String>();
			for (AppItem appItem : appItems)
				if (appItem.isSelected())
					selectedPkgs.add(appItem.getPackageName());

			appGridAdapter = new AppSelectAdapter(this, appItems);
			appGridView.setAdapter(appGridAdapter);
			appGridView.setOnItemClickListener(appItemClickListener);
		}
	}

	// android stock exit dialog
	private void showExitDialog() {
		String title = this.getString(R.string.str_exit_dlg_title);
		String message = this.getString(R.string.str_return_2_android_desktop);
		// The wrapper gives the dialog the Holo light style regardless of the activity's own
		// theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(title);
		builder.setMessage(message).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Removes any preferred-activity settings recorded for this package, then
						// returns with KEY_GOTO_DESKTOP so the caller can switch desktops.
						getPackageManager().clearPackagePreferredActivities(
								getPackageName());
						Intent intent = new Intent();
						intent.putExtra("KEY_GOTO_DESKTOP", true);
						finishWithResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				}).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void openWifiSettings() {
		Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 2);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with a non-OK result closes the screen as Back does; other codes,
		// including the Wi-Fi picker's 2, just reach the superclass.
		if (requestCode == 1 && RESULT_OK != resultCode) {
			onBackPressed();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back still reports any changed app selection, but with RESULT_CANCELED as the code.
		finishWithResult(RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies orientation-dependent padding, columns, margins and background; this runs
		// only when the activity handles configuration changes itself.
		updatePadding();
		loadBackground();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = getResources();
		// Replaces the resource configuration with defaults (for example font scale 1) before
		// inflating, so the layout and strings resolve against it.
		Configuration c = new Configuration();
		c.setToDefaults();
		r.updateConfiguration(c, r.getDisplayMetrics());
		setContentView(R.layout.device_manager_layout);

		// Views must be bound before listeners and data use them, and updateDesktopMargins needs
		// desktopAndroidLayout's layout params.
		bindViews();
		bindListeners();
		initData();
		updateDesktopMargins();

		String strLogoUrl = MainActivity.getLogoUrl();
		if (!TextUtils.isEmpty(strLogoUrl)) {
			ImageView logo = (ImageView) findViewById(R.id.download_title_logo_icon);
			if (null != logo) {
				logo.setTag(strLogoUrl);
				CommonUtils.loadImageView(logo, strLogoUrl);
			}
		}

		loadBackground();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Releases the background, adapter and lists so the views and items can be freed.
		rootLayout.setBackgroundDrawable(null);

		if (appGridAdapter != null) {
			appGridView.setAdapter(null);
			appGridAdapter = null;
		}

		if (appItems != null && !appItems.isEmpty()) {
			appItems.clear();
			appItems = null;
		}

		if (selectedPkgs != null && !selectedPkgs.isEmpty()) {
			selectedPkgs.clear();
			selectedPkgs = null;
		}

		super.onDestroy();
	}
}

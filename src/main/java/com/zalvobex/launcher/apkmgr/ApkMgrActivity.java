/*
 * Shows the download screen in full screen, with the resources reset to a default configuration,
 * and lets the user leave it by returning a result to the activity that started it. onCreate
 * inflates the layout, then initViews finds the views and wires the buttons, then applyPadding
 * sizes the main layout. That order matters because applyPadding reads the mainLayout field that
 * initViews assigns. The store button hands control back with a KEY_GOTO_STORE flag, but only when
 * the package in AppConfig.packageName is installed; otherwise it shows a toast.
 */
package com.zalvobex.launcher.apkmgr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvobex.launcher.LauncherApplication;
import com.zalvobex.launcher.MainActivity;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.DeviceUtils;
import com.pep.platform.R;

public class ApkMgrActivity extends Activity {
	private Button storeButton;
	private Button manageButton;
	private LinearLayout mainLayout;
	private TextView downloadButton = null;
	
	/**
	 * Sets top padding from apk_download_item_margin, left and right padding from
	 * apk_download_padding, and bottom padding to zero. It needs mainLayout to be non-null, so it
	 * must run after initViews.
	 */
	private void applyPadding() {
		final Resources vResource = getResources();
		if(vResource != null) {
			final int paddingTopDown = vResource.getDimensionPixelSize(R.dimen.apk_download_item_margin);
			final int paddingLeftRight = vResource.getDimensionPixelSize(R.dimen.apk_download_padding);
			mainLayout.setPadding(paddingLeftRight, paddingTopDown, paddingLeftRight, 0);
		}
	}
	
	public void initViews() {
		LauncherApplication application = (LauncherApplication) getApplication();
		application.getConfig();
		
		mainLayout = (LinearLayout) findViewById(R.id.mainlayout);
		View mainlayout_div = findViewById(R.id.mainlayout_div);
		TextView countText = (TextView) findViewById(R.id.center_actionbar_btn_download_count);
		Button loginButton = (Button) findViewById(R.id.center_actionbar_btn_login);
		storeButton = (Button) findViewById(R.id.content_actionbar_btn_store);
		manageButton = (Button) findViewById(R.id.content_actionbar_btn_manage);
		downloadButton = (TextView) findViewById(R.id.content_download_layout_button);
		
		// The manage button is hidden, so while it stays GONE it receives no taps and its listener
		// below does not run.
		manageButton.setVisibility(View.GONE);
		
		downloadButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	
            }
        });
		
		storeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Installation is checked on every tap, so a package installed while this screen
				// is open is found on the next tap.
				boolean installed = DeviceUtils.isPackageInstalled(ApkMgrActivity.this, AppConfig.packageName);
				if(!installed) {
					Toast.makeText(ApkMgrActivity.this, getString(R.string.main_activity_store_unstall), Toast.LENGTH_SHORT).show();
				} else {
					Intent retIntent = new Intent();
					retIntent.putExtra("KEY_GOTO_STORE", true);
					// The result is set before finish so that the caller receives the extra flag
					// in its activity result. overridePendingTransition comes right after finish
					// to replace the default exit animation with a fade.
					ApkMgrActivity.this.setResult(Activity.RESULT_OK, retIntent);
					ApkMgrActivity.this.finish();
					ApkMgrActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent retIntent = new Intent();
				retIntent.putExtra("KEY_GOTO_DEVICE_MANAGE", true);
				ApkMgrActivity.this.setResult(Activity.RESULT_OK, retIntent);
				ApkMgrActivity.this.finish();
				ApkMgrActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Padding is reapplied because the dimension resources can resolve to different sizes
		// under the new configuration, for example after rotation.
		applyPadding();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setupFullscreenWindow(this);
		final Resources rs = getResources();
		// A default Configuration is pushed into the resources before setContentView. The layout's
		// dimensions and strings are then resolved against those defaults rather than against the
		// configuration the activity started with.
		Configuration config = new Configuration();
		config.setToDefaults();
		rs.updateConfiguration(config, rs.getDisplayMetrics());
		setContentView(R.layout.content_download_layout);
		initViews();
		applyPadding();
		
		// The logo is loaded only when a URL exists and the layout has the logo view; otherwise
		// the layout's own image stays. The URL is stored as the view's tag before it is passed to
		// CommonUtils.loadImageView.
		String url = MainActivity.getLogoUrl();
		if(!TextUtils.isEmpty(url)) {
			ImageView logoIcon = (ImageView) findViewById(R.id.download_title_logo_icon);
			if(logoIcon != null) {
				logoIcon.setTag(url);
				CommonUtils.loadImageView(logoIcon, url);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

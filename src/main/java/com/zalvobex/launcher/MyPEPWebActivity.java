package com.zalvobex.launcher;

import com.zalvobex.launcher.login.WebActivity;

/**
 * The portal page MainActivity opens for portal URLs: WebActivity's browser showing KEY_URL.
 */
public class MyPEPWebActivity extends WebActivity {
}

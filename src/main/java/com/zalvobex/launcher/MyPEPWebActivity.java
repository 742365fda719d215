package com.zalvobex.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.zalvobex.launcher.login.WebActivity;

/**
 * The portal page MainActivity opens for portal URLs: WebActivity's browser, with the signed-in
 * user's uid and session handed to the portal and to the account server as cookies before the
 * page loads.
 */
public class MyPEPWebActivity extends WebActivity {
    public static final String KEY_UID = "KEY_UID";
    public static final String KEY_SESSION = "KEY_SESSION";
    public static final String KEY_ZZN_ACCOUNT_URL = "KEY_ZZN_ACCOUNT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        for (String url : new String[]{intent.getStringExtra(KEY_URL), intent.getStringExtra(KEY_ZZN_ACCOUNT_URL)}) {
            if (!TextUtils.isEmpty(url)) {
                cookies.setCookie(url, "uid=" + intent.getStringExtra(KEY_UID));
                cookies.setCookie(url, "session=" + intent.getStringExtra(KEY_SESSION));
            }
        }
        super.onCreate(savedInstanceState);
    }
}

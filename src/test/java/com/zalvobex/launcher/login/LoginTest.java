/*
 * Robolectric tests for LoginActivity, LoginInfoActivity, WebActivity and LoginHelper, run against
 * a SignInServer that holds the single account "ann". One login path passes the account server URL
 * as KEY_ZZN_ACCOUNT_URL. The other omits it and relies on AppConfig.serverUrl, which setUp points
 * at the same server's RSA URL. Successful logins come back as activity results with mstatus 1
 * when online, or 2 when served from saved data because the server is closed or the device is
 * offline. Saved accounts live under KEY_ZZN_USER in the "PREFERENCES" shared preferences and in
 * the user_info database reached through UserInfoDao and UserInfoDbHelper.
 */
package com.zalvobex.launcher.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pep.platform.R;
import com.zalvobex.launcher.userinfo.UserInfo;
import com.zalvobex.launcher.userinfo.UserInfoDao;
import com.zalvobex.launcher.userinfo.UserInfoDbHelper;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser.ZZNUserInfoObj;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SignInServer server;
    private SignInServer.Account ann;
    private String rsaServer;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Field f = UserInfoDbHelper.class.getDeclaredField("instance"); // one per test's database
        f.setAccessible(true);
        // Robolectric gives each test a fresh application and data directory. A helper left in the
        // static field by an earlier test would still hold that test's database, so clearing it
        // makes getInstance build a new one.
        f.set(null, null);
        server = new SignInServer();
        ann = new SignInServer.Account("local", "ann", "pw1", "u1001", "Ann Lee", "student", "Class 3");
        server.addAccount(ann);
        // The real RSA URL is kept for tearDown, and the login activity's RSA path is pointed at
        // the local server for this test.
        rsaServer = AppConfig.serverUrl;
        AppConfig.serverUrl = server.rsaServerUrl();
    }

    @After
    public void tearDown() {
        AppConfig.serverUrl = rsaServer;
        server.close();
    }

    /**
     * Waits up to 1000 rounds of 10 ms (about 10 s), idling the main looper after each sleep so
     * that posted results reach the UI. It fails the test through assertTrue if the condition
     * never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Every network type the ConnectivityManager lists is replaced by a DISCONNECTED, unavailable
     * entry of the same type with subtype 0. An activity opened afterwards sees the device as
     * offline.
     */
    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** As MainActivity.openLoginPage, with or without the account server. */
    private LoginActivity openLogin(boolean accountServer) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Without this extra the activity takes the RSA path through AppConfig.serverUrl.
        if (accountServer) {
            intent.putExtra("KEY_ZZN_ACCOUNT_URL", server.accountUrl());
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Fills name, password and the remember box, then presses enter. The result arrives later, so
     * callers wait with waitFor.
     */
    private static void submit(LoginActivity a, String name, String password, boolean remember) {
        ((EditText) a.findViewById(R.id.login_username_edit)).setText(name);
        ((EditText) a.findViewById(R.id.login_password_edit)).setText(password);
        ((CheckBox) a.findViewById(R.id.login_rem_checkbox)).setChecked(remember);
        a.findViewById(R.id.login_enter_button).performClick();
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.login_message_text)).getText().toString();
    }

    /**
     * Always logs in with remember checked, waits until the activity finishes, requires RESULT_OK
     * and returns the result intent for the caller to inspect.
     */
    private Intent loginAndGetResult(LoginActivity a, String name, String password) throws Exception {
        submit(a, name, password, true);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /**
     * Returns the stored saved-users text, or "" when nothing is stored. Tests search it for
     * quoted user ids or names.
     */
    private String savedUsers() {
        return context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("KEY_ZZN_USER", "");
    }

    @Test
    public void accountLoginReturnsTheUserAndARefusalStays() throws Exception {
        LoginActivity a = openLogin(true);
        submit(a, "ann", "wrong", false);
        waitFor(() -> message(a).equals(a.getString(R.string.login_fail_error_2)));
        assertFalse(a.isFinishing());

        Intent data = loginAndGetResult(a, "ann", "pw1");
        assertEquals(1, data.getIntExtra("mstatus", 0));
        assertEquals("ann", data.getStringExtra("mUserName"));
        assertEquals("u1001", data.getStringExtra("mUID"));
        assertEquals("Ann Lee", data.getStringExtra("mRealName"));
        // mHeadImg names an avatar file that must already be downloaded and non-empty when the
        // result is returned.
        assertTrue(new File(data.getStringExtra("mHeadImg")).length() > 0);
        ZZNUserInfoObj obj = new Gson().fromJson(data.getStringExtra("mZZNUserInfoObj"), ZZNUserInfoObj.class);
        // The session inside the user JSON must equal the separate mSessionId extra, so both
        // copies of the session agree.
        assertEquals(data.getStringExtra("mSessionId"), obj.mZZNLoginInfo.session);
        assertEquals("student", obj.mZZNLoginInfo.role);
        assertEquals("Class 3", obj.mZZNClassInfo.classname);
        assertTrue(savedUsers().contains("\"u1001\""));
    }

    @Test
    public void savedAccountsKeepTheNewestThreeAndASwipeFillsTheForm() {
        String[] regions = {"local", "tjjy", "nmpep", "gdxkc_telcom"};
        for (int i = 0; i < 4; i++) {
            ZZNUserInfoObj user = new ZZNUserInfoObj(null, new UserInfoParser.ZZNUserInfo("u" + i, "user" + i,
                    "", "", "", "", false, "", "", "", "", "", "", ""), null, "user" + i, "pw" + i, regions[i]);
            user.mLoginTime = 1000 + i;
            LoginActivity.saveUser(context, user);
        }
        assertFalse(savedUsers().contains("\"user0\""));

        LoginActivity a = openLogin(true);
        EditText name = a.findViewById(R.id.login_username_edit);
        // The form opens filled with the newest user, user3.
        assertEquals("user3", name.getText().toString());
        ViewPager pager = a.findViewById(R.id.login_new_avatar_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 1 shows user2, so pages run newest first. Selecting a page fills name, password and
        // the region radio from that saved user; region "nmpep" checks region_neimeng_radio.
        pager.setCurrentItem(1);
        assertEquals("user2", name.getText().toString());
        assertEquals("pw2", ((EditText) a.findViewById(R.id.login_password_edit)).getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.region_neimeng_radio)).isChecked());
        assertFalse(((RadioButton) a.findViewById(R.id.region_gdec_radio)).isChecked());
    }

    @Test
    public void rsaLoginFillsTheSessionAndKeepsTheAccountEncrypted() throws Exception {
        LoginActivity a = openLogin(false);
        submit(a, "ann", "wrong", false);
        waitFor(() -> message(a).equals(a.getString(R.string.login_status_invalid_username_or_password)));
        assertFalse(a.isFinishing());

        Intent data = loginAndGetResult(a, "ann", "pw1");
        assertEquals(1, data.getIntExtra("mstatus", 0));
        assertEquals("u1001", data.getStringExtra("mUID"));
        assertFalse(data.getStringExtra("mSessionId").isEmpty());
        assertEquals("Ann Lee", data.getStringExtra("mRealName"));
        assertTrue(new File(data.getStringExtra("mHeadImg")).length() > 0);

        // The DAO returns the plain password, while the raw pswd column read just after holds
        // something else. This shows that the DAO encrypts on save and decrypts on read.
        assertEquals("pw1", UserInfoDao.findUser(context, "ann").getPassword());
        try (Cursor c = UserInfoDbHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT pswd FROM user_info WHERE username = ?", new String[]{"ann"})) {
            assertTrue(c.moveToFirst());
            assertFalse(c.getString(0).isEmpty());
            assertFalse(c.getString(0).contains("707731")); // "pw1" in hex
        }
    }

    @Test
    public void rsaLoginKeepsThePasswordOnlyWhenRemembered() throws Exception {
        LoginActivity a = openLogin(false);
        submit(a, "ann", "pw1", false);
        waitFor(a::isFinishing);
        assertEquals("", context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("KEY_PASSWORD", ""));

        loginAndGetResult(openLogin(false), "ann", "pw1");
        assertEquals("pw1", ((EditText) openLogin(false).findViewById(R.id.login_password_edit)).getText().toString());
    }

    @Test
    public void rsaServerOutOfReachFallsBackToTheSavedAccount() throws Exception {
        loginAndGetResult(openLogin(false), "ann", "pw1");
        server.close();
        LoginActivity a = openLogin(false);
        submit(a, "ann", "pw1", true);
        waitFor(a::isFinishing);
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("mstatus", 0));
    }

    @Test
    public void offlineQuickLoginMatchesTheRememberedAccount() throws Exception {
        Intent online = loginAndGetResult(openLogin(true), "ann", "pw1");
        goOffline();
        LoginActivity a = openLogin(true);
        assertEquals("pw1", ((EditText) a.findViewById(R.id.login_password_edit)).getText().toString());
        submit(a, "ann", "pw2", true);
        waitFor(() -> message(a).equals(a.getString(R.string.login_fail_return_0)));
        assertFalse(a.isFinishing());

        Intent data = loginAndGetResult(a, "ann", "pw1");
        assertEquals(2, data.getIntExtra("mstatus", 0));
        assertEquals(online.getStringExtra("mSessionId"), data.getStringExtra("mSessionId"));
    }

    @Test
    public void regionAboutLinksAndOfflineEnterButton() {
        LoginActivity a = openLogin(true);
        View main = a.findViewById(R.id.login_new_layout_main);
        View region = a.findViewById(R.id.login_new_layout_region);
        a.findViewById(R.id.login_new_region_switch).performClick();
        assertEquals(View.VISIBLE, region.getVisibility());
        assertEquals(View.INVISIBLE, main.getVisibility());
        // Choosing region_gdec_radio clears region_forclass_radio, stores "tjjy" as
        // KEY_LOGIN_REGION and makes the switch label start with the Tianjin string.
        a.findViewById(R.id.region_gdec_radio).performClick();
        assertFalse(((RadioButton) a.findViewById(R.id.region_forclass_radio)).isChecked());
        assertEquals("tjjy", context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                .getString("KEY_LOGIN_REGION", ""));
        assertTrue(((TextView) a.findViewById(R.id.login_new_region_switch)).getText().toString()
                .startsWith(a.getString(R.string.str_login_new_region_tianjin)));
        a.findViewById(R.id.login_new_region_button).performClick();
        assertEquals(View.VISIBLE, main.getVisibility());

        a.findViewById(R.id.login_new_more).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_new_layout_other).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.login_new_other_copyright)).getText().toString().contains("1.0"));
        // While the about panel is open, back only returns to the main panel and does not finish
        // the activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, main.getVisibility());
        assertFalse(a.isFinishing());

        ((CheckBox) a.findViewById(R.id.login_rem_checkbox)).setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_rem_hint_text).getVisibility());

        ShadowActivity sa = shadowOf(a);
        // With the account server, the register and forgot links open the same page with module
        // zhzc and zhmm. On the RSA path, register opens a different signup address.
        a.findViewById(R.id.login_register_text).performClick();
        assertEquals("http://www.partner.example/Student/ViewRouter?module=zhzc", sa.getNextStartedActivity().getDataString());
        a.findViewById(R.id.login_forget_text).performClick();
        assertEquals("http://www.partner.example/Student/ViewRouter?module=zhmm", sa.getNextStartedActivity().getDataString());
        LoginActivity rsa = openLogin(false);
        rsa.findViewById(R.id.login_register_text).performClick();
        assertTrue(shadowOf(rsa).getNextStartedActivity().getDataString().startsWith("http://account.vendor.example/signup"));

        assertEquals(View.VISIBLE, a.findViewById(R.id.login_enter_button).getVisibility());
        goOffline();
        LoginActivity offline = openLogin(true);
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.login_enter_button).getVisibility());
    }

    /** As MainActivity.openLoginInfo after a login. */
    private LoginInfoActivity openLoginInfo(Intent login, String zznUserInfoJson) {
        Intent intent = new Intent(context, LoginInfoActivity.class);
        intent.putExtras(login);
        intent.putExtra("mZZNUserInfoObj", zznUserInfoJson);
        intent.putExtra("yhxx", server.accountUrl() + "yhxx?session=");
        intent.putExtra("KEY_ZZN_ACCOUNT_URL", server.accountUrl());
        return Robolectric.buildActivity(LoginInfoActivity.class, intent).setup().get();
    }

    @Test
    public void userInfoShowsTheUserAndLogoutForgetsThemIfAsked() throws Exception {
        Intent login = loginAndGetResult(openLogin(true), "ann", "pw1");
        // The account is also put in the database, so the clearing logout below can be seen
        // removing it from there too.
        UserInfo dbUser = new UserInfo();
        dbUser.setUsername("ann");
        dbUser.setPassword("pw1");
        UserInfoDao.saveUser(context, dbUser);

        LoginInfoActivity a = openLoginInfo(login, login.getStringExtra("mZZNUserInfoObj"));
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.logout_name_text)).getText().toString());
        assertEquals("ann", ((TextView) a.findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals(a.getString(R.string.str_login_info_status_online),
                ((TextView) a.findViewById(R.id.textViewStatus)).getText().toString());
        assertEquals("student", ((TextView) a.findViewById(R.id.textViewUserrole)).getText().toString());
        assertEquals("Class 3", ((TextView) a.findViewById(R.id.textViewUserclass)).getText().toString());
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.username_head_image)).getDrawable());

        // A plain logout returns RESULT_OK and keeps the saved account. Only the clear checkbox
        // makes logout remove it from preferences and the database.
        a.findViewById(R.id.login_out_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(savedUsers().contains("\"u1001\""));

        LoginInfoActivity b = openLoginInfo(login, login.getStringExtra("mZZNUserInfoObj"));
        ((CheckBox) b.findViewById(R.id.logout_clear_checkbox)).setChecked(true);
        b.findViewById(R.id.login_out_button).performClick();
        assertTrue(b.isFinishing());
        assertFalse(savedUsers().contains("\"u1001\""));
        assertNull(UserInfoDao.findUser(context, "ann"));
    }

    @Test
    public void avatarOpensTheProfilePageAndItsReturnRefreshesTheUser() throws Exception {
        Intent login = loginAndGetResult(openLogin(true), "ann", "pw1");
        LoginInfoActivity a = openLoginInfo(login, login.getStringExtra("mZZNUserInfoObj"));
        a.findViewById(R.id.username_head_image).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The profile page URL is the yhxx base with the login's session id appended.
        assertEquals(server.accountUrl() + "yhxx?session=" + login.getStringExtra("mSessionId"),
                web.getStringExtra(WebActivity.KEY_URL));

        // Renaming the account on the server lets the refresh after the page returns be told apart
        // from the old data.
        ann.realName = "Ann Smith"; // changed on the profile page
        // A RESULT_OK return with KEY_WEB_RET true makes the activity fetch the user again. The
        // wait ends only when the new name is shown and the small progress spinner is no longer
        // visible.
        shadowOf(a).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra(WebActivity.KEY_WEB_RET, true));
        TextView name = a.findViewById(R.id.logout_name_text);
        waitFor(() -> name.getText().toString().equals("Ann Smith")
                && a.findViewById(R.id.progress_small).getVisibility() != View.VISIBLE);
        assertTrue(savedUsers().contains("Ann Smith"));
        a.onBackPressed();
        // Back gives RESULT_CANCELED, but the result intent still carries the refreshed user JSON.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("mZZNUserInfoObj").contains("Ann Smith"));
    }

    @Test
    public void profileRulesForOtherRegionsAndMissingUserInfo() throws Exception {
        Intent login = loginAndGetResult(openLogin(true), "ann", "pw1");
        ZZNUserInfoObj obj = new Gson().fromJson(login.getStringExtra("mZZNUserInfoObj"), ZZNUserInfoObj.class);
        // For region "tjjy", clicking the name opens no profile page.
        obj.mLoginRegion = "tjjy";
        LoginInfoActivity other = openLoginInfo(login, new Gson().toJson(obj));
        other.findViewById(R.id.logout_name_text).performClick();
        assertNull(shadowOf(other).getNextStartedActivity());

        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().clear().commit();
        // With preferences cleared and an empty user JSON, clicking the name still opens the web
        // page. After it returns, the spinner must end GONE rather than stay up.
        LoginInfoActivity bare = openLoginInfo(login, "");
        bare.findViewById(R.id.logout_name_text).performClick();
        Intent web = shadowOf(bare).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        shadowOf(bare).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra(WebActivity.KEY_WEB_RET, true));
        waitFor(() -> bare.findViewById(R.id.progress_small).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, bare.findViewById(R.id.progress_small).getVisibility());
    }

    @Test
    public void webPageLoadsItsUrlAndBackReportsTheReturn() {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.KEY_URL, server.accountUrl() + "yhxx?session=s1");
        // With WEB_TYPE_LOAD_POST_URL the view's last loaded URL must be exactly KEY_URL. Back
        // then finishes with RESULT_OK and KEY_WEB_RET true.
        intent.putExtra(WebActivity.KEY_WEB_TYPE, WebActivity.WEB_TYPE_LOAD_POST_URL);
        WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(server.accountUrl() + "yhxx?session=s1", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(WebActivity.KEY_WEB_RET, false));
    }

    @Test
    public void backgroundLoginWithNameAndPasswordOrToken() throws Exception {
        List<Object> results = new ArrayList<>();
        // The handler runs on the main looper, so waitFor's idling delivers its messages. Only
        // what 2023, the code passed to startLogin, records msg.obj; any other code records
        // "unexpected".
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what == 2023 ? msg.obj : "unexpected");
            }
        };
        LoginHelper.startLogin(context, handler, 2023, null, "ann", "pw1", "local", server.accountUrl());
        waitFor(() -> results.size() == 1);
        ZZNUserInfoObj user = (ZZNUserInfoObj) results.get(0);
        assertEquals("u1001", user.mZZNUserInfo.userid);
        assertEquals("Class 3", user.mZZNClassInfo.classname);
        assertTrue(new File(user.mZZNUserInfo.avatar).length() > 0);

        // A login with the token from the first result gives a user with a new session. An unknown
        // token gives a null object.
        LoginHelper.startLogin(context, handler, 2023, user.mZZNLoginInfo.token, null, null, "local", server.accountUrl());
        waitFor(() -> results.size() == 2);
        assertNotEquals(user.mZZNLoginInfo.session, ((ZZNUserInfoObj) results.get(1)).mZZNLoginInfo.session);

        LoginHelper.startLogin(context, handler, 2023, "no-such-token", null, null, "local", server.accountUrl());
        waitFor(() -> results.size() == 3);
        assertNull(results.get(2));
    }
}

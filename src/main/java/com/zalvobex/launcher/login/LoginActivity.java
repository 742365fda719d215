/*
 * Shows a login screen that signs a user in along one of two paths and returns the session details
 * to the caller. With no account URL in the launching intent, a LoginThread is started with
 * statusHandler; with one, loginWithUrl posts to that service on a worker thread and reports to
 * loginResultHandler. Success or a matching offline quick login ends in finishWithResult or
 * finishWithSavedUser, which put the session fields into the result Intent, write preferences
 * under "PREFERENCES" and finish. Saved accounts feed an avatar ViewPager whose page selection
 * fills in the username, password and region fields. Four stacked layouts act as pages switched by
 * showPage, and a broadcast receiver swaps the login and Wi-Fi buttons as connectivity changes.
 */
package com.zalvobex.launcher.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvobex.launcher.custom.RoundImageView;
import com.zalvobex.launcher.userinfo.UserInfo;
import com.zalvobex.launcher.userinfo.UserInfoDao;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser.ZZNClassInfo;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser.ZZNErrInfo;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser.ZZNLoginInfo;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser.ZZNUserInfo;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser.ZZNUserInfoObj;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pep.platform.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity which displays a login screen to the user, offering registration as well.
 */
public class LoginActivity extends Activity {

    /**
     * Saved accounts shown as avatar pages, in the same order as the pager's pages, so
     * onPageSelected reads the entry at the selected position. loadAccountList rebuilds it and
     * addAccount appends to it; entries are not de-duplicated.
     */
    private ArrayList<AccountEntry> accounts;

    private Button otherButton;
    private TextView failInfoText;
    private Button failBtn;

    private TextView messageText; // 消息文本
    private TextView rememberHintText; // 记住密码提示

    private ProgressBar progressBar; // 进度条

    private RoundImageView avatarImage;
    private ViewPager avatarPager;

    private RadioButton forClassRadio;
    private RadioButton gdecRadio;
    private RadioButton neimengRadio;
    private RadioButton edureRadio;
    private RadioButton spmeduRadio;
    private RadioButton telcomRadio;

    private EditText usernameEdit; // 用户名编辑框
    private EditText passwordEdit; // 密码编辑框
    private CheckBox rememberCheckbox; // 记住密码多选框
    private Button loginButton; // 登录按钮
    private TextView registerText; // 注册文本

    private TextView forgetText; // 忘记密码文本

    // 网络监听
    private WifiStatusReceiver wifiReceiver;

    /**
     * Preference key for a JSON array of ZZNUserInfoObj used on the account-URL path. saveUser,
     * removeUser, loadLastUser, loadSavedUsers and loadAccountList each parse or rewrite the whole
     * list stored under it.
     */
    private static final String KEY_ZZN_USER = "KEY_ZZN_USER"; // 历史用户信息

    /**
     * True from setLoading until resetLoading; onBackPressed ignores Back while it is set, so the
     * screen stays open during a request.
     */
    private boolean busy = false;

    /**
     * Bound to the thread that creates the activity, so the timer thread in startHintTimer sends
     * message 1 here instead of touching views itself. Message 1 hides the remember-password hint
     * and shows the status line again.
     */
    private Handler hintHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    rememberHintText.setVisibility(View.INVISIBLE);
                    messageText.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Indexed 0 main, 1 region, 2 other, 3 fail, as filled in bindViews; showPage, clickListener,
     * onBackPressed and loginResultHandler all rely on this order.
     */
    private RelativeLayout[] pageLayouts;

    private Button wifiButton;
    private Button regionButton;
    private TextView regionSwitchText;
    private TextView moreText;

    private TextView copyrightText;

    /**
     * Edge-glow objects read from the ViewPager's private fields by reflection in setupPager. They
     * stay null if that lookup fails, and onPageScrolled then leaves the glow alone.
     */
    private android.support.v4.widget.EdgeEffectCompat leftEdgeEffect;
    private android.support.v4.widget.EdgeEffectCompat rightEdgeEffect;

    private String userName; // 用户名
    private String password; // 密码
    private String nickName; // 昵称
    private String realName; // 真实名称
    private String encryptedUserName; // 用户名加密
    private String headImageUrl; // 头像地址
    private String sessionId; // 会话ID
    private String desKey; // des密钥
    private String publicKey; // 公钥
    private String userId; // 用户ID

    // 定时器
    private Timer timer;
    private TimerTask timerTask;

    /**
     * loginWithUrl uses the token endpoint only when accountToken, accountSecret and accountCode
     * are all non-empty; otherwise it posts the typed username and password.
     */
    private String accountToken;
    private String accountSecret;
    private String accountCode;
    /**
     * Empty (or null) selects the LoginThread path, UserInfoDao storage and the default register
     * and forgot-password pages. Non-empty selects loginWithUrl, the KEY_ZZN_USER list and the
     * alternate pages. onCreate sets it from the intent.
     */
    private String accountUrl = "";
    /**
     * User from the last successful URL-path login or quick login; finishWithSavedUser serializes
     * it into the result as JSON.
     */
    private ZZNUserInfoObj userInfoObj;

    /**
     * Sorts newest first: compare returns 1 when lhs has the smaller mLoginTime, so larger login
     * times sort earlier. For example, times 5 and 9 end up ordered 9, 5. Both arguments are cast
     * to ZZNUserInfoObj, so it can only sort lists of that type.
     */
    public static class LoginTimeComparator implements Comparator<Object> {
        public int compare(Object lhs, Object rhs) {
            return (((ZZNUserInfoObj)lhs).mLoginTime < ((ZZNUserInfoObj)rhs).mLoginTime) ? 1 : -1;
        }
    }

    /**
     * 选择登录区域
     */
    private void onRegionSwitched(boolean local) {
    }

    /**
     * 结束当前页面
     * finishWithResult
     *
     * @param success 是否成功
     */
    private void finishWithResult(boolean success, int status) {
        // Clears the status line before the screen closes.
        showMessage("");

        Intent data = new Intent();

        // The editor is opened for both outcomes because KEY_REM_PSWD below is written either way.
        SharedPreferences.Editor sharedEditor = LoginActivity.this.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit();

        if (success) {
            // The status is 1 when called from handleLoginBundle after a network login and 2 when
            // called from tryQuickLogin with stored data.
            data.putExtra("mstatus", status);
            data.putExtra("mUserName", userName);
            data.putExtra("mPswdName", password);
            data.putExtra("mNickName", nickName);
            data.putExtra("mRealName", realName);
            data.putExtra("usernamehexencr", encryptedUserName);
            data.putExtra("mHeadImg", headImageUrl);
            data.putExtra("mSessionId", sessionId);
            data.putExtra("mDesKey", desKey);
            data.putExtra("mPublicKey", publicKey); // 加密密钥
            data.putExtra("mUID", userId);
            this.setResult(RESULT_OK, data);

            sharedEditor.putString("KEY_USERNAME", userName);
            // The password is stored only when remember is checked. Otherwise an empty string
            // overwrites any password saved earlier, so restoreLoginState has nothing to refill.
            sharedEditor.putString("KEY_PASSWORD", rememberCheckbox.isChecked() ? password : "");
            sharedEditor.putString("KEY_NICKNAME", nickName);
            sharedEditor.putString("KEY_REALNAME", realName);
            sharedEditor.putString("KEY_HEXENCUSER", encryptedUserName);
            sharedEditor.putString("KEY_HEADIMG", headImageUrl);
            sharedEditor.putString("KEY_SESSIONID", sessionId);
            sharedEditor.putString("KEY_DESKEY", desKey);
            sharedEditor.putString("KEY_PUBLICKEY", publicKey);
            sharedEditor.putString("KEY_UID", userId);
        } else {

            // On failure every string extra is blanked and mstatus is 0, yet the result code is
            // still RESULT_OK, so the caller has to check mstatus to tell the outcomes apart.
            data.putExtra("mstatus", 0);
            data.putExtra("mUserName", "");
            data.putExtra("mPswdName", "");
            data.putExtra("mNickName", "");
            data.putExtra("mRealName", "");
            data.putExtra("usernamehexencr", "");
            data.putExtra("mHeadImg", "");
            data.putExtra("mSessionId", "");
            data.putExtra("mDesKey", "");
            data.putExtra("mPublicKey", "");
            data.putExtra("mUID", "");
            this.setResult(RESULT_OK, data);
        }

        // Written on both outcomes so restoreLoginState reads back the last checkbox state.
        sharedEditor.putBoolean("KEY_REM_PSWD", rememberCheckbox.isChecked());

        // commit writes synchronously, so the values are stored before finish runs.
        sharedEditor.commit();

        LoginActivity.this.finish();
    }

    /**
     * Carries the same extras as finishWithResult and adds the user object as JSON. Unlike
     * finishWithResult, it writes only KEY_REM_PSWD to preferences; on this path the user list is
     * kept by saveUser and removeUser before it is called.
     */
    private void finishWithSavedUser(boolean success, int status) {
        showMessage("");

        Intent data = new Intent();

        if (success) {
            data.putExtra("mstatus", status);
            data.putExtra("mUserName", userName);
            data.putExtra("mPswdName", password);
            data.putExtra("mNickName", nickName);
            data.putExtra("mRealName", realName);
            data.putExtra("usernamehexencr", encryptedUserName);
            data.putExtra("mHeadImg", headImageUrl);
            data.putExtra("mSessionId", sessionId);
            data.putExtra("mDesKey", desKey);
            data.putExtra("mPublicKey", publicKey); // 加密密钥
            data.putExtra("mUID", userId);
        } else {
            data.putExtra("mstatus", 0);
            data.putExtra("mUserName", "");
            data.putExtra("mPswdName", "");
            data.putExtra("mNickName", "");
            data.putExtra("mRealName", "");
            data.putExtra("usernamehexencr", "");
            data.putExtra("mHeadImg", "");
            data.putExtra("mSessionId", "");
            data.putExtra("mDesKey", "");
            data.putExtra("mPublicKey", "");
            data.putExtra("mUID", "");
        }

        // On failure mZZNUserInfoObj is an empty string, so a receiver can test for emptiness
        // before parsing it with Gson.
        String obj = "";
        if (success) {
            Gson gson = new Gson();
            obj = gson.toJson(userInfoObj);
        }
        data.putExtra("mZZNUserInfoObj", obj);
        this.setResult(RESULT_OK, data);

        SharedPreferences.Editor sharedEditor = LoginActivity.this.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit();
        sharedEditor.putBoolean("KEY_REM_PSWD", rememberCheckbox.isChecked());
        sharedEditor.commit();

        LoginActivity.this.finish();
    }

    /**
     * Adds or refreshes one user in the KEY_ZZN_USER list and writes the list back. With nothing
     * stored yet it writes a one-element list. Otherwise the user is removed if an equal entry
     * exists, appended, and trimUsers keeps the three newest by mLoginTime. contains and remove
     * use ZZNUserInfoObj.equals, so only an equal entry is replaced instead of duplicated.
     */
    public static void saveUser(Context context, ZZNUserInfoObj user) {
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
        if (preferences != null) {
            String usersString = preferences.getString(LoginActivity.KEY_ZZN_USER, "");
            ArrayList<ZZNUserInfoObj> users = null;
            if (!TextUtils.isEmpty(usersString)) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ZZNUserInfoObj elements instead of plain maps.
                Type listType = new TypeToken<ArrayList<ZZNUserInfoObj>>() {}.getType();
                users = new Gson().fromJson(usersString, listType);
                if (users == null || users.isEmpty()) {
                    users = new ArrayList<ZZNUserInfoObj>();
                    users.add(0, user);
                } else {
                    // Removing first means the user appears only once after the append below.
                    if (users.contains(user)) {
                        users.remove(user);
                    }
                    users.add(user);
                }

                // Example: three stored users plus a new one make four; trimUsers sorts them by
                // login time descending and drops the last, so the oldest one is lost.
                trimUsers(users);
            } else {
                users = new ArrayList<ZZNUserInfoObj>();
                users.add(user);
            }

            if (users != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString(LoginActivity.KEY_ZZN_USER, new Gson().toJson(users));
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lists of zero or one element are left untouched. Longer lists are sorted newest first and
     * cut from the tail down to three; for example, five entries lose their two oldest.
     */
    private static void trimUsers(ArrayList<ZZNUserInfoObj> users) {
        if (users.size() > 1) {
            Collections.sort(users, new LoginTimeComparator());
            while (users.size() > 3) {
                users.remove(users.size() - 1);
            }
        }

    }

    /**
     * 改变状态
     * setMessage
     *
     * @param message 信息
     */
    private void showMessage(String message) {
        // Hides the remember-password hint so the message is the one shown; passing "" clears the
        // status line.
        messageText.setText(message);
        rememberHintText.setVisibility(View.INVISIBLE);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses setLoading: clears busy, hides the progress bar and re-enables the inputs.
     * showError, handleLoginBundle and onLoginSuccess call it first, so every handler outcome
     * unlocks the form.
     */
    private void resetLoading() {
        busy = false;
        progressBar.setVisibility(View.INVISIBLE);
        usernameEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        rememberCheckbox.setEnabled(true);
        loginButton.setEnabled(true);
        registerText.setEnabled(true);
    }

    /**
     * 处理登录网络信息
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void handleLoginBundle(Bundle bundle){

        // Reached on the main thread through statusHandler when LoginThread reports status 0.
        // @TargetApi marks the getString(key, default) calls, which Bundle gained in API level 12;
        // missing keys become empty strings rather than null.
        resetLoading();

        userId = bundle.getString("uid", ""); // 用户ID
        nickName = bundle.getString("nickname", ""); // 昵称
        realName = bundle.getString("realname", ""); // 真实名称
        encryptedUserName = bundle.getString("usernamehexencr", ""); // 用户名加密
        sessionId = bundle.getString("sessionid", ""); // Session会话
        desKey = bundle.getString("deskey", ""); // des密钥
        publicKey = bundle.getString("publickey", ""); // 公钥
        headImageUrl = bundle.getString("headimage", ""); // 头像地址
        bundle.getString("fid", "");

        // When remember is checked, the account is added to the in-memory list and a UserInfo with
        // the device MAC is saved through UserInfoDao for tryQuickLogin. Otherwise the stored
        // record for this username is deleted and the password box is cleared.
        if(rememberCheckbox.isChecked()) {
            addAccount(userName, password, "", "");

            UserInfo user = new UserInfo();
            user.setUsername(userName);
            user.setPassword(password);
            user.setUid(userId);
            user.setNickname(nickName);
            user.setRealname(realName);
            user.setHexEncUser(encryptedUserName);
            user.setSessionId(sessionId);
            user.setDesKey(desKey);
            user.setPublicKey(publicKey);
            user.setHeadImg(headImageUrl);
            user.setLocalMac(CommonUtils.getMacAddress(getApplicationContext()));
            UserInfoDao.saveUser(this, user);
        } else {
            UserInfoDao.deleteByUsername(this, userName);
            passwordEdit.setText("");
        }

        // Status 1 tells the caller the login came from the server rather than from stored data.
        finishWithResult(true, 1);
    }

    /**
     * 将光标移到文本末尾
     */
    private void moveCursorToEnd(EditText editText) {
        // Places the caret after the last character; onPageSelected calls it after replacing the
        // text in each box.
        Editable etable = editText.getText();
        Selection.setSelection(etable, etable.length());
    }

    /**
     * 设置progressBar状态
     * 以及禁用部分控件
     * setLoading
     */
    private void setLoading() {
        // busy makes onBackPressed ignore Back, and disabling the inputs stops edits or a second
        // login while the request runs.
        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        usernameEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        rememberCheckbox.setEnabled(false);
        loginButton.setEnabled(false);
        registerText.setEnabled(false);
    }

    /**
     * 已保存的账号
     */
    class AccountEntry {
        public String accountName;
        public String password;
        /**
         * A region code of the kind selectRegion understands; it is empty for UserInfoDao accounts
         * and then treated as "local".
         */
        public String region;
        /**
         * A local file path decoded by refreshAvatars; it is empty for UserInfoDao accounts and
         * then the default avatar drawable is used.
         */
        public String avatar;

        AccountEntry(String accountName, String password, String region, String avatar) {
            this.accountName = accountName;
            this.password = password;
            this.region = region;
            this.avatar = avatar;
        }
    }

    /**
     * Rewrites the KEY_ZZN_USER list without the given user. Nothing is written when the list is
     * absent, empty or holds no equal entry; matching uses ZZNUserInfoObj.equals.
     */
    private void removeUser(ZZNUserInfoObj user) {
        SharedPreferences preferences = getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
        if (preferences != null) {
            String usersString = preferences.getString(LoginActivity.KEY_ZZN_USER, "");
            ArrayList<ZZNUserInfoObj> users = null;
            if (!TextUtils.isEmpty(usersString)) {
                Type listType = new TypeToken<ArrayList<ZZNUserInfoObj>>() {}.getType();
                users = new Gson().fromJson(usersString, listType);
                if (users != null && !users.isEmpty()) {
                    if (users.contains(user)) {
                        if (users.remove(user)) {
                            SharedPreferences.Editor editor = preferences.edit();
                            if (editor != null) {
                                editor.putString(LoginActivity.KEY_ZZN_USER, new Gson().toJson(users));
                                editor.commit();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores empty names and creates the list on first use. An existing name is appended again,
     * not replaced.
     */
    private void addAccount(String accountName, String password, String region, String avatar) {
        if (TextUtils.isEmpty(accountName)) {
            return;
        }

        if (accounts == null) {
            accounts = new ArrayList<AccountEntry>();
            accounts.clear();
        }
        accounts.add(new AccountEntry(accountName, password, region, avatar));
    }

    /**
     * 初始化
     * init_ui
     */
    private void initViews() {
        // Must run after setContentView and before restoreLoginState, which reads the fields found
        // here. bindViews at the end finds the page widgets.
        usernameEdit = (EditText) findViewById(R.id.login_username_edit);
        passwordEdit = (EditText) findViewById(R.id.login_password_edit);
        rememberCheckbox = (CheckBox) findViewById(R.id.login_rem_checkbox);
        rememberHintText = (TextView) findViewById(R.id.login_rem_hint_text);

        // The listener reads messageText, which is assigned only below; this is fine because it
        // fires only after initViews returns. Checking shows the hint and starts a two-second
        // timer after which hintHandler swaps back; unchecking restores the message at once.
        rememberCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rememberHintText.setVisibility(View.VISIBLE);
                    messageText.setVisibility(View.INVISIBLE);
                    messageText.setText("");

                    startHintTimer();
                } else {
                    rememberHintText.setVisibility(View.INVISIBLE);
                    messageText.setVisibility(View.VISIBLE);
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress_small_title);
        messageText = (TextView) findViewById(R.id.login_message_text);

        // Enter or D-pad center in the password box starts a login.
        passwordEdit.setOnKeyListener(enterKeyListener);

        loginButton = (Button) findViewById(R.id.login_enter_button);
        // Online, a full login runs. Offline, tryQuickLogin is tried first with the typed
        // credentials, and attemptLogin runs only if no stored account matches.
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkConnected(LoginActivity.this)) {
                    attemptLogin();
                } else {
                    if (!tryQuickLogin()) {
                        attemptLogin();
                    }
                }
            }
        });
        TextView sepLineText = (TextView) findViewById(R.id.login_sepline_text);
        registerText = (TextView) findViewById(R.id.login_register_text);
        registerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-up page in a browser with a "zh" or "en" language suffix; a
                // different fixed page replaces it whenever accountUrl is set.
                String webUrl = "http://account.vendor.example/signup?s=zp&lg=";
                webUrl += DeviceUtils.isChineseLanguage() ? "zh" : "en";

                Uri addressUri = Uri.parse(webUrl);
                if (!TextUtils.isEmpty(accountUrl)) {
                    addressUri = Uri.parse("http://www.partner.example/Student/ViewRouter?module=zhzc");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, addressUri);
                startActivity(intent);
            }

        });

        forgetText = (TextView) findViewById(R.id.login_forget_text);
        forgetText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as registration: a forgot-password page with a language suffix,
                // replaced by the alternate page when accountUrl is set.
                String webUrl = "http://account.vendor.example/account/FindPWD?lg=";
                webUrl += DeviceUtils.isChineseLanguage() ? "zh" : "en";

                Uri addressUri = Uri.parse(webUrl);
                if (!TextUtils.isEmpty(accountUrl)) {
                    addressUri = Uri.parse("http://www.partner.example/Student/ViewRouter?module=zhmm");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, addressUri);
                startActivity(intent);
            }
        });
        bindViews();
    }

    /**
     * Returns the first stored user, or null when nothing is stored. Because saveUser sorts any
     * list of two or more newest first, this is the most recent login.
     */
    private ZZNUserInfoObj loadLastUser(SharedPreferences sharedPreferences) {
        String usersString = sharedPreferences.getString(LoginActivity.KEY_ZZN_USER, "");
        ArrayList<ZZNUserInfoObj> users;
        if (!TextUtils.isEmpty(usersString)) {
            Type listType = new TypeToken<ArrayList<ZZNUserInfoObj>>() {}.getType();
            users = new Gson().fromJson(usersString, listType);
            if (users != null && !users.isEmpty()) {
                return users.get(0);
            }
        }

        return null;
    }

    /**
     * With no accounts it hides the pager and shows the single avatar image. Otherwise it inflates
     * one RoundImageView per account in list order, so page index equals account index. It falls
     * back to the default drawable when the avatar path is empty or decodeBitmapFile returns null.
     */
    private void refreshAvatars() {
        if (accounts == null || accounts.isEmpty()) {
            avatarPager.setVisibility(View.GONE);
            avatarImage.setVisibility(View.VISIBLE);
            return;
        }

        ArrayList<View> views = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        for (AccountEntry account : accounts) {
            RoundImageView imageView = (RoundImageView) inflater.inflate(R.layout.avatar_round_image, null);
            if (account != null && !TextUtils.isEmpty(account.avatar)) {
                Bitmap bitmap = CommonUtils.decodeBitmapFile(account.avatar);
                imageView.setImageBitmap(bitmap);
                if (bitmap == null) {
                    imageView.setBackgroundResource(R.drawable.login_new_avatar_default);
                }
            } else {
                imageView.setBackgroundResource(R.drawable.login_new_avatar_default);
            }
            views.add(imageView);
        }

        avatarPager.setAdapter(new ViewListPagerAdapter(views));
        avatarPager.setCurrentItem(0);
    }

    /**
     * Fills the form from the last session and then always calls setupPager. When regions are
     * enabled, the saved region (default "local") is applied and written back. The username and
     * password come from the flat KEY_USERNAME and KEY_PASSWORD keys on the default path, or from
     * the newest KEY_ZZN_USER entry on the account-URL path.
     */
    private void restoreLoginState() {
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String lastLoginRegion = "local";
            String savedUserName;
            if (AppConfig.loginRegionsEnabled) {
                lastLoginRegion = sharedPreferences.getString("KEY_LOGIN_REGION", "");
                if (TextUtils.isEmpty(lastLoginRegion)) {
                    lastLoginRegion = "local";
                }

                selectRegion(lastLoginRegion);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("KEY_LOGIN_REGION", lastLoginRegion);
                    editor.commit();
                }
            }

            if (TextUtils.isEmpty(accountUrl)) {

                savedUserName = sharedPreferences.getString("KEY_USERNAME", ""); // 用户名

                final boolean rememberPassword = sharedPreferences.getBoolean("KEY_REM_PSWD", false);
                // setChecked fires the remember listener, so a restored true also shows the hint
                // and starts the hint timer.
                rememberCheckbox.setChecked(rememberPassword);
                if(rememberPassword){
                    String password = sharedPreferences.getString("KEY_PASSWORD", "");
                    if (!password.isEmpty()) {
                        passwordEdit.setText(password);
                        Editable etable = passwordEdit.getText();
                        Selection.setSelection(etable, etable.length());
                    }
                }

                if(!savedUserName.isEmpty()) {
                    usernameEdit.setText(savedUserName);
                    Editable etable = usernameEdit.getText();
                    Selection.setSelection(etable, etable.length());
                }
            } else {
                ZZNUserInfoObj user = loadLastUser(sharedPreferences);
                if (user != null) {
                    savedUserName = user.mUserName;
                    final boolean rememberPassword = sharedPreferences.getBoolean("KEY_REM_PSWD", false);
                    rememberCheckbox.setChecked(rememberPassword);
                    if(rememberPassword){
                        String password = user.mPassword;
                        if (!password.isEmpty()) {
                            passwordEdit.setText(password);
                            Editable etable = passwordEdit.getText();
                            Selection.setSelection(etable, etable.length());
                        }
                    }

                    if(!savedUserName.isEmpty()) {
                        usernameEdit.setText(savedUserName);
                        Editable etable = usernameEdit.getText();
                        Selection.setSelection(etable, etable.length());
                    }

                    // On the account-URL path the stored user's own region overrides the one
                    // applied at the top, and it is saved as the current region.
                    if (AppConfig.loginRegionsEnabled) {
                        lastLoginRegion = user.mLoginRegion;
                        if (TextUtils.isEmpty(lastLoginRegion)) {
                            lastLoginRegion = "local";
                        }

                        selectRegion(lastLoginRegion);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {
                            editor.putString("KEY_LOGIN_REGION", lastLoginRegion);
                            editor.commit();
                        }
                    }
                }
            }
        }

        setupPager();
    }

    /**
     * The parameter means show the Wi-Fi button: true shows Wi-Fi and hides login, false does the
     * reverse, so exactly one of the two is visible.
     */
    private void setLoginButtonVisible(boolean visible) {
        wifiButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        loginButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 显示错误信息
     * setError
     *
     * @param error 错误信息
     */
    private void showError(String error) {
        // Also calls resetLoading, so the inputs are usable again after any failure.
        showMessage(error);
        resetLoading();
    }

    /**
     * Maps a region code to its radio button; unknown codes change nothing. Checking a radio fires
     * regionCheckListener, which unchecks the others, saves KEY_LOGIN_REGION and updates the
     * switch text. Only "local" passes true to onRegionSwitched.
     */
    private void selectRegion(String region) {
        if ("local".equals(region)) {
            forClassRadio.setChecked(true);
            onRegionSwitched(true);
        } else if ("tjjy".equals(region)){
            gdecRadio.setChecked(true);
            onRegionSwitched(false);
        } else if ("nmpep".equals(region)){
            neimengRadio.setChecked(true);
            onRegionSwitched(false);
        } else if("gdxkc_edures".equals(region)) {
            edureRadio.setChecked(true);
            onRegionSwitched(false);
        } else if("gdxkc_spmedu".equals(region)) {
            spmeduRadio.setChecked(true);
            onRegionSwitched(false);
        } else if("gdxkc_telcom".equals(region)) {
            telcomRadio.setChecked(true);
            onRegionSwitched(false);
        }
    }

    /**
     * Receives LoginThread's result as an int "status" in the message data: -2 means bad
     * credentials, -1 a network error, 0 success, and any other value a generic failure.
     */
    private final Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int status = bundle.getInt("status");
            switch (status) {
                case -2:
                    showError(getString(R.string.login_status_invalid_username_or_password));
                    break;
                case -1:
                    showError(getString(R.string.login_status_network_connection_error));
                    // After a network error it tries the typed credentials against stored data; on
                    // a match the activity finishes with status 2, otherwise the error stays
                    // shown.
                    tryQuickLogin();
                    break;
                case 0:
                    handleLoginBundle(bundle);
                    break;
                default:
                    showError(getString(R.string.login_status_failure));
                    break;
            }
        }
    };

    /**
     * Receives loginWithUrl's single result message: what 2001 carries a ZZNErrInfo (null gives a
     * generic failure), and 2002 carries the logged-in ZZNUserInfoObj.
     */
    private final Handler loginResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2001:
                    ZZNErrInfo errInfo = (ZZNErrInfo) msg.obj;
                    if (errInfo != null) {
                        showError(errInfo.mMsg);

                        if (ZZNErrInfo.ERR_USERNAME.equals(errInfo.mCode) || ZZNErrInfo.ERR_PASSWORD.equals(errInfo.mCode)) {
                            // A username or password error code also slides to the fail page,
                            // index 3, whose buttons lead to the region page or back to the main
                            // page.
                            showPage(3, 1);
                        }
                    } else {
                        showError(getString(R.string.login_status_failure));
                    }
                    break;
                case 2002:
                    ZZNUserInfoObj userInfo = (ZZNUserInfoObj)msg.obj;
                    onLoginSuccess(userInfo);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Copies the session fields from the server objects; the encrypted name and key fields have no
     * source on this path and are set empty. It signs the user id in to analytics, then saves the
     * user when remember is checked or removes the stored entry and clears the password, and
     * finishes with status 1.
     */
    private void onLoginSuccess(ZZNUserInfoObj userInfo) {
        resetLoading();

        userInfoObj = userInfo;

        userId = userInfoObj.mZZNUserInfo.userid;
        nickName = userInfoObj.mZZNUserInfo.loginname;
        realName = userInfoObj.mZZNUserInfo.realname;
        encryptedUserName = "";
        sessionId = userInfoObj.mZZNLoginInfo.session;
        desKey = ""; // des密钥
        publicKey = ""; // 公钥
        headImageUrl = userInfoObj.mZZNUserInfo.avatar; // 头像地址
        MobclickAgent.onProfileSignIn(userId);

        if (rememberCheckbox.isChecked()) {
            saveUser(this, userInfo);
        } else {
            removeUser(userInfo);
            passwordEdit.setText("");
        }

        finishWithSavedUser(true, 1);
    }

    /**
     * Starts the login when the enter key is released in the password field.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the down and up events of Enter are consumed so they get no default handling,
            // and the login starts only on ACTION_UP, so one press starts one login.
            if( (keyCode ==KeyEvent.KEYCODE_ENTER || keyCode ==KeyEvent.KEYCODE_DPAD_CENTER) ){
                if (event.getAction() ==KeyEvent.ACTION_UP){
                    attemptLogin();
                }
                return true;

            }
            return false;
        }
    };

    /**
     * set loginButton visible change
     *
     */
    public class WifiStatusReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // getNetworkInfo can return null for a network type the device lacks, hence the null
            // checks. A connected mobile or Wi-Fi network shows the login button; otherwise the
            // Wi-Fi picker button is shown.
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mobileInfo != null && mobileInfo.isConnected() || wifiInfo != null && wifiInfo.isConnected()) {
                setLoginButtonVisible(false);
            } else {
                setLoginButtonVisible(true);
            }
        }
    }

    /**
     * Runs the whole request chain on a new thread and touches no views; the outcome always
     * reaches loginResultHandler as exactly one message. Login goes to the service URL, then
     * getuserinfo and getclass go to the original URL with the returned session. The avatar is
     * downloaded before the success message is built.
     */
    private void loginWithUrl(final String url) {
        new Thread() {
            public void run() {
                Message loginMsg;
                SharedPreferences sharedPref;
                // The region comes from preferences when regions are enabled, and "local"
                // otherwise; on the token path it is replaced by accountSecret. It is stored in
                // the user object and prefixes the avatar cache name.
                String loginRegion = "local";
                if(AppConfig.loginRegionsEnabled) {
                    sharedPref = getSharedPreferences("PREFERENCES",Context.MODE_PRIVATE);
                    if (sharedPref != null) {
                        loginRegion = sharedPref.getString("KEY_LOGIN_REGION", "local");
                        if (!"local".equals(loginRegion)) {
                        }
                    }
                }

                // Login endpoints live beside the account service: a URL ending in
                // "ZZNAccount.asmx/" becomes one ending in "ANAService.asmx/", and
                // "LoginMyPepToken" or "LoginMyPepTJAccount" is appended to that.
                String serviceUrl = url.replace("ZZNAccount.asmx/", "ANAService.asmx/");
                String postUrl = null;
                String loginResult = null;
                if (DeviceUtils.allThreeNotEmpty(accountToken, accountSecret, accountCode)) {
                    loginRegion = accountSecret;
                    postUrl = serviceUrl + "LoginMyPepToken";
                    loginResult = HttpHelper.postWithToken(LoginActivity.this, postUrl, accountToken, accountSecret);
                } else {
                    postUrl = serviceUrl + "LoginMyPepTJAccount";
                    loginResult = HttpHelper.postWithCredentials(LoginActivity.this, postUrl, userName, password, loginRegion);
                }

                // Each stage must report RET_OK before the next one runs; the first failing
                // stage's response is parsed into the ZZNErrInfo sent as what 2001.
                if (!TextUtils.isEmpty(loginResult) && UserInfoParser.RET_OK.equals(UserInfoParser.getRetValue(loginResult))) {
                    ZZNLoginInfo loginInfo = UserInfoParser.getLoginInfo(loginResult);
                    if (loginInfo != null && !TextUtils.isEmpty(loginInfo.session)) {
                        String userInfoResult = HttpHelper.postSessionQuery(LoginActivity.this, url + "getuserinfo", loginInfo.session);
                        if (UserInfoParser.RET_OK.equals(UserInfoParser.getRetValue(userInfoResult))) {
                            ZZNUserInfo userInfo = UserInfoParser.getUserInfo(userInfoResult);
                            if (userInfo != null && !TextUtils.isEmpty(userInfo.userid)) {
                                String avatarUrl = LoginHelper.buildAvatarUrl(url, userInfo.userid, userInfo.avatar);
                                // Example: region "tjjy" and user id "42" give the cache name
                                // "tjjy_42"; downloadImage's return value replaces the avatar
                                // field, so the avatar is read later as a local path.
                                String cachedFileName = loginRegion + "_" + userInfo.userid;
                                userInfo.avatar = LoginThread.downloadImage(avatarUrl, cachedFileName);

                                String classInfoResult = HttpHelper.postWithSession(LoginActivity.this,
                                        url + "getclass", loginInfo.session);
                                // Class info is optional: if that call fails, classInfo stays null
                                // and the login still succeeds.
                                ZZNClassInfo classInfo = null;
                                if (UserInfoParser.RET_OK.equals(UserInfoParser.getRetValue(classInfoResult))) {
                                    classInfo = UserInfoParser.getClassInfo(classInfoResult);
                                }

                                // The message object also keeps the typed username, password and
                                // region, which saveUser persists and tryQuickLogin later matches.
                                loginMsg = loginResultHandler.obtainMessage(
                                        2002,
                                        new ZZNUserInfoObj(loginInfo,
                                                userInfo, classInfo, userName,
                                                password, loginRegion));
                            } else {
                                // Here user info came back RET_OK but had no user id, so it is
                                // treated as a failure.
                                ZZNErrInfo errInfo = UserInfoParser.getErrorInfo(LoginActivity.this, userInfoResult);
                                loginMsg = loginResultHandler.obtainMessage(
                                        2001, errInfo);
                            }
                        } else {
                            ZZNErrInfo errInfo = UserInfoParser.getErrorInfo(LoginActivity.this, userInfoResult);
                            loginMsg = loginResultHandler.obtainMessage(
                                    2001, errInfo);
                        }
                    } else {
                        ZZNErrInfo errInfo = UserInfoParser.getErrorInfo(LoginActivity.this, loginResult);
                        loginMsg = loginResultHandler.obtainMessage(
                                2001, errInfo);
                    }
                } else {
                    ZZNErrInfo errInfo = UserInfoParser.getErrorInfo(LoginActivity.this, loginResult);
                    loginMsg = loginResultHandler.obtainMessage(
                            2001, errInfo);
                }

                loginResultHandler.sendMessage(loginMsg);
            }
        }.start();
    }

    /**
     * Copies the boxes into userName and password, which both login paths and the finish methods
     * read. If either is empty, a message is shown and no request starts; otherwise the form is
     * locked and the path is chosen by accountUrl.
     */
    private void attemptLogin() {
        showMessage(getString(R.string.login_status_login));

        userName = usernameEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (TextUtils.isEmpty(userName) | TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.login_status_null_username_or_password));
            return;
        }
        beginLogin();
        Thread thread = null;

        if (!TextUtils.isEmpty(accountUrl)) {
            loginWithUrl(accountUrl);
        } else {
            thread = new LoginThread(LoginActivity.this, userName, password, statusHandler);
            thread.start();
        }
    }

    private void beginLogin() {
        setLoading();
    }

    /**
     * Unchecks every region radio except the given one, which keeps a single region checked. The
     * uncheck callbacks reach regionCheckListener with isChecked false and do nothing.
     */
    private void checkRegionRadio(int checkedId) {
        int[] ids = {
                R.id.region_forclass_radio,
                R.id.region_gdec_radio,
                R.id.region_neimeng_radio,
                R.id.region_edures_radio,
                R.id.region_spmedu_radio,
                R.id.region_telcom_radio
        };

        for(int i=0; i<ids.length; ++i) {
            if (ids[i] != checkedId) {
                RadioButton button = (RadioButton) findViewById(ids[i]);
                button.setChecked(false);
            }
        }
    }

    /**
     * commit writes at once, so a following read of KEY_LOGIN_REGION, as in updateRegionText or
     * loginWithUrl, sees the new value.
     */
    private void saveLoginRegion(String region) {
        SharedPreferences preferences = getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("KEY_LOGIN_REGION", region);
                editor.commit();
            }
        }
    }

    /**
     * Cancels and nulls both objects, so repeated calls and the call from onDestroy do nothing
     * once cleared.
     */
    private void cancelTimers() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Cancelling first means rapid toggling leaves only one pending task; two seconds after the
     * last check, message 1 hides the hint.
     */
    private void startHintTimer() {
        cancelTimers();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                hintHandler.sendEmptyMessage(1);
            }
        };
        timer.schedule(timerTask, 2000);
    }

    private void setupPager() {
        updateRegionText();

        // setFlags replaces the paint's whole flag set with the underline flag.
        registerText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        copyrightText.setText(buildCopyright());

        try {
            // getDeclaredField throws NoSuchFieldException instead of returning null, so a missing
            // field lands in the catch and leaves both effects null.
            Field leftEdgeField = avatarPager.getClass().getDeclaredField("mLeftEdge");
            Field rightEdgeField = avatarPager.getClass().getDeclaredField("mRightEdge");
            if(leftEdgeField != null && rightEdgeField != null){
                leftEdgeField.setAccessible(true);
                rightEdgeField.setAccessible(true);
                leftEdgeEffect = (android.support.v4.widget.EdgeEffectCompat) leftEdgeField.get(avatarPager);
                rightEdgeEffect = (android.support.v4.widget.EdgeEffectCompat) rightEdgeField.get(avatarPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        avatarPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Ignores positions outside the account list. Otherwise it copies that account's
                // name and password into the boxes and, when regions are enabled, applies and
                // saves its region, "local" if empty.
                if (accounts != null && !accounts.isEmpty() && position >= 0 && position < accounts.size()) {
                    AccountEntry entry = accounts.get(position);
                    if (entry == null) {
                        return;
                    }

                    usernameEdit.setText(entry.accountName);
                    moveCursorToEnd(usernameEdit);

                    passwordEdit.setText(entry.password);
                    moveCursorToEnd(passwordEdit);

                    if(AppConfig.loginRegionsEnabled) {
                        String loginRegion = entry.region;
                        if (TextUtils.isEmpty(loginRegion)) {
                            loginRegion = "local";
                        }
                        selectRegion(loginRegion);
                        SharedPreferences preferences = getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            if (editor != null) {
                                editor.putString("KEY_LOGIN_REGION", loginRegion);
                                editor.commit();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // hide the edge glow while scrolling
                if(leftEdgeEffect != null && rightEdgeEffect != null) {
                    // Finishing and zero-sizing both effects on every scroll callback stops any
                    // glow from being drawn at the pager's ends.
                    leftEdgeEffect.finish();
                    rightEdgeEffect.finish();
                    leftEdgeEffect.setSize(0, 0);
                    rightEdgeEffect.setSize(0, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });


        // Direction 0 means no animation; showPage returns early if the main page is already the
        // visible one.
        showPage(0, 0);
        loadAccountList();
        refreshAvatars();
        // Same rule as WifiStatusReceiver, applied once at startup before any broadcast arrives.
        if (CommonUtils.isNetworkConnected(this)) {
            loginButton.setVisibility(View.VISIBLE);
            wifiButton.setVisibility(View.INVISIBLE);
        } else {
            wifiButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds accounts in stored order. The default path takes only names and passwords from
     * UserInfoDao; the account-URL path also takes region and avatar from each stored
     * ZZNUserInfoObj.
     */
    private void loadAccountList() {
        if (accounts != null) {
            accounts.clear();
        } else {
            accounts = new ArrayList<AccountEntry>();
        }

        if (TextUtils.isEmpty(accountUrl)) {
            ArrayList<UserInfo> users = UserInfoDao.loadAllUsers(this);
            if (users != null && users.size() > 0) {
                for (UserInfo user : users) {
                    addAccount(user.getUsername(), user.getPassword(), "", "");
                }
            }
        } else {
            SharedPreferences preferences = getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
            if (preferences != null) {
                String usersString = preferences.getString(LoginActivity.KEY_ZZN_USER, "");
                if (!TextUtils.isEmpty(usersString)) {
                    Type listType = new TypeToken<ArrayList<ZZNUserInfoObj>>() {}.getType();
                    ArrayList<ZZNUserInfoObj> users = new Gson().fromJson(usersString, listType);
                    if (users != null && !users.isEmpty()) {
                        for (ZZNUserInfoObj userInfoObj : users) {
                            addAccount(userInfoObj.mUserName, userInfoObj.mPassword, userInfoObj.mLoginRegion, userInfoObj.mZZNUserInfo.avatar);
                        }
                    }
                }
            }
        }
    }

    /**
     * Intent extra that onCreate reads into accountUrl.
     */
    private static final String KEY_ZZN_ACCOUNT_URL = "KEY_ZZN_ACCOUNT_URL"; // 账号接口地址

    private void bindViews() {
        // The array order defines the page indexes passed to showPage; changing it changes which
        // layout each index shows.
        pageLayouts = new RelativeLayout[4];
        pageLayouts[0] = (RelativeLayout) findViewById(R.id.login_new_layout_main);
        pageLayouts[1] = (RelativeLayout) findViewById(R.id.login_new_layout_region);
        pageLayouts[2] = (RelativeLayout) findViewById(R.id.login_new_layout_other);
        pageLayouts[3] = (RelativeLayout) findViewById(R.id.login_new_layout_fail);

        avatarPager = (ViewPager) findViewById(R.id.login_new_avatar_pager);
        avatarImage = (RoundImageView) findViewById(R.id.login_new_avatar_imageview);

        wifiButton = (Button) findViewById(R.id.login_wifi_button);
        regionSwitchText = (TextView) findViewById(R.id.login_new_region_switch);
        moreText = (TextView) findViewById(R.id.login_new_more);

        forClassRadio = (RadioButton) findViewById(R.id.region_forclass_radio);
        gdecRadio = (RadioButton) findViewById(R.id.region_gdec_radio);
        neimengRadio = (RadioButton) findViewById(R.id.region_neimeng_radio);

        edureRadio = (RadioButton) findViewById(R.id.region_edures_radio);
        spmeduRadio = (RadioButton) findViewById(R.id.region_spmedu_radio);
        telcomRadio = (RadioButton) findViewById(R.id.region_telcom_radio);

        regionButton = (Button) findViewById(R.id.login_new_region_button);

        copyrightText = (TextView) findViewById(R.id.login_new_other_copyright);
        otherButton = (Button) findViewById(R.id.login_new_other_button);

        failInfoText = (TextView) findViewById(R.id.login_new_fail_info3);
        failBtn = (Button) findViewById(R.id.login_new_fail_button);

        // All page-navigation widgets share clickListener, which dispatches on the view id.
        wifiButton.setOnClickListener(clickListener);
        regionSwitchText.setOnClickListener(clickListener);
        moreText.setOnClickListener(clickListener);

        regionButton.setOnClickListener(clickListener);
        otherButton.setOnClickListener(clickListener);

        failBtn.setOnClickListener(clickListener);
        failInfoText.setOnClickListener(clickListener);

        // All six region radios share regionCheckListener, which dispatches on the view id.
        forClassRadio.setOnCheckedChangeListener(regionCheckListener);
        gdecRadio.setOnCheckedChangeListener(regionCheckListener);
        neimengRadio.setOnCheckedChangeListener(regionCheckListener);
        edureRadio.setOnCheckedChangeListener(regionCheckListener);
        spmeduRadio.setOnCheckedChangeListener(regionCheckListener);
        telcomRadio.setOnCheckedChangeListener(regionCheckListener);
    }

    /**
     * Makes only the layout at index visible and animates the change: direction 1 slides the old
     * page out left and the new one in from the right, direction 2 does the mirror image, and 0
     * does neither. Indexes outside 0 to 3 and a request for the page already shown are ignored.
     * Example: showPage(1, 1) from the main page slides the region page in from the right.
     */
    private void showPage(int index, int direction) {
        if (index < 0 || index >= 4) {
            return;
        }

        int oldIndex = -1;
        // The first visible layout is taken as the page being left.
        for (int i = 0; i < 4; ++i) {
            if (pageLayouts[i].getVisibility() == View.VISIBLE) {
                oldIndex = i;
                break;
            }
        }

        if (oldIndex == index) {
            return;
        }

        for (int i = 0; i < 4; ++i) {
            pageLayouts[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }

        Animation outAnim = null;
        Animation inAnim = null;
        switch(direction) {
            case 0:
                break;
            case 1:
                outAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
                inAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
                pageLayouts[oldIndex].setAnimation(outAnim);
                pageLayouts[index].setAnimation(inAnim);
                break;
            case 2:
                outAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                inAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
                pageLayouts[oldIndex].setAnimation(outAnim);
                pageLayouts[index].setAnimation(inAnim);
                break;
        }

        // setAnimation only attaches the animation; startNow starts it right away.
        if(outAnim != null)
            outAnim.startNow();
        if(inAnim != null)
            inAnim.startNow();
    }

    /**
     * Offline sign-in against stored data using the typed credentials; it returns false when
     * either box is empty or nothing matches, and the caller decides what happens next. On the
     * default path a UserInfoDao record with an equal password finishes with status 2. On the
     * account-URL path the first stored user with equal name and password does the same through
     * finishWithSavedUser.
     */
    private boolean tryQuickLogin(){
        final String username = usernameEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
            return false;
        }

        if (TextUtils.isEmpty(accountUrl)) {
            UserInfo user = UserInfoDao.findUser(this, username);
            if (user != null) {
                if(password.equals(user.getPassword())){
                    userName = username;
                    this.password = password;
                    nickName = user.getNickname();
                    realName = user.getRealname();
                    userId = user.getUid();
                    headImageUrl = user.getHeadImg(); // 头像地址
                    encryptedUserName = user.getHexEncUser();
                    sessionId = user.getSessionId();
                    desKey = user.getDesKey(); // des密钥
                    publicKey = user.getPublicKey(); // 公钥

                    finishWithResult(true, 2);
                    return true;
                }

                // A stored record with a different password ends the search at once.
                return false;
            }
        } else {
            ArrayList<ZZNUserInfoObj> users = loadSavedUsers();
            if (users != null && !users.isEmpty()) {
                for (ZZNUserInfoObj userInfo: users) {
                    if (userInfo != null) {
                        if (userInfo.mUserName.equals(username) && userInfo.mPassword.equals(password)) {
                            userInfoObj = userInfo;
                            userName = username;
                            this.password = password;

                            nickName = userInfoObj.mZZNUserInfo.loginname;
                            realName = userInfoObj.mZZNUserInfo.realname;
                            // User id and key fields are set empty here, while the session is
                            // reused from the stored login info.
                            userId = "";
                            headImageUrl = userInfoObj.mZZNUserInfo.avatar; // 头像地址
                            encryptedUserName = "";
                            sessionId = userInfoObj.mZZNLoginInfo.session;
                            desKey = ""; // des密钥
                            publicKey = ""; // 公钥

                            finishWithSavedUser(true, 2);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns null when no list is stored; otherwise it returns whatever Gson parses from the
     * stored string.
     */
    private ArrayList<ZZNUserInfoObj> loadSavedUsers() {
        SharedPreferences preferences = getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
        if (preferences != null) {
            String usersString = preferences.getString(LoginActivity.KEY_ZZN_USER, "");
            if (!TextUtils.isEmpty(usersString)) {
                Type listType = new TypeToken<ArrayList<ZZNUserInfoObj>>() {}.getType();
                ArrayList<ZZNUserInfoObj> users = new Gson().fromJson(usersString, listType);
                return users;
            }
        }

        return null;
    }

    /**
     * Maps a region code to its display string, and unknown codes fall back to the local label.
     * Example: "nmpep" gives the neimeng string. The codes must match selectRegion and
     * regionCheckListener.
     */
    private String regionLabel(String region) {
        String label = getResources().getString(R.string.str_login_new_region_local);

        if ("local".equals(region)) {
            label = getResources().getString(R.string.str_login_new_region_local);
        } else if ("tjjy".equals(region)) {
            label = getResources().getString(R.string.str_login_new_region_tianjin);
        } else if ("nmpep".equals(region)) {
            label = getResources().getString(R.string.str_login_new_region_neimeng);
        } else if ("gdxkc_edures".equals(region)) {
            label = getResources().getString(R.string.str_login_new_region_edures);
        } else if ("gdxkc_spmedu".equals(region)) {
            label = getResources().getString(R.string.str_login_new_region_spmedu);
        } else if ("gdxkc_telcom".equals(region)) {
            label = getResources().getString(R.string.str_login_new_region_telcom);
        }

        return label;
    }

    /**
     * Builds "label switch-text" from the saved region when regions are enabled, and from "local"
     * otherwise. regionCheckListener later sets the same text directly on each change.
     */
    private void updateRegionText() {
        String label = regionLabel("local");

        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        if (sharedPreferences != null && AppConfig.loginRegionsEnabled) {
            String loginRegion = sharedPreferences.getString("KEY_LOGIN_REGION", "");
            if (TextUtils.isEmpty(loginRegion)) {
                loginRegion = "local";
            }

            label = regionLabel(loginRegion);
        }

        label += " ";
        label += getResources().getString(R.string.str_login_new_region_switch);

        regionSwitchText.setText(label);
    }

    /**
     * The version prefix is added only when the package's version name can be read; otherwise only
     * the fixed rights text is returned.
     */
    private String buildCopyright() {
        PackageInfo pi = null;
        try {
            pi=getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = null;
        if(pi != null)
            version = pi.versionName;

        String copyright = "";
        if (!TextUtils.isEmpty(version)) {
            copyright += "ForClass Version ";
            copyright += version;
        }
        copyright += " Sample Learning Ltd. All Rights Reserved.";
        return copyright;
    }


    /**
     * The Wi-Fi button opens the system Wi-Fi picker with request code 1001 and no history entry.
     * The region switch and fail info open the region page, "more" opens the other page, and the
     * three back buttons return to the main page with the reverse slide.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_wifi_button:
                    Intent wifiIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    wifiIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(wifiIntent, 1001);
                    break;
                case R.id.login_new_region_switch:
                case R.id.login_new_fail_info3:
                    showPage(1, 1);
                    break;
                case R.id.login_new_more:
                    showPage(2, 1);
                    break;
                case R.id.login_new_region_button:
                case R.id.login_new_other_button:
                case R.id.login_new_fail_button:
                    showPage(0, 2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Acts only when a radio becomes checked. Each case unchecks the others, saves the region
     * code, calls onRegionSwitched with true only for "local", and rewrites the switch text. The
     * codes must stay in step with selectRegion and regionLabel when a region is added.
     */
    private OnCheckedChangeListener regionCheckListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String region = "";
            switch(buttonView.getId()) {
                case R.id.region_forclass_radio:
                    if(isChecked) {
                        checkRegionRadio(buttonView.getId());
                        region = "local";
                        saveLoginRegion(region);
                        onRegionSwitched(true);
                        regionSwitchText.setText(getResources().getString(R.string.str_login_new_region_local) + " " + getResources().getString(R.string.str_login_new_region_switch));
                    }
                    break;
                case R.id.region_gdec_radio:
                    if(isChecked) {
                        checkRegionRadio(buttonView.getId());
                        region = "tjjy";
                        saveLoginRegion(region);
                        onRegionSwitched(false);
                        regionSwitchText.setText(getResources().getString(R.string.str_login_new_region_tianjin) + " " + getResources().getString(R.string.str_login_new_region_switch));
                    }
                    break;
                case R.id.region_neimeng_radio:
                    if(isChecked) {
                        checkRegionRadio(buttonView.getId());
                        region = "nmpep";
                        saveLoginRegion(region);
                        onRegionSwitched(false);
                        regionSwitchText.setText(getResources().getString(R.string.str_login_new_region_neimeng) + " " + getResources().getString(R.string.str_login_new_region_switch));
                    }
                    break;
                case R.id.region_edures_radio:
                    if(isChecked) {
                        checkRegionRadio(buttonView.getId());
                        region = "gdxkc_edures";
                        saveLoginRegion(region);
                        onRegionSwitched(false);
                        regionSwitchText.setText(getResources().getString(R.string.str_login_new_region_edures) + " " + getResources().getString(R.string.str_login_new_region_switch));
                    }
                    break;
                case R.id.region_spmedu_radio:
                    if(isChecked) {
                        checkRegionRadio(buttonView.getId());
                        region = "gdxkc_spmedu";
                        saveLoginRegion(region);
                        onRegionSwitched(false);
                        regionSwitchText.setText(getResources().getString(R.string.str_login_new_region_spmedu) + " " + getResources().getString(R.string.str_login_new_region_switch));
                    }
                    break;
                case R.id.region_telcom_radio:
                    if(isChecked) {
                        checkRegionRadio(buttonView.getId());
                        region = "gdxkc_telcom";
                        saveLoginRegion(region);
                        onRegionSwitched(false);
                        regionSwitchText.setText(getResources().getString(R.string.str_login_new_region_telcom) + " " + getResources().getString(R.string.str_login_new_region_switch));
                    }
                    break;
            }
        }
    };

    /**
     * Only forwards to super; after the Wi-Fi picker, the button state is updated by
     * WifiStatusReceiver instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back does nothing while a login runs. On the main page it falls through to the default Back
     * handling; on any other page it slides back to the main page.
     */
    @Override
    public void onBackPressed() {
        if (!busy){
            if(pageLayouts[0].getVisibility() == View.VISIBLE)
                super.onBackPressed();
            else
                showPage(0,2);
        }
    }

    /**
     * accountUrl is read before initViews and restoreLoginState because both branch on it. The
     * receiver is registered last, once the buttons it toggles exist, and onDestroy unregisters
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceUtils.setupFullscreenWindow(this);

        // reset the resources to the default configuration
        Resources resources = this.getResources();
        // The resource configuration is reset to defaults before setContentView, so the layout
        // inflates with that configuration.
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        setContentView(R.layout.login_layout_n);

        Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra returns null when the extra is absent, and TextUtils.isEmpty treats
            // null as empty, so the default login path is used.
            accountUrl = intent.getStringExtra(LoginActivity.KEY_ZZN_ACCOUNT_URL);
        }

        initViews();
        restoreLoginState();

        wifiReceiver = new WifiStatusReceiver();
        // Both Wi-Fi state changes and general connectivity changes reach the receiver, covering
        // both mobile and Wi-Fi links.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in onCreate. cancelTimers stops a pending hint message from
        // being sent after the activity is gone, and the session and key fields are nulled.
        unregisterReceiver(wifiReceiver);
        cancelTimers();
        sessionId = null;
        desKey = null;
        publicKey = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes touch events that no view has handled.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public enum Status {
        ERROR_USERORPASD, ERROR_NETWORK
    }

}

/*
 * Shows the signed-in user's name, account, status, role, class and avatar from intent extras, and
 * lets the user log out or open a profile web page. Tapping the avatar or name starts WebActivity
 * with request code 2001; when it returns KEY_WEB_RET true, fetchUserInfo queries the account
 * service on a worker thread and posts the result to the main-thread handler, which refreshes the
 * name and avatar and saves the user. While the progress bar is visible it doubles as a busy flag
 * that blocks logout, back and profile taps.
 */
package com.zalvobex.launcher.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvobex.launcher.custom.RoundImageView;
import com.zalvobex.launcher.userinfo.UserInfoDao;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.CommonUtils;
import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pep.platform.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 显示用户信息
 */
@SuppressLint("HandlerLeak")
public class LoginInfoActivity extends Activity {
    public static final String TAG = LoginInfoActivity.class.getSimpleName();

    /**
     * Message codes the worker thread posts to handler: first a parsed user-info object, then a
     * request to hide the progress bar.
     */
    private static final int MSG_TYPE_USERINFO_UPDATE = 2001;
    private static final int MSG_QUERY_PROGRESS_STOP = 2002;

    private CheckBox clearCheckBox;
    private String userName;
    private String sessionId;
    private String accountUrl;

    private String infoUrl;
    /**
     * Set once the profile page has been opened; makes back press return the current user info to
     * the caller.
     */
    private boolean webLaunched = false;

    private String zznUserInfoJson;
    private String nickName;
    private String realName;
    private String headImg;
    private TextView nameText;
    private TextView usernameText;
    private TextView statusText;
    private TextView roleText;
    private TextView classText;
    private ProgressBar progressBar;
    private RoundImageView headImage;
    private Button logoutButton;

    /**
     * Parsed from the mZZNUserInfoObj extra; stays null when that extra is empty, and is updated
     * in place after a refetch.
     */
    private UserInfoParser.ZZNUserInfoObj zznUserInfo;
    private View.OnClickListener profileClickListener;

    /**
     * Created with no Looper argument during construction, so it binds to the main thread and
     * handleMessage may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_USERINFO_UPDATE:
                    if (msg.obj != null) {
                        String nickname = "";
                        // After a refetch the shown name prefers the server realname, then the
                        // nickName extra, then userName, so a server value replaces the intent's
                        // realName.
                        if (zznUserInfo != null) {
                            zznUserInfo.mZZNUserInfo = (UserInfoParser.ZZNUserInfo) msg.obj;
                            if (!TextUtils.isEmpty(zznUserInfo.mZZNUserInfo.realname)) {
                                nickname = zznUserInfo.mZZNUserInfo.realname;
                            } else if (!TextUtils.isEmpty(nickName)) {
                                nickname = nickName;
                            } else {
                                nickname = userName;
                            }
                            if (!TextUtils.isEmpty(nickname)) {
                                nameText.setText(nickname);
                            }
                            
                            loadAvatar();
                        }
                        // Saving happens for every non-null update, even when zznUserInfo was
                        // never parsed.
                        LoginActivity.saveUser(LoginInfoActivity.this, zznUserInfo);
                        FileLogger.logError(TAG, "MSG_TYPE_USERINFO_UPDATE finish !!!");
                    }
                    break;
                    
                case MSG_QUERY_PROGRESS_STOP:
                    progressBar.setVisibility(View.GONE);
                    break;
                    
                default:
                    super.handleMessage(msg);
            }

        }
    };

    /**
     * Removes this userName's entry from the JSON list stored under KEY_ZZN_USER, then deletes it
     * from UserInfoDao; the DAO delete runs even when no preference entry matched.
     */
    private void removeSavedUser() {
        SharedPreferences share = getSharedPreferences(
                "PREFERENCES", Context.MODE_PRIVATE);
        if (share != null) {
            String users = share.getString("KEY_ZZN_USER",
                    "");
            if (!TextUtils.isEmpty(users)) {
                Type listType = new TypeToken<ArrayList<UserInfoParser.ZZNUserInfoObj>>() {
                }.getType();
                Gson gson = new Gson();
                ArrayList<UserInfoParser.ZZNUserInfoObj> list = gson.fromJson(users,
                        listType);
                if (list != null && !list.isEmpty()) {
                    // Only the first matching entry is removed; the break is required because
                    // removing from the list inside the for-each would throw
                    // ConcurrentModificationException on the next iteration.
                    for (UserInfoParser.ZZNUserInfoObj obj : list) {
                        if (obj != null
                                && userName.equals(obj.mUserName)) {
                            list.remove(obj);
                            SharedPreferences.Editor edit = share.edit();
                            if (edit != null) {
                                String listJson = gson.toJson(list);
                                edit.putString(
                                        "KEY_ZZN_USER",
                                        listJson);
                                edit.commit();
                            }
                            break;
                        }
                    }
                }
            }

        }
        UserInfoDao.deleteByUsername(LoginInfoActivity.this, userName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setupFullscreenWindow(this);
        Resources resources = getResources();
        // Applies a default Configuration to the resources before inflating, so the layout is
        // built with a font scale of 1 whatever the device setting.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration,
                resources.getDisplayMetrics());
        
        setContentView(R.layout.logout_layout_n);
        // initViews must run first: readIntent writes into the views it looks up and may clear the
        // click listeners it attaches.
        initViews();
        readIntent();
    }

    private void initViews() {
        headImage = (RoundImageView) findViewById(R.id.username_head_image);
        nameText = (TextView) findViewById(R.id.logout_name_text);
        usernameText = (TextView) findViewById(R.id.textViewUsername);
        statusText = (TextView) findViewById(R.id.textViewStatus);
        roleText = (TextView) findViewById(R.id.textViewUserrole);
        classText = (TextView) findViewById(R.id.textViewUserclass);
        progressBar = (ProgressBar) findViewById(R.id.progress_small);
        nameText.setSelected(true);
        // profileClickListener is assigned in the instance initializer, which runs during
        // construction, so it is already set here.
        headImage.setOnClickListener(profileClickListener);
        nameText.setOnClickListener(profileClickListener);
        usernameText.setSelected(true);
        roleText.setSelected(true);

        clearCheckBox = (CheckBox) findViewById(R.id.logout_clear_checkbox);
        logoutButton = (Button) findViewById(R.id.login_out_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Logout is ignored while a user-info query is running.
                if (progressBar.getVisibility() == View.VISIBLE) return;
                // RESULT_OK is set before finishing, with the saved account erased only when the
                // checkbox is ticked.
                setResult(RESULT_OK);
                if (clearCheckBox.isChecked()) {
                    removeSavedUser();
                }
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /* 屏蔽触摸事件 */
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessionId = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Refetches the user from the account service on a new thread and does nothing if accountUrl
     * is empty; the bar shown here blocks logout, back and profile taps until
     * MSG_QUERY_PROGRESS_STOP hides it.
     */
    private void fetchUserInfo() {
        if (!TextUtils.isEmpty(accountUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    // "getuserinfo" is appended directly, so accountUrl must already end with its
                    // path separator.
                    String userInfoResult = HttpHelper.postSessionQuery(LoginInfoActivity.this,
                            accountUrl + "getuserinfo", 
                            sessionId);

                    String retVal = UserInfoParser.getRetValue(userInfoResult);
                    boolean ret = (UserInfoParser.RET_OK.equals(retVal)) ? true : false;
                    if (ret) {
                        UserInfoParser.ZZNUserInfo userInfo = UserInfoParser .getUserInfo(userInfoResult);
                        // Only a successful reply with a non-empty userid updates anything; the
                        // avatar URL built from it is downloaded, and the returned value replaces
                        // avatar and headImg, which loadAvatar later decodes as a file path.
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.userid)) {
                            String avatarUrl = LoginHelper.buildAvatarUrl(accountUrl, userInfo.userid, userInfo.avatar);
                            userInfo.avatar = LoginThread.downloadImage(avatarUrl, userInfo.userid);
                            
                            // headImg is written on this worker thread and read by loadAvatar on
                            // the main thread once the update message is handled.
                            headImg = userInfo.avatar;
                            Message msg = handler.obtainMessage(
                                            MSG_TYPE_USERINFO_UPDATE,
                                            userInfo);
                            handler.sendMessage(msg);
                        }
                    }
                    // Sent whether or not the query succeeded; the handler processes messages in
                    // order, so the bar hides only after any refresh.
                    handler.sendEmptyMessage(MSG_QUERY_PROGRESS_STOP);
                };
            }.start();
        }
    }
    
    private void readIntent() {
        Intent intent = getIntent();

        // Any status other than the default 2 is shown as online.
        final int status = intent.getIntExtra("mstatus", 2); // 2=离线
        userName = intent.getStringExtra("mUserName");
        intent.getStringExtra("mPswdName");
        nickName = intent.getStringExtra("mNickName");
        realName = intent.getStringExtra("mRealName");
        headImg = intent.getStringExtra("mHeadImg");
        sessionId = intent.getStringExtra("mSessionId");
        intent.getStringExtra("mDesKey");
        intent.getStringExtra("mPublicKey");
        intent.getStringExtra("mUID");
        zznUserInfoJson = intent.getStringExtra("mZZNUserInfoObj");
        accountUrl = intent.getStringExtra("KEY_ZZN_ACCOUNT_URL");
        //获取跳转的信息页面链接
        infoUrl = intent.getStringExtra("yhxx");

        // Role and class are blanked rather than left at the layout text when the object lacks
        // them.
        if (!TextUtils.isEmpty(zznUserInfoJson)) {
            Gson gson = new Gson();
            zznUserInfo = gson.fromJson(zznUserInfoJson,
                    UserInfoParser.ZZNUserInfoObj.class);
            if (zznUserInfo != null) {
                if (zznUserInfo.mZZNLoginInfo != null &&
                        !TextUtils.isEmpty(zznUserInfo.mZZNLoginInfo.role)) {
                    roleText.setText(zznUserInfo.mZZNLoginInfo.role);
                } else {
                    roleText.setText("");
                }
                if (zznUserInfo.mZZNClassInfo!= null && 
                        !TextUtils.isEmpty(zznUserInfo.mZZNClassInfo.classname)) {
                    classText.setText(zznUserInfo.mZZNClassInfo.classname);
                } else {
                    classText.setText("");
                }
                
                // With login regions on, an empty region counts as "local"; any other region
                // detaches the profile listeners, so the web profile cannot be opened.
                if (AppConfig.loginRegionsEnabled) {
                    String loginRegion = zznUserInfo.mLoginRegion;
                    loginRegion = TextUtils.isEmpty(loginRegion) ? "local" : loginRegion;
                    if (!"local".equals(loginRegion)) {
                        headImage.setOnClickListener(null);
                        nameText.setOnClickListener(null);
                    }
                }
            }
        }

        // Initial name precedence is the realName extra, then nickName, then userName; if all are
        // empty the layout text stays.
        String nickname = null;
        if (!TextUtils.isEmpty(realName)) {
            nickname = realName;
        } else if (!TextUtils.isEmpty(nickName)) {
            nickname = nickName;
        } else {
            nickname = userName;
        }
        if (!TextUtils.isEmpty(nickname)) {
            nameText.setText(nickname);
        }
        if (!TextUtils.isEmpty(userName)) {
            usernameText.setText(userName);
        }

        statusText.setText(status == 2 ? R.string.str_login_info_status_offline
                : R.string.str_login_info_status_online);
        loadAvatar();
    }
    
    /**
     * Decodes the image file at headImg; on success the background is cleared so the default
     * avatar drawable does not show behind it, otherwise the default is used.
     */
    private void loadAvatar() {
        Bitmap bitmap = CommonUtils.decodeBitmapFile(headImg);
        if (bitmap != null) {
            headImage.setImageBitmap(bitmap);
            headImage.setBackgroundDrawable(null);
        } else {
            headImage.setBackgroundResource(R.drawable.login_new_avatar_default);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2001 is the request code used by profileClickListener; the info is refetched only when
        // WebActivity returns KEY_WEB_RET true, which its back press always sets.
        switch(requestCode) {
            case 2001:
                if(data != null && data.getBooleanExtra(WebActivity.KEY_WEB_RET, false)) {
                    fetchUserInfo();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a query; after the profile page was opened, the possibly
        // refreshed user info goes back as JSON in mZZNUserInfoObj with RESULT_CANCELED.
        if (progressBar.getVisibility() == View.VISIBLE) return;
        if(webLaunched) {
            Intent data = new Intent();
            data.putExtra("mZZNUserInfoObj", new Gson().toJson(zznUserInfo));
            setResult(RESULT_CANCELED, data);
        }
        super.onBackPressed();
        
        finish();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    
    {
        // 打开用户信息网页的监听器，绑定到头像和姓名
        profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running query blocks reopening the page; the URL is infoUrl with sessionId
                // appended directly, and webLaunched is set so back press returns the user info.
                if (progressBar.getVisibility() == View.VISIBLE) return;
                Intent i = new Intent(LoginInfoActivity.this, WebActivity.class);
                i.putExtra(WebActivity.KEY_URL, infoUrl + sessionId);
                i.putExtra(WebActivity.KEY_WEB_TYPE, WebActivity.WEB_TYPE_LOAD_POST_URL);
                startActivityForResult(i, 2001);
                webLaunched = true;
            }
        };
    }
}

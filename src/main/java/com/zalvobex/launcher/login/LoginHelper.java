/*
 * Runs a multi-step login on a background thread and reports the result to a Handler. It logs in
 * with either a username and password or a token, uses the returned session to fetch user details,
 * downloads the avatar to a local file, fetches class details, and posts a message with code
 * msgWhat carrying a ZZNUserInfoObj on success or an empty message otherwise.
 */
package com.zalvobex.launcher.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvobex.launcher.util.DeviceUtils;
import com.zalvobex.launcher.zhizhiniao.UserInfoParser;

public class LoginHelper {
    public static void startLogin(final Context context,
                                  final Handler handler,
                                  final int msgWhat,
                                  final String token,
                                  final String username,
                                  final String password,
                                  final String source,
                                  final String url) {

        new Thread() {
            @Override
            public void run() {
                // Only the two login calls use this rewritten base; getuserinfo and getclass below
                // are appended to the original url.
                String service = url.replace("ZZNAccount.asmx/", "ANAService.asmx/");
                String loginInfoStr = "";
                long startTime = System.currentTimeMillis();
                // The credentials branch is tested before the token branch, so when both sets of
                // arguments are present the account login is used.
                if (DeviceUtils.allFourNotEmpty(username, password, source, url)) {
                    // 用户学校账号登录
                    loginInfoStr = HttpHelper.postWithCredentials(context,
                            service + "LoginMyPepTJAccount", username, password, source);
                } else if (DeviceUtils.allThreeNotEmpty(token, source, url)) {
                    // token登录
                    loginInfoStr = HttpHelper.postWithToken(context,
                            service + "LoginMyPepToken", token, source);
                } else {
                    // 参数获取错误或不完全
                    handler.sendEmptyMessage(msgWhat);
                    return;
                }
                // Each timing log prints milliseconds since startTime, so the values are
                // cumulative rather than per step.
                Log.e("", "MSG_login:" + (System.currentTimeMillis() - startTime));

                if (!TextUtils.isEmpty(loginInfoStr)
                        && UserInfoParser.RET_OK.equals(UserInfoParser.getRetValue(loginInfoStr))) {
                    // 登录成功，获取到session，查询用户信息
                    UserInfoParser.ZZNLoginInfo li = UserInfoParser.getLoginInfo(loginInfoStr);
                    if (li != null && !TextUtils.isEmpty(li.session)) {
                        String userInfoStr = HttpHelper.postSessionQuery(context,
                                url + "getuserinfo", li.session);
                        Log.e("", "MSG_getuserinfo:" + (System.currentTimeMillis() - startTime));

                        if (UserInfoParser.RET_OK.equals(UserInfoParser.getRetValue(userInfoStr))) {
                            // 获取用户信息成功，查询班级信息
                            UserInfoParser.ZZNUserInfo ui = UserInfoParser.getUserInfo(userInfoStr);
                            if (ui != null && !TextUtils.isEmpty(ui.userid)) {
                                // ui.avatar is replaced by the local path of the downloaded image,
                                // or an empty string if no URL can be built or the download fails;
                                // the file's base name joins source and userid, e.g. "a" and "42"
                                // give "a_42".
                                ui.avatar = LoginThread.downloadImage(buildAvatarUrl(url, ui.userid, ui.avatar),
                                        source + "_" + ui.userid);
                                Log.e("", "MSG_loadImageFromUrl:" + (System.currentTimeMillis() - startTime));

                                String classInfoStr = HttpHelper.postWithSession(context,
                                        url + "getclass", li.session);
                                Log.e("", "MSG_getclass:" + (System.currentTimeMillis() - startTime));

                                UserInfoParser.ZZNClassInfo ci = null;
                                // Class details are optional: a failed getclass leaves ci null and
                                // the success message is still sent.
                                if (UserInfoParser.RET_OK.equals(UserInfoParser.getRetValue(classInfoStr))) {
                                    ci = UserInfoParser.getClassInfo(classInfoStr);
                                }

                                Message msg= handler.obtainMessage(msgWhat,
                                        new UserInfoParser.ZZNUserInfoObj(li, ui, ci,
                                                encodeLoginName(ui.loginname), "", source));
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                }

                // Reached when login, user lookup or user parsing fails; the empty message has a
                // null obj, which is how the receiver can tell failure from success.
                handler.sendEmptyMessage(msgWhat);
            }
        }.start();
    }


    private static String encodeLoginName(String loginName) {
        return "";
    }

    /**
     * Returns avatar unchanged when it is already an absolute http or https URL; otherwise all
     * three arguments and a baseUrl containing "ZZNAccount" are needed, and the text before that
     * marker is kept. E.g. baseUrl P + "ZZNAccount.asmx/", userId "42", avatar "a.png" gives P +
     * "Avatars/42/a.png"; any missing piece gives an empty string.
     */
    public static String buildAvatarUrl(String baseUrl, String userId, String avatar) {
        StringBuilder avatarUrl = new StringBuilder();
        // 如果已经是绝对路径了，直接返回
        if (!TextUtils.isEmpty(avatar) && (avatar.startsWith("http://") || avatar.startsWith("https://"))) {
            return avatar;
        }
        // 参数不完全时返回空
        if (TextUtils.isEmpty(baseUrl)
                || TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(avatar)) {
            return avatarUrl.toString();
        }
        // 根据服务器地址和相对路径构造头像绝对路径
        int index = baseUrl.indexOf("ZZNAccount");
        if (index != -1) {
            avatarUrl.append(baseUrl.substring(0, index))
                    .append("Avatars")
                    .append('/')
                    .append(userId)
                    .append('/')
                    .append(avatar);
        }
        return avatarUrl.toString();
    }
}
